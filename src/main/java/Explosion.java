/**
 * Effect that shows the x-ray image in 32x32 frames at a given point.
 */
final class Explosion extends Effect {
    public Explosion(int x, int y) {
        super(Assets.xrayImage, 32, 32);
        setPosition(x, y);
        stage = 1;
    }
}
