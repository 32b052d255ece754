/**
 * Frame sequences of the player's ship on its 32 x 32 frames: 0 and 1 fly, 2 is the spawn flash
 * and 3 the hit.
 */
final class AnimationFrames {
    static final int[] idle = {0, 1};
    /**
     * Sixteen entries alternate flash frame 2 with fly frame 0, so the spawn blinks eight times.
     */
    static final int[] spawn = {2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0};
    static final int[] hurt = {3, 3, 3, 3};
}
