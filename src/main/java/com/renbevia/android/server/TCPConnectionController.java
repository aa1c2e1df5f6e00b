/*
 * Keeps one TCP connection to a server and turns its traffic into updates on the owning
 * MainActivity. StartClientThread connects on a worker thread, which starts a reader thread. The
 * reader sees two frame kinds: a 255 marker with a subtype and a 4-byte length carries picture
 * data, which is put back together, appended to the slot file, decoded and shown. A 0 marker
 * starts newline-terminated JSON text, which goes to ParseStringCommandReceived to update
 * participant lists, chat, watch rights and error notices. Outgoing frames put one lead byte (0x00
 * for text, 0xFF for binary) before the payload and are written while holding the lock on the
 * output stream. A keep-alive loop starts 10 seconds after connect and sends a binary keep-alive
 * about every 10 seconds.
 */
package com.renbevia.android.server;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListWatching;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPClientBase;
import com.renbevia.android.ui.MessageClass;
import com.renbevia.android.ui.ViewPictureController;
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
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server address, port, socket, client thread and keep-running flag are not declared here, so
 * they come from RenbeViaTCPClientBase. Run StartClientThread before the Send methods; they write
 * nothing until the connect has set socket.
 */
public class TCPConnectionController extends RenbeViaTCPClientBase
{
	/**
	 * Every method casts this context to MainActivity, so a Context of any other type makes those
	 * casts throw ClassCastException. The same object also serves as the context for dialogs and
	 * resource lookups.
	 */
	private Context callerContext;
	/**
	 * Pixel bound used by calculateInSampleSize, and the base that DecodeSampledBitmapForZoom
	 * scales by the aspect ratio to get the height limit.
	 */
	private final int MAX_ZOOM_PICTURE_SIZE = 2048;
	/**
	 * Set by ClientThread before socket is published. It is also the lock object for every write,
	 * so status acks from the reader and frames from senders on other threads never interleave on
	 * the wire.
	 */
	private DataOutputStream out;
	/**
	 * Opened by ClientThread on the connected socket; only the reader thread and StopClientThread
	 * touch it.
	 */
	private DataInputStream in;
	/**
	 * Last byte read while collecting a text frame. Each reader pass resets it to 0 before
	 * scanning for the next marker.
	 */
	byte chRead;
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that builds this
	 * controller. Every dialog and UI change posted through it runs on that thread.
	 */
	private Handler handle = new Handler();
	/**
	 * Becomes true once a WatchStart has been sent automatically for a showing participant. A
	 * Display command resets it, so at most one automatic request goes out between two Display
	 * commands.
	 */
	boolean hasSentAutomaticWatchRequest = false;
	/**
	 * FIFO of received commands. The copy-on-write list lets threads add and remove while another
	 * thread iterates, without ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<JSONObject> commandsReceived;
	/**
	 * Set at the start of ParseStringCommandReceived and cleared when that method reaches its last
	 * line. AddCommandToList reads it.
	 */
	private boolean parseStringThreadIsRunning = false;
	/**
	 * IDs of users whose watch-grant dialog has been shown. The yes or no handler removes the ID
	 * again.
	 */
	private ArrayList<String> displayedGrantRequests = new ArrayList<String>();
	/**
	 * Users allowed to watch the local show. A participant is added when an allow is sent, and
	 * removed on WatchStop or when a FriendInfo update reports status 0.
	 */
	public ParticipantListWatching watchingServerParticipants = new ParticipantListWatching();
	/**
	 * The keep-alive loop checks this every 100 ms, so setting it ends that loop within about one
	 * tick.
	 */
	private boolean stopKeepAlive = false;
	/**
	 * Incremented each time a watch request is granted. Callers read it and reset it through the
	 * getter and setter below.
	 */
	private int joinedCnt = 0;
	/**
	 * Incremented on each WatchStop and on each removal of a watcher because of a status-0 update.
	 */
	private int leftCnt = 0;
	/**
	 * Not read or written inside this class except through the getter and setter at the end.
	 */
	private boolean isNewMessageReceived = false;

	public ParticipantListWatching GetServerWatchingParticipantsList()
	{
		return watchingServerParticipants;
	}

	public void SetLastBroadcastToServerID(String lastBroadcastToServerID)
	{
		return;
	}
	
	/**
	 * Passing true makes a running keep-alive loop exit at its next 100 ms check. Passing false
	 * only allows a keep-alive loop started later to run.
	 */
	public void SetKeepAliveProgress(boolean stop)
	{
		stopKeepAlive = stop;
	}
	
	public int GetJoinedCounter()
	{
		return joinedCnt;
	}
	
	public int GetLeftCounter()
	{
		return leftCnt;
	}
	
	public void SetJoinedCounter(int counter)
	{
		joinedCnt = counter;
	}
	
	public void SetLeftCounter(int counter)
	{
		leftCnt = counter;
	}
	
	/**
	 * Uses the no-argument base constructor, so the address and port come from the base class.
	 * Every constructor creates the command queue; the reader, keep-alive and senders all rely on
	 * callerContext being set here.
	 */
	public TCPConnectionController(Context context)
	{
		super();
		callerContext = context;
		commandsReceived = new CopyOnWriteArrayList<JSONObject>();
	}

	/**
	 * Passes the host and port straight to the base client. No connection is made until
	 * StartClientThread.
	 */
	public TCPConnectionController(String ip, int port, Context context)
	{
		super(ip, port);
		callerContext = context;
		commandsReceived = new CopyOnWriteArrayList<JSONObject>();
	}

	/**
	 * Splits "host:port" at the first colon. For example, "h:7000" gives host "h" and port 7000. A
	 * string with no colon makes substring(0, -1) throw, and a port part that is not a number
	 * makes parseInt throw NumberFormatException.
	 */
	public TCPConnectionController(String url, Context context)
	{
		super(url.substring(0, url.indexOf(":")), Integer.parseInt(url
				.substring(url.indexOf(":") + 1)));
		callerContext = context;
		commandsReceived = new CopyOnWriteArrayList<JSONObject>();
	}

