/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a full-screen
 * javax.microedition.lcdui.Canvas with just the key constants the game uses, at the codes that
 * MicroEmulator's device sends for those buttons.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand does not throw here.
 */
public abstract class FullCanvas extends Canvas
{
	public static final int KEY_SOFTKEY1=-6;
	public static final int KEY_SOFTKEY2=-7;
	public static final int KEY_SOFTKEY3=-5;
	public static final int KEY_UP_ARROW=-1;
	public static final int KEY_DOWN_ARROW=-2;
	public static final int KEY_LEFT_ARROW=-3;
	public static final int KEY_RIGHT_ARROW=-4;

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
