/*
 * Asks to confirm removing a participant. On Yes, a background thread builds a delete command from
 * the local user id and the participant's id, and sends it only if the server is connected and the
 * user is logged in. Meanwhile the UI thread removes the participant from the main activity's list
 * at once and closes the dialog. No unsent command is kept.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.utils.Utils;

public class DeleteUserDialog extends Dialog {

	Context callerContext;
	Button buttonYes; 
	Button buttonNo;
	TextView titleRemoveUser;
	TextView textRemove;
	Participant part;
	
	/**
	 * The context must be a MainActivity for the width and the later calls. This dialog stays
	 * cancelable, so the back key can close it.
	 */
	public DeleteUserDialog(Context context, Participant part) {
		super(context);
		this.callerContext = context;
		this.part = part;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remove_user_layout);
		int dialogWidth = ((MainActivity) callerContext).GetScreenWidth() - 20;
		getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
		initializeDialogComponents();
	}
	
	public void initializeDialogComponents() {
		// Runs after setContentView in the constructor, so the views exist for findViewById.
		getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
		titleRemoveUser = (TextView) findViewById(R.id.textViewTitleRemoveUser);
		Typeface custom_font_title = Typeface.createFromAsset(callerContext.getAssets(),
                "fonts/Roboto-Bold.ttf");
		titleRemoveUser.setTypeface(custom_font_title);
		titleRemoveUser.setGravity(Gravity.CENTER);
		
		Typeface custom_font = Typeface.createFromAsset(callerContext.getAssets(),
                "fonts/Roboto-Light.ttf");
		
		textRemove = (TextView)findViewById(R.id.textViewDelete);
		textRemove.setTypeface(custom_font);
		
		buttonYes = (Button)findViewById(R.id.buttonDeleteYes);
		buttonYes.setTypeface(custom_font);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The server send runs off the UI thread, and the dialog doesn't wait for it to
				// finish.
				new Thread(new Runnable() {
					
					@Override
					public void run() {

						// The command is stored on the main activity before sending, then marked
						// sent once SendStringMessage returns.
						RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
						
						command.CreateDeleteCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), part.GetUserId());
						
						if (Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController())  && ((MainActivity)callerContext).IsUserLogged()) {
							((MainActivity)callerContext).SetCommandOnMain(command);
							((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
							((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
						} 
						
					}
				}).start();
				
				((MainActivity)callerContext).GetAllParticipantsList().RemoveParticipant(part);
				
				// Reached right after the thread starts, so the local removal doesn't depend on
				// whether the command was sent.
				DeleteUserDialog.this.dismiss();
				
			}
		});
		
		buttonNo = (Button)findViewById(R.id.buttonDeleteNo);
		buttonNo.setTypeface(custom_font);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Closes with no change.
				DeleteUserDialog.this.dismiss();
				
			}
		});
		
		
	}
	

	
}
