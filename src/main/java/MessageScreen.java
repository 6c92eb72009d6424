import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Message with a title, such as the about text or an error. The text is wrapped to the width and
 * scrolls a line with up and down (or 2 and 8). The screen carries one command, which goes to the
 * listener.
 */
public final class MessageScreen extends Canvas {
	private final String title;
	private final String[] lines;
	private final Font font;
	private final int width, height, lineHeight;
	private int top = 0;
	
	/**
	 * Every caller passes null for image and type, so neither is used. The screen is screenHeight
	 * pixels taller than the canvas, as the program's other canvases are.
	 */
	public MessageScreen(Display display, CommandListener listener, Image image, AlertType type, Command command, String title, String text, int fontSize, int screenHeight) {
		this.title = title;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		this.lineHeight = this.font.getHeight();
		this.width = this.getWidth();
		this.height = this.getHeight() + screenHeight;
		this.lines = HtmlUtil.splitToWidth(text, this.font, this.width - 12);
		
		this.addCommand(command);
		this.setCommandListener(listener);
	}
	
	/** Lines that fit below the title bar. */
	private int visibleLines() {
		return (this.height - this.lineHeight - 8) / this.lineHeight;
	}
	
	public final void paint(Graphics g) {
		g.setFont(this.font);
		g.setColor(241, 243, 248);
		g.fillRect(0, 0, this.width, this.height);
		
		// Title bar, as the news view draws its tabs.
		g.setColor(0xDFDFDF);
		g.fillRect(0, 0, this.width, this.lineHeight + 3);
		g.setColor(0x000000);
		g.drawLine(0, this.lineHeight + 3, this.width, this.lineHeight + 3);
		HtmlUtil.drawText(g, this.title, 4, 2, 0xFFFFFF, 0x000000);
		
		for(int i = 0; i < this.visibleLines() && this.top + i < this.lines.length; i++) {
			HtmlUtil.drawText(g, this.lines[this.top + i], 6, this.lineHeight + 7 + i * this.lineHeight, 0xFFFFFF, 0x000000);
		}
	}
	
	public final void keyPressed(int key) {
		int action = this.getGameAction(key);
		if((action == UP || key == KEY_NUM2) && this.top > 0) {
			this.top--;
			this.repaint();
		}
		else if((action == DOWN || key == KEY_NUM8) && this.top + this.visibleLines() < this.lines.length) {
			this.top++;
			this.repaint();
		}
	}
}
