/*
 * Runs the app under Robolectric against the local ServiceStandIn server reached through the
 * proxy, and checks two start-up requests. The device-info post must reach the server with the
 * expected form fields. The honored info must reach EventBus subscribers and be kept in default
 * shared preferences under its request URL. On a later start with the server down, it must be
 * posted again from that kept copy. Replies arrive asynchronously, so tests poll with waitFor, and
 * each test ends by restoring the shared server and proxy.
 */
package com.calvotro.daysmatter.network;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.OtherAnswers;
import com.calvotro.daysmatter.models.EventBusMessageHonored;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.application.AppApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartRequestsTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, including one that switched the server off with
     * OtherAnswers.use(null), so the next test again finds a server behind the proxy.
     */
    @After
    public void restoreServer() throws Exception {
        OtherAnswers.restore();
    }

    /**
     * Collects each EventBusMessageHonored posted while registered; the copy-on-write list lets
     * the polling test thread read it while messages are being added.
     */
    public static class Honored {
        final List<EventBusMessageHonored> messages = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(EventBusMessageHonored message) {
            messages.add(message);
        }
    }

    /** The app on a device that has its ANDROID_ID (Robolectric gives none). */
    public static class OnDevice extends AppApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate so that code run during the application's start-up
            // already finds the id and posts it as uuid.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0e41d7b386");
            super.onCreate();
        }
    }

    @Test
    @Config(application = OnDevice.class)
    public void theDeviceInfoPostReachesTheServer() throws Exception {
        // The post goes out asynchronously after start-up, so the test waits until the server has
        // recorded a form.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ServiceStandIn.lastDeviceToken() != null; }
        });
        Map<String, String> form = ServiceStandIn.lastDeviceToken();
        assertEquals("5f2a9c0e41d7b386", form.get("uuid"));
        assertEquals("27", form.get("version"));
        assertEquals("1", form.get("vendor"));
    }

    @Test
    public void theHonoredInfoIsFetchedCachedUnderItsUrlAndPosted() throws Exception {
        final Honored honored = new Honored();
        EventBus.getDefault().register(honored);
        // The subscriber is registered before the activity starts, so the first posted message
        // cannot be missed.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !honored.messages.isEmpty(); }
        });
        assertEquals("https://feedback.service.example/app/idays_android/feedback?style=white",
                honored.messages.get(0).getHonoredModel().getBanner_calc().get(0).getUrl());
        // The cache key is the URL from DatePresenter.getHonoredUrl, so a later start asking for
        // the same URL finds this answer.
        String cached = PreferenceManager.getDefaultSharedPreferences(app).getString(DatePresenter.getHonoredUrl(app), null);
        assertNotNull(cached);
        assertTrue(cached, cached.contains("banner_calc_1.png"));

        // The next start posts the kept answer even with the server down.
        OtherAnswers.use(null);
        honored.messages.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Checked right after setup with no waiting, so the kept answer must be posted during
        // setup itself, and only once.
        assertEquals(1, honored.messages.size());
        assertEquals("https://cdn.service.example/app/idays_android/img/banner_calc_1.png",
                honored.messages.get(0).getHonoredModel().getBanner_calc().get(0).getPic());
    }
}
