package com.renbevia.android;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListBlocked;
import com.renbevia.android.shared.ParticipantListOnline;
import com.renbevia.android.shared.ParticipantListShowing;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPClient;
import com.renbevia.android.ui.PresentationDialog;
import com.renbevia.android.ui.UIModelViewSettings;
import com.renbevia.android.utils.Utils;

public class MainActivity extends ActionBarActivity
{	
	private int contentViewHeight;
	Context context = this;

	private ParticipantListOnline onlineBonjourParticipantsList = null;
	private ParticipantListShowing showingBonjourParticipantsList = null;
	private ParticipantListBlocked blockedBonjourParticipantsList = null;
	private ScrollView scrolledBonjourShowingParticipantsView = null;
	private ScrollView scrolledBonjourBlockedParticipantsView = null;
	private boolean keepBonjourParticipantsUpdateThread = false;
	private Handler handle = null;
	private int screenWidth = 0;
	private int screenHeight = 0;	
	private Bitmap userSettingsMenu;
	private Bitmap geoLocationIcon;
	private Bitmap selectedCheckBox;
	private Bitmap unselectedCheckBox;
	public static boolean isPresentationDialogShown = false;
	private PresentationDialog dialog;
	private boolean isPopUpMenuShown;
	
	private void UpdateBonjourBlockedUsersQueueOnScreen()
	{
		// Polls while the flag stays set; each pass posts one full rebuild of the blocked list to
		// the UI thread, then sleeps for one second.
		while(this.keepBonjourParticipantsUpdateThread)
		{
			// While a participant popup is open the list is not rebuilt, because rebuilding would
			// remove the anchor view the menu is attached to; the loop only naps 20 ms and checks
			// again.
			if(isPopUpMenuShown)
			{
				try
				{
					Thread.currentThread().sleep(20);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}				
				
				continue;
			}
			
			this.handle.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Rows use the screen width less 40 pixels; icon sizes below are 8 percent of
					// this width.
					int width = screenWidth - 40;
					// Each row's height is one fifth of half the space left below the content
					// view, e.g. (1280 - 280) * 50/100 / 5 = 100 pixels.
					int height = (screenHeight - contentViewHeight) * 50/100 / 5;
					
					// The whole list is cleared and rebuilt on every tick, so rows reflect the
					// list's current contents rather than being patched in place.
					scrolledBonjourBlockedParticipantsView.removeAllViews();
					
					LinearLayout inScrollLayout = new LinearLayout(MainActivity.this);			
					inScrollLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					inScrollLayout.setOrientation(LinearLayout.VERTICAL);
					
					// Any exception thrown while building rows is swallowed, so the rows added
					// before the failure are still shown and the next tick tries again.
					try
					{
						for(int cnt = 0; cnt < blockedBonjourParticipantsList.GetListLength(); cnt++)
						{
							// Null entries in the list are skipped and produce no row.
							if(null != blockedBonjourParticipantsList.GetParticipant(cnt))
							{							
								final UIModelViewSettings modelView = new UIModelViewSettings(MainActivity.this, R.layout.participant_view, R.id.participantImage, R.id.participantImageGeo, R.id.participantName, R.id.participantStatus, R.id.imageViewParticipantBlocked, R.id.participantImageSettings);
								modelView.SetImageBitmap(Bitmap.createScaledBitmap(blockedBonjourParticipantsList.GetParticipant(cnt).GetAvatar(), height, height, false));
								modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(userSettingsMenu, width*8/100, height*55/100, false));
								modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIcon, width*8/100, width*8/100, false));
								modelView.GetLocationView().setVisibility(View.INVISIBLE);
								modelView.SetTextStatus(getResources().getString(R.string.status_online));
								modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(unselectedCheckBox, width*8/100, width*8/100, false));
								modelView.GetNameTextView().setTextColor(Color.rgb(51, 103, 214));
								modelView.GetTextStatus().setTextColor(Color.rgb(51, 103, 214));
								// The user name is captured now, because the click handler runs
								// later and looks the participant up by name instead of by index,
								// which may have shifted by then.
								final String partUsername = blockedBonjourParticipantsList.GetParticipant(cnt).GetUserName();
								
								modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener()
								{
									@SuppressLint("NewApi")
									@Override
									public void onClick(View v)
									{
										PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
										//Inflating the Popup using xml file
										popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
										popup.getMenu().findItem(R.id.menu_block).setVisible(false);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(true);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(false);

										
										// This pauses both refresh loops until the menu is
										// dismissed or an item is handled.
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
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
										{

											public boolean onMenuItemClick(MenuItem item)																						
											{
												if (item.getTitle().equals(getResources().getString(R.string.menu_unblock)))
												{
													isPopUpMenuShown = false;
													// The participant is fetched again by name when the
													// click happens, because the list may have changed
													// since the row was built.
													Participant part = blockedBonjourParticipantsList.GetParticipant(partUsername);
													// Blocked participants carry status 255; unblocking resets it to 0
													if(255 == part.GetBlockedStatus())
													{
														// The avatar is reset according to the user id, so
														// specific ids get a device image and every other id
														// gets the generic grey person.
														if(part.GetUserId().equalsIgnoreCase("123456789"))
															part.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.apple_tv_device));
														else if(part.GetUserId().equalsIgnoreCase("1581ba7a41946fb6e6b55a0294f997dd"))
															part.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.chromecast_device));
														else
															part.SetAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.grey_person));
														
														// The status is reset before the participant moves
														// from the blocked list to the online list, so the
														// online list receives it already unblocked.
														part.SetBlockedStatus(0);
														blockedBonjourParticipantsList.RemoveParticipant(part);											
														onlineBonjourParticipantsList.AddParticipant(part);
													}											
													
