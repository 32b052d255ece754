import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * <p>Base class for ships.</p>
 */
public abstract class Ship extends Sprite {

  /** Current health points. */
  protected int health;

  /** Vertical distance moved on every update. */
  protected int speed;

  /** How many points this ship is worth when killed. */
  protected int points;

  /** What 'tier' of enemies this is. */
  protected int tier;

  /** Frame counter. Counts ticks. */
  protected int tick;

  /** How much time remains before this ship can shoot again. */
  protected int reload;

  /** How long after shooting before the ship can shoot again. */
  protected int reloadTime;

  /** Chance out of 1000 of shooting, once the reload timer reaches 0. */
  protected int fireChance;

  /** Alternating sequence of xOffsets (loops). */
  protected int[] xOffsets = new int[]{ 0 };

  /** The frames of animation when the ship is just moving normally. */
  protected int[] idleFrames = new int[]{ 0 };

  /** The frames of animation shown after the ship takes damage. */
  protected int[] attackFrames = new int[]{ 0 };

  /** Current loop counter, for loops related to this ship. */
  protected int stepCount;

  /** Current animation state. */
  protected int state;

  protected static final int STATE_IDLE = 2;
  protected static final int STATE_ATTACK = 4;
  protected static Random random = new Random();

  /**
   * Defaults for every ship; subclasses overwrite these fields after this runs. setState here
   * binds the default one-frame idleFrames, so a subclass that replaces idleFrames must call
   * setState(STATE_IDLE) again.
   */
  protected Ship(Image image, int width, int height) {
    super(image, width, height);
    health = 100;
    speed = 1;
    fireChance = 100;
    reloadTime = 500;
    reload = reloadTime;
    setState(STATE_IDLE);
  }

  /**
   * The sprite frame advances only every third tick. Once an attack sequence reaches its last
   * frame, the ship drops back to the idle sequence.
   */
  public void nextFrame() {
    if (state == STATE_ATTACK 
        && getFrame() == getFrameSequenceLength() - 1) {
      setState(STATE_IDLE);
    }
    if (++tick % 3 == 0) {
      super.nextFrame();
    }
  }
  
  public final void setState(final int state) {
    switch (state) {
      case STATE_IDLE:
        this.state = STATE_IDLE;
        setFrameSequence(idleFrames);
        break;
      case STATE_ATTACK:
        this.state = STATE_ATTACK;
        setFrameSequence(attackFrames);
      default:
        break;
    }
  }

  /**
   * @return <CODE>true</CODE> if the ship is dead.
   */
  public final boolean isDead() {
    return health <= 0;
  }

  /**
   * <p>Default <code>update()</code> method, which advances the animation,
   * counts down the reload timer and moves the ship.</p>
   * 
   * @param turnTime how long this turn took.
   */
  public void update(final int turnTime) {
    stepCount++;
    nextFrame();
    // Counts down only while non-negative, so reload stops a little below zero instead of falling
    // forever between shots.
    if (reload >= 0) {
      reload -= turnTime;
    }
    // stepCount is already incremented, so the first update uses xOffsets[1 % length]. With the
    // default { 0 } the ship only descends by speed.
    move(xOffsets[stepCount % xOffsets.length], speed);
  }

  /**
   * <p>Decrements the current health point total by the given amount and sets
   * the attack animation at the same time.</p>
   * 
   * @param val amount of health to remove.
   */
  public final void takeDamage(final int val) {
    // Health may go negative; isDead treats anything at or below zero as dead. Each hit restarts
    // the attack frames.
    health -= val;
    setState(STATE_ATTACK);
  }
  
  public final void setSpeed(final int speed) {
    this.speed = speed;
  }

  public final int getPoints() {
    return points;
  }

  public final int getTier() {
    return tier;
  }

  public final boolean tryFire() {
    // The roll is 0..999 and must exceed 1000 - fireChance. With fireChance 100, rolls 901..999
    // pass, 99 in 1000. A successful shot resets reload to reloadTime.
    if (reload <= 0 && Math.abs(random.nextInt() % 1000) > 1000 - fireChance) {
      reload = reloadTime;
      return true;
    }
    return false;
  }

  /**
   * <p>Factory method for creating a new shot entity when the time comes for
   * this ship to shoot something.</p>
   * 
   * @return A new instance of some subclass of <CODE>Projectile</CODE>.
   */
  public abstract Projectile createShot();

  /**
   * <p>Factory method for creating a new explosion effect for this ship.
   * </p>
   *
   * @return A new instance of some subclass of <CODE>Effect</CODE>.
   */
  abstract Effect createEffect();

}
