import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The start, the main menu and the screens it opens. */
public class MenusTest {
   RobocopCanvas c;

   @Before
   public void atMenu() throws Exception {
      Game.toMenu();
      c = Game.canvas;
   }

   /** Job 1: the loading screens end in the main menu, whose tune plays; blood red draws red blood. */
   @Test
   public void startEndsInMainMenuWithTune() throws Exception {
      assertEquals(0, c.loadingPhase);
      assertEquals(1, c.screenState);
      assertNotNull(c.menuFont);
      assertNotNull(c.logoImage);
      assertEquals(13, c.sound.samples.length);
      assertArrayEquals(c.sound.samples[5], c.sound.currentData);
      assertEquals(1, Game.midlet.bloodColor);
      assertNotNull(Game.get("bloodSprite"));
   }

   /** Job 2: up and down move the badge and wrap; select opens each entry. */
   @Test
   public void mainMenuWrapsAndOpensEachEntry() throws Exception {
      Game.press(-1);
      assertEquals(5, c.menuCursor);
      Game.press(56);
      assertEquals(0, c.menuCursor);
      int[] screens = {16, 5, 4, 3, 14, 15};
      for (int entry = 0; entry < screens.length; entry++) {
         Game.toMenu();
         for (int i = 0; i < entry; i++) {
            Game.press(-2);
         }
         Game.press(-5);
         assertEquals("entry " + entry, screens[entry], c.screenState);
      }
   }

   /** Job 19: each help entry shows its text page, a key returns, Back leaves. */
   @Test
   public void helpPagesOpenAndReturn() throws Exception {
      Game.keys(56, 56, 53);
      assertEquals(4, c.screenState);
      int[] screens = {7, 8, 9, 10, 12};
      for (int entry = 0; entry < screens.length; entry++) {
         Game.press(53);
         assertEquals(screens[entry], c.screenState);
         assertTrue(c.textLines.length > 1);
         if (entry == 1) {
            assertTrue(String.join(" ", c.textLines).contains("Jump - 7, 9 or D-pad up."));
         }
         Game.press(53);
         assertEquals(4, c.screenState);
         Game.press(56);
      }
      Game.press(53);
      assertEquals(1, c.screenState);
   }

   /** Job 20: Sound, Music and Training Text toggle and are saved at once; music off stops the tune. */
   @Test
   public void optionsToggleAndSave() throws Exception {
      Game.keys(56, 56, 56, 53);
      assertEquals(3, c.screenState);
      Game.press(53);
      assertFalse(c.soundOn);
      Game.keys(56, 53);
      assertFalse(c.musicOn);
      assertNull(c.sound.currentData);
      Game.keys(56, 53);
      assertFalse(c.textEnabled);
      c.soundOn = true;
      c.musicOn = true;
      c.textEnabled = true;
      c.loadGame();
      assertFalse(c.soundOn || c.musicOn || c.textEnabled);
      Game.keys(-1, 53);
      assertTrue(c.musicOn);
      assertArrayEquals(c.sound.samples[5], c.sound.currentData);
      Game.keys(56, 56, 53);
      assertEquals(1, c.screenState);
   }

   /** Job 21: the credits scroll line by line and stop at both ends. */
   @Test
   public void aboutScrollsWithinTheText() throws Exception {
      Game.keys(56, 56, 56, 56, 53);
      assertEquals(14, c.screenState);
      int lines = c.textLines.length;
      assertTrue(lines > 10);
      Game.press(50);
      assertEquals(0, Game.i("creditsScroll"));
      Game.press(56);
      assertEquals(-1, Game.i("creditsScroll"));
      for (int i = 0; i < lines; i++) {
         Game.press(-2);
      }
      assertEquals(-(lines - 10), Game.i("creditsScroll"));
      Game.press(53);
      assertEquals(1, c.screenState);
   }

   /** Job 22, No: the exit question goes back to the menu. */
   @Test
   public void exitNoReturnsToMenu() throws Exception {
      Game.keys(-1, 53);
      assertEquals(15, c.screenState);
      Game.keys(56, 53);
      assertEquals(1, c.screenState);
      assertEquals(0, c.menuCursor);
   }
}
