package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Endless horizontal strip of picture items. The items are drawn side by side and repeat without
 * end; a drag or fling scrolls them and the strip always comes to rest with one item centred,
 * whose file name getNewPicture then hands out once.
 */
public class PSInfiniteScrollView extends View implements SendPicturesController.ImageViewOnFlingListener
{
	private ArrayList<MyCloneableView>	items				= new ArrayList<MyCloneableView>();
	private int							itemWidth;
	private int							itemHeight;
	// Scroll position in pixels; item i is centred when it equals i * itemWidth.
	private int							scrollPos;
	private String						centredFileName		= null;
	private boolean						isSinglePictureMode	= false;
	private String						newPicture			= null;
	private Scroller					scroller;
	private GestureDetector				gestureDetector;

	private final Runnable				scrollAnimator		= new Runnable()
	{
		@Override
		public void run()
		{
			if (scroller.computeScrollOffset())
			{
				scrollPos = scroller.getCurrX();
				invalidate();
				// Runs again each frame until the scroller finishes, then selects the centred item
				// once.
				postOnAnimation(this);
			}
			else
			{
				SelectCentredItem();
			}
		}
	};

	public PSInfiniteScrollView( Context context, PSSize itemSize )
	{
		super(context);
		itemWidth = (int) itemSize.width;
		itemHeight = (int) itemSize.height;
		// the strip starts with the second item in the middle of the visible ones
		scrollPos = itemWidth;
		scroller = new Scroller(context);
		// The view may be built on a worker thread, so the detector gets the main looper's handler.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown( MotionEvent e )
			{
				// A touch stops a running scroll or snap where it is.
				removeCallbacks(scrollAnimator);
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
			{
				// distanceX is the previous minus the current x, so a drag to the left raises
				// scrollPos and moves the items left.
				scrollPos += (int) distanceX;
				invalidate();
				return true;
			}

			@Override
			public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
			{
				// Velocity is negated because the content moves against the finger; the bounds are
				// unlimited because the strip repeats.
				scroller.fling(scrollPos, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				// Example: itemWidth 200 and a fling ending at 1130 is moved to 1200, so it stops
				// with an item centred.
				scroller.setFinalX(Math.round(scroller.getFinalX() / (float) itemWidth) * itemWidth);
				postOnAnimation(scrollAnimator);
				return true;
			}

			@Override
			public boolean onSingleTapUp( MotionEvent e )
			{
				// the tapped item scrolls to the centre
				int slot = (int) Math.floor((e.getX() - (getWidth() - itemWidth) / 2f + scrollPos) / itemWidth);
				ScrollTo(slot * itemWidth);
				return true;
			}
		}, new Handler(Looper.getMainLooper()));
	}

	public void setSinglePictureMode()
	{
		// every time the strip comes to rest the picture is handed out again, even if unchanged
		isSinglePictureMode = true;
	}

	public void addItem( MyCloneableView item )
	{
		items.add(item);
		postInvalidate();
	}

	/**
	 * Returns the file name of the centred picture when it changed since the last call, else null.
	 */
	public synchronized String getNewPicture()
	{
		// Read and cleared under one lock, so each change is handed out once even when polled from
		// another thread.
		String picture = newPicture;
		newPicture = null;
		return picture;
	}

	/**
	 * Selects the item in the middle of the visible ones.
	 */
	public void selectMidItem()
	{
		SelectCentredItem();
	}

	@Override
	public void shiftScrollView( boolean toRight )
	{
		// a swipe to the right brings the item on the left to the centre
		int slot = Math.round(scrollPos / (float) itemWidth) + (toRight ? -1 : 1);
		ScrollTo(slot * itemWidth);
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// The detector runs first, so a fling has already started the scroller and this snap is
		// skipped.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished())
		{
			// a drag without fling snaps to the nearest item
			ScrollTo(Math.round(scrollPos / (float) itemWidth) * itemWidth);
		}
		// Always true, so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw(canvas);
		int count = items.size();
		if (count == 0 || itemWidth <= 0)
		{
			return;
		}
		float left = (getWidth() - itemWidth) / 2f;
		float top = (getHeight() - itemHeight) / 2f;
		// Example: width 1000, itemWidth 200, scrollPos 400: left is 400, so slots 0 to 5 are
		// drawn.
		int firstSlot = (int) Math.floor((scrollPos - left) / itemWidth);
		int lastSlot = (int) Math.floor((scrollPos - left + getWidth()) / itemWidth);
		for (int slot = firstSlot; slot <= lastSlot; slot++)
		{
			// Mod maps negative slots to the last items; with few items one item is drawn in
			// several slots.
			MyCloneableView item = items.get(Mod(slot, count));
			// Items are not children of this view, so they are measured and laid out here before
			// drawing.
			if (item.getWidth() != itemWidth || item.getHeight() != itemHeight)
			{
				item.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				item.layout(0, 0, itemWidth, itemHeight);
			}
			canvas.save();
			canvas.translate(left + slot * itemWidth - scrollPos, top);
			item.draw(canvas);
			canvas.restore();
		}
	}

	private void ScrollTo( int position )
	{
		removeCallbacks(scrollAnimator);
		scroller.forceFinished(true);
		// A 250 ms snap; the animator selects the centred item when it ends.
		scroller.startScroll(scrollPos, 0, position - scrollPos, 0, 250);
		postOnAnimation(scrollAnimator);
	}

	private void SelectCentredItem()
	{
		int count = items.size();
		if (count == 0)
		{
			return;
		}
		// the position is kept within one round of the items
		scrollPos = Mod(scrollPos, count * itemWidth);
		// Rounding can give count itself, which Mod wraps to item 0.
		String fileName = items.get(Mod(Math.round(scrollPos / (float) itemWidth), count)).getFileName();
		if (!fileName.equals(centredFileName) || isSinglePictureMode)
		{
			centredFileName = fileName;
			synchronized (this)
			{
				newPicture = fileName;
			}
		}
		invalidate();
	}

	private static int Mod( int value, int divisor )
	{
		// Java's % keeps the sign of value; this always gives 0 to divisor - 1. Example: Mod(-1,
		// 4) = 3.
		return ((value % divisor) + divisor) % divisor;
	}
}
