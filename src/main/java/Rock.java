/**
 * A rock drifting down through the waves. It never fires, and ramming it costs the player its
 * tier in health.
 */
final class Rock extends Ship {

	public Rock( int x, int y ) {
		// One 24 by 24 frame. The collision box is inset 2 px on every side.
		super( Assets.fighterImage, 24, 24 );
		defineCollisionRectangle( 2, 2, 20, 20 );
		setPosition( x, y );
		speed = 1;
		health = 100;
		points = 20;
		tier = 100;
		fireChance = 0;
	}
	
	
	
	public final Projectile createShot() {
		// The bullet starts at the bottom centre of the rock.
		return new EnemyBullet( getX() + getWidth() / 2, getY() + getHeight(), Projectile.DIRECTION_DOWN );
	}
	
	
	
	public final Effect createEffect() {
		// The explosion is placed 4 px up and left of the rock.
		return new Explosion( getX() - 4, getY() - 4 );
	}
	
	
	
}
