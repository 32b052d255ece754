/**
 * Menu screen displaying player high scores.
 */
final class HighScoreMenu extends MenuScreen {
    public HighScoreMenu() {
        super("sshighscore");
        // Same greens as the game's message boxes.
        setColors(0x000000, 0x008800, 0x00ff00, 0x008800);
    }
}
