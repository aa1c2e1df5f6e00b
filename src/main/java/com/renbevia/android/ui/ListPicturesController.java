/*
 * Shows an album's pictures as a selectable grid in a dialog, with one button that either selects
 * a batch or clears everything, and one that sends the selection. The static show method builds
 * the dialog and wraps each path as an unselected entry, and onCreate then lays out the title,
 * buttons and grid using the hosting activity's screen size. Sending checks that a valid entry is
 * selected, animates the visible selected cells, and half a second later either warns that nobody
 * is online or calls RunSendPicturesDialog. That method copies the selection into the activity,
 * opens the sharing dialog if none exists, and starts background threads that send a start
 * command, publish local user info and upload the current file slot in chunks. Many fields are
 * static and shared with the grid view, and dismiss resets them.
 */
package com.renbevia.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.shared.Participant;
import com.renbevia.android.shared.RenbeViaCommandWrapper;
import com.renbevia.android.utils.BitmapResizer;
import com.renbevia.android.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ListPicturesController extends Dialog implements DialogInterface.OnCancelListener{
	private Handler handle;
	private LinearLayout mainLayout; 
	private View createdView;
	/**
	 * Static fonts loaded in onCreate; both click listeners read them, so they are only valid once
	 * a dialog has been created.
	 */
	public static Typeface custom_font;
	public static Typeface custom_font_bold;
	/**
	 * Static caption written by show just before the dialog is shown, so onCreate can put it in
	 * the title; each call to show replaces it for all instances.
	 */
	static String albumCaption;
	/**
	 * Static host context; every cast to MainActivity in this class relies on it being that
	 * activity, and each new instance overwrites it.
	 */
	public static Context callerContext;
	private RelativeLayout relativeTitleLayout;
	private RelativeLayout relativeListPictures;
	private TextView titleListPictures;
	private SelectPicturesGridView mGridView;
	/**
	 * Static so each button's click handler can change the other's text or font.
	 */
	public static Button selectMaxButton;
	/**
	 * Assigned after the select button's listener is attached, which works because that listener
	 * only runs on a click, after onCreate has finished.
	 */
	public static Button sendImagesButton;
	/**
	 * Screen metrics stay zero until the setters run, and they are passed on unchanged to the
	 * sharing dialog.
	 */
	private float screenDensity = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int pictureWidth = 0;
	private int pictureHeight = 0;
	private String albumPath;
	private ScrollView scrollViewController;
	private LinearLayout inScrollViewLayoutController;
	/**
	 * One entry per path, kept in the order given; grid positions and the visible-range loop index
	 * straight into this list.
	 */
	private ArrayList<PictureForSelection> albumPictures;
	private ImageAdapter imageAdapter;
	private static final int MAX_PICTURES_FOR_SELECTION = 60;
	CustomInfoDialog customInfoDialog;
	/**
	 * Static guard against repeated send taps; it is set on entry and cleared on the
	 * empty-selection path, on cancel or add-participants in the warning dialog, and in
	 * RunSendPicturesDialog and its upload thread.
	 */
	private static boolean isSendPicturesClickedAndUnprocessed = false;
	/**
	 * Static flag set in onCreate and cleared in dismiss.
	 */
	public static boolean isGridViewFromListPicController = false;
	
	/**
	 * Only stores the context; views are built later in onCreate, when the dialog is first shown.
	 */
	public ListPicturesController(Context context){
		super(context);
		callerContext = context;
		mainLayout = null;
	}
	
	public void SetScreenWidth(int screenWidth){
		this.screenWidth = screenWidth;
	}
	public void SetScreenHeight(int screenHeight){
		this.screenHeight = screenHeight;
	}
	public void SetScreenDensity(float screenDensity){
		this.screenDensity = screenDensity;
	}
	
	/**
	 * Must run before the dialog is shown, because onCreate builds the adapter from this list. An
	 * empty list gives an empty grid, and a null list throws in the for-each loop.
	 */
	public void SetAlbumPictures(ArrayList<String> albumPicturesPaths){
		albumPictures = new ArrayList<PictureForSelection>();
		for (String picturePath : albumPicturesPaths){
			albumPictures.add(new PictureForSelection(picturePath, false));
		}
	}
	
	public void SetAlbumPath(String albumPath){
		this.albumPath = albumPath;
	}
	
	/**
	 * Clears the activity's selected paths first, so choices from an earlier album do not carry
	 * into this one.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// The platform only accepts window features before content is set, which happens later at
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.actionbar_background);
		((MainActivity)callerContext).GetSelectedPictures().clear();
		handle = new Handler();
		mainLayout= new LinearLayout(callerContext);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater)callerContext.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		createdView = inflater.inflate(R.layout.pictures_list2, null);
		mainLayout.addView(createdView);
		custom_font = Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Light.ttf");
		custom_font_bold =  Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Bold.ttf");
		int width = ((MainActivity)callerContext).GetScreenWidth();
		int height = ((MainActivity)callerContext).GetScreenHeightWithoutStatusBar();
		relativeTitleLayout = (RelativeLayout)createdView.findViewById(R.id.titleRelativeLayout);
		// Title strip height is 10% of the usable height, in integer arithmetic; for example a
		// height of 1000 gives 100 pixels.
		RelativeLayout.LayoutParams relativeParamsForTitle = new RelativeLayout.LayoutParams(width,height * 10/100);
		relativeParamsForTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeTitleLayout.setLayoutParams(relativeParamsForTitle);
		titleListPictures = (TextView)createdView.findViewById(R.id.textViewTitleSelectPictures);
		titleListPictures.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		titleListPictures.setPadding(5, 0, 0, 0);
		Typeface custom_font_title =  Typeface.createFromAsset(callerContext.getAssets(), "fonts/Roboto-Bold.ttf");
		titleListPictures.setTypeface(custom_font_title);

		titleListPictures.setText(albumCaption);
		// Leaves room for the select button beside the title. For width 1080, the button is (1080
		// - 30) * 40 / 100 = 420, so the title gets 1080 - 25 - 420 = 635 pixels.
		titleListPictures.setWidth(width - 25 - ((width - 30) * 40 / 100) );
		titleListPictures.setHeight(height * 10/100);
		
		selectMaxButton = (Button)createdView.findViewById(R.id.buttonSelectMax);
		// Button width is 40% of the width less 30, matching the term subtracted from the title
		// width above; its height is 7% of the usable height.
		RelativeLayout.LayoutParams relativeParamsSelectMax = new RelativeLayout.LayoutParams((width - 30) * 40 / 100, height * 7/100);
		relativeParamsSelectMax.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeParamsSelectMax.leftMargin = 5;
		relativeParamsSelectMax.rightMargin = 5;
		relativeParamsSelectMax.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeParamsSelectMax.addRule(RelativeLayout.RIGHT_OF, R.id.textViewTitleSelectPictures);
		selectMaxButton.setLayoutParams(relativeParamsSelectMax);
		selectMaxButton.setTypeface(custom_font);
		selectMaxButton.setText(callerContext.getResources().getString(R.string.buttonSelectMax));
		relativeListPictures = (RelativeLayout)createdView.findViewById(R.id.relativeGrivViewSelectPictures);
		// Grid area takes the remaining 90% below the title strip, so together they fill the
		// height.
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(width, height * 90 / 100);
		relativeParams.addRule(RelativeLayout.BELOW, R.id.titleRelativeLayout);
		relativeListPictures.setLayoutParams(relativeParams);
		
		imageAdapter = new ImageAdapter(callerContext, albumPictures);
		isGridViewFromListPicController = true;
		mGridView = (SelectPicturesGridView)createdView.findViewById(R.id.gridview);
		mGridView.setAdapter(imageAdapter);
		mGridView.setColumnWidth(FileBrowserDialog.getReqGridColumnWidth());
		mGridView.setScreenSizeInDPI(((MainActivity)callerContext).GetWidthDPI(), ((MainActivity)callerContext).GetHeightDPI());
		
		// The shared counter chooses the branch: zero means select and switch the label to
		// clear-all, and any positive value means clear everything.
		selectMaxButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Only the branch for more than MAX_PICTURES_FOR_SELECTION entries uses this start
				// position.
				int position = mGridView.getFirstVisiblePosition();
				if (0 == SelectPicturesGridView.counterSelectedImages){
					selectMaxButton.setText(callerContext.getResources().getString(R.string.buttonClearAll));
					sendImagesButton.setTypeface(custom_font_bold);
					sendImagesButton.postInvalidate();
					// With at most the cap, every entry is marked. Validity is not checked again
					// here; the send check and PrepareSelectedPicsForShowing only count entries
					// that are both selected and valid.
					if (imageAdapter.getCount() <= MAX_PICTURES_FOR_SELECTION){
						for (int i = 0; i < imageAdapter.getCount(); i++){
							PictureForSelection picture = (PictureForSelection)imageAdapter.getItem(i);
							if (picture.getIsPictureValid() == false){
								mGridView.setClickable(false);
								imageAdapter.holder.imageViewSelected.setVisibility(View.INVISIBLE);
								imageAdapter.notifyDataSetChanged();
								picture.setIfSelected(false);
							}
							if (picture.isPicSelected() == false){
								picture.setIfSelected(true);
								// getChildAt returns null for indexes past the attached children,
								// hence the check before invalidating.
								if (mGridView.getChildAt(i) != null){
									mGridView.getChildAt(i).invalidate();
								}
							}
							imageAdapter.holder.imageViewSelected.setVisibility(View.VISIBLE);
				    		imageAdapter.notifyDataSetChanged();
				    		// For example, 25 pictures set the counter to 25, so the next click
				    		// takes the clear branch.
				    		SelectPicturesGridView.counterSelectedImages = imageAdapter.getCount();
						} 
					}
					else if (imageAdapter.getCount() > MAX_PICTURES_FOR_SELECTION){
						// selects up to the limit, starting from the first visible picture
						for (int i = 0; i < MAX_PICTURES_FOR_SELECTION; i++){
							// Example with 100 pictures and first visible position 50: positions
							// 50 to 99 are marked, and the loop breaks on the last index before
							// position could pass the end. The counter is then set to the cap, so
							// the next click clears.
							PictureForSelection picture = (PictureForSelection)imageAdapter.getItem(position);
							if (picture.getIsPictureValid() == false){
								mGridView.setClickable(false);
								imageAdapter.holder.imageViewSelected.setVisibility(View.INVISIBLE);
								imageAdapter.notifyDataSetChanged();
								picture.setIfSelected(false);
							}
							if (picture.isPicSelected() == false){
								picture.setIfSelected(true);
								if (position == imageAdapter.getCount() - 1){
									break;
								}
								else {
									if (mGridView.getChildAt(position) != null){
										mGridView.getChildAt(position).invalidate();
									}
								}
								position++;
							}
							imageAdapter.holder.imageViewSelected.setVisibility(View.VISIBLE);
				    		imageAdapter.notifyDataSetChanged();
				    		SelectPicturesGridView.counterSelectedImages = MAX_PICTURES_FOR_SELECTION; 
						}	
					
				}
				}
				else if (SelectPicturesGridView.counterSelectedImages > 0){
					selectMaxButton.setText(callerContext.getResources().getString(R.string.buttonSelectMax));
					sendImagesButton.setTypeface(custom_font);
					sendImagesButton.postInvalidate();
					for(int i = 0; i < imageAdapter.getCount(); i++){
						PictureForSelection picture = (PictureForSelection)imageAdapter.getItem(i);
						picture.setIfSelected(false);
						if (mGridView.getChildAt(i) != null){
							mGridView.getChildAt(i).invalidate();
						}
						imageAdapter.holder.imageViewSelected.setVisibility(View.INVISIBLE);
			    		imageAdapter.notifyDataSetChanged();
			    		SelectPicturesGridView.counterSelectedImages = 0;
					}
				}
			}
		});
		
		sendImagesButton = (Button)createdView.findViewById(R.id.sendPicturesButton);
		sendImagesButton.setTypeface(custom_font);
		sendImagesButton.setOnClickListener(new View.OnClickListener(){
			@SuppressLint("NewApi")
			public void onClick(View v){
				((MainActivity)callerContext).GetWatchingParticipants().clear();
				if(isSendPicturesClickedAndUnprocessed == false){
					isSendPicturesClickedAndUnprocessed = true;
					boolean areAnyPicsSelected = false;
					// Stops at the first entry that is both selected and valid; one is enough to
					// go on.
					for (PictureForSelection maybeSelectedPic : albumPictures){
						if(maybeSelectedPic.isPicSelected() && maybeSelectedPic.getIsPictureValid()){
							areAnyPicsSelected = true;
							break;
						}
					}
					// With nothing valid selected, an info dialog whose OK button only closes it
					// is shown, and the guard is released at once because nothing is pending.
					if (!areAnyPicsSelected){
						AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
						builder.setMessage(
								callerContext.getResources()
										.getText(R.string.dialogue_message_selection_missing))
								.setTitle(callerContext.getResources()
										.getText(R.string.dialogue_caption_information))
								.setIcon(android.R.drawable.ic_menu_info_details)
								.setCancelable(false)
								.setPositiveButton(callerContext.getResources().getText(R.string.dialogue_button_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						isSendPicturesClickedAndUnprocessed = false;
					}else{
						// Grid children are indexed from the first visible position, so adapter
						// position i maps to child i - startingIndex. For example, with visible
						// positions 12 to 23, position 15 is child 3.
						int startingIndex = mGridView.getFirstVisiblePosition();
						
						for (int i = startingIndex; i <= mGridView.getLastVisiblePosition(); i++){
							if (albumPictures.get(i).isPicSelected()){
								View selectedView = mGridView.getChildAt(i - startingIndex);
								Animation animation = AnimationUtils.loadAnimation(callerContext, R.anim.translate_send_pictures);
								selectedView.startAnimation(animation);
							}
						}
						// Runs 500 ms later on the main thread through handle, after the
						// animations have started.
						handle.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Adds participants with these two fixed ids from the local
								// discovery list to the watching list when present;
								// HasParticipantById gives -1 when an id is absent.
								int participantAppleTVIndex = ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().HasParticipantById("123456789");
								if(participantAppleTVIndex != -1){
									Participant appleTV = ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().GetParticipant(participantAppleTVIndex);
									((MainActivity)callerContext).GetWatchingParticipants().add(appleTV);
								}
								int participantChromeCastIndex = ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().HasParticipantById("1581ba7a41946fb6e6b55a0294f997dd");
								if(participantChromeCastIndex != -1){
									Participant chromeCast = ((MainActivity)callerContext).GetBonjourOnlineParticipantsList().GetParticipant(participantChromeCastIndex);
									((MainActivity)callerContext).GetWatchingParticipants().add(chromeCast);
								}
								// When both the server list and the local discovery list are
								// empty, a dialog offers continue, cancel or add participants;
								// otherwise sending starts directly.
								if(((MainActivity)callerContext).GetServerOnlineParticipantsList().GetListLength() == 0 &&
										((MainActivity)callerContext).GetBonjourOnlineParticipantsList().GetListLength() == 0){
									
									customInfoDialog = new CustomInfoDialog(callerContext);

									customInfoDialog.show();
						            customInfoDialog.imageView.setImageResource(android.R.drawable.ic_menu_info_details);
						            
						            customInfoDialog.continueButton.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											// Continue logs an analytics event and sends anyway;
											// the guard is released later in
											// RunSendPicturesDialog.
											FlurryAgent.onEvent(callerContext.getResources().getString(R.string.flurry_showing_session_no_participants));
											customInfoDialog.dismiss();
											RunSendPicturesDialog();
										}});

						            customInfoDialog.cancelButton.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											customInfoDialog.dismiss();
											isSendPicturesClickedAndUnprocessed = false;
										}});
						            
						            customInfoDialog.addParticipantsButton.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											// Opens the phonebook dialog and stores it on the
											// activity; nothing is sent, so the guard is released.
											FlurryAgent.onEvent(callerContext.getResources().getString(R.string.flurry_add_participant_dialog_icon));
											((MainActivity)callerContext).SetPhonebookController(PhoneBookController.show(callerContext, 
													callerContext.getResources().getString(R.string.dialogue_caption_phonebook)));											
											customInfoDialog.dismiss();
											isSendPicturesClickedAndUnprocessed = false;
										}});
						            
								} else {
									RunSendPicturesDialog();
								}
							}
						}, 500);
					}
				}
				// Logged on every tap, including taps the guard ignores and those with nothing
				// selected.
				FlurryAgent.onEvent(callerContext.getResources().getString(R.string.flurry_start_showing_session));
			}
		});
		
		setContentView(mainLayout);
		// Window sizing comes after setContentView: 20 pixels narrower than the screen and full
		// height.
		this.getWindow().setLayout(((MainActivity)callerContext).GetScreenWidth() - 20, ViewGroup.LayoutParams.MATCH_PARENT);
		
		handle.postDelayed(new Runnable(){
			public void run(){
				Thread thread = new Thread(new Runnable(){
					public void run(){
						Thread emptyThread = new Thread(new Runnable(){
							public void run(){
							}
						});
						emptyThread.start();
						try {
    						Thread.sleep(1000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
					}
				});
				thread.start();
			}
			
		}, 1000);
		
	}
	
	/**
	 * Order matters: slots are reset and the selection is copied into the activity before the
	 * sharing dialog is created. An existing sharing dialog is reused rather than shown again.
	 */
	private void RunSendPicturesDialog(){
		((MainActivity)callerContext).ResetSlots();
		PrepareSelectedPicsForShowing();
		if(((MainActivity)callerContext).GetSendPicturesController() == null){
			((MainActivity)callerContext).SetSendPicturesController(SendPicturesController.show(callerContext, 
				callerContext.getResources().getString(
					R.string.dialogue_caption_sharing
				)
				, screenWidth, screenHeight, screenDensity
			));
		}
		isSendPicturesClickedAndUnprocessed = false;
						
		
		// Network work runs off the main thread, where the platform does not allow network calls.
		Thread networkThread = new Thread(new Runnable(){
			public void run(){
				RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
				// The start command is sent only when the server is reachable and the user is
				// logged in; it is stored on the activity before sending and marked sent
				// afterwards.
				if(true == Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController())
					&& true == ((MainActivity)callerContext).IsUserLogged()){
					command.CreateShowStartCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID());
					((MainActivity)callerContext).SetCommandOnMain(command);
					((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
					((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
				}
				
				// Built whether or not the server is reachable, and published as UTF-8 bytes in
				// the local session's service text when such a session exists.
				RenbeViaCommandWrapper friendInfoCommand = new RenbeViaCommandWrapper();
				friendInfoCommand.CreateFriendInfoCommandJSONBody(((MainActivity)callerContext).GetPrefs().GetLocalUserID(), 
						Utils.AdaptUserNameToIOS(((MainActivity)callerContext).GetPrefs().GetLocalUserName(), callerContext), 0, 33, "", "");
				
					try {
						if (((MainActivity)callerContext).GetBonjourSessionInstance() != null) {
							((MainActivity)callerContext).GetBonjourSessionInstance().SetServiceInfoText(
									friendInfoCommand.GetTextCommandAsString().getBytes("UTF-8"));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				
				
				// Started from inside the network thread, so the upload begins after the start
				// command and session info steps have finished.
				Thread uploadThread = new Thread(new Runnable(){
					public void run(){
						isSendPicturesClickedAndUnprocessed = false;
						if(true == Utils.CheckServerConnection(((MainActivity)callerContext).GetServerController())
							&& true == ((MainActivity)callerContext).IsUserLogged()){
							long startTime = System.currentTimeMillis();
							RenbeViaCommandWrapper command = new RenbeViaCommandWrapper();
							// The header carries the file length cast to int and the current slot
							// cast to a byte, followed by the chunks.
							File normalSizePic = ((MainActivity)callerContext).GetCurrentFileSlot();
							((MainActivity)callerContext).SetCommandOnMain(command);
							((MainActivity)callerContext).GetServerController().SendByteMessage(command.CreateNewPicBinaryCommand(
									(int)normalSizePic.length(), (byte)((MainActivity)callerContext).GetCurrentSlot()), 0);
							((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
							try{
								int bytesReadForSending = 0;
								// Example with a 20,000-byte file: chunks of 8192, 8192 and 3616
								// bytes. The third brings the total to 20,000, so that pass also
								// sends the display command for the current slot.
								long totalBytesForSending = normalSizePic.length();
								// sends the file in 8 KB chunks; the last chunk is followed by the display command
								while(bytesReadForSending < totalBytesForSending){
									byte[] byteCoded;
									int bytesRead;
									// Every transfer shares the read count, so it is taken with its chunk.
									synchronized(BitmapResizer.class){
										byteCoded = BitmapResizer.GetFileOnChunks(
												normalSizePic,
												bytesReadForSending, 8192
										);
										bytesRead = BitmapResizer.BytesRead;
									}
									bytesReadForSending += bytesRead;
									
									if(bytesReadForSending < totalBytesForSending){
										((MainActivity)callerContext).GetServerController().SendByteMessage(command.CreatePicNextChunkBinaryCommand(
												bytesRead, 0, byteCoded), 0);
									}else{								
										((MainActivity)callerContext).GetServerController().SendByteMessage(command.CreatePicNextChunkBinaryCommand(
												bytesRead, 0, byteCoded), 0);
										command.CreateDisplayCommandJSONBody(((MainActivity)callerContext).GetCurrentSlot(), 
												((MainActivity)callerContext).GetPrefs().GetLocalUserID());
										((MainActivity)callerContext).SetCommandOnMain(command);
										((MainActivity)callerContext).GetServerController().SendStringMessage(command.PrepareTextCommand(), 0);
										((MainActivity)callerContext).GetCommandOnMain().SetSent(true);
									}
								}
							}catch (Exception ex){
								ex.printStackTrace();
							}	
						}
					}
				});
				uploadThread.start();
			}
		});
		networkThread.start();
	}
	
	/**
	 * Resets the activity's shown flag, the shared selection counter and the grid flag, so the
	 * next dialog starts from zero; System.gc only requests a collection.
	 */
	@Override
	public void dismiss(){
		super.dismiss();
		((MainActivity)(callerContext)).ResetIsListPictureControllerShown();
		SelectPicturesGridView.counterSelectedImages = 0;
		isGridViewFromListPicController = false;
		System.gc();
	}

	/**
	 * Writes a ".thumb" file at 0.4 scale next to each viewable file that has no thumbnail.
	 * albumPath must name a readable directory, since listFiles returns null otherwise and the
	 * loop dereferences it.
	 */
	private void CreateThumbnails(){
		File root = new File(albumPath);
		File[]files = root.listFiles();
		for (int cnt = 0; cnt < files.length; cnt++){
			if (false == files[cnt].isDirectory() && Utils.IsViewableFile(files[cnt].getAbsolutePath()) && 
				false == Utils.PictureHasThumbnail(files[cnt].getAbsolutePath())){
				Bitmap thumbnailBitmap = BitmapResizer.ResizeFile(files[cnt], 0.4f);
				BitmapResizer.SaveBitmapThumb(thumbnailBitmap, files[cnt].getAbsolutePath() + ".thumb");
			}
		}
	}

	/**
	 * Rebuilds the activity's list in album order from the entries that are both selected and
	 * valid.
	 */
	private void PrepareSelectedPicsForShowing(){
		if (null != ((MainActivity)callerContext).GetSelectedPictures()){
			((MainActivity)callerContext).GetSelectedPictures().clear();
		}
		for (PictureForSelection pic : albumPictures){
			if(pic.isPicSelected() && pic.getIsPictureValid()){
				((MainActivity)callerContext).GetSelectedPictures().add(pic.getPicturePath());
			}
		}
	}
	
	/**
	 * Builds rows of thumbnail views from the ".thumb" files and adds each finished row to the
	 * scroll layout through handle, so view changes run on the main thread. A row is handed off
	 * when perRowCnt reaches 3.
	 */
	private void SetUpPicturesController(){
		LinearLayout inRowLayout;
		File root = new File(albumPath);
		File[]files = root.listFiles();
		int perRowCnt = 0;
		scrollViewController = (ScrollView)createdView.findViewById(R.id.picturesList);
		inScrollViewLayoutController = (LinearLayout)createdView.findViewById(R.id.inPictureScrollLayout);
		inRowLayout = new LinearLayout(callerContext);
		inRowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (int cnt = 0; cnt < files.length; cnt++){
			if (false == files[cnt].isDirectory() && files[cnt].getAbsolutePath().contains(".thumb")){
				if (3 == perRowCnt){
					perRowCnt = 0;
					final LinearLayout toAddLayout = inRowLayout;
					handle.post(new Runnable(){
						public void run(){
					inScrollViewLayoutController.addView(toAddLayout);
					inScrollViewLayoutController.postInvalidate();
					scrollViewController.postInvalidate();
				}
			});
					inRowLayout = new LinearLayout(callerContext);
					inRowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				else{
					perRowCnt++;
				}
				try{
					Bitmap thumbBitmap = BitmapFactory.decodeFile(files[cnt].getAbsolutePath());
					float scaledWidth = pictureWidth;
					// Keeps the aspect ratio at a fixed width; for example a 400 by 300 thumbnail
					// with pictureWidth 200 becomes 200 by 150.
					float scaledHeight = ((float)thumbBitmap.getHeight() / (float)thumbBitmap.getWidth()) * pictureWidth;
					final Bitmap picToSet = Bitmap.createScaledBitmap(thumbBitmap, (int)scaledWidth, (int)scaledHeight, false);
					final ImageView picView = new ImageView(callerContext);
					picView.setPadding(20, 20, 0, 20);
					picView.setImageBitmap(picToSet);
					final String pathToFile = files[cnt].getAbsolutePath();
					picView.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v){
								// A tap toggles the path in the activity's selected list and swaps
								// between the plain image and the marked one.
								if (true == ((MainActivity)callerContext).ContainsMarkedPicture(pathToFile)){
									((MainActivity)callerContext).GetSelectedPictures().remove(pathToFile);
									picView.setImageBitmap(picToSet);
								}
								else{
									((MainActivity)callerContext).GetSelectedPictures().add(pathToFile);
									picView.setImageBitmap(BitmapResizer.CreateMarkedForSelectionImage(callerContext, picToSet));
								}
							}
					});
					inRowLayout.addView(picView);
				}
				catch(Exception exc){
					exc.printStackTrace();
				}
			}
		}
		// The last row is posted after the loop whether it is full or not.
		final LinearLayout toAddLayout = inRowLayout;
		handle.post(new Runnable(){
			public void run(){
		inScrollViewLayoutController.addView(toAddLayout);
		inScrollViewLayoutController.postInvalidate();
		scrollViewController.postInvalidate();
			}
		});
	}
			

	  
	/**
	 * The caption and setters run before show, because the platform calls onCreate during the
	 * first show, and onCreate reads them. The dialog is its own cancel listener.
	 */
	public static ListPicturesController show(Context context, String albumCap, ArrayList<String> albumPictures, int screenWidth, int screenHeight, float screenDensity){  
	    ListPicturesController dialog = new ListPicturesController(context);
	    albumCaption = albumCap;
	    dialog.SetAlbumPictures(albumPictures);
	    dialog.SetScreenDensity(screenDensity);
	    dialog.SetScreenHeight(screenHeight);
	    dialog.SetScreenWidth(screenWidth);
	    dialog.setCancelable(true);
	    dialog.setOnCancelListener(dialog);
	    dialog.show();
	    return dialog;
	}  
	  
	  /**
	   * Cancelling adds no work here; the platform's cancel still dismisses, so the dismiss
	   * override resets the shared state.
	   */
	  public void onCancel(DialogInterface dialog) {
	  }  
}
