package com.renbevia.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevia.android.R;
import com.renbevia.android.utils.BitmapResizer;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the file browser: the first thumbnail and the name of each folder holding pictures.
 * Tapping the thumbnail or the name opens the folder's picture grid.
 */
public class FileRowAdapter extends ArrayAdapter<Directory> {

	/**
	 * Static flags set by a tap on a row's thumbnail or name; while either is set no other folder
	 * opens, so a double tap opens one grid only. SelectPicturesDialog.dismiss clears both.
	 */
	private static boolean isGridViewOpened = false;
	private static boolean isTextFileBrowserClicked = false;

	private Context mContext;
	private FileBrowserDialog mFileBrowser;

	// Thumbnails already made, so scrolling does not decode the folder's first picture again
	private HashMap<Directory, Bitmap> mThumbs = new HashMap<Directory, Bitmap>();

	public FileRowAdapter(Context context, List<Directory> directories, FileBrowserDialog fileBrowser) {
		super(context, R.layout.file_row, directories);
		mContext = context;
		mFileBrowser = fileBrowser;
	}

	public static void ResetIsGridViewOpened() {
		isGridViewOpened = false;
	}

	public static void ResetIsTextFileBrowserClicked() {
		isTextFileBrowserClicked = false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Rows are recycled, so the image, text and both listeners are set again for every
			// position.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.file_row, parent, false);
		}

		final Directory directory = getItem(position);

		ImageView thumb = (ImageView) convertView.findViewById(R.id.imageViewFolderThumb);
		TextView name = (TextView) convertView.findViewById(R.id.textViewFolderName);

		// containsKey rather than get, so a folder whose thumbnail came back null is not decoded
		// again either.
		if (!mThumbs.containsKey(directory)) {
			mThumbs.put(directory, BitmapResizer.GetFirstThumbInFolder(FileBrowserDialog.getPath(directory),
					mContext.getResources().getDisplayMetrics().density));
		}
		thumb.setImageBitmap(mThumbs.get(directory));
		name.setText(directory.getName());

		// Each tap sets its own flag, but either flag blocks both taps.
		thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flags are static, so the check spans every adapter and row: the first tap
				// wins until the grid closes.
				if (!isGridViewOpened && !isTextFileBrowserClicked) {
					isGridViewOpened = true;
					mFileBrowser.openDirectory(directory);
				}
			}
		});

		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isGridViewOpened && !isTextFileBrowserClicked) {
					isTextFileBrowserClicked = true;
					mFileBrowser.openDirectory(directory);
				}
			}
		});

		return convertView;
	}

}
