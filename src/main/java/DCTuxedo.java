/*
 * Runs a screen-based MIDlet game from one class whose state is almost all static. onKey turns key
 * and command events into bits in inputFlags or into direct actions for the current screen. update
 * first applies any requested screen switch and its entry code, then advances the active screen by
 * the elapsed milliseconds, and paint draws that screen. A switch is requested by setting
 * pendingScreen, directly or through showMenu, startTransition or beginLoadState, and it takes
 * effect on the next update. beginLoadState marks the frame sets a target needs, screen 1000 loads
 * them one per update, and loadStep then builds the target. Progress and settings persist in the
 * records "g2", "qq2" and "s2", and the payment and upload callbacks leave text for updateMenu to
 * show.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field except needsRepaint and gameId is static, so screens pass data to each other only
 * through this shared state. The instance exists to receive the platform callbacks (onKey, update,
 * paint, onEvent) and the payment and upload results.
 */
public class DCTuxedo extends DChocMIDlet implements DialogController, StatusListener {
   /**
    * Set from Platform at startup step 60 and again by drawProgressBar. All layout code reads
    * these fields rather than asking the platform on each frame.
    */
   public static int screenHeight;
   public static int screenWidth;
   private static String loadingText;
   private static Image[] loadingImages;
   /**
    * Set by typing cheatCode on screen 0. While it is set, saveGame writes nothing, finishLevel
    * submits no scores, and gameKey 42 (and gameKey 55 on the map) run shortcuts.
    */
   public static boolean cheatEnabled = false;
   /**
    * Position in cheatCode of the next expected raw key. Any key that does not match resets it to
    * 0, so the sequence must be typed without interruption.
    */
   private static int cheatIndex;
   private static byte[] cheatCode = new byte[]{'2', '6', '8', '2', '7', '2', '8', '4', '2'};
   private static Sprite[] stageAnims;
   private static Sprite loadingAnim;
   private static int stageAnimIndex;
   private static String[] loadingLines;
   /**
    * Screen to switch to on the next update, or -1 when no switch is pending. If it is set twice
    * before update runs, only the last value counts.
    */
   private static int pendingScreen;
   /**
    * Screen ids used in this class: 0 menu panels, 1 and 24 startup bars, 2 timed splash images, 3
    * intro animations, 6 to 9 message panels over an animation, 13 and 22 the map, 15 score board,
    * 16 MainMenu, 17 a two-tick transition, 18 promptScreen, 20 skill menu, 21 the panel shown
    * before replaying a cleared level, 23 menu rebuild, 1000 resource loading, 1001 GameLevel,
    * 1002 GameScene, 1004 shop.
    */
   public static int currentScreen;
   /**
    * Screen that was active before the last switch. update may replace it with
    * savedPreviousScreen, and rebuildLevelMenu turns a 0 into returnScreen, so it can name a
    * screen older than the immediate predecessor.
    */
   private static int previousScreen;
   /**
    * Screen remembered when menus 24, 25 or 26 open over a game screen. Their cancel command
    * copies it back into previousScreen so that the pause menu still offers resume.
    */
   private static int returnScreen;
   /**
    * Preload cursor for screen 1000. It walks resourceState from index 0 up to 146 and rests on
    * the next entry that still needs loading.
    */
   private static int preloadIndex;
   /**
    * Frame sets loaded in the current preload round. It is compared with preloadTotal and drives
    * the loading bar.
    */
   private static int loadedCount;
   /**
    * Count of entries marked 1 in resourceState when beginLoadState ran.
    */
   private static int preloadTotal;
   /**
    * Set by paint on screen 1000, so the loading screen is drawn once before update starts the
    * blocking loads.
    */
   private static boolean preloadStarted;
   /**
    * Screen that beginLoadState is loading for. loadStep and getLevelParameter branch on this
    * value.
    */
   private static int loadingTarget;
   /**
    * Counts loadStep calls after preloading. Reaching 12 ends loading, and the count is also added
    * to the progress bar numerator.
    */
   private static int loadingTick;
   /**
    * Set when choosing play is intercepted by the prompt screen. Screen 18 then calls
    * beginLoadState for stateValues[6] instead of switching to it directly, so the resources of
    * the destination get loaded.
    */
   private static boolean popupFlag;
   public static boolean gameStarted;
   private static ListPanel[] panels;
   /**
    * For each menu index, the menu that back command 5 returns to.
    */
   private static int[] backScreens;
   /**
    * Menu panel to open on screen 0 at the next update, or -1 when none is pending.
    */
   private static int pendingMenuScreen;
   /**
    * Panel currently open on screen 0. It is -1 until the first menu appears, and while it is -1
    * onKey on screen 0 only tracks the cheat code.
    */
   private static int menuScreen = -1;
   /**
    * Particle frame sets loaded at startup stage 25. updateParticles picks one of the first three
    * at random.
    */
   private static Ball[][] effectFrames;
   private static Sprite[] particles;
   private static int particleCount;
   private static Sprite[] menuIcons;
   /**
    * Latched or held input. Bits 1, 2, 4 and 8 come from gameKeys 52, 54, 50 and 56, and bit 0x10
    * comes from gameKey 53 or from confirm commands. In play a release clears its bit. On other
    * screens update reads the whole word and clears it on the next switch.
    */
   public static int inputFlags;
   private static ScoreBoard scoreBoard;
   private static GameScreen promptScreen;
   private static int screenTimer;
   /**
    * Shared slots: 0 is the menu-transition state (0 idle, 1 requested, 2 started); 1 is the step
    * counter of screens 1, 17, 23 and 24; 2 is set once saved settings are found; 3 is set after a
    * volume change; 4 and 5 are the target screen and menu of screen 17; 6 and 7 are those of
    * screen 18; 8 is the selection of menu 0.
    */
   private static int[] stateValues = new int[9];
   /**
    * True when the prompt returned 4 or when startup went through the prompt. saveGame then writes
    * nothing, and saveSettings leaves record saving disabled after its own write.
    */
   private static boolean fromNetwork;
   /**
    * Makes the return from screen 16 rebuild the main menu without its extra panels only once.
    */
   private static boolean mainMenuRebuilt = false;
   /**
    * Set by update after a step that changed the scene. On several screens paint draws only while
    * this flag is set, then clears it.
    */
   private boolean needsRepaint;
   /**
    * Milliseconds collected across update calls. Most screens step only once the total exceeds 20
    * ms and cap the step at 200 ms, so a long stall advances the game by at most 200 ms.
    */
   private static int elapsedAccum;
   /**
    * Play time of the current level in ms. In mode 1002 it advances only while timerRunning is set
    * or the level's column 5 is 0.
    */
   public static int levelTime;
   /**
    * Running ms counter advanced in mode 1002 and by updateParticles. drawMenuBackground derives
    * its scrolling offsets from it.
    */
   public static int globalTime;
   /**
    * Face, style and size for the three fonts built at startup step 30, largest first.
    */
   private static final int[][] fontSpecs;
   private static Font[] fonts;
   /**
    * Text painters created at startup step 60. Entries 0, 1 and 3 are filled; entry 2 is left
    * unset.
    */
   public static TextPainter[] textStyles;
   /**
    * Frame sets in the same index space as resourceIds. Entries are loaded on screen 1000 and
    * dropped by releaseResources.
    */
   public static Ball[][] resourceCache;
   /**
    * State of each resource: 0 not needed, 1 wanted but not loaded, 2 loaded.
    */
   private static byte[] resourceState;
   /**
    * Resource ids read at startup stage 75 for indexes 1 to 146. Index 0 stays 0, and the
    * preloader treats it separately.
    */
   private static int[] resourceIds;
   /**
    * Top-left corner of the map camera in 16.16 fixed point, so the pixel value is cameraX >> 16.
    */
   private static int cameraX;
   private static int cameraY;
   /**
    * Glide speed of the camera in fixed-point units per ms. It is reset to 0 when cameraTimer runs
    * out.
    */
   private static int cameraSpeedX;
   private static int cameraSpeedY;
   /**
    * Remaining ms of the current camera glide; 0 means the camera is still.
    */
   private static int cameraTimer;
   /**
    * Camera destination set by scrollToLevel. It is used only to compute the glide speed.
    */
   private static int targetX;
   private static int targetY;
   public static int currentLevel;
   private static Sprite[] obstacleSprites;
   private static Sprite[] objectSprites;
   /**
    * Map reveal timer in ms, from 0 to 512. Below 512, paint shows a cached background under
    * drawWipe, and the walker and camera do not move.
    */
   public static int transitionProgress;
   /**
    * Walker position in map pixels, in the same 16.16 form as the camera.
    */
   private static int walkerX;
   private static int walkerY;
   /**
    * Fixed-point position of the level the walker is heading for. Passing it ends the walk.
    */
   private static int walkerTargetX;
   private static int walkerTargetY;
   /**
    * -1 while standing. Otherwise 0 moves with y decreasing, 1 with x increasing, 2 with y
    * increasing and 3 with x decreasing, as applied in update.
    */
   private static int walkDirection;
   private static Sprite walkerAnim;
   /**
    * Idle animation timer. A positive value counts down, a negative value triggers a one-shot idle
    * animation, and 0 waits for that animation to finish.
    */
   private static int idleTimer;
   public static boolean levelEnded;
   public static boolean worldFlag;
   public static boolean fastForward;
   public static boolean bonusMode;
   public static boolean levelFlag;
   public static boolean timerRunning;
   /**
    * Progress per level: 0 not reached, 1 reached but not cleared, 2 to 4 cleared with 1 to 3
    * stars (the stored value is stars plus one), 5 a cleared special level.
    */
   public static byte[] levelStates;
   public static int[] levelScores;
   /**
    * Sum of the best star results over all levels. It is compared against getUpgradeStarThreshold.
    */
   public static int starCount;
   /**
    * Stars gained in this session. The value is only ever added to.
    */
   private static int earnedThisRound;
   /**
    * Rank that starts at 1. Levels whose column 5 is not below it are hidden on the map, and
    * finishLevel mode 2 raises it.
    */
   public static byte playerRank;
   /**
    * ms counter for the panel animations of screens 6 to 9 and 21, and the duration timer of
    * screen 22.
    */
   private static int frameAccum;
   /**
    * Number of skills learned so far. It selects the next star threshold.
    */
   private static int upgradeLevel;
   /**
    * Learned skills with one bit per skill index: skill n is bit 1 << n, for n from 0 to 8.
    */
   public static int skillMask;
   public static boolean needsRelogin;
   /**
    * Skill-selection panel that loadStep builds for screen 20.
    */
   private static ListPanel menuRoot;
   /**
    * Phase of the skill menu: 0 opening delay, 1 interactive, 5 closing delay before the map.
    * Phases 2 to 4 run their own timers.
    */
   private static byte menuMode;
   /**
    * ms spent in the current menuMode.
    */
   private static int menuTimer;
   /**
    * Last selection seen on the skill menu. A change refreshes the description message.
    */
   private static int selectedSkill;
   /**
    * -1 means off. Otherwise it counts up in ms while on the map and makes drawStars blink until
    * it passes 15000.
    */
   private static int hintTimer;
   /**
    * Phase of the message box: 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
    */
   public static int messageState;
   /**
    * Pixel height of the message box, fixed at startup step 90.
    */
   private static int messageHeight;
   /**
    * True while the box shows the direction hint. Moving up or down on the map then swaps its
    * text.
    */
   private static boolean directionHint;
   /**
    * ms within the current messageState. In state 2 a nonzero value runs the height pulse.
    */
   public static int messageTimer;
   /**
    * Panel whose title carries the message text and whose position getMessageY decides.
    */
   private static ListPanel messagePanel;
   /**
    * One-shot tip flags: 33 entries saved in "g2". Only indexes 12 and 27 are used in this class.
    */
   public static boolean[] tipShown;
   private static Sprite[] loadingFrames;
   private static Sprite loadingAnim2;
   /**
    * Set by the payment and upload callbacks. updateMenu appends messageText to the open menu on
    * its next run and then clears both flags.
    */
   private static boolean showMessage;
   /**
    * Works like showMessage, but messageText is first formatted with the current level-unlock
    * purchase count.
    */
   private static boolean showPriceMessage;
   private static PaymentProvider paymentProvider;
   private static int paymentChannel;
   private static ScoreUploader scoreUploader;
   private static String messageText;
   /**
    * Upload state for menu 28: 1 ready, 2 accepted by the callback, 3 after an upload was sent, 4
    * after a failure report.
    */
   private static int uploadState;
   private static int pendingCoins;
   /**
    * Set when purchase slot slotCount - 3 reaches unlockPriceA. Levels above index 4 and the shop
    * require it.
    */
   private static boolean allLevelsUnlocked;
   /**
    * Set when the current level was bought. The back command of menu 31 reads and clears it.
    */
   private static boolean levelPurchased;
   /**
    * Set when purchase slot slotCount - 1 reaches unlockPriceB. That purchase grants every skill
    * and lets resetProgress keep them.
    */
   private static boolean startupPurchaseDone;
   /**
    * Purchase counts needed for the two unlocks. The constructor sets unlockPriceA to 1 in fee
    * mode and 2 otherwise.
    */
   private static int unlockPriceA;
   private static int unlockPriceB;
   /**
    * When set, finishing screen 16 asks the MIDlet to exit instead of returning to menu 2.
    */
   private static boolean gameCenterOpen;
   private static String paymentParamA;
   private static String paymentParamB;
   private static String appId;
   private int gameId = 103;
   private static boolean scrolledUp;
   private static boolean sirenPlaying;
   private static boolean offerFlag;
   /**
    * Which purchase a payment result belongs to: 1 level unlock, 2 the current level, 3 skill
    * upgrade, -1 none.
    */
   private static int purchaseType;
   /**
    * Holds previousScreen across a switch into menus 10, 30 or 31, so the following switch can
    * restore it; see update.
    */
   private static int savedPreviousScreen;
   private static boolean nextSaved;
   private static String rankingText;
   /**
    * Levels bought through menu 31. They are saved in "qq2", separately from "g2".
    */
   private static boolean[] levelBought;
   /**
    * Whether screen 16 was left by something other than command 5. It decides whether the help
    * menus restart the menu transition.
    */
   private static boolean helpFromMenu;
   private static int previousMenu;
   /**
    * The menu code sets this only to 2 and tests it for 0 before requesting the menu transition
    * from help screens.
    */
   public static int rescueState;
   public static boolean bonusUnlocked;

   /**
    * Star total required before the next skill can be learned, indexed by upgradeLevel. For
    * example, level 0 needs 7 stars, level 2 needs 30, level 7 needs 120, and level 8 or higher
    * needs 159.
    */
   private static int getUpgradeStarThreshold() {
      switch (upgradeLevel) {
      case 0:
         return 7;
      case 1:
         return 15;
      case 2:
         return 30;
      case 3:
         return 45;
      case 4:
         return 60;
      case 5:
         return 75;
      case 6:
         return 90;
      case 7:
         return 120;
      default:
         return 159;
      }
   }

   /**
    * True for upgradeLevel 0 to 8, so the star thresholds allow at most nine skills to be learned.
    */
   private static boolean canUpgrade() {
      if (upgradeLevel > 8) {
         return false;
      }
      return true;
   }

