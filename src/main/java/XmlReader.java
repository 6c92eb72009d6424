import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull reader for feeds. The parsing is done by kXML; this class keeps the current event's type
 * and tag name in fields, as the fetch threads in Main read them. Types are XmlPull's: 1 is the end
 * of the document, 2 a start tag, 3 an end tag and 4 text. kXML's errors are thrown as
 * PositionedException.
 */
public final class XmlReader {
	public int type;
	public String name;
	/** The encoding that the XML declaration names, known once the first event has been read. */
	public String encoding;
	
	private final KXmlParser parser = new KXmlParser();

	public final void open(Reader reader) throws PositionedException {
		try {
			this.parser.setInput(reader);
		}
		catch(XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}
	
	/**
	 * Moves to the next start tag, end tag or end of the document, skipping text, and returns its
	 * type.
	 */
	public final int nextEvent() throws IOException, PositionedException {
		do {
			this.advance();
		}
		while(this.type != XmlPullParser.END_DOCUMENT && this.type != XmlPullParser.START_TAG && this.type != XmlPullParser.END_TAG);
		return this.type;
	}
	
	/**
	 * Moves to the next event of any kind.
	 */
	public final void advance() throws IOException, PositionedException {
		try {
			this.type = this.parser.next();
		}
		catch(XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
		this.update();
	}
	
	/**
	 * Reads the text of the element whose start tag is current and stops on its end tag.
	 */
	public final String readText() throws IOException, PositionedException {
		try {
			String text = this.parser.nextText();
			this.type = this.parser.getEventType();
			this.update();
			return text;
		}
		catch(XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}
	
	/**
	 * Throws unless the current event has this type, and this namespace and name where they are
	 * not null.
	 */
	public final void require(int type, String namespace, String name) throws IOException, PositionedException {
		try {
			this.parser.require(type, namespace, name);
		}
		catch(XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}
	
	/**
	 * Line and column of the parser, as "line:column".
	 */
	public final String getPosition() {
		return this.parser.getLineNumber() + ":" + this.parser.getColumnNumber();
	}
	
	private void update() {
		this.name = this.parser.getName();
		this.encoding = this.parser.getInputEncoding();
	}
}
