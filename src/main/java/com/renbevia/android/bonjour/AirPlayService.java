package com.renbevia.android.bonjour;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * The Class AirPlayService.
 */
public class AirPlayService extends Thread
{
	/** reference to context on the caller */
	private Context callerContext;
	private JmDNS jmdns;
	private ServiceListener listener;
	/** The lock. */
	private WifiManager.MulticastLock lock;
	
	/**
	 * Instantiates a new airplay service.
	 *
	 * @param context the context
	 */
	public AirPlayService(Context context)
	{
		this.jmdns = null;
		this.listener = null;
		this.callerContext = context;
	}
	
   	
	/**
	 * Acquires the multicast lock and starts listening for AirPlay services.
	 */
	private void setUp()
	{
		//create multicast lock
		WifiManager wifi = (WifiManager)callerContext.getSystemService(android.content.Context.WIFI_SERVICE);
		// Android's Wi-Fi stack drops multicast packets unless a multicast lock is held, and mDNS
		// discovery depends on receiving them.
		lock = wifi.createMulticastLock("picscastlock");
		// The lock is reference counted, so each acquire needs its own release. StopService
		// releases once, so setUp should run only once per StopService.
		lock.setReferenceCounted(true);
		lock.acquire();
		
	    try
	    {
	    	InetAddress inetAddress = InetAddress.getByAddress(Utils.getLocalIpAddressAsByte(callerContext));
	        jmdns = JmDNS.create(inetAddress);
			
	        listener = new ServiceListener() 
	        {
            
        @Override
        public void serviceResolved(ServiceEvent ev) 
        {
        	//we just resolved an AirPlay service
        	String hostAddress = ev.getInfo().getInet4Addresses()[0].toString();

			//create the entry
			Participant newOne = new Participant();
			newOne.SetURL(hostAddress.substring(1) + ":" + ev.getInfo().getPort());
			newOne.SetBlockedStatus(0);
			newOne.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.apple_tv_device));
			newOne.SetUserName(callerContext.getResources().getString(R.string.user_airplay_name));
			newOne.SetUserId("123456789");
			// Refreshed on every resolve, so it records the last time the device was announced.
			newOne.SetAppearedOn(System.currentTimeMillis());
			
			//check if it is in already discovered list and remove it in order to update the new one
			Utils.RemoveParticipantFromBonjour(newOne, callerContext);
						
			//add the new one to the list
			((MainActivity) callerContext).GetBonjourOnlineParticipantsList().AddParticipant(newOne);
        }

        /** 
         * a bonjour service has been removed from the bonjour stack
         * remove it from the available participants list if it exists there
         */
    	@Override
        public void serviceRemoved(ServiceEvent ev)
    	{
    		int index = -1;
        	if (-1 != (index = ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().HasParticipantByURL(ev.getInfo().getInet4Addresses()[0].toString())))
        	{
        		Participant toRemove = ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().GetParticipant(index);
        		// Stop the participant's client thread before the entry is removed, so no
        		// connection thread outlives its list entry.
        		if (null != toRemove.GetClient()) toRemove.GetClient().StopThread();
        		//remove the participant from the list
                ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().RemoveParticipant(index);
        	}
    	}

    	// A 1 ms timeout only triggers the query. The resolved info arrives later through
    	// serviceResolved.
    	@Override
    	public void serviceAdded(ServiceEvent event)
    	{
    		// Required to force serviceResolved to be called again
            jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
    	}
	  };
	
	//register the listener
	jmdns.addServiceListener("_airplay._tcp.local.", listener);
	
	} catch (IOException e) {  e.printStackTrace(); }
	}
	
	/**
	 * Stops the service discovery and releases the multicast lock.
	 */
	public void StopService()
	{
		// Teardown runs listener, registrations, JmDNS and then the lock, so multicast stays
		// enabled until JmDNS is closed. Each field is nulled, so a second call does nothing.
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
    	// JmDNS.create does network I/O, which Android does not allow on the main thread, so setUp
    	// runs here.
    	this.setUp();
    }
}
