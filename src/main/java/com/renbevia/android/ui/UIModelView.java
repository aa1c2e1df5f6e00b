/*
 * Inflates a layout given by resource ids and wraps its image view and text view, giving the text
 * a bold font from the app assets and the image a shake animation.
 */
package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevia.android.R;

public class UIModelView {
	private View createdView = null;
	private ImageView imageView = null;
	private TextView textView = null;
	private Context callerContext;

	

	/**
	 * Leaves every field null: GetCreatedView returns null, and the other methods throw
	 * NullPointerException.
	 */
	public UIModelView() {
	}

	public UIModelView(Context cont, int parentLayoutId, int imageViewId, 
			int textViewId) {
		callerContext = cont;
		LayoutInflater inflater = (LayoutInflater) callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the caller must attach GetCreatedView to a container, and
		// the root's layout parameters from the layout file are not applied.
		createdView = inflater.inflate(parentLayoutId, null);

		imageView = (ImageView)createdView.findViewById(imageViewId);
		// A text id that is not in the layout gives null here, and setTypeface below then throws.
		textView = (TextView)createdView.findViewById(textViewId);


		//Set custom font
		Typeface custom_font = Typeface.createFromAsset(cont.getAssets(), "fonts/Roboto-Bold.ttf");
		textView.setTypeface(custom_font);


	}


	public View GetCreatedView()
	{
		return createdView;
	}

	public void SetImageBitmap(Bitmap bmp)
	{
		imageView.setImageBitmap(bmp);
	}

	public void SetText(String txt)
	{
		textView.setText(txt);
	}
	
	public String GetText()
	{
		return textView.getText().toString();
	}

	public void SetMaxWidth(int pxls)
	{
		textView.setMaxWidth(pxls);
	}


	/**
	 * Loads the shake animation again on each call and runs it on the image only.
	 */
	public void startImageAnimation(){

		Animation shakeAnimation = AnimationUtils.loadAnimation(callerContext, R.anim.shake_object);
		imageView.startAnimation(shakeAnimation);
	}



}
