package com.mivorio.dev22397.app218710;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * The URIs that the web screens hand to other apps.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The URI to launch for a link. The code names the kind of link (5432 dial, message and store
     * links, 5418 mail and map links, 5383 video links); the link is handed on as it is.
     */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The tel: URI to launch for a phone number, as {@link #buildUri(Uri, int)}. */
    public static Uri buildUri(String number, int code) {
        return buildUri(Uri.fromParts("tel", number, null), code);
    }

    /**
     * The URI that an outside app opens for a link: for an intent: link its browser fallback
     * URL, else its data; any other link as it is.
     */
    public static Uri toExternalUri(Uri uri) {
        if ("intent".equals(uri.getScheme())) {
            try {
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (fallback != null) {
                    return Uri.parse(fallback);
                }
                if (intent.getData() != null) {
                    return intent.getData();
                }
            } catch (URISyntaxException e) {
                // not a well-formed intent: link, handed on as it is
            }
        }
        return uri;
    }
}
