package com.renbevia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.server.TCPConnectionController;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListOnline;
import com.renbevia.android.shared.ParticipantListPending;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.ui.PresentationDialog;
import com.renbevia.android.ui.UIModelViewSettings;
import com.renbevia.android.ui.ViewPictureController;
import java.util.ArrayList;

/**
 * Screen for the participant lists. The polling loop in UpdateServerOnlineUsersQueueOnScreen
 * rebuilds the online list each second. Popup menus, the checkbox and the eye area toggle a
 * participant between blocked status 0 and 255.
 */
public class MainActivity extends ActionBarActivity
{
	/**
	 * Kept as a field so that dialog builders inside nested anonymous listeners can reach the
	 * activity without writing MainActivity.this.
	 */
	Context context = this;
	
	/**
	 * Read and written both by the redraw runnable and by click handlers. Entries are looked up by
	 * index while the list is drawn, and by user name in the listeners.
	 */
	private ParticipantListOnline onlineServerParticipantsList				= null;
	
	/**
	 * Each online participant found during a redraw is removed from this list, so an entry stays
	 * here only while it is not online.
	 */
	private ParticipantListPending pendingServerParticipantsList			= null;
	
	/**
	 * Emptied and filled again on every redraw. It holds one vertical LinearLayout with every
	 * participant view.
	 */
	private ScrollView scrolledServerOnlineParticipantsView								= null;
	
	/**
	 * The polling loop keeps running only while this is true. It is not volatile, so a change made
	 * on another thread may never be seen by the loop.
	 */
	private boolean keepServerParticipantsUpdateThread = false;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Subtracted from screenHeight when rows are sized. It must be smaller than screenHeight, or
	 * the row size comes out zero or negative.
	 */
	private int contentViewHeight;
	
	private TCPConnectionController serverController = null;
	
	private Bitmap userSettingsMenu;
	private Bitmap geoLocationIconBlue;
	private Bitmap selectedCheckBox;
	private Bitmap unselectedCheckBox;
	
	/**
	 * Must be bound to the UI thread's Looper before the loop starts, because every view change is
	 * posted through it.
	 */
	private Handler handle = null;
	
	/**
	 * Shared by all listeners and overwritten on each tap. Background send threads read it later,
	 * so a second tap before a send runs makes that send use the newer participant.
	 */
	private Participant participantToHandleOnTouch;
	
	private PresentationDialog dialog;
	
