/*
 * Shows a given bitmap in a zoomable view that fills the activity's screen less 20 px in width and
 * the height without the status bar. On dismiss it clears the zoom-open flag of whichever
 * controller opened it and asks for garbage collection.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Window;
import android.widget.RelativeLayout;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

public class ZoomSendImageDialog extends Dialog {
	
	private Context dialogContext;
	private int screenWidth;
	private int screenHeight;
	
	
	private Bitmap imageBitmap = null;
	
	private ZoomableImageView imageToZoom = null;	
	
	public ZoomSendImageDialog(Context context, int width, int height, Bitmap bitmap) {
		super(context);
		dialogContext = context;
		screenWidth = width;
		screenHeight = height;
		imageBitmap = bitmap;
		
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.image_zoom_layout);
		
		
		// Needs the content view already set so findViewById finds the image view.
		initializeImage();
		
		getWindow().setLayout(((MainActivity)dialogContext).GetScreenWidth() - 20, ((MainActivity)dialogContext).GetScreenHeightWithoutStatusBar());
	}
	
	public void initializeImage() {
		
		getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
		
		int width = ((MainActivity)dialogContext).GetScreenWidth() - 20;
		int height = ((MainActivity)dialogContext).GetScreenHeightWithoutStatusBar();
		imageToZoom = (ZoomableImageView) findViewById(R.id.imageToZoom);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);
		imageToZoom.setLayoutParams(imageParams);
		imageToZoom.setImageBitmap(imageBitmap);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// If both owner flags are set, only the viewer's flag is reset.
		if(ViewPictureController.isZoomOpenFromViewController) {
			ViewPictureController.ResetIsZoomShown();
			ViewPictureController.isZoomOpenFromViewController = false;
		}else if(SendPicturesController.isZoomOpenFromSendController) {
			SendPicturesController.ResetIsZoomDialogShown();
			SendPicturesController.isZoomOpenFromSendController = false;
		}
		// Asks the VM to collect the released bitmap; the VM may ignore it.
		System.gc();
	}
	
}
