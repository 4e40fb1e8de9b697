/*
 * Builds one game screen from a view configuration. It holds a background bitmap, a Button for
 * each configured slot, a multi-touch panel and a slider bar along the bottom, all scaled by
 * ProjectConfig.SCREEN_SCALE. On touchBegin, a press inside a button's rect marks that slot
 * pressed in the key map and sends it through MessageManager; any other press goes to the
 * multi-touch panel. Moves and releases update the panel and any button holding that pointer, and
 * a release also clears the button's slot and sends the map again. initialize runs from the
 * constructor and must create the panel, slider and buttons that the touch and visibility code
 * dereferences.
 */
package com.Galterex.AiwiMobile.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.Galterex.AiwiMobile.Connection.ButtonData;
import com.Galterex.AiwiMobile.Connection.MessageManager;
import com.Galterex.AiwiMobile.R;
import com.Galterex.AiwiMobile.message.BaseMessage;
import com.Galterex.AiwiMobile.message.MessageConfigureView;
import com.Galterex.AiwiMobile.message.MessageKeyMap;
import com.Galterex.AiwiMobile.ui.Button;
import com.Galterex.AiwiMobile.ui.MultiTouchPanel;
import com.Galterex.AiwiMobile.ui.SliderBar;
import com.Galterex.Framework.File.FileManager;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

public class GameView extends BaseView {

	private ImageView mBackground = null;
	private MessageConfigureView mConfigureView = null;
	private MessageKeyMap mKeyMap = null;
	private MultiTouchPanel mMultiTouchPanel = null;
	private Button mButtons[] = null;
	private SliderBar mSliderBar = null;
	
	public GameView(Activity context, int width, int height, MessageConfigureView configureView) {
		super(context, width, height);
		// Works from its own MessageConfigureView built from the one passed in.
		mConfigureView = new MessageConfigureView(configureView);
		mKeyMap = new MessageKeyMap();
		initialize();		
	}
	
	private void Log(String str)
	{
		Utility.DebugLog(DEBUG_TAG, str);
	}
	
	/**  Destory object
	 * 
	 */
	@Override
	public void destory()
	{
		// The panel and slider are dereferenced without null checks, so this needs initialize to
		// have run. A second call throws NullPointerException.
		super.destory();
		this.removeAllViews();
		
		if (mBackground != null)
			mBackground.destroyDrawingCache();
		mBackground = null;
		mConfigureView = null;
		mKeyMap = null;
		mMultiTouchPanel.destroyDrawingCache();
		mMultiTouchPanel = null;
		mButtons = null;
		mSliderBar.destroyDrawingCache();
		mSliderBar = null;
	}
	
