/*
 * Shows the pictures received during a watching session in a dialog, with two background threads
 * that poll MainActivity and push UI changes through a Handler. onCreate builds the layout from
 * the activity's screen size, starts a chat thread at once, and after one second starts an image
 * thread that follows session state, channel picture count and the activity's current bitmap. A
 * back press asks for confirmation only while a received picture is on screen. dismiss sends a
 * watch-stop command when the user is watching, resets the activity's session state and ends the
 * chat thread. Static flags record whether the chat or zoom overlay is open and are read by
 * ZoomSendImageDialog.
 */
package com.renbevia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.utils.Utils;

/**
 * Acts as its own cancel listener; show registers it with setOnCancelListener.
 */
public class ViewPictureController extends Dialog implements DialogInterface.OnCancelListener {
	public RelativeLayout mainLayout = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private Thread imageUpdaterThread = null;
	private Thread chatUpdaterThread = null;
	/**
	 * True only while a received picture, not a placeholder image, is displayed; onBackPressed
	 * uses it to decide whether to ask before closing.
	 */
	private boolean isBackPressDialogShown = false;
	/**
	 * Nonzero means channel mode: the image thread waits for channel pictures and requests the
	 * first one, and no stop commands go to the server.
	 */
	private int isWatchingFromChannel = 0; 
	private TextView messageToView = null;
	private ChatDialog chatDialog;
	/**
	 * Text last put in the message bubble; the chat thread compares the newest message against it
	 * to detect a change.
	 */
	private String lastMessage;
	private Context callerContext;
	/**
	 * Passed to showingView on every image-thread pass and used as the source of the channel
	 * picture request.
	 */
	private String friendDir = "";
	private TextView textViewTitleViewer;
	public TextView textViewSessionHint;
	private RelativeLayout layoutGradient;
	private ImageView imageGradient;
	
	/**
	 * Set only by dismiss; the chat thread checks it about every 100 ms and ends its loop once it
	 * is true.
	 */
	private boolean terminateChatThread = false;
	
	/**
	 * Created in onCreate, so it is null for any setter called before the dialog is shown.
	 */
	private Handler handle;
	
	private int messageToShow;
	
	public ImageZoomableViewer showingView;
	
	private View createdView;
	
	/**
	 * Updated to the size of each bitmap the image thread shows, placeholders included.
	 */
	public float originBitmapWidth;
	public float originBitmapHeight;
	public boolean isSwipeMessageSent = false;
	
	/**
	 * Null until the image thread shows its first bitmap; channel mode sends its picture request
	 * only while it is still null.
	 */
	private Bitmap currBitmap;
	
	/**
	 * Keeps the channel picture request to at most one per dialog instance.
	 */
	private boolean pictureRequestSent = false;
	
	public interface ImageViewOnFlingListener{
		void shiftScrollView(boolean scrollUp);
	}
	
	/**
	 * Static, so one open ChatDialog blocks a second one from any instance until ResetIsChatShown
	 * clears it.
	 */
	static boolean isChatDialogShown = false;
	
	static boolean isZoomDialogShown = false;
	/**
	 * ZoomSendImageDialog.dismiss reads these to decide whose zoom flag to reset; dismiss here
	 * clears both.
	 */
	static boolean isChatOpenFromViewController = false;
	static boolean isZoomOpenFromViewController = false;
	
	public ViewPictureController(Context context) {
		super(context);
		callerContext = context;
	}
	
	public void SetScreenWidth(int width) {
		screenWidth = width;
	}
	
	public void SetScreenHeight(int height) {
		screenHeight = height;
	}
	
	public void SetScreenDensity(float density) {
	
	}
	
	/**
	 * Codes 0 and 1 pick the waiting and not-permitted placeholder images; any other value changes
	 * nothing. Before onCreate the handler is null, so the value is only stored and onCreate
	 * applies it.
	 */
	public void SetMessageToShow(int mess) {
		messageToShow = mess;
		if(handle != null) {
			handle.post(new Runnable() {

	            @Override
	            public void run() {
	    			switch(messageToShow) {
	    				case 0:
	    					showingView.
	    							setImageBitmap(
	    									BitmapFactory.decodeResource(
	    											callerContext.getResources(), 
	    											R.drawable.message_wating_for_pictures
	    											)
	    											);
	    					// A placeholder is not a real picture, so back closes the dialog
	    					// without asking.
	    					isBackPressDialogShown = false;
	    					break;
	    				case 1:
	    					showingView.
	    					setImageBitmap(
	    							BitmapFactory.decodeResource(
	    			    							callerContext.getResources(), 
	    			    							R.drawable.message_you_are_not_permitted_to_watch)
	    			    							);
	    					isBackPressDialogShown = false;
	    					break;
	    			}
				}
			});
		}
	}
	
