/*
 * Holds the whole game world in static fields and works on it through static methods. loadMap
 * reads one record of the level pack (the shared background, a level's tile grid and settings, or
 * the world map table), and resetWorld copies the loaded grid into the live one. collide moves
 * boxes through that grid, and the camera, effect, item and result helpers read and write the same
 * fields. Moving positions are 16.16 fixed point, and the map is drawn in pixels offset by viewX
 * and viewY. openShop builds its list from the world map table, so initLevels must have run before
 * it. The one instance, goal, is used only for its centre.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared world: the level pack 65538 (world map, both level phases), tiles and collision, camera,
 * effects, results and the strategy mode (screen 1004). All static; the one instance is the goal
 * point.
 */
public final class GameWorld {
   static final int levelCount = 62;
   /**
    * Indexed by level number and null for levels absent from the world record. Index 4 is read as
    * the level's type, and indices 6 to 9 as neighbour level numbers.
    */
   static int[][] levels;
   /**
    * physics holds 24 shorts read for phase two. sweep reads a pair from them, starting at index
    * 5, for the tile it hits.
    */
   static int[] drawOrder, decorations, skyColors, themeColors, curvePoints = new int[4], physics = new int[24];
   static Sprite[] groundLayers;
   static int mapWidth, mapHeight, mapTop, mapColumns;
   static int tileWidth = 16, tileHeight = 16, tileColumns, tileRows, worldWidth, worldHeight;
   static Sprite frameSprite, starSprite, overlaySprite, iconSprite, introSprite, effectSprite, pointerSprite, ballSprite, ball, bannerSprite, digitSprite, clockSprite;
   static Image background, backgroundImage, backBuffer;
   static boolean redrawBackground, bufferDirty, continueLevel, fireTrail, hardModeFlag, timerOn;
   static short[] textBuffer, workBuffer, debugData;
   static boolean[] hitFlags, trailShots;
   static int worldMode, viewX, viewY, launchScaleX, launchScaleY, ballX, ballY, launchMode;
   static int normalX, normalY, moveX, moveY, lastHitTile, hitIndex, activeEffects;
   static int resultTimer, screenTimer, bonusFactor, resultValue, resultPage, starsShown;
   static ListPanel resultPanel, rankPanel, shopPanel;
   static int shopState;
   static int startX, startY, totalLives, timeLimit, elapsedTime, goalBurstDone, baseScore, bronzeCount, silverCount, goldCount;
   static int ballState, ballWidth, ballHeight, velocityX, velocityY, prevX, prevY, tangentFactor, reboundFactor;
   static int bounceCount, boostsLeft, trailState, comboLevel, comboTwo, comboThree, comboFour, focusX, focusY, stateTimer;
   static int collected, collectTarget, panFromX, panFromY, panToX, panToY, panTime, panElapsed;
   /**
    * startTiles is the grid as loaded; tiles is the live copy that collected targets are cleared
    * from.
    */
   static byte[] tiles, startTiles;
   /**
    * items holds four ints per item: x, y, kind and a taken flag. effects holds 16 slots of x, y,
    * kind and ms left.
    */
   static int[] items, effects = new int[64];
   static GameWorld goal = new GameWorld();
   static Random rnd = new Random();
   int centerX, centerY;

