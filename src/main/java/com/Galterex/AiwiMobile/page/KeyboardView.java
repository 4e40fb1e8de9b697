/*
 * Builds and drives the keyboard page: a multi-touch panel fills the top half, an animated slider
 * sits at the midline, and the lower part holds either a custom soft keyboard (key mode) or a text
 * box with Switch and Send buttons that uses the system input method (string mode).
 * ProjectConfig.STRING_MODE is the shared mode flag; setStringMode writes it and posts the
 * matching UI change to the UI thread. The touchBegin/touchMove/touchEnd calls hit-test each
 * pointer by hand and route it to the buttons, the text box, the panel or the keyboard. destory
 * must be the last call, since it nulls every widget field.
 */
package com.Galterex.AiwiMobile.page;

import android.app.Activity;
import android.app.Service;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;

import com.Galterex.AiwiMobile.Connection.MessageManager;
import com.Galterex.AiwiMobile.R;
import com.Galterex.AiwiMobile.ui.Button;
import com.Galterex.AiwiMobile.ui.MultiTouchPanel;
import com.Galterex.AiwiMobile.ui.SliderBar;
import com.Galterex.AiwiMobile.ui.SoftKeyboard;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

public class KeyboardView extends BaseView {

	private ImageView mBackground = null;
	private MultiTouchPanel mMultiTouchPanel = null;
	private SliderBar mSliderBar = null;
	private SoftKeyboard mSoftKeyboard = null;
	
	/**
	 * Moves the text box on and off screen as text appears and disappears; it is attached to
	 * mEditText and is removed again in destory.
	 */
	private TextWatcher mEditTextWatcher = null;
	private EditText mEditText = null;
	private Button mBtnSend = null;
	private Button mBtnSwitch = null;
	/**
	 * Gates every request to show the system input method, both in setStringMode and in touchEnd;
	 * it starts false, so nothing is shown until a caller enables it.
	 */
	private boolean mIsCanShowSoftKeyboard = false;
	
	public KeyboardView(Activity context, int width, int height){
		super(context, width, height);

		initialize();
	}
	
