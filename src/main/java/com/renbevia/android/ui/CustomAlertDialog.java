/*
 * Shows a title and a message in a custom layout with one button that closes it, and the back key
 * can't dismiss it.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renbevia.android.R;

public class CustomAlertDialog extends Dialog {

	/**
	 * Package-visible, so classes in the same package can set the title and message text after
	 * construction.
	 */
	TextView customMessage, customTitle;
	Context dialogContext;
	Button customButton;
	
	public CustomAlertDialog(Context context) {
		super(context);
		dialogContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert_dialog);
		// Runs after setContentView, because findViewById needs the layout in place.
		initialiseComponents();
		setCancelable(false);
	}
	
	public void initialiseComponents() {
		customTitle = (TextView)findViewById(R.id.customDialogTitle);
		customMessage = (TextView)findViewById(R.id.customDialogMessage);
		customButton = (Button)findViewById(R.id.buttonCustom);
		// This button is the only way to close the dialog.
		customButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				dismiss();
			}
		});
	}

}
