import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Reading the news, and «О программе». */
public class NewsViewTest {
	/** The pixels that are not white in this part of the image. */
	static int ink(Image image, int x, int y, int width, int height) {
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, x, y, width, height);
		int ink = 0;
		for(int pixel : pixels) if((pixel & 0xFFFFFF) != 0xFFFFFF) ink++;
		return ink;
	}
	
	/** Holds the key until the news view's selected tab is the one wanted. */
	static void hold(MenuCanvas news, int key, int tab) throws Exception {
		Phone.press(key);
		for(int i = 0; i < 500 && news.selected != tab; i++) Thread.sleep(5);
		Phone.release(key);
		assertEquals(tab, news.selected);
	}
	
	@Test
	public void keysSwitchTabsAndPoundAndBackGoBetweenNewsAndMenu() throws Exception {
		String base = Phone.serve();
		Phone.update(base + "news-utf8.xml", base + "news-1251.xml");
		MenuCanvas news = Phone.waitFor(MenuCanvas.class);
		
		// The first feed's text fills the view well below the tab bar.
		Image shot = Image.createImage(news.getWidth(), news.getHeight());
		news.paint(shot.getGraphics());
		assertTrue(ink(shot, 0, 60, shot.getWidth(), 40) > 100);
		
		hold(news, news.getKeyCode(Canvas.RIGHT), 1);
		hold(news, Canvas.KEY_NUM4, 0);
		Phone.press(Canvas.KEY_POUND);
		Phone.waitFor(List.class);
		Phone.command("Назад");
		assertTrue(Phone.waitFor(MenuCanvas.class) == news);
	}
	
	@Test
	public void aboutShowsItsTextAndBackReturnsToTheMenu() throws Exception {
		Phone.start(true);
		Phone.menu("О программе");
		MessageScreen about = Phone.waitFor(MessageScreen.class);
		assertEquals("О программе", Phone.field(about, "title"));
		assertTrue(FetchTest.screenText(about).endsWith("поддержку цветов, поддержку смайликов и т.д."));
		Phone.command("Назад");
		assertEquals("Обновить", Phone.waitFor(List.class).getString(0));
	}
	
	@Test
	public void textViewWrapsLongWordsAndScrollsWithinItsRows() throws Exception {
		Phone.start(true);
		TextView view = new TextView(100, 60, 8, 1, null);
		Object list = Phone.field(view, "list");
		int visible = 60 / (Integer)Phone.field(list, "lineHeight");
		
		String word = "Длинноесловобезпробелов";
		view.addText(word + word);
		assertTrue(((String[][])Phone.field(list, "rows"))[1] != null);
		assertEquals(word + word, Phone.text(view).replace(" ", ""));
		for(int i = 0; i < 20; i++) view.addText("Строка " + i);
		int rows = 999 - (Integer)Phone.field(list, "emptyRows");
		
		view.scrollUp();
		assertEquals(0, Phone.field(list, "scrollPos"));
		view.pageDown();
		assertEquals(visible, Phone.field(list, "scrollPos"));
		view.scrollDown();
		view.pageUp();
		assertEquals(1, Phone.field(list, "scrollPos"));
		view.jumpBottom();
		view.scrollDown();
		assertEquals(rows - visible, Phone.field(list, "scrollPos"));
		view.jumpTop();
		assertEquals(0, Phone.field(list, "scrollPos"));
	}
	
	@Test
	public void smileysAnywhereInARowAreIconsAndEmptyRunsAndChatTextArePainted() throws Exception {
		Phone.start(true);
		TextView view = new TextView(100, 20, 8, 1, null);
		SmileyList.smileyImage = Image.createImage(352, 11);
		// "B-)" comes after ":-)" in the codes but first in the text.
		view.addText("B-) :-)");
		assertEquals(0, ink((Image)Phone.field(view, "image"), 0, 0, 100, 20));
		
		SmileyList list = new SmileyList(0, 0, 100, 40, 10, true, 8);
		list.addText(new String[] {"\u00F0текст", "\u00F0"});
		list.addText(new String[] {"\u00F0"});
		list.paint(Image.createImage(100, 40).getGraphics());
		
		ChatTab chat = new ChatTab("Чат", null, 100, 40, 10, 8, null);
		chat.appendText("\u0002Жирный\u0002 текст");
		String[] row = ((String[][])Phone.field(Phone.field(chat, "menu"), "rows"))[0];
		// Black on white, bold, and then plain.
		assertEquals("\u01F0Жирный", row[0]);
		assertEquals("\u00F0 текст", row[1]);
	}
	
	@Test
	public void fixedWidthFontAndSpriteFramesKeepToTheirCells() throws Exception {
		Phone.start(true);
		assertEquals(16, FixedWidthFont.measureRange("abcd", 2, 2));
		Image shot = Image.createImage(120, 60);
		FixedWidthFont.drawText(shot.getGraphics(), "a", 50, 30);
		// one 8 px box: the outline of a 9 x 9 square
		assertEquals(32, ink(shot, 0, 0, 120, 60));
		
		// Frame 0 black, frame 1 red; frame 0 drawn 5 px left of the clip shows its last 9 columns.
		Image strip = Image.createImage(28, 10);
		Graphics g = strip.getGraphics();
		g.fillRect(0, 0, 14, 10);
		g.setColor(0xFF0000);
		g.fillRect(14, 0, 14, 10);
		SpriteSheet sheet = new SpriteSheet();
		Field field = SpriteSheet.class.getDeclaredField("sheet");
		field.setAccessible(true);
		field.set(sheet, strip);
		sheet.frameWidth = 14;
		sheet.frameHeight = 10;
		shot = Image.createImage(60, 20);
		sheet.drawFrame(shot.getGraphics(), 0, -5, 0);
		assertEquals(90, ink(shot, 0, 0, 60, 20));
	}
}
