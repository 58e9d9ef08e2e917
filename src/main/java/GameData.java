/**
 * Tables read by the canvas. Entity tables are indexed by entity type 0..14: 0 gunman (aims in
 * eight directions), 1 rifleman (level shot), 2 grenadier (diagonal shot up), 3 hostage, 4 gunman
 * in cover (drawn with type 0's sheet), 5 flame machine, 6 walker (legs and body), 7 patrol
 * robot, 8 drone, 9 hover robot, 10 ceiling turret, 11 angled turret, 12 armoured truck, 13 gang
 * leader on the lift, 14 manager on level 4 and the final boss on level 9. Level tables are
 * indexed by level 0..9 and style tables by level style 0..2. Image names get ".png" appended.
 */
final class GameData {
   static final int[] widths = new int[]{40, 40, 40, 32, 40, 48, 66, 72, 40, 40, 32, 32, 136, 48, 48};
   static final int[] heights = new int[]{64, 64, 64, 64, 64, 48, 64, 64, 32, 32, 24, 24, 64, 64, 64};
   /**
    * Cell height of each body sheet; a walker's body is its top part only.
    */
   static final int[] bodyHeights = new int[]{64, 64, 64, 64, 64, 48, 36, 64, 32, 32, 24, 24, 52, 64, 64};
   /**
    * [type][frame]. The truck is drawn 12 pixels above its box so its wheels stand on the floor.
    */
   static final int[][] frameHeights = new int[][]{
      {64, 64, 64, 64, 64, 64, 64, 64, 64, 64},
      {64, 64, 64, 64},
      {64, 64, 64, 64},
      {64},
      {64, 64, 64, 64, 64, 64, 64, 64, 64, 64},
      {48, 48},
      {36, 36, 36, 36, 36},
      {64, 64, 64, 64},
      {32, 32},
      {32, 32},
      {24, 24},
      {24, 24},
      {76, 76},
      {64, 64, 64, 64},
      {64, 64, 64, 64}
   };
   /**
    * [type][state][step]. 99 and 100 pick the firing and aiming frame of the current facing, -99
    * draws nothing. State 2 steps are frames of the death sheet. The flame machine's values index
    * flameOffsets. The canvas fires the truck at steps 4, 6, 8 and 10 of any state and the robot
    * at steps 2, 8 and 14 of state 1, so the truck's loop ends before step 4 and each boss
    * attack is one or two shots.
    */
   static final int[][][] animFrames = new int[][][]{
      {{100}, {100, 99, 100, 99, 100, 99, 100}, {0, 1, 2, 3}, {100, 100, 100, 100, 100, 100, 100, 100}},
      {{0}, {0, 1, 1, 1, 2, 1, 0}, {0, 1, 2, 3}},
      {{0}, {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2}, {0, 1, 2, 3}},
      {{0}, {0}, {0}},
      {{100}, {100, 99, 100}, {0, 1, 2, 3}, {100, 100, 100, 100, 100, 100, 100, 100}},
      {{0, 1}, {0, 1}, {0}},
      {{1, 2}, {3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, {0, 1, 2, 3}, {0}, {0}, {4, 4, 4, 4, 4, 4, 4, 4, 4, 4}, {0}},
      {{0}, {0, 0, 1}, {0}, {0}, {0}, {0}, {0}, {0}, {2, 3}, {3, 2}},
      {{0}, {0, 0, 0, 1, 1}, {0}},
      {{0}, {0, 1, 1}, {0}},
      {{0}, {1, 1, 1}, {0}},
      {{0}, {0, 1, 0, 1, 0, 1, 0}, {0}},
      {{0, 1, 0, 1}, {0, 0, 0, 0, 1, 0, 1}, {0}},
      {{0}, {0, 0, 0, 0, 0, 0, 1, 0, 0, 1}, {0, 1, 2, 3}, {0}, {0}, {0, 0, 0, 0, 0, 0, 1}},
      {{0}, {0, 0, 0, 0, 1, 0}, {0, 1, 2, 3}}
   };
   /**
    * 2 draws legs and body; only the walker has legs.
    */
   static final int[] partCount = new int[]{1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1};
   /**
    * Walker: per frame {bodyFrame, legFrame, bodyOffX, bodyOffY, legOffX, legOffY}. Gunman in
    * cover: per facing {offX, offY}.
    */
   static final int[][][] partOffsets = new int[][][]{
      null,
      null,
      null,
      null,
      {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
      null,
      {{0, 0, -13, 0, 0, 36}, {0, 1, -13, 0, 0, 36}, {0, 2, -13, 0, 0, 36}, {1, 0, -13, 0, 0, 36}, {1, 0, -13, 0, 0, 36}},
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null
   };
   /**
    * Leg cells of type t are legWidths[t] x legHeights[t][0].
    */
   static final int[] legWidths = new int[]{40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40};
   static final int[][] legHeights = new int[][]{{28}, {28}, {28}, {28}, {28}, {28}, {28, 28, 28}, {28}, {28}, {28}, {28}, {28}, {28}, {28}, {28}};
   static final String[] legImageNames = new String[]{null, null, null, null, null, null, "/walkerlegs", null, null, null, null, null, null, null, null};
   static final String[] bodyImageNames = new String[]{
      "/gunman",
      "/rifleman",
      "/grenadier",
      "/hostage",
      "/covergunman",
      "/flamemachine",
      "/walkerbody",
      "/patrolrobot",
      "/drone",
      "/hoverrobot",
      "/ceilingturret",
      "/angledturret",
      "/truck",
      "/gangleader",
      "/manager"
   };
   /**
    * null: no death sheet; machines explode instead.
    */
   static final String[] deathImageNames = new String[]{
      "/gunmandeath", "/riflemandeath", "/grenadierdeath", null, "/covergunmandeath", null, "/walkerdeath", null, null, null, null, null, null, "/gangleaderdeath", "/managerdeath"
   };
   static final int[] deathWidths = new int[]{48, 48, 48, 48, 48, 48, 66, 48, 48, 48, 48, 48, 48, 48, 48};
   static final int[] deathHeights = new int[]{64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64};
   static final int[][] deathFrameHeights = new int[][]{
      {64, 64, 64, 64}, {64, 64, 64, 64}, {64, 64, 64, 64}, {64}, {64, 64, 64, 64}, {64}, {64, 64, 64, 64}, {64}, {64}, {64}, {64}, {64}, {64}, {64, 64, 64, 64}, {64, 64, 64, 64}
   };
   static final int[] deathSlide = new int[]{2, 2, 2, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0};
   static final String[] arrestedImageNames = new String[]{
      "/gunmanarrested", "/riflemanarrested", "/grenadierarrested", null, null, null, "/walkerarrested", null, null, null, null, null, null, null, null
   };
   static final int[] arrestedWidths = new int[]{40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40};
   static final int[] arrestedHeights = new int[]{48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48};
   static final boolean[] canSurrender = new boolean[]{true, true, true, false, false, false, true, false, false, false, false, false, false, false, false};
   static final boolean[] facesPlayer = new boolean[]{true, false, false, false, true, false, false, false, false, false, false, false, false, false, false};
   /**
    * Ticks between attacks, -1 for types that never fire.
    */
   static final int[] fireDelays = new int[]{30, 30, 40, -1, 30, -1, 35, 50, 30, 25, 30, 30, 40, 30, 30};
   /**
    * Projectile type of each entity's shot: 0 bullet, 3 leader's bullet, 4 robot bullet, 5 truck
    * bullet.
    */
   static final int[] bulletTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 5, 3, 0};
   /**
    * Damage of one enemy shot by its owner's type; the flame machine's is per tick of contact.
    */
   static final int[] damage = new int[]{5, 5, 5, 0, 5, 1, 6, 10, 5, 5, 5, 5, 6, 8, 8};
   static final int[] enemyHealth = new int[]{3, 3, 3, 1, 2, 5, 3, 25, 3, 3, 4, 4, 30, 15, 20};
   static final int[] killScore = new int[]{100, 100, 150, 0, 100, 200, 150, 2000, 200, 200, 150, 150, 3000, 3000, 5000};
   static final int[] levelStyles = new int[]{0, 1, 0, 1, 2, 0, 1, 2, 1, 2};
   /**
    * Player screen x; level 5 is walked leftwards, so its player stands further right.
    */
   static final int[] playerStartX = new int[]{47, 47, 47, 47, 47, 110, 47, 47, 47, 47};
   /**
    * Hostages to free to end the level, -1 when freeing them does not end it.
    */
   static final int[] hostageCounts = new int[]{1, -1, 3, -1, -1, -1, -1, -1, -1, -1};
   static final boolean[] clearEnemiesToWin = new boolean[]{false, false, false, false, false, false, true, false, false, false};
   static final String[] levelEndMessages = new String[]{
      "Training done", "Truck destroyed", "All hostages", "You got out", "Robot destroyed", "You reached", "The lab is", "Gang leader", "You found", "It is over"
   };
   static final String[] levelEndMessages2 = new String[]{
      "Well done", "Road is clear", "are safe", "of the tower", "Office is safe", "the car", "clean", "is down", "the exit", "City is safe"
   };
   static final String[][] storyPages = new String[][]{
      {"Training day. Walk, jump and shoot your way along the course. Take the lift to the top floor and free the hostage."},
      {"A gang holds the harbour road. Their armoured truck guards it. Stop the truck."},
      {"Three hostages are held in the old factory. Find them all and set them free."},
      {"The gang hides in a tower block. Take the lift up and leave by the top floor exit."},
      {"A patrol robot runs wild at head office. Managers walk the halls. Do not harm them.", "Destroy the robot."},
      {"The gang got away to the docks. Fight your way back west to your car."},
      {"The gang cooks drugs in a lab under the market. Every last one of them must go."},
      {"The gang leader hides in the steel works and rides a lift. Mind the crane. Bring him down."},
      {"The gang hideout is in the hills. Climb to the upper path and find the exit."},
      {"The man behind the gang waits on the top floor. End this."}
   };
   static final int[] parallax = new int[]{2, 2, 2};
   /**
    * Background panels repeat every bgWidths x bgHeights pixels. The sheet's cell is (bgWidths[0]
    * + 88) x bgHeights[0].
    */
   static final int[] bgWidths = new int[]{88, 88, 88};
   static final int[] bgHeights = new int[]{220, 220, 220};
   static final int[] bgRows = new int[]{1, 2, 1};
   /**
    * Tiles 0 up to this count are solid in each style.
    */
   static final int[] solidTiles = new int[]{30, 30, 30};
   /**
    * Player states: 0 walk, 1 idle, 2 fire, 3 crouch, 4 crouch fire, 5 jump, 6 fire up, 7 fire up
    * diagonally, 8 fire in the air. Steps index playerFrames[state].
    */
   static final int[][] playerAnimations = new int[][]{{0, 1, 2, 3}, {0}, {0, 1}, {0}, {0, 1}, {0}, {0, 1}, {0, 1}, {0, 1}};
   /**
    * [state][frame] = {topFrame, bottomFrame, topX, topY, bottomX, bottomY}.
    */
   static final int[][][] playerFrames = new int[][][]{
      {{0, 0, 0, 0, 0, 35}, {0, 1, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}, {0, 1, 0, 0, 0, 35}},
      {{0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}},
      {{1, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}},
      {{2, 3, 0, 23, 0, 35}, {2, 3, 0, 23, 0, 35}, {2, 3, 0, 23, 0, 35}, {2, 3, 0, 23, 0, 35}},
      {{1, 3, 0, 23, 0, 35}, {2, 3, 0, 23, 0, 35}, {2, 3, 0, 23, 0, 35}, {2, 3, 0, 23, 0, 35}},
      {{0, 2, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}},
      {{3, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}},
      {{3, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}, {0, 0, 0, 0, 0, 35}},
      {{1, 2, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}, {0, 2, 0, 0, 0, 35}}
   };
   /**
    * One death cell per tick; each cell is drawn lower by 70 minus its height, so the body sinks.
    */
   static final int[] playerDeathFrames = new int[]{0, 1, 2, 3, 4, 5, 5, 5, 5, 5};
   static final int[] playerDeathHeights = new int[]{70, 60, 50, 40, 30, 20};
   /**
    * Door types: 0 wooden door (shows frame 1 once hit), 1 steel door, 2 explosive barrel.
    */
   static final int[] doorWidths = new int[]{24, 24, 24};
   static final int[] doorHeights = new int[]{72, 72, 48};
   static final int[] doorHitPoints = new int[]{4, 999, 3};
   static final String[] doorImageNames = new String[]{"/door", "/steeldoor", "/barrel"};
   static final String[] pickupMessages = new String[]{"Health +20", "Health +100", "Points +200", "Points +500", "Laser", "Rapid fire", "Spread shot"};
   /**
    * Frames per projectile type; only the grenade's (type 1) is read, 4 being a full turn.
    */
   static final int[] projectileFrames = new int[]{1, 4, 1, 1, 1, 1};
   static final int[] explosionFrames = new int[]{0, 1, 2, 3, 3};
   /**
    * [0] the explosion cell height, [1] the blast box height.
    */
   static final int[] explosionHeights = new int[]{48, 48};
   static final int[] flameOffsets = new int[]{14, 16};
   static final int[] badgeFrames = new int[]{0, 1, 2, 3, 2, 1};
   /**
    * Muzzle offsets for facings 3, 4 and 5 (aiming down).
    */
   static final int[] muzzleX = new int[]{-8, 0, 8};
   static final int[] muzzleY = new int[]{20, 28, 20};
   static final int[] altMuzzleX = new int[]{-8, 0, 8};
   static final int[] altMuzzleY = new int[]{14, 22, 14};
   static final int[] startingContinues = new int[]{3};
   /**
    * Level 0: the column each training stage starts at, and two hint lines per stage.
    */
   static final int[] tutorialTiles = new int[]{4, 10, 16, 24, 30, 38, 44, 50};
   static final String[] tutorialMessages = new String[]{
      "Walk: 4 or 6",
      "or the d-pad",
      "Jump: 7 9 or up",
      "to climb steps",
      "Shoot: 5 or fire",
      "at the enemy",
      "Crouch: 8 or down",
      "to duck shots",
      "Shoot up: 2",
      "diagonal: 1 or 3",
      "Walk over items",
      "to pick them up",
      "Stand on the lift",
      "press 0 to ride",
      "Walk into hostage",
      "to set them free"
   };
}
