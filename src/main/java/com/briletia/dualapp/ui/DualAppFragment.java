/*
 * Shows one page of sandboxed app entries in a grid and handles taps and long presses on them.
 * Each instance reads its page index from its arguments, pulls that page's slice of entries from
 * the hosting MainActivity through refresh, and registers itself with the activity so later loads
 * can refresh it. A tap briefly swaps the icon for its bitmap form and launches the app via
 * LoadingAppActivity. A long press does the same swap and opens a popup offering shortcut
 * creation, force stop, deletion and renaming. The host is assumed to be a MainActivity, as
 * getActivity() is cast to it in several places.
 */
package com.briletia.dualapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briletia.dualapp.ui.model.AppBase;
import com.briletia.dualapp.ui.model.AppEntry;
import com.briletia.dualapp.ui.db.DualAppStore;
import com.briletia.dualapp.ui.util.Logger;
import com.briletia.dualapp.ui.util.Utils;
import com.briletia.dualapps.R;
import com.calderex.sandbox.sdk.SandboxApi;

import java.util.List;

/**
 * 用于显示正在运行在沙盒中的应用列表
 */
public class DualAppFragment extends Fragment {

	/**
	 * Key under which AppPagerAdapter passes the zero-based page index in the fragment's
	 * arguments.
	 */
	public static final String PAGE_NUMBER = "PAGE_NUMBER";

	/**
	 * Read from arguments in onCreateView; MainActivity compares it with the page count to decide
	 * whether this page should be dropped.
	 */
	private int pageNumber;

	/**
	 * Null until onCreateView runs, so refresh does nothing before the view exists.
	 */
	private AppGridAdapter adapter; // 数据源

