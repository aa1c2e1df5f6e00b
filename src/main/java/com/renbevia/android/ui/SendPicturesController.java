/*
 * Runs the sender side of a picture session as a full-window dialog: a title bar, a large preview,
 * a join/leave hint, a chat balloon and, one second after creation, an endless horizontal strip of
 * the pictures chosen in MainActivity. Three polling threads share the dialog's fields: one shows
 * or hides a "no participants" notice every 500 ms, one mirrors the newest chat message every 100
 * ms, and one watches the strip for a newly selected picture. Each new selection is decoded at
 * about 300x300 into currBitmap, shown in the preview, and handed to SendPictureToViewers, which
 * uploads it in 8192-byte chunks to the server and then to each local watcher. Worker threads
 * change views only through the Handler made in onCreate. dismiss tells the server and the local
 * watchers that the show stopped, closes their connections and sets the flags that end the polling
 * threads.
 */
package com.renbevia.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.server.TCPConnectionController;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.shared.RenbeViaTCPServer;
import com.renbevia.android.utils.BitmapResizer;
import com.renbevia.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The dialog is its own cancel listener, which show() registers. Every method casts callerContext
 * to MainActivity, so the context passed in must be a MainActivity or onCreate fails with a
 * ClassCastException.
 */
public class SendPicturesController extends Dialog implements DialogInterface.OnCancelListener
{
	/**
	 * Static so that they outlive one dialog instance: the zoom and chat flags stop a second zoom
	 * or chat dialog from opening, and they stay true until ResetIsZoomDialogShown or
	 * ResetIsChatDialogShown is called.
	 */
	static boolean	isZoomDialogShown		= false;
	static boolean	isChatDialogShown		= false;
	static boolean	isChatOpenFromSendController	= false;
	static boolean	isZoomOpenFromSendController	= false;
	/**
	 * True from the end of onCreate until dismiss, so other code can tell that a sending session
	 * is on screen.
	 */
	public static boolean	isSendPicturesController	= false;
	public interface ImageViewOnFlingListener
	{
		void shiftScrollView(boolean toRight);
	}

	/**
	 * Upper bound in pixels that the zoom decode uses when it picks a sample size.
	 * DecodeSampledBitmapForZoom and the two-argument calculateInSampleSize use it.
	 */
	private final int	MAX_ZOOM_PICTURE_SIZE	= 4096;

	private Context		callerContext			= null;
	/**
	 * Created in onCreate on the UI thread. Every view change made by the worker threads is posted
	 * through it.
	 */
	private Handler		handle					= null;
	private RelativeLayout	mainLayout				= null;

	private RelativeLayout	relativeTitleLayout		= null;
	private TextView		titleTextViewShowing	= null;

	private ZoomableImageView	showingView				= null;


	private int				screenWidth					= 0;
	private int				screenHeight				= 0;

	private ChatDialog		chatDialog					= null;
	private TextView		messageToView				= null;
	private Thread			chatUpdaterThread			= null;
	private Thread			pictureUpdaterThread		= null;
	/**
	 * The about 300x300 decode of the current selection. The picture updater thread writes it, and
	 * the send methods wait in 50 ms steps until it is non-null before they compress it.
	 */
	private Bitmap			currBitmap					= null;

	/**
	 * Text last copied into the chat balloon. The chat thread compares each newest message against
	 * it with equalsIgnoreCase to spot a change.
	 */
	private String			lastMessage					= null;
	/**
	 * Set only by the picture updater thread. The zoom click prefers it over autoSelectedFileName,
	 * and the send methods re-encode the picture it names.
	 */
	private String			lastSelectedPictureFileName	= null;
	private String			autoSelectedFileName		= null;

	/**
	 * Set when exactly one picture was selected, so the updater resends that same file each time
	 * the strip reports it.
	 */
	private boolean			isSinglePicSelected			= false;

	/**
	 * Gate shared by the SendPictureToViewers threads: a new one sleeps in 50 ms steps while it is
	 * true, so uploads to the server run one after another.
	 */
	private boolean			isThreadSendingPictures		= false;
	/**
	 * Ends both the chat thread and the picture updater thread once dismiss sets it.
	 */
	private boolean			terminateChatThread			= false;

	private TextView		textViewSessionHint			= null;

	private View			createdView					= null;
	/**
	 * Server picture slot, cycled 0, 1, 2, 0 after each complete server upload in
	 * SendPictureToViewers.
	 */
	private int				slotIndex				= 0;
	/**
	 * While true, no new join/leave hint is posted. The chat thread clears it only when a
	 * different join, leave or like message arrives.
	 */
	private boolean			isSessionWindowShown		= false;
	private Thread			countingWatchersThread		= null;
	private boolean			isWatchersThreadRunning		= true;
	/**
	 * Makes the watcher thread append the "no participants" message only once for each stretch
	 * with no watchers.
	 */
	private boolean			isMessageShown				= false;
	private int				screenHeightWithoutStatusBar;
	private TextView		noParticipantsTextView		= null;
	/**
	 * Filled in SetUpPicturesController from MainActivity's selection, then rotated so that the
	 * last picture comes first.
	 */
	ArrayList<File>			selectedPicsByDates			= new ArrayList<File>();
	public ImageView		buttonSaveSelection;
	private CreateAlbumDialog createAlbumDialog;

	public SendPicturesController(Context context)
	{
		super(context);
		this.callerContext = context;
	}

	public boolean GetIsSessionWindowShown()
	{
		return isSessionWindowShown;
	}

	public void SetIsSessionWindowShown( boolean value )
	{
		isSessionWindowShown = value;
	}

	/**
	 * onCreate overwrites this width with MainActivity.GetScreenWidth(). The height set below is
	 * kept and used for the zoom dialog.
	 */
	public void SetScreenWidth( int width )
	{
		this.screenWidth = width;
	}

	public void SetScreenHeight( int height )
	{
		this.screenHeight = height;
	}

