/*
 * Builds Android share intents for text, one image, several images or one video, and opens them
 * through a system chooser from the stored Activity. getInstance creates one shared instance from
 * the first context it gets, and the context lives in a static field that the constructor
 * overwrites. Each share method fills empty title, subject and text with defaults. When no file
 * Uri is obtained, it falls back to a plain-text share. Failures are logged only when debug is on.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SocialShare
{
    private static final String TAG = "SocialShare";

    /**
     * Created lazily by getInstance. Later calls return it unchanged and ignore their context
     * argument.
     */
    private static SocialShare  mSocialShare;

    private static boolean mDebug = false;

    /**
     * Gates only the Log.e calls. SocialShareManager.SetDebug sets it as well.
     */
    public static void SetDebug(boolean debug)
    {
        mDebug = debug;
    }

    public static SocialShare getInstance(Context context)
    {
        if(mSocialShare == null)
        {
            mSocialShare = new SocialShare(context);
        }
        return mSocialShare;
    }

    /**
     * Static, so constructing any SocialShare replaces the context used by every instance.
     */
    private static Context mContext;

    public SocialShare(Context context)
    {
        mContext = context;
    }

    public void shareText(String title, String subject, String text)
    {
        if(mContext == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareText, mContext is null");
            }
            return;
        }

        // mContext must be an Activity. This cast sits outside the try, so any other Context makes
        // it throw ClassCastException to the caller.
        Activity activity = (Activity) mContext;
        if(activity == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareText, activity is null");
            }
            return;
        }

        // Null and empty arguments are replaced, so a null title becomes "Share Text" and the
        // intent and chooser always get non-empty strings.
        if(title == null || title.isEmpty())
        {
            title = "Share Text";
        }

        if(subject == null || subject.isEmpty())
        {
            subject = "Subject";
        }

        if(text == null || text.isEmpty())
        {
            text = "Content";
        }

        // Exceptions from building or starting the chooser are caught and logged only in debug
        // mode, so the caller gets no failure signal.
        try
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            // createChooser wraps the intent so the system shows its app picker with title as the
            // heading, even when a default handler exists.
            Intent chooser = Intent.createChooser(shareIntent, title);
            // Request code 35 is used for text shares. A result forwarded to
            // SocialShareManager.onActivityResult reports it as requestCode.
            activity.startActivityForResult(chooser, 35);
        }
        catch (Throwable t)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareText, Throwable: " + t.toString());
            }
        }
    }

    public void shareSingleImage(String title, String subject, String text, String filePath)
    {
        if(mContext == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareSingleImage, mContext is null");
            }
            return;
        }

        Activity activity = (Activity) mContext;
        if(activity == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareSingleImage, activity is null");
            }
            return;
        }

        if(title == null || title.isEmpty())
        {
            title = "Share Image";
        }

        if(subject == null || subject.isEmpty())
        {
            subject = "Subject";
        }

        if(text == null || text.isEmpty())
        {
            text = "Content";
        }

        try
        {
            Uri uri = null;
            // A null or empty path, or a path for which Utile.UriFromFile returns null, leads to
            // the text/plain branch, which shares only subject and text.
            if (filePath != null && !filePath.isEmpty())
            {
                uri = Utile.UriFromFile(activity, filePath);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (uri != null)
            {
                shareIntent.setType("image/*");
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            }
            else
            {
                shareIntent.setType("text/plain");
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            Intent chooser = Intent.createChooser(shareIntent, title);
            // Request code 36 is used for single-image shares.
            activity.startActivityForResult(chooser, 36);
        }
        catch (Throwable t)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareSingleImage, Throwable: " + t.toString());
            }
        }
    }

    public void shareMultipleImage(String title, String subject, String text, List<String> filePathList)
    {
        if(mContext == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareMultipleImage, mContext is null");
            }
            return;
        }

        Activity activity = (Activity) mContext;
        if(activity == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareMultipleImage, activity is null");
            }
            return;
        }

        // The defaults differ between methods only in the title, "Share Images" here.
        if(title == null || title.isEmpty())
        {
            title = "Share Images";
        }

        if(subject == null || subject.isEmpty())
        {
            subject = "Subject";
        }

        if(text == null || text.isEmpty())
        {
            text = "Content";
        }

        try
        {
            // Stays null when no list is passed. A list with no usable Uri after filtering also
            // takes the text-only branch.
            ArrayList<Uri> uris = null;
            // Null or empty paths are skipped, and so are paths that UriFromFile gives no Uri for.
            if(filePathList != null && filePathList.size() > 0)
            {
                uris = new ArrayList<>();
                for(int i = 0; i < filePathList.size(); ++i)
                {
                    String filePath = filePathList.get(i);
                    if (filePath != null && !filePath.isEmpty())
                    {
                        Uri uri = Utile.UriFromFile(activity, filePath);
                        if (uri != null)
                        {
                            uris.add(uri);
                        }
                    }
                }
            }

            Intent shareIntent = null;
            if(uris != null && uris.size() > 0)
            {
                // For example, paths ["a.png", "", "b.png"] give two Uris when both resolve, so
                // ACTION_SEND_MULTIPLE carries a two-item EXTRA_STREAM list.
                shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("image/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            else
            {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            Intent chooser = Intent.createChooser(shareIntent, title);
            // Request code 37 is used for multi-image shares.
            activity.startActivityForResult(chooser, 37);
        }
        catch (Throwable t)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareMultipleImage, Throwable: " + t.toString());
            }
        }
    }

    public void shareVideo(String title, String subject, String text, String filePath)
    {
        if(mContext == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareVideo, mContext is null");
            }
            return;
        }

        Activity activity = (Activity) mContext;
        if(activity == null)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareVideo, activity is null");
            }
            return;
        }

        if(title == null || title.isEmpty())
        {
            title = "Share Video";
        }

        if(subject == null || subject.isEmpty())
        {
            subject = "Subject";
        }

        if(text == null || text.isEmpty())
        {
            text = "Content";
        }

        try
        {
            Uri uri = null;
            if (filePath != null && !filePath.isEmpty())
            {
                uri = Utile.UriFromFile(activity, filePath);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (uri != null)
            {
                shareIntent.setType("video/*");
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            }
            else
            {
                shareIntent.setType("text/plain");
            }

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            Intent chooser = Intent.createChooser(shareIntent, title);
            // Request code 39 is used for video shares.
            activity.startActivityForResult(chooser, 39);
        }
        catch (Throwable t)
        {
            if(mDebug)
            {
                Log.e(TAG, "shareVideo, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Takes no action. SocialShareManager.onActivityResult calls it before sending its own report.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
