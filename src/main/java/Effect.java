/*
 * Base for animated sprites: update counts a tick, moves the sprite by dx and dy, then advances
 * one frame; isLastFrame reports when the sequence's final frame shows.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

abstract class Effect extends Sprite {

	protected int frameCounter = 0;
	protected int dx = 0;
	protected int dy = 0;
	protected int stage;
	protected int effectType;
	
	
	public Effect( Image img, int x, int y ) {
		super( img, x, y );
	}
	
	
	
	public final boolean isLastFrame() {
		if( getFrame() == getFrameSequenceLength() - 1 ) {
			return true;
		}
		return false;
	}
	
	
	
	public final void update() {
		frameCounter++;
			
		move( dx, dy );
		
		nextFrame();
		
	}
	
	
	
}
