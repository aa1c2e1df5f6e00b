/*
 * A width and height pair as floats, whose fields are readable only inside this package.
 */
package com.renbevia.android.ui;

public class PSSize {

	float width;
	float height;
	
	public PSSize(float w, float h)
	{
		width = w;
		height = h;
	}
}
