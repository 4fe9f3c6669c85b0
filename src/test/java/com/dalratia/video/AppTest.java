package com.dalratia.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import com.android.billingclient.api.PlayStoreStandIn;
import com.dalratia.video.billing.BillingHelper;
import com.dalratia.video.gson.VideoItems;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import kotlinx.coroutines.CoroutineScopeKt;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs each test on a fresh app: new SharedPrefs and BillingHelper singletons, the Play Store stand-in unpaid,
 * media info for every data source (the device's decoder), and the stand-in resource server (stubs/server)
 * serving on the address of the app's settings, with its requests recorded and single files replaceable.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Synchronized because the server's handler thread adds to the list while the test thread
     * reads it.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a request path to the body to serve in place of the file. It is cleared before every
     * test.
     */
    static final Map<String, String> replaced = new ConcurrentHashMap<>();
    private static HttpServer server;

    Application app;

    @Before
    public void startApp() throws Exception {
        // The server is static and started once per JVM. Port 8765 on localhost must match the
        // address in the app's settings.
        if (server == null) {
            Path dir = Paths.get(System.getProperty("stubs.server.dir"));
            server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                // The leading "/" is dropped so the path resolves inside the stubs directory
                // rather than from the filesystem root.
                Path file = dir.resolve(path.substring(1));
                byte[] body = replaced.containsKey(path) ? replaced.get(path).getBytes()
                        : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                // A missing file gives 404 with length -1, which means no body. A present file is
                // sent with its exact length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            server.start();
        }
        requests.clear();
        replaced.clear();
        app = RuntimeEnvironment.getApplication();
        // The constructor is private, so reflection builds a fresh SharedPrefs for each test.
        Constructor<SharedPrefs> prefs = SharedPrefs.class.getDeclaredConstructor(android.content.Context.class);
        prefs.setAccessible(true);
        setSingleton(SharedPrefs.Companion, prefs.newInstance(app));
        setSingleton(BillingHelper.Companion, new BillingHelper(app));
        // Each test starts with no product offered and no purchase made.
        PlayStoreStandIn.INSTANCE.reset();
        // Every data source reports 1000 ms of media with no preparation delay, so players start
        // without real files.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Cancels the job of each main screen that the test left open, as its onDestroy does, so that a download still
     * running writes nothing into the next test's SharedPrefs.
     */
    @After
    public void endMainScreens() {
        for (Stage stage : Stage.values())
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))
                if (activity instanceof MainActivity) CoroutineScopeKt.cancel((MainActivity) activity, null);
    }

    /**
     * Overwrites the holder's private cached instance so that getInstance returns the given
     * object.
     */
    private static void setSingleton(SingletonHolder<?, ?> holder, Object instance) throws Exception {
        Field field = SingletonHolder.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(holder, instance);
    }

    SharedPrefs prefs() {
        return SharedPrefs.Companion.getInstance(app);
    }

    /** The video list that the stand-in server serves. */
    static VideoItems serversList() throws Exception {
        Path items = Paths.get(System.getProperty("stubs.server.dir"), "items.json");
        return new Gson().fromJson(new String(Files.readAllBytes(items), "UTF-8"), VideoItems.class);
    }

    /** Taps the parental gate's numbers in the order it asks for them. */
    void passGate(ParentalActivity parental) {
        for (int n : parental.getFragmentParentalGates().getRandomNumbers()) {
            parental.findViewById(app.getResources().getIdentifier("numberBtn_" + n, "id", app.getPackageName()))
                    .performClick();
        }
    }

    /** Runs the main looper until the condition holds, while background work (network) goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s. The 20 ms sleep leaves room for background threads between looper
        // runs.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
