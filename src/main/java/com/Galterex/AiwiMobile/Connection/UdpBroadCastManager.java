package com.Galterex.AiwiMobile.Connection;

import com.Galterex.Framework.Utility.Utility;

import java.io.UnsupportedEncodingException;

public class UdpBroadCastManager {

	/**
	 * Debug TAG
	 */
	protected String DEBUG_TAG = null;
    private int mBroadCastPort;
    private int mReceivePort;
    private String mDeviceName;
    private String mDeviceIp;
    
    /**
     * Limited broadcast address; packets go to mBroadCastPort on the local network.
     */
    public String mBroadCastTarget = "255.255.255.255";
    private UdpSocket mUdpClientSocket = null;
    private Thread mUdpServerThread = null;
    /**
     * check the mobile has network connection status
     */
    private boolean mIsNetworkAbilityFlag = false;
    private byte mConnectionState = 0x00;

    public UdpBroadCastManager(int broadcastPort,int receivePort){
    	this.DEBUG_TAG = "▉" + this.getClass().getSimpleName();
    	mBroadCastPort = broadcastPort;
    	mReceivePort = receivePort;
    }
    
    public void destory(){
    	// interrupt the thread
    	interruptUdpThread();
    }
       
    public void setNetworkAvailbleFlag(boolean flag){
    	mIsNetworkAbilityFlag = flag;
    }
    
    /**
     * Set current device name
     */
    public void setDeviceName(String deviceName)
    {
    	mDeviceName = deviceName;
    }
    
    public void setDeviceIp(String ipString){
    	mDeviceIp = ipString;
    }
    
    /**
     * Start sending broadcast message
     */
    public void startBroadcast(){
		if (mUdpClientSocket == null) {
			try {
				// Only stores the port; no socket is bound here.
				mUdpClientSocket = new UdpSocket(mBroadCastPort);
			} catch (Exception e1) {
				Utility.DebugLog(DEBUG_TAG,
						"Create udp socket failed, start broadcast failed.");
				e1.printStackTrace();
				return;
			}
		}

		// interrupt the thread to avoid have more thread at the same time
		interruptUdpThread();

		Utility.DebugLog(DEBUG_TAG, "Start broadcast.");
		// A thread is created only when this field is null; interruptUdpThread has just cleared it,
		// and a thread that exits clears it only while it is still its own.
		if (mUdpServerThread == null) {
			mUdpServerThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (!Thread.currentThread().isInterrupted()) {
						// While the network flag is false nothing is sent, but the loop keeps
						// polling once a second.
						if (mIsNetworkAbilityFlag) {
							// Fixed 128-byte packet; bytes after the name stay zero.
							byte[] msg = new byte[128];
							msg[0] = 0x7b;  // PROTOCOL_ID
							msg[1] = (byte)0xf0; // AIWI_PROTOCOL_ID - first byte
							msg[2] = (byte)0xe3; // AIWI_PROTOCOL_ID - second byte
							msg[3] = 0x3a; // AIWI_PROTOCOL_ID - third byte
							msg[4] = 0x02; // AIWI_PROTOCOL_MAJOR
							
							// port number as the two low bytes of the big-endian int
							byte[] portArray = Utility.intToByteArray(mReceivePort, true);
							// Receive port 8888 (0x22B8) gives msg[5] = 0x22 and msg[6] = 0xB8.
							msg[5] = portArray[2];
							msg[6] = portArray[3];
							
							// Read on every pass, so a setConnectionState change shows in the next
							// packet.
							msg[7] = mConnectionState; // connection state
							
							// add the device name
							byte[] aliasBytes;
							try {
								// A null name, or one over 120 UTF-8 bytes, throws here and that
								// round is skipped.
								aliasBytes = mDeviceName.getBytes("UTF-8");					
								for (int i = 0; i < aliasBytes.length; i++) {
									msg[8+i] = aliasBytes[i];
								}
								mUdpClientSocket.Send(msg, mBroadCastTarget,
										mBroadCastPort);
							} catch (UnsupportedEncodingException e) {								
								e.printStackTrace();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// restore the flag cleared by sleep so the loop ends
							Thread.currentThread().interrupt();
						}
					}

					// remove the thread when the looper is done
					if (mUdpServerThread == Thread.currentThread())
						mUdpServerThread = null;
					return;
				}
			});
			mUdpServerThread.setName("▉UdpBroadCastManager");
			mUdpServerThread.setDaemon(true);
			mUdpServerThread.start();
		}
    }
    
    public void stopBroadcast(){
    	// interrupt the thread
    	if (mUdpServerThread != null) {	
			mUdpServerThread.interrupt();
		}   	
    }
    
    /**
     * Set the connection state to udp broadcast message
     */
    public void setConnectionState(boolean isConnected){
    	mConnectionState = isConnected ? (byte)0x01 : (byte)0x00;
    }
    
    /**
     * Interrupt the udp broadcast thread
     */
    private void interruptUdpThread(){
    	if (mUdpServerThread != null) {
    		Utility.DebugLog(DEBUG_TAG, "Interrupt broadcast.");
            mUdpServerThread.interrupt();
            mUdpServerThread = null;
            Utility.DebugLog(DEBUG_TAG, "Broadcast interrupt completed.");
        }
    }
    
    public boolean isRunning(){
    	return mUdpServerThread != null && mUdpServerThread.isAlive();
    }
}