	public void SetWatchingFromChannel(int val) {
		isWatchingFromChannel = val;
	}
	
	public void SetFriendDir(String name) {
		friendDir = name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
		((MainActivity)callerContext).SetIsInSessionFlag(true);
		// The activity's metrics replace whatever SetScreenWidth and SetScreenHeight stored before
		// show.
		screenWidth = ((MainActivity)callerContext).GetScreenWidth();
		screenHeight = ((MainActivity)callerContext).GetScreenHeightWithoutStatusBar();
		
		handle = new Handler();
		
		mainLayout = new RelativeLayout(callerContext);
		LayoutInflater inflater = (LayoutInflater) callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		createdView = inflater.inflate(R.layout.view_pictures_list, null);
		
		textViewTitleViewer = (TextView) createdView.findViewById(R.id.textViewTitleViewer);
		textViewTitleViewer.setWidth(screenWidth);
		// Layout heights are percentages of the usable height: with 1000 px the title gets 100,
		// the picture area 720, the hint 160 and the message bubble 150.
		textViewTitleViewer.setHeight(screenHeight * 10 / 100);
		textViewTitleViewer.setGravity(Gravity.CENTER);
		textViewTitleViewer.setText(callerContext.getResources().getString(R.string.dialogue_caption_watching));
		Typeface custom_font = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Bold.ttf");
		textViewTitleViewer.setTypeface(custom_font);
		
		RelativeLayout rellayoutHintViewer = (RelativeLayout) createdView.findViewById(R.id.relLayoutHintViewer);
		// The picture area is 20 px narrower than the screen, matching the window width set at the
		// end of onCreate; for a 1080 px screen it is 1060 px wide.
		RelativeLayout.LayoutParams rellayoutHintParams = new RelativeLayout.LayoutParams(screenWidth - 20, (screenHeight * 72 / 100));
		rellayoutHintParams.addRule(RelativeLayout.BELOW, R.id.textViewTitleViewer);
		rellayoutHintViewer.setLayoutParams(rellayoutHintParams);
		
		layoutGradient = (RelativeLayout) createdView.findViewById(R.id.layoutGradient);
		RelativeLayout.LayoutParams rellayoutGradientParams = new RelativeLayout.LayoutParams(screenWidth - 20, (screenHeight * 72 / 100));
		rellayoutGradientParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutGradient.setLayoutParams(rellayoutGradientParams);
		
		showingView = (ImageZoomableViewer) createdView.findViewById(R.id.maximizedPictureViewer);
		imageGradient = (ImageView) createdView.findViewById(R.id.imageGradient);
		RelativeLayout.LayoutParams imageGradientParams = new RelativeLayout.LayoutParams(screenWidth - 20, (screenHeight * 72 / 100));
		imageGradient.setLayoutParams(imageGradientParams);
		imageGradient.setVisibility(View.INVISIBLE);
		textViewSessionHint = (TextView) createdView.findViewById(R.id.imageViewHintViewer);
		RelativeLayout.LayoutParams showingViewParams = new RelativeLayout.LayoutParams(screenWidth - 20, (screenHeight * 72 / 100));
		showingViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams imageViewHintParams = new RelativeLayout.LayoutParams((screenWidth * 90 / 100), (screenHeight * 16 / 100));
		imageViewHintParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewSessionHint.setLayoutParams(imageViewHintParams);
		textViewSessionHint.setBackgroundResource(R.drawable.icon_session_notification);
		textViewSessionHint.setVisibility(View.INVISIBLE);
		showingView.setLayoutParams(showingViewParams);
	

		// The same choice as SetMessageToShow, needed here because a value set through show
		// arrived while the handler was still null.
		switch(messageToShow) {
			
			case 0:
				showingView.
						setImageBitmap(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.message_wating_for_pictures));
				isBackPressDialogShown = false;
				break;
			case 1:
				showingView.
					setImageBitmap(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.message_you_are_not_permitted_to_watch));
				isBackPressDialogShown = false;
				break;
		}		
		
		messageToView = (TextView) createdView.findViewById(R.id.messageToView);
		Typeface custom_font_chat = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Light.ttf");
		messageToView.setTypeface(custom_font_chat);
		
		
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(screenWidth, (screenHeight * 15 / 100));
		textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		messageToView.setBackgroundResource(R.drawable.baloon1);
		messageToView.setLayoutParams(textViewParams);
		messageToView.setGravity(Gravity.CENTER);
		// The bubble stays disabled, so it ignores clicks and the chat cannot be opened until a
		// real picture is displayed.
		messageToView.setEnabled(false);
		// Starting from the layout's own text means the chat thread only updates the bubble for a
		// message that differs from it.
		lastMessage = messageToView.getText().toString();
		
		mainLayout.addView(createdView);
		setContentView(mainLayout);
		
		// Polls the main activity for the picture to show while the dialog is visible
		handle.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Started one second after onCreate through the handler, so it runs only after the
				// layout is attached.
				imageUpdaterThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Without the watching right the thread ends at once and the placeholder
						// chosen in onCreate stays.
						if(((MainActivity)callerContext).GetWatchingRight()) {
							
							// isShowing is read from this background thread; the loop ends once
							// super.dismiss has run.
							while(isShowing()) {
								showingView.SetIsWatchingFromChannel(isWatchingFromChannel);
								showingView.SetFriendDir(friendDir);
								// While the session is off and the dialog up, the "sender stopped"
								// image is posted again every 100 ms and any open chat dialog is
								// closed.
								while(isShowing() && !((MainActivity)callerContext).isInSession()) {
									handle.post(new Runnable() {
													
										@Override
										public void run() {
											try {
												currBitmap = BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.message_sender_stopped_showing);
												showingView.setImageBitmap(currBitmap);
												isBackPressDialogShown = false;
												if(currBitmap != null) {
													originBitmapWidth = currBitmap.getWidth();
													originBitmapHeight = currBitmap.getHeight();
												}
												showingView.postInvalidate();
												messageToView.setEnabled(false);
												if(chatDialog.isShowing()) {
													chatDialog.dismiss();
												}
											} catch (Exception ex) {
												
											}
										}
									});
									try {
										Thread.currentThread().sleep(100);
									} catch (InterruptedException e) {
										
									}
								}
							
								// Channel mode with an empty channel: sleep 50 ms and poll again
								// without touching the image.
								if(isWatchingFromChannel != 0 && ((MainActivity)callerContext).GetNumberOfPicturesInChannel() == 0) {
									try {
										Thread.currentThread().sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									continue;
								} else {
									
									if(isWatchingFromChannel != 0 && ((MainActivity)callerContext).GetNumberOfPicturesInChannel() != 0 && (currBitmap == null) && !pictureRequestSent) {
										pictureRequestSent = true; 
										if(((MainActivity)callerContext).GetNumberOfPicturesInChannel() >= 1) {
											RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
											// Asks for picture number 1 from friendDir over the
											// activity's picture connection.
											command.CreatePictureCommandJSONBody(friendDir, 1);
											((MainActivity)callerContext).GetPictureController().SendStringMessage(command.PrepareTextCommand(), 0);
										}
									}
									
									// Without show permission nothing is posted and the current
									// image stays. With it, the UI thread fetches the activity's
									// picture; null falls back to the waiting placeholder and
									// turns the back confirmation off.
									if(((MainActivity)callerContext).GetShowPicturePermission()) {
										handle.post(new Runnable() {
														
											@Override
											public void run() {
												try {
													currBitmap = ((MainActivity)callerContext).GetPictureToShow();
													if(currBitmap != null) {
														
														showingView.setImageBitmap(currBitmap);
														showingView.postInvalidate();
														originBitmapWidth = currBitmap.getWidth();
														originBitmapHeight = currBitmap.getHeight();
														isBackPressDialogShown = true;
														// Enabling the bubble lets the user open the chat
														// now that a picture is up.
														messageToView.setEnabled(true);
													} else {
														currBitmap = BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.message_wating_for_pictures);
														showingView.setImageBitmap(currBitmap);
														showingView.postInvalidate();
														originBitmapWidth = currBitmap.getWidth();
														originBitmapHeight = currBitmap.getHeight();
														isBackPressDialogShown = false;
														messageToView.setEnabled(false);
													}
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}
										});
									}

									try {
										// About 20 UI posts per second while permission holds.
										Thread.currentThread().sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									}
								} 
						}
					}
				});
				imageUpdaterThread.start();
				
			}
		}, 1000);

		// Opens a single ChatDialog; the static flag blocks repeats until ResetIsChatShown.
		messageToView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isChatDialogShown) {
					chatDialog = new ChatDialog(callerContext, false);
				    chatDialog.show();
				    // Clears the orange new-message background the chat thread sets.
				    messageToView.setBackgroundResource(R.drawable.baloon1);
				    isChatDialogShown = true;
				    isChatOpenFromViewController = true;
				}
				
			}
		});
		
		// Window width matches the 20 px-narrower content.
		getWindow().setLayout(((MainActivity)callerContext).GetScreenWidth() - 20, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// Starts immediately, not after the one-second delay, and stops only through
		// terminateChatThread, not isShowing.
		chatUpdaterThread = new Thread(new Runnable() {
			
			@Override
			public void run() {

				while(!terminateChatThread) {
					if(((MainActivity)callerContext).GetMessagesList().size() != 0) {
						// Reads the last entry of the activity's list; with 3 messages that is
						// index 2.
						int lastIndex = ((MainActivity)callerContext).GetMessagesList().size() - 1;
						MessageClass message = ((MainActivity)callerContext).GetMessagesList().get(lastIndex);
						
						String newestMessage = message.GetStringMessage();
						// Case is ignored, so a new message that differs from the last only in
						// letter case leaves the bubble as it is.
						if(!newestMessage.equalsIgnoreCase(lastMessage)) {
							lastMessage = newestMessage;
							handle.post(new Runnable() {
								
								@Override
								public void run() {
									messageToView.setText(lastMessage);
									// Orange marks an unread message until the bubble is clicked.
									messageToView.setBackgroundResource(R.drawable.baloon_orange);
									messageToView.postInvalidate();
								}
							});
						}
					}
					try {
						Thread.currentThread().sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		chatUpdaterThread.start();
		
		
	}
	

	
	public static void ResetIsChatShown() {
		isChatDialogShown = false;
	}
	
	public static void ResetIsZoomShown() {
		isZoomDialogShown = false;
	}
	
	/**
	 * Sends a watch-stop command to each participant in the showing list that has a client
	 * connection; participants without one are skipped.
	 */
	@Override
	protected void onStop() {
		//stop streaming for all contacts in bonjour list
		for(int cnt = 0; cnt < ((MainActivity)callerContext).GetBonjourShowingParticipantsList().GetListLength(); cnt++) {
			Participant part = ((MainActivity)callerContext).GetBonjourShowingParticipantsList().GetParticipant(cnt);
			if(part.GetClient() != null) {
				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
				command.CreateWatchStopCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), part.GetUserId());
				part.GetClient().SendStringMessage(command.PrepareTextCommand(), 0);
			}
		}
		super.onStop();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Waits at most 200 ms for the image thread so cancel does not block the UI for long.
		if(imageUpdaterThread != null && imageUpdaterThread.isAlive()) {
			try {
				imageUpdaterThread.join(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Asks only while a picture is shown; otherwise the default back handling runs, which
		// cancels this cancelable dialog.
		if(isShowing() && isBackPressDialogShown) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
	        builder.setMessage(
							callerContext.getResources().getText(R.string.viewer_stop_watching_message))
									.setTitle(callerContext.getResources().getText(R.string.dialogue_caption_information))
									.setIcon(android.R.drawable.ic_menu_info_details)
									.setCancelable(false)
									.setPositiveButton(
															callerContext.getResources().getText(R.string.dialogue_button_yes), 
															new DialogInterface.OnClickListener() {
															 public void onClick(DialogInterface dialog, int id) {
																// A stop-watching chat command goes to the server
																// only for a direct session with a live connection
																// and a logged-in user; the dialog closes in every
																// case.
																if(Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController()) 
																		&& ((MainActivity)callerContext).IsUserLogged()
																		&& isWatchingFromChannel == 0) 
																{
																	
																RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
																command.CreateChatCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), callerContext.getResources().getString(R.string.stop_watching_session));
																((MainActivity)callerContext).SetCommandOnMain(command);
																((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
																((MainActivity)callerContext).GetCommandOnMain().SetSent(true); 
																}
																// Calling this dismiss also runs its own watch-stop
																// logic.
																ViewPictureController.this.dismiss();
															}
									})
									.setNegativeButton(	callerContext.getResources().getText(R.string.dialogue_button_no), 
													   new DialogInterface.OnClickListener() {
														   // Choosing no leaves the viewer open.
														   public void onClick(DialogInterface dialog, int which) {
															   
														   }
										
															});

	        AlertDialog alert = builder.create();
			alert.show();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void dismiss() {
		// Read before this method clears the stored ID, so the background thread still gets the
		// friend's ID.
		final String idFriend = ((MainActivity)callerContext).GetPrefs().GetWatchFromIDValue();
		isChatOpenFromViewController = false;
		isZoomOpenFromViewController = false;
		if(imageUpdaterThread != null && imageUpdaterThread.isAlive()) {
			try {
				imageUpdaterThread.join(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// While watching or viewing, the stop command is sent on a new thread, away from the UI
		// thread, and the stored ID is cleared; otherwise only the session and viewing flags are
		// reset.
		if(((MainActivity)callerContext).GetWatchingRight() || ((MainActivity)callerContext).IsInViewingMode()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController()) 
							&& ((MainActivity)callerContext).IsUserLogged()
							&& isWatchingFromChannel == 0) 
					{
						RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
						command.CreateWatchStopCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), idFriend);
						((MainActivity)callerContext).SetCommandOnMain(command);
						((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
						((MainActivity)callerContext).GetCommandOnMain().SetSent(true); 
		
						// Closing the picture connection is posted back to the handler's thread
						// after the command is sent.
						handle.post(new Runnable() {
									
							@Override
							public void run() {
								((MainActivity)callerContext).StopPictureControllerConnection();
							}
						});
		
					}
				}
			}).start();
			
			((MainActivity)callerContext).GetPrefs().SetWatchFromIDValue("");
			((MainActivity)callerContext).GetPrefs().SaveSettings();
			((MainActivity)callerContext).SetViewPictureController(null);
		} else {
			((MainActivity)callerContext).SetIsInSessionFlag(false);
			((MainActivity)callerContext).SetViewingMode(false);
		}
		
		// After the first branch the ID is empty, so the activity drops its reference here as
		// well.
		if("".equalsIgnoreCase(((MainActivity)callerContext).GetPrefs().GetWatchFromIDValue())) {
			((MainActivity)callerContext).SetViewPictureController(null);
		}
		
		((MainActivity)callerContext).SetPictureToShow(null);
		// Ends the chat thread within about one sleep period.
		terminateChatThread = true;
		((MainActivity)callerContext).ClearChatEntries();
		// Runs last so isShowing stays true until every cleanup step above is done; after this the
		// image thread's loop exits.
		super.dismiss();
		

		
	}
	
	/**
	 * Decodes the current slot file while holding a lock on that file object, then posts the
	 * bitmap to the UI thread.
	 */
	private void ShowPictureFromFileSlot() {
		synchronized(((MainActivity)callerContext).GetCurrentFileSlot()) {
			final Bitmap toShow = BitmapFactory.decodeFile(((MainActivity)callerContext).GetCurrentFileSlot().getAbsolutePath());
			
			handle.post(new Runnable() {
				
				@Override
				public void run() {
					showingView.setImageBitmap(toShow);
					showingView.postInvalidate();
				}
			});
			
		}

	}

	
	/**
	 * Setters run before show so their values exist when onCreate builds the layout; the width and
	 * height are replaced there by the activity's metrics.
	 */
	public static ViewPictureController show(	Context context, String caption, 
												int screenWidth, int screenHeight, 
												float screenDensity, int showmessage,
												int watchingFromChannel, String friendDir) {
		final ViewPictureController dialog = new ViewPictureController(context);
		dialog.setTitle(caption);
		dialog.SetScreenDensity(screenDensity);
		dialog.SetScreenHeight(screenHeight);
		dialog.SetScreenWidth(screenWidth);
		// The handler does not exist yet, so this only stores the message code for onCreate.
		dialog.SetMessageToShow(showmessage);
		dialog.SetWatchingFromChannel(watchingFromChannel);
		dialog.SetFriendDir(friendDir);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(dialog);
		dialog.show();

        return dialog;
    }

}
