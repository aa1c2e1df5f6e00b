/*
 * Builds one row view from a layout and keeps handles to its avatar, location icon, name and
 * status texts, check-box image and settings image, plus two spacer text views. The constructor
 * inflates the layout, sets bold and light fonts from the app assets, and sizes the eye and dots
 * spacers from MainActivity's screen width. The getters hand these views to callers for listeners
 * and updates. The check-box state is a plain flag kept apart from its icon, so callers update the
 * icon with SetCheckBoxIcon themselves.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

public class UIModelViewSettings {
	private View createdView = null;
	private ImageView imageView = null;
	private TextView nameTextView = null;
	private ImageView imageViewSettings = null;
	private ImageView imageViewGeo = null;
	private LinearLayout textLayout = null;
	private TextView statusTextView = null;
	/**
	 * Starts true; only this flag changes in the methods below, never the check-box image.
	 */
	private boolean isCheckBoxSelected = true;
	private ImageView checkBox;
	private Context callerContext;
	private TextView eyeLayout = null;
	private TextView dotsLayout = null;


	/**
	 * Leaves all views null, so only the check-box flag methods work; GetCreatedView returns null,
	 * and methods that touch a view throw NullPointerException.
	 */
	public UIModelViewSettings() {
	}

	public UIModelViewSettings(Context cont, int parentLayoutId, int imageViewId, int imageViewGeoId, int nameTextViewId, int statusTextViewId, int imageViewCheckBoxId, int settingsImageId) {
		callerContext = cont;
		LayoutInflater inflater = (LayoutInflater) callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The context must be a MainActivity, or this cast throws ClassCastException; for example,
		// a 1080 px screen gives a width of 1040.
		final int width = ((MainActivity) callerContext).GetScreenWidth() - (10 + 30);

		createdView = inflater.inflate(parentLayoutId, null);

		imageView = (ImageView)createdView.findViewById(imageViewId);
		imageViewGeo = (ImageView)createdView.findViewById(imageViewGeoId);
		nameTextView= (TextView)createdView.findViewById(nameTextViewId);

		//Set custom font for name text view
		Typeface custom_font = Typeface.createFromAsset(cont.getAssets(), "fonts/Roboto-Bold.ttf");
		nameTextView.setTypeface(custom_font);

		statusTextView = (TextView)createdView.findViewById(statusTextViewId);
		//Set custom font for status text view
		Typeface status_typeface = Typeface.createFromAsset(cont.getAssets(), "fonts/Roboto-Light.ttf");
		statusTextView.setTypeface(status_typeface);

		imageViewSettings = (ImageView)createdView.findViewById(settingsImageId);
		checkBox = (ImageView)createdView.findViewById(imageViewCheckBoxId);

		// Looked up by fixed ids rather than constructor arguments, so the layout must contain
		// relativelayoutEye and relativelayoutDots as TextViews.
		eyeLayout = (TextView)createdView.findViewById(R.id.relativelayoutEye);
		// Integer math multiplies first, so a width of 1040 gives 1040 * 8 / 100 = 83 px; the view
		// spans the row height and sits left of the view with id imageViewParticipantBlocked.
		RelativeLayout.LayoutParams paramsEye = new RelativeLayout.LayoutParams(width * 8/100, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsEye.addRule(RelativeLayout.LEFT_OF, R.id.imageViewParticipantBlocked);
		paramsEye.addRule(RelativeLayout.CENTER_IN_PARENT);
		eyeLayout.setLayoutParams(paramsEye);
		
		dotsLayout = (TextView)createdView.findViewById(R.id.relativelayoutDots);
		// The same width gives 1040 * 4 / 100 = 41 px for the dots spacer, which is placed left of
		// the settings image.
		RelativeLayout.LayoutParams paramsDots = new RelativeLayout.LayoutParams(width * 4/100, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsDots.addRule(RelativeLayout.LEFT_OF, R.id.participantImageSettings);
		paramsDots.addRule(RelativeLayout.CENTER_IN_PARENT);
		dotsLayout.setLayoutParams(paramsDots);
	}

	public boolean isCheckBoxSelected() {
		return isCheckBoxSelected;
	}

	public void SetIsCheckBoxSelected(boolean isCheckBoxSel) {
		isCheckBoxSelected = isCheckBoxSel;
	}

	/**
	 * Flips the flag only; pair it with SetCheckBoxIcon to change what is shown.
	 */
	public void changeCheckBoxSelected() {
		SetIsCheckBoxSelected(!isCheckBoxSelected());
	}

	public View GetCreatedView()
	{
		return createdView;
	}

	/**
	 * Returns the image view found by settingsImageId, the same view that SetImageSettingsBitmap
	 * changes.
	 */
	public View GetThreeDotsView()
	{
		return imageViewSettings;
	}

	public View GetCheckBoxView()
	{
		return checkBox;
	}

	public View GetLocationView()
	{
		return imageViewGeo;
	}

	public TextView GetNameTextView()
	{
		return nameTextView;
	}	

	public ImageView GetAvatarView()
	{
		return imageView;
	}



	public void SetImageBitmap(Bitmap bmp)
	{
		imageView.setImageBitmap(bmp);
	}

	public void SetImageSettingsBitmap(Bitmap bmp)
	{
		imageViewSettings.setImageBitmap(bmp);
	}

	public void SetText(String txt)
	{
		nameTextView.setText(txt);
	}


	public void SetTextStatus(String txt)
	{
		statusTextView.setText(txt);
	}

	public TextView GetTextStatus()
	{
		return statusTextView;
	}


	public String GetText()
	{
		return nameTextView.getText().toString();
	}

	public void SetMaxWidth(int pxls)
	{
		nameTextView.setMaxWidth(pxls);

	}


	public void SetGeoLocationIcon(Bitmap bmp){

		imageViewGeo.setImageBitmap(bmp);
	}

	public void SetCheckBoxIcon(Bitmap bmp){

		checkBox.setImageBitmap(bmp);



	}


	/**
	 * Returns the eye spacer TextView whose width the constructor set, typed as View.
	 */
	public View GetRelativeLayoutEye(){

		return eyeLayout;

	}

	public View GetRelativeLayoutDots(){

		return dotsLayout;

	}



	/**
	 * Shakes only the avatar image, loading the animation again on each call.
	 */
	public void startImageAnimation(){

		Animation shakeAnimation = AnimationUtils.loadAnimation(callerContext, R.anim.shake_object);
		imageView.startAnimation(shakeAnimation);

	}
}
