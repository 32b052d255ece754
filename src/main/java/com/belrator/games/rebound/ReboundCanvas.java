/*
 * Runs a MIDP game canvas for a shield-and-cannonball arcade game. A loop thread advances an
 * integer state machine once per frame and draws every screen into a back buffer, which paint
 * copies or flushes. Key events and soft commands change the same fields from the UI side and swap
 * the visible command set as screens change. Graphics, font metrics and level data come from one
 * sequential data file read across the first three states, so those states must run in order 0, 1,
 * 2. High scores and the sound setting are kept in a record store.
 */
package com.belrator.games.rebound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import com.belrator.gameutils.BoundedRandom;

/**
 * Serves as its own Runnable for the frame loop and its own CommandListener. Nearly all working
 * data lives in fields, including loop counters and glyph scratch values that the draw and update
 * methods share rather than declaring locals.
 */
public class ReboundCanvas extends GameCanvas implements Runnable, CommandListener {
	private BoundedRandom random = new BoundedRandom();
	/**
	 * Screen code. 0 to 2 load resources, 3 menu, 4 instructions, 5 high scores, 6 HUD reveal, 7
	 * walk-in, 8 player exploding while play continues, 9 high scores with a new entry marked, 10
	 * play, 11 level won, 12 lost, 13 won.
	 */
	private int state;
	private Graphics backBuffer;
	/**
	 * Tick counter reused by states 6 and 8 and reset when state 7 or 10 is entered.
	 */
	private int stateTimer;
	private int score;
	private int lives;
	private int level;
	private boolean running = false;
	/**
	 * Screen metrics are static and are set in run the first time the loop starts in state 0.
	 */
	private static int screenHeight;
	private static int screenWidth;
	private static int centerX;
	private static int centerY;
	private SoundPlayer sound;
	/**
	 * Ticks played in the current level; compared with levelDuration for the time-out and the HUD
	 * bar.
	 */
	private int elapsedTicks;
	private int levelDuration;
	private int spawnInterval;
	private static int barMaxHeight;
	private static int barX;
	private static int barY;
	private static int barWidth;
	private int spawnTimer;
	private Image offscreenImage;
	/**
	 * Set to 3 by LEFT while the shield is up and counted down once per tick in updateBalls; if
	 * still nonzero when a ball is deflected, it pulls the ball's dx down by 1.
	 */
	private int shieldCooldown;
	/**
	 * Counterpart of shieldCooldown, set by RIGHT while the shield is up; a nonzero value adds 1
	 * to the deflected ball's dx.
	 */
	private int turnCooldown;
	/**
	 * Game action written by mapKey for the key just pressed, read by keyPressed and
	 * handleMenuKey.
	 */
	private int keyAction;
	private long frameStart;
	private long sleepTime;
	/**
	 * Target frame period in milliseconds; it is 0 until state 0 sets it, so the first frame waits
	 * only the 1 ms minimum.
	 */
	private long frameDelay;
	/**
	 * Kept static and open between the state 0, 1 and 2 calls of loadResources, each of which
	 * continues reading where the previous one stopped.
	 */
	private static InputStream resourceStream;
	private static DataInputStream dataStream;
	private Image spriteSheet;
	private Image fontSheet;
	private static int textTop;
	private static int spriteOffset;
	private static int playerWidth;
	private static int playerHeight;
	private static int spriteWidth;
	private static int livesX;
	private static int livesY;
	private static int livesSpacing;
	private static int glyphCount;
	private static int lineHeight;
	private static int fontWidth;
	private static int ballSize;
	private static int firstChar;
	private static int minX;
	private static int maxX;
	private static int explosionWidth;
	/**
	 * Right edge x of each row of the font image; its length is the row count used to derive
	 * lineHeight.
	 */
	private static int[] glyphEdges;
	/**
	 * Position of each character in the font image as row * fontWidth + x, indexed by character
	 * code minus firstChar.
	 */
	private static int[] glyphOffsets;
	private static int turretSpriteY;
	private static int turretSize;
	private static int spriteYOffset;
	/**
	 * Spawn x positions for balls, one per cannon, indexed through ballPatterns.
	 */
	private static int[] ballSprites;
	private static int digitWidth;
	private static int digitHeight;
	private static int digitX;
	private static int digitY;
	private static int bombWidth;
	private static int bombHeight;
	private static int digitOffset;
	private static int rubbleWidth;
	private static int rubbleHeight;
	private static int rubbleImageY;
	
	private int resourceLength;
	byte resourceBytes[];
	/**
	 * The blank fourth entry keeps its row free; drawMenu writes the sound label there and
	 * handleMenuKey treats index 3 as the sound toggle.
	 */
	private static final String menuItems[] = new String[] { "Start", "High Scores", "Instructions", "", "Exit" };
	private static final String soundItems[] = new String[] { "Sounds Off", "Sounds On" };
	private int menuSelection = 0;
	private boolean soundOn;
	private int menuLoop;
	private int glyphIndex;
	private int charIndex;
	private int glyphX;
	private int glyphY;
	private int glyphWidth;
	private int valueToDraw;
	private int drawX;
	private static final String highScoreRanks[] = new String[] { "1.", "2.", "3.", "4.", "5." };
	private static final String instructionPages[][] = new String[][] {
		{ "Use your shield to", "deflect the cannon", "balls against the ", "turrets to destroy", "them." },
		{ "Use left and right or", "4 and 6 to move Sir ", "Bobalot when the shield", "is down." },
		{ "Press fire or 5 to", "raise or lower the", "shield. You cannot", "move while the shield", "is up." },
		{ "Add extra spin to the ", "balls by pressing left", "or right (4 or 6) as ", "they hit your shield." },
		{ "   Timebombs will ", "explode without warning", "   Super bombs can ", "destroy whole turrets" },
		{ "   Magma bombs", "cannot be deflected", "Avoid falling rubble, ", "arrows and the flying", "cow." },
		{ "Copyright 2006", "Example Games Co", "Thanks to A.Smith, ", "B.Jones, C.Brown", "and D.E.Green" }
	};
	private static final String loseText[] = new String[] { "You failed in your", "mission. Baron Tyrant", "performs the mystical", "ceremony enslaving", "everyone in the land." };
	private static final String winText[] = new String[] { "The last tower has", "been destroyed. The", "people of the land", "rejoice. All hail", "Sir Bobalot! Huzzah!" };
	private int digitValue;
	/**
	 * Five scores kept in descending order; checkHighScore inserts into it and the record store
	 * persists it.
	 */
	private int highScores[] = new int[5];
	private int scoreIndex;
	private boolean playerVisible;
	private boolean shieldRaised;
	private boolean invulnerable;
	private boolean facingRight;
	private int animFrame;
	private int animTimer;
	private int playerX;
	private int playerY;
	private int playerDx;
	private int turretCount;
	private int turretIndex;
	private int turretWidth;
	private int turretHeight;
	/**
	 * Per level, a flat list of (x, y) pairs, one pair per turret; a negative x marks a turret
	 * that starts damaged.
	 */
	private static int turretLayout[][];
	/**
	 * Turret arrays hold six slots, so a level layout may list at most six pairs.
	 */
	private boolean turretAlive[];
	private int turretHits[];
	private int turretX[];
	private int turretY[];
	private int ballType[];
	private int ballX[];
	private int ballY[];
	private int ballDx[];
	private int ballDy[];
	private boolean ballActive[];
	private int activeBalls;
	private int ballIndex;
	/**
	 * Per level, four cannon indices from which a spawn picks one; a row such as {0,0,3,3} limits
	 * that level to cannons 0 and 3.
	 */
	private final int ballPatterns[][] = new int[][] { { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 0, 3, 3 }, { 1, 1, 2, 2 }, { 0, 1, 2, 3 }, { 0, 0, 3, 3 }, { 0, 0, 3, 3 } };
	/**
	 * Per level, the ball types slot 0 can draw from; type 1 is a timebomb, 2 destroys a turret
	 * outright and 3 cannot be deflected.
	 */
	private static final int levelBallTypes[][] = new int[][] {	{0}, { 0, 0, 0, 0, 0, 1 }, { 0, 0, 0, 0, 0, 1 }, { 0, 0, 0, 0, 0, 1, 2 }, { 0, 0, 0, 0, 0, 1, 2, 3 }, { 0, 0, 0, 0, 0, 1, 2, 3 }, { 0, 0, 0, 0, 0, 1, 2, 3 }	};
	/**
	 * Single fuse counter shared with the type 1 ball, set at spawn to 100 plus a random extra.
	 */
	private int bombTimer;
	private int hitIndex;
	private int bombX;
	private int bombY;
	private int impactX;
	private int impactY;
	private int impactFrame;
	private int turretsDestroyed;
	private boolean bombActive;
	private boolean impactVisible;
	private int rubbleX;
	private int rubbleY;
	private boolean rubbleActive;
	private int bombIndex;
	private int timebombX[];
	private int timebombY[];
	private boolean timebombActive[];
	/**
	 * Row of a newly inserted high score; 5 is past the table, so no row is marked.
	 */
	private int selectedRow;
	private static Command exitCommand;
	private static Command pauseCommand;
	private static Command resumeCommand;
	private static Command mainMenuCommand;
	private static Command selectCommand;
	private static Command nextCommand;
	private boolean paused;
	/**
	 * The thread the loop is meant to run on; run exits as soon as it finds it is no longer this
	 * thread.
	 */
	private Thread loopThread;

