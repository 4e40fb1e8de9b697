/*
 * Runs the remote-control screen: it places a touch pad page, optional game view pages and a
 * keyboard page side by side in an absolute layout, one scaled screen width apart, and slides them
 * horizontally. A transparent overlay takes every touch and sends it to the view on the current
 * page, unless the touch starts inside that view's slider bar strip; in that case the finger drags
 * all pages together, and on release they snap to the nearest page. Sensor listeners cache
 * accelerometer, gyroscope and magnetometer readings, and a background thread sends them through
 * the MessageManager singleton at a configured rate while the socket is connected. Server messages
 * arrive through the delegate callbacks. Moves between views go through a queue that the handler
 * drains one animated move at a time on the UI thread.
 */
package com.Galterex.AiwiMobile.stage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Galterex.AiwiMobile.Connection.MessageManager;
import com.Galterex.AiwiMobile.R;
import com.Galterex.AiwiMobile.message.MessageConfigureView;
import com.Galterex.AiwiMobile.message.MessageConnect;
import com.Galterex.AiwiMobile.message.MessageFrequency;
import com.Galterex.AiwiMobile.message.MessageKeyConfirm;
import com.Galterex.AiwiMobile.message.MessageMergeMotion;
import com.Galterex.AiwiMobile.message.MessageMergeMotionV2;
import com.Galterex.AiwiMobile.message.MessageMotion;
import com.Galterex.AiwiMobile.message.MessageMotionAcc;
import com.Galterex.AiwiMobile.message.MessageMotionAll;
import com.Galterex.AiwiMobile.message.MessageRemoveView;
import com.Galterex.AiwiMobile.message.MessageSensitivity;
import com.Galterex.AiwiMobile.message.MessageStringMode;
import com.Galterex.AiwiMobile.message.MessageUdpChangePort;
import com.Galterex.AiwiMobile.message.MessageVibration;
import com.Galterex.AiwiMobile.page.BaseView;
import com.Galterex.AiwiMobile.page.GameView;
import com.Galterex.AiwiMobile.page.KeyboardView;
import com.Galterex.AiwiMobile.page.PageManager;
import com.Galterex.AiwiMobile.page.TouchPadView;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class Control extends Activity implements MessageManager.MessageDelegate 
{
	
	/**
	 * Screen wake lock. onCreate acquires it, onPause releases it and onResume acquires it again
	 * if it is not held.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Static one-second window shared by all instances: time marks the window start and count is
	 * the number of sensor sends made inside it. The sensor thread resets both when a second has
	 * passed.
	 */
	static long time = 0;
	static int count = 0;
	/**
	 * Handler message codes. The move codes drive the queue of view moves and HANDLE_FINISH_STAGE
	 * closes the activity.
	 */
	private final int HANDLE_FINISH_STAGE = 10;
	private final int HANDLE_MOVE_TO_VIEW = 3000;
	private final int HANDLE_ADD_CONFIG_VIEW_TO_QUEUE = 4000;
	private final int HANDLE_REMOVE_CONFIG_VIEW_FROM_QUEUE = 4001;

	protected String DEBUG_TAG = null;
	private Activity m_context = null;
	private AbsoluteLayout mContextLayout = null;

	//sensor
	private SensorManager mSensorManager = null;
	private Sensor mAccelerometerSensor = null;
	private boolean mAccelerometerAbility = false;
	/**
	 * Last accelerometer reading after sign inversion, division by 10 and clamping to plus or
	 * minus 2.37, read by the sensor thread when it sends.
	 */
	private double[] mAccelerometer = { 0.0, 0.0, 0.0 };
	private Sensor mGyroscopeSensor = null;
	private boolean mGyroscopeAbility = false;
	private double[] mGyroscope = { 0.0, 0.0, 0.0 };
	private Sensor mMagneticSensor = null;
	private boolean mMagneticAbility = false;
	private double[] mMagnetic = { 0.0, 0.0, 0.0 };
	private int mAccuracy = 0;
	private Thread mSensorThread = null;
	private long mLastUpdateSensorTime = 0;
	/**
	 * Minimum milliseconds between two sensor sends. For example, a SENSOR_FREQUENCY of 50 gives
	 * 20 ms. onMessageFrequency recomputes it.
	 */
	private float mSensorDelayTime = 1000f / ProjectConfig.SENSOR_FREQUENCY;

	//page manager and view
	private PageManager mPageManager = null;
	/**
	 * Transparent overlay the size of the visible screen area, added above the pages so it
	 * receives all touches. addTouchView recreates it and removeTouchView nulls it.
	 */
	private View mTouchScreen = null;
	/**
	 * Black bars to the left and right of the scaled screen area, covering the pages that lie off
	 * screen.
	 */
	private View[] mBlackSideViews = new View[2];
	/**
	 * Slider bar rectangles in layout coordinates, keyed by view id: 0 for the touch pad, 1 for
	 * the keyboard and server ids for game views. They are shifted along with their views so that
	 * hit tests follow the pages.
	 */
	private Hashtable<Integer, Rect> mSliderBarRects = new Hashtable<Integer, Rect>();
	/**
	 * True from a single-finger down inside the current slider bar until the first pointer lifts.
	 * While it is set, moves drag the pages instead of reaching the views.
	 */
	private boolean mIsTouchSliderBar = false;
	/**
	 * Cleared while a page snap or animated move runs. The touch listener then returns false for
	 * every event.
	 */
	private boolean mIsEnableTouch = true;
	private Point mPreviousTouchPosition = null;
	/**
	 * Page on screen: 0 is the touch pad, 1 a game view and 2 the keyboard. getPageIndex derives
	 * it from the touch pad's x.
	 */
	private int mPageIndex = 0;
	/**
	 * Id of the view whose slider bar rectangle is hit-tested on touch down. It is set when a
	 * queued move finishes.
	 */
	private int mCurrentViewId; 

	//loading view
	private boolean mIsLoadingFlag = false;
	private AbsoluteLayout mLoadingLayout = null;

	/**
	 * When true, onStop kills the whole process. The exit menu item and a socket disconnect clear
	 * it, so they end only the activity.
	 */
	private boolean mIsNeedTerminateApplication = true;
	private ImageView mNetworkHint = null;
	/**
	 * Last reported network quality level, kept so configureView can redraw the hint after
	 * rebuilding the overlay.
	 */
	private int mNetworkQualityLevel = 0;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Set in onDestroy so an unfinished move stops scheduling further steps.
     */
    private boolean mIsDestoryStage = false;

	/**
	 * FIFO of pending view moves. Each entry maps "ViewId" and "RemoveFlag" to strings, where "1"
	 * means the game views are removed once the move ends. The head entry is the move being
	 * animated, and it stays in the list until HANDLE_REMOVE_CONFIG_VIEW_FROM_QUEUE pops it.
	 */
	private ArrayList<HashMap<String,String>> moveQueue = new ArrayList<HashMap<String,String>>();

	/**
	 * Created on the UI thread with that thread's looper, so every queue step and animation step
	 * below runs on the UI thread. Access to moveQueue is still guarded by locking the list.
	 */
	private Handler mControlHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch( msg.what )
			{
				// Drops any pending animation step so that no move runs against views that finish
				// is tearing down.
				case HANDLE_FINISH_STAGE:
					mControlHandler.removeMessages(HANDLE_MOVE_TO_VIEW);
					finish();
					break;
				// Turns the ints into strings because queue entries are string maps. arg1 is the
				// target view id and arg2 is the removal flag.
				case HANDLE_ADD_CONFIG_VIEW_TO_QUEUE:
				{
					synchronized(moveQueue)
					{
						HashMap<String,String> viewConfig = new HashMap<String,String>();
						viewConfig.put("ViewId", ""+msg.arg1);
						viewConfig.put("RemoveFlag", ""+msg.arg2);
						moveQueue.add(viewConfig);
						// Starts animating the head entry, unless a move is already running; the
						// next entry starts when that move's entry is popped.
						if(moveQueue.size() == 1 && !mControlHandler.hasMessages(HANDLE_MOVE_TO_VIEW))
						{
							Message queueMsg = new Message();
							queueMsg.what = HANDLE_MOVE_TO_VIEW;
							mControlHandler.sendMessage(queueMsg);
						}
					}
					break;
				}
				// Pops the head entry whatever its id, because arg1 is not read here. It then
				// starts the next move directly, so queued moves run back to back.
				case HANDLE_REMOVE_CONFIG_VIEW_FROM_QUEUE:
				{
					synchronized(moveQueue)
					{
						if(moveQueue.size() > 0)
						{
							moveQueue.remove(0);
							if(moveQueue.size() > 0)
							{
								HashMap<String,String> m = moveQueue.get(0);
								int viewId = Integer.parseInt(m.get("ViewId"));
								boolean removeFlag = m.get("RemoveFlag").equals("1");
								handleMoveToView(viewId, removeFlag);
							}
						}
					}
					break;
				}
				// One animation step for the head entry. An empty queue does nothing.
				// handleMoveToView posts the next step itself until the move is done.
				case HANDLE_MOVE_TO_VIEW:
				{
					synchronized(moveQueue)
					{
						if(moveQueue.size() > 0)
						{
							HashMap<String,String> m = moveQueue.get(0);
							int viewId = Integer.parseInt(m.get("ViewId"));
							boolean removeFlag = m.get("RemoveFlag").equals("1");
							handleMoveToView(viewId, removeFlag);
						}
					}
					break;
				}
			}
		}
	};

	@Override
	public void onCreate( Bundle savedInstanceState )
	{	
		super.onCreate( savedInstanceState );

		DEBUG_TAG = "▉"+getClass().getSimpleName();
		Log("onCreate");

		// Only a fresh launch builds the screen. A recreated instance finishes at once.
		if( savedInstanceState == null )
		{                
			// The window features must be requested before setContentView, which the platform
			// enforces.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.control);

			// Size of the visible screen area: the design size scaled by SCREEN_SCALE. Every page
			// is exactly this size.
			mScreenWidth = (int) (ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE);
	        mScreenHeight = (int) (ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE);
	        
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");      
			wl.acquire();

			m_context = this;

			mContextLayout = (AbsoluteLayout) this.findViewById(R.id.layout_control);
			// Starts from an empty layout, so the z-order is the order of the addView calls that
			// follow.
			mContextLayout.removeAllViews();
			mContextLayout.setKeepScreenOn(true);
			mPageManager = new PageManager(mContextLayout);
			// The touch pad sits at the base position and the keyboard one width to its right, off
			// screen. Game views are later inserted between the two.
			addTouchpadView(new Point(ProjectConfig.BASE_POSITION.x, ProjectConfig.BASE_POSITION.y));
			addKeyboardView(new Point(ProjectConfig.BASE_POSITION.x + mScreenWidth, ProjectConfig.BASE_POSITION.y));
			// Added after the pages so the overlay and black bars are drawn above them and get the
			// touches first.
			addTouchView(mContextLayout);

			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// If a device reports several sensors of the same type, the last one listed is kept.
			List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
			for( int i = 0; i < sensors.size(); i++ )
			{
				Sensor curSensor = sensors.get(i);
				switch( curSensor.getType() )
				{
				case Sensor.TYPE_ACCELEROMETER:
					mAccelerometerAbility = true;
					mAccelerometerSensor = curSensor;
					break;
				case Sensor.TYPE_GYROSCOPE:
					mGyroscopeAbility = true;
					mGyroscopeSensor = curSensor;
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					mMagneticAbility = true;
					mMagneticSensor = curSensor;
					break;
				}
			}

			// From here on, server callbacks come to this activity.
			MessageManager.singleton().setDelegate(this);
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		Log("onPause");
		super.onPause();
		wl.release();
	}

	@Override
	protected void onResume()
	{
		Log("onResume");
		super.onResume();
		// Wake locks are reference counted by default. Without this check, the first resume would
		// add a second count that onPause's single release would not undo.
		if( !wl.isHeld() )        
			wl.acquire();

		// onStop detaches the touch listener, so it is attached again on every resume.
		mTouchScreen.setOnTouchListener(getTouchListener());
		if( mAccelerometerAbility )
		{
			Log("Enable Accelerometer Sensor");
			// Only the accelerometer starts the send thread. Gyroscope and magnetic readings are
			// just cached and sent along with it.
			mSensorManager.registerListener(accelerometerListener, mAccelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
			startSensorThread();
		}
		if( mGyroscopeAbility )
		{
			Log("Enable Gyroscope Sensor");
			mSensorManager.registerListener(gyroscopeListener, mGyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
		if( mMagneticAbility )
		{
			Log("Enable Magnetic Sensor");
			mSensorManager.registerListener(magneticListener, mMagneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Each resume starts with the soft keyboard hidden, even when the keyboard page is
				// on screen.
				KeyboardView keyboardView = (KeyboardView)mPageManager.getCurrentView(2);
				keyboardView.hideVirtualKeyboard();
			}
		});

		MessageManager.singleton().resumeHandleMessage();    	
	}

	@Override
	protected void onStop()
	{
		Log("onStop");
		super.onStop();

		// Stops the touch input and the sensor feed while the activity is not visible.
		// stopSensorThread blocks until the send thread has exited.
		mTouchScreen.setOnTouchListener(null);
		if( mAccelerometerAbility )
		{
			Log("Disable Accelerometer Sensor");
			mSensorManager.unregisterListener(accelerometerListener);
			stopSensorThread();
		}
		if( mGyroscopeAbility )
		{
			Log("Disable Gyroscope Sensor");
			mSensorManager.unregisterListener(gyroscopeListener);
		}
		if( mMagneticAbility )
		{
			Log("Disable Magnetic Sensor");
			mSensorManager.unregisterListener(magneticListener);
		}

		this.runOnUiThread(new  Runnable()
		{
			@Override
			public void run()
			{
				KeyboardView keyboardView = (KeyboardView)mPageManager.getCurrentView(2, 0);
				keyboardView.setIsCanShowSoftKeyboard(false);
				keyboardView.hideVirtualKeyboard();
			}
		});

		// Leaving the screen any other way than the exit menu or a disconnect ends the entire
		// process, after telling MessageManager the session is terminating. The flag is cleared
		// first so this runs only once.
		if( mIsNeedTerminateApplication )
		{
			mIsNeedTerminateApplication = false;
			MessageManager.singleton().setTermination(true);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	@Override
	protected void onDestroy()
	{
		Log("onDestroy");
		super.onDestroy();
		mIsDestoryStage = true;
		// Pending move steps are dropped before the handler is released, so no queued step runs
		// after destroy.
		mControlHandler.removeCallbacksAndMessages(null);
		mControlHandler = null;
		// A restored instance finished in onCreate and built nothing to clean up.
		if( mPageManager == null )
			return;
		
		// onDestroy runs on the UI thread, so runOnUiThread executes this cleanup immediately
		// rather than later.
		this.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				KeyboardView keyboardView = (KeyboardView)mPageManager.getCurrentView(2, 0);
				keyboardView.hideVirtualKeyboard();
				keyboardView.destory();

				mBlackSideViews[0] = null;
				mBlackSideViews[1] = null;
				mSensorManager = null;
				mAccelerometerSensor = null;
				accelerometerListener = null;
				mGyroscopeSensor = null;
				gyroscopeListener = null;
				mMagneticSensor = null;
				magneticListener = null;
				mTouchScreen.setOnTouchListener(null);

				mSliderBarRects.clear();
				mSliderBarRects = null;

				mPageManager.destory();

				MessageManager.singleton().resumeHandleMessage();
				Log("onDestroy finished");
			}
		});
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean bResult = true;

		// Back opens the options menu instead of closing the activity. Returning true consumes the
		// key.
		switch( keyCode )
		{
		case KeyEvent.KEYCODE_BACK:
			openOptionsMenu();
			break;
		default:
			bResult = super.onKeyDown(keyCode, event);
			break;
		}

		return bResult;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// A single item with id 0, the exit command handled in onOptionsItemSelected.
		menu.add(0, 0, 0, getResources().getText(R.string.str_menu_button_exit).toString())
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
		// Clears the terminate flag before finish, so the onStop that follows ends only the
		// activity and does not kill the process.
		case 0:
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {					
					MessageManager.singleton().setTermination(true);
					KeyboardView keyboardView = (KeyboardView)mPageManager.getCurrentView(2, 0);
					keyboardView.setIsCanShowSoftKeyboard(false);
					keyboardView.hideVirtualKeyboard();
					mIsNeedTerminateApplication = false;
					finish();
				}
			});
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void Log( String log )
	{
		Utility.DebugLog(DEBUG_TAG, log);
	}

	private View.OnTouchListener getTouchListener()
	{
		View.OnTouchListener touchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				boolean isHandledTouch = true;
				// Returning false leaves the event unconsumed while a snap or move animation runs.
				if( !mIsEnableTouch )
				{
					isHandledTouch = false;
					return isHandledTouch;
				}

				TouchPadView touchPadView = (TouchPadView)mPageManager.getCurrentView(0, 0);
				GameView gameView = (GameView)mPageManager.getCurrentView(1);
				KeyboardView keyboardView = (KeyboardView)mPageManager.getCurrentView(2, 0);
				int index;
				// Before API level 8 the pointer index is always taken as 0.
				if( Build.VERSION.SDK_INT >= 8 )
				{
					index = event.getActionIndex();
				}
				else
				{
					index = 0;
				}
				int pointCount = event.getPointerCount();
				// During a slider drag the first pointer's coordinates are always used, so extra
				// fingers cannot move the pages.
				int touchPoint_X = mIsTouchSliderBar ? Float.valueOf(
						event.getX(0)).intValue() : Float.valueOf(
						event.getX(index)).intValue();
				int touchPoint_Y = mIsTouchSliderBar ? Float.valueOf(
						event.getY(0)).intValue() : Float.valueOf(
						event.getY(index)).intValue();
				Point touchPosition = new Point(touchPoint_X, touchPoint_Y);

				// getAction is not masked, so the pointer index stays in the value. The numbered
				// POINTER_2 and POINTER_3 constants match the down and up actions of pointers with
				// index 1 and 2.
				switch( event.getAction() )
				{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_3_DOWN:

					if( !mIsLoadingFlag )
					{
						// A slider drag can start only with a single finger, and only inside the
						// current view's slider bar.
						if( pointCount == 1 )
						{
							Rect sliderBarRect = mSliderBarRects
									.get(mCurrentViewId);

							Log(String.format(
									"viewId:%d, left:%d, right:%d, top:%d, bottom:%d, x:%d, y:%d",
									mCurrentViewId, sliderBarRect.left,
									sliderBarRect.right, sliderBarRect.top,
									sliderBarRect.bottom, touchPosition.x,
									touchPosition.y));
							if( Utility.rectContainPoint(
									sliderBarRect,
									touchPosition) )
							{
								mIsTouchSliderBar = true;
								mPreviousTouchPosition = touchPosition;
							}
						}
						// Other touches go to the view of the current page. The game page may have
						// no view, so its view is checked for null.
						if( !mIsTouchSliderBar )
						{
							switch( mPageIndex )
							{
							case 0:
								touchPadView.touchBegin(event);
								break;
							case 1:
								if( gameView != null )
								{
									gameView.touchBegin(event);
								}
								break;
							case 2:
								keyboardView.touchBegin(event);
								break;
							}

						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_POINTER_2_UP:
				case MotionEvent.ACTION_POINTER_3_UP:
				case MotionEvent.ACTION_CANCEL:
					if( mIsTouchSliderBar )
					{

						// Only the first pointer lifting ends a drag. Other pointers lifting while
						// a drag is in progress are ignored and not passed to any view.
						if( index == 0 )
						{
							// Touch stays off until the snap move queued by resetView finishes and
							// handleMoveToView enables it again.
							mIsEnableTouch = false;
							mIsTouchSliderBar = false;
							int pageIndex = getPageIndex();
							// The server hears of a page change as a view id: 0 for the touch pad,
							// the game view's id for page 1, and 1 for the keyboard.
							if( pageIndex != mPageIndex )
							{
								mPageIndex = pageIndex;
								switch( pageIndex )
								{
								case 0:
									MessageManager.singleton().sendSwitchView(0);
									break;
								case 1:
									if( gameView != null )
									{
										MessageManager.singleton().sendSwitchView(gameView.getViewId());
									}
									break;
								case 2:
									MessageManager.singleton().sendSwitchView(1);
									break;
								}
							}

							// Snaps the pages to the exact position of the page getPageIndex just
							// chose.
							resetView();
						}
						break;
					}
					else
					{
						switch( mPageIndex )
						{
						case 0:
							touchPadView.touchEnd(event);
							break;
						case 1:
							if( gameView != null )
							{
								gameView.touchEnd(event);
							}
							break;
						case 2:
							keyboardView.touchEnd(event);
							break;
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if( !mIsLoadingFlag )
					{
						if( mIsTouchSliderBar )
						{
							// The drag is horizontal only. Each move shifts every page and every
							// slider bar rectangle by the x change since the last move. For
							// example, a finger moving from x=300 to x=280 shifts all of them 20
							// pixels left.
							float xOffset = touchPosition.x
									- mPreviousTouchPosition.x;
							if( xOffset != 0 )
							{
								int x = touchPadView.getPosition().x
										+ Float.valueOf(xOffset).intValue();
								int y = touchPadView.getPosition().y;
								touchPadView.setPosition(new Point(x, y));

								x = keyboardView.getPosition().x + Float.valueOf(xOffset).intValue();
								y = keyboardView.getPosition().y;
								keyboardView.setPosition(new Point(x, y));
								if(gameView != null)
								{
									// All game views are given the current game view's x, so they
									// share one page slot.
									x = gameView.getPosition().x + (int) xOffset;
									y = gameView.getPosition().y;
									ArrayList<BaseView> gameViews = mPageManager.getAllViews(1);
									for( int i = 0; i < gameViews.size(); i++ )
									{
										BaseView baseView = gameViews.get(i);
										baseView.setPosition(new Point(x, y));
									}
								}
								Rect[] sliderBarRects = new Rect[mSliderBarRects
								                                 .size()];
								mSliderBarRects.values().toArray(
										sliderBarRects);
								for( int i = 0; i < sliderBarRects.length; i++ )
								{
									sliderBarRects[i].left = sliderBarRects[i].left + Float.valueOf(xOffset).intValue();
									sliderBarRects[i].right = sliderBarRects[i].right + Float.valueOf(xOffset).intValue();
								}
								// The reference point is updated only when the pages actually
								// moved.
								mPreviousTouchPosition.x = touchPosition.x;
							}
						}
						else
						{
							switch( mPageIndex )
							{
							case 0:
								touchPadView.touchMove(event);
								break;
							case 1:
								if( gameView != null )
								{
									gameView.touchMove(event);
								}
								break;
							case 2:
								keyboardView.touchMove(event);
								break;
							}
						}
					}
					break;
				default:
					break;
				}

				return isHandledTouch;
			}
		};

		return touchListener;
	}

	/**
	 * Sign-inverts each axis and divides it by 10, then clamps it to plus or minus 2.37 before
	 * caching it and passing it to MessageManager. For example, a raw reading of 9.8 becomes
	 * -0.98, and a raw reading of -30 becomes 3.0, which is clamped to 2.37. Nothing is stored
	 * while the socket is disconnected.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent sensorEvent )
		{
			if( sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
			{
				if( MessageManager.singleton().isSocketConnection() )
				{
					// The values of accelerometer listener is inverse.
					double x = sensorEvent.values[0] * (-1f) / 10f;
					double y = sensorEvent.values[1] * (-1f) / 10f;
					double z = sensorEvent.values[2] * (-1f) / 10f;
					float maxLimit = 2.37f;
					if( x > maxLimit )
					{
						mAccelerometer[0] = maxLimit;
					}
					else if(x < -maxLimit)
					{
						mAccelerometer[0] = -maxLimit;
					}
					else
					{
						mAccelerometer[0] = x;
					}
					if( y > maxLimit )
					{
						mAccelerometer[1] = maxLimit;
					}
					else if(y < -maxLimit)
					{
						mAccelerometer[1] = -maxLimit;
					}
					else
					{
						mAccelerometer[1] = y;
					}
					if( z > maxLimit )
					{
						mAccelerometer[2] = maxLimit;
					}
					else if(z < -maxLimit)
					{
						mAccelerometer[2] = -maxLimit;
					}
					else
					{
						mAccelerometer[2] = z;
					}

					MessageManager.singleton().setSensorAcc(mAccelerometer[0], mAccelerometer[1], mAccelerometer[2]);
				}
			}
		}

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}
	};

	/**
	 * Caches raw gyroscope values. The sensor thread reads them when it builds motion messages.
	 */
	private SensorEventListener gyroscopeListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent event )
		{
			if( event.sensor.getType() == Sensor.TYPE_GYROSCOPE )
			{
				mGyroscope[0] = event.values[0];
				mGyroscope[1] = event.values[1];
				mGyroscope[2] = event.values[2];
			}
		}

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}
	};

	/**
	 * Caches raw magnetic field values. They are sent as the magnetic field or as raw heading,
	 * depending on the motion message type.
	 */
	private SensorEventListener magneticListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent event )
		{
			if( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
			{
				mMagnetic[0] = event.values[0];
				mMagnetic[1] = event.values[1];
				mMagnetic[2] = event.values[2];
			}
		}

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}
	};

	public void startSensorThread()
	{
		// An existing thread is interrupted and then polled every 20 ms until it nulls
		// mSensorThread on its way out. Only then is a new thread created, so at most one send
		// thread runs.
		if( mSensorThread != null )
		{
			mSensorThread.interrupt();
			while( mSensorThread != null )
			{
				try
				{
					Thread.sleep(20);
				}
				catch( InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}
		mSensorThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while( true )
				{
					if( MessageManager.singleton().isSocketConnection() )
					{                    	
						long nowTime = System.currentTimeMillis();
						// Sends only when more than mSensorDelayTime has passed since the last
						// send. The 1 ms sleep below makes this a polling loop.
						if( nowTime - mLastUpdateSensorTime > mSensorDelayTime )
						{
							mLastUpdateSensorTime = nowTime;
							if( time==0 )
								time=nowTime;
							else if(nowTime-time>=1000)
							{
								time=nowTime;
								count = 0;
							}

							count++;
							int currentViewId = mCurrentViewId;
							// In motion mode, the MessageManager flags pick the message type.
							// Otherwise only the accelerometer values are sent.
							if( MessageManager.singleton().isMotionMode() )
							{
                        		if(MessageManager.singleton().isMergeMotionV2())
                        		{
                        			// ACC sends the accelerometer only and ALL sends all three
                        			// sensors. Any other motion type sends nothing.
                        			switch( MessageManager.singleton().getMotionType() )
                        			{
                        				case MOTION_TYPE_ACC:
                        				{
				                        	MessageMotionAcc message = new MessageMotionAcc();
				                            message.setAccelerometer(mAccelerometer[0], mAccelerometer[1], mAccelerometer[2]);
				                            MessageManager.singleton().sendMotion(message);
				                            break;
                            			}
                            				
                        				case MOTION_TYPE_ALL:
                        				{
				                            MessageMotionAll message = new MessageMotionAll();
				                            message.setAccelerometer(mAccelerometer[0], mAccelerometer[1], mAccelerometer[2]);
				                            message.setGyroscope(mGyroscope[0], mGyroscope[1], mGyroscope[2]);
				                            message.setMagneticField(mMagnetic[0], mMagnetic[1], mMagnetic[2]);
				                            MessageManager.singleton().sendMotion(message);
				                            break;
                        				}
                        			}
                        		}
                        		else
                        		{
	                        		// Motion message that carries all three sensors, with the
	                        		// magnetic values as raw heading, plus the accuracy field.
	                        		MessageMotion message = new MessageMotion();
	                        		message.setAccelerometer(mAccelerometer[0], mAccelerometer[1], mAccelerometer[2]);
	                        		message.setGyroscope(mGyroscope[0], mGyroscope[1], mGyroscope[2]);
	                        		message.setRawHeading(mMagnetic[0], mMagnetic[1], mMagnetic[2]);                        		
	                        		message.setAccuracy(mAccuracy);
	                        		MessageManager.singleton().sendMotion(message);
                        		}
							}
							else
							{
								MessageManager.singleton().sendAccelerometer(mAccelerometer[0], mAccelerometer[1], mAccelerometer[2]);
							}
						}
					}

					// The sleep is where an interrupt from stop or restart is seen. An interrupt
					// that arrives during a send leaves the interrupt flag set, so this sleep then
					// throws at once, and the catch clears the field and leaves the loop.
					try
					{
						Thread.sleep(1);
					}
					catch( InterruptedException e )
					{
						e.printStackTrace();
						mSensorThread = null;
						break;
					}
				}
			}
		});
		mSensorThread.setName("▉Sensor Thread");
	    // Daemon, so the thread never keeps the process alive on its own.
	    mSensorThread.setDaemon(true);
		mSensorThread.start();
	}

	public void stopSensorThread()
	{
		// Blocks the calling thread, here the UI thread in onStop, until the send thread clears
		// mSensorThread after its interrupted sleep.
		if( mSensorThread != null )
		{
			mSensorThread.interrupt();
			while( mSensorThread != null )
			{
				try
				{
					Thread.sleep(20);
				}
				catch( InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void resetView()
	{
		Log("Start reset view");
		Log(String.format("page index:%d", mPageIndex));
		// Queues a move to the view that mPageIndex points to, keeping the game views. This snaps
		// a released drag to the exact page position.
		BaseView currentView = mPageManager.getCurrentView(mPageIndex);
		Message queueMsg = new Message();
		queueMsg.what = HANDLE_ADD_CONFIG_VIEW_TO_QUEUE;
		queueMsg.arg1 = currentView.getViewId();
		queueMsg.arg2 = 0;
		mControlHandler.sendMessage(queueMsg);
	}

	/**
	 * Ids 0 and 1 are the built-in touch pad and keyboard pages and only clear existing game
	 * views, the keyboard taking the game page's place. Any other id adds a game view and queues a
	 * move to it.
	 */
	private void configureView( final MessageConfigureView message )
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int viewId = message.getViewId();
				TouchPadView touchPadView = (TouchPadView) mPageManager.getCurrentView(0, 0);
				KeyboardView keyboardView = (KeyboardView) mPageManager.getCurrentView(2, 0);
				GameView gameView = (GameView) mPageManager.getCurrentView(1);

				switch( viewId )
				{
					case 0:
					case 1:
					{
						// When game views exist, removes them all. The keyboard is placed one
						// width to the right of the touch pad and its slider bar is moved with it.
						// For example, with the touch pad at x=0 and a width of 400, the keyboard
						// and its bar end up at x=400 to 800.
						if( mPageManager.getViewCount(1) > 0 )
						{
							mPageManager.removeAllView(1);
							int keyboardX = touchPadView.getPosition().x + mScreenWidth;
							keyboardView.setPosition(new Point(keyboardX, touchPadView.getPosition().y));
							Rect keyboardSliderBarRect = mSliderBarRects.get(1);
							keyboardSliderBarRect.left = keyboardX;
							keyboardSliderBarRect.right = keyboardX + mScreenWidth;
						}
						break;
					}
					default:
					{
						// The previous game view's id is remembered so that it can be dropped
						// after the new view takes over page 1.
						int originGameViewId = -1;
						if( gameView != null )
						{
							originGameViewId = gameView.getViewId();
						}
						// The overlay and the hint are removed here and added back after the game
						// view, so they stay above it in z-order.
						removeTouchView();
						removeNetworkQualityHint();
						int moveX = touchPadView.getPosition().x;
						int moveY = touchPadView.getPosition().y;
						int pageIndex = getPageIndex();
						switch( pageIndex )
						{
							// On the touch pad page, the new game view goes one width to the right
							// and the keyboard is pushed a further width to the right, along with
							// its slider bar.
							case 0:
							{
								moveX = moveX + mScreenWidth;
								addGameView(new Point(moveX, moveY), true, message);
								moveX = moveX + mScreenWidth;
								keyboardView.setPosition(new Point(moveX, moveY));
								Rect keyboardSliderBarRect = mSliderBarRects.get(1);
								keyboardSliderBarRect.left = moveX;
								keyboardSliderBarRect.right = moveX + mScreenWidth;
								break;
							}
							case 1:
							{
								int gameViewCount = mPageManager.getViewCount(1);
								if( gameViewCount > 0 )
								{
									moveX = moveX + mScreenWidth;
									addGameView(new Point(moveX, moveY), true, message);
								}
								else
								{
									moveX = moveX - mScreenWidth;
									touchPadView.setPosition(new Point(moveX, moveY));
									Rect baseSliderBarRect = mSliderBarRects.get(0);
									baseSliderBarRect.left = moveX;
									baseSliderBarRect.right = moveX + mScreenWidth;
									moveX = moveX + mScreenWidth;
									addGameView(new Point(moveX, moveY), true, message);
								}

								break;
							}
							// On the keyboard page, the touch pad and its bar shift one width left
							// and the new game view takes the touch pad's former x. The keyboard,
							// which is on screen, does not move.
							case 2:
							{
								moveX = moveX - mScreenWidth;
								touchPadView.setPosition(new Point(moveX, moveY));
								Rect baseSliderBarRect = mSliderBarRects.get(0);
								baseSliderBarRect.left = moveX;
								baseSliderBarRect.right = moveX + mScreenWidth;
								moveX = moveX + mScreenWidth;
								addGameView(new Point(moveX, moveY), true, message);
								break;
							}
						}
						addNetworkQualityHint(mContextLayout, mNetworkQualityLevel);
						addTouchView(mContextLayout);
						mPageManager.switchViewFromPage(1, viewId);
						// Removes the old game view from page 1 and sends a message that pops the
						// current head of the move queue.
						if( originGameViewId != -1 )
						{
							mPageManager.removeViewFromPage(1, originGameViewId);
							Message queueMsg = new Message();
							queueMsg.what = HANDLE_REMOVE_CONFIG_VIEW_FROM_QUEUE;
							queueMsg.arg1 = originGameViewId;
							queueMsg.arg2 = 0;
							mControlHandler.sendMessage(queueMsg);
						}
						break;
					}
				}

				// Queues a move to the configured id, which for a new game view slides that view
				// onto the screen.
				removeLoadingView();
				Message queueMsg = new Message();
				queueMsg.what = HANDLE_ADD_CONFIG_VIEW_TO_QUEUE;
				queueMsg.arg1 = viewId;
				queueMsg.arg2 = 0;
				mControlHandler.sendMessage(queueMsg);
			}
		});
	}

	private void removeView( int viewId )
	{
		// Ids 0 and 1 are the built-in pages and cannot be removed, so the request is only logged.
		switch( viewId )
		{
		case 0:
		case 1:
			Log(String.format("WARNING!! Server bug, why call me remove view:%d", viewId));
			break;
		default:
		{
			// Every game id queues the same move back to the touch pad with the removal flag set,
			// so all game views go, not only the named one.
			Message queueMsg = new Message();
			queueMsg.what = HANDLE_ADD_CONFIG_VIEW_TO_QUEUE;
			queueMsg.arg1 = 0; // move back to the touch pad view
			queueMsg.arg2 = 1; // 1: remove game views, 0: keep them
			mControlHandler.sendMessage(queueMsg);
			break;
		}
		}
	}

	/**
	 * Advances one animation step toward the target view and returns true only once the touch pad
	 * already sits at the target x. The touch pad target is BASE_POSITION.x. The keyboard target
	 * is two page widths left with a game view and one without. A game view target is one width
	 * left, after that view is made current. An unknown game id drops its move from the queue and
	 * returns false without moving anything.
	 */
	private boolean didMoveView(int viewId, TouchPadView touchPadView, GameView gameView, KeyboardView keyboardView)
	{
		boolean isMoveDone = false;
		int targetToPosx = 0;
		switch( viewId )
		{
		case 0:
			targetToPosx = ProjectConfig.BASE_POSITION.x;
			break;
		case 1:
		{
			if( gameView != null )
			{
				targetToPosx = ProjectConfig.BASE_POSITION.x - mScreenWidth * 2;
			}
			else
			{
				targetToPosx = ProjectConfig.BASE_POSITION.x - mScreenWidth;
			}
			break;
		}
		default: // to game view
		{
			targetToPosx = ProjectConfig.BASE_POSITION.x - mScreenWidth;
			// Makes the target game view current, so the steps below move that view along with the
			// pages.
			gameView = (GameView) mPageManager.getViewByViewId(1, viewId);
			if(gameView == null)
			{
				Log(String.format("move to view:%d failed, game view is not exist!", viewId));
				// The move is dropped; the next step starts the next queued move, if any.
				moveQueue.remove(0);
				mIsEnableTouch = true;
				return isMoveDone;
			}
			
			mPageManager.switchViewFromPage(1, viewId);
			gameView = (GameView) mPageManager.getCurrentView(1);
			break;
		}
		}

		// Move a third of the remaining distance per step, at least one pixel.
		float step = 3;
		float moveX = 0;
		float dist = targetToPosx - touchPadView.getPosition().x;
		// The shift is truncated to an int when applied, but it is never smaller than one pixel
		// toward the target, so every move ends. For example, a distance of 300 goes 100, 66, 44,
		// 30, 20, 13, 9, 6, 4, 2, 2, 1, 1, 1, 1, and the following call sees 0 and reports done.
		moveX = (dist) / step;
		if( moveX < 0 && moveX > -1 )
		{
			moveX = -1;
		}
		else if( moveX > 0 && moveX < 1 )
		{
			moveX = 1;
		}

		if( dist != 0 )
		{
			// The slider bars shift by the same int amount as the views, so hit tests stay aligned
			// with the pages.
			Rect[] sliderBarRects = new Rect[mSliderBarRects.size()];
			mSliderBarRects.values().toArray(
					sliderBarRects);
			for( Rect sliderBarRect : sliderBarRects )
			{
				sliderBarRect.left = sliderBarRect.left + Float.valueOf(moveX).intValue();
				sliderBarRect.right = sliderBarRect.right + Float.valueOf(moveX).intValue();
			}

			int x = touchPadView.getPosition().x + Float.valueOf(moveX).intValue();
			int y = touchPadView.getPosition().y;
			touchPadView.setPosition(new Point(x, y));

			x = keyboardView.getPosition().x + Float.valueOf(moveX).intValue();
			y = keyboardView.getPosition().y;
			keyboardView.setPosition(new Point(x, y));

			if( gameView != null )
			{
				x = gameView.getPosition().x + Float.valueOf(moveX).intValue();
				y = gameView.getPosition().y;
				ArrayList<BaseView> gameViews = mPageManager.getAllViews(1);
				for( int i = 0; i < gameViews.size(); i++ )
				{
					BaseView baseView = gameViews.get(i);
					baseView.setPosition(new Point(x, y));
				}
			}
		}
		else
		{
			isMoveDone = true;
		}
		
		return isMoveDone;
	}

	private void handleMoveToView(final int viewId, final boolean isRemoveGameView)
	{
		// Touch stays disabled through every animation step. It is enabled again only when the
		// move is done.
		mIsEnableTouch = false;
		final boolean isMoveDone;
		TouchPadView touchPadView = (TouchPadView) mPageManager.getCurrentView(0, 0);
		GameView gameView = (GameView) mPageManager.getCurrentView(1);
		KeyboardView keyboardView = (KeyboardView)mPageManager.getCurrentView(2, 0);
		isMoveDone = didMoveView(viewId, touchPadView, gameView, keyboardView);
		
		// On arrival the server is told which view is on screen. The soft keyboard may show only
		// when the target is the keyboard, id 1.
		if( isMoveDone )
		{
			MessageManager.singleton().sendSwitchView(viewId);
			if( viewId == 1 )
			{
				keyboardView.setIsCanShowSoftKeyboard(true);
				keyboardView.showVirtualKeyboard();
			}
			else
			{
				keyboardView.setIsCanShowSoftKeyboard(false);
				keyboardView.hideVirtualKeyboard();
			}

			if( isRemoveGameView )
			{
				ArrayList<BaseView> gameViews = mPageManager.getAllViews(1);
				if(gameViews != null)
				{
					// Each pass takes the first remaining game view. When it is the last one, the
					// keyboard moves into its slot and takes over its slider bar's x range, so the
					// keyboard stays next to the touch pad once the game views are gone.
					while(gameViews.size() > 0)
					{
						GameView lastGameView = (GameView) gameViews.get(0);
						if(gameViews.size() == 1)
						{
							keyboardView.setPosition(lastGameView.getPosition());
							Rect newSliderRect = null;
							Enumeration<Integer> enumKey = mSliderBarRects.keys();
							while(enumKey.hasMoreElements())
							{
							    int key = enumKey.nextElement();
							    if(key == lastGameView.getViewId())
							    {
							    	newSliderRect = mSliderBarRects.get(key);
							    	break;
							    }
							}
							if(newSliderRect != null)
							{
								Rect keyboardSliderRect = mSliderBarRects.get(1);
								keyboardSliderRect.left = newSliderRect.left;
								keyboardSliderRect.right = newSliderRect.right;
							}
						}
						removeGameView(lastGameView.getViewId());
					}
				}
			}
			// Page index and current id are set only after the move has reached its target. The
			// message that follows pops this move and starts the next queued one.
			mPageIndex = getPageIndex();
			mCurrentViewId = viewId;
			mIsEnableTouch = true;
						
			Message queueMsg = new Message();
			queueMsg.what = HANDLE_REMOVE_CONFIG_VIEW_FROM_QUEUE;
			queueMsg.arg1 = viewId;
			mControlHandler.sendMessage(queueMsg);
		}
		else
		{
			// Not yet there: the layout is redrawn and the next step is posted as a new handler
			// message, so the steps run one per pass of the message loop.
			mContextLayout.invalidate();
			if(!mIsDestoryStage)
			{
				this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Message queueMsg = new Message();
						queueMsg.what = HANDLE_MOVE_TO_VIEW;
						mControlHandler.sendMessage(queueMsg);
					}
				});
			}
		}
	}

	/**
	 * Works out the page from the touch pad's x relative to BASE_POSITION.x. An exact multiple of
	 * the width gives the slot directly. Any other x snaps to the nearer slot, switching once the
	 * drag has passed half a width. For example, taking BASE_POSITION.x as 0 and a width of 400,
	 * x=-100 gives page 0, x=-300 gives page 1 and x=-700 gives page 2. Slot 1 reports page 2 when
	 * there is no game view, because the keyboard sits there. Any x right of the base gives 0.
	 */
	private int getPageIndex()
	{
		int index = 0;
		GameView gameView = (GameView) mPageManager.getCurrentView(1);
		TouchPadView baseView = (TouchPadView) mPageManager.getCurrentView(0, 0);
		int positionX = baseView.getPosition().x;

		if( positionX <= ProjectConfig.BASE_POSITION.x )
		{
			if( (positionX - ProjectConfig.BASE_POSITION.x) % mScreenWidth == 0 )
			{
				for( int i = 0; i <= 2; i++ )
				{
					if( positionX == ProjectConfig.BASE_POSITION.x - mScreenWidth * i )
					{
						index = i;
						if( gameView == null && i == 1 )
						{
							index = 2;
						}
						break;
					}
				}
			}
			else
			{
				// For each slot i, from and to are that slot's left and right edges. lastPositionX
				// is the touch pad's right edge. The first two tests apply the half-width
				// threshold toward the neighbouring slot, and the third matches an edge inside
				// slot i.
				for( int i = 0; i <= 2; i++ )
				{
					int expectRangle_from = ProjectConfig.BASE_POSITION.x - mScreenWidth * i;
					int expectRangle_to = ProjectConfig.BASE_POSITION.x - mScreenWidth * (i - 1);
					int fromOffset = (int) ((expectRangle_to - expectRangle_from) * 0.5f);
					int toOffset = (int) ((expectRangle_from - expectRangle_to) * 0.5f);
					int lastPositionX = positionX + mScreenWidth;
					if( positionX >= expectRangle_to + toOffset && positionX < expectRangle_to )
					{
						if( i == 0 )
						{
							index = i;
						}
						else
						{
							index = i - 1;
						}
						break;
					}
					else if( lastPositionX <= expectRangle_from + fromOffset && lastPositionX > expectRangle_from )
					{
						if( i == 2 )
						{
							index = i;
						}
						else
						{
							index = i + 1;
						}
						break;
					}
					else if( positionX >= expectRangle_from && positionX <= expectRangle_to
							|| lastPositionX >= expectRangle_from && lastPositionX <= expectRangle_to )
					{
						index = i;
						break;
					}
				}

				if( index == 1 && gameView == null )
				{
					index = 2;
				}
			}
		}

		Log("Current page index is page " + index + ".");
		return index;
	}

	public void addLoadingView()
	{
		// The flag is set on the calling thread, before the overlay is drawn, so touches are
		// blocked immediately. A second call is ignored while it is set.
		if( !mIsLoadingFlag )
		{
			mIsLoadingFlag = true;
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AbsoluteLayout loadingLayout = new AbsoluteLayout(m_context);
					// Translucent grey layer over the screen area, with a 130 by 130 progress
					// spinner (scaled) centred in it.
					loadingLayout.setBackgroundColor(Color.argb(100, 50, 50, 50));
					loadingLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(mScreenWidth, mScreenHeight, ProjectConfig.BASE_POSITION.x, ProjectConfig.BASE_POSITION.y));
					int progressBarSize_Width = Float.valueOf(130f * ProjectConfig.SCREEN_SCALE).intValue();
					int progressBarSize_Height = Float.valueOf(130f * ProjectConfig.SCREEN_SCALE).intValue();
					int progressBarPosition_X = Float.valueOf((mScreenWidth - progressBarSize_Width) / 2f).intValue();
					int progressBarPosition_Y = Float.valueOf((mScreenHeight - progressBarSize_Height) / 2f).intValue();
					ProgressBar progressBar = new ProgressBar(m_context);
					progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(progressBarSize_Width, progressBarSize_Height, progressBarPosition_X, progressBarPosition_Y));
					progressBar.setVisibility(View.VISIBLE);
					loadingLayout.addView(progressBar);
					mLoadingLayout = loadingLayout;
					mContextLayout.addView(mLoadingLayout);
				}
			});
		}
	}

	private void removeLoadingView()
	{
		// Also clears the loading flag, which lets touch down and move events through again.
		mContextLayout.removeView(mLoadingLayout);
		mIsLoadingFlag = false;
	}

	private void addTouchpadView(Point position)
	{
		int viewId = 0;
		TouchPadView touchPadView = new TouchPadView(this, mScreenWidth, mScreenHeight);
		touchPadView.setViewId(viewId);
		touchPadView.setPosition(position);
		
		mPageManager.addViewIntoPage(
				0, touchPadView);
		// The slider bar is a strip 30 scaled pixels tall along the bottom edge of the page, as
		// wide as the page.
		mSliderBarRects.put(viewId, new Rect(position.x, (int) (mScreenHeight - 30 * ProjectConfig.SCREEN_SCALE),
				position.x + mScreenWidth, mScreenHeight));
	}

	private void addGameView(Point position, boolean isEnabled, MessageConfigureView message)
	{
		// A game view takes its id from the server message. It gets the same bottom slider strip
		// as the touch pad, stored under that id.
		int viewId = message.getViewId();
		GameView gameView = new GameView(m_context, mScreenWidth, mScreenHeight, message);
		gameView.setViewId(viewId);
		gameView.setPosition(position);
		gameView.setIsEnabled(isEnabled);
		mPageManager.addViewIntoPage(
				1, gameView);
		mSliderBarRects.put(viewId, new Rect(position.x, (int) (mScreenHeight - 30 * ProjectConfig.SCREEN_SCALE),
				position.x + mScreenWidth, mScreenHeight));
	}
	
	private void removeGameView(final int viewId)
	{
		Log(String.format("Remove game view:%d", viewId));
		// Posts the removal of the page-1 view and its slider rectangle to the UI thread.
		this.runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				mPageManager.removeViewFromPage(1, viewId);  	
				mSliderBarRects.remove(viewId);
			}
		});
	}

	private void addKeyboardView(Point position)
	{
		int viewId = 1;
		// The keyboard is always view id 1 on page 2. Its slider bar is the band from 240 to 270
		// scaled pixels down, not the bottom strip.
		KeyboardView keyboardView = new KeyboardView(this, mScreenWidth, mScreenHeight);
		keyboardView.setViewId(viewId);
		keyboardView.setPosition(new Point(position));
		
		mPageManager.addViewIntoPage(
				2, keyboardView);
		mSliderBarRects.put(viewId, new Rect(position.x, (int) (240 * ProjectConfig.SCREEN_SCALE),
				position.x + mScreenWidth, (int) (270 * ProjectConfig.SCREEN_SCALE)));
	}

	private void addTouchView(AbsoluteLayout contextLayout)
	{
		// Each black bar is half of the unused screen width. The right bar gets one extra pixel so
		// the truncated halves cover the whole margin. For example, a 1 pixel margin gives a width
		// of 0.5, which truncates to 0, and the extra pixel makes the right bar 1 wide.
		int blackViewWidth = Float.valueOf((ProjectConfig.SCREEN_WIDTH - mScreenWidth) / 2f).intValue();
		mBlackSideViews[0] = new View(this);
		mBlackSideViews[0].setBackgroundColor(Color.BLACK);
		mBlackSideViews[0].setLayoutParams(new AbsoluteLayout.LayoutParams(blackViewWidth, mScreenHeight, 0, ProjectConfig.BASE_POSITION.y));
		contextLayout.addView(mBlackSideViews[0]);
		mBlackSideViews[1] = new View(this);
		mBlackSideViews[1].setBackgroundColor(Color.BLACK);
		mBlackSideViews[1].setLayoutParams(new AbsoluteLayout.LayoutParams(blackViewWidth + 1, mScreenHeight, ProjectConfig.BASE_POSITION.x
				+ mScreenWidth, ProjectConfig.BASE_POSITION.y));
		contextLayout.addView(mBlackSideViews[1]);
		mTouchScreen = new View(this);
		mTouchScreen.setLayoutParams(new AbsoluteLayout.LayoutParams(mScreenWidth, mScreenHeight, ProjectConfig.BASE_POSITION.x, ProjectConfig.BASE_POSITION.y));
		mTouchScreen.setOnTouchListener(getTouchListener());
		contextLayout.addView(mTouchScreen);
	}

	private void addNetworkQualityHint( AbsoluteLayout contextLayout, int level )
	{    	

		Log("level:" + level);

		// Any previous hint is removed first, so only one hint view is ever in the layout.
		if( mNetworkHint != null )
		{
			removeNetworkQualityHint();
		}

		mNetworkHint = new ImageView(this);

		// Opacity grows with the level: 85 per step, so level 1 gives 85, level 2 gives 170 and
		// level 3 gives 255, fully opaque.
		float alpha = 85 * (float) level;
		mNetworkHint.setImageResource(R.drawable.pic_signal_weak);
		mNetworkHint.setAlpha((int) alpha);

		// The hint strip spans the design width (scaled) and is 49 scaled pixels tall, at the
		// top-left of the screen area.
		int width = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE).intValue();
		int height = Float.valueOf(49f * ProjectConfig.SCREEN_SCALE).intValue();
		int x = ProjectConfig.BASE_POSITION.x;
		int y = ProjectConfig.BASE_POSITION.y;
		mNetworkHint.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		contextLayout.addView(mNetworkHint);

	}	

	private void removeNetworkQualityHint()
	{
		if( mNetworkHint != null )
		{
			mContextLayout.removeView(mNetworkHint);
			mNetworkHint = null;
		}
	}

	private void removeTouchView()
	{
		// The overlay is dropped along with the bars, so until addTouchView runs again no touches
		// reach the pages.
		mContextLayout.removeView(mTouchScreen);
		mContextLayout.removeView(mBlackSideViews[0]);
		mContextLayout.removeView(mBlackSideViews[1]);
		mTouchScreen = null;
		mBlackSideViews[0] = null;
		mBlackSideViews[1] = null;
	}

	//delegate
	@Override
	public void onSocketDisconnect()
	{
		// Clears the terminate flag so the onStop that follows finish ends only the activity.
		// finish goes through the handler, which also cancels any move step still pending.
		mIsNeedTerminateApplication = false;
		Message queueMsg = new Message();
		queueMsg.what = HANDLE_FINISH_STAGE;
		mControlHandler.sendMessage(queueMsg);
	}
	
	@Override
	public void onSocketConnect()
	{
		
	}

	@Override
	public void onNetworkQualityNotification( final int level , final boolean isDegraded)
	{
		// Stored before posting, so a configureView that rebuilds the overlay redraws the hint at
		// the latest level.
		mNetworkQualityLevel = level;
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				switch( level )
				{
				// Level 0 removes the hint. Any other level redraws it, and a vibration of 100 ms
				// comes first when the quality has dropped.
				case 0:
					removeNetworkQualityHint();
					break;
				default:
					if(isDegraded)
					{
						Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); 
					    vibrator.vibrate(100);
					}
					addNetworkQualityHint(mContextLayout, level);
					break;
				}
			}
		});
	}

	@Override
	public void onMessageConfigureView( final MessageConfigureView message )
	{
		// configureView posts to the UI thread again itself, so the work runs from a nested post.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				configureView(message);
			}
		});
	}

	@Override
	public void onMessageKeyConfirm( MessageKeyConfirm message )
	{
	}

	@Override
	public void onMessageFrequency( MessageFrequency message )
	{
		// The rate is read from ProjectConfig rather than from the message. The sensor thread uses
		// the new interval on its next timing check.
		mSensorDelayTime = 1000f / ProjectConfig.SENSOR_FREQUENCY;
		Log("m_sensorDelayTime:" + mSensorDelayTime + " SENSOR_FREQUENCY:" + ProjectConfig.SENSOR_FREQUENCY);
	}

	@Override
	public void onMessageVibration( MessageVibration message )
	{
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); 
	    // Vibrates for 300 ms per unit of the message's number. For example, 2 gives 600 ms.
	    vibrator.vibrate(message.getNumber() * 300);
	}

	@Override
	public void onMessageSensitivity( MessageSensitivity message )
	{
	}

	@Override
	public void onMessageRemoveView( final MessageRemoveView message )
	{
		Log(String.format("onMessageRemoveView, remove game view:%d", message.getViewId()));
		// The removal runs on the UI thread, where it queues a move back to the touch pad.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				removeView(message.getViewId());
			}
		});
	}

	@Override
	public void onMessageUdpChanagePort( MessageUdpChangePort message )
	{
	}
	
	@Override
	public void onMessageMergeMotion( MessageMergeMotion message )
	{
	}

	@Override
	public void onMessageMergeMotionV2( MessageMergeMotionV2 message )
	{
	}
	
	@Override
	public void onMessageStringMode(final MessageStringMode message )
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Passes the server's string mode flag to the keyboard view, always with true as
				// the second argument.
				KeyboardView keyboardView = (KeyboardView)mPageManager.getCurrentView(2, 0);
				keyboardView.setStringMode(message.isEnableStringMode(),true);
			}
		});		
	}
	
	@Override
	public void onMessageConnect( MessageConnect message )
	{
	}
}
