package com.telvivel.screen;

import com.telvivel.screen.util.ImageLoader;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu scene:
 * - Renders background and animated selector item
 * - Supports simple 2-level navigation (main list + submenu)
 * - Converts menu actions into global screen switches via GameMain
 */
public class MainMenu implements
        Scene{

    /**
     * Background art image.
     */
    private Image background;

    /**
     * Currently selected index in activeFrames.
     */
    private int selectedIndex;

    /**
     * Pending selection queued for execution.
     */
    private int pendingAction;

    /**
     * Vertical bob offset for selector animation.
     */
    private int bobOffset;

    /**
     * Animation tick counter for bob offset.
     */
    private int animTick;

    /**
     * Images for main menu items.
     */
    private Image[] mainItemFrames;

    /**
     * Images for submenu items.
     */
    private Image[] submenuFrames;

    private final int INDEX_FIRST = 0;

    private final int INDEX_SECOND = 1;

    /**
     * Current menu level : 0 => main list; 1 => submenu.
     */
    private int menuLevel;

    /**
     * Currently active frames array (mainItemFrames or submenuFrames).
     */
    private Image[] activeFrames;

    /**
     * Input flags queued by key handlers and consumed in update().
     */
    private boolean moveUp;
    private boolean moveDown;
    private boolean fire;

    /**
     * Red text color (unused).
     */
    private final int TEXT_COLOR_RED = 0xFF0000;

    /**
     * Red highlight color (unused).
     */
    private final int HIGHLIGHT_COLOR_RED = 0xFF0000;

    /**
     * Creates the main menu:
     * - Loads background (or fallback solid)
     * - Loads menu images from /menu.bin via ImageLoader
     * - Initializes main menu state and selector position
     *
     * @param backgroundPath resource path for background image (may be null)
     */
    public MainMenu(String backgroundPath) {

        try{
            if( backgroundPath!=null ){
                background = Image.createImage(backgroundPath);
            }else{
                // Fallback background: black fill with a 4-pixel blue border made of nested
                // rectangles.
                background = Image.createImage( ScreenLayout.WIDTH, ScreenLayout.HEIGHT );
                Graphics g2D = background.getGraphics();
                g2D.setColor(0x000000);
                g2D.fillRect(0, 0, ScreenLayout.WIDTH, ScreenLayout.HEIGHT);

                g2D.setColor(0x0000FF);
                for(int i=0;i<4;i++)
                    g2D.drawRect(i, i, ScreenLayout.WIDTH-i*2, ScreenLayout.HEIGHT-(i*2));
            }

        } catch(IOException ex){
            System.out.println(getClass().getName());
            ex.printStackTrace();
        }

        // Load menu image array
        try{
            // If any load throws, the remaining slots stay null and the main list below copies
            // those nulls.
            submenuFrames = new Image[6];// 6 images
            for(int i = submenuFrames.length -1;i>0;i--){

                submenuFrames[i] = ImageLoader.readImage("/menu.bin",false);
            }
            submenuFrames[0] = ImageLoader.readImage("/menu.bin",true);
        }catch(Exception e){
            System.out.println("Load menu image err!");
        }

        // Main list uses submenu entries 0, 2, 3, 4 and 5
        mainItemFrames = new Image[5];
        // The main list leaves out submenu entry 1.
        mainItemFrames[INDEX_FIRST] = submenuFrames[0];
        mainItemFrames[INDEX_SECOND] = submenuFrames[2];
        mainItemFrames[2] = submenuFrames[3];
        mainItemFrames[3] = submenuFrames[4];
        mainItemFrames[4] = submenuFrames[5];

        // Initial state
        selectedIndex = 0;
        pendingAction = -1;
        menuLevel = 0;
        activeFrames = mainItemFrames;
        fire = false;
        moveDown = false;
        moveUp = false;
    }

    public void onEnter() {
    }

    /**
     * Unused callback.
     */
    public void onResume() {

    }

    /**
     * Switches to submenu list:
     * - Sets menu level
     * - Swaps active frames
     * - Selects entry 1
     */
    public void openSubmenu() {
        menuLevel = 1;
        activeFrames = submenuFrames;
        selectedIndex = 1;
    }

    /**
     * Returns to main list:
     * - Sets menu level back
     * - Swaps active frames
     */
    public void closeSubmenu() {
        menuLevel = 0;
        activeFrames = mainItemFrames;
    }

    /**
     * Updates input state machine and executes pending actions:
     * - Handles selection movement based on queued input flags
     * - Queues the selected index as pendingAction on fire
     * - Executes global transitions and loads corresponding scenes
     *
     * @param deltaMs elapsed ms (unused)
     */
    public void update(long deltaMs) {
        if(pendingAction < 0){
            if(moveUp){
                // Selection wraps: up from 0 goes to the last entry, down from the last goes to 0.
                selectedIndex = selectedIndex <= 0 ? activeFrames.length -1 : selectedIndex -1;
            }
            if(moveDown){
                selectedIndex = selectedIndex >= activeFrames.length -1 ? 0 : selectedIndex +1;
            }
            if(fire){
                pendingAction = selectedIndex;
            }
        }
        // Flags are cleared on every update, so presses made while an action is pending are
        // dropped.
        fire = false;
        moveDown = false;
        moveUp = false;

        GameMain game = GameMain.instance;
        // On the main list, items 1..4 shift to actions 2..5 while item 0 stays action 0; main
        // item 1 thus opens screen 6, and only the submenu reaches action 1.
        if(menuLevel == 0 && pendingAction > 0){//main
            pendingAction +=1;
        }
        // Every case resets pendingAction to -1, so each action runs once per fire.
        switch(pendingAction){
            case 0:
                selectedIndex = 1;
                pendingAction = -1;
                game.switchScreen(3);
                // Cases 0 and 1 drop the image references after requesting the switch; cases 2 to
                // 5 keep them.
                background = null;
                mainItemFrames = null;
                submenuFrames = null;
                activeFrames = null;
                break;

            case 1:
                pendingAction = -1;
                game.switchScreen(4);
                background = null;
                mainItemFrames = null;
                submenuFrames = null;
                activeFrames = null;
                break;

            case 2:
                pendingAction = -1;
                game.switchScreen(6);
                break;

            case 3:
                pendingAction = -1;
                game.switchScreen(5);
                break;

            case 4:
                pendingAction = -1;
                game.switchScreen(8);
                break;

            case 5:
                pendingAction = -1;
                // Sound is stopped before switching to screen 10.
                SoundManager.getInstance().stopAll();
                game.switchScreen(10);
                break;
        }
    }

    /**
     * Renders the main menu:
     * - Clears screen
     * - Draws background centered
     * - Renders selector item and advances vertical bob animation
     *
     * @param g graphics context
     */
    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenLayout.WIDTH, ScreenLayout.HEIGHT);

        // Draw background centered
        g.drawImage(background, ScreenLayout.CENTER_X, ScreenLayout.CENTER_Y, Graphics.HCENTER | Graphics.VCENTER);

        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));

        final int selectorX = ScreenLayout.CENTER_X;
        // The selector sits one third down the background, shifted by the bob offset.
        final int selectorY = ScreenLayout.CENTER_Y+background.getHeight()/3 + bobOffset;
        g.drawImage( activeFrames[selectedIndex], selectorX, selectorY, Graphics.TOP | Graphics.HCENTER );

        // Simple vertical bob animation
        ++animTick;
        final int bobIntervalTicks = 8;
        // Every 8 paints the offset steps by 2 and 4 wraps to 0, so it alternates between 0 and 2.
        if(animTick%bobIntervalTicks==0){
            bobOffset += 2;
            final int maxBobOffset = 3;
            if(bobOffset > maxBobOffset)
                bobOffset = 0;

            // The reset is checked only on multiples of 8, so the counter returns to 0 at 1008.
            if(animTick>1000)// wrap the tick counter
                animTick = 0;
        }
    }

    /**
     * Key press handling:
     * - Queues movement/execute flags based on LCDUI game action
     * - Uses GameMain.canvas.getGameAction(keyCode)
     *
     * @param keyCode key code
     */
    public void onKeyPressed(int keyCode) {
        // LEFT acts as UP and RIGHT as DOWN; each press clears the other flags, so only the last
        // press before update() counts.
        int gameAction = GameMain.canvas.getGameAction(keyCode);
        switch(gameAction){
            case Canvas.UP:
            case Canvas.LEFT:
                moveUp = true;
                moveDown = false;
                fire = false;
                break;

            case Canvas.RIGHT:
            case Canvas.DOWN:
                moveUp = false;
                moveDown = true;
                fire = false;
                break;

            case Canvas.FIRE:
                moveUp = false;
                moveDown = false;
                fire = true;
                break;
        }
    }

    /**
     * Key repeat callback.
     *
     * @param keyCode key code
     */
    public void onKeyRepeated(int keyCode) {
    }

    /**
     * Key release callback.
     *
     * @param keyCode key code
     */
    public void onKeyReleased(int keyCode) {
    }

    /**
     * Switches to screen 9.
     */
    protected void startGame() {
        GameMain game = GameMain.instance;
        game.switchScreen(9);
    }

    /**
     * Exit hook (unused).
     */
    public void onExit() {
    }
}