													// Returning true marks the click as handled; any
													// other item returns false.
													return true;
												}

												return false;

											}
										});
									}
								});
								// Names of 20 or more characters are cut to their first 20 and
								// followed by "..."; shorter names are shown whole.
								if(20 > blockedBonjourParticipantsList.GetParticipant(cnt).GetUserName().length())
								{
									modelView.SetText(blockedBonjourParticipantsList.GetParticipant(cnt).GetUserName());				
								}
								else
								{
									modelView.SetText(blockedBonjourParticipantsList.GetParticipant(cnt).GetUserName().substring(0, 20) + "...");
								}
								
								modelView.GetCreatedView().setPadding(0, 0, 0, 0);
								inScrollLayout.addView(modelView.GetCreatedView());					
							}
						}
					}
					catch(Exception e)
					{}
				
					scrolledBonjourBlockedParticipantsView.addView(inScrollLayout);
					scrolledBonjourBlockedParticipantsView.postInvalidate();
				}
			});
			
			try
			{
				// One refresh per second; an interrupt is only logged and does not stop the loop,
				// which ends only when the flag is cleared.
				Thread.currentThread().sleep(1 * 1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works like the blocked-list loop but for showing participants; rows here get a hidden
	 * checkbox and three-dots icon and a visible location icon.
	 */
	private void UpdateBonjourShowingUsersQueueOnScreen()
	{
		while(this.keepBonjourParticipantsUpdateThread)
		{
			if(this.isPopUpMenuShown)
			{
				try
				{
					Thread.currentThread().sleep(20);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				continue;
			}

			
			handle.post(new Runnable()
			{
				@Override
				public void run()
				{				
					int width = screenWidth - 40;
					int height = (screenHeight - contentViewHeight) * 50/100 / 5;
					
					scrolledBonjourShowingParticipantsView.removeAllViews();
					
					LinearLayout inScrollLayout = new LinearLayout(MainActivity.this);			
					inScrollLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					inScrollLayout.setOrientation(LinearLayout.VERTICAL);
					
					try
					{
						for(int cnt = 0; cnt < showingBonjourParticipantsList.GetListLength(); cnt++)
						{
							if(null != showingBonjourParticipantsList.GetParticipant(cnt))
							{							
								final UIModelViewSettings modelView = new UIModelViewSettings(MainActivity.this, R.layout.participant_view, R.id.participantImage, R.id.participantImageGeo, R.id.participantName, R.id.participantStatus, R.id.imageViewParticipantBlocked, R.id.participantImageSettings);
								modelView.SetImageBitmap(Bitmap.createScaledBitmap(showingBonjourParticipantsList.GetParticipant(cnt).GetAvatar(), height, height, false));
								modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(userSettingsMenu, width*8/100, height*54/100, false));								
								modelView.SetTextStatus(getResources().getString(R.string.status_showing));
								modelView.GetTextStatus().setTextColor(Color.rgb(88, 138, 18));
								modelView.GetNameTextView().setTextColor(Color.rgb(88, 138, 18));
								modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox, width*8/100, width*8/100, false));
								modelView.GetCheckBoxView().setVisibility(View.INVISIBLE);
								// The three-dots view is hidden, so the popup listener attached
								// below cannot be triggered from this row as built.
								modelView.GetThreeDotsView().setVisibility(View.INVISIBLE);
								modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIcon, width*8/100, width*8/100, false));
								modelView.GetLocationView().setVisibility(View.VISIBLE);
								final String partUsername = showingBonjourParticipantsList.GetParticipant(cnt).GetUserName();
								
								modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener()
								{
									@SuppressLint("NewApi")
									@Override
									public void onClick(View v)
									{
										PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
										//Inflating the Popup using xml file
										popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
										popup.getMenu().findItem(R.id.menu_block).setVisible(false);
										popup.getMenu().findItem(R.id.menu_unblock).setVisible(true);
										popup.getMenu().findItem(R.id.menu_add_friend).setVisible(false);
										popup.getMenu().findItem(R.id.menu_remove_from_pending_list).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_invitation).setVisible(false);
										popup.getMenu().findItem(R.id.menu_send_notification).setVisible(true);
										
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
										popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
										{
											public boolean onMenuItemClick(android.view.MenuItem item)
											{
												// The pause flag is cleared and false is returned,
												// so the item is left unhandled here.
												isPopUpMenuShown = false;
												
												return false;
												
											}
										});

									}
								});										
							
								// Errors from one row are swallowed so that the row is still added
								// and the loop continues with the next participant.
								try
								{
									if(20 > showingBonjourParticipantsList.GetParticipant(cnt).GetUserName().length())
									{
										modelView.SetText(showingBonjourParticipantsList.GetParticipant(cnt).GetUserName());				
																			}
									else
									{
										modelView.SetText(showingBonjourParticipantsList.GetParticipant(cnt).GetUserName().substring(0, 20) + "...");
									}
									
									// The participant with user id "1" opens the presentation
									// dialog instead of starting a watch session; continue skips
									// the generic click handler and the second add below.
									if("1".equalsIgnoreCase(showingBonjourParticipantsList.GetParticipant(cnt).GetUserId()))
									{
										modelView.GetCreatedView().setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												FlurryAgent.onEvent(getResources().getString(R.string.flurry_click_default_user));

												// The static flag keeps a second dialog from opening
												// while one is already shown.
												if(!isPresentationDialogShown)
												{
													isPresentationDialogShown = true;
													dialog = new PresentationDialog(context, screenWidth);
													dialog.setCanceledOnTouchOutside(true);
													dialog.show();
													
												}
											}
											
										});
										
										modelView.GetCreatedView().setPadding(0, 0, 0, 0);
										inScrollLayout.addView(modelView.GetCreatedView());					

										
										continue;
									}									
									
									modelView.GetCreatedView().setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View view)
										{
											FlurryAgent.onEvent(getResources().getString(R.string.flurry_showing_bonjour_participant));									
											
											// The participant is looked up by name at click time;
											// if it has left the list since the row was built,
											// nothing happens.
											if(null != showingBonjourParticipantsList.GetParticipant(partUsername))
											{
												final Participant part = showingBonjourParticipantsList.GetParticipant(partUsername);
												
												// A new TCP client is attached on every click, and
												// the network work runs off the UI thread.
												part.SetClient(new RenbeViaTCPClient(part.GetURL(), MainActivity.this));
												new Thread(new Runnable()
												{
													@Override
													public void run()
													{
														// If the connection check fails, the participant is
														// removed, but the code still goes on to test the
														// socket.
														if(!Utils.CheckParticipantConnection(part.GetClient()))
														{	
															Utils.RemoveParticipantFromBonjour(part, MainActivity.this);
														}
												
														if(null != part.GetClient().GetSocket())
														{
															RenbeViaCommandWrapper command=new RenbeViaCommandWrapper();
															command.CreateWatchStartCommandJSONBody(GetPrefs().GetLocalUserID(), part.GetUserId());
															
															// Any nonzero result from sending the watch-start
															// command stops the client thread and removes the
															// participant.
															if(0 != part.GetClient().SendStringMessage(command.PrepareTextCommand(), 0))
															{
																part.GetClient().StopThread();
																Utils.RemoveParticipantFromBonjour(part, MainActivity.this);
															}
														}													
													}
												}).start();
											}
										}
										
									});
								}
								catch(Exception e)
								{}
							
								modelView.GetCreatedView().setPadding(0, 0, 0, 0);
								inScrollLayout.addView(modelView.GetCreatedView());					
							}
						}
					}
					catch(Exception e)
					{}
					
					scrolledBonjourShowingParticipantsView.addView(inScrollLayout);
					scrolledBonjourShowingParticipantsView.postInvalidate();
				}
			});
			
			try
			{
				Thread.currentThread().sleep(1 * 1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
