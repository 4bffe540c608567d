package app.tracking;

import android.net.Uri;

/**
 * Reads the page's request URL, e.g.
 * {@code sesdk://interface/getSEAppData?jsFunction=window.app.onData}.
 */
public abstract class SchemeParser {

    /** The callback name from the "jsFunction" query parameter, trimmed; null when absent. */
    public static String parseJsFunction(String url) {
        if (url == null) {
            return null;
        }
        try {
            // getQueryParameter decodes %-escapes and gives "" for an empty value. An opaque URI
            // such as "mailto:x" makes it throw, which ends as null.
            String jsFunction = Uri.parse(url).getQueryParameter("jsFunction");
            return jsFunction == null ? null : jsFunction.trim();
        } catch (Exception e) {
            return null;
        }
    }
}
