/*
 * Stand-in for the Facebook Android SDK (com.facebook.share.widget.ShareDialog), written from its
 * callers: show() sends the content as an activity request to the SDK's share activity (extras
 * link, quote, picture); its result comes back through the host activity's onActivityResult.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.facebook.FacebookActivity");
        if (content.getContentUrl() != null) {
            intent.putExtra("link", content.getContentUrl().toString());
        }
        intent.putExtra("quote", content.getQuote());
        if (content.getImageUrl() != null) {
            intent.putExtra("picture", content.getImageUrl().toString());
        }
        activity.startActivityForResult(intent, CallbackManagerImpl.SHARE_REQUEST_CODE);
    }
}
