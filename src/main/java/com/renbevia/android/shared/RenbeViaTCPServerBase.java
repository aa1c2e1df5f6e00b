/*
 * Holds the state a TCP server subclass builds on: the Android context it was given, the listening
 * port, the server socket and thread that subclasses assign, and a run flag. The flag is read and
 * written under the object's lock, so another thread can stop a serving loop. The one-argument
 * constructor leaves the port at zero.
 */
package com.renbevia.android.shared;

import android.content.Context;

import java.net.ServerSocket;

/**
 * <p>Base class. Abstract class that must be extended to get the full functionality.</p>
 *  
 */

public abstract class RenbeViaTCPServerBase
{	

	ServerSocket 				serverSocket;
	Thread 						serverThread;
	int 						serverPort;

	boolean 					keepRunning;
    Context 					callerContext;
    
	public ServerSocket GetServerSocket()
	{
		return serverSocket;
	}

	public Thread GetServerThread()
	{
		return serverThread;
	}

    public int GetServerPort() {
		return serverPort;
	}

	public void SetServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

    
	public synchronized void SetKeepRunning (boolean isKeepRunning)
	{
		keepRunning = isKeepRunning;
	}
	
	public synchronized boolean GetKeepRunning()
	{
		return keepRunning;
	}
	

	public RenbeViaTCPServerBase(Context callerContext) 
	{		
		serverSocket = null ;
		serverThread = null;	
		this.callerContext = callerContext;
	}
	
	public RenbeViaTCPServerBase(Context callerContext, int serverPort)
	{
		this.callerContext = callerContext;
		this.serverPort = serverPort;
	}

	

}