   /**
    * The one loader of the level pack. The pack is a row of records: short id, short length, then
    * the data. kind 0 shared graphics, 1 first phase, 2 second phase, 4 world map (record 69).
    */
   static void loadMap(DataInputStream in, int record, boolean shared, int kind) {
      try {
         int n, i;
         // Each record that does not match is skipped by its length. If the id is never found,
         // reading hits the end of the stream, the exception is swallowed and nothing is loaded.
         while (in.readShort() != record) {
            in.skipBytes(in.readShort());
         }
         // This is the matching record's length; it is discarded, and reading goes on inside the
         // record.
         in.readShort();
         if (kind == 0) {
            background = Platform.loadImage(in.readInt());
         } else if (kind == 4) {
            mapWidth = in.readShort();
            mapHeight = in.readShort();
            mapTop = in.readShort();
            // Twelve colours, four for each of the three themes that loadTheme copies from.
            themeColors = new int[12];
            for (i = 0; i < 12; i++) {
               themeColors[i] = in.readInt();
            }
            levels = new int[levelCount][];
            // A count byte, then for each entry a level index byte and 10 shorts. A repeated index
            // overwrites the earlier entry.
            for (n = in.readByte(); n > 0; n--) {
               int[] l = levels[in.readByte()] = new int[10];
               for (i = 0; i < 10; i++) {
                  l[i] = in.readShort();
               }
            }
            // Filled from index 1, so index 0 stays 0.
            drawOrder = new int[levelCount + 20];
            for (n = in.readShort(), i = 1; i <= n; i++) {
               drawOrder[i] = in.readShort();
            }
            // The decoration count byte is multiplied by 3 because each decoration is three
            // shorts.
            decorations = new int[in.readByte() * 3];
            for (i = 0; i < decorations.length; i++) {
               decorations[i] = in.readShort();
            }
         } else {
            tileColumns = mapColumns = in.readByte();
            tileRows = in.readByte();
            in.readFully(startTiles = new byte[tileColumns * tileRows]);
            // The pixel size is grid times 16; for example, 40 columns give a world 640 pixels
            // wide.
            worldWidth = mapWidth = tileColumns * tileWidth;
            worldHeight = mapHeight = tileRows * tileHeight;
            if (kind == 1) {
               GameLevel.originX = in.readShort();
               GameLevel.originY = in.readShort();
               // Aim coordinates are shifted into 16.16 like the other world positions.
               GameLevel.aimX = in.readShort() << 16;
               GameLevel.aimY = in.readShort() << 16;
               GameLevel.maxArc = in.readShort();
               GameLevel.clubLength = in.readShort();
               GameLevel.launchPower = in.readShort();
               GameLevel.gravity = in.readShort();
               GameLevel.windSpeed = in.readShort();
               GameLevel.windAngle = in.readShort();
               GameLevel.gameMode = in.readShort();
               GameLevel.itemX = in.readShort();
               GameLevel.itemY = in.readShort();
               bonusFactor = in.readShort();
               // resetWorld below reads items.length, so phase one needs an empty array here.
               items = new int[0];
            } else {
               startX = in.readShort() << 16;
               startY = in.readShort() << 16;
               goal.centerX = in.readShort();
               goal.centerY = in.readShort();
               bonusFactor = in.readShort();
               // The record gives seconds; the timer works in ms.
               timeLimit = in.readShort() * 1000;
               for (i = 0; i < 24; i++) {
                  physics[i] = in.readShort();
               }
               // the fire shots are the balls of phase one that took the bonus item
               trailShots = hitFlags;
               // totalLives takes hitIndex as phase one left it, and trailShots above is the same
               // array as hitFlags, not a copy, so this phase relies on phase one having run
               // first.
               totalLives = hitIndex;
               // A new array leaves each taken flag, the fourth slot of an item, at 0.
               items = new int[in.readByte() * 4];
               for (i = 0; i < items.length; i += 4) {
                  items[i] = in.readShort();
                  items[i + 1] = in.readShort();
                  items[i + 2] = in.readByte();
               }
               // Mode 0 marks phase two for updateObjects, paintBackground and computeResult.
               worldMode = 0;
            }
            resetWorld();
         }
         in.close();
      } catch (Exception e) {
      }
   }

   static void loadMap() {
      loadMap(Platform.openResource(65538), DCTuxedo.getLevelParameter(), false, 2);
   }

   static void loadGraphics() {
      initWorld();
      clockSprite = new Sprite(DCTuxedo.resourceCache[34], true);
   }

