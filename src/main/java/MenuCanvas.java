/*
 * Shows the game's full-screen main menu and turns key presses into calls on SpaceShooterApp. Each
 * time the canvas is shown, showNotify resets the intro timer, decides whether Resume is offered
 * and starts a thread that requests a repaint every 50 ms. Every paint ticks the timer and frame
 * counters, which drive the fade-in, the slide-in and the wobble of the selected row. hideNotify
 * clears the thread field, which ends that loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements Runnable, CommandListener { 
  
  /** Width of the menu area. */
  private int w;
  
  /** Height of the menu area. */
  private int h;
  
  /** Controls animation when switching screens. */
  private int timer;
  
  /** Paint counter, drives the wave effect on the selected menu item. */
  private int frame;
  
  /** Index of the selected menu item. */
  private int selected;
  
  static final Command okCommand = new Command("OK", Command.ITEM, 0);
  static final Command cancelCommand = new Command("Cancel", Command.ITEM, 0);
    
  /** Sequence of possible menu items. */
  private String[] items = {
    "Resume", "New Game", "High Score", "Quit"
  };
  
  /** Whether there is a game to return to and the Resume option to select. */
  private boolean canResume;
  
  /**
   * Sequence of horizontal offsets for the selected menu item. Used to generate 
   * the 'water' effect. 
   */
  private int[] wave = {
    0, -1, -2, -2, -1, 0, 1, 2, 2, 1
  };
  
  /** Thread controlling the menu. */
  private volatile Thread thread;
  
  private BitmapFont font;

  public MenuCanvas() {
    canResume = false;
    selected = 1;
    setFullScreenMode(true);
    setCommandListener(this);
    w = getWidth();
    h = getHeight();
  }
  
  protected final void paint(final Graphics g) {
    if (timer > 0) {
      // Each paint lowers timer until it reaches 0, so the intro lasts 30 paints.
      timer--;
    }
    frame++;
    // Clear the background.
    g.setColor(0x00000000);
    g.fillRect(0, 0, w, h);
    
    g.drawImage(Assets.titleImage, w / 2, 0, Graphics.TOP | Graphics.HCENTER);
    
    // Background colours of unselected and selected items.
    int[] colour = new int[]{ 0x00, 0x20, 0x00 };
    int[] selectedColour = new int[]{ 0x00, 0x80, 0x00 };

    // Rows start below the title image, or a third of the way down the screen if that is lower.
    int offY = Math.max(Assets.titleImage.getHeight(), h / 3);

    // Rows keep their index-based position, so when Resume is hidden the slot for row 0 is left
    // empty.
    for (int i = (canResume ? 0 : 1); i < items.length; i++) {
      
      if (i == selected) {
        // Each channel is scaled by (1 - timer/30); shift binds after subtraction, so each
        // difference is shifted whole. With timer 15 the green is 0x80 - 0x80*15/30 = 0x40, and at
        // timer 0 it is the full 0x80.
        g.setColor((selectedColour[0] - selectedColour[0] * timer / 30 << 16)
                 + (selectedColour[1] - selectedColour[1] * timer / 30 << 8)
                 + (selectedColour[2] - selectedColour[2] * timer / 30));
        // Rows are spaced font height + 6 apart, with a band 4 pixels taller than the font and
        // text 2 pixels below its top.
        g.fillRect(0, offY + (font.getHeight() + 6) * i, w, font.getHeight() + 4);
        
        // Lower rows start further left and slide in: with timer 10, row 2 is 30 pixels off
        // centre. The wave only applies once the intro is over.
        font.drawString(g, items[i], w / 2 - timer * (i + 1)
                + (timer == 0 ? wave[frame % wave.length] : 0),
                offY + (font.getHeight() + 6) * i + 2, Graphics.TOP | Graphics.HCENTER);
      } else {
        g.setColor((colour[0] - colour[0] * timer / 30 << 16)
                + (colour[1] - colour[1] * timer / 30 << 8)
                + (colour[2] - colour[2] * timer / 30));
        g.fillRect(0, offY + (font.getHeight() + 6) * i, w, font.getHeight() + 4);
        
        font.drawString(g, items[i], w / 2 - timer * (i + 1),
                offY + (font.getHeight() + 6) * i + 2, Graphics.TOP | Graphics.HCENTER);
      }
      
    }
  }
  
  public final void run() {
    // Ends once hideNotify or a later showNotify replaces the thread field.
    while (thread == Thread.currentThread()) {
      repaint();
      try {
        Thread.currentThread();
        Thread.sleep(50); // 50ms == 20Hz
      } catch (InterruptedException e) { }
    }
  }

  protected final void keyPressed(final int keyCode) {
    // Soft keys act like OK and Cancel, and the same key is then still checked for game actions.
    if (keyCode == GameScreen.leftSoftKey) {
      commandAction(okCommand, null);
    } else if (keyCode == GameScreen.rightSoftKey) {
      commandAction(cancelCommand, null);
    }
    if (getGameAction(keyCode) == UP) {
      selected--;
      // Wraps from the first visible row to Quit; DOWN wraps the other way.
      if (selected < (canResume ? 0 : 1)) {
        selected = items.length - 1;
      }
    }
    if (getGameAction(keyCode) == DOWN) {
      selected++;
      if (selected >= items.length) {
        selected = (canResume ? 0 : 1);
      }
    }
    if (getGameAction(keyCode) == FIRE) {
      commandAction(okCommand, null);
    }
  }

  public final void commandAction(final Command c, final Displayable s) {
    if (c == okCommand) {
      switch (selected) {
        case 0:
          SpaceShooterApp.resumeGame();
          break;
        case 1:
          SpaceShooterApp.newGame();
          break;
        case 2:
          SpaceShooterApp.showHighScores();
          break;
        case 3:
          SpaceShooterApp.quit();
          break;
      }
    } else if (c == cancelCommand) {
      // Cancel only moves the highlight to Quit; OK is still needed to leave.
      selected = 3;
    }
    return;
  }

  protected final void hideNotify() {
    thread = null;
  }

  protected final void showNotify() {
    setFullScreenMode(true);
    // The intro replays every time the menu is shown.
    timer = 30;
    frame = 0;
    font = Assets.font;
    canResume = SpaceShooterApp.isGameInProgress();
    if (canResume) {
      selected = 0;
    } else {
      // Moves the selection off Resume, which is hidden when no game is in progress.
      if (selected == 0) {
        selected = 1;
      }
    }
    // Any earlier thread exits its loop, since the field no longer refers to it.
    thread = new Thread(this);
    thread.start();
  }
  
}
