package com.briletia.dualapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletia.dualapp.testing.Phone;
import com.briletia.dualapp.testing.Screens;
import com.briletia.dualapp.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric starts the app from its Application and opens
 * MainActivity, as a launcher tap does; this prints what the screen then shows, a view a line.
 * The phone has twelve apps, and a copy of each was added earlier, so the grid has two pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

    @Test
    public void start() {
        Phone.installMany(12);
        for (int i = 0; i < 12; i++) {
            Phone.addCopy("com.example.app" + i, "App " + i, 0);
        }
        MainActivity main = Screens.openMain(12);
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " id=" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " (" + view.getWidth() + "x" + view.getHeight() + ")");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
