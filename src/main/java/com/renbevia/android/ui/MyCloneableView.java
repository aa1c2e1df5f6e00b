/*
 * A PSCloneableView whose clone makes a new view in the same context, sharing this view's
 * drawable, scale type, tag and background objects.
 */
package com.renbevia.android.ui;

import android.content.Context;

public class MyCloneableView extends PSCloneableView {

	   public MyCloneableView(Context context)
	   {
	      super(context);
	   }

	   public PSCloneableView clone()
	   {
	      MyCloneableView copy = new MyCloneableView(getContext());
	      copy.setImageDrawable(this.getDrawable());
	      copy.setScaleType(this.getScaleType());
	      // The id falls between 0 and 9999, so two copies can end up with the same id.
	      copy.setId((int)(Math.random()*10000.0));
	      copy.setTag(this.getTag());
	      copy.setBackgroundDrawable(this.getBackground());
	      return copy;
	   }
	}
