/*
 * Every draw call sets this font and colour on the Graphics first, and wrap measures text with the
 * same font, so wrapped lines fit when drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A device font drawn in one colour. */
public final class Font2 {
    private final Font font;
    private final int color;

    public Font2(int style, int color) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
        this.color = color;
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Breaks text into lines no wider than width, at spaces where it can. */
    public String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            // Grows the line one character at a time while the characters from start through end
            // still fit in width; a newline always ends the line.
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // The line stopped because the width ran out, so it breaks at the last space after
            // start; with no such space the cut stays mid-word.
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start) {
                end++;
            }
            lines.addElement(text.substring(start, end).trim());
            // Skips the space or newline that ended the line, so it does not begin the next one.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
