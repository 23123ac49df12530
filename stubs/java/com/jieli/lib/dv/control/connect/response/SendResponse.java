/*
 * Part of the replacement for the camera-module client library (com.jieli), which no registry
 * serves: the answer to a request; 1 means it was sent.
 */
package com.jieli.lib.dv.control.connect.response;

public interface SendResponse {
    void onResponse(Integer value);
}