	private void initialize() {
		// The width and height come from the rect set by the sized BaseView constructor.
		Rect rect = getRect();
		int height = rect.height();
		int width = rect.width();
		float scale = ProjectConfig.SCREEN_SCALE;
		
		Bitmap backgroundBitmap = null;
		String filename = String.format("view_%d.bmp", mConfigureView.getViewId());
		// Tries the load up to three times and stops at the first non-null bitmap. If all three
		// fail, the view has no background and the failure is only logged.
		for (int i = 0; i < 3; ++i) {
			backgroundBitmap = FileManager.loadBitmapFormInternalStorage((Activity) getContext(), filename);
			if (backgroundBitmap != null)
				break;
		}
		
		// Background
		int w, h, x = 0, y = 0;
		if (backgroundBitmap != null) {
			// For example, a 400x300 bitmap at scale 1.5 gives 600x450, with intValue truncating
			// any fraction.
			w = Float.valueOf(backgroundBitmap.getWidth() * scale).intValue();
			h = Float.valueOf(backgroundBitmap.getHeight() * scale).intValue();
			ImageView background = new ImageView(getContext());
			background.setImageBitmap(backgroundBitmap);
			background.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
			addView(background);
			mBackground = background;
		}
		else {
			Log(String.format("Load game view background failed, filename:%s", filename));
		}
		
		// Button
		int buttonCount = mConfigureView.getButtonCount();
		// The array is sized by getButtonCount but filled only from non-null slots, counted by k.
		// This assumes both numbers match; otherwise the array overflows or keeps null entries
		// that the touch loops would dereference.
		mButtons = new Button[buttonCount];
		ButtonData buttonDatas[] = mConfigureView.getButtonDatas();
		for (int i = 0, k = 0; i < BaseMessage.MAX_KEYMAP_BUTTONS; ++i) {
			if (buttonDatas[i] == null)
				continue;

			// New button
			Bitmap releaseBitmap = null, pressBitmap = null;
			mButtons[k] = new Button(getContext());
			int buttonId = buttonDatas[i].getButtonId();
			mButtons[k].setButtonId(buttonId);
			// Stores the configuration slot i rather than k, so key-map states are addressed by
			// slot.
			mButtons[k].setIndex(i);
			
			// Set button attribute
			BaseMessage.ButtonType buttonType = buttonDatas[i].getButtonType();
			mButtons[k].setButtonType(buttonType);
			// ONE_GRAY loads only an off image. ONE_HIGHLIGHT adds the white touch-point resource
			// as the pressed image. TWO loads both the off and on files. Other types get no
			// images.
			switch (buttonType) {
				case BUTTON_TYPE_ONE_GRAY:
					filename = String.format("button_off_%d.bmp", buttonId);
					releaseBitmap = FileManager.loadBitmapFormInternalStorage((Activity) getContext(), filename);
					if (releaseBitmap != null)
						mButtons[k].setReleaseDrawable(new BitmapDrawable(releaseBitmap));
					break;

				case BUTTON_TYPE_ONE_HIGHLIGHT:
					filename = String.format("button_off_%d.bmp", buttonId);
					releaseBitmap = FileManager.loadBitmapFormInternalStorage((Activity) getContext(), filename);
					if (releaseBitmap != null)
						mButtons[k].setReleaseDrawable(new BitmapDrawable(releaseBitmap));
					Drawable drawable = getContext().getResources().getDrawable(R.drawable.pic_touchpoint_white);
					mButtons[k].setPressDrawable(drawable);
					break;

				case BUTTON_TYPE_TWO:
					filename = String.format("button_off_%d.bmp", buttonId);
					releaseBitmap = FileManager.loadBitmapFormInternalStorage((Activity) getContext(), filename);
					if (releaseBitmap != null)
						mButtons[k].setReleaseDrawable(new BitmapDrawable(releaseBitmap));
					filename = String.format("button_on_%d.bmp", buttonId);
					pressBitmap = FileManager.loadBitmapFormInternalStorage((Activity) getContext(), filename);
					if (pressBitmap != null)
						mButtons[k].setPressDrawable(new BitmapDrawable(pressBitmap));
					break;
				
				default:
					break;
			}
			// Only buttons with an off image get bounds, a position and a place in the layout.
			// Buttons without one still occupy their slot in mButtons.
			if (releaseBitmap != null) {
				// Set button 
				x = Float.valueOf(buttonDatas[i].getPosition().x * scale).intValue();
				y = Float.valueOf(buttonDatas[i].getPosition().y * scale).intValue();
				w = Float.valueOf(releaseBitmap.getWidth() * scale).intValue();
				h = Float.valueOf(releaseBitmap.getHeight() * scale).intValue();
				mButtons[k].setBound(w, h);
				mButtons[k].setPosition(x, y);
				addView(mButtons[k]);		
			}
			++k;
		}
		
		// MTP
		x = 0;
		y = 0;
		// The panel's layout size follows the scaled background and is zero without one. Its touch
		// rect still spans the full view.
		if (backgroundBitmap != null) {
			w = Float.valueOf(backgroundBitmap.getWidth() * scale).intValue();
		}
		else {
			w = 0;
		}
		if (backgroundBitmap != null) {
			h = Float.valueOf(backgroundBitmap.getHeight() * scale).intValue();
		}
		else {
			h = 0;
		}
		mMultiTouchPanel = new MultiTouchPanel(getContext(), true);
		mMultiTouchPanel.setRect(0, 0, width, height);
		mMultiTouchPanel.setEnableTouchHintFlag(true);
		mMultiTouchPanel.setTouchHintResourceId(R.drawable.pic_touchpoint_white);
		mMultiTouchPanel.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		addView(mMultiTouchPanel);	
		
		// SliderBar
		x = 0;
		// A bar 30 scaled units high sits on the bottom edge. For example, height 480 at scale 1.5
		// gives y = 480 - 45 = 435.
		y = Float.valueOf(height - 30.0f * scale).intValue();
		String text = getResources().getText(R.string.str_slide_to_switch).toString();
		SliderBar sliderBar = new SliderBar(getContext());
		sliderBar.setBackgroundResource(R.anim.slider);
		sliderBar.setBound(width, 30.0f * scale);
		sliderBar.setTitle(text, Color.WHITE, 16.0f, true);
		sliderBar.setPosition(x, y);
		sliderBar.startAnimation();
		addView(sliderBar);
		mSliderBar = sliderBar;
		
		// Reset mKeyMap
		for (int i = 0; i < BaseMessage.MAX_KEYMAP_BUTTONS; ++i) {
			mKeyMap.setButtonState(i, false);
		}
	}
	
	public MessageConfigureView getConfigureView() {
		return mConfigureView;
	}
	