	/**
	 * Appends a command to the end of the queue. An exception from add is printed and swallowed,
	 * so the caller never sees a failure.
	 */
	public void AddCommandToList(JSONObject object)
	{
		try
		{
			commandsReceived.add(object);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (!parseStringThreadIsRunning)
		{
			handle.post(new Runnable()
			{
				public void run()
				{
					new Thread(new Runnable()
					{

						public void run()
						{
						}

					}).start();
				}
			});

		}
	}

	/**
	 * Removes and returns the oldest queued command, or null when the queue is empty. Any
	 * exception is printed and also yields null.
	 */
	public JSONObject GetNextCommandFromList()
	{
		JSONObject commandToReturn = null;
		try
		{
			if (commandsReceived.size() > 0)
			{
				commandToReturn = commandsReceived.get(0);
				commandsReceived.remove(0);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return commandToReturn;
	}

	/**
	 * The order matters. The connect thread must exist before the flag and start, and keep-alive
	 * waits 10000 ms after the handler posts so that the connect has time to set socket before the
	 * first send.
	 */
	public void StartClientThread()
	{
		clientThread = new Thread(new ClientThread());
		// The reader loop tests GetKeepRunning as its entry condition. Setting the flag before
		// start means the reader cannot see false and exit at once.
		SetKeepRunning(true);
		clientThread.start();

		// The delayed runnable runs on the handler's thread but only starts a new thread, so the
		// endless KeepServerConnectionAlive loop never blocks that looper.
		handle.postDelayed(new Runnable()
		{

			public void run()
			{
				// KeepServerConnectionAlive loops until logout, stop or shutdown, so it needs a
				// thread of its own.
				new Thread(new Runnable()
				{

					public void run()
					{
						KeepServerConnectionAlive();
					}

				}).start();
			}

		}, 10000);
	}

	/**
	 * Shutdown order: clear the run flag first, so the reader and keep-alive loops end at their
	 * next check. Then close the streams and the socket, which makes a reader blocked in a read
	 * throw. Then wait at most 200 ms for the connect thread. If clientThread is null, only the
	 * flag changes.
	 */
	public void StopClientThread()
	{
		try
		{
			SetKeepRunning(false);
			if (clientThread != null)
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
				if (socket != null)
				{
					socket.close();
				}
				// Joins only the connect thread, which returns right after starting the reader.
				// The reader thread is not joined and ends through the flag and the closed stream.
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
	 * Opens the socket, sets the streams, then starts the reader thread and returns. Connect
	 * failures are printed and nothing retries, so socket stays null and the Send methods write
	 * nothing.
	 */
	class ClientThread implements Runnable
	{
		public void run()
		{
			try
			{
				// Name lookup and connect both block, which is why this runs on its own thread. An
				// unknown host lands in the UnknownHostException catch below.
				InetAddress serverAddr = InetAddress.getByName(serverIP);
				Socket connected = new Socket(serverAddr, serverPort);

				// Disabling Nagle sends each small command frame and status ack at once instead of
				// waiting to batch it.
				connected.setTcpNoDelay(true);
				// A linger of 5 seconds makes close wait up to 5 s for unsent data before the
				// connection is dropped.
				connected.setSoLinger(true, 5);

				in = new DataInputStream(connected.getInputStream());
				out = new DataOutputStream(connected.getOutputStream());
				// Published last: a socket that is set tells the senders that its streams are set too
				socket = connected;

				// The reader thread owns all parsing of incoming bytes. It runs until the
				// keep-running flag is false and shares the picture buffer state across frames.
				new Thread(new Runnable()
				{

					public void run()
					{
						// Used only to build the status-0 acks sent after a picture header and
						// after the last chunk.
						RenbeViaCommandWrapper cmd = new RenbeViaCommandWrapper();
						// The four length bytes are stored from index 3 down to 0, so the
						// big-endian ByteBuffer.getInt reads a little-endian value from the wire.
						// For example, wire bytes 0x10 0x00 0x00 0x00 become header {0,0,0,0x10},
						// which is 16.
						byte[] header = new byte[4];
						// Picture state lives outside the loop. A type-1 frame allocates the
						// buffer and each type-2 frame appends to it, so chunks can span many
						// reader passes.
						byte[] picture = null;
						int pictureLen = 0;
						int pictureOffset = 0;

						// Each pass scans bytes until a frame completes or a break, then sleeps
						// 500 ms. Any exception, including one from a closed stream, is swallowed
						// here and the loop goes on while the flag is true.
						while (GetKeepRunning())
						{
							try
							{
								chRead = 0;
								int value = 0;

								// readUnsignedByte yields 0 to 255. 255 opens a binary frame, 0
								// opens a text frame, and any other byte is skipped while the scan
								// continues.
								while ((value = in.readUnsignedByte()) != -1)
								{
									// Binary frame layout: one subtype byte, then a 4-byte
									// little-endian length, then a body whose form depends on the
									// subtype.
									if (255 == value)
									{
										if ((value = in.readByte()) == -1)
										{
											break;
										}
										header[3] = in.readByte();
										header[2] = in.readByte();
										header[1] = in.readByte();
										header[0] = in.readByte();

										// For subtype 1 this is the total picture size; for
										// subtype 2 it is the size of this chunk.
										int headerAsInt = ByteBuffer.wrap(header).getInt();

										// Subtype 1 starts a new picture. It allocates a buffer of
										// the announced size, reads one more byte, acks with
										// status 0, deletes the slot-1 file and marks slot 0 as
										// current. The delete is needed because the finished
										// picture is later appended to that file.
										if (1 == value)
										{
											// A negative length drops any partial picture and ends
											// the frame, so later chunks are refused until the
											// next valid header.
											if (headerAsInt < 0)
											{
												picture = null;
												pictureLen = 0;
												pictureOffset = 0;
												break;
											}
											// The offset restarts at 0, so a header that arrives
											// mid-picture throws away the chunks received so far.
											pictureLen = headerAsInt;
											pictureOffset = 0;
											picture = new byte[pictureLen];
											// This byte is only compared with -1; the file written
											// is always slot 1 whatever its value.
											byte slotByte = in.readByte();
											if (slotByte == -1)
											{
												break;
											}

											// Holding the lock on out keeps this ack from landing
											// inside a frame that another thread is sending.
											synchronized (out)
											{
												out.write(cmd.PrepareStatusCommand(0).getBytes());
												out.flush();
											}
											((MainActivity) (callerContext)).GetSlot1().delete();
											((MainActivity) callerContext).SetCurrentlyWritingToSlot(0); // SLOT1
										}
										else if (2 == value)
										{
											// A chunk is taken only after a header and only if it
											// fits the space left. For example, with pictureLen
											// 10000 and pictureOffset 8000, a chunk longer than
											// 2000 bytes ends the frame without changing the
											// buffer.
											if (picture == null || headerAsInt < 0
													|| headerAsInt > pictureLen - pictureOffset)
											{
												break;
											}
											byte[] receivedData = new byte[headerAsInt];
											// A single read may return fewer bytes than asked. The
											// rest are pulled one at a time with readByte, which
											// blocks until each byte arrives, so a short read
											// still fills the whole chunk.
											int dataRead = in.read(receivedData, 0, headerAsInt);
											if (dataRead != headerAsInt)
											{
												while (dataRead < headerAsInt)
												{
													receivedData[dataRead++] = in.readByte();
												}
											}
											// After the fill loop dataRead equals the chunk
											// length, so the whole chunk is copied at the current
											// offset.
											System.arraycopy(receivedData, 0, picture, pictureOffset, dataRead);
											pictureOffset += dataRead;

											// The last chunk completes the picture. The code acks,
											// appends the buffer to the slot-1 file that was
											// emptied at the header, then decodes and shows it.
											// Decoding sits in finally, so it runs even when the
											// file write threw.
											if (pictureOffset == pictureLen)
											{
												synchronized (out)
												{
													out.write(cmd.PrepareStatusCommand(0).getBytes());
													out.flush();
												}
												File file = ((MainActivity) callerContext).GetSlot1();

												try
												{
													// Locking the File instance from GetSlot1 only
													// excludes other code that locks that same object.
													synchronized (file)
													{
														// Opened in append mode. The file holds only this
														// picture because the type-1 header deleted it
														// first.
														OutputStream os = new FileOutputStream(file, true);
														os.write(picture);
														os.flush();
														os.close();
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
														// The decode already limits the size and applies
														// EXIF rotation. The result is then halved again, so
														// a 2048x1536 decode is shown at 1024x768. The
														// session and permission flags are set only when
														// decoding gives a bitmap.
														Bitmap bitmapToShow = DecodeSampledBitmapForZoom(file
																.getAbsolutePath());
														if (bitmapToShow != null)
														{
															((MainActivity) callerContext)
																	.SetPictureToShow(Bitmap
																			.createScaledBitmap(bitmapToShow,
																					bitmapToShow.getWidth() / 2,
																					bitmapToShow.getHeight() / 2, false));
															// Logs an analytics event each time a picture
															// finishes, using an event name from resources.
															FlurryAgent.onEvent(callerContext.getResources().getString(
																	R.string.flurry_start_watching_session));
															((MainActivity) (callerContext))
																	.SetShowPicturePermission(true);
															((MainActivity) (callerContext))
																	.SetIsInSessionFlag(true);
														}
													}
													catch (Exception ex)
													{
														ex.printStackTrace();
													}
												}
											}
										}
									}
									else if (0 == value)
									{
										// Text frame: bytes gather in a 16384-byte buffer until
										// the current and previous bytes are both newline.
										// Requiring at least two newlines guarantees cnt is at
										// least 1 when message[cnt - 1] is read. A frame reaching
										// 16384 bytes overruns the array, and the outer catch
										// drops it.
										int cnt = 0;
										int enterCnt = 0;
										byte[] message = new byte[16384];

										while ((chRead = in.readByte()) != -1)
										{
											message[cnt] = chRead;
											if ((byte) 10 == chRead)
											{
												enterCnt++;
											}

											if (2 <= enterCnt
													&& (byte) 10 == message[cnt]
													&& (byte) 10 == message[cnt - 1])
											{
												break;
											}
											cnt++;
										}
										// Overwrites the final newline with a zero byte. The
										// String is built from the whole 16 KB array, so trailing
										// zero bytes become NUL characters, which trim removes
										// because it strips every char up to U+0020.
										message[cnt] = 0;
										String commandString = new String(message, "UTF-8");
										// All newlines are removed, so JSON that the sender split
										// across lines is joined before parsing.
										commandString = commandString.replace("\n", "");
										commandString = commandString.trim();
										JSONObject receivedCommand = null;
										try
										{
											// Frames naming FriendInfo or ChannelInfo may hold
											// several objects. Utils splits them and each one is
											// parsed in turn. A JSONException on one object skips
											// the rest of that frame, because the catch is outside
											// the loop.
											if (commandString.contains("FriendInfo"))
											{
												String[] commands = Utils
														.GetFriendInfoFromObjects(commandString);
												if (commands != null && commands.length > 0)
												{
													for (int j = 0; j < commands.length; j++)
													{
														receivedCommand = new JSONObject(commands[j]);
														ParseStringCommandReceived(receivedCommand);
													}
												}
											}
											else if (commandString.contains("ChannelInfo"))
											{
												String[] commands = Utils
														.GetChannelInfoFromObjects(commandString);
												if (commands != null && commands.length > 0)
												{
													for (int j = 0; j < commands.length; j++)
													{
														receivedCommand = new JSONObject(commands[j]);
														ParseStringCommandReceived(receivedCommand);
													}
												}
											}
											else
											{
												// Any other frame must be exactly one JSON object.
												receivedCommand = new JSONObject(commandString);
												ParseStringCommandReceived(receivedCommand);
											}
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
										// For single commands
										break;
									}

								}
							}
							catch (Exception e)
							{
								
							}

							try
							{
								// Waits 500 ms after each frame or failed pass before the next
								// scan. Bytes that arrive meanwhile queue in the socket.
								Thread.sleep(500);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}

						}

					}
				}).start();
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

	/**
	 * Checked in order: with the screen off, it stops server activity and logs out without
	 * sending. With retries equal to 3 it returns. With no network, it shows the no-connection
	 * dialog unless that dialog is already showing. In airplane mode it shows an alert. Only
	 * otherwise is the frame written. Every call in this class passes 0 for retries.
	 */
	public void SendStringMessage(final String message, int retries)
	{
		if (!Utils.IsScreenOn(callerContext))
		{
			((MainActivity) callerContext).StopServerActivities(false);
			((MainActivity) callerContext).SetUserLogged(false);
			((MainActivity) callerContext).StopMainActivities();
		}
		else if (3 == retries)
		{
			return;
		}
		else if (!Utils.HaveNetworkConnection(callerContext)
				&& ((((MainActivity) callerContext).GetNoConnectionDialog() == null)
						|| (!((MainActivity) callerContext).GetNoConnectionDialog().isShowing())))
		{
			// Dialogs must be shown on the handler's thread. The dialog is created first if
			// MainActivity has none.
			handle.post(new Runnable()
			{

				public void run()
				{
					if (((MainActivity) callerContext).GetNoConnectionDialog() == null)
					{
						((MainActivity) callerContext).ResetNoConnectionDialog();
					}
					((MainActivity) callerContext).GetNoConnectionDialog().show();
				}

			});
		}
		else if (Utils.IsAirplaneModeOn(callerContext))
		{
			// The builder is prepared on the calling thread and shown through the handler. Its OK
			// button resets the shown-once preference to 0, saves it and kills the app's process.
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					callerContext);
			alertDialog
					.setTitle(
							((MainActivity) callerContext).getResources()
									.getString(R.string.alert_title))
					.setMessage(
							((MainActivity) callerContext)
									.getResources().getString(
											R.string.dialogue_message_airplane_on))
					.setPositiveButton(
							((MainActivity) callerContext)
									.getResources().getString(
											R.string.dialogue_button_ok),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
									((MainActivity) callerContext).GetPrefs()
									.SetAirplaneDialogDisplayed(0);
									((MainActivity) callerContext).GetPrefs()
									.SaveSettings();
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							}).setCancelable(false);

			handle.post(new Runnable()
			{

				public void run()
				{
					// The preference works as a shown-once latch. The dialog appears only while it
					// is 0, showing it sets it to 1, and only the OK button sets it back to 0.
					if (((MainActivity) callerContext).GetPrefs()
							.IsAirplaneDialogDisplayed() == 0)
					{
						AlertDialog dialog = alertDialog.create();
						dialog.show();
						((MainActivity) callerContext).GetPrefs()
								.SetAirplaneDialogDisplayed(1);
						((MainActivity) callerContext).GetPrefs()
								.SaveSettings();
					}
				}
			});

		}
		else
		{
			try
			{
				// Does nothing when socket is still null, which happens before connect finishes or
				// after a failed connect.
				if (socket != null)
				{
					// Frame = a 0x00 lead byte that tells the peer this is text, followed by the
					// message bytes in the platform default charset. For example, "{}" goes out as
					// 00 7B 7D. Only index 3 of headerAsByte is used, to carry the lead byte.
					byte[] headerAsByte = new byte[4];
					byte[] messageBytes = message.getBytes();
					byte[] bytesToSend = new byte[messageBytes.length + 1];
					headerAsByte[3] = 0x00;

					bytesToSend[0] = headerAsByte[3];
					for (int i = 0; i < messageBytes.length; i++)
					{
						bytesToSend[i + 1] = messageBytes[i];
					}

					// The whole frame is written and flushed under the lock so it reaches the
					// stream as one piece.
					synchronized (out)
					{
						out.write(bytesToSend);
						out.flush();
					}
				}

			}
			catch (IOException e)
			{

				e.printStackTrace();
				// After a failed write: with no network, show the no-connection dialog if it is
				// not already up. Otherwise start one reconnect, but only if none is running and
				// the activity is visible. Setting the in-progress flag first keeps a second
				// failing send from starting another.
				if (!Utils.HaveNetworkConnection(callerContext)
						&& ((((MainActivity) callerContext).GetNoConnectionDialog() == null)
								|| (!((MainActivity) callerContext)
										.GetNoConnectionDialog().isShowing())))
				{
					handle.post(new Runnable()
					{

						public void run()
						{
							if (((MainActivity) callerContext)
									.GetNoConnectionDialog() == null)
							{
								((MainActivity) callerContext)
										.ResetNoConnectionDialog();
							}
							((MainActivity) callerContext)
									.GetNoConnectionDialog().show();
						}

					});
				}
				else if (!((MainActivity) callerContext)
						.IsReconnectInProcess()
						&& RenbeViaVisibilityHelper.isActivityVisible())
				{
					((MainActivity) callerContext).SetReconnectInProcess(true);
					((MainActivity) callerContext).ReconnectServer();
				}
			}
		}
	}

	/**
	 * Same checks and error handling as SendStringMessage, with two differences: the retries test
	 * comes before the screen check, and a null message is ignored. The lead byte is 0xFF, the
	 * marker the reader here treats as binary.
	 */
	public void SendByteMessage(byte[] message, int retries)
	{
		if (3 == retries)
		{
			return;
		}

		if (!Utils.IsScreenOn(callerContext))
		{
			((MainActivity) callerContext).StopServerActivities(false);
			((MainActivity) callerContext).SetUserLogged(false);
			((MainActivity) callerContext).StopMainActivities();
		}
		else if (!Utils.HaveNetworkConnection(callerContext)
				&& ((((MainActivity) callerContext).GetNoConnectionDialog() == null)
						|| (!((MainActivity) callerContext).GetNoConnectionDialog()
								.isShowing())))
		{
			handle.post(new Runnable()
			{

				public void run()
				{
					if (((MainActivity) callerContext)
							.GetNoConnectionDialog() == null)
					{
						((MainActivity) callerContext)
								.ResetNoConnectionDialog();
					}
					((MainActivity) callerContext).GetNoConnectionDialog()
							.show();
				}

			});
		}
		else if (Utils.IsAirplaneModeOn(callerContext))
		{
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					callerContext);
			alertDialog
					.setTitle(
							((MainActivity) callerContext).getResources()
									.getString(R.string.alert_title))
					.setMessage(
							((MainActivity) callerContext)
									.getResources().getString(
											R.string.dialogue_message_airplane_on))
					.setPositiveButton(
							((MainActivity) callerContext)
									.getResources().getString(
											R.string.dialogue_button_ok),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
									((MainActivity) callerContext).GetPrefs()
									.SetAirplaneDialogDisplayed(0);
									((MainActivity) callerContext).GetPrefs()
									.SaveSettings();
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							}).setCancelable(false);

			handle.post(new Runnable()
			{

				public void run()
				{
					if (((MainActivity) callerContext).GetPrefs()
							.IsAirplaneDialogDisplayed() == 0)
					{
						AlertDialog dialog = alertDialog.create();
						dialog.show();
						((MainActivity) callerContext).GetPrefs()
								.SetAirplaneDialogDisplayed(1);
						((MainActivity) callerContext).GetPrefs()
								.SaveSettings();
					}
				}
			});

		}
		else
		{
			try
			{
				if (socket != null && message != null)
				{
					byte[] headerAsByte = new byte[4];
					byte[] bytesToSend = new byte[message.length + 1];
					// 0xFF is the same byte the reader treats as the 255 binary marker. The
					// payload after it, such as the keep-alive, comes ready-built from the command
					// wrapper.
					headerAsByte[3] = (byte) 0xFF;

					bytesToSend[0] = headerAsByte[3];
					for (int i = 0; i < message.length; i++)
					{
						bytesToSend[i + 1] = message[i];
					}
					synchronized (out)
					{
						out.write(bytesToSend);
						out.flush();
					}

				}

			}
			catch (IOException e)
			{

				e.printStackTrace();
				if (!Utils.HaveNetworkConnection(callerContext)
						&& ((((MainActivity) callerContext).GetNoConnectionDialog() == null)
								|| (!((MainActivity) callerContext)
										.GetNoConnectionDialog().isShowing())))
				{

					handle.post(new Runnable()
					{

						public void run()
						{
							if (((MainActivity) callerContext)
									.GetNoConnectionDialog() == null)
							{
								((MainActivity) callerContext)
										.ResetNoConnectionDialog();
							}
							((MainActivity) callerContext)
									.GetNoConnectionDialog().show();
						}

					});
				}
				else if (!((MainActivity) callerContext)
						.IsReconnectInProcess()
						&& RenbeViaVisibilityHelper.isActivityVisible())
				{
					((MainActivity) callerContext).SetReconnectInProcess(true);
					((MainActivity) callerContext).ReconnectServer();
				}
			}
		}
	}

	/**
	 * Runs until shutdown, logout or stop. Each round sends one binary keep-alive if the server
	 * connection check passes, then waits 100 ticks of 100 ms. Checking stopKeepAlive every tick
	 * means a stop takes effect within about 100 ms instead of after the full 10 s.
	 */
	public void KeepServerConnectionAlive()
	{
		while ((GetKeepRunning()) && (((MainActivity) callerContext).IsUserLogged()) && (!stopKeepAlive))
		{

			// The conditions are checked again here because logout or stop may have happened
			// during the last wait.
			if ((Utils.CheckServerConnection(((MainActivity) callerContext).GetServerController()))
					&& (((MainActivity) callerContext).IsUserLogged()) && (!stopKeepAlive))
			{
				RenbeViaCommandWrapper cmd = new RenbeViaCommandWrapper();
				SendByteMessage(cmd.CreateKeepAliveBinaryCommand(), 0);
			}

			// 100 x 100 ms gives about 10 seconds between keep-alives, less the time spent
			// sending.
			for (int i = 0; i < 100; i++)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				if (stopKeepAlive)
				{
					break;
				}
			}

		}
		if (GetKeepRunning() && !((MainActivity) callerContext).IsUserLogged())
		{
		}
	}

	/**
	 * A path starting with "/" is decoded from the file. Any other string is used as a key into
	 * MainActivity.samples to find a resource. The first pass reads only the bounds, so no pixel
	 * memory is used. That sets the sample size, and the second pass decodes for real. EXIF 90,
	 * 180 and 270 rotations are then applied; other orientation values leave the bitmap as
	 * decoded.
	 */
	private Bitmap DecodeSampledBitmapForZoom(String fileAbsolutePath)
	{
		Bitmap bitmapToSend = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		if (fileAbsolutePath.startsWith("/"))
		{
			BitmapFactory.decodeFile(fileAbsolutePath, options);
		}
		else
		{
			BitmapFactory.decodeResource(
					((MainActivity) callerContext).getResources(),
					((MainActivity) callerContext).samples
							.get(fileAbsolutePath), options);
		}
		// The height limit is scaled by the aspect ratio. A 4000x3000 image gives 1.333 x 2048,
		// which is 2730 after the int cast.
		float percentageX = (float) options.outWidth / (float) options.outHeight;
		float maxsize = percentageX * MAX_ZOOM_PICTURE_SIZE;
		options.inSampleSize = calculateInSampleSize(options, (int) maxsize);

		// Turning bounds-only mode off is what makes the second decode return a bitmap.
		options.inJustDecodeBounds = false;
		if (fileAbsolutePath.startsWith("/"))
		{
			bitmapToSend = BitmapFactory.decodeFile(fileAbsolutePath, options);

			// Starts as undefined, so when the EXIF read fails with IOException no rotation is
			// applied.
			int orientation = ExifInterface.ORIENTATION_UNDEFINED;
			File file = new File(fileAbsolutePath);
			ExifInterface exif;
			try
			{
				exif = new ExifInterface(file.getAbsolutePath());
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(180);
				// createBitmap with a rotation matrix returns a new bitmap. For 90 and 270 its
				// width and height are swapped compared with the decoded one.
				bitmapToSend = Bitmap.createBitmap(bitmapToSend, 0, 0, bitmapToSend.getWidth(),
						bitmapToSend.getHeight(), matrix, true);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				bitmapToSend = Bitmap.createBitmap(bitmapToSend, 0, 0, bitmapToSend.getWidth(),
						bitmapToSend.getHeight(), matrix, true);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(270);
				bitmapToSend = Bitmap.createBitmap(bitmapToSend, 0, 0, bitmapToSend.getWidth(),
						bitmapToSend.getHeight(), matrix, true);
			}

		}
		else
		{
			// Resource branch. The sample key is also passed to ExifInterface as a file path. When
			// it names no readable file, the IOException is caught, orientation stays undefined,
			// and the bitmap is returned unrotated.
			bitmapToSend = BitmapFactory.decodeResource(
					((MainActivity) callerContext).getResources(),
					((MainActivity) callerContext).samples
							.get(fileAbsolutePath), options);

			File file = new File(fileAbsolutePath);
			int orientation = ExifInterface.ORIENTATION_UNDEFINED;
			ExifInterface exif;
			try
			{
				exif = new ExifInterface(file.getAbsolutePath());
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			int width = bitmapToSend.getWidth();
			int height = bitmapToSend.getHeight();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(180);
				bitmapToSend = Bitmap.createBitmap(bitmapToSend, 0, 0, bitmapToSend.getWidth(),
						bitmapToSend.getHeight(), matrix, true);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				bitmapToSend = Bitmap.createBitmap(bitmapToSend, 0, 0, bitmapToSend.getWidth(),
						bitmapToSend.getHeight(), matrix, true);
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(270);
				bitmapToSend = Bitmap.createBitmap(bitmapToSend, 0, 0, bitmapToSend.getWidth(),
						bitmapToSend.getHeight(), matrix, true);
			}

		}
		return bitmapToSend;
	}

	/**
	 * Stays 1 unless either side is over 2048; otherwise it doubles while the image is still too
	 * large. Trace for 4000x3000 with reqSize 2730: 3000 > 2730 and 3000 > 2048, so it becomes 2.
	 * Then 1500 <= 2730 and 2000 <= 2048, so the loop ends at 2 and the decode is about 2000x1500.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqSize)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (width > MAX_ZOOM_PICTURE_SIZE || height > MAX_ZOOM_PICTURE_SIZE)
		{
			while ((height / inSampleSize > reqSize)
					|| (width / inSampleSize > MAX_ZOOM_PICTURE_SIZE))
			{
				// Inner test: the loop may go on only while the height is over 2048 or the width
				// is over reqSize; otherwise it breaks, even if the outer condition still holds.
				if ((height / inSampleSize > MAX_ZOOM_PICTURE_SIZE)
						|| (width / inSampleSize > reqSize))
				{
					inSampleSize *= 2;
				}
				else
				{
					break;
				}
			}
		}

		return inSampleSize;
	}

	/**
	 * Objects with a Command key are dispatched by name, case-insensitively. Each name has its own
	 * if, so only the matching branch runs. Objects without Command are told apart by substring
	 * tests on their JSON text: friend updates, channel entries, or status replies. A missing key
	 * or wrong type throws JSONException, which is printed and ends handling of that object.
	 */
	public void ParseStringCommandReceived(JSONObject cmd)
	{
		parseStringThreadIsRunning = true;
		try
		{
			if (cmd.has("Command"))
			{
				if ("ShowStart".equalsIgnoreCase(cmd.getString("Command")))
				{
				}
				// Clears the picture permission and session flag only when the sender is in the
				// server showing list.
				if ("ShowStop".equalsIgnoreCase(cmd.getString("Command")))
				{
					if (((MainActivity) callerContext).GetServerShowingParticipantsList().ContainsParticipantById(cmd.getString("UserID")))
					{
						((MainActivity) callerContext).SetShowPicturePermission(false);
						((MainActivity) callerContext).SetIsInSessionFlag(false);
					}
				}
				// The sender name is looked up in server online, then Bonjour online, then server
				// showing. Failing that, the local name is used if the ID is the local user's,
				// otherwise "Anonymous". The message is flagged true when it comes from the user
				// being watched.
				if ("Chat".equalsIgnoreCase(cmd.getString("Command")))
				{
					String chatMessage = null;
					String userName = null;
					String userId = cmd.getString("UserID");
					String message = cmd.getString("Message");
					if (userId != null)
					{
						int index = ((MainActivity) callerContext).GetServerOnlineParticipantsList().HasParticipantById(userId);
						if (index != -1)
						{
							userName = ((MainActivity) callerContext).GetServerOnlineParticipantsList().GetParticipant(index).GetUserName();
						}
						else
						{
							index = ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().HasParticipantById(userId);
							if (index != -1)
							{
								userName = ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().GetParticipant(index).GetUserName();
							}
							else
							{
								index = ((MainActivity) callerContext).GetServerShowingParticipantsList().HasParticipantById(userId);
								if (index != -1)
								{
									userName = ((MainActivity) callerContext).GetServerShowingParticipantsList().GetParticipant(index).GetUserName();
								}
							}
						}

					}

					if (userName != null && !userName.isEmpty())
					{
						chatMessage = userName + ": " + message;
					}
					else if (userId.equals(((MainActivity) callerContext).GetPrefs().GetLocalUserID()))
					{
						chatMessage = ((MainActivity) callerContext).GetPrefs().GetLocalUserName() + ": " + message;
					}
					else
					{
						chatMessage = "Anonymous: " + message;
					}
					if (((MainActivity) callerContext).GetPrefs().GetWatchFromIDValue().equalsIgnoreCase(userId))
					{
						MessageClass mc = new MessageClass(chatMessage, true);
						((MainActivity) callerContext).GetMessagesList().add(mc);
					}
					else
					{
						MessageClass mc = new MessageClass(chatMessage, false);
						((MainActivity) callerContext).GetMessagesList().add(mc);
					}
					((MainActivity) callerContext).SetIsChatMessageReceived(true);
					// A chat whose text contains the like-picture resource string also marks the
					// send-pictures session window as not shown.
					if (message.contains(callerContext.getResources().getString(
							R.string.like_picture_message)))
					{
						((MainActivity) callerContext).GetSendPicturesController()
								.SetIsSessionWindowShown(false);
					}
				}

				// Buffer selects the slot that later picture data goes to, and that slot's file is
				// deleted first. Buffer values other than 0, 1 and 2 still set the slot but delete
				// no file.
				if ("Update".equalsIgnoreCase(cmd.getString("Command")))
				{
					((MainActivity) callerContext).SetCurrentlyWritingToSlot(cmd.getInt("Buffer"));
					switch (((MainActivity) callerContext).GetCurrentlyWritingToSlot())
					{
					case 0:// SLOT1
					{
						((MainActivity) callerContext).GetSlot1().delete();
					}
						break;
					case 1:// SLOT2
					{
						((MainActivity) callerContext).GetSlot2().delete();
					}
						break;
					case 2:// SLOT3
					{
						((MainActivity) callerContext).GetSlot3().delete();
					}
						break;
					}
				}
				// Picture permission is withdrawn until the new picture arrives, and the automatic
				// watch latch is reset. The slot and displaying user are recorded, and the buffer
				// is requested over the picture connection when it is up.
				if ("Display".equalsIgnoreCase(cmd.getString("Command")))
				{
					((MainActivity) callerContext).SetShowPicturePermission(false);
					hasSentAutomaticWatchRequest = false;

					((MainActivity) callerContext).SetCurrentSlot(cmd.getInt("Buffer"));
					((MainActivity) callerContext).SetDisplayingUserInfo(cmd.getString("UserID"));

					if (Utils.CheckPictureConnection(((MainActivity) callerContext).GetPictureController()))
					{
						RenbeViaCommandWrapper cmdToSend = new RenbeViaCommandWrapper();
						cmdToSend.CreateGetBufferCommandJSONBody(((MainActivity) callerContext).GetPrefs()
								.GetLocalUserID(), cmd.getString("UserID"), cmd.getInt("Buffer"));
						((MainActivity) callerContext).GetPictureController().SendStringMessage(
								cmdToSend.PrepareTextCommand(), 0);
					}
				}
				// A remote user asks to watch the local show. The request is handled only when the
				// sender is in the server online list. Blocked senders are refused at once, and
				// type-1 senders are also blocked. If GetMovedInShowMode is greater than the
				// sender's appeared-on time, access is granted without asking; otherwise a yes/no
				// dialog decides.
				if ("WatchStart".equalsIgnoreCase(cmd.getString("Command")))
				{
					final Participant participantToAddToWatchers;
					Participant participant = null;
					if (((MainActivity) callerContext).GetServerOnlineParticipantsList().ContainsParticipantById(cmd.getString("UserID")))
					{
						participant = ((MainActivity) callerContext)
								.GetServerOnlineParticipantsList().GetParticipant(
										((MainActivity) callerContext)
												.GetServerOnlineParticipantsList().HasParticipantById(
														cmd.getString("UserID")));
					}
					if (participant == null)
					{
						return;
					}

					participantToAddToWatchers = participant;

					if (Utils.CheckParticipantIsBlocked(participantToAddToWatchers,
							callerContext))
					{
						// The refusal is sent only while the server connection is up and the user
						// is logged in. In every case the method returns, so a blocked sender
						// never reaches the grant paths.
						if ((Utils.CheckServerConnection(((MainActivity) callerContext)
								.GetServerController()))
								&& (((MainActivity) callerContext).IsUserLogged()))
						{
							RenbeViaCommandWrapper disallowWatchCmd = new RenbeViaCommandWrapper();
							disallowWatchCmd
									.CreateDisallowWatchCommandJSONBody(((MainActivity) callerContext)
											.GetPrefs().GetLocalUserID(), participantToAddToWatchers
											.GetUserId());
							((MainActivity) callerContext).SetCommandOnMain(disallowWatchCmd);
							((MainActivity) callerContext).GetServerController().SendStringMessage(
									disallowWatchCmd.PrepareTextCommand(), 0);
							((MainActivity) callerContext).GetCommandOnMain().SetSent(true);

							if (1 == participantToAddToWatchers.GetUserType())
							{
								RenbeViaCommandWrapper blockCmd = new RenbeViaCommandWrapper();
								blockCmd
										.CreateBlockCommandJSONBody(((MainActivity) callerContext)
												.GetPrefs().GetLocalUserID(), participantToAddToWatchers
												.GetUserId());
								((MainActivity) callerContext).GetServerController().SendStringMessage(
										blockCmd.PrepareTextCommand(), 0);
							}
						}
						return;
					}
					if (((MainActivity) callerContext).GetPrefs().GetMovedInShowMode() > participantToAddToWatchers
							.GetAppearedOn())
					{
						// The allow and display commands are sent on a new thread, off the thread
						// running this parse. The display command tells the new watcher which slot
						// is current.
						new Thread(new Runnable()
						{
							public void run()
							{
								if ((Utils.CheckServerConnection(((MainActivity) callerContext)
										.GetServerController()))
										&& (((MainActivity) callerContext).IsUserLogged()))
								{

									watchingServerParticipants.AddParticipant(participantToAddToWatchers);

									RenbeViaCommandWrapper allowWatchCmd = new RenbeViaCommandWrapper();
									allowWatchCmd
											.CreateAllowWatchCommandJSONBody(((MainActivity) callerContext)
													.GetPrefs().GetLocalUserID(),
													participantToAddToWatchers.GetUserId());
									((MainActivity) callerContext).SetCommandOnMain(allowWatchCmd);
									((MainActivity) callerContext)
											.GetServerController()
											.SendStringMessage(allowWatchCmd.PrepareTextCommand(),
													0);
									((MainActivity) callerContext).GetCommandOnMain().SetSent(true);

									RenbeViaCommandWrapper cmd = new RenbeViaCommandWrapper();
									cmd.CreateDisplayCommandJSONBody(((MainActivity) callerContext)
											.GetCurrentSlot(), ((MainActivity) callerContext)
											.GetPrefs().GetLocalUserID());
									((MainActivity) callerContext).SetCommandOnMain(cmd);
									((MainActivity) callerContext).GetServerController()
											.SendStringMessage(cmd.PrepareTextCommand(),
													0);
									((MainActivity) callerContext).GetCommandOnMain().SetSent(true);
									joinedCnt++;
								}
							}

						}).start();
						return;
					}
					else
					{
						// Dialogs must run on the handler's thread. Names longer than 25
						// characters are cut to 25 plus "...", so a 30-character name shows its
						// first 25 characters.
						handle.post(new Runnable()
						{
							public void run()
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);

								String name = participantToAddToWatchers.GetUserName();
								int length = name.length();
								if (length > 25)
								{
									name = name.substring(0, 25) + "...";
								}
								builder.setMessage(
										name
												+ " "
												+ callerContext
														.getResources()
														.getString(
																R.string.dialogue_message_user_requests_watch))
										.setTitle(
												callerContext.getResources().getString(
														R.string.dialogue_caption_question))
										.setIcon(android.R.drawable.ic_menu_info_details)
										.setCancelable(false)
										.setPositiveButton(
												callerContext
														.getResources()
														.getString(R.string.dialogue_button_yes),
												new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int id)
													{
														new Thread(new Runnable()
														{

															// Yes: allows the watcher unless the sender is
															// already in the showing list. It then always drops
															// the pending-dialog ID and counts a join.
															public void run()
															{
																if ((Utils
																		.CheckServerConnection(((MainActivity) callerContext)
																				.GetServerController()))
																		&& (((MainActivity) callerContext)
																				.IsUserLogged())
																		&& (!((MainActivity) callerContext)
																				.GetServerShowingParticipantsList()
																				.ContainsParticipantById(
																						participantToAddToWatchers
																								.GetUserId())))
																{
																	watchingServerParticipants
																			.AddParticipant(participantToAddToWatchers);

																	RenbeViaCommandWrapper allowWatchCmd = new RenbeViaCommandWrapper();
																	allowWatchCmd
																			.CreateAllowWatchCommandJSONBody(
																					((MainActivity) callerContext)
																							.GetPrefs()
																							.GetLocalUserID(),
																					participantToAddToWatchers
																							.GetUserId());
																	((MainActivity) callerContext)
																			.SetCommandOnMain(allowWatchCmd);
																	((MainActivity) callerContext)
																			.GetServerController()
																			.SendStringMessage(
																					allowWatchCmd
																							.PrepareTextCommand(),
																					0);
																	((MainActivity) callerContext)
																			.GetCommandOnMain().SetSent(true);

																	RenbeViaCommandWrapper displayCmd = new RenbeViaCommandWrapper();
																	displayCmd.CreateDisplayCommandJSONBody(
																			((MainActivity) callerContext)
																					.GetCurrentSlot(),
																			((MainActivity) callerContext)
																					.GetPrefs()
																					.GetLocalUserID());
																	((MainActivity) callerContext)
																			.SetCommandOnMain(displayCmd);
																	((MainActivity) callerContext)
																			.GetServerController()
																			.SendStringMessage(
																					displayCmd
																							.PrepareTextCommand(),
																					0);
																	((MainActivity) callerContext)
																			.GetCommandOnMain().SetSent(true);

																}
																displayedGrantRequests
																		.remove(participantToAddToWatchers
																				.GetUserId());
																joinedCnt++;
															}

														}).start();

													}
												})
										.setNegativeButton(
												callerContext
														.getResources()
														.getString(R.string.dialogue_button_no),
												new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int id)
													{
														new Thread(new Runnable()
														{
															// No: sends a disallow, plus a block for type-1
															// users. If the sender is still online, it is marked
															// blocked with value 255, given the grey avatar,
															// re-added to refresh its entry, and its ID goes on
															// the blocked geo list. Later FriendInfo updates for
															// that ID are then treated as blocked.
															public void run()
															{
																if ((Utils
																		.CheckServerConnection(((MainActivity) callerContext)
																				.GetServerController()))
																		&& (((MainActivity) callerContext)
																				.IsUserLogged()))
																{
																	RenbeViaCommandWrapper cmd = new RenbeViaCommandWrapper();
																	cmd.CreateDisallowWatchCommandJSONBody(
																			((MainActivity) callerContext)
																					.GetPrefs()
																					.GetLocalUserID(),
																			participantToAddToWatchers
																					.GetUserId());
																	((MainActivity) callerContext)
																			.SetCommandOnMain(cmd);
																	((MainActivity) callerContext)
																			.GetServerController()
																			.SendStringMessage(
																					cmd.PrepareTextCommand(),
																					0);
																	((MainActivity) callerContext)
																			.GetCommandOnMain().SetSent(true);
																	if (1 == participantToAddToWatchers
																			.GetUserType())
																	{
																		RenbeViaCommandWrapper blockCmd = new RenbeViaCommandWrapper();
																		blockCmd.CreateBlockCommandJSONBody(
																				((MainActivity) callerContext)
																						.GetPrefs()
																						.GetLocalUserID(),
																				participantToAddToWatchers
																						.GetUserId());
																		((MainActivity) callerContext)
																				.SetCommandOnMain(blockCmd);
																		((MainActivity) callerContext)
																				.GetServerController()
																				.SendStringMessage(
																						blockCmd
																								.PrepareTextCommand(),
																						0);
																		((MainActivity) callerContext)
																				.GetCommandOnMain().SetSent(
																						true);
																	}

																}
																if (((MainActivity) callerContext)
																		.GetServerOnlineParticipantsList()
																		.ContainsParticipantById(
																				participantToAddToWatchers
																						.GetUserId()))
																{
																	participantToAddToWatchers.SetBlockedStatus(255);
																	participantToAddToWatchers.SetAvatar(BitmapFactory.decodeResource(
																			callerContext.getResources(),
																			R.drawable.grey_person));
																	((MainActivity) callerContext)
																			.GetServerOnlineParticipantsList()
																			.RemoveParticipant(participantToAddToWatchers);
																	((MainActivity) callerContext)
																			.GetServerOnlineParticipantsList()
																			.AddParticipant(participantToAddToWatchers);
																	((MainActivity) callerContext)
																			.GetBlockedGeoUsersList().add(
																					participantToAddToWatchers.GetUserId());
																	displayedGrantRequests
																			.remove(participantToAddToWatchers
																					.GetUserId());
																}
															}
														}).start();

													}
												});
								AlertDialog alert = builder.create();
								alert.show();
								// The ID is recorded only after the dialog is shown. The yes and
								// no handlers remove it again.
								displayedGrantRequests.add(participantToAddToWatchers.GetUserId());

							}
						});
					}
				}
				// leftCnt counts every WatchStop. The lookup inside does not depend on i, so each
				// pass repeats the same check. The sender is removed from the watchers only when
				// it is in the server online list and the watcher list is not empty.
				if ("WatchStop".equalsIgnoreCase(cmd.getString("Command")))
				{
					leftCnt++;
					for (int i = 0; i < watchingServerParticipants.GetListLength(); i++)
					{
						Participant p = null;
						int pos = ((MainActivity) callerContext)
								.GetServerOnlineParticipantsList().HasParticipantById(
										cmd.getString("UserID"));

						if (-1 != pos)
						{
							p = ((MainActivity) callerContext).GetServerOnlineParticipantsList()
									.GetParticipant(pos);
						}
						if (p == null)
						{
							continue;
						}
						String userWhoStoppedWatching = p.GetUserId();
						if (userWhoStoppedWatching.equals(cmd.getString("UserID")))
						{
							watchingServerParticipants.RemoveParticipant(p);
							break;
						}
					}
				}
				// The remote user UserID grants the local user access to watch. The watch-from ID
				// is saved, a watching notice is shown, and a chat announcing the start is sent on
				// a background thread. With non-empty Host and URL, the picture connection to Host
				// is opened and the watcher is registered with URL.
				if ("AccessGranted".equalsIgnoreCase(cmd.getString("Command")))
				{
					((MainActivity) callerContext).SetWatchingRight(true);
					((MainActivity) callerContext).GetPrefs().SetWatchFromIDValue(
							cmd.getString("UserID"));
					((MainActivity) callerContext).GetPrefs().SaveSettings();
					new Thread(new Runnable()
					{

						public void run()
						{
							// UI work is posted to the handler. The chat command is sent from the
							// background thread itself.
							handle.post(new Runnable()
							{
								public void run()
								{
									if (((MainActivity) callerContext).GetViewPictureController() == null)
									{
										((MainActivity) callerContext)
												.SetViewPictureController(ViewPictureController.show(
														callerContext,
														callerContext
																.getResources()
																.getString(
																		R.string.dialogue_caption_watching),
														0, 0, 0, 0, 0, ""));
									}
									String message = ((MainActivity) callerContext).GetPrefs()
											.GetLocalUserName()
											+ ":"
											+ callerContext.getResources()
													.getString(R.string.start_watching_session);
									MessageClass mc = new MessageClass(message, false);
									((MainActivity) callerContext).GetMessagesList().add(mc);
									((MainActivity) callerContext).SetIsChatMessageReceived(true);
								}
							});

							RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
							command.CreateChatCommandJSONBody(((MainActivity) callerContext)
									.GetPrefs().GetLocalUserID(), callerContext.getResources()
									.getString(R.string.start_watching_session));
							((MainActivity) callerContext).SetCommandOnMain(command);
							((MainActivity) callerContext).GetServerController()
									.SendStringMessage(command.PrepareTextCommand(),
											0);
							((MainActivity) callerContext).GetCommandOnMain().SetSent(true);
						}

					}).start();
					if (cmd.getString("Host").length() > 0 && cmd.getString("URL").length() > 0)
					{

						((MainActivity) callerContext).SetViewingMode(true);
						if (((MainActivity) callerContext)
								.GetWatchRequestsSent()
								.contains(
										((MainActivity) callerContext).GetPrefs().GetWatchFromIDValue()))
						{
							((MainActivity) callerContext).GetWatchRequestsSent().remove(
									((MainActivity) callerContext).GetPrefs().GetWatchFromIDValue());
						}
						// Host holds "ip:port" and is split at the first colon, so "h:6000" gives
						// ip "h" and port 6000. The picture connection starts on the handler's
						// thread.
						String ip = cmd.getString("Host").substring(0,
								cmd.getString("Host").indexOf(":"));
						final int port = Integer.parseInt(cmd.getString("Host").substring(
								cmd.getString("Host").indexOf(":") + 1));
						handle.post(new Runnable()
						{
							public void run()
							{

								((MainActivity) callerContext).InitPictureControllerConnection(ip,
										port);
							}

						});
						// Polls the picture connection at most three times, 50 ms apart, so it
						// waits about 150 ms in all. If the connection is still not up, the
						// register-watcher command is not sent.
						int retryCnt = 0;
						while (!Utils.CheckPictureConnection(((MainActivity) callerContext)
								.GetPictureController()))
						{
							if (3 == retryCnt)
							{
								break;
							}
							Thread.sleep(50);
							retryCnt++;
						}

						if (Utils.CheckPictureConnection(((MainActivity) callerContext)
								.GetPictureController()))
						{
							RenbeViaCommandWrapper cmdToSend = new RenbeViaCommandWrapper();
							cmdToSend.CreateRegisterWatcherCommandJSONBody(((MainActivity) callerContext)
									.GetPrefs().GetLocalUserID(), cmd.getString("UserID"),
									cmd.getString("URL"));
							((MainActivity) callerContext).GetPictureController().SendStringMessage(
									cmdToSend.PrepareTextCommand(), 0);
						}
					}
				}
				// The sender is looked up in the server showing list. If nothing is found, the
				// command is ignored. Otherwise the pending request, watch right and watch-from ID
				// are cleared, and the viewer shows message 1. A Status of 33 about FriendID
				// repeats the clearing and ends the method.
				if ("AccessDenied".equalsIgnoreCase(cmd.getString("Command")))
				{
					Participant p = ((MainActivity) callerContext)
							.GetServerShowingParticipantsList().GetParticipant(
									((MainActivity) callerContext)
											.GetServerShowingParticipantsList()
											.HasParticipantById(cmd.getString("UserID")));
					if (p == null)
					{
						return;
					}

					if (((MainActivity) callerContext).GetWatchRequestsSent().contains(p.GetUserId()))
					{
						((MainActivity) callerContext).GetWatchRequestsSent().remove(p.GetUserId());
					}
					((MainActivity) callerContext).SetWatchingRight(false);
					((MainActivity) callerContext).GetPrefs().SetWatchFromIDValue("");
					((MainActivity) callerContext).GetPrefs().SaveSettings();

					new Thread(new Runnable()
					{
						public void run()
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									if (((MainActivity) callerContext).GetViewPictureController() == null)
									{
										((MainActivity) callerContext)
												.SetViewPictureController(ViewPictureController.show(
														callerContext,
														callerContext
																.getResources()
																.getString(
																		R.string.dialogue_caption_watching),
														0, 0, 0, 1, 0, ""));
									}
									else
									{
										((MainActivity) callerContext).GetViewPictureController()
												.SetMessageToShow(1);
									}

								}
							});

						}
					}).start();

					// This is a substring test on the whole JSON text, so any key or value
					// containing "Status" passes it.
					if (cmd.toString().contains("Status"))
					{
						if (33 == cmd.getInt("Status"))
						{
							Participant p1 = ((MainActivity) callerContext)
									.GetServerShowingParticipantsList().GetParticipant(
											((MainActivity) callerContext)
													.GetServerShowingParticipantsList()
													.HasParticipantById(cmd.getString("FriendID")));

							if (p1 == null)
							{
								return;
							}

							if ((((MainActivity) callerContext).GetWatchRequestsSent().contains(
									p.GetUserId()))
									&& (33 == p1.GetStatus()))
							{
								((MainActivity) callerContext).SetWatchingRight(false);
								((MainActivity) callerContext).GetPrefs().SetWatchFromIDValue("");
								((MainActivity) callerContext).GetPrefs().SaveSettings();

								new Thread(new Runnable()
								{
									public void run()
									{
										handle.post(new Runnable()
										{
											public void run()
											{
												if (((MainActivity) callerContext)
														.GetViewPictureController() == null)
												{
													((MainActivity) callerContext)
															.SetViewPictureController(ViewPictureController
																	.show(callerContext, callerContext
																			.getResources()
																			.getString(
																					R.string.dialogue_caption_watching),
																			0, 0, 0, 1, 0, ""));
												}
												else
												{
													((MainActivity) callerContext)
															.GetViewPictureController()
															.SetMessageToShow(1);
												}

											}
										});

									}
								}).start();
								((MainActivity) callerContext).GetWatchRequestsSent().remove(
										p.GetUserId());
								return;
							}
						}
					}

				}
			}
			else
			{

				// A friend update, recognised by FriendID and FriendName in its text. A fresh
				// Participant is built from the fields. For type 0 the blocked state comes from
				// the local blocked geo list (255 or 0); for other types it comes from Blocked.
				// Status 0 removes the participant, while 10 and 33 place it in the online or
				// showing lists.
				if (cmd.toString().contains("FriendID")
						&& cmd.toString().contains("FriendName"))
				{
					Participant participant = new Participant();
					if (cmd.getInt("Type") == 0)
					{
						if (((MainActivity) callerContext).GetBlockedGeoUsersList().contains(
								cmd.getString("FriendID")))
						{
							participant.SetBlockedStatus(255);
						}
						else
						{
							participant.SetBlockedStatus(0);
						}
					}
					else
					{
						participant.SetBlockedStatus(cmd.getInt("Blocked"));
					}

					// The appeared-on time is what the WatchStart branch compares with
					// GetMovedInShowMode.
					participant.SetAppearedOn(System.currentTimeMillis());
					participant.SetStatus(cmd.getInt("Status"));
					participant.SetUserId(cmd.getString("FriendID"));
					// The name is encoded with the default charset and decoded as UTF-8. On
					// Android the default charset is UTF-8, so the round trip gives an equal
					// string.
					participant.SetUserName(new String(cmd.getString("FriendName").getBytes(),
							"UTF-8"));
					participant.SetUserType(cmd.getInt("Type"));

					// Type-1 users are added to the all-participants list only once, checked by
					// ID.
					if ((1 == cmd.getInt("Type"))
							&& (-1 == ((MainActivity) callerContext)
									.GetAllParticipantsList().HasParticipantById(participant
											.GetUserId())))
					{
						((MainActivity) callerContext).GetAllParticipantsList().AddParticipant(
								participant);
					}

					// Any non-zero status takes the user out of the pending and pending-to-notify
					// lists.
					if (participant.GetStatus() != 0)
					{
						((MainActivity) (callerContext)).GetServerPendingParticipantsList()
								.RemoveParticipant(participant);
						((MainActivity) (callerContext))
								.GetPendingToNotifyParticipantsList().RemoveParticipant(
										participant);
					}

					// Blocked users, and anyone on the blocked geo list, lose any watching right
					// and are removed from both lists with the grey avatar. They are re-added by
					// status only when the display rule allows and they are not already queued.
					// Showing users get the camera avatar.
					if (((255 == participant.GetBlockedStatus()) && (10 == participant
							.GetStatus()))
							|| (((MainActivity) callerContext).GetBlockedGeoUsersList()
									.contains(participant.GetUserId())))
					{
						((MainActivity) callerContext).SetWatchingRight(false);

						((MainActivity) callerContext).GetServerOnlineParticipantsList()
								.RemoveParticipant(participant);
						((MainActivity) callerContext).GetServerShowingParticipantsList()
								.RemoveParticipant(participant);

						participant.SetAvatar(BitmapFactory.decodeResource(
								callerContext.getResources(), R.drawable.grey_person));

						// Display rule used throughout: type 0 shows only when the DisplayGeoUsers
						// preference is 1, type 1 always shows, and any other type is never added
						// by these branches.
						if ((((1 == ((MainActivity) callerContext).GetPrefs()
								.GetDisplayGeoUsers())) && (0 == participant.GetUserType()))
								|| (1 == participant.GetUserType()))
						{
							if (!(Utils.CheckParticipantIsAlreadyInQueues(participant,
									callerContext)))
							{
								if (33 == participant.GetStatus())
								{
									participant.SetAvatar(BitmapFactory.decodeResource(
											callerContext.getResources(),
											R.drawable.blue_person_with_camera));
									((MainActivity) callerContext)
											.GetServerShowingParticipantsList().AddParticipant(
													participant);
								}
								else if (10 == participant.GetStatus())
								{
									((MainActivity) callerContext)
											.GetServerOnlineParticipantsList().AddParticipant(
													participant);
								}
							}
						}
					}
					else if (participant.GetStatus() == 0)
					{
						((MainActivity) callerContext).GetServerOnlineParticipantsList()
								.RemoveParticipant(participant);
						((MainActivity) callerContext).GetServerShowingParticipantsList()
								.RemoveParticipant(participant);

						// When the user being viewed goes offline, picture permission and session
						// end and the picture connection is stopped.
						if (((MainActivity) callerContext).IsInViewingMode()
								&& participant.GetUserId().equalsIgnoreCase(
										((MainActivity) callerContext).GetPrefs()
												.GetWatchFromIDValue()))
						{
							((MainActivity) callerContext).SetShowPicturePermission(false);
							((MainActivity) callerContext).SetIsInSessionFlag(false);
							((MainActivity) callerContext).StopPictureControllerConnection();
						}

						// The loop body does not use i, so at most one removal happens and leftCnt
						// rises by at most one per update.
						for (int i = 0; i < watchingServerParticipants.GetListLength(); i++)
						{
							if (watchingServerParticipants.ContainsParticipantById(participant
									.GetUserId()))
							{
								watchingServerParticipants.RemoveParticipant(participant);
								leftCnt++;
								break;
							}
						}
					}
					else
					{
						// Non-zero, unblocked statuses. 10 moves the user to the online list and
						// ends any picture session with them. 33 moves them to the showing list
						// and may send an automatic watch request.
						switch (participant.GetStatus())
						{
						case 10: // online
							participant.SetAvatar(BitmapFactory.decodeResource(
									callerContext.getResources(), R.drawable.grey_person));
							if ((((1 == ((MainActivity) callerContext).GetPrefs()
									.GetDisplayGeoUsers())) && (0 == participant.GetUserType()))
									|| (1 == participant.GetUserType()))
							{
								if (!(Utils.CheckParticipantIsAlreadyInQueues(participant,
										callerContext)))
								{
									((MainActivity) callerContext)
											.GetServerOnlineParticipantsList().AddParticipant(
													participant);
								}
							}
							if (((MainActivity) callerContext).IsInViewingMode()
									&& participant.GetUserId().equalsIgnoreCase(
											((MainActivity) callerContext).GetPrefs()
													.GetWatchFromIDValue()))
							{
								((MainActivity) callerContext).SetShowPicturePermission(false);
								((MainActivity) callerContext).SetIsInSessionFlag(false);
							}
							break;

						case 33: // showing
							participant.SetAvatar(BitmapFactory.decodeResource(callerContext
									.getResources(), R.drawable.blue_person_with_camera));
							if ((((1 == ((MainActivity) callerContext).GetPrefs()
									.GetDisplayGeoUsers())) && (0 == participant.GetUserType()))
									|| (1 == participant.GetUserType()))
							{

								((MainActivity) callerContext).GetServerOnlineParticipantsList()
										.RemoveParticipant(participant);
								if (!(Utils.CheckParticipantIsAlreadyInQueues(participant,
										callerContext)))
								{
									((MainActivity) callerContext)
											.GetServerShowingParticipantsList()
											.AddParticipant(participant);
								}
							}

							// Sends one automatic WatchStart when a viewer is open, no automatic
							// request has gone out since the last Display, and the user is the
							// saved watch-from ID with no request already pending. The return
							// skips the list refresh below.
							if (((MainActivity) callerContext).GetViewPictureController() != null
									&& !hasSentAutomaticWatchRequest)
							{
								if (!((MainActivity) callerContext).GetWatchRequestsSent()
										.contains(participant.GetUserId())
										&& !"".equalsIgnoreCase(((MainActivity) callerContext)
												.GetPrefs().GetWatchFromIDValue())
										&& participant.GetUserId()
												.equalsIgnoreCase(
														((MainActivity) callerContext)
																.GetPrefs().GetWatchFromIDValue()))
								{
									if (!((MainActivity) callerContext).GetWatchRequestsSent()
											.contains(participant.GetUserId())
											&& Utils.CheckServerConnection(((MainActivity) callerContext)
													.GetServerController()))
									{
										RenbeViaCommandWrapper cmdToSend = new RenbeViaCommandWrapper();
										cmdToSend.CreateWatchStartCommandJSONBody(
												((MainActivity) callerContext).GetPrefs()
														.GetLocalUserID(), participant.GetUserId());
										((MainActivity) callerContext).GetServerController()
												.SendStringMessage(cmdToSend.PrepareTextCommand(),
														0);
										hasSentAutomaticWatchRequest = true;
										((MainActivity) callerContext).GetWatchRequestsSent()
												.add(participant.GetUserId());
										return;
									}
								}
							}

							break;
						}
					}
					// If the ID is already in the online list, the stored object is updated in
					// place and moved between lists by status. Moves are skipped when the matching
					// Bonjour list already has the user. Status is read again through getString
					// and parseInt, so a numeric 33 becomes "33" and then 33.
					if (((MainActivity) callerContext).GetServerOnlineParticipantsList()
							.ContainsParticipantById(cmd.getString("FriendID")))
					{
						participant = ((MainActivity) callerContext)
								.GetServerOnlineParticipantsList().GetParticipant(
										((MainActivity) callerContext)
												.GetServerOnlineParticipantsList()
												.HasParticipantById(cmd.getString("FriendID")));
						participant.SetUserName(new String(cmd.getString("FriendName")
								.getBytes(), "UTF-8"));
						participant.SetStatus(cmd.getInt("Status"));
						if (Integer.parseInt(cmd.getString("Status")) == 0)
						{
							((MainActivity) callerContext)
									.GetServerShowingParticipantsList().RemoveParticipant(
											participant);
						}
						else if (33 == Integer.parseInt(cmd.getString("Status")))
						{
							if (-1 == ((MainActivity) callerContext)
									.GetBonjourShowingParticipantsList().HasParticipantById(
											participant.GetUserId()))
							{
								((MainActivity) callerContext).GetServerOnlineParticipantsList()
										.RemoveParticipant(participant);
								participant.SetAvatar(BitmapFactory.decodeResource(
										callerContext.getResources(),
										R.drawable.blue_person_with_camera));
								if ((((1 == ((MainActivity) callerContext).GetPrefs()
										.GetDisplayGeoUsers())) && (0 == participant
										.GetUserType())) || (1 == participant.GetUserType()))
								{
									((MainActivity) callerContext)
											.GetServerShowingParticipantsList().AddParticipant(
													participant);
								}
							}
						}
						else if (10 == Integer.parseInt(cmd.getString("Status")))
						{
							if (-1 == ((MainActivity) callerContext)
									.GetBonjourOnlineParticipantsList().HasParticipantById(
											participant.GetUserId()))
							{
								((MainActivity) callerContext)
										.GetServerShowingParticipantsList().RemoveParticipant(
												participant);
								participant.SetAvatar(BitmapFactory.decodeResource(
										callerContext.getResources(),
										R.drawable.grey_person));
								if ((((1 == ((MainActivity) callerContext).GetPrefs()
										.GetDisplayGeoUsers())) && (0 == participant
										.GetUserType())) || (1 == participant.GetUserType()))
								{
									((MainActivity) callerContext)
											.GetServerOnlineParticipantsList().AddParticipant(
													participant);
								}
							}
						}
					}

					// Same refresh for an entry already in the server showing list.
					if (((MainActivity) callerContext).GetServerShowingParticipantsList()
							.ContainsParticipantById(cmd.getString("FriendID")))
					{
						participant = ((MainActivity) callerContext)
								.GetServerShowingParticipantsList().GetParticipant(
										((MainActivity) callerContext)
												.GetServerShowingParticipantsList()
												.HasParticipantById(cmd.getString("FriendID")));
						participant.SetUserName(new String(cmd.getString("FriendName")
								.getBytes(), "UTF-8"));
						participant.SetStatus(cmd.getInt("Status"));

						if (Integer.parseInt(cmd.getString("Status")) == 0)
						{
							((MainActivity) callerContext)
									.GetServerShowingParticipantsList().RemoveParticipant(
											participant);
						}
						else if (10 == Integer.parseInt(cmd.getString("Status")))
						{
							if (-1 == ((MainActivity) callerContext)
									.GetBonjourOnlineParticipantsList().HasParticipantById(
											participant.GetUserId()))
							{
								((MainActivity) callerContext)
										.GetServerShowingParticipantsList().RemoveParticipant(
												participant);
								participant.SetAvatar(BitmapFactory.decodeResource(
										callerContext.getResources(),
										R.drawable.grey_person));
								if ((((1 == ((MainActivity) callerContext).GetPrefs()
										.GetDisplayGeoUsers())) && (0 == participant
										.GetUserType())) || (1 == participant.GetUserType()))
								{
									((MainActivity) callerContext)
											.GetServerOnlineParticipantsList().AddParticipant(
													participant);
								}
							}
						}
						else if (33 == Integer.parseInt(cmd.getString("Status")))
						{
							if (-1 == ((MainActivity) callerContext)
									.GetServerShowingParticipantsList().HasParticipantById(
											participant.GetUserId()))
							{
								((MainActivity) callerContext).GetServerOnlineParticipantsList()
										.RemoveParticipant(participant);
								participant.SetAvatar(BitmapFactory.decodeResource(
										callerContext.getResources(),
										R.drawable.blue_person_with_camera));
								if ((((1 == ((MainActivity) callerContext).GetPrefs()
										.GetDisplayGeoUsers())) && (0 == participant
										.GetUserType())) || (1 == participant.GetUserType()))
								{
									((MainActivity) callerContext)
											.GetServerShowingParticipantsList().AddParticipant(
													participant);
								}
							}
						}
					}

				}
				// A channel entry, recognised by ChannelID and ChannelName. It becomes a type-2
				// participant with Directory as its host and the camera avatar, and is added to
				// the showing list unless already queued. Type 2 bypasses the display rule above.
				if (cmd.toString().contains("ChannelID")
						&& cmd.toString().contains("ChannelName"))
				{
					Participant channel = new Participant();
					channel.SetBlockedStatus(0);
					channel.SetAppearedOn(System.currentTimeMillis());
					channel.SetStatus(cmd.getInt("Status"));
					channel.SetUserId(cmd.getString("ChannelID"));
					channel.SetUserName(new String(cmd.getString("ChannelName").getBytes(),
							"UTF-8"));
					channel.SetHost(cmd.getString("Directory"));
					channel.SetUserType(2);
					channel.SetAvatar(BitmapFactory.decodeResource(
							callerContext.getResources(), R.drawable.blue_person_with_camera));
					
					if(!Utils.CheckParticipantIsAlreadyInQueues(channel, callerContext)){
						((MainActivity) callerContext).GetServerShowingParticipantsList()
									.AddParticipant(channel);
					}
					
				}
				// A status reply, meaning Status is present and FriendID is not. It marks the
				// command stored with SetCommandOnMain as executed with this status. A non-zero
				// code shows the matching notification; codes not listed are only recorded. Zero
				// means success.
				if (cmd.toString().contains("Status") && !cmd.toString().contains("FriendID"))
				{
					((MainActivity) callerContext).GetCommandOnMain().SetIsExecuted(true);
					((MainActivity) callerContext).GetCommandOnMain().SetCommandStatus(
							cmd.getInt("Status"));
					if (cmd.getInt("Status") != 0)
					{
						switch (cmd.getInt("Status"))
						{

						// Authentication failed: the server controller is dismissed on the UI
						// thread, while logout and clearing the stored mail happen here at once.
						case 1007:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									((MainActivity) callerContext).DismissServerController();
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_authentication_failed),
											callerContext);

								}

							});
							((MainActivity) callerContext).SetUserLogged(false);
							((MainActivity) callerContext).GetPrefs().SetLocalUserMail("");
							((MainActivity) callerContext).GetPrefs().SaveSettings();
						}
							break;
						case 1005:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_could_not_create_user),
											callerContext);
								}

							});
							((MainActivity) callerContext).SetUserLogged(false);
						}
							break;
						case 1009:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_remote_friends_unavailable),
											callerContext);
								}

							});
						}
							break;
						case 1011:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_could_not_send_invitation),
											callerContext);
								}

							});
						}
							break;
						// Sets the not-accepted flag on the UI thread before showing the error.
						case 1012:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									((MainActivity) callerContext)
											.SetInvitationNotAccepted(true);
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_could_not_accept_invitation),
											callerContext);
								}

							});

						}
							break;
						case 1013:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_could_not_block),
											callerContext);
								}

							});
						}
							break;
						case 1015:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_could_not_delete),
											callerContext);
								}

							});
						}
							break;
						// Sets the update-not-executed flag on the UI thread before showing the
						// error.
						case 1016:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									((MainActivity) callerContext).SetUpdateNotExecuted(true);
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_could_not_update),
											callerContext);
								}

							});
						}
							break;
						case 1017:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_could_not_enter_show),
											callerContext);
								}

							});
						}
							break;
						case 1018:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_could_not_enter_online),
											callerContext);
								}

							});
						}
							break;
						case 1024:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_friend_info_unavailable),
											callerContext);
								}

							});
						}
							break;
						case 1027:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_error_connect_to_host),
											callerContext);
								}

							});
						}
							break;
						case 1035:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_friend_info_unavailable),
											callerContext);
								}

							});
						}
							break;
						case 1037:
						{
							handle.post(new Runnable()
							{
								public void run()
								{
									Utils.ShowErrorNotification(
											callerContext
													.getResources()
													.getString(
															R.string.dialogue_message_error_getting_nearby_users),
											callerContext);
								}

							});
						}
							break;
						}
					}
					else
					{
						// Success: any picture-sent flag is cleared. A UserID logs the user in, a
						// UserPassword also stores and saves the credentials, and NumPictures sets
						// the channel picture count. Errors in NumPictures are ignored.
						if (((MainActivity) callerContext).HasPictureSent())
						{
							((MainActivity) callerContext).SetHasPictureSent(false);
						}
						if (cmd.toString().contains("UserID"))
						{
							((MainActivity) callerContext).GetPrefs().SetLocalUserID(
									cmd.getString("UserID"));
							((MainActivity) callerContext).SetUserLogged(true);
						}

						if (cmd.toString().contains("UserPassword"))
						{
							((MainActivity) callerContext).GetPrefs().SetLocalUserID(
									cmd.getString("UserID"));
							((MainActivity) callerContext).GetPrefs().SetLocalUserPass(
									cmd.getString("UserPassword"));
							((MainActivity) callerContext).GetPrefs().SaveSettings();
						}
						if (cmd.toString().contains("NumPictures"))
						{
							try
							{
								((MainActivity) callerContext).SetNumberOfPicturesInChannel(cmd
										.getInt("NumPictures"));
							}
							catch (Exception ex)
							{
							}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached only when no branch above returned early.
		parseStringThreadIsRunning = false;

	}

	public boolean isNewMessageReceived()
	{
		return isNewMessageReceived;
	}

	public void setNewMessageReceived(boolean isNewMessageReceived)
	{
		this.isNewMessageReceived = isNewMessageReceived;
	}

	/**
	 * Shows a progress dialog on the UI thread, reconnects in the background, resets the
	 * reconnect-dialog preference to 0 and saves it, then dismisses the dialog.
	 */
	public class ProgressTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * The dialog is built when the task is constructed, using callerContext.
		 */
		private ProgressDialog dialog = new ProgressDialog(callerContext);

		protected void onPreExecute()
		{
			dialog.setMessage(callerContext.getResources().getString(
					R.string.alert_progress_dialog));
			dialog.show();
		}

		protected void onPostExecute(final Boolean success)
		{
			// Dismisses only a dialog still showing, so a dialog closed some other way is not
			// dismissed again.
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}

		/**
		 * ReconnectServer runs on the AsyncTask worker thread. The result is always true and
		 * onPostExecute does not read it.
		 */
		protected Boolean doInBackground(final String... args)
		{
			((MainActivity) callerContext).ReconnectServer();
			((MainActivity) callerContext).GetPrefs().SetReconnectDialogDisplayed(0);
			((MainActivity) callerContext).GetPrefs().SaveSettings();
			return true;

		}

	}

}
