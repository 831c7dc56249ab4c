/**
 * The link menu's form: rows 0 and 2 show the title and text of the chosen link (selection,
 * 1-based); fire gives its right soft key (the link command).
 */
public final class ChoiceForm extends ListPanel {
   public static int selection;
   public static String[] titles, texts;

   public ChoiceForm() {
      fireSlot = 1;
   }

   public void setSelection(int index, boolean show) {
      selection = index;
      addItem(0, 1, titles[index - 1], null, 0);
      addItem(2, 1, texts[index - 1], null, 0);
   }
}
