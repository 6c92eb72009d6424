import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of HtmlUtil.decode, which turns a feed's bytes, one a char, into plain text. */
public class DecodeTest {
	static String bytes(String text, String encoding) throws Exception {
		return new String(text.getBytes(encoding), "ISO-8859-1");
	}
	
	@Test
	public void decodesTheDeclaredEncodingThenDropsTagsAndResolvesEntities() throws Exception {
		String text = "Ёлка «№1» — ПРИВЕТ, мир";
		assertEquals(text, HtmlUtil.decode(bytes(text, "UTF-8"), "utf-8"));
		assertEquals(text, HtmlUtil.decode(bytes(text, "UTF-8"), null));
		assertEquals(text, HtmlUtil.decode(bytes(text, "windows-1251"), "Windows-1251"));
		// Another encoding, or text already past 0xFF, stays as it is.
		assertEquals(bytes(text, "KOI8-R"), HtmlUtil.decode(bytes(text, "KOI8-R"), "KOI8-R"));
		assertEquals(text, HtmlUtil.decode(text, "windows-1251"));
		
		assertEquals("Жирный текст, a < b", HtmlUtil.decode("<p><b>Жирный</b> текст,<br/> a &lt; b</p>", "UTF-8"));
		assertEquals("«ЯЯ»\u00A0— &unknown; &", HtmlUtil.decode("&laquo;&#1071;&#x42F;&raquo;&nbsp;&mdash; &unknown; &amp;", "UTF-8"));
	}
}
