package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's callback to the page. invokeAndKeepAlive keeps it for later
 * answers.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