	/**
	 * Builds the popup for one entry but does not show it; each action dismisses the popup before
	 * or after acting.
	 */
	private PopupWindow createPopupMenu(final Activity act,final AppEntry app,
			ViewGroup parent) {
		View popView = act
				.getLayoutInflater()
				.inflate(R.layout.pop_win_dual_app, parent, false);
		final PopupWindow popupWin = new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		// A touch on the popup content closes it, and returning false leaves the event unconsumed.
		popView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWin.isShowing()) {
					popupWin.dismiss();
				}
				return false;
			}
		});
		popupWin.setFocusable(true);
		// A background drawable is what lets a PopupWindow close on an outside touch or back press
		// on older platform versions.
		popupWin.setBackgroundDrawable(new BitmapDrawable());
		
		popView.findViewById(R.id.create_shortcut).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWin.dismiss();
						
						// The entry's icon drawable is turned into a bitmap for the shortcut,
						// together with package name, label and sandbox user id.
						Utils.addShortcut(getActivity(), app.packageName, app.appName, 
								Utils.drawableToBitmap(app.icon), app.userId );
					}
				});
		popView.findViewById(R.id.fore_stop).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops the app in the sandbox user given by userId; the entry stays in
						// the list.
						SandboxApi.forceStopApp(app.packageName,
								app.userId);
						popupWin.dismiss();
					}
				});
		popView.findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWin.dismiss();
						deleteApp(app);
					}
				});
		
		popView.findViewById(R.id.tv_change_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWin.dismiss();
				renameApp(app);
			}
		});
		
		return popupWin;
	}
	
	
	/**
	 * Only the right-hand button deletes; the left one just closes the dialog.
	 */
	private void deleteApp(final AppEntry app) {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_del_app, null);
		final Dialog dlg = new Dialog(this.getActivity(), R.style.CustomDialogStyle);
		dlg.setContentView(dialogView);

		((TextView) dialogView.findViewById(R.id.tv_title)).setText(getString(R.string.delete_app));
		((TextView) dialogView.findViewById(R.id.tv_content)).setText(getString(R.string.delete_app_confirm, app.appName));

		dialogView.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// Order: the entry leaves the local store, then the sandbox uninstalls it, then
				// the host reloads every entry on a worker thread, which in turn refreshes all
				// cached pages.
				DualAppStore.getInstance(DualAppFragment.this.getActivity().getApplicationContext()).removeApp(app.packageName, app.userId);
				SandboxApi.unInstallApp(app.packageName, app.userId);
				((MainActivity) getActivity()).loadApps();
			}
		});
		dialogView.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	private void renameApp(final AppEntry app) {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_add_app, null);
		final Dialog dlg = new Dialog(this.getActivity(), R.style.CustomDialogStyle);
		dlg.setContentView(dialogView);

		((TextView) dialogView.findViewById(R.id.tv_title)).setText(getString(R.string.change_name) );

		final EditText nameEdit = (EditText) dialogView.findViewById(R.id.et_name);
		nameEdit.setText(app.appName);

		dialogView.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				String name = nameEdit.getText().toString();
				// The store is updated even with an empty name, but the in-memory entry and the
				// grid change only when the name is non-empty, so an empty name leaves the old
				// label on screen until the next load.
				DualAppStore.getInstance(DualAppFragment.this.getActivity().getApplicationContext()).updateAppName(app.packageName,name, app.userId);

				if( !TextUtils.isEmpty(name ) ) {
					app.appName = name ;
					adapter.notifyDataSetChanged();
				}
			}
		});
		dialogView.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * 用数据来刷新界面
	 */
	public  void  refresh( ) {
		// The slice comes from MainActivity.getPageData, at most itemsPerPage entries starting at
		// pageNumber * itemsPerPage; MainActivity.setData also calls this after every load.
		Logger.debug("DualAppFragment", "refresh " + adapter + ", pageNumber " + pageNumber );
		if( adapter != null ) {
			MainActivity activity = (MainActivity)getActivity() ;
			adapter.setItems(activity.getPageData(pageNumber));
			adapter.notifyDataSetChanged() ;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Activity activity = getActivity();
		// Returns no view at all when the host is gone or closing.
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		// The arguments bundle is expected to be present, as AppPagerAdapter.getItem always sets
		// one.
		pageNumber = getArguments().getInt(PAGE_NUMBER);
        final View rootView = inflater.inflate(
				R.layout.fragment_dual_app, container, false);
		
		final GridView gridView = (GridView) rootView
				.findViewById(R.id.gridview);
		final AppGridAdapter thisAdapter = new AppGridAdapter() ;
		gridView.setAdapter(thisAdapter);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// getView tags every cell with its AppEntry; any other view is ignored, and
				// returning false leaves the long press unhandled.
				if (!(view.getTag() instanceof AppEntry)) {
					return false;
				}
				final Activity act = getActivity();
				if (act == null || act.isFinishing()) {
					return false;
				}
				final AppEntry app = (AppEntry) view.getTag();
				final ImageView iconView = (ImageView) view.findViewById(android.support.v4.R.id.icon);
				// Press feedback: the bitmap form is shown at once and the original drawable
				// restored 200 ms later.
				iconView.setImageBitmap( app.getIconBitmap() );

				iconView.postDelayed(new Runnable() {
					@Override
					public void run() {
						iconView.setImageDrawable(app.icon);
					}
				}, 200) ;

				// Screen position of the item's top-left corner; an item at (300, 500) measuring
				// 200 by 240 puts the popup's corner at (400, 620).
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				final PopupWindow popupWin = createPopupMenu(act, app, parent);
				// NO_GRAVITY takes the coordinates as absolute screen position, here the item's
				// centre.
				popupWin.showAtLocation(view, Gravity.NO_GRAVITY, location[0]+view.getMeasuredWidth()/2, location[1] + view.getMeasuredHeight()/2);
				// Consuming the long press keeps the item click listener from also firing.
				return true;
			}
		});

		gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Logger.debug("DualAppFragment", "onItemClick " + view.getTag() );
				if (view.getTag() instanceof AppEntry) {
					final AppEntry app = (AppEntry) view.getTag();

					final ImageView iconView = (ImageView) view.findViewById(android.support.v4.R.id.icon);
					iconView.setImageBitmap( app.getIconBitmap() );

					iconView.postDelayed( new Runnable() {
						@Override
						public void run() {
							iconView.setImageDrawable(app.icon);
						}
					}, 200);

					// The launch starts at once, before the icon is restored.
					LoadingAppActivity.launchPlugin(getActivity(),
							app.packageName, app.appName, app.userId);
				}
			}
		} );

		// Assigned only once the grid is wired, so the refresh below finds it set.
		adapter =  thisAdapter ;
		Logger.debug("DualAppFragment", "MainActivity.itemsPerPage " + MainActivity.itemsPerPage );
		// Before any page size is known, the grid's first layout supplies its real size; the
		// listener removes itself so calculateGridSize runs once, and that call reloads the app
		// list.
		if( MainActivity.itemsPerPage == 0 ) {
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							gridView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

							((MainActivity) getActivity())
									.calculateGridSize(gridView.getWidth(),
											gridView.getHeight());
						}
					});
		}
		// While itemsPerPage is still zero this yields an empty page; the fragment is then
		// registered under its page index so setData can later refresh or drop it.
		refresh( );
		((MainActivity)getActivity()).cacheFragment( this, pageNumber);
		return rootView;
	}

	/**
	 * 数据源适配器
	 */
	class AppGridAdapter extends BaseAdapter {

		/**
		 * Null until setItems is called; getCount treats null as empty.
		 */
		private List<AppBase> items;
		
		public  void setItems( List<AppBase> items ) {
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			// One view type for every entry, whatever its user id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);

			// getItemViewType returns 0 for every position, so this branch handles every cell.
			if (type == 0) {
				AppEntry app = (AppEntry) getItem(position);
				// The minimum height is applied only when a cell is inflated, so recycled cells
				// keep the gridItemHeight in force when they were created.
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.gridview_dual_app_item, parent,
									false);
					convertView
							.setMinimumHeight(MainActivity.gridItemHeight);
				}

				// The click and long-click listeners read this tag to find the entry.
				convertView.setTag(app);
				((ImageView) convertView.findViewById(android.support.v4.R.id.icon))
						.setImageDrawable(app.icon);
				((TextView) convertView.findViewById(R.id.name))
						.setText(app.appName);
				
			}
			return convertView;
		}
	}
}
