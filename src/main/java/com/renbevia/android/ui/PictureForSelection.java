/*
 * Holds one picture path together with its selection state, a modified-before-up flag and a
 * validity flag. Validity starts true and can only be cleared, through setPictureToInvalid.
 */
package com.renbevia.android.ui;

public class PictureForSelection {

	private String mPicturePath;
	private boolean mIsSelected;
	
	/**
	 * Defaults to false and changes only through setIfModifiedBeforeUp.
	 */
	private boolean mWasModifiedBeforeUp;
	
	private boolean mIsPictureValid;
	
	public PictureForSelection(String picPath, boolean isSelected) {
		
		mIsPictureValid = true;
		this.mPicturePath = picPath;
		this.mIsSelected = isSelected;
	}
	
	public String getPicturePath() {
		
		return mPicturePath;
	}

	public boolean isPicSelected() {
		
		return mIsSelected;
	}
	
	public void setIfSelected(boolean isPicSelected) {
		
		this.mIsSelected = isPicSelected;
	}
	
	public void setIfModifiedBeforeUp(boolean wasModifiedBeforeUp) {
			
		this.mWasModifiedBeforeUp = wasModifiedBeforeUp;
	}

	public boolean getIfModifiedBeforeUp() {
		
		return mWasModifiedBeforeUp;
	}
	
	public void setPictureToInvalid() {
		
		mIsPictureValid = false;
	}
	
	public boolean getIsPictureValid() {
		
		return mIsPictureValid;
	}
}
