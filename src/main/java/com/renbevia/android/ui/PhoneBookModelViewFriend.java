/*
 * Builds one contact row by inflating a caller-supplied layout, then sizes its name block and
 * settings icon from the hosting MainActivity's screen width. The six-argument constructor creates
 * the views, and the text, typeface and bitmap methods then act on them. The two-string
 * constructor sets only name, id and selected and leaves every view field null, so the view
 * methods need an instance from the view-building constructor. The name and id fields are kept
 * apart from the text shown in the views.
 */
package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

public class PhoneBookModelViewFriend {

	private TextView nameTextView = null;
	private TextView phoneTextView = null;
	private CheckBox checkBox = null;
	private View createdView = null;
	private Context callerContext;
	/**
	 * Starts false and changes only through setSelected; it is not linked to the check box's
	 * checked state.
	 */
	private boolean selected;
	
	private ImageView imageViewSettings = null;
	
	String name;
	String id;
	
	public PhoneBookModelViewFriend() {

	}

	public PhoneBookModelViewFriend(Context callerContext,
			int viewWithNameAndNumber, int checkBoxViewId, int viewNameTextId,
			int viewNumberTextId, int imageViewSettingsId) {
		this.callerContext = callerContext;

		LayoutInflater inflater = (LayoutInflater) this.callerContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with a null root means XML layout params on the row's root are not applied;
		// whoever adds GetCreatedView to a parent decides its size.
		createdView = inflater.inflate(viewWithNameAndNumber, null);
		
		// Whatever layout id is passed, it must contain a LinearLayout with id viewGroupLayout,
		// because the name block is looked up by that fixed id.
		LinearLayout linearView = (LinearLayout) (createdView.findViewById(R.id.viewGroupLayout));
		
		// Width is 90% of (screen width - 20); a 720 px screen gives 700 * 90 / 100 = 630 px.
		RelativeLayout.LayoutParams linearViewLayoutParams = new RelativeLayout.LayoutParams((((MainActivity)callerContext).GetScreenWidth()-20)*90/100, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		linearView.setLayoutParams(linearViewLayoutParams);

		checkBox = (CheckBox) (createdView.findViewById(checkBoxViewId));

		nameTextView = (TextView) (createdView.findViewById(viewNameTextId));
		
		// The font is loaded from assets again each time a row is built.
		Typeface custom_font  = Typeface.createFromAsset(callerContext.getAssets(),"fonts/Roboto-Bold.ttf");
		
		nameTextView.setTypeface(custom_font);
		
		// The single-argument setTextSize is in scaled pixels (sp), so the name follows the user's
		// font scale.
		nameTextView.setTextSize(17f);
		
		Typeface custom_font_number = Typeface.createFromAsset(callerContext.getAssets(),"fonts/Roboto-Medium.ttf");

		phoneTextView = (TextView) (createdView
				.findViewById(viewNumberTextId));
		phoneTextView.setTypeface(custom_font_number);

		imageViewSettings = (ImageView) (createdView
				.findViewById(imageViewSettingsId));
		
		// The settings icon is a square of 8% of (screen width - 20) on each side, e.g. 700 * 8 /
		// 100 = 56 px on a 720 px screen.
		RelativeLayout.LayoutParams settingsImageViewParams = new RelativeLayout.LayoutParams((((MainActivity)callerContext).GetScreenWidth()-20)*8/100, (((MainActivity)callerContext).GetScreenWidth()-20)*8/100);
		settingsImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		settingsImageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Puts the icon to the right of the 90% name block, so the two sit side by side within the
		// row.
		settingsImageViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.viewGroupLayout);
		imageViewSettings.setLayoutParams(settingsImageViewParams);
		
	}

	public PhoneBookModelViewFriend(String name, String id) {
		this.name = name;
		this.id = id;
		this.selected = false;
	}
	
	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	public View GetModelViewSettings() {
		return imageViewSettings;
	}

	public View GetCreatedView() {
		return createdView;
	}

	public void SetNameText(String text) {
		this.nameTextView.setText(text);
	}

	/**
	 * Keeps the current font family and only changes the style, for example Typeface.BOLD.
	 */
	public void SetNameTypeface(int style) {
		this.nameTextView.setTypeface(this.nameTextView.getTypeface(),
				style);
	}

	public String GetNameText() {
		return this.nameTextView.getText().toString();
	}

	public void SetNumberText(String text) {
		this.phoneTextView.setText(text);
	}

	public String GetNumberText() {
		return this.phoneTextView.getText().toString();
	}

	public void SetNumberTypeface(int style) {
		this.phoneTextView.setTypeface(this.phoneTextView.getTypeface(),
				style);
	}

	public void SetModelViewSettingsBitmap(Bitmap image) {
		this.imageViewSettings.setImageBitmap(image);
	}

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
