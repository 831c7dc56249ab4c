/*
 * Lays out, paints and drives one scrollable form on the game canvas. Setters only mark it dirty;
 * layout runs lazily on the next handleKey or paintAt, wrapping each row's text and giving each
 * row a y and a height. handleKey stores at most one pending result, and update hands it back once
 * and clears it, so the caller must call update to see a choice. keyState is static, so a held
 * scroll key is shared by every panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one form: a list of entries (kind 0) or a page of text (kind 1) under a title,
 * painted on the game canvas. Rows are fixed slots; an entry is chosen with fire or command 0.
 * update returns {1, action} for a chosen or changed entry and {0, command} for a soft key.
 */
public class ListPanel {
   /** Up (1) and down (2) held on a text page. */
   public static int keyState;
   /**
    * Used for any font slot still null at layout, so these must be set before a panel is first
    * laid out or painted.
    */
   private static TextPainter[] defaultFonts = new TextPainter[3];
   private static Sprite arrowUp, arrowDown;

   /**
    * -1 means the panel gets no fill.
    */
   public int backgroundColor = -1;
   public int scrollY, contentHeight, viewHeight;
   public int lineHeight;
   /**
    * Wrapped lines made by layout from the title and from each row's text.
    */
   protected String[] headerLines;
   protected String[][] itemLines;
   /** The soft key that fire gives on a text page. */
   protected int fireSlot;

   /**
    * kind 0 is a list and 1 a text page. selected is a row index, or -1 when there is no entry.
    */
   private int kind, flags, style, spacing, selected = -1;
   private Item[] items;
   private int[] rowY, rowH;
   private int[] softkeys = {-1, -1};
   private String title;
   private Image titleImage;
   private int titleAnchor;
   private TextPainter[] fonts = new TextPainter[3];
   /**
    * overflow is how many pixels a style 8 title is wider than the panel. timer counts ms for the
    * title scroll and blinking, and holdTime counts how long a scroll key has been held.
    */
   private int x, y, width, height, top, overflow, timer, holdTime;
   private int[] result;
   private boolean dirty = true;

   /**
    * flags: 1 centres the text across, 2 centres the content down the page.
    */
   public void setLayout(int kind, int rows, int flags) {
      this.kind = kind;
      this.flags = flags;
      // Drops any earlier rows. The row count is fixed, so each row passed to addItem must be
      // below it.
      items = new Item[rows];
      itemLines = new String[rows][];
      rowY = new int[rows];
      rowH = new int[rows];
      selected = -1;
      dirty = true;
   }

   public void addItem(int row, int kind, String text, Image[] images, int action) {
      put(row, kind, text, action).images = images;
   }

   public void addIconItem(int row, int kind, String text, Sprite icon, int action) {
      put(row, kind, text, action).icon = icon;
   }

   public void addOption(int row, String text, Sprite icon, int min, int max, int action) {
      Item it = put(row, 0, text, action);
      it.icon = icon;
      it.option = true;
      it.min = min;
      it.max = max;
   }

   private Item put(int row, int kind, String text, int action) {
      Item it = items[row] = new Item();
      it.kind = kind;
      it.text = text;
      it.action = action;
      // The entry in the lowest row becomes selected; text blocks never do.
      if (kind == 0 && (selected < 0 || row < selected))
         selected = row;
      dirty = true;
      return it;
   }

   public void setTitle(String text, Image image, int anchor) {
      title = text;
      titleImage = image;
      titleAnchor = anchor;
      dirty = true;
   }

   /** slot 0 left, 1 right; id -1 none. */
   public void setSoftkey(int id, int slot) {
      softkeys[slot] = id;
   }

   public void setFonts(TextPainter title, TextPainter text, TextPainter selected) {
      fonts[0] = title;
      fonts[1] = text;
      fonts[2] = selected;
      dirty = true;
   }

   /** 1 paints an opaque white panel; 8 is the one-line message box (a running title). */
   public void setStyle(int style) {
      this.style = style;
      if (style == 1)
         backgroundColor = 0xFFFFFF;
   }

