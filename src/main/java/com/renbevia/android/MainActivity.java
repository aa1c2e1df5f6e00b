/*
 * Runs the app's main screen. It holds six participant lists: online, showing and blocked for the
 * Bonjour side, and online, showing and pending for the server side. Each list is redrawn once a
 * second by its own background loop. The screen also draws the album strip, manages a three-file
 * buffer for the picture viewer, and runs the connect-and-sign-in sequence with the server.
 * onResume empties the lists, restores stored pending users and, 2.5 s later, starts the redraw
 * loops, the local services and a login thread; onPause saves pending and blocked-geo users and
 * stops those threads and services. The loops only post Runnables to the Handler made in onCreate,
 * so view work stays on the UI thread, while the lists and flags are also read and written by
 * worker threads and by other classes through the Get/Set accessors.
 */
package com.renbevia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.renbevia.android.bonjour.AirPlayService;
import com.renbevia.android.bonjour.BonjourService;
import com.renbevia.android.server.TCPConnectionController;
import com.renbevia.android.server.TCPPictureRetrievalController;
import com.renbevia.android.shared.AllParticipantsList;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListBlocked;
import com.renbevia.android.shared.ParticipantListOnline;
import com.renbevia.android.shared.ParticipantListPending;
import com.renbevia.android.shared.ParticipantListShowing;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPClient;
import com.renbevia.android.shared.RenbeViaTCPServer;
import com.renbevia.android.ui.DialogNoConnectionInfo;
import com.renbevia.android.ui.FileBrowserDialog;
import com.renbevia.android.ui.FriendNameController;
import com.renbevia.android.ui.ListPicturesController;
import com.renbevia.android.ui.MessageClass;
import com.renbevia.android.ui.PhoneBookAdapterModelView;
import com.renbevia.android.ui.PhoneBookController;
import com.renbevia.android.ui.PhoneBookModelViewFriend;
import com.renbevia.android.ui.PresentationDialog;
import com.renbevia.android.ui.SendPicturesController;
import com.renbevia.android.ui.UIModelView;
import com.renbevia.android.ui.UIModelViewSettings;
import com.renbevia.android.ui.UserManagerDialog;
import com.renbevia.android.ui.UserSettingsController;
import com.renbevia.android.ui.ViewPictureController;
import com.renbevia.android.utils.BitmapResizer;
import com.renbevia.android.utils.GPSLocation;
import com.renbevia.android.ws.FileServer;
import com.renbevia.android.utils.RenbeViaVisibilityHelper;
import com.renbevia.android.utils.Utils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field below lives on the UI thread, but the participant lists, isPopUpMenuShown,
 * userIsLogged and the current command are also touched by the worker threads started in onResume
 * and ReconnectServer.
 */
public class MainActivity extends ActionBarActivity{
    
    //-------------MEMBERS--------------
    static final String SELECTED_PICS_FOR_ALBUM_DIR = "none";
    /**
     * Bundle key under which onSaveInstanceState records which dialog was open:
     * "selectPicturesDialog", "fileBrowser", "listPicturesController" or "none".
     */
    static final String DIALOG_DISPLAYED = "displayedDialog";
    /**
     * Bundle key for the album name, saved only when the list-of-pictures dialog is the one open.
     */
    static final String DISPLAYED_ALBUM_NAME = "displayedAlbum";
    /**
     * Width of the add-friends bitmap in density-independent pixels; drawPortraitUI multiplies it
     * by screenDensity, so at density 3.0 the bitmap is 450 px wide.
     */
    private static final int ADD_FRIENDS_ICON_WIDTH_DP = 150;

    /**
     * The activity itself, kept in a field so anonymous listeners and dialog builders can use it
     * without writing MainActivity.this.
     */
    Context context = this;
    
    /**
     * Static and public, so it is shared by all instances and cleared from outside through
     * ResetIsPresentationDialogShown; while it is true, taps that would open the presentation
     * dialog do nothing.
     */
    public static boolean isPresentationDialogShown = false;
    
    //Bonjour service
    private BonjourService bService = null;
    
    //AirPlay service
    private AirPlayService apService = null;
    
    //Bonjour standalone server
    private RenbeViaTCPServer bonjourServer = null;
    /**
     * Created and started in the delayed block of onResume, and stopped on the worker thread that
     * StopBonjourActivities starts.
     */
    private FileServer fileServer = null;
    
    //connections of the Bonjour server
    private HashMap<String, RenbeViaTCPServer.CommunicationThread> serverConnections;
    
    //Bonjour all participants
	//----------------------------------------------------------
	// Participants Lists
	//----------------------------------------------------------
	// Contains all the non-blocked bonjour participants online
    private ParticipantListOnline onlineBonjourParticipantsList = null;
	// Contains all the non-blocked bonjour participants who are showing me their phone
    private ParticipantListShowing showingBonjourParticipantsList = null;
	// Contains all the blocked bonjour participants
    private ParticipantListBlocked blockedBonjourParticipantsList = null;
    
    //Server participants
	/**
	 * Read and written both by the redraw runnable and by click handlers. Entries are looked up by
	 * index while the list is drawn, and by user name in the listeners.
	 */
	// Contains all the non-blocked server participants online
    private ParticipantListOnline onlineServerParticipantsList = null;
	// Contains all the non-blocked server participants who show me their phone
    private ParticipantListShowing showingServerParticipantsList = null;
	/**
	 * Each online participant found during a redraw is removed from this list, so an entry stays
	 * here only while it is not online.
	 */
	// Contains all the pending server participants
    private ParticipantListPending pendingServerParticipantsList = null;
	// Contains the pending participants which are to be notified
    private ParticipantListPending pendingToNotifyParticipantsList = null;
    
    //Common participants
	// Contains all participants
    private AllParticipantsList allParticipantsList = null;
    
    /**
     * The participant that the latest row, eye, checkbox or three-dots tap refers to. It is looked
     * up again by user name on each click, and menu callbacks and command threads read it later,
     * so a newer tap changes what they act on.
     */
    private Participant participantToHandleOnTouch = null;
    
	// List items to add to the visual representation, one for all participants and one for albums.
    private View participantsList = null;
    /**
     * Inflated from albums_list in onCreate; its horizontal scroll view is emptied and refilled by
     * RefreshAlbumViews.
     */
    private View albumsList = null;
    
	// participant views
    private ScrollView scrolledBonjourShowingParticipantsView = null;
	//----------------------------------------------------------
	// Participants Outer layout
	//----------------------------------------------------------
    private ScrollView scrolledBonjourOnlineParticipantsView = null;
    /**
     * Each of these scroll views is emptied and refilled by its own redraw loop, and all six are
     * emptied in onPause and onBackPressed.
     */
    private ScrollView scrolledBonjourBlockedParticipantsView = null;
    private ScrollView scrolledServerShowingParticipantsView = null;
    private ScrollView scrolledServerOnlineParticipantsView = null;
    /**
     * Bound in onCreate to the view with id blockedServerParticipantsList, which is where the
     * pending server users are drawn.
     */
    private ScrollView scrolledServerPendingParticipantsView = null;
    /**
     * Holds one cover per stored album, built by RefreshAlbumViews.
     */
    private HorizontalScrollView scrolledAlbumsView = null;
    
    //bool which keeps participants update threads alive
    private boolean keepBonjourParticipantsUpdateThread = false;
	//----------------------------------------------------------
	// Servers Updater
	//----------------------------------------------------------
    private boolean keepServerParticipantsUpdateThread = false;
    
    /**
     * Created in onCreate on the UI thread, so every Runnable posted to it runs on the UI thread;
     * the worker threads route all view changes through it.
     */
    private Handler handle = null;
    
    /**
     * Three fixed JPEG files named pcSlot1 to pcSlot3 in the app's private files directory,
     * created in onCreate; GetCurrentFileSlot and its two siblings map a slot index onto one of
     * them.
     */
    private File pictureSlot1 = null;
    private File pictureSlot2 = null;
    private File pictureSlot3 = null;
    
    /**
     * The three picture files rotate through slot numbers 1 to 3. The current picture starts in
     * the middle slot, with the previous picture in slot 1 and the next in slot 3, so neighbours
     * on both sides can be prepared.
     */
	// current, next and previous slots index
    private int currentSlot = 2;
    private int nextSlot = 3;
    private int prevSlot = 1;
	// current, next and previous picture index
    private int currentPictureIndex = 0;
    private int nextPictureIndex = 0;
    private int prevPictureIndex = 0;
    
    //current screen parameters used to correctly present the pictures
    private float screenDensity = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Top of the content view inside the window, read on the UI thread in drawPortraitUI; every
     * list row, layout share and album cover size is computed from screenHeight minus this value.
     */
    private int contentViewHeight;
    private int orientation;
    /**
     * screenHeight minus statusBarHeight, computed once in onCreate and returned by
     * GetScreenHeightWithoutStatusBar.
     */
    private int screenHeightWithoutStatusbar;
    private int statusBarHeight;
    /**
     * Physical pixels per inch along x and y from DisplayMetrics, passed on to the file browser
     * dialog.
     */
    private double mWidthDPI;
    private double mHeightDPI;
    
    /**
     * Set true when a row tap opens the picture viewer; other classes read it through
     * GetWatchingRight.
     */
    private boolean watchingRightGranted = false;
    
    // bool which will be true if the last picture was downloaded
    // and has not been yet shown on the screen
    private volatile boolean showCurrentPicture = false;
    
    // pointer to the TCP server controller
    private TCPConnectionController serverController = null;
    
    // URL of the currently viewed user account
    private String currentlyWatchingFromURL;
    
    //pointer to the controller downloading the pictures from the remote server
    private TCPPictureRetrievalController pictureController = null;
    
    //currently selected files
    private List<String> selectedPictures = null;
    
    //currently watching participants
    private List<Participant> watchingParticipants = null;
    
    //number of the slot currently written to
    private int currentlyWritingSlot;
    
    //preferences used to keep some temp data
    private AppPreferences prefs = null;
    
    //picture received from the other client
    private Bitmap picToShow = null;
    
    public final String SYSTEM_USER = "SYSTEM";
    
    /**
     * Set once a FriendNameController is shown, so the Branch referral in onStart and the intent
     * URI in the login thread open that dialog at most once per activity instance.
     */
    private boolean isFriendNameControllerShown = false;
    
    /**
     * Returned by reference from GetListOfContactsToAdd, so callers fill and read this same list
     * object.
     */
    private ArrayList<PhoneBookAdapterModelView> friendsToInvite = new ArrayList<PhoneBookAdapterModelView>();
    private ArrayList<PhoneBookModelViewFriend> friendsToNotify = new ArrayList<PhoneBookModelViewFriend>();
    
    //Choose Pictures For Albums dialog
    private FileBrowserDialog fileBrowserDialog;
    
    //name of the current viewed folder in FileBrowser Dialog
    private String directoryOpenedForReview = null;
    
    /**
     * Album opened last through ListPicturesController; saved with the instance state while that
     * dialog is open.
     */
    private String lastOpenedAlbumName = null;
    
    /**
     * Set by SetDisplayingUserInfo; the matching name in displayingUsername keeps its old value
     * when the id is not found in any list.
     */
    private String displayingUserID;
    
    private String displayingUsername;
    
    private ImageView imageAddFriendsIcon = null;
    
    private TextView participantsText = null;
    
	//----------------------------------------------------------
	// Bitmaps
	//----------------------------------------------------------
    private Bitmap userSettingsMenu = null;
    
    private Bitmap geoLocationIcon = null;
    
    private Bitmap geoLocationIconBlue = null;
    
    private Bitmap pendingIconGrey = null;
    
    private Bitmap selectedCheckBox = null;
    
    private Bitmap unselectedCheckBox = null;
    
    private Bitmap selectedCheckBoxPending = null;
    
    private Bitmap unselectedCheckBoxPending = null;
    
    private TextView albumsText = null;
    
    private RelativeLayout participantsLayout = null;
    
    private RelativeLayout participantInnerLayout = null;
    
    private RelativeLayout albumsInnerLayout = null;
    
    private RelativeLayout chooseAlbumsLayout = null;
    
    private Bitmap addFriendsBitmap;
    
    private Bitmap addFriendsBitmapScaled;
    
    private Bitmap addAlbumsBitmap;
    
    private Bitmap addAlbumsBitmapScaled;
    
    /**
     * Reused by onCreate and drawPortraitUI, which both refill it from the default display before
     * reading sizes.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    
    /**
     * Maps a bundled sample file name, such as art_001.jpg, to its drawable id. It is filled on a
     * background thread started in onCreate, so it can still be null just after start.
     */
    public HashMap<String, Integer> samples;
    
    /**
     * Created on first use by GetGoogleRegistrationID.
     */
    private GoogleCloudMessaging gcm = null;
    
    private UserManagerDialog userManagementDialog = null;
    
    private DialogNoConnectionInfo noConnectionInfoDialog;
    
    /**
     * Read through isInSession; when it is false, onPause and ReconnectServer reset the stored
     * show-mode time to 0.
     */
    private boolean isInSessionFlag = false;
    
    //flag used to determine if the coordinates have been sent for this session
    private boolean isCoordinatesSent = false;
    
    /**
     * Set when a picture viewer is opened from a row tap; read by other classes through
     * IsInViewingMode.
     */
    private boolean isViewingPictures = false;
    
    /**
     * Guards openFileBrowser so a second request does not open another browser; the dialog clears
     * it through ResetIsFileBrowserShown.
     */
    private boolean isFileBrowserShown = false;
    
    /**
     * Once true, onSaveInstanceState saves the select-pictures dialog and its directory in
     * preference to any other dialog.
     */
    private boolean isSelectPicturesForAlbumShown = false;
    
    /**
     * Set when an album's picture list opens; while it is true, taps on albums and on the Albums
     * label are ignored.
     */
    private boolean isListPicturesControllerShown = false;
    
    //showed picture controller instance
    private ViewPictureController showedViewPicturesController;
    
    //showed sendPictures controller
    private SendPicturesController showedSendPicturesController;
    
    //dialog asking to presentation of the sessin
    @SuppressWarnings("unused")
    private PresentationDialog presentationDialog;
    
    /**
     * Obtained in onStart, where its referral session is opened; the session is closed in onStop.
     */
    private Branch branch;
    
    //flag set while the user is logged in
    private boolean userIsLogged = false;
    
    //Used to retrieve the phone contacts by Phonebook
    @SuppressWarnings("unused")
    private PhoneBookController friendsController = null;
    
    //Stores the watch requests sent
    private ArrayList<String> sentWatchRequests = new ArrayList<String>();
    
    private boolean invitationNotAccepted = false;
    
    //flag for a settings update that has not been executed yet
    private boolean settingsUpdateNotExecuted = false;
    
    private long testUploadTimeMS = 0;
    
    private boolean hasPictureSent = false;
    
    //stores the user IDs that have been blocked via GEO settings
    private ArrayList<String> blockedGeoUsersIDs = new ArrayList<String>();
    
    /**
     * Set true at the start of an onResume login and cleared by the 2.5 s follow-up check, by a
     * failed login, or by ProgressTask once the automatic reconnect is sent; other classes read it
     * through IsReconnectInProcess.
     */
    private boolean isReconnectInProcess = false;
    
    //Drop down menu with the list of watched user names
    private FriendNameController fNameController = null;
    
    /**
     * Created in onStart only when Utils.CheckLocationAvailable succeeds; otherwise it stays null
     * and no fix is ever taken.
     */
    private GPSLocation mMyGPSLocation = null;
    
    /**
     * -200 lies outside every valid latitude and longitude, so it marks that no fix has been read
     * yet; onPause resets both values to it.
     */
    private double latitude = -200;
    
    private double longitude = -200;
    
    /**
     * Guards the phonebook dialog so repeated taps open only one; cleared by
     * ResetIsPhonebookDialogShown.
     */
    private boolean isPhonebookDialogShown = false;
    
    /**
     * Guards the settings dialog in onOptionsItemSelected; cleared by ResetIsSettingsDialogShown.
     */
    private boolean isSettingsDialogShown = false;
    
    public boolean isGridViewFileBrowserShown = false;
    
    /**
     * While true, every redraw loop and the background checker skip their work, so the row a popup
     * menu is anchored to is not torn down under it. It is set when a menu opens and cleared on
     * dismiss or item click.
     */
    private boolean isPopUpMenuShown = false;
    
    /**
     * Number of pictures in a watched channel, stored here for other classes through the accessors
     * below.
     */
    private int numberOfPicturesInChannel = 0;
    
    public void SetNumberOfPicturesInChannel(int val){
    	numberOfPicturesInChannel = val;
    }
    
    public int GetNumberOfPicturesInChannel(){
    	return numberOfPicturesInChannel;
    }
    
	// List of messages
    private ArrayList<MessageClass> listMessagesView;
    
    /**
     * Returns the live list, not a copy; onPause adds to it, and the joined and left counters scan
     * it.
     */
    public ArrayList<MessageClass> GetMessagesList(){
    	return listMessagesView;
    }
    
    public int GetScreenHeightWithoutStatusBar(){
    	return screenHeightWithoutStatusbar;
    }
    
    public int GetScreenWidth(){
    	return screenWidth;
    }
    
    /**
     * Volatile so a value written on one thread is seen by a thread polling
     * GetIsChatMessageReceived.
     */
    private volatile boolean isMessageReceived = false;
    
    public boolean GetIsChatMessageReceived(){
    	return isMessageReceived;
    }
    
    public void SetIsChatMessageReceived(boolean flag){
    	isMessageReceived = flag;
    }
    
    public int GetScreenHeight(){
    	return screenHeight;
    }
    
    public double GetWidthDPI(){
    	return mWidthDPI;
    }
    
    public double GetHeightDPI(){
    	return mHeightDPI;
    }
    
    public int GetContentViewHeight(){
    	return contentViewHeight;
    }
    
    /**
     * Called from every popup menu's dismiss listener so the redraw loops resume their one-second
     * rebuilds.
     */
    public void ResetIsPopUpMenuShown(){
    	isPopUpMenuShown = false;
    }
    
    //////////ACCESSORS//////////
    //access to the bonjourOnlineParticipantsList
    public ParticipantListOnline GetBonjourOnlineParticipantsList(){
    	return onlineBonjourParticipantsList;
    }
    
    //access to the bonjourShowingParticipantsList
    public ParticipantListShowing GetBonjourShowingParticipantsList(){
    	return showingBonjourParticipantsList;
    }
    
    //access to the bonjourBlockedParticipantsList
    public ParticipantListBlocked GetBonjourBlockedParticipantsList(){
    	return blockedBonjourParticipantsList;
    }
    
    //access to the serverOnlineParticipantsList
    public ParticipantListOnline GetServerOnlineParticipantsList(){
    	return onlineServerParticipantsList;
    }
    
    //access to the serverShowingParticipantsList
    public ParticipantListShowing GetServerShowingParticipantsList(){
    	return showingServerParticipantsList;
    }
    
    //access to the serverPendingParticipantsList
    public ParticipantListPending GetServerPendingParticipantsList(){
    	return pendingServerParticipantsList;
    }
    
    //Access to the pending to notify participants list
    public ParticipantListPending GetPendingToNotifyParticipantsList(){
    	return pendingToNotifyParticipantsList;
    }
    
    //access to the allParticipantList
    public AllParticipantsList GetAllParticipantsList(){
    	return allParticipantsList;
    }
    
    //access to the slot 1 picture
    public File GetSlot1(){
    	return pictureSlot1;
    }
    
    //access ot the slot 2 picture
    public File GetSlot2(){
    	return pictureSlot2;
    }
    
    //access to the slot 3 pictrue
    public File GetSlot3(){
    	return pictureSlot3;
    }
    
    //Access to the currently writing to slot
    public int GetCurrentlyWritingToSlot(){
    	return currentlyWritingSlot;
    }
    
    //Set the currently writing to slot
    public void SetCurrentlyWritingToSlot(int slot){
    	currentlyWritingSlot = slot;
    }
    
    //access to the selected pictures list
    public ArrayList<String> GetSelectedPictures(){
    	// The cast only changes the static type; callers get the same ArrayList object that
    	// onCreate created.
    	return (ArrayList<String>) selectedPictures;
    }
    
    //access to the watching participants list
    public ArrayList<Participant> GetWatchingParticipants(){
    	// Same object onCreate created, so AddWatchingParticipant and callers of this accessor
    	// share one list.
    	return (ArrayList<Participant>) watchingParticipants;
    }
    
    //Access to the preferred instance stored
    public AppPreferences GetPrefs(){
    	return prefs;
    }
    
    //check if watching session can be set
    public boolean GetWatchingRight(){
    	return watchingRightGranted;
    }
    
    //access to set the watching right grantedflag
    public void SetWatchingRight(boolean granted){
    	// Grants or revokes the right to start a watching session.
    	watchingRightGranted = granted;
    }

    //Access the cuttent slot number
    public int GetCurrentSlot(){
        return currentSlot;
    }

    //Setter for the current slot number
    public void SetCurrentSlot(int slot){
    	currentSlot = slot;
    }
    
    //get the next slot which will be used
    public int GetNextSlot(){
    	return nextSlot;
    }
    
    //set the next slot which wil be used
    public void SetNextSlot(int slot){
    	nextSlot = slot;
    }
    
    //get the previous slot
    public int GetPreviousSlot(){
    	return prevSlot;
    }
    
    //set the previous slot
    public void SetPreviousSlot(int slot){
    	prevSlot = slot;
    }
    
    //get the current index of the picture from the list
    public int GetCurrentPictureIndex(){
    	return currentPictureIndex;
    }
    
    //set the current index
    public void SetCurrentPictureIndex(int index){
    	currentPictureIndex = index;
    }
    
    //get the next picture index
    public int GetNextPictureIndex(){
    	return nextPictureIndex;
    }
    
    //set the next picture index
    public void SetNextPictureIndex(int index){
    	nextPictureIndex = index;
    }
    
    //get the prev picture index
    public int GetPreviousPictureIndex(){
    	return prevPictureIndex;
    }
    
    //set the prev picture index
    public void SetPreviousPictureIndex(int index){
    	prevPictureIndex = index;
    }
    
    //get the flag to show the freshly loaded picture
    public boolean GetShowPicturePermission(){
    	// Backed by a volatile field, so a value set on one thread is visible to another without
    	// locking.
    	return showCurrentPicture;
    }
    
    //set the flag to show freshly loaded picture
    public void SetShowPicturePermission(boolean show){
    	showCurrentPicture = show;
    }
    
    //Access to the server controller
    public TCPConnectionController GetServerController(){
    	return serverController;
    }
    
    //Access to the Picture controller
    public TCPPictureRetrievalController GetPictureController(){
    	return pictureController;
    }
    
