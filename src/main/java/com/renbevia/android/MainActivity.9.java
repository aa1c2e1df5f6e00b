package com.renbevia.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import com.renbevia.android.bonjour.AirPlayService;
import com.renbevia.android.server.TCPConnectionController;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListBlocked;
import com.renbevia.android.shared.ParticipantListOnline;
import com.renbevia.android.shared.ParticipantListPending;
import com.renbevia.android.shared.ParticipantListShowing;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.ui.DialogNoConnectionInfo;
import com.renbevia.android.ui.FriendNameController;
import com.renbevia.android.utils.RenbeViaVisibilityHelper;
import com.renbevia.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity  {

	private boolean isFriendNameControllerShown;
	private boolean isCoordinatesSent;
	private boolean userIsLogged;
	private volatile boolean isLoginInProgress;
	
	private int gpsApproachesCnt;
	
	private AirPlayService apService = null;
	private boolean isPopUpMenuShown;
	
///////////////// participants lists definition
	private ParticipantListOnline onlineBonjourParticipantsList = null;
	private ParticipantListShowing showingBonjourParticipantsList = null;
	private ParticipantListBlocked blockedBonjourParticipantsList = null;
	
	private ParticipantListOnline onlineServerParticipantsList = null;
	private ParticipantListShowing showingServerParticipantsList = null;
	private ParticipantListPending pendingServerParticipantsList = null;
	
	private boolean keepBonjourParticipantsUpdateThread = false;
	private boolean keepServerParticipantsUpdateThread = false;
	
	
	private Handler handle = null;
	private TCPConnectionController serverController = null;
	
	private FriendNameController fNameController;
	
	private AppPreferences prefs;
	
	private DialogNoConnectionInfo noConnectionInforDialog;
	
	private BroadcastReceiver mMessageReceiver;
    
    @Override
	public void onResume() 
	{
    	
    	RenbeViaVisibilityHelper.ActivityResumed();
    	
    	// With the screen off nothing is rebuilt; only the super call runs, so the lists keep
    	// their previous content until a later resume with the screen on.
    	if(Utils.IsScreenOn(this) == false)
    	{
    		super.onResume();
    		return;
    	}
    	
    	// isLoginInProgress is cleared only after the login thread reaches its end, so a resume
    	// during a running login skips the whole reconnect sequence instead of starting a second
    	// one.
    	if(isLoginInProgress == true)
    	{
    		super.onResume();
    		return;
    	}
    	
    	isLoginInProgress = true;
    	
    	//Get device resolution
    	DisplayMetrics dm = new DisplayMetrics();
    	this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	noConnectionInforDialog = new DialogNoConnectionInfo(MainActivity.this);
    	if(Utils.HaveNetworkConnection(this) == false)
    	{
    		handle.post(new Runnable() 
    		{
    			public void run() 
    			{
    				noConnectionInforDialog.show();
    			}
    		}
    		);
    	}
    	

	    // Both delayed tasks below clear the reconnect flag; the second one does it after 2500 ms,
	    // even while the login thread from the first may still be running.
	    SetReconnectInProcess(true);
		
	    //Start listening for all notifications come
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("renbevia_new_notification"));
		
		//Cancel all my notifications if any came
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
		
    	// All six lists and the shared queue are emptied before anything is refilled, so entries
    	// restored from preferences or received from the server never mix with ones from an
    	// earlier session.
    	onlineServerParticipantsList.RemoveAllParticipants();
    	showingServerParticipantsList.RemoveAllParticipants();
    	pendingServerParticipantsList.RemoveAllParticipants();
    	
    	onlineBonjourParticipantsList.RemoveAllParticipants();
    	showingBonjourParticipantsList.RemoveAllParticipants();
    	blockedBonjourParticipantsList.RemoveAllParticipants();
    	
    	GetAllParticipantsList().GetQueue().clear();
    		
    	
    	// These flags must be set before the update threads start further down.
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
    		
    		for(int cnt = 0; cnt < pendingUsers.length(); cnt++)
    		{
    			JSONObject obj = pendingUsers.getJSONObject(cnt);
    			
    			//Check if the user came less then 40 
    			//minutes to this moment
    			if((System.currentTimeMillis() - 
    					obj.getLong("appeared")) < 40 * 60 * 1000)
    			{
    				//Add user to pending list if he is not 
    				//already there from received info from server
    				if( (-1 == GetServerOnlineParticipantsList()
    							.HasParticipantById(obj.getString("id")))
    					&&
    					 (-1 == GetServerShowingParticipantsList()
    							.HasParticipantById(obj.getString("id")))
    					&&
    					(-1 == GetServerPendingParticipantsList()
    							 .HasParticipantById(obj.getString("id")))
    					 )
    				{
						 Participant part = new Participant();
						 part.SetAvatar(
								 BitmapFactory
								 .decodeResource(
										 this.getResources(),
										 R.drawable.icon_offline_user));
						 part.SetAppearedOn(obj.getLong("appeared"));
						 part.SetStatus(22);
						 part.SetUserId(obj.getString("id"));
						 part.SetUserName(obj.getString("name"));
						 part.SetBlockedStatus(0);
						 //Add to pending list and to the
						 //list marked to send notifications for
						 this.GetServerPendingParticipantsList()
						 		.AddParticipant(part);
						 // The same Participant object goes into both lists, so a change made
						 // through one list shows in the other.
						 this.GetPendingToNotifyParticipantsList()
						 		.AddParticipant(part);
					}
    			}
    		}
    		
    		//Send notifications if there are something in
    		//pending to-be-notified users list
    		new Thread()
    		{
    			public void run()
    			{
    				SendPendingUsersNotifications();
    			}
    		}.start();
    	}
    	catch (JSONException e3) {
			e3.printStackTrace();
		}
		
		// This runs 2500 ms after resume and does nothing if the activity is no longer visible by
		// then.
		handle.postDelayed(new Runnable() 
			{
				public void run() 
				{	
					if(RenbeViaVisibilityHelper.isActivityVisible() == false)
					{
						return;
					}
					
					// The registration id is cleared just before it is tested, so the test always
					// passes and a new id is requested on every resume.
					GetPrefs().SetGoogleRegistrationId("");
					GetPrefs().SaveSettings();
					if("".equalsIgnoreCase(GetPrefs().GetGoogleRegistrationId()))
					{		        	
			        	new Thread()
			        	{
			        		public void run()
			        		{
			        			GetGoogleRegistrationID();
			        		}
			        	}.start();
					
				        int cnt = 0;
				        // Waits up to 5 × 250 ms = 1.25 s for a server address. The loop stops
				        // early once an address is present.
				        while(("".equals(GetPrefs().GetSVCDDAddress())) && (5 != cnt))
				        {
				        	try 
				        	{
				        		Thread.currentThread();
				        		Thread.sleep(250);
				        		cnt++;
				        	} 
				        	catch (InterruptedException e) 
				        	{
				        	}
				        }
					}
					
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
							// While the activity is visible, CheckBackground is posted to the UI
							// thread every 200 ms. It is skipped while the pop-up menu is shown.
							while(RenbeViaVisibilityHelper.isActivityVisible() == true)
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
									Thread.currentThread();
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								
							}
						}
					}.start();
					
					apService = new AirPlayService(MainActivity.this);
					
			        (new Thread(new Runnable(){
						public void run() 
						{
							Utils.GetIPToConnectTo(MainActivity.this);
							
							
						    int cnt = 0;
						    // Waits up to 2 × 500 ms for an address. After that the controller is
						    // created even if the address is still empty.
						    while(("".equals(GetPrefs().GetSVCDDAddress())) && (2 != cnt))
						    {
						    	try 
						    	{
						    		Thread.currentThread();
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
									// The old controller is dismissed before the new one replaces
									// it, so at most one client thread stays connected.
									DismissServerController();
									serverController = new TCPConnectionController(GetPrefs().GetSVCDDAddress(), 
																					GetPrefs().GetSVCDDPort(), 
																					MainActivity.this);
									serverController.StartClientThread();
								}
							});
							
							try {
								Thread.currentThread();
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
								
							if("".equals(GetPrefs().GetLocalUserName()))
							{
								GetPrefs().SetLocalUserName(Utils.GetPhoneUserName(MainActivity.this));
								GetPrefs().SaveSettings();
							}
							
							cnt = 0;
							
							// Without a stored password a request command is sent, then the loop
							// waits up to 5 × 500 ms for a user id. If the connection stays down
							// for 5 checks, the loop gives up.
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
												Thread.currentThread();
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
											Thread.currentThread();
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
							
							cnt = 0;
							// Waits at most 1 s for the registration id; sign-in then goes ahead
							// even if the id is still empty.
							while((Utils.CheckServerConnection(serverController) == true) && 
								  ("".equalsIgnoreCase(GetPrefs().GetGoogleRegistrationId()) == true) && 
							      (2 != cnt)
								)
							{
								cnt++;
								try {
									Thread.currentThread();
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							if(Utils.CheckServerConnection(serverController) == true) 
							{
								RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								// With an e-mail set, sign-in is sent with an empty user id;
								// without one, the stored user id is sent.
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
					        // Login is given 15 × 500 ms = 7.5 s. userIsLogged is set outside this
					        // method.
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
					        		Thread.currentThread();
					        		Thread.sleep(500);
					        	} 
					        	catch (InterruptedException e) 
					        	{
					        	}
					        }
					        
					        // On failure the controller is dropped and the reconnect flag is
					        // cleared. isLoginInProgress stays true, so later resumes skip the
					        // reconnect sequence.
					        if(userIsLogged == false)
					        {
					        	DismissServerController();
				        		SetReconnectInProcess(false);
					        	return;
					        }
					        
							
							if(userIsLogged == true)
							{
								if(noConnectionInforDialog.isShowing())
								{
									noConnectionInforDialog.dismiss();
								}
								
								if(Utils.CheckServerConnection(serverController) == true)
								{
									RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
									command.CreateListAllCommandJSONBody(GetPrefs().GetLocalUserID());
									
									SetCommandOnMain(command);
									GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
									GetCommandOnMain().SetSent(true);
									
									// -200.0 marks a coordinate that is not set yet, since real
									// longitude and latitude lie within ±180. Coordinates are sent
									// only after at least one GPS attempt.
									if( (gpsApproachesCnt < 1) || 
										(GetPrefs().GetLongitude() == -200.0) || 
										(GetPrefs().GetLatitude() == -200.0)
									  )
									{
										//Not ready
									}
									else
									{
										RenbeViaCommandWrapper command1 = new RenbeViaCommandWrapper();
										command1.CreateGeoLocationCommandJSONBody(GetPrefs().GetLocalUserID(), 
												GetPrefs().GetLongitude(), GetPrefs().GetLatitude());
										
										if(Utils.CheckNextCommandGoodToSend(MainActivity.this) == true)
										{								
											SetCommandOnMain(command1);
											GetServerController().SendStringMessage(command1.PrepareTextCommand(), 0);
											GetCommandOnMain().SetSent(true);
											isCoordinatesSent = true;
										}
									}
								}
								
								cnt = 0;
								while((Utils.CheckServerConnection(serverController) == true) && 
									("".equalsIgnoreCase(GetPrefs().GetLocalUserID()) == true) && 
									(2 != cnt)
									)
								{
									cnt++;
									try 
							        {
										Thread.currentThread();
										Thread.sleep(200);
							        } 
							        catch (InterruptedException e) 
							        {
							        	e.printStackTrace();
							        }
								}
							}
							
							// The login guard is released here, before the channel request and the
							// handling of the incoming link.
							isLoginInProgress = false;
					        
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
							// A link that opened the activity carries sid, rid and s. The friend
							// dialog is shown at most once per session, as tracked by the flag in
							// preferences.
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
		
    	handle.postDelayed(new Runnable() 
		{
			public void run() 
			{
				if(RenbeViaVisibilityHelper.isActivityVisible() == false)
				{
					return;
				}
				
				// In show mode with a picture controller, the reconnect flag is cleared only after
				// the progress task has been started on the UI thread.
				if(GetPrefs().GetMovedInShowMode() != 0 && GetSendPicturesController() != null)
				{
					handle.post(new Runnable() 
						{
							public void run() 
							{
								ProgressTask ptask = new ProgressTask();
								ptask.execute();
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
    			prefs.LoadMemoryCachedImages();
    		}
		}).start();
    	
		
        super.onResume();
	}
   
    
   
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	
    }
}
