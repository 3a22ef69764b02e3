/*
 * Drives GameView through public calls and touch events on a picture of nine solid 50 px squares,
 * so the piece a slot shows can be read back from the pixel at the slot's centre. Every callback
 * call is logged as a short string in mCalls, letting tests assert the order of sounds, passes and
 * clicks. Frames are drawn by calling onDraw on a fresh bitmap. One test instead runs the real
 * drawing thread against a proxy surface holder.
 */
package com.gallavik.lib.puzzle.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drives GameView as a host app does, on a 150 px picture split 3 x 3 into 50 px pieces, each
 * piece one solid colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameViewTest
{
	/**
	 * With 3 divisions this gives 50 px slots, which all the coordinate arithmetic below assumes.
	 */
	private static final int SIZE = 150;
	private static final int ORANGE = 0xFFFF9900;

	/**
	 * JUnit makes a new instance per test, so the log starts empty; entries are "sound N", "next",
	 * "passed" and "click".
	 */
	private final List<String> mCalls = new ArrayList<String>();
	private final Bitmap mPicture = picture();

	private final GameComponentCallBack mCallBack = new GameComponentCallBack()
	{
		public void changeButtonToNext()
		{
			mCalls.add("next");
		}

		public void playSound(int sound)
		{
			mCalls.add("sound " + sound);
		}

		public void passedLevel()
		{
			mCalls.add("passed");
		}

		public void clickNextButton()
		{
			mCalls.add("click");
		}
	};

	/**
	 * Piece 0 gives rgb(0, 255, 128) and piece 8 gives rgb(200, 55, 128); steps of 25 keep all
	 * nine colours distinct and inside 0..255.
	 */
	private static int color(int piece)
	{
		return Color.rgb(piece * 25, 255 - piece * 25, 128);
	}

	private static Bitmap picture()
	{
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < 9; i++)
		{
			canvas.save();
			// Square i covers column i % 3 and row i / 3; for example i = 5 fills x 100..150, y
			// 50..100, so piece i's colour sits where slot i is.
			canvas.clipRect(i % 3 * 50, i / 3 * 50, i % 3 * 50 + 50, i / 3 * 50 + 50);
			canvas.drawColor(color(i));
			canvas.restore();
		}
		return bitmap;
	}

	/**
	 * The layout must be set before startNewLevel, and every level here is 3 x 3 over SIZE.
	 */
	private GameView start(GameView view, int... layout)
	{
		view.setPuzzlePieces(layout);
		view.startNewLevel(mCallBack, mPicture, 3, SIZE);
		return view;
	}

	private GameView start(int... layout)
	{
		return start(new GameView(RuntimeEnvironment.getApplication(), null), layout);
	}

	private static void touch(GameView view, int action, int x, int y)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void tap(GameView view, int x, int y)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Slot 4 is tapped at (75, 75), 25 px from every border of its square.
	 */
	private static void tapSlot(GameView view, int slot)
	{
		tap(view, slot % 3 * 50 + 25, slot / 3 * 50 + 25);
	}

	private static Bitmap frame(GameView view)
	{
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		view.onDraw(new Canvas(bitmap));
		return bitmap;
	}

	private static int atSlot(Bitmap frame, int slot)
	{
		return frame.getPixel(slot % 3 * 50 + 25, slot / 3 * 50 + 25);
	}

	/**
	 * The four counters mNAL, mNAR, mNAT and mNAB must all be back at zero after a move.
	 */
	private static void assertCounters(GameView view)
	{
		assertArrayEquals(new int[] {0, 0, 0, 0}, new int[] {view.mNAL, view.mNAR, view.mNAT, view.mNAB});
	}

	@Test
	public void startedLevelShowsTheGivenLayout()
	{
		int[] layout = {8, 7, 6, 5, 4, 3, 2, 1, 0};
		GameView view = start(layout);
		assertArrayEquals(layout, view.getPuzzlePieces());
		Bitmap frame = frame(view);
		for (int i = 0; i < 9; i++)
		{
			assertEquals(color(layout[i]), atSlot(frame, i));
		}

		// A 60 px picture gives 20 px chunks, too small to split: the board stays empty.
		view.setPuzzlePieces(layout);
		view.startNewLevel(mCallBack, Bitmap.createScaledBitmap(mPicture, 60, 60, false), 3, 60);
		frame(view);
		tapSlot(view, 0);
		// No callback fires, so a tap on a board that was never split is ignored.
		assertEquals(null, view.getPuzzlePieces());
		assertTrue(mCalls.isEmpty());
	}

	@Test
	public void stateRamdomIsAPermutation()
	{
		// Sorting and comparing each index shows the 16 values 0..15 appear once each, with no
		// duplicates or gaps.
		int[] layout = start(0, 1, 2, 3, 4, 5, 6, 7, 8).stateRamdom(4);
		Arrays.sort(layout);
		for (int i = 0; i < 16; i++)
		{
			assertEquals(i, layout[i]);
		}
	}

	@Test
	public void drawsPiecesBordersAndTheSelectedGroupOnTop()
	{
		GameView view = start(1, 0, 2, 3, 4, 5, 6, 7, 8);
		Bitmap frame = frame(view);
		assertEquals(color(1), atSlot(frame, 0));
		// A misplaced piece is framed in black, a piece in its own slot is not framed.
		assertEquals(Color.BLACK, frame.getPixel(0, 25));
		assertEquals(color(4), frame.getPixel(50, 75));

		// Selecting the group in slot 0 turns its border from black to ORANGE.
		tapSlot(view, 0);
		assertEquals(ORANGE, frame(view).getPixel(0, 25));

		view = start(1, 0, 2, 3, 4, 5, 6, 7, 8);
		// With drag on click off, a down followed by a move drags the group with the finger.
		view.setDragOnClick(false);
		touch(view, MotionEvent.ACTION_DOWN, 25, 25);
		touch(view, MotionEvent.ACTION_MOVE, 35, 35);
		frame = frame(view);
		// The group is drawn 10 px off its slot, over slot 1, with a black outline.
		assertEquals(color(1), frame.getPixel(55, 30));
		assertEquals(Color.BLACK, frame.getPixel(60, 30));
		assertEquals(Color.BLACK, frame.getPixel(10, 30));
	}

	@Test
	public void tapSelectsThenMovesTheGroup()
	{
		// Selecting slot 0 (piece 2) plays sound 2; tapping slot 1 exchanges it with piece 1 and
		// plays sound 1.
		GameView view = start(2, 1, 0, 3, 4, 5, 6, 7, 8);
		tapSlot(view, 0);
		assertEquals(Arrays.asList("sound 2"), mCalls);
		tapSlot(view, 1);
		assertArrayEquals(new int[] {1, 2, 0, 3, 4, 5, 6, 7, 8}, view.getPuzzlePieces());
		assertEquals(Arrays.asList("sound 2", "sound 1"), mCalls);
	}

	@Test
	public void dragMovesTheGroupToTheSlotUnderTheFinger()
	{
		GameView view = start(2, 1, 0, 3, 4, 5, 6, 7, 8);
		view.setDragOnClick(false);
		touch(view, MotionEvent.ACTION_DOWN, 25, 25);
		touch(view, MotionEvent.ACTION_MOVE, 60, 30);
		// Releasing at (75, 25), inside slot 1, gives the same exchange as the tap test.
		touch(view, MotionEvent.ACTION_UP, 75, 25);
		assertArrayEquals(new int[] {1, 2, 0, 3, 4, 5, 6, 7, 8}, view.getPuzzlePieces());
		assertEquals(Arrays.asList("sound 2", "sound 1"), mCalls);
	}

	@Test
	public void finishedLevelIsReportedOnceAndShowsThePicture()
	{
		GameView view = start(1, 0, 2, 3, 4, 5, 6, 7, 8);
		// Swapping slots 1 and 0 solves the board, so sound 3 and passed follow the placing sound
		// in that order.
		tapSlot(view, 1);
		tapSlot(view, 0);
		assertEquals(Arrays.asList("sound 2", "sound 1", "sound 3", "passed"), mCalls);

		Bitmap frame = frame(view);
		assertEquals(color(0), atSlot(frame, 0));
		assertEquals(ORANGE, frame.getPixel(1, 75));
		assertEquals(Color.YELLOW, frame.getPixel(10, 10));
		// The next call is only checked once a frame has been drawn.
		assertTrue(mCalls.contains("next"));

		// A tap on the finished board is reported as a click, and the pass and its sound are not
		// repeated.
		tapSlot(view, 4);
		assertEquals(1, Collections.frequency(mCalls, "click"));
		assertEquals(1, Collections.frequency(mCalls, "passed"));
		assertEquals(1, Collections.frequency(mCalls, "sound 3"));
	}

	@Test
	public void previewShowsTheSolvedPicture()
	{
		GameView view = start(1, 0, 2, 3, 4, 5, 6, 7, 8);
		view.setPreview(true);
		assertTrue(view.getPreview());
		Bitmap frame = frame(view);
		assertEquals(color(0), atSlot(frame, 0));
		// x 100 is the boundary between slots 7 and 8, and the preview draws it black.
		assertEquals(Color.BLACK, frame.getPixel(100, 125));

		view.setPreview(false);
		assertFalse(view.getPreview());
		assertEquals(color(1), atSlot(frame(view), 0));
	}

	@Test
	public void savedLayoutRestoresTheSameBoard()
	{
		GameView view = start(2, 1, 0, 3, 4, 5, 6, 7, 8);
		tapSlot(view, 0);
		tapSlot(view, 1);
		// A new view given only the saved layout must produce the same pixels, so getPuzzlePieces
		// holds all the board state this test compares.
		GameView restored = start(view.getPuzzlePieces());
		assertArrayEquals(view.getPuzzlePieces(), restored.getPuzzlePieces());
		assertTrue(frame(view).sameAs(frame(restored)));
	}

	@Test
	public void surfaceIsDrawnWhileItLivesAndAgainWhenRecreated() throws Exception
	{
		final AtomicInteger posted = new AtomicInteger();
		final Bitmap surface = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		// The device's surface: each locked canvas draws into one bitmap.
		final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
				{
					// lockCanvas hands out a canvas over the shared bitmap, unlockCanvasAndPost
					// counts posts, and every other holder call returns null.
					if (method.getName().equals("lockCanvas"))
					{
						return new Canvas(surface);
					}
					if (method.getName().equals("unlockCanvasAndPost"))
					{
						posted.incrementAndGet();
					}
					return null;
				});
		// Overriding getHolder makes the view's drawing thread use the proxy surface.
		GameView view = start(new GameView(RuntimeEnvironment.getApplication(), null)
		{
			@Override
			public SurfaceHolder getHolder()
			{
				return holder;
			}
		}, 1, 0, 2, 3, 4, 5, 6, 7, 8);

		// Each round waits up to 5 s for three posts, then checks that surfaceDestroyed stops
		// drawing; the second round shows that a new surfaceCreated starts it again.
		for (int round = 0; round < 2; round++)
		{
			int before = posted.get();
			view.surfaceCreated(holder);
			long end = System.currentTimeMillis() + 5000;
			while (posted.get() < before + 3 && System.currentTimeMillis() < end)
			{
				Thread.sleep(10);
			}
			assertTrue(posted.get() >= before + 3);
			view.surfaceDestroyed(holder);
			int stopped = posted.get();
			// No new post during 50 ms shows that the drawing thread has stopped.
			Thread.sleep(50);
			assertEquals(stopped, posted.get());
		}
		// The surface keeps the last frame posted, which shows piece 1 in slot 0.
		assertEquals(color(1), atSlot(surface, 0));
	}

	@Test
	public void imageSplitLeavesNoNeighbourPastAnEdge()
	{
		PuzzlePiece[] pieces = start(0, 1, 2, 3, 4, 5, 6, 7, 8).ImageSplit(mPicture, 3);
		// Slots 3, 5, 1 and 7 sit on the left, right, top and bottom edges, so those neighbours
		// are -1, while middle slot 4 gets 3, 5, 1 and 7.
		assertEquals(-1, pieces[3].getLeftNeighbor());
		assertEquals(-1, pieces[5].getRightNeighbor());
		assertEquals(-1, pieces[1].getTopNeighbor());
		assertEquals(-1, pieces[7].getBottomNeighbor());
		PuzzlePiece middle = pieces[4];
		assertArrayEquals(new int[] {3, 5, 1, 7}, new int[] {middle.getLeftNeighbor(),
				middle.getRightNeighbor(), middle.getTopNeighbor(), middle.getBottomNeighbor()});
	}

	@Test
	public void joinedGroupMovesAsOneOnlyWhereItFits()
	{
		// Slots 0 and 1 show pieces 1 and 2, which are joined.
		GameView view = start(1, 2, 0, 3, 4, 5, 6, 7, 8);
		tapSlot(view, 0);
		// The selected pair is pieces 1 and 2; placing piece 1 on slot 2 would put piece 2 past
		// the row's end, and the layout stays unchanged.
		tapSlot(view, 2);
		assertArrayEquals(new int[] {1, 2, 0, 3, 4, 5, 6, 7, 8}, view.getPuzzlePieces());
		assertCounters(view);

		tapSlot(view, 0);
		// The pair lands in slots 3 and 4, and the pieces 3 and 4 it displaces fill slots 0 and 1.
		tapSlot(view, 3);
		assertArrayEquals(new int[] {3, 4, 0, 1, 2, 5, 6, 7, 8}, view.getPuzzlePieces());
		assertCounters(view);
	}

	@Test
	public void levelFinishesOnlyWhenEverySlotShowsItsOwnPiece()
	{
		// Slots 7 and 8 stay swapped after slots 0 and 1 are fixed, so there is no sound 3, and
		// the tap on slot 4 after a frame selects (sound 2) rather than clicks.
		GameView view = start(1, 0, 2, 3, 4, 5, 6, 8, 7);
		tapSlot(view, 1);
		tapSlot(view, 0);
		frame(view);
		tapSlot(view, 4);
		assertEquals(Arrays.asList("sound 2", "sound 1", "sound 2"), mCalls);
	}

	@Test
	public void touchOffTheBoard()
	{
		// Tap mode: a second tap off the board keeps the selection for the next tap.
		GameView view = start(2, 1, 0, 3, 4, 5, 6, 7, 8);
		tapSlot(view, 0);
		tap(view, 200, 200);
		tapSlot(view, 1);
		assertArrayEquals(new int[] {1, 2, 0, 3, 4, 5, 6, 7, 8}, view.getPuzzlePieces());

		// Drag mode: a release off the board drops the group back with nothing exchanged.
		view = start(2, 1, 0, 3, 4, 5, 6, 7, 8);
		view.setDragOnClick(false);
		touch(view, MotionEvent.ACTION_DOWN, 25, 25);
		touch(view, MotionEvent.ACTION_MOVE, 45, 45);
		// The drag moved the square 20 px right and down to x 20..70, so (30, 30) still shows
		// piece 2.
		assertEquals(color(2), frame(view).getPixel(30, 30));
		touch(view, MotionEvent.ACTION_UP, 200, 200);
		assertArrayEquals(new int[] {2, 1, 0, 3, 4, 5, 6, 7, 8}, view.getPuzzlePieces());
		Bitmap frame = frame(view);
		// After the drop back, piece 2 is in slot 0 at (10, 10) and piece 1 is in slot 1 at (60,
		// 30).
		assertEquals(color(2), frame.getPixel(10, 10));
		assertEquals(color(1), frame.getPixel(60, 30));
	}
}
