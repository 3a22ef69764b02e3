package com.gallavik.lib.puzzle.game;

/**
 * One moving star head of the finishing animation.
 */
public class AnimatedGraphic
{
	/**
	 * Position is in the same pixel units as the board; nothing here limits it.
	 */
	private int mX;
	private int mY;
	/**
	 * 1 right, 2 down, 3 left, 4 up.
	 */
	private int mDirection;

	public int getX()
	{
		return mX;
	}

	public void setX(int x)
	{
		mX = x;
	}

	public int getY()
	{
		return mY;
	}

	public void setY(int y)
	{
		mY = y;
	}

	public int getDirection()
	{
		return mDirection;
	}

	/**
	 * Values outside 1 to 4 are stored as given.
	 */
	public void setDirection(int direction)
	{
		mDirection = direction;
	}
}
