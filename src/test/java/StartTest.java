/*
 * Two tests of starting and leaving the MIDlet in the emulator: the splash shows a logo and is
 * followed by the six-entry main menu, and choosing Выход ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start and «Выход». */
public class StartTest {
	@Test
	public void startShowsTheSplashThenTheMenu() throws Exception {
		Main main = Phone.start(true);
		assertNotNull("logo on the splash", Phone.field(Phone.field(main, "splash"), "titleImage"));
		
		List menu = Phone.waitFor(List.class);
		String[] entries = {"Обновить", "Архив", "Настройки", "RSS каналы", "О программе", "Выход"};
		assertEquals(entries.length, menu.size());
		// The entries are compared in order, so a moved entry fails the test just as a missing one
		// does.
		for(int i = 0; i < entries.length; i++) assertEquals(entries[i], menu.getString(i));
	}
	
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Main main = Phone.start(true);
		Phone.menu("Выход");
		// The context is polled up to 500 times, 20 ms apart, which allows about 10 seconds for
		// the MIDlet to end.
		for(int i = 0; i < 500 && MIDletBridge.getMIDletContext(main) != null; i++) Thread.sleep(20);
		assertEquals(null, MIDletBridge.getMIDletContext(main));
	}
}
