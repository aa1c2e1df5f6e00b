/*
 * Shows a full-width settings dialog over MainActivity that loads the stored user ID, name, mail,
 * password and geo-display flag from its preferences, and lets the user toggle geo display, update
 * credentials, recover a profile or unregister. onCreate inflates the layout, sizes it from the
 * screen dimensions and wires the listeners; each one reads and writes the activity's preferences
 * and sends commands through its server controller, so the context passed in must be a
 * MainActivity. Credential updates run on a plain thread that sends a command, waits about 600 ms
 * and then checks the activity's update-not-executed flag before committing or rolling back.
 * Profile recovery hands off to ProgressTask, which restarts the server connection in the
 * background and reports back through the Handler created in onCreate.
 */
package com.renbevia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.utils.Utils;

/**
 * Dialog whose state beyond its views is the caller context, a Handler and the current recovery
 * dialog; all views are looked up in onCreate, so these fields stay null until the dialog is first
 * shown.
 */
public class UserSettingsController extends Dialog
{
	/**
	 * Kept so every handler can cast it to MainActivity; a context of any other type makes
	 * onCreate throw ClassCastException at the first cast.
	 */
	private Context callerContext = null;
	private LinearLayout mainLayout = null;
	private TextView titleSettings = null;
	private CheckBox showGeoCheckBox = null;
	private Button updateButton = null;
	private Button closeButton = null;
	private Button removeButton = null;
	private EditText userIdEdit = null;
	private EditText userMailEdit = null;
	private EditText userNameEdit = null;
	private EditText userPasswordEdit = null;	
	/**
	 * Created in onCreate, so it posts to the thread that built the dialog; ProgressTask uses it
	 * to show its toast from its background thread.
	 */
	private Handler handle = null;
	private View createdView = null;	
	/**
	 * Replaced with a fresh instance on each close click; the inner recovery-button listener reads
	 * this field, so it refers to the most recent one.
	 */
	private RecoveryDialog recoveryDialog = null;
	int height;

	/**
	 * Each constructor passes its arguments to Dialog and keeps the context for the later casts;
	 * none of them builds any views.
	 */
	public UserSettingsController(Context context) 
	{
		super(context);
		callerContext = context;
	}

	public UserSettingsController(Context context, int theme) 
	{
		super(context, theme);
		callerContext = context;
	}

