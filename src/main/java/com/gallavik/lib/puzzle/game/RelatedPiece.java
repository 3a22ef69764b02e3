package com.gallavik.lib.puzzle.game;

/**
 * One member of the group being moved: the slot it stands for and where it is drawn.
 */
public class RelatedPiece
{
	/**
	 * Slot index in the grid; x and y are where the member is drawn, which can differ from the
	 * slot while moving.
	 */
	private int mIndex;
	private int mX;
	private int mY;
	/**
	 * A new member starts unblocked.
	 */
	private boolean mBlocked = false;

	public RelatedPiece(int index, int x, int y)
	{
		mIndex = index;
		mX = x;
		mY = y;
	}

	public int getIndex()
	{
		return mIndex;
	}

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

	/**
	 * @return whether the member's destination is still held by another member
	 */
	public boolean isBlocked()
	{
		return mBlocked;
	}

	public void setBlocked(boolean blocked)
	{
		mBlocked = blocked;
	}
}
