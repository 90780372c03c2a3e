/*
 * Hosts a ViewPager of DualAppFragment pages with a page indicator and owns the full list of
 * entries. onCreate starts with one page and itemsPerPage at zero; the first fragment's layout
 * callback calls calculateGridSize, which sets itemsPerPage and gridItemHeight and calls loadApps.
 * loadApps reads entries from DualAppStore on a worker thread, attaches info for installed
 * non-system packages, and hands the list to setData on the UI thread. setData derives the page
 * count, trims the indicator and fragment cache, and refreshes each cached fragment, which then
 * pulls its slice through getPageData.
 */
package com.briletia.dualapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.briletia.dualapp.ui.model.AppBase;
import com.briletia.dualapp.ui.model.AppEntry;
import com.briletia.dualapp.ui.db.DualAppStore;
import com.briletia.dualapp.ui.util.Logger;
import com.briletia.dualapp.ui.util.Utils;
import com.briletia.dualapp.ui.view.PageIndexView;
import com.briletia.dualapps.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends FragmentActivity {

	private ViewPager pager;
	private PageIndexView pageIndex;
	private AppPagerAdapter adapter;

	/**
	 * Page size shared with every fragment; zero means the grid has not been measured yet.
	 */
	static public volatile int itemsPerPage = 0;
	/**
	 * Minimum height applied to grid cells when they are inflated.
	 */
	static public int gridItemHeight = 0;

	/**
	 * 设置数据
	 * @param apps
	 */
	private void setData(List<AppBase> apps) {
		Logger.debug("MainActivity", "----------- setData " + apps.size() );
		mItems = apps;

		// Page count is the ceiling of size / itemsPerPage: 7 entries at 6 per page gives 7 % 6 =
		// 1, so 7 / 6 + 1 = 2 pages; 12 entries give exactly 2; an empty list gives 0.
		int pageNum  = apps.size()  ;
		if( pageNum % itemsPerPage != 0 ) {
			pageNum = pageNum / itemsPerPage + 1;
		}else {
			pageNum = pageNum / itemsPerPage;
		}
		Logger.debug("MainActivity", "setData pageNum " + pageNum );

		// setPageCount marks a shrink, so getItemPosition can report pages past the new count as
		// removed during this update.
		adapter.setPageCount(pageNum);
		adapter.notifyDataSetChanged();

		pageIndex.setPageCnt(pageNum) ;
		// Keeps the indicator within range; with zero pages the index becomes -1.
		if( pageIndex.getCurPageIndex() >= pageNum ) {
			pageIndex.setCurPageIndex(pageNum - 1);
		}

		//1.要销毁多余的Fragment
		//2.个数没有变的，则要刷新其数据
		if(  mCachedFragments.size() >  pageNum ) {
			// Drops cached fragments whose page index is at or past the new count; remove(i)
			// removes by the boxed key i.
			for( int i = mCachedFragments.size() - 1; i >= pageNum; i-- ) {
				mCachedFragments.remove(i);
			}
		}
		Logger.debug("MainActivity", "setData mCacheFragment.size() " + mCachedFragments.size() );

		// The remaining fragments re-read their slice from the new list.
		for(DualAppFragment frag : mCachedFragments.values() ) {
			frag.refresh();
		}
	}
	
	/**
	 * 获取一页数据.
	 * @param index
	 * @return
	 */
	public List<AppBase> getPageData(int index) {
		List<AppBase> list = new ArrayList<AppBase>();

		// Page 1 at 9 per page covers indices 9 to 17, cut short at the end of the list.
		int startIndex = index * itemsPerPage;
		int totalSize = mItems.size();
		for (int i = startIndex; i < startIndex + itemsPerPage && i < totalSize; i++) {
			list.add(mItems.get(i)) ;
		}

		Logger.debug("MainActivity", "getData pageNum " + index + ", pageData " + list.size() );
		return list;
	}
	
	private List<AppBase> mItems = new ArrayList<AppBase>();

	
	public void loadApps() {
		new Thread("FetchDualApp"){
			@Override
			public void run() {
				// Skips the work if the activity is already closing; the result is checked again
				// before being applied.
				if( isFinishing() ) {
					return;
				}

				final List apps = DualAppStore.getInstance(getApplicationContext()).getAllApps();
				List<PackageInfo> pkgList = getPackageManager().getInstalledPackages(0);
				// Walks backward so that removing system packages does not shift indices not yet
				// visited.
				for (int i = pkgList.size() - 1; i >= 0; i--) {
					PackageInfo info = pkgList.get(i);
					if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
						pkgList.remove(i);
					}
				}

				// Entries are matched to installed packages by package name; an entry with no
				// match is passed on without setPackageInfo.
				for (int i = 0; i < apps.size(); i++) {
					AppEntry app = (AppEntry) apps.get(i);
					for (int j = 0; j < pkgList.size(); j++) {
						PackageInfo info = pkgList.get(j);
						if (info.packageName.equals(app.packageName)) {
							app.setPackageInfo(getApplicationContext(), info);
							break;
						}
					}
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if( isFinishing() ) {
							return;
						}

						setData(apps);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Page index to live fragment, filled by cacheFragment and trimmed in setData.
	 */
	private ConcurrentHashMap<Integer, DualAppFragment> mCachedFragments = new ConcurrentHashMap<Integer, DualAppFragment>();
	public void calculateGridSize( int gridViewWidth, int gridViewHeight ) {

		// An unmeasured grid falls back to screen width, and to screen height less 160 dp.
		if( gridViewWidth == 0 ) {
			gridViewWidth = Utils.getScreenWidth(this);
		}

		if( gridViewHeight == 0 ) {
			gridViewHeight = Utils.getScreenHeight(this) - Utils.dpToPx(this, 160.0F);
		}

		//朝下取整
		int cellSize = gridViewWidth  / 3 ;//一行最多放三个
		// Width 1080 gives 360 px cells; height 1500 gives 4 rows with 60 px left, ratio 0.17, so
		// 4 rows stay; height 1700 gives 4 rows with 260 px left, ratio 0.72, so 5 rows and 15
		// items per page.
		int rowCount = gridViewHeight  / cellSize  ;
		float ratio = ((float)(gridViewHeight % cellSize) / cellSize) ;
		if( ratio >= 0.5 ) {
			rowCount += 1;
		}
		itemsPerPage = rowCount * 3;

		//每一个item的大小，尽量让它充满GridView高度
		int gapDp = 5;
		// One more 5 dp gap than there are rows is taken off the height before it is split evenly
		// among the rows.
		gridItemHeight = ( gridViewHeight - Utils.dpToPx(this, gapDp * (rowCount + 1)) ) /  rowCount ;
		Logger.debug("MainActivity", "calculateGridSize" + " gridViewWidth " + gridViewWidth +
				", gridViewHeight " + gridViewHeight + ", count " +  rowCount + ", gridItemHeight "
				+ gridItemHeight + ", " + ratio);

		loadApps();//重新载入应用，重新绘制布局
	}
	
	public  void cacheFragment(DualAppFragment  fragment, int index) {
		Logger.debug("MainActivity", "cacheFragment " + fragment + ", pageNum " + index );
		// A later fragment for the same page index replaces the earlier one.
		mCachedFragments.put(index, fragment) ;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_ADD_APP: {
			if (resultCode == Activity.RESULT_OK) {
				// Only a successful add reloads the list.
				loadApps();
			}
			break;
		}
		}
	}

	private static final int REQUEST_ADD_APP = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pager = (ViewPager) findViewById(R.id.pager_pkgs);
		pageIndex = (PageIndexView) findViewById(R.id.pager_index);

		pageIndex.setCurPageIndex(0);
		adapter = new AppPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pageIndex.setCurPageIndex(position) ;
			}
		});

		findViewById(R.id.set_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingActivity.class));
			}
		});

		findViewById(R.id.btn_main_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, AddAppActivity.class), REQUEST_ADD_APP);
			}
		});

		findViewById(R.id.logo_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MainActivity.this, getString(R.string.main_tips, getString(com.calderex.sandbox.R.string.app_name)), Toast.LENGTH_SHORT).show();
			}
		});

		// Reset on every creation so the first fragment measures the grid again; a single
		// placeholder page shows until loadApps finishes.
		itemsPerPage = 0;
		adapter.setPageCount(1);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onPause() {
		//去掉界面上切到后台的切换效果
		overridePendingTransition(0, 0);
		super.onPause();
	}

	/**
	 * 用来控制内容区域是哪个Fragment
	 */
	private class AppPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Set only when the page count shrinks and cleared after each update pass.
		 */
		private boolean dataChanged = false ;
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			dataChanged = false;
		}

		private int pageCount = 0 ;
		public void setPageCount( int count ) {
			if( count < pageCount ) {
				dataChanged = true;
			}
			pageCount = count;
		}

		AppPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Each new page receives its zero-based index through arguments.
			Fragment fragment = new DualAppFragment();
			Bundle args = new Bundle();
			args.putInt(DualAppFragment.PAGE_NUMBER, i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// Only during a shrink are fragments past the last page reported as removed, so 3
			// pages becoming 2 drops page 2; every other fragment keeps its place.
			if (dataChanged && ((DualAppFragment) object).getPageNumber() > pageCount - 1) {
				// 给我干掉
				return POSITION_NONE;
			}

			return POSITION_UNCHANGED;
		}

		@Override
		public int getCount() {
			return pageCount;
		}


		@Override
		public CharSequence getPageTitle(int position) {
			return "Section x";
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}
	}

}
