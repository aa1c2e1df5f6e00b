/*
 * Runs a TCP server that accepts client connections, reads a framed byte protocol from each one,
 * and passes JSON text commands to a single worker loop that updates MainActivity state.
 * ServerThread binds the port and starts one CommunicationThread per accepted socket. Each
 * CommunicationThread reads a lead byte: 255 starts a binary frame (picture header, picture chunk
 * or status request) that it handles itself, and 0 starts a JSON text command that it queues
 * through AddCommandToList. ParseStringCommandReceived polls that queue and takes each command's
 * connection from the shared commThread field. Replies go out as a 0 byte followed by text built
 * by RenbeViaCommandWrapper.
 */
package com.renbevia.android.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RenbeViaTCPServer extends RenbeViaTCPServerBase
{

	//// Other helper classes / internal state /////
	private Handler handle = new Handler();
	// The connection of the command being processed; set with it by GetNextCommandFromList
	private CommunicationThread commThread = null;
	/**
	 * commandsReceived and commandConnections are parallel FIFO queues: entry k of one is paired
	 * with entry k of the other. Both are changed only while holding the commandsReceived lock, so
	 * they stay the same length.
	 */
	private ArrayList<JSONObject> commandsReceived = new ArrayList<JSONObject>();
	private ArrayList<CommunicationThread> commandConnections = new ArrayList<CommunicationThread>();
	///// END of Other helper classes / internal state //////
	
	
	/////// Constructors /////
	public RenbeViaTCPServer(Context callerContext)
	{
		super(callerContext);
	}
	
	/**
	 * Hands the port to the base class; ServerThread later binds to GetServerPort().
	 */
	public RenbeViaTCPServer(Context callerContext, int portToListenOn)
	{
		super(callerContext, portToListenOn);
	}
	/////// END of Constructors //////
	
	
	/////// Class methods //////
	public void StartThread()
	{				
		// Start separate control thread
		serverThread = new Thread( new ServerThread() );	
		// The flag is set before start so the accept loop does not see false and exit at once; the
		// same flag also drives ParseStringCommandReceived.
		SetKeepRunning(true);
		serverThread.start();
		
		// Start and post commands processing functionality
		handle.post(new Runnable()
		{
			public void run()
			{
				// The posted runnable only starts a background thread, so the polling loop never
				// runs on the Handler's thread, which is the thread that created this object.
				new Thread(new Runnable(){
					public void run() {
						ParseStringCommandReceived();}}).start();
			}
		});
	}


	public void StopThread()
	{
		try
		{
			// Clearing the flag first lets both loops exit on their next check; closing the socket
			// makes a blocked accept() throw, and that exception is caught inside the loop, which
			// then rechecks the flag.
			SetKeepRunning(false);
			
			// Close socket to unblock accept()
			if(null != serverSocket)
			{				
				try
				{
					serverSocket.close();
				}
				catch(IOException eIo)
				{
					eIo.printStackTrace();
				}
			}

			// Join threads to wait for them to terminate
			if(null != serverThread)
			{
				if(serverThread.isAlive())
				{				
					// Waits at most 200 ms. Per-connection threads are not joined here; each one
					// runs until its own flag clears or a read fails.
					serverThread.join(200);
				}
			}
		}
		catch(InterruptedException eInt)
		{
		}
	}

	
	/**
	 * Worker loop: it sleeps 200 ms while the queue is empty and otherwise takes one command and
	 * dispatches on its Command field, ignoring case. Every exception during dispatch is caught,
	 * so one bad command does not end the loop.
	 */
	public void ParseStringCommandReceived()
	{		
		while(GetKeepRunning())
		{				
			if(0 == commandsReceived.size())
			{
				try
				{
					Thread.currentThread().sleep(200); // Avoid empty cycles (just pause the execution
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();				
				}
			} 
			else
			{
				JSONObject cmd = this.GetNextCommandFromList();
				// A final local copy lets the anonymous runnables below keep this command's
				// connection even after the field moves on to later commands.
				final CommunicationThread commThread = this.commThread;
				
				// Very short JSON texts are skipped; "{}" (2 characters) falls below the
				// 5-character minimum.
				if(5 <= cmd.toString().length())
				{
							
					//// Process Command commands /////
					try
					{
						if(cmd.has("Command"))
						{							
							// ShowStart / ShowStop
							
							// Change display image of the client
							if("ShowStart".equalsIgnoreCase(cmd.getString("Command")))
							{
								// ShowStart moves a known online participant to the showing list
								// with the camera avatar; IDs not in the online list are ignored.
								if( ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().ContainsParticipantById(cmd.getString("UserID")) )
								{
									// HasParticipantById returns a position, with -1 meaning
									// absent as checked elsewhere, and GetParticipant takes that
									// position.
									Participant part = ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().GetParticipant( ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().HasParticipantById(cmd.getString("UserID")) );
									((MainActivity)callerContext).GetBonjourOnlineParticipantsList().RemoveParticipant(part);
									part.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.blue_person_with_camera));
									((MainActivity)callerContext).GetBonjourShowingParticipantsList().AddParticipant(part);
								}
							}
						
							// Stop showing images
							if("ShowStop".equalsIgnoreCase(cmd.getString("Command")))
							{
								((MainActivity)callerContext).SetShowPicturePermission(false);
							}

							// Chat messages are currently ignored
							if("Chat".equalsIgnoreCase(cmd.getString("Command")))
							{
							}
							
							// Update specific slot in the file array
							if("Update".equalsIgnoreCase(cmd.getString("Command")))
							{
								((MainActivity)callerContext).SetCurrentlyWritingToSlot(cmd.getInt("Buffer"));
							}
							
							// Display specific slot
							if("Display".equalsIgnoreCase(cmd.getString("Command")))
							{
								((MainActivity)callerContext).SetDisplayingUserInfo(cmd.getString("UserID"));
								((MainActivity)callerContext).SetCurrentSlot(cmd.getInt("Buffer"));
								
								// A decode failure is only logged, and the show permission is
								// still switched on below.
								try
								{
									((MainActivity)callerContext).SetPictureToShow(BitmapFactory.decodeFile(((MainActivity)callerContext).GetCurrentFileSlot().getAbsolutePath()));
								}
								catch(Exception exc)
								{
									exc.printStackTrace();
								}
								((MainActivity)callerContext).SetShowPicturePermission(true);
							}
							
							// WatchStart / WatchStop
							
							// User A sends WatchStart to User B
							if("WatchStart".equalsIgnoreCase(cmd.getString("Command")))
							{
								// When the ID is not in the online list, the blocked list is
								// searched instead; the null check below guards the case where no
								// participant is returned.
								Participant part = null;
								if( ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().ContainsParticipantById(cmd.getString("UserID")) )
								{
									// Get online participant
									part = ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().GetParticipant( ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().HasParticipantById(cmd.getString("UserID")) );
								}
								else
								{
									// Get blocked participant
									part = ((MainActivity)callerContext).GetBonjourBlockedParticipantsList().GetParticipant( ((MainActivity)callerContext).GetBonjourBlockedParticipantsList().HasParticipantById(cmd.getString("UserID")) );
								}
								if(null != part)
								{
									final Participant participantToAddToWatchers = part;														
									
									// Check the blocked table
									if(-1 != ((MainActivity)callerContext).GetBonjourBlockedParticipantsList().HasParticipantById(part.GetUserId()))
									{
										if(null != commThread.GetOutputStream())
										{
											RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
											command.CreateDisallowWatchCommandJSONBody( ((MainActivity)callerContext).GetPrefs().GetLocalUserID(), participantToAddToWatchers.GetUserId());
											try
											{
												// Each text reply is a 0 byte followed by UTF-8
												// text, the same framing this server reads for text
												// commands.
												commThread.GetOutputStream().write(0);
												commThread.GetOutputStream().write(command.PrepareTextCommand().getBytes("UTF-8"));
											} catch (IOException e) {}
										}
									}
									else
									{
										// Grant watching automatically when show mode was entered after the participant appeared; otherwise ask
										if( ((MainActivity)callerContext).GetPrefs().GetMovedInShowMode() > participantToAddToWatchers.GetAppearedOn() )
										{
											// The reply, the watcher registration and the first
											// picture send all happen on a new thread, so the
											// worker loop does not wait on these network writes.
											new Thread(new Runnable(){
												public void run() {
													if(null != commThread.GetOutputStream())
													{
														RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
														command.CreateAccessGrantedCommandJSONBody( ((MainActivity)callerContext).GetPrefs().GetLocalUserID(), participantToAddToWatchers.GetUserId());
														try
														{
															commThread.GetOutputStream().write(0);
															commThread.GetOutputStream().write(command.PrepareTextCommand().getBytes("UTF-8"));
														} catch (IOException e) {}
														
														((MainActivity)callerContext).AddWatchingParticipant(participantToAddToWatchers);
														((MainActivity)callerContext).GetSendPicturesController().SendSinglePictureToViewer(participantToAddToWatchers.GetUserId());
													}
												}}).start();
										}
										else
										{
											// Ask the local user whether the participant may watch
											handle.post(new Runnable()
											{
												public void run()
												{
													// The dialog is built inside handle.post, so it runs
													// on the Handler's thread; each button starts its
													// own thread for network work.
													AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
													builder
														.setMessage(participantToAddToWatchers.GetUserName() + " " + callerContext.getResources().getString(R.string.dialogue_message_user_requests_watch))
														.setTitle(callerContext.getResources().getString(R.string.dialogue_caption_question))
														.setIcon(android.R.drawable.ic_menu_info_details)
														.setCancelable(false)											
														.setPositiveButton(callerContext.getResources().getString(R.string.dialogue_button_yes), new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int id)
															{
																new Thread(new Runnable(){
																	public void run() {
																		if(null != commThread.GetOutputStream())
																		{
																			// Yes path: the grant is skipped when the
																			// participant is already in the showing list.
																			if(false == ((MainActivity)callerContext).GetBonjourShowingParticipantsList().ContainsParticipantById(participantToAddToWatchers.GetUserId()))
																			{
																				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																				command.CreateAccessGrantedCommandJSONBody( ((MainActivity)callerContext).GetPrefs().GetLocalUserID(), participantToAddToWatchers.GetUserId());
																				try
																				{
																					commThread.GetOutputStream().write(0);
																					commThread.GetOutputStream().write(command.PrepareTextCommand().getBytes("UTF-8"));
																				} catch (IOException e) {}
																				
																				((MainActivity)callerContext).AddWatchingParticipant(participantToAddToWatchers);
																				((MainActivity)callerContext).GetSendPicturesController().SendSinglePictureToViewer(participantToAddToWatchers.GetUserId());
																			}
																		}
																	}}).start();
															}
														})
														.setNegativeButton(callerContext.getResources().getString(R.string.dialogue_button_no), new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int id)
															{
																new Thread(new Runnable(){
																	public void run() {
																		// No path: only user type 1 receives DisallowWatch,
																		// but every refused participant still on the online
																		// list is moved to the blocked list with status 255
																		// and the grey avatar.
																		if( (1 == participantToAddToWatchers.GetUserType()) &&
																			(null != commThread.GetOutputStream()) ) // Disallow watching for user type 1
																		{
																			RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																			command.CreateDisallowWatchCommandJSONBody( ((MainActivity)callerContext).GetPrefs().GetLocalUserID(), participantToAddToWatchers.GetUserId());
																			try
																			{
																				commThread.GetOutputStream().write(0);
																				commThread.GetOutputStream().write(command.PrepareTextCommand().getBytes("UTF-8"));
																			} catch (IOException e) {}
																		}
																		// Move the participant from the online list to the blocked list
																		if( ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().ContainsParticipantById(participantToAddToWatchers.GetUserId()) )
																		{
																			((MainActivity)callerContext).GetBonjourOnlineParticipantsList().RemoveParticipant(participantToAddToWatchers);
																			participantToAddToWatchers.SetBlockedStatus(255);	
																			participantToAddToWatchers.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.grey_person));	
																			((MainActivity)callerContext).GetBonjourBlockedParticipantsList().AddParticipant(participantToAddToWatchers);
																		}																	
																		}}).start();
															}
														});															
													AlertDialog alert = builder.create();
													alert.show();

												}
											});
										}
									}
								}						
							}
							
							// User B sends WatchStop to User A
							else if("WatchStop".equalsIgnoreCase(cmd.getString("Command")))
							{
								// WatchStop closes the connection that carried it; that
								// connection's read then fails, its loop breaks, and it closes its
								// own streams.
								this.commThread.SetKeepRunning(false);
								this.commThread.clientSocket.close();
								
								// Remove client from the client connection list
								((MainActivity)callerContext).GetBonjourServerConnectionsMap().remove(cmd.getString("UserID"));
								
								// The watching-list entry is removed only when the user is still
								// in the online list.
								int pos = (((MainActivity)callerContext).GetBonjourOnlineParticipantsList()).HasParticipantById(cmd.getString("UserID"));
								if( -1 != pos )
								{
									Participant part = (((MainActivity)callerContext).GetBonjourOnlineParticipantsList()).GetParticipant(pos);						
									// Remove user from the list of the watching users
									((MainActivity)callerContext).GetWatchingParticipants().remove(part);
								}
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					/// END of Process Command commands ///					
				}
			}
		}
	}
	
	
	///////// Class accessors //////
	public void AddCommandToList(JSONObject cmd, CommunicationThread connection)
	{
		// Both lists are changed under one lock so that the producer threads (one per connection)
		// and the worker always see matching pairs.
		synchronized(commandsReceived)
		{
			commandsReceived.add(cmd);
			commandConnections.add(connection);
		}
	}
	
	/**
	 * Removes the head of both queues and points commThread at the paired connection. When the
	 * queue is empty it returns null and leaves commThread unchanged.
	 */
	public JSONObject GetNextCommandFromList()
	{
		JSONObject retVal = null;
		synchronized(commandsReceived)
		{
			if(0 < commandsReceived.size())
			{
				retVal = commandsReceived.get(0);
				commandsReceived.remove(0);
				commThread = commandConnections.remove(0);
			}
		}
		return retVal;
	}
	///// END of Class accessors /////
	
	
	
	////////// Inner helper classes ///////////
	class ServerThread implements Runnable
	{
		public void run()
		{
			// Bind the listening socket of the outer server object
			try
			{
				serverSocket = new ServerSocket();
				// Address reuse is enabled before bind so that a recently closed port can be bound
				// again.
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(GetServerPort()));
			}
			catch(IOException eIo)
			{
				eIo.printStackTrace();
			}
			
			while(GetKeepRunning())
			{
				try
				{
					Socket socket = serverSocket.accept();
					CommunicationThread commThread = new CommunicationThread(socket);
					// The connection starts reading before it is registered in the connections
					// map.
					new Thread(commThread).start();
					
					// Remember the connection of a known online participant by user ID
					int partIndex = ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().HasParticipantByURL(commThread.GetThreadSocket().getInetAddress().toString());
					if(-1 != partIndex)
					{
						Participant part = ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().GetParticipant(partIndex);
						((MainActivity)callerContext).GetBonjourServerConnectionsMap().put(part.GetUserId(),commThread);
					}

				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						Thread.currentThread().sleep(100); // Avoid empty cycles (just pause the execution
					}
					catch(InterruptedException e) {}
				}
			}
		}
	}
	
	
	/**
	 * Owns one client socket and loops reading frames from it until its flag clears or a read
	 * throws, then closes its streams and socket.
	 */
	public  class CommunicationThread implements Runnable 
	{
		private Socket clientSocket;
		private DataInputStream input;
		private OutputStream output;
		private String stringDataRead = "";
		private byte chRead = 0;
		private byte[] binaryDataRead = null;		
		/**
		 * volatile because the worker thread clears it on WatchStop while this connection's loop
		 * reads it.
		 */
		private volatile boolean keepRunning = true;
		
		public CommunicationThread(Socket clientSocket) 
		{
			this.clientSocket = clientSocket;
			
			try 
			{
				// No-delay sends small status replies at once, a timeout of 0 makes reads block
				// without limit, and the linger setting lets close wait up to 5 seconds for unsent
				// data.
				this.clientSocket.setTcpNoDelay(true);
				this.clientSocket.setSoTimeout(0);
				this.clientSocket.setSoLinger(true, 5);
				// If setup throws, the streams stay null.
				this.input = new DataInputStream(new BufferedInputStream(this.clientSocket.getInputStream()));
				this.output = this.clientSocket.getOutputStream();
			} 
			catch (IOException eIo) 
			{
				eIo.printStackTrace();
			}
		}
		
		///// Accessors ///////
		public OutputStream GetOutputStream()
		{
			return output;
		}
		
		public boolean GetKeepRunning()
		{
			return this.keepRunning;
		}
		
		public void SetKeepRunning(boolean keepRunning)
		{
			this.keepRunning = keepRunning;
		}

		public Socket GetThreadSocket()
		{
			return this.clientSocket;
		}
	    ///// END of Accessors /////
		
		public void run() 
		{
			// A binary frame is 255, a type byte, and a 4-byte length, followed by a payload that
			// depends on the type; a text frame is 0 followed by JSON ending in a blank line.
			RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
			byte dataLengthTemp[] = new byte[4];
			int pictureLength = 0;

			// Constantly check for new commands and execute them
			while (this.keepRunning)
			{
				chRead = 0;
				try
				{
					//// READ IN/OUT DATA START ////						
					binaryDataRead = new byte[10000];
					// readUnsignedByte yields 0..255, and the cast turns 255 into -1, which equals
					// (byte)255.
					chRead = (byte)this.input.readUnsignedByte();
					if(((byte)255) == chRead)
					{
						int cnt = 0;
						
						// Store the marker byte in binaryDataRead
						Utils.AddIntToByteArray(binaryDataRead, chRead & 0xFF, cnt);	
						
						// Read binary command type (1 - picture header, 2 - picture data chunk, 3 - status request)
						if(-1 == (chRead = this.input.readByte()))
							continue;
						binaryDataRead[4] = chRead;
						
						// Read data length
						dataLengthTemp[3] = this.input.readByte();						
						dataLengthTemp[2] = this.input.readByte();
						dataLengthTemp[1] = this.input.readByte();
						dataLengthTemp[0] = this.input.readByte();					
						int dataLength = ByteBuffer.wrap(dataLengthTemp).getInt();
						Utils.AddIntToByteArray(binaryDataRead, dataLength, 5);
						
						// Depending on the type of the command, read each individual field
						if(1 == chRead) // picture header
						{
							// The header's length becomes the expected total size of the picture.
							pictureLength = dataLength;
							
							// Read target slot number
							if(-1 == (chRead = this.input.readByte()))
								continue;
							// The slot byte chooses the file: 0, 1 and 2 map to GetSlot1, GetSlot2
							// and GetSlot3. It is acknowledged with status 0, and that slot's file
							// is then deleted so later chunks append to an empty file.
							binaryDataRead[9] = chRead;
													
							// Build status command
							byte[] cmdByte = new byte[1];
							cmdByte[0] = (byte)0;
							output.write(cmdByte);
							output.write(command.PrepareStatusCommand(0).getBytes());
							output.flush();
							
							((MainActivity)callerContext).SetCurrentlyWritingToSlot((int)binaryDataRead[9]);									

							// Reset the file
							switch(((MainActivity)callerContext).GetCurrentlyWritingToSlot())
							{
								case 0:
									((MainActivity)callerContext).GetSlot1().delete();
									break;
								case 1:
									((MainActivity)callerContext).GetSlot2().delete();
									break;
								case 2:
									((MainActivity)callerContext).GetSlot3().delete();
									break;
							}
						}
						else if(2 == chRead) // picture data chunk
						{
							FileOutputStream out = null;
							File fileToWrite = null;
							
							switch(((MainActivity)callerContext).GetCurrentlyWritingToSlot())
							{
								case 0:
									fileToWrite = ((MainActivity)callerContext).GetSlot1();
									break;
								case 1:
									fileToWrite = ((MainActivity)callerContext).GetSlot2();
									break;
								case 2:
									fileToWrite = ((MainActivity)callerContext).GetSlot3();
									break;
							}
							// A negative length raises IOException, which the outer catch turns
							// into closing this connection.
							if(0 > dataLength)
								throw new IOException("Invalid picture data chunk length: " + dataLength);
							// When a chunk would push the file past the expected size, the
							// expected size is raised so the completion check can still match. For
							// example, a header of 1000, a file of 900 and a chunk of 200 give
							// 1100.
							if((fileToWrite.length() + dataLength) > (long)pictureLength)
								pictureLength = (int)(fileToWrite.length() + dataLength);
							
							try
							{
								// Read the picture data chunk
								byte[] pictureData = new byte[8192];
								int remaining = dataLength;
								
								// Synchronizes on the File object returned by the slot getter
								// while appending.
								synchronized(fileToWrite)
								{
									out = new FileOutputStream(fileToWrite, true);
									while(0 < remaining)
									{
										// Copies in pieces of up to 8192 bytes, and readFully
										// blocks until each piece is complete. For example, 20000
										// bytes arrive as 8192, 8192 and 3616.
										int toRead = Math.min(remaining, pictureData.length);
										this.input.readFully(pictureData, 0, toRead);
										out.write(pictureData, 0, toRead);
										remaining -= toRead;
									}
									out.flush();
								}
								//// READ PICTURE DATA END ////								
							}
							catch (FileNotFoundException eFNF)
							{
								eFNF.printStackTrace();
							}
							catch(IOException eIo)
							{
								eIo.printStackTrace();
							}
							finally
							{
								if (out != null) 
								{
									try 
									{
										out.close();	
										
										// Check if the file length is equal to the picture length
										if(fileToWrite.length() == (long)pictureLength)
										{
											// Build status command
											byte[] cmdByte = new byte[1];
											cmdByte[0] = (byte)0;
											output.write(cmdByte);
											output.write(command.PrepareStatusCommand(0).getBytes());
											output.flush();	
											
											((MainActivity)callerContext).SetPictureToShow(BitmapFactory.decodeFile(fileToWrite.getAbsolutePath()));
										}
									} 
									catch (IOException eIo) 
									{
										eIo.printStackTrace();
									}
								}								
							}	
						}
						else if(3 == chRead)
						{
							// Build status command
							byte[] cmdByte = new byte[1];
							cmdByte[0] = (byte)0;
							output.write(cmdByte);
							output.write(command.PrepareStatusCommand(0).getBytes());
							output.flush();
						}
					}
					else if(0 == chRead) // text data
					{
						// Bytes are collected until a newline directly follows another newline
						// once at least two newlines have been seen; the buffer doubles when full,
						// 1024 then 2048.
						byte[] inputByte = new byte[1024];
						
						JSONObject commJSON = null;
						int i = 0, j = 0;
						// An 0xFF byte, which never appears in UTF-8 text, also ends the loop
						// because readByte yields -1.
						while(-1 != (chRead = this.input.readByte()))
						{
							if(j == inputByte.length)
								inputByte = Arrays.copyOf(inputByte, 2 * j);
							inputByte[j] = chRead;
							if(10 == chRead)
								i++;
							
							// Because i is at least 2, j is at least 1 here, so j-1 is a valid
							// index. For "{..}\n\n" the loop breaks with j on the second newline.
							if((2 <= i) &&
							   (10 == inputByte[j]) &&
							   (10 == inputByte[j-1]))
								break;
							j++;
						}
						
						// The last newline is overwritten with 0. The unused tail of the buffer is
						// already zeros, and trim() strips these along with spaces, since it
						// removes characters up to U+0020.
						inputByte[j] = (byte)0;
						stringDataRead = new String(inputByte, "UTF-8");
						stringDataRead = stringDataRead.replace("\n", "");
						stringDataRead = stringDataRead.trim();
						
						try
						{
							commJSON = new JSONObject(stringDataRead);
							
							// Schedule the command in the commands list to be processed by the Worker thread
							AddCommandToList(commJSON, this);		
						}
						catch (JSONException eJson)
						{
							eJson.printStackTrace();
						}
						
						// Build status command
						if(20 < stringDataRead.length())
						{
							if (commJSON != null) 
							{
								byte[] cmdByte = new byte[1];
								cmdByte[0] = (byte)0;
								output.write(cmdByte);
								output.write(command.PrepareStatusCommand(0).getBytes());
								output.flush();
							}
							else
							{
								byte[] cmdByte = new byte[1];
								cmdByte[0] = (byte)0;
								output.write(cmdByte);
								output.write(command.PrepareStatusCommand(255).getBytes());
								output.flush();
							}
						}
					}
						
					//// READ IN/OUT DATA END ////
				}
				catch(Exception e)
				{
					// Any exception, including end of stream, ends this connection's loop.
					e.printStackTrace();
					break;
				}
				finally
				{
					try
					{
						// Pauses 30 ms between frames.
						Thread.currentThread().sleep(30); // Avoid empty cycles (just pause the execution
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();				
					}
				}
			}
			
			// Once the loop ends, the input, then the output, then the socket are closed, each
			// with failures only logged.
			if (input != null) 
			{
				try 
				{
					input.close();
				} 
				catch (IOException eIo) 
				{
					eIo.printStackTrace();
				}
			}
			if (output != null) 
			{
				try 
				{
					output.close();
				} 
				catch (IOException eIo) 
				{
					eIo.printStackTrace();
				}
			}
			if (clientSocket != null) 
			{
				try 
				{
					clientSocket.close();
				} 
				catch (IOException eIo) 
				{
					eIo.printStackTrace();
				}
			}
		}
	}
	///////// END of Inner helper classes ////////////
}