    //create the picture controller and start its client thread
    public void InitPictureControllerConnection(String ip, int port){
        // Replaces the field with a new controller and starts its client thread; the type 2 path
        // of the showing list calls this and then polls Utils.CheckPictureConnection.
        pictureController = new TCPPictureRetrievalController(ip, port, this);
        pictureController.StartClientThread();
    }
    
    //Stop the picture Controller client thread
    public void StopPictureControllerConnection(){
    	// Does nothing when no controller exists; otherwise it stops the client thread and drops
    	// the reference, so the next InitPictureControllerConnection starts fresh.
    	if(pictureController != null){
    		pictureController.StopClientThread();
    	    pictureController = null;
    	}
    }
    
    //Setter to the current url of the viewed user account
    public void SetCurrentURL(String url){
    	currentlyWatchingFromURL = url;
    }
    
    //Getter to the current url of the viewed user account
    public String GetCurrentURL(){
    	return currentlyWatchingFromURL;
    }
    
    //Getter for the picture which was received from the other client
    public Bitmap GetPictureToShow(){
    	return picToShow;
    }
    
    //setter for the picture which was received from the other client
    public void SetPictureToShow(Bitmap bmp){
    	picToShow = bmp;
    }
    
    //get the array list of the contact list to add to renbevia
    public ArrayList<PhoneBookAdapterModelView> GetListOfContactsToAdd(){
    	return friendsToInvite;
    }
    
    //Get the array list of friends to display them on notification list
    public ArrayList<PhoneBookModelViewFriend> GetListOfFriendsToNotify(){
    	return friendsToNotify;
    }
    
    //return the list of all sent watch requests
    public ArrayList<String> GetWatchRequestsSent(){
    	return sentWatchRequests;
    }
    
    //return the list of the users which have been blocked by GEO settings (rights)
    public ArrayList<String> GetBlockedGeoUsersList(){
    	return blockedGeoUsersIDs;
    }
    
    //Bonjour session
    public void SetIsInSessionFlag(boolean isInSession){
    	isInSessionFlag = isInSession;
    }
    
    //Bonjour session
    public boolean isInSession(){
    	return isInSessionFlag;
    }
    
    //Get the Bonjour API instance
    public BonjourService GetBonjourSessionInstance(){
        return bService;
    }
    
    //Get the AirPlay API instance
    public AirPlayService GetAirPlaySessionInstance(){
        return apService;
    }
    
    /**
     * Returns the live map of server connections, not a copy.
     */
    public HashMap<String, RenbeViaTCPServer.CommunicationThread> GetBonjourServerConnectionsMap(){
    	return serverConnections;
    }
    
    public boolean IsInViewingMode(){
    	return isViewingPictures;
    }
    
    public void SetViewingMode(boolean viewing){
    	isViewingPictures = viewing;
    }
    
    public ViewPictureController GetViewPictureController(){
    	return showedViewPicturesController;
    }
    
    public void SetViewPictureController(ViewPictureController contr){
    	showedViewPicturesController = contr;
    }
    
    public SendPicturesController GetSendPicturesController(){
    	return showedSendPicturesController;
    }
    
    public void SetSendPicturesController(SendPicturesController contr){
    	showedSendPicturesController = contr;
    }
    
    public UserManagerDialog GetUserManagerDialogue(){
    	return userManagementDialog;
    }
    
    public void SetUserManagerDialogue(UserManagerDialog dlg){
    	userManagementDialog = dlg;
    }
    
    public boolean IsUserLogged(){
    	return userIsLogged;
    }
    
    public void SetUserLogged(boolean isLogged){
    	userIsLogged = isLogged;
    }
    
    //Get the friend controller
    public PhoneBookController GetPhonebookController(){
    	return friendsController;
    }
    
    public void SetPhonebookController(PhoneBookController controller){
    	friendsController = controller;
    }
    
    //Set the flag telling that the invitation dialog was not accepted
    public void SetInvitationNotAccepted(boolean notAccepted){
    	invitationNotAccepted = notAccepted;
    }
    
    //Check if the invitation dialog was not accepted
    public boolean GetInvitationNotAccepted(){
    	return invitationNotAccepted;
    }
    
    public void SetUpdateNotExecuted(boolean notExecuted){
    	settingsUpdateNotExecuted = notExecuted;
    }
    
    public boolean GetUpdateNotExecuted(){
    	return settingsUpdateNotExecuted;
    }
    
    public long GetTestUploadTimeMS(){
    	return testUploadTimeMS;
    }
    
    public void SetTestUploadTimeMS(long ms){
    	testUploadTimeMS = ms;
    }
    
    public boolean HasPictureSent(){
    	return hasPictureSent;
    }
    
    public void SetHasPictureSent(boolean hasPicture){
    	hasPictureSent = hasPicture;
    }
    
    public DialogNoConnectionInfo GetNoConnectionDialog(){
    	return noConnectionInfoDialog;
    }
    
    public boolean IsReconnectInProcess(){
    	return isReconnectInProcess;
    }
    
    public void SetReconnectInProcess(boolean inProcess){
    	isReconnectInProcess = inProcess;
    }
    
    /**
     * Each send in this file stores its command here, sends it, and then marks whatever this field
     * holds as sent.
     */
    private RenbeViaCommandWrapper commandOnMain = null;
    
    private RenbeViaCommandWrapper commandOnPicture = null;
    
    public RenbeViaCommandWrapper GetCommandOnMain(){
    	return commandOnMain;
    }
    
    public void SetCommandOnMain(RenbeViaCommandWrapper cmd){
    	commandOnMain = cmd;
    }
    
    public RenbeViaCommandWrapper GetCommandOnPicture(){
    	return commandOnPicture;
    }
    
    public void SetCommandOnPicture(RenbeViaCommandWrapper cmd){
    	commandOnPicture = cmd;
    }
    
    //used to specify the number of GPS approaches
    private int gpsApproachesCnt = 0;
    
    /**
     * Volatile because onResume sets it on the UI thread and the login thread clears it; while it
     * is true, onResume and onPause return early after calling the superclass.
     */
    private volatile boolean isLoginInProgress = false;
    
    public int GetJoinedMessagesCount(){
    	// Counts chat messages whose text contains the start_watching_session string; for example,
    	// three such join lines in the list give 3.
    	int toRet = 0;
    	for(int cnt = 0; cnt < listMessagesView.size(); cnt++){
    		String mess = listMessagesView.get(cnt).GetStringMessage();
    		if(mess.contains(getResources().getString(R.string.start_watching_session))){
    			toRet++;
    		}
    	}
    	
    	return toRet;
    }
    
    public int GetLeftMessagesCount(){
    	// Counts chat messages containing the stop_watching_session string, which is the line that
    	// onPause adds when it leaves a watched session.
    	int toRet = 0;
    	for(int cnt = 0; cnt < listMessagesView.size(); cnt++){
    		String mess = listMessagesView.get(cnt).GetStringMessage();
    		if(mess.contains(getResources().getString(R.string.stop_watching_session))){
    			toRet++;
    		}
    	}
    	
    	return toRet;
    }
    
    public void ResetNoConnectionDialog(){
    	// Builds a fresh dialog instance and replaces the field's reference; the old instance is
    	// not dismissed here.
    	noConnectionInfoDialog = new DialogNoConnectionInfo(MainActivity.this);
    }
    
    public void DismissServerController(){
    	// Stops the server client thread and clears the field. Both login threads call it before
    	// creating a new controller, and again after a failed login.
    	if(serverController != null){
    		
    		serverController.StopClientThread();
    		serverController = null;
    	}
    }
    
    public Branch GetBranchInstance(){
    	return branch;
    }
    //////////END-ACCESSORS///////////
    
    //Add the participant to the watching list unless one with the same user id is already there
    public void AddWatchingParticipant(Participant part){
    	// Linear scan comparing user ids without regard to case; for example, "ABC" counts as
    	// already present when "abc" is in the list, and nothing is added.
    	for(int cnt = 0; cnt < watchingParticipants.size(); cnt++){
    		Participant participant = watchingParticipants.get(cnt);
    		if(participant.GetUserId().equalsIgnoreCase(part.GetUserId())){
    			return;
    		}
    	}
    	
    	watchingParticipants.add(part);
    }
    
    /**
     * Registered in onResume for the local broadcast action renbevia_new_notification, and
     * unregistered in onPause and onDestroy; it shows the notification_name extra in a
     * non-cancelable alert.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      
    	@Override
        public void onReceive(Context context, Intent intent) {     
    		  String message = intent.getStringExtra("notification_name");  		  
         
    		  // An empty or missing text shows nothing.
    		  if(message != null && !message.isEmpty()){
    			  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
    			  alertDialogBuilder.setTitle(getResources().getString(R.string.dialogue_caption_notification));

    			  // set dialog message
    			  alertDialogBuilder.setCancelable(false);
    			  alertDialogBuilder.setMessage(message);

    			  alertDialogBuilder.setPositiveButton (getResources().getString(R.string.dialogue_button_ok),new DialogInterface.OnClickListener() 
    			        {
    			            // The only button; it has no action of its own, and the alert closes
    			            // when it is pressed.
    			            public void onClick(DialogInterface dialog,int id){
               
    			            }
    			        });

    			  // create alert dialog
    			  AlertDialog alertDialog = alertDialogBuilder.create();
    			  // show it
    			  alertDialog.show();
    		  }
        }
    };

	// ***************************************************
	/// Update Bonjour participants online queue
	// ***************************************************
	private void UpdateBonjourOnlineUsersQueueOnScreen ()
	{
		// Runs on its own thread started by onResume or ReconnectServer and loops while
		// keepServerParticipantsUpdateThread is set, so StopMainActivities ends it within about a
		// second.
		while (keepServerParticipantsUpdateThread)
		{
			// While a popup menu is open the list is not rebuilt; the loop polls every 20 ms
			// instead, and redrawing resumes once the menu is dismissed.
			if (isPopUpMenuShown)
			{
				try
				{
					// Wait for 20 milliseconds before the next check.
					Thread.currentThread().sleep(20);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				continue;
			}

			// ******************************************
			// Use handle to run in the UI thread
			// ******************************************
			handle.post(new Runnable ()
			{
				// Runs on the UI thread: it clears the scroll view and rebuilds a vertical
				// LinearLayout with one row per non-null participant.
				public void run ()
				{
					int participantViewWidth = 0;
					int participantViewHeight = 0;

					// Half of the available screen height holds the participants list.
					int scrolledViewContainerHeight = ((MainActivity.this.screenHeight - MainActivity.this.contentViewHeight) * 50 / 100);

					// Leave 20 pixels aside on each side of the view.
					participantViewWidth = (MainActivity.this.screenWidth - 20*2);

					// Each item takes a fifth of the list height.
					participantViewHeight = scrolledViewContainerHeight / 5;


					//---------------------------------
					// Clear previous list.
					//---------------------------------
					MainActivity.this.scrolledBonjourOnlineParticipantsView.removeAllViews ();

					//----------------------------------------------------------------------------------
					// Create a new list to be placed on the external view (scrolledBonjourOnlineParticipantsView).
					//----------------------------------------------------------------------------------
					LinearLayout listContainer = new LinearLayout (MainActivity.this);

					ViewGroup.LayoutParams params = null;

					// set the layoutParams on it
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
														ViewGroup.LayoutParams.WRAP_CONTENT);
					listContainer.setLayoutParams(params);
					listContainer.setOrientation(LinearLayout.VERTICAL);


					//-------------------------------------------------------------------
					// Prepare the list item view
					// Create a UIModelViewSettings view for each of the queue participants.
					//-------------------------------------------------------------------
					try
					{
						// An exception while building rows, such as an index past a list that
						// shrank during the loop, is swallowed, and the rows built so far are
						// still shown.
						for (int cnt = 0;
							 cnt < MainActivity.this.onlineBonjourParticipantsList.GetListLength ();
							 cnt++)
						{
							if (MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt) != null)
							{
								// Each row inflates participant_view and binds its avatar, geo,
								// name, status, blocked and settings views by id.
								final UIModelViewSettings modelView  = new UIModelViewSettings (MainActivity.this,
																						  R.layout.participant_view,
																						  R.id.participantImage,
																						  R.id.participantImageGeo,
																						  R.id.participantName,
																						  R.id.participantStatus,
																						  R.id.imageViewParticipantBlocked,
																						  R.id.participantImageSettings);

								// The avatar is scaled to a square of participantViewHeight on each side,
								// e.g. 160 x 160.
								modelView.SetImageBitmap (Bitmap.createScaledBitmap (MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetAvatar (),
																								   participantViewHeight,
																								   participantViewHeight,
																								   false));
								// The settings icon is 8% of the row width by 55% of the row
								// height; for example, a 1040 x 171 px row gives an 83 x 94 px
								// icon.
								modelView.SetImageSettingsBitmap (Bitmap.createScaledBitmap (MainActivity.this.userSettingsMenu,
																						 (participantViewWidth  * 8 / 100),
																						 (participantViewHeight * 55 / 100),
																						 false));

								modelView.SetTextStatus (MainActivity.this.getResources ().getString (R.string.status_online));

								// Square icon, 8% of the row width on each side, so about 83 px on
								// a 1040 px wide row.
								modelView.SetCheckBoxIcon (Bitmap.createScaledBitmap (MainActivity.this.selectedCheckBox,
                                                                                       participantViewWidth * 8 / 100,
                                                                                       participantViewWidth * 8 / 100,
                                                                                       false));


								modelView.SetGeoLocationIcon (Bitmap.createScaledBitmap (MainActivity.this.geoLocationIcon,
																						     participantViewWidth * 8 / 100,
																						     participantViewWidth * 8 / 100,
																						     false));

								// Hide the geo location view.
								modelView.GetLocationView ().setVisibility (View.INVISIBLE);

								// Participant name and status should turn blue.
								modelView.GetNameTextView ().setTextColor (Color.rgb (51, 103, 214));
								modelView.GetTextStatus ().setTextColor (Color.rgb (51, 103, 214));

								// The row captures the participant object once here; the menu
								// below acts on that object even if the list changes later.
								final String partUsername = MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetUserName ();

								final Participant participant = MainActivity.this.onlineBonjourParticipantsList.GetParticipant (partUsername);

								// Set menu click listener for the three dots
								modelView.GetThreeDotsView ().setOnClickListener (new View.OnClickListener ()
                                {
									// The menu is inflated from participants_menu on every tap,
									// with only block, add-friend and send-notification left
									// visible.
									@SuppressLint ("NewApi")
									@Override
									public void onClick (View v)
                                    {
								            // Creating the instance of PopupMenu
								            PopupMenu popup = new PopupMenu (MainActivity.this, modelView.GetThreeDotsView ());

								            // Inflating the Popup using xml file
                                            popup.getMenuInflater ().inflate (R.menu.participants_menu, popup.getMenu ());

                                            // Set visible/gone before the menu is shown.
                                            popup.getMenu ().findItem (R.id.menu_block).setVisible (true);
                                            popup.getMenu ().findItem (R.id.menu_unblock).setVisible (false);
                                            popup.getMenu ().findItem (R.id.menu_add_friend).setVisible (true);
                                            popup.getMenu ().findItem (R.id.menu_remove_from_pending_list).setVisible (false);
                                            popup.getMenu ().findItem (R.id.menu_send_invitation).setVisible (false);
                                            popup.getMenu().findItem (R.id.menu_send_notification).setVisible (true);

                                            // Set before the menu is shown so the redraw loop
                                            // stops rebuilding while it is on screen; the dismiss
                                            // listener clears it again.
                                            MainActivity.this.isPopUpMenuShown = true;

								            // Show the popup
                                            popup.show ();

                                            popup.setOnDismissListener (new PopupMenu.OnDismissListener() {

                                                @Override
                                                public void onDismiss(PopupMenu menu)
                                                {
                                                    MainActivity.this.ResetIsPopUpMenuShown ();
                                                }
                                 });

                                            popup.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener ()
                                            {
								                public boolean onMenuItemClick (MenuItem item)
								                {
									                MainActivity.this.isPopUpMenuShown = false;

							                        // The chosen item is not examined. Any item blocks a
							                        // participant whose status is 0: two fixed user ids
							                        // get their own blocked avatars from BitmapResizer,
							                        // user type 1 gets CreateBlockedAvatar with false,
							                        // and other types get it with true. The participant
							                        // then moves from the online list to the blocked
							                        // list.
							                        if (participant.GetBlockedStatus () == 0)
							                        {
														if (participant.GetUserId ().equalsIgnoreCase ("123456789"))
														{
															// Prepare Apple TV avatar for blocked user.
															participant.SetAvatar (BitmapResizer.CreateBlockedAvatarAppleTV (MainActivity.this));
														}
														else
														if (participant.GetUserId ().equalsIgnoreCase ("1581ba7a41946fb6e6b55a0294f997dd"))
														{
															// Prepare Chrome Cast avatar for blocked user.
															participant.SetAvatar (BitmapResizer.CreateBlockedAvatarChromeCast (MainActivity.this));
														}
														else
							                        	if (1 == participant.GetUserType ())
							                        	{
							                        		// Prepare blocked avatar for user type 1.
							                                participant.SetAvatar (BitmapResizer.CreateBlockedAvatar (MainActivity.this, false));
							                        	}
							                        	else
							                        	{
							                        	    // Prepare blocked avatar for the other user types.
							                        	    participant.SetAvatar (BitmapResizer.CreateBlockedAvatar (MainActivity.this, true));
							                        	}

								                        // 0xFF is 255, the value the rest of this file
								                        // treats as blocked.
								                        participant.SetBlockedStatus (0xFF);

								                        // Remove the participant from the online list.
								                        MainActivity.this.onlineBonjourParticipantsList.RemoveParticipant (participant);

								                        // Add the participant to the blocked list.
								                        MainActivity.this.blockedBonjourParticipantsList.AddParticipant (participant);
                                                    }

							                        return true;
								                }
                                            });	
								        } // End onClick
								}); // End setOnClickListener


								//--------------------------------------------------------------
								// Do not allow the name of the user to exceed 20 chars
								// regardless of the screen size/orientation.
								//--------------------------------------------------------------
								if (20 > MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetUserName ().length ())
								{
									// Just assign the original name.
									modelView.SetText (MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetUserName ());
								}
								else
								{
									// Concatenate "..."
									modelView.SetText (MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetUserName ().substring (0, 20) + "...");
								}


								//---------------------------------------------------------------
								// Set click listener for each of the items.
								//---------------------------------------------------------------
							    modelView.GetCreatedView ().setOnClickListener (new View.OnClickListener ()
                                {

									// A row tap only logs a Flurry event; the Bonjour online list
									// opens no viewer.
									@Override
									public void onClick (View arg0)
									{
										// Log Flurry event.
										FlurryAgent.onEvent (MainActivity.this.getResources ().getString (R.string.flurry_online_bonjour_participant));
									}
                                });


							    // Remove the padding around the item.
							    modelView.GetCreatedView ().setPadding (0, 0, 0, 0);

							    // Add the new item.
							    listContainer.addView (modelView.GetCreatedView ());
							} // end if
						} // end for
					}
					catch (Exception exc)
					{
						// Keep the items built so far.
					}

					// ********************************************
					// Place the list on the external view
					// ********************************************
					MainActivity.this.scrolledBonjourOnlineParticipantsView.addView (listContainer);
					// Requests a redraw of the scroll view after its new child is added.
					MainActivity.this.scrolledBonjourOnlineParticipantsView.postInvalidate ();
				} // end run()
			});

			// Sleeps one second between rebuilds; an interrupt only prints the trace, and the loop
			// goes on.
			try
			{
				// Wait for 1 second before the next update of the online users queue.
				Thread.currentThread().sleep (1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace ();
			}
		} // End while()
	}

	/**
	 * Rebuilds the server online list once a second on the UI thread, like the Bonjour online
	 * loop, but each row also carries block toggles, two popup menus and a tap that opens the
	 * picture viewer.
	 */
	private void UpdateServerOnlineUsersQueueOnScreen()
	{
		while(keepServerParticipantsUpdateThread)
		{	
			if(true == isPopUpMenuShown) 
			{
				try
		        {
		            Thread.sleep(20);
		        }
		        catch (InterruptedException e)
		        {
					e.printStackTrace();
				}
				
				continue;
			}
			
			handle.post(new Runnable() 
			{   
			     @Override
			     public void run() 
			     { 
			    	// Row width and row size; for example, a 1080 x 1920 px screen with a 210 px
			    	// content top gives width 1040 and (1920 - 210) * 50 / 100 / 5 = 171 px rows.
			    	int width				= (screenWidth - 40);
					int participantViewSize	= (screenHeight - contentViewHeight)*50/100/5;
						
					int participantsCount	= 0;
					
					// Rows are collected by user type and added after the loop, type 1 first and
					// then type 0; rows for any other type are built but not added.
					final ArrayList<UIModelViewSettings> onlineGeoFriendsCollection	= new ArrayList<UIModelViewSettings>();
					final ArrayList<UIModelViewSettings> onlineHeteroFriendsCollection	= new ArrayList<UIModelViewSettings>();
			     
					scrolledServerOnlineParticipantsView.removeAllViews();
					
					final LinearLayout inScrollLayout = new LinearLayout(MainActivity.this);
		    		
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		    	 		
					inScrollLayout.setLayoutParams(layoutParams);
					inScrollLayout.setOrientation(LinearLayout.VERTICAL);
		    		
					//Server participants
					try
					{
						// A while loop with participantsCount advanced at the end of each pass, so
						// null entries are skipped as well.
						while(participantsCount < onlineServerParticipantsList.GetListLength())
						{
							if(onlineServerParticipantsList.GetParticipant(participantsCount) != null)
							{
								// An online user is removed from the pending list, so a user who
								// comes online leaves the pending section on the next redraw.
								pendingServerParticipantsList.RemoveParticipant(onlineServerParticipantsList.GetParticipant(participantsCount));
								
								final UIModelViewSettings modelView		= new UIModelViewSettings(MainActivity.this, 
																				 		  R.layout.participant_view, 
																				 		  R.id.participantImage, 
																				 		  R.id.participantImageGeo,
																				 		  R.id.participantName, 
																				 		  R.id.participantStatus,
																				 		  R.id.imageViewParticipantBlocked,
																				 		  R.id.participantImageSettings);
		    			
		    		    // Status 0 means unblocked; any other value leaves the checkbox
		    		    // unselected.
		    		    if(onlineServerParticipantsList.GetParticipant(participantsCount).GetBlockedStatus() == 0)
		    		    	modelView.SetIsCheckBoxSelected(true);
		    		    else
		    		    	modelView.SetIsCheckBoxSelected(false);
		    		    
		    		    //set parameters for views
		    		    modelView.SetImageBitmap(Bitmap.createScaledBitmap(onlineServerParticipantsList.GetParticipant(participantsCount).GetAvatar(), participantViewSize, participantViewSize, false));
		    		    modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(userSettingsMenu, width*8/100, participantViewSize*55/100, false));
		    		    modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIconBlue, width*8/100, width*8/100, false));
		    		    
		    		    // Only user type 0 shows the location marker.
		    		    if(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserType() == 0)
		    		    	modelView.GetLocationView().setVisibility(View.VISIBLE);
		    		    else
		    		    	modelView.GetLocationView().setVisibility(View.INVISIBLE);
		    		    
		    		    // 255 means blocked, which shows the closed-eye icon; any other status
		    		    // shows the open-eye icon.
		    		    if(255 == onlineServerParticipantsList.GetParticipant(participantsCount).GetBlockedStatus())
		    		    	modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBox, width*7/100, width*7/100, false));
		    		    else
		    		    	modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox, width*7/100, width*7/100, false));
		    		    	
		    		    //Participant's view touch listener preparation
		    		    final String partUsername	= onlineServerParticipantsList.GetParticipant(participantsCount).GetUserName();
		    		    // Name and id are captured as strings. Each click looks the participant up
		    		    // again by name, so a row drawn before the user left the list does
		    		    // nothing.
		    		    final String partId			= onlineServerParticipantsList.GetParticipant(participantsCount).GetUserId();
		    		    
		    		    //Toggle the participant's blocked status
		    		    modelView.GetRelativeLayoutEye().setOnClickListener(new View.OnClickListener() 
				    		{	
								@Override
								public void onClick(View v)
								{
									// Returns null when the name is no longer in the list; the tap
									// then does nothing.
									participantToHandleOnTouch = onlineServerParticipantsList.GetParticipant(partUsername);
									if(participantToHandleOnTouch == null)
										return;
									
									if(255 == participantToHandleOnTouch.GetBlockedStatus())
					    			{
		    			    			modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox, width*7/100, width*7/100, false));
		    			    			participantToHandleOnTouch.SetBlockedStatus(0);
		    			    			
		    			    			onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
		    			    			onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
		    			    			
		    			    			for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
		    			    			{
		    			    				if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
		    			    					GetBlockedGeoUsersList().remove(participantToHandleOnTouch.GetUserId());
		    			    			}
		    			    				
		    			    			// Only users of type 1 are told about the change on the
		    			    			// server; for other types the change stays local.
		    			    			if(1 == participantToHandleOnTouch.GetUserType())
		    			    				new Thread(new Runnable() 
							        				{
							        			    	@Override
							        					public void run()
							        			    	{
								        			    	//Prepare and send message
								        			    	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								    					
								        			    	// The command names the local user and the id of
								        			    	// participantToHandleOnTouch, read when the thread
								        			    	// runs rather than when the tap happened.
								        			    	command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
								    					
								        			    	SetCommandOnMain(command);
								        	 			
								        			    	// Sent on a new thread so the socket write stays off
								        			    	// the UI thread.
								        			    	serverController.SendStringMessage(command.PrepareTextCommand(), 0);
								        			    	
								        			    	GetCommandOnMain().SetSent(true);
							        			    	}
							        				}).start();
								    			
								    			// Returns so the block path below does not run after
								    			// an unblock.
								    			return;
					    			}
									
									modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBox, width*7/100, width*7/100, false));
					    			participantToHandleOnTouch.SetBlockedStatus(255);
					    			
