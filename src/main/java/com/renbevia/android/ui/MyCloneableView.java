package com.renbevia.android.ui;

import android.content.Context;

public class MyCloneableView extends PSCloneableView {

	   public MyCloneableView(Context context)
	   {
	      super(context);
	   }

	   /**
	    * The copy shares this view's drawable and background objects; its id is random in the
	    * range 0 to 9999, so collisions with other ids are possible.
	    */
	   public PSCloneableView clone()
	   {
	      MyCloneableView vw = new MyCloneableView(getContext());
	      vw.setImageDrawable(this.getDrawable());
	      vw.setScaleType(this.getScaleType());
	      vw.setId((int)(Math.random()*10000.0));
	      vw.setTag(this.getTag());
	      vw.setBackgroundDrawable(this.getBackground());
	      return vw;
	   }
	}
