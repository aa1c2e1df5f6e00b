/*
 * Holds a message text and whether it is placed on the left, set only through the constructor.
 */
package com.renbevia.android.ui;

public class MessageClass {
	
	private String stringMessage;
	private boolean messagePositionLeft;
	
	public String GetStringMessage()
	{
		return stringMessage;
	}
	
	public boolean GetMessagePositionLeft()
	{
		return messagePositionLeft;
	}
	
	public MessageClass(String message, boolean positionLeft)
	{
		stringMessage = message;
		messagePositionLeft = positionLeft;
	}

}
