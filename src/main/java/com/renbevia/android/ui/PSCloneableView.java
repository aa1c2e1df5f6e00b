/*
 * An ImageView with a file-name field and 20 px horizontal, 5 px vertical padding, set by both
 * constructors; subclasses must supply clone.
 */
package com.renbevia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class PSCloneableView extends ImageView {
    
	
	private String fileName;
	
	public String getFileName() {
		return fileName;
	}

	/**
	 * Stores the name only; nothing here loads an image from it.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public PSCloneableView(Context context)
    {
        super(context);
        
        setPadding(20, 5, 20, 5);
    }
    
    public PSCloneableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setPadding(20, 5, 20, 5);
    }
    
    public abstract PSCloneableView clone();
    
}
