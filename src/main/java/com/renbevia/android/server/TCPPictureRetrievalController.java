/*
 * Keeps a TCP link to the picture server: it opens the socket, reads server frames on a background
 * thread, and sends text, binary and keep-alive messages. StartClientThread starts ClientThread,
 * which connects, sets up the streams, publishes the socket and then starts a reader thread. Ten
 * seconds later a keep-alive loop starts on its own thread. Outgoing messages begin with a type
 * byte (0x00 for text, 0xFF for binary), and every write locks on out, which senders and the
 * reader's status replies share. Incoming picture chunks are put together, appended to the slot
 * file, decoded and passed to MainActivity, while JSON text commands go to
 * ParseStringCommandReceived. callerContext is cast to MainActivity everywhere, so it must be one.
 */
package com.renbevia.android.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPClientBase;
import com.renbevia.android.utils.RenbeViaVisibilityHelper;
import com.renbevia.android.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible to implement the RenbeVia communication with the picture retrieval server.
 * It manages all the commands that are sent or received over to and from the server.
 * 
 */
public class TCPPictureRetrievalController extends RenbeViaTCPClientBase
{
    private Context 		callerContext;					//Activity that uses this instance of the controller    	
    private DataInputStream in; 							//Server to Client input stream	    	
    private DataOutputStream out; 							//Client to Server output stream   
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this controller, so
     * the instance must be built on the UI thread for posted dialogs and notifications to run
     * there.
     */
    private Handler	handle = new Handler();					//Handler used to communicate with the Main UI thread from secondary threads	 					
    /**
     * Shared field that the reader thread resets on each pass and fills byte by byte while it
     * reads a text frame.
     */
    byte chRead; 											//Variable used to read a byte from the server 	    	
    /**
     * Only the keep-alive loop reads this, checking it every 100 ms, so setting it to true ends
     * that loop within about a tenth of a second.
     */
    private boolean stopKeepAlive = false;					//Flag used to stop the keep alive loop 
    	    
    
    /**
     * Constructor.
     * @param callerContextParam Is the main Activity of the UI. Typecasting to the "MainActivity" type is done inside class in order to 
     * provide a more flexible Picture Retrieval Controller. 
     */
    public TCPPictureRetrievalController(Context callerContextParam)
    {
    	super();
    	callerContext = callerContextParam;
    }
    
    /**
     * Constructor 1. <p><br>
     * @param serverIPParam servers IP. <p> 
     * @param serverPortParam server port number.
     * @param callerContextParam Is the main Activity of the UI. Typecasting to the "MainActivity" type is done inside class in order to 
     * provide a more flexible Picture Retrieval Controller. <p>
     */
    public TCPPictureRetrievalController(String serverIPParam, int serverPortParam, Context callerContextParam)
    {
    	super(serverIPParam, serverPortParam);
    	callerContext = callerContextParam;
    }
    
    /**
     * Constructor 2. <p><br>
     * @param serverName servers IP and port number (i.e.: 192.168.0.1:20000). <p> 
     * @param callerContextParam main UI activity. <p>
     */
    public TCPPictureRetrievalController(String serverName, Context callerContextParam)
    {
    	super(serverName.substring(0,serverName.indexOf(":")), Integer.parseInt(serverName.substring(serverName.indexOf(":") + 1)));
    	callerContext = callerContextParam;
    }
    
    /**
     * Sets the flag that stops the KeepAlive threads progress if the value is true. By default the value is false.
     * @param value A boolean value.
     */
    public void SetKeepAliveProgress(boolean value)
    {
    	stopKeepAlive = value;
    }
    
    /***********************************************************************************************************************/
    /*****************************************************Base Class Sub classes and Generics*******************************/
    /***********************************************************************************************************************/  
    /**
     * @inheritDoc
     */
	public void StartClientThread()
	{
		// The running flag is set before start so that the reader loop, which ClientThread starts,
		// sees true on its first check.
		clientThread = new Thread(new ClientThread());
		SetKeepRunning(true);		
		clientThread.start();	
			
		// The keep-alive loop starts 10 seconds after the connect is launched, giving ClientThread
		// time to publish the socket. Before then, sends find a null socket and drop the message.
		handle.postDelayed(new Runnable()
		{
			
			@Override
			public void run()
			{
				// A separate thread is needed because the handler's runnable runs on the UI
				// thread, and the loop both sleeps and writes to the network, which Android does
				// not allow on the main thread.
				new Thread(new Runnable() {
					
					@Override
					public void run()
					{
						KeepServerConnectionAlive();						
					}
				}).start();
			}
		}, 10000);		
	}
	
