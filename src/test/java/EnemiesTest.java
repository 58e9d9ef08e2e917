import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies, surrender, hostages, doors and explosions, and the level specials, in play. */
public class EnemiesTest {
   RobocopCanvas c;

   @BeforeClass
   public static void boot() throws Exception {
      Game.start();
   }

   @Before
   public void canvas() {
      c = Game.canvas;
   }

   @After
   public void restoreRandom() throws Exception {
      random(new Random());
   }

   static void random(final Random r) throws Exception {
      Game.onDisplay(() -> {
         Game.field(RobocopCanvas.class, "random").set(null, r);
         return true;
      });
   }

   /** Every roll of the game's Random returns v. */
   static void fix(final int v) throws Exception {
      random(new Random() {
         public int nextInt() {
            return v;
         }
      });
   }

   /** Holds a key until done holds. */
   static void hold(int key, Game.Check done, long ms) throws Exception {
      Game.hold(key);
      try {
         assertTrue(Game.waitFor(done, ms));
      } finally {
         Game.release(key);
      }
   }

   static void await(Game.Check done, long ms) throws Exception {
      assertTrue(Game.waitFor(done, ms));
   }

   /** Places the player and waits until the visible entity list has been rebuilt. */
   static void put(int col, int row) throws Exception {
      Game.placePlayer(col, row);
      Game.ticks(6);
   }

   /** Places the player dc columns from entity e, feet on row, and waits as put does. */
   static void near(int e, int dc, int row) throws Exception {
      put(col(e) + dc, row);
   }

   static int col(int e) throws Exception {
      return at("entityX", e) / 24;
   }

   static int at(String name, int e) throws Exception {
      return Game.ints(name)[e];
   }

   static boolean is(String name, int e) throws Exception {
      return Game.flags(name)[e];
   }

   static int health() throws Exception {
      return Game.i("health");
   }

   /** Whether a pickup of this type lies at x. */
   static boolean pickup(int type, int x) throws Exception {
      for (int p = 0; p < 20; p++) {
         if (is("pickupActive", p) && at("pickupType", p) == type && at("pickupX", p) == x) {
            return true;
         }
      }
      return false;
   }

   static boolean blast() throws Exception {
      for (boolean on : Game.flags("effectActive")) {
         if (on) {
            return true;
         }
      }
      return false;
   }

   static void text(final boolean on) throws Exception {
      Game.onDisplay(() -> Game.canvas.textEnabled = on);
   }

   /** The HUD pixel inside the health bar, and frameCounter % 8, from a real paint. */
   static int[] hud() throws Exception {
      final int[] r = new int[2];
      Game.onDisplay(() -> {
         Image img = Image.createImage(176, 220);
         Game.canvas.paint(img.getGraphics());
         img.getRGB(r, 0, 1, 80, 3, 1, 1);
         r[0] &= 0xFFFFFF;
         r[1] = (int) (Game.frame() % 8);
         return true;
      });
      return r;
   }

   /** Job 7: a rifleman's shot costs 5, the bar blinks red below 50, a kill scores, dies, drops a pickup. */
   @Test
   public void enemyShotHurtsAndKillScores() throws Exception {
      Game.play(1);
      fix(0);
      final int e = Game.entity(1);
      Game.placePlayer(col(e) - 5, 9);
      await(() -> health() < 100, 15000);
      assertEquals(95, health());
      Game.onDisplay(() -> {
         Game.set("health", 45);
         return true;
      });
      for (int k = 0; k < 8; k++) {
         int[] p = hud();
         assertEquals("frame % 8 = " + p[1], p[1] < 4 ? 0xFF0000 : 0, p[0]);
         Game.ticks(1);
      }
      int x = at("entityX", e);
      hold(-5, () -> at("entityState", e) == 2, 10000);
      assertEquals(100, c.levelScore);
      assertTrue(is("entityAlive", e));
      assertTrue(pickup(3, x + 10));
      await(() -> !is("entityAlive", e), 3000);
   }

