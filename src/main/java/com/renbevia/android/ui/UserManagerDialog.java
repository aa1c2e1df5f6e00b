/*
 * Shows the hosting MainActivity's participants in a scrollable dialog, one row each with a
 * placeholder image, the name, an online or offline status, and edit and remove buttons that open
 * DialogChangeUserName or DeleteUserDialog for that participant. The constructor sizes the title
 * and list area, then posts a ProgressTask through the Handler. That task shows a progress dialog
 * while ParseFriendsList builds the rows in doInBackground. The finished rows are posted back
 * through the same Handler to replace mainLayout's children. The context is cast to MainActivity
 * throughout, so it must be one.
 */
package com.renbevia.android.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;

public class UserManagerDialog extends Dialog{

	Context dialogContext;
	ScrollView scrollView;
	RelativeLayout mainLayout;
	/**
	 * Created on the constructing thread, so posted runnables run on that thread's looper; this is
	 * how work done in doInBackground reaches the views.
	 */
	Handler handle = new Handler();
	/**
	 * Width and height given by the caller, used for the list area and for every row's
	 * proportions.
	 */
	int width;
	int height;

	DialogChangeUserName editDialog;
	DeleteUserDialog deleteDialog;
	TextView titleUserManagement;
	
	public UserManagerDialog(Context cont, int width, int height) {
		super(cont);
		this.dialogContext = cont;
		this.width = width;
		this.height = height;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_manager_layout);
		
		titleUserManagement = (TextView) findViewById(R.id.textViewTitleUserManagement);
		
		// set size and font of title
		int screenWidth = ((MainActivity) dialogContext).GetScreenWidth();
		int screenHeight = ((MainActivity) dialogContext).GetScreenHeightWithoutStatusBar();
		titleUserManagement.setWidth(screenWidth);
		// The title takes a tenth of the screen height, e.g. 1000 px gives a 100 px title.
		titleUserManagement.setHeight(screenHeight * 10 / 100);
		titleUserManagement.setGravity(Gravity.CENTER);
		
		Typeface custom_font_title = Typeface.createFromAsset(dialogContext.getAssets(), "fonts/Roboto-Bold.ttf");
		titleUserManagement.setTypeface(custom_font_title);
		
		// set size of scroll view window
		ScrollView scrollView = (ScrollView) findViewById(R.id.participantsChangeList);
		// The list gets the caller's width and 90% of the caller's height, e.g. height 800 gives
		// 720, and the next rule places it under the title.
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(width, height * 90 / 100);
		scrollViewParams.addRule(RelativeLayout.BELOW, R.id.textViewTitleUserManagement);
		scrollView.setLayoutParams(scrollViewParams);
		
		mainLayout = (RelativeLayout) findViewById(R.id.relativeLayoutParticipants);

		initializeComponents();
		
