/*
 * Shows a two-tab dialog where the user picks app friends to notify and phone contacts to invite
 * by SMS. onCreate builds the tabs, search boxes and invite button, then one second later starts
 * ProgressTask, which builds the friends list from the activity's participant list and the
 * contacts list from the phone's contacts provider, and starts a thread that rebuilds the friends
 * list about once a second while the dialog lives. Ticked entries go into lists owned by
 * MainActivity, and the invite button acts on them: a notify command per friend, and for contacts
 * a short Branch link sent by SMS on a worker thread, with each new contact added to the pending
 * participants list and saved to prefs as JSON. sentReceiver and deliveredReceiver report SMS
 * results, and a failed send takes the contact off the pending lists again. dismiss stops the
 * refresh loop and the task, unregisters the receivers and clears the activity's reference to this
 * dialog.
 */
package com.renbevia.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.utils.Utils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog is its own cancel listener (see show) and its onCancel does nothing, so a cancel
 * still ends in the overridden dismiss through the platform's cancel-then-dismiss path. Every
 * constructor stores a context that later code casts to MainActivity, so it must be one.
 */
public class PhoneBookController extends Dialog implements
		DialogInterface.OnCancelListener {

	/**
	 * The handler instance, used by the current thread
	 */
	private Handler handle;

	/**
	 * The caller context instance
	 */
	private Context callerContext;
	
	/**
	 * The 2-tabs TabHost, responsible for switching between the "Friends"
	 * and "Contacts" panes
	 */
	private TabHost tabHost = null;
	
	/**
	 * The View containing the controller for the phone contacts
	 */
	private ListView scrollViewControllerContacts;
	
	/**
	 * The View containing the controller for the RenbeVia friends
	 */
	private ListView scrollViewControllerFriends;

	/**
	 * The phone book adapter holding the entries for the phone contacts
	 */
	private PhoneBookAdapter phoneBookAdapter;
	
	/**
	 * The friends adapter holding the view models for the RenbeVia friends
	 */
	private ArrayAdapterFriends adapterFriends;
	
	/**
	 * The list of model views representing the phone contacts
	 */
	private List<PhoneBookAdapterModelView> phoneModelViewList;
	
	/**
	 * The list of model views representing the RenbeVia friends
	 */
	List<PhoneBookModelViewFriend> phoneModelViewListFriends;

	/**
	 * A unique identifier of the SMS "delivered" feature
	 */
	private final static String SMS_DELIVERED = "sms_delivered";
	
	/**
	 * A unique identifier of the SMS "sent" feature
	 */
	private final static String SMS_SENT = "sms_sent";
	
	/**
	 * The "Invite" button becoming enabled/disabled depending on the
	 * number of selected users
	 */
	public static Button inviteButton;
	
	/**
	 * The label "Phonebook"
	 */
	TextView titlePhonebook;
	
	/**
	 * The whole linear layout
	 */
	LinearLayout inRowLayout;
	
	/**
	 * The list of all participants
	 */
	List<Participant> participantsList;
	
	/**
	 * The database containing all phone contacts
	 */
	public static Cursor phones;
	
	/**
	 * The width of the dialog, 20 pixels less than the screen width
	 */
	private int dialogWidth;
	
	/**
	 * A flag indicating whether the controller for the RenbeVia friends has been set up
	 */
	private boolean isSetFriendsFunctionCalled = false;
	
	/**
	 * The search box for the RenbeVia friends
	 */
	private EditText searchFriends;
	
	/**
	 * The search box for the phone contacts
	 */
	private EditText searchContacts;
	
	/**
	 * The list of search results among the RenbeVia friends
	 */
	List<PhoneBookModelViewFriend> filteredList = new ArrayList<PhoneBookModelViewFriend>();
	
	/**
	 * The list of search results among the phone contacts
	 */
	List<PhoneBookAdapterModelView> filteredListContacts = new ArrayList<PhoneBookAdapterModelView>();
	
	/**
	 * A flag indicating whether the SMS "sent" feature has been registered
	 */
	private boolean hasRegisteredSentReceiver = false;
	
	/**
	 * A flag indicating whether the SMS "delivered" feature has been registered
	 */
	private boolean hasRegisteredDeliveredReceiver = false;
	
	/**
	 * A flag indicating whether the dismiss operation is in progress
	 */
	private boolean isDismissInProgress = false;
	
	/**
	 * Set only when the delayed starter in onCreate runs. It stays null if dismiss comes first,
	 * which is why dismiss checks it before cancelling.
	 */
	private ProgressTask friendsRetrievalTask;
	
	/**
	 * Shared between the SMS worker thread and the Branch link callback. The worker resets it to
	 * "" for each contact and then polls until the callback puts a URL in it or the wait runs out.
	 */
	private String branchURL = "";
	
	/**
	 * Set to true by deliveredReceiver whenever a delivery report arrives.
	 */
	private boolean receiverHasAnswer = false;
	
	/**
	 * Copied from senderHasError when a delivery report comes back OK. The "delivered" toast is
	 * shown only while it is false.
	 */
	private boolean receiverHasError = true;
	
	/**
	 * Reset at the start of each sent result and set to true for any of the four listed error
	 * codes. deliveredReceiver reads whatever value was written last.
	 */
	private boolean senderHasError = false;
	
	/**
	 * Cleared at the start of each contact in the send loop and set once that contact is newly
	 * added to pending. The sent receiver's thread waits on it, for at most 51 polls of 200 ms
	 * (about 10.2 s), before it removes a failed contact.
	 */
	private boolean userAddedToPending = false;
	
	/**
	 * Keeps the once-a-second refresh thread started by ProgressTask running. dismiss sets it to
	 * false, so the loop ends after its current sleep.
	 */
	private boolean updateListFriends = true;
	
	/**
	 * True while the friends search box has text. The refresh loop skips rebuilding then, so the
	 * filtered view is not replaced by the full list.
	 */
	private boolean isUserTyping = false;
	
	/**
	 * True while at least one friend is ticked, and it pauses the refresh so the ticks are not
	 * lost. The refresh loop clears it when the adapter reports no touch being handled.
	 */
	private boolean isUserSelected = false;
	
	/**
	 * Set on every touch-down on the friends list, and it pauses the refresh. It is cleared
	 * together with isUserSelected in the refresh loop.
	 */
	private boolean isViewScrolling = false;
	
	/**
	 * Setter of the current state of the selected Renbevia friends
	 */
	public void setIsUserSelected(boolean flag){
		this.isUserSelected = flag;
	}
	
	/**
	 * Getter of the current state of the selected Renbevia friends
	 */
	public boolean getIsUserSelected(){
		return this.isUserSelected;
	}

	/**
	 * @param context
	 *            the context of the application
	 */
	public PhoneBookController(Context context) {
		super(context);
		// onCreate, the click handlers and dismiss all cast this context to MainActivity, so
		// passing any other Context fails with a ClassCastException.
		callerContext = context;
	}

	/**
	 * @param context
	 *            the context of the application
	 * @param theme
	 *            the theme of the application
	 */
	public PhoneBookController(Context context, int theme) {
		super(context, theme);
		callerContext = context;
	}

	/**
	 * @param context
	 *            the context of the application
	 * @param cancelable
	 *            the cancelable state of the dialog
	 * @param cancelListener
	 *            a reference to a generic dialog interface
	 */
	public PhoneBookController(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		callerContext = context;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // A window feature must be requested before setContentView, so this call has to stay ahead
        // of the layout call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
        
        setContentView(R.layout.phonebook_list);
        
        // Created on the thread running onCreate, the UI thread. Every background thread in this
        // class posts its view and dialog work through it.
        handle = new Handler();
        callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The screen size drives the search box width, the title and button heights, and the
        // dialog width set at the end of onCreate.
        int width = ((MainActivity)callerContext).GetScreenWidth();
        int height = ((MainActivity)callerContext).GetScreenHeightWithoutStatusBar();
        
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById needs setup() before any addTab call, or adding the
        // tabs fails.
        tabHost.setup();
        
        // Friends tab
        TabHost.TabSpec specFriends = tabHost.newTabSpec(callerContext.getResources().getString(R.string.tab_friends)).
        		setIndicator(callerContext.getResources().getString(R.string.friends)).
        		setContent(R.id.scrollFriends);
        // The tag comes from a string resource, but onTabChanged and ProgressTask compare tags
        // with the literals "friends" and "contacts". The resource values must equal those
        // literals, or the search boxes and the start tab are not switched.
        tabHost.addTab(specFriends);
        
        // Contacts tab
        TabHost.TabSpec specContacts = tabHost.newTabSpec(callerContext.getResources().getString(R.string.tab_contacts)).
        		setIndicator(callerContext.getResources().getString(R.string.contacts)).
        		setContent(R.id.scrollContacts);
        tabHost.addTab(specContacts);
        
		scrollViewControllerFriends = (ListView)findViewById(R.id.scrollFriends);
		scrollViewControllerContacts = (ListView)findViewById(R.id.scrollContacts);
		
		scrollViewControllerContacts.setTextFilterEnabled(true);
		
		// Any touch-down marks the list as scrolling, which pauses the refresh thread until it
		// clears the flag. Returning false leaves the event to the ListView, so scrolling and item
		// clicks still work.
		scrollViewControllerFriends.setOnTouchListener(new View.OnTouchListener () {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        int action = event.getAction();
		        switch (action) {
		        case MotionEvent.ACTION_DOWN:
		        	isViewScrolling = true;
		            break;
		        }
		        return false;
		    }
		});
		
		searchFriends = (EditText)findViewById(R.id.editTextSearchFriends);
		
		// For example, a width of 1080 gives (1080 - 20) * 100 / 100 = 1060 pixels for both search
		// boxes.
		int addBarWidth = (width - 20) *100 / 100;
		
		searchFriends.setWidth(addBarWidth);
		Typeface custom_font_search = Typeface.createFromAsset(
				callerContext.getAssets(), "fonts/Roboto-Light.ttf");
		
		searchFriends.setTypeface(custom_font_search);
		searchFriends.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    }
		    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
		    // The text is read back from the box itself. An empty box clears isUserTyping, which
		    // lets the refresh loop rebuild the full list again.
		    public void onTextChanged(CharSequence sc, int start, int before, int count) {
		    	String search = searchFriends.getText().toString();
		    	if(search.isEmpty()){
		    		isUserTyping = false;
		    	}else{
		    		isUserTyping = true;
		    	}
		        // The adapter is created in the background task started one second after onCreate;
		        // typing before then has no list to filter yet.
		        if (adapterFriends != null) {
		        	adapterFriends.filter(search);
		        }
		    } 
		});
		
		searchContacts = (EditText)findViewById(R.id.editTextSearchContacts);
		searchContacts.setWidth(addBarWidth);
		
		searchContacts.setTypeface(custom_font_search);
		searchContacts.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    }
		    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
		    public void onTextChanged(CharSequence sc, int start, int before, int count) {
		    	String search = searchContacts.getText().toString();
		    	if (phoneBookAdapter != null) {
		    		// The contacts adapter only exists after ProgressTask has built it, so text
		    		// typed earlier filters nothing.
		    		phoneBookAdapter.filter(search);
		    	}
		    } 
		});
		
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				
				// The tags are compared as literals here (see the tab specs above). Each branch
				// shows only the search box that belongs to the chosen tab.
				if(tabHost.getCurrentTabTag().equals("friends")){
					searchContacts.setVisibility(View.INVISIBLE);
					searchFriends.setVisibility(View.VISIBLE);
					searchFriends.setHint(callerContext.getResources().getString(R.string.search_friends));
				}else if(tabHost.getCurrentTabTag().equals("contacts")){
					searchFriends.setVisibility(View.INVISIBLE);
					searchContacts.setHint(callerContext.getResources().getString(R.string.search_contacts));
					searchContacts.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		((MainActivity)callerContext).GetListOfContactsToAdd().clear();

		// The button is kept in a static field, so it points at the button of the most recently
		// created dialog. It starts unclickable until an item is ticked.
		inviteButton = (Button)findViewById(R.id.sendSMS);
        inviteButton.setClickable(false);
        // setAlpha is called only when SDK_INT is greater than 11, so the dimmed look shows on
        // level 12 and up.
        if (Build.VERSION.SDK_INT > 11)
        {
          inviteButton.setAlpha(0.3f);
        }
		
		titlePhonebook = (TextView)findViewById(R.id.textViewTitlePhonebook);
		RelativeLayout.LayoutParams titlePhonebookParams = new RelativeLayout.LayoutParams(
				width, height *10/100);
		titlePhonebookParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titlePhonebook.setLayoutParams(titlePhonebookParams);
		titlePhonebook.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		
		Typeface custom_font_title = Typeface.createFromAsset(
				callerContext.getAssets(), "fonts/Roboto-Bold.ttf");
		titlePhonebook.setTypeface(custom_font_title);

		Typeface custom_font = Typeface.createFromAsset(callerContext.getAssets(),
				"fonts/Roboto-Light.ttf");

		
		RelativeLayout.LayoutParams inviteButtonParams = new RelativeLayout.LayoutParams(
				width, height *8/100);
		inviteButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		inviteButton.setLayoutParams(inviteButtonParams);
		inviteButton.setTypeface(custom_font);
		
		// The friends block and the contacts block are independent, so one click can both notify
		// friends and invite contacts when both lists have entries.
		inviteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if(((MainActivity)callerContext).GetListOfFriendsToNotify().size() > 0){
					
					FlurryAgent.onEvent(callerContext.getResources().getString(R.string.flurry_send_notification_existing_friend));
					
					// The connection and login are checked again for every friend. A friend is
					// skipped with no command when either check fails, and the loop goes on.
					for(int cnt = 0; cnt < ((MainActivity)callerContext).GetListOfFriendsToNotify().size(); cnt++){
						
						// check if there is an internet connection
						if (Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController())) {
							if (((MainActivity)callerContext).IsUserLogged()) {
								PhoneBookModelViewFriend modelView = 
										((MainActivity)callerContext).GetListOfFriendsToNotify().get(cnt);

								String userName = ((MainActivity)callerContext).GetPrefs().GetLocalUserName();
								
								// Long names are shortened for the notification. A 30-character
								// name becomes its first 25 characters plus "... ", while a name
								// of 25 characters or fewer is used whole.
								int userNameLength = userName.length();
								
								String nameMessage = userName;
								
								if (userNameLength > 25) {
									userName = userName.substring(0, 25);
									nameMessage = userName + "... ";
								}
								
								// The command is stored on the activity before it is sent, so
								// GetCommandOnMain right after the send returns this same command
								// to mark it as sent.
								RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								command.CreateNotifyCommandJSONBody(
										((MainActivity)callerContext).GetPrefs().GetLocalUserID(),
										modelView.getId(),
										"",
										nameMessage,
										nameMessage + ": " + ((MainActivity)callerContext).getResources().getString(R.string.notification_message_friend_wants_to_show));
								((MainActivity)callerContext).SetCommandOnMain(command);
								((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
								((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
								
								// HasParticipantById gives -1 for an id it does not hold. The
								// three nested checks let only a friend found in none of the lists
								// through.
								if (-1 == ((MainActivity)callerContext).GetServerOnlineParticipantsList().HasParticipantById(modelView.getId())) {
									
									if (-1 == ((MainActivity)callerContext).GetServerShowingParticipantsList().HasParticipantById(modelView.getId())) {
										
										if (-1 == ((MainActivity)callerContext).GetServerPendingParticipantsList().HasParticipantById(modelView.getId())) {
											// the friend is added to the pending participants list, given they are not
											// present in the "Online", "Showing" or "Pending" lists
									    	Participant part = new Participant();
									    	
									    	part.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.icon_offline_user));
									    	part.SetAppearedOn(System.currentTimeMillis());
									    	part.SetStatus(22);
									    	part.SetUserId(modelView.getId());
									    	part.SetUserName(modelView.getName());
									    	part.SetBlockedStatus(0);
									    	
									    	((MainActivity)callerContext).GetServerPendingParticipantsList().AddParticipant(part);
									    	
									    	((MainActivity)callerContext).GetPendingToNotifyParticipantsList().AddParticipant(part);
									    	
									    	// The whole pending list is written out again, not
									    	// just the new entry, as an array of objects with
									    	// "id", "name" and "appeared". An entry whose put
									    	// throws JSONException is left out.
									    	JSONArray pendingArr = new JSONArray();
											for (int intCnt = 0; intCnt < ((MainActivity)callerContext).GetServerPendingParticipantsList().GetListLength(); intCnt++) {
												JSONObject obj = new JSONObject();
												Participant partic = ((MainActivity)callerContext).GetServerPendingParticipantsList().GetParticipant(intCnt);
												try {
													obj.put("id", partic.GetUserId());
													obj.put("name", partic.GetUserName());
													obj.put("appeared", partic.GetAppearedOn());
													pendingArr.put(obj);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
											
											((MainActivity)callerContext).GetPrefs().SetPendingUsers(pendingArr.toString());
											((MainActivity)callerContext).GetPrefs().SaveSettings();
										}
									}
								}
							}
						}
					}
					
					// This dismiss must come after the loop, because dismiss clears the activity's
					// friends-to-notify list that the loop reads.
					if (isShowing()) {
						PhoneBookController.this.dismiss();
					}
					
					Toast.makeText(callerContext,
							callerContext.getResources().getString(R.string.send_notification_successfully), Toast.LENGTH_LONG)
							.show();
				}
				
				// dismiss does not clear the contacts-to-add list, so the worker threads below can
				// still read it after the dialog has closed.
				if(((MainActivity)callerContext).GetListOfContactsToAdd().size() > 0){
					
					// While the tip is still enabled (pref 0), the invitation dialog asks first.
					// Otherwise the stored "always yes" choice decides whether anything is sent.
					if(((MainActivity)callerContext).GetPrefs().GetIsDontShowTipAnymoreChecked() == 0){
						
						final SMSInvitationDialog smsDialog = new SMSInvitationDialog(callerContext);
						smsDialog.show();

						//Yes option
						smsDialog.GetYesButton().setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								
								(new Thread(new Runnable(){
									public void run() {
										
										for(int cnt = 0; cnt < ((MainActivity)callerContext).GetListOfContactsToAdd().size(); cnt++){
											
											userAddedToPending = false;
			
						                	//---when the SMS has been sent---
			
											final PhoneBookAdapterModelView modelView = 
													((MainActivity)callerContext).GetListOfContactsToAdd().get(cnt);
											
											// The loop index is appended to the action, giving
											// "sms_sent0", "sms_sent1" and so on. PendingIntents
											// that differ only in extras and share request code 0
											// would be merged by FLAG_UPDATE_CURRENT, so the
											// distinct action keeps one contact's name and id from
											// overwriting another's.
											final Intent smsSentIntent = new Intent(SMS_SENT+cnt);
											smsSentIntent.putExtra("name", modelView.GetNameText());
											// The id is the number with spaces and plus signs
											// removed. For example, "+44 20 7946" becomes
											// "44207946", the same form used for the pending
											// participant's id below.
											smsSentIntent.putExtra("id", modelView.GetNumberText().replace(" ", "").replace("+", ""));
											
											// The same receiver object gets one more filter per
											// contact, registered on the application context so
											// that it does not depend on the dialog's window.
											callerContext.getApplicationContext().registerReceiver(sentReceiver, new IntentFilter(SMS_SENT+cnt));
											// This flag tells dismiss that there is a registration
											// to undo.
											hasRegisteredSentReceiver = true;
											
											final PendingIntent sentPI = PendingIntent.getBroadcast(callerContext.getApplicationContext(), 0,
													smsSentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
											//---when the SMS has been delivered---
											
											final Intent smsDeliveredIntent = new Intent(SMS_DELIVERED+cnt);
											smsDeliveredIntent.putExtra("name", modelView.GetNameText());
											callerContext.getApplicationContext().registerReceiver(deliveredReceiver, new IntentFilter(SMS_DELIVERED+cnt));
											hasRegisteredDeliveredReceiver = true;
											
											final PendingIntent deliveredPI = PendingIntent.getBroadcast(callerContext.getApplicationContext(), 0,
													smsDeliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
											
											ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
									        sentIntents.add(sentPI); 
									        ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
									        deliveredIntents.add(deliveredPI);
									        
									        // each contact gets its own link
									        branchURL = "";
									        
									        ((MainActivity)callerContext).GetBranchInstance().getShortUrl(
					                        		Utils.GenerateBranchSMSLink(((MainActivity)callerContext).GetPrefs().GetLocalUserID(),
					                        									  ((MainActivity)callerContext).GetPrefs().GetLocalUserName(),
					                        									   modelView.GetNameText(),
					                        									   modelView.GetNumberText().replace(" ", "").replace("+", "")),
					                        									   new Branch.BranchLinkCreateListener() {
			
					                            // Only a link created without error is stored. On
					                            // error the field stays "", so the wait below runs
					                            // all 100 polls and then the no-service alert is
					                            // shown.
					                            public void onLinkCreate(String url, BranchError error) {
					                            	
					                             	if (error == null) {
					                            	    
					                            		branchURL = url;
					                            	}
					                            }
					                        });
					                        
					                        // Polls every 200 ms for at most 100 rounds (about 20
					                        // s). The loop stops as soon as the callback has set a
					                        // non-empty URL.
					                        int retryCnt = 0;
					                        
					                        while ((null != branchURL) && 
					                        	   ("".equalsIgnoreCase(branchURL)) &&
								               	   (100 != retryCnt)) {
									               		
								               		try {
														Thread.sleep(200);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
									        		
									        		retryCnt++;
									        	}
					                        
					                        // Only a contact with a usable link gets the SMS, the
					                        // invite command and a pending entry. Otherwise the
					                        // else branch shows an alert instead.
					                        if ((null != branchURL) &&
					                        	!"".equalsIgnoreCase(branchURL)) {
					                        	
					                           	
					                        	String receiverName = null;
						                        
				                        		String phone = modelView.GetNumberText().replace(" ", "").replace("+", "");
				                        		String name = modelView.GetNameText();
			                            		
						                        // Only the first word of a name is used to greet the
						                        // receiver. For example, "Ana Maria Lopez" gives
						                        // "Ana", and a name with no space is used whole.
						                        if (name.contains(" ")) {
			                            		
						                        	String[] names = name.split(" ");
			                            			
						                        	if (names[0] != null) {
			                            				
						                        		receiverName = names[0];
			                            			}
			                            		}
			                            		else {
			                            		
			                            			receiverName = name;
			                            		}
			                            		
						                        // The SMS goes to the number as stored, spaces
						                        // included, while the command and the pending entry
						                        // use the stripped form in phone.
						                        SendSms(modelView.GetNumberText(), 
						                        		receiverName +
						                        		callerContext.getResources().getString(R.string.sms_sending_message) +
						                        		" " + branchURL, 
							                            sentIntents, 
							                            deliveredIntents);
					                        
					                        	// check if there is an internet connection
												if (Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController())) {
													
													if (((MainActivity)callerContext).IsUserLogged()) {
														
														RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
														// The invite command carries the stripped phone and
														// the full name. Plus signs are also removed from
														// the prepared command text before it is sent.
														command.CreateInviteCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), phone, name);
														((MainActivity)callerContext).SetCommandOnMain(command);
														((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand().replace("+", ""), 0);
														((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
													}
												}
												
												// Same -1 checks as for friends. A contact already
												// in the online, showing or pending list gets no new
												// pending entry, and userAddedToPending stays false
												// for it.
												if (-1 == ((MainActivity)callerContext).GetServerOnlineParticipantsList().HasParticipantById(phone)) {
													
													if (-1 == ((MainActivity)callerContext).GetServerShowingParticipantsList().HasParticipantById(phone)) {
														
														if (-1 == ((MainActivity)callerContext).GetServerPendingParticipantsList().HasParticipantById(phone)) {
															// the contact is added to the pending participants list, given they are not
															// present in the "Online", "Showing" or "Pending" lists
													    	Participant part = new Participant();
													    	
													    	part.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.icon_offline_user));
													    	part.SetAppearedOn(System.currentTimeMillis());
													    	part.SetStatus(22);
													    	part.SetUserId(phone);
													    	part.SetUserName(name);
													    	part.SetBlockedStatus(0);
													    	
													    	((MainActivity)callerContext).GetServerPendingParticipantsList().AddParticipant(part);
													    	
													    	((MainActivity)callerContext).GetPendingToNotifyParticipantsList().AddParticipant(part);
													    	
													    	JSONArray pendingArr = new JSONArray();
															for (int intCnt = 0; intCnt < ((MainActivity)callerContext).GetServerPendingParticipantsList().GetListLength(); intCnt++) {
																JSONObject obj = new JSONObject();
																Participant partic = ((MainActivity)callerContext).GetServerPendingParticipantsList().GetParticipant(intCnt);
																try {
																	obj.put("id", partic.GetUserId());
																	obj.put("name", partic.GetUserName());
																	obj.put("appeared", partic.GetAppearedOn());
																	pendingArr.put(obj);
																} catch (JSONException e) {
																	e.printStackTrace();
																}
															}
															
															((MainActivity)callerContext).GetPrefs().SetPendingUsers(pendingArr.toString());
															((MainActivity)callerContext).GetPrefs().SaveSettings();
															
															// Set only after the pending list has been saved. A
															// sent receiver for this contact, waiting on this
															// flag, can then remove the entry again.
															userAddedToPending = true;
															
															FlurryAgent.onEvent(callerContext.getResources().getString(R.string.flurry_send_sms_friend));
														}
													}
												}
					                        }
					                        else {
					                        	
					                        	// The alert is posted through handle because the
					                        	// dialog must be built and shown on the UI thread,
					                        	// not on this worker.
					                        	handle.post(new Runnable() {
				            						public void run() {
				            							
				            							AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
														builder.setMessage(callerContext.getResources().getString(R.string.sms_sending_message_no_service))
																.setTitle(callerContext.getResources().getString(R.string.dialogue_caption_information))
																.setIcon(android.R.drawable.ic_menu_info_details)
																.setCancelable(false)
																.setPositiveButton(callerContext.getResources().getString(R.string.dialogue_button_ok),
																		new DialogInterface.OnClickListener() {
																			public void onClick(DialogInterface dialog,
																					int id) {
	
																			}
																		});
														AlertDialog alert = builder.create();
														alert.show();
				            						}
				            					});
					                        }
										}
									}
								})).start();
									
								((MainActivity)callerContext).GetPrefs().SetAlwaysYesWhenSendingSMS(1);
								((MainActivity)callerContext).GetPrefs().SaveSettings();
								
								// The phonebook closes while the worker thread keeps sending in
								// the background.
								if (isShowing()) {
									PhoneBookController.this.dismiss();
								}
								
								smsDialog.dismiss();
							}
						});
						
						//No option
						smsDialog.GetNoButton().setOnClickListener(new View.OnClickListener() {
							// "No" closes both dialogs without sending and stores 0. With the tip
							// turned off, later clicks then send nothing to contacts.
							public void onClick(View v) {
								
								if (isShowing()) {
									PhoneBookController.this.dismiss();
								}
								
								
								smsDialog.dismiss();
								
								((MainActivity)callerContext).GetPrefs().SetAlwaysYesWhenSendingSMS(0);
								((MainActivity)callerContext).GetPrefs().SaveSettings();
							}
						});
						
						smsDialog.GetCheckBoxSMS().
						setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// The tip choice is saved as soon as the box changes, whichever
								// button is pressed afterwards.
								if(isChecked){
									((MainActivity)callerContext).GetPrefs().SetIsDontShowTipAnymoreChecked(1);
									((MainActivity)callerContext).GetPrefs().SaveSettings();
								}else{
									((MainActivity)callerContext).GetPrefs().SetIsDontShowTipAnymoreChecked(0);
									((MainActivity)callerContext).GetPrefs().SaveSettings();
								}
							}
						});
					}else{
						// Runs only when the tip is turned off and "always yes" is 1. This path
						// does not dismiss the phonebook.
						if(1 == ((MainActivity)callerContext).GetPrefs().GetAlwaysYesWhenSendingSMS())
						{
							(new Thread(new Runnable(){
								public void run() {
								
								for(int cnt = 0; cnt < ((MainActivity)callerContext).GetListOfContactsToAdd().size(); cnt++){
									
									userAddedToPending = false;
	
				                	//---when the SMS has been sent---
	
									final PhoneBookAdapterModelView modelView = 
											((MainActivity)callerContext).GetListOfContactsToAdd().get(cnt);
									
									final Intent smsSentIntent = new Intent(SMS_SENT+cnt);
									smsSentIntent.putExtra("name", modelView.GetNameText());
									smsSentIntent.putExtra("id", modelView.GetNumberText().replace(" ", "").replace("+", ""));
									
									callerContext.getApplicationContext().registerReceiver(sentReceiver, new IntentFilter(SMS_SENT+cnt));
									hasRegisteredSentReceiver = true;
									
									final PendingIntent sentPI = PendingIntent.getBroadcast(callerContext.getApplicationContext(), 0,
											smsSentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
									//---when the SMS has been delivered---
									
									final Intent smsDeliveredIntent = new Intent(SMS_DELIVERED+cnt);
									smsDeliveredIntent.putExtra("name", modelView.GetNameText());
									
									callerContext.getApplicationContext().registerReceiver(deliveredReceiver, new IntentFilter(SMS_DELIVERED+cnt));
									hasRegisteredDeliveredReceiver = true;
									
									final PendingIntent deliveredPI = PendingIntent.getBroadcast(callerContext.getApplicationContext(), 0,
											smsDeliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);
									
									ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
							        sentIntents.add(sentPI); 
							        ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
							        deliveredIntents.add(deliveredPI);
							        
							        // each contact gets its own link
							        branchURL = "";
							        
							        ((MainActivity)callerContext).GetBranchInstance().getShortUrl(
			                        		Utils.GenerateBranchSMSLink(((MainActivity)callerContext).GetPrefs().GetLocalUserID(),
			                        									  ((MainActivity)callerContext).GetPrefs().GetLocalUserName(),
			                        									   modelView.GetNameText(),
			                        									   modelView.GetNumberText().replace(" ", "").replace("+", "")),
			                        									   new Branch.BranchLinkCreateListener() {
	
			                            public void onLinkCreate(String url, BranchError error) {
			                            	
			                            	// Here the URL is stored even on error; a null URL ends
			                            	// the wait loop at once and is caught by the check below.
			                            	branchURL = url;
			                            }
			                        });
			                        
			                        int retryCnt = 0;
			                        
			                        // There is no null check here because
			                        // "".equalsIgnoreCase(null) is false, so a null URL ends the
			                        // loop at once.
			                        while (("".equalsIgnoreCase(branchURL)) &&
						               	   (100 != retryCnt)) {
								               		
								               		try {
														Thread.sleep(200);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
									        		
									        		retryCnt++;
									        	}
			                        
			                        // A null or still-empty URL, after about 20 s, means no link,
			                        // so an alert is shown instead of sending.
			                        if ((null == branchURL) || "".equalsIgnoreCase(branchURL)){
			                        	
			                        	handle.post(new Runnable() {
			            					public void run() {
			            						
			            						AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
												builder.setMessage(callerContext.getResources().getString(R.string.sms_sending_message_no_service))
														.setTitle(callerContext.getResources().getString(R.string.dialogue_caption_information))
														.setIcon(android.R.drawable.ic_menu_info_details)
														.setCancelable(false)
														.setPositiveButton(callerContext.getResources().getString(R.string.dialogue_button_ok),
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog,
																			int id) {

																	}
																});
												AlertDialog alert = builder.create();
												alert.show();
			            					}
			            				});
			                        }
			                        else {

				                        // Unlike the dialog path, this message has no first-name
				                        // greeting: it is just the localized text, a space and the
				                        // link.
				                        SendSms(modelView.GetNumberText(), 
				                        		callerContext.getResources().getString(R.string.sms_sending_message) +
				                        		" " + branchURL, 
					                            sentIntents, 
					                            deliveredIntents);
				                        
				                        String phone = modelView.GetNumberText().replace(" ", "").replace("+", "");
				                        
				                        String name = modelView.GetNameText();
			                            
			                        	// check if there is an internet connection
										if (Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController())) {
											
											if (((MainActivity)callerContext).IsUserLogged()) {
												
												RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
												command.CreateInviteCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), phone, name);
												((MainActivity)callerContext).SetCommandOnMain(command);
												((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand().replace("+", ""), 0);
												((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
											}
										}
										
										if (-1 == ((MainActivity)callerContext).GetServerOnlineParticipantsList().HasParticipantById(phone)) {
											
											if (-1 == ((MainActivity)callerContext).GetServerShowingParticipantsList().HasParticipantById(phone)) {
												
												if (-1 == ((MainActivity)callerContext).GetServerPendingParticipantsList().HasParticipantById(phone)) {
													// the contact is added to the pending participants list, given they are not
													// present in the "Online", "Showing" or "Pending" lists
											    	Participant part = new Participant();
											    	
											    	part.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.icon_offline_user));
											    	part.SetAppearedOn(System.currentTimeMillis());
											    	part.SetStatus(22);
											    	part.SetUserId(phone);
											    	part.SetUserName(name);
											    	part.SetBlockedStatus(0);
											    	
											    	((MainActivity)callerContext).GetServerPendingParticipantsList().AddParticipant(part);
											    	
											    	((MainActivity)callerContext).GetPendingToNotifyParticipantsList().AddParticipant(part);
											    	
											    	JSONArray pendingArr = new JSONArray();
													for (int intCnt = 0; intCnt < ((MainActivity)callerContext).GetServerPendingParticipantsList().GetListLength(); intCnt++) {
														JSONObject obj = new JSONObject();
														Participant partic = ((MainActivity)callerContext).GetServerPendingParticipantsList().GetParticipant(intCnt);
														try {
															obj.put("id", partic.GetUserId());
															obj.put("name", partic.GetUserName());
															obj.put("appeared", partic.GetAppearedOn());
															pendingArr.put(obj);
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
													
													((MainActivity)callerContext).GetPrefs().SetPendingUsers(pendingArr.toString());
													((MainActivity)callerContext).GetPrefs().SaveSettings();
													
													// Same role as in the dialog path: it lets a waiting
													// sent-receiver thread go ahead and remove a failed
													// contact.
													userAddedToPending = true;
													
													FlurryAgent.onEvent(callerContext.getResources().getString(R.string.flurry_send_sms_friend));
												}
											}
										}
			                        }
								}
							}
							})).start();
						}
					}
				}
			}

		});	
		
		
		// The dialog is 20 pixels narrower than the screen, for example 1060 on a 1080-pixel
		// screen. setLayout comes after setContentView so the window keeps this size.
		dialogWidth = ((MainActivity)callerContext).GetScreenWidth() - 20;
		getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);

		// The list loading starts one second after onCreate. If dismiss has already run by then,
		// the flag stops the task, so no progress dialog opens over a closed phonebook.
		handle.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				if (isDismissInProgress) {return;}
				
				friendsRetrievalTask = new ProgressTask();
				friendsRetrievalTask.execute();
			}
			
		}, 1000);
		
		// Rows are queried in display-name order and walked by position.
		Cursor phoneCursor = callerContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				  null, null, null,
				  "display_name");
		for (int i = 0; i < phoneCursor.getCount(); i++) {
			phoneCursor.moveToPosition(i);
			
			if ((ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE != phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) &&
				(ContactsContract.CommonDataKinds.Phone.TYPE_HOME != phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) &&
				(ContactsContract.CommonDataKinds.Phone.TYPE_MMS != phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))) {
				
				phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			}
		}
	}
	
	/**
	 * Returns the reference to the RenbeVia Friends' list
	 */
	public List<PhoneBookModelViewFriend> GetPhoneBookListFriends() {
		
		// Returns the list from the latest friends rebuild. It is replaced about once a second by
		// the refresh thread and is null until the first build.
		return phoneModelViewListFriends;
	}
	
	/**
	 * Returns the reference to the Contacts List
	 */
	public List<PhoneBookAdapterModelView> GetPhoneBookList() {
		
		// Null until ProgressTask has run SetUpPhoneEntriesController.
		return phoneModelViewList;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dismiss() {
		
		// Setting the flags first means the delayed starter and the refresh loop see them even if
		// the calls below throw.
		isDismissInProgress = true;
		updateListFriends = false;
		// Calls the platform dismiss directly; the rest of this method does the class's own
		// cleanup.
		PhoneBookController.super.dismiss();
		
		if (null != friendsRetrievalTask) {
			
			// cancel(true) interrupts the task's background thread. The refresh thread it started
			// is separate and ends only through updateListFriends.
			friendsRetrievalTask.cancel(true);
		}
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, hence the flag. One call removes every filter the receiver was registered
		// with in the send loops.
		if ((null != sentReceiver) && (hasRegisteredSentReceiver)) {
			callerContext.getApplicationContext().unregisterReceiver(sentReceiver);	
		}
		
		if ((null != deliveredReceiver) && (hasRegisteredDeliveredReceiver)) {
			callerContext.getApplicationContext().unregisterReceiver(deliveredReceiver);	
		}
		
		((MainActivity)callerContext).ResetIsPhonebookDialogShown();
		((MainActivity)callerContext).SetPhonebookController(null);

		((MainActivity)callerContext).GetListOfFriendsToNotify().clear();
		System.gc();
	}

	/**
	 * Handler of the dialog cancel event
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		
	}

	/**
	 * Prepares a list of contacts containing all the RenbeVia friends
	 */
	private void SetUpRenbeViaFriendsController(String charsToMatch) {
		
		// Fresh lists and a new adapter are made on every call, and the refresh thread calls this
		// about once a second. Callers holding the old list keep a snapshot that no longer
		// changes.
		this.phoneModelViewListFriends = new ArrayList<PhoneBookModelViewFriend>();
		participantsList = new ArrayList<Participant>();
		
		// This method can run on the task or refresh thread, so the "no friends" toast is posted
		// to the UI thread.
		if (0 == ((MainActivity)callerContext).GetAllParticipantsList().GetListLength()) {
			
			handle.post(new Runnable() {
				public void run() {
					Toast.makeText(callerContext, callerContext.getString(R.string.dialogue_message_no_friends_found),
							Toast.LENGTH_LONG).show();
				}
			});
		}
		
		((MainActivity)callerContext).GetAllParticipantsList().SortListByName();

		for (int cnt = 0; cnt < ((MainActivity)callerContext).GetAllParticipantsList().GetListLength(); cnt++) {
			
			Participant part = ((MainActivity)callerContext).GetAllParticipantsList().GetParticipant(cnt);
			
			// An empty filter matches everyone; otherwise the match is a case-insensitive
			// substring test. For example, "an" matches "Diana" and "ANNA".
			if ("".equalsIgnoreCase(charsToMatch) || 
				(part.GetUserName().toLowerCase().contains(charsToMatch.toLowerCase()))) {
				
				String userName = part.GetUserName();
				
				String userId = part.GetUserId();
	
				PhoneBookModelViewFriend modelView = new PhoneBookModelViewFriend(
						userName, userId); 
						
				phoneModelViewListFriends.add(modelView);
				
				participantsList.add(part);
			}
		}
				
		// The adapter is built off the UI thread and attached only inside the posted runnable
		// below.
		adapterFriends = new ArrayAdapterFriends(
				callerContext, R.layout.phonebook_item_friend, phoneModelViewListFriends, participantsList, this);
		
		isSetFriendsFunctionCalled = true;
		
		handle.post(new Runnable() {
			public void run() {
				
				// Attaching a new adapter on each refresh resets the list view, which is why the
				// refresh pauses while the user types, scrolls or has ticks.
				scrollViewControllerFriends.setAdapter(adapterFriends);
				
				// build on item click methods
				scrollViewControllerFriends.setDivider(null);
		        scrollViewControllerFriends.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		        scrollViewControllerFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	// when clicking on cell
		          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	// position counts rows in the current, possibly filtered view. For example,
		        	// with a filter on, row 0 might be the fifth friend, so indexOf maps it to
		        	// index 4 in the full list before the tick is stored.
		        	PhoneBookModelViewFriend modelView = 
		        			adapterFriends.GetModelViewListFriends().get(position);
		        	// the ticks are kept by the friend's place in the full list
		        	position = adapterFriends.GetOriginalValuesList().indexOf(modelView);
		        	
		          CheckBox cb = (CheckBox) view.findViewById(R.id.checkBoxItemFriend);
		          
		          // The tick is toggled from the checkbox's state before the click. The friend is
		          // added to or removed from the activity's notify list to match.
		          if (!cb.isChecked()) {
		        	  adapterFriends.GetItemChecked().set(position, true);
		        	  
		        	  ((MainActivity)callerContext).GetListOfFriendsToNotify().add(modelView);
		          }
		          else {
		        	  if (cb.isChecked()) {
		        		  adapterFriends.GetItemChecked().set(position, false);
		        		  
		        		  ((MainActivity)callerContext).GetListOfFriendsToNotify().remove(modelView);
		        	  }
		          }
		          
		          // The button is enabled only while the notify list is non-empty. isUserSelected
		          // follows it and pauses the refresh.
		          int countSelectedUsers = ((MainActivity)callerContext).GetListOfFriendsToNotify().size();
		          
		          if(countSelectedUsers > 0){
		        	  inviteButton.setClickable(true);
		        	  inviteButton.setAlpha(1.0f);
		        	  
		        	  isUserSelected = true;
		          }
		          else{
		        	  inviteButton.setClickable(false);
		        	  inviteButton.setAlpha(0.3f);
		        	  
		        	  isUserSelected = false;
		          }
		          
		          // The checkbox is redrawn from the stored tick, so it agrees with the adapter's
		          // state.
		          cb.setChecked(adapterFriends.GetItemChecked().get(position));
		          }
		        });
			}
		});
	}
	
	/**
	 * Prepares a list of contacts containing all the phone entries
	 */
	private void SetUpPhoneEntriesController() {
		
		phoneModelViewList = new ArrayList<PhoneBookAdapterModelView>();
		phones = callerContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                null, null, null,
	                "display_name");
		
		// moveToNext starts before the first row and visits each row once. A contact with two kept
		// numbers gives two entries.
		while (phones.moveToNext()) {	
			//only mobile, home, MMS and work numbers are taken into account
			if (((ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE == phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) || 
				 (ContactsContract.CommonDataKinds.Phone.TYPE_HOME == phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) ||
				 (ContactsContract.CommonDataKinds.Phone.TYPE_MMS == phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) ||
				 (ContactsContract.CommonDataKinds.Phone.TYPE_WORK == phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))))) {
				String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		        String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		    
		        PhoneBookAdapterModelView modelView = new PhoneBookAdapterModelView(name, phone); 
				
				modelView.SetNameText(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
				modelView.SetNumberText(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				phoneModelViewList.add(modelView);
			}
		}
		
		// The cursor is closed once every kept row has been copied into a model view, so the
		// adapter works only from the list.
		phones.close();
		
		// setup our adapter
		phoneBookAdapter = new PhoneBookAdapter(callerContext, R.layout.phone_book_item, phoneModelViewList, this);
		
		handle.post(new Runnable() {
			public void run() {
				
				scrollViewControllerContacts.setAdapter(phoneBookAdapter);	
				
				// build on item click methods
				scrollViewControllerContacts.setDivider(null);
		        scrollViewControllerContacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		        scrollViewControllerContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	// when clicking on cell
		          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	// As for friends, the filtered row position is mapped to the contact's index
		        	// in the full list, where the ticks are kept.
		        	PhoneBookAdapterModelView modelView = 
		        			phoneBookAdapter.GetModelViewList().get(position);
		        	// the ticks are kept by the contact's place in the full list
		        	position = phoneBookAdapter.GetOriginalValuesList().indexOf(modelView);
		        	
		          CheckBox cb = (CheckBox) view.findViewById(R.id.checkBoxItem);
		          
		          if (!cb.isChecked()) {
		        	  phoneBookAdapter.GetItemChecked().set(position, true);
		        	  
		        	  ((MainActivity)callerContext).GetListOfContactsToAdd().add(modelView);
		          }
		          else {
		        	  if (cb.isChecked()) {
		        		  phoneBookAdapter.GetItemChecked().set(position, false);
		        		  
		        		  ((MainActivity)callerContext).GetListOfContactsToAdd().remove(modelView);
		        	  }
		          }
		          
		          // Only the contacts list decides the button state here, so unticking the last
		          // contact disables the button even while friends are ticked.
		          int countSelectedUsers = ((MainActivity)callerContext).GetListOfContactsToAdd().size();
		          
		          if(countSelectedUsers > 0){
		        	  inviteButton.setClickable(true);
		        	  inviteButton.setAlpha(1.0f);
		          }
		          else{
		        	  inviteButton.setClickable(false);
		        	  inviteButton.setAlpha(0.3f);
		          }
		          
		          cb.setChecked(phoneBookAdapter.GetItemChecked().get(position));
		          }
		        });
			}
		});
	}

	/**
	 * Shows the dialog
	 */
	public static PhoneBookController show(Context context, String caption) {
		// onCreate runs during the show() below, so the views exist once this returns. The dialog
		// is cancelable and listens to its own cancel.
		final PhoneBookController dialog = new PhoneBookController(context);

		dialog.setTitle(caption);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(dialog);
		dialog.show();

		return dialog;
	}
	
	
	/**
	 * Shows a progress dialog while it waits for login and for participants, then builds both
	 * lists and starts the friends refresh thread.
	 */
	public class ProgressTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Created along with the task, on the UI thread by the delayed runnable in onCreate.
		 */
		private ProgressDialog dialog = 
				new ProgressDialog(callerContext);

		@Override
		protected void onPreExecute() {
			
			// Setup on cancel event
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
					// Cancelling the progress dialog also stops the task and closes the whole
					// phonebook.
					ProgressTask.this.cancel(true);
					PhoneBookController.this.dismiss();
				}
			});
			
			// Indefinite progress-bar
			this.dialog.setMessage(callerContext.getResources().
					getString(R.string.dialogue_message_collecting_phonebook_entries));

			this.dialog.show();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
											
			// Runs on the UI thread after doInBackground returns true. A cancelled task goes to
			// onCancelled instead and skips this.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected Boolean doInBackground(final String... args) {
									
			// Waits for login for at most 20 polls of 200 ms (4 s), then goes on either way.
			int retryCnt = 0;
			
			while ((!((MainActivity)callerContext).IsUserLogged()) &&
	               (20 != retryCnt)) {
	               		
	               		try {
							Thread.sleep(200);
						} catch (Exception e) {
							
						}
		        		
		        		retryCnt++;
		        	}
			
			retryCnt = 0;
			
			// Then waits at most 10 polls of 200 ms (2 s) for participants. An empty list after
			// that leads to the "no friends" toast and the contacts tab.
			while ((0 == ((MainActivity)callerContext).GetAllParticipantsList().GetListLength()) &&
		               (10 != retryCnt)) {
		               		
		               		try {
								Thread.sleep(200);
							} catch (Exception e) {
								
							}
			        		
			        		retryCnt++;
			        	}
			
			// Both lists are built on this background thread, and each posts its own view setup
			// through handle.
			SetUpRenbeViaFriendsController("");
			
			SetUpPhoneEntriesController();
			
			handle.post(new Runnable() {
				public void run() {
					// The friends tab opens first when there are participants; otherwise the
					// contacts tab opens, with the matching search box shown.
					if(((MainActivity)callerContext).GetAllParticipantsList().GetListLength() == 0){
						tabHost.setCurrentTabByTag("contacts");
						searchContacts.setVisibility(View.VISIBLE);
						searchFriends.setVisibility(View.INVISIBLE);
					}else{
						tabHost.setCurrentTabByTag("friends");
						searchContacts.setVisibility(View.INVISIBLE);
						searchFriends.setVisibility(View.VISIBLE);
					}
				}
			});
			
			(new Thread(new Runnable() {
				@Override
				public void run() {
					
					// About once a second, the friends list is rebuilt only when the user is not
					// typing, no adapter menu is open, participants exist, nothing is ticked and
					// the list is not being scrolled.
					while (updateListFriends) {
						// adapterFriends is already set here, because
						// SetUpRenbeViaFriendsController ran before this thread started.
						if ((!isUserTyping) && (!adapterFriends.IsMenuShown()) &&
							(0 != (((MainActivity)callerContext).GetAllParticipantsList().GetListLength())) &&
							(!isUserSelected) && (!isViewScrolling)) {
							
							SetUpRenbeViaFriendsController("");
						}
						
						// When the adapter reports no touch in progress, the scroll and selection
						// flags are cleared, any ticked friends are dropped from the notify list
						// and the button is disabled.
						if (!adapterFriends.IsTouchHandled()) {
							isViewScrolling = false;
							isUserSelected = false;
							((MainActivity)callerContext).GetListOfFriendsToNotify().clear();
							// the button is a view: it is changed on the UI thread
							handle.post(new Runnable() {
								public void run() {
									inviteButton.setClickable(false);
						        	inviteButton.setAlpha(0.3f);
								}
							});
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							
						}
					}
				}
			})).start();
			
			// Returns right after starting the refresh thread, which keeps running after the task
			// has finished.
			return true;
		}
	}
	
	/**
	 * Sends an SMS
	 */
	private void SendSms(String phonenumber,String message, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveredIntents)
    {
        // divideMessage splits text longer than one SMS into parts, and the parts are sent as one
        // multipart message with the given intent lists.
        SmsManager manager = SmsManager.getDefault();
        ArrayList<String> messagelist = manager.divideMessage(message);
        manager.sendMultipartTextMessage(phonenumber, null, messagelist, sentIntents, deliveredIntents);
    }

	/**
	 * SMS "sent" broadcast receiver
	 */
	private BroadcastReceiver sentReceiver = new BroadcastReceiver() { 
        @Override
        public void onReceive(Context context, Intent intent) { 
        	String message;
        	
        	// These extras were put on the intent by the send loop: the contact's name and the
        	// stripped number used as the pending id.
        	final String name = intent.getStringExtra("name");
        	final String id = intent.getStringExtra("id");
        	
        	// each result tells of its own SMS only
        	senderHasError = false;
        	
            // The result code is set by the SMS system. A code not listed is reported like
            // success.
            switch (getResultCode()) {
            case Activity.RESULT_OK:  
            	message = name + " " + callerContext.getResources().getString(R.string.sms_sending_message_result_ok);
                break; 
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            	message =  name + " " + callerContext.getResources().getString(R.string.sms_sending_message_generic_failure);
            	senderHasError = true;
                break; 
            case SmsManager.RESULT_ERROR_RADIO_OFF: 
            	message = name + " " + callerContext.getResources().getString(R.string.sms_sending_message_radio_off);
            	senderHasError = true;
                break; 
            case SmsManager.RESULT_ERROR_NULL_PDU: 
            	message = name + " " + callerContext.getResources().getString(R.string.sms_sending_message_null_pdu);
            	senderHasError = true;
                break; 
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            	message = name + " " + callerContext.getResources().getString(R.string.sms_sending_message_no_service);
            	senderHasError = true;
                break;
            default: message = name + " " + callerContext.getResources().getString(R.string.sms_sending_message_result_ok); break; 
            }        
            
            // Final copies are made because the runnables below run later, and the next sent
            // result may overwrite senderHasError first.
            final String messageToSend = message;
            final boolean hasError = senderHasError;
            
            // Each sent result, success or failure, gets its own alert on the UI thread.
            handle.post(new Runnable() {
				public void run() {
					
		    		AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
					builder.setMessage(messageToSend)
							.setTitle(callerContext.getResources().getString(R.string.dialogue_caption_information))
							.setIcon(android.R.drawable.ic_menu_info_details)
							.setCancelable(false)
							.setPositiveButton(callerContext.getResources().getString(R.string.dialogue_button_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {

										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			
			(new Thread(new Runnable(){
                public void run() {
                	
                	// Wait until the contact has been added to the pending participants list
                	int cnt = 0;
                	
                	// Waits for the send loop to add the contact to pending, polling every 200 ms
                	// for cnt 0 through 50, about 10.2 s, before it acts.
                	while ((!userAddedToPending) && (50 >= cnt)) {
                		
                		try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							
						}
                		
                		cnt++;
                	}
                	
                	// Only a contact whose own SMS failed is removed from pending.
                	if (hasError) {
                		
    					// A new Participant with the contact's id and name is passed to
    					// RemoveParticipant for both pending lists.
    					Participant part = new Participant();
				    	
				    	part.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.icon_offline_user));
				    	part.SetAppearedOn(System.currentTimeMillis());
				    	part.SetStatus(22);
				    	part.SetUserId(id);
				    	part.SetUserName(name);
				    	part.SetBlockedStatus(0);
				    	
				    	((MainActivity)callerContext).GetServerPendingParticipantsList().RemoveParticipant(part);
				    	((MainActivity)callerContext).GetPendingToNotifyParticipantsList().RemoveParticipant(part);
				    	
				    	// The remaining pending list is saved again in the same JSON form used
				    	// when entries are added.
				    	JSONArray pendingArr = new JSONArray();
						for (int intCnt = 0; intCnt < ((MainActivity)callerContext).GetServerPendingParticipantsList().GetListLength(); intCnt++) {
							JSONObject obj = new JSONObject();
							Participant partic = ((MainActivity)callerContext).GetServerPendingParticipantsList().GetParticipant(intCnt);
							try {
								obj.put("id", partic.GetUserId());
								obj.put("name", partic.GetUserName());
								obj.put("appeared", partic.GetAppearedOn());
								pendingArr.put(obj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						((MainActivity)callerContext).GetPrefs().SetPendingUsers(pendingArr.toString());
						((MainActivity)callerContext).GetPrefs().SaveSettings();
                	}
                }
                })).start();
        } 
	};
	
	/**
	 * SMS "delivered" broadcast receiver
	 */
	private BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {    
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	
	        	final String name = intent.getStringExtra("name");
	        	
	        	receiverHasAnswer = true;
	        	
	            // Only RESULT_OK is handled, and other delivery codes show nothing. The toast also
	            // depends on senderHasError, which holds the most recent sent result.
	            switch (getResultCode()) {
	            case Activity.RESULT_OK: 
	            	receiverHasError = senderHasError;
	            	
	            	if (!receiverHasError) {
	            		
	            		handle.post(new Runnable() {
	        				public void run() {
	        		            Toast.makeText(callerContext, name + " " + callerContext.getResources().getString(R.string.dialogue_message_sms_delivered),
	                    				Toast.LENGTH_LONG).show();
	        				}
	                	});
	            	}
	                break; 
	            }
	        }
	    };
}
