package com.renbevia.android.bonjour;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPClient;
import com.renbevia.android.utils.BitmapResizer;
import com.renbevia.android.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class BonjourService.
 */
public class BonjourService extends Thread
{
	/** reference to context on the caller */
	private Context callerContext;
	private JmDNS jmdns;
	private ServiceListener listener;
	private ServiceInfo serviceInfo;
	private String serviceProvidedName;
	private String serviceProvidedAd;
	/** The lock. */
	private WifiManager.MulticastLock lock;
	private Thread checkServiceAvailabilityThread;
	/**
	 * The Handler binds to the looper of the thread that constructs this object. Reconnects, the
	 * restore task and toasts all run on that thread, so construct this object on the main thread.
	 */
	private Handler handler = new Handler();
	private ProgressTask currentTask = null;
	
	/**
	 * Instantiates a new bonjour service.
	 *
	 * @param context the context
	 */
	public BonjourService(Context context)
	{
		//init members 
		this.serviceProvidedName = "";
		this.serviceProvidedAd = "";
		this.serviceInfo = null;
		this.jmdns = null;
		this.listener = null;
		// callerContext must be a MainActivity, because every listener callback casts it to reach
		// the participant lists.
		this.callerContext = context;
		this.checkServiceAvailabilityThread = null;
	}
	
	/**
	 * Gets the service info.
	 *
	 * @return the service info
	 */
	public ServiceInfo GetServiceInfo()
	{
		return this.serviceInfo;
	}
	
	/**
	 * Sets the service name.
	 *
	 * @param serviceName the new service name
	 */
	public void SetServiceName(String serviceName)
	{
		// The name is only read when setUp or SetServiceInfoText next registers. Changing it does
		// not rename a service that is already registered.
		this.serviceProvidedName = serviceName;
	}
	
	/**
	 * Sets the service ad.
	 *
	 * @param initialAd the new service ad
	 */
	public void SetServiceAd(String initialAd)
	{
		// The ad text is read once, when setUp registers the service.
		this.serviceProvidedAd = initialAd;
	}

	/**
	 * Sets the service info text.
	 *
	 * @param infoAsBytes the new service info as UTF-8 bytes
	 */
	public void SetServiceInfoText(byte[] infoAsBytes)
	{
		String newInfo = "";
		try 
		{
			newInfo = new String(infoAsBytes , "UTF-8");
		} 
		catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}
		
		//update the text of the current service object
		if (this.serviceInfo != null) this.serviceInfo.setText((" " + "{\"json\":" + newInfo + "}").getBytes());
		
