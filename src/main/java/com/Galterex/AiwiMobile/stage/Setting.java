/*
 * Shows a full-screen page where the user picks a four-digit PIN with four digit choosers, and
 * saves it to private shared preferences when Done is touched. onCreate records the display size
 * and a uniform scale in ProjectConfig's static fields, then builds a scaled panel of images,
 * text, two Buttons and the choosers, and lays a transparent touch View over it. One touch
 * listener, attached in onResume and removed in onStop, hit-tests the Back and Done rectangles and
 * passes other touches to the choosers. getPinCode gives each chooser its starting digit from the
 * stored PIN, and toSavePinCode writes the chosen digits back under the same key.
 */
package com.Galterex.AiwiMobile.stage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.Galterex.AiwiMobile.R;
import com.Galterex.AiwiMobile.ui.Button;
import com.Galterex.AiwiMobile.ui.CharacterChooser;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

public class Setting extends Activity {
	/**
	 * Set in onCreate to a prefix plus the class's simple name, and used as the log tag in
	 * getPinCode.
	 */
	protected String     DEBUG_TAG 			 = null;
    /**
     * Acquired in onCreate, released in onPause, and acquired again in onResume only when it is
     * not already held.
     */
    private WakeLock     wl;
    private AbsoluteLayout 		m_contextLayout         = null;
    private View				m_touchScreen			 = null;
    private Button				m_btnBack				 = null;
    private Button				m_btnDone				 = null;
    /**
     * Holds exactly four slots, and all four are filled by loadSettingLayout. onDestroy, the touch
     * listener and toSavePinCode loop over all four without null checks.
     */
    private CharacterChooser[]  m_characterChoosers		 = new CharacterChooser[4];
    /**
     * Becomes true once Back or Done is touched, so later touches are not passed to the choosers
     * while the activity finishes.
     */
    private boolean       		m_isGotoLobbyFlag        = false;
	    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
			
        DEBUG_TAG = "▉"+this.getClass().getSimpleName();
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        // Must come before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.setting);
        
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // onResume runs right after onCreate and finds this lock held, so it does not acquire it a
        // second time.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen"); 
        wl.acquire();
        
		m_contextLayout = (AbsoluteLayout) findViewById(R.id.layout_setting);
        m_contextLayout.setKeepScreenOn(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        // Every size and position below is derived from these static values, so they must be set
        // before the two layouts are built.
        ProjectConfig.SCREEN_WIDTH = displayMetrics.widthPixels;
        ProjectConfig.SCREEN_HEIGHT = displayMetrics.heightPixels;
        
        ProjectConfig.SCREEN_SCALE_X = ProjectConfig.SCREEN_WIDTH / ProjectConfig.SCREEN_DEFAULT_WIDTH;
        ProjectConfig.SCREEN_SCALE_Y = ProjectConfig.SCREEN_HEIGHT / ProjectConfig.SCREEN_DEFAULT_HEIGHT;
        
        // The smaller of the two ratios lets the whole design area fit on both axes. For example,
        // a 640x1200 screen with a 320x480 design gives ratios 2 and 2.5, so the scale is 2.
        ProjectConfig.SCREEN_SCALE   = ProjectConfig.SCREEN_SCALE_X<=ProjectConfig.SCREEN_SCALE_Y?
        								  ProjectConfig.SCREEN_SCALE_X:ProjectConfig.SCREEN_SCALE_Y;
        
        // Centers the scaled design area. In the same example, x is (640-640)/2 = 0 and y is
        // (1200-960)/2 = 120.
        ProjectConfig.BASE_POSITION.x  = Float.valueOf((ProjectConfig.SCREEN_WIDTH-
        					ProjectConfig.SCREEN_DEFAULT_WIDTH*ProjectConfig.SCREEN_SCALE)/2.0f)
        					.intValue();
        ProjectConfig.BASE_POSITION.y  = Float.valueOf((ProjectConfig.SCREEN_HEIGHT-
        					ProjectConfig.SCREEN_DEFAULT_HEIGHT*ProjectConfig.SCREEN_SCALE)/2.0f)
        					.intValue();
        
        // The touch view is added after the panel, so it is drawn on top and receives every touch
        // before the panel's own views can.
        m_contextLayout.addView(loadSettingLayout());
        m_contextLayout.addView(loadTouchView());
    }   
    