	/**
	 * Lays out children with absolute coordinates taken from the page rect and
	 * ProjectConfig.SCREEN_SCALE. Example with an 800-pixel-high page and scale 1.5: the panel
	 * covers y 0 to 400, the slider starts at y 400 and is 45 high, Switch sits at y 355, and the
	 * keyboard spans y 445 to 800.
	 */
	private void initialize() {
		int x = 0, y = 0, w = 0, h = 0;
		Rect rect = getRect();
		int pageHeight = rect.height();
		int pageWidth = rect.width();
		float scale = ProjectConfig.SCREEN_SCALE;
		
		// 设置背景
		ImageView background = new ImageView(getContext());
		background.setBackgroundResource(R.drawable.pic_touchpad_background);
		w = pageWidth; h = pageHeight;
		background.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		addView(background);
		mBackground = background;
		
		// 虚拟Touch
		x = 0; y = 0;
		// Half the page height, truncated to int, so an 801-pixel page gives 400.
		w = pageWidth; h = (Float.valueOf(pageHeight / 2.0f)).intValue();
		mMultiTouchPanel = new MultiTouchPanel(getContext(), false);
		mMultiTouchPanel.setRect(0, 0, w, h);
		mMultiTouchPanel.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		mMultiTouchPanel.setTouchHintResourceId(R.drawable.pic_touchpoint_blue);
		addView(mMultiTouchPanel);
		
		// Slider Bar
		String strTitle = getResources().getText(R.string.str_slide_to_switch).toString();
		// Shifts the slider left by three tenths of the page width, so a 480-wide page gives x =
		// -144 while the bar stays a full page width wide.
		x = Float.valueOf(-(pageWidth * 3.0f) / 10.0f).intValue();
		y = (Float.valueOf(pageHeight / 2.0f)).intValue();
		w = pageWidth;
		h = (Float.valueOf(30 * scale)).intValue();
		SliderBar sliderBar = new SliderBar(getContext());
		sliderBar.setBackgroundResource(R.anim.slider);
		sliderBar.setBound(pageWidth, 30.0f * scale);
		sliderBar.setTitle(strTitle, Color.WHITE, 16.0f, true);
		sliderBar.setPosition(x, y);
		sliderBar.startAnimation();
		addView(sliderBar);
		mSliderBar = sliderBar;
		
		// 虚拟键盘监听器
		mEditTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			// Send being invisible is used as the marker that the box is still parked, so the box
			// is brought to the top only on the first edit. Switch then moves to 160 * scale,
			// directly under the 160 * scale tall box.
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// 移动EditText输入框到可现实区域
				if (mBtnSend.getVisibility() == View.INVISIBLE) {
					AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)mEditText.getLayoutParams();
					lp.x = 0; lp.y = 0;
					mEditText.setLayoutParams(lp);
					mBtnSwitch.setPosition(0, 160.0f * scale);
					mBtnSend.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 移动EditText输入框到隐藏区域
				if (mEditText.getText().length() == 0 && mBtnSend.getVisibility() == View.VISIBLE) {
					AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)mEditText.getLayoutParams();
					lp.x = 0; lp.y = (Float.valueOf(-800.0f * scale)).intValue();
					mEditText.setLayoutParams(lp);
					Rect rect = getRect();
					int height = rect.height();
					mBtnSwitch.setPosition(0, (height / 2.0f) - 30.0f * scale);
					mBtnSend.setVisibility(View.INVISIBLE);
				}
			}
		};
		
		// 虚拟键盘界面
		x = 0; y = (Float.valueOf(-800.0f * scale)).intValue();
		mEditText = new EditText(getContext());
		mEditText.setLayoutParams(new AbsoluteLayout.LayoutParams(pageWidth, Float.valueOf(160.0f * scale).intValue(), x, y));
		mEditText.addTextChangedListener(mEditTextWatcher);
		mEditText.setFocusable(true);
		addView(mEditText);
		
		// Switch Button
		w = Float.valueOf(60.0f * scale).intValue(); h = Float.valueOf(30.0f * scale).intValue();
		x = 0; y = Float.valueOf(pageHeight / 2.0f - h).intValue();
		Button btnSwitch = new Button(getContext());
		btnSwitch.setReleaseDrawable(getContext().getResources().getDrawable(R.drawable.pic_keyboard_key_background_release));
		btnSwitch.setPressDrawable(getContext().getResources().getDrawable(R.drawable.pic_keyboard_key_background_press));
		btnSwitch.setTitle("Switch", Color.WHITE, 12.0f, true);
		btnSwitch.setBound(w, h);
		btnSwitch.setPosition(x, y);
		addView(btnSwitch);
		mBtnSwitch = btnSwitch;
		mBtnSwitch.setVisibility(View.INVISIBLE);
		
		// Send Button
		w = Float.valueOf(60.0f * scale).intValue(); h = Float.valueOf(30.0f * scale).intValue();
		x = Float.valueOf(70.0f * scale).intValue(); y  = Float.valueOf(160.0f * scale).intValue();
		Button btnSend = new Button(getContext());
		btnSend.setReleaseDrawable(getContext().getResources().getDrawable(R.drawable.pic_keyboard_key_background_release));
		btnSend.setPressDrawable(getContext().getResources().getDrawable(R.drawable.pic_keyboard_key_background_press));
		btnSend.setTitle("Send", Color.WHITE, 12.0f, true);
		btnSend.setBound(w, h);
		btnSend.setPosition(x, y);
		addView(btnSend);
		mBtnSend = btnSend;
		mBtnSend.setVisibility(View.INVISIBLE);
		
		// 键盘
		x = 0; y = Float.valueOf(pageHeight / 2.0f + 30.0f * scale).intValue();
		w = pageWidth; h = pageHeight - y;
		mSoftKeyboard = new SoftKeyboard(getContext(), w, h);
		mSoftKeyboard.setPosition(new Point(x, y));
		addView(mSoftKeyboard);
		
		// 模式设置
		if (ProjectConfig.STRING_MODE) {
			mSoftKeyboard.setVisibility(View.INVISIBLE);
			mBtnSend.setVisibility(View.INVISIBLE);
			mBtnSwitch.setVisibility(View.VISIBLE);
		} else {
			mSoftKeyboard.setVisibility(View.VISIBLE);
			mBtnSend.setVisibility(View.INVISIBLE);
			mBtnSwitch.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void destory(){
		Log.d(DEBUG_TAG, "destory()");

		mBackground.destroyDrawingCache();
		mBackground = null;
		
		mMultiTouchPanel.destroyDrawingCache();
		mMultiTouchPanel = null;
		
		mSliderBar.destroyDrawingCache();
		mSliderBar = null;
		
		mSoftKeyboard.destroyDrawingCache();
		mSoftKeyboard = null;
		
		mEditText.removeTextChangedListener(mEditTextWatcher);
		mEditText.destroyDrawingCache();
		mEditText = null;
		mEditTextWatcher = null;
		
		mBtnSend.destroyDrawingCache();
		mBtnSend = null;
		
		mBtnSwitch.destroyDrawingCache();
		mBtnSwitch = null;
	}

	public void setIsCanShowSoftKeyboard(boolean isCanShowSoftKeyboard) {
		mIsCanShowSoftKeyboard = isCanShowSoftKeyboard;
	}
	
	@Override
	public void setVisible(boolean isVisible){
		// This does nothing when the state is unchanged. Showing brings back the current mode's
		// set: the soft keyboard in key mode; Switch, and Send when there is text, in string mode.
		if (mIsVisibleFlag != isVisible) {
			mIsVisibleFlag = isVisible;
			
			int visibility = mIsVisibleFlag ? View.VISIBLE : View.INVISIBLE;
			mBackground.setVisibility(visibility);
			mMultiTouchPanel.setVisibility(visibility);
			mSoftKeyboard.setVisibility(ProjectConfig.STRING_MODE ? View.INVISIBLE : visibility);
			mSliderBar.setVisibility(visibility);
			mEditText.setVisibility(visibility);
			mBtnSend.setVisibility(ProjectConfig.STRING_MODE && mEditText.getText().length() > 0 ? visibility : View.INVISIBLE);
			mBtnSwitch.setVisibility(ProjectConfig.STRING_MODE ? visibility : View.INVISIBLE);
		}
	}
	
	/**
	 * A server update is always applied, even when the mode is unchanged, so a repeated server
	 * command still re-syncs the UI. A local call applies only a real change. The widget work is
	 * posted with runOnUiThread because this method may be called from a non-UI thread.
	 */
	public void setStringMode(boolean isStringMode, boolean isFromServer) {
		boolean isNeedUpdateUI = false;
		if (isFromServer) {
			ProjectConfig.STRING_MODE = isStringMode;
			isNeedUpdateUI = true;
		} else {
			if (ProjectConfig.STRING_MODE != isStringMode) {
				ProjectConfig.STRING_MODE = isStringMode;
				isNeedUpdateUI = true;
			}
		}
		
		if (isNeedUpdateUI) {
			Activity context = (Activity)getContext();
			context.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (ProjectConfig.STRING_MODE) {
						if (mIsCanShowSoftKeyboard) {
							showVirtualKeyboard();
						}
						// Entering string mode clears the soft keyboard's state before hiding it.
						mSoftKeyboard.reset();
						mSoftKeyboard.setVisibility(View.INVISIBLE);
						// With leftover text the box and Send are shown straight away; without
						// text the box is parked at y -800 and Switch goes back above the slider.
						if (mEditText.getText().length() > 0) {
							AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)mEditText.getLayoutParams();
							lp.x = 0; lp.y = 0;
							mEditText.setLayoutParams(lp);
							mBtnSwitch.setPosition(0, 160.0f * ProjectConfig.SCREEN_SCALE);
							mBtnSend.setVisibility(View.VISIBLE);
						} else {
							AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)mEditText.getLayoutParams();
							lp.x = 0; lp.y = -800;
							mEditText.setLayoutParams(lp);
							Rect rect = getRect();
							int height = rect.height();
							mBtnSwitch.setPosition(0, (height / 2.0f) - ProjectConfig.SCREEN_SCALE * 30.0f);
							mBtnSend.setVisibility(View.INVISIBLE);
						}
						
						// Only a server change shows Switch here. A local toggle comes from
						// touching Switch, which the hit-test in touchBegin checks without regard
						// to its visibility.
						if (isFromServer) {
							mBtnSwitch.setVisibility(View.VISIBLE);
						}
					} else {
						hideVirtualKeyboard();
						AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)mEditText.getLayoutParams();
						lp.x = 0; lp.y = -800;
						mEditText.setLayoutParams(lp);
						Rect rect = getRect();
						int height = rect.height();
						mBtnSwitch.setPosition(0, (height / 2.0f) - ProjectConfig.SCREEN_SCALE * 30.0f);
						mBtnSend.setVisibility(View.INVISIBLE);
						mSoftKeyboard.setVisibility(View.VISIBLE);
						// Only a server change hides Switch, so after a local toggle into key mode
						// Switch stays visible and the user can toggle back.
						if (isFromServer) {
							mBtnSwitch.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Acts only in string mode. The EditText is made visible first so the input method has a
	 * visible target; a forced show is then followed by a toggle.
	 */
	public void showVirtualKeyboard() {
		if (ProjectConfig.STRING_MODE) {
			mEditText.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Hides the input method through the EditText's window token and then hides the EditText
	 * itself; it is called regardless of mode.
	 */
	public void hideVirtualKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Service.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		mEditText.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void touchBegin(MotionEvent event){
		int index = 0;
		// getActionIndex needs API level 8; on older systems the first pointer, index 0, is used
		// instead.
		if (Build.VERSION.SDK_INT >= 8) {
			index = event.getActionIndex();
		}
		
		Point point = new Point(Float.valueOf(event.getX(index)).intValue(), Float.valueOf(event.getY(index)).intValue());
		int id = event.getPointerId(index);
		if (ProjectConfig.STRING_MODE) {
			// Send is checked before Switch and only while visible. A hit sends the text through
			// MessageManager and clears the box; an empty box sends nothing.
			if (mBtnSend.getVisibility() == View.VISIBLE && Utility.rectContainPoint(mBtnSend.getRect(), point)) {
				mBtnSend.touchBegin(id);
				// setText("") fires the watcher, which parks the box and hides Send.
				if (mEditText.getText().length() > 0) {
					MessageManager.singleton().sendString(mEditText.getText().toString());
					mEditText.setText("");
				}
			} else if (Utility.rectContainPoint(mBtnSwitch.getRect(), point)) {
				mBtnSwitch.touchBegin(id);
				setStringMode(!ProjectConfig.STRING_MODE, false);
			} else {
				AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)mEditText.getLayoutParams();
				// The box's hit rect is its layout position shifted by ProjectConfig.BASE_POSITION
				// into the same coordinates as the touch points; while the box is parked the rect
				// is off screen.
				Rect rect = new Rect(lp.x - ProjectConfig.BASE_POSITION.x, lp.y - ProjectConfig.BASE_POSITION.y, lp.x - ProjectConfig.BASE_POSITION.x + lp.width, lp.y - ProjectConfig.BASE_POSITION.y + lp.height);
				
				if (Utility.rectContainPoint(rect, point)) {
					mEditText.onTouchEvent(event);
				} else {
					if (Utility.rectContainPoint(mMultiTouchPanel.getRect(), point)) {
						mMultiTouchPanel.touchBegin(event);
					}
				}
			}
		} else {
			// In key mode Switch is hit-tested only while visible; touches elsewhere in the top
			// half go to the panel.
			if (mBtnSwitch.getVisibility() == View.VISIBLE) {
				if (Utility.rectContainPoint(mBtnSwitch.getRect(), point)) {
					mBtnSwitch.touchBegin(id);
					setStringMode(!ProjectConfig.STRING_MODE, false);
				} else {
					if (Utility.rectContainPoint(mMultiTouchPanel.getRect(), point)) {
						mMultiTouchPanel.touchBegin(event);
					}
				}
			} else {
				if (Utility.rectContainPoint(mMultiTouchPanel.getRect(), point)) {
					mMultiTouchPanel.touchBegin(event);
				}
			}
			
			// The soft keyboard gets every key-mode touch-down, whatever the hit-tests above
			// found, and does its own key lookup.
			mSoftKeyboard.touchBegin(event);
		}
	}
	
	@Override
	public void touchMove(MotionEvent event){
		int index = 0;
		if (Build.VERSION.SDK_INT >= 8) {
			index = event.getActionIndex();
		}
		
		Point point = new Point(Float.valueOf(event.getX(index)).intValue(), Float.valueOf(event.getY(index)).intValue());
		if (ProjectConfig.STRING_MODE) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)mEditText.getLayoutParams();
			Rect rect = new Rect(lp.x - ProjectConfig.BASE_POSITION.x, lp.y - ProjectConfig.BASE_POSITION.y, lp.x - ProjectConfig.BASE_POSITION.x + lp.width, lp.y - ProjectConfig.BASE_POSITION.y + lp.height);
			if (Utility.rectContainPoint(rect, point)) {
				mEditText.onTouchEvent(event);
			}
			
			// Every pointer, not only the one that changed, is passed to the buttons so each can
			// follow the finger that pressed it.
			for (int i = 0; i < event.getPointerCount(); i++) {
				int id = event.getPointerId(i);
				int x = Float.valueOf(event.getX(i)).intValue();
				int y = Float.valueOf(event.getY(i)).intValue();
				Point p = new Point(x, y);
				mBtnSwitch.touchMove(id, p);
				mBtnSend.touchMove(id, p);
			}
			
			// The panel gets every move without a hit-test, so a touch that started in it keeps
			// tracking after leaving its rect.
			mMultiTouchPanel.touchMove(event);
		} else {
			for (int i = 0; i < event.getPointerCount(); i++) {
				int id = event.getPointerId(i);
				int x = Float.valueOf(event.getX(i)).intValue();
				int y = Float.valueOf(event.getY(i)).intValue();
				Point p = new Point(x, y);
				mBtnSwitch.touchMove(id, p);
			}
			
			mMultiTouchPanel.touchMove(event);
			mSoftKeyboard.touchMove(event);
		}
	}
	
	@Override
	public void touchEnd(MotionEvent event){
		int index = 0;
		if (Build.VERSION.SDK_INT >= 8) {
			index = event.getActionIndex();
		}
		
		Point point = new Point(Float.valueOf(event.getX(index)).intValue(), Float.valueOf(event.getY(index)).intValue());
		if (ProjectConfig.STRING_MODE) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)mEditText.getLayoutParams();
			Rect rect = new Rect(lp.x - ProjectConfig.BASE_POSITION.x, lp.y - ProjectConfig.BASE_POSITION.y, lp.x - ProjectConfig.BASE_POSITION.x + lp.width, lp.y - ProjectConfig.BASE_POSITION.y + lp.height);
			if (Utility.rectContainPoint(rect, point)) {
				mEditText.onTouchEvent(event);
			} else {
				if (Utility.rectContainPoint(mMultiTouchPanel.getRect(), point)) {
					mMultiTouchPanel.touchEnd(event);
				}
			}
			
			// Releases both buttons whatever the lifted pointer hit, so a press never stays stuck.
			mEditText.setFocusable(true);
			mBtnSwitch.touchEnd();
			mBtnSend.touchEnd();
			
			// With the soft keyboard hidden (string mode) and showing allowed, each lift asks
			// again for the input method, posted to the UI thread.
			if (mSoftKeyboard.getVisibility() == View.INVISIBLE) {
				if (mIsCanShowSoftKeyboard) {
					Activity context = (Activity)getContext();
					context.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							showVirtualKeyboard();
						}
					});
				}
			}
		} else {
			// In key mode Switch, the panel and the keyboard all receive the end event without
			// hit-testing, so each can close any touch it started.
			mBtnSwitch.touchEnd();
			mMultiTouchPanel.touchEnd(event);
			mSoftKeyboard.touchEnd(event);
		}
	}
	
}
