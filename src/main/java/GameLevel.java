/*
 * Runs one level of a ball game in which a club swinging around a pivot strikes served balls.
 * Loading is done by calling loadStage with stages 0 to 12 in order, and only stage 12 returns
 * true. Stage 5 calls resetLevel, which fills the shot queue and arms the first serve. Each frame,
 * tick(delta) advances the state machine held in state (intro wipe, play, retry dialog, closing
 * drop, scoring, result and rank screens), and render draws the matching picture. In play,
 * updateBall swings the club and tests its contact with the ball, then moves the ball in 16.16
 * fixed point under gravity. It reflects the ball off its first wall contact and ends the ball on
 * a later contact or when the ball leaves the world; beginRound then arms the next serve. All
 * state is static and is shared with GameWorld, DCTuxedo and GameScene.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static. Stages 0, 3 and 4 of loadStage must have filled ballFrames and sprites
 * before tick or render run, because both index into these arrays directly.
 */
public final class GameLevel {
    /**
     * Tile id that updateParticles treats as solid: a falling particle whose tile matches it
     * switches to the fast fall speed.
     */
    public static final byte TILE_WALL = 27;
    public static final byte TILE_TEE = 7;
    public static final byte TILE_ROUGH = 26;
    public static final byte TILE_WATER = 28;
    public static final byte TILE_SAND = 29;
    public static final byte TILE_TREE = 30;
    public static final int MAP_WALL_ID = 27;
    public static final int MAP_HOLE_ID = 31;
    public static final byte GOAL_TILE_ID = 17;
    public static final byte HAZARD_TILE_ID = 14;
    public static final byte[][] frameTable = new byte[][]{
            new byte[]{0, 5, 1},
            new byte[]{1, 6, 1},
            new byte[]{2, 7, 1},
            new byte[]{3, 8, 1},
            new byte[]{4, 9, 1},
            new byte[]{5, 27, 1},
            new byte[]{6, 27, 1},
            new byte[]{7, 10, 1},
            new byte[]{8, 27, 1},
            new byte[]{9, 27, 1},
            new byte[]{10, 27, 0},
            new byte[]{27, 27, 0},
            new byte[]{26, 27, 0},
            new byte[]{29, 27, 0},
            new byte[]{30, 27, 0}
    };
    public static final short[] tileCost = new short[]{0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 2, 0};
    public static final int[] slotIndex = new int[]{18, 8, 3, -1, -1, 12, 0, 5, 20, -1, 1, 6, 13, 21, -1, 19, 4, 9, -1, -1};
    public static final int[] animTable = new int[]{
            22, 9, 10,
            23, 9, 10,
            24, 9, 10,
            20, 17, 18,
            21, 17, 18,
            14, 13, 14,
            15, 13, 14,
            16, 13, 14,
            17, 13, 14,
            18, 21, 22,
            19, 21, 22,
            12, 21, 22,
            13, 21, 22,
            2, 11, 12,
            7, 11, 12,
            10, 11, 12,
            0, 11, 12,
            1, 11, 12,
            3, 11, 12,
            4, 11, 12,
            5, 11, 12,
            6, 11, 12,
            8, 11, 12,
            9, 11, 12
    };
    /**
     * Frame sets taken from DCTuxedo.resourceCache in stage 0; every sprite built in stages 2 to 9
     * indexes into it.
     */
    private static Ball[][] ballFrames;
    /**
     * Percent applied to the ball's speed when the club strikes it; the 200 set in stage 0 doubles
     * the speed.
     */
    public static int ballSpeed;
    /**
     * Holds one of the STEP_ values; tick and render switch on it using the literal case labels 0
     * to 6.
     */
    public static int state = 0;
    private static Sprite ball;
    /**
     * Retry panel built by beginRound when the last shot is used while hitIndex is 0; it is
     * updated and drawn only in STEP_DIALOG.
     */
    public static ListPanel dialog;
    /**
     * Milliseconds spent in the dialog or drop state. tick stops adding at 2500, and render times
     * the drop picture with it.
     */
    private static int stateTimer;
    /**
     * Club pivot in 16.16 world coordinates; the club head and the captions are placed relative to
     * it.
     */
    public static int aimX;
    public static int aimY;
    /**
     * Club angle in 16.16, where 256 whole units make a full turn, as the conversion to degrees in
     * drawAimLine shows. maxArc << 16 is the rest position, and updateBall never lets the angle go
     * above it.
     */
    private static int arcAngle;
    /**
     * Angle change per millisecond. Positive values swing the club away from rest, and gravity
     * lowers the value every frame.
     */
    private static int arcVelocity;
    /**
     * Distance in pixels from the pivot to the club head at markerX, markerY.
     */
    private static int arcRadius;
    /**
     * Club head radius; headRadius plus ballRadius is the contact distance tested in updateBall.
     */
    private static int headRadius;
    /**
     * World pixel position of the club head, recomputed on each updateBall from the pivot,
     * arcRadius and arcAngle.
     */
    private static int markerX;
    private static int markerY;
    /**
     * Milliseconds the club stays frozen after a strike (256); neither gravity nor arcVelocity
     * moves it during that time.
     */
    private static int recoilTimer;
    /**
     * Countdown in milliseconds to the next serve. beginRound sets it to 700, and the serve
     * happens on the frame it drops below zero; a negative value means no serve is pending.
     */
    private static int holdTimer;
    public static int maxArc;
    public static int clubLength;
    /**
     * Shifted left by 13 to give the club's starting arcVelocity when a launch is pending.
     */
    public static int launchPower;
    /**
     * Subtracted from arcVelocity once per millisecond of delta, which swings the club back toward
     * maxArc.
     */
    public static int gravity;
    /**
     * World pixel position of the head of the ball queue. Serves start here, and the fence, the
     * scoreboard, the queue and the chain are all drawn from it.
     */
    public static int originX;
    public static int originY;
    /**
     * windSpeed and windAngle have two uses: updateRotation reads them as the tee's reach and
     * rate, and each serve builds a random starting velY from them.
     */
    public static int windSpeed;
    public static int windAngle;
    /**
     * Mode 0 serves a free ball. Mode 1 pins the unstruck ball to the moving tee, and mode 2 fixes
     * only its height at the tee.
     */
    public static int gameMode;
    /**
     * Ball velocity. The displacement per frame is the velocity times ((launchScale * delta) >>
     * 16), in 16.16 units.
     */
    private static int velX;
    private static int velY;
    private static int ballRadius;
    /**
     * True once the club has hit the current ball. Walls are tested only after that, and only a
     * struck ball that leaves the world uses up its shot.
     */
    public static boolean ballStruck;
    /**
     * True from the end of a ball until the next serve; while set, the ball is neither
     * collision-tested nor drawn.
     */
    private static boolean ballHidden;
    /**
     * Set by the first reflection; any contact after that ends the ball.
     */
    private static boolean bounced;
    /**
     * Set when the ball overlaps the bonus item. It stops wall tests for the rest of that ball and
     * makes updateBall emit trail effects.
     */
    private static boolean itemTaken;
    /**
     * Milliseconds until the next trail effect while itemTaken is set.
     */
    private static int hitTimer;
    /**
     * Selects the caption drawn after a ball ends: 0 none, 1 item, 2 ball left the world, 3 ball
     * stopped by a wall.
     */
    private static int resultKind;
    /**
     * Set in stage 11 for any locale other than en, us and xx; captions are then drawn as text
     * from Platform.getText instead of caption sprites.
     */
    private static boolean useLocalText;
    private static String stoppedText;
    private static String itemOutText;
    private static String ballOutText;
    /**
     * Second number of the counter painted when levelFlag is set; chosen in stage 10.
     */
    private static int counterTarget;
    /**
     * World pixel position of the bonus item sprite, also used as its hit test position.
     */
    public static int itemX;
    public static int itemY;
    private static boolean facingLeft;
    /**
     * Balls left in the queue. resetLevel gives 7, plus 2 for skill bit 2 and plus 3 for skill bit
     * 4, and each charged serve takes one.
     */
    public static int shotsLeft;
    /**
     * Set by beginRound when the ended ball counts; the next serve then decrements shotsLeft and
     * clears the flag.
     */
    private static boolean chargeShot;
    /**
     * Clamps the ball's x and y at zero. resetLevel sets it in mode 0, and the first charged serve
     * clears it.
     */
    private static boolean keepInBounds;
    /**
     * Request to swing the club. updateBall acts on it only in STEP_PLAY with the club at rest,
     * and in the result states tick takes it as the signal to finish the level.
     */
    public static boolean pendingLaunch;
    /**
     * Fixed slots filled in stages 3 and 4: 1 pivot, 3 and 4 debris, 5 and 15 rolling queue balls,
     * 6 resting queue ball, 7 and 16 to 19 idle animations, 8 and 9 scoreboard and digits, 11
     * chain link, 12 and 13 club at rest and launching, 14 bonus item, 20 to 22 captions, 23 club
     * head.
     */
    private static Sprite[] sprites;
    /**
     * Frame 1 tiles the fence to the left of originX; frame 0 is drawn at originX.
     */
    private static Sprite fenceSprite;
    /**
     * These values must stay equal to the case labels in tick and render, which use the numbers
     * directly.
     */
    private static int STEP_INIT = 0;
    private static int STEP_PLAY = 1;
    private static int STEP_DIALOG = 2;
    private static int STEP_DROP = 3;
    private static int STEP_SCORE = 4;
    private static int STEP_CLEAR = 5;
    private static int STEP_END = 6;
    /**
     * Tee position in world pixels, set by updateRotation.
     */
    private static int teeX;
    private static int teeY;
    /**
     * Milliseconds that drive the tee movement and the chain sway; resetLevel starts it at 256.
     */
    private static int frameCounter;
    /**
     * Tee angle from 0 to 255, written by updateRotation; render picks the tee ball frame from it.
     */
    private static int phase;
    // four ints per particle: x and y in 16.16, kind (0 = free slot), fall speed
    private static int[] particles;
    /**
     * Milliseconds of the queue's roll-forward after a serve (750). The queue is drawn shifted
     * while the value is non-negative.
     */
    private static int pauseTimer;
    /**
     * Ranges from 0 to 4; currentSpriteIndex maps it to an idle sprite slot.
     */
    private static int spriteIndex;
    /**
     * Milliseconds since the last serve or idle-animation change; above 2000 the current idle
     * sprite plays.
     */
    private static int idleTimer;

