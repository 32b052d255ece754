/**
 * Basic ship using the fly image, with 50 health and worth 50 points, centred on the given x. Its
 * step counter starts at a random index 0 to 7 into xOffsets. Shots start at its bottom centre,
 * and its Explosion is offset 6 pixels up and left.
 */
final class Enemy extends Ship {
	
	public Enemy( int x, int y, int speed ) {
		super( Assets.flyImage, 24, 24 );
		
		defineCollisionRectangle( 3, 9, 18, 8 );
		xOffsets = new int[] { 1, 0, -1, -1, -1, 0, 1, 1 };
		idleFrames = new int[] { 0, 1 };
		attackFrames = new int[] { 1, 1, 1 };
		setState( STATE_IDLE );
		stepCount = Math.abs( random.nextInt() % xOffsets.length );
		setPosition( x - ( getWidth() / 2 ), y );
		this.speed = speed;
		health = 50;
		points = 50;
		tier = 100;
		fireChance = 0;
		reloadTime = 100;
	}
	
	
	
	public final Projectile createShot() {
		return new EnemyBullet( getX() + getWidth() / 2, getY() + getHeight(), 2 );
	}
	
	
	
	public final Effect createEffect() {
		return new Explosion( getX() - 6, getY() - 6 );
	}

	
	
}
