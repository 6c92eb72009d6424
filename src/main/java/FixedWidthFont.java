/*
 * Lays out text as if every character were an 8-pixel cell: both measure methods return length ×
 * 8, and drawText outlines one 8×8 box per character.
 */
import javax.microedition.lcdui.Graphics;

public final class FixedWidthFont {
	public int lineHeight;

	public static int measureRange(String string, int offset, int len) {
		// substring throws if offset or len run past the string; ("abcdef", 2, 3) gives 3 × 8 =
		// 24.
		string = string.substring(offset, offset + len);
		return string.length() * 8;
	}
	
	public static int measure(String string) {
		return string.length() * 8;
	}

	public static void drawText(Graphics g, String string, int x, int y) {
		g.setColor(0x000000);
		for(int i = 0; i < string.length(); i++) {
			g.drawRect(x, y - 4, 8, 8);
			x += 8;
		}
	}	
}
