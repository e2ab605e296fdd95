/*
 * Static entry points that let a Unity game share content and receive the outcome. The expected
 * order is Init with a context, then Setup to obtain the shared SocialShare, then any Share call.
 * Until Setup has succeeded, each Share call returns without acting. SetCallback names a Unity
 * GameObject, and onActivityResult packs the activity result into JSON and sends it to that
 * object's OnShareResult method.
 */
package com.weltara.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SocialShareManager
{
    private static final String TAG = "SocialShareManager";

    private static    SocialShare mSocialShare;

    private static Context mContext;

    private static String     mGameObjectName;

    private static boolean mDebug = false;

    /**
     * Also sets SocialShare's own debug flag, so both classes log together.
     */
    public static void SetDebug( boolean debug )
    {
        mDebug = debug;
        SocialShare.SetDebug(mDebug);
    }

    public static void SetCallback( String objectName )
    {
        mGameObjectName = objectName;
    }

    public static void Init(Context context)
    {
        mContext = context;
    }

    public static void Setup()
    {
        if(mContext == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "Setup, context is null");
            }
            return;
        }
        // Keeps the first SocialShare obtained. getInstance also returns the existing instance, so
        // a context passed to a later Init does not reach it.
        if ( mSocialShare == null )
        {
            mSocialShare = SocialShare.getInstance(mContext);
        }
    }

    public static void ShareText(String title, String subject, String text)
    {
        if(mSocialShare == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareText, mSocialShare is null");
            }
            return;
        }
        mSocialShare.shareText(title, subject, text);
    }

    public  static void ShareSingleImage(String title, String subject, String text, String filePath)
    {
        if(mSocialShare == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "ShareSingleImage, mSocialShare is null");
            }
            return;
        }
        mSocialShare.shareSingleImage(title, subject, text, filePath);
    }

    public static void ShareMultipleImage(String title, String subject, String text, Map<String, Object> params)
    {
        if(mSocialShare == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareMultipleImage, mSocialShare is null");
            }
            return;
        }
        List<String> filePathList = null;
        try
        {
            if(params != null)
            {
                // ImagePaths holds paths joined by semicolons, and empty segments are dropped, so
                // "a.png;;b.png" gives [a.png, b.png].
                String paths = (String)params.get("ImagePaths");
                if(paths != null && !paths.isEmpty())
                {
                    String[] list = paths.split(";");
                    if(list != null)
                    {
                        filePathList = new ArrayList<>();
                        for(int i = 0; i < list.length; ++i)
                        {
                            String pathData = list[i];
                            if(pathData != null && !pathData.isEmpty())
                            {
                                filePathList.add(pathData);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // A non-String ImagePaths value throws at the cast. The list then stays null, and the
            // share still runs as a text share.
            if(mDebug)
            {
                Log.e(TAG, "shareMultipleImage, error: " + t.toString());
            }
        }
        mSocialShare.shareMultipleImage(title, subject, text, filePathList);
    }

    public static void ShareVideo(String title, String subject, String text, String filePath)
    {
        if(mSocialShare == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "ShareVideo, mSocialShare is null");
            }
            return;
        }
        mSocialShare.shareVideo(title, subject, text, filePath);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(mDebug)
        {
            Log.d(TAG, "onActivityResult, requestCode: "+requestCode
                    +", resultCode: "+resultCode
                    +", data: "+data);
        }
        // SocialShare's handler is called even when no callback object is set.
        if(mSocialShare != null)
        {
            mSocialShare.onActivityResult(requestCode,resultCode,data);
        }

        // if empty we don't send
        if ( mGameObjectName == null || mGameObjectName.isEmpty() == true )
        {
            return;
        }

        // Builds JSON with requestCode, resultCode and data, where data is the Intent's toString()
        // text or an empty string. For example, requestCode 36 and resultCode 0 with no data give
        // {"requestCode":36,"resultCode":0,"data":""}, though field order may vary.
        Map<String, Object> params   = new HashMap<>();
        params.put("requestCode", requestCode);
        params.put("resultCode", resultCode);

        String dataContent = "";
        if(data != null)
        {
            dataContent = data.toString();
            params.put("data", dataContent);
        }
        else
        {
            params.put("data", dataContent);
        }

        // If JSON building throws, an empty string is still sent to Unity below.
        String jsonString = "";
        try
        {
            JSONObject jsonObject = new JSONObject(params);

            jsonString = jsonObject.toString();
        }
        catch ( Throwable t )
        {
            if(mDebug)
            {
                Log.e(TAG, "onActivityResult, error: " + t.toString());
            }
        }

        if(mDebug)
        {
            Log.w(TAG, "onActivityResult, msg: " + jsonString);
        }

        // The request code is not checked here, so Unity must tell the share types apart by the
        // requestCode field.
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnShareResult", jsonString);
    }
}
