/*
 * Declares the contract for decoding server replies: friend and JSON extraction from text, one
 * status parser per command, and binary length, payload and buffer-number extraction from raw
 * bytes. RenbeViaCommandParser provides the implementation.
 */
package com.renbevia.android.shared;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RenbeViaCommandParserBase
{

	/**
	 * Declared as ParticipantBase so an implementation can return a subtype, as
	 * RenbeViaCommandParser does with Participant.
	 */
	public abstract ParticipantBase ExtractFriendInfo(JSONArray friendsList, int position);
	public abstract JSONObject ExtractJSONFromProtocol(String replyReceived);
	public abstract int ParseSignCommandServerResult(String serverReply);
	public abstract int ParseCredentialsCommandServerResult(String serverReply);
	public abstract int ParseShowCommandServerResult(String serverReply);
	public abstract int ParseDisplayCommandServerResult(String serverReply);
	public abstract int ParseWatchCommandServerResult(String serverReply);
	public abstract int ParseDeleteCommandServerResult(String serverReply);
	public abstract int ParseBlockCommandServerResult(String serverReply);
	public abstract int ParseInviteCommandServerResult(String serverReply);
	public abstract int ParseAcceptCommandServerResult(String serverReply);

	/**
	 * These four handle binary replies, taking either the text form or the raw bytes of the reply.
	 */
	public abstract String ExtractBinaryFromProtocol(String replyReceived);
	public abstract int ExtractBinaryDataLengthFromProtocol(byte[] replyReceived);
	public abstract byte[] ExtractBinaryDataFromProtocol(byte[] replyReceived, int payloadLength);
	public abstract byte ExtractBinaryBuffNumberDataFromProtocol(byte[] replyReceived);

}
