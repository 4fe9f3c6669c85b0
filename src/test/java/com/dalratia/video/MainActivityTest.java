/*
 * Drives MainActivity through Robolectric against the local server and prefs that AppTest
 * prepares. The tests check which list the screen shows: downloaded, saved, or saved while
 * offline. They also check what tapping a free row, a locked row or the menu button starts, and
 * when the version file leads to a new items.json. Further tests cover the order of the subscribe
 * and rate pop-ups on resume and how watched rows gain a star.
 */
package com.dalratia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dalratia.video.gson.ResVersion;
import com.dalratia.video.gson.VideoItem;
import com.dalratia.video.gson.VideoItems;
import kotlinx.coroutines.Job;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {
    /**
     * RecyclerView binds only the rows on screen, and findViewHolderForAdapterPosition returns
     * null for any other row. So the list is scrolled to the row and the looper idled to lay it
     * out first.
     */
    private static View view(MainActivity main, int i) {
        RecyclerView list = main.findViewById(R.id.mainRecyclerView);
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    // title and status image, e.g. "ENG-COLORS1 icon_lock"
    private static String item(MainActivity main, int i) {
        View view = view(main, i);
        ImageView status = view.findViewById(R.id.mainListStatusImage);
        return ((TextView) view.findViewById(R.id.mainListTextView)).getText() + " "
                + main.getResources().getResourceEntryName(shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    /**
     * Each call pops one started intent, so repeated calls check the order of starts. An expected
     * null asserts that nothing more was started.
     */
    private static Intent next(MainActivity main, Class<?> expected) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected == null ? null : expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /**
     * Stores the server's list with version 1 as if an earlier run had downloaded it. The screen
     * then has rows without waiting on the network.
     */
    private void saveServersList() throws Exception {
        prefs().setVideoListData(serversList());
        prefs().setResVersion(new ResVersion(1));
    }

    @Test
    public void listFromServerIsShownAndSavedFreeItemsOpenLockedOnesSubscribe() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.mainRecyclerView);
        // The adapter reaching 12 rows means the download from the server has been shown.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("The Lion and the Mouse – Sample Story icon_star_disabled", item(main, 2));
        assertEquals("ENG-COLORS1 icon_lock", item(main, 3));
        // The downloaded list is also written to the prefs file under the key items.
        assertTrue(app.getSharedPreferences("dalratia_video_prefs", 0).getString("items", "").contains("ENG-ANIMALS4"));

        view(main, 3).performClick();
        next(main, SubscribeActivity.class);
        view(main, 2).performClick();
        assertEquals(2, next(main, VideoActivity.class).getIntExtra("position", -1));
        main.findViewById(R.id.mainMenuButton).performClick();
        assertEquals(ParentalTag.START_FROM_MAIN_MENU.getValue(), next(main, ParentalActivity.class).getIntExtra("parental_tag", -1));
    }

    @Test
    public void offlineTheSavedListShowsAndATapAlertsOnce() throws Exception {
        saveServersList();
        // With no active network the app treats itself as offline and shows the saved list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ENG-COLORS1 icon_lock", item(main, 3));
        View popup = main.findViewById(R.id.internetConnectionPopup);
        view(main, 0).performClick();
        assertTrue(main.getInternetConnectionAlert());
        assertEquals(View.VISIBLE, popup.getVisibility());
        // While the alert shows, a further tap starts nothing. Offline, the version file is never
        // requested.
        view(main, 1).performClick();
        next(main, null);
        assertFalse(requests.contains("/version.json"));
        popup.performClick();
        assertFalse(main.getInternetConnectionAlert());
    }

    @Test
    public void onlyANewerVersionOnTheServerReplacesTheSavedList() throws Exception {
        prefs().setResVersion(new ResVersion(1));
        prefs().setVideoListData(new VideoItems("", "", new VideoItem[] {new VideoItem(1, "", "", "Saved", "")}));
        MainActivity same = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Saved icon_star_disabled", item(same, 0));
        // The version check runs as a child of the activity's job. Once no children remain it has
        // finished, so the missing items.json request is final.
        Job job = same.getCoroutineContext().get(Job.Key);
        waitFor(() -> requests.contains("/version.json") && !job.getChildren().iterator().hasNext());
        assertFalse(requests.contains("/items.json"));

        // The server now reports version 2, newer than the saved 1, so a new screen downloads
        // items.json and saves the new version.
        replaced.put("/version.json", "{\"version\": 2}");
        MainActivity newer = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs().getResVersion().getVersion() == 2);
        assertEquals("ENG-COLORS1 icon_lock", item(newer, 3));
    }

    @Test
    public void popUpsOpenOneAtATimeAtTheirCounters() throws Exception {
        saveServersList();
        // With these counters the first resume opens the subscribe pop-up, and opening one video
        // moves the rate counter from 4 to 5.
        prefs().setShowSubscribeCounter(9);
        prefs().setRateCounter(4);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        view(main, 0).performClick();
        Robolectric.buildActivity(VideoActivity.class, next(main, VideoActivity.class)).create();
        assertEquals(5, prefs().getRateCounter());

        // Each resume starts at most one pop-up: first subscribe, then rate once SubscribeActivity
        // has been created, then none once RateActivity has been.
        controller.pause().resume();
        next(main, SubscribeActivity.class);
        next(main, null);
        Robolectric.buildActivity(SubscribeActivity.class).create();
        controller.pause().resume();
        next(main, RateActivity.class);
        next(main, null);
        Robolectric.buildActivity(RateActivity.class).create();
        controller.pause().resume();
        next(main, null);

        // A subscription confirmed just now stops the subscribe pop-up even at counter 10. A rate
        // counter of -1 stays at -1 when a video opens.
        prefs().setSubscribed(1);
        prefs().setMilisIAPconfirmed(System.currentTimeMillis());
        prefs().setShowSubscribeCounter(10);
        controller.pause().resume();
        next(main, null);
        prefs().setRateCounter(-1);
        Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("position", 0)).create();
        assertEquals(-1, prefs().getRateCounter());
    }

    @Test
    public void returningFromAVideoStarsTheJustWatchedItems() throws Exception {
        saveServersList();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("The Lion and the Mouse – Sample Story icon_star_disabled", item(controller.get(), 1));
        // A just-watched index read on resume gives that row a star and an asterisk on its title,
        // and the indexes are then cleared.
        prefs().getJustWatchedIndexes().add(1);
        controller.pause().resume();
        assertEquals("The Lion and the Mouse – Sample Story* icon_star", item(controller.get(), 1));
        assertTrue(prefs().getJustWatchedIndexes().isEmpty());
    }
}
