/**
 * <p>Ship which moves back and forth across the screen while it
 * descends.</p>
 */
final class PatrolShip extends ShooterShip {

  public PatrolShip(final int xPos, final int yPos) {
    super(xPos, yPos);
    // The hit area is a 42 by 25 box starting 3 pixels in and 5 pixels down, smaller than the 48
    // by 48 frame.
    defineCollisionRectangle(3, 5, 42, 25);
    xOffsets = new int[]{ 0 };
    idleFrames = new int[]{ 3, 4 };
    attackFrames = new int[]{ 5, 5, 5 };
    setState(STATE_IDLE);
    speed = 2;
    health = 500;
    points = 1000;

    fireChance = 1000;
    reloadTime = 200;
  }

  public final void update(final int turnTime) {
    // The base update moves down by speed; this then sweeps 2 pixels sideways per update,
    // reversing when x drops below 5 or the right edge reaches 170.
    super.update(turnTime);
    if (movingLeft) {
      if (getX() < 5) {
        movingLeft = false;
      } else {
        move(-2, 0);
      }
    } else {
      if (!movingLeft) {
        if (getX() + getWidth() >= 170) {
          movingLeft = true;
        } else {
          move(2, 0);
        }
      }
    }
  }

}
