/*
 * Follows a cold start. SplashScreenActivity, built with the package's launch intent, starts
 * MainActivity after 1.5 s of main-looper time and finishes. A MainActivity built from that intent
 * then downloads the server's list.
 */
package com.dalratia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void launcherActivityOpensTheMainScreenWithTheServersList() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.mainRecyclerView);
        // Twelve rows means the list downloaded from the server has reached the adapter.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }
}
