/*
 * Sends byte arrays as single UDP datagrams, opening a new DatagramSocket for each send and
 * closing it afterwards. The host and port given to the constructors serve only the one-argument
 * Send, and close only sets a flag, after which the InetAddress overload, where the other
 * overloads end, sends nothing and raises no error.
 */
package com.Galterex.AiwiMobile.Connection;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSocket {

	private InetAddress mHost;
	private boolean mIsSocketClosedFlag = false;
	
	private int mPort = -1;
	
	public UdpSocket() throws Exception{
	
	}
	
	public UdpSocket(int port) throws Exception{
		this();
		mPort = port;
	}
	
	public UdpSocket(String host,int port) throws Exception{
		this(port);
		mHost = InetAddress.getByName(host);
	}
	
	public void Send(byte[] buffer) throws Exception
	{
		// A port of -1 means no port was given, as with the no-argument constructor.
		if (mPort == -1) {
			throw new Exception("socket port is not initialized");
		}
		
		if (mHost == null) {
			throw new Exception("host is not initialized");
		}
		
		Send(buffer,mHost,mPort);
	}
	
	public void Send(byte[] buffer,String host,int port) throws Exception
	{
		Send(buffer,InetAddress.getByName(host),port);		
	}
	
	public void Send(byte[] buffer,InetAddress host,int port) throws Exception
	{
		if (!mIsSocketClosedFlag) {
			DatagramPacket dp = new DatagramPacket(buffer,buffer.length,host,port);			
			DatagramSocket socket = new DatagramSocket();
			socket.send(dp);
			socket.close();			
		}
	}
	
	public void close(){
		mIsSocketClosedFlag = true;
	}
}
