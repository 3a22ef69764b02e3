/*
 * Runs a picture puzzle on a SurfaceView: startNewLevel cuts the picture into a square grid of
 * slots and gives each slot a shown piece from the layout passed earlier to setPuzzlePieces. A
 * touch picks a slot plus every slot joined to it by correctly adjacent pieces (searchNeighbors).
 * A drop checks for room with calculationLRTB, the computeN methods and ChunksInsert, and then
 * exchangeChunks shifts the group. onDraw locks the surface holder it shares with the GameThread,
 * paints the slots with borders except along joined edges, and paints the picked group on top.
 * When checkIfLevelComplete finds each slot showing its own piece, the whole picture appears with
 * moving stars.
 */
package com.gallavik.lib.puzzle.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gallavik.lib.puzzle.R;

import java.util.ArrayList;

public class GameView extends SurfaceView implements SurfaceHolder.Callback  
{ 
	/**
	 * Created in the constructor but only started by surfaceCreated, which replaces it with a
	 * fresh thread whenever the current one is not alive; onDraw locks on the surface holder this
	 * thread returns.
	 */
	private  GameThread mThread; 
	private Context mCntx; 
			
	private  int mWidth; 	
	private int mHeight;
		
	/**
	 * Slot index of the piece the player picked, or -1 when nothing is picked; onDraw outlines a
	 * picked group only while this is not -1.
	 */
	private int mActionPiece = -1;
	/**
	 * Slot under the drop point, used only while a drop is being handled and reset to -1
	 * afterwards.
	 */
	private int mTargetPiece = -1;
	/**
	 * The whole level picture, kept so a finished level can be drawn in one piece and so
	 * startNewLevel can reuse it when it is passed null.
	 */
	Bitmap mPuzzleBitmap = null; 
	Bitmap mAnimation = null;
	
	
	/**
	 * When set, onDraw shows each slot with its own bitmap and full borders instead of the current
	 * layout; onTouchEvent does not check it, so touches still change the real layout.
	 */
	private boolean mPreview = false;
	/**
	 * Set by checkIfLevelComplete and cleared by startNewLevel; while set, onDraw shows the solved
	 * picture and any touch-down asks for the next level.
	 */
	private boolean mFinish = false;
	/**
	 * Tap mode only: true between the tap that picks a group and the tap that places it.
	 */
	private boolean mPointer = false;

	/**
	 * True gives tap-to-pick then tap-to-place; false makes a touch-down pick, moves drag the
	 * group and lifting the finger drop it.
	 */
	private boolean mDragOnClick = true;

	/**
	 * Last finger position seen by the drag-mode move case.
	 */
	private int mDragX;
	private int mDragY;

	/**
	 * Offset of the touch from the top-left corner of the touched slot, set by checkArea, so a
	 * dragged group keeps the same grip instead of jumping its corner to the finger.
	 */
	private int mX;
	private int mY;
	
	
	/**
	 * Position of the latest down or up event handled by onTouchEvent.
	 */
	private int mTouchX;
	private int mTouchY;

	/**
	 * One entry per slot in row-major order; each keeps its slot position, grid neighbour links
	 * and bitmap from ImageSplit, while getCurrentPiece names the entry whose bitmap is shown in
	 * that slot.
	 */
	PuzzlePiece[] mArrayOfPuzzles;
	/**
	 * Layout waiting for the next startNewLevel, which copies it into the slots and then drops it.
	 */
	private int[] mPuzzlePieces;
	private GameComponentCallBack mGameComponentCallBack;

	/**
	 * Pixel size of one chunk from integer division of the picture size, so remainder pixels at
	 * the right and bottom are never shown.
	 */
	private int mWidthChunks;
	private int mHeightChunks;

	/**
	 * Set to mGridSize squared by startNewLevel before splitting; ImageSplit and the draw loops
	 * size their work from it.
	 */
	private int mPieceCount = 0;
	private int mGridSize = 0;

	/**
	 * Slots of the picked group with their draw positions; the first entry is the picked slot,
	 * entries move while dragging, and exchangeChunks empties the list as it moves them.
	 */
	private ArrayList<RelatedPiece> mLatestRelatedPieces = null;

		
	/**
	 * Room around the target slot, counted by computeNL, computeNR, computeNT and computeNB; those
	 * only add, so the touch handlers reset all four to zero after each drop.
	 */
	public int mNAL =0;
	public int mNAR =0;
	public int mNAT =0;
	public int mNAB =0;

	/**
	 * How many slots the picked group reaches left, right, up and down of the picked slot,
	 * recomputed by calculationLRTB on every pick.
	 */
	public int mAL =0;
	public int mAR =0;
	public int mAT =0;
	public int mAB =0;
	
	/**
	 * Shift of the first group entry in the last move, applied to the other entries so the group
	 * keeps its shape while dragged.
	 */
	public int mDeltaX = 0;
	public int mDeltaY = 0;

	/**
	 * Grows by one per finished frame up to 35 and then alternates between 34 and 35; each star
	 * trail draws twice this many sparkles.
	 */
	public int mCounterAnimation = 0;
	/**
	 * Stays true until animation() starts the stars for a finished level.
	 */
	boolean mStopAnimation = true;
	/**
	 * Big stars of the finish animation: animation() adds four, updatePhysics moves them and
	 * clears the list when the rightward star reaches its end, and startNewLevel clears it as
	 * well.
	 */
	private ArrayList<AnimatedGraphic> graphics = new ArrayList<AnimatedGraphic>();

	/**
	 * Star image scaled to 8 px, used for the sparkles that trail the big stars.
	 */
	Bitmap mAnimationSmall ;

	public  GameView(Context context, AttributeSet attrs)
	{ 
		super(context, attrs);

		// Registering this view as the holder callback is what makes surfaceCreated start the
		// drawing thread and surfaceDestroyed stop it.
		getHolder().addCallback(this);
		mThread = new GameThread(getHolder(), this);
		
		mCntx = context;	
		// The same drawable is decoded twice and scaled to 18 px and 8 px, for the moving stars
		// and for the sparkles around them.
		mAnimation = BitmapFactory.decodeResource(getResources(), R.drawable.star);
		mAnimation = Bitmap.createScaledBitmap(mAnimation, 18, 18, true);
		mAnimationSmall = BitmapFactory.decodeResource(getResources(), R.drawable.star);
		mAnimationSmall = Bitmap.createScaledBitmap(mAnimationSmall, 8, 8, true);
		setFocusable(true);
	}
	/**
	 * Проверяет возможность подогнать части в сетку.
	 * @return Can chunks be put together as a square puzzle.
	 */
	public boolean ChunksInsert() 
	{						
		// A group fits only if, on every side, the slots it reaches from the picked slot do not
		// exceed the slots available from the target. Example on a 3 by 3 grid: a group of the
		// picked slot and the one to its right has mAR 1; dropping on slot 2 in the right column
		// gives mNAR 0, so 1 <= 0 fails and nothing moves.
		return mAL <= mNAL && mAR <= mNAR && mAT <= mNAT && mAB <= mNAB; 		
	}//ChunksInsert
	/**
	 * Разбивает изображение на части.
	 * @param imgToSplit - Image to split into chunks
	 * @param pieces - Number of chunks per side
	 * @return array of puzzle pieces, or null if chunks would be 20 px or smaller
	 */
	public PuzzlePiece[]  ImageSplit(Bitmap imgToSplit, int pieces) 
	{
		Bitmap[] bitmapsOfChunksTmp = null;
		PuzzlePiece[] arrayOfPuzzlesLocal=null;

		// Integer division: a 305 px wide picture in 3 columns gives 101 px chunks and leaves 2 px
		// unused.
		mWidthChunks = imgToSplit.getWidth() / pieces;
		mHeightChunks = imgToSplit.getHeight() / pieces;
		// Sized by mPieceCount, which startNewLevel sets to pieces * pieces before calling this.
		// If chunks are 20 px or smaller no pieces are made and null is returned.
		bitmapsOfChunksTmp = new Bitmap[mPieceCount];
		if ((mWidthChunks > 20) && (mHeightChunks > 20))
		{
			arrayOfPuzzlesLocal = new PuzzlePiece[mPieceCount];
			int xCoord = 0;
			int yCoord = 0;
			
			for (int i = 0; i < mPieceCount; i++) 
			{

				bitmapsOfChunksTmp[i] = Bitmap.createBitmap(imgToSplit, xCoord, yCoord, mWidthChunks, mHeightChunks);
				arrayOfPuzzlesLocal[i] = new PuzzlePiece(mWidthChunks, i, bitmapsOfChunksTmp[i], xCoord, yCoord);

				//Вычисление левого, правого, верхнего и нижнего соседа для каждого куска головоломки
				//Calculate left, right, top and bottom neighbor for every chunk of the puzzle 
				int left = i - 1;
				// Neighbour links are fixed grid positions, with -1 marking a board edge. Example
				// with 3 per side: i = 3 starts the second row, so although i - 1 is 2, 3 % 3 == 0
				// makes left -1.
				left = (left < 0) ? -1 : left;
				left = (i % pieces) == 0 ? -1 : left;

				// Past the last row the index would run off the grid, so it becomes -1; with 3 per
				// side, i = 7 gives 10, which is more than 8.
				int bottom = i + pieces;
				bottom = bottom > (mPieceCount - 1) ? -1 : bottom;    

				int top = i - pieces;
				top = top < 0 ? -1 : top;

				// Testing right % pieces catches the last column: with 3 per side, i = 5 gives
				// right 6 and 6 % 3 == 0, so -1.
				int right = i + 1;
				right = ( right % pieces) == 0 ? -1 : right;

				arrayOfPuzzlesLocal[i].setNeighbors(left, right, top, bottom);

				// After the last column x wraps to 0 and y moves down one chunk, so chunks are cut
				// row by row in the same order as their indexes.
				if (i % pieces == (pieces - 1))
				{
					xCoord = 0;
					yCoord += mHeightChunks;
				} 
				else
				{
					xCoord += mWidthChunks;
				}//if
			}//for	
		} // if
		return arrayOfPuzzlesLocal;

	}//ImageSplit