		// Posting defers starting the task until the constructor has returned and the layout is
		// set up.
		handle.post(new Runnable() {
			public void run() {
				new ProgressTask().execute();
			}
		});
		
	}	

	/**
	 * Clears MainActivity's shown flag and its reference to this dialog before closing, so the
	 * activity no longer treats it as open.
	 */
	public void dismiss(){
		((MainActivity)dialogContext).ResetIsManagerDialogShown();
		((MainActivity)dialogContext).SetUserManagerDialogue(null);
		super.dismiss();
	}
	
	
	public void initializeComponents(){
        getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
        // The window is 20 px narrower than the screen and fills the height.
        getWindow().setLayout(((MainActivity)dialogContext).GetScreenWidth() - 20, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	public class ProgressTask extends AsyncTask<Void, Void, Boolean>{
		/**
		 * Built when the task is constructed, which happens inside the posted runnable on the
		 * Handler's thread.
		 */
		private ProgressDialog dialog = new ProgressDialog(dialogContext);
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(dialogContext.getResources().getString(R.string.dialogue_message_retrieving_friends));
			this.dialog.show();
		}
 
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// The Boolean result is not used; doInBackground returns true on every path.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread; views are only built here, and attaching them is posted back
			// at the end.
			ParseFriendsList();
			return true;
		}

	}
	
	public void ParseFriendsList(){
		
		// Rows are collected in this detached vertical layout and attached to the dialog only once
		// all are built.
		LinearLayout inScrollLayout = new LinearLayout(dialogContext);
		ViewGroup.LayoutParams linearLayoutparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		inScrollLayout.setLayoutParams(linearLayoutparams);
		inScrollLayout.setOrientation(LinearLayout.VERTICAL);
		
		// With no participants a toast is posted, the loop runs zero times, and an empty layout
		// still replaces the dialog content.
		if(((MainActivity)dialogContext).GetAllParticipantsList().GetListLength()  == 0 ){

			handle.post(new Runnable() {
				public void run() {
					Toast.makeText(dialogContext, dialogContext.getString(R.string.dialogue_message_no_friends_found) , Toast.LENGTH_LONG).show();
				}
			});

		}
		
		int cnt = 0;
		//sort real quick
		((MainActivity)dialogContext).GetAllParticipantsList().SortListByName();
		// The list is sorted by name first so rows appear in name order; its length is re-read on
		// each pass.
		while( cnt < ((MainActivity)dialogContext).GetAllParticipantsList().GetListLength() ){
			
			// Final so each row's click listeners capture that row's own participant.
			final Participant part = ((MainActivity)dialogContext).GetAllParticipantsList().GetParticipant(cnt);

			ParticipantsChangeView view = new ParticipantsChangeView(dialogContext, 
					R.layout.participants_change_view, 
					 R.id.imageParticipants,
					 R.id.participantsName,
					 R.id.participantsStatus,
					 R.id.buttonEdit,
					 R.id.buttonRemove,
					 R.id.mainViewLayout,
					 R.id.textsLayout,
					 R.id.buttonsLayout
					 );
				
			Log.d("ParticipantsView", "view.getMainLayout() " + view.getMainLayout());
			
			// image takes 1/5 of the width and 1/10 of the height
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width * 20 / 100, height * 10 / 100);
			// Row widths are 20% image, 65% text and 15% buttons, each 10% of the height; for
			// width 600 and height 800 that gives 120x80, 390x80 and 90x80.
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			view.getImageView().setLayoutParams(imageParams);
			
			view.getImageView().setImageResource(R.drawable.grey_person);
			
			// set text of participants name and status
			RelativeLayout.LayoutParams textsParams = new RelativeLayout.LayoutParams(width * 65 / 100, height * 10 / 100);
			textsParams.addRule(RelativeLayout.RIGHT_OF, R.id.imageParticipants);
			view.getTextsLinearLayout().setLayoutParams(textsParams);
			
			view.SetTextName(part.GetUserName());
			
			// change status of user; 10 and 33 both show as online
			switch(part.GetStatus()){
			// A status other than 0, 10 or 33 leaves the status text as the row view sets it.
			case 0:
				view.SetTextStatus(dialogContext.getResources().getString(R.string.user_management_dialogue_user_offline));
				break;
			case 10:
				view.SetTextStatus(dialogContext.getResources().getString(R.string.user_management_dialogue_user_online));
				break;
			case 33:
				view.SetTextStatus(dialogContext.getResources().getString(R.string.user_management_dialogue_user_online));
				break;		
			}
			
			
			
			RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(width * 15 / 100, height * 10 / 100);
			buttonsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Aligned to the parent's right edge and also placed right of the texts, so the
			// buttons sit in the last 15% of the row.
			buttonsParams.addRule(RelativeLayout.RIGHT_OF, R.id.textsLayout);
			view.getButtonsRelativeLayout().setLayoutParams(buttonsParams);
			
			// set up butons
			// edit button
			RelativeLayout.LayoutParams editButtonParams = new RelativeLayout.LayoutParams(buttonsParams.width / 3, (buttonsParams.height * 50 / 100));
			editButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			editButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			editButtonParams.leftMargin = 0;
			editButtonParams.rightMargin = 20;
			view.getButtonEdit().setLayoutParams(editButtonParams);
			
			view.getButtonEdit().setImageResource(R.drawable.pencil_36);
			
			view.getButtonEdit().setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The field is overwritten on each click, so it holds only the most recently
					// opened edit dialog.
					editDialog = new DialogChangeUserName(dialogContext, part);
					editDialog.setTitle(((MainActivity)dialogContext).getResources().getString(R.string.user_management_dialogue_edit_user_name));
					editDialog.show();
				}
			});
			
			// remove button
			RelativeLayout.LayoutParams removeButtonParams = new RelativeLayout.LayoutParams(buttonsParams.width / 3, (buttonsParams.height * 50 / 100));
			removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			removeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			removeButtonParams.rightMargin = 10;
			view.getButtonRemove().setLayoutParams(removeButtonParams);
			
			view.getButtonRemove().setImageResource(R.drawable.trash_36);
			view.getButtonRemove().setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					deleteDialog = new DeleteUserDialog(dialogContext, part);
					deleteDialog.setTitle(((MainActivity)dialogContext).getResources().getString(R.string.user_management_dialogue_remove_user));
					deleteDialog.show();
				}
			});
			
			inScrollLayout.addView(view.GetCreatedView());
			
			cnt++;
		}

		// A final copy so the runnable below can capture the built layout.
		final LinearLayout toAdd = inScrollLayout;
		handle.post(new Runnable() {
			public void run() {
				// Removing old children first means a repeated build replaces the list instead of
				// stacking a second copy.
				mainLayout.removeAllViews();
				mainLayout.addView(toAdd);
				mainLayout.postInvalidate();
			}
		});
	}
	
}
