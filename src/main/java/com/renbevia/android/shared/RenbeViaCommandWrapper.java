/*
 * Fills the inherited JSON body with the keys for one request and records a numeric command ID, or
 * builds the raw byte frames used for picture data and keep-alives. Each text builder checks some
 * of its arguments, writes a fixed "Command" value and its fields into the single JSONObject
 * returned by GetTextCommandAsJSON, and usually then calls SetCommandID. PrepareTextCommand later
 * serializes that object. Every builder writes to the same object, so calling two builders on one
 * instance merges their keys, which means one wrapper should hold one command. Binary frames start
 * with a type byte: 0x01 for a picture header carrying the total length, 0x02 for a chunk of data
 * and 0x03 for a keep-alive.
 */
package com.renbevia.android.shared;

import java.nio.ByteBuffer;

import org.json.JSONException;

/**
 * Builds RenbeVia protocol messages, either as JSON text bodies or as binary picture and
 * keep-alive frames. Builders return 0 on success, -1 on rejected input and -2 when a JSON put
 * fails.
 */
public class RenbeViaCommandWrapper extends RenbeViaCommandWrapperBase {
	
	/**
	 * Only the password is checked. A null or empty userID or userEmail is written as given, and a
	 * null pnToken becomes the text "Android:null" through string concatenation. The ID 5002 is
	 * set only after every put has succeeded, so on -1 or -2 the command ID keeps its earlier
	 * value, while any keys written before a failing put stay in the body.
	 */
	public int CreateSignInCommandJSONBody(String userID, String userEmail, String userPwd, String pnToken) {
		
		if(userPwd == null || userPwd.equalsIgnoreCase("")) return -1;
		else
			try {
				// Each put writes into the shared body, and a key already present from an earlier
				// build on this object is overwritten.
				GetTextCommandAsJSON().put("Command", "SignIn");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("UserEmail", userEmail);
				GetTextCommandAsJSON().put("UserPassword", userPwd);
				GetTextCommandAsJSON().put("PNToken", "Android:" + pnToken);		
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
			
		SetCommandID(5002);
		
		return 0;
	}
	
	public int CreateSignOutCommandJSONBody() {
		
		try {
			GetTextCommandAsJSON().put("Command", "SignOut");
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5003);
		
		return 0;
	}
	
	
	/**
	 * Sets no command ID, so GetCommandID keeps reporting whatever was there before, which is 5000
	 * on a fresh object.
	 */
	public int CreateDiscoveryInfoCommandJSONBody(String userID, String serviceName, String version) {
		
		if(userID == null || userID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "DiscoveryInfo");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("Name", serviceName);
				GetTextCommandAsJSON().put("Version", version);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		return 0;
	}

	/**
	 * userID, userPwd and newUserPwd must all be non-empty. userName and userEmail are not checked
	 * and are written as given under ScreenName and UserEmail.
	 */
	public int CreateCredentialsCommandJSONBody(String userID, String userName, String userEmail, String userPwd, String newUserPwd) {
		
		if(userID == null || userID.equalsIgnoreCase("") || userPwd == null || userPwd.equalsIgnoreCase("") || newUserPwd == null || newUserPwd.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Credentials");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("ScreenName", userName);
				GetTextCommandAsJSON().put("UserEmail", userEmail);
				GetTextCommandAsJSON().put("UserPassword", userPwd);
				GetTextCommandAsJSON().put("NewPassword", newUserPwd);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5010);
		return 0;
	}
	
	/**
	 * ShowStart and ShowStop differ only in the Command value and in the IDs 5011 and 5012.
	 */
	public int CreateShowStartCommandJSONBody(String userID) {
		
		if(userID == null || userID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "ShowStart");
				GetTextCommandAsJSON().put("UserID", userID);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5011);
		return 0;
	}
	