    /**
     * Ends the current ball. With shots left it only arms the 700 ms hold that serves the next
     * ball. With none left it picks the dialog, the closing drop or scoring from hitIndex and
     * levelFlag.
     */
    private static void beginRound(boolean shotUsed) {
        // Reaching the collect target with levelFlag set goes to scoring but does not return, so
        // the hold below is still armed.
        if (DCTuxedo.levelFlag && GameWorld.getCollectTarget() == GameWorld.getCollectedCount()) {
            state = STEP_SCORE;
        }
        // A used last shot ends the level. hitIndex 0 means no struck ball has left the world;
        // outside levelFlag that opens the retry dialog.
        if (shotsLeft == 0 && shotUsed) {
            if (GameWorld.hitIndex == 0) {
                if (DCTuxedo.levelFlag) {
                    state = STEP_SCORE;
                    return;
                } else {
                    dialog = DCTuxedo.createMessagePanel(null, Platform.getText(113));
                    dialog.setSoftkey(202, 0);
                    dialog.setSoftkey(203, 1);
                    stateTimer = 0;
                    dialog.open();
                    state = STEP_DIALOG;
                    return;
                }
            } else {
                // The count of struck balls that left the world goes to GameScene before the drop
                // or the scoring.
                GameScene.livesLeft = GameWorld.hitIndex;
                if (DCTuxedo.levelFlag) {
                    state = STEP_SCORE;
                    return;
                } else {
                    state = STEP_DROP;
                    return;
                }
            }
        }
        // Reached when shots remain or when the ball was not used; updateBall serves the next ball
        // when this runs out.
        holdTimer = 700;
        // With shotUsed set, the shot is charged only when the hold expires, so the queue still
        // shows the ball during the wait.
        chargeShot = shotUsed;
    }

    /**
     * Restarts the level: clears debris and world effects, shows at most one first-time tip,
     * refills the queue and arms the first serve. Called from stage 5 and from the retry dialog.
     */
    public static final void resetLevel() {
        stateTimer = 0;
        frameCounter = 256;
        // Reallocated on every reset, so debris from the previous attempt is dropped.
        particles = new int[80];
        for (int i = 0; i < 80; i++) {
            particles[i] = 0;
        }
        GameWorld.resetWorld();
        GameWorld.clearEffects();
        if (DCTuxedo.levelFlag) {
            GameWorld.worldMode = 3;
        } else {
            GameWorld.worldMode = 2;
        }
        if (DCTuxedo.levelFlag) {
            // Each tipShown entry here is a one-time flag for a notice panel. At most one
            // panel opens per reset.
            if (!DCTuxedo.tipShown[28]) {
                DCTuxedo.tipShown[28] = true;
                DCTuxedo.setMessage(Platform.getText(111));
                DCTuxedo.showMessageBox();
            }
        } else if (!DCTuxedo.tipShown[1]) {
            DCTuxedo.tipShown[1] = true;
            DCTuxedo.setMessage(Platform.getText(97));
            DCTuxedo.showMessageBox();
        } else if (!DCTuxedo.tipShown[13] && GameScene.hasFlag(DCTuxedo.skillMask, 2)) {
            DCTuxedo.tipShown[13] = true;
            DCTuxedo.setMessage(Platform.getText(102));
            DCTuxedo.showMessageBox();
        } else if (!DCTuxedo.tipShown[14] && GameScene.hasFlag(DCTuxedo.skillMask, 4)) {
            DCTuxedo.tipShown[14] = true;
            DCTuxedo.setMessage(Platform.getText(103));
            DCTuxedo.showMessageBox();
        } else if (!DCTuxedo.tipShown[15] && GameScene.hasFlag(DCTuxedo.skillMask, 16)) {
            DCTuxedo.tipShown[15] = true;
            DCTuxedo.setMessage(Platform.getText(104));
            DCTuxedo.showMessageBox();
        }
        state = STEP_INIT;
        DCTuxedo.transitionProgress = 0;
        // Example: with skill bits 2 and 4 both set, 7 + 2 + 3 = 12 shots, and hitFlags gets 12
        // entries.
        shotsLeft = 7;
        if (GameScene.hasFlag(DCTuxedo.skillMask, 2)) {
            shotsLeft += 2;
        }
        if (GameScene.hasFlag(DCTuxedo.skillMask, 4)) {
            shotsLeft += 3;
        }
        GameWorld.hitIndex = 0;
        GameWorld.hitFlags = null;
        GameWorld.hitFlags = new boolean[shotsLeft];
        // The club starts at rest, so the launch check in updateBall can fire at once.
        arcAngle = maxArc << 16;
        arcVelocity = 0;
        recoilTimer = 0;
        // Club length in pixels. For example, tileWidth 16 and clubLength 8 give 32.
        arcRadius = (GameWorld.tileWidth * clubLength) >> 2;
        headRadius = GameWorld.tileWidth;
        ballRadius = GameWorld.tileWidth >> 1;
        // Head position: the pivot in pixels plus arcRadius times the sin and cos of the whole
        // angle, shifted right by 10.
        markerX = (aimX >> 16) + ((arcRadius * GameWorld.sin(arcAngle >> 16)) >> 10);
        markerY = (aimY >> 16) + ((arcRadius * GameWorld.cos(arcAngle >> 16)) >> 10);
        // A zero step fills teeX, teeY and phase before anything is drawn.
        updateRotation(0);
        // shotsLeft is at least 7 here, so this arms the 700 ms hold with chargeShot set, and the
        // first serve uses up one shot.
        beginRound(true);
        // The ball stays hidden and counts as struck until the serve clears both flags.
        ballHidden = true;
        ballStruck = true;
        // Mode 1 drops the hold, so the serve happens on the first update with a positive delta.
        if (gameMode == 1) {
            holdTimer = 0;
        }
        pendingLaunch = false;
        if (gameMode == 0) {
            keepInBounds = true;
        }
    }