	public void SetScreenDensity( float density )
	{

	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView further down, or the platform rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
		((MainActivity)this.callerContext).SetIsInSessionFlag(true);

		// Bound to the thread running onCreate, which is the UI thread.
		this.handle = new Handler();

		mainLayout = new RelativeLayout(this.callerContext);

		// Heights are fractions of this value: title 10%, hint area 50%, balloon 15%, and the
		// picture strip 21%. With 1920 px the title is 192 px high.
		screenHeightWithoutStatusBar = ((MainActivity) callerContext).GetScreenHeightWithoutStatusBar();
		screenWidth = ((MainActivity) callerContext).GetScreenWidth();

		LayoutInflater layoutInflater = (LayoutInflater) callerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		createdView = layoutInflater.inflate(R.layout.send_pictures_list, null);

		((MainActivity) this.callerContext).GetScreenWidth();
		int height = ((MainActivity) this.callerContext).GetScreenHeightWithoutStatusBar();
		relativeTitleLayout = (RelativeLayout) createdView.findViewById(R.id.titleRelativeLayoutSend);
		LayoutParams relativeTitleLayoutParams = new LayoutParams(screenWidth, screenHeightWithoutStatusBar * 10 / 100);
		relativeTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeTitleLayout.setLayoutParams(relativeTitleLayoutParams);
		titleTextViewShowing = (TextView) createdView.findViewById(R.id.textViewTitleSendView);
		// 94% of the width less 20, for example (1080 - 20) * 94 / 100 = 996 px for a 1080 px
		// screen.
		titleTextViewShowing.setWidth((screenWidth - 20) * 94 / 100);
		titleTextViewShowing.setHeight(screenHeightWithoutStatusBar * 10 / 100);
		titleTextViewShowing.setPadding(5, 0, 0, 0);
		Typeface custom_font = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Bold.ttf");
		titleTextViewShowing.setTypeface(custom_font);
		titleTextViewShowing.setGravity(Gravity.CENTER);

		buttonSaveSelection = (ImageView) createdView.findViewById(R.id.save_pictures_shown);
		// Sized from the same screen values: (1080 - 30) * 6 / 100 = 63 px wide on a 1080 px
		// screen.
		RelativeLayout.LayoutParams saveButtonParams = new LayoutParams((screenWidth - 30) * 6 / 100, height * 7 / 100);
		saveButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		saveButtonParams.leftMargin = 5;
		saveButtonParams.rightMargin = 25;
		saveButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		saveButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.textViewTitleSelectPictures);
		buttonSaveSelection.setLayoutParams(saveButtonParams);
		buttonSaveSelection.setImageResource(R.drawable.save_pictures_option);
		