	public int CreateShowStopCommandJSONBody(String userID) {
		
		if(userID == null || userID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "ShowStop");
				GetTextCommandAsJSON().put("UserID", userID);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5012);
		return 0;
	}
	
	/**
	 * Writes Command "Access" with Action "Granted" and, like the discovery body, leaves the
	 * command ID unchanged.
	 */
	public int CreateAccessGrantedCommandJSONBody(String userID, String friendID) {
		
		if(userID == null || userID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Access");
				GetTextCommandAsJSON().put("Action", "Granted");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("FriendID", friendID);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		return 0;
	}
	
	public int CreateAccessDeniedCommandJSONBody(String userID) {
		return 0;
	}
	
	public int CreateAccess2CommandJSONBody(String command, String action, String userID, String host, String url) {
		return 0;
	}

	/**
	 * Buffer is stored as a JSON number here, so buff 3 serializes as "Buffer":3.
	 * CreateUpdateCommandJSONBody stores the same value as the string "3".
	 */
	public int CreateDisplayCommandJSONBody(int buff, String userID) {
		
		if(userID == null || userID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Display");
				GetTextCommandAsJSON().put("Buffer", buff);
				GetTextCommandAsJSON().put("UserID", userID);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5013);
		return 0;
	}

	/**
	 * WatchStart and WatchStop take the same two required IDs and differ only in the Command value
	 * and in the IDs 5014 and 5015.
	 */
	public int CreateWatchStartCommandJSONBody(String userID, String friendID) {
		
		if(userID == null || userID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "WatchStart");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("FriendID", friendID);	
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5014);
		return 0;
	}

	public int CreateWatchStopCommandJSONBody(String userID, String friendID) {
		
		if(userID == null || userID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "WatchStop");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("FriendID", friendID);	
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5015);
		return 0;
	}

	/**
	 * Collects the result in err instead of returning early and never calls SetCommandID, so the
	 * ID stays as it was. Buffer is written as text, so buff 3 becomes "Buffer":"3".
	 */
	public int CreateUpdateCommandJSONBody(int buff, String userID) {
		
		int err;
		
		if(userID == null || userID.equalsIgnoreCase("")) err = -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Update");
				GetTextCommandAsJSON().put("Buffer",	"" + buff);
				GetTextCommandAsJSON().put("UserID",	userID);
				
				err = 0;
				
			} catch (JSONException e) {
				e.printStackTrace();
				err = -2;
			}
		
		return err;
	}

	/**
	 * org.json rejects NaN and infinite doubles with a JSONException. In that case this method
	 * returns -2 after Command and UserID have already been written.
	 */
	public int CreateGeoLocationCommandJSONBody(String userID, double longitude, double latitude) {
		
		if(userID == null || userID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "GeoLocation");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("Longitude", longitude);
				GetTextCommandAsJSON().put("Latitude", latitude);
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5021);
		return 0;
	}

	/**
	 * This builder and the next four share one shape: two IDs that must be non-empty, differing
	 * only in the Command value and in the ID (5009, 5006, 5007, 5019, 5020).
	 */
	public int CreateDeleteCommandJSONBody(String userID, String friendID) {
		
		if(userID == null || userID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Delete");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("FriendID", friendID);	
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5009);
		return 0;
	}

	public int CreateBlockCommandJSONBody(String userID, String friendID) {
		
		if(userID == null || userID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Block");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("FriendID", friendID);	
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5006);
		return 0;
	}

	public int CreateUnblockCommandJSONBody(String userID, String friendID) {
		
		if(userID == null || userID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Unblock");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("FriendID", friendID);	
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5007);
		return 0;
	}

	public int CreateAllowWatchCommandJSONBody(String userID, String friendID) {
		
		if(userID == null || userID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "AllowWatch");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("FriendID", friendID);	
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5019);
		return 0;
	}

	public int CreateDisallowWatchCommandJSONBody(String userID, String friendID) {
		
		if(userID == null || userID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "DisallowWatch");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("FriendID", friendID);	
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5020);
		return 0;
	}

	/**
	 * friendID is sent under the key TempFriendID rather than FriendID, and all three strings must
	 * be non-empty.
	 */
	public int CreateInviteCommandJSONBody(String userID, String friendID, String friendName) {
		
		if(userID == null || userID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("") || friendName == null || friendName.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Invite");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("TempFriendID", friendID);
				GetTextCommandAsJSON().put("FriendName", friendName);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5004);
		return 0;
	}

	/**
	 * friendName is not validated, while userID, tempID and friendID must all be non-empty.
	 */
	public int CreateAcceptCommandJSONBody(String userID, String tempID, String friendID, String friendName) {
		
		if(userID == null || userID.equalsIgnoreCase("") || tempID == null || tempID.equalsIgnoreCase("") || friendID == null || friendID.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Accept");
				GetTextCommandAsJSON().put("UserID", userID);
				GetTextCommandAsJSON().put("TempID", tempID);
				GetTextCommandAsJSON().put("FriendID", friendID);
				GetTextCommandAsJSON().put("FriendName", friendName);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5005);
		return 0;
	}

	/**
	 * Writes friend details with no Command key, no argument checks and no ID change. Blocked and
	 * Status are converted to strings, so blocked 1 and status 0 serialize as "1" and "0".
	 */
	public int CreateFriendInfoCommandJSONBody(String friendID, String friendName, int blocked, int status, String host, String imgURL) {
		
		int err;
		
		try {
			GetTextCommandAsJSON().put("FriendID", friendID);
			GetTextCommandAsJSON().put("FriendName", friendName);
			GetTextCommandAsJSON().put("Blocked", "" + blocked);
			GetTextCommandAsJSON().put("Status", "" + status);
			GetTextCommandAsJSON().put("Host", host);
			GetTextCommandAsJSON().put("URL", imgURL);
			
			err = 0;
			
		} catch (JSONException e) {
			e.printStackTrace();
			err = -2;
		}
		
		return err;
	}

	/**
	 * Both userID and message must be non-empty, and Action is always "Request".
	 */
	public int CreateChatCommandJSONBody(String userID, String message) {
		
		if(userID == null || userID.equalsIgnoreCase("") || message == null || message.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "Chat");
				GetTextCommandAsJSON().put("Action", "Request");
				GetTextCommandAsJSON().put("UserID", userID);				
				GetTextCommandAsJSON().put("Message", message);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5017);
		return 0;
	}

	/**
	 * Takes no user ID; a non-empty screenName is its only input.
	 */
	public int CreateRequestCommandJSONBody(String screenName) {
		
		if(screenName == null || screenName.equalsIgnoreCase("")) return -1;
		else
			try {
				GetTextCommandAsJSON().put("Command", "SignRequest");
				GetTextCommandAsJSON().put("ScreenName", screenName);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return -2;
			}
		
		SetCommandID(5001);
		return 0;
	}

	public int CreateNodestatCommandJSONBody() {
		try {
			GetTextCommandAsJSON().put("Command", "Nodestat");
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5027);
		return 0;
	}

	public int CreateUnregisterCommandJSONBody() {
		
		try {
			GetTextCommandAsJSON().put("Command", "Unregister");
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5022);
		return 0;
	}

	/**
	 * Each builder from here through CreateAvailableChannelsCommandJSONBody skips argument checks
	 * and returns only 0 or -2, so null or empty IDs pass straight into the body.
	 */
	public int CreateListAllCommandJSONBody(String userID) {
		
		try {
			GetTextCommandAsJSON().put("Command", "ListAll");
			GetTextCommandAsJSON().put("UserID", userID);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5018);
		return 0;
	}

	public int CreateSetFriendNameCommandJSONBody(String userID, String friendID, String friendName) {
		
		try {
			GetTextCommandAsJSON().put("Command", "SetFriendName");
			GetTextCommandAsJSON().put("UserID", userID);
			GetTextCommandAsJSON().put("FriendID", friendID);
			GetTextCommandAsJSON().put("FriendName", friendName);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5008);
		return 0;
	}

	public int CreateNotifyCommandJSONBody(String userID, String friendID, String tempID, String friendName, String message) {
		
		try {
			GetTextCommandAsJSON().put("Command", "Notify");
			GetTextCommandAsJSON().put("UserID", userID);
			GetTextCommandAsJSON().put("FriendID", friendID);
			// TempID is the one optional key: it is written only for a non-null, non-empty tempID.
			// An empty friendName or message is still sent as an empty string.
			if(tempID != null && (! tempID.isEmpty()))
				GetTextCommandAsJSON().put("TempID", tempID);
			GetTextCommandAsJSON().put("FriendName", friendName);
			GetTextCommandAsJSON().put("Message", message);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5016);
		return 0;
	}

	public int CreateRegisterWatcherCommandJSONBody(String userID, String friendID, String dirName) {
		
		try {
			GetTextCommandAsJSON().put("Command", "RegisterWatcher");
			GetTextCommandAsJSON().put("UserID", userID);
			GetTextCommandAsJSON().put("FriendID", friendID);
			GetTextCommandAsJSON().put("FriendDir", dirName);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5024);
		return 0;
	}

	/**
	 * Uses the same command name "RegisterWatcher" and ID 5024 as
	 * CreateRegisterWatcherCommandJSONBody, but identifies the caller by TempID instead of by
	 * UserID and FriendID.
	 */
	public int CreateRegisterWatcherChannelCommandJSONBody(String tempID, String dirName) {
		
		try {
			GetTextCommandAsJSON().put("Command", "RegisterWatcher");
			GetTextCommandAsJSON().put("TempID", tempID);
			GetTextCommandAsJSON().put("FriendDir", dirName);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5024);
		return 0;
	}

	/**
	 * Buffer goes in as a JSON number, as in the Display body.
	 */
	public int CreateGetBufferCommandJSONBody(String userID, String friendID, int buff) {
		
		try {
			GetTextCommandAsJSON().put("Command", "GetBuffer");
			GetTextCommandAsJSON().put("UserID", userID);
			GetTextCommandAsJSON().put("FriendID", friendID);
			GetTextCommandAsJSON().put("Buffer", buff);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5025);
		return 0;
	}

	public int CreateNumberOfPicturesCommandJSONBody(String dirName) {
	    
		try {
			GetTextCommandAsJSON().put("Command", "GetNumPictures");
			GetTextCommandAsJSON().put("FriendDir", dirName);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5029);
        return 0;
	}

	/**
	 * buffNbr is stored as a JSON number under Buffer, together with the directory name.
	 */
	public int CreatePictureCommandJSONBody(String dirName, int buffNbr) {
		
		try {
			GetTextCommandAsJSON().put("Command", "GetPicture");
			GetTextCommandAsJSON().put("FriendDir", dirName);
			GetTextCommandAsJSON().put("Buffer", buffNbr);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5030);
        return 0;
	}

	public int CreateAvailableChannelsCommandJSONBody() {
		
		try {
			GetTextCommandAsJSON().put("Command", "GetAvailableChannels");
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		
		SetCommandID(5030);
        return 0;
	}

	/**
	 * Serializes the current body and appends two newline characters, the same framing
	 * PrepareStatusCommand adds. Call it only after a builder has filled the body, since an
	 * untouched object yields {} followed by the newlines.
	 */
	public String PrepareTextCommand() {
		return GetTextCommandAsJSON().toString() + "\n\n";
	}

	/**
	 * Builds a 6-byte header: byte 0 is the type 0x01, bytes 1 to 4 hold fileLength and byte 5
	 * carries buffNum. A zero length returns null and leaves the command ID unchanged.
	 */
	public byte[] CreateNewPicBinaryCommand(int fileLength, byte buffNum) {
		
		if(fileLength == 0) return null;
		byte[] newPicBinCommand = new byte[6];
		
		// Divide integer in 4 bytes - big endian byte order:
		byte[] b = ByteBuffer.allocate(4).putInt(fileLength).array();
	
		// The loop below copies b in reverse, so the length goes out least significant byte first.
		// For example, fileLength 300 is 0x0000012C, b is {00,00,01,2C}, and bytes 1 to 4 become
		// 2C 01 00 00.
		newPicBinCommand[0] = 0x01;
		//fill up byte stream with picture length (4 byte)
		for(int i = 3; i >= 0; i--)
			newPicBinCommand[i + 1] = b[3 - i];
		
		newPicBinCommand[5] = buffNum;
		
		SetCommandID(5023);
		
		return newPicBinCommand;
	}

	/**
	 * Produces a frame of chunkSize + 5 bytes: type 0x02, the chunk length in the same reversed
	 * byte order as the picture header, then chunkSize bytes copied from dataBytes starting at
	 * offset. For chunkSize 4 and offset 8, the result is 9 bytes with dataBytes[8..11] at
	 * positions 5 to 8. offset + chunkSize must not exceed dataBytes.length, or the copy throws
	 * ArrayIndexOutOfBoundsException. A zero chunkSize returns null.
	 */
	public byte[] CreatePicNextChunkBinaryCommand(int chunkSize, int offset, byte[] dataBytes) {
		
		if(chunkSize == 0) return null;
		byte[] picNextChunkBinCommand = new byte[chunkSize + 5];
		
		// Divide integer into 4 bytes - big endian byte order:
		byte[] b = ByteBuffer.allocate(4).putInt(chunkSize).array();
	
		picNextChunkBinCommand[0] = 0x02;
		
		//fill up byte stream with chunk length (4 byte)
		for(int i = 3; i >= 0; i--)
			picNextChunkBinCommand[i + 1] = b[3 - i];
		
		// append chunk of specified length to byte stream
		for(int i = 0; i < chunkSize; i++)
			picNextChunkBinCommand[i + 5] = dataBytes[i + offset];
		
		// Chunk frames use the same ID 5023 as the picture header frame.
		SetCommandID(5023);
	    
		return picNextChunkBinCommand;
	}

	/**
	 * A single 0x03 byte with no length field; unlike the picture frames, it leaves the command ID
	 * unchanged.
	 */
	public byte[] CreateKeepAliveBinaryCommand() {
		
		byte[] keepAliveBinCmd = new byte[1];
	    
		keepAliveBinCmd[0] = 0x03;
		
		return keepAliveBinCmd;
	}

	public RenbeViaCommandWrapper(){
		//default constructor
	}
	
	// copy constructor
	public RenbeViaCommandWrapper(RenbeViaCommandWrapper other) {
		// Copies only the four status fields. The new object keeps its own fresh, empty JSON body,
		// so a builder must run again before PrepareTextCommand gives anything but {}.
		super();
		
		// take over base attributes
		SetCommandID(other.GetCommandID());
		SetIsExecuted(other.IsExecuted());
		SetSent(other.IsSent());
		SetCommandStatus(other.GetCommandStatus());
	}
}
