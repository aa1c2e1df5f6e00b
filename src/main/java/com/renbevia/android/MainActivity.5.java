package com.renbevia.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.server.TCPConnectionController;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.ParticipantListPending;
import com.renbevia.android.shared.ParticipantListShowing;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.ui.UIModelViewSettings;
import com.renbevia.android.ui.ViewPictureController;
import com.renbevia.android.utils.Utils;
import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {

	private int contentViewHeight;
	
	private ParticipantListShowing showingServerParticipantsList = null;
	private ParticipantListPending pendingServerParticipantsList = null;
	
	private ScrollView scrolledServerShowingParticipantsView = null;
	
	private boolean keepServerParticipantsUpdateThread = false;
	
	private Handler handle = null;
	
	private int screenWidth = 0;
	private int screenHeight = 0;

	private TCPConnectionController serverController = null;
	
	private Bitmap userSettingsMenu = null;
	private Bitmap geoLocationIcon = null;
	private Bitmap selectedCheckBox = null;
	
	private ArrayList<String> sendWatchRequests;
	
	private Participant participantToHandleOnTouch = null;
	private boolean isPopUpMenuShown = false;

	// Rebuilds the list of showing participants once a second while the update flag is set;
	// redrawing is suspended while a participant popup menu is open.
	private void UpdateServerShowingUsersQueueOnScreen() {
		// The flag is only checked once per cycle, so clearing it stops the loop up to about a
		// second later.
		while (keepServerParticipantsUpdateThread) {
			// While a popup menu is open, the list is not rebuilt, because removing all views
			// would also remove the three-dots view the menu is anchored to. The flag is polled
			// every 20 ms until the menu's dismiss listener clears it.
			if (isPopUpMenuShown) {
				try {
					Thread.sleep(20L);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
			}
			handle.post(new Runnable() {
				@Override
				public void run() {
					// The settings, check box and location icons are scaled to 7% of this width;
					// with a screen width of 1080 that is 1040 * 7 / 100 = 72 pixels.
					int width = screenWidth - 40;
					// Each row is a fifth of half the space left below the content view; with a
					// screen height of 1920 and a content height of 920, that is 1000 * 50 / 100 /
					// 5 = 100 pixels.
					int height = (screenHeight - contentViewHeight) * 50 / 100 / 5;
					// The previous rows are cleared first so each rebuild shows the current list
					// only once.
					scrolledServerShowingParticipantsView.removeAllViews();
					LinearLayout inScrollLayout = new LinearLayout(MainActivity.this);
					inScrollLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					inScrollLayout.setOrientation(LinearLayout.VERTICAL);
					try {
						for (int cnt = 0; cnt < showingServerParticipantsList.GetListLength(); cnt++) {
							if (showingServerParticipantsList.GetParticipant(cnt) != null) {
								// A participant that is showing is taken out of the pending list,
								// so it never appears in both lists.
								pendingServerParticipantsList.RemoveParticipant(showingServerParticipantsList.GetParticipant(cnt));
								final UIModelViewSettings modelView = new UIModelViewSettings(MainActivity.this,
										R.layout.participant_view, R.id.participantImage, R.id.participantImageGeo,
										R.id.participantName, R.id.participantStatus, R.id.imageViewParticipantBlocked,
										R.id.participantImageSettings);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
								params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
								params.addRule(RelativeLayout.CENTER_IN_PARENT);
								modelView.GetAvatarView().setLayoutParams(params);
								modelView.GetAvatarView().setImageResource(R.drawable.blinking_animation);
								((AnimationDrawable) modelView.GetAvatarView().getDrawable()).start();
								modelView.SetImageSettingsBitmap(Bitmap.createScaledBitmap(userSettingsMenu,
										width * 7 / 100, height * 54 / 100, false));
								modelView.SetTextStatus(getResources().getString(R.string.status_showing));
								modelView.GetTextStatus().setTextColor(Color.rgb(88, 138, 18));
								modelView.GetNameTextView().setTextColor(Color.rgb(88, 138, 18));
								modelView.SetCheckBoxIcon(Bitmap.createScaledBitmap(selectedCheckBox,
										width * 7 / 100, width * 7 / 100, false));
								modelView.GetCheckBoxView().setVisibility(View.INVISIBLE);
								modelView.GetThreeDotsView().setVisibility(View.INVISIBLE);
								modelView.SetGeoLocationIcon(Bitmap.createScaledBitmap(geoLocationIcon,
										width * 7 / 100, width * 7 / 100, false));
								// Only participants of type 0 show the location icon.
								if (showingServerParticipantsList.GetParticipant(cnt).GetUserType() == 0) {
									modelView.GetLocationView().setVisibility(View.VISIBLE);
								} else {
									modelView.GetLocationView().setVisibility(View.INVISIBLE);
								}
								final String partUsername = showingServerParticipantsList.GetParticipant(cnt).GetUserName();
								final String partId = showingServerParticipantsList.GetParticipant(cnt).GetUserId();
								modelView.GetThreeDotsView().setOnClickListener(new View.OnClickListener() {
									@Override
									@SuppressLint("NewApi")
									public void onClick(View v) {
										// The participant is looked up again by username when
										// clicked, not by the captured index, because the list can
										// change between rebuilds. If the participant is gone, no
										// menu is shown.
										participantToHandleOnTouch = showingServerParticipantsList.GetParticipant(partUsername);
										PopupMenu popup = new PopupMenu(MainActivity.this, modelView.GetThreeDotsView());
										if (participantToHandleOnTouch != null) {
											popup.getMenuInflater().inflate(R.menu.participants_menu, popup.getMenu());
											isPopUpMenuShown = true;
											popup.show();
											popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
												@Override
												public void onDismiss(PopupMenu menu) {
													ResetIsPopUpMenuShown();
												}
											});
										}
									}
								});
								// Names of 20 or more characters are cut to their first 20
								// characters, followed by an ellipsis.
								if (20 > showingServerParticipantsList.GetParticipant(cnt).GetUserName().length()) {
									modelView.SetText(showingServerParticipantsList.GetParticipant(cnt).GetUserName());
								} else {
									modelView.SetText(showingServerParticipantsList.GetParticipant(cnt).GetUserName().substring(0, 20) + "...");
								}
								modelView.GetCreatedView().setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										FlurryAgent.onEvent(getResources().getString(R.string.flurry_showing_server_participant));
										// The click is ignored if the participant has left the
										// showing list since the row was drawn.
										if (showingServerParticipantsList.GetParticipant(partUsername) != null) {
											// A new picture dialog is opened only when none
											// exists. Either way, the watch target and viewing
											// state below are updated.
											if (GetViewPictureController() == null) {
												int isWatchingFromChannel = 0;
												// participants of type 2 are watched through a channel on the picture server
												if (2 == showingServerParticipantsList.GetParticipant(partUsername).GetUserType()) {
													final String ip = GetPrefs().GetSVCDDAddress();
													final int port = GetPrefs().GetSVCDDPort();
													handle.post(new Runnable() {
														@Override
														public void run() {
															InitPictureControllerConnection(ip, port);
															// The connection is checked up to three more times,
															// 50 ms apart, before giving up.
															for (int retryCnt = 0; !Utils.CheckPictureConnection(GetPictureController())
																	&& 3 != retryCnt; retryCnt++) {
																try {
																	Thread.sleep(50L);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}
															// The register and picture-count commands are only
															// sent over a live connection, but the dialog is
															// shown either way.
															if (Utils.CheckPictureConnection(GetPictureController())) {
																RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																command.CreateRegisterWatcherChannelCommandJSONBody(GetPrefs().GetLocalUserID(),
																		showingServerParticipantsList.GetParticipant(partUsername).GetHost());
																GetPictureController().SendStringMessage(command.PrepareTextCommand(), 0);
																RenbeViaCommandWrapper command1 = new RenbeViaCommandWrapper();
																command1.CreateNumberOfPicturesCommandJSONBody(showingServerParticipantsList.GetParticipant(partUsername).GetHost());
																// The picture-count command is kept as the current
																// main command before it is sent.
																SetCommandOnMain(command1);
																GetPictureController().SendStringMessage(command1.PrepareTextCommand(), 0);
															}
															// The 1 here marks watching through the channel,
															// unlike the 0 passed for other participants.
															SetViewPictureController(ViewPictureController.show(MainActivity.this,
																	getResources().getString(R.string.dialogue_caption_watching), 0,
																	0, 0.0F, 0, 1,
																	showingServerParticipantsList.GetParticipant(partUsername).GetHost()));
														}
													});
												} else {
													SetViewPictureController(ViewPictureController.show(MainActivity.this,
															getResources().getString(R.string.dialogue_caption_watching), 0, 0, 0.0F,
															0, isWatchingFromChannel,
															showingServerParticipantsList.GetParticipant(partUsername).GetHost()));
												}
											}
											GetPrefs().SetWatchFromIDValue(partId);
											SetWatchingRight(true);
											SetViewingMode(true);
											final Participant part = showingServerParticipantsList.GetParticipant(partUsername);
											// A watch-start request goes to the server at most
											// once per user id, tracked in sendWatchRequests. It
											// is never sent for type 2 participants, which are
											// handled through the channel instead.
											if (2 != showingServerParticipantsList.GetParticipant(partUsername).GetUserType()
													&& !sendWatchRequests.contains(part.GetUserId())
													&& 2 != part.GetUserType()) {
												// The request is sent from a new thread, not the UI
												// thread that runs this listener.
												new Thread(new Runnable() {
													@Override
													public void run() {
														// If the server is not connected or the user is not
														// logged in, nothing is recorded, so a later click
														// will try again.
														if (Utils.CheckServerConnection(serverController) && IsUserLogged()) {
															RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
															command.CreateWatchStartCommandJSONBody(GetPrefs().GetLocalUserID(), part.GetUserId());
															SetCommandOnMain(command);
															serverController.SendStringMessage(command.PrepareTextCommand(), 0);
															GetCommandOnMain().SetSent(true);
															// The id is recorded only after the message is sent
															// and marked as sent.
															sendWatchRequests.add(part.GetUserId());
														}
													}
												}).start();
											}
										}
									}
								});
								modelView.GetCreatedView().setPadding(0, 0, 0, 0);
								inScrollLayout.addView(modelView.GetCreatedView());
							}
						}
					} catch (Exception e1) {}
					scrolledServerShowingParticipantsView.addView(inScrollLayout);
					scrolledServerShowingParticipantsView.postInvalidate();
				}
			});
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
