/*
 * Loads the game's sprite and effect images and the HUD font from resource paths into shared
 * static fields that other classes read when they build sprites. loadEffects must run before a
 * GameState is created, since that copies Assets.font when it is built.
 */
import javax.microedition.lcdui.Image;

public final class Assets {
    public static Image flyImage, fighterImage, arrowImage, bossImage,
        xrayImage, explosionImage, laserImage, fireImage, playerImage,
        spaceImage, titleImage;
    public static BitmapFont font;
    
    public static void loadImages() {
        // All loads share one try block, so the first failing image stops the rest and leaves
        // those fields null; the error is only printed.
        try {
            flyImage = Image.createImage("/fly.png");
            fighterImage = Image.createImage("/fighter.png");
            arrowImage = Image.createImage("/arrow.png");
            bossImage = Image.createImage("/boss1.png");
            playerImage = Image.createImage("/player.png");
            spaceImage = Image.createImage("/space.png");
        } catch(Exception ex) {
            System.err.println(ex);
        }
    }
    
    public static void loadEffects() {
        try {
            explosionImage = Image.createImage("/explosion.png");
            xrayImage = Image.createImage("/x-ray.png");
            laserImage = Image.createImage("/laser2.png");
            fireImage = Image.createImage("/fire.png");
            font = BitmapFont.load("/font_big.png", 8, 0);
            BitmapFont.load("/font.png", 8, 0);
        } catch(Exception ex) {
            System.err.println(ex);
        }
    }
}
