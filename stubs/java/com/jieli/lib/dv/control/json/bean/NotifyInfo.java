/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: a notification from the module: a topic and its parameters.
 */
package com.jieli.lib.dv.control.json.bean;

import java.util.HashMap;
import java.util.Map;

public class NotifyInfo {
    private final String mTopic;
    private final Map<String, String> mParams;

    public NotifyInfo(String topic, Map<String, String> params) {
        mTopic = topic;
        mParams = params == null ? new HashMap<String, String>() : params;
    }

    public String getTopic() {
        return mTopic;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public String toString() {
        return mTopic + " " + mParams;
    }
}
