/*
 * Drives a link-offer screen built from a packed resource table and from application properties.
 * start reads the table and the link properties, and buildMenus creates one choice form plus two
 * message screens. On each frame, updateMenu picks the screen from ChoiceForm.selection, reacts to
 * its commands and returns a status, while drawMenu paints it and handleInput moves the selection.
 * All state is static and shared by these methods, so start must run before the others. Results 3
 * and 4 drop the screens again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ======================================================
// MainMenu.java — Link menu
//
// Choice screen with a link command, plus two message
// screens shown when a link cannot be opened.
// ======================================================
public final class MainMenu implements Runnable {

    // ===================== FIELDS =====================

    private static ListPanel currentMenu;
    /**
     * Sized to itemCount, but buildMenus only ever fills index 0, so only menus[0] is used as a
     * form.
     */
    private static ListPanel[] menus;
    private static String currentUrl;
    /**
     * Holds the value selected had when currentMenu was last switched: 0 or more for the choice
     * form, -1 for exitMenu, -2 for backMenu.
     */
    private static int focusState;
    /**
     * Zero-based mirror of ChoiceForm.selection; negative values select the message screens.
     */
    private static int selected;

    /**
     * Remembers the choice-form position while backMenu is shown, so that closing backMenu can
     * restore it.
     */
    private static int savedSelection;

    /**
     * Sum of every value passed to updateMenu; it drives the arrow animation.
     */
    private static int frames;

    // URLs for each entry
    private static String[] urls;
    private static ListPanel exitMenu;
    private static ListPanel backMenu;

    private static int offsetY = 0;

    // Arrow images for choice menu
    private static Image arrowLeft;
    private static Image arrowRight;

    /**
     * Equals the rightCommand passed to buildMenus, which is 34 from start; a command with this id
     * opens the selected link.
     */
    private static int actionCode;
    /**
     * Four rows of ids, filled column by column from the resource: rows 1, 3, 0 and 2 feed titles,
     * images, texts and icons.
     */
    private static int[][] menuData;
    /**
     * Number of non-null link properties, from zero to three.
     */
    private static int itemCount;
    /**
     * Frame counter for swapping the command image; it runs from 1 to 11 and then wraps.
     */
    private static int blinkCount;

    /**
     * Set from start's argument; when true, a link that was opened, or any command other than 5
     * and the link command, ends with result 3 instead of 1 or 2.
     */
    private static boolean restricted = false;

    // ===================== GAME LOOP =====================

    /**
     * Run the menu.
     * Returns 0 while active, 1 when a link was opened, 2 on back,
     * 3 when restricted, 4 on command 5.
     */
    public static int updateMenu(int key) {
        // Called before reading ChoiceForm.selection, which the current form can change.
        DChocMIDlet.pollEvents();
        int result = 0;
        // The argument is treated as elapsed time here and is also handed to currentMenu.update.
        frames += key;

        // Without links, or without the first link that the form is built for, there is nothing to
        // show.
        if (itemCount == 0 || menus[0] == null)
            return 2;

        ListPanel active = null;

        // ChoiceForm.selection is 1-based, so 1 selects the menu, 0 selects exitMenu and -1 selects
        // backMenu.
        selected = ChoiceForm.selection - 1;
        // A value below -2 matches no screen and leaves active null.
        if (selected >= 0)
            active = menus[0];
        else if (selected == -1)
            active = exitMenu;
        else if (selected == -2)
            active = backMenu;

        // A form only receives updates once it is current; on the frame where the target changes,
        // the else branch just opens the new form.
        if (currentMenu != null && currentMenu == active) {
            int cmd[];
            if ((cmd = currentMenu.update(key)) != null) {
                // On a message screen, a command from backMenu returns to the saved choice
                // position, while one from exitMenu ends the menu with result 2.
                if (focusState < 0) {
                    if (focusState == -2)
                        selected = savedSelection;
                    else
                        result = 2;
                } else {
                    if (cmd[1] == actionCode) {
                        // Same index as selected, because selected was just derived from
                        // ChoiceForm.selection.
                        currentUrl = urls[ChoiceForm.selection - 1];
                        // A "nolink" entry, or one whose link is not set, shows backMenu instead of
                        // opening anything.
                        if (currentUrl == null || currentUrl.equals("nolink")) {
                            savedSelection = selected;
                            selected = -2;
                        } else {
                            // If the link fails to open, selected becomes -1, so the next frame
                            // switches to exitMenu.
                            boolean linked = DChocMIDlet.openUrl(currentUrl);
                            if (restricted)
                                result = 3;
                            else if (linked)
                                result = 1;
                            else
                                selected = -1;
                        }
                    } else if (cmd[1] == 5) {
                        result = 4;
                    } else if (restricted) {
                        result = 3;
                    } else {
                        result = 2;
                    }
                }
            }
        } else {
            // Records which screen is now open so that drawMenu and the command handling can tell
            // them apart.
            focusState = selected;
            currentMenu = active;
            active.open();
        }
        // Writes back any change made above, so the next frame's ChoiceForm.selection picks the
        // right screen; for example, selected -2 is stored as -1.
        ChoiceForm.selection = selected + 1;

        // Only results 3 and 4 free the screens and images; after results 1 and 2 they stay built.
        if (result == 4 || result == 3) {
            focusState = selected = 0;
            Platform.releaseResources();
            currentMenu = null;
            menus = null;
            exitMenu = backMenu = null;
            arrowLeft = arrowRight = null;
        }

        return result;
    }

    // ===================== RENDERING =====================

    public static void drawMenu(Graphics g) {
        // Message screens are drawn alone, without the command-image blink or the arrows.
        if (focusState < 0) {
            if (focusState == -1)
                exitMenu.paintAt(g, 0, 0);
            if (focusState == -2)
                backMenu.paintAt(g, 0, 0);
            return;
        }

        if (currentMenu == null)
            return;

        // Draw menu form
        currentMenu.paintAt(g, 0, 0);

        // Alternate the command image
        blinkCount++;
        // The image changes at counts 5 and 10, so over each 11-frame cycle each image is shown
        // for roughly half of the frames.
        if (blinkCount == 5)
            Platform.setCommandImage(34, "", Platform.loadImage(131081));
        else if (blinkCount == 10)
            Platform.setCommandImage(34, "", Platform.loadImage(131082));
        if (blinkCount > 10)
            blinkCount = 0;

        // Draw left/right arrows
        if (focusState >= 0 && itemCount > 1) {
            // The arrows drift outward by 0 to 4 pixels, one step every 120 time units; for
            // example, frames 250 gives 250/120 = 2, and 2 % 5 = 2, so the left arrow sits at x =
            // 3. Vertically they sit two lines down, plus half the height of the first icon.
            int shift = ((frames / 120) % 5);
            g.drawImage(arrowLeft, 5 - shift,
                    menus[0].lineHeight * 2 + offsetY / 2, Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(arrowRight, Platform.getScreenWidth() - 5 + shift,
                    menus[0].lineHeight * 2 + offsetY / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    // ===================== INPUT =====================

    public static void handleInput(int key, int type) {
        if (currentMenu != null) {
            if (menus != null) {
                int action = 0;
                if (type == 0)
                    action = Platform.translateKey(key);
                if (focusState >= 0) {
                    // Moving past either end wraps around; with three links, stepping back from 0
                    // lands on 2, which becomes ChoiceForm selection 3.
                    if (action == 52) {
                        if (--selected < 0)
                            selected = menus.length - 1;
                        ((ChoiceForm) menus[0]).setSelection(selected + 1, true);
                    } else if (action == 54) {
                        if (++selected > menus.length - 1)
                            selected = 0;
                        ((ChoiceForm) menus[0]).setSelection(selected + 1, true);
                    }
                }
            }
            // The raw key is always forwarded as well, even after it changed the selection above.
            currentMenu.handleKey(key, type);
        }
    }

    /**
     * Reads the properties Tj1Url through Tj3Url into slots 0 to 2; buildMenus counts only the
     * slots that are non-null.
     */
    private static String[] loadUrls() {
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++)
            urls[i] = DChocMIDlet.getInstance().getAppProperty("Tj" + (i + 1) + "Url");
        return urls;
    }

    // ===================== INIT =====================

    public static void start(boolean restart) {
        // Resource layout: a signed count byte, then count records of four ints; value j of record
        // i lands in menuData[j][i].
        byte[] data = Platform.getData(0x20008);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            byte count = dataStream.readByte();
            menuData = new int[4][count];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 4; j++) {
                    menuData[j][i] = dataStream.readInt();
                }
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException e) {
        }
        // restart both sets restricted and picks the left softkey, 6 instead of 5.
        restricted = restart;

        // Starts on the choice form, since selection 1 maps to selected 0.
        ChoiceForm.selection = 1;
        Platform.defineCommand(34, 146, null, 0);
        String[] links = loadUrls();
        // Command 34 is defined just above and is passed as rightCommand, which makes it the link
        // command.
        buildMenus(menuData[1], menuData[3], menuData[0], menuData[2], links, restart ? 6 : 5, 34);
    }

    // ===================== FORMS =====================

    private static void buildMenus(int[] titleIds, int[] imageIds, int[] textIds,
            int[] iconIds, String[] links, int leftCommand, int rightCommand) {
        // The number of entries follows the resource count, not the number of links.
        int count = titleIds.length;
        String[] titles = new String[count];
        Image[] images = new Image[count];
        String[] texts = new String[count];
        Image[] icons = new Image[count];
        for (int i = 0; i < count; i++) {
            titles[i] = Platform.getText(titleIds[i]);
            images[i] = Platform.loadImage(imageIds[i]);
            texts[i] = Platform.getText(textIds[i]);
            icons[i] = Platform.loadImage(iconIds[i]);
        }
        ChoiceForm.titles = titles;
        ChoiceForm.texts = texts;
        urls = links;
        itemCount = 0;
        // offsetY is later halved to place the arrows level with the middle of the icon row.
        if ((icons != null) && (icons.length > 0) && (icons[0] != null)) {
            offsetY = icons[0].getHeight();
        }
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null) {
                itemCount++;
            }
        }
        actionCode = rightCommand;
        // Arrow images are only needed when there is more than one link to switch between.
        if (itemCount > 1) {
            arrowLeft = Platform.loadImage(65548);
            arrowRight = Platform.loadImage(65549);
        }
        menus = new ListPanel[itemCount];
        int index = 0;
        // Builds a single form for entry 0; if links[0] is null, menus[0] stays null and
        // updateMenu returns 2.
        for (int i = 0; i <= 0; i++) {
            if (links[i] != null) {
                Image image = null;
                if ((images != null) && (images[i] != null)) {
                    image = images[i];
                }
                String title = Platform.getText(148);
                ListPanel menu = new ChoiceForm();
                menu.setLayout(1, 3, 1);
                menu.setTitle(title, image, 1);
                String topText = titles[0];
                String bottomText = texts[0];
                // Three rows: the first title, then every icon together, then the first text;
                // handleInput only changes the form's selection.
                menu.addItem(0, 1, topText, null, 0);
                menu.addItem(1, 1, null, icons, 0);
                menu.addItem(2, 1, bottomText, null, 0);
                menu.setSoftkey(leftCommand, 0);
                menu.setSoftkey(rightCommand, 1);
                // Clears the command image; drawMenu sets it again on its fifth frame.
                Platform.setCommandImage(34, "", null);
                menu.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                menus[index] = menu;
                index++;
            }
        }
        String messageTitle = Platform.getText(37);
        // backMenu is shown for an entry without a usable link, and exitMenu when a link fails to
        // open; both share one title and offer only softkey 1.
        backMenu = DChocMIDlet.getInstance().createScreen();
        backMenu.setLayout(1, 1, 0);
        backMenu.setTitle(messageTitle, null, 1);
        backMenu.addItem(0, 1, Platform.getText(39), null, 0);
        backMenu.setSoftkey(1, 0);
        backMenu.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        exitMenu = DChocMIDlet.getInstance().createScreen();
        exitMenu.setLayout(1, 1, 0);
        exitMenu.setTitle(messageTitle, null, 1);
        exitMenu.addItem(0, 1, Platform.getText(147), null, 0);
        exitMenu.setSoftkey(1, 0);
        exitMenu.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    /**
     * Opens currentUrl from whatever thread runs this; on failure it sets selected to -1, so that
     * the next updateMenu shows exitMenu.
     */
    public final void run() {
        boolean opened = DChocMIDlet.openUrl(currentUrl);
        if (!opened) {
            selected = -1;
        }
    }
}