	/**
	 * While true, the polling loop skips redraws, so the open popup's anchor view is not removed
	 * from under it. It is set when a popup opens, and cleared on dismiss or after a block or
	 * unblock.
	 */
	private boolean isPopUpMenuShown;
	
	
	/**
	 * Blocks its thread until keepServerParticipantsUpdateThread turns false, so it must be run
	 * off the UI thread. Each pass posts a full rebuild of the online list to the UI thread, then
	 * waits one second.
	 */
	private void UpdateServerOnlineUsersQueueOnScreen()
	{
		// The flag is checked only once per pass. The loop can end up to about one second after
		// the flag is cleared.
		while(keepServerParticipantsUpdateThread)
		{	
			// Polls every 20 ms while a popup is open, so a rebuild starts soon after the menu
			// closes.
			if(true == isPopUpMenuShown) 
			{
				try
		        {
		            Thread.currentThread();
		            // Thread.currentThread() above has no effect, since sleep is static and always
		            // acts on the calling thread.
		            Thread.sleep(20);
		        }
		        catch (InterruptedException e)
		        {
					e.printStackTrace();
				}
				
				// Goes back to the flag check without posting a redraw.
				continue;
			}
			
			// Views may only be touched on the UI thread, so the whole rebuild runs in this posted
			// runnable. A runnable is posted every second, whether or not the previous one has
			// run.
			handle.post(new Runnable() 
			{   
			     @Override
			     public void run() 
			     { 
			    	// Row width leaves 40 px of margin. Example: a 720 px wide screen gives width
			    	// 680.
			    	int width				= (screenWidth - 40);
					// Each row gets a fifth of half the space left below the content view.
					// Example: 1280 - 200 gives 1080, which becomes 540, and then 108 px.
					int participantViewSize	= (screenHeight - contentViewHeight)*50/100/5;
						
					int participantsCount	= 0;
					
					final ArrayList<UIModelViewSettings> onlineGeoFriendsCollection	= new ArrayList<UIModelViewSettings>();
					final ArrayList<UIModelViewSettings> onlineHeteroFriendsCollection	= new ArrayList<UIModelViewSettings>();
			     
					// Old rows are dropped before the new ones are built, so every listener from
					// the previous pass goes away with its view.
					scrolledServerOnlineParticipantsView.removeAllViews();
					
					final LinearLayout inScrollLayout = new LinearLayout(MainActivity.this);
		    		
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		    	 		
					inScrollLayout.setLayoutParams(layoutParams);
					inScrollLayout.setOrientation(LinearLayout.VERTICAL);
		    		
					//Server participants
					try
					{
						// The length is read again on every pass, so the count can change while
						// listeners on the UI thread edit the list.
						while(participantsCount < onlineServerParticipantsList.GetListLength())
						{
							// Null slots are skipped but still counted, so the indices stay lined
							// up with the list.
							if(onlineServerParticipantsList.GetParticipant(participantsCount) != null)
							{
								// A participant that is online may not also be pending.
								pendingServerParticipantsList.RemoveParticipant(onlineServerParticipantsList.GetParticipant(participantsCount));
								
								final UIModelViewSettings modelView		= new UIModelViewSettings(MainActivity.this, 
																				 		  R.layout.participant_view, 
																				 		  R.id.participantImage, 
																				 		  R.id.participantImageGeo,
																				 		  R.id.participantName, 
																				 		  R.id.participantStatus,
																				 		  R.id.imageViewParticipantBlocked,
																				 		  R.id.participantImageSettings);
		    			
		    		    // Blocked status 0 shows as selected, and any other value as unselected.
		    		    if(onlineServerParticipantsList.GetParticipant(participantsCount).GetBlockedStatus() == 0)
		    		    	modelView.SetIsCheckBoxSelected(true);
		    		    else
		    		    	modelView.SetIsCheckBoxSelected(false);
		    		    
		    		    //set parameters for views
		    		    modelView.SetImageBitmap(Bitmap.createScaledBitmap(onlineServerParticipantsList.GetParticipant(participantsCount).GetAvatar(), participantViewSize, participantViewSize, false));
		    		    // The settings icon is 8% of the row width wide and 55% of the row height
		    		    // tall. Example: 680 and 108 give 54 x 59.
		    		    modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(userSettingsMenu, width*8/100, participantViewSize*55/100, false));
		    		    // Square geo icon at 8% of the row width. Example: 680 gives 54 px.
		    		    modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIconBlue, width*8/100, width*8/100, false));
		    		    
		    		    // The location icon is shown only for user type 0, the same type that is
		    		    // gathered into the geo collection below.
		    		    if(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserType() == 0)
		    		    	modelView.GetLocationView().setVisibility(View.VISIBLE);
		    		    else
		    		    	modelView.GetLocationView().setVisibility(View.INVISIBLE);
		    		    
		    		    // Only the value 255 draws the unchecked box. Every other status draws
		    		    // checked, which matches the 0 test above.
		    		    if(255 == onlineServerParticipantsList.GetParticipant(participantsCount).GetBlockedStatus())
		    		    	modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBox, width*7/100, width*7/100, false));
		    		    else
		    		    	modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox, width*7/100, width*7/100, false));
		    		    	
		    		    //Participant's view touch listener preparation
		    		    final String partUsername	= onlineServerParticipantsList.GetParticipant(participantsCount).GetUserName();
		    		    // The name and id are copied into finals so the listeners can read them
		    		    // after the loop index has moved on.
		    		    final String partId			= onlineServerParticipantsList.GetParticipant(participantsCount).GetUserId();
		    		    
		    		    //Toggle the participant's blocked status
		    		    modelView.GetRelativeLayoutEye().setOnClickListener(new View.OnClickListener() 
				    		{	
								// Toggles between 0 and 255. The state is read again by name at
								// tap time, because a redraw may have put a new object in the
								// list.
								@Override
								public void onClick(View v)
								{
									// Returns null when the name is no longer in the list. Nothing
									// here checks for that.
									participantToHandleOnTouch = onlineServerParticipantsList.GetParticipant(partUsername);
									
									if(255 == participantToHandleOnTouch.GetBlockedStatus())
					    			{
		    			    			modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox, width*7/100, width*7/100, false));
		    			    			participantToHandleOnTouch.SetBlockedStatus(0);
		    			    			
		    			    			// Removing and adding again moves the changed entry to the
		    			    			// end of the list.
		    			    			onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
		    			    			onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
		    			    			
		    			    			// Drops the id from the blocked geo list. Removing inside
		    			    			// a forward loop skips the next element, and contains() is
		    			    			// a substring match, so any entry that only contains the
		    			    			// id also triggers a removal.
		    			    			for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
		    			    			{
		    			    				if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
		    			    					GetBlockedGeoUsersList().remove(participantToHandleOnTouch.GetUserId());
		    			    			}
		    			    				
		    			    			// Only user type 1 is told about the change over the
		    			    			// network. Other types change only locally.
		    			    			if(1 == participantToHandleOnTouch.GetUserType())
		    			    				new Thread(new Runnable() 
							        				{
							        			    	@Override
							        					public void run()
							        			    	{
								        			    	//Prepare and send message
								        			    	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								    					
								        			    	command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
								    					
								        			    	SetCommandOnMain(command);
								        	 			
								        			    	serverController.SendStringMessage(command.PrepareTextCommand(), 0);
								        			    	
								        			    	GetCommandOnMain().SetSent(true);
							        			    	}
							        				}).start();
								    			
								    			// Returning early keeps the unblocked path from
								    			// falling through into the block path below.
								    			return;
					    			}
									
									modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBox, width*7/100, width*7/100, false));
					    			participantToHandleOnTouch.SetBlockedStatus(255);
					    			