		// Built once with the selection list as it stands when the dialog opens. The save button
		// only shows it.
		createAlbumDialog = new CreateAlbumDialog(((MainActivity) this.callerContext).GetSelectedPictures(), callerContext, this);
		buttonSaveSelection.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				FlurryAgent.onEvent(callerContext.getResources().getString(R.string.flurry_click_three_dots));	
				createAlbumDialog.show();
			}
		});

		RelativeLayout rellayoutHint = (RelativeLayout) createdView.findViewById(R.id.relLayoutHint);
		LayoutParams rellayoutHintParams = new LayoutParams(screenWidth, screenHeightWithoutStatusBar * 50 / 100);
		rellayoutHintParams.addRule(RelativeLayout.BELOW, R.id.titleRelativeLayoutSend);
		rellayoutHint.setLayoutParams(rellayoutHintParams);

		showingView = (ZoomableImageView) createdView.findViewById(R.id.maximizedPicture);
		textViewSessionHint = (TextView) createdView.findViewById(R.id.imageViewHint);
		noParticipantsTextView = (TextView) createdView.findViewById(R.id.imageViewHintNoParticipants);
		// The preview fills the 50% hint area from its top, so the hint views sit over it.
		LayoutParams shownParams = new LayoutParams(screenWidth, screenHeightWithoutStatusBar * 50 / 100);
		shownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// Both hint views share one params object. The "no participants" notice starts visible and
		// the session hint hidden, and the watcher thread flips them later.
		LayoutParams imageViewHintParams = new LayoutParams(screenWidth * 80 / 100, screenHeightWithoutStatusBar * 16 / 100);
		imageViewHintParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewSessionHint.setLayoutParams(imageViewHintParams);
		noParticipantsTextView.setLayoutParams(imageViewHintParams);
		noParticipantsTextView.setBackgroundResource(R.drawable.text_waiting_users);
		noParticipantsTextView.setVisibility(View.VISIBLE);
		textViewSessionHint.setVisibility(View.INVISIBLE);

		showingView.setLayoutParams(shownParams);
		// Placeholder until the first selection. currBitmap is still null then, so a click on it
		// does nothing.
		showingView.setImageBitmap(BitmapFactory.decodeResource(callerContext.getResources(), R.drawable.grey_person));

		showingView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// The zoom does not reuse the small currBitmap: it decodes the file again at up to
				// MAX_ZOOM_PICTURE_SIZE. Before the updater picks anything it falls back to the
				// auto-selected middle picture, and with neither name it returns.
				if (currBitmap != null)
				{
					Bitmap currPictureToZoom = null;
					if (lastSelectedPictureFileName != null)
					{
						currPictureToZoom = DecodeSampledBitmapForZoom(lastSelectedPictureFileName);
					}
					else
					{
						if (autoSelectedFileName != null)
						{
							currPictureToZoom = DecodeSampledBitmapForZoom(autoSelectedFileName);
						}
						else {
							return;
						}
					}
					// The static flag keeps a second zoom dialog from stacking on the first.
					if (isZoomDialogShown == false)
					{
						ZoomSendImageDialog dialog = new ZoomSendImageDialog(callerContext, screenWidth, screenHeight, currPictureToZoom);
						dialog.setTitle(callerContext.getResources().getString(R.string.dialogue_caption_zoom_picture));
						dialog.show();
						isZoomDialogShown = true;
						isZoomOpenFromSendController = true;
					}
				}
			}
		});

		mainLayout.addView(createdView);

		Typeface custom_font_balloon = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Light.ttf");
		messageToView = (TextView) createdView.findViewById(R.id.messageToShow);
		messageToView.setTypeface(custom_font_balloon);
		messageToView.setBackgroundResource(R.drawable.baloon_light_blue);
		LayoutParams lparams = new LayoutParams(screenWidth, screenHeightWithoutStatusBar * 15 / 100);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		messageToView.setLayoutParams(lparams);
		messageToView.setGravity(Gravity.CENTER);
		// Seeds the comparison with the layout's own text, so that text is not treated as a new
		// message.
		lastMessage = messageToView.getText().toString();

		messageToView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// Opening the chat resets the balloon from the orange "new message" background
				// back to light blue.
				if (isChatDialogShown == false)
				{
					chatDialog = new ChatDialog(callerContext, true);
					chatDialog.show();
					messageToView.setBackgroundResource(R.drawable.baloon_light_blue);
					isChatDialogShown = true;
					isChatOpenFromSendController = true;
				}
			}
		});
	
		// Polls every 500 ms until dismiss. The notice is hidden whenever the server reports
		// watchers or a join/leave hint is showing. It is shown, together with a chat message,
		// only when the list is empty and both MainActivity and the server controller count as
		// many leaves as joins.
		countingWatchersThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(isWatchersThreadRunning)
				{
					// Signed out, while the app connects again, there is no server controller.
					TCPConnectionController serverController = ((MainActivity)callerContext).GetServerController();
					if ((serverController != null && serverController.GetServerWatchingParticipantsList().GetListLength() != 0) || textViewSessionHint.isShown())
					{
						handle.post(new Runnable()
						{
							@Override
							public void run()
							{
								noParticipantsTextView.setVisibility(View.INVISIBLE);
								noParticipantsTextView.postInvalidate();
							}
						});
						// Cleared so that the next empty stretch shows the notice and adds the
						// message again.
						isMessageShown = false;
					}
					else
					{
						if (!isMessageShown)
						{
							// With a null server controller this condition is false, so no notice
							// is shown while reconnecting.
							if (((MainActivity)callerContext).GetJoinedMessagesCount() == ((MainActivity)callerContext).GetLeftMessagesCount()
								&& serverController != null && serverController.GetJoinedCounter() == serverController.GetLeftCounter())
							{
								handle.post(new Runnable()
								{
									@Override
									public void run()
									{
										noParticipantsTextView.setVisibility(View.VISIBLE);
										noParticipantsTextView.postInvalidate();
										String noParticipantsMessage = callerContext.getResources().getString(R.string.no_participants_in_watching_list);
										// The message added here becomes the newest entry, so the
										// chat thread also shows it in the balloon.
										MessageClass message = new MessageClass(noParticipantsMessage, false);
										((MainActivity)callerContext).GetMessagesList().add(message);
									}
								});
								isMessageShown = true;
							}
						}
					}
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		countingWatchersThread.start();
		
		// Polls every 100 ms until dismiss and looks only at the last entry of MainActivity's
		// message list.
		chatUpdaterThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (terminateChatThread == false)
				{
					if (((MainActivity)callerContext).GetMessagesList().size() != 0)
					{
						int lastIndex = ((MainActivity) callerContext).GetMessagesList().size() - 1;
						MessageClass messageObject = ((MainActivity) callerContext).GetMessagesList().get(lastIndex);
						String newestMessage = messageObject.GetStringMessage();
				
						String name = null;
						if (newestMessage != null) {
							// The sender name is the text before the first colon, for example "X:
							// hello" gives "X".
							name = newestMessage.split(":")[0];
						}
						final String namePart = name;
					
						// A join message shows "<name> Joined" for the 2.5 s CountDownTimerView
						// period. isSessionWindowShown is set inside the posted runnable, so the
						// hint is posted again only after a different message clears it.
						if (newestMessage.contains(callerContext.getResources().getString(R.string.start_watching_session))
								&& isSessionWindowShown == false) {
					
							handle.post(new Runnable() {
								@Override
								public void run() {
									CountDownTimerView timer = new CountDownTimerView(2500, 1000);
									timer.start();
							
									textViewSessionHint.setText(namePart + " Joined");
									textViewSessionHint.setTextColor(Color.WHITE);
									Typeface typeface_text_name = Typeface.createFromAsset(callerContext.getAssets(),
											"fonts/Roboto-Medium.ttf");
									textViewSessionHint.setTypeface(typeface_text_name);
									textViewSessionHint.setGravity(Gravity.CENTER);
									textViewSessionHint.setTextSize(17f);
									textViewSessionHint.setMaxLines(2);
									textViewSessionHint.setBackgroundResource(R.drawable.icon_session_notification);
									textViewSessionHint.setVisibility(View.VISIBLE);
									isSessionWindowShown = true;
								}
							});
						}
				
						if (newestMessage.contains(callerContext.getResources().getString(R.string.stop_watching_session))
								&& isSessionWindowShown == false) {
					
							handle.post(new Runnable() {
								@Override
								public void run() {
									CountDownTimerView timer = new CountDownTimerView(2500, 1000);
									timer.start();
									
									textViewSessionHint.setText(namePart + " Left");
									textViewSessionHint.setTextColor(Color.WHITE);
									Typeface typeface_text_name = Typeface.createFromAsset(callerContext.getAssets(),
											"fonts/Roboto-Medium.ttf");
									textViewSessionHint.setTypeface(typeface_text_name);
									textViewSessionHint.setGravity(Gravity.CENTER);
									textViewSessionHint.setTextSize(17f);
									textViewSessionHint.setMaxLines(2);
									textViewSessionHint.setBackgroundResource(R.drawable.icon_session_notification);
									textViewSessionHint.setVisibility(View.VISIBLE);
									isSessionWindowShown = true;
								}
							});
						}	
						// Trace: a new join message arrives, the checks above are skipped while
						// the flag is still true, this block clears it, and on the next poll 100
						// ms later the join check posts the hint. The balloon turns orange until
						// the chat is opened.
						if (newestMessage.equalsIgnoreCase(lastMessage) == false)
						{
							if (newestMessage.contains(callerContext.getResources().getString(R.string.stop_watching_session)))
							{
								isSessionWindowShown = false;
							}
							else if (newestMessage.contains(callerContext.getResources().getString(R.string.start_watching_session)))
							{
								isSessionWindowShown = false;
							}
							else if (newestMessage.contains(callerContext.getResources().getString(R.string.like_picture_message)))
							{
								isSessionWindowShown = false;
							}
							lastMessage = newestMessage;
							handle.post(new Runnable()
							{
								@Override
								public void run()
								{
									messageToView.setText(lastMessage);
									messageToView.setBackgroundResource(R.drawable.baloon_orange);
									messageToView.postInvalidate();
								}
							});
						}
					}
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
		chatUpdaterThread.start();
		isSendPicturesController = true;
		// The window width is the screen width less 20, which is the width that GetScrollItemWidth
		// divides into three.
		this.setContentView(mainLayout);
		this.getWindow().setLayout(((MainActivity) this.callerContext).GetScreenWidth() - 20,
				LayoutParams.MATCH_PARENT);
		// The strip is built one second later on a fresh thread. SetUpPicturesController adds it
		// to the layout through the handler.
		handle.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						SetUpPicturesController();
					}
				}).start();
			}
		}, 1000);
	}

	@Override
	protected void onStop()
	{

	}

	@Override
	public void onCancel(DialogInterface dialog)
	{

	}

	@Override
	public void onBackPressed()
	{
		// Closes at once only when the server and the Bonjour online lists are both empty.
		// Otherwise it asks for confirmation: Yes dismisses, and No leaves the session running.
		if (((MainActivity) callerContext).GetServerOnlineParticipantsList().GetListLength() == 0
				&& ((MainActivity) callerContext).GetBonjourOnlineParticipantsList().GetListLength() == 0)
		{
			super.onBackPressed();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
			builder.setMessage(callerContext.getResources().getText(R.string.dialogue_message_participants_watching))
					.setTitle(callerContext.getResources().getText(R.string.dialogue_caption_information))
					.setIcon(android.R.drawable.ic_menu_info_details)
					.setCancelable(false)
					.setPositiveButton(callerContext.getResources().getText(R.string.dialogue_button_yes),
							new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog, int id )
								{
									dismiss();
								}
							}).setNegativeButton(callerContext.getResources().getText(R.string.dialogue_button_no),
							new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog, int which )
								{

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public static void ResetIsZoomDialogShown()
	{
		isZoomDialogShown = false;
	}

	public static void ResetIsChatDialogShown()
	{
		isChatDialogShown = false;
	}

	@Override
	public void dismiss()
	{
		// Order matters: the static flags and MainActivity's session state are reset first, then a
		// worker thread notifies peers, and last the polling flags are set so the threads end on
		// their next check.
		super.dismiss();
		SendPicturesController.isZoomOpenFromSendController = false;
		SendPicturesController.isChatOpenFromSendController = false;
		SendPicturesController.isSendPicturesController = false;
		System.gc();

		((MainActivity) this.callerContext).SetIsInSessionFlag(false);
		((MainActivity) callerContext).GetPrefs().SetMovedInShowMode(0);
		((MainActivity) this.callerContext).SetSendPicturesController(null);

		Runnable r = new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// The stop command carries the local user id and goes to the server first. It
					// is then marked sent on MainActivity's current command.
					RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
					command.CreateShowStopCommandJSONBody(((MainActivity) callerContext).GetPrefs().GetLocalUserID());
					((MainActivity) callerContext).SetCommandOnMain(command);
					((MainActivity) callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
					((MainActivity) callerContext).GetCommandOnMain().SetSent(true);

					Participant part = null;
					RenbeViaTCPServer.CommunicationThread cThread = null;

					// Each local watcher gets the same stop text behind a 0 code byte. A write
					// failure is ignored for that watcher only, so the loop goes on to the others.
					for( int cnt = 0; cnt < ((MainActivity)callerContext).GetWatchingParticipants().size(); cnt++)
					{
						part = ((MainActivity)callerContext).GetWatchingParticipants().get(cnt);
						cThread = ((MainActivity)callerContext).GetBonjourServerConnectionsMap().get(part.GetUserId());
						// A watcher with no map entry (an Apple TV) has no connection to stop.
						if (cThread != null && cThread.GetOutputStream() != null)
						{
							try
							{
								cThread.GetOutputStream().write(0);//COMMAND MESSAGE CODE
								cThread.GetOutputStream().write(command.PrepareTextCommand().getBytes());
							}
		
							catch (Exception ex)
							{
							}
						}
					}

					// The advertised Bonjour service text is replaced with a friend-info command
					// encoded as UTF-8. The numeric and empty arguments are passed as they stand.
					RenbeViaCommandWrapper friendInfoCommand = new RenbeViaCommandWrapper();
					friendInfoCommand.CreateFriendInfoCommandJSONBody(
							((MainActivity) callerContext).GetPrefs().GetLocalUserID(),
							Utils.AdaptUserNameToIOS(((MainActivity) callerContext).GetPrefs().GetLocalUserName(), callerContext),
							0, 10, "", "");
					if (((MainActivity) callerContext).GetBonjourSessionInstance() != null)
					{
						((MainActivity) callerContext).GetBonjourSessionInstance().SetServiceInfoText(
								friendInfoCommand.GetTextCommandAsString().getBytes("UTF-8"));
					}
				}
				catch (Exception ex1)
				{
					ex1.printStackTrace();
				}
				// Outside the try, so the connections are stopped and their sockets closed even
				// when notifying failed. The map is cleared afterwards, so later sends find no
				// local connections.
				Participant part = null;
				for (int cnt = 0; cnt < ((MainActivity) callerContext).GetWatchingParticipants().size(); cnt++)
				{
					part = ((MainActivity) callerContext).GetWatchingParticipants().get(cnt);
					if (((MainActivity) callerContext).GetBonjourServerConnectionsMap().containsKey(part.GetUserId()))
					{
						((MainActivity) callerContext).GetBonjourServerConnectionsMap().get(part.GetUserId())
								.SetKeepRunning(false);
						try
						{
							((MainActivity) callerContext).GetBonjourServerConnectionsMap().get(part.GetUserId())
									.GetThreadSocket().close();
						}
						catch (IOException e)
						{

						}
					}
				}
				((MainActivity) callerContext).GetBonjourServerConnectionsMap().clear();
			}
		};

		Thread t = new Thread(r);
		t.start();

		// When the stored flag is 1, a Participant with user id "1" is passed to RemoveParticipant
		// on the Bonjour showing list. The flag is then saved as 0, so this runs at most once.
		if (1 == ((MainActivity) callerContext).GetPrefs().GetDefaultUserAvailable())
		{
			Participant part = new Participant();
			part.SetUserId("1");
			part.SetUserName("Click me");
			part.SetAppearedOn(System.currentTimeMillis());
			part.SetBlockedStatus(0);
			part.SetAvatar(BitmapFactory.decodeResource(((MainActivity) this.callerContext).getResources(),
					R.drawable.blue_person_with_camera));

			((MainActivity) this.callerContext).GetBonjourShowingParticipantsList().RemoveParticipant(part);
			((MainActivity) callerContext).GetPrefs().SetDefaultUserAvailable(0);
			((MainActivity) callerContext).GetPrefs().SaveSettings();
		}
		// terminateChatThread ends both the chat thread and the picture updater, and
		// isWatchersThreadRunning ends the watcher thread.
		terminateChatThread = true;
		isWatchersThreadRunning = false;
		isSessionWindowShown = false;
		((MainActivity) callerContext).ClearChatEntries();
	}

	@SuppressLint("NewApi")
	private void SetUpPicturesController()
	{

		// Items are square, a third of the window width: (1080 - 20) / 3 = 353 px.
		final PSInfiniteScrollView scrollView = new
				PSInfiniteScrollView(callerContext, new
				PSSize(GetScrollItemWidth(), GetScrollItemWidth()));
		LayoutParams scrollViewParams = new LayoutParams(screenWidth,
				screenHeightWithoutStatusBar * 21 / 100);
		scrollViewParams.topMargin = 10;
		scrollViewParams.addRule(RelativeLayout.BELOW, R.id.relLayoutHint);
		scrollView.setLayoutParams(scrollViewParams);

		LinearLayout ll = new LinearLayout(callerContext);
		ll.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);

		final RelativeLayout container = (RelativeLayout) createdView.findViewById(R.id.send_pictures_layout);

		// Names that do not start with "/" are keys into MainActivity.samples, which holds
		// resource ids. All other names are file paths.
		for (String s : ((MainActivity) callerContext).GetSelectedPictures())
		{
			File pictureFile = new File(s);
			selectedPicsByDates.add(pictureFile);
		}

		// auto-select the picture in the middle of the visible items
		int normalMid = (int) Math.ceil(GetScrollItemsFit() / 2.0) - 1;
		File pictureInTheMiddle;
		if (selectedPicsByDates.size() > normalMid)
		{
			//normal middle
			pictureInTheMiddle = selectedPicsByDates.get(normalMid);
		}
		else
		{
			//the only picture
			pictureInTheMiddle = selectedPicsByDates.get((int) Math.ceil(selectedPicsByDates.size() / 2.0) - 1);
		}
		autoSelectedFileName = pictureInTheMiddle.getPath();

		// get last so we can add it first
		File mostRecent = selectedPicsByDates.get(selectedPicsByDates.size() - 1);

		// shift all elements to the right
		for (int i = selectedPicsByDates.size() - 1; i > 0; i--)
		{

			selectedPicsByDates.remove(i);
			selectedPicsByDates.add(i, selectedPicsByDates.get(i - 1));
		}

		// element 0 is a leftover duplicate of the shift
		selectedPicsByDates.remove(0);

		// add the most recent to the first position
		selectedPicsByDates.add(0, mostRecent);

		// Indexes past the list end wrap with the modulo, so pictures repeat. Two pictures give
		// four items: C, A, C, A for the rotated [C, A].
		for (int cnt = 0; cnt < GetNumberOfCycles(selectedPicsByDates.size()); cnt++)
		{
			// With one picture the strip is put into single-picture mode, and isSinglePicSelected
			// lets the updater resend it.
			if (selectedPicsByDates.size() == 1)
			{
				isSinglePicSelected = true;
				scrollView.setSinglePictureMode();
			}

			File file;
			if (cnt < selectedPicsByDates.size())
			{
				file = selectedPicsByDates.get(cnt);
			}
			else
			{
				file = selectedPicsByDates.get(cnt % selectedPicsByDates.size());
			}

			try
			{
				MyCloneableView img = new MyCloneableView(callerContext);
				img.setPadding(5, 5, 5, 5);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				try
				{
					// Sets ImageView's private mCropToPadding through reflection so that the
					// CENTER_CROP image is clipped inside the 5 px padding. If the field cannot be
					// set, the trace is printed and the item is added without it.
					Field field = ImageView.class.getDeclaredField("mCropToPadding");
					field.setAccessible(true);
					field.set(img, true);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// The updater decodes whatever name the strip reports, so this must be either an
				// absolute path or a samples key.
				img.setFileName(file.getPath());

				if (!file.getPath().startsWith("/"))
				{
					// A sample resource is decoded and scaled to the square item size without
					// filtering.
					img.setImageBitmap(
							Bitmap.createScaledBitmap(
									BitmapFactory.decodeResource(
											((MainActivity) callerContext).getResources(),
											((MainActivity) callerContext).samples.get(file.getPath()))
									,
									GetScrollItemWidth(),
									GetScrollItemWidth(),
									false));
				}
				else
				{
					MemoryCacheUtils.findCachedBitmapsForImageUri(
							"file:///" + file.getPath(), ImageLoader.getInstance().getMemoryCache());
					img.setImageBitmap(
							MemoryCacheUtils.findCachedBitmapsForImageUri(
									"file:///" + file.getPath(), ImageLoader.getInstance().getMemoryCache()).get(0));
				}

				scrollView.addItem(img);
			}
			catch (Exception ex1)
			{
				ex1.printStackTrace();
			}

		}

		showingView.setListener(scrollView);

		// Shares currBitmap and lastSelectedPictureFileName with the zoom click and the send
		// methods.
		pictureUpdaterThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// This loop does not sleep; it polls the scroll view until dismiss ends the session.
				while (terminateChatThread == false)
				{
					String selectedPictureFileName = scrollView.getNewPicture();
					if (selectedPictureFileName != null)
					{
						// A repeated name is ignored unless only one picture exists. Each accepted
						// name resets the preview's zoom, is decoded on this thread and starts a
						// new send.
						if (selectedPictureFileName.equals(lastSelectedPictureFileName) == false || isSinglePicSelected)
						{
							lastSelectedPictureFileName = selectedPictureFileName;
							showingView.markPictureReset();
							// Assigned before the post, so the runnable shows this bitmap, unless
							// a later selection has replaced it by the time the runnable runs.
							currBitmap = decodeSampledBitmap(300, 300,
									selectedPictureFileName);
							handle.post(new Runnable()
							{

								@Override
								public void run()
								{
									showingView.setImageBitmap(currBitmap);
									showingView.postInvalidate();
								}
							});
							SendPictureToViewers();
						}
					}
				}
			}
		});
		pictureUpdaterThread.start();

		// The strip was built off the UI thread, so it is attached through the handler.
		handle.post(new Runnable()
		{
			@Override
			public void run()
			{
				container.addView(scrollView);
				container.postInvalidate();
			}
		});

		// setup with a delay so it can load the first image before
		handle.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				scrollView.selectMidItem();
			}
		}, 500);
	}

	/**
	 * Settings made here take effect before show() runs onCreate. The width passed in is replaced
	 * in onCreate, while the height is kept.
	 */
	public static SendPicturesController show( Context context, String caption, int scrnWidth, int scrnHeight, float scrnDensity )
	{
		SendPicturesController dialog = new SendPicturesController(context);
		dialog.setTitle(caption);
		dialog.SetScreenDensity(scrnDensity);
		dialog.SetScreenHeight(scrnHeight);
		dialog.SetScreenWidth(scrnWidth);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(dialog);
		dialog.show();
		return dialog;
	}

	private int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight )
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Powers of two only. For a 4000x3000 image and a 300x300 request the halves are 2000 and
		// 1500. The size goes 1, 2, 4, 8 and stops when 250 and 187 both fit, so the image is
		// decoded at 500x375.
		if (height > reqHeight || width > reqWidth)
		{

			// Half of the height and width
			final int halfHeight = (int) Math.ceil(height / 2);
			final int halfWidth = (int) Math.ceil(width / 2);

			// Double the sample size until both halves fit the requested size
			while ((halfWidth / inSampleSize) > reqWidth ||
					(halfHeight / inSampleSize) > reqHeight)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Two passes: the first reads only the bounds to choose the sample size, and the second
	 * decodes. Sample names are read from resources. Files are also turned upright when their EXIF
	 * orientation is 90, 180 or 270, and any other tag value, or an EXIF read error that leaves 0,
	 * keeps the bitmap as decoded.
	 */
	private Bitmap decodeSampledBitmap( int reqWidth, int reqHeight, String fileName )
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (!fileName.startsWith("/"))
		{
			BitmapFactory.decodeResource(((MainActivity) callerContext)
					.getResources(),
					((MainActivity) callerContext).samples.get(fileName),
					options);
		}
		else
		{
			BitmapFactory
					.decodeFile(fileName,
							options);
		}

		// Calculate inSampleSize
		options.inSampleSize =
				calculateInSampleSize(options, reqWidth,
						reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		int orientation = 0;

		Bitmap bitmapToSend = null;
		if (!fileName.startsWith("/"))
		{
			bitmapToSend = BitmapFactory.decodeResource(((MainActivity) callerContext)
					.getResources(),
					((MainActivity) callerContext).samples.get(fileName),
					options);
		}
		else
		{
			bitmapToSend = BitmapFactory
					.decodeFile(fileName, options);

			File file = new File(fileName);

			try
			{
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 0);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(180f);
				bitmapToSend = Bitmap.createBitmap(bitmapToSend, 0, 0,
						bitmapToSend.getWidth(), bitmapToSend.getHeight(),
						matrix, true);

			}
			else
			{
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					Matrix matrix = new Matrix();
					matrix.setRotate(90f);
					bitmapToSend = Bitmap.createBitmap(bitmapToSend, 0, 0,
							bitmapToSend.getWidth(), bitmapToSend.getHeight(),
							matrix, true);
				}
				else
				{
					if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
					{
						Matrix matrix = new Matrix();
						matrix.setRotate(270f);
						bitmapToSend = Bitmap.createBitmap(bitmapToSend, 0, 0,
								bitmapToSend.getWidth(),
								bitmapToSend.getHeight(), matrix, true);
					}
				}
			}

		}
		return bitmapToSend;
	}

	private int GetScrollItemWidth()
	{
		// Matches the window width of screen width less 20 set in onCreate, split into three
		// visible items.
		return (screenWidth - 20) / 3;
	}

	private int GetScrollItemsFit()
	{
		return 3;
	}

	private int GetScrollItemHeight()
	{
		return screenHeight / 5;
	}

	/**
	 * Runs on its own thread. It first waits for the gate, then uploads to the server if connected
	 * and logged in, and then re-encodes the picture and sends it to local watchers on a further
	 * thread. The gate is released between those two parts, so the next server upload can start
	 * while local watchers are still being fed.
	 */
	private void SendPictureToViewers()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (isThreadSendingPictures)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				isThreadSendingPictures = true;

				((MainActivity)callerContext).SetCurrentSlot(slotIndex);
				((MainActivity) callerContext).UpdateCurrentPictureBuffer(lastSelectedPictureFileName);

				if (Utils.CheckServerConnection(((MainActivity) callerContext).GetServerController()))
				{
					//if server is connected
					if (((MainActivity) callerContext).IsUserLogged())
					{
						RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
						((MainActivity) callerContext).SetHasPictureSent(false);
						((MainActivity) callerContext).SetTestUploadTimeMS(System.currentTimeMillis());
						File toSend = ((MainActivity) callerContext).GetCurrentFileSlot();
						FileOutputStream fos;
						try
						{
							fos = new FileOutputStream(toSend);

								// Waits for the updater's decode. Because currBitmap is only
								// replaced and never cleared, a later selection may already have
								// overwritten it.
								while (currBitmap == null)
								{
									try {
										Thread.sleep(50);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}

								if (!lastSelectedPictureFileName.startsWith("/"))
								{
									currBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								}
								else
								{
									currBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								}

							fos.close();
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

						((MainActivity) callerContext).SetCommandOnMain(command);
						((MainActivity) callerContext).GetServerController().SendByteMessage(
								command.CreateNewPicBinaryCommand((int) toSend.length(),
										((byte) ((MainActivity) callerContext).GetCurrentSlot())), 0);
						((MainActivity) callerContext).GetCommandOnMain().SetSent(true);
						int offset = 0;
						byte[] fileDataBuff;

						try
						{
							long bytesToSend = toSend.length();
							while (offset < bytesToSend)
							{
								int bytesRead;
								// Every transfer shares the read count, so it is taken with its chunk.
								synchronized (BitmapResizer.class)
								{
									fileDataBuff = BitmapResizer.GetFileOnChunks(toSend, offset, 8192);
									bytesRead = BitmapResizer.BytesRead;
								}
								// The chunk that reaches the file length is the last. For 20000
								// bytes the chunks are 8192, 8192 and 3616, and only the third
								// sends the display command, marks the picture as sent and
								// advances the slot, so 2 becomes 0.
								if (bytesRead + offset < bytesToSend)
								{
									((MainActivity) callerContext).GetServerController().SendByteMessage(
											command.CreatePicNextChunkBinaryCommand(
													bytesRead, 0, fileDataBuff), 0);
								}
								else
								{
									((MainActivity) callerContext).GetServerController().SendByteMessage(
											command.CreatePicNextChunkBinaryCommand(
													bytesRead, 0, fileDataBuff), 0);
									((MainActivity) callerContext).SetHasPictureSent(true);
									command.CreateDisplayCommandJSONBody(((MainActivity) callerContext).GetCurrentSlot(),
											((MainActivity) callerContext).GetPrefs().GetLocalUserID());
									((MainActivity) callerContext).SetCommandOnMain(command);
									((MainActivity) callerContext).GetServerController().SendStringMessage(
											command.PrepareTextCommand(), 0);
									((MainActivity) callerContext).GetCommandOnMain().SetSent(true);
									// rotate through the three picture slots
									if (slotIndex == 2)
									{
										slotIndex = 0;
									}
									else
									{
										slotIndex++;
									}
								}
								offset += bytesRead;
							}
						}

						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				// The next send may start now, whether or not this picture went to the server.
				isThreadSendingPictures = false;

				// The local watchers get a fresh JPEG of the same bitmap, written to
				// GetCurrentFileSlot, independent of how the server upload ended.
				File toSend = ((MainActivity) callerContext).GetCurrentFileSlot();
				FileOutputStream fos;
				try
				{
					fos = new FileOutputStream(toSend);

					while (currBitmap == null)
					{
						try
						{
							Thread.sleep(50);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					if (!lastSelectedPictureFileName.startsWith("/"))
					{
						currBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					}
					else
					{
						currBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					}

					fos.close();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				final int fileLength = (int) toSend.length();
				// Skipped for an empty file, or when there is neither a local connection nor a
				// watcher.
				if (fileLength != 0 && (!((MainActivity) callerContext).GetBonjourServerConnectionsMap().isEmpty()
						|| !((MainActivity) callerContext).GetWatchingParticipants().isEmpty()))
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{

							RenbeViaTCPServer.CommunicationThread cThread = null;
							RenbeViaCommandWrapper command;
							Participant part = null;

							for (int cnt = 0; cnt < ((MainActivity) callerContext).GetWatchingParticipants().size(); cnt++)
							{
								part = ((MainActivity) callerContext).GetWatchingParticipants().get(cnt);
								// Watchers with this fixed user id get the file by HTTP through
								// SendPictureAppleTV. Every other watcher needs an entry in the
								// connections map.
								if (part.GetUserId().equalsIgnoreCase("123456789"))
								{
									SendPictureAppleTV(part.GetURL(), toSend.getAbsolutePath());
								}
								else
								{
									try
									{
										cThread = ((MainActivity) callerContext)
												.GetBonjourServerConnectionsMap().get(part.GetUserId());

										if (cThread != null)
										{
											if (cThread.GetOutputStream() != null)
											{
												command = new RenbeViaCommandWrapper();

												try
												{
													// Local framing: each binary message is preceded by
													// a 255 byte and each text command by a 0 byte. A 50
													// ms pause follows the header, 100 ms follow each
													// chunk, and 50 ms come before the display command.
													cThread.GetOutputStream().write(255);//BINARY MESSAGE CODE
													cThread.GetOutputStream().write(
															command.CreateNewPicBinaryCommand(fileLength,
																	((byte) ((MainActivity) callerContext).GetCurrentSlot())));
												}
												catch (Exception ex)
												{
												}
												try
												{
													Thread.sleep(50);
												}
												catch (InterruptedException e)
												{
													e.printStackTrace();
												}
												try
												{

													int offset = 0;
													byte[] fileDataBuff;
													long bytesToSend = toSend.length();

													while (offset < bytesToSend)
													{
														int bytesRead;
														// Every transfer shares the read count, so it is taken with its chunk.
														synchronized (BitmapResizer.class)
														{
															fileDataBuff = BitmapResizer.GetFileOnChunks(toSend, offset, 8192);
															bytesRead = BitmapResizer.BytesRead;
														}
														// A zero-byte read ends the loop, so a short or
														// unreadable file cannot make it spin forever.
														if (bytesRead != 0)
														{
															if (bytesRead + offset < bytesToSend)
															{
																//not last portion of
																try
																{
																	cThread.GetOutputStream().write(255);//BINARY MESSAGE CODE
																	cThread.GetOutputStream().write(
																			command.CreatePicNextChunkBinaryCommand(
																					bytesRead, 0, fileDataBuff));
																}
																catch (Exception ex)
																{
																}
															}
															else
															{
																//last portion of
																try
																{
																	cThread.GetOutputStream().write(255);//BINARY MESSAGE CODE
																	cThread.GetOutputStream().write(
																			command.CreatePicNextChunkBinaryCommand(
																					bytesRead, 0, fileDataBuff));
																}
																catch (Exception ex)
																{
																}

																Thread.sleep(50);

																command.CreateDisplayCommandJSONBody(
																		((MainActivity) callerContext).GetCurrentSlot(),
																		((MainActivity) callerContext).GetPrefs().GetLocalUserID());

																try
																{
																	cThread.GetOutputStream().write(0);//COMMAND MESSAGE CODE
																	cThread.GetOutputStream().write(command.PrepareTextCommand().getBytes("UTF-8"));
																}
																catch (Exception ex)
																{
																}
															}
															offset += bytesRead;
															Thread.sleep(100);
														}
														else {
															break;
														}
													}
												}
												catch (Exception ex)
												{
													ex.printStackTrace();
												}
											}
										}
									}
									catch (Exception ex1)
									{
									}
								}
							}
						}
					}).start();
				}
			}
		}).start();
	}
	/**
	 * Sends the current bitmap to the server in the same header, chunks and display order. It does
	 * not use the sending gate, does not change the slot and does not set the picture-sent flag,
	 * and it pauses 50 ms after each chunk.
	 */
	public void SendSinglePictureToServer()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (Utils.CheckServerConnection(((MainActivity) callerContext).GetServerController()))
				{
					//if server is connected
					if (((MainActivity) callerContext).IsUserLogged())
					{
						RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
						File toSend = ((MainActivity) callerContext).GetCurrentFileSlot();
						FileOutputStream fos;
						try
						{
							fos = new FileOutputStream(toSend);

							while (currBitmap == null)
							{
								try {
									Thread.sleep(50);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							currBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);

							fos.close();
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

						((MainActivity) callerContext).SetCommandOnMain(command);
						((MainActivity) callerContext).GetServerController().SendByteMessage(
								command.CreateNewPicBinaryCommand((int) toSend.length(),
										((byte) ((MainActivity) callerContext).GetCurrentSlot())), 0);
						((MainActivity) callerContext).GetCommandOnMain().SetSent(true);
						int offset = 0;
						byte[] fileDataBuff;
						try
						{
							long bytesToSend = toSend.length();
							while (offset < bytesToSend)
							{
								int bytesRead;
								// Every transfer shares the read count, so it is taken with its chunk.
								synchronized (BitmapResizer.class)
								{
									fileDataBuff = BitmapResizer.GetFileOnChunks(toSend, offset, 8192);
									bytesRead = BitmapResizer.BytesRead;
								}
								if (bytesRead + offset < bytesToSend)
								{
									((MainActivity) callerContext).GetServerController().SendByteMessage(
											command.CreatePicNextChunkBinaryCommand(
													bytesRead, 0, fileDataBuff), 0);
								}
								else
								{
									((MainActivity) callerContext).GetServerController().SendByteMessage(
											command.CreatePicNextChunkBinaryCommand(
													bytesRead, 0, fileDataBuff), 0);
									command.CreateDisplayCommandJSONBody(((MainActivity) callerContext).GetCurrentSlot(),
											((MainActivity) callerContext).GetPrefs().GetLocalUserID());
									((MainActivity) callerContext).SetCommandOnMain(command);
									((MainActivity) callerContext).GetServerController().SendStringMessage(
											command.PrepareTextCommand(), 0);
									((MainActivity) callerContext).GetCommandOnMain().SetSent(true);
								}
								offset += bytesRead;
								Thread.sleep(50);
							}

						}

						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Feeds one local watcher, looked up by id, with a fresh 300x300 decode of the last selection.
	 * An id with no connection yields null, and the outer catch ends that thread silently.
	 */
	public void SendSinglePictureToViewer(String id)
	{
		// A watcher let in before the first picture is chosen gets that one with the others.
		if (lastSelectedPictureFileName == null)
			return;
		File toSend = ((MainActivity) callerContext).GetCurrentFileSlot();
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(toSend);
			decodeSampledBitmap(300, 300, lastSelectedPictureFileName).compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		final int fileLength = (int) toSend.length();
		if (fileLength != 0 && !((MainActivity) callerContext).GetBonjourServerConnectionsMap().isEmpty())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					RenbeViaTCPServer.CommunicationThread cThread = null;
					RenbeViaCommandWrapper command;
					try
					{

						cThread = ((MainActivity) callerContext)
								.GetBonjourServerConnectionsMap().get(id);
						if (cThread.GetOutputStream() == null)
							return;

						command = new RenbeViaCommandWrapper();

						try
						{
							cThread.GetOutputStream().write(255);//BINARY MESSAGE CODE
							cThread.GetOutputStream().write(
									command.CreateNewPicBinaryCommand(fileLength,
											((byte) ((MainActivity) callerContext).GetCurrentSlot())));
						}
						catch (Exception ex)
						{
						}
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						try
						{
							int offset = 0;
							byte[] fileDataBuff;
							long bytesToSend = toSend.length();
							// Uses the same 255/0 framing and the same pauses as the loop in
							// SendPictureToViewers.
							while (offset < bytesToSend)
							{
								int bytesRead;
								// Every transfer shares the read count, so it is taken with its chunk.
								synchronized (BitmapResizer.class)
								{
									fileDataBuff = BitmapResizer.GetFileOnChunks(toSend, offset, 8192);
									bytesRead = BitmapResizer.BytesRead;
								}
								if (bytesRead != 0)
								{
									if (bytesRead + offset < bytesToSend)
									{
										//not last portion of
										try
										{
											cThread.GetOutputStream().write(255); //BINARY MESSAGE CODE
											cThread.GetOutputStream().write(
													command.CreatePicNextChunkBinaryCommand(bytesRead, 0, fileDataBuff));
										}
										catch (Exception ex)
										{
										}
									}
									else
									{
										//last portion of
										try
										{
											cThread.GetOutputStream().write(255); //BINARY MESSAGE CODE
											cThread.GetOutputStream().write(
													command.CreatePicNextChunkBinaryCommand(bytesRead, 0, fileDataBuff));
										}
										catch (Exception ex)
										{
										}

										Thread.sleep(50);

										command.CreateDisplayCommandJSONBody(
												((MainActivity) callerContext).GetCurrentSlot(),
												((MainActivity) callerContext).GetPrefs().GetLocalUserID());

										try
										{
											cThread.GetOutputStream().write(0);//COMMAND MESSAGE CODE
											cThread.GetOutputStream().write(command.PrepareTextCommand().getBytes("UTF-8"));
										}
										catch (Exception ex)
										{
										}
									}
									offset += bytesRead;
									Thread.sleep(100);
								}
								else {
									break;
								}
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					catch (Exception ex1)
					{
					}
				}
			}).start();
		}
	}

/**
 * Sends the file bytes in an HTTP PUT to "/photo" on the given host, with an octet-stream
 * Content-Type header. Any failure is only printed.
 */
private void SendPictureAppleTV(String url, String filename)
{
	try
	{
		URI uri = new URI("http://" + url + "/photo");
		HttpClient httpclient = new DefaultHttpClient();
		HttpPut post = new HttpPut(uri);

		File file = new File(filename);
		FileEntity reqEntity = new FileEntity(file, "images/jp\u043f\u0457\u0405g");
		post.setHeader("Content-Type", "application/octet-stream");
		post.setEntity(reqEntity);
		httpclient.execute(post);
	}
	catch (URISyntaxException e)
	{
		e.printStackTrace();
	}
	catch (ClientProtocolException e)
	{
		e.printStackTrace();
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}
}

// Number of scroll items to create so the infinite scroll has enough items to cycle
private int GetNumberOfCycles( int n )
{
	// Worked values: 1 picture gives 4 items, 2 give 4, 3 give 6, and more than 3 give one item
	// per picture. The strip therefore always holds more items than the three it shows.
	int cycles = n;

	if (n <= GetScrollItemsFit())
	{

		if (n == GetScrollItemsFit())
		{
			cycles *= 2;
		}
		else if (n == 1)
		{
			cycles *= 4;
		}
		else if ((GetScrollItemsFit() % n) == 0)
		{
			cycles = GetScrollItemsFit();
		}
		else
		{

			while (cycles < GetScrollItemsFit())
			{
				cycles *= 2;
			}
		}
	}

	return cycles;
}

	/**
	 * Same two-pass decode and EXIF handling as decodeSampledBitmap, but the bound comes from
	 * MAX_ZOOM_PICTURE_SIZE and the aspect ratio, not from a fixed 300x300 size.
	 */
	private Bitmap DecodeSampledBitmapForZoom( String fileName )
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (fileName.startsWith("/"))
		{
			BitmapFactory.decodeFile(fileName, options);
		}
		else
		{
			BitmapFactory.decodeResource(((MainActivity) callerContext).getResources(),
					((MainActivity) callerContext).samples.get(fileName), options);
		}

		// Width over height, for example 2.0 for a 16000x8000 picture, which makes maxSize 8192.
		float ratio = (float) options.outWidth / (float) options.outHeight;
		// Calculate inSampleSize
		options.inSampleSize =
				calculateInSampleSize(options, (int) (ratio * MAX_ZOOM_PICTURE_SIZE));

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap zoomBitmap = null;
		int orientation = 0;
		if (fileName.startsWith("/"))
		{
			zoomBitmap = BitmapFactory
					.decodeFile(fileName,
							options);

			File file = new File(fileName);
			try
			{
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 0);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(180f);
				zoomBitmap = Bitmap.createBitmap(zoomBitmap, 0, 0,
						zoomBitmap.getWidth(), zoomBitmap.getHeight(),
						matrix, true);

			}
			else
			{
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					Matrix matrix = new Matrix();
					matrix.setRotate(90f);

					zoomBitmap = Bitmap.createBitmap(zoomBitmap, 0, 0,
							zoomBitmap.getWidth(), zoomBitmap.getHeight(),
							matrix, true);
				}
				else
				{
					if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
					{
						Matrix matrix = new Matrix();
						matrix.setRotate(270f);
						zoomBitmap = Bitmap.createBitmap(zoomBitmap, 0, 0,
								zoomBitmap.getWidth(),
								zoomBitmap.getHeight(), matrix, true);
					}
				}
			}
		}
		else
		{
			zoomBitmap = BitmapFactory
					.decodeResource(
							((MainActivity) callerContext)
									.getResources(),
							((MainActivity) callerContext).samples
									.get(fileName),
							options);
			File file = new File(fileName);
			try
			{
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 0);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			int width = zoomBitmap.getWidth();
			int height = zoomBitmap.getHeight();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(180f);
				zoomBitmap = Bitmap.createBitmap(zoomBitmap, 0, 0,
						zoomBitmap.getWidth(), zoomBitmap.getHeight(),
						matrix, true);

			}
			else
			{
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					Matrix matrix = new Matrix();
					matrix.setRotate(90f);

					zoomBitmap = Bitmap.createBitmap(zoomBitmap, 0, 0,
							zoomBitmap.getWidth(), zoomBitmap.getHeight(),
							matrix, true);
				}
				else
				{
					if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
					{
						Matrix matrix = new Matrix();
						matrix.setRotate(270f);
						zoomBitmap = Bitmap.createBitmap(zoomBitmap, 0, 0,
								zoomBitmap.getWidth(),
								zoomBitmap.getHeight(), matrix, true);
					}
				}
			}
		}

		return zoomBitmap;
	}

	/**
	 * Doubles the sample size until the image fits either maxSize by 4096 or 4096 by maxSize. For
	 * 16000x8000 with maxSize 8192, size 1 fits neither and size 2 gives 8000x4000, which fits.
	 * Images no larger than 4096 on both sides keep a sample size of 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int maxSize) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (width > MAX_ZOOM_PICTURE_SIZE || height > MAX_ZOOM_PICTURE_SIZE) {
			while (((height / inSampleSize > maxSize)
					|| (width / inSampleSize > MAX_ZOOM_PICTURE_SIZE))
					&& ((height / inSampleSize > MAX_ZOOM_PICTURE_SIZE)
					|| (width / inSampleSize > maxSize))) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Runs for 2500 ms with 1000 ms ticks. onFinish hides the join/leave hint, but
	 * isSessionWindowShown stays true until the chat thread sees a different message.
	 */
	public class CountDownTimerView extends CountDownTimer
	{
		public CountDownTimerView( long millisInFuture, long countDownInterval )
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			if (millisUntilFinished == 2)
			{
				textViewSessionHint.setVisibility(View.INVISIBLE);
				this.cancel();
			}
		}

		@Override
		public void onFinish()
		{
			textViewSessionHint.setVisibility(View.INVISIBLE);
			this.cancel();
		}
	}
}
