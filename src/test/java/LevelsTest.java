/*
 * Drives the game through the shared Game harness to check every level's data and the rule that
 * ends each level. The graphics test reloads each level on the display thread and checks its
 * tiles, images and the sprite cells that every animation frame reaches. The ending tests start a
 * level with Game.play, then kill a boss, walk into an exit zone or clear the enemies, and expect
 * that level's two end messages. The @Before method returns to the main menu before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.Test;

/** The ten levels of /maps.bin and the rule each one ends by. */
public class LevelsTest {
   RobocopCanvas c;

   @Before
   public void atMenu() throws Exception {
      Game.toMenu();
      c = Game.canvas;
   }

   /**
    * Reads the named Sprite array field and returns the raw frame count of the sprite at index
    * type.
    */
   static int frames(String sheet, int type) throws Exception {
      return ((Sprite[]) Game.get(sheet))[type].getRawFrameCount();
   }

   /** Every level loads from /maps.bin with all its images, and every frame its entities reach has a cell. */
   @Test
   public void everyLevelLoadsWithItsGraphics() throws Exception {
      for (int level = 0; level < 10; level++) {
         final int l = level;
         // The load and the check run in one display-thread call, so the level's graphics are
         // still present while check inspects them.
         Game.onDisplay(() -> {
            c.currentLevel = l;
            Game.call("unloadLevelGraphics");
            Game.call("initArrays");
            Game.call("loadLevelData", l);
            Game.call("loadLevelGraphics", l);
            check(l);
            return true;
         });
      }
   }

   /** Runs on the display thread right after the load, before a menu paint frees the level graphics. */
   void check(int l) throws Exception {
      byte[][] tiles = (byte[][]) Game.get("tiles");
      assertTrue(c.mapWidth >= 10 && c.mapHeight >= 10);
      for (int col = 0; col < c.mapWidth; col++) {
         // Each bottom-row tile must lie in the range 0 to solidTiles of the level's style, which
         // is the range the assertion treats as solid.
         assertTrue("solid bottom row", tiles[col][c.mapHeight - 1] >= 0 && tiles[col][c.mapHeight - 1] < GameData.solidTiles[GameData.levelStyles[l]]);
      }
      assertNotNull(Game.get("tilesetImage"));
      assertNotNull(Game.get("bgSprite"));
      if (c.platformCount > 0) {
         assertNotNull(Game.get("arrowSprite"));
      }
      Object[] doors = (Object[]) Game.get("doorImages");
      for (int slot = 0; slot < ((byte[]) Game.get("doorImageIds")).length; slot++) {
         // Door image slot 2 may be empty only when the level's style is 0.
         assertTrue(doors[slot] != null || slot == 2 && GameData.levelStyles[l] == 0);
      }
      int[] types = Game.ints("entityType");
      assertTrue("level " + l + " has entities", types.length > 0);
      for (int e = 0; e < types.length; e++) {
         int t = types[e];
         String at = "level " + l + " entity " + e + " type " + t;
         // Type 4 has no body sheet of its own and is checked against sheet 0's frame count.
         int cells = frames("bodySprites", t == 4 ? 0 : t);
         for (int state = 0; state < GameData.animFrames[t].length; state++) {
            for (int f : GameData.animFrames[t][state]) {
               // Frame values of 99 or more are checked as 9 against the height table, so f = 120
               // needs frameHeights[t] to have at least 10 entries.
               int frame = f >= 99 ? 9 : f;
               assertTrue(at, frame < GameData.frameHeights[t].length);
               // Type 5 is checked against flameOffsets, a death state with a death image against
               // the death sheet, a two-part type's body and leg indices through partOffsets, and
               // any other non-death frame against the body sheet.
               if (t == 5) {
                  assertTrue(at, f < GameData.flameOffsets.length);
               } else if (state == 2 && GameData.deathImageNames[t] != null) {
                  assertTrue(at, f < frames("deathSprites", t));
               } else if (GameData.partCount[t] == 2) {
                  assertTrue(at, GameData.partOffsets[t][f][0] < cells && GameData.partOffsets[t][f][1] < frames("legSprites", t));
               } else if (state != 2) {
                  assertTrue(at, frame < cells);
               }
            }
         }
         if (GameData.canSurrender[t]) {
            assertNotNull(at, ((Sprite[]) Game.get("arrestedSprites"))[t]);
         }
      }
   }

