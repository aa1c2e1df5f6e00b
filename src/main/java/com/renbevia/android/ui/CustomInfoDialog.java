/*
 * Builds a fixed-width information dialog with an add-friend icon, a bold title, a light message
 * and three buttons laid out in one row. The constructor sizes the window to the screen width less
 * 20 pixels. initializeComponents gives the row 20, 40 and 40 percent of that same width. No click
 * listeners are set here, so any button actions must be attached by whoever shows the dialog.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

public class CustomInfoDialog extends Dialog {

	Context dialogContext;
	TextView titleTextView, messageTextView;
	Button addParticipantsButton;
	Button continueButton;
	Button cancelButton;
	ImageView imageView; 
	
	public CustomInfoDialog(Context context) {
		super(context);
		dialogContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_info_dialog);
		// The context must be a MainActivity or this cast throws.
		int dialogWidth = ((MainActivity) dialogContext).GetScreenWidth() - 20;
		getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
		// The back key can't close the dialog.
		setCancelable(false);
		initializeComponents();
	}
	
	public void initializeComponents() {
		
		
		// The full screen width; each button width below subtracts the same 20 pixels as the
		// window.
		int width = ((MainActivity) dialogContext).GetScreenWidth(); 
		imageView = (ImageView)findViewById(R.id.imageViewInfo); 
		imageView.setImageResource(R.drawable.ic_add_friend_blue);
		titleTextView = (TextView)findViewById(R.id.titleCustomView);
		Typeface custom_font_title = Typeface.createFromAsset(dialogContext.getAssets(),
                "fonts/Roboto-Bold.ttf");
		titleTextView.setTypeface(custom_font_title);
		
		messageTextView = (TextView)findViewById(R.id.messageCustomView);
		Typeface custom_font_message = Typeface.createFromAsset(dialogContext.getAssets(),
                "fonts/Roboto-Light.ttf");
		messageTextView.setTypeface(custom_font_message);
		
		addParticipantsButton = (Button)findViewById(R.id.buttonAddParticipants);
		// Integer math with the multiplication first: a 1080-pixel screen gives (1060) * 20 / 100
		// = 212 pixels.
		RelativeLayout.LayoutParams addParticipantsButtonParams = new RelativeLayout.LayoutParams((width - 20) * 20/100, LayoutParams.WRAP_CONTENT);
		addParticipantsButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addParticipantsButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		addParticipantsButton.setLayoutParams(addParticipantsButtonParams);
		
		continueButton = (Button)findViewById(R.id.buttonContinue);
		continueButton.setTypeface(custom_font_message);
		// 40 percent of the dialog width, 424 pixels in the 1080 example, placed right of the
		// add-participants button.
		RelativeLayout.LayoutParams continueButtonParams = new RelativeLayout.LayoutParams((width - 20) * 40/100, LayoutParams.WRAP_CONTENT);
		continueButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.buttonAddParticipants);
		continueButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		continueButton.setLayoutParams(continueButtonParams);
		
		cancelButton = (Button)findViewById(R.id.buttonCancel);
		cancelButton.setTypeface(custom_font_message);
		// The last 40 percent: 212 + 424 + 424 = 1060 fills the dialog exactly.
		RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams((width - 20) * 40/100, LayoutParams.WRAP_CONTENT);
		cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Both right-alignment and RIGHT_OF are set, so the button sits after Continue and against
		// the right edge.
		cancelButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.buttonContinue);
		cancelButton.setLayoutParams(cancelButtonParams);
		
		
	}
	
}
