import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text of one tab. It is kept in a SmileyList, which wraps it, draws its colours, styles and
 * smileys, and scrolls it; every change is painted into an off-screen image that draw copies.
 */
public final class TextView {
	/** Rows kept; past this the oldest rows are dropped. */
	private static final int ROWS = 999;
	
	/** Not drawn from: smileys come from SmileyList's own sheet. */
	public SpriteSheet sprites;
	
	private final SmileyList list;
	private final Image image;
	private final Graphics graphics;
	
	/**
	 * readerState is the tab's state when it is made and does not change the view.
	 */
	public TextView(int width, int height, int fontSize, int readerState, SpriteSheet sprites) {
		this.sprites = sprites;
		this.image = Image.createImage(width, height);
		this.graphics = this.image.getGraphics();
		this.list = new SmileyList(0, 0, width, height, ROWS, true, fontSize);
		this.list.paint(this.graphics);
	}
	
	/**
	 * Adds the text, starting on a new row, in the palette colours nearest to color and bgColor and
	 * in the font style given (4 is underlined). The view's font size is kept for every text, so
	 * fontSize is not used. Text that is empty after trimming adds nothing.
	 */
	public final void addText(String text, int color, int bgColor, int style, int fontSize) {
		text = text.trim();
		if(text.length() == 0) return;
		// Style char: bits 0-3 text colour, 4-7 background, 8-11 font style.
		char code = (char)(nearestColor(color) | nearestColor(bgColor) << 4 | style << 8);
		this.list.addText(new String[] {code + text});
		this.list.paint(this.graphics);
	}
	
	/**
	 * Adds the text in black on white.
	 */
	public final void addText(String text) {
		this.addText(text, 0x000000, 0xFFFFFF, 0, 0);
	}
	
	private static int nearestColor(int rgb) {
		int nearest = 0;
		int nearestDistance = Integer.MAX_VALUE;
		for(int i = 0; i < 16; i++) {
			int entry = SmileyList.getPaletteColor(i);
			int red = (entry >> 16) - (rgb >> 16 & 0xFF);
			int green = (entry >> 8 & 0xFF) - (rgb >> 8 & 0xFF);
			int blue = (entry & 0xFF) - (rgb & 0xFF);
			int distance = red * red + green * green + blue * blue;
			if(distance < nearestDistance) {
				nearest = i;
				nearestDistance = distance;
			}
		}
		return nearest;
	}
	
	public final void draw(Graphics g, int x, int y) {
		g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void scrollUp() {
		this.repaintIf(this.list.scrollBy(-1));
	}
	
	public final void scrollDown() {
		this.repaintIf(this.list.scrollBy(1));
	}
	
	public final void pageUp() {
		this.repaintIf(this.list.scrollTo(-2));
	}
	
	public final void pageDown() {
		this.repaintIf(this.list.scrollTo(-3));
	}
	
	public final void jumpTop() {
		this.repaintIf(this.list.scrollTo(0));
	}
	
	public final void jumpBottom() {
		this.repaintIf(this.list.scrollTo(-1));
	}
	
	private void repaintIf(boolean scrolled) {
		if(scrolled) this.list.paint(this.graphics);
	}
}
