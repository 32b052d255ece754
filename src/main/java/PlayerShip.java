/*
 * Holds the player's sprite, which scrolls vertically by a settable speed each frame, tracks
 * health, and switches among spawn, idle, hit and dead animation states. GameScreen calls scroll
 * each frame, which moves the ship and advances nextFrame; the hit and spawn sequences fall back
 * to idle once their last frame is reached. Reaching zero health hides the sprite until respawn
 * restores full health.
 */
import javax.microedition.lcdui.game.Sprite;

public final class PlayerShip extends Sprite {
    public final static int ANIM_DEAD = 1, ANIM_IDLE = 2,
        ANIM_SPAWN = 3, ANIM_HIT = 4;
    
    private int maxHealth, health, animState, scrollSpeed;
    
    public PlayerShip() {
        super(Assets.playerImage, 32, 32);
        defineCollisionRectangle(1, 7, 30, 23);
        setAnimState(ANIM_SPAWN);
        health = 500;
        maxHealth = 500;
        // Negative means upward, since scroll passes the value straight to move.
        scrollSpeed = -2;
    }
    
    public final void scroll() {
        move(0, scrollSpeed);
        nextFrame();
    }
    
    public final void takeDamage(int damage) {
        // Damage is ignored while spawning, which gives a brief invulnerability, but the death
        // check below still runs.
        if(animState != ANIM_SPAWN) {
            health -= damage;
            setAnimState(ANIM_HIT);
        }
        if(health <= 0) {
            setAnimState(ANIM_DEAD);
        }
    }
    
    public final boolean isDead() {
        return animState == ANIM_DEAD;
    }
    
    public final void respawn() {
        setVisible(true);
        health = maxHealth;
        setAnimState(ANIM_SPAWN);
    }

    public final void nextFrame() {
        if(animState == ANIM_HIT) {
            // Ending a one-shot sequence returns the ship to the idle sequence.
            if(getFrame() == getFrameSequenceLength() - 1)
                setAnimState(ANIM_IDLE);
        } else if(animState == ANIM_SPAWN) {
            if(getFrame() == getFrameSequenceLength() - 1)
                setAnimState(ANIM_IDLE);
        }
        super.nextFrame();
    }

    public final void setAnimState(int state) {
        switch(state) {
            case ANIM_DEAD:
                animState = ANIM_DEAD;
                // Dead only hides the sprite and keeps the current frame sequence.
                setVisible(false);
                break;
            case ANIM_IDLE:
                animState = ANIM_IDLE;
                setFrameSequence(AnimationFrames.idle);
                break;
            case ANIM_SPAWN:
                animState = ANIM_SPAWN;
                setFrameSequence(AnimationFrames.spawn);
                break;
            case ANIM_HIT:
                animState = ANIM_HIT;
                setFrameSequence(AnimationFrames.hurt);
                break;
        }
    }

    public final void setScrollSpeed(int scrollSpeed) {
        this.scrollSpeed = scrollSpeed;
    }

    public final int getScrollSpeed() {
        return scrollSpeed;
    }
    
    public final int getHealth() {
        return health;
    }
    
    public final int getMaxHealth() {
        return maxHealth;
    }
    
    public final Effect createExplosion() {
        return new Explosion(getX(), getY());
    }
    
    public final Projectile createShot() {
        // Shots start at the horizontal centre, 2 pixels below the top edge, and head up.
        return new PlayerBullet(getX() + getWidth()/2, getY() + 2,
            Projectile.DIRECTION_UP);
    }
}
