package com.weltara.sdk.topon;

/**
 * String-only callback; each call carries one event, named by ad type, placement and event name.
 */
public interface TopOnAdUnityListener {
    void onCallback(String adsName, String placementId, String eventName, String message);
}
