package com.renbevia.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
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
import com.renbevia.android.utils.RenbeViaVisibilityHelper;
import com.renbevia.android.utils.Utils;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity
{
	/**
	 * Shows a progress dialog while it waits 5 s, then sends the automatic reconnect and clears
	 * the reconnect-in-process flag.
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
				Thread.currentThread();
				// The 5 s pause runs off the UI thread. If it is interrupted, the reconnect is
				// still sent at once.
				Thread.sleep(5000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			SendAutomaticReconnect();
			// A Toast must be shown from the UI thread, so it is posted through the handler
			// instead of shown from this background thread.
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
	 * Runs only while the screen is on. It clears all participant lists and restores pending users
	 * from preferences. Then, after 500 ms, it starts the updater threads and the connect and
	 * sign-in thread.
	 */
	public void ReconnectServer()
	{	
		if (Utils.IsScreenOn(this))
		{
			if(!isInSession())
			{
				// Outside a session the show-mode flag is cleared first, so the restore check
				// posted below sees 0 and does not start the restore task.
				GetPrefs().SetMovedInShowMode(0);	// not in a session - clear the show mode flag
				GetPrefs().SaveSettings();
			}
			
			// The stored server address is cleared here so that the connect thread below can wait
			// for a new address to be filled in.
			GetPrefs().SetSVCDDAddress("");
			GetPrefs().SaveSettings();
			
			StopServerActivities(false);
			SetUserLogged(false);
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
				AppPreferences prefs = new AppPreferences(getApplicationContext());
				JSONArray newUsersArray = new JSONArray(prefs.GetPendingUsers());	
						
				for(int cnt = 0 ; cnt < newUsersArray.length() ; cnt ++)
				{
					JSONObject newUser = newUsersArray.getJSONObject(cnt);
							
					// restore stored pending users that appeared within the last 40 minutes
					if(System.currentTimeMillis() - newUser.getLong("appeared") < (40 * 60 * 1000))
					{
						// A stored user is restored only when its id is in none of the online,
						// showing or pending server lists, so a reconnect never adds the same id
						// twice.
						if(-1 == GetServerOnlineParticipantsList().HasParticipantById(newUser.getString("id")) &&
						-1 == GetServerShowingParticipantsList().HasParticipantById(newUser.getString("id")) &&
						-1 == GetServerPendingParticipantsList().HasParticipantById(newUser.getString("id")))
						{
							Participant part = new Participant();
							part.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.icon_offline_user));
							part.SetAppearedOn(newUser.getLong("appeared"));
							part.SetStatus(22);
							part.SetUserId(newUser.getString("id"));
							part.SetUserName(newUser.getString("name"));
							part.SetBlockedStatus(0);
									
							GetServerPendingParticipantsList().AddParticipant(part);
							GetPendingToNotifyParticipantsList().AddParticipant(part);
						}
					}
				}

				// The stored pending users are cleared only after the whole array has been read;
				// if the JSON fails to parse, this line is skipped and the stored value stays for
				// the next reconnect.
				GetPrefs().SetPendingUsers("");
				GetPrefs().SaveSettings();
			} catch (JSONException e3)
			{
				e3.printStackTrace();
			}
			
			handle.postDelayed(new Runnable()
			{
				public void run()
				{
					// Both keep flags are set before the updater threads start, so the threads see
					// them as true when they begin.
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
					
					final Thread pendingnNotifications = new Thread()
					{
						public void run()
						{	
							SendPendingUsersNotifications();
						}
					};
					
					pendingnNotifications.start();
					
					final Thread bkgChecker = new Thread()
					{
						public void run()
						{	
							// This posts a background check to the UI thread every 200 ms while
							// the activity is visible. The thread ends once the activity is no
							// longer visible.
							while(RenbeViaVisibilityHelper.isActivityVisible())
							{
								handle.post(new Runnable()
								{
									public void run()
									{
										// The background is left unchanged while the pop-up menu
										// is showing.
										if(isPopUpMenuShown == false)
										{
											CheckBackground();
										}
									}
								});
								
								try
								{
									Thread.currentThread();
									Thread.sleep(200);
								} catch (InterruptedException e1)
								{
									e1.printStackTrace();
								}
							}
						}
					};
					
					bkgChecker.start();	
					
					apService = new AirPlayService(MainActivity.this);
					
					Thread airPlayThread = new Thread(new Runnable()
					{
						public void run()
						{
							Utils.GetIPToConnectTo(MainActivity.this);
							
							int outCntr = 0;
							
							// This waits at most two 500 ms polls (about 1 s) for an address;
							// after that the controller is built with whatever address is stored,
							// which may still be empty.
							while("".equals(GetPrefs().GetSVCDDAddress()) && 2 != outCntr)
							{	
								try
								{
									Thread.currentThread();
									Thread.sleep(500);
									outCntr ++;
								} catch (InterruptedException e)
								{
								}
							}
							
							// The controller is replaced on the handler's thread, so the old one
							// is dismissed before the new client thread starts.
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
								Thread.currentThread();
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
							
							// Credentials are requested only while no password is stored. When the
							// connection is down, this waits up to 5 x 500 ms, then gives up on
							// the request and goes on to sign in; if the connection comes back it
							// starts the loop again.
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
											Thread.currentThread();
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
								
								// After a request is sent, this waits up to 5 x 500 ms for a user
								// id to arrive, then asks again if the password is still empty.
								while(Utils.CheckServerConnection(serverController) && "".equalsIgnoreCase(GetPrefs().GetLocalUserID()) && 5 != outCntr)
								{
									outCntr ++;
									try
									{
										Thread.currentThread();
										Thread.sleep(500);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
							}
							
							outCntr = 0;
							
							// This gives the registration id up to two 500 ms polls to appear, so
							// sign-in can still go ahead with an empty id.
							while(Utils.CheckServerConnection(serverController) && "".equalsIgnoreCase(GetPrefs().GetGoogleRegistrationId()) && 2 != outCntr)
							{
								outCntr ++;
								try
								{
									Thread.currentThread();
									Thread.sleep(500);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}		
							}
							
							if(Utils.CheckServerConnection(serverController))
							{
								RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
													
								// When a mail address is stored, sign-in sends it with an empty
								// user id; otherwise it sends the stored user id.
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
							
							// Login gets ten 500 ms polls (about 5 s). If it still has not
							// happened, the controller is dismissed and no list or location
							// command is sent.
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
									Thread.currentThread();
									Thread.sleep(500);
								} catch (InterruptedException e)
								{
								}		
							}
							
							if(userIsLogged)
							{
								if(noConnectionInforDialog.isShowing())
								{
									noConnectionInforDialog.dismiss();
								}
							
								if(Utils.CheckServerConnection(serverController))
								{
									RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();	
									command.CreateListAllCommandJSONBody(GetPrefs().GetLocalUserID());
									
									SetCommandOnMain(command);
									GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
									GetCommandOnMain().SetSent(true);
									
									// A location is sent only after at least one GPS attempt and
									// when neither coordinate holds -200.0, the value this check
									// treats as "not set".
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
										Thread.currentThread();
										Thread.sleep(200);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}		
								}
							}
						}
					});
					
					airPlayThread.start();
				}
			}, 500);
			
			handle.postDelayed(new Runnable()
			{
				public void run()
				{
					// The restore task runs only when the show-mode flag is set and a picture
					// controller exists. Otherwise the reconnect is marked as finished right away.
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
	 * On a background thread, this sends a show-start command when connected and logged in. It
	 * then publishes the friend info as the service text and sends one picture.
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
						// The service text is set as UTF-8 bytes; the encoding exception cannot
						// happen with UTF-8, which every Java platform supports.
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
	
	private DialogNoConnectionInfo noConnectionInforDialog;
	private boolean userIsLogged;
	private boolean isPopUpMenuShown;
	private AirPlayService apService = null;
	
	// participant lists
	private ParticipantListOnline onlineBonjourParticipantsList = null;
	private ParticipantListShowing showingBonjourParticipantsList = null;
	private ParticipantListBlocked blockedBonjourParticipantsList = null;
	private ParticipantListOnline onlineServerParticipantsList = null;
	private ParticipantListShowing showingServerParticipantsList = null;
	private ParticipantListPending pendingServerParticipantsList = null;
	private ParticipantListPending pendingToNotifyParticipantsList = null;
	
	// participant views
	private ScrollView scrolledBonjourShowingParticipantsView = null;
	private ScrollView scrolledBonjourOnlineParticipantsView = null;
	private ScrollView scrolledBonjourBlockedParticipantsView = null;
	private ScrollView scrolledServerShowingParticipantsView = null;
	private ScrollView scrolledServerOnlineParticipantsView = null;
	private ScrollView scrolledServerPendingParticipantsView = null;
	
	/**
	 * Chooses the background from the server list counts. When there are no participants at all,
	 * it shows the no-participants image. When only pending users exist, it shows the waiting
	 * image. When nobody is showing, it shows the arrow image. Otherwise it shows the plain image.
	 */
	@SuppressLint("NewApi")
	private void CheckBackground()
	{
		int showersCnt = GetServerShowingParticipantsList().GetListLength();
		int onlinersCnt = GetServerOnlineParticipantsList().GetListLength();
		int pendingCnt = GetServerPendingParticipantsList().GetListLength();
		
		int apiVersion = Build.VERSION.SDK_INT;
		
		LinearLayout lay = (LinearLayout)findViewById(R.id.main_layout);
		
		if(showersCnt == 0 && onlinersCnt == 0 && pendingCnt == 0)
		{
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if(apiVersion < 16)
			{
				lay.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background));
				lay.postInvalidate();
				lay.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background_no_participants));
			}
			else
			{
				lay.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background));
				lay.postInvalidate();
				lay.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background_no_participants));
			}
		}
		else if(showersCnt == 0 && onlinersCnt == 0 && pendingCnt > 0)
		{
			if(apiVersion < 16)
			{
				lay.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background));
				lay.postInvalidate();
				lay.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background_wait_friends));
			}
			else
			{
				lay.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background));
				lay.postInvalidate();
				lay.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background_wait_friends));
			}
		}
		else if(showersCnt == 0)
		{
			if(apiVersion < 16)
			{
				lay.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background));
				lay.postInvalidate();
				lay.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background_arrow_down));
			}
			else
			{
				lay.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background));
				lay.postInvalidate();
				lay.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background_arrow_down));
			}
		}
		else
		{
			if(apiVersion < 16)
			{
				lay.setBackgroundDrawable(getResources().getDrawable(R.drawable.renbevia_android_background));
			}
			else
			{
				lay.setBackground(getResources().getDrawable(R.drawable.renbevia_android_background));
			}
		}
		
		lay.postInvalidate();
	}
	
	// participant update threads
	private boolean keepBonjourParticipantsUpdateThread = false;
	private boolean keepServerParticipantsUpdateThread = false;
	private String lastOpenedAlbumName;
	private Handler handle = null;
	private int gpsApproachesCnt;
	private boolean isCoordinatesSent;
	
	// server
	private TCPConnectionController serverController = null;
	
	public String getLastOpenedAlbumName(){
		
		return lastOpenedAlbumName;
	}
	
	public static void initImageLoader(Context context)
	{
		// Loader threads run two steps below normal priority. Newest requests are served first
		// (LIFO), and only one size of each image is kept in memory.
		@SuppressWarnings("deprecation")
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public void onBackPressed()
	{
		// All six participant views are emptied before the normal back handling runs.
		scrolledBonjourBlockedParticipantsView.removeAllViews();
		scrolledBonjourOnlineParticipantsView.removeAllViews();
		scrolledBonjourShowingParticipantsView.removeAllViews();
		
		scrolledServerOnlineParticipantsView.removeAllViews();
		scrolledServerPendingParticipantsView.removeAllViews();
		scrolledServerShowingParticipantsView.removeAllViews();
		
		super.onBackPressed();
	}

}
