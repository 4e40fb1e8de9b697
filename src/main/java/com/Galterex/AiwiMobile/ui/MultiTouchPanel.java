package com.Galterex.AiwiMobile.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.Galterex.AiwiMobile.Connection.MessageManager;
import com.Galterex.AiwiMobile.Connection.TouchData;
import com.Galterex.AiwiMobile.message.BaseMessage;
import com.Galterex.Framework.Utility.ProjectConfig;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 此型别为AiWi Mobile所有多点触控面板的基底类别
 */
public class MultiTouchPanel extends AbsoluteLayout {

	// TAG for Debug
	protected String DEBUG_TAG = null;

	/** 此多点触控面板目前已触发的TouchData镜射 */
	private Hashtable<Integer, TouchData> m_activeTouchDatas = null;

	/** 此多点触控面板目前的ImageView */
	private Hashtable<Integer, ImageView> m_touchHint = null;

	/** 此多点触控面板回收的TouchData镜射 */
	private Hashtable<Integer, TouchData> m_recycleTouchDatas = null;

	/** 此多点触控面板可触控的区域范围 */
	private Rect m_region = null;

	/** 此多点触控面板是否启动提示图像功能 */
	private boolean m_isEnableTouchHintFlag = true;

	/** 此多点触控面板的提示图像resource id */
	private int m_touchHintResourceId = -1;

	/** 此多点触控面板是否执行在游戏模式 */
	private boolean m_isGameModeFlag = false;

	/** TAP计数时间间隔，单位：秒 */
	private float m_tapCountTimeInterval = 0.2f;

	/**
	 * 多点触控面板的建构子函式
	 * 
	 * @param context parent的脉络
	 * @param isGameMode 是否执行在游戏模式
	 */
	public MultiTouchPanel(Context context, boolean isGameMode) {
		super(context);

		// TAG for Debug
		DEBUG_TAG = "\u2589" + this.getClass().getSimpleName();

		this.m_activeTouchDatas = new Hashtable<Integer, TouchData>();
		this.m_touchHint = new Hashtable<Integer, ImageView>();
		this.m_recycleTouchDatas = new Hashtable<Integer, TouchData>();

		this.m_isGameModeFlag = isGameMode;
	}

	/**
	 * 设定多点触控面板可触控的区域范围
	 * 
	 * @param x 可触控区域范围左上角的x坐标
	 * @param y 可触控区域范围左上角的y坐标
	 * @param width 可触控区域范围的宽度
	 * @param height 可触控区域范围的高度
	 */
	public void setRect(int x, int y, int width, int height) {
		this.m_region = new Rect(x, y, x + width, y + height);
	}

	/**
	 * 取得多点触控面板可触控的区域范围
	 * 
	 * @return <code>Rect</code> 多点触控面板可触控的区域范围
	 */
	public Rect getRect() {
		return this.m_region;
	}

	/**
	 * 设定此多点触控面板是否启动提示图像功能
	 * 
	 * @param isEnabled 是否启动
	 */
	public void setEnableTouchHintFlag(boolean isEnabled) {
		this.m_isEnableTouchHintFlag = isEnabled;
	}

	/**
	 * 设定触控提示图示的resource id
	 * 
	 * @param resourceId 图示的resource id
	 */
	public void setTouchHintResourceId(int resourceId) {
		this.m_touchHintResourceId = resourceId;
	}

