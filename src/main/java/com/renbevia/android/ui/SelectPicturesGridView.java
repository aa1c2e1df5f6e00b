/*
 * Turns touches on a grid of PictureForSelection items into selection toggles, either one item per
 * tap or many items in one horizontal drag. onTouchEvent records the start point, start time and
 * pressed item on a press. On each move it decides whether the gesture has become a drag selection
 * or can still count as a tap, and toggles items through the ImageAdapter. On release it clears
 * the per-gesture marks on every item. Static flags of ListPicturesController and
 * SelectPicturesDialog pick the rules: only the controller grid enforces MAX_SELECTED_IMAGES
 * through the static counterSelectedImages and updates that controller's buttons.
 */
package com.renbevia.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.GridView;

import com.renbevia.android.R;

/*
 * Class for handling multiple selection in gridview within ListPicturesController and SelectPicturesDialog*/

public class SelectPicturesGridView extends GridView {

	/**
	 * True from the move that turns a gesture into a drag selection until the finger lifts or the
	 * gesture is cancelled; while it is true, moves are consumed and the release does not toggle a
	 * tapped item.
	 */
	private boolean mIsInSelectionMode = false;
	/**
	 * Touch point of the latest press in view pixels, the origin that every move distance is
	 * measured from.
	 */
	private float mDownEventX;
	private float mDownEventY;
	/**
	 * Divisors set by setScreenSizeInDPI; until that call both are 0, and the float divisions in
	 * the move handling then give infinite or NaN distances.
	 */
	private float mWidthDPI;
	private float mHeightDPI;
	public static final int MAX_SELECTED_IMAGES = 60;
	/**
	 * Static, so the count is shared by all instances of this grid; only the
	 * ListPicturesController branches change it, adding 1 for each valid picture that becomes
	 * selected and subtracting 1 for each picture that becomes unselected.
	 */
	public static int counterSelectedImages = 0;
	CustomAlertDialog customAlertDialog;
	private Animation animation;
	/**
	 * System.nanoTime of the latest press, compared on release to measure how long the finger was
	 * down.
	 */
	private long mDownTime = 0;
	/**
	 * Set on each move outside selection mode: false once the finger is more than 0.5 scaled units
	 * from the press point on either axis, true otherwise; on release a true value lets a press of
	 * any length toggle its item.
	 */
	private boolean mCouldItemBeLongPressed = true;
	/**
	 * True from the moment the list reports touch scrolling until it goes idle; while true it
	 * blocks the short-tap test on release.
	 */
	private boolean scrollingAlreadyDetected = false;
	float long_press_detection_x;
	float long_press_detection_y;
	boolean isAlertShown = false;
	/**
	 * Item under the latest press, or null when the press started off the pictures; together with
	 * mPossiblyClickedItemPosition it lets a drag toggle the item it started on.
	 */
	private PictureForSelection mPossiblyClickedItem = null;
	private int mPossiblyClickedItemPosition  = 0;
	private int mPossiblyClickedViewPosition = 0;


	public SelectPicturesGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The listener only tracks whether the user is dragging the list, which feeds the
		// short-tap test in onTouchEvent.
		setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(
					android.widget.AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					scrollingAlreadyDetected = true;
				}

