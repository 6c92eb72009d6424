/*
 * Two tests that change the settings form and the feed list, restart the emulated phone and check
 * that the changes were saved in the record store. Both tests drive the program only through the
 * Phone helpers, which start and restart the MIDlet, pick menu entries, run commands, press keys
 * and wait until the next screen of a given type appears. Each step waits for a screen before
 * touching it, so commands act on the screen the previous step opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** «Настройки» and «RSS каналы», kept in the record store across starts. */
public class SettingsTest {
	@Test
	public void settingsLeftWithBackAreReadAtTheNextStart() throws Exception {
		Main first = Phone.start(true);
		// The spinner thread is captured before the feed is set so that the test can later check
		// that this particular thread stopped.
		Thread spinner = (Thread)Phone.field(Phone.field(first, "splash"), "spinnerThread");
		Phone.setFeeds(Phone.serve() + "news-utf8.xml");
		// Back lays the splash out again, with a spinner of its own: the old one ends.
		spinner.join(2000);
		assertFalse(spinner.isAlive());
		Phone.menu("Настройки");
		Form form = Phone.waitFor(Form.class);
		((ChoiceGroup)form.get(0)).setSelectedIndex(2, true);
		((ChoiceGroup)form.get(1)).setSelectedIndex(0, true);
		((ChoiceGroup)form.get(2)).setSelectedIndex(4, false);
		((TextField)form.get(3)).setString("12");
		// Leaving the form with Назад is what saves it, so the restart below reads these values.
		Phone.command("Назад");
		
		// Auto-update fetches at once, without the item text that is no longer chosen.
		Main main = Phone.restart();
		MenuCanvas news = Phone.waitFor(MenuCanvas.class);
		Phone.fetched(main);
		String text = Phone.text(news.getItem(0).view);
		assertTrue(text, text.contains("Телескоп увидел новую комету"));
		// This text belongs to the choice cleared above, so its absence shows that the saved
		// setting took effect on the fetch.
		assertFalse(text, text.contains("Комету назвали"));
		
		// The pound key opens a list that starts with Обновить еще раз, which is shown only after
		// a fetch has run.
		Phone.press(Canvas.KEY_POUND);
		assertEquals("Обновить еще раз", Phone.waitFor(List.class).getString(0));
		Phone.menu("Настройки");
		form = Phone.waitFor(Form.class);
		assertEquals(2, ((ChoiceGroup)form.get(0)).getSelectedIndex());
		assertTrue(((ChoiceGroup)form.get(1)).isSelected(0));
		assertFalse(((ChoiceGroup)form.get(2)).isSelected(4));
		assertTrue(((ChoiceGroup)form.get(2)).isSelected(5));
		assertEquals("12", ((TextField)form.get(3)).getString());
		
		((ChoiceGroup)form.get(1)).setSelectedIndex(0, false);
		((TextField)form.get(3)).setString("");
		Phone.command("Назад");
		Phone.restart();
		Phone.menu("Настройки");
		// An empty number field is saved and read back as "0", not as an empty string.
		assertEquals("0", ((TextField)Phone.waitFor(Form.class).get(3)).getString());
	}
	
	@Test
	public void feedsAddedAndDeletedAreKeptAndANewStoreHasTheFourDefaults() throws Exception {
		Phone.start(true);
		List feeds = Phone.waitFor(List.class, Phone.menu("RSS каналы"));
		assertEquals(4, feeds.size());
		
		Phone.command("Добавить");
		Phone.waitFor(TextBox.class).setString("http://127.0.0.1/cancelled.xml");
		Phone.command("Отмена");
		// Cancelling the text box leaves the list at its four entries.
		assertEquals(4, Phone.waitFor(List.class).size());
		
		Phone.command("Добавить");
		Phone.waitFor(TextBox.class).setString("http://127.0.0.1/kept.xml");
		Phone.command("Готово");
		assertEquals(5, Phone.waitFor(List.class).size());
		
		// The defaults start checked and the added feed does not.
		Phone.command("Удалить");
		// With five entries and the four checked defaults removed, one entry is left: the added
		// feed.
		assertEquals(1, feeds.size());
		Phone.command("Назад");
		
		Phone.restart();
		feeds = Phone.waitFor(List.class, Phone.menu("RSS каналы"));
		assertEquals(1, feeds.size());
		// After the restart only the added address is listed, so the deletions were also saved.
		assertEquals("http://127.0.0.1/kept.xml", feeds.getString(0));
	}
}
