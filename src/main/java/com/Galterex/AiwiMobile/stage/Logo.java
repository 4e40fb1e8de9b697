/*
 * Shows a splash screen for two seconds, then opens Login or Lobby depending on the stored
 * auto-login data. onCreate writes the screen scale and centring offsets into ProjectConfig for
 * the rest of the app, records the sensor types, and draws the logo and version text. It also
 * stores the installed version in CheckUpdate and starts the server version check. onResume posts
 * a delayed message that mainHandler turns into nextState, and onPause cancels it, so leaving
 * early restarts the full delay on return. A wake lock and keep-screen-on stop the display from
 * dimming meanwhile.
 */
package com.Galterex.AiwiMobile.stage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.Galterex.AiwiMobile.Connection.CheckUpdate;
import com.Galterex.AiwiMobile.R;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

import java.util.List;

public class Logo extends Activity
{
	protected String DEBUG_TAG = null;
	
	private AbsoluteLayout m_contextLayout = null;	
	private PowerManager.WakeLock wl;	
	
	/**
	 * Only message 100, posted by onResume, is acted on; it triggers nextState.
	 */
	private Handler mainHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{			
	        if (msg.what == 100)// timeout
	        {
	        	nextState();
			}
	    }
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //===Debug info===
  		DEBUG_TAG = "▉" + this.getClass().getSimpleName();
  		Utility.DebugLog( DEBUG_TAG, "onCreate");