   static void initLevels() {
      // The world map is record 69, loaded as kind 4.
      loadMap(Platform.openResource(65538), 69, false, 4);
      backgroundImage = Image.createImage(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
      redrawBackground = true;
   }

   /**
    * Home counts as cleared, and every neighbour of a cleared level is opened (state 1). Before the
    * world is loaded (at start up) only home is set, so a new game still has level 1 at state 0.
    */
   static void initProgress() {
      byte[] s = DCTuxedo.levelStates;
      // Level 61 is home.
      if (s[61] < 2) {
         s[61] = 2;
      }
      for (int l = 1; levels != null && l < levelCount; l++) {
         // Only levels in state 2 or higher open their neighbours, and a neighbour id of 0 or less
         // means none. A neighbour whose type is 0 becomes 2 at once, but it spreads further
         // within this pass only if its number is above l, because the outer loop does not go
         // back.
         for (int k = 6; levels[l] != null && s[l] >= 2 && k < 10; k++) {
            int m = levels[l][k];
            if (m > 0 && s[m] == 0) {
               s[m] = (byte) (levels[m][4] == 0 ? 2 : 1);
            }
         }
      }
   }

   static void initDebugData() {
   }

   /** The map ground: a plain checker that scrolls with the camera (the ground art is missing). */
   static void drawTerrain(Graphics g, int layer, int w, int h, int vx, int vy) {
      g.setColor(0x6CB848);
      g.fillRect(0, 0, w, h);
      g.setColor(0x62AA40);
      // Draws 32-pixel squares, one in each 64 across. The start offsets vx & 63 and vy & 31 make
      // the pattern scroll; vx 70, for example, starts at x = -6.
      for (int y = -(vy & 31); y < h; y += 32) {
         // Every other 32-pixel band down shifts by 32 across, which makes the checker.
         for (int x = -(vx & 63) + (((vy + y) >> 5 & 1) << 5); x < w; x += 64) {
            g.fillRect(x, y, 32, 32);
         }
      }
   }

   static void setFrameSprite(Sprite s) {
      frameSprite = s;
   }

   static void drawStarCount(Graphics g, int n, int needed, boolean b, Sprite s) {
      if (s != null) {
         s.draw(g, 12, 12);
      }
      // Anchor 20 is TOP | LEFT.
      DCTuxedo.textStyles[0].drawText(g, n + "/" + needed, 24, 4, 20);
   }

   static boolean isOnScreen(int x, int y, int w, int h, int px, int py, Sprite s) {
      // The sprite's box is centred on px, py.
      return intersects(x, y, w, h, px - (s.getWidth() >> 1), py - (s.getHeight() >> 1), s.getWidth(), s.getHeight());
   }

   static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
      // The comparisons are strict, so boxes that only share an edge do not intersect.
      return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
   }

   static int random(int n) {
      // >>> 1 clears the sign bit, so the remainder is never negative; n of 0 or less gives 0.
      return n > 0 ? (rnd.nextInt() >>> 1) % n : 0;
   }

   // 256 steps a turn, scaled by 1024
   static int sin(int a) {
      // Angle 64 is a quarter turn and gives 1024; cos is sin shifted by a quarter turn.
      return (int) (Math.sin(a * Math.PI / 128) * 1024);
   }

   static int cos(int a) {
      return sin(a + 64);
   }

   static int sqrt(int v) {
      return (int) Math.sqrt(v);
   }

   static int vectorLength(int x, int y) {
      // Doubles keep the squares from overflowing an int.
      return (int) Math.sqrt((double) x * x + (double) y * y);
   }

   /**
    * Themes 0..2 take their sky colours from the world map record and their ground layers from
    * resource slots 124/123, 126/125 and 127.
    */
   static void loadTheme(int t) {
      if (t > 2) {
         return;
      }
      skyColors = new int[4];
      // Copies four colours starting at t * 4, so themeColors must already be loaded by
      // initLevels.
      System.arraycopy(themeColors, t * 4, skyColors, 0, 4);
      Ball[][] c = DCTuxedo.resourceCache;
      // Theme 2 has only one ground layer.
      Ball[] a = c[t == 0 ? 124 : t == 1 ? 126 : 127], b = t == 2 ? null : c[t == 0 ? 123 : 125];
      // If layer a is missing, the previous groundLayers stay.
      if (a != null) {
         groundLayers = new Sprite[]{new Sprite(a, true), b == null ? null : new Sprite(b, true)};
      }
      redrawBackground = true;
   }

   static void drawPanel(Graphics g, ListPanel p, int t) {
      if (p != null) {
         p.paint(g);
      }
   }

   // ---------------- tile map and collision ----------------

   static int getTile(int c, int r) {
      // Cells outside the grid count as 0, which is empty.
      return c < 0 || r < 0 || c >= tileColumns || r >= tileRows ? 0 : tiles[r * tileColumns + c];
   }

   static int tileAt(int x, int y) {
      // The sign check is needed because division truncates toward zero: x = -5 would otherwise
      // read column 0.
      return x < 0 || y < 0 ? 0 : getTile(x / tileWidth, y / tileHeight);
   }

