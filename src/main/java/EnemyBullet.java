/**
 * Enemy laser projectile that moves 5 pixels a step and deals 50 damage.
 */
final class EnemyBullet extends Projectile {
    public EnemyBullet(int x, int y, int direction) {
        super(Assets.laserImage, x, y, direction, 5);
        damage = 50;
    }
}
