/*
 * Turns server replies into results. JSON replies become status codes, stored credentials or
 * Participant objects. Binary replies are split into a length, a payload and a trailing buffer
 * number at fixed byte offsets. Most per-command parsers reuse the credentials parser, which
 * returns the reply's Status. The sign-in parser stores the user id and password later read by
 * GetUserID and GetUserPwd.
 */
package com.renbevia.android.shared;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenbeViaCommandParser extends RenbeViaCommandParserBase
{
	/**
	 * Set by ParseSignCommandServerResult once the reply's Status is 0; null before that.
	 */
	protected String serverUserID;
	protected String serverUserPwd;

	public RenbeViaCommandParser()
	{
	}

	public String GetUserID()
	{
		return serverUserID;
	}

	public String GetUserPwd()
	{
		return serverUserPwd;
	}

	/**
	 * Writes val as four big-endian bytes, ByteBuffer's default order, from startPosition on; e.g.
	 * 258 becomes 00 00 01 02. The array needs room for four bytes there.
	 */
	private void AddIntToByteArray(byte[] bArray, int val, int startPosition)
	{
		byte[] commandBytes = ByteBuffer.allocate(4).putInt(val).array();
		for (int cnt=0; cnt<commandBytes.length; cnt++)
			bArray[startPosition+cnt] = commandBytes[cnt];
	}

	private int GetIntFromByteArray(byte[] bArray, int startPosition)
	{
		// Reads four bytes from startPosition as a big-endian int, the reverse of
		// AddIntToByteArray; fewer than four remaining bytes throw.
		ByteBuffer wrapped = ByteBuffer.wrap(bArray, startPosition, 4);
		return wrapped.getInt();	
	}

	@Override
	public Participant ExtractFriendInfo(JSONArray friendsList, int position)
	{
		Participant toRet = null;

		try
		{
			// A bad position or a non-object entry prints the error and yields null; missing keys
			// are handled by Participant's constructor.
			JSONObject currObject = friendsList.getJSONObject(position);

			toRet = new Participant(currObject);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		return toRet;
	}

	@Override
	public JSONObject ExtractJSONFromProtocol(String replyReceived)
	{
		JSONObject toRet = null;

		try
		{
			// Skips everything before the first "{". With no brace, indexOf gives -1, Math.max
			// turns it into 0 and the whole string is parsed. Example: "12{"a":1}" parses as
			// {"a":1}. Invalid JSON returns null.
			toRet = new JSONObject(replyReceived.substring(Math.max(0, replyReceived.indexOf("{"))));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return toRet;
	}

	@Override
	public int ParseSignCommandServerResult(String serverReply)
	{
		// Results: 0 for success, -1 when Status is non-zero, and -2 when the reply is not JSON or
		// lacks Status, UserID, UserPassword or FriendsInfo.
		int errorResult = -2;
		JSONObject retJSON = null;

		try
		{
			retJSON = new JSONObject(serverReply);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			return errorResult;
		}

		try
		{
			int replyStatus = retJSON.getInt("Status");
			if (replyStatus != 0)
				return -1;
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			return errorResult;
		}

		try
		{
			// The id and password stay stored even if FriendsInfo then fails and -2 is returned.
			serverUserID = retJSON.getString("UserID");
			serverUserPwd = retJSON.getString("UserPassword");

		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			return errorResult;
		}

		try
		{
			JSONArray friendsInfo = retJSON.getJSONArray("FriendsInfo");

			for (int cnt=0; cnt<friendsInfo.length(); cnt++)
			{
				@SuppressWarnings("unused")
				Participant currFriend = ExtractFriendInfo(friendsInfo, cnt);
			}

			return 0;
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		return errorResult;
	}

	@Override
	public int ParseCredentialsCommandServerResult(String serverReply)
	{
		// Returns the reply's Status unchanged, or -2 when the reply is not JSON or has no integer
		// Status.
		int toRet = -2;
		JSONObject retJSON = null;

		try
		{
			retJSON = new JSONObject(serverReply);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			return toRet;
		}

		try
		{
			toRet = retJSON.getInt("Status");
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			return toRet;
		}

		return toRet;
	}

	@Override
	public int ParseShowCommandServerResult(String serverReply)
	{
		// This and the other command parsers below use the credentials rule, so each returns the
		// Status value or -2.
		return ParseCredentialsCommandServerResult(serverReply);
	}

	@Override
	public int ParseDisplayCommandServerResult(String serverReply)
	{
		return ParseCredentialsCommandServerResult(serverReply);
	}

	@Override
	public int ParseWatchCommandServerResult(String serverReply)
	{
		return ParseCredentialsCommandServerResult(serverReply);
	}

	@Override
	public int ParseDeleteCommandServerResult(String serverReply)
	{
		return ParseCredentialsCommandServerResult(serverReply);
	}

	@Override
	public int ParseBlockCommandServerResult(String serverReply)
	{
		return ParseCredentialsCommandServerResult(serverReply);
	}

	@Override
	public int ParseInviteCommandServerResult(String serverReply)
	{
		return ParseCredentialsCommandServerResult(serverReply);
	}

	@Override
	public int ParseAcceptCommandServerResult(String serverReply)
	{
		return ParseCredentialsCommandServerResult(serverReply);
	}

	@Override
	public String ExtractBinaryFromProtocol(String replyReceived)
	{
		String toRet = null;
		
		// Replies starting with "255" lose those three characters; any other reply gives null.
		if (replyReceived.startsWith("255"))
		{
			toRet = replyReceived.substring(3);
		}
		
		return toRet;
	}

	@Override
	public int ExtractBinaryDataLengthFromProtocol(byte[] replyReceived)
	{
		// The payload length is the big-endian int in bytes 5 to 8, and the payload starts right
		// after, at byte 9.
		return GetIntFromByteArray(replyReceived, 5);
	}

	@Override
	public byte[] ExtractBinaryDataFromProtocol(byte[] replyReceived, int payloadLength)
	{
		byte[] toRet = new byte[payloadLength];
		
		// Copies payloadLength bytes starting at index 9, so the reply must hold at least 9 +
		// payloadLength bytes.
		for (int cnt=0; cnt<payloadLength; cnt++)
			toRet[cnt] = replyReceived[cnt+9];
		
		return toRet;
	}

	@Override
	public byte ExtractBinaryBuffNumberDataFromProtocol(byte[] replyReceived)
	{
		// The buffer number is the reply's last byte; an empty array throws.
		return replyReceived[replyReceived.length-1];
	}
}
