package com.weltara.sdk.topon;

/**
 * String-only callback; each call carries one event, named by placement and event name.
 */
public interface TopOnAdUnityListener {
    void onCallback(String placementId, String eventName, String code, String message);
}
