/*
 * Parses an incoming deep-link URI, checks that it carries the expected parameters, and reports
 * through the callback from SdkGlobal. The codes are 1 for a null or empty URI, 2 for a missing or
 * unknown source or missing link parameters, and 0 with a parsed result otherwise. A valid link
 * also produces a re-engagement event, whether or not a callback is set.
 */
package torlelia.sdk;

import android.net.Uri;

import app.model.DeepLinkResult;

import app.event.AdEvent;
import app.event.TrackEventType;

import app.util.CheckUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeepLinkParser {
    public static class InstanceHolder {
        private static final DeepLinkParser INSTANCE = new DeepLinkParser();

        private InstanceHolder() {
        }
    }

    public static DeepLinkParser getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DeepLinkParser() {
    }

    public void handleDeepLink(Uri uri) {
        String from;
        String sedpLink;
        String turlId;
        DeepLinkCallback deepLinkCallback = SdkGlobal.getInstance().getDeepLinkCallback();
        if (CheckUtils.isNull(uri)) {
            if (CheckUtils.isNotNull(deepLinkCallback)) {
                deepLinkCallback.onDeepLinkResult(1, null);
                return;
            }
            return;
        }
        String uriString = uri.toString();
        if (CheckUtils.isEmpty(uriString)) {
            if (CheckUtils.isNotNull(deepLinkCallback)) {
                deepLinkCallback.onDeepLinkResult(1, null);
                return;
            }
            return;
        }
        Matcher matcher = Pattern.compile("se_from=([^&]+)").matcher(uriString);
        if (matcher.find()) {
            from = matcher.group(1);
        } else {
            from = "";
        }
        if (CheckUtils.isEmpty(from)) {
            if (CheckUtils.isNotNull(deepLinkCallback)) {
                deepLinkCallback.onDeepLinkResult(2, null);
                return;
            }
            return;
        }
        Matcher linkMatcher = Pattern.compile("sedp_link=([^&]+)&.*?turl_id=([^&]+)").matcher(uriString);
        if (linkMatcher.find()) {
            sedpLink = linkMatcher.group(1);
            turlId = linkMatcher.group(2);
        } else {
            turlId = "";
            sedpLink = "";
        }
        // The links source needs a host that is one of two allowed domains or a subdomain of one;
        // urlscheme accepts any host; any other se_from value gets code 2.
        if (from.equals("links")) {
            // links must come from one of the known link hosts
            String host = uri.getHost();
            if (CheckUtils.isEmpty(host) || !isLinkHost(host, "link.solar-engine.com") && !isLinkHost(host, "uslink.solar-engine.com")
                    || CheckUtils.isEmpty(sedpLink) || CheckUtils.isEmpty(turlId)) {
                if (CheckUtils.isNotNull(deepLinkCallback)) {
                    deepLinkCallback.onDeepLinkResult(2, null);
                    return;
                }
                return;
            }
        } else if (from.equals("urlscheme")) {
            if (CheckUtils.isEmpty(sedpLink) || CheckUtils.isEmpty(turlId)) {
                if (CheckUtils.isNotNull(deepLinkCallback)) {
                    deepLinkCallback.onDeepLinkResult(2, null);
                    return;
                }
                return;
            }
        } else {
            if (CheckUtils.isNotNull(deepLinkCallback)) {
                deepLinkCallback.onDeepLinkResult(2, null);
            }
            return;
        }
        // Every key=value pair whose key is not reserved by the SDK becomes a custom parameter; a
        // repeated key keeps its last value.
        HashMap<String, String> customParams = new HashMap<>();
        Matcher paramMatcher = Pattern.compile("([^?&=]+)=([^&]+)").matcher(uriString);
        while (paramMatcher.find()) {
            String key = paramMatcher.group(1);
            if (!CheckUtils.isEmpty(key) && !key.equals("sedp_urlscheme") && !key.equals("sedp_link") && !key.equals("download") && !key.equals("turl_id") && !key.equals("se_from")) {
                customParams.put(key, paramMatcher.group(2));
            }
        }
        DeepLinkResult result = new DeepLinkResult(sedpLink, turlId, from, customParams);
        if (CheckUtils.isNotNull(deepLinkCallback)) {
            deepLinkCallback.onDeepLinkResult(0, result);
        }
        TorleLia.getInstance().trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APP_RE_ENGAGEMENT, "", null, CheckUtils.buildDeepLinkProperties(result, uriString, from), null));
    }

    /**
     * Matches the domain itself or any subdomain, ignoring case. For domain example.org,
     * EU.Example.org matches but badexample.org does not, because a dot must come before the
     * domain.
     */
    private static boolean isLinkHost(String host, String domain) {
        String lower = host.toLowerCase(java.util.Locale.ROOT);
        return lower.equals(domain) || lower.endsWith("." + domain);
    }
}
