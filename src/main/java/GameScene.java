/*
 * Runs one level of a ball-launch game from static state shared with GameWorld and DCTuxedo.
 * runCommand is called with step numbers to load the map, graphics, sprites and objects, place the
 * ball and queue first-time tips. After that, update and paint run each frame, and phase picks
 * their behaviour. During play, update moves the ball through ballState 0 (held at the start), 1
 * (launched), 2 (moving after its first contact), 3 (lost) and 4 (spinning before a boost),
 * applies gravity and collision response, and calls respawn or checkGoal to reset the ball or move
 * to the result phases. Messages use a one-slot queue that fire presses drain.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Static scene logic. phase selects what update and paint do: 0 is the intro until
 * the transition and effects finish, 1 is play, 2 saves the result for one frame, 3 is the result
 * screen, 4 the fail screen and 5 the goal celebration.
 */
public final class GameScene {
   /**
    * Starting view offset: command 0 sets it to the map's right edge, and command 9 copies it into
    * viewX/viewY and uses its length to time the pan back to the start.
    */
   public static int scrollX;
   public static int scrollY;

   public static int phase;
   /**
    * Milliseconds spent in phase 5; checkGoal resets it, and update moves to phase 2 once it
    * passes 5500.
    */
   public static int finishTimer;

   /**
    * Lives shown by paintHud. respawn(true) lowers it, and when it is already 0 or less during
    * phase 1 the next loss ends the level instead. It also picks the trailShots entry for each
    * shot.
    */
   public static int livesLeft;
   /**
    * Milliseconds before the next particle may spawn. Stun sparks (50), rolling sparks (40) and
    * trail sparks (50) all share it, so they throttle each other.
    */
   private static int hitCooldown;
   /**
    * 16.16 angle accumulator for the boost spin; update masks it with 0x7FFFFFFF to keep it
    * non-negative, and its integer part (256 units per turn in paintBall) feeds sin, cos and the
    * dial frame.
    */
   private static int spinPhase;
   /**
    * Counts down by step while the ball rolls slower than 550 and is reset to 100 by a faster roll
    * or by respawn; when it drops below 0 the ball is lost.
    */
   private static int energy;

   /**
    * Set to 900 ms by a hard contact when skill bit 1 is set; while positive, effect 14 sparks
    * spawn around the ball.
    */
   public static int stunTimer;

   /**
    * Set together with the tip for skill bit 32, and cleared when a boost closes that sticky
    * message.
    */
   public static boolean bonusActive;
   /**
    * True once a message holds the panel, until command 10 clears it; while it is set, showMessage
    * only replaces queuedText, so at most one message waits.
    */
   private static boolean messageBusy;
   private static boolean stickyMessage;
   private static boolean queuedSticky;
   private static String queuedText;
   /**
    * Target drawn by paintHud's counter outside bonus mode; command 11 chooses it.
    */
   private static int counterTarget;
   /**
    * Slots filled by command 5: 2 is drawn behind the lives count, 3 holds the digits, and 8 and 9
    * are drawn over the ball in ballState 4.
    */
   private static Sprite[] sprites;
   /**
    * update acts on it in ballStates 0, 1, 2 and 4 and in phases 3 and 4; the play branches clear
    * it after acting, and respawn clears it too.
    */
   public static boolean fireRequested;
   /**
    * Keeps addHitMark to one call per frame; it is cleared before collide runs.
    */
   public static boolean hitMarkAdded;
   /**
    * Wall-clock stamps that update uses to measure its own frame delta.
    */
   private static long frameTime;
   private static long lastFrameTime;

   public static final int combineFlags(int flags, int flag) {
      return flags | flag;
   }

   public static final boolean hasFlag(int flags, int flag) {
      return (flags & flag) != 0;
   }