   /**
    * Deals 100 damage to the entity that Game.entity returns for this type.
    */
   static void kill(int type) throws Exception {
      Game.onDisplay(() -> {
         Game.call("damageEntity", Game.entity(type), 100);
         return true;
      });
   }

   /**
    * Waits up to 5 seconds for the message lock, then compares both message lines with the level's
    * end texts.
    */
   static void ends(int level) throws Exception {
      assertTrue("level " + level, Game.waitFor(() -> Game.b("messageLocked"), 5000));
      assertEquals(GameData.levelEndMessages[level], Game.get("message"));
      assertEquals(GameData.levelEndMessages2[level], Game.get("message2"));
   }

   /** Killing the truck (level 1), the patrol robot (level 4) or the gang leader (level 7) ends that level. */
   @Test
   public void bossesEndTheirLevels() throws Exception {
      Game.play(1);
      // Level 1 must have no entity of type 2.
      assertEquals(-1, Game.entity(2));
      kill(12);
      ends(1);
      Game.play(4);
      assertEquals(14, Game.ints("entityType")[19]);
      kill(7);
      ends(4);
      Game.play(7);
      assertEquals(13, Game.ints("entityType")[0]);
      kill(13);
      ends(7);
   }

   /**
    * Starts the level, puts the player on the given tile and holds the key for 8 ticks.
    */
   static void walk(int level, int col, int row, int key) throws Exception {
      Game.play(level);
      Game.placePlayer(col, row);
      Game.hold(key);
      Game.ticks(8);
      Game.release(key);
   }

   /** Levels 3, 5 and 8 end by walking into their exit zones; standing there is not enough. */
   @Test
   public void exitZonesEndTheirLevels() throws Exception {
      Game.play(3);
      Game.placePlayer(46, 8);
      // Four ticks standing in the zone must not lock a message; only walking right ends level 3.
      Game.ticks(4);
      assertFalse(Game.b("messageLocked"));
      Game.hold(54);
      ends(3);
      Game.release(54);
      walk(5, 9, 9, 52);
      ends(5);
      walk(8, 66, 7, 54);
      ends(8);
   }

   /** Level 6 ends when every enemy is gone, turrets and hostages aside, also when the last one is arrested. */
   @Test
   public void clearingLevelSixEndsItEvenByArrest() throws Exception {
      Game.play(6);
      int[] types = Game.ints("entityType");
      int last = -1;
      for (int e = 0; e < types.length; e++) {
         int t = types[e];
         // Turrets, hostages and types 9 and 10 do not count, so only the other types must be
         // cleared.
         if (t != 3 && t != 9 && t != 10 && t != 11) {
            // Every counted enemy except the last is removed, and the level must still be running
            // after each one.
            if (last != -1) {
               final int victim = last;
               Game.onDisplay(() -> {
                  Game.call("killEntity", victim, false);
                  Game.flags("entityAlive")[victim] = false;
                  return true;
               });
               assertFalse(Game.b("messageLocked"));
            }
            last = e;
         }
      }
      final int arrested = last;
      Game.onDisplay(() -> {
         Game.flags("entityArrested")[arrested] = true;
         return true;
      });
      // Converts the enemy's pixel x to a column, so x = 534 gives (534 - 30) / 24 = 21.
      Game.placePlayer((Game.ints("entityX")[arrested] - 30) / 24, 11);
      Game.hold(54);
      // The arrest message may already have been replaced by the end message, so either state is
      // accepted.
      assertTrue(Game.waitFor(() -> "Criminal arrested!".equals(Game.get("message")) || Game.b("messageLocked"), 5000));
      Game.release(54);
      ends(6);
   }
}
