/*
 * Maintains one TCP connection to a peer, sends framed text or binary messages over it, and turns
 * incoming frames into queued JSON commands or appended slot files. StartThread launches
 * ClientThread, which connects, publishes the streams and socket, then starts a reader thread that
 * loops until the keep-running flag is cleared. A separate thread started through the Handler
 * drains the command queue in ParseStringCommandReceived and applies each command to the
 * MainActivity passed in as the context. Every frame starts with a marker byte, 0 for text and 255
 * for binary, and both directions use that framing.
 */
package com.renbevia.android.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.ui.ViewPictureController;
import com.renbevia.android.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context given to any constructor is cast to MainActivity on the worker threads, so it must
 * be a MainActivity instance.
 */
public class RenbeViaTCPClient extends RenbeViaTCPClientBase {
	/**
	 * Set by ClientThread before socket is assigned and used by both the reader thread and the
	 * send methods.
	 */
	DataInputStream in;
	DataOutputStream out;
	byte chRead;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs this client, so
	 * construction must happen on a thread that has one; posted dialogs run there.
	 */
	Handler handle = new Handler();
	private Context callerContext;
	/**
	 * FIFO queue filled by the reader thread and drained by the command thread, guarded by locking
	 * on the list itself.
	 */
	ArrayList<JSONObject> commandsReceived;
	/**
	 * Only cleared here, when a Display command arrives.
	 */
	boolean hasSentAutomaticWatchRequest = false;

	public RenbeViaTCPClient(Context context) {
		callerContext = context;
		commandsReceived = new ArrayList<JSONObject>();
	}

	public RenbeViaTCPClient(String serverIP, int serverPort, Context context) {
		super(serverIP, serverPort);
		callerContext = context;
		commandsReceived = new ArrayList<JSONObject>();
	}

	/**
	 * Splits at the first colon, so "somehost:5000" gives host "somehost" and port 5000; a string
	 * with no colon makes substring throw before super runs.
	 */
	public RenbeViaTCPClient(String serverIPPort, Context context) {
		super(serverIPPort.substring(0, serverIPPort.indexOf(":")),
				Integer.parseInt(serverIPPort.substring(serverIPPort
						.indexOf(":") + 1)));
		callerContext = context;
		commandsReceived = new ArrayList<JSONObject>();
	}

	public void AddCommandToList(JSONObject commandReceived) {
		synchronized (commandsReceived) {
			commandsReceived.add(commandReceived);
		}
	}

	/**
	 * Returns the oldest command and removes it, or null when the queue is empty, all under the
	 * same lock as AddCommandToList.
	 */
	public JSONObject GetNextCommandFromList() {
		synchronized (commandsReceived) {
			JSONObject retVal = null;
			if (0 < commandsReceived.size()) {
				retVal = commandsReceived.get(0);
				commandsReceived.remove(0);
			}
			return retVal;
		}
	}

