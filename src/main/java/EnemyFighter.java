/**
 * Enemy ship that uses the arrow image in 19x52 frames, is worth 100 points, and fires downward
 * bullets from its bottom centre.
 */
final class EnemyFighter extends Ship {
    public EnemyFighter(int x, int y) {
        super(Assets.arrowImage, 19, 52);
        defineCollisionRectangle(3, 13, 12, 33);
        
        xOffsets = new int[]{2, 2, 1, 1, 0, -1, -1, -2, -2, -1, -1, 0, 1, 1};
        
        idleFrames = new int[]{0, 1, 2, 2, 0, 1, 1, 2};
        attackFrames = new int[]{3, 3, 3};
        
        setState(STATE_IDLE);
        // Java's % keeps the sign, so a result of -5 becomes 5 on the next line, giving a start
        // index from 0 to 13.
        stepCount = random.nextInt() % xOffsets.length;
        stepCount = stepCount >= 0 ? stepCount : -stepCount;
        
        setPosition(x, y);
        
        speed = 3;
        points = 100;
        tier = 50;
        health = 50;
        fireChance = 200;
        reloadTime = 1000;
    }
    
    public final Projectile createShot() {
        return new EnemyBullet(getX() + getWidth()/2, getY() + getHeight(),
            Projectile.DIRECTION_DOWN);
    }

    public final Effect createEffect() {
        return new Explosion(getX() - 20, getY());
    }
}
