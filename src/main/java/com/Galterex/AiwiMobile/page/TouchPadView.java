/*
 * Builds a touchpad screen in an absolute layout: a full-size background, a gesture panel over all
 * but a bottom strip of 116*scale, two rows of half-width buttons, an Esc button that overlaps the
 * lower row, and an animated slider at the very bottom. The touch callbacks hit-test each new
 * touch against the child rects in a fixed order. The gesture panel gets the raw events, while
 * each button is tied to the pointer id that pressed it. Every button press or release updates one
 * shared key map and sends it through the MessageManager singleton. destory nulls every child
 * field, so visibility and touch calls must not follow it.
 */
package com.Galterex.AiwiMobile.page;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.Galterex.AiwiMobile.Connection.MessageManager;
import com.Galterex.AiwiMobile.R;
import com.Galterex.AiwiMobile.message.BaseMessage;
import com.Galterex.AiwiMobile.message.MessageKeyMap;
import com.Galterex.AiwiMobile.ui.Button;
import com.Galterex.AiwiMobile.ui.MultiTouchPanel;
import com.Galterex.AiwiMobile.ui.SliderBar;
import com.Galterex.Framework.Utility.ProjectConfig;
import com.Galterex.Framework.Utility.Utility;

public class TouchPadView extends BaseView {
	/*桌面背景图片*/
	private ImageView mBackground = null;
	/*手势面板*/
	private MultiTouchPanel mMultiTouchPanel = null;
	/* 自定义按钮 */
	private Button mBtnMouseLeft = null;
	private Button mBtnMouseRight = null;
	private Button mBtnSpace = null;
	private Button mBtnEsc = null;
	private Button mBtnEnter = null;
	/* 滑动条 */
	private SliderBar mSliderBar = null;
	/* 滑动条触摸标志 */
	private boolean mIsTouchSliderBarFlag = false;
	/**
	 * Set only in touchBegin, together with the slider flag above, when a single-pointer touch
	 * lands inside the view but on none of the controls.
	 */
	private Point mPreviousTouchPosition = null;
	/* 按键事件包 */
	private MessageKeyMap mKeyMap = new MessageKeyMap();

	/**
	 * The base class stores the given size first, because initialize reads it back through getRect
	 * to lay out every child.
	 */
	public TouchPadView(Activity context, int specificWidth, int specificHeight) {
		super(context, specificWidth, specificHeight);
		initialize();
	}

