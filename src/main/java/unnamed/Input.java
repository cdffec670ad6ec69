package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Keys and taps, gathered from the canvas events and read by GameScreen once a frame. A mask holds
 * one bit a key: bits 0-9 the number keys, 12 UP, 13 DOWN, 14 LEFT, 15 RIGHT, 16 the left soft key,
 * 17 the right soft key, 18 FIRE. A tap inside a soft-key box counts as that soft key.
 */
public final class Input
{

	public static boolean inputEnabled = true;
	private static final int[][] softKeyBoxes = {{5, 288, 40, 27}, {195, 288, 40, 27}};
	private static int down;
	private static int arrived;
	private static int pressed;
	private static int held;
	private static boolean touching;
	private static boolean touchArrived;
	private static boolean tapped;
	private static int touchX;
	private static int touchY;
	private static int tapX;
	private static int tapY;

	public static final int maskOf(int keyCode, int gameAction)
	{
		// KEY_NUM0 to KEY_NUM9 are consecutive codes, so the 5 key gives bit 5, mask 32.
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			return 1 << keyCode - Canvas.KEY_NUM0;
		// The soft keys are matched on key code before any game action, so -6 and -7 never fall
		// through to the switch.
		if(keyCode == -6)
			return 65536;
		if(keyCode == -7)
			return 131072;
		switch(gameAction)
		{
		case Canvas.UP:
			return 4096;
		case Canvas.DOWN:
			return 8192;
		case Canvas.LEFT:
			return 16384;
		case Canvas.RIGHT:
			return 32768;
		case Canvas.FIRE:
			return 262144;
		}
		return 0;
	}

	public static final synchronized void keyDown(int mask)
	{
		down |= mask;
		// arrived keeps the bit after keyUp clears down, so a key pressed and released between two
		// frames is still reported once.
		arrived |= mask;
	}

	public static final synchronized void keyUp(int mask)
	{
		down &= ~mask;
	}

	public static final synchronized void pointerDown(int x, int y)
	{
		touching = true;
		touchArrived = true;
		touchX = tapX = x;
		touchY = tapY = y;
		for(int i = 0; i < softKeyBoxes.length; i++)
			if(inRect(softKeyBoxes[i], x, y))
				keyDown(65536 << i);
	}

	public static final synchronized void pointerDragged(int x, int y)
	{
		touchX = x;
		touchY = y;
	}

	public static final synchronized void pointerUp(int x, int y)
	{
		touching = false;
		// 196608 is bits 16 and 17, so both soft keys are let go, whichever box the touch began
		// in.
		keyUp(196608);
	}

	/** Latches what arrived since the last frame: a key pressed and released in between still counts. */
	public static final synchronized void endFrame()
	{
		pressed = arrived;
		arrived = 0;
		// held includes pressed, so a key tapped within one frame also reads as held for that
		// frame.
		held = down | pressed;
		tapped = touchArrived;
		touchArrived = false;
	}

	public static final synchronized void clearInput()
	{
		down = arrived = pressed = held = 0;
		touching = touchArrived = tapped = false;
	}

	public static final boolean wasPressed(int mask)
	{
		return (pressed & mask) != 0;
	}

	public static final boolean isHeld(int mask)
	{
		return (held & mask) != 0;
	}

	public static final boolean isHeld(int[] r)
	{
		// This uses the latest drag position, while tapInRect uses where the touch began.
		return touching && inRect(r, touchX, touchY);
	}

	public static final boolean isTapped()
	{
		return tapped;
	}

	public static final boolean tapInRect(int[] r)
	{
		return tapped && inRect(r, tapX, tapY);
	}

	private static boolean inRect(int[] r, int x, int y)
	{
		// Right and bottom edges are excluded: box {5, 288, 40, 27} covers x 5 to 44 and y 288 to
		// 314.
		return x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
	}
}
