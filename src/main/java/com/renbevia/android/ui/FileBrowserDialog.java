package com.renbevia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renbevia.android.MainActivity;
import com.renbevia.android.R;
import com.renbevia.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * First step of creating an album: lists the folders of the external storage that hold pictures.
 * Tapping a folder opens SelectPicturesDialog with its pictures, whose save step opens the
 * CreateAlbumDialog made by instantiateNewAlbumDialog.
 */
public class FileBrowserDialog extends Dialog {

	/**
	 * Shared by every instance; stays 0 until setWidth runs.
	 */
	private static int mWidth = 0;

	// Three grid columns and the two spacings between them (up to 20 px each) across the grid dialogs' width (screen width - 20)
	private static int mReqGridColumnWidth = 0;

	/**
	 * Only one album dialog is kept; each instantiateNewAlbumDialog call replaces the one
	 * getAlbumDialog returns.
	 */
	private static CreateAlbumDialog mAlbumDialog;

	private Context mContext;

	private double mWidthDPI;

	private double mHeightDPI;

	// Path of the folder whose pictures are shown in the grid, null while none is
	private String mCurDirReviewed = null;

	private ArrayList<Directory> mDirectoriesWithPictures = new ArrayList<Directory>();

	public FileBrowserDialog(Context context, int orientation, double widthDPI, double heightDPI,
			int screenWidth, int screenHeight) {
		super(context);
		mContext = context;
		mWidthDPI = widthDPI;
		mHeightDPI = heightDPI;
	}

	/**
	 * Must run before any file browser or picture grid is built; both take their sizes from it.
	 */
	public static void setWidth(int width) {
		mWidth = width;
		// Example: width 720 gives (720 - 60) / 3 = 220 px per column.
		mReqGridColumnWidth = (width - 60) / 3;
	}

	public static int getReqGridColumnWidth() {
		return mReqGridColumnWidth;
	}

	public double getWidthInDPI() {
		return mWidthDPI;
	}

	public double getHeightInDPI() {
		return mHeightDPI;
	}

	public String getCurDirReviewed() {
		return mCurDirReviewed;
	}

	public void instantiateNewAlbumDialog(ArrayList<String> filePaths) {
		mAlbumDialog = new CreateAlbumDialog(filePaths, mContext);
	}

	public static CreateAlbumDialog getAlbumDialog() {
		return mAlbumDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_browser);

		// The dialog is 20 px narrower than the width given to setWidth, at full height.
		getWindow().setLayout(mWidth - 20, ViewGroup.LayoutParams.MATCH_PARENT);

		// Cleared first, so creating the dialog again does not list every folder twice.
		mDirectoriesWithPictures.clear();
		scanDirectory(Environment.getExternalStorageDirectory(), null);

		ListView listView = (ListView) findViewById(R.id.listViewFileBrowser);
		listView.setAdapter(new FileRowAdapter(mContext, mDirectoriesWithPictures, this));
	}

	/**
	 * Adds a node for the folder under parent (the root node is named by its absolute path), marks
	 * it when it holds viewable pictures, and scans its subfolders; hidden folders are skipped.
	 */
	private Directory scanDirectory(File folder, Directory parent) {
		// Only the root node carries its full path, so getPath can rebuild any path by joining
		// names upward.
		Directory directory = new Directory(parent == null ? folder.getAbsolutePath() : folder.getName(), parent);
		File[] files = folder.listFiles();
		// listFiles gives null for a folder it cannot read; such a folder is kept as a leaf
		// without pictures.
		if (files == null) {
			return directory;
		}
		// Sorted by path, so folders and pictures keep the same order on every scan.
		Arrays.sort(files);

		ArrayList<File> subfolders = new ArrayList<File>();
		for (File file : files) {
			if (file.isDirectory()) {
				// A hidden folder is skipped with everything under it.
				if (!file.getName().startsWith(".")) {
					subfolders.add(file);
				}
			} else if (Utils.IsViewableFile(file.getAbsolutePath())) {
				directory.setHasPicturesToPositive();
			}
		}
		// A folder is added before its subfolders are scanned, so the list is in depth-first order
		// with each parent ahead of its children.
		if (directory.containsPictures()) {
			mDirectoriesWithPictures.add(directory);
		}
		for (File subfolder : subfolders) {
			directory.addSubdirectory(scanDirectory(subfolder, directory));
		}
		return directory;
	}

	/**
	 * Absolute path of a node: the names from the root down, joined by "/".
	 */
	static String getPath(Directory directory) {
		if (directory.getParentDirectory() == null) {
			return directory.getName();
		}
		return getPath(directory.getParentDirectory()) + "/" + directory.getName();
	}

	/**
	 * Opens the picture grid for the folder's viewable pictures.
	 */
	void openDirectory(Directory directory) {
		mCurDirReviewed = getPath(directory);

		File[] files = new File(mCurDirReviewed).listFiles();
		Arrays.sort(files);
		ArrayList<PictureForSelection> pictures = new ArrayList<PictureForSelection>();
		for (File file : files) {
			if (!file.isDirectory() && Utils.IsViewableFile(file.getAbsolutePath())) {
				pictures.add(new PictureForSelection(file.getAbsolutePath(), false));
			}
		}

		// The context must be the MainActivity, whose flags track which dialog is open.
		final MainActivity mainActivity = (MainActivity) mContext;
		SelectPicturesDialog selectPicturesDialog = new SelectPicturesDialog(mContext, pictures, this);
		selectPicturesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissing the grid clears the current folder and the activity flags set after
				// show.
				mCurDirReviewed = null;
				mainActivity.isGridViewFileBrowserShown = false;
				mainActivity.SetIsSelectPicturesForAlbumShown(false);
			}
		});
		selectPicturesDialog.show();
		mainActivity.isGridViewFileBrowserShown = true;
		mainActivity.SetIsSelectPicturesForAlbumShown(true);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		((MainActivity) mContext).ResetIsFileBrowserShown();
	}

}
