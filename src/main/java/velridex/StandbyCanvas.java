/*
 * showNotify starts a new thread from step 0, lit. That thread sleeps for each step's time and
 * then calls nextStep, which moves on and repaints. hideNotify clears blinker, so the running
 * thread ends after its current sleep without changing the light again.
 */
package velridex;

/**
 * A blinking light. pattern holds the times in ms of each step, on and off in turn, starting with
 * on; it repeats from the start. The blinking thread runs only while the canvas is shown.
 */
public class StandbyCanvas extends FlashlightCanvas implements Runnable {

    /**
     * A short flash every two seconds.
     */
    protected int[] pattern = {200, 1800};
    protected int step;

    /**
     * The loop ends once hideNotify clears the field or showNotify replaces it.
     */
    private volatile Thread blinker;

    protected void showNotify() {
        step = 0;
        lightOn = true;
        blinker = new Thread(this);
        blinker.start();
    }

    protected void hideNotify() {
        blinker = null;
        lightOn = false;
    }

    public void run() {
        Thread thread = Thread.currentThread();
        while (blinker == thread) {
            try {
                // An interrupt only ends the sleep early; the loop goes on as long as this thread
                // is still blinker.
                Thread.sleep(pattern[step]);
            } catch (InterruptedException e) {
            }
            // Checked again after the sleep, so a thread that was stopped or replaced meanwhile
            // never changes the light.
            if (blinker == thread) {
                nextStep();
            }
        }
    }

    /**
     * Moves to the next step of the pattern: even steps light the screen, odd steps darken it.
     */
    void nextStep() {
        // With the default {200, 1800}, step 0 is lit for 200 ms and step 1 is dark for 1800 ms,
        // then the step wraps back to 0.
        step = (step + 1) % pattern.length;
        lightOn = step % 2 == 0;
        repaint();
    }
}
