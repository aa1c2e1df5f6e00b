package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture to the view and zooms it by pinch, up to four times; a zoomed
 * picture is dragged around. A tap goes to the click listener, and a sideways fling on the
 * unzoomed picture goes to the listener (the picture strip).
 */
public class ZoomableImageView extends ImageView
{
	private static final float	MAX_ZOOM		= 4f;

	private Matrix				matrix			= new Matrix();
	private float				zoom			= 1f;
	private volatile boolean	pictureReset	= true;
	private ScaleGestureDetector	scaleDetector;
	private GestureDetector		gestureDetector;
	private SendPicturesController.ImageViewOnFlingListener	listener	= null;

	public ZoomableImageView( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		// With MATRIX the view draws through the matrix set here; nothing else positions the
		// picture.
		setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale( ScaleGestureDetector detector )
			{
				// zoom is the total over the fitted size; the matrix scales by its ratio. Example:
				// zoom 3 and factor 2 clamp to 4, a step of 4/3.
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
				zoom = newZoom;
				KeepPictureInView();
				return true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown( MotionEvent e )
			{
				// Returning true on down, or the detector gets nothing more of the gesture.
				return true;
			}

			@Override
			public boolean onSingleTapUp( MotionEvent e )
			{
				performClick();
				return true;
			}

			@Override
			public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
			{
				// Dragging only while zoomed and not during a pinch, which moves the picture
				// itself.
				if (zoom > 1f && !scaleDetector.isInProgress())
				{
					// Scroll distances are previous minus current, so they are negated to follow
					// the finger.
					matrix.postTranslate(-distanceX, -distanceY);
					KeepPictureInView();
				}
				return true;
			}

			@Override
			public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
			{
				// Only a mostly horizontal fling of the unzoomed picture counts; while zoomed a
				// fling does nothing.
				if (zoom == 1f && Math.abs(velocityX) > Math.abs(velocityY))
				{
					OnSideFling(velocityX > 0);
				}
				return true;
			}
		});
	}

	public void setListener( PSInfiniteScrollView scrollView )
	{
		listener = scrollView;
	}

	/**
	 * The next picture set is fitted to the view again, without zoom.
	 */
	public void markPictureReset()
	{
		pictureReset = true;
	}

	@Override
	public void setImageBitmap( Bitmap bm )
	{
		super.setImageBitmap(bm);
		// A bitmap set without markPictureReset keeps the current matrix, zoom and pan.
		if (pictureReset)
		{
			pictureReset = false;
			FitPicture();
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// The scale detector sees each event first, so onScroll can tell a pinch is under way.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// A picture set before layout could not be fitted, so it is fitted once the size is known;
		// any zoom is dropped.
		FitPicture();
	}

	/**
	 * A sideways fling: toRight is true when the finger moved to the right.
	 */
	protected void OnSideFling( boolean toRight )
	{
		if (listener != null)
		{
			listener.shiftScrollView(toRight);
		}
	}

	private void FitPicture()
	{
		Drawable drawable = getDrawable();
		// Skipped until the view is laid out and the picture has a size.
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
		{
			return;
		}
		// Example: view 1080x1920, picture 4000x3000: scale 0.27, height 810, with 555 px above
		// and below.
		float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * drawable.getIntrinsicWidth()) / 2f,
				(getHeight() - scale * drawable.getIntrinsicHeight()) / 2f);
		// zoom 1 matches the fitted matrix; the scale clamp and the fling check rely on it.
		zoom = 1f;
		setImageMatrix(matrix);
	}

	/**
	 * Centres a side of the picture smaller than the view, otherwise leaves no gap at its edges.
	 */
	private void KeepPictureInView()
	{
		Drawable drawable = getDrawable();
		if (drawable == null)
		{
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (rect.width() <= getWidth())
		{
			dx = (getWidth() - rect.width()) / 2f - rect.left;
		}
		else if (rect.left > 0)
		{
			dx = -rect.left;
		}
		else if (rect.right < getWidth())
		{
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight())
		{
			dy = (getHeight() - rect.height()) / 2f - rect.top;
		}
		else if (rect.top > 0)
		{
			dy = -rect.top;
		}
		else if (rect.bottom < getHeight())
		{
			dy = getHeight() - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
