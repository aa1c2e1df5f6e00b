/*
 * Shows a dialog where the user picks a display name for a friend before accepting that friend's
 * request. The static show method fills friendId, senderId and proposedName before showing, and
 * onCreate reads them while building the layout, so they must be set before show. Update starts a
 * thread that checks the server connection and login, sends an accept command, waits about 600 ms,
 * and then reads MainActivity's GetInvitationNotAccepted flag. If that flag is false, the thread
 * sends a notification and may add the sender to the pending lists. Cancel, Update and dismiss all
 * mark the friend request processed for the session and save the prefs, casting the context to
 * MainActivity, so the context must be one.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.utils.Utils;

public class FriendNameController extends Dialog {
	
	/**
	 * Created in onCreate and used only to request focus on the name field after a delay.
	 */
	private Handler handle;
	
	private Button updateButton = null;
	private Button cancelButton = null;
	
	private TextView textViewChangeName = null;
	private TextView titleFriendName = null;
	
	private EditText friendNameEdit = null;
	
	private View createdView = null;
	
	private RelativeLayout mainLayout = null;
	
	private Context callerContext;
	
	/**
	 * Copied into the edit box once, in onCreate, so setting it after the first show does not
	 * change the shown text.
	 */
	private String proposedName = null;
	private String friendId = null;
	private String senderId = null;
	
	public void SetProposedName(String value)
	{
		proposedName = value;
	}
	
	public void SetFriendId(String value)
	{
		friendId = value;
	}
	
	public void SetSenderId(String value)
	{
		senderId = value;
	}
	
	public FriendNameController(Context context)
	{
		super(context);
		callerContext = context;
	}
	
	public FriendNameController(Context context, int theme) {
		super(context, theme);
		callerContext = context;
	}

	public FriendNameController(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		callerContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    // Must come before setContentView below, because Android rejects window features requested
	    // after content is added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
	      
	    handle = new Handler();
	        
		mainLayout = new RelativeLayout(callerContext);
		
		createdView = ((LayoutInflater) callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.friend_name, null);
		
		friendNameEdit = (EditText)createdView.findViewById(R.id.friendUsernameEdit);
		titleFriendName = (TextView)createdView.findViewById(R.id.textViewTitleFriendName);
		
		Typeface custom_font_title = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Bold.ttf");
		titleFriendName.setTypeface(custom_font_title);
		titleFriendName.setGravity(Gravity.CENTER);
		
		Typeface custom_font = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Light.ttf");
		textViewChangeName = (TextView)createdView.findViewById(R.id.friendUsername);
		textViewChangeName.setTypeface(custom_font);
		
		friendNameEdit.setTypeface(custom_font);
		
		updateButton = (Button) createdView.findViewById(R.id.updateFriendNameButton);
		updateButton.setTypeface(custom_font);
		
		friendNameEdit.setText(proposedName);
		// Selects the suggested name so the first keystroke replaces it.
		friendNameEdit.selectAll();
		
		cancelButton = (Button) createdView.findViewById(R.id.updateFriendNameButtonCancel);
		cancelButton.setTypeface(custom_font);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// set the request as processed for this session
				((MainActivity)callerContext).GetPrefs().SetFriendRequestProcessedForSession(0);
				((MainActivity)callerContext).GetPrefs().SaveSettings();
				
				FriendNameController.this.dismiss();
			}
		});
		
		updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Without both ids nothing is sent, and because this returns before dismiss, the
				// dialog stays open.
				if (friendId == null || friendId.isEmpty() || senderId == null || senderId.isEmpty())
				{
					return;
				}
				
				// Network work runs on its own thread so the UI thread can dismiss the dialog at
				// once instead of waiting for the server.
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController()) && ((MainActivity)callerContext).IsUserLogged())
						{
							// prepare the command
							RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
							
							command.CreateAcceptCommandJSONBody(
									((MainActivity)callerContext).GetPrefs().GetLocalUserID(), 
									friendId,
									senderId,
									friendNameEdit.getText().toString());
							
							((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
							
							((MainActivity)callerContext).SetCommandOnMain(command);
							
							((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
							
							// The loop body runs three times (count 0, 1, 2 pass the test; 3
							// fails), sleeping 200 ms each, about 600 ms in all, before the
							// accepted flag is read. An interrupt is swallowed and the loop
							// carries on.
							int count = 0;
							
							while(3 > count++)
							{
								try {
									
									Thread.currentThread().sleep(200);
									
								} catch (InterruptedException e) {}									
							}
							
							// check if the synchronized variable has an accepted value
							if (!((MainActivity)callerContext).GetInvitationNotAccepted())
							{
								// send a notification for the other user ( the sender of the invitation )
								RenbeViaCommandWrapper notifyCommand = new RenbeViaCommandWrapper();
								
								notifyCommand.CreateNotifyCommandJSONBody(
										((MainActivity)callerContext).GetPrefs().GetLocalUserID(), 
										senderId, 
										friendId, 
										((MainActivity)callerContext).GetPrefs().GetLocalUserName(),
										((MainActivity)callerContext).GetPrefs().GetLocalUserName()+ ": " + callerContext.getResources().getString(R.string.notification_message_friend_accepted_invitation));
								
								((MainActivity)callerContext).SetCommandOnMain(notifyCommand);
								
								((MainActivity)callerContext).GetServerController().SendStringMessage(notifyCommand.PrepareTextCommand(), 0);
								
								((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
								
								// add the friend to the list of pending which wait for notification

								if 
								(
										-1 == ((MainActivity)callerContext).GetServerOnlineParticipantsList().HasParticipantById(senderId)
										&&
										-1 == ((MainActivity)callerContext).GetServerShowingParticipantsList().HasParticipantById(senderId)
										&&
										-1 == ((MainActivity)callerContext).GetServerPendingParticipantsList().HasParticipantById(senderId)
								)
								{
									// The new participant gets the offline icon, the current time,
									// the name typed in the dialog and block status 0, and goes
									// into both the pending list and the pending-to-notify list.
									Participant part = new Participant();
									part.SetAvatar(BitmapFactory.decodeResource(callerContext.getResources(), (R.drawable.icon_offline_user)));
									part.SetAppearedOn(System.currentTimeMillis());
									part.SetStatus(22);
									part.SetUserId(senderId);
									part.SetUserName(friendNameEdit.getText().toString());
									part.SetBlockedStatus(0);
									
									((MainActivity)callerContext).GetServerPendingParticipantsList().AddParticipant(part);
									((MainActivity)callerContext).GetPendingToNotifyParticipantsList().AddParticipant(part);
								}
							}
							
							// Logged whenever the connection and login checks passed, whether or
							// not the invitation came back accepted.
							FlurryAgent.onEvent(callerContext.getResources().getString(R.string.flurry_sms_invitation_link));
						}
						
					}
				}).start();
				
				// set the request as processed for this session
				((MainActivity)callerContext).GetPrefs().SetFriendRequestProcessedForSession(0);
				((MainActivity)callerContext).GetPrefs().SaveSettings();	
				
				FriendNameController.this.dismiss();
			}
		});
		
		
		mainLayout.addView(createdView);
		
		setContentView(mainLayout);
		
		
		 // Width is screen width minus 20 px, so a 1080 px screen gives 1060 px; height wraps the
		 // content.
		 getWindow().setLayout(
				 ((MainActivity)callerContext).GetScreenWidth() - 20, 
			      LayoutParams.WRAP_CONTENT);
		 
		 // Focus is requested now and again after 500 ms.
		 handle.postDelayed(new Runnable() { public void run() { friendNameEdit.requestFocus(); } }, 500);
		 friendNameEdit.requestFocus();		
		
	}
	
	 /**
	  * Sets the ids and name before show, because show runs onCreate, which reads them. Not
	  * cancelable, so the back key cannot close it and the user must tap a button.
	  */
	 public static FriendNameController show(Context context, 
             String caption, String friendId, String senderId, String proposedName)
	 {
		 FriendNameController dialog = new FriendNameController(context);
		 dialog.SetFriendId(friendId);
		 dialog.SetSenderId(senderId); 
		 dialog.SetProposedName(proposedName);
		 dialog.setCancelable(false);
		 dialog.show();
		 
		 return dialog;
	 }
	 
	 /**
	  * Every close, including a button's own dismiss, marks the friend request processed for the
	  * session and saves the prefs.
	  */
	 @Override
		public void dismiss() {
			super.dismiss();
			
			((MainActivity)callerContext).GetPrefs().SetFriendRequestProcessedForSession(0);
			((MainActivity)callerContext).GetPrefs().SaveSettings();
			
			System.gc();
		}

}
