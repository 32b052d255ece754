package com.telvivel.screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Custom Canvas game loop:
 * - Manages a Runnable timing loop while keeping LCDUI input behavior
 * - Provides optional timing statistics (FPS/time slice/distribution)
 * - Key '0' toggles frame-time recording; the second press shows the statistics scene
 */
public class GameLoopCanvas extends Canvas
        implements Runnable {

    /**
     * Holds up to 2000 samples, each cast to byte; deltas over 127 ms are kept as 127.
     */
    private byte[] frameTimes;
    private int sampleCount;
    private int statsStartIndex;
    private Scene statsScene;
    private int bucket0To30;
    private int bucket30To60;
    private int bucket60To90;
    private int bucket90To110;
    private int bucket110To120;
    private int bucket120To140;
    private int bucket140To160;
    private int bucket160To180;
    private int bucketOver180;
    private int totalElapsed;
    private long timeSlice = 0L;
    private long workTime = 0L;
    private long frameDelta = 0L;
    private long sleepTime = 0L;
    private Scene scene;
    private boolean hasScene;
    protected boolean paused;
    protected boolean stopped = false;
    protected boolean recording;

    /**
     * Constructs the canvas:
     * - Fullscreen mode
     * - Start paused
     * - Allocate statistics buffer
     */
    public GameLoopCanvas(){
        paused = true;
        hasScene = false;
        setFullScreenMode(true);
        recording = false;
        frameTimes = new byte[2000];
    }

    /**
     * Sets the time slice (frame interval) based on FPS target.
     *
     * @param fps target FPS
     */
    public void setTimeSlice(int fps) {
        // Integer division: 30 fps gives 33 ms, 60 fps gives 16 ms; fps 0 throws
        // ArithmeticException.
        timeSlice = 1000 / fps;
    }

    /**
     * Sets the active scene (gameplay responsibilities are delegated to it):
     * - Pauses game loop
     * - Uses synchronized block
     * - Resumes after switching
     *
     * @param scene active scene
     */
    public void setScene(Scene scene) {
        // run() checks paused only at the top of each iteration, so a tick already under way
        // finishes with the old scene.
        paused = true;
        synchronized(this){
            if(scene != null){
                this.scene = scene;
                hasScene = true;
            }else{
                // A null scene keeps the old reference but hides it from tick, paint and key
                // handlers; the loop still resumes.
                hasScene = false;
            }
        }
        paused = false;
    }

    /**
     * Resumes the game loop.
     */
    public void resume(){
        paused = false;
    }

    /**
     * Returns true if the game loop is paused.
     *
     * @return true if paused
     */
    public boolean isPaused(){
        return paused;
    }

    /**
     * Called each frame (loop-owned update).
     * Gameplay responsibilities are delegated to the active scene.
     *
     * @param interval frame delta in ms
     */
    protected void tick(long interval)
    {
        if(sampleCount < 2000 && recording == true){
            // The stored sample and the added interval are the same value (up to 127), since run()
            // passes frameDelta as the interval.
            frameTimes[sampleCount++] = (byte)Math.min(frameDelta, 127L);
            totalElapsed+=interval;
        }

        if(hasScene)
            scene.update(interval);
    }

    /**
     * Called on repaint (render responsibility is delegated to the active scene).
     */
    protected void paint(Graphics g){
        if(hasScene)
            scene.paint(g);
    }

    /**
     * Called on key press:
     * - '0' starts recording frame times, or stops it and shows the statistics scene
     * - Passes every key to the active scene
     *
     * @param keyCode key code
     */
    protected void keyPressed(int keyCode) {
        switch(keyCode){
            case KEY_NUM0:
                if(recording == false){
                    recording = true;
                }else{
                    recording = false;
                    // The statistics scene is set before the dispatch below, so this same '0'
                    // press also reaches the new scene. With no frame time recorded yet there is
                    // nothing to report.
                    if(totalElapsed > 0){
                        statsScene = buildStatsScene();
                        setScene(statsScene);
                    }
                }
                break;
            default:

        }
        if(hasScene)
            scene.onKeyPressed(keyCode);
    }

    /**
     * Key repeat callback.
     *
     * @param keyCode key code
     */
    protected void keyRepeated(int keyCode) {
        if(hasScene)
            scene.onKeyRepeated(keyCode);
    }

    /**
     * Key released callback.
     *
     * @param keyCode key code
     */
    protected void keyReleased(int keyCode) {
        if(hasScene)
            scene.onKeyReleased(keyCode);
    }

    protected void onIdle(){

    }

    /**
     * Continuous game loop: updates and repaints once per time slice,
     * sleeping at least 3 ms per frame; calls onIdle() while paused.
     */
    public void run(){
        long timeStart = 0L;
        long timeEnd = 0L;
        long timeLast = System.currentTimeMillis();
        workTime = 0L;
        frameDelta = 0L;
        sleepTime = 0L;

        while(!stopped) {
            try{
                if(!paused) {
                    // given time        :|<-----------------timeSlice(20)------------>
                    // expected process :|<-------workTime(10)---->|<---sleepTime(10)--->
                    // real process     :|<------------workTime(25)----------->|<-5->
                    timeStart = System.currentTimeMillis();

                    // The delta passed is the previous frame's start-to-start time; the first tick
                    // gets 0.
                    tick(frameDelta);

                    if(!stopped && isShown()) {
                        repaint();
                    }

                    timeEnd = System.currentTimeMillis();
                    workTime = timeEnd - timeStart;// spent ms
                    sleepTime = timeSlice - workTime;// remaining ms

                    // At least 3 ms of sleep every frame: with a 20 ms slice and 25 ms of work,
                    // the sleep is 3, not -5.
                    if(sleepTime < 3)
                        sleepTime = 3;
                    Thread.sleep(sleepTime);

                    // Measured start to start, so it covers the previous frame's work and sleep.
                    frameDelta = timeStart - timeLast;
                    timeLast = timeStart;
                }else{
                    // While paused the loop does not sleep here; onIdle() is the only
                    // per-iteration hook.
                    onIdle();
                }

            }catch(Exception e) {
                System.out.println(getClass().getName());
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and returns the statistics scene:
     * - FPS approximation
     * - Percentage distribution of frame elapsed time
     * - Resets the counters once the buffer is full
     *
     * @return stats scene
     */
    public Scene buildStatsScene() {
        int index = 0;
        // Bucket bounds are tenths of timeSlice: for 20 ms they are 6, 12, 18, 22, 24, 28, 32 and
        // 36 ms.
        long bound30 = timeSlice * 3L / 10L;
        long bound60 = timeSlice * 6L / 10L;
        long bound90 = timeSlice * 9L / 10L;
        long bound110 = timeSlice * 11L / 10L;
        long bound120 = timeSlice * 12L / 10L;
        long bound140 = timeSlice * 14L / 10L;
        long bound160 = timeSlice * 16L / 10L;
        long bound180 = timeSlice * 18L / 10L;

        // Only samples added since the previous report are counted; the bucket counters keep their
        // earlier totals.
        for(index = statsStartIndex; index < sampleCount; index++){
            if(frameTimes[index] <= bound30)
                bucket0To30++;

            if(frameTimes[index] > bound30 && frameTimes[index] <= bound60)
                bucket30To60++;

            if(frameTimes[index] > bound60 && frameTimes[index] <= bound90)
                bucket60To90++;

            if(frameTimes[index] > bound90 && frameTimes[index] <= bound110)
                bucket90To110++;

            if(frameTimes[index] > bound110 && frameTimes[index] <= bound120)
                bucket110To120++;

            if(frameTimes[index] > bound120 && frameTimes[index] <= bound140)
                bucket120To140++;

            if(frameTimes[index] > bound140 && frameTimes[index] <= bound160)
                bucket140To160++;

            if(frameTimes[index] > bound160 && frameTimes[index] <= bound180)
                bucket160To180++;

            if(frameTimes[index] > bound180)
                bucketOver180++;
        }

        String[] overlayText = new String[11];
        // The shown FPS value is ten times frames per second: 100 samples over 2000 ms give 500.
        // This line and the percentages need recorded frame time (keyPressed checks it), or the
        // division throws ArithmeticException.
        overlayText[0] = new StringBuffer().append("FPS is [").append(sampleCount*10000/totalElapsed).append("]").append(", ").append("Updated [").append(sampleCount).append("]").append("times,").toString();
        overlayText[1] = new StringBuffer().append("Time Slice is [").append(timeSlice).append("]").append("ms").toString();
        overlayText[2] = new StringBuffer().append("( 0%-30%) are ").append(bucket0To30).append(" ~ ").append(bucket0To30*100/sampleCount).append("%").toString();
        overlayText[3] = new StringBuffer().append("(30%-60%) are ").append(bucket30To60).append(" ~ ").append(bucket30To60*100/sampleCount).append("%").toString();
        overlayText[4] = new StringBuffer().append("(60%-90%) are ").append(bucket60To90).append(" ~ ").append(bucket60To90*100/sampleCount).append("%").toString();
        overlayText[5] = new StringBuffer().append("(90%-110%) are ").append(bucket90To110).append(" ~ ").append(bucket90To110*100/sampleCount).append("%").toString();
        overlayText[6] = new StringBuffer().append("(110%-120%) are ").append(bucket110To120).append(" ~ ").append(bucket110To120*100/sampleCount).append("%").toString();
        overlayText[7] = new StringBuffer().append("(120%-140%) are ").append(bucket120To140).append(" ~ ").append(bucket120To140*100/sampleCount).append("%").toString();
        overlayText[8] = new StringBuffer().append("(140%-160%) are ").append(bucket140To160).append(" ~ ").append(bucket140To160*100/sampleCount).append("%").toString();
        overlayText[9] = new StringBuffer().append("(160%-180%) are ").append(bucket160To180).append(" ~ ").append(bucket160To180*100/sampleCount).append("%").toString();
        overlayText[10] = new StringBuffer().append("(>180%) are ").append(bucketOver180).append(" ~ ").append(bucketOver180*100/sampleCount).append("%").toString();

        // Marks where the next report starts counting.
        statsStartIndex = sampleCount;
        // Once the buffer is full, recording stops and sampling restarts at index 0.
        if(sampleCount >= 2000){
            bucket0To30 = 0;
            bucket30To60 = 0;
            bucket60To90 = 0;
            bucket90To110 = 0;
            bucket110To120 = 0;
            bucket120To140 = 0;
            bucket140To160 = 0;
            bucket160To180 = 0;
            bucketOver180 = 0;
            recording = false;
            sampleCount = 0;
            statsStartIndex = 0;
            totalElapsed = 0;
        }

        return new TextScreen("Test Timeslice", overlayText);
    }
}
