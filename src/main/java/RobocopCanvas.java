/*
 * Runs a side-scrolling shooter on a MIDP GameCanvas: the start-up loading screens, the menus and
 * help pages, the story pages between levels, the level simulation and its drawing, and the saving
 * of settings and high scores in a record store. startGame loads the resources and then schedules
 * run, which calls gameTick and reschedules itself with callSerially. Each tick updates the world,
 * repaints synchronously and then busy-waits until at least 150 ms have passed. Key callbacks only
 * set held-input flags and menu fields, which the next tick reads. What paint draws is chosen from
 * shared state in a fixed order: levelVictory, loadingPhase, gameOver, levelComplete, screenState,
 * showingStory, and then the level itself. A level is read from /maps.bin into parallel arrays for
 * entities, pickups, projectiles, lifts and doors, all in world pixels over 24-pixel tiles, and
 * the player's world position is recomputed each tick as the camera position plus a static screen
 * offset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class RobocopCanvas extends GameCanvas implements Runnable {
   private long levelTimer = 0L;
   private boolean gameCompleted = false;
   private int storyPage = 0;
   /**
    * Frame on which one of the boss types 7, 12, 13 or 14 last took damage. drawHealthBar paints
    * health bars red only while frameCounter still equals this value, so the flash lasts a single
    * tick.
    */
   private long lastHitFrame = 0L;
   /**
    * When true, the next paint of the level-complete screen or of a menu frees the level graphics
    * and clears this flag; a menu paint also reloads the menu images. loadLevelGraphics and
    * resetToMenu set it again, so the cleanup repeats at the next change of screen.
    */
   boolean resourcesDirty = true;
   /**
    * Latch that lets damagePlayer start the death sequence only once; resetGame sets it back to
    * true.
    */
   boolean alive = true;
   /**
    * drawLoading draws the progress bar only while this is true, and drawBackdrop clears it once a
    * menu has been drawn.
    */
   boolean showLoadBar = true;
   /**
    * Set while the game changes screens on purpose. During that time hideNotify only stops the
    * sound instead of requesting a pause, and gameTick does not force the pause menu open. paint
    * clears it at the end of an in-game frame.
    */
   boolean transitioning;
   /**
    * toggleSound ignores requests while this is false. resetGame clears it for a new level and the
    * first in-game paint sets it again, so a sound toggle cannot land between the level load and
    * the first frame.
    */
   private boolean inputReady = true;
   /**
    * Set by finishLevel once the end-of-level message is showing. While it is set, new messages
    * and player damage are ignored. When the message expires, gameTick clears it and calls
    * beginLevelComplete.
    */
   private boolean messageLocked = false;
   private boolean playerDead = false;
   /**
    * Index into GameData.playerDeathFrames, advanced once per tick while playerDead is set;
    * running past the last entry turns the death into gameOver.
    */
   private int deathFrame = 0;
   /**
    * Only one rocket exists at a time, and type 7 entities launch it. It flies left 6 px per tick
    * and closes on rocketTargetY by 2 px per tick, while rocketFrame alternates between 0 and 1.
    * Its position is in world pixels.
    */
   private boolean rocketActive = false;
   private int rocketX = 0;
   private int rocketY = 0;
   private int rocketTargetY = 0;
   private long rocketLaunchTime = 0L;
   private int rocketFrame = 0;
   private boolean memoryFlag = false;
   private boolean gcEnabled = true;
   /**
    * Distance bands for type 7 entities. Closer to the player than nearRange (72 px), they move
    * right 4 px per tick in state 9. Farther than farRange (96 px), they move left in state 8.
    * Between the two, they idle in state 0.
    */
   private int nearRange = 72;
   private int farRange = 96;
   /**
    * drawLoading draws this as a bar 2 * loadProgress + 5 pixels wide, so 75 gives 155 px;
    * setLoadProgress caps the value at 176.
    */
   private int loadProgress = 0;
   /**
    * Animation step of the menu badge. drawBadge and the pause menu share it, so both advance the
    * same counter; it indexes GameData.badgeFrames and wraps at that array's length.
    */
   private int badgeFrame = 0;
   private int selectedIndex = -1;
   /**
    * Created by createSound during startGame. playEffect and playMusic call it with an index into
    * soundFiles, so it must exist before either runs.
    */
   SoundPlayer sound;
   /**
    * Order matters here, because every sound call passes a position in this array: 5 for the menu
    * tune, 7 for explosions, 11 for normal shots and 12 for laser shots.
    */
   private String[] soundFiles = new String[]{
      "CriminalDeath.mid",
      "EndLevelJingle.mid",
      "PlayerTakingDamage.mid",
      "PlayerDeath.mid",
      "PickUpSound.mid",
      "FrontEndTune.mid",
      "HostageSetFree.mid",
      "RocketExplosion.mid",
      "DestroyObject.mid",
      "CriminalArrested.mid",
      "KillSurrenderingCriminal.mid",
      "WeaponShooting.mid",
      "LaserShooting.mid"
   };
   /**
    * Horizontal scroll of the menu background in pixels. gameTick adds one each tick and resets it
    * once it exceeds the image width. drawBackdrop draws two copies side by side, so the image
    * wraps around.
    */
   int bgScroll = 0;
   /**
    * Selected pause-menu row: 0 continues, 1 toggles sound and 2 exits. handleMenuKey wraps it
    * between 0 and pauseMenuMax.
    */
   private int pauseCursor = 0;
   /**
    * Exit confirmation during play. While it is open, keyPressed acts only on the soft keys: -6
    * returns to the main menu and -7 closes the prompt.
    */
   private boolean confirmOpen = false;
   int pauseMenuMax = 2;
   /**
    * Set by beginLevelComplete, so paint shows the level-complete screen and gameTick only
    * repaints. keyPressed clears it on the next key, and that same key then goes through the
    * levelEnded branch.
    */
   private boolean levelComplete = false;
   private boolean spareFlag1 = false;
   /**
    * Compared with keyHistory on every key press during play. When the last four key codes equal
    * these four in order, finishLevel is called.
    */
   private final int[] cheatCode = new int[]{35, 48, 48, 55};
   private boolean resetting = false;
   /**
    * Makes drawLevelComplete draw only once. resetGame and hideNotify clear it, so the screen is
    * drawn again after a new level or after the canvas is shown again.
    */
   private boolean levelCompleteDrawn = false;
   /**
    * Indices of up to 10 live entities near the screen, rebuilt by collectVisible every fifth
    * tick. When fewer than 10 are found the list ends with -1, and every loop over it stops at the
    * first -1.
    */
   private int[] visibleEntities = new int[10];
   /**
    * True while a lift the player started is travelling. Jumping is refused until updatePlatforms
    * stops the lift at one of its ends.
    */
   private boolean liftBusy = false;
   /**
    * Draws sparks at the player's feet. gameTick clears it for each entity it visits and sets it
    * when a type 12 entity driving left is blocked by the player and turns around.
    */
   private boolean showSparks = false;
   /**
    * Set by every key press. waitMillis clears it and stops waiting as soon as it is set again, so
    * a key press cuts any pause short.
    */
   private boolean inputSeen = false;
   /**
    * While true, gameTick skips updatePlatforms and updatePlatforms itself refuses to move lifts;
    * resetGame clears it.
    */
   private boolean freezeActors = false;
   /**
    * Crane used only on level 7. The arm starts at (100, 216) and slides left 3 px per tick. Once
    * it is 90 px left of the camera it turns back to chase the player, and it releases its load
    * when it is above the player.
    */
   private int armX = 0;
   private int armY = 0;
   private int armFrame = 0;
   private boolean armReturning = false;
   /**
    * The crane's load on level 7. While held, it follows the arm at (armX + 10, armY + 20). Once
    * released, it falls 8 px per tick and explodes near the bottom two tile rows. loadX is set
    * off-map (-100, or -50 after the blast) to hide it.
    */
   private boolean loadFalling = false;
   private int loadX = 0;
   private int loadY = 0;
   /**
    * Index of the next tutorial message pair on level 0, stepping by 2 from 0 to 14.
    * showTutorialHint also uses checkpoint / 2 to pick the column that triggers the hint.
    */
   private int checkpoint;
   /**
    * Limits the arrest hint to once per level.
    */
   private boolean hintShown;
   private Image splash;
   /**
    * The last four key codes pressed during play, oldest first, compared with cheatCode.
    */
   private int[] keyHistory = new int[4];
   /**
    * After a hit, paint draws a spark near the player for three ticks, until hurtUntil. It sits at
    * a random offset of -4 to 4 pixels on each axis, and it is skipped when the damage asked for
    * no flash.
    */
   private boolean hurtFlash = false;
   private int hurtOffsetX = 0;
   private int hurtOffsetY = 0;
   /**
    * Vertical bob of the lift arrow. bobOffset moves by bobStep (±3) and turns around once it
    * passes ±3, so it swings through -6 to 6.
    */
   private int bobOffset = 0;
   private int bobStep = 3;
   /**
    * Up to three centred lines drawn over the level at y 60, 72 and 84. gameTick clears all three
    * 30 ticks after messageTime.
    */
   private String message = null;
   private String message2 = null;
   private String message3 = null;
   private long messageTime = 0L;
   /**
    * Per-level tallies reset by resetGame. hostagesRescued is compared with GameData.hostageCounts
    * to end hostage levels.
    */
   private int hostagesRescued = 0;
   private int criminalsArrested = 0;
   private boolean writeFlag = false;
   /**
    * Filled once from costTable by initTable during startGame.
    */
   private int[] costCumulative;
   /**
    * Index in costTable after which initTable restarts its running sum; the constructor fixes it
    * at 29.
    */
   private final int resetIndex;
   private final int baseY;
   /**
    * Six explosion slots, shared by every instance because they are static. Each active slot holds
    * a top-left world position and an age. gameTick advances the age, and paint turns it into a
    * frame through GameData.explosionFrames.
    */
   private static boolean[] effectActive = new boolean[6];
   private static int[] effectX = new int[6];
   private static int[] effectY = new int[6];
   private static int[] effectAge = new int[6];
   /**
    * Menu images. menuBackground and logoImage are dropped before a level starts, and paint
    * reloads them when a menu is shown again; dbiLogo appears only on the splash.
    */
   Image menuBackground;
   Image logoImage;
   Image dbiLogo;
   /**
    * While this is not -1, paint draws nothing outside play. gameTick sets it to a series of
    * values only to force repaints as a level starts, then sets it back to -1.
    */
   private int pendingScreen = -1;
   /**
    * Set when the last level is finished. Later key presses then skip the level-end and game-over
    * branches until the victory screen is dismissed.
    */
   private boolean finalLevelDone = false;
   /**
    * onGround from the previous tick. gameTick uses it to decide whether horizontal movement also
    * switches the player to the walking state.
    */
   private boolean wasOnGround = false;
   /**
    * Level requested through requestLevel; cleared to -1 when the level begins.
    */
   private int pendingLevel = -1;
   /**
    * Doors are solid blocks from the map, and most can be destroyed. doorHealth starts at
    * GameData.doorHitPoints for the door's type, and a value of 999 makes the door ignore hits.
    * doorVisible is recomputed each tick and is the flag that collision and drawing test.
    */
   private int doorCount;
   private int[] doorX;
   private int[] doorY;
   private int[] doorType;
   private boolean[] doorAlive;
   private boolean[] doorVisible;
   private int[] doorHealth;
   /**
    * One byte per door image entry read from the map. loadLevelGraphics uses the length of this
    * array to decide how many door images to load.
    */
   byte[] doorImageIds;
   /**
    * Lift the player stands on, or -1; gameTick refreshes it each tick with
    * findPlatformBelow(false).
    */
   private int nearPlatform = -1;
   /**
    * Set by hideNotify during play or a story; the next in-game tick turns it into an open pause
    * menu.
    */
   private boolean pauseRequested = false;
   /**
    * Entity types present in the level, read from the map. loadLevelGraphics loads sprite sets
    * only for these types.
    */
   private int[] usedSprites;
   /**
    * Player height in pixels, used for feet positions and hit boxes. The drawn width is 47 px for
    * the top half and 36 px for the legs.
    */
   private int playerHeight = 70;
   int platformCount;
   Image liftImage;
   Sprite liftSprite;
   /**
    * One entry per lift, and every lift is 72 px wide. liftY moves between liftMinY and liftMaxY
    * in 5 px steps. liftMoving says whether the lift is travelling and liftGoingDown which way.
    */
   private int[] liftX;
   private int[] liftY;
   private int[] liftMinY;
   private int[] liftMaxY;
   private boolean[] liftMoving;
   private boolean[] liftGoingDown;
   private Image clarenceBullet;
   private Image emilBullet;
   private Image ed209Bullet;
   private Image rocketImage;
   private Image deathImage;
   private Sprite deathSprite;
   private Image armImage;
   private Sprite armSprite;
   private Image badgeImage;
   /**
    * Number of entities in the level; every entity array has this length.
    */
   private int entityCount;
   /**
    * When true, resetGame keeps the map and graphics already loaded; every reset clears it.
    */
   private boolean levelPreloaded = false;
   /**
    * Text-screen scroll in lines, 0 or negative. drawTextScreen shifts every line up by 14 px per
    * step, and handleScreenKey keeps the value between -(lines - 10) and 0.
    */
   private int creditsScroll = 0;
   /**
    * Set after the last level. paint then shows the closing story page until fire returns to the
    * menu.
    */
   private boolean levelVictory = false;
   /**
    * Name-entry state. nameLetter indexes the alphabet string in handleNameKey and nameChars holds
    * the three characters. nameCursor is the slot being edited, newScoreSlot the table row and
    * nameBlink the blink phase of the cursor letter.
    */
   private int nameLetter = 1;
   private String[] nameChars = new String[3];
   private int nameCursor = 0;
   private int newScoreSlot;
   private int nameBlink = 0;
   /**
    * Five entries kept in descending order and in step with highScoreNames. recordScore inserts
    * into both arrays, and saveGame and loadGame persist them.
    */
   public final int[] highScores = new int[]{5000, 4000, 3000, 2000, 1000};
   public final String[] highScoreNames = new String[]{"AAA", "AAA", "AAA", "AAA", "AAA"};
   /**
    * Stored by saveGame and restored by loadGame; nothing else here touches it.
    */
   public int extraSaveValue;
   public int score;
   /**
    * Points earned in the current level. keyPressed adds them to score when the player leaves the
    * level-complete screen, and the HUD shows the sum of both.
    */
   public int levelScore;
   /**
    * How many times a saved game can be resumed from the play menu. resetScore sets it from
    * GameData.startingContinues for the difficulty.
    */
   public int continues;
   int difficulty = 0;
   boolean soundOn = true;
   boolean musicOn = true;
   boolean textEnabled = true;
   /**
    * Wrapped text from layoutStory: textLines holds the lines, and lineY and lineHeights hold
    * their layout. textScrollX and textScrollY are reset along with it.
    */
   int textScrollX = 0;
   int textScrollY = 0;
   int[] lineHeights;
   int[] lineY;
   String[] textLines;
   GameMIDlet midlet;
   public boolean menuOpen = false;
   Image mgmLogo;
   Image menuFont;
   Image numericFont;
   Image jetFlameImage;
   Sprite jetFlameSprite;
   private boolean inGame = false;
   private boolean showingStory = false;
   /**
    * Start-up stage drawn by drawLoading. 2 shows the first logo and 3 the splash with its
    * progress bar. 0 ends loading, so paint falls through to the other screens.
    */
   public int loadingPhase = 1;
   /**
    * Menu screen being shown, where 0 means no menu (play or story). Values used here: 1 main
    * menu, 3 options, 4 help list, 5 high scores, 6 name entry, 7 to 10 and 12 help pages, 11 text
    * page, 14 about, 15 exit prompt, 16 play menu and 17 new-game prompt.
    */
   public int screenState;
   /**
    * Menu cursor, wrapping from menuMax to menuMin and back. Each change of screen sets the range
    * to that screen's number of items minus one.
    */
   public int menuCursor = 0;
   public int menuMax = 5;
   public int menuMin = 0;
   /**
    * When false, scrollCamera moves the player across the screen instead of moving the camera;
    * resetGame sets it to true.
    */
   private boolean followCamera = true;
   /**
    * Set when a level ends; the next key press then banks levelScore and moves on.
    */
   private boolean levelEnded = false;
   /**
    * Per-entity arrays sized by loadLevelData. entityState 2 means dying, and the end of the death
    * animation clears entityAlive. entityFrame is the step in GameData.animFrames for the current
    * state; setEntityState sets it to -1, so the next increment lands on 0. entityFacing is one of
    * eight directions: 0 is up, and the values run counter-clockwise to 7, up-right.
    * entityNextTick is the next tick on which the entity may fire, entityHitUntil is when its hit
    * spark ends, and entityTimer holds type-specific values.
    */
   private boolean[] entityLoops;
   private boolean[] entityAlive;
   private int[] entityX;
   private int[] entityY;
   private int[] entityType;
   private long[] entityNextTick;
   private int[] entityFacing;
   private int[] entityState;
   private int[] entityFrame;
   private int[] entityHealth;
   private long[] entityHitUntil;
   private int[] entityTimer;
   private boolean[] entityArrested;
   private byte[] entityVelX;
   private byte[] entityVelY;
   /**
    * Frame until which the hurt spark is drawn; -1 after a reset.
    */
   private long hurtUntil;
   /**
    * Set when the death animation ends; the next tick banks levelScore and returns to the menu.
    */
   private boolean gameOver;
   /**
    * Twenty pickup slots in world pixels. A pickup falls 6 px per tick until it lands on a solid
    * tile, and it can only be collected after landing. pickupBlinkUntil -1 means no blinking; any
    * other value makes paint flicker the pickup during the 15 ticks before that frame.
    */
   private int[] pickupX;
   private int[] pickupY;
   private boolean[] pickupActive;
   private int[] pickupType;
   private boolean[] pickupLanded;
   private long[] pickupBlinkUntil;
   /**
    * Upper limit for addHealth; resetGame and resetScore set it to 100.
    */
   private int maxHealth = 100;
   private int health;
   /**
    * 1 is the default gun: its ammo is unlimited and it is shown with the infinity icon. Pickups
    * give 2 (a three-shot spread with 20 ammo), 3 (the shortest cooldown, 60 ammo) and 4 (laser
    * shots, 50 ammo). When ammo drops below zero, gameTick falls back to 1.
    */
   private int weaponType;
   /**
    * Frame of the last accepted fire action, used for the per-weapon cooldown.
    */
   private long lastActionTime = 0L;
   /**
    * Twenty projectile slots. Positions and velocities are fixed point in hundredths of a pixel,
    * so a velocity of 1200 moves 12 px per tick. projOwner is -1 for the player's shots and
    * otherwise the index of the entity that fired. projFrame holds the direction 0 to 7, or the
    * spin frame for grenades (type 1).
    */
   private int[] projX;
   private int[] projY;
   private int[] projType;
   private int[] projVelX;
   private int[] projVelY;
   private int[] projFrame;
   private int[] projSpare;
   private int[] projOwner;
   private boolean[] projActive;
   /**
    * Ammo for weapons 2 to 4. Each player shot that finds a free slot uses one.
    */
   private int ammo = 0;
   /**
    * gameTick recomputes jumpFrames each tick as frameCounter minus jumpStartFrame. The default of
    * -20, and frameCounter - 99 after landing on a lift, make it large enough to count as not
    * jumping.
    */
   private long jumpFrames;
   private long jumpStartFrame = -20L;
   /**
    * Crouching lowers forward shots by 14 px and moves the top of the player's hit box down by 23
    * px.
    */
   private boolean crouching = false;
   /**
    * Free-memory samples taken each tick. memoryPeak takes the latest value whenever free memory
    * has grown since the previous sample.
    */
   long memoryPeak = 0L;
   long memoryPrev = 0L;
   long memoryNow = 0L;
   /**
    * Direction of the last horizontal key, used to decide whether a move key ends crouching.
    */
   boolean lastMoveLeft = false;
   /**
    * Tile column and rows probed by the last call to canMoveLeft or canMoveRight.
    */
   int tileY = 0;
   int tileX = 0;
   int tileYAbove = 0;
   /**
    * Map size in tiles, and the tile grid indexed [column][row]. Values are the map bytes minus
    * one, so negative values mean empty and are not drawn; isSolid decides which of the others
    * block movement.
    */
   int mapWidth;
   int mapHeight;
   private byte[][] tiles;
   /**
    * Held input flags, set by keyPressed and cleared by keyReleased. gameTick turns them into
    * actions once per tick, in the order fire, up, up-left, up-right.
    */
   private boolean fireHeld = false;
   private boolean aimUpLeft = false;
   private boolean aimUpRight = false;
   private boolean shootUp = false;
   public int currentLevel;
   /**
    * Graphics and physics style of the current level, from GameData.levelStyles. It picks the
    * tileset, the background, the animated tiles and the range of solid tiles.
    */
   private int levelStyle;
   /**
    * Recomputed every tick from lifts, tiles and doors.
    */
   private boolean onGround = true;
   /**
    * Ticks completed in the last full second, measured in gameTick.
    */
   long fps = 0L;
   long fpsStart = 0L;
   long fpsFrames = 0L;
   boolean spareFlag2 = false;
   /**
    * Shared random source. Callers take random.nextInt() % n, whose result may be negative, and
    * wrap it in Math.abs where they need a non-negative value.
    */
   private static Random random = new Random();
   /**
    * Tick counter behind all timing. gameTick adds one per tick, and resetGame sets it to 0 for
    * each level.
    */
   private static long frameCounter = 0L;
   boolean facingLeft = false;
   /**
    * Player animation. playerState selects a row of GameData.playerAnimations and animStep is the
    * position in that row. animFrame is the resulting pose, used as an index into
    * GameData.playerFrames. When a non-looping state ends, resetAnimation picks the next state.
    */
   private boolean animLoops = false;
   private int animStep;
   private int playerState;
   private int animFrame = 0;
   Image roboTopImage;
   Sprite roboTopSprite;
   Image roboBottomImage;
   Sprite roboBottomSprite;
   Image bgImage;
   Sprite bgSprite;
   Image tilesetImage;
   Image powerupsImage;
   Image ammoImage;
   Sprite ammoSprite;
   Image laserImage;
   Sprite laserSprite;
   Image grenadeImage;
   Sprite grenadeSprite;
   Image arrowImage;
   Sprite arrowSprite;
   Image wheelImage;
   Sprite wheelSprite;
   Image infinityImage;
   Image weaponsIconsImage;
   Image explosionImage;
   Sprite explosionSprite;
   Image flameImage;
   Sprite flameSprite;
   Image mediaBreakImage;
   Image bloodImage;
   Sprite bloodSprite;
   Image sparkImage;
   private Image[] deathImages = new Image[15];
   private Sprite[] deathSprites = new Sprite[15];
   private Image[] arrestedImages = new Image[15];
   private Sprite[] arrestedSprites = new Sprite[15];
   private Image[] bodyImages = new Image[15];
   private Sprite[] bodySprites = new Sprite[15];
   private Image[] legImages = new Image[15];
   private Sprite[] legSprites = new Sprite[15];
   private Image[] doorImages = new Image[15];
   /**
    * Anchor passed to every drawImage call here, so all coordinates are top-left corners.
    */
   int imageAnchor = Graphics.TOP | Graphics.LEFT;
   /**
    * The player's position on the screen. At the start of each tick the player's world position is
    * recomputed as the camera position plus these offsets.
    */
   private static int screenOffsetX;
   private static int screenOffsetY;
   private int playerX;
   private int playerY;
   private int cameraX;
   private int cameraY;
   private boolean moveLeft = false;
   private boolean moveRight = false;
   private final byte[] costTable = new byte[]{
      8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 8, 8, 5, 6, 5,
      8, 8, 4, 5, 8, 8, 8, 8, 8, 5, 4, 4, 8, 8, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 8,
      8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 8, 8, 5, 6, 5, 8, 8, 4, 5, 8, 8, 8, 8, 8, 5, 4, 4, 8, 8
   };

   /**
    * Passing false keeps key events flowing to keyPressed and keyReleased instead of suppressing
    * them in favour of getKeyStates.
    */
   public RobocopCanvas() {
      super(false);
      this.resetIndex = 29;
      this.baseY = 8;
      this.setFullScreenMode(true);
   }

   /**
    * Drops every held input flag, so a hidden canvas or a dead player does not keep moving or
    * firing.
    */
   protected final void clearInput() {
      this.moveLeft = false;
      this.moveRight = false;
      this.fireHeld = false;
      this.aimUpLeft = false;
      this.aimUpRight = false;
      this.shootUp = false;
   }

   /**
    * Only clears the held flags that keyPressed sets. Jump and crouch are one-shot actions and
    * have nothing to release. The digit keys are paired with the negative direction and fire codes
    * that keyPressed also accepts.
    */
   protected final void keyReleased(int key) {
      switch (key) {
         case -3:
         case KEY_NUM4:
            this.moveLeft = false;
            return;
         case -4:
         case KEY_NUM6:
            this.moveRight = false;
            return;
         case -5:
         case KEY_NUM5:
            this.fireHeld = false;
            return;
         case KEY_NUM2:
            this.shootUp = false;
            return;
         case KEY_NUM3:
            this.aimUpRight = false;
            return;
         case KEY_NUM1:
            this.aimUpLeft = false;
            return;
         default:
      }
   }

   /**
    * Repeats are ignored; held keys are handled through the flags set in keyPressed.
    */
   protected final void keyRepeated(int key) {
   }

   /**
    * Edits the three-letter name for a new high score. The alphabet string starts with '_', a
    * blank, and ends with '-', which steps back a slot. Right advances the letter and left steps
    * it back, both with wrap-around. Select stores the letter and moves to the next slot, or with
    * '-' moves back one slot. After the third slot the name is stored and saved, and the score
    * table is shown.
    */
   private final void handleNameKey(int key) {
      switch (key) {
         case -4:
         case KEY_NUM6:
            this.nameLetter++;
            // The string has 28 characters, so index 27 is '-'. Going past it wraps to 1 ('A'),
            // skipping '_'.
            if (this.nameLetter >= "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length()) {
               this.nameLetter = 1;
            }

            this.nameChars[this.nameCursor] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(this.nameLetter, this.nameLetter + 1);
            break;
         case -3:
         case KEY_NUM4:
            this.nameLetter--;
            // Going left from '_' (index 0) wraps to '-' (index 27).
            if (this.nameLetter < 0) {
               this.nameLetter = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1;
            }

            this.nameChars[this.nameCursor] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(this.nameLetter, this.nameLetter + 1);
            break;
         case -5:
         case KEY_NUM5:
            // '_' stores a blank and moves on; the next slot starts again at 'A'.
            if (this.nameLetter == 0) {
               this.nameChars[this.nameCursor] = "_";
               this.nameCursor++;
               if (this.nameCursor < 3) {
                  this.nameLetter = 1;
                  this.nameChars[this.nameCursor] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(this.nameLetter, this.nameLetter + 1);
               }
            } else if (this.nameLetter == "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1) {
               // '-' clears the current slot and goes back one, showing '-' there; in the first
               // slot it does nothing.
               if (this.nameCursor > 0) {
                  this.nameChars[this.nameCursor] = "";
                  this.nameCursor--;
                  this.nameChars[this.nameCursor] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(this.nameLetter, this.nameLetter + 1);
               }
            } else {
               this.nameChars[this.nameCursor] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(this.nameLetter, this.nameLetter + 1);
               this.nameCursor++;
               if (this.nameCursor < 3) {
                  this.nameLetter = 1;
                  this.nameChars[this.nameCursor] = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ-".substring(this.nameLetter, this.nameLetter + 1);
               }
            }
            break;
         default:
      }

      // All three slots are filled: the name goes into the row recordScore reserved, it is saved,
      // and the high-score screen (5) takes over.
      if (this.nameCursor >= 3) {
         this.highScoreNames[this.newScoreSlot] = this.nameChars[0] + this.nameChars[1] + this.nameChars[2];
         this.saveGame();
         this.screenState = 5;
      }
   }

   /**
    * Keys for the in-game pause menu. Select resumes (0), toggles sound (1) or opens the exit
    * prompt (2). Down and up move the cursor, wrapping over 0 to pauseMenuMax.
    */
   private final void handleMenuKey(int key) {
      switch (key) {
         case -6:
         case -5:
         case KEY_NUM5:
            if (this.pauseCursor == 0) {
               this.menuOpen = false;
               this.pauseRequested = false;
            } else if (this.pauseCursor == 1) {
               this.toggleSound();
            } else if (this.pauseCursor == 2) {
               this.confirmOpen = true;
            }
            break;
         case -2:
         case KEY_NUM8:
            if (this.pauseCursor >= this.pauseMenuMax) {
               this.pauseCursor = 0;
            } else {
               this.pauseCursor++;
            }
            break;
         case -1:
         case KEY_NUM2:
            if (this.pauseCursor <= 0) {
               this.pauseCursor = this.pauseMenuMax;
            } else {
               this.pauseCursor--;
            }
            break;
         default:
      }
   }

   /**
    * Keys for the menu screens other than name entry. On the about screen (14), up and down scroll
    * the text. On other screens they move menuCursor with wrap-around, and select goes to
    * handleMenuSelect. An exception from these handlers is dropped, leaving the screen as it was.
    */
   private final void handleScreenKey(int key) {
      try {
         switch (key) {
            case -2:
            case KEY_NUM8:
               if (this.screenState == 14) {
                  this.creditsScroll--;
                  // Scrolling stops once the last line reaches the tenth row; with 14 lines the
                  // lower bound is -4.
                  if (this.creditsScroll < -(this.textLines.length - 10)) {
                     this.creditsScroll = -(this.textLines.length - 10);
                  }
               } else {
                  this.menuCursor++;
                  if (this.menuCursor > this.menuMax) {
                     this.menuCursor = this.menuMin;
                  }
               }
               break;
            case -1:
            case KEY_NUM2:
               if (this.screenState == 14) {
                  this.creditsScroll++;
                  if (this.creditsScroll > 0) {
                     this.creditsScroll = 0;
                  }
               } else {
                  this.menuCursor--;
                  if (this.menuCursor < this.menuMin) {
                     this.menuCursor = this.menuMax;
                  }
               }
               break;
            case -5:
            case KEY_NUM5:
               this.handleMenuSelect();
               break;
            default:
         }
      } catch (Throwable e) {
      }
   }

   /**
    * If score beats a table entry, places it there and starts name entry (screen 6); otherwise
    * shows the table (screen 5). Progress is saved in both cases. After a completed game, score
    * and level are reset before saving.
    */
   private final void recordScore() {
      this.newScoreSlot = this.findHighScoreSlot(this.score);
      if (this.newScoreSlot != -1) {
         // Shifts the lower rows down one place, dropping the last. For slot 1 of 5 this copies
         // row 3 to 4, then 2 to 3, then 1 to 2, before the new score goes into row 1. The name in
         // that row is replaced when name entry ends.
         for (int i = this.highScoreNames.length - 2; i >= this.newScoreSlot; i--) {
            this.highScoreNames[i + 1] = this.highScoreNames[i];
            this.highScores[i + 1] = this.highScores[i];
         }

         this.highScores[this.newScoreSlot] = this.score;
         // Name entry starts on 'A' in the first slot, with the other slots empty.
         this.nameLetter = 1;
         this.nameChars[0] = "A";
         this.nameChars[1] = "";
         this.nameChars[2] = "";
         this.nameCursor = 0;
         this.nameBlink = 0;
         this.screenState = 6;
      } else {
         this.screenState = 5;
      }

      // The game is saved after resetScore has cleared score and level and refilled continues;
      // continues is then set to 0 in memory only.
      if (this.gameCompleted) {
         this.resetScore();
         this.saveGame();
         this.continues = 0;
         this.gameCompleted = false;
      } else {
         this.saveGame();
      }

      // Loads the interstitial image used by story screens if it is absent. A failed load is
      // ignored, and drawStory then falls back to a black panel.
      try {
         if (this.mediaBreakImage != null) {
            return;
         }

         this.mediaBreakImage = Image.createImage("/mediabreak.png");
      } catch (Exception e) {
      }
   }

   /**
    * Starts the lift under the player in the direction opposite to its last trip. It does nothing
    * on the tick a jump starts, or while either move key is held. It also needs the player's legs
    * inside the lift with 5 px to spare: for a lift at x 100, playerX must be from 96 to 140.
    */
   private final void toggleLift() {
      if (this.jumpStartFrame >= frameCounter) {
         return;
      }

      if (!this.moveRight && !this.moveLeft) {
         int lift = this.nearPlatform;
         if (lift != -1 && this.playerX + 5 > this.liftX[lift] && this.playerX + 36 - 5 < this.liftX[lift] + 72) {
            this.liftMoving[lift] = true;
            this.liftBusy = true;
            // The large jumpFrames that follows from this cancels a jump in progress and keeps
            // findPlatformBelow on its wider tolerance while the lift moves.
            this.jumpStartFrame = -20L;
            if (this.liftGoingDown[lift]) {
               this.liftGoingDown[lift] = false;
               return;
            }

            this.liftGoingDown[lift] = true;
         }
      }
   }

   /**
    * Returns the lift whose top the player's feet are resting on, or -1. During the first 8 ticks
    * of a jump no lift catches the player, so a jump can leave the platform. wideOverlap uses
    * a wider horizontal overlap, which gameTick uses to decide onGround.
    */
   private final int findPlatformBelow(boolean wideOverlap) {
      if (this.playerState == 5 && this.jumpFrames < 8L) {
         return -1;
      }

      // The narrow test needs the player's x + 45 to be left of the lift's right edge, while the
      // wide test needs only x + 29. The wide test therefore still holds when the player stands
      // further off the lift's right end.
      int inset = 45;
      if (wideOverlap) {
         inset = 29;
      }

      for (int i = 0; i < this.platformCount; i++) {
         if (this.playerX + 47 > this.liftX[i] && this.playerX + inset < this.liftX[i] + 72) {
            int feetY = this.playerY + this.playerHeight;
            // A match needs the feet to be from 4 px above the lift top to 5 px below it; the
            // lower part of that range applies only with the wider tolerance after 8 jump ticks.
            // gameTick places the feet 4 px into the lift, which gives a distance of 9, and only
            // the wider tolerance accepts that.
            int tol = 5;
            if (this.jumpFrames >= 8L) {
               tol += 6;
            }

            int distance = feetY - this.liftY[i] + 5;
            if (distance > 0 && distance < tol) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Applies dmg to entity idx, shows a hit spark for two ticks, and then chooses between
    * surrender, killing a surrendered entity, and ordinary death. On level 4, type 14 cannot be
    * harmed and only shows a three-line message.
    */
   private final void damageEntity(int idx, int dmg) {
      if (this.currentLevel == 4 && this.entityType[idx] == 14) {
         this.playEffect(10);
         this.setMessage("Directive 4 - ");
         this.message2 = "cannot arrest ";
         this.message3 = "OCP managers ";
         return;
      }

      int type = this.entityType[idx];
      if (type == 14 || type == 12 || type == 7 || type == 13) {
         this.lastHitFrame = frameCounter;
      }

      this.entityHealth[idx] -= dmg;
      this.entityHitUntil[idx] = frameCounter + 2L;
      // Math.abs of a remainder by 5 gives 0 to 4. A surrender-capable entity that is not yet
      // arrested therefore gives up on about one hit in five, even when this hit took its health
      // to zero or below.
      int roll = Math.abs(random.nextInt() % 5);
      if (GameData.canSurrender[this.entityType[idx]] && roll == 1 && !this.entityArrested[idx]) {
         this.entityArrested[idx] = true;
         if (this.currentLevel == 0 && !this.hintShown && this.textEnabled) {
            this.setTwoMessages("Walk over an enemy ", "to arrest them");
            this.hintShown = true;
            return;
         }
      } else {
         // Shooting an arrested entity kills it for no gain. killScore is subtracted here and
         // added back by killEntity, so levelScore ends unchanged, and effect 10 replaces the
         // death sound.
         if (this.entityArrested[idx]) {
            this.entityArrested[idx] = false;
            this.playEffect(10);
            this.levelScore -= GameData.killScore[this.entityType[idx]];
            this.killEntity(idx, false);
            return;
         }

         // Only a hit without surrender kills; killEntity is told to play the death sound.
         if (this.entityHealth[idx] <= 0) {
            this.entityArrested[idx] = false;
            this.killEntity(idx, true);
         }
      }
   }

   /**
    * Advances all 20 projectiles by one tick and resolves their collisions. Each slot is tested in
    * order: against the screen bounds and tiles, then against visible entities (player shots), the
    * player (enemy shots) and doors (player shots). Only if it is still active is it moved, with
    * grenade drag and gravity applied first. Collisions use the pixel position from before this
    * tick's move. An exception ends the pass for the remaining slots.
    */
   private final void updateProjectiles() {
      try {
         for (int p = 0; p < 20; p++) {
            int x = this.projX[p] / 100;
            int y = this.projY[p] / 100;
            int type = this.projType[p];
            if (this.projActive[p]) {
               int col = x / 24;
               int row = y / 24;
               // Shots are retired when they are more than 5 px beyond the left or right screen
               // edge, more than one screen height above the top, or below the bottom edge.
               if (x >= this.cameraX - 5 && x <= this.cameraX + 176 + 5 && y >= this.cameraY - 220 && y <= this.cameraY + 220) {
                  if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight && this.isSolid(this.tiles[col][row])) {
                     // A grenade explodes on any solid tile, 18 px above the point of impact.
                     if (type == 1) {
                        this.projActive[p] = false;
                        this.spawnExplosion(x, y - 18, false);
                     }

                     // Other shots stop only when a solid tile also lies directly above or below
                     // the tile they hit. They therefore pass through a solid tile that has open
                     // tiles above and below it.
                     int rowAbove = row - 1;
                     int rowBelow = row + 1;
                     if (rowAbove >= 0 && rowAbove < this.mapHeight && rowBelow >= 0 && rowBelow < this.mapHeight && col >= 0 && col < this.mapWidth
                        && (this.isSolid(this.tiles[col][rowAbove]) || this.isSolid(this.tiles[col][rowBelow]))) {
                        this.projActive[p] = false;
                        if (type == 1) {
                           this.projActive[p] = false;
                           this.spawnExplosion(x, y - 18, false);
                        }
                     }
                  }
               } else {
                  this.projActive[p] = false;
               }
            }

            for (int v = 0; v < 10; v++) {
               int e = this.visibleEntities[v];
               if (e == -1) {
                  break;
               }

               // Only the player's shots hurt entities, and never entities of type 3 or entities
               // that are already dying.
               if (this.entityAlive[e] && this.projActive[p] && this.projOwner[p] == -1 && this.entityType[e] != 3 && this.entityState[e] != 2) {
                  int frame = 0;
                  if (this.entityFrame[e] != -1) {
                     frame = GameData.animFrames[this.entityType[e]][this.entityState[e]][this.entityFrame[e]];
                  }

                  int parts = GameData.partCount[this.entityType[e]];
                  int top = this.entityY[e];
                  int topOffset = 0;
                  if (parts == 1) {
                     // Frame codes 99 and 100 are resolved from the facing. Facings 5, 6 and 7 are
                     // mirrored to 3, 2 and 1; then 99 gives 2 * facing + 1 and 100 gives 2 *
                     // facing. Facing 6 therefore gives 5 or 4.
                     if (frame == 99) {
                        int facing = this.entityFacing[e];
                        if (facing == 5) {
                           facing = 3;
                        } else if (facing == 6) {
                           facing = 2;
                        } else if (facing == 7) {
                           facing = 1;
                        }

                        frame = facing + facing + 1;
                     } else if (frame == 100) {
                        int facing = this.entityFacing[e];
                        if (facing == 5) {
                           facing = 3;
                        } else if (facing == 6) {
                           facing = 2;
                        } else if (facing == 7) {
                           facing = 1;
                        }

                        frame = facing + facing;
                     }

                     // For single-part sprites, the top of the hit box drops by the gap between
                     // the entity's full height and the current frame's height, so a shorter pose
                     // cannot be hit above its drawn top.
                     topOffset = GameData.heights[this.entityType[e]] - GameData.frameHeights[this.entityType[e]][frame];
                  }

                  int hitTop = top + topOffset;
                  int left = this.entityX[e];
                  int eType = this.entityType[e];
                  // Type 4 uses a horizontal offset that depends on its facing, and facings 3 and
                  // 5 nudge the shot's test point; the nudged point is used for the remaining
                  // checks of this slot.
                  if (eType == 4) {
                     left += GameData.partOffsets[eType][this.entityFacing[e]][0];
                     if (this.entityFacing[e] == 3) {
                        x -= 3;
                        y -= 3;
                     } else if (this.entityFacing[e] == 5) {
                        x += 6;
                        y -= 3;
                     }
                  }

                  // Box test: x must lie inside the entity's width, 2 px in from the left edge,
                  // and y must lie between the frame-adjusted top (with 4 px of allowance above)
                  // and the full height.
                  if (x > left + 2
                     && x < left + GameData.widths[this.entityType[e]]
                     && y + 4 > hitTop
                     && y < this.entityY[e] + GameData.heights[this.entityType[e]]) {
                     // A type 6 entity without a keep-distance gets one of 20 to 59 px when hit,
                     // and switches to state 1 at once.
                     if (this.entityTimer[e] == 0 && this.entityType[e] == 6) {
                        int distance = Math.abs(random.nextInt() % 40) + 20;
                        this.entityTimer[e] = distance;
                        this.entityNextTick[e] = frameCounter;
                        this.entityState[e] = 1;
                     }

                     // Type 7 takes damage only from hits in its top 15 px and right of x + 20.
                     // Type 12 takes damage only from hits in its top 30 px and right of x + 15.
                     // Shots elsewhere on these two types pass through.
                     if (this.entityType[e] == 7) {
                        if (y < this.entityY[e] + 15 && x > this.entityX[e] + 20) {
                           this.damageEntity(e, 1);
                           this.projActive[p] = false;
                        }
                     } else if (this.entityType[e] == 12) {
                        if (y < this.entityY[e] + 30 && x > this.entityX[e] + 15) {
                           this.damageEntity(e, 1);
                           this.projActive[p] = false;
                        }
                     } else {
                        this.damageEntity(e, 1);
                        this.projActive[p] = false;
                     }
                  }
               }
            }

            // Enemy shots hit a player box 47 px wide, reaching from the top (23 px lower when
            // crouching) to 4 px above the feet. The damage comes from the firing entity's type.
            if (this.projActive[p] && this.projOwner[p] != -1) {
               int topInset = 0;
               if (this.crouching) {
                  topInset = 23;
               }

               if (x > this.playerX && x < this.playerX + 47 && y > this.playerY + topInset && y < this.playerY + this.playerHeight - 4) {
                  int ownerType = this.entityType[this.projOwner[p]];
                  this.damagePlayer(GameData.damage[ownerType], true, true);
                  this.projActive[p] = false;
                  if (type == 1) {
                     this.spawnExplosion(x, y, false);
                  }
               }
            }

            // Doors are tested 4 px lower than entities.
            y += 4;
            if (this.projActive[p] && this.projOwner[p] == -1) {
               for (int d = 0; d < this.doorCount; d++) {
                  if (this.doorVisible[d]
                     && x > this.doorX[d]
                     && x < this.doorX[d] + GameData.doorWidths[this.doorType[d]]
                     && y + 4 > this.doorY[d]
                     && y < this.doorY[d] + GameData.doorHeights[this.doorType[d]]) {
                     this.projActive[p] = false;
                     // 999 marks a door that cannot be destroyed. Other doors lose one point per
                     // hit and disappear at 0, and a type 2 door explodes, damaging nearby
                     // entities.
                     if (this.doorHealth[d] != 999) {
                        this.doorHealth[d]--;
                        if (this.doorHealth[d] <= 0) {
                           this.doorAlive[d] = false;
                           this.playEffect(8);
                           if (this.doorType[d] == 2) {
                              this.spawnExplosion(this.doorX[d], this.doorY[d] + 10, true);
                           }
                        }
                     }
                  }
               }
            }

            if (this.projActive[p]) {
               // Grenade physics in hundredths: horizontal speed loses 16 per tick toward 0, and
               // gravity adds 200 per tick up to 2100 (21 px per tick). A grenade thrown at -1000
               // is down to -840 after ten ticks.
               if (type == 1) {
                  if (Math.abs(this.projVelX[p]) < 2) {
                     this.projVelX[p] = 0;
                  } else if (this.projVelX[p] > 1) {
                     this.projVelX[p] -= 16;
                  } else if (this.projVelX[p] < -1) {
                     this.projVelX[p] += 16;
                  }

                  this.projFrame[p]++;
                  if (this.projFrame[p] >= GameData.projectileFrames[this.projType[p]]) {
                     this.projFrame[p] = 0;
                  }

                  if (this.projVelY[p] < 2100) {
                     this.projVelY[p] += 200;
                  }
               }

               this.projX[p] += this.projVelX[p];
               this.projY[p] += this.projVelY[p];
            }
         }
      } catch (Throwable e) {
         return;
      }
   }

   /**
    * Moves every travelling lift 5 px per tick toward its end. Outside level 7 the camera moves
    * with the lift, which carries the player because the player's world position follows the
    * camera. At an end the overshoot is taken back from both, so a lift at 195 heading for 198
    * stops at 198 with the camera moved 2 px back. On level 7, lifts reverse at each end instead
    * of stopping, and they pause while entity 0 is in state 1.
    */
   private final void updatePlatforms() {
      for (int i = 0; i < this.platformCount; i++) {
         if (this.liftMoving[i] && !this.freezeActors && (this.currentLevel != 7 || this.entityState[0] != 1)) {
            if (this.liftGoingDown[i]) {
               this.liftY[i] += 5;
               if (this.currentLevel != 7) {
                  this.cameraY += 5;
               }

               if (this.liftY[i] > this.liftMaxY[i]) {
                  int diff = Math.abs(this.liftY[i] - this.liftMaxY[i]);
                  if (this.currentLevel != 7) {
                     this.cameraY -= diff;
                  }
                  this.liftY[i] = this.liftMaxY[i];
                  this.liftMoving[i] = false;
                  this.liftBusy = false;
                  if (this.currentLevel == 7) {
                     this.liftMoving[i] = true;
                     this.liftGoingDown[i] = false;
                  }
               }
            } else {
               this.liftY[i] -= 5;
               if (this.currentLevel != 7) {
                  this.cameraY -= 5;
               }

               if (this.liftY[i] < this.liftMinY[i]) {
                  if (this.currentLevel != 7) {
                     this.cameraY += this.liftMinY[i] - this.liftY[i];
                  }
                  this.liftY[i] = this.liftMinY[i];
                  this.liftMoving[i] = false;
                  this.liftBusy = false;
                  if (this.currentLevel == 7) {
                     this.liftMoving[i] = true;
                     this.liftGoingDown[i] = true;
                  }
               }
            }
         }
      }
   }

   /**
    * Routes each key according to what is on screen, checked in this order: dead player (ignored
    * unless paused), cheat sequence, lift key, story page, exit prompt, pause menu, name entry,
    * menus, level end, game over, and finally the play controls. Every key sets inputSeen, which
    * also ends any running waitMillis.
    */
   public final void keyPressed(int keyCode) {
      this.inputSeen = true;
      this.levelComplete = false;
      if (this.playerDead && !this.menuOpen && this.inGame) {
         return;
      }

      try {
         if (this.inGame) {
            // Shifts the history left and appends the new code, keeping the latest four.
            for (int i = 1; i < this.keyHistory.length; i++) {
               this.keyHistory[i - 1] = this.keyHistory[i];
            }

            this.keyHistory[this.keyHistory.length - 1] = keyCode;
            boolean matches = true;

            for (int i = 0; i < this.keyHistory.length; i++) {
               if (this.keyHistory[i] != this.cheatCode[i]) {
                  matches = false;
               }
            }

            if (matches) {
               this.finishLevel();
            }
         }

         // The lift key is handled before any screen check.
         if (keyCode == KEY_NUM0) {
            this.toggleLift();
         }

         // Key 1 stops walking before the aim handling further down.
         if (keyCode == KEY_NUM1) {
            this.moveLeft = false;
            this.moveRight = false;
         }

         // While aiming up-left, move keys are ignored so the aim is not cancelled.
         if ((keyCode == KEY_NUM4 || keyCode == -3 || keyCode == KEY_NUM6 || keyCode == -4) && this.aimUpLeft) {
            return;
         }

         // Any key turns the story page; gameTick starts the level after the last page.
         if (this.showingStory) {
            this.storyPage++;
            return;
         }

         if (this.confirmOpen) {
            if (keyCode == -7) {
               this.confirmOpen = false;
               return;
            }

            if (keyCode == -6) {
               this.resetToMenu();
               this.resourcesDirty = true;
            }

            return;
         }

         if (this.menuOpen) {
            this.handleMenuKey(keyCode);
            return;
         }

         if (this.screenState == 6) {
            this.handleNameKey(keyCode);
            return;
         }

         if (this.screenState > 0) {
            this.handleScreenKey(keyCode);
            return;
         }

         // First key after a level: banks the level score. After the last level (index 9) it
         // finishes the game with the victory text; otherwise it advances currentLevel, saves, and
         // shows the next level's story.
         if (this.levelEnded && !this.finalLevelDone) {
            this.score += this.levelScore;
            if (this.currentLevel >= 9) {
               this.inGame = false;
               this.finalLevelDone = true;
               this.requestRepaint();
               this.levelVictory = true;
               this.gameCompleted = true;
               this.continues = 0;
               this.saveGame();
               this.requestRepaint();
               // Holds the victory screen for up to 5 s, or until the next key.
               this.waitMillis(5000);
               return;
            }

            this.setLevelIndex(this.currentLevel + 1);
            this.inGame = false;
            this.saveGame();
            this.requestRepaint();
            this.showStory();
            return;
         }

         if (this.gameOver && !this.finalLevelDone) {
            return;
         }

         // Jump. From a crouch it only stands the player up. Otherwise it needs the player
         // standing (state 1) on the ground, no lift the player started still moving, and no
         // moving lift underfoot. The rise is then timed from jumpStartFrame.
         if (keyCode == KEY_NUM9 || keyCode == KEY_NUM7 || keyCode == -1) {
            if (this.crouching) {
               this.crouching = false;
               this.setState(1, true);
               return;
            }

            if (!this.liftBusy && this.onGround && this.playerState == 1) {
               int platform = this.findPlatformBelow(false);
               if (platform != -1 && this.liftMoving[platform]) {
                  return;
               }

               this.onGround = false;
               this.jumpStartFrame = frameCounter;
               this.jumpFrames = 0L;
               this.setState(5, true);
            }

            return;
         }

         // Crouch toggles on the ground and is ignored in the air.
         if (keyCode == KEY_NUM8 || keyCode == -2) {
            if (this.onGround) {
               if (this.crouching) {
                  this.setState(1, true);
                  this.crouching = false;
                  return;
               }

               this.setState(3, true);
               this.crouching = true;
            }

            return;
         }

         // A move key ends a crouch only if the last move was in the same direction. It also
         // cancels firing and aiming.
         if (keyCode == KEY_NUM4 || keyCode == -3) {
            if (this.crouching && this.lastMoveLeft) {
               this.crouching = false;
            }

            this.moveLeft = true;
            this.lastMoveLeft = true;
            this.shootUp = false;
            this.aimUpLeft = false;
            this.aimUpRight = false;
            this.fireHeld = false;
            return;
         }

         if (keyCode == KEY_NUM6 || keyCode == -4) {
            if (this.crouching && !this.lastMoveLeft) {
               this.crouching = false;
            }

            this.moveRight = true;
            this.lastMoveLeft = false;
            this.shootUp = false;
            this.aimUpLeft = false;
            this.aimUpRight = false;
            this.fireHeld = false;
            return;
         }

         // On the victory screen, fire returns to the menu and records the score. In every case it
         // sets the held fire flag.
         if (keyCode == KEY_NUM5 || keyCode == -5) {
            if (this.levelVictory) {
               this.levelVictory = false;
               this.finalLevelDone = false;
               this.resetToMenu();
               this.continues = 0;
               this.recordScore();
            }

            this.fireHeld = true;
            this.moveLeft = false;
            this.aimUpLeft = false;
            this.moveRight = false;
            this.aimUpRight = false;
            return;
         }

         if (keyCode == KEY_NUM2) {
            this.crouching = false;
            this.shootUp = true;
            this.aimUpLeft = false;
            this.aimUpRight = false;
            this.fireHeld = false;
            this.moveLeft = false;
            this.moveRight = false;
            return;
         }

         if (keyCode == KEY_NUM3) {
            this.crouching = false;
            this.aimUpRight = true;
            this.moveLeft = false;
            this.moveRight = false;
            return;
         }

         if (keyCode == KEY_NUM1) {
            this.crouching = false;
            this.aimUpLeft = true;
            this.moveLeft = false;
            this.moveRight = false;
            return;
         }

         // The left soft key opens or closes the pause menu.
         if (keyCode == -6) {
            if (!this.menuOpen) {
               this.menuOpen = true;
               this.pauseCursor = 0;
               return;
            }

            this.menuOpen = false;
            this.pauseRequested = false;
            return;
         }

         // The star key toggles sound, only during play.
         if (keyCode != KEY_STAR || !this.inGame) {
            return;
         }

         this.toggleSound();
      } catch (Throwable e) {
      }
   }

   /**
    * Turns one held action into a player state once the weapon's cooldown has passed. The cooldown
    * is 8 ticks, 11 for weapon 2, 4 for weapon 3 and none for weapon 4, so weapon 3 accepted on
    * tick 100 can next fire on tick 104. Because setState resets animStep to 0, fireWeapon spawns
    * the shot in the same tick.
    */
   private final void handlePlayerAction(int actionType) {
      try {
         int weaponCooldown = 8;
         if (this.weaponType == 2) {
            weaponCooldown = 11;
         } else if (this.weaponType == 3) {
            weaponCooldown = 4;
         } else if (this.weaponType == 4) {
            weaponCooldown = 0;
         }

         if (frameCounter - this.lastActionTime < weaponCooldown) {
            return;
         }

         this.lastActionTime = frameCounter;
         // Keys 1 and 3 aim diagonally (state 7) to the left or right; key 2 aims straight up
         // (state 6).
         if (actionType == KEY_NUM1) {
            this.facingLeft = true;
            this.setState(7, false);
            return;
         }

         if (actionType == KEY_NUM3) {
            this.facingLeft = false;
            this.setState(7, false);
            return;
         }

         if (actionType == KEY_NUM2) {
            this.setState(6, false);
            return;
         }

         if (actionType != KEY_NUM5 && actionType != -5) {
            return;
         }

         // Fire uses state 8 in the air, 4 when crouched and 2 when standing.
         if (!this.onGround) {
            this.setState(8, false);
            return;
         }

         if (this.crouching) {
            this.setState(4, false);
            return;
         }

         this.setState(2, false);
      } catch (Throwable e) {
      }
   }

   /**
    * Spawns an enemy's projectiles when its animation reaches a firing frame; dying or arrested
    * entities do not fire. Each type has its own frames, muzzle offsets and velocities, in
    * hundredths per tick, where 1050 means 10.5 px per tick. facesLeft treats facings 0 to 4 as
    * left.
    */
   private final void entityFire(int idx) {
      if (this.entityState[idx] != 2 && !this.entityArrested[idx]) {
         int facesLeft = 0;
         int x = this.entityX[idx];
         int y = this.entityY[idx];
         int facing = this.entityFacing[idx];
         int type = this.entityType[idx];
         int bullet = GameData.bulletTypes[type];
         if (facing < 5) {
            facesLeft = 1;
         }

         // Type 1 fires horizontally on frame 4 of state 1, 17 px below its top.
         if (type == 1 && this.entityState[idx] == 1 && this.entityFrame[idx] == 4) {
            y += 17;
            if (facesLeft == 1) {
               facing = 6;
               this.spawnProjectile(x, y, -1050, 0, bullet, idx, facing);
            } else {
               facing = 2;
               this.spawnProjectile(x + GameData.widths[type], y, 1050, 0, bullet, idx, facing);
            }
         }

         // Type 9 fires horizontally on frame 1, from half the height of its first frame.
         if (type == 9) {
            if (this.entityState[idx] == 1 && this.entityFrame[idx] == 1) {
               int shotY = y + GameData.frameHeights[type][0] / 2;
               if (facesLeft == 1) {
                  this.spawnProjectile(x - (GameData.widths[type] - 25), shotY, -1050, 0, bullet, idx, 2);
                  return;
               }

               this.spawnProjectile(x + GameData.widths[type], shotY, 1050, 0, bullet, idx, 6);
               return;
            }
         } else if (type == 11) {
            if (this.entityState[idx] == 1 && (this.entityFrame[idx] == 1 || this.entityFrame[idx] == 3 || this.entityFrame[idx] == 5)) {
               int shotX = x + GameData.widths[type] / 2;
               int shotY = y + GameData.frameHeights[type][0] / 2;
               if (facesLeft == 1) {
                  int shotFacing = 3;
                  shotX -= 6;
                  this.spawnProjectile(shotX, shotY, -1050, 1050, bullet, idx, shotFacing);
                  return;
               }

               int shotFacing = 5;
               shotX += 3;
               this.spawnProjectile(shotX, shotY, 1050, 1050, bullet, idx, shotFacing);
               return;
            }
         } else if (type == 10) {
            if (this.entityState[idx] == 1) {
               this.spawnProjectile(x + (GameData.widths[type] / 2 + 8), y + GameData.frameHeights[type][0] / 2, 0, 1050, bullet, idx, 4);
               return;
            }
         } else if (type == 13) {
            if (this.entityState[idx] == 1 && (this.entityFrame[idx] == 6 || this.entityFrame[idx] == 9)) {
               int shotX = this.entityX[idx];
               int shotTop = this.entityY[idx];
               int third = GameData.frameHeights[type][0] / 3;
               int shotY = shotTop + (third + third);
               this.spawnProjectile(shotX - 3, shotY + 10, -600, 500, bullet, idx, 3);
               return;
            }

            if (this.entityState[idx] == 5 && this.entityFrame[idx] == 6) {
               if (random.nextInt() % 100 < 30) {
                  this.spawnProjectile(x, y, -1000, -500, 1, idx, facing);
                  return;
               }

               this.spawnProjectile(x, y, -1200, -600, 1, idx, facing);
               return;
            }
         } else if (type == 7) {
            if (this.entityState[idx] == 1 && (this.entityFrame[idx] == 2 || this.entityFrame[idx] == 8 || this.entityFrame[idx] == 14)) {
               this.spawnProjectile(this.entityX[idx] - 11 - 2, this.entityY[idx] + GameData.heights[7] / 2, -600, 300, bullet, idx, 2);
               return;
            }
         } else if (type == 12) {
            if (this.entityFrame[idx] == 4 || this.entityFrame[idx] == 6 || this.entityFrame[idx] == 8 || this.entityFrame[idx] == 10) {
               this.spawnProjectile(x - 6, y + 18, -500, 260, bullet, idx, 3);
            }

            if (this.entityFrame[idx] == 1) {
               this.entityTimer[idx] = random.nextInt() % 2;
               if (this.entityTimer[idx] != 1) {
                  this.entityTimer[idx] = -1;
               }

               if (this.entityX[idx] + GameData.widths[12] > this.mapWidth * 24 - 30) {
                  this.entityTimer[idx] = -1;
                  return;
               }

               if (this.entityX[idx] < 30) {
                  this.entityTimer[idx] = 1;
                  return;
               }
            }
         } else if (type == 6) {
            if (this.currentLevel == 9 && this.entityState[idx] == 1 && (this.entityFrame[idx] == 4 || this.entityFrame[idx] == 6)
               || this.entityState[idx] == 1 && (this.entityFrame[idx] == 2 || this.entityFrame[idx] == 8)) {
               if (facesLeft == 1) {
                  this.spawnProjectile(x, y + 3, -1050, 0, bullet, idx, 6);
                  return;
               }

               this.spawnProjectile(x + GameData.widths[type], y + 3, 1050, 0, bullet, idx, 2);
               return;
            }

            if (this.currentLevel == 9 && this.entityState[idx] == 5 && (this.entityFrame[idx] == 4 || this.entityFrame[idx] == 6)
               || this.entityState[idx] == 5 && (this.entityFrame[idx] == 2 || this.entityFrame[idx] == 8)) {
               y += 15;
               if (facesLeft == 1) {
                  this.spawnProjectile(x, y + 3, -1050, 0, bullet, idx, 6);
                  return;
               }

               this.spawnProjectile(x + GameData.widths[type], y + 3, 1050, 0, bullet, idx, 2);
               return;
            }
         } else if (type == 14) {
            if (this.currentLevel == 9 && this.entityState[idx] == 1 && this.entityFrame[idx] == 4) {
               if (this.entityFacing[idx] == 2) {
                  this.spawnProjectile(x, y + 11, -1050, 0, bullet, idx, facing);
                  return;
               }

               this.spawnProjectile(x + 30, y + 11, 1050, 0, bullet, idx, facing);
               return;
            }
         } else {
            if (type == 13) {
               if (this.entityState[idx] == 1) {
                  this.freezeActors = true;
                  return;
               }

               this.freezeActors = false;
               return;
            }

            if (type != 0 && type != 4) {
               // Type 2 fires up and forward on frame 10, and type 8 fires straight up on frame 3.
               if (type == 2) {
                  if (this.entityState[idx] == 1 && this.entityFrame[idx] == 10) {
                     x += 4;
                     y -= 5;
                     if (facesLeft != 0) {
                        this.spawnProjectile(x, y, -900, -900, bullet, idx, facing);
                        return;
                     }

                     this.spawnProjectile(x + GameData.widths[type], y + 3, 900, -900, bullet, idx, facing);
                     return;
                  }
               } else if (type == 8 && this.entityState[idx] == 1 && this.entityFrame[idx] == 3) {
                  x -= 15;
                  y -= 5;
                  this.spawnProjectile(x, y, 0, -900, bullet, idx, facing);
               }
            } else if (this.entityState[idx] == 1
               && (type == 4 && this.entityFrame[idx] == 1 || type == 0 && (this.entityFrame[idx] == 1 || this.entityFrame[idx] == 3 || this.entityFrame[idx] == 5))) {
               // Types 0 and 4 fire along their facing. Straight shots use 1050 and diagonals use
               // 750 on both axes. 750 is about 1050 divided by the square root of 2, so shots in
               // every direction travel at roughly the same speed. The per-facing muzzle offsets
               // come from GameData for facings 3 to 5 and from the constants below.
               x += 10;
               y += 18;
               if (facing > 2 && facing < 6 && type == 4) {
                  x += GameData.altMuzzleX[facing - 3];
                  y += GameData.altMuzzleY[facing - 3];
               } else if (facing > 2 && facing < 6) {
                  x += GameData.muzzleX[facing - 3];
                  y += GameData.muzzleY[facing - 3];
               }

               int velX = 0;
               int velY = 0;
               int straight = 1050;
               int diagonal = 750;
               if (facing == 0) {
                  velX = 0;
                  velY = -straight;
                  x += 2;
                  y -= 20;
               } else if (facing == 1) {
                  velX = -diagonal;
                  velY = -diagonal;
                  x -= 25;
               } else if (facing == 2) {
                  velX = -straight;
                  velY = 0;
                  x -= 35;
                  y += 31;
               } else if (facing == 3) {
                  velX = -diagonal;
                  velY = diagonal;
               } else if (facing == 4) {
                  velX = 0;
                  velY = straight;
               } else if (facing == 5) {
                  x += 5;
                  y += 5;
                  velX = diagonal;
                  velY = diagonal;
               } else if (facing == 6) {
                  velX = straight;
                  velY = 0;
                  x += 45;
                  y += 31;
               } else if (facing == 7) {
                  velX = diagonal;
                  velY = -diagonal;
                  x += 33;
                  y -= 7;
               }

               this.spawnProjectile(x, y + 3, velX, velY, bullet, idx, facing);
               return;
            }
         }
      }
   }

   /**
    * Spawns the player's shots for the current pose. It fires only on the first step of a firing
    * state (2, 4, 6, 7 or 8). Shots start at the gun's position relative to the player sprite and
    * travel 12 px per tick. Weapon 4 uses projectile type 2, and every other weapon type 0.
    */
   private final void fireWeapon() {
      int state = this.playerState;
      if (this.animStep == 0 && state != 1 && state != 0 && state != 3 && state != 5) {
         try {
            int bulletType;
            if (this.weaponType == 4) {
               bulletType = 2;
            } else {
               bulletType = 0;
            }

            if (state == 2 || state == 4 || state == 8) {
               int shotY = this.playerY + 22;
               if (state == 4) {
                  shotY += 14;
               }

               int shotX;
               int shotFacing;
               if (!this.facingLeft) {
                  shotX = this.playerX + 47;
                  shotFacing = 6;
               } else {
                  shotFacing = 2;
                  shotX = this.playerX;
               }

               if (this.animStep == 0) {
                  int velX;
                  int velY;
                  if (!this.facingLeft) {
                     velX = 1200;
                     velY = 0;
                  } else {
                     velX = -1200;
                     velY = 0;
                  }

                  this.spawnProjectile(shotX, shotY, velX, velY, bulletType, -1, shotFacing);
                  // Weapon 2 adds two shots angled 3 px per tick up and down. Adding 2 to ammo
                  // first means a volley of three costs one ammo, since each spawn that finds a
                  // slot subtracts one.
                  if (this.weaponType == 2) {
                     this.ammo += 2;
                     this.spawnProjectile(shotX, shotY + 1, velX, velY + 300, bulletType, -1, shotFacing);
                     this.spawnProjectile(shotX, shotY - 1, velX, velY - 300, bulletType, -1, shotFacing);
                     return;
                  }
               }

               return;
            }

            if (state == 6) {
               int shotFacing = 0;
               int shotX;
               int shotY;
               int velX;
               int velY;
               if (!this.facingLeft) {
                  shotX = this.playerX + 22;
                  shotY = this.playerY + 3;
                  velX = 0;
                  velY = -1200;
               } else {
                  shotX = this.playerX + 18;
                  shotY = this.playerY + 3;
                  velX = 0;
                  velY = -1200;
               }

               this.spawnProjectile(shotX, shotY, velX, velY, bulletType, -1, shotFacing);
               if (this.weaponType == 2) {
                  this.ammo += 2;
                  this.spawnProjectile(shotX + 1, shotY, velX + 300, velY, bulletType, -1, shotFacing);
                  this.spawnProjectile(shotX - 1, shotY, velX - 300, velY, bulletType, -1, shotFacing);
               }

               return;
            }

            if (state != 7) {
               return;
            }

            if (!this.facingLeft) {
               int shotFacing = 7;
               int shotX = this.playerX - 4 + 47;
               int shotY = this.playerY + 4;
               // 857 on both axes is about 1200 divided by the square root of 2, matching the
               // speed of straight shots.
               int velX = 857;
               int velY = -857;
               this.spawnProjectile(shotX, shotY, velX, velY, bulletType, -1, shotFacing);
               if (this.weaponType == 2) {
                  this.ammo += 2;
                  this.spawnProjectile(shotX + 1, shotY + 1, velX + 100, velY + 100, bulletType, -1, shotFacing);
                  this.spawnProjectile(shotX - 1, shotY - 1, velX - 100, velY - 100, bulletType, -1, shotFacing);
               }

               return;
            }

            int shotFacing = 1;
            int shotX = this.playerX + 4;
            int shotY = this.playerY + 8;
            int velX = -857;
            int velY = -857;
            this.spawnProjectile(shotX, shotY, velX, velY, bulletType, -1, shotFacing);
            if (this.weaponType != 2) {
               return;
            }

            this.ammo += 2;
            this.spawnProjectile(shotX, shotY + 1, velX + 200, velY - 200, bulletType, -1, shotFacing);
            this.spawnProjectile(shotX, shotY - 1, velX - 200, velY + 200, bulletType, -1, shotFacing);
         } catch (Throwable e) {
         }
      }
   }

   /**
    * Puts a projectile into the first free slot of the 20, converting the pixel position to
    * hundredths. The player's shots play the shot or laser sound even when every slot is full, but
    * use ammo only when a slot is found. frame becomes projFrame, the direction used for drawing.
    */
   private final void spawnProjectile(int x, int y, int dirX, int dirY, int type, int owner, int frame) {
      if (owner == -1) {
         if (this.weaponType == 4) {
            this.playEffect(12);
         } else {
            this.playEffect(11);
         }
      }

      for (int i = 0; i < 20; i++) {
         if (!this.projActive[i]) {
            if (owner == -1) {
               this.ammo--;
            }

            this.projActive[i] = true;
            this.projX[i] = x * 100;
            this.projY[i] = y * 100;
            this.projVelX[i] = dirX;
            this.projVelY[i] = dirY;
            this.projType[i] = type;
            this.projOwner[i] = owner;
            this.projFrame[i] = frame;
            // Setting i to 20 ends the search after the first free slot.
            i = 20;
         }
      }
   }

   /**
    * Draws frame frameIdx of a sheet whose frames are stacked vertically, each w by h. The clip
    * limits drawing to the target rectangle, and the sheet is shifted up by h * frameIdx, so tile
    * 5 of a 24 px sheet comes from source y 120. The clip is then reset to the full 176 by 220
    * screen; flip is not used.
    */
   private void drawFrame(Graphics g, Image sheet, int x, int y, int frameIdx, int w, int h, boolean flip) {
      try {
         int sourceY = h * frameIdx;
         g.setClip(x, y, w, h);
         g.drawImage(sheet, x, y - sourceY, this.imageAnchor);
         g.setClip(0, 0, 176, 220);
      } catch (Throwable e) {
      }
   }

   /**
    * With TRANS_MIRROR the reference point moves to the right edge (x + width - 1) so the mirrored
    * frame covers the same pixels.
    */
   private void drawSpriteMirrored(Graphics g, Sprite sprite, int x, int y, int frame, int width, int height, boolean flip) {
      try {
         if (flip) {
            sprite.setTransform(Sprite.TRANS_MIRROR);
            sprite.setRefPixelPosition(x + width - 1, y);
         } else {
            sprite.setTransform(Sprite.TRANS_NONE);
            sprite.setRefPixelPosition(x, y);
         }

         sprite.setFrame(frame);
         sprite.paint(g);
      } catch (Throwable e) {
      }
   }

   /**
    * Like drawSpriteMirrored, but places the mirrored reference point at x + width, one pixel
    * further right.
    */
   private void drawSpriteOffset(Graphics g, Sprite sprite, int x, int y, int frame, int width, boolean flip) {
      try {
         if (flip) {
            sprite.setTransform(Sprite.TRANS_MIRROR);
            sprite.setRefPixelPosition(x + width, y);
         } else {
            sprite.setTransform(Sprite.TRANS_NONE);
            sprite.setRefPixelPosition(x, y);
         }

         sprite.setFrame(frame);
         sprite.paint(g);
      } catch (Throwable e) {
      }
   }

   /**
    * Rotation 0, 1 or 2 selects 0, 90 or 180 degrees, and any other value selects 270. The
    * reference pixel goes to (x, y), and width is not used. Grenades pass their spin frame as the
    * rotation.
    */
   private void drawSpriteRotated(Graphics g, Sprite sprite, int x, int y, int frame, int width, int rotation) {
      try {
         if (rotation == 0) {
            sprite.setTransform(Sprite.TRANS_NONE);
         } else if (rotation == 1) {
            sprite.setTransform(Sprite.TRANS_ROT90);
         } else if (rotation == 2) {
            sprite.setTransform(Sprite.TRANS_ROT180);
         } else {
            sprite.setTransform(Sprite.TRANS_ROT270);
         }

         sprite.setRefPixelPosition(x, y);
         sprite.setFrame(frame);
         sprite.paint(g);
      } catch (Throwable e) {
      }
   }

   /**
    * Draws the start-up screens. Phase 2 shows the first logo on black. Phase 3 waits up to 800 ms
    * (less if a key is pressed), drops that logo and draws the splash; while showLoadBar is set it
    * adds a green progress bar 2 * loadProgress + 5 px wide.
    */
   private void drawLoading(Graphics g) {
      try {
         if (this.loadingPhase == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            if (null != this.mgmLogo) {
               g.drawImage(this.mgmLogo, 23, 65, this.imageAnchor);
            }

            return;
         }

         if (this.loadingPhase != 3) {
            return;
         }

         this.waitMillis(800);
         this.mgmLogo = null;
         this.drawSplash(g);
         if (!this.showLoadBar) {
            return;
         }

         g.setColor(0, 255, 0);
         int progress = this.loadProgress;
         g.fillRect(10, 210, progress + progress + 5, 6);
      } catch (Throwable e) {
      }
   }

   /**
    * Draws the screen named by screenState. Menu items sit 20 px apart from y 95, the rows
    * drawBadge points at. High-score rows sit 27 px apart from y 70, with names at x 10 and scores
    * right-aligned to x 161. Help and about pages reuse drawTextScreen.
    */
   private final void drawMenu(Graphics g) {
      int x0 = 35;
      if (this.screenState == 1) {
         this.drawBackdrop(g);
         this.drawBadge(g);
         this.drawText(g, "PLAY", x0, 95);
         this.drawText(g, "HIGH SCORE", x0, 115);
         this.drawText(g, "HELP", x0, 135);
         this.drawText(g, "OPTIONS", x0, 155);
         this.drawText(g, "ABOUT", x0, 175);
         this.drawText(g, "EXIT", x0, 195);
      } else if (this.screenState == 4) {
         this.drawBackdrop(g);
         this.drawBadge(g);
         this.drawText(g, "Overview", x0, 95);
         this.drawText(g, "Moving", x0, 115);
         this.drawText(g, "Actions", x0, 135);
         this.drawText(g, "Shooting", x0, 155);
         this.drawText(g, "General", x0, 175);
         this.drawText(g, "Back", x0, 195);
      } else if (this.screenState == 17) {
         this.drawBackdrop(g);
         this.drawBadge(g);
         this.drawText(g, "Are you sure?", x0, 70);
         this.drawText(g, "Yes", x0, 95);
         this.drawText(g, "No", x0, 115);
      } else if (this.screenState == 15) {
         this.drawBackdrop(g);
         this.drawBadge(g);
         this.drawText(g, "Are you sure?", x0, 70);
         this.drawText(g, "Yes", x0, 95);
         this.drawText(g, "No", x0, 115);
      } else if (this.screenState == 16) {
         // With continues left the play menu has three items, otherwise two, matching the menuMax
         // that handleMenuSelect sets.
         if (this.continues > 0) {
            this.drawBackdrop(g);
            this.drawBadge(g);
            this.drawText(g, "CONTINUES: " + this.continues, x0, 60);
            this.drawText(g, "New Game", x0, 95);
            this.drawText(g, "Continue Game", x0, 115);
            this.drawText(g, "Back", x0, 135);
         } else {
            this.drawBackdrop(g);
            this.drawBadge(g);
            this.drawText(g, "New Game", x0, 95);
            this.drawText(g, "Back", x0, 115);
         }
      } else if (this.screenState != 10 && this.screenState != 12 && this.screenState != 8 && this.screenState != 9 && this.screenState != 7 && this.screenState != 14) {
         if (this.screenState == 5) {
            this.drawBackdrop(g);
            int nameX = 10;
            g.setColor(255, 255, 0);

            for (int i = 0; i < this.highScores.length; i++) {
               int rowY = 70 + i * 27;
               // A missing name is replaced by the default before drawing.
               if (this.highScoreNames[i] == null) {
                  this.highScoreNames[i] = "AAA";
               }

               this.drawText(g, this.highScoreNames[i], nameX, rowY);
               this.drawText(g, Integer.toString(this.highScores[i]), 161 - this.textWidth("" + this.highScores[i]), rowY);
            }
         } else if (this.screenState == 11) {
            this.drawTextScreen(g);
         } else if (this.screenState == 6) {
            int nameX = 10;
            this.drawBackdrop(g);
            g.setColor(255, 255, 0);

            for (int i = 0; i < this.highScores.length; i++) {
               int rowY = 70 + i * 27;
               // During name entry every row except the new one is drawn normally; the new row
               // shows the letters being edited.
               if (i != this.newScoreSlot) {
                  if (this.highScoreNames[i] == null) {
                     this.highScoreNames[i] = "AAA";
                  }

                  this.drawText(g, this.highScoreNames[i], nameX, rowY);
                  this.drawText(g, Integer.toString(this.highScores[i]), 161 - this.textWidth("" + this.highScores[i]), rowY);
               }
            }

            int rowY = 70 + this.newScoreSlot * 27;
            int charX = nameX;

            for (int i = 0; i < 3; i++) {
               // The letter under the cursor is drawn for three paints and hidden for the next
               // three, then the cycle restarts.
               if (i == this.nameCursor) {
                  if (this.nameBlink < 3) {
                     this.nameBlink++;
                     this.drawText(g, this.nameChars[i], charX, rowY);
                  } else {
                     this.nameBlink++;
                     if (this.nameBlink >= 6) {
                        this.nameBlink = 0;
                     }
                  }
               } else {
                  this.drawText(g, this.nameChars[i], charX, rowY);
               }

               charX += 10;
            }

            this.drawText(g, Integer.toString(this.highScores[this.newScoreSlot]), 161 - this.textWidth("" + this.highScores[this.newScoreSlot]), rowY);
         } else if (this.screenState == 3) {
            this.drawBackdrop(g);
            this.drawBadge(g);
            // Option values are right-aligned 5 px from the screen edge.
            if (this.soundOn) {
               this.drawText(g, "ON", 176 - (this.textWidth("ON") + 5), 95);
            } else {
               this.drawText(g, "OFF", 176 - (this.textWidth("OFF") + 5), 95);
            }

            if (this.musicOn) {
               this.drawText(g, "ON", 176 - (this.textWidth("ON") + 5), 115);
            } else {
               this.drawText(g, "OFF", 176 - (this.textWidth("OFF") + 5), 115);
            }

            if (this.textEnabled) {
               this.drawText(g, "ON", 176 - (this.textWidth("ON") + 4), 135);
            } else {
               this.drawText(g, "OFF", 176 - (this.textWidth("OFF") + 4), 135);
            }

            this.drawText(g, "SOUND:", 15, 95);
            this.drawText(g, "Music:", 15, 115);
            this.drawText(g, "Training Text:", 15, 135);
            this.drawText(g, "Back", 15, 155);
         }
      } else {
         this.drawBackdrop(g);
         this.drawTextScreen(g);
      }
   }

   /**
    * Draws the level summary once per level; later paints return at once until levelCompleteDrawn
    * is cleared. The total shown is score plus levelScore, because the level score is banked only
    * on the next key.
    */
   private final void drawLevelComplete(Graphics g) {
      if (this.levelCompleteDrawn) {
         return;
      }

      this.levelCompleteDrawn = true;
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      this.drawCenteredText(g, "Level Complete", 45);
      this.drawText(g, "Level Score: " + this.levelScore, 6, 90);
      this.drawText(g, "Score: " + (this.score + this.levelScore), 6, 120);
   }

   /**
    * Draws the interstitial picture in the top 104 rows when it is loaded, and otherwise only
    * blacks out the text area. The text is then wrapped and drawn from y 107 in 13 px steps.
    */
   private final void drawStory(Graphics g, String text) {
      try {
         if (this.mediaBreakImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            this.drawFrame(g, this.mediaBreakImage, 0, 0, 0, 176, 104, false);
         } else {
            g.setColor(0);
            g.fillRect(0, 105, 176, 116);
         }

         this.layoutStory(text);
         this.drawMessageLines(g, 107);
      } catch (Throwable e) {
      }
   }

   /**
    * Draws one frame, using the first state that matches: victory text, loading screens, game-over
    * text, level-complete summary, menus, story pages, and otherwise the level. The level is drawn
    * back to front: background, tiles, level 7 crane, rocket, entities, pickups, player, lifts,
    * projectiles, lift arrow, doors, explosions, flame effects, HUD, pause or exit overlay, and
    * messages. Every error is caught, so a failure ends the frame early and the game goes on.
    */
   @Override
   public final void paint(Graphics g) {
      try {
         // Nothing is drawn outside play while a pending screen value is set.
         if (!this.inGame && this.pendingScreen != -1) {
            return;
         }

         if (this.levelVictory) {
            this.drawStory(g, "Well done Robocop! You have restored peace to Old Detroit!");
            return;
         }

         if (this.loadingPhase > 0) {
            this.drawLoading(g);
            return;
         }

         // The game-over story needs the interstitial image; if the load fails, drawStory shows
         // its black panel instead.
         if (this.gameOver) {
            try {
               if (this.mediaBreakImage == null) {
                  this.mediaBreakImage = Image.createImage("/mediabreak.png");
                  this.waitMillis(20);
               }
            } catch (Exception e) {
            }

            this.drawStory(g, "Bad News! Robocop has been destroyed by Clarence's gang. ");
            return;
         }

         if (this.levelComplete) {
            // On the first level-complete paint the level graphics are freed before the summary is
            // drawn.
            if (this.resourcesDirty) {
               this.transitioning = true;
               this.resourcesDirty = false;
               this.unloadLevelGraphics();

               try {
                  if (this.mediaBreakImage == null) {
                     this.mediaBreakImage = Image.createImage("/mediabreak.png");
                     this.waitMillis(20);
                  }
               } catch (Exception e) {
               }
            }

            this.drawLevelComplete(g);
            return;
         }

         if (this.screenState > 0) {
            // The first paint of a menu after a level frees the level graphics and reloads the
            // menu images. waitMillis gives the garbage collector time between loads.
            if (this.resourcesDirty) {
               this.resourcesDirty = false;
               this.unloadLevelGraphics();
               if (this.menuBackground == null) {
                  this.menuBackground = Image.createImage("/menubg.png");
                  this.waitMillis(20);
               }

               if (this.logoImage == null) {
                  this.logoImage = Image.createImage("/logo.png");
                  this.waitMillis(20);
               }

               if (this.mediaBreakImage == null) {
                  this.mediaBreakImage = Image.createImage("/mediabreak.png");
                  this.waitMillis(20);
               }
            }

            this.drawMenu(g);
            return;
         }

         if (this.showingStory) {
            this.drawStory(g, GameData.storyPages[this.currentLevel][this.storyPage]);
            return;
         }

         // The first three ticks of a level draw nothing.
         if (frameCounter < 3L) {
            return;
         }

         if (!this.inGame) {
            return;
         }

         // Background parallax: the offset is the camera position divided by the style's parallax
         // factor, wrapped by the background image size. With factor 2, camera x 500 and width 176
         // the start is -(250 % 176) = -74, and three columns from there cover the screen.
         int parallax = GameData.parallax[this.levelStyle];
         int bgStartX = -(this.cameraX / parallax) % GameData.bgWidths[this.levelStyle];
         int bgStartY = -(this.cameraY / parallax) % GameData.bgHeights[this.levelStyle];
         int bgRows = GameData.bgRows[this.levelStyle];

         for (int col = 0; col < 3; col++) {
            for (int row = 0; row < bgRows; row++) {
               int x = bgStartX + GameData.bgWidths[this.levelStyle] * col;
               int y = bgStartY + GameData.bgHeights[this.levelStyle] * row;
               // Styles 0 and 2 draw a single row at the top. Style 1 repeats the image in rows as
               // well, and other styles draw no background.
               if (this.levelStyle != 0 && this.levelStyle != 2) {
                  if (this.levelStyle == 1) {
                     this.drawSpriteMirrored(g, this.bgSprite, x, y, 0, GameData.bgWidths[this.levelStyle], GameData.bgHeights[this.levelStyle], false);
                  }
               } else {
                  this.drawSpriteMirrored(g, this.bgSprite, x, 0, 0, GameData.bgWidths[this.levelStyle], GameData.bgHeights[this.levelStyle], false);
               }
            }
         }

         // Tiles are drawn as a 9 by 10 grid that starts at the tile under the camera's top-left
         // corner and is shifted by the camera's offset within that tile. Camera x 50 gives first
         // column 2, drawn at x -2.
         int firstCol = this.cameraX / 24;
         int firstRow = this.cameraY / 24;
         int tileOffsetX = this.cameraX % 24;
         int tileOffsetY = this.cameraY % 24;

         for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 10; r++) {
               int col = firstCol + c;
               int row = firstRow + r;
               if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
                  try {
                     byte tile = this.tiles[col][row];
                     if (tile >= 0) {
                        // Unless the game is paused, some tile values in styles 1 and 2 swap at
                        // random between two variants each frame, which gives a flicker. The swap
                        // changes only the drawing, not the map.
                        if (!this.menuOpen) {
                           if (this.levelStyle == 2 && (tile == 11 || tile == 42)) {
                              if (Math.abs(random.nextInt() % 20) > 2) {
                                 tile = 11;
                              } else {
                                 tile = 42;
                              }
                           }

                           if (this.levelStyle == 1) {
                              if (tile == 9) {
                                 if (Math.abs(random.nextInt() % 20) > 2) {
                                    tile = 9;
                                 } else {
                                    tile = 38;
                                 }
                              } else if (tile != 36 && tile != 40) {
                                 if (tile == 7 || tile == 39) {
                                    if (Math.abs(random.nextInt() % 15) > 2) {
                                       tile = 39;
                                    } else {
                                       tile = 7;
                                    }
                                 }
                              } else if (Math.abs(random.nextInt() % 20) > 2) {
                                 tile = 36;
                              } else {
                                 tile = 40;
                              }
                           }
                        }

                        this.drawFrame(g, this.tilesetImage, c * 24 - tileOffsetX, r * 24 - tileOffsetY, tile, 24, 24, false);
                     }
                  } catch (Throwable e) {
                  }
               }
            }
         }

         int doorW = GameData.doorWidths[0];
         int doorH = GameData.doorHeights[0];
         // On level 7 the crane's load is drawn with door image 0. It switches to frame 1 once it
         // is within three rows of the map's bottom.
         if (this.currentLevel == 7) {
            if (this.loadY < (this.mapHeight - 3) * 24) {
               this.drawFrame(g, this.doorImages[0], this.loadX - this.cameraX + 4, this.loadY - this.cameraY + 12, 0, doorW, doorH, false);
            } else {
               this.drawFrame(g, this.doorImages[0], this.loadX - this.cameraX + 3, this.loadY - this.cameraY, 1, doorW, doorH, false);
            }
         }

         // Three pairs of coloured vertical lines run from the top of the screen down to the arm.
         // The arm itself is drawn as two 30 px halves, with the right half mirrored.
         if (this.currentLevel == 7) {
            int armLeft = this.armX - this.cameraX;
            g.setColor(240, 224, 64);
            g.drawLine(armLeft + 25, 0, armLeft + 25, this.armY - this.cameraY + 4);
            g.drawLine(armLeft + 34, 0, armLeft + 34, this.armY - this.cameraY + 4);
            g.setColor(224, 112, 0);
            g.drawLine(armLeft + 26, 0, armLeft + 26, this.armY - this.cameraY + 4);
            g.drawLine(armLeft + 33, 0, armLeft + 33, this.armY - this.cameraY + 4);
            g.setColor(80, 23, 23);
            g.drawLine(armLeft + 27, 0, armLeft + 27, this.armY - this.cameraY + 4);
            g.drawLine(armLeft + 32, 0, armLeft + 32, this.armY - this.cameraY + 4);
            this.drawSpriteOffset(g, this.armSprite, this.armX - this.cameraX, this.armY - this.cameraY, this.armFrame, 30, false);
            this.drawSpriteOffset(g, this.armSprite, this.armX - this.cameraX + 30 - 1, this.armY - this.cameraY, this.armFrame, 30, true);
         }

         if (this.rocketActive) {
            this.drawFrame(g, this.rocketImage, this.rocketX - this.cameraX, this.rocketY - this.cameraY, this.rocketFrame, 35, 9, false);
         }

         // Entities. Arrested ones use their arrested sprite. The others resolve their animation
         // frame and are drawn only while alive and at least partly on screen.
         for (int v = 0; v < 10; v++) {
            int e = this.visibleEntities[v];
            if (e == -1) {
               break;
            }

            int type = this.entityType[e];
            int x = this.entityX[e] - this.cameraX;
            boolean flip = false;
            if (this.entityFacing[e] > 4) {
               flip = true;
            }

            if (this.entityArrested[e]) {
               int y = this.entityY[e] - this.cameraY;
               this.drawSpriteOffset(g, this.arrestedSprites[type], x, y, 0, GameData.arrestedWidths[type], flip);
            } else {
               if (this.entityFrame[e] != -1) {
                  int frame = 0;

                  try {
                     frame = GameData.animFrames[type][this.entityState[e]][this.entityFrame[e]];
                  } catch (Throwable ex) {
                  }

                  // Frame code -99 draws nothing for this step.
                  if (frame != -99) {
                     if (frame == 99) {
                        int facing = this.entityFacing[e];
                        if (facing == 5) {
                           facing = 3;
                        } else if (facing == 6) {
                           facing = 2;
                        } else if (facing == 7) {
                           facing = 1;
                        }

                        frame = facing + facing + 1;
                     } else if (frame == 100) {
                        int facing = this.entityFacing[e];
                        if (facing == 5) {
                           facing = 3;
                        } else if (facing == 6) {
                           facing = 2;
                        } else if (facing == 7) {
                           facing = 1;
                        }

                        frame = facing + facing;
                     }

                     int width = GameData.widths[type];
                     int frameHeight = GameData.frameHeights[type][frame];
                     int y = this.entityY[e] - this.cameraY + (GameData.heights[type] - frameHeight);
                     int bodyOffX = 0;
                     int bodyOffY = 0;
                     int bodyFrame = 0;
                     int legFrame = 0;
                     int legOffX = 0;
                     int legOffY = 0;
                     int bodyWidth = 0;
                     int legWidth = 0;
                     // Two-part entities draw legs and body separately. GameData.partOffsets
                     // gives, for each pose, the body frame, the leg frame and the offsets of both
                     // parts. The top is placed so that body plus legs end at the entity's full
                     // height.
                     if (GameData.partCount[type] == 2) {
                        bodyFrame = GameData.partOffsets[type][frame][0];
                        legFrame = GameData.partOffsets[type][frame][1];
                        bodyOffX = GameData.partOffsets[type][frame][2];
                        bodyOffY = GameData.partOffsets[type][frame][3];
                        legOffX = GameData.partOffsets[type][frame][4];
                        legOffY = GameData.partOffsets[type][frame][5];
                        bodyWidth = GameData.widths[type];
                        int bodyHeight = GameData.frameHeights[type][bodyFrame];
                        legWidth = GameData.legWidths[type];
                        int legHeight = GameData.legHeights[type][legFrame];
                        y = this.entityY[e] - this.cameraY + (GameData.heights[type] - (bodyHeight + legHeight));
                     }

                     if (this.entityAlive[e] && x > -width && x < 176 && y > -GameData.heights[type] && y < 220) {
                        // Dying entities use their death sheet aligned to the bottom, with small
                        // per-type drops. On death frame 0 the body also slides back by
                        // GameData.deathSlide, which changes entityX itself during paint. Blood is
                        // drawn unless the type is 4 or the MIDlet's bloodColor is not 1 or 2.
                        if (this.entityState[e] == 2) {
                           y = this.entityY[e] - this.cameraY + (GameData.heights[type] - GameData.deathFrameHeights[type][frame]);
                           if (type == 6) {
                              y += 6;
                           }

                           if (this.entityType[e] == 4) {
                              y += 30;
                           }

                           if (this.entityType[e] == 14) {
                              y += 5;
                           }

                           this.drawSpriteOffset(g, this.deathSprites[type], x, y, frame, GameData.deathWidths[type], flip);
                           if (frame == 0) {
                              int bloodY = y;
                              int bloodX;
                              if (flip) {
                                 bloodX = x - 10;
                                 this.entityX[e] -= GameData.deathSlide[this.entityType[e]];
                              } else {
                                 this.entityX[e] += GameData.deathSlide[this.entityType[e]];
                                 bloodX = x + 31;
                              }

                              if (this.entityType[e] != 4 && (this.midlet.bloodColor == 1 || this.midlet.bloodColor == 2)) {
                                 this.drawSpriteMirrored(g, this.bloodSprite, bloodX, bloodY, 0, 27, 21, flip);
                              }
                           }
                        } else if (GameData.partCount[type] == 1) {
                           // Type 4 uses sprite set 0 and is shifted by the per-facing offset in
                           // GameData.partOffsets, with two poses lowered further.
                           if (type == 4) {
                              x += GameData.partOffsets[type][this.entityFacing[e]][0];
                              y += GameData.partOffsets[type][this.entityFacing[e]][1];
                              if (frame == 7) {
                                 y += 8;
                              } else if (frame == 9) {
                                 y += 12;
                              }

                              this.drawSpriteOffset(g, this.bodySprites[0], x, y, frame, width, flip);
                           } else {
                              try {
                                 this.drawSpriteOffset(g, this.bodySprites[type], x, y, frame, width, flip);
                              } catch (Throwable ex) {
                              }
                           }
                        } else if (GameData.partCount[type] == 2) {
                           // When the entity is mirrored, the leg offset is negated, and the body
                           // offset is negated and moved 26 px further left.
                           if (flip) {
                              bodyOffX = -(bodyOffX + 26);
                              legOffX = -legOffX;
                           }

                           this.drawSpriteOffset(g, this.legSprites[type], x + legOffX, y + legOffY, legFrame, legWidth, flip);
                           this.drawSpriteOffset(g, this.bodySprites[type], x + bodyOffX, y + bodyOffY, bodyFrame, bodyWidth, flip);
                        }

                        // Type 12 gets two wheels at fixed offsets.
                        if (type == 12) {
                           this.drawSpriteRotated(g, this.wheelSprite, x + 97, y + 52, 0, 24, 0);
                           this.drawSpriteRotated(g, this.wheelSprite, x + 14, y + 52, 0, 24, 0);
                        }

                        // While a hit spark is active, and the entity is neither dying nor type 4:
                        // types 9, 10 and 11 show a spark, type 7 a spark shifted right, and other
                        // types show blood at a type-specific spot when blood is enabled.
                        if (this.entityHitUntil[e] > frameCounter && this.entityState[e] != 2 && this.entityType[e] != 4) {
                           int sparkX = x + 5;
                           int sparkY = y + 10;
                           if (type == 12) {
                              sparkX += 25;
                              sparkY -= 20;
                           }

                           if (type != 11 && type != 9 && type != 10) {
                              if (type == 7) {
                                 this.drawFrame(g, this.sparkImage, sparkX + 10, sparkY, 0, 14, 15, false);
                              } else {
                                 int bloodX = x;
                                 int bloodY = y + 40;
                                 if (type == 1) {
                                    if (frame < 3) {
                                       bloodY -= 35;
                                       bloodX += 13;
                                    } else {
                                       bloodY -= 5;
                                       bloodX += 13;
                                    }
                                 } else if (type == 5) {
                                    bloodY -= 35;
                                    bloodX += 10;
                                 } else if (type == 2) {
                                    bloodY -= 20;
                                    bloodX += 5;
                                 } else if (type != 6 && type != 13 && type != 14) {
                                    if (type == 8) {
                                       bloodY -= 30;
                                    }
                                 } else {
                                    bloodY -= 25;
                                    bloodX += 8;
                                 }

                                 if (this.midlet.bloodColor == 1 || this.midlet.bloodColor == 2) {
                                    this.drawSpriteMirrored(g, this.bloodSprite, bloodX, bloodY, 0, 27, 21, flip);
                                 }
                              }
                           } else {
                              this.drawFrame(g, this.sparkImage, sparkX, sparkY, 0, 14, 15, false);
                           }
                        }

                        // Boss types 7, 12, 13 and 14 get a name label and a health bar above
                        // them.
                        g.setColor(-1);
                        int labelX = this.entityX[e] - this.cameraX;
                        int labelY = this.entityY[e] - this.cameraY - 6;
                        if (this.entityType[e] == 12) {
                           this.drawText(g, "EMIL", labelX, labelY - 34);
                           this.drawHealthBar(g, labelX, labelY - 15, this.entityHealth[e], GameData.enemyHealth[this.entityType[e]]);
                        } else if (this.entityType[e] == 13) {
                           this.drawText(g, "CLARENCE", labelX, labelY - 19);
                           this.drawHealthBar(g, labelX, labelY, this.entityHealth[e], GameData.enemyHealth[this.entityType[e]]);
                        } else if (this.entityType[e] == 14) {
                           this.drawText(g, "JONES", labelX, labelY - 19);
                           this.drawHealthBar(g, labelX, labelY, this.entityHealth[e], GameData.enemyHealth[this.entityType[e]]);
                        } else if (this.entityType[e] == 7) {
                           this.drawText(g, "ED209", labelX, labelY - 19);
                           this.drawHealthBar(g, labelX, labelY, this.entityHealth[e], GameData.enemyHealth[this.entityType[e]]);
                        }
                     }
                  }
               }
            }
         }

         // Pickups with no blink time are always drawn. Otherwise they show normally until 15
         // ticks before pickupBlinkUntil, and from then on only on odd frames.
         for (int p = 0; p < 20; p++) {
            if (this.pickupActive[p]
               && (
                  this.pickupBlinkUntil[p] == -1L
                     || frameCounter > this.pickupBlinkUntil[p] - 15L && frameCounter % 2L == 1L
                     || frameCounter < this.pickupBlinkUntil[p] - 15L
               )) {
               this.drawFrame(g, this.powerupsImage, this.pickupX[p] - this.cameraX, this.pickupY[p] - this.cameraY, this.pickupType[p], 18, 18, false);
            }
         }

         int state = this.playerState;

         try {
            // A dead player shows the death sheet, bottom-aligned to the standing height.
            // Otherwise the top and the legs are drawn at the pose offsets from
            // GameData.playerFrames, negated when facing left, with the legs 5 px further right.
            if (this.playerDead) {
               this.moveLeft = false;
               this.moveRight = false;
               int deathOffset = this.playerHeight - GameData.playerDeathHeights[GameData.playerDeathFrames[this.deathFrame]];
               this.drawSpriteOffset(g, this.deathSprite, screenOffsetX, screenOffsetY + deathOffset, GameData.playerDeathFrames[this.deathFrame], 38, this.facingLeft);
            } else {
               // State -1 is drawn as state 0.
               if (state == -1) {
                  state = 0;
               }

               int topFrame = GameData.playerFrames[state][this.animFrame][0];
               int bottomFrame = GameData.playerFrames[state][this.animFrame][1];
               int topX = GameData.playerFrames[state][this.animFrame][2];
               int topY = GameData.playerFrames[state][this.animFrame][3];
               int bottomX = GameData.playerFrames[state][this.animFrame][4];
               int bottomY = GameData.playerFrames[state][this.animFrame][5];
               if (this.facingLeft) {
                  topX = -topX;
                  bottomX = -bottomX;
               }

               bottomX += 5;
               this.drawSpriteOffset(g, this.roboTopSprite, screenOffsetX + topX, screenOffsetY + topY, topFrame, 47, this.facingLeft);
               this.drawSpriteOffset(g, this.roboBottomSprite, screenOffsetX + bottomX, screenOffsetY + bottomY, bottomFrame, 36, this.facingLeft);
            }

            if (this.hurtFlash && this.hurtUntil > frameCounter) {
               int sparkX = screenOffsetX + 10 + this.hurtOffsetX;
               int sparkY = screenOffsetY + 15 + this.hurtOffsetY;
               this.drawFrame(g, this.sparkImage, sparkX, sparkY, 0, 14, 15, false);
            }

            // Sparks at both feet while showSparks is set and the player is on the ground.
            if (this.showSparks && this.onGround) {
               int sparkX = screenOffsetX + 5;
               int sparkY = screenOffsetY + this.playerHeight - 8;
               this.drawFrame(g, this.sparkImage, sparkX, sparkY, 0, 14, 15, false);
               this.drawFrame(g, this.sparkImage, sparkX + 13, sparkY, 0, 14, 15, false);
            }
         } catch (Throwable e) {
         }

         // Lifts are drawn only when they overlap the screen horizontally. In style 2 a lift is
         // three 24 px tiles; otherwise it is two 36 px halves with the right half mirrored. On
         // level 0, two rails run down from the lift to world y 156.
         for (int l = 0; l < this.platformCount; l++) {
            int liftLeft = this.liftX[l];
            int liftTop = this.liftY[l] - 6;
            if (liftLeft + 72 > this.cameraX && liftLeft < this.cameraX + 176) {
               if (this.levelStyle == 2) {
                  for (int s = 0; s < 3; s++) {
                     this.drawSpriteMirrored(g, this.liftSprite, liftLeft - this.cameraX + s * 24, liftTop - this.cameraY, 0, 24, 24, false);
                  }
                  continue;
               }

               this.drawSpriteMirrored(g, this.liftSprite, liftLeft - this.cameraX, liftTop - this.cameraY, 0, 36, 24, false);
               this.drawSpriteMirrored(g, this.liftSprite, liftLeft - this.cameraX + 36, liftTop - this.cameraY, 0, 36, 24, true);
               if (this.currentLevel == 0) {
                  g.setColor(240, 224, 64);
                  int leftRail = liftLeft - this.cameraX + 5;
                  int rightRail = leftRail + 72 - 11;
                  int railTop = liftTop - this.cameraY;
                  int railBottom = 168 - this.cameraY - 12;
                  g.drawLine(leftRail, railTop, leftRail, railBottom);
                  g.drawLine(rightRail, railTop, rightRail, railBottom);
               }
            }
         }

         for (int p = 0; p < 20; p++) {
            if (this.projActive[p]) {
               // Projectiles are drawn according to their type. Grenades rotate with their spin
               // frame, and types 3, 4 and 5 use their own bullet images. Type 2 lasers pick a
               // frame and rotation from their direction, and all other types use the ammo sprite
               // with projFrame as the frame.
               if (this.projType[p] == 1) {
                  this.drawSpriteRotated(g, this.grenadeSprite, this.projX[p] / 100 - this.cameraX, this.projY[p] / 100 - this.cameraY, 0, 9, this.projFrame[p]);
               } else if (this.projType[p] == 5) {
                  this.drawFrame(g, this.emilBullet, this.projX[p] / 100 - this.cameraX, this.projY[p] / 100 - this.cameraY, 0, 5, 4, false);
               } else if (this.projType[p] == 3) {
                  this.drawFrame(g, this.clarenceBullet, this.projX[p] / 100 - this.cameraX, this.projY[p] / 100 - this.cameraY, 0, 6, 7, false);
               } else if (this.projType[p] == 4) {
                  this.drawFrame(g, this.ed209Bullet, this.projX[p] / 100 - this.cameraX, this.projY[p] / 100 - this.cameraY, 0, 11, 5, false);
               } else if (this.projType[p] == 2) {
                  int dir = this.projFrame[p];
                  int laserFrame;
                  int rotation;
                  // Laser directions: 0 and 4 use frame 1 rotated 90 degrees, 1 and 5 use frame 0
                  // unrotated, 2 and 6 use frame 1 unrotated, and 3 and 7 use frame 0 rotated 90
                  // degrees. The offsets below line each sprite up with its shot.
                  if (dir != 0 && dir != 4) {
                     if (dir != 1 && dir != 5) {
                        if (dir != 2 && dir != 6) {
                           laserFrame = 0;
                           rotation = 1;
                        } else {
                           laserFrame = 1;
                           rotation = 0;
                        }
                     } else {
                        laserFrame = 0;
                        rotation = 0;
                     }
                  } else {
                     laserFrame = 1;
                     rotation = 1;
                  }

                  int laserX = this.projX[p] / 100 - this.cameraX;
                  int laserY = this.projY[p] / 100 - this.cameraY;
                  if (dir == 1 && laserFrame == 0) {
                     laserX -= 17;
                     laserY -= 10;
                  } else if (dir == 2 && laserFrame == 1) {
                     laserX -= 15;
                     laserY -= 3;
                  } else if (dir == 6 && laserFrame == 1) {
                     laserX += 2;
                     laserY -= 3;
                  } else if (dir == 0 && laserFrame == 1) {
                     laserX += 11;
                     laserY -= 15;
                  } else if (dir == 4 && laserFrame == 1) {
                     laserX++;
                     laserY += 7;
                  } else if (dir == 5 && laserFrame == 1) {
                     laserY += 5;
                  } else {
                     laserX += 13;
                     laserY -= 7;
                  }

                  this.drawSpriteRotated(g, this.laserSprite, laserX, laserY, laserFrame, 12, rotation);
               } else {
                  this.drawSpriteOffset(g, this.ammoSprite, this.projX[p] / 100 - this.cameraX, this.projY[p] / 100 - this.cameraY, this.projFrame[p], 5, false);
               }
            }
         }

         // The lift arrow shows while the player stands fully on an idle lift, and it bobs with
         // bobOffset. It is rotated 180 degrees and placed lower when the lift's next trip is
         // downward (liftGoingDown false).
         if (this.nearPlatform != -1) {
            int arrowRotation = 0;
            if (!this.liftMoving[this.nearPlatform]
               && this.playerX + 5 > this.liftX[this.nearPlatform]
               && this.playerX + 36 - 5 < this.liftX[this.nearPlatform] + 72) {
               if (!this.liftGoingDown[this.nearPlatform]) {
                  arrowRotation = 2;
               }

               if (arrowRotation == 2) {
                  this.drawSpriteRotated(g, this.arrowSprite, screenOffsetX + 47 + 5, screenOffsetY + 45 + this.bobOffset, 0, 11, arrowRotation);
               } else {
                  this.drawSpriteRotated(g, this.arrowSprite, screenOffsetX + 47 - 5, screenOffsetY + 25 + this.bobOffset, 0, 11, arrowRotation);
               }
            }
         }

         for (int d = 0; d < this.doorCount; d++) {
            try {
               int doorLeft = this.doorX[d] - this.cameraX;
               int doorTop = this.doorY[d] - this.cameraY;
               int type = this.doorType[d];
               int width = GameData.doorWidths[type];
               int height = GameData.doorHeights[type];
               if (this.doorVisible[d]) {
                  // A type 0 door below its full hit points shows its damaged frame.
                  if (type == 0 && this.doorHealth[d] < GameData.doorHitPoints[type]) {
                     this.drawFrame(g, this.doorImages[type], doorLeft, doorTop, 1, width, height, false);
                  } else {
                     this.drawFrame(g, this.doorImages[type], doorLeft, doorTop, 0, width, height, false);
                  }
               }
            } catch (Throwable e) {
            }
         }

         // Explosion frames come from each slot's age through GameData.explosionFrames.
         for (int slot = 0; slot < 6; slot++) {
            if (effectActive[slot]) {
               int frame = GameData.explosionFrames[effectAge[slot]];
               int ex = effectX[slot] - this.cameraX;
               int ey = effectY[slot] - this.cameraY;
               this.drawSpriteOffset(g, this.explosionSprite, ex, ey, frame, 48, false);
            }
         }

         for (int v = 0; v < 10; v++) {
            int e = this.visibleEntities[v];
            if (e == -1) {
               break;
            }

            // Type 5 gets an animated flame in front of it, moved 68 px and mirrored when it faces
            // right. Type 8 gets a jet flame that switches frame every three ticks.
            if (this.entityType[e] == 5) {
               int frame = GameData.animFrames[this.entityType[e]][this.entityState[e]][this.entityFrame[e]];
               int flameX = this.entityX[e] - this.cameraX - 15 - 5;
               int flameY = this.entityY[e] - this.cameraY + GameData.flameOffsets[frame];
               boolean flip = false;
               if (this.entityFacing[e] == 6) {
                  flip = true;
                  flameX += 68;
               }

               int flameFrame = 0;
               // frameCounter % 3 gives flame frames 1, 2 and 0 in turn.
               if (frameCounter % 3L < 1L) {
                  flameFrame = 1;
               } else if (frameCounter % 3L < 2L) {
                  flameFrame = 2;
               }

               this.drawSpriteOffset(g, this.flameSprite, flameX, flameY, flameFrame, 29, flip);
            }

            if (this.entityType[e] == 8) {
               int jetX = this.entityX[e] - this.cameraX - 15 + 38;
               int jetY = this.entityY[e] - this.cameraY + 13;
               boolean flip = false;
               if (this.entityFacing[e] == 6) {
                  flip = true;
                  jetX -= 32;
               }

               int jetFrame = 0;
               if (frameCounter % 6L < 3L) {
                  jetFrame = 1;
               }

               this.drawSpriteOffset(g, this.jetFlameSprite, jetX, jetY, jetFrame, 13, flip);
            }
         }

         // HUD: the weapon box is filled with the weapon's colour behind its icon. Ammo is shown
         // as a number, except for weapon 1, which shows the infinity mark.
         int weaponIcon = 0;
         if (this.weaponType != 1) {
            weaponIcon = 1;
         }

         if (this.weaponType == 4) {
            g.setColor(255, 0, 0);
         } else if (this.weaponType == 3) {
            g.setColor(255, 255, 0);
         } else if (this.weaponType == 2) {
            g.setColor(0, 0, 255);
         } else if (this.weaponType == 1) {
            g.setColor(120, 120, 120);
         }

         g.fillRect(2, 2, 36, 19);
         this.drawFrame(g, this.weaponsIconsImage, 2, 2, weaponIcon, 36, 19, false);
         if (this.weaponType == 1) {
            this.drawFrame(g, this.infinityImage, 5, 24, 0, 24, 9, false);
         } else {
            this.drawNumber(g, Integer.toString(this.ammo), 5, 24);
         }

         // The score is right-aligned using a 6 px digit width.
         String str = Integer.toString(this.levelScore + this.score);
         this.drawNumber(g, str, 176 - 6 * str.length() - 6, 4);
         int barX = 41;
         // Health bar: 50 px plus a third of health, so 83 px at 100. setColor(int) uses only the
         // low 24 bits, so the alpha byte has no effect. The bar is black, or red in alternate
         // four-tick spans when health is below 50.
         int barWidth = 50 + this.health / 3;
         int barY = 2;
         int alpha = 155;
         int red = 0;
         int green = 0;
         int blue = 0;
         if (this.health < 50 && frameCounter % 8L < 4L) {
            red = 255;
            blue = 0;
            green = 0;
         }

         g.setColor(((alpha & 255) << 24) + ((red & 255) << 16) + ((green & 255) << 8) + (blue & 255));
         g.fillRect(barX, barY, barWidth, 18);
         if (this.health < 0) {
            this.health = 0;
         }

         this.drawNumber(g, this.health + "%", 43, 6);
         if (this.confirmOpen) {
            g.setColor(-1);
            this.drawText(g, "Are you sure?", 35, 70);
            this.drawText(g, "Yes", 1, 207);
            this.drawText(g, "No", 176 - "No".length() * 12, 207);
         } else if (this.menuOpen) {
            // Stepping frameCounter back on each paused frame offsets gameTick's increment, so
            // timers based on it hold while the pause menu is open, as long as one paint follows
            // each tick.
            frameCounter -= 1L;
            g.setColor(-1);
            int itemX = 43;
            int badgeY = 95 + this.pauseCursor * 20;
            this.drawFrame(g, this.badgeImage, 7, badgeY, GameData.badgeFrames[this.badgeFrame], 12, 12, false);
            this.badgeFrame++;
            if (this.badgeFrame >= GameData.badgeFrames.length) {
               this.badgeFrame = 0;
            }

            this.drawText(g, "CONTINUE", itemX, 95);
            String soundLabel;
            if (this.soundOn) {
               soundLabel = "SOUND ON";
            } else {
               soundLabel = "SOUND OFF";
            }

            this.drawText(g, soundLabel, itemX, 115);
            this.drawText(g, "EXIT", itemX, 135);
            this.drawText(g, "OK", 1, 207);
         }

         // Messages are hidden while the pause menu is open.
         if (this.message != null && !this.menuOpen) {
            g.setColor(-1);
            this.drawCenteredText(g, this.message, 60);
            if (this.message2 != null) {
               this.drawCenteredText(g, this.message2, 72);
            }

            if (this.message3 != null) {
               this.drawCenteredText(g, this.message3, 84);
            }
         }

         g.setColor(-1);
         // The first in-game frame re-enables the sound toggle and ends any transition.
         if (!this.inputReady) {
            this.inputReady = true;
         }

         if (this.transitioning) {
            this.transitioning = false;
         }

         if (this.inGame && this.pendingScreen != -1) {
            return;
         }
      } catch (Throwable e) {
         return;
      }
   }

   /**
    * Starts an explosion in the first free slot of six, 7 px up and left of (x, y), and plays its
    * sound. The player loses 5 health if the player's box comes within 5 px of the 48 px wide
    * blast. With hitsEntities, each visible entity that is alive and within 10 px takes 5 damage
    * as well. If all slots are busy, nothing happens.
    */
   private final void spawnExplosion(int x, int y, boolean hitsEntities) {
      int i = 0;

      while (i < 6) {
         if (effectActive[i]) {
            i++;
            continue;
         }

         effectX[i] = x - 7;
         effectY[i] = y - 7;
         effectActive[i] = true;
         effectAge[i] = 0;
         this.playEffect(7);
         if (this.playerX < effectX[i] + 48 + 5
            && this.playerX + 47 > effectX[i] - 5
            && this.playerY < effectY[i] + GameData.explosionHeights[1] + 5
            && this.playerY + this.playerHeight > effectY[i] - 5) {
            this.damagePlayer(5, true, false);
         }

         if (hitsEntities) {
            for (int v = 0; v < 10; v++) {
               int e = this.visibleEntities[v];
               if (e == -1) {
                  return;
               }

               int ex = this.entityX[e];
               int ey = this.entityY[e];
               int type = this.entityType[e];
               int width = GameData.widths[type];
               int height = GameData.heights[type];
               if (this.entityAlive[e]
                  && ex < effectX[i] + 48 + 10
                  && ex + width > effectX[i] - 10
                  && ey < effectY[i] + GameData.explosionHeights[1] + 10
                  && ey + height > effectY[i] - 10) {
                  this.damageEntity(e, 5);
               }
            }

            return;
         }

         break;
      }
   }

   /**
    * Switches the player's animation row and restarts it. loops decides whether the row repeats or
    * ends through resetAnimation.
    */
   private void setState(int state, boolean loops) {
      this.playerState = state;
      this.animStep = 0;
      this.animLoops = loops;
   }

   /**
    * Moves the view horizontally by delta pixels as the player walks. The camera is clamped to the
    * range 14 to (mapWidth - 9) * 24 + 14; at those limits the player moves across the screen
    * instead, down to an offset of 6 or up to the right edge minus the sprite width. In between,
    * the screen offset drifts back toward the level's start column by |delta| per call while the
    * camera moves the other way, so the drift does not change the player's world position. On a
    * 60-column map the right limit is 51 * 24 + 14 = 1238.
    */
   private final void scrollCamera(int delta) {
      try {
         // Without camera follow, only the screen offset changes; it stops at 0 and stays below
         // 129.
         if (!this.followCamera) {
            screenOffsetX += delta;
            if (screenOffsetX < 0) {
               screenOffsetX = 0;
               return;
            }

            if (screenOffsetX >= 129) {
               screenOffsetX -= delta;
            }

            return;
         }

         this.cameraX += delta;
         if (this.cameraX <= 14) {
            if (screenOffsetX > 6) {
               screenOffsetX -= Math.abs(delta);
            }

            this.cameraX = 14;
         } else if (this.cameraX >= (this.mapWidth - 9) * 24 + 14) {
            this.cameraX = (this.mapWidth - 9) * 24 + 14;
            if (screenOffsetX < 176 - (47 + Math.abs(delta))) {
               screenOffsetX += Math.abs(delta);
            }
         } else if (screenOffsetX < GameData.playerStartX[this.currentLevel]) {
            this.cameraX -= Math.abs(delta);
            screenOffsetX += Math.abs(delta);
         } else if (screenOffsetX > GameData.playerStartX[this.currentLevel]) {
            this.cameraX += Math.abs(delta);
            screenOffsetX -= Math.abs(delta);
         }
      } catch (Throwable e) {
         return;
      }
   }

   /**
    * Runs one game tick: the menu background scroll, the hand-over from story to level, and
    * game-over handling. During play it then updates the player, lifts, projectiles, crane,
    * entities, rocket and pickups. It finishes with a synchronous repaint and a busy-wait that
    * stretches the tick to at least 150 ms, about 6.7 ticks per second. The level-complete screen
    * and story pages return right after their repaint, without the wait. Every exception is
    * swallowed, which ends that tick early.
    */
   public final void gameTick() {
      this.bgScroll++;
      if (this.menuBackground != null && this.bgScroll > this.menuBackground.getWidth()) {
         this.bgScroll = 0;
      }

      // During the level-complete summary nothing else updates.
      if (this.levelComplete) {
         this.requestRepaint();
         return;
      }

      // memoryPeak takes the current free memory whenever it has grown since the last sample.
      this.memoryNow = Runtime.getRuntime().freeMemory();
      if (this.memoryNow > this.memoryPrev) {
         this.memoryPeak = this.memoryNow;
      }

      this.memoryPrev = this.memoryNow;
      long startTime = System.currentTimeMillis();

      try {
         // If the canvas is hidden during play or a story and no transition is under way, the
         // pause menu opens.
         if (!this.isShown() && (this.inGame || this.showingStory) && !this.transitioning) {
            this.menuOpen = true;
         }

         if (this.levelVictory) {
            this.requestRepaint();
         }

         // After the last story page the level is loaded and play begins. Each of the four
         // setPendingScreen calls forces a synchronous repaint before pendingScreen returns to -1.
         if (this.showingStory && this.storyPage >= GameData.storyPages[this.currentLevel].length) {
            this.textLines = null;
            this.resetGame();
            this.showingStory = false;
            this.pendingLevel = -1;
            this.inGame = true;
            this.setPendingScreen(255);
            this.setPendingScreen(192);
            this.setPendingScreen(128);
            this.setPendingScreen(64);
            this.pendingScreen = -1;
         } else {
            if (this.showingStory && this.storyPage < GameData.storyPages[this.currentLevel].length) {
               this.requestRepaint();
               return;
            }

            // Game over: banks the level score, returns to the menu, and offers name entry when
            // the total makes the table.
            if (this.gameOver) {
               this.inGame = false;
               this.score += this.levelScore;
               this.resetToMenu();
               if (this.findHighScoreSlot(this.score) != -1) {
                  this.recordScore();
               }
            } else if (this.inGame && !this.menuOpen) {
               if (this.pauseRequested) {
                  this.pauseRequested = false;
                  this.menuOpen = true;
               }

               // World position of the player for this tick.
               this.playerX = this.cameraX + screenOffsetX;
               this.playerY = this.cameraY + screenOffsetY;
               // Once the death animation has run, the game ends and the screen waits up to 5 s,
               // or until a key is pressed.
               if (this.playerDead) {
                  this.deathFrame++;
                  if (this.deathFrame >= GameData.playerDeathFrames.length) {
                     this.gameOver = true;
                     this.inGame = false;
                     this.playerDead = false;
                     this.requestRepaint();
                     this.waitMillis(5000);
                  }
               }

               // When the player is walking with no move key held, or walking in the air,
               // resetAnimation picks a new state.
               if (this.playerState == 0) {
                  if (!this.onGround) {
                     this.resetAnimation();
                  } else if (!this.moveLeft && !this.moveRight) {
                     this.resetAnimation();
                  }
               }

               // Advances the player animation. At the end of its row a looping state restarts;
               // other states end through resetAnimation.
               if (this.animStep >= GameData.playerAnimations[this.playerState].length) {
                  if (this.animLoops) {
                     this.animStep = 0;
                  } else {
                     this.resetAnimation();
                  }
               } else {
                  this.animFrame = GameData.playerAnimations[this.playerState][this.animStep];
                  this.animStep++;
               }

               // Held actions are tried in priority order, and only one per tick.
               if (this.fireHeld) {
                  this.handlePlayerAction(KEY_NUM5);
               } else if (this.shootUp) {
                  this.handlePlayerAction(KEY_NUM2);
               } else if (this.aimUpLeft) {
                  this.handlePlayerAction(KEY_NUM1);
               } else if (this.aimUpRight) {
                  this.handlePlayerAction(KEY_NUM3);
               }

               this.fireWeapon();

               // Each explosion ages one step per tick and ends one frame before the end of
               // GameData.explosionFrames.
               for (int slot = 0; slot < 6; slot++) {
                  if (effectActive[slot]) {
                     effectAge[slot]++;
                     if (effectAge[slot] >= GameData.explosionFrames.length - 1) {
                        effectActive[slot] = false;
                     }
                  }
               }

               // A door counts as visible while it is alive and overlaps the screen; collisions
               // use this flag.
               for (int d = 0; d < this.doorCount; d++) {
                  try {
                     int doorLeft = this.doorX[d] - this.cameraX;
                     int doorTop = this.doorY[d] - this.cameraY;
                     boolean alive = this.doorAlive[d];
                     int type = this.doorType[d];
                     int width = GameData.doorWidths[type];
                     int height = GameData.doorHeights[type];
                     if (alive && doorLeft > -width && doorLeft < 176 && doorTop < 220 && doorTop > -height) {
                        this.doorVisible[d] = true;
                     } else {
                        this.doorVisible[d] = false;
                     }
                  } catch (Throwable e) {
                  }
               }

               // Ground is worked out afresh each tick: the wide lift test sets it, and the narrow
               // test gives the lift the player is on.
               this.onGround = false;
               this.nearPlatform = this.findPlatformBelow(false);
               if (this.findPlatformBelow(true) != -1) {
                  this.onGround = true;
               }

               // Jump arc, moving 6 px per tick through the camera. The player rises while
               // jumpFrames is 0 to 7 (48 px in all), hangs for ticks 8 to 10, and falls from tick
               // 11 until ground is found.
               this.jumpFrames = frameCounter - this.jumpStartFrame;
               // Standing on a lift snaps the feet 4 px into the lift top and ends any jump.
               // Setting jumpStartFrame 99 ticks back marks the jump as long over.
               if (this.nearPlatform != -1) {
                  if (!this.liftMoving[this.nearPlatform]) {
                     // the lift arrow bobs up and down while the player stands on an idle lift
                     if (this.bobOffset > 3) {
                        this.bobStep = -3;
                     } else if (this.bobOffset < -3) {
                        this.bobStep = 3;
                     }

                     this.bobOffset += this.bobStep;
                  } else {
                     this.bobOffset = 0;
                     this.bobStep = 3;
                  }

                  this.onGround = true;
                  this.playerY = this.liftY[this.nearPlatform] + 4 - this.playerHeight;
                  if (this.playerState == 5) {
                     this.resetAnimation();
                     this.jumpStartFrame = frameCounter - 99L;
                  }
               } else if (!this.onGround) {
                  if (this.jumpFrames < 8L) {
                     this.cameraY -= 6;
                  } else if (this.jumpFrames >= 11L) {
                     this.cameraY += 6;
                  }
               }

               // Landing on tiles and doors is tested only once the rise is over.
               if (this.jumpFrames > 8L) {
                  int footCol;
                  int otherCol;
                  int footRow;
                  // The foot probe uses the column 6 px in from the trailing side and the next
                  // column in the facing direction, both in the row that contains the feet.
                  if (this.facingLeft) {
                     footCol = (screenOffsetX + this.cameraX + 47 - 6) / 24;
                     otherCol = footCol - 1;
                     footRow = (screenOffsetY + this.cameraY + this.playerHeight) / 24;
                  } else {
                     footCol = (screenOffsetX + this.cameraX + 6) / 24;
                     otherCol = footCol + 1;
                     footRow = (screenOffsetY + this.cameraY + this.playerHeight) / 24;
                  }

                  if (footCol > 0 && otherCol < this.mapWidth && footRow > 0 && footRow < this.mapHeight) {
                     byte tile = this.tiles[footCol][footRow];
                     byte otherTile = this.tiles[otherCol][footRow];
                     if (this.isSolid(tile) || this.isSolid(otherTile)) {
                        this.onGround = true;
                        if (this.playerState == 5) {
                           this.resetAnimation();
                        }

                        // Snaps the player so the feet sit 1 px inside the tile. Feet at y 250
                        // give an overlap of 10; the camera rises 9, so the feet end at 241, one
                        // pixel into the row that starts at 240.
                        int overlap = (this.cameraY + screenOffsetY + this.playerHeight) % 24;
                        if (overlap > 0) {
                           this.cameraY -= overlap - 1;
                        }
                     }
                  }

                  // Standing on a door lifts the player by the depth doorContact reports.
                  int doorDepth = this.doorContact();
                  if (doorDepth != 999) {
                     this.onGround = true;
                     if (this.playerState == 5) {
                        this.resetAnimation();
                        this.jumpStartFrame = frameCounter - 99L;
                     }

                     this.cameraY -= doorDepth;
                  }
               }

               // Walking. Zone triggers are checked first, then canMoveLeft or canMoveRight, which
               // also collect hostages, arrested criminals and pickups. The camera scrolls 6 px
               // per tick unless the player is crouching or on a moving lift. On the ground this
               // also switches the player to the walking state.
               if (this.moveLeft) {
                  this.checkZoneTriggers();
                  if (this.canMoveLeft()) {
                     this.facingLeft = true;
                     if (!this.crouching && (this.nearPlatform == -1 || !this.liftMoving[this.nearPlatform])) {
                        if (!this.onGround && !this.wasOnGround) {
                           this.scrollCamera(-6);
                        } else {
                           this.scrollCamera(-6);
                           if (!this.crouching && this.playerState != 0) {
                              this.setState(0, true);
                           }
                        }
                     }
                  }
               } else if (this.moveRight) {
                  this.checkZoneTriggers();
                  if (this.canMoveRight()) {
                     // Tutorial hints on level 0 appear only while walking right.
                     this.showTutorialHint();
                     this.facingLeft = false;
                     if (!this.crouching && (this.nearPlatform == -1 || !this.liftMoving[this.nearPlatform])) {
                        if (!this.onGround && !this.wasOnGround) {
                           this.scrollCamera(6);
                        } else {
                           this.scrollCamera(6);
                           if (this.playerState != 0) {
                              this.setState(0, true);
                           }
                        }
                     }
                  }
               }

               this.wasOnGround = this.onGround;
               // Vertical camera placement. The camera is first moved to the bottom of the map and
               // the difference is shifted into screenOffsetY. It is then moved up until the
               // player is at least 100 px down the screen, and kept from going above the map. On
               // a 15-row map (bottom at 140), camera 100 with offset 75 becomes 140 and 35, then
               // 75 and 100, leaving the player at world y 175.
               int overshoot = this.cameraY - (this.mapHeight * 24 - 220);
               screenOffsetY += overshoot;
               this.cameraY -= overshoot;

               while (screenOffsetY < 100) {
                  screenOffsetY++;
                  this.cameraY--;
               }

               while (this.cameraY < 0) {
                  this.cameraY++;
                  screenOffsetY--;
               }

               if (!this.freezeActors) {
                  this.updatePlatforms();
               }

               this.updateProjectiles();
               // Messages last 30 ticks. If the level-end lock is set, the level ends when its
               // message expires.
               if (frameCounter > this.messageTime + 30L) {
                  this.message = null;
                  this.message2 = null;
                  this.message3 = null;
                  if (this.messageLocked) {
                     this.messageLocked = false;
                     this.beginLevelComplete();
                  }
               }

               // Running out of ammo returns the player to the default weapon.
               if (this.ammo < 0) {
                  this.weaponType = 1;
                  this.ammo = 0;
               }

               // The visible-entity list is rebuilt every fifth tick.
               if (frameCounter % 5L == 1L) {
                  this.collectVisible();
               }

               // Level 7 crane. The arm drifts left until it is 90 px left of the camera, then
               // tracks the player 3 px per tick while carrying the load. It drops the load when
               // the player's left 12 px lie under it. The load falls 8 px per tick and explodes
               // once it is below the top of the map's second-last row.
               if (this.currentLevel == 7) {
                  if (!this.armReturning) {
                     if (!this.loadFalling) {
                        this.armX -= 3;
                     }
                  } else {
                     this.armFrame = 1;
                     if (this.playerX >= this.armX && this.playerX + 12 <= this.armX + 30) {
                        this.armReturning = false;
                        this.loadFalling = true;
                        this.armFrame = 0;
                     }

                     if (!this.loadFalling) {
                        if (this.playerX > this.armX) {
                           this.armX += 3;
                        } else {
                           this.armX -= 3;
                        }

                        this.loadX = this.armX + 10;
                        this.loadY = this.armY + 20;
                     }
                  }

                  if (this.loadFalling && this.loadY > (this.mapHeight - 2) * 24) {
                     this.spawnExplosion(this.loadX, this.loadY, false);
                     this.loadFalling = false;
                     this.loadX = -50;
                  }

                  if (this.armX + 90 < this.cameraX) {
                     this.armReturning = true;
                  }

                  if (this.loadFalling) {
                     this.loadY += 8;
                     if (this.loadY >= this.mapHeight * 24) {
                        this.loadFalling = false;
                     }
                  }
               }

               // Updates each visible entity. Some values are read at the start, so several
               // decisions use the position from before this tick's moves.
               for (int v = 0; v < 10; v++) {
                  int e = this.visibleEntities[v];
                  if (e == -1) {
                     break;
                  }

                  int type = this.entityType[e];
                  int startX = this.entityX[e];
                  int startY = this.entityY[e];
                  int width = GameData.widths[type];
                  int height = GameData.heights[type];
                  if (this.entityArrested[e]) {
                     height = GameData.arrestedHeights[type];
                  }

                  int startState = this.entityState[e];
                  boolean loops = this.entityLoops[e];
                  long nextTick = this.entityNextTick[e];
                  int fireDelay = GameData.fireDelays[type];
                  // Gravity applies to types other than 4 and 7 to 12, outside level 7. The tiles
                  // are probed under the point a third of the way across and in the next column.
                  // On solid ground the entity is snapped to the tile top; otherwise it falls 6
                  // px.
                  if (type != 4 && type != 7 && type != 8 && type != 10 && type != 11 && type != 9 && type != 12 && this.currentLevel != 7) {
                     int landed = 0;
                     int col = (startX + width / 3) / 24;
                     int nextCol = col + 1;
                     int row = (this.entityY[e] + height) / 24;
                     if (col > 0 && nextCol > 0 && col < this.mapWidth && nextCol < this.mapWidth && row > 0 && row < this.mapHeight) {
                        byte tile = this.tiles[col][row];
                        byte nextTile = this.tiles[nextCol][row];
                        if (this.isSolid(tile) || this.isSolid(nextTile)) {
                           landed = 1;
                           int overlap = (startY + height) % 24;
                           if (overlap > 0) {
                              this.entityY[e] -= overlap;
                           }
                        }
                     }

                     if (landed == 0) {
                        this.entityY[e] += 6;
                     }
                  }

                  if (this.currentLevel == 7 && type == 0) {
                     this.entityY[e] = this.liftY[0] - GameData.heights[0] - 24;
                  }

                  // Type 9 bobs 3 px per tick between 5 px and 37 px below the player's top, using
                  // entityTimer as its direction.
                  if (type == 9) {
                     if (this.entityTimer[e] == 1) {
                        this.entityY[e] += 3;
                        startY += 3;
                        if (startY > this.playerY + 37) {
                           this.entityTimer[e] = 0;
                        }
                     } else {
                        this.entityY[e] -= 3;
                        startY -= 3;
                        if (startY < this.playerY + 5) {
                           this.entityTimer[e] = 1;
                        }
                     }
                  }

                  // Type 7 keeps within its distance band unless it is firing (state 1).
                  if (type == 7) {
                     int distance = Math.abs(this.entityX[e] - this.playerX);
                     if (distance < this.nearRange && this.entityState[e] != 1) {
                        this.entityX[e] += 4;
                        if (this.entityState[e] != 1 && this.entityState[e] != 9) {
                           this.setEntityState(e, 9, true);
                        }
                     } else if (distance > this.farRange && this.entityState[e] != 1) {
                        this.entityX[e] -= 4;
                        if (this.entityState[e] != 1 && this.entityState[e] != 8) {
                           this.setEntityState(e, 8, true);
                        }
                     } else if (this.entityState[e] != 1) {
                        this.setEntityState(e, 0, true);
                     }
                  }

                  // dy is the entity's bottom minus the player's feet; it is positive when the
                  // player stands higher.
                  int dy = startY + GameData.heights[type] - (this.playerY + this.playerHeight);
                  int canFire = 1;
                  // Firing schedule: the next attempt comes after fireDelay plus a random -19 to
                  // 19 ticks, and a fireDelay of -1 disables firing. Type 1 holds fire when the
                  // height difference exceeds 40 px, and type 6 holds fire until it has a
                  // keep-distance. Otherwise the entity enters its firing state; type 6 sometimes
                  // uses state 5 instead, and on level 7 type 13 picks a state by its height.
                  // entityFire then spawns the shots on the right frames.
                  if (fireDelay != -1 && frameCounter >= nextTick) {
                     this.entityNextTick[e] = frameCounter + fireDelay + random.nextInt() % 20;
                     if (type == 1 && Math.abs(dy) > 40) {
                        canFire = 0;
                     }

                     if (type == 6 && this.entityTimer[e] == 0) {
                        canFire = 0;
                     }

                     if (canFire != 0 && this.entityState[e] != 2 && !this.entityArrested[e]) {
                        if (type == 6 && Math.abs(random.nextInt() % 100) < 50) {
                           this.setEntityState(e, 5, false);
                        } else if (this.currentLevel != 4 || this.entityType[e] != 14) {
                           if (this.currentLevel != 7) {
                              this.setEntityState(e, 1, false);
                           } else if (this.entityType[e] == 13) {
                              int roll = random.nextInt() % 10;
                              if (this.entityY[e] < 270 && roll > 4) {
                                 this.setEntityState(e, 5, false);
                              } else if (this.entityY[e] < 230) {
                                 this.setEntityState(e, 1, false);
                              }
                           }
                        }

                        if (type == 8) {
                           this.entityVelY[e] = (byte)(random.nextInt() % 2);
                        }
                     }
                  }

                  // A type 7 entity launches the single rocket at most once every 60 ticks, and
                  // only when the player is more than 50 px away. The rocket aims at the player's
                  // top when a random remainder is positive, and low otherwise.
                  if (this.entityType[e] == 7 && !this.rocketActive && frameCounter - this.rocketLaunchTime >= 60L && Math.abs(this.playerX - this.entityX[e]) > 50) {
                     this.rocketActive = true;
                     this.rocketLaunchTime = frameCounter;
                     this.rocketX = this.entityX[e] + GameData.widths[7] / 3;
                     this.rocketY = this.entityY[e] + GameData.heights[7] / 3;
                     if (random.nextInt() % 100 > 0) {
                        this.rocketTargetY = this.playerY + 5;
                     } else {
                        this.rocketTargetY = this.playerY + this.playerHeight - 18;
                        this.rocketX -= 5;
                        this.rocketY += 18;
                     }
                  }

                  // Facing. Types 7, 12 and 13 are set to direction 2 every tick. Type 5, when
                  // more than 20 px away, turns only once the player is more than 64 px behind it.
                  // Type 6 approaches or backs off to its keep-distance, and type 8 follows its
                  // velocity. The other types pick one of eight directions from the player's
                  // offset, with dead zones of 20 px horizontally and 30 px vertically. If no rule
                  // matches, facing is 0.
                  int facing = 0;
                  if (this.entityType[e] == 7 || this.entityType[e] == 12 || this.entityType[e] == 13) {
                     this.entityFacing[e] = 2;
                     facing = 2;
                  }

                  if (this.entityType[e] == 5 && Math.abs(this.entityX[e] - this.playerX) > 20) {
                     facing = 2;
                     int current = this.entityFacing[e];
                     if (current == 2) {
                        if (this.entityX[e] - this.playerX < -64) {
                           facing = 6;
                        } else {
                           facing = 2;
                        }
                     } else if (current == 6) {
                        if (this.entityX[e] - this.playerX > 64) {
                           facing = 2;
                        } else {
                           facing = 6;
                        }
                     }
                  } else if (this.entityType[e] == 6) {
                     int distance = Math.abs(this.entityX[e] - this.playerX);
                     if (this.entityTimer[e] == 0 && distance < 50) {
                        int keepDistance = Math.abs(random.nextInt() % 50) + 15;
                        this.entityTimer[e] = keepDistance;
                        this.entityNextTick[e] = frameCounter;
                     }

                     if (this.entityX[e] < this.playerX) {
                        if (distance <= this.entityTimer[e] + 3 && this.entityState[e] != 1 && this.entityState[e] != 5) {
                           if (distance < this.entityTimer[e] - 3) {
                              facing = 2;
                           }
                        } else {
                           facing = 6;
                        }
                     } else if (distance <= this.entityTimer[e] + 3 && this.entityState[e] != 1 && this.entityState[e] != 5) {
                        if (distance < this.entityTimer[e] - 3) {
                           facing = 6;
                        }
                     } else {
                        facing = 2;
                     }
                  } else if (this.entityType[e] == 8) {
                     if (this.entityVelX[e] < 0) {
                        facing = 2;
                     } else {
                        facing = 6;
                     }

                     // Type 8 turns back at 2 px per tick at the screen's left and right edges,
                     // and keeps above the player.
                     if (this.entityX[e] < this.cameraX) {
                        this.entityVelX[e] = (byte)(2 + random.nextInt() % 2 / 2);
                     } else if (this.entityX[e] + GameData.widths[0] > this.cameraX + 176) {
                        this.entityVelX[e] = (byte)(-2 + random.nextInt() % 2 / 2);
                     }

                     if (this.entityY[e] < this.cameraY) {
                        this.entityVelY[e] = (byte)(2 + random.nextInt() % 2 / 2);
                     } else if (this.entityY[e] + GameData.frameHeights[8][0] > this.playerY) {
                        this.entityVelY[e] = (byte)(-2 + random.nextInt() % 2 / 2);
                     }

                     this.entityX[e] += this.entityVelX[e];
                     this.entityY[e] += this.entityVelY[e];
                  } else if (Math.abs(this.playerX - startX) < 20 && dy >= 30) {
                     facing = 0;
                  } else if (Math.abs(this.playerX - startX) < 20 && dy <= -30) {
                     facing = 4;
                  } else if (this.playerX < startX && dy >= 30) {
                     facing = 1;
                  } else if (this.playerX < startX && Math.abs(dy) < 30) {
                     facing = 2;
                  } else if (this.playerX < startX && dy <= -30) {
                     facing = 3;
                  } else if (this.playerX > startX && dy <= -30) {
                     facing = 5;
                  } else if (this.playerX > startX && Math.abs(dy) < 30) {
                     facing = 6;
                  } else if (this.playerX > startX && dy >= 30) {
                     facing = 7;
                  }

                  if (this.entityState[e] != 2) {
                     this.entityFacing[e] = facing;
                  }

                  // Advances the animation. At the end of its frames a looping state restarts; a
                  // dying entity is removed and the level-end check runs; anything else returns to
                  // state 0.
                  this.entityFrame[e]++;
                  // Type 13 controls lift 0: the lift stops while type 13 fires (state 1) and
                  // moves otherwise.
                  if (this.entityType[e] == 13) {
                     if (this.entityState[e] == 1) {
                        this.liftMoving[0] = false;
                     } else {
                        this.liftMoving[0] = true;
                     }
                  }

                  if (this.entityFrame[e] >= GameData.animFrames[type][startState].length) {
                     if (loops) {
                        this.entityFrame[e] = 0;
                     } else if (this.entityState[e] == 2) {
                        this.entityAlive[e] = false;
                        this.checkLevelEnd();
                        this.collectVisible();
                     } else {
                        this.entityState[e] = 0;
                        this.entityFrame[e] = 0;
                     }
                  }

                  // An idle type 6 without a keep-distance waits in state 6.
                  if (type == 6 && this.entityState[e] == 0 && this.entityTimer[e] == 0) {
                     this.entityState[e] = 6;
                     this.entityFrame[e] = 0;
                  }

                  // Type 5 hurts the player on contact every tick. While more than 20 px away it
                  // walks 3 px per tick in its facing direction, and once close it attacks (state
                  // 1).
                  if (this.entityType[e] == 5) {
                     if (Math.abs(this.entityX[e] - this.playerX) < 47 && Math.abs(this.entityY[e] - this.playerY) < this.playerHeight) {
                        this.damagePlayer(GameData.damage[this.entityType[e]], false, true);
                     }

                     if (Math.abs(this.entityX[e] - this.playerX) > 20) {
                        if (this.entityFacing[e] == 2) {
                           this.entityX[e] -= 3;
                        } else if (this.entityFacing[e] == 6) {
                           this.entityX[e] += 3;
                        }
                     } else {
                        this.entityState[e] = 1;
                        this.entityFrame[e] = 1;
                        this.entityLoops[e] = false;
                     }
                  }

                  // Type 6 walks 5 px per tick until its centre is within 3 px of its
                  // keep-distance from the player's left edge, or until a wall stops it. It then
                  // waits in state 6, facing the player.
                  if (this.entityType[e] == 6 && this.entityState[e] != 1 && this.entityState[e] != 5 && this.entityState[e] != 2 && this.entityTimer[e] != 0) {
                     int halfWidth = GameData.widths[this.entityType[e]] / 2;
                     int offset = this.entityX[e] + halfWidth - this.playerX;
                     if (Math.abs(offset) >= this.entityTimer[e] - 3 && Math.abs(offset) <= this.entityTimer[e] + 3) {
                        this.entityState[e] = 6;
                        this.entityFrame[e] = 0;
                     } else if (this.entityFacing[e] == 2) {
                        if (this.canWalkLeft(e)) {
                           this.entityX[e] -= 5;
                        } else {
                           this.entityState[e] = 6;
                           this.entityFrame[e] = 0;
                        }
                     } else if (this.entityFacing[e] == 6) {
                        if (this.canWalkRight(e)) {
                           this.entityX[e] += 5;
                        } else {
                           this.entityState[e] = 6;
                           this.entityFrame[e] = 0;
                        }
                     } else {
                        this.entityState[e] = 6;
                        this.entityFrame[e] = 0;
                     }
                  }

                  if (this.entityType[e] == 6 && this.entityState[e] == 6) {
                     if (this.entityX[e] < this.playerX) {
                        this.entityFacing[e] = 6;
                     } else {
                        this.entityFacing[e] = 2;
                     }
                  }

                  // Type 12 drives 7 px per tick in its entityTimer direction. It does not drive
                  // in state 1, nor within 50 px of the map end it is heading for. When driving
                  // left into the player it reverses, and sparks appear at the player's feet.
                  this.showSparks = false;
                  if (this.entityType[e] == 12
                     && this.entityState[e] != 1
                     && (this.entityX[e] + GameData.widths[12] < this.mapWidth * 24 - 50 || this.entityTimer[e] != 1)
                     && (this.entityX[e] > 50 || this.entityTimer[e] != -1)) {
                     this.entityX[e] += this.entityTimer[e] * 7;
                     if (this.entityTimer[e] < 0 && this.blockedByEntity(true)) {
                        this.showSparks = true;
                        this.entityTimer[e] = -this.entityTimer[e];
                     }
                  }

                  // Types marked facesPlayer show their facing as the frame while idle (state 3).
                  if (GameData.facesPlayer[type] && (this.entityState[e] == 0 || this.entityState[e] == 3)) {
                     this.entityState[e] = 3;
                     this.entityFrame[e] = this.entityFacing[e];
                  }

                  // Velocities apply to every entity; type 13 is then pinned 5 px above lift 0.
                  this.entityX[e] += this.entityVelX[e];
                  this.entityY[e] += this.entityVelY[e];
                  if (this.entityType[e] == 13) {
                     this.entityY[e] = this.liftY[0] - GameData.heights[13] - 5;
                  }

                  // entityFire runs last, so shots use this tick's final position and frame.
                  this.entityFire(e);
               }

               // Rocket: it flies left 6 px per tick and is retired 100 px left of the camera. It
               // eases toward its target height by 2 px per tick. When its tip, 11 px in and 4 px
               // down, enters the player's box, it explodes, and the explosion deals the damage.
               if (this.rocketActive) {
                  this.rocketX -= 6;
                  if (this.rocketX < this.cameraX - 100) {
                     this.rocketActive = false;
                  }

                  if (this.rocketY < this.rocketTargetY) {
                     this.rocketY += 2;
                  } else if (this.rocketY > this.rocketTargetY + 1) {
                     this.rocketY -= 2;
                  }

                  if (this.rocketFrame == 0) {
                     this.rocketFrame = 1;
                  } else {
                     this.rocketFrame = 0;
                  }

                  int topInset = 0;
                  if (this.crouching) {
                     topInset = 23;
                  }

                  int tipX = this.rocketX + 11;
                  int tipY = this.rocketY + 4;
                  if (tipX > this.playerX && tipX < this.playerX + 47 && tipY > this.playerY + topInset && tipY < this.playerY + this.playerHeight) {
                     this.rocketActive = false;
                     this.spawnExplosion(tipX, tipY, false);
                  }
               }

               // Pickups that have not landed fall 6 px per tick until the tile under their bottom
               // (18 px tall plus 2) is solid.
               for (int p = 0; p < 20; p++) {
                  if (this.pickupActive[p] && !this.pickupLanded[p]) {
                     int col = this.pickupX[p] / 24;
                     int row = (this.pickupY[p] + 18 + 2) / 24;
                     if (this.isSolid(this.tiles[col][row])) {
                        this.pickupLanded[p] = true;
                     } else {
                        this.pickupY[p] += 6;
                     }
                  }
               }
            }
         }

         // Repaints, counts the tick, then yields until 150 ms have passed since the tick began.
         this.requestRepaint();
         frameCounter += 1L;

         while (System.currentTimeMillis() - startTime < 150L) {
            Thread.yield();
         }

         if (System.currentTimeMillis() - this.fpsStart > 1000L) {
            this.fpsStart = System.currentTimeMillis();
            this.fps = frameCounter - this.fpsFrames;
            this.fpsFrames = frameCounter;
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Changes the entity's state and restarts its animation; frame -1 makes the next tick's
    * increment show frame 0.
    */
   private final void setEntityState(int idx, int state, boolean loops) {
      this.entityState[idx] = state;
      this.entityLoops[idx] = loops;
      this.entityFrame[idx] = -1;
   }

   /**
    * Subtracts dmg from health unless the level is already ending, and shows the hurt spark for
    * three ticks, at a random offset when flash is set. The first drop to zero or below starts the
    * death animation, clears held input and plays the death sound. Other hits play the damage
    * sound.
    */
   private final void damagePlayer(int dmg, boolean flash, boolean playSound) {
      if (this.messageLocked) {
         return;
      }

      this.hurtUntil = frameCounter + 3L;
      if (flash) {
         this.hurtFlash = true;
         this.hurtOffsetX = random.nextInt() % 5;
         this.hurtOffsetY = random.nextInt() % 5;
      } else {
         this.hurtFlash = false;
      }

      this.health -= dmg;
      if (this.alive) {
         if (this.health <= 0) {
            this.playerDead = true;
            this.alive = false;
            this.clearInput();
            this.playEffect(3);
            return;
         }

         this.playEffect(2);
      }
   }

   /**
    * While the player is on the ground, collects landed pickups the player overlaps, testing a 36
    * px wide box against the 18 px pickup. Types 0 and 1 heal 20 and 100, types 2 and 3 give 200
    * and 500 points, and types 4 to 6 switch the weapon with a fresh ammo count. Each pickup plays
    * the pickup sound and shows its message.
    */
   private final void collectPickups() {
      if (this.onGround) {
         for (int i = 0; i < 20; i++) {
            if (this.pickupActive[i] && this.pickupLanded[i]) {
               int x = this.pickupX[i];
               int y = this.pickupY[i];
               int type = this.pickupType[i];
               if (this.playerX + 36 > x && this.playerX < x + 18 && this.playerY <= y + 18 && this.playerY + this.playerHeight >= y) {
                  if (type == 2) {
                     this.levelScore += 200;
                  } else if (type == 3) {
                     this.levelScore += 500;
                  } else if (type == 1) {
                     this.addHealth(100);
                  } else if (type == 0) {
                     this.addHealth(20);
                  } else if (type == 4) {
                     this.weaponType = 4;
                     this.ammo = 50;
                  } else if (type == 5) {
                     this.weaponType = 3;
                     this.ammo = 60;
                  } else if (type == 6) {
                     this.weaponType = 2;
                     this.ammo = 20;
                  }

                  this.playEffect(4);
                  this.setMessage(GameData.pickupMessages[type]);
                  this.pickupActive[i] = false;
               }
            }
         }
      }
   }

   /**
    * Awards killScore and finishes off entity idx. Types other than 7 and 9 to 14 may drop a
    * points pickup, about one time in four. Types 5, 8, 9, 10 and 11 vanish in one explosion.
    * Types 7 and 12 vanish in four, and 12 ends the level, as does 7 on level 4. Types 13 and 14
    * play their death animation and end the level. Other types play their death animation, with
    * sound only when playSound is set. The level-end check runs last.
    */
   private final void killEntity(int idx, boolean playSound) {
      this.levelScore += GameData.killScore[this.entityType[idx]];
      int type = this.entityType[idx];

      try {
         if (type != 11 && type != 10 && type != 9 && type != 7 && type != 12 && type != 13 && type != 14 && Math.abs(random.nextInt() % 100) < 25) {
            int pickup;
            // The sign of a random int picks the 200-point pickup (2) or the 500-point pickup (3).
            if (random.nextInt() < 0) {
               pickup = 2;
            } else {
               pickup = 3;
            }

            this.spawnPickup(pickup, this.entityX[idx] + 10, this.entityY[idx] - 5);
         }

         if (this.entityType[idx] != 5 && this.entityType[idx] != 8 && this.entityType[idx] != 11 && this.entityType[idx] != 10 && this.entityType[idx] != 9) {
            if (this.entityType[idx] == 7) {
               this.entityAlive[idx] = false;
               this.spawnExplosion(this.entityX[idx], this.entityY[idx], false);
               this.spawnExplosion(this.entityX[idx] + 6, this.entityY[idx] + 15, false);
               this.spawnExplosion(this.entityX[idx] + 20, this.entityY[idx] + 20, false);
               this.spawnExplosion(this.entityX[idx] + 20, this.entityY[idx] + 8, false);
               if (this.currentLevel == 4) {
                  this.finishLevel();
               }
            } else if (this.entityType[idx] == 12) {
               this.entityAlive[idx] = false;
               this.spawnExplosion(this.entityX[idx], this.entityY[idx], false);
               this.spawnExplosion(this.entityX[idx] + 6, this.entityY[idx] + 15, false);
               this.spawnExplosion(this.entityX[idx] + 20, this.entityY[idx] + 20, false);
               this.spawnExplosion(this.entityX[idx] + 20, this.entityY[idx] + 8, false);
               this.showSparks = false;
               this.finishLevel();
            } else if (this.entityType[idx] == 14) {
               this.setEntityState(idx, 2, false);
               this.finishLevel();
            } else if (this.entityType[idx] == 13) {
               this.setEntityState(idx, 2, false);
               this.finishLevel();
            } else if (this.entityType[idx] != 3 && this.entityState[idx] != 2) {
               this.setEntityState(idx, 2, false);
               if (playSound) {
                  this.playEffect(0);
               }
            }
         } else {
            this.entityAlive[idx] = false;
            this.spawnExplosion(this.entityX[idx] + 4, this.entityY[idx] + 4, false);
         }

         this.checkLevelEnd();
      } catch (Throwable e) {
      }
   }

   /**
    * Fills the first free slot of the 20 with a pickup that has not landed and does not blink. If
    * every slot is used, the pickup is not created.
    */
   private final void spawnPickup(int type, int x, int y) {
      for (int i = 0; i < 20; i++) {
         if (!this.pickupActive[i]) {
            this.pickupActive[i] = true;
            this.pickupX[i] = x;
            this.pickupY[i] = y;
            this.pickupType[i] = type;
            this.pickupLanded[i] = false;
            this.pickupBlinkUntil[i] = -1L;
            return;
         }
      }
   }

   /**
    * Allocates fresh pickup and projectile arrays for a level. resetGame calls it before
    * loadLevelData, which spawns the map's pickups into these arrays.
    */
   private final void initArrays() {
      this.pickupX = new int[20];
      this.pickupY = new int[20];
      this.pickupActive = new boolean[20];
      this.pickupType = new int[20];
      this.pickupLanded = new boolean[20];
      this.pickupBlinkUntil = new long[20];

      for (int i = 0; i < 20; i++) {
         this.pickupActive[i] = false;
         this.pickupLanded[i] = false;
      }

      this.projX = new int[20];
      this.projY = new int[20];
      this.projType = new int[20];
      this.projVelX = new int[20];
      this.projVelY = new int[20];
      this.projFrame = new int[20];
      this.projSpare = new int[20];
      this.projActive = new boolean[20];
      this.projOwner = new int[20];
   }

   /**
    * Prepares currentLevel for play. It clears per-level state, sets frameCounter to 0, loads the
    * map and the level graphics unless they are preloaded, and puts the player at the level's
    * start. The pickup arrays must exist before the map is read, and the interstitial image is
    * dropped and memory collected before the level graphics load.
    */
   private final void resetGame() {
      this.alive = true;
      this.inputReady = false;
      this.levelTimer = 0L;
      this.gameCompleted = false;
      this.messageLocked = false;
      this.playerDead = false;
      this.deathFrame = 0;
      this.liftBusy = false;
      this.rocketLaunchTime = 0L;
      this.message = null;
      this.message2 = null;
      this.message3 = null;
      this.showSparks = false;
      this.menuCursor = 0;
      this.menuMax = 5;
      this.menuMin = 0;
      this.rocketActive = false;
      this.loadX = -100;
      this.lastHitFrame = 0L;

      try {
         this.resetting = true;
         frameCounter = 0L;
         this.levelStyle = GameData.levelStyles[this.currentLevel];
         this.textLines = null;
         this.lineY = null;
         this.lineHeights = null;
         this.initArrays();
         if (!this.levelPreloaded) {
            this.tiles = null;
            this.requestLevel(this.currentLevel);
            this.loadLevelData(this.currentLevel);
            this.mediaBreakImage = null;
            System.gc();
            this.waitMillis(20);
            this.loadLevelGraphics(this.currentLevel);
         }

         this.freezeActors = false;
         this.levelPreloaded = false;
         this.maxHealth = 100;
         this.levelScore = 0;
         this.animFrame = 0;
         this.ammo = 0;
         this.armX = 100;
         this.armY = 216;
         this.armFrame = 0;
         this.armReturning = false;
         this.loadFalling = false;
         this.criminalsArrested = 0;
         // The entity list stays empty until collectVisible runs.
         this.visibleEntities[0] = -1;
         this.nearPlatform = -1;
         this.weaponType = 1;
         this.crouching = false;
         this.hurtUntil = -1L;
         this.hostagesRescued = 0;
         this.health = this.maxHealth;
         this.jumpStartFrame = -20L;
         // Level 5 starts facing left.
         if (this.currentLevel == 5) {
            this.facingLeft = true;
         } else {
            this.facingLeft = false;
         }

         this.gameOver = false;
         this.lastActionTime = 0L;
         this.levelCompleteDrawn = false;
         this.levelEnded = false;
         // The player starts at the level's screen column and 75 px down; loadLevelData has
         // already set the camera from the map's start tile.
         screenOffsetX = GameData.playerStartX[this.currentLevel];
         screenOffsetY = 75;
         this.followCamera = true;
         this.animLoops = false;
         this.textScrollX = 0;
         this.textScrollY = 0;
         this.checkpoint = 0;
         this.hintShown = false;

         for (int p = 0; p < 20; p++) {
            this.projActive[p] = false;
         }

         for (int slot = 0; slot < 6; slot++) {
            effectActive[slot] = false;
         }

         this.setState(1, true);
         this.resetting = false;
         // Stops the current tune or effect at the start of the level.
         this.sound.release();
      } catch (Throwable e) {
      }
   }

   /**
    * Loads the shared sprites during the loading screen, advancing the progress bar as it goes.
    * The blood sheet depends on the MIDlet's bloodColor: 1 and 2 load different images, and any
    * other value loads none. Each source Image field is nulled once it is wrapped in a Sprite.
    */
   private final void loadImages() {
      try {
         this.setLoadProgress(5);
         if (this.midlet.bloodColor == 1) {
            this.bloodImage = Image.createImage("/blood.png");
            this.bloodSprite = new Sprite(this.bloodImage, 27, 21);
            this.bloodImage = null;
         } else if (this.midlet.bloodColor == 2) {
            this.bloodImage = Image.createImage("/bloodwhite.png");
            this.bloodSprite = new Sprite(this.bloodImage, 27, 21);
            this.bloodImage = null;
         } else {
            this.bloodImage = null;
         }

         this.badgeImage = Image.createImage("/badge.png");
         this.setLoadProgress(10);
         this.menuBackground = Image.createImage("/menubg.png");
         this.setLoadProgress(15);
         this.menuFont = Image.createImage("/menufont.png");
         this.mediaBreakImage = Image.createImage("/mediabreak.png");
         this.setLoadProgress(20);
         this.deathImage = Image.createImage("/robocopdeath.png");
         this.deathSprite = new Sprite(this.deathImage, 38, GameData.playerDeathHeights[0]);
         this.setLoadProgress(25);
         this.setLoadProgress(30);
         this.setLoadProgress(35);
         this.setLoadProgress(40);
         this.roboBottomImage = Image.createImage("/roboBottomNew.png");
         this.roboBottomSprite = new Sprite(this.roboBottomImage, 36, 35);
         this.roboBottomImage = null;
         this.setLoadProgress(45);
         System.gc();
         Thread.sleep(200L);
         this.setLoadProgress(55);
         this.setLoadProgress(65);
         this.numericFont = Image.createImage("/numericfont.png");
         this.setLoadProgress(75);
      } catch (Throwable e) {
      }
   }

   /**
    * Records a pending screen value and forces a synchronous repaint.
    */
   private final void setPendingScreen(int screen) {
      this.pendingScreen = screen;
      this.requestRepaint();
   }

   private final void requestLevel(int level) {
      this.pendingLevel = level;
      this.requestRepaint();
   }

   /**
    * Loads the player, projectile, pickup, HUD and explosion graphics. Image fields that are
    * wrapped in a Sprite are released right after.
    */
   public final void loadSprites() {
      try {
         this.roboTopImage = Image.createImage("/roboTopNew.png");
         this.roboTopSprite = new Sprite(this.roboTopImage, 59, 60);
         this.roboTopImage = null;
         this.ammoImage = Image.createImage("/ammo.png");
         this.ammoSprite = new Sprite(this.ammoImage, 5, 5);
         this.ammoImage = null;
         this.laserImage = Image.createImage("/laser.png");
         this.laserSprite = new Sprite(this.laserImage, 12, 10);
         this.laserImage = null;
         this.grenadeImage = Image.createImage("/grenade.png");
         this.grenadeSprite = new Sprite(this.grenadeImage, 9, 9);
         this.grenadeImage = null;
         this.powerupsImage = Image.createImage("/powerups.png");
         this.infinityImage = Image.createImage("/infinity.png");
         this.sparkImage = Image.createImage("/spark.png");
         this.weaponsIconsImage = Image.createImage("/weaponsicons.png");
         this.explosionImage = Image.createImage("/explosion.png");
         this.explosionSprite = new Sprite(this.explosionImage, 48, GameData.explosionHeights[0]);
         this.explosionImage = null;
         System.gc();
         Thread.sleep(20L);
      } catch (Throwable e) {
      }
   }

   /**
    * Updates the progress bar and paints it at once with serviceRepaints, so the bar moves during
    * long loads.
    */
   private void setLoadProgress(int progress) {
      if (progress > 176) {
         progress = 176;
      }

      this.loadProgress = progress;
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Returns how far the player's feet, plus 3 px, reach into the top of a visible door that
    * overlaps the player's middle, plus another 3; returns 999 when there is no such door. With
    * playerY 228 and a door at y 300, feetY is 301 and the result is 4.
    */
   private int doorContact() {
      for (int i = 0; i < this.doorCount; i++) {
         if (this.doorVisible[i]) {
            int x1 = this.playerX + 10;
            int x2 = x1 + 36 - 10;
            int type = this.doorType[i];
            if (x2 > this.doorX[i] && x1 < this.doorX[i] + GameData.doorWidths[type]) {
               int feetY = this.playerY + this.playerHeight + 3;
               if (feetY >= this.doorY[i] && feetY <= this.doorY[i] + GameData.doorHeights[type]) {
                  return feetY - this.doorY[i] + 3;
               }
            }
         }
      }

      return 999;
   }

   /**
    * While the player is on the ground, frees hostages (type 3) and takes in arrested entities
    * that overlap the player's columns 20 to 37. A hostage gives 1000 points. It then either ends
    * the level, when GameData.hostageCounts is reached (-1 means no target), or shows how many are
    * left and drops a type 1 pickup. An arrested entity gives 500 points and is removed.
    */
   private final void collectHostages() {
      if (!this.onGround) {
         return;
      }

      try {
         for (int i = 0; i < 10; i++) {
            int e = this.visibleEntities[i];
            if (e == -1) {
               return;
            }

            if ((this.entityAlive[e] && this.entityType[e] == 3 || this.entityArrested[e])
               && this.playerX + 37 > this.entityX[e]
               && this.playerX + 20 < this.entityX[e] + GameData.widths[this.entityType[e]]
               && this.playerY < this.entityY[e] + GameData.heights[this.entityType[e]]
               && this.playerY + this.playerHeight > this.entityY[e]) {
               this.entityAlive[e] = false;
               if (this.entityType[e] == 3) {
                  this.levelScore += 1000;
                  this.hostagesRescued++;
                  int needed = GameData.hostageCounts[this.currentLevel];
                  if (needed != -1 && this.hostagesRescued >= needed) {
                     this.finishLevel();
                  } else {
                     if (GameData.hostageCounts[this.currentLevel] != -1) {
                        this.setMessage("HOSTAGES LEFT: " + (GameData.hostageCounts[this.currentLevel] - this.hostagesRescued));
                     }

                     this.spawnPickup(1, this.entityX[e], this.entityY[e]);
                     this.playEffect(6);
                  }
               } else if (this.entityArrested[e]) {
                  this.levelScore += 500;
                  this.setMessage("Criminal arrested!");
                  this.criminalsArrested++;
                  this.entityArrested[e] = false;
                  this.playEffect(9);
                  this.checkLevelEnd();
               }
            }
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Checks whether the player may step right, and as a side effect collects hostages, arrests and
    * pickups. A visible door blocks when a point 40 px from the player's left edge is inside it
    * and the player overlaps it vertically. Type 7 and 12 entities block through blockedByEntity.
    * Tiles block when the tile 8 px above the feet, in the column just past the 47 px sprite, and
    * the tile below it are both solid.
    */
   private final boolean canMoveRight() {
      this.collectHostages();
      this.collectPickups();

      for (int i = 0; i < this.doorCount; i++) {
         if (this.doorVisible[i]) {
            int frontX = this.playerX + 36 + 4;
            int type = this.doorType[i];
            if (frontX > this.doorX[i] && frontX < this.doorX[i] + GameData.doorWidths[type] - 6) {
               int top = this.playerY + 10;
               int bottom = this.playerY + this.playerHeight - 5;
               int doorTop = this.doorY[i];
               int doorBottom = doorTop + GameData.doorHeights[type];
               if (bottom >= doorTop && top < doorBottom) {
                  return false;
               }
            }
         }
      }

      if (this.blockedByEntity(true)) {
         return false;
      }

      int col = (screenOffsetX + this.cameraX + 1 + 47) / 24;
      int row = (screenOffsetY + this.cameraY + this.playerHeight - 8) / 24;
      if (col > 0 && col < this.mapWidth && row > 0 && row < this.mapHeight) {
         this.tileX = col;
         this.tileY = row;
         this.tileYAbove = row - 1;
         if (this.isSolid(this.tiles[this.tileX][this.tileY])) {
            if (this.isSolid(this.tiles[this.tileX][this.tileY + 1])) {
               return false;
            }
         } else if (this.isSolid(this.tiles[col][this.tileYAbove]) && this.isSolid(this.tiles[col][this.tileYAbove + 1])) {
            return false;
         }
      }

      return true;
   }

   /**
    * Mirror of canMoveRight: the door probe is 2 px inside the player's left edge, and the tile
    * probe uses the column 1 px left of it.
    */
   private final boolean canMoveLeft() {
      this.collectHostages();
      this.collectPickups();

      for (int i = 0; i < this.doorCount; i++) {
         if (this.doorVisible[i]) {
            int frontX = this.playerX + 2;
            if (frontX > this.doorX[i] && frontX < this.doorX[i] + GameData.doorWidths[this.doorType[i]]) {
               int type = this.doorType[i];
               int top = this.playerY + 10;
               int bottom = this.playerY + this.playerHeight - 5;
               int doorTop = this.doorY[i];
               int doorBottom = doorTop + GameData.doorHeights[type];
               if (bottom >= doorTop && top < doorBottom) {
                  return false;
               }
            }
         }
      }

      if (this.blockedByEntity(false)) {
         return false;
      }

      int col = (screenOffsetX + this.cameraX - 1) / 24;
      int row = (screenOffsetY + this.cameraY + this.playerHeight - 8) / 24;
      if (col > 0 && col < this.mapWidth && row > 0 && row < this.mapHeight) {
         this.tileX = col;
         this.tileY = row;
         this.tileYAbove = row - 1;
         if (this.isSolid(this.tiles[this.tileX][this.tileY])) {
            if (this.isSolid(this.tiles[this.tileX][this.tileY + 1])) {
               return false;
            }
         } else if (this.isSolid(this.tiles[col][this.tileYAbove]) && this.isSolid(this.tiles[col][this.tileYAbove + 1])) {
            return false;
         }
      }

      return true;
   }

   /**
    * True when a visible type 7 or type 12 entity overlaps the player vertically and lies left of
    * a probe point. The probe is 5 px inside the player's right edge when moving right and 10 px
    * left of the player when moving left; type 12 gets 5 px extra.
    */
   private final boolean blockedByEntity(boolean right) {
      for (int i = 0; i < 10; i++) {
         int e = this.visibleEntities[i];
         if (e == -1) {
            break;
         }

         int frontX;
         if (right) {
            frontX = this.playerX + 47 - 5;
         } else {
            frontX = this.playerX - 10;
         }

         if (this.entityType[e] == 7) {
            if (frontX > this.entityX[e]
               && this.playerY + this.playerHeight > this.entityY[e]
               && this.playerY < this.entityY[e] + GameData.heights[this.entityType[e]]) {
               return true;
            }
         } else if (this.entityType[e] == 12
            && frontX > this.entityX[e] - 5
            && this.playerY + this.playerHeight > this.entityY[e]
            && this.playerY < this.entityY[e] + GameData.heights[this.entityType[e]]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Tells whether an entity may walk right. It is stopped by a solid tile one row above its feet
    * row, in the column after the one that holds its right edge. In style 2, tile 20 one row below
    * its feet in that column also stops it.
    */
   private final boolean canWalkRight(int idx) {
      if (this.levelStyle == 2) {
         int col = (this.entityX[idx] + GameData.widths[this.entityType[idx]]) / 24 + 1;
         int row = (this.entityY[idx] + GameData.heights[this.entityType[idx]]) / 24 + 1;
         if (col > -1 && row > -1 && col < this.mapWidth && row < this.mapHeight && this.tiles[col][row] == 20) {
            return false;
         }
      }

      int col = (this.entityX[idx] + GameData.widths[this.entityType[idx]]) / 24 + 1;
      int row = (this.entityY[idx] + GameData.heights[this.entityType[idx]]) / 24 - 1;
      if (col > -1 && row > -1 && col < this.mapWidth && row < this.mapHeight && this.isSolid(this.tiles[col][row])) {
         return false;
      }

      return true;
   }

   /**
    * Mirror of canWalkRight, using the column before the one that holds the entity's left edge.
    */
   private final boolean canWalkLeft(int idx) {
      if (this.levelStyle == 2) {
         int col = this.entityX[idx] / 24 - 1;
         int row = (this.entityY[idx] + GameData.heights[this.entityType[idx]]) / 24 + 1;
         if (col > -1 && row > -1 && col < this.mapWidth && row < this.mapHeight && this.tiles[col][row] == 20) {
            return false;
         }
      }

      int col = this.entityX[idx] / 24 - 1;
      int row = (this.entityY[idx] + GameData.heights[this.entityType[idx]]) / 24 - 1;
      if (col > -1 && row > -1 && col < this.mapWidth && row < this.mapHeight && this.isSolid(this.tiles[col][row])) {
         return false;
      }

      return true;
   }

   /**
    * Reads level targetLevel from /maps.bin. The file holds a short level count, then for each
    * level an int byte length followed by that level's data; earlier levels are skipped using that
    * length. Coordinates in the data are tile units, stored as signed bytes unless noted, and are
    * multiplied by 24 here.
    */
   private final void loadLevelData(int targetLevel) {
      try {
         this.tiles = null;
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/maps.bin"));
         short levelCount = in.readShort();
         int level = 0;

         while (level < levelCount) {
            int size = in.readInt();
            if (level != targetLevel) {
               in.skipBytes(size);
               level++;
               continue;
            }

            // Map size in tiles, then the tile values row by row. One is subtracted, so a stored 0
            // becomes -1, an empty tile.
            this.mapWidth = in.readByte();
            this.mapHeight = in.readByte();
            this.tiles = new byte[this.mapWidth][this.mapHeight];

            for (int row = 0; row < this.mapHeight; row++) {
               for (int col = 0; col < this.mapWidth; col++) {
                  this.tiles[col][row] = (byte)(in.readByte() - 1);
               }
            }

            // The start tile sets the camera. With screenOffsetY at 75 the feet land 12 px into
            // the start row, for example at y 252 for row 10.
            this.cameraX = in.readByte() * 24 - 47;
            this.cameraY = in.readByte() * 24 - (75 + this.playerHeight) + 12;
            // Pickups are stored as type, column and row; each sits one row above its stored row.
            short pickupCount = in.readShort();

            for (int p = 0; p < pickupCount; p++) {
               this.spawnPickup(in.readByte(), in.readByte() * 24, (in.readByte() - 1) * 24);
            }

            // Entities are stored as type, column and row. x is 5 px into the column, and y places
            // the feet at the top of the stored row, with extra drops for types 4, 12 and 7. Type
            // 8 gets a starting horizontal speed.
            this.entityCount = in.readShort();
            this.entityAlive = new boolean[this.entityCount];
            this.entityX = new int[this.entityCount];
            this.entityY = new int[this.entityCount];
            this.entityType = new int[this.entityCount];
            this.entityLoops = new boolean[this.entityCount];
            this.entityFacing = new int[this.entityCount];
            this.entityState = new int[this.entityCount];
            this.entityFrame = new int[this.entityCount];
            this.entityHealth = new int[this.entityCount];
            this.entityHitUntil = new long[this.entityCount];
            this.entityNextTick = new long[this.entityCount];
            this.entityTimer = new int[this.entityCount];
            this.entityArrested = new boolean[this.entityCount];
            this.entityVelX = new byte[this.entityCount];
            this.entityVelY = new byte[this.entityCount];

            for (int e = 0; e < this.entityCount; e++) {
               this.entityType[e] = in.readByte();
               this.entityX[e] = in.readByte() * 24 + 5;
               this.entityY[e] = in.readByte() * 24 - GameData.heights[this.entityType[e]];
               if (this.entityType[e] == 4) {
                  this.entityY[e] += 24;
               } else if (this.entityType[e] == 8) {
                  this.entityVelX[e] = (byte)(random.nextInt() % 2 / 2 + 2);
               } else if (this.entityType[e] == 12) {
                  this.entityY[e] += 18;
               } else if (this.entityType[e] == 7) {
                  this.entityY[e] += 30;
               }

               // The first shot is delayed by the type's fireDelay plus a random -9 to 9 ticks.
               this.entityNextTick[e] = frameCounter + GameData.fireDelays[this.entityType[e]] + random.nextInt() % 10;
               this.entityAlive[e] = true;
               this.entityArrested[e] = false;
               this.setEntityState(e, 0, true);
               // Level-specific types: on level 1 type 2 becomes 12, on level 7 type 0 becomes 13,
               // on levels 4 and 9 type 6 becomes 14, and on level 4 entity 19 also becomes 14.
               // The position above used the stored type, while health uses the new one.
               if (this.currentLevel == 1 && this.entityType[e] == 2) {
                  this.entityType[e] = 12;
               } else if (this.currentLevel == 7 && this.entityType[e] == 0) {
                  this.entityType[e] = 13;
               } else if (this.currentLevel != 4 && this.currentLevel != 9 || this.entityType[e] != 6) {
                  if (this.currentLevel == 4 && e == 19) {
                     this.entityType[e] = 14;
                  }
               } else {
                  this.entityType[e] = 14;
               }

               this.entityHealth[e] = GameData.enemyHealth[this.entityType[e]];
            }

            // Entity types whose graphics the level needs.
            this.usedSprites = new int[in.readByte()];

            for (int s = 0; s < this.usedSprites.length; s++) {
               this.usedSprites[s] = in.readByte();
            }

            // Lifts are stored as four ints: x, top, bottom and a start flag, in pixels. y shifts
            // down 4 px and x left 24 px. A non-zero flag starts the lift at its bottom end, and
            // on level 7 every lift starts moving up.
            this.platformCount = in.readInt();
            this.liftX = new int[this.platformCount];
            this.liftY = new int[this.platformCount];
            this.liftMinY = new int[this.platformCount];
            this.liftMaxY = new int[this.platformCount];
            this.liftMoving = new boolean[this.platformCount];
            this.liftGoingDown = new boolean[this.platformCount];
            int xShift = -24;
            int yShift = 4;

            for (int l = 0; l < this.platformCount; l++) {
               this.liftX[l] = in.readInt();
               this.liftMinY[l] = in.readInt() + yShift;
               this.liftMaxY[l] = in.readInt() + yShift;
               if (in.readInt() == 0) {
                  this.liftGoingDown[l] = false;
                  this.liftY[l] = this.liftMinY[l];
               } else {
                  this.liftGoingDown[l] = true;
                  this.liftY[l] = this.liftMaxY[l];
               }

               this.liftMoving[l] = false;
               this.liftBusy = false;
               if (this.currentLevel == 7) {
                  this.liftGoingDown[l] = false;
                  this.liftMoving[l] = true;
               }

               this.liftX[l] += xShift;
            }

            // Door images used, then the doors as column, row and type. Each door is anchored at
            // the bottom-right of its tile, so y is (row + 1) * 24 minus the door's height, and x
            // reaches back by the door's width minus 24.
            byte imageCount = in.readByte();
            this.doorImageIds = new byte[imageCount];

            for (int d = 0; d < imageCount; d++) {
               this.doorImageIds[d] = in.readByte();
            }

            this.doorCount = in.readShort();
            this.doorX = new int[this.doorCount];
            this.doorY = new int[this.doorCount];
            this.doorType = new int[this.doorCount];
            this.doorAlive = new boolean[this.doorCount];
            this.doorVisible = new boolean[this.doorCount];
            this.doorHealth = new int[this.doorCount];

            for (int d = 0; d < this.doorCount; d++) {
               this.doorX[d] = in.readByte() * 24;
               this.doorY[d] = (in.readByte() + 1) * 24;
               this.doorType[d] = in.readByte();
               this.doorY[d] -= GameData.doorHeights[this.doorType[d]];
               this.doorX[d] -= GameData.doorWidths[this.doorType[d]] - 24;
               this.doorAlive[d] = true;
               this.doorVisible[d] = false;
               this.doorHealth[d] = GameData.doorHitPoints[this.doorType[d]];
            }

            // Stops after the requested level.
            break;
         }

         in.close();
      } catch (Throwable e) {
         return;
      }
   }

   /**
    * Loads the phase's images before switching and repainting, so paint finds them ready.
    */
   public final void setLoadingPhase(int loadingPhase) {
      this.loadScreenImages(loadingPhase);
      this.loadingPhase = loadingPhase;
      this.requestRepaint();
   }

   public final void setScreen(int screenIndex) {
      this.screenState = screenIndex;
   }

   /**
    * Acts on the selected item for the current screenState. Starting a game frees the menu images,
    * saves, and shows the story of currentLevel. Exiting shows the splash for up to 2 s and
    * destroys the MIDlet. Option toggles are saved at once. Each move to another screen sets
    * menuCursor, menuMin and menuMax for that screen's items.
    */
   private final void handleMenuSelect() {
      if (this.screenState == 16) {
         // Play menu: New Game asks first (screen 17) when continues remain; otherwise it resets
         // score and level and starts at once.
         if (this.menuCursor == 0) {
            if (this.continues > 0) {
               this.transitioning = true;
               this.menuCursor = 0;
               this.menuMax = 1;
               this.menuMin = 0;
               this.screenState = 17;
               return;
            }

            this.transitioning = true;
            this.menuBackground = null;
            this.logoImage = null;
            System.gc();
            this.waitMillis(50);
            this.resetScore();
            this.saveGame();
            this.showStory();
            return;
         }

         // Continue keeps the saved currentLevel, sets the score to zero and uses up one continue.
         if (this.continues > 0 && this.menuCursor == 1) {
            this.transitioning = true;
            this.score = 0;
            if (this.continues <= 0) {
               this.resetScore();
            } else {
               this.continues--;
            }

            this.menuBackground = null;
            this.logoImage = null;
            System.gc();
            this.waitMillis(50);
            this.saveGame();
            this.showStory();
            return;
         }

         this.screenState = 1;
         this.menuCursor = 0;
         this.menuMax = 5;
         this.menuMin = 0;
         return;
      }

      // Main menu items in order: play, high scores, help, options, about, exit.
      if (this.screenState == 1) {
         if (this.menuCursor == 0) {
            this.screenState = 16;
            this.menuCursor = 0;
            if (this.continues > 0) {
               this.menuMax = 2;
            } else {
               this.menuMax = 1;
            }

            this.menuMin = 0;
            return;
         }

         if (this.menuCursor == 1) {
            this.screenState = 5;
            this.menuCursor = 0;
            return;
         }

         if (this.menuCursor == 3) {
            this.menuCursor = 0;
            this.menuMax = 3;
            this.menuMin = 0;
            this.screenState = 3;
            return;
         }

         if (this.menuCursor == 4) {
            this.layoutStory(
               "Robocop v0.0.6 ROBOCOP(TM) & (C) 2004 Sample Film Studio. All Rights Reserved. Published by Acme Interactive, a division of Northwind Media Group. (C) 2004. Support contact: help@support.example. CREDITS: Code - Alex Smith. Design - Sam Jones. Production - Chris Taylor. Art - Pat Morgan, Lee Brown."
            );
            this.screenState = 14;
            return;
         }

         if (this.menuCursor == 2) {
            this.menuCursor = 0;
            this.menuMax = 5;
            this.menuMin = 0;
            this.screenState = 4;
            return;
         }

         if (this.menuCursor == 5) {
            this.menuCursor = 0;
            this.menuMax = 1;
            this.menuMin = 0;
            this.screenState = 15;
            return;
         }
      } else if (this.screenState == 17) {
         if (this.menuCursor == 0) {
            this.menuBackground = null;
            this.logoImage = null;
            System.gc();
            this.waitMillis(50);
            this.resetScore();
            this.saveGame();
            this.showStory();
            return;
         }

         if (this.menuCursor == 1) {
            this.screenState = 16;
            this.menuCursor = 0;
            if (this.continues > 0) {
               this.menuMax = 2;
            } else {
               this.menuMax = 1;
            }

            this.menuMin = 0;
            return;
         }
      } else if (this.screenState == 15) {
         if (this.menuCursor == 0) {
            try {
               this.setLoadingPhase(3);
               this.waitMillis(2000);
            } catch (Throwable e) {
            }

            this.midlet.destroyApp(true);
            return;
         }

         if (this.menuCursor == 1) {
            this.menuCursor = 0;
            this.menuMax = 5;
            this.menuMin = 0;
            this.screenState = 1;
            return;
         }
      } else {
         if (this.screenState == 5) {
            this.screenState = 1;
            return;
         }

         // Help list: each entry lays out its page and switches to it; the last entry returns to
         // the main menu.
         if (this.screenState == 4) {
            if (this.menuCursor == 0) {
               this.layoutStory(
                  "Your life as agent Murphy ended  when criminals shot you dead - OCP, a powerful corporation, used your undamaged brain to create a super cop, half man, half machine. the most powerful cop in town - ROBOCOP!"
               );
               this.screenState = 7;
               return;
            }

            if (this.menuCursor == 5) {
               this.menuCursor = 0;
               this.menuMax = 5;
               this.menuMin = 0;
               this.screenState = 1;
               return;
            }

            if (this.menuCursor == 1) {
               this.layoutStory("Move Left - 4 or D-pad left. Move Right - 6 or D-pad right. Jump - 7, 9 or D-pad up. Crouch - 8 or D-pad down.");
               this.screenState = 8;
               return;
            }

            if (this.menuCursor == 2) {
               this.layoutStory("Use the lift - 0. Set hostages free or arrest criminals - walk to them. Bad guys may surrender allowing you to arrest them.");
               this.screenState = 9;
               return;
            }

            if (this.menuCursor == 3) {
               this.layoutStory("Shoot Up Left - 1. Shoot Up - 2. Shoot Up Right - 3. Shoot Forward - 5 or press D-pad.");
               this.screenState = 10;
               return;
            }

            if (this.menuCursor == 4) {
               this.layoutStory(
                  "Toggle sound On or Off - Star Key. Pause - Left Soft Key. Menu Navigation: Move up - 2 or D-pad up. Move down - 8 or D-pad down. Select - 5 or press D-pad."
               );
               this.screenState = 12;
               return;
            }
         } else {
            // Help pages return to the help list on select, and the about page returns to the main
            // menu.
            if (this.screenState == 8 || this.screenState == 10 || this.screenState == 9 || this.screenState == 7 || this.screenState == 12) {
               this.screenState = 4;
               return;
            }

            if (this.screenState == 14) {
               this.screenState = 1;
               return;
            }

            if (this.screenState == 11) {
               this.screenState = 3;
               return;
            }

            // Options items in order: sound, music, training text, back.
            if (this.screenState == 3) {
               if (this.menuCursor == 0) {
                  this.toggleSound();
                  return;
               }

               if (this.menuCursor == 1) {
                  if (this.musicOn) {
                     this.musicOn = false;
                     this.sound.release();
                  } else {
                     this.musicOn = true;
                     this.playMusic(5);
                  }

                  this.saveGame();
                  return;
               }

               if (this.menuCursor == 3) {
                  this.menuMax = 5;
                  this.menuMin = 0;
                  this.screenState = 1;
                  this.menuCursor = 0;
                  return;
               }

               if (this.menuCursor == 2) {
                  if (this.textEnabled) {
                     this.textEnabled = false;
                  } else {
                     this.textEnabled = true;
                  }

                  this.saveGame();
               }
            }
         }
      }
   }

   /**
    * Phase 2 needs only the first logo; other phases load the splash images and release that logo.
    */
   private final void loadScreenImages(int phase) {
      try {
         if (phase == 2) {
            this.mgmLogo = Image.createImage("/mgm.png");
            return;
         }

         this.splash = Image.createImage("/robosplash.png");
         this.mgmLogo = null;
         System.gc();
         this.logoImage = Image.createImage("/logo.png");
         this.dbiLogo = Image.createImage("/dbi.png");
      } catch (Throwable e) {
      }
   }

   /**
    * Leaves play for the main menu. It clears the play flags, restarts the menu tune, and marks
    * resources dirty so the next menu paint frees the level graphics. Leaving from level 0 also
    * clears continues.
    */
   private final void resetToMenu() {
      try {
         this.confirmOpen = false;
         this.menuOpen = false;
         this.inGame = false;
         this.levelEnded = false;
         this.gameOver = false;
         if (this.currentLevel == 0) {
            this.continues = 0;
         }

         this.screenState = 1;
         this.bgScroll = 0;
         this.playMusic(5);
         this.resourcesDirty = true;
         if (this.mediaBreakImage != null) {
            return;
         }

         this.mediaBreakImage = Image.createImage("/mediabreak.png");
      } catch (Throwable e) {
      }
   }

   /**
    * Starts the story pages of currentLevel; screenState 0 lets paint and gameTick reach the story
    * branch.
    */
   private final void showStory() {
      this.screenState = 0;
      this.levelEnded = false;
      this.menuOpen = false;
      this.showingStory = true;
      this.storyPage = 0;
   }

   /**
    * Splits str at each delimiter after trimming it, appending one delimiter so the last word is
    * included. Adjacent delimiters give empty words: 'a  b' yields 'a', '' and 'b'. Null or empty
    * input gives an empty Vector. Indices are shorts, so the text must stay within 32767
    * characters.
    */
   final Vector splitWords(String str, char delimiter) {
      Vector words = new Vector();
      if (str != null && str.length() != 0) {
         String text = str.trim();
         if (!text.endsWith(String.valueOf(delimiter))) {
            text = text + delimiter;
         }

         short startIdx = 0;

         for (short nextIdx = (short)text.indexOf(delimiter, startIdx); nextIdx >= 0; nextIdx = (short)text.indexOf(delimiter, startIdx)) {
            words.addElement(text.substring(startIdx, nextIdx));
            startIdx = (short)(nextIdx + 1);
         }

         return words;
      }

      return words;
   }

   /**
    * Greedy word wrap measured with textWidth. A word joins the line while the result still fits
    * maxWidth, and a line always breaks after a word that ends in '.', so each sentence starts a
    * new line. At 10 px per character and 4 per space, 'HELLO WORLD' measures 104. Blank text
    * gives one empty line; null input or any exception gives null.
    */
   final Vector wrapText(int maxWidth, String text) {
      try {
         if (text == null) {
            return null;
         }

         Vector result = new Vector();
         if (text.trim().length() == 0) {
            result.addElement("");
            return result;
         }

         Vector words = this.splitWords(text, ' ');
         StringBuffer line = new StringBuffer();
         line.append((String)words.elementAt(0));
         String lastWord = "";

         for (short i = 1; i < words.size(); i++) {
            String word = (String)words.elementAt(i);
            String lastChar = "";
            if (lastWord.length() > 0) {
               lastChar = lastWord.substring(lastWord.length() - 1, lastWord.length());
            }

            if (this.textWidth(line.toString() + " " + word) <= maxWidth && !lastChar.equals(".")) {
               line.append(" ");
            } else {
               result.addElement(line.toString());
               line.setLength(0);
            }

            line.append(word);
            lastWord = word;
         }

         result.addElement(line.toString());
         result.trimToSize();
         return result;
      } catch (Throwable e) {
         return null;
      }
   }

   private final void layoutStory(String text) {
      this.creditsScroll = 0;
      Vector lines = this.wrapText(172, text);
      int baseLine = 12;
      int offset = 0;
      int lineCount = lines.size();
      this.textLines = new String[lineCount];
      this.lineY = new int[lineCount];
      this.lineHeights = new int[lineCount];

      for (int i = 0; i < lineCount; i++) {
         this.textLines[i] = this.replaceUnderscores((String)lines.elementAt(i));
         this.lineY[i] = baseLine + offset;
         this.lineHeights[i] = 12;
         offset += 11;
      }

      this.textScrollY = 0;
      this.textScrollX = 0;
   }

   private final String replaceUnderscores(String text) {
      return text.replace('_', '.');
   }

   /**
    * Draws the scrolling menu background as two copies side by side, plus the logo, loading the
    * background if it was released. The first menu frame also releases the splash images, pausing
    * for the collector.
    */
   private final void drawBackdrop(Graphics g) {
      this.showLoadBar = false;

      try {
         if (this.menuBackground == null) {
            this.menuBackground = Image.createImage("/menubg.png");
            this.waitMillis(20);
         }
      } catch (Exception e) {
      }

      g.drawImage(this.menuBackground, -this.bgScroll, 0, this.imageAnchor);
      g.drawImage(this.menuBackground, this.menuBackground.getWidth() - this.bgScroll, 0, this.imageAnchor);
      g.drawImage(this.logoImage, 0, 10, this.imageAnchor);
      if (this.splash != null) {
         this.splash = null;
         System.gc();
         this.waitMillis(50);
      }

      if (this.dbiLogo != null) {
         this.dbiLogo = null;
         System.gc();
         this.waitMillis(50);
      }
   }

   private final void drawSplash(Graphics g) {
      try {
         if (this.splash == null) {
            this.splash = Image.createImage("/robosplash.png");
         }

         if (this.dbiLogo == null) {
            this.dbiLogo = Image.createImage("/dbi.png");
         }

         if (this.logoImage == null) {
            this.logoImage = Image.createImage("/logo.png");
         }

         this.waitMillis(50);
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, 176, 220);
         g.drawImage(this.splash, 0, 41, this.imageAnchor);
         g.drawImage(this.logoImage, 0, 1, this.imageAnchor);
         g.drawImage(this.dbiLogo, 27, 181, this.imageAnchor);
      } catch (Throwable e) {
      }
   }

   /**
    * Draws the animated badge beside the selected item at y 95 + 20 * menuCursor and advances its
    * animation.
    */
   private final void drawBadge(Graphics g) {
      int badgeY = 95 + this.menuCursor * 20;
      this.drawFrame(g, this.badgeImage, 4, badgeY, GameData.badgeFrames[this.badgeFrame], 12, 12, false);
      this.badgeFrame++;
      if (this.badgeFrame >= GameData.badgeFrames.length) {
         this.badgeFrame = 0;
      }
   }

   /**
    * Sets up a new game: score, level and health are reset, and continues comes from
    * GameData.startingContinues for the difficulty.
    */
   private final void resetScore() {
      this.score = 0;
      this.levelScore = 0;
      this.currentLevel = 0;
      this.continues = GameData.startingContinues[this.difficulty];
      this.maxHealth = 100;
      this.health = this.maxHealth;
      this.levelVictory = false;
   }

   private final void setLevelIndex(int level) {
      this.currentLevel = level;
   }

   /**
    * Returns the first row whose score value beats strictly, or -1. Against 5000, 4000, 3000,
    * 2000, 1000, a score of 3000 gets row 3, below the existing 3000.
    */
   private final int findHighScoreSlot(int value) {
      for (int i = 0; i < this.highScores.length; i++) {
         if (value > this.highScores[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Flips sound effects, plays effect 2 when turning them on, and saves. It is ignored until the
    * first in-game frame after a level reset.
    */
   private final void toggleSound() {
      if (this.inputReady) {
         if (this.soundOn) {
            this.soundOn = false;
         } else {
            this.soundOn = true;
            this.playEffect(2);
         }

         this.saveGame();
      }
   }

   /**
    * Centres the text on x 88, half of the 176 px screen width, using textWidth.
    */
   private final void drawCenteredText(Graphics g, String text, int y) {
      this.drawText(g, text, 88 - this.textWidth(text) / 2, y);
   }

   /**
    * Writes every persistent value in one record: score, extraSaveValue, level, continues, five
    * score and name pairs, the music, sound and text flags, and difficulty. loadGame reads them in
    * the same order, so the two methods must change together.
    */
   public final void saveGame() {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream outStream = new DataOutputStream(byteStream);
         outStream.writeInt(this.score);
         outStream.writeInt(this.extraSaveValue);
         outStream.writeInt(this.currentLevel);
         outStream.writeInt(this.continues);

         for (int i = 0; i < this.highScores.length; i++) {
            outStream.writeInt(this.highScores[i]);
            outStream.writeUTF(this.highScoreNames[i]);
         }

         outStream.writeBoolean(this.musicOn);
         outStream.writeBoolean(this.soundOn);
         outStream.writeBoolean(this.textEnabled);
         outStream.writeInt(this.difficulty);
         this.writeRecord(byteStream.toByteArray(), "store");
         byteStream.close();
         outStream.close();
      } catch (Throwable e) {
      }
   }

   /**
    * Keeps one record per store: the first save adds it and later saves overwrite record 1. Errors
    * are dropped.
    */
   public final void writeRecord(byte[] data, String storeName) {
      try {
         RecordStore rs = RecordStore.openRecordStore(storeName, true);
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }

         rs.closeRecordStore();
      } catch (Throwable e) {
      }
   }

   /**
    * Returns record 1 of the store, or null when the MIDlet has no record stores or reading fails.
    */
   public final byte[] readRecord(String storeName) {
      try {
         if (RecordStore.listRecordStores() == null) {
            return null;
         }

         RecordStore rs = RecordStore.openRecordStore(storeName, false);
         byte[] data = rs.getRecord(1);
         rs.closeRecordStore();
         return data;
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Restores the values in saveGame's order. With no saved data nothing changes; if reading fails
    * part way, the values read before the failure stay.
    */
   public final void loadGame() {
      try {
         byte[] data = this.readRecord("store");
         if (data == null) {
            return;
         }

         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream inStream = new DataInputStream(byteStream);
         this.score = inStream.readInt();
         this.extraSaveValue = inStream.readInt();
         this.currentLevel = inStream.readInt();
         this.continues = inStream.readInt();

         for (int i = 0; i < this.highScores.length; i++) {
            this.highScores[i] = inStream.readInt();
            this.highScoreNames[i] = inStream.readUTF();
         }

         this.musicOn = inStream.readBoolean();
         this.soundOn = inStream.readBoolean();
         this.textEnabled = inStream.readBoolean();
         this.difficulty = inStream.readInt();
         byteStream.close();
         inStream.close();
      } catch (Throwable e) {
      }
   }

   private final void drawTextScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(-1);
      int lineStep = 14;

      for (int i = 0; i < this.textLines.length; i++) {
         this.drawText(g, this.textLines[i], 3, i * lineStep + 4 + this.creditsScroll * lineStep + 10);
      }
   }

   private final void drawMessageLines(Graphics g, int startY) {
      for (int i = 0; i < this.textLines.length; i++) {
         this.drawText(g, this.textLines[i], 2, startY + i * 13);
      }
   }

   /**
    * Start-up sequence: first logo, sound player, sprites, splash with progress bar, remaining
    * images and table setup; then the main menu, the saved settings and the menu music. The game
    * loop starts when run is scheduled with callSerially and one tick is run directly.
    */
   public final void startGame() {
      try {
         this.showLoadBar = true;
         this.setLoadingPhase(2);
         this.createSound();
         this.loadSprites();
         this.setLoadingPhase(3);
         this.loadImages();
         this.initTable();
         this.loadingPhase = 0;
         this.setScreen(1);
         this.loadGame();
         this.playMusic(5);
         GameMIDlet.display.callSerially(this);
         this.gameTick();
      } catch (Throwable e) {
      }
   }

   /**
    * Yields the thread for up to milliseconds, returning early on a key press; inputSeen is
    * cleared first, so only presses during the wait count.
    */
   private final void waitMillis(int milliseconds) {
      this.inputSeen = false;
      long start = System.currentTimeMillis();

      while (!this.inputSeen && System.currentTimeMillis() < start + milliseconds) {
         Thread.yield();
      }
   }

   /**
    * Called when the canvas is hidden. During a planned transition only the sound stops, and
    * during loading nothing happens. Otherwise held input is cleared and sound stops, and in play
    * or a story a pause is requested.
    */
   @Override
   protected final void hideNotify() {
      if (this.transitioning) {
         this.sound.release();
         return;
      }

      if (this.loadingPhase > 0) {
         return;
      }

      this.clearInput();
      this.levelCompleteDrawn = false;
      this.sound.release();
      if (this.inGame || this.showingStory) {
         this.pauseRequested = true;
      }
   }

   /**
    * Tiles from 0 up to GameData.solidTiles for the level style are solid; empty (-1) and higher
    * values are not.
    */
   private final boolean isSolid(int tile) {
      if (tile >= 0 && tile < GameData.solidTiles[this.levelStyle]) {
         return true;
      }

      return false;
   }

   /**
    * Picks the resting state: 5 in the air, 3 (crouch) after crouched firing (4), 1 when still,
    * and 0 when moving.
    */
   private final void resetAnimation() {
      try {
         this.animStep = 0;
         this.animFrame = 0;
         if (this.onGround) {
            if (this.playerState == 4) {
               this.setState(3, true);
               return;
            }

            if (!this.moveLeft && !this.moveRight) {
               this.setState(1, true);
               return;
            }

            this.setState(0, true);
            return;
         }

         this.setState(5, true);
      } catch (Throwable e) {
      }
   }

   /**
    * Draws digits from the numeric font, using frame 10 for '%', each 6 px wide with a 1 px gap.
    * Any other character makes parseInt throw, which ends the drawing at that point.
    */
   private final void drawNumber(Graphics g, String text, int startX, int startY) {
      try {
         int x = startX;
         int y = startY;
         int charWidth = 6;
         int charHeight = 9;

         for (int i = 0; i < text.length(); i++) {
            int frameIndex;
            if (text.charAt(i) == '%') {
               frameIndex = 10;
            } else {
               frameIndex = Integer.parseInt(text.substring(i, i + 1));
            }

            this.drawFrame(g, this.numericFont, x, y, frameIndex, charWidth, charHeight, false);
            x += charWidth + 1;
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Draws text in the 12 px menu font. Characters are lower-cased and looked up in the glyph
    * string, each advancing 10 px; spaces advance 4 px and characters not in the string are
    * skipped.
    */
   private final void drawText(Graphics g, String text, int startX, int startY) {
      try {
         String lowerText = text.toLowerCase();
         int x = startX;
         int y = startY;
         int glyphW = 12;
         int glyphH = 12;

         for (int c = 0; c < lowerText.length(); c++) {
            if (lowerText.charAt(c) == ' ') {
               x += 4;
            } else {
               int frameIndex = "0123456789abcdefghijklmnopqrstuvwxyz'#2%*7+4()?@.-/#<:,A,=6$\u0010!#'?95".indexOf(lowerText.charAt(c));
               if (frameIndex != -1) {
                  this.drawFrame(g, this.menuFont, x, y, frameIndex, glyphW, glyphH, false);
                  x += glyphW - 2;
               }
            }
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Estimates the width with the same advances as drawText: 4 px per space and 10 px for any
    * other character.
    */
   private final int textWidth(String text) {
      String upperText = text.toUpperCase();

      try {
         int width = 0;

         for (int i = 0; i < upperText.length(); i++) {
            width += this.charWidth(upperText.charAt(i));
         }

         return width;
      } catch (Throwable e) {
         return 0;
      }
   }

   private final int charWidth(char ch) {
      if (ch == ' ') {
         return 4;
      }

      return 10;
   }

   /**
    * Running totals of costTable. The sum restarts after resetIndex (29), so entry 29 holds 0 and
    * entry 30 holds only costTable[30]. Example: entries 0..2 give 8, 14, 22.
    */
   private final void initTable() {
      int len = this.costTable.length;
      this.costCumulative = new int[len];
      int sum = 0;

      for (int i = 0; i < len; i++) {
         sum += this.costTable[i];
         if (i == this.resetIndex) {
            sum = 0;
         }

         this.costCumulative[i] = sum;
      }
   }

   /**
    * Shows one message line, clearing the other two and restarting the 30-tick timer; ignored
    * while the level-end message is locked.
    */
   private final void setMessage(String text) {
      if (this.messageLocked) {
         return;
      }

      this.message2 = null;
      this.message3 = null;
      this.message = text;
      this.messageTime = frameCounter;
   }

   /**
    * Sets the first two lines and restarts the timer. Null or empty arguments are skipped, so the
    * existing line stays. Ignored while locked.
    */
   private final void setTwoMessages(String first, String second) {
      if (this.messageLocked) {
         return;
      }

      if (first != null && !first.equals("")) {
         this.message = first;
      }

      if (second != null && !second.equals("")) {
         this.message2 = second;
      }

      this.messageTime = frameCounter;
   }

   /**
    * Lists, in index order, the alive entities whose position lies from 50 px left of the screen
    * to 50 px past its right edge, and from 75 px above the screen to 6 px below it.
    */
   private final void collectVisible() {
      try {
         int count = 0;

         for (int e = 0; e < this.entityCount; e++) {
            int screenX = this.entityX[e] - this.cameraX;
            int screenY = this.entityY[e] - this.cameraY;
            if (this.entityAlive[e]) {
               if (screenX > -50 && screenX < 226 && screenY > -75 && screenY < 226) {
                  this.visibleEntities[count] = e;
                  count++;
               }
            }
         }

         if (count < this.visibleEntities.length) {
            this.visibleEntities[count] = -1;
         }
      } catch (Throwable e) {
         return;
      }
   }

   private final void addHealth(int amount) {
      this.health += amount;
      if (this.health > this.maxHealth) {
         this.health = this.maxHealth;
      }
   }

   /**
    * Repaints and waits for paint to finish before returning.
    */
   private final void requestRepaint() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * On levels that require clearing enemies, finishes the level once every alive entity is a
    * hostage (type 3) or of type 9, 10 or 11.
    */
   private final void checkLevelEnd() {
      if (!GameData.clearEnemiesToWin[this.currentLevel]) {
         return;
      }

      for (int i = 0; i < this.entityCount; i++) {
         if (this.entityAlive[i]) {
            int type = this.entityType[i];
            if (type != 9 && type != 11 && type != 10 && type != 3) {
               return;
            }
         }
      }

      this.finishLevel();
   }

   /**
    * Shows the level's end message and locks messages; gameTick ends the level 30 ticks later,
    * when the message expires.
    */
   private final void finishLevel() {
      this.setTwoMessages(GameData.levelEndMessages[this.currentLevel], GameData.levelEndMessages2[this.currentLevel]);
      this.messageLocked = true;
   }

   private final void beginLevelComplete() {
      this.playEffect(1);
      this.levelEnded = true;
      this.inGame = false;
      this.levelComplete = true;
      this.requestRepaint();
   }

   /**
    * On level 0 with training text on, shows tutorial pair checkpoint and checkpoint + 1 once the
    * player passes tile column GameData.tutorialTiles[checkpoint / 2], then moves on to the next
    * pair. The last pair (checkpoint 14) shows only while the camera is above y 120, but the
    * checkpoint advances either way.
    */
   private final void showTutorialHint() {
      if (this.textEnabled
         && this.currentLevel == 0
         && this.checkpoint >= 0
         && this.checkpoint <= 14
         && this.playerX > GameData.tutorialTiles[this.checkpoint / 2] * 24) {
         if (this.checkpoint != 14 || this.checkpoint == 14 && this.cameraY < 120) {
            this.setTwoMessages(GameData.tutorialMessages[this.checkpoint], GameData.tutorialMessages[this.checkpoint + 1]);
         }

         this.checkpoint += 2;
      }
   }

   private void createSound() {
      try {
         this.sound = new SoundPlayer(this.soundFiles);
      } catch (Exception e) {
      }
   }

   /**
    * Plays sound index once when sound effects are on.
    */
   public final void playEffect(int index) {
      try {
         if (!this.soundOn) {
            return;
         }

         this.sound.play(index, false, false);
      } catch (Exception e) {
      }
   }

   /**
    * Same call as playEffect, but gated by the music setting.
    */
   public final void playMusic(int index) {
      try {
         if (!this.musicOn) {
            return;
         }

         this.sound.play(index, false, false);
      } catch (Exception e) {
      }
   }

   /**
    * Fills 3 px per health point and outlines the maximum, so a boss with 30 health gets a 90 px
    * outline. The fill is red on the tick a boss was hit.
    */
   private final void drawHealthBar(Graphics g, int x, int y, int value, int maxValue) {
      y -= 5;
      if (value > 0) {
         if (this.lastHitFrame == frameCounter) {
            g.setColor(255, 0, 0);
         } else {
            g.setColor(0, 255, 0);
         }

         g.fillRect(x, y, value * 3, 7);
      }

      g.setColor(0);
      g.drawRect(x, y, maxValue * 3, 7);
   }

   /**
    * Runs one tick per call while holding the canvas lock, then reschedules itself on the
    * display's serial queue, so the next tick runs after any pending repaints.
    */
   public final void run() {
      synchronized (this) {
         this.gameTick();
         GameMIDlet.display.callSerially(this);
      }
   }

   /**
    * Level exits by position: on level 3 between x 1104 and 1152 (tiles 46 to 48) above y 168, on
    * level 5 left of x 192 (8 tiles), and on level 8 right of x 1608 above y 144.
    */
   private final void checkZoneTriggers() {
      if (this.currentLevel == 3 && this.playerX < 1152 && this.playerX > 1104 && this.playerY < 168) {
         this.finishLevel();
         return;
      }

      if (this.currentLevel == 5 && this.playerX < 192) {
         this.finishLevel();
         return;
      }

      if (this.currentLevel == 8 && this.playerX > 1608 && this.playerY < 144) {
         this.finishLevel();
      }
   }

   /**
    * Loads the graphics for targetLevel once loadLevelData has filled usedSprites and
    * doorImageIds. That covers the tileset and background for the style, the crane and type 13
    * sheets on level 7, and the type 14 sheets, bullet and rocket on levels 4 and 9. It also loads
    * lift and arrow sprites when the level has lifts. Each entity type in use gets its body, legs,
    * death and arrested sheets plus type-specific extras. Short sleeps and garbage collections
    * separate the groups.
    */
   private final void loadLevelGraphics(int targetLevel) {
      this.resourcesDirty = true;

      try {
         int style = GameData.levelStyles[targetLevel];
         this.tilesetImage = null;
         this.tilesetImage = Image.createImage("/tilesetstyle" + style + ".png");
         if (style != 0 && style != 2) {
            this.bgImage = Image.createImage("/style1bg.png");
            this.bgSprite = new Sprite(this.bgImage, GameData.bgWidths[0] + 88, GameData.bgHeights[0]);
            this.bgImage = null;
         } else {
            this.bgImage = Image.createImage("/style0bg.png");
            this.bgSprite = new Sprite(this.bgImage, GameData.bgWidths[0] + 88, GameData.bgHeights[0]);
            this.bgImage = null;
         }

         Thread.sleep(20L);
         if (this.currentLevel == 7) {
            this.armImage = Image.createImage("/arm.png");
            this.armSprite = null;
            this.armSprite = new Sprite(this.armImage, 30, 44);
            this.armImage = null;
            this.bodyImages[13] = Image.createImage(GameData.bodyImageNames[13] + ".png");
            this.bodySprites[13] = new Sprite(this.bodyImages[13], GameData.widths[13], GameData.bodyHeights[13]);
            this.bodyImages[13] = null;
            this.deathImages[13] = Image.createImage(GameData.deathImageNames[13] + ".png");
            this.deathSprites[13] = new Sprite(this.deathImages[13], GameData.deathWidths[13], GameData.deathHeights[13]);
            this.deathImages[13] = null;
            this.doorImages[1] = Image.createImage(GameData.doorImageNames[1] + ".png");
            this.clarenceBullet = Image.createImage("/clarencebullet.png");
         } else {
            this.armImage = null;
            this.armSprite = null;
            this.clarenceBullet = null;
         }

         if (this.currentLevel == 4 || this.currentLevel == 9) {
            this.bodyImages[14] = Image.createImage(GameData.bodyImageNames[14] + ".png");
            this.bodySprites[14] = new Sprite(this.bodyImages[14], GameData.widths[14], GameData.bodyHeights[14]);
            this.bodyImages[14] = null;
            this.deathImages[14] = Image.createImage(GameData.deathImageNames[14] + ".png");
            this.deathSprites[14] = new Sprite(this.deathImages[14], GameData.deathWidths[14], GameData.deathHeights[14]);
            this.deathImages[14] = null;
            this.ed209Bullet = Image.createImage("/ed209bullet.png");
            this.rocketImage = Image.createImage("/rocket.png");
         }

         if (this.platformCount > 0) {
            if (style == 2) {
               this.liftImage = Image.createImage("/ocplift.png");
               this.liftSprite = new Sprite(this.liftImage, 24, 24);
            } else {
               this.liftImage = Image.createImage("/lift3.png");
               this.liftSprite = new Sprite(this.liftImage, 36, 24);
            }

            this.liftImage = null;
            this.arrowImage = Image.createImage("/arrow.png");
            this.arrowSprite = new Sprite(this.arrowImage, 11, 21);
            this.arrowImage = null;
         }

         Thread.sleep(30L);
         System.gc();

         for (int i = 0; i < this.bodyImages.length; i++) {
            int used = 0;

            for (int j = 0; j < this.usedSprites.length; j++) {
               if (this.usedSprites[j] == i) {
                  used = 1;
               }
            }

            if (used == 1 && this.bodyImages[i] == null) {
               this.bodyImages[i] = Image.createImage(GameData.bodyImageNames[i] + ".png");
               this.bodySprites[i] = new Sprite(this.bodyImages[i], GameData.widths[i], GameData.bodyHeights[i]);
               this.bodyImages[i] = null;
               // On levels 4 and 9 loadLevelData turns every type 6 into 14, so the type 6 body
               // sprite is released again.
               if ((this.currentLevel == 4 || this.currentLevel == 9) && i == 6) {
                  this.bodySprites[i] = null;
                  System.gc();
                  Thread.sleep(20L);
               }

               if (i == 5) {
                  this.flameImage = Image.createImage("/flame.png");
                  this.flameSprite = new Sprite(this.flameImage, 29, 22);
                  this.flameImage = null;
               }

               if (i == 8) {
                  this.jetFlameImage = Image.createImage("/jetflames.png");
                  this.jetFlameSprite = new Sprite(this.jetFlameImage, 13, 21);
                  this.jetFlameImage = null;
               }

               if (i == 12) {
                  this.wheelImage = Image.createImage("/wheel.png");
                  this.wheelSprite = new Sprite(this.wheelImage, 24, 24);
                  this.wheelImage = null;
                  this.emilBullet = Image.createImage("/emilbullet.png");
               }

               if (GameData.partCount[i] > 1) {
                  this.legImages[i] = Image.createImage(GameData.legImageNames[i] + ".png");
                  this.legSprites[i] = new Sprite(this.legImages[i], GameData.legWidths[i], GameData.legHeights[i][0]);
                  this.legImages[i] = null;
               }

               if (GameData.deathImageNames[i] != null) {
                  this.deathImages[i] = Image.createImage(GameData.deathImageNames[i] + ".png");
                  this.deathSprites[i] = new Sprite(this.deathImages[i], GameData.deathWidths[i], GameData.deathHeights[i]);
                  this.deathImages[i] = null;
               }

               if (GameData.canSurrender[i]) {
                  this.arrestedImages[i] = Image.createImage(GameData.arrestedImageNames[i] + ".png");
                  this.arrestedSprites[i] = new Sprite(this.arrestedImages[i], GameData.arrestedWidths[i], GameData.arrestedHeights[i]);
                  this.arrestedImages[i] = null;
               }
            }

            Thread.sleep(10L);
         }

         System.gc();

         // One door image per entry in doorImageIds; style 0 skips the third.
         for (int i = 0; i < this.doorImageIds.length; i++) {
            if (style != 0 || i != 2) {
               this.doorImages[i] = Image.createImage(GameData.doorImageNames[i] + ".png");
            }
         }
      } catch (Throwable e) {
         return;
      }
   }

   /**
    * Releases the level graphics in groups, asking for garbage collection and pausing between
    * groups; a key press ends the pauses early.
    */
   private final void unloadLevelGraphics() {
      try {
         this.bgSprite = null;
         this.tilesetImage = null;
         if (this.liftSprite != null) {
            this.liftSprite = null;
         }

         if (this.arrowSprite != null) {
            this.arrowSprite = null;
         }

         System.gc();
         this.waitMillis(50);
         if (this.emilBullet != null) {
            this.emilBullet = null;
         }

         if (this.wheelSprite != null) {
            this.wheelSprite = null;
         }

         if (this.flameSprite != null) {
            this.flameSprite = null;
         }

         if (this.jetFlameSprite != null) {
            this.jetFlameSprite = null;
         }

         if (this.rocketImage != null) {
            this.rocketImage = null;
         }

         if (this.ed209Bullet != null) {
            this.ed209Bullet = null;
         }

         System.gc();
         this.waitMillis(50);

         for (int i = 0; i < 15; i++) {
            if (this.doorImages[i] != null) {
               this.doorImages[i] = null;
            }
         }

         System.gc();
         this.waitMillis(50);

         for (int i = 0; i < GameData.bodyImageNames.length; i++) {
            if (this.bodySprites[i] != null) {
               this.bodySprites[i] = null;
            }

            if (this.deathSprites[i] != null) {
               this.deathSprites[i] = null;
            }

            if (this.arrestedSprites[i] != null) {
               this.arrestedSprites[i] = null;
            }
         }

         System.gc();
         this.waitMillis(100);

         for (int i = 0; i < GameData.legImageNames.length - 1; i++) {
            if (this.legSprites[i] != null) {
               this.legSprites[i] = null;
            }
         }

         System.gc();
         this.waitMillis(50);
      } catch (Exception e) {
      }
   }
}