	/**
	 * 接收此多点触控面板所有的touch begin事件
	 * 
	 * @param event 从activity接收到的触控事件
	 */
	public void touchBegin(MotionEvent event) {
		// A touch message carries at most five touches, so a sixth finger is not tracked.
		if (m_activeTouchDatas.size() >= BaseMessage.MAX_TOUCHES)
			return;

		int pid = 0;
		// getActionIndex exists only from API level 8; on older releases the first pointer is used
		// instead.
		if (Build.VERSION.SDK_INT >= 8) {
			pid = event.getActionIndex();
		}
		// 取得触控所产生的编号
		int touchId = event.getPointerId(pid);

		// Event time is in milliseconds and is converted to seconds; for example, 1500 ms becomes
		// 1.5. All timestamps and tap intervals in this class use seconds.
		double timestamp = event.getEventTime() / 1000.0;
		// 计算触控的x,y 座标
		int x = m_isGameModeFlag ? (int) ((event.getX(pid) + m_region.left) / ProjectConfig.SCREEN_SCALE) : (int) event.getX(pid)
				+ m_region.left;
		int y = m_isGameModeFlag ? (int) ((event.getY(pid) + m_region.top) / ProjectConfig.SCREEN_SCALE) : (int) event.getY(pid)
				+ m_region.top;
		Point touchPoint = new Point(x, y);

		// 从已回收的touch data 取得相同编号的touch data

		TouchData recycleTouchData = this.getRecycleTouchData(touchId);
		TouchData targetTouchData = null;
		if (recycleTouchData == null) {
			// 此touch data 为新产生的touch data，点选次数设为1
			targetTouchData = new TouchData(touchId);
			targetTouchData.setTapCount(1);
		}
		else {
			// 此touch data 为回收的touch data，计算是否累加点选次数
			targetTouchData = new TouchData(recycleTouchData);

			// A new press within 0.2 s of the previous press's begin adds a tap. For example,
			// presses at 10.00 and 10.15 give a tap count of 2.
			if (timestamp - targetTouchData.getTouchBeginTimeStamp() > m_tapCountTimeInterval) {
				targetTouchData.setTapCount(1);
			}
			else {
				targetTouchData.setTapCount(targetTouchData.getTapCount() + 1);
			}
			// 将以取出的touch data 从已回收的touch data 中移除
			this.m_recycleTouchDatas.remove(targetTouchData.getTouchId());
		}

		// 将相关信息指定给 touch data，包括事件发生时间与发生状态
		targetTouchData.setTouchBeginTimeStamp(timestamp);
		targetTouchData.setTimestamp(timestamp);
		targetTouchData.setTouchPhase(TouchData.TouchPhase.TOUCH_BEGIN);
		targetTouchData.setTouchPoint(touchPoint);

		// 将产生后的touch data 放到执行Touch 面板所管理的 touch data 集合中
		this.appendActiveTouchData(targetTouchData);

		// The flag is false only while this send is in progress, so the receiver can tell which
		// entry changed.
		targetTouchData.setIsHasBeenSendFlag(false);
		// 通知服务器端执行TouchEvent
		MessageManager.singleton().sendTouch(this.m_activeTouchDatas.size(), this.getTouchData());
		targetTouchData.setIsHasBeenSendFlag(true);
	}

