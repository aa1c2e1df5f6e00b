/*
 * Holds the per-command state shared by the builders: one JSONObject body, a command ID starting
 * at 5000, a status starting at 255, and sent and executed flags that callers set. Subclasses fill
 * the body through GetTextCommandAsJSON, which returns the stored object itself, so every put
 * lands in this command. Every text and binary builder is declared here as abstract.
 * PrepareStatusCommand stands apart: it builds a one-key reply in a new object and never touches
 * the stored body.
 */
package com.renbevia.android.shared;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class RenbeViaCommandWrapperBase {
		
	/**
	 * Both flags start false and, being private, change only through SetSent and SetIsExecuted.
	 */
	private boolean isSent = false;
	private boolean isExecuted = false;
	/**
	 * A command keeps 5000 when its builder never calls SetCommandID, as with a fresh object after
	 * CreateUpdateCommandJSONBody.
	 */
	private int commandID = 5000;
	/**
	 * Starts at 255 and changes only through SetCommandStatus; the subclass copy constructor
	 * carries it across.
	 */
	private int commandStatus = 255;
	
	//contains the text command when the objects constructor has been called
	private JSONObject jsonToSend = new JSONObject();

	/**
	 * Returns the stored object rather than a copy, so puts made through the result change this
	 * command's body.
	 */
	public JSONObject GetTextCommandAsJSON() {
		return jsonToSend;
	}

	/**
	 * Produces the same text as PrepareTextCommand in the subclass, but without the two trailing
	 * newlines.
	 */
	public String GetTextCommandAsString() {
		return jsonToSend.toString();
	}

	public boolean IsSent() {
		return isSent;
	}
	
	public void SetSent(boolean sentStatus) {
		this.isSent = sentStatus;
	}
	
	public boolean IsExecuted() {
		return isExecuted;
	}
	
	public void SetIsExecuted(boolean executedStatus) {
		this.isExecuted = executedStatus;
	}
	
	public int GetCommandID() {
		return commandID;
	}
	
	public void SetCommandID(int id) {
		commandID = id;
	}
	
	public int GetCommandStatus() {
		return commandStatus;
	}

	public void SetCommandStatus(int status) {
		commandStatus = status;
	}
	
	/**
	 * Builds a fresh object, so the stored body is left untouched. The status is written as a
	 * string, so status 2 yields {"Status":"2"} followed by two newlines. A JSONException is only
	 * printed, and the method still returns whatever the object holds.
	 */
	public String PrepareStatusCommand(int status) {
		
		JSONObject statusObj = new JSONObject();
		
        try {
			statusObj.put("Status", ""+status);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		return statusObj.toString() + "\n\n";
	}
	
	/**
	 * In the subclass shown, the text builders return 0 on success, -1 on rejected input and -2 on
	 * a failed put. The binary builders return a frame, or null for a zero length.
	 */
	abstract public int CreateSignInCommandJSONBody(String userID, String userMail, String userPwd, String pnToken);
	abstract public int CreateSignOutCommandJSONBody();
	abstract public int CreateDiscoveryInfoCommandJSONBody(String userID, String name, String version);
	abstract public int CreateCredentialsCommandJSONBody(String userID, String userName, String userMail, String userPwd, String userNewPwd);
	abstract public int CreateShowStartCommandJSONBody(String userID);
	abstract public int CreateShowStopCommandJSONBody(String userID);
	abstract public int CreateAccessGrantedCommandJSONBody(String userID, String friendID);
	abstract public int CreateAccessDeniedCommandJSONBody(String userID);
	abstract public int CreateAccess2CommandJSONBody(String command, String action, String userID, String host, String url);
	abstract public int CreateDisplayCommandJSONBody(int buff, String userID);
	abstract public int CreateWatchStartCommandJSONBody(String userID, String friendID);
	abstract public int CreateWatchStopCommandJSONBody(String userID, String friendID);
	abstract public int CreateUpdateCommandJSONBody(int buff, String userID);
	abstract public int CreateGeoLocationCommandJSONBody(String userID, double longitude, double latitude);
	abstract public int CreateDeleteCommandJSONBody(String userID, String friendID);
	abstract public int CreateBlockCommandJSONBody(String userID, String friendID);
	abstract public int CreateUnblockCommandJSONBody(String userID, String friendID);
	abstract public int CreateAllowWatchCommandJSONBody(String userID, String friendID);
	abstract public int CreateDisallowWatchCommandJSONBody(String userID, String friendID);
	abstract public int CreateInviteCommandJSONBody(String userID, String friendID, String friendName);
	abstract public int CreateAcceptCommandJSONBody(String userID, String tempID, String friendID, String friendName);
	abstract public int CreateFriendInfoCommandJSONBody(String friendID, String friendName, int blocked, int status, String host, String imgURL);
	abstract public int CreateChatCommandJSONBody(String userID, String message);
	abstract public int CreateRequestCommandJSONBody(String screenName);
	abstract public int CreateNodestatCommandJSONBody();
	abstract public int CreateUnregisterCommandJSONBody();
	abstract public int CreateListAllCommandJSONBody(String userID);
	abstract public int CreateSetFriendNameCommandJSONBody(String userID, String friendID, String friendName);
	abstract public int CreateNotifyCommandJSONBody(String userID, String friendID, String tempID, String friendName, String message);
	abstract public int CreateRegisterWatcherCommandJSONBody(String userID, String friendID, String dirName);
	abstract public int CreateRegisterWatcherChannelCommandJSONBody(String tempID, String dirName);
	abstract public int CreateGetBufferCommandJSONBody(String userID, String friendID, int buff);
	abstract public int CreateNumberOfPicturesCommandJSONBody(String dirID);
	abstract public int CreatePictureCommandJSONBody(String dirID, int buffNbr);
	abstract public int CreateAvailableChannelsCommandJSONBody();
	abstract public String PrepareTextCommand();
	abstract public byte[] CreateNewPicBinaryCommand(int fileLength, byte buffNum);
	abstract public byte[] CreatePicNextChunkBinaryCommand(int chunkSize, int offset, byte[] dataBytes);
	abstract public byte[] CreateKeepAliveBinaryCommand();
}