		//if not and you are running , update all services
		//some times it happens that the service is null and you already jmdns running hence the try catch block
		try
		{
			// When JmDNS is running, all registrations are replaced by a new ServiceInfo with the
			// same wrapped text. Any failure here is ignored.
			if(jmdns != null)
			{
				//unregister all services
				jmdns.unregisterAllServices();
				//create a new service info object with the new info parameter included 
				this.serviceInfo = ServiceInfo.create("_renbeVia._tcp.local.", this.serviceProvidedName, 3515, " {\"json\":" + newInfo + "}");
				//register the new service
				jmdns.registerService(this.serviceInfo);
			}
		}
		catch(Exception exc)
		{
		}
	}
	
	/**
	 * Decodes an advertised friend name: base64 with its padding count as last character.
	 */
	private static String DecodeFriendName(String encoded) throws UnsupportedEncodingException
	{
		// The last character is always dropped. A "2" adds "==", a "1" adds "=", and anything else
		// adds no padding. For example, "SGk1" becomes "SGk=", which decodes to "Hi". An empty
		// string throws here.
		String adapted = encoded.substring(0, encoded.length() - 1);
		if(encoded.endsWith("2"))
			adapted = adapted + "==";
		else if(encoded.endsWith("1"))
			adapted = adapted + "=";
		byte[] valueDecoded = Base64.decode(adapted, Base64.DEFAULT);
		return new String(valueDecoded, "UTF-8");
	}
	
	/**
	 * Acquires the multicast lock, starts listening for services and registers our own service.
	 */
	private void setUp()
	{
		//create multicast lock
		WifiManager wifi = (WifiManager)callerContext.getSystemService(android.content.Context.WIFI_SERVICE);
		// Android drops multicast unless this lock is held. It is reference counted, so
		// StopService's single release matches one setUp.
		lock = wifi.createMulticastLock("picscastlock");
		lock.setReferenceCounted(true);
		lock.acquire();
		
	    try
	    {
	    	InetAddress inetAddress = InetAddress.getByAddress(Utils.getLocalIpAddressAsByte(callerContext));
	    	this.jmdns = JmDNS.create(inetAddress);
			
	        this.listener = new ServiceListener() 
	        {
           
        /** 
         * a bonjour service has been resolved
         * read the txt record and based on that decide where to put in the list
         */	        
        @Override
        public void serviceResolved(ServiceEvent ev) 
        {
        	//we just added a service of our friend
        	String hostAddress = ev.getInfo().getInet4Addresses()[0].toString();
        	//have we discovered our own service ?
        	boolean isOurs = Utils.getLocalIpAddressAsString(callerContext).equalsIgnoreCase(hostAddress.substring(1));
			try 
			{
				// Our own advertisement is skipped by comparing the local IP with the announced
				// address.
				if(!isOurs)
				{
					//read the JSON string contained in the text record of the bonjour service
					String parsedInfoText = new String(ev.getInfo().getTextBytes(), "UTF-8");
					
    				//we may get also the length of the string as part of this literal
    				//so we trim all the JSON string literal
    				parsedInfoText = parsedInfoText.substring(parsedInfoText.lastIndexOf("{"));
    				// This keeps everything from the last "{" up to the first "}" after it, which
    				// drops the wrapper and any leading length byte. An object nested inside the
    				// values would be cut short.
    				parsedInfoText = parsedInfoText.substring(0, parsedInfoText.indexOf("}") + 1);
					
					//create a JSON Object from String
					JSONObject json =  new JSONObject(parsedInfoText);
					
					//create the entry
					Participant newOne = new Participant();
					newOne.SetURL(hostAddress.substring(1) + ":" + ev.getInfo().getPort());
					
					//check for the blocked status
					if (json.toString().contains("Blocked"))
					{
						// Only 0 and 255 set an avatar here. Any other Blocked value leaves the
						// avatar to later steps.
						newOne.SetBlockedStatus((json.getInt("Blocked")));
						//setup initial proper avatar
						switch ((json.getInt("Blocked")))
						{
							case 0:
							{
								newOne.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.grey_person));
								break;
							}	
							case 255:
							{
								if (1 == newOne.GetUserType())
									newOne.SetAvatar(BitmapResizer.CreateBlockedAvatar(callerContext, false));
								else
									newOne.SetAvatar(BitmapResizer.CreateBlockedAvatar(callerContext, true));
								break;
							}
						}
					}
					
					//the friend name comes base64 encoded with the padding count as last character
					if (json.toString().contains("FriendName"))
					{
						newOne.SetUserName(DecodeFriendName(json.getString("FriendName")));
					}
					if (json.toString().contains("FriendID"))
					{
						newOne.SetUserId(json.getString("FriendID"));
					}
					// A record without Status still reaches the switch below, where getInt throws
					// JSONException. That participant is dropped without being listed.
					if (json.toString().contains("Status"))
					{
						newOne.SetStatus(json.getInt("Status"));
					}
					
					//set the timeout
					newOne.SetAppearedOn(System.currentTimeMillis());
					
					//the newOne participant might be in the available list so just remove it from there
					//and add it to the view list
					//check in the server online list and remove it if it exists there
					if (-1 !=  ((MainActivity) callerContext).GetServerOnlineParticipantsList().HasParticipantById(newOne.GetUserId()))
					{
						//remove the participant from there
						((MainActivity) callerContext).GetServerOnlineParticipantsList().RemoveParticipant(newOne);
					}
					//check in the server showing list and remove it if it exists there
					else if (-1 !=  ((MainActivity) callerContext).GetServerShowingParticipantsList().HasParticipantById(newOne.GetUserId()))
					{
						//remove the participant from there
						((MainActivity) callerContext).GetServerShowingParticipantsList().RemoveParticipant(newOne);
					}
					
					//now check depending on the status os the user
					switch ((json.getInt("Status")))
					{
						//STATUS_OFFLINE
						case 0:
						{
							//check if it is in already discovered list and remove it in order to update the new one
							Utils.RemoveParticipantFromBonjour(newOne, callerContext);
							
							//if this is the selected one to view 
							if ((null != (((MainActivity) callerContext).GetViewPictureController())) && !("").equalsIgnoreCase(((MainActivity) callerContext).GetPrefs().GetWatchFromIDValue()))
							{
								// When the participant being watched goes offline, the session
								// flag is cleared.
								if (newOne.GetUserId().equalsIgnoreCase(((MainActivity) callerContext).GetPrefs().GetWatchFromIDValue()))
								{
									((MainActivity) callerContext).SetIsInSessionFlag(false);
								}
							}
							
							break;
						}
						//STATUS_ONLINE
						case 10:
						{
							//check that it is not in the blocked list
							if (-1 ==  ((MainActivity) callerContext).GetBonjourBlockedParticipantsList().HasParticipantById(newOne.GetUserId()))
							{
								//remove it from the showing list
								((MainActivity) callerContext).GetBonjourShowingParticipantsList().RemoveParticipant(newOne);
								//add the available list
								((MainActivity) callerContext).GetBonjourOnlineParticipantsList().AddParticipant(newOne);
							}
							break;
						}	
						//STATUS_IN_SESSION
						case 33:
						{
							//check if it is in already discovered list and remove it in order to update the new one
							Utils.RemoveParticipantFromBonjour(newOne, callerContext);
							
							//if this is the selected one to view
							if ((null != (((MainActivity) callerContext).GetViewPictureController())) && !("").equalsIgnoreCase(((MainActivity) callerContext).GetPrefs().GetWatchFromIDValue()))
							{
								// A restore is started only for the participant whose ID matches
								// the watch-from preference.
								if ((newOne.GetUserId()).equalsIgnoreCase(((MainActivity) callerContext).GetPrefs().GetWatchFromIDValue()))
								{
									//restore the session in a background task
									new Thread(new Runnable()
							        {
										public void run()
										{
											//can run just one task
									    	if(currentTask == null)
									    	{
									    		//run a progress bar task for processing the input device
									    		handler.post(new Runnable()
									            {
												public void run()
												{
													// AsyncTask.execute has to be called on the main
													// thread, hence the post to the handler. The
													// currentTask check allows only one restore at a
													// time.
													currentTask = new ProgressTask(newOne);
													currentTask.execute();
												}
									            });
									    	}
										}
							        }).start();
								}
							}
							
							//setup initial proper avatar
							newOne.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.blue_person_with_camera));
							//move it to the showing list
							((MainActivity) callerContext).GetBonjourShowingParticipantsList().AddParticipant(newOne);
							
							break;
						}
						default: break;
					}
					
				}
			} 
			catch (UnsupportedEncodingException exc) { exc.printStackTrace(); }
			catch (JSONException exc) { exc.printStackTrace(); }
        }

        /** 
         * a bonjour service has been removed from the bonjour stack
         * remove it from the participant lists :
         * 
         * if it exists in the available friends 
         * if it exists in showing
         * if it exists in blocked
         */
    	@Override
        public void serviceRemoved(ServiceEvent ev)
    	{
    		int index = -1;
        	if (-1 != (index = ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().HasParticipantByURL(ev.getInfo().getInet4Addresses()[0].toString())))
        	{
        		Participant toRemove = ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().GetParticipant(index);
        		if (null != toRemove.GetClient()) toRemove.GetClient().StopThread();
        		//remove the participant from the list
                ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().RemoveParticipant(index);
        	}
        	else if (-1 != (index = ((MainActivity) callerContext).GetBonjourShowingParticipantsList().HasParticipantByURL(ev.getInfo().getInet4Addresses()[0].toString())))
        	{
        		Participant toRemove = ((MainActivity) callerContext).GetBonjourShowingParticipantsList().GetParticipant(index);
        		if (null != toRemove.GetClient()) toRemove.GetClient().StopThread();
        		//remove the participant from the list
                ((MainActivity) callerContext).GetBonjourShowingParticipantsList().RemoveParticipant(index);
        	}
        	else if (-1 != (index = ((MainActivity) callerContext).GetBonjourBlockedParticipantsList().HasParticipantByURL(ev.getInfo().getInet4Addresses()[0].toString())))
        	{
        		Participant toRemove = ((MainActivity) callerContext).GetBonjourBlockedParticipantsList().GetParticipant(index);
        		if (null != toRemove.GetClient()) toRemove.GetClient().StopThread();
        		//remove the participant from the list
                ((MainActivity) callerContext).GetBonjourBlockedParticipantsList().RemoveParticipant(index);
        	}
    	}

    	@Override
    	public void serviceAdded(ServiceEvent event)
    	{
    		// Required to force serviceResolved to be called again
            jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
    	}
	  };
	
	//register the listener
	jmdns.addServiceListener("_renbeVia._tcp.local.", listener);
	
	//register the new service
	this.serviceInfo = ServiceInfo.create("_renbeVia._tcp.local.", this.serviceProvidedName, 3515,this.serviceProvidedAd);
	// The listener is registered before our own service, so our own announcement reaches it and is
	// filtered out by isOurs.
	jmdns.registerService(this.serviceInfo);
	
	} catch (IOException e) {  e.printStackTrace(); }
	}
	
	/**
	 * Start service after a while
	 */
	public void StartService()
	{
		handler.postDelayed(new Runnable() 
		{
			// Once the thread field is set it is never cleared, so later calls, even after
			// StopService, do not start discovery again.
			public void run() 
			{
		    	//is this call before creating the object ? 
		    	if(checkServiceAvailabilityThread == null)
		    	{
		    		//create the thread
		    		checkServiceAvailabilityThread = new Thread() 
			    	{
			    		@Override
				        public void run()
				    	{
			    			// JmDNS.create does network I/O, so setUp runs on this thread rather
			    			// than on the handler's thread.
			    			setUp();
			    		}//close the run 
			    	}; //close the thread
			    	//start the thread
		    		checkServiceAvailabilityThread.start();
		    	}//close if for previous check
			}//close run
		}//close object definition
		,1000);//close postDelayed      
	}
	
	/**
	 * Periodically lists the known services and updates the participant lists.
	 */
    @SuppressLint("DefaultLocale")
	public void CheckForServices()
    {
    	//do this forever
		while(true)
		{
			//if not created wait for it
			if(jmdns == null)
			{
				// This method never returns, so run it on its own thread. It rechecks every 1500
				// ms until setUp has created JmDNS, then polls every 5000 ms.
				try 
				{
					Thread.currentThread().sleep(1500L);
					continue;
				} 
				catch (InterruptedException exc) 
				{ 
					exc.printStackTrace(); 
				}
			}
		
			//we have the bonjour service 
			//build the type for a service
			String type = "_renbeVia._tcp.local.";
			//request info
			jmdns.requestServiceInfo(type, "", true);
			//array of service received so far
			ServiceInfo[] si = jmdns.list(type);
			
			//iterate through the services an update the discovered list
			for(int cnt = 0 ; cnt < si.length ; cnt++)
			{
				ServiceInfo foundService = si[cnt];
				String hostAddress = foundService.getInet4Addresses()[0].toString();
				
				//for each service we have to create a participant and check if this is ours
				//if not into the list
				//check where to put it 
				//a) discovered list
				//b) available friends list

				//have we discovered our own service ?
	        	boolean isOurs = Utils.getLocalIpAddressAsString(callerContext).equalsIgnoreCase(hostAddress.substring(1));
				try 
				{
					if(!isOurs)
					{
						//read the JSON string contained in the text record of the bonjour service
						String parsedInfoText = new String(foundService.getTextBytes(), "UTF-8");
						//we may get also the length of the string as part of this literal
	    				//so we trim all the JSON string literal
						parsedInfoText = parsedInfoText.substring(parsedInfoText.lastIndexOf("{"));
						// Same extraction as in serviceResolved. The text record must hold the
						// flat JSON object described in SetServiceInfoText.
						parsedInfoText = parsedInfoText.substring(0, parsedInfoText.indexOf("}") + 1);
						//create a JSON Object from String
						JSONObject json =  new JSONObject(parsedInfoText);
						
						//create the entry
						Participant newOne = new Participant();
						newOne.SetURL(hostAddress.substring(1) + ":" + foundService.getPort());
						
						//check for the blocked status
						if (json.toString().contains("Blocked"))
						{
							newOne.SetBlockedStatus((json.getInt("Blocked")));
							//setup initial proper avatar
							switch ((json.getInt("Blocked")))
							{
								case 0:
								{
									newOne.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.grey_person));
									break;
								}	
								case 255:
								{
									if (1 == newOne.GetUserType())
										newOne.SetAvatar(BitmapResizer.CreateBlockedAvatar(callerContext, false));
									else
										newOne.SetAvatar(BitmapResizer.CreateBlockedAvatar(callerContext, true));
									break;
								}
							}
						}
						
						if (json.toString().contains("FriendName"))
						{
							newOne.SetUserName(DecodeFriendName(json.getString("FriendName")));
						}
						if (json.toString().contains("FriendID"))
						{
							newOne.SetUserId(json.getString("FriendID"));
						}
						if (json.toString().contains("Status"))
						{
							newOne.SetStatus(json.getInt("Status"));
						}
						
						//set the timeout
						newOne.SetAppearedOn(System.currentTimeMillis());
						
						//the newOne participant might be in the available list so just remove it from there
						//and add it to the view list
						//check in the server online list and remove it if it exists there
						if (-1 !=  ((MainActivity) callerContext).GetServerOnlineParticipantsList().HasParticipantById(newOne.GetUserId()))
						{
							//remove the participant from there
							((MainActivity) callerContext).GetServerOnlineParticipantsList().RemoveParticipant(newOne);
						}
						//check in the server showing list and remove it if it exists there
						else if (-1 !=  ((MainActivity) callerContext).GetServerShowingParticipantsList().HasParticipantById(newOne.GetUserId()))
						{
							//remove the participant from there
							((MainActivity) callerContext).GetServerShowingParticipantsList().RemoveParticipant(newOne);
						}
						
						//now check depending on the status os the user
						switch ((json.getInt("Status")))
						{
							//STATUS_OFFLINE
							case 0:
							{
								//check if it is in already discovered list and remove it in order to update the new one
								Utils.RemoveParticipantFromBonjour(newOne, callerContext);
								break;
							}
							//STATUS_ONLINE
							case 10:
							{
								//check if is in the available list
								if (-1 ==  ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().HasParticipantById(newOne.GetUserId()))
								{
									// A participant already in the target list is left unchanged,
									// so each poll does not rebuild the entry.
									Utils.RemoveParticipantFromBonjour(newOne, callerContext);
									//add the available list
									((MainActivity) callerContext).GetBonjourOnlineParticipantsList().AddParticipant(newOne);
									
								}
								break;
							}
							//STATUS_IN_SESSION
							case 33:
							{
								//check if is in the showing list
								if (-1 ==  ((MainActivity) callerContext).GetBonjourShowingParticipantsList().HasParticipantById(newOne.GetUserId()))
								{
									Utils.RemoveParticipantFromBonjour(newOne, callerContext);
									newOne.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.blue_person_with_camera));
									//move it to the showing list
									((MainActivity) callerContext).GetBonjourShowingParticipantsList().AddParticipant(newOne);
								}
								break;
							}
							default: break;
						}
					}
				} 
				catch (UnsupportedEncodingException exc) { }
				catch (JSONException exc) { }
			}//close for...
			
			// A parse failure for one service is ignored and the loop carries on with the next
			// poll.
			try
			{
				//put the timeout for this thread
				Thread.currentThread().sleep(5000L);
			}
			catch(InterruptedException exc)
			{
			}
		}//close while
    }//close check....
	
	/**
	 * Stops the service discovery and releases the multicast lock.
	 */
	public void StopService()
	{
		if (checkServiceAvailabilityThread != null) 
		{
			try {
				// Waits at most 500 ms for setUp's thread. If setUp is slower, it can still create
				// JmDNS after this teardown.
				checkServiceAvailabilityThread.join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Teardown runs listener, registrations, JmDNS and then the lock, so multicast stays
		// enabled until JmDNS is closed. Nulled fields make a second call a no-op.
		if(jmdns != null)
		{
			if (listener != null) 
			{
			jmdns.removeServiceListener("_renbeVia._tcp.local.", listener);
			listener = null;
			}
			jmdns.unregisterAllServices();
			try 
			{
			jmdns.close();
			} catch (IOException e) { e.printStackTrace(); }
			jmdns = null;
		}
		
		if (lock != null) 
		{
			lock.release();
			lock = null;
		}
	}
	
    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() 
    {
    	this.setUp();
    }
    
	/**
	 * Reconnects to the participant and asks it to start the watch session again.
	 */
	public void SendAutomaticReconnect(final Participant participant)
	{	
		//check started connection
		handler.postDelayed(new Runnable()
        {
		// Runs on the handler's thread 100 ms after the call. The new client replaces any client
		// the participant already had.
		public void run()
		{
			//try to connect to the remote server
			participant.SetClient(new RenbeViaTCPClient(participant.GetURL(), callerContext));
			
			//check the connection
			if (Utils.CheckParticipantConnection(participant.GetClient()) && (participant.GetClient().GetSocket() != null))
			{
		        RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
				command.CreateWatchStartCommandJSONBody(((MainActivity) callerContext).GetPrefs().GetLocalUserID(), participant.GetUserId());
				int status = participant.GetClient().SendStringMessage(command.PrepareTextCommand(), 0);
				// A non-zero send status stops the client and removes the participant from every
				// Bonjour list.
				if (0 != status )
				{
					participant.GetClient().StopThread();
					//if remained something in the list
					//remove from any other list
					Utils.RemoveParticipantFromBonjour(participant, callerContext);
				}
			}
		}//close run
        },100);//close post delay
	}//close executed
	
	/**
	 * Shows a progress dialog while the session with the participant is restored.
	 */
	public class ProgressTask extends AsyncTask<Participant, Void, Boolean> 
	{
	    /**
	     * The dialog is built from callerContext, which must be an Activity for show() to work.
	     */
	    private ProgressDialog dialog = new ProgressDialog(callerContext);
	    private Participant part = null;
	    
	    /**
	     * The participant is passed in here because execute() is called without arguments.
	     */
	    public ProgressTask(Participant part)
	    {
	    	this.part = part;
	    }
	    
	    @Override
	    protected void onPreExecute() 
	    {
	        this.dialog.setMessage(callerContext.getResources().getString(R.string.dialogue_message_restoring_session));
	        this.dialog.show();
	    }

	    @Override
	    protected void onPostExecute(final Boolean success)
	    {
	    	if (this.dialog.isShowing()) 
	    	{
	    		this.dialog.dismiss();
	        }
	    }

		@Override
		protected Boolean doInBackground(Participant... params) 
		{
			try
			{
				// Waits 8 s before reconnecting, and the dialog stays visible for that time.
				Thread.currentThread().sleep(8000);
			}
			catch(InterruptedException exc)
			{
				exc.printStackTrace();
			}
			
			// This only schedules the reconnect; the connection attempt itself runs later on the
			// handler's thread.
			SendAutomaticReconnect(part);
			//show a message waiting event from beaming device
			handler.post(new Runnable()
            {
			public void run()
				{
				Toast.makeText(callerContext, callerContext.getString(R.string.dialogue_message_waiting_for_confirm), Toast.LENGTH_LONG).show();	
				}
            });
			// Cleared on the background thread before onPostExecute runs, so another restore can
			// start while this dialog is still showing.
			currentTask = null;
			return true;
		}
	  }//close the Progress task
}
