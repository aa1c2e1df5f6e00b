package com.renbevia.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.server.TCPConnectionController;
import com.renbevia.android.server.TCPPictureRetrievalController;
import com.renbevia.android.shared.Constants;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandParser;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers. Many methods cast the given Context to MainActivity and throw ClassCastException
 * for any other context.
 */
public class Utils {
	
	/**
	 * Must hold a MainActivity before CheckNextCommandGoodToSend runs.
	 */
	static Context callerContext;	
	
	public static void setActivityContext(Context con)
	{
		callerContext = con;
	}
	
	/**
	 * Created when the class loads. new Handler() needs a Looper on that thread, so Utils must
	 * first be touched from a thread that has one.
	 */
	static Handler handle = new Handler();

	/**
	 * Check if the extension is from viewable file (picture file)
	 * @param pathWithFilename - the file path
	 * @return is the file viewable
	 */
	public static boolean IsViewableFile(String pathWithFilename)
	{
		boolean toRet = false;
		// The extension is everything after the last dot, lowercased: "a/Photo.JPG" gives "jpg". A
		// name with no dot is compared whole.
		String ext = pathWithFilename.substring(pathWithFilename.lastIndexOf(".") + 1, pathWithFilename.length());
		if (Constants.PICTURE_TAILS.contains(ext.toLowerCase(Locale.getDefault())))
		{
			toRet = true;
		}
		return toRet;
	}
	
	/**
	 * Check if picture has .thumb version in the same album
	 * @param pathWithFilename - the file path
	 * @return does the picture have a thumbnail version 
	 */
	public static boolean PictureHasThumbnail(String pathWithFilename)
	{
		boolean toRet = false;
		
		//extract album path
		String albumPath = pathWithFilename.substring(0, pathWithFilename.lastIndexOf("/"));
		// The thumbnail is a sibling file named after the full file name plus ".thumb", compared
		// case-insensitively: "/x/p.jpg" needs "/x/p.jpg.thumb". A directory with that name does
		// not count.
		String filename = pathWithFilename.substring(pathWithFilename.lastIndexOf("/") + 1);
		
		File folder = new File(albumPath);
		File[] files = folder.listFiles();
		
		for (int cnt = 0; cnt < files.length; cnt ++)
		{
			if ((!files[cnt].isDirectory()) &&
					(files[cnt].getName().equalsIgnoreCase(filename + ".thumb")))
			{
				toRet = true; 
				break;
			}
		}
		
		return toRet;		
	}

