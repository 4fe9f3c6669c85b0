/*
 * Tests VideoActivity on the server's list saved into prefs. AppTest gives every data source a
 * length of 1000 ms, so 1100 ms of main-looper time plays a video to its end. The tests cover
 * starting at the given position, pausing and resuming with a surface tap, and ignoring a 0 × 0
 * size. They also cover marking the item watched only once, replay, close, and where next goes
 * with and without a subscription.
 */
package com.dalratia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import com.dalratia.video.gson.VideoItems;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class VideoActivityTest extends AppTest {
    private VideoItems items;

    /**
     * Saves the server's list to prefs before opening, so positions refer to the same items that
     * assertPlays reads.
     */
    private VideoActivity open(int position) throws Exception {
        items = serversList();
        prefs().setVideoListData(items);
        Intent intent = new Intent(app, VideoActivity.class).putExtra("position", position);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.videoSurface);
        // Each registered surface callback is called by hand, so the activity gets its surface and
        // playback can start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        idle(0);
        return activity;
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertPlays(VideoActivity activity, int i) {
        // The expected source is the list's videoPrefix followed by the item's url.
        String url = items.getVideoPrefix() + items.getItems()[i].getUrl();
        ShadowMediaPlayer player = shadowOf(activity.getPlayer());
        assertEquals(url, DataSource.toDataSource(url), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void playsTheItemAtThePositionAndASurfaceTapPausesAndResumes() throws Exception {
        VideoActivity activity = open(1);
        assertPlays(activity, 1);
        ShadowMediaPlayer player = shadowOf(activity.getPlayer());
        View surface = activity.findViewById(R.id.videoSurface);
        idle(300);
        surface.performClick();
        assertEquals(State.PAUSED, player.getState());
        int at = activity.getPlayer().getCurrentPosition();
        // While paused, 300 ms more leaves the position unchanged.
        idle(300);
        assertEquals(at, activity.getPlayer().getCurrentPosition());
        surface.performClick();
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void aVideoSizeNotYetKnownLeavesTheSurfaceAsItIs() throws Exception {
        VideoActivity activity = open(0);
        ViewGroup.LayoutParams size = activity.findViewById(R.id.videoSurface).getLayoutParams();
        int width = size.width, height = size.height;
        MediaPlayer.OnVideoSizeChangedListener sized =
                ReflectionHelpers.getField(activity.getPlayer(), "mOnVideoSizeChangedListener");
        sized.onVideoSizeChanged(activity.getPlayer(), 0, 0);
        assertEquals(width, size.width);
        assertEquals(height, size.height);
    }

    @Test
    public void atTheEndTheItemIsMarkedWatchedThenReplayStartsAgainAndCloseFinishes() throws Exception {
        VideoActivity activity = open(2);
        View watched = activity.findViewById(R.id.videoWatchedView);
        // At the end the watched panel shows. Position 2 is saved as 3 in the done items and as 2
        // in the just-watched indexes.
        idle(1100);
        assertEquals(Arrays.asList(3), prefs().getDoneItems());
        assertEquals(Arrays.asList(2), prefs().getJustWatchedIndexes());
        assertEquals(View.VISIBLE, watched.getVisibility());
        assertTrue(activity.getMPlayer().isPlaying());

        // Replay stops mPlayer and hides the panel. Once the looper runs, the video restarts from
        // 0.
        activity.findViewById(R.id.buttonVideoWatchedReplay).performClick();
        assertFalse(activity.getMPlayer().isPlaying());
        assertEquals(View.GONE, watched.getVisibility());
        idle(0);
        assertEquals(0, activity.getPlayer().getCurrentPosition());
        assertEquals(State.STARTED, shadowOf(activity.getPlayer()).getState());

        // A second end leaves both lists unchanged, so watching again adds no duplicates.
        idle(1100);
        assertEquals(View.VISIBLE, watched.getVisibility());
        assertEquals(Arrays.asList(3), prefs().getDoneItems());
        assertEquals(Arrays.asList(2), prefs().getJustWatchedIndexes());
        activity.findViewById(R.id.buttonVideoWatchedClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextWrapsToTheFirstAfterTheThirdUnlessSubscribed() throws Exception {
        VideoActivity activity = open(2);
        idle(1100);
        // Without a subscription, next after position 2 wraps to 0.
        activity.findViewById(R.id.buttonVideoWatchedNext).performClick();
        idle(0);
        assertPlays(activity, 0);
        activity.findViewById(R.id.closeVideoButton).performClick();
        assertTrue(activity.isFinishing());

        prefs().setSubscribed(1);
        prefs().setMilisIAPconfirmed(System.currentTimeMillis());
        activity = open(2);
        idle(1100);
        activity.findViewById(R.id.buttonVideoWatchedNext).performClick();
        // With a freshly confirmed subscription, next after 2 plays 3.
        idle(0);
        assertPlays(activity, 3);
    }
}
