/*
 * Shows a full-screen info page: a web view, loaded from a URL kept as a string resource, sits
 * below a top bar holding a back button, all scaled uniformly from a default design size and
 * centred on the screen. onCreate writes the screen size, scale and centring offset into shared
 * ProjectConfig fields, then builds the content layer and an empty touch layer stacked on top of
 * it, both placed at the same offset. The touch layer receives every touch: a press inside the
 * back button finishes the activity, and other events are shifted into the web view's coordinates
 * and passed on. A full wake lock is held while the activity is in the foreground.
 */
package com.Galterex.AiwiMobile.stage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.Galterex.AiwiMobile.R;
import com.Galterex.AiwiMobile.ui.Button;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

public class Info extends Activity 
{
	protected String DEBUG_TAG = null;
	// layout
	private AbsoluteLayout m_contextLayout = null;
	// touch view
	private View m_touchScreen = null;
	// button
	private Button m_btnBack = null;
	
	// info
	private WebView m_webview = null;
	// wakelock
	private PowerManager.WakeLock wl;
	// flags
	private boolean m_isGotoLobbyFlag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		DEBUG_TAG = "\u2589" + this.getClass().getSimpleName();
		// full screen w/o title
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView, so this must
		// stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// content page
		setContentView(R.layout.info);
		// keep screen on
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		// Released in onPause and taken again in onResume; onResume checks isHeld because it also
		// runs right after onCreate, when this lock is already held.
		wl.acquire();
		// bind layout
		m_contextLayout = (AbsoluteLayout)this.findViewById(R.id.layout_info);
		m_contextLayout.setKeepScreenOn(true);
		
		// screen resolution
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ProjectConfig.SCREEN_WIDTH = metrics.widthPixels;
		ProjectConfig.SCREEN_HEIGHT= metrics.heightPixels;
		// Dividing actual by default size gives a per-axis ratio, and the smaller one is kept
		// below so the whole design fits on both axes.
		ProjectConfig.SCREEN_SCALE_X = ProjectConfig.SCREEN_WIDTH/ProjectConfig.SCREEN_DEFAULT_WIDTH;
		ProjectConfig.SCREEN_SCALE_Y = ProjectConfig.SCREEN_HEIGHT/ProjectConfig.SCREEN_DEFAULT_HEIGHT;
		ProjectConfig.SCREEN_SCALE = (ProjectConfig.SCREEN_SCALE_X<=ProjectConfig.SCREEN_SCALE_Y)?ProjectConfig.SCREEN_SCALE_X:ProjectConfig.SCREEN_SCALE_Y;
		// The leftover space is split evenly to centre the design; for example, with a default of
		// 480x320 on an 800x480 screen the scales are about 1.67 and 1.5, the scale is 1.5, the
		// scaled width is 720 and x is (800-720)/2 = 40, while y is 0.
		ProjectConfig.BASE_POSITION.x = (Float.valueOf((ProjectConfig.SCREEN_WIDTH-(ProjectConfig.SCREEN_SCALE*ProjectConfig.SCREEN_DEFAULT_WIDTH)) / 2)).intValue();
		ProjectConfig.BASE_POSITION.y = (Float.valueOf((ProjectConfig.SCREEN_HEIGHT-(ProjectConfig.SCREEN_SCALE*ProjectConfig.SCREEN_DEFAULT_HEIGHT)) / 2)).intValue();
		
