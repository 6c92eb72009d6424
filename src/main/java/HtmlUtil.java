import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text helpers: decoding feed text, numbers, and cutting and drawing lines.
 */
public final class HtmlUtil {
	/** Chars 0x80 to 0xBF of windows-1251. 0xC0 to 0xFF are А to я in order. */
	private static final String WINDOWS_1251 =
		"\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F" +
		"\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F" +
		"\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407" +
		"\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
	
	private static final String[] ENTITY_NAMES = {
		"amp", "lt", "gt", "quot", "apos", "nbsp", "laquo", "raquo", "mdash", "ndash", "hellip",
		"ldquo", "rdquo", "bdquo", "lsquo", "rsquo", "copy", "reg", "trade", "deg", "middot", "bull",
		"times", "euro"
	};
	private static final String ENTITY_CHARS =
		"&<>\"'\u00A0\u00AB\u00BB\u2014\u2013\u2026\u201C\u201D\u201E\u2018\u2019\u00A9\u00AE\u2122" +
		"\u00B0\u00B7\u2022\u00D7\u20AC";

	/**
	 * Turns feed text into plain text. The handset reads the feed one byte a char, so the chars are
	 * first decoded as UTF-8 (also when no encoding is named) or windows-1251; text that already
	 * holds a char above 0xFF, or is in another encoding, stays as it is. Then HTML tags are dropped
	 * and entities become the characters they name.
	 */
	public static String decode(String text, String encoding) {
		return entities(dropTags(charset(text, encoding)));
	}
	
	private static String charset(String text, String encoding) {
		byte[] bytes = new byte[text.length()];
		for(int i = 0; i < bytes.length; i++) {
			char c = text.charAt(i);
			if(c > 0xFF) return text;
			bytes[i] = (byte)c;
		}
		if(encoding == null || encoding.equalsIgnoreCase("UTF-8")) {
			try {
				return new String(bytes, "UTF-8");
			}
			catch(UnsupportedEncodingException e) {
				return text;
			}
		}
		if(!encoding.equalsIgnoreCase("windows-1251")) return text;
		
		StringBuffer result = new StringBuffer(bytes.length);
		for(int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xFF;
			if(c < 0x80) result.append((char)c);
			else if(c < 0xC0) result.append(WINDOWS_1251.charAt(c - 0x80));
			else result.append((char)(0x0410 + c - 0xC0));
		}
		return result.toString();
	}
	
	private static String dropTags(String text) {
		StringBuffer result = new StringBuffer(text.length());
		int start = 0;
		int open;
		while((open = text.indexOf('<', start)) >= 0) {
			int close = text.indexOf('>', open);
			if(close < 0) break;
			result.append(text.substring(start, open));
			start = close + 1;
		}
		result.append(text.substring(start));
		return result.toString();
	}
	
	/**
	 * Numeric entities (&#1055; and &#x41F;) and the named ones in ENTITY_NAMES. An unknown entity
	 * is left as it is.
	 */
	private static String entities(String text) {
		StringBuffer result = new StringBuffer(text.length());
		int start = 0;
		int amp;
		while((amp = text.indexOf('&', start)) >= 0) {
			int semicolon = text.indexOf(';', amp);
			if(semicolon < 0) break;
			result.append(text.substring(start, amp));
			String name = text.substring(amp + 1, semicolon);
			int c = -1;
			try {
				if(name.startsWith("#x") || name.startsWith("#X")) c = Integer.parseInt(name.substring(2), 16);
				else if(name.startsWith("#")) c = Integer.parseInt(name.substring(1));
			}
			catch(NumberFormatException e) {}
			for(int i = 0; i < ENTITY_NAMES.length && c < 0; i++) {
				if(ENTITY_NAMES[i].equals(name)) c = ENTITY_CHARS.charAt(i);
			}
			if(c < 0 || c > 0xFFFF) {
				result.append('&');
				start = amp + 1;
			}
			else {
				result.append((char)c);
				start = semicolon + 1;
			}
		}
		result.append(text.substring(start));
		return result.toString();
	}
	
	/**
	 * Replaces every occurrence of from with to.
	 */
	public static String replace(String text, String from, String to) {
		String[] parts = StringArrays.split(text, from);
		StringBuffer result = new StringBuffer(parts[0]);
		for(int i = 1; i < parts.length; i++) {
			result.append(to).append(parts[i]);
		}
		return result.toString();
	}
	
	/**
	 * The number in text, or 0 where the text is empty or not a number.
	 */
	public static int toInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		}
		catch(NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Cuts text into lines no wider than width: each line is the longest start of the rest that
	 * fits (one char at least), and a '\n' ends a line.
	 */
	public static String[] splitToWidth(String text, Font font, int width) {
		return split(text, font, width);
	}
	
	public static String[] splitToWidth(String text, FixedWidthFont font, int width) {
		return split(text, null, width);
	}
	
	/** Lines measured with font, or with FixedWidthFont where font is null. */
	private static String[] split(String text, Font font, int width) {
		Vector lines = new Vector();
		String[] paragraphs = StringArrays.split(text, "\n");
		for(int i = 0; i < paragraphs.length; i++) {
			String rest = paragraphs[i];
			do {
				int end = rest.length() > 0 ? 1 : 0;
				while(end < rest.length() && (font == null ? FixedWidthFont.measureRange(rest, 0, end + 1) : font.substringWidth(rest, 0, end + 1)) <= width) {
					end++;
				}
				lines.addElement(rest.substring(0, end));
				rest = rest.substring(end);
			}
			while(rest.length() > 0);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	/**
	 * Draws text with its top left at x, y in textColor, over a copy in shadowColor one pixel
	 * lower and to the right.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int shadowColor, int textColor) {
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * FixedWidthFont draws in black boxes of its own, so the colours are not used.
	 */
	public static void drawText(Graphics g, FixedWidthFont font, String text, int x, int y, int shadowColor, int textColor) {
		FixedWidthFont.drawText(g, text, x, y);
	}
}
