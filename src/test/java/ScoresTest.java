/*
 * Drives the running game through key presses and direct calls on its canvas to check the high
 * score table, name entry, saving to and loading from the "store" record store, sound playback and
 * text layout. The helpers read internal state through the Game test bridge, and the steps that
 * change canvas fields run inside Game.onDisplay, alongside the game loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** High scores and name entry, saving to the record store, and sound. */
public class ScoresTest {
   /**
    * The starting high score table: a score that beats none of these entries leaves it as it is.
    */
   static final int[] TABLE = {5000, 4000, 3000, 2000, 1000};
   RobocopCanvas c;

   @Before
   public void atMenu() throws Exception {
      // Every test starts from the main menu, so the key sequences below count menu rows from the
      // same place.
      Game.toMenu();
      c = Game.canvas;
   }

   /**
    * Holds one string per name place, in the same order as the places on screen.
    */
   String[] name() throws Exception {
      return (String[]) Game.get("nameChars");
   }

   boolean playerShot() throws Exception {
      // Scans the first 20 projectile slots; an owner of -1 marks a shot fired by the player.
      for (int i = 0; i < 20; i++) {
         if (Game.flags("projActive")[i] && Game.ints("projOwner")[i] == -1) {
            return true;
         }
      }
      return false;
   }

   /** Job 17: HIGH SCORE shows the table; a game-over score goes to name entry, is named, saved, then shown. */
   @Test
   public void gameOverScoreIsNamedAndSaved() throws Exception {
      // '8' then '5' opens HIGH SCORE (state 5), and '5' again returns to state 1.
      Game.keys(56, 53);
      assertEquals(5, c.screenState);
      Game.press(53);
      assertEquals(1, c.screenState);
      Game.play(0);
      Game.onDisplay(() -> {
         c.score = 4000;
         c.levelScore = 500;
         // Damage of 999 ends the game, so recordScore runs and a score of 4500 sends play to name
         // entry (state 6).
         Game.call("damagePlayer", 999, false, false);
         return true;
      });
      assertTrue(Game.waitFor(() -> c.screenState == 6, 20000));
      assertEquals("A", name()[0]);
      // '6' turns A into B, '5' twice confirms B and A, then '4' gives '_' and '5' ends entry.
      Game.keys(54, 53, 53, 52, 53);
      assertEquals(5, c.screenState);
      // The recorded 4500 is score 4000 plus levelScore 500, and it beats 4000 for slot 1.
      assertArrayEquals(new int[]{5000, 4500, 4000, 3000, 2000}, c.highScores);
      assertEquals("BA_", c.highScoreNames[1]);
      Game.onDisplay(() -> {
         // Overwriting the name and reloading proves that finishing name entry saved "BA_" to the
         // store.
         c.highScoreNames[1] = "ZZZ";
         c.loadGame();
         return true;
      });
      assertEquals("BA_", c.highScoreNames[1]);
   }

   /** Job 23: an Options save keeps score, level, continues, high scores and settings in "store"; loadGame reads them back. */
   @Test
   public void savedStateIsReadBack() throws Exception {
      Game.onDisplay(() -> {
         c.score = 1234;
         c.currentLevel = 3;
         c.continues = 2;
         c.highScores[0] = 9000;
         c.highScoreNames[4] = "XYZ";
         c.musicOn = false;
         c.textEnabled = false;
         c.difficulty = 2;
         return true;
      });
      // Three presses of '8' reach Options, the first '5' opens it and the second switches sound
      // off, which saves.
      Game.keys(56, 56, 56, 53, 53);
      assertFalse(c.soundOn);
      // The save creates exactly one record store, named "store".
      assertArrayEquals(new String[]{"store"}, RecordStore.listRecordStores());
      Game.onDisplay(() -> {
         c.score = c.currentLevel = c.continues = c.difficulty = 0;
         c.highScores[0] = 1;
         c.highScoreNames[4] = "AAA";
         c.soundOn = c.musicOn = c.textEnabled = true;
         c.loadGame();
         return true;
      });
      assertEquals(1234, c.score);
      assertEquals(3, c.currentLevel);
      assertEquals(2, c.continues);
      assertEquals(9000, c.highScores[0]);
      assertEquals("XYZ", c.highScoreNames[4]);
      assertFalse(c.soundOn || c.musicOn || c.textEnabled);
      assertEquals(2, c.difficulty);
   }