   /** Job 9: a hit enemy surrenders (hint on level 0), walking over it arrests it, a surrendered one shot dies for nothing. */
   @Test
   public void surrenderArrestAndSurrenderedKill() throws Exception {
      Game.play(0);
      fix(1);
      final int a = Game.entity(1);
      near(a, -3, 9);
      hold(-5, () -> is("entityArrested", a), 5000);
      assertEquals("Walk over an enemy ", Game.get("message"));
      assertEquals("to arrest them", Game.get("message2"));
      hold(-4, () -> !is("entityAlive", a), 5000);
      assertEquals(500, c.levelScore);
      assertEquals("Criminal arrested!", Game.get("message"));
      final int b = Game.entity(1);
      near(b, -3, 9);
      hold(-5, () -> is("entityArrested", b), 5000);
      assertNotEquals("Walk over an enemy ", Game.get("message"));
      hold(-5, () -> at("entityState", b) == 2, 5000);
      assertEquals(500, c.levelScore);
   }

   /** Job 10: a freed hostage gives 1000, a +100 health pickup and the count left; the third ends level 2. */
   @Test
   public void hostagesFreedUntilCountEndsLevel() throws Exception {
      Game.play(2);
      for (int k = 0; k < 3; k++) {
         final int e = Game.entity(3);
         near(e, -1, (at("entityY", e) + 64) / 24);
         hold(-4, () -> !is("entityAlive", e), 5000);
         assertEquals(1000 * (k + 1), c.levelScore);
         if (k < 2) {
            assertEquals("HOSTAGES LEFT: " + (2 - k), Game.get("message"));
            assertTrue(pickup(1, at("entityX", e)));
         }
      }
      assertTrue(Game.b("messageLocked"));
      assertEquals("All hostages", Game.get("message"));
      await(() -> Game.b("levelComplete"), 15000);
   }

   /** Job 12: a barrel takes 3 shots, explodes, hurts the player by 5 and kills a flame machine, which explodes; a steel door never breaks. */
   @Test
   public void doorsTakeShotsAndBarrelExplodes() throws Exception {
      Game.play(8);
      fix(0);
      final int f = Game.entity(5);
      final int door = at("doorX", 0);
      put(door / 24 - 2, 13);
      hold(-5, () -> at("doorHealth", 0) == 1, 5000);
      assertTrue(is("doorAlive", 0));
      await(() -> at("entityX", f) < door + 48, 10000);
      int h = health();
      hold(-5, () -> !is("doorAlive", 0), 5000);
      assertTrue(blast());
      assertFalse(is("entityAlive", f));
      assertNotEquals(2, at("entityState", f));
      assertEquals(200, c.levelScore);
      assertEquals(h - 5, health());
      Game.play(2);
      Game.placePlayer(at("doorX", 1) / 24 - 4, 6);
      Game.hold(-5);
      Game.ticks(20);
      Game.release(-5);
      assertTrue(is("doorAlive", 1));
      assertEquals(999, at("doorHealth", 1));
   }

   /** Job 14: training hints by column only with the text on; the level 4 manager can't be hurt; the level 7 arm's load explodes; level 5 faces left. */
   @Test
   public void levelSpecials() throws Exception {
      Game.play(0);
      text(false);
      hold(-4, () -> Game.i("playerX") > 100, 5000);
      assertNull(Game.get("message"));
      text(true);
      hold(-4, () -> Game.get("message") != null, 3000);
      assertEquals("Walk: 4 or 6", Game.get("message"));
      assertEquals("or the d-pad", Game.get("message2"));
      Game.placePlayer(12, 8);
      hold(-4, () -> Game.i("checkpoint") == 4, 3000);
      assertEquals("Jump: 7 9 or up", Game.get("message"));

      Game.play(4);
      int m = Game.entity(14);
      near(m, -3, 9);
      hold(-5, () -> "Directive 4 - ".equals(Game.get("message")), 5000);
      assertEquals("cannot arrest ", Game.get("message2"));
      assertEquals(20, at("entityHealth", m));
      assertTrue(is("entityAlive", m));

      Game.play(7);
      Game.placePlayer(10, 15);
      await(() -> Game.i("loadX") != -100, 5000);
      Game.placePlayer(4, 15);
      await(() -> Game.b("loadFalling"), 5000);
      int h = health();
      await(() -> Game.i("loadX") == -50, 5000);
      assertTrue(blast());
      assertEquals(h - 5, health());

      Game.play(5);
      assertTrue(Game.b("facingLeft"));
   }

