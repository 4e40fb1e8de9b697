/*
 * Serves as the base for pages placed on an AbsoluteLayout. It tracks its own position point and
 * bounding rect alongside the layout params. setPosition moves both by the same delta, so the rect
 * keeps its size. It keeps its own enabled flag in place of View's, and it provides empty
 * visibility and touch hooks for subclasses to override.
 */
package com.Galterex.AiwiMobile.page;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

public class BaseView extends AbsoluteLayout {

	/**
	 * Built per instance from the runtime class name, so subclasses log under their own tag.
	 */
	protected String DEBUG_TAG = null;

	protected int mViewId;
	protected Point mPosition = null;
	protected Rect mRect;
	
	/**
	 * Starts false, so isEnabled reports disabled until setIsEnabled(true) is called.
	 */
	protected boolean mIsEnabledFlag = false;
	protected boolean mIsVisibleFlag = true;
	
	public BaseView(Activity context)
	{
		super(context);
		
		DEBUG_TAG = "\u2589" + getClass().getSimpleName();
		
		mPosition = new Point(0, 0);

		// -1 means no id has been assigned yet.
		mViewId = -1;
		mRect = new Rect(0, 0, 0, 0);
	}
	
	public BaseView(Activity context, int width, int height) {
		this(context);
		
    	// mPosition is still (0,0) here, so the rect becomes (0,0,width,height).
    	mRect.left = mPosition.x;
    	mRect.right = mPosition.x + width;
    	mRect.top = mPosition.y;
    	mRect.bottom = mPosition.y + height;
		setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, mPosition.x, mPosition.y));
	}

	/**  Destory object
	 * 
	 */
	public void destory()
	{				
	}
	
	/** 设置ID
	 * @param viewId id
	 * 
	 */
	public void setViewId(Integer viewId) {
		// A null Integer throws NullPointerException on unboxing.
		mViewId = viewId;
	}
	
	/** 获取ID
	 * @return id
	 * 
	 */
	public int getViewId() {
		return mViewId;
	}
	
	/** 设置控件是否可用
	 * @param isEnabled enabled or disabled
	 * 
	 */
	public void setIsEnabled(boolean isEnabled) {
		// Only this flag changes; View's own enabled state is left untouched.
		mIsEnabledFlag = isEnabled;
	}
	
	/** 查询控件是否可用
	 * @return enabled or disabled
	 * 
	 */
	@Override
	public boolean isEnabled() {
		return mIsEnabledFlag;
	}
	
	/** 设置控件是否可见
	 * @param isVisible visible or invisible
	 * 
	 */
	public void setVisible(boolean isVisible) {
	}

	/** 设置位置
	 * @param position 起始点的位置
	 * 
	 */
	public void setPosition(Point position) {
		// Needs AbsoluteLayout.LayoutParams, which only the sized constructor sets here. With no
		// params set, this throws NullPointerException.
		LayoutParams layout = (LayoutParams) getLayoutParams();
		layout.x = position.x;
		layout.y = position.y;
		setLayoutParams(layout);
	
		// Shifts the rect by the delta so its size is kept. For example, moving from (10,20) to
		// (15,10) gives dx=5 and dy=-10, applied to every edge.
		int dx = position.x - mPosition.x;
		int dy = position.y - mPosition.y;
		mPosition.x += dx;
		mPosition.y += dy;

		mRect.left += dx;
		mRect.right += dx;
		mRect.top += dy;
		mRect.bottom += dy;
	}

	/** 获取位置
	 * @return 起始点的位置
	 * 
	 */
	public Point getPosition() {
		// Returns the live Point. Changing it directly leaves the layout params and the rect
		// unchanged.
		return mPosition;
	}

	/** 获取范围
	 * @return 范围
	 * 
	 */
	public Rect getRect() {
		// Returns the live Rect, which GameView uses as the view size and other code can use for
		// hit tests.
		return mRect;
	}
	
	/* Touch event
	 *
	 *
	 *
	 */   
	protected void touchBegin(MotionEvent event)
	{
	}

	protected void touchMove(MotionEvent event)
	{
	}

	protected void touchEnd(MotionEvent event)
	{
	}	
	
}