	public void StartThread() {
		clientThread = new Thread(new ClientThread());
		// The flag is set before either worker starts, so their GetKeepRunning loops do not exit
		// on the first check.
		SetKeepRunning(true);
		clientThread.start();
		// The command thread is started from the Handler's thread, so it only begins once that
		// Looper processes the post.
		handle.post(new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						ParseStringCommandReceived();
					}
				}).start();
			}
		});
	}

	/**
	 * Stop client thread
	 * 
	 */
	public void StopThread() {
		try {
			// Clearing the flag first makes both loops exit at their next check, and closing the
			// streams and socket unblocks a reader waiting on a read.
			SetKeepRunning(false);
			if (clientThread != null) {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (socket != null) {
					socket.close();
				}
				// Waits at most 200 ms; ClientThread itself returns right after starting the
				// reader, so this does not wait for the reader thread.
				clientThread.join(200);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param commandToSend
	 *            text command to send
	 * @param retriesCount
	 * @return 0 : OK -1 Failed after retries, -4 Not connected
	 */
	public int SendStringMessage(String commandToSend, int retriesCount) {
		// Stays -4 when socket is null or when writing throws, so a closed connection also reports
		// not connected.
		int result = -4;

		// The method sends at most once; a caller that retries passes its attempt count, and a
		// count of 3 returns -1 without touching the socket.
		if (3 == retriesCount) {
			result = -1;
		} else {
			try {
				if (null != socket) {
					out.write(0);// string command
					out.write((commandToSend).getBytes());
					out.flush();
					result = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 
	 * @param commandToSend
	 *            binary command to send
	 * @param retriesCount
	 * @param testMessage
	 * @return 0 : OK -1 Failed after retries or nothing to send, -4 Not
	 *         connected
	 */
	public int SendByteMessage(byte[] commandToSend, int retriesCount,
			boolean testMessage) {
		// A null commandToSend on a live socket leaves this -1 and nothing is written.
		int result = -1;

		if (3 == retriesCount) {
			result = -1;
		} else {
			try {
				if (null == socket) {
					result = -4;
				} else {
					if (null != commandToSend) {
						out.write(255);// binary command
						out.write(commandToSend);
						out.flush();
						result = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any write failure, including on streams closed by StopThread, is reported as not
				// connected.
				result = -4;
			}
		}

		return result;
	}

	/**
	 * Handles the received JSON commands until the client is stopped.
	 */
	public void ParseStringCommandReceived() {
		// Polls every 500 ms while the queue is empty; the size check is not locked, but removal
		// goes through GetNextCommandFromList.
		while (GetKeepRunning()) {
			if (0 == commandsReceived.size()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} else {
				JSONObject commandToParse = GetNextCommandFromList();
				// Commands whose JSON text is shorter than 5 characters are dropped without
				// handling.
				if (5 <= commandToParse.toString().length()) {
					try {
						// HANDLE PICS CAST STRING COMMANDS HERE
						if (commandToParse.has("Command")) {
							// Each command name is tested separately; getString throws
							// JSONException for a missing key, which the outer catch reports
							// before moving to the next command.
							if ("ShowStop".equalsIgnoreCase(commandToParse
									.getString("Command"))) {
								// Only a ShowStop from a participant in the showing list ends the
								// session; other senders are ignored.
								if (((MainActivity) callerContext)
										.GetBonjourShowingParticipantsList()
										.ContainsParticipantById(
												commandToParse
														.getString("UserID"))) {
									((MainActivity) callerContext)
											.SetShowPicturePermission(false);
									((MainActivity) callerContext)
											.SetIsInSessionFlag(false);
								}
							}

							if ("Chat".equalsIgnoreCase(commandToParse
									.getString("Command"))) {

							}
							// Records which slot subsequent binary data blocks append to.
							if ("Update".equalsIgnoreCase(commandToParse
									.getString("Command"))) {

								((MainActivity) callerContext)
										.SetCurrentlyWritingToSlot(commandToParse
												.getInt("Buffer"));

							}
							if ("Display".equalsIgnoreCase(commandToParse
									.getString("Command"))) {

								((MainActivity) callerContext)
										.SetShowPicturePermission(false);
								// Permission is false while the displayed user, slot and bitmap
								// change, and is set back to true only after SetPictureToShow.
								hasSentAutomaticWatchRequest = false;
								((MainActivity) callerContext)
										.SetDisplayingUserInfo(commandToParse
												.getString("UserID"));

								((MainActivity) callerContext)
										.SetCurrentSlot(commandToParse
												.getInt("Buffer"));
								// Decode bitmap from file
								Bitmap bm;
								// A decode failure is only logged; permission and the session flag
								// are still set to true afterwards.
								try {
									bm = BitmapFactory
											.decodeFile(((MainActivity) callerContext)
													.GetCurrentFileSlot()
													.getAbsolutePath());
									((MainActivity) callerContext)
											.SetPictureToShow(bm);
								} catch (Exception e) {
									e.printStackTrace();
								}
								((MainActivity) callerContext)
										.SetShowPicturePermission(true);
								((MainActivity) callerContext)
										.SetIsInSessionFlag(true);
							}
							if ("Access".equalsIgnoreCase(commandToParse
									.getString("Command"))) {
								// Granted also stores the sender's UserID in the preferences and
								// saves them; any other Action value grants the same rights
								// without saving.
								if ("Granted".equalsIgnoreCase(commandToParse
										.getString("Action"))) {
									((MainActivity) callerContext)
											.SetWatchingRight(true);
									((MainActivity) callerContext)
											.SetViewingMode(true);
									// Remember the granting user in the
									// preferences
									((MainActivity) callerContext).GetPrefs()
											.SetWatchFromIDValue(
													commandToParse
															.getString("UserID"));
									((MainActivity) callerContext).GetPrefs()
											.SaveSettings();
									// The dialog is created on the Handler's thread, and only when
									// no ViewPictureController exists yet, so repeated grants do
									// not open a second one.
									new Thread(new Runnable() {
										public void run() {
											handle.post(new Runnable() {
												public void run() {
													handle.post(new Runnable() {
														public void run() {
															if (null == ((MainActivity) callerContext)
																	.GetViewPictureController()) {
																((MainActivity) callerContext)
																		.SetViewPictureController(ViewPictureController
																				.show(callerContext,
																						callerContext
																								.getResources()
																								.getString(
																										R.string.dialogue_caption_watching),
																						0,
																						0,
																						0.0F,
																						0,
																						0,
																						""));
															}
														}
													});
												}
											});

										}
									}).start();
								} else {
									((MainActivity) callerContext)
											.SetWatchingRight(true);
									((MainActivity) callerContext)
											.SetViewingMode(true);
									new Thread(new Runnable() {
										public void run() {
											handle.post(new Runnable() {
												public void run() {
													handle.post(new Runnable() {
														public void run() {
															// Unlike the Granted branch, the dialog is skipped
															// while already in a session, and the fourth numeric
															// argument passed is 1 instead of 0.
															if (!((MainActivity) callerContext)
																	.isInSession()) {
																if (null == ((MainActivity) callerContext)
																		.GetViewPictureController()) {
																	((MainActivity) callerContext)
																			.SetViewPictureController(ViewPictureController
																					.show(callerContext,
																							callerContext
																									.getResources()
																									.getString(
																											R.string.dialogue_caption_watching),
																							0,
																							0,
																							0.0F,
																							1,
																							0,
																							""));
																}
															}
														}
													});
												}
											});

										}
									}).start();
								}
							}
						}
						// END HANDLE PICS CAST STRING COMMANDS HERE
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Connects, then hands reading to a separate thread; on any connection failure the peer's
	 * host:port entry is removed from the online, showing and blocked participant lists.
	 */
	class ClientThread implements Runnable {
		@Override
		public void run() {
			try {
				InetAddress serverAddr = InetAddress.getByName(serverIP);

				// create a socket to make the connection with the server
				Socket connected = new Socket(serverAddr, serverPort);
				connected.setTcpNoDelay(true);
				connected.setSoLinger(true, 5);
				connected.setKeepAlive(true);
				// The 10-second read timeout makes blocked reads throw periodically; that
				// exception is not a SocketException, so the reader's general catch ignores it and
				// keeps looping.
				connected.setSoTimeout(10000);
				// Input / output
				in = new DataInputStream(connected.getInputStream());
				out = new DataOutputStream(connected.getOutputStream());
				// Published last: a socket that is set tells the senders that its streams are set too
				socket = connected;
				// The reader thread owns the framing state below: the slot file, the expected
				// picture size and the per-block byte counter persist across loop iterations.
				new Thread(new Runnable() {
					public void run() {
						RenbeViaCommandWrapper commandWrapper = new RenbeViaCommandWrapper();
						int numberOfBytesToWriteInACmdBlock = 0;
						int i = 0;
						int byteRead = 0;
						// read from socket
						byte[] fileDataLengthInBytes = new byte[4];
						File fileToWrite = null;
						int maxSizeFileReceivedIncludingRetries = 0;
						while (GetKeepRunning()) {
							try {
								chRead = 0;
								// Filled at offsets 0, 4, 5 and 9; only the byte at 9 is read
								// back, as the slot number.
								byte[] byteFrontCommandBuffer = new byte[20000];
								i = 0;
								// Skip bytes until a text (0) or binary (255)
								// command marker arrives
								do {
									byteRead = in.readUnsignedByte();
								} while (-1 != byteRead && 0 != byteRead && 255 != byteRead);
								// A 0 marker starts a text frame of UTF-8 JSON terminated by two
								// newlines.
								if (0 == byteRead) {
									byte[] stringBytesBuffer = new byte[1024];
									int newLinesCount = 0;
									// A text command ends with two
									// consecutive new lines
									while (true) {
										chRead = in.readByte();
										if (-1 == chRead) {
											break;
										}
										// The buffer doubles when full, so 1024 grows to 2048,
										// then 4096, for long commands.
										if (i == stringBytesBuffer.length) {
											stringBytesBuffer = Arrays.copyOf(stringBytesBuffer, 2 * i);
										}
										stringBytesBuffer[i] = chRead;
										if (10 == chRead) {
											newLinesCount++;
										}
										// The newline count alone is not enough; the two newlines
										// must be adjacent, so "a\nb\n" keeps reading while
										// "{...}\n\n" stops.
										if (2 <= newLinesCount
												&& 10 == stringBytesBuffer[i]
												&& 10 == stringBytesBuffer[i - 1]) {
											break;
										}
										i++;
									}
									// Overwrites the second newline; trim then strips this and the
									// unused zero bytes after it, since they are below a space.
									stringBytesBuffer[i] = 0;
									String message = new String(
											stringBytesBuffer, "UTF-8");
									message = message
											.replace("\n", "");
									message = message.trim();
									JSONObject commandToHandle = null;
									try {
										commandToHandle = new JSONObject(
												message);
										AddCommandToList(commandToHandle);

									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Only messages longer than 20 characters get a status reply:
									// 0 when it parsed as JSON, 255 when it did not.
									if (20 < message.length()) {
										if (null != commandToHandle) {
											out.write(0);
											out.write(commandWrapper
													.PrepareStatusCommand(
															0)
													.getBytes());
											out.flush();
										} else {
											// The command is not
											// acknowledged
											out.write(0);
											out.write(commandWrapper
													.PrepareStatusCommand(
															255)
													.getBytes());
											out.flush();
										}
									}

								} else if (255 == byteRead) {// binary
									// read first byte to know the command
									// type: 1 picture, 2 picture data
									Utils.AddIntToByteArray(
											byteFrontCommandBuffer, byteRead, 0);
									// The byte after the 255 marker selects the frame type: 1
									// announces a picture, 2 carries a block of its data.
									byteRead = in.readByte();
									if (-1 != byteRead) {
										chRead = (byte) byteRead;
										byteFrontCommandBuffer[4] = chRead;
										// retrieve data size in next 4 bytes
										fileDataLengthInBytes[3] = in
												.readByte();

										fileDataLengthInBytes[2] = in
												.readByte();

										fileDataLengthInBytes[1] = in
												.readByte();

										fileDataLengthInBytes[0] = in
												.readByte();
										// The four length bytes arrive least significant first and
										// are stored in reverse, so wire bytes 0x10,0,0,0 become
										// 0,0,0,0x10 and getInt returns 16.
										int fileDataLength = ByteBuffer
												.wrap(fileDataLengthInBytes)
												.getInt();
										Utils.AddIntToByteArray(
												byteFrontCommandBuffer,
												fileDataLength,
												5);
										// A picture header sets the expected total size,
										// acknowledges at once, and deletes the target slot file
										// so following blocks append to an empty file; slot 0 maps
										// to GetSlot1, 1 to GetSlot2, 2 to GetSlot3.
										if (1 == chRead) {
											maxSizeFileReceivedIncludingRetries = fileDataLength;
											// BufferNumber, next byte
											byteRead = in.readByte();
											if (-1 != byteRead) {
												chRead = (byte) byteRead;
												byteFrontCommandBuffer[9] = chRead;

												out.write(0);
												out.write(commandWrapper
														.PrepareStatusCommand(
																0)
														.getBytes());
												out.flush();
												((MainActivity) callerContext)
														.SetCurrentlyWritingToSlot(byteFrontCommandBuffer[9]);
												switch (((MainActivity) callerContext)
														.GetCurrentlyWritingToSlot()) {
												case 0:
													((MainActivity) callerContext)
															.GetSlot1()
															.delete();
													break;
												case 1:
													((MainActivity) callerContext)
															.GetSlot2()
															.delete();
													break;
												case 2:
													((MainActivity) callerContext)
															.GetSlot3()
															.delete();
													break;
												default:
													break;
												}
											}
										} else if (2 == chRead) {// buffer
											// The slot recorded by the last header or Update
											// command picks the file; values outside 0 to 2 leave
											// it null.
											fileToWrite = null;
											switch (((MainActivity) callerContext)
													.GetCurrentlyWritingToSlot()) {
											case -1:
												break;
											case 0:
												fileToWrite = ((MainActivity) callerContext)
														.GetSlot1();
												break;
											case 1:
												fileToWrite = ((MainActivity) callerContext)
														.GetSlot2();
												break;
											case 2:
												fileToWrite = ((MainActivity) callerContext)
														.GetSlot3();
												break;
											default:
												break;
											}
											// The expected total only grows: with a header of
											// 10000, a block of 8000 on an empty file keeps 10000,
											// and the next 2000-byte block gives exactly 10000, so
											// it stays.
											if (fileToWrite
													.length()
													+ fileDataLength > maxSizeFileReceivedIncludingRetries) {
												maxSizeFileReceivedIncludingRetries = (int) (fileToWrite
														.length() + fileDataLength);
											}
											FileOutputStream outPTR = null;
											try {
												// Locking the file object keeps other code that
												// synchronizes on the same File from reading it
												// mid-append.
												synchronized (fileToWrite) {
													outPTR = new FileOutputStream(
															fileToWrite,
															true);
													// Read from input in blocks
													// until we have all the bytes
													// and append them to the file
													byte[] rawBinaryData = new byte[8192];
													numberOfBytesToWriteInACmdBlock = 0;
													// Reads at most the bytes left in this block, so
													// bytes of the next frame are never consumed; end of
													// stream stops the block early.
													while (numberOfBytesToWriteInACmdBlock < fileDataLength) {
														int bytesRead = in
																.read(rawBinaryData,
																		0,
																		Math.min(
																				rawBinaryData.length,
																				fileDataLength
																						- numberOfBytesToWriteInACmdBlock));
														if (-1 == bytesRead) {
															break;
														}
														outPTR.write(rawBinaryData,
																0, bytesRead);
														numberOfBytesToWriteInACmdBlock += bytesRead;
													}
													outPTR.flush();
												}
											} catch (FileNotFoundException e) {
												e
														.printStackTrace();
											} catch (IOException e) {
												e
														.printStackTrace();
											} finally {
												if (null != outPTR) {
													try {
														outPTR.close();
														// The final acknowledgement is sent only when the
														// file reaches the expected size; in the example
														// above, 8000 bytes sends nothing and 10000 bytes
														// sends status 0.
														if (fileToWrite
																.length() == maxSizeFileReceivedIncludingRetries) {
															// Respond
															out.write(0);
															out.write(commandWrapper
																	.PrepareStatusCommand(0)
																	.getBytes());
															out.flush();
														}
													} catch (IOException e) {
														e
																.printStackTrace();
													}
												}
											}
										}
									}
								}
							} catch (EOFException | SocketException e) {
								// The peer closed the connection or it broke: stop, so
								// that sending reports it as not connected
								StopThread();
							} catch (Exception e) {
								// Read time-outs and other errors are ignored; keep polling
							}
							try {
								// Pauses 100 ms between frames, even after a frame was handled.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			} catch (UnknownHostException e1) {
				// Both failure branches remove the same host:port entry from the same three lists
				// and leave socket null, so SendStringMessage and SendByteMessage report -4.
				e1.printStackTrace();
				int participantPos = ((MainActivity) callerContext)
						.GetBonjourOnlineParticipantsList().HasParticipantByURL(
								serverIP + ":" + serverPort);
				if (-1 != participantPos) {
					((MainActivity) callerContext)
							.GetBonjourOnlineParticipantsList()
							.RemoveParticipant(participantPos);
				}
				participantPos = ((MainActivity) callerContext)
						.GetBonjourShowingParticipantsList()
						.HasParticipantByURL(serverIP + ":" + serverPort);
				if (-1 != participantPos) {
					((MainActivity) callerContext)
							.GetBonjourShowingParticipantsList()
							.RemoveParticipant(participantPos);
				}
				participantPos = ((MainActivity) callerContext)
						.GetBonjourBlockedParticipantsList()
						.HasParticipantByURL(serverIP + ":" + serverPort);
				if (-1 != participantPos) {
					((MainActivity) callerContext)
							.GetBonjourBlockedParticipantsList()
							.RemoveParticipant(participantPos);
				}
				socket = null;
			} catch (Exception e1) {
				e1.printStackTrace();
				int participantPos = ((MainActivity) callerContext)
						.GetBonjourOnlineParticipantsList().HasParticipantByURL(
								serverIP + ":" + serverPort);
				if (-1 != participantPos) {
					((MainActivity) callerContext)
							.GetBonjourOnlineParticipantsList()
							.RemoveParticipant(participantPos);
				}
				participantPos = ((MainActivity) callerContext)
						.GetBonjourShowingParticipantsList()
						.HasParticipantByURL(serverIP + ":" + serverPort);
				if (-1 != participantPos) {
					((MainActivity) callerContext)
							.GetBonjourShowingParticipantsList()
							.RemoveParticipant(participantPos);
				}
				participantPos = ((MainActivity) callerContext)
						.GetBonjourBlockedParticipantsList()
						.HasParticipantByURL(serverIP + ":" + serverPort);
				if (-1 != participantPos) {
					((MainActivity) callerContext)
							.GetBonjourBlockedParticipantsList()
							.RemoveParticipant(participantPos);
				}
				socket = null;
			}
		}
	}
}