	/**
     * @inheritDoc
     */
	public void StopClientThread()
	{
		try
		{
			// The flag is cleared first so the reader loop stops at its next check. Closing the
			// streams and socket breaks the reader's blocking read, which then throws IOException.
			SetKeepRunning(false);
			
			// Nothing is closed when the client thread was never created.
			if(clientThread != null)
			{
				if(in != null)
				{
					in.close();
				}
				
				if(out != null)
				{
					out.close();
				}
				
				if(socket != null)
				{
					socket.close();
				}
				// Waits at most 200 ms for the connect thread. The reader thread is not joined.
				clientThread.join(200);
			}
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
    
    /**
     * @inheritDoc
     */
	public void KeepServerConnectionAlive()
	{	
		// Runs while the client runs, the user is logged in and no stop was asked for. Each pass
		// sends at most one keep-alive and then waits 10 seconds.
		while(GetKeepRunning() && ((MainActivity) callerContext).IsUserLogged() && !stopKeepAlive) 										
		{						
			//We check if it is necessary to do a reconnection to the server
			if(Utils.CheckPictureConnection(((MainActivity) callerContext).GetPictureController()))
			{
				//If the user is still logged in we send keep alive
				if(((MainActivity) callerContext).IsUserLogged() && !stopKeepAlive)
				{
					RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();				
					// A retry count of 0 keeps SendByteMessage away from its skip case, which is
					// 3.
					SendByteMessage(command.CreateKeepAliveBinaryCommand(), 0);	
				}						
			}		
		
			//Wait 10 seconds before the next keep alive, checking the stop flag every 100 ms.  
			for(int cnt=0; cnt< 100; cnt++)
			{
				try 
				{
					// An interrupt is only printed and does not shorten the wait.
					Thread.currentThread().sleep(100);
				} 
				catch (InterruptedException e) 
				{					
					e.printStackTrace();
				}
				
				if(stopKeepAlive)
				{
					return;
				}				
			}			
		}
	
		if(GetKeepRunning() && !((MainActivity) callerContext).IsUserLogged())
		{
		}				
	}
    
    /**
     * @inheritDoc
     */
	public void SendStringMessage(String message, int numberOfRetries)
	{   			
    	// When the screen is off, the user is logged out and activities stop, and nothing is sent
    	// on that path.
    	if(!Utils.IsScreenOn(callerContext))
		{
			((MainActivity) callerContext).StopServerActivities(false);
			((MainActivity) callerContext).SetUserLogged(false);

			((MainActivity) callerContext).StopMainActivities();
		}
		else
		{
			// A retry count of exactly 3 makes the method do nothing at all. Any other value goes
			// on to the network checks.
			if(3 != numberOfRetries)
			{
				// With no network, the no-connection dialog is posted unless it already exists and
				// is showing. This keeps it from being stacked when sends repeat.
				if(!Utils.HaveNetworkConnection(callerContext) && (((MainActivity) callerContext).GetNoConnectionDialog() == null || !((MainActivity) callerContext).GetNoConnectionDialog().isShowing()))
		    	{	
		    		//We display the no connection dialogue and disable the UI to prevent the user from continuing
		    		//in an unwanted path.
		    		handle.post(new Runnable()
		    		{
		    			@Override
		    			public void run()
		    			{
		    				// The dialog is recreated on the UI thread if MainActivity does not
		    				// have one yet, so show() always has an instance.
		    				if(((MainActivity) callerContext).GetNoConnectionDialog() == null)
		    	    		{
		    	    			((MainActivity) callerContext).ResetNoConnectionDialog();
		    	    		}
		    	    		
		    				((MainActivity) callerContext).GetNoConnectionDialog().show();
		    			}
		    		});
		    	}
		    	else if(Utils.IsAirplaneModeOn(callerContext))
		    	{
		    		// The airplane-mode dialog is built on the calling thread but shown only
		    		// through the handler, because showing it needs the UI thread.
		    		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(callerContext);
		    	
		    		//Setting dialog title
		    		alertDialog.setTitle(((MainActivity) callerContext).getResources().getString(R.string.alert_title));
		    	
		    		//Setting dialog message
		    		alertDialog.setMessage(((MainActivity) callerContext).getResources().getString(R.string.dialogue_message_airplane_on));
		    	
		    		//On pressing Ok button
		    		alertDialog.setPositiveButton(((MainActivity) callerContext).getResources().getString(R.string.dialogue_button_ok), new DialogInterface.OnClickListener()
		    		{
		    			public void onClick(DialogInterface dialog, int which) 
		    			{
		    				dialog.dismiss();
		    				((MainActivity) callerContext).GetPrefs().SetAirplaneDialogDisplayed(0);
		    				((MainActivity) callerContext).GetPrefs().SaveSettings();			
		           
		    				// Pressing OK sets the saved flag back to 0 before killing this app's
		    				// own process, so the dialog can show again on the next launch.
		    				android.os.Process.killProcess(android.os.Process.myPid());
		    			}
		    		});
		    		
		    		alertDialog.setCancelable(false);
		    		
		    		handle.post(new Runnable() 
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				// The persisted flag makes the dialog show once. It stays at 1 until
		    				// OK is pressed.
		    				if(((MainActivity) callerContext).GetPrefs().IsAirplaneDialogDisplayed() == 0)
		    				{
		    					//Showing Alert Message
		    					AlertDialog dialog = alertDialog.create();
		    					dialog.show();
		    					
		    					((MainActivity) callerContext).GetPrefs().SetAirplaneDialogDisplayed(1);
		    					((MainActivity) callerContext).GetPrefs().SaveSettings();
		    				}
		    			}
		    		});	
		    	}
		    	else
		    	{			
		    		try
		    		{						
		    			// With no connected socket the message is dropped without error. Since the
		    			// socket is published after the streams, a non-null socket means out is
		    			// ready.
		    			if(socket != null)
		    			{				
		    				//Converting the string to an array of bytes to send them over
		    				//1 additional byte for the message type in the prefix.
		    				byte textToSend[] = new byte[message.getBytes().length + 1];
		    				byte output[] = message.getBytes();
		    		
		    				// Text frame layout: type byte 0x00 followed by the message bytes in
		    				// the platform default charset. For example, "hi" goes out as 00 68
		    				// 69.
		    				textToSend[0] = 0x00;
		    				for(int cnt = 0; cnt< output.length; cnt++)
		    				{
		    					textToSend[cnt + 1] = output[cnt];
		    				}
		    		
		    				// The lock on out keeps this frame from interleaving with keep-alives
		    				// or with the reader thread's status replies.
		    				synchronized(out)
		    				{
		    					out.write(textToSend);
		    					out.flush();  
		    				}					
		    			}
		    		}	
		    		catch (IOException e) 
		    		{
		    			e.printStackTrace();

		    			// After a failed write, a lost network brings up the no-connection dialog.
		    			// Otherwise one reconnect is started.
		    			if(!Utils.HaveNetworkConnection(callerContext) && (((MainActivity) callerContext).GetNoConnectionDialog() == null || !((MainActivity) callerContext).GetNoConnectionDialog().isShowing()))
		    			{		
		    				//We display the no connection dialogue and disable the UI to prevent the user from continuing
		    				//in an unwanted path.
		    				handle.post(new Runnable()
		    				{
		    					@Override
		    					public void run()
		    					{
		    						if(((MainActivity) callerContext).GetNoConnectionDialog() == null)
		    						{
		    							((MainActivity) callerContext).ResetNoConnectionDialog();
		    						}

		    						((MainActivity) callerContext).GetNoConnectionDialog().show();
		    					}
		    				});
		    			}					
		    			else if(!((MainActivity) callerContext).IsReconnectInProcess() && RenbeViaVisibilityHelper.isActivityVisible())
		    			{					
		    				((MainActivity) callerContext).SetReconnectInProcess(true);
		    				((MainActivity) callerContext).ReconnectServer();
		    			}
		    		}
		    	}
			}
		}	
	}
    
