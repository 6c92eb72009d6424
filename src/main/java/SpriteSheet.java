/*
 * Loads a horizontal strip image and cuts it into frames of a given width. drawFrame draws
 * straight from the whole sheet, clipped to one frame, while getFrame returns the cut copies.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private Image sheet;
	private Vector frames = new Vector();
	public int frameWidth = 0, frameHeight = 0, frameCount = 0;


	public final void load(String path, int frameWidth) throws IOException {
		this.sheet = Image.createImage(path);
		
		this.frameWidth = frameWidth;
		this.frameHeight = this.sheet.getHeight();
		
		// Integer division drops a partial frame: a 100-pixel sheet with 16-pixel frames gives 6.
		// A frameWidth of 0 throws ArithmeticException.
		this.frameCount = sheet.getWidth() / this.frameWidth;
		
		for(int i = 0; i < this.frameCount; i++) {
			Image image = Image.createImage(frameWidth, this.frameHeight);
			image.getGraphics().drawImage(this.sheet, -frameWidth * i, 0, Graphics.TOP | Graphics.LEFT);
			
			// createImage(Image) gives an immutable copy of the frame.
			this.frames.addElement(Image.createImage(image));
		}
	}
	
	public final void drawFrame(Graphics g, int i, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// Skips drawing when the frame lies wholly outside the current clip.
		if(x + this.frameWidth > clipX && y + this.frameHeight > clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
			// the overlap of the frame and the clip
			g.clipRect(x, y, this.frameWidth, this.frameHeight);
			// Shifting the sheet left by i frames puts frame i at x; the narrowed clip hides the
			// rest.
			g.drawImage(this.sheet, x - i * this.frameWidth, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
	public final Image getFrame(int i) {
		return (Image)this.frames.elementAt(i);
	}
}