		// load view
		m_contextLayout.addView(loadInfoLayout());
		// load touch view
		m_contextLayout.addView(loadTouchView());
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		wl.release();
	}

	@Override
	 protected void onResume() 
	 {
	  super.onResume();
	  
	  // m_touchScreen is created in onCreate through loadTouchView, so it exists here; the
	  // listener is detached again in onStop.
	  m_touchScreen.setOnTouchListener(getTouchListener());
	  if (!wl.isHeld())
	  {
		  wl.acquire();
	  }
	 }

	 @Override
	 protected void onStop() 
	 {
	  super.onStop();
	  
	  m_touchScreen.setOnTouchListener(null);
	 }
	 
	 @Override
	 protected void onDestroy()
	 {
		 super.onDestroy();
		 
		 // cleanup
		 m_touchScreen = null;
		 m_btnBack = null;
		 // The web view is stopped and destroyed before its reference is dropped, so it does not
		 // keep loading after the activity is gone.
		 if (m_webview!=null)
		 {
			 m_webview.stopLoading();
			 m_webview.clearView();
			 m_webview.destroy();
		 }
		 m_webview = null;
		 m_contextLayout.removeAllViews();
	 }
	
	 private AbsoluteLayout loadInfoLayout()
	 {
		 // layout
		 AbsoluteLayout infoLayout = new AbsoluteLayout(this);
		 
		 // scaling
		 float baseWidth = ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE;
		 float baseHeight= ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE;
		 
		 //----------
		 // UI Layer
		 //----------
		 // upper bar
		 int width = (Float.valueOf(baseWidth)).intValue();
		 // The top bar is 44 design pixels high; the web view below starts at that scaled height
		 // and takes the rest, so with a scale of 1.5 the bar is 66 pixels and the web view begins
		 // at y = 66.
		 int height= (Float.valueOf((44) * ProjectConfig.SCREEN_SCALE)).intValue();
		 int x = 0;
		 int y = 0;
		 ImageView upperBar = new ImageView(this);
		 upperBar.setBackgroundResource(R.drawable.pic_upperbar);
		 upperBar.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		 infoLayout.addView(upperBar);
		   
		 // back button
		 width = (Float.valueOf(64 * ProjectConfig.SCREEN_SCALE)).intValue();
		 height= (Float.valueOf(28 * ProjectConfig.SCREEN_SCALE)).intValue();
		 x = (Float.valueOf((5) * ProjectConfig.SCREEN_SCALE)).intValue();
		 y = (Float.valueOf((8) * ProjectConfig.SCREEN_SCALE)).intValue();
		 String text = getString(R.string.str_btn_back);
		 m_btnBack = new Button(this);
		 m_btnBack.setReleaseDrawable(getResources().getDrawable(R.drawable.pic_btn_back));
		 m_btnBack.setPressDrawable(getResources().getDrawable(R.drawable.pic_btn_back));
		 m_btnBack.setTitle(text,Color.WHITE,14.0f,true);
		 m_btnBack.setTitleBoldStyle(true);
		 m_btnBack.setBound(width, height);
		 m_btnBack.setPosition(x, y);
		 infoLayout.addView(m_btnBack);
		 
		 //---------
		 // webview
		 //---------
		 // webview
		 width = (Float.valueOf(baseWidth)).intValue();
		 height= (Float.valueOf(baseHeight - 44 * ProjectConfig.SCREEN_SCALE)).intValue();
		 x = 0;
		 y = (Float.valueOf((44) * ProjectConfig.SCREEN_SCALE)).intValue();
		 WebView infoWebview = new WebView(this);
		 infoWebview.setBackgroundColor(Color.BLACK);
		 infoWebview.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		 infoLayout.addView(infoWebview);
		 m_webview = infoWebview;
		 String htmUrl = getString(R.string.info_htm_url);
		 m_webview.loadUrl(htmUrl);

		 // layout
		 width = (Float.valueOf(ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE)).intValue();
		 height= (Float.valueOf(ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE)).intValue();
		 x = ProjectConfig.BASE_POSITION.x;
		 y = ProjectConfig.BASE_POSITION.y;
		 infoLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		 
		 return infoLayout;
	 }
	 
	 // touch layer
	 private AbsoluteLayout loadTouchView()
	 {
		 // layout
		 AbsoluteLayout touchLayout = new AbsoluteLayout(this);
		 
		 // scaling
		 float baseWidth = ProjectConfig.SCREEN_DEFAULT_WIDTH*ProjectConfig.SCREEN_SCALE;
		 float baseHeight= ProjectConfig.SCREEN_DEFAULT_HEIGHT*ProjectConfig.SCREEN_SCALE;
		 
		 //----------------------
		 // touch screen section
		 //----------------------
		 // touch screen
		 int height = Float.valueOf(baseHeight).intValue();
		 int width = Float.valueOf(baseWidth).intValue();
		 m_touchScreen = new View(this);
		 // A plain view with no drawable covering the whole scaled area, used only to catch
		 // touches over everything beneath it.
		 m_touchScreen.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, 0));
		 touchLayout.addView(m_touchScreen);
		  
		 //--------------------------
		 // background image section
		 //--------------------------
		 // layout
		 width = Float.valueOf(ProjectConfig.SCREEN_DEFAULT_WIDTH * ProjectConfig.SCREEN_SCALE).intValue();
		 height= Float.valueOf(ProjectConfig.SCREEN_DEFAULT_HEIGHT * ProjectConfig.SCREEN_SCALE).intValue();
		 int x = ProjectConfig.BASE_POSITION.x;
		 int y = ProjectConfig.BASE_POSITION.y;
		 touchLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
		
		 return touchLayout;
	 }
	 
	 // setting touch listener
	 private OnTouchListener getTouchListener()
	 {
		 OnTouchListener touchListener = new OnTouchListener()
		 {
			 public boolean onTouch(View v, MotionEvent event)
			 {
				 // getActionIndex() is only available from API level 8
				 int actionIndex = 0;
				 if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
				 {
					 actionIndex = event.getActionIndex();
				 }
				 // Read before the shift below, so the point stays in touch-layer coordinates,
				 // which share their origin with the layout holding the back button.
				 Point tp = new Point(Float.valueOf(event.getX(actionIndex)).intValue(), Float.valueOf(event.getY(actionIndex)).intValue());
				 // The web view sits below the top bar and takes the event in its own coordinates.
				 event.offsetLocation(0, -m_webview.getTop());
				 
				 switch(event.getAction())
				 {
				 case MotionEvent.ACTION_POINTER_2_UP:
				 case MotionEvent.ACTION_POINTER_3_UP:
				 case MotionEvent.ACTION_MOVE:
					 if (!m_isGotoLobbyFlag)
					 {
						 m_webview.onTouchEvent(event);
					 }
					 break;
				 case MotionEvent.ACTION_POINTER_2_DOWN:
				 case MotionEvent.ACTION_POINTER_3_DOWN:
				 case MotionEvent.ACTION_POINTER_DOWN:
				 case MotionEvent.ACTION_DOWN:
					 // Any press that lands on the back button's rect closes the page instead of
					 // reaching the web view.
					 if(Utility.rectContainPoint (m_btnBack.getRect(), tp))
					 {
						 // Set before finish so the remaining move and up events of this gesture
						 // are no longer forwarded to the web view.
						 m_isGotoLobbyFlag = true;
						 
						 finish();
					 }
					 else
					 {
						 m_webview.onTouchEvent(event);
					 }
					 break;
				 case MotionEvent.ACTION_POINTER_UP:
				 case MotionEvent.ACTION_UP:
					 if (!m_isGotoLobbyFlag)
					 {
						 m_webview.onTouchEvent(event);
					 }
				 default:
					 break;
				 }
				 event.offsetLocation(0, m_webview.getTop());
				 // Returning true consumes every event, so this view keeps receiving the rest of
				 // each gesture and nothing beneath it sees the touches.
				 return true;
			 }
		 };
		 return touchListener;
	 }
}
