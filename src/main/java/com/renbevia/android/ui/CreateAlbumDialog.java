/*
 * Collects a name for a new album made from a list of file paths, checks it against the albums
 * already stored in the main activity's preferences, and saves it there. Both constructors size
 * the window to the screen width less 20 pixels, then initializeComponents sets the fonts, lays
 * the two buttons out at 46 percent of that width each, and wires their clicks. Saving rejects a
 * name that matches a stored album ignoring case, and rejects an empty name, each with an alert
 * that clears the field. Otherwise it inserts the album, refreshes the main activity's album views
 * and closes.
 */
package com.renbevia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateAlbumDialog extends Dialog {

	/**
	 * File paths passed to insertNewAlbum as the new album's contents.
	 */
	private ArrayList<String> mFilePaths; 
	private EditText albumName; 
	private Context mContext;
	private TextView titleCreateAlbum;
	private ArrayAdapter<String> mFilePathsAdapter;
	private ListView mListView;
	private Button saveAlbum; 
	private Button cancelAlbum;
	/**
	 * Only read after a successful save, and only when
	 * SendPicturesController.isSendPicturesController is true.
	 */
	private SendPicturesController sendController;
	
	public CreateAlbumDialog(ArrayList<String> filePaths, Context context, SendPicturesController sendController) {
		super(context);
		mFilePaths = filePaths; 
		mContext = context;
		this.sendController = sendController;
		// The no-title feature must be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.fragment_album_selection);
			// The context must be a MainActivity or this cast throws. For example, a 1080-pixel
			// screen gives a 1060-pixel dialog.
			int dialogWidth = ((MainActivity)mContext).GetScreenWidth() - 20;
			getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
			// The back key can't close it, so only Save or Cancel does.
			setCancelable(false);
		// Must run after setLayout, because the button widths read the window width set there.
		initializeComponents(); 
		
	}
	
	/**
	 * Same setup as the three-argument constructor, but sendController stays null.
	 */
	public CreateAlbumDialog(ArrayList<String> filePaths, Context context) {
		super(context);
		mFilePaths = filePaths; 
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_album_selection);
		int dialogWidth = ((MainActivity)mContext).GetScreenWidth() - 20;
		getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
		setCancelable(false);
		initializeComponents(); 
		
	}
	
	public void initializeComponents() {
		mFilePathsAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mFilePaths);
	
		titleCreateAlbum = (TextView) findViewById(R.id.textViewTitleCreateAlbum);
		
		Typeface custom_font_title = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/Roboto-Bold.ttf");
		titleCreateAlbum.setTypeface(custom_font_title);
		titleCreateAlbum.setGravity(Gravity.CENTER);
		
		setTitle(mContext.getResources().getString(R.string.dialogue_caption_create_album));
		
		Typeface custom_font_buttons = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/Roboto-Light.ttf");
		
		albumName = (EditText)findViewById(R.id.album_name);
		albumName.setTypeface(custom_font_buttons);
	    
		// Reads the window width set in the constructor. Multiplying before dividing keeps the
		// fraction: 1060 * 46 / 100 gives 487 pixels in integer math.
		RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(getWindow().getAttributes().width * 46/100, LayoutParams.WRAP_CONTENT);

		saveAlbum = (Button)findViewById(R.id.save_album); 
		saveAlbum.setTypeface(custom_font_buttons);
		saveParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		saveAlbum.setLayoutParams(saveParams);
		
		saveAlbum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				FlurryAgent.onEvent(mContext.getResources().getString(R.string.flurry_custom_album));
				
				// The name is used exactly as typed, with no trimming.
				String albumNameString = albumName.getText().toString(); 
				//check that the album name is not already taken	
				
				try {
					// Stored albums arrive as a JSON string holding an "Albums" array of objects
					// with an "AlbumName" field. If parsing fails or the array is missing, the
					// exception is caught below and the duplicate check is skipped.
					JSONObject albums = new JSONObject(((MainActivity)mContext).GetPrefs().GetAlbums());
					JSONArray jsonArrayAlbums = albums.optJSONArray("Albums");
					
					for (int i = 0; i < jsonArrayAlbums.length(); i ++) {
						JSONObject albumJSON = jsonArrayAlbums.getJSONObject(i);
						String existingAlbumName = albumJSON.optString("AlbumName").toString();
						
						// Case is ignored, so "Trip" matches a stored "trip". The return leaves
						// this dialog open behind the alert.
						if (existingAlbumName.equalsIgnoreCase(albumNameString)) {
							
							//pop up informing user that the name is already taken
							new AlertDialog.Builder(mContext)
							.setTitle("Duplicate album name")
							.setMessage("An album with the same name already exists, please choose another one.")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									albumName.setText("");
									
								}
							}).setIcon(android.R.drawable.ic_dialog_alert)
						     .show();
							
							return;
						}
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// This check runs after the duplicate scan, so an empty name reaches it only if no
				// stored album has an empty name.
				if (albumNameString.length() == 0) {
					new AlertDialog.Builder(mContext)
					.setTitle("Empty album name")
					.setMessage("The album name you entered is empty, please enter another one.")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							albumName.setText("");
							
						}
					}).setIcon(android.R.drawable.ic_dialog_alert)
				     .show();
					
				} else {
					
					//insert the new album into the shared preferences
					((MainActivity)mContext).GetPrefs().insertNewAlbum(albumNameString, mFilePaths);
					((MainActivity)mContext).RefreshAlbumViews();
					// When the static flag is set, the controller's save-selection button is
					// disabled after the album is stored.
					if (SendPicturesController.isSendPicturesController) {
						sendController.buttonSaveSelection.setEnabled(false);
					}
					// The dialog closes only on success, so a rejected name keeps it open for
					// another try.
					CreateAlbumDialog.this.dismiss();
				}
				
			}
		});
		
		// Same 46 percent width as Save. Together the two buttons fill 92 percent of the window.
		RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(getWindow().getAttributes().width*46/100, LayoutParams.WRAP_CONTENT);
		
		cancelAlbum = (Button)findViewById(R.id.cancel_album); 
		cancelAlbum.setTypeface(custom_font_buttons);
		// Placed right of Save and pinned to the parent's right edge.
		cancelParams.addRule(RelativeLayout.RIGHT_OF, R.id.save_album);
		cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelAlbum.setLayoutParams(cancelParams);
		cancelAlbum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes without storing anything.
				CreateAlbumDialog.this.dismiss();
			}
		});
		
	}

}