				else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					scrollingAlreadyDetected = false;
				}
			}

			public void onScroll(android.widget.AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}

		});

	}

	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// Adapter position under the finger, or INVALID_POSITION in gaps and past the last item;
		// each branch below uses it to find the item to toggle.
		final int position_to_modify = pointToPosition((int) event.getX(),
				(int) event.getY());

		PictureForSelection itemToModify = null;

		if (position_to_modify != INVALID_POSITION) {
			itemToModify = ((PictureForSelection) getAdapter().getItem(
					position_to_modify));

		}

		else {

			// Outside any item: only a press (to record where it starts) or a gesture in selection
			// mode is handled here
			if (!mIsInSelectionMode && event.getAction() != MotionEvent.ACTION_DOWN) {

				return super.onTouchEvent(event);
			}

		}

		final int pos = position_to_modify - getFirstVisiblePosition();
		final float currentTouchX = event.getX();
		final float currentTouchY = event.getY();

		switch (event.getAction()) {


		case MotionEvent.ACTION_MOVE:

			if (position_to_modify != INVALID_POSITION) {

				if (!mIsInSelectionMode) {

					// Scaled distance from the press point, used only to decide whether the press
					// can still count as a long press.
					long_press_detection_x = Math.abs(currentTouchX
							/ mWidthDPI)
							- Math.abs(mDownEventX / mWidthDPI);
					long_press_detection_y = Math.abs(currentTouchY
							/ mHeightDPI)
							- Math.abs(mDownEventY / mHeightDPI);

					// Example: after setScreenSizeInDPI(320, 320), a move 200 px right and 50 px
					// down gives 0.625 and about 0.156, so selection mode starts; a move of 150 px
					// right gives about 0.469, and it does not.
					double touchDiffHorizontally = currentTouchX / mWidthDPI
							- mDownEventX / mWidthDPI;
					double touchDiffVertically = currentTouchY / mHeightDPI
							- mDownEventY / mHeightDPI;

					// Activate selection mode on a mostly horizontal drag
					if (Math.abs(touchDiffHorizontally) > 0.5)
						if (Math.abs(touchDiffVertically) < 0.5)

							mIsInSelectionMode = true;

					// No long press once the finger has moved away
					if ((Math.abs(long_press_detection_x) > 0.5)
							|| (Math.abs(long_press_detection_y) > 0.5)) {
						mCouldItemBeLongPressed = false;
					}


					else
						mCouldItemBeLongPressed = true;
				}

				// Items already toggled during this gesture are skipped
				if ((mIsInSelectionMode) && (mPossiblyClickedItem != null)) {
					if (!mPossiblyClickedItem.getIfModifiedBeforeUp()) {

						if (ListPicturesController.isGridViewFromListPicController) {

							// Below 60 selected pictures the switch is allowed; for example, with
							// 59 selected, one more valid picture raises the count to 60, and
							// after that this branch can only deselect.
							if(counterSelectedImages>=0 &&  counterSelectedImages<=(MAX_SELECTED_IMAGES -1)){

								((ImageAdapter) (getAdapter()))
								.switchPicSelection(mPossiblyClickedItemPosition);


								// A picture that is not valid and was just selected by the switch is
								// forced back to unselected, and nothing is counted for it.
								if(mPossiblyClickedItem.getIsPictureValid() == false && mPossiblyClickedItem.isPicSelected()){

									// setClickable(false) applies to the whole grid, not only to
									// this picture.
									setClickable(false);

									((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
									((ImageAdapter) (getAdapter())).notifyDataSetChanged();
									// setIfSelected(false) undoes the selection flag that
									// switchPicSelection has just set.
									mPossiblyClickedItem.setIfSelected(false);
								}

								else if (mPossiblyClickedItem.isPicSelected()) {

									// A newly selected valid picture is counted, and the
									// controller button shows the clear-all text because at least
									// one picture is now selected.
									counterSelectedImages = counterSelectedImages + 1;
									ListPicturesController.selectMaxButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.buttonClearAll));

									((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.VISIBLE);
									((ImageAdapter) (getAdapter()))
									.notifyDataSetChanged();

								}

								else if (!mPossiblyClickedItem.isPicSelected()) {

									counterSelectedImages = counterSelectedImages - 1;
									((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
									((ImageAdapter) (getAdapter()))
									.notifyDataSetChanged();
									// When the count drops back to 0, the controller button
									// returns to the select-max text.
									if (counterSelectedImages == 0){	
										ListPicturesController.selectMaxButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.buttonSelectMax));
									}

								}

							}

							else if(counterSelectedImages>(MAX_SELECTED_IMAGES -1)){

								// At 60 or more, selecting another picture is refused with an
								// alert, and the item is not switched.
								if (!mPossiblyClickedItem.isPicSelected()){

									customAlertDialog = new CustomAlertDialog(ListPicturesController.callerContext);
									customAlertDialog.show();
									customAlertDialog.customTitle.setText(ListPicturesController.callerContext.getResources().getString(R.string.alertTitleText));
									customAlertDialog.customMessage.setText(ListPicturesController.callerContext.getResources().getString(R.string.alertMessageText));
									customAlertDialog.customButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.alertButtonText));


								}

								else if (mPossiblyClickedItem.isPicSelected()){

									// Deselection is still allowed at the limit; the counter is
									// lowered before the switch, so 60 becomes 59 and the branch
									// above is open again for the next touch.
									counterSelectedImages = counterSelectedImages - 1;

									((ImageAdapter) (getAdapter())).switchPicSelection(mPossiblyClickedItemPosition);
									ListPicturesController.selectMaxButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.buttonClearAll));
									((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
									((ImageAdapter) (getAdapter()))
									.notifyDataSetChanged();


								}

							}			

						}

						else if (SelectPicturesDialog.isGridViewFromSelectPicDialog) {

							((ImageAdapter) (getAdapter())).switchPicSelection(mPossiblyClickedItemPosition);


							// The dialog grid has no limit or counter; an invalid picture is
							// switched and then forced unselected, so the check below hides its
							// mark.
							if(mPossiblyClickedItem.getIsPictureValid() == false){

								setClickable(false);

								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
								((ImageAdapter) (getAdapter())).notifyDataSetChanged();
								mPossiblyClickedItem.setIfSelected(false);
							}

							if (mPossiblyClickedItem.isPicSelected()) {

								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.VISIBLE);
								((ImageAdapter) (getAdapter()))
								.notifyDataSetChanged();

							}

							else if (!mPossiblyClickedItem.isPicSelected()) {

								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
								((ImageAdapter) (getAdapter()))
								.notifyDataSetChanged();
							}

						}

						// Mark this item as already toggled during this gesture
						mPossiblyClickedItem.setIfModifiedBeforeUp(true);

					}


				// The finger may now be over another item than the initially
				// pressed one, so toggle the touched item too
				{
					// Same rules as for the start item, applied to the item now under the finger,
					// taken from the valid position checked above; if the finger is still on the
					// start item, its mark set just above skips it here.
					if (!itemToModify.getIfModifiedBeforeUp() ) {

						if (ListPicturesController.isGridViewFromListPicController) {



							if(counterSelectedImages>=0 &&  counterSelectedImages<=(MAX_SELECTED_IMAGES -1)){

								((ImageAdapter) (getAdapter()))
								.switchPicSelection(position_to_modify);


								if(itemToModify.getIsPictureValid() == false && itemToModify.isPicSelected()){

									setClickable(false);

									((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
									((ImageAdapter) (getAdapter())).notifyDataSetChanged();
									itemToModify.setIfSelected(false);
								}

								else if (itemToModify.isPicSelected()) {

									counterSelectedImages = counterSelectedImages + 1;
									ListPicturesController.selectMaxButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.buttonClearAll));

									((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.VISIBLE);
									((ImageAdapter) (getAdapter()))
									.notifyDataSetChanged();

								}

								else if (!itemToModify.isPicSelected()) {

									counterSelectedImages = counterSelectedImages - 1;
									((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
									((ImageAdapter) (getAdapter()))
									.notifyDataSetChanged();
									if (counterSelectedImages == 0){	
										ListPicturesController.selectMaxButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.buttonSelectMax));
									}

								}

							}

							else if(counterSelectedImages>(MAX_SELECTED_IMAGES -1)){

								if (!itemToModify.isPicSelected()){


									customAlertDialog = new CustomAlertDialog(ListPicturesController.callerContext);
									customAlertDialog.show();
									customAlertDialog.customTitle.setText(ListPicturesController.callerContext.getResources().getString(R.string.alertTitleText));
									customAlertDialog.customMessage.setText(ListPicturesController.callerContext.getResources().getString(R.string.alertMessageText));
									customAlertDialog.customButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.alertButtonText));


								}

								else if (itemToModify.isPicSelected()){

									counterSelectedImages = counterSelectedImages - 1;

									((ImageAdapter) (getAdapter())).switchPicSelection(position_to_modify);
									ListPicturesController.selectMaxButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.buttonClearAll));
									((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
									((ImageAdapter) (getAdapter()))
									.notifyDataSetChanged();


								}

							}			

						}

						else if (SelectPicturesDialog.isGridViewFromSelectPicDialog) {

							((ImageAdapter) (getAdapter())).switchPicSelection(position_to_modify);



							if(itemToModify.getIsPictureValid() == false){

								setClickable(false);
								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
								((ImageAdapter) (getAdapter())).notifyDataSetChanged();
								itemToModify.setIfSelected(false);
							}

							if (itemToModify.isPicSelected()) {

								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.VISIBLE);
								((ImageAdapter) (getAdapter()))
								.notifyDataSetChanged();

							}

							else{

								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
								((ImageAdapter) (getAdapter()))
								.notifyDataSetChanged();
							}


						}

						// Marking the item right away stops a finger that lingers over one picture
						// from toggling it again on every move event.
						itemToModify.setIfModifiedBeforeUp(true);

					}
				}
				}


			}

			// Outside selection mode the move goes to GridView so the grid can scroll; in
			// selection mode it is consumed, so a horizontal drag selects instead of scrolling.
			if (!mIsInSelectionMode) {

				return super.onTouchEvent(event);

			} 


			else
				return true;
		

		// The start point, start time and pressed item are recorded on every press; a press off
		// the pictures has no pressed item.
		case MotionEvent.ACTION_DOWN:

			if (position_to_modify != INVALID_POSITION) {

				mDownEventX = event.getX();
				mDownEventY = event.getY();
				mDownTime = System.nanoTime();
				mPossiblyClickedItem = (PictureForSelection) getAdapter().getItem(position_to_modify);
				mPossiblyClickedItemPosition = position_to_modify;
				mPossiblyClickedViewPosition = position_to_modify - getFirstVisiblePosition();

			}

			else {

				mDownEventX = event.getX();
				mDownEventY = event.getY();
				mDownTime = System.nanoTime();
				mPossiblyClickedItem = null;

			}

			// The press is still passed to GridView so it can start its own scroll and click
			// tracking.
			return super.onTouchEvent(event);

		// A cancelled gesture ends as a lifted finger does, without the tap.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			long upTime = System.nanoTime();




			// The tap path runs only when the finger is lifted and no drag selection happened
			// during this gesture.
			if (event.getAction() == MotionEvent.ACTION_UP && !mIsInSelectionMode  && (position_to_modify != INVALID_POSITION)) {

				// Converts nanoseconds to milliseconds: a press held 80,000,000 ns gives 80, which
				// passes the short-tap test if the list has not scrolled.
				long millis = (upTime - mDownTime) / 1000000;				

				// A release toggles its item when the press lasted under 100 ms without scrolling,
				// or when mCouldItemBeLongPressed is still true from the last move check, so a
				// long press in place also toggles.
				if (((millis < 100) && !scrollingAlreadyDetected) || (mCouldItemBeLongPressed)) {	


					// The tap repeats the drag rules for a single item: limit and counter in the
					// controller grid, plain switching in the dialog grid.
					if (ListPicturesController.isGridViewFromListPicController) {

						if(counterSelectedImages>=0 &&  counterSelectedImages<=(MAX_SELECTED_IMAGES -1)){

							((ImageAdapter) (getAdapter()))
							.switchPicSelection(position_to_modify);


							if(itemToModify.getIsPictureValid() == false && itemToModify.isPicSelected()){

								setClickable(false);
								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
								((ImageAdapter) (getAdapter())).notifyDataSetChanged();
								itemToModify.setIfSelected(false);
							}

							else if (itemToModify.isPicSelected()) {

								counterSelectedImages = counterSelectedImages + 1;
								ListPicturesController.selectMaxButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.buttonClearAll));

								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.VISIBLE);
								((ImageAdapter) (getAdapter()))
								.notifyDataSetChanged();

							}

							else if (!itemToModify.isPicSelected()) {

								counterSelectedImages = counterSelectedImages - 1;
								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
								((ImageAdapter) (getAdapter()))
								.notifyDataSetChanged();
								if (counterSelectedImages == 0){	
									ListPicturesController.selectMaxButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.buttonSelectMax));
								}

							}

						}

						else if(counterSelectedImages>(MAX_SELECTED_IMAGES -1)){

							if (!itemToModify.isPicSelected()){


								customAlertDialog = new CustomAlertDialog(ListPicturesController.callerContext);
								customAlertDialog.show();
								customAlertDialog.customTitle.setText(ListPicturesController.callerContext.getResources().getString(R.string.alertTitleText));
								customAlertDialog.customMessage.setText(ListPicturesController.callerContext.getResources().getString(R.string.alertMessageText));
								customAlertDialog.customButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.alertButtonText));


							}

							else if (itemToModify.isPicSelected()){

								counterSelectedImages = counterSelectedImages - 1;

								((ImageAdapter) (getAdapter())).switchPicSelection(position_to_modify);
								ListPicturesController.selectMaxButton.setText(ListPicturesController.callerContext.getResources().getString(R.string.buttonClearAll));
								((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
								((ImageAdapter) (getAdapter()))
								.notifyDataSetChanged();


							}

						}			


					}

					else if (SelectPicturesDialog.isGridViewFromSelectPicDialog) {

						((ImageAdapter) (getAdapter())).switchPicSelection(position_to_modify);


						if(itemToModify.getIsPictureValid() == false){

							setClickable(false);
							((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
							((ImageAdapter) (getAdapter())).notifyDataSetChanged();
							itemToModify.setIfSelected(false);
						}				

						if (itemToModify.isPicSelected()) {

							((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.VISIBLE);
							((ImageAdapter) (getAdapter()))
							.notifyDataSetChanged();

						}

						else if (!itemToModify.isPicSelected()) {

							((ImageAdapter) (getAdapter())).holder.imageViewSelected.setVisibility(View.INVISIBLE);
							((ImageAdapter) (getAdapter()))
							.notifyDataSetChanged();
						}

					}	


				}

			}


			// After each release or cancel, the send button's font shows whether anything is
			// selected: bold for any nonzero count, regular at 0.
			if (ListPicturesController.isGridViewFromListPicController) {

				if (counterSelectedImages == 0){	

					ListPicturesController.sendImagesButton.setTypeface(ListPicturesController.custom_font);
					ListPicturesController.sendImagesButton.postInvalidate();

				}

				else  {	

					ListPicturesController.sendImagesButton.setTypeface(ListPicturesController.custom_font_bold);
					ListPicturesController.sendImagesButton.postInvalidate();


				}

			}


			// Clearing the per-gesture marks on every adapter item lets the next gesture toggle
			// those items again.
			for (int i = 0; i < getAdapter().getCount(); i++) {

				((PictureForSelection) getAdapter().getItem(i)).setIfModifiedBeforeUp(false);

			}

			// Ending selection mode here means the next gesture must again pass the
			// horizontal-drag test before it selects by dragging.
			mIsInSelectionMode = false;
			return super.onTouchEvent(event);

		// Any other action is consumed here without reaching GridView.
		default:

			return false;
		}

	}


	/**
	 * Call this before touches arrive; the 0.5 thresholds in onTouchEvent are measured in units of
	 * these values.
	 */
	public void setScreenSizeInDPI(double pXDPI, double pYDPI) {
		mWidthDPI = (float) pXDPI;
		mHeightDPI = (float) pYDPI;
	}

}