   /**
    * Chooses the payment mode from the FeeMode application property, then sets both unlock flags
    * from the stored purchase counts. After that it initialises the provider and creates the score
    * uploader with this instance as listener, so upload results come back through onUploadResult.
    */
   public DCTuxedo() {
      int[] levelSteps = new int[]{0, 2, 5, 8, 10};
      String feeMode;
      // One expression reads the property, stores PaymentConfig.feeMode and picks the price. With
      // FeeMode "1", feeMode is true and unlockPriceA is 1. With no property, or a value starting
      // with "0", feeMode is false and unlockPriceA is 2.
      unlockPriceA = (PaymentConfig.feeMode = (feeMode = ((MIDlet) DChocMIDlet.getInstance()).getAppProperty("FeeMode")) != null
            && !feeMode.trim().startsWith("0")) ? 1 : 2;
      unlockPriceB = 1;
      paymentChannel = PaymentConfig.feeMode ? 0 : 3;
      PaymentProvider provider;
      // Channels 0 and 8 to 12 use FeePaymentProvider and channel 3 uses FreePaymentProvider. The
      // line above produces only 0 or 3.
      switch (paymentChannel) {
      case 0:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
         provider = new FeePaymentProvider(this);
         break;
      case 3:
         provider = new FreePaymentProvider(this);
         break;
      default:
         provider = null;
         break;
      }
      paymentProvider = provider;
      // Slot slotCount - 3 counts level-unlock purchases and slot slotCount - 1 counts
      // skill-upgrade purchases. updateMenu and onPaymentResult read and increment the same slots.
      if (provider.getPurchaseCounts()[PaymentConfig.slotCount - 3] >= unlockPriceA) {
         allLevelsUnlocked = true;
      } else {
         allLevelsUnlocked = false;
      }
      if (paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 1] >= unlockPriceB) {
         startupPurchaseDone = true;
      } else {
         startupPurchaseDone = false;
      }
      paymentProvider.init(DChocMIDlet.getInstance());
      int height = Platform.getScreenHeight();
      scoreUploader = new ScoreUploader(DChocMIDlet.getInstance(), Display.getDisplay(DChocMIDlet.getInstance()), Platform.canvas, -6, -7,
            Platform.getScreenWidth(), height, this, gameId, 64, "");
      gameStarted = true;
   }

   public final ListPanel createScreen() {
      return new ListPanel();
   }

   /**
    * Routes one input event according to currentScreen. In play, type 0 sets a bit and type 1
    * clears it, so they act as press and release of a key mapped by Platform.translateKey. Type 3
    * carries a command id such as those defined in registerCommands. Most screens only latch bits
    * for update to handle; the map, the skill menu and the play modes act at once.
    */
   public final void onKey(int key, int type) {
      // The loading screen ignores all input, so nothing can change the resource state in the
      // middle of a load.
      if (currentScreen == 1000) {
         return;
      }
      // gameKey is matched against 42 and 50 to 56. The raw key is used for the cheat code and for
      // command ids.
      int gameKey = Platform.translateKey(key);
      switch (currentScreen) {
      case 0:
         if (type == 0) {
            // typing the cheat code on the main menu enables cheats
            if (key == cheatCode[cheatIndex]) {
               // Completing the whole sequence resets cheatIndex to 0 and opens menu 9.
               if (++cheatIndex == cheatCode.length) {
                  cheatIndex = 0;
                  cheatEnabled = true;
                  showMenu(9);
               }
            } else {
               cheatIndex = 0;
            }
         }
         // Any key on screen 0 moves transition state 0 to 1, so after onEvent cleared it, update
         // requests the menu background transition again.
         if (stateValues[0] == 0) {
            stateValues[0] = 1;
         }
         // Once a menu is open, its panel handles the key, and the panel's result is read back in
         // updateMenu.
         if (menuScreen != -1) {
            panels[menuScreen].handleKey(key, type);
            return;
         }
         break;
      case 1:
         return;
      case 2:
         // Fire or gameKey 42 latches 0x10. update uses the bit to jump the splash timer forward.
         if (type == 0 && (gameKey == 53 || gameKey == 42)) {
            inputFlags |= 0x10;
            return;
         }
         break;
      case 3:
         // Command 14 (added when screen 3 is entered) or fire latches 0x10, which ends the intro
         // in update.
         if (type == 3 && key == 14) {
            inputFlags |= 0x10;
         }
         if (type == 0 && gameKey == 53) {
            inputFlags |= 0x10;
            return;
         }
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         // Command 7 latches bit 1, and commands 1 and 2 latch 0x10. update treats 0x10 as confirm
         // and any other bit as decline.
         if (type == 3 && key == 7) {
            inputFlags |= 1;
            return;
         }
         if (type == 3 && key == 2) {
            inputFlags |= 0x10;
            return;
         }
         if (type == 3 && key == 1) {
            inputFlags |= 0x10;
            return;
         }
         // Screens 6, 7, 9 and 8 forward the key to panels 16, 17, 19 and 18, so their text can
         // scroll.
         if (currentScreen == 6) {
            panels[16].handleKey(key, type);
         } else if (currentScreen == 7) {
            panels[17].handleKey(key, type);
         } else if (currentScreen == 9) {
            panels[19].handleKey(key, type);
         } else {
            panels[18].handleKey(key, type);
         }
         if (type == 0 && gameKey == 53) {
            inputFlags |= 0x10;
            return;
         }
         break;
      case 13:
         if (type == 0) {
            switch (gameKey) {
            case 42:
               // Shortcut: an uncleared level becomes state 4 with 3 stars added, or state 5 when
               // its column 4 is 3. The map is then reloaded so it shows the change.
               if (cheatEnabled && levelStates[currentLevel] < 2) {
                  if (GameWorld.levels[currentLevel][4] == 3) {
                     levelStates[currentLevel] = 5;
                  } else {
                     levelStates[currentLevel] = 4;
                     starCount += 3;
                     earnedThisRound += 3;
                  }
                  beginLoadState(13);
               }
               break;
            // gameKeys 50, 52, 54 and 56 walk toward a neighbour and 53 enters the level.
            // moveOnMap checks that the walker is standing and that the way is open.
            case 50:
               moveOnMap(2);
               break;
            case 52:
               moveOnMap(0);
               break;
            case 53:
               moveOnMap(4);
               break;
            case 54:
               moveOnMap(1);
               break;
            case 55:
               // gameKey 55 with cheats creates and fills GameWorld.debugData once, then loads
               // screen 8.
               if (cheatEnabled) {
                  if (GameWorld.debugData == null) {
                     GameWorld.debugData = new short[32];
                     GameWorld.initDebugData();
                  }
                  beginLoadState(8);
               }
               break;
            case 56:
               moveOnMap(3);
               break;
            default:
               break;
            }
         }
         if (type == 3) {
            if (key == 9) {
               showMenu(4);
            }
            // Command 205 repeats moveOnMap(4) and has the same conditions: the walker is standing
            // on a playable level other than 61.
            if (key == 205 && walkDirection == -1 && currentLevel != 61 && GameWorld.levels[currentLevel][4] > 0) {
               messageState = 0;
               messageTimer = 0;
               directionHint = false;
               // Levels above index 4 need the level-unlock purchase; menu 27 offers it.
               if (currentLevel > 4 && !allLevelsUnlocked) {
                  showMenu(27);
                  return;
               }
               // A cleared level first shows screen 21 over the cached map, without reloading
               // resources.
               if (levelStates[currentLevel] >= 2) {
                  GameWorld.redrawBackground = true;
                  pendingScreen = 21;
                  return;
               }
               beginLoadState(1001);
               return;
            }
         }
         break;
      case 14:
         return;
      case 15:
         scoreBoard.pointer(key, type);
         return;
      case 16:
         // Any event on screen 16 other than command 5 marks help as left through the menu. update
         // reads the flag when menu 0 opens.
         helpFromMenu = true;
         if (type == 3 && key == 5) {
            helpFromMenu = false;
         }
         MainMenu.handleInput(key, type);
         return;
      case 17:
         return;
      case 18:
         promptScreen.pointer(key, type);
         break;
      case 20: {
         // In mode 1 the skill list receives the key. Fire and command 201 then both learn the
         // selected skill.
         if (menuMode == 1) {
            menuRoot.handleKey(key, type);
         }
         if (type == 0) {
            switch (gameKey) {
            // Fire learns the skill and returns straight to screen 13 with the three-star hint,
            // without a reload. Command 201 below learns it and reloads the map instead.
            case 53: {
               messageTimer = 0;
               messageState = 0;
               Platform.clearCommands();
               learnSkill(menuRoot.getSelected());
               showLevelHint(3);
               pendingScreen = 13;
               break;
            }
            default:
               break;
            }
         }
         if (type == 3 && key != 0) {
            if (key == 201) {
               messageTimer = 0;
               messageState = 0;
               Platform.clearCommands();
               learnSkill(menuRoot.getSelected());
               beginLoadState(13);
            } else if (key == 5 && menuMode == 1) {
               messageTimer = 0;
               messageState = 0;
               setMenuMode(5);
            }
         }
         // Runs after every event on screen 20. Setting messageTimer to 1 starts the height pulse
         // of the shown box in updateMessageBox.
         int selected = menuRoot.getSelected();
         if (selectedSkill != selected) {
            setMessage(Platform.getText(getSkillTextId(selected)));
            messageTimer = 1;
            selectedSkill = selected;
            return;
         }
         break;
      }
      case 21:
         // Command 2 and fire latch 0x10, which starts the level. Command 7 latches 8, which
         // returns to the map.
         if (type == 3 && key == 2) {
            inputFlags |= 0x10;
            return;
         }
         if (type == 3 && key == 7) {
            inputFlags |= 8;
            return;
         }
         if (type == 0) {
            switch (gameKey) {
            case 53:
               inputFlags |= 0x10;
               break;
            default:
               break;
            }
         }
         panels[21].handleKey(key, type);
         return;
      case 22:
         // Command 14 or fire ends the map intro early in update. Command 9 opens pause menu 4.
         if (type == 3 && key == 14) {
            inputFlags |= 0x10;
         }
         if (type == 0 && gameKey == 53) {
            inputFlags |= 0x10;
         }
         if (type == 3 && key == 9) {
            showMenu(4);
            return;
         }
         break;
      case 24:
         return;
      case 1001:
         // GameLevel.state 2 shows the dialog, 5 the result panel and 6 the rank panel. Only the
         // matching panel receives keys.
         if (GameLevel.state == 2) {
            GameLevel.dialog.handleKey(key, type);
         } else if (GameWorld.resultPanel != null) {
            if (GameLevel.state == 5) {
               GameWorld.resultPanel.handleKey(key, type);
            } else if (GameLevel.state == 6) {
               GameWorld.rankPanel.handleKey(key, type);
            }
         }
         if (type == 0) {
            switch (gameKey) {
            case 42:
               // Shortcut: ends the level by setting livesLeft and hitIndex to shotsLeft and
               // moving to state 3.
               if (cheatEnabled && !levelEnded) {
                  hideMessageBox();
                  GameScene.livesLeft = GameWorld.hitIndex = GameLevel.shotsLeft;
                  GameLevel.state = 3;
               }
               break;
            case 50:
               // Presses set and releases clear the same bits, so during play inputFlags mirrors
               // the held keys. Fire also arms GameLevel.pendingLaunch until it is released.
               inputFlags |= 4;
               break;
            case 52:
               inputFlags |= 1;
               break;
            case 53:
               inputFlags |= 0x10;
               GameLevel.pendingLaunch = true;
               break;
            case 54:
               inputFlags |= 2;
               break;
            case 56:
               inputFlags |= 8;
               break;
            default:
               break;
            }
         }
         if (type == 1) {
            switch (gameKey) {
            case 50:
               inputFlags &= ~4;
               break;
            case 52:
               inputFlags &= ~1;
               break;
            case 53:
               inputFlags &= ~0x10;
               GameLevel.pendingLaunch = false;
               break;
            case 54:
               inputFlags &= ~2;
               break;
            case 56:
               inputFlags &= ~8;
               break;
            default:
               break;
            }
         }
         // While GameLevel.dialog is shown, command 202 restarts the level and 203 returns to the
         // map.
         if (GameLevel.state == 2) {
            if (type == 3 && key == 202) {
               Platform.clearCommands();
               Platform.addCommand(9, 0);
               GameLevel.resetLevel();
               inputFlags &= ~0x10;
               return;
            }
            if (type == 3 && key == 203) {
               Platform.clearCommands();
               Platform.addCommand(9, 0);
               beginLoadState(13);
               return;
            }
            break;
         }
         // Outside the result states, command 9 opens pause menu 4.
         if (GameLevel.state != 5 && GameLevel.state != 6) {
            if (type == 3 && key == 9) {
               showMenu(4);
               return;
            }
            break;
         }
         // In result states, command 1 launches again, 200 switches to the rank panel, and 5
         // recomputes the result and returns to the result panel.
         if (key == 1) {
            GameLevel.pendingLaunch = true;
         }
         if (key == 200) {
            GameWorld.resultPage = 0;
            GameWorld.rankPanel.open();
            GameLevel.state = 6;
         }
         if (key == 5) {
            GameWorld.resultValue = GameWorld.computeResult(GameWorld.getCollectedCount(), GameWorld.bonusFactor, GameWorld.getCollectTarget(), 0, true);
            GameWorld.resultPage = 0;
            GameWorld.resultPanel.open();
            GameLevel.state = 5;
            return;
         }
         break;
      case 1002:
         if (GameWorld.resultPanel != null) {
            // GameScene.phase 3 and 4 play the part that GameLevel states 5 and 6 play in mode
            // 1001.
            if (GameScene.phase == 3) {
               GameWorld.resultPanel.handleKey(key, type);
            } else if (GameScene.phase == 4) {
               GameWorld.rankPanel.handleKey(key, type);
            }
         }
         if (type == 3) {
            if (key == 9) {
               hideMessageBox();
               showMenu(4);
            }
            if (GameScene.phase == 3 || GameScene.phase == 4) {
               if (key == 1) {
                  GameScene.fireRequested = true;
               }
               if (key == 200) {
                  GameWorld.resultPage = 0;
                  GameWorld.rankPanel.open();
                  GameScene.phase = 4;
               }
               if (key == 5) {
                  GameWorld.resultValue = GameWorld.computeResult(GameWorld.getCollectedCount(), GameWorld.bonusFactor, GameWorld.getCollectTarget(), 0, true);
                  GameWorld.resultPage = 0;
                  GameWorld.resultPanel.open();
                  GameScene.phase = 3;
               }
            }
         }
         if (type == 0) {
            switch (gameKey) {
            case 42:
               // Shortcut: adds items up to the collection target. Bonus levels then go to phase 5
               // with a 3500 camera pan that centres the goal; other levels go to phase 2.
               if (cheatEnabled && !levelEnded) {
                  hideMessageBox();
                  int target = GameWorld.getCollectTarget();
                  for (int i = 0; i < target; i++) {
                     GameWorld.addItem(7, 1);
                  }
                  if (bonusMode) {
                     GameScene.finishTimer = 0;
                     GameScene.phase = 5;
                     int goalX = GameWorld.goal.centerX;
                     int goalY = GameWorld.goal.centerY;
                     GameWorld.panCamera(goalX - (screenWidth >> 1), goalY - (screenHeight >> 1), 3500);
                  } else {
                     GameScene.phase = 2;
                  }
               }
               break;
            case 50:
               inputFlags |= 4;
               break;
            case 52:
               inputFlags |= 1;
               break;
            case 53:
               inputFlags |= 0x10;
               GameScene.fireRequested = true;
               break;
            case 54:
               inputFlags |= 2;
               break;
            case 56:
               inputFlags |= 8;
               break;
            default:
               break;
            }
         }
         if (type == 1) {
            switch (gameKey) {
            case 50:
               inputFlags &= ~4;
               return;
            case 52:
               inputFlags &= ~1;
               return;
            case 53:
               inputFlags &= ~0x10;
               GameScene.fireRequested = false;
               break;
            case 54:
               inputFlags &= ~2;
               return;
            case 56:
               inputFlags &= ~8;
               return;
            default:
               break;
            }
            return;
         }
         break;
      case 1004:
         // The shop handles all of its own input.
         GameWorld.handleShopKey(key, type);
         return;
      default:
         break;
      }
   }

   /**
    * Ends the story screen: with 165 or more stars screen 9 follows, otherwise screen 7.
    */
   private static void finishStory() {
      if (starCount >= 165) {
         beginLoadState(9);
         return;
      }
      beginLoadState(7);
   }

   /**
    * Sets up a camera glide of `duration` milliseconds that centres currentLevel, and sets the
    * walker's destination. Positions are 16.16 fixed point. Shift binds looser than minus, so this
    * computes (x - width / 2) << 16. Speeds are truncated: for example, 100 px over 1024 ms gives
    * 6553600 / 1024 = 6400 units per ms.
    */
   private static final void scrollToLevel(int duration) {
      targetX = GameWorld.levels[currentLevel][0] - (screenWidth >> 1) << 16;
      targetY = GameWorld.levels[currentLevel][1] - (screenHeight >> 1) << 16;
      walkerTargetX = GameWorld.levels[currentLevel][0] << 16;
      walkerTargetY = GameWorld.levels[currentLevel][1] << 16;
      cameraSpeedX = (targetX - cameraX) / duration;
      cameraSpeedY = (targetY - cameraY) / duration;
      cameraTimer = duration;
   }

   /**
    * Handles platform notifications. Event 0 resets input and, on game screens, opens pause menu 4
    * (menu 2 from the splash). Event 1 clears input and restarts the splash. Event 2 switches to
    * startup screen 24. Event 5 releases resources and opens prompt screen 18, which later returns
    * to menu 2. While loading, only event 5 is accepted.
    */
   public final void onEvent(int event) {
      if (currentScreen == 1000 && event != 5) {
         return;
      }
      if (event == 2) {
         pendingScreen = 24;
      }
      if (event == 0) {
         stateValues[0] = 0;
         ListPanel.keyState = 0;
         // Loading, startup and full-screen panel screens are left unchanged; every other screen
         // gets the pause menu.
         if (currentScreen != 1 && currentScreen != 1000 && currentScreen != 24) {
            if (currentScreen != 0 && currentScreen != 16 && currentScreen != 14 && currentScreen != 15
                  && currentScreen != 18 && currentScreen != 2 && currentScreen != 23 && currentScreen != 17) {
               showMenu(4);
            } else if (currentScreen == 2) {
               showMenu(2);
            }
         }
      }
      if (event == 1) {
         if (currentScreen == 2) {
            pendingScreen = 2;
         }
         ListPanel.keyState = 0;
         inputFlags = 0;
      }
      // stateValues[6] of 0 with stateValues[7] of 2 makes screen 18 open menu 2 when it finishes.
      if (event == 5) {
         releaseResources();
         pendingScreen = 18;
         stateValues[6] = 0;
         stateValues[7] = 2;
      }
   }

   public final String[][] getScoreCategories() {
      // A single score category labelled with text 142. finishLevel inserts totals into category
      // 0.
      return new String[][]{{Platform.getText(142)}};
   }

   public final String intToString(int value) {
      return String.valueOf(value);
   }

   public final void resetTimer() {
   }

   /**
    * Runs once per frame with the elapsed ms. It applies a pending screen switch and its entry
    * code, then a pending menu change on screen 0, then advances the current screen. Exceptions
    * are printed and swallowed, so one failing frame does not stop the loop.
    */
   public final void update(int elapsed) {
      // Menus and loading screens call keepAwake; the map, play and shop screens do not.
      if (currentScreen != 1002 && currentScreen != 13 && currentScreen != 1004 && currentScreen != 1001) {
         DChocMIDlet.keepAwake();
      }
      try {
         if (pendingScreen != -1) {
            switch (currentScreen) {
            // When menu 0 is about to open menus 10, 30 or 31, the screen from before the menu is
            // parked. Example: pausing from 1001 leaves previousScreen at 1001. showMenu(30) then
            // parks 1001 and sets previousScreen to 0, and the next switch restores 1001, so the
            // pause menu still offers resume.
            case 0:
               switch (pendingMenuScreen) {
               case 10:
               case 30:
               case 31:
                  nextSaved = true;
                  savedPreviousScreen = previousScreen;
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            // Clears latched input, so a key meant for the old screen cannot act on the new one.
            inputFlags = 0;
            if (savedPreviousScreen != 0 && !nextSaved) {
               previousScreen = savedPreviousScreen;
               savedPreviousScreen = 0;
            } else {
               previousScreen = currentScreen;
            }
            nextSaved = false;
            // pendingScreen is reset before the entry code runs, so entry code such as screen 13's
            // beginLoadState can request the next switch.
            currentScreen = pendingScreen;
            pendingScreen = -1;
            // The pause menu is rebuilt on every switch, so its items match the current
            // previousScreen.
            rebuildLevelMenu();
            switch (currentScreen) {
            case 0:
               screenTimer = 0;
               inputFlags = 0;
               if (needsRelogin) {
                  buildMainMenu(true);
                  needsRelogin = false;
               }
               // Coming back from screen 16 without help marks the menu transition as requested.
               if (previousScreen == 16 && !helpFromMenu) {
                  stateValues[0] = 1;
                  rescueState = 2;
               }
               if (previousScreen == 16 && !mainMenuRebuilt) {
                  buildMainMenu(false);
                  mainMenuRebuilt = true;
               }
               // Only menus 2, 4 and 21 reload the character images and theme for the current
               // rank.
               if (menuScreen != 2 && menuScreen != 4 && menuScreen != 21) {
                  break;
               }
               loadCharacterImages();
               break;
            case 23:
               // Screen 23 stops the transition and then shares screen 1's setup.
               ScreenTransition.stop(false);
            case 1:
               stateValues[1] = 0;
               screenTimer = 0;
               inputFlags = 0;
               DChocMIDlet.getInstance().resetTimer();
               Platform.clearCommands();
               break;
            case 2:
               inputFlags = 0;
               break;
            // The intro rewinds its five animations and adds command 14 so the player can skip it.
            case 3: {
               Platform.clearCommands();
               Platform.addCommand(14, 0);
               screenTimer = 0;
               inputFlags = 0;
               for (int i = 0; i < 5; i++) {
                  stageAnims[i].setFrame(0);
               }
               stageAnimIndex = 0;
               ScreenTransition.play(131073, -1, false);
               break;
            }
            case 5:
               // Screen 5 clears the step counter and then shares screen 1000's setup.
               stateValues[1] = 0;
            case 1000:
               inputFlags = 0;
               Platform.clearCommands();
               ScreenTransition.stop(false);
               break;
            case 6:
            case 7:
            case 8:
            case 9:
               screenTimer = 0;
               inputFlags = 0;
               frameAccum = 0;
               if (currentScreen == 8) {
                  panels[18].open();
                  break;
               }
               if (currentScreen == 6) {
                  panels[16].open();
                  break;
               }
               if (currentScreen == 7) {
                  panels[17].open();
                  break;
               }
               if (currentScreen == 9) {
                  panels[19].open();
               }
               break;
            case 13: {
               GameWorld.resultPanel = null;
               GameWorld.rankPanel = null;
               // Progress is saved on every arrival at the map, after the neighbours of cleared
               // levels are opened.
               GameWorld.initProgress();
               saveGame();
               // finishLevel mode 2 sets continueLevel after a rank rise. Below rank 6 the map
               // intro (22) follows; at rank 6 screen 8 follows.
               if (GameWorld.continueLevel) {
                  GameWorld.continueLevel = false;
                  if (playerRank != 6) {
                     beginLoadState(22);
                     break;
                  }
                  beginLoadState(8);
                  break;
               }
               ScreenTransition.play(131075, -1, false);
               updateMapCommands();
               break;
            }
            case 15: {
               stateValues[0] = 1;
               Platform.clearCommands();
               scoreBoard.enter(0);
               break;
            }
            case 16:
               ScreenTransition.stop(true);
               Platform.clearCommands();
               MainMenu.start(gameCenterOpen);
               break;
            case 18:
               ScreenTransition.stop(true);
               stateValues[0] = 1;
               Platform.clearCommands();
               break;
            case 20:
               if (menuMode == 1) {
                  menuRoot.open();
               }
               break;
            case 21:
               frameAccum = 0;
               inputFlags = 0;
               panels[21].open();
               break;
            case 22:
               Platform.clearCommands();
               Platform.addCommand(14, 0);
               screenTimer = 0;
               inputFlags = 0;
               frameAccum = 0;
               break;
            case 24:
               stateValues[1] = 0;
               break;
            // Reopens the panel matching GameLevel.state. The theme is loaded only when arriving from
            // menu 0, screen 17 or the same screen.
            case 1001: {
               if (previousScreen == 0 || previousScreen == 17 || previousScreen == 1001) {
                  GameWorld.loadTheme(3);
               }
               // State 2 reopens the dialog, states 4 and 5 the result panel, and state 6 the rank
               // panel. Any other state restores command 9 alone.
               if (GameLevel.state == 2) {
                  GameLevel.dialog.open();
               } else if (GameLevel.state != 4 && GameLevel.state != 5) {
                  if (GameLevel.state == 6) {
                     GameWorld.rankPanel.open();
                  } else {
                     Platform.clearCommands();
                     Platform.addCommand(9, 0);
                  }
               } else {
                  GameWorld.resultPanel.open();
               }
               ScreenTransition.play(131076, -1, false);
               break;
            }
            case 1002: {
               // The theme comes from the level's column 5: 0 or 3 gives theme 2, 1 or 4 gives
               // theme 1, and other values give 0. It is loaded only when arriving from menu 0,
               // screen 17 or screen 1002 itself.
               if (previousScreen == 0 || previousScreen == 17 || previousScreen == 1002) {
                  int rank = GameWorld.levels[currentLevel][5];
                  int theme = 0;
                  if (rank != 0 && rank != 3) {
                     if (rank == 1 || rank == 4) {
                        theme = 1;
                     }
                  } else {
                     theme = 2;
                  }
                  GameWorld.loadTheme(theme);
               }
               // Phases 2 and 3 reopen the result panel and phase 4 the rank panel; other phases
               // get command 9 only.
               if (GameScene.phase != 2 && GameScene.phase != 3) {
                  if (GameScene.phase == 4) {
                     GameWorld.rankPanel.open();
                  } else {
                     Platform.clearCommands();
                     Platform.addCommand(9, 0);
                  }
               } else {
                  GameWorld.resultPanel.open();
               }
               ScreenTransition.play(131073, -1, false);
               break;
            }
            case 1004: {
               if (previousScreen == 0 || previousScreen == 17 || previousScreen == 1004) {
                  GameWorld.loadTheme(1);
               }
               GameWorld.openShop();
               // The shop panel opens only when the shop is in state 13 after openShop.
               if (GameWorld.shopState == 13) {
                  GameWorld.shopPanel.open();
               }
               ScreenTransition.play(131077, -1, false);
               break;
            }
            default:
               break;
            }
            // Resets the accumulator and the MIDlet timer, so the first step on the new screen is
            // not charged with the time the switch took.
            elapsedAccum = 0;
            DChocMIDlet.getInstance().resetTimer();
         }
         // Menu changes apply only on screen 0 and after the screen switch above, so the two
         // values set by showMenu take effect together.
         if (pendingMenuScreen != -1 && currentScreen == 0) {
            previousMenu = menuScreen;
            menuScreen = pendingMenuScreen;
            // Menus 28 and 29 relabel commands 1 and 5; leaving either one restores the standard
            // labels.
            switch (previousMenu) {
            case 28:
            case 29:
               Platform.setCommandLabel(1, "\u786e\u5b9a", null);
               Platform.setCommandLabel(5, "\u53d6\u6d88", null);
               break;
            default:
               break;
            }
            switch (menuScreen) {
            case 2:
               panels[2].addIconItem(12, 0, "QQ\u6e38\u620f\u4e2d\u5fc3", menuIcons[0], 119);
               panels[2].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
               break;
            case 10:
               // Help returns to menu 2 or to pause menu 4, depending on where it was opened. When
               // opened from the pause menu, that menu is rebuilt.
               if (previousMenu == 2) {
                  backScreens[10] = 2;
                  break;
               }
               if (previousMenu == 4) {
                  backScreens[10] = 4;
                  rebuildLevelMenu();
               }
               break;
            case 27:
               // Menu 27 gains a line: text 4 in fee mode, otherwise text 5 filled in with the
               // level-unlock purchase count.
               if (PaymentConfig.feeMode) {
                  panels[27].addItem(0, 1, Platform.getText(4), (Image[]) null, -1);
               } else {
                  panels[27].addItem(0, 1,
                        Platform.formatText(Platform.getText(5), new String[]{new StringBuffer().append(paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 3]).toString()}),
                        (Image[]) null, -1);
               }
               panels[27].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
               break;
            case 28:
               // Menu 28 shows text 3 with starCount and resets the upload flow to state 1.
               panels[28].addItem(0, 1, Platform.formatText(Platform.getText(3), new String[]{String.valueOf(starCount)}),
                     (Image[]) null, -1);
               panels[28].setSoftkey(1, 0);
               panels[28].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
               uploadState = 1;
               break;
            case 29:
               // Menu 29 shows rankingText, which is the text from the last ranking callback or a
               // default line.
               panels[29].addItem(0, 1, rankingText, (Image[]) null, -1);
               panels[29].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
               Platform.setCommandLabel(1, "QQ\u793e\u533a", null);
               break;
            case 30:
               // After the upgrade purchase, menu 30 shows a fixed line and removes the confirm
               // softkey; otherwise it offers text 7.
               if (startupPurchaseDone) {
                  panels[30].addItem(0, 1, "\u5df2\u7ecf\u5347\u7ea7\u6ee1\u4e86.", (Image[]) null, -1);
                  panels[30].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                  panels[30].setSoftkey(-1, 0);
                  break;
               }
               panels[30].addItem(0, 1, Platform.getText(7), (Image[]) null, -1);
               panels[30].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
               break;
            case 31:
               // Menu 31 has three cases. A cleared level shows a fixed line without confirm. A
               // bought level shows another line and sets levelPurchased, so back continues.
               // Otherwise it offers the purchase with text 6.
               if (levelStates[currentLevel] > 1) {
                  panels[31].addItem(0, 1,
                        " \u672c\u5173\u5df2\u7ecf\u901a\u8fc7\uff0c\u4e0d\u7528\u518d\u8d2d\u4e70\uff01",
                        (Image[]) null, -1);
                  panels[31].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                  panels[31].setSoftkey(-1, 0);
                  break;
               }
               if (levelBought[currentLevel]) {
                  panels[31].addItem(0, 1, "\u672c\u5173\u5df2\u901a\u8fc7,\u8bf7\u6309\u8fd4\u56de!", (Image[]) null,
                        -1);
                  panels[31].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                  panels[31].setSoftkey(-1, 0);
                  levelPurchased = true;
                  break;
               }
               panels[31].addItem(0, 1, Platform.getText(6), (Image[]) null, -1);
               panels[31].setSoftkey(1, 0);
               panels[31].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
               break;
            default:
               break;
            }
            // The panel opens only after its dynamic items have been added, so its size includes
            // them.
            panels[menuScreen].open();
            pendingMenuScreen = -1;
            if (menuScreen == 0) {
               stateValues[8] = panels[menuScreen].getSelected();
            }
            if (menuScreen != 1 && menuScreen != 0) {
               // Menus 3 to 6, 20, 27 and 28 stop the background transition. The help and info
               // menus below request it only while rescueState is 0; if helpFromMenu is set they
               // consume that flag instead.
               if (menuScreen == 4 || menuScreen == 5 || menuScreen == 20 || menuScreen == 6 || menuScreen == 3 || menuScreen == 27
                     || menuScreen == 28) {
                  ScreenTransition.stop(false);
               }
               if ((menuScreen == 2 || menuScreen == 10 || menuScreen == 22 || menuScreen == 11 || menuScreen == 12 || menuScreen == 13
                     || menuScreen == 14 || menuScreen == 15) && rescueState == 0) {
                  if (!helpFromMenu) {
                     stateValues[0] = 1;
                     rescueState = 2;
                  } else {
                     helpFromMenu = false;
                  }
               }
            }
            inputFlags = 0;
            ListPanel.keyState = 0;
         }
         // For menus not in this list, the background transition starts once stateValues[0] is 1.
         // When play reports true the state moves to 2, so the transition is not restarted on
         // every frame.
         if (currentScreen == 0 && menuScreen != 4 && menuScreen != 5 && menuScreen != 1 && menuScreen != 0 && menuScreen != 3
               && menuScreen != 20 && menuScreen != 7 && menuScreen != 24 && menuScreen != 26 && menuScreen != 25
               && menuScreen != 27 && menuScreen != 30 && menuScreen != 31 && menuScreen != 28 && menuScreen != 29
               && menuScreen != 6 && stateValues[0] == 1 && ScreenTransition.play(131073, -1, false)) {
            stateValues[0] = 2;
         }
         switch (currentScreen) {
         case 0:
            // Menus 2 and above animate particles and repaint in steps of at least 20 ms. Menus 0
            // and 1 update on every call.
            if (menuScreen >= 2) {
               if ((elapsedAccum += elapsed) > 20) {
                  if (elapsedAccum > 200) {
                     elapsedAccum = 200;
                  }
                  updateMenu();
                  updateParticles(elapsedAccum);
                  needsRepaint = true;
                  elapsedAccum = 0;
                  return;
               }
               return;
            }
            updateMenu();
            needsRepaint = true;
            return;
         case 1:
            loadStartup(elapsed);
            return;
         case 2:
            // The splash lasts 9000 ms: image 4 until 4000, image 5 until 6000, then image 1,
            // image 3 or text. A key before 6000 jumps to 6000 and a later key jumps to 9000; for
            // example, a key at 2500 shows the last part and a second key leaves. Images 0 and 2
            // are then released.
            screenTimer += elapsed;
            if (inputFlags != 0) {
               if (screenTimer < 6000) {
                  screenTimer = 6000;
               } else {
                  screenTimer = 9000;
               }
               inputFlags = 0;
            }
            if (screenTimer >= 9000) {
               loadingImages[0] = null;
               loadingImages[2] = null;
               showMenu(1);
               return;
            }
            return;
         case 3: {
            // Plays stage animations 0 to 4 in turn. When the last one finishes, or on any input,
            // the map intro screen 22 is loaded.
            screenTimer += elapsed;
            stageAnims[stageAnimIndex].update(elapsed);
            boolean done = false;
            if (stageAnims[stageAnimIndex].isFinished()) {
               switch (stageAnimIndex) {
               case 4:
                  done = true;
                  break;
               default:
                  stageAnimIndex++;
                  break;
               }
            }
            if (inputFlags != 0) {
               done = true;
            }
            if (done) {
               beginLoadState(22);
               return;
            }
            return;
         }
         case 5:
            return;
         case 6:
         case 7:
         case 8:
         case 9:
            // On input: screen 8 ends the story. Screen 6 resets progress only on 0x10 and goes to
            // menu 2. Screens 7 and 9 call finishLevel(2) on 0x10 and otherwise open screen 6.
            if ((elapsedAccum += elapsed) > 20) {
               if (elapsedAccum > 200) {
                  elapsedAccum = 200;
               }
               loadingAnim.update(elapsedAccum);
               if (currentScreen == 6) {
                  panels[16].update(elapsedAccum);
               } else if (currentScreen == 9) {
                  panels[19].update(elapsedAccum);
               } else if (currentScreen == 8) {
                  panels[18].update(elapsedAccum);
               } else {
                  panels[17].update(elapsedAccum);
               }
               updateCamera(elapsedAccum);
               frameAccum += elapsedAccum;
               if (inputFlags != 0) {
                  if (currentScreen == 8) {
                     finishStory();
                  } else if (currentScreen != 7 && currentScreen != 9) {
                     if (currentScreen == 6) {
                        if ((inputFlags & 0x10) != 0) {
                           resetProgress();
                        }
                        stateValues[0] = 1;
                        showMenu(2);
                     } else {
                        beginLoadState(22);
                     }
                  } else if ((inputFlags & 0x10) != 0) {
                     finishLevel(2);
                  } else {
                     pendingScreen = 6;
                  }
               }
               needsRepaint = true;
               elapsedAccum = 0;
               return;
            }
            return;
         case 13:
            break;
         case 14:
            return;
         case 15:
            // A score-board result of 1 means it was closed; the menu transition is then
            // re-requested for menu 2.
            if (scoreBoard.update(elapsed) == 1) {
               stateValues[0] = 1;
               showMenu(2);
               return;
            }
            return;
         case 16:
            // A nonzero MainMenu result leaves help. When the game-center flag is set, the MIDlet
            // is asked to exit instead.
            if (MainMenu.updateMenu(elapsed) != 0) {
               if (gameCenterOpen) {
                  DChocMIDlet.getInstance().exitRequested = true;
                  return;
               }
               showMenu(2);
               return;
            }
            return;
         case 17:
            // The transition takes two ticks. The first sets counter 50 so one frame passes. The
            // second goes to screen stateValues[4], or to menu stateValues[5] when that is 0, and
            // saves settings. For example, startTransition(0, 2) ends on menu 2.
            if (stateValues[1] == 0) {
               stateValues[1] = 50;
               return;
            }
            if (stateValues[4] == 0) {
               showMenu(stateValues[5]);
            } else {
               pendingScreen = stateValues[4];
            }
            saveSettings();
            return;
         case 18: {
            int result;
            // A result of 4 marks fromNetwork. Routing: result 3 with target 13 opens menu 2;
            // target 17 runs the transition to screen 1; target 0 opens menu stateValues[7]; any
            // other target is entered through beginLoadState when popupFlag is set, and directly
            // otherwise.
            if ((result = promptScreen.update(elapsed)) != 0) {
               fromNetwork = result == 4;
               if (result == 3 && stateValues[6] == 13) {
                  showMenu(2);
                  return;
               }
               if (stateValues[6] == 17) {
                  startTransition(1, 0);
                  return;
               }
               if (stateValues[6] == 0) {
                  showMenu(stateValues[7]);
                  return;
               }
               if (popupFlag) {
                  beginLoadState(stateValues[6]);
                  popupFlag = false;
                  return;
               }
               pendingScreen = stateValues[6];
               return;
            }
            return;
         }
         case 20: {
            // The skill menu clamps the camera the same way updateCamera does, because no glide
            // runs on this screen.
            if (cameraX < 0) {
               cameraX = 0;
            } else if (GameWorld.mapWidth > screenWidth && cameraX >> 16 > GameWorld.mapWidth - screenWidth) {
               cameraX = GameWorld.mapWidth - screenWidth << 16;
            }
            if (cameraY >> 16 < GameWorld.mapTop) {
               cameraY = GameWorld.mapTop << 16;
            } else if (GameWorld.mapHeight > screenHeight && cameraY >> 16 > GameWorld.mapHeight - screenHeight) {
               cameraY = GameWorld.mapHeight - screenHeight << 16;
            }
            int delta = elapsed;
            updateMessageBox(elapsed);
            switch (menuMode) {
            case 0:
               // Mode 0 waits 500 ms before the list becomes interactive.
               if ((menuTimer += delta) > 500) {
                  setMenuMode(1);
               }
               break;
            case 1: {
               menuTimer += delta;
               menuRoot.update(delta);
               break;
            }
            case 2: {
               if ((menuTimer += delta) > 1000) {
                  setMenuMode(3);
               }
               ((ListPanel) null).update(delta);
               break;
            }
            case 3: {
               menuTimer += delta;
               ((ListPanel) null).update(delta);
               break;
            }
            case 4: {
               if ((menuTimer += delta) > 1000) {
                  setMenuMode(1);
               }
               ((ListPanel) null).update(delta);
               break;
            }
            case 5:
               // Mode 5 returns to the map after 500 ms without a resource reload.
               if ((menuTimer += delta) > 500) {
                  pendingScreen = 13;
               }
               break;
            default: {
               menuRoot.update(delta);
               break;
            }
            }
            updateMessageBox(delta);
            return;
         }
         case 21: {
            // 0x10 loads the level. Any other bit returns to the map, with the direction hint
            // shown while level 1 is uncleared.
            frameAccum += elapsed;
            panels[21].update(elapsed);
            if (inputFlags != 0) {
               if ((inputFlags & 0x10) != 0) {
                  beginLoadState(1001);
                  return;
               }
               if (levelStates[1] < 2) {
                  if (currentLevel != 61) {
                     setMessage(Platform.getText(100));
                  } else {
                     setMessage(Platform.getText(99));
                  }
                  showMessageBox();
                  directionHint = true;
               }
               GameWorld.redrawBackground = true;
               pendingScreen = 13;
               return;
            }
            return;
         }
         case 22:
            // Screen 22 counts as revealed at once and then uses the shared map step below.
            transitionProgress = 512;
            break;
         case 23:
            // The rebuild takes four ticks: 0 goes to 25, 25 registers commands and goes to 75, 75
            // goes to 100, and 100 builds the main menu with panels and transitions to menu 5.
            if (stateValues[1] == 100) {
               buildMainMenu(true);
               startTransition(0, 5);
               return;
            }
            if (stateValues[1] == 75) {
               stateValues[1] = 100;
               return;
            }
            if (stateValues[1] == 25) {
               registerCommands();
               stateValues[1] = 75;
               return;
            }
            stateValues[1] = 25;
            return;
         case 24: {
            // Startup takes one step per tick, keyed by the counter before it rises by 10: 10
            // loads settings, commands and the prompt; 20 runs Preloader; 30 builds fonts; 40 sets
            // arrow sprites; 60 builds text styles and reads the screen size; 80 builds panel 1;
            // 90 builds the message panel. Steps 0, 50 and 70 do nothing. Spreading the steps over
            // ticks lets screen 24's bar advance between them.
            int step;
            if ((step = stateValues[1]) != 0) {
               if (step == 10) {
                  loadSettings();
                  registerCommands();
                  promptScreen = Platform.createPromptScreen();
               } else if (step == 20) {
                  // Preloader failures are ignored and startup carries on.
                  try {
                     Preloader.load();
                  } catch (Exception e) {}
               } else if (step == 30) {
                  Platform.loadImage(65545);
                  (fonts = new Font[3])[0] = Font.getFont(fontSpecs[0][0], fontSpecs[0][1], fontSpecs[0][2]);
                  fonts[1] = Font.getFont(fontSpecs[1][0], fontSpecs[1][1], fontSpecs[1][2]);
                  fonts[2] = Font.getFont(fontSpecs[2][0], fontSpecs[2][1], fontSpecs[2][2]);
               } else if (step == 40) {
                  ListPanel.setArrowSprites(new Sprite(Sprite.loadFrames(new int[]{131134, 131105})), new Sprite(Sprite.loadFrames(new int[]{131149, 131158})));
               } else if (step != 50) {
                  if (step == 60) {
                     textStyles = new TextPainter[4];
                     Platform.loadImage(65546);
                     Platform.loadImage(65547);
                     try {
                        Platform.openResource(65536);
                        textStyles[0] = new TextPainter(fonts[2], 0, -1);
                        Platform.openResource(65537);
                        textStyles[1] = new TextPainter(fonts[2], 0, -1);
                        textStyles[3] = new TextPainter(fonts[2], 0, -1);
                     } catch (Exception e) {}
                     Platform.setDefaultFont(textStyles[0]);
                     ListPanel.setDefaultFonts(textStyles[0], textStyles[0], textStyles[0]);
                     screenWidth = Platform.getScreenWidth();
                     screenHeight = Platform.getScreenHeight();
                  } else if (step != 70) {
                     if (step == 80) {
                        (loadingImages = new Image[6])[2] = Sprite.loadImage(131120, 0, 1024);
                        panels = new ListPanel[33];
                        backScreens = new int[33];
                        panels[1] = new ListPanel();
                        panels[1].setLayout(1, 2, 3);
                        panels[1].setSoftkey(2, 0);
                        panels[1].setSoftkey(7, 1);
                        panels[1].addItem(0, 1, null, new Image[]{loadingImages[2]}, -1);
                        panels[1].addItem(1, 1, Platform.getText(46), (Image[]) null, -1);
                        panels[1].setStyle(1);
                        panels[1].setFonts(textStyles[0], textStyles[1], textStyles[1]);
                        panels[1].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                     } else if (step == 90) {
                        (messagePanel = new ListPanel()).setLayout(1, 0, 0);
                        messagePanel.setTitle("", (Image) null, 1);
                        messagePanel.setStyle(8);
                        messagePanel.setBounds(0, getMessageY(), screenWidth, screenHeight);
                        messagePanel.setFonts(textStyles[1], null, null);
                        // Box height is the text height plus 12. The bounds above were computed
                        // while messageHeight was still 0; setMessage repositions the panel using
                        // the new height.
                        messageHeight = textStyles[1].getTextHeight() + 10 + 2;
                        messagePanel.scrollTo(0);
                        messageState = 0;
                        messageTimer = 0;
                     }
                  }
               }
            }
            stateValues[1] += 10;
            // At 100 a prompt may come first (screen 18, followed by screen 1); otherwise screen 1
            // opens.
            if (stateValues[1] >= 100) {
               if (promptScreen.handleKey(2)) {
                  fromNetwork = true;
                  pendingScreen = 18;
                  stateValues[6] = 1;
                  stateValues[7] = 1;
                  return;
               }
               pendingScreen = 1;
            }
            return;
         }
         case 1000:
            // Nothing loads until paint has drawn the loading screen once. After that, each update
            // loads at most one frame set, so the bar can advance between loads.
            if (preloadStarted) {
               if (loadedCount < preloadTotal && preloadIndex < 147) {
                  // Index 0 is not a resource. The first tick creates the loading animation and
                  // returns, and the next tick moves past index 0. Target 3 skips the animation
                  // because paint shows image 3 for it.
                  if (preloadIndex == 0) {
                     if (loadingFrames == null) {
                        loadingFrames = new Sprite[4];
                     }
                     if (loadingTarget == 3) {
                        loadingAnim2 = null;
                     } else if (loadingAnim2 == null) {
                        loadingFrames[0] = new Sprite(Sprite.loadFrameSet(131272), false);
                        loadingAnim2 = new Sprite(Sprite.loadFrameSet(131272), false);
                        return;
                     }
                     preloadIndex++;
                     return;
                  }
                  // Only entries marked 1 are counted; an entry that still has a cached frame set
                  // keeps it.
                  if (resourceState[preloadIndex] == 1) {
                     if (resourceCache[preloadIndex] == null) {
                        resourceCache[preloadIndex] = Sprite.loadFrameSet(resourceIds[preloadIndex]);
                     }
                     loadedCount++;
                     resourceState[preloadIndex] = 2;
                  }
                  // Moves the cursor to the next marked entry and stops there, so the next tick
                  // loads it. Example: only 12 and 40 are marked. One tick walks from 1 to 12, the
                  // next loads 12 and walks to 40, the next loads 40, and from then on loadStep
                  // runs.
                  if (loadedCount < preloadTotal) {
                     while (preloadIndex < 147) {
                        if (resourceState[preloadIndex] == 1) {
                           return;
                        }
                        preloadIndex++;
                     }
                  }
                  return;
               }
               // The tick count is passed as the step number, so staged loaders receive 0, 1, 2
               // and so on.
               loadStep(loadingTick);
               return;
            }
            return;
         case 1001:
            // Play mode 1001 advances in steps of 20 to 200 ms.
            if ((elapsedAccum += elapsed) > 20) {
               if (elapsedAccum > 200) {
                  elapsedAccum = 200;
               }
               GameLevel.tick(elapsedAccum);
               needsRepaint = true;
               elapsedAccum = 0;
               return;
            }
            return;
         case 1002:
            if ((elapsedAccum += elapsed) > 20) {
               if (elapsedAccum > 200) {
                  elapsedAccum = 200;
               }
               GameScene.update(elapsedAccum);
               // The level clock runs only while timerRunning is set or the level's column 5 is 0.
               // globalTime always advances.
               if (timerRunning || GameWorld.levels[currentLevel][5] == 0) {
                  levelTime += elapsedAccum;
               }
               globalTime += elapsedAccum;
               needsRepaint = true;
               elapsedAccum = 0;
               return;
            }
            return;
         case 1004:
            if ((elapsedAccum += elapsed) > 20) {
               if (elapsedAccum > 200) {
                  elapsedAccum = 200;
               }
               GameWorld.updateShop(elapsedAccum);
               needsRepaint = true;
               elapsedAccum = 0;
               return;
            }
            return;
         default:
            return;
         }
         // Shared step for map screens 13 and 22.
         if ((elapsedAccum += elapsed) > 20) {
            if (elapsedAccum > 200) {
               elapsedAccum = 200;
            }
            // During the reveal only transitionProgress advances. The walker, camera and
            // animations wait until it reaches 512, which takes at least 512 ms.
            if (transitionProgress < 512) {
               transitionProgress += elapsedAccum;
            } else {
               // After 5000 ms or any input, screen 22 puts the camera on currentLevel with no
               // glide and hands over to screen 13.
               if (currentScreen == 22 && ((frameAccum += elapsedAccum) > 5000 || inputFlags != 0)) {
                  cameraX = GameWorld.levels[currentLevel][0] - (screenWidth >> 1) << 16;
                  cameraY = GameWorld.levels[currentLevel][1] - (screenHeight >> 1) << 16;
                  cameraSpeedX = 0;
                  cameraSpeedY = 0;
                  cameraTimer = 0;
                  pendingScreen = 13;
               }
               if (currentScreen == 13) {
                  updateMessageBox(elapsedAccum);
                  // The hint timer adds the raw elapsed time rather than the accumulated step.
                  // Past 15000 ms it turns off and the stars stay lit.
                  if (hintTimer > 0) {
                     if (hintTimer > 15000) {
                        hintTimer = -1;
                     } else {
                        hintTimer += elapsed;
                     }
                  }
               }
               // Only the looping map sprites advance here. The others show fixed frames chosen in
               // drawMap.
               if (objectSprites != null) {
                  objectSprites[2].update(elapsedAccum);
                  objectSprites[13].update(elapsedAccum);
                  objectSprites[14].update(elapsedAccum);
                  objectSprites[15].update(elapsedAccum);
                  objectSprites[12].update(elapsedAccum);
               }
               if (obstacleSprites != null && obstacleSprites[3] != null) {
                  obstacleSprites[3].update(elapsedAccum);
               }
               updateCamera(elapsedAccum);
               switch (walkDirection) {
               // Standing: when the one-shot idle animation has ended and idleTimer is 0,
               // animation 2 loops for 1000 ms plus GameWorld.random(3000). When the timer drops
               // below 0, one of animations 2 to 5 plays once.
               case -1:
                  if (walkerAnim.isFinished() && idleTimer == 0) {
                     walkerAnim.setAnimation(2, -1, false);
                     idleTimer = 1000 + GameWorld.random(3000);
                     break;
                  }
                  if (idleTimer < 0) {
                     walkerAnim.setAnimation(2 + GameWorld.random(4), 1, false);
                     idleTimer = 0;
                     break;
                  }
                  if (idleTimer > 0) {
                     idleTimer -= elapsed;
                  }
                  break;
               case 0:
                  // A walk moves 4500 fixed-point units per ms, about 0.069 px, so 100 px takes
                  // 100 × 65536 / 4500 ≈ 1456 ms. Passing the target snaps the walker onto it,
                  // stops the walk, restores the enter command and plays an idle animation.
                  if ((walkerY -= 4500 * elapsedAccum) < walkerTargetY) {
                     walkerY = walkerTargetY;
                     walkDirection = -1;
                     updateMapCommands();
                     walkerAnim.setAnimation(2 + GameWorld.random(4), 1, false);
                  }
                  break;
               case 1:
                  if ((walkerX += 4500 * elapsedAccum) > walkerTargetX) {
                     walkerX = walkerTargetX;
                     walkDirection = -1;
                     updateMapCommands();
                     walkerAnim.setAnimation(2 + GameWorld.random(4), 1, false);
                  }
                  break;
               case 2:
                  if ((walkerY += 4500 * elapsedAccum) > walkerTargetY) {
                     walkerY = walkerTargetY;
                     walkDirection = -1;
                     updateMapCommands();
                     walkerAnim.setAnimation(2 + GameWorld.random(4), 1, false);
                  }
                  break;
               case 3:
                  if ((walkerX -= 4500 * elapsedAccum) < walkerTargetX) {
                     walkerX = walkerTargetX;
                     walkDirection = -1;
                     updateMapCommands();
                     walkerAnim.setAnimation(2 + GameWorld.random(4), 1, false);
                  }
                  break;
               default:
                  break;
               }
               if (walkerAnim != null) {
                  walkerAnim.update(elapsedAccum);
               }
            }
            needsRepaint = true;
            elapsedAccum = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Runs once per update after preloading, with step counting up from 0. Targets that leave
    * finished at 1 complete in one call, because loadingTick jumps straight to 12. Targets 1001,
    * 1002 and 1004 clear it and pass steps 0 to 11 to their stage loaders over twelve calls.
    */
   private static void loadStep(int step) {
      int finished = 1;
      switch (loadingTarget) {
      case 3:
         // The intro animations are built once from the five frame sets that beginLoadState marked
         // for target 3.
         if (stageAnims == null) {
            (stageAnims = new Sprite[5])[0] = new Sprite(resourceCache[118], false);
            stageAnims[1] = new Sprite(resourceCache[119], false);
            stageAnims[2] = new Sprite(resourceCache[120], false);
            stageAnims[3] = new Sprite(resourceCache[121], false);
            stageAnims[4] = new Sprite(resourceCache[122], false);
         }
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         // Screens 6 to 9 share loadingAnim and text 83, wrapped to three quarters of the screen
         // width.
         loadingAnim = new Sprite(resourceCache[145], true);
         loadingLines = ListPanel.wrapText(Platform.getText(83), textStyles[0], screenWidth - (screenWidth >> 2));
         break;
      case 13:
      case 20:
      case 22:
         // Map targets show the direction hint while level 1 is uncleared, then fall through into
         // the map setup they share with case 1001.
         if (levelStates[1] < 2) {
            if (currentLevel != 61) {
               setMessage(Platform.getText(100));
            } else {
               setMessage(Platform.getText(99));
            }
            showMessageBox();
            directionHint = true;
         }
      case 1001:
         if (step == 0) {
            try {
               // Loads map data on step 0. Failures are ignored, so the map keeps whatever
               // GameWorld already holds.
               GameWorld.loadMap(Platform.openResource(65538), 69, false, 4);
               Platform.releaseCache(4);
            } catch (Exception e) {}
            // The walker, camera and map sprites are needed only by map screens; play mode 1001
            // uses the map data alone.
            if (loadingTarget != 1001) {
               if (walkerAnim == null) {
                  walkerAnim = new Sprite(new Ball[]{resourceCache[74][0], resourceCache[75][0], resourceCache[52][0], resourceCache[56][0],
                        resourceCache[57][0], resourceCache[54][0], resourceCache[55][0], resourceCache[53][0]}, true);
               }
               if (GameWorld.levels[currentLevel] != null) {
                  walkerX = GameWorld.levels[currentLevel][0] << 16;
                  walkerY = GameWorld.levels[currentLevel][1] << 16;
                  targetX = GameWorld.levels[currentLevel][0] - (screenWidth >> 1) << 16;
                  targetY = GameWorld.levels[currentLevel][1] - (screenHeight >> 1) << 16;
                  walkerTargetX = GameWorld.levels[currentLevel][0] << 16;
                  walkerTargetY = GameWorld.levels[currentLevel][1] << 16;
                  // Centring the camera on the walker almost reaches the target already, so
                  // scrollToLevel computes a speed near 0. The clamps then keep the view inside
                  // the map; for example, with mapWidth 400 and screenWidth 240, cameraX stays
                  // within 0 to 160 px.
                  cameraX = walkerX - (screenWidth << 15);
                  cameraY = walkerY - (screenHeight << 15);
                  scrollToLevel(1024);
                  if (cameraX < 0) {
                     cameraX = 0;
                  } else if (GameWorld.mapWidth > screenWidth && cameraX >> 16 > GameWorld.mapWidth - screenWidth) {
                     cameraX = GameWorld.mapWidth - screenWidth << 16;
                  }
                  if (cameraY >> 16 < GameWorld.mapTop) {
                     cameraY = GameWorld.mapTop << 16;
                  } else if (GameWorld.mapHeight > screenHeight && cameraY >> 16 > GameWorld.mapHeight - screenHeight) {
                     cameraY = GameWorld.mapHeight - screenHeight << 16;
                  }
               }
               walkDirection = -1;
               walkerAnim.setAnimation(2, -1, false);
               // The sprite arrays are built once from the cache. The indexes used here must be
               // among those that beginLoadState marks for 13, 20 and 22.
               if (objectSprites == null) {
                  (objectSprites = new Sprite[16])[0] = new Sprite(resourceCache[83], false);
                  objectSprites[1] = new Sprite(resourceCache[84], false);
                  objectSprites[2] = new Sprite(resourceCache[86], true);
                  objectSprites[3] = new Sprite(resourceCache[85], false);
                  objectSprites[4] = new Sprite(resourceCache[87], false);
                  objectSprites[6] = new Sprite(resourceCache[91], false);
                  objectSprites[7] = new Sprite(resourceCache[134], false);
                  objectSprites[8] = new Sprite(resourceCache[135], false);
                  objectSprites[9] = new Sprite(resourceCache[136], false);
                  objectSprites[10] = new Sprite(resourceCache[137], false);
                  objectSprites[13] = new Sprite(resourceCache[88], true);
                  objectSprites[14] = new Sprite(resourceCache[12], true);
                  objectSprites[11] = new Sprite(resourceCache[92], false);
                  objectSprites[12] = new Sprite(resourceCache[89], true);
                  objectSprites[15] = new Sprite(resourceCache[90], true);
               }
               if (obstacleSprites == null) {
                  (obstacleSprites = new Sprite[4])[0] = new Sprite(resourceCache[93], false);
                  obstacleSprites[1] = new Sprite(resourceCache[94], false);
                  obstacleSprites[2] = new Sprite(resourceCache[95], false);
                  obstacleSprites[3] = new Sprite(resourceCache[96], true);
               }
               // starSprite is recreated each time because releaseResources clears it.
               GameWorld.starSprite = new Sprite(resourceCache[146], false);
               if (GameWorld.overlaySprite == null || GameWorld.iconSprite == null) {
                  GameWorld.overlaySprite = new Sprite(resourceCache[80], false);
                  GameWorld.iconSprite = new Sprite(resourceCache[35], false);
               }
            }
         }
         if (loadingTarget == 1001) {
            // Mode 1001 runs twelve staged steps. On step 0, column 4 equal to 2 sets levelFlag
            // and equal to 3 sets bonusMode.
            finished = 0;
            if (step == 0) {
               Platform.releaseCache(4);
               levelFlag = GameWorld.levels[currentLevel][4] == 2;
               bonusMode = GameWorld.levels[currentLevel][4] == 3;
            }
            GameLevel.loadStage(step);
         } else if (loadingTarget == 20) {
            // Builds the skill menu over the cached map, then enters mode 1 with the first item's
            // description shown.
            GameWorld.redrawBackground = true;
            (menuRoot = new ListPanel()).backgroundColor = 9688060;
            menuRoot.setLayout(0, 10, 0);
            menuRoot.setTitle(Platform.getText(63), (Image) null, 1);
            menuRoot.setFonts(textStyles[0], null, null);
            // Skills are offered in slots, each showing the first unlearned skill of its chain: 0
            // then 7 (rank 2 or more); 1 then 2; 3 alone; 4 then 6; and from rank 2, 5 then 8
            // (rank 3 or more). Each item is added with the skill index as its first and last
            // argument, the same index that learnSkill and getSkillTextId take.
            if (!GameScene.hasFlag(skillMask, 1)) {
               menuRoot.addIconItem(0, 0, Platform.getText(64), createIcon(131253), 0);
            } else if (playerRank >= 2 && !GameScene.hasFlag(skillMask, 128)) {
               menuRoot.addIconItem(7, 0, Platform.getText(80), createIcon(131256), 7);
            }
            if (!GameScene.hasFlag(skillMask, 2)) {
               menuRoot.addIconItem(1, 0, Platform.getText(66), createIcon(131254), 1);
            } else if (!GameScene.hasFlag(skillMask, 4)) {
               menuRoot.addIconItem(2, 0, Platform.getText(68), createIcon(131250), 2);
            }
            if (!GameScene.hasFlag(skillMask, 8)) {
               menuRoot.addIconItem(3, 0, Platform.getText(72), createIcon(131252), 3);
            }
            if (!GameScene.hasFlag(skillMask, 16)) {
               menuRoot.addIconItem(4, 0, Platform.getText(70), createIcon(131255), 4);
            } else if (!GameScene.hasFlag(skillMask, 64)) {
               menuRoot.addIconItem(6, 0, Platform.getText(76), createIcon(131249), 6);
            }
            if (playerRank >= 2) {
               if (!GameScene.hasFlag(skillMask, 32)) {
                  menuRoot.addIconItem(5, 0, Platform.getText(74), createIcon(131257), 5);
               } else if (playerRank >= 3 && !GameScene.hasFlag(skillMask, 256)) {
                  menuRoot.addIconItem(8, 0, Platform.getText(78), createIcon(131251), 8);
               }
            }
            menuRoot.setStyle(2);
            menuRoot.select(0);
            selectedSkill = menuRoot.getSelected();
            setMessage(Platform.getText(getSkillTextId(selectedSkill)));
            // The panel is half the screen tall, capped to fit above the message box, and centred
            // in the space left. Example: screenHeight 320 and message top 260 give space 255,
            // height 160 and top (255 − 160) >> 1 = 47.
            int panelHeight = screenHeight >> 1;
            int space;
            if ((space = getMessageY() - 5) < panelHeight) {
               panelHeight = space;
            }
            int top = space == panelHeight ? 0 : space - panelHeight >> 1;
            setPanelBounds(menuRoot, 5, top, screenWidth - 10, panelHeight);
            menuRoot.setSoftkey(201, 0);
            menuRoot.setSoftkey(-1, 1);
            setMenuMode(1);
         } else if (loadingTarget == 22) {
            // Map intro: the camera starts at the first uncleared level whose column 4 is 3,
            // clamped to the map, and glides over 5000 ms to currentLevel. If no level matches,
            // the camera stays where it was.
            frameAccum = 0;
            for (int level = 1; level < GameWorld.levelCount; level++) {
               if (GameWorld.levels[level] != null && (levelStates[level] == 1 || levelStates[level] == 0) && GameWorld.levels[level][4] == 3) {
                  cameraX = GameWorld.levels[level][0] - (screenWidth >> 1) << 16;
                  cameraY = GameWorld.levels[level][1] - (screenHeight >> 1) << 16;
                  if (cameraX < 0) {
                     cameraX = 0;
                  } else if (GameWorld.mapWidth > screenWidth && cameraX >> 16 > GameWorld.mapWidth - screenWidth) {
                     cameraX = GameWorld.mapWidth - screenWidth << 16;
                  }
                  if (cameraY >> 16 < GameWorld.mapTop) {
                     cameraY = GameWorld.mapTop << 16;
                  } else if (GameWorld.mapHeight > screenHeight && cameraY >> 16 > GameWorld.mapHeight - screenHeight) {
                     cameraY = GameWorld.mapHeight - screenHeight << 16;
                  }
                  scrollToLevel(5000);
                  break;
               }
            }
         }
         break;
      case 1002: {
         finished = 0;
         GameScene.runCommand(step);
         break;
      }
      case 1004:
         Platform.clearCommands();
         finished = 0;
         GameWorld.loadShopStep(step);
         Platform.clearCommands();
         break;
      default:
         break;
      }
      // A finished target jumps straight to tick 12; staged targets advance one tick per call.
      if (finished != 0) {
         loadingTick = 12;
      } else {
         loadingTick++;
      }
      // At tick 12 loading ends: the platform is told, the target screen is requested and the
      // loading animation is dropped.
      if (loadingTick >= 12) {
         Platform.finishLoading();
         pendingScreen = loadingTarget;
         loadingAnim2 = null;
      }
   }

   /**
    * Keeps four particles alive in five slots, in 16.16 fixed point. A call that finds fewer than
    * four spawns the missing ones into free slots and returns without moving anything. Other calls
    * move and age the particles and free the ones that have expired.
    */
   private static void updateParticles(int delta) {
      int width = screenWidth;
      int height = screenHeight;
      globalTime += delta;
      if (particleCount < 4) {
         int missing = 4 - particleCount;
         particleCount += missing;
         for (int n = 0; n < missing; n++) {
            int i = 0;
            while (i < particles.length) {
               if (particles[i] != null) {
                  i++;
                  continue;
               }
               particles[i] = new Sprite(effectFrames[GameWorld.random(3)], true);
               particles[i].life = 2000 + GameWorld.random(2000);
               particles[i].y = GameWorld.random(screenHeight >> 1) << 16;
               int side;
               // The spawn side comes from random(100). Above 60 a particle starts 10 px left of
               // the screen (−655360 in fixed point) moving right. From 21 to 60 it starts right
               // of the screen moving left. At 20 or below it rises from under the bottom edge.
               if ((side = GameWorld.random(100)) > 60) {
                  particles[i].x = -655360;
                  particles[i].vx = 2500 + GameWorld.random(5000);
                  particles[i].vy = -GameWorld.random(500);
               } else if (side > 20) {
                  particles[i].x = screenWidth + 10 << 16;
                  particles[i].vx = -2500 - GameWorld.random(5000);
                  particles[i].vy = -GameWorld.random(500);
               } else {
                  particles[i].x = 10 + GameWorld.random(screenWidth - 10 - 10) << 16;
                  particles[i].y = screenHeight + 10 + GameWorld.random(50) << 16;
                  particles[i].vx = -2500 + GameWorld.random(5000);
                  particles[i].vy = -15000 - GameWorld.random(10000);
               }
               break;
            }
         }
         return;
      }
      if (particleCount > 0) {
         for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null) {
               particles[i].life -= delta;
               if (particles[i].life > 0) {
                  // Movement scales with the screen size: x gains width × vx × delta / 128.
                  // Example: width 240, vx 5000 and delta 20 give 187500 units, about 2.9 px. vy
                  // then grows by 25 per ms, which acts as gravity.
                  particles[i].x += width * particles[i].vx * delta >> 7;
                  particles[i].y += height * particles[i].vy * delta >> 8;
                  particles[i].vy += delta * 25;
                  particles[i].update(delta);
               } else {
                  // An expired particle frees its slot, and the count drops so the next call
                  // spawns a replacement.
                  particleCount--;
                  particles[i] = null;
               }
            }
         }
      }
   }

   /**
    * Advances the camera glide and clamps the camera: x to 0 up to mapWidth − screenWidth (the
    * right limit applies only when the map is wider than the screen), y to mapTop up to mapHeight
    * − screenHeight. When cameraTimer runs out the speeds are zeroed before moving, so the final
    * partial step adds nothing.
    */
   private static void updateCamera(int delta) {
      if (cameraTimer > 0 && (cameraTimer -= delta) <= 0) {
         cameraSpeedX = 0;
         cameraSpeedY = 0;
         cameraTimer = 0;
      }
      cameraX += cameraSpeedX * delta;
      cameraY += cameraSpeedY * delta;
      if (cameraX < 0) {
         cameraX = 0;
      } else if (GameWorld.mapWidth > screenWidth && cameraX >> 16 > GameWorld.mapWidth - screenWidth) {
         cameraX = GameWorld.mapWidth - screenWidth << 16;
      }
      if (cameraY >> 16 < GameWorld.mapTop) {
         cameraY = GameWorld.mapTop << 16;
         // Once clamped to mapTop, the lower limit is not checked.
         return;
      }
      if (GameWorld.mapHeight > screenHeight && cameraY >> 16 > GameWorld.mapHeight - screenHeight) {
         cameraY = GameWorld.mapHeight - screenHeight << 16;
      }
   }

   /**
    * Requests screen 0 and the given menu panel. update applies the screen first and then the
    * menu.
    */
   public static final void showMenu(int menu) {
      pendingScreen = 0;
      pendingMenuScreen = menu;
   }

   /**
    * Unless cheats or fromNetwork are set, writes two records. "qq2" holds one boolean per
    * levelBought entry. "g2" holds the playerRank byte, starCount, upgradeLevel and skillMask
    * ints, a byte per level state, an int per level score, 33 tip booleans and the currentLevel
    * byte. loadStartup reads the fields in the same order, so both must change together. With 70
    * levels "g2" is 13 + 70 + 280 + 33 + 1 = 397 bytes.
    */
   private static void saveGame() {
      if (!cheatEnabled && !fromNetwork) {
         ByteArrayOutputStream boughtBytes = new ByteArrayOutputStream();
         DataOutputStream boughtOut = new DataOutputStream(boughtBytes);
         try {
            for (int i = 0; i < levelBought.length; i++) {
               boughtOut.writeBoolean(levelBought[i]);
            }
            Platform.saveRecord("qq2", boughtBytes.toByteArray());
         } catch (Exception e) {
            System.out.println("recod error");
         }
         ByteArrayOutputStream saveBytes = new ByteArrayOutputStream();
         DataOutputStream saveOut = new DataOutputStream(saveBytes);
         try {
            saveOut.writeByte(playerRank);
            saveOut.writeInt(starCount);
            saveOut.writeInt(upgradeLevel);
            saveOut.writeInt(skillMask);
            for (int i = 0; i < levelStates.length; i++) {
               saveOut.writeByte(levelStates[i]);
            }
            for (int i = 0; i < levelScores.length; i++) {
               saveOut.writeInt(levelScores[i]);
            }
            for (int i = 0; i < tipShown.length; i++) {
               saveOut.writeBoolean(tipShown[i]);
            }
            saveOut.writeByte(currentLevel);
            Platform.saveRecord("g2", saveBytes.toByteArray());
         } catch (Exception e) {
            // If writing fails, "g2" is saved as null instead.
            Platform.saveRecord("g2", null);
         }
      }
      // The cache is released whether or not anything was written.
      Platform.releaseCache(4);
   }

   /**
    * Clears level states, scores and tips, resets the score board, and sets rank 1 and 0 stars.
    * Skills and upgradeLevel survive when the upgrade purchase was made. currentLevel becomes 61,
    * the level drawn with sprite 15 that cannot be entered. "g2" is cleared, and fresh data is
    * written the next time the map is entered.
    */
   private static void resetProgress() {
      if (scoreBoard == null) {
         scoreBoard = Platform.createScoreBoard();
      }
      scoreBoard.reset();
      for (int i = 0; i < levelStates.length; i++) {
         levelStates[i] = 0;
         levelScores[i] = 0;
      }
      for (int i = 0; i < tipShown.length; i++) {
         tipShown[i] = false;
      }
      playerRank = 1;
      starCount = 0;
      if (!startupPurchaseDone) {
         upgradeLevel = 0;
         skillMask = 0;
      }
      currentLevel = 61;
      Platform.saveRecord("g2", null);
   }

   /**
    * Runs on each menu tick. It adds any pending callback message to the open panel, applies the
    * per-frame rules of menus 27 and 31, updates the panel and acts on its result. In the result,
    * result[0] of 1 means an item action in result[1], and 0 means a command id.
    */
   private static final void updateMenu() {
      if (showMessage) {
         showMessage = false;
         panels[menuScreen].addItem(0, 1, messageText, (Image[]) null, -1);
         panels[menuScreen].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      }
      if (showPriceMessage) {
         panels[menuScreen].addItem(0, 1, Platform.formatText(messageText, new String[]{new StringBuffer().append(paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 3]).toString()}), (Image[]) null,
               -1);
         panels[menuScreen].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      }
      showMessage = false;
      showPriceMessage = false;
      switch (menuScreen) {
      case 27:
         // scrolledUp records whether the panel has not scrolled past content plus view height.
         // Each change rebuilds the commands, adding command 1 only while it is true. sirenPlaying
         // holds the last state, so the commands are rebuilt once per change.
         if (panels[menuScreen].scrollY > panels[menuScreen].contentHeight + panels[menuScreen].viewHeight) {
            scrolledUp = false;
         } else {
            scrolledUp = true;
         }
         if (sirenPlaying != scrolledUp && paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 1] < unlockPriceA) {
            sirenPlaying = scrolledUp;
            if (scrolledUp) {
               Platform.clearCommands();
               Platform.addCommand(5, 0);
               Platform.addCommand(1, 0);
               break;
            }
            Platform.clearCommands();
            Platform.addCommand(5, 0);
         }
         break;
      case 31:
         // A bought level that is still uncleared is recorded as state 4 with score 500 and saved.
         // After that the condition no longer holds.
         if (levelBought[currentLevel] && levelStates[currentLevel] <= 1) {
            levelScores[currentLevel] = 500;
            levelStates[currentLevel] = 4;
            saveGame();
         }
         break;
      default:
         break;
      }
      int[] result = panels[menuScreen].update(DChocMIDlet.getInstance().getFrameTime());
      if (currentScreen == 0 && menuScreen != 1 && menuScreen != 0 && menuScreen != 4 && menuScreen != 20 && menuScreen != 6
            && menuScreen != 5 && menuScreen != 26 && menuScreen != 24 && menuScreen != 25 && menuScreen != 3 && menuScreen != 27
            && menuScreen != 30 && menuScreen != 31 && menuScreen != 28 && menuScreen != 29 && pendingMenuScreen == -1
            && stateValues[0] == 1) {
         ScreenTransition.play(131073, -1, false);
      }
      if (result != null) {
         if (result[0] == 1) {
            int action;
            // Actions 1 to 32 open that menu with its first item selected. Larger values are
            // actions handled below.
            if ((action = result[1]) > 0 && action < 33) {
               showMenu(action);
               if (panels[action] != null) {
                  panels[action].select(0);
               }
            }
            if (action == 103) {
               pendingScreen = 15;
            }
            if (action == 104) {
               gameCenterOpen = false;
               pendingScreen = 16;
               gameStarted = true;
               saveSettings();
            }
            if (action == 111 && promptScreen.handleKey(4)) {
               stateValues[6] = 0;
               stateValues[7] = 2;
               pendingScreen = 18;
            }
            if (action == 109) {
               pendingScreen = 1;
            }
            // Action 106 applies option 3's volume, plays a sound and sets stateValues[3]. Leaving
            // menus 4 or 5 then goes through screen 17, which saves the settings.
            if (action == 106) {
               ListPanel panel;
               Platform.applyVolume((panel = panels[menuScreen]).getValue(3));
               Platform.setVolume(panel.getValue(3));
               ScreenTransition.play(131074, 1, false);
               stateValues[3] = 1;
               refreshSoundItems();
            }
            if (action == 102) {
               // Play chooses its destination: the intro (3) if level 1 was never reached, the
               // skill menu when the next threshold is met, otherwise the map. Example:
               // upgradeLevel 1 with 16 stars meets threshold 15 and goes to screen 20. If the
               // prompt intercepts, screen 18 runs first and popupFlag makes it load the
               // destination.
               if (promptScreen.handleKey(3)) {
                  popupFlag = true;
                  if (levelStates[1] == 0) {
                     stateValues[6] = 3;
                  } else if (canUpgrade() && getUpgradeStarThreshold() <= starCount) {
                     stateValues[6] = 20;
                  } else {
                     stateValues[6] = 13;
                  }
                  pendingScreen = 18;
               } else if (levelStates[1] == 0) {
                  beginLoadState(3);
               } else if (canUpgrade() && getUpgradeStarThreshold() <= starCount) {
                  beginLoadState(20);
               } else {
                  beginLoadState(13);
               }
            }
            if (action == 112) {
               beginLoadState(1004);
            }
            // Action 114 opens the shop only after the level unlock; otherwise it shows notice
            // menu 32. Action 119 stops audio and opens the GameCenterUrl application property,
            // printing any error.
            switch (action) {
            case 114:
               if (!allLevelsUnlocked) {
                  showMenu(32);
                  break;
               }
               beginLoadState(1004);
               break;
            case 116:
               gameCenterOpen = true;
               break;
            case 117:
            case 118:
               scoreUploader.openCommunity();
               break;
            case 119:
               try {
                  Platform.stopAudio();
                  DChocMIDlet.openUrl(DChocMIDlet.getInstance().getAppProperty("GameCenterUrl"));
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println("Opne QQcenter error");
                  break;
               }
            case 120:
               // Action 120 starts a level-unlock payment only when not yet unlocked, when the
               // provider is idle and when the count is below the price. Fee mode calls sendSms
               // with the stored parameters, the other mode calls requestPayment, and the outcome
               // arrives in onPaymentResult.
               if (!allLevelsUnlocked && !paymentProvider.isBusy() && paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 3] < unlockPriceA) {
                  if (PaymentConfig.feeMode) {
                     paymentProvider.sendSms(paymentParamA, paymentParamB);
                  } else {
                     paymentProvider.requestPayment(2, "01", "01");
                  }
                  System.currentTimeMillis();
                  messageText = "\u6b63\u5728\u53d1\u9001.";
                  showMessage = true;
                  Platform.clearCommands();
               }
               break;
            case 121:
               scoreUploader.close();
               break;
            case 122:
            case 123:
               // Actions 122 and 123 read the user info in states 1, 3 and 4 and restore the
               // upload command labels.
               switch (uploadState) {
               case 1: {
                  scoreUploader.client.getUserInfo();
                  break;
               }
               case 3: {
                  scoreUploader.client.getUserInfo();
                  break;
               }
               case 4: {
                  scoreUploader.client.getUserInfo();
                  break;
               }
               default:
                  break;
               }
               Platform.setCommandLabel(1, "\u4e0a\u4f20\u79ef\u5206", null);
               Platform.setCommandLabel(11, "\u8fd4\u56de", null);
               break;
            default:
               break;
            }
            // Action 113 remembers previousScreen in returnScreen and opens menu 26. The cancel
            // command of menu 26 restores that screen.
            if (action == 113) {
               if (stateValues[3] == 1) {
                  stateValues[4] = 1001;
                  startTransition(previousScreen, -1);
               }
               returnScreen = previousScreen;
               showMenu(26);
            }
            // Action 108 resumes previousScreen. After a volume change it goes through screen 17,
            // so the settings are saved first.
            if (action == 108) {
               if (stateValues[3] == 1) {
                  startTransition(previousScreen, -1);
               } else {
                  pendingScreen = previousScreen;
               }
            }
         }
         if (result[0] == 0) {
            int action;
            // Command 5 returns to backScreens[menuScreen]. Menus 4 and 5 with a pending volume
            // change go through screen 17. Leaving menu 5 also re-requests the menu transition.
            if ((action = result[1]) == 5) {
               if (menuScreen != 4 && menuScreen != 5 || stateValues[3] != 1) {
                  showMenu(backScreens[menuScreen]);
               } else {
                  startTransition(0, backScreens[menuScreen]);
               }
               if (menuScreen == 5) {
                  stateValues[0] = 1;
               }
            }
            // Command 13 quits toward the main menu: from the shop through confirm menu 25, from
            // either play mode through confirm menu 24, and otherwise directly with a transition
            // to menu 2.
            if (action == 13) {
               messageState = 0;
               messageTimer = 0;
               directionHint = false;
               if (previousScreen == 1004) {
                  returnScreen = previousScreen;
                  showMenu(25);
               } else if (previousScreen != 1001 && previousScreen != 1002) {
                  stateValues[0] = 1;
                  startTransition(0, 2);
               } else {
                  returnScreen = previousScreen;
                  showMenu(24);
               }
            }
            switch (menuScreen) {
            // Menu 1: action 2 keeps sound on, raising volume 0 to 3; any other action mutes. Both
            // then transition to menu 2.
            case 1:
               if (action == 2) {
                  if (Platform.getVolume() == 0) {
                     Platform.setVolume(3);
                  }
               } else {
                  Platform.setVolume(0);
               }
               startTransition(0, 2);
               return;
            case 2:
               if (action == 6) {
                  showMenu(3);
                  return;
               }
               break;
            case 3:
               if (action == 2) {
                  gameCenterOpen = true;
                  pendingScreen = 16;
                  return;
               }
               showMenu(2);
               return;
            case 7:
               if (action == 1) {
                  showMenu(5);
               }
               break;
            case 9:
               if (action == 5) {
                  showMenu(backScreens[menuScreen]);
                  return;
               }
               break;
            case 10:
               if (action == 5) {
                  rebuildLevelMenu();
                  return;
               }
               break;
            case 20:
               // Menu 20 confirms a reset: 7 cancels, and 2 resets, saves and returns to menu 5.
               if (action == 7) {
                  showMenu(backScreens[menuScreen]);
                  return;
               }
               if (action == 2) {
                  resetProgress();
                  saveGame();
                  showMenu(5);
                  return;
               }
               break;
            case 24:
            case 25:
               // Menus 24 and 25: 7 cancels and restores previousScreen from returnScreen, and 2
               // quits to menu 2.
               if (action == 7) {
                  showMenu(backScreens[menuScreen]);
                  previousScreen = returnScreen;
                  rebuildLevelMenu();
                  return;
               }
               if (action == 2) {
                  stateValues[0] = 1;
                  startTransition(0, 2);
                  return;
               }
               break;
            case 26:
               // Menu 26: 2 reloads play mode 1001 from the start.
               if (action == 7) {
                  showMenu(backScreens[menuScreen]);
                  previousScreen = returnScreen;
                  rebuildLevelMenu();
                  return;
               }
               if (action == 2) {
                  beginLoadState(1001);
                  return;
               }
               break;
            case 27:
               // Command 1 on menu 27 starts the level-unlock purchase as purchaseType 1, under
               // the same idle and count checks as action 120.
               if (action == 1 && action == 1 && !paymentProvider.isBusy() && paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 3] < unlockPriceA) {
                  purchaseType = 1;
                  if (PaymentConfig.feeMode) {
                     paymentProvider.sendSms(paymentParamA, "PAYCODE_PLACEHOLDER_2");
                  } else {
                     paymentProvider.requestPayment(2, "01", "01");
                  }
                  System.currentTimeMillis();
                  messageText = "\u6b63\u5728\u53d1\u9001.";
                  showMessage = true;
                  Platform.clearCommands();
               }
               if (action == 5) {
                  beginLoadState(13);
                  return;
               }
               break;
            case 28:
               // From state 1, command 1 requests data when the user status is 1, queues a fixed
               // message, uploads starCount, relabels the commands and moves to state 3. State 3
               // uploads again and returns to state 1. State 2 only moves to 3, and state 4
               // retries. A later callback can replace the queued text.
               if (action == 1) {
                  pendingCoins = starCount;
                  switch (uploadState) {
                  case 1:
                     if (scoreUploader.client.getUserInfo() != null && scoreUploader.client.getUserInfo().status == 1) {
                        scoreUploader.client.requestData(1002);
                     }
                     messageText = "\u79ef\u5206\u4e0a\u4f20\u5931\u8d25\uff01";
                     showMessage = true;
                     scoreUploader.upload(pendingCoins, "");
                     uploadState = 3;
                     Platform.setCommandLabel(1, "\u91cd\u65b0\u4e0a\u4f20", null);
                     Platform.setCommandLabel(5, "\u53d6\u6d88\u4e0a\u4f20", null);
                     return;
                  case 2:
                     uploadState = 3;
                     return;
                  case 3:
                     Platform.setCommandLabel(1, "\u4e0a\u4f20\u79ef\u5206", null);
                     Platform.setCommandLabel(5, "\u8fd4\u56de", null);
                     if (scoreUploader.client.getUserInfo() != null && scoreUploader.client.getUserInfo().status == 1) {
                        scoreUploader.client.requestData(1002);
                     }
                     scoreUploader.upload(pendingCoins, "");
                     uploadState = 1;
                     return;
                  case 4:
                     scoreUploader.retry();
                     break;
                  default:
                     break;
                  }
                  return;
               }
               // Command 5 leaves the upload menu: it restores the labels, closes the uploader in
               // state 4, and finishes the level with mode 2 on bonus levels and mode 1 otherwise.
               if (action == 5) {
                  switch (uploadState) {
                  case 1: {
                     scoreUploader.client.getUserInfo();
                     break;
                  }
                  case 3: {
                     scoreUploader.client.getUserInfo();
                     break;
                  }
                  case 4: {
                     scoreUploader.client.getUserInfo();
                     scoreUploader.close();
                     break;
                  }
                  default:
                     break;
                  }
                  Platform.setCommandLabel(1, "\u786e\u5b9a", null);
                  Platform.setCommandLabel(5, "\u8fd4\u56de", null);
                  if (bonusMode) {
                     finishLevel(2);
                     return;
                  }
                  finishLevel(1);
                  return;
               }
               break;
            case 29:
               if (action == 1) {
                  scoreUploader.openCommunity();
                  return;
               }
               break;
            case 30:
               // Command 1 on menu 30 starts the skill-upgrade purchase as purchaseType 3 when the
               // provider is idle and the count is below unlockPriceB.
               if (action == 1 && !paymentProvider.isBusy() && paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 1] < unlockPriceB) {
                  purchaseType = 3;
                  if (PaymentConfig.feeMode) {
                     paymentProvider.sendSms(paymentParamA, "PAYCODE_PLACEHOLDER_3");
                  } else {
                     paymentProvider.requestPayment(2, "15", "03");
                  }
                  System.currentTimeMillis();
                  messageText = "\u6b63\u5728\u53d1\u9001.";
                  showMessage = true;
                  Platform.clearCommands();
                  return;
               }
               break;
            case 31:
               // Command 1 on menu 31: a cleared level that was not bought only shows a message
               // and keeps command 5; a bought level sets levelPurchased; otherwise purchaseType 2
               // starts if the provider is idle.
               if (action == 1) {
                  Platform.clearCommands();
                  if (levelStates[currentLevel] > 1 && !levelBought[currentLevel]) {
                     messageText = "\u672c\u5173\u5df2\u7ecf\u901a\u8fc7\uff0c\u4e0d\u7528\u518d\u8d2d\u4e70\uff01";
                     showMessage = true;
                     Platform.addCommand(5, 0);
                  } else if (levelBought[currentLevel]) {
                     levelPurchased = true;
                     Platform.addCommand(5, 0);
                  } else if (!paymentProvider.isBusy()) {
                     purchaseType = 2;
                     if (PaymentConfig.feeMode) {
                        paymentProvider.sendSms(paymentParamA, "PAYCODE_PLACEHOLDER_4");
                     } else {
                        paymentProvider.requestPayment(1, "16", "02");
                     }
                     System.currentTimeMillis();
                     messageText = "\u6b63\u5728\u53d1\u9001.";
                     showMessage = true;
                  }
               }
               if (action == 5) {
                  // Back after a purchase: levels above index 4 with at least one star go to
                  // upload menu 28, and other levels go to the map. Without a purchase, command 5
                  // does nothing here.
                  if (levelPurchased) {
                     levelPurchased = false;
                     if (currentLevel > 4 && starCount > 0) {
                        showMenu(28);
                        break;
                     }
                     beginLoadState(13);
                  }
                  return;
               }
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Loader for screen 1. It runs one stage per call, and the counter goes 0, 25, 50, 75, 80, 100
    * and doubles as the progress bar value. Stage 25 loads splash images and menu art. Stage 50
    * reads saves and builds the main menu. Stage 75 builds panels, reads the resource id table,
    * sets up levels and loads character images. Stage 80 requests splash screen 2.
    */
   private static final void loadStartup(int elapsed) {
      if (elapsed > 0) {
         screenTimer += elapsed;
      }
      if (stateValues[1] == 0) {
         stateValues[1] = 25;
         return;
      }
      if (stateValues[1] == 25) {
         loadingText = Platform.getText(10);
         loadingImages[0] = Platform.loadImage(65539);
         loadingImages[1] = Platform.loadImage(65540);
         loadingImages[3] = Platform.loadImage(65541);
         loadingImages[4] = Platform.loadImage(65542);
         loadingImages[5] = Platform.loadImage(65543);
         stateValues[0] = 1;
         if (particles == null) {
            (effectFrames = new Ball[4][])[0] = Sprite.loadFrameSet(131103);
            effectFrames[1] = Sprite.loadFrameSet(131086);
            effectFrames[2] = Sprite.loadFrameSet(131146);
            effectFrames[3] = Sprite.loadFrameSet(131131);
         }
         if (menuIcons == null) {
            (menuIcons = new Sprite[20])[0] = createIcon(131085);
            menuIcons[1] = createIcon(131135);
            menuIcons[2] = createIcon(131083);
            menuIcons[3] = createIcon(131144);
            menuIcons[4] = createIcon(131143);
            menuIcons[5] = createIcon(131097);
            menuIcons[6] = createIcon(131104);
            menuIcons[7] = createIcon(131140);
            menuIcons[8] = createIcon(131108);
            menuIcons[9] = createIcon(131091);
            menuIcons[10] = createIcon(131116);
            menuIcons[11] = createIcon(131111);
            menuIcons[12] = createIcon(131114);
            menuIcons[13] = createIcon(131121);
            menuIcons[14] = createIcon(131139);
            menuIcons[15] = createIcon(131096);
            menuIcons[16] = createIcon(131136);
            menuIcons[17] = createIcon(131122);
            menuIcons[18] = createIcon(131153);
            menuIcons[19] = createIcon(131154);
         }
         if (particles == null) {
            particles = new Sprite[5];
         }
         stateValues[1] = 50;
         return;
      }
      if (stateValues[1] == 50) {
         // The arrays are sized by GameWorld.levelCount before the records are read, so the saved
         // layout must match the current level count.
         levelStates = new byte[GameWorld.levelCount];
         levelScores = new int[GameWorld.levelCount];
         tipShown = new boolean[33];
         levelBought = new boolean[GameWorld.levelCount];
         byte[] saveData = Platform.loadRecord("g2");
         byte[] boughtData;
         if ((boughtData = Platform.loadRecord("qq2")) != null) {
            try {
               ByteArrayInputStream stream = new ByteArrayInputStream(boughtData);
               DataInputStream in = new DataInputStream(stream);
               for (int i = 0; i < levelBought.length; i++) {
                  levelBought[i] = in.readBoolean();
               }
            } catch (Exception e) {
               System.out.println("recode error");
            }
         }
         loaded: {
            // The labelled block leaves on a successful read. A missing record, or any read error
            // such as a record that is too short, falls through to resetProgress.
            if (saveData != null) {
               try {
                  ByteArrayInputStream stream = new ByteArrayInputStream(saveData);
                  DataInputStream in;
                  playerRank = (in = new DataInputStream(stream)).readByte();
                  starCount = in.readInt();
                  upgradeLevel = in.readInt();
                  skillMask = in.readInt();
                  for (int i = 0; i < levelStates.length; i++) {
                     levelStates[i] = in.readByte();
                  }
                  for (int i = 0; i < levelScores.length; i++) {
                     levelScores[i] = in.readInt();
                  }
                  for (int i = 0; i < tipShown.length; i++) {
                     tipShown[i] = in.readBoolean();
                  }
                  currentLevel = in.readByte();
                  break loaded;
               } catch (Exception e) {}
            }
            resetProgress();
         }
         Platform.releaseCache(4);
         buildMainMenu(false);
         // Opens the neighbours of cleared levels after loading, as on every arrival at the map.
         GameWorld.initProgress();
         inputFlags = 0;
         stateValues[1] = 75;
         return;
      }
      if (stateValues[1] == 75) {
         buildPanels();
         resourceCache = new Ball[147][];
         resourceState = new byte[147];
         resourceIds = new int[147];
         // The id table fills indexes 1 to 146. A read error leaves the remaining ids at 0.
         DataInputStream stream = Platform.openResource(655382);
         try {
            for (int i = 1; i < 147; i++) {
               resourceIds[i] = stream.readInt();
            }
            stream.close();
         } catch (IOException e) {}
         Platform.releaseCache(4);
         GameWorld.initLevels();
         GameWorld.setFrameSprite(new Sprite(Sprite.loadFrameSet(131099), false));
         loadCharacterImages();
         stateValues[1] = 80;
         return;
      }
      if (stateValues[1] == 80) {
         stateValues[1] = 100;
         pendingScreen = 2;
      }
   }

   /**
    * Derives a theme from playerRank − 1 (minimum 0): 0 or 3 gives theme 2, 1 or 4 gives theme 1,
    * and anything else gives 0. For example, playerRank 2 gives theme 1 and loads sets 125 and
    * 126. They are marked 2 so the preloader skips them, though the next beginLoadState releases
    * them again.
    */
   private static void loadCharacterImages() {
      int rank;
      if ((rank = playerRank - 1) < 0) {
         rank = 0;
      }
      int theme;
      if (rank != 0 && rank != 3) {
         if (rank != 1 && rank != 4) {
            theme = 0;
         } else {
            theme = 1;
         }
      } else {
         theme = 2;
      }
      switch (theme) {
      case 0:
         resourceCache[124] = Sprite.loadFrameSet(131172);
         resourceCache[123] = Sprite.loadFrameSet(131173);
         resourceState[124] = 2;
         resourceState[123] = 2;
         break;
      case 1:
         resourceCache[126] = Sprite.loadFrameSet(131184);
         resourceCache[125] = Sprite.loadFrameSet(131183);
         resourceState[126] = 2;
         resourceState[125] = 2;
         break;
      default:
         resourceCache[127] = Sprite.loadFrameSet(131190);
         resourceState[127] = 2;
         break;
      }
      GameWorld.loadTheme(theme);
   }

   /**
    * Sets the target screen and menu for screen 17 and restarts its counter. The switch happens
    * two updates later.
    */
   private static final void startTransition(int screen, int menu) {
      stateValues[4] = screen;
      stateValues[5] = menu;
      stateValues[1] = 0;
      pendingScreen = 17;
   }

   /**
    * Shows the current volume as option 3 of menus 4 and 5, once menu 5 exists.
    */
   private static final void refreshSoundItems() {
      if (panels != null && panels[5] != null) {
         int volume = Platform.getVolume();
         panels[5].setValue(3, volume);
         panels[4].setValue(3, volume);
      }
   }

   /**
    * Writes "s2" as the volume int followed by the gameStarted boolean. Saving is enabled only for
    * this write, then set back to !fromNetwork, and the volume-changed flag is cleared.
    */
   private static final void saveSettings() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      try {
         out.writeInt(Platform.getVolume());
         out.writeBoolean(gameStarted);
      } catch (Exception e) {}
      Platform.setSaveEnabled(true);
      Platform.saveRecord("s2", stream.toByteArray());
      stateValues[3] = 0;
      Platform.setSaveEnabled(!fromNetwork);
   }

   /**
    * Volume defaults to 3 before the record is read, and a failed read keeps the values set up to
    * that point. stateValues[2] is set when a record exists or platform property 7 is present.
    */
   private static final void loadSettings() {
      byte[] data = Platform.loadRecord("s2");
      Platform.setVolume(3);
      if (data != null) {
         try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in;
            int volume;
            Platform.setVolume(volume = (in = new DataInputStream(stream)).readInt());
            Platform.applyVolume(volume);
            gameStarted = in.readBoolean();
         } catch (Exception e) {}
         stateValues[2] = 1;
      }
      if (Platform.getProperty(7) != null) {
         stateValues[2] = 1;
      }
   }

   public final void paint(Graphics g) {
      try {
         switch (currentScreen) {
         case 0:
            // Menus 2 and above get the animated background under the panel; menus 0 and 1 draw
            // the panel alone.
            if (needsRepaint) {
               if (menuScreen >= 2) {
                  drawMenuBackground(g);
               }
               panels[menuScreen].paintAt(g, 0, 0);
               return;
            }
            break;
         case 1:
            // Startup screens run System.gc after each bar frame while loading is under way.
            drawProgressBar(g);
            System.gc();
            return;
         case 2:
            // Splash phases follow screenTimer as described in update; paint picks the image for
            // the current phase.
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (screenTimer > 6000) {
               if (loadingImages[1] != null) {
                  g.drawImage(loadingImages[1], screenWidth >> 1, screenHeight >> 1, 3);
                  return;
               }
               if (loadingImages[3] != null) {
                  g.drawImage(loadingImages[3], screenWidth >> 1, screenHeight >> 1, 3);
                  return;
               }
               String[] lines = ListPanel.wrapText(loadingText, textStyles[0], screenWidth);
               int y = (screenHeight >> 1) - (lines.length * textStyles[0].getTextHeight() >> 1);
               for (int i = 0; i < lines.length; i++) {
                  textStyles[0].drawText(g, lines[i], screenWidth >> 1, y, 17);
                  y += textStyles[0].getTextHeight();
               }
               return;
            }
            if (screenTimer > 0 && screenTimer < 4000) {
               if (loadingImages != null && loadingImages[4] != null) {
                  g.setClip(0, 0, screenWidth, screenHeight);
                  g.setColor(16748544);
                  g.fillRect(0, 0, screenWidth, screenHeight);
                  g.drawImage(loadingImages[4], screenWidth >> 1, screenHeight >> 1, 3);
                  return;
               }
               break;
            }
            if (4000 < screenTimer && screenTimer < 6000) {
               if (loadingImages != null && loadingImages[5] != null) {
                  g.setClip(0, 0, screenWidth, screenHeight);
                  g.drawImage(loadingImages[5], screenWidth >> 1, screenHeight >> 1, 3);
                  return;
               }
               break;
            }
            if (6000 < screenTimer && screenTimer < 8000 && loadingImages != null && loadingImages[0] != null) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(loadingImages[0], screenWidth >> 1, screenHeight >> 1, 3);
               return;
            }
            break;
         case 3:
            g.setColor(5226992);
            g.fillRect(0, 0, screenWidth, screenHeight);
            stageAnims[stageAnimIndex].draw(g, screenWidth >> 1, screenHeight >> 1);
            return;
         case 5:
         case 23:
         case 1000: {
            // The loading bar covers preloading and staged steps together: progress is loadedCount
            // + loadingTick out of preloadTotal + 12. Screen 23 uses its own 0 to 100 counter
            // instead. Example: 30 sets with 10 loaded and tick 0 gives 10/42.
            int progress = loadedCount + loadingTick;
            int total = preloadTotal + 12;
            if (currentScreen == 23) {
               progress = stateValues[1];
               total = 100;
            }
            g.setColor(5226992);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (loadingTarget == 3) {
               g.drawImage(loadingImages[3], screenWidth >> 1, screenHeight >> 1, 3);
            } else if (loadingAnim2 != null) {
               loadingAnim2.setFrame(stateValues[1] % loadingAnim2.getFrameCount());
               loadingAnim2.draw(g, screenWidth >> 1, screenHeight >> 1);
            }
            // On a 240 × 320 screen the bar sits at y 276, and its fill grows up to 189 px wide.
            int barY = screenHeight - (screenHeight >> 3) - 4;
            g.setColor(16777215);
            g.drawRect(25, barY, screenWidth - 50, 4);
            g.setColor(16552004);
            g.fillRect(26, barY + 1, (screenWidth - 50 - 1) * progress / total, 3);
            // Marks the loading screen as drawn, so update may start loading on its next call.
            preloadStarted = true;
            return;
         }
         case 6:
         case 7:
         case 8:
         case 9:
            if (needsRepaint) {
               g.setColor(5226992);
               g.fillRect(0, 0, screenWidth, screenHeight);
               loadingAnim.draw(g, screenWidth >> 1, screenHeight >> 1);
               int centerX = screenWidth >> 1;
               int centerY = screenHeight >> 1;
               int lineCount = loadingLines.length;
               int lineHeight = textStyles[0].getTextHeight() + 2;
               // The text block is centred on the screen: it starts lineHeight × (lineCount / 2)
               // above the middle, and each line is drawn with anchor 65.
               int y = centerY - lineHeight * (lineCount >> 1);
               for (int i = 0; i < lineCount; i++) {
                  textStyles[0].drawText(g, loadingLines[i], centerX, y, 65);
                  y += lineHeight;
               }
               if (currentScreen == 7) {
                  GameWorld.drawPanel(g, panels[17], frameAccum);
               } else if (currentScreen == 6) {
                  GameWorld.drawPanel(g, panels[16], frameAccum);
               } else if (currentScreen == 9) {
                  GameWorld.drawPanel(g, panels[19], frameAccum);
               }
               needsRepaint = false;
               return;
            }
            break;
         case 13:
         case 22:
            if (needsRepaint) {
               // During the reveal, the map is redrawn into the cached background only when
               // flagged. The wipe receives transitionProgress² / 1024, which maps 0 to 512 ms
               // onto 0 to 256 with a slow start; at 256 ms it is 64.
               if (transitionProgress < 512) {
                  if (GameWorld.redrawBackground) {
                     drawMap(GameWorld.backgroundImage.getGraphics());
                     drawStars(GameWorld.backgroundImage.getGraphics());
                     GameWorld.redrawBackground = false;
                  }
                  g.drawImage(GameWorld.backgroundImage, 0, 0, 20);
                  drawWipe(g, transitionProgress * transitionProgress >> 10, 0);
               } else {
                  drawMap(g);
                  if (currentScreen == 13) {
                     drawMessageBox(g);
                  }
                  drawStars(g);
               }
               needsRepaint = false;
               return;
            }
            break;
         case 14:
            return;
         case 15:
            drawGradientBackground(g);
            scoreBoard.paint(g);
            return;
         case 16:
            drawGradientBackground(g);
            MainMenu.drawMenu(g);
            return;
         case 17:
            return;
         case 18:
            drawGradientBackground(g);
            promptScreen.paint(g);
            return;
         case 20: {
            // Screen 20 draws the cached map and redraws it only when flagged, so the skill panel
            // is painted over a still picture.
            if (GameWorld.redrawBackground) {
               drawMap(GameWorld.backgroundImage.getGraphics());
               GameWorld.redrawBackground = false;
            }
            g.drawImage(GameWorld.backgroundImage, 0, 0, 20);
            switch (menuMode) {
            case 2:
               GameWorld.drawPanel(g, null, 1001);
               break;
            case 3:
               GameWorld.drawPanel(g, null, menuTimer);
               break;
            case 4:
               GameWorld.drawPanel(g, null, 10001 - menuTimer);
               break;
            default:
               GameWorld.drawPanel(g, menuRoot, 1001);
               break;
            }
            drawMessageBox(g);
            return;
         }
         case 21:
            if (GameWorld.redrawBackground) {
               drawMenuBackground(GameWorld.backgroundImage.getGraphics());
               GameWorld.redrawBackground = false;
            }
            g.drawImage(GameWorld.backgroundImage, 0, 0, 20);
            GameWorld.drawPanel(g, panels[21], frameAccum);
            return;
         case 24:
            drawProgressBar(g);
            System.gc();
            return;
         case 1001:
            if (needsRepaint) {
               GameLevel.render(g);
               needsRepaint = false;
               return;
            }
            break;
         case 1002:
            if (needsRepaint) {
               GameScene.paint(g);
               needsRepaint = false;
               return;
            }
            break;
         case 1004:
            if (needsRepaint) {
               GameWorld.paintShop(g);
               needsRepaint = false;
               return;
            }
            break;
         default:
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Draws the level map in three passes: paths between linked levels, base sprites under plain
    * levels, then levels and decorations in drawOrder with the walker slipped in by y. Without map
    * sprites it fills a flat colour.
    */
   private static void drawMap(Graphics g) {
      if (objectSprites == null) {
         g.setColor(5232383);
         g.fillRect(0, 0, screenWidth, screenHeight);
         return;
      }
      int viewX = cameraX >> 16;
      int viewY = cameraY >> 16;
      GameWorld.drawTerrain(g, 0, screenWidth, screenHeight, viewX, viewY);
      int halfPathW = 5;
      int halfPathH = 5;
      int pathW = 10;
      int pathH = 10;
      int stepY = 0;
      int stepX = 0;
      // pathW and pathH are twice the tile size and serve the visibility test; stepX and stepY are
      // the tile advance along a path.
      if (objectSprites != null) {
         pathW = (halfPathW = objectSprites[9].getWidth()) << 1;
         stepY = objectSprites[9].getHeight();
         stepX = objectSprites[7].getWidth();
         pathH = (halfPathH = objectSprites[7].getHeight()) << 1;
      }
      // paths between neighbouring levels
      for (int level = 1; level < GameWorld.levelCount; level++) {
         if (GameWorld.levels[level] != null) {
            // Only levels whose column 5 is below playerRank are shown. Column 7 links to the
            // neighbour drawn horizontally and column 8 to the one drawn vertically.
            if (GameWorld.levels[level][5] < playerRank) {
               int px = GameWorld.levels[level][0] - viewX;
               int py = GameWorld.levels[level][1] - viewY;
               for (int link = 7; link <= 8; link++) {
                  if (GameWorld.levels[level][link] > 0 && GameWorld.levels[GameWorld.levels[level][link]] != null) {
                     boolean startVisible = GameWorld.intersects(0, 0, screenWidth, screenHeight, px - halfPathW, py - halfPathH, pathW, pathH);
                     int spanX;
                     int spanY;
                     boolean visible;
                     if (link == 8) {
                        spanX = 1;
                        // The span is the neighbour's world coordinate minus this level's, because
                        // py + viewY is this level's world y.
                        spanY = GameWorld.levels[GameWorld.levels[level][link]][1] - py - viewY;
                        visible = startVisible | GameWorld.intersects(0, 0, screenWidth, screenHeight, px - halfPathW, py + spanY - halfPathH, pathW, pathH);
                     } else {
                        spanX = GameWorld.levels[GameWorld.levels[level][link]][0] - px - viewX;
                        spanY = 1;
                        visible = startVisible | GameWorld.intersects(0, 0, screenWidth, screenHeight, px + spanX - halfPathW, py - halfPathH, pathW, pathH);
                     }
                     if (visible) {
                        // When both ends have been reached (state not 0), tiles 7 and 9 are used;
                        // otherwise tiles 8 and 10. Clipping to the span trims the last tile.
                        if (levelStates[level] != 0 && levelStates[GameWorld.levels[level][link]] != 0) {
                           if (link == 7) {
                              g.setClip(px, 0, spanX, screenHeight);
                              for (int x = px; x < px + spanX; x += stepX) {
                                 objectSprites[7].draw(g, x, py);
                              }
                              continue;
                           }
                           g.setClip(0, py, screenWidth, spanY);
                           for (int y = py; y < py + spanY; y += stepY) {
                              objectSprites[9].draw(g, px, y);
                           }
                           continue;
                        }
                        if (link == 7) {
                           g.setClip(px, 0, spanX, screenHeight);
                           for (int x = px; x < px + spanX; x += stepX) {
                              objectSprites[8].draw(g, x, py);
                           }
                           continue;
                        }
                        g.setClip(0, py, screenWidth, spanY);
                        for (int y = py; y < py + spanY; y += stepY) {
                           objectSprites[10].draw(g, px, y);
                        }
                     }
                  }
               }
            }
         }
      }
      // drawOrder has levelCount + 20 entries, and index 0 is skipped.
      int orderCount = GameWorld.levelCount + 20;
      g.setClip(0, 0, screenWidth, screenHeight);
      for (int i = 1; i < orderCount; i++) {
         int level;
         // Plain levels (column 4 equal to 0) other than 61 get sprite 0, drawn under everything
         // else.
         if ((level = GameWorld.drawOrder[i]) < 256 && GameWorld.levels[level] != null && GameWorld.levels[level][5] < playerRank && levelStates[level] != 0) {
            int x = GameWorld.levels[level][0] - viewX;
            int y = GameWorld.levels[level][1] - viewY;
            if (GameWorld.levels[level][4] == 0 && level != 61 && GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[0])) {
               objectSprites[0].draw(g, x, y);
            }
         }
      }
      // The walker is drawn 11 px right of and 5 px below its map position.
      int walkerScreenX = (walkerX - cameraX >> 16) + 11;
      int walkerScreenY = (walkerY - cameraY >> 16) + 1 + 4;
      int walkerDrawn = 0;
      int lastY = 0;
      // Level 61 is drawn with sprite 15 whenever it is on screen, whatever its state.
      int homeX = GameWorld.levels[61][0] - viewX;
      int homeY = GameWorld.levels[61][1] - viewY;
      if (objectSprites[15] != null && GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, homeX, homeY, objectSprites[15])) {
         objectSprites[15].draw(g, homeX, homeY);
      }
      // levels and decorations sorted by y, with the walker drawn in between
      for (int i = 1; i < orderCount; i++) {
         int entry;
         // Entries of 256 and above index triples in GameWorld.decorations, holding type, x and y.
         // Type 0 is skipped, and type t draws obstacleSprites[t − 1].
         if ((entry = GameWorld.drawOrder[i]) >= 256) {
            int offset = (entry - 256) * 3;
            if (GameWorld.decorations[offset] != 0) {
               int x = GameWorld.decorations[offset + 1] - viewX;
               int y = GameWorld.decorations[offset + 2] - viewY;
               // The walker is drawn just before the first entry lying below it, that is when
               // lastY ≤ walker y < this entry's y.
               if (walkerDrawn == 0 && walkerAnim != null && lastY <= walkerScreenY && y > walkerScreenY) {
                  walkerAnim.draw(g, walkerScreenX, walkerScreenY);
                  walkerDrawn = 1;
               }
               lastY = y;
               if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, obstacleSprites[GameWorld.decorations[offset] - 1])) {
                  obstacleSprites[GameWorld.decorations[offset] - 1].draw(g, x, y);
               }
            }
         } else if (GameWorld.levels[entry] != null && GameWorld.levels[entry][5] < playerRank && GameWorld.levels[entry][4] != 0) {
            int x = GameWorld.levels[entry][0] - viewX;
            int y = GameWorld.levels[entry][1] - viewY;
            // Sprite by state: state 0 uses sprite 3, or 13 for type 3. State 1 uses sprite 2, or
            // 13 for types 2 and 3. Cleared type-2 levels use sprites 13 and 11, other cleared
            // levels sprite 4. States 2 to 4 of levels that are not type 3 add sprite 6 at frame
            // state − 1, which is frames 1 to 3 for 1 to 3 stars.
            switch (levelStates[entry]) {
            case 0:
               if (GameWorld.levels[entry][4] == 3) {
                  if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[13])) {
                     objectSprites[13].draw(g, x, y);
                  }
                  break;
               }
               if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[3])) {
                  objectSprites[3].draw(g, x, y);
               }
               break;
            case 1:
               if (GameWorld.levels[entry][4] == 2) {
                  if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[13])) {
                     objectSprites[13].draw(g, x, y);
                  }
                  break;
               }
               if (GameWorld.levels[entry][4] == 3) {
                  if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[13])) {
                     objectSprites[13].draw(g, x, y);
                  }
                  break;
               }
               if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[2])) {
                  objectSprites[2].draw(g, x, y);
               }
               break;
            case 2:
            case 3:
            case 4:
            case 5:
               if (GameWorld.levels[entry][4] == 2) {
                  if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[13])) {
                     objectSprites[13].draw(g, x, y);
                  }
                  if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[11])) {
                     objectSprites[11].draw(g, x, y);
                  }
               } else if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[4])) {
                  objectSprites[4].draw(g, x, y);
               }
               if (GameWorld.levels[entry][4] != 3 && levelStates[entry] >= 2 && levelStates[entry] <= 4) {
                  objectSprites[6].setFrame(levelStates[entry] - 1);
                  if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[6])) {
                     objectSprites[6].draw(g, x, y);
                  }
               }
               break;
            default:
               break;
            }
            // Type-3 levels add sprite 12 once cleared and sprite 14 before that.
            if (GameWorld.levels[entry][4] == 3) {
               if (levelStates[entry] != 1 && levelStates[entry] != 0) {
                  if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[12])) {
                     objectSprites[12].draw(g, x, y);
                  }
               } else if (GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[14])) {
                  objectSprites[14].draw(g, x, y);
               }
            }
            if (entry != 61 && GameWorld.levels[entry][4] == 2 && GameWorld.isOnScreen(0, 0, screenWidth, screenHeight, x, y, objectSprites[11])) {
               objectSprites[11].draw(g, x, y);
            }
            if (walkerDrawn == 0 && walkerAnim != null && lastY <= walkerScreenY && y > walkerScreenY) {
               walkerAnim.draw(g, walkerScreenX, walkerScreenY);
               walkerDrawn = 1;
            }
            lastY = y;
         }
      }
      // If no entry lay below the walker, it is drawn last, on top of everything.
      if (walkerDrawn == 0 && walkerAnim != null) {
         walkerAnim.draw(g, walkerScreenX, walkerScreenY);
      }
   }

   private static void drawGradientBackground(Graphics g) {
      ListPanel.fillGradient(g, 0, 0, screenWidth, screenHeight, 16746538, 16774535, 10);
   }

   /**
    * The horizon sits at four fifths of the screen height. Flat sky fills the area above horizon −
    * 110 and flat ground the area below horizon + 110, with 137-pixel gradients starting at
    * horizon − 110 and at the horizon. Two layers scroll left, one width every 4000 and 10000 ms;
    * for example, layerWidth 100 at globalTime 1000 starts the first layer at x −25.
    */
   private static void drawMenuBackground(Graphics g) {
      int horizon;
      int skyBottom;
      if ((skyBottom = (horizon = screenHeight - screenHeight / 5) - 110) > 0) {
         g.setColor(GameWorld.skyColors[0]);
         g.fillRect(0, 0, screenWidth, skyBottom);
      }
      int groundTop;
      if ((groundTop = horizon + 110) < screenHeight) {
         g.setColor(GameWorld.skyColors[3]);
         g.fillRect(0, groundTop, screenWidth, screenHeight - groundTop);
      }
      ListPanel.fillGradient(g, 0, skyBottom, screenWidth, 137, GameWorld.skyColors[0], GameWorld.skyColors[1], 5);
      ListPanel.fillGradient(g, 0, horizon, screenWidth, 137, GameWorld.skyColors[2], GameWorld.skyColors[3], 5);
      int layerWidth = GameWorld.groundLayers[0].getWidth();
      int layerOffset = GameWorld.groundLayers[0].getOffsetX();
      int x;
      // Steps x forward until the first tile overlaps the left edge. The next loop then tiles
      // until past the right edge, allowing for the layer's x offset.
      for (x = -layerWidth * (globalTime % 4000) / 4000; x + layerWidth < 0; x += layerWidth) {}
      for (; x - layerOffset < screenWidth; x += layerWidth) {
         GameWorld.groundLayers[0].draw(g, x, horizon);
      }
      if (GameWorld.groundLayers[1] != null) {
         int x2;
         for (x2 = -layerWidth * (globalTime % 10000) / 10000; x2 + layerWidth < 0; x2 += layerWidth) {}
         for (; x2 - layerOffset < screenWidth; x2 += layerWidth) {
            GameWorld.groundLayers[1].draw(g, x2, horizon);
         }
      }
      // Particles are drawn from their 16.16 positions, so each is shifted down to pixels.
      if (particleCount > 0) {
         for (int i = 0; i < particles.length; i++) {
            if (particles[i] != null) {
               particles[i].draw(g, particles[i].x >> 16, particles[i].y >> 16);
            }
         }
      }
   }

   /**
    * Draws the startup bar: half the screen wide, centred, filled by stateValues[1] out of 100. On
    * a 240-px screen it starts at x 60 and fills up to 117 px.
    */
   private static final void drawProgressBar(Graphics g) {
      screenWidth = Platform.getScreenWidth();
      screenHeight = Platform.getScreenHeight();
      int barWidth = screenWidth / 2;
      int barX = screenWidth / 4;
      int barY = screenHeight - 6 >> 1;
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (stateValues[1] <= 100) {
         g.setColor(0);
         g.drawRect(barX, barY, barWidth, 6);
         g.fillRect(barX + 2, barY + 2, (barWidth - 3) * stateValues[1] / 100, 3);
      }
   }

   /**
    * Defines the command ids that onKey, the panels and updateMapCommands refer to, each with a
    * text id and a final type argument. Command 9 also gets image 65544.
    */
   private static final void registerCommands() {
      Platform.defineCommand(1, 51, null, 0);
      Platform.defineCommand(0, 53, null, 0);
      Platform.defineCommand(2, 54, null, 0);
      Platform.defineCommand(5, 55, null, 2);
      Platform.defineCommand(6, 56, null, 3);
      Platform.defineCommand(14, 24, null, 0);
      Platform.defineCommand(7, 57, null, 2);
      Platform.defineCommand(9, 58, Platform.loadImage(65544), 2);
      Platform.defineCommand(13, 59, null, 2);
      Platform.defineCommand(200, 26, null, 0);
      Platform.defineCommand(201, 9, null, 0);
      Platform.defineCommand(202, 47, null, 0);
      Platform.defineCommand(203, 114, null, 2);
      Platform.defineCommand(204, 25, null, 0);
      Platform.defineCommand(205, 27, null, 0);
   }

   /**
    * Rebuilds main menu 2 and the fixed menus 3, 4, 5, 22 and 27 to 32, creating the panel array
    * and score board if they are missing. Menu 2's last arguments are the actions that updateMenu
    * handles, or menu indexes below 33. When withPanels is true it also runs buildPanels.
    */
   private static final void buildMainMenu(boolean withPanels) {
      if (panels == null) {
         panels = new ListPanel[33];
      }
      if (scoreBoard == null) {
         scoreBoard = Platform.createScoreBoard();
      }
      panels[2] = new ListPanel();
      panels[2].setLayout(0, 15, 0);
      if (loadingImages[3] != null) {
         panels[2].setTitle(null, loadingImages[3], 1);
      } else {
         panels[2].setTitle(Platform.getText(10), loadingImages[3], 1);
      }
      panels[2].setSoftkey(0, 0);
      panels[2].setSoftkey(6, 1);
      String promptLabel;
      // The prompt item appears only when promptScreen supplies a label for it.
      if ((promptLabel = promptScreen.getLabel()) != null) {
         panels[2].addIconItem(0, 0, promptLabel, menuIcons[2], 111);
      }
      panels[2].addIconItem(2, 0, Platform.getText(11), menuIcons[10], 102);
      panels[2].addIconItem(3, 0, Platform.getText(21), menuIcons[17], 114);
      panels[2].addIconItem(8, 0, Platform.getText(13), menuIcons[3], 10);
      panels[2].addIconItem(4, 0, Platform.getText(14), menuIcons[13], 5);
      panels[2].addIconItem(5, 0, scoreBoard.getTitle(), menuIcons[7], 103);
      // Action 104 is offered only when platform property 5 exists: as item 1, blinking, before
      // the game has started, and as item 6 afterwards.
      if (!gameStarted && Platform.getProperty(5) != null) {
         panels[2].addIconItem(1, 0, Platform.getText(37), menuIcons[2], 104);
         panels[2].setBlink(1, new int[]{300, 200, 300, 200, 1000, 200});
      }
      if (gameStarted && Platform.getProperty(5) != null) {
         panels[2].addIconItem(6, 0, Platform.getText(37), menuIcons[2], 104);
      }
      panels[2].addIconItem(9, 0, Platform.getText(20), menuIcons[0], 22);
      panels[2].addIconItem(13, 0, "QQ\u793e\u533a", menuIcons[0], 117);
      panels[2].addIconItem(14, 0, "QQ\u79ef\u5206\u699c", menuIcons[0], 29);
      panels[2].addIconItem(12, 0, "QQ\u6e38\u620f\u4e2d\u5fc3", menuIcons[0], 119);
      panels[2].setItemSpacing(10);
      panels[2].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[2].select(0);
      panels[3] = new ListPanel();
      panels[3].setLayout(1, 1, 3);
      panels[3].setSoftkey(2, 0);
      panels[3].setSoftkey(7, 1);
      panels[3].addItem(0, 1, Platform.getText(19), (Image[]) null, -1);
      panels[3].setTitle(Platform.getText(56), (Image) null, 1);
      panels[3].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      if (panels[4] == null) {
         panels[4] = new ListPanel();
      }
      rebuildLevelMenu();
      panels[5] = new ListPanel();
      backScreens[5] = 2;
      panels[5].setLayout(0, 12, 0);
      panels[5].setSoftkey(0, 0);
      panels[5].setSoftkey(5, 1);
      panels[5].setTitle(Platform.getText(14), (Image) null, 1);
      addOptionItems(panels[5]);
      panels[5].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[27] = new ListPanel();
      panels[27].setLayout(1, 1, 0);
      panels[27].setTitle("\u5f00\u542f\u5173\u5361", (Image) null, 1);
      panels[27].addItem(0, 1, Platform.getText(PaymentConfig.feeMode ? 4 : 5), (Image[]) null, -1);
      panels[27].setSoftkey(1, 0);
      panels[27].setSoftkey(5, 1);
      backScreens[27] = 2;
      panels[27].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[29] = new RankingPanel();
      panels[29].setLayout(1, 1, 0);
      panels[29].setTitle("\u79ef\u5206\u6392\u884c\u699c", (Image) null, 1);
      panels[29].addItem(0, 1, "\u65e0\u6392\u884c\u699c\u6570\u636e", (Image[]) null, -1);
      panels[29].setSoftkey(1, 0);
      panels[29].setSoftkey(5, 1);
      backScreens[29] = 2;
      panels[29].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[28] = new ListPanel();
      panels[28].setLayout(1, 1, 0);
      panels[28].setTitle("QQ\u79ef\u5206\u4e0a\u4f20", (Image) null, 1);
      panels[28].addItem(0, 1, Platform.getText(3), (Image[]) null, -1);
      panels[28].setSoftkey(1, 0);
      panels[28].setSoftkey(5, 1);
      backScreens[28] = 2;
      panels[28].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[30] = new ListPanel();
      panels[30].setLayout(1, 1, 0);
      panels[30].setTitle("\u5feb\u901f\u5347\u7ea7", (Image) null, 1);
      panels[30].addItem(0, 1, Platform.getText(7), (Image[]) null, -1);
      panels[30].setSoftkey(1, 0);
      panels[30].setSoftkey(5, 1);
      backScreens[30] = 4;
      panels[30].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[31] = new ListPanel();
      panels[31].setLayout(1, 1, 0);
      panels[31].setTitle("\u5feb\u901f\u901a\u5173", (Image) null, 1);
      panels[31].addItem(0, 1, Platform.getText(6), (Image[]) null, -1);
      panels[31].setSoftkey(1, 0);
      panels[31].setSoftkey(5, 1);
      backScreens[31] = 4;
      panels[31].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[32] = new ListPanel();
      panels[32].setLayout(1, 1, 0);
      panels[32].setTitle("\u7cfb\u7edf\u63d0\u793a", (Image) null, 1);
      panels[32].addItem(0, 1,
            "\u4eb2\u7231\u7684\u5c0f\u4f01\u9e45\uff0c\u8bf7\u5148\u8fdb\u5165\u201c\u8e0f\u4e0a\u5f81\u9014\u201d\u6a21\u5f0f\u719f\u6089\u672c\u6e38\u620f\u5427\u3002",
            (Image[]) null, -1);
      panels[32].setSoftkey(5, 1);
      backScreens[32] = 2;
      panels[32].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[22] = new ListPanel();
      panels[22].setLayout(1, 3, 0);
      panels[22].setTitle(Platform.getText(20), (Image) null, 1);
      if (fromNetwork) {
         panels[22].addItem(0, 1, Platform.getText(30), (Image[]) null, -1);
      } else {
         panels[22].addItem(0, 1, Platform.getText(29), (Image[]) null, -1);
      }
      panels[22].addItem(2, 1, Platform.getText(-2), (Image[]) null, -1);
      panels[22].setSoftkey(5, 1);
      backScreens[22] = 2;
      panels[22].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      if (withPanels) {
         buildPanels();
      }
   }

   /**
    * Builds the message panels 16 to 19 and 21, help menu 10 with its pages 11 to 15 (each
    * returning to 10), reset confirm 20, panel 9 and confirm panels 24 to 26. It ends by syncing
    * the volume items and clearing commands.
    */
   private static final void buildPanels() {
      panels[18] = createMessagePanel(null, "");
      panels[17] = createMessagePanel(null, Platform.getText(82));
      panels[17].setSoftkey(2, 0);
      panels[17].setSoftkey(7, 1);
      panels[19] = createMessagePanel(null, Platform.getText(141));
      panels[19].setSoftkey(2, 0);
      panels[19].setSoftkey(7, 1);
      panels[16] = createMessagePanel(null, Platform.getText(23));
      panels[16].setSoftkey(2, 0);
      panels[16].setSoftkey(7, 1);
      panels[10] = new ListPanel();
      panels[10].setLayout(0, 5, 0);
      panels[10].setTitle(Platform.getText(13), (Image) null, 1);
      panels[10].addItem(0, 0, Platform.getText(90), (Image[]) null, 11);
      panels[10].addItem(1, 0, Platform.getText(93), (Image[]) null, 12);
      panels[10].addItem(2, 0, Platform.getText(91), (Image[]) null, 13);
      panels[10].addItem(3, 0, Platform.getText(92), (Image[]) null, 14);
      panels[10].addItem(4, 0, Platform.getText(94), (Image[]) null, 15);
      panels[10].setSoftkey(0, 0);
      panels[10].setSoftkey(5, 1);
      backScreens[10] = 2;
      panels[10].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[10].select(0);
      panels[11] = new ListPanel();
      panels[11].setLayout(1, 1, 0);
      panels[11].setTitle(Platform.getText(90), (Image) null, 1);
      panels[11].addItem(0, 1, Platform.getText(84) + "\\n\\n" + Platform.getText(85), (Image[]) null, 0);
      backScreens[11] = 10;
      panels[11].setSoftkey(5, 1);
      panels[11].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[12] = new ListPanel();
      panels[12].setLayout(1, 1, 0);
      panels[12].setTitle(Platform.getText(93), (Image) null, 1);
      panels[12].addItem(0, 1, Platform.getText(87), (Image[]) null, 0);
      backScreens[12] = 10;
      panels[12].setSoftkey(5, 1);
      panels[12].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[13] = new ListPanel();
      panels[13].setLayout(1, 1, 0);
      panels[13].setTitle(Platform.getText(91), (Image) null, 1);
      panels[13].addItem(0, 1, Platform.getText(88), (Image[]) null, 0);
      backScreens[13] = 10;
      panels[13].setSoftkey(5, 1);
      panels[13].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[14] = new ListPanel();
      panels[14].setLayout(1, 1, 0);
      panels[14].setTitle(Platform.getText(92), (Image) null, 1);
      panels[14].addItem(0, 1, Platform.getText(89), (Image[]) null, 0);
      backScreens[14] = 10;
      panels[14].setSoftkey(5, 1);
      panels[14].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[15] = new ListPanel();
      panels[15].setLayout(1, 1, 0);
      panels[15].setTitle(Platform.getText(94), (Image) null, 1);
      panels[15].addItem(0, 1, Platform.getText(86), (Image[]) null, 0);
      backScreens[15] = 10;
      panels[15].setSoftkey(5, 1);
      panels[15].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[20] = new ListPanel();
      panels[20].setLayout(1, 1, 3);
      panels[20].setTitle(Platform.getText(22), (Image) null, 1);
      panels[20].addItem(0, 1, Platform.getText(23), (Image[]) null, 0);
      backScreens[20] = 5;
      panels[20].setSoftkey(2, 0);
      panels[20].setSoftkey(7, 1);
      panels[20].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[21] = createMessagePanel(null, Platform.getText(95));
      panels[21].setSoftkey(2, 0);
      panels[21].setSoftkey(7, 1);
      panels[9] = new ListPanel();
      panels[9].setLayout(1, 3, 3);
      panels[9].addItem(0, 1, Platform.getText(143), (Image[]) null, -1);
      panels[9].setSoftkey(5, 1);
      backScreens[9] = 2;
      panels[9].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[24] = new ListPanel();
      panels[24].setLayout(1, 1, 3);
      panels[24].setTitle(Platform.getText(16), (Image) null, 1);
      panels[24].addItem(0, 1, Platform.getText(139), (Image[]) null, 0);
      backScreens[24] = 4;
      panels[24].setSoftkey(2, 0);
      panels[24].setSoftkey(7, 1);
      panels[24].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[26] = new ListPanel();
      panels[26].setLayout(1, 1, 3);
      panels[26].setTitle(Platform.getText(16), (Image) null, 1);
      panels[26].addItem(0, 1, Platform.getText(139), (Image[]) null, 0);
      backScreens[26] = 4;
      panels[26].setSoftkey(2, 0);
      panels[26].setSoftkey(7, 1);
      panels[26].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      panels[25] = new ListPanel();
      panels[25].setLayout(1, 1, 3);
      panels[25].setTitle(Platform.getText(16), (Image) null, 1);
      panels[25].addItem(0, 1, Platform.getText(140), (Image[]) null, 0);
      backScreens[25] = 4;
      panels[25].setSoftkey(2, 0);
      panels[25].setSoftkey(7, 1);
      panels[25].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
      refreshSoundItems();
      Platform.clearCommands();
   }

   /**
    * Adds volume option 3 with action 106 and shows the current volume in it. Pause menu 4 opened
    * from play or from help also gets quit (113), quick clear (menu 31, once levels are unlocked)
    * and help (menu 10). Any other panel, such as menu 5, gets the reset entry (menu 20).
    */
   private static final void addOptionItems(ListPanel panel) {
      if (panel == null) {
         return;
      }
      panel.addOption(3, Platform.getText(43), menuIcons[8], 0, 5, 106);
      panel.setValue(3, Platform.getVolume());
      if (panels[4] == panel && (previousScreen == 1001 || previousScreen == 1002 || menuScreen == 10)) {
         panels[4].addIconItem(7, 0, Platform.getText(15), menuIcons[12], 113);
         if (allLevelsUnlocked) {
            panels[4].addIconItem(9, 0, "\u5feb\u901f\u901a\u5173", menuIcons[12], 31);
         }
         panels[4].addIconItem(10, 0, Platform.getText(13), menuIcons[3], 10);
      }
      if (panels[4] != panel) {
         panel.addIconItem(6, 0, Platform.getText(22), menuIcons[11], 20);
      }
   }

   /**
    * Recreates pause menu 4 from scratch, but only after it first exists. Back leads to menu 2.
    * Resume (108) is offered when there is a screen to return to or when coming from menus 30 or
    * 10. Quick upgrade (menu 30) is offered from the map once levels are unlocked.
    */
   public static final void rebuildLevelMenu() {
      if (panels != null && panels[4] != null) {
         // A previousScreen of 0 is replaced by returnScreen, so the check below can still find a
         // screen to resume.
         if (previousScreen == 0) {
            previousScreen = returnScreen;
         }
         panels[4] = new ListPanel();
         backScreens[4] = 2;
         panels[4].setLayout(0, 12, 0);
         panels[4].setSoftkey(0, 0);
         panels[4].setSoftkey(13, 1);
         panels[4].setTitle(Platform.getText(58), (Image) null, 1);
         if (previousScreen != 0 || menuScreen == 30 || menuScreen == 10) {
            panels[4].addIconItem(0, 0, Platform.getText(12), menuIcons[1], 108);
         }
         if ((previousScreen == 13 || menuScreen == 30) && allLevelsUnlocked) {
            panels[4].addIconItem(8, 0, "\u5feb\u901f\u5347\u7ea7", menuIcons[1], 30);
         }
         addOptionItems(panels[4]);
         panels[4].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
         refreshSoundItems();
      }
   }

   /**
    * Drops every loaded frame set (state 2) but keeps wanted marks (state 1), and clears the map
    * sprites so the next map setup rebuilds them from the new cache.
    */
   private static final void releaseResources() {
      for (int i = 0; i < 147; i++) {
         if (resourceState[i] != 0 && resourceState[i] != 1) {
            resourceState[i] = 0;
            resourceCache[i] = null;
         }
      }
      objectSprites = null;
      walkerAnim = null;
      GameWorld.starSprite = null;
   }

   /**
    * Prepares loading for target and requests screen 1000. releaseResources leaves nothing in
    * state 2, so the loop resets every entry to 0 and each target reloads its full list. If no
    * resource is marked, the target is requested directly and loadStep does not run for it.
    */
   public static void beginLoadState(int target) {
      ScreenTransition.stop(false);
      releaseResources();
      for (int i = 0; i < 147; i++) {
         if (resourceState[i] != 2) {
            resourceState[i] = 0;
         }
      }
      // mark the resources the target screen needs
      switch (target) {
      case 3:
         resourceState[118] = 1;
         resourceState[119] = 1;
         resourceState[120] = 1;
         resourceState[121] = 1;
         resourceState[122] = 1;
         break;
      case 8:
         resourceState[145] = 1;
         break;
      case 13:
      case 20:
      case 22:
         // Map targets restart the reveal and force the cached background to be redrawn.
         transitionProgress = 0;
         GameWorld.redrawBackground = true;
         resourceState[74] = 1;
         resourceState[75] = 1;
         resourceState[52] = 1;
         resourceState[80] = 1;
         resourceState[35] = 1;
         resourceState[146] = 1;
         resourceState[29] = 1;
         resourceState[80] = 1;
         resourceState[35] = 1;
         resourceState[83] = 1;
         resourceState[84] = 1;
         resourceState[86] = 1;
         resourceState[87] = 1;
         resourceState[91] = 1;
         resourceState[85] = 1;
         resourceState[88] = 1;
         resourceState[92] = 1;
         resourceState[12] = 1;
         resourceState[89] = 1;
         resourceState[90] = 1;
         resourceState[134] = 1;
         resourceState[135] = 1;
         resourceState[136] = 1;
         resourceState[137] = 1;
         resourceState[93] = 1;
         resourceState[94] = 1;
         resourceState[95] = 1;
         resourceState[96] = 1;
         resourceState[55] = 1;
         resourceState[54] = 1;
         resourceState[53] = 1;
         resourceState[57] = 1;
         resourceState[56] = 1;
         resourceState[97] = 1;
         break;
      case 1001:
         resourceState[21] = 1;
         resourceState[80] = 1;
         resourceState[35] = 1;
         resourceState[25] = 1;
         resourceState[24] = 1;
         resourceState[83] = 1;
         resourceState[84] = 1;
         resourceState[75] = 1;
         resourceState[58] = 1;
         resourceState[59] = 1;
         resourceState[63] = 1;
         resourceState[47] = 1;
         resourceState[71] = 1;
         resourceState[77] = 1;
         resourceState[78] = 1;
         resourceState[61] = 1;
         resourceState[63] = 1;
         resourceState[64] = 1;
         resourceState[60] = 1;
         resourceState[52] = 1;
         resourceState[81] = 1;
         resourceState[82] = 1;
         resourceState[72] = 1;
         resourceState[73] = 1;
         resourceState[74] = 1;
         resourceState[115] = 1;
         resourceState[117] = 1;
         resourceState[116] = 1;
         resourceState[39] = 1;
         resourceState[70] = 1;
         resourceState[65] = 1;
         resourceState[69] = 1;
         resourceState[50] = 1;
         resourceState[33] = 1;
         resourceState[22] = 1;
         resourceState[36] = 1;
         resourceState[1] = 1;
         resourceState[32] = 1;
         resourceState[31] = 1;
         resourceState[30] = 1;
         resourceState[26] = 1;
         resourceState[76] = 1;
         resourceState[128] = 1;
         resourceState[129] = 1;
         resourceState[146] = 1;
         resourceState[34] = 1;
         resourceState[55] = 1;
         resourceState[54] = 1;
         resourceState[53] = 1;
         resourceState[57] = 1;
         resourceState[56] = 1;
         break;
      case 1002: {
         resourceState[4] = 1;
         resourceState[3] = 1;
         resourceState[7] = 1;
         resourceState[6] = 1;
         resourceState[10] = 1;
         resourceState[9] = 1;
         resourceState[40] = 1;
         resourceState[144] = 1;
         resourceState[41] = 1;
         resourceState[42] = 1;
         resourceState[43] = 1;
         resourceState[44] = 1;
         resourceState[45] = 1;
         resourceState[46] = 1;
         resourceState[2] = 1;
         resourceState[47] = 1;
         resourceState[79] = 1;
         resourceState[48] = 1;
         resourceState[49] = 1;
         resourceState[37] = 1;
         resourceState[38] = 1;
         resourceState[51] = 1;
         resourceState[69] = 1;
         resourceState[62] = 1;
         resourceState[80] = 1;
         resourceState[146] = 1;
         resourceState[28] = 1;
         resourceState[21] = 1;
         resourceState[34] = 1;
         resourceState[81] = 1;
         resourceState[82] = 1;
         resourceState[67] = 1;
         resourceState[36] = 1;
         resourceState[66] = 1;
         resourceState[68] = 1;
         resourceState[13] = 1;
         resourceState[14] = 1;
         resourceState[15] = 1;
         resourceState[16] = 1;
         resourceState[17] = 1;
         resourceState[50] = 1;
         resourceState[65] = 1;
         resourceState[24] = 1;
         resourceState[32] = 1;
         resourceState[31] = 1;
         resourceState[30] = 1;
         resourceState[70] = 1;
         resourceState[27] = 1;
         resourceState[23] = 1;
         // Play mode 1002 also marks the character sets for the level's theme, using the same
         // column-5 mapping as update.
         int rank = GameWorld.levels[currentLevel][5];
         int theme = 0;
         if (rank != 0 && rank != 3) {
            if (rank == 1 || rank == 4) {
               theme = 1;
            }
         } else {
            theme = 2;
         }
         if (theme == 0) {
            resourceState[124] = 1;
            resourceState[123] = 1;
         } else if (theme == 1) {
            resourceState[126] = 1;
            resourceState[125] = 1;
         } else {
            resourceState[127] = 1;
         }
         resourceState[18] = 1;
         resourceState[19] = 1;
         resourceState[20] = 1;
         resourceState[5] = 1;
         resourceState[8] = 1;
         resourceState[11] = 1;
         break;
      }
      case 1004:
         resourceState[97] = 1;
         resourceState[111] = 1;
         resourceState[113] = 1;
         resourceState[112] = 1;
         resourceState[114] = 1;
         resourceState[138] = 1;
         resourceState[139] = 1;
         resourceState[141] = 1;
         resourceState[140] = 1;
         resourceState[143] = 1;
         resourceState[142] = 1;
         resourceState[125] = 1;
         resourceState[126] = 1;
         resourceState[103] = 1;
         resourceState[104] = 1;
         resourceState[105] = 1;
         resourceState[106] = 1;
         resourceState[107] = 1;
         resourceState[108] = 1;
         resourceState[109] = 1;
         resourceState[110] = 1;
         resourceState[99] = 1;
         resourceState[100] = 1;
         resourceState[101] = 1;
         resourceState[102] = 1;
         resourceState[98] = 1;
         resourceState[80] = 1;
         resourceState[35] = 1;
         resourceState[29] = 1;
         break;
      default:
         break;
      }
      preloadTotal = 0;
      for (int i = 0; i < 147; i++) {
         if (resourceState[i] == 1) {
            preloadTotal++;
         }
      }
      loadingTick = 0;
      loadedCount = 0;
      preloadIndex = 0;
      preloadStarted = false;
      loadingTarget = target;
      if (preloadTotal == 0) {
         pendingScreen = loadingTarget;
         return;
      }
      pendingScreen = 1000;
   }

   /**
    * Level parameter for the mode being loaded: column 2 for 1001 and column 3 for 1002, using
    * level 1 when currentLevel is 0. Other targets give −1.
    */
   public static int getLevelParameter() {
      switch (loadingTarget) {
      case 1001:
         if (currentLevel > 0) {
            return GameWorld.levels[currentLevel][2];
         }
         return GameWorld.levels[1][2];
      case 1002:
         if (currentLevel > 0) {
            return GameWorld.levels[currentLevel][3];
         }
         return GameWorld.levels[1][3];
      default:
         return -1;
      }
   }

   /**
    * Builds a panel with one text item, style 2 and softkey 1, using the shared fonts, placed 5 px
    * in from the left at a quarter of the screen height and half the screen tall.
    */
   public static ListPanel createMessagePanel(String title, String text) {
      ListPanel panel;
      (panel = new ListPanel()).setLayout(1, 2, 0);
      panel.addItem(1, 1, text, (Image[]) null, -1);
      panel.setStyle(2);
      panel.setSoftkey(1, 0);
      panel.setFonts(textStyles[0], textStyles[1], textStyles[1]);
      setPanelBounds(panel, 5, screenHeight >> 2, screenWidth - 10, screenHeight >> 1);
      return panel;
   }

   /**
    * The message is shown as the panel title. The position is recomputed from the current
    * messageHeight, and scrolling restarts at the top.
    */
   public static void setMessage(String text) {
      messagePanel.setTitle(text, (Image) null, 1);
      messagePanel.setBounds(0, getMessageY(), screenWidth, screenHeight);
      messagePanel.scrollTo(0);
   }

   /**
    * Restarts the slide-in from the right, even if a box is already shown.
    */
   public static final void showMessageBox() {
      messageTimer = 0;
      messageState = 1;
   }

   /**
    * Only a visible box starts sliding out. In state 2 messageTimer is usually 0, so the next
    * updateMessageBox hides the box at once.
    */
   public static final void hideMessageBox() {
      if (messageState == 1 || messageState == 2) {
         messageState = 3;
      }
   }

   public static final void drawMessageBox(Graphics g) {
      if (messageState == 0) {
         return;
      }
      ListPanel panel = messagePanel;
      // During a slide, alpha is messageTimer / 2, so 0 to 512 ms maps to 0 to 256; state 2 draws
      // at 255. Example: width 240 with alpha 128 in state 1 puts the box 120 px right of its
      // place. State 3 slides it out to the left.
      int alpha = messageState != 2 ? messageTimer >> 1 : 255;
      if (alpha != 0) {
         int boxWidth = panel.getWidth();
         int boxHeight = messageHeight;
         int boxX = panel.getX();
         int boxY = panel.getY() - 5;
         GameWorld.frameSprite.setAnimation(0, 0, false);
         GameWorld.frameSprite.setFrame(0);
         int tileWidth = GameWorld.frameSprite.getFrame(0).getWidth();
         g.setClip(0, 0, screenWidth, screenHeight);
         int slide = 0;
         if (alpha != 255) {
            switch (messageState) {
            case 1:
               slide = screenWidth - (screenWidth * alpha >> 8);
               break;
            case 3:
               slide = -screenWidth + (screenWidth * alpha >> 8);
               break;
            default:
               break;
            }
         }
         // A nonzero timer in state 2 pulses the height: half plus |t − 128| × height / 256, which
         // is smallest at t 128. Alpha 254 hides the text while the pulse runs.
         if (messageState == 2 && messageTimer != 0) {
            boxHeight = (boxHeight >> 1) + (Math.abs(messageTimer - 128) * boxHeight >> 8);
            alpha = 254;
         }
         g.setColor(16777215);
         g.fillRect(slide + boxX, boxY + 1, boxWidth, boxHeight - 1);
         int right = boxX + boxWidth;
         // Frames 0 and 4 of frameSprite tile the top and bottom edges. The last tile is pulled
         // back so that it ends at the right edge.
         for (int x = boxX; x < right; x += tileWidth) {
            if (x + tileWidth > right) {
               x = right - tileWidth;
            }
            GameWorld.frameSprite.setFrame(0);
            GameWorld.frameSprite.draw(g, slide + x, boxY);
            GameWorld.frameSprite.setFrame(4);
            GameWorld.frameSprite.draw(g, slide + x, boxY + boxHeight);
         }
         if (alpha == 255) {
            g.setClip(0, 0, screenWidth, screenHeight);
            panel.paint(g);
         }
      }
   }

   /**
    * Top of the message box: just above the command bar.
    */
   private static int getMessageY() {
      return screenHeight - Platform.getCommandBarHeight() - messageHeight;
   }

   /**
    * Slide-in lasts 512 ms before state 2. A state-2 pulse ends once the timer passes 256.
    * Slide-out counts messageTimer down to 0 and then hides the box.
    */
   public static final void updateMessageBox(int delta) {
      switch (messageState) {
      case 0:
         return;
      case 1:
         if ((messageTimer += delta) > 512) {
            messageTimer = 0;
            messageState = 2;
         }
         break;
      case 2:
         if (messageTimer != 0 && (messageTimer += delta) > 256) {
            messageTimer = 0;
         }
         break;
      case 3:
         if ((messageTimer -= delta) < 0) {
            messageTimer = 0;
            messageState = 0;
         }
         break;
      default:
         break;
      }
      messagePanel.update(delta);
   }

   /**
    * Refreshes the description of the selected skill, restarts the box and the mode timer, and
    * reopens menuRoot when entering mode 1.
    */
   private static final void setMenuMode(int mode) {
      showMessageBox();
      setMessage(Platform.getText(getSkillTextId(menuRoot.getSelected())));
      if (mode == 3) {
         ((ListPanel) null).open();
      } else if (mode == 1) {
         menuRoot.open();
      }
      menuTimer = 0;
      menuMode = (byte) mode;
   }

   /**
    * Sets bit 1 << skill for skills 0 to 8, and skill 6 also sets bonusUnlocked. upgradeLevel
    * rises for any index, so the next star threshold moves up by one step.
    */
   private static void learnSkill(int skill) {
      switch (skill) {
      case 0:
         skillMask = GameScene.combineFlags(skillMask, 1);
         break;
      case 1:
         skillMask = GameScene.combineFlags(skillMask, 2);
         break;
      case 2:
         skillMask = GameScene.combineFlags(skillMask, 4);
         break;
      case 3:
         skillMask = GameScene.combineFlags(skillMask, 8);
         break;
      case 4:
         skillMask = GameScene.combineFlags(skillMask, 16);
         break;
      case 5:
         skillMask = GameScene.combineFlags(skillMask, 32);
         break;
      case 6:
         bonusUnlocked = true;
         skillMask = GameScene.combineFlags(skillMask, 64);
         break;
      case 7:
         skillMask = GameScene.combineFlags(skillMask, 128);
         break;
      case 8:
         skillMask = GameScene.combineFlags(skillMask, 256);
         break;
      default:
         break;
      }
      upgradeLevel++;
   }

   /**
    * Text id of each skill's description, used by the skill menu message. Index 9 gives 2 and
    * unknown indexes give 0.
    */
   private static final int getSkillTextId(int skill) {
      switch (skill) {
      case 0:
         return 65;
      case 1:
         return 67;
      case 2:
         return 69;
      case 3:
         return 73;
      case 4:
         return 71;
      case 5:
         return 75;
      case 6:
         return 77;
      case 7:
         return 81;
      case 8:
         return 79;
      case 9:
         return 2;
      default:
         return 0;
      }
   }

   private static void drawStars(Graphics g) {
      // With hintTimer at −1 the star counter is always drawn. Otherwise it shows only when
      // hintTimer % 2000 is over 1000, so it blinks once a second.
      if (hintTimer == -1 || hintTimer % 2000 > 1000) {
         GameWorld.drawStarCount(g, starCount, getUpgradeStarThreshold(), false, GameWorld.starSprite);
      }
   }

   /**
    * Records a level result. The stars already counted are the stored state minus one (minimum 0),
    * and only an improvement is added. Example: state 3 (2 stars) with 3 new stars adds 1 to
    * starCount and stores 4. Mode 1 adds coin, lives and base bonuses to the score and saves at
    * once. Mode 2 needs one star, raises playerRank the first time and stores 5.
    */
   public static void finishLevel(int mode) {
      int previous;
      if ((previous = levelStates[currentLevel] - 1) < 0) {
         previous = 0;
      }
      byte stars = 0;
      if (mode == 0) {
         if ((stars = GameWorld.computeStars(GameWorld.getCollectedCount(), GameWorld.bonusFactor, GameWorld.getCollectTarget())) > previous) {
            starCount += stars - previous;
            levelStates[currentLevel] = (byte) (stars + 1);
         }
         earnedThisRound += stars;
         int score;
         // A better level score replaces the old one, and the sum of all level scores goes to the
         // score board unless cheats are on.
         if ((score = GameWorld.getCollectedCount() * 5) > levelScores[currentLevel]) {
            levelScores[currentLevel] = score;
            int total = 0;
            for (int i = 0; i < levelScores.length; i++) {
               total += levelScores[i];
            }
            if (!cheatEnabled) {
               scoreBoard.insertScore(0, new int[]{total}, "");
            }
         }
      } else if (mode == 1) {
         if ((stars = GameWorld.computeStars(GameWorld.getCollectedCount(), GameWorld.bonusFactor, GameWorld.getCollectTarget())) > previous) {
            starCount += stars - previous;
            levelStates[currentLevel] = (byte) (stars + 1);
         }
         saveGame();
         earnedThisRound += stars;
         int score;
         if ((score = GameWorld.baseScore + GameWorld.getCollectedCount() * 5 + GameWorld.bronzeCount * 10 + GameWorld.silverCount * 15
               + GameWorld.goldCount * 20 + GameScene.livesLeft * 10) > levelScores[currentLevel]) {
            levelScores[currentLevel] = score;
            int total = 0;
            for (int i = 0; i < levelScores.length; i++) {
               total += levelScores[i];
            }
            if (!cheatEnabled) {
               scoreBoard.insertScore(0, new int[]{total}, "");
            }
         }
      } else if (mode == 2) {
         if ((stars = GameWorld.computeStars(GameWorld.getCollectedCount(), GameWorld.bonusFactor, GameWorld.getCollectTarget())) > 0) {
            if (levelStates[currentLevel] != 5) {
               playerRank++;
               GameWorld.continueLevel = true;
            }
            levelStates[currentLevel] = 5;
         }
         int score;
         if ((score = GameWorld.baseScore + GameWorld.getCollectedCount() * 5 + GameWorld.bronzeCount * 10 + GameWorld.silverCount * 15
               + GameWorld.goldCount * 20 + GameScene.livesLeft * 10) > levelScores[currentLevel]) {
            levelScores[currentLevel] = score;
            int total = 0;
            for (int i = 0; i < levelScores.length; i++) {
               total += levelScores[i];
            }
            if (!cheatEnabled) {
               scoreBoard.insertScore(0, new int[]{total}, "");
            }
         }
      }
      // Stops the star blinking and hides the box before choosing the next screen.
      hintTimer = -1;
      messageTimer = 0;
      messageState = 0;
      // If the next skill is due, the skill menu follows; otherwise the map shows a hint for the
      // stars earned.
      if (canUpgrade() && getUpgradeStarThreshold() <= starCount) {
         beginLoadState(20);
      } else {
         showLevelHint(stars);
         beginLoadState(13);
      }
      if (walkerAnim != null) {
         walkerAnim.setAnimation(2, -1, false);
      }
      walkDirection = -1;
   }

   /**
    * Shows at most one hint, in this order. Tip 27 appears after earning stars when the level in
    * column 6 is type 2 and is not 61. The direction hint appears while level 1 is uncleared. Tip
    * 12 appears with 1 to 4 stars, showing how many remain to the next threshold (3 stars against
    * 7 shows 4) and starting the blinking counter.
    */
   private static final void showLevelHint(int stars) {
      if (!tipShown[27] && stars != 0 && GameWorld.levels[currentLevel][6] != 0 && GameWorld.levels[GameWorld.levels[currentLevel][6]][4] == 2
            && GameWorld.levels[currentLevel][6] != 61) {
         setMessage(Platform.getText(110));
         showMessageBox();
         tipShown[27] = true;
         return;
      }
      if (levelStates[1] < 2) {
         if (currentLevel != 61) {
            setMessage(Platform.getText(100));
         } else {
            setMessage(Platform.getText(99));
         }
         showMessageBox();
         directionHint = true;
         return;
      }
      if (!tipShown[12] && starCount > 0 && starCount < 5) {
         setMessage(Platform.formatText(Platform.getText(101), new String[]{Integer.toString(getUpgradeStarThreshold() - starCount)}));
         showMessageBox();
         tipShown[12] = true;
         hintTimer = 1;
      }
   }

   /**
    * Builds a four-frame icon from three copies of imageId and one selected frame. Three ids use a
    * different image for the selected frame, and −1 returns null.
    */
   private static Sprite createIcon(int imageId) {
      if (imageId != -1) {
         int selectedId = imageId;
         if (imageId == 131108) {
            selectedId = 131091;
         } else if (imageId == 131153) {
            selectedId = 131154;
         } else if (imageId == 131139) {
            selectedId = 131096;
         }
         return new Sprite(Sprite.loadFrames(new int[]{imageId, imageId, imageId, selectedId}), false);
      }
      return null;
   }

   /**
    * Covers the screen with bands that recede as progress goes from 0 to 256. Pattern 0 draws 5-px
    * rows, each shortened from the right by progress × (width + wave) / 256, where wave is
    * sin(angle) × amplitude / 1024 and angle steps by phaseStep per row. Example: width 240,
    * progress 128 and no wave leave 120-px rows. Style 3 uses 4-px columns that drop from the top
    * instead.
    */
   public static final void drawWipe(Graphics g, int progress, int style) {
      int pattern = 0;
      int phase = 0;
      int amplitude = 20;
      int phaseStep = 3;
      if (style == 1) {
         phaseStep = 2;
         amplitude = 40;
         phase = 256;
      } else if (style == 2) {
         phaseStep = 10;
         amplitude = 10;
         phase = 24;
      } else if (style == 3) {
         phase = 43;
         pattern = 1;
      } else if (style == 4) {
         phaseStep = 2;
         amplitude = 14;
         phase = 18;
      }
      int width = screenWidth;
      int height = screenHeight;
      int angle = phase;
      g.setColor(5226992);
      switch (pattern) {
      case 1:
         for (int x = 0; x < screenWidth; x += 4) {
            angle++;
            int top = progress * (height + (GameWorld.sin(angle) * 60 >> 10)) >> 8;
            g.fillRect(x, top, 4, height - top);
         }
         return;
      default:
         for (int y = 0; y < screenHeight; y += 5) {
            angle += phaseStep;
            g.fillRect(0, y, width - (progress * (width + (GameWorld.sin(angle) * amplitude >> 10)) >> 8), 5);
         }
      }
   }

   /**
    * Screen 22 offers only command 14. The map offers pause command 9, plus enter command 205
    * while standing on a playable level other than 61.
    */
   private static final void updateMapCommands() {
      Platform.clearCommands();
      if (currentScreen == 22) {
         Platform.addCommand(14, 0);
         return;
      }
      Platform.addCommand(9, 0);
      if (walkDirection == -1 && currentLevel != 61 && GameWorld.levels[currentLevel][4] > 0) {
         Platform.addCommand(205, 0);
      }
   }

   /**
    * Directions 0 to 3 follow the neighbour in columns 9, 7, 6 and 8, setting walkDirection 3, 1,
    * 0 and 2. A move needs the walker standing, a neighbour index above 0, and the current or the
    * neighbouring level cleared (state 2 or more). currentLevel changes at once, and the walker
    * snaps to the old level and walks from there.
    */
   private static final void moveOnMap(int direction) {
      switch (direction) {
      case 0:
         if (walkDirection == -1 && GameWorld.levels[currentLevel][9] > 0
               && (levelStates[currentLevel] >= 2 || levelStates[GameWorld.levels[currentLevel][9]] >= 2)) {
            walkerX = GameWorld.levels[currentLevel][0] << 16;
            walkerY = GameWorld.levels[currentLevel][1] << 16;
            currentLevel = GameWorld.levels[currentLevel][9];
            walkerAnim.setAnimation(1, -1, false);
            walkDirection = 3;
            updateMapCommands();
            scrollToLevel(1024);
            return;
         }
         break;
      case 1:
         if (walkDirection == -1 && GameWorld.levels[currentLevel][7] > 0
               && (levelStates[currentLevel] >= 2 || levelStates[GameWorld.levels[currentLevel][7]] >= 2)) {
            walkerX = GameWorld.levels[currentLevel][0] << 16;
            walkerY = GameWorld.levels[currentLevel][1] << 16;
            currentLevel = GameWorld.levels[currentLevel][7];
            walkerAnim.setAnimation(0, -1, false);
            walkDirection = 1;
            updateMapCommands();
            scrollToLevel(1024);
            return;
         }
         break;
      case 2:
         if (walkDirection == -1 && GameWorld.levels[currentLevel][6] > 0
               && (levelStates[currentLevel] >= 2 || levelStates[GameWorld.levels[currentLevel][6]] >= 2)) {
            walkerX = GameWorld.levels[currentLevel][0] << 16;
            walkerY = GameWorld.levels[currentLevel][1] << 16;
            currentLevel = GameWorld.levels[currentLevel][6];
            walkerAnim.setAnimation(0, -1, false);
            walkDirection = 0;
            updateMapCommands();
            scrollToLevel(1024);
            // A shown direction hint switches to the text for the new direction.
            if (messageState != 0 && directionHint) {
               setMessage(Platform.getText(99));
               return;
            }
         }
         break;
      case 3:
         if (walkDirection == -1 && GameWorld.levels[currentLevel][8] > 0
               && (levelStates[currentLevel] >= 2 || levelStates[GameWorld.levels[currentLevel][8]] >= 2)) {
            walkerX = GameWorld.levels[currentLevel][0] << 16;
            walkerY = GameWorld.levels[currentLevel][1] << 16;
            currentLevel = GameWorld.levels[currentLevel][8];
            walkerAnim.setAnimation(1, -1, false);
            walkDirection = 2;
            updateMapCommands();
            scrollToLevel(1024);
            if (messageState != 0 && directionHint) {
               setMessage(Platform.getText(100));
               return;
            }
         }
         break;
      case 4:
         // Entering a level has the same checks and routes as command 205 in onKey.
         if (walkDirection == -1 && currentLevel != 61 && GameWorld.levels[currentLevel][4] > 0) {
            messageState = 0;
            messageTimer = 0;
            directionHint = false;
            if (currentLevel > 4 && !allLevelsUnlocked) {
               showMenu(27);
               break;
            }
            if (levelStates[currentLevel] >= 2) {
               GameWorld.redrawBackground = true;
               pendingScreen = 21;
               return;
            }
            beginLoadState(1001);
            return;
         }
         break;
      default:
         break;
      }
   }

   public static void setPanelBounds(ListPanel panel, int x, int y, int width, int height) {
      panel.setBounds(5, y, width, height);
   }

   /**
    * Result −1 shows a failure line. Result 1 completes purchaseType. Type 1 counts a level-unlock
    * purchase and unlocks at the price, otherwise it re-offers command 1 with the price text. Type
    * 2 marks the level bought. Type 3 grants the upgrade. Purchases and progress are then saved.
    * Any result ends with purchaseType −1 and command 5 added.
    */
   public final void onPaymentResult(int result) {
      switch (result) {
      case -1:
         messageText = "\u53d1\u9001\u5931\u8d25,\u8bf7\u68c0\u67e5\u624b\u673a\u8bbe\u7f6e.";
         showMessage = true;
         break;
      case 1: {
         switch (purchaseType) {
         case 1:
            paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 3]++;
            if (paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 3] >= unlockPriceA) {
               allLevelsUnlocked = true;
               messageText = "\u8d2d\u4e70\u6210\u529f!\\n\u606d\u559c\u60a8\u5df2 \u5f00\u542f\u6240\u6709\u5173\u5361\u4ee5\u53ca\u7b56\u7565\u6a21\u5f0f\u3002";
               showMessage = true;
               break;
            }
            Platform.addCommand(1, 0);
            if (!PaymentConfig.feeMode) {
               messageText = Platform.getText(5);
            }
            showPriceMessage = true;
            break;
         case 2:
            levelPurchased = true;
            levelBought[currentLevel] = true;
            messageText = "\u8d2d\u4e70\u6210\u529f!\\n\u606d\u559c\u60a8\u5df2\u5feb\u901f\u901a\u8fc7\u672c\u5173\u3002";
            showMessage = true;
            break;
         case 3:
            paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 1]++;
            if (paymentProvider.getPurchaseCounts()[PaymentConfig.slotCount - 1] >= unlockPriceB) {
               startupPurchaseDone = true;
               // The upgrade sets each of skill bits 0 to 8 not yet learned and raises
               // upgradeLevel once per new skill. Example: skillMask 5 gains 7 bits and
               // upgradeLevel rises by 7.
               for (int i = 0; i < 9; i++) {
                  int bit = 1 << i;
                  if (!GameScene.hasFlag(skillMask, bit)) {
                     skillMask = GameScene.combineFlags(skillMask, bit);
                     upgradeLevel++;
                  }
               }
               messageText = "\u8d2d\u4e70\u6210\u529f!\\n\u606d\u559c\u60a8\u5df2\u5feb\u901f\u5347\u7ea7\u6240\u6709\u661f\u7ea7\u5f00\u542f\u5168\u90e8\u6280\u80fd\u3002";
               showMessage = true;
               break;
            }
            Platform.addCommand(1, 0);
            showPriceMessage = true;
            break;
         default:
            break;
         }
         paymentProvider.savePurchases();
         saveGame();
         break;
      }
      default:
         break;
      }
      purchaseType = -1;
      Platform.addCommand(5, 0);
   }

   /**
    * When status is true, code 2 marks the upload accepted and queues its text. When status is
    * false, code 2 leaves only command 5, moves to upload state 4 and queues the text, and code 3
    * stores the ranking text or the default line when it is empty.
    */
   public final void onUploadResult(int code, boolean status, String text) {
      if (status) {
         if (code != 1 && code != 6) {
            switch (code) {
            case 2:
               uploadState = 2;
               messageText = text;
               showMessage = true;
               break;
            case 3:
               return;
            case 4:
               return;
            default:
               break;
            }
         }
         return;
      }
      switch (code) {
      case 2:
         Platform.clearCommands();
         Platform.addCommand(5, 0);
         Platform.setCommandLabel(5, "\u8fd4\u56de\u6e38\u620f", null);
         uploadState = 4;
         messageText = text;
         showMessage = true;
         break;
      case 3:
         if (text != null && !text.equals("")) {
            rankingText = text;
            return;
         }
         rankingText = "\u65e0\u6392\u884c\u699c\u6570\u636e";
         return;
      case 4:
         return;
      default:
         break;
      }
   }

   static {
      // Three monospace fonts in large, medium and small sizes. The other lines reset payment,
      // message and upload state to their defaults, with hintTimer at −1 so the stars start
      // steady.
      fontSpecs = new int[][]{{Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE},
            {Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM},
            {Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL}};
      hintTimer = -1;
      messageHeight = 0;
      showMessage = false;
      showPriceMessage = false;
      paymentChannel = 0;
      messageText = "";
      uploadState = 0;
      pendingCoins = 0;
      allLevelsUnlocked = false;
      levelPurchased = false;
      startupPurchaseDone = false;
      unlockPriceA = 2;
      unlockPriceB = 1;
      gameCenterOpen = false;
      paymentParamA = "SMS_NUMBER_PLACEHOLDER";
      paymentParamB = "PAYCODE_PLACEHOLDER_1";
      appId = "10086";
      scrolledUp = true;
      sirenPlaying = true;
      offerFlag = false;
      purchaseType = -1;
      savedPreviousScreen = 0;
      nextSaved = false;
      rankingText = "\u65e0\u6392\u884c\u699c\u6570\u636e";
      previousMenu = 0;
      rescueState = 2;
   }
}
