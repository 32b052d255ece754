/**
 * Explosion effect created by a <CODE>ShooterShip</CODE>.
 */
final class Explosion2 extends Effect {

  /**
   * The position is the top-left of a 32 by 32 frame of the explosion image.
   */
  public Explosion2(final int xPos, final int yPos) {
    super(Assets.explosionImage, 32, 32);
    setPosition(xPos, yPos);
    effectType = 1;
  }

}