	public ReboundCanvas() {
		super(false);
		this.sound = new SoundPlayer();
	}

	/**
	 * The running flag keeps a second loop thread from starting while one is running. A loop
	 * that was stopped ends once a newer one has started, even if running is set again before it
	 * wakes.
	 */
	public void start() {
		if (!this.running) {
			this.running = true;
			this.loopThread = new Thread(this);
			this.loopThread.start();

		}
	}

	/**
	 * Restarts the loop whenever the canvas becomes visible; hideNotify clears running, so the
	 * loop stops while hidden.
	 */
	public void showNotify() {
		this.start();
	}


	public void stop() {
		this.running = false;
	}


	public void hideNotify() {
		this.running = false;
	}

	
	/**
	 * Stops playback before shutting the player down.
	 */
	public void resetSound() {
		this.sound.stop();
		this.sound.shutdown();
	}
	
	/**
	 * With no private image the canvas is double buffered and backBuffer draws straight into the
	 * GameCanvas buffer, which super.paint flushes; otherwise the private image is copied to the
	 * screen.
	 */
	public void paint(Graphics g) {
		if (this.offscreenImage == null) {
			// flush graphics
			super.paint(g);
		} else {
			g.drawImage(this.offscreenImage, 0, 0, 0);
		}
	}

	/**
	 * Every key is ignored while paused. Otherwise the key is first mapped to a game action, then
	 * handled according to the current screen.
	 */
	protected void keyPressed(int keyCode) {
		this.mapKey(keyCode);
		if (!this.paused) {
			switch (this.state) {
			case 3:	// Title Screen
				this.handleMenuKey(this.keyAction);
				break;
			case 4:	// Instructions
				// On the instructions screen menuSelection is the page index, so each key press
				// turns one page; passing the last page returns to the menu with the cursor at the
				// top.
				this.menuSelection++;
				if (this.menuSelection == instructionPages.length) {
					this.menuSelection = 0;
					this.drawMenu();
					this.state = 3;	// Title Screen
					this.addCommand(selectCommand);
					this.removeCommand(mainMenuCommand);
				} else {
					this.drawInstructions();
					// The last page swaps Next for Main Menu, as the Next command does.
					if (this.menuSelection == instructionPages.length-1) {
						this.removeCommand(nextCommand);
						this.addCommand(mainMenuCommand);
					}
					
				}
				break;
			case 5:	// High Scores
				this.menuSelection = 0;
				this.drawMenu();
				this.state = 3;	// Title Screen
				this.addCommand(selectCommand);
				this.removeCommand(mainMenuCommand);
				break;
			case 9:	// New High Score
				// Only this path saves, so a score inserted by checkHighScore persists once the
				// player leaves state 9.
				this.saveHighScores();
				this.menuSelection = 0;
				this.drawMenu();
				this.state = 3;	// Title Screen
				this.addCommand(selectCommand);
				this.removeCommand(mainMenuCommand);
				break;
			case 10:	// Level Running
			switch(this.keyAction) {
				case Canvas.LEFT:
					// With the shield down, LEFT starts movement at 4 pixels per tick and selects
					// the frames drawn when facingRight is true (cells 0 to 3). With the shield up
					// the player cannot move, and the press instead arms a three-tick spin window.
					if (!this.shieldRaised) 
					{
						this.playerDx = -4;
						this.facingRight = true;
					}
					else
						this.shieldCooldown = 3;
					break;
				case Canvas.RIGHT:
					// Same rule mirrored: RIGHT moves right using cells 4 to 7, or arms
					// turnCooldown while the shield is up.
					if (!this.shieldRaised) {
						this.playerDx = 4;
						this.facingRight = false;
					}
					else
						this.turnCooldown = 3;
					break;
				case Canvas.FIRE:
					// Raising the shield forces the facingRight frame set, which drawPlayer needs
					// for the shield sprite. Lowering it leaves animFrame at 3, so the next
					// movement tick wraps the walk cycle to frame 0.
					this.shieldRaised = !this.shieldRaised;
					if (this.shieldRaised) {
						this.facingRight = true;
						this.animFrame = 4;
					} else {
						this.animFrame = 3;
					}
					break;
				}
				break;
			// Any key on the lost or won message does what the Next command does: show high
			// scores, inserting this score if it qualifies.
			case 12:
			case 13:
				this.checkHighScore();
				this.removeCommand(nextCommand);
				this.addCommand(mainMenuCommand);
				break;
			}
		}
	}
		
	/**
	 * The number keys 2, 4, 5, 6 and 8 are fixed to up, left, fire, right and down whatever the
	 * device mapping is; all other keys go through getGameAction.
	 */
	private final void mapKey(int keyCode) {
		switch(keyCode) {
			case Canvas.KEY_NUM2:
				keyAction = Canvas.UP;
				break;
			case Canvas.KEY_NUM4:
				keyAction = Canvas.LEFT;
				break;
			case Canvas.KEY_NUM5:
				keyAction = Canvas.FIRE;
				break;
			case Canvas.KEY_NUM6:
				keyAction = Canvas.RIGHT;
				break;
			case Canvas.KEY_NUM8:
				keyAction = Canvas.DOWN;
				break;
			default:
				keyAction = getGameAction(keyCode);
				break;
		}	
	}

	private final void handleMenuKey(int key) {
		// UP and DOWN keep the selection within 0 to 4 and redraw the cursor; FIRE acts on the
		// current entry.
		if (key == Canvas.UP && menuSelection > 0) {
			menuSelection--;
			drawMenu();
		} else if (key == Canvas.DOWN && menuSelection < menuItems.length - 1) {
			menuSelection++;
			drawMenu();
		} else if (key == Canvas.FIRE) {
			switch (menuSelection) {
			case 0: // Start Game
				// A new game enters the HUD reveal with level 0, score 0 and three lives.
				// selectedRow 5 means no high-score row is marked. Music is stopped for play, and
				// Pause replaces Select.
				this.state = 6;	// Transition
				this.stateTimer = 0;
				this.level = 0;
				this.score = 0;
				this.lives = 3;
				this.selectedRow = 5;	// No new high score row highlighted
				if (this.soundOn) {
					this.sound.stop();
				}
				this.addCommand(pauseCommand);
				this.removeCommand(selectCommand);
				break;
			case 1: // High Scores
				this.drawHighScores();
				this.state = 5;	// High Scores Screen
				this.addCommand(mainMenuCommand);
				this.removeCommand(selectCommand);
				break;
			case 2: // Instructions
				this.menuSelection = 0;
				this.drawInstructions();
				this.state = 4;	// Instructions Screen
				this.addCommand(nextCommand);
				this.removeCommand(selectCommand);
				break;
			case 3: // Toggle Sound
				// The toggle is stored only when saveHighScores next runs.
				this.soundOn = !this.soundOn;
				if (this.soundOn)
					this.sound.play();
				else
					this.sound.stop();
				this.drawMenu();
				break;
			case 4: // Exit
				Rebound.getInstance().destroyApp(true);
				break;
			}
		}	
	}

	/**
	 * Releasing any key during play stops horizontal movement, so the player moves only while a
	 * key is held.
	 */
	public void keyReleased(int keyCode) {
		// Stop movement if cursor key is released
		if (this.state == 10 && !this.paused) {
			this.playerDx = 0;
		}
	}

	public void run() {
		// State 0 means this is the first start, so the screen size and buffer setup happen here,
		// on the loop thread, once the canvas is actually displayed.
		if (this.state == 0) {
			// Do initialisation once the Canvas is actually displayed
			screenHeight = this.getHeight();
			screenWidth = this.getWidth();
			centerX = screenWidth>>1;
			centerY = screenHeight>>1;
			// A double-buffered canvas draws through getGraphics; otherwise an image of screen
			// size serves as the back buffer, and paint copies it.
			if (this.isDoubleBuffered()) {
				this.offscreenImage = null;
				this.backBuffer = this.getGraphics();
			} else {
				this.offscreenImage = Image.createImage(screenWidth, screenHeight);
				this.backBuffer = this.offscreenImage.getGraphics();
			}
			Display.getDisplay(Rebound.getInstance()).setCurrent(this);
			// Loads scores and the sound flag before the commands are built, so the first menu
			// already shows the saved sound state.
			this.loadHighScores();
			this.loadCommands();
			this.addCommand(exitCommand);
			this.setCommandListener(this);
		}
		// Exits when stop or hideNotify clears running, or when start has replaced loopThread, so
		// an old loop never runs alongside a new one.
		while (this.running && this.loopThread == Thread.currentThread()) {
			this.frameStart = System.currentTimeMillis();
			// While paused the loop only sleeps, keeping the last drawn frame on screen.
			if (!this.paused) {				
				this.updateState();
				this.repaint();
				Runtime.getRuntime().gc();
			}
			// Wait for the next frame
			this.sleepTime = this.frameDelay - (System.currentTimeMillis() - this.frameStart);
			if (this.sleepTime < 1)	{
				this.sleepTime = 1;
			}
			// A timed wait on the canvas monitor acts as the frame sleep; an interrupt only ends
			// it early.
			synchronized(this) {
				try	{
					this.wait(this.sleepTime);
				} catch (InterruptedException e) {
				}
			}
		}

	}
	
