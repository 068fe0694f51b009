package org.velnolor.litehymns;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: its host, Robolectric, creates the launcher activity through its whole
 * lifecycle against the songbook stand-in in stubs/, runs until the first hymn page shows, then
 * prints what the screen shows and writes a PNG of the window to target/app-start.png. Not part of
 * the test suite; README: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHost {
    @Test
    public void start() throws Exception {
        // Returns only once the first page shows, so everything printed below is the settled
        // screen.
        BasicViewActivity activity = launch();
        // The decor view holds the whole window: toolbar, drawer and page.
        View window = activity.getWindow().getDecorView();
        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Hymn: " + activity.hymnStore.getCurrentHymn());
        System.out.println("Shows: " + (activity.showingLyrics ? "lyrics" : "page image"));
        Menu drawer = activity.navigationView.getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            // The list heading is the item of the bookmarks group that has a submenu, as
            // ListJobsTest.drawerListItem finds it.
            if (drawer.getItem(i).getGroupId() == R.id.bookmarks && drawer.getItem(i).hasSubMenu()) {
                Menu list = drawer.getItem(i).getSubMenu();
                System.out.println("Drawer list \"" + drawer.getItem(i).getTitle() + "\":");
                for (int j = 0; j < list.size(); j++) System.out.println("  " + list.getItem(j).getTitle());
            }
        }
        // Prints null when no toast was shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come from the native graphics mode set on the class.
        window.draw(new Canvas(shot));
        // Relative to the working directory. FileOutputStream fails if target/ does not exist.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