	private void initialize() {

		final Rect rect = this.getRect();
		final int layoutHeight = rect.height();
		final int layoutWidth = rect.width();
		//屏幕比例
		final float scale = ProjectConfig.SCREEN_SCALE;

		int x = 0;
		int y = 0;
		int w = layoutWidth;
		int h = layoutHeight;

		ImageView background = new ImageView(this.getContext());
		background.setBackgroundResource(R.drawable.pic_touchpad_background);
		//设置背景参数
		AbsoluteLayout.LayoutParams LP = new AbsoluteLayout.LayoutParams(w, h, x, y);
		background.setLayoutParams(LP);
		this.addView(background);

		mBackground = background;

		/* 手势面板 */
		x = 0;
		y = 0;
		w = layoutWidth;
		// The bottom strip is split into three rows: the mouse row spans H-116s to H-66s,
		// Space/Enter span H-66s to H-30s, and the slider spans H-30s to H. For example, with
		// height 800 and scale 1.5 the panel is 800-174=626 pixels tall.
		h = Float.valueOf(layoutHeight - 116 * scale).intValue();

		mMultiTouchPanel = new MultiTouchPanel(this.getContext(), false);
		mMultiTouchPanel.setRect(0, 0, w, h);
		//设置手持面板参数
		LP = new AbsoluteLayout.LayoutParams(w, h, x, y);
		mMultiTouchPanel.setLayoutParams(LP);
		//设置手持面板图片资源
		mMultiTouchPanel.setTouchHintResourceId(R.drawable.pic_touchpoint_blue);
		this.addView(mMultiTouchPanel);

		/* 左边“光标移动至左键点击”按钮 */
		x = 0;
		y = Float.valueOf(layoutHeight - 116 * scale).intValue();
		// Integer truncation of half the width: for a width of 481, both halves get 240, so the
		// right button covers 240..480 and the last pixel column belongs to neither.
		w = Float.valueOf(layoutWidth / 2.0F).intValue();
		h = Float.valueOf(50 * scale).intValue();
		Button button = new Button(this.getContext());
		// The index is reused as the key map button slot in touchBegin and touchEnd: 0 is the left
		// mouse button, 1 the right, 2 Esc, 3 Space and 4 Enter.
		button.setIndex(0);
		button.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_touchpad_btn_mouseleft));
		button.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_touchpad_btn_mouseleft_click));
		button.setBound(w, h);
		button.setPosition(x, y);
		this.addView(button);
		mBtnMouseLeft = button;



		/* 右边“光标移动至右键点击”按钮 */
		x = Float.valueOf(layoutWidth / 2.0F).intValue();
		y = Float.valueOf(layoutHeight - 116 * scale).intValue();
		w = Float.valueOf(layoutWidth / 2.0F).intValue();
		h = Float.valueOf(50 * scale).intValue();

		button = new Button(this.getContext());
		button.setIndex(1);
		button.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_touchpad_btn_mouseright));
		button.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_touchpad_btn_mouseright_click));
		button.setBound(w, h);
		button.setPosition(x, y);
		this.addView(button);
		mBtnMouseRight = button;

		/* 左边空格 */
		x = 0;
		y = Float.valueOf(layoutHeight - 66 * scale).intValue();
		w = Float.valueOf(layoutWidth / 2.0F).intValue();
		h = Float.valueOf(36 * scale).intValue();

		button = new Button(this.getContext());
		button.setIndex(3);
		button.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_touchpad_btn_space));
		button.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_touchpad_btn_space_click));
		button.setBound(w, h);
		button.setPosition(x, y);
		this.addView(button);
		mBtnSpace = button;

		/* 右边回车 */
		x = Float.valueOf(layoutWidth / 2.0F).intValue();
		y = Float.valueOf(layoutHeight - 66 * scale).intValue();
		w = Float.valueOf(layoutWidth / 2.0F).intValue();
		h = Float.valueOf(36 * scale).intValue();
		button = new Button(this.getContext());
		button.setIndex(4);
		button.setReleaseDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_touchpad_btn_enter));
		button.setPressDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.pic_touchpad_btn_enter_click));
		button.setBound(w, h);
		button.setPosition(x, y);
		this.addView(button);
		mBtnEnter = button;

		/* 按钮esc */
		x = Float.valueOf(132 * scale).intValue();
		y = Float.valueOf(layoutHeight - 69 * scale).intValue();
		w = Float.valueOf(56 * scale).intValue();
		h = Float.valueOf(39 * scale).intValue();

		button = new Button(this.getContext());
		button.setIndex(2);
		button.setReleaseDrawable(this.getContext().getResources().getDrawable(R.drawable.pic_touchpad_btn_esc));
		button.setPressDrawable(this.getContext().getResources().getDrawable(R.drawable.pic_touchpad_btn_esc_click));
		button.setBound(w, h);
		button.setPosition(x, y);
		this.addView(button);

		mBtnEsc = button;

		/* 滑动条 */
		x = Float.valueOf(layoutWidth * 3 / 10f).intValue();
		y = Float.valueOf(layoutHeight - 30 * scale).intValue();
		w = layoutWidth;
		h = Float.valueOf(30 * scale).intValue();

		String title = getResources().getText(R.string.str_slide_to_switch).toString();

		SliderBar sliderBar = new SliderBar(getContext());
		sliderBar.setBackgroundResource(R.anim.slider);
		// The bound is the full layout width and 30*scale, starting at 30% of the width; the w and
		// h computed above are not what is passed here.
		sliderBar.setBound(layoutWidth, 30 * scale);
		sliderBar.setTitle(title, Color.WHITE, 16f, true);
		sliderBar.setPosition(x, y);
		sliderBar.startAnimation();
		this.addView(sliderBar);

		mSliderBar = sliderBar;

		// Every slot starts released, so the first message sent reports only the button that was
		// just pressed.
		for (int i = 0; i < BaseMessage.MAX_KEYMAP_BUTTONS; i++) {
			this.mKeyMap.setButtonState(i, false);
		}

	}

	/**
	 * 销毁
	 */
	@Override
	public void destory() {
		// The base class is torn down first; after this method every child field is null.
		super.destory();

		mBackground.destroyDrawingCache();
		mBackground = null;
		mMultiTouchPanel.destroyDrawingCache();
		mMultiTouchPanel = null;
		mBtnMouseLeft.destroyDrawingCache();
		mBtnMouseLeft = null;
		mBtnMouseRight.destroyDrawingCache();
		mBtnMouseRight = null;
		mBtnSpace.destroyDrawingCache();
		mBtnSpace = null;
		mBtnEsc.destroyDrawingCache();
		mBtnEsc = null;
		mBtnEnter.destroyDrawingCache();
		mBtnEnter = null;

		mSliderBar.destroyDrawingCache();
		mSliderBar = null;

		mPreviousTouchPosition = null;

		mKeyMap = null;

	}

	/**
	 * 是否可见
	 */
	@Override
	public void setVisible(boolean isVisible) {
		// Acts only when the flag changes, so repeating the same value does nothing; all eight
		// children always get the same visibility.
		if (mIsVisibleFlag != isVisible) {
			mIsVisibleFlag = isVisible;

			int visibility = View.VISIBLE;

			if (mIsVisibleFlag) {
				visibility = View.VISIBLE;
			}
			else {
				visibility = View.INVISIBLE;
			}

			mBackground.setVisibility(visibility);
			mMultiTouchPanel.setVisibility(visibility);
			mBtnMouseLeft.setVisibility(visibility);
			mBtnMouseRight.setVisibility(visibility);
			mBtnSpace.setVisibility(visibility);
			mBtnEsc.setVisibility(visibility);
			mBtnEnter.setVisibility(visibility);
			mSliderBar.setVisibility(visibility);
		}
	}

	/**
	 * 触摸事件：触摸开始
	 */
	@Override
	public void touchBegin(MotionEvent event) {
		Button pButton = null;
		Rect layoutRect = null;
		int actionIndex = MotionEvent.INVALID_POINTER_ID;

		// getActionIndex needs API level 8. Older levels fall back to index 0, the first pointer,
		// so on those levels a second finger's down is read at the first finger's position.
		if (Build.VERSION.SDK_INT >= 8) {
			actionIndex = event.getActionIndex();
		}
		else {
			actionIndex = 0;
		}

		Point touchPoint = new Point(Float.valueOf(event.getX(actionIndex)).intValue(),
				Float.valueOf(event.getY(actionIndex)).intValue());

		// This view's own layout rect, shifted by BASE_POSITION so it matches the event
		// coordinates; touches outside it are ignored entirely.
		AbsoluteLayout.LayoutParams LP = (AbsoluteLayout.LayoutParams) getLayoutParams();
		layoutRect = new Rect(LP.x - ProjectConfig.BASE_POSITION.x, LP.y - ProjectConfig.BASE_POSITION.y,
				LP.x - ProjectConfig.BASE_POSITION.x + LP.width,
				LP.y - ProjectConfig.BASE_POSITION.y + LP.height);

		if (Utility.rectContainPoint(layoutRect, touchPoint)) {
			int touchCount = event.getPointerCount();
			int touchId = event.getPointerId(actionIndex);

			// The else-if order settles overlaps: the gesture panel wins first, then left, right,
			// Esc, Space and Enter.
			if (Utility.rectContainPoint(mMultiTouchPanel.getRect(), touchPoint)) {
				mMultiTouchPanel.touchBegin(event);
			}
			else if (Utility.rectContainPoint(mBtnMouseLeft.getRect(), touchPoint)) {
				mBtnMouseLeft.touchBegin(touchId);
				pButton = mBtnMouseLeft;
			}
			else if (Utility.rectContainPoint(mBtnMouseRight.getRect(), touchPoint)) {
				mBtnMouseRight.touchBegin(touchId);
				pButton = mBtnMouseRight;
			}
			else if (Utility.rectContainPoint(mBtnEsc.getRect(), touchPoint)) {
				mBtnEsc.touchBegin(touchId);
				pButton = mBtnEsc;
			}
			else if (Utility.rectContainPoint(mBtnSpace.getRect(), touchPoint)) {
				mBtnSpace.touchBegin(touchId);
				pButton = mBtnSpace;
			}
			else if (Utility.rectContainPoint(mBtnEnter.getRect(), touchPoint)) {
				mBtnEnter.touchBegin(touchId);
				pButton = mBtnEnter;
			}
			else if (touchCount == 1) {
				mIsTouchSliderBarFlag = true;
				mPreviousTouchPosition = touchPoint;
			}

			if (pButton != null) {
				// The key map is shared and cumulative, so buttons still held keep their true
				// state. For example, holding left and then pressing Enter sends a map with slots
				// 0 and 4 both true and Enter as the trigger.
				this.mKeyMap.setViewId(0);
				this.mKeyMap.setTriggerButtonIndex(pButton.getIndex());
				this.mKeyMap.setTriggerButtonState(true);
				this.mKeyMap.setButtonState(pButton.getIndex(), true);

				MessageManager.singleton().sendKeyMap(this.mKeyMap);
			}

		}
	}

	/**
	 * 触摸事件：触摸移动
	 */
	@Override
	public void touchMove(MotionEvent event) {
		int touchId = MotionEvent.INVALID_POINTER_ID;
		// The gesture panel receives every move event unfiltered, whether or not its pointers
		// started on it.
		mMultiTouchPanel.touchMove(event);
		int x = 0;
		int y = 0;

		for (int i = 0; i < event.getPointerCount(); i++) {
			// Buttons are given the oldest batched sample (history index 0), not the current
			// position; a move event with no history never reaches any button.
			if (event.getHistorySize() > 0) {
				x = Float.valueOf(event.getHistoricalX(i, 0)).intValue();
				y = Float.valueOf(event.getHistoricalY(i, 0)).intValue();

				touchId = event.getPointerId(i);
				// A pointer id matches at most one button through the else-if chain.
				if (touchId == mBtnMouseLeft.getTouchId()) {
					mBtnMouseLeft.touchMove(touchId, new Point(x, y));
				}
				else if (touchId == mBtnMouseRight.getTouchId()) {
					mBtnMouseRight.touchMove(touchId, new Point(x, y));
				}
				else if (touchId == mBtnEsc.getTouchId()) {
					mBtnEsc.touchMove(touchId, new Point(x, y));
				}
				else if (touchId == mBtnSpace.getTouchId()) {
					mBtnSpace.touchMove(touchId, new Point(x, y));
				}
				else if (touchId == mBtnEnter.getTouchId()) {
					mBtnEnter.touchMove(touchId, new Point(x, y));
				}
			}
		}
	}

	/**
	 * 触摸事件：触摸结束
	 */
	@Override
	public void touchEnd(MotionEvent event) {
		Button pButton = null;
		int actionIndex = MotionEvent.INVALID_POINTER_ID;

		if (Build.VERSION.SDK_INT >= 8) {
			actionIndex = event.getActionIndex();
		}
		else {
			actionIndex = 0;
		}
		// The id of the pointer going up, resolved the same way as in touchBegin.
		int touchId = event.getPointerId(actionIndex);

		// The gesture panel is given every end event, even when the lifted pointer belonged to a
		// button.
		mMultiTouchPanel.touchEnd(event);

		// Release is matched by pointer id rather than position, so a finger that slid off its
		// button still releases it.
		if (mBtnMouseLeft.getTouchId() == touchId) {
			mBtnMouseLeft.touchEnd();
			pButton = mBtnMouseLeft;
		}
		else if (mBtnMouseRight.getTouchId() == touchId) {
			mBtnMouseRight.touchEnd();
			pButton = mBtnMouseRight;
		}
		else if (mBtnSpace.getTouchId() == touchId) {
			mBtnSpace.touchEnd();
			pButton = mBtnSpace;
		}
		else if (mBtnEsc.getTouchId() == touchId) {
			mBtnEsc.touchEnd();
			pButton = mBtnEsc;
		}
		else if (mBtnEnter.getTouchId() == touchId) {
			mBtnEnter.touchEnd();
			pButton = mBtnEnter;
		}

		if (pButton != null) {
			// The view id is not set again here; it keeps the 0 written on the press in
			// touchBegin.
			this.mKeyMap.setTriggerButtonIndex(pButton.getIndex());
			this.mKeyMap.setTriggerButtonState(false);
			this.mKeyMap.setButtonState(pButton.getIndex(), false);

			MessageManager.singleton().sendKeyMap(this.mKeyMap);
		}

	}

}