	/**
	 * 接收此多点触控面板所有的touch move事件
	 * 
	 * @param event 从activity接收到的触控事件
	 */
	public void touchMove(MotionEvent event) {
		int pointCount = event.getPointerCount();
		double timestamp = event.getEventTime() / 1000.0;

		boolean isNeedToSendTouchEvent = false;
		for (int pid = 0; pid < pointCount; ++pid) {

			// 取得触控所产生的编号
			int touchId = event.getPointerId(pid);
			// 取得执行Touch面板所管理的相关编号的touch data
			TouchData targetTouchData = this.getActiveTouchData(touchId);
			if (targetTouchData != null) {
				// 计算触控的x,y 座标
				float x = event.getX(pid) + m_region.left;
				float y = event.getY(pid) + m_region.top;

				if (m_isGameModeFlag) {
					x = x / ProjectConfig.SCREEN_SCALE;
					y = y / ProjectConfig.SCREEN_SCALE;
				}
				int txcLast = targetTouchData.getTouchPoint().x;
				int tycLast = targetTouchData.getTouchPoint().y;

				// 连续的touch move事件，只发行于触控点从原点移动一指定的距离后
				if (((int) x != txcLast) || ((int) y != tycLast)) {
					// Moves only when the absolute value of dx plus that of dy reaches
					// TOUCHPAD_SENSITIVITY. For example, dx 3 and dy -2 give 5.
					if (Math.abs(x - txcLast) + Math.abs(y - tycLast) >= ProjectConfig.TOUCHPAD_SENSITIVITY) {
						isNeedToSendTouchEvent = true;

						targetTouchData.setTimestamp(timestamp);
						targetTouchData.setTouchPoint(new Point((int) x, (int) y));

						// 将新的触发touch point layout paramaters指定给对应的touch hint imageview，并设为VISIBLE
						if (this.m_isEnableTouchHintFlag && m_touchHintResourceId != -1) {
							ImageView touchHint = this.m_touchHint.get(targetTouchData.getTouchId());
							touchHint.setLayoutParams(this.getTouchHintLayoutParams(targetTouchData.getTouchPoint()));
							touchHint.setVisibility(VISIBLE);
						}
					}
				}
				// The first move after a begin always sends, even below the movement threshold, so
				// the phase change is reported.
				if (targetTouchData.getTouchPhase() != TouchData.TouchPhase.TOUCH_MOVE) {
					isNeedToSendTouchEvent = true;
					targetTouchData.setTouchPhase(TouchData.TouchPhase.TOUCH_MOVE);
					targetTouchData.setIsHasBeenSendFlag(false);
				}
			}
		}

		if (isNeedToSendTouchEvent) {
			TouchData[] touchData = this.getTouchData();

			MessageManager.singleton().sendTouch(this.m_activeTouchDatas.size(), touchData);

			// Every sent entry is marked as sent, not only the ones that moved.
			for (int q = 0; q < touchData.length; ++q) {
				touchData[q].setIsHasBeenSendFlag(true);
			}
		}
	}

	/**
	 * 接收此多点触控面板所有的touch end事件
	 * 
	 * @param event 从activity接收到的触控事件
	 */
	public void touchEnd(MotionEvent event) {
		int pid = 0;
		if (Build.VERSION.SDK_INT >= 8) {
			pid = event.getActionIndex();
		}
		// 取得触控所产生的编号
		int touchId = event.getPointerId(pid);
		// 取得执行Touch面板所管理的相关编号的touch data
		TouchData targetTouchData = this.getActiveTouchData(touchId);
		if (targetTouchData != null) {
			double timestamp = event.getEventTime() / 1000.0;

			// 重新计数TAP COUNT
			double lt = targetTouchData.getTouchBeginTimeStamp();
			// If the touch was held longer than 1 s, its tap count is cleared to 0.
			if (timestamp - lt > 1.0f) {
				targetTouchData.setTapCount(0);
			}

			// 将相关信息指定给 touch data，包括事件发生时间与发生状态
			targetTouchData.setTimestamp(timestamp);
			targetTouchData.setTouchPhase(TouchData.TouchPhase.TOUCH_END);
			// 计算触控的x,y 座标
			int x = m_isGameModeFlag ? (int) ((event.getX(pid) + m_region.left) / ProjectConfig.SCREEN_SCALE) : (int) event.getX(pid)
					+ m_region.left;
			int y = m_isGameModeFlag ? (int) ((event.getY(pid) + m_region.top) / ProjectConfig.SCREEN_SCALE) : (int) event.getY(pid)
					+ m_region.top;
			Point touchPoint = new Point(x, y);
			targetTouchData.setTouchPoint(touchPoint);
			targetTouchData.setIsHasBeenSendFlag(false);

			// 通知服务器端执行TouchEvent
			MessageManager.singleton().sendTouch(this.m_activeTouchDatas.size(), this.getTouchData());
			targetTouchData.setIsHasBeenSendFlag(true);

			// 将touch data 标记为无点选事件
			targetTouchData.setTouchPhase(TouchData.TouchPhase.TOUCH_NONE);

			// 将资料从执行Touch面板的资料集中移除，并放入回收资料集中
			this.removeActiveTouchData(targetTouchData);

			// 将对应的触发图示设定为GONE
			if (this.m_isEnableTouchHintFlag) {
				Enumeration<Integer> keys = m_touchHint.keys();
				while (keys.hasMoreElements()) {
					Integer key = keys.nextElement();

					if (key == targetTouchData.getTouchId()) {
						ImageView touchHint = this.m_touchHint.get(key);
						touchHint.setVisibility(GONE);
						break;
					}
				}
			}
		}
	}

