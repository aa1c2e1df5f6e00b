/*
 * Keeps the app's settings in fields and keeps the photo album list as one JSON string of the form
 * {"Albums":[{"AlbumName":..., "Images":[{"path":...}]}]}. updateAllAlbums, insertNewAlbum and
 * deleteAlbum each parse that string, rebuild the array and write it back through SaveSettings.
 * Those methods expect Camera at index 0 and, when an SD card was detected, SD Card Camera at
 * index 1. Separately, the image URIs held in the image loader's memory cache are saved, and later
 * preloaded, on background threads that poll until the loader is initialized.
 */
package com.renbevia.android.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.renbevia.android.MainActivity;
import com.renbevia.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app's persisted settings in memory and mirrors them to the "RenbeViaPrefs" shared
 * preferences. The constructor loads every key and then builds or refreshes the album list, so
 * creating an instance scans device storage. Many flags are stored as ints where 0 means off or
 * not done and 1 means on or done.
 */
public class AppPreferences {
	/**
	 * Set only by checkIfSdCardIsAvailable, and only ever to true, so once a card is seen the flag
	 * stays set for the life of this instance.
	 */
	private boolean isSdCardAvailable;
	/**
	 * Also decides whether the SD Card Camera album is built, refreshed and counted when positions
	 * are chosen in insertNewAlbum, so it must agree with the layout already saved in albums.
	 */
	private boolean isSDCardDCIMAvailable = false;

	private String localUserId;
	private String localUserName;
	private String localUserPassword;
	private String localUserPhone;
	private String localUserMail;
	private String localDeviceId;
	private String localDeviceName;
	private String localAlbums;
	private String watchingFromId;
	private String svcddRedirectedAddress;
	private String googleRegistrationID;
	private String googleReferrer;
	/**
	 * The whole album list as JSON text, persisted under "albums_list"; an empty string means no
	 * albums have been built yet, and loadImages treats that as the signal to create the defaults.
	 */
	private String albums;
	/**
	 * Written by the CachedKeysWriter thread and by SetLastMemoryCachedImages on the caller's
	 * thread, with no synchronization between them.
	 */
	private String lastCachedInMemoryImages = "";
	private String pendingUsers;
	private String defaultClusterURL;
	/**
	 * Read by addStillCreatedAlbums as ";"-separated entries, each a title followed by
	 * ","-separated image paths.
	 */
	private String localAlbumsAndPictures = "";

	private float longitude;
	private float latitude;

	private int svcddRedirectedPort;
	private int shouldDisplayGeoUsers;
	private int shouldProcessAddFriendRequest;
	private int isReconnectDialogDisplayed;
	private int isAirplaneDialogDisplayed;
	private int defaultUserAvailable;
	private int clusterId;
	private int isDontShowTipAnymoreChecked;
	
	private int alwaysYesWhenSendingSMS;
	private int createdDefaultAlbums;
	private int areAllOldAlbumsAddedToNewAlbumString;
	
	private long movedInShowMode;

	private String blockedGeoUsersList;
	private String notificationsList;

	private Context callerContext;
	private ArrayList<String> cameraImages;
	private ArrayList<String> sdCardCameraImages;
	private ArrayList<String> artImages;
	private ArrayList<String> natureImages;
	/**
	 * Holds the array from the last parse done by updateAllAlbums, deleteAlbum or insertNewAlbum;
	 * each of them replaces it before use, so it carries no state between calls.
	 */
	private JSONArray jsonArrayAlbums;

	/**
	 * Requires a context that can open shared preferences; SetLastMemoryCachedImages later casts
	 * it to MainActivity.
	 */
	public AppPreferences(Context context) {
		callerContext = context;
		LoadSettings();
	}

	public boolean GetIsSDCardDCIMAvailable() {
		return isSDCardDCIMAvailable;
	}

	public void SetSDCardDCIMAvailable(boolean isSDCardDCIMAvailable) {
		this.isSDCardDCIMAvailable = isSDCardDCIMAvailable;
	}

	public int GetCreatedDefaultAlbums() {
		return createdDefaultAlbums;
	}

	public void SetCreatedDefaultAlbums(int i) {
		createdDefaultAlbums = i;
	}

	public int GetAreAllOldAlbumsAddedToNewAlbumString() {
		return areAllOldAlbumsAddedToNewAlbumString;
	}

	public void SetAreAllOldAlbumsAddedToNewAlbumString(int i) {
		areAllOldAlbumsAddedToNewAlbumString = i;
	}
	
	public boolean GetIsSDCardAvailable() {
		return isSdCardAvailable;
	}
	
	public void SetCameraImagesList(ArrayList<String> list) {
		cameraImages = list;
	}
	
	public ArrayList<String> GetCameraImagesList() {
		return cameraImages;
	}

	public void SetSdCardCameraImagesList(ArrayList<String> sdCardlist) {
		sdCardCameraImages = sdCardlist;
	}
	
	public ArrayList<String> GetSDCardCameraImagesList() {
		return sdCardCameraImages;
	}
	
	public void SetArtSampleList(ArrayList<String> defaultArt) {
		artImages = defaultArt;
	}
	
	public ArrayList<String> GetArtSampleList() {
		return artImages;
	}

	public void SetNatureSampleList(ArrayList<String> defaultNature) {
		natureImages = defaultNature;
	}
	
	public ArrayList<String> GetNatureSampleList() {
		return natureImages;
	}

