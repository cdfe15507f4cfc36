import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A MIDP Font drawn glyph by glyph with spacing extra pixels after each glyph.
 */
public final class TextFont {
    public final Font font;
    public int spacing;

    public TextFont(Font font, int spacing) {
        this.font = font;
        this.spacing = spacing;
    }

    public int charWidth(char c) {
        return font.charWidth(c) + spacing;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    // Places the string by the anchor's horizontal part and passes its vertical part on.
    public void draw(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        int vertical = anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM);
        if (vertical == 0) {
            vertical = Graphics.TOP;
        }
        g.setFont(font);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            g.drawChar(c, x, y, Graphics.LEFT | vertical);
            x += charWidth(c);
        }
    }
}
