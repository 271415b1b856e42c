package com.mivorio.dev236075.app222733;

import android.net.Uri;

/**
 * Turns the links a page follows into the data of the intents that hand them to other apps.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * Returns the link ready to be an intent's data: its scheme lower-cased (intent filters match
     * schemes case-sensitively, in lower case) and the rest kept as the page wrote it, so numbers,
     * addresses and queries such as ?body= or ?q= reach the other app unchanged.
     *
     * @param target the kind of app the caller hands the link to, as the web view's link handling
     *               passes it: 5432 for the dialler, SMS and store apps, 5418 for mail and map
     *               apps, 5383 for the video app. Every kind gets the same treatment.
     */
    public static Uri prepareUri(Uri uri, int target) {
        return uri.normalizeScheme();
    }

    /**
     * The link an outside app (the browser) opens in place of the web view: the same link with its
     * scheme lower-cased.
     *
     * @throws IllegalArgumentException for a link without a scheme, which no app can open
     */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme in " + uri);
        }
        return uri.normalizeScheme();
    }
}
