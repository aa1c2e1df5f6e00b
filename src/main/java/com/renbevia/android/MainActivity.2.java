package com.renbevia.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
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
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListBlocked;
import com.renbevia.android.shared.ParticipantListOnline;
import com.renbevia.android.ui.UIModelViewSettings;
import com.renbevia.android.utils.BitmapResizer;

public class MainActivity extends ActionBarActivity {

	//----------------------------------------------------------
	// Bitmaps
	//----------------------------------------------------------
	private Bitmap userSettingsMenu;
	private Bitmap geoLocationIcon;
	private Bitmap selectedCheckBox;


	//----------------------------------------------------------
	// Participants Lists
	//----------------------------------------------------------
	private ParticipantListOnline onlineBonjourParticipantsList = null;

	private ParticipantListBlocked blockedBonjourParticipantsList = null;

	//----------------------------------------------------------
	// Participants Outer layout
	//----------------------------------------------------------
	private ScrollView scrolledBonjourOnlineParticipantsView = null;


	//----------------------------------------------------------
	// Servers Updater
	//----------------------------------------------------------
	private boolean keepServerParticipantsUpdateThread = false;

	private Handler handle = null;

	private int screenWidth = 0;
	private int screenHeight = 0;

	private int contentViewHeight;

	private boolean isPopUpMenuShown;