   /** Job 24: a shot plays its clip, '*' silences effects, hiding the canvas releases the sound and pauses; CONTINUE resumes. */
   @Test
   public void effectsFollowSettingAndHideReleases() throws Exception {
      Game.play(0);
      final byte[][] s = c.sound.samples;
      // '*' (key 42) toggles sound effects.
      Game.press(42);
      assertFalse(c.soundOn);
      byte[] before = c.sound.currentData;
      Game.hold(53);
      assertTrue(Game.waitFor(() -> playerShot(), 3000));
      Game.release(53);
      // With effects off, firing must not replace whatever clip was current before.
      assertSame(before, c.sound.currentData);
      Game.press(42);
      // Switching effects back on plays clip 2 at once; the ticks let it pass before the shot clip
      // 11 is awaited.
      assertSame(s[2], c.sound.currentData);
      Game.ticks(10);
      Game.hold(53);
      assertTrue(Game.waitFor(() -> c.sound.currentData == s[11], 5000));
      Game.release(53);
      Display d = Display.getDisplay(Game.midlet);
      // Showing another screen calls hideNotify, which drops the current clip.
      d.setCurrent(new Form("away"));
      assertTrue(Game.waitFor(() -> c.sound.currentData == null, 3000));
      d.setCurrent(c);
      // On return the game shows its menu as a pause; '5' picks CONTINUE and closes it.
      assertTrue(Game.waitFor(() -> c.isShown() && c.menuOpen, 5000));
      Game.press(53);
      assertFalse(c.menuOpen);
   }

   /** Job 24 rules: clips load whole, in soundFiles order; each setting silences only its kind; bad indexes and repeated hides are harmless. */
   @Test
   public void soundRules() throws Exception {
      String[] files = (String[]) Game.get("soundFiles");
      final byte[][] s = c.sound.samples;
      for (int i = 0; i < files.length; i++) {
         InputStream in = getClass().getResourceAsStream("/" + files[i]);
         // available() sizes these short resources; the long tune below uses readAllBytes to check
         // that SoundPlayer reads a stream longer than 20000 bytes completely.
         byte[] want = new byte[in.available()];
         in.read(want);
         assertArrayEquals(files[i], want, s[i]);
      }
      byte[] tune = getClass().getResourceAsStream("/LongTune.mid").readAllBytes();
      assertTrue(tune.length > 20000);
      assertArrayEquals(tune, new SoundPlayer(new String[] {"/LongTune.mid"}).samples[0]);
      Game.onDisplay(() -> {
         // At the menu clip 5 is current, so each later assertion shows whether a call replaced
         // it.
         assertSame(s[5], c.sound.currentData);
         c.soundOn = false;
         // soundOn only blocks effects: the effect is ignored, but the music call below still
         // plays clip 1.
         c.playEffect(0);
         assertSame(s[5], c.sound.currentData);
         c.playMusic(1);
         assertSame(s[1], c.sound.currentData);
         c.soundOn = true;
         c.musicOn = false;
         c.playMusic(3);
         assertSame(s[1], c.sound.currentData);
         c.playEffect(4);
         assertSame(s[4], c.sound.currentData);
         // Indexes -1 and 13 are ignored and leave clip 4 current.
         c.sound.play(-1, false, false);
         c.sound.play(13, false, false);
         assertSame(s[4], c.sound.currentData);
         c.hideNotify();
         // A second hideNotify with nothing playing must not throw.
         c.hideNotify();
         assertNull(c.sound.currentData);
         return true;
      });
   }

   /** Job 17 rules: only a strict beat gets a slot; entries below shift down and the last drops off. */
   @Test
   public void highScoreSlotAndShift() throws Exception {
      Game.onDisplay(() -> {
         // Slots come from strict beats: 5000 ties slot 0 and lands in 1, 1001 beats only 1000,
         // and 1000 or 0 gets -1.
         int[] values = {5001, 5000, 1001, 1000, 0};
         int[] slots = {0, 1, 4, -1, -1};
         for (int i = 0; i < 5; i++) {
            assertEquals("" + values[i], slots[i], Game.call("findHighScoreSlot", values[i]));
            c.highScoreNames[i] = "N" + i;
         }
         c.score = 1000;
         // A score of 1000 earns no slot, so it goes straight to the table (state 5) and nothing
         // changes.
         Game.call("recordScore");
         assertEquals(5, c.screenState);
         assertArrayEquals(TABLE, c.highScores);
         c.score = 6000;
         Game.call("recordScore");
         assertEquals(6, c.screenState);
         assertEquals(0, Game.i("newScoreSlot"));
         assertArrayEquals(new int[]{6000, 5000, 4000, 3000, 2000}, c.highScores);
         // Entries shift down and N4 drops off. Slot 0 keeps "N0" until the player enters a new
         // name.
         assertArrayEquals(new String[]{"N0", "N0", "N1", "N2", "N3"}, c.highScoreNames);
         return true;
      });
   }

