/*
 * Holds one participant's account, device, network and display data behind paired Get/Set
 * accessors; Participant extends it and ParticipantListBase stores such participants. Most setters
 * only assign, but SetClient also starts the client's thread. ToString renders the fields as text.
 */
package com.renbevia.android.shared;

import android.graphics.Bitmap;

public abstract class ParticipantBase
{
	protected String userId;
	protected String userPwd;
	protected String userName;
	protected String deviceName;
	protected String deviceId;
	/**
	 * blocked and status are plain ints as received, e.g. from the "Blocked" and "Status" keys
	 * read in Participant.
	 */
	protected int blocked;
	protected int status;
	protected String host;
	protected String url; // ipAddress : port
	
	protected Bitmap avatar;
	/**
	 * Set by the full Participant constructor or SetAppearedOn; the JSON constructor leaves it 0.
	 */
	protected long appearedOn;
	protected int userType;

	/**
	 * Null until a client is supplied through the full constructor or SetClient.
	 */
	protected RenbeViaTCPClient participantClient = null;

	public ParticipantBase()
	{
	}

	public void SetUserId(String userId)
	{
		this.userId = userId;
	}
	
	public String GetUserId()
	{
		return this.userId;
	}

	public void SetUserPwd(String userPwd)
	{
		this.userPwd = userPwd;
	}
	
	public String GetUserPwd()
	{
		return this.userPwd;
	}

	public void SetUserName(String userName)
	{
		this.userName = userName;
	}
	
	public String GetUserName()
	{
		return this.userName;
	}
	
	public void SetDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public String GetDeviceName()
	{
		return this.deviceName;
	}

	public void SetDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String GetDeviceId()
	{
		return this.deviceId;
	}

	public void SetBlockedStatus (int blocked)
	{
		this.blocked = blocked;
	}
	
	public int GetBlockedStatus() 
	{
		return this.blocked;
	}
	
	public void SetStatus(int status)
	{
		this.status = status;
	}

	public int GetStatus()
	{
		return this.status;
	}

	public void SetHost(String host)
	{
		this.host = host;
	}

	public String GetHost()
	{
		return this.host;
	}

	public void SetURL(String url)
	{
		this.url = url;
	}

	public String GetURL()
	{
		return this.url;
	}

	public Bitmap GetAvatar() 
	{
		return avatar;
	}
	
	public void SetAvatar(Bitmap avatar) 
	{
		this.avatar = avatar;
	}

	public long GetAppearedOn()
	{
		return this.appearedOn;
	}

	public void SetAppearedOn(long appearedOn)
	{
		this.appearedOn = appearedOn;
	}
	
	public RenbeViaTCPClient GetClient()
	{
		return this.participantClient; 
	}

	/**
	 * Stores the client and immediately calls StartThread on it, so the argument must not be null.
	 * The full Participant constructor stores a client without starting it.
	 */
	public void SetClient(RenbeViaTCPClient client)
	{
		this.participantClient = client;
		participantClient.StartThread();
	}

	public int GetUserType()
	{
		return this.userType;
	}

	public void SetUserType(int userType)
	{
		this.userType = userType;
	}

	/**
	 * Writes one "name: value" line per field, password included, and leaves out avatar,
	 * appearedOn and the client. The capital T means it does not override Object.toString, so it
	 * must be called by name.
	 */
	public String ToString()
	{
		return "userId: "+userId+"\n"+
				"userPwd: "+userPwd+"\n"+
				"userName: "+userName+"\n"+
				"deviceName: "+deviceName+"\n"+
				"deviceId: "+deviceId+"\n"+
				"blocked: "+blocked+"\n"+
				"status: "+status+"\n"+
				"host: "+host+"\n"+
				"url: "+url+"\n"+
				"type: "+userType+"\n";
	}
}
