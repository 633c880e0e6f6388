/*
 * Subclasses share one server per JVM and get the app's static state reset after every test.
 * startServer runs before each test class, but the static field guards it, so later classes reuse
 * the first server and its port. forgetSingletons closes the database, nulls static reference
 * fields of the listed classes, and clears the LocalBroadcastManager instance and the FileProvider
 * root cache. rowTexts and waitFor help tests read list rows and wait for asynchronous results.
 */
package com.calvotro.daysmatter;

import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.daysmatter.dao.DataBaseHelper;
import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.calvotro.daysmatter.models.DateCateModel;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.models.HistoryModel;
import com.calvotro.daysmatter.network.NetController;
import com.calvotro.daysmatter.network.VolleyRequest;
import com.calvotro.daysmatter.ui.widget.ListEventWidget;
import com.calvotro.daysmatter.ui.widget.SingleEventWidget;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.ServiceStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the tests against the web services' stand-in server through the JVM's proxy settings, and
 * forgets the app's process-wide singletons after each test, as a new process would.
 */
public abstract class AppTestBase {
    /**
     * Static, so it is shared by every subclass in the JVM; it stays null until the first
     * startServer.
     */
    static ServerSocket server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ServiceStandIn.start(0);
            // The bound port is read back from the socket rather than taken from the argument.
            OtherAnswers.proxyTo(server.getLocalPort());
            // The default SSL context reads these properties once, when it is first built, so they
            // must be set before any TLS connection.
            System.setProperty("javax.net.ssl.trustStore", ServiceStandIn.TRUST_STORE);
            System.setProperty("javax.net.ssl.trustStorePassword", ServiceStandIn.STORE_PASSWORD);
        }
    }

    @After
    public void forgetSingletons() throws Exception {
        // Closed before the reset below, while getHelper still returns the live instance.
        DataBaseHelper.getHelper(org.robolectric.RuntimeEnvironment.getApplication()).close();
        for (Class<?> c : new Class<?>[]{DataBaseHelper.class, DateContentModel.class, DateCateModel.class,
                HistoryModel.class, BackgroundImageModel.class, NetController.class, VolleyRequest.class,
                ListEventWidget.class, SingleEventWidget.class, EventBus.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static, non-final reference fields are nulled; static primitives such as
                // counters or flags keep their values from test to test.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Dropping this singleton also drops the receivers that the previous test's application
        // registered.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // The file provider keeps the roots of the test's storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Each card row of a list: its title and its day count, as "title|days". */
    public static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView inflates a fresh row each time, so rows scrolled off screen are
            // read as well; rows without the title view are skipped.
            View row = adapter.getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.date_card_small_title);
            if (title != null) {
                // For example, a card titled "Trip" showing 5 gives "Trip|5".
                rows.add(title.getText() + "|" + ((TextView) row.findViewById(R.id.date_card_small_date)).getText());
            }
        }
        return rows;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked first, so one that already holds returns without idling; after
        // ten seconds the wait fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs only the tasks already queued; the 20 ms sleep gives other threads time
            // to post their answers.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