   /**
    * Runs one numbered loading step. Only command 12 returns true; every other value, including
    * unknown ones, returns false. Steps 4 and 5 read DCTuxedo.resourceCache, so those must be filled
    * before them.
    */
   public static boolean runCommand(int command) {
      if(command == 0) {
         // The work buffer is created once and reused when the level reloads.
         if(GameWorld.workBuffer == null) {
            GameWorld.workBuffer = new short[32];
         }

         GameWorld.loadMap();
         // Starts the view at the map's right edge, e.g. a map 960 wide on a 240 screen gives
         // scrollX 720.
         scrollX = GameWorld.mapWidth - DCTuxedo.screenWidth;
         scrollY = 0;
      } else if(command == 1) {
         GameWorld.loadGraphics();
      } else if(command == 2) {
         try {
            // Any exception from reading this resource is caught and ignored, which also skips
            // releaseCache(4); the step still returns false.
            DataInputStream stream = Platform.openResource(65538);
            GameWorld.loadMap(stream, DCTuxedo.getLevelParameter(), false, 2);
            Platform.releaseCache(4);
         } catch (Exception e) {
         }
      } else if(command == 3) {
      } else if(command == 4) {
         GameWorld.ball = null;
         // The ten cache entries become the ball's animations 0 to 9, in this order; setAnimation
         // calls in update and respawn choose among them by index.
         GameWorld.ball = new Sprite(new Ball[]{DCTuxedo.resourceCache[41][0], DCTuxedo.resourceCache[42][0], DCTuxedo.resourceCache[43][0], DCTuxedo.resourceCache[44][0], DCTuxedo.resourceCache[45][0], DCTuxedo.resourceCache[46][0], DCTuxedo.resourceCache[47][0], DCTuxedo.resourceCache[79][0], DCTuxedo.resourceCache[48][0], DCTuxedo.resourceCache[49][0]}, false);
      } else if(command == 5) {
         // The sprite array is rebuilt each time this step runs, while the overlay and icon
         // sprites below are created only when still null, so they are kept across levels.
         sprites = new Sprite[12];
         GameWorld.pointerSprite = new Sprite(DCTuxedo.resourceCache[36], false);
         sprites[2] = new Sprite(DCTuxedo.resourceCache[81], false);
         sprites[3] = new Sprite(DCTuxedo.resourceCache[82], false);
         sprites[5] = new Sprite(DCTuxedo.resourceCache[146], false);
         GameWorld.introSprite = new Sprite(DCTuxedo.resourceCache[34], false);
         // The intro sprite gets a 10000 ms duration and is advanced 1 ms here; update keeps
         // advancing it during play until isFinished.
         GameWorld.introSprite.setDuration(10000);
         GameWorld.introSprite.update(1);
         GameWorld.digitSprite = new Sprite(DCTuxedo.resourceCache[28], false);
         GameWorld.effectSprite = new Sprite(DCTuxedo.resourceCache[21], false);
         if(GameWorld.overlaySprite == null) {
            GameWorld.overlaySprite = new Sprite(DCTuxedo.resourceCache[80], false);
         }

         if(GameWorld.iconSprite == null) {
            GameWorld.iconSprite = new Sprite(DCTuxedo.resourceCache[35], false);
         }

         sprites[8] = new Sprite(DCTuxedo.resourceCache[38], false);
         sprites[9] = new Sprite(DCTuxedo.resourceCache[37], false);
      } else if(command == 6) {
         GameWorld.resetObjects();
      } else if(command == 7) {
         // The timer starts when one is already running, or when the level kind is 2.
         if(DCTuxedo.timerRunning || GameWorld.levels[DCTuxedo.currentLevel][5] == 2) {
            GameWorld.startTimer();
         }
      } else {
         int levelKind;
         if(command == 8) {
            // Launch scales in fixed point: the move per frame is velocity times
            // (launchScale*step>>16). E.g. tileWidth 16 gives 16*12<<9 = 98304, and a 16 ms step
            // gives 98304*16>>16 = 24 units of offset per unit of velocity.
            GameWorld.launchScaleX = GameWorld.tileWidth * 12 << 9;
            GameWorld.launchScaleY = GameWorld.tileHeight * 12 << 9;
            // Maps level kind to launch mode: kinds 0 and 3 give 2, kinds 1 and 4 give 1, and any
            // other kind gives 0.
            if((levelKind = GameWorld.levels[DCTuxedo.currentLevel][5]) == 0 || levelKind == 3) {
               levelKind = 2;
            } else if(levelKind == 1 || levelKind == 4) {
               levelKind = 1;
            } else {
               levelKind = 0;
            }

            GameWorld.setLaunchMode(levelKind);
            // Places the ball at the start with fresh physics and takes one from livesLeft before
            // startLevel runs.
            respawn(true);
            GameWorld.startLevel();
         } else if(command == 9) {
            // Pan time is 1000 ms per four tiles of distance, e.g. a distance of 320 with 16-wide
            // tiles gives 320*1000/64 = 5000 ms.
            int panDuration = GameWorld.vectorLength(scrollX, scrollY) * 1000 / (GameWorld.tileWidth << 2);
            GameWorld.viewX = scrollX;
            GameWorld.viewY = scrollY;
            panToStart(panDuration);
            stickyMessage = false;
         } else if(command == 10) {
            // Resets the message queue. Each tip below is shown at most once per tipShown flag:
            // the first one to pass opens the panel, and each later one overwrites queuedText, so
            // only the last of them waits for fire.
            queuedSticky = false;
            queuedText = null;
            messageBusy = false;
            if(!DCTuxedo.tipShown[2]) {
               DCTuxedo.tipShown[2] = true;
               showMessage(Platform.getText(96));
            }

            if(!DCTuxedo.tipShown[29] && DCTuxedo.bonusMode) {
               DCTuxedo.tipShown[29] = true;
               showMessage(Platform.getText(112));
               // Showing tip 29 also sets hardModeFlag, so tip 31's check passes straight after it
               // in the same call.
               GameWorld.hardModeFlag = true;
            }

            if(!DCTuxedo.tipShown[31] && GameWorld.hardModeFlag) {
               DCTuxedo.tipShown[31] = true;
               showMessage(Platform.getText(109));
            }

            if(!DCTuxedo.tipShown[16] && hasFlag(DCTuxedo.skillMask, 16)) {
               DCTuxedo.tipShown[16] = true;
               showMessage(Platform.getText(105));
            }

            if(!DCTuxedo.tipShown[17] && hasFlag(DCTuxedo.skillMask, 8)) {
               DCTuxedo.tipShown[17] = true;
               showMessage(Platform.getText(106));
            }

            if(!DCTuxedo.tipShown[18] && hasFlag(DCTuxedo.skillMask, 1)) {
               DCTuxedo.tipShown[18] = true;
               showMessage(Platform.getText(107));
            }

            if(!DCTuxedo.tipShown[19]) {
               int level = DCTuxedo.currentLevel;
               boolean awardBonus;
               // Tip 19 needs bonusUnlocked and a current level from this list; showing it clears
               // bonusUnlocked.
               if(DCTuxedo.bonusUnlocked) {
                  switch(level) {
                  case 2:
                  case 4:
                  case 5:
                  case 9:
                  case 12:
                  case 15:
                  case 20:
                  case 23:
                  case 27:
                  case 30:
                  case 31:
                  case 34:
                  case 35:
                  case 38:
                  case 40:
                  case 41:
                  case 42:
                  case 47:
                  case 48:
                  case 49:
                  case 53:
                  case 54:
                     awardBonus = true;
                     break;
                  default:
                     awardBonus = false;
                  }
               } else {
                  awardBonus = false;
               }

               if(awardBonus) {
                  DCTuxedo.tipShown[19] = true;
                  DCTuxedo.bonusUnlocked = false;
                  showMessage(Platform.getText(108));
               }
            }

            // stickyMessage keeps the panel open on fire until a boost is used. If another message
            // already holds the panel, queuedSticky makes this one sticky once it is shown from
            // the queue.
            if(!DCTuxedo.tipShown[9] && hasFlag(DCTuxedo.skillMask, 32)) {
               DCTuxedo.tipShown[9] = true;
               bonusActive = true;
               if(!messageBusy) {
                  stickyMessage = true;
               } else {
                  queuedSticky = true;
               }

               showMessage(Platform.getText(98));
            }

            // Restarts the intro phase and its wipe, which update advances to 900 before play
            // begins.
            phase = 0;
            DCTuxedo.transitionProgress = 0;
         } else if(command == 11) {
            GameWorld.resultTimer = 0;
            counterTarget = GameWorld.bonusFactor;
            // With two or more stars the counter's target is the collect target instead of
            // bonusFactor.
            if(DCTuxedo.levelStates[DCTuxedo.currentLevel] >= 2) {
               counterTarget = GameWorld.getCollectTarget();
            }
         } else if(command == 12) {
            return true;
         }
      }

      return false;
   }

