package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.RenbeViaCommandWrapper;

/**
 * The watcher's picture view (ViewPictureController): zooms like ZoomableImageView and fits each
 * new picture again. A tap opens the zoom dialog; while watching a channel, a sideways fling asks
 * the picture server for the previous or next picture of the channel.
 */
public class ImageZoomableViewer extends ZoomableImageView implements ViewPictureController.ImageViewOnFlingListener
{
	/**
	 * Non-zero while the shown pictures come from a channel; only then does a fling request a
	 * picture.
	 */
	private int		isWatchingFromChannel	= 0;
	private String	friendDir				= "";
	// The controller asks for picture 1 of a channel first; pictures are numbered 1 to the count.
	private int		channelPicture			= 1;
	private Bitmap	shownBitmap				= null;

	public ImageZoomableViewer( Context context, AttributeSet attrs )
	{
		super(context, attrs);

		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// The static flag keeps a second zoom dialog from opening while one is shown.
				if (shownBitmap != null && !ViewPictureController.isZoomDialogShown)
				{
					ZoomSendImageDialog dialog = new ZoomSendImageDialog(getContext(),
							((MainActivity) getContext()).GetScreenWidth(),
							((MainActivity) getContext()).GetScreenHeightWithoutStatusBar(), shownBitmap);
					dialog.setTitle(getContext().getResources().getString(R.string.dialogue_caption_zoom_picture));
					dialog.show();
					ViewPictureController.isZoomDialogShown = true;
					ViewPictureController.isZoomOpenFromViewController = true;
				}
			}
		});
	}

	public void SetIsWatchingFromChannel( int val )
	{
		isWatchingFromChannel = val;
	}

	public void SetFriendDir( String name )
	{
		friendDir = name;
	}

	/**
	 * The controller sets the shown picture again on every poll; only a different bitmap is fitted
	 * anew, and it answers a swipe request, so another swipe may be sent.
	 */
	@Override
	public void setImageBitmap( Bitmap bm )
	{
		// Compared by reference: the same Bitmap object set again keeps the user's zoom and pan.
		if (bm != shownBitmap)
		{
			shownBitmap = bm;
			// Marked before the super call, since the base class fits only when the mark is set.
			markPictureReset();
			ViewPictureController controller = ((MainActivity) getContext()).GetViewPictureController();
			if (controller != null)
			{
				controller.isSwipeMessageSent = false;
			}
		}
		super.setImageBitmap(bm);
	}

	@Override
	protected void OnSideFling( boolean toRight )
	{
		// Here a side fling requests a channel picture; toRight becomes scrollUp, the previous
		// picture.
		shiftScrollView(toRight);
	}

	/**
	 * While watching a channel, asks for the previous picture (scrollUp) or the next one, wrapping
	 * around the channel's pictures; one request at a time until its picture is shown.
	 */
	@Override
	public void shiftScrollView( boolean scrollUp )
	{
		final MainActivity mainActivity = (MainActivity) getContext();
		ViewPictureController controller = mainActivity.GetViewPictureController();
		int count = mainActivity.GetNumberOfPicturesInChannel();
		// A count of 0 is excluded, or the wrap below would yield picture 0.
		if (isWatchingFromChannel == 0 || count == 0 || controller == null || controller.isSwipeMessageSent
				|| mainActivity.GetPictureController() == null)
		{
			return;
		}
		// Example with 5 pictures: next from 5 gives 1, previous from 1 gives 5.
		channelPicture = scrollUp ? (channelPicture <= 1 ? count : channelPicture - 1) : (channelPicture >= count ? 1 : channelPicture + 1);
		// Set before the thread starts, so a quick second fling is dropped.
		controller.isSwipeMessageSent = true;

		final RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
		command.CreatePictureCommandJSONBody(friendDir, channelPicture);
		// the socket is written off the UI thread
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The controller is read again on the thread, as it may be gone by the time the
				// thread runs.
				if (mainActivity.GetPictureController() != null)
				{
					mainActivity.GetPictureController().SendStringMessage(command.PrepareTextCommand(), 0);
				}
			}
		}).start();
	}
}
