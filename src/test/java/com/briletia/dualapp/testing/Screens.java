package com.briletia.dualapp.testing;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.briletia.dualapp.ui.DualAppFragment;
import com.briletia.dualapp.ui.MainActivity;
import com.briletia.dualapps.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The main screen as a user sees it: opened from the launcher, its grid pages and their cells. */
public final class Screens {

    private Screens() {
    }

    /** Opens the main screen and waits until the stored copies are paged and the first page is filled. */
    public static MainActivity openMain(int copies) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = main.findViewById(R.id.pager_pkgs);
        Phone.waitFor(() -> {
            int perPage = MainActivity.itemsPerPage;
            return perPage > 0 && pager.getAdapter().getCount() == (copies + perPage - 1) / perPage
                    && (copies == 0 || (grid(main, 0) != null && grid(main, 0).getChildCount() == Math.min(copies, perPage)));
        });
        return main;
    }

    /** The grid of one page, or null when the page is not shown. */
    public static GridView grid(MainActivity main, int page) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DualAppFragment && ((DualAppFragment) fragment).getPageNumber() == page
                    && fragment.getView() != null) {
                return (GridView) fragment.getView();
            }
        }
        return null;
    }

    public static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    public static View cell(GridView grid, String name) {
        return grid.getChildAt(names(grid).indexOf(name));
    }

    public static void tap(GridView grid, String name) {
        int position = names(grid).indexOf(name);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    public static void longPress(GridView grid, String name) {
        int position = names(grid).indexOf(name);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }
}