					    			onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
					    			onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
					    			
					    			// Both branches end in a duplicate check. An empty list just
					    			// gets the id added.
					    			if(GetBlockedGeoUsersList().size() == 0)
			    			    		GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
			    			    	else if(GetBlockedGeoUsersList().size() != 0)
			    			    	{
			    			    		boolean alreadyListed = false;
			    			    		for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
			    			    		{
			    			    			// contains() matches substrings here, so an id that
			    			    			// appears inside a longer entry counts as already
			    			    			// listed and is not added.
			    			    			if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
			    			    				alreadyListed = true;
			    			    		}
			    			    		if(!alreadyListed)
			    			    			GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
			    			    	}
					    			
					    			if(1 == participantToHandleOnTouch.GetUserType())
				    			    	new Thread(new Runnable() 
					        				{
					        			    	@Override
					        					public void run()
					        			    	{
					        			    		//Prepare and send message
					        			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
					    					
					        			    		command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
					    					
					        			    		SetCommandOnMain(command);
					        	 			
					        			    		serverController.SendStringMessage(command.PrepareTextCommand(), 0);
					        			    	
					        			    		GetCommandOnMain().SetSent(true);
					        			    	}
					        				}).start();
								}
				    	 	});
		    		    
		    		    // Same toggle as the eye area, attached to the checkbox itself.
		    		    modelView.GetCheckBoxView().setOnClickListener(new View.OnClickListener() 
				    		{	
								@Override
								public void onClick(View v)
								{
									participantToHandleOnTouch = onlineServerParticipantsList.GetParticipant(partUsername);
									
									if(255 == participantToHandleOnTouch.GetBlockedStatus())
					    			{
		    			    			modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox, width*7/100, width*7/100, false));
		    			    			participantToHandleOnTouch.SetBlockedStatus(0);
		    			    			
		    			    			onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
		    			    			onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
		    			    			
		    			    			for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
		    			    			{
		    			    				if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
		    			    					GetBlockedGeoUsersList().remove(participantToHandleOnTouch.GetUserId());
		    			    			}
		    			    				
		    			    			if(1 == participantToHandleOnTouch.GetUserType())
		    			    				new Thread(new Runnable() 
							        				{
							        			    	@Override
							        					public void run()
							        			    	{
								        			    	//Prepare and send message
								        			    	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								    					
								        			    	command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
								    					
								        			    	SetCommandOnMain(command);
								        	 			
								        			    	serverController.SendStringMessage(command.PrepareTextCommand(), 0);
								        			    	
								        			    	GetCommandOnMain().SetSent(true);
							        			    	}
							        				}).start();
								    			
								    			return;
					    			}
									
									modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBox, width*7/100, width*7/100, false));
					    			participantToHandleOnTouch.SetBlockedStatus(255);
					    			
					    			onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
					    			onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
					    			
					    			if(GetBlockedGeoUsersList().size() == 0)
			    			    		GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
			    			    	else if(GetBlockedGeoUsersList().size() != 0)
			    			    	{
			    			    		boolean alreadyListed = false;
			    			    		for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
			    			    		{
			    			    			if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
			    			    				alreadyListed = true;
			    			    		}
			    			    		if(!alreadyListed)
			    			    			GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
			    			    	}
					    			
					    			if(1 == participantToHandleOnTouch.GetUserType())
				    			    	new Thread(new Runnable() 
					        				{
					        			    	@Override
					        					public void run()
					        			    	{
					        			    		//Prepare and send message
					        			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
					    					
					        			    		command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
					    					
					        			    		SetCommandOnMain(command);
					        	 			
					        			    		serverController.SendStringMessage(command.PrepareTextCommand(), 0);
					        			    	
					        			    		GetCommandOnMain().SetSent(true);
					        			    	}
					        				}).start();
								}
				    	 	});
		    		    
		    		    modelView.SetTextStatus(getResources().getString(R.string.status_online));
		    			
		    			//set color of name for participant views
		    			modelView.GetNameTextView().setTextColor(Color.rgb(51, 103, 214));
		    			modelView.GetTextStatus().setTextColor(Color.rgb(51, 103, 214));
		    			
		    			// Opens the participant menu from the whole dots area. The menu is
		    			// anchored to the three-dots view.
		    			modelView.GetRelativeLayoutDots().setOnClickListener(new View.OnClickListener() 
		    		    {	
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v)
							{
								participantToHandleOnTouch = onlineServerParticipantsList.GetParticipant(partUsername);
							
								PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
								
								// The participant may have left between the redraw and this tap.
								// Then no menu is shown and the popup flag stays false.
								if(participantToHandleOnTouch != null)
								{
									//inflate the menu to be used in popup
									popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
				
									// Which items show depends only on the blocked state: block
									// for unblocked users, unblock for blocked ones. Add friend
									// shows only for user type 0.
									if(255 != participantToHandleOnTouch.GetBlockedStatus())
									{
										popup.getMenu().findItem(R.id.menu_block).setVisible(true);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(false);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
										if(participantToHandleOnTouch.GetUserType() == 0)
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(true);
										else
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
									}
									else
									{
										popup.getMenu().findItem(R.id.menu_block).setVisible(false);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(true);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
										if(participantToHandleOnTouch.GetUserType() == 0)
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(true);
										else
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
									}
										
									// Set before show() so the polling loop stops rebuilding while
									// the menu is open.
									isPopUpMenuShown = true;
										
									popup.show();
									 
									// The dismiss listener is set after show(). It still fires,
									// because dismissal can only happen later.
									popup.setOnDismissListener(new PopupMenu.OnDismissListener()
									{
										@Override
										public void onDismiss(PopupMenu menu)
										{
											ResetIsPopUpMenuShown();
										}
									});
									 
									//establish a listener for the popup menu
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										// Menu items are matched by title text against string
										// resources, so a resource and its menu title must stay
										// equal.
										public boolean onMenuItemClick(MenuItem item)
										{
											/************************************** NOTIFICATION ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_send_notification)))
											{
												// The notification dialog offers two fixed messages.
												// The first is preselected, so the checked position
												// is never empty on send.
												final AlertDialog.Builder builder = new AlertDialog.Builder(context);
												
												final CharSequence[] items = {getResources().getString(R.string.dialogue_message_btn_i_will_watch), getResources().getString(R.string.dialogue_message_btn_i_will_show)};
												
												TextView textViewCustomTitle = new TextView(context);
												textViewCustomTitle.setText(getResources().getString(R.string.menu_send_notification));
												textViewCustomTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
												textViewCustomTitle.setTextColor(Color.BLACK);
												textViewCustomTitle.setPadding(0, 20, 0, 0);
												textViewCustomTitle.setTextSize(20);
												Typeface type_face = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
												textViewCustomTitle.setTypeface(type_face);
												
												builder.setCustomTitle(textViewCustomTitle);
												
												builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int item)
												   	{
														switch(item)
														{
															default:
																break;
														}
												   	}
										   		});
												
												builder.setPositiveButton(getResources().getString(R.string.submenu_button_send), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
												   	{
														// Reads the chosen radio row when Send is pressed.
														// The single-choice listener above does nothing.
														int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
												   		
												   		String messageToSend = "";
												   		
												   		switch(selectedPosition)
												   		{
															case 0:
																messageToSend = messageToSend + getResources().getString(R.string.dialogue_message_btn_i_will_watch);
																
																break;
															case 1:
																messageToSend = messageToSend + getResources().getString(R.string.dialogue_message_btn_i_will_show);
																
																break;
															default:
																break;
												   		}
												   		
												   		//Prepare and send message
												   		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
														
												   		// This path sends the bare message. The copy on the
												   		// three-dots view puts the local user name and ": "
												   		// in front of it.
												   		command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId(), "", GetPrefs().GetLocalUserName(), messageToSend);
														
												   		SetCommandOnMain(command);
							        	 			
							        			    	// This network send runs directly in the dialog
							        			    	// callback on the UI thread, unlike block and
							        			    	// unblock, which start a thread.
							        			    	GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
							        			    	
							        			    	GetCommandOnMain().SetSent(true);
												   	}
										   		});
												
												builder.setNegativeButton(getResources().getString(R.string.submenu_button_cancel), new DialogInterface.OnClickListener()
												{
												   	@Override
												   	public void onClick(DialogInterface dialog, int which)
												   	{
												   		dialog.dismiss();
												   	}
										   		});
									
												builder.create().show();
											}
											
											/************************************** BLOCK ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_block)))
											{
												// Block acts only on status 0. A participant with
												// any other non-255 status gets no change, but the
												// menu flag is still cleared.
												if(participantToHandleOnTouch.GetBlockedStatus() == 0)
									    		{	
													// The avatar is replaced with a grey placeholder on
													// both block and unblock. The original avatar is not
													// kept.
													participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
													participantToHandleOnTouch.SetBlockedStatus(255);
													
													onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
													
													if(GetBlockedGeoUsersList().size() == 0)
						    			    		GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
					    			    			else if(GetBlockedGeoUsersList().size() != 0)
					    			    			{
					    			    				boolean alreadyListed = false;
					    			    				for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
					    			    				{
					    			    					if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
					    			    						alreadyListed = true;
					    			    				}
					    			    				if(!alreadyListed)
					    			    					GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
					    			    			}
													
													if(1 == participantToHandleOnTouch.GetUserType())
								    			    	new Thread(new Runnable() 
									        				{
									        			    	@Override
									        					public void run()
									        			    	{
									        			    		//Prepare and send message
									        			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
									    					
									        			    		command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
									    					
									        			    		SetCommandOnMain(command);
									        	 			
									        			    		serverController.SendStringMessage(command.PrepareTextCommand(), 0);
									        			    	
									        			    		GetCommandOnMain().SetSent(true);
									        			    	}
									        				}).start();
									    		}
													
												// Cleared by hand as well as in onDismiss, so
												// redraws go on at once after a block.
												isPopUpMenuShown = false;
												
												return true;
											}
												
											/************************************ UNBLOCK ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
											{
												if(255 == participantToHandleOnTouch.GetBlockedStatus())
									    		{
													participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
													participantToHandleOnTouch.SetBlockedStatus(0);
													
													onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
													
													for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
								    			    {
								    			    	if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
								    			    		GetBlockedGeoUsersList().remove(participantToHandleOnTouch.GetUserId());
								    			    }
													
													if(1 == participantToHandleOnTouch.GetUserType())
								    			    	new Thread(new Runnable() 
									        				{
									        			    	@Override
									        					public void run()
									        			    	{
										        			    	//Prepare and send message
										        			    	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
										    					
										        			    	command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
										    					
										        			    	SetCommandOnMain(command);
										        	 			
										        			    	serverController.SendStringMessage(command.PrepareTextCommand(), 0);
										        			    	
										        			    	GetCommandOnMain().SetSent(true);
									        			    	}
									        				}).start();
								    			}
													
								    			isPopUpMenuShown = false;
										    			
												return true;
											}
											
											// Unhandled items return false and leave the popup
											// flag to onDismiss.
											return false;
										}
									});
								}
								else return;
							}
						});
		    			
		    			// Same menu as the dots area, bound to the three-dots view itself.
		    			modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener() 
		    		    {	
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v)
							{
								participantToHandleOnTouch = onlineServerParticipantsList.GetParticipant(partUsername);
							
								PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
								
								if(participantToHandleOnTouch != null)
								{
									//inflate the menu to be used in popup
									popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
				
									if(255 != participantToHandleOnTouch.GetBlockedStatus())
									{
										popup.getMenu().findItem(R.id.menu_block).setVisible(true);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(false);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
										if(participantToHandleOnTouch.GetUserType() == 0)
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(true);
										else
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
									}
									else
									{
										popup.getMenu().findItem(R.id.menu_block).setVisible(false);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(true);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
										if(participantToHandleOnTouch.GetUserType() == 0)
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(true);
										else
											popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
									}
									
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
									 
									//establish a listener for the popup menu
									popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
									{
										public boolean onMenuItemClick(MenuItem item)
										{
											/************************************** NOTIFICATION ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_send_notification)))
											{
												final AlertDialog.Builder builder = new AlertDialog.Builder(context);
												
												final CharSequence[] items = {getResources().getString(R.string.dialogue_message_btn_i_will_watch), getResources().getString(R.string.dialogue_message_btn_i_will_show)};
												
												TextView textViewCustomTitle = new TextView(context);
												textViewCustomTitle.setText(getResources().getString(R.string.menu_send_notification));
												textViewCustomTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
												textViewCustomTitle.setTextColor(Color.BLACK);
												textViewCustomTitle.setPadding(0, 20, 0, 0);
												textViewCustomTitle.setTextSize(20);
												Typeface type_face = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
												textViewCustomTitle.setTypeface(type_face);
												
												builder.setCustomTitle(textViewCustomTitle);
												
												builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int item)
												   	{
														switch(item)
														{
															default:
																break;
														}
												   	}
										   		});
												
												builder.setPositiveButton(getResources().getString(R.string.submenu_button_send), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
												   	{
														int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
												   		
												   		String messageToSend = "";
												   		
												   		switch(selectedPosition)
												   		{
															case 0:
																messageToSend = messageToSend + getResources().getString(R.string.dialogue_message_btn_i_will_watch);
																
																break;
															case 1:
																messageToSend = messageToSend + getResources().getString(R.string.dialogue_message_btn_i_will_show);
																
																break;
															default:
																break;
												   		}
												   		
												   		//Prepare and send message
												   		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
														
												   		// The message is prefixed with the local user name
												   		// and ": ". Example: "anna: " followed by the
												   		// message text.
												   		command.CreateNotifyCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId(), "", GetPrefs().GetLocalUserName(), GetPrefs().GetLocalUserName()+": "+messageToSend);
														
												   		SetCommandOnMain(command);
							        	 			
							        			    	GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
							        			    	
							        			    	GetCommandOnMain().SetSent(true);
												   	}
										   		});
												
												builder.setNegativeButton(getResources().getString(R.string.submenu_button_cancel), new DialogInterface.OnClickListener()
												{
												   	@Override
												   	public void onClick(DialogInterface dialog, int which)
												   	{
												   		dialog.dismiss();
												   	}
										   		});
									
												builder.create().show();
											}
											
											/************************************** BLOCK ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_block)))
											{
												if(participantToHandleOnTouch.GetBlockedStatus() == 0)
									    		{	
													participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
													participantToHandleOnTouch.SetBlockedStatus(255);
													
													onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
													
													if(GetBlockedGeoUsersList().size() == 0)
						    			    		GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
					    			    			else if(GetBlockedGeoUsersList().size() != 0)
					    			    			{
					    			    				boolean alreadyListed = false;
					    			    				for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
					    			    				{
					    			    					if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
					    			    						alreadyListed = true;
					    			    				}
					    			    				if(!alreadyListed)
					    			    					GetBlockedGeoUsersList().add(participantToHandleOnTouch.GetUserId());
					    			    			}
													
													if(1 == participantToHandleOnTouch.GetUserType())
								    			    	new Thread(new Runnable() 
									        				{
									        			    	@Override
									        					public void run()
									        			    	{
									        			    		//Prepare and send message
									        			    		RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
									    					
									        			    		command.CreateBlockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
									    					
									        			    		SetCommandOnMain(command);
									        	 			
									        			    		serverController.SendStringMessage(command.PrepareTextCommand(), 0);
									        			    	
									        			    		GetCommandOnMain().SetSent(true);
									        			    	}
									        				}).start();
									    		}
													
												isPopUpMenuShown = false;
												
												return true;
											}
												
											/************************************ UNBLOCK ******************************************/
											
											if(item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
											{
												if(255 == participantToHandleOnTouch.GetBlockedStatus())
									    		{
													participantToHandleOnTouch.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
													participantToHandleOnTouch.SetBlockedStatus(0);
													
													onlineServerParticipantsList.RemoveParticipant(participantToHandleOnTouch);
													onlineServerParticipantsList.AddParticipant(participantToHandleOnTouch);
													
													for(int i = 0; i < GetBlockedGeoUsersList().size(); i++)
								    			    {
								    			    	if(GetBlockedGeoUsersList().get(i).contains(participantToHandleOnTouch.GetUserId()))
								    			    		GetBlockedGeoUsersList().remove(participantToHandleOnTouch.GetUserId());
								    			    }
													
													if(1 == participantToHandleOnTouch.GetUserType())
								    			    	new Thread(new Runnable() 
									        				{
									        			    	@Override
									        					public void run()
									        			    	{
										        			    	//Prepare and send message
										        			    	RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
										    					
										        			    	command.CreateUnblockCommandJSONBody(GetPrefs().GetLocalUserID(), participantToHandleOnTouch.GetUserId());
										    					
										        			    	SetCommandOnMain(command);
										        	 			
										        			    	serverController.SendStringMessage(command.PrepareTextCommand(), 0);
										        			    	
										        			    	GetCommandOnMain().SetSent(true);
									        			    	}
									        				}).start();
								    			}
													
								    			isPopUpMenuShown = false;
										    			
												return true;
											}
											
											return false;
										}
									});
								}
								else return;
							}
						});
		    		    
		    		    // Names of 20 characters or more are cut to their first 20 and get "..."
		    		    // added. Example: a 25-character name shows as 23 characters.
		    		    if(20 > onlineServerParticipantsList.GetParticipant(participantsCount).GetUserName().length())
		    		    	modelView.SetText(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserName());
		    		    else
		    		    	modelView.SetText(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserName().substring(0, 20) + "...");
		    			
		    		    //click on participant view starts watching
		    		    modelView.GetCreatedView().setOnClickListener(new View.OnClickListener() 
		    		    {
							@Override
							public void onClick(View v)
							{
								// The Flurry event is logged on every tap, even when nothing opens
								// because a viewer is already showing.
								FlurryAgent.onEvent(getResources().getString(R.string.flurry_online_server_participant));
								
								// Only one picture viewer at a time. Taps are ignored while one
								// exists.
								if(GetViewPictureController() == null)
								{			
						    		int showMediaMode	= 0;
						    		
						    		// User type 2 switches the viewer to media mode 1. Every other
						    		// type uses mode 0.
						    		if(2 == onlineServerParticipantsList.GetParticipant(partUsername).GetUserType())
						    			showMediaMode = 1;
									
						    		SetViewPictureController(ViewPictureController.show(MainActivity.this, getResources().getString(R.string.dialogue_caption_watching), 0, 0, 0.0F, 0, showMediaMode, onlineServerParticipantsList.GetParticipant(partUsername).GetHost()));
						    		
						    		GetPrefs().SetWatchFromIDValue(partId);
						    		
						    		SetWatchingRight(true);
						    		
						    		SetViewingMode(true);
								}
							}
		    		    });
		    		    
		    		    modelView.GetCreatedView().setPadding(0, 0, 0, 0);
		    		    
		    		    // Only types 0 and 1 are collected. A participant of any other type gets a
		    		    // view built but is never shown.
		    		    if(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserType() == 0)
		    			{
		    		    	onlineGeoFriendsCollection.add(modelView);
		    			}
		    			else if(onlineServerParticipantsList.GetParticipant(participantsCount).GetUserType() == 1)
		    		    {
		    		    	onlineHeteroFriendsCollection.add(modelView);
		    		    }
						}
						
						participantsCount++;
					}
					
					// Type 1 rows go first, then type 0 rows. Within each group, the list order is
					// kept.
					for(int i = 0; i < onlineHeteroFriendsCollection.size(); i++)
		    	 			inScrollLayout.addView(onlineHeteroFriendsCollection.get(i).GetCreatedView());
		    	 		
		    	 		for(int i = 0; i < onlineGeoFriendsCollection.size(); i++)
		    	 			inScrollLayout.addView(onlineGeoFriendsCollection.get(i).GetCreatedView());
		    		}
					catch(Exception e){}
		    	 		
		    		// Added even after a failure, so the scroll view is never left empty of its
		    		// layout.
		    		scrolledServerOnlineParticipantsView.addView(inScrollLayout);
					
					// Cause a redraw.
					scrolledServerOnlineParticipantsView.postInvalidate();
			     } 
			});
				
			try
	        {
	            Thread.currentThread();
	            // Polling period of one second between redraw posts.
	            Thread.sleep(1000);
	        }
	        catch (InterruptedException e)
	        {
				e.printStackTrace();
			}
		}
	}
}
