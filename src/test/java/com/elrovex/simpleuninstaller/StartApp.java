/*
 * Drives a full launch under Robolectric with native graphics, so drawing produces real pixels. It
 * installs four apps and the billing service on the test device, then launches MainActivity. It
 * reads each list row's name, size and date straight from the adapter. Finally it lets queued
 * main-thread work run and renders the window into a PNG.
 */
package com.elrovex.simpleuninstaller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.UnpaidBillingService;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a user would (mvn test -Dtest=StartApp): a device with a few apps and the
 * unpaid billing stand-in, prints the rows that the list shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device.install("Camera Plus", "com.example.camera", 12_400_000, 30, false);
        Device.install("Notes", "com.example.notes", 2_100_000, 3, false);
        Device.install("Weather", "com.example.weather", 5_600_000, 12, false);
        Device.install("Settings", "com.android.settings", 9_000_000, 400, true);
        Device.registerBillingService(new UnpaidBillingService());
        MainActivity activity = Device.launch().get();

        ListView list = Device.list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row for each
            // index, so rows are read without the list laying them out.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.apkName) + " | " + text(row, R.id.apkSize) + " | " + text(row, R.id.apkDate));
        }
        // Robolectric's main looper is paused, so posted tasks run only when it is idled. This
        // advances its clock two seconds and runs what falls due before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a zero width or height, so the decor view must already be
        // laid out here.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream can't be opened if no
        // target folder exists there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static CharSequence text(View row, int id) {
        // Throws if the row has no view with this id or if that view is not a TextView.
        return ((android.widget.TextView) row.findViewById(id)).getText();
    }
}
