/*
 * MIDlet that owns one set of screens and switches between them through static methods that use
 * the instance saved in startApp. startApp shows the splash and runs the loading steps, raising
 * its progress bar. The splash moves to the menu only once progress reaches 100. endGame sends a
 * qualifying score to name entry before showing the highscore screen, and destroyApp saves scores.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SpaceShooterApp extends MIDlet {

	
	private static SpaceShooterApp instance;
	private Display display;
	private GameScreen game;
	private MenuCanvas menu;
	private HighScoreMenu highscore;
	private SplashScreen splash;
	
	
	protected void startApp() {
		// After a pause the phone calls startApp again; the screens and the game stay as they are.
		if( display != null ) return;
		this.display = Display.getDisplay( this );
		
		// Must be set before any static method runs, since they all go through instance.
		instance = this;		
		
		menu = new MenuCanvas();
		
		try {
			Assets.titleImage = Image.createImage( "/title.png" );
		}catch( IOException e ) {
			
		}
		
		splash = new SplashScreen( Assets.titleImage, display, menu, 5000 );
		display.setCurrent( splash );
		
		splash.setProgress( 25 );
		Assets.loadImages();
		splash.setProgress( 50 );
		Assets.loadEffects();
		splash.setProgress( 65 );
		highscore = new HighScoreMenu();
		splash.setProgress( 70 );
		highscore.loadScores();
		splash.setProgress( 75 );
		game = new GameScreen();
		splash.setProgress( 90 );
		splash.setProgress( 100 );
	}
	
	
	
	protected void destroyApp( boolean unconditional ) {
		highscore.saveScores();
		display = null;
		game = null;
		menu = null;
		highscore = null;
		splash = null;
		System.gc();
	}

	
	
	protected void pauseApp() {}

	
	
	public static void quit() {
		// destroyApp is called directly because notifyDestroyed does not invoke it.
		instance.destroyApp( false );
		instance.notifyDestroyed();
	}
	
	
	
	public static void newGame() {
		instance.game.startGame();
		instance.display.setCurrent( instance.game );
	}
	
	
	
	public static void showMenu() {
		instance.display.setCurrent( instance.menu );
	}

	
	
	public static void showHighScores() {
		instance.display.setCurrent( instance.highscore );
	}
	
	
	
	public static void endGame() {
		int score = instance.game.getScore();
		// A score that doesn't qualify still shows the highscore screen, just without name entry.
		if( instance.highscore.qualifies( score ) ) {
			instance.highscore.setScore( score );
		}
		instance.display.setCurrent( instance.highscore );
	}
	
	
	
	public static boolean isGameInProgress() {
		return instance.game.isPlaying();
	}
	
	
	
	public static void resumeGame() {
		System.out.println( "resuming..." );
		instance.display.setCurrent( instance.game );
	}
	
	
	
}
