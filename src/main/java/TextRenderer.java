/*
 * Draws text on an LCDUI Graphics context using one shared small plain system font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRenderer {

	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private TextRenderer() {
	}

	static void drawText(Graphics g, String text, int x, int y, int colour) {
		g.setFont(font);
		g.setColor(colour);
		// The TOP|LEFT anchor makes (x, y) the top-left corner of the drawn text.
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
