/*
 * Plays one zone of a tile game on a byte grid laid out row by row, where index r * cols + c is
 * column c of row r. showAndStart builds a fresh zone or restores a saved one, then starts a
 * GameLoop and this canvas's own thread. Keys move and shoot on the caller's thread while run
 * steps the monsters on a timer, and both work under the canvas lock. Clearing the zone, losing
 * the last life or a soft-right exit ends run, and finish writes the outcome into SaveData before
 * the title is shown. Kills, lives lost and the play state are static, so they outlast each
 * canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The game screen: a zone, a grid of walls and monsters played tile by tile
public class GameCanvas2 extends Canvas implements Runnable {
   // tile codes
   static final byte FLOOR = 0;
   static final byte WALL = 1;
   static final byte MONSTER = 2;
   static final byte PLAYER = 3;
   // progressState
   static final int PLAYING = 0;
   static final int CLEARED = 1;
   static final int LOST = 2;

   static final int LIVES = 3;
   static final int TILE = 11;
   // length of the death tune, ms
   static final int DEATH_TUNE = 1500;
   // up, right, down, left
   static final int[] DX = {0, 1, 0, -1};
   static final int[] DY = {-1, 0, 1, 0};
   static final int[] MOVE_KEYS = {KEY_NUM2, KEY_NUM6, KEY_NUM8, KEY_NUM4};

   // sounds: the zone tunes, the menu tune, the shot, the death
   static int musicTrackCount = 2;
   /**
    * Filled lazily by playSound: indices below musicTrackCount are the zone tunes, then come the
    * menu tune, the shot (musicTrackCount + 1) and the death (musicTrackCount + 2).
    */
   private static SoundPlayer[] sounds = new SoundPlayer[musicTrackCount + 3];
   static int maxLevel = 5;
   /**
    * These are static, so kills and lives lost carry into the next zone's new canvas; the records
    * branch of finish sets kills back to zero.
    */
   static int monstersKilledTotal;
   static byte livesLost;
   static int progressState;
   static boolean flying;
   static boolean invincible;
   static boolean debugMode;

   int soundEvent = -1;
   boolean playerDead;
   boolean leaving;
   byte[] grid;
   int cols;
   int rows;
   int top;
   int playerPos;
   int facing;
   // the tile under the player
   byte under;
   Thread thread;

   public GameCanvas2() {
      setFullScreenMode(true);
      // For example, a 176 by 208 screen with a 14-pixel font gives 16 columns, top 16 and (208 -
      // 16) / 11 = 17 rows; leftover pixels stay unused.
      this.top = MainMenuCanvas.font.getHeight() + 2;
      this.cols = getWidth() / TILE;
      this.rows = (getHeight() - this.top) / TILE;
   }

   final void showAndStart() {
      progressState = PLAYING;
      // CONTINUE brings back the zone that was left
      if (SaveData.menuMode != 1 || !restoreZone()) {
         buildZone();
      }
      // The grid is ready before the canvas shows, since paint reads it directly.
      Display.getDisplay(MainMidlet.instance).setCurrent(this);
      new GameLoop(this);
      this.thread = new Thread(this);
      this.thread.start();
   }

   static void playSound(int i) {
      if (SaveData.musicOn) {
         if (sounds[i] == null) {
            sounds[i] = new SoundPlayer("/s" + i + ".mid");
         }
         sounds[i].play();
      }
   }

   static void stopAllMusic() {
      SoundPlayer.stopCurrent();
   }

   // with sound off a death pauses the game as long as the death tune
   final void sleepIfMuted() {
      if (!SaveData.musicOn) {
         pause(DEATH_TUNE);
      }
   }

   // a score in two bytes, high byte first
   static byte[] encodeWord(int value) {
      // Keeps the low 16 bits, so 300 gives {1, 44}; decodeWord masks each byte to 0-255, so
      // decodeWord(1, 44) is 256 + 44 = 300 and a stored -56 reads back as 200.
      return new byte[] {(byte) (value >> 8), (byte) value};
   }

   static int decodeWord(byte high, byte low) {
      return (high & 0xFF) << 8 | (low & 0xFF);
   }

   private static void pause(long ms) {
      try {
         Thread.sleep(ms);
      } catch (Exception e) {
      }
   }

   private final int zoneTune() {
      // With two tracks, zone 1 plays tune 0, zone 2 tune 1 and zone 3 tune 0 again.
      return (SaveData.zone - 1) % musicTrackCount;
   }

   // ms between two monster steps
   private final int pace() {
      // This gives 950 ms in zone 1, down to 350 ms in zone 5.
      return 1100 - 150 * SaveData.zone;
   }

   // Builds the zone from its number: walls, the player, and monsters that grow with the zone
   private final void buildZone() {
      byte[] g = new byte[this.cols * this.rows];
      for (int r = 0; r < this.rows; r++) {
         for (int c = 0; c < this.cols; c++) {
            if (r == 0 || c == 0 || r == this.rows - 1 || c == this.cols - 1) {
               g[r * this.cols + c] = WALL;
            }
         }
      }
      // a wall across every fourth row, with a gap that moves with the zone
      for (int r = 4; r < this.rows - 3; r += 4) {
         // gap runs from 2 to cols - 4, so both open columns fall inside the wall's span of
         // columns 2 to cols - 3. For example, with 16 columns in zone 1, row 4 gives 2 + 9 % 11 =
         // 11, which opens columns 11 and 12.
         int gap = 2 + (SaveData.zone * 5 + r) % (this.cols - 5);
         for (int c = 2; c < this.cols - 2; c++) {
            if (c < gap || c > gap + 1) {
               g[r * this.cols + c] = WALL;
            }
         }
      }
      // Zone z places 2 + z monsters, so zone 1 has three. With 16 columns the first one lands at
      // row 1 + 0 and column 1 + (0 + 3) % 14 = 4.
      for (int i = 0; i < 2 + SaveData.zone; i++) {
         int p = (1 + i * 3 % (this.rows / 2)) * this.cols + 1 + (i * 7 + SaveData.zone * 3) % (this.cols - 2);
         // A taken spot slides forward to the next floor tile, possibly into a later row.
         while (g[p] != FLOOR) {
            p++;
         }
         g[p] = MONSTER;
      }
      this.playerPos = (this.rows - 2) * this.cols + this.cols / 2;
      g[this.playerPos] = PLAYER;
      this.facing = 0;
      this.under = FLOOR;
      this.grid = g;
   }

   // Rebuilds the grid saved from index 10 of the save; false when there is none
   private final boolean restoreZone() {
      byte[] saved = new byte[SaveData.bufferSize - 10];
      System.arraycopy(SaveData.saveBuffer, 10, saved, 0, saved.length);
      byte[] tiles = SaveData.runLengthDecode(saved);
      // A grid saved at other screen dimensions is refused, and showAndStart builds a fresh zone
      // instead.
      if (tiles.length != this.cols * this.rows) {
         return false;
      }
      for (int i = 0; i < tiles.length; i++) {
         if (tiles[i] == PLAYER) {
            this.playerPos = i;
         }
      }
      this.facing = 0;
      this.under = FLOOR;
      this.grid = tiles;
      return true;
   }

   private static void clearSavedZone() {
      // Clearing first means a shorter grid saved later leaves no bytes of a longer one behind.
      for (int i = 10; i < SaveData.bufferSize; i++) {
         SaveData.saveBuffer[i] = 0;
      }
   }

   /**
    * Counts MONSTER tiles; when at is given, it also stores their indices in grid order, so at
    * must be able to hold that many. Passing null only counts.
    */
   private final int monstersLeft(int[] at) {
      int n = 0;
      for (int i = 0; i < this.grid.length; i++) {
         if (this.grid[i] == MONSTER) {
            if (at != null) {
               at[n] = i;
            }
            n++;
         }
      }
      return n;
   }

   protected final void keyPressed(int keyCode) {
      synchronized (this) {
         // Keys are dropped during a death, after leaving is asked for, and once the zone is won
         // or lost.
         if (this.playerDead || this.leaving || progressState != PLAYING) {
            return;
         }
         if (keyCode == SaveData.keySoftRight) {
            this.leaving = true;
         }
         // keys as the menu reads them
         byte[] arrows = {SaveData.keyUp, SaveData.keyRight, SaveData.keyDown, SaveData.keyLeft};
         // d follows DX/DY order, so the number key and the arrow at the same index agree:
         // KEY_NUM4 and left both give d = 3.
         for (int d = 0; d < 4; d++) {
            if (keyCode == MOVE_KEYS[d] || keyCode == arrows[d]) {
               move(d);
            }
         }
         if (keyCode == KEY_NUM5 || keyCode == SaveData.keySelect || keyCode == SaveData.keySoftLeft) {
            shoot();
         }
      }
      repaint();
   }

   // Turns the player and steps one tile; flying, walls don't stop it
   private final void move(int dir) {
      this.facing = dir;
      int r = this.playerPos / this.cols + DY[dir];
      int c = this.playerPos % this.cols + DX[dir];
      if (r < 0 || c < 0 || r >= this.rows || c >= this.cols) {
         return;
      }
      int target = r * this.cols + c;
      byte tile = this.grid[target];
      // Flying onto a wall stores WALL in under and leaves FLOOR behind; the next step puts the
      // WALL back. A monster tile always blocks the step.
      if (tile == FLOOR || tile == WALL && flying) {
         this.grid[this.playerPos] = this.under;
         this.under = tile;
         this.grid[target] = PLAYER;
         this.playerPos = target;
      }
   }

   // Kills the first monster in the facing line, unless a wall stands between
   private final void shoot() {
      int r = this.playerPos / this.cols;
      int c = this.playerPos % this.cols;
      while (true) {
         r += DY[this.facing];
         c += DX[this.facing];
         if (r < 0 || c < 0 || r >= this.rows || c >= this.cols || this.grid[r * this.cols + c] == WALL) {
            return;
         }
         if (this.grid[r * this.cols + c] == MONSTER) {
            this.grid[r * this.cols + c] = FLOOR;
            monstersKilledTotal++;
            this.soundEvent = musicTrackCount + 1;
            if (monstersLeft(null) == 0) {
               progressState = CLEARED;
            }
            return;
         }
      }
   }

   // Each monster steps toward the player, the longer way first; one that reaches it kills it
   private final void stepMonsters() {
      // Positions are taken before any monster moves, so a monster stepping onto a later index
      // isn't moved twice in one pass.
      int[] at = new int[this.grid.length];
      int n = monstersLeft(at);
      int pr = this.playerPos / this.cols;
      int pc = this.playerPos % this.cols;
      for (int k = 0; k < n; k++) {
         int p = at[k];
         int dr = pr - p / this.cols;
         int dc = pc - p % this.cols;
         int down = (dr > 0 ? 1 : dr < 0 ? -1 : 0) * this.cols;
         int side = dc > 0 ? 1 : dc < 0 ? -1 : 0;
         // For example, with a monster at row 2, column 5 and the player at row 9, column 7, dr =
         // 7 and dc = 2, so it tries a row down first, then a column right. Ties try the row
         // first.
         boolean rowFirst = Math.abs(dr) >= Math.abs(dc);
         if (!stepMonster(p, rowFirst ? down : side)) {
            stepMonster(p, rowFirst ? side : down);
         }
      }
   }

   private final boolean stepMonster(int p, int step) {
      if (step == 0) {
         return false;
      }
      // Reaching the player returns true even when invincible, so the monster stays put and
      // doesn't try the other axis.
      if (p + step == this.playerPos) {
         if (!invincible) {
            this.soundEvent = musicTrackCount + 2;
            this.playerDead = true;
         }
         return true;
      }
      if (this.grid[p + step] != FLOOR) {
         return false;
      }
      this.grid[p + step] = MONSTER;
      this.grid[p] = FLOOR;
      return true;
   }

   // A life lost: GameLoop plays the death tune and clears playerDead, then the zone starts again
   private final void die() {
      if (SaveData.vibrate) {
         Display.getDisplay(MainMidlet.instance).vibrate(500);
      }
      while (this.playerDead) {
         pause(30);
      }
      synchronized (this) {
         livesLost++;
         // With LIVES at 3, the third loss sets LOST; earlier losses rebuild the same zone number.
         if (livesLost >= LIVES) {
            progressState = LOST;
         } else {
            buildZone();
            this.soundEvent = zoneTune();
         }
      }
   }

   public final void run() {
      this.soundEvent = zoneTune();
      long nextStep = System.currentTimeMillis() + pace();
      long nextLight = 0;
      while (progressState == PLAYING && !this.leaving) {
         pause(40);
         long now = System.currentTimeMillis();
         if (SaveData.lightOn && now >= nextLight) {
            // LIGHT ON keeps the backlight lit
            Display.getDisplay(MainMidlet.instance).flashBacklight(4000);
            nextLight = now + 3000;
         }
         if (now >= nextStep) {
            // The next step is timed from now, not from the missed deadline, so a late tick gives
            // one step, not a burst.
            nextStep = now + pace();
            synchronized (this) {
               // Checked again under the lock, because a key may have set leaving or cleared the
               // zone since the loop test.
               if (progressState == PLAYING && !this.leaving) {
                  stepMonsters();
               }
            }
         }
         if (this.playerDead) {
            die();
         }
         repaint();
      }
      finish();
   }

   // Saves what the menu reads back, ends GameLoop and goes back to the menu
   private final void finish() {
      if (this.leaving) {
         byte[] packed = SaveData.runLengthEncode(this.grid);
         clearSavedZone();
         System.arraycopy(packed, 0, SaveData.saveBuffer, 10, packed.length);
         SaveData.menuMode = 1;
      } else if (progressState == CLEARED && SaveData.zone < maxLevel) {
         SaveData.zone++;
         if (SaveData.zoneReached < SaveData.zone) {
            SaveData.zoneReached = SaveData.zone;
         }
         clearSavedZone();
         MainMenuCanvas.continueRequested = true;
      } else {
         // the run is over: the score goes into the records
         SaveData.shiftEntries();
         MainMenuCanvas.resetProgress();
         monstersKilledTotal = 0;
         MainMenuCanvas.pendingRecords = true;
      }
      // GameLoop must take command 1 before it is told to stop, and the title waits until its loop
      // has ended.
      GameLoop.requestCommand(1);
      while (GameLoop.pendingCommand != 0) {
         pause(10);
      }
      GameLoop.looping = false;
      while (GameLoop.running) {
         pause(10);
      }
      new GameCanvas().showTitle();
   }

   public final void paint(Graphics g) {
      int width = getWidth();
      int height = getHeight();
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setFont(MainMenuCanvas.font);
      g.setColor(255, 255, 0);
      g.drawString("ZONE " + SaveData.zone + "  KILLS " + monstersKilledTotal + "  LIVES " + (LIVES - livesLost), 2, 1, Graphics.TOP | Graphics.LEFT);
      byte[] tiles = this.grid;
      for (int i = 0; i < tiles.length; i++) {
         // With 16 columns, tile 35 is drawn at x 33, y top + 22; each shape stays a pixel or two
         // smaller than its cell, which leaves gaps between tiles.
         int x = i % this.cols * TILE;
         int y = this.top + i / this.cols * TILE;
         if (tiles[i] == WALL) {
            g.setColor(128, 128, 128);
            g.fillRect(x, y, TILE - 1, TILE - 1);
         } else if (tiles[i] == MONSTER) {
            g.setColor(220, 0, 0);
            g.fillArc(x + 1, y + 1, TILE - 2, TILE - 2, 0, 360);
         } else if (tiles[i] == PLAYER) {
            g.setColor(0, 200, 0);
            g.fillRect(x + 1, y + 1, TILE - 2, TILE - 2);
            // a mark on the side it faces
            g.setColor(255, 255, 255);
            // When facing right, the 3-pixel mark covers x + 7 to x + 9.
            g.fillRect(x + TILE / 2 - 1 + DX[this.facing] * 3, y + TILE / 2 - 1 + DY[this.facing] * 3, 3, 3);
         }
      }
      if (debugMode) {
         g.setColor(255, 255, 255);
         g.drawString("MEM " + Runtime.getRuntime().freeMemory(), 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
      }
   }
}
