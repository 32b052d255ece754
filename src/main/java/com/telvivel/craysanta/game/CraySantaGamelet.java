/*
 * Game shell that builds each screen from one record store, which it creates and fills with
 * defaults on first run. Record 1 holds the bracketed option flags, record 2 the stage number,
 * records 4 onward the score and date entries, and record 35 the interrupted-game snapshot.
 * createGameScreen must run before loadGame, which uses the game it built. createOptionScreen
 * hands over the current game, if any, so option changes reach it. saveGame writes the snapshot
 * back and saves high scores.
 */
package com.telvivel.craysanta.game;

import com.telvivel.screen.GameMain;
import com.telvivel.screen.MainMenu;
import com.telvivel.screen.SaveStore;
import com.telvivel.screen.Scene;
import com.telvivel.screen.SlideshowScreen;
import com.telvivel.screen.SoundManager;
import com.telvivel.screen.TextScreen;
import com.telvivel.screen.util.ImageLoader;
import com.telvivel.screen.util.TextResources;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class CraySantaGamelet extends GameMain {
	public static int stage;
	public static int counter;

	GameScreen game = null;
	SaveStore store = null;
	MainMenu startScreen = null;
	SoundManager soundPlayer = null;
	TextResources resources = new TextResources("/game.properties");

	public CraySantaGamelet(MIDlet app) {
		super(app);
		stage = 1;
		// If the store is missing, any leftover is deleted and a fresh store is filled with
		// defaults. Otherwise the existing records are reused unchanged.
		if (storeExists("craysanta"))
			store = new SaveStore("craysanta");
		else {
			SaveStore.deleteStore("craysanta");
			store = new SaveStore("craysanta");
			createDatabase();
		}
		//每帧间隔时间
		frameInterval = 16;
		soundPlayer = SoundManager.getInstance();
	}

	public Scene createTitleScreen() {
		return new SlideshowScreen(new String[] { "/title.png" }, false);
	}

	public Scene createGameOverScreen() {
		return new SlideshowScreen(new String[] { "/title.png" }, true);
	}

	public MainMenu createStartScreen() {
		startScreen = new MainMenu("/start.png");
		// Record 35 holds "000000" until saveGame stores a mid-game snapshot there; any other
		// content opens the submenu.
		byte[] data = store.read(35);
		String string = new String(data, 0, data.length);

		if (!string.equals("000000")) {
			startScreen.openSubmenu();
		} else
			startScreen.closeSubmenu();

		data = store.read(1);
		string = new String(data, 0, data.length);

		// Field 1 is the sound flag saveOptions writes; "0" means sound on, so the menu track
		// plays only then.
		String sound = ImageLoader.getField(string, 1);				
		if(sound.equals("0")){
			soundPlayer.play(SoundManager.TRACK_MENU);
		}

		return startScreen;
	}

	public Scene createHelpScreen() {
		String[] text = { 
				resources.getText("MyGamelet.help1"),
				resources.getText("MyGamelet.help2"), 
				resources.getText("MyGamelet.help3"),
				resources.getText("MyGamelet.help4"), 
				resources.getText("MyGamelet.help5"),
				resources.getText("MyGamelet.help9")};

		return new TextScreen(resources.getText("MyGamelet.helpTitle"), text);
	}

	public Scene createAboutScreen() {
		String[] text = { 
				resources.getText("MyGamelet.about1"), "",
				resources.getText("MyGamelet.about2"),
				resources.getText("MyGamelet.about3"), "","",
				resources.getText("MyGamelet.about4"),
				resources.getText("MyGamelet.about5"),
				resources.getText("MyGamelet.about6"), };

		return new TextScreen(resources.getText("MyGamelet.aboutTitle"), text);
	}

	/**
	 * game is null until a game screen has been created; OptionScreen then skips updating live
	 * game settings.
	 */
	public Scene createOptionScreen() {
		OptionScreen optionScreen = new OptionScreen();
		optionScreen.init(store, resources, game);

		return optionScreen;
	}

	public Scene createTopScoreScreen() {
		
		String[] copytable = new String[12];
		String[] table = new String[8];
		// Records 4 to 9 are the six entries shown; only indices 2 to 7 of copytable are filled,
		// matching the rows of table.
		for (int i = 0; i < 6; ++i) {
			byte[] data = store.read(i + 4);
			copytable[i + 2] = new String(data, 0, data.length);
		}

		// Rows 0 and 1 are the header and separator; each later row is the score field, five
		// spaces, then the date field of one record.
		table[0] = "  " + resources.getText("MyGamelet.score") + "        "
				+ resources.getText("MyGamelet.date");
		table[1] = "---------------------";
		for (int i = 0; i < 6; ++i) {
			table[i + 2] = ImageLoader.getField(copytable[i + 2], 1) + "     "
					+ ImageLoader.getField(copytable[i + 2], 2);
		}
		
		return new TextScreen(resources.getText("MyGamelet.topScore"), table);
	}

	public Scene createEmptyScreen() {
		return null;
	}

	public Scene createGameScreen() {
		byte[] data = store.read(2);
		String string = new String(data, 0, data.length);
		
		// The default record 2 is "01", which parses to stage 1.
		stage = Integer.parseInt(string);	

		game = new GameScreen(stage, store, resources);
		
		data = store.read(1);
		string = new String(data, 0, data.length);
		
		String sound = ImageLoader.getField(string, 1);				
		if(sound.equals("0")){
			game.soundOn = true;
		}
		
		String vibrate = ImageLoader.getField(string, 2);		
		if(vibrate.equals("0")){
			game.vibrationOn = true;
		}				

		// Only the value "1" changes running; any other value leaves GameScreen's own initial
		// value.
		String gut = ImageLoader.getField(string, 3);		
		if(gut.equals("1")){
			game.running = false;
		}
		
		return game;
	}

	public void saveGame() {
		if (game != null) {
			try {				
				// The snapshot goes into record 35 only mid-game; after all levels or a game over,
				// record 35 keeps its old content. A null result from toBytes also leaves it
				// untouched.
				if(!game.allLevelsDone && !game.gameOver){
					byte[] data = game.toBytes();
					if (data != null) {

						store.write(35, data, 0, data.length);

					}
				}
				
				// High scores are saved whether or not a snapshot was written; any exception is
				// only printed.
				game.saveHighScores();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void loadGame() {		
		// game must already exist, since createGameScreen is the only place it is assigned.
		byte[] data = store.read(35);
		game.restoreState(data);	
	}
	
	public boolean storeExists(String name) {
        RecordStore store = null;
        try {
            // A missing store returns false, and any other open failure counts as existing. When
            // opening fails, store stays null, so the close in finally throws and the empty catch
            // swallows it.
            store = RecordStore.openRecordStore(name, false);
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e) {
            return true;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
	
	public void createDatabase(){
		String db_data = new String();
		byte[] data = null;
	
		// store 1 : 存放声音 震动 麋鹿选项信息
		
		//默认声音 震动 麋鹿选项
		db_data = "[0][0][0]";
		// Records are appended in the order the read ids expect: this first append becomes record
		// 1, the options.
		data = db_data.getBytes();
		store.append(data, 0, data.length);
			
		// store 2 : 存放关卡信息
		
		//默认关卡
		db_data = "01";
		data = db_data.getBytes();
		store.append(data, 0, data.length);

		
		// store 3
		db_data = "[bf][][000000000][A02.01.09.10]";
		// Third append, record 3, appended but never read in this class.
		data = db_data.getBytes();
		store.append(data, 0, data.length);

		
		// store 4 ～ 34
		
		//默认分数
		for(int i=0; i < 31; ++i){
			// Each of the 31 passes appends one default score and date entry, filling records 4 to
			// 34.
			db_data = "[000000][2006/01/02]";
			
			data = db_data.getBytes();
			store.append(data, 0, data.length);
		}
		
		
		// store 35 : 存放中断信息
		db_data = "000000";
		// After 1 + 1 + 1 + 31 = 34 appends, this one becomes record 35, the "no saved game"
		// marker that createStartScreen checks for.
		data = db_data.getBytes();
		store.append(data, 0, data.length);
		
		db_data = "00000";
		data = db_data.getBytes();
		store.append(data, 0, data.length);
		
		// Record 36 comes before the loop; each of the 5 passes then adds a pair, ending the store
		// at record 46.
		for(int i=0; i < 5; ++i){
			db_data = "00000";
			data = db_data.getBytes();
			store.append(data, 0, data.length);
			
			db_data = "[0][0][0][0][0]";
			data = db_data.getBytes();
			store.append(data, 0, data.length);
		}
		
		System.out.println("The DataBase Inited!");
				
	}
}
