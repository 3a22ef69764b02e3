package com.gallavik.lib.puzzle.game;

import android.graphics.Bitmap;

/**
 * One slot of the grid. Its number, bitmap, position and neighbours are fixed by ImageSplit;
 * the piece it shows changes as the player moves pieces.
 */
public class PuzzlePiece
{
	/**
	 * Side of the slot's square in pixels.
	 */
	private int mSize;
	private int mNumber;
	private Bitmap mBitmap;
	private int mX;
	private int mY;
	/**
	 * Piece number now shown here; the slot is solved when it equals mNumber.
	 */
	private int mCurrentPiece;

	private int mLeftNeighbor;
	private int mRightNeighbor;
	private int mTopNeighbor;
	private int mBottomNeighbor;

	public PuzzlePiece(int size, int number, Bitmap bitmap, int x, int y)
	{
		mSize = size;
		mNumber = number;
		mBitmap = bitmap;
		mX = x;
		mY = y;
		// A new slot shows its own piece until a layout is applied.
		mCurrentPiece = number;
	}

	public int getNumber()
	{
		return mNumber;
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public int getX()
	{
		return mX;
	}

	public int getY()
	{
		return mY;
	}

	public int getCurrentPiece()
	{
		return mCurrentPiece;
	}

	public void setCurrentPiece(int currentPiece)
	{
		mCurrentPiece = currentPiece;
	}

	/**
	 * Slot indices of the neighbours in the grid, -1 where the slot lies on that edge.
	 */
	public void setNeighbors(int left, int right, int top, int bottom)
	{
		mLeftNeighbor = left;
		mRightNeighbor = right;
		mTopNeighbor = top;
		mBottomNeighbor = bottom;
	}

	public int getLeftNeighbor()
	{
		return mLeftNeighbor;
	}

	public int getRightNeighbor()
	{
		return mRightNeighbor;
	}

	public int getTopNeighbor()
	{
		return mTopNeighbor;
	}

	public int getBottomNeighbor()
	{
		return mBottomNeighbor;
	}

	/**
	 * @return whether the point lies in this slot's square
	 */
	public boolean contains(int x, int y)
	{
		// The square is half-open, so an edge pixel belongs to one slot only: with size 50 at x 0,
		// the slot covers 0 to 49 and x 50 is the next slot.
		return x >= mX && x < mX + mSize && y >= mY && y < mY + mSize;
	}
}
