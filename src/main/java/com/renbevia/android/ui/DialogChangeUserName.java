/*
 * Lets the user rename a participant. The field is prefilled with the current name, and its text
 * is selected on focus. Save starts a background thread that sends a set-friend-name command when
 * the server is connected and the user is logged in. The same thread then replaces the participant
 * in the main activity's list with a renamed copy. The dialog closes as soon as the thread starts.
 * Both buttons take half of a button row whose width is the screen width less 20 pixels.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.utils.Utils;

public class DialogChangeUserName extends Dialog {
	
	private Context dialogContext; 
	private Participant part;
	
	private TextView titleEditName;
	private EditText editText;
	/**
	 * Declared but never assigned here.
	 */
	private LayoutInflater inflater;
	private Button buttonSaveChange;
	private Button buttonCancelChange;
	
	/**
	 * The context must be a MainActivity. The dialog stays cancelable, so the back key closes it
	 * without saving.
	 */
	public DialogChangeUserName(Context context, Participant part) {
		super(context);
		dialogContext = context; 
		this.part = part;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_rename_user);
		initializeDialogElements(); 	
		// Called after the views are set up. The button widths don't depend on this call, because
		// they compute the screen width themselves.
		getWindow().setLayout(((MainActivity)dialogContext).GetScreenWidth() - 20, LayoutParams.WRAP_CONTENT);
	}

	public void initializeDialogElements() {
		getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
		
		Typeface custom_font = Typeface.createFromAsset(dialogContext.getAssets(),
                "fonts/Roboto-Light.ttf");
		
		titleEditName = (TextView) findViewById(R.id.textViewTitleEditName);
		Typeface custom_font_title = Typeface.createFromAsset(dialogContext.getAssets(),
                "fonts/Roboto-Bold.ttf");
		titleEditName.setTypeface(custom_font_title);
		titleEditName.setGravity(Gravity.CENTER);
		
		editText = (EditText) findViewById(R.id.editTextField);
		editText.setTypeface(custom_font);
		editText.setText(part.GetUserName());
		// Selecting everything on focus lets typing replace the old name directly.
		editText.setSelectAllOnFocus(true);
		
		LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.layoutButtonsDelete);
		// The button row spans the dialog width, for example 1060 pixels on a 1080-pixel screen,
		// and sits below the text field.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(((MainActivity)dialogContext).GetScreenWidth() - 20, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, R.id.editTextField);
		buttonsLayout.setLayoutParams(params);

		
		buttonSaveChange = (Button) findViewById(R.id.changeNameButton);
		// Half of the row width: 1060 / 2 = 530 pixels, with odd widths rounded down.
		LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(params.width/2, LayoutParams.WRAP_CONTENT);
		buttonSaveChange.setLayoutParams(saveParams);
		buttonSaveChange.setTypeface(custom_font);
		buttonSaveChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new Thread(new Runnable() {
					
					@Override
					public void run() {
						RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
						
						// The command carries the local user id, the participant's id and the
						// field text at the moment the thread runs.
						command.CreateSetFriendNameCommandJSONBody(((MainActivity)dialogContext).GetPrefs().GetLocalUserID(), part.GetUserId(), editText.getText().toString());
						
						if (Utils.CheckServerConnection(((MainActivity)dialogContext).GetServerController())  && ((MainActivity)dialogContext).IsUserLogged()) {
							((MainActivity)dialogContext).SetCommandOnMain(command);
							((MainActivity)dialogContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
							((MainActivity)dialogContext).GetCommandOnMain().SetSent(true);
						} 
						((MainActivity)dialogContext).GetAllParticipantsList().RemoveParticipant(part);
						// The participant is removed, renamed and then re-added, so the list holds
						// it under the new name. This happens even when no command was sent.
						part.SetUserName(editText.getText().toString());
						((MainActivity)dialogContext).GetAllParticipantsList().AddParticipant(part);
						
					}
				}).start();
				
				// Called right after the thread starts, without waiting for the send or the list
				// update.
				DialogChangeUserName.this.dismiss();
				
			}
		});

		buttonCancelChange = (Button) findViewById(R.id.cancelNameChange);
		// Same half-row width as Save, so the two buttons fill the row.
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(params.width/2, LayoutParams.WRAP_CONTENT);
		buttonCancelChange.setLayoutParams(cancelParams);
		buttonCancelChange.setTypeface(custom_font);
		buttonCancelChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closes with the participant left unchanged.
				DialogChangeUserName.this.dismiss();
				
			}
		});
	}
	
}