	/**
	 * 取得正确的TouchData
	 * 
	 * @return 依时间顺序排序的TouchData集合
	 */
	public TouchData[] getTouchData() {
		// Insertion sort that puts newer timestamps first. An entry with the same timestamp goes
		// after the existing ones, and null slots are skipped.
		TouchData[] originalData = this.getAllTouchData();

		ArrayList<TouchData> tempData = new ArrayList<TouchData>();
		for (int i = 0; i < originalData.length; ++i) {
			if (originalData[i] != null) {

				if (tempData.size() > 0) {
					boolean isAdd = false;

					double timestamp = originalData[i].getTimestamp();

					for (int k = 0; k < tempData.size(); ++k) {
						TouchData temp = tempData.get(k);
						if (temp.getTimestamp() < timestamp) {
							tempData.add(k, originalData[i]);
							isAdd = true;
							break;
						}
					}
					if (!isAdd) {
						tempData.add(originalData[i]);
					}
				}
				else {
					tempData.add(originalData[i]);
				}
			}
		}
		TouchData[] data = new TouchData[tempData.size()];
		tempData.toArray(data);
		return data;
	}

	/**
	 * 取得所有的TouchData
	 * 
	 * @return 所有的TouchData
	 */
	public TouchData[] getAllTouchData() {
		int index = 0;
		// The array always has five slots; any slot past the active count stays null.
		TouchData[] data = new TouchData[BaseMessage.MAX_TOUCHES];

		Enumeration<Integer> keys = m_activeTouchDatas.keys();
		while (keys.hasMoreElements()) {
			Integer key = keys.nextElement();
			data[index] = this.m_activeTouchDatas.get(key);
			++index;
		}

		return data;
	}

	/**
	 * 指定新增touch data至已触发的touch data集合中，并在特定情形下执行触控提示图像的显示
	 * 
	 * @param targetTouchData 触发的touch data
	 */
	private void appendActiveTouchData(TouchData targetTouchData) {
		boolean isHasitem = false;
		TouchData tempTouchData = null;

		// 取得相关触控编号
		int touchId = targetTouchData.getTouchId();
		Enumeration<Integer> keys = m_activeTouchDatas.keys();
		while (keys.hasMoreElements()) {
			Integer key = keys.nextElement();
			// Updates the existing entry in place so that other references to it see the new
			// state.
			if (key == touchId) {
				isHasitem = true;
				tempTouchData = this.m_activeTouchDatas.get(key);

				// 将目前的touch data 的资料更新
				tempTouchData.setTapCount(targetTouchData.getTapCount());

				tempTouchData.setTouchBeginTimeStamp(targetTouchData.getTimestamp());
				tempTouchData.setTimestamp(targetTouchData.getTimestamp());

				tempTouchData.setTouchPhase(targetTouchData.getTouchPhase());
				tempTouchData.setTouchPoint(targetTouchData.getTouchPoint());
				break;
			}
		}

		// 若目前的touch data 集合中无此触控编号的touch data，则将新产生的touch data 放置于 touch data 集合中
		if (!isHasitem) {
			this.m_activeTouchDatas.put(targetTouchData.getTouchId(), targetTouchData);
		}

		// 若有启动touch hint功能，则将资料放置于对应的touch hint image view，计算显示时的最原始x, y paramaters，并设定 visibility 为 visible
		if (this.m_isEnableTouchHintFlag && m_touchHintResourceId != -1) {
			ImageView touchHint = null;

			touchId = targetTouchData.getTouchId();
			keys = m_touchHint.keys();
			while (keys.hasMoreElements()) {
				Integer key = keys.nextElement();
				if (key == touchId) {
					touchHint = this.m_touchHint.get(key);
					break;
				}
			}

			// The hint view is created once per pointer id, added as a child, and reused for later
			// touches with that id.
			if (touchHint == null) {
				touchHint = new ImageView(this.getContext());
				touchHint.setBackgroundResource(m_touchHintResourceId);
				touchHint.setVisibility(GONE);

				this.m_touchHint.put(touchId, touchHint);
				this.addView(touchHint);
			}

			touchHint.setLayoutParams(this.getTouchHintLayoutParams(targetTouchData.getTouchPoint()));
			touchHint.setVisibility(VISIBLE);
		}
	}

