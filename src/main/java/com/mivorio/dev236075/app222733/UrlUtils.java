package com.mivorio.dev236075.app222733;

import android.net.Uri;

/**
 * Small helpers that classify links and turn them into text for messages.
 */
public final class UrlUtils {

    /** Scheme of links that name a screen of this app: mivorio://ScreenName. */
    public static final String MIVORIO_SCHEME = "mivorio";

    /** Prefix of the pages bundled with the app, which always load inside the WebView. */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UrlUtils() {
    }

    public static boolean isMivorioLink(Uri uri) {
        return uri != null && MIVORIO_SCHEME.equals(uri.getScheme());
    }

    /**
     * The link as a person reads it: the whole URI with its %-escapes decoded.
     */
    public static String getDisplayUrl(Uri uri) {
        if (uri == null) {
            return "";
        }
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a URL for a message: drops a leading "scheme://" and a trailing slash, so
     * "https://www.example.com/" reads "www.example.com".
     */
    public static String formatForDisplay(String url) {
        if (url == null) {
            return "";
        }
        String text = url.trim();
        int separator = text.indexOf("://");
        if (separator > 0) {
            text = text.substring(separator + 3);
        }
        if (text.length() > 1 && text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * A tel: link as the data of an ACTION_DIAL intent: "tel:" followed by the number alone, also
     * when the page wrote it as "tel://number".
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            number = "";
        }
        number = number.trim();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * True for the pages bundled under file:///android_asset/.
     */
    public static boolean isInternalUrl(Uri uri) {
        return uri != null && uri.toString().startsWith(ASSET_PREFIX);
    }
}
