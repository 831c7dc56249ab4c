import javax.microedition.lcdui.Image;

/**
 * One entry of a ListPanel: kind 0 an entry, 1 a text block; an option has a value from min to max.
 */
public final class Item {
   int kind;
   String text;
   Image[] images;
   Sprite icon;
   int action;
   boolean option;
   int value, min, max;
   int[] blink;
}
