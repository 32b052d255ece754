package com.telvivel.craysanta.game;

/**
 * Animation and offset tables of GameScreen. A frame value is added to the table's base sprite
 * slot (given with each table), so base plus value is always a slot that the load methods fill.
 * Offsets are pixels.
 */
public interface FrameTables {

    /** base 90 (run), 104 (shadow) and 109 (waiting) */
    int[] RUN_FRAMES = {0, 1, 2, 3};

    /** base 92; the dash-in and a bonus dash last this many frames */
    int[] DASH_FRAMES = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};

    /** base 107 */
    int[] SLIDE_FRAMES = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};

    /** base 94 + 4 * row; a row lasts as long as a jump up and down */
    int[][] JUMP_FRAMES = {
        {0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 0},
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 0}};

    /** base 102; a row lasts as long as a high jump up and down */
    int[][] HIGH_JUMP_FRAMES = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0},
        {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0}};

    /** base 111 */
    int[] STUMBLE_FRAMES = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1};

    /** base 127 */
    int[] HIT_FRAMES = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1};

    /** base 123; values below 2 push the player on while the chaser holds him */
    int[] CAUGHT_FRAMES = {0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
        2, 3, 2, 3, 2, 3, 2, 3, 2, 3};

    /** base 115; the effect starts after the 20th frame */
    int[] CRASH_FRAMES = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    /** base 78; also raises the effect 3 px a step */
    int[] CRASH_EFFECT_FRAMES = {0, 1, 2, 3, 3, 2, 1, 0};

    /** base 43 */
    int[] CHASER_FRAMES = {0, 1, 2, 3};

    /** base 47 */
    int[] TRAIL_FRAMES = {0, 1, 2};

    /** base 73 */
    int[] DUST_FRAMES = {0, 1, 2, 3, 4};

    /** base 113 */
    int[] WIN_FRAMES = {0, 0, 0, 0, 1, 1, 1, 1};

    /** base 231 and 234 */
    int[] ENDING_FRAMES = {0, 0, 0, 1, 1, 1, 2, 2, 2};

    /** base 67 */
    int[] SPARKLE_FRAMES = {0, 1, 2, 3, 4, 5};

    /** base 64 */
    int[] BONUS_ICON_FRAMES = {0, 0, 0, 1, 1, 1};

    /** base 50, 54 and 58 for the three counts; 5 draws nothing */
    int[] COUNTDOWN_FRAMES = {0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 5, 5, 5, 5, 5};

    /** the countdown's place on its way in, in eighths of the screen width; 4 is the centre */
    int[] COUNTDOWN_STEPS = {0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

    /** the start sign's y as it drops; no longer than COUNTDOWN_FRAMES */
    int[] START_SIGN_Y = {0, 6, 12, 18, 24, 30, 36, 42, 48, 54, 60, 60, 60, 60, 60, 60,
        60, 60, 60, 60};

    /** rise a tick, read from the end down to index 1: 28 px */
    int[] JUMP_RISE = {0, 1, 2, 3, 4, 5, 6, 7};

    /** rise a tick, read from the end down to index 1: 55 px */
    int[] HIGH_JUMP_RISE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /** the game-over title drops in and bounces; it rests on the last entry */
    int[] GAME_OVER_BOUNCE = {-60, -48, -36, -24, -12, 0, 6, 0, 3, 0};

    /** the quit question drops in and bounces */
    int[] QUIT_TEXT_BOUNCE = {-30, -20, -10, 0, 4, 0};
}
