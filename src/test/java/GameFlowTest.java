import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Starting, continuing, ending and leaving a game. */
public class GameFlowTest {
   RobocopCanvas c;

   @Before
   public void atMenu() throws Exception {
      Game.toMenu();
      c = Game.canvas;
   }

   static void waitInGame() throws Exception {
      assertTrue(Game.waitFor(() -> Game.b("inGame") && Game.frame() > 3, 15000));
   }

   /** Job 3: New Game asks first while continues are left; Yes starts level 0's story, then play. */
   @Test
   public void newGameConfirmsThenStartsLevelZero() throws Exception {
      Game.onDisplay(() -> {
         c.continues = 2;
         c.currentLevel = 4;
         return true;
      });
      Game.keys(53, 53);
      assertEquals(17, c.screenState);
      Game.keys(56, 53);
      assertEquals(16, c.screenState);
      assertEquals(4, c.currentLevel);
      Game.keys(53, 53);
      assertTrue(Game.b("showingStory"));
      assertEquals(0, c.currentLevel);
      assertEquals(GameData.startingContinues[0], c.continues);
      Game.press(35);
      waitInGame();
      assertEquals(60, c.mapWidth);
      assertEquals(100, Game.i("health"));
   }

   /** Job 4: Continue Game is offered only with continues, spends one, clears the score, starts the saved level. */
   @Test
   public void continueSpendsOneAndStartsSavedLevel() throws Exception {
      Game.press(53);
      assertEquals(1, c.menuMax);
      Game.keys(56, 53);
      assertEquals(1, c.screenState);
      Game.onDisplay(() -> {
         c.continues = 2;
         c.currentLevel = 3;
         c.score = 900;
         return true;
      });
      Game.keys(53, 56, 53);
      assertEquals(1, c.continues);
      assertEquals(0, c.score);
      assertTrue(Game.b("showingStory"));
      Game.press(35);
      waitInGame();
      assertEquals(3, c.currentLevel);
      assertEquals(52, c.mapWidth);
   }

   /** Job 13: a level's end text, then Level Complete; a key banks the score, saves and shows the next story. */
   @Test
   public void levelEndBanksScoreAndShowsNextStory() throws Exception {
      Game.play(0);
      Game.placePlayer(53, 5);
      Game.hold(54);
      assertTrue(Game.waitFor(() -> Game.b("messageLocked"), 5000));
      Game.release(54);
      assertEquals(GameData.levelEndMessages[0], Game.get("message"));
      assertTrue(Game.waitFor(() -> Game.b("levelEnded") && Game.b("levelComplete"), 10000));
      assertFalse(Game.b("inGame"));
      int banked = c.score + c.levelScore;
      assertTrue(c.levelScore >= 1000);
      Game.press(35);
      assertEquals(banked, c.score);
      assertEquals(1, c.currentLevel);
      assertTrue(Game.b("showingStory"));
      c.currentLevel = 0;
      c.loadGame();
      assertEquals(1, c.currentLevel);
   }

   /** Job 15: health at 0 plays the death animation, then game over; a qualifying score goes to name entry. */
   @Test
   public void deathLeadsToGameOverAndNameEntry() throws Exception {
      Game.play(0);
      Game.onDisplay(() -> {
         c.score = 6000;
         Game.call("damagePlayer", 150, true, true);
         return true;
      });
      assertTrue(Game.b("playerDead"));
      Game.ticks(2);
      assertTrue(Game.i("deathFrame") > 0);
      assertTrue(Game.waitFor(() -> Game.b("gameOver"), 8000));
      assertTrue(Game.waitFor(() -> c.screenState == 6, 15000));
      assertFalse(Game.b("inGame"));
      assertTrue(c.score >= 6000);
      assertEquals(c.score, c.highScores[0]);
   }

   /** Job 16: finishing level 9 shows the victory page; fire returns to the menu, name entry, and resets progress. */
   @Test
   public void finishingLevelNineShowsVictory() throws Exception {
      Game.play(9);
      Game.onDisplay(() -> {
         c.score = 7000;
         Game.call("damageEntity", Game.entity(14), 100);
         return true;
      });
      assertTrue(Game.waitFor(() -> Game.b("levelEnded"), 10000));
      Game.press(35);
      assertTrue(Game.b("levelVictory"));
      assertEquals(0, c.continues);
      int banked = c.score;
      assertTrue(banked > 7000);
      Game.press(53);
      assertFalse(Game.b("levelVictory"));
      assertEquals(6, c.screenState);
      assertEquals(banked, c.highScores[0]);
      c.loadGame();
      assertEquals(0, c.currentLevel);
      assertEquals(0, c.score);
   }

   /** Job 18: the pause menu stops time, toggles sound, and EXIT asks before leaving to the menu. */
   @Test
   public void pauseMenuStopsTimeAndExitsOnConfirm() throws Exception {
      Game.play(0);
      Game.press(-6);
      assertTrue(c.menuOpen);
      long frame = Game.frame();
      Thread.sleep(1000);
      assertTrue(Math.abs(Game.frame() - frame) <= 1);
      Game.keys(56, 53);
      assertFalse(c.soundOn);
      Game.keys(56, 53);
      assertTrue(Game.b("confirmOpen"));
      Game.press(-7);
      assertFalse(Game.b("confirmOpen"));
      assertTrue(c.menuOpen && Game.b("inGame"));
      Game.keys(53, -6);
      assertEquals(1, c.screenState);
      assertFalse(Game.b("inGame"));
   }

   /** Pause rules: '*' toggles sound in play; hiding the canvas opens the pause menu. */
   @Test
   public void starTogglesSoundAndHidingPauses() throws Exception {
      Game.play(0);
      Game.press(42);
      assertFalse(c.soundOn);
      Game.press(42);
      assertTrue(c.soundOn);
      Display display = Display.getDisplay(Game.midlet);
      Game.onDisplay(() -> {
         display.setCurrent(new Form("away"));
         return true;
      });
      assertTrue(Game.waitFor(() -> !c.isShown(), 5000));
      Game.onDisplay(() -> {
         display.setCurrent(c);
         return true;
      });
      assertTrue(Game.waitFor(() -> c.menuOpen, 5000));
   }

   /** Job 25: # 0 0 7 during play ends the level. */
   @Test
   public void cheatKeysEndTheLevel() throws Exception {
      Game.play(0);
      Game.keys(35, 48, 48, 55);
      assertTrue(Game.b("messageLocked"));
      assertTrue(Game.waitFor(() -> Game.b("levelEnded"), 10000));
   }
}
