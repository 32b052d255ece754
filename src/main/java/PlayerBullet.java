/**
 * Player shot dealing 50 damage, placed 3 pixels left of x.
 */
final class PlayerBullet extends Projectile {

	public PlayerBullet( int x, int y, int dy ) {
		super( Assets.fireImage, x - 3, y, dy, 7 );
		damage = 50;
	}
	
	
}