	private final void updateState() {
		switch (this.state) {
		case 0:	// Loading Graphics
			this.loadResources();
			this.state = 1;	// Loading Title Screen
			// The two-second period keeps the logo on screen before state 1 replaces it with the
			// title, which likewise stays two seconds.
			this.frameDelay = 2000;	// Pause for 2 seconds
			break;
		case 1:	// Loading Title Screen
			this.loadResources();
			this.state = 2;	// Loading Fonts
			if (this.soundOn) {
				this.sound.play();
			}
			break;
		case 2:	// Loading Fonts
			this.loadResources();
			// The menu can only be drawn after state 2 has loaded the font and sheet. The frame
			// period then drops to 100 ms for the rest of the run.
			this.drawMenu();
			this.state = 3; // Menu
			this.addCommand(selectCommand);
			this.frameDelay = 100;
			break;
		case 6:	// Transition into Level
			this.stateTimer++;
			this.drawTransition(this.stateTimer);
			// The reveal runs 11 ticks before the level is built and the walk-in starts.
			if (this.stateTimer >= 11) {
				this.startLevel();
				this.stateTimer = 0;
				this.state = 7;
			}
			break;
		case 7: // Warping into Level
			this.stateTimer++;
			this.drawHud();
			this.drawTurrets();
			this.movePlayer();
			this.drawPlayer();
			// The player enters from the right edge at dx -4; once past the centre, play starts
			// with the player standing still.
			if (this.playerX < centerX) {
				this.state = 10; // Level running
				this.playerDx = 0;
			}
			break;
		// State 8 shares the play branch, so balls, bombs and rubble keep moving while drawPlayer
		// runs the explosion.
		case 8:
		case 10: // Level running
			this.elapsedTicks++;
			// With the 100 ms period, a 1800-tick level lasts about three minutes; reaching the
			// limit loses the game outright, not just a life.
			if (this.elapsedTicks < this.levelDuration) {
				this.drawHud();
				this.drawTurrets();
				this.movePlayer();
				this.updateBalls();
				this.updateTimebombs();
				this.updateBomb();
				this.drawImpact();
				this.updateRubble();
				this.drawPlayer();								
			} else {
				// Level over because of time running out, present game over screen
				this.state = 12;	// Game over
				this.drawMessage();
			}
			break;
		case 11: // Level won
			this.drawHud();
			this.movePlayer();
			this.drawPlayer();
			// In state 11 movePlayer skips the left clamp, so the player walks off screen; the
			// next level starts once the sprite is fully past the left edge.
			if (this.playerX < -playerWidth) {
				// Go onto the next level
				this.level++;
				// Levels run 0 to 6, matching the seven rows of turretLayout, ballPatterns and
				// levelBallTypes.
				if (this.level < 7) {
					this.state = 6;	// Transition
				} else {
					// All the levels have been finished, present game over screen
					this.state = 13;	// Game Won
					this.drawMessage();
				}
			}
			break;
		}
	}
	
