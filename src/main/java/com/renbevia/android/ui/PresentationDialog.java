/*
 * Shows a title-less dialog that plays a bundled raw video with a 30-second countdown running
 * beside it. onCreate sizes the window and video and creates the timer, and onStart starts both.
 * Back and dismiss cancel the timer and stop playback, but only while the counter is running.
 * Close to the end of the countdown, and again when it finishes, a tap on the video opens a help
 * web page. Dismiss also tells MainActivity that the presentation is no longer shown.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

public class PresentationDialog extends Dialog {
	
	Context dialogContext;
	
	public VideoView videoView;
	
	int width, height;
	
	/**
	 * Counts timer ticks since start and is reset to 0 whenever the timer is cancelled or
	 * finishes.
	 */
	public int counter = 0;
	public CounterTimer timer;
	Handler handler = new Handler();
	public boolean isVideoRunning = false;
	
	public boolean isDialogShowing = false;
	public boolean isCounterRunning = false;
	
	public PresentationDialog(Context context, int width) {
		super(context);
		
		this.dialogContext = context;
		this.width = width;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_presentation);
		
		getWindow().setLayout(((MainActivity)dialogContext).GetScreenWidth()-20, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		videoView = (VideoView)findViewById(R.id.videoView);
		
		RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(((MainActivity)dialogContext).GetScreenWidth()-20, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		videoView.setLayoutParams(videoViewParams);
		
		Uri video = Uri.parse("android.resource://" + dialogContext.getPackageName() + "/" + R.raw.help_final);
		videoView.setVideoURI(video);
		
		// Puts the video surface above the dialog window so that it is not hidden behind the
		// dialog's content.
		videoView.setZOrderOnTop(true);
		
		// 30000 ms in total with a tick every 1000 ms. The timer is created only here, and cleanup
		// sets it to null.
		timer = new CounterTimer(30000,1000);
		isDialogShowing = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		videoView.start();
		isVideoRunning = true;
		timer.start();
		isCounterRunning = true;
	}
	
	@Override
	public void onBackPressed() {
		// The base class cancels the dialog, and cancel calls the dismiss override, which does the
		// cleanup first. Here the guard then finds isCounterRunning false and falls into the else
		// branch, so the timer is not cancelled twice.
		super.onBackPressed();
		if (isCounterRunning && timer!=null) {

			timer.cancel();
			isCounterRunning = false;
			counter = 0;
			timer = null;
			videoView.stopPlayback();
			isVideoRunning = false;
		} else {
			isVideoRunning = false;
		}
	}
	
	 @Override
	public void dismiss() {
		super.dismiss();
		
		 ((MainActivity)dialogContext).ResetIsPresentationDialogShown();
		 // Only asks the VM to collect garbage; there is no guarantee it runs.
		 System.gc();
		 
		if(isCounterRunning && timer!=null) {
			
			timer.cancel();
			isCounterRunning = false;
			counter = 0;
			timer = null;
			videoView.stopPlayback();
			isVideoRunning = false;
		}
		else {
			isVideoRunning = false;
		}
		
	}
	
	public class CounterTimer extends CountDownTimer {
		
		
		public CounterTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			isCounterRunning = true;
			// The counter is checked before it is incremented, so the 28th tick (counter 27) is
			// the first to install the tap listener, which is then installed again on each later
			// tick.
			if(counter > 26)
			{
				videoView.setOnTouchListener(new View.OnTouchListener()
				{
	               @Override
	               public boolean onTouch(View v, MotionEvent event)
	               {
	                   final int action = event.getAction();
	                   switch (action) 
	                   {
	                   	case MotionEvent.ACTION_UP:
	                   	{
	                   		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-help.example/help.html"));
	                           dialogContext.startActivity(i);
	                           break;
	                   	}
	                   }
	                       // Returning true consumes every touch event on the video, so only
	                       // ACTION_UP opens the page.
	                       return true;
	               }
	           });
			}
			counter++;
		}

		@Override
		public void onFinish() {
			// At the end of the 30 seconds playback stops and the running flags reset, which lets
			// later back or dismiss calls take the else branch.
			videoView.stopPlayback();
			isVideoRunning = false;
			isCounterRunning = false;
			counter = 0;
			
			videoView.setOnTouchListener(new View.OnTouchListener()
			{
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    final int action = event.getAction();
                    switch (action) 
                    {
                    	case MotionEvent.ACTION_UP:
                    	{
                    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-help.example/help.html"));
                            dialogContext.startActivity(i);
                            break;
                    	}
                    }
                        return true;
                }
            });
		}
	};
}
