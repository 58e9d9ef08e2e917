import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** What GameMIDlet hands the canvas at start, and how the game ends. Each start leaves a loop running, so this class runs alone. */
public class StartPropertiesTest {
   /** Job 1: the "blood" property reaches the canvas as 1 (red), 2 (green) or -1 (absent, no blood sprite). */
   @Test
   public void bloodPropertyPicksTheBloodColour() throws Exception {
      Game.start();
      assertEquals(1, Game.midlet.bloodColor);
      assertNotNull(Game.get("bloodSprite"));
      Game.launch("blood: green\n");
      assertEquals(2, Game.midlet.bloodColor);
      assertNotNull(Game.get("bloodSprite"));
      Game.launch(null);
      assertEquals(-1, Game.midlet.bloodColor);
      assertNull(Game.get("bloodSprite"));
   }

   /** Job 22: EXIT > Yes shows the splash, then the MIDlet ends. */
   @Test
   public void exitYesShowsSplashThenEnds() throws Exception {
      Game.toMenu();
      Game.keys(-1, 53);
      assertEquals(15, Game.canvas.screenState);
      MIDletBridge.getMIDletAccess(Game.midlet).getDisplayAccess().keyPressed(53);
      assertTrue(Game.waitFor(() -> Game.canvas.loadingPhase == 3, 5000));
      assertTrue(Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet, 10000));
   }
}
