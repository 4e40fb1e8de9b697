/*
 * Groups views into numbered pages on one AbsoluteLayout and tracks, for each page, the index of
 * the view treated as current. mPages maps a page number to its ordered view list, and
 * mPageViewIndex maps the same number to a position in that list. addViewIntoPage creates both
 * entries together, and the remove methods shift the index so it keeps pointing at the same view.
 * Every lookup walks the page keys and compares them numerically with the int argument. After
 * destory both maps are null, and only getCurrentView(int, int) checks for that.
 */
package com.Galterex.AiwiMobile.page;

import android.util.Log;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class PageManager
{
	protected String DEBUG_TAG = null;
	
	//父畫面
	private AbsoluteLayout mContextLayout=null;
	//頁清單<頁編號, 頁>
	private Hashtable<Integer, ArrayList<BaseView> > mPages=null;
	//頁清單, 目前顯示物件索引編號
	private Hashtable<Integer, Integer> mPageViewIndex=null;
	
	public PageManager(AbsoluteLayout context)
	{
		DEBUG_TAG = "▉" + this.getClass().getSimpleName();
		
		mContextLayout = context;
		mPages = new Hashtable<Integer, ArrayList<BaseView> >();
		mPageViewIndex = new Hashtable<Integer, Integer>();
	}
	
	/**
	 * Views already added stay in the layout; only the references held here are dropped.
	 */
	public void destory()
	{
		mContextLayout = null;
		mPages.clear();
		mPages = null;
		mPageViewIndex.clear();
		mPageViewIndex = null;
	}
	
	//增加一屬物件到指定頁
	public void addViewIntoPage(int pageIndex, BaseView view)
	{
		ArrayList<BaseView> viewList = null;
		Integer key=null;
		
		//===========頁-------------
		Enumeration<Integer> pEnume = mPages.keys();
		while( pEnume.hasMoreElements() )
		{
			key = pEnume.nextElement();
			if( key == pageIndex )
			{
				viewList =  mPages.get(key);
				break;
			}
		}
					
		//若無新增
		if( viewList == null )
		{
			// A new page gets its list here and its index entry just below, so every key in mPages
			// also has an entry in mPageViewIndex, which removeViewFromPage unboxes. Each add
			// makes the added view current (indexOf finds its first occurrence) but changes no
			// visibility.
			key = pageIndex;
			viewList = new ArrayList<BaseView>();
			mPages.put( key, viewList );
		}
		
		//===========物件-------------
		viewList.add(view);
		//設定頁index
		mPageViewIndex.put(key, viewList.indexOf(view) );
		
		//將物件加入至畫面中
		mContextLayout.addView(view);		
	}
	
	//從指定頁切換顯示物件
	public void switchViewFromPage(int pageIndex, int viewId)
	{
		// Shows every view of the page whose id matches and hides all others; if none matches, the
		// whole page is hidden and the current index is left as it was.
		Enumeration<Integer> pEnume = mPages.keys();
		while( pEnume.hasMoreElements() )
		{
			Integer pIndex = pEnume.nextElement();
			
			if( pIndex == pageIndex )
			{
				ArrayList<BaseView> viewList = mPages.get( pIndex );
				
				for(int i=0; i<viewList.size(); i++)
				{
					BaseView view = viewList.get(i);
					if( view.getViewId() == viewId )
					{
						//設定頁index
						mPageViewIndex.put(pIndex, i);
						//顯示此view
						view.setVisible(true);
					}
					else
					{
						//隱藏view
						view.setVisible(false);
					}
				}
				break;
			}
		}	
	}
	
	//從指定頁移除指定視圖
	public boolean removeViewFromPage(int pageIndex, int viewId)
	{
		// Removes only the first view with the id from the layout and the list, and calls its
		// destory; returns false when the page or the id is not found.
		boolean isSuccess = false;
		
		Enumeration<Integer> pEnume = mPages.keys();
		while( pEnume.hasMoreElements() )
		{
			Integer pIndex = pEnume.nextElement();
			
			if( pIndex == pageIndex)
			{
				ArrayList<BaseView> viewList = mPages.get( pIndex );
				if( viewList != null )
				{
					for(int i=0; i<viewList.size(); i++)
					{
						BaseView view = viewList.get(i);

						if( view.getViewId() == viewId )
						{
							//remove view from main view
							mContextLayout.removeView(view);
							//remove view from page list
							viewList.remove(i);
							view.destory();
							//設定頁index: the shown view keeps its place; when it was the one removed, the last view is current
							int current = mPageViewIndex.get(pIndex);
							// Example: with views A, B, C and current 2, removing B (i = 1) moves
							// current to 1, still C. Removing C instead leaves size 2, so current
							// becomes 1, which is B. An emptied list leaves -1, which
							// getCurrentView(int, int) rejects.
							mPageViewIndex.put(pIndex, current == i ? viewList.size()-1 : (current > i ? current-1 : current) );

							isSuccess = true;

							// Leaving right after the removal keeps the loop from reading the
							// shifted list.
							break;
						}
					}
					
					if( isSuccess )
						break;
				}
			}
		}	
		
		return isSuccess;
	}
	
	//移除指定跨頁Page視圖
	public void removeView(int viewId)
	{
		Enumeration<Integer> pEnume = mPages.keys();
		while( pEnume.hasMoreElements() )
		{
			Integer key = pEnume.nextElement();
			// Stops after the first page that removed the id, so a view id used on several pages
			// is removed from one page only.
			if( removeViewFromPage(key, viewId) ) break;
		}
	}
	
	//移除指定頁面上全部物件
	public void removeAllView(int pageIndex)
	{
		//取出清單
		ArrayList<BaseView> viewList = getAllViews(pageIndex);
		
		// getAllViews returns the live list, which removeViewFromPage shrinks on each pass. The
		// search for the first view's id always stops at index 0, so the loop ends when the list
		// is empty.
		while( viewList != null && viewList.size() > 0 )
		{
			BaseView view = viewList.get(0);
			removeViewFromPage(pageIndex, view.getViewId() );
		}		
	}
	
	//取得指定物件
	public BaseView getViewByViewId(int pageIndex, int viewId)
	{
		BaseView view=null;
		
		Enumeration<Integer> pEnume = mPages.keys();
		while( pEnume.hasMoreElements() )
		{
			Integer key = pEnume.nextElement();
			if( key == pageIndex )
			{
				ArrayList<BaseView> viewList = mPages.get( key );
				for(int i=0; i<viewList.size(); i++)
				{
					BaseView curView = viewList.get(i);
					if( curView.getViewId() == viewId )
					{
						view = curView;
						break;
					}
				}
				break;
			}
		}
		return 	view;
	}
	
	//取得指定顯示邏輯物件
	public BaseView getCurrentView(int pageIndex)
	{
		BaseView view=null;
		
		Enumeration<Integer> pEnume = mPageViewIndex.keys();
		while( pEnume.hasMoreElements() )
		{
			Integer pIndex = pEnume.nextElement();
			// This delegates to the bounds-checked lookup, which returns null for the -1 left
			// after removing a page's last view.
			if( pIndex == pageIndex )
			{
				Integer index = mPageViewIndex.get(pIndex);
				view = getCurrentView(pageIndex, index);
				break;
			}
		}
		
		return view;
	}
	
	//取得指定顯示邏輯物件
	public BaseView getCurrentView(int pageIndex, int viewIndex)
	{
		BaseView view=null;
		
		if(mPages==null)
		{
			Log.d( DEBUG_TAG, String.format("=====================================SHIT, nullpointer pageIndex:%d, viewIndex:%d", pageIndex, viewIndex) );
			return view;
		}
		
		Enumeration<Integer> pEnume = mPages.keys();
		if( pEnume==null )	return view;
		
		while( pEnume.hasMoreElements() )
		{
			Integer pIndex = pEnume.nextElement();
			if( pIndex == pageIndex )
			{
				ArrayList<BaseView> viewList = mPages.get( pIndex );
				if( viewList==null || viewIndex<0 || viewIndex>=viewList.size() )
					break;
				view = viewList.get(viewIndex);
				break;
			}
		}
		
		return view;
	}
	
	//取得指定頁面上顯示物件數目
	public int getViewCount(int pageIndex)
	{
		int count = 0;

		Enumeration<Integer> pEnume = mPages.keys();
		while( pEnume.hasMoreElements() )
		{
			Integer key = pEnume.nextElement();
			if( key == pageIndex )
			{
				ArrayList<BaseView> viewList = mPages.get( key );
				if( viewList != null)
				{
					for(int i=0; i<viewList.size(); i++)
					{
						BaseView view = viewList.get(i);
						// Counts only enabled views, so the result can be smaller than the list
						// size.
						if( view.isEnabled() ) count++;
					}
				}
				break;
			}
		}	
		
		return count;
	}
	
	//取得指定頁面物件清單
	public ArrayList<BaseView> getAllViews(int pageIndex)
	{
		ArrayList<BaseView> viewList = null;
		
		Enumeration<Integer> pEnume = mPages.keys();
		while( pEnume.hasMoreElements() )
		{
			Integer key = pEnume.nextElement();
			if( key == pageIndex )
			{
				// Returns the stored list itself, so changes made by the caller alter the page;
				// returns null when the page does not exist.
				viewList = mPages.get( key );				
				break;
			}
		}
		
		return viewList;
	}
	
	//物件存在否
	public boolean isViewExist(int pageIndex, int viewId)
	{
		boolean isExist = false;
		
		Enumeration<Integer> pEnume = mPages.keys();
		while( pEnume.hasMoreElements() )
		{
			Integer key = pEnume.nextElement();
			if( key == pageIndex )
			{
				ArrayList<BaseView> viewList = mPages.get( key );
				if( viewList != null)
				{
					for(int i=0; i<viewList.size(); i++)
					{
						BaseView view = viewList.get(i);
						if( view.getViewId() == viewId )
						{
							isExist = true;
							break;
						}
					}
				}
				break;
			}
		}
		
		return isExist;
	}
}
