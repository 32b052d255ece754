/**
 * <p>Ship which can shoot projectiles. Alternates shooting from right and
 * left barrels.</p>
 */
abstract class ShooterShip extends Ship {

  /** Alternating switch which decides whether to fire the left and right gun. */
  boolean flip;

  /** Used by <code>update()</code> as in <CODE>PatrolShip</CODE>. */
  boolean movingLeft;

  public ShooterShip(final int xPos, final int yPos) {
    super(Assets.bossImage, 48, 48);
    // xPos is the horizontal centre; the 48-pixel frame is placed half its width to the left.
    setPosition(xPos - getWidth() / 2, yPos);
    movingLeft = true;
  }

  /**
   * Each call toggles flip, so barrels alternate. The first shot comes from x offset 5, the next
   * from 42.
   */
  public final Projectile createShot() {
    flip = !flip;
    int x = 42;
    if (flip) {
      x = 5;
    }
    return new EnemyBullet(getX() + x, getY() + 23, 2);
  }

  public final Effect createEffect() {
    return new ShooterShipExplosion(getX() - 6, getY() - 6);
  }

}
