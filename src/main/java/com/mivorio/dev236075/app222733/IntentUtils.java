package com.mivorio.dev236075.app222733;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links in other apps and in this app's own screens.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** True for http:// and https:// addresses. */
    public static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Opens the URL with ACTION_VIEW; false when no app takes it.
     */
    public static boolean tryOpenUrl(Context context, String url) {
        try {
            startUrl(context, url);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the URL with ACTION_VIEW. An ActivityNotFoundException, thrown when no app takes
     * it, reaches the caller.
     */
    public static void startUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the URL and, when no app takes it, says so in a short toast: failed_to_open_url for a
     * web address, no_app_found_to_open_url for any other link.
     */
    public static void openUrl(Context context, String url) {
        if (isWebUrl(url)) {
            if (!tryOpenUrl(context, url)) {
                Toast.makeText(context, context.getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                startUrl(context, url);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the screen of this app that a mivorio://ScreenName link names (ScreenName is the
     * simple class name of the activity). False when
     * the link names no screen of this app.
     */
    public static boolean openMivorioLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, IntentUtils.class.getPackage().getName() + "." + screen);
        // Intent.resolveActivity would hand back the named component unchecked, so the package
        // manager is asked whether this app declares it.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * An ACTION_SENDTO intent for an sms: or smsto: link such as "sms:+15550100?body=Hello": its
     * data is scheme:number and the body, when there is one, goes in the "sms_body" extra.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        if (part == null) {
            part = "";
        }
        String number = part;
        String body = null;
        int query = part.indexOf('?');
        if (query >= 0) {
            number = part.substring(0, query);
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    body = Uri.decode(param.substring("body=".length()));
                }
            }
        }
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(number), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }
}
