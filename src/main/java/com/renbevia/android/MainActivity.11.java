package com.renbevia.android;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.shared.ParticipantListOnline;
import com.renbevia.android.ui.ListPicturesController;
import com.renbevia.android.ui.PhoneBookController;
import com.renbevia.android.ui.UIModelView;
import com.renbevia.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity  {
	
	private HorizontalScrollView scrolledAlbumsView = null;

	public void RefreshAlbumViews() {
		
		// Old covers are removed first so that each refresh rebuilds the whole gallery rather than
		// adding to it.
		this.scrolledAlbumsView.removeAllViews();
		
		final LinearLayout albumGalleryLayout = new LinearLayout(this);
		
		// Each cover is a third of the screen width less 52 pixels of margin. Example: a
		// 1080-pixel screen gives (1080-52)/3 = 342.
		final int albumCoverSize = (screenWidth - 52)  / 3;
		// The cover height is 40 percent of the screen height left over after the content view.
		// Example: 1920 minus 1000 gives 920*40/100 = 368.
		final int albumCoverHeight = (screenHeight - this.contentViewHeight) * 40/100;
		
		// The crop is a little wider than the cover because only 20 pixels are taken off before
		// dividing by 3; the result is then scaled down to albumCoverSize.
		final int cropWidth = (this.GetScreenWidth() - 20 ) / 3;
		
		final ViewGroup.LayoutParams container_params = new ViewGroup.LayoutParams(
				albumCoverSize,
				albumCoverHeight
		);
		
		albumGalleryLayout.setLayoutParams(container_params);
		
		// Without saved album JSON the scroll view is left empty, because the removal above has
		// already run.
		if (this.prefs.GetAlbums() == null)
			return;
		
		JSONObject jsonRootObject = null;
		
		try {
			jsonRootObject = new JSONObject(this.prefs.GetAlbums());
			
			JSONArray jsonArrayAlbums = jsonRootObject.optJSONArray("Albums");
			
		    // optJSONArray gives null when "Albums" is missing, and the JSONException catch below
		    // does not cover that case.
		    for (int i = 0; i < jsonArrayAlbums.length(); i++) {
		    	ArrayList<String> imagesInAlbum = new ArrayList<String>();
		    	
		    	JSONObject subAlbumObject = jsonArrayAlbums.getJSONObject(i);
		    	
		    	final String albumName = subAlbumObject.optString("AlbumName").toString();
		    	
		    	JSONArray albumImages = subAlbumObject.getJSONArray("Images");
		    	
		    	for (int k=0; k < albumImages.length(); k++ ) {
		    		
		    		JSONObject singleImage = albumImages.getJSONObject(k);
		    		
		    		final String imagePath = singleImage.optString("path");
		    		
		    		// Here you can take a decision about picture - if  it is in phones memory and 
		    		// so is available - add it to array; otherwise drop
		    		if (this.prefs.CheckIfPictureExists(imagePath)) {
		    			imagesInAlbum.add(imagePath);
		    		} 	
		    	}
		    	
		    	final UIModelView albumView = new UIModelView(
		    			this, 
		    			R.layout.album_view,
		    			R.id.albumImage,
		    			R.id.albumName
		    	);
		    	
		    	// For 'Camera' the first picture of the album is the cover;
		    	// an empty album gets a placeholder picture
		    	if (albumName.equals("Camera")) {
		    		
		    		// An empty camera album gets the thumbnail as its cover, and the same
		    		// thumbnail is also written as a JPEG into the camera folder.
		    		if (imagesInAlbum.size() == 0) {
		    			
		    			final Bitmap defaultCameraIcon = Bitmap.createScaledBitmap(
		    					BitmapFactory.decodeResource(this.getResources(), R.drawable.android_thumbnail), 
		    					albumCoverSize,
		    					albumCoverSize,
		    					false
		    			);
		    			
		    			try {
							FileOutputStream out = new FileOutputStream(new File(Utils.GetDCIMCameraFolder() + "/sample_picture.jpeg"));
							defaultCameraIcon.compress(Bitmap.CompressFormat.JPEG, 100, out);
						    // The stream is closed only on success; when compress or close throws,
						    // the exception is just printed.
						    out.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		    			
		    			albumView.SetImageBitmap(this.CropAlbumCoverIfNeeded(defaultCameraIcon, cropWidth));
		    		}
		    		else {
		    			try {
		    				// Cover-loading errors are swallowed, and the album then has no cover
		    				// picture.
		    				Bitmap albumFront = this.SubsampleAlbumFront(imagesInAlbum.get(0));
		    				albumFront = this.VerifyAlbumFrontOrientation(imagesInAlbum.get(0), albumFront);
		    				
			    			// A null bitmap means the file could not be decoded, so the invalid
			    			// image placeholder is shown in its place.
			    			if (albumFront != null ) {
			    				albumView.SetImageBitmap(
	    	    					Bitmap.createScaledBitmap(
	    	    							this.CropAlbumCoverIfNeeded(albumFront, cropWidth), 
	    	    	    					albumCoverSize,
	    	    	    					albumCoverSize,
	    	    	    					false
	    	    	    			) );
			    			}
			    			else {
			    				final Bitmap invalidIcon = Bitmap.createScaledBitmap(
			    						BitmapFactory.decodeResource(this.getResources(), R.drawable.invalid_image), 
			    						albumCoverSize, 
			    						albumCoverSize, 
			    						false);
			    				albumView.SetImageBitmap(CropAlbumCoverIfNeeded(invalidIcon, cropWidth));
			    			}
		    			}
		    			
		    			catch (Exception ex) {
		    				// Moving on - ignore
		    			}
		    		}	
		    	}
		    	
		    	// SD card camera album, only when the SD card DCIM folder is available
		    	else if (this.prefs.GetIsSDCardDCIMAvailable() && albumName.equals("SD Card Camera")) {
		    		
		    		if (imagesInAlbum.size() == 0) {
		    			
		    			final Bitmap defaultCameraIcon = Bitmap.createScaledBitmap(
		    					BitmapFactory.decodeResource(this.getResources(), R.drawable.android_thumbnail), 
		    					albumCoverSize,
		    					albumCoverSize,
		    					false
		    			);
		    			
		    			try {
							FileOutputStream out = new FileOutputStream(new File(Utils.GetSdCardDCIMCameraFolder() + "/sample_picture.jpeg"));
							defaultCameraIcon.compress(Bitmap.CompressFormat.JPEG, 100, out);
						    out.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		    			
		    			albumView.SetImageBitmap(this.CropAlbumCoverIfNeeded(defaultCameraIcon, cropWidth));
		    		}
		    		else {
		    			try {
		    				Bitmap albumFront = this.SubsampleAlbumFront(imagesInAlbum.get(0));
		    				
		    				albumFront = this.VerifyAlbumFrontOrientation(imagesInAlbum.get(0), albumFront);
		    				
			    			if (albumFront != null ) {
			    				albumView.SetImageBitmap(
	    	    					Bitmap.createScaledBitmap(
	    	    							this.CropAlbumCoverIfNeeded(albumFront, cropWidth), 
	    	    	    					albumCoverSize,
	    	    	    					albumCoverSize,
	    	    	    					false
	    	    	    			) );
			    			}
			    			else {
			    				final Bitmap invalidIcon = Bitmap.createScaledBitmap(
			    						BitmapFactory.decodeResource(this.getResources(), R.drawable.invalid_image), 
			    						albumCoverSize, 
			    						albumCoverSize, 
			    						false);
			    				albumView.SetImageBitmap(CropAlbumCoverIfNeeded(invalidIcon, cropWidth));
			    			}
		    			}
		    			
		    			catch (Exception ex) {
		    				// Moving on - ignore
		    			}
		    		}	
		    	}
		    	
		    	else if (albumName.equals("Art Samples")) {
		    		
		    		// The sample albums have no try block and assume at least one picture that is
		    		// present in samples; an empty list throws here.
		    		final Bitmap artFront = this.SubsampleAlbumFront(imagesInAlbum.get(0));
		    		
		    		albumView.SetImageBitmap(
	    					Bitmap.createScaledBitmap(
	    							this.CropAlbumCoverIfNeeded(artFront, cropWidth), 
	    	    					albumCoverSize,
	    	    					albumCoverSize,
	    	    					false
	    			) );
		    	}
		    	
		    	else if (albumName.equals("Nature Samples")) {
		    		
		    		final Bitmap natureFront = this.SubsampleAlbumFront(imagesInAlbum.get(0));
		    		
		    		albumView.SetImageBitmap(
	    					Bitmap.createScaledBitmap(
	    							this.CropAlbumCoverIfNeeded(natureFront, cropWidth), 
	    	    					albumCoverSize,
	    	    					albumCoverSize,
	    	    					false
	    			) );
		    	}
		    	
		    	else { 
		    		try {
		    			Bitmap albumFront = this.SubsampleAlbumFront(imagesInAlbum.get(0));
		    			
		    			albumFront = this.VerifyAlbumFrontOrientation(imagesInAlbum.get(0), albumFront);
			    			
		    			if (albumFront != null ) {
		    				albumView.SetImageBitmap(
		    					Bitmap.createScaledBitmap(
		    							this.CropAlbumCoverIfNeeded(albumFront, cropWidth), 
		    	    					albumCoverSize,
		    	    					albumCoverSize,
		    	    					false
		    			) );
		    			}
		    			else {
		    				final Bitmap invalidIcon = Bitmap.createScaledBitmap(
		    						BitmapFactory.decodeResource(this.getResources(), R.drawable.invalid_image), 
		    						albumCoverSize, 
		    						albumCoverSize, 
		    						false);
		    				albumView.SetImageBitmap(this.CropAlbumCoverIfNeeded(invalidIcon, cropWidth));
		    			}
		    		}
		    			
		    		catch (Exception ex) {
		    			// Moving on - ignore
		    		}		    		
		    	}	    
		    	
		    	albumView.SetText(albumName);
		    	albumView.SetMaxWidth(albumCoverSize);
		    	albumView.GetCreatedView().setPadding(2, 0, 2, 0);
		    	
		    	// The list is copied into a final local so the click listener can open this
		    	// album's pictures later.
		    	final ArrayList<String> lastImagesArray = imagesInAlbum;
		    	
		    	albumView.GetCreatedView().setOnClickListener(
		    			
		    			new View.OnClickListener() {
		    				
		    			        public void onClick(View v) {
		    			        	
		    			        	// This guard stops a second picture list from opening while
		    			        	// one is already shown.
		    			        	if (isListPicturesControllerShown)
		    			        		return;
		    			        	
		    			        	int listLength = onlineServerParticipantsList.GetListLength();
		    			        	
		    			        	// With no online participants the user is asked to invite
		    			        	// someone, and the phonebook opens from that dialog instead of
		    			        	// the album.
		    			        	if (listLength == 0) {
		    			        		// The dialog is posted through the handler so that it is
		    			        		// built on the handler's thread.
		    			        		handle.post(new Runnable() {
		    		                        @Override
		    		                        public void run() {
		    		                        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
		    						 
		    										// set title
		    							alertDialogBuilder.setTitle(getResources().getString(R.string.dialogue_caption_invite_friend));
		    						 
		    											// set dialog message
		    							alertDialogBuilder
		    								.setCancelable(false)
		    								.setMessage(getResources().getString(R.string.dialogue_message_no_watchers))
		    								.setPositiveButton(getResources().getString(R.string.dialogue_button_ok),new DialogInterface.OnClickListener() 				{
		    									public void onClick(DialogInterface arg0, int arg1) {
		    										
		    																		
		    										friendsController = PhoneBookController.show(
		    											MainActivity.this, 
		    											getResources().getString(R.string.dialogue_caption_phonebook));
		    										isPhonebookDialogShown = true;
		    									}
		    									
		    								  });
		    						 
		    										// create alert dialog
		    								AlertDialog alertDialog = alertDialogBuilder.create();
		    						 
		    											// show it
		    								alertDialog.show();
		    						 
		    		                        }
		    		                    });
		    			        	}
		    			        	
		    			        	else {
		    			        		// The moment of entering show mode is saved before the
		    			        		// picture list opens.
		    			        		GetPrefs().SetMovedInShowMode(System.currentTimeMillis());
		    							GetPrefs().SaveSettings();
		    							
		    							// Show the pictures of this album
		    							try {
		    								ListPicturesController.show(
		    										MainActivity.this,
		    										albumName,
		    										lastImagesArray,
		    										screenWidth,
		    										screenHeight,
		    										screenDensity
		    								);
		    							} catch (Exception e) {
		    							}
		    							
		    							// The flag is set even when showing the list throws, and
		    							// it stays set until ResetIsListPictureControllerShown is
		    							// called.
		    							lastOpenedAlbumName = albumName;
		    							isListPicturesControllerShown = true;
		    							
		    			        	}    			        	
		    			        }
		    			               
		    			}
		    	);	
		    	
		    	final View albV = albumView.GetCreatedView();
		    	
		    	final Animation trs = AnimationUtils.loadAnimation(this, R.anim.shake);
		    	final Animation mv = AnimationUtils.loadAnimation(this, R.anim.translate);
		    	
		    	// Camera albums only shake and vibrate on a long press; every other album also
		    	// offers deletion.
		    	if (albumName.equals("Camera")) {
                    
		    		albV.setOnLongClickListener(new View.OnLongClickListener() {
		    			@Override
		    			public boolean onLongClick(View v) {
		    				Vibrator v1 = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		    				// Each long press vibrates for 1000 ms.
		    				v1.vibrate(1000);
		    				albV.startAnimation(mv);
		    				
		    				return true;
		    			}                                   
				    });
		    	}
		    	else if (albumName.equals("SD Card Camera")) {
		    		
		    		albV.setOnLongClickListener(new View.OnLongClickListener() {
		    			
		    			@Override
		    			public boolean onLongClick(View v) {
		    				Vibrator v1 = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		    				
		    				v1.vibrate(1000);
		    				albV.startAnimation(mv);
		    				
		    				return true;
		    			}                                   
		    		});
		    	}
		    	else {
		    		
		    		albV.setOnLongClickListener(new View.OnLongClickListener() {
		    			 
		    			@Override
		    			public boolean onLongClick(View v) {
		    				Vibrator v1 = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		    				
		    				v1.vibrate(1000);
		    				albV.startAnimation(trs);
		    						
		    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
		    						 
		    								// set title
		    					alertDialogBuilder.setTitle("Warning");
		    						 
		    									// set dialog message
		    					alertDialogBuilder
		    						.setCancelable(false)
		    						.setMessage("Do you want to delete this album?")
		    						.setPositiveButton("Yes",new DialogInterface.OnClickListener() 				{
		    							public void onClick(DialogInterface arg0, int arg1) {
		    								// The view is hidden at once, while the album itself
		    								// is removed through prefs, so it will not come back
		    								// on the next refresh.
		    								albV.clearAnimation();
		    								albV.setVisibility(View.GONE);
		    								
		    								MainActivity.this.prefs.deleteAlbum(albumName);
		    							}
		    						  })
		    						.setNegativeButton("No",new DialogInterface.OnClickListener() {
		    							public void onClick(DialogInterface dialog,int id) {
		    								// Choosing No only stops the shake animation.
		    								albV.clearAnimation();
		    							}
		    						});
		    						 
		    									// create alert dialog
		    					AlertDialog alertDialog = alertDialogBuilder.create();
		    						 
		    									// show it
		    					alertDialog.show();
		    			     	
		    			return true;
		    			}                                   
		    		});	
		    	
		    	}
		    	albumGalleryLayout.addView(albumView.GetCreatedView());
		    }
	    
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.scrolledAlbumsView.addView(albumGalleryLayout);
		
		// postInvalidate queues a redraw, and it may be called from outside the UI thread.
		this.scrolledAlbumsView.postInvalidate();
		
	}
	
	private ParticipantListOnline onlineServerParticipantsList = null;
	private Handler handle = null;
	
	private float screenDensity = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	private int contentViewHeight;
	private AppPreferences prefs;
	
	/**
	 * Returns the largest power of two that keeps both halved dimensions above the requested size.
	 * Example: a 4000x3000 image with 300x300 requested gives halves of 2000x1500; the loop stops
	 * at 8 because 2000/8=250 is not above 300, so decoding yields about 500x375.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    // An image already within the requested size is decoded at full scale with a sample size
	    // of 1.
	    if (height > reqHeight || width > reqWidth) {
	    
	    	final int halfHeight = height / 2;
	    	final int halfWidth = width / 2;
	    
	    	// Double inSampleSize until neither halved dimension exceeds the requested size
	    	while ((halfWidth / inSampleSize) > reqWidth || (halfHeight / inSampleSize) > reqHeight) {
	    		inSampleSize *= 2;
	    	}
	    }

	    return inSampleSize;
    }
	
	public HashMap<String, Integer> samples;
	
	/**
	 * Decodes a down-sampled album cover; names not starting with "/" are bundled samples.
	 */
	private Bitmap SubsampleAlbumFront(final String path) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		// A path without a leading slash is looked up in samples, so it must be one of the keys
		// put in initSamplesHashMap; any other name gives a null id here.
		if (!path.startsWith("/")) {
			BitmapFactory.decodeResource(this.getResources(), this.samples.get(path), options);
		}
		else { 
			BitmapFactory.decodeFile(path, options);
		}
		
		// Covers are decoded at roughly 300x300 or more, which keeps memory low while leaving
		// enough pixels for the later crop to cropWidth.
		options.inSampleSize = calculateInSampleSize(options, 300, 300);
		options.inJustDecodeBounds = false;
		
		// The second decode must take the same branch as the bounds pass so that the sample size
		// matches the source that was measured.
		return !path.startsWith("/") ? 
				BitmapFactory.decodeResource(this.getResources(), this.samples.get(path), options) :
					BitmapFactory.decodeFile(path, options);
	}
	
	/**
	 * Rotates the cover according to the EXIF orientation of the file.
	 */
	private Bitmap VerifyAlbumFrontOrientation(final String path, Bitmap albumFront) {
		
		File file = new File(path);  
		
		// Orientation stays 0 when the EXIF data cannot be read, which leaves the bitmap
		// unrotated.
		int orientation = 0;
		
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			
		} catch (IOException e) {
			e.printStackTrace();
		}   
		
		// EXIF orientation 3 calls for a 180 degree turn, 6 for 90 degrees and 8 for 270 degrees;
		// all other values are returned unchanged.
		if (orientation == 3) {
			Matrix matrix = new Matrix();
			matrix.setRotate(180);
			
			// The rotated copy replaces the decoded bitmap, and for 90 and 270 degrees its width
			// and height are swapped.
			albumFront = Bitmap.createBitmap(albumFront, 0, 0, albumFront.getWidth(), albumFront.getHeight(), matrix, true); 		    	
		}
		else if (orientation == 6) {
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			
			albumFront = Bitmap.createBitmap(albumFront, 0, 0, albumFront.getWidth(), albumFront.getHeight(), matrix, true);	
		}
		else if (orientation == 8) {
			Matrix matrix = new Matrix();
			matrix.setRotate(270);
			
			albumFront = Bitmap.createBitmap(albumFront, 0, 0, albumFront.getWidth(), albumFront.getHeight(), matrix, true);
		}
	
		return albumFront;	
	}   
	
	/**
	 * Crops a centered square out of the bitmap.
	 */
	private Bitmap CropAlbumCoverIfNeeded(final Bitmap bitmapToCrop, final int cropSize) {
		
		int bitmapWidth = bitmapToCrop.getWidth();
		int bitmapHeight = bitmapToCrop.getHeight();
		
		int bmpHalfWidth = bitmapWidth / 2;
		int bmpHalfHeight = bitmapHeight / 2;
		
		Bitmap bitmp = null;
		
		// When both sides reach cropSize, a cropSize square is cut from the centre. Example: an
		// 800x600 bitmap with cropSize 300 is cut from x=250, y=150.
		if (bitmapWidth >= cropSize && bitmapHeight >= cropSize) {
			bitmp = Bitmap.createBitmap(
					bitmapToCrop, 
					bmpHalfWidth - cropSize / 2,
					bmpHalfHeight - cropSize / 2,
					cropSize,
					cropSize
			);
		}
		else if (bitmapHeight <= bitmapWidth) {
			bitmp = Bitmap.createBitmap(
					bitmapToCrop, 
					bitmapToCrop.getWidth() / 2 - bitmapToCrop.getHeight() / 2,
					0,
					bitmapToCrop.getHeight(),
					bitmapToCrop.getHeight()
			);
		}
		else {
			bitmp = Bitmap.createBitmap(
					bitmapToCrop, 
					0,
					bitmapToCrop.getHeight() / 2 - bitmapToCrop.getWidth() / 2,
					bitmapToCrop.getWidth(),
					bitmapToCrop.getWidth()
			);
		}
		
		return bitmp;
	}
	
	private String lastOpenedAlbumName; 
	private boolean isListPicturesControllerShown;
	private PhoneBookController friendsController;
	private boolean isPhonebookDialogShown;
	private boolean isSettingsDialogShown;
	private boolean isFileBrowserShown;
	private boolean isSelectPicturesForAlbumShown;
	
	public static boolean isPresentationDialogShown = false;
	
	public void ResetIsFileBrowserShown() {
		this.isFileBrowserShown = false;
	}
	
	public void ResetIsListPictureControllerShown() {
		this.isListPicturesControllerShown = false;
	}
	
	public void ResetIsPresentationDialogShown() {
		isPresentationDialogShown = false;
	}
	
	public void ResetIsPhonebookDialogShown() {
		this.isPhonebookDialogShown = false;
	}
	
	public void ResetIsSettingsDialogShown() {
		this.isSettingsDialogShown = false;
	}
	
	public void ResetIsManagerDialogShown() {
		
	}
	
	public void SetIsSelectPicturesForAlbumShown(boolean isDialogShown) {
		// The flag is always set to true, whatever isDialogShown holds.
		this.isSelectPicturesForAlbumShown = true;
	}
	
	private void initSamplesHashMap() {
		this.samples = new HashMap<String, Integer>();

		// Each key is a sample picture name used as a path in album JSON, and each value is the
		// drawable that SubsampleAlbumFront decodes for it.
		this.samples.put("art_001.jpg", R.drawable.art_001);
		this.samples.put("art_002.jpg", R.drawable.art_002);
		this.samples.put("art_003.jpg", R.drawable.art_003);
		this.samples.put("art_004.jpg", R.drawable.art_004);
		this.samples.put("art_005.jpg", R.drawable.art_005);
		this.samples.put("art_006.jpg", R.drawable.art_006);
		this.samples.put("art_007.jpg", R.drawable.art_007);
		this.samples.put("art_008.jpg", R.drawable.art_008);
		this.samples.put("art_009.jpg", R.drawable.art_009);
		this.samples.put("art_010.jpg", R.drawable.art_010);
		
		this.samples.put("nature_001.jpg", R.drawable.nature_001);
		this.samples.put("nature_002.jpg", R.drawable.nature_002);
		this.samples.put("nature_003.jpg", R.drawable.nature_003);
		this.samples.put("nature_004.jpg", R.drawable.nature_004);
		this.samples.put("nature_005.jpg", R.drawable.nature_005);
		this.samples.put("nature_006.jpg", R.drawable.nature_006);
		this.samples.put("nature_007.jpg", R.drawable.nature_007);
		this.samples.put("nature_008.jpg", R.drawable.nature_008);
		this.samples.put("nature_009.jpg", R.drawable.nature_009);
		this.samples.put("nature_010.jpg", R.drawable.nature_010);
	}
	
}
