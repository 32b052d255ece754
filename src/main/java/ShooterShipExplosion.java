/**
 * Explosion effect created by a <CODE>ShooterShip</CODE>.
 */
final class ShooterShipExplosion extends Effect {

  /**
   * The position is the top-left of a 32 by 32 frame of the explosion image.
   */
  public ShooterShipExplosion(final int xPos, final int yPos) {
    super(Assets.explosionImage, 32, 32);
    setPosition(xPos, yPos);
    // Set after the super constructor, so 1 replaces any value that Effect's constructor gave.
    effectType = 1;
  }

}