  		//remove title bar
  		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  		// requestWindowFeature has to run before setContentView, which Android enforces by
  		// throwing otherwise.
  		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.logo);
        
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
	    // onPause releases this lock, and onResume re-acquires it only when it is not held, so
	    // there is never more than one acquisition at a time.
	    wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
	    wl.acquire();
        
        m_contextLayout = (AbsoluteLayout)findViewById(R.id.layout_logo);   
        m_contextLayout.setKeepScreenOn(true);	//不進入休眠狀態(螢幕不會自動變暗)
        
        //get window-handle
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        
        //Android screen parameter
        ProjectConfig.SCREEN_WIDTH = dm.widthPixels;
        ProjectConfig.SCREEN_HEIGHT = dm.heightPixels;
        ProjectConfig.SCREEN_SCALE_X = ProjectConfig.SCREEN_WIDTH / ProjectConfig.SCREEN_DEFAULT_WIDTH;
        ProjectConfig.SCREEN_SCALE_Y = ProjectConfig.SCREEN_HEIGHT / ProjectConfig.SCREEN_DEFAULT_HEIGHT;
        
        // The smaller scale fits the default-sized area inside both screen dimensions, and the
        // offsets centre it. Example: with scale 1.5, screen width 1280 and default width 800,
        // BASE_POSITION.x = (1280 - 1200) / 2 = 40.
        ProjectConfig.SCREEN_SCALE = (ProjectConfig.SCREEN_SCALE_X <= ProjectConfig.SCREEN_SCALE_Y)?ProjectConfig.SCREEN_SCALE_X:ProjectConfig.SCREEN_SCALE_Y;
        ProjectConfig.BASE_POSITION.x = Float.valueOf((ProjectConfig.SCREEN_WIDTH - (ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE))/2f).intValue();
        ProjectConfig.BASE_POSITION.y = Float.valueOf((ProjectConfig.SCREEN_HEIGHT - (ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE))/2f).intValue();
        
      //sensor list
        String sensor_list = "";
        SensorManager mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> mSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        
        // Appends one token per accelerometer, gyroscope or magnetic sensor found, e.g. "acc;mr;".
        // Other types are skipped, and a type present twice is listed twice.
        for(int i=0;i<mSensors.size();i++)
		{
			switch( mSensors.get(i).getType() )
			{
				case Sensor.TYPE_ACCELEROMETER:			//G-sensor
				{					
					sensor_list += "acc;";
					break;
				}
				case Sensor.TYPE_GYROSCOPE:				//Gyro-sensor
				{
					sensor_list += "gyro;";
					break;
				}
				case Sensor.TYPE_MAGNETIC_FIELD:			//M-r sensor
				{
					sensor_list += "mr;";
					break;
				}
			}
		}
        
        ProjectConfig.SENSOR_LIST = sensor_list;
        
        // The logo fills the scaled default area at the centring offset, leaving equal margins on
        // the longer axis.
        int width = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE).intValue();
  		int height = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE).intValue();
  		int x = ProjectConfig.BASE_POSITION.x;
  		int y = ProjectConfig.BASE_POSITION.y; 
  		
  		//===LOGO 底圖===
  		View logoView = new View( this );
  		logoView.setBackgroundResource(R.drawable.pic_logo);
  		logoView.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
  		m_contextLayout.addView(logoView);
  		
  		//版本資訊路徑
  		String versionPath = String.format("%s%s", getString(R.string.update_webservice_apipath), "android_version.xml");
  		
  		// LocalAppVersion must be set before startCheck, because the version handler compares the
  		// server version with it. If the lookup fails, the field keeps its previous value.
  		try 
  		{
  			//本機目前版本
  			CheckUpdate.LocalAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} 
  		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
  		
  		width = Float.valueOf(ProjectConfig.SCREEN_WIDTH).intValue();
  		// The text sits in a strip as wide as the screen and 16 default units tall, placed at the
  		// logo's top-left offset.
  		height = Float.valueOf(16f * ProjectConfig.SCREEN_SCALE).intValue();
  		x = ProjectConfig.BASE_POSITION.x;
  		y = ProjectConfig.BASE_POSITION.y; 
  		
  		//===版本文字===
  		TextView version_tv = new TextView( this );  		
  		// Shows the installed versionName followed by ".000".
  		version_tv.setText( String.format("v %s.%s", CheckUpdate.LocalAppVersion, "000") );
  		version_tv.setTextSize(10.0f);
  		version_tv.setTextColor(Color.GRAY);
  		version_tv.setGravity(Gravity.CENTER);
  		version_tv.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
  		m_contextLayout.addView(version_tv);  		
  				
  		//檢查伺服器版本
  		CheckUpdate.startCheck(versionPath);
    }
	
	@Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// The first onResume finds the lock still held from onCreate; later ones re-acquire it
    	// after onPause released it.
    	if (!wl.isHeld()) wl.acquire();	   
    	
    	//logo display during 2 sec.
		Message msg = new Message();
		msg.what = 100;
		// Because the message is posted on every resume and removed in onPause, at most one is
		// pending.
		mainHandler.sendMessageDelayed(msg, 2000);
    }
    
    @Override
    protected void onPause()
    {
		super.onPause();
		
		// Paired with the acquire in onCreate or onResume, so each pause releases exactly the one
		// acquisition.
		wl.release();
		
		//release the handler
		mainHandler.removeMessages(100);
    }
    
    @Override
	protected void onDestroy()
	{
		super.onDestroy();		
		Utility.DebugLog( DEBUG_TAG, "onDestroy");
		
		m_contextLayout.removeAllViews();
		m_contextLayout = null;
		
		wl = null; 
	}
    
    private void nextState()
    {
    	//Debug
		Utility.DebugLog( DEBUG_TAG, "nextState" );
		
		// Lobby is chosen only when auto-login is on and both the stored id and password are
		// non-empty; any missing value falls back to Login.
		boolean isGotoLoginStage = true;
    	
    	//===設定資訊---------------------------------------------------------------------
		SharedPreferences settings = getSharedPreferences(ProjectConfig.SETTING_FILE, Activity.MODE_PRIVATE);
		//取出是否自動登入
		boolean isAutoLogin = settings.getBoolean( ProjectConfig.SETTING_FLAG.SETTING_AUTO_LOGIN.name(), false );
		
		if( isAutoLogin )
		{
			//取出帳號
			String userId = settings.getString(ProjectConfig.SETTING_FLAG.SETTING_USER_ID.name(), "" );
			//取出密碼
			String password = settings.getString(ProjectConfig.SETTING_FLAG.SETTING_PASSWORD.name(),"" );
			
			if( userId.length() > 0  && password.length() > 0 )
				isGotoLoginStage = false;
		}
		    	
		if(isGotoLoginStage)
		{
			//next, goto "Login" activity
			Intent intent = new Intent(this, Login.class);
	        // finish closes the splash, so Back from the next screen does not return to it.
	        startActivity(intent);	        
	        //finish
	        finish();		
		}
		else
		{			
			//next, goto "Lobby" activity			
    		Intent intent = new Intent(this, Lobby.class);
	        startActivity(intent);	        
	        //finish
	        finish();	
		}
    }
}
