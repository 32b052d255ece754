import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image with a progress bar. A timeout, key or tap leaves it, but only once progress is
 * 100.
 */
public final class SplashScreen extends Canvas {

	private int progress = 0;
	private Display display;
	private Timer timer = new Timer();
	private int delay;
	private Displayable nextDisplayable;
	private Image image;
	
	
	public SplashScreen( Image image, Display display, Displayable next, int delay ) {
		this.display = display;
		this.nextDisplayable = next;
		this.delay = delay;
		this.image = image;
		setFullScreenMode( true );
	}
	
	
	
	public final void setProgress( int progress ) {
		this.progress = progress;
		repaint();
	}
	
	
	
	protected final void paint( Graphics g ) {
		final int w = getWidth();
		final int h = getHeight();
		
		g.setColor( 0x0 );
		g.fillRect( 0, 0, w, h );
		
		g.drawImage( image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER );
		
		g.setColor( 0xffffff );
		g.drawRect( w / 3, h - h / 5, ( w / 3 ), 5 );
		// The fill scales with progress. For example, with w = 240 at 50% the fill is (80 - 3) *
		// 50 / 100 = 38 pixels.
		g.fillRect( w / 3 + 2, h - h / 5 + 2, ( w / 3 - 3 ) * progress / 100, 2 );
	}
	
	
	
	protected final void showNotify() {
		// This runs once after delay ms. If loading isn't finished by then, a key or tap is needed
		// to continue. hideNotify cancels the timer, so each showing takes a new one.
		timer = new Timer();
		timer.schedule( new TimerTask() {
			public final void run() {
				tryContinue();
			}
		}, delay );
	}
	
	
	
	protected final void hideNotify() {
		// Stops the pending task so it can't switch screens while the splash is hidden.
		timer.cancel();
	}
	
	
	
	protected final void keyPressed( int flags ) {
		tryContinue();
	}
	
	
	
	protected final void pointerPressed( int x, int y ) {
		tryContinue();
	}
	
	
	
	// Only leaves the splash once loading has finished
	private void tryContinue() {
		if( progress == 100 ) {
			display.setCurrent( nextDisplayable );
		}
	}
	
	
	
}
