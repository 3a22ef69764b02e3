package com.gallavik.lib.puzzle.game;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the view's frames on its surface while the running flag is set.
 */
public class GameThread extends Thread
{
	private SurfaceHolder mSurfaceHolder;
	private GameView mGameView;
	/**
	 * The field is volatile so setRunning from another thread ends the loop, which first finishes
	 * the frame it is drawing.
	 */
	private volatile boolean mRunning = false;

	public GameThread(SurfaceHolder surfaceHolder, GameView gameView)
	{
		mSurfaceHolder = surfaceHolder;
		mGameView = gameView;
	}

	public SurfaceHolder getSurfaceHolder()
	{
		return mSurfaceHolder;
	}

	public void setRunning(boolean running)
	{
		mRunning = running;
	}

	@Override
	public void run()
	{
		while (mRunning)
		{
			// lockCanvas gives null while there is no surface: that pass draws nothing.
			Canvas canvas = mSurfaceHolder.lockCanvas();
			if (canvas != null)
			{
				try
				{
					// Drawing holds the holder's lock, so other code that locks the same holder
					// cannot run in the middle of a frame.
					synchronized (mSurfaceHolder)
					{
						mGameView.onDraw(canvas);
					}
				}
				finally
				{
					// Posting in finally releases the canvas even when onDraw throws.
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
}
