/*
 * Stand-in for the Facebook Android SDK (com.facebook.FacebookSdk), which can't be had from the
 * registry. Written from its callers: it holds only the application id ShareFacebook configures.
 */
package com.facebook;

public final class FacebookSdk {
    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