	/** 设置控件是否可见
	 * @param isVisible visible or invisible
	 * 
	 */
	@Override
	public void setVisible(boolean isVisible) {
		// Acts only on a real change. Every button's visibility is set, including buttons that
		// were never added to the layout.
		if (mIsVisibleFlag != isVisible) {
			mIsVisibleFlag = isVisible;
			if (mIsVisibleFlag) {
				if (mBackground != null)
					mBackground.setVisibility(View.VISIBLE);
				mMultiTouchPanel.setVisibility(View.VISIBLE);
				for (int i = 0; i < mButtons.length; ++i) {
					mButtons[i].setVisibility(View.VISIBLE);
				}
				mSliderBar.setVisibility(View.VISIBLE);
			}
			else {
				if (mBackground != null)
					mBackground.setVisibility(View.INVISIBLE);
				mMultiTouchPanel.setVisibility(View.INVISIBLE);
				for (int i = 0; i < mButtons.length; ++i) {
					mButtons[i].setVisibility(View.INVISIBLE);
				}
				mSliderBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/* Touch event
	 *
	 *
	 *
	 */   
	@Override
	public void touchBegin(MotionEvent event)
	{
		int index = 0;
		// getActionIndex needs API level 8; older systems fall back to pointer index 0.
		if (Build.VERSION.SDK_INT >= 8) {
			index = event.getActionIndex();
		}
		int x = Float.valueOf(event.getX(index)).intValue();
		int y = Float.valueOf(event.getY(index)).intValue();
		Point touchPoint = new Point(x, y);

		LayoutParams lp = (LayoutParams) getLayoutParams();
		// The view's rect is taken from its layout params offset by ProjectConfig.BASE_POSITION.
		// Touches outside it are ignored.
		Rect viewRect = new Rect(
				lp.x - ProjectConfig.BASE_POSITION.x, 
				lp.y - ProjectConfig.BASE_POSITION.y, 
				lp.x - ProjectConfig.BASE_POSITION.x + lp.width,
				lp.y - ProjectConfig.BASE_POSITION.y + lp.height);
		if (Utility.rectContainPoint(viewRect, touchPoint) == false)
			return;
		
		boolean isTouchButton = false;
		int touchId = event.getPointerId(index);
		// The scan runs from the last button to the first, so on overlap the later button wins.
		// Only the first hit is taken.
		for (int i = mButtons.length - 1; i >= 0; --i) {
			if (Utility.rectContainPoint(mButtons[i].getRect(), touchPoint)) {
				mButtons[i].touchBegin(touchId);
				// Sets view id, trigger slot, trigger state and slot state before sending the
				// whole map.
				mKeyMap.setViewId(mConfigureView.getViewId());
				mKeyMap.setTriggerButtonIndex(mButtons[i].getIndex());
				mKeyMap.setTriggerButtonState(true);
				mKeyMap.setButtonState(mButtons[i].getIndex(), true);
				MessageManager.singleton().sendKeyMap(mKeyMap);
				isTouchButton = true;
				break;
			}
		}
		// Touches that hit no button go to the multi-touch panel.
		if (isTouchButton == false) {
			mMultiTouchPanel.touchBegin(event);
		}
	}

	@Override
	public void touchMove(MotionEvent event)
	{
		// The panel always sees moves. Buttons track their own pointer id, with -1 meaning none.
		mMultiTouchPanel.touchMove(event);
		for (int i = mButtons.length - 1; i >= 0; --i) {
			int touchId = mButtons[i].getTouchId();
			if (touchId != -1) {
				// Finds the pointer index for the button's id, since indices can shift as other
				// fingers lift.
				for (int k = 0; k < event.getPointerCount(); ++k) {
					if (event.getPointerId(k) == touchId) {
						// Uses the pointer's current position.
						int x = Float.valueOf(event.getX(k)).intValue();
						int y = Float.valueOf(event.getY(k)).intValue();
						mButtons[i].touchMove(touchId, new Point(x, y));
						break;
					}
				}
			}
		}
	}

	@Override
	public void touchEnd(MotionEvent event)
	{
		int index = 0;
		if (Build.VERSION.SDK_INT >= 8) {
			index = event.getActionIndex();
		}
		int touchId = event.getPointerId(index);
		// The panel always sees the release. Each button holding this pointer is released, and a
		// key map is sent per button. The view id is not set here and stays as touchBegin left it.
		mMultiTouchPanel.touchEnd(event);
		for (int i = mButtons.length - 1; i >= 0; --i) {
			if (mButtons[i].getTouchId() == touchId) {
				mButtons[i].touchEnd();
				mKeyMap.setTriggerButtonIndex(mButtons[i].getIndex());
				mKeyMap.setTriggerButtonState(false);
				mKeyMap.setButtonState(mButtons[i].getIndex(), false);
				MessageManager.singleton().sendKeyMap(mKeyMap);
			}
		}
	}	

}
