/*
 * Shows a non-cancelable dialog with a bold 20-unit title and an 18-unit content line in two
 * custom fonts. Its getters expose both text views, so callers can fill in the text before showing
 * it.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.TextView;

import com.renbevia.android.R;

public class DialogLike extends Dialog {
	
	private Context callerContext;
	private TextView titleTextView;
	private TextView contentTextView; 

	public DialogLike(Context context) {
		super(context); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.like_dialog);
		// Must be stored before initComponents, which reads the assets through this context.
		this.callerContext =  context; 
		initComponents(); 
		setCancelable(false);
	}
	
	public void initComponents() {
		
		Typeface custom_font =(Typeface.createFromAsset(callerContext.getAssets(),
                "fonts/Roboto-Bold.ttf"));
		Typeface custom_font_content =(Typeface.createFromAsset(callerContext.getAssets(),
                "fonts/Roboto-Medium.ttf"));
		
		titleTextView = (TextView) findViewById(R.id.likeDialogTitle);
		titleTextView.setTypeface(custom_font);
		// TextView.setTextSize with a bare number is in scaled pixels, so it follows the user's
		// font-size setting.
		titleTextView.setTextSize(20);
		
		contentTextView = (TextView) findViewById(R.id.contentLikeDialog);
		contentTextView.setTypeface(custom_font_content);
		contentTextView.setTextSize(18);
		
    }
	
	/**
	 * Only calls through to Dialog.dismiss.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	public TextView getTitleTextView() {
		return titleTextView;
	}
	/**
	 * Replaces the field reference only; the view in the layout is left as it is.
	 */
	public void setTitleTextView(TextView titleTextView) {
		this.titleTextView = titleTextView;
	}
	public TextView getContentTextView() {
		return contentTextView;
	}
	public void setContentTextView(TextView contentTextView) {
		this.contentTextView = contentTextView;
	}
	
}
