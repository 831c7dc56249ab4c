/*
 * Draws one row of a ranking list. Row -2 is a header line in a bold font. Any other row joins its
 * lines, and when the text has a '|' after its first character it draws three column headings and
 * then one numbered line per entry; otherwise it draws the first line as plain text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RankingPanel extends ListPanel {
   private Font rankFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   protected final void paintRow(Graphics graphics, int row, int x, int y, int elementWidth, int elementHeight) {
      String[] lines;
      if (row == -2)
         lines = headerLines;
      else
         lines = itemLines[row];
      if (lines == null)
         return;
      int fh = graphics.getFont().getHeight();
      // Clips to the whole panel area; the caller's font is restored after the header.
      graphics.setClip(0, 0, getAreaWidth(), getAreaHeight());
      Font font = graphics.getFont();
      if (row == -2) {
         graphics.setColor(0);
         graphics.setFont(this.rankFont);
         graphics.drawString(lines[0], x, y, 20);
         graphics.setFont(font);
         return;
      }
      String text = "";
      // ty centres one text line in the row.
      int ty = y + (elementHeight - fh >> 1);
      for (int i = 0; i < lines.length; i++)
         text += lines[i];
      // entries are "score|name" pairs separated by "|#|"
      if (text.indexOf("|") > 0) {
         graphics.setFont(this.rankFont);
         graphics.drawString("排名", x, y, 20);
         graphics.drawString("分数", x + 60, y, 20);
         graphics.drawString("QQ昵称", x + 130, y, 20);
         int tyLow = ty + fh;
         // Each entry draws rank j+1 and its first two fields at x, x+60 and x+130, one font
         // height apart, starting below the headings.
         String[] entries = StringUtils.split(text, "|#|");
         graphics.setFont(font);
         for (int j = 0; j < entries.length; j++) {
            String[] fields = StringUtils.split(entries[j], "|");
            graphics.drawString(j + 1 + "", x, tyLow, 20);
            graphics.drawString(fields[0], x + 60, tyLow, 20);
            graphics.drawString(fields[1], x + 130, tyLow, 20);
            tyLow += fh;
          }
      } else {
        graphics.drawString(lines[0], x, ty, 20);
      }
   }
}
