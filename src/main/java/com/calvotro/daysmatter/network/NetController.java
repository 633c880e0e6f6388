package com.calvotro.daysmatter.network;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calvotro.clover_app.models.HonoredModel;
import com.calvotro.daysmatter.models.EventBusMessageHonored;
import com.calvotro.daysmatter.presenter.DatePresenter;

import org.greenrobot.eventbus.EventBus;

/**
 * Requests of the app's web services that report their results to the whole app.
 */
public class NetController {
    private static NetController instance;
    private Context appContext;

    private NetController(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized NetController getInstance(Context context) {
        if (instance == null) {
            instance = new NetController(context);
        }
        return instance;
    }

    /**
     * Fetches the banners. The body is kept in the default preferences under the URL (read by
     * DatePresenter.requestHonoredInfos) and in Volley's cache (read by DateCalculateFragment on the
     * local broadcast). Errors leave both as they were.
     */
    public void requestHonoredInfo() {
        final String url = DatePresenter.getHonoredUrl(appContext);
        StringRequest request = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                                .putString(url, response).apply();
                        HonoredModel honoredModel = null;
                        try {
                            honoredModel = JSON.parseObject(response, HonoredModel.class);
                        } catch (JSONException e) {
                        }
                        if (honoredModel != null) {
                            EventBus.getDefault().post(new EventBusMessageHonored(honoredModel));
                        }
                        LocalBroadcastManager.getInstance(appContext)
                                .sendBroadcast(new Intent("com.example.android.supportv4.UPDATE"));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        VolleyRequest.getInstance(appContext).getRequestQueue().add(request);
    }
}
