package com.renbevia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.server.TCPConnectionController;
import com.renbevia.android.shared.AllParticipantsList;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListBlocked;
import com.renbevia.android.shared.ParticipantListOnline;
import com.renbevia.android.shared.ParticipantListPending;
import com.renbevia.android.shared.ParticipantListShowing;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPServer;
import com.renbevia.android.ui.FileBrowserDialog;
import com.renbevia.android.ui.FriendNameController;
import com.renbevia.android.ui.MessageClass;
import com.renbevia.android.ui.PhoneBookController;
import com.renbevia.android.ui.PresentationDialog;
import com.renbevia.android.utils.GPSLocation;
import com.renbevia.android.utils.Utils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity
{
	public static boolean isPresentationDialogShown = false;

	private static final int widthPixels = 150;
	
	private GPSLocation mMyGPSLocation = null;
	
	Context context = this;

	// Contains all the non-blocked bonjour participants online
	private ParticipantListOnline onlineBonjourParticipantsList  = null;
	// Contains all the non-blocked bonjour participants who are showing me their phone
	private ParticipantListShowing showingBonjourParticipantsList = null;
	// Contains all the blocked bonjour participants
	private ParticipantListBlocked blockedBonjourParticipantsList   = null;
	// Contains all the non-blocked server participants online
	private ParticipantListOnline onlineServerParticipantsList = null;
	// Contains all the non-blocked server participants who show me their phone
	private ParticipantListShowing showingServerParticipantsList = null;
	// Contains all the pending server participants
	private ParticipantListPending pendingServerParticipantsList = null;
	// Contains the pending participants which are to be notified
	private ParticipantListPending pendingToNotifyParticipantsList = null;

	// Contains all participants
	private AllParticipantsList allParticipantsList = null;

	// List items to add to the visual representation, one for all participants and one for albums.
	private View participantsList = null;
	private View albumsList = null;
	
	private ScrollView scrolledBonjourShowingParticipantsView = null;
	private ScrollView scrolledBonjourOnlineParticipantsView = null;
	private ScrollView scrolledBonjourBlockedParticipantsView = null;
	private ScrollView scrolledServerShowingParticipantsView = null;
	private ScrollView scrolledServerOnlineParticipantsView = null;
	private ScrollView scrolledServerPendingParticipantsView = null;
	private HorizontalScrollView scrolledAlbumsView = null;

	private boolean keepServerParticipantsUpdateThread = false;
	
	private Handler handle = null; 
	
	private File pictureSlot1 = null;
	private File pictureSlot2 = null;
	private File pictureSlot3 = null;
	
	private float  screenDensity = 0;
	private int    screenWidth = 0;
	private int    screenHeight = 0;
	
	private TCPConnectionController serverController = null;
	
	private PresentationDialog dialog;
	
	private HashMap<String, RenbeViaTCPServer.CommunicationThread> serverConnections;
	// List of messages
	private ArrayList<MessageClass> listMessagesView;

	private int gpsApproachesCnt;
    private AppPreferences prefs;

    private Branch branch;

	private FileBrowserDialog fileBrawserDialog;
	private double mHeightDPI;
	private double mWidthDPI;
	private int orientation;
	private int screenHeightWidthoutStatusbar;
	private List<String> selectedPictures;
	private int statusBarHeight;
	private List<Participant> watchingParticipants;
	private boolean isFriendNameControllerShown;
	private String directoryOpenedForReview;
	private String lastOpenedAlbumName;
	private ImageView imageAddFriendsIcon;
	private TextView participantsText;
	private Bitmap userSettingsMenu;
	private Bitmap geoLocationIcon;
	private Bitmap geoLocationIconBlue;
	private Bitmap pendingIconGrey;
	private Bitmap selectedCheckBox;
	private Bitmap unselectedCheckBox;
	private Bitmap selectedCheckBoxPending;
	private Bitmap unselectedCheckBoxPending;
	private TextView albumsText;
	private RelativeLayout participantsLayout;
	private RelativeLayout participantInnerLayout;
	private RelativeLayout albumsInnerLayout;
	private RelativeLayout chooseAlbumsLayout;
	private DisplayMetrics displayMetrics;
	private boolean isCoordinatesSent;
	private boolean isFileBrowserShown;
	private boolean isSelectPicturesForAlbumShown;
	private boolean isListPicturesControllerShown;
	private PhoneBookController friendsController;
	private FriendNameController fNameController;
	private double latitude;
	private double longitude;
	private boolean isPhonebookDialogShown;

	/**
	 * Blocking loop meant to run on a background thread; it ends only when
	 * keepServerParticipantsUpdateThread becomes false, checked once per outer iteration.
	 */
	private void SendPendingUsersNotifications()
	{
		// Notify the pending participants as long as the update thread is kept running
		while (keepServerParticipantsUpdateThread)
		{
			// Only send when there is someone to notify, a connection and a logged user
			if (0 != pendingToNotifyParticipantsList.GetListLength() 
				&& Utils.CheckServerConnection(serverController)
				&& IsUserLogged()) 
			{
				// Each batch of pending participants is notified three times, ten seconds apart,
				// so one batch holds the loop for about thirty seconds before the list is cleared.
				for (int extCnt = 0; extCnt < 3; extCnt++)
				{
					// The length is read again on every pass, so participants added while the
					// batch is being sent are notified in the same round and then cleared with it.
					for (int cnt = 0; cnt < pendingToNotifyParticipantsList.GetListLength(); cnt++)
					{
						Participant part = pendingToNotifyParticipantsList.GetParticipant(cnt);
						// Only participants whose user id is at least 32 characters long get a
						// notify command; shorter ids are skipped in every pass but are still
						// removed with the rest of the batch.
						if (32 <= part.GetUserId().length())
						{
							RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
							command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), part.GetUserId(), "",
									GetPrefs().GetLocalUserName(),
									GetPrefs().GetLocalUserName() + ": " + getResources().getString(R.string.notification_message_waiting));
							// The command is stored as the current main command before it is sent,
							// so the following call that marks it sent refers to this command.
							SetCommandOnMain(command);
							String string = command.PrepareTextCommand();
							GetServerController().SendStringMessage(string, 0);
							// Mark the command as sent
							GetCommandOnMain().SetSent(true);
						}
					}
					// Wait for 10 seconds
					try
					{
						Thread.currentThread().sleep(10000);
					}
					catch (Exception error)
					{
					}
				}
				// Clearing happens only after all three passes, so a participant added during the
				// last wait is dropped without ever being notified.
				pendingToNotifyParticipantsList.RemoveAllParticipants();
			} else
			{
				// When there is nothing to send, or no connection or logged user, the loop polls
				// every half second until the update flag is cleared.
				try
				{
					// Wait for half a second
					Thread.currentThread().sleep(500);
				}
				catch (Exception error)
				{
				}
			}
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		prefs = new AppPreferences(this);
		
		serverConnections = new HashMap<String, RenbeViaTCPServer.CommunicationThread>();

		listMessagesView = new ArrayList<MessageClass>();
		
		// Set movedInShowMode to 0
		GetPrefs().SetMovedInShowMode(0);
	    GetPrefs().SaveSettings();

		selectedPictures = new ArrayList<String>();
		watchingParticipants = new ArrayList<Participant>();
		
		// Display metrics must be filled before the width, height and density fields below are
		// read from them.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		FlurryAgent.setLogEnabled(false);
		// init Flurry
		FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));
		
		screenDensity = displayMetrics.density;
		// Set some important screen parameters
		screenWidth = displayMetrics.widthPixels;
		// The file browser takes its width from this static setter, so it must run before any file
		// browser dialog is built.
		FileBrowserDialog.setWidth(screenWidth);
		screenHeight = displayMetrics.heightPixels;
		mWidthDPI = displayMetrics.xdpi;
		mHeightDPI = displayMetrics.ydpi;
		orientation = getResources().getConfiguration().orientation;
		// Determine status bar height
		Rect        rectgle = new Rect();
		Window      window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		// The top of the visible frame is taken as the status bar height;
		// screenHeightWidthoutStatusbar is derived from it, for example 1920 minus 75 gives 1845.
		statusBarHeight = rectgle.top;
		screenHeightWidthoutStatusbar = screenHeight - statusBarHeight;
		// Get references to needed UI elements
		participantsLayout = (RelativeLayout) findViewById(R.id.participantsLayout);
	    imageAddFriendsIcon = (ImageView)findViewById(R.id.imageAddFriends);
		participantsText = (TextView)findViewById(R.id.textViewParticipants);
		albumsText = (TextView)findViewById(R.id.textViewAlbums);
		participantInnerLayout = (RelativeLayout)findViewById(R.id.onlineParticipants);
		albumsInnerLayout = (RelativeLayout)findViewById(R.id.contentAlbums);
		chooseAlbumsLayout = (RelativeLayout)findViewById(R.id.layoutChooseAlbums);
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		participantsList = layoutInflater.inflate(R.layout.participant_list, null);
		scrolledBonjourOnlineParticipantsView =
			(ScrollView) participantsList.findViewById(R.id.onlineBonjourParticipantsList);
		scrolledBonjourShowingParticipantsView =
			(ScrollView) participantsList.findViewById(R.id.showingBonjourParticipantsList);
		scrolledBonjourBlockedParticipantsView =
			(ScrollView) participantsList.findViewById(R.id.blockedBonjourParticipantsList);
		scrolledServerOnlineParticipantsView =
			(ScrollView) participantsList.findViewById(R.id.onlineServerParticipantsList);
		scrolledServerShowingParticipantsView =
			(ScrollView) participantsList.findViewById(R.id.showingServerParticipantsList);
		scrolledServerPendingParticipantsView =
			(ScrollView) participantsList.findViewById(R.id.blockedServerParticipantsList);
		albumsList = layoutInflater.inflate(R.layout.albums_list, null);
		scrolledAlbumsView = (HorizontalScrollView) albumsList.findViewById(R.id.albumsList);
		// Add all elements to the UI
		
		// Add view showing the participants lists
		participantInnerLayout.addView(participantsList);
		participantInnerLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				//Check if any user was registered
				int showers = GetServerShowingParticipantsList().GetListLength();
				int online = GetServerOnlineParticipantsList().GetListLength();
				int pending = GetServerPendingParticipantsList().GetListLength();
				// Touch shortcuts apply only while no server participant is showing, online or
				// pending; otherwise the event is passed on by returning false.
				boolean usersRegistered = (0 != showers) || (0 != online) || (0 != pending);
				
				if (e.getAction() == MotionEvent.ACTION_DOWN && !usersRegistered)
				{
			        View view2 = participantInnerLayout;
			        int y = (int)e.getY();
					// Determine if we touched on the upper or lower portion of the view
					if (y < view2.getHeight() / 2)
					{
						// If the phonebook dialogue was not shown already
						if (!isPhonebookDialogShown)
						{
							// Click on the upper half of the view
							// Show the phonebook dialog
							friendsController = PhoneBookController.show(
									MainActivity.this,
									getResources().getString(R.string.dialogue_caption_phonebook));
							// The flag keeps a second touch from opening another phone book dialog
							// on top of the first.
							isPhonebookDialogShown = true;
						}
					} else
					{
						// Click on the lower half of the view
						// Show presentation dialog
						if (!isPresentationDialogShown)
						{
							// The static flag is set before show so repeated touches cannot stack
							// presentation dialogs, including across activity instances.
							isPresentationDialogShown = true;
							dialog = new PresentationDialog(context, screenWidth);
					        dialog.setCanceledOnTouchOutside(true);
							dialog.show();
						}
					}
					// Returning true consumes the down event only when one of the two dialogs was
					// considered.
					return true;
				} else
				{
					return false;
				}
			}
		});
		// Add view showing albums lists
		albumsInnerLayout.addView(albumsList);

		onlineBonjourParticipantsList  = new ParticipantListOnline();
		showingBonjourParticipantsList = new ParticipantListShowing();
		blockedBonjourParticipantsList   = new ParticipantListBlocked();
		onlineServerParticipantsList = new ParticipantListOnline();
		showingServerParticipantsList = new ParticipantListShowing();
		pendingServerParticipantsList = new ParticipantListPending();
		pendingToNotifyParticipantsList = new ParticipantListPending();
		allParticipantsList = new AllParticipantsList();
		
		handle = new Handler();

		pictureSlot1 = new File(getFilesDir(), "pcSlot1.jpeg");
		pictureSlot2 = new File(getFilesDir(), "pcSlot2.jpeg");
		pictureSlot3 = new File(getFilesDir(), "pcSlot3.jpeg");

		// Album refresh and storing the device id and name are delayed by one second after
		// creation.
		handle.postDelayed(new Runnable() {
            @Override
            public void run() {
            	RefreshAlbumViews();
				GetPrefs().SetLocalDeviceID(Utils.GetPhoneIdentifier(MainActivity.this));
				GetPrefs().SetLocalDeviceName(Utils.GetPhoneName(MainActivity.this));
				GetPrefs().SaveSettings();
            }
		}, 1000);
		
		// Sample map and image loader setup run on a separate thread so onCreate does not wait for
		// them.
		new Thread(new Runnable() {
            @Override
            public void run() {
				initSamplesHashMap();
                // Initialize image loader configuration
                initImageLoader(getApplicationContext());
            }
        }).start();
	}

	@Override
	protected void onStart()
	{
		// Icons are decoded again on every start, replacing the bitmaps from the previous start.
		userSettingsMenu = BitmapFactory.decodeResource(getResources(), R.drawable.user_menu);
		geoLocationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_location);
		selectedCheckBox = BitmapFactory.decodeResource(getResources(), R.drawable.open);
		unselectedCheckBox = BitmapFactory.decodeResource(getResources(), R.drawable.closed);
		selectedCheckBoxPending = BitmapFactory.decodeResource(getResources(), R.drawable.eye_open_pending);
		unselectedCheckBoxPending = BitmapFactory.decodeResource(getResources(), R.drawable.eye_closed_pending);
		geoLocationIconBlue = BitmapFactory.decodeResource(getResources(), R.drawable.icon_location_blue);
		pendingIconGrey = BitmapFactory.decodeResource(getResources(), R.drawable.user_menu_pending);
		
        //Initialize Branch
        branch = Branch.getInstance(getApplicationContext());
    
        branch.initSession(new Branch.BranchReferralInitListener() {
				@Override
				public void onInitFinished(JSONObject referringParams, BranchError error) {
				if (error == null) {
					try {
						// getString throws JSONException when a key is missing, so a link without
						// sid, rid or s ends in the catch and shows no dialog.
						final String senderId = referringParams.getString("sid");
						final String friendId = referringParams.getString("rid");
						final String friendName = referringParams.getString("s");
						// The referral result is handled through the main thread handler because
						// it shows dialogs.
						handle.post(new Runnable()
						{
							public void run() {
								// Nothing is shown if a friend name dialog is already open.
								if (!isFriendNameControllerShown) {
									if ((null == friendId)||(null == senderId)||(null == friendName)||senderId.isEmpty()||
										friendId.isEmpty()||friendName.isEmpty()) {
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
									    alertDialogBuilder.setTitle(getResources().getString(R.string.dialogue_caption_information));
									    alertDialogBuilder
									      .setCancelable(false)
									      .setMessage(getResources().getString(R.string.dialogue_message_branch_data_corrupted));

								    	// Pressing OK should finish the process
									    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dialogue_button_ok), 
						    					new DialogInterface.OnClickListener() {
							    					public void onClick(DialogInterface arg0, int arg1) {
							    						// Choosing OK on the corrupted link message ends the
							    						// whole process, not just this activity.
							    						android.os.Process.killProcess(android.os.Process.myPid());
							    					}
							    				});
									    // Pressing cancel should do nothing
									    alertDialogBuilder.setNegativeButton(getResources().getString(R.string.dialogue_button_cancel), 
						    					new DialogInterface.OnClickListener() {
							    					public void onClick(
							    							DialogInterface dialog, int which) {
							    							// Do nothing
							    					}
							    				});
								    	AlertDialog alertDialog = alertDialogBuilder.create();
								    	alertDialog.show();
									} else {
										// Create a dialog to ask for a friend's name, happens only on the first execution in session
										if (GetPrefs().GetFriendRequestProcessedForSession() == 0)
										{
											fNameController = FriendNameController.show(
													MainActivity.this,
													getResources().getString(R.string.friend_name_dialogue_caption),
													friendId,
													senderId,
													friendName);
											GetPrefs().SetFriendRequestProcessedForSession(1);
											GetPrefs().SaveSettings();
											isFriendNameControllerShown = true;
										}
									}
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
        }, this.getIntent().getData(), this);
		
			// Flurry
			FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.setLogEvents(true);
			FlurryAgent.onEvent(getResources().getString(R.string.flurry_start_session));
		
	        // Check if gps is active and create a gps listener to update current coordinates
	        if(Utils.CheckLocationAvailable(this)) {
		        mMyGPSLocation = new GPSLocation(context);
				Runnable myRunnable = new Runnable() {
				    @Override
				    public void run() {
				    	handle.post(new Runnable()
				    	{
				            @Override
				            public void run()
				            {
				            	gpsApproachesCnt++;
				            	// Coordinates keep being read while either one still equals -200;
				            	// once both are real values the listener is disabled and they are
				            	// stored.
				            	if ((1 > gpsApproachesCnt)||((-200) == latitude)||((-200) == longitude))
				            	{
			                		Location location = mMyGPSLocation.getMyLocation();
									latitude = location.getLatitude();
									System.out.println("RenbeVia Latitude onCreate: " + latitude);
									longitude = location.getLongitude();
									System.out.println("RenbeVia Longitude onCreate: " + longitude);
				            	}
			                	else
			                	{
			                		mMyGPSLocation.disableMyLocation();
			    		            // Preferences keep coordinates as floats, so the sent values
			    		            // carry float precision rather than the full double.
			    		            GetPrefs().SetLongitude((float)longitude);
			    		            GetPrefs().SetLatitude((float)latitude);
			    		            GetPrefs().SaveSettings();
			    		            
			    		            if (Utils.CheckServerConnection(serverController)
			    			    			&& !isCoordinatesSent
			    			    			&& IsUserLogged())
			    			    	{
			    		            	// Geo location information sending through server commands
			    			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
			    			    		command.CreateGeoLocationCommandJSONBody(GetPrefs().GetLocalUserID(), 
			    			                    GetPrefs().GetLongitude(), GetPrefs().GetLatitude());
			    			    		// The command is sent only if the next command is allowed,
			    			    		// yet isCoordinatesSent is set either way, so a skipped
			    			    		// send is not retried.
			    			    		if (Utils.CheckNextCommandGoodToSend(MainActivity.this))
			    			    		{
			    			    			SetCommandOnMain(command);
			    			    			String string = command.PrepareTextCommand();
			    			    			serverController.SendStringMessage(
			    			    					string, 0);
			    			    			// Mark the command as sent
			    	        				GetCommandOnMain().SetSent(true);
										}
			    		            	isCoordinatesSent = true;
									}
			                	}
				            }
			    		});
				    }
				};
				// The same runnable handles the first fix and every later update, so the counter
				// and coordinate checks run on each location event.
				mMyGPSLocation.runOnFirstFix(myRunnable);
				mMyGPSLocation.runOnLocationUpdate(myRunnable);
				// Listening starts only after both callbacks are registered, so no early fix is
				// missed.
				mMyGPSLocation.enableMyLocation();
	        }

	        // Restore the blocked geo users list saved in the preferences
	        if ((null != GetPrefs().GetBlockedGeoUsersList()) && (0 != GetPrefs().GetBlockedGeoUsersList().length()))
	        {
	        	// Parse the list
	        	for (String blockedUser : GetPrefs().GetBlockedGeoUsersList().split(";"))
	        		GetBlockedGeoUsersList().add(blockedUser);
			}
		super.onStart();
	}
	
	public void openFileBrowser ()
	{
		// Only one file browser is opened at a time; the flag blocks further dialogs while it is
		// shown.
		if (!isFileBrowserShown)
		{
			fileBrawserDialog = new FileBrowserDialog(context,
					orientation,
					mWidthDPI,
					mHeightDPI,
					screenWidth,
					screenHeight);
			
			// Set up the title for the dialog
			fileBrawserDialog.setTitle(
				getResources().getString(
					R.string.dialogue_caption_file_brawser));
			//Display dialogue with listed files
			fileBrawserDialog.show();
			isFileBrowserShown = true;
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		Utils.getActivityContext(context);
				
		// The portrait layout is drawn here only for portrait; other orientations are left to the
		// layout set in onCreate.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			// If portrait mode
			drawPortraitUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		// Preserve some variables of the dialogues which have to persist after rotation
		if (isSelectPicturesForAlbumShown)
		{
			bundle.putString("displayedDialog", "selectPicturesDialog");
			// The directory currently being reviewed is preferred, and the directory opened for
			// review is used when the browser reports none.
			if (null != fileBrawserDialog.getCurDirReviewed())
				bundle.putString("none", fileBrawserDialog.getCurDirReviewed());
			else
				bundle.putString("none", directoryOpenedForReview);
		// The file browser being shown
		} else if (isFileBrowserShown)
		{
			bundle.putString("displayedDialog", "fileBrowser");
		// The list of pictures dialog being shown
		} else if (isListPicturesControllerShown)
		{
			bundle.putString("displayedDialog", "listPicturesController");
			bundle.putString("displayedAlbum", lastOpenedAlbumName);
		} else
		{
			bundle.putString("displayedDialog", "none");
		}
		// The superclass is called last so the dialog keys are already in the bundle it saves.
		super.onSaveInstanceState(bundle);
	}
}
