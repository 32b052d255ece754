package com.telvivel.screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slideshow screen: displays a series of images for a fixed duration,
 * switching frames at a fixed interval, and leaves to the next screen
 * either after the total time elapses or when the player presses any key.
 */
public class SlideshowScreen implements Scene {

    // Total duration in milliseconds
    private long totalDuration = 0L;

    // Per-frame interval in milliseconds
    private final long frameDuration = 2000L;

    // Remaining time in milliseconds
    private long remainingTime;

    // Frame timer
    private long frameElapsed;

    // If true, exit switches to screen 9; otherwise to screen 2
    private boolean skipToMenu;

    /** Image frames */
    private Image[] frames;
    /** Current frame being displayed */
    private Image currentFrame;
    /** Total number of frames */
    private int frameCount;
    /** Current frame index */
    private int frameIndex = 0;

    private int reservedInt1;
    private int reservedInt2;
    private int reservedInt3;
    private int reservedInt4;

    /**
     * Constructor
     *
     * @param imagePaths array of image file paths (ROM paths)
     * @param skipToMenu if true, leaving the slideshow switches to screen 9, otherwise to screen 2
     */
    public SlideshowScreen(String[] imagePaths, boolean skipToMenu) {
        try{
            if (imagePaths != null) {
                frameCount = imagePaths.length;
                // Total time is one interval per image: 3 paths give 6000 ms, so each image is
                // shown about once before leaving.
                totalDuration = frameDuration * frameCount;
                remainingTime = totalDuration;
                frameElapsed = 0L;
                this.skipToMenu = skipToMenu;

                int i;

                frames = new Image[frameCount];
                for(i=0;i<frameCount;i++) {
                    // An IOException ends the loop, so later slots stay null; update() keeps the
                    // previous image when it reaches a null slot.
                    frames[i] = Image.createImage(imagePaths[i]);
                }
            }else{
                release ();
            }
        } catch(IOException ex){
            System.out.println(getClass().getName());
            ex.printStackTrace();
        }
        // The first image stays up until frameElapsed first reaches frameDuration. Without paths
        // there is no image.
        if (frameCount > 0) currentFrame = frames[0];
    }

    /**
     * Updates the slideshow state based on elapsed time
     *
     * @param deltaMs elapsed milliseconds since last update
     */
    public void update(long deltaMs) {

        // Decrement remaining duration
        remainingTime -= deltaMs;
        // Advance frame timer
        frameElapsed += deltaMs;

        // Advance to next frame when interval elapses
        if (frameElapsed >= frameDuration){
            frameIndex++;
            // Wrapping to 0 only matters if updates continue past totalDuration.
            if (frameIndex >= frameCount) frameIndex = 0;

            if(frames[frameIndex]!=null){
                currentFrame = frames[frameIndex];
            }

            // Reset frame timer
            frameElapsed = 0L;
        }

        // When the full duration elapses, leave the slideshow
        if (remainingTime <= 0L){
            // Time-out, key press and key repeat all leave through release().
            release ();
        }
    }

    /**
     * Renders the slideshow frame
     *
     * @param g graphics context
     */
    public void paint(Graphics g) {
        // Fill background with white
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, ScreenLayout.WIDTH, ScreenLayout.HEIGHT);

        if (currentFrame != null) g.drawImage(currentFrame,ScreenLayout.CENTER_X, ScreenLayout.CENTER_Y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Any key: jump to the next screen
     */
    public void onKeyPressed(int keyCode) {
        release ();
    }

    /**
     * Key repeat events are treated as pressed
     */
    public void onKeyRepeated(int keyCode) {
        release ();
    }

    /**
     * Unused
     */
    public void onKeyReleased(int keyCode) {
    }

    /**
     * Unused
     */
    public void onEnter() {
    }

    public void release (){
        // Image references are dropped before the switch; skipToMenu picks screen 9, otherwise
        // screen 2.
        frames = null;
        currentFrame = null;
        if(skipToMenu) {
            GameMain.instance.switchScreen(9);
        } else {
            GameMain.instance.switchScreen(2);
        }
    }
}