   /**
    * Opens the panel only when no message holds it; otherwise the text waits in the single
    * queuedText slot, replacing any text already there, until the next fire press in update.
    */
   private static void showMessage(String text) {
      if(!messageBusy) {
         DCTuxedo.setMessage(text);
         DCTuxedo.showMessageBox();
         messageBusy = true;
      } else {
         queuedText = text;
      }

   }

   /**
    * Pans so the start point sits one eighth of the screen in from the top-left; e.g. start
    * 400,300 on a 240x320 screen gives focus 30,40 and target 370,260.
    */
   private static final void panToStart(int duration) {
      int launchX = GameWorld.startX >> 16;
      int launchY = GameWorld.startY >> 16;
      GameWorld.focusX = DCTuxedo.screenWidth >> 3;
      GameWorld.focusY = DCTuxedo.screenHeight >> 3;
      GameWorld.panCamera(launchX - GameWorld.focusX, launchY - GameWorld.focusY, duration);
   }

   public static final void paint(Graphics graphics) {
      switch(phase) {
      case 0:
         GameWorld.paintBackground(graphics);
         GameWorld.paintMap(graphics);
         GameWorld.paintObjects(graphics);
         if(GameWorld.levels[DCTuxedo.currentLevel][5] != 2 && DCTuxedo.timerRunning) {
            GameWorld.paintTimer(graphics, false);
         }

         paintHud(graphics);
         // Wave progress runs 0..255 over 900 ms; transitionProgress 450 gives 450*256/900 = 128.
         if(DCTuxedo.transitionProgress < 900) {
            DCTuxedo.drawWipe(graphics, (DCTuxedo.transitionProgress << 8) / 900, 3);
            return;
         }
         break;
      case 1:
         GameWorld.paintBackground(graphics);
         GameWorld.paintMap(graphics);
         paintBall(graphics);
         GameWorld.paintObjects(graphics);
         if(GameWorld.levels[DCTuxedo.currentLevel][5] != 2 && DCTuxedo.timerRunning) {
            GameWorld.paintTimer(graphics, false);
         }

         paintHud(graphics);
         DCTuxedo.drawMessageBox(graphics);
         break;
      case 2:
         // Phase 2 draws the scene into backBuffer once, so that phases 3 and 4 can blit it as a
         // still background under their panels.
         GameWorld.paintBackground(GameWorld.backBuffer.getGraphics());
         GameWorld.paintMap(GameWorld.backBuffer.getGraphics());
         paintBall(GameWorld.backBuffer.getGraphics());
         GameWorld.paintObjects(GameWorld.backBuffer.getGraphics());
         // Anchor 20 is Graphics.TOP|LEFT, so the buffer covers the screen from its top-left
         // corner.
         graphics.drawImage(GameWorld.backBuffer, 0, 0, 20);
         break;
      case 3:
         graphics.drawImage(GameWorld.backBuffer, 0, 0, 20);
         // Stars begin animating 512 ms after the result screen opens, with time counted from that
         // point.
         if(GameWorld.resultTimer > 512) {
            int collectedCount = GameWorld.getCollectedCount();
            int collectTarget = GameWorld.getCollectTarget();
            GameWorld.updateStarsShown(collectedCount, GameWorld.bonusFactor, collectTarget, GameWorld.resultTimer - 512, false);
         }

         GameWorld.paintResultScreen(graphics, GameWorld.resultPanel, GameWorld.screenTimer, true, false);
         DCTuxedo.drawMessageBox(graphics);
         break;
      case 4:
         graphics.drawImage(GameWorld.backBuffer, 0, 0, 20);
         GameWorld.paintResultScreen(graphics, GameWorld.rankPanel, GameWorld.screenTimer, false, true);
         break;
      case 5:
         GameWorld.paintBackground(graphics);
         GameWorld.paintMap(graphics);
         paintBall(graphics);
         GameWorld.paintObjects(graphics);
         if(GameWorld.levels[DCTuxedo.currentLevel][5] != 2 && DCTuxedo.timerRunning) {
            GameWorld.paintTimer(graphics, false);
         }

         paintHud(graphics);
         break;
      default:
         break;
      }

   }