   /** Job 17 rules: letters wrap both ways, '-' on the first place is ignored, '-' steps back, '_' fills a place. */
   @Test
   public void nameEntryEdges() throws Exception {
      Game.onDisplay(() -> {
         // 4500 lands in slot 1, between 5000 and 4000.
         c.score = 4500;
         Game.call("recordScore");
         return true;
      });
      assertEquals(6, c.screenState);
      // Two presses of '4' from "A" give '-', and '5' ignores it on the first place.
      Game.keys(52, 52);
      assertEquals("-", name()[0]);
      Game.press(53);
      assertEquals(0, Game.i("nameCursor"));
      Game.press(54);
      assertEquals("A", name()[0]);
      Game.keys(52, 53);
      assertEquals(1, Game.i("nameCursor"));
      // '-' confirmed on the third place steps back to place 1 and leaves the third place empty.
      Game.keys(54, 53, 52, 52, 53);
      assertEquals(1, Game.i("nameCursor"));
      assertArrayEquals(new String[]{"_", "-", ""}, name());
      // Three presses of '6' turn '-' into 'C', then two presses of '5' confirm 'C' and the
      // default 'A'.
      Game.keys(54, 54, 54, 53, 53);
      assertEquals(5, c.screenState);
      assertEquals("_CA", c.highScoreNames[1]);
   }

   /** Text layout rules: sentence breaks, over-wide words, null and blank text, empty words. */
   @Test
   public void wrapAndSplit() throws Exception {
      // Breaks after the sentence end, so "EF" starts a new line.
      assertEquals(Arrays.asList("AB CD.", "EF"), c.wrapText(64, "AB CD. EF"));
      assertEquals(Arrays.asList("AB CD"), c.wrapText(44, "AB CD"));
      // A word wider than the line is not split; it gets a line of its own.
      assertEquals(Arrays.asList("AB", "ABCDEFG", "CD"), c.wrapText(30, "AB ABCDEFG CD"));
      assertNull(c.wrapText(50, null));
      assertEquals(Arrays.asList(""), c.wrapText(50, "   "));
      // Pieces are trimmed and an empty middle piece is kept, but a trailing empty piece is
      // dropped, and null gives an empty Vector.
      assertEquals(Arrays.asList("a", "", "b"), c.splitWords(" a,,b ", ','));
      assertEquals(Arrays.asList("a", "b"), c.splitWords("a,b,", ','));
      assertEquals(new Vector(), c.splitWords(null, ','));
   }

   /** Job 23 rules: no store reads as null, a resave overwrites the one record, a short record loads up to the break. */
   @Test
   public void missingAndDamagedRecords() throws Exception {
      Game.onDisplay(() -> {
         assertNull(c.readRecord("store"));
         c.score = 77;
         // With no store, loadGame leaves the fields in memory as they are.
         c.loadGame();
         assertEquals(77, c.score);
         // A record in another store must not make "store" readable.
         c.writeRecord(new byte[]{1}, "other");
         assertNull(c.readRecord("store"));
         c.currentLevel = 4;
         c.continues = 3;
         c.highScores[0] = 7000;
         c.saveGame();
         c.score = 11;
         // Saving twice still leaves a single record, because the save overwrites it.
         c.saveGame();
         RecordStore rs = RecordStore.openRecordStore("store", false);
         assertEquals(1, rs.getNumRecords());
         rs.closeRecordStore();
         byte[] data = c.readRecord("store");
         // Cuts the record to 23 bytes: the fields stored before the cut load, and later ones such
         // as highScoreNames[0] keep their values in memory.
         c.writeRecord(Arrays.copyOf(data, 23), "store");
         c.score = c.currentLevel = c.continues = 0;
         c.highScores[0] = 5000;
         c.highScoreNames[0] = "OLD";
         c.loadGame();
         assertEquals(11, c.score);
         assertEquals(4, c.currentLevel);
         assertEquals(3, c.continues);
         assertEquals(7000, c.highScores[0]);
         assertEquals("OLD", c.highScoreNames[0]);
         assertEquals(4000, c.highScores[1]);
         return true;
      });
   }
}
