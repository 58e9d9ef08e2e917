import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Moving, shooting, pickups and lifts in play (level 0 unless said). */
public class PlayerTest {

   /** Records what paint draws: fills with their colour, HUD images by name, sprites by size and transform. */
   static class Recorder extends Graphics {
      final StringBuilder log = new StringBuilder();
      int rgb;

      public void setColor(int rgb) {
         this.rgb = rgb & 0xffffff;
      }

      public void setColor(int r, int g, int b) {
         setColor(r << 16 | g << 8 | b);
      }

      public void fillRect(int x, int y, int w, int h) {
         log.append(String.format("rect %06x %d,%d;", rgb, x, y));
      }

      public void drawImage(Image img, int x, int y, int anchor) {
         RobocopCanvas c = Game.canvas;
         String n = img == c.numericFont ? "num" : img == c.infinityImage ? "inf" : img == c.weaponsIconsImage ? "icon" : "img";
         log.append(n + " " + x + "," + y + ";");
      }

      public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
         log.append("region " + w + "x" + h + " " + t + " " + x + "," + y + ";");
      }

      public void setClip(int x, int y, int w, int h) {
      }

      public void drawLine(int x1, int y1, int x2, int y2) {
      }

      public Font getFont() {
         return Font.getDefaultFont();
      }
   }

   static String paint() throws Exception {
      final Recorder g = new Recorder();
      Game.onDisplay(() -> {
         Game.canvas.paint(g);
         return true;
      });
      return g.log.toString();
   }

   /** The lift arrow as "transform x,y", or "" when not drawn. */
   static String arrow() throws Exception {
      String log = paint();
      int i = log.indexOf("region 11x21 ");
      return i < 0 ? "" : log.substring(i + 13, log.indexOf(';', i));
   }

   /** The HUD's number-font calls for digits drawn from x, y. */
   static String nums(String digits, int x, int y) {
      String s = "";
      for (int i = 0; i < digits.length(); i++) {
         s += "num " + (x + 7 * i) + "," + (y - 9 * (digits.charAt(i) - '0')) + ";";
      }
      return s;
   }

   /** Waits until check holds, testing it on the display thread between ticks. */
   static void until(final Game.Check check) throws Exception {
      final boolean[] ok = new boolean[1];
      long end = System.currentTimeMillis() + 20000;
      while (!ok[0] && System.currentTimeMillis() < end) {
         Game.onDisplay(() -> ok[0] = check.holds());
         Thread.sleep(10);
      }
      assertTrue("timed out", ok[0]);
   }

   static int x() throws Exception {
      return Game.i("cameraX") + Game.field(RobocopCanvas.class, "screenOffsetX").getInt(null);
   }

   static int feet() throws Exception {
      return Game.i("cameraY") + Game.field(RobocopCanvas.class, "screenOffsetY").getInt(null) + 70;
   }

   /** {player x, feet y, cameraX, cameraY}, read between ticks. */
   static int[] pos() throws Exception {
      final int[] p = new int[4];
      Game.onDisplay(() -> {
         p[0] = x();
         p[1] = feet();
         p[2] = Game.i("cameraX");
         p[3] = Game.i("cameraY");
         return true;
      });
      return p;
   }

   static long last() throws Exception {
      return ((Number) Game.get("lastActionTime")).longValue();
   }

   /** Waits for a shot after tick before; returns the player state, " air" if airborne, and " vx,vy;" of each player shot. */
   static String shot(final long before) throws Exception {
      final StringBuilder s = new StringBuilder();
      until(() -> {
         if (last() == before) {
            return false;
         }
         s.append(Game.i("playerState")).append(Game.b("onGround") ? "" : " air");
         for (int p = 0; p < 20; p++) {
            if (Game.flags("projActive")[p] && Game.ints("projOwner")[p] == -1) {
               s.append(" " + Game.ints("projVelX")[p] + "," + Game.ints("projVelY")[p] + ";");
            }
         }
         return true;
      });
      return s.toString();
   }

   /** Holds key for one shot. */
   static String fire(int key) throws Exception {
      long before = last();
      Game.hold(key);
      String s = shot(before);
      Game.release(key);
      return s;
   }

   static void waitIdle() throws Exception {
      until(() -> Game.i("playerState") == 1 && Game.b("onGround"));
   }

   /** Job 5: 6/left walk with the camera, 7/9/up jump and land, the step blocks and drops at its edge, 8/down crouch, a door holds. */
   @Test
   public void movingWalksJumpsCrouchesAndLands() throws Exception {
      Game.play(0);
      int[] p = pos();
      assertEquals(72, p[0]);
      assertEquals(217, p[1]);
      Game.hold(54);
      Game.ticks(3);
      Game.release(54);
      int[] q = pos();
      assertTrue(q[0] > 72);
      assertEquals(q[0] - p[0], q[2] - p[2]);
      Game.hold(-3);
      Game.ticks(2);
      Game.release(-3);
      p = pos();
      assertTrue(p[0] < q[0] && p[2] < q[2] && Game.b("facingLeft"));
      Game.placePlayer(8, 9);
      Game.hold(-4);
      until(() -> x() == 240);
      Game.ticks(2);
      assertEquals(240, pos()[0]);
      Game.release(-4);
      waitIdle();
      final int[] top = {999};
      Game.press(55);
      Game.hold(-4);
      until(() -> {
         top[0] = Math.min(top[0], feet());
         return feet() == 193 && Game.b("onGround");
      });
      assertEquals(169, top[0]);
      until(() -> feet() == 217 && Game.b("onGround") && x() > 354);
      Game.release(-4);
      waitIdle();
      Game.press(56);
      assertTrue(Game.b("crouching") && Game.i("playerState") == 3);
      Game.press(-2);
      assertFalse(Game.b("crouching"));
      Game.press(-2);
      assertTrue(Game.b("crouching"));
      Game.press(57);
      assertFalse(Game.b("crouching"));
      assertTrue(Game.b("onGround") && Game.i("playerState") == 1);
      Game.placePlayer(22, 5);
      until(() -> Game.b("onGround") && feet() <= 144);
      Game.ticks(3);
      p = pos();
      assertTrue(p[1] > 130 && p[1] <= 144 && Game.b("onGround"));
      waitIdle();
      Game.press(-1);
      assertFalse(Game.b("onGround"));
      assertEquals(5, Game.i("playerState"));
   }

   /** Job 6: fire, 2, 3, 1, crouched and airborne shots fly their ways, hit a rifleman and a door; the default gun fires every 8 ticks. */
   @Test
   public void shootingFiresEveryWayAndHits() throws Exception {
      Game.play(0);
      Game.placePlayer(25, 9);
      Game.ticks(6);
      int r = 0;
      while (Game.ints("entityX")[r] != 28 * 24 + 5) {
         r++;
      }
      final int rifleman = r;
      long before = last();
      Game.hold(53);
      String s = shot(before);
      long t = last();
      assertTrue(s, s.startsWith("2 ") && s.contains(" 1200,0;"));
      until(() -> Game.ints("entityHealth")[rifleman] == 2);
      shot(t);
      Game.release(53);
      assertEquals(8, last() - t);
      s = fire(50);
      assertTrue(s, s.startsWith("6 ") && s.contains(" 0,-1200;"));
      s = fire(51);
      assertTrue(s, s.startsWith("7 ") && s.contains(" 857,-857;") && !Game.b("facingLeft"));
      s = fire(49);
      assertTrue(s, s.startsWith("7 ") && s.contains(" -857,-857;") && Game.b("facingLeft"));
      waitIdle();
      Game.press(56);
      s = fire(53);
      assertTrue(s, s.startsWith("4 ") && s.contains(" -1200,0;"));
      until(() -> Game.ints("doorHealth")[0] == 3);
      Game.press(56);
      Game.press(57);
      s = fire(53);
      assertTrue(s, s.startsWith("8 air") && s.contains(" -1200,0;"));
   }

   /** Job 8: walking over items adds health up to the cap, points and weapons with their ammo; the HUD shows them; no ammo gives back the default gun. */
   @Test
   public void pickupsCollectAndShowInHud() throws Exception {
      final RobocopCanvas c = Game.canvas;
      Game.play(0);
      Game.placePlayer(35, 9);
      Game.onDisplay(() -> {
         Game.flags("entityAlive")[Game.entity(0)] = false;
         Game.call("spawnPickup", 6, 900, 192);
         Game.call("spawnPickup", 1, 1032, 192);
         Game.call("spawnPickup", 3, 1056, 192);
         Game.call("spawnPickup", 5, 1080, 192);
         Game.set("health", 30);
         return true;
      });
      Game.ticks(2);
      String hud = paint();
      assertTrue(hud, hud.contains("rect 787878 2,2;icon 2,2;inf 5,24;num 164,4;"));
      Game.hold(54);
      until(() -> Game.i("weaponType") == 2 && Game.i("ammo") == 20);
      until(() -> Game.i("health") == 50);
      until(() -> c.levelScore == 200);
      until(() -> Game.i("weaponType") == 4 && Game.i("ammo") == 50 && "Laser".equals(Game.get("message")));
      hud = paint();
      assertTrue(hud, hud.contains("rect ff0000 2,2;icon 2,-17;" + nums("50", 5, 24) + nums("200", 152, 4)));
      until(() -> Game.i("health") == 100);
      until(() -> c.levelScore == 700);
      until(() -> Game.i("weaponType") == 3 && Game.i("ammo") == 60);
      Game.release(54);
      Game.onDisplay(() -> {
         Game.set("ammo", 1);
         return true;
      });
      Game.hold(53);
      until(() -> Game.i("weaponType") == 1);
      Game.release(53);
      assertEquals(0, Game.i("ammo"));
      hud = paint();
      assertTrue(hud, hud.contains("rect 787878 2,2;icon 2,2;inf 5,24;"));
   }

   /** Job 11: key 0 sends the lift up with player and camera, then down; the arrow points the next way and bobs; on level 7 the lift turns without stopping. */
   @Test
   public void liftRidesOnKeyZero() throws Exception {
      Game.play(0);
      Game.placePlayer(46, 9);
      Game.ticks(2);
      String a = arrow();
      Game.ticks(1);
      String b = arrow();
      assertTrue(a + " " + b, a.startsWith("0 ") && b.startsWith("0 ") && !a.equals(b));
      Game.press(48);
      assertEquals("", arrow());
      until(() -> !Game.flags("liftMoving")[0]);
      int[] p = pos();
      assertEquals(122, Game.ints("liftY")[0]);
      assertEquals(122, p[1], 1); // 1 px low: the up stop does not pull the camera back
      assertTrue(p[3] < 20);
      assertTrue(arrow().startsWith("3 "));
      Game.press(48);
      until(() -> Game.ints("liftY")[0] > 140 && feet() == Game.ints("liftY")[0]);
      Game.play(7);
      until(() -> Game.flags("liftGoingDown")[0]);
      assertTrue(Game.flags("liftMoving")[0]);
      until(() -> Game.ints("liftY")[0] > 180);
   }

   /** Job 5, landing: falls end with the feet one pixel into the tile; a jump rises through the step's row and lands on it coming down. */
   @Test
   public void landingSnapsFeetOnlyWhileFalling() throws Exception {
      Game.play(0);
      for (int k = 1; k <= 5; k += 2) {
         Game.placePlayer(5, 8);
         final int drop = k;
         Game.onDisplay(() -> {
            Game.set("cameraY", Game.i("cameraY") - drop);
            return true;
         });
         until(() -> Game.b("onGround") && feet() >= 216);
         Game.ticks(2);
         assertEquals(217, pos()[1]);
      }
      Game.placePlayer(11, 9);
      waitIdle();
      final int[] top = {999};
      Game.press(57);
      until(() -> {
         top[0] = Math.min(top[0], feet());
         return top[0] < 193 && Game.b("onGround");
      });
      assertEquals(169, top[0]);
      assertEquals(193, pos()[1]);
   }

   /** Job 11, stops: key 0 is ignored off the lift and while walking; riders cannot walk or jump; a second press turns it back; it stops at the bottom. */
   @Test
   public void liftGuardsReverseAndStop() throws Exception {
      Game.play(0);
      Game.placePlayer(43, 9);
      Game.ticks(2);
      Game.press(48);
      assertFalse(Game.flags("liftMoving")[0]);
      Game.placePlayer(46, 9);
      Game.ticks(2);
      Game.hold(54);
      Game.press(48);
      Game.release(54);
      assertFalse(Game.flags("liftMoving")[0]);
      Game.placePlayer(46, 9);
      waitIdle();
      Game.press(48);
      Game.ticks(3);
      int x = pos()[0];
      Game.hold(54);
      Game.ticks(2);
      Game.release(54);
      Game.press(57);
      assertEquals(x, pos()[0]);
      assertEquals(1, Game.i("playerState"));
      Game.press(48);
      assertTrue(Game.flags("liftGoingDown")[0] && Game.flags("liftMoving")[0]);
      until(() -> !Game.flags("liftMoving")[0]);
      assertEquals(217, Game.ints("liftY")[0]);
      assertEquals(217, pos()[1]);
      assertFalse(Game.b("liftBusy"));
      Game.press(57);
      assertEquals(5, Game.i("playerState"));
   }

   /** Job 8, pickup and ammo rules: standing on or jumping over an item leaves it; a spread volley of three costs one ammo. */
   @Test
   public void pickupsNeedWalkingOnGroundAndSpreadCostsOne() throws Exception {
      Game.play(0);
      Game.placePlayer(39, 9);
      Game.onDisplay(() -> {
         Game.set("health", 50);
         return true;
      });
      Game.ticks(3);
      assertEquals(50, Game.i("health"));
      Game.press(57);
      Game.hold(54);
      until(() -> Game.b("onGround") && feet() == 217 && x() > 1000);
      Game.release(54);
      assertEquals(50, Game.i("health"));
      assertTrue(Game.flags("pickupActive")[0]);
      Game.onDisplay(() -> {
         Game.set("weaponType", 2);
         Game.set("ammo", 20);
         return true;
      });
      String s = fire(53);
      assertTrue(s, s.contains(" 1200,0;") && s.contains(" 1200,300;") && s.contains(" 1200,-300;"));
      assertEquals(19, Game.i("ammo"));
      s = fire(49);
      assertTrue(s, s.contains(" -857,-857;") && s.contains(" -657,-1057;") && s.contains(" -1057,-657;"));
      assertEquals(18, Game.i("ammo"));
   }

   /** Job 6, cooldowns: held up-fire puts 12 px per tick between shots: laser every tick, rapid every 4, spread every 11. */
   @Test
   public void weaponCooldownsSpaceShots() throws Exception {
      Game.play(0);
      Game.placePlayer(25, 9);
      for (final int[] w : new int[][] {{4, 1}, {3, 4}, {2, 11}}) {
         Game.onDisplay(() -> {
            Game.set("weaponType", w[0]);
            Game.set("ammo", 50);
            Arrays.fill(Game.flags("projActive"), false);
            return true;
         });
         final int[] ys = new int[20];
         Game.hold(50);
         until(() -> {
            int n = 0;
            for (int p = 0; p < 20; p++) {
               if (Game.flags("projActive")[p] && Game.ints("projOwner")[p] == -1 && Game.ints("projVelX")[p] == 0) {
                  ys[n++] = -Game.ints("projY")[p];
               }
            }
            Arrays.sort(ys, 0, n);
            return n >= 2;
         });
         Game.release(50);
         assertEquals("weapon " + w[0], 1200 * w[1], ys[1] - ys[0]);
      }
   }
}
