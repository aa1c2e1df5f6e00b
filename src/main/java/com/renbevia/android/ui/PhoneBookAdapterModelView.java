/*
 * A plain contact record of name and phone, whose fields PhoneBookAdapter reads directly within
 * the package, plus a selected flag.
 */
package com.renbevia.android.ui;

public class PhoneBookAdapterModelView {

	String name;
	String phone;
	private boolean selected;

	public String GetNameText()
	{
		return name;
	}
	
	public void SetNameText(String text)
	{
		name = text;
	}
	
	public String GetNumberText()
	{
		return phone;
		
	}
	
	public void SetNumberText(String text)
	{
		phone = text;
	}
	
	public PhoneBookAdapterModelView(String name, String phone) {
		super();
		this.name = name;
		this.phone = phone;
		this.selected = false;
	}

	

	/**
	 * Leaves name and phone null and selected false.
	 */
	public PhoneBookAdapterModelView() {
		super();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}