   /** Jobs 7, 12 rules: damage is GameData.damage of the owner: flame contact 1 a tick, the truck's own bullet (type 5) 6. */
   @Test
   public void damageFollowsOwnerType() throws Exception {
      Game.play(1);
      fix(0);
      Game.placePlayer(col(Game.entity(5)) - 2, 9);
      await(() -> health() < 100, 5000);
      assertEquals(99, health());
      final int t = Game.entity(12);
      Game.placePlayer(col(t) - 3, 9);
      final int[] type = {-1};
      await(() -> {
         for (int p = 0; p < 20; p++) {
            if (is("projActive", p) && at("projOwner", p) == t) {
               type[0] = at("projType", p);
               return true;
            }
         }
         return false;
      }, 10000);
      int h = health();
      assertEquals(5, type[0]);
      await(() -> health() < h, 5000);
      assertEquals(h - 6, health());
   }

   /** Job 9 rules: with every roll a surrender, a walker gives up (no hint off level 0) and dies for 0; a gunman in cover never does and scores 100. */
   @Test
   public void surrenderOnlyForSurrenderTypes() throws Exception {
      Game.play(2);
      fix(1);
      final int w = Game.entity(6);
      final int g = Game.entity(4);
      near(w, -3, 11);
      hold(-5, () -> is("entityArrested", w), 5000);
      assertNull(Game.get("message"));
      hold(-5, () -> at("entityState", w) == 2, 5000);
      assertEquals(0, c.levelScore);
      near(g, -4, 11);
      hold(-5, () -> at("entityState", g) == 2, 8000);
      assertEquals(100, c.levelScore);
   }

   /** Jobs 7, 13: with the other enemies gone, a player who takes the level's last item, walks up to the truck, the patrol robot or the gang leader, stands and fires, beats it with health left. */
   @Test
   public void bossesFallToStandingFire() throws Exception {
      // level, boss type, column of the last item, floor row, fire key
      int[][] fights = {{1, 12, 39, 9, -5}, {4, 7, 84, 9, -5}, {7, 13, 22, 15, 51}};
      for (int[] f : fights) {
         Game.play(f[0]);
         final int b = Game.entity(f[1]);
         Game.onDisplay(() -> {
            boolean[] alive = Game.flags("entityAlive");
            for (int e = 0; e < alive.length; e++) {
               alive[e] = e == b;
            }
            return true;
         });
         put(f[2], f[3]);
         hold(54, () -> at("entityX", b) - Game.i("playerX") < 100, 10000);
         hold(f[4], () -> Game.b("messageLocked") || health() <= 0, 90000);
         assertEquals(GameData.levelEndMessages[f[0]], Game.get("message"));
         assertTrue(health() > 0);
      }
   }

   /** Job 7, 10 rules on level 4: a gunman aims, a hostage (count -1) frees with no count or end, a drone flies, a hover robot bobs, the robot keeps its distance, shoots for 10 and its rocket bursts on the player. */
   @Test
   public void typesActAsGiven() throws Exception {
      Game.play(4);
      fix(0);
      final int s = Game.entity(3);
      int x = at("entityX", s);
      near(s, -1, 9);
      assertEquals(6, at("entityFacing", Game.entity(0)));
      hold(-4, () -> !is("entityAlive", s), 3000);
      assertEquals(1000, c.levelScore);
      assertNull(Game.get("message"));
      assertFalse(Game.b("messageLocked"));
      assertTrue(pickup(1, x));

      int d = Game.entity(8);
      near(d, -2, 9);
      x = at("entityX", d);
      int y = at("entityY", d);
      Game.ticks(3);
      assertNotEquals(x, at("entityX", d));
      assertEquals(y, at("entityY", d));

      int v = Game.entity(9);
      near(v, -2, 9);
      x = at("entityX", v);
      y = at("entityY", v);
      Game.ticks(2);
      assertNotEquals(y, at("entityY", v));
      assertEquals(x, at("entityX", v));

      final int r = Game.entity(7);
      Game.placePlayer(col(r) - 2, 9);
      await(() -> at("entityState", r) == 9, 5000);
      await(() -> at("entityX", r) - Game.i("playerX") >= 72, 5000);
      int h = health();
      await(() -> health() < h, 10000);
      assertEquals(h - 10, health());
      await(() -> Game.b("rocketActive"), 10000);
      await(() -> !Game.b("rocketActive"), 5000);
      assertTrue(Game.i("rocketX") + 11 > Game.i("playerX"));
      assertTrue(blast());
   }
}