   static void initWorld() {
      if (backBuffer == null) {
         backBuffer = Image.createImage(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
      }
      bufferDirty = true;
   }

   // restores the level as loaded
   static void resetWorld() {
      // A fresh copy of the grid brings collected targets back when a level restarts.
      tiles = new byte[startTiles.length];
      System.arraycopy(startTiles, 0, tiles, 0, tiles.length);
      collected = collectTarget = 0;
      for (int i = 0; i < tiles.length; i++) {
         if (tiles[i] == 17) {
            collectTarget++;
         }
      }
      // When a level has items, the item count replaces the number of tile-17 targets as the
      // target.
      if (items.length > 0) {
         collectTarget = items.length / 4;
      }
      bufferDirty = true;
   }

   static void clearEffects() {
      for (int i = 0; i < 64; i++) {
         effects[i] = 0;
      }
      activeEffects = 0;
   }

   static void resetLevelState() {
      resultPanel = rankPanel = null;
      resultTimer = screenTimer = panTime = 0;
   }

   static void setMode(int m) {
      worldMode = m;
   }

   static void fadeIn() {
      bufferDirty = true;
   }

   static void drawWorld(Graphics g) {
      paintBackground(g);
      paintMap(g);
   }

   static void paintBackground(Graphics g) {
      // Each launch mode step subtracts 0x101000; mode 1 gives 0x70B8F0.
      g.setColor(worldMode == 0 ? 0x80C8F0 - launchMode * 0x101000 : 0x4FC1F0);
      g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
      g.drawImage(background, 0, 0, 20);
   }

   static void paintMap(Graphics g) {
      // Draws the rows from viewY / 16 to (viewY + screenHeight) / 16 inclusive, so a partly
      // visible last row is drawn. viewY 20 with a height of 160 gives rows 1 to 11.
      for (int r = viewY / tileHeight; r <= (viewY + DCTuxedo.screenHeight) / tileHeight; r++) {
         for (int c = viewX / tileWidth; c <= (viewX + DCTuxedo.screenWidth) / tileWidth; c++) {
            int t = getTile(c, r);
            if (t != 0) {
               g.setColor(t == 17 ? 0xFFD020 : t == GameLevel.TILE_WALL ? 0x707070 : t == 2 ? 0xC04040 : 0x8A5A30);
               g.fillRect(c * tileWidth - viewX, r * tileHeight - viewY, tileWidth, tileHeight);
            }
         }
      }
   }

   /**
    * Moves a box (x, y in 16.16, w, h in pixels) by dx, dy, first along x, then along y, and stops
    * each axis at the first solid tile. Sets moveX/moveY (the allowed move), normalX/normalY (256
    * scale), lastHitTile (the tile hit) and, in mode 1, tangentFactor/reboundFactor from physics. In
    * world mode 3 target tiles (17) are taken on the way. Returns 0 (free), 3 (only targets) or the
    * tile hit.
    */
   static int collide(int x, int y, int w, int h, int dx, int dy, int mode) {
      // The count before the move shows later whether targets were taken on the way.
      int before = collected;
      // A zero move only tests the current position.
      hitTile = dx == 0 && dy == 0 ? solid(x, y, w, h) : 0;
      moveX = sweep(x, y, w, h, dx, 0, mode);
      // y is swept from the position after the x move, so a box can slide along a wall.
      moveY = sweep(x + moveX, y, w, h, 0, dy, mode);
      if (hitTile != 0) {
         lastHitTile = hitTile;
      }
      return hitTile != 0 ? hitTile : collected > before ? 3 : 0;
   }

   /**
    * Set by sweep and solid; collide resets it at the start of each call.
    */
   static int hitTile;

   static int sweep(int x, int y, int w, int h, int dx, int dy, int mode) {
      // Only one of dx and dy is non-zero, so dx + dy is that axis. There is one step per whole
      // pixel plus one: 3.5 pixels (0x38000) gives n = 4.
      int n = (Math.abs(dx + dy) >> 16) + 1, t;
      for (int i = 1; i <= n; i++) {
         if ((t = solid(x + dx / n * i, y + dy / n * i, w, h)) != 0) {
            hitTile = t;
            if (dx != 0) {
               // Only the normal of the axis being swept is set; the other keeps its earlier
               // value.
               normalX = dx > 0 ? -256 : 256;
            } else {
               normalY = dy > 0 ? -256 : 256;
            }
            if (mode == 1) {
               // (t - 1) & 7 picks one of 8 pairs from indices 5 to 20; tile 1 and tile 9 both
               // read indices 5 and 6.
               tangentFactor = physics[5 + (t - 1 & 7) * 2];
               reboundFactor = physics[6 + (t - 1 & 7) * 2];
            }
            // Returns the last free step; a hit on step 1 allows no move.
            return (dx + dy) / n * (i - 1);
         }
      }
      return dx + dy;
   }

   static int solid(int x, int y, int w, int h) {
      x >>= 16;
      y >>= 16;
      for (int k = 0; k < 4; k++) {
         // Tests the four corners of the box; w - 1 and h - 1 keep them inside it.
         int px = x + (k & 1) * (w - 1), py = y + (k >> 1) * (h - 1), t = tileAt(px, py);
         // In mode 3 a target tile is removed from the live grid and counted through addItem with
         // kind 0, which adds to no medal count. It does not block, so the corner loop goes on.
         if (t == 17 && worldMode == 3) {
            tiles[py / tileHeight * tileColumns + px / tileWidth] = 0;
            addItem(0, 1);
            spawnEffect(px, py, 16);
            bufferDirty = true;
         } else if (t != 0) {
            return t;
         }
      }
      return 0;
   }

   // ---------------- camera ----------------

   static void updateCamera(int d, int x, int y) {
      // While a pan runs, it replaces the requested position with a linear move; 250 ms of a 500
      // ms pan puts the view halfway.
      if (panElapsed < panTime) {
         panElapsed = Math.min(panTime, panElapsed + d);
         x = panFromX + (panToX - panFromX) * panElapsed / panTime;
         y = panFromY + (panToY - panFromY) * panElapsed / panTime;
      }
      // Clamps the view to the world. A world narrower than the screen gives a negative bound, and
      // the max makes it 0.
      x = Math.max(0, Math.min(x, worldWidth - DCTuxedo.screenWidth));
      y = Math.max(0, Math.min(y, worldHeight - DCTuxedo.screenHeight));
      if (x != viewX || y != viewY) {
         bufferDirty = true;
      }
      viewX = x;
      viewY = y;
   }

   static void panCamera(int x, int y, int ms) {
      panFromX = viewX;
      panFromY = viewY;
      panToX = x;
      panToY = y;
      panTime = ms;
      panElapsed = 0;
   }

   // ---------------- objects and effects ----------------

   /**
    * An effect is x, y, kind and time left. Every kind lasts 400 ms.
    */
   static void spawnEffect(int x, int y, int kind) {
      // Uses the first slot whose time is over. With all 16 slots busy, the effect is dropped.
      for (int i = 0; i < 64; i += 4) {
         if (effects[i + 3] <= 0) {
            effects[i] = x;
            effects[i + 1] = y;
            effects[i + 2] = kind;
            effects[i + 3] = 400;
            activeEffects++;
            return;
         }
      }
   }

   static void spawnSplash(int x, int y) {
      spawnEffect(x, y, 5);
   }

   static void addHitMark(int x, int y) {
      spawnEffect(x, y, 1);
   }

   static void celebrateAt(int x, int y) {
      spawnEffect(x, y, 16);
   }

   static void updateEffects(int d) {
      // Counts again from zero each call; only effects still above 0 after this frame count.
      activeEffects = 0;
      for (int i = 3; i < 64; i += 4) {
         if (effects[i] > 0 && (effects[i] -= d) > 0) {
            activeEffects++;
         }
      }
      if (timerOn) {
         // Elapsed time stops at timeLimit.
         elapsedTime = Math.min(timeLimit, elapsedTime + d);
      }
   }

   /**
    * Phase one ages the effects here. In phase two (world mode 0) an item the ball touches is taken
    * and counted.
    */
   static void updateObjects(int d) {
      // In mode 0 this method does not age effects.
      if (worldMode != 0) {
         updateEffects(d);
         return;
      }
      for (int i = 0; i < items.length; i += 4) {
         // An item is picked up if it is not yet taken, ballState is not 3, and the ball's pixel
         // centre is within 11 pixels on each axis (a square, not a circle). The flag set below
         // means each item is taken only once.
         if (items[i + 3] == 0 && ballState != 3 && Math.abs((ball.x >> 16) - items[i]) < 12 && Math.abs((ball.y >> 16) - items[i + 1]) < 12) {
            items[i + 3] = 1;
            addItem(items[i + 2], 1);
            spawnEffect(items[i], items[i + 1], 16);
         }
      }
   }

   static void resetObjects() {
      // Index 3 of each item is its taken flag.
      for (int i = 3; i < items.length; i += 4) {
         items[i] = 0;
      }
      clearEffects();
      collected = comboLevel = comboTwo = comboThree = comboFour = bronzeCount = silverCount = goldCount = 0;
      hardModeFlag = timerOn = false;
      elapsedTime = goalBurstDone = 0;
      resetLevelState();
   }

   static void paintObjects(Graphics g) {
      for (int i = 0; i < items.length; i += 4) {
         if (items[i + 3] == 0) {
            g.setColor(items[i + 2] == 3 ? 0xFFD700 : items[i + 2] == 2 ? 0xD0D0D0 : 0xC87533);
            g.fillArc(items[i] - viewX - 5, items[i + 1] - viewY - 5, 10, 10, 0, 360);
         }
      }
      if (worldMode == 0 && DCTuxedo.bonusMode) {
         iconSprite.draw(g, goal.centerX - viewX, goal.centerY - viewY);
      }
      g.setColor(0xFFFFFF);
      for (int i = 0; i < 64; i += 4) {
         // The ring grows as time runs out: 400 ms left gives radius 0, 200 gives 8 and 25 gives
         // 15.
         int r = 16 - effects[i + 3] / 25;
         if (effects[i + 3] > 0) {
            g.drawArc(effects[i] - viewX - r, effects[i + 1] - viewY - r, r * 2, r * 2, 0, 360);
         }
      }
   }

   // cubic Bezier over curvePoints, t from 0 to 4096
   static int evalCurve(int t) {
      int[] p = curvePoints;
      // 4096 stands for 1.0, so three factors make 2^36, which the shift removes; long arithmetic
      // keeps the range. t = 0 gives p[0], and t = 4096 gives p[3].
      long u = 4096 - t;
      return (int) ((u * u * u * p[0] + 3 * u * u * t * p[1] + 3 * u * t * t * p[2] + (long) t * t * t * p[3]) >> 36);
   }

   // ---------------- counts and results ----------------

   static int getCollectedCount() {
      return collected;
   }

   static int getCollectTarget() {
      return collectTarget;
   }

   /**
    * kind 1..3 are bronze, silver and gold items; every item also raises the combo of the shot.
    */
   static void addItem(int kind, int n) {
      collected += n;
      comboLevel += n;
      if (kind == 1) {
         bronzeCount++;
      } else if (kind == 2) {
         silverCount++;
      } else if (kind == 3) {
         goldCount++;
      }
   }

   // three stars for the target, two for bonusFactor, one for anything
   static byte computeStars(int got, int factor, int target) {
      // The target is tested first, so a target of 0 gives three stars even with nothing
      // collected. Got 5, factor 4 and target 8 give 2.
      return (byte) (got >= target ? 3 : got >= factor ? 2 : got > 0 ? 1 : 0);
   }

   // the score finishLevel keeps: phase two (worldMode 0) adds combos, items by kind and lives left
   static int computeResult(int got, int factor, int target, int extra, boolean b) {
      // Outside mode 0 this is got * 5 + extra. Phase two also adds baseScore, 10, 15 or 20 per
      // bronze, silver or gold item, and 10 per life left.
      return got * 5 + extra + (worldMode != 0 ? 0 : baseScore + bronzeCount * 10 + silverCount * 15 + goldCount * 20 + GameScene.livesLeft * 10);
   }

   static ListPanel page(String text, int right) {
      ListPanel p = new ListPanel();
      p.setLayout(1, 1, 0);
      // A single text-block row with the left soft key set to command 1.
      p.addItem(0, 1, text, null, -1);
      p.setSoftkey(1, 0);
      p.setSoftkey(right, 1);
      p.setSize(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
      return p;
   }

   /**
    * Fills the results page (soft keys continue and ranking) and the ranking page (continue and
    * back), the latter listing the best score of every level.
    */
   static void saveResult(int got, int factor, int target) {
      // baseScore must be set before computeResult, which reads it.
      baseScore = comboTwo * 20 + comboThree * 30 + comboFour * 40;
      resultValue = computeResult(got, factor, target, 0, true);
      // "\\n" is a backslash followed by n in the string, which wrapText treats as a line break.
      resultPanel = page(got + "/" + target + "\\n" + resultValue, 200);
      StringBuffer b = new StringBuffer();
      for (int l = 1; l < levelCount; l++) {
         // Lists levels with a stored score plus the current level, which shows the greater of its
         // stored score and the new one.
         if (DCTuxedo.levelScores[l] > 0 || l == DCTuxedo.currentLevel) {
            b.append(l).append(": ").append(l == DCTuxedo.currentLevel ? Math.max(DCTuxedo.levelScores[l], resultValue) : DCTuxedo.levelScores[l]).append("\\n");
         }
      }
      rankPanel = page(b.toString(), 5);
      rankPanel.setTitle(Platform.getText(26), null, 1);
      resultTimer = screenTimer = resultPage = 0;
   }

   static void updateStarsShown(int got, int factor, int target, int t, boolean b) {
      // Reveals one star per 400 ms, capped at the stars earned; t = 850 shows up to 3.
      starsShown = Math.min(computeStars(got, factor, target), t / 400 + 1);
   }

   static void paintResultScreen(Graphics g, ListPanel p, int t, boolean stars, boolean b) {
      p.paint(g);
      g.setColor(0xFFD700);
      for (int i = 0; stars && i < starsShown; i++) {
         g.fillArc((DCTuxedo.screenWidth >> 1) - 40 + i * 30, 30, 20, 20, 0, 360);
      }
   }

   static void paintCounter(Graphics g, int got, int target, boolean b, Sprite s) {
      DCTuxedo.textStyles[0].drawText(g, got + "/" + target, DCTuxedo.screenWidth - 4, 4, 24);
   }

   // ---------------- second phase ----------------

   static void setLaunchMode(int m) {
      launchMode = m;
   }

   static void startLevel() {
      ballWidth = ballHeight = tileWidth >> 1;
   }

   static void startTimer() {
      elapsedTime = 0;
      timerOn = true;
   }

   static void paintTimer(Graphics g, boolean b) {
      clockSprite.draw(g, DCTuxedo.screenWidth >> 1, 12);
      // Integer division rounds the remaining seconds down.
      DCTuxedo.textStyles[0].drawText(g, "" + (timeLimit - elapsedTime) / 1000, (DCTuxedo.screenWidth >> 1) + 12, 4, 20);
   }

   // ---------------- strategy mode (1004) ----------------

   /** Nothing to load: the level table the list is built from is read at start up (initLevels). */
   static void loadShopStep(int step) {
   }

   /**
    * Lists every enterable level (type above 0, not home) with its state and stars.
    */
   static void openShop() {
      ListPanel p = shopPanel = new ListPanel();
      p.setLayout(0, 8, 0);
      p.setTitle(Platform.getText(21), null, 1);
      for (int l = 1, row = 0; l < levelCount; l++) {
         // Skips levels with no entry, levels of type 0, and home.
         if (levels[l] != null && levels[l][4] > 0 && l != 61) {
            int s = DCTuxedo.levelStates[l];
            // States 2 to 4 show 1 to 3 stars (" ***" cut to s characters), 5 shows " +" and 1
            // shows " -". The action is the level number.
            p.addItem(row++, 0, l + (s >= 2 && s <= 4 ? " ***".substring(0, s) : s == 5 ? " +" : s == 1 ? " -" : ""), null, l);
         }
      }
      p.setSoftkey(0, 0);
      p.setSoftkey(9, 1);
      p.setSize(DCTuxedo.screenWidth, DCTuxedo.screenHeight);
      shopState = 13;
   }

   static void updateShop(int ms) {
      int[] r = shopPanel.update(ms);
      // A chosen row returns {1, level number}.
      if (r != null && r[0] == 1) {
         DCTuxedo.currentLevel = r[1];
         DCTuxedo.beginLoadState(1001);
      }
   }

   static void paintShop(Graphics g) {
      g.setColor(0x4FC1F0);
      g.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
      shopPanel.paint(g);
   }

   static void handleShopKey(int key, int type) {
      // Command 9 is the right soft key set in openShop.
      if (type == 3 && key == 9) {
         DCTuxedo.showMenu(4);
         return;
      }
      shopPanel.handleKey(key, type);
   }
}
