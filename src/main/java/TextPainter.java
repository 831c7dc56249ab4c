import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ======================================================
// TextPainter.java — Text rendering with outline
//
// Draws text with an optional outline for readability.
// ======================================================
public final class TextPainter {

    // ===================== FIELDS =====================

    private Font font;
    private int color;

    private int outlineColor;

    private boolean outlined;

    // ===================== CONSTRUCTOR =====================

    public TextPainter(Font src, int color, int outlineColor) {
        this.font = src;
        this.color = 0;
        this.outlineColor = -1;
        this.outlined = false;
    }

    // ===================== GETTERS / SETTERS =====================

    public final int textWidth(String str) {
        // The outline adds one pixel on each side, so the width grows by 2 in total.
        return font.stringWidth(str) + (outlined ? 2 : 0);
    }

    public final int charWidth(char c) {
        // Unlike textWidth, this leaves out the outline margin.
        return font.charWidth(c);
    }

    public final int getOutlineMargin() {
        return outlined ? 2 : 0;
    }

    public final int getTextHeight() {
        return font.getHeight() + (outlined ? 2 : 0);
    }

    // ===================== RENDERING =====================

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);

        int originalColor = g.getColor();

        // Draw outline first (4 directions) if enabled
        if (outlined) {
            // Check if we are left or right aligned but not center aligned.
            if ((anchor & Graphics.LEFT) != 0) {
                x++;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x--;
            }

            // Check if we are top or bottom aligned but not vcenter aligned.
            if ((anchor & Graphics.TOP) != 0) {
                y++;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y--;
            }

            // Draw outline in 4 cardinal directions
            g.setColor(outlineColor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
        }

        // Draw main text on top
        g.setColor(color);
        g.drawString(text, x, y, anchor);

        // Puts back the caller's color, but the font set above is not restored.
        g.setColor(originalColor);
    }

    // ===================== GETTERS / SETTERS =====================

    public final int getColor() {
        return color;
    }

    public final void setColor(int c) {
        this.color = c;
    }

    public final void setOutlineColor(int c) {
        this.outlineColor = c;
    }

    public final void setOutlined(boolean val) {
        this.outlined = val;
    }

    /**
     * Whether outline is enabled.
     */
    public final boolean isOutlined() {
        return outlined;
    }
}
