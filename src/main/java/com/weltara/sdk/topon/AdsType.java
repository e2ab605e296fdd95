/*
 * Ad kinds reported in listener callbacks, each with a numeric code, a name and its wrapper class
 * name: banner is 1, rewardedVideo 2.
 */
package com.weltara.sdk.topon;

public enum AdsType {
    banner(1,"banner","ShareBannerAd"),
    rewardedVideo(2,"rewardedVideo","ShareRewardedVideoAd");

    private int mType;
    private String mName;
    private String mClazzName;
    AdsType(int type, String name, String clazzName) {
        this.mType = type;
        this.mName = name;
        this.mClazzName = clazzName;
    }

    public int getType(){
        return mType;
    }

    public String getName(){
        return mName;
    }

    public String getClazzName(){
        return mClazzName;
    }


}
