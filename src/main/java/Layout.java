/*
 * Declares what a layout engine offers: adding or inserting items with or without an explicit
 * rectangle, placing and bounding the layout area, margins and padding, focus, cursor and
 * scrolling, edge and size queries, and painting onto a Graphics.
 */
import javax.microedition.lcdui.Graphics;

// ======================================================
// Layout.java — Layout engine interface
//
// Defines the contract for menu/form layout engines.
// ======================================================
public interface Layout {

    void paint(Graphics g);

    void addItem(Item item);

    void addItemAt(Item item, int x, int y, int width, int height);

    void setPosition(int x, int y);

    int getItemCount();

    int getSelectedIndex();

    void clear();

    void setBounds(int x, int y, int width, int height);

    void setMargins(int left, int top, int right, int bottom);

    /**
     * The parameter order here is right, top, left, bottom, which is not the order setMargins
     * takes.
     */
    void setPadding(int right, int top, int left, int bottom);

    void setFocus(int col);

    int getWidth();

    int getHeight();

    int getScrollOffset();

    int getVisibleCount();

    boolean contains(Item item);

    int getLeft();

    int getTop();

    void setCursor(int x);

    void scrollUp();

    void scrollDown();

    void setRegion(int width, int row, int x, int pad2);

    int getRight();

    int getBottom();

    void insertItem(Item item, int x, int y);
}