    /**
     * @inheritDoc
     */
	public void SendByteMessage(byte[] message, int numberOfRetries)
	{		
		// A retry count of 3 makes the method do nothing. Unlike SendStringMessage, the screen-off
		// check is reached only inside this test.
		if(3 != numberOfRetries)
		{
			if(!Utils.IsScreenOn(callerContext))
			{
				((MainActivity) callerContext).StopServerActivities(false);
				((MainActivity) callerContext).SetUserLogged(false);
				
				((MainActivity) callerContext).StopMainActivities();		
			}
			else if(!Utils.HaveNetworkConnection(callerContext) && (((MainActivity) callerContext).GetNoConnectionDialog() == null || !((MainActivity) callerContext).GetNoConnectionDialog().isShowing()))
	    	{	
	    		//We display the no connection dialogue and disable the UI to prevent the user from continuing
	    		//in an unwanted path.
	    		handle.post(new Runnable()
	    		{
	    			@Override
	    			public void run()
	    			{
	    				if(((MainActivity) callerContext).GetNoConnectionDialog() == null)
	    	    		{
	    	    			((MainActivity) callerContext).ResetNoConnectionDialog();
	    	    		}
	    	    		
	    				((MainActivity) callerContext).GetNoConnectionDialog().show();
	    			}
	    		});
	    	}
	    	else if(Utils.IsAirplaneModeOn(callerContext))
	    	{
	    		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(callerContext);
	    	
	    		//Setting dialog title
	    		alertDialog.setTitle(((MainActivity) callerContext).getResources().getString(R.string.alert_title));
	    	
	    		//Setting dialog message
	    		alertDialog.setMessage(((MainActivity) callerContext).getResources().getString(R.string.dialogue_message_airplane_on));
	    	
	    		//On pressing Ok button
	    		alertDialog.setPositiveButton(((MainActivity) callerContext).getResources().getString(R.string.dialogue_button_ok), new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int which) 
	    			{
	    				dialog.dismiss();
	    				((MainActivity) callerContext).GetPrefs().SetAirplaneDialogDisplayed(0);
	    				((MainActivity) callerContext).GetPrefs().SaveSettings();			
	           
	    				android.os.Process.killProcess(android.os.Process.myPid());
	    			}
	    		});
	    		
	    		alertDialog.setCancelable(false);
	    		
	    		handle.post(new Runnable() 
	    		{
	    			@Override
	    			public void run() 
	    			{
	    				if(((MainActivity) callerContext).GetPrefs().IsAirplaneDialogDisplayed() == 0)
	    				{
	    					//Showing Alert Message
	    					AlertDialog dialog = alertDialog.create();
	    					dialog.show();
	    					
	    					((MainActivity) callerContext).GetPrefs().SetAirplaneDialogDisplayed(1);
	    					((MainActivity) callerContext).GetPrefs().SaveSettings();
	    				}
	    			}
	    		});	
	    	}
	    	else
	    	{	
				// A write failure here is swallowed: no dialog is shown and no reconnect is
				// started.
				try
				{		
					// A null socket or null message means nothing is sent.
					if((socket != null) && (message != null))
					{	
						byte[] initialHeader = new byte[4];	
						byte[] textToSend = null;
						
						// Only the last header byte is used, as the binary type marker 0xFF. For
						// example, message {01, 02} goes out as FF 01 02.
						initialHeader[3] = (byte)0xFF;
						textToSend = new byte[message.length + 1];
						
						textToSend[0] = initialHeader[3];
						for(int cnt = 0; cnt< message.length; cnt++)
						{
							textToSend[cnt + 1] = message[cnt];
						}
						
						// Uses the same lock on out as the text sender and the reader's
						// acknowledgements, so whole frames are written one at a time.
						synchronized(out)
						{
							out.write(textToSend);
							out.flush();
						}
					}		
				}	
				catch (IOException e) 
				{

				}
	    	}
		}
	}

	
	/***********************************************************************************************************************/	
	/********************************************Command Parsing and Handling sub-routines**********************************/	 	
	/***********************************************************************************************************************/		
	/**
     * This method is executed every time a command is received from the server.
     *  
     * @param command Data sent by the server encapsulated in a JSON object.
     */
    public void ParseStringCommandReceived(final JSONObject command)
    {		
		try 
		{
			// The test looks for "Status" anywhere in the JSON text, so the substring inside any
			// key or value passes. If the key itself is missing, getInt throws and the outer catch
			// ends the call.
			if(!command.toString().contains("Status"))
			{
				//Commands without a status parameter are ignored
				return;
			}
			
			// Status 0 is the success path. Any other value is looked up in the error switch
			// below.
			if(command.getInt("Status") == 0)
			{	
				// A success reply clears the picture-sent flag.
				if(((MainActivity) callerContext).HasPictureSent())
				{
					((MainActivity) callerContext).SetHasPictureSent(false);
				}
				
				// A reply that carries UserID stores it and marks the user as logged in.
				if(command.toString().contains("UserID"))
		    	{
					((MainActivity) callerContext).GetPrefs().SetLocalUserID(command.getString("UserID"));
					((MainActivity) callerContext).SetUserLogged(true);
				}
				
		    	// Credentials are saved only when a password comes with the reply. If UserID is
		    	// missing, getString throws here and the NumPictures step is skipped.
		    	if(command.toString().contains("UserPassword"))
		    	{		    		
		    		((MainActivity) callerContext).GetPrefs().SetLocalUserID(command.getString("UserID"));
		    		((MainActivity) callerContext).GetPrefs().SetLocalUserPass(command.getString("UserPassword"));
		    		((MainActivity) callerContext).GetPrefs().SaveSettings();		    		
				}	
		    	
		    	// Success replies without a picture count stop here, after the login state has
		    	// been updated.
		    	if(!command.toString().contains("NumPictures"))
		    	{
		    		//Returning here because the command does not contain number of pictures 
		    		return;
		    	}
		    	
		    	// A NumPictures value that is not an int is ignored by this inner catch, leaving
		    	// the current count unchanged.
		    	try
		    	{
				    ((MainActivity) callerContext).SetNumberOfPicturesInChannel(command.getInt("NumPictures"));		    		
		    	}		    		    
		    	catch(Exception e)
		    	{		    		
		    	}	    	
			}
			else
			{
				// Each listed error code posts a localized notification to the UI thread. Codes
				// not listed are ignored.
				switch(command.getInt("Status"))
				{				
					// A failed user creation shows an error and logs the user out. The logout runs
					// at once on this thread, before the posted notification.
					case 1005:
						
		    			handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_could_not_create_user), callerContext);
		    				}    								
		    			});
		    			
						((MainActivity) callerContext).SetUserLogged(false);
						
						break;
						
					// Failed authentication dismisses the server controller on the UI thread and
					// logs the user out right away. It also clears the stored user mail, so the
					// saved login is not used again.
					case 1007:
					
						handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					((MainActivity) callerContext).DismissServerController();
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_authentication_failed), callerContext);
		    				}    								
		    			});
		    			
						((MainActivity) callerContext).SetUserLogged(false);
						
						//We reset the local user mail
						((MainActivity) callerContext).GetPrefs().SetLocalUserMail("");
		    			((MainActivity) callerContext).GetPrefs().SaveSettings();
		    				    			
						break;
						
					// The remote friends list being unavailable only shows a notification.
					case 1009:
						
		    			handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_remote_friends_unavailable), callerContext);
		    				}    								
		    			});						
						
						break;
						
					case 1011:
						
						//We display a message that could not send invitation
		    			handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_could_not_send_invitation), callerContext);
		    				}    								
		    			});
						
						break;
						
					// The invitation-not-accepted flag is set on the UI thread together with the
					// notification.
					case 1012:
						
						handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					((MainActivity) callerContext).SetInvitationNotAccepted(true);
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_could_not_accept_invitation), callerContext);	    					
		    				}    								
		    			});
						
						break;
						
					case 1013:
							
		    			handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_could_not_block), callerContext);
		    				}    								
		    			});
						
						break;
						
					case 1015:
						
		    			handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_could_not_delete), callerContext);
		    				}    								
		    			});
						
						break;
						
					// The update-not-executed flag is set on the UI thread before the notification
					// is shown.
					case 1016:
						
						handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					((MainActivity) callerContext).SetUpdateNotExecuted(true);
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_could_not_update), callerContext);	    					
		    				}    								
		    			});	
						
						break;
						
					case 1017:
						
						handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{			    				
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_could_not_enter_show), callerContext);
		    				}    								
		    			});						
						
						break;
						
					case 1018:
						
						handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{			    				
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_could_not_enter_online), callerContext);
		    				}    								
		    			});					
						
						break;
						
					// Codes 1024 and 1035 show the same friend-info-unavailable message.
					case 1024:
						
						handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_friend_info_unavailable), callerContext);
		    				}    								
		    			});
						
						break;
						
					// A failed connect to host only shows a notification.
					case 1027:
						
						handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_error_connect_to_host), callerContext);
		    				}    								
		    			});					
						
						break;
						
					// Same message as code 1024.
					case 1035:
						
						handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_friend_info_unavailable), callerContext);
		    				}    								
		    			});						
						
						break;
						
					// A failure to get nearby users only shows a notification.
					case 1037:
						
						handle.post(new Runnable()
		    			{	    				
		    				@Override
		    				public void run() 
		    				{
		    					Utils.ShowErrorNotification(callerContext.getResources().getString(R.string.dialogue_message_error_getting_nearby_users), callerContext);
		    				}    								
		    			});						
						
						break;
				}						
			}		
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    
    /*********************************************************************************************************/
    /**********************************************Client Thread**********************************************/
    /*********************************************************************************************************/
	class ClientThread implements Runnable
    {
        /**
         * Connects once. If the host lookup or the connect fails, the error is only printed, the
         * reader never starts and the socket stays null, so later sends are dropped.
         */
        public void run()
        {		        	
	        try 
	        {	            	
	        	InetAddress serverAddr = InetAddress.getByName(serverIP);	            			          		 	            	
	            Socket connected = new Socket(serverAddr, serverPort);         
	          
	            // Turning off Nagle's algorithm sends small command frames at once instead of
	            // holding them to merge.
	            connected.setTcpNoDelay(true);
	            // On close, the socket waits up to 5 seconds for unsent data to go out.
	            connected.setSoLinger(true, 5);
	            
	            in = new DataInputStream(connected.getInputStream()); 
	            out = new DataOutputStream(connected.getOutputStream());			    
	            // Published last: a socket that is set tells the senders that its streams are set too
	            socket = connected;
			    
				//Thread used only for reading from the server (input stream receiver)
		        (new Thread(new Runnable() 
		        {		
		        	@Override
		            public void run() 
		            {
		            	//Used by the RenbeVia Command Framework in order to generate the proper commands
		            	RenbeViaCommandWrapper commandWrapper = new RenbeViaCommandWrapper();		            		
		            	// Reused for each binary header to hold the 4 size bytes.
		            	byte[] sizeAsBytes = new byte[4]; 	            	
		            	// These keep their values from one frame to the next, because a picture
		            	// arrives as one header frame followed by chunk frames that add to
		            	// actualPicture at offset cnt.
		            	byte[] actualPicture = null;
		            	int actualPictureSize = 0;
		            	int readBytesCnt = 0;
		            	int cnt = 0; 
		            	
		            	// Each outer pass reads frames until an inner break or an exception. It
		            	// then waits 20 ms and reads again from the same stream.
		            	while(GetKeepRunning())
		            	{  
		            		try 
		            		{  
		            			int dataRead = 0;             
		            			int bytesRead = 0;
		            			chRead = 0;
		            							    				
		            			// The first byte of each frame is its type: 255 means binary and 0
		            			// means text. Any other byte is skipped, and the loop reads the
		            			// next one. At end of stream, readUnsignedByte throws
		            			// EOFException, which the IOException handler catches.
		            			while((dataRead = in.readUnsignedByte()) != -1) 
		            			{   		            				
		            				//We read binary data
		            				if(255 == dataRead)		            							            					
		            				{		            						
		            					// A binary frame is 0xFF, then a flag byte, then 4 size
		            					// bytes. A flag of 1 announces a picture and a flag of 2
		            					// carries a chunk of it. Other flags consume the header
		            					// and do nothing else.
		            					byte flagReceived = in.readByte();
		            					
		            					// readByte is signed, so a flag byte of 0xFF reads as -1
		            					// and ends this pass.
		            					if(flagReceived == -1)		            					
		            					{
		            						break;
		            					}
		            							            					
		            					// The size bytes go in reverse order and are read
		            					// big-endian, so the wire order is little-endian. For
		            					// example, 10 27 00 00 becomes {00,00,27,10}, which is
		            					// 0x2710 = 10000.
		            					sizeAsBytes[3] = in.readByte();
		            					sizeAsBytes[2] = in.readByte();
		            					sizeAsBytes[1] = in.readByte();
		            					sizeAsBytes[0] = in.readByte();
		            					
		            					int bufferSize = ByteBuffer.wrap(sizeAsBytes).getInt();					
		            					
		            					// A size whose top wire byte is 0x80 or higher comes out
		            					// negative, and the frame is abandoned.
		            					if(bufferSize < 0)
		            					{
		            						break;
		            					}
		            					
		            					//Notify Server that we are OK and ready to receive image first read the actual size
		            					if(1 == flagReceived)
		            					{         							       						       						
		            						// Allocates the whole picture at once and resets the
		            						// fill offset, throwing away any partly received
		            						// picture.
		            						actualPicture = new byte[bufferSize];  
		            						actualPictureSize = bufferSize;		            								            				

		            						cnt = 0;   		            						

		            						// One more byte follows the header. A value of 0xFF,
		            						// read as -1, ends the pass before the acknowledgement
		            						// is sent.
		            						int bufferNumber = in.readByte();
		            						if(bufferNumber == -1)
		            						{
		            							break;
		            						}	

		            						synchronized(out)
		            						{
		            							// A status-0 command tells the server the header was
		            							// accepted and chunks can follow.
		            							out.write(commandWrapper.PrepareStatusCommand(0).getBytes());   
		            							out.flush(); 
		            						}	            	
		            						
		            						((MainActivity) callerContext).SetCurrentlyWritingToSlot(0); 
		            						((MainActivity) callerContext).GetSlot1().delete();
		            					}
		            					else if(2 == flagReceived)
		            					{	
		            						//The chunk has to fit in what is left of the announced picture
		            						if((actualPicture == null) || (bufferSize > actualPictureSize - cnt))
		            						{
		            							break;
		            						}
		            						
		            						//if we read binary data              						
		            						byte[] dataBuffer = new byte[bufferSize];    
		            						// read may return fewer bytes than asked. The loop
		            						// below tops the buffer up one byte at a time until it
		            						// holds the full chunk.
		            						bytesRead = in.read(dataBuffer, 0, bufferSize);
		            						
		            						//check and refill buffer if needed
		            						if(bytesRead != bufferSize)
		            						{				   
		            							while(bytesRead < bufferSize)
		            							{				   
		            								dataBuffer[bytesRead ++] = in.readByte();	            										
		            							}	            							
		            						}
		            						
		            						// The chunk goes in at offset cnt. For example, chunks
		            						// of 6000 and 4000 fill a picture of 10000, at offsets
		            						// 0 and 6000.
		            						System.arraycopy(dataBuffer, 0, actualPicture, cnt, bytesRead);
		            						cnt += bytesRead;		            						
		            							            							
		            						//if all the picture received
		            						if(cnt == actualPictureSize)
		            						{
		            							synchronized(out)
		            							{
		            								out.write(commandWrapper.PrepareStatusCommand(0).getBytes());    
		            								out.flush();
		            							}

		            							File pictureToWriteInto = ((MainActivity) callerContext).GetSlot1();
		            							
		            							try
		            							{
		            								//We write into the slot
		            								synchronized(pictureToWriteInto)
		            								{						   												
		            									// Opens in append mode. The file is still empty only
		            									// because the header frame deleted it, so skipping
		            									// that delete would join two pictures in one file.
		            									OutputStream outFileStream = new FileOutputStream(pictureToWriteInto, true);  
		            									outFileStream.write(actualPicture);	
		            									outFileStream.flush();
		            									outFileStream.close();
		            								}	
		            							}	
		            							catch (FileNotFoundException e) 
		            							{	
		            								e.printStackTrace();
		            							}			
		            							catch (IOException e) 
		            							{	
		            								e.printStackTrace();
		            							}	
		            							finally
		            							{		            								
		            								try
		            								{
		            									//We display the new picture
		            									Bitmap tempBmp = BitmapFactory.decodeFile(pictureToWriteInto.getAbsolutePath());
		            									if(tempBmp != null)
		            									{
		            										((MainActivity) callerContext).SetPictureToShow(tempBmp);

		            										//If we are here then a picture was received and we can send
		            										//in viewing session notification
		            										FlurryAgent.onEvent(callerContext.getResources().getString(R.string.flurry_start_watching_session));
		            										
		            										//We allow the pictures to be shown.
		            										((MainActivity) callerContext).SetShowPicturePermission(true);
		            										((MainActivity) callerContext).SetIsInSessionFlag(true);
		            									}       
		            								}
		            								catch(Exception e)
		            								{
		            									e.printStackTrace();
		            								}			            								
		            							}
		            						}  		
		            					}		            						
		            				}
		            				else if(0 == dataRead)		            					
		            				{		            					
		            					//We read string
		            					byte[] dataBuffer = new byte[1024]; 
		            					// Text frames are read until two line feeds come in a row.
		            					readBytesCnt = 0;
		            					int flagsCnt = 0;
		            					
		            					// readByte is signed, so a 0xFF byte reads as -1 and also
		            					// ends the text.
		            					while((chRead = in.readByte()) != -1)
		            					{
		            						//A longer text gets a larger buffer
		            						if(readBytesCnt == dataBuffer.length)
		            						{
		            							// When the buffer is full it doubles in size, from
		            							// 1024 to 2048 and so on, so long texts are not cut
		            							// off.
		            							dataBuffer = Arrays.copyOf(dataBuffer, dataBuffer.length * 2);
		            						}
		            						dataBuffer[readBytesCnt] = chRead;
		            						
		            						if(10 == chRead)
		            						{
		            							flagsCnt ++;
		            						}
		            						
		            						//Condition for end of string
		            						if((flagsCnt >= 2) && ((10 == dataBuffer[readBytesCnt]) && (10 == dataBuffer[readBytesCnt - 1])))
		            						{
		            							break;
		            						}
		            						
		            						//We increment the read bytes count
		            						readBytesCnt ++;
		            					}

		            					// The final line feed is replaced with a zero byte. The
		            					// rest of the buffer is also zeros and goes into the
		            					// string.
		            					dataBuffer[readBytesCnt] = 0;
		            					
		            					// Decodes the whole buffer, trailing zeros included.
		            					// Removing all newlines and then trimming strips both the
		            					// line feeds and the zero characters, leaving only the
		            					// JSON text.
		            					String nextMsg = new String(dataBuffer, "UTF-8");             
		            					nextMsg = nextMsg.replace("\n","");
		            					nextMsg = nextMsg.trim();
		            				
										try 
										{											
											// Text that is not valid JSON is printed and dropped,
											// and reading goes on with the next frame.
											JSONObject command = new JSONObject(nextMsg);
											
											ParseStringCommandReceived(command);
										}
										catch (JSONException e) 
										{												
											e.printStackTrace();
										}									            						            				
		            				}
		            			}       	
		            		} 
		            		catch (IOException e)
		            		{
		            			//The server closed the connection: release it and stop reading
		            			StopClientThread();
		            		}
		            		catch (Exception e)
		            		{	            			
	            								            			            								            			            						            		
		            		}	            			
	            			
	            			try 
	            			{
	            				// A 20 ms pause between passes. It also follows exceptions that
	            				// are not IOException, which are swallowed, after which reading
	            				// resumes on the same stream.
	            				Thread.currentThread().sleep(20);
	            			}
	            			catch (InterruptedException e) 
	            			{	            					            			
	            				e.printStackTrace();
	            			}            					            			            		                        
	                    }
	            	}		        	
		        })).start();	        
	        } 
	        catch (UnknownHostException e1)
	        {
	            e1.printStackTrace();
	        } 
	        catch (IOException e1)
	        {
	        	e1.printStackTrace();
	        }        
        }
    }

}
