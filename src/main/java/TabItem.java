/*
 * Holds one tab's title, List, icon index, state code and TextView; the view gets the size,
 * fontSize and readerState passed in.
 */
import javax.microedition.lcdui.List;

public final class TabItem {
	public String text;
	public List list;
	public int state;
	public int imageIndex;
	public TextView view;
	
	public TabItem(MenuCanvas parent, String title, int imageIndex, List list, int width, int height, int readerState, int contentScroll, int fontSize) {
		this.text = title;
		this.list = list;
		this.imageIndex = imageIndex;
		this.view = new TextView(width, height, fontSize, readerState, null);
	}
}
