/*
 * Shows a title-less dialog with email and password fields, a recovery button and a cancel button.
 * The constructor sets the content and sizes the window to the screen width minus 20, then
 * initComponents applies fonts and derives the field and button widths from that width. Only
 * cancel gets a listener here; callers wire the recovery action through GetRecoveryButton and read
 * the entered values with GetEmailText and GetPasswordText.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

public class RecoveryDialog extends Dialog {

	private Button cancelRecoveryButton,recoveryButton;
	private EditText editRecoveryPassword;
	private EditText editRecoveryEmail;
	private LinearLayout recoveryLayout;
	private TextView titleView,emailView,passwordView,emptySpaceView;
	private Context callerContext;
	
	private int width;
	
	public Button GetRecoveryButton()
	{
		return recoveryButton;
	}
	
	/**
	 * Replaces only the stored reference; the button shown in the layout stays the same.
	 */
	public void SetRecoveryButton(Button button)
	{
		this.recoveryButton=button;
	}
	public String GetEmailText()
	{
		return editRecoveryEmail.getText().toString();
	}
	public String GetPasswordText()
	{
		return editRecoveryPassword.getText().toString();
	}
	
	
	
	public RecoveryDialog(Context context) {
		super(context);
		this.callerContext = context;
		// The context must be a MainActivity. A 720 px screen gives a width of 700.
		this.width =  ((MainActivity)callerContext).GetScreenWidth()-20;
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recovery_layout);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        initComponents();
        
	}

    public void initComponents()
    {
        titleView = (TextView) findViewById(R.id.recoveryTextViewTitle);

        Typeface  type_face_title= Typeface.createFromAsset(callerContext.getAssets(),"fonts/Roboto-Bold.ttf");
        titleView.setTypeface(type_face_title);

        titleView.setTextSize(20f);

        Typeface type_face_button = Typeface.createFromAsset(callerContext.getAssets(),"fonts/Roboto-Medium.ttf");

        emailView = (TextView) findViewById(R.id.recoveryTextViewEmail);
        passwordView = (TextView) findViewById(R.id.recoveryTextViewPassword);
        emptySpaceView = (TextView) findViewById(R.id.emptySpaceView);

        emailView.setTypeface(type_face_button);
        emailView.setTextSize(17f);

        passwordView.setTypeface(type_face_button);
        passwordView.setTextSize(17f);

        editRecoveryEmail = (EditText)findViewById(R.id.recoveryEmailId);
        editRecoveryPassword = (EditText)findViewById(R.id.recoveryPasswordId);

        recoveryLayout = (LinearLayout) findViewById(R.id.recoveryLayout);

        // Multiplying before dividing keeps integer precision: 90 * 700 / 100 = 630 px, placed
        // below the password field with a 20 px top margin.
        RelativeLayout.LayoutParams recoveryLayoutParams = new RelativeLayout.LayoutParams(90*width/100, ViewGroup.LayoutParams.WRAP_CONTENT);
        recoveryLayoutParams.addRule(RelativeLayout.BELOW,R.id.recoveryPasswordId);
        recoveryLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        recoveryLayoutParams.topMargin=20;
        recoveryLayout.setLayoutParams(recoveryLayoutParams);

        recoveryButton = (Button) findViewById(R.id.buttonRecovery);
        cancelRecoveryButton = (Button) findViewById(R.id.buttonRecoveryCancel);
        cancelRecoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog and reads no field.
                dismiss();
            }
        });

        recoveryButton.setTypeface(type_face_button);
        recoveryButton.setTextSize(18);
        // Each button gets half of the 90% row, for example 630 / 2 = 315 px, so the two fit side
        // by side.
        recoveryButton.setWidth(90*width/100/2);

        cancelRecoveryButton.setTypeface(type_face_button);
        cancelRecoveryButton.setTextSize(18);
        cancelRecoveryButton.setWidth(90*width/100/2);

    }
    
}