	// ***************************************************
	/// Update Bonjour participants online queue
	// ***************************************************
	private void UpdateBonjourOnlineUsersQueueOnScreen ()
	{
		// Runs on a background thread until the flag is cleared; each pass posts one full rebuild
		// of the list to the UI thread, then sleeps one second.
		while (keepServerParticipantsUpdateThread)
		{
			// While the popup menu is open, polls every 20 ms without posting rebuilds, so the
			// menu's anchor view stays on screen.
			if (isPopUpMenuShown)
			{
				try
				{
					// Wait for 20 milliseconds before the next check.
					Thread.currentThread().sleep(20);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// Skips the one-second sleep so the rebuild resumes within 20 ms of the menu
				// closing.
				continue;
			}

			// ******************************************
			// Use handle to run in the UI thread
			// ******************************************
			handle.post(new Runnable ()
			{
				// Runs on the UI thread, because views may only be touched there.
				public void run ()
				{
					int participantImageSideSize = 0;
					int participantImageGeoHeight = 0;

					// Half of the available screen height holds the participants list.
					int scrolledViewContainerHeight = ((MainActivity.this.screenHeight - MainActivity.this.contentViewHeight) * 50 / 100);

					// Leave 20 pixels aside on each side of the view.
					participantImageSideSize = (MainActivity.this.screenWidth - 20*2);

					// Each item takes a fifth of the list height.
					participantImageGeoHeight = scrolledViewContainerHeight / 5;


					//---------------------------------
					// Clear previous list.
					//---------------------------------
					MainActivity.this.scrolledBonjourOnlineParticipantsView.removeAllViews ();

					//----------------------------------------------------------------------------------
					// Create a new list to be placed on the external view (scrolledBonjourOnlineParticipantsView).
					//----------------------------------------------------------------------------------
					LinearLayout listContainer = new LinearLayout (MainActivity.this);

					ViewGroup.LayoutParams params = null;

					// set the layoutParams on it
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
														ViewGroup.LayoutParams.WRAP_CONTENT);
					listContainer.setLayoutParams(params);
					listContainer.setOrientation(LinearLayout.VERTICAL);


					//-------------------------------------------------------------------
					// Prepare the list item view
					// Create a UIModelViewSettings view for each of the queue participants.
					//-------------------------------------------------------------------
					try
					{
						// Copied into a final local so the square avatar size can be used inside
						// the loop.
						final int feedHeight = participantImageGeoHeight;

						// The length is read on every pass, so a participant removed during the
						// loop shortens it at once.
						for (int cnt = 0;
							 cnt < MainActivity.this.onlineBonjourParticipantsList.GetListLength ();
							 cnt++)
						{
							// Null slots are skipped and add no row.
							if (MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt) != null)
							{
								final UIModelViewSettings modelView  = new UIModelViewSettings (MainActivity.this,
																						  R.layout.participant_view,
																						  R.id.participantImage,
																						  R.id.participantImageGeo,
																						  R.id.participantName,
																						  R.id.participantStatus,
																						  R.id.imageViewParticipantBlocked,
																						  R.id.participantImageSettings);

								// The avatar is scaled to a square of feedHeight on each side,
								// e.g. 160 x 160.
								modelView.SetImageBitmap (Bitmap.createScaledBitmap (MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetAvatar (),
																								   feedHeight,
																								   feedHeight,
																								   false));
								// The settings icon is 8% of the width by 55% of the item height,
								// e.g. 83 x 88 for 1040 and 160.
								modelView.SetImageSettingsBitmap (Bitmap.createScaledBitmap (MainActivity.this.userSettingsMenu,
																						 (participantImageSideSize  * 8 / 100),
																						 (participantImageGeoHeight * 55 / 100),
																						 false));

								modelView.SetTextStatus (MainActivity.this.getResources ().getString (R.string.status_online));

								// The check box and geo icons are squares 8% of the usable width,
								// e.g. 83 pixels for 1040.
								modelView.SetCheckBoxIcon (Bitmap.createScaledBitmap (MainActivity.this.selectedCheckBox,
                                                                                       participantImageSideSize * 8 / 100,
                                                                                       participantImageSideSize * 8 / 100,
                                                                                       false));


								modelView.SetGeoLocationIcon (Bitmap.createScaledBitmap (MainActivity.this.geoLocationIcon,
																						     participantImageSideSize * 8 / 100,
																						     participantImageSideSize * 8 / 100,
																						     false));

								// Hide the geo location view.
								modelView.GetLocationView ().setVisibility (View.INVISIBLE);

								// Participant name and status should turn blue.
								modelView.GetNameTextView ().setTextColor (Color.rgb (51, 103, 214));
								modelView.GetTextStatus ().setTextColor (Color.rgb (51, 103, 214));

								final String partUsername = MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetUserName ();

								// The participant is looked up again by user name, so the block
								// action applies to whichever entry holds that name when the list
								// is rebuilt; the lookup's behavior on duplicate or missing names
								// is decided by ParticipantListOnline.
								final Participant participant = MainActivity.this.onlineBonjourParticipantsList.GetParticipant (partUsername);

								// Set menu click listener for the three dots
								modelView.GetThreeDotsView ().setOnClickListener (new View.OnClickListener ()
                                {
									@SuppressLint ("NewApi")
									@Override
									public void onClick (View v)
                                    {
								            // Creating the instance of PopupMenu
								            PopupMenu popup = new PopupMenu (MainActivity.this, modelView.GetThreeDotsView ());

								            // Inflating the Popup using xml file
                                            popup.getMenuInflater ().inflate (R.menu.participants_menu, popup.getMenu ());

                                            // Set visible/gone before the menu is shown.
                                            popup.getMenu ().findItem (R.id.menu_block).setVisible (true);
                                            popup.getMenu ().findItem (R.id.menu_unblock).setVisible (false);
                                            popup.getMenu ().findItem (R.id.menu_add_friend).setVisible (true);
                                            popup.getMenu ().findItem (R.id.menu_remove_from_pending_list).setVisible (false);
                                            popup.getMenu ().findItem (R.id.menu_send_invitation).setVisible (false);
                                            popup.getMenu().findItem (R.id.menu_send_notification).setVisible (true);

                                            // Set before show() so the refresh loop stops
                                            // rebuilding the list while the menu is open;
                                            // rebuilding would remove the anchor view under the
                                            // open popup.
                                            MainActivity.this.isPopUpMenuShown = true;

								            // Show the popup
                                            popup.show ();

                                            popup.setOnDismissListener (new PopupMenu.OnDismissListener() {

                                                @Override
                                                public void onDismiss(PopupMenu menu)
                                                {
                                                    // Dismissing without choosing an item must also
                                                    // clear the flag, otherwise the refresh loop would
                                                    // spin in its 20 ms wait forever.
                                                    MainActivity.this.ResetIsPopUpMenuShown ();
                                                }
                                 });

                                            popup.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener ()
                                            {
								                public boolean onMenuItemClick (MenuItem item)
								                {
									                // Any item click clears the flag, even though only
									                // the block action changes anything below.
									                MainActivity.this.isPopUpMenuShown = false;

							                        // Only a participant whose blocked status is 0 is
							                        // blocked; any other item click on an already
							                        // blocked participant does nothing.
							                        if (participant.GetBlockedStatus () == 0)
							                        {
														if (participant.GetUserId ().equalsIgnoreCase ("123456789"))
														{
															// Prepare Apple TV avatar for blocked user.
															participant.SetAvatar (BitmapResizer.CreateBlockedAvatarAppleTV (MainActivity.this));
														}
														else
														if (participant.GetUserId ().equalsIgnoreCase ("1581ba7a41946fb6e6b55a0294f997dd"))
														{
															// Prepare Chrome Cast avatar for blocked user.
															participant.SetAvatar (BitmapResizer.CreateBlockedAvatarChromeCast (MainActivity.this));
														}
														else
							                        	if (1 == participant.GetUserType ())
							                        	{
							                        		// Prepare blocked avatar for user type 1.
							                                participant.SetAvatar (BitmapResizer.CreateBlockedAvatar (MainActivity.this, false));
							                        	}
							                        	else
							                        	{
							                        	    // Prepare blocked avatar for the other user types.
							                        	    participant.SetAvatar (BitmapResizer.CreateBlockedAvatar (MainActivity.this, true));
							                        	}

								                        // Marked blocked before the list moves, so a later
								                        // click on the same participant skips this branch.
								                        participant.SetBlockedStatus (0xFF);

								                        // Remove the participant from the online list.
								                        MainActivity.this.onlineBonjourParticipantsList.RemoveParticipant (participant);

								                        // Add the participant to the blocked list.
								                        MainActivity.this.blockedBonjourParticipantsList.AddParticipant (participant);
                                                    }

							                        return true;
								                }
                                            });	
								        } // End onClick
								}); // End setOnClickListener


								//--------------------------------------------------------------
								// Do not allow the name of the user to exceed 20 chars
								// regardless of the screen size/orientation.
								//--------------------------------------------------------------
								if (20 > MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetUserName ().length ())
								{
									// Just assign the original name.
									modelView.SetText (MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetUserName ());
								}
								else
								{
									// Concatenate "..."
									modelView.SetText (MainActivity.this.onlineBonjourParticipantsList.GetParticipant (cnt).GetUserName ().substring (0, 20) + "...");
								}


								//---------------------------------------------------------------
								// Set click listener for each of the items.
								//---------------------------------------------------------------
							    modelView.GetCreatedView ().setOnClickListener (new View.OnClickListener ()
                                {

									@Override
									public void onClick (View arg0)
									{
										// Log Flurry event.
										FlurryAgent.onEvent (MainActivity.this.getResources ().getString (R.string.flurry_online_bonjour_participant));
									}
                                });


							    // Remove the padding around the item.
							    modelView.GetCreatedView ().setPadding (0, 0, 0, 0);

							    // Add the new item.
							    listContainer.addView (modelView.GetCreatedView ());
							} // end if
						} // end for
					}
					catch (Exception exc)
					{
						// Keep the items built so far.
					}

					// ********************************************
					// Place the list on the external view
					// ********************************************
					MainActivity.this.scrolledBonjourOnlineParticipantsView.addView (listContainer);
					// Requests a redraw so the replaced list appears.
					MainActivity.this.scrolledBonjourOnlineParticipantsView.postInvalidate ();
				} // end run()
			});

			// Sets the refresh rate to one post per second, so a slow UI thread may receive
			// rebuilds faster than it runs them.
			try
			{
				// Wait for 1 second before the next update of the online users queue.
				Thread.currentThread().sleep (1000);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only printed and does not stop the loop; only clearing
				// keepServerParticipantsUpdateThread ends it.
				e.printStackTrace ();
			}
		} // End while()
	}

}
