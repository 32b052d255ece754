/*
 * Runs one level of a side-scrolling runner as a Scene whose synchronized paint, update and key
 * handlers share all game state, so none of them interleave. paint first shows level-1 hint pages
 * and a level screen while loadingStep advances loadProgress one stage per frame, reading the
 * level map and sprite sets; after that it draws the world scrolled by scrollX with the HUD on
 * top. update scrolls the map, applies the jump rise and settle to jumpOffset, and probes the
 * tiles under the player, which give points, a bonus, invincibility, lives or hits. gamePhase ties
 * drawing and logic together: phase 0 is the countdown and 1 the entry, 2 to 8 are movement and
 * recovery animations picked by input or obstacles that end back in 2, and 9 and 10 are sequences
 * that cost a life. At the map's end a tallied results screen leads to advanceLevel, which loads
 * the next level, shows a failure screen or plays the ending, while saveData carries level, score
 * and bonus for toBytes and restoreState.
 */
package com.telvivel.craysanta.game;

import com.telvivel.screen.Scene;
import com.telvivel.screen.ScreenLayout;
import com.telvivel.screen.GameMain;
import com.telvivel.screen.SoundManager;
import com.telvivel.screen.SaveStore;
import com.telvivel.screen.util.ImageLoader;
import com.telvivel.screen.util.TextResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sequence arrays used without qualification, such as RUN_FRAMES and JUMP_RISE, are inherited
 * constants; this class only indexes them and wraps each frame counter when it reaches the length
 * of its array.
 */
