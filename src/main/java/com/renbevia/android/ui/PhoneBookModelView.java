/*
 * Either wraps an inflated contact row (checkbox, bold name, medium-weight phone) or, through the
 * two-string constructor, just holds name, phone and a selected flag with no views. The text
 * getters and setters use the views, while getName and getPhone use the separate fields, and
 * nothing copies one into the other.
 */
package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class PhoneBookModelView {
	
	private View createdView = null;
	
	private TextView nameTextView = null;
	private TextView phoneTextView = null;	
	private CheckBox checkBox = null;
	
	private Context callerContext;
	


	String name;
	String phone;
	private boolean selected;


	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}

	public PhoneBookModelView()
	{
		
	}
	
	/**
	 * The ids must belong to the inflated layout; a missing name or phone view fails when its
	 * typeface is set.
	 */
	public PhoneBookModelView(Context context, int inflaterViewId, int checkBoxId,int textViewNameId, int textViewPhoneId)
	{
		callerContext = context;
		
		LayoutInflater inflater = (LayoutInflater) this.callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		createdView = inflater.inflate(inflaterViewId, null);
		
		checkBox = (CheckBox)createdView.findViewById(checkBoxId);
		
		// Set the text here
		nameTextView = (TextView) createdView.findViewById(textViewNameId);				
		
		Typeface custom_font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        nameTextView.setTypeface(custom_font);
        // The size is in scaled pixels, since the one-argument setTextSize uses sp.
        nameTextView.setTextSize(17);
        
		
		phoneTextView = (TextView) createdView.findViewById(textViewPhoneId);
		
		Typeface custom_font_number = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        phoneTextView.setTypeface(custom_font_number);
	}
	
	/**
	 * Creates no views, so SetNameText, SetNumberText and the other view methods throw
	 * NullPointerException on this instance.
	 */
	public PhoneBookModelView(String name, String phone) {
		super();
		this.name = name;
		this.phone = phone;
		this.selected = false;
	}
	
	public View GetCreatedView()
	{
		return createdView;
	}
	
	public void SetNameText(String text)
	{
		nameTextView.setText(text);
	}
	
	/**
	 * Keeps the current font and applies the given style, for example Typeface.ITALIC on top of
	 * the bold font.
	 */
	public void SetNameTypeface(int style)
	{
		nameTextView.setTypeface(nameTextView.getTypeface(), style);
	}
	
	/**
	 * Reads the text view, not the name field.
	 */
	public String GetNameText()
	{
		return nameTextView.getText().toString();
	}
	
	public void SetNumberText(String text)
	{
		phoneTextView.setText(text);
	}
	
	public String GetNumberText()
	{
		return phoneTextView.getText().toString();
	}
	
	public void SetNumberTypeface(int style)
	{
		phoneTextView.setTypeface(phoneTextView.getTypeface(), style);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	

}
