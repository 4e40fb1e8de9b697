package com.Galterex.AiwiMobile.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 此型别为 AiWi Mobile 介面上滑块的基底类别
 */
public class SliderBar extends Button {

	// TAG for Debug
	protected String DEBUG_TAG = null;

	/**
	 * 介面滑块的建构子函式
	 * 
	 * @param context 此介面滑块脉络的依附对象
	 */
	public SliderBar(Context context) {
		super(context);

		// TAG for Debug
		DEBUG_TAG = "\u2589" + this.getClass().getSimpleName();
	}

	/** 开始介面滑块动画 */
	public void startAnimation() {
		// The background must be an AnimationDrawable or the cast fails.
		final AnimationDrawable animationDrawable = (AnimationDrawable) this.getBackground();

		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						animationDrawable.start();
					}
				});
			}
		};

		// Each call creates a new Timer; the animation starts 2000 ms later, on the UI thread.
		Timer timer = new Timer();
		timer.schedule(tt, 2000);
	}

	/** 结束介面滑块动画 */
	public void stopAnimation() {
		AnimationDrawable animationDrawable = (AnimationDrawable) this.getBackground();
		// This does not cancel a start still pending from startAnimation.
		animationDrawable.stop();
	}
}