	public UserSettingsController(Context context, boolean cancelable, OnCancelListener cancelListener) 
	{
		super(context, cancelable, cancelListener);
		callerContext = context;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView to take effect, which is why it
		// runs first here.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
		// Panning instead of resizing when the keyboard opens keeps the fixed title and scroll
		// view heights set below.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		handle = new Handler();
		mainLayout = new LinearLayout(callerContext);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setScrollContainer(false);
		Typeface custom_font = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Light.ttf");
		LayoutInflater inflater = (LayoutInflater) callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		createdView = inflater.inflate(R.layout.local_settings, null); 
		titleSettings = (TextView) createdView.findViewById(R.id.textViewTitleSettings);
		int screenWidth = ((MainActivity)callerContext).GetScreenWidth();
		int screenHeight = ((MainActivity)callerContext).GetScreenHeightWithoutStatusBar();
		titleSettings.setWidth(screenWidth);
		// Splits the usable height 10/90 between title and scroll view; with 1000 px the title
		// gets 100 px and the scroll view 900 px. Integer division rounds down, so 1005 px gives
		// 100 and 904.
		titleSettings.setHeight(10*screenHeight/100);
		titleSettings.setGravity(Gravity.CENTER);
		Typeface custom_font_title = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Bold.ttf");
		titleSettings.setTypeface(custom_font_title);		
		ScrollView scrollView = (ScrollView) createdView.findViewById(R.id.scrollView);  
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, (90*screenHeight)/100);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.textViewTitleSettings);
		scrollView.setLayoutParams(layoutParams);		
		// Returning true for every touch consumes the event before the scroll view handles it, so
		// the scroll view never scrolls itself by dragging.
		scrollView.setOnTouchListener(new View.OnTouchListener()
			{
			    public boolean onTouch(View v, MotionEvent event) 
			    {
			        return true;
			    }
			}
		);		
		TextView userIdText = (TextView) createdView.findViewById(R.id.localId);
		userIdText.setTypeface(custom_font);
		TextView usernameText = (TextView) createdView.findViewById(R.id.localName);
		usernameText.setTypeface(custom_font);
		TextView emailText = (TextView) createdView.findViewById(R.id.localMail);
		emailText.setTypeface(custom_font);
		TextView passwordText = (TextView) createdView.findViewById(R.id.localPassword);
		passwordText.setTypeface(custom_font);
		userIdEdit = (EditText) createdView.findViewById(R.id.localIdEdit);
		userIdEdit.setTypeface(custom_font);
		userNameEdit = (EditText) createdView.findViewById(R.id.localNameEdit);
		userNameEdit.setTypeface(custom_font);
		userMailEdit  = (EditText) createdView.findViewById(R.id.localMailEdit);
		userMailEdit.setTypeface(custom_font);
		userPasswordEdit = (EditText) createdView.findViewById(R.id.localPasswordEdit);
		userPasswordEdit.setTypeface(custom_font);
		showGeoCheckBox = (CheckBox) createdView.findViewById(R.id.showGeoUsers); 
		showGeoCheckBox.setTypeface(custom_font);
		// The preference is an int; only the value 1 checks the box, any other value leaves it
		// unchecked.
		showGeoCheckBox.setChecked(1 == ((MainActivity)callerContext).GetPrefs().GetDisplayGeoUsers());
		updateButton = (Button) createdView.findViewById(R.id.updateSettingsButton); 
		updateButton.setTypeface(custom_font);
		closeButton = (Button) createdView.findViewById(R.id.closeSettingsButton); 
		closeButton.setTypeface(custom_font);
		removeButton = (Button) createdView.findViewById(R.id.removeSettingsButton); 
		removeButton.setTypeface(custom_font);
		userIdEdit.setText(((MainActivity)callerContext).GetPrefs().GetLocalUserID());
		userNameEdit.setText(((MainActivity)callerContext).GetPrefs().GetLocalUserName());
		userMailEdit.setText(((MainActivity)callerContext).GetPrefs().GetLocalUserMail());
		userPasswordEdit.setText(((MainActivity)callerContext).GetPrefs().GetLocalUserPass());	
		showGeoCheckBox.setOnClickListener(new View.OnClickListener() 
		{
			  public void onClick(View v) 
			  {
				  // isChecked already reflects the new state inside the click listener. Checking
				  // stores 1 and saves before any network work, so the setting persists even when
				  // the server is unreachable or the user is logged out; only then is the current
				  // position sent.
				  if(showGeoCheckBox.isChecked())
				  {
					  ((MainActivity)callerContext).GetPrefs().SetDisplayGeoUsers(1);
					  ((MainActivity)callerContext).GetPrefs().SaveSettings();
					  if(Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController()) && ((MainActivity)callerContext).IsUserLogged())
					  {
						  // The command is registered on the activity before sending and marked
						  // sent afterwards, the same pattern the credentials update uses.
						  RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
						  command.CreateGeoLocationCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), Utils.GetCurrentLongitude(callerContext), Utils.GetCurrentLatitude(callerContext));
						  ((MainActivity)callerContext).SetCommandOnMain(command);
						  ((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
						  ((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
					  }
				  }  
				  else
				  {
					  ((MainActivity)callerContext).GetPrefs().SetDisplayGeoUsers(0);
					  ((MainActivity)callerContext).GetPrefs().SaveSettings();
					  // Unchecking stores 0 and hands removal to Utils without the connection and
					  // login check the checked path uses.
					  Utils.RemoveGeoParticipantsFromServer(callerContext);
				  }
			  }
		  }
		);
		closeButton.setOnClickListener(new View.OnClickListener() 
		{
			  public void onClick(View v) 
			  {
				  // The recovery dialog cannot be cancelled by back or by touching outside, so it
				  // closes only through a successful recovery click.
				  recoveryDialog = new RecoveryDialog(callerContext);
				  recoveryDialog.setCancelable(false);
				  recoveryDialog.setCanceledOnTouchOutside(false);
				  recoveryDialog.show();
				  recoveryDialog.GetRecoveryButton().setOnClickListener(new View.OnClickListener() 
				  {
					  public void onClick(View v) 
					  {
						  // Both mail and password must be non-empty; otherwise the click does
						  // nothing and the recovery dialog stays open. They are saved before
						  // ProgressTask starts, so they are in the preferences when it
						  // reconnects.
						  if(!recoveryDialog.GetEmailText().isEmpty() && !recoveryDialog.GetPasswordText().isEmpty())
						  {
							  ((MainActivity)callerContext).GetPrefs().SetLocalUserMail(recoveryDialog.GetEmailText());
							  ((MainActivity)callerContext).GetPrefs().SetLocalUserPass(recoveryDialog.GetPasswordText());
							  ((MainActivity)callerContext).GetPrefs().SaveSettings();
							  // The task starts before both dialogs close; its progress dialog is
							  // built on callerContext rather than on this dialog, so it stays up
							  // after dismiss().
							  new ProgressTask().execute();		
							  recoveryDialog.dismiss();
							  dismiss();
						  }
					  }
				  });
	          }
		  }
		);
		removeButton.setOnClickListener(new View.OnClickListener() 
		{
			  public void onClick(View v) 
			  {
				  final AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
				  builder.setMessage(callerContext.getResources().getString(R.string.dialogue_message_remove_user))
				  .setTitle(callerContext.getResources().getString(R.string.dialogue_caption_question)).setIcon(android.R.drawable.ic_menu_info_details).setCancelable(false).setPositiveButton(callerContext.getResources().getString(R.string.dialogue_button_yes),
				  new DialogInterface.OnClickListener() 
				  {
					  public void onClick(DialogInterface dialog, int id) 
					  {
						  // Nothing happens on Yes unless the server is reachable and the user is
						  // logged in. Otherwise the unregister command is sent, ID, password and
						  // mail are blanked and saved, and the activity finishes; the name and
						  // geo flag are kept.
						  if(Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController()) && ((MainActivity)callerContext).IsUserLogged())
						  {
							  RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
							  command.CreateUnregisterCommandJSONBody();
							  ((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
							  ((MainActivity)callerContext).GetPrefs().SetLocalUserID("");
							  ((MainActivity)callerContext).GetPrefs().SetLocalUserPass("");
							  ((MainActivity)callerContext).GetPrefs().SetLocalUserMail("");
							  ((MainActivity)callerContext).GetPrefs().SaveSettings();
							  ((MainActivity)callerContext).finish();
						  }
					  }
				  }).setNegativeButton(callerContext.getResources().getString(R.string.dialogue_button_no), new DialogInterface.OnClickListener() 
				  {
					  // No only closes the confirmation; nothing is changed.
					  public void onClick(DialogInterface dialog, int id) 
					  {
	
					  }
				  });
				  final AlertDialog alert = builder.create();
				  alert.show();
	          }
		  }
		);
		updateButton.setOnClickListener(new View.OnClickListener() 
		{
			  public void onClick(View v) 
			  {
				  final AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
				  builder.setMessage(callerContext.getResources().getString(R.string.dialogue_message_update_user))
				  .setTitle(callerContext.getResources().getString(R.string.dialogue_caption_question)).setIcon(android.R.drawable.ic_menu_info_details).setCancelable(false).setPositiveButton(callerContext.getResources().getString(R.string.dialogue_button_yes),
				  new DialogInterface.OnClickListener() 
				  {
					  public void onClick(DialogInterface dialog, int id) 
					  {
						  // Runs off the UI thread because it sleeps before reading the activity's
						  // update flag.
						  new Thread(new Runnable() 
						  {
							  public void run()
							  {
								  RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
								  // Combines the ID and old password from preferences with the new
								  // name, mail and password from the fields; the stored values
								  // stay untouched until after the wait below.
								  command.CreateCredentialsCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), userNameEdit.getText().toString(), userMailEdit.getText().toString(), ((MainActivity)callerContext).GetPrefs().GetLocalUserPass(), userPasswordEdit.getText().toString());
								  if(Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController()) && ((MainActivity)callerContext).IsUserLogged())
								  {
									  ((MainActivity)callerContext).SetCommandOnMain(command);
									  ((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
									  ((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
								  }
								  // Post-increment runs the loop for timeElapsed 0, 1 and 2, so
								  // three 200 ms sleeps give about 600 ms. An interruption only
								  // ends that sleep early; the flag check still follows.
								  int timeElapsed = 0;
								  while(3 > timeElapsed++)
								  {
									   try
									   {
										   Thread.sleep(200);
									   }
									   catch(InterruptedException exc)
									   {
										   //do nothing
									   }
								  }
								  // False counts as accepted: mail, name and password are copied
								  // from the fields and saved. The advertisement is first set from
								  // the still-stored old name, then the name preference changes
								  // and it is set again from the new one, so this order matters.
								  if(((MainActivity)callerContext).GetUpdateNotExecuted() == false)
								  {
									  ((MainActivity)callerContext).GetPrefs().SetLocalUserMail(userMailEdit.getText().toString());
									  RenbeViaCommandWrapper oldNameAdCommand = new RenbeViaCommandWrapper();
									  oldNameAdCommand.CreateFriendInfoCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), Utils.AdaptUserNameToIOS(((MainActivity)callerContext).GetPrefs().GetLocalUserName(), callerContext), 0, 0, "", "");
									  if(((MainActivity)callerContext).GetBonjourSessionInstance() != null)
										  ((MainActivity)callerContext).GetBonjourSessionInstance().SetServiceAd("{\"json\":" + oldNameAdCommand.GetTextCommandAsString() + "}");
									  ((MainActivity)callerContext).GetPrefs().SetLocalUserName(userNameEdit.getText().toString());
									  RenbeViaCommandWrapper newNameAdCommand = new RenbeViaCommandWrapper();
									  newNameAdCommand.CreateFriendInfoCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), Utils.AdaptUserNameToIOS(((MainActivity)callerContext).GetPrefs().GetLocalUserName(), callerContext), 0, 10, "", "");
									  if(((MainActivity)callerContext).GetBonjourSessionInstance() != null)
										  ((MainActivity)callerContext).GetBonjourSessionInstance().SetServiceAd("{\"json\":" + newNameAdCommand.GetTextCommandAsString() + "}");
									  ((MainActivity)callerContext).GetPrefs().SetLocalUserPass(userPasswordEdit.getText().toString());
									  ((MainActivity)callerContext).GetPrefs().SaveSettings();
								  }
								  else
								  {
									  ((MainActivity)callerContext).SetUpdateNotExecuted(false);
									  ((MainActivity)callerContext).GetPrefs().SetLocalUserMail("");
									  ((MainActivity)callerContext).GetPrefs().SaveSettings();
								  }
							  }
						  }).start();	
					  }
				  }).setNegativeButton(callerContext.getResources().getString(R.string.dialogue_button_no), new DialogInterface.OnClickListener() 
				  {
					  public void onClick(DialogInterface dialog, int id) 
					  {
	
					  }
				  });
				  final AlertDialog alert = builder.create();
				  alert.show();
	          }
		  }
		);
		// Wraps the inflated layout in the vertical container; the window height below is
		// MATCH_PARENT, so the dialog spans the screen height.
		mainLayout.addView(createdView);
		this.setContentView(mainLayout);
		// The width is the screen width less 20 px.
		this.getWindow().setLayout(((MainActivity)callerContext).GetScreenWidth() - 20, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Every dismissal, including the one after profile recovery, also resets MainActivity's
	 * settings-dialog-shown state and requests garbage collection, which the VM may ignore.
	 */
	public void dismiss()
	{
		super.dismiss();
		((MainActivity)callerContext).ResetIsSettingsDialogShown();
		System.gc();
	}
	
	/**
	 * Creates, marks cancelable and shows a new dialog, which runs onCreate on this first show,
	 * then returns it.
	 */
	public static UserSettingsController show(Context context, String caption) 
	{
        UserSettingsController dialog = new UserSettingsController(context);
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }
	
	/**
	 * Runs profile recovery: progress dialog on the UI thread, reconnect in the background,
	 * dismissal when done. execute() must be called on the UI thread, as the recovery click does.
	 */
	public class ProgressTask extends AsyncTask<String, Void, Boolean> 
	{
		/**
		 * Built when the task object is created, on the activity context.
		 */
		private ProgressDialog dialog = new ProgressDialog(callerContext);

		protected void onPreExecute() 
		{
			this.dialog.setMessage(callerContext.getResources().getString(R.string.alert_progress_dialog));
			this.dialog.show();
		}		
		
		protected void onPostExecute(final Boolean success) 
		{
			// Dismisses only if still showing, so a dialog already closed elsewhere is left alone.
			if (this.dialog.isShowing()) 
			{
				this.dialog.dismiss();
			}
		}
		
		/**
		 * The shutdown steps share one try block, so an exception in any of them skips the rest
		 * and is swallowed; reconnection, resetting the reconnect-dialog preference to 0 and
		 * saving still run. The toast goes through handle because it must be shown from a thread
		 * with a Looper, and the result is always true.
		 */
		protected Boolean doInBackground(final String... args) 
		{
			try
			{
				((MainActivity)callerContext).StopServerActivities(true);
				((MainActivity)callerContext).StopPictureControllerConnection();
				((MainActivity)callerContext).SetUserLogged(false);
				((MainActivity)callerContext).StopMainActivities();
			}
			catch(Exception exc)
			{
				
			}
			((MainActivity)callerContext).ReconnectServer(); 
			((MainActivity)callerContext).GetPrefs().SetReconnectDialogDisplayed(0);
			((MainActivity)callerContext).GetPrefs().SaveSettings();
			handle.post(new Runnable() 
			{
				  public void run()
				  {
					  Toast.makeText(callerContext, callerContext.getResources().getString(R.string.toast_message_profile_retrieved), Toast.LENGTH_LONG).show();
				  }
			});
			return true;
		}
    }
}
