package com.renbevia.android.shared;

import java.net.Socket;

/**
 * <p>An abstract representation of a TCP Client. The class can be extended into protocol specific client. <p/>
 */

public abstract class RenbeViaTCPClientBase 
{	

	protected Socket			socket;
	protected Thread 			clientThread;
	public String 				serverIP;
	public int 					serverPort;

	boolean keepRunning;
	
	public int GetServerPort() {
		return serverPort;
	}

	public void SetServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	
	public String GetServerIP() {
		return serverIP;
	}

	public void SetServerIP(String serverIP) {
		this.serverIP = serverIP;
	}


    public Socket GetSocket()
	{
		return socket;
	}
	
	public Thread GetClientThread()
	{
		return clientThread;
	}


	/**
	 * Synchronized like GetKeepRunning, so a flag cleared on one thread is seen by a loop polling
	 * it on another.
	 */
	public synchronized void SetKeepRunning (boolean isKeepRunning)
	{
		keepRunning = isKeepRunning;
	}

	public synchronized boolean GetKeepRunning()
	{
		return keepRunning;
	}
	

	
	public RenbeViaTCPClientBase()
	{
		 socket = null;
		 serverIP = "127.0.0.1";
		 serverPort = 50000;
	}

	public RenbeViaTCPClientBase(String serverIP, int serverPort)
	{
		this.serverIP = serverIP;
		this.serverPort = serverPort;
	}

	
	
}