	/**
	 * Get status of the command from the server
	 * @param TCPClient client - the client which will listen for the answer
	 * @return the status: 0, 1 or 255 (0 if no full reply was read or it held no JSON)
	 */
	public static int GetStatusReplyToCommand(RenbeViaTCPClient client)
	{			
		int toRet = 0;
	
		//check if in thread got answer
		int inThreadChRead = 0;
		int bytesReadCnt = 0;
		StringBuffer inThreadStrBuffer = new StringBuffer();
		try
		{
			do
			{
				// Reads one byte at a time and casts each to a char, so only single-byte text
				// arrives intact. The counter reaches 1024 on the 1024th read, so at most 1023
				// bytes are kept before giving up with status 0.
				inThreadChRead = client.GetSocket().getInputStream().read();
								
				//read really few bytes
				if ((-1 == inThreadChRead) ||
						(1024 == ++ bytesReadCnt))
				{
					break;
				}	
				else
				{
					inThreadStrBuffer.append((char)inThreadChRead);
				}
				
				// Two newlines end a reply. The buffer is checked after every byte, so nothing
				// past the reply is taken from the socket.
				if (inThreadStrBuffer.toString().contains("\n\n"))
				{
					RenbeViaCommandParser parser = new RenbeViaCommandParser();
				
					JSONObject json = parser.ExtractJSONFromProtocol(inThreadStrBuffer.toString());					
					if (json != null && json.has("Status"))
					{
							switch(json.getInt("Status"))
							{
								case 0 : toRet = 0;
								break;
								case 1 : toRet = 1;
								break;
								// 255 falls into default, whose break only ends the switch. Any
								// status other than 0, 1 or 255 leaves the result at 0.
								case 255 : toRet = 255;
								default : 
									break;
							}
					}		
					break;
				}
			}
			while (true);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return toRet;
		
	}
	
	/**
	 * Get status and user information of the command from the server
	 * @param TCPClient client - the client which will listen for the answer
	 * @return the status: 0, 1 or 255 (0 if no full reply was read)
	 */
	public static int GetStatusReplyToCommand(TCPConnectionController client, boolean hasMoreThanStatus,
			Context con)
	{			
		int toRet = 0;
	
		//get answer
		int inThreadChRead = 0;
		int bytesReadCnt = 0;
		StringBuffer inThreadStrBuffer = new StringBuffer();		
		
		try
		{			
			do
			{
				inThreadChRead = client.GetSocket().getInputStream().read();
				
				//read really few bytes
				if ((-1 == inThreadChRead) ||
						(1024 == ++ bytesReadCnt))
				{
					break;
				}
				else
				{
					inThreadStrBuffer.append((char)inThreadChRead);
				}
			
				if (inThreadStrBuffer.toString().contains("\n\n"))
				{				
					// Spaces and newlines are removed so the reply parses as one JSON text. A
					// malformed reply throws and returns 0.
					String command = inThreadStrBuffer.toString().replace(" ", "").trim();
					command = command.replace("\n", "");
					
					JSONObject json = new JSONObject(command);					
					if (json.has("Status"))
					{
						switch(json.getInt("Status"))
						{
							case 0 : toRet = 0;
							break;
							case 1 : toRet = 1;
							break;
							case 255 : toRet = 255;
							default : 
								break;
						}
					} 														
					
					// UserID is read first, so a reply with UserPassword but no UserID stores
					// nothing, and the status already set is still returned. con must be a
					// MainActivity on this path.
					if (hasMoreThanStatus)
					{
						//store the user credentials if the reply carries them
						if (json.has("UserPassword"))			
						{
							((MainActivity)con).GetPrefs().SetLocalUserID(json.getString("UserID"));
							((MainActivity)con).GetPrefs().SetLocalUserPass(json.getString("UserPassword"));							
							((MainActivity)con).GetPrefs().SaveSettings();	//save settings				
						}
					}
					
					break;
				}
			}
			while (true);			
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return toRet;		
	}

	/**
	 * Function to get user's phone number
	 * @param Context that
	 * @return argument - the user phone number, or the android id if the number is not available
	 */
	public static String GetPhoneIdentifier(Context that)
	{
		String toRet = "";	
	
		TelephonyManager tMgr =(TelephonyManager) that.getSystemService(Context.TELEPHONY_SERVICE);
		
		toRet = tMgr.getLine1Number();		
		// The line number can be null or empty, in which case ANDROID_ID is returned instead.
		if (toRet == null || "".equals(toRet)) toRet = Settings.Secure.getString(that.getContentResolver(), Settings.Secure.ANDROID_ID);
		
	    return toRet;
	}

	/**
	 * Function to get user's phone name
	 * @return Return the user's phone name
	 */
	public static String GetPhoneName(Context that)
	{
		String toRet = "";
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		// This case-sensitive prefix check keeps the manufacturer from appearing twice when the
		// model name already starts with it.
		if (model.startsWith(manufacturer))
		{
			toRet = model;
		}
		else
		{
			toRet = manufacturer + " " + model;
		}

		return toRet;
	}	
		
	/**
	 * Function to get the user's name from the device profile, falling back to the build ID or a random string
	 * @return Return the user's name
	 */	
	@SuppressLint("NewApi")
	public static String GetPhoneUserName(Context that)
	{
		String toRet = "";
		// Profile contacts exist from API 14. An empty profile makes getString throw, which falls
		// back to Build.ID.
		if (14 <= android.os.Build.VERSION.SDK_INT)
		{
			try
			{
				Cursor c = that.getApplicationContext().getContentResolver().query(
				    ContactsContract.Profile.CONTENT_URI, null, null, null, null);
				c.moveToFirst();
				toRet = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				c.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				try
				{
					toRet = android.os.Build.ID;
				}
				catch (Exception nesto)
				{
				}
			}			
		}
		else
		{
			try
			{
				toRet = android.os.Build.ID;
			}
			catch (Exception nesto)
			{
			}
		}
		
		if (toRet == null || "".equalsIgnoreCase(toRet))
		{
			Random generator = new Random();
		    StringBuilder randomStringBuilder = new StringBuilder();
		    int randomLength = 10;
		    char tempChar;
		    for (int i = 0; i < randomLength; i++ )
		    {
		    	// Builds ten characters with codes 32 to 127. Each call makes a new name, so the
		    	// result is not stable.
		    	tempChar = (char) (generator.nextInt(96) + 32);
		        randomStringBuilder.append(tempChar);
		    }
		    toRet = randomStringBuilder.toString();
		}
		
		return toRet;
	}	
	
	/**
	 * Function to get device's IP
	 * @return Return the device's IP address
	 */
	public static String getLocalIpAddressAsString(Context that)
	{
		String toRet = "0.0.0.0";
		WifiManager wifiManager = (WifiManager) that.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();		
		// getIpAddress keeps the first octet in the low byte, so 0x0501A8C0 formats as
		// 192.168.1.5. With no Wi-Fi address it is 0, giving 0.0.0.0.
		toRet = String.format("%d.%d.%d.%d",
		        (ip & 0xff),
		        (ip >> 8 & 0xff),
		        (ip >> 16 & 0xff),
		        (ip >> 24 & 0xff));
		return toRet;
	}

	/**
	 * Function to wait a bit for the participant client's socket
	 * @return is the socket available
	 */
	public static boolean CheckParticipantConnection(RenbeViaTCPClient client)
	{
		boolean toRet = false;

		int waitCnt = 0;

		// A null client returns false at once. Otherwise it waits up to three times 500 ms, 1.5 s
		// in all. An interrupt is swallowed and does not count as a wait.
		while (client != null && client.GetSocket() == null && 3 > waitCnt)
		{
			try
			{
				Thread.sleep(500);
				waitCnt ++;
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}

		if (client != null && client.GetSocket() != null)
		{
			toRet = true;
		}

		return toRet;
	}

	/**
	 * Function to wait a bit for the server client's socket
	 * @return is the socket available (false if the client is still missing)
	 */
	public static boolean CheckServerConnection(TCPConnectionController client)
	{
		boolean toRet = false;

		int waitCnt = 0;

		// A null client cannot change inside this method, so that case always ends on the third
		// wait, after about 1.5 s, with false. A client without a socket gets up to three waits of
		// 500 ms.
		while (client == null || (client.GetSocket() == null && 3 > waitCnt))
		{
			try
			{
				Thread.sleep(500);
				if (3 == ++ waitCnt && client == null)
				{
					return toRet;
				}
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}

		if (client.GetSocket() != null)
		{
			toRet = true;
		}

		return toRet;
	}

	/**
	 * Function to wait a bit for the picture client's socket
	 * @return is the socket available (false if the client is still missing)
	 */
	public static boolean CheckPictureConnection(TCPPictureRetrievalController client)
	{
		boolean toRet = false;

		int waitCnt = 0;

		// Same waiting rules as CheckServerConnection: a null client returns false after about 1.5
		// s.
		while (client == null || (client.GetSocket() == null && 3 > waitCnt))
		{
			try
			{
				Thread.sleep(500);
				if (3 == ++ waitCnt && client == null)
				{
					return toRet;
				}
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}

		if (client.GetSocket() != null)
		{
			toRet = true;
		}

		return toRet;
	}

	/**
	 * Function to get user's IP
	 * @return Return the user's ip adress
	 */	
	public static byte[] getLocalIpAddressAsByte(Context that)
	{
		WifiManager wifiManager = (WifiManager) that.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();		
		// Same octet order as getLocalIpAddressAsString: index 0 holds the first octet.
		return new byte[] { (byte) (ip & 0xff), (byte) (ip >> 8 & 0xff),
				(byte) (ip >> 16 & 0xff), (byte) (ip >> 24 & 0xff) };     
	}
	
	/**
	 * Function to add integer to byte array
	 * @param bArray - the byte array into which we'll put the integer
	 * @param val - Integer to add
	 * @startPosition position of the field
	 */		
	public static void AddIntToByteArray(byte[] bArray, int val, int startPosition)
	{
		byte[] commandBytes = null;		
		
		//bytes are written in reverse order starting after startPosition
		commandBytes = ByteBuffer.allocate(4).putInt(val).array();   			
		for (int cnt = 3; cnt >= 0; cnt --)
		{
			// Writes the four bytes after startPosition in little-endian order. For example, val
			// 0x01020304 at startPosition 0 sets bArray[1..4] to 04 03 02 01. bArray must hold at
			// least startPosition + 5 bytes.
			bArray[startPosition + 1 + cnt] = commandBytes[3 - cnt];
		}  	
	}
	
	/**
	 * Function to get integer from byte array
	 * @param bArray - the byte array from which we extract the integer
	 * @startPosition position of the field
	 * @return the integer
	 */		
	public static int GetIntFromByteArray(byte[] bArray, int startPosition)
	{				
		// Reads bytes startPosition..startPosition+3, most significant first: 01 02 03 04 gives
		// 0x01020304. Both the offset and the byte order differ from AddIntToByteArray.
		return ByteBuffer.wrap(bArray, startPosition, 4).getInt(); // big-endian
	}

	/**
	 * Function to get camera folder on the phone
	 * @return camera folder for the phone
	 */
	public static String GetDCIMCameraFolder()
	{
		String toRet = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		File cameraDir = new File(toRet);
		
		// Prefers DCIM/Camera when it exists. Otherwise the DCIM path is returned, even if it does
		// not exist.
		if (cameraDir.exists())
		{
			cameraDir = new File(toRet + "/Camera");
			if (cameraDir.exists())
			{
				toRet += "/Camera";
			}
		}
		
		return toRet;
	}	

	/**
	 * Function to get camera folder on the sd card
	 * @return camera folder for the device, or null if none was found
	 */
	public static String GetSdCardDCIMCameraFolder()
	{		
		String toRet = null;		
		String storagePath = "/storage";
		
		//go through all dirs in storage
		File storageDir = new File(storagePath);
		String[] dirsInStorage = storageDir.list();

		File extSdCard = null;

		File dcimSdCard = null;

		for (int i = 0; i < dirsInStorage.length; i ++)
		{
			String ignorecaseString = dirsInStorage[i].toLowerCase();

			// Takes the first /storage entry whose lowercased name contains both "ext" and "sd".
			// The result stays null when no such entry has a dcim folder.
			if (ignorecaseString.contains("ext") && ignorecaseString.contains("sd"))
			{
				extSdCard = new File(storagePath + "/" +  dirsInStorage[i]);
				break;
			}
		}		

		if (extSdCard != null)
		{
			//see subdirs of the folder
			String[] sdcardSubDirs = extSdCard.list();

			//search for dcim folder
			for (int j = 0; j < sdcardSubDirs.length; j ++)
			{
				if (sdcardSubDirs[j].equalsIgnoreCase("dcim"))
				{
					dcimSdCard = new File(sdcardSubDirs[j]);
					break;
				}
			}
		}

		if (dcimSdCard != null)
		{
			toRet = extSdCard.getAbsolutePath() + dcimSdCard.getAbsolutePath();
		}

		if (toRet != null)
		{
			File cameraDir = new File(toRet);
			
			if (cameraDir.exists())
			{
				cameraDir = new File(toRet + "/Camera");
				if (cameraDir.exists())
				{
					toRet += "/Camera";
				}
			}
		}

		return toRet;

	}	
	
	/**
	 * Function to show error notifications
	 * @param message which will be shown
	 * @param Context in whose activity we'll show the message
	 */
	 
	public static void ShowErrorNotification(final String message, Context currentContext)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
		builder.setMessage(message)
		  .setTitle(currentContext.getResources().getString(R.string.dialogue_caption_error))
		  .setIcon(android.R.drawable.ic_menu_info_details)		  		
		  .setCancelable(false)
		  .setPositiveButton(currentContext.getResources().getString(R.string.dialogue_button_ok), new DialogInterface.OnClickListener()
		   {
		   	 @Override
		   	 public void onClick(DialogInterface dialog, int id)
		   	 {
		   	   //do nothing
		   	 }
		   });
		
		AlertDialog alert = builder.create();
		alert.show();			
	}

    /**
     * Function to get longitude through the last remembered location of the LocationManager
     * @param that Context the activity context which calls the function
     * @return longitude if available and -200 if not
     */
    public static double GetCurrentLongitude(Context that)
    {
    	// -200 lies outside every valid longitude (-180 to 180), so it marks "no location". GPS is
    	// tried first, and the network provider only when GPS gave nothing.
    	double toRet = -200;
    	try
    	{
	 		// Get the location manager
			LocationManager lm = (LocationManager) that.getSystemService(Context.LOCATION_SERVICE);	
			Location location = null;
			
		    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
		    {
    	  	  	location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	  	if (location != null)	toRet = location.getLongitude();
    		}
    	  
    		if (-200 == toRet)
    		{
    			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    	  		{
    	  	  		location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	  	  		if (location != null)	toRet = location.getLongitude();
    	  		}  		
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return toRet;
    }    

    /**
     * Function to get latitude through the last remembered location of the LocationManager
     * @param that Context the activity context which calls the function
     * @return latitude if available and -200 if not
     */
    public static double GetCurrentLatitude(Context that)
    {
    	// -200 lies outside every valid latitude (-90 to 90), so it marks "no location". GPS is
    	// tried first, then the network provider.
    	double toRet = -200;

    	try
    	{
	 		// Get the location manager
			LocationManager lm = (LocationManager) that.getSystemService(Context.LOCATION_SERVICE);	
			Location location = null;
			
		    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
		    {
    	  	  	location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	  	if (location != null)	toRet = location.getLatitude();
    		}
    	  
    		if (-200 == toRet)
    		{
    			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    	  		{
    	  	  		location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	  	  		if (location != null)	toRet = location.getLatitude();
    	  		}  		
    		}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return toRet;
    }
    
	/**
	 * Function to check if participant is in some list (bonjour or geo)
	 * @param participant the participant
	 * @param Context callerActivityContext which calls the function activity
	 * @return Is participant is in some list or not
	 */   
    public static boolean CheckParticipantIsAlreadyInQueues(Participant participant, Context callerActivityContext)
    {
    	// HasParticipantById gives -1 when the id is absent. The result is true if the id is in
    	// any of the five bonjour or server lists. The context must be a MainActivity.
    	boolean toRet = false;
    	
    	//first check in bonjour part of the lists if participant is already there
    	if (-1 != ((MainActivity)callerActivityContext).GetBonjourOnlineParticipantsList().HasParticipantById(participant.GetUserId()))
    	{
    		toRet = true;
    	}
    	else if (-1 != ((MainActivity)callerActivityContext).GetBonjourBlockedParticipantsList().HasParticipantById(participant.GetUserId()))
    	{
    		toRet = true;
    	}    	
    	else if (-1 != ((MainActivity)callerActivityContext).GetBonjourShowingParticipantsList().HasParticipantById(participant.GetUserId()))
    	{
    		toRet = true;
    	}    	
    	else if (-1 != ((MainActivity)callerActivityContext).GetServerOnlineParticipantsList().HasParticipantById(participant.GetUserId()))
    	{
    		toRet = true;
    	}
    	else if (-1 != ((MainActivity)callerActivityContext).GetServerShowingParticipantsList().HasParticipantById(participant.GetUserId()))
    	{
    		toRet = true;
    	}   
    	
    	return toRet;
    }        
    
	/**
	 * Function to check if participant is blocked
	 * @param participant the participant
	 * @param Context callerActivityContext which calls the function activity
	 * @return Check if participant is blocked by status or is in the blocked geo users list
	 */   
    public static boolean CheckParticipantIsBlocked(Participant participant, Context callerActivityContext)
    {
    	boolean toRet = false;
    	
    	// Status 255 means blocked. Otherwise the id must exactly equal an entry of the blocked
    	// geo id list.
    	if (255 == participant.GetBlockedStatus()) toRet = true;
    	else
    	{
    		for (int cnt = 0; cnt < ((MainActivity)callerActivityContext).GetBlockedGeoUsersList().size(); cnt ++)
    		{
    			if (participant.GetUserId().equals(((MainActivity)callerActivityContext).GetBlockedGeoUsersList().get(cnt)))
    			{
    				toRet = true;
    				break;
    			}
    		}
    	}
    	return toRet;
    } 
    
	/**
	 * Function to check if participant is in some of the lists of server
	 * @param participant the participant
	 * @param Context callerActivityContext which calls the function activity
	 * @return Check if participant is in some server lists
	 */  
    public static boolean CheckParticipantIsAlreadyInServerQueues(Participant participant, Context callerActivityContext)
    {
    	boolean toRet = false;
    	
    	if (-1 != ((MainActivity)callerActivityContext).GetServerOnlineParticipantsList().HasParticipantById(participant.GetUserId()))
    	{
    		toRet = true;
    	}
    	else if (-1 != ((MainActivity)callerActivityContext).GetServerShowingParticipantsList().HasParticipantById(participant.GetUserId()))
    	{
    		toRet = true;
    	}     	    	
    	
    	return toRet;
    }  

    /**
	 * Function to remove participants from bonjour lists
	 * @param participant the participant
	 * @param Context callerActivityContext which calls the function activity
	 */  
    public static void RemoveParticipantFromBonjour(Participant participant, Context callerActivityContext)
    {
    	((MainActivity)callerActivityContext).GetBonjourOnlineParticipantsList().RemoveParticipant(participant);
    	((MainActivity)callerActivityContext).GetBonjourBlockedParticipantsList().RemoveParticipant(participant);	   
    	((MainActivity)callerActivityContext).GetBonjourShowingParticipantsList().RemoveParticipant(participant);	    	
    } 

    /**
	 * Function to remove geo location participants from server lists
	 * @param Context callerActivityContext which calls the function activity
	 */   
    public static void RemoveGeoParticipantsFromServer(Context callerActivityContext)
    {
    	//remove geo participants from server lists
    	int cnt = 0;
    	// User type 0 is removed as geo. Restarting at 0 after each removal keeps the index valid
    	// once the list shifts.
    	for (cnt = 0; cnt < ((MainActivity)callerActivityContext).GetServerOnlineParticipantsList().GetListLength(); )
    	{
    		Participant part = ((MainActivity)callerActivityContext).GetServerOnlineParticipantsList().GetParticipant(cnt);
    		if (0 == part.GetUserType())
    		{
    			((MainActivity)callerActivityContext).GetServerOnlineParticipantsList().RemoveParticipant(cnt);
    			cnt = 0;
    		}
    		else cnt ++;
    	}
    	for (cnt = 0; cnt < ((MainActivity)callerActivityContext).GetServerShowingParticipantsList().GetListLength(); )
    	{
    		Participant part = ((MainActivity)callerActivityContext).GetServerShowingParticipantsList().GetParticipant(cnt);
    		if (0 == part.GetUserType())
    		{
    			((MainActivity)callerActivityContext).GetServerShowingParticipantsList().RemoveParticipant(cnt);    		
    			cnt = 0;
    		}     	
    		else cnt ++;
    	}    	
    }

	/**
	 * Function to generate the link data for SMS when sharing the app
	 * @param JSON object user id (senders id),
					 sender name,
					 receiver name,
					 receiver id
	 * @return the link to be shared
	 */ 
    public static JSONObject GenerateBranchSMSLink(String senderId, String senderName, String receiverName, String receiverId)
    {
    	JSONObject link = new JSONObject();
    	
    	try
    	{
    		link.put("sid", senderId);
    		String[] characters = {"%", "^", "+", "&", "=", "~", "*", "#", "-", "$", "_","(", ")", "/", "\"", "'","|", "?", "!", "@", ":"};
    		for (int i = 0; i < characters.length; i ++)
    		{
    			if (senderName.contains(characters[i])) senderName = senderName.replaceAll("[%^+&=~*#-$_{}()/'|?!@:]\"", "");
    					
    		}
    		for (int i = 0; i < characters.length; i ++)
    		{
    			if (receiverName.contains(characters[i])) receiverName = receiverName.replaceAll("[%^+&=~*#-$]", "");		
    		}    		
    		// Names are cut to 20 characters after the character removal above.
    		if (20 < senderName.length())
    		{    			
    			link.put("s", senderName.substring(0, 20));
    		}
    		else link.put("s", senderName);
    		if (20 < receiverName.length()) 
    		{    			
    			link.put("r", receiverName.substring(0, 20));
    		}
    		else link.put("r", receiverName);
    		link.put("rid", receiverId);
    		
    	}
    	catch (JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	return link;
    }   
    
    /**
	 * Function to generate link for SMS from the given link part
	 * @param link part appended to the sms link
	 * @return link for the sms
	 */     
    public static String GenerateSMSBranchLink(String link)
    {
    	return "photoshare://service1.photoshare.example/p.cgi?u=" + link;
    }
    
	/**
	 * Function to generate link for SMS when sharing the app
	 * @param sender id
	 								 sender name
	 								 receiver name
	 								 receiver id
	 * @return link for the sms
	 */   
    public static String GenerateSMSLink(String senderId, String senderName, String receiverName, String receiverId)
    {
    	String link = "";
    	
    	try
    	{
    		link = "photoshare://service1.photoshare.example/p.cgi?sid=" + senderId;
    		String[] characters = {"%", "^", "+", "&", "=", "~", "*", "#", "-", "$", "_","(", ")", "/", "\"", "'","|", "?", "!", "@", ":"};
    		for (int i = 0; i < characters.length; i ++)
    		{
    			if (senderName.contains(characters[i])) senderName = senderName.replaceAll("[%^+&=~*#-$_{}()/'|?!@:]\"", "");
    					
    		}
    		for (int i = 0; i < characters.length; i ++)
    		{
    			if (receiverName.contains(characters[i])) receiverName = receiverName.replaceAll("[%^+&=~*#-$]", "");		
    		}    		
    		
    		if (20 < senderName.length())
    		{    			
    			// Names are truncated, then URL-encoded as UTF-8. The ids are appended without
    			// encoding.
    			link += "&s=" + URLEncoder.encode(senderName.substring(0, 20), "UTF-8");
    		}
    		else link += "&s=" + URLEncoder.encode(senderName, "UTF-8");
    		if (20 < receiverName.length()) 
    		{    			
    			link += "&r=" + URLEncoder.encode(receiverName.substring(0, 20), "UTF-8");
    		}
    		else link += "&r=" + URLEncoder.encode(receiverName, "UTF-8");
    		link += "&rid=" + receiverId;    		
    	}
    	catch (Exception ex)
    	{    		
    	}
    	
    	// URLEncoder has already turned spaces in names into '+', so this only drops spaces from
    	// the ids. After an exception, the link is returned as far as it was built.
    	return link.replace(" ", "");
    }     
	/**
	 * Function to get the node which the client will connect to
	 * @param context of the main activity whose preferences get the node settings
	 */      
    public static void GetIPToConnectTo(Context currentContext)
    {
		Socket socket = null;
		DataInputStream in = null;
		DataOutputStream out = null;    	
		
		String ip = "service1.photoshare.example";
		byte[] byteAnswer;

		try
		{
            // Nagle is turned off so the small command leaves at once. A linger of 5 makes close
            // wait up to 5 s for unsent data.
            socket = new Socket(ip, 443);
            socket.setTcpNoDelay(true);
            socket.setSoLinger(true, 5);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            byteAnswer = new byte[512];
            
			RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
			command.CreateNodestatCommandJSONBody();
			
			((MainActivity)currentContext).SetCommandOnMain(command);
							
			// read answer
	        int bytesRead = 0;
	        
	        // answer string
	        byte chRead;
	        // The server speaks first: this reads its greeting before any command is sent.
	        do 
	        {
	        	// Stops at 511 bytes so that index 511 is always free for the zero written after
	        	// the loop.
	        	if (bytesRead >= byteAnswer.length - 1) break;
	        	// readByte returns a signed byte, so -1 here is a 0xFF data byte, not end of
	        	// stream. A closed stream raises EOFException instead, which ends the whole method
	        	// in the outer catch.
	        	chRead = in.readByte();
	        	
	        	//there is answer
	        	 if (chRead != -1)
	        	 { 
	        		 byteAnswer[bytesRead] = chRead;

		             // A reply ends at two consecutive newline bytes (10). bytesRead is not
		             // advanced on the second one, so the zero written after the loop replaces it.
		             if (bytesRead > 0 && 10 == byteAnswer[bytesRead] && 10 == byteAnswer[bytesRead - 1])
		             {
		            	 //end of the nodestat command!
		            	 break;
		             }
		             
		             bytesRead++;
	        	 }
	        	 else break;
	         }
	         while(true);
	        	
	         byteAnswer[bytesRead] = 0;
	        	
	         String jsonReplyString = new String(byteAnswer);
	         jsonReplyString = jsonReplyString.replace('\n', ' ').trim();
	         // Cut from the first '{' to the last '}' to drop the protocol text around the JSON.
	         // Without braces, substring throws and the method gives up.
	         jsonReplyString = jsonReplyString.substring(jsonReplyString.indexOf('{'), jsonReplyString.lastIndexOf('}') + 1);
		        	
	         JSONObject jsonReply = new JSONObject(jsonReplyString);
	         
        	// A missing Redirect key throws JSONException and aborts. Any value other than YES
        	// keeps the first host as the cluster URL.
        	if (!"YES".equalsIgnoreCase(jsonReply.getString("Redirect")))
        	{
        		((MainActivity)currentContext).GetPrefs().SetDefaultClusterURL(ip);
        	}
        	else
        	{
				//if redirect is yes then read the redirect connection again
				try
				{
					if (in != null)	in.close();
					if (out != null)out.close();
					if (socket != null) socket.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				// The Service host from the reply replaces the socket. Its greeting is read, and
				// the command then goes to this host.
				socket = new Socket(jsonReply.getString("Service"), 443);
				
				((MainActivity)currentContext).GetPrefs().SetDefaultClusterURL(jsonReply.getString("Service"));
				
		        socket.setTcpNoDelay(true);
		        socket.setSoLinger(true, 5);			
		        in = new DataInputStream(socket.getInputStream());
		        out = new DataOutputStream(socket.getOutputStream());	      

				// read answer
				bytesRead = 0;
				// answer string
				
				do 
				{
					if (bytesRead >= byteAnswer.length - 1) break;
					chRead = in.readByte();
				
					//there is answer
		         	if (chRead != -1)
		         	{
		         		byteAnswer[bytesRead] = chRead;
		
		         		if (bytesRead > 0 && 10 == byteAnswer[bytesRead] && 10 == byteAnswer[bytesRead - 1])
		         		{
		         			//end of the nodestat command!
		         			break;
		         		}
		      
		         		bytesRead++;
		         	}
		            else break;
				}
				while(true);
				
		         byteAnswer[bytesRead] = 0;
		        	
		         new String(byteAnswer);
        	}
		         
			//send the command prefixed with a zero byte
			byte[] bytesToSend = new byte[1 + command.PrepareTextCommand().getBytes().length];			
			// The command text is encoded in the platform default charset.
			byte[] stringMessage = command.PrepareTextCommand().getBytes();
			bytesToSend[0] = 0;
			for (int cnt = 0; cnt < stringMessage.length; cnt ++)
			{
				bytesToSend[cnt + 1] = stringMessage[cnt];
			}
			
			out.write(bytesToSend);
			out.flush();
			((MainActivity)currentContext).GetCommandOnMain().SetSent(true);
					      
			// read answer
			bytesRead = 0;
			
			// answer string
			do 
			{
				if (bytesRead >= byteAnswer.length - 1) break;
				chRead = in.readByte();
			
				//there is answer
	        	if (chRead != -1)
	        	{
	        		byteAnswer[bytesRead] = chRead;
	
	        		if (bytesRead > 0 && 10 == byteAnswer[bytesRead] && 10 == byteAnswer[bytesRead - 1])
	        		{
	        			//end of the nodestat command!
	        			break;
	        		}
	     
	        		bytesRead++;
	        	}
	        	else break;
			}
			while(true);
			
	        byteAnswer[bytesRead] = 0;
	        	
	        jsonReplyString = new String(byteAnswer);
	        jsonReplyString = jsonReplyString.replace('\n', ' ').trim();
	        jsonReplyString = jsonReplyString.substring(jsonReplyString.indexOf('{'), jsonReplyString.lastIndexOf('}') + 1);
	        
	        jsonReply = new JSONObject(jsonReplyString);
	        
	        // Node and Port are stored only on Status 0. The command is then marked executed with
	        // status 0 whatever Status held. After any exception in this method it is never
	        // marked, so CheckNextCommandGoodToSend waits out its timeout.
	        if (jsonReply.getInt("Status") == 0)
	        {
	        	((MainActivity)currentContext).GetPrefs().SetSVCDDAddress(jsonReply.getString("Node"));
	        	((MainActivity)currentContext).GetPrefs().SetSVCDDPort(jsonReply.getInt("Port"));
	        	((MainActivity)currentContext).GetPrefs().SaveSettings();
	        }

			((MainActivity)currentContext).GetCommandOnMain().SetCommandStatus(0);						
			((MainActivity)currentContext).GetCommandOnMain().SetIsExecuted(true);				
			((MainActivity)currentContext).GetPrefs().SaveSettings();
		}      
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }
		finally
		{
			// Closes whichever streams and socket are current, including the redirect ones.
			try
			{
				if (in != null)	in.close();

				if (out != null)	out.close();

				if (socket != null) socket.close();
			}
			catch (IOException ex)
			{				
			}
		}      
    }
	
	/**
	 * Checks if any display is on; below API 20 asks the PowerManager
	 * @param Context some context to get the info if screen is on
	 * @return true - screen is on, false - screen is off
	 */  
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public static boolean IsScreenOn(Context currentContext)
	{
		boolean toRet = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			DisplayManager dm = (DisplayManager) currentContext.getSystemService(Context.DISPLAY_SERVICE);
			toRet = false;
			// Any display not reported as STATE_OFF counts as on.
			for (Display display : dm.getDisplays())
			{
				if (display.getState() != Display.STATE_OFF)
				{
					toRet = true;
				}
			}
		}
		else
		{
			PowerManager pm = (PowerManager) currentContext.getSystemService(Context.POWER_SERVICE);
			toRet = pm.isScreenOn();
		}
		return toRet;
	}
	
	/**
	 * Encodes the local user's name as base64, replacing the padding and trailing new line with the padding count
	 * @param String name - set of characters which need to be adapted
									 Context of the main activity holding the preferences
	 * @return adapted name
	 */  
	public static String AdaptUserNameToIOS(String name, Context callerContext)
	{
		String s = "";
		
		try
		{
			// Base64.DEFAULT breaks lines every 76 characters and ends with a newline. Only the
			// final newline is removed below, so long names keep their inner breaks.
			String toAdaptToIOS = Base64.encodeToString(((MainActivity)callerContext).GetPrefs().GetLocalUserName().getBytes(), Base64.DEFAULT);
			int padding = 0;
			if(toAdaptToIOS.endsWith("==\n"))
			    padding=2;
			else if(toAdaptToIOS.endsWith("=\n"))
			    padding=1;
			
			// Drops the padding and trailing newline and appends the padding count. For example,
			// "ab" encodes to "YWI=\n" and becomes "YWI1"; "abc" gives "YWJj0". Any exception,
			// such as a context that is not MainActivity, returns "".
			s = toAdaptToIOS.substring(0, toAdaptToIOS.length() - padding - 1) + padding;
		}
		catch (Exception ex)
		{
			s = "";
		}
		
		return s;
	}

	/**
	 * Checks if there is some active network
	 * @param context of some activity
	 * @return there is network connection
	 */  
	public static boolean HaveNetworkConnection(Context currentContext) 
	{
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    // Only WIFI and MOBILE network types count. Other types are ignored.
	    for (NetworkInfo ni : netInfo) 
	    {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}  
	
	/*
	 * Checks if airplane mode is on
	 * @param context of some activity
	 * @return airplace mode is on
	*/	
	@TargetApi(17)
	public static boolean IsAirplaneModeOn(Context currentContext)
	{
		boolean toRet = false;
	
		if (Build.VERSION.SDK_INT < 17)
		{
			// Settings.Global exists from API 17, but AIRPLANE_MODE_ON is a compile-time String
			// constant inlined here. Older devices therefore only touch Settings.System, using the
			// same key.
			toRet = Settings.System.getInt(currentContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		else 
		{
			toRet = Settings.Global.getInt(currentContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		
		return toRet;
	}
	
	/*
	 * Checks if location is available
	 * @param context of some activity 
	 * @return is location available
	*/
	public static boolean CheckLocationAvailable(Context currentContext)
	{
		boolean gps_enabled = false;
	    boolean network_enabled = false;
	    LocationManager locationManager = (LocationManager) currentContext.getSystemService(Context.LOCATION_SERVICE);
	    try 
	    {
	        // If a query throws, the flags not yet set stay false.
	        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    } 
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	    
	    return (gps_enabled || network_enabled); 	    
	}
	
	/**
	 * Checks if there is WiFi connection
	 * @param context of some activity
	 * @return there is WiFi connection
	 */  
	public static boolean HaveWiFiConnection(Context currentContext)
	{
	    boolean haveConnectedWifi = false;

	    ConnectivityManager cm = (ConnectivityManager) currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) 
	    {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	    }
	    return haveConnectedWifi;
	}  

	/**
	 * Waits a bit for the current command on the main activity to be executed
	 * @return true if the command was executed with status 0
	 */  
	public static boolean CheckNextCommandGoodToSend(Context context)
	{
		boolean isGoodToSend = false;
		
		//wait a bit for the command to execute
		int retryCnt = 0;
		
		// Polls through the static callerContext set by setActivityContext, not through the
		// argument. It makes at most 200 polls of 50 ms, about 10 s. An interrupt is ignored but
		// still counts as a poll.
		while (200 != retryCnt && !((MainActivity)callerContext).GetCommandOnMain().IsExecuted())
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException ex)
			{
			            	
			}
			retryCnt ++;
		}
		
		// Returns false on timeout as well as on a nonzero command status.
		if (((MainActivity)callerContext).GetCommandOnMain().IsExecuted() && 
				((MainActivity)callerContext).GetCommandOnMain().GetCommandStatus() == 0) 	
		{
			isGoodToSend = true;
		}
		
		return isGoodToSend;
	}
	
	/**
	 * Function to get the field ids from the string containing the json object with fields ids
	 * @param string from which the fields ids will be extracted
	 * @return String array with the fields ids
	 */	
	public static String[] GetFriendInfoFromObjects(String input)
	{		
		String[] obj = new String[100];
		int pos = -1;
		
		// Starts at 1 and stops before the last character, so a bracket enclosing the whole list
		// is skipped. Each '{' starts the next slot, nested ones included. More than 100 of them
		// throws ArrayIndexOutOfBoundsException.
		for (int cnt = 1; cnt < input.length() - 1; cnt ++)
		{
			if ('{' == input.charAt(cnt))
			{
				pos ++;
			}
			
			if ('\n' != input.charAt(cnt) && pos >= 0)
			{
				// += on a still-null slot produces text starting with "null". The cut below, from
				// the first '{', removes it.
				obj[pos] += input.charAt(cnt);
			}
		}
		for (int cnt = 0; cnt < 100; cnt ++)
		{
			if (obj[cnt] != null && !"".equals(obj[cnt]))
			{
				// Keeps each slot from its first '{' to its last '}'. Unused slots stay null.
				obj[cnt] = obj[cnt].substring(obj[cnt].indexOf("{"), obj[cnt].lastIndexOf("}") + 1);
				obj[cnt] = obj[cnt].replace("\n", "");
			}
		}		
		return obj;
	}	
	
	/**
	 * Function to get the chanel/group ids from the string containing the json object with channel's info
	 * @param string from which the chanels would be extracted
	 * @return String array with the channel's data
	 */	
	public static String[] GetChannelInfoFromObjects(String input)
	{		
		String[] obj = new String[100];
		int pos = -1;
		
		// Splits the input the same way as GetFriendInfoFromObjects, with the same 100-slot limit
		// and the same "null" prefix removed below.
		for (int cnt = 1; cnt < input.length() - 1; cnt ++)
		{
			if ('{' == input.charAt(cnt))
			{
				pos ++;
			}
			
			if ('\n' != input.charAt(cnt) && pos >= 0)
			{
				obj[pos] += input.charAt(cnt);
			}
		}
		
		for (int cnt = 0; cnt < 100; cnt ++)
		{
			if (obj[cnt] != null && !"".equals(obj[cnt]))
			{
				obj[cnt] = obj[cnt].substring(obj[cnt].indexOf("{"), obj[cnt].lastIndexOf("}") + 1);
				obj[cnt] = obj[cnt].replace("\n", "");
			}
		}		
		
		return obj;
	}		
}
