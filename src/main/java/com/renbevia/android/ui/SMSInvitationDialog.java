/*
 * Builds a non-cancelable dialog with an icon, a message, yes and no buttons and a check box, all
 * sized from the screen width minus 20. The constructor sets the content first and then calls
 * initializeUIComponents, whose view lookups depend on that content being present. No click
 * handlers are set here; callers attach them through GetYesButton and GetNoButton and read
 * GetCheckBoxSMS. Because back and outside taps do not close the dialog, those handlers must
 * dismiss it.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

public class SMSInvitationDialog extends Dialog {
	
	private LinearLayout buttonsSMSLayout;
	private ImageView imageViewSMS;
	private TextView textViewSMS;
	private Button buttonNoSMS;
	private Button buttonYesSMS;
	private CheckBox checkBoxSMS;
	
	private Context callerContext;
	
	private int dialogScreenWidth;
	
	public View GetYesButton()
	{
		return buttonYesSMS;
	}
	
	public View GetNoButton()
	{
		return buttonNoSMS;
	}
	
	public CheckBox GetCheckBoxSMS()
	{
		return checkBoxSMS;
	}
	
	public SMSInvitationDialog(Context context) {
		super(context);
		this.callerContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sms_invitation_layout);
        setCancelable(false);
        // The context must be a MainActivity. A 720 px screen gives 700 px.
        dialogScreenWidth = ((MainActivity)callerContext).GetScreenWidth()-20;
        getWindow().setLayout(dialogScreenWidth , ViewGroup.LayoutParams.WRAP_CONTENT);
        
        initializeUIComponents();
	}
	
	public void initializeUIComponents() {

        imageViewSMS = (ImageView)findViewById(R.id.imageViewIconSMS);
        imageViewSMS.setImageResource(R.drawable.ic_launcher);
       
        textViewSMS = (TextView) findViewById(R.id.textViewSMS);
        
        // The message is 70% of the dialog width (700 * 70 / 100 = 490 px), centered below the
        // icon with 20 px above and below.
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(dialogScreenWidth * 70/100, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.BELOW, R.id.imageViewIconSMS);
        textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewParams.bottomMargin = 20;
        textViewParams.topMargin = 20;
        textViewSMS.setLayoutParams(textViewParams);
        textViewSMS.setGravity(Gravity.CENTER);

		Typeface type_face_text = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Light.ttf");
		textViewSMS.setTypeface(type_face_text);
		
		textViewSMS.setTextSize(16f);

        buttonsSMSLayout = (LinearLayout)findViewById(R.id.linearLayoutButtonsSMS);
        
        // The button row is 80% of the width (560 px for a 700 px dialog) and sits below the
        // message.
        RelativeLayout.LayoutParams buttonsSMSLayoutParams = new RelativeLayout.LayoutParams(dialogScreenWidth * 80/100, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsSMSLayoutParams.addRule(RelativeLayout.BELOW, R.id.textViewSMS);
        buttonsSMSLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonsSMSLayoutParams.bottomMargin = 20;
        buttonsSMSLayoutParams.topMargin = 20;
        buttonsSMSLayout.setLayoutParams(buttonsSMSLayoutParams);
        
        Typeface type_face_button = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Medium.ttf");
        
        buttonYesSMS = (Button)findViewById(R.id.buttonSMSYes);
        buttonYesSMS.setTypeface(type_face_button);
        buttonYesSMS.setTextSize(18f);
        
        buttonNoSMS = (Button)findViewById(R.id.buttonSMSNo);
        buttonNoSMS.setTypeface(type_face_button);
        buttonNoSMS.setTextSize(18f);
        
        checkBoxSMS = (CheckBox)findViewById(R.id.checkBoxSMS);
        // The check box reuses the light face loaded for the message, not the button font.
        checkBoxSMS.setTypeface(type_face_text);
	}

}
