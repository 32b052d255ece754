/**
 * Sturdy ship with 500 health worth 1000 points. After ShooterShip's update it slides 2 pixels per
 * call and turns when x drops below 5 or its right edge reaches 170.
 */
final class Ufo extends ShooterShip {

	public Ufo( int x, int y ) {
		super( x, y );
		defineCollisionRectangle( 3, 5, 42, 25 );
		xOffsets = new int[] { 0 };
		idleFrames = new int[] { 0 };
		attackFrames = new int[] { 2, 2, 2 };
		setState( STATE_IDLE );
		speed = 2;
		health = 500;
		points = 1000;
		fireChance = 1000;
		reloadTime = 200;
	}
	
	
	
	// Bounces horizontally between the screen edges
	public final void update( int dt ) {
		super.update( dt );
		if( movingLeft ) {
			if( getX() >= 5 ) {
				move( -2, 0 );
			}else {
				movingLeft = false;
			}
		}else if( !movingLeft ) {
			if( getX() + getWidth() < 170 ) {
				move( 2, 0 );
			}else {
				movingLeft = true;
			}
		}
	}
	
	
	
}