    @Override
    protected void onPause() { 
    	super.onPause();
    	wl.release();
    } 
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
		// The listener is attached on each resume and removed in onStop, so touches are handled
		// only while the activity is in the foreground.
		m_touchScreen.setOnTouchListener(getTouchListener());
		
		if (!wl.isHeld())
			wl.acquire();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	m_touchScreen.setOnTouchListener(null);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
 
		// Assumes all four choosers were created by loadSettingLayout in onCreate.
		for(int i=0; i<m_characterChoosers.length; i++){
			m_characterChoosers[i].destory();
			m_characterChoosers[i] = null;
		}
    	m_contextLayout.removeAllViews();    	
    	m_touchScreen = null;
    	m_btnBack = null;
    	m_btnDone = null;
    }
    
    /**
     * Children are placed in scaled design units from this panel's own origin. Only the panel
     * itself is moved to BASE_POSITION, in the last block, so no child adds that offset.
     */
    private AbsoluteLayout loadSettingLayout(){
    	AbsoluteLayout thisLayout 	= new AbsoluteLayout(Setting.this);
    	
		int w,h,x,y;
		float fWidth, fHeight;
		
		{
			// fHeight is kept for the Done button block, which places the button against the
			// bottom edge.
			fWidth = ProjectConfig.SCREEN_DEFAULT_WIDTH*ProjectConfig.SCREEN_SCALE;
			fHeight = ProjectConfig.SCREEN_DEFAULT_HEIGHT*ProjectConfig.SCREEN_SCALE;
			
			w = Float.valueOf(fWidth).intValue();
			h = Float.valueOf(fHeight).intValue();
			x = 0;
			y = 0;
			
			// The backgrounds are added first, so views added later are drawn above them.
			ImageView  setting_bg = new ImageView(Setting.this);
			setting_bg.setBackgroundResource(R.drawable.pic_setting_background);
			setting_bg.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,x,y));
			thisLayout.addView(setting_bg);
		}
		
		{
			float fOriginalWidth = ProjectConfig.SCREEN_DEFAULT_WIDTH;
			float fOriginalHeigh = 44.0f;
			
			w = Float.valueOf(fOriginalWidth*ProjectConfig.SCREEN_SCALE).intValue();
			h = Float.valueOf(fOriginalHeigh*ProjectConfig.SCREEN_SCALE).intValue();
			
			x = 0;
			y = 0;
			
			ImageView upperbar = new ImageView(Setting.this);
			upperbar.setBackgroundResource(R.drawable.pic_upperbar);
			upperbar.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,x,y));
			thisLayout.addView(upperbar);
		}
		
		{
			float fOriginalWidth = 64.0f;
			float fOriginalHeigh = 28.0f;
			
			w = Float.valueOf(fOriginalWidth*ProjectConfig.SCREEN_SCALE).intValue();
			h = Float.valueOf(fOriginalHeigh*ProjectConfig.SCREEN_SCALE).intValue();
			x = Float.valueOf(5.0f*ProjectConfig.SCREEN_SCALE).intValue();
			y = Float.valueOf(8.0f*ProjectConfig.SCREEN_SCALE).intValue();
			
			String str = getString(R.string.str_btn_back);
			Button btnBack = new Button(Setting.this);
			btnBack.setReleaseDrawable(getResources().getDrawable(R.drawable.pic_btn_back));  
			btnBack.setPressDrawable(getResources().getDrawable(R.drawable.pic_btn_back));   
			btnBack.setTitle(str, Color.WHITE, 14f, true);
			btnBack.setTitleBoldStyle(true);
			btnBack.setBound(w, h);
			btnBack.setPosition(x, y);
	
			thisLayout.addView(btnBack);  
			m_btnBack = btnBack;			
		}
		
		{
			float fOriginalWidth = ProjectConfig.SCREEN_DEFAULT_WIDTH;
			float fOriginalHeigh = 30.0f;
			
			w = Float.valueOf(fOriginalWidth*ProjectConfig.SCREEN_SCALE).intValue();
			h = Float.valueOf(fOriginalHeigh*ProjectConfig.SCREEN_SCALE).intValue();
			x = 0;
			y = Float.valueOf(50.0f*ProjectConfig.SCREEN_SCALE).intValue();
			
			TextView loginspace = new TextView(Setting.this);
			loginspace.setText(R.string.ChoosePIN);
			loginspace.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,x,y));
			loginspace.setGravity(Gravity.CENTER);        
		    loginspace.setTextColor(Color.WHITE);  
		    loginspace.setTextSize(16.0f);
		    thisLayout.addView(loginspace);			
		}
		    
		{
			float fOriginalWidth = ProjectConfig.SCREEN_DEFAULT_WIDTH;
			float fOriginalHeigh = 214.0f;
			
			w = Float.valueOf(fOriginalWidth*ProjectConfig.SCREEN_SCALE).intValue();
			h = Float.valueOf(fOriginalHeigh*ProjectConfig.SCREEN_SCALE).intValue();
			x = 0;
			y = Float.valueOf(85.0f*ProjectConfig.SCREEN_SCALE).intValue();

			ImageView pincode_bg = new ImageView(Setting.this);
			pincode_bg.setBackgroundResource(R.drawable.pic_setting_pincode_background);
			pincode_bg.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,x,y));
			thisLayout.addView(pincode_bg);
		}
		
		{
			// A stored digit d selects codes[d], which is the character "d", so a digit's value is
			// also its index.
			String codes[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
			String strPinCode = getPinCode();
			float fOriginalWidth = 300.0f;
			float fOriginalHeigh = 192.0f;
			
			
			// Each chooser takes a quarter of a 300-unit strip. At scale 1 that is w = 75, and the
			// loop places the columns at x = 10, 85, 160 and 235.
			w = Float.valueOf(fOriginalWidth*ProjectConfig.SCREEN_SCALE/4f).intValue();
			h = Float.valueOf(fOriginalHeigh*ProjectConfig.SCREEN_SCALE).intValue();
			int chooserOffset = Float.valueOf(10.0f*ProjectConfig.SCREEN_SCALE).intValue();
			x = chooserOffset;
			y = Float.valueOf(96.0f*ProjectConfig.SCREEN_SCALE).intValue();
			
			for(int i=0; i<4; i++){
				x = Float.valueOf(10.0f*ProjectConfig.SCREEN_SCALE+i*w).intValue();
				// The i-th character of the stored PIN is parsed as the chooser's start index. A
				// stored string shorter than four characters makes substring throw, and a
				// non-digit makes Integer.parseInt throw NumberFormatException.
				m_characterChoosers[i]  = new CharacterChooser(Setting.this, 
						x, y, w, h, w, 	//chooser w and h 
						Float.valueOf(44.0f*ProjectConfig.SCREEN_SCALE).intValue(), 	//character w and h
						codes, 	//characters set
						Integer.parseInt(strPinCode.substring(i, i+1)));   //current character index 		
				thisLayout.addView(m_characterChoosers[i]);
			}
		}
			
		{
			float fOriginalWidth = 290.0f;
			float fOriginalHeigh = 90.0f;
			
			w = Float.valueOf(fOriginalWidth*ProjectConfig.SCREEN_SCALE).intValue();
			h = Float.valueOf(fOriginalHeigh*ProjectConfig.SCREEN_SCALE).intValue();
			x = Float.valueOf(15.0f*ProjectConfig.SCREEN_SCALE).intValue();
			y = Float.valueOf(309.0f*ProjectConfig.SCREEN_SCALE).intValue(); 	
			
			TextView pincode_desc = new TextView(Setting.this);		
			pincode_desc.setText(R.string.str_default_pincode_is_0000);
			pincode_desc.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,x,y));
			pincode_desc.setGravity(Gravity.LEFT);        
			pincode_desc.setTextColor(Color.WHITE);  
			pincode_desc.setTextSize(16.0f);
			thisLayout.addView(pincode_desc);	
		}
			
		{
			float fOriginalWidth = 307.0f;
			float fOriginalHeigh = 53.0f;
			
			w = Float.valueOf(fOriginalWidth*ProjectConfig.SCREEN_SCALE).intValue();
			h = Float.valueOf(fOriginalHeigh*ProjectConfig.SCREEN_SCALE).intValue();
			x = Float.valueOf(6.0f*ProjectConfig.SCREEN_SCALE).intValue();
			// Aligns the button's bottom edge 6 scaled units above the panel's bottom. At scale 1
			// and a design height of 480, y = 480 - 53 - 6 = 421.
			y = Float.valueOf(fHeight-h-6.0f*ProjectConfig.SCREEN_SCALE).intValue();
			
			String str = getString(R.string.str_btn_done);
			Button btnDone = new Button(Setting.this);
			btnDone.setReleaseDrawable(getResources().getDrawable(R.drawable.pic_btn_done));  
			btnDone.setPressDrawable(getResources().getDrawable(R.drawable.pic_btn_done));   
			btnDone.setTitle(str, Color.WHITE, 22f, true);
			btnDone.setTitleBoldStyle(true);
			btnDone.setBound(w, h);
			btnDone.setPosition(x, y);        
			thisLayout.addView(btnDone); 
			m_btnDone = btnDone;
		}
		
		{
			// These recomputed values equal the ones from the first block, so the panel matches
			// the background's size.
			fWidth = ProjectConfig.SCREEN_DEFAULT_WIDTH*ProjectConfig.SCREEN_SCALE;
			fHeight = ProjectConfig.SCREEN_DEFAULT_HEIGHT*ProjectConfig.SCREEN_SCALE;
			w = Float.valueOf(fWidth).intValue();
			h = Float.valueOf(fHeight).intValue();
			x = ProjectConfig.BASE_POSITION.x;
			y = ProjectConfig.BASE_POSITION.y;
			thisLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		}
		return thisLayout;
    }
    
	/**
	 * Builds a transparent View with the same size and base position as the settings panel. Touch
	 * coordinates on it are therefore in the same frame as the positions given to the buttons and
	 * choosers.
	 */
	private AbsoluteLayout loadTouchView() { 
    	AbsoluteLayout thisLayout 	= new AbsoluteLayout(Setting.this);
		{//touch screen
			int h = Float.valueOf(ProjectConfig.SCREEN_SCALE*ProjectConfig.SCREEN_DEFAULT_HEIGHT).intValue();
			int w = Float.valueOf(ProjectConfig.SCREEN_SCALE*ProjectConfig.SCREEN_DEFAULT_WIDTH).intValue();
			int x = 0;
			int y = 0;
			m_touchScreen = new View(this);
			m_touchScreen.setLayoutParams(new AbsoluteLayout.LayoutParams(w,h,x,y));
			thisLayout.addView(m_touchScreen);
		}
		{
			int w = Float.valueOf(ProjectConfig.SCREEN_SCALE*ProjectConfig.SCREEN_DEFAULT_WIDTH).intValue();
			int h = Float.valueOf(ProjectConfig.SCREEN_SCALE*ProjectConfig.SCREEN_DEFAULT_HEIGHT).intValue();
			int x = ProjectConfig.BASE_POSITION.x;
			int y = ProjectConfig.BASE_POSITION.y;
			thisLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		}
		return thisLayout;
	}
    
    private OnTouchListener getTouchListener(){
    	OnTouchListener listener = new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// getActionIndex only exists on API level 8 and above. Older versions fall back to
				// the first pointer.
				int actionIndex = 0;
				if(Build.VERSION.SDK_INT >= 8){
					actionIndex = event.getActionIndex();
				}
				
				Point touchPos = new Point(	
					Float.valueOf(event.getX(actionIndex)).intValue(), 
					Float.valueOf(event.getY(actionIndex)).intValue());
				
                // raw action codes: pointer index is encoded in the upper bits
                switch ( event.getAction() ){
				// Back is checked first, then Done, then the choosers. A hit on Back finishes
				// without saving.
				case MotionEvent.ACTION_DOWN: 
	            case MotionEvent.ACTION_POINTER_DOWN:
				// Pointer index sits in bits 8 and up: POINTER_2_DOWN is 0x105, a pointer-down for
				// pointer index 1, and POINTER_3_DOWN is 0x205, for index 2. Pointers with index 3 or
				// higher fall to default and are ignored.
				case MotionEvent.ACTION_POINTER_2_DOWN:
				case MotionEvent.ACTION_POINTER_3_DOWN:
                	
				    if(Utility.rectContainPoint(m_btnBack.getRect(), touchPos)){
				        	m_isGotoLobbyFlag = true;			        	
				        	finish();
				    }else if(Utility.rectContainPoint(m_btnDone.getRect(), touchPos)){
		                m_isGotoLobbyFlag = true; 
		                // The PIN is saved before finish, so the stored value is in place for the
		                // next time the screen opens.
		                toSavePinCode();
		                finish();
					}else if(!m_isGotoLobbyFlag){
						// Only the first chooser whose rectangle contains the touch receives the
						// down event.
						for(int i=0; i<4; i++){							
							if(Utility.rectContainPoint(m_characterChoosers[i].getRect(), touchPos)){
								m_characterChoosers[i].handleTouchEvent(event);
								break;
							}
						}
					}		                
				    break;
				 // Every chooser receives move events, whatever the touch position.
				 case MotionEvent.ACTION_MOVE: 
					 if(!m_isGotoLobbyFlag){
						for(int i=0; i<4; i++){							
							m_characterChoosers[i].handleTouchEvent(event);
						}
					 }
				     break;
				 case MotionEvent.ACTION_UP: 
				 case MotionEvent.ACTION_POINTER_UP: 
				 // Same encoding for pointer-up, for pointer indexes 1 and 2.
				 case MotionEvent.ACTION_POINTER_2_UP: 
				 case MotionEvent.ACTION_POINTER_3_UP: 
					 // Choosers are offered the up event in order, and passing stops at the first
					 // one that returns true.
					 if(!m_isGotoLobbyFlag){
						for(int i=0; i<4; i++){							
							if(m_characterChoosers[i].handleTouchEvent(event)){
								break;
							}
						}
					 }
				     break;
				 default:
					 break;
				}
				// Every event is consumed, including ignored ones, so this view keeps receiving
				// the rest of each gesture.
				return true;
			}
    	};
    	return listener;
    }
    
    /**
     * Joins the four choosers' current characters in order, such as "0" "4" "1" "9" into "0419".
     */
    private void toSavePinCode() {   
    	String strPinCode = "";
    	for(int i=0; i<4; i++){
    		strPinCode += m_characterChoosers[i].getCurrentCharacter();
    	}
    	
    	SharedPreferences settings = getSharedPreferences(ProjectConfig.SETTING_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // getPinCode reads this same key, so the saved PIN becomes the choosers' starting digits
        // next time.
        editor.putString(ProjectConfig.SETTING_FLAG.SETTING_PINCODE.name(), strPinCode);
        // commit writes synchronously, so the value is stored before the listener calls finish.
        editor.commit();
    }
    
    private String getPinCode() {
    	// SETTING_FILE
    	// SETTING_PINCODE
    	String pincode = "0000";
        try {
        	SharedPreferences info = getSharedPreferences(ProjectConfig.SETTING_FILE, MODE_PRIVATE);
        	pincode = info.getString(ProjectConfig.SETTING_FLAG.SETTING_PINCODE.name(),"0000");
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "getPinCode() Exception:" + e.toString());
            pincode = "0000";
        }
		return pincode;
    }

}
