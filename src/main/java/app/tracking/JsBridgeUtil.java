/*
 * Pushes a single property to page JavaScript by calling the function named by the SDK's
 * JsAppInterface with a JSON string argument. The two call methods differ only in the payload: a
 * flat {name: value} object, or one nested under "properties". evaluateJs picks the path by web
 * view type: the platform WebView directly, or an X5 WebView class through reflection. Both paths
 * post the evaluation to the view's thread. Nothing is sent when no interface, function name or
 * web view is set.
 */
package app.tracking;

import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.JsAppInterface;
import torlelia.sdk.SdkGlobal;
import app.util.CheckUtils;

public abstract class JsBridgeUtil {
    public static void callJsWithKeyValue(String propertyName, String propertyValue) {
        JsAppInterface jsAppInterface = SdkGlobal.getInstance().getJsAppInterface();
        if (CheckUtils.isNull(jsAppInterface)) {
            return;
        }
        // For example, function name f with property "_oaid" and value v produces the script
        // f("{\"_oaid\":\"v\"}").
        final String jsName = jsAppInterface.getJsFunction();
        if (CheckUtils.isNotEmpty(jsName)) {
            String jsonStr = toKeyValueJson(propertyName, propertyValue);
            // toKeyValueJson returns "{}", not an empty string, for an empty name, so that case
            // still calls the function with an empty object.
            if (CheckUtils.isEmpty(jsonStr)) {
                return;
            }
            // pass the JSON text as a properly escaped JS string literal
            final String callJavaScriptInfo = jsName + "(" + JSONObject.quote(jsonStr) + ")";
            Object webView = jsAppInterface.getWebView();
            if (CheckUtils.isNotNull(webView)) {
                evaluateJs(webView, callJavaScriptInfo);
            }
        }
    }

    public static void callJsWithProperty(String propertyName, Object propertyValue) {
        JsAppInterface jsAppInterface = SdkGlobal.getInstance().getJsAppInterface();
        if (CheckUtils.isNull(jsAppInterface)) {
            return;
        }
        final String jsName = jsAppInterface.getJsFunction();
        if (CheckUtils.isNotEmpty(jsName)) {
            String jsonStr = toPropertiesJson(propertyName, propertyValue);
            if (CheckUtils.isEmpty(jsonStr)) {
                return;
            }
            // pass the JSON text as a properly escaped JS string literal
            final String callJavaScriptInfo = jsName + "(" + JSONObject.quote(jsonStr) + ")";
            Object webView = jsAppInterface.getWebView();
            if (CheckUtils.isNotNull(webView)) {
                evaluateJs(webView, callJavaScriptInfo);
            }
        }
    }

    /**
     * An empty name, or a null value (which put treats as removing the key), gives "{}". The empty
     * string comes back only when put throws.
     */
    public static String toKeyValueJson(String propertyName, String propertyValue) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (CheckUtils.isNotEmpty(propertyName)) {
                jsonObject.put(propertyName, propertyValue);
            }
        } catch (JSONException exp) {
            jsonObject = null;
        }
        return CheckUtils.isNull(jsonObject) ? "" : jsonObject.toString();
    }

    /**
     * A null name makes put throw, which yields the empty string. Otherwise ("level", 3) gives
     * {"properties":{"level":3}}.
     */
    public static String toPropertiesJson(String propertyName, Object propertyValue) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            JSONObject propertyItem = new JSONObject();
            propertyItem.put(propertyName, propertyValue);
            jsonObject.put("properties", propertyItem);
        } catch (JSONException exp) {
            jsonObject = null;
        }
        return CheckUtils.isNull(jsonObject) ? "" : jsonObject.toString();
    }

    /**
     * Loading the X5 class by name lets this run when that library is absent. If the class is
     * missing, or the object is neither type, the script is dropped without any log.
     */
    public static void evaluateJs(Object webView, final String script) {
        if (webView instanceof WebView) {
            evaluateJsOnWebView(webView, script);
        } else {
            try {
                Class<?> x5WebviewClass = Class.forName("com.tencent.smtt.sdk.WebView");
                if (x5WebviewClass.isInstance(webView)) {
                    evaluateJsOnX5WebView(webView, script);
                }
            } catch (ClassNotFoundException exp) {
                //ignore
            }
        }
    }

    /**
     * Posting moves evaluation onto the view's UI thread, as Android requires for WebView calls.
     * An exception during evaluation is reported as error 20013 rather than thrown.
     */
    public static void evaluateJsOnWebView(Object webView, final String script) {
        if (webView instanceof WebView) {
            final WebView webView1 = (WebView) webView;
            webView1.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView1.evaluateJavascript(script, null);
                    } catch (Exception e) {
                        ErrorLogger.report(20013, "send appData to js failed! excetion :" + e.toString(), null, "TorleLiaSDK.JsGetThroughH5Util", "webviewEvaluateJs()", 0);
                    }
                }
            });
        }
    }

    /**
     * evaluateJavascript is looked up on the object's runtime class with the X5 ValueCallback
     * parameter type and invoked with a null callback, so the result is ignored. Failures in the
     * lookup or the cast to View are only logged as a warning.
     */
    public static void evaluateJsOnX5WebView(Object webView, final String script) {
        try {
            final Class x5WebViewClass = webView.getClass();
            Class<?> valueCallback = Class.forName("com.tencent.smtt.sdk.ValueCallback");
            final Method method = x5WebViewClass.getMethod("evaluateJavascript", String.class, valueCallback);
            ((View) webView).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.invoke(webView, script, null);
                    } catch (Exception e) {
                        ErrorLogger.report(20013, "send appData to js failed! excetion :" + e.toString(), null, "TorleLiaSDK.JsGetThroughH5Util", "webviewEvaluateJs()", 0);
                    }
                }
            });
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.JsGetThroughH5Util", "x5Webview evaluate js failed: " + e.toString());
        }
    }
}
