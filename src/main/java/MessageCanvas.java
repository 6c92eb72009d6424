/*
 * Shows a status screen: open draws a bevelled frame with a centred title image into a back buffer
 * and starts a thread that animates a 26×8 spinner in the bottom-right corner. setMessage scrolls
 * a three-line log, and drawLines redraws it just above the bottom edge, fading older lines to
 * lighter greys and cutting long lines with "...". open must come before setMessage, because
 * drawLines needs the font, the buffer and spinnerImage that it creates. paint only copies the
 * back buffer, and the spinner thread and the caller of setMessage both draw into it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageCanvas extends Canvas {
	private Font font = null;
	private FixedWidthFont fixedFont = null;
	private Image backBuffer;
	private Graphics bufferGraphics;

	private Image titleImage;
	private Image spinnerImage;
	private int width, height;
	private int lineHeight;
	/**
	 * Negative values select FixedWidthFont; any other value is used as a system font size.
	 */
	private int fontSize = Font.SIZE_SMALL;
	
	private Loader spare = null;
	private String currentLine = " ";
	private String previousLine = " ";
	private String olderLine = " ";
	
	/**
	 * A spinner keeps running only while this field still refers to it, so replacing or clearing
	 * the field stops the old thread after its current sleep.
	 */
	private volatile Thread spinnerThread;
	
	public final void open(String imagePath, int screenHeight, int fontSize) {
		this.fontSize = fontSize;
		// Clearing the field first makes any spinner from an earlier open leave its loop.
		this.spinnerThread = null;
		
		this.width = this.getWidth();
		// screenHeight is added to the canvas height to give the drawing height.
		this.height = this.getHeight() + screenHeight;
		
		if(this.fontSize < 0) {
			this.fixedFont = new FixedWidthFont();
			lineHeight = this.fixedFont.lineHeight;
		}
		else {
			this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
			lineHeight = this.font.getHeight();
		}
		
		// Null if the image cannot be loaded, and then drawFrame draws no logo.
		titleImage = loadImage(imagePath);
		
		backBuffer = Image.createImage(width, height);
		bufferGraphics = backBuffer.getGraphics();

		drawFrame();
		
		spinnerThread = new Thread() {			
			public Graphics graphics;
			
			{
				// Created when the thread object is built, before start, so drawLines can read its
				// width as soon as open returns.
				spinnerImage = Image.createImage(26, 8);
				graphics = spinnerImage.getGraphics();
			}
			
			public final void run() {				
				int state = 0;
				// Redraws every 500 ms and highlights one of four squares in turn. state runs 0 to
				// 3 and then wraps. The next open starts a spinner of its own, and this one ends.
				while(MessageCanvas.this.spinnerThread == this) {
					graphics.setColor(160, 160, 160);
					graphics.fillRect(0, 0, 26, 8);
					graphics.setColor(225, 225, 225);
					graphics.fillRect(0, 0, 25, 7);
					graphics.setColor(212, 208, 200);
					graphics.drawLine(25, 0, 25, 1);
					graphics.drawLine(0, 7, 1, 8);
					
					// draw spinner squares
					graphics.setColor(0x00, 0x00, 0x00);
					// Four 6-pixel squares at x = 0, 6, 12 and 18; drawRect covers 7 pixels, so
					// neighbours share a border.
					for(int i = 0; i < 4; i++)
						graphics.drawRect(i * 6, 0, 6, 6);
					
					// draw spinner
					if(state > 3) state = 0;
					{
						graphics.setColor(0x00, 0x96, 0x28);
						// For example, state 2 fills the square at x = 12.
						graphics.fillRect(state * 6, 0, 6, 6);
						graphics.setColor(0x91, 0xDC, 0xAD);
						graphics.fillRect(state * 6 + 1, 1, 4, 4);
						graphics.setColor(0x00, 0xB8, 0xA0);
						graphics.fillRect(state * 6 + 2, 2, 3, 3);
					}
					
					drawSpinner();					
					state++;
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
				}
			}
		};
		spinnerThread.start();
		
		this.repaint();
	}
	

	public final void setMessage(String string) {
		// Each new message pushes the two earlier ones up, and the oldest is dropped.
		olderLine = previousLine;
		previousLine = currentLine;
		currentLine = string;
		
		if(fontSize < 0) {
			// This first cut keeps width − 15 pixels; drawLines cuts the newest line further to
			// leave room for the spinner. With width 176 the limits are 161 and then 135.
			if(FixedWidthFont.measure(currentLine) > width - 15) {
				currentLine = HtmlUtil.splitToWidth(currentLine, fixedFont, (width - 15) - FixedWidthFont.measure("..."))[0];
				currentLine += "...";
			}
		}
		else {
			if(font.stringWidth(currentLine) > width - 15) {
				currentLine = HtmlUtil.splitToWidth(currentLine, font, (width - 15) - font.stringWidth("..."))[0];
				currentLine += "...";
			}
		}
		
		this.drawLines();
	}

	private static Image loadImage(String string) {
		Image image = null;
		try {
			image = Image.createImage(string);
		}
		catch(IOException e) {}
		return image;
	}

	
	/**
	 * Nested one-pixel rectangles in shades of grey and blue form a border 4 pixels wide, and the
	 * inside is filled. The logo is centred horizontally at y = 20.
	 */
	private void drawFrame() {
		bufferGraphics.setColor(180, 180, 180);
		bufferGraphics.drawRect(0, 0, width - 1, height - 1);
		bufferGraphics.setColor(191, 193, 208);
		bufferGraphics.drawRect(1, 1, width - 3, height - 3);
		bufferGraphics.setColor(241, 241, 241);
		bufferGraphics.drawRect(1, 1, width - 4, height - 4);
		bufferGraphics.setColor(219, 222, 232);
		bufferGraphics.drawRect(2, 2, width - 5, height - 5);
		bufferGraphics.setColor(255, 255, 255);
		bufferGraphics.drawRect(2, 2, width - 6, height - 6);
		bufferGraphics.setColor(212, 208, 200);
		bufferGraphics.drawRect(3, 3, width - 7, height - 7);
		bufferGraphics.setColor(241, 243, 248);
		bufferGraphics.fillRect(4, 4, width - 8, height - 8);
		
		// Draw the main logo.
		if(titleImage != null) {
			bufferGraphics.drawImage(titleImage, width / 2 - titleImage.getWidth() / 2, 20, 0);
		}
	}
	
	private void drawLines() {
		// Top of the three-line block, which ends 5 pixels above the bottom; for height 208 and
		// lineHeight 15 this is 158.
		int linesHeight = height - 3 * lineHeight - 5;
		
		// Set the clipping rectangle, and clear the previous contents.
		bufferGraphics.setClip(4, linesHeight, width - 8, 3 * lineHeight + 1);
		bufferGraphics.setColor(241, 243, 248);
		bufferGraphics.fillRect(4, linesHeight, width - 8, lineHeight * 2 + 4);
		// The last row is cleared only up to the spinner's left side, so the spinner is not
		// erased.
		bufferGraphics.fillRect(4, linesHeight + lineHeight * 2, width - spinnerImage.getWidth() - 10, lineHeight + 1);
		
		int squish = 2;
		// Draw the older line.
		linesHeight -= squish;
		if(fontSize < 0) {
			HtmlUtil.drawText(bufferGraphics, fixedFont, olderLine, 6, linesHeight, 0xFFFFFF, 0xCDCDCD);
			// Draw the previous line.
			linesHeight += lineHeight;
			HtmlUtil.drawText(bufferGraphics, fixedFont, previousLine, 6, linesHeight, 0xFFFFFF, 0x909090);
			// Draw the (possibly truncated) current line.
			String line = currentLine;
			if(FixedWidthFont.measure(currentLine) > width - 15 - spinnerImage.getWidth()) {
				line = HtmlUtil.splitToWidth(currentLine, fixedFont, (width - spinnerImage.getWidth() - 15) - FixedWidthFont.measure("..."))[0];
				line += "...";
			}
			linesHeight += lineHeight;
			HtmlUtil.drawText(bufferGraphics, fixedFont, line, 6, linesHeight, 0xFFFFFF, 0x000000);
		}
		else {
			HtmlUtil.drawText(bufferGraphics, olderLine, 6, linesHeight, 0xFFFFFF, 0xCDCDCD);
			// Draw the previous line.
			linesHeight += lineHeight;
			HtmlUtil.drawText(bufferGraphics, previousLine, 6, linesHeight, 0xFFFFFF, 0x909090);
			// Draw the (possibly truncated) current line.
			String line = currentLine;
			if(font.stringWidth(currentLine) > width - 15 - spinnerImage.getWidth()) {
				line = HtmlUtil.splitToWidth(currentLine, font, (width - spinnerImage.getWidth() - 15) - font.stringWidth("..."))[0];
				line += "...";
			}
			linesHeight += lineHeight;
			HtmlUtil.drawText(bufferGraphics, line, 6, linesHeight, 0xFFFFFF, 0x000000);	
		}
		
		// linesHeight now holds the last line's top, so y comes to the block's top minus 4.
		int y = linesHeight - (lineHeight * 2 + 2);
		// Keep the repainted region below the title image.
		int titleHeight = titleImage != null ? titleImage.getHeight() : 0;
		// If that would reach the logo, which spans 20 to 20 + titleHeight, the repaint starts 7
		// pixels below it.
		if(y < 20 + titleHeight + 5) {
			y = 20 + titleHeight + 7;
		}
		this.repaint(4, y, width - 8, lineHeight * 3 + 8);		
	}

	private void drawSpinner() {
		// The spinner sits 6 px from the right edge and 5 px from the
		// bottom edge.
		bufferGraphics.drawImage(this.spinnerImage, width - this.spinnerImage.getWidth() - 6, height - spinnerImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
		this.repaint(width - this.spinnerImage.getWidth() - 6, height - spinnerImage.getHeight() - 5, this.spinnerImage.getWidth(), this.spinnerImage.getHeight());
	}

	public final void paint(Graphics g) {
		// Nothing is drawn while the canvas is hidden.
		if(this.isShown())
			g.drawImage(this.backBuffer, 0, 0, 0);	
	}
	
	public final void keyPressed(int i) {} // Do nothing.
	
}
