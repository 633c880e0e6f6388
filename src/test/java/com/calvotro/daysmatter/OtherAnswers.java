package com.calvotro.daysmatter;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.calvotro.daysmatter.network.VolleyRequest;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ServiceStandIn;

/**
 * For tests that need the web services to answer from another data file, or to be down: swaps the
 * shared stand-in out, and brings it back (with the proxy settings) afterwards.
 */
public final class OtherAnswers {

    /** Stops the shared stand-in; with a data file, a stand-in on it answers instead. */
    public static void use(String dataFile) throws IOException {
        ServiceStandIn.stop();
        if (dataFile != null) {
            proxyTo(ServiceStandIn.start(0, dataFile).getLocalPort());
        }
    }

    public static void restore() throws IOException {
        ServiceStandIn.stop();
        AppTestBase.server = ServiceStandIn.start(0);
        proxyTo(AppTestBase.server.getLocalPort());
    }

    static void proxyTo(int port) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /** The URLs of the app's requests that finish (answer or error delivered) from now on. */
    public static List<String> finishedRequests(Context context) {
        final List<String> urls = new CopyOnWriteArrayList<>();
        VolleyRequest.getInstance(context).getRequestQueue().addRequestFinishedListener(
                new RequestQueue.RequestFinishedListener<Object>() {
                    @Override
                    public void onRequestFinished(Request<Object> request) {
                        urls.add(request.getUrl());
                    }
                });
        return urls;
    }

    /** Whether one of the URLs has the part. */
    public static boolean any(List<String> urls, String part) {
        for (String url : urls) {
            if (url.contains(part)) return true;
        }
        return false;
    }
}