	/**
	 * 触控提示图像的layout参数
	 * 
	 * @param touchPoint 已储存的触控点
	 * @return 以触控点为中心的提示图像layout参数
	 */
	private AbsoluteLayout.LayoutParams getTouchHintLayoutParams(Point touchPoint) {
		// The hint is 94 units scaled to the screen; for example, a scale of 1.5 gives 141 px.
		int hw = (int) (94.0f * ProjectConfig.SCREEN_SCALE);
		int hh = (int) (94.0f * ProjectConfig.SCREEN_SCALE);
		// Game-mode points are stored unscaled, so they are scaled back. Subtracting the region
		// offset turns the point into panel-local layout coordinates, and the hint is centred on it.
		int hx = (int) (m_isGameModeFlag ? touchPoint.x * ProjectConfig.SCREEN_SCALE - m_region.left - hw * 0.5f
				: touchPoint.x - m_region.left - hw * 0.5f);
		int hy = (int) (m_isGameModeFlag ? touchPoint.y * ProjectConfig.SCREEN_SCALE - m_region.top - hh * 0.5f
				: touchPoint.y - m_region.top - hh * 0.5f);
		return new AbsoluteLayout.LayoutParams(hw, hh, hx, hy);
	}

	/**
	 * 从执行Touch面板的资料集中，取得相关编号的touch data
	 * 
	 * @param touchId touch data的编号
	 * @return 若有取得相关编号的touch data 传回该touch data，否则传回null
	 */
	private TouchData getActiveTouchData(int touchId) {
		TouchData targetTouchData = null;

		Enumeration<Integer> keys = m_activeTouchDatas.keys();
		while (keys.hasMoreElements()) {
			Integer key = keys.nextElement();
			if (key == touchId) {
				targetTouchData = this.m_activeTouchDatas.get(key);
				break;
			}
		}
		return targetTouchData;
	}

	/**
	 * 从回收的资料集中，取得相关编号的touch data
	 * 
	 * @param touchId touch data的编号
	 * @return 若有取得相关编号的touch data 传回该touch data，否则传回null
	 */
	private TouchData getRecycleTouchData(int touchId) {
		TouchData targetTouchData = null;

		Enumeration<Integer> keys = m_recycleTouchDatas.keys();
		while (keys.hasMoreElements()) {
			Integer key = keys.nextElement();
			if (key == touchId) {
				targetTouchData = this.m_recycleTouchDatas.get(key);
				break;
			}
		}
		return targetTouchData;
	}

	/**
	 * 将touch data 从执行Touch面板资料集中移除，但将其新增于回收的 touch data 中
	 * 
	 * @param targetTouchData 被移除的TouchData
	 */
	private void removeActiveTouchData(TouchData targetTouchData) {
		// Replaces any earlier recycled entry with the same id, so only the latest touch for each
		// id is kept.
		this.m_recycleTouchDatas.put(targetTouchData.getTouchId(), targetTouchData);

		Enumeration<Integer> keys = this.m_activeTouchDatas.keys();
		while (keys.hasMoreElements()) {

			Integer key = keys.nextElement();
			if (key == targetTouchData.getTouchId()) {
				this.m_activeTouchDatas.remove(key);
				break;
			}
		}
	}
}