   public static void update(int delta) {
      // The clock sprite for level kind 2 uses the delta passed in, before that value is replaced
      // below.
      if(GameWorld.levels[DCTuxedo.currentLevel][5] == 2) {
         GameWorld.clockSprite.update(delta);
      }

      // measured frame time, clamped to 16..200 ms
      frameTime = System.currentTimeMillis();
      // The caller's delta is ignored from here; e.g. a 300 ms stall counts as 200, and a 5 ms
      // frame as 16.
      delta = (int)(frameTime - lastFrameTime);
      if(delta <= 16) {
         delta = 16;
      }

      if(delta >= 200) {
         delta = 200;
      }

      lastFrameTime = frameTime;
      switch(phase) {
      case 0:
         GameWorld.updateObjects(delta);
         GameWorld.updateEffects(delta);
         GameWorld.updateCamera(delta, (GameWorld.startX >> 16) - GameWorld.focusX, (GameWorld.startY >> 16) - GameWorld.focusY);
         if(DCTuxedo.transitionProgress < 900) {
            DCTuxedo.transitionProgress += delta;
         }

         // Play begins only after the wipe reaches 900 and no effect is still active.
         if(GameWorld.activeEffects == 0 && DCTuxedo.transitionProgress >= 900) {
            phase = 1;
            return;
         }
         break;
      case 1:
         DCTuxedo.updateMessageBox(delta);
         GameWorld.updateObjects(delta);
         int step = delta;
         // Case 1 restarts animation 2 once the launch animation ends, then falls through to the
         // movement code shared with states 0 and 2.
         switch(GameWorld.ballState) {
         case 1:
            if(GameWorld.ball.isFinished()) {
               GameWorld.ball.setAnimation(2, 1000, false);
            }
         case 0:
         case 2:
            if(hitCooldown > 0) {
               hitCooldown -= step;
            }

            if(stunTimer > 0) {
               stunTimer -= step;
               if(hitCooldown <= 0) {
                  GameWorld.spawnEffect((GameWorld.ball.x >> 16) + GameWorld.random(4) - 2, (GameWorld.ball.y >> 16) + GameWorld.random(4) - 2, 14);
                  hitCooldown = 50;
               }
            }

            if(fireRequested) {
               if(GameWorld.ballState == 0) {
                  // The ball launches only when collide returns 0 for its box with no movement in
                  // mode 0; stateTimer 1024 then drives the camera ease below.
                  if(GameWorld.ballState == 0 && GameWorld.collide(GameWorld.ball.x - (GameWorld.ballWidth << 16 >> 1), GameWorld.ball.y - (GameWorld.ballHeight << 16 >> 1), GameWorld.ballWidth, GameWorld.ballHeight, 0, 0, 0) == 0) {
                     GameWorld.ball.setAnimation(1, 1, false);
                     GameWorld.ballState = 1;
                     GameWorld.stateTimer = 1024;
                  }
               } else if(GameWorld.boostsLeft > 0 && hasFlag(DCTuxedo.skillMask, 32)) {
                  --GameWorld.boostsLeft;
                  GameWorld.ballState = 4;
                  if(stickyMessage) {
                     DCTuxedo.hideMessageBox();
                     stickyMessage = false;
                     bonusActive = false;
                  }
               }

               // Fire closes the panel unless stickyMessage holds it, then shows the queued text if
               // there is one.
               if(!stickyMessage) {
                  DCTuxedo.hideMessageBox();
                  if(queuedText != null) {
                     DCTuxedo.setMessage(queuedText);
                     DCTuxedo.showMessageBox();
                     if(queuedSticky) {
                        stickyMessage = true;
                     }

                     queuedText = null;
                  }
               }

               fireRequested = false;
            }

            // Gravity physics[4] is added in all three states; state 0 then sets velocityY back to
            // 0, and state 2 adds physics[4] once more.
            GameWorld.velocityY += GameWorld.physics[4] * step;
            int offsetX = 0;
            int offsetY = 0;
            if(GameWorld.ballState == 0) {
               GameWorld.focusX = DCTuxedo.screenWidth >> 3;
               GameWorld.focusY = DCTuxedo.screenHeight >> 3;
               // A ball that drifts past the map's right edge while held is reset without losing a
               // life.
               if(GameWorld.ball.x >> 16 > GameWorld.tileWidth * GameWorld.mapColumns) {
                  respawn(false);
               }

               GameWorld.velocityY = 0;
               // In state 0 only horizontal motion applies and goes straight into moveX. The other
               // states pass their offsets to collide and then move by moveX/moveY.
               GameWorld.moveX = offsetX = GameWorld.velocityX * (GameWorld.launchScaleX * step >> 16);
            } else if(GameWorld.ballState == 1) {
               // Drag removes half of velocityX times step/physics[1] and never lets it go below
               // 0; e.g. velocityX 1000, step 20 and physics[1] 400 lose 500*20/400 = 25.
               GameWorld.velocityX -= (GameWorld.velocityX >> 1) * step / GameWorld.physics[1];
               GameWorld.velocityY += GameWorld.physics[2] * step;
               if(GameWorld.velocityX < 0) {
                  GameWorld.velocityX = 0;
               }

               offsetX = GameWorld.velocityX * (GameWorld.launchScaleX * step >> 16);
               offsetY = GameWorld.velocityY * (GameWorld.launchScaleY * step >> 16);
            } else if(GameWorld.ballState == 2) {
               GameWorld.velocityY += GameWorld.physics[4] * step;
               offsetX = GameWorld.velocityX * (GameWorld.launchScaleX * step >> 16);
               offsetY = GameWorld.velocityY * (GameWorld.launchScaleY * step >> 16);
            }

            if(GameWorld.ballState != 0) {
               if(GameWorld.stateTimer >= 0) {
                  // ease the camera focus from the corner towards the screen centre
                  int spanX = (DCTuxedo.screenWidth >> 1) - (DCTuxedo.screenWidth >> 3);
                  int spanY = (DCTuxedo.screenHeight >> 1) - (DCTuxedo.screenHeight >> 3);
                  // E.g. a 240-wide screen gives spanX 90: at stateTimer 1024 focusX is 120-90 =
                  // 30, at 512 it is 75, and once the timer goes negative it stays at 120.
                  GameWorld.focusX = (DCTuxedo.screenWidth >> 1) - (spanX * GameWorld.stateTimer >> 10);
                  GameWorld.focusY = (DCTuxedo.screenHeight >> 1) - (spanY * GameWorld.stateTimer >> 10);
                  GameWorld.stateTimer -= step;
               } else {
                  GameWorld.focusX = DCTuxedo.screenWidth >> 1;
                  GameWorld.focusY = DCTuxedo.screenHeight >> 1;
               }
            }

            // Cleared before collide, since normalX, normalY and hitMarkAdded are read after it for
            // this frame only.
            GameWorld.normalX = 0;
            GameWorld.normalY = 0;
            GameWorld.lastHitTile = -1;
            hitMarkAdded = false;
            int collision = 0;
            if(GameWorld.ballState != 0) {
               // Only a moving ball is tested, in mode 1 with this frame's offsets.
               collision = GameWorld.collide(GameWorld.ball.x - (GameWorld.ballWidth << 15), GameWorld.ball.y - (GameWorld.ballHeight << 15), GameWorld.ballWidth, GameWorld.ballHeight, offsetX, offsetY, 1);
            }

            // Any contact turns the trail off, and the first contact after a launch switches to
            // state 2 with effect 2.
            if(collision != 0) {
               GameWorld.trailState = 0;
               if(GameWorld.ballState == 1) {
                  GameWorld.ballState = 2;
                  GameWorld.ball.setAnimation(3, 1, false);
                  GameWorld.spawnEffect(GameWorld.ball.x >> 16, GameWorld.ball.y >> 16, 2);
               }

               // split the velocity into tangent and normal parts and scale each
               int normalLength = GameWorld.sqrt(GameWorld.normalX * GameWorld.normalX + GameWorld.normalY * GameWorld.normalY) | 1;
               // Unit normal and tangent are in 8.8 fixed point, and the |1 keeps the divisor at
               // least 1 when the normal is 0,0. E.g. normal 0,-256 gives unit 0,-255, so velocity
               // 1000,2000 splits into tangent 992,0 and reflected normal 0,-1985 before the
               // factors scale them.
               int unitX = (GameWorld.normalX << 8) / normalLength;
               int unitY = (GameWorld.normalY << 8) / normalLength;
               int tangentX = -unitY;
               int tangentSpeed = (GameWorld.velocityX * tangentX >> 8) + (GameWorld.velocityY * unitX >> 8);
               int tangentVx = tangentSpeed * tangentX >> 8;
               int tangentVy = tangentSpeed * unitX >> 8;
               tangentVx = GameWorld.tangentFactor * tangentVx >> 8;
               tangentVy = GameWorld.tangentFactor * tangentVy >> 8;
               int normalSpeed = (GameWorld.velocityX * unitX >> 8) + (GameWorld.velocityY * unitY >> 8);
               int normalVx = -(normalSpeed * unitX >> 8);
               int normalVy = -(normalSpeed * unitY >> 8);
               normalVx = GameWorld.reboundFactor * normalVx >> 8;
               normalVy = GameWorld.reboundFactor * normalVy >> 8;
               GameWorld.velocityX = tangentVx + normalVx;
               GameWorld.velocityY = tangentVy + normalVy;
               // Contacts with tangentFactor below 240 or reboundFactor above 35 count as bounces.
               // Other contacts count as rolling, which picks an animation, drains energy and
               // sends up sparks.
               if(GameWorld.tangentFactor < 240 || GameWorld.reboundFactor > 35) {
                  if(hasFlag(DCTuxedo.skillMask, 1)) {
                     stunTimer = 900;
                  }

                  ++GameWorld.bounceCount;
                  GameWorld.ball.setAnimation(3 + GameWorld.random(3), -1, false);
                  if(!hitMarkAdded) {
                     hitMarkAdded = true;
                     GameWorld.addHitMark((GameWorld.ball.x >> 16) + GameWorld.moveX, (GameWorld.ball.y >> 16) + GameWorld.moveY);
                  }
               } else {
                  stunTimer = 0;
                  if(GameWorld.velocityX < 0) {
                     // Animations 6 to 9 are chosen only for these exact normal values, by the
                     // direction of travel.
                     if(GameWorld.normalX == -160 && GameWorld.normalY == -200) {
                        GameWorld.ball.setAnimation(9, 0, false);
                     } else if(GameWorld.normalY == -256) {
                        GameWorld.ball.setAnimation(7, 0, false);
                     }
                  } else if(GameWorld.normalX == 160 && GameWorld.normalY == -200) {
                     GameWorld.ball.setAnimation(8, 0, false);
                  } else if(GameWorld.normalY == -256) {
                     GameWorld.ball.setAnimation(6, 0, false);
                  }

                  // Slow rolling drains energy by step, and a faster roll refills it to 100.
                  if(GameWorld.vectorLength(GameWorld.velocityX, GameWorld.velocityY) < 550) {
                     energy -= step;
                  } else {
                     energy = 100;
                  }

                  if(hitCooldown <= 0) {
                     GameWorld.spawnEffect((GameWorld.ball.x >> 16) + GameWorld.random(4) - 2, (GameWorld.ball.y >> 16) + GameWorld.random(4) - 2, 13);
                     hitCooldown = 40;
                  }
               }
            }

            GameWorld.prevX = GameWorld.ball.x;
            GameWorld.prevY = GameWorld.ball.y;
            GameWorld.ball.x += GameWorld.moveX;
            GameWorld.ball.y += GameWorld.moveY;
            int currentVy = GameWorld.velocityY;
            // The clamp applies after the move, so it limits the next frame's vertical speed to
            // ±physics[23].
            if(currentVy < -GameWorld.physics[23]) {
               GameWorld.velocityY = -GameWorld.physics[23];
            } else if(currentVy > GameWorld.physics[23]) {
               GameWorld.velocityY = GameWorld.physics[23];
            }

            GameWorld.ball.update(step);
            if((GameWorld.ballState == 0 || GameWorld.ballState == 1) && GameWorld.fireTrail && hitCooldown <= 0) {
               GameWorld.spawnEffect((GameWorld.ball.x >> 16) + GameWorld.random(4) - 2, (GameWorld.ball.y >> 16) + GameWorld.random(4) - 2, 15);
               hitCooldown = 50;
            }

            // Allows 3 bounces plus 2 for each of skill bits 1 and 128, so up to 7; the ball is
            // lost on the bounce after the limit, or when energy goes below 0.
            int maxBounces = 3;
            if(hasFlag(DCTuxedo.skillMask, 1)) {
               maxBounces += 2;
            }

            if(hasFlag(DCTuxedo.skillMask, 128)) {
               maxBounces += 2;
            }

            if(GameWorld.bounceCount > maxBounces || energy < 0) {
               GameWorld.stateTimer = 0;
               GameWorld.ballState = 3;
               GameWorld.spawnEffect(GameWorld.ball.x >> 16, GameWorld.ball.y >> 16, 6);
               GameWorld.spawnEffect(GameWorld.ball.x >> 16, GameWorld.ball.y >> 16, 3);
            }
            break;
         case 3:
            // After 500 ms the camera pans back to the start unless checkGoal ends the level;
            // after 1300 ms with no active effects, the ball respawns and a life is lost.
            GameWorld.stateTimer += step;
            if(GameWorld.stateTimer > 1300 && GameWorld.activeEffects == 0) {
               respawn(true);
            } else if(GameWorld.stateTimer > 500 && GameWorld.activeEffects != 1 && !checkGoal()) {
               panToStart(1000);
            }
            break;
         case 4:
            // Adds step<<13 per frame, e.g. 16 ms adds 131072, which is 2 angle units.
            spinPhase = spinPhase + (step << 16 >> 3) & 2147483647;
            if(fireRequested) {
               int aimX = 256 * GameWorld.sin(spinPhase >> 16) >> 10;
               int aimY = 256 * GameWorld.cos(spinPhase >> 16) >> 10;
               // The shot keeps the current speed but at least 8500, e.g. speed 3000 becomes 8500,
               // and takes its direction from the current spin angle.
               int speed = GameWorld.vectorLength(GameWorld.velocityX, GameWorld.velocityY);
               if(speed < 8500) {
                  speed = 8500;
               }

               GameWorld.ball.setAnimation(5, -1, false);
               GameWorld.velocityX = aimX * speed >> 8;
               GameWorld.velocityY = aimY * speed >> 8;
               GameWorld.ballState = 2;
               GameWorld.trailState = 0;
               fireRequested = false;
            }
            break;
         default:
            break;
         }

         GameWorld.updateEffects(delta);
         GameWorld.updateCamera(delta, (GameWorld.ball.x >> 16) - GameWorld.focusX, (GameWorld.ball.y >> 16) - GameWorld.focusY);
         // The intro sprite keeps running during play until it reports finished.
         if(GameWorld.introSprite.isFinished()) {
            return;
         }

         GameWorld.introSprite.update(delta);
         return;
      case 2:
         // Saves the result once, then moves straight to the result screen.
         GameWorld.saveResult(GameWorld.getCollectedCount(), GameWorld.bonusFactor, GameWorld.getCollectTarget());
         phase = 3;
         GameWorld.resultPanel.open();
         return;
      // Case 3 falls through, so resultTimer grows only on the result screen while screenTimer
      // grows in both phases 3 and 4.
      case 3:
         GameWorld.resultTimer += delta;
      case 4:
         GameWorld.screenTimer += delta;
         if(phase == 4) {
            GameWorld.rankPanel.update(delta);
         } else {
            GameWorld.resultPanel.update(delta);
         }

         DCTuxedo.updateMessageBox(delta);
         // Fire leaves the screen: menu 28 after level 4 when starCount is positive, otherwise
         // finishLevel(2) in bonus mode or finishLevel(1).
         if(fireRequested) {
            Platform.clearKeys();
            if(DCTuxedo.currentLevel > 4 && DCTuxedo.starCount > 0) {
               DCTuxedo.showMenu(28);
               return;
            }

            if(DCTuxedo.bonusMode) {
               DCTuxedo.finishLevel(2);
               return;
            }

            DCTuxedo.finishLevel(1);
            return;
         }
         break;
      case 5:
         GameWorld.updateObjects(delta);
         GameWorld.updateEffects(delta);
         GameWorld.updateCamera(delta, GameWorld.viewX, GameWorld.viewY);
         // The goal burst fires once, after the effects have settled; goalBurstDone keeps it from
         // repeating.
         if(GameWorld.activeEffects == 0 && GameWorld.goalBurstDone == 0) {
            int goalX = GameWorld.goal.centerX;
            int goalY = GameWorld.goal.centerY;
            GameWorld.spawnEffect(goalX, goalY, 6);
            GameWorld.spawnEffect(goalX, goalY, 3);
            GameWorld.celebrateAt(goalX, goalY);
            GameWorld.goalBurstDone = 1;
         }

         finishTimer += delta;
         if(finishTimer > 5500) {
            phase = 2;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * checkGoal runs first, so a finished collection moves the phase away from 1 and the ball is
    * reset normally. With no lives left during play, the level ends instead: combos are counted,
    * phase becomes 2 and the ball is moved to the start. Otherwise the ball's state, physics,
    * counters and boosts are all reset.
    */
   private static void respawn(boolean loseLife) {
      checkGoal();
      int lifeTotal;
      if(livesLeft <= 0 && loseLife && phase == 1) {
         countCombo();
         phase = 2;
         GameWorld.ball.x = GameWorld.startX - (GameWorld.tileWidth >> 15);
         GameWorld.ball.y = GameWorld.startY;
      } else {
         fireRequested = false;
         // With fastForward set, the ball starts in launched state 1 instead of waiting in state
         // 0.
         if(!DCTuxedo.fastForward) {
            GameWorld.ballState = 0;
            GameWorld.ball.setAnimation(0, -1, false);
         } else {
            GameWorld.ballState = 1;
            GameWorld.ball.setAnimation(1, 1, false);
         }

         GameWorld.ball.x = GameWorld.startX - (GameWorld.tileWidth >> 15);
         GameWorld.ball.y = GameWorld.startY;
         GameWorld.velocityX = GameWorld.physics[0];
         GameWorld.velocityY = 0;
         GameWorld.prevX = 0;
         GameWorld.prevY = 0;
         GameWorld.normalX = 0;
         GameWorld.normalY = 0;
         GameWorld.tangentFactor = 0;
         GameWorld.reboundFactor = 0;
         GameWorld.moveX = 0;
         GameWorld.moveY = 0;
         GameWorld.lastHitTile = -1;
         GameWorld.bounceCount = 0;
         energy = 100;
         stunTimer = 0;
         hitCooldown = 0;

         // Each shot gets one boost, or two with skill bit 256.
         GameWorld.boostsLeft = 1;
         if(hasFlag(DCTuxedo.skillMask, 256)) {
            GameWorld.boostsLeft = 2;
         }

         countCombo();
         if(loseLife) {
            --livesLeft;
         }

         // The trailShots index is the shot number counted from 0, e.g. totalLives 5 with
         // livesLeft 4 after the first loss gives 5-5 = 0.
         lifeTotal = GameWorld.totalLives;
         if(hasFlag(DCTuxedo.skillMask, 16)) {
            GameWorld.fireTrail = GameWorld.trailShots[lifeTotal - (livesLeft + 1)];
            GameWorld.trailState = GameWorld.trailShots[lifeTotal - (livesLeft + 1)]?1:0;
         } else {
            GameWorld.fireTrail = false;
            GameWorld.trailState = 0;
         }

      }
   }

   /**
    * Caps comboLevel at 4, counts it toward the tally for 2, 3 or 4, then sets it back to 0;
    * levels 0 and 1 add nothing, and a level of 6 counts as 4.
    */
   private static final void countCombo() {
      GameWorld.comboLevel = Math.min(GameWorld.comboLevel, 4);
      switch(GameWorld.comboLevel) {
      case 2:
         ++GameWorld.comboTwo;
         break;
      case 3:
         ++GameWorld.comboThree;
         break;
      case 4:
         ++GameWorld.comboFour;
      }

      GameWorld.comboLevel = 0;
   }

   private static void paintBall(Graphics graphics) {
      // The ball is drawn at the camera focus unless the view is pinned at a map edge. There its
      // map position minus the view is used instead, e.g. viewX 0 draws at ball.x>>16.
      int drawX = GameWorld.focusX;
      int drawY = GameWorld.focusY;
      if(GameWorld.viewX == 0) {
         drawX = GameWorld.ball.x >> 16;
      }

      if(GameWorld.viewY == 0) {
         drawY = GameWorld.ball.y >> 16;
      }

      if(GameWorld.viewX + DCTuxedo.screenWidth - GameWorld.mapWidth == 0) {
         drawX = (GameWorld.ball.x >> 16) - GameWorld.viewX;
      }

      if(GameWorld.viewY + DCTuxedo.screenHeight - GameWorld.mapHeight == 0) {
         drawY = (GameWorld.ball.y >> 16) - GameWorld.viewY;
      }

      if(GameWorld.ballState != 3) {
         GameWorld.ball.draw(graphics, drawX, drawY);
      }

      if(GameWorld.ballState == 4) {
         int frame;
         // Turns the 256-unit angle into degrees shifted by 90, then into one of 32 dial frames of
         // 11 degrees each, clamped to 0..31; e.g. angle 64 gives 90+90 = 180, and (360-180)/11 =
         // 16.
         if((frame = (360 - Math.abs((((spinPhase >> 16) * 360 >> 8) + 90) % 360)) / 11) < 0) {
            frame = 0;
         }

         if(frame > 31) {
            frame = 31;
         }

         sprites[9].setFrame(frame);
         sprites[9].draw(graphics, drawX, drawY);
         sprites[8].draw(graphics, drawX, drawY);
      }

   }

   private static boolean checkGoal() {
      // When the collected count equals the target, bonus mode enters celebration phase 5 and pans
      // the goal to the screen centre over 3500 ms, while other modes go straight to phase 2.
      // Returns whether the level ended.
      if(GameWorld.getCollectTarget() == GameWorld.getCollectedCount()) {
         countCombo();
         if(DCTuxedo.bonusMode) {
            finishTimer = 0;
            phase = 5;
            int goalX = GameWorld.goal.centerX;
            int goalY = GameWorld.goal.centerY;
            GameWorld.panCamera(goalX - (DCTuxedo.screenWidth >> 1), goalY - (DCTuxedo.screenHeight >> 1), 3500);
         } else {
            phase = 2;
         }
         return true;
      } else {
         return false;
      }
   }

   private static void paintHud(Graphics graphics) {
      // The lives count sits beside the start marker. A tens digit is drawn only from 10 upward,
      // and the ones digit always goes one digit width plus 4 to the right, e.g. 12 draws frame 1
      // at x and frame 2 at x+w+4.
      int lives = livesLeft;
      int x = (GameWorld.startX >> 16) - GameWorld.viewX + 15 - 8;
      int y = (GameWorld.startY >> 16) - GameWorld.viewY + 19;
      sprites[2].draw(graphics, x, y);
      x += 4;
      y += 4;
      if(lives >= 10) {
         sprites[3].setFrame(lives / 10);
         sprites[3].draw(graphics, x, y);
      }

      int onesX = x + (sprites[3].getWidth() + 4);
      sprites[3].setFrame(lives % 10);
      sprites[3].draw(graphics, onesX, y);
      if(DCTuxedo.bonusMode) {
         // vertical time bar on the right edge, shrinking and shifting colour as time runs out
         int elapsed = GameWorld.elapsedTime;
         int limit = GameWorld.timeLimit;
         int innerHeight = (DCTuxedo.screenHeight >> 1) - 1 - 1 - Platform.getSoftKeyHeight();
         int outerHeight = (DCTuxedo.screenHeight >> 1) - Platform.getSoftKeyHeight();
         // emptyHeight is the share of time left, and the fill runs from below it to the bottom;
         // e.g. innerHeight 100 with half the limit used fills 50 px.
         int emptyHeight = innerHeight * (limit - elapsed) / limit;
         int barX = DCTuxedo.screenWidth - 4 - 6;
         int barY = DCTuxedo.screenHeight - 4 - outerHeight - Platform.getSoftKeyHeight();
         // The fill colour moves from 249,209,0 at the start to 219,98,37 when elapsed reaches
         // limit.
         int red = 249 + elapsed * -30 / limit;
         int green = 209 + elapsed * -111 / limit;
         int blue = elapsed * 37 / limit;
         graphics.setColor(5517086);
         graphics.fillRect(barX, barY, 6, outerHeight);
         graphics.setColor(3215616);
         graphics.fillRect(barX + 1, barY + 1, 4, outerHeight - 1 - 1);
         graphics.setColor(red, green, blue);
         graphics.fillRect(barX + 1, barY + 1 + emptyHeight, 4, innerHeight - emptyHeight);
      } else {
         // Outside bonus mode the HUD shows the collected count against counterTarget.
         GameWorld.paintCounter(graphics, GameWorld.getCollectedCount(), counterTarget, true, GameWorld.digitSprite);
      }

   }
}