    /**
     * Performs one loading step per call; callers advance stage from 0 and stop when it returns
     * true at 12. Later stages read what earlier ones built: stage 2 needs the tile sizes from the
     * map of stage 1, stage 4 fills the array created in stage 3, and stage 5 runs resetLevel.
     */
    public static final boolean loadStage(int stage) {
        if (stage == 0) {
            if (!DCTuxedo.levelFlag) {
                // Outside levelFlag this makes the next render draw the world into backBuffer
                // once.
                GameWorld.bufferDirty = true;
            }
            if (GameWorld.textBuffer == null) {
                GameWorld.textBuffer = new short[32];
            }
            GameWorld.initWorld();
            ballSpeed = 200;
            resultKind = 0;
            ballFrames = DCTuxedo.resourceCache;
            stateTimer = 0;
            return false;
        } else if (stage == 1) {
            try {
                // The shared background map is loaded only while GameWorld.background is null; the
                // level map chosen by getLevelParameter is loaded on every call.
                if (GameWorld.background == null) {
                    GameWorld.loadMap(Platform.openResource(65538), 0, true, 0);
                    Platform.releaseCache(4);
                }
                GameWorld.loadMap(Platform.openResource(65538), DCTuxedo.getLevelParameter(), false, 1);
                Platform.releaseCache(4);
                return false;
            } catch (Exception e1) {
                return false;
            }
        } else if (stage == 2) {
            // Displacement scale. Example: tileWidth 16 gives 16 * 12 << 9 = 98304; with delta 20,
            // (98304 * 20) >> 16 = 30, so dvx is velX * 30 in 16.16 units.
            GameWorld.launchScaleX = (GameWorld.tileWidth * 12) << 9;
            GameWorld.launchScaleY = (GameWorld.tileHeight * 12) << 9;
            facingLeft = true;
            // Ball sprite built from seven frame sets; updateBall and render switch between them
            // with setAnimation.
            GameWorld.ballSprite = new Sprite(new Ball[]{ballFrames[60][0], ballFrames[58][0], ballFrames[78][0], ballFrames[71][0], ballFrames[47][0], ballFrames[77][0], ballFrames[59][0]}, false);
            return false;
        } else if (stage == 3) {
            if (sprites == null) {
                sprites = new Sprite[24];
            }
            sprites[1] = new Sprite(ballFrames[61], false);
            sprites[3] = new Sprite(ballFrames[63], false);
            sprites[4] = new Sprite(ballFrames[64], false);
            sprites[6] = new Sprite(ballFrames[52], false);
            sprites[12] = new Sprite(ballFrames[72], true);
            sprites[13] = new Sprite(ballFrames[73], false);
            sprites[20] = new Sprite(ballFrames[115], false);
            sprites[21] = new Sprite(ballFrames[117], false);
            sprites[22] = new Sprite(ballFrames[116], false);
            GameWorld.pointerSprite = new Sprite(DCTuxedo.resourceCache[36], false);
            fenceSprite = new Sprite(ballFrames[22], false);
            sprites[5] = new Sprite(ballFrames[60], false);
            return false;
        } else if (stage == 4) {
            sprites[7] = new Sprite(ballFrames[57], false);
            sprites[16] = new Sprite(ballFrames[56], false);
            sprites[17] = new Sprite(ballFrames[55], false);
            sprites[18] = new Sprite(ballFrames[54], false);
            sprites[19] = new Sprite(ballFrames[53], false);
            sprites[11] = new Sprite(ballFrames[76], false);
            sprites[8] = new Sprite(ballFrames[81], false);
            sprites[9] = new Sprite(ballFrames[82], false);
            sprites[14] = new Sprite(ballFrames[25], true);
            sprites[15] = new Sprite(ballFrames[74], true);
            sprites[23] = new Sprite(ballFrames[39], false);
            return false;
        } else if (stage == 5) {
            resetLevel();
            return false;
        } else if (stage == 6) {
            GameWorld.setMode(3);
            return false;
        } else if (stage == 7) {
            GameWorld.resetLevelState();
            return false;
        } else if (stage == 8) {
            // Long duration for the intro sprite; tick updates it only until it reports finished.
            GameWorld.introSprite = new Sprite(ballFrames[34], false);
            GameWorld.introSprite.setDuration(10000);
            GameWorld.introSprite.update(1);
            GameWorld.effectSprite = new Sprite(ballFrames[21], false);
            GameWorld.overlaySprite = new Sprite(ballFrames[80], false);
            GameWorld.iconSprite = new Sprite(ballFrames[35], false);
            GameWorld.bannerSprite = null;
            if (DCTuxedo.levelFlag) {
                GameWorld.fadeIn();
            }
            return false;
        } else if (stage == 9) {
            // Sprite that descends during the closing drop in render.
            ball = new Sprite(ballFrames[1], true);
            ballStruck = false;
            ballHidden = false;
            bounced = false;
            int ballPx = GameWorld.ballSprite.x >> 16;
            int ballPy = GameWorld.ballSprite.y >> 16;
            // Delta 0 places the camera at once so that the ball is centred on screen.
            GameWorld.updateCamera(0, ballPx - (DCTuxedo.screenWidth >> 1), ballPy - (DCTuxedo.screenHeight >> 1));
            return false;
        } else if (stage == 10) {
            DCTuxedo.rebuildLevelMenu();
            GameWorld.resultTimer = 0;
            // Uses bonusFactor, or the collect target once this level's state has reached 2.
            counterTarget = GameWorld.bonusFactor;
            if (DCTuxedo.levelStates[DCTuxedo.currentLevel] >= 2) {
                counterTarget = GameWorld.getCollectTarget();
            }
            return false;
        } else if (stage == 11) {
            // These three locales keep the caption sprites. Any other locale loads the three
            // caption strings and has them drawn as text.
            if (Platform.getLocale().compareTo("en") == 0 || Platform.getLocale().compareTo("us") == 0 || Platform.getLocale().compareTo("xx") == 0) {
                useLocalText = false;
                return false;
            }
            useLocalText = true;
            stoppedText = Platform.getText(8);
            itemOutText = Platform.getText(52);
            ballOutText = Platform.getText(28);
            return false;
        } else if (stage == 12) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Advances one frame by delta milliseconds; which parts move depends on state.
     */
    public static final void tick(int delta) {
        DCTuxedo.updateMessageBox(delta);
        // The bonus item exists after stage 4 but is animated, drawn and hit-tested only with
        // unlock bit 16 without levelFlag.
        if (!DCTuxedo.levelFlag && GameScene.hasFlag(DCTuxedo.skillMask, 16)) {
            sprites[14].update(delta);
        }
        sprites[12].update(delta);
        sprites[13].update(delta);
        sprites[20].update(delta);
        sprites[21].update(delta);
        sprites[22].update(delta);
        switch (state) {
            case 0:
                // The tee moves only in modes 1 and 2.
                if (gameMode == 1 || gameMode == 2) {
                    updateRotation(delta);
                }
                GameWorld.ballSprite.update(delta);
                updateBall(delta);
                // Play begins after 800 ms of transitionProgress; render turns that progress into
                // a wipe from 0 to 256.
                if (DCTuxedo.transitionProgress < 800) {
                    DCTuxedo.transitionProgress += delta;
                    return;
                }
                state = STEP_PLAY;
                return;
            case 1:
                if (gameMode == 1 || gameMode == 2) {
                    updateRotation(delta);
                }
                GameWorld.ballSprite.update(delta);
                updateBall(delta);
                int camX = GameWorld.ballSprite.x >> 16;
                int camY = GameWorld.ballSprite.y >> 16;
                // The camera eases toward a view centred on the ball.
                GameWorld.updateCamera(delta, camX - (DCTuxedo.screenWidth >> 1), camY - (DCTuxedo.screenHeight >> 1));
                updateParticles(delta);
                GameWorld.updateObjects(delta);
                if (!GameWorld.introSprite.isFinished()) {
                    GameWorld.introSprite.update(delta);
                }
                return;
            case 2:
                dialog.update(delta);
                // A confirm input restarts the level and clears both input bits, so the same press
                // is not read again.
                if ((DCTuxedo.inputFlags & 16) != 0 || (DCTuxedo.inputFlags & 512) != 0) {
                    if (GameWorld.hitIndex == 0) {
                        Platform.clearCommands();
                        Platform.addCommand(9, 0);
                        resetLevel();
                        DCTuxedo.inputFlags &= ~16;
                        DCTuxedo.inputFlags &= ~512;
                    }
                }
                break;
            case 3:
                break;
            // Scoring lasts a single tick: the result is saved, and the state moves straight to
            // STEP_CLEAR with the result panel open.
            case 4:
                GameWorld.saveResult(GameWorld.getCollectedCount(), GameWorld.bonusFactor, GameWorld.getCollectTarget());
                state = STEP_CLEAR;
                GameWorld.resultPanel.open();
                return;
            case 5:
                // Only STEP_CLEAR advances resultTimer; render starts the star count after 512 ms
                // of it.
                GameWorld.resultTimer += delta;
                // falls through
            case 6:
                GameWorld.screenTimer += delta;
                DCTuxedo.updateMessageBox(delta);
                if (state == STEP_END) {
                    GameWorld.rankPanel.update(delta);
                } else {
                    GameWorld.resultPanel.update(delta);
                }
                // pendingLaunch doubles as the input that leaves the result screens.
                if (pendingLaunch) {
                    Platform.clearKeys();
                    DCTuxedo.finishLevel(0);
                }
                return;
            default:
                return;
        }
        // states 2 and 3 keep the scene animating behind the panel
        if (stateTimer < 2500) {
            stateTimer += delta;
        } else if (state == STEP_DROP) {
            DCTuxedo.beginLoadState(1002);
        }
        ball.update(delta);
        GameWorld.updateObjects(delta);
        updateParticles(delta);
        // The camera eases toward a view that has world point (0, 0) at the screen centre.
        GameWorld.updateCamera(delta, 0 - (DCTuxedo.screenWidth >> 1), 0 - (DCTuxedo.screenHeight >> 1));
    }

    /**
     * Per-frame play update covering, in order: idle animations, the serve after a hold, the club
     * swing, ball motion with wall contact and world exit, the five-step strike test and the bonus
     * item. Every end of a ball goes through beginRound.
     */
    private static final void updateBall(int delta) {
        boolean collided;
        // Idle queue animation, outside levelFlag only. After 2000 ms idle the current idle sprite
        // plays; when it finishes it is rewound and the next of the five slots takes over.
        if (!DCTuxedo.levelFlag) {
            idleTimer += delta;
            if (idleTimer > 2000) {
                sprites[currentSpriteIndex()].update(delta);
            }
            if (sprites[currentSpriteIndex()].isFinished()) {
                idleTimer = 0;
                sprites[currentSpriteIndex()].setFrame(0);
                spriteIndex++;
                if (spriteIndex > 4) {
                    spriteIndex = 0;
                }
                sprites[currentSpriteIndex()].setFrame(0);
            }
        }
        // A queue roll or a pending hold keeps the idle sprite at frame 0 and its timer at zero.
        if (pauseTimer >= 0) {
            idleTimer = 0;
            sprites[currentSpriteIndex()].setFrame(0);
            pauseTimer -= delta;
        }
        if (holdTimer >= 0) {
            idleTimer = 0;
            sprites[currentSpriteIndex()].setFrame(0);
            holdTimer -= delta;
            // The serve: the ball appears at the queue head, centred half its height above
            // originY.
            if (holdTimer < 0) {
                GameWorld.ballSprite.x = originX << 16;
                GameWorld.ballSprite.y = (originY - (GameWorld.ballSprite.getHeight() >> 1)) << 16;
                velX = 0;
                // Starting velY is windAngle plus a random offset carrying windSpeed's sign,
                // shifted left by 5. For example, windAngle 10 and an offset of -3 give 7 << 5 =
                // 224.
                int offset = GameWorld.random(Math.abs(windSpeed));
                if (windSpeed < 0) {
                    offset = -offset;
                }
                velY = (windAngle + offset) << 5;
                ballStruck = false;
                ballHidden = false;
                bounced = false;
                if (gameMode == 1) {
                    GameWorld.ballSprite.setAnimation(3, -1, false);
                } else {
                    GameWorld.ballSprite.setAnimation(0, 0, false);
                }
                pauseTimer = 750;
                itemTaken = false;
                // Only a charged serve uses up a shot; a free re-serve after an unstruck ball
                // leaves shotsLeft unchanged.
                if (chargeShot) {
                    shotsLeft--;
                    chargeShot = false;
                    keepInBounds = false;
                }
            }
        }
        if (recoilTimer > 0) {
            recoilTimer -= delta;
        }
        // A launch starts only with the club at rest, so a request made mid-swing waits until the
        // club settles.
        if (state == STEP_PLAY && arcAngle == maxArc << 16 && pendingLaunch) {
            arcVelocity = launchPower << 13;
            sprites[13].startAnimation(1, false);
            pendingLaunch = false;
            DCTuxedo.hideMessageBox();
        }
        // Club motion, skipped during recoil. Example: launchPower 10 gives arcVelocity 81920;
        // with gravity 100 and delta 20 it falls to 79920, and the angle drops by 79920 * 20 =
        // 1598400, about 24 whole units.
        if (recoilTimer <= 0) {
            arcVelocity -= delta * gravity;
            arcAngle -= arcVelocity * delta;
        }
        // Gravity carries the club back past rest; there it is clamped and stopped, which
        // re-enables the launch check.
        if (arcAngle >> 16 > maxArc) {
            arcAngle = maxArc << 16;
            arcVelocity = 0;
        }
        // Start positions are kept for the strike sweep and published as GameWorld.ballX and
        // ballY.
        int prevBallX = GameWorld.ballX = GameWorld.ballSprite.x;
        int prevBallY = GameWorld.ballY = GameWorld.ballSprite.y;
        // Ball gravity: velY grows by 8 per millisecond.
        velY += 8 * delta;
        int dvx = velX * ((GameWorld.launchScaleX * delta) >> 16);
        int dvy = velY * ((GameWorld.launchScaleY * delta) >> 16);
        boolean reset = false;
        // Before the strike the ball follows the tee: mode 1 pins both coordinates and mode 2 only
        // y. The fixed velY of 7000 is the velocity the strike then scales and redirects.
        if (gameMode == 1) {
            if (!ballStruck) {
                GameWorld.ballSprite.x = teeX << 16;
                GameWorld.ballSprite.y = teeY << 16;
                velX = 0;
                velY = 7000;
                reset = true;
            }
        } else if (gameMode == 2 && !ballStruck) {
            GameWorld.ballSprite.y = teeY << 16;
            velX = 0;
            velY = 7000;
            reset = true;
        }
        if (reset) {
            dvx = 0;
            dvy = 0;
        }
        if (ballHidden) {
            collided = false;
        } else {
            GameWorld.normalX = 0;
            GameWorld.normalY = 0;
            GameWorld.lastHitTile = -1;
            // Collision box of side ballRadius / 2, centred on the ball.
            int ballSide = ballRadius >> 1;
            int hitCode = 0;
            // Walls are tested only for a struck ball without the item; otherwise hitCode stays 0
            // and the ball moves freely.
            if (!itemTaken && ballStruck) {
                hitCode = GameWorld.collide(GameWorld.ballSprite.x - ((ballSide >> 1) << 16), GameWorld.ballSprite.y - ((ballSide >> 1) << 16), ballSide, ballSide, dvx, dvy, 2);
            }
            collided = false;
            // Codes 0 and 3 apply the full move.
            if (hitCode == 0 || hitCode == 3) {
                GameWorld.ballSprite.x += dvx;
                GameWorld.ballSprite.y += dvy;
                // With keepInBounds set the ball cannot pass the left or top edge, so the exit
                // test below cannot fire there.
                if (keepInBounds) {
                    if (GameWorld.ballSprite.x < 0) {
                        GameWorld.ballSprite.x = 0;
                    }
                    if (GameWorld.ballSprite.y < 0) {
                        GameWorld.ballSprite.y = 0;
                    }
                }
            } else if (bounced || !DCTuxedo.levelFlag && (Math.abs(GameWorld.normalX) == 256 || Math.abs(GameWorld.normalY) == 256)) {
                // Impact point in pixels, shifted by ballSide against the sign of normalX; a zero
                // normalX counts as positive.
                int px = ((GameWorld.ballSprite.x + GameWorld.moveX) >> 16) - (GameWorld.normalX < 0 ? -ballSide : ballSide);
                int py2 = (GameWorld.ballSprite.y + GameWorld.moveY) >> 16;
                // lastHitTile above 11 leaves debris in the first free particle slot. With all 20
                // busy, none is added.
                if (GameWorld.lastHitTile > 11) {
                    int dx = GameWorld.normalX;
                    int dy = GameWorld.normalY;
                    for (int count = 0; count < 20; count++) {
                        int slot = count << 2;
                        if (particles[slot + 2] == 0) {
                            particles[slot] = px << 16;
                            particles[slot + 1] = py2 << 16;
                            particles[slot + 3] = 0;
                            // direction of the hit normal, one of eight
                            int check = 0;
                            if (dx == 0 && dy == 256) {
                                check = 0;
                            } else if (dx == -160 && dy == 200) {
                                check = 1;
                            } else if (dx == -256 && dy == 0) {
                                check = 2;
                            } else if (dx == -160 && dy == -200) {
                                check = 3;
                            } else if (dx == 0 && dy == -256) {
                                check = 4;
                            } else if (dx == 160 && dy == -200) {
                                check = 5;
                            } else if (dx == 256 && dy == 0) {
                                check = 6;
                            } else if (dx == 160 && dy == 200) {
                                check = 7;
                            }
                            // kind stores direction + 1, plus random(2) << 3 to choose a debris
                            // set; updateParticles and drawParticles read it back. Direction 0
                            // always uses the first set.
                            if (check == 0) {
                                particles[slot + 2] = check + 1;
                                break;
                            }
                            particles[slot + 2] = check + 1 + (GameWorld.random(2) << 3);
                            break;
                        }
                    }
                } else {
                    // Tile ids of 11 or below leave two effects instead of debris.
                    GameWorld.spawnEffect(px, py2, 6);
                    GameWorld.spawnEffect(px, py2, 3);
                }
                // Rewinds the captions so the stopped caption plays from its first frame.
                hideCaptions();
                resultKind = 3;
                // A stopped ball always uses up its shot.
                beginRound(true);
                ballHidden = true;
                GameWorld.spawnSplash(px, py2);
                collided = true;
            } else {
                // First contact reflects: v minus 2(v·n)n, with n scaled to length 256. Example:
                // normal (0, -256) and velY 3000 give dot -3000 and velY 3000 - 6000 = -3000, so
                // the ball goes back at the same speed. The ball does not move on this frame.
                bounced = true;
                int dist = GameWorld.sqrt((GameWorld.normalX * GameWorld.normalX) + (GameWorld.normalY * GameWorld.normalY));
                int nx = (GameWorld.normalX << 8) / dist;
                int ny = (GameWorld.normalY << 8) / dist;
                int dot = ((velX * nx) >> 8) + ((velY * ny) >> 8);
                velX -= ((dot * 2) * nx) >> 8;
                velY -= ((dot * 2) * ny) >> 8;
                GameWorld.spawnSplash((GameWorld.ballSprite.x + GameWorld.moveX) >> 16, (GameWorld.ballSprite.y + GameWorld.moveY) >> 16);
            }
            if (!collided) {
                // Leaving the world rectangle ends the ball. Only a struck ball increments
                // hitIndex and uses up its shot; an unstruck one gets resultKind 0 and a free
                // re-serve.
                if (GameWorld.ballSprite.x < 0 || GameWorld.ballSprite.x > GameWorld.worldWidth << 16 || GameWorld.ballSprite.y < 0 || GameWorld.ballSprite.y > GameWorld.worldHeight << 16) {
                    ballHidden = true;
                    if (ballStruck) {
                        GameWorld.hitIndex++;
                        if (itemTaken) {
                            hideCaptions();
                            resultKind = 1;
                        } else {
                            hideCaptions();
                            resultKind = 2;
                        }
                    } else {
                        hideCaptions();
                        resultKind = 0;
                    }
                    beginRound(ballStruck);
                    collided = true;
                } else {
                    collided = false;
                }
            }
        }
        int oldMarkerX = markerX;
        int oldMarkerY = markerY;
        // New head position; the old one is kept so the sweep can interpolate between them.
        markerX = (aimX >> 16) + ((arcRadius * GameWorld.sin(arcAngle >> 16)) >> 10);
        markerY = (aimY >> 16) + ((arcRadius * GameWorld.cos(arcAngle >> 16)) >> 10);
        // A fifth of the head's move per axis, in 16.16.
        int stepX = ((markerX - oldMarkerX) << 16) / 5;
        int stepY = ((markerY - oldMarkerY) << 16) / 5;
        // sweep the swing in five steps to catch a fast club passing the ball
        if (!collided && !ballStruck && arcAngle != (maxArc << 16)) {
            int dxs = (GameWorld.ballSprite.x - prevBallX) / 5;
            int dys = (GameWorld.ballSprite.y - prevBallY) / 5;
            for (int i = 0; i < 5; i++) {
                int sum = headRadius + ballRadius;
                // Contact when the squared distance from head to ball is below (headRadius +
                // ballRadius) squared. Substep 0 tests the start positions, and the last substep
                // tests four fifths of the way.
                if (((oldMarkerX - (prevBallX >> 16)) * (oldMarkerX - (prevBallX >> 16))) + ((oldMarkerY - (prevBallY >> 16)) * (oldMarkerY - (prevBallY >> 16))) < sum * sum) {
                    // Outgoing speed is the ball's current vectorLength scaled by ballSpeed
                    // percent; with ballSpeed 200 it doubles.
                    int speed = (GameWorld.vectorLength(velX, velY) * ballSpeed) / 100;
                    // Direction from the head to the ball, normalised to 256. Example: rx -3 and
                    // ry 4 give len 5, nx2 -153 and ny2 204; a zero distance is treated as 1 to
                    // avoid dividing by zero.
                    int rx = (prevBallX >> 16) - oldMarkerX;
                    int ry = (prevBallY >> 16) - oldMarkerY;
                    int len = GameWorld.sqrt((rx * rx) + (ry * ry));
                    if (len == 0) {
                        len = 1;
                    }
                    int nx2 = (rx << 8) / len;
                    int ny2 = (ry << 8) / len;
                    velX = (speed * nx2) >> 8;
                    velY = (speed * ny2) >> 8;
                    // Ball and head are put back at the contact substep, and the club stops and
                    // recoils for 256 ms.
                    GameWorld.ballSprite.x = prevBallX;
                    GameWorld.ballSprite.y = prevBallY;
                    markerX = oldMarkerX;
                    markerY = oldMarkerY;
                    ballStruck = true;
                    arcVelocity = 0;
                    // facingLeft records which facing animation is set, so render does not restart
                    // it every frame.
                    if (velX > 0) {
                        facingLeft = false;
                        GameWorld.ballSprite.setAnimation(1, 100000, false);
                    } else {
                        facingLeft = true;
                        GameWorld.ballSprite.setAnimation(6, 100000, false);
                    }
                    recoilTimer = 256;
                    GameWorld.spawnEffect(GameWorld.ballSprite.x >> 16, GameWorld.ballSprite.y >> 16, 9);
                    break;
                }
                prevBallX += dxs;
                prevBallY += dys;
                oldMarkerX += stepX >> 16;
                oldMarkerY += stepY >> 16;
            }
        }
        // Bonus item pickup, recorded in hitFlags at the current hitIndex.
        if (!DCTuxedo.levelFlag && GameScene.hasFlag(DCTuxedo.skillMask, 16)) {
            int hitSize = ballRadius << 1;
            if (GameWorld.isOnScreen((GameWorld.ballSprite.x >> 16) - ballRadius, (GameWorld.ballSprite.y >> 16) - ballRadius, hitSize, hitSize, itemX, itemY, sprites[14])) {
                GameWorld.spawnEffect(itemX, itemY, 16);
                itemTaken = true;
                hitTimer = 0;
                GameWorld.hitFlags[GameWorld.hitIndex] = true;
            }
        }
        if (itemTaken) {
            if (hitTimer <= 0) {
                // While the item is held, a trail effect spawns at the ball whenever hitTimer has
                // run out, about every 10 ms of delta.
                GameWorld.spawnEffect(GameWorld.ballSprite.x >> 16, GameWorld.ballSprite.y >> 16, 15);
                hitTimer = 10;
                return;
            }
            hitTimer -= delta;
        }
    }

    /**
     * With levelFlag set the world is drawn every frame. Otherwise it is drawn into backBuffer
     * only when bufferDirty is set, then blitted. Anchor 20 is TOP | LEFT.
     */
    private static final void drawBackground(Graphics graphics) {
        if (DCTuxedo.levelFlag) {
            GameWorld.drawWorld(graphics);
        } else if (GameWorld.bufferDirty) {
            GameWorld.drawWorld(GameWorld.backBuffer.getGraphics());
            GameWorld.bufferDirty = false;
            graphics.drawImage(GameWorld.backBuffer, 0, 0, 20);
        } else {
            graphics.drawImage(GameWorld.backBuffer, 0, 0, 20);
        }
    }

    /**
     * Draws the frame for state. States 0 to 3 share the same scene layers; states 4 to 6 work
     * through backBuffer.
     */
    public static final void render(Graphics graphics) {
        switch (state) {
            case 0:
            case 1:
                drawBackground(graphics);
                drawFence(graphics);
                drawParticles(graphics);
                drawScoreboard(graphics);
                drawAimLine(graphics);
                GameWorld.paintObjects(graphics);
                if (DCTuxedo.levelFlag) {
                    GameWorld.paintCounter(graphics, GameWorld.getCollectedCount(), counterTarget, true, GameWorld.bannerSprite);
                }
                DCTuxedo.drawMessageBox(graphics);
                if (state == STEP_INIT) {
                    // Wipe amount from 0 to 256: transitionProgress 400 gives (400 << 8) / 800 =
                    // 128.
                    DCTuxedo.drawWipe(graphics, (DCTuxedo.transitionProgress << 8) / 800, 1);
                }
                return;
            case 2:
            case 3:
                drawBackground(graphics);
                drawFence(graphics);
                drawParticles(graphics);
                drawScoreboard(graphics);
                drawAimLine(graphics);
                GameWorld.paintObjects(graphics);
                if (DCTuxedo.levelFlag) {
                    GameWorld.paintCounter(graphics, GameWorld.getCollectedCount(), counterTarget, true, GameWorld.bannerSprite);
                }
                if (state == STEP_DIALOG) {
                    GameWorld.drawPanel(graphics, dialog, stateTimer);
                    return;
                } else if (state != STEP_DROP) {
                    return;
                } else {
                    // For the first 2048 ms a filled band grows from the top, with the drop sprite
                    // at its lower edge. Example: screenHeight 320, ball height 32 and stateTimer
                    // 1024 give y = 352 * 1024 >> 11 = 176 and endY 144.
                    if (stateTimer < 2048) {
                        graphics.setColor(362173);
                        int y = ((ball.getHeight() + DCTuxedo.screenHeight) * stateTimer) >> 11;
                        int endY = y - ball.getHeight();
                        if (endY > 0) {
                            graphics.fillRect(0, 0, DCTuxedo.screenWidth, endY);
                        }
                        ball.draw(graphics, DCTuxedo.screenWidth >> 1, endY);
                        return;
                    }
                    // After that the whole screen is filled with a colour that shifts over 452 ms,
                    // the time left before tick starts the load at 2500; each channel is capped at
                    // 255.
                    int fade = stateTimer - 2048;
                    graphics.setColor(Math.min(255, 5 + ((fade * 74) / 452)), Math.min(255, 134 + ((fade * 59) / 452)), Math.min(255, 189 + ((fade * 51) / 452)));
                    graphics.fillRect(0, 0, DCTuxedo.screenWidth, DCTuxedo.screenHeight);
                    return;
                }
            case 4:
                // Draws the scene into backBuffer and then blits it; states 5 and 6 only blit
                // backBuffer, so it forms their backdrop.
                drawBackground(GameWorld.backBuffer.getGraphics());
                drawFence(GameWorld.backBuffer.getGraphics());
                drawParticles(GameWorld.backBuffer.getGraphics());
                drawScoreboard(GameWorld.backBuffer.getGraphics());
                drawAimLine(GameWorld.backBuffer.getGraphics());
                graphics.drawImage(GameWorld.backBuffer, 0, 0, 20);
                return;
            case 5:
            case 6:
                graphics.drawImage(GameWorld.backBuffer, 0, 0, 20);
                if (state == STEP_CLEAR) {
                    // Stars start 512 ms into the result screen and receive the time elapsed since
                    // then.
                    if (GameWorld.resultTimer > 512) {
                        int strokes = GameWorld.getCollectedCount();
                        int par = GameWorld.getCollectTarget();
                        GameWorld.updateStarsShown(strokes, GameWorld.bonusFactor, par, GameWorld.resultTimer - 512, false);
                    }
                    GameWorld.paintResultScreen(graphics, GameWorld.resultPanel, GameWorld.screenTimer, true, false);
                    DCTuxedo.drawMessageBox(graphics);
                    return;
                }
                GameWorld.paintResultScreen(graphics, GameWorld.rankPanel, GameWorld.screenTimer, true, false);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the club with its shaft and head, the tee chain, the ball queue, the ball moving to
     * the tee or sliding into the queue, the bonus item, the ball itself and the result caption.
     * All positions are world pixels minus the view origin.
     */
    private static void drawAimLine(Graphics graphics) {
        int camX = GameWorld.viewX;
        int camY = GameWorld.viewY;
        int pivotX = (aimX >> 16) - camX;
        int pivotY = (aimY >> 16) - camY;
        // The launch sprite shows while its animation runs; otherwise the resting sprite is shown.
        if (!sprites[13].isFinished()) {
            sprites[13].draw(graphics, pivotX, pivotY);
        } else {
            sprites[12].draw(graphics, pivotX, pivotY);
        }
        // The shaft is drawn as offset lines in three colours.
        graphics.setColor(1117966);
        graphics.drawLine(pivotX, pivotY, markerX - camX, markerY - camY);
        graphics.setColor(4010021);
        graphics.drawLine(pivotX - 1, pivotY, markerX - camX - 1, markerY - camY);
        graphics.drawLine(pivotX, pivotY - 1, markerX - camX, markerY - camY - 1);
        graphics.setColor(5981741);
        graphics.drawLine(pivotX, pivotY - 2, markerX - camX, markerY - camY - 2);
        graphics.drawLine(pivotX, pivotY - 2, markerX - camX, markerY - camY - 2);
        sprites[1].draw(graphics, pivotX, pivotY);
        // Head frame from the club angle in degrees minus 270. Example: 64 units is 90 degrees, 90
        // - 270 = -180, and |-180 % 360| / 12 + 2 = 17.
        int angle = (((arcAngle >> 16) * 360) >> 8) - 270;
        int headFrame = Math.abs(angle % 360) / 12 + 2;
        if (headFrame < 0) {
            headFrame = 0;
        }
        if (headFrame > 31) {
            headFrame = 31;
        }
        sprites[23].setFrame(headFrame);
        sprites[23].draw(graphics, markerX - camX, markerY - camY);
        // Mode 2 chain: 15 links spanning the height from originY to the tee, each drawn at the x
        // of a curve through curvePoints. startX equals endX here, so only curvePoints[3] bends
        // the curve, with a sway of 1 once struck and 3 before.
        if (gameMode == 2) {
            int baseY = originY - GameWorld.viewY;
            // Height step per link in 8.8 fixed point. linkY moves one step before each draw, so
            // the links run from one step past originY toward the tee.
            int linkStep = ((baseY - (teeY - GameWorld.viewY)) << 8) / 15;
            int linkY = baseY << 8;
            int startX = originX - GameWorld.viewX;
            int endX = originX - GameWorld.viewX;
            GameWorld.curvePoints[0] = endX;
            GameWorld.curvePoints[1] = startX;
            GameWorld.curvePoints[2] = endX;
            GameWorld.curvePoints[3] = endX;
            int sway = 1;
            if (!ballStruck) {
                sway = 3;
            }
            GameWorld.curvePoints[0] += startX;
            GameWorld.curvePoints[0] >>= 1;
            int swing = GameWorld.cos((frameCounter >> 1) & 0xff);
            // The bend grows as holdTimer falls: at 700 the factor is 0. Example: sway 3 and swing
            // 512 give 7 + (3 * 13 * 512 >> 10) = 26 pixels at full strength.
            GameWorld.curvePoints[3] = endX - (7 + ((sway * 13 * swing) >> 10)) * (700 - holdTimer) / 700;
            for (int i = 0; i < 15; i++) {
                int t = i;
                if (!ballStruck) {
                    t = Math.min(i, 15);
                }
                // (t << 12) >> 4 equals t << 8, so the links sample the curve in steps of 256.
                int linkX = GameWorld.evalCurve((t << 12) >> 4);
                linkY -= linkStep;
                sprites[11].draw(graphics, linkX, linkY >> 8);
            }
        } else if (gameMode == 1) {
            int baseY = originY - GameWorld.viewY;
            int linkStep = ((baseY - (teeY - GameWorld.viewY)) << 8) / 15;
            int linkY = baseY << 8;
            int startX = originX - GameWorld.viewX;
            int endX = teeX - GameWorld.viewX;
            GameWorld.curvePoints[0] = endX;
            GameWorld.curvePoints[1] = startX;
            GameWorld.curvePoints[2] = endX;
            GameWorld.curvePoints[3] = endX;
            if (!ballStruck) {
                GameWorld.curvePoints[0] += startX;
                GameWorld.curvePoints[0] >>= 1;
                int swing = GameWorld.cos((frameCounter >> 1) & 0xff);
                GameWorld.curvePoints[3] = endX - (25 + ((swing * 50) >> 10)) * (700 - holdTimer) / 700;
            }
            int extra = !ballStruck ? 3 : 0;
            for (int i = 0; i < extra + 15; i++) {
                int t = i;
                if (!ballStruck) {
                    t = Math.min(i, 15);
                }
                int linkX = GameWorld.evalCurve((t << 12) >> 4);
                linkY -= linkStep;
                sprites[11].draw(graphics, linkX, linkY >> 8);
            }
        }
        // Queue spacing in pixels (tileWidth 16 gives 24). visible is how many balls fit between
        // the left screen edge and originX, plus two, and the queue draws at most that many.
        int spacing = 30 * GameWorld.tileWidth / 20;
        int visible = (originX - GameWorld.viewX) / spacing + 2;
        int min = Math.min(visible, shotsLeft);
        int first = 0;
        // During a hold in modes 1 and 2, the first queue ball is drawn moving from the queue head
        // (holdTimer 700) to the tee (holdTimer 0), with frames going from 0 to 2.
        if ((gameMode == 1 || gameMode == 2) && holdTimer >= 0) {
            first = 1;
            int fromX;
            if (gameMode == 2) {
                fromX = originX - GameWorld.viewX;
            } else {
                fromX = teeX - GameWorld.viewX;
            }
            int fromY = teeY - GameWorld.viewY;
            int toX = originX - GameWorld.viewX;
            int toY = originY - GameWorld.viewY - 22;
            int frame = 2 - holdTimer / 234;
            int drawX = fromX + (toX - fromX) * holdTimer / 700;
            int drawY = fromY + (toY - fromY) * holdTimer / 700;
            GameWorld.ballSprite.setAnimation(5, 1, false);
            GameWorld.ballSprite.setFrame(frame);
            GameWorld.ballSprite.draw(graphics, drawX, drawY);
        }
        int mode = 0;
        int shift = 0;
        int rollFrame = 0;
        int bounceFrame = 0;
        // After a serve the queue is drawn up to one spacing to the left and slides back as
        // pauseTimer falls from 750, with roll frames from 5 down to 0.
        if (pauseTimer >= 0) {
            rollFrame = pauseTimer / 126;
            shift = pauseTimer * spacing / 750;
            mode = 1;
            bounceFrame = pauseTimer / 126;
        }
        // the queue of balls still to play
        for (int i = first; i < min; i++) {
            int drawX = originX - i * spacing - shift - GameWorld.viewX;
            if (gameMode == 1 || gameMode == 2) {
                drawX -= 8;
            }
            int drawY = originY - GameWorld.viewY;
            switch (mode) {
                case 0:
                    // At rest, every third ball (by i + shotsLeft) shows the current idle sprite
                    // once idleTimer passes 2000.
                    if ((i + shotsLeft) % 3 == 0 && idleTimer > 2000) {
                        sprites[currentSpriteIndex()].draw(graphics, drawX, drawY);
                        break;
                    }
                    sprites[6].draw(graphics, drawX, drawY);
                    break;
                case 1:
                    // While rolling, balls alternate in pairs between the two roll sprites.
                    if (((i + shotsLeft) & 2) == 0) {
                        sprites[5].setFrame(rollFrame);
                        sprites[5].draw(graphics, drawX, drawY);
                        break;
                    }
                    sprites[15].setFrame(bounceFrame);
                    sprites[15].draw(graphics, drawX, drawY);
                    break;
                default:
                    break;
            }
        }
        // For a free re-serve, a new ball slides in from the left screen edge to the
        // end of the queue during the hold.
        if (holdTimer >= 0 && !chargeShot) {
            int drawY = originY - GameWorld.viewY;
            int leftEdge = GameWorld.viewX - spacing;
            // Example: spacing 24, originX 200, min 5 and shift 0 give queueEnd 80; the new ball
            // slides from one spacing left of the view to x 80 as holdTimer goes from 700 to 0.
            int queueEnd = originX - min * spacing - shift;
            if (queueEnd > leftEdge) {
                int drawX = queueEnd - (queueEnd - leftEdge) * holdTimer / 700 - GameWorld.viewX;
                GameWorld.ballSprite.setAnimation(4, 1, false);
                GameWorld.ballSprite.draw(graphics, drawX, drawY - 8);
            }
        }
        if (!DCTuxedo.levelFlag && GameScene.hasFlag(DCTuxedo.skillMask, 16)) {
            sprites[14].draw(graphics, itemX - GameWorld.viewX, itemY - GameWorld.viewY);
        }
        if (!ballHidden) {
            // Tee ball frame from phase folded into 0..128. Mode 1 uses frames 3 to 9 (phase / 19
            // + 3); mode 2 shows frame 0 for half the cycle and frames 1 to 6 otherwise.
            if (gameMode == 1 && !ballStruck) {
                int swingPhase = phase;
                if (swingPhase > 128) {
                    swingPhase = 255 - swingPhase;
                }
                int frame = swingPhase / 19;
                GameWorld.ballSprite.setAnimation(3, 0, false);
                GameWorld.ballSprite.setFrame(frame + 3);
            } else if (gameMode == 2 && !ballStruck) {
                int swingPhase = (phase + 64) & 0xff;
                int frame;
                if (swingPhase > 128) {
                    frame = 0;
                } else {
                    frame = 1 + swingPhase / 22;
                }
                GameWorld.ballSprite.setAnimation(2, 0, false);
                GameWorld.ballSprite.setFrame(frame);
            } else if (ballStruck) {
                // A struck ball faces along the sign of velX; its animation restarts only when
                // that sign flips.
                if (velX > 0) {
                    if (facingLeft) {
                        facingLeft = false;
                        GameWorld.ballSprite.setAnimation(1, 100000, false);
                    }
                } else if (!facingLeft) {
                    facingLeft = true;
                    GameWorld.ballSprite.setAnimation(6, 100000, false);
                }
            }
            GameWorld.ballSprite.draw(graphics, (GameWorld.ballSprite.x >> 16) - camX, (GameWorld.ballSprite.y >> 16) - camY);
        }
        // Outside levelFlag, captions show while a hold counts down or during the drop; resultKind
        // 0 shows none.
        if (!DCTuxedo.levelFlag && (holdTimer > 0 || state == STEP_DROP)) {
            switch (resultKind) {
                case 0:
                    return;
                case 1:
                    drawCaption(graphics, sprites[20], itemOutText);
                    break;
                case 2:
                    drawCaption(graphics, sprites[21], ballOutText);
                    return;
                case 3:
                    drawCaption(graphics, sprites[22], stoppedText);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Text captions sit one tile higher than sprite captions. A sprite caption stops being drawn
     * once its animation has finished.
     */
    private static final void drawCaption(Graphics graphics, Sprite caption, String text) {
        int drawX = (aimX >> 16) - GameWorld.viewX;
        int drawY = (aimY >> 16) - GameWorld.viewY - (useLocalText ? GameWorld.tileHeight : 0);
        if (useLocalText) {
            DCTuxedo.textStyles[0].drawText(graphics, text, drawX, drawY, 65);
            return;
        }
        if (!caption.isFinished()) {
            caption.draw(graphics, drawX, drawY);
        }
    }

    /**
     * Rewinds all three caption sprites so the next caption plays from its start.
     */
    private static final void hideCaptions() {
        sprites[20].setFrame(0);
        sprites[21].setFrame(0);
        sprites[22].setFrame(0);
    }

    /**
     * Moves the tee on an ellipse around a point two tiles below originY, 1.5 tiles by 1 tile at
     * windSpeed 100, with phase advancing windAngle / 100 units per millisecond. Example:
     * frameCounter 1000 and windAngle 50 give 500 & 255 = 244. Mode 1 folds the upper half down,
     * so that the tee never goes above that point.
     */
    private static void updateRotation(int delta) {
        frameCounter += delta;
        int swingRange = windSpeed;
        int swingRate = windAngle;
        int reachX = (GameWorld.tileWidth >> 1) * 3 * swingRange / 100;
        int reachY = GameWorld.tileWidth * swingRange / 100;
        int angle = phase = (frameCounter * swingRate / 100) & 0xff;
        int dropY = GameWorld.tileHeight << 1;
        int cosValue = GameWorld.cos(angle);
        teeX = originX + ((reachX * cosValue) >> 10);
        int offsetY = (reachY * GameWorld.sin(angle)) >> 10;
        if (gameMode == 1 && offsetY < 0) {
            offsetY = -offsetY;
        }
        teeY = originY + dropY + offsetY;
    }

    /**
     * Only debris with direction 2 or 6 moves; other kinds stay where they were placed until
     * resetLevel. Fall speed grows by 4 per millisecond and is held at 10000 until the particle is
     * over a TILE_WALL tile, which sets 160000; from there it grows by 30 per millisecond. With
     * delta 50, a speed of 10000 moves y by 625 * 50 (about half a pixel) and 160000 moves it by
     * 10000 * 50 (about 7.6 pixels).
     */
    private static final void updateParticles(int delta) {
        for (int i = 0; i < 20; i++) {
            int slot = i << 2;
            int direction;
            if (particles[slot + 2] != 0 && ((direction = (particles[slot + 2] - 1) % 8) == 2 || direction == 6)) {
                particles[slot + 3] += delta << 2;
                if (particles[slot + 3] > 10000 && particles[slot + 3] < 80000) {
                    particles[slot + 3] = 10000;
                }
                if (particles[slot + 3] < 160000) {
                    int column = (particles[slot] >> 16) / GameWorld.tileWidth;
                    int row = (particles[slot + 1] >> 16) / GameWorld.tileHeight;
                    // The first and last columns are never tested.
                    if (column > 0 && column < GameWorld.tileColumns - 1 && row >= 0 && row < GameWorld.tileRows && GameWorld.getTile(column, row) == TILE_WALL) {
                        particles[slot + 3] = 160000;
                    }
                } else if (particles[slot + 3] > 160000) {
                    particles[slot + 3] += delta * 30;
                }
                particles[slot + 1] += (particles[slot + 3] >> 4) * delta;
                // A particle below the world frees its slot by zeroing all four ints.
                if (particles[slot + 1] >> 16 > GameWorld.worldHeight) {
                    for (int j = 0; j < 4; j++) {
                        particles[slot + j] = 0;
                    }
                }
            }
        }
    }

    /**
     * kind - 1 holds the frame in its low three bits and the sprite set above them: set 0 draws
     * with sprites[3], set 1 with sprites[4].
     */
    private static final void drawParticles(Graphics graphics) {
        for (int i = 0; i < 20; i++) {
            int slot = i * 4;
            int drawX = (particles[slot] >> 16) - GameWorld.viewX;
            int drawY = (particles[slot + 1] >> 16) - GameWorld.viewY;
            int kind;
            if ((kind = particles[slot + 2]) != 0) {
                int frame = (kind - 1) & 7;
                int set = (kind - 1) / 8;
                sprites[set + 3].setFrame(frame);
                sprites[set + 3].draw(graphics, drawX, drawY);
            }
        }
    }

    /**
     * Maps spriteIndex 0 to 4 onto the idle slots 17, 18, 19, 7 and 16; updateBall keeps
     * spriteIndex in that range, and any other value gives -1.
     */
    private static final int currentSpriteIndex() {
        if (spriteIndex == 0) {
            return 17;
        }
        if (spriteIndex == 1) {
            return 18;
        }
        if (spriteIndex == 2) {
            return 19;
        }
        if (spriteIndex == 3) {
            return 7;
        }
        if (spriteIndex == 4) {
            return 16;
        }
        return -1;
    }

    /**
     * Example: fence width 16 and originX 100 pixels right of the view give drawX 84 and count 84
     * / 16 + 2 = 7 tiles, at 84, 68, 52, 36, 20, 4 and -12, past the left edge.
     */
    private static final void drawFence(Graphics graphics) {
        int width = fenceSprite.getWidth();
        int drawX = originX - GameWorld.viewX - width;
        int count = drawX / width + 2;
        int drawY = originY - GameWorld.viewY;
        fenceSprite.setFrame(1);
        for (int i = 0; i < count; i++) {
            fenceSprite.draw(graphics, drawX, drawY);
            drawX -= width;
        }
        fenceSprite.setFrame(0);
        fenceSprite.draw(graphics, originX - GameWorld.viewX, drawY);
    }

    /**
     * Shots-left counter beside the queue head. The tens digit is drawn only from 10 upward; for
     * example, 12 draws frame 1 and then frame 2, the ones digit one digit width plus 4 pixels to
     * the right.
     */
    private static void drawScoreboard(Graphics graphics) {
        int shots = shotsLeft;
        int offset = gameMode == 0 ? -GameWorld.tileWidth : -(GameWorld.tileWidth << 1);
        int drawX = originX - GameWorld.viewX + offset;
        int drawY = originY - GameWorld.viewY + 4;
        sprites[8].draw(graphics, drawX, drawY);
        drawX += 4;
        drawY += 4;
        if (shots >= 10) {
            sprites[9].setFrame(shots / 10);
            sprites[9].draw(graphics, drawX, drawY);
        }
        int onesX = drawX + (sprites[9].getWidth() + 4);
        sprites[9].setFrame(shots % 10);
        sprites[9].draw(graphics, onesX, drawY);
    }
}
