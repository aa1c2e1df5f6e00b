package com.renbevia.android;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.renbevia.android.bonjour.AirPlayService;
import com.renbevia.android.bonjour.BonjourService;
import com.renbevia.android.server.TCPConnectionController;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListBlocked;
import com.renbevia.android.shared.ParticipantListOnline;
import com.renbevia.android.shared.ParticipantListPending;
import com.renbevia.android.shared.ParticipantListShowing;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPServer;
import com.renbevia.android.ui.DialogNoConnectionInfo;
import com.renbevia.android.ui.FriendNameController;
import com.renbevia.android.ui.MessageClass;
import com.renbevia.android.ui.PresentationDialog;
import com.renbevia.android.utils.RenbeViaVisibilityHelper;
import com.renbevia.android.utils.Utils;

import io.branch.referral.Branch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	private Branch branch;
	private String displayingUserID;
	private String displayingUsername;
	private ArrayList<MessageClass> listMessagesView;
	private DialogNoConnectionInfo noConnectionInforDialog;
	private AppPreferences prefs;
	public HashMap<String, Integer> samples;
	private List<String> selectedPictures;

	// Bonjour service
	private BonjourService bService = null;
	private AirPlayService apService = null;

	// Bonjour server
	private RenbeViaTCPServer bonjourServer = null;
	// participants services lists
	private ParticipantListOnline onlineBonjourParticipantsList = null;
	private ParticipantListShowing showingBonjourParticipantsList = null;
	private ParticipantListBlocked blockedBonjourParticipantsList = null;
	
	private ParticipantListOnline onlineServerParticipantsList = null;
	private ParticipantListShowing showingServerParticipantsList = null;
	private ParticipantListPending pendingServerParticipantsList = null;
	private ParticipantListPending pendingToNotifyParticipantsList = null;	
	
	private ScrollView scrolledBonjourShowingParticipantsView = null;
	private ScrollView scrolledBonjourOnlineParticipantsView = null;
	private ScrollView scrolledBonjourBlockedParticipantsView = null;
	
	private ScrollView scrolledServerShowingParticipantsView = null;
	private ScrollView scrolledServerOnlineParticipantsView = null;
	private ScrollView scrolledServerPendingParticipantsView = null;
	
	private boolean keepBonjourParticipantsUpdateThread = false;
	private boolean keepServerParticipantsUpdateThread = false;
	
	// current, next and previous slots index
	private int currentSlot = 2;
	private int nextSlot = 3;
	private int prevSlot = 1;
	
	// current, next and previous picture index
	private int currentPictureIndex = 0;
	private int nextPictureIndex = 0;
	private int prevPictureIndex = 0;
	
	// server
	private TCPConnectionController serverController = null;

	private GoogleCloudMessaging gcm;
	private boolean isCoordinatesSent;
	private PresentationDialog dialog;
	private FriendNameController fNameController;
	private double latitude;
	private double longitude;
	private volatile boolean isLoginInProgress;
	private BroadcastReceiver mMessageReceiver;
	
	@Override
	public void onPause(){
		
		if (isLoginInProgress) {
			super.onPause();
			return;
		}
		// While a login is in progress the activity is paused without any teardown, so
		// connections, participant lists and dialogs stay intact for the login flow to return to.
		RenbeViaVisibilityHelper.ActivityPaused();
		scrolledBonjourBlockedParticipantsView.removeAllViews();
		scrolledBonjourOnlineParticipantsView.removeAllViews();
		scrolledBonjourShowingParticipantsView.removeAllViews();
		scrolledServerOnlineParticipantsView.removeAllViews();
		scrolledServerPendingParticipantsView.removeAllViews();
		scrolledServerShowingParticipantsView.removeAllViews();
		isCoordinatesSent = false;
		// -200 lies outside every valid latitude and longitude, so it marks the coordinates as not
		// yet known and forces them to be sent again after resuming.
		latitude = -200.0; 
		longitude = -200.0;
		
		
		
		if (noConnectionInforDialog != null) {
			if (noConnectionInforDialog.isShowing()) {
				noConnectionInforDialog.dismiss();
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
		
		// Blocked users are kept only while there are fewer than 100. With 100 or more the stored
		// list is reset to empty rather than truncated.
		if (100 > GetBlockedGeoUsersList().size()){
			for (int cnt = 0; cnt < GetBlockedGeoUsersList().size(); cnt++){
				
				// Duplicates are skipped, and each entry is stored followed by ';', for example
				// "a;b;".
				if (!allBlockedGeo.contains(GetBlockedGeoUsersList().get(cnt))) {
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
		
		// The in-memory list is emptied once it has been persisted, so it is rebuilt from
		// preferences on the next start.
		GetBlockedGeoUsersList().clear();
		
		// Pending participants are saved as a JSON array of {"id","name","appeared"} objects so
		// that they survive the pause.
		JSONArray pendingArr = new JSONArray();
		for (int cnt = 0; cnt < GetServerPendingParticipantsList().GetListLength(); cnt++) {
			JSONObject obj = new JSONObject();
			Participant part = GetServerPendingParticipantsList().GetParticipant(cnt);
			
			try {
				obj.put("id", part.GetUserId());
				obj.put("name", part.GetUserName());
				obj.put("appeared", part.GetAppearedOn());
				pendingArr.put(obj);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		GetPrefs().SetPendingUsers(pendingArr.toString());
		GetPrefs().SaveSettings();
		
		// The receiver is unregistered on every pause that gets this far, so it has to be
		// registered again when the activity resumes.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		
		if (dialog != null) {
			if (dialog.isDialogShowing) {
				// The countdown timer and the video are stopped only when the counter is running.
				// Otherwise only the video flag is cleared before the dialog is dismissed.
				if (dialog.timer != null && dialog.isCounterRunning) {
					dialog.timer.cancel();
					dialog.isCounterRunning = false;
					dialog.counter = 0;
					dialog.timer = null;
					dialog.videoView.stopPlayback();
					dialog.isVideoRunning = false;
				}
				else {
					dialog.isVideoRunning = false;
				}
				
				dialog.dismiss();
			}
		}
		
		if (GetViewPictureController() != null) {
			// The chat notice is sent only while connected and logged in, before the sign-out in
			// StopServerActivities closes the connection.
			if (Utils.CheckServerConnection(GetServerController())) {
				if (IsUserLogged()) {
					command = new RenbeViaCommandWrapper();
					command.CreateChatCommandJSONBody(GetPrefs().GetLocalUserID(), getResources().getString(R.string.stop_watching_session));
					SetCommandOnMain(command);
					GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
					GetCommandOnMain().SetSent(true);
					
					// Each stop-watching notice increments the controller's left counter by one.
					int counter = serverController.GetLeftCounter();
					counter++;
					serverController.SetLeftCounter(counter);
					
					MessageClass localMess = new MessageClass(GetPrefs().GetLocalUserName() + ":" + getResources().getString(R.string.stop_watching_session), false);
					GetMessagesList().add(localMess);
					
					SetIsChatMessageReceived(true);
				}
				
			}
		}
		
		// Show-mode time tracking is reset only when no session is active.
		if (!isInSession()) { 
			// reset the service time tracked
			GetPrefs().SetMovedInShowMode(0L);
			GetPrefs().SaveSettings();
		}
		
		// Clear the SVCDD address
		GetPrefs().SetSVCDDAddress("");
		GetPrefs().SaveSettings();
		
		// Sign-out has to happen before the user is marked logged out, because
		// StopServerActivities sends it only while IsUserLogged() is true.
		try {
			// stop all activities
			
			StopServerActivities(true);
			
			// destroy the picture controller connection
			StopPictureControllerConnection();

			SetUserLogged(false);
			
			StopMainActivities();
		}
		catch (Exception e) { }
		
		// Memory-cached images are saved last, after all network teardown, even if that teardown
		// threw.
		prefs.SaveMemoryCachedImages();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Ends the analytics and Branch sessions that belong to this activity's visible lifetime.
		FlurryAgent.onEndSession(this);
		branch.closeSession();
		super.onStop();
	}
	
	///////////////// HELPERS ////////////////////////////
	
	///////////// NETWORKING //////////////////////
	// Google
	
	public void GetGoogleRegistrationID(){
		
		try{
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			}
			
			
			// register() performs a blocking network call, so this method must not be called on
			// the UI thread. If it fails with an IOException, the stored registration id is left
			// unchanged.
			String regId = gcm.register("YOUR_GCM_SENDER_ID");
			GetPrefs().SetGoogleRegistrationId(regId);
		}
		catch(IOException ex){ }
		
	}
	
	///////////////// BONJOUR SHOW MODE ACTIVITIES //////////////////
	public void StopBonjourActivities() {
		// The server thread is stopped synchronously on the calling thread. The client shutdown
		// below runs on a worker thread because each join can wait up to 500 ms per participant.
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
			
				if (null != bService) {
					bService.StopService(); 
				}
				
				if (null != apService) {
					apService.StopService();
				}
			}
		}).start();
		
	}
	
	public void StopServerActivities(boolean shouldSendSignOut) {
		
		try {
			if (null != serverController) {
				// Setting the keep-alive flag before stopping the client thread is part of the
				// shutdown sequence here.
				serverController.SetKeepAliveProgress(true);
				
				// A sign-out is sent only when requested, connected and logged in. Any failure is
				// swallowed so that the lists below are still cleared.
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
	 * Slots 0, 1 and 2 map to GetSlot1, GetSlot2 and GetSlot3. After a reset the previous, current
	 * and next slots are 0, 1 and 2.
	 */
	public void ResetSlots() {
		currentSlot = 1;
		prevSlot = 0;
		nextSlot = 2;
	}
	/**
	 * Every index moves forward modulo 3, with 2 wrapping to 0. For example, prev 0, current 1,
	 * next 2 becomes prev 1, current 2, next 0.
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
	 * Every index moves back modulo 3, with 0 wrapping to 2. For example, prev 0, current 1, next
	 * 2 becomes prev 2, current 0, next 1.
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
	
public void ResetPicturesIndexes() {
		
		// With a single picture, previous, current and next all point to index 0. Otherwise
		// previous wraps to the last index, so with 4 pictures the indexes are prev 3, current 0,
		// next 1.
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
	 * Every index moves forward modulo selectedPictures.size(). With 4 pictures, prev 3, current
	 * 0, next 1 becomes prev 0, current 1, next 2.
	 */
	public void ShiftPicturesRigth() {
		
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
	 * Every index moves back modulo selectedPictures.size(). With 4 pictures, prev 3, current 0,
	 * next 1 becomes prev 2, current 3, next 0.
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
	
	public File GetCurrentFileSlot() {
		File toRet;
			
		// Any index outside 0..2 falls back to GetSlot2. The same holds for the next and previous
		// lookups.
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
			// A path starting with "/" is a local file, and its bitmap is taken from the image
			// loader's memory cache at JPEG quality 100. That requires the image to be cached
			// already, since get(0) is read without a check.
			if (curPicturePath.startsWith("/")) {

				List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri("file:///" + curPicturePath, ImageLoader.getInstance().getMemoryCache());
				bitmaps.get(0).compress(Bitmap.CompressFormat.JPEG, 100, outStrm);
			}
			else {
				// Any other value is a key into samples, which maps it to a drawable resource id.
				// That resource is re-encoded at JPEG quality 40.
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
	 * Copies the file byte by byte into the next slot, overwriting it. A missing source file is
	 * logged and leaves the slot untouched.
	 */
	public void UpdateNextPictureBuffer(String nextPicturePath) {
		FileInputStream inPicture;
		try {
			inPicture = new FileInputStream(nextPicturePath);
			FileOutputStream outPicture = new FileOutputStream(GetNextFileSlot());
			int needle;
			while (true) {
				needle = inPicture.read();
				if (-1 == needle) break;
				outPicture.write(needle);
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
	 * Copies the file byte by byte into the previous slot, overwriting it. A missing source file
	 * is logged and leaves the slot untouched.
	 */
	public void UpdatePreviousPictureBuffer(String prevPicturePath) {
		FileInputStream inPicture;
		try {
			inPicture = new FileInputStream(prevPicturePath);
			FileOutputStream outPicture = new FileOutputStream(GetPreviousFileSlot());
			int needle;
			while (true) {
				needle = inPicture.read();
				if (-1 == needle) break;
				outPicture.write(needle);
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
	
	public void SetDisplayingUserInfo(String userId) {
		displayingUserID = userId;
		SetDisplayingUsername(userId);
	}
	
	/**
	 * The name is looked up in this order: server showing, Bonjour showing, server online, Bonjour
	 * online. The first match wins. If there is no match or the id is null, the previously
	 * displayed name is kept.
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
	
}
