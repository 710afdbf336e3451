package com.mivorio.dev22397.app218710;

import android.net.Uri;

/**
 * What the web screens read from a link: whether it is one of the app's own links, how it is
 * shown to the user, and the number a tel: link dials.
 */
public final class UriUtils {
    /** The scheme of the app's own links. */
    private static final String APP_SCHEME = "mivorio";

    // Longest text shown for a link in a message.
    private static final int MAX_DISPLAY_LENGTH = 64;

    private UriUtils() {
    }

    /** Whether the link is one of the app's own (mivorio:) links. */
    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** Whether the link is a web or local page that the WebView loads itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /** The link as the user reads it, with its escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A text for a message, cut short with an ellipsis when it is long. */
    public static String formatForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The number that a tel: link names. */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** The tel: link that the dialer opens with the link's number. */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", getPhoneNumber(uri), null);
    }
}
