/*
 * Tests ParentalActivity, using the local server for the other-apps list. The gate shows four
 * distinct numbers in words, fills a slot on each correct tap and starts over with a sound on a
 * wrong tap. The menu behind the gate saves the notification switch, shares, opens and closes
 * pages, and finishes on back. The other-apps page downloads its list only for a newer
 * apps_version.json, stops when left and offers try again when there is no answer. The rate tag
 * opens the store page only when some activity can show it.
 */
package com.dalratia.video;

import static android.os.Looper.getMainLooper;
import static com.dalratia.video.ParentalTag.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.*;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dalratia.video.fragments.*;
import com.dalratia.video.gson.ResVersion;
import com.dalratia.video.internet.InternetCheck;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ParentalActivityTest extends AppTest {
    /**
     * Store page address expected both in the share text and in the rate flow.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=com.dalratia.video.chinese";
    ParentalActivity a;

    /**
     * When pass is set the gate is solved, and idling lets the page change that follows it run.
     */
    void open(ParentalTag tag, boolean pass) {
        a = Robolectric.buildActivity(ParentalActivity.class,
                new Intent(app, ParentalActivity.class).putExtra("parental_tag", tag.getValue())).setup().get();
        if (pass) passGate(a);
        idle();
    }

    static void idle() { shadowOf(getMainLooper()).idle(); }

    int id(String name) { return app.getResources().getIdentifier(name, "id", app.getPackageName()); }

    void click(int id) { a.findViewById(id).performClick(); }

    String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    Object page() { return a.getSupportFragmentManager().findFragmentById(R.id.parentalRootLayout); }

    RecyclerView otherApps() {
        click(R.id.menuButtonOtherApps);
        idle();
        return a.findViewById(R.id.recyclerViewOtherApps);
    }

    static void waitForApps(RecyclerView list) throws Exception {
        // The adapter stays null until the page first sets one. Eleven rows means the server's
        // list has been shown.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void gateOfFourNumbersInWordsTappedInOrderOpensTheMenu() {
        open(START_FROM_MAIN_MENU, false);
        Integer[] n = a.getFragmentParentalGates().getRandomNumbers();
        String[] w = app.getResources().getStringArray(R.array.numbers_array);
        assertEquals(4, Arrays.stream(n).distinct().count());
        // Gate numbers count from 1 while the word array counts from 0, so the number 3 is shown
        // as w[2].
        assertEquals(app.getString(R.string.formatted_numbers_to_enter, w[n[0] - 1], w[n[1] - 1], w[n[2] - 1],
                w[n[3] - 1]), text(R.id.numbersToEnterTextView));
        for (int i = 0; i < 4; i++) {
            click(id("numberBtn_" + n[i]));
            // Each correct tap writes its number into the next of the four slots, numberTextView_1
            // to numberTextView_4.
            assertEquals("" + n[i], text(id("numberTextView_" + (i + 1))));
        }
        idle();
        assertTrue(page() instanceof FragmentMenu);
    }

    @Test
    public void wrongTapPlaysTheWrongSoundAndStartsOver() {
        open(START_FROM_MAIN_MENU, false);
        FragmentParentalGates gates = a.getFragmentParentalGates();
        Integer[] n = gates.getRandomNumbers();
        click(id("numberBtn_" + n[0]));
        // Taps a button other than the expected second number: button 2 when that number is 1,
        // otherwise button 1.
        click(n[1] == 1 ? R.id.numberBtn_2 : R.id.numberBtn_1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(gates.getMPlayer()).getState());
        assertEquals(0, gates.getNumberToEnterIndex());
        // A wrong tap resets the index to the first slot and blanks that slot to a single space.
        assertEquals(" ", text(R.id.numberTextView_1));
    }

    @Test
    public void menuSavesNotificationsSharesAndClosesPageByPage() {
        // Notifications start off and the subscription is freshly confirmed, so the switch reads
        // off and the purchase button is hidden.
        prefs().setLocalNotifications(false);
        prefs().setSubscribed(1);
        prefs().setMilisIAPconfirmed(System.currentTimeMillis());
        open(START_FROM_MAIN_MENU, true);
        assertEquals(app.getString(R.string.menu_notifications_off), text(R.id.switchNotifications));
        click(R.id.switchNotifications);
        assertTrue(prefs().getLocalNotifications());
        assertEquals(app.getString(R.string.menu_notifications_on), text(R.id.switchNotifications));
        assertEquals(View.GONE, a.findViewById(R.id.menuButtonPurchase).getVisibility());

        click(R.id.menuButtonShare);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser that wraps the send intent. The send intent's text is the
        // share title, a newline and the store address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_social_title) + "\n" + STORE, send.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.menuButtonAboutUs);
        idle();
        assertTrue(page() instanceof FragmentAboutUs);
        // Closing a page returns to the menu without finishing. Only back from the menu finishes
        // the activity, after 500 ms of looper time.
        click(R.id.closeParentalButton);
        idle();
        assertTrue(page() instanceof FragmentMenu && !a.isFinishing());
        a.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.isFinishing());
    }

    @Test
    public void otherAppsDownloadsANewerListAndATapOpensTheStorePage() throws Exception {
        open(START_FROM_MAIN_MENU, true);
        RecyclerView list = otherApps();
        waitForApps(list);
        // The server's version is newer than the saved one, so the page downloads the list and
        // saves version 1.
        assertEquals(1, prefs().getResVersionOtherApps().getVersion());
        View first = list.getChildAt(0);
        assertEquals("English", ((TextView) first.findViewById(R.id.appsListTextView)).getText().toString());
        first.performClick();
        assertEquals("market://details?id=sample.game.hexagon6.free",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void otherAppsDownloadsNoListWhenTheVersionIsNotNewer() throws Exception {
        // A saved version equal to the server's 1 means only the version file is requested.
        prefs().setResVersionOtherApps(new ResVersion(1));
        open(START_FROM_MAIN_MENU, true);
        otherApps();
        waitFor(() -> text(R.id.infoTextViewOtherApps).equals(app.getString(R.string.info_bar_connected)));
        assertEquals(Arrays.asList("/apps_version.json"), requests);
    }

    @Test
    public void leavingOtherAppsBeforeTheServerAnswersStopsTheDownloadAndComingBackStartsItAgain() throws Exception {
        // Exceptions that reach the test thread are collected instead of thrown, so the test can
        // assert there were none.
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        open(START_FROM_MAIN_MENU, true);
        String server = InternetCheck.Companion.getServerUrl();
        // This socket never accepts, so a request to it gets no answer. The page is therefore left
        // while the check is still pending.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            for (int i = 0; i < 2; i++) new Socket("localhost", busy.getLocalPort()).close(); // full: the check waits
            InternetCheck.Companion.setServerUrl("http://localhost:" + busy.getLocalPort() + "/");
            otherApps();
            a.onBackPressed();
            // About two seconds of sleeps and idling give any work left over from the stopped
            // check time to run or fail.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(20);
                idle();
            }
        } finally {
            // Restoring the address in finally keeps the changed one from reaching later checks
            // and tests.
            InternetCheck.Companion.setServerUrl(server);
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        // The page is still the menu and nothing was thrown. Opening the page again starts a new
        // download, which completes.
        assertTrue(page() instanceof FragmentMenu);
        assertEquals(Arrays.asList(), crashes);
        RecyclerView list = otherApps();
        waitFor(() -> text(R.id.infoTextViewOtherApps).equals(app.getString(R.string.info_bar_connected)));
        waitForApps(list);
    }

    @Test
    public void otherAppsOfflineOrWithoutAnswerOffersTryAgainWhichDownloadsAgain() throws Exception {
        open(START_FROM_MAIN_MENU, true);
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // The network is kept so it can be restored later. A null active network makes the page
        // show the offline state.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RecyclerView list = otherApps();
        View tryAgain = a.findViewById(R.id.buttonTryAgain);
        String offline = app.getString(R.string.info_bar_offline);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        assertEquals(offline, text(R.id.infoTextViewOtherApps));

        shadowOf(cm).setActiveNetworkInfo(network);
        // An empty apps_version.json is treated like no answer, so try again comes back with the
        // offline text.
        replaced.put("/apps_version.json", "");
        tryAgain.performClick();
        waitFor(() -> tryAgain.getVisibility() == View.VISIBLE);
        assertEquals(offline, text(R.id.infoTextViewOtherApps));

        replaced.clear();
        tryAgain.performClick();
        waitForApps(list);
    }

    @Test
    public void rateTagOpensTheStorePageWhenSomethingCanShowItAndFinishes() {
        // No activity resolves the store intent yet, so nothing starts, but the activity still
        // finishes.
        open(START_FROM_RATE_US_POPUP, true);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = store.activityInfo.name = "store";
        // Registering a handler for this exact intent makes the package manager report one, so the
        // store page is started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, store);
        open(START_FROM_RATE_US_POPUP, true);
        assertEquals(STORE, shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }
}
