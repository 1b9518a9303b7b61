package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the uni-app host's page instance, which the host implements: its context, and the
 * global events that reach the page.
 */
public abstract class AbsSDKInstance {
    public abstract Context getContext();

    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
