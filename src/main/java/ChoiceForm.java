/**
 * The link menu's form: rows 0 and 2 show the title and text of the chosen link (textTop,
 * 1-based); fire gives its right soft key (the link command).
 */
public final class ChoiceForm extends ListPanel {
   public static int textTop;
   public static String[] textMiddle, scoreValue;

   public ChoiceForm() {
      fireSlot = 1;
   }

   public void setSelection(int index, boolean show) {
      textTop = index;
      addItem(0, 1, textMiddle[index - 1], null, 0);
      addItem(2, 1, scoreValue[index - 1], null, 0);
   }
}