	public void SetLocalUserID(String user_id) {
		localUserId = user_id;
	}

	public String GetLocalUserID() {
		return localUserId;
	}

	public void SetLocalUserName(String user_name) {
		localUserName = user_name;
	}

	public String GetLocalUserName() {
		return localUserName;
	}

	public void SetLocalUserPass(String user_pass) {
		localUserPassword = user_pass;
	}

	public String GetLocalUserPass() {
		return localUserPassword;
	}

	public void SetLocalUserPhone(String user_phone) {
		localUserPhone = user_phone;
	}

	public String GetLocalUserPhone() {
		return localUserPhone;
	}

	public void SetLocalUserMail(String user_mail) {
		localUserMail = user_mail;
	}

	public String GetLocalUserMail() {
		return localUserMail;
	}

	public void SetLocalDeviceID(String device_id) {
		localDeviceId = device_id;
	}

	public String GetLocalDeviceID() {
		return localDeviceId;
	}

	public void SetLocalDeviceName(String device_name) {
		localDeviceName = device_name;
	}

	public String GetLocalDeviceName() {
		return localDeviceName;
	}

	public void SetLocalDeviceAlbums(String albums) {
		localAlbums = albums;
	}

	public String GetWatchFromIDValue() {
		return watchingFromId;
	}

	public void SetWatchFromIDValue(String id) {
		watchingFromId = id;
	}

	public void SetSVCDDAddress(String address) {
		svcddRedirectedAddress = address;
	}

	public String GetSVCDDAddress() {
		return svcddRedirectedAddress;
	}

	public void SetSVCDDPort(int port) {
		svcddRedirectedPort = port;
	}

	public int GetSVCDDPort() {
		return svcddRedirectedPort;
	}

	public void SetDisplayGeoUsers(int is_geo_on) {
		shouldDisplayGeoUsers = is_geo_on;
	}

	public int GetDisplayGeoUsers() {
		return shouldDisplayGeoUsers;
	}

	public int GetFriendRequestProcessedForSession() {
		return shouldProcessAddFriendRequest;
	}

	public void SetFriendRequestProcessedForSession(int is_proc) {
		shouldProcessAddFriendRequest = is_proc;
	}

	public void SetBlockedGeoUsersList(String blocked_geo_users) {
		blockedGeoUsersList = blocked_geo_users;
	}

	public String GetBlockedGeoUsersList() {
		return blockedGeoUsersList;
	}

	public int IsReconnectDialogDisplayed() {
		return isReconnectDialogDisplayed;
	}

	public void SetReconnectDialogDisplayed(int is_reconnect) {
		isReconnectDialogDisplayed = is_reconnect;
	}

	public int IsAirplaneDialogDisplayed() {
		return isAirplaneDialogDisplayed;
	}

	public void SetAirplaneDialogDisplayed(int is_airplane) {
		isAirplaneDialogDisplayed = is_airplane;
	}

	public void SetLongitude(float lon) {
		longitude = lon;
	}

	public float GetLongitude() {
		return longitude;
	}

	public void SetLatitude(float lat) {
		latitude = lat;
	}

	public float GetLatitude() {
		return latitude;
	}

	public void SetClusterID(int id) {
		clusterId = id;
	}

	public int GetClusterID() {
		return clusterId;
	}
	
	public void SetGoogleReferrer(String ref) {
		googleReferrer = ref;
	}
	
	public String GetGoogleReferrer() {
		return googleReferrer;
	}
	
	public String GetPendingUsers() {
		return pendingUsers;
	}

	public void SetPendingUsers(String pending) {
		pendingUsers = pending;
	}
	
	public void SetDefaultClusterURL(String url) {
		defaultClusterURL = url;
	}
	
	public String GetDefaultClusterURL() {
		return defaultClusterURL;
	}
	
	public int GetIsDontShowTipAnymoreChecked() {
		return isDontShowTipAnymoreChecked;
	}

	public void SetIsDontShowTipAnymoreChecked(int i) {
		isDontShowTipAnymoreChecked = i;
	}
	
	public void SetNotificationsId(String ids) {
		notificationsList = ids;
	}
	
	public String GetNotificationId() {
		return notificationsList;
	}
	
	public int GetAlwaysYesWhenSendingSMS() {
		return alwaysYesWhenSendingSMS;
	}

	public void SetAlwaysYesWhenSendingSMS(int i) {
		alwaysYesWhenSendingSMS = i;
	}
	
	public void SetAlbums(String lstAlbums) {
		albums = lstAlbums;
	}
	
	public String GetAlbums() {
		return this.albums;
	}
	
	public String GetLocalAlbumsAndPictures() {
		return this.localAlbumsAndPictures;
	}

	/**
	 * Builds the default albums only on a first run, when the saved list is empty and the
	 * default_albums flag is 0. Every other case, including a non-empty list, goes to
	 * updateAllAlbums.
	 */
	public void loadImages() {
		if ((this.albums != null && this.albums.length() == 0) && (this.GetCreatedDefaultAlbums() == 0)) {
			this.collectPictures();
			this.createDefaultAlbums();
			// Older album entries are merged in once, after the defaults exist, because
			// insertNewAlbum parses albums and needs the Camera and sample albums already in place
			// to pick its slot.
			if (this.localAlbumsAndPictures != null && this.localAlbumsAndPictures.length() != 0) {
				if (this.GetAreAllOldAlbumsAddedToNewAlbumString() == 0) {
					this.addStillCreatedAlbums();
					this.SetAreAllOldAlbumsAddedToNewAlbumString(1);
				}
			}
			// Both flags are set before the single SaveSettings call, so the next start skips this
			// branch and refreshes instead.
			this.SetCreatedDefaultAlbums(1);
			this.SaveSettings();
		}
		else {
			this.updateAllAlbums();
		}
	}
	
