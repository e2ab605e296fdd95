/*
 * Stand-in for the Facebook Android SDK (com.facebook.share.model.ShareLinkContent), written from
 * its callers: a link with its quote and picture.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Holds the link, quote and picture a Builder set, with any left unset read back as null; unlike
 * the SDK class, it neither extends ShareContent nor is Parcelable.
 */
public final class ShareLinkContent {
    private final Uri contentUrl;
    private final String quote;
    private final Uri imageUrl;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
        quote = builder.quote;
        imageUrl = builder.imageUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public String getQuote() {
        return quote;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public static final class Builder {
        private Uri contentUrl;
        private String quote;
        private Uri imageUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
