/*
 * Shows a grid of selectable pictures through ImageAdapter in a SelectPicturesGridView, under a
 * title, with clear and save buttons. Clear unselects every adapter item. Save first checks that
 * at least one picture is selected, then collects the selected paths and asks the
 * FileBrowserDialog to build and show a new-album dialog. A static flag marks the grid as open
 * from onCreate until dismiss, and dismiss also resets FileRowAdapter's static flags and the
 * grid's static selected count.
 */
package com.renbevia.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

import java.util.ArrayList;
import java.util.List;

public class SelectPicturesDialog extends Dialog {

	private Context mCallerContext;
	
	RelativeLayout relativeGridView;
	
	TextView textViewTitleGridView;

	Animation animation;

	private ImageAdapter mAdapter;
	
	private SelectPicturesGridView mGridView;
	
	ArrayList<PictureForSelection> mPicsForSelection;
	
	FileBrowserDialog fileBrowserDialog;
	
	/**
	 * Static, so it is shared by all instances: set true in onCreate and false in dismiss.
	 */
	public static boolean isGridViewFromSelectPicDialog = false;

	/**
	 * Rebuilt on each save from the pictures currently selected.
	 */
	ArrayList<String> mSelectedPaths = new ArrayList<String>();
	
	public SelectPicturesDialog(Context context, List<PictureForSelection> paths, FileBrowserDialog fileBrowser) {
		super(context);

		mCallerContext = context;

		mAdapter = new ImageAdapter((MainActivity)mCallerContext, paths);
		
		// The copy holds the same PictureForSelection objects as paths, so selection flags set on
		// those objects are seen in showSaveAlbumDialog.
		mPicsForSelection = new ArrayList<PictureForSelection>(paths);
		
		fileBrowserDialog = fileBrowser;
		
		// Requested in the constructor so that it comes before setContentView in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * onCreate sets the window layout again on the first show (screen width minus 20 by
	 * MATCH_PARENT), so values set before then are replaced.
	 */
	public void setDialogDimensions(int screenWidth, int screenHeight) {
		
		getWindow().setLayout(screenWidth, screenHeight);
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.fragment_select_pictures);
		
		getWindow().setBackgroundDrawableResource(R.color.actionbar_background);

		textViewTitleGridView = (TextView)findViewById(R.id.textViewTitleSelectPicturesToCreateAlbum);
		
		int width = ((MainActivity)mCallerContext).GetScreenWidth();
		int height = ((MainActivity)mCallerContext).GetScreenHeightWithoutStatusBar();

		textViewTitleGridView.setWidth(width);
		// The title takes 10% and the grid below it 90% of the height without the status bar, for
		// example 120 px and 1080 px of 1200.
		textViewTitleGridView.setHeight(height*10/100);
        textViewTitleGridView.setGravity(Gravity.CENTER);
		
		Typeface custom_font = Typeface.createFromAsset(mCallerContext.getAssets(),
		        "fonts/Roboto-Bold.ttf");
		
		textViewTitleGridView.setTypeface(custom_font);
		
		relativeGridView = (RelativeLayout)findViewById(R.id.relativeGrivViewSelectPictures);
		
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(width, height*90/100);
        relativeParams.addRule(RelativeLayout.BELOW, R.id.textViewTitleSelectPicturesToCreateAlbum);
        relativeGridView.setLayoutParams(relativeParams);
		
		isGridViewFromSelectPicDialog = true;

		mGridView = (SelectPicturesGridView) findViewById(R.id.gridview);

		// The grid takes its DPI sizes from the FileBrowserDialog, so that dialog must be set
		// before this dialog is shown.
		mGridView.setScreenSizeInDPI(fileBrowserDialog.getWidthInDPI(),fileBrowserDialog.getHeightInDPI());
		
		mGridView.setAdapter(mAdapter);
		
		mGridView.setColumnWidth(FileBrowserDialog.getReqGridColumnWidth());

		getWindow().setLayout(((MainActivity)mCallerContext).GetScreenWidth()-20,
				ViewGroup.LayoutParams.MATCH_PARENT);

		Button clearBtn = (Button) findViewById(R.id.clear_selection);
		
		
		
		Typeface custom_font_light  = Typeface.createFromAsset(mCallerContext.getAssets(),"fonts/Roboto-Light.ttf");
		
		clearBtn.setTypeface(custom_font_light);

		clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int j = 0; j < mAdapter.getCount(); j++) {
					PictureForSelection tempPic = (PictureForSelection) mAdapter.getItem(j);
						
						if (tempPic.isPicSelected()) {
							tempPic.setIfSelected(false);
							// Only children that currently exist are redrawn, hence the null
							// check; the adapter notification refreshes the rest.
							if(mGridView.getChildAt(j)!=null)
							{
								mGridView.getChildAt(j).invalidate();
							}

						}
					mAdapter.notifyDataSetChanged();
				}
				
			}
		});
		
		Button saveBtn = (Button) findViewById(R.id.save_selection);
		
		saveBtn.setTypeface(custom_font_light);

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				boolean areAnyPicturesSelected = false;
				// The scan stops at the first selected picture, because one is enough to allow
				// saving.
				for (int j = 0; j < mAdapter.getCount(); j++) {
					PictureForSelection tempPic = (PictureForSelection) mAdapter.getItem(j);
					if(tempPic.isPicSelected()) {
						
						areAnyPicturesSelected = true;
						break;
					}
				}
				// Do not continue if no pictures are selected
				if(areAnyPicturesSelected==false){
					
					new AlertDialog.Builder((MainActivity)mCallerContext)
				    .setTitle("Empty album")
				    .setMessage("Please select at least one picture for your new album")
				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        // The alert's button only closes the alert, and the grid stays open for
				        // selection.
				        public void onClick(DialogInterface dialog, int which) { 
				            
				        }
				     })
				    .setIcon(android.R.drawable.ic_dialog_alert)
				     .show();
				}
				else {
					showSaveAlbumDialog();		
				}
		
				
				
			}
		});

	}
	
	private void showSaveAlbumDialog() {

		((MainActivity)mCallerContext).getSupportFragmentManager();
		
		// Cleared first so that repeated saves do not pile up paths from earlier saves.
		mSelectedPaths.clear();
	
		for(PictureForSelection pic : mPicsForSelection) {

			if(pic.isPicSelected()) {
				
				mSelectedPaths.add(pic.getPicturePath());
			}
		}
		
		// Must come before getAlbumDialog, because the static getter returns the dialog built by
		// this call.
		fileBrowserDialog.instantiateNewAlbumDialog(mSelectedPaths);
		
		FileBrowserDialog.getAlbumDialog().show();
	}
	
	@Override
	public void dismiss() {
		// Resets shared static state so the next grid opens with no selection count and the
		// FileRowAdapter flags cleared.
		super.dismiss();
		
		FileRowAdapter.ResetIsGridViewOpened();
		FileRowAdapter.ResetIsTextFileBrowserClicked();
		isGridViewFromSelectPicDialog = false;

		SelectPicturesGridView.counterSelectedImages = 0;
		System.gc();	
	}

}