	private final void loadResources() {
		// Reads the next section of the data file chosen by state. Each image is stored as an int
		// length followed by that many bytes. Any exception is caught and ignored, and updateState
		// advances the state regardless.
		this.resourceLength = 0;
		this.resourceBytes = null;
		try {
			switch(this.state) {
			// -----------------------------------------------------------------------
			// Open resource file and draw logo
			case 0:
				// Opens the data file and keeps it in the static stream for states 1 and 2.
				resourceStream = this.getClass().getResourceAsStream("/0");
				dataStream = new DataInputStream(resourceStream);
				this.resourceLength = dataStream.readInt();
				this.resourceBytes = new byte[this.resourceLength];
				dataStream.readFully(this.resourceBytes, 0, this.resourceLength);
				this.spriteSheet = Image.createImage(this.resourceBytes, 0, this.resourceLength);
				this.backBuffer.setColor(0xFFFFFF);
				this.backBuffer.fillRect(0, 0, screenWidth, screenHeight);
				this.backBuffer.drawImage(this.spriteSheet, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
				// Prepare the sound player
				this.sound.loadTrack();
				this.resourceBytes = null;
				this.spriteSheet = null;
				break;
			// -----------------------------------------------------------------------
			// Draw menu title
			case 1:
				// Continues from the same stream, so state 0 must already have consumed the logo.
				this.resourceLength = dataStream.readInt(); // Title
				this.resourceBytes = new byte[this.resourceLength];
				dataStream.readFully(this.resourceBytes, 0, this.resourceLength);
				this.spriteSheet = Image.createImage(this.resourceBytes, 0, this.resourceLength);
				this.backBuffer.setColor(0);
				this.backBuffer.fillRect(0, 0, screenWidth, screenHeight);
				this.backBuffer.drawImage(spriteSheet, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
				this.resourceBytes = null;
				this.spriteSheet = null;
				break;
			// -----------------------------------------------------------------------
			// Load fonts/menu background and draw menu
			case 2:
				// Font header: first character code, per-row right edges, then one position per
				// character, all before the font image.
				firstChar = dataStream.readChar(); // First character code written to file
				glyphCount = dataStream.readInt(); // Number of glyph edges written to file
				glyphEdges = new int[glyphCount];
				for (int index = 0; index < glyphCount; index++) {
					glyphEdges[index] = dataStream.readInt(); // Right edge of each row of the font image
				}
				glyphOffsets = new int[dataStream.readInt()]; // Number of characters written to file
				for (int index = 0; index < glyphOffsets.length; index++) {
					glyphOffsets[index] = dataStream.readInt(); // Store position of each character in image map
				}
				this.resourceLength = dataStream.readInt();
				this.resourceBytes = new byte[this.resourceLength];
				dataStream.readFully(this.resourceBytes, 0, this.resourceLength);
				this.fontSheet = Image.createImage(this.resourceBytes, 0, this.resourceLength);
				// lineHeight is the font image height split evenly across its rows.
				lineHeight = this.fontSheet.getHeight() / glyphCount; // Read height of font cell
				fontWidth = this.fontSheet.getWidth(); // Read width of whole bitmap
				textTop = dataStream.readInt();
				spriteOffset = dataStream.readInt();
				playerWidth = dataStream.readInt();
				playerHeight = dataStream.readInt();
				minX = dataStream.readInt();
				maxX = dataStream.readInt();
				// Derived sheet rows: turret and ball sprites sit one player height below the
				// player row, and the effect sprites one player height below that.
				turretSpriteY = spriteOffset + playerHeight; 
				turretWidth = dataStream.readInt();
				turretHeight = dataStream.readInt();
				ballSize = dataStream.readInt();
				explosionWidth = dataStream.readInt();
				turretSize = dataStream.readInt();
				spriteYOffset = turretSpriteY + playerHeight; // Row of the effect sprites
				digitWidth = dataStream.readInt();
				digitHeight = dataStream.readInt();
				digitX = dataStream.readInt();
				digitY = dataStream.readInt();
				livesX = dataStream.readInt();
				livesY = dataStream.readInt();
				livesSpacing = dataStream.readInt();
				barX = dataStream.readInt();
				barY = dataStream.readInt();
				barWidth = dataStream.readInt();
				barMaxHeight = dataStream.readInt();
				bombWidth = dataStream.readInt();
				bombHeight = dataStream.readInt();
				// The timebomb sprite column follows seven turret-size cells and ten digit cells
				// in the effect row.
				digitOffset = turretSize*7 + digitWidth*10; // Position of timebomb sprite
				rubbleWidth = dataStream.readInt();
				rubbleHeight = dataStream.readInt();
				// Rubble sits in the row below the effect sprites, one turret size further down.
				rubbleImageY = spriteYOffset + turretSize;
				ballSprites = new int[4]; // Cannon x positions
				for (int index = 0; index < ballSprites.length; index++) {
					ballSprites[index] = dataStream.readInt();
				}
				// Seven levels, each stored as a count followed by that many ints.
				turretLayout = new int[7][]; // Turret locations for each level
				for (int index = 0; index < turretLayout.length; index++) {
					turretLayout[index] = new int[dataStream.readInt()];
					for (int li = 0; li < turretLayout[index].length; li++) {
						turretLayout[index][li] = dataStream.readInt();
					}
				}
				// This last image stays in spriteSheet and supplies the header, HUD, player,
				// turret, ball and effect sprites for the rest of the run.
				this.resourceLength = dataStream.readInt(); // Background
				this.resourceBytes = new byte[this.resourceLength];
				dataStream.readFully(this.resourceBytes, 0, this.resourceLength);
				this.spriteSheet = Image.createImage(this.resourceBytes, 0, this.resourceLength);
				spriteWidth = this.spriteSheet.getWidth();
				// Close resource stream
				dataStream.close();
				dataStream = null;
				resourceStream = null;
				this.resourceBytes = null;
				break;
			}
		} catch (IOException ioe) {
		} catch (Exception e) {
		}
		Runtime.getRuntime().gc();
	}

	// Includes background and text
	private final void drawMenu() {
		// Clears the whole screen, draws the header, the five menu rows, the sound label and the
		// cursor sprite.
		this.backBuffer.setColor(0);	
		this.backBuffer.setClip(0, 0, screenWidth, screenHeight);	// Restore clipping region
		this.backBuffer.fillRect(0, 0, screenWidth, screenHeight);	// Erase the text
		// The subtraction binds before the shift, so x is (screenWidth - spriteWidth) / 2,
		// centring the top textTop pixels of the sheet.
		this.backBuffer.setClip(screenWidth-spriteWidth>>1, 0, spriteWidth, textTop);
		this.backBuffer.drawImage(this.spriteSheet, screenWidth-spriteWidth>>1, 0, Graphics.TOP | Graphics.LEFT);
		// Draw Menu Options
		for (this.menuLoop = 0; this.menuLoop < menuItems.length; this.menuLoop++) {
			this.drawText(menuItems[this.menuLoop], screenWidth / 10, textTop + lineHeight * this.menuLoop);
		}
		// Display Sound Status
		if (this.soundOn) {
			// Row menuItems.length - 2 is index 3, the blank menu entry, so the label fills that
			// gap.
			this.drawText(soundItems[1], screenWidth / 10, textTop + lineHeight * (menuItems.length-2));
		} else {
			this.drawText(soundItems[0], screenWidth / 10, textTop + lineHeight * (menuItems.length-2));
		}
		// Draw Player Menu Selection
		this.backBuffer.setClip(centerX + (centerX >> 1), textTop + lineHeight * this.menuSelection, playerWidth, playerHeight);
		this.backBuffer.drawImage(this.spriteSheet, centerX + (centerX >> 1) - playerWidth, textTop + lineHeight * this.menuSelection - spriteOffset, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws each character by clipping to its cell and offsetting the whole font image. A position
	 * splits into x = pos % fontWidth and row = pos / fontWidth. For example, with fontWidth 100
	 * and pos 205, x is 5 and y is 2 * lineHeight. Every character must lie between firstChar and
	 * firstChar plus the glyph count minus one.
	 */
	private final void drawText(String text, int left, int top) {
		for (this.charIndex = 0; this.charIndex < text.length(); this.charIndex++) {
			this.glyphIndex = text.charAt(this.charIndex) - firstChar;
			this.glyphX = glyphOffsets[this.glyphIndex] % fontWidth;
			this.glyphY = (glyphOffsets[this.glyphIndex] / fontWidth) * lineHeight;
			// Width comes from the next glyph's x if it is on the same row, else from this row's
			// right edge; the last glyph uses the last row's edge. For example, pos 205 followed
			// by 212 gives a width of 7.
			if (this.glyphIndex + 1 == glyphOffsets.length) {
				this.glyphWidth = glyphEdges[glyphCount-1] - this.glyphX;
			} else if ((glyphOffsets[this.glyphIndex] / fontWidth) == (glyphOffsets[this.glyphIndex+1] / fontWidth)) {
				this.glyphWidth = glyphOffsets[this.glyphIndex + 1] % fontWidth - this.glyphX;
			} else {
				this.glyphWidth = glyphEdges[glyphOffsets[this.glyphIndex] / fontWidth] - this.glyphX;
			}
			this.backBuffer.setClip(left, top, this.glyphWidth, lineHeight);
			this.backBuffer.drawImage(this.fontSheet, left - this.glyphX, top - this.glyphY, Graphics.TOP | Graphics.LEFT);
			left += this.glyphWidth;
		}
	}

	/**
	 * Draws right to left from rightEdge with the same glyph lookup as drawText. The do-while
	 * draws at least one digit, so 0 shows as a single 0; 305 draws 5, then 0, then 3.
	 */
	private final void drawNumber(int number, int rightEdge, int top) {
		this.valueToDraw = number;
		this.drawX = rightEdge;
		do {
			// 48 is the character code of '0', so adding the last decimal digit picks that digit's
			// glyph.
			this.glyphIndex = (48 + this.valueToDraw % 10) - firstChar;
			this.glyphX = glyphOffsets[this.glyphIndex] % fontWidth;
			this.glyphY = (glyphOffsets[this.glyphIndex] / fontWidth) * lineHeight;
			if (this.glyphIndex + 1 == glyphOffsets.length) {
				this.glyphWidth = glyphEdges[glyphCount-1] - this.glyphX;
			} else if ((glyphOffsets[this.glyphIndex] / fontWidth) == (glyphOffsets[this.glyphIndex+1] / fontWidth)) {
				this.glyphWidth = glyphOffsets[this.glyphIndex + 1] % fontWidth - this.glyphX;
			} else {
				this.glyphWidth = glyphEdges[glyphOffsets[this.glyphIndex] / fontWidth] - this.glyphX;
			}
			this.backBuffer.setClip(this.drawX - this.glyphWidth, top, this.glyphWidth, lineHeight);
			this.backBuffer.drawImage(this.fontSheet, this.drawX - this.glyphWidth - this.glyphX, top - this.glyphY, Graphics.TOP | Graphics.LEFT);
			this.drawX -= this.glyphWidth;
			this.valueToDraw /= 10;
		} while (this.valueToDraw > 0);
	}

	private final void drawHighScores() {
		this.backBuffer.setColor(0);
		this.backBuffer.setClip(0, 0, screenWidth, screenHeight);	// Restore clipping region
		this.backBuffer.fillRect(0, 0, screenWidth, screenHeight);	// Erase the text
		this.backBuffer.setClip(screenWidth-spriteWidth>>1, 0, spriteWidth, textTop);
		this.backBuffer.drawImage(this.spriteSheet, screenWidth-spriteWidth>>1, 0, Graphics.TOP | Graphics.LEFT);
		for (scoreIndex = 0; scoreIndex < highScores.length; scoreIndex++) {
			// Ranks start at a quarter of the half-width, and scores end at three quarters of the
			// screen width.
			this.drawText(highScoreRanks[scoreIndex], centerX>>2, textTop + scoreIndex * lineHeight);	// Rank number is left aligned
			this.drawNumber(highScores[scoreIndex], centerX+(centerX>>1), textTop + scoreIndex * lineHeight);	// Score is right aligned
		}
		// If the player recently earned a high score, highlight his new placement
		if (this.state == 9 && this.selectedRow < highScores.length) {
			this.backBuffer.setClip(0, textTop + this.selectedRow * lineHeight, playerWidth, playerHeight);
			this.backBuffer.drawImage(this.spriteSheet, -(playerWidth * 5), textTop + this.selectedRow * lineHeight - spriteOffset, Graphics.TOP | Graphics.LEFT);
			this.backBuffer.setClip(screenWidth - playerWidth, textTop + this.selectedRow * lineHeight, playerWidth, playerHeight);
			this.backBuffer.drawImage(this.spriteSheet, screenWidth - (playerWidth<<1), textTop + this.selectedRow * lineHeight - spriteOffset, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the page chosen by menuSelection; pages 4 and 5 add icons in front of their bomb
	 * lines.
	 */
	private final void drawInstructions() {
		this.backBuffer.setColor(0);
		this.backBuffer.setClip(0, 0, screenWidth, screenHeight);	// Restore clipping region
		this.backBuffer.fillRect(0, 0, screenWidth, screenHeight);	// Erase the text
		this.backBuffer.setClip(screenWidth-spriteWidth>>1, 0, spriteWidth, textTop);
		this.backBuffer.drawImage(this.spriteSheet, screenWidth-spriteWidth>>1, 0, Graphics.TOP | Graphics.LEFT);
		for (int index = 0; index < instructionPages[this.menuSelection].length; index++) {
			this.drawText(instructionPages[this.menuSelection][index], 2, textTop + index * lineHeight);
		}
		// Each icon is a backdrop cut from the sheet plus a ball cell, using the column formula
		// updateBalls uses. The ball types are 1 for the timebomb, 2 for the super bomb and 3 for
		// the magma bomb.
		if (this.menuSelection == 4) {
			// Timebomb icon
			this.backBuffer.setClip(2, textTop + 0 * lineHeight, ballSize<<1, lineHeight);
			this.backBuffer.drawImage(this.spriteSheet, -centerX, -centerY + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
			this.backBuffer.setClip(ballSize, textTop + 0 * (lineHeight<<1) + ballSize, ballSize, ballSize);
			this.backBuffer.drawImage(this.spriteSheet, ballSize - 1 * ballSize - 6 * turretWidth, textTop + 0 * lineHeight + ballSize - turretSpriteY, Graphics.TOP | Graphics.LEFT);
		}		
		if (this.menuSelection == 4) {
			// Super bomb icon
			this.backBuffer.setClip(2, textTop + 2 * lineHeight, ballSize<<1, lineHeight);
			this.backBuffer.drawImage(this.spriteSheet, -centerX, -centerY + 2 * (lineHeight<<1), Graphics.TOP | Graphics.LEFT);
			this.backBuffer.setClip(ballSize, textTop + 2 * lineHeight + ballSize, ballSize, ballSize);
			this.backBuffer.drawImage(this.spriteSheet, ballSize - 2 * ballSize - 6 * turretWidth, textTop + 2 * lineHeight + ballSize - turretSpriteY, Graphics.TOP | Graphics.LEFT);
		}
		if (this.menuSelection == 5) {
			// Magma bomb icon
			this.backBuffer.setClip(2, textTop + 0 * lineHeight, ballSize<<1, lineHeight);
			this.backBuffer.drawImage(this.spriteSheet, -centerX, -centerY + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
			this.backBuffer.setClip(ballSize, textTop + 0 * (lineHeight<<1) + ballSize, ballSize, ballSize);
			this.backBuffer.drawImage(this.spriteSheet, ballSize - 3 * ballSize - 6 * turretWidth, textTop + 0 * lineHeight + ballSize - turretSpriteY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shows the lose text in state 12 and the win text otherwise; callers set the state first.
	 */
	private final void drawMessage() {
		this.backBuffer.setColor(0);
		this.backBuffer.setClip(0, 0, screenWidth, screenHeight);	// Restore clipping region
		this.backBuffer.fillRect(0, 0, screenWidth, screenHeight);	// Erase the text
		this.backBuffer.setClip(screenWidth-spriteWidth>>1, 0, spriteWidth, textTop);
		this.backBuffer.drawImage(this.spriteSheet, screenWidth-spriteWidth>>1, 0, Graphics.TOP | Graphics.LEFT);
		if (this.state == 12) {	// Game Over
			for (int index = 0; index < loseText.length; index++) {
				this.drawText(loseText[index], 2, textTop + index * lineHeight);
			}
		} else { // Game Won
			for (int index = 0; index < winText.length; index++) {
				this.drawText(winText[index], 2, textTop + index * lineHeight);
			}
		}
		// Music resumes on the end screen. Pause is swapped for Next, which leads to the high
		// score check.
		if (this.soundOn) {
			this.sound.play();
		}
		this.removeCommand(pauseCommand);
		this.addCommand(nextCommand);
	}

	/**
	 * Clears the screen, then draws the HUD band, lives, time bar and score; the other play-state
	 * draws come after this each tick.
	 */
	private final void drawHud() {
		this.backBuffer.setClip(0, 0, screenWidth, screenHeight);
		this.backBuffer.setColor(0);
		this.backBuffer.fillRect(0, 0, screenWidth, screenHeight);
		
		// HUD
		this.backBuffer.setClip(0, 0, screenWidth, spriteOffset - textTop);
		this.backBuffer.drawImage(this.spriteSheet, 0, -textTop, Graphics.TOP | Graphics.LEFT);

		// The HUD image shows three life icons, and black boxes cover the lost ones; with 1 life
		// the box is 2 * livesSpacing wide.
		if (this.lives < 3) {	// Only draw missing lives
			this.backBuffer.fillRect(livesX, livesY, livesSpacing * (3 - this.lives), livesSpacing);
		}

		// Multiplying before dividing keeps the fill precise; for example, 900 of 1800 ticks with
		// a bar height of 40 fills 20 pixels.
		if (this.elapsedTicks * barMaxHeight / this.levelDuration > 0) {
			this.backBuffer.fillRect(barX, barY, barWidth, this.elapsedTicks * barMaxHeight / this.levelDuration);
		}
		
		this.digitValue = this.score;
		this.drawX = digitX;
		// Right align numbers by successive division by 10
		do {
			// Digits come from the effect row after seven turret-size cells, one digitWidth apart,
			// and are drawn right to left from digitX with a 1-pixel gap.
			this.backBuffer.setClip(this.drawX, digitY, digitWidth, digitHeight);
			this.backBuffer.drawImage(this.spriteSheet, this.drawX - (turretSize*7 + (this.digitValue % 10) * digitWidth), digitY - spriteYOffset, Graphics.TOP | Graphics.LEFT);
			this.digitValue /= 10;
			this.drawX -= digitWidth+1;
		} while (this.digitValue > 0);
	}

	// Reveals the HUD from the centre outwards
	private final void drawTransition(int tick) {
		// Only the second clip applies. It widens the band around the centre each tick; for
		// example, with centerX 88 at tick 5 the clip starts at 48 and is 85 wide.
		this.backBuffer.setClip(0, 0, screenWidth, spriteOffset - textTop);
		this.backBuffer.setClip(centerX - (centerX / 10) * tick, textTop - (textTop / 10) * tick, (centerX / 5) * tick, (spriteOffset - textTop) - (textTop - (textTop / 10) * tick));
		this.backBuffer.drawImage(this.spriteSheet, 0, -textTop, Graphics.TOP | Graphics.LEFT);
	}
	
	// ************************************************************************

	private final void loadHighScores() {
		// Sound defaults to on, so with no saved store the game starts with sound on and all-zero
		// scores.
		this.soundOn = true;
		RecordStore records = null;
		ByteArrayInputStream bytes = null;
		DataInputStream input = null;
		try {
			// With create set to false a missing store throws RecordStoreNotFoundException, a
			// RecordStoreException, which the catch below ignores.
			records = RecordStore.openRecordStore("sdreb", false);
			if (records != null) {
				// The record holds five ints, then one boolean, in the order saveHighScores writes
				// them.
				bytes = new ByteArrayInputStream(records.getRecord(1));
				input = new DataInputStream(bytes);
				// High scores
				for (scoreIndex = 0; scoreIndex < 5; scoreIndex++) {
					this.highScores[scoreIndex] = input.readInt();
				}
				this.soundOn = input.readBoolean();
				input.close();
				bytes.close();
			}
		} catch (java.io.IOException ioe) {
		} catch (RecordStoreException rse) {
		} finally {
			try	{
				if (records != null) {
					records.closeRecordStore();
				}	
			} catch (RecordStoreNotOpenException rsno) {
			} catch (RecordStoreException rse) {
			} finally {
				records = null;
				input = null;
				bytes = null;
				Runtime.getRuntime().gc();
			}
		}
	}

	private final void saveHighScores() {
		RecordStore records = null;
		ByteArrayOutputStream bytes = null;
		DataOutputStream output = null;
		try {
			try {
				// Deleting first means the store is recreated empty each save, so record 1 never
				// holds an older layout.
				RecordStore.deleteRecordStore("sdreb");
			} catch(RecordStoreNotFoundException rsnfe) {
			}
			records = RecordStore.openRecordStore("sdreb", true);
			bytes = new ByteArrayOutputStream();
			output = new DataOutputStream(bytes);
			for (scoreIndex = 0; scoreIndex < 5; scoreIndex++) {
				output.writeInt(this.highScores[scoreIndex]);
			}
			output.writeBoolean(this.soundOn);
			output.flush();
			byte placesArray[] = bytes.toByteArray();
			// In the fresh store record 1 does not exist, so setRecord throws
			// InvalidRecordIDException and addRecord creates it; the first record of a new store
			// gets ID 1.
			try {
				records.setRecord(1, placesArray, 0, placesArray.length);
			} catch(InvalidRecordIDException ie) {
				records.addRecord(placesArray, 0, placesArray.length);
			}
			output.close();
			output = null;
			bytes.close();
		} catch (java.io.IOException ioe) {
		} catch (RecordStoreException rse) {
		} finally {
			try	{
				if (records != null) {
					records.closeRecordStore();
				}	
			} catch (RecordStoreNotOpenException rsno) {
			} catch (RecordStoreException rse) {
			} finally {
				records = null;
				bytes = null;
				output = null;
				Runtime.getRuntime().gc();
			}
		}
	}

	// ************************************************************************

	private final void startLevel() {
		// Clears the spin windows, rebuilds turrets, player, balls and timebombs, and sets the
		// level's timing.
		this.shieldCooldown = 0;
		this.turnCooldown = 0;
		this.initTurrets();
		this.resetPlayer();
		this.initBalls();
		this.initTimebombs();
		this.elapsedTicks = 0;
		this.rubbleActive = false;
		this.impactVisible = false;
		this.bombActive = false;
		// The time limit drops 200 ticks every two levels: 1800 for levels 0 and 1, down to 1200
		// for level 6.
		this.levelDuration = 1800 - 200 * (this.level >> 1);
		// Levels reach the spawn interval 20 ticks sooner each: 180 ticks at level 0, 60 at level
		// 6.
		this.spawnInterval = 180 - 20 * this.level;
	}

	private final void resetPlayer() {
		this.playerVisible = true;
		this.shieldRaised = false;
		this.invulnerable = false;
		this.animFrame = 0;
		this.animTimer = 0;
		// The player starts just off the right edge and walks left; state 7 skips the right clamp
		// so this is allowed.
		this.playerX = screenWidth;
		// The feet sit on the bottom of the HUD band's height.
		this.playerY = (spriteOffset - textTop) - playerHeight;
		this.facingRight = true;
		this.playerDx = -4;
	}
		
	private final void movePlayer() {
		// With the shield up the player cannot move or animate.
		if (!this.shieldRaised) {
			if (this.playerDx != 0 && this.soundOn) {
				this.sound.playClick();
			}
			this.playerX += this.playerDx;
			// Move within valid bounds
			if (this.playerX < minX && this.state != 11) {
				this.playerX = minX;
			} else if (this.playerX > maxX - playerWidth && this.state != 7) {
				this.playerX = maxX - playerWidth;
			}

			// Walking cycles animFrame through 0 to 3.
			if (this.playerDx != 0) {
				this.animFrame++;
				if (this.animFrame >= 4) {
					this.animFrame = 0;
				}
			}
		}
	}

	private final void drawPlayer() {
		// While visible, the sprite is picked by facing and shield; while hidden in state 8, the
		// explosion plays and its timer decides what follows.
		if (this.playerVisible) {
			this.backBuffer.setClip(this.playerX, this.playerY, playerWidth, playerHeight);
			if (this.facingRight) {
				if (this.shieldRaised) {
					// The shield sprite is cell 6 in the row one player height below the walk row.
					this.backBuffer.drawImage(this.spriteSheet, this.playerX - playerWidth * 6, this.playerY - (spriteOffset + playerHeight), Graphics.TOP | Graphics.LEFT);
				} else {
					this.backBuffer.drawImage(this.spriteSheet, this.playerX - playerWidth * this.animFrame, this.playerY - spriteOffset, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Facing the other way uses walk cells 4 to 7.
				this.backBuffer.drawImage(this.spriteSheet, this.playerX - playerWidth * (this.animFrame + 4), this.playerY - spriteOffset, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			if (this.state == 8) {
				// Explosion
				this.backBuffer.setClip(this.playerX - ((explosionWidth - playerWidth)>>1), this.playerY, explosionWidth, playerHeight);
				this.backBuffer.drawImage(this.spriteSheet, this.playerX - ((explosionWidth - playerWidth)>>1) - playerWidth * 7, this.playerY - (spriteOffset + playerHeight), Graphics.TOP | Graphics.LEFT);
				this.stateTimer++;
				// After 10 explosion ticks, with lives left, the level completes if every turret
				// is down and no bomb is falling; otherwise the player respawns where they fell.
				if (this.stateTimer >= 10) {
					if (this.lives > 0) {
						if (this.turretCount == this.turretsDestroyed && !this.bombActive) {
							this.state = 11; // Level complete
							this.playerDx = -4;
							this.shieldRaised = false;
							this.facingRight = true;
							this.animFrame = 3;
							// Remaining time converts to a bonus of one point per 10 ticks; for
							// example, 1800 - 600 = 1200 ticks gives 120 points.
							this.score += (this.levelDuration - this.elapsedTicks) / 10;
						} else {
							// Respawn player
							this.stateTimer = 0;
							this.state = 10; // Level running
							this.playerVisible = true;
							this.facingRight = true;
							this.animFrame = 3;
						}
					} else {
						// If the player has no lives, present game over screen
						this.state = 12;	// Game Over
						this.drawMessage();
					}
				}
			}
		}
	}

	// *********************************************************************************************

	private final void initTurrets() {
		// The slot arrays are allocated on the first level only and are reused afterwards.
		if (this.turretAlive == null) {
			this.turretAlive = new boolean[6];
		}
		if (this.turretHits == null) {
			this.turretHits = new int[6];
		}
		if (this.turretX == null) {
			this.turretX = new int[6];
		}
		if (this.turretY == null) {
			this.turretY = new int[6];
		}
		// Each turret takes two ints, so a 6-int layout gives 3 turrets.
		this.turretCount = turretLayout[this.level].length >> 1; // Number of turrets for current level
		this.turretsDestroyed = 0;
		for (this.turretIndex = 0; this.turretIndex < this.turretCount; this.turretIndex++) {
			this.turretAlive[this.turretIndex] = true;
			// A negative x starts the turret at 3 hits and places it at minX plus the absolute
			// value; hitTurret destroys it at 6 hits, so it also needs three hits but draws cells
			// 3 to 5.
			if (turretLayout[this.level][this.turretIndex << 1] < 0) {
				this.turretHits[this.turretIndex] = 3;
				this.turretX[this.turretIndex] = minX - turretLayout[this.level][this.turretIndex << 1];
			} else {
				this.turretHits[this.turretIndex] = 0;
				this.turretX[this.turretIndex] = minX + turretLayout[this.level][this.turretIndex << 1];
			}
			this.turretY[this.turretIndex] = turretLayout[this.level][(this.turretIndex << 1) + 1];
		}
		// Slots beyond this level's turrets are marked dead.
		for (this.turretIndex = this.turretCount; this.turretIndex < 6; this.turretIndex++) {
			this.turretAlive[this.turretIndex] = false;
		}
	}

	private final void drawTurrets() {
		for (this.turretIndex = 0; this.turretIndex < this.turretCount; this.turretIndex++) {
			if (this.turretAlive[this.turretIndex]) {
				// The sprite column equals the hit count, so each hit shows a more damaged cell.
				this.backBuffer.setClip(this.turretX[this.turretIndex], this.turretY[this.turretIndex], turretWidth, turretHeight);
				this.backBuffer.drawImage(this.spriteSheet, this.turretX[this.turretIndex] - turretWidth * this.turretHits[this.turretIndex], this.turretY[this.turretIndex] - turretSpriteY,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// *********************************************************************************************

	private final void initBalls() {
		// Five ball slots, allocated once; every slot is cleared per level.
		if (this.ballType == null) {
			this.ballType = new int[5];
		}
		if (this.ballX == null) {
			this.ballX = new int[5];
		}
		if (this.ballY == null) {
			this.ballY = new int[5];
		}
		if (this.ballDx == null) {
			this.ballDx = new int[5];
		}
		if (this.ballDy == null) {
			this.ballDy = new int[5];
		}
		if (this.ballActive == null) {
			this.ballActive = new boolean[5];
		}
		this.activeBalls = 0;
		for (this.ballIndex = 0; this.ballIndex < 5; this.ballIndex++) {
			this.ballActive[this.ballIndex] = false;
		}
	}

	private final void spawnBall() {
		// activeBalls is only a counter. If the scan finds no free slot, the counter is reset to 5
		// to match the slots.
		if (this.activeBalls < 5) {
			// Find inactive ball
			for (this.ballIndex = 0; this.ballIndex < 5 && this.ballActive[this.ballIndex]; this.ballIndex++) {
			}
			if (this.ballIndex >= 5) {
				this.activeBalls = 5;
			} else {
				// Spawn ball from a cannon
				this.ballX[this.ballIndex] = ballSprites[this.ballPatterns[this.level][this.random.nextBounded(4)]];
				this.ballY[this.ballIndex] = 0;
				this.ballDx[this.ballIndex] = 0;
				this.ballDy[this.ballIndex] = 4;
				this.ballActive[this.ballIndex] = true;
				// Determine ball type, only the first ball slot can get a special type
				if (this.ballIndex == 0) {
					int typeIndex = this.random.nextBounded(levelBallTypes[this.level].length);
					this.ballType[this.ballIndex] = levelBallTypes[this.level][typeIndex];					
				} else {
					this.ballType[this.ballIndex] = 0;
				}
				// Initialise explosion timer for time bombs
				if (this.ballType[this.ballIndex] == 1) {
					// The fuse is 100 ticks plus a random extra.
					this.bombTimer = 100 + this.random.nextBounded(200);
				}
				this.activeBalls++;
				// Resetting the timer means the next timed spawn is a full spawnInterval away.
				this.spawnTimer = 0;
			}
		}
	}

	private final void updateBalls() {
		for (this.ballIndex = 0; this.ballIndex < 5; this.ballIndex++) {
			// Detonate bomb after countdown runs out
			if (this.ballType[this.ballIndex] == 1 && this.ballActive[this.ballIndex]) {
				// Only slot 0 can be given type 1 in spawnBall, so the single shared bombTimer
				// acts as that ball's fuse, which burns only while the bomb is in play. The blast
				// fires only when the count reaches exactly zero.
				this.bombTimer--;
				if (this.bombTimer == 0) {
					// Detonate bomb at position ball is in right now
					this.impactX = this.ballX[this.ballIndex]
							- ((turretSize - ballSize) >> 1);
					this.impactY = this.ballY[this.ballIndex]
							- ((turretSize - ballSize) >> 1);
					this.impactVisible = true;
					this.impactFrame = 0;
					// Deactivate the timebomb
					this.ballActive[this.ballIndex] = false;
					this.activeBalls--;
					// Test for collision against player
					if (this.impactY + turretSize >= this.playerY
							&& this.impactX <= this.playerX + playerWidth
							&& this.impactX + turretSize >= this.playerX
							&& this.impactY <= this.playerY + playerHeight) {
						this.deflectBall();
					}
				}
			}

			// Update ball position and check if it has hit screen edges
			if (this.ballActive[this.ballIndex]) {
				// Each tick a ball moves by dx, dy.
				this.ballX[this.ballIndex] += this.ballDx[this.ballIndex];
				this.ballY[this.ballIndex] += this.ballDy[this.ballIndex];
				// Bounce off screen edges
				if (this.ballX[this.ballIndex] < minX
						|| this.ballX[this.ballIndex] + ballSize > maxX) {
					// Past a side wall, dx is reversed and applied once more, which steps the ball
					// back inside.
					this.ballDx[this.ballIndex] = -this.ballDx[this.ballIndex];
					this.ballX[this.ballIndex] += this.ballDx[this.ballIndex];
				}
				// A ball below the player's feet is removed. A rising ball turns back near the top
				// at speed -4, or at mid-screen at speed -2.
				if (this.ballY[this.ballIndex] >= this.playerY + playerHeight) {
					this.ballActive[this.ballIndex] = false;
					this.activeBalls--;
				} else if ((this.ballY[this.ballIndex] <= ballSize << 1 && this.ballDy[this.ballIndex] == -4)
						|| (this.ballY[this.ballIndex] <= centerY && this.ballDy[this.ballIndex] == -2)) {
					this.ballDy[this.ballIndex] = -this.ballDy[this.ballIndex];
					this.ballY[this.ballIndex] += this.ballDy[this.ballIndex];
				}
			}

			// Test for collision against player
			if (this.ballActive[this.ballIndex]) {
				// Any ball that has reached the player's top and overlaps horizontally goes to
				// deflectBall, which either bounces it or costs a life.
				if (this.ballY[this.ballIndex] + ballSize >= this.playerY
						&& this.ballX[this.ballIndex] <= this.playerX + playerWidth
						&& this.ballX[this.ballIndex] + ballSize >= this.playerX) {
					this.deflectBall();
				} else {
					// Test for collisions against the turrets
					for (this.hitIndex = 0; this.ballActive[this.ballIndex]	&& this.hitIndex < this.turretCount; this.hitIndex++) {
						// The loop also tests ballActive, so one ball hits at most one turret.
						if (this.turretAlive[this.hitIndex]
								&& this.ballY[this.ballIndex] + ballSize >= this.turretY[this.hitIndex]
								&& this.ballX[this.ballIndex] <= this.turretX[this.hitIndex] + turretWidth
								&& this.ballX[this.ballIndex] + ballSize >= this.turretX[this.hitIndex]
								&& this.ballY[this.ballIndex] <= this.turretY[this.hitIndex] + turretHeight) {
							this.hitTurret(this.hitIndex);
							this.ballActive[this.ballIndex] = false;
							this.activeBalls--;
						}
					}
				}
				// Draw the ball
				this.backBuffer.setClip(this.ballX[this.ballIndex],
						this.ballY[this.ballIndex], ballSize, ballSize);
				// The ball cell is chosen by type, ballSize apart, after six turret widths in the
				// turret row.
				this.backBuffer.drawImage(this.spriteSheet, this.ballX[this.ballIndex]
						- this.ballType[this.ballIndex]
						* ballSize - 6 * turretWidth,
						this.ballY[this.ballIndex] - turretSpriteY,
						Graphics.TOP | Graphics.LEFT);

				// Make sure balls don't become too fast to manoevure
				if (this.ballDy[this.ballIndex] < -4) {
					// Speeds are capped to ±4 after the move and draw, so a deflection that
					// overshoots takes effect for at most one tick.
					this.ballDy[this.ballIndex] = -4;
				} else if (this.ballDy[this.ballIndex] > 4) {
					this.ballDy[this.ballIndex] = 4;
				}
				if (this.ballDx[this.ballIndex] < -4) {
					this.ballDx[this.ballIndex] = -4;
				} else if (this.ballDx[this.ballIndex] > 4) {
					this.ballDx[this.ballIndex] = 4;
				}
			}
		}

		// If last ball has been deflected, and turrets remain, start another
		// shot
		if (this.activeBalls == 0 && this.state == 10
				&& this.turretsDestroyed != this.turretCount
				|| this.spawnTimer >= this.spawnInterval) {
			// && binds before ||, so a ball spawns at once when none remain during play with
			// turrets left, or whenever the spawn timer reaches the interval, including in state
			// 8.
			this.spawnBall();
		}

		// The timer and the spin windows advance once per tick, after any spawn.
		this.spawnTimer++;
		if (this.shieldCooldown > 0) {
			this.shieldCooldown--;
		}
		if (this.turnCooldown > 0) {
			this.turnCooldown--;
		}
	}

	private final void deflectBall() {
		// A deflection needs the shield up, the ball's top within 4 pixels of the player's top,
		// and a ball that is not type 3.
		if (this.shieldRaised && this.ballY[this.ballIndex] < this.playerY + 4
				&& this.ballType[this.ballIndex] != 3) {
			// Horizontal spin depends on where the ball lands. Left of the player adds -4, the
			// left half adds -2, and past the right edge adds +4; otherwise it adds +2. updateBalls
			// clamps the result to ±4 after drawing the ball.
			if (this.ballX[this.ballIndex] < this.playerX) {
				this.ballDx[this.ballIndex] -= 4;
			} else if (this.ballX[this.ballIndex] + (ballSize >> 1) <= this.playerX + (playerWidth >> 1)) {
				this.ballDx[this.ballIndex] -= 2;
			} else if (this.ballX[this.ballIndex] + ballSize > this.playerX + playerWidth) {
				this.ballDx[this.ballIndex] += 4;
			} else {
				this.ballDx[this.ballIndex] += 2;
			}
			// The ball always leaves upward at full speed, stepped up once at once so it clears
			// the player.
			this.ballDy[this.ballIndex] = -4;
			this.ballY[this.ballIndex] += this.ballDy[this.ballIndex];
			// Play sound for deflected ball
			if (this.soundOn) {
				this.sound.playBeep();
			}
			// Increase score on succesful deflect
			this.score += this.level + 1;
			// Spin windows shift dx by one and are consumed. For example, LEFT pressed two ticks
			// before a left-half hit gives 0 - 2 - 1 = -3.
			if (this.shieldCooldown > 0) {
				this.ballDx[this.ballIndex]--;
				this.shieldCooldown = 0;
			}
			if (this.turnCooldown > 0) {
				this.ballDx[this.ballIndex]++;
				this.turnCooldown = 0;
			}
		} else if (this.state == 10 && this.playerVisible) {
			// Detonate the player
			this.onPlayerHit();
			// Remove the ball, unless it is a bomb that has just gone off and is removed already
			if (this.ballActive[this.ballIndex]) {
				this.ballActive[this.ballIndex] = false;
				this.activeBalls--;
			}
		}
	}

	private final void hitTurret(int hitIndex) {
		// Success! add to score
		this.score += 10 * (this.level + 1);
		if (this.soundOn) {
			this.sound.playFanfare();
		}
		// Increment hits
		this.turretHits[hitIndex]++;
		// Only destroy the turret if it has taken enough hits or a big bomb has
		// hit it
		if (this.turretHits[hitIndex] % 3 == 0
				|| this.ballType[this.ballIndex] == 2) {
			// Every third hit destroys the turret, as does any hit by a type 2 ball.
			this.turretAlive[hitIndex] = false;
			this.turretsDestroyed++;
		}
		// Start bomb
		this.bombX = this.turretX[hitIndex];
		// A bomb drops from part way down the turret. After 1 hit with turretHeight 30 it starts
		// 20 pixels below the top.
		this.bombY = this.turretY[hitIndex] + (3 - this.turretHits[hitIndex])
				* turretHeight / 3;
		this.bombActive = true;
		// Start explosion
		this.impactX = this.bombX;
		this.impactY = this.bombY;
		this.impactFrame = 0;
		this.impactVisible = true;
		// If it is the last turret add bonus points
		if (this.turretsDestroyed == this.turretCount) {
			// Destroying the last turret adds a bonus of twice the level number.
			this.score += 2 * (this.level + 1);
		}
	}

	private final void updateBomb() {
		if (this.bombActive) {
			// The bomb falls 4 pixels per tick.
			this.bombY += 4;
			// Test for off screen
			if (this.bombY > this.playerY + playerHeight) {
				// Completion waits until the bomb has passed the player, so the last bomb must
				// still be dodged.
				this.bombActive = false;

				// Since bomb has hit bottom, check for level over
				if (this.turretCount == this.turretsDestroyed) {
					this.state = 11; // Level complete
					this.playerDx = -4;
					this.shieldRaised = false;
					this.facingRight = true;
					this.animFrame = 3;
					this.score += (this.levelDuration - this.elapsedTicks) / 10;
				}
				// Test for collision against player
			} else if (this.bombY + turretSize >= this.playerY
					&& this.bombX <= this.playerX + playerWidth
					&& this.bombX + turretSize >= this.playerX) {
				// Detonate player
				this.onPlayerHit();
				// Destroy bomb
				this.bombActive = false;
			}
		}
		if (this.bombActive) {
			this.backBuffer.setClip(this.bombX, this.bombY, turretSize,
					turretSize);
			// The bomb is cell 6 of the effect row.
			this.backBuffer.drawImage(this.spriteSheet, this.bombX - turretSize
					* 6, this.bombY - spriteYOffset, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	private final void drawImpact() {
		// The frame advances before drawing, so hitTurret's frame 0 first shows as cell 1; cells 1
		// to 5 play, then the effect hides at 6.
		this.impactFrame++;
		if (this.impactFrame >= 6) {
			this.impactVisible = false;
		}
		if (this.impactVisible) {
			this.backBuffer.setClip(this.impactX, this.impactY, turretSize,
					turretSize);
			this.backBuffer.drawImage(this.spriteSheet, this.impactX
					- turretSize * this.impactFrame, this.impactY
					- spriteYOffset, Graphics.TOP | Graphics.LEFT);
		}
	}

	private final void updateRubble() {
		// Update rubble position
		if (this.rubbleActive) {
			// Rubble falls 4 pixels per tick and is removed below the player or on contact.
			this.rubbleY += 4;
			if (this.rubbleY > this.playerY + playerHeight) {
				this.rubbleActive = false;
			} else if (this.rubbleY + rubbleHeight >= this.playerY
					&& this.rubbleX <= this.playerX + playerWidth
					&& this.rubbleX + rubbleWidth >= this.playerX) {
				this.onPlayerHit();
				this.rubbleActive = false;
			}
		}
		// Draw rubble
		if (this.rubbleActive) {
			this.backBuffer.setClip(this.rubbleX, this.rubbleY, rubbleWidth,
					rubbleHeight);
			this.backBuffer.drawImage(this.spriteSheet, this.rubbleX,
					this.rubbleY - rubbleImageY, Graphics.TOP
							| Graphics.LEFT);
		} else if (this.level > 3 && this.random.nextBounded(100) == 0) {
			// From level 4, each tick without rubble has a 1-in-100 random check to drop a new
			// piece above the screen.
			this.rubbleActive = true;
			// Position randomly
			this.rubbleX = minX 
					+ this.random.nextBounded(maxX - minX - rubbleWidth);
			this.rubbleY = -rubbleHeight;
		}
	}

	private final void updateTimebombs() {
		// Advance and draw timebombs
		for (this.bombIndex = 0; this.bombIndex < this.level >> 1; this.bombIndex++) {
			// level >> 1 timebombs fall at once: none on levels 0 and 1, one on 2 and 3, two on 4
			// and 5, three on 6.
			if (this.timebombActive[this.bombIndex]) {
				this.timebombY[this.bombIndex] += 4;
				if (this.timebombY[this.bombIndex] > this.playerY + playerHeight) {
					this.timebombActive[this.bombIndex] = false;
				} else if (this.timebombY[this.bombIndex] + bombHeight >= this.playerY
								&& this.timebombX[this.bombIndex] <= this.playerX + playerWidth
								&& this.timebombX[this.bombIndex] + bombWidth >= this.playerX) {
					if (!this.shieldRaised) {
						this.onPlayerHit();
					} else {
						// A raised shield absorbs the timebomb for 1 point but is knocked down;
						// otherwise the player loses a life.
						this.score++;
						this.shieldRaised = false;
						this.facingRight = true;
						this.animFrame = 4;
					}
					this.timebombActive[this.bombIndex] = false;
				}
			} else {
				// Insert at the top of screen at a random position
				this.timebombX[this.bombIndex] = minX + this.random.nextBounded(maxX - minX - bombWidth);
				// A free slot respawns at once, above the screen by up to five bomb heights, which
				// staggers arrivals.
				this.timebombY[this.bombIndex] = -bombHeight - this.random.nextBounded(bombHeight << 2);
				// The new bomb is drawn this tick but only moves from the next.
				this.timebombActive[this.bombIndex] = true;
			}

			if (this.timebombActive[this.bombIndex]) {
				this.backBuffer.setClip(this.timebombX[this.bombIndex],	this.timebombY[this.bombIndex], bombWidth,	bombHeight);
				this.backBuffer.drawImage(this.spriteSheet, this.timebombX[this.bombIndex] - digitOffset,
						this.timebombY[this.bombIndex] - spriteYOffset, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Three slots cover the most timebombs any level uses.
	 */
	private final void initTimebombs() {
		if (this.timebombX == null) {
			this.timebombX = new int[3];
		}
		if (this.timebombY == null) {
			this.timebombY = new int[3];
		}
		if (this.timebombActive == null) {
			this.timebombActive = new boolean[3];
		}
		for (this.bombIndex = 0; this.bombIndex < this.timebombActive.length; this.bombIndex++) {
			this.timebombActive[this.bombIndex] = false;
		}
	}
	
	// *********************************************************************************************

	private final void onPlayerHit() {
		// Only the first hit counts while the player is exploding, so overlapping hazards cost one
		// life.
		if (this.state != 8) {
			this.lives--;
			this.state = 8;
			this.stateTimer = 0;
			this.playerVisible = false;
			this.shieldRaised = false;
			this.playerDx = 0;
			// Play explosion sound
			if (this.soundOn) {
				this.sound.playAlert();
			}
		}
	}
	
	// *****************************************************************************************
	
	private final void checkHighScore() {
		// Insertion into the descending table: qualify against the last entry, then shift smaller
		// entries down. Example: table 500, 400, 300, 200, 100 and a score of 350 moves 300 and
		// 200 down and puts 350 in row 2. Equal scores do not displace.
		this.scoreIndex = 4;
		if (this.score > this.highScores[this.scoreIndex] && this.score > 0) {
			// Move each lower score down by one spot
			for (this.scoreIndex--; this.scoreIndex >= 0 && this.score > this.highScores[this.scoreIndex]; this.scoreIndex--) {
				this.highScores[this.scoreIndex + 1] = this.highScores[this.scoreIndex];
			}
			// Insert new high score where the scores dropped out
			this.selectedRow = this.scoreIndex + 1;
			this.highScores[this.selectedRow] = this.score;
			this.state = 9; // High score list with markers around the new
			// row
			this.stateTimer = 0;
		} else {
			this.state = 5; // High score list without markers
		}
		this.drawHighScores();
	}
	
	/**
	 * Soft keys route through here on the UI thread, changing the same fields the loop reads.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			Rebound.getInstance().destroyApp(true);
		} else if (c == mainMenuCommand) {
			// Leaving the new-score screen saves the table, as a key press on it does.
			if (this.state == 9) {
				this.saveHighScores();
			}
			this.addCommand(selectCommand);
			this.menuSelection = 0;
			this.stateTimer = 0;
			this.removeCommand(mainMenuCommand);
			this.removeCommand(resumeCommand);
			this.paused = false;
			// Pause has stopped the loop, so the loop is restarted before the menu is drawn.
			if (!this.running) {
				this.start();
			}
			this.drawMenu();
			this.state = 3;	// Title Screen
			if (this.soundOn) {
				this.sound.play();
			}
		} else if (c == pauseCommand) {
			// Pausing also stops the loop thread, and Resume starts a fresh one.
			this.paused = true;
			this.removeCommand(pauseCommand);
			this.addCommand(resumeCommand);
			this.addCommand(mainMenuCommand);
			this.stop();
		} else if (c == resumeCommand) {
			this.removeCommand(resumeCommand);
			this.removeCommand(mainMenuCommand);
			this.addCommand(pauseCommand);
			this.start();
			this.paused = false;
		} else if (c == selectCommand) {
			// Select acts like pressing FIRE on the menu.
			this.handleMenuKey(Canvas.FIRE);
		} else if (c == nextCommand) {
			if (this.state == 4) { // Instructions	
				this.menuSelection++;		
				this.drawInstructions();
				if (this.menuSelection == instructionPages.length-1) {
					this.removeCommand(nextCommand);
					this.addCommand(mainMenuCommand);
				}		
			} else { // Game Over/Game Won
				// From the end screens Next shows the high scores, inserting this score if it
				// qualifies.
				this.checkHighScore();
				this.removeCommand(nextCommand);
				this.addCommand(mainMenuCommand);
			}
		}
	}

	private final void loadCommands() {
		// Reads the six soft-key labels, one per line, in this order: exit, pause, resume, main
		// menu, select, next. Each byte becomes one char.
		InputStream data = this.getClass().getResourceAsStream("/commands");
		StringBuffer buffer = new StringBuffer();
		if (data != null) {
			try {
				int character;
				while ((character = data.read()) != -1 && character != 10) {
					buffer.append((char)character);
				}
				// A label is used only if its line ends in a newline, so a file without a final
				// newline loses its last label.
				if (character == 10) {
					exitCommand = new Command(buffer.toString(), Command.EXIT, 0);
				}
				buffer.setLength(0);
				while ((character = data.read()) != -1 && character != 10) {
					buffer.append((char)character);
				}
				if (character == 10) {
					pauseCommand = new Command(buffer.toString(), Command.STOP, 1);
				}
				buffer.setLength(0);
				while ((character = data.read()) != -1 && character != 10) {
					buffer.append((char)character);
				}
				if (character == 10) {
					resumeCommand = new Command(buffer.toString(), Command.SCREEN, 1);
				}
				buffer.setLength(0);
				while ((character = data.read()) != -1 && character != 10) {
					buffer.append((char)character);
				}
				if (character == 10) {
					mainMenuCommand = new Command(buffer.toString(), Command.SCREEN, 2);
				}
				buffer.setLength(0);
				while ((character = data.read()) != -1 && character != 10) {
					buffer.append((char)character);
				}
				if (character == 10) {
					selectCommand = new Command(buffer.toString(), Command.SCREEN, 1);
				}
				buffer.setLength(0);
				while ((character = data.read()) != -1 && character != 10) {
					buffer.append((char)character);
				}
				if (character == 10) {
					nextCommand = new Command(buffer.toString(), Command.SCREEN, 2);	
				}
			} catch (java.io.IOException ioe) {
			} finally {
				try	{
					if (data != null) {
						data.close();
					}					
				} catch (Exception e) {
				} finally {
					buffer = null;
					data = null;
				}
			}
		}
		// Any label not set from the file falls back to an English default. The commands are
		// static, so they are created once.
		if (exitCommand == null) {
			exitCommand = new Command("Exit", Command.EXIT, 0);
		}
		if (pauseCommand == null) {
			pauseCommand = new Command("Pause", Command.STOP, 1);
		}
		if (resumeCommand == null) {
			resumeCommand = new Command("Resume", Command.SCREEN, 1);
		}
		if (mainMenuCommand == null) {
			mainMenuCommand = new Command("Main Menu", Command.SCREEN, 2);
		}
		if (selectCommand == null) {
			selectCommand = new Command("Select", Command.SCREEN, 1);
		}
		if (nextCommand == null) {
			nextCommand = new Command("Next", Command.SCREEN, 2);	
		}
	}
}