	/**
	 * Paints one frame: the solved picture and stars when the level is finished, each slot's own
	 * bitmap when previewing, otherwise the current layout with the picked group painted last so
	 * it lies on top of the other slots.
	 */
	@Override
	public void onDraw(Canvas canvas) 
	{ 
		canvas.drawColor(0x65000000);
		
		
		Paint paint1 = new Paint();
		paint1.setColor(android.graphics.Color.BLACK);
		paint1.setStrokeWidth(3f);
	    // Two black strokes at x = mWidth mark the right edge of the board; they run down to y =
	    // mWidth, so the board is treated as a square.
	    canvas.drawLine(mWidth, 3, mWidth  , mWidth, paint1);
	    canvas.drawLine(mWidth, 1, (mWidth) , mWidth, paint1);
	    

	    // Run before drawing so the mFinish test below already reflects the layout of this frame.
	    this.checkIfLevelComplete();
		Paint paint;	
		synchronized (mThread.getSurfaceHolder()) 
		{
			if (mFinish == false) 
			{
				if (mPreview == false) 
				{
					if (this.mArrayOfPuzzles != null) 
					{
						for (int i = 0; i < mPieceCount; i++) 
						{
							// Slots in the picked group are skipped here and painted later at
							// their drag positions.
							if (this.getPresence(mArrayOfPuzzles[i].getNumber()) == false) 
							{
								if( mArrayOfPuzzles[i] != null ) 
								{
									int left = mArrayOfPuzzles[i].getX();
									int top = mArrayOfPuzzles[i].getY();
									// The bitmap comes from the entry named by getCurrentPiece, so
									// a slot shows whichever piece now sits in it; an out-of-range
									// value draws nothing for that slot.
									if ((mArrayOfPuzzles[i].getCurrentPiece() < mPieceCount) &&  (mArrayOfPuzzles[i].getCurrentPiece() >= 0)) 
									{
										Bitmap bmp = mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getBitmap();
										canvas.drawBitmap(bmp, left, top, null);
										// Each edge is a 2 px black line on the edge plus a gray
										// line this many pixels inside it.
										int bottomLeftRightTop = 1;
										// A slot that shows its own piece gets no border at all;
										// only misplaced pieces are outlined.
										if (mArrayOfPuzzles[i].getCurrentPiece() != mArrayOfPuzzles[i].getNumber()) 
										{
											Paint  topLeft;
											Paint  bottomRight;
											
											   topLeft = new Paint();
												topLeft.setColor(android.graphics.Color.BLACK);
												topLeft.setStrokeWidth(2f);
											
											 bottomRight  = new Paint();
											 bottomRight.setColor(android.graphics.Color.GRAY);
											 bottomRight.setStrokeWidth(2f);
												
											int right = mWidthChunks + left; 
											int bottom = mHeightChunks + top;
										
										  // Top edge: if the piece shown above is not this piece's
										  // top neighbour the whole top edge is drawn; if it is,
										  // the edge stays open and only 1 px ticks are drawn at
										  // the top corners where the side edges are not joined,
										  // so joined pieces read as one.
										  if ((i - mGridSize) >= 0) 
										  {
											  if (mArrayOfPuzzles != null && mArrayOfPuzzles[i - mGridSize] != null) 
											  {
												  if (mArrayOfPuzzles[mArrayOfPuzzles[i - mGridSize].getCurrentPiece()].getNumber() !=  mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getTopNeighbor()) 
												  {
													  canvas.drawLine(left+bottomLeftRightTop, top+bottomLeftRightTop,    right-bottomLeftRightTop, top+bottomLeftRightTop, bottomRight);
													  canvas.drawLine(left, top, right, top, topLeft);
												  } 
												  else if (mArrayOfPuzzles[i].getTopNeighbor() != -1) 
												  {
													  
													  if(i + 1 < mPieceCount && mArrayOfPuzzles[i + 1] != null && mArrayOfPuzzles[mArrayOfPuzzles[i + 1].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getRightNeighbor())
													  {

														  canvas.drawLine(right-bottomLeftRightTop, top, right-bottomLeftRightTop, top+bottomLeftRightTop, bottomRight);		
														  canvas.drawLine(right, top, right, top+bottomLeftRightTop, topLeft);
													  }
													  if (mArrayOfPuzzles[i].getRightNeighbor() == -1) 
													  {
														  canvas.drawLine(right-bottomLeftRightTop, top, right-bottomLeftRightTop, top+bottomLeftRightTop, bottomRight);		
														  canvas.drawLine(right, top, right, top+bottomLeftRightTop, topLeft);
													  }
													  if((i - 1) >= 0 && mArrayOfPuzzles[i - 1] != null && mArrayOfPuzzles[mArrayOfPuzzles[i - 1].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getLeftNeighbor()) 
													  {
														  canvas.drawLine(left, top, left, top+bottomLeftRightTop, topLeft);
														  canvas.drawLine(left+bottomLeftRightTop, top, left+bottomLeftRightTop, top+bottomLeftRightTop, bottomRight);
													  }
													  if (mArrayOfPuzzles[i].getLeftNeighbor() == -1) 
													  {															  
														  canvas.drawLine(left, top, left, top+bottomLeftRightTop, topLeft);
														  canvas.drawLine(left+bottomLeftRightTop, top, left+bottomLeftRightTop, top+bottomLeftRightTop, bottomRight);
													  }

												  } 
												  else if (mArrayOfPuzzles[i].getTopNeighbor() == -1)
												  {
													  canvas.drawLine(left+bottomLeftRightTop, top+bottomLeftRightTop,    right-bottomLeftRightTop, top+bottomLeftRightTop, bottomRight);
													  canvas.drawLine(left, top, right, top, topLeft);
												  }
												  
											  }
										  } 
										  else 
										  {
											  // In the first row there is no slot above; every
											  // first-row slot has a top link of -1 from
											  // ImageSplit, so its top edge is drawn.
											  if (mArrayOfPuzzles[i].getTopNeighbor() == -1) 
											  {
												  canvas.drawLine(left+bottomLeftRightTop, top+bottomLeftRightTop,    right-bottomLeftRightTop, top+bottomLeftRightTop, bottomRight);
												  canvas.drawLine(left, top, right, top, topLeft);
											  }
										  }//if
										  
										  // Right edge by the same rule with slot i + 1 and the
										  // right link; in the last column i + 1 starts the next
										  // row, and because the slot's own right link is -1
										  // there, a match across that wrap still draws the edge.
										  if ((i + 1) < mPieceCount) 
										  {
											  if (mArrayOfPuzzles != null && mArrayOfPuzzles[i + 1] != null) 
											  {
												  if (mArrayOfPuzzles[mArrayOfPuzzles[i + 1].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getRightNeighbor()) 
												  {
													  canvas.drawLine(right-bottomLeftRightTop,   top+bottomLeftRightTop,  right-bottomLeftRightTop,  bottom-bottomLeftRightTop, bottomRight);
													  canvas.drawLine(right, top, right, bottom, topLeft);
												  } 
												  else if ( mArrayOfPuzzles[i].getRightNeighbor() != -1) 
												  {
													  
													  if( (i - mGridSize) >= 0 && mArrayOfPuzzles[i - mGridSize] != null && mArrayOfPuzzles[mArrayOfPuzzles[i - mGridSize].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getTopNeighbor())
													  {
														  canvas.drawLine( right-bottomLeftRightTop, top+bottomLeftRightTop,right, top+bottomLeftRightTop, bottomRight);
														  canvas.drawLine( right-bottomLeftRightTop, top, right, top, topLeft);
													  }
													  if (mArrayOfPuzzles[i].getTopNeighbor() == -1) 
													  {
														  canvas.drawLine( right-bottomLeftRightTop, top+bottomLeftRightTop,right, top+bottomLeftRightTop, bottomRight);
														  canvas.drawLine( right-bottomLeftRightTop, top, right, top, topLeft);
													  }
													  if((i + mGridSize) < mPieceCount && mArrayOfPuzzles[i + mGridSize] != null &&  mArrayOfPuzzles[mArrayOfPuzzles[mGridSize + i].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getBottomNeighbor())
													  {
														  canvas.drawLine( right-bottomLeftRightTop, bottom-bottomLeftRightTop, right, bottom-bottomLeftRightTop, bottomRight);
														  canvas.drawLine( right-bottomLeftRightTop, bottom, right, bottom, topLeft);

													  }
													  if(mArrayOfPuzzles[i].getBottomNeighbor() == -1) 
													  {
														  canvas.drawLine( right-bottomLeftRightTop, bottom-bottomLeftRightTop, right, bottom-bottomLeftRightTop, bottomRight);
														  canvas.drawLine( right-bottomLeftRightTop, bottom, right, bottom, topLeft);
													  }
												  }
												  else  if (mArrayOfPuzzles[i].getRightNeighbor() == -1) 
												  {
													  canvas.drawLine(right-bottomLeftRightTop,   top+bottomLeftRightTop,  right-bottomLeftRightTop,  bottom-bottomLeftRightTop, bottomRight);
													  canvas.drawLine(right, top, right, bottom, topLeft);
												  }
											  }
										  } 
										  else 
										  {
											  if (mArrayOfPuzzles[i].getRightNeighbor() == -1)
											  {
												  canvas.drawLine(right-bottomLeftRightTop,   top+bottomLeftRightTop,  right-bottomLeftRightTop,  bottom-bottomLeftRightTop, bottomRight);
												  canvas.drawLine(right, top, right, bottom, topLeft);
											  }
										  }//if
										  
										  // Bottom edge by the same rule with the slot one row
										  // below, i + mGridSize; ticks are drawn at the bottom
										  // corners where the sides are not joined.
										  if (( i + mGridSize) < mPieceCount) 
										  {
											 
											  if (mArrayOfPuzzles != null && mArrayOfPuzzles[i + mGridSize] != null) 
											  {
												  if (mArrayOfPuzzles[mArrayOfPuzzles[mGridSize + i].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getBottomNeighbor())
												  {
													  canvas.drawLine( left+bottomLeftRightTop, bottom-bottomLeftRightTop, right-bottomLeftRightTop, bottom-bottomLeftRightTop, bottomRight);
													  canvas.drawLine( left, bottom, right, bottom, topLeft);
												  } 
												  else 
												  {
													  
													  if (((i + 1) < mPieceCount) &&  mArrayOfPuzzles[i + 1] != null && mArrayOfPuzzles[mArrayOfPuzzles[i + 1].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getRightNeighbor()) 
													  {
														  canvas.drawLine( right-bottomLeftRightTop, bottom-bottomLeftRightTop, right-bottomLeftRightTop, bottom, bottomRight);
														  canvas.drawLine( right, bottom-bottomLeftRightTop, right, bottom, topLeft);
													  }
													  if (mArrayOfPuzzles[i].getRightNeighbor() == -1) 
													  {
														  canvas.drawLine( right-bottomLeftRightTop, bottom-bottomLeftRightTop, right-bottomLeftRightTop, bottom, bottomRight);
														  canvas.drawLine( right, bottom-bottomLeftRightTop, right, bottom, topLeft);
													  }
													  if( (i - 1) >= 0 &&  mArrayOfPuzzles[i - 1] != null && mArrayOfPuzzles[mArrayOfPuzzles[i - 1].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getLeftNeighbor()) 
													  {
														  canvas.drawLine( left+bottomLeftRightTop, bottom-bottomLeftRightTop, left+bottomLeftRightTop, bottom, bottomRight);
														  canvas.drawLine( left, bottom-bottomLeftRightTop, left, bottom, topLeft);
													  } 
													  if (mArrayOfPuzzles[i].getLeftNeighbor() == -1)
													  {
														  canvas.drawLine( left+bottomLeftRightTop, bottom-bottomLeftRightTop, left+bottomLeftRightTop, bottom, bottomRight);
														  canvas.drawLine( left, bottom-bottomLeftRightTop, left, bottom, topLeft);
													  } 
													  else if (mArrayOfPuzzles[i].getBottomNeighbor() == -1) 
													  {
														  canvas.drawLine( left+bottomLeftRightTop, bottom-bottomLeftRightTop, right-bottomLeftRightTop, bottom-bottomLeftRightTop, bottomRight);
														  canvas.drawLine( left, bottom, right, bottom, topLeft);
													  }
													  
												  }
											  }
										  } 
										  else 
										  {
											  if (mArrayOfPuzzles[i].getBottomNeighbor() == -1) 
											  {
												  canvas.drawLine( left+bottomLeftRightTop, bottom-bottomLeftRightTop, right-bottomLeftRightTop, bottom-bottomLeftRightTop, bottomRight);
												  canvas.drawLine( left, bottom, right, bottom, topLeft);
											  }
										  }//if
										  
										  // Left edge comes last: when it is joined, corner ticks
										  // are drawn and continue skips the full left line at the
										  // end of this block; otherwise the gray inner line is
										  // drawn here and the black outer line after the block.
										  if ((i - 1) >= 0) 
										  {
											 // When the slot before is missing or has a negative
											 // number, continue also skips the outer left line of
											 // this slot.
											 if (mArrayOfPuzzles == null || mArrayOfPuzzles[i - 1] == null ||  mArrayOfPuzzles[i - 1].getNumber() < 0) 
											 {
												 continue;
											 }
											 if (mArrayOfPuzzles[mArrayOfPuzzles[i - 1].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getLeftNeighbor()) 
											 {
												 canvas.drawLine(left+bottomLeftRightTop, top+bottomLeftRightTop,left+bottomLeftRightTop, bottom-bottomLeftRightTop, bottomRight);
											 } 
											 else 
											 {
												 
												 if (mArrayOfPuzzles[i].getLeftNeighbor() != -1) 
												 {
													 if ((i - mGridSize) >= 0 ) 
													 {
														 if ( mArrayOfPuzzles[i - mGridSize] != null && mArrayOfPuzzles[mArrayOfPuzzles[i - mGridSize].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getTopNeighbor()) 
														 {
															 canvas.drawLine(left, top+bottomLeftRightTop, left+bottomLeftRightTop, top+bottomLeftRightTop, bottomRight);
															 canvas.drawLine(left, top, left+bottomLeftRightTop, top, topLeft);
														 }
													 } 
													 else if (mArrayOfPuzzles[i].getTopNeighbor() == -1) 
													 {
														 canvas.drawLine(left, top+bottomLeftRightTop, left+bottomLeftRightTop, top+bottomLeftRightTop, bottomRight);
														 canvas.drawLine(left, top, left+bottomLeftRightTop, top, topLeft);
													 }

													 if (( i + mGridSize) < mPieceCount) 
													 {
														 if (mArrayOfPuzzles[i + mGridSize] != null && mArrayOfPuzzles[mArrayOfPuzzles[mGridSize + i].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[i].getCurrentPiece()].getBottomNeighbor()) 
														 {
															 canvas.drawLine(left, bottom-bottomLeftRightTop, left+bottomLeftRightTop, bottom-bottomLeftRightTop, bottomRight);
															 canvas.drawLine(left, bottom, left+bottomLeftRightTop, bottom, topLeft);
														 } 
													 } 
													 else if (mArrayOfPuzzles[i].getBottomNeighbor() == -1) 
													 {
														 canvas.drawLine(left, bottom-bottomLeftRightTop,  left+bottomLeftRightTop, bottom-bottomLeftRightTop, bottomRight);
														 canvas.drawLine(left, bottom, left+bottomLeftRightTop, bottom, topLeft);
													 }
													 // the left border is not drawn for a piece joined to its left neighbor
													 continue;
												 } 
												 else if (mArrayOfPuzzles[i].getLeftNeighbor() == -1) 
												 {
													 canvas.drawLine(left+bottomLeftRightTop, top+bottomLeftRightTop,    left+bottomLeftRightTop, bottom-bottomLeftRightTop, bottomRight);
												 }
												 
											 }
											
										  } 
										  else 
										  {
											  // Slot 0 has no slot before it, so only the inner
											  // gray line is drawn here and the outer line
											  // follows.
											  canvas.drawLine(left+bottomLeftRightTop, top+bottomLeftRightTop, left+bottomLeftRightTop, bottom-bottomLeftRightTop, bottomRight);
										  }//if
										
										  // Reached for every left edge that is not joined, so the
										  // black outer line is drawn last.
										  canvas.drawLine(left, top, left, bottom, topLeft);

										} // if
									}// if
								}
							}
						}
					}
					// The picked group is painted after every other slot so it covers them while
					// being dragged.
					if (mActionPiece != -1) 
					{  

						paint = new Paint();
						paint.setStrokeWidth(3);
						
						{
							// Outline colour shows the mode: black while dragging, opaque orange
							// (0xFFFF9900) while a tap-mode group waits for its target.
							if (mDragOnClick == false) 
							{
								paint.setColor(android.graphics.Color.BLACK);
							} else
							{
								paint.setColor(0xFFFF9900);
							}
						}


						if (mLatestRelatedPieces != null) 
						{
							for (int i = 0; i < mLatestRelatedPieces.size(); i++) 
							{
								int piece = (mLatestRelatedPieces.get(i)).getIndex();
								// Each entry draws the piece shown in its slot at the entry's
								// current position, which differs from the slot position only
								// after drag moves.
								if( mArrayOfPuzzles[piece] != null ) 
								{
									Bitmap bmp =  mArrayOfPuzzles[mArrayOfPuzzles[piece].getCurrentPiece()].getBitmap();
									int left = (mLatestRelatedPieces.get(i)).getX();
									int top = (mLatestRelatedPieces.get(i)).getY();
									canvas.drawBitmap(bmp, left, top, null);

									int right = left + mWidthChunks; // Находим нижнюю часть и правую границу фрагмента головоломки                    	
									int bottom = top + mHeightChunks;  

								
									// A side of the group is outlined where the adjacent slot does
									// not show the matching neighbour, or where the slot's link or
									// the shown piece's link marks a board edge; joined inner
									// sides stay open.
									if ((piece - mGridSize) >= 0) 
									{
										if (mArrayOfPuzzles != null && mArrayOfPuzzles[piece - mGridSize] != null && mArrayOfPuzzles[piece - mGridSize].getNumber() < mPieceCount  && mArrayOfPuzzles[mArrayOfPuzzles[piece - mGridSize].getCurrentPiece()].getNumber() !=  mArrayOfPuzzles[mArrayOfPuzzles[piece].getCurrentPiece()].getTopNeighbor()) 
										{
											canvas.drawLine(left, top, right, top, paint);
										} 
									} 
									
									if (mArrayOfPuzzles[mArrayOfPuzzles[piece].getCurrentPiece()].getTopNeighbor() == -1 || mArrayOfPuzzles[mArrayOfPuzzles[piece].getNumber()].getTopNeighbor() == -1 ) 
									{
										canvas.drawLine(left, top, right, top, paint);
									}

									if((piece + 1) < mPieceCount && mArrayOfPuzzles != null && mArrayOfPuzzles[piece + 1] != null && mArrayOfPuzzles[piece + 1].getNumber() < mPieceCount && mArrayOfPuzzles[mArrayOfPuzzles[piece + 1].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[piece].getCurrentPiece()].getRightNeighbor()) 
									{
										canvas.drawLine(right, top, right, bottom, paint); // Правая сторона
									}
									if (mArrayOfPuzzles[piece].getRightNeighbor() == -1||mArrayOfPuzzles[mArrayOfPuzzles[piece].getNumber()].getRightNeighbor() == -1) 
									{
										canvas.drawLine(right, top, right, bottom, paint);
									}
									
									if ((piece + mGridSize) < mPieceCount  && mArrayOfPuzzles != null && mArrayOfPuzzles[mGridSize + piece] != null && mArrayOfPuzzles[mGridSize + piece].getNumber() < mPieceCount  && mArrayOfPuzzles[mArrayOfPuzzles[mGridSize + piece].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[piece].getCurrentPiece()].getBottomNeighbor()) 
									{
										
										canvas.drawLine(left, bottom, right, bottom, paint); // Нижняя сторона
									}
									if (mArrayOfPuzzles[piece].getBottomNeighbor() == -1 || mArrayOfPuzzles[mArrayOfPuzzles[piece].getNumber()].getBottomNeighbor() == -1) 
									{
										canvas.drawLine(left, bottom, right, bottom, paint);
									}

									if ((piece - 1) >= 0 && mArrayOfPuzzles != null && mArrayOfPuzzles[piece - 1] != null && mArrayOfPuzzles[piece - 1].getNumber() >= 0  && mArrayOfPuzzles[mArrayOfPuzzles[piece - 1].getCurrentPiece()].getNumber() != mArrayOfPuzzles[mArrayOfPuzzles[piece].getCurrentPiece()].getLeftNeighbor()) 
									{
										canvas.drawLine(left, top, left, bottom, paint); // Левая сторона
									}
									if(mArrayOfPuzzles[piece].getLeftNeighbor() == -1 || mArrayOfPuzzles[mArrayOfPuzzles[piece].getNumber()].getLeftNeighbor() == -1) 
									{
										canvas.drawLine(left, top, left, bottom, paint); // Левая сторона
									}
								} 
							} // for
						} 
					} 
				} 
				else // preview
				{
					// Preview draws each slot's own bitmap rather than its current piece, so the
					// solved picture is shown cut into pieces.
					for (int i = 0; i < mPieceCount; i++) 
					{
						 paint  = new Paint();
						paint.setColor(android.graphics.Color.BLACK);
						paint.setStrokeWidth(2);
						
					  Paint paint2  = new Paint();
						paint2.setColor(android.graphics.Color.GRAY);
						paint2.setStrokeWidth(2);
						
						if (mArrayOfPuzzles != null) 
						{
							int left = mArrayOfPuzzles[i].getX();
							int top = mArrayOfPuzzles[i].getY();
							Bitmap bmp = mArrayOfPuzzles[i].getBitmap();
							canvas.drawBitmap(bmp, left, top, null);
							int right = left + mWidthChunks; // Находим нижнюю часть и правую границу фрагмента головоломки            	                        	
							int bottom = top + mHeightChunks;  

							//Draw the top, bottom, left and right borders
							// drawing of lines delimiting a fragment
							canvas.drawLine(left, top+1, right, top+1, paint2);
							canvas.drawLine(right-1, top, right-1, bottom, paint2);

							canvas.drawLine(left, bottom-1, right, bottom-1, paint2);
							canvas.drawLine(left+1, top, left+1, bottom, paint2);

							// Black lines sit on the exact chunk edges, with the gray lines drawn
							// above 1 px inside them.
							canvas.drawLine(left, top, right, top, paint);
							canvas.drawLine(right, top, right, bottom, paint);
							canvas.drawLine(left, bottom, right, bottom, paint);
							canvas.drawLine(left, top, left, bottom, paint);
						}
					}//for
				}//if
			} 
		    else 
			{	
		    	
		    		// Called on every frame while the level is finished, not just once.
		    		this.mGameComponentCallBack.changeButtonToNext();
					canvas.drawBitmap(mPuzzleBitmap, 0, 0, null); // при завершении уровня целиком изображение
				
					paint1.setColor(0xFFFF9900);
					paint1.setStrokeWidth(2);
					// Orange frame drawn 1 px inside a square of side mWidth.
					canvas.drawLine(0, 1, mWidth  , 1, paint1);
					canvas.drawLine(1, 0, 1  , mWidth-1, paint1);
				    canvas.drawLine(0, mWidth-1, mWidth  , mWidth-1, paint1);
				    canvas.drawLine(mWidth-1, 1, mWidth-1  , mWidth-1, paint1);
				
				    // Stars are drawn only after animation() has run for this level.
				    if (mStopAnimation == false) 
				    {
				    	if (graphics != null) 
				    	{
				    		// Big stars at the positions updatePhysics gave them.
				    		for (int i = 0; i < graphics.size(); i++) 
				    		{
				    			int xCoord = graphics.get(i).getX();
				    			int yCoord = graphics.get(i).getY();					
				    			canvas.drawBitmap( mAnimation, xCoord, yCoord, null);
				    		}
							
				    		// Sparkle trails: each big star leaves mCounterAnimation * 2 small
				    		// stars at random spots behind it. For star 0, moving right along the
				    		// top, x is random in [0, star x), and y lies within 20 px of the top
				    		// over the right half of that range and within 30 px over the left
				    		// half.
				    		for (int i = 0; i < mCounterAnimation * 2; i++) 
				    		{	
				    			
				    			if(graphics.size() != 0){
				    				
				    				int xCoord = (int) (Math.random() * (graphics.get(0).getX()));
				    			
				    				int yCoord = 0;
				    				if(xCoord > (graphics.get(0).getX()) / 2)
				    					yCoord = (int) (Math.random() * 20);
				    				else
				    					yCoord = (int) (Math.random() * 30);
				    				
				    				canvas.drawBitmap(mAnimationSmall, xCoord, yCoord, null);
				    			}
				    					    			
				    		}
				    		
				    		// Star 1 moves down the left side; its trail has y random in [0, star
				    		// y), with x within 30 px of the left edge over the upper half and
				    		// within 20 px over the lower half.
				    		for (int i = 0; i < mCounterAnimation * 2; i++) 
				    		{				    				 
				    			
				    			if(graphics.size() >= 1){

				    				int yCoord = (int) (Math.random() * (graphics.get(1).getY()));   			
				    				int xCoord = 0;
				    				if(yCoord < (graphics.get(1).getY()) / 2)
				    					xCoord = (int) (Math.random() * 30);
				    				else
				    					xCoord  = (int) (Math.random() * 20);
				    				
				    			
				    				canvas.drawBitmap(mAnimationSmall, xCoord, yCoord, null);
				    			}			   	
				    		}
				    		
				    		// Star 2 moves left along the bottom; its trail has x random between
				    		// the star's x and mWidth, and y within 30 px above mWidth.
				    		for (int i = 0; i < mCounterAnimation * 2; i++) 
				    		{
				    			
				    			if(graphics.size() >= 2){
				    				int xCoord = mWidth - graphics.get(2).getX();				    			
				    				xCoord = graphics.get(2).getX() + (int) (Math.random() * xCoord);
				    				int yCoord;
				    				if(xCoord < (graphics.get(2).getX()) / 2)
				    					yCoord = mWidth - (int) (Math.random() * 20);
				    				else
				    					yCoord = mWidth - (int) (Math.random() * 30);
				    				
				    				canvas.drawBitmap(mAnimationSmall, xCoord, yCoord, null);
				    			}
				    					    
				    		}
				    		
				    		// Star 3 moves up the right side; its trail has y random between the
				    		// star's y and mWidth, and x within 30 px left of mWidth.
				    		for (int i = 0; i < mCounterAnimation * 2; i++) 
				    		{
				    			
				    			if(graphics.size() >= 3)
				    			{	 	    							    			
				    				int yCoord = mWidth - graphics.get(3).getY();				    			
				    				yCoord = graphics.get(3).getY() + (int) (Math.random() * yCoord);
                                    int xCoord;
				    				if(yCoord < (graphics.get(3).getY()) / 2)
				    					xCoord = mWidth - (int) (Math.random() * 20);
				    				else
				    					xCoord = mWidth - (int) (Math.random() * 30);

				    				canvas.drawBitmap(mAnimationSmall, xCoord, yCoord, null);
				    			}
				    		}			
				    	} 
				    }
				    // Once the counter reaches 35 it steps 34, 35, 34, so each trail settles at 68
				    // or 70 sparkles; startNewLevel does not reset it.
				    if (mCounterAnimation < 35) 
				    {
				    	mCounterAnimation++;
				    } else 
				    {
				    	mCounterAnimation--;
				    }
				    // Advances the stars once per finished frame.
				    if(graphics != null) 
				    {
				    	updatePhysics();
				    }
				} 
					  
		 }
	}
		
	/**
	 * Routes touches by mode. In tap mode a down on a slot either picks it with its joined group
	 * (first tap) or drops the group there (second tap). In drag mode a down picks, a move drags
	 * the group's draw positions and an up drops. A drop counts the room at the target, shifts the
	 * group if it fits, clears the selection and starts the finish when the layout is solved.
	 * Always returns true so the view keeps receiving the gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (this.mFinish == false )
		{
			
			
			// The cases have no break at their ends, so a down that reaches the end of its case
			// runs on into the move and up code.
			switch (event.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				// Drag mode: the down only picks, and the group is moved later by the move and up
				// cases.
				if (mDragOnClick == false) 
				{
					mTouchX = (int) event.getX();
					mTouchY = (int) event.getY();
					// checkArea also stores the grip offset in mX and mY, which the move case
					// uses.
					int piece = checkArea(mTouchX, mTouchY);
					if (piece != -1)
					{
						mActionPiece = piece;
						mLatestRelatedPieces = new ArrayList<RelatedPiece>();
						// A fresh list is needed because searchNeighbors appends to it and skips
						// slots already in it; the picked slot becomes the first entry, which
						// calculationLRTB relies on.
						searchNeighbors(mActionPiece);
						calculationLRTB(mActionPiece);
						this.mGameComponentCallBack.playSound(2);
						break;
					}
					// A down that hits no piece changes nothing and skips invalidate.
					return true;
				}//if
				// Tap mode: mPointer tells whether this tap picks a group or places it.
				if (mPointer == false) 
				{
					// first tap selects the pieces
					mTouchX = (int) event.getX();
					mTouchY = (int) event.getY();
					int piece = checkArea(mTouchX, mTouchY);
					if (piece != -1)
					{
						mActionPiece = piece;
						mLatestRelatedPieces = new ArrayList<RelatedPiece>();
						searchNeighbors(mActionPiece);
						calculationLRTB(mActionPiece);
						this.mGameComponentCallBack.playSound(2);
						mPointer = true;
						break;
					}
					return true;
				}
				else
				{
					// second tap places the selected pieces
					mTouchX = (int) event.getX();
					mTouchY = (int) event.getY();
					int piece = checkArea(mTouchX, mTouchY);
					// Second tap on a piece: the group will shift so that the picked slot lands on
					// the tapped one. A second tap that hits no piece falls through to the move
					// and up cases, which end in return true in tap mode, so the group stays
					// picked.
					if (piece != -1 && (mActionPiece >=0) && (mActionPiece < this.mArrayOfPuzzles.length))
					{

						this.mTargetPiece  = piece;

						// The counters start from zero, left by the previous drop or by their
						// initial values.
						this.computeNL(mTargetPiece);
						this.computeNR(mTargetPiece);
						this.computeNT(mTargetPiece);
						this.computeNB(mTargetPiece);


						// A refused drop still plays the sound and clears the selection, leaving
						// the layout unchanged.
						if (this.ChunksInsert())
						{
							if ((mTargetPiece >=0) && (mTargetPiece < this.mArrayOfPuzzles.length))
							{
								exchangeChunks(mActionPiece, mTargetPiece);
							}//if
						}//if
						this.mGameComponentCallBack.playSound(1);
						mActionPiece = -1;
						mTargetPiece = -1;

						mX = 0;
						mY = 0;

						// Reset is needed because the compute methods only add to these counters.
						mNAL=0;
						mNAR=0;
						mNAT=0;
						mNAB=0;

						mPointer = false;
						// exchangeChunks has already emptied the list when it ran; this clears it
						// when the drop was refused.
						mLatestRelatedPieces.clear();
						this.checkIfLevelComplete();
						// The star animation is started before passedLevel is reported.
						if (this.mFinish==true)
						{
							animation();
							this.mGameComponentCallBack.playSound(3);
							this.mGameComponentCallBack.passedLevel();
							
						}
						break;
					}
				}
			case MotionEvent.ACTION_MOVE:
				
				// Drag mode move: only draw positions change, and the slots themselves are
				// untouched until the drop.
				if (mDragOnClick == false)
				{
					mDragX = (int) event.getX();
					mDragY = (int) event.getY();
					// Subtracting the grip offset keeps the finger on the same spot of the picked
					// piece. Example: touching (130, 40) on a slot at (100, 0) gives offset (30,
					// 40); a move to (200, 90) puts the first entry at (170, 50), mDeltaX = 100 -
					// 170 = -70, and every other entry moves 70 px right.
					int currentX = mDragX - mX;
					int currentY = mDragY - mY;

					if ((mLatestRelatedPieces != null) && (mLatestRelatedPieces.size() > 0)) // перетаскивание выбранных кусков
					{              
						mDeltaX = (mLatestRelatedPieces.get(0)).getX() - (currentX);
						mDeltaY = (mLatestRelatedPieces.get(0)).getY() - (currentY);

						(mLatestRelatedPieces.get(0)).setX(currentX);
						(mLatestRelatedPieces.get(0)).setY(currentY);
						for (int i = 1; i < mLatestRelatedPieces.size(); i++) 
						{
							(mLatestRelatedPieces.get(i)).setX((mLatestRelatedPieces.get(i)).getX() - mDeltaX);
							(mLatestRelatedPieces.get(i)).setY((mLatestRelatedPieces.get(i)).getY() - mDeltaY);
						}
						break;
					}
				}
			case MotionEvent.ACTION_UP:
				// Drag mode lift: drop the group on the slot under the finger.
				if (mDragOnClick == false) 
				{
					
						
						mTouchX = (int) event.getX();
						mTouchY = (int) event.getY();
						int piece = checkArea(mTouchX, mTouchY);
						// The target is the slot under the finger when it lifts, not where the
						// group's corner is drawn.
						if (piece != -1 && (mActionPiece >=0) && (mActionPiece < this.mArrayOfPuzzles.length))
						{

							this.mTargetPiece  = piece;

							this.computeNL(mTargetPiece);
							this.computeNR(mTargetPiece);
							this.computeNT(mTargetPiece);
							this.computeNB(mTargetPiece);


							if (this.ChunksInsert())
							{
								if ((mTargetPiece >=0) && (mTargetPiece < this.mArrayOfPuzzles.length))
								{
									exchangeChunks(mActionPiece, mTargetPiece);
								}//if
							}//if
							this.mGameComponentCallBack.playSound(1);
							mActionPiece = -1;
							mTargetPiece = -1;

							mX = 0;
							mY = 0;

							mNAL=0;
							mNAR=0;
							mNAT=0;
							mNAB=0;
							if (mLatestRelatedPieces != null) 
							{
								mLatestRelatedPieces.clear();
							}
							this.checkIfLevelComplete();
							if (this.mFinish==true)
							{
								animation();
								this.mGameComponentCallBack.playSound(3);
								this.mGameComponentCallBack.passedLevel();
								
							}
						} 
						else 
						{
							// Lifting outside every slot cancels: only draw positions were
							// changed, so clearing the list is enough to leave the layout as it
							// was.
							mActionPiece = -1;
							mTargetPiece = -1;
							if (mLatestRelatedPieces != null) 
							{
								mLatestRelatedPieces.clear();
							}//if
						}//if
					
				}
				else
				{
					return true;
				}//if
				
				
				break;
			// Other actions are ignored without a redraw.
			default:
				return true;
			}
			// Requests a redraw after every handled down, move or up.
			invalidate();
		} else {
			// While finished, any touch-down asks for the next level.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				this.mGameComponentCallBack.clickNextButton();
			}
		}
		return true;

	}

	/**
	 * Takes effect on the next touch; a group that is already picked stays picked.
	 */
	public void setDragOnClick(boolean dragOnClick)
	{
		this.mDragOnClick = dragOnClick;
	}

	/**
	 * Counts slots whose shown piece is their own; mFinish is set only when that count equals
	 * mPieceCount and is never cleared here.
	 */
	public void checkIfLevelComplete() 
	{
		if (this.mArrayOfPuzzles != null) 
		{
			int arrayOfInLine = 0;
			for (int i = 0; i < mArrayOfPuzzles.length; i++) 
			{
				if (mArrayOfPuzzles != null && mArrayOfPuzzles[i].getCurrentPiece() == mArrayOfPuzzles[i].getNumber()) 
				{
					arrayOfInLine++;
				}
			}
			if (arrayOfInLine == mPieceCount)
			{
				mFinish = true;
			}
		}
	}


	/**
	 * Вычисляет, на сколько кусков группа выступает влево, вправо, вверх и вниз от выбранного куска.
	 * @param actionPiece
	 */
	public void calculationLRTB(int actionPiece) 
	{
		// Uses slot positions, not drag positions, and starts from entry 1 because searchNeighbors
		// always puts the picked slot first. Example with 100 px chunks: a picked slot at (100,
		// 100) with group slots at (200, 100) and (100, 200) gives right and bottom distances of
		// 100, so mAR = mAB = 1 and mAL = mAT = 0.
		int maxx = mArrayOfPuzzles[actionPiece].getX();
		int maxy = mArrayOfPuzzles[actionPiece].getY();

		int minx = mArrayOfPuzzles[actionPiece].getX();
		int miny = mArrayOfPuzzles[actionPiece].getY();

		// Ищет наибольшие и наименьшие x и y среди связанных кусков

		for (int i = 1; i < this.mLatestRelatedPieces.size(); i++) 
		{
			int piece = this.mLatestRelatedPieces.get(i).getIndex();

			if (mArrayOfPuzzles[piece].getX() > maxx) 
			{
				maxx = mArrayOfPuzzles[piece].getX();
			}

			if (mArrayOfPuzzles[piece].getX() < minx) 
			{
				minx = mArrayOfPuzzles[piece].getX();
			}

			if (mArrayOfPuzzles[piece].getY() > maxy) 
			{
				maxy = mArrayOfPuzzles[piece].getY();
			}

			if (mArrayOfPuzzles[piece].getY() < miny) 
			{
				miny = mArrayOfPuzzles[piece].getY();
			}
		}

		int left =(mArrayOfPuzzles[actionPiece].getX()-minx); // Слева            		
		int right= (maxx - mArrayOfPuzzles[actionPiece].getX()); // Справа           		
		int top= (mArrayOfPuzzles[actionPiece].getY()-miny); // Сверху            		
		int bottom=(maxy - mArrayOfPuzzles[actionPiece].getY()); // Снизу

		this.mAL =left/mWidthChunks;
		this.mAR =right/mWidthChunks; 
		this.mAT = top/mWidthChunks;
		this.mAB =bottom/mWidthChunks; 
		
	}

	/**
	 * Определяет кусок, в который попадает точка касания.
	 * @param x - Current x position
	 * @param y - Current y position
	 * @return индекс куска или -1
	 */
	public int checkArea(int x, int y) 
	{
		// Scans slots in index order and returns the first whose contains check accepts the point;
		// mX and mY change only on a hit.
		if (mArrayOfPuzzles != null) 
		{
			for (int i = 0; i < this.mArrayOfPuzzles.length; i++) 
			{
				if (this.mArrayOfPuzzles[i].contains(x,y)== true) 
				{
					mX = x - mArrayOfPuzzles[i].getX();
					mY = y - mArrayOfPuzzles[i].getY();
					return i;
				}//if
			}//for
		}
		return -1;
	}

	/**
	 * Начинает новый уровень
	 * @param gameComponentCallBack - обработчик событий игровой логики
	 * @param puzzleBitmap          - изображение, которое разбивается на куски
	 * @param gridSize              - количество кусков по стороне
	 * @param size                  - не используется
	 */
	public void startNewLevel(GameComponentCallBack gameComponentCallBack, Bitmap puzzleBitmap, int gridSize, int size) 
	{
		// Precondition: setPuzzlePieces must have supplied at least gridSize * gridSize entries
		// since the last level start, because they are read below and then discarded.
		this.mGameComponentCallBack = gameComponentCallBack;
		mGridSize = gridSize;
		graphics.clear(); // Remove the graphics of the previous level
		// Set before ImageSplit, which sizes its arrays from mPieceCount.
		this.mPieceCount = (mGridSize * mGridSize);
		this.mArrayOfPuzzles = new PuzzlePiece[mPieceCount];
		// A null picture keeps the previous level's picture and size.
		if (puzzleBitmap != null) 
		{
			this.mPuzzleBitmap = puzzleBitmap;
			mWidth = mPuzzleBitmap.getWidth();
			mHeight = mPuzzleBitmap.getHeight();
		}
		if (this.mArrayOfPuzzles != null) 
		{
			mArrayOfPuzzles = ImageSplit(this.mPuzzleBitmap, mGridSize);
		}
		// A picture too small to split leaves no pieces, so the board stays empty.
		for (int i = 0; this.mArrayOfPuzzles != null && i < this.mArrayOfPuzzles.length; i++) 
		{
			(this.mArrayOfPuzzles[i]).setCurrentPiece(mPuzzlePieces[i]);
		}
		// Dropped so that each level needs a new layout from setPuzzlePieces.
		mPuzzlePieces = null;
		// Clears the finished state left by the previous level.
		this.mFinish = false;
		this.invalidate();
	}
	
	
	
	  /**
	   * Builds a random permutation of 0 to col*col - 1 by drawing values and rejecting those
	   * already taken, so later draws are rejected more often; for col = 3 it returns 9 distinct
	   * values, the form setPuzzlePieces takes for a 3 by 3 level.
	   */
	  public int[] stateRamdom(int col) 
	{

		Log.v("Tut", "StateRamdom");
		int tab[] = new int[col * col];
		int num;
		int count = 0;

		while (count != col * col) 
		{

			 // Math.random is below 1, so num ranges over 0 to col*col - 1.
			 num  = (int)(Math.random()*(col*col));
			 
			boolean repeated = false;

			// Linear scan over the values accepted so far.
			for (int i = 0; i < count; i++) 
			{
				if (num == tab[i]) 
				{
					repeated = true;
				}
			}

			if (!repeated)
			{
				tab[count] = num;
				count++;
			}

		}// while

		return tab;
	}
	 

	/**
	 * Start the animation.
	 */
	public void animation() 
	{
		// Two stars start near the top-left corner heading right (direction 1) and down (2), and
		// two start 20 px in from the bottom-right corner heading left (3) and up (4); mWidth is
		// used for both axes.
		for (int i = 0; i < 4; i++) 
		{
			graphics.add(new AnimatedGraphic());
			graphics.get(i).setDirection(i + 1);
			if (i == 0) 
			{
				graphics.get(i).setX(2);
				graphics.get(i).setY(2);
			}
			if (i == 1) 
			{
				graphics.get(i).setX(2);
				graphics.get(i).setY(2);
			}
			if (i == 2) 
			{
				graphics.get(i).setX(mWidth - 20 );
				graphics.get(i).setY(mWidth - 20);
			}
			if (i == 3) 
			{
				graphics.get(i).setX(mWidth - 20);
				graphics.get(i).setY(mWidth - 20);

			}
		}
		// onDraw draws stars only while this flag is false.
		mStopAnimation = false;
	}// Animation
	/**
	 * Модифицировать gameloop позиции graphic elements
	 */
	public void updatePhysics() 
	{    
	
		
		// Moves each star 15 px along its direction per call. Example with mWidth 300: the
		// rightward star goes 2, 17, ... 287, and on the next call 287 is not below 280, so the
		// whole list is cleared and every star vanishes together; the other stars stop moving at
		// their limits.
		for (int i = 0; i < graphics.size(); i++) 
		{
			int xCoord = graphics.get(i).getX();
			int yCoord = graphics.get(i).getY();
			int direction = graphics.get(i).getDirection();
			if (direction == 1) {
				if (xCoord < mWidth - 20) 
				{
					graphics.get(i).setX(xCoord+15 );
				} 
				else 
				{
					// Clearing inside the loop leaves the list empty, so the loop ends at once.
					graphics.clear();
				}
			}
			if (direction == 2) 
			{
				if (yCoord < mWidth - 20 ) 
				{
					graphics.get(i).setY(yCoord + 15);
				}
			}
			if (direction == 3) 
			{
				if (xCoord > 0) 
				{
					graphics.get(i).setX(xCoord - 15);
				}
			}
			if (direction == 4) 
			{
				if (yCoord > 0) 
				{
					graphics.get(i).setY(yCoord - 15);
				}
			}
		}
		// Requests another redraw of the view after the stars have moved.
		if (graphics != null)
		{
			invalidate();
		}
	}
	
	/**
	 * Surface создается.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			// A Thread can be started only once, so a surface created again after
			// surfaceDestroyed gets a new thread.
			if (mThread != null && !mThread.isAlive())
			{
				// The thread draws for as long as its running flag is set.
				mThread = new GameThread(getHolder(), this);
				mThread.setRunning(true);
				mThread.start();
			}
		} 
		catch (IllegalThreadStateException e)
		{                       
		}
	}
	/**
	 * Не используется, но требуется интерфейсом SurfaceHolder.Callback
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){}
	/**
	 * Задает расположение кусков для следующего уровня.
	 * @param puzzlePieces расположение кусков
	 */
	public void setPuzzlePieces(int [] puzzlePieces) 
	{
        // Keeps its own copy, so later changes to the caller's array do not affect the next level;
        // entry i names the piece to show in slot i, the same form getPuzzlePieces returns, so a
        // saved layout can be restored.
        int [] copyOfArray = new int[puzzlePieces.length]; // Создает новый массив
		System.arraycopy(puzzlePieces, 0, copyOfArray, 0, puzzlePieces.length); // копия данных из массива
		this.mPuzzlePieces = copyOfArray;
		this.invalidate();
	}
	/**
	 * Текущее расположение кусков
	 * @return - массив индексов кусков или null
	 */
	public int [] getPuzzlePieces() 
	{
		// Returns null before any level has been split.
		int [] copy = null;
		int count;
		if (this.mArrayOfPuzzles != null) 
		{
			count = this.mArrayOfPuzzles.length;
			copy = new int[count];
			for (int i = 0; i < count; i++) 
			{
				copy[i] = this.mArrayOfPuzzles[i].getCurrentPiece();
			}
		}
		return copy;
	}
	/**
	 * Включает или выключает режим предпросмотра
	 * @param preview показывать ли собранное изображение
	 */
	public void setPreview(boolean preview) 
	{
		// Only the drawing changes; the layout stays as it is.
		this.mPreview = preview;
		this.invalidate();
	}
	/**
	 * @return включен ли режим предпросмотра
	 */
	public boolean getPreview() 
	{
		return mPreview;
	}	
	
	/**
	 * Собирает в список связанных кусков все куски, стоящие на своих местах относительно данного.
	 * @param iCurrentPosition - The piece to start from
	 */

	public void searchNeighbors(int iCurrentPosition) 
	{				
		// Depth-first fill: a slot joins the group, and each adjacent slot is visited when the
		// piece shown there is the matching neighbour of the piece shown here. getPresence stops
		// revisits, so each slot is added once and the recursion ends. A link of -1 on the slot
		// keeps the walk from wrapping across rows: in a 3 by 3 grid slot 3 never walks left into
		// slot 2. mLatestRelatedPieces must be non-null.
		if ( this.getPresence(iCurrentPosition) == false) 
		{
			// Recorded at its slot position, which the drag code moves afterwards.
			mLatestRelatedPieces.add(new RelatedPiece ( iCurrentPosition, this.mArrayOfPuzzles[iCurrentPosition].getX(), this.mArrayOfPuzzles[iCurrentPosition].getY()));    
			// left
			if ((iCurrentPosition - 1 ) >= 0 && this.mArrayOfPuzzles[iCurrentPosition].getLeftNeighbor() != -1 ) 
			{	
				if(mArrayOfPuzzles[iCurrentPosition - 1] != null) 
				{
					// Compares the number of the piece shown in the left slot with the left link
					// of the piece shown in this slot; the other three directions follow the same
					// pattern.
					if(mArrayOfPuzzles[mArrayOfPuzzles[iCurrentPosition - 1].getCurrentPiece()].getNumber() == mArrayOfPuzzles[mArrayOfPuzzles[iCurrentPosition].getCurrentPiece()].getLeftNeighbor()) 
					{
						searchNeighbors(this.mArrayOfPuzzles[iCurrentPosition - 1].getNumber());
					}//if
				}//if
			}//if
			// right
			if ((iCurrentPosition + 1) < mPieceCount && this.mArrayOfPuzzles[iCurrentPosition].getRightNeighbor() !=-1 ) 
			{	
				if(mArrayOfPuzzles[iCurrentPosition + 1] != null) 
				{
					if(mArrayOfPuzzles[mArrayOfPuzzles[iCurrentPosition + 1].getCurrentPiece()].getNumber()
							== mArrayOfPuzzles[mArrayOfPuzzles[iCurrentPosition].getCurrentPiece()].getRightNeighbor()) 
					{
						searchNeighbors(this.mArrayOfPuzzles[iCurrentPosition + 1].getNumber());
					}//if
				}//if
			}//if
			// top
			if ((iCurrentPosition - mGridSize)>=0 && this.mArrayOfPuzzles[iCurrentPosition].getTopNeighbor() !=-1 ) 
			{	
				if(mArrayOfPuzzles[iCurrentPosition - (mGridSize)] != null) 
				{
					if(mArrayOfPuzzles[mArrayOfPuzzles[iCurrentPosition - (mGridSize)].getCurrentPiece()].getNumber() 
							== mArrayOfPuzzles[mArrayOfPuzzles[iCurrentPosition].getCurrentPiece()].getTopNeighbor()) 
					{
						searchNeighbors(this.mArrayOfPuzzles[iCurrentPosition - (mGridSize)].getNumber());
					}//if
				}//if
			}//if                                                        
		   
			// bottom
			if ((iCurrentPosition + mGridSize) < mPieceCount && this.mArrayOfPuzzles[iCurrentPosition].getBottomNeighbor() != -1) 
			{
				if (mArrayOfPuzzles[iCurrentPosition + (mGridSize)] != null) 
				{   
					if (mArrayOfPuzzles[mArrayOfPuzzles[mGridSize + iCurrentPosition].getCurrentPiece()].getNumber() 
							== mArrayOfPuzzles[mArrayOfPuzzles[iCurrentPosition].getCurrentPiece()].getBottomNeighbor()) 
					{
						searchNeighbors (this.mArrayOfPuzzles[iCurrentPosition + (mGridSize)].getNumber());	            	     	
					}//if
				}//if
			}//if  
		}//if
	}
	/**
	 * Counts the pieces to the left of the piece.
	 * @param piece - Part
	 */
	public void computeNL(int piece)
	{
		// Follows the slot's left links, which are grid positions set by ImageSplit and do not
		// depend on the layout, adding one per step; from slot 5 in a 3 by 3 grid it visits 4 and
		// then 3, so mNAL grows by 2.
		if ((this.mArrayOfPuzzles[piece].getLeftNeighbor() !=-1))
		{
			this.mNAL++;
			computeNL(this.mArrayOfPuzzles[piece].getLeftNeighbor());
		}
	}

	/**
	 * Counts the pieces to the right of the piece.
	 * @param piece - Part
	 */
	public void computeNR(int piece)
	{
		// From slot 3 in a 3 by 3 grid the right links lead to 4 and then 5, so mNAR grows by 2.
		if ((this.mArrayOfPuzzles[piece].getRightNeighbor() !=-1))
		{
			this.mNAR++;
			computeNR(this.mArrayOfPuzzles[piece].getRightNeighbor());
		}
	}

	/**
	 * Counts the pieces above the piece.
	 * @param piece - Part
	 */
	public void computeNT(int piece)
	{
		// From slot 7 in a 3 by 3 grid the top links lead to 4 and then 1, so mNAT grows by 2.
		if ((this.mArrayOfPuzzles[piece].getTopNeighbor() !=-1))
		{
			this.mNAT++;
			computeNT(this.mArrayOfPuzzles[piece].getTopNeighbor());
		}
	}

	/**
	 * Counts the pieces below the piece.
	 * @param piece - Part
	 */
	public void computeNB(int piece)
	{
		// From slot 1 in a 3 by 3 grid the bottom links lead to 4 and then 7, so mNAB grows by 2.
		if ((this.mArrayOfPuzzles[piece].getBottomNeighbor() !=-1))
		{
			this.mNAB++;
			computeNB(this.mArrayOfPuzzles[piece].getBottomNeighbor());
		}
	}

	/**
	 * Проверяет, есть ли кусок в списке связанных кусков
	 * @return Does the piece already exist?
	 */

	public boolean getPresence(int idx) 
	{
		// Compares against the slot indexes stored in the group; a null list counts as empty.
		boolean contains=false;                
		if ( mLatestRelatedPieces !=null){
			for (RelatedPiece piece:mLatestRelatedPieces) 
			{
				if (piece.getIndex()==idx)
				{
					contains=true;
					break;

				}//if
			}//for
		}
		return contains;
	}//getPresence  

	/**
	 * Обменивает фрагменты друг с другом
	 * @param actionPiece - Action piece
	 * @param targetPiece - Target piece
	 */

	public void  exchangeChunks(int actionPiece, int targetPiece)
	{        	
		// Shifts the whole group by steps slots in index order. Each pass swaps shown pieces for
		// every member whose destination is not another waiting member, then drops those members;
		// blocked ones wait for a later pass. For a nonzero shift the member farthest in the shift
		// direction is never blocked, so each pass makes progress. Example: picked 4, target 5,
		// group {4, 5}: pass one moves 5 to 6, pass two moves 4 to 5, and the piece from 6 ends up
		// in 4.
		int steps = targetPiece-actionPiece;    

		// When steps is 0 nothing moves and the list is left as it is for the caller, which clears
		// it.
		if (steps!=0)
		{	            	            
			do
			{	        		
				// Destinations are recomputed from the members still waiting.
				int arraySize = mLatestRelatedPieces.size();
				int [] destinationIndex = new int[arraySize];
				for (int i=0; i<this.mLatestRelatedPieces.size();i++)
				{
					destinationIndex[i]=mLatestRelatedPieces.get(i).getIndex()+steps;
				}
                                //логика, которая устанавливает новое местоположение фрагментов
				//
				for (int i=0; i< this.mLatestRelatedPieces.size();i++)
				{    
					// Flags are reset every pass so that members freed by earlier moves can go.
					mLatestRelatedPieces.get(i).setBlocked(false);    		                                          
				}

				// кусок блокирован, если его место назначения занято другим куском группы
				for (int i =0; i< arraySize;i++)
				{
					int value = destinationIndex[i];  

					for (int j=0; j< mLatestRelatedPieces.size();j++)
					{                                        
						// A destination held by any waiting member blocks, because that member's
						// piece has not moved out yet.
						if (value == mLatestRelatedPieces.get(j).getIndex())
						{                                           
							mLatestRelatedPieces.get(i).setBlocked(true);                                           	    
						}//if
					}//for                                      
				}
				//
				for (int i=0; i< mLatestRelatedPieces.size();i++)
				{    	                        	
					if ( mLatestRelatedPieces.get(i).isBlocked()!= true)
					{
						// A swap, not a copy, so the displaced piece lands in the slot the member
						// leaves.
						int temp =  this.mArrayOfPuzzles[destinationIndex[i]].getCurrentPiece();                            		                    			
						this.mArrayOfPuzzles[destinationIndex[i]].setCurrentPiece(mArrayOfPuzzles[mLatestRelatedPieces.get(i).getIndex()].getCurrentPiece());	                    		
						this.mArrayOfPuzzles[mLatestRelatedPieces.get(i).getIndex()].setCurrentPiece(temp);
					}//if
				}//for
				//  	    
				int i = 0;
				while (i < mLatestRelatedPieces.size())
				{                    		
					if ( mLatestRelatedPieces.get(i).isBlocked()!= true)
					{
						// Removing by index without advancing i, so the entry that shifts into
						// position i is checked next.
						mLatestRelatedPieces.remove(i);    	    		    						                   		
						continue;
				    }//if
					i++;
				} 
				if (mLatestRelatedPieces.size() == 0)
				{
					mLatestRelatedPieces.clear();
				}
			} 
		    while(mLatestRelatedPieces.size()!=0);                       
		}//if
	}

	/**
	 * Clears the running flag and waits for the drawing thread to end before the surface goes
	 * away, retrying the join whenever it is interrupted.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		boolean retry = true;
		mThread.setRunning(false);
		while (retry) 
		{
			try 
			{
				mThread.join();
				retry = false;
			} 
			catch (InterruptedException e) 
			{
			}
		}		
	}
}
