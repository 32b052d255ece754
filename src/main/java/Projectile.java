/*
 * Base for shots that travel straight up or down by a fixed pixel step, expire after a time
 * budget, and apply their damage to an enemy or to the player on a hit.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class Projectile extends Sprite {
    public final static int
        DIRECTION_UP = 1,
        DIRECTION_DOWN = 2;
    
    protected int lifetime, damage;
    protected int dx, dy;
    
    protected Projectile(Image image, int x, int y, int direction, int yVel) {
        super(image);
        setPosition(x, y);
        // 2000 ms: at the 30 ms GameScreen passes per step, a shot lasts 67 steps.
        lifetime = 10*200;
        damage = 50;
        dx = 0;
        if(direction == DIRECTION_UP) {
            dy = -yVel;
        } else {
            dy = yVel;
            // Downward shots get the image flipped vertically so they point the way they travel.
            setTransform(Sprite.TRANS_MIRROR_ROT180);
        }
    }
    
    /**
     * Move the projectile for delta_t milliseconds.
     */
    public final void advance(int delta_t) {
        lifetime -= delta_t;
        // The step is per call and not scaled by delta_t; only the lifetime uses the elapsed time.
        move(dx, dy);
    }
    
    public final void hitEnemy(Ship enemy) {
        enemy.takeDamage(damage);
    }
    
    public final void hitPlayer(PlayerShip player) {
        player.takeDamage(damage);
    }

    /**
     * Has lifetime reached 0?
     *
     * @return true once the lifetime has run out, false otherwise
     */
    public final boolean isExpired() {
        return lifetime <= 0;
    }
}
