/*
 * Stand-in for the AnyThink (TopOn) ad SDK's AdError, which no registry here serves; written from
 * its callers in com.weltara.sdk.topon. A failure with a code and a description.
 */
package com.anythink.core.api;

public class AdError {
    private final String mCode;
    private final String mDesc;

    public AdError(String code, String desc) {
        mCode = code;
        mDesc = desc;
    }

    public String getCode() {
        return mCode;
    }

    public String getDesc() {
        return mDesc;
    }
}
