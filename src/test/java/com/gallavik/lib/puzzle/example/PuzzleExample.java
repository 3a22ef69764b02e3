/*
 * Runs one 3 x 3 level without a device, driven by system properties. It decodes the picture file
 * and sets either the given layout or one from stateRamdom(3), before startNewLevel. It then
 * replays each tap as a down and an up event and renders the final board into a PNG. The callback
 * methods only print their calls, so the printed lines show which events each tap caused.
 */
package com.gallavik.lib.puzzle.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.gallavik.lib.puzzle.game.GameComponentCallBack;
import com.gallavik.lib.puzzle.game.GameView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host app's part, with Robolectric standing in for the device and its screen:
 * mvn -q test -Dtest=PuzzleExample -Dpicture=FILE [-Dlayout=1,0,2,3,4,5,6,7,8] [-Dtaps="x,y x,y"]
 * Plays a 3 x 3 level on the picture, prints the layout and the callback's calls, and writes the
 * last frame to target/board.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleExample implements GameComponentCallBack
{
	public void changeButtonToNext()
	{
		System.out.println("changeButtonToNext()");
	}

	public void playSound(int sound)
	{
		System.out.println("playSound(" + sound + ")");
	}

	public void passedLevel()
	{
		System.out.println("passedLevel()");
	}

	public void clickNextButton()
	{
		System.out.println("clickNextButton()");
	}

	@Test
	public void play() throws Exception
	{
		// setup() takes the activity through create, start and resume before the view is set as
		// its content.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameView view = new GameView(activity, null);
		activity.setContentView(view);

		byte[] file = Files.readAllBytes(Paths.get(System.getProperty("picture")));
		Bitmap picture = BitmapFactory.decodeByteArray(file, 0, file.length);
		String layoutText = System.getProperty("layout", "");
		// An absent or empty layout property falls back to stateRamdom(3); otherwise text such as
		// 1,0,2 becomes the int array, and a non-number throws NumberFormatException.
		int[] layout = layoutText.isEmpty() ? view.stateRamdom(3)
				: Arrays.stream(layoutText.split(",")).mapToInt(Integer::parseInt).toArray();
		// The layout is set before startNewLevel, the same order GameViewTest's start helper uses.
		view.setPuzzlePieces(layout);
		view.startNewLevel(this, picture, 3, picture.getWidth());
		System.out.println("layout " + Arrays.toString(view.getPuzzlePieces()));

		// An absent property splits into one empty string, so trimming here and skipping empty
		// entries below means no taps at all.
		for (String tap : System.getProperty("taps", "").trim().split("\\s+"))
		{
			if (tap.isEmpty())
			{
				continue;
			}
			// Each tap must read x,y; a tap without a comma throws ArrayIndexOutOfBoundsException.
			String[] xy = tap.split(",");
			float x = Float.parseFloat(xy[0]);
			float y = Float.parseFloat(xy[1]);
			// A down and an up at the same point make one tap, with zero event times and meta
			// state.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
			System.out.println("tap " + tap + " -> layout " + Arrays.toString(view.getPuzzlePieces()));
		}

		// onDraw is called straight onto a canvas over a new bitmap, so no surface or drawing
		// thread is involved.
		Bitmap frame = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		view.onDraw(new Canvas(frame));
		// try-with-resources closes the stream even if compress throws; the target directory must
		// already exist.
		try (FileOutputStream out = new FileOutputStream("target/board.png"))
		{
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("frame written to target/board.png");
	}
}
