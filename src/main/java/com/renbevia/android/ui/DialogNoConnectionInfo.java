/*
 * Tells the user there is no connection and ends the app. Pressing OK dismisses the dialog and
 * then kills the app's own process. Because the dialog is non-cancelable and has no other button,
 * the dialog can only be closed by ending the process.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

public class DialogNoConnectionInfo extends Dialog {
	
	private Context dialogContext;
	private TextView titleTextView;
	private TextView messageTextView; 
	private Button buttonOK;
	
	public DialogNoConnectionInfo(Context context) {
		super(context);
		dialogContext = context; 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_connection__dialog_layout);
		initializeDialogElements();
		// The context must be a MainActivity or this cast throws. The dialog is the screen width
		// less 20 pixels.
		int dialogWidth = ((MainActivity) dialogContext).GetScreenWidth() - 20;
		getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
		setCancelable(false);
	}
	
	
	public void initializeDialogElements() {
		
		Typeface custom_font_title = Typeface.createFromAsset(dialogContext.getAssets(),
                "fonts/Roboto-Bold.ttf");
		titleTextView = (TextView) findViewById(R.id.textViewTitleNoConnection);
		titleTextView.setTypeface(custom_font_title);
		
		
		Typeface custom_font_message = Typeface.createFromAsset(dialogContext.getAssets(),
                "fonts/Roboto-Light.ttf");
		
		messageTextView = (TextView) findViewById(R.id.textViewMessageNoConnection);
		messageTextView.setTypeface(custom_font_message);
		
		buttonOK = (Button) findViewById(R.id.buttonOk);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissed first so the window is released before the process ends.
				DialogNoConnectionInfo.this.dismiss();
				// Kills the calling app's own process, so nothing after this line runs.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	

}
