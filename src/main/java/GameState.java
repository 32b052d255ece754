/*
 * Holds score, level and lives for one game, saves and restores them through the record store, and
 * paints the HUD strip under the play area. saveGame and loadGame agree on record IDs 1, 2 and 3
 * holding score, level and lives as decimal text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState {
    int score, level, lives;
    
    BitmapFont hudFont = Assets.font;
    
    PlayerShip player;
    
    public GameState(PlayerShip player) {
        this.player = player;
        score = 0;
        level = 1;
        lives = 1;
    }
    
    public static void deleteSave() {
        try {
            // Errors, such as the store not existing, are swallowed so saving and clearing can
            // call this at any time.
            RecordStore.deleteRecordStore("savegame");
        } catch(RecordStoreException ex) {}
    }
    
    public final void saveGame() {
        try {
            // Deleting first makes the new store hand out IDs from 1, which loadGame relies on.
            deleteSave();
            RecordStore r = RecordStore.openRecordStore("savegame", true);
            System.out.println("RecordStore open");
                
            byte[] b = String.valueOf(score).getBytes();
            System.out.println("Trying to add " + new String(b));
            r.addRecord(b, 0, b.length);        
            b = String.valueOf(level).getBytes();
            System.out.println("Trying to add " + new String(b));
            r.addRecord(b, 0, b.length);
            b = String.valueOf(lives).getBytes();
            System.out.println("Trying to add " + new String(b));
            r.addRecord(b, 0, b.length);
            r.closeRecordStore();
        } catch(Exception ex) {
            System.out.println(ex);
        }
    }
    
    public final boolean loadGame() {
        RecordStore r = null;
        try {
            // An empty store fails on record 1 and returns false, closing the store. A failure on
            // a later record leaves earlier fields already overwritten.
            r = RecordStore.openRecordStore("savegame", true);
            System.out.println("NumRecords: " + r.getNumRecords());
            
            byte[] b = r.getRecord(1);
            System.out.println(new String(b));
            score = Integer.parseInt(new String(b));
            b = r.getRecord(2);
            System.out.println(new String(b));
            level = Integer.parseInt(new String(b));
            b = r.getRecord(3);
            System.out.println(new String(b));
            lives = Integer.parseInt(new String(b));
            r.closeRecordStore();
        } catch(Exception ex) {
            System.out.println(ex);
            try {
                if(r != null) r.closeRecordStore();
            } catch(RecordStoreException closeEx) {}
            return false;
        }
        System.out.println("Loaded previous");
        return true;
    }
    
    public final void paintHud(Graphics g, int x, int y, int w, int h) {
        // Everything below draws relative to the HUD's top-left corner; the translate is undone at
        // the end.
        g.translate(x, y);
        g.setColor(0x00aa00);
        g.fillRect(0, 0, w, h);

        hudFont.drawString(g, (score+""), w - 2, 2, Graphics.RIGHT | Graphics.TOP);
        
        String plane = "";
        // Each remaining life draws glyph 0 of the font followed by a space.
        for(int i = 0; i < lives; i++) plane = plane + "\0 ";
        hudFont.drawString(g, plane, 2, 2, Graphics.LEFT | Graphics.TOP);
        
        hudFont.drawString(g, "Level " + level, w / 2, 2, Graphics.HCENTER | Graphics.TOP);
        
        g.setColor(0);
        g.fillRect(0, 12, 50, 10);
        g.setColor(0xffffff);
        // Multiplying before dividing keeps precision: 250 of 500 health fills 24 of the 48
        // pixels.
        g.fillRect(1, 13, 48 * player.getHealth() / player.getMaxHealth(), 8);
        
        g.translate(-x, -y);
    }
}
