package com.renbevia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.shared.ParticipantListOnline;
import com.renbevia.android.ui.ListPicturesController;
import com.renbevia.android.ui.PhoneBookController;
import com.renbevia.android.ui.UserSettingsController;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity 
{
	
	private static final int widthPixels = 150;

	@SuppressLint("RtlHardcoded")
	public void drawPortraitUI()
	{
		RelativeLayout.LayoutParams text1Params;
		
		getWindowManager()
		.getDefaultDisplay()
		.getMetrics(displayMetrics);
		
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		
		// The runnable runs only after this method returns, so the heights below use whatever
		// contentViewHeight held before, which is 0 on the first call.
		handle.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				Rect rect = new Rect();
				Window window = MainActivity.this.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);
				statusBarHeight = rect.top;
				
				contentViewHeight = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			}
		});

		/*************** width and height of the top layout *****************/
		
		LinearLayout.LayoutParams layoutParticipantsParams = new LinearLayout.LayoutParams
				((screenWidth - 40), ((screenHeight - contentViewHeight) * (10) / 100), 10);
		// The 20 px margins on each side account for the 40 subtracted from screenWidth.
		layoutParticipantsParams.leftMargin = 20;
		layoutParticipantsParams.rightMargin = 20;
		participantsLayout.setLayoutParams(layoutParticipantsParams);
	
		/****************** Add friends icon **********************/		
		
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams
				(((screenWidth - 40) * 17 / 100), (layoutParticipantsParams.height * 100 / 100));
		
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageParams.addRule(RelativeLayout.RIGHT_OF, R.id.textViewParticipants);
		
		imageParams.rightMargin = 20;
		
		imageAddFriendsIcon.setLayoutParams(imageParams);
		
		imageAddFriendsIcon.setPadding(0,0,0,0);
		
		// The bitmap is 150 dp wide and takes the height/width ratio of its view. Example:
		// screenWidth 1080 gives a view width of 1040*17/100 = 176, and a height of 192 gives a
		// ratio of about 1.09. At density 2 the bitmap is 300 by about 327 pixels.
		float pictureWidth = widthPixels * screenDensity;
		float widthHeightRatio = (float)imageParams.height/(float)imageParams.width;
		float pictureHeight = widthHeightRatio * pictureWidth;
		
		// A new bitmap is decoded on every call. onConfigurationChanged recycles the old ones
		// before it calls this method again.
		addFriendsBitmap = BitmapFactory.decodeResource
				(getResources(), R.drawable.ic_add_friend_blue);
		addFriendsBitmapScaled = Bitmap.createScaledBitmap
				(addFriendsBitmap, (int)pictureWidth , (int)pictureHeight, false);
		imageAddFriendsIcon.setImageBitmap(addFriendsBitmapScaled);
		
		imageAddFriendsIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FlurryAgent.onEvent
						(MainActivity.this.getResources().getString(R.string.flurry_add_participant_icon));
				
				// The flag keeps a second phonebook dialog from opening while it is set.
				if(isPhonebookDialogShown == false)
				{
					friendsController = 
							PhoneBookController.show
							(MainActivity.this, getResources().getString(R.string.dialogue_caption_phonebook));
					
					isPhonebookDialogShown = true;
				}
			}
		});
		
		
		/**************** label with participants text ************************/
		
		text1Params = new RelativeLayout.LayoutParams
				(((screenWidth - 40) *  80 / 100), layoutParticipantsParams.height);
		participantsText.setLayoutParams(text1Params);

		Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");  
		participantsText.setTypeface(custom_font);
		participantsText.setPadding(0,0,0,0);

		/************************** participants list *********************/
		
		LinearLayout.LayoutParams onlineParticipantsParams = new LinearLayout.LayoutParams
				((screenWidth - 40), ((screenHeight - contentViewHeight) * (50) / 100), 40);
		onlineParticipantsParams.leftMargin = 20;
		onlineParticipantsParams.rightMargin = 20;
		participantInnerLayout.setLayoutParams(onlineParticipantsParams);

		
		LinearLayout.LayoutParams albumTextParams = new LinearLayout.LayoutParams
				((screenWidth - 40), ((screenHeight - contentViewHeight) * (10) / 100), 10); 
		albumTextParams.leftMargin = 20;
		albumTextParams.rightMargin = 20;
		chooseAlbumsLayout.setLayoutParams(albumTextParams);
		
		
		albumsText.setPadding(0,0,0,0);
		albumsText.setTypeface(custom_font);
		albumsText.setWidth(screenWidth);

		albumsText.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if(isListPicturesControllerShown == false)
				{
					// With no online participants, the user is asked to invite someone, and the
					// phonebook opens on OK, instead of the albums.
					if(onlineServerParticipantsList.GetListLength() == 0)
					{
							// The dialog is posted to the handler and built on its thread rather
							// than inside the click call.
							handle.post(new Runnable()
							{
								@Override
								public void run() 
								{

									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

									alertDialogBuilder.setTitle
											(MainActivity.this.getResources().getString(R.string.dialogue_caption_invite_friend));
									// Not cancelable, so the dialog can only be closed through its
									// OK button.
									alertDialogBuilder
									.setCancelable(false)
									.setMessage
									(MainActivity.this.getResources()
										.getString(R.string.dialogue_message_no_watchers));
									
									alertDialogBuilder.setPositiveButton
											(MainActivity.this.getResources().getString(R.string.dialogue_button_ok), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick
										(DialogInterface dialog,int id) 
										{
											friendsController = 
													
											PhoneBookController.show
											(MainActivity.this, 
													getResources().getString
													(R.string.dialogue_caption_phonebook));
											
											isPhonebookDialogShown = true;
										}
									});
							
									AlertDialog alertDialog = alertDialogBuilder.create();
				
									alertDialog.show();

								}
							});
					}
					else
					{
						// The show-mode timestamp is saved before the album JSON is parsed, so it
						// is stored even if parsing fails.
						GetPrefs().SetMovedInShowMode(System.currentTimeMillis());
						GetPrefs().SaveSettings();
								
						
						try 
						{
							JSONObject albumsObject = new JSONObject
									(prefs.GetAlbums());
							// optJSONArray returns null when "Albums" is missing. The length()
							// call on it would then throw a NullPointerException, which the
							// JSONException catch does not handle.
							JSONArray jsonArrayAlbums = albumsObject.optJSONArray("Albums");
							
							// only the first album is looked at
							for (int i=0; i<jsonArrayAlbums.length(); i++)
							{
								
								ArrayList<String> images = new ArrayList<String>();
								
								JSONObject subAlbumObject = jsonArrayAlbums.getJSONObject(i);
								String albumName = subAlbumObject.optString("AlbumName").toString();
								JSONArray paths = subAlbumObject.getJSONArray("Images");
	
								for(int k = 0; k < paths.length(); k++)
								{
									JSONObject innerObject = paths.getJSONObject(k);
									String imagePath = 
											innerObject.optString("path");

									// Only paths that prefs reports as existing are passed on, so
									// the list can be empty.
									if(prefs.CheckIfPictureExists(imagePath) == true)
									{	
									images.add(imagePath);
									}
								}
								
	
								if(albumName.equals("Camera"))
								{
									// Any failure while opening the pictures view is swallowed.
									// The album is still recorded and the shown flag is still set.
									try
									{
										ListPicturesController.show
										(MainActivity.this, albumName, images, screenWidth, screenHeight, screenDensity);
									}
									catch (Exception e)
									{
										
									}
									
									lastOpenedAlbumName = albumName;
									isListPicturesControllerShown = true;
									
								}
								// Leaves after the first entry whatever its name, so the pictures
								// list opens only when the first album is "Camera".
								break;

							}
							
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
						
					}
							
				}
				
			}
		} );
		
		
		LinearLayout.LayoutParams layoutAlbumsParams = new LinearLayout.LayoutParams
				((screenWidth - 40), ((screenHeight - contentViewHeight) * (30) / 100), 30);
		layoutAlbumsParams.leftMargin = 20;
		layoutAlbumsParams.rightMargin = 20;
		albumsInnerLayout.setLayoutParams(layoutAlbumsParams);
	
	}
	
	private int contentViewHeight;

	private Bitmap addFriendsBitmap;
	private Bitmap addFriendsBitmapScaled;
	private Bitmap addAlbumsBitmap;
	private Bitmap addAlbumsBitmapScaled;

	
	@SuppressLint("NewApi")
	@Override 
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// Recycling the bitmaps first keeps each redraw from holding a second decoded copy of
			// them.
			addFriendsBitmap.recycle();
			addFriendsBitmapScaled.recycle();
			addAlbumsBitmap.recycle();
			addAlbumsBitmapScaled.recycle();
			
			drawPortraitUI();
		}
		// Landscape only releases the bitmaps. No layout is redrawn for it here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			addFriendsBitmap.recycle();
			addFriendsBitmapScaled.recycle();
			addAlbumsBitmap.recycle();
			addAlbumsBitmapScaled.recycle();
		}
	}
 
	
	private RelativeLayout participantsLayout;
	private RelativeLayout participantInnerLayout;
	private RelativeLayout albumsInnerLayout;
	private RelativeLayout chooseAlbumsLayout;
	
	private ImageView imageAddFriendsIcon;
	private TextView participantsText;
	private TextView albumsText;
	
	private float screenDensity = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private DisplayMetrics displayMetrics;
	private boolean isPhonebookDialogShown;
	private PhoneBookController friendsController;
	private ParticipantListOnline onlineServerParticipantsList = null;
	
	private boolean isListPicturesControllerShown;
	private String lastOpenedAlbumName;
	private AppPreferences prefs;

	private int statusBarHeight;
	
	private boolean isSettingsDialogShown;
	private Handler handle = null;
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		
		if (id == R.id.action_settings) 
		{
			
			
			FlurryAgent.onEvent
					(MainActivity.this.getResources().getString(R.string.flurry_settings_button));
			
			// The settings item consumes the event only when it opens the dialog. Otherwise it
			// falls through to the superclass.
			if(isSettingsDialogShown == false)
			{
				UserSettingsController.show
					(MainActivity.this, getResources().getString(R.string.dialogue_caption_user_settings));
				
				isSettingsDialogShown = true;

				return true;
			}
			
			
		}
		else if (id == R.id.create_album)
		{			
			openFileBrowser();
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{

	}
	
	@Override
	protected 
	void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// This replaces the stored intent so that later getIntent calls see the newest one rather
		// than the launch intent.
		setIntent(intent);
	}
}