					    			onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
					    			onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
					    			
					    			// Adds the id to the blocked-geo list unless it is already
					    			// there; onPause saves that list as a ';'-joined string.
					    			if(GetBlockedGeoUsersList().size() == 0)
			    			    		GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
			    			    	else if(GetBlockedGeoUsersList().size() != 0)
			    			    	{
			    			    		boolean alreadyListed = false;
			    			    		for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
			    			    		{
			    			    			if(GetBlockedGeoUsersList().get(i).equals(participantToHandleOnTouch.GetUserId()))
			    			    				alreadyListed = true;
			    			    		}
			    			    		if(!alreadyListed)
			    			    			GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
			    			    	}
					    			
					    			if(1 == participantToHandleOnTouch.GetUserType())
				    			    	new Thread(new Runnable() 
					        				{
					        			    	@Override
					        					public void run()
					        			    	{
					        			    		//Prepare and send message
					        			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
					    					
					        			    		command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
					    					
					        			    		SetCommandOnMain(command);
					        	 			
					        			    		serverController.SendStringMessage(command.PrepareTextCommand(), 0);
					        			    	
					        			    		GetCommandOnMain().SetSent(true);
					        			    	}
					        				}).start();
								}
				    	 	});
		    		    
		    		    // The checkbox toggles the block state exactly as the eye area does, with
		    		    // the same server commands for type 1 users.
		    		    modelView.GetCheckBoxView().setOnClickListener(new View.OnClickListener() 
				    		{	
								@Override
								public void onClick(View v)
								{
									participantToHandleOnTouch = onlineServerParticipantsList.GetParticipant(partUsername);
									if(participantToHandleOnTouch == null)
										return;
									
									if(255 == participantToHandleOnTouch.GetBlockedStatus())
					    			{
		    			    			modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox, width*7/100, width*7/100, false));
		    			    			participantToHandleOnTouch.SetBlockedStatus(0);
		    			    			
		    			    			onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
		    			    			onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
		    			    			
		    			    			for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
		    			    			{
		    			    				if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
		    			    					GetBlockedGeoUsersList().remove(participantToHandleOnTouch.GetUserId());
		    			    			}
		    			    				
		    			    			if(1 == participantToHandleOnTouch.GetUserType())
		    			    				new Thread(new Runnable() 
							        				{
							        			    	@Override
							        					public void run()
							        			    	{
								        			    	//Prepare and send message
								        			    	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								    					
								        			    	command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
								    					
								        			    	SetCommandOnMain(command);
								        	 			
								        			    	serverController.SendStringMessage(command.PrepareTextCommand(), 0);
								        			    	
								        			    	GetCommandOnMain().SetSent(true);
							        			    	}
							        				}).start();
								    			
								    			return;
					    			}
									
									modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBox, width*7/100, width*7/100, false));
					    			participantToHandleOnTouch.SetBlockedStatus(255);
					    			
					    			onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
					    			onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
					    			
					    			if(GetBlockedGeoUsersList().size() == 0)
			    			    		GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
			    			    	else if(GetBlockedGeoUsersList().size() != 0)
			    			    	{
			    			    		boolean alreadyListed = false;
			    			    		for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
			    			    		{
			    			    			if(GetBlockedGeoUsersList().get(i).equals(participantToHandleOnTouch.GetUserId()))
			    			    				alreadyListed = true;
			    			    		}
			    			    		if(!alreadyListed)
			    			    			GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
			    			    	}
					    			
					    			if(1 == participantToHandleOnTouch.GetUserType())
				    			    	new Thread(new Runnable() 
					        				{
					        			    	@Override
					        					public void run()
					        			    	{
					        			    		//Prepare and send message
					        			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
					    					
					        			    		command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
					    					
					        			    		SetCommandOnMain(command);
					        	 			
					        			    		serverController.SendStringMessage(command.PrepareTextCommand(), 0);
					        			    	
					        			    		GetCommandOnMain().SetSent(true);
					        			    	}
					        				}).start();
								}
				    	 	});
		    		    
		    		    modelView.SetTextStatus(getResources().getString(R.string.status_online));
		    			
		    			//set color of name for participant views
		    			modelView.GetNameTextView().setTextColor(Color.rgb(51, 103, 214));
		    			modelView.GetTextStatus().setTextColor(Color.rgb(51, 103, 214));
		    			
		    			// Tapping the dots area opens a menu whose block or unblock item depends
		    			// on the current status; send-notification is always shown, and add-friend
		    			// only for user type 0.
		    			modelView.GetRelativeLayoutDots().setOnClickListener(new View.OnClickListener() 
		    		    {	
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v)
							{
								participantToHandleOnTouch = onlineServerParticipantsList.GetParticipant(partUsername);
							
								PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
								
								// A participant that has left the list since the redraw gets no
								// menu.
								if(participantToHandleOnTouch != null)
								{
									//inflate the menu to be used in popup
									popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
				
									if(255 != participantToHandleOnTouch.GetBlockedStatus())
									{
										popup.getMenu().findItem(R.id.menu_block).setVisible(true);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(false);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
										if(participantToHandleOnTouch.GetUserType() == 0)
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(true);
										else
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
									}
									else
									{
										popup.getMenu().findItem(R.id.menu_block).setVisible(false);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(true);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
										if(participantToHandleOnTouch.GetUserType() == 0)
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(true);
										else
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
									}
										
									isPopUpMenuShown = true;
										
									popup.show();
									 
									popup.setOnDismissListener(new PopupMenu.OnDismissListener()
									{
										@Override
										public void onDismiss(PopupMenu menu)
										{
											ResetIsPopUpMenuShown();
										}
									});
									 
									//establish a listener for the popup menu
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										public boolean onMenuItemClick(MenuItem item)
										{
											/************************************** NOTIFICATION ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_send_notification)))
											{
												// Notification dialog: a single-choice list of two
												// canned messages with the first one preselected;
												// Send reads the checked position and sends a notify
												// command with that text.
												final AlertDialog.Builder builder = new AlertDialog.Builder(context);
												
												final CharSequence[] items = {getResources().getString(R.string.dialogue_message_btn_i_will_watch), getResources().getString(R.string.dialogue_message_btn_i_will_show)};
												
												TextView textViewCustomTitle = new TextView(context);
												textViewCustomTitle.setText(getResources().getString(R.string.menu_send_notification));
												textViewCustomTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
												textViewCustomTitle.setTextColor(Color.BLACK);
												textViewCustomTitle.setPadding(0, 20, 0, 0);
												textViewCustomTitle.setTextSize(20);
												Typeface type_face = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
												textViewCustomTitle.setTypeface(type_face);
												
												builder.setCustomTitle(textViewCustomTitle);
												
												// The item listener only lets the radio choice
												// change; the positive button reads the choice back
												// from the dialog's list view.
												builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int item)
												   	{
														switch(item)
														{
															default:
																break;
														}
												   	}
										   		});
												
												builder.setPositiveButton(getResources().getString(R.string.submenu_button_send), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
												   	{
														// Position 0 picks the watch message and 1 the show
														// message; any other position sends an empty text.
														int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
												   		
												   		String messageToSend = "";
												   		
												   		switch(selectedPosition)
												   		{
															case 0:
																messageToSend = messageToSend + getResources().getString(R.string.dialogue_message_btn_i_will_watch);
																
																break;
															case 1:
																messageToSend = messageToSend + getResources().getString(R.string.dialogue_message_btn_i_will_show);
																
																break;
															default:
																break;
												   		}
												   		
												   		//Prepare and send message
												   		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
														
												   		// Sent from the UI thread through
												   		// GetServerController, unlike the block and unblock
												   		// commands, which use their own threads.
												   		command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId(), "", GetPrefs().GetLocalUserName(), messageToSend);
														
												   		SetCommandOnMain(command);
							        	 			
							        			    	GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
							        			    	
							        			    	GetCommandOnMain().SetSent(true);
												   	}
										   		});
												
												builder.setNegativeButton(getResources().getString(R.string.submenu_button_cancel), new DialogInterface.OnClickListener()
												{
												   	@Override
												   	public void onClick(DialogInterface dialog, int which)
												   	{
												   		dialog.dismiss();
												   	}
										   		});
									
												builder.create().show();
											}
											
											/************************************** BLOCK ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_block)))
											{
												// Block applies only to status 0: it sets the grey
												// avatar and status 255, records the id in the
												// blocked-geo list, and sends a block command for
												// type 1 users.
												if(participantToHandleOnTouch.GetBlockedStatus() == 0)
									    		{	
													participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
													participantToHandleOnTouch.SetBlockedStatus(255);
													
													onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
													
													if(GetBlockedGeoUsersList().size() == 0)
						    			    		GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
					    			    			else if(GetBlockedGeoUsersList().size() != 0)
					    			    			{
					    			    				boolean alreadyListed = false;
					    			    				for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
					    			    				{
					    			    					if(GetBlockedGeoUsersList().get(i).equals(participantToHandleOnTouch.GetUserId()))
					    			    						alreadyListed = true;
					    			    				}
					    			    				if(!alreadyListed)
					    			    					GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
					    			    			}
													
													if(1 == participantToHandleOnTouch.GetUserType())
								    			    	new Thread(new Runnable() 
									        				{
									        			    	@Override
									        					public void run()
									        			    	{
									        			    		//Prepare and send message
									        			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
									    					
									        			    		command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
									    					
									        			    		SetCommandOnMain(command);
									        	 			
									        			    		serverController.SendStringMessage(command.PrepareTextCommand(), 0);
									        			    	
									        			    		GetCommandOnMain().SetSent(true);
									        			    	}
									        				}).start();
									    		}
													
												// Cleared here as well as by the dismiss listener,
												// so the redraw loops resume at once.
												isPopUpMenuShown = false;
												
												return true;
											}
												
											/************************************ UNBLOCK ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
											{
												// Unblock applies only to status 255: it sets the
												// grey avatar and status 0, drops the id from the
												// blocked-geo list, and sends an unblock command for
												// type 1 users.
												if(255 == participantToHandleOnTouch.GetBlockedStatus())
									    		{
													participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
													participantToHandleOnTouch.SetBlockedStatus(0);
													
													onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
													
													for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
								    			    {
								    			    	if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
								    			    		GetBlockedGeoUsersList().remove(participantToHandleOnTouch.GetUserId());
								    			    }
													
													if(1 == participantToHandleOnTouch.GetUserType())
								    			    	new Thread(new Runnable() 
									        				{
									        			    	@Override
									        					public void run()
									        			    	{
										        			    	//Prepare and send message
										        			    	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
										    					
										        			    	command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
										    					
										        			    	SetCommandOnMain(command);
										        	 			
										        			    	serverController.SendStringMessage(command.PrepareTextCommand(), 0);
										        			    	
										        			    	GetCommandOnMain().SetSent(true);
									        			    	}
									        				}).start();
								    			}
													
								    			isPopUpMenuShown = false;
										    			
												return true;
											}
											
											// Items with no branch here, such as add-friend,
											// return false.
											return false;
										}
									});
								}
								else return;
							}
						});
		    			
		    			// The dots image opens the same menu as the dots area, with the same block
		    			// and unblock handling.
		    			modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener() 
		    		    {	
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v)
							{
								participantToHandleOnTouch = onlineServerParticipantsList.GetParticipant(partUsername);
							
								PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
								
								if(participantToHandleOnTouch != null)
								{
									//inflate the menu to be used in popup
									popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
				
									if(255 != participantToHandleOnTouch.GetBlockedStatus())
									{
										popup.getMenu().findItem(R.id.menu_block).setVisible(true);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(false);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
										if(participantToHandleOnTouch.GetUserType() == 0)
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(true);
										else
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
									}
									else
									{
										popup.getMenu().findItem(R.id.menu_block).setVisible(false);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(true);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
										if(participantToHandleOnTouch.GetUserType() == 0)
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(true);
										else
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
									}
									
									isPopUpMenuShown = true;
									
									popup.show();
									 
									popup.setOnDismissListener(new PopupMenu.OnDismissListener()
									{
										@Override
										public void onDismiss(PopupMenu menu)
										{
											ResetIsPopUpMenuShown();
										}
									});
									 
									//establish a listener for the popup menu
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										public boolean onMenuItemClick(MenuItem item)
										{
											/************************************** NOTIFICATION ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_send_notification)))
											{
												final AlertDialog.Builder builder = new AlertDialog.Builder(context);
												
												final CharSequence[] items = {getResources().getString(R.string.dialogue_message_btn_i_will_watch), getResources().getString(R.string.dialogue_message_btn_i_will_show)};
												
												TextView textViewCustomTitle = new TextView(context);
												textViewCustomTitle.setText(getResources().getString(R.string.menu_send_notification));
												textViewCustomTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
												textViewCustomTitle.setTextColor(Color.BLACK);
												textViewCustomTitle.setPadding(0, 20, 0, 0);
												textViewCustomTitle.setTextSize(20);
												Typeface type_face = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
												textViewCustomTitle.setTypeface(type_face);
												
												builder.setCustomTitle(textViewCustomTitle);
												
												builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int item)
												   	{
														switch(item)
														{
															default:
																break;
														}
												   	}
										   		});
												
												builder.setPositiveButton(getResources().getString(R.string.submenu_button_send), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
												   	{
														int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
												   		
												   		String messageToSend = "";
												   		
												   		switch(selectedPosition)
												   		{
															case 0:
																messageToSend = messageToSend + getResources().getString(R.string.dialogue_message_btn_i_will_watch);
																
																break;
															case 1:
																messageToSend = messageToSend + getResources().getString(R.string.dialogue_message_btn_i_will_show);
																
																break;
															default:
																break;
												   		}
												   		
												   		//Prepare and send message
												   		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
														
												   		// Unlike the dots-area menu, the text sent from here
												   		// starts with the local user name and ": ".
												   		command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId(), "", GetPrefs().GetLocalUserName(), GetPrefs().GetLocalUserName()+": "+messageToSend);
														
												   		SetCommandOnMain(command);
							        	 			
							        			    	GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
							        			    	
							        			    	GetCommandOnMain().SetSent(true);
												   	}
										   		});
												
												builder.setNegativeButton(getResources().getString(R.string.submenu_button_cancel), new DialogInterface.OnClickListener()
												{
												   	@Override
												   	public void onClick(DialogInterface dialog, int which)
												   	{
												   		dialog.dismiss();
												   	}
										   		});
									
												builder.create().show();
											}
											
											/************************************** BLOCK ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_block)))
											{
												if(participantToHandleOnTouch.GetBlockedStatus() == 0)
									    		{	
													participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
													participantToHandleOnTouch.SetBlockedStatus(255);
													
													onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
													
													if(GetBlockedGeoUsersList().size() == 0)
						    			    		GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
					    			    			else if(GetBlockedGeoUsersList().size() != 0)
					    			    			{
					    			    				boolean alreadyListed = false;
					    			    				for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
					    			    				{
					    			    					if(GetBlockedGeoUsersList().get(i).equals(participantToHandleOnTouch.GetUserId()))
					    			    						alreadyListed = true;
					    			    				}
					    			    				if(!alreadyListed)
					    			    					GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
					    			    			}
													
													if(1 == participantToHandleOnTouch.GetUserType())
								    			    	new Thread(new Runnable() 
									        				{
									        			    	@Override
									        					public void run()
									        			    	{
									        			    		//Prepare and send message
									        			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
									    					
									        			    		command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
									    					
									        			    		SetCommandOnMain(command);
									        	 			
									        			    		serverController.SendStringMessage(command.PrepareTextCommand(), 0);
									        			    	
									        			    		GetCommandOnMain().SetSent(true);
									        			    	}
									        				}).start();
									    		}
													
												isPopUpMenuShown = false;
												
												return true;
											}
												
											/************************************ UNBLOCK ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
											{
												if(255 == participantToHandleOnTouch.GetBlockedStatus())
									    		{
													participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
													participantToHandleOnTouch.SetBlockedStatus(0);
													
													onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
													
													for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
								    			    {
								    			    	if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
								    			    		GetBlockedGeoUsersList().remove(participantToHandleOnTouch.GetUserId());
								    			    }
													
													if(1 == participantToHandleOnTouch.GetUserType())
								    			    	new Thread(new Runnable() 
									        				{
									        			    	@Override
									        					public void run()
									        			    	{
										        			    	//Prepare and send message
										        			    	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
										    					
										        			    	command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
										    					
										        			    	SetCommandOnMain(command);
										        	 			
										        			    	serverController.SendStringMessage(command.PrepareTextCommand(), 0);
										        			    	
										        			    	GetCommandOnMain().SetSent(true);
									        			    	}
									        				}).start();
								    			}
													
								    			isPopUpMenuShown = false;
										    			
												return true;
											}
											
											return false;
										}
									});
								}
								else return;
							}
						});
		    		    
		    		    // Names of 20 characters or more are cut to their first 20 characters,
		    		    // followed by "..."; a name of exactly 20 characters also gets the dots.
		    		    if(20 > onlineServerParticipantsList.GetParticipant(participantsCount).GetUserName().length())
		    		    	modelView.SetText(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserName());
		    		    else
		    		    	modelView.SetText(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserName().substring(0, 20) + "...");
		    			
		    		    //click on participant view starts watching
		    		    modelView.GetCreatedView().setOnClickListener(new View.OnClickListener() 
		    		    {
							@Override
							public void onClick(View v)
							{
								FlurryAgent.onEvent(getResources().getString(R.string.flurry_online_server_participant));
								
								// Only one picture viewer at a time. Taps are ignored while one
								// exists, and when the participant has left the list since the
								// row was drawn.
								if(GetViewPictureController() == null && onlineServerParticipantsList.GetParticipant(partUsername) != null)
								{			
						    		int isWatchingFromChannel	= 0;
						    		
						    		// User type 2 is watched through a channel and passes 1. Every other
						    		// type passes 0.
						    		if(2 == onlineServerParticipantsList.GetParticipant(partUsername).GetUserType())
						    			isWatchingFromChannel = 1;
									
						    		// Opens the viewer for the participant's host, then stores the
						    		// watched id in preferences and marks watching and viewing as
						    		// on.
						    		SetViewPictureController(ViewPictureController.show(MainActivity.this, getResources().getString(R.string.dialogue_caption_watching), 0, 0, 0.0F, 0, isWatchingFromChannel, onlineServerParticipantsList.GetParticipant(partUsername).GetHost()));
						    		
						    		GetPrefs().SetWatchFromIDValue(partId);
						    		
						    		SetWatchingRight(true);
						    		
						    		SetViewingMode(true);
								}
							}
		    		    });
		    		    
		    		    modelView.GetCreatedView().setPadding(0, 0, 0, 0);
		    		    
		    		    if(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserType() == 0)
		    			{
		    		    	onlineGeoFriendsCollection.add(modelView);
		    			}
		    			else if(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserType() == 1)
		    		    {
		    		    	onlineHeteroFriendsCollection.add(modelView);
		    		    }
						}
						
						participantsCount++;
					}
					
					for(int i = 0; i < onlineHeteroFriendsCollection.size(); i++)
		    	 			inScrollLayout.addView(onlineHeteroFriendsCollection.get(i).GetCreatedView());
		    	 		
		    	 		for(int i = 0; i < onlineGeoFriendsCollection.size(); i++)
		    	 			inScrollLayout.addView(onlineGeoFriendsCollection.get(i).GetCreatedView());
		    		}
					catch(Exception e){}
		    	 		
		    		scrolledServerOnlineParticipantsView.addView(inScrollLayout);
					
					// Cause a redraw.
					scrolledServerOnlineParticipantsView.postInvalidate();
			     } 
			});
				
			try
	        {
	            Thread.sleep(1000);
	        }
	        catch (InterruptedException e)
	        {
				e.printStackTrace();
			}
		}
	}

	private void UpdateBonjourBlockedUsersQueueOnScreen()
	{
		while(this.keepBonjourParticipantsUpdateThread)
		{
			if(isPopUpMenuShown)
			{
				try
				{
					Thread.currentThread().sleep(20);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}				
				
				continue;
			}
			
			this.handle.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Same sizing as the other lists: 40 px of side margins, and a row height of
					// one fifth of half the space below the content top.
					int width = screenWidth - 40;
					int height = (screenHeight - contentViewHeight) * 50/100 / 5;
					
					scrolledBonjourBlockedParticipantsView.removeAllViews();
					
					LinearLayout inScrollLayout = new LinearLayout(MainActivity.this);			
					inScrollLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					inScrollLayout.setOrientation(LinearLayout.VERTICAL);
					
					try
					{
						for(int cnt = 0; cnt < blockedBonjourParticipantsList.GetListLength(); cnt++)
						{
							if(null != blockedBonjourParticipantsList.GetParticipant(cnt))
							{							
								final UIModelViewSettings modelView = new UIModelViewSettings(MainActivity.this, R.layout.participant_view, R.id.participantImage, R.id.participantImageGeo, R.id.participantName, R.id.participantStatus, R.id.imageViewParticipantBlocked, R.id.participantImageSettings);
								modelView.SetImageBitmap(Bitmap.createScaledBitmap(blockedBonjourParticipantsList.GetParticipant(cnt).GetAvatar(), height, height, false));
								modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(userSettingsMenu, width*8/100, height*55/100, false));
								modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIcon, width*8/100, width*8/100, false));
								modelView.GetLocationView().setVisibility(View.INVISIBLE);
								modelView.SetTextStatus(getResources().getString(R.string.status_online));
								// Blocked rows always show the closed-eye icon.
								modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBox, width*8/100, width*8/100, false));
								modelView.GetNameTextView().setTextColor(Color.rgb(51, 103, 214));
								modelView.GetTextStatus().setTextColor(Color.rgb(51, 103, 214));
								final String partUsername = blockedBonjourParticipantsList.GetParticipant(cnt).GetUserName();
								
								modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener()
								{
									@SuppressLint("NewApi")
									@Override
									public void onClick(View v)
									{
										// The menu for a blocked row leaves only unblock and
										// add-friend visible.
										PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
										//Inflating the Popup using xml file
										popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
										popup.getMenu().findItem(R.id.menu_block).setVisible(false);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(true);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(false);

										
										isPopUpMenuShown = true;
									
										popup.show();
										popup.setOnDismissListener(new PopupMenu.OnDismissListener()
										{										
											@Override
											public void onDismiss(PopupMenu menu)
											{
												ResetIsPopUpMenuShown();											
											}
										});
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
										{

											public boolean onMenuItemClick(MenuItem item)																						
											{
												// Unblock restores the device avatar for the two
												// fixed ids and the grey person for everyone else,
												// sets status 0, and moves the participant from the
												// blocked list back to the online list.
												if (item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
												{
													isPopUpMenuShown = false;
													Participant part = blockedBonjourParticipantsList.GetParticipant(partUsername);
													// Blocked participants carry status 255; unblocking resets it to 0. A
													// participant that has left the list is not there to unblock.
													if(null != part && 255 == part.GetBlockedStatus())
													{
														if(part.GetUserId().equalsIgnoreCase("123456789"))
															part.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.apple_tv_device));
														else if(part.GetUserId().equalsIgnoreCase("1581ba7a41946fb6e6b55a0294f997dd"))
															part.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.chromecast_device));
														else
															part.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
														
														part.SetBlockedStatus(0);
														blockedBonjourParticipantsList.RemoveParticipant(part);											
														onlineBonjourParticipantsList.AddParticipant(part);
													}											
													
													return true;
												}

												return false;

											}
										});
									}
								});
								if(20 > blockedBonjourParticipantsList.GetParticipant(cnt).GetUserName().length())
								{
									modelView.SetText(blockedBonjourParticipantsList.GetParticipant(cnt).GetUserName());				
								}
								else
								{
									modelView.SetText(blockedBonjourParticipantsList.GetParticipant(cnt).GetUserName().substring(0, 20) + "...");
								}
								
								modelView.GetCreatedView().setPadding(0, 0, 0, 0);
								inScrollLayout.addView(modelView.GetCreatedView());					
							}
						}
					}
					catch(Exception e)
					{}
				
					scrolledBonjourBlockedParticipantsView.addView(inScrollLayout);
					scrolledBonjourBlockedParticipantsView.postInvalidate();
				}
			});
			
			try
			{
				Thread.currentThread().sleep(1 * 1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds the Bonjour showing list once a second while keepBonjourParticipantsUpdateThread is
	 * set. Rows are green, with the checkbox and dots hidden, and a tap asks the peer to start a
	 * watch session over a direct TCP client.
	 */
	private void UpdateBonjourShowingUsersQueueOnScreen()
	{
		while(this.keepBonjourParticipantsUpdateThread)
		{
			if(this.isPopUpMenuShown)
			{
				try
				{
					Thread.currentThread().sleep(20);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				continue;
			}

			
			handle.post(new Runnable()
			{
				@Override
				public void run()
				{				
					int width = screenWidth - 40;
					int height = (screenHeight - contentViewHeight) * 50/100 / 5;
					
					scrolledBonjourShowingParticipantsView.removeAllViews();
					
					LinearLayout inScrollLayout = new LinearLayout(MainActivity.this);			
					inScrollLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					inScrollLayout.setOrientation(LinearLayout.VERTICAL);
					
					try
					{
						for(int cnt = 0; cnt < showingBonjourParticipantsList.GetListLength(); cnt++)
						{
							if(null != showingBonjourParticipantsList.GetParticipant(cnt))
							{							
								final UIModelViewSettings modelView = new UIModelViewSettings(MainActivity.this, R.layout.participant_view, R.id.participantImage, R.id.participantImageGeo, R.id.participantName, R.id.participantStatus, R.id.imageViewParticipantBlocked, R.id.participantImageSettings);
								modelView.SetImageBitmap(Bitmap.createScaledBitmap(showingBonjourParticipantsList.GetParticipant(cnt).GetAvatar(), height, height, false));
								// The settings icon is 54% of the row height here, against 55% in
								// the online lists.
								modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(userSettingsMenu, width*8/100, height*54/100, false));								
								modelView.SetTextStatus(getResources().getString(R.string.status_showing));
								modelView.GetTextStatus().setTextColor(Color.rgb(88, 138, 18));
								modelView.GetNameTextView().setTextColor(Color.rgb(88, 138, 18));
								modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox, width*8/100, width*8/100, false));
								// Showing rows hide the checkbox and the dots but keep the
								// location marker visible.
								modelView.GetCheckBoxView().setVisibility(View.INVISIBLE);
								modelView.GetThreeDotsView().setVisibility(View.INVISIBLE);
								modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIcon, width*8/100, width*8/100, false));
								modelView.GetLocationView().setVisibility(View.VISIBLE);
								final String partUsername = showingBonjourParticipantsList.GetParticipant(cnt).GetUserName();
								
								modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener()
								{
									@SuppressLint("NewApi")
									@Override
									public void onClick(View v)
									{
										PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
										//Inflating the Popup using xml file
										popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
										popup.getMenu().findItem(R.id.menu_block).setVisible(false);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(true);
										popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
										isPopUpMenuShown = true;
									
										popup.show();
										popup.setOnDismissListener(new PopupMenu.OnDismissListener()
										{										
											@Override
											public void onDismiss(PopupMenu menu)
											{
												ResetIsPopUpMenuShown();											
											}
										});
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
										{
											public boolean onMenuItemClick(android.view.MenuItem item)
											{
												isPopUpMenuShown = false;
												
												return false;
												
											}
										});

									}
								});										
							
								// Errors while filling a single row are swallowed, and the row is
								// still added below.
								try
								{
									if(20 > showingBonjourParticipantsList.GetParticipant(cnt).GetUserName().length())
									{
										modelView.SetText(showingBonjourParticipantsList.GetParticipant(cnt).GetUserName());				
																			}
									else
									{
										modelView.SetText(showingBonjourParticipantsList.GetParticipant(cnt).GetUserName().substring(0, 20) + "...");
									}
									
									// A participant whose user id is "1" gets a row that opens the
									// presentation dialog instead of a watch request; the continue
									// skips the second add below, so the row appears once.
									if("1".equalsIgnoreCase(showingBonjourParticipantsList.GetParticipant(cnt).GetUserId()))
									{
										modelView.GetCreatedView().setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												FlurryAgent.onEvent(getResources().getString(R.string.flurry_click_default_user));

												if(!isPresentationDialogShown)
												{
													isPresentationDialogShown = true;
													presentationDialog = new PresentationDialog(context, screenWidth);
													presentationDialog.setCanceledOnTouchOutside(true);
													presentationDialog.show();
													
												}
											}
											
										});
										
										modelView.GetCreatedView().setPadding(0, 0, 0, 0);
										inScrollLayout.addView(modelView.GetCreatedView());					

										
										continue;
									}									
									
									modelView.GetCreatedView().setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View view)
										{
											FlurryAgent.onEvent(getResources().getString(R.string.flurry_showing_bonjour_participant));									
											
											// The participant is looked up again by name, so one
											// that has left the list since the redraw is ignored.
											if(null != showingBonjourParticipantsList.GetParticipant(partUsername))
											{
												final Participant part = showingBonjourParticipantsList.GetParticipant(partUsername);
												
												// Each tap builds a new TCP client to the
												// participant's URL and replaces the one stored
												// before.
												part.SetClient(new RenbeViaTCPClient(part.GetURL(), MainActivity.this));
												new Thread(new Runnable()
												{
													@Override
													public void run()
													{
														// A failed connection check removes the participant
														// from the Bonjour lists, but the socket check below
														// still decides whether the request is sent.
														if(!Utils.CheckParticipantConnection(part.GetClient()))
														{	
															Utils.RemoveParticipantFromBonjour(part, MainActivity.this);
														}
												
														if(null != part.GetClient().GetSocket())
														{
															RenbeViaCommandWrapper command=new RenbeViaCommandWrapper();
															command.CreateWatchStartCommandJSONBody(GetPrefs().GetLocalUserID(), part.GetUserId());
															
															// A nonzero result from SendStringMessage counts as
															// a failed send: the client thread is stopped and
															// the participant is removed.
															if(0 != part.GetClient().SendStringMessage(command.PrepareTextCommand(), 0))
															{
																part.GetClient().StopThread();
																Utils.RemoveParticipantFromBonjour(part, MainActivity.this);
															}
														}													
													}
												}).start();
											}
										}
										
									});
								}
								catch(Exception e)
								{}
							
								modelView.GetCreatedView().setPadding(0, 0, 0, 0);
								inScrollLayout.addView(modelView.GetCreatedView());					
							}
						}
					}
					catch(Exception e)
					{}
					
					scrolledBonjourShowingParticipantsView.addView(inScrollLayout);
					scrolledBonjourShowingParticipantsView.postInvalidate();
				}
			});
			
			try
			{
				Thread.currentThread().sleep(1 * 1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	// Rebuilds the list of showing participants once a second while the update flag is set;
	// redrawing is suspended while a participant popup menu is open.
	private void UpdateServerShowingUsersQueueOnScreen() {
		while (keepServerParticipantsUpdateThread) {
			if (isPopUpMenuShown) {
				try {
					Thread.sleep(20L);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
			}
			handle.post(new Runnable() {
				@Override
				public void run() {
					int width = screenWidth - 40;
					int height = (screenHeight - contentViewHeight) * 50 / 100 / 5;
					scrolledServerShowingParticipantsView.removeAllViews();
					LinearLayout inScrollLayout = new LinearLayout(MainActivity.this);
					inScrollLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					inScrollLayout.setOrientation(LinearLayout.VERTICAL);
					try {
						for (int cnt = 0; cnt < showingServerParticipantsList.GetListLength(); cnt++) {
							if (showingServerParticipantsList.GetParticipant(cnt) != null) {
								// A showing user is removed from the pending list, as in the
								// online loop.
								pendingServerParticipantsList.RemoveParticipant(showingServerParticipantsList.GetParticipant(cnt));
								final UIModelViewSettings modelView = new UIModelViewSettings(MainActivity.this,
										R.layout.participant_view, R.id.participantImage, R.id.participantImageGeo,
										R.id.participantName, R.id.participantStatus, R.id.imageViewParticipantBlocked,
										R.id.participantImageSettings);
								// The avatar is replaced by a square of the row height holding
								// blinking_animation, started again on every rebuild, so showing
								// users get an animated picture instead of their own avatar.
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
								params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
								params.addRule(RelativeLayout.CENTER_IN_PARENT);
								modelView.GetAvatarView().setLayoutParams(params);
								modelView.GetAvatarView().setImageResource(R.drawable.blinking_animation);
								((AnimationDrawable) modelView.GetAvatarView().getDrawable()).start();
								modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(userSettingsMenu,
										width * 7 / 100, height * 54 / 100, false));
								modelView.SetTextStatus(getResources().getString(R.string.status_showing));
								modelView.GetTextStatus().setTextColor(Color.rgb(88, 138, 18));
								modelView.GetNameTextView().setTextColor(Color.rgb(88, 138, 18));
								modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox,
										width * 7 / 100, width * 7 / 100, false));
								modelView.GetCheckBoxView().setVisibility(View.INVISIBLE);
								modelView.GetThreeDotsView().setVisibility(View.INVISIBLE);
								modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIcon,
										width * 7 / 100, width * 7 / 100, false));
								if (showingServerParticipantsList.GetParticipant(cnt).GetUserType() == 0) {
									modelView.GetLocationView().setVisibility(View.VISIBLE);
								} else {
									modelView.GetLocationView().setVisibility(View.INVISIBLE);
								}
								final String partUsername = showingServerParticipantsList.GetParticipant(cnt).GetUserName();
								final String partId = showingServerParticipantsList.GetParticipant(cnt).GetUserId();
								modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener() {
									@Override
									@SuppressLint("NewApi")
									public void onClick(View v) {
										participantToHandleOnTouch = showingServerParticipantsList.GetParticipant(partUsername);
										PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
										if (participantToHandleOnTouch != null) {
											popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
											isPopUpMenuShown = true;
											popup.show();
											popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
												@Override
												public void onDismiss(PopupMenu menu) {
													ResetIsPopUpMenuShown();
												}
											});
										}
									}
								});
								if (20 > showingServerParticipantsList.GetParticipant(cnt).GetUserName().length()) {
									modelView.SetText(showingServerParticipantsList.GetParticipant(cnt).GetUserName());
								} else {
									modelView.SetText(showingServerParticipantsList.GetParticipant(cnt).GetUserName().substring(0, 20) + "...");
								}
								// A row tap opens the viewer when none is open, then always stores
								// the watched id and sets the watching right and viewing mode; for
								// users other than type 2 it also sends at most one watch-start
								// request per user id.
								modelView.GetCreatedView().setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										FlurryAgent.onEvent(getResources().getString(R.string.flurry_showing_server_participant));
										if (showingServerParticipantsList.GetParticipant(partUsername) != null) {
											// Only the viewer opening depends on this check; the
											// settings after it apply on every tap.
											if (GetViewPictureController() == null) {
												int isWatchingFromChannel = 0;
												// participants of type 2 are watched through a channel on the picture server
												if (2 == showingServerParticipantsList.GetParticipant(partUsername).GetUserType()) {
													// Type 2 users are reached through a channel on the
													// picture server, at the SVCDD address and port
													// stored in preferences.
													final String ip = GetPrefs().GetSVCDDAddress();
													final int port = GetPrefs().GetSVCDDPort();
													final String host = showingServerParticipantsList.GetParticipant(partUsername).GetHost();
													// This Runnable is posted to the UI thread, so the
													// connection retries below sleep there for at most 3
													// x 50 ms.
													handle.post(new Runnable() {
														@Override
														public void run() {
															InitPictureControllerConnection(ip, port);
															// Checks the picture connection up to three times,
															// 50 ms apart; for example, a connection that is
															// ready at the second check ends the loop after one
															// sleep.
															for (int retryCnt = 0; !Utils.CheckPictureConnection(GetPictureController())
																	&& 3 != retryCnt; retryCnt++) {
																try {
																	Thread.sleep(50L);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}
															// Only with a live picture connection does the app
															// register as a watcher of the channel host and ask
															// for that channel's picture count; the viewer opens
															// in either case with the channel flag set to 1.
															if (Utils.CheckPictureConnection(GetPictureController())) {
																RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																command.CreateRegisterWatcherChannelCommandJSONBody(GetPrefs().GetLocalUserID(),
																		host);
																GetPictureController().SendStringMessage(command.PrepareTextCommand(), 0);
																RenbeViaCommandWrapper pictureCountCommand = new RenbeViaCommandWrapper();
																pictureCountCommand.CreateNumberOfPicturesCommandJSONBody(host);
																SetCommandOnMain(pictureCountCommand);
																GetPictureController().SendStringMessage(pictureCountCommand.PrepareTextCommand(), 0);
															}
															SetViewPictureController(ViewPictureController.show(MainActivity.this,
																	getResources().getString(R.string.dialogue_caption_watching), 0,
																	0, 0.0F, 0, 1,
																	host));
														}
													});
												} else {
													SetViewPictureController(ViewPictureController.show(MainActivity.this,
															getResources().getString(R.string.dialogue_caption_watching), 0, 0, 0.0F,
															0, isWatchingFromChannel,
															showingServerParticipantsList.GetParticipant(partUsername).GetHost()));
												}
											}
											GetPrefs().SetWatchFromIDValue(partId);
											SetWatchingRight(true);
											SetViewingMode(true);
											final Participant part = showingServerParticipantsList.GetParticipant(partUsername);
											// A watch-start request goes to the server at most
											// once per user id, tracked in sentWatchRequests. It
											// is never sent for type 2 participants, which are
											// handled through the channel instead.
											if (2 != showingServerParticipantsList.GetParticipant(partUsername).GetUserType()
													&& !sentWatchRequests.contains(part.GetUserId())
													&& 2 != part.GetUserType()) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														// The request goes out only with a live server
														// connection and a signed-in user; otherwise nothing
														// is recorded, and a later tap tries again.
														if (Utils.CheckServerConnection(serverController) && IsUserLogged()) {
															RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
															command.CreateWatchStartCommandJSONBody(GetPrefs().GetLocalUserID(), part.GetUserId());
															SetCommandOnMain(command);
															serverController.SendStringMessage(command.PrepareTextCommand(), 0);
															GetCommandOnMain().SetSent(true);
															// The id is recorded after sending, so later taps do
															// not repeat the request.
															sentWatchRequests.add(part.GetUserId());
														}
													}
												}).start();
											}
										}
									}
								});
								modelView.GetCreatedView().setPadding(0, 0, 0, 0);
								inScrollLayout.addView(modelView.GetCreatedView());
							}
						}
					} catch (Exception e1) {}
					scrolledServerShowingParticipantsView.addView(inScrollLayout);
					scrolledServerShowingParticipantsView.postInvalidate();
				}
			});
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// Redraws the pending server participants list once a second while the update flag is set,
	// pausing while a popup menu is open
	private void UpdateServerPendingUsersQueueOnScreen()
	{
		// Unlike the other loops there is no continue: the popup check and the rebuild are the two
		// branches of one if, and only the rebuild branch sleeps a full second.
		while(keepServerParticipantsUpdateThread)
		{
			if(isPopUpMenuShown)
			{
				try 
				{
					Thread.currentThread().sleep(20);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}

			}
			else
			{
				handle.post(new Runnable()
				{
					@Override
					public void run() 
					{		
						final int width = screenWidth - 40;
						// Sets the relative sizes of the created View that represent a participant
						int visibleWindowHeight = screenHeight - contentViewHeight;
						// For example, 1920 - 210 = 1710 visible px, half of that (855 px) for the
						// list, and 171 px per row.
						int topViewHeight = visibleWindowHeight * 50 / 100;
						int singleSquareHeight = topViewHeight / 5;

						scrolledServerPendingParticipantsView.removeAllViews();

						// Sets the size of the inner layout of the scroll view
						LinearLayout inScrollLayout = new LinearLayout(MainActivity.this);							
						inScrollLayout.setLayoutParams(new ViewGroup.LayoutParams
								(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT
										));

						// Sets the orientation of the inner layout of the scroll view
						inScrollLayout.setOrientation(LinearLayout.VERTICAL); 

						try
						{				
							for(int cnt = 0; cnt < pendingServerParticipantsList.GetListLength(); cnt++)
							{
								if(pendingServerParticipantsList.GetParticipant(cnt) != null)
								{
									long timePassedSinceLastSeen = System.currentTimeMillis() - pendingServerParticipantsList.GetParticipant(cnt).GetAppearedOn();
									// 40 minutes is 2,400,000 ms; older pending users are removed
									// from the list instead of being drawn.
									if(timePassedSinceLastSeen > 40 * 60 * 1000) //longer than 40 minutes
									{
										pendingServerParticipantsList.RemoveParticipant(pendingServerParticipantsList.GetParticipant(cnt));
										cnt = 0; // restart the scan since an item got removed
									}
									else
									{				
										final UIModelViewSettings modelView = new UIModelViewSettings(MainActivity.this,
												R.layout.participant_view,
												R.id.participantImage,
												R.id.participantImageGeo,
												R.id.participantName,
												R.id.participantStatus,
												R.id.imageViewParticipantBlocked,
												R.id.participantImageSettings);
										if(pendingServerParticipantsList.GetParticipant(cnt).GetBlockedStatus() == 0)
											modelView.SetIsCheckBoxSelected(true);
										else
											modelView.SetIsCheckBoxSelected(false);
										
										modelView.SetImageBitmap(Bitmap.createScaledBitmap(pendingServerParticipantsList.GetParticipant(cnt).GetAvatar(), singleSquareHeight, singleSquareHeight, false));	
										// Pending rows use the grey pending menu icon, the pending
										// eye icons and grey text, so they stand apart from online
										// rows.
										modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(pendingIconGrey, width * 8 / 100, singleSquareHeight * 55 / 100, false));	
										modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIconBlue, width * 8 / 100, width * 8 / 100, false));		
										modelView.GetLocationView().setVisibility(View.INVISIBLE);

										if(255 == pendingServerParticipantsList.GetParticipant(cnt).GetBlockedStatus())
											modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBoxPending, width * 7 / 100 , width * 7 / 100, false));		
										else
											modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBoxPending, width * 7 / 100 , width * 7 / 100, false));		

										modelView.GetNameTextView().setTextColor(Color.rgb(188, 194, 181));
										modelView.GetTextStatus().setTextColor(Color.rgb(188, 194, 181));

										final String partUsername = pendingServerParticipantsList.GetParticipant(cnt).GetUserName();
										final String partId = pendingServerParticipantsList.GetParticipant(cnt).GetUserId();

										// The eye area toggles the status between 255 and 0 and
										// swaps the pending eye icons; no command is sent to the
										// server from here.
										modelView.GetRelativeLayoutEye().setOnClickListener(new View.OnClickListener() {

											public void onClick(View arg0)
											{			
												participantToHandleOnTouch = pendingServerParticipantsList.GetParticipant(partUsername);
												if(participantToHandleOnTouch == null)
													return;
												if(255 == participantToHandleOnTouch.GetBlockedStatus())
												{
													modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBoxPending, width * 7 / 100, width * 7 / 100, false));	
													participantToHandleOnTouch.SetBlockedStatus(0);
													pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
												}
												else
												{
													modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBoxPending, width * 7 / 100, width * 7 / 100, false));
													participantToHandleOnTouch.SetBlockedStatus(255);
													pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
												}
											}
										});

										modelView.GetCheckBoxView().setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {

												participantToHandleOnTouch = pendingServerParticipantsList.GetParticipant(partUsername);
												if(participantToHandleOnTouch == null)
													return;
												if(255 == participantToHandleOnTouch.GetBlockedStatus())
												{
													modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBoxPending , width * 7 / 100, width * 7 / 100, false));		
													participantToHandleOnTouch.SetBlockedStatus(0);
													pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
												}
												else
												{
													modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBoxPending, width * 7 / 100 , width * 7 / 100, false));		
													participantToHandleOnTouch.SetBlockedStatus(255);
													pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
												}
											}
										});


										modelView.SetTextStatus(getResources().getString(R.string.status_pending));
										modelView.GetNameTextView().setTextColor(Color.rgb(188, 194, 181));
										modelView.GetTextStatus().setTextColor(Color.rgb(188, 194, 181));

										// The menu for a pending row shows only
										// remove-from-pending-list and send-invitation.
										modelView.GetRelativeLayoutDots().setOnClickListener(new View.OnClickListener() {
											public void onClick(final View v) 
											{
												participantToHandleOnTouch = pendingServerParticipantsList.GetParticipant(partUsername);

												PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
												if(participantToHandleOnTouch != null)
												{
													popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());

													popup.getMenu().findItem(R.id.menu_block).setVisible(false);
													popup.getMenu().findItem(R.id.menu_unblock).setVisible(false);
													popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);

													popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(true);
													popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(true);
													popup.getMenu().findItem(R.id.menu_send_notification).setVisible(false);

													isPopUpMenuShown = true;
													popup.show();

													popup.setOnDismissListener(new PopupMenu.OnDismissListener() 
													{
														@Override
														public void onDismiss(PopupMenu menu) 
														{
															ResetIsPopUpMenuShown();
														}
													});

													popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
														public boolean onMenuItemClick(MenuItem item)
														{
															if(item.getTitle().equals(getResources().getString(R.string.menu_block)))
															{
																if(participantToHandleOnTouch.GetBlockedStatus() == 0) // status unblocked
																{					
																	participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
																	participantToHandleOnTouch.SetBlockedStatus(255); // status blocked
																	pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																	pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
																	GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());

																	// if the participant is a server one then send a command
																	if(1 == participantToHandleOnTouch.GetUserType())
																	{
																		new Thread(new Runnable(){
																			public void run() 
																			{
																				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																				command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
																				SetCommandOnMain(command);
																				serverController.SendStringMessage(command.PrepareTextCommand(),0);
																				GetCommandOnMain().SetSent(true);
																			}
																		}).start();
																	}
																}
																isPopUpMenuShown = false;
																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
															{
																if(255 == participantToHandleOnTouch.GetBlockedStatus()) // status blocked
																{				
																	participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
																	participantToHandleOnTouch.SetBlockedStatus(0); //status unblocked
																	pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																	pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
																	GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());

																	// if the participant is a server one then send a command
																	if(1 == participantToHandleOnTouch.GetUserType())
																	{
																		new Thread(new Runnable(){
																			public void run() 
																			{
																				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																				command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
																				SetCommandOnMain(command);
																				serverController.SendStringMessage(command.PrepareTextCommand(),0);
																				GetCommandOnMain().SetSent(true);
																			}
																		}).start();
																	}
																}
																isPopUpMenuShown = false;
																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_remove_from_pending_list)) )                              
															{
																// Removes the user from the on-screen list and from
																// the stored pending-users JSON, keeping every entry
																// whose id differs without regard to case; for
																// example, stored ids A, B and C with B removed
																// leave A and C.
																pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																try
																{
																	AppPreferences prefs = new AppPreferences(getApplicationContext());

																	JSONArray storedPendingUsers = new JSONArray(prefs.GetPendingUsers());
																	JSONArray remainingPendingUsers = new JSONArray();

																	for(int cnt = 0; cnt < storedPendingUsers.length(); cnt++)
																	{
																		JSONObject obj = storedPendingUsers.getJSONObject(cnt);
																		if(!obj.getString("id").equalsIgnoreCase(participantToHandleOnTouch.GetUserId()))
																			remainingPendingUsers.put(obj);
																	}
																	// The list is read through a new AppPreferences but
																	// written through the activity's prefs; onPause
																	// later writes the whole current pending list again.
																	MainActivity.this.prefs.SetPendingUsers(remainingPendingUsers.toString());	
																	MainActivity.this.prefs.SaveSettings();
																}
																catch (JSONException e)
																{
																	e.printStackTrace();
																}

																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_send_invitation)) )                              
															{
																// Only user ids of exactly 32 characters get an
																// invitation command; any other id just has its
																// timestamp renewed.
																if(32 == participantToHandleOnTouch.GetUserId().length())
																{
																	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();

																	command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId(), "", GetPrefs().GetLocalUserName(), getResources().getString(R.string.notification_message_friend_wants_to_show));
																	SetCommandOnMain(command);
																	GetServerController().SendStringMessage(command.PrepareTextCommand(),0);
																	GetCommandOnMain().SetSent(true);
																}
																pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																// Resetting AppearedOn to now restarts the 40-minute
																// expiry that the redraw above checks.
																participantToHandleOnTouch.SetAppearedOn(System.currentTimeMillis());
																pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);

																return true;
															}

															return false;
														}
													});
												}
											}
										});

										// The dots image opens the same pending menu; the
										// invitation text sent from here is prefixed with the
										// local user name and ": ".
										modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener() {
											@SuppressLint("NewApi")
											public void onClick(final View v) 
											{
												participantToHandleOnTouch = pendingServerParticipantsList.GetParticipant(partUsername);

												PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
												if(participantToHandleOnTouch != null)
												{
													popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());

													popup.getMenu().findItem(R.id.menu_block).setVisible(false);
													popup.getMenu().findItem(R.id.menu_unblock).setVisible(false);
													popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);

													popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(true);
													popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(true);
													popup.getMenu().findItem(R.id.menu_send_notification).setVisible(false);

													isPopUpMenuShown = true;
													popup.show();

													popup.setOnDismissListener(new PopupMenu.OnDismissListener() 
													{
														@Override
														public void onDismiss(PopupMenu menu) 
														{
															ResetIsPopUpMenuShown();
														}
													});

													popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
														public boolean onMenuItemClick(MenuItem item)
														{
															if(item.getTitle().equals(getResources().getString(R.string.menu_block)))
															{
																if(participantToHandleOnTouch.GetBlockedStatus() == 0) // status unblocked
																{					
																	participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
																	participantToHandleOnTouch.SetBlockedStatus(255); // status blocked
																	pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																	pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
																	GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());

																	// if the participant is a server one then send a command
																	if(1 == participantToHandleOnTouch.GetUserType())
																	{
																		new Thread(new Runnable(){
																			public void run() 
																			{
																				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																				command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
																				SetCommandOnMain(command);
																				serverController.SendStringMessage(command.PrepareTextCommand(),0);
																				GetCommandOnMain().SetSent(true);
																			}
																		}).start();
																	}
																}
																isPopUpMenuShown = false;
																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
															{
																if(255 == participantToHandleOnTouch.GetBlockedStatus()) // status blocked
																{				
																	participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
																	participantToHandleOnTouch.SetBlockedStatus(0); //status unblocked
																	pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																	pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
																	GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());

																	// if the participant is a server one then send a command
																	if(1 == participantToHandleOnTouch.GetUserType())
																	{
																		new Thread(new Runnable(){
																			public void run() 
																			{
																				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																				command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
																				SetCommandOnMain(command);
																				serverController.SendStringMessage(command.PrepareTextCommand(),0);
																				GetCommandOnMain().SetSent(true);
																			}
																		}).start();
																	}
																}
																isPopUpMenuShown = false;
																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_remove_from_pending_list)) )                              
															{
																pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																try
																{
																	AppPreferences prefs = new AppPreferences(getApplicationContext());

																	JSONArray storedPendingUsers = new JSONArray(prefs.GetPendingUsers());
																	JSONArray remainingPendingUsers = new JSONArray();

																	for(int cnt = 0; cnt < storedPendingUsers.length(); cnt++)
																	{
																		JSONObject obj = storedPendingUsers.getJSONObject(cnt);
																		if(!obj.getString("id").equalsIgnoreCase(participantToHandleOnTouch.GetUserId()))
																			remainingPendingUsers.put(obj);
																	}
																	MainActivity.this.prefs.SetPendingUsers(remainingPendingUsers.toString());	
																	MainActivity.this.prefs.SaveSettings();
																}
																catch (JSONException e)
																{
																	e.printStackTrace();
																}

																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_send_invitation)) )                              
															{
																if(32 == participantToHandleOnTouch.GetUserId().length())
																{
																	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();

																	command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId(), "", GetPrefs().GetLocalUserName(), GetPrefs().GetLocalUserName() + ": " +getResources().getString(R.string.notification_message_friend_wants_to_show));
																	SetCommandOnMain(command);
																	GetServerController().SendStringMessage(command.PrepareTextCommand(),0);
																	GetCommandOnMain().SetSent(true);
																}
																pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																participantToHandleOnTouch.SetAppearedOn(System.currentTimeMillis());
																pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);

																return true;
															}

															return false;
														}
													});
												} 
											}
										});


										if(20 > pendingServerParticipantsList.GetParticipant(cnt).GetUserName().length())
											modelView.SetText(pendingServerParticipantsList.GetParticipant(cnt).GetUserName());
										else
											modelView.SetText(pendingServerParticipantsList.GetParticipant(cnt).GetUserName().substring(0, 20) + "...");

										// Tapping a row opens the picture viewer only when no
										// viewer is already open and the participant is still in
										// the list. User type 2 is treated as a channel and passes
										// 1 as isWatchingFromChannel.
										modelView.GetCreatedView().setOnClickListener( new View.OnClickListener() {                   
											public void onClick(View v)
											{
												FlurryAgent.onEvent(getResources().getString(R.string.flurry_online_server_participant)); //add Flurry Event
												if(GetViewPictureController() == null && pendingServerParticipantsList.GetParticipant(partUsername) != null)
												{
													int isWatchingFromChannel = 0;
													if(2 == pendingServerParticipantsList.GetParticipant(partUsername).GetUserType()) // if it is a channel
														isWatchingFromChannel = 1;

													SetViewPictureController(ViewPictureController.show(MainActivity.this, getResources().getString(R.string.dialogue_caption_watching), 0, 0, 0.0f, 0, isWatchingFromChannel, pendingServerParticipantsList.GetParticipant(partUsername).GetHost())); 
													GetPrefs().SetWatchFromIDValue(partId);
													SetWatchingRight(true); //granted
													SetViewingMode(true);
												}
											}
										});	

										modelView.GetCreatedView().setPadding(0, 0, 0, 0);
										inScrollLayout.addView(modelView.GetCreatedView());				        		    			
									}
								}
							}
						}
						catch(Exception e)
						{                      
						}
						scrolledServerPendingParticipantsView.addView(inScrollLayout);
						scrolledServerPendingParticipantsView.postInvalidate();  
					}
				});

				try 
				{
					Thread.currentThread().sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}	
		}
	}

	/**
	 * Runs on its own thread started by onResume or ReconnectServer. Whenever users wait in
	 * pendingToNotifyParticipantsList and the user is signed in, it sends each of them a waiting
	 * notification three times, 10 s apart, and then empties that list.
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
				// Three rounds 10 s apart take 30 s; entries added to the list during that time
				// are notified in the remaining rounds and then cleared with the rest.
				for (int extCnt = 0; extCnt < 3; extCnt++)
				{
					for (int cnt = 0; cnt < pendingToNotifyParticipantsList.GetListLength(); cnt++)
					{
						Participant part = pendingToNotifyParticipantsList.GetParticipant(cnt);
						// Only ids of at least 32 characters are notified; shorter ids are skipped
						// in every round.
						if (32 <= part.GetUserId().length())
						{
							RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
							command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), part.GetUserId(), "",
									GetPrefs().GetLocalUserName(),
									GetPrefs().GetLocalUserName() + ": " + getResources().getString(R.string.notification_message_waiting));
							SetCommandOnMain(command);
							GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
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
				pendingToNotifyParticipantsList.RemoveAllParticipants();
			} else
			{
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
	
	/**
	 * Prepares the state the rest of the file relies on: preferences, screen metrics, views,
	 * participant lists, the Handler and the slot files all exist before onResume posts the redraw
	 * loops.
	 */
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
		
		// Fills displayMetrics with the default display's size in pixels and its densities.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		FlurryAgent.setLogEnabled(false);
		// init Flurry
		FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));
		
		screenDensity = displayMetrics.density;
		// Set some important screen parameters
		screenWidth = displayMetrics.widthPixels;
		// Passes the screen width to FileBrowserDialog through a static setter before any browser
		// is created.
		FileBrowserDialog.setWidth(screenWidth);
		screenHeight = displayMetrics.heightPixels;
		mWidthDPI = displayMetrics.xdpi;
		mHeightDPI = displayMetrics.ydpi;
		orientation = getResources().getConfiguration().orientation;
		// Determine status bar height
		Rect        visibleFrame = new Rect();
		Window      window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// The top of the visible frame is taken as the status bar height;
		// screenHeightWithoutStatusbar is derived from it, for example 1920 minus 75 gives 1845.
		statusBarHeight = visibleFrame.top;
		screenHeightWithoutStatusbar = screenHeight - statusBarHeight;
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
		// Touches on the participants area act only while all three server lists are empty: a
		// press in the upper half opens the phonebook, and one in the lower half opens the
		// presentation dialog. Otherwise the touch is passed on.
		participantInnerLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				//Check if any user was registered
				int showers = GetServerShowingParticipantsList().GetListLength();
				int online = GetServerOnlineParticipantsList().GetListLength();
				int pending = GetServerPendingParticipantsList().GetListLength();
				boolean usersRegistered = (0 != showers) || (0 != online) || (0 != pending);
				
				if (e.getAction() == MotionEvent.ACTION_DOWN && !usersRegistered)
				{
			        // For example, in an 855 px tall area a press at y = 300 falls in the upper
			        // half, below 427.
			        int y = (int)e.getY();
					// Determine if we touched on the upper or lower portion of the view
					if (y < participantInnerLayout.getHeight() / 2)
					{
						// If the phonebook dialogue was not shown already
						if (!isPhonebookDialogShown)
						{
							// Click on the upper half of the view
							// Show the phonebook dialog
							friendsController = PhoneBookController.show(
									MainActivity.this,
									getResources().getString(R.string.dialogue_caption_phonebook));
							isPhonebookDialogShown = true;
						}
					} else
					{
						// Click on the lower half of the view
						// Show presentation dialog
						if (!isPresentationDialogShown)
						{
							isPresentationDialogShown = true;
							presentationDialog = new PresentationDialog(context, screenWidth);
					        presentationDialog.setCanceledOnTouchOutside(true);
							presentationDialog.show();
						}
					}
					return true;
				} else
				{
					return false;
				}
			}
		});
		// Add view showing albums lists
		albumsInnerLayout.addView(albumsList);

		// The lists must exist before onResume and the touch listener above read their lengths.
		onlineBonjourParticipantsList  = new ParticipantListOnline();
		showingBonjourParticipantsList = new ParticipantListShowing();
		blockedBonjourParticipantsList   = new ParticipantListBlocked();
		onlineServerParticipantsList = new ParticipantListOnline();
		showingServerParticipantsList = new ParticipantListShowing();
		pendingServerParticipantsList = new ParticipantListPending();
		pendingToNotifyParticipantsList = new ParticipantListPending();
		allParticipantsList = new AllParticipantsList();
		
		// Created on the UI thread, which binds it to the main looper for every later post.
		handle = new Handler();

		pictureSlot1 = new File(getFilesDir(), "pcSlot1.jpeg");
		pictureSlot2 = new File(getFilesDir(), "pcSlot2.jpeg");
		pictureSlot3 = new File(getFilesDir(), "pcSlot3.jpeg");

		// One second later, on the UI thread, draws the album strip and stores the device id and
		// name in preferences.
		handle.postDelayed(new Runnable() {
            @Override
            public void run() {
            	RefreshAlbumViews();
				GetPrefs().SetLocalDeviceID(Utils.GetPhoneIdentifier(MainActivity.this));
				GetPrefs().SetLocalDeviceName(Utils.GetPhoneName(MainActivity.this));
				GetPrefs().SaveSettings();
            }
		}, 1000);
		
		// samples must be filled before RefreshAlbumViews or UpdateCurrentPictureBuffer look up a
		// bundled file name, and the image loader must be set up before its memory cache is read.
		new Thread(new Runnable() {
            @Override
            public void run() {
				initSamplesHashMap();
                // Initialize image loader configuration
                initImageLoader(getApplicationContext());
            }
        }).start();
	}

	/**
	 * Decodes the row icons used by every redraw loop, opens the Branch referral session, starts
	 * Flurry and, when location is available, a GPS listener; then reads back the blocked-geo
	 * users that onPause saved.
	 */
	@Override
	protected void onStart()
	{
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
    
        // When the referral carries sid, rid and s, a friend-name dialog opens once per session
        // flag; if any value is empty, a corrupted-data alert appears instead.
        branch.initSession(new Branch.BranchReferralInitListener() {
				@Override
				public void onInitFinished(JSONObject referringParams, BranchError error) {
				if (error == null) {
					try {
						// getString throws JSONException for a missing key, which is only logged,
						// so no dialog appears.
						final String senderId = referringParams.getString("sid");
						final String friendId = referringParams.getString("rid");
						final String friendName = referringParams.getString("s");
						handle.post(new Runnable()
						{
							public void run() {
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
							    						// OK ends the app's process outright; Cancel leaves
							    						// it running.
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
											// Marking the request as processed in preferences
											// keeps the intent-URI path in the login thread from
											// opening the dialog again.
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
				// The same Runnable runs on the first fix and on every update; each run posts its
				// work to the UI thread.
				Runnable onLocationFix = new Runnable() {
				    @Override
				    public void run() {
				    	handle.post(new Runnable()
				    	{
				            @Override
				            public void run()
				            {
				            	// The counter is raised first, so the first branch runs only while
				            	// latitude or longitude still holds -200 and reads the location.
				            	// The next run saves it to preferences, stops updates, and sends
				            	// it to the server once per session.
				            	gpsApproachesCnt++;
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
			    		            GetPrefs().SetLongitude((float)longitude);
			    		            GetPrefs().SetLatitude((float)latitude);
			    		            GetPrefs().SaveSettings();
			    		            
			    		            // Sent only with a live server connection, a signed-in user
			    		            // and no coordinates sent yet; isCoordinatesSent is set even
			    		            // when CheckNextCommandGoodToSend refuses, so later fixes do
			    		            // not retry.
			    		            if (Utils.CheckServerConnection(serverController)
			    			    			&& !isCoordinatesSent
			    			    			&& IsUserLogged())
			    			    	{
			    		            	// Geo location information sending through server commands
			    			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
			    			    		command.CreateGeoLocationCommandJSONBody(GetPrefs().GetLocalUserID(), 
			    			                    GetPrefs().GetLongitude(), GetPrefs().GetLatitude());
			    			    		if (Utils.CheckNextCommandGoodToSend(MainActivity.this))
			    			    		{
			    			    			SetCommandOnMain(command);
			    			    			serverController.SendStringMessage(
			    			    					command.PrepareTextCommand(), 0);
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
				mMyGPSLocation.runOnFirstFix(onLocationFix);
				mMyGPSLocation.runOnLocationUpdate(onLocationFix);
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
	
	/**
	 * Opens the file browser with the current orientation, pixel densities and screen size unless
	 * one is already open; the dialog clears the flag through ResetIsFileBrowserShown when it
	 * closes.
	 */
	public void openFileBrowser ()
	{
		if (!isFileBrowserShown)
		{
			fileBrowserDialog = new FileBrowserDialog(context,
					orientation,
					mWidthDPI,
					mHeightDPI,
					screenWidth,
					screenHeight);
			
			// Set up the title for the dialog
			fileBrowserDialog.setTitle(
				getResources().getString(
					R.string.dialogue_caption_file_brawser));
			//Display dialogue with listed files
			fileBrowserDialog.show();
			isFileBrowserShown = true;
		}
	}

	/**
	 * Runs after onCreate and onStart: it registers the activity with Utils and lays out the
	 * portrait UI when the activity starts in portrait.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		Utils.setActivityContext(context);
				
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			// If portrait mode
			drawPortraitUI();
	}

	/**
	 * Records which dialog was open so it can be restored after rotation; the select-pictures
	 * dialog takes precedence over the file browser, and the file browser over the picture list.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		// Preserve some variables of the dialogues which have to persist after rotation
		if (isSelectPicturesForAlbumShown)
		{
			bundle.putString(DIALOG_DISPLAYED, "selectPicturesDialog");
			// The browser's current directory is preferred; directoryOpenedForReview is used when
			// the browser has none.
			if (null != fileBrowserDialog.getCurDirReviewed())
				bundle.putString(SELECTED_PICS_FOR_ALBUM_DIR, fileBrowserDialog.getCurDirReviewed());
			else
				bundle.putString(SELECTED_PICS_FOR_ALBUM_DIR, directoryOpenedForReview);
		// The file browser being shown
		} else if (isFileBrowserShown)
		{
			bundle.putString(DIALOG_DISPLAYED, "fileBrowser");
		// The list of pictures dialog being shown
		} else if (isListPicturesControllerShown)
		{
			bundle.putString(DIALOG_DISPLAYED, "listPicturesController");
			bundle.putString(DISPLAYED_ALBUM_NAME, lastOpenedAlbumName);
		} else
		{
			bundle.putString(DIALOG_DISPLAYED, "none");
		}
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Sizes the portrait layout as shares of the space below the content top: participants header
	 * 10%, participant list 50%, albums header 10% and album strip 30%, each 40 px narrower than
	 * the screen with 20 px margins.
	 */
	@SuppressLint("RtlHardcoded")
	public void drawPortraitUI()
	{
		RelativeLayout.LayoutParams participantsTextParams;
		
		getWindowManager()
		.getDefaultDisplay()
		.getMetrics(displayMetrics);
		
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
		
		// The status bar and content top are read on a later pass of the UI thread, so the sizes
		// below use contentViewHeight from before; on the first call it is still 0, and the shares
		// are of the full screen height.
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
		// The third constructor argument is the layout weight: 10 here, 40 for the list, and 10
		// and 30 for the two album parts.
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
		
		// The bitmap is 150 dp wide in pixels, and its height keeps the icon box's height-to-width
		// ratio; for example, density 3 gives 450 px wide, and a 176 x 171 px box gives about 437
		// px high.
		float pictureWidth = ADD_FRIENDS_ICON_WIDTH_DP * screenDensity;
		float heightWidthRatio = (float)imageParams.height/(float)imageParams.width;
		float pictureHeight = heightWidthRatio * pictureWidth;
		
		addFriendsBitmap = BitmapFactory.decodeResource
				(getResources(), R.drawable.ic_add_friend_blue);
		addFriendsBitmapScaled = Bitmap.createScaledBitmap
				(addFriendsBitmap, (int)pictureWidth , (int)pictureHeight, false);
		imageAddFriendsIcon.setImageBitmap(addFriendsBitmapScaled);
		
		// Opens the phonebook dialog unless it is already shown, and logs a Flurry event either
		// way.
		imageAddFriendsIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FlurryAgent.onEvent
						(MainActivity.this.getResources().getString(R.string.flurry_add_participant_icon));
				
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
		
		participantsTextParams = new RelativeLayout.LayoutParams
				(((screenWidth - 40) *  80 / 100), layoutParticipantsParams.height);
		participantsText.setLayoutParams(participantsTextParams);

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

		// Tapping the Albums label, when no picture list is open, does one of two things. With no
		// server users online it offers to open the phonebook; otherwise it records the show-mode
		// start time and opens the first stored album, but only when that album is named Camera.
		albumsText.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if(isListPicturesControllerShown == false)
				{
					if(onlineServerParticipantsList.GetListLength() == 0)
					{
							handle.post(new Runnable()
							{
								@Override
								public void run() 
								{

									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

									alertDialogBuilder.setTitle
											(MainActivity.this.getResources().getString(R.string.dialogue_caption_invite_friend));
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
						// Stores the current time as the show-mode start; the follow-up checks in
						// onResume and ReconnectServer treat a nonzero value together with an open
						// send controller as a session to restore.
						GetPrefs().SetMovedInShowMode(System.currentTimeMillis());
						GetPrefs().SaveSettings();
								
						
						try 
						{
							JSONObject albumsObject = new JSONObject
									(prefs.GetAlbums());
							JSONArray jsonArrayAlbums = albumsObject.optJSONArray("Albums");
							
							// only the first album is looked at
							for (int i=0; i<jsonArrayAlbums.length(); i++)
							{
								
								ArrayList<String> images = new ArrayList<String>();
								
								JSONObject subAlbumObject = jsonArrayAlbums.getJSONObject(i);
								String albumName = subAlbumObject.optString("AlbumName");
								JSONArray paths = subAlbumObject.getJSONArray("Images");
	
								for(int k = 0; k < paths.length(); k++)
								{
									JSONObject innerObject = paths.getJSONObject(k);
									String imagePath = 
											innerObject.optString("path");

									// Paths that no longer exist on the device are left out of the
									// list.
									if(prefs.CheckIfPictureExists(imagePath) == true)
									{	
									images.add(imagePath);
									}
								}
								
	
								if(albumName.equals("Camera"))
								{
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

	
	/**
	 * Only orientation changes are handled here; any other configuration change just reaches the
	 * superclass.
	 */
	@SuppressLint("NewApi")
	@Override 
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// Recycling the bitmaps first keeps each redraw from holding a second decoded copy of
			// them. Only drawPortraitUI decodes them, and nothing decodes the albums bitmaps.
			if (addFriendsBitmap != null)
			{
				addFriendsBitmap.recycle();
				addFriendsBitmapScaled.recycle();
			}
			if (addAlbumsBitmap != null)
			{
				addAlbumsBitmap.recycle();
				addAlbumsBitmapScaled.recycle();
			}
			
			drawPortraitUI();
		}
		// Landscape only releases the bitmaps, after the icon lets go of its one. No layout is
		// redrawn for it here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			imageAddFriendsIcon.setImageBitmap(null);
			if (addFriendsBitmap != null)
			{
				addFriendsBitmap.recycle();
				addFriendsBitmapScaled.recycle();
			}
			if (addAlbumsBitmap != null)
			{
				addAlbumsBitmap.recycle();
				addAlbumsBitmapScaled.recycle();
			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	/**
	 * Settings opens UserSettingsController once until ResetIsSettingsDialogShown is called;
	 * create_album opens the file browser.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		
		if (id == R.id.action_settings) 
		{
			
			
			FlurryAgent.onEvent
					(MainActivity.this.getResources().getString(R.string.flurry_settings_button));
			
			if(isSettingsDialogShown == false)
			{
				UserSettingsController.show
					(MainActivity.this, getResources().getString(R.string.dialogue_caption_user_settings));
				
				isSettingsDialogShown = true;

				// Returns true only when the dialog was opened; a repeated tap falls through to
				// the superclass.
				return true;
			}
			
			
		}
		else if (id == R.id.create_album)
		{			
			openFileBrowser();
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * An empty override, so focus changes trigger nothing in this activity, not even the
	 * superclass handling.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{

	}
	
	/**
	 * Stores the new intent, so getIntent in the next login thread reads its URI data.
	 */
	@Override
	protected 
	void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}

    /**
     * Starts the session once per login: it empties the lists, restores pending users and, after
     * 2.5 s, starts the redraw loops, local services and login thread. An onResume while
     * isLoginInProgress is set only calls the superclass.
     */
    @Override
	public void onResume() 
	{
    	
    	RenbeViaVisibilityHelper.ActivityResumed();
    	
    	// With the screen off nothing is started, and no login runs.
    	if(Utils.IsScreenOn(this) == false)
    	{
    		super.onResume();
    		return;
    	}
    	
    	if(isLoginInProgress == true)
    	{
    		super.onResume();
    		return;
    	}
    	
    	// Cleared by the login thread after sign-in, or when sign-in fails.
    	isLoginInProgress = true;
    	
    	//Get device resolution
    	DisplayMetrics dm = new DisplayMetrics();
    	this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	noConnectionInfoDialog = new DialogNoConnectionInfo(MainActivity.this);
    	// The no-connection dialog appears when the device has no network; the login thread
    	// dismisses it after a successful sign-in.
    	if(Utils.HaveNetworkConnection(this) == false)
    	{
    		handle.post(new Runnable() 
    		{
    			public void run() 
    			{
    				noConnectionInfoDialog.show();
    			}
    		}
    		);
    	}
    	

	    // Stays true until the 2.5 s check below clears it or hands it to ProgressTask.
	    SetReconnectInProcess(true);
		
	    //Start listening for all notifications come; a pause during a login kept the receiver,
	    //so it is dropped first and never listens twice
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("renbevia_new_notification"));
		
		//Cancel all my notifications if any came
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted.
		nMgr.cancelAll();
		
    	// The lists are emptied so that only the server's fresh answers and restored pending users
    	// fill them.
    	onlineServerParticipantsList.RemoveAllParticipants();
    	showingServerParticipantsList.RemoveAllParticipants();
    	pendingServerParticipantsList.RemoveAllParticipants();
    	
    	onlineBonjourParticipantsList.RemoveAllParticipants();
    	showingBonjourParticipantsList.RemoveAllParticipants();
    	blockedBonjourParticipantsList.RemoveAllParticipants();
    	
    	GetAllParticipantsList().GetQueue().clear();
    		
    	
    	// The loops started below run only while these flags are true; StopMainActivities clears
    	// them.
    	keepBonjourParticipantsUpdateThread = true;
    	keepServerParticipantsUpdateThread = true;
    	
    	try
    	{
    		//Repopulate pending list if any left 
    		//inside preferences
    		AppPreferences pendingPrefs = 
    				new AppPreferences(this.getApplicationContext());
    		
    		JSONArray pendingUsers = 
    				new JSONArray(pendingPrefs.GetPendingUsers());
    		
    		// Stored pending users seen within the last 40 minutes (2,400,000 ms) and absent from
    		// all three server lists return as offline participants with status 22, unblocked, and
    		// are also queued for notification.
    		for(int cnt = 0; cnt < pendingUsers.length(); cnt++)
    		{
    			JSONObject pendingUser = pendingUsers.getJSONObject(cnt);
    			
    			//Check if the user came less then 40 
    			//minutes to this moment
    			if((System.currentTimeMillis() - 
    					pendingUser.getLong("appeared")) < 40 * 60 * 1000)
    			{
    				//Add user to pending list if he is not 
    				//already there from received info from server
    				if( (-1 == GetServerOnlineParticipantsList()
    							.HasParticipantById(pendingUser.getString("id")))
    					&&
    					 (-1 == GetServerShowingParticipantsList()
    							.HasParticipantById(pendingUser.getString("id")))
    					&&
    					(-1 == GetServerPendingParticipantsList()
    							 .HasParticipantById(pendingUser.getString("id")))
    					 )
    				{
						 Participant part = new Participant();
						 part.SetAvatar(
								 BitmapFactory
								 .decodeResource(
										 this.getResources(),
										 R.drawable.icon_offline_user));
						 part.SetAppearedOn(pendingUser.getLong("appeared"));
						 part.SetStatus(22);
						 part.SetUserId(pendingUser.getString("id"));
						 part.SetUserName(pendingUser.getString("name"));
						 part.SetBlockedStatus(0);
						 //Add to pending list and to the
						 //list marked to send notifications for
						 this.GetServerPendingParticipantsList()
						 		.AddParticipant(part);
						 this.GetPendingToNotifyParticipantsList()
						 		.AddParticipant(part);
					}
    			}
    		}
    		
    		//Send notifications if there are something in
    		//pending to-be-notified users list
    		new Thread()
    		{
    			// The notification sender runs for as long as keepServerParticipantsUpdateThread
    			// stays true.
    			public void run()
    			{
    				SendPendingUsersNotifications();
    			}
    		}.start();
    	}
    	catch (JSONException e3) {
			e3.printStackTrace();
		}
		
		// Runs 2.5 s later, and only if the activity is still visible then.
		handle.postDelayed(new Runnable() 
			{
				public void run() 
				{	
					if(RenbeViaVisibilityHelper.isActivityVisible() == false)
					{
						return;
					}
					
					// A registration id is requested only while none is stored.
					if("".equalsIgnoreCase(GetPrefs().GetGoogleRegistrationId()))
					{		        	
			        	// Without a stored registration id, one is requested on a new thread, and
			        	// this UI-thread Runnable then waits up to 5 x 250 ms for the SVCDD
			        	// address to appear.
			        	new Thread()
			        	{
			        		public void run()
			        		{
			        			GetGoogleRegistrationID();
			        		}
			        	}.start();
					
				        int cnt = 0;
				        while(("".equals(GetPrefs().GetSVCDDAddress())) && (5 != cnt))
				        {
				        	try 
				        	{
				        		Thread.sleep(250);
				        		cnt++;
				        	} 
				        	catch (InterruptedException e) 
				        	{
				        	}
				        }
					}
					
					// Six redraw loops, each on its own thread; they change views only through
					// handle.
					new Thread()
					{
						public void run()
						{
							UpdateBonjourOnlineUsersQueueOnScreen();
						}
					}.start();
					
					new Thread()
					{
						public void run()
						{
							UpdateBonjourBlockedUsersQueueOnScreen();
						}
					}.start();
					
					new Thread()
					{
						public void run()
						{
							UpdateBonjourShowingUsersQueueOnScreen();
						}
					}.start();
					
					new Thread()
					{
						public void run()
						{
							UpdateServerOnlineUsersQueueOnScreen();
						}
					}.start();
					
					new Thread()
					{
						public void run()
						{
							UpdateServerShowingUsersQueueOnScreen();
						}
					}.start();
					
					new Thread()
					{
						public void run()
						{
							UpdateServerPendingUsersQueueOnScreen();
						}
					}.start();
					
					new Thread()
					{
						public void run()
						{
							// While the activity is visible and its updaters run, CheckBackground is
							// posted to the UI thread every 200 ms; a reconnect ends this thread and
							// starts its own. It is skipped while the pop-up menu is shown.
							while(RenbeViaVisibilityHelper.isActivityVisible() == true && keepServerParticipantsUpdateThread)
							{
								handle.post(new Runnable() 
									{
										public void run() 
										{
											if(isPopUpMenuShown == false)
											{
												CheckBackground();
											}
										}
									}
								);
								
								
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								
							}
						}
					}.start();
					
					// Local services: AirPlay starts now; the Bonjour service is created here but
					// advertised only after sign-in; the TCP server listens on port 3515.
					apService = new AirPlayService(MainActivity.this);
					apService.start();
					bService = new BonjourService(MainActivity.this);
					bonjourServer = new RenbeViaTCPServer(MainActivity.this, 3515);
					bonjourServer.StartThread();
					// A failure to start the file server is only logged; the rest of startup goes
					// on.
					fileServer = new FileServer(MainActivity.this);
					try {
						fileServer.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
			        (new Thread(new Runnable(){
						public void run() 
						{
							// Worker thread: finds the server address, waits up to 2 x 500 ms for
							// it, then builds a new TCPConnectionController on the UI thread.
							Utils.GetIPToConnectTo(MainActivity.this);
							
							
						    int cnt = 0;
						    while(("".equals(GetPrefs().GetSVCDDAddress())) && (2 != cnt))
						    {
						    	try 
						    	{
						    		Thread.sleep(500);
						    		cnt++;
						    	} 
						    	catch (InterruptedException e) 
						    	{
						    	}
						    }
						    
						    handle.post(new Runnable(){
								public void run() 
								{
									// Any previous controller is stopped before the new one
									// replaces it.
									DismissServerController();
									serverController = new TCPConnectionController(GetPrefs().GetSVCDDAddress(), 
																					GetPrefs().GetSVCDDPort(), 
																					MainActivity.this);
									serverController.StartClientThread();
								}
							});
							
							// Gives the new controller's client thread 500 ms to connect before
							// the connection checks below.
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
								
							// An empty stored user name is replaced by the phone user's name.
							if("".equals(GetPrefs().GetLocalUserName()))
							{
								GetPrefs().SetLocalUserName(Utils.GetPhoneUserName(MainActivity.this));
								GetPrefs().SaveSettings();
							}
							
							cnt = 0;
							
							// Without a stored password, credentials are requested: each request
							// is followed by up to 5 x 500 ms of waiting for a user id. With no
							// connection it waits up to 5 x 500 ms and gives up after the fifth
							// try. The loop repeats until a password is stored.
							while("".equalsIgnoreCase(GetPrefs().GetLocalUserPass()))
							{
								if( Utils.CheckServerConnection(serverController) )
								{
									RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
									command.CreateRequestCommandJSONBody(Utils.GetPhoneUserName(MainActivity.this));
									
									SetCommandOnMain(command);
									GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
									GetCommandOnMain().SetSent(true);
									cnt = 0;
									
									while( (Utils.CheckServerConnection(serverController) == true) && 
											("".equalsIgnoreCase(GetPrefs().GetLocalUserID())) && 
											(5 != cnt) 
											)
										{
											cnt++;
											try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
								}
								else
								{
									cnt = 0;
									while((Utils.CheckServerConnection(serverController) == false) && 
										(5 != cnt) )
									{
										cnt++;
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									
									if(5 == cnt)
									{
										//Tried 5 times, nothing helped
										break;
									}
								}
							}
							
							// Waits up to 2 x 500 ms for the push registration id, so the sign-in
							// command can carry it.
							cnt = 0;
							while((Utils.CheckServerConnection(serverController) == true) && 
								  ("".equalsIgnoreCase(GetPrefs().GetGoogleRegistrationId()) == true) && 
							      (2 != cnt)
								)
							{
								cnt++;
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							if(Utils.CheckServerConnection(serverController) == true) 
							{
								RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								// With a stored e-mail, sign-in uses the mail and an empty user
								// id; otherwise it uses the stored user id.
								if(false == "".equals(GetPrefs().GetLocalUserMail()))
								{
									command.CreateSignInCommandJSONBody(
											"", 
											GetPrefs().GetLocalUserMail(), 
											GetPrefs().GetLocalUserPass(), 
											GetPrefs().GetGoogleRegistrationId());
								}
								else
								{
									command.CreateSignInCommandJSONBody(
											GetPrefs().GetLocalUserID(), 
											GetPrefs().GetLocalUserMail(), 
											GetPrefs().GetLocalUserPass(), 
											GetPrefs().GetGoogleRegistrationId());
								}
								//Send login command if connection still up and able to
								if(Utils.CheckNextCommandGoodToSend(MainActivity.this) == true)
								{									
									SetCommandOnMain(command);
									serverController.SendStringMessage(command.PrepareTextCommand(), 0);
									GetCommandOnMain().SetSent(true);
								}
							}
							
							
							//
							//Wait for the user to be logged in
							//
							cnt = 0;
					        // Polls userIsLogged every 500 ms for up to 15 tries, about 7.5 s.
					        while(true)
					        {
					        	if(userIsLogged == true)
					        	{
					        		break;
					        	}
					        	
					        	if(15 == cnt)
					        	{
					        		//Sorry - login failed
					        		break;
					        	}
					        	
					        	cnt++;
					        	try 
					        	{
					        		Thread.sleep(500);
					        	} 
					        	catch (InterruptedException e) 
					        	{
					        	}
					        }
					        
					        // On failure the controller is dropped and the reconnect and login
					        // flags are cleared, so a later resume starts the sequence again.
					        if(userIsLogged == false)
					        {
					        	DismissServerController();
				        		SetReconnectInProcess(false);
				        		isLoginInProgress = false;
					        	return;
					        }
					        
							
							if(userIsLogged == true)
							{
								if(noConnectionInfoDialog.isShowing())
								{
									noConnectionInfoDialog.dismiss();
								}
								
								// advertise the signed-in user on the LAN
								RenbeViaCommandWrapper friendInfoCommand = new RenbeViaCommandWrapper();
								// Advertises the signed-in user over Bonjour: the service is named
								// by the local user id, and its ad is the friend-info command
								// wrapped as JSON under a "json" key.
								friendInfoCommand.CreateFriendInfoCommandJSONBody(GetPrefs().GetLocalUserID(), Utils.AdaptUserNameToIOS(GetPrefs().GetLocalUserName(), MainActivity.this), 0, 10, "", "");
								bService.SetServiceName(GetPrefs().GetLocalUserID());
								bService.SetServiceAd("{\"json\":" + friendInfoCommand.GetTextCommandAsString() + "}");
								bService.StartService();
								
								// Asks the server for all users, then sends the stored coordinates
								// if a GPS fix has been counted and neither value is -200.
								if(Utils.CheckServerConnection(serverController) == true)
								{
									RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
									command.CreateListAllCommandJSONBody(GetPrefs().GetLocalUserID());
									
									SetCommandOnMain(command);
									GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
									GetCommandOnMain().SetSent(true);
									
									if( (gpsApproachesCnt < 1) || 
										(GetPrefs().GetLongitude() == -200.0) || 
										(GetPrefs().GetLatitude() == -200.0)
									  )
									{
										//Not ready
									}
									else
									{
										RenbeViaCommandWrapper commandGPS = new RenbeViaCommandWrapper();
										commandGPS.CreateGeoLocationCommandJSONBody(GetPrefs().GetLocalUserID(), 
												GetPrefs().GetLongitude(), GetPrefs().GetLatitude());
										
										if(Utils.CheckNextCommandGoodToSend(MainActivity.this) == true)
										{								
											SetCommandOnMain(commandGPS);
											GetServerController().SendStringMessage(commandGPS.PrepareTextCommand(), 0);
											GetCommandOnMain().SetSent(true);
											isCoordinatesSent = true;
										}
									}
								}
								
								// Waits up to 2 x 200 ms more for a user id to appear.
								cnt = 0;
								while((Utils.CheckServerConnection(serverController) == true) && 
									("".equalsIgnoreCase(GetPrefs().GetLocalUserID()) == true) && 
									(2 != cnt)
									)
								{
									cnt++;
									try 
							        {
										Thread.sleep(200);
							        } 
							        catch (InterruptedException e) 
							        {
							        	e.printStackTrace();
							        }
								}
							}
							
							// Login is over from here, so a later onResume may start another one.
							isLoginInProgress = false;
					        
					        // Requests the list of available channels from the server.
					        if(Utils.CheckServerConnection(serverController) == true)
							{
								RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								command.CreateAvailableChannelsCommandJSONBody();
								SetCommandOnMain(command);
								GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
								GetCommandOnMain().SetSent(true);
							}
							
							/////////////// Got some data to process
							Intent intent = getIntent();
							Uri uri = intent.getData();
							// Deep-link data in the intent URI (the sid, rid and s query
							// parameters) opens the friend-name dialog when none was shown and
							// none was processed this session.
							if(uri != null)
							{
								try
								{
									String senderId = uri.getQueryParameter("sid");
									String friendId = uri.getQueryParameter("rid");
									String friendName = uri.getQueryParameter("s");
									handle.post(new Runnable() 
										{
											public void run() 
											{
												if( (false == isFriendNameControllerShown) && 
													(GetPrefs().GetFriendRequestProcessedForSession() == 0)
												  )
												{
													fNameController = FriendNameController.show(
																			MainActivity.this, 
												        					getResources().getString(R.string.friend_name_dialogue_caption),
												        					friendId, senderId, friendName);
																					
													GetPrefs().SetFriendRequestProcessedForSession(1);
													GetPrefs().SaveSettings();
													
													isFriendNameControllerShown = true;
												}
											}
										}
									);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							
						}}
					)).start();
				}
			}
			, 2500);
		
    	// Second 2.5 s check: when a show-mode time is stored and a send-pictures controller
    	// exists, ProgressTask restores the session; otherwise the reconnect flag is cleared.
    	handle.postDelayed(new Runnable() 
		{
			public void run() 
			{
				if(RenbeViaVisibilityHelper.isActivityVisible() == false)
				{
					return;
				}
				
				if(GetPrefs().GetMovedInShowMode() != 0 && GetSendPicturesController() != null)
				{
					handle.post(new Runnable() 
						{
							public void run() 
							{
								new ProgressTask().execute();
								SetReconnectInProcess(false);
							}
						}
					);
				}
				else
				{
					SetReconnectInProcess(false);
				}
			}
		}
		, 2500);
		
    	(new Thread()
		{
    		public void run()
    		{
    			// Loads cached image data on a worker thread; onPause saves it back.
    			prefs.LoadMemoryCachedImages();
    		}
		}).start();
    	
		
        super.onResume();
	}
   
    
   
    @Override
    public void onDestroy() 
    {
    	// A pause during a login leaves the receiver registered; it goes with the activity.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    	super.onDestroy();
    	
    }

	/**
	 * Tears down what onResume started: it saves pending and blocked-geo users, posts a stop line
	 * to a watched session, signs out, and stops the threads and services. During a login it only
	 * calls the superclass, leaving the login running.
	 */
	@Override
	public void onPause(){
		
		if (isLoginInProgress) {
			super.onPause();
			return;
		}
		RenbeViaVisibilityHelper.ActivityPaused();
		scrolledBonjourBlockedParticipantsView.removeAllViews();
		scrolledBonjourOnlineParticipantsView.removeAllViews();
		scrolledBonjourShowingParticipantsView.removeAllViews();
		scrolledServerOnlineParticipantsView.removeAllViews();
		scrolledServerPendingParticipantsView.removeAllViews();
		scrolledServerShowingParticipantsView.removeAllViews();
		// Coordinates are reset to -200, so the next session reads and sends a fresh fix.
		isCoordinatesSent = false;
		latitude = -200.0; 
		longitude = -200.0;
		
		
		
		if (noConnectionInfoDialog != null) {
			if (noConnectionInfoDialog.isShowing()) {
				noConnectionInfoDialog.dismiss();
			}
		}
		
		if (fNameController != null) {
			if (fNameController.isShowing()) {
				fNameController.dismiss();
			}
		}
		
		RenbeViaCommandWrapper command;
		try{
			command = new RenbeViaCommandWrapper();
			command.CreateFriendInfoCommandJSONBody(GetPrefs().GetLocalUserID(), 
													Utils.AdaptUserNameToIOS(GetPrefs().GetLocalUserName(), this), 
													0, 0, "", "");
		}
		catch (Exception e) { }

		String allBlockedGeo = "";
		
		// Fewer than 100 ids are joined with ';' after duplicates are dropped; with 100 or more,
		// the stored list is cleared. onStart splits this string back on ';'.
		if (100 > GetBlockedGeoUsersList().size()){
			for (int cnt = 0; cnt < GetBlockedGeoUsersList().size(); cnt++){
				
				// For example, with allBlockedGeo = "a;b;", the string ";a;b;" contains ";b;", so
				// a second b is skipped.
				if (!(";" + allBlockedGeo).contains(";" + GetBlockedGeoUsersList().get(cnt) + ";")) {
					allBlockedGeo += GetBlockedGeoUsersList().get(cnt) + ";";
				}
			}
					
			GetPrefs().SetBlockedGeoUsersList(allBlockedGeo);
			GetPrefs().SaveSettings();
		}
		else{
			GetPrefs().SetBlockedGeoUsersList("");
			GetPrefs().SaveSettings();
			
		}
		
		GetBlockedGeoUsersList().clear();
		
		// Each pending user is stored as an object with id, name and appeared, so onResume and
		// ReconnectServer can restore entries seen within 40 minutes.
		JSONArray pendingArr = new JSONArray();
		for (int cnt = 0; cnt < GetServerPendingParticipantsList().GetListLength(); cnt++) {
			JSONObject pendingUser = new JSONObject();
			Participant part = GetServerPendingParticipantsList().GetParticipant(cnt);
			
			try {
				pendingUser.put("id", part.GetUserId());
				pendingUser.put("name", part.GetUserName());
				pendingUser.put("appeared", part.GetAppearedOn());
				pendingArr.put(pendingUser);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		GetPrefs().SetPendingUsers(pendingArr.toString());
		GetPrefs().SaveSettings();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		
		// Stops a running presentation countdown and its video before dismissing the dialog.
		if (presentationDialog != null) {
			if (presentationDialog.isDialogShowing) {
				if (presentationDialog.timer != null && presentationDialog.isCounterRunning) {
					presentationDialog.timer.cancel();
					presentationDialog.isCounterRunning = false;
					presentationDialog.counter = 0;
					presentationDialog.timer = null;
					presentationDialog.videoView.stopPlayback();
					presentationDialog.isVideoRunning = false;
				}
				else {
					presentationDialog.isVideoRunning = false;
				}
				
				presentationDialog.dismiss();
			}
		}
		
		// While a picture viewer is open and the user is signed in, a stop-watching chat line is
		// sent, the controller's left counter is raised, and the same line is added to the local
		// chat list.
		if (GetViewPictureController() != null) {
			if (Utils.CheckServerConnection(GetServerController())) {
				if (IsUserLogged()) {
					command = new RenbeViaCommandWrapper();
					command.CreateChatCommandJSONBody(GetPrefs().GetLocalUserID(), getResources().getString(R.string.stop_watching_session));
					SetCommandOnMain(command);
					GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
					GetCommandOnMain().SetSent(true);
					
					int counter = serverController.GetLeftCounter();
					counter++;
					serverController.SetLeftCounter(counter);
					
					MessageClass localMess = new MessageClass(GetPrefs().GetLocalUserName() + ":" + getResources().getString(R.string.stop_watching_session), false);
					GetMessagesList().add(localMess);
					
					SetIsChatMessageReceived(true);
				}
				
			}
		}
		
		if (!isInSession()) { 
			// reset the service time tracked
			GetPrefs().SetMovedInShowMode(0L);
			GetPrefs().SaveSettings();
		}
		
		// Clear the SVCDD address
		GetPrefs().SetSVCDDAddress("");
		// With the address cleared, the next login waits for Utils.GetIPToConnectTo to find it
		// again.
		GetPrefs().SaveSettings();
		
		// Any exception while stopping is swallowed, so onPause still saves images and reaches the
		// superclass.
		try {
			// stop all activities
			
			StopServerActivities(true);
			
			StopBonjourActivities();
			
			// destroy the picture controller connection
			StopPictureControllerConnection();

			SetUserLogged(false);
			
			// Clears the flags that keep the redraw loops, the notification sender and the
			// background checker running.
			StopMainActivities();
		}
		catch (Exception e) { }
		
		prefs.SaveMemoryCachedImages();
		super.onPause();
	}
	
	/**
	 * Ends the Flurry session begun in onStart and closes the Branch session.
	 */
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		branch.closeSession();
		super.onStop();
	}
	
	///////////////// HELPERS ////////////////////////////
	
	///////////// NETWORKING //////////////////////
	// Google
	
	public void GetGoogleRegistrationID(){
		
		// Registers with Google Cloud Messaging and stores the returned id; an IOException leaves
		// the stored id empty, so the next onResume requests one again.
		try{
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			}
			
			
			GetPrefs().SetGoogleRegistrationId(gcm.register("YOUR_GCM_SENDER_ID"));
		}
		catch(IOException ex){ }
		
	}
	
	///////////////// BONJOUR SHOW MODE ACTIVITIES //////////////////
	public void StopBonjourActivities() {
		// Stops the TCP server at once; the rest runs on a worker thread, so the joins below do
		// not block the caller.
		if (null != bonjourServer) {
			bonjourServer.StopThread();
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Clear the online participants list
				onlineBonjourParticipantsList.RemoveAllParticipants();
				
				// remove all the clients that infinitely wait
				for (int cnt = 0; cnt < showingBonjourParticipantsList.GetListLength(); cnt++) {
					// Each showing peer's client is told to stop, and its thread is waited on for
					// at most 500 ms.
					Participant part = showingBonjourParticipantsList.GetParticipant(cnt);
					if (null != part.GetClient()) {
						part.GetClient().SetKeepRunning(false);
						try {
							part.GetClient().GetClientThread().join(500);
						} catch (InterruptedException e) {
							
						}
					}
				}
			
				// Clear the showing participants list
				showingBonjourParticipantsList.RemoveAllParticipants();
				
				// Clear the blocked participants list
				blockedBonjourParticipantsList.RemoveAllParticipants();
				
				// remove all the clients that infinitely wait
				for (int cnt = 0; cnt < showingBonjourParticipantsList.GetListLength(); cnt++) {
					Participant part = showingBonjourParticipantsList.GetParticipant(cnt);
					if (null != part.GetClient()) {
						part.GetClient().SetKeepRunning(false);
						try {
							part.GetClient().GetClientThread().join(500);
						} catch (InterruptedException e) {
							
						}
					}
				}
			
				// Stops the Bonjour and AirPlay services and the file server, when each was
				// created.
				if (null != bService) {
					bService.StopService(); 
				}
				
				if (null != apService) {
					apService.StopService();
				}
				
				if (null != fileServer) {
					fileServer.stop();
				}
			}
		}).start();
		
	}
	
	/**
	 * Signs out when asked and the user is signed in, stops the client thread, then empties the
	 * four server lists; onPause passes true and ReconnectServer passes false.
	 */
	public void StopServerActivities(boolean shouldSendSignOut) {
		
		try {
			if (null != serverController) {
				serverController.SetKeepAliveProgress(true);
				
				if (shouldSendSignOut) {
					if (Utils.CheckServerConnection(serverController)) {
						if (IsUserLogged()) {
							// sending server the bye-bye command
				    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
				    		command.CreateSignOutCommandJSONBody();
				    		SetCommandOnMain(command);
				    		serverController.SendStringMessage(command.PrepareTextCommand(), 0);
				    		GetCommandOnMain().SetSent(true);
						}
		    		}
				}
				
				serverController.StopClientThread();
			}
		}
		catch (Exception e) { }
		
		// Clear the online participants list
		onlineServerParticipantsList.RemoveAllParticipants();
		
		showingServerParticipantsList.RemoveAllParticipants();
		
		// remove all pending participants
		pendingServerParticipantsList.RemoveAllParticipants();
		
		pendingToNotifyParticipantsList.RemoveAllParticipants();
		
	}
	
	public void StopMainActivities() {
		// stop update thread
		keepBonjourParticipantsUpdateThread = false;
		keepServerParticipantsUpdateThread = false;
	}
	
	///////////////////////// OTHERS //////////////////////////////////
	public boolean ContainsMarkedPicture(String filePath) {
		return selectedPictures.contains(filePath);
	}
	
	/**
	 * Sets the slot indexes to previous 0, current 1 and next 2, which GetCurrentFileSlot and its
	 * siblings map to files 1, 2 and 3.
	 */
	public void ResetSlots() {
		currentSlot = 1;
		prevSlot = 0;
		nextSlot = 2;
	}
	/**
	 * Moves each slot index one step forward in the cycle 0, 1, 2, 0; for example, previous 0,
	 * current 1, next 2 becomes previous 1, current 2, next 0.
	 */
	public void ShiftSlotsRight() {
		
		// wrap around the three slots
		if (2 == currentSlot) {
			currentSlot = -1;
		}
		
		if (2 == nextSlot) {
			nextSlot = -1;
		}
		
		if (2 == prevSlot) {
			prevSlot = -1;
		}
		
		currentSlot++;
		prevSlot++;
		nextSlot++;
	}

	/**
	 * Moves each index one step back in the same cycle; for example, previous 0, current 1, next 2
	 * becomes previous 2, current 0, next 1.
	 */
	public void ShiftSlotsLeft() {
		
		// wrap around the three slots
		if (0 == currentSlot) {
			currentSlot = 3;
		}
		
		if (0 == nextSlot) {
			nextSlot = 3;
		}
		
		if (0 == prevSlot) {
			prevSlot = 3;
		}
		
		currentSlot--;
		prevSlot--;
		nextSlot--;
	}
	
/**
 * Starts at the first selected picture, with neighbours that wrap around; for example, with 5
 * pictures: current 0, next 1, previous 4. A single picture makes all three 0.
 */
public void ResetPicturesIndexes() {
		
		if (1 == selectedPictures.size()) {
			// the same picture only
			prevPictureIndex = 0;
			nextPictureIndex = 0;
			currentPictureIndex = 0;
		}
		else {
			currentPictureIndex = 0;
			nextPictureIndex = 1;
			prevPictureIndex = selectedPictures.size() - 1;
		}
	}
	
	/**
	 * Advances all three indexes with wrap-around; for example, with 4 pictures, previous 2,
	 * current 3, next 0 becomes previous 3, current 0, next 1.
	 */
	public void ShiftPicturesRight() {
		
		if (currentPictureIndex == (selectedPictures.size() - 1)) {
			currentPictureIndex = -1;
		}
		
		if (prevPictureIndex == (selectedPictures.size() - 1)) {
			prevPictureIndex = -1;
		}
		
		if (nextPictureIndex == (selectedPictures.size() - 1)) {
			nextPictureIndex = -1;
		}
		currentPictureIndex++;
		prevPictureIndex++;
		nextPictureIndex++;
	}

	/**
	 * Steps all three indexes back with wrap-around; for example, with 4 pictures, previous 3,
	 * current 0, next 1 becomes previous 2, current 3, next 0.
	 */
	public void ShiftPicturesLeft() {
		
		if (currentPictureIndex == 0) {
			currentPictureIndex = selectedPictures.size();
		}
		
		if (prevPictureIndex == 0) {
			prevPictureIndex = selectedPictures.size();
		}
		
		if (nextPictureIndex == 0) {
			nextPictureIndex = selectedPictures.size();
		}
		currentPictureIndex--;
		prevPictureIndex--;
		nextPictureIndex--;
	}
	
	/**
	 * Maps slot index 0, 1 or 2 to pictureSlot1, pictureSlot2 or pictureSlot3; any other value
	 * returns pictureSlot2.
	 */
	public File GetCurrentFileSlot() {
		File toRet;
			
		switch (currentSlot) {
		case 0:
			toRet = GetSlot1();
			break;
		case 1:
			toRet = GetSlot2();
			break;
		case 2:
			toRet = GetSlot3();
			break;
		default:
			toRet = GetSlot2();
			break;
		}
		return toRet;
	}
	
	/**
	 * Same mapping as GetCurrentFileSlot, applied to nextSlot.
	 */
	public File GetNextFileSlot() {
		File toRet;
		
		switch (nextSlot) {
		case 0:
			toRet = GetSlot1();
			break;
		case 1:
			toRet = GetSlot2();
			break;
		case 2:
			toRet = GetSlot3();
			break;
		default:
			toRet = GetSlot2();
			break;
		}
		return toRet;
	}
	
	/**
	 * Same mapping as GetCurrentFileSlot, applied to prevSlot.
	 */
	public File GetPreviousFileSlot() {
		File toRet;
		
		switch (prevSlot) {
		case 0:
			toRet = GetSlot1();
			break;
		case 1:
			toRet = GetSlot2();
			break;
		case 2:
			toRet = GetSlot3();
			break;
		default:
			toRet = GetSlot2();
			break;
		}
		return toRet;
	}
	
	public void UpdateCurrentPictureBuffer(String curPicturePath) {
		FileOutputStream outStrm;
		
		try {
			outStrm = new FileOutputStream(GetCurrentFileSlot().getAbsolutePath());
			if (curPicturePath.startsWith("/")) {

				List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri("file:///" + curPicturePath, ImageLoader.getInstance().getMemoryCache());
				// Uses the first cached bitmap for that URI, so the picture must already be in the
				// memory cache.
				bitmaps.get(0).compress(Bitmap.CompressFormat.JPEG, 100, outStrm);
			}
			else {
				Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.this.getResources(), samples.get(curPicturePath).intValue());
				bitmap.compress(Bitmap.CompressFormat.JPEG, 40, outStrm);
			}
			
			outStrm.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the file at the given path, one byte at a time, into the next slot file; a missing
	 * file only logs the error.
	 */
	public void UpdateNextPictureBuffer(String nextPicturePath) {
		FileInputStream inPicture;
		try {
			inPicture = new FileInputStream(nextPicturePath);
			FileOutputStream outPicture = new FileOutputStream(GetNextFileSlot());
			int byteRead;
			while (true) {
				byteRead = inPicture.read();
				if (-1 == byteRead) break;
				outPicture.write(byteRead);
			}
			
			inPicture.close();
			outPicture.close();
			
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the file at the given path, one byte at a time, into the previous slot file; errors
	 * are only logged.
	 */
	public void UpdatePreviousPictureBuffer(String prevPicturePath) {
		FileInputStream inPicture;
		try {
			inPicture = new FileInputStream(prevPicturePath);
			FileOutputStream outPicture = new FileOutputStream(GetPreviousFileSlot());
			int byteRead;
			while (true) {
				byteRead = inPicture.read();
				if (-1 == byteRead) break;
				outPicture.write(byteRead);
			}
			
			inPicture.close();
			outPicture.close();
			
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
	
	public void ClearChatEntries() {
		listMessagesView.clear();
	}
	
	/**
	 * Stores the id and looks up the matching name in the participant lists.
	 */
	public void SetDisplayingUserInfo(String userId) {
		displayingUserID = userId;
		SetDisplayingUsername(userId);
	}
	
	/**
	 * Searches server showing, Bonjour showing, server online and Bonjour online, in that order,
	 * and takes the first match; a null or unknown id leaves the previous name in place.
	 */
	private void SetDisplayingUsername(String userId) {
		if (userId != null) {
			int index = GetServerShowingParticipantsList().HasParticipantById(userId);
			if (-1 != index) {
				displayingUsername = GetServerShowingParticipantsList().GetParticipant(index).GetUserName();
				return;
			}
			
			index = GetBonjourShowingParticipantsList().HasParticipantById(userId);
			if (-1 != index) {
				displayingUsername = GetBonjourShowingParticipantsList().GetParticipant(index).GetUserName();
				return;
			}
			
			index = GetServerOnlineParticipantsList().HasParticipantById(userId);
			if (-1 != index) {
				displayingUsername = GetServerOnlineParticipantsList().GetParticipant(index).GetUserName();
				return;
			}
			
			index = GetBonjourOnlineParticipantsList().HasParticipantById(userId);
			if (-1 != index) {
				displayingUsername = GetBonjourOnlineParticipantsList().GetParticipant(index).GetUserName();
				return;
			}
			
		}
	}
	
	public String GetDisplayingUserID() {
		return displayingUserID;
	}
	
	public String GetDisplayingUserName() {
		return displayingUsername;
	}

	/**
	 * Rebuilds the album strip from the albums JSON in preferences, shaped
	 * {"Albums":[{"AlbumName", "Images":[{"path"}]}]}. Each album gets a cover, a tap that opens
	 * its pictures, and a long press that animates it; for albums other than the two camera ones,
	 * the long press also offers to delete it.
	 */
	public void RefreshAlbumViews() {
		
		this.scrolledAlbumsView.removeAllViews();
		
		final LinearLayout albumGalleryLayout = new LinearLayout(this);
		
		// For example, a 1080 px wide screen gives (1080 - 52) / 3 = 342 px covers, about three
		// per screen width.
		final int albumCoverSize = (screenWidth - 52)  / 3;
		final int albumCoverHeight = (screenHeight - this.contentViewHeight) * 40/100;
		
		// Side of the crop square; (1080 - 20) / 3 = 353 px on a 1080 px wide screen.
		final int cropWidth = (this.GetScreenWidth() - 20 ) / 3;
		
		final ViewGroup.LayoutParams container_params = new ViewGroup.LayoutParams(
				albumCoverSize,
				albumCoverHeight
		);
		
		albumGalleryLayout.setLayoutParams(container_params);
		
		// With no stored albums nothing is drawn, and the strip stays empty because its views were
		// removed above.
		if (this.prefs.GetAlbums() == null)
			return;
		
		JSONObject jsonRootObject = null;
		
		try {
			jsonRootObject = new JSONObject(this.prefs.GetAlbums());
			
			JSONArray jsonArrayAlbums = jsonRootObject.optJSONArray("Albums");
			
		    for (int i = 0; i < jsonArrayAlbums.length(); i++) {
		    	ArrayList<String> imagesInAlbum = new ArrayList<String>();
		    	
		    	JSONObject subAlbumObject = jsonArrayAlbums.getJSONObject(i);
		    	
		    	final String albumName = subAlbumObject.optString("AlbumName");
		    	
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
		    		
		    		// An empty Camera album gets a placeholder thumbnail, and the same image is
		    		// written into the DCIM camera folder as sample_picture.jpeg.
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
		    				// The cover is the first existing picture: decoded at reduced size,
		    				// turned upright from its EXIF tag, cropped square and scaled to the
		    				// cover size. A null decode shows the invalid-image icon instead.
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
		    		
		    		// Art and nature samples are bundled resources, so their covers get no EXIF
		    		// rotation.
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
		    		// Any other album goes through the same cover steps; an exception leaves the
		    		// row without a cover.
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
		    	
		    	// Each row captures its own image list for its click listener.
		    	final ArrayList<String> lastImagesArray = imagesInAlbum;
		    	
		    	albumView.GetCreatedView().setOnClickListener(
		    			
		    			new View.OnClickListener() {
		    				
		    			        public void onClick(View v) {
		    			        	
		    			        	if (isListPicturesControllerShown)
		    			        		return;
		    			        	
		    			        	// With no server users online, a tap offers the phonebook
		    			        	// instead; otherwise it stores the show-mode start time and
		    			        	// opens the album's pictures.
		    			        	int listLength = onlineServerParticipantsList.GetListLength();
		    			        	
		    			        	if (listLength == 0) {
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
		    							
		    							lastOpenedAlbumName = albumName;
		    							isListPicturesControllerShown = true;
		    							
		    			        	}    			        	
		    			        }
		    			               
		    			}
		    	);	
		    	
		    	final View albumItemView = albumView.GetCreatedView();
		    	
		    	final Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		    	final Animation translateAnimation = AnimationUtils.loadAnimation(this, R.anim.translate);
		    	
		    	// Camera albums only vibrate and slide on a long press; other albums shake and
		    	// then ask whether to delete the album.
		    	if (albumName.equals("Camera")) {
                    
		    		albumItemView.setOnLongClickListener(new View.OnLongClickListener() {
		    			@Override
		    			public boolean onLongClick(View v) {
		    				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		    				vibrator.vibrate(1000);
		    				albumItemView.startAnimation(translateAnimation);
		    				
		    				return true;
		    			}                                   
				    });
		    	}
		    	else if (albumName.equals("SD Card Camera")) {
		    		
		    		albumItemView.setOnLongClickListener(new View.OnLongClickListener() {
		    			
		    			@Override
		    			public boolean onLongClick(View v) {
		    				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		    				
		    				vibrator.vibrate(1000);
		    				albumItemView.startAnimation(translateAnimation);
		    				
		    				return true;
		    			}                                   
		    		});
		    	}
		    	else {
		    		
		    		albumItemView.setOnLongClickListener(new View.OnLongClickListener() {
		    			 
		    			@Override
		    			public boolean onLongClick(View v) {
		    				Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		    				
		    				vibrator.vibrate(1000);
		    				albumItemView.startAnimation(shakeAnimation);
		    						
		    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
		    						 
		    								// set title
		    					alertDialogBuilder.setTitle("Warning");
		    						 
		    									// set dialog message
		    					alertDialogBuilder
		    						.setCancelable(false)
		    						.setMessage("Do you want to delete this album?")
		    						.setPositiveButton("Yes",new DialogInterface.OnClickListener() 				{
		    							public void onClick(DialogInterface arg0, int arg1) {
		    								albumItemView.clearAnimation();
		    								albumItemView.setVisibility(View.GONE);
		    								
		    								// Removes the album from the stored preferences; the
		    								// row is hidden, not rebuilt, until the next
		    								// RefreshAlbumViews.
		    								MainActivity.this.prefs.deleteAlbum(albumName);
		    							}
		    						  })
		    						.setNegativeButton("No",new DialogInterface.OnClickListener() {
		    							public void onClick(DialogInterface dialog,int id) {
		    								albumItemView.clearAnimation();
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
		
		this.scrolledAlbumsView.postInvalidate();
		
	}
	
	/**
	 * Returns the power of two at which neither halved dimension, divided by it, exceeds the
	 * request. For example, a 2000 x 1500 image with 300 x 300 gives halves 1000 and 750; 4 is the
	 * first value where 1000 / 4 = 250 and 750 / 4 = 187 are not above 300. Images within the
	 * request get 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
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
	
	/**
	 * Decodes a down-sampled album cover; names not starting with "/" are bundled samples.
	 */
	private Bitmap SubsampleAlbumFront(final String path) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		
		if (!path.startsWith("/")) {
			BitmapFactory.decodeResource(this.getResources(), this.samples.get(path), options);
		}
		else { 
			BitmapFactory.decodeFile(path, options);
		}
		
		// Aims for about 300 px on each side before the real decode below.
		options.inSampleSize = calculateInSampleSize(options, 300, 300);
		options.inJustDecodeBounds = false;
		
		return !path.startsWith("/") ? 
				BitmapFactory.decodeResource(this.getResources(), this.samples.get(path), options) :
					BitmapFactory.decodeFile(path, options);
	}
	
	/**
	 * Rotates the cover according to the EXIF orientation of the file.
	 */
	private Bitmap VerifyAlbumFrontOrientation(final String path, Bitmap albumFront) {
		
		File file = new File(path);  
		
		int orientation = 0;
		
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			// EXIF orientation values 3, 6 and 8 mean turn by 180, 90 and 270 degrees; any other
			// value, or an unreadable file, returns the bitmap unchanged.
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			
		} catch (IOException e) {
			e.printStackTrace();
		}   
		
		if (orientation == 3) {
			Matrix matrix = new Matrix();
			matrix.setRotate(180);
			
			// createBitmap with the matrix returns a new, rotated bitmap; the filter flag smooths
			// it.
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
		
		// Takes a centred cropSize square when the bitmap is large enough both ways; otherwise the
		// largest centred square, with a side equal to the shorter edge. For example, 400 x 300
		// with cropSize 353 gives a 300 x 300 square starting at x = 50.
		int bitmapWidth = bitmapToCrop.getWidth();
		int bitmapHeight = bitmapToCrop.getHeight();
		
		int bmpHalfWidth = bitmapWidth / 2;
		int bmpHalfHeight = bitmapHeight / 2;
		
		Bitmap croppedBitmap = null;
		
		if (bitmapWidth >= cropSize && bitmapHeight >= cropSize) {
			croppedBitmap = Bitmap.createBitmap(
					bitmapToCrop, 
					bmpHalfWidth - cropSize / 2,
					bmpHalfHeight - cropSize / 2,
					cropSize,
					cropSize
			);
		}
		else if (bitmapHeight <= bitmapWidth) {
			croppedBitmap = Bitmap.createBitmap(
					bitmapToCrop, 
					bitmapToCrop.getWidth() / 2 - bitmapToCrop.getHeight() / 2,
					0,
					bitmapToCrop.getHeight(),
					bitmapToCrop.getHeight()
			);
		}
		else {
			croppedBitmap = Bitmap.createBitmap(
					bitmapToCrop, 
					0,
					bitmapToCrop.getHeight() / 2 - bitmapToCrop.getWidth() / 2,
					bitmapToCrop.getWidth(),
					bitmapToCrop.getWidth()
			);
		}
		
		return croppedBitmap;
	}
	
	/**
	 * The dialogs call these reset methods when they close, so the next request can open them
	 * again.
	 */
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
		this.isSelectPicturesForAlbumShown = true;
	}
	
	/**
	 * Keys are the file names stored as image paths in the sample albums; paths without a leading
	 * / are looked up here instead of on disk.
	 */
	private void initSamplesHashMap() {
		this.samples = new HashMap<String, Integer>();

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

	/**
	 * Restores a show session: shows a restoring message, waits 5 s in the background, sends the
	 * automatic reconnect, shows a toast and clears the reconnect flag; the progress dialog closes
	 * in onPostExecute on the UI thread.
	 */
	public class ProgressTask extends AsyncTask<Void, Void, Boolean>{

		private ProgressDialog dialog = new ProgressDialog(MainActivity.this);
		
		@Override
	    protected void onPreExecute() {
	        dialog.setMessage(getResources().getString(R.string.dialogue_message_restoring_session));
	        dialog.show();
	    }
		
		@Override
	    protected void onPostExecute(Boolean success) {
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	    }
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				Thread.sleep(5000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			SendAutomaticReconnect();
			// The toast is posted so that it is created on the UI thread.
			handle.post(new Runnable()
			{
			    public void run()
			    {
			    	Toast.makeText(MainActivity.this,getString(R.string.dialogue_message_waiting_for_reconnect),Toast.LENGTH_LONG).show();
			    }
			});
			
			SetReconnectInProcess(false);
			
			return true;
		}
	}
	
	/**
	 * Tears down the server side and the redraw loops, restores pending users, then after 500 ms
	 * restarts the loops, AirPlay and a new login thread; nothing happens while the screen is off.
	 */
	public void ReconnectServer()
	{	
		if (Utils.IsScreenOn(this))
		{
			if(!isInSession())
			{
				GetPrefs().SetMovedInShowMode(0);	// not in a session - clear the show mode flag
				GetPrefs().SaveSettings();
			}
			
			// With the address cleared, the login thread below waits for GetIPToConnectTo's new
			// answer.
			GetPrefs().SetSVCDDAddress("");
			GetPrefs().SaveSettings();
			
			// false skips the sign-out command before the client thread stops.
			StopServerActivities(false);
			SetUserLogged(false);
			// Stops the old loops, including the background checker, before new ones start.
			StopMainActivities();
			
			onlineServerParticipantsList.RemoveAllParticipants();
			showingServerParticipantsList.RemoveAllParticipants();
			pendingServerParticipantsList.RemoveAllParticipants();
			pendingToNotifyParticipantsList.RemoveAllParticipants();
			
			onlineBonjourParticipantsList.RemoveAllParticipants();
			showingBonjourParticipantsList.RemoveAllParticipants();
			blockedBonjourParticipantsList.RemoveAllParticipants();
			
			GetAllParticipantsList().GetQueue().clear();
			
			try
			{
				AppPreferences pendingPrefs = new AppPreferences(getApplicationContext());
				JSONArray pendingUsers = new JSONArray(pendingPrefs.GetPendingUsers());	
						
				// Same 40-minute restore as in onResume; afterwards the stored list is cleared,
				// and onPause writes the current list again.
				for(int cnt = 0 ; cnt < pendingUsers.length() ; cnt ++)
				{
					JSONObject pendingUser = pendingUsers.getJSONObject(cnt);
							
					// restore stored pending users that appeared within the last 40 minutes
					if(System.currentTimeMillis() - pendingUser.getLong("appeared") < (40 * 60 * 1000))
					{
						if(-1 == GetServerOnlineParticipantsList().HasParticipantById(pendingUser.getString("id")) &&
						-1 == GetServerShowingParticipantsList().HasParticipantById(pendingUser.getString("id")) &&
						-1 == GetServerPendingParticipantsList().HasParticipantById(pendingUser.getString("id")))
						{
							Participant part = new Participant();
							part.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.icon_offline_user));
							part.SetAppearedOn(pendingUser.getLong("appeared"));
							part.SetStatus(22);
							part.SetUserId(pendingUser.getString("id"));
							part.SetUserName(pendingUser.getString("name"));
							part.SetBlockedStatus(0);
									
							GetServerPendingParticipantsList().AddParticipant(part);
							GetPendingToNotifyParticipantsList().AddParticipant(part);
						}
					}
				}

				GetPrefs().SetPendingUsers("");
				GetPrefs().SaveSettings();
			} catch (JSONException e3)
			{
				e3.printStackTrace();
			}
			
			// After 500 ms the flags are set again, and the loops, the notification sender and the
			// checker restart on new threads.
			handle.postDelayed(new Runnable()
			{
				public void run()
				{
					keepBonjourParticipantsUpdateThread = true;
					keepServerParticipantsUpdateThread = true;
					
					final Thread bonjourOnlineUpdater = new Thread()
					{
						public void run()
						{	
							UpdateBonjourOnlineUsersQueueOnScreen();
						}
					};
					
					bonjourOnlineUpdater.start();
					
					
					final Thread bonjourBlockedUpdater = new Thread()
					{
						public void run()
						{	
							UpdateBonjourBlockedUsersQueueOnScreen();
						}
					};
					
					bonjourBlockedUpdater.start();
					
					final Thread bonjourShowingUpdater = new Thread()
					{
						public void run()
						{	
							UpdateBonjourShowingUsersQueueOnScreen();
						}
					};
					bonjourShowingUpdater.start();
					
					
					final Thread serverOnlineUpdater = new Thread()
					{
						public void run()
						{	
							UpdateServerOnlineUsersQueueOnScreen();
						}
					};
					
					serverOnlineUpdater.start();
					
					final Thread serverShowingUpdater = new Thread()
					{
						public void run()
						{	
							UpdateServerShowingUsersQueueOnScreen();
						}
					};
					
					serverShowingUpdater.start();
					
					final Thread serverPendingUpdater = new Thread()
					{
						public void run()
						{	
							UpdateServerPendingUsersQueueOnScreen();
						}
					};
					
					serverPendingUpdater.start();
					
					final Thread pendingNotificationsSender = new Thread()
					{
						public void run()
						{	
							SendPendingUsersNotifications();
						}
					};
					
					pendingNotificationsSender.start();
					
					final Thread backgroundChecker = new Thread()
					{
						public void run()
						{	
							// This posts a background check to the UI thread every 200 ms while
							// the activity is visible. The thread ends once the activity is no
							// longer visible or the updaters are stopped, as the next reconnect
							// does before it starts its own.
							while(RenbeViaVisibilityHelper.isActivityVisible() && keepServerParticipantsUpdateThread)
							{
								handle.post(new Runnable()
								{
									public void run()
									{
										if(isPopUpMenuShown == false)
										{
											CheckBackground();
										}
									}
								});
								
								try
								{
									Thread.sleep(200);
								} catch (InterruptedException e1)
								{
									e1.printStackTrace();
								}
							}
						}
					};
					
					backgroundChecker.start();	
					
					// Only AirPlay is restarted here; the Bonjour service, TCP server and file
					// server started in onResume are left as they are.
					apService = new AirPlayService(MainActivity.this);
					apService.start();
					
					Thread signInThread = new Thread(new Runnable()
					{
						public void run()
						{
							Utils.GetIPToConnectTo(MainActivity.this);
							
							int outCntr = 0;
							
							// Waits up to 2 x 500 ms for the server address.
							while("".equals(GetPrefs().GetSVCDDAddress()) && 2 != outCntr)
							{	
								try
								{
									Thread.sleep(500);
									outCntr ++;
								} catch (InterruptedException e)
								{
								}
							}
							
							handle.post(new Runnable()
							{	
								@Override
								public void run()
								{
									DismissServerController();
									serverController = new TCPConnectionController(GetPrefs().GetSVCDDAddress(), GetPrefs().GetSVCDDPort(), MainActivity.this);
									serverController.StartClientThread();
								}
							});
							
							try
							{
								Thread.sleep(500);
							} catch (InterruptedException e1)
							{
							}
												
							if("".equals(GetPrefs().GetLocalUserName()))
							{
								GetPrefs().SetLocalUserName(Utils.GetPhoneUserName(MainActivity.this));
								GetPrefs().SaveSettings();
							}
							
							outCntr = 0;
							
							// Same credential request loop as in onResume, but without a
							// connection it loops back to check again instead of sending.
							while("".equalsIgnoreCase(GetPrefs().GetLocalUserPass()))
							{
								if(!Utils.CheckServerConnection(serverController))
								{
									outCntr = 0;
									
									while(!Utils.CheckServerConnection(serverController) && 5 != outCntr)
									{
										outCntr ++;
										try
										{
											Thread.sleep(500);
										} catch (InterruptedException e)
										{
											e.printStackTrace();
										}
									}
									
									if(5 == outCntr)	// if no connection - forget about generating credentials if they don't exist
									{
										break;
									}
									
									continue;
								}
								
								RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								command.CreateRequestCommandJSONBody(Utils.GetPhoneUserName(MainActivity.this));
								
								SetCommandOnMain(command);
								GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
								GetCommandOnMain().SetSent(true);
								
								outCntr = 0;
								
								while(Utils.CheckServerConnection(serverController) && "".equalsIgnoreCase(GetPrefs().GetLocalUserID()) && 5 != outCntr)
								{
									outCntr ++;
									try
									{
										Thread.sleep(500);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
							}
							
							outCntr = 0;
							
							while(Utils.CheckServerConnection(serverController) && "".equalsIgnoreCase(GetPrefs().GetGoogleRegistrationId()) && 2 != outCntr)
							{
								outCntr ++;
								try
								{
									Thread.sleep(500);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}		
							}
							
							if(Utils.CheckServerConnection(serverController))
							{
								RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
													
								if(!"".equals(GetPrefs().GetLocalUserMail()))
								{
									command.CreateSignInCommandJSONBody("", GetPrefs().GetLocalUserMail(), GetPrefs().GetLocalUserPass(), GetPrefs().GetGoogleRegistrationId());
								}
								else
								{
									command.CreateSignInCommandJSONBody(GetPrefs().GetLocalUserID(), GetPrefs().GetLocalUserMail(), GetPrefs().GetLocalUserPass(), GetPrefs().GetGoogleRegistrationId());
								}
								
								if(Utils.CheckNextCommandGoodToSend(MainActivity.this))
								{
									SetCommandOnMain(command);
									serverController.SendStringMessage(command.PrepareTextCommand(), 0);
									GetCommandOnMain().SetSent(true);
								}
							}
							
							outCntr = 0;
							
							// Waits up to 10 x 500 ms, 5 s, for sign-in; on timeout the controller
							// is dismissed and the thread ends.
							while(!userIsLogged)
							{
								if(10 == outCntr)
								{
									DismissServerController();
									return;
								}
								
								outCntr ++;
								try
								{
									Thread.sleep(500);
								} catch (InterruptedException e)
								{
								}		
							}
							
							if(userIsLogged)
							{
								if(noConnectionInfoDialog.isShowing())
								{
									noConnectionInfoDialog.dismiss();
								}
							
								if(Utils.CheckServerConnection(serverController))
								{
									RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();	
									command.CreateListAllCommandJSONBody(GetPrefs().GetLocalUserID());
									
									SetCommandOnMain(command);
									GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
									GetCommandOnMain().SetSent(true);
									
									// Coordinates go out only after a counted GPS fix with neither
									// value at -200.
									if(gpsApproachesCnt >= 1)
									{
										if(GetPrefs().GetLongitude() != -200.0d && GetPrefs().GetLatitude() != -200.0d)
										{
											RenbeViaCommandWrapper commandGPS = new RenbeViaCommandWrapper();	
											commandGPS.CreateGeoLocationCommandJSONBody(GetPrefs().GetLocalUserID(), GetPrefs().GetLongitude(), GetPrefs().GetLatitude());
											
											if(Utils.CheckNextCommandGoodToSend(MainActivity.this))
											{
												SetCommandOnMain(commandGPS);
												GetServerController().SendStringMessage(commandGPS.PrepareTextCommand(), 0);
												GetCommandOnMain().SetSent(true);
											
												isCoordinatesSent = true;
											}
										}
									}
								}
								
								outCntr = 0;
								
								while(Utils.CheckServerConnection(serverController) && "".equalsIgnoreCase(GetPrefs().GetLocalUserID()) && 2 != outCntr)
								{
									outCntr ++;
									try
									{
										Thread.sleep(200);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}		
								}
							}
						}
					});
					
					signInThread.start();
				}
			}, 500);
			
			// After 500 ms, a stored show-mode time together with a send controller starts
			// ProgressTask; otherwise the reconnect flag is cleared.
			handle.postDelayed(new Runnable()
			{
				public void run()
				{
					if(GetPrefs().GetMovedInShowMode() != 0 && GetSendPicturesController() != null)
					{
						handle.post(new Runnable()
						{
							@Override
							public void run()
							{
								new ProgressTask().execute();
							}
						});
					}
					else
					{
						SetReconnectInProcess(false);
					}
				}
			}, 500);
		}
	}
	
	/**
	 * On a worker thread: tells the server the show is starting when signed in, updates the
	 * Bonjour service text with a friend-info command, and resends the current picture through the
	 * send controller.
	 */
	public void SendAutomaticReconnect()
	{
		Thread automaticReconnect = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
				
				if(Utils.CheckServerConnection(GetServerController()) && IsUserLogged())
				{
					command.CreateShowStartCommandJSONBody(GetPrefs().GetLocalUserID());
					SetCommandOnMain(command);
					GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
					GetCommandOnMain().SetSent(true);
				}
				
				RenbeViaCommandWrapper friendInfoCommand = new RenbeViaCommandWrapper();
				friendInfoCommand.CreateFriendInfoCommandJSONBody(GetPrefs().GetLocalUserID(), Utils.AdaptUserNameToIOS(GetPrefs().GetLocalUserName(), MainActivity.this), 0, 33, "", "");
	    		
	    		try
				{
					if(GetBonjourSessionInstance() != null)
					{
						// The service info text is set as the UTF-8 bytes of the friend-info
						// command.
						GetBonjourSessionInstance().SetServiceInfoText(friendInfoCommand.GetTextCommandAsString().getBytes("UTF-8"));
					}
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				if(GetSendPicturesController() != null)
				{
					GetSendPicturesController().SendSinglePictureToServer();
				}
			}
		});	
		
		automaticReconnect.start();
	}
	
	/**
	 * Picks the main background from the three server list sizes: all empty shows the
	 * no-participants image, only pending users the wait-friends image, no showing users the
	 * arrow-down image, and any showing user the plain background.
	 */
	@SuppressLint("NewApi")
	private void CheckBackground()
	{
		int showersCnt = GetServerShowingParticipantsList().GetListLength();
		int onlinersCnt = GetServerOnlineParticipantsList().GetListLength();
		int pendingCnt = GetServerPendingParticipantsList().GetListLength();
		
		int apiVersion = Build.VERSION.SDK_INT;
		
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.main_layout);
		
		if(showersCnt == 0 && onlinersCnt == 0 && pendingCnt == 0)
		{
			// Before Jelly Bean only setBackgroundDrawable is available; later versions use
			// setBackground.
			if(apiVersion < Build.VERSION_CODES.JELLY_BEAN)
			{
				mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background));
				mainLayout.postInvalidate();
				mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background_no_participants));
			}
			else
			{
				mainLayout.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background));
				mainLayout.postInvalidate();
				mainLayout.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background_no_participants));
			}
		}
		else if(showersCnt == 0 && onlinersCnt == 0 && pendingCnt > 0)
		{
			if(apiVersion < Build.VERSION_CODES.JELLY_BEAN)
			{
				mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background));
				mainLayout.postInvalidate();
				mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background_wait_friends));
			}
			else
			{
				mainLayout.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background));
				mainLayout.postInvalidate();
				mainLayout.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background_wait_friends));
			}
		}
		else if(showersCnt == 0)
		{
			if(apiVersion < Build.VERSION_CODES.JELLY_BEAN)
			{
				mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background));
				mainLayout.postInvalidate();
				mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background_arrow_down));
			}
			else
			{
				mainLayout.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background));
				mainLayout.postInvalidate();
				mainLayout.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background_arrow_down));
			}
		}
		else
		{
			if(apiVersion < Build.VERSION_CODES.JELLY_BEAN)
			{
				mainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background));
			}
			else
			{
				mainLayout.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background));
			}
		}
		
		mainLayout.postInvalidate();
	}
	
	public String getLastOpenedAlbumName(){
		
		return lastOpenedAlbumName;
	}
	
	/**
	 * Sets up the shared ImageLoader: lower thread priority, one cached size per image, MD5 file
	 * names on disk, and newest requests first; UpdateCurrentPictureBuffer reads from its memory
	 * cache.
	 */
	public static void initImageLoader(Context context)
	{
		@SuppressWarnings("deprecation")
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Empties the six participant views before the default back handling, as onPause does.
	 */
	@Override
	public void onBackPressed()
	{
		scrolledBonjourBlockedParticipantsView.removeAllViews();
		scrolledBonjourOnlineParticipantsView.removeAllViews();
		scrolledBonjourShowingParticipantsView.removeAllViews();
		
		scrolledServerOnlineParticipantsView.removeAllViews();
		scrolledServerPendingParticipantsView.removeAllViews();
		scrolledServerShowingParticipantsView.removeAllViews();
		
		super.onBackPressed();
	}
}