	/**
	 * Parses localAlbumsAndPictures and inserts each album except the two sample albums, which
	 * createDefaultAlbums already made. For example "Trip,/a.jpg,/b.jpg;Art Samples,art_001.jpg"
	 * inserts Trip with two paths and skips Art Samples. An entry with only a title gives an album
	 * with no images.
	 */
	public void addStillCreatedAlbums() {
		if (this.localAlbumsAndPictures != null && this.localAlbumsAndPictures.length() != 0) {
			String[] splitter = this.localAlbumsAndPictures.split(";");
			for (String spl : splitter) {
				ArrayList<String> parseImages = new ArrayList<String>();
				String[] albumSet = spl.split(",");
				String title = albumSet[0];
				for (int i = 1; i < albumSet.length; i++) {
					parseImages.add(albumSet[i]);
				}
				if (!title.equals("Art Samples") && !title.equals("Nature Samples")) {
					// Each insert goes to the same slot (1, or 2 with an SD card), so later
					// entries end up before earlier ones: inserting A then B gives [Camera, B, A,
					// Art Samples, Nature Samples].
					this.insertNewAlbum(title, parseImages);
				}
			}			
		}
	}

	/**
	 * Lists image files in the public DCIM/Camera folder, newest first, into cameraImages. When
	 * DCIM is missing, Camera stays null and the list is empty. When DCIM exists but Camera does
	 * not, listFiles returns null, which also gives an empty list.
	 */
	public void setCameraImages() {
		File dir = null;
		File Camera = null;
		String pathDCIM = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				.getAbsolutePath();
		dir = new File(pathDCIM);
		if (dir.exists()) {
			Camera = new File(pathDCIM + "/Camera");
			if (Camera.exists()) {
				pathDCIM = pathDCIM + "/Camera";
			}
		}
		File fileList[] = (Camera != null) ? Camera.listFiles() : null;

		ArrayList<File> fileSorted = new ArrayList<File>();
		for (int i = 0; fileList != null && i < fileList.length; i++) {
			fileSorted.add(fileList[i]);
		}
		// Ascending by last-modified time, then reversed, so index 0 is the most recent file.
		Collections.sort(fileSorted, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return new Date(f1.lastModified()).compareTo(new Date(f2
						.lastModified()));
			}
		});
		Collections.reverse(fileSorted);

		cameraImages = new ArrayList<String>();

		if (fileSorted != null) {
			for (File file : fileSorted) {
				// The suffix check is case-sensitive, so a file named IMG_1.JPG is skipped.
				if (!file.getName().endsWith(".jpg")
						&& !file.getName().endsWith(".jpeg")
						&& !file.getName().endsWith(".bmp")
						&& !file.getName().endsWith(".png")) {
					continue;
				}
				cameraImages.add(file.getAbsolutePath());
			}
		}
	}

	/**
	 * Rescans the camera folders and rewrites the saved albums in place. Slot 0 always becomes a
	 * fresh Camera album. Every other album keeps its position but drops any image path that
	 * CheckIfPictureExists rejects. Only the first pair of fields depends on a new scan; user
	 * albums are only pruned, never given new images.
	 */
	public void updateAllAlbums() {

		//MAIN CAMERA IMAGES
		setCameraImages();
		JSONArray imagesArrayCamera = new JSONArray();
		for (int i = 0; i < cameraImages.size(); i++) {
			JSONObject pathObject = new JSONObject();
			try {
				pathObject.put("path", cameraImages.get(i));
				imagesArrayCamera.put(pathObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		JSONObject newElementCamera = new JSONObject();
		try {
			newElementCamera.put("AlbumName", "Camera");
			newElementCamera.put("Images", imagesArrayCamera);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		//SD CARD CAMERA IMAGES
		JSONArray imagesArraySdCardCamera = new JSONArray();
		JSONObject newElementSdCamera = new JSONObject();
		// Scanned only when both SD flags are set; otherwise newElementSdCamera stays an empty
		// object and is never placed.
		if (isSdCardAvailable && isSDCardDCIMAvailable) {
			
			setSDCardCameraImages();
			for (int i = 0; i < sdCardCameraImages.size(); i++) {
				JSONObject pathObjectSd = new JSONObject();
				try {
					pathObjectSd.put("path", sdCardCameraImages.get(i));
					imagesArraySdCardCamera.put(pathObjectSd);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			try {
				newElementSdCamera.put("AlbumName", "SD Card Camera");
				newElementSdCamera.put("Images", imagesArraySdCardCamera);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		// These slots match the order createDefaultAlbums() writes: Camera at 0, then SD Card
		// Camera at 1 when the card was present then. On each refresh those slots are replaced
		// with a fresh scan, and every other album keeps its position.
		int position = 0;
		int positionSd = 1;

		try {
			// An empty albums string fails to parse here, and the JSONException is only printed,
			// so nothing is changed or saved.
			JSONObject jsonRootObject = new JSONObject(this.GetAlbums());

			this.jsonArrayAlbums = jsonRootObject.optJSONArray("Albums");
			JSONArray newArrayFromNewImages = new JSONArray();
			if (isSdCardAvailable  && isSDCardDCIMAvailable) {
				
				for ( int j =0; j < jsonArrayAlbums.length(); j++) {
					if (j == position) {
						newArrayFromNewImages.put(j, newElementCamera);
					}
					else if (j == positionSd && "SD Card Camera".equals(jsonArrayAlbums.getJSONObject(j).optString("AlbumName"))) {
						newArrayFromNewImages.put(j, newElementSdCamera);
					}
					else {
						JSONObject object = jsonArrayAlbums.getJSONObject(j);
						String name = object.getString("AlbumName");
						JSONArray paths = object.getJSONArray("Images");
						
						JSONArray pathsEdited = new JSONArray();
						for (int k = 0; k < paths.length(); k++) {
							JSONObject pathObject = paths.getJSONObject(k);
							String imagePath = pathObject.optString("path");
							
							// Sample asset names such as art_001.jpg are not absolute paths, so
							// they always pass and the sample albums stay whole.
							if (this.CheckIfPictureExists(imagePath)) {
								pathsEdited.put(pathObject);
							}
						}
						
						// This modifies the parsed object in place before putting it into the new
						// array, which is safe because the parsed tree is discarded after
						// toString.
						object.put("Images", pathsEdited);
						newArrayFromNewImages.put(j, object);
					}
				}
				jsonRootObject.put("Albums", newArrayFromNewImages);
				this.albums = jsonRootObject.toString();	
				this.SaveSettings();
				
			}
			else {
				
				// Without an SD card, every slot but 0 is pruned, including any SD Card Camera
				// album saved while a card was present.
				for ( int j =0; j < jsonArrayAlbums.length(); j++) {
					if (j == position) {
						newArrayFromNewImages.put(j, newElementCamera);
					}
					else {
						JSONObject object = jsonArrayAlbums.getJSONObject(j);
						String name = object.getString("AlbumName");
						JSONArray paths = object.getJSONArray("Images");
						
						JSONArray pathsEdited = new JSONArray();
						for (int k = 0; k < paths.length(); k++) {
							JSONObject pathObject = paths.getJSONObject(k);
							String imagePath = pathObject.optString("path");
							
							if (this.CheckIfPictureExists(imagePath)) {
								pathsEdited.put(pathObject);
							}
						}						
						object.put("Images", pathsEdited);
						newArrayFromNewImages.put(j, object);
					}
				}
				jsonRootObject.put("Albums", newArrayFromNewImages);
				this.albums = jsonRootObject.toString();	
				this.SaveSettings();
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}


	}

	/**
	 * Looks under /storage for the first entry whose lowercased name holds both "ext" and "sd"
	 * (for example "extSdCard"). That sets isSdCardAvailable. The DCIM flag is set only when
	 * File.length reports a non-zero size for that folder. The scan stops at the first match.
	 */
	public void checkIfSdCardIsAvailable() {
		//FIND THE SD CARD
		String name = "/storage";
		File f = new File(name);
		String[] dirs = f.list();
		for (int i = 0;i < dirs.length; i++) {
			String ignorecaseString = dirs[i].toLowerCase();
			if (ignorecaseString.contains("ext") && ignorecaseString.contains("sd")) {
				File extSdCard = new File(name + "/" + dirs[i]);
				this.isSdCardAvailable = true;
				System.out.println("SD Card folder size: " + extSdCard.length());
				if (extSdCard.length() != 0) {
					this.isSDCardDCIMAvailable = true;
				}
				break;
			}
		}
	}

	/**
	 * Finds the SD card folder by the same name test as checkIfSdCardIsAvailable, then looks for a
	 * child named dcim in any case. It then fills sdCardCameraImages from its Camera folder,
	 * newest first, with the same extension filter as setCameraImages. The list is reset first, so
	 * it is empty whenever no card, DCIM folder or picture is found.
	 */
	public void setSDCardCameraImages() {
		this.sdCardCameraImages = new ArrayList<String>();

		//FIND THE SD CARD
		File sdCard = null;
		String name = "/storage";
		File f = new File(name);
		String[] dirs = f.list();
		for (int i = 0;i < dirs.length; i++) {
			String ignorecaseString = dirs[i].toLowerCase();
			if (ignorecaseString.contains("ext") && ignorecaseString.contains("sd")) {
				sdCard = new File(name + "/" + dirs[i]);
				break;
			}
		}

		File dcim = null;
		// A zero reported length is treated like an empty folder and skips the DCIM search.
		if (sdCard != null && sdCard.isDirectory() && sdCard.length() != 0) {
			if (sdCard.list().length > 0) {
				String[] children = sdCard.list();
				for(int i = 0; i < children.length; i++) {
					if (children[i].equalsIgnoreCase("dcim")) {
						dcim = new File(children[i]);
						break;
					}
				}
			}
		}
		else {
			System.out.println("The folder is empty");
		}

		if (dcim != null) {
			File camera = new File(sdCard.getAbsolutePath() + dcim.getAbsolutePath() + "/Camera");
			File[] pictures = camera.listFiles();
			// listFiles returns null when the Camera folder does not exist, which leaves the list
			// empty.
			if (pictures != null && pictures.length != 0) {
				ArrayList<File> fileSorted = new ArrayList<File>();
				for (int i = 0; i < pictures.length; i++) {
					fileSorted.add(pictures[i]);
				}
				Collections.sort(fileSorted, new Comparator<File>() {
					public int compare(File f1, File f2) {
						return new Date(f1.lastModified()).compareTo(new Date(f2
								.lastModified()));
					}
				});
				Collections.reverse(fileSorted);

				if (fileSorted != null) {
					for (File file : fileSorted) {
						if (!file.getName().endsWith(".jpg")
								&& !file.getName().endsWith(".jpeg")
								&& !file.getName().endsWith(".bmp")
								&& !file.getName().endsWith(".png")) {
							continue;
						}
						this.sdCardCameraImages.add(file.getAbsolutePath());
					}
				}
			}
		}


	}

	/**
	 * The entries are plain file names, not absolute paths, which is why CheckIfPictureExists
	 * never drops them.
	 */
	public void setArtSampleImages() {
		artImages = new ArrayList<String>();
		artImages.add("art_001.jpg");
		artImages.add("art_002.jpg");
		artImages.add("art_003.jpg");
		artImages.add("art_004.jpg");
		artImages.add("art_005.jpg");
		artImages.add("art_006.jpg");
		artImages.add("art_007.jpg");
		artImages.add("art_008.jpg");
		artImages.add("art_009.jpg");
		artImages.add("art_010.jpg");
	}

	public void setNatureSampleImages() {
		natureImages = new ArrayList<String>();
		natureImages.add("nature_001.jpg");
		natureImages.add("nature_002.jpg");
		natureImages.add("nature_003.jpg");
		natureImages.add("nature_004.jpg");
		natureImages.add("nature_005.jpg");
		natureImages.add("nature_006.jpg");
		natureImages.add("nature_007.jpg");
		natureImages.add("nature_008.jpg");
		natureImages.add("nature_009.jpg");
		natureImages.add("nature_010.jpg");
	}
	
	/**
	 * Fills every list that createDefaultAlbums reads, so it must run first; otherwise
	 * cameraImages, artImages or natureImages could be null there.
	 */
	public void collectPictures() {
		
		//GET THE CAMERA IMAGES FOR THE ANDROID FROM THE LOCAL
		setCameraImages();
		
		//GET THE CAMERA IMAGES FROM THE SDCARD
		if (isSdCardAvailable && isSDCardDCIMAvailable) {
			setSDCardCameraImages();			
		}
		
		//SETTING THE ART SAMPLE IMAGES
		setArtSampleImages();
		
		//SETTING THE NATURESAMPLE IMAGES
		setNatureSampleImages();
	}

	/**
	 * Builds albums as Camera, then SD Card Camera when both SD flags are set, then Art Samples
	 * and Nature Samples. That fixes the index layout that updateAllAlbums and insertNewAlbum rely
	 * on. It does not save; loadImages calls SaveSettings afterwards.
	 */
	public void createDefaultAlbums() {
		
		JSONObject rootObject = new JSONObject();
		JSONArray rootArray = new JSONArray();
		
		try {
			
			//CAMERA STAFF
			JSONArray paths = new JSONArray();
			for (int i = 0; i < this.cameraImages.size(); i++) {
				JSONObject path = new JSONObject();
				path.put("path", this.cameraImages.get(i).toString());
				paths.put(path);
			}
			JSONObject albumCamera = new JSONObject();
			albumCamera.put("AlbumName", "Camera");
			albumCamera.put("Images", paths);
			
			//SD CARD CAMERA
			JSONObject albumSdCardCamera = null;
			// The null check covers a card flagged after collectPictures ran, when
			// sdCardCameraImages was never filled.
			if (isSdCardAvailable && sdCardCameraImages != null && isSDCardDCIMAvailable) {
				JSONArray pathsSdCard = new JSONArray();
				for (int i = 0; i < this.sdCardCameraImages.size(); i++) {
					JSONObject pathSd = new JSONObject();
					pathSd.put("path", this.sdCardCameraImages.get(i).toString());
					pathsSdCard.put(pathSd);
				}
				albumSdCardCamera = new JSONObject();
				albumSdCardCamera.put("AlbumName", "SD Card Camera");
				albumSdCardCamera.put("Images", pathsSdCard);
			}
			
			//ART SAMPLES
			JSONArray artPaths = new JSONArray();
			for (int i = 0; i < this.artImages.size(); i++) {
				JSONObject pathArt = new JSONObject();
				pathArt.put("path", this.artImages.get(i).toString());
				artPaths.put(pathArt);
			}
			JSONObject albumArt = new JSONObject();
			albumArt.put("AlbumName", "Art Samples");
			albumArt.put("Images", artPaths);
			
			//NATURE SAMPLES
			JSONArray naturePaths = new JSONArray();
			for (int i = 0; i < this.natureImages.size(); i++) {
				JSONObject pathNature = new JSONObject();
				pathNature.put("path", this.natureImages.get(i).toString());
				naturePaths.put(pathNature);
			}
			JSONObject albumNature = new JSONObject();
			albumNature.put("AlbumName", "Nature Samples");
			albumNature.put("Images", naturePaths);		
			
			rootArray.put(albumCamera);
			// The SD album is added only under the same flags, so the SD Card Camera album can
			// only exist at index 1.
			if (isSdCardAvailable && isSDCardDCIMAvailable) {
				rootArray.put(albumSdCardCamera);
			}
			rootArray.put(albumArt);
			rootArray.put(albumNature);
			rootObject.put("Albums", rootArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a put fails partway, the exception is only printed and this stores whatever the root
		// object holds by then, possibly without an "Albums" key.
		this.albums = rootObject.toString();


	}
	
	public void showDefaultAlbums() {
	}
	
	public String GetLocalDeviceAlbums() {
		return localAlbums;
	}

	public void SetMovedInShowMode(long moved_in_show_mode) {
		movedInShowMode = moved_in_show_mode;
	}

	public long GetMovedInShowMode() {
		return movedInShowMode;
	}

	public void SetGoogleRegistrationId(String googleRegId) {
		googleRegistrationID = googleRegId;
	}

	public String GetGoogleRegistrationId() {
		return googleRegistrationID;
	}

	/**
	 * Records the saved URI list and starts a thread that polls every 100 ms until ImageLoader is
	 * initialized. It then requests each ";"-separated URI with a square center-crop preprocessor,
	 * so the thumbnails are in the memory and disk caches before they are shown. The returned
	 * bitmaps are discarded, because the listener is null.
	 */
	private void SetLastMemoryCachedImages(String imageReferences) {
		lastCachedInMemoryImages = imageReferences;

		final String paths = imageReferences;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (ImageLoader.getInstance() != null
							&& ImageLoader.getInstance().isInited()) {

						// Expects callerContext to be the MainActivity, since it needs the screen
						// width.
						int screenWidth = ((MainActivity) callerContext).GetScreenWidth();
						// Tile edge for a three-column grid with 20 px taken off; a 1080 px screen
						// gives (1080 - 20) / 3 = 353.
						final int width = (screenWidth - 20) / 3;

						DisplayImageOptions options = new DisplayImageOptions.Builder()
								.showImageOnLoading(R.drawable.android_thumb)
								.showImageForEmptyUri(R.drawable.ic_empty)
								.showImageOnFail(R.drawable.invalid_image)
								.cacheInMemory(true).cacheOnDisk(true)
								.considerExifParams(true)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.preProcessor(new BitmapProcessor() {

									@Override
									public Bitmap process(Bitmap bmp) {
										Bitmap centerCropBitmap = null;
										int bitmapWidth = bmp.getWidth();
										int bitmapHeight = bmp.getHeight();

										int middleOfWidth = bitmapWidth / 2;
										int middleOfHeight = bitmapHeight / 2;

										// When both sides reach the tile edge, it cuts a centered
										// width-by-width square. For a 1000x800 bitmap and width
										// 353 that starts at x = 500 - 176 = 324 and y = 400 - 176
										// = 224.
										if (bitmapWidth >= width
												&& bitmapHeight >= width) {
											centerCropBitmap = Bitmap
													.createBitmap(
															bmp,
															middleOfWidth
																	- (width / 2),
															middleOfHeight
																	- (width / 2),
															width, width);
										} else {
											// A smaller image is instead cut to a centered square
											// of its shorter side, so a 300x200 bitmap gives a
											// 200x200 square starting at x = 150 - 100 = 50, y =
											// 0.
											if (bitmapHeight <= bitmapWidth) {
												centerCropBitmap = Bitmap
														.createBitmap(
																bmp,
																bmp.getWidth()
																		/ 2
																		- bmp.getHeight()
																		/ 2,
																0,
																bmp.getHeight(),
																bmp.getHeight());
											} else {
												centerCropBitmap = Bitmap
														.createBitmap(
																bmp,
																0,
																bmp.getHeight()
																		/ 2
																		- bmp.getWidth()
																		/ 2,
																bmp.getWidth(),
																bmp.getWidth());
											}
										}

										return centerCropBitmap;
									}

								}).build();
						// String.split drops trailing empty parts, so the trailing ";" that
						// CachedKeysWriter writes adds no empty URI: "a;b;" gives two URIs.
						String[] urls = paths.split(";");
						for (String url : urls) {
							ImageLoader.getInstance().loadImage(url,
									options, null);
						}
						// Returning ends the polling loop after one round of requests; the thread
						// does not keep watching the loader.
						return;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		(new Thread(r)).start();
	}

	public int GetDefaultUserAvailable() {
		return defaultUserAvailable;
	}

	public void SetDefaultUserAvailable(int is_available) {
		defaultUserAvailable = is_available;
	}

	/**
	 * Removes every album whose name equals nameAlbum, including duplicates, and keeps the rest in
	 * order. It saves even when nothing matched. Deleting Camera or SD Card Camera shifts later
	 * albums into the slots that updateAllAlbums treats as the camera slots.
	 */
	public void deleteAlbum(String nameAlbum) {
		
		JSONArray newAlbumListArray = new JSONArray();
		
		try {
			JSONObject jsonRootObject = new JSONObject(this.albums);

			this.jsonArrayAlbums = jsonRootObject.optJSONArray("Albums");

			for (int i = 0; i < jsonArrayAlbums.length(); i++) {
				JSONObject subAlbumObject = jsonArrayAlbums.getJSONObject(i);
				String albumName = subAlbumObject.optString("AlbumName").toString();
				
				if (!albumName.equals(nameAlbum)) {
					newAlbumListArray.put(subAlbumObject);
				}
			}
			jsonRootObject.put("Albums", newAlbumListArray);
			this.albums = jsonRootObject.toString();
			this.SaveSettings();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
	}
	
	/**
	 * Only absolute paths (starting with "/") are checked on disk; any other string, such as a
	 * sample asset name or a URI, counts as present.
	 */
	public boolean CheckIfPictureExists(String pathToFile) {
		boolean found = true;
		if (pathToFile.startsWith("/")) {
			File file = new File(pathToFile);
			if (!file.exists()) {
				found = false;
			}
		}	
		return found;
	}
	
	/**
	 * Adds an album right after the camera albums: at index 2 when both SD flags are set,
	 * otherwise at index 1. With Math.min a short list still works: an empty list puts the new
	 * album at 0. Duplicate names are not checked, so inserting an existing name adds a second
	 * album.
	 */
	public void insertNewAlbum(String nameAlbum, ArrayList<String> images) {
		
		try {
			JSONObject jsonRootObject = new JSONObject(this.albums);
			this.jsonArrayAlbums = jsonRootObject.optJSONArray("Albums");
			
			JSONArray imagesArray = new JSONArray();
			
			for(int i = 0; i < images.size(); i++) {
				JSONObject pathObject = new JSONObject();
				
				try {
					pathObject.put("path", images.get(i));
					imagesArray.put(pathObject);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			JSONObject newElement = new JSONObject();
			newElement.put("AlbumName", nameAlbum);
			newElement.put("Images", imagesArray);			
			
			int i = 0;
			int position = 1;
			int positionSDCard = 2;
			
			if (isSdCardAvailable && isSDCardDCIMAvailable) {
				JSONArray newAlbumListArray = new JSONArray();
				
				// Copies the entries before the slot, puts the new album at the slot, then the
				// second loop copies the rest one index later. [Camera, SD Card Camera, Art
				// Samples, Nature Samples] becomes [Camera, SD Card Camera, New, Art Samples,
				// Nature Samples].
				for (int j = 0; j <= jsonArrayAlbums.length(); j++) {
					if (j == Math.min(positionSDCard, jsonArrayAlbums.length())) {
						newAlbumListArray.put(j, newElement);
						break;
					}
					newAlbumListArray.put(j, jsonArrayAlbums.get(j));				
				}

				for (i = positionSDCard; i < jsonArrayAlbums.length(); i++) {
					newAlbumListArray.put(i + 1,  jsonArrayAlbums.get(i));
				}

				jsonRootObject.put("Albums", newAlbumListArray);
				this.albums = jsonRootObject.toString();
				this.SaveSettings();
			}
			else {
				JSONArray newAlbumListArray = new JSONArray();
				
				for (int j = 0; j <= jsonArrayAlbums.length(); j++) {
					if (j == Math.min(position, jsonArrayAlbums.length())) {
						newAlbumListArray.put(j, newElement);
						break;
					}
					newAlbumListArray.put(j, jsonArrayAlbums.get(j));				
				}

				// The non-SD case does the same with the slot at 1, so [Camera, Art Samples,
				// Nature Samples] becomes [Camera, New, Art Samples, Nature Samples].
				for (i = position; i < jsonArrayAlbums.length(); i++) {
					newAlbumListArray.put(i + 1,  jsonArrayAlbums.get(i));
				}

				jsonRootObject.put("Albums", newAlbumListArray);
				this.albums = jsonRootObject.toString();	
				this.SaveSettings();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every stored key into the fields before the storage scan, because loadImages decides
	 * its path from albums_list and default_albums and both depend on the SD flags. Fields with no
	 * stored value get the defaults shown. The call reaches SaveSettings whenever the default
	 * albums are built or a refresh succeeds.
	 */
	private void LoadSettings() {
		SharedPreferences settings = callerContext.getSharedPreferences(
				"RenbeViaPrefs", Context.MODE_PRIVATE);

		SetLocalUserID(settings.getString("local_user_id", ""));

		SetLocalUserName(settings.getString("local_user_name", ""));

		SetLocalUserPass(settings.getString("local_user_pass", ""));

		SetLocalUserMail(settings.getString("local_user_mail", ""));

		SetLocalUserPhone(settings.getString("local_user_phone", ""));

		SetLocalDeviceID(settings.getString("local_device_id", ""));

		SetLocalDeviceName(settings.getString("local_device_name", ""));

		// Defaults to 1, so geo users are shown until turned off; default_user below also starts
		// at 1.
		SetDisplayGeoUsers(settings.getInt("display_geo", 1));

		SetBlockedGeoUsersList(settings.getString("blocked_geo", ""));
		
		SetPendingUsers(settings.getString("pending_users", "[]"));
		
		SetAreAllOldAlbumsAddedToNewAlbumString(settings.getInt("old_string",0));
		
		SetMovedInShowMode(settings.getLong("local_user_is_showing", 0));

		SetGoogleRegistrationId(settings.getString("google_reg_id", ""));
		
		SetWatchFromIDValue(settings.getString("shower_id", ""));
		
		SetSVCDDAddress(settings.getString("svcdd_address", ""));
		
		SetSVCDDPort(settings.getInt("svcdd_port", 0));
		
		SetDefaultUserAvailable(settings.getInt("default_user", 1));

		SetFriendRequestProcessedForSession(settings.getInt("add_friend", 0));
		
		SetReconnectDialogDisplayed(settings.getInt("reconnect_displayed", 0));
		
		SetAirplaneDialogDisplayed(settings.getInt("airplane_displayed", 0));
		
		// -200 lies outside any real longitude or latitude, so it cannot be mistaken for a stored
		// position.
		SetLongitude(settings.getFloat("loc_lon", -200));
		
		SetLatitude(settings.getFloat("loc_lat", -200));
		
		SetClusterID(settings.getInt("cluster_id", 0));
		
		SetGoogleReferrer(settings.getString("google_referrer", ""));
		
		SetDefaultClusterURL(settings.getString("default_cluster_url", ""));
		
		SetNotificationsId(settings.getString("notification_list", ""));
		
		SetAlwaysYesWhenSendingSMS(settings.getInt("always_yes", 0));
		
		SetCreatedDefaultAlbums(settings.getInt("default_albums", 0));
		
		SetAlbums(settings.getString("albums_list", ""));
		
		this.checkIfSdCardIsAvailable();
		this.loadImages();
	}

	/**
	 * Writes all persisted fields in one editor and returns the result of the synchronous commit,
	 * true when the write succeeded. memory_cached_images is not part of it; CachedKeysWriter
	 * writes that key on its own.
	 */
	public boolean SaveSettings() {
		SharedPreferences settings = callerContext.getSharedPreferences(
				"RenbeViaPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("local_user_id", GetLocalUserID());

		editor.putString("local_user_name", GetLocalUserName());

		editor.putString("local_user_pass", GetLocalUserPass());

		editor.putString("local_user_mail", GetLocalUserMail());

		editor.putString("local_user_phone", GetLocalUserPhone());

		editor.putString("local_device_id", GetLocalDeviceID());

		editor.putString("local_device_name", GetLocalDeviceName());

		editor.putString("local_device_albums", GetLocalDeviceAlbums());
		
		editor.putString("local_albums_and_pictures", GetLocalAlbumsAndPictures());

		editor.putLong("local_user_is_showing", GetMovedInShowMode());

		editor.putString("google_reg_id", GetGoogleRegistrationId());
		
		editor.putString("shower_id", GetWatchFromIDValue());
		
		editor.putString("svcdd_address", GetSVCDDAddress());
		
		editor.putInt("svcdd_port", GetSVCDDPort());
		
		editor.putInt("default_user", GetDefaultUserAvailable());

		editor.putInt("display_geo", GetDisplayGeoUsers());

		editor.putInt("add_friend", GetFriendRequestProcessedForSession());

		editor.putString("blocked_geo", GetBlockedGeoUsersList());
		
		editor.putInt("reconnect_displayed", IsReconnectDialogDisplayed());
		
		editor.putInt("airplane_displayed", IsAirplaneDialogDisplayed());
		
		editor.putFloat("loc_lon", GetLongitude());
		
		editor.putFloat("loc_lat", GetLatitude());
		
		editor.putInt("cluster_id", GetClusterID());
		
		editor.putString("google_referrer", GetGoogleReferrer());
		
		editor.putString("pending_users", GetPendingUsers());
		
		editor.putString("default_cluster_url", GetDefaultClusterURL());
		
		editor.putString("notification_list", GetNotificationId());
		
		editor.putInt("always_yes", GetAlwaysYesWhenSendingSMS());
		
		editor.putString("albums_list", GetAlbums());

		editor.putInt("default_albums", GetCreatedDefaultAlbums());
		
		editor.putInt("old_string", GetAreAllOldAlbumsAddedToNewAlbumString());

		return editor.commit();
	}

	/**
	 * Reads the URI list left by the last SaveMemoryCachedImages and hands it to
	 * SetLastMemoryCachedImages, which returns at once while the preloading runs on its own
	 * thread.
	 */
	public void LoadMemoryCachedImages() {
		SharedPreferences settings = callerContext.getSharedPreferences(
				"RenbeViaPrefs", Context.MODE_PRIVATE);

		SetLastMemoryCachedImages(settings.getString("memory_cached_images",
				""));
	}

	/**
	 * Returns at once; the cache keys are gathered and written on a new thread.
	 */
	public void SaveMemoryCachedImages() {
		(new Thread(new CachedKeysWriter())).start();
	}

	/**
	 * Waits in 100 ms steps until ImageLoader is initialized, then turns every memory cache key
	 * into its URI. It joins them with ";" and commits the result under memory_cached_images, the
	 * key that LoadMemoryCachedImages reads.
	 */
	private class CachedKeysWriter implements Runnable {

		@Override
		public void run() {
			System.currentTimeMillis();
			while (ImageLoader.getInstance() == null
					|| !ImageLoader.getInstance().isInited()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Collection<String> keys = ImageLoader.getInstance()
					.getMemoryCache().keys();
			// The field is reset and rebuilt here on this thread, so a reader on another thread
			// can see a partial list.
			lastCachedInMemoryImages = "";
			for (String key : keys) {
				// memory cache keys end with "_<size>"; keep only the image uri
				int whereCacheKeyStarts = key.lastIndexOf('_');
				lastCachedInMemoryImages = lastCachedInMemoryImages
						+ key.substring(0, whereCacheKeyStarts) + ";";
			}

			SharedPreferences settings = callerContext
					.getSharedPreferences("RenbeViaPrefs",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("memory_cached_images",
					lastCachedInMemoryImages);
			editor.commit();
		}

	}
}