public class GameScreen implements Scene, FrameTables {
   /**
    * Levels up to this count are read from the "/levelN.map" resources, and higher levels from a
    * SaveStore record picked by getMaxUnlockedLevel. advanceLevel also uses it to decide between
    * loading another level and showing the ending.
    */
   int fileLevelCount = 4;
   /**
    * soundOn and vibrationOn gate every play and vibrate call below; this class sets them only
    * here.
    */
   public boolean soundOn = false;
   public boolean vibrationOn = false;
   /**
    * Shared SoundManager instance; the constructor stops all sound so a new scene starts silent.
    */
   SoundManager sound;
   /**
    * The ACTION_* codes are what onKeyPressed stores in action and what updateActions switches on
    * each update; onKeyReleased puts action back to ACTION_NONE.
    */
   public static final byte ACTION_UP = 0;
   public static final byte ACTION_DOWN = 1;
   public static final byte ACTION_LEFT = 2;
   public static final byte ACTION_RIGHT = 3;
   public static final byte ACTION_NONE = 4;
   public static final byte ACTION_FIRE = 5;
   public static final byte ACTION_JUMP = 6;
   /**
    * Starts as ACTION_NONE (4); the ACTION_* constants match the values onKeyPressed stores.
    */
   byte action = ACTION_NONE;
   /**
    * Holds 240 images indexed by sprite number, and map tile values index it directly, so any tile
    * value in a map must have its slot loaded. Slots 231 to 239 hold ending and game-over images,
    * and leaving the scene sets the whole array to null.
    */
   Image[] sprites;
   /**
    * Digit images 0 to 9 for lives, score and results; the 36-slot array from the constructor is
    * replaced by the 10-slot array from loadDigitImages on the first load, once digits[0] is found
    * null.
    */
   Image[] digits;
   private int screenHeight;
   private int screenWidth;
   private int level;
   SaveStore storage = null;
   TextResources text = null;
   private boolean paused;
   /**
    * The constructor sets this to 0; restoreState loads it and processCollisions adds item points.
    * The HUD shows six digits, so a score of 1234567 shows as 234567.
    */
   private int score = 654321;
   /**
    * Starts at 3; a mode 0 map load replaces it with the map's own value of at least 1, tile 8
    * adds one, and each caught or crash sequence and each retry takes one.
    */
   int lives;
   int speedLimit;
   /**
    * True until the first loading run finishes in paint; it picks mode 0 in loadingStep, which
    * also loads the shared image sets and digits and reads lives from the map.
    */
   boolean showIntro;
   /**
    * The loading stage, measured in pixels of the progress bar: one of the multiples of
    * (screenWidth - 40) / 7 set in loadingStep and updateLoadPhase.
    */
   int loadProgress;
   /**
    * Milliseconds the level-1 hint text has been shown; drawIntroText pages by it and update ends
    * the hints past 9000.
    */
   int introTimer;
   /**
    * Cleared only by exitGame; the level-1 hint pages are shown only while it is true.
    */
   boolean running = true;
   boolean introDone;
   /**
    * Set by restoreState so the next stage 0 of loadingStep skips resetState, which would
    * otherwise clear the restored hasBonus.
    */
   private boolean dataReady = false;
   /**
    * Picks the scene image set in loadSceneImages (1 to 3) and changes how tile 20 is drawn in
    * drawWorld.
    */
   int sceneType;
   int mapWidth;
   /**
    * Rows in tileMap: the map byte times 8. Drawing and hit tests use rows 0 to 7 only, so the map
    * byte must be at least 1.
    */
   int mapHeight;
   /**
    * Indexed [column][row]. Row 0 holds pickups, rows 1 and 2 the far layer, rows 3 and 4 the near
    * ground, and rows 5 to 7 obstacles; hitTile and drawWorld change cells while playing, and
    * reloading the map restores them.
    */
   private int[][] tileMap;
   private boolean menuOpen = false;
   private boolean loadingScreen;
   /**
    * Set by drawLevelIntro's first draw, by restoreState and by advanceLevel; while true, each
    * paint of the level screen runs one loading step.
    */
   private boolean loadAnim;
   /**
    * Once true it stays true in this class, so later loading runs rely on advanceLevel or
    * restoreState setting loadAnim themselves.
    */
   private boolean levelInfoShown;
   /**
    * Map scroll in pixels. resetState sets it to 8, and updateActions adds 8 per update until the
    * last 8 columns of the map reach the screen.
    */
   private int scrollX;
   /**
    * Vertical player offset in pixels added to the ground y: updateShake lowers it (up on screen)
    * and updateSettle brings it back to exactly 0.
    */
   private int jumpOffset;
   private int bounce;
   /**
    * Scroll position at which the repeating background strip was last anchored;
    * drawScrollingBackground moves it to scrollX once the gap exceeds one strip width.
    */
   private int backgroundOffset;
   /**
    * Number of strip copies drawn: screenWidth / backgroundTileWidth + 2, enough to cover the
    * screen plus the partly scrolled copies at each edge.
    */
   private int backgroundCopies;
   private boolean levelTransition;
   private boolean levelFinished;
   /**
    * Milliseconds on the results screen; update runs advanceLevel once it passes 50000.
    */
   int transitionTimer;
   public boolean allLevelsDone;
   public boolean endingPlayed;
   public boolean gameOver;
   /**
    * Set only after a whole map file has been read; until then update does no play logic and paint
    * does not draw the world.
    */
   private boolean mapLoaded;
   /**
    * Width of sprites[0] from the current scene set; it is the strip width for the background and
    * the divisor for backgroundCopies.
    */
   private int backgroundTileWidth;
   /**
    * Width of one map column in pixels; hitTile also divides world x by it to find the column
    * under a probe.
    */
   private int tileSize = 24;
   private int tileHeight = 24;
   /**
    * Full columns across the screen, for example 10 for a 240 px screen; the drawing loops run to
    * visibleTiles inclusive to cover the column partly scrolled in at the right.
    */
   private int visibleTiles;
   /**
    * Bottom y of each map row measured up from the screen bottom, indexed by row 0 to 7.
    */
   private int[] rowHeights;
   private int runFrame;
   private int chaserFrame;
   private int trailFrame;
   /**
    * Flipped by update about every 200 ms; while true drawWorld draws tiles 1 to 8 with the sprite
    * 30 slots higher.
    */
   boolean blinkOn;
   int blinkTimer;
   /**
    * Counts the countdown down from 3; drawIntroSequence lowers it each time introIndex wraps, and
    * at 0 it shows the start sign.
    */
   int introPhase;
   int introIndex;
   int dashFrame;
   /**
    * Tile value taken from map row 0 and shown above the player by drawPickup for pickupDuration
    * paint frames; 0 means nothing shown.
    */
   int pickupSprite;
   int pickupTimer;
   int pickupDuration;
   /**
    * Pickup display time in paint frames, indexed by level - 1; with 24 entries, resetState needs
    * level to be 1 to 24.
    */
   int[] levelDurations = new int[]{15, 15, 15, 13, 13, 13, 12, 12, 12, 12, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
   int gamePhase;
   /**
    * Counts down the steps of a jump rise; updateActions sets it to the length of the rise table
    * and updateShake takes one step per update.
    */
   int shakeTimer;
   int jumpRiseStep;
   int highJumpRiseStep;
   /**
    * False from the start of a jump until updateSettle returns jumpOffset to 0; it blocks new
    * jumps and slides meanwhile.
    */
   boolean canAct;
   /**
    * Pixels the player drops per update while settling; it grows by one per update up to 8.
    */
   int settleSteps;
   /**
    * Frame index for each of the two jump variants chosen by randomBranch.
    */
   int[] animFrame = new int[2];
   int highJumpFrame;
   int slideFrame;
   int stumbleFrame;
   int caughtFrame;
   int crashFrame;
   int crashEffectFrame;
   int dustFrame;
   int hitFrame;
   /**
    * 0 or 1, from a time-seeded Random; it selects which jump or high-jump frame table is used.
    */
   int randomBranch;
   /**
    * Tile values returned by the two probes of processCollisions, which uses slots 0 and 1 and
    * clears each after handling it.
    */
   int[] collisions;
   /**
    * Raised by 11 for each obstacle hit or stumble and lowered by 11 when a dash ends; above 25
    * the player is caught, so three hits (33) are enough while two (22) are not.
    */
   int dangerLevel;
   /**
    * Grows by 8 per frame during the caught and crash sequences and moves the chasing figure drawn
    * by drawPlayerRun forward.
    */
   int runDistance;
   /**
    * Set by tile 3 and spent by ACTION_JUMP for a dash; restoreState and advanceLevel carry it
    * through saveData[2].
    */
   boolean hasBonus;
   int flickerIndex;
   boolean popupVisible;
   int menuFrame;
   /**
    * Sparkle position, with x in map pixels so drawPopup subtracts scrollX and the sparkle scrolls
    * with the map.
    */
   int popupX;
   int popupY;
   int popupFrame;
   /**
    * Pixels the player moves right after the map stops scrolling; it is added to every player x,
    * and passing screenWidth ends the level.
    */
   int scrollDistance;
   int endFrame;
   /**
    * Rows 0 to 3 are item categories worth 100, 200, 300 and 400 points, each holding [0] items
    * taken, [1] count shown, [2] points shown and [3] row done. Row 4 holds [0] a frame counter,
    * [2] the total shown and [3] total done.
    */
   int[][] stats;
   /**
    * Set by tile 7 and cleared by update after 8000 ms; while true, obstacle and crash tiles are
    * ignored.
    */
   boolean invincible;
   int invincibleTimer;
   /**
    * 0 shows the quit prompt in the menu and 1 the save prompt; the menu keys in onKeyPressed act
    * on it.
    */
   int menuSelection;
   /**
    * Lazily created overlay image shared by the pause screen and the game-over title.
    */
   Image pauseImage;
   /**
    * [0] level, [1] score, [2] bonus flag 0 or 1; toBytes writes these three values as ints and
    * restoreState refills them.
    */
   int[] saveData;
   int endingTimer;
   int deathTimer;
   /**
    * Set while drawing obstacle rows: true when the last obstacle drawn was a tile above 149,
    * which moves the player's draw call after the obstacle rows.
    */
   boolean tallObjectAhead;
   int endingFrame;
   int endingTextOffset;
   String endingText;
   boolean failedLevel;
   /**
    * Number of collected items the level needs, read from the level data by drawLevelIntro; 0
    * means it has not been read yet.
    */
   int targetScore;
   String hintLine1;
   String hintLine2;
   String hintLine3;
   String hintLine4;
   String hintLine5;
   String hintLine6;
   /**
    * Keeps the bottom progress bar visible; drawHudBar hides it after its first frame in phase 2
    * or later, and resetState and resuming from the menu show it again.
    */
   boolean showBottomBar;

   /**
    * The level must be 1 or more, since resetState and the loaders index by it. loadingScreen
    * starts true, so the first paints show the hint pages or level screen before any play.
    */
   public GameScreen(int level, SaveStore storage, TextResources text) {
      this.menuSelection = 0;
      this.pauseImage = null;
      this.tallObjectAhead = false;
      this.endingText = null;
      this.level = level;
      this.storage = storage;
      this.text = text;
      this.paused = false;
      this.score = 0;
      this.lives = 3;
      this.speedLimit = 62;
      this.screenWidth = ScreenLayout.WIDTH;
      this.screenHeight = ScreenLayout.HEIGHT;
      // Integer division; for a 240 px wide screen this is 10.
      this.visibleTiles = this.screenWidth / this.tileSize;
      this.sprites = new Image[240];
      this.digits = new Image[36];
      this.loadingScreen = true;
      this.collisions = new int[3];
      this.showIntro = true;
      this.rowHeights = new int[]{9, 20, 30, 40, 58, 29, 84, 120};
      this.stats = new int[5][4];
      this.saveData = new int[3];
      // saveData starts with only the level; score and bonus stay 0 until a level is passed or a
      // save is restored.
      this.saveData[0] = this.level;
      this.sound = SoundManager.getInstance();
      this.sound.stopAll();
   }

   public void loadingStep(Graphics graphics) {
      // The loader advances one stage per call, and the checks run from the highest stage to the
      // lowest so a stage set here is not handled again in the same call. One stage per frame lets
      // the bar redraw between slow loads. With screenWidth 240 the stages are 0, 28, 57, 85, 114,
      // 142, 171, and 171 ends loading in paint. The stage values stay distinct only while
      // screenWidth - 40 is at least 7.
      if(this.loadProgress >= (this.screenWidth - 40) * 3 / 7) {
         // Stages from 3/7 upward belong to updateLoadPhase, which handles image loading and the
         // final 6/7 stage.
         if(this.showIntro) {
            this.updateLoadPhase(0);
         } else {
            this.updateLoadPhase(1);
         }
      }

      // Mode 0 also takes lives from the map file, while mode 1 reads and drops that byte, so
      // lives carry over between levels.
      if(this.loadProgress == (this.screenWidth - 40) * 2 / 7) {
         if(this.showIntro) {
            this.loadLevelMap(0);
         } else {
            this.loadLevelMap(1);
         }

         this.loadProgress = (this.screenWidth - 40) * 3 / 7;
      }

      // Digit images load only on the first run, when digits[0] is still null; without showIntro
      // this stage just moves on.
      if(this.loadProgress == (this.screenWidth - 40) / 7 && this.showIntro) {
         if(this.digits[0] == null) {
            this.digits = this.loadDigitImages();
         }

         this.loadProgress = (this.screenWidth - 40) * 2 / 7;
      } else if(!this.showIntro && this.loadProgress == (this.screenWidth - 40) / 7) {
         this.loadProgress = (this.screenWidth - 40) * 2 / 7;
      }

      // Stage 0 resets play state unless restoreState has just run, since that already called
      // resetState before restoring hasBonus.
      if(this.loadProgress == 0) {
         if(!this.dataReady) {
            this.resetState();
         }

         this.loadProgress = (this.screenWidth - 40) / 7;
      }

   }

   /**
    * Puts play state back to its level-start values: countdown phase, scroll, offsets, timers,
    * flags and a fresh stats table. Lives, score, level, the map and loadProgress are left alone,
    * which lets a retry keep the reloaded map.
    */
   public void resetState() {
      this.paused = false;
      this.dataReady = false;
      this.action = ACTION_NONE;
      this.gameOver = false;
      this.allLevelsDone = false;
      this.levelTransition = false;
      this.levelFinished = false;
      this.menuOpen = false;
      // Starts one step into the map, matching the 8 px per update that updateActions scrolls.
      this.scrollX = 8;
      this.jumpOffset = 0;
      this.bounce = 0;
      this.backgroundOffset = 0;
      this.blinkOn = false;
      this.gamePhase = 0;
      // The countdown restarts from 3 with gamePhase 0, so every restart goes through the
      // countdown and entry again.
      this.introPhase = 3;
      this.pickupSprite = 0;
      this.pickupTimer = 0;
      this.shakeTimer = 0;
      this.canAct = true;
      this.settleSteps = 0;
      this.dangerLevel = 0;
      this.runDistance = 0;
      this.scrollDistance = 0;
      this.menuSelection = 0;
      this.tallObjectAhead = false;
      this.failedLevel = false;
      // A new table restarts the results tally, so item counts apply to the current attempt only.
      this.stats = (int[][])null;
      this.stats = new int[5][4];
      this.introIndex = 0;
      this.endingPlayed = false;
      this.hasBonus = false;
      this.pickupTimer = 0;
      this.pickupSprite = 0;
      this.showBottomBar = true;
      this.invincible = false;
      // For level 1 this gives 15 paint frames.
      this.pickupDuration = this.levelDurations[this.level - 1];
   }

   /**
    * Adds the elapsed milliseconds to whichever timers the current state uses; drawing and
    * animation frames advance in paint, while input, jump physics and collisions are handled here.
    */
   public synchronized void update(long elapsed) {
      // While loading or in the menu, play logic waits and only the level-1 hint timer runs.
      if(!this.loadingScreen && !this.menuOpen) {
         // Game over, pause, results, ending, failed level or an unloaded map stop play logic;
         // only the timers that leave those states keep counting.
         if(this.gameOver || this.paused || this.allLevelsDone || this.levelTransition || !this.mapLoaded || this.failedLevel) {
            if(this.levelTransition) {
               this.transitionTimer = (int)(this.transitionTimer + elapsed);
               if(this.transitionTimer > 50000) {
                  this.transitionTimer = 0;
                  this.levelTransition = false;
                  this.advanceLevel();
               }
            }

            // When lives run out, level is reset to 1 and the sprites are dropped before returning
            // to screen 2.
            if(this.lives <= 0) {
               // The death delay runs only once paint has moved menuFrame to the last entry of
               // GAME_OVER_BOUNCE, that is, after the game-over title has finished bouncing.
               if(this.menuFrame == GAME_OVER_BOUNCE.length - 1) {
                  this.deathTimer = (int)(this.deathTimer + elapsed);
                  if(this.deathTimer > 2000) {
                     this.deathTimer = 0;
                     this.menuFrame = 0;
                     this.level = 1;
                     this.caughtFrame = 0;
                     this.pauseImage = null;
                     this.sprites = null;
                     GameMain.instance.switchScreen(2);
                  }
               }
            } else if(this.allLevelsDone) {
               // The ending runs up to 60000 ms, or ends sooner when drawEnding pushes endingTimer
               // to the limit after its text has scrolled.
               this.endingTimer = (int)(this.endingTimer + elapsed);
               if(this.endingTimer > 60000) {
                  this.endingTimer = 0;
                  this.level = 1;
                  this.allLevelsDone = false;
                  this.sprites = null;
                  GameMain.instance.switchScreen(2);
               }
            }
         } else {
            this.blinkTimer = (int)(this.blinkTimer + elapsed);
            // About every 200 ms of elapsed time the tile blink flips.
            if(this.blinkTimer > 200) {
               this.blinkTimer = 0;
               this.blinkOn = !this.blinkOn;
            }

            // Order matters: updateActions may start a jump and set shakeTimer, updateSettle then
            // sees the new timer, updateShake applies this update's rise, and processCollisions
            // probes at the new jumpOffset. Phases 0, 1, 9 and 10 are animation only.
            if(this.gamePhase > 1 && this.gamePhase < 9) {
               this.updateActions();
               this.updateSettle();
               this.updateShake();
               this.processCollisions();
            }

            // A tile 7 taken while invincible does not restart this timer.
            if(this.invincible) {
               this.invincibleTimer = (int)(this.invincibleTimer + elapsed);
               if(this.invincibleTimer > 8000) {
                  this.invincibleTimer = 0;
                  this.invincible = false;
               }
            }
         }
      } else if(this.running && this.level == 1 && !this.introDone) {
         this.introTimer = (int)(this.introTimer + elapsed);
         if(this.introTimer > 9000) {
            this.introDone = true;
            this.introTimer = 0;
            this.hintLine1 = null;
            this.hintLine2 = null;
            this.hintLine3 = null;
            this.hintLine4 = null;
            this.hintLine5 = null;
            this.hintLine6 = null;
         }
      }

   }

   public synchronized void paint(Graphics graphics) {
      if(this.loadingScreen) {
         // For level 1 the hint pages replace the level screen until introDone, so map loading
         // starts only after them.
         if(!this.introDone && this.level <= 1 && this.running) {
            this.drawIntroText(graphics);
         } else {
            // loadAnim is false on the first paint of the level screen, so it is drawn once before
            // the first loading step runs.
            if(this.loadAnim) {
               this.loadingStep(graphics);
               if(this.loadProgress == (this.screenWidth - 40) * 6 / 7) {
                  this.loadAnim = false;
                  this.loadingScreen = false;
                  // With showIntro cleared, later loads use mode 1 and skip the shared images,
                  // digits and the lives byte.
                  this.showIntro = false;
               }
            }

            this.drawLevelIntro(graphics);
         }
      } else if(!this.gameOver && !this.paused && !this.allLevelsDone && !this.levelTransition && !this.levelFinished && this.mapLoaded && !this.menuOpen && !this.failedLevel) {
         this.drawWorld(graphics);
         this.drawHudBar(graphics);
         this.drawPickup(graphics);
         this.drawPopup(graphics);
      } else {
         if(this.allLevelsDone) {
            // Clearing levelFinished keeps the results screen from drawing over the ending.
            this.levelFinished = false;
            this.drawEnding(graphics);
         }

         if(this.levelFinished) {
            // drawWinScreen sets levelTransition, so the results keep drawing each frame until
            // advanceLevel ends that state.
            this.drawWinScreen(graphics);
         }

         if(this.paused) {
            this.drawOverlay(graphics, 0);
         }

         if(this.gameOver) {
            this.drawOverlay(graphics, 2);
            // menuFrame stops on the last entry of GAME_OVER_BOUNCE, which is what update waits for
            // before leaving.
            if(this.menuFrame < GAME_OVER_BOUNCE.length - 1) {
               // One step per paint, so the title follows GAME_OVER_BOUNCE at frame rate and then
               // rests on its last entry.
               ++this.menuFrame;
            } else {
               this.menuFrame = GAME_OVER_BOUNCE.length - 1;
            }
         }

         if(this.menuOpen) {
            this.drawMenu(graphics, 0);
         }

         if(this.failedLevel) {
            // The failed-level screen reuses the menu frame with mode 1 to show the items
            // collected and the target.
            this.drawMenu(graphics, 1);
         }
      }

   }

   /**
    * Keys set action for updateActions, or drive the pause, menu, results and failed-level
    * screens; on those screens a key is consumed by the screen and sets no action.
    */
   public synchronized void onKeyPressed(int key) {
      if(this.level == 1 && this.running && !this.introDone) {
         // 20000 is above the 9000 ms limit in update, so any key ends the level-1 hint text on
         // the next update.
         this.introTimer = 20000;
      }

      // Any key resumes from pause, restarting the start track when sound is on.
      if(this.paused) {
         this.paused = false;
         this.pauseImage = null;
         if(this.soundOn) {
            this.sound.play(SoundManager.TRACK_START);
         }
      } else if(this.levelTransition) {
         if(this.stats[4][3] == 1 || this.stats[4][2] == 0) {
            // 60000 is above the 50000 ms limit in update, so the next update advances the level.
            // A key press skips the screen only once the total is tallied or while it is still
            // zero.
            this.transitionTimer = 60000;
         }
      } else {
         // Codes 7 and -7, and 6 and -6, are handled as menu keys before the number keys and game
         // actions; -5 joins the fire keys.
         switch(key) {
         // Outside the menu this pauses once past the entry (phase above 1). In the menu,
         // selection 0 closes it and resumes, and selection 1 leaves to screen 2 without saving.
         case -7:
         case 7:
            if(!this.gameOver && !this.paused && !this.allLevelsDone && !this.levelTransition && !this.levelFinished) {
               this.pauseImage = null;
               this.menuFrame = 0;
               if(!this.menuOpen) {
                  if(this.gamePhase > 1) {
                     this.paused = true;
                     if(this.soundOn) {
                        this.sound.stopAll();
                     }
                  }
               } else if(this.menuSelection == 0) {
                  this.menuOpen = false;
                  if(this.soundOn) {
                     this.sound.play(SoundManager.TRACK_START);
                  }

                  this.showBottomBar = true;
                  // Registers this scene with the canvas again after the menu closes.
                  GameMain.canvas.setScene(this);
               } else {
                  this.menuOpen = false;
                  this.menuSelection = 0;
                  this.sprites = null;
                  System.gc();
                  GameMain.instance.switchScreen(2);
               }
            }

            // On the failed-level screen this key gives up and returns to screen 2.
            if(this.failedLevel) {
               this.sprites = null;
               System.gc();
               GameMain.instance.switchScreen(2);
            }
            break;
         // Outside the menu this opens it in phases 2 to 8. In the menu a first press moves to the
         // save prompt (selection 1), and a second press saves and leaves to screen 2.
         case -6:
         case 6:
            if(!this.gameOver && !this.paused && !this.allLevelsDone && !this.levelTransition && !this.levelFinished) {
               this.pauseImage = null;
               this.menuFrame = 0;
               if(!this.menuOpen) {
                  if(this.gamePhase > 1 && this.gamePhase < 9) {
                     if(this.soundOn) {
                        this.sound.stopAll();
                     }

                     this.menuOpen = true;
                  }
               } else if(this.menuSelection == 1) {
                  this.menuOpen = false;
                  this.menuSelection = 0;
                  this.sprites = null;
                  System.gc();
                  GameMain.instance.saveGame();
                  GameMain.instance.switchScreen(2);
               } else {
                  this.menuFrame = 0;
                  this.menuSelection = 1;
               }
            }

            // A retry needs more than one life: advanceLevel already raised level, so it is
            // stepped back, a life is spent, and the map is reloaded before resetState, which
            // clears failedLevel and reads levelDurations with the restored level. targetScore
            // stays, so the same target applies.
            if(this.failedLevel) {
               if(this.lives > 1) {
                  --this.level;
                  --this.lives;
                  this.loadLevelMap(1);
                  this.resetState();
                  break;
               }

               this.sprites = null;
               System.gc();
               GameMain.instance.switchScreen(2);
            }
            break;
         case -5:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM5:
         case Canvas.KEY_NUM6:
            // Fire starts the higher jump in updateActions.
            this.action = ACTION_FIRE;
            break;
         case Canvas.KEY_POUND:
         case Canvas.KEY_STAR:
            this.action = ACTION_JUMP;
            break;
         case Canvas.KEY_NUM1:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM3:
            this.action = ACTION_UP;
            break;
         case Canvas.KEY_NUM7:
         case Canvas.KEY_NUM8:
         case Canvas.KEY_NUM9:
            this.action = ACTION_DOWN;
            break;
         default:
            // RIGHT is mapped to the jump action, and LEFT to ACTION_LEFT, which updateActions
            // ignores.
            switch(GameMain.canvas.getGameAction(key)) {
            case Canvas.UP:
               this.action = ACTION_UP;
               break;
            case Canvas.LEFT:
               this.action = ACTION_LEFT;
               break;
            case Canvas.RIGHT:
               this.action = ACTION_JUMP;
               break;
            case Canvas.DOWN:
               this.action = ACTION_DOWN;
               break;
            case Canvas.FIRE:
               this.action = ACTION_FIRE;
               break;
            default:
               break;
            }
            break;
         }
      }
   }

   /**
    * Releasing any key clears the action, so a held key keeps repeating its action on every update
    * that allows it, for example jumping again as soon as canAct is back.
    */
   public synchronized void onKeyReleased(int key) {
      this.action = ACTION_NONE;
   }

   public synchronized void onKeyRepeated(int key) {
   }

   /**
    * Stops sound before asking the app to quit, then clears running so the hint pages are no
    * longer shown.
    */
   public void exitGame() {
      this.sound.stopAll();
      CraySanta.quit();
      this.running = false;
   }

   /**
    * Reads the current level's map: after the first 182 bytes come scene type, width and height
    * bytes, then the tiles row by row, then a lives byte. Mode 0 keeps that lives value and mode 1
    * drops it. Any exception is printed and leaves the previous map and mapLoaded as they were.
    */
   public void loadLevelMap(int mode) {
      try {
         DataInputStream input;
         // Levels above fileLevelCount read a stored record whose number comes from the unlocked
         // slot: slot 1 gives record 37, slot 2 gives 39.
         if(this.level <= this.fileLevelCount) {
            InputStream resource = this.getClass().getResourceAsStream("/level" + this.level + ".map");
            input = new DataInputStream(resource);
         } else {
            ByteArrayInputStream recordBytes = new ByteArrayInputStream(this.storage.read((this.getMaxUnlockedLevel() - 1) * 2 + 17 + 20));
            input = new DataInputStream(recordBytes);
         }

         input.skip(182L);
         // read() returns each byte as 0 to 255, so the width is at most 255 columns; -1 at end of
         // stream makes an invalid size that throws into the catch.
         this.sceneType = input.read();
         this.mapWidth = input.read();
         this.mapHeight = input.read();
         this.mapHeight *= 8;
         this.tileMap = (int[][])null;
         this.tileMap = new int[this.mapWidth][this.mapHeight];

         // The file is row-major, while tileMap is indexed column first, so the loops swap the
         // indices when storing.
         for(int row = 0; row < this.mapHeight; ++row) {
            for(int column = 0; column < this.mapWidth; ++column) {
               int value = input.read();
               this.tileMap[column][row] = value;
            }
         }

         if(mode == 0) {
            this.lives = input.read();
            // A lives byte of 0 is raised to 1, so a fresh start always has a life.
            if(this.lives < 1) {
               this.lives = 1;
            }
         } else {
            input.read();
         }

         // Set only after every read succeeded.
         this.mapLoaded = true;
         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads record 36 as a string and uses its first five characters as flags. For each level above
    * fileLevelCount, up to the current level, it moves to the next "1" after the previous one and
    * returns that 1-based slot, or 0 for file levels. For example, flags "01101" at level 6 find
    * slot 2 for level 5 and slot 3 for level 6, so it returns 3.
    */
   public int getMaxUnlockedLevel() {
      byte[] record = this.storage.read(36);
      String flags = new String(record, 0, record.length);
      String[] unlocked = new String[5];

      for(int i = 0; i < 5; ++i) {
         // The record needs at least five characters, or substring throws.
         unlocked[i] = flags.substring(i, 1 + i);
      }

      int found = 0;
      int levelIndex = 1 + this.fileLevelCount;

      while(true) {
         if(levelIndex >= this.level + 1) {
            return found;
         }

         for(int slot = found; slot < 5; ++slot) {
            if(unlocked[slot].equals("1")) {
               found = slot + 1;
               // Setting slot to 5 ends the search after the first match for this level.
               slot = 5;
            }
         }

         ++levelIndex;
      }
   }

   /**
    * Draws the backdrop, background strip, near-ground rows 4 and 3, the player, obstacle rows 7
    * to 5, the chasing figure, and then the far rows 2 and 1 at double speed. It also moves
    * pickups in row 0 into pickupSprite as they come on screen. With scrollX 100, firstColumn is 4
    * and every column is shifted left by 100 % 24 = 4 px.
    */
   public void drawWorld(Graphics graphics) {
      int firstColumn = this.scrollX / this.tileSize;
      int tile = 0;
      this.drawBackdrop(graphics);
      this.drawScrollingBackground(graphics);

      int row;
      int column;
      for(row = 4; row >= 3; --row) {
         // Starting at -6 draws tiles whose left edge lies up to six columns off screen, so images
         // wider than one column that begin left of the screen still show their visible part.
         for(column = -6; column <= this.visibleTiles; ++column) {
            if(firstColumn + column >= 0 && firstColumn + column < this.mapWidth && this.tileMap[firstColumn + column][row] != 0) {
               tile = this.tileMap[firstColumn + column][row];
               if(this.blinkOn && tile <= 8) {
                  tile += 30;
               }

               // rowHeights gives each map row's baseline above the screen bottom.
               graphics.drawImage(this.sprites[tile], column * this.tileSize - this.scrollX % this.tileSize, this.screenHeight - this.rowHeights[row], Graphics.BOTTOM | Graphics.LEFT);
            }
         }

         // After row 3 the player normally draws here, under the obstacle rows; with a tall object
         // ahead, or in phases above 8, the call at the end of the method draws it over them.
         if(row == 3) {
            if(!this.tallObjectAhead) {
               this.drawPlayerAnimation(graphics);
            }

            // Dust shows only while invincible and on the ground, since canAct is false during a
            // jump.
            if(this.invincible && this.canAct) {
               this.drawDust(graphics);
            }

            this.drawCharacterTrail(graphics);
         }
      }

      for(row = 7; row >= 5; --row) {
         for(column = 0; column <= this.visibleTiles; ++column) {
            if(firstColumn + column >= 0 && firstColumn + column < this.mapWidth && this.tileMap[firstColumn + column][row] != 0) {
               tile = this.tileMap[firstColumn + column][row];
               if(this.blinkOn && tile <= 8) {
                  tile += 30;
               }

               // Tiles above 149 are obstacles that hitTile raised from 18 to 23 by 132; they are
               // drawn 18 px right and 45 px (150, 151) or 28 px (152 to 155) higher.
               if(tile > 149) {
                  this.tallObjectAhead = true;
                  if(tile < 152) {
                     graphics.drawImage(this.sprites[tile], column * this.tileSize - this.scrollX % this.tileSize + 18, this.screenHeight - this.rowHeights[row] - 45, Graphics.BOTTOM | Graphics.LEFT);
                  } else {
                     graphics.drawImage(this.sprites[tile], column * this.tileSize - this.scrollX % this.tileSize + 18, this.screenHeight - this.rowHeights[row] - 28, Graphics.BOTTOM | Graphics.LEFT);
                  }
               } else {
                  // Each drawn obstacle overwrites tallObjectAhead, so the last one drawn in this
                  // frame decides it.
                  this.tallObjectAhead = false;
                  if(tile >= 18 && tile <= 20) {
                     // Tiles 18 to 20 sit 28 px above their row, except tile 20 in scene 1.
                     if(this.sceneType == 1 && tile == 20) {
                        graphics.drawImage(this.sprites[tile], column * this.tileSize - this.scrollX % this.tileSize, this.screenHeight - this.rowHeights[row], Graphics.BOTTOM | Graphics.LEFT);
                     } else {
                        graphics.drawImage(this.sprites[tile], column * this.tileSize - this.scrollX % this.tileSize, this.screenHeight - this.rowHeights[row] - 28, Graphics.BOTTOM | Graphics.LEFT);
                     }
                  } else {
                     graphics.drawImage(this.sprites[tile], column * this.tileSize - this.scrollX % this.tileSize, this.screenHeight - this.rowHeights[row], Graphics.BOTTOM | Graphics.LEFT);
                  }
               }
            }
         }
      }

      this.drawPlayerRun(graphics);
      if(this.gamePhase > 8 || this.tallObjectAhead) {
         this.drawPlayerAnimation(graphics);
      }

      // A pickup is taken from row 0 as soon as its column is on screen: the cell is cleared so it
      // is taken once, and a later visible pickup in the same pass replaces an earlier one.
      for(column = 0; column <= this.visibleTiles; ++column) {
         if(firstColumn + column >= 0 && firstColumn + column < this.mapWidth && this.tileMap[firstColumn + column][0] != 0) {
            int pickup = this.tileMap[firstColumn + column][0];
            if(pickup != 0) {
               this.tileMap[firstColumn + column][0] = 0;
               this.pickupSprite = pickup;
            }
         }
      }

      // the far layers scroll at twice the speed and wrap around the map
      int farScroll = 2 * this.scrollX;
      // Subtracting the map width once is enough because scrollX stops at (mapWidth - 8) *
      // tileSize. With mapWidth 100 (2400 px) and scrollX 1300, farScroll becomes 2600 - 2400 =
      // 200.
      if(farScroll >= this.mapWidth * this.tileSize) {
         farScroll = 2 * this.scrollX - this.mapWidth * this.tileSize;
      }

      int farColumn = farScroll / this.tileSize;

      for(int farRow = 2; farRow >= 1; --farRow) {
         // Right to left, so that where far tiles overlap, the left one ends up on top.
         for(int offset = this.visibleTiles; offset >= 0; --offset) {
            if(farColumn + offset >= 0 && farColumn + offset < this.mapWidth && this.tileMap[farColumn + offset][farRow] != 0) {
               tile = this.tileMap[farColumn + offset][farRow];
               graphics.drawImage(this.sprites[tile], offset * this.tileSize - farScroll % this.tileSize, this.screenHeight - this.rowHeights[farRow], Graphics.BOTTOM | Graphics.LEFT);
            }
         }
      }

   }

   /**
    * Two copies of sprites[0] side by side just below the 18 px top bar; it needs loadSceneImages
    * to have set backgroundTileWidth.
    */
   public void drawBackdrop(Graphics graphics) {
      graphics.drawImage(this.sprites[0], 0, 18, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.sprites[0], this.backgroundTileWidth, 18, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Keeps backgroundOffset within one strip width of scrollX, moving it to scrollX when the gap
    * grows larger, and draws the strip copies from backgroundOffset - scrollX. With a width of 120
    * and offset 0, scrollX 130 moves the offset to 130 and draws the first copy at x 0, and
    * scrollX 138 then draws it at -8.
    */
   public void drawScrollingBackground(Graphics graphics) {
      if(this.scrollX < this.backgroundOffset && this.backgroundOffset - this.scrollX > this.backgroundTileWidth) {
         this.backgroundOffset = this.scrollX;
      }

      int copy;
      // This branch covers scrollX below the offset, such as after resetState puts it back to 8,
      // and draws copies from backgroundCopies - 2 down to -1 so the left edge is covered.
      if(this.scrollX < this.backgroundOffset) {
         copy = this.backgroundCopies - 2;

         while(copy > -2) {
            graphics.drawImage(this.sprites[89], this.backgroundOffset - this.scrollX + copy * this.backgroundTileWidth, this.screenHeight - 30, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(this.sprites[200], this.backgroundOffset - this.scrollX + copy * this.backgroundTileWidth, this.screenHeight - 18, Graphics.BOTTOM | Graphics.LEFT);
            --copy;
         }
      }

      if(this.scrollX > this.backgroundOffset && this.scrollX - this.backgroundOffset > this.backgroundTileWidth) {
         this.backgroundOffset = this.scrollX;
      }

      if(this.scrollX >= this.backgroundOffset) {
         for(copy = 0; copy < this.backgroundCopies; ++copy) {
            graphics.drawImage(this.sprites[89], this.backgroundOffset - this.scrollX + copy * this.backgroundTileWidth, this.screenHeight - 30, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(this.sprites[200], this.backgroundOffset - this.scrollX + copy * this.backgroundTileWidth, this.screenHeight - 18, Graphics.BOTTOM | Graphics.LEFT);
         }
      }

   }

   /**
    * Turns the pending action into a phase change when the current phase and canAct allow it, then
    * scrolls the level.
    */
   public void updateActions() {
      switch(this.action) {
      case ACTION_UP:
         // Up is refused mid-air (canAct false) and in phases 6 and 7, and accepted in 8. Math.abs
         // of nextInt() % 2 gives 0 or 1.
         if(this.canAct && (this.gamePhase < 6 || this.gamePhase == 8)) {
            this.shakeTimer = JUMP_RISE.length;
            this.canAct = false;
            this.randomBranch = Math.abs(new Random(System.currentTimeMillis()).nextInt() % 2);
            this.gamePhase = 4;
            this.animFrame[this.randomBranch] = 0;
         }
         break;
      case ACTION_DOWN:
         if(this.canAct && (this.gamePhase < 6 || this.gamePhase == 8)) {
            // Down does not touch canAct; drawPlayerAnimation goes back to phase 2 after the
            // SLIDE_FRAMES run.
            this.gamePhase = 3;
         }
         break;
      case ACTION_LEFT:
      case ACTION_RIGHT:
      case ACTION_NONE:
      default:
         break;
      case ACTION_FIRE:
         // The higher jump is also accepted in phases 6, 7 and 8, as long as the player is on the
         // ground.
         if(this.canAct && this.gamePhase < 9) {
            this.shakeTimer = HIGH_JUMP_RISE.length;
            this.canAct = false;
            this.randomBranch = Math.abs(new Random(System.currentTimeMillis()).nextInt() % 2);
            this.gamePhase = 5;
            this.highJumpFrame = 0;
         }
         break;
      case ACTION_JUMP:
         // The dash needs a held bonus and some dangerLevel to reduce; it does not wait for
         // canAct, and it spends the bonus at once.
         if(this.hasBonus && this.dangerLevel != 0) {
            this.gamePhase = 7;
            this.dashFrame = 0;
            this.hasBonus = false;
         }
      }

      // While the map has columns left it scrolls 8 px per update, then the player walks 6 px per
      // update. With mapWidth 100, scrolling stops at 2208 px after 275 updates from 8, and 41
      // more updates carry the player past a 240 px screen.
      if(this.gamePhase != 0 && this.gamePhase < 9) {
         if(this.scrollX < (this.mapWidth - 8) * this.tileSize) {
            this.scrollX += 8;
         } else {
            this.scrollDistance += 6;
            if(this.scrollDistance > this.screenWidth) {
               this.levelFinished = true;
               if(this.soundOn) {
                  this.sound.play(SoundManager.TRACK_WIN);
               }
            }
         }
      }

   }

   /**
    * Writes saveData as three big-endian ints, 12 bytes in all, in the order restoreState reads
    * them back; it returns null if writing throws.
    */
   public byte[] toBytes() {
      byte[] bytes = null;

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         output.writeInt(this.saveData[0]);
         output.writeInt(this.saveData[1]);
         output.writeInt(this.saveData[2]);
         bytes = buffer.toByteArray();
         output.close();
      } catch (Exception e) {
         ;
      }

      return bytes;
   }

   /**
    * Expects the layout from toBytes: level, score and a bonus flag where any nonzero value counts
    * as 1. resetState runs before the level is read, so it uses the level this object already had.
    * A fresh sprite array and showIntro make the next loading run reload every image set in mode
    * 0. If reading throws, the fields read so far stay changed and loading is not restarted.
    */
   public void restoreState(byte[] data) {
      try {
         ByteArrayInputStream buffer = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(buffer);
         this.resetState();
         this.sprites = new Image[240];
         this.dataReady = true;
         this.gameOver = false;
         this.showIntro = true;
         this.introDone = false;
         this.level = input.readInt();
         // A stored level of 0 starts at level 1.
         if(this.level == 0) {
            this.level = 1;
         }

         this.saveData[0] = this.level;
         this.score = input.readInt();
         this.saveData[1] = this.score;
         if(input.readInt() == 0) {
            this.hasBonus = false;
            this.saveData[2] = 0;
         } else {
            this.hasBonus = true;
            this.saveData[2] = 1;
         }

         this.loadingScreen = true;
         this.loadAnim = true;
         this.loadProgress = 0;
         input.close();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Handles the stages from 3/7 to 6/7 of the bar, highest first so only one stage runs per call:
    * the shared game images, then the scene images, then the character images.
    */
   void updateLoadPhase(int mode) {
      if(this.loadProgress == (this.screenWidth - 40) * 5 / 7) {
         if(this.showIntro || mode == 0) {
            this.loadCharacterImages();
         }

         this.loadProgress = (this.screenWidth - 40) * 6 / 7;
      }

      if(this.loadProgress == (this.screenWidth - 40) * 4 / 7) {
         // Scene images reload on every run, since each map may name a different sceneType.
         this.loadSceneImages();
         this.loadProgress = (this.screenWidth - 40) * 5 / 7;
      }

      if(this.loadProgress == (this.screenWidth - 40) * 3 / 7) {
         if(this.showIntro || mode == 0) {
            this.loadGameImages();
         }

         this.loadProgress = (this.screenWidth - 40) * 4 / 7;
      }

   }

   /**
    * Fills slots 9 down to 0 from "/num.bin", passing true only on the last read. If a read
    * throws, the loop stops and the remaining slots stay null.
    */
   Image[] loadDigitImages() {
      Image[] images = new Image[10];

      try {
         for(int i = 9; i >= 0; --i) {
            if(i > 0) {
               images[i] = ImageLoader.readImage("/num.bin", false);
            } else {
               images[i] = ImageLoader.readImage("/num.bin", true);
            }
         }
      } catch (Exception e) {
         ;
      }

      return images;
   }

   /**
    * Draws a black screen with a four-pixel frame and the two bottom-corner labels. Mode 0 is the
    * in-game menu, showing the quit or save prompt by menuSelection; mode 1 is the failed-level
    * screen with the item count and target.
    */
   public void drawMenu(Graphics graphics, int mode) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(255);

      for(int i = 0; i < 4; ++i) {
         graphics.drawRect(i, i, this.screenWidth - i * 2, this.screenHeight - i * 2);
      }

      // The two labels go in opposite bottom corners.
      ImageLoader.drawText(graphics, this.text.getText("MyOption.no"), ScreenLayout.WIDTH - 5, ScreenLayout.HEIGHT - 5, Graphics.BOTTOM | Graphics.RIGHT, 16631041, 5620993);
      ImageLoader.drawText(graphics, this.text.getText("MyOption.yes"), 8, ScreenLayout.HEIGHT - 5, Graphics.BOTTOM | Graphics.LEFT, 16631041, 5620993);
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      if(mode == 0) {
         if(this.menuSelection == 0) {
            String quitText = this.text.getText("MyGame.quit");
            // menuFrame moves one step per paint and stops on the last entry of QUIT_TEXT_BOUNCE;
            // onKeyPressed sets it to 0 so the bounce replays.
            ++this.menuFrame;
            if(this.menuFrame >= QUIT_TEXT_BOUNCE.length) {
               this.menuFrame = QUIT_TEXT_BOUNCE.length - 1;
            }

            ScreenLayout layout = GameMain.layout;
            ImageLoader.drawText(graphics, quitText, ScreenLayout.CENTER_X, ScreenLayout.HEIGHT / 4 + QUIT_TEXT_BOUNCE[this.menuFrame], Graphics.TOP | Graphics.HCENTER, 16631041, 16711680);
         } else {
            String saveText = this.text.getText("MyGame.save");
            ScreenLayout layout = GameMain.layout;
            ImageLoader.drawText(graphics, saveText, ScreenLayout.CENTER_X, ScreenLayout.HEIGHT / 4 + 35, Graphics.TOP | Graphics.HCENTER, 16631041, 16711680);
         }
      } else {
         // Items taken in the four categories; advanceLevel compares this same sum with
         // targetScore.
         int collected = this.stats[0][0] + this.stats[1][0] + this.stats[2][0] + this.stats[3][0];
         ImageLoader.drawText(graphics, this.text.getText("MyGame.win5") + " " + collected + " " + this.text.getText("MyGame.win10") + ",", 20, ScreenLayout.HEIGHT / 4, Graphics.TOP | Graphics.LEFT, 16631041, 16711680);
         ImageLoader.drawText(graphics, this.text.getText("MyGame.win6") + " " + this.targetScore, 20, ScreenLayout.HEIGHT / 4 + 20, Graphics.TOP | Graphics.LEFT, 16631041, 16711680);
         ImageLoader.drawText(graphics, this.text.getText("MyGame.win7"), 20, ScreenLayout.HEIGHT / 4 + 40, Graphics.TOP | Graphics.LEFT, 16631041, 16711680);
         ImageLoader.drawText(graphics, this.text.getText("MyGame.win8"), 20, ScreenLayout.HEIGHT / 4 + 60, Graphics.TOP | Graphics.LEFT, 16631041, 16711680);
      }

   }

   /**
    * Draws the level name, the progress bar and the item target. The bar is loadProgress plus one
    * seventh of the track, so with a 240 px screen it grows from 28 to 199 of 200 px.
    */
   public void drawLevelIntro(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(255);

      for(int i = 0; i < 4; ++i) {
         graphics.drawRect(i, i, this.screenWidth - i * 2, this.screenHeight - i * 2);
      }

      graphics.setColor(16773120);
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      String label = this.text.getText("MyGame.level") + " " + this.level;
      graphics.drawString(label, this.screenWidth / 2, 25, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString(this.text.getText("MyGame.leve0") + " " + this.level, this.screenWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(8947848);
      graphics.fillRect(20, this.screenHeight - 20, this.screenWidth - 40, 10);
      graphics.setColor(255);
      graphics.fillRect(20, this.screenHeight - 20, this.loadProgress + (this.screenWidth - 40) / 7, 10);
      if(this.targetScore == 0) {
         try {
            DataInputStream input;
            if(this.level <= this.fileLevelCount) {
               InputStream resource = this.getClass().getResourceAsStream("/level" + this.level + ".map");
               input = new DataInputStream(resource);
            } else {
               // Uses the same record choice as loadLevelMap.
               ByteArrayInputStream recordBytes = new ByteArrayInputStream(this.storage.read((this.getMaxUnlockedLevel() - 1) * 2 + 17 + 20));
               input = new DataInputStream(recordBytes);
            }

            // targetScore sits at byte 1786 of the same level data and is read only while it is 0.
            // advanceLevel sets it back to 0 after a passed file level, so the next level's value
            // is read.
            input.skip(1786L);
            this.targetScore = input.read();
            input.close();
         } catch (Exception e) {
            ;
         }
      }

      label = this.text.getText("MyGame.win9") + " " + this.targetScore + " " + this.text.getText("MyGame.win10");
      graphics.setColor(16773120);
      graphics.drawString(label, this.screenWidth / 2, this.screenHeight - 60, Graphics.TOP | Graphics.HCENTER);
      label = this.text.getText("MyGame.win7");
      graphics.setColor(16773120);
      graphics.drawString(label, this.screenWidth / 2, this.screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
      // The first draw only sets loadAnim, so loading starts on the next paint.
      if(!this.levelInfoShown) {
         this.levelInfoShown = true;
         this.loadAnim = true;
      }

   }

   /**
    * Shows the level-1 hint text in three timed pages; for other levels it draws only the framed
    * background.
    */
   public void drawIntroText(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(255);

      for(int i = 0; i < 4; ++i) {
         graphics.drawRect(i, i, this.screenWidth - i * 2, this.screenHeight - i * 2);
      }

      graphics.setColor(16773120);
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      if(this.level == 1) {
         // The hint pages change by time: 0-3 s, 3-6 s and after 6 s. update clears them at 9 s.
         if(this.introTimer <= 3000 && (this.hintLine2 == null || this.hintLine2 == "")) {
            this.hintLine1 = this.text.getText("MyGame.level" + this.level + "0Gut");
            this.hintLine2 = this.text.getText("MyGame.level" + this.level + "1Gut");
            this.hintLine3 = this.text.getText("MyGame.level" + this.level + "2Gut");
            this.hintLine4 = this.text.getText("MyGame.level" + this.level + "3Gut");
            this.hintLine5 = this.text.getText("MyGame.level" + this.level + "4Gut");
            this.hintLine6 = this.text.getText("MyGame.level" + this.level + "DGut");
         }

         if(this.introTimer <= 6000 && this.introTimer > 3000 && this.level == 1) {
            this.hintLine2 = this.text.getText("MyGame.level" + this.level + "5Gut");
            this.hintLine3 = this.text.getText("MyGame.level" + this.level + "6Gut");
            this.hintLine4 = this.text.getText("MyGame.level" + this.level + "7Gut");
            this.hintLine5 = this.text.getText("MyGame.level" + this.level + "8Gut");
         }

         if(this.introTimer > 6000 && this.level == 1) {
            this.hintLine2 = this.text.getText("MyGame.level" + this.level + "9Gut");
            this.hintLine3 = this.text.getText("MyGame.level" + this.level + "AGut");
            this.hintLine4 = this.text.getText("MyGame.level" + this.level + "BGut");
            this.hintLine5 = this.text.getText("MyGame.level" + this.level + "CGut");
         }

         graphics.drawString(this.hintLine1, this.screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(this.hintLine2, this.screenWidth / 2, 50, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(this.hintLine3, this.screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(this.hintLine4, this.screenWidth / 2, 90, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(this.hintLine5, this.screenWidth / 2, 110, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(this.hintLine6, this.screenWidth / 2, this.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
      }

   }

   /**
    * Loads 62 shared images from "/all.bin" into fixed slots, passing true only on the last read.
    * The guard on slot 81, filled first, skips the whole set once it is loaded for this sprites
    * array. If a read throws, the message is printed and the remaining slots stay null.
    */
   void loadGameImages() {
      try {
         if(this.sprites[81] == null) {
            this.sprites[81] = ImageLoader.readImage("/all.bin", false);
            this.sprites[80] = ImageLoader.readImage("/all.bin", false);
            this.sprites[79] = ImageLoader.readImage("/all.bin", false);
            this.sprites[78] = ImageLoader.readImage("/all.bin", false);
            this.sprites[46] = ImageLoader.readImage("/all.bin", false);
            this.sprites[45] = ImageLoader.readImage("/all.bin", false);
            this.sprites[44] = ImageLoader.readImage("/all.bin", false);
            this.sprites[43] = ImageLoader.readImage("/all.bin", false);
            this.sprites[35] = ImageLoader.readImage("/all.bin", false);
            this.sprites[5] = ImageLoader.readImage("/all.bin", false);
            this.sprites[33] = ImageLoader.readImage("/all.bin", false);
            this.sprites[3] = ImageLoader.readImage("/all.bin", false);
            this.sprites[72] = ImageLoader.readImage("/all.bin", false);
            this.sprites[71] = ImageLoader.readImage("/all.bin", false);
            this.sprites[70] = ImageLoader.readImage("/all.bin", false);
            this.sprites[69] = ImageLoader.readImage("/all.bin", false);
            this.sprites[68] = ImageLoader.readImage("/all.bin", false);
            this.sprites[67] = ImageLoader.readImage("/all.bin", false);
            this.sprites[49] = ImageLoader.readImage("/all.bin", false);
            this.sprites[48] = ImageLoader.readImage("/all.bin", false);
            this.sprites[47] = ImageLoader.readImage("/all.bin", false);
            this.sprites[77] = ImageLoader.readImage("/all.bin", false);
            this.sprites[76] = ImageLoader.readImage("/all.bin", false);
            this.sprites[75] = ImageLoader.readImage("/all.bin", false);
            this.sprites[74] = ImageLoader.readImage("/all.bin", false);
            this.sprites[73] = ImageLoader.readImage("/all.bin", false);
            this.sprites[37] = ImageLoader.readImage("/all.bin", false);
            this.sprites[7] = ImageLoader.readImage("/all.bin", false);
            this.sprites[41] = ImageLoader.readImage("/all.bin", false);
            this.sprites[58] = ImageLoader.readImage("/all.bin", false);
            this.sprites[57] = ImageLoader.readImage("/all.bin", false);
            this.sprites[56] = ImageLoader.readImage("/all.bin", false);
            this.sprites[55] = ImageLoader.readImage("/all.bin", false);
            this.sprites[54] = ImageLoader.readImage("/all.bin", false);
            this.sprites[53] = ImageLoader.readImage("/all.bin", false);
            this.sprites[52] = ImageLoader.readImage("/all.bin", false);
            this.sprites[51] = ImageLoader.readImage("/all.bin", false);
            this.sprites[61] = ImageLoader.readImage("/all.bin", false);
            this.sprites[60] = ImageLoader.readImage("/all.bin", false);
            this.sprites[59] = ImageLoader.readImage("/all.bin", false);
            this.sprites[50] = ImageLoader.readImage("/all.bin", false);
            this.sprites[40] = ImageLoader.readImage("/all.bin", false);
            this.sprites[39] = ImageLoader.readImage("/all.bin", false);
            this.sprites[65] = ImageLoader.readImage("/all.bin", false);
            this.sprites[64] = ImageLoader.readImage("/all.bin", false);
            this.sprites[63] = ImageLoader.readImage("/all.bin", false);
            this.sprites[34] = ImageLoader.readImage("/all.bin", false);
            this.sprites[4] = ImageLoader.readImage("/all.bin", false);
            this.sprites[36] = ImageLoader.readImage("/all.bin", false);
            this.sprites[6] = ImageLoader.readImage("/all.bin", false);
            this.sprites[38] = ImageLoader.readImage("/all.bin", false);
            this.sprites[8] = ImageLoader.readImage("/all.bin", false);
            this.sprites[62] = ImageLoader.readImage("/all.bin", false);
            this.sprites[42] = ImageLoader.readImage("/all.bin", false);
            this.sprites[9] = ImageLoader.readImage("/all.bin", false);
            this.sprites[30] = ImageLoader.readImage("/all.bin", false);
            this.sprites[11] = ImageLoader.readImage("/all.bin", false);
            this.sprites[10] = ImageLoader.readImage("/all.bin", false);
            this.sprites[32] = ImageLoader.readImage("/all.bin", false);
            this.sprites[2] = ImageLoader.readImage("/all.bin", false);
            this.sprites[31] = ImageLoader.readImage("/all.bin", false);
            this.sprites[1] = ImageLoader.readImage("/all.bin", true);
         }
      } catch (Exception e) {
         System.out.println("load all image err!");
      }

   }

   /**
    * Clears slots 12 to 29 and 150 to 155 so tiles from the previous scene cannot show, then loads
    * the set for sceneType from its own file; some lines fill several slots with one image. Slots
    * 150 to 155 are the raised obstacle images that hitTile's +132 leads to.
    */
   void loadSceneImages() {
      for(int i = 12; i < 30; ++i) {
         this.sprites[i] = null;
      }

      this.sprites[150] = null;
      this.sprites[151] = null;
      this.sprites[152] = null;
      this.sprites[153] = null;
      this.sprites[154] = null;
      this.sprites[155] = null;
      switch(this.sceneType) {
      case 1:
         try {
            this.sprites[152] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[151] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[150] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[25] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[26] = this.sprites[24] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[23] = this.sprites[22] = this.sprites[21] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[20] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[19] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[27] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[155] = this.sprites[154] = this.sprites[153] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[18] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[15] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[13] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[89] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[0] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[29] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[28] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[17] = this.sprites[16] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[14] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[200] = ImageLoader.readImage("/back1.bin", false);
            this.sprites[12] = ImageLoader.readImage("/back1.bin", true);
            // The background strip width comes from the new sprites[0], which this set always
            // fills.
            this.backgroundTileWidth = this.sprites[0].getWidth();
         } catch (Exception e) {
            System.out.println("load scene image err!");
         }
         break;
      case 2:
         try {
            this.sprites[155] = this.sprites[154] = this.sprites[153] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[23] = this.sprites[22] = this.sprites[21] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[27] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[151] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[152] = this.sprites[150] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[29] = this.sprites[28] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[26] = this.sprites[25] = this.sprites[24] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[19] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[20] = this.sprites[18] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[15] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[13] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[89] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[0] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[14] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[200] = ImageLoader.readImage("/back2.bin", false);
            this.sprites[12] = ImageLoader.readImage("/back2.bin", true);
            this.backgroundTileWidth = this.sprites[0].getWidth();
         } catch (Exception e) {
            System.out.println("load scene image err!");
         }
         break;
      case 3:
         try {
            this.sprites[155] = this.sprites[154] = this.sprites[153] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[152] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[151] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[150] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[26] = this.sprites[25] = this.sprites[24] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[23] = this.sprites[22] = this.sprites[21] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[20] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[19] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[18] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[15] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[13] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[89] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[0] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[29] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[28] = this.sprites[27] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[17] = this.sprites[16] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[14] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[200] = ImageLoader.readImage("/back3.bin", false);
            this.sprites[12] = ImageLoader.readImage("/back3.bin", true);
            this.backgroundTileWidth = this.sprites[0].getWidth();
         } catch (Exception e) {
            System.out.println("load scene image err!");
         }
         break;
      default:
         break;
      }

      // For example, a 120 px strip on a 240 px screen gives 4 copies. For a sceneType other than
      // 1 to 3 nothing loads and backgroundTileWidth keeps its previous value.
      this.backgroundCopies = this.screenWidth / this.backgroundTileWidth + 2;
   }

   /**
    * Loads 39 images from "/mm.bin" into slots 90 to 128: 93 to 98, 119 to 128, 92, 109 to 118,
    * 91, 99 to 108 and last 90. The guard tests slot 90, filled last, so a run that throws part
    * way repeats the whole set on the next load.
    */
   void loadCharacterImages() {
      try {
         if(this.sprites[90] == null) {
            int frame = 9;

            while(frame > 3) {
               this.sprites[89 + frame] = ImageLoader.readImage("/mm.bin", false);
               --frame;
            }

            frame = 39;

            while(frame > 29) {
               this.sprites[89 + frame] = ImageLoader.readImage("/mm.bin", false);
               --frame;
            }

            this.sprites[92] = ImageLoader.readImage("/mm.bin", false);

            for(frame = 29; frame > 19; --frame) {
               this.sprites[89 + frame] = ImageLoader.readImage("/mm.bin", false);
            }

            this.sprites[91] = ImageLoader.readImage("/mm.bin", false);

            for(frame = 19; frame > 9; --frame) {
               this.sprites[89 + frame] = ImageLoader.readImage("/mm.bin", false);
            }

            this.sprites[90] = ImageLoader.readImage("/mm.bin", true);
         }
      } catch (Exception e) {
         System.out.println("load MM image err!");
      }

   }

   /**
    * Draws the black top bar with lives, a six-digit score and the bonus icon, plus the bottom
    * progress bar and its marker.
    */
   public void drawHudBar(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, 18);
      if(this.showBottomBar) {
         graphics.fillRect(0, this.screenHeight - 18, this.screenWidth, 18);
         graphics.drawImage(this.sprites[40], 0, this.screenHeight - 12, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.sprites[40], this.sprites[40].getWidth(), this.screenHeight - 12, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.sprites[40], this.sprites[40].getWidth() * 2, this.screenHeight - 12, Graphics.TOP | Graphics.LEFT);
         int width = this.sprites[39].getWidth();

         // The filled count is the progress position divided by the icon width: with a 240 px
         // screen, mapWidth 100 (2208 px) and scrollX 1104, the position is 120 px, which gives 12
         // icons 10 px wide.
         for(int i = 0; i < this.scrollX * this.screenWidth / ((this.mapWidth - 8) * this.tileSize) / width; ++i) {
            graphics.drawImage(this.sprites[39], i * width, this.screenHeight - 12, Graphics.TOP | Graphics.LEFT);
         }

         // Once play has started the bar is drawn for this frame only; the marker below keeps
         // drawing.
         if(this.gamePhase > 1) {
            this.showBottomBar = false;
         }
      }

      graphics.drawImage(this.sprites[41], 0, 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.sprites[42], 22, 5, Graphics.TOP | Graphics.LEFT);
      // Lives from 10 to 99 take two digits; negative values show 0.
      if(this.lives >= 0) {
         if(this.lives >= 10) {
            graphics.drawImage(this.digits[this.lives / 10], 32, 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.digits[this.lives % 10], 42, 4, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.drawImage(this.digits[this.lives % 10], 32, 4, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         graphics.drawImage(this.digits[0], 32, 4, Graphics.TOP | Graphics.LEFT);
      }

      int divisor = 100000;
      int offset = 0;

      // Digits from the hundred-thousands down, 10 px apart, starting 60 px from the right edge:
      // 1234 shows as 001234.
      for(int count = 6; count > 0; --count) {
         graphics.drawImage(this.digits[this.score / divisor % 10], this.screenWidth - 60 + offset, 3, Graphics.TOP | Graphics.LEFT);
         divisor /= 10;
         offset += 10;
      }

      this.drawIndicator(graphics);
      graphics.drawImage(this.sprites[39], this.scrollX * this.screenWidth / ((this.mapWidth - 8) * this.tileSize), this.screenHeight - 12, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the player for the current phase, advances that phase's frame counter, and mostly
    * returns to phase 2 when the sequence ends. The player's x is 38 + scrollDistance, and jumping
    * phases add jumpOffset to the ground y.
    */
   public void drawPlayerAnimation(Graphics graphics) {
      switch(this.gamePhase) {
      case 0:
         // Phase 0 shows the player at x 0 and drives the countdown, which later moves to phase 1.
         graphics.drawImage(this.sprites[109 + RUN_FRAMES[this.runFrame]], 0, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
         this.drawIntroSequence(graphics);
         ++this.runFrame;
         if(this.runFrame == RUN_FRAMES.length) {
            this.runFrame = 0;
         }
         break;
      case 1:
         // The entry moves the player from 38 / length px to 38 px over the DASH_FRAMES run, then
         // starts the running phase and its music.
         graphics.drawImage(this.sprites[92 + DASH_FRAMES[this.dashFrame]], (this.dashFrame + 1) * 38 / DASH_FRAMES.length, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
         ++this.dashFrame;
         if(this.dashFrame == DASH_FRAMES.length) {
            this.dashFrame = 0;
            this.gamePhase = 2;
            this.introIndex = 0;
            if(this.soundOn) {
               this.sound.play(SoundManager.TRACK_START);
            }
         }
         break;
      case 2:
         graphics.drawImage(this.sprites[90 + RUN_FRAMES[this.runFrame]], 38 + this.scrollDistance, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
         ++this.runFrame;
         if(this.runFrame == RUN_FRAMES.length) {
            this.runFrame = 0;
         }
         break;
      case 3:
         graphics.drawImage(this.sprites[107 + SLIDE_FRAMES[this.slideFrame]], 38 + this.scrollDistance, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
         ++this.slideFrame;
         if(this.slideFrame == SLIDE_FRAMES.length) {
            this.slideFrame = 0;
            this.gamePhase = 2;
         }
         break;
      case 4:
         // Keeps the index inside the two jump tables, which has two rows.
         if(this.randomBranch > 1) {
            this.randomBranch = 1;
         }

         // Each jump variant uses its own group of four sprites, starting at 94 or 98.
         graphics.drawImage(this.sprites[94 + this.randomBranch * 4 + JUMP_FRAMES[this.randomBranch][this.animFrame[this.randomBranch]]], 38 + this.scrollDistance, this.screenHeight - 40 + this.jumpOffset, Graphics.BOTTOM | Graphics.LEFT);
         ++this.animFrame[this.randomBranch];
         if(this.animFrame[this.randomBranch] == JUMP_FRAMES[this.randomBranch].length) {
            this.animFrame[this.randomBranch] = 0;
            this.gamePhase = 2;
         }
         break;
      case 5:
         if(this.randomBranch > 1) {
            this.randomBranch = 1;
         }

         graphics.drawImage(this.sprites[102 + HIGH_JUMP_FRAMES[this.randomBranch][this.highJumpFrame]], 38 + this.scrollDistance, this.screenHeight - 40 + this.jumpOffset, Graphics.BOTTOM | Graphics.LEFT);
         ++this.highJumpFrame;
         if(this.highJumpFrame == HIGH_JUMP_FRAMES[this.randomBranch].length) {
            this.highJumpFrame = 0;
            this.gamePhase = 2;
         }

         // The high jump also draws a second sprite at ground level every frame.
         graphics.drawImage(this.sprites[104 + RUN_FRAMES[this.runFrame]], 38 + this.scrollDistance, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
         ++this.runFrame;
         if(this.runFrame == RUN_FRAMES.length) {
            this.runFrame = 0;
         }
         break;
      case 6:
         graphics.drawImage(this.sprites[111 + STUMBLE_FRAMES[this.stumbleFrame]], 38 + this.scrollDistance, this.screenHeight - 40 + this.jumpOffset, Graphics.BOTTOM | Graphics.LEFT);
         ++this.stumbleFrame;
         if(this.stumbleFrame == STUMBLE_FRAMES.length) {
            this.stumbleFrame = 0;
            this.gamePhase = 2;
         }
         break;
      case 7:
         graphics.drawImage(this.sprites[92 + DASH_FRAMES[this.dashFrame]], 38 + this.scrollDistance, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
         ++this.dashFrame;
         if(this.dashFrame == DASH_FRAMES.length) {
            this.dashFrame = 0;
            this.gamePhase = 2;
            this.introIndex = 0;
            // A finished dash takes back one hit's worth of dangerLevel.
            this.dangerLevel -= 11;
         }
         break;
      case 8:
         graphics.drawImage(this.sprites[127 + HIT_FRAMES[this.hitFrame]], 38 + this.scrollDistance, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
         ++this.hitFrame;
         if(this.hitFrame == HIT_FRAMES.length) {
            this.hitFrame = 0;
            this.gamePhase = 2;
         }
         break;
      case 9:
         if(this.lives > 0) {
            this.pickupTimer = 0;
            this.pickupSprite = 0;
            graphics.drawImage(this.sprites[123 + CAUGHT_FRAMES[this.caughtFrame]], 22 + this.scrollDistance, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
            if(CAUGHT_FRAMES[this.caughtFrame] < 2) {
               // Only while the frame value is below 2, the player is pushed forward by (length -
               // caughtFrame) * 3 / length px, easing from 3 px down to 0.
               this.scrollDistance += (CAUGHT_FRAMES.length - this.caughtFrame) * 3 / CAUGHT_FRAMES.length;
            }

            ++this.caughtFrame;
            this.runDistance += 8;
            // With one life left, lives reach 0 and gameOver is set ten frames before the end, so
            // the game-over screen takes over before the sequence finishes.
            if(this.lives == 1 && this.caughtFrame == CAUGHT_FRAMES.length - 10) {
               if(this.soundOn) {
                  this.sound.play(SoundManager.TRACK_GAME_OVER);
               }

               --this.lives;
               this.gameOver = true;
            }

            // With lives left, the map is reloaded, restoring taken items, and resetState starts
            // the countdown again; the same happens at the end of the crash sequence.
            if(this.caughtFrame == CAUGHT_FRAMES.length) {
               this.caughtFrame = 0;
               --this.lives;
               if(this.lives > 0) {
                  this.loadLevelMap(1);
                  this.resetState();
               } else {
                  this.gameOver = true;
               }
            }
         }
         break;
      case 10:
         if(this.lives > 0) {
            this.pickupTimer = 0;
            this.pickupSprite = 0;
            graphics.drawImage(this.sprites[115 + CRASH_FRAMES[this.crashFrame]], 38 + this.scrollDistance, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
            // The crash effect starts after frame 20 and rises 3 px for each step of its frame
            // value.
            if(this.crashFrame > 20 && this.crashEffectFrame < CRASH_EFFECT_FRAMES.length) {
               graphics.drawImage(this.sprites[78 + CRASH_EFFECT_FRAMES[this.crashEffectFrame]], 38 + this.scrollDistance + 12, this.screenHeight - 67 - CRASH_EFFECT_FRAMES[this.crashEffectFrame] * 3, Graphics.BOTTOM | Graphics.LEFT);
               ++this.crashEffectFrame;
            }

            ++this.crashFrame;
            this.runDistance += 8;
            if(this.lives == 1 && this.crashFrame == CRASH_FRAMES.length - 10) {
               if(this.soundOn) {
                  this.sound.play(SoundManager.TRACK_GAME_OVER);
               }

               --this.lives;
               this.gameOver = true;
            }

            if(this.crashFrame == CRASH_FRAMES.length) {
               this.crashFrame = 0;
               this.crashEffectFrame = 0;
               --this.lives;
               if(this.lives > 0) {
                  this.loadLevelMap(1);
                  this.resetState();
               } else {
                  this.gameOver = true;
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the figure that trails the player. During the entry it closes from 15 px further left
    * to x -37; from phase 2 on it moves forward with runDistance, dangerLevel and scrollDistance,
    * so each hit brings it 11 px closer. It is not drawn in phases 0 and 9.
    */
   public void drawPlayerRun(Graphics graphics) {
      if(this.gamePhase == 1) {
         graphics.drawImage(this.sprites[43 + CHASER_FRAMES[this.chaserFrame]], -37 - (DASH_FRAMES.length - this.dashFrame) * 15 / DASH_FRAMES.length, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
         ++this.chaserFrame;
         if(this.chaserFrame == CHASER_FRAMES.length) {
            this.chaserFrame = 0;
         }
      } else if(this.gamePhase > 1 && this.gamePhase != 9) {
         graphics.drawImage(this.sprites[43 + CHASER_FRAMES[this.chaserFrame]], -37 + this.runDistance + this.dangerLevel + this.scrollDistance, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
         ++this.chaserFrame;
         if(this.chaserFrame == CHASER_FRAMES.length) {
            this.chaserFrame = 0;
         }
      }

   }

   public void drawCharacterTrail(Graphics graphics) {
      // Drawn 12 px behind the player in phases 1 to 3 and 5 to 8; the frame counter advances on
      // every call, drawn or not.
      if(this.gamePhase != 0 && this.gamePhase != 4 && this.gamePhase < 9) {
         graphics.drawImage(this.sprites[47 + TRAIL_FRAMES[this.trailFrame]], 26 + this.scrollDistance, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
      } else if(this.gamePhase == 1) {
         graphics.drawImage(this.sprites[47 + TRAIL_FRAMES[this.trailFrame]], this.dashFrame * 38 / (DASH_FRAMES.length - 1) - 12, this.screenHeight - 40, Graphics.BOTTOM | Graphics.LEFT);
      }

      ++this.trailFrame;
      if(this.trailFrame == TRAIL_FRAMES.length) {
         this.trailFrame = 0;
      }

   }

   /**
    * Plays the countdown three times (introPhase 3, 2, 1) from sprite groups 50, 54 and 58, moving
    * in from the left, the right and the bottom by COUNTDOWN_STEPS * screenWidth / 8; a frame
    * value of 5 is a blank frame. Phase 0 then drops sprite 62 along START_SIGN_Y and hands over
    * to phase 1.
    */
   public void drawIntroSequence(Graphics graphics) {
      if(this.introIndex == 0 && this.introPhase == 3 && this.soundOn) {
         this.sound.play(SoundManager.TRACK_GO);
      }

      // In phase 0 introIndex still indexes COUNTDOWN_FRAMES and still wraps at its length, so
      // START_SIGN_Y must not be longer than COUNTDOWN_FRAMES for the hand-off to phase 1 to
      // happen.
      if(COUNTDOWN_FRAMES[this.introIndex] != 5 && this.introPhase != 0) {
         switch(this.introPhase) {
         case 1:
            graphics.drawImage(this.sprites[58 + COUNTDOWN_FRAMES[this.introIndex]], this.screenWidth / 2, this.screenHeight - COUNTDOWN_STEPS[this.introIndex] * this.screenWidth / 8, Graphics.BOTTOM | Graphics.HCENTER);
            break;
         case 2:
            graphics.drawImage(this.sprites[54 + COUNTDOWN_FRAMES[this.introIndex]], this.screenWidth - COUNTDOWN_STEPS[this.introIndex] * this.screenWidth / 8, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            break;
         case 3:
            graphics.drawImage(this.sprites[50 + COUNTDOWN_FRAMES[this.introIndex]], COUNTDOWN_STEPS[this.introIndex] * this.screenWidth / 8, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            break;
         default:
            break;
         }
      }

      ++this.introIndex;
      if(this.introIndex == COUNTDOWN_FRAMES.length) {
         this.introIndex = 0;
         --this.introPhase;
      }

      if(this.introPhase == 0) {
         graphics.drawImage(this.sprites[62], this.screenWidth / 2, START_SIGN_Y[this.introIndex], Graphics.TOP | Graphics.HCENTER);
      }

      if(this.introPhase == 0 && this.introIndex == START_SIGN_Y.length - 1) {
         this.gamePhase = 1;
         this.dashFrame = 0;
         if(this.soundOn) {
         }

         this.introIndex = 0;
      }

   }

   /**
    * Shows the taken pickup 40 px above the player for pickupDuration paint frames in phases 2 to
    * 8; other phases drop it at once.
    */
   public void drawPickup(Graphics graphics) {
      if(this.pickupSprite != 0 && this.gamePhase < 9 && this.gamePhase > 1) {
         ++this.pickupTimer;
         if(this.pickupTimer >= this.pickupDuration) {
            this.pickupTimer = 0;
            this.pickupSprite = 0;
         }

         if(this.pickupSprite != 0) {
            graphics.drawImage(this.sprites[this.pickupSprite], 43 + this.scrollDistance, this.screenHeight - 40 + this.jumpOffset - 40, Graphics.BOTTOM | Graphics.LEFT);
         }
      } else {
         this.pickupSprite = 0;
         this.pickupTimer = 0;
      }

   }

   /**
    * Each update lowers shakeTimer and lifts the player by the rise table entry at the remaining
    * count, so the table is read from its end down to index 1 and index 0 is never used. The table
    * follows the current phase, not the jump that started: phase 5 uses HIGH_JUMP_RISE and every
    * other phase JUMP_RISE.
    */
   public void updateShake() {
      int rise = 0;
      if(this.shakeTimer > 0) {
         --this.shakeTimer;
      }

      if(this.gamePhase == 5) {
         if(this.shakeTimer > 0 && this.shakeTimer < HIGH_JUMP_RISE.length) {
            rise = HIGH_JUMP_RISE[this.shakeTimer];
            ++this.highJumpRiseStep;
            if(this.highJumpRiseStep == HIGH_JUMP_RISE.length - 1) {
               this.highJumpRiseStep = 0;
            }
         }
      } else if(this.shakeTimer > 0 && this.shakeTimer < JUMP_RISE.length) {
         rise = JUMP_RISE[this.shakeTimer];
         ++this.jumpRiseStep;
         if(this.jumpRiseStep == JUMP_RISE.length - 1) {
            this.jumpRiseStep = 0;
         }
      }

      for(int i = 0; i < rise; ++i) {
         --this.jumpOffset;
      }

   }

   /**
    * After the rise ends (shakeTimer 0), the fall speed grows by 1 px per update up to 8 and the
    * player drops that many pixels, stopping exactly at 0 and giving back canAct. From -20 the
    * offsets go -19, -17, -14, -10, -5 and then 0.
    */
   public void updateSettle() {
      if(this.shakeTimer == 0 && this.settleSteps < 8 && !this.canAct) {
         this.canAct = false;
         ++this.settleSteps;
      }

      int steps = this.settleSteps;
      // On the ground with no rise pending, the player can act again at once.
      if(this.jumpOffset == 0 && this.shakeTimer == 0) {
         steps = 0;
         this.canAct = true;
         this.settleSteps = 0;
      }

      while(steps > 0) {
         if(steps > 0) {
            ++this.jumpOffset;
         }

         --steps;
         if(this.jumpOffset == 0) {
            steps = 0;
            this.canAct = true;
            this.settleSteps = 0;
            this.shakeTimer = 0;
         }
      }

   }

   /**
    * The probe point is the player's position in map pixels plus offsetX, and offsetY above the
    * jump-adjusted ground line.
    */
   public void detectCollision(int slot, int offsetX, int offsetY) {
      this.collisions[slot] = this.hitTile(38 + this.scrollDistance + this.scrollX + offsetX, this.screenHeight - 40 + this.jumpOffset - offsetY);
   }

   /**
    * Maps a probe point to a map cell and returns the tile that was there, changing the map as a
    * side effect. Tiles 18 to 23 become 150 to 155, so the same obstacle does not match again;
    * tiles 0 to 8 are cleared, and all but 6 start the sparkle.
    */
   public int hitTile(int x, int y) {
      int tile = 0;
      int column = x / this.tileSize;
      // the screen y is mapped to the map row it touches
      int row = y;
      // y picks a row by height band: just above the ground line gives row 3, higher gives row 6,
      // highest gives row 7, with an obstacle in row 5 taking over in several cases. With a 320 px
      // screen, a probe 16 px above the ground line is at y 264, inside 252 to 265, so row 3.
      if(column >= 0 && column < this.mapWidth - 8) {
         if(y < this.screenHeight - 55 && y > this.screenHeight - 68) {
            row = 3;
            if(this.tileMap[column][5] != 0) {
               row = 5;
               // In phase 3 the low obstacles 18 to 20 are passed under, so the probe reads the
               // ground row instead.
               if(this.gamePhase == 3 && this.tileMap[column][5] >= 18 && this.tileMap[column][5] <= 20) {
                  row = 3;
               }
            }
         } else if(y < this.screenHeight - 68 && y > this.screenHeight - 98) {
            row = 6;
            if(this.tileMap[column][5] != 0) {
               row = 5;
            }
         } else if(y < this.screenHeight - 98) {
            row = 7;
            if(this.tileMap[column][5] >= 18 && this.tileMap[column][5] <= 20) {
               row = 5;
            }

            if(this.tileMap[column][3] > 8) {
               row = 3;
            }

            if(this.tileMap[column][3] == 6) {
               row = 3;
            }
         }
      }

      // A y outside the bands leaves row at its pixel value, which from 8 up fails this test and
      // gives tile 0; columns in the last 8 skip the bands the same way.
      if(column >= 0 && column < this.mapWidth && row >= 0 && row < 8) {
         if(row < 0) {
            tile = -1;
         } else {
            tile = this.tileMap[column][row];
            if(tile > 17 && tile < 24) {
               this.tileMap[column][row] += 132;
            }

            if(tile < 9) {
               this.tileMap[column][row] = 0;
               if(tile > 0 && tile != 6) {
                  this.popupVisible = true;
                  this.popupX = x - this.tileSize;
                  this.popupY = y - this.tileHeight;
               }
            }
         }
      }

      return tile;
   }

   /**
    * Probes two points 8 px apart at the player's height and applies each result: points and stats
    * for items 1, 2, 4 and 5, the bonus, a crash, invincibility, an extra life, or a hit. Because
    * the first probe clears a collected cell, the second cannot take the same item again.
    */
   public void processCollisions() {
      this.detectCollision(0, 8, 16);
      this.detectCollision(1, 16, 16);

      for(int slot = 0; slot < 2; ++slot) {
         switch(this.collisions[slot]) {
         case 1:
            this.score += 200;
            ++this.stats[1][0];
            break;
         case 2:
            this.score += 100;
            ++this.stats[0][0];
            break;
         case 3:
            if(this.hasBonus) {
               // A second bonus tile while one is held is lost, since hitTile has already cleared
               // it.
               break;
            }

            this.hasBonus = true;
            break;
         case 4:
            this.score += 300;
            ++this.stats[2][0];
            break;
         case 5:
            this.score += 400;
            ++this.stats[3][0];
            break;
         case 6:
            // An active invincibility, set by tile 7, ignores crashes (tile 6) and obstacles, and
            // lasts 8000 ms in update.
            if(this.gamePhase != 10 && !this.invincible) {
               this.gamePhase = 10;
               this.crashFrame = 0;
               if(this.soundOn) {
                  this.sound.play(SoundManager.TRACK_BLAST);
               }

               if(this.vibrationOn) {
                  this.sound.vibrate(2000);
               }
            }
            break;
         case 7:
            if(!this.invincible) {
               this.invincible = true;
            }
            break;
         case 8:
            ++this.lives;
            break;
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
            // Obstacles 18 to 23 start the recovery phase 8 unless it is already running.
            if(this.gamePhase != 8 && !this.invincible) {
               this.dangerLevel += 11;
               this.gamePhase = 8;
               this.hitFrame = 0;
               if(this.vibrationOn) {
                  this.sound.vibrate(500);
               }
            }
            break;
         case 24:
         case 25:
         case 26:
            if(this.gamePhase != 6 && !this.invincible) {
               this.dangerLevel += 11;
               // A stumble cancels any jump: the player snaps back to the ground and the rise
               // stops.
               this.shakeTimer = JUMP_RISE.length / 2;
               this.gamePhase = 6;
               this.stumbleFrame = 0;
               this.randomBranch = 0;
               this.jumpOffset = 0;
               this.shakeTimer = 0;
               this.highJumpRiseStep = 0;
               if(this.vibrationOn) {
                  this.sound.vibrate(500);
               }
            }
            break;
         default:
            break;
         }

         // Checked after each probe, so the second probe can push the player past 25 in the same
         // update.
         if(this.dangerLevel > 25 && this.gamePhase != 9) {
            this.gamePhase = 9;
         }

         this.collisions[slot] = 0;
      }

   }

   /**
    * At the top centre, the held bonus flickers through BONUS_ICON_FRAMES; without it sprite 63
    * shows.
    */
   public void drawIndicator(Graphics graphics) {
      if(this.hasBonus) {
         graphics.drawImage(this.sprites[64 + BONUS_ICON_FRAMES[this.flickerIndex]], this.screenWidth / 2 - 10, 9, Graphics.VCENTER | Graphics.HCENTER);
         ++this.flickerIndex;
         if(this.flickerIndex == BONUS_ICON_FRAMES.length) {
            this.flickerIndex = 0;
         }
      } else {
         graphics.drawImage(this.sprites[63], this.screenWidth / 2 - 10, 9, Graphics.VCENTER | Graphics.HCENTER);
      }

   }

   /**
    * Draws three sparkle copies in a small cluster at the last collected item for one
    * SPARKLE_FRAMES run; a new item during the run moves it without restarting the frames.
    */
   public void drawPopup(Graphics graphics) {
      if(this.popupVisible) {
         graphics.drawImage(this.sprites[67 + SPARKLE_FRAMES[this.popupFrame]], this.popupX - this.scrollX, this.popupY, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.sprites[67 + SPARKLE_FRAMES[this.popupFrame]], this.popupX - this.scrollX + this.sprites[67].getWidth() / 2, this.popupY, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.sprites[67 + SPARKLE_FRAMES[this.popupFrame]], this.popupX - this.scrollX + this.sprites[67].getWidth() / 4, this.popupY - this.sprites[67].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
         ++this.popupFrame;
         if(this.popupFrame == SPARKLE_FRAMES.length) {
            this.popupFrame = 0;
            this.popupVisible = false;
         }
      }

   }

   /**
    * Draws the results screen and its prompt, which blinks four frames on and four off once the
    * total is tallied or nothing was collected.
    */
   public void drawWinScreen(Graphics graphics) {
      // Setting levelTransition here starts the 50 s timer in update, which ends in advanceLevel.
      this.levelTransition = true;
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(255);

      for(int i = 0; i < 4; ++i) {
         graphics.drawRect(i, i, this.screenWidth - i * 2, this.screenHeight - i * 2);
      }

      graphics.setColor(65535);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      if((this.stats[4][3] == 1 || this.stats[0][0] + this.stats[1][0] + this.stats[2][0] + this.stats[3][0] == 0) && this.stats[4][0] % 8 < 4) {
         graphics.drawString(this.text.getText("MyGame.win1"), this.screenWidth / 2, this.screenHeight - 15, Graphics.BOTTOM | Graphics.HCENTER);
      }

      ++this.stats[4][0];
      graphics.setColor(16711680);
      String title = this.text.getText("MyGame.win2");
      ScreenLayout layout = GameMain.layout;
      graphics.drawString(title, ScreenLayout.CENTER_X, 7, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(16776960);
      graphics.drawImage(this.sprites[113 + WIN_FRAMES[this.endFrame]], this.screenWidth / 2, this.screenHeight / 10 + this.screenHeight * 5 / 9 + 10, Graphics.TOP | Graphics.HCENTER);
      ++this.endFrame;
      if(this.endFrame == WIN_FRAMES.length) {
         this.endFrame = 0;
      }

      this.drawResults(graphics);
   }

   /**
    * Tallies one row at a time: a category starts only once the one before it is done. Its count
    * climbs by 1 per frame to the items taken, then its points climb by 99 per frame up to count ×
    * (category + 1) × 100. Three 200-point items reach 594 after six frames and are capped to 600
    * on the seventh; an empty row completes in one frame.
    */
   public void drawResults(Graphics graphics) {
      graphics.drawImage(this.sprites[2], 10, this.screenHeight / 10 + this.screenHeight * 1 / 9, Graphics.VCENTER | Graphics.LEFT);
      if(this.stats[0][3] == 1) {
         graphics.drawImage(this.sprites[1], 10, this.screenHeight / 10 + this.screenHeight * 2 / 9, Graphics.VCENTER | Graphics.LEFT);
      }

      if(this.stats[1][3] == 1) {
         graphics.drawImage(this.sprites[4], 10, this.screenHeight / 10 + this.screenHeight * 3 / 9, Graphics.VCENTER | Graphics.LEFT);
      }

      if(this.stats[2][3] == 1) {
         graphics.drawImage(this.sprites[5], 10, this.screenHeight / 10 + this.screenHeight * 4 / 9, Graphics.VCENTER | Graphics.LEFT);
      }

      for(int category = 0; category < 4; ++category) {
         if(category > 0 && this.stats[category - 1][3] == 1 || category == 0) {
            int countDivisor = 10;
            int countOffset = 0;
            // Counts show two digits, points five.
            if(this.stats[category][1] < this.stats[category][0]) {
               ++this.stats[category][1];
            }

            for(int count = 2; count > 0; --count) {
               graphics.drawImage(this.digits[this.stats[category][1] / countDivisor % 10], this.screenWidth / 3 + countOffset, this.screenHeight / 10 + this.screenHeight * (category + 1) / 9, Graphics.VCENTER | Graphics.LEFT);
               countDivisor /= 10;
               countOffset += 10;
            }

            int pointsDivisor = 10000;
            int pointsOffset = 0;
            if(this.stats[category][1] == this.stats[category][0]) {
               graphics.drawString("=", this.screenWidth / 3 + pointsOffset + 25, this.screenHeight / 10 + this.screenHeight * (category + 1) / 9 - 8, Graphics.TOP | Graphics.LEFT);
               if(this.stats[category][2] <= this.stats[category][0] * (category + 1) * 100) {
                  this.stats[category][2] += 99;
                  if(this.stats[category][2] > this.stats[category][0] * (category + 1) * 100) {
                     this.stats[category][2] = this.stats[category][0] * (category + 1) * 100;
                     this.stats[category][3] = 1;
                  }
               }

               for(int count = 5; count > 0; --count) {
                  graphics.drawImage(this.digits[this.stats[category][2] / pointsDivisor % 10], this.screenWidth / 3 + pointsOffset + 50, this.screenHeight / 10 + this.screenHeight * (category + 1) / 9, Graphics.VCENTER | Graphics.LEFT);
                  pointsDivisor /= 10;
                  pointsOffset += 10;
               }
            }
         }
      }

      // With a total of 0 the total row never sets stats[4][3], which is why onKeyPressed also
      // lets a zero total be skipped.
      if(this.stats[3][3] == 1) {
         int divisor = 100000;
         int offset = 0;
         // Once category 3 is done, the total ramps up by 199 per frame to the sum of the four
         // categories. Reaching it sets stats[4][3], which onKeyPressed checks before allowing the
         // transition to be skipped.
         if(this.stats[4][2] < this.stats[0][2] + this.stats[1][2] + this.stats[2][2] + this.stats[3][2]) {
            this.stats[4][2] += 199;
            if(this.stats[4][2] > this.stats[0][2] + this.stats[1][2] + this.stats[2][2] + this.stats[3][2]) {
               this.stats[4][2] = this.stats[0][2] + this.stats[1][2] + this.stats[2][2] + this.stats[3][2];
               this.stats[4][3] = 1;
            }
         }

         graphics.drawString(this.text.getText("MyGame.win3") + "=", this.screenWidth / 3 + 5, this.screenHeight / 10 + this.screenHeight * 5 / 9 - 5, Graphics.TOP | Graphics.LEFT);

         for(int count = 6; count > 0; --count) {
            graphics.drawImage(this.digits[this.stats[4][2] / divisor % 10], this.screenWidth / 3 + offset + 42, this.screenHeight / 10 + this.screenHeight * 5 / 9, Graphics.VCENTER | Graphics.LEFT);
            divisor /= 10;
            offset += 10;
         }
      }

   }

   /**
    * Dust behind the invincible player, cycling DUST_FRAMES.
    */
   public void drawDust(Graphics graphics) {
      graphics.drawImage(this.sprites[73 + DUST_FRAMES[this.dustFrame]], 38 + this.scrollDistance + 20 + this.scrollDistance, this.screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
      ++this.dustFrame;
      if(this.dustFrame == DUST_FRAMES.length) {
         this.dustFrame = 0;
      }

   }

   /**
    * Mode 0 is the pause image and mode 2 the game-over screen, each created on first use; any
    * failure prints a message and draws nothing more this frame.
    */
   public void drawOverlay(Graphics graphics, int mode) {
      try {
         switch(mode) {
         case 0:
            if(this.pauseImage == null) {
               // pauseImage also holds the game-over title image; onKeyPressed clears it so the right
               // image is loaded next time.
               this.pauseImage = Image.createImage("/paused.png");
            }

            graphics.drawImage(this.pauseImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            break;
         case 2:
            // The game-over background stays in slot 239 until the sprites are dropped.
            if(this.sprites[239] == null) {
               this.sprites[239] = Image.createImage("/gameover2.png");
            }

            graphics.drawImage(this.sprites[239], this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            if(this.pauseImage == null) {
               this.pauseImage = Image.createImage("/gameover1.png");
            }

            // The title bounces along GAME_OVER_BOUNCE.
            graphics.drawImage(this.pauseImage, this.screenWidth / 2, this.screenHeight / 4 + GAME_OVER_BOUNCE[this.menuFrame], Graphics.VCENTER | Graphics.HCENTER);
            break;
         default:
            break;
         }
      } catch (Exception e) {
         System.out.println("Load Image err!");
      }

   }

   /**
    * On the first call it frees sprites 0 to 229, then loads the eight ending images into 231 to
    * 238. Each paint advances the animation and scrolls the message one character left on every
    * other frame. The music starts on the first paint after the images exist.
    */
   public void drawEnding(Graphics graphics) {
      try {
         if(this.sprites[238] != null && !this.endingPlayed && this.soundOn) {
            this.endingPlayed = true;
            this.sound.play(SoundManager.TRACK_GAME_COMPLETE);
         }

         if(this.sprites[0] != null) {
            for(int i = 0; i < 230; ++i) {
               this.sprites[i] = null;
            }
         }

         graphics.setColor(102, 44, 145);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if(this.sprites[238] == null) {
            this.sprites[238] = ImageLoader.readImage("/baoji.bin", false);
            this.sprites[237] = ImageLoader.readImage("/baoji.bin", false);
            this.sprites[236] = ImageLoader.readImage("/baoji.bin", false);
            this.sprites[235] = ImageLoader.readImage("/baoji.bin", false);
            this.sprites[234] = ImageLoader.readImage("/baoji.bin", false);
            this.sprites[233] = ImageLoader.readImage("/baoji.bin", false);
            this.sprites[232] = ImageLoader.readImage("/baoji.bin", false);
            this.sprites[231] = ImageLoader.readImage("/baoji.bin", true);
         }

         graphics.drawImage(this.sprites[238], this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
         graphics.drawImage(this.sprites[231 + ENDING_FRAMES[this.endingFrame]], this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
         graphics.drawImage(this.sprites[234 + ENDING_FRAMES[this.endingFrame]], this.screenWidth / 3, this.screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
         ++this.endingFrame;
         if(this.endingFrame == ENDING_FRAMES.length) {
            this.endingFrame = 0;
         }

         if(this.endingFrame % 2 != 0) {
            ++this.endingTextOffset;
         }

         graphics.drawImage(this.sprites[237], this.screenWidth / 2, this.screenHeight - 26, Graphics.BOTTOM | Graphics.HCENTER);
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, 26);
         if(this.endingText == null) {
            this.endingText = this.text.getText("MyGame.win4");
         }

         // Once the text has scrolled out and 10000 ms have passed, the ending is closed and its
         // state cleared.
         if(this.endingTextOffset < this.endingText.length() - 1) {
            graphics.setColor(16777215);
            graphics.drawString(this.endingText.substring(this.endingTextOffset), 0, this.screenHeight - 20, Graphics.TOP | Graphics.LEFT);
         } else if(this.endingTimer > 10000) {
            // 60000 puts endingTimer at update's limit, so the next update with any elapsed time
            // returns to screen 2.
            this.endingTimer = 60000;
            this.endingFrame = 0;
            this.endingTextOffset = 0;
            this.endingText = null;
         }
      } catch (Exception e) {
         System.out.println("Load Image err!");
      }

   }

   /**
    * Keeps six scores in records 4 to 9, with the lowest in 9 and the highest in 4. The new score
    * goes above the first entry it beats, and the lower entries shift down one record, dropping
    * the old lowest. With 500, 400, 300, 200, 100 and 50 stored, 250 becomes record 7, giving 500,
    * 400, 300, 250, 200, 100. A score of 0 is never stored.
    */
   public void saveHighScores() {
      int rank = 0;

      while(rank < 6) {
         byte[] currentBytes = this.storage.read(9 - rank);
         String current = new String(currentBytes, 0, currentBytes.length);
         String next;
         if(rank < 5) {
            byte[] nextBytes = this.storage.read(9 - rank - 1);
            next = new String(nextBytes, 0, nextBytes.length);
         } else {
            next = current;
         }

         // Scores equal to an entry go below it, since they must exceed the current one and may
         // only equal the next.
         if(this.score != 0 && (this.score <= this.parseScore(next) && this.score > this.parseScore(current) || rank == 5 && this.score > this.parseScore(next))) {
            // Copying from record 9 upward moves each entry down before the one above is copied
            // over it.
            for(int i = 0; i < rank; ++i) {
               byte[] moved = this.storage.read(9 - i - 1);
               this.storage.write(9 - i, moved, 0, moved.length);
            }

            byte[] entry = ("[" + this.padZeros("" + this.score) + "][" + this.currentDate() + "]").getBytes();
            this.storage.write(9 - rank, entry, 0, entry.length);
            rank = 6;
         }

         ++rank;
      }

   }

   /**
    * Uses the default Calendar of the device.
    */
   public String currentDate() {
      String date = null;
      Calendar calendar = Calendar.getInstance();
      // MONTH is zero-based (hence + 1). Month and day are zero-padded to two digits.
      date = calendar.get(Calendar.YEAR) + "/";
      if(calendar.get(Calendar.MONTH) + 1 < 10) {
         date = date + "0" + (calendar.get(Calendar.MONTH) + 1) + "/";
      } else {
         date = date + (calendar.get(Calendar.MONTH) + 1) + "/";
      }

      if(calendar.get(Calendar.DAY_OF_MONTH) < 10) {
         date = date + "0" + calendar.get(Calendar.DAY_OF_MONTH);
      } else {
         date = date + calendar.get(Calendar.DAY_OF_MONTH);
      }

      return date;
   }

   /**
    * Left-pads to six characters, so "1234" becomes "001234"; longer strings are returned
    * unchanged.
    */
   public String padZeros(String value) {
      String padding = "";

      for(int i = 0; i < 6 - value.length(); ++i) {
         padding = padding + "0";
      }

      padding = padding + value;
      return padding;
   }

   /**
    * An empty or malformed record counts as 0, so any positive score can fill it.
    */
   public int parseScore(String entry) {
      int value = 0;

      try {
         value = Integer.parseInt(ImageLoader.getField(entry, 1));
      } catch (Exception e) {
         value = 0;
      }

      return value;
   }

   /**
    * Runs when the results screen ends: level moves on, high scores are saved, and the items taken
    * decide between the next level, the failed-level screen or the ending.
    */
   public void advanceLevel() {
      ++this.level;
      // Scores are saved at every level end, before the pass check, so a failed level's score is
      // recorded too.
      this.saveHighScores();
      if(this.level <= this.fileLevelCount) {
         // Success means the number of items collected, not the score, must reach targetScore. The
         // level number is already incremented, so the failure path in onKeyPressed has to step it
         // back. A failed level keeps its target for the failed screen and the retry; a passed one
         // clears it, so the next level's screen reads its own.
         if(this.stats[0][0] + this.stats[1][0] + this.stats[2][0] + this.stats[3][0] < this.targetScore) {
            this.failedLevel = true;
            this.levelFinished = false;
         } else {
            this.targetScore = 0;
            // saveData changes only on a pass; the bonus flag is set when held but not cleared
            // here.
            this.saveData[0] = this.level;
            this.saveData[1] = this.score;
            if(this.hasBonus) {
               this.saveData[2] = 1;
            }

            // Loading restarts in mode 1, so only the map and scene images reload, and stage 0
            // runs resetState because dataReady is false.
            this.loadingScreen = true;
            this.loadAnim = true;
            this.showIntro = false;
            this.loadProgress = 0;
            this.dataReady = false;
         }
      } else if(this.stats[0][0] + this.stats[1][0] + this.stats[2][0] + this.stats[3][0] < this.targetScore) {
         this.failedLevel = true;
         this.levelFinished = false;
      } else {
         this.allLevelsDone = true;
      }

   }
}
