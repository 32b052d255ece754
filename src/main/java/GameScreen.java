/*
 * Runs the shooter's main loop on its own thread. Each frame it polls the movement keys, applies
 * level changes and respawns requested by key events, advances shots, enemies and effects, paints
 * the layers and HUD, and sleeps to hold about a 50 ms frame. An int state decides what updates
 * and which message box shows. keyPressed runs on the event thread and only sets flags or state,
 * so the loop does the level rebuilding. Showing the canvas starts the thread, and hiding it saves
 * or deletes the game and stops the loop.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * DELAY is the frame budget in ms; LEVEL_BLINK_DELAY is counted down in the loop's 30 ms steps
     * and serves both as the key-lock length and as the gap between player shots.
     */
    private static final int DELAY = 50, LEVEL_BLINK_DELAY = 300;
    /**
     * SCROLL_SPEED is the player's vertical pixels per frame after a reset; CAMERA_SPEED is the
     * sideways step for each frame a direction key is held.
     */
    private static final int SCROLL_SPEED = -1, CAMERA_SPEED = 6;
    
    private static final int ST_PAUSED = 1, ST_RUNNING = 2, ST_DYING = 3,
        ST_GAME_OVER = 4, ST_CLEARING = 5, ST_LEVEL_FINISHED = 6,
        ST_GAME_FINISHED = 7;
    
    int state;
    
    int canvasWidth, viewHeight, viewWidth, playHeight, viewY,
        frameCount,
        /**
         * How much time is left until the player can fire again.
         */
        cooldown,
        /**
         * How much time is left during which key presses are ignored, to
         * prevent accidentally skipping a message.
         */
        keyLockTicks;
    
    PlayerShip player;
    Graphics screenGraphics;
    
    LayerManager backgroundLayer, effectLayer, enemyLayer,
        playerShotLayer, enemyShotLayer;
    GameState gameState;
    
    /**
     * Volatile because hideNotify clears it from another thread; the loop exits once it no longer
     * matches the thread running it.
     */
    volatile Thread gameThread;
    
    BitmapFont font;
    
    /**
     * Set by keyPressed on the event thread and cleared by the loop after it has done the rebuild.
     */
    boolean levelAdvancing, respawning;
    
    /**
     * Key codes set by detectSoftKeys; they stay 0 if no soft key is found.
     */
    public static int leftSoftKey, rightSoftKey;
    
    public GameScreen() {
        super(false);
        
        detectSoftKeys();
        
        setFullScreenMode(true);
        try {
            font = BitmapFont.load("/font_big.png", 8, 0);
        } catch (Exception ex) {}
        
        screenGraphics = getGraphics();
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
        
        canvasWidth = getWidth();
        viewWidth = canvasWidth;
        // The play view is at most 176 pixels wide and 240 high, and its bottom 22 rows are given
        // to the HUD.
        if(viewWidth > 176)
            viewWidth = 176;
        viewHeight = Math.min(getHeight(), 240);
        playHeight = viewHeight - 22;
        
        frameCount = 0;
        levelAdvancing = false;
        
        // startGame sets up level 1; the screen then waits in game over unless a save loads, in
        // which case the saved level is rebuilt and play resumes.
        startGame();
        setState(ST_GAME_OVER);
        if(gameState.loadGame()) {
            loadLevel(gameState.level);
            setState(ST_RUNNING);
        }
    }
    
    public final void run() {
        // Assigning a new thread in showNotify, or null in hideNotify, ends this loop at the next
        // check.
        while(gameThread == Thread.currentThread()) {
            long t = System.currentTimeMillis();
            
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, getWidth(), getHeight());
            
            handleInput();
            screenGraphics.setColor(0xffffff);
            frameCount++;
            // Once no enemy is ahead of the player, an empty wave included, the level starts
            // clearing.
            if(isSafeToSpawn() && state != ST_LEVEL_FINISHED)
                setState(ST_CLEARING);
            if(levelAdvancing) {
                advanceLevel();
                
                if(state != ST_GAME_FINISHED) {
                    setState(ST_PAUSED);
                    setState(ST_RUNNING);
                    // Holds off the first shot of the new level for 300 ms.
                    cooldown = LEVEL_BLINK_DELAY;
                }
                levelAdvancing = false;
            }
            // After a life is lost the level is rebuilt here too, not on the key's thread.
            if(respawning) {
                loadLevel(gameState.level);
                player.respawn();
                respawning = false;
            }
            // Updates always use a fixed 30 ms step, whatever the real frame time was.
            updateWorld(30);
            
            paintWorld();
            
            if(state == ST_LEVEL_FINISHED) {
                drawMessageBox(screenGraphics, new String[]{
                    "Level Complete", "Press any key"
                });
            } else if(state == ST_PAUSED) {
                drawMessageBox(screenGraphics, new String[]{
                    "Game Paused", "Press any key"
                });
            } else if(state == ST_DYING) {
                drawMessageBox(screenGraphics, new String[]{
                    "Life Lost", "Press any key"
                });
            } else if(state == ST_GAME_OVER) {
                drawMessageBox(screenGraphics, new String[]{
                    "Game Over!", "Score: " + gameState.score + "p"
                });
            } else if(state == ST_GAME_FINISHED) {
                drawMessageBox(screenGraphics, new String[]{
                    "Game Finished!", "Score: " + gameState.score + "p"
                });
            } else if(state == ST_RUNNING)
                firePlayerShot();
            
            flushGraphics();
            
            t = System.currentTimeMillis() - t;
            
            try {
                Thread.currentThread().yield();
                if(state == ST_RUNNING) {
                    // Sleeps what is left of the 50 ms budget, but at least 1 ms: a 20 ms frame
                    // sleeps 30 ms.
                    Thread.currentThread().sleep(Math.max(DELAY-t, 1L));
                } else if(state == ST_CLEARING || state == ST_LEVEL_FINISHED) {
                    // The short sleep makes the fly-out at the end of a level play faster.
                    Thread.currentThread().sleep(10L);
                } else {
                    Thread.currentThread().sleep(DELAY);
                }
            } catch(InterruptedException ex) {}
        }
    }
    
    private void updateWorld(int delta_t) {
        // The key lock counts down even while paused, so message boxes unlock on time.
        if(keyLockTicks > 0)
            keyLockTicks -= delta_t;
        if(state == ST_PAUSED || state == ST_GAME_FINISHED) return;
        
        player.scroll();
        if(state == ST_RUNNING) {
            // The camera follows the player so that the ship's bottom edge sits on the bottom of
            // the play area; all five layers share this window.
            viewY = player.getY() + player.getHeight() - playHeight;
            backgroundLayer.setViewWindow(0, viewY, viewWidth, playHeight);
            playerShotLayer.setViewWindow(0, viewY, viewWidth, playHeight);
            enemyShotLayer.setViewWindow(0, viewY, viewWidth, playHeight);
            enemyLayer.setViewWindow(0, viewY, viewWidth, playHeight);
            effectLayer.setViewWindow(0, viewY, viewWidth, playHeight);
        } else if(state == ST_CLEARING) {
            // Each clearing frame adds 1 to the upward speed (-1, -2, -3, ...) while the camera
            // stays put, so the ship accelerates off the top.
            player.setScrollSpeed(player.getScrollSpeed() - 1);
            // The level counts as finished only once the ship is wholly above the last view
            // window.
            if(player.getY() + player.getHeight() < viewY) {
                // Wait for input
                setState(ST_LEVEL_FINISHED);
            }
        }
        
        if(cooldown >= 0)
            cooldown -= delta_t;
        
        resolveCollisions(delta_t);
        
        updateEnemies(delta_t);
        
        updateEffects(delta_t);
    }
    
    private void resolveCollisions(int delta_t) {
        // Backwards, so that removing a shot skips none of the others.
        for(int i = playerShotLayer.getSize() - 1; i >= 0; i--) {
            Projectile b = (Projectile)playerShotLayer.getLayerAt(i);
            b.advance(delta_t);
            
            for(int j = 0; j < enemyLayer.getSize(); j++) {
                Ship e = (Ship)enemyLayer.getLayerAt(j);
                boolean hit = b.collidesWith(e, false);
                if(hit) {
                    b.hitEnemy(e);
                    playerShotLayer.remove(b);
                }
                
                // Death is checked right after the hit, so the kill is scored once and the enemy
                // leaves the layer in the same frame.
                if(e.isDead()) {
                    enemyLayer.remove(e);
                    effectLayer.append(new Explosion(e.getX(), e.getY()));
                    gameState.score += e.getPoints();
                }
                // A shot is spent on the first enemy it hits.
                if(hit) break;
            }
            // Player shots also vanish once they leave the view; enemy shots below end only by
            // lifetime or by a hit.
            if(b.isExpired() || !overlapsView(b)) {
                playerShotLayer.remove(b);
            }
        }
        
        for(int i = enemyShotLayer.getSize() - 1; i >= 0; i--) {
            Projectile b = (Projectile)enemyShotLayer.getLayerAt(i);
            b.advance(delta_t);
            
            if(b.collidesWith(player, false)) {
                b.hitPlayer(player);
                enemyShotLayer.remove(b);
            }
            
            if(b.isExpired()) {
                enemyShotLayer.remove(b);
            }
        }
        
        // The state guard makes the explosion and the switch to dying happen once per death.
        if(player.isDead() && state != ST_DYING && state != ST_GAME_OVER) {
            effectLayer.append(player.createExplosion());
            setState(ST_DYING);
        }
    }
    
    private void updateEnemies(int delta_t) {
        for(int i = 0; i < enemyLayer.getSize(); i++) {
            Ship e = (Ship)enemyLayer.getLayerAt(i);
            e.update(delta_t);
            
            // Only shooter ships fully in view are matched to the player's scroll speed, so they
            // keep pace with the camera.
            if(insideView(e)) {
                if(e instanceof ShooterShip)
                    e.setSpeed(player.getScrollSpeed());
            }
            
            if(e.tryFire()) {
                // An enemy may decide to fire while off screen, but its shot is created only when
                // it overlaps the view.
                if(overlapsView(e))
                    enemyShotLayer.append(e.createShot());
            }
            
            // Ramming costs the player the enemy's tier in health and removes the enemy, whatever
            // its own health.
            if(e.collidesWith(player, false)) {
                player.takeDamage(e.getTier());
                enemyLayer.remove(e);
                effectLayer.append(e.createEffect());
            }
        }
    }
    
    private void updateEffects(int delta_t) {
        for(int i = 0; i < effectLayer.getSize(); i++) {
            Effect effect = (Effect)effectLayer.getLayerAt(i);
            if(effect.isLastFrame()) effectLayer.remove(effect);
            effect.update();
        }
    }
    
    private void paintWorld() {
        // Centres the view on the canvas: a 240-pixel-wide canvas with a 176-pixel view gives
        // drawingX 32.
        int drawingX = (getWidth() - viewWidth) / 2,
            drawingY = (getHeight() - viewHeight) / 2;

        // Later layers paint over earlier ones, so effects end up on top and the background lies
        // underneath.
        backgroundLayer.paint(screenGraphics, drawingX, drawingY);
        playerShotLayer.paint(screenGraphics, drawingX, drawingY);
        enemyShotLayer.paint(screenGraphics, drawingX, drawingY);
        enemyLayer.paint(screenGraphics, drawingX, drawingY);
        effectLayer.paint(screenGraphics, drawingX, drawingY);
        
        screenGraphics.setColor(0x00ff00);
        // The green frame sits one pixel outside the view on every side.
        screenGraphics.drawRect(drawingX-1, drawingY-1, viewWidth+1,
            viewHeight+1);
        
        gameState.paintHud(screenGraphics, drawingX, drawingY + playHeight,
            viewWidth, viewHeight - playHeight);
    }
    
    private void drawMessageBox(Graphics g, String[] lines) {
        // Two lines of a 16-pixel font give a 42-pixel box, centred within the view height.
        int boxHeight = 10 + font.getHeight()*lines.length;
        int boxTop = (viewHeight - boxHeight) / 2;
        
        g.setColor(0x008800);
        // Horizontally the box spans the whole canvas less 10 pixels on each side, not just the
        // view.
        g.fillRect(10, boxTop, canvasWidth - 20, boxHeight);
        g.setColor(0x00ff00);
        g.drawRect(10, boxTop, canvasWidth - 20, boxHeight);
        
        for(int i = 0; i < lines.length; i++)
            font.drawString(g, lines[i], canvasWidth/2,
                boxTop + 5 + i*font.getHeight(), Graphics.HCENTER | Graphics.TOP);
    }
    
    private void handleInput() {
        // Movement is polled every frame rather than handled in keyPressed, so holding a key keeps
        // the ship moving.
        int keys = getKeyStates();
        
        if((keys & RIGHT_PRESSED) != 0) {
            if(player.getX() + player.getWidth() < viewWidth)
                player.move(CAMERA_SPEED, 0);
        }
        
        if((keys & LEFT_PRESSED) != 0) {
            if(player.getX() > 0)
                player.move(-CAMERA_SPEED, 0);
        }
    }
    
    protected final void keyPressed(int i) {
        // The right soft key opens the menu from any state.
        if(i == rightSoftKey) {
            SpaceShooterApp.showMenu();
            return;
        }
        
        if(state == ST_PAUSED) {
            setState(ST_RUNNING);
            cooldown = LEVEL_BLINK_DELAY;
            return;
        }
        
        // The lock stops a press made just as a message appears from dismissing it.
        if(keyLockTicks > 0) return;
        
        if(state == ST_LEVEL_FINISHED) {
            // Only sets a flag; the loop thread loads the next level.
            levelAdvancing = true;
            cooldown = LEVEL_BLINK_DELAY;
            return;
        }
        if(state == ST_GAME_FINISHED) {
            setState(ST_GAME_OVER);
            SpaceShooterApp.endGame();
            return;
        }
        if(state == ST_GAME_OVER) {
            SpaceShooterApp.endGame();
            return;
        }
        // The respawning check stops a second press made before the loop runs from taking another
        // life. Starting with one life, the first death leaves 0 and respawns; the next takes
        // lives to -1 and ends the game.
        if(state == ST_DYING && !respawning) {
            gameState.lives--;
            if(gameState.lives < 0) {
                setState(ST_GAME_OVER);
                return;
            }
            
            // The loop rebuilds the current level from scratch before health and visibility are
            // restored.
            respawning = true;
            return;
        }
    }
    
    private void firePlayerShot() {
        // With 30 ms steps, a 300 ms cooldown fires a shot every 10 frames while running.
        if(cooldown <= 0) {
            cooldown = LEVEL_BLINK_DELAY;
            playerShotLayer.append(player.createShot());
        }
    }
    
    /**
     * True when any part of the sprite lies within the camera's vertical span.
     */
    private boolean overlapsView(Sprite e) {
        if(e.getY() + e.getHeight() > viewY
           && e.getY() < viewY + playHeight)
            return true;
        return false;
    }
    
    /**
     * True only when the sprite lies wholly within that span, edges excluded.
     */
    private boolean insideView(Sprite e) {
        if(e.getY() > viewY
           && e.getY() + e.getHeight() < viewY + playHeight)
            return true;
        return false;
    }
    
    private boolean isSafeToSpawn() {
        if(state == ST_DYING || state == ST_GAME_OVER) return false;
        
        for(int i = 0; i < enemyLayer.getSize(); i++) {
            Ship e = (Ship)enemyLayer.getLayerAt(i);
            // The player moves toward smaller y, so an enemy whose y is less than the player's y
            // plus 40 is still ahead or alongside.
            if(e.getY() < player.getY() + 40)
                return false;
        }
        return true;
    }
    
    public final int getScore() {
        return gameState.score;
    }
    
    public final boolean isPlaying() {
        return state != ST_GAME_OVER && state != ST_GAME_FINISHED;
    }
    
    public final void startGame() {
        setState(ST_PAUSED);
        
        player = new PlayerShip();
        initLayers();
        
        gameState = new GameState(player);
        
        loadLevel(1);
    }
    
    private void advanceLevel() {
        gameState.level++;
        loadLevel(gameState.level);
    }
    
    private void resetPlayer() {
        player.setScrollSpeed(SCROLL_SPEED);
        player.setAnimState(PlayerShip.ANIM_SPAWN);
        // Centred horizontally, with its bottom on the bottom of the play area, in layer
        // coordinates.
        player.setPosition((viewWidth - player.getWidth()) / 2,
            playHeight - player.getHeight());
        
        setState(ST_RUNNING);
    }
    
    private void initLayers() {
        backgroundLayer = new LayerManager();
        effectLayer = new LayerManager();
        enemyLayer = new LayerManager();
        playerShotLayer = new LayerManager();
        enemyShotLayer = new LayerManager();
        backgroundLayer.setViewWindow(0, 0, viewWidth, playHeight);
        // A 3x100 grid of 64-pixel tiles is 192 wide and 6400 tall; indices 1 to 4 pick the tiles,
        // since TiledLayer treats 0 as empty.
        TiledLayer t = new TiledLayer(3, 100, Assets.spaceImage,
            64, 64);
        Random random = new Random();
        for(int j = 0; j < 100; j++) {
            for(int i = 0; i < 3; i++)
                t.setCell(i, j, Math.abs(random.nextInt()) % 4 + 1);
        }
        // Moves the strip up so its bottom row meets the bottom of the play area: with playHeight
        // 218 it sits at y -6182.
        t.move(0, -100*t.getCellHeight() + playHeight);
        
        // The player is appended first so it is painted above the background
        backgroundLayer.append(player);
        backgroundLayer.append(t);
    }
    
    private void loadLevel(int id) {
        // New managers drop every enemy, shot and effect left from the previous level.
        initLayers();
        resetPlayer();
        LevelGenerator.addWave(id, enemyLayer);
    }
    
    private void setState(int newState) {
        // Game finished is sticky: only paused may replace it.
        if(state == ST_GAME_FINISHED && newState != ST_PAUSED)
            return;
        
        // Entering a message state locks keys for 300 ms, ten 30 ms updates, unless a lock is
        // already counting down.
        if((newState == ST_DYING || newState == ST_LEVEL_FINISHED
            || newState == ST_GAME_FINISHED) && keyLockTicks <= 0)
            keyLockTicks = LEVEL_BLINK_DELAY;
        
        state = newState;
    }
    
    // State notification methods
    protected final void hideNotify() {
        // A lost or finished game removes its save; any other state is saved for the next start.
        if(state == ST_GAME_OVER || state == ST_GAME_FINISHED)
            GameState.deleteSave();
        else
            gameState.saveGame();
        gameThread = null;
    }
    
    protected final void showNotify() {
        // A fresh thread each time the canvas is shown takes the place of the one hideNotify
        // stopped.
        gameThread = new Thread(this);
        gameThread.start();
    }
    
    private void detectSoftKeys() {
        leftSoftKey = 0;
        rightSoftKey = 0;
        try {
            // Probes for a vendor-specific class and for fixed key codes first; if neither settles
            // it, the key names are scanned.
            Class.forName("com.siemens.mp.lcdui.Image");
            leftSoftKey = -1; rightSoftKey = -4; 
        } catch(ClassNotFoundException cnfX) {
            try { // Motorolas
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                if(getKeyName(-21).toUpperCase().indexOf("SOFT")>= 0) {
                    leftSoftKey= -21; rightSoftKey= -22;
                } else {
                    leftSoftKey = 21; rightSoftKey = 22;
                }
            } catch(ClassNotFoundException cnfX2) {
                try {
                    if(getKeyName(21).toUpperCase().indexOf("SOFT")>= 0) {
                        leftSoftKey = 21; rightSoftKey = 22;
                    }
                    if(getKeyName(-6).toUpperCase().indexOf("SOFT")>= 0) {
                        leftSoftKey = -6; rightSoftKey = -7;
                    }
                } catch(Exception e) {}
                // A name containing SOFT sets the left key when it has a 1 and the right key when
                // it has a 2, and a later match overwrites an earlier one.
                for(int i = -127; i < 127; i++) {
                    try {
                        if(getKeyName(i).toUpperCase().indexOf("SOFT")>= 0) {
                            if(getKeyName(i).indexOf("1")>= 0)
                                leftSoftKey = i;
                            if(getKeyName(i).indexOf("2")>= 0) 
                                rightSoftKey = i;
                        }
                    } catch(Exception e) {
                        // A code whose name lookup throws sets the -6/-7 pair unless soft keys were
                        // found already; later matches still override it.
                        if(rightSoftKey == 0) {
                            leftSoftKey = -6; rightSoftKey = -7;
                        }
                    }
                }
            }
        }
    }
}
