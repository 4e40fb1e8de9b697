/*
 * Runs the device side of a link to one host at a time. A daemon thread waits for a network,
 * listens on a TCP port and advertises the device by UDP broadcast. It reads each message as a
 * 17-byte header plus a payload, builds a typed message object and routes it to a handler, and
 * most handlers update shared flags and call the registered delegate. Control replies go out over
 * TCP. Sensor, touch and motion data go out over UDP through the current activity's UI thread. A
 * second thread polls the local address every 100 ms and a timer rates link quality once a second.
 * The connect and disconnect callbacks block the reader thread on mLock until resumeHandleMessage
 * is called.
 */
package com.Galterex.AiwiMobile.Connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.Galterex.AiwiMobile.message.BaseMessage;
import com.Galterex.AiwiMobile.message.MessageAccelerometer;
import com.Galterex.AiwiMobile.message.MessageConfigureView;
import com.Galterex.AiwiMobile.message.MessageConnect;
import com.Galterex.AiwiMobile.message.MessageExtInfo;
import com.Galterex.AiwiMobile.message.MessageFrequency;
import com.Galterex.AiwiMobile.message.MessageKeyConfirm;
import com.Galterex.AiwiMobile.message.MessageKeyMap;
import com.Galterex.AiwiMobile.message.MessageKeyboard;
import com.Galterex.AiwiMobile.message.MessageMergeMotion;
import com.Galterex.AiwiMobile.message.MessageMergeMotionV2;
import com.Galterex.AiwiMobile.message.MessageMotion;
import com.Galterex.AiwiMobile.message.MessageMotionList;
import com.Galterex.AiwiMobile.message.MessageMotionListV2;
import com.Galterex.AiwiMobile.message.MessagePin;
import com.Galterex.AiwiMobile.message.MessageRemoveView;
import com.Galterex.AiwiMobile.message.MessageRequestView;
import com.Galterex.AiwiMobile.message.MessageReturnView;
import com.Galterex.AiwiMobile.message.MessageScreenResolution;
import com.Galterex.AiwiMobile.message.MessageSensitivity;
import com.Galterex.AiwiMobile.message.MessageSensorList;
import com.Galterex.AiwiMobile.message.MessageString;
import com.Galterex.AiwiMobile.message.MessageStringMode;
import com.Galterex.AiwiMobile.message.MessageSwitchView;
import com.Galterex.AiwiMobile.message.MessageTouch;
import com.Galterex.AiwiMobile.message.MessageUdid;
import com.Galterex.AiwiMobile.message.MessageUdpChangePort;
import com.Galterex.AiwiMobile.message.MessageUdpTcpCounter;
import com.Galterex.AiwiMobile.message.MessageVibration;
import com.Galterex.Framework.File.FileManager;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class MessageManager {
	
	/**
	 * Number of thresholds in mQualityLevels; the quality level computed in didCheckNetworkQuality
	 * ranges from 0 up to this value, 3.
	 */
	public final static int						MAX_QUALITY_LEVEL					= 3; 
	
	/**
	 * Created lazily by singleton() and cleared by destory(); setDelegate synchronizes on it, so
	 * it must be non-null when that runs.
	 */
	static MessageManager sharedInstance = null;
	
	protected String DEBUG_TAG = null;
	
	/**
	 * Set by handleMessageConfigureView: to 0 or 1 for the built-in views, or to a custom id when
	 * a cached copy of that view exists.
	 */
	private int mViewId = 0;
	/**
	 * Needed for the wifi receiver, the locks, file access in handleMessageConfigureView, and
	 * posting UDP sends to the UI thread.
	 */
	private Activity mCurrentActivity = null;
	private MessageDelegate mMessageDelegate = null;
	
	/**
	 * Stays null until setUdid runs, and sendUdid sends whatever is here right after a client
	 * connects.
	 */
	private char[]				mUdid								= null;
	
	private int					mBroadcastPort						= ProjectConfig.BROADCAST_PORT;
	private int					mTcpPort							= ProjectConfig.DEFAULT_TCP_PORT;
	/**
	 * The host can change this with a UDPCHANGEPORT message, and disconnectSocketClient resets it
	 * to the default.
	 */
	private int					mUdpPort							= ProjectConfig.DEFAULT_UDP_PORT;
	
	private Thread 				mServerSocketThread					= null;
	private ServerSocket 		mServerSocket 						= null;
	/**
	 * Replaced on every accepted client; disconnectSocketClient closes it and nulls both streams.
	 */
	private Socket 				mClientSocket 						= null;
	private InputStream			mClientSocketInputStream			= null;
	private OutputStream		mClientSocketOutputStream			= null;
	/**
	 * Gates sendUDPPackages. It becomes true once the client's streams are ready and is then
	 * overwritten by sendConnect with the PIN result.
	 */
	private boolean 			mIsSocketClientCreatedFlag			= false;
	/**
	 * Host name of the accepted client, used as the UDP destination.
	 */
	private String				mHostName							= null;
	private UdpBroadCastManager	mBroadCastManager					= null;
	/**
	 * Starts true and is set true again on each KEYCONFIRM; nothing in this class sets it false.
	 */
	private boolean				mIsReceiveKeyConfirmFlag			= true;
	
	private DisplayMetrics		mScreenResolution					= null;
	
	private UdpSocket			mUdpClientSocket					= null;
	
	private Thread 				mNetworkDetectThread				= null;
	/**
	 * Configure views whose resources were requested from the host, oldest first.
	 * handleMessageReturnView delivers and removes the head when the host answers.
	 */
	private ArrayList<MessageConfigureView> mConfigureViews 		= new ArrayList<MessageConfigureView>();
	private boolean 			mIsWifiEnabledFlag 					= false;
	private boolean 			mNetworkEnabledFlag 				= false;
	private short 				mPinCode							= 0;
	
	// Determinate the selected ViewId had any further message (Button, etc...)
	private boolean				mIsNeedRequestView 					= false;
	/**
	 * Cleared when a view request is sent and set once a RETURNVIEW has delivered a queued view.
	 */
	private boolean				mIsReturnViewFlag 					= false;
	
	// End request view and receive MessageMergeMotion, will set this value to true.
	private boolean				mIsEnableMergeMotionFlag			= false;
	/**
	 * Tells which merge list sendMotion feeds: false after MERGE_MOTION, true after
	 * MERGE_MOTION_V2.
	 */
	private boolean				mIsMergeMotionV2Flag				= false;
	
	private BaseMessage.MotionType mMergeMotionType 				= BaseMessage.MotionType.MOTION_TYPE_ACC;
	
	/**
	 * Motion batches that sendMotion fills and sends as one UDP packet. They stay null until the
	 * host sends a merge message, and replacement happens under the monitor of this.
	 */
	private MessageMotionList	mMotionList							= null;
	private MessageMotionListV2	mMotionListV2						= null;
	
	private BroadcastReceiver 	mBroadcastReceiver 					= null;
	private WifiManager.WifiLock mWifiLock 							= null;
	private PowerManager.WakeLock mWakeLock 						= null;
	
	/**
	 * Read before each accept; while false the accept loop takes no client. Read timeouts set it
	 * false, and it is public so callers can set it back.
	 */
	public boolean mIsEnableConnection = true;
	
	/**
	 * Only stored and reported here; no code in this class acts on it.
	 */
	private boolean				mIsNeedTerminationFlag				= false;
	
	/**
	 * Serializes disconnectSocketClient and handleMessagePin. It is also the monitor those methods
	 * wait on until resumeHandleMessage notifies.
	 */
	private Object 				mLock 								= new Object(); 
	/**
	 * Starts true so a disconnect before any client has connected does nothing. It is set false
	 * after each accept, so only the first disconnect per client does work.
	 */
	private boolean				mIsClientSocketDisconnect			= true;
	
	/**
	 * Refreshed after every successful read; the quality timer measures the silence since this
	 * time.
	 */
	private long				mLastReceivePackageTimestamp;
	private Timer				mNetworkQualityTimer;
	
	/**
	 * Silence thresholds in milliseconds, filled in startCheckNetworkQuality; gaps at or above
	 * each one raise the level.
	 */
	private float[]				mQualityLevels 						= new float[MAX_QUALITY_LEVEL];
	private int					mCurrentQualityLevel				= 0;
	/**
	 * Counts consecutive one-second checks with a gap under the first threshold; at 5 the level
	 * returns to 0.
	 */
	private int					mReceiveQualityCounter;
	
	/**
	 * Last accelerometer values from sendAccelerometer or setSensorAcc. They are sent again after
	 * a PIN match and after every CONNECT.
	 */
	private double[]			mSensors 							= new double[]{0, 0, 0};
	
	/**
	 * The tag uses the runtime class, so a subclass logs under its own name.
	 */
	public MessageManager(){
		DEBUG_TAG							= "▉" + this.getClass().getSimpleName();
	}
	
	private void Log(String logMessage){
		Utility.DebugLog(DEBUG_TAG, logMessage);
	}
	
	/**
	 * Lazy creation inside a static synchronized method, so concurrent first calls share one
	 * instance.
	 */
	public static synchronized MessageManager singleton() {
		if (sharedInstance == null) {
			sharedInstance = new MessageManager();
		}
		return sharedInstance;
	}
	
	/**
	 * Tears down the shared instance. The wifi and wake locks come from setActiveActivity, so that
	 * must have run with a non-null activity first. Passing true to disconnectSocketClient skips
	 * the delegate callback and its wait on mLock, so teardown cannot stall there.
	 * stopNetworkDetectListener blocks until the detect thread has exited. Clearing sharedInstance
	 * makes the next singleton() call build a new manager.
	 */
	public void destory(){
		mWifiLock.release();
		mWakeLock.release();
		
		Log("8 disconnectSocketClient.");
		disconnectSocketClient(true);
		
		stopServerSocket();
		stopUdpClientSocket();
		stopNetworkDetectListener();
		mConfigureViews.clear();
		mConfigureViews = null;
	
		if(mBroadCastManager != null){
			mBroadCastManager.stopBroadcast();
			mBroadCastManager.destory();
			mBroadCastManager = null;
		}
		sharedInstance = null;
	}
	
	public void setTermination(boolean isTermination){
		mIsNeedTerminationFlag = isTermination;
	}
	
	public boolean isNeedTermination(){
		return mIsNeedTerminationFlag;
	}
	
	public int getActiveViewId(){
		return mViewId;
	}
	
	public void setPinCode(short pincode){
		mPinCode = pincode;
	}
	
	/**
	 * Moves the wifi-state receiver from the previous activity to the new one. Passing the same
	 * activity again skips this step. With a non-null activity it then holds a full wifi lock and
	 * a partial wake lock.
	 */
	public void setActiveActivity(Activity activity){
		if(mCurrentActivity != activity){
			if(mCurrentActivity != null)
				unregisterWifiStateChangeActionReceiver(mCurrentActivity, mBroadcastReceiver);
			mCurrentActivity = activity;
			if(mCurrentActivity != null)
				mBroadcastReceiver = registerWifiStateChangeActionReceiver(mCurrentActivity);
		}
		
		if(activity != null){
			// The locks are created once, from the first non-null activity, and reused for every
			// later activity.
			if(mWifiLock == null){
				WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
				mWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Aiwi-WifiLock");	
			}
			if(!mWifiLock.isHeld()){
				// With reference counting off, the single release in destory frees the lock
				// however many times acquire ran. The isHeld check also skips acquire when the
				// lock is already held.
				mWifiLock.setReferenceCounted(false);
				mWifiLock.acquire();
			}
			if(mWakeLock == null){
				PowerManager power = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
				mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Aiwi-WakeLock");	
			}
			if(!mWakeLock.isHeld()){
				mWakeLock.setReferenceCounted(false);
				mWakeLock.acquire();
			}
		}
	}
	
	/**
	 * Acts only when the given activity is still the current one, so a late call from an activity
	 * that was replaced leaves the newer receiver registered.
	 */
	public void clearActiveActivity(Activity activity){
		if(mCurrentActivity == activity){
			unregisterWifiStateChangeActionReceiver(mCurrentActivity, mBroadcastReceiver);
			mCurrentActivity = null;
			mBroadcastReceiver = null;
		}
	}
	
	public Activity getActiveActivity(){
		return mCurrentActivity;
	}
	
	/**
	 * Registers a receiver that keeps mIsWifiEnabledFlag in step with wifi state broadcasts. Only
	 * WIFI_STATE_ENABLED yields true; disabled, disabling, enabling and unknown all yield false.
	 * The receiver is returned so the caller can pass it back to
	 * unregisterWifiStateChangeActionReceiver; a null context registers nothing and returns null.
	 */
	public BroadcastReceiver registerWifiStateChangeActionReceiver(final Activity context){
		BroadcastReceiver receiver = null;
		if(context == null){
			return null;
		}
		else{
			Log("[" + context.getClass().getSimpleName() + "] start detect wifi state listener.");
			receiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                // A missing extra counts as WIFI_STATE_UNKNOWN and therefore as disabled.
	                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
	                switch(wifiState){
	                case WifiManager.WIFI_STATE_DISABLED:{
	                	MessageManager.this.setWifiEnabled(false);
	                	break;
	                }
	                case WifiManager.WIFI_STATE_DISABLING:{
	                	MessageManager.this.setWifiEnabled(false);
	                	break;
	                }
	                case WifiManager.WIFI_STATE_ENABLED:{
	                	MessageManager.this.setWifiEnabled(true);
	                	break;
	                }
	                case WifiManager.WIFI_STATE_ENABLING:{
	                	MessageManager.this.setWifiEnabled(false);
	                	break;
	                }
	                // After setting the flag this case falls into default, which only breaks.
	                case WifiManager.WIFI_STATE_UNKNOWN:{
	                	MessageManager.this.setWifiEnabled(false);
	                }
	                default:break;
	                }
	            }
	        };
	        context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	        return receiver;
		}
	}
	
	/**
	 * A null receiver is only logged, and the context is not touched in that case.
	 */
	public void unregisterWifiStateChangeActionReceiver(final Activity context, BroadcastReceiver receiver){
		if(receiver != null){
			Log("[" + context.getClass().getSimpleName() + "] stop detect wifi state listener.");
			context.unregisterReceiver(receiver);
		}
		else{
			Log("WARNING!!! receiver is equals null.");
		}
	}
	
	public boolean isMotionMode() {
		return mIsEnableMergeMotionFlag;
	}
	
	public boolean isMergeMotionV2() {
		return mIsMergeMotionV2Flag;
	}
	
	public BaseMessage.MotionType getMotionType() {
		return mMergeMotionType;
	}
	
	/**
	 * The delegate's class name is logged first, so the delegate must be non-null.
	 */
	public void setDelegate(MessageDelegate delegate){
		Log("setDelegate:" + delegate.getClass().getSimpleName() + ".");
		synchronized (sharedInstance) {
			mMessageDelegate = delegate;
		}
	}
	
	public void setWifiEnabled(boolean isEnabled){
		mIsWifiEnabledFlag = isEnabled;
	}
	
	public boolean isWifiEnabled(){
		return mIsWifiEnabledFlag;
	}
	
	public void setNetworkEnabled(boolean isEnabled){
		mNetworkEnabledFlag = isEnabled;
	}
	
	public boolean isNetworkAvailbled(){
		return mNetworkEnabledFlag;
	}
	
	/**
	 * A null id falls back to the characters of "Emulator".
	 */
	public void setUdid(String udid){
		mUdid 			= udid == null? "Emulator".toCharArray() : udid.toCharArray();
	}
	
	/**
	 * setTo copies the fields into a new object, so later changes to the caller's metrics do not
	 * reach sendScreenResolution.
	 */
	public void setScreenResolution(DisplayMetrics displayMetrics){
		mScreenResolution = new DisplayMetrics();
		mScreenResolution.setTo(displayMetrics);
	}
	
	public DisplayMetrics getDisplayMetrics(){
		return mScreenResolution;
	}
	
	public boolean isSocketConnection(){
		return mIsSocketClientCreatedFlag;
	}
	
	public static String getLocalIpAddress()
	{
	    String ip = null;
	    try {
	        for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
	        {
	            NetworkInterface intf = en.nextElement();
	            for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress())
	                {
	                    if (inetAddress.isSiteLocalAddress())
	                    {
	                    	ip = inetAddress.getHostAddress();
	                    	return ip;
	                    }
	                    else ip = inetAddress.getHostAddress();
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        Log.e("Socket exception in GetIP Address of Utilities", ex.toString());
	    }
	    return ip;
	}
	
	/**
	 * Drops any current client and server, then starts a daemon thread. That thread waits for a
	 * network, binds mTcpPort, starts broadcasting, and serves one client at a time until the
	 * server socket is gone or the thread is interrupted. The disconnect here passes false, so
	 * with a delegate set and a client still connected, the caller blocks in onSocketDisconnect's
	 * wait until resumeHandleMessage runs.
	 */
	public void startServerSocket(){
		Log("1 disconnectSocketClient.");
		disconnectSocketClient(false);
		stopServerSocket();
		
		Log("Start server socket.");
		mServerSocketThread = new Thread(new Runnable(){
			public void run(){
				boolean isDisableServerSocket = false;
				// The flag comes from setNetworkEnabled, which the network detect thread calls
				// every 100 ms. Until it turns true, this thread only sleeps in one-second steps.
				while(!isNetworkAvailbled()){
					Log("Waiting for network ability...");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						isDisableServerSocket = true;
						break;
					}
				}
				if(!isDisableServerSocket){
					try {
						Log("Initialize server socket.");
						// If binding fails, the thread ends without broadcasting or accepting.
						mServerSocket = new ServerSocket(mTcpPort);
						Log("Server socket initialized.");
					} catch (Exception e) {
						Log("Initialize server socket failed.");
						e.printStackTrace();
						// The field is cleared only if it still names this thread, so a server
						// thread started later is not forgotten.
						if (mServerSocketThread == Thread.currentThread())
							mServerSocketThread = null;
						return;
					}

					// Does nothing when a broadcast manager already exists.
					startBroadCast();

					while (!isDisableServerSocket) {
						mIsSocketClientCreatedFlag = false;
						
						boolean isDisconnectClientSocket = false;
						
						// stopServerSocket nulls the field, and that ends the accept loop on its
						// next pass.
						if(mServerSocket == null){
							isDisableServerSocket = true;
							break;
						}
						if(mIsEnableConnection){
							try {
								Log("Waiting for socket client connection...");
								// Blocks until a client connects. Closing the server socket in
								// stopServerSocket makes this throw, and the catch then ends the
								// whole loop.
								mClientSocket = mServerSocket.accept();
								// A client silent for 15 seconds makes the next read throw
								// SocketTimeoutException.
								mClientSocket.setSoTimeout(15000);
								// Arms disconnectSocketClient for this client; before this it
								// would return without doing anything.
								mIsClientSocketDisconnect = false;
							} catch (Exception e1) {
								e1.printStackTrace();
								Log("2 disconnectSocketClient.");
								disconnectSocketClient(false);
								isDisableServerSocket = true;
								continue;
							}

							try {
								Log("Get socket client input stream.");
								mClientSocketInputStream = mClientSocket.getInputStream();
							} catch (Exception e1) {
								Log("Get socket client input stream failed.");
								e1.printStackTrace();
								Log("3 disconnectSocketClient.");
								disconnectSocketClient(false);
								continue;
							}
							
							try {
								Log("Get socket client output stream.");
								mClientSocketOutputStream = mClientSocket.getOutputStream();
							} catch (Exception e1) {

								Log("Get socket client output stream failed.");
								e1.printStackTrace();
								Log("4 disconnectSocketClient.");
								disconnectSocketClient(false);
								continue;
							}
							
							Log("Get socket client host name.");
							mHostName = mClientSocket.getInetAddress().getHostName();
							Log("Socket client host name:" + mHostName);
							
							// From here on sendUDPPackages sends, until sendConnect sets the flag
							// to the PIN result.
							mIsSocketClientCreatedFlag = true;
							
							// The UDID goes out over TCP before the UDP socket is opened and
							// before any message from the client is read.
							sendUdid();
							startUdpClientSocket();
							
							// Resetting the timestamp stops the quality timer from counting the
							// time spent waiting in accept.
							mLastReceivePackageTimestamp = System.currentTimeMillis();
							startCheckNetworkQuality();
							
							while(!isDisconnectClientSocket){
								// Header: 4 bytes id, 1 byte type, 8 bytes interval, 4 bytes data length
								byte[] headBuffer = new byte[BaseMessage.HEADER_LENGTH];
								int result;
								try {
									// The first read may return fewer bytes than the header
									// length. A -1 from the loop below (end of stream midway) is
									// handled like a failed read.
									result = mClientSocketInputStream.read(headBuffer);
									// TCP may deliver the header in pieces; read on until all 17 bytes are in
									for (int got = result; result > 0 && got < headBuffer.length; got += result)
										result = mClientSocketInputStream.read(headBuffer, got, headBuffer.length - got);
									mLastReceivePackageTimestamp = System.currentTimeMillis();
								} 
								catch (SocketTimeoutException e) { 
									Log("Socket client time out.");
									mIsEnableConnection = false;
									e.printStackTrace();
									result = -1;
								}
								catch(IOException e){
									Log("Socket client input stream closed.");
									e.printStackTrace();
									result = -1;
								}
								catch(NullPointerException e){
									Log("Socket client input stream is null.");
									e.printStackTrace();
									result = -1;
								} 
								// Closes this client and leaves the read loop; the outer loop then
								// goes back to accept for the next client.
								if(result == -1){
									Log("Read socket client data failed, disconnect socket client now..");
									Log("5 disconnectSocketClient.");
									disconnectSocketClient(false);
									isDisconnectClientSocket = true;
									break;
								}
								else if (result > 0){
									byte[] dataBuffer;

									// Header bytes 13 to 16 hold the payload length in
									// little-endian order; for example 10 00 00 00 gives 16.
									byte[] length = new byte[4];

									for (int i = 0; i < 4; i++) {
										length[i] = headBuffer[(i + 13)];
									}

									int dataLength = Utility.byteArrayToIntLE(length);

									// A header whose length is 0 or negative is consumed but never
									// parsed or dispatched.
									if (dataLength > 0) {
										// Capping buffers at 8192 keeps a large declared length
										// from allocating at once. A 20000-byte payload arrives in
										// reads of at most 8192, 8192 and 3616.
										ByteArrayOutputStream dataStream = new ByteArrayOutputStream(Math.min(dataLength, 8192));
										byte[] chunk = new byte[Math.min(dataLength, 8192)];
										
										int totalReadLength = 0;
										while(true)
										{
											try {
												// Never asks for more than the bytes still owed, so
												// the next message's header stays in the stream.
												result = mClientSocketInputStream.read(chunk, 0, Math.min(chunk.length, dataLength - totalReadLength));
												mLastReceivePackageTimestamp = System.currentTimeMillis();
											} 
											catch (SocketTimeoutException e) { 
												Log("Socket client time out"); 
												mIsEnableConnection = false;
												e.printStackTrace();
												result = -1;
											}
											catch(IOException e){
												Log("Socket client output stream closed.");
												e.printStackTrace();
												result = -1;
											}											
											// A zero-byte read is written and counted as nothing,
											// and the loop simply reads again.
											if(result != -1){
												dataStream.write(chunk, 0, result);
												totalReadLength += result;
											}
											else{
												Log("Read socket client data failed, disconnect socket client now..");
												Log("6 disconnectSocketClient.");
												disconnectSocketClient(false);
												isDisconnectClientSocket = true;
												break;
											}
											if(totalReadLength == dataLength)
												break;
										}
										// Only a fully received payload is parsed; a partial one
										// is discarded with the client.
										if(!isDisconnectClientSocket){
											dataBuffer = dataStream.toByteArray();
											// Handlers run on this thread, so a handler that waits
											// on mLock stops all reading until resumeHandleMessage
											// is called.
											parseAIMessage(headBuffer, dataBuffer);
										}
									}
								}
								try {
									// Every dispatched message is followed by a 60 ms pause, so
									// one client yields at most about 16 messages a second (1000 /
									// 60).
									Thread.sleep(60);
								} catch (InterruptedException e) {
									e.printStackTrace();
									Log("7 disconnectSocketClient.");
									// Wakes one thread, if any, that waits on mLock before this
									// thread enters disconnectSocketClient, which takes the same
									// lock.
									synchronized (mLock) {
										Log(Thread.currentThread().getName() + ":NNNNNNNNNNNNNNNNNNNNOTIFY");
										mLock.notify();
									}
									disconnectSocketClient(false);
									isDisableServerSocket = true;
								}
							}
						}
					}
					stopCheckNetworkQuality();
				}
				// Sets the interrupt flag again on the dying thread after the loops have ended.
				Thread.currentThread().interrupt();
				// a newer server thread may already stand in the field
				if (mServerSocketThread == Thread.currentThread())
					mServerSocketThread = null;
			}
		});
		mServerSocketThread.setName("▉Server Socket");
		mServerSocketThread.setDaemon(true);
		mServerSocketThread.start();
	}
	
	/**
	 * Closing the server socket unblocks a pending accept, and the interrupt wakes the thread from
	 * its sleeps. This method does not wait for the thread to finish.
	 */
	public void stopServerSocket(){
		Log("Stop server socket.");
		if(mServerSocket != null){
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mServerSocket = null;
		}
		if (mServerSocketThread != null) {
			mServerSocketThread.interrupt();
			mServerSocketThread = null;
			Log("Server socket interrupt completed.");
		}
	}
	
	public void startNetworkDetectListener(){
		stopNetworkDetectListener();
		Log("Start network detect.");
		mNetworkDetectThread = new Thread(new Runnable(){
			public void run(){
				while(true){
					String ipAddress = getLocalIpAddress();
					ipAddress = ipAddress == null ? "0.0.0.0" : ipAddress;
					// Both branches take the same steps, so the outcome depends only on whether an
					// address was found, not on the wifi flag.
					if(isWifiEnabled()){
						if(ipAddress.equalsIgnoreCase("0.0.0.0")){
							setNetworkEnabled(false);
							if(mBroadCastManager != null){
								mBroadCastManager.setNetworkAvailbleFlag(false);
								mBroadCastManager.mBroadCastTarget = ProjectConfig.DEFAULT_BROADCAST_IPADDRESS;
							}
						}
						else{
							setNetworkEnabled(true);
							if(mBroadCastManager != null){
								mBroadCastManager.setNetworkAvailbleFlag(true);
								String[] ips = ipAddress.split("\\.");
								mBroadCastManager.mBroadCastTarget = String.format("%s.%s.%s.255", ips[0], ips[1], ips[2]);
							}
						}
					}
					else{
						if(ipAddress.equalsIgnoreCase("0.0.0.0")){
							setNetworkEnabled(false);
							if(mBroadCastManager != null){
								mBroadCastManager.setNetworkAvailbleFlag(false);
								mBroadCastManager.mBroadCastTarget = ProjectConfig.DEFAULT_BROADCAST_IPADDRESS;
							}
						}
						else{
							setNetworkEnabled(true);
							if(mBroadCastManager != null){
								mBroadCastManager.setNetworkAvailbleFlag(true);
								String[] ips = ipAddress.split("\\.");
								mBroadCastManager.mBroadCastTarget = String.format("%s.%s.%s.255", ips[0], ips[1], ips[2]);
							}
						}
					}
					try{
						Thread.sleep(100);
					}
					catch(InterruptedException e){
						e.printStackTrace();
						// Clearing the field is the signal stopNetworkDetectListener polls for.
						mNetworkDetectThread = null;
						return;
					}
				}
			}
		});
		mNetworkDetectThread.setName("▉Network Detect");
		mNetworkDetectThread.setDaemon(true);
		mNetworkDetectThread.start();
	}
	
	/**
	 * Interrupts the detect thread and then polls every 10 ms until the thread has cleared the
	 * field. An interrupt that lands outside the sleep still ends the thread, because the next
	 * sleep throws at once.
	 */
	public void stopNetworkDetectListener(){
		Log("Stop network detect.");
		if(mNetworkDetectThread != null){
			mNetworkDetectThread.interrupt();
			while(mNetworkDetectThread != null){
				Log("Waiting for interrupt network detect.");
				try{
					Thread.sleep(10);
				}
				catch(InterruptedException e){
					e.printStackTrace();
				}
			}
			mNetworkDetectThread = null;
			Log("Network detect interrupt completed.");
		}
	}
	
	/**
	 * Called once per accepted client, after the UDID is sent. If UdpSocket construction throws,
	 * mUdpClientSocket stays null.
	 */
	private void startUdpClientSocket(){
		stopUdpClientSocket();
		try{
			Log("Start UDP client socket.");
			mUdpClientSocket = new UdpSocket(mUdpPort); 
		}
		catch(Exception e){
			Log("Start UDP client socket failed.");
			e.printStackTrace();
		}
	}
	
	public void stopUdpClientSocket(){
		Log("Stop UDP cient socket.");
		if(mUdpClientSocket != null){
			mUdpClientSocket.close();
			mUdpClientSocket = null;
		}
	}
	
	public void startBroadCast(){
		if(mBroadCastManager == null){
			mBroadCastManager = new UdpBroadCastManager(mBroadcastPort, mTcpPort);
			String localIpAddress = getLocalIpAddress();
			localIpAddress = localIpAddress == null ? "0.0.0.0" : localIpAddress;
			mBroadCastManager.setDeviceName(android.os.Build.MODEL);
			mBroadCastManager.setDeviceIp(localIpAddress);
			mBroadCastManager.setConnectionState(false);
			mBroadCastManager.startBroadcast();
		}
	}
	
	/**
	 * Assumes startBroadCast has already created the manager.
	 */
	public void stopBroadCast(){
		mBroadCastManager.stopBroadcast();
	}
	
	public boolean isNeedRequestView(){
		return mIsNeedRequestView;
	}
	
	public boolean isReturnView(){
		return mIsReturnViewFlag;
	}
	
	/**
	 * Runs at most once per accepted client, guarded by mIsClientSocketDisconnect under mLock. It
	 * resets the UDP port, marks the broadcast as not connected, stops UDP sends, closes the
	 * socket and both streams, and empties the configure-view queue. When isDestory is false and a
	 * delegate is set, it calls onSocketDisconnect and then waits on mLock until
	 * resumeHandleMessage; wait releases the lock meanwhile.
	 */
	public void disconnectSocketClient(boolean isDestory){
		synchronized (mLock) {
			if(!mIsClientSocketDisconnect){
				// Set first, so a nested or concurrent call returns at once instead of closing
				// things twice.
				mIsClientSocketDisconnect = true;
				Log("disconnectSocketClient begin");
				mUdpPort = ProjectConfig.DEFAULT_UDP_PORT;
				if(mBroadCastManager != null)
					mBroadCastManager.setConnectionState(false);
				mIsSocketClientCreatedFlag = false;
				if (mClientSocket != null) {
					try {
						mClientSocket.setSoTimeout(1);
						mClientSocket.shutdownInput();
						mClientSocket.shutdownOutput();
						mClientSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(mClientSocketInputStream != null){
					try {
						mClientSocketInputStream.close();
					} 
					catch (IOException e){
						e.printStackTrace();
					}
					mClientSocketInputStream = null;
				}
				if(mClientSocketOutputStream != null){
					try {
						mClientSocketOutputStream.close();
					} 
					catch (IOException e){
						e.printStackTrace();
					}
					mClientSocketOutputStream = null;
				}
				// The calling thread stays blocked here, often the reader thread, until the
				// delegate or someone else calls resumeHandleMessage.
				if(!isDestory && mMessageDelegate != null){
					mMessageDelegate.onSocketDisconnect();
					try {
						Log(Thread.currentThread().getName() + ":WWWWWWWWWWWWWWWWWWWWWAIT");
						mLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mConfigureViews.clear();
				Log("disconnectSocketClient end");
			}
		}
	}
	
	/**
	 * Sent first on every new client, with OEM code 0.
	 */
	public void sendUdid(){
		MessageUdid object = new MessageUdid();
		object.setUdid(mUdid);
		object.setProtocalVersion(ProjectConfig.PROTOCAL_VERSION);
		object.setOEMCode((short)0x0000);
		sendTCPPackages(object);
	}
	
	/**
	 * Also sets the UDP gate, so a rejected PIN stops all UDP traffic to this client.
	 */
	public void sendConnect(boolean isPinCodeCorrect){
		mIsSocketClientCreatedFlag = isPinCodeCorrect;
		MessageConnect object = new MessageConnect();
		object.setIsPinCorrect(isPinCodeCorrect);
		sendTCPPackages(object);
	}
	
	/**
	 * Keeps the values so they can be sent again after a PIN match or CONNECT.
	 */
	public void sendAccelerometer(double x, double y, double z){
		mSensors[0] = x;
		mSensors[1] = y;
		mSensors[2] = z;
		MessageAccelerometer object = new MessageAccelerometer();
		object.setAccelerometerData(x, y, z);
		sendUDPPackages(object);
	}
	
	public void sendTouch(int touchCount, TouchData[] data){
		MessageTouch object = new MessageTouch();
		object.setTouchCount(touchCount);
		object.setTouchDataArray(data);
		sendUDPPackages(object);
	}
	
	public void sendKeyMap(MessageKeyMap object){
		object.setTimestamp(System.currentTimeMillis());
		sendUDPPackages(object);
	}
	
	/**
	 * Clears the return flag before sending, so isReturnView stays false until the host's
	 * RETURNVIEW is handled.
	 */
	public void sendRequestView(MessageRequestView object){
		Log("@@@@@@@@@@@@sendRequestView:" + object.getViewId());
		mIsNeedRequestView = true;
		mIsReturnViewFlag = false;
		sendTCPPackages(object);
	}
	
	public void sendKeyBoard(int ascii){
		MessageKeyboard object = new MessageKeyboard();
		object.setAscii(ascii);
		sendTCPPackages(object);
	}
	
	/**
	 * Always reports the switch as successful; the id is truncated to a short.
	 */
	public void sendSwitchView(int id){
		MessageSwitchView object = new MessageSwitchView();
		object.setViewId((short)id);
		object.setIsSwitchViewOk(true);
		sendTCPPackages(object);
		Log("Switch view to view id:" + id);
	}
	
	public void sendUdpChangePort(int port){
		MessageUdpChangePort object = new MessageUdpChangePort();
		object.setPort(port);
		sendTCPPackages(object);
	}
	
	/**
	 * Sends the size in density-independent units. For example, 1080 x 1920 at density 3.0 gives
	 * 360 x 640. setScreenResolution must have run first.
	 */
	public void sendScreenResolution(){
		float resolutionX = mScreenResolution.widthPixels / mScreenResolution.density;
		float resolutionY = mScreenResolution.heightPixels / mScreenResolution.density;
		MessageScreenResolution object = new MessageScreenResolution();
		object.setResolution((int)resolutionX, (int)resolutionY);
		sendTCPPackages(object);
	}
	
	/**
	 * Builds "brand;model;Android;incremental;", with every field ending in a semicolon.
	 */
	public void sendExtInfo(){
		String vendorString = Build.BRAND + ";";
		String deviceString = Build.MODEL + ";";
		String osVersionTypeString = "Android" + ";";
		String osVersionString = Build.VERSION.INCREMENTAL + ";"; 
		
		String extendInfo = "";
		extendInfo += vendorString;
		extendInfo += deviceString;
		extendInfo += osVersionTypeString;
		extendInfo += osVersionString;
		
		MessageExtInfo object = new MessageExtInfo();
		object.setInfo(extendInfo);
		sendTCPPackages(object);
	}
	
	/**
	 * An object whose class is exactly MessageMotion feeds the v1 list; anything else feeds the v2
	 * list. Each object is appended, and the list is sent over UDP and replaced with an empty one
	 * of the same size as soon as it is full. Example: with a merge count of 3, the third append
	 * triggers the send. When no merge message has arrived yet, the list is null and objects are
	 * ignored.
	 */
	public void sendMotion(Object object) {
		if(object.getClass().equals(MessageMotion.class) ){
			if(mMotionList != null){
				synchronized(this) {
					// When the list is already full on entry, it is sent and replaced, and the
					// incoming object is not appended to the new list.
					if(mMotionList.isFullMotion()){
						sendUDPPackages(mMotionList);
						mMotionList = new MessageMotionList(mMotionList.getMergeMotionCount());
					}
					else {
						mMotionList.appendMotion(object);
						
						if(mMotionList.isFullMotion()) {
							sendUDPPackages(mMotionList);
							mMotionList = new MessageMotionList(mMotionList.getMergeMotionCount());
						}
					}
				}
			}
		 } else {
			 if(mMotionListV2 != null) {
			   synchronized(this) {
				 	if(mMotionListV2.isFullMotion()) {
				 		sendUDPPackages(mMotionListV2);
				 		mMotionListV2 = new MessageMotionListV2(mMotionListV2.getMergeMotionCount(), mMotionListV2.getMergeMotionType());
					} else {
						mMotionListV2.appendMotion(object);
						if(mMotionListV2.isFullMotion()){
				    		sendUDPPackages(mMotionListV2);
				    		mMotionListV2 = new MessageMotionListV2(mMotionListV2.getMergeMotionCount(),mMotionListV2.getMergeMotionType());
						}
				    }
			    }
		    }
		}
	}
	
	public void sendString(String string) {
		MessageString object = new MessageString();
		object.setString(string);
		sendUDPPackages(object);
	}
	
	public void sendSensorList() {
		MessageSensorList object = new MessageSensorList();
		object.setSensorList(ProjectConfig.SENSOR_LIST);
		sendTCPPackages(object);
	}
	
	/**
	 * Writes the whole package and flushes it. With no client stream this does nothing. An
	 * IOException is only logged and does not disconnect the client.
	 */
	public void sendTCPPackages(BaseMessage message){
		try 
		{
			if(mClientSocketOutputStream!=null)			
			{
				OutputStream os = mClientSocketOutputStream;
				os.write(message.getPackage().array());
				os.flush();
			}
		} catch (IOException e) {
			Log("TCP connection failed, socket client maybe interrupted.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends only while the UDP gate is open. The send is posted to the current activity's UI
	 * thread, so mCurrentActivity must be set. The package bytes are built when the posted task
	 * runs, not at the time of the call, and a failed send shows an error dialog.
	 */
	public void sendUDPPackages(BaseMessage message){
		if(mIsSocketClientCreatedFlag){
			try{
				mCurrentActivity.runOnUiThread(new Runnable(){
					public void run(){
						try {
							mUdpClientSocket.Send(message.getPackage().array(), mHostName, mUdpPort);
						} catch (Exception e) {
							AlertDialog dialog = new AlertDialog.Builder(mCurrentActivity).create();
							dialog.setTitle("ERROR");
							dialog.setMessage("Can't not send UDP package");
							dialog.show();
							e.printStackTrace();
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Resets the level and counter and sets the thresholds to 5, 8 and 11 seconds. It replaces any
	 * earlier timer, then schedules the first check one second later.
	 */
	private void startCheckNetworkQuality(){
		mQualityLevels[0] = 5000.0f;
		mQualityLevels[1] = 8000.0f;
		mQualityLevels[2] = 11000.0f;
		mReceiveQualityCounter = 0;
		mCurrentQualityLevel = 0;
		
		mLastReceivePackageTimestamp = System.currentTimeMillis();
		stopCheckNetworkQuality();
		mNetworkQualityTimer = new Timer();
		didCheckNetworkQuality();
	}
	
	/**
	 * Schedules a one-shot task that runs after one second and schedules the next one. A gap under
	 * 5 s moves the level down by one per tick but not below 1, and the sixth good tick in a row
	 * returns it to 0. A gap of 5 s or more resets the counter and sets the level by threshold:
	 * 5–8 s gives 1, 8–11 s gives 2, 11 s or more gives 3. Example: a 9000 ms gap gives level 2.
	 */
	private void didCheckNetworkQuality(){
		TimerTask timerTask = new TimerTask(){
			@Override
			public void run() {
				boolean isDegraded = true;
				long currentTimeInterval = System.currentTimeMillis();
				long timeSubtraction = currentTimeInterval - mLastReceivePackageTimestamp;
				int level = mCurrentQualityLevel;
				if(timeSubtraction < mQualityLevels[0]){
					if(mReceiveQualityCounter == 5){
						level = 0;
					}
					else{
						mReceiveQualityCounter += 1;
						if(level > 1)
							level -= 1;
					}
				}
				else{
					mReceiveQualityCounter = 0;
					for(int i = 0 ;i < MAX_QUALITY_LEVEL; i ++){
						// The last pass sets the highest level without comparing, which covers
						// every gap of 11 seconds or more.
						if(i == MAX_QUALITY_LEVEL - 1){
							 level = i + 1;
							 break;
						}
						if(timeSubtraction >= mQualityLevels[i] && timeSubtraction < mQualityLevels[i + 1]){
							level = i + 1;
							break;
						}
					}
				}
				// The delegate hears only of changes; isDegraded is true when the level number
				// rose.
				if(mCurrentQualityLevel != level){
					if(mCurrentQualityLevel < level)
						isDegraded = true;
					else
						isDegraded = false;
					mCurrentQualityLevel = level;
					if(mMessageDelegate != null)
						mMessageDelegate.onNetworkQualityNotification(mCurrentQualityLevel, isDegraded);
				}
				didCheckNetworkQuality();
			}
		};
		mNetworkQualityTimer.schedule(timerTask, 1000);
	}
	
	/**
	 * Stops further checks; a new Timer is needed to restart them.
	 */
	private void stopCheckNetworkQuality(){
		if(mNetworkQualityTimer != null){
			mNetworkQualityTimer.cancel();
			mNetworkQualityTimer.purge();
			mNetworkQualityTimer = null;
		}
	}
	
	/**
	 * Splits the header into id (bytes 0–3), type (4), interval (5–12) and length (13–16). It
	 * builds the message class for that type and fills it from the header and payload, then
	 * dispatches the message to its handler on the reader thread.
	 */
	private void parseAIMessage(byte[] data, byte[] dataByteArray){
		int i = 0;
		BaseMessage message = null;
		byte[] messageId = new byte[4];
		byte messageType = 0;
		byte[] messageInterval = new byte[8];
		byte[] messageDataLength = new byte[4];
		
		for (i = 0; i < 4; i++) 
			messageId[i] = data[i];

		messageType = data[4];

		for (i = 0; i < 8; i++)
			messageInterval[i] = data[(i + 5)];
			
		for (i = 0; i < 4; i++)
			messageDataLength[i] = data[(i + 13)];
			
		// The type byte is matched against enum ordinals; an unknown byte yields null and the
		// message is ignored.
		BaseMessage.MessageTypes type = byteToMessageType(messageType);
		if (type == null)
			return;
		switch(type){
		case MESSAGE_UDID:{
			message = new MessageUdid();
			break;
		}
		case MESSAGE_PIN:{
			message = new MessagePin();
			break;
		}
		case MESSAGE_CONNECT:{
			message = new MessageConnect();
			break;
		}
		case MESSAGE_CONFIGUREVIEW:{
			message = new MessageConfigureView();
			break;
		}
		case MESSAGE_ACCELEROMETER:{
			message = new MessageAccelerometer();
			break;
		}
		case MESSAGE_TOUCH:{
			message = new MessageTouch();
			break;
		}
		case MESSAGE_KEYMAP:{
			message = new MessageKeyMap();
			break;
		}
		case MESSAGE_KEYCONFIRM:{
			message = new MessageKeyConfirm();
			break;
		}
		case MESSAGE_FREQUENCY:{
			message = new MessageFrequency();
 			break;
		}	
		case MESSAGE_VIBRATION:{
			message = new MessageVibration();
			break;
		}
		case MESSAGE_SENSITIVITY:{
			message = new MessageSensitivity();
			break;
		}	
		case MESSAGE_REQUESTVIEW:{
			message = new MessageRequestView(0);
			break;
		}
		case MESSAGE_RETURNVIEW:{
			message = new MessageReturnView();
			break;
		}
		case MESSAGE_KEYBOARD:{
			message = new MessageKeyboard();
			break;
		}
		case MESSAGE_SWITCHVIEW:{
			message = new MessageSwitchView();
			break;
		}
		case MESSAGE_REMOVEVIEW:{
			message = new MessageRemoveView();
			break;
		}
		case MESSAGE_UDPTCPCOUNTER:{
			message = new MessageUdpTcpCounter();
			break;
		}
		case MESSAGE_UDPCHANGEPORT:{
			message = new MessageUdpChangePort();
			break;
		}
		case MESSAGE_SCREENRESOLUTION:{
			message = new MessageScreenResolution();
			break;
		}
		case MESSAGE_EXTINFO:{
			message = new MessageExtInfo();
			break;
		}
		case MESSAGE_MOTION:{
			message = new MessageMotion();
			break;
		}
		case MESSAGE_MERGE_MOTION:{
			message = new MessageMergeMotion();
			break;
		}
		case MESSAGE_STRING:{
			message = new MessageString();
			break;
		}
		case MESSAGE_STRING_MODE:{
			message = new MessageStringMode();
			break;
		}
		case MESSAGE_SENSOR_LIST:{
			message = new MessageSensorList();
			break;
		}
		case MESSAGE_MERGE_MOTION_V2: {
			message = new MessageMergeMotionV2();
			break;
		}
		}
		
		if (message != null) {
			message.setId(messageId);
			message.setType(messageType);
			message.setInterval(Utility.byteArrayToDouble(messageInterval));
			message.setDataLength(Utility.byteArrayToInt(messageDataLength, 0, 4, false));
			message.setData(dataByteArray);
		}
		
		// Formats minutes and seconds within the current hour: 754 seconds past the hour gives
		// "12:34".
		int s = (int)((System.currentTimeMillis()/1000) % 3600);
		int m = s/60;
		s = s % 60;
		String time = String.format("%d:%d", m, s);
		Log("▉RECEIVE Time:" + time + " [" + message.getTypeName() + "] data length:" + dataByteArray.length);
		switch (message.getTypeEnum()) 
		{
			case MESSAGE_UDID:
				handleMessageUdid((MessageUdid)message);
				break;
			case MESSAGE_PIN:
				handleMessagePin((MessagePin)message);
				break;
			case MESSAGE_CONNECT:
				handleMessageConnect((MessageConnect)message);
				break;
			case MESSAGE_CONFIGUREVIEW:
				handleMessageConfigureView((MessageConfigureView)message);
				break;
			case MESSAGE_ACCELEROMETER:
				handleMessageAccelerometer((MessageAccelerometer)message);
				break;
			case MESSAGE_TOUCH:
				handleMessageTouch((MessageTouch)message);
				break;
			case MESSAGE_KEYMAP:
				handleMessageKeyMap((MessageKeyMap)message);
				break;
			case MESSAGE_KEYCONFIRM:
				handleMessageKeyConfirm((MessageKeyConfirm)message);
				break;
			case MESSAGE_FREQUENCY:
				handleMessageFrequency((MessageFrequency)message);
				break;
			case MESSAGE_VIBRATION:
				handleMessageVibration((MessageVibration)message);
				break;
			case MESSAGE_SENSITIVITY:
				handleMessageSensitivity((MessageSensitivity)message);
				break;
			case MESSAGE_REQUESTVIEW:
				handleMessageRequestView((MessageRequestView)message);
				break;
			case MESSAGE_RETURNVIEW:
				handleMessageReturnView((MessageReturnView)message);
				break;
			case MESSAGE_KEYBOARD:
				handleMessageKeyboard((MessageKeyboard)message);
				break;
			case MESSAGE_SWITCHVIEW:
				handleMessageSwitchView((MessageSwitchView)message);
				break;
			case MESSAGE_REMOVEVIEW:
				handleMessageRemoveView((MessageRemoveView)message);
				break;
			case MESSAGE_UDPTCPCOUNTER:
				handleMessageUdpTcpCounter((MessageUdpTcpCounter)message);
				break;
			case MESSAGE_UDPCHANGEPORT:
				handleMessageUdpChangePort((MessageUdpChangePort)message);
				break;
			case MESSAGE_SCREENRESOLUTION:
				handleMessageScreenResolution((MessageScreenResolution)message);
				break;
			case MESSAGE_EXTINFO:
				handleMessageExtInfo((MessageExtInfo)message);
				break;
			case MESSAGE_MOTION:
				handleMessageMotion((MessageMotion)message);
				break;
			case MESSAGE_MERGE_MOTION:
				handleMessageMergeMotion((MessageMergeMotion)message);
				break;
			case MESSAGE_STRING:
				handleMessageString((MessageString)message);
				break;
			case MESSAGE_STRING_MODE:
				handleMessageStringMode((MessageStringMode) message);
				break;
			case MESSAGE_SENSOR_LIST:
				handleMessageSensorList((MessageSensorList) message);
				break;
			case MESSAGE_MERGE_MOTION_V2:
				handleMessageMergeMotionV2((MessageMergeMotionV2) message);
				break;
		} 
	}
	
	/**
	 * Wakes one thread waiting on mLock after onSocketConnect or onSocketDisconnect. A notify with
	 * no waiting thread has no effect, so it must come after the wait has begun.
	 */
	public void resumeHandleMessage(){
		synchronized (mLock) {
			Log(Thread.currentThread().getName() + ":NNNNNNNNNNNNNNNNNNNNOTIFY");
			mLock.notify();
		}
	}
	
	private void handleMessageUdid(MessageUdid message){
		
	}
	
	/**
	 * Holds mLock throughout. On a PIN match it marks the broadcast as connected, sends
	 * CONNECT(true), then the stored accelerometer values, the sensor list, the device info and
	 * the screen size, in that order. It then calls onSocketConnect and waits until
	 * resumeHandleMessage. On a mismatch it sends CONNECT(false), which also closes the UDP gate.
	 */
	private void handleMessagePin(MessagePin message){
		synchronized (mLock){
			Log("Server PINCODE:" + message.getPinCode());
			if(message.getPinCode() == mPinCode)
			{
				mBroadCastManager.setConnectionState(true);
				sendConnect(true);
				sendAccelerometer(mSensors[0], mSensors[1], mSensors[2]);
				sendSensorList();
				sendExtInfo();
				sendScreenResolution();
				if(mMessageDelegate != null){
					mMessageDelegate.onSocketConnect();
					try {
						Log(Thread.currentThread().getName() + ":WWWWWWWWWWWWWWWWWWWWWAIT");
						mLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} 
			else
				sendConnect(false);
		}
	}
	
	/**
	 * The delegate sees the message before the stored accelerometer values are sent again.
	 */
	private void handleMessageConnect(MessageConnect message){
		if(mMessageDelegate != null)
			mMessageDelegate.onMessageConnect(message);
		sendAccelerometer(mSensors[0], mSensors[1], mSensors[2]);
	}
	
	/**
	 * Views 0 and 1 turn off motion mode and go straight to the delegate. Other views are cached
	 * in internal storage. With a cached copy and no forced update, only the changed parts are
	 * requested; otherwise the whole view and all its buttons are requested. When anything is
	 * requested, a copy of the view is queued and RETURNVIEW later delivers it. When nothing is
	 * requested, the delegate gets the view at once.
	 */
	private void handleMessageConfigureView(MessageConfigureView message){
		MessageRequestView object = null;
		boolean isNeedRequestView = false;
		switch(message.getViewId()){
		case 0:
		case 1:{
			mIsEnableMergeMotionFlag = false;	//When left view or right switch view, MotionMode should disable.
			mViewId = message.getViewId();
			break;
		}
		
		default:{
			// For view id 12 the cache files are view_12.view and view_12.bmp.
			String filename = String.format("view_%d.view", message.getViewId());
			byte[] existViewData = FileManager.loadByteArrayFromInternalStorage(mCurrentActivity, filename);
			
			// The file is written only when none exists, so a forced or newer view is not saved
			// over it here.
			if(existViewData == null){ // Save byte array to internal storage when view.data not exist.
				FileManager.saveByteArrayToInternalStorage(mCurrentActivity, filename, message.getData().array());
			}
			if(existViewData != null && !message.isForceUpdate()){
				///check exist view's button  
				MessageConfigureView existView = new MessageConfigureView();
				existView.setData(existViewData);
				
				String viewBackgroundFilename = String.format("view_%d.bmp", message.getViewId());
				
				// Same view date and a stored background image give a request for view 0; only
				// changed buttons below can still make it necessary.
				if(existView.getViewDateNumber() == message.getViewDateNumber()){
					if(FileManager.isInternalStorageFileExist(mCurrentActivity, viewBackgroundFilename)){
						Log("object = new MessageRequestView(0);");
						object = new MessageRequestView(0);
					}
					else{
						Log(String.format("object = new MessageRequestView(%d);", message.getViewId()));
						isNeedRequestView = true;
						object = new MessageRequestView(message.getViewId());
					}
				}
				else{
					isNeedRequestView = true;
					object = new MessageRequestView(message.getViewId());
				}
				
				ButtonData[] existViewButtons = existView.getButtonDatas();
				ButtonData[] configViewButtons = message.getButtonDatas();
				
				// Both button arrays are indexed up to BaseMessage.MAX_KEYMAP_BUTTONS. A slot is
				// requested when it is new, its id changed or its date changed. Example: stored id
				// 5 dated 100 against incoming id 5 dated 101 requests that slot with date 101.
				for(int i = 0; i < BaseMessage.MAX_KEYMAP_BUTTONS; i ++){
					if(configViewButtons[i] == null){
						object.setRequestButton(i, false);
						if(existViewButtons[i] != null){
							object.setRequestButtonDateNumber(i, existViewButtons[i].getDateNumber());
							object.setRequestButtonType(i, existViewButtons[i].getButtonType());
						}
					}
					else if(existViewButtons[i] == null){
						isNeedRequestView = true;
						object.setRequestButton(i, true);
						object.setRequestButtonDateNumber(i, configViewButtons[i].getDateNumber());
						object.setRequestButtonType(i, configViewButtons[i].getButtonType());
					}
					else if(existViewButtons[i].getButtonId() != configViewButtons[i].getButtonId()){
						isNeedRequestView = true;
						object.setRequestButton(i, true);
						object.setRequestButtonDateNumber(i, configViewButtons[i].getDateNumber());
						object.setRequestButtonType(i, configViewButtons[i].getButtonType());
					}
					else if(existViewButtons[i].getDateNumber() != configViewButtons[i].getDateNumber()){
						isNeedRequestView = true;
						object.setRequestButton(i, true);
						object.setRequestButtonDateNumber(i, configViewButtons[i].getDateNumber());
						object.setRequestButtonType(i, configViewButtons[i].getButtonType());
					}
					else{
						object.setRequestButton(i, false);
						object.setRequestButtonDateNumber(i, existViewButtons[i].getDateNumber());
						object.setRequestButtonType(i, existViewButtons[i].getButtonType());
					}
				}
				// mViewId changes only in this cached branch; the full-request branch below leaves
				// it unchanged.
				mViewId = message.getViewId();
			}
			else{
				isNeedRequestView = true;
				object = new MessageRequestView(message.getViewId());
				object.setDateNumber(message.getViewDateNumber());
				int buttonCount = message.getButtonCount();
				ButtonData[] buttonDatas = message.getButtonDatas();
				// Only the first getButtonCount() slots are filled; the rest of the request is
				// left as constructed.
				for (int i = 0; i < buttonCount; i++){
					if(buttonDatas[i] != null){
						object.setRequestButton(i, true);
						object.setRequestButtonDateNumber(i, buttonDatas[i].getDateNumber());
						object.setRequestButtonType(i, buttonDatas[i].getButtonType());
					}
					else
						object.setRequestButton(i, false);
				}
			}
		}
		}
		if(isNeedRequestView){
			// A copy is queued, and handleMessageReturnView hands it to the delegate once the host
			// answers the request.
			mConfigureViews.add(new MessageConfigureView(message));
			sendRequestView(object);
		}
		else{
			if(mMessageDelegate != null){
				Log(String.format("%s onMessageConfigureView, viewId:%d", mMessageDelegate.getClass().getSimpleName(), message.getViewId()));
				mMessageDelegate.onMessageConfigureView(message);
			}
			else{
				Log("mMessageDelegate = null");
			}
				
		}
	}
	
	private void handleMessageAccelerometer(MessageAccelerometer message)
	{
		
	}
	
	private void handleMessageTouch(MessageTouch message)
	{
		
	}
	
	private void handleMessageKeyMap(MessageKeyMap message)
	{
		
	}
	
	/**
	 * The flag is set even when no delegate is registered.
	 */
	private void handleMessageKeyConfirm(MessageKeyConfirm message){
		mIsReceiveKeyConfirmFlag = true;
		if(mMessageDelegate != null){
			synchronized (mMessageDelegate) {
				mMessageDelegate.onMessageKeyConfirm(message);
			}
		}
	}
	
	private void handleMessageFrequency(MessageFrequency message)
	{
		if(mMessageDelegate != null){
			synchronized (mMessageDelegate){
				// The global frequency is updated only while a delegate is registered.
				ProjectConfig.SENSOR_FREQUENCY = message.getFrequency(); 
				mMessageDelegate.onMessageFrequency(message);
			}
		}
	}
	
	private void handleMessageVibration(MessageVibration message)
	{
		if(mMessageDelegate != null){
			synchronized (mMessageDelegate)
			{
				mMessageDelegate.onMessageVibration(message);
			}
		}
	}
	
	private void handleMessageSensitivity(MessageSensitivity message)
	{
		if(mMessageDelegate != null){
			synchronized (mMessageDelegate)
			{
				mMessageDelegate.onMessageSensitivity(message);
			}
		}
	}
	
	private void handleMessageRequestView(MessageRequestView message)
	{
		
	}	
	
	/**
	 * Delivers the oldest queued view, which matches the request order of
	 * handleMessageConfigureView. Without a delegate the head stays queued, yet the return flag is
	 * still set.
	 */
	private void handleMessageReturnView(MessageReturnView message)
	{
		if(mConfigureViews.size() > 0){
			if(mMessageDelegate != null){
				synchronized (mMessageDelegate){
					MessageConfigureView configureView = mConfigureViews.get(0);
					Log(String.format("%s onMessageConfigureView, viewId:%d", mMessageDelegate.getClass().getSimpleName(), configureView.getViewId()));
					mMessageDelegate.onMessageConfigureView(configureView);
					mConfigureViews.remove(configureView);
				}	
			}
			else{
				Log("handleMessageReturnView  mMessageDelegate = null");
			}	
			mIsReturnViewFlag = true;
		}
	}
	
	private void handleMessageKeyboard(MessageKeyboard message)
	{
		
	}
	
	private void handleMessageSwitchView(MessageSwitchView message)
	{
		
	}
	
	/**
	 * Drops every queued view before telling the delegate.
	 */
	private void handleMessageRemoveView(MessageRemoveView message){
		mConfigureViews.clear();
		if(mMessageDelegate != null){
			synchronized (mMessageDelegate) {
				Log(String.format("%s onMessageRemoveView, viewId:%d", mMessageDelegate.getClass().getSimpleName(),message.getViewId()));
				mMessageDelegate.onMessageRemoveView(message);
			}
		}
	}
	
	private void handleMessageUdpTcpCounter(MessageUdpTcpCounter message)
	{
		
	}
	
	private void handleMessageUdpChangePort(MessageUdpChangePort message)
	{
		// Later UDP sends use this port until the next disconnect resets it.
		mUdpPort = message.getPort();
		
		if(mMessageDelegate != null){
			synchronized (mMessageDelegate){
				mMessageDelegate.onMessageUdpChanagePort(message);
			}
		}
	}
	
	private void handleMessageScreenResolution(MessageScreenResolution message)
	{
		
	}
	
	private void handleMessageExtInfo(MessageExtInfo message)
	{
		
	}
	
	private void handleMessageMotion(MessageMotion message){
			
	}
	
	/**
	 * Starts a new v1 batch of the given size, turns on motion mode and notifies the delegate. The
	 * replacement is done under the monitor of this, which sendMotion also uses. The v2 flag is
	 * cleared only after the callback, so the delegate still sees the previous value during it.
	 */
	private void handleMessageMergeMotion(MessageMergeMotion message) {
		
		if(mMotionList != null) {
			synchronized(this) {
				mMotionList = new MessageMotionList(message.getMergeCount());
			}
		}
		else {
			mMotionList = new MessageMotionList(message.getMergeCount());
		}
		
		mIsEnableMergeMotionFlag = true;
		
		if(mMessageDelegate!=null) {
			synchronized(mMessageDelegate) {
				mMessageDelegate.onMessageMergeMotion(message);
			}
		}
		
		mIsMergeMotionV2Flag = false;
	}
	
	private void handleMessageString(MessageString message) {
		
	}
	
	private void handleMessageStringMode(MessageStringMode message) {
		// The global string mode is set even when no delegate is registered.
		ProjectConfig.STRING_MODE = message.isEnableStringMode();
		if(mMessageDelegate != null) {
			synchronized(mMessageDelegate) {
				mMessageDelegate.onMessageStringMode(message);
			}
		}
	}
	
	private void handleMessageSensorList(MessageSensorList message) {
		
	}
	
	/**
	 * Starts a new v2 batch with the given count and motion type and turns on motion mode. The
	 * motion type and v2 flag are stored after the delegate callback, so the delegate sees the old
	 * values during it.
	 */
	private void handleMessageMergeMotionV2(MessageMergeMotionV2 message) {
		if(mMotionListV2 != null) {
			synchronized(this) {
				mMotionListV2 = new MessageMotionListV2(message.getMergeCount(), message.getMergeMotionType());
			}
		}
		else {
			mMotionListV2 = new MessageMotionListV2(message.getMergeCount(), message.getMergeMotionType());
		}
		
		mIsEnableMergeMotionFlag = true;
		Log("merge count :" + message.getMergeCount());
		if(mMessageDelegate!=null) {
			synchronized(mMessageDelegate) {
				mMessageDelegate.onMessageMergeMotionV2(message);
			}
		}
		
		mMergeMotionType = message.getMergeMotionType();
		mIsMergeMotionV2Flag = true;
	}
	
	/**
	 * Maps a wire byte to the enum constant whose ordinal equals it; for example, byte 3 gives the
	 * fourth constant. Bytes with no such constant give null. The enum order therefore fixes the
	 * wire codes.
	 */
	public static BaseMessage.MessageTypes byteToMessageType(byte bits)
	{
		BaseMessage.MessageTypes[] types = BaseMessage.MessageTypes.values();
		for (int i = 0; i < types.length; i++) {
			if ((byte) types[i].ordinal() == bits) {
				return types[i];
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first queued view with that id.
	 */
	public void clearConfigureView(int viewId){
		for(int i = 0 ; i < mConfigureViews.size() ; i ++){
			MessageConfigureView item = mConfigureViews.get(i);
			if(item.getViewId() == viewId){
				mConfigureViews.remove(item);
				break;
			}
		}
	}
	
	/**
	 * Returns the first queued view with that id, or null.
	 */
	public MessageConfigureView getConfigureView(int viewId){
		MessageConfigureView configureView = null;
		for(int i = 0 ; i < mConfigureViews.size() ; i ++){
			MessageConfigureView item = mConfigureViews.get(i);
			if(item.getViewId() == viewId){
				configureView = item;
				break;
			}
		}
		return configureView;
	}
	
	/**
	 * Returns the queue head, the view the next RETURNVIEW will deliver, or null if the queue is
	 * empty.
	 */
	public MessageConfigureView getConfigureView(){
		MessageConfigureView configureView = null;
		if(mConfigureViews.size() > 0){
			configureView = mConfigureViews.get(0);
		}
		return configureView;
	}
	
	public boolean getIsReceiveKeyConfirm(){
		return mIsReceiveKeyConfirmFlag;
	}
	
	/**
	 * Stores the values without sending; they go out on the next PIN match or CONNECT.
	 */
	public void setSensorAcc(double x, double y, double z) {
		mSensors[0] = x;
		mSensors[1] = y;
		mSensors[2] = z;
	}
	
	/**
	 * Callbacks run on the server thread; onNetworkQualityNotification runs on the quality timer
	 * thread. After onSocketConnect or onSocketDisconnect, resumeHandleMessage must be called, or
	 * the thread that called back stays blocked on mLock.
	 */
	public interface MessageDelegate{
		public void onSocketConnect();
		public void onSocketDisconnect();
		public void onMessageConnect(MessageConnect message);
		public void onMessageConfigureView(MessageConfigureView message);
		public void onMessageKeyConfirm(MessageKeyConfirm message);
		public void onMessageFrequency(MessageFrequency message);
		public void onMessageRemoveView(MessageRemoveView message);
		public void onMessageMergeMotion(MessageMergeMotion message);
		public void onMessageUdpChanagePort(MessageUdpChangePort message);
		public void onMessageVibration(MessageVibration message);
		public void onMessageSensitivity(MessageSensitivity message);
		public void onMessageStringMode(MessageStringMode message);
		public void onMessageMergeMotionV2(MessageMergeMotionV2 message);
		public void onNetworkQualityNotification(int qualityLevel, boolean isDegraded);
	}
	
}
