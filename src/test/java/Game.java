import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Runs the game as a phone would: GameMIDlet started once per test JVM in MicroEmulator,
 * headless, with keys delivered through the emulator's display to the canvas. Private state
 * is read and set by reflection, and changes are made on the display thread between ticks.
 */
final class Game {
   static GameMIDlet midlet;
   static RobocopCanvas canvas;

   interface Check {
      boolean holds() throws Exception;
   }

   /** Starts the game once per test JVM with the "blood: red" property and waits for the main menu. */
   static synchronized RobocopCanvas start() throws Exception {
      if (canvas == null) {
         launch("blood: red\n");
      }
      return canvas;
   }

   /**
    * Starts GameMIDlet in a new emulator, with these application properties (none when null).
    * The game loop of an earlier start keeps running, so this belongs at the end of a test JVM.
    */
   static RobocopCanvas launch(String properties) throws Exception {
      String args = "--rms memory --appclassloader system --quiet ";
      if (properties != null) {
         File jad = File.createTempFile("game", ".jad");
         jad.deleteOnExit();
         FileOutputStream out = new FileOutputStream(jad);
         out.write(properties.getBytes("UTF-8"));
         out.close();
         args += "--propertiesjad " + jad.getAbsolutePath() + " ";
      }
      args += "GameMIDlet";
      org.microemu.app.Headless.main(args.split(" "));
      midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      waitFor(new Check() {
         public boolean holds() throws Exception {
            return field(GameMIDlet.class, "canvas").get(midlet) != null;
         }
      }, 10000);
      canvas = (RobocopCanvas) field(GameMIDlet.class, "canvas").get(midlet);
      waitFor(new Check() {
         public boolean holds() {
            return canvas.loadingPhase == 0 && canvas.screenState == 1;
         }
      }, 20000);
      return canvas;
   }

   static Field field(Class type, String name) throws Exception {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static Object get(String name) throws Exception {
      return field(RobocopCanvas.class, name).get(canvas);
   }

   static int i(String name) throws Exception {
      return ((Number) get(name)).intValue();
   }

   static boolean b(String name) throws Exception {
      return ((Boolean) get(name)).booleanValue();
   }

   static void set(String name, Object value) throws Exception {
      field(RobocopCanvas.class, name).set(canvas, value);
   }

   /** Calls a private canvas method by name and argument count. */
   static Object call(String name, Object... args) throws Exception {
      for (Method m : RobocopCanvas.class.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(canvas, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** Runs r on the display thread, between two ticks of the game loop, and waits for it. */
   static void onDisplay(final Check r) throws Exception {
      final Object lock = new Object();
      final Throwable[] failure = new Throwable[1];
      final boolean[] done = new boolean[1];
      Display.getDisplay(midlet).callSerially(new Runnable() {
         public void run() {
            try {
               r.holds();
            } catch (Throwable e) {
               failure[0] = e;
            }
            synchronized (lock) {
               done[0] = true;
               lock.notifyAll();
            }
         }
      });
      synchronized (lock) {
         long end = System.currentTimeMillis() + 15000;
         while (!done[0] && System.currentTimeMillis() < end) {
            lock.wait(100);
         }
      }
      if (failure[0] != null) {
         throw new RuntimeException(failure[0]);
      }
   }

   /** A key press and release, as the emulator delivers them. */
   static void press(int key) throws Exception {
      hold(key);
      release(key);
   }

   static void hold(int key) throws Exception {
      MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
      flush();
   }

   static void release(int key) throws Exception {
      MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
      flush();
   }

   /** Waits until the display thread has handled every event queued so far. */
   static void flush() throws Exception {
      onDisplay(new Check() {
         public boolean holds() {
            return true;
         }
      });
   }

   static void keys(int... keys) throws Exception {
      for (int key : keys) {
         press(key);
      }
   }

   static boolean waitFor(Check check, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (System.currentTimeMillis() < end) {
         if (check.holds()) {
            return true;
         }
         Thread.sleep(20);
      }
      return check.holds();
   }

   static long frame() throws Exception {
      return field(RobocopCanvas.class, "frameCounter").getLong(null);
   }

   /** Waits until the game loop has run n more ticks. */
   static void ticks(int n) throws Exception {
      final long target = frame() + n;
      waitFor(new Check() {
         public boolean holds() throws Exception {
            return frame() >= target;
         }
      }, n * 400L + 2000);
   }

   /** Back to the main menu with a clean record store and default settings. */
   static void toMenu() throws Exception {
      start();
      onDisplay(new Check() {
         public boolean holds() throws Exception {
            MIDletBridge.getRecordStoreManager().deleteStores();
            set("levelVictory", false);
            set("finalLevelDone", false);
            set("showingStory", false);
            set("playerDead", false);
            set("pauseRequested", false);
            for (int i = 0; i < 5; i++) {
               canvas.highScores[i] = 5000 - 1000 * i;
               canvas.highScoreNames[i] = "AAA";
            }
            canvas.difficulty = 0;
            canvas.menuOpen = false;
            canvas.soundOn = true;
            canvas.musicOn = true;
            canvas.textEnabled = true;
            canvas.score = 0;
            canvas.continues = 0;
            canvas.currentLevel = 0;
            call("resetToMenu");
            canvas.menuCursor = 0;
            canvas.menuMax = 5;
            return true;
         }
      });
   }

   /** From the main menu: PLAY > Continue Game on the given level, through its story into play. */
   static void play(final int level) throws Exception {
      toMenu();
      onDisplay(new Check() {
         public boolean holds() {
            canvas.currentLevel = level;
            canvas.continues = 1;
            return true;
         }
      });
      keys(53, 56, 53);
      for (int page = 0; page < 4 && !b("inGame"); page++) {
         waitFor(new Check() {
            public boolean holds() throws Exception {
               return b("showingStory") || b("inGame");
            }
         }, 5000);
         press(35);
         ticks(1);
      }
      waitFor(new Check() {
         public boolean holds() throws Exception {
            return b("inGame") && frame() > 3;
         }
      }, 10000);
   }

   /** Moves the player so its left edge is at world column col and its feet on row. */
   static void placePlayer(final int col, final int row) throws Exception {
      onDisplay(new Check() {
         public boolean holds() throws Exception {
            int x = col * 24;
            int y = row * 24 + 1 - 70;
            int sx = ((Number) field(RobocopCanvas.class, "screenOffsetX").get(null)).intValue();
            int sy = ((Number) field(RobocopCanvas.class, "screenOffsetY").get(null)).intValue();
            set("cameraX", x - sx);
            set("cameraY", y - sy);
            set("playerX", x);
            set("playerY", y);
            return true;
         }
      });
   }

   /** Index of the first living entity of a type, or -1. */
   static int entity(int type) throws Exception {
      int[] types = (int[]) get("entityType");
      boolean[] alive = (boolean[]) get("entityAlive");
      for (int e = 0; e < types.length; e++) {
         if (alive[e] && types[e] == type) {
            return e;
         }
      }
      return -1;
   }

   static int[] ints(String name) throws Exception {
      return (int[]) get(name);
   }

   static boolean[] flags(String name) throws Exception {
      return (boolean[]) get(name);
   }
}
