package com.renbevia.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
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
import com.renbevia.android.shared.RenbeViaTCPServer;
import com.renbevia.android.ui.DialogNoConnectionInfo;
import com.renbevia.android.ui.FileBrowserDialog;
import com.renbevia.android.ui.FriendNameController;
import com.renbevia.android.ui.MessageClass;
import com.renbevia.android.ui.PhoneBookAdapterModelView;
import com.renbevia.android.ui.PhoneBookController;
import com.renbevia.android.ui.PhoneBookModelViewFriend;
import com.renbevia.android.ui.PresentationDialog;
import com.renbevia.android.ui.SendPicturesController;
import com.renbevia.android.ui.UserManagerDialog;
import com.renbevia.android.ui.ViewPictureController;
import com.renbevia.android.utils.GPSLocation;

import io.branch.referral.Branch;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends ActionBarActivity{
    
    //-------------MEMBERS--------------
    static final String SELECTED_PICS_FOR_ALBUM_DIR = "none";
    static final String DIALOG_DISPLAYED = "displayedDialog";
    static final String DISPLAYED_ALBUM_NAME = "displayedAlbum";
    private static final int widthPixels = 150;

    /**
     * This aliases the activity itself, so anonymous inner classes can reach it as a Context.
     */
    Context context = this;
    
    /**
     * This is static, so it is shared by every instance of this activity and survives the creation
     * of a new instance.
     */
    public static boolean isPresentationDialogShown = false;
    
    //Bonjour service
    private BonjourService bService = null;
    
    //AirPlay service
    private AirPlayService apService = null;
    
    //Bonjour standalone server
    private RenbeViaTCPServer bonjourServer = null;
    
    //connections of the Bonjour server
    private HashMap<String, RenbeViaTCPServer.CommunicationThread> serverConnections;
    
    //Bonjour all participants
    private ParticipantListOnline onlineBonjourParticipantsList = null;
    private ParticipantListShowing showingBonjourParticipantsList = null;
    private ParticipantListBlocked blockedBonjourParticipantsList = null;
    
    //Server participants
    private ParticipantListOnline onlineServerParticipantsList = null;
    private ParticipantListShowing showingServerParticipantsList = null;
    private ParticipantListPending pendingServerParticipantsList = null;
    private ParticipantListPending pendingToNotifyParticipantsList = null;
    
    //Common participants
    private AllParticipantsList allParticipantsList = null;
    
    private Participant participantToHandleOnTouch;
    
    private View participantsList = null;
    private View albumsList = null;
    
    private ScrollView scrolledBonjourShowingParticipantsView = null;
    private ScrollView scrolledBonjourOnlineParticipantsView = null;
    private ScrollView scrolledBonjourBlockedParticipantsView = null;
    private ScrollView scrolledServerShowingParticipantsView = null;
    private ScrollView scrolledServerOnlineParticipantsView = null;
    private ScrollView scrolledServerPendingParticipantsView = null;
    private HorizontalScrollView scrolledAlbumsView = null;
    
    //bool which keeps participants update threads alive
    private boolean keepBonjourParticipantsUpdateThread = false;
    private boolean keepServerParticipantsUpdateThread = false;
    
    private Handler handle = null;
    
    private File pictureSlot1 = null;
    private File pictureSlot2 = null;
    private File pictureSlot3 = null;
    
    /**
     * The three picture files rotate through slot numbers 1 to 3. The current picture starts in
     * the middle slot, with the previous picture in slot 1 and the next in slot 3, so neighbours
     * on both sides can be prepared.
     */
    private int currentSlot = 2;
    private int nextSlot = 3;
    private int prevSlot = 1;
    private int currentPictureIndex = 0;
    private int nextPictureIndex = 0;
    private int prevPictureIndex = 0;
    
    //current screen parameters used to correctly present the pictures
    private float screenDensity = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int contentViewHeight;
    private int orientation;
    private int screenHeightWidthoutStatusbar;
    private int statusBarHeight;
    private double mWidthDPI;
    private double mHeightDPI;
    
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
    
    private boolean isFriendNameControllerShown = false;
    
    private ArrayList<PhoneBookAdapterModelView> friendsToInvite = new ArrayList<PhoneBookAdapterModelView>();
    private ArrayList<PhoneBookModelViewFriend> friendsToNotify = new ArrayList<PhoneBookModelViewFriend>();
    
    //Choose Pictures For Albums dialog
    private FileBrowserDialog fileBrawserDialog;
    
    //name of the current viewed folder in FileBrowser Dialog
    private String directoryOpenedForReview = null;
    
    private String lastOpenedAlbumName = null;
    
    private String displayingUserID;
    
    private String displayingUsername;
    
    private ImageView imageAddFriendsIcon = null;
    
    private TextView participantsText = null;
    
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
    
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    
    public HashMap<String, Integer> samples;
    
    private GoogleCloudMessaging gcm = null;
    
    private UserManagerDialog userManagementDialog = null;
    
    private DialogNoConnectionInfo noConnectionInforDialog;
    
    private boolean isInSessionFlag = false;
    
    //flag used to determine if the coordinates have been sent for this session
    private boolean isCoordinatesSent = false;
    
    private boolean isViewingPictures = false;
    
    private boolean isFileBrowserShown = false;
    
    private boolean isSelectPicturesForAlbumShown = false;
    
    private boolean isListPicturesControllerShown = false;
    
    //showed picture controller instance
    private ViewPictureController showedViewPicturesController;
    
    //showed sendPictures controller
    private SendPicturesController showedSendPicturesController;
    
    //dialog asking to presentation of the sessin
    @SuppressWarnings("unused")
    private PresentationDialog dialog;
    
    private Branch branch;
    
    //flag set while the user is logged in
    private boolean userIsLogged = false;
    
    //Used to retrieve the phone contacts by Phonebook
    @SuppressWarnings("unused")
    private PhoneBookController friendsController = null;
    
    //Stores the watch requests sent
    private ArrayList<String> sendWatchRequests = new ArrayList<String>();
    
    private boolean invitationNotAccepted = false;
    
    //flag for a settings update that has not been executed yet
    private boolean settingsUpdateNotExecuted = false;
    
    private long testUploadTimeMS = 0;
    
    private boolean hasPictureSent = false;
    
    //stores the user IDs that have been blocked via GEO settings
    private ArrayList<String> blockedGeoUsersIDs = new ArrayList<String>();
    
    private boolean isReconnectInProcess = false;
    
    //Drop down menu with the list of watched user names
    private FriendNameController fNameController = null;
    
    private GPSLocation mMyGPSLocation;
    
    /**
     * -200 lies outside the valid latitude range of -90 to 90, so it cannot be mistaken for a real
     * position and marks that no fix is known yet.
     */
    private double latitude = -200;
    
    /**
     * -200 lies outside the valid longitude range of -180 to 180, so it marks that no fix is known
     * yet.
     */
    private double longitude = -200;
    
    private boolean isPhonebookDialogShown = false;
    
    private boolean isSettingsDialogShown = false;
    
    public boolean isGridViewFileBrowserShown = false;
    
    private boolean isPopUpMenuShown = false;
    
    private int numberOfPicturesInChannel = 0;
    
    /**
     * Holds the number of pictures in the channel as last reported through this setter.
     */
    public void SetNumberOfPicturesInChannel(int val){
    	numberOfPicturesInChannel = val;
    }
    
    public int GetNumberOfPicturesInChannel(){
    	return numberOfPicturesInChannel;
    }
    
    private ArrayList<MessageClass> listMessagesView;
    
    public ArrayList<MessageClass> GetMessagesList(){
    	return listMessagesView;
    }
    
    public int GetScreenHeightWihoutStatusBar(){
    	return screenHeightWidthoutStatusbar;
    }
    
    public int GetScreenWidth(){
    	return screenWidth;
    }
    
    /**
     * This is volatile because the flag is written and read from different threads through the
     * getter and setter.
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
    	// This returns the stored list itself, so changes made by the caller are seen here.
    	return (ArrayList<String>) selectedPictures;
    }
    
    //access to the watching participants list
    public ArrayList<Participant> GetWatchingParticipants(){
    	// This returns the stored list itself, so changes made by the caller are seen here.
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
    	// Grants the right to start a watching session.
    	watchingRightGranted = true;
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
    public void SetCurrentPictureIndex(int slot){
    	currentPictureIndex = slot;
    }
    
    //get the next picture index
    public int GetNextPictureIndex(){
    	return nextPictureIndex;
    }
    
    //set the next picture index
    public void GetNextPictureIndex(int slot){
    	nextPictureIndex = slot;
    }
    
    //get the prev picture index
    public int GetPreviousPictureIndex(){
    	return prevPictureIndex;
    }
    
    //set the prev picture index
    public void SetPreviousPictureIndex(int slot){
    	prevPictureIndex = slot;
    }
    
    //get the flag to show the freshly loaded picture
    public boolean GetShowPicturePermission(){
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
        // This overwrites the field with a new controller and starts its thread at once. A
        // controller held before this call is stopped only through
        // StopPictureControllerConnection.
        pictureController = new TCPPictureRetrievalController(ip, port, this);
        pictureController.StartClientThread();
    }
    
    //Stop the picture Controller client thread
    public void StopPictureControllerConnection(){
    	// The null check makes repeated calls harmless. Clearing the field after stopping means
    	// the next InitPictureControllerConnection starts from a fresh controller.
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
    	// This returns the live list, so callers add and remove entries in place.
    	return friendsToInvite;
    }
    
    //Get the array list of friends to display them on notification list
    public ArrayList<PhoneBookModelViewFriend> GetListOfFriendsToNotify(){
    	// This returns the live list, so callers add and remove entries in place.
    	return friendsToNotify;
    }
    
    //return the list of all sent watch requests
    public ArrayList<String> GetWatchRequestsSent(){
    	// This returns the live list, so callers record sent requests directly in it.
    	return sendWatchRequests;
    }
    
    //return the list of the users which have been blocked by GEO settings (rights)
    public ArrayList<String> GetBlockedGeoUsersList(){
    	// This returns the live list, so callers add blocked IDs directly to it.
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
     * This returns the live map of Bonjour server connections, keyed by string, so callers change
     * it in place.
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
    public void SetInvitationNotAccepted(boolean isAccepted){
    	invitationNotAccepted = isAccepted;
    }
    
    //Check if the invitation dialog was not accepted
    public boolean GetInvitationNotAccepted(){
    	return invitationNotAccepted;
    }
    
    public void SetUpdateNoExecuted(boolean isExec){
    	settingsUpdateNotExecuted = isExec;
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
    	return noConnectionInforDialog;
    }
    
    public boolean IsReconnectInProcess(){
    	return isReconnectInProcess;
    }
    
    public void SetReconnectInProcess(boolean set){
    	isReconnectInProcess = set;
    }
    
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
     * This is volatile so a change made on one thread is seen at once by other threads.
     */
    private volatile boolean isLoginInProgress = false;
    
    public int GetJoinedMessagesCount(){
    	int toRet = 0;
    	// Counts the messages whose text contains the localized "start watching" string. A message
    	// that contains the phrase twice still counts once. listMessagesView must be set before
    	// this is called.
    	for(int cnt = 0; cnt < listMessagesView.size(); cnt++){
    		String mess = listMessagesView.get(cnt).GetStringMessage();
    		if(mess.contains(getResources().getString(R.string.start_watching_session))){
    			toRet++;
    		}
    	}
    	
    	return toRet;
    }
    
    public int GetLeftMessagesCount(){
    	int toRet = 0;
    	// This mirrors GetJoinedMessagesCount but matches the localized "stop watching" string, so
    	// the two counts can be compared to find who is still watching.
    	for(int cnt = 0; cnt < listMessagesView.size(); cnt++){
    		String mess = listMessagesView.get(cnt).GetStringMessage();
    		if(mess.contains(getResources().getString(R.string.stop_watching_session))){
    			toRet++;
    		}
    	}
    	
    	return toRet;
    }
    
    public void ResetNoConnectionDialog(){
    	// Each call builds a new dialog instance and replaces the reference, so
    	// GetNoConnectionDialog returns the new one afterwards.
    	noConnectionInforDialog = new DialogNoConnectionInfo(MainActivity.this);
    }
    
    public void DismissServerController(){
    	if(serverController != null){
    		
    		// The thread is stopped before the reference is dropped, so no running client is left
    		// without a holder. Calling this when no controller exists does nothing.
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
    	// Two participants count as the same when their user IDs match ignoring case. The entry
    	// already in the list is kept and the new one is dropped. The watchingParticipants list
    	// must be created before the first call.
    	for(int cnt = 0; cnt < watchingParticipants.size(); cnt++){
    		Participant participant = watchingParticipants.get(cnt);
    		if(participant.GetUserId().equalsIgnoreCase(part.GetUserId())){
    			return;
    		}
    	}
    	
    	watchingParticipants.add(part);
    }
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      
    	@Override
        public void onReceive(Context context, Intent intent) {     
    		  // An intent without the "notification_name" extra, or with an empty value, is
    		  // ignored and shows no dialog.
    		  String message = intent.getStringExtra("notification_name");  		  
         
    		  if(message != null && !message.isEmpty()){
    			  // The builder gets MainActivity.this rather than the receiver's context
    			  // argument, because an AlertDialog needs an activity window to attach to.
    			  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
    			  alertDialogBuilder.setTitle(getResources().getString(R.string.dialogue_caption_notification));

    			  // set dialog message
    			  alertDialogBuilder.setCancelable(false);
    			  alertDialogBuilder.setMessage(message);

    			  alertDialogBuilder.setPositiveButton (getResources().getString(R.string.dialogue_button_ok),new DialogInterface.OnClickListener() 
    			        {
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
}
