/*
 * A participant built either from explicit arguments or from a server friend JSON object; the
 * fields themselves live in ParticipantBase.
 */
package com.renbevia.android.shared;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class Participant extends ParticipantBase
{
	/**
	 * Leaves every field at its default, with avatar set to null explicitly.
	 */
	public Participant()
	{
		avatar = null;
	}

	public Participant(String userId, String userPwd, String userName, String deviceName, String deviceId, int blocked, int status,
					   String host, String url, Bitmap avatar, long appearedOn, RenbeViaTCPClient client, int userType)
	{
		this.userId = userId;
		this.userPwd = userPwd;
		this.userName = userName;
		this.deviceName = deviceName;				
		this.deviceId = deviceId;
		this.blocked = blocked;
		this.status = status;
		this.host = host;
		this.url = url;
		this.avatar = avatar;
		this.appearedOn = appearedOn;
		this.participantClient = client;
		this.userType = userType;
	}


	/**
	 * Reads the keys in order. If one is missing or has the wrong type, the JSONException is
	 * printed, fields read before it keep their values and the rest stay at their defaults.
	 * Avatar, appearedOn and the TCP client are never taken from JSON.
	 */
	public Participant(JSONObject friendInfo)
	{
		try
		{
			userId = friendInfo.getString("UserID");
			userPwd = friendInfo.getString("UserPassword");
			userName = friendInfo.getString("ScreenName");
			deviceName = friendInfo.getString("DeviceName");				
			deviceId = friendInfo.getString("DeviceID");
			blocked = friendInfo.getInt("Blocked");
			status = friendInfo.getInt("Status");
			host = friendInfo.getString("Host");
			url = friendInfo.getString("URL");
			userType = friendInfo.getInt("Type");
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
	}

}
