package com.renbevia.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.server.TCPConnectionController;
import com.renbevia.android.shared.AppPreferences;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListPending;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.ui.UIModelViewSettings;
import com.renbevia.android.ui.ViewPictureController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity
{
	private ParticipantListPending pendingServerParticipantsList = null;
	private ScrollView scrolledServerPendingParticipantsView = null;
	private boolean keepServerParticipantsUpdateThread = false;
	private Handler handle = null;
	private AppPreferences prefs;
	private int contentViewHeight;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private Bitmap geoLocationIconBlue;    
	private Bitmap pendingIconGrey;    
	private Bitmap selectedCheckBoxPending;
	private Bitmap unselectedCheckBoxPending;
	private Participant participantToHandleOnTouch;	
	private TCPConnectionController serverController = null;
	private boolean isPopUpMenuShown;

	// Redraws the pending server participants list once a second while the update flag is set,
	// pausing while a popup menu is open
	private void UpdateServerPendingUsersQueueOnScreen()
	{
		while(keepServerParticipantsUpdateThread)
		{
			// While a popup menu is open the list is not rebuilt, because removeAllViews would
			// detach the row the menu is anchored to. The flag is polled every 20 ms so redraws
			// resume soon after the menu closes.
			if(isPopUpMenuShown)
			{
				try 
				{
					Thread.currentThread().sleep(20);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}

			}
			else
			{
				// The whole rebuild is posted as one task. Each pass throws away the previous rows
				// and creates fresh views from the current list contents.
				handle.post(new Runnable()
				{
					@Override
					public void run() 
					{		
						// Icon sizes are percentages of this width. For example, with screenWidth
						// 1080 this gives 1040, so the 8% icons are 83 px and the 7% checkboxes
						// are 72 px.
						final int width = screenWidth - 40;
						// Sets the relative sizes of the created View that represent a participant
						int visibleWindowHight = screenHeight - contentViewHeight;
						int topViewHight = visibleWindowHight * 50 / 100;
						int singleSquareHight = topViewHight / 5;

						scrolledServerPendingParticipantsView.removeAllViews();

						// Sets the size of the inner layout of the scroll view
						LinearLayout sl = new LinearLayout(MainActivity.this);							
						sl.setLayoutParams(new ViewGroup.LayoutParams
								(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT
										));

						// Sets the orientation of the inner layout of the scroll view
						sl.setOrientation(LinearLayout.VERTICAL); 

						// Any exception while building rows is swallowed. The rows built so far
						// are still attached below, so one bad entry cuts the list short instead
						// of stopping the redraw loop.
						try
						{				
							// The length is read again on every pass because entries can be
							// removed inside the loop.
							for(int cnt = 0; cnt < pendingServerParticipantsList.GetListLength(); cnt++)
							{
								if(pendingServerParticipantsList.GetParticipant(cnt) != null)
								{
									long timePassedSinceLastSeen = System.currentTimeMillis() - pendingServerParticipantsList.GetParticipant(cnt).GetAppearedOn();
									// 40 minutes is 2,400,000 ms, measured from GetAppearedOn.
									// Sending an invitation resets that time, which restarts the
									// expiry.
									if(timePassedSinceLastSeen > 40 * 60 * 1000) //longer than 40 minutes
									{
										pendingServerParticipantsList.RemoveParticipant(pendingServerParticipantsList.GetParticipant(cnt));
										// Removing an entry shifts the later indices, so the scan
										// index is reset rather than carried on.
										cnt = 0; // restart the scan since an item got removed
									}
									else
									{				
										final UIModelViewSettings modelView = new UIModelViewSettings(MainActivity.this,
												R.layout.participant_view,
												R.id.participantImage,
												R.id.participantImageGeo,
												R.id.participantName,
												R.id.participantStatus,
												R.id.imageViewParticipantBlocked,
												R.id.participantImageSettings);
										// A blocked status of 0 means unblocked and shows the
										// checkbox as selected. Any other value shows it as
										// unselected.
										if(pendingServerParticipantsList.GetParticipant(cnt).GetBlockedStatus() == 0)
											modelView.SetIsCheckBoxSelected(true);
										else
											modelView.SetIsCheckBoxSelected(false);
										
										modelView.SetImageBitmap(Bitmap.createScaledBitmap(pendingServerParticipantsList.GetParticipant(cnt).GetAvatar(), singleSquareHight, singleSquareHight, false));	
										modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(pendingIconGrey, width * 8 / 100, singleSquareHight * 55 / 100, false));	
										modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIconBlue, width * 8 / 100, width * 8 / 100, false));		
										modelView.GetLocationView().setVisibility(View.INVISIBLE);

										// Only the value 255 picks the unselected checkbox icon.
										// Every other status value shows the selected one.
										if(255 == pendingServerParticipantsList.GetParticipant(cnt).GetBlockedStatus())
											modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBoxPending, width * 7 / 100 , width * 7 / 100, false));		
										else
											modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBoxPending, width * 7 / 100 , width * 7 / 100, false));		

										modelView.GetNameTextView().setTextColor(Color.rgb(188, 194, 181));
										modelView.GetTextStatus().setTextColor(Color.rgb(188, 194, 181));

										// The username and id are captured now, while the entry at
										// cnt is known. The click handlers below look the
										// participant up again by username at click time, because
										// the list can change between redraws.
										final String partUsername = pendingServerParticipantsList.GetParticipant(cnt).GetUserName();
										final String partId = pendingServerParticipantsList.GetParticipant(cnt).GetUserId();

										// Tapping the eye area toggles the status between 0 and
										// 255 and updates the icon right away, without waiting for
										// the next redraw.
										modelView.GetRelativeLayoutEye().setOnClickListener(new View.OnClickListener() {

											public void onClick(View arg0)
											{			
												participantToHandleOnTouch = pendingServerParticipantsList.GetParticipant(partUsername);
												if(255 == participantToHandleOnTouch.GetBlockedStatus())
												{
													modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBoxPending, width * 7 / 100, width * 7 / 100, false));	
													participantToHandleOnTouch.SetBlockedStatus(0);
													// The participant is removed and added again so that
													// the list holds the entry with its changed status.
													pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
												}
												else
												{
													modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBoxPending, width * 7 / 100, width * 7 / 100, false));
													participantToHandleOnTouch.SetBlockedStatus(255);
													pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
												}
											}
										});

										// Same toggle as the eye area, bound to the checkbox view
										// itself.
										modelView.GetCheckBoxView().setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {

												participantToHandleOnTouch = pendingServerParticipantsList.GetParticipant(partUsername);
												if(255 == participantToHandleOnTouch.GetBlockedStatus())
												{
													modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBoxPending , width * 7 / 100, width * 7 / 100, false));		
													participantToHandleOnTouch.SetBlockedStatus(0);
													pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
												}
												else
												{
													modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBoxPending, width * 7 / 100 , width * 7 / 100, false));		
													participantToHandleOnTouch.SetBlockedStatus(255);
													pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
												}
											}
										});


										modelView.SetTextStatus(getResources().getString(R.string.status_pending));
										modelView.GetNameTextView().setTextColor(Color.rgb(188, 194, 181));
										modelView.GetTextStatus().setTextColor(Color.rgb(188, 194, 181));

										// The dots area and the three-dots view open the same
										// menu. Block, unblock and add-friend are hidden, so a
										// pending entry only offers removal and invitation.
										modelView.GetRelativeLayoutDots().setOnClickListener(new View.OnClickListener() {
											public void onClick(final View v) 
											{
												participantToHandleOnTouch = pendingServerParticipantsList.GetParticipant(partUsername);

												PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
												// The lookup by username returns null if the entry
												// expired or was removed since this row was drawn.
												// In that case no menu is shown.
												if(participantToHandleOnTouch != null)
												{
													popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());

													popup.getMenu().findItem(R.id.menu_block).setVisible(false);
													popup.getMenu().findItem(R.id.menu_unblock).setVisible(false);
													popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);

													popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(true);
													popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(true);
													popup.getMenu().findItem(R.id.menu_send_notification).setVisible(false);

													// The flag is set before show() so that the redraw
													// loop stops rebuilding rows under the open menu.
													isPopUpMenuShown = true;
													popup.show();

													// Dismissing the menu by any path clears the flag
													// through ResetIsPopUpMenuShown, so redraws resume.
													popup.setOnDismissListener(new PopupMenu.OnDismissListener() 
													{
														@Override
														public void onDismiss(PopupMenu menu) 
														{
															ResetIsPopUpMenuShown();
														}
													});

													popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
														public boolean onMenuItemClick(MenuItem item)
														{
															// Menu items are matched by their title text against
															// string resources, not by item id.
															if(item.getTitle().equals(getResources().getString(R.string.menu_block)))
															{
																if(participantToHandleOnTouch.GetBlockedStatus() == 0) // status unblocked
																{					
																	// The block and unblock branches only act when the
																	// current status is the opposite state, so choosing
																	// the same state twice does nothing.
																	participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
																	participantToHandleOnTouch.SetBlockedStatus(255); // status blocked
																	pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																	pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
																	GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());

																	// if the participant is a server one then send a command
																	if(1 == participantToHandleOnTouch.GetUserType())
																	{
																		new Thread(new Runnable(){
																			public void run() 
																			{
																				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																				command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
																				// The command is stored on the main activity before
																				// sending, and marked as sent afterwards.
																				SetCommandOnMain(command);
																				serverController.SendStringMessage(command.PrepareTextCommand(),0);
																				GetCommandOnMain().SetSent(true);
																			}
																		}).start();
																	}
																}
																isPopUpMenuShown = false;
																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
															{
																if(255 == participantToHandleOnTouch.GetBlockedStatus()) // status blocked
																{				
																	participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
																	participantToHandleOnTouch.SetBlockedStatus(0); //status unblocked
																	pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																	pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
																	GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());

																	// if the participant is a server one then send a command
																	if(1 == participantToHandleOnTouch.GetUserType())
																	{
																		new Thread(new Runnable(){
																			public void run() 
																			{
																				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																				command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
																				SetCommandOnMain(command);
																				serverController.SendStringMessage(command.PrepareTextCommand(),0);
																				GetCommandOnMain().SetSent(true);
																			}
																		}).start();
																	}
																}
																isPopUpMenuShown = false;
																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_remove_from_pending_list)) )                              
															{
																// Removing a participant also drops it from the
																// stored pending users. The stored JSON array is
																// rebuilt without any object whose "id" matches,
																// ignoring case. Parsing errors are printed and
																// leave the stored list unchanged.
																pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																try
																{
																	AppPreferences prefs = new AppPreferences(getApplicationContext());

																	JSONArray arr = new JSONArray(prefs.GetPendingUsers());
																	JSONArray arrForPhotos = new JSONArray();

																	for(int cnt = 0; cnt < arr.length(); cnt++)
																	{
																		JSONObject obj = arr.getJSONObject(cnt);
																		if(!obj.getString("id").equalsIgnoreCase(participantToHandleOnTouch.GetUserId()))
																			arrForPhotos.put(obj);
																	}
																	// The filtered array is written through the
																	// activity's own prefs, not through the local
																	// instance that was used for reading.
																	MainActivity.this.prefs.SetPendingUsers(arrForPhotos.toString());	
																	MainActivity.this.prefs.SaveSettings();
																}
																catch (JSONException e)
																{
																	e.printStackTrace();
																}

																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_send_invitation)) )                              
															{
																// An invitation is sent only for user ids of exactly
																// 32 characters. Whether or not one is sent, the
																// entry is re-added with a fresh appearance time.
																if(32 == participantToHandleOnTouch.GetUserId().length())
																{
																	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();

																	command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId(), "", GetPrefs().GetLocalUserName(), getResources().getString(R.string.notification_message_friend_wants_to_show));
																	SetCommandOnMain(command);
																	GetServerController().SendStringMessage(command.PrepareTextCommand(),0);
																	GetCommandOnMain().SetSent(true);
																}
																pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																participantToHandleOnTouch.SetAppearedOn(System.currentTimeMillis());
																pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);

																return true;
															}

															return false;
														}
													});
												}
											}
										});

										// This listener duplicates the dots-area menu. The only
										// difference is that the invitation text here is prefixed
										// with the local user name.
										modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener() {
											@SuppressLint("NewApi")
											public void onClick(final View v) 
											{
												participantToHandleOnTouch = pendingServerParticipantsList.GetParticipant(partUsername);

												PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
												if(participantToHandleOnTouch != null)
												{
													popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());

													popup.getMenu().findItem(R.id.menu_block).setVisible(false);
													popup.getMenu().findItem(R.id.menu_unblock).setVisible(false);
													popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);

													popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(true);
													popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(true);
													popup.getMenu().findItem(R.id.menu_send_notification).setVisible(false);

													isPopUpMenuShown = true;
													popup.show();

													popup.setOnDismissListener(new PopupMenu.OnDismissListener() 
													{
														@Override
														public void onDismiss(PopupMenu menu) 
														{
															ResetIsPopUpMenuShown();
														}
													});

													popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
														public boolean onMenuItemClick(MenuItem item)
														{
															if(item.getTitle().equals(getResources().getString(R.string.menu_block)))
															{
																if(participantToHandleOnTouch.GetBlockedStatus() == 0) // status unblocked
																{					
																	participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
																	participantToHandleOnTouch.SetBlockedStatus(255); // status blocked
																	pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																	pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
																	GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());

																	// if the participant is a server one then send a command
																	if(1 == participantToHandleOnTouch.GetUserType())
																	{
																		new Thread(new Runnable(){
																			public void run() 
																			{
																				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																				command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
																				SetCommandOnMain(command);
																				serverController.SendStringMessage(command.PrepareTextCommand(),0);
																				GetCommandOnMain().SetSent(true);
																			}
																		}).start();
																	}
																}
																isPopUpMenuShown = false;
																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
															{
																if(255 == participantToHandleOnTouch.GetBlockedStatus()) // status blocked
																{				
																	participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
																	participantToHandleOnTouch.SetBlockedStatus(0); //status unblocked
																	pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																	pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);
																	GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());

																	// if the participant is a server one then send a command
																	if(1 == participantToHandleOnTouch.GetUserType())
																	{
																		new Thread(new Runnable(){
																			public void run() 
																			{
																				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																				command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
																				SetCommandOnMain(command);
																				serverController.SendStringMessage(command.PrepareTextCommand(),0);
																				GetCommandOnMain().SetSent(true);
																			}
																		}).start();
																	}
																}
																isPopUpMenuShown = false;
																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_remove_from_pending_list)) )                              
															{
																pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																try
																{
																	AppPreferences prefs = new AppPreferences(getApplicationContext());

																	JSONArray arr = new JSONArray(prefs.GetPendingUsers());
																	JSONArray arrForPhotos = new JSONArray();

																	for(int cnt = 0; cnt < arr.length(); cnt++)
																	{
																		JSONObject obj = arr.getJSONObject(cnt);
																		if(!obj.getString("id").equalsIgnoreCase(participantToHandleOnTouch.GetUserId()))
																			arrForPhotos.put(obj);
																	}
																	MainActivity.this.prefs.SetPendingUsers(arrForPhotos.toString());	
																	MainActivity.this.prefs.SaveSettings();
																}
																catch (JSONException e)
																{
																	e.printStackTrace();
																}

																return true;
															}
															else if(item.getTitle().equals(getResources().getString(R.string.menu_send_invitation)) )                              
															{
																if(32 == participantToHandleOnTouch.GetUserId().length())
																{
																	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();

																	command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId(), "", GetPrefs().GetLocalUserName(), GetPrefs().GetLocalUserName() + ": " +getResources().getString(R.string.notification_message_friend_wants_to_show));
																	SetCommandOnMain(command);
																	GetServerController().SendStringMessage(command.PrepareTextCommand(),0);
																	GetCommandOnMain().SetSent(true);
																}
																pendingServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
																participantToHandleOnTouch.SetAppearedOn(System.currentTimeMillis());
																pendingServerParticipantsList.AddParticipant(participantToHandleOnTouch);

																return true;
															}

															return false;
														}
													});
												} 
											}
										});


										// Names of 20 characters or more are cut to the first 20
										// and followed by "...".
										if(20 > pendingServerParticipantsList.GetParticipant(cnt).GetUserName().length())
											modelView.SetText(pendingServerParticipantsList.GetParticipant(cnt).GetUserName());
										else
											modelView.SetText(pendingServerParticipantsList.GetParticipant(cnt).GetUserName().substring(0, 20) + "...");

										// Tapping a row opens the picture viewer only when no
										// viewer is already open. User type 2 is treated as a
										// channel and passes 1 as isWatchingFromChannel.
										modelView.GetCreatedView().setOnClickListener( new View.OnClickListener() {                   
											public void onClick(View v)
											{
												FlurryAgent.onEvent(getResources().getString(R.string.flurry_online_server_participant)); //add Flurry Event
												if(GetViewPictureController() == null)
												{
													int isWatchingFromChannel = 0;
													if(2 == pendingServerParticipantsList.GetParticipant(partUsername).GetUserType()) // if it is a channel
														isWatchingFromChannel = 1;

													SetViewPictureController(ViewPictureController.show(MainActivity.this, getResources().getString(R.string.dialogue_caption_watching), 0, 0, 0.0f, 0, isWatchingFromChannel, pendingServerParticipantsList.GetParticipant(partUsername).GetHost())); 
													// The watched participant's id is saved, and
													// watching rights and viewing mode are set, after
													// the viewer is created.
													GetPrefs().SetWatchFromIDValue(partId);
													SetWatchingRight(true); //granted
													SetViewingMode(true);
												}
											}
										});	

										modelView.GetCreatedView().setPadding(0, 0, 0, 0);
										sl.addView(modelView.GetCreatedView());				        		    			
									}
								}
							}
						}
						catch(Exception e)
						{                      
						}
						// The new layout is attached even if building the rows failed partway, so
						// the scroll view is never left empty after removeAllViews.
						scrolledServerPendingParticipantsView.addView(sl);
						scrolledServerPendingParticipantsView.postInvalidate();  
					}
				});

				// Pause between redraws, which sets the refresh rate to about once a second. An
				// interruption is printed and the loop carries on.
				try 
				{
					Thread.currentThread().sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}	
		}
	}
}
