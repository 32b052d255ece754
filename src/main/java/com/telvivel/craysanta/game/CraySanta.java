/*
 * MIDlet entry point that forwards the platform's start, pause and destroy calls to a
 * CraySantaGamelet and keeps a static instance so quit can end the app.
 */
package com.telvivel.craysanta.game;

import com.telvivel.screen.GameMain;

import javax.microedition.midlet.MIDlet;

public class CraySanta extends MIDlet
{
	static CraySanta instance;
	GameMain gamelet = new CraySantaGamelet(this);

	protected void startApp()
	{
		instance = this;
		gamelet.start();
	}

	protected void pauseApp()
	{
		gamelet.pause();
	}

	protected void destroyApp(boolean unconditional)
	{
		gamelet.destroy(unconditional);
		gamelet = null;
	}

	/**
	 * Relies on startApp having run, since instance is set only there.
	 */
	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
