/*
 * Launches the named activity with remote hosts served from stubs/content and every media source
 * lasting three minutes, idles, then prints the title and each list row's visible texts and saves
 * the screen as a PNG.
 */
package com.valratro.hati.stubs;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app as on a device: mvn -q test -Dtest=RunApp -Dapp.activity=Audio125300 -Dsurefire.failIfNoSpecifiedTests=false
 * (default activity Podcast20360). Remote hosts are served from stubs/content; prints the title and list rows and
 * writes target/ACTIVITY.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        String name = System.getProperty("app.activity", "Podcast20360");
        try (Host host = new Host(new File("stubs/content"))) {
            host.acceptAnyMedia(180_000);
            Activity activity = host.launch(name).get();
            host.idle();
            ActionBar bar = activity.getActionBar();
            System.out.println("Title: " + (bar != null ? bar.getTitle() : activity.getTitle()));
            View decor = activity.getWindow().getDecorView();
            for (AbsListView list : lists(decor, new ArrayList<>())) {
                Adapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    View row = adapter.getView(i, null, list);
                    System.out.println("Row " + i + ": " + String.join(" | ", texts(row, new ArrayList<>())));
                }
            }
            File png = new File("target", name + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                picture(decor).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + png);
        }
    }

    private static Bitmap picture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static List<AbsListView> lists(View view, List<AbsListView> found) {
        // A list with an adapter ends the walk; its rows come from the adapter instead.
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            found.add((AbsListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
