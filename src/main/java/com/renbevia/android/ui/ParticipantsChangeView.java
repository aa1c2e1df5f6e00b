/*
 * Wraps one inflated participant row. The constructor inflates the layout by id and finds its
 * image, name and status texts, edit and remove images, and three layouts by the ids passed in.
 * Callers then set image and texts and take the root from GetCreatedView to add to a parent. The
 * no-argument constructor leaves every view null, so its text and image methods throw
 * NullPointerException.
 */
package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ParticipantsChangeView {
	
	private LinearLayout.LayoutParams layoutParams;
	
	private View createdView = null;
	
	private ImageView imageView = null;
	private TextView textViewName = null;
	private TextView textViewStatus = null;	
	private ImageView editButton = null;
	private ImageView removeButton = null;
	
	private RelativeLayout mainViewLayout = null;
	private LinearLayout textsLayout = null;
	private RelativeLayout buttonsLayout = null;
	
	private Context callerContext;
	
	public ParticipantsChangeView()
	{
		
	}
	
	/**
	 * A name or status id that is not in the inflated layout fails here with NullPointerException
	 * when the typeface is set. Other missing ids just leave their fields null.
	 */
	public ParticipantsChangeView(Context context, int inflaterViewId, int imageViewId, int textViewNameId, int textViewStatusId, int buttonEditId, int buttonRemoveId, int mainLayoutId, int textsLayoutId, int buttonsLayoutId)
	{
		callerContext = context;
		
		// Inflated with no parent, so the root's own layout_ attributes are not applied; whoever
		// adds the view supplies its layout params.
		createdView = ((LayoutInflater) callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(inflaterViewId, null);
		
		mainViewLayout = (RelativeLayout)createdView.findViewById(mainLayoutId);
		
		// Set the imageView
		imageView = (ImageView) createdView.findViewById(imageViewId);
		
		// Set the text here
		textViewName = (TextView) createdView.findViewById(textViewNameId);				
		
		// Each row loads its own typeface from assets, once per constructed view.
		Typeface custom_font = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Bold.ttf");
        textViewName.setTypeface(custom_font);
        
		textViewStatus = (TextView) createdView.findViewById(textViewStatusId);
		
		Typeface custom_font_light = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Light.ttf");
		textViewStatus.setTypeface(custom_font_light);
		
		editButton = (ImageView) createdView.findViewById(buttonEditId);		
		removeButton = (ImageView) createdView.findViewById(buttonRemoveId);
		
		textsLayout = (LinearLayout)createdView.findViewById(textsLayoutId);
		
		buttonsLayout = (RelativeLayout)createdView.findViewById(buttonsLayoutId);
		
	}
	
	public View GetCreatedView()
	{
		return createdView;
	}
	
	public void SetImageBitmap(Bitmap bmp)
	{
		imageView.setImageBitmap(bmp);
	}
	
	public void SetImageResource(int resId)
	{
		imageView.setImageResource(resId);
		
	}
	
	public void SetTextName(String text)
	{
		textViewName.setText(text);
	}
	
	public String GetTextName()
	{
		// Returns what the text view shows, not a stored copy.
		return textViewName.getText().toString();
	}
	
	public void SetTextStatus(String text)
	{
		textViewStatus.setText(text);
	}
	
	public String GetTextStatus()
	{
		return textViewStatus.getText().toString();
	}

	public ImageView getButtonEdit() {
		return editButton;
	}

	/**
	 * Replaces only the reference held here; the inflated layout still contains the original view.
	 */
	public void setButtonEdit(ImageView buttonEdit) {
		this.editButton = buttonEdit;
	}

	public ImageView getButtonRemove() {
		return removeButton;
	}

	public void setButtonRemove(ImageView buttonRemove) {
		this.removeButton = buttonRemove;
	}

	public RelativeLayout getMainLayout() {
		return mainViewLayout;
	}

	/**
	 * Returns its argument, and like the other layout setters changes only the stored reference.
	 */
	public RelativeLayout setMainLayout(RelativeLayout mainLayout) {
		this.mainViewLayout = mainLayout;
		return mainLayout;
	}

	public LinearLayout getTextsLinearLayout() {
		return textsLayout;
	}

	public LinearLayout setTextsLinearLayout(LinearLayout textsLayout) {
		this.textsLayout = textsLayout;
		return textsLayout;
	}

	public RelativeLayout getButtonsRelativeLayout() {
		return buttonsLayout;
	}

	public RelativeLayout setButtonsRelativeLayout(RelativeLayout buttonsLayout) {
		this.buttonsLayout = buttonsLayout;
		return buttonsLayout;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ImageView setImageView(ImageView imageView) {
		this.imageView = imageView;
		return imageView;
	}

	/**
	 * Stores the layout params, which nothing in this class reads.
	 */
	public LinearLayout.LayoutParams setLayoutParams(
			LinearLayout.LayoutParams layoutParams) {
		this.layoutParams = layoutParams;
		return layoutParams;
	}
	

}
