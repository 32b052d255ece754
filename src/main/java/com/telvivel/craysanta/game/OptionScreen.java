/*
 * Options screen with toggles for sound, vibration and a third flag, plus an entry that opens
 * another screen. Key handlers only set flags, and update consumes them once per frame, so each
 * press acts at most once. A toggle swaps which of two label strings is shown, and the current
 * labels are the only place the choices are kept. saveOptions encodes them as "[s][v][g]" in
 * record 1 and copies them into a live GameScreen; loadOptions turns the stored digits back into
 * labels. init must run before any other call.
 */
package com.telvivel.craysanta.game;

import com.telvivel.screen.GameMain;
import com.telvivel.screen.SaveStore;
import com.telvivel.screen.Scene;
import com.telvivel.screen.ScreenLayout;
import com.telvivel.screen.SoundManager;
import com.telvivel.screen.util.ImageLoader;
import com.telvivel.screen.util.TextResources;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class OptionScreen implements Scene {

	/**
	 * Index 0 of each pair is the "on" label, matching the stored digit "0"; the same holds for
	 * the vibrate and gut pairs.
	 */
	private final String[] soundOptions = new String[2];

	private final String[] vibrateOptions = new String[2];

	private final String[] gutOptions = new String[2];

	boolean upPressed;

	boolean downPressed;

	boolean firePressed;

	/**
	 * Row under the cursor, 0 to 3, matching the indices of itemTexts.
	 */
	private int selectedIndex;

	private final int highlightColor = 0xfdc501;

	private final int shadowColor = 0x55c501;

	private final int selectedColor = 0xff0000;

	/**
	 * Entries 0 to 2 always hold one of the two strings from their option pair, so update can
	 * compare them by reference with ==.
	 */
	private String[] itemTexts;

	/**
	 * -1 means no action is waiting; otherwise it is the row index chosen with fire.
	 */
	private int pendingAction;

	private Image backImage;

	Graphics backGraphics;

	GameMain gamelet;

	SaveStore store;

	TextResources resources;
	
	GameScreen gameData;

	public void init(SaveStore store, TextResources resources, GameScreen gameData) {
		this.store = store;
		this.resources = resources;
		// A null argument keeps any GameScreen set by an earlier init instead of clearing it.
		if (gameData != null) {
			this.gameData = gameData;
		}

		soundOptions[0] = resources.getText("MyOption.soundOn");
		soundOptions[1] = resources.getText("MyOption.soundOff");
		vibrateOptions[0] = resources.getText("MyOption.vibrateOn");
		vibrateOptions[1] = resources.getText("MyOption.vibrateOff");
		gutOptions[0] = resources.getText("MyOption.gutOn");
		gutOptions[1] = resources.getText("MyOption.gutOff");

		selectedIndex = 0;

		// The offscreen image is created once; each init repaints it black with four nested blue
		// outlines forming a border.
		if (backImage == null) {
			backImage = Image.createImage(ScreenLayout.WIDTH,
					ScreenLayout.HEIGHT);

		}
		// 背景颜色
		backGraphics = backImage.getGraphics();
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, ScreenLayout.WIDTH,
				ScreenLayout.HEIGHT);
		backGraphics.setColor(0xff);
		for (int i = 0; i < 4; i++)
			backGraphics.drawRect(i, i, ScreenLayout.WIDTH - 2 * i,
					ScreenLayout.HEIGHT - 2 * i);

		pendingAction = -1;

		// 选项文字
		itemTexts = new String[4];

		firePressed = false;
		downPressed = false;
		upPressed = false;

		gamelet = GameMain.instance;

		// These defaults are replaced by loadOptions right after, so the stored settings win.
		itemTexts[0] = soundOptions[0];
		itemTexts[1] = vibrateOptions[0];
		itemTexts[2] = gutOptions[0];
		itemTexts[3] = resources.getText("MyOption.topScore");
		
		loadOptions();
	}

	public void update(long gameTime) {
		// Cursor moves wrap: up at row 0 goes to row 3, and down at row 3 goes to row 0.
		if (pendingAction < 0) {
			if (upPressed)
				selectedIndex = selectedIndex <= 0 ? itemTexts.length - 1
						: selectedIndex - 1;
			if (downPressed)
				selectedIndex = selectedIndex >= itemTexts.length - 1 ? 0
						: selectedIndex + 1;

			if (firePressed) {
				pendingAction = selectedIndex;
			}
		}

		// Flags are cleared every frame, even if no move happened, so a press never carries over
		// to a later update.
		firePressed = false;
		downPressed = false;
		upPressed = false;

		switch (pendingAction) {
		case 0:
			// Each case resets the pending action first, so the toggle runs exactly once.
			pendingAction = -1;
			// 声音切换
			itemTexts[0] = (itemTexts[0] == soundOptions[0]) ?
                		soundOptions[1] : soundOptions[0];
			break;
		case 1:
			pendingAction = -1;
			itemTexts[1] = (itemTexts[1] == vibrateOptions[0]
					? vibrateOptions[1]
							: vibrateOptions[0]);
			break;
		case 2:
			pendingAction = -1;
			itemTexts[2] = (itemTexts[2] == gutOptions[0]
					? gutOptions[1]
							: gutOptions[0]);
			break;
		case 3:
			pendingAction = -1;
			// Leaves without calling saveOptions, so changes not yet saved are not written here.
			gamelet.switchScreen(7);
			break;
		}
	}

	public void paint(Graphics g) {
		g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setColor(highlightColor);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		g.drawString(resources.getText("MyOption.optionTitle"),
				ScreenLayout.CENTER_X, 5, Graphics.TOP
						| Graphics.HCENTER);

		ImageLoader.drawText(g, resources.getText("MyOption.back"),
				ScreenLayout.WIDTH - 5, ScreenLayout.HEIGHT - 5,
				Graphics.BOTTOM | Graphics.RIGHT, highlightColor,
				shadowColor);

		//绘制[设置]
		ImageLoader.drawText(g, resources.getText("MyOption.set"),
				8, ScreenLayout.HEIGHT - 5,
				Graphics.BOTTOM | Graphics.LEFT, highlightColor,
				shadowColor);
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		// Rows are spaced a fifth of three quarters of the height apart. If HEIGHT were 320, h =
		// 48 and rows would sit at y = 70, 118, 166 and 214.
		int h = ScreenLayout.HEIGHT * 3 / 4 / 5;
		// 绘制选项
		for (int i = 0; i < itemTexts.length; ++i)
			ImageLoader.drawText(g, itemTexts[i],
					ScreenLayout.CENTER_X, (ScreenLayout.HEIGHT
							/ 4 + h * i) - 10, Graphics.TOP
							| Graphics.HCENTER, (i == selectedIndex ? selectedColor
									: highlightColor), shadowColor);
	}

	public void onKeyPressed(int keyCode) {
		// LEFT and RIGHT act like UP and DOWN, so either key pair moves the cursor.
		switch (GameMain.canvas.getGameAction(keyCode)) {
		case GameCanvas.LEFT:
		case GameCanvas.UP:
			upPressed = true;
			break;
		case GameCanvas.RIGHT:
		case GameCanvas.DOWN:
			downPressed = true;
			break;
		case GameCanvas.FIRE:
			firePressed = true;
			break;
		default:
			break;
		}

		// Raw key codes are checked as well as game actions; -6 also confirms, and -7 saves and
		// then switches to screen 2.
		switch (keyCode) {
		case -6:			
			firePressed = true;
			break;
		case -7:
			saveOptions();

			gamelet.switchScreen(2);
			break;
		}
	}

	public void onEnter() {
	}

	public void onExit() {
	}


	public void onKeyRepeated(int keyCode) {

	}

	public void onKeyReleased(int keyCode) {

	}


	public void saveOptions() {
		// Each choice is stored as "0" for the first label of its pair and "1" for the second.
		// With sound on, vibration off and the third option on, record 1 becomes "[0][1][0]".
		String soundOn = null;
		String vibrateOn = null;
		String gutOn = null;
		byte[] data = null;
		
		// 存声音选项
		if(itemTexts[0].equals(soundOptions[0])){
			soundOn = "0";
			// All sound is stopped first, so only the menu track is playing afterwards.
			SoundManager.getInstance().stopAll();
			SoundManager.getInstance().play(SoundManager.TRACK_MENU);
			if(gameData != null)
				gameData.soundOn = true;
		}else{
			soundOn = "1";
			SoundManager.getInstance().stopAll();
			if(gameData != null)
				gameData.soundOn = false;
		}
		// 存震动选项

		if(itemTexts[1].equals(vibrateOptions[0])){
			vibrateOn = "0";
			if(gameData != null)
				gameData.vibrationOn = true;
			
		}else{
			vibrateOn = "1";
			if(gameData != null)
				gameData.vibrationOn = false;
		}
		// 存麋鹿选项
		if(itemTexts[2].equals(gutOptions[0])){
			gutOn = "0";
			if(gameData != null)
				gameData.running = true;
		}else{
			gutOn = "1";
			if(gameData != null)
				gameData.running = false;
		}		

		StringBuffer content = new StringBuffer();
		content.append("[");
		content.append(soundOn);
		content.append("]");
		content.append("[");
		content.append(vibrateOn);
		content.append("]");
		content.append("[");
		content.append(gutOn);
		content.append("]");

		data = content.toString().getBytes();

		// Overwrites record 1 with the exact layout loadOptions and createGameScreen read back.
		store.write(1, data, 0, data.length);
		
	}

	public void loadOptions() {

		byte[] data = null;		
		data = store.read(1);
		
		String options = new String(data, 0, data.length);
		// The stored digit is used directly as an array index; a value other than 0 or 1 throws
		// ArrayIndexOutOfBoundsException, and a non-digit throws NumberFormatException.
		int i = Integer.parseInt(ImageLoader.getField(options, 1));
		itemTexts[0] = soundOptions[i];
		
		i = Integer.parseInt(ImageLoader.getField(options, 2));
		itemTexts[1] = vibrateOptions[i];
		
		i = Integer.parseInt(ImageLoader.getField(options, 3));
		itemTexts[2] = gutOptions[i];
		
	}

}
