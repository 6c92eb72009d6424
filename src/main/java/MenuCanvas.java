/*
 * A tabbed canvas in which each TabItem supplies a title, an icon index, a List and a TextView.
 * All drawing goes into an off-screen image: drawTabs fills the tab bar at the top, drawFooter
 * draws the selected tab's view below it, and paint only copies the image. setup must run before
 * addItem, because addItem draws into the buffer and reads the size that setup sets. Direction
 * keys hand an action to the KeyRepeater thread, so next, previous and the drawing methods also
 * run off the UI thread while a key is held.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MenuCanvas extends Canvas {
	private Display display;
	/**
	 * fontSize below zero selects FixedWidthFont; otherwise it is passed to Font.getFont as a
	 * size.
	 */
	private int lineHeight, fontSize;
	private int width, height;
	
	
	/**
	 * scrollOffset is the index of the leftmost tab drawn: drawTabs raises it until the selected
	 * tab fits, and select lowers it.
	 */
	private int scrollOffset = 0, padding = 0;
	/**
	 * Index into items of the highlighted tab; select keeps that item's state at 1 and sets the
	 * previously selected one back to 0.
	 */
	public int selected = 0;
	
	private Vector items;
	private Font font = null;
	private FixedWidthFont bitmapFont = null;
	private Image buffer;
	private Graphics bufferGraphics;
	private SpriteSheet strip = null;
	private ModalDialog busy;
	private KeyRepeater repeater;
	
	/**
	 * The repeater thread starts at once and only polls until a key sets it active.
	 */
	public MenuCanvas() {
		this.items = new Vector();
		this.strip = new SpriteSheet();
		
		this.repeater = new KeyRepeater();
		
		// Key repeats yield to the UI thread.
		this.repeater.setPriority(Thread.MIN_PRIORITY);
		this.repeater.start();
	}
	
	public final void setup(Display display, int fontSize, int padding) {
		this.display = display;
		this.fontSize = fontSize;
		this.strip = null;
		
		this.width = this.getWidth();
		// The padding argument only enlarges the drawing height; the padding field used for the
		// layout is not set here.
		this.height = this.getHeight() + padding;
		
		if(this.fontSize < 0) {
			this.bitmapFont = new FixedWidthFont();
			this.lineHeight = bitmapFont.lineHeight;
		}
		else {
			this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
			this.lineHeight = this.font.getHeight();
		}
		
		
		this.buffer = Image.createImage(this.width, this.height);
		this.bufferGraphics = buffer.getGraphics();
		
		// drawFooter reads getItem(selected), so redrawing needs at least one item.
		if(this.items.size() > 0) {
			drawTabs();
			drawFooter();
		}
	}
	
	/**
	 * The view is given the full width and the height left below the tab bar. The strip argument
	 * goes to the view's sprites, not to the tab bar's strip field.
	 */
	public final void addItem(String title, List list, int tabIcon, SpriteSheet strip) {
		TabItem item = new TabItem(this, title, tabIcon, list, this.width, this.height - this.lineHeight - this.padding - 2, 1, 999, this.fontSize);
		item.state = 0;
		
		item.view.sprites = strip;
		
		// The first tab added starts highlighted, matching selected = 0.
		if(this.items.size() == 0) {
			item.state = 1;
		}
		
		this.items.addElement(item);
		this.drawFooter();
		this.drawTabs();
	}

	public final TabItem getItem(int i) {
		return (TabItem)this.items.elementAt(i);
	}
	
	public final void clear() {
		// Nothing is redrawn here, and drawing again before addItem would fail in getItem on the
		// empty list.
		this.items.removeAllElements();
		this.selected = 0;
		this.scrollOffset = 0;
	}
	
	public final void next() {
		// Wraps around: with 3 tabs and selected = 2, the next tab is 0.
		if(this.selected < this.size() - 1)
			this.select(this.selected + 1);
		else
			this.select(0);
	}

	private void select(int i) {
		// Out-of-range indexes are ignored, including every index when the list is empty. Any
		// special state of the old tab is replaced by 0.
		if(i > -1 && i < this.size()) {
			if(i < this.scrollOffset) this.scrollOffset = i;
			this.getItem(this.selected).state = 0;
			this.selected = i;
			this.getItem(this.selected).state = 1;
			this.drawFooter();
			this.drawTabs();
			
			System.gc();
		}
	}
	
	public final void previous() {
		// Wraps from 0 to the last tab; on an empty list select(-1) does nothing.
		if(this.selected > 0)
			this.select(this.selected - 1);
		else
			this.select(this.size() - 1);
	}

	public final int size() {
		return this.items.size();
	}

	/**
	 * Tabs are placed left to right from scrollOffset, each box w + 5 wide and stepped by w + 6.
	 * Here w is the title width plus the icon width plus 2. At least one tab must exist, since
	 * item is still null after the loop otherwise.
	 */
	public final void drawTabs() {
		// Limits drawing to the tab bar rows; drawFooter widens the clip again.
		this.bufferGraphics.setClip(0, 0, this.width, 35);
		
		int offset = 0;
		int i = 0, w = 0, h = 0;
		boolean selectedDrawn = false;
		
		int iconWidth;
		TabItem item = null;
		String title = null;
		
		this.bufferGraphics.setFont(this.font);
		this.bufferGraphics.setColor(0xDFDFDF);
		this.bufferGraphics.fillRect(0, 0, this.width, this.lineHeight + 3 + this.padding);
		
		this.bufferGraphics.setColor(0x000000);
		this.bufferGraphics.drawLine(0, this.lineHeight + 3 + this.padding, this.width + 3, this.lineHeight + 3 + this.padding);
		
		// Keeps going past the right edge until the selected tab has been drawn, so the overflow
		// check below can see it.
		while(offset < this.width || selectedDrawn == false) {
			if(this.scrollOffset + i >= this.items.size())
				break;
			item = this.getItem(this.scrollOffset + i);
			
			iconWidth = 0;
			if(this.strip != null) {
				if(item.imageIndex > -1 && item.imageIndex < this.strip.frameCount)
					iconWidth = this.strip.frameWidth + 1;
			}
			
			title = item.text;
			if(this.fontSize < 0) {
				w = FixedWidthFont.measure(title) + iconWidth + 2;
				// A title wider than width − 10 − iconWidth is cut to fit together with "..." and
				// measured again.
				if(w > this.width - 10 - iconWidth) {
					title = HtmlUtil.splitToWidth(title, this.bitmapFont, (this.width - 10 - iconWidth) - FixedWidthFont.measure("..."))[0];
					title += "...";
					w = FixedWidthFont.measure(title) + iconWidth + 2;
				}
			}
			else {
				w = this.font.stringWidth(title) + iconWidth + 2;
				if(w > this.width - 10 - iconWidth) {
					title = HtmlUtil.splitToWidth(title, this.font, (this.width - 10 - iconWidth) - this.font.stringWidth("..."))[0];
					title += "...";
					w = this.font.stringWidth(title) + iconWidth + 2;
				}
			}
			
			h = this.lineHeight + this.padding;
			
			// State 1 gets a taller box from y = 0 with a white face. Other states start at y = 2
			// and differ in border and text colour: 0 grey, 5 red, 3 and 4 blue, 2 magenta. Any
			// other state draws no box and keeps the current colour.
			if(item.state == 1) {
				selectedDrawn = true;
				this.bufferGraphics.setColor(0, 0, 0);
				this.bufferGraphics.fillRect(offset + 1, 0, w + 5, h + 4);
				this.bufferGraphics.setColor(150, 150, 0);
				this.bufferGraphics.fillRect(offset + 2, 1, w + 3, h + 3);
				this.bufferGraphics.setColor(255, 255, 255);
				this.bufferGraphics.fillRect(offset + 3, 2, w + 1, h + 2);
				this.bufferGraphics.setColor(0, 0, 0);
			}
			else {
				if(item.state == 0) {
					this.bufferGraphics.setColor(0, 0, 0);
					this.bufferGraphics.fillRect(offset + 1, 2, w + 5, h + 2);
					this.bufferGraphics.setColor(170, 170, 170);
					this.bufferGraphics.fillRect(offset + 2, 3, w + 3, h);
					this.bufferGraphics.setColor(225, 225, 225);
					this.bufferGraphics.fillRect(offset + 3, 4, w + 1, h - 1);
					this.bufferGraphics.setColor(0, 0, 0);
				}
				else if(item.state == 5) {
					this.bufferGraphics.setColor(0, 0, 0);
					this.bufferGraphics.fillRect(offset + 1, 2, w + 5, h + 2);
					this.bufferGraphics.setColor(170, 0, 0);
					this.bufferGraphics.fillRect(offset + 2, 3, w + 3, h);
					this.bufferGraphics.setColor(225, 225, 225);
					this.bufferGraphics.fillRect(offset + 3, 4, w + 1, h - 1);
					this.bufferGraphics.setColor(0xFA, 0x50, 0x50);
				}
				else if(item.state == 3) {
					this.bufferGraphics.setColor(0, 0, 0);
					this.bufferGraphics.fillRect(offset + 1, 2, w + 5, h + 2);
					this.bufferGraphics.setColor(0, 0, 170);
					this.bufferGraphics.fillRect(offset + 2, 3, w + 3, h);
					this.bufferGraphics.setColor(225, 225, 225);
					this.bufferGraphics.fillRect(offset + 3, 4, w + 1, h - 1);
					this.bufferGraphics.setColor(0, 0, 170);
				}
				else if(item.state == 2) {
					this.bufferGraphics.setColor(0, 0, 0);
					this.bufferGraphics.fillRect(offset + 1, 2, w + 5, h + 2);
					this.bufferGraphics.setColor(170, 0, 170);
					this.bufferGraphics.fillRect(offset + 2, 3, w + 3, h);
					this.bufferGraphics.setColor(225, 225, 225);
					this.bufferGraphics.fillRect(offset + 3, 4, w + 1, h - 1);
					this.bufferGraphics.setColor(170, 0, 170);
				}
				else if(item.state == 4) {
					this.bufferGraphics.setColor(0, 0, 0);
					this.bufferGraphics.fillRect(offset + 1, 2, w + 5, h + 2);
					this.bufferGraphics.setColor(0, 0, 170);
					this.bufferGraphics.fillRect(offset + 2, 3, w + 3, h);
					this.bufferGraphics.setColor(225, 225, 225);
					this.bufferGraphics.fillRect(offset + 3, 4, w + 1, h - 1);
					this.bufferGraphics.setColor(0, 0, 170);
				}
			}
			
			if(this.fontSize < 0) {
				// drawText draws its boxes from y − 4, so it is given a smaller y than
				// drawString's top-left anchor below.
				FixedWidthFont.drawText(this.bufferGraphics, title, offset + iconWidth + 3, 1 + padding);
			}
			else {
				this.bufferGraphics.drawString(title, offset + iconWidth + 3, 3 + this.padding, Graphics.TOP | Graphics.LEFT);
			}
			
			// The icon sits at offset + 4, and the title starts after it at offset + iconWidth +
			// 3.
			if(this.strip != null && item.imageIndex > -1 && item.imageIndex < this.strip.frameCount) {
				this.strip.drawFrame(this.bufferGraphics, item.imageIndex, offset + 4, 4);
			}
			
			offset += w + 6;
			i++;
		}
		
		// If the last tab drawn is the selected one and it ran past the edge, the bar scrolls by
		// one tab and is drawn again. Example: width 176 with 60-pixel steps puts the third tab's
		// end at 180, so a selected third tab gives scrollOffset 1.
		if(item.state == 1 && offset >= this.width) {
			this.scrollOffset++;
			this.drawTabs();
		}
		
		// Repaints only the bar, using the height of the last tab drawn.
		this.repaint(0, 0, this.width, h + 6);
	}

	public final void drawFooter() {
		TabItem item = this.getItem(this.selected);
		// drawTabs leaves the clip on the tab bar
		this.bufferGraphics.setClip(0, 0, this.width, this.height);
		// The view starts just below the tab bar's bottom line.
		item.view.draw(this.bufferGraphics, 0, this.lineHeight + this.padding + 3);
		
		// Three shrinking rows, 6, 4 and 2 pixels wide, form a small orange triangle pointing down
		// near the bottom-right corner.
		this.bufferGraphics.setColor(235, 100, 0);
		this.bufferGraphics.drawLine(this.width - 14, this.height - 7, this.width - 9, this.height - 7);
		this.bufferGraphics.drawLine(this.width - 13, this.height - 6, this.width - 10, this.height - 6);
		this.bufferGraphics.drawLine(this.width - 12, this.height - 5, this.width - 11, this.height - 5);
		
		// Repaints only the area below the tab bar.
		this.repaint(0, lineHeight + this.padding + 4, this.width, this.height - this.lineHeight - this.padding - 4);
	}
	
	public final void show(Displayable d) {
		this.display.setCurrent(d);
	}
	
	public final void paint(Graphics g) {
		g.drawImage(this.buffer, 0, 0, 0);
	}
	
	public final void keyPressed(int key) {
		// Raw codes −13 and −14 are treated like UP and DOWN. The repeater performs each direction
		// action within about 10 ms and then repeats it every 70 ms until release.
		if(this.getGameAction(key) == UP || key == KEY_NUM2 || key == -13) { // the "2" key
			this.repeater.action = 2;
			this.repeater.active = true;
			if(this.busy != null) return;
		}
		else if(this.getGameAction(key) == DOWN || key == KEY_NUM8 || key == -14) { // the "8" key
			this.repeater.action = 3;
			this.repeater.active = true;
			if(this.busy != null) return;
		}
		else if(this.getGameAction(key) == LEFT || key == KEY_NUM4) { // the "LEFT" direction pad
			this.repeater.action = 0;
			this.repeater.active = true;
			if(this.busy != null) return;
		}
		else if(this.getGameAction(key) == RIGHT || key == KEY_NUM6) { // the "RIGHT" direction pad
			this.repeater.action = 1;
			this.repeater.active = true;
			if(this.busy != null) return;
		}
		else if(key == KEY_NUM1) {
			(this.getItem(this.selected)).view.jumpTop();
			this.drawFooter();
		}
		else if(key == KEY_NUM7) {
			(this.getItem(this.selected)).view.jumpBottom();
			this.drawFooter();
		}
		else if(key == KEY_NUM3) {
			(this.getItem(this.selected)).view.pageUp();
			this.drawFooter();
		}
		else if(key == KEY_NUM9) {
			(this.getItem(this.selected)).view.pageDown();
			this.drawFooter();
		}
		else if(key == KEY_POUND || key == -7 || key == -4) {
			// Shows the selected tab's List through the Display passed to setup.
			this.show(this.getItem(this.selected).list);
		}
		else if(this.getGameAction(key) == FIRE) {
			
		}
	}
	
	public final void keyReleased(int k) {
		// Any release stops repeating, whichever key was let go.
		this.repeater.active = false;
	}	

	// Repeats the chosen navigation action while a key is held down.
	private final class KeyRepeater extends Thread {
		/**
		 * 0 = previous tab, 1 = next tab, 2 = scroll up, 3 = scroll down. keyPressed writes it
		 * before the volatile active, so the thread that reads active as true also sees the new
		 * action.
		 */
		public int action = 1;
		public final MenuCanvas menu;
		// set by the UI thread and read in run's loop
		public volatile boolean active = false;
		
		{
			this.menu = MenuCanvas.this;
		}
		
		public final void run() {
			// The loop has no exit, so the thread runs for as long as the application does.
			while(true) {
				if(active) {
					if(this.action == 1) {
						this.menu.next();
					}
					else if(this.action == 0){
						this.menu.previous();
					}
					else if(this.action == 2){
						(this.menu.getItem(this.menu.selected)).view.scrollUp();
						this.menu.drawFooter();
					}
					else if(this.action == 3){
						(this.menu.getItem(this.menu.selected)).view.scrollDown();
						this.menu.drawFooter();
					}
					
					try {
						// One step per 70 ms gives about 14 steps per second while a key is held.
						Thread.sleep(70);
					}
					catch(InterruptedException e) {}
				}
				else {
					// Idle: look for a held key every 10 ms instead of spinning.
					try {
						Thread.sleep(10);
					}
					catch(InterruptedException e) {}
				}
			}
		}
	}

}
