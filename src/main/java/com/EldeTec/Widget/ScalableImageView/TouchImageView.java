/*
 * Shows an image through a Matrix and lets the user drag it, pinch-zoom it and double-tap to zoom
 * in or return to the fitted layout. calcTranScale computes the fitted scale and offset from the
 * drawable size, the view size and the default scale type, and it runs whenever the image is set
 * or the size changes. onTouchEvent keeps a mode (NONE, DRAG, ZOOM) and snapshots the matrix when
 * a gesture starts. It then rebuilds the matrix from that snapshot plus the gesture offset.
 * convertPos refreshes the cached on-screen bounds that every branch reads. After handling an
 * event, the view also passes it to a GestureDetector, which calls back onDoubleTap.
 */
package com.EldeTec.Widget.ScalableImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImageView extends ImageView implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	private static final boolean ISDEBUG = false;
	private static final String TAG = "TouchImageView";
	
	Context context;
	private int intSDK;
	/**
	 * Values for setDefaultScaleType. FITWIDTH and FITWIDTHTOP always scale to the view width, and
	 * FITWIDTHTOP also skips centering. FITCENTER picks the smaller fitting scale and centers the
	 * image.
	 */
	public static final int DEFAULTSCALETYPE_FITCENTER = 0;
	public static final int DEFAULTSCALETYPE_FITWIDTH = 1;
	public static final int DEFAULTSCALETYPE_FITWIDTHTOP = 2;
	
	private int intDefaultScaleType = DEFAULTSCALETYPE_FITCENTER;
	/**
	 * Scale and offset recorded by the last calcTranScale run.
	 */
	float ftInitScale = 1;
	float ftInitX = 0;
	float ftInitY = 0;
	
	// Store the info of the bitmap
	float bmpWidth;
	/**
	 * View size expressed in image pixels, i.e. view size divided by the fitted scale.
	 */
	float bmpHeight;

	// These matrices will be used to move and zoom image
	Matrix matrix = new Matrix();
	/**
	 * Snapshot taken at gesture start. Moves rebuild matrix from it plus the total offset, so
	 * per-event deltas never accumulate.
	 */
	Matrix savedMatrix = new Matrix();

	// For show size
	protected int intWidth = 480;
	/**
	 * View size; onSizeChanged replaces these defaults.
	 */
	protected int intHeight = 800;

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * DRAG is set on down only when the image exceeds the view on some axis, and ZOOM is set on a
	 * second finger; up events and double taps clear the mode.
	 */
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing at zoom start; scale is newDist / oldDist.
	 */
	float oldDist = 1f;

	// For detect double tap
	GestureDetector gDetector;

	// This method will align the position
	private boolean checkOverBorder() {
		// Check the position
		float deltaX = 0, deltaY = 0;
		// Bounds must be fresh before comparing them with the view edges.
		convertPos();
		
		// Snaps an axis only when the image is at least as wide as the view, with a one-pixel
		// tolerance on the far edge. Example: view 480, image width 600 at x=-200 ends at 400; 401
		// < 480, so deltaX = 480 - 400 = 80.
		if (!(intWidth > currentWidth)) {
			if (currentX > 0) {
				deltaX = 0 - currentX;
			} else if ((currentX + currentWidth + 1) < intWidth) {
				deltaX = intWidth - (currentX + currentWidth);
			}

		}
		
		if (!(intHeight > currentHeight)) {
			if (currentY > 0) {
				deltaY = 0 - currentY;
			} else if ((currentY + currentHeight + 1) < intHeight) {
				deltaY = intHeight - (currentY + currentHeight);
			}
		}

		// If the position needs to align, we change it
		if (deltaX != 0 || deltaY != 0) {
			// Applies the correction and re-caches bounds; the return value says whether anything
			// moved.
			matrix.postTranslate(deltaX, deltaY);
			convertPos();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Later move offsets are then measured from the finger's current position.
	 */
	private void resetMovePt(WrapMotionEvent event) {
		start.x = event.getX();
		start.y = event.getY();
	}

	/**
	 * Cached on-screen bounds of the drawable under matrix, written by convertPos.
	 */
	float currentX = 0;
	float currentWidth = 512;
	float currentY = 0;
	float currentHeight = 512;
	private float currentPos2Y;

	/**
	 * Maps the drawable's rect (0, 0, minimum width, minimum height) through matrix, caches its
	 * left, top, width, height and bottom, and returns the right edge; with no drawable it returns
	 * 0 and keeps the old cache.
	 */
	private float convertPos() {
		if (getDrawable() == null) {
			return 0;
		}
		// Get the mapped rect
		RectF rectfPreMap = new RectF(0, 0, getDrawable().getMinimumWidth(),
				getDrawable().getMinimumHeight());
		RectF rectfPostMap = new RectF();

		matrix.mapRect(rectfPostMap, rectfPreMap);
		currentX = rectfPostMap.left;
		currentY = rectfPostMap.top;
		currentWidth = rectfPostMap.width();
		currentHeight = rectfPostMap.height();
		currentPos2Y = rectfPostMap.bottom;
		
		return rectfPostMap.right;
	}

	/**
	 * Without a drawable, ImageView handles the event; otherwise every event returns true so the
	 * view keeps getting the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Convert MotionEvent
		if (getDrawable() == null) {
			return super.onTouchEvent(e);
		}
		
		WrapMotionEvent event = WrapMotionEvent.wrap(e);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// Single touch
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			convertPos();
			start.set(event.getX(), event.getY());
			if ((int)currentWidth > intWidth
					|| (int)currentHeight > intHeight) {
				mode = DRAG;
			}
			break;
		// Finger released
		case MotionEvent.ACTION_UP:
			// Movement under 8 px on both axes counts as a click; otherwise edges are snapped.
			// There is no break, so this falls into the pointer-up handling.
			int xDis = (int)Math.abs(event.getX()-start.x);
			int yDis = (int)Math.abs(event.getY()-start.y);
			if (xDis < 8 && yDis < 8)
				performClick();
			else {
				checkOverBorder();
			}
		case MotionEvent.ACTION_POINTER_UP:
			// Ending a drag snaps edges unless canFlip is set. Ending a zoom with the image
			// smaller than the view on both axes returns to the fitted layout.
			if (mode == DRAG) {
				if (canFlip) {
					convertPos();
				} else {
					checkOverBorder();
				}
				
				resetMovePt(event);
			} else if (mode == ZOOM) {
				convertPos();
				if (currentWidth < intWidth
						&& currentHeight < intHeight) {
					resetMatrix();
				}
			}
			convertPos();
			mode = NONE;
			break;
		// Second finger touch
		case MotionEvent.ACTION_POINTER_DOWN:
			// Spacings of 10 px or less are ignored, so the zoom ratio never uses a tiny divisor.
			oldDist = spacing(event);
			if (oldDist > 10f) {
				if ((int)currentWidth==0) currentWidth = intWidth;
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		// Zoom & move
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				boolean bnXOverBorder = false;
				boolean bnYOverBorder = false;
				// Total finger travel since start, later applied to savedMatrix.
				float moveX = event.getX() - start.x;
				float moveY = event.getY() - start.y;
				boolean bnMoveDown = moveY > 0;
				boolean bnMoveUp = !bnMoveDown;
				boolean bnMoveRight = moveX > 0;
				boolean bnMoveLeft = !bnMoveRight;
				convertPos();
				// Check whether the image is larger than the view and clipped at its edges
				boolean bnAWidthBiggerThanIntWidth = !((int)currentWidth <= intWidth);
				boolean bnAHeightBiggerThanIntHeight = !((int)currentHeight <= intHeight);
				boolean bnClipLeft = (int)currentX < 0;
				boolean bnClipRight = (int)(currentWidth + currentX) > intWidth;
				boolean bnClipTop = (int)currentY < 0;
				boolean bnClipBottom = (int)(currentHeight + currentY) > intHeight;
				
				// Clipped on every side: free to move
				if (bnAWidthBiggerThanIntWidth && bnClipRight && bnClipLeft
						&& bnAHeightBiggerThanIntHeight && bnClipBottom
						&& bnClipTop) {
					// Clipped on all four sides, so both axes may move.
					bnXOverBorder = bnAWidthBiggerThanIntWidth;
					bnYOverBorder = bnAHeightBiggerThanIntHeight;
				} else {
					// Move only toward an edge where the image is clipped
					bnXOverBorder = !(((!bnClipRight && bnMoveLeft) || (!bnClipLeft && bnMoveRight))
							|| !bnAWidthBiggerThanIntWidth);				
					
					
					// An axis may move only when the image exceeds the view on it, and not toward
					// a side whose edge is already inside the view. Example: top edge at y=0 (not
					// clipped) while moving down blocks Y.
					bnYOverBorder = !(((!bnClipTop && bnMoveDown) || (!bnClipBottom && bnMoveUp))
							|| !bnAHeightBiggerThanIntHeight);
					
					// A blocked axis re-bases start to the current finger position, so later
					// offsets on it are measured from here.
					if (!bnXOverBorder) {
						start.set(event.getX(), start.y);
					}
					if (!bnYOverBorder) {
						start.set(start.x, event.getY());
					}
				}
				
				// When neither axis may move, matrix is left unchanged.
				if (bnXOverBorder && bnYOverBorder) {
					// both directions can move
					matrix.set(savedMatrix);
					matrix.postTranslate(moveX, moveY);
				} else if (bnXOverBorder) {
					// only 1 direction can move
					matrix.set(savedMatrix);
					matrix.postTranslate(moveX, 0);
				} else if (bnYOverBorder) {
					matrix.set(savedMatrix);
					matrix.postTranslate(0, moveY);
				}
			} else if (mode == ZOOM) {
				// Example: fingers 100 px apart at start and 150 px now give scale 1.5 about the
				// start midpoint. convertPos here measures the gesture-start size, since matrix
				// was just reset to savedMatrix.
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					convertPos();
					if (currentWidth < intWidth
							&& currentHeight < intHeight
							&& scale < 1) {
						resetMatrix();
					} else {
						matrix.postScale(scale, scale, mid.x, mid.y);
						convertPos();
					}
				}
			}
			break;
		}

		// Applies the matrix before the detector sees the event.
		setImageMatrix(matrix);
		gDetector.onTouchEvent(e);
		return true;
	}

	// Determine the spacing between the first two fingers
	private float spacing(WrapMotionEvent event) {
		// Euclidean distance between pointers 0 and 1.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private float spacing4(WrapMotionEventSDK4 event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	private void midPoint(PointF point, WrapMotionEvent event) {
		// Midpoint of pointers 0 and 1, used as the zoom pivot.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attributeset) {
		this(context, attributeset, 0);
	}

	/**
	 * Clickable so touches arrive. Long press is off, and the double-tap listener is set. MATRIX
	 * scale type makes ImageView use the matrix passed to setImageMatrix.
	 */
	public TouchImageView(Context context, AttributeSet attributeset, int i) {
		super(context, attributeset, i);
		// Enable touch detection
		this.setClickable(true);

		// Init gesture detector
		gDetector = new GestureDetector(this);
		gDetector.setIsLongpressEnabled(false);
		gDetector.setOnDoubleTapListener(this);
		this.context = context;
		intSDK = Build.VERSION.SDK_INT;
		matrix.setTranslate(1f, 1f);
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
	}
	
	/**
	 * The size parameters shadow the view-size fields, so the layout uses the given size, not the
	 * view's. mid is cleared so scaling pivots at the origin.
	 */
	public void resetMatrix(Bitmap bmp, float intWidth, float intHeight) {

		// Calculate the init scale and the init pos
		mid = new PointF();
		matrix.reset();
		setImage(bmp, intWidth, intHeight);
	}
	
	/**
	 * When true, ending a drag leaves the position unsnapped.
	 */
	private boolean canFlip = false;

	/**
	 * Returns to the fitted layout, scaling about the origin.
	 */
	private void resetMatrix() {
		// Calculate the init scale and the init pos
		mid = new PointF();
		matrix.reset();
		calcTranScale();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	/**
	 * FITCENTER zooms 2x about the tap when the image fits both axes; FITWIDTH zooms when it fits
	 * either axis. Otherwise, and always for other types, it resets. Example: a 480x320 image in a
	 * 480x800 view with FITCENTER zooms.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mode = NONE;
		convertPos();
		
		if ((intDefaultScaleType == DEFAULTSCALETYPE_FITCENTER && ((int)currentWidth<=intWidth&&(int)currentHeight<=intHeight)) || 
				(intDefaultScaleType == DEFAULTSCALETYPE_FITWIDTH && ((int)currentWidth<=intWidth||(int)currentHeight<=intHeight))) {
			matrix.postScale(2, 2, e.getX(), e.getY());
		} else {
			resetMatrix();
			convertPos();
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// just use double tap
		return false;
	}

	/**
	 * The remaining gesture callbacks do nothing and report the event unhandled.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Uses the smaller ratio so the whole bitmap fits. Example: a 1000x500 bitmap in 500x800 gives
	 * ratios 1.6 and 0.5, so scale 0.5 yields 500x250; transX = 0 and transY = (800 - 250 - 20) /
	 * 2 = 265. Calling super.setImageBitmap avoids triggering calcTranScale. bmp must be non-null.
	 */
	public void setImage(Bitmap bmp, float intWidth, float intHeight) {
		super.setImageBitmap(bmp);

		// Calculate the scale
		float scale = intHeight / bmp.getHeight() >= intWidth / bmp.getWidth() ? 
				   intWidth / bmp.getWidth() : intHeight / bmp.getHeight();

		// Apply the scale
		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		matrix.postScale(scale, scale, mid.x, mid.y);
		setImageMatrix(matrix);

		// Calculate the transY & the transX
		float transY = intHeight - bmp.getHeight() * scale - 10 * 2;
		float transX = intWidth - bmp.getWidth() * scale;

		savedMatrix.set(matrix);
		matrix.set(savedMatrix);
		matrix.postTranslate(transX / 2, transY / 2);
		setImageMatrix(matrix);
		
		bmpWidth = intWidth / scale;
		bmpHeight = intHeight / scale;
	}	


	/**
	 * A resize recomputes the fitted layout, so any zoom or drag is lost.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.intWidth = w;
		this.intHeight = h;
		resetMatrix();
		super.onSizeChanged(w, h, oldw, oldh);
	}


	/**
	 * Any Exception from ImageView drawing is caught and ignored.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
    	try
    	{
	    	super.onDraw(canvas);
    	}
    	catch (Exception ex) {
    	}
	}
	
	/**
	 * FITCENTER uses the width ratio when the height ratio is at least as large, else the height
	 * ratio. Example: view 480x800 and drawable 960x640 give 1.25 against 0.5, so scale 0.5 yields
	 * 480x320, centered with transY 240 and transX 0. It does nothing without a drawable.
	 */
	private void calcTranScale() {
		Drawable drawable = getDrawable();
		
		if (null != drawable) {
			float fixSize = 0;
			if (intDefaultScaleType == DEFAULTSCALETYPE_FITWIDTH || intDefaultScaleType == DEFAULTSCALETYPE_FITWIDTHTOP || 
					((float)intHeight / drawable.getMinimumHeight()) >= (float) intWidth / drawable.getMinimumWidth()) {
				fixSize = intWidth;
				fixSize /= drawable.getMinimumWidth();
			} else {
				fixSize = intHeight;
				fixSize /= drawable.getMinimumHeight();
			}
			float scale = fixSize;
			// The 1-pixel start offset is scaled along with the image.
			matrix.setTranslate(1f, 1f);
			matrix.postScale(scale, scale, mid.x, mid.y);
			setImageMatrix(matrix);
			float transX = 0, transY = 0;
			
			// FITWIDTHTOP keeps both offsets at zero, pinning the image to the top-left.
			if (intDefaultScaleType == DEFAULTSCALETYPE_FITWIDTHTOP) {
				// shouldn't modify transY
			}
			else {
				transY = intHeight - drawable.getMinimumHeight() * scale;
				transX = intWidth - drawable.getMinimumWidth() * scale;		
				
				transX /= 2;
				transY /= 2;
			}
			
			savedMatrix.set(matrix);
			matrix.set(savedMatrix);
			matrix.postTranslate(transX, transY);
			setImageMatrix(matrix);
			
			bmpWidth = intWidth / scale;
			bmpHeight = intHeight / scale;
			
			ftInitX = transX; ftInitY = transY; ftInitScale = scale;
		}
	}
	
	/**
	 * Setting an image through either override recomputes the fitted layout.
	 */
	@Override
	public void setImageBitmap(Bitmap bmp) {
		super.setImageBitmap(bmp);
		calcTranScale();

	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		calcTranScale();
	}

	public int getDefaultScaleType() {
		return intDefaultScaleType;
	}

	/**
	 * Takes effect at the next calcTranScale. Any other value gets the FITCENTER layout there, but
	 * in onDoubleTap it always resets.
	 */
	public void setDefaultScaleType(int fixSizePolicy) {
		this.intDefaultScaleType = fixSizePolicy;
	}
}