   public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
      dirty = true;
   }

   public void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      setSize(width, height);
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   protected int getAreaWidth() {
      return width;
   }

   protected int getAreaHeight() {
      return height;
   }

   public void setItemSpacing(int spacing) {
      this.spacing = spacing;
      dirty = true;
   }

   /** pattern: shown and hidden times in ms, in turn. */
   public void setBlink(int row, int[] pattern) {
      items[row].blink = pattern;
   }

   public void scrollTo(int y) {
      scrollY = y;
      timer = 0;
   }

   public void select(int row) {
      // Searches forward from row - 1, so row itself if it is an entry, otherwise the next entry,
      // wrapping round.
      selected = find(row - 1, 1);
   }

   public int getSelected() {
      return selected;
   }

   public int getValue(int row) {
      return items[row].value;
   }

   public void setValue(int row, int value) {
      items[row].value = value;
   }

   /** Puts the panel's soft keys up. */
   public void open() {
      // Also resets the scroll and drops any pending result.
      Platform.clearCommands();
      for (int i = 0; i < 2; i++)
         if (softkeys[i] != -1)
            Platform.addCommand(softkeys[i], i);
      scrollY = 0;
      result = null;
   }

   /** type 0 pressed, 1 released, 3 a command id. */
   public void handleKey(int key, int type) {
      // Laying out first makes lineHeight valid for scrolling.
      if (dirty)
         layout();
      if (type == 3) {
         // Command 0 chooses in a list; every other command, and command 0 on a text page, returns
         // {0, key}.
         if (key == 0 && kind == 0)
            choose();
         else
            result = new int[]{0, key};
         return;
      }
      int k = Platform.translateKey(key);
      // Only the keys that translate to 2 and 8 scroll: bit 1 is up and bit 2 is down.
      int bit = k == Canvas.KEY_NUM2 ? 1 : k == Canvas.KEY_NUM8 ? 2 : 0;
      if (type == 1) {
         keyState &= ~bit;
      } else if (type == 0) {
         if (kind == 0) {
            Item it = selected < 0 ? null : items[selected];
            if (bit != 0) {
               // Up and down move to the previous or next entry, wrapping round.
               selected = find(selected, bit == 1 ? -1 : 1);
            } else if (k == Canvas.KEY_NUM5) {
               choose();
            } else if ((k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6) && it != null && it.option) {
               int v = it.value + (k == Canvas.KEY_NUM4 ? -1 : 1);
               // At a limit the value stays and no result is set.
               if (v >= it.min && v <= it.max) {
                  it.value = v;
                  result = new int[]{1, it.action};
               }
            }
         } else if (bit != 0) {
            keyState |= bit;
            holdTime = 0;
            // A press scrolls one line at once; update goes on scrolling once the key has been
            // held 300 ms.
            scroll(bit == 1 ? -lineHeight : lineHeight);
         } else if (k == Canvas.KEY_NUM5 && softkeys[fireSlot] != -1) {
            result = new int[]{0, softkeys[fireSlot]};
         }
      }
   }

   private void choose() {
      if (selected >= 0)
         result = new int[]{1, items[selected].action};
   }

   /** The next entry from row in direction dir, wrapping round; -1 for none. */
   private int find(int row, int dir) {
      int n = items.length;
      for (int i = 1; i <= n; i++) {
         // The double modulo keeps the index in range: row -1, dir -1 and n = 5 give 3. After a
         // full loop the row itself can be returned.
         int r = ((row + dir * i) % n + n) % n;
         if (items[r] != null && items[r].kind == 0)
            return r;
      }
      return -1;
   }

   private void scroll(int d) {
      // When the content is shorter than the view, the min is negative and the max makes it 0.
      scrollY = Math.max(0, Math.min(scrollY + d, contentHeight - viewHeight));
   }

   public int[] update(int ms) {
      timer += ms;
      // timer >> 5 counts 32 ms steps. The title starts to move after 30 steps and moves one pixel
      // per step until it reaches overflow, then restarts once the count passes overflow + 60.
      // With overflow 40, it moves from about 960 ms to 2240 ms.
      if (style == 8 && (timer >> 5) - 60 > overflow)
         timer = 0;
      if (keyState != 0 && kind != 0 && (holdTime += ms) > 300)
         scroll((keyState == 1 ? -ms : ms) >> 2);
      int[] r = result;
      // Each result is returned once.
      result = null;
      return r;
   }

   private void layout() {
      for (int i = 0; i < 3; i++)
         if (fonts[i] == null)
            fonts[i] = defaultFonts[i];
      TextPainter f = fonts[1];
      lineHeight = f.getTextHeight();
      int w = width - 4;
      // A style 8 title wraps only at an explicit line break.
      headerLines = title == null ? null : wrapText(title, fonts[0], style == 8 ? 1 << 20 : w);
      top = 2;
      if (titleImage != null)
         top += titleImage.getHeight() + 2;
      if (headerLines != null)
         top += headerLines.length * fonts[0].getTextHeight() + 2;
      if (style == 8 && headerLines != null && headerLines.length > 0)
         overflow = fonts[0].textWidth(headerLines[0]) - w;
      // The view stops above the command bar and excludes the header.
      viewHeight = Math.min(height, Platform.getScreenHeight() - Platform.getCommandBarHeight() - y) - top;
      int cy = 0;
      for (int r = 0; r < items.length; r++) {
         Item it = items[r];
         if (it == null)
            continue;
         // Leaves room for the icon and for an option's value text.
         int tw = w - (it.icon != null ? it.icon.getWidth() + 4 : 0) - (it.option ? f.textWidth("< 0 >") : 0);
         String[] lines = itemLines[r] = it.text == null ? null : wrapText(it.text, f, tw);
         int h = lines == null ? 0 : lines.length * lineHeight;
         if (it.images != null)
            h += imagesHeight(it.images);
         if (it.icon != null && it.icon.getHeight() > h)
            h = it.icon.getHeight();
         if (kind == 0)
            h += spacing + 4;
         rowY[r] = cy;
         rowH[r] = h;
         cy += h;
      }
      contentHeight = cy;
      dirty = false;
   }

   private static int imagesHeight(Image[] images) {
      int h = 0;
      for (int i = 0; i < images.length; i++)
         if (images[i] != null && images[i].getHeight() > h)
            h = images[i].getHeight();
      return h;
   }

   public void paint(Graphics g) {
      paintAt(g, x, y);
   }

   public void paintAt(Graphics g, int px, int py) {
      if (dirty)
         layout();
      int sw = Platform.getScreenWidth();
      int sh = Platform.getScreenHeight();
      if (backgroundColor != -1) {
         g.setColor(backgroundColor);
         g.fillRect(px, py, width, height);
      }
      if (titleImage != null)
         g.drawImage(titleImage, px + (width >> 1), py + 2, 17);
      if (headerLines != null) {
         if (style == 8) {
            g.setClip(px, py, width, height);
            int off = Math.max(0, Math.min(overflow, (timer >> 5) - 30));
            fonts[0].drawText(g, headerLines.length > 0 ? headerLines[0] : "", px + 2 - off, py + 2, 20);
            g.setClip(0, 0, sw, sh);
            return;
         }
         int ty = titleImage != null ? titleImage.getHeight() + 4 : 2;
         paintRow(g, -2, px + 2, py + ty, width - 4, top - ty - 2);
      }
      int vy = py + top;
      if (kind == 0 && selected >= 0) {
         // Scrolls during paint so the selected row stays fully visible.
         if (rowY[selected] < scrollY)
            scrollY = rowY[selected];
         if (rowY[selected] + rowH[selected] > scrollY + viewHeight)
            scrollY = rowY[selected] + rowH[selected] - viewHeight;
      }
      // Flag 2 centres content shorter than the view; the shift applies to the difference.
      int oy = vy - scrollY + ((flags & 2) != 0 && contentHeight < viewHeight ? viewHeight - contentHeight >> 1 : 0);
      for (int r = 0; r < items.length; r++) {
         int ry = oy + rowY[r];
         // Skips rows that lie wholly outside the view.
         if (items[r] == null || ry + rowH[r] <= vy || ry >= vy + viewHeight)
            continue;
         g.setClip(px, vy, width, viewHeight);
         if (kind == 0) {
            if (r == selected) {
               g.setColor(0xFFE080);
               // The highlight leaves out the row's spacing.
               g.fillRect(px + 1, ry, width - 2, rowH[r] - spacing);
            }
            paintRow(g, r, px + 2, ry + 2, width - 4, rowH[r] - spacing - 4);
         } else {
            paintRow(g, r, px + 2, ry, width - 4, rowH[r]);
         }
      }
      g.setClip(0, 0, sw, sh);
      if (scrollY > 0 && arrowUp != null)
         arrowUp.draw(g, px + (width >> 1), vy + (arrowUp.getHeight() >> 1));
      if (scrollY < contentHeight - viewHeight && arrowDown != null)
         arrowDown.draw(g, px + (width >> 1), vy + viewHeight - (arrowDown.getHeight() >> 1));
   }

   /**
    * Paints one row (-2 the title) in the box x, y, w, h: icon, option value, images, text.
    */
   protected void paintRow(Graphics g, int row, int x, int y, int w, int h) {
      String[] lines;
      TextPainter f = fonts[1];
      boolean centre = (flags & 1) != 0;
      if (row == -2) {
         lines = headerLines;
         f = fonts[0];
         // The title is centred when the anchor has bit 1 set.
         centre = (titleAnchor & 1) != 0;
      } else {
         Item it = items[row];
         lines = itemLines[row];
         if (kind == 0 && row == selected)
            f = fonts[2];
         if (it.icon != null) {
            int iw = it.icon.getWidth();
            // The selected row's icon plays animation 3; other rows play animation 0.
            it.icon.setAnimation(row == selected ? 3 : 0, 0, false);
            it.icon.draw(g, x + (iw >> 1), y + (h >> 1));
            x += iw + 4;
            w -= iw + 4;
         }
         if (it.option) {
            String v = "< " + it.value + " >";
            // Anchor 24 is TOP | RIGHT, so the value sits at the right edge.
            f.drawText(g, v, x + w, y + (h - lineHeight >> 1), 24);
            w -= f.textWidth(v);
         }
         // The hidden half of a blink hides only the text, not the images.
         if (it.blink != null && !blinkOn(it.blink))
            lines = null;
         int ch = lines == null ? 0 : lines.length * lineHeight;
         if (it.images != null) {
            int ih = imagesHeight(it.images);
            ch += ih;
            int total = 0;
            for (int i = 0; i < it.images.length; i++)
               if (it.images[i] != null)
                  total += it.images[i].getWidth();
            // The images are laid side by side and centred across the row.
            int ix = x + (w - total >> 1);
            for (int i = 0; i < it.images.length; i++)
               if (it.images[i] != null) {
                  g.drawImage(it.images[i], ix, y, 20);
                  ix += it.images[i].getWidth();
               }
            y += ih;
         }
         // Centres the content down the row.
         if (h > ch)
            y += h - ch >> 1;
      }
      if (lines != null)
         for (int i = 0; i < lines.length; i++) {
            // Anchor 17 is TOP | HCENTER, and 20 is TOP | LEFT.
            f.drawText(g, lines[i], centre ? x + (w >> 1) : x, y, centre ? 17 : 20);
            y += f.getTextHeight();
         }
   }

   private boolean blinkOn(int[] pattern) {
      int total = 0;
      for (int i = 0; i < pattern.length; i++)
         total += pattern[i];
      // Finds the place in the cycle: even indices are shown and odd are hidden. With {500, 250},
      // t = 600 falls in index 1 and is hidden.
      int t = timer % total;
      int i = 0;
      while (t >= pattern[i])
         t -= pattern[i++];
      return (i & 1) == 0;
   }

   public static void setDefaultFonts(TextPainter title, TextPainter text, TextPainter selected) {
      defaultFonts[0] = title;
      defaultFonts[1] = text;
      defaultFonts[2] = selected;
   }

   public static void setArrowSprites(Sprite up, Sprite down) {
      arrowUp = up;
      arrowDown = down;
   }

   /**
    * Breaks text into lines no wider than width, at the last space of a line if it has one, else
    * between characters; the two characters \n break a line.
    */
   public static String[] wrapText(String text, TextPainter font, int width) {
      Vector v = new Vector();
      int start = 0, w = 0, sp = -1, n = text.length();
      for (int i = 0; i < n; i++) {
         char c = text.charAt(i);
         // The backslash-n pair ends the line and is skipped.
         if (c == '\\' && i + 1 < n && text.charAt(i + 1) == 'n') {
            v.addElement(text.substring(start, i));
            start = ++i + 1;
            w = 0;
            sp = -1;
            continue;
         }
         if (c == ' ')
            sp = i;
         w += font.charWidth(c);
         // i > start keeps at least one character on every line.
         if (w > width && i > start) {
            // Breaks at the last space after start, dropping the space; otherwise breaks before
            // the current character.
            v.addElement(text.substring(start, sp > start ? sp : i));
            start = sp > start ? sp + 1 : i;
            sp = -1;
            w = 0;
            // Measures the characters carried over to the new line.
            for (int j = start; j <= i; j++)
               w += font.charWidth(text.charAt(j));
         }
      }
      v.addElement(text.substring(start));
      String[] lines = new String[v.size()];
      v.copyInto(lines);
      return lines;
   }

   /** Fills a box with steps bands from colour c1 at the top to c2 at the bottom. */
   public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int steps) {
      // Each channel is interpolated, and d = steps - 1 makes the last band exactly c2. 0x000000
      // to 0xFF0000 in 3 steps gives 0, 0x7F0000 and 0xFF0000.
      int d = steps > 1 ? steps - 1 : 1;
      for (int i = 0; i < steps; i++) {
         int c = 0;
         for (int s = 0; s < 24; s += 8) {
            int a = c1 >> s & 255;
            c |= a + ((c2 >> s & 255) - a) * i / d << s;
         }
         g.setColor(c);
         // Each band runs between proportional edges, so the bands leave no gaps.
         int y0 = y + h * i / steps;
         g.fillRect(x, y0, w, y + h * (i + 1) / steps - y0);
      }
   }
}
