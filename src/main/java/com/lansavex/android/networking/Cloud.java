/*
 * Wraps server calls in Volley requests and turns their outcomes into CloudRequestResultListener
 * callbacks. StartHttpTask serializes the parameters as a form-style string, adds a request key
 * kept in preferences under kPref_RequestKeyValue, and sends them in a POST body or a GET query.
 * When no key is stored, or the server answers with ErrorCode 1001, GenerateRequestKeyTask fetches
 * a new key, saves it and calls StartHttpTask again with the same arguments. Replies pass through
 * HandleResponse and transport failures through TranslateError. Both end in CallSuccessCallback or
 * CallErrorCallback, which echo the caller's reqId and auxInt. StartHttpSetMemoImage and
 * StartHttpURLTask are separate paths for images and absolute URLs.
 */
package com.lansavex.android.networking;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lansavex.android.DLog;
import com.lansavex.android.MyApplication;
import com.lansavex.android.Prefs;
import com.lansavex.android.R;
import com.lansavex.android.utils.RoundedImageView;
import com.lansavex.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cloud {
    /**
     * Both base URLs can be overridden by JVM system properties. The link check in
     * StartHttpSetMemoImage compares against SERVER_URL, so links are only recognised when they
     * start with this exact value.
     */
    public static final String SERVER_URL = System.getProperty("memo.server", "https://api.notes-service.example");
    public static final String GRAPH_URL = System.getProperty("facebook.graph", "https://graph.facebook.com/");
    /**
     * Sent as the licenseKey query value when asking the server for a request key.
     */
    public static final String SERVER_LICENSE_KEY = "YOUR_SERVER_LICENSE_KEY";
    /**
     * Put in front of each key the server issues, joined with a dash; the combined text is what
     * gets stored and sent as requestKey.
     */
    public static final String APP_LICENSE_KEY = "YOUR_APP_LICENSE_KEY";

    /**
     * On error, callers receive an object with a msg field; on success, they receive the server's
     * JSON. In both cases reqId and auxInt are added when the caller supplied them.
     */
    public interface CloudRequestResultListener {
        public void onError(JSONObject errorParams);

        public void onSuccess(JSONObject successParams);
    }

    /**
     * Errors are matched by class name text. A network response with status 0 maps to the
     * bad-format message, any other HTTP status to HandleResponse with its body. Anything else
     * uses the error's own message, or "Unknown error(1)" when it has none (an answer whose body
     * could not be read).
     */
    private static void TranslateError(final Context ctx, VolleyError error, final String forReqId, final Integer forAuxInt, final CloudRequestResultListener callback) {
        String errStr = "Unknown error(1)";
        if (error != null) {
            String fullErrStr = error.getClass().toString();
            if(fullErrStr.equalsIgnoreCase("class com.android.volley.NoConnectionError")) {
                errStr = ctx.getString(R.string.volley_error_no_connection);
            } else if(fullErrStr.equalsIgnoreCase("class com.android.volley.TimeoutError")) {
                errStr = ctx.getString(R.string.volley_error_timeout);
            } else if ((error.networkResponse != null)&&(error.networkResponse.statusCode == 0)){
                errStr = ctx.getString(R.string.bad_response_format);
            } else if (error.networkResponse != null) {
                // Volley hands HTTP errors here, so their body goes to HandleResponse, which reads
                // a 400's errorMessage.
                JSONObject body = new JSONObject();
                try {
                    body = new JSONObject(new String(error.networkResponse.data));
                } catch (JSONException e) {
                }
                // Returns here so the generic error callback at the end does not fire a second
                // time.
                HandleResponse(ctx, body, null, error.networkResponse.statusCode, forReqId, forAuxInt, callback);
                return;
            } else if (error.getMessage() != null) {
                errStr = error.getMessage();
            }
        }
        CallErrorCallback(ctx, errStr, forReqId, forAuxInt, callback);
    }

    /**
     * A null errStr means onError is not called at all, so the caller hears nothing about that
     * failure. A JSONException while filling the object likewise drops the callback.
     */
    private static void CallErrorCallback(final Context ctx, String errStr, final String reqId, final Integer forAuxInt, final CloudRequestResultListener callback) {
        if (callback != null) {
            JSONObject jParams = new JSONObject();
            try {
                if (errStr != null) {
                    jParams.put("msg", errStr);
                    if (reqId != null) {
                        jParams.put("reqId", reqId);
                    }
                    if (forAuxInt != null) {
                        jParams.put("auxInt", forAuxInt);
                    }
                    callback.onError(jParams);
                }
            } catch (JSONException e) {
            }
        }
    }

    private static void CallSuccessCallback(final Context ctx, JSONObject result, final CloudRequestResultListener callback) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    /**
     * Decides the outcome from the HTTP status first and the body second. Statuses other than 200
     * and 401 are errors: a 400 reports the body's errorMessage, and any other status, or an empty
     * message, becomes "HTTP ERROR <code>", so 503 gives "HTTP ERROR 503". For 200 and 401 the
     * body is inspected instead, so a 401 can still reach onSuccess.
     */
    private static void HandleResponse(final Context ctx, JSONObject result, final String command, int responseCode, final String reqId, final Integer forAuxInt, final CloudRequestResultListener callback)
    {
        if ((responseCode != HttpsURLConnection.HTTP_OK)&&(responseCode != HttpsURLConnection.HTTP_UNAUTHORIZED)) {
            String msgStr = null;
            if(responseCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
                msgStr = Utils.GetStringFromDict(result, "errorMessage");
            }
            if((msgStr==null)||(msgStr.length()==0)) {
                msgStr = "HTTP ERROR " + String.valueOf(responseCode);
            }

            CallErrorCallback(ctx, msgStr, reqId, forAuxInt, callback);
        } else {
            // check if there is an error inside
            JSONObject jObj = Utils.GetDictFromDict(result,"Error");
            // A non-empty Error object takes precedence over errorMessage. Its text is read from
            // the top-level ErrorMessage field, not from inside Error.
            if((jObj!=null)&&(jObj.length()>0)) {
                String msgStr = Utils.GetStringFromDict(result,"ErrorMessage");
                CallErrorCallback(ctx, msgStr, reqId, forAuxInt, callback);
            }
            else {
                // check if there is an error inside (server side error)
                String msgStr = Utils.GetStringFromDict(result,"errorMessage");
                // A non-empty lower-case errorMessage turns even a 200 reply into an error.
                if(msgStr.length()>0) {
                    CallErrorCallback(ctx, msgStr, reqId, forAuxInt, callback);
                }
                else {
                    try {
                        if (reqId != null) {
                            // The caller's tags are written into the server's reply object itself
                            // before it is handed to onSuccess.
                            result.put("reqId", reqId);
                        }
                        if (forAuxInt != null) {
                            result.put("auxInt", forAuxInt);
                        }
                    } catch (JSONException e) {
                    }

                    CallSuccessCallback(ctx, result, callback);
                }
            }
        }
    }

    /**
     * Fetches a fresh request key and then replays the original call. It takes the full argument
     * list of StartHttpTask only so the replay can be identical.
     */
    public static void GenerateRequestKeyTask(final Context ctx, final String command, final JSONObject jParams, final boolean isPost, final boolean mustLog, final String forReqId, final Integer forAuxInt, final CloudRequestResultListener callback)
    {
        // A one-element array lets the anonymous request record the HTTP status for its listener.
        // Volley runs parseNetworkResponse before delivering the parsed JSON, so the slot is
        // filled by the time onResponse reads it.
        final int [] mStatusCode = new int [1];

        // headers
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("cache-control", "no-cache");
        headers.put("Content-Type", "application/json");

        // url
        String url = String.format("%s/Authentication/GenerateRequestsKey?licenseKey=%s", SERVER_URL, SERVER_LICENSE_KEY);

        // create POST request
        MyApplication.getInstance().getRequestQueue();
        // The key request posts no body; licenseKey travels in the query, and the headers come
        // from getHeaders below.
        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mustLog) {
                    DLog.MyLogERR("dbg: <<< Resp: " + response.toString());
                }

                JSONObject jObj = Utils.GetDictFromDict(response,"Error");
                if((jObj==null)||(jObj.length()==0)) {
                    JSONObject jObjData = Utils.GetDictFromDict(response,"Data");
                    if(jObjData!=null) {
                        String keyStr = Utils.GetStringFromDict(jObjData, "Key");
                        int expirationMinutes = Utils.GetIntFromDict(jObjData, "KeyExpirationMinutes", 0);

                        // Stored as the app key, a dash and the issued key, so an issued key k9
                        // becomes "<app key>-k9". StartHttpTask reads this back from
                        // kPref_RequestKeyValue.
                        String requestKeyValue = APP_LICENSE_KEY + "-" + keyStr;
                        Prefs.setStringPref(ctx,"kPref_RequestKeyValue",requestKeyValue);
                        // The expiry in minutes is saved but not checked in this class; it is 0
                        // when the reply lacks it.
                        Prefs.setIntPref(ctx,"kPref_RequestKeyPeriod",expirationMinutes);

                        // try again to perform the original command
                        StartHttpTask(ctx, command, jParams, isPost, mustLog,forReqId,forAuxInt, callback);
                    } else {
                        // Without a new key the command would only be refused again.
                        CallErrorCallback(ctx, ctx.getString(R.string.bad_response_format), forReqId, forAuxInt, callback);
                    }
                } else {
                    // An Error object in the key reply is reported through HandleResponse like any
                    // other server error.
                    HandleResponse(ctx, response, command, mStatusCode[0], forReqId, forAuxInt, callback);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mustLog) {
                    DLog.MyLogERR("dbg: Error: " + error.toString());
                }
                TranslateError(ctx, error, forReqId, forAuxInt, callback);
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("cache-control","no-cache");
                params.put("Content-Type","application/json");

                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                mStatusCode[0] = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };

        // add it to the RequestQueue
        MyApplication.getInstance().StartVolleyRequest(ctx, jsonRequest);
    }

    /**
     * Issues a plain GET to a full URL, with no request key and no device headers. The reply body
     * is never searched for Error or errorMessage fields.
     */
    public static void StartHttpURLTask(final Context ctx, final String urlCmd, final boolean mustLog, final String forReqId, final Integer forAuxInt, final CloudRequestResultListener callback)
    {
        final int [] mStatusCode = new int [1];

        if (mustLog) {
            DLog.MyLogV("dbg: ### HTTP >>> GET url: " + urlCmd);
        }

        // headers
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("cache-control", "no-cache");
        headers.put("Content-Type", "application/json");

        // create request
        MyApplication.getInstance().getRequestQueue();
        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlCmd, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (mustLog) {
                    DLog.MyLogERR("dbg: <<< Resp: " + response.toString());
                }

                // Any status other than 200 or 401 gives the fixed message "error from facebook",
                // and the reply body is discarded.
                if ((mStatusCode[0] != HttpsURLConnection.HTTP_OK)&&(mStatusCode[0] != HttpsURLConnection.HTTP_UNAUTHORIZED)) {
                    CallErrorCallback(ctx,"error from facebook",forReqId,forAuxInt,callback);
                } else {
                    try {
                        if (forReqId != null) {
                            response.put("reqId", forReqId);
                        }
                        if (forAuxInt != null) {
                            response.put("auxInt", forAuxInt);
                        }
                    } catch (JSONException e) {
                    }

                    CallSuccessCallback(ctx, response, callback);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mustLog) {
                    DLog.MyLogERR("dbg: Error: " + error.toString());
                }
                TranslateError(ctx, error, forReqId, forAuxInt, callback);
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                mStatusCode[0] = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };

        // add it to the RequestQueue
        MyApplication.getInstance().StartVolleyRequest(ctx, jsonRequest);
    }

    public static void StartHttpTask(final Context ctx, final String command, final JSONObject jParams, final boolean isPost, final boolean mustLog, final String forReqId, final Integer forAuxInt, final CloudRequestResultListener callback)
    {
        final int [] mStatusCode = new int [1];
        // An empty stored key means none has been obtained yet, which sends the call through
        // GenerateRequestKeyTask first.
        String reqKey = Prefs.getStringPref(ctx, "kPref_RequestKeyValue", "");
        if(reqKey.length()>0) {
            // The key goes into jParams so the loop below serializes it along with the other
            // fields.
            Utils.SetStringParam("requestKey",reqKey, jParams);

            String reqBodyStr = "";
            try {
                JSONArray jsonArray = jParams.names();
                // Builds key=value pairs joined by "&" in the order names() returns them. Strings
                // pass through encode, Floats through toString and other values through getString,
                // so userCode "a b" and useLocation 1 give "userCode=a+b&useLocation=1" next to
                // the requestKey pair.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String key = jsonArray.getString(i);
                    String value;
                    Object rawValue = jParams.get(key);
                    if(rawValue instanceof String) {
                        value = encode((String)rawValue);
                    }
                    else if(rawValue instanceof Float) {
                        value = ((Float)rawValue).toString();
                    }
                    else {
                        value = jParams.getString(key);
                    }

                    if (reqBodyStr.length() > 0) {
                        reqBodyStr += "&";
                    }
                    reqBodyStr += key + "=" + value;
                }
            } catch (JSONException ex) {
            }
            // If serialization threw, the pairs built before the failure are still sent. The bytes
            // use the platform default charset, and Content-Length below counts these bytes.
            final byte[] postData = reqBodyStr.getBytes();

            // url
            String url;
            // POST sends the pairs only in the body. GET appends the same string as the query and
            // attaches no postData.
            if(isPost) {
                url = SERVER_URL + "/" + command; // request params go in the body
            }
            else {
                url = SERVER_URL + "/" + command + "?" + reqBodyStr; // build the GET url (WITH request params in url)
            }

            if (mustLog) {
                DLog.MyLogV("dbg: ### HTTP >>> GET url: " + url);
            }
            if (mustLog) {
                DLog.MyLogV("dbg: ### HTTP >>> GET body: " + reqBodyStr);
            }

            // headers
            final Map<String, String> headers = new HashMap<String, String>();
            // POST advertises a form-encoded body matching reqBodyStr; GET keeps a JSON content
            // type even though it sends no body.
            if(isPost) {
                headers.put("Content-Type","application/x-www-form-urlencoded");
                headers.put("Content-Length", "" + postData.length);
                headers.put("cache-control","no-cache");
            }
            else {
                headers.put("cache-control", "no-cache");
                headers.put("Content-Type", "application/json");
            }
            // additional headers
            headers.put("memo_version",Utils.getVersionNumber(ctx));
            // These device and app description headers go on requests from this method whichever
            // HTTP method is used.
            headers.put("os_type","Android");
            headers.put("os_version",Build.VERSION.RELEASE);
            headers.put("device_model",Build.MODEL);
            headers.put("device_language", Uri.encode(Locale.getDefault().getLanguage()));
            // Concatenating with "" turns a null device id into the text "null".
            headers.put("device_id","" + Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            headers.put("device_locale",Locale.getDefault().getDisplayName());


            // create request
            MyApplication.getInstance().getRequestQueue();
            final JsonObjectRequest jsonRequest;
            if(isPost) {
                // JsonObjectRequest is given no JSON body; getBody is overridden so the
                // form-encoded bytes are sent instead.
                jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mustLog) {
                            DLog.MyLogERR("dbg: <<< Resp: " + response.toString());
                        }

                        // check for RequestQueue error
                        JSONObject jObj = Utils.GetDictFromDict(response, "Error");
                        if ((jObj != null) && (jObj.length() > 0)) {
                            int errCode = Utils.GetIntFromDict(jObj, "ErrorCode", 0);
                            // ErrorCode 1001 sends the whole call through key generation with the
                            // same arguments. The caller's callback fires only after that replay
                            // finishes.
                            if (errCode == 1001) {
                                // request key information is missing, so try to generate a key first
                                GenerateRequestKeyTask(ctx, command, jParams, isPost, mustLog, forReqId, forAuxInt, callback);
                            } else {
                                HandleResponse(ctx, response, command, mStatusCode[0], forReqId, forAuxInt, callback);
                            }
                        } else {
                            HandleResponse(ctx, response, command, mStatusCode[0], forReqId, forAuxInt, callback);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mustLog) {
                            DLog.MyLogERR("dbg: Error: " + error.toString());
                        }
                        TranslateError(ctx, error, forReqId, forAuxInt, callback);
                    }
                }) {
                    @Override
                    public Map getHeaders() throws AuthFailureError {
                        return headers;
                    }

                    @Override
                    public byte[] getBody() {
                        return postData;
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        mStatusCode[0] = response.statusCode;
                        return super.parseNetworkResponse(response);
                    }
                };
            }
            else {
                // Same reply handling as the POST branch, but with no getBody override, since the
                // parameters already sit in the URL.
                jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (mustLog) {
                            DLog.MyLogERR("dbg: <<< Resp: " + response.toString());
                        }

                        // check for RequestQueue error
                        JSONObject jObj = Utils.GetDictFromDict(response,"Error");
                        if((jObj!=null)&&(jObj.length()>0)) {
                            int errCode = Utils.GetIntFromDict(jObj,"ErrorCode",0);
                            if(errCode==1001) {
                                // request key information is missing, so try to generate a key first
                                GenerateRequestKeyTask(ctx, command, jParams, isPost, mustLog,forReqId,forAuxInt, callback);
                            }
                            else {
                                HandleResponse(ctx, response, command, mStatusCode[0], forReqId, forAuxInt, callback);
                            }
                        }
                        else {
                            HandleResponse(ctx, response, command, mStatusCode[0], forReqId, forAuxInt, callback);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mustLog) {
                            DLog.MyLogERR("dbg: Error: " + error.toString());
                        }
                        TranslateError(ctx, error, forReqId, forAuxInt, callback);
                    }
                }) {
                    @Override
                    public Map getHeaders() throws AuthFailureError {
                        return headers;
                    }

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        mStatusCode[0] = response.statusCode;
                        return super.parseNetworkResponse(response);
                    }
                };
            }

            // add it to the RequestQueue
            MyApplication.getInstance().StartVolleyRequest(ctx, jsonRequest);
        } else {
            GenerateRequestKeyTask(ctx, command, jParams, isPost, mustLog,forReqId,forAuxInt, callback);
        }
    }

    /**
     * Flattens a JSON object string into a String map. Invalid JSON returns null, and a value that
     * getString cannot read becomes an empty string.
     */
    private static Map<String, String> getPostParamsMap(String content) {
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject(content);
        } catch (JSONException e) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        Iterator iter = postDataParams.keys();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            String value = "";
            try {
                value = postDataParams.getString(key);
            } catch (JSONException e) {
            }
            params.put(key, value);
        }
        return params;
    }

    /**
     * Loads a memo image into trgImageView, reports the Bitmap to listener, or both. A stored
     * request key is required up front, even for the Graph branch that does not use it.
     */
    public static void StartHttpSetMemoImage(final Context ctx, final RoundedImageView trgImageView, final String imageURL, final String imageRefCode, final Utils.ShowImageResultListener listener)
    {
        String requestKey = Prefs.getStringPref(ctx, "kPref_RequestKeyValue", "");
        if(requestKey.length()==0) {
            DLog.MyLogERR("dbg: ### ERROR - requestKey is null ###");
            if(listener!=null) {
                listener.onError("requestKey is null");
            }
            return;
        }

    	String url;

        // There are three URL sources. A "FacebookID:<id>" marker becomes the large Graph profile
        // picture, a server getmemoimage link is rebuilt with the current key, and anything else
        // is built from imageRefCode.
        if ((imageURL != null) && (imageURL.startsWith("FacebookID:"))) {
            String idStr = imageURL.substring(11); // remove the "FacebookID:" prefix
            url = GRAPH_URL + idStr + "/picture?type=large";
        } else {
            if ((imageURL != null) && (imageURL.startsWith(SERVER_URL + "/memos/getmemoimage?"))) {
                // The 20 characters are "/memos/getmemoimage?", so query starts at the first
                // parameter. For example, "...?requestKey=old&code=XYZ" yields XYZ, a later code=
                // pair replaces an earlier one, and no code pair leaves it empty.
                String query = imageURL.substring(SERVER_URL.length() + 20); // remove the "https://.../memos/getmemoimage?" prefix
                String [] paramsArr = query.split("&");

                String memoCodeStr = "";
                for(int j=0; j<paramsArr.length; j++){
                    if(paramsArr[j].startsWith("code=")) {
                        memoCodeStr = paramsArr[j].substring(5);
                    }
                }

                // The link's old requestKey is dropped in favour of the stored one, and the code
                // value is reused as it appeared, without encoding.
                url = String.format("%s/memos/getmemoimage?requestKey=%s&code=%s", SERVER_URL, encode(requestKey), memoCodeStr);
            }
            else
            {
                String imageRefCodeEnc = "";

                // Text from the first "(" on is cut off before encoding, so "abc(2)" sends code
                // abc. This branch needs a non-null imageRefCode.
                int ind = imageRefCode.indexOf("(");
                if(ind == -1) {
                    imageRefCodeEnc = encode(imageRefCode);
                }
                else {
                    imageRefCodeEnc = encode(imageRefCode.substring(0,ind));
                }

                url = String.format("%s/memos/getmemoimage?requestKey=%s&code=%s", SERVER_URL, encode(requestKey), imageRefCodeEnc);
            }
        }

        MyApplication.getInstance().getRequestQueue();
    	
        // Volley decodes the image bounded by 512 by 512 pixels in RGB_565, which uses two bytes
        // per pixel.
        ImageRequest request = new ImageRequest(url,
             new Response.Listener<Bitmap>() {
                 @Override
                 public void onResponse(Bitmap bitmap) {
                     // The view is updated before listener.onSuccess, so the listener sees it
                     // already showing the bitmap.
                     if(trgImageView!=null) {
                         Utils.SetRoundImage(ctx, trgImageView, bitmap, 0);
                     }
                     if(listener!=null) {
                         listener.onSuccess(bitmap);
                     }
                 }
            }, 512, 512, ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565,
            new Response.ErrorListener() {
                 public void onErrorResponse(VolleyError error) {
                    DLog.MyLogERR("dbg: ### Volley ERROR: " + error.getLocalizedMessage());
                    DLog.MyLogERR("dbg: ### for URL: " + url);
                    if(listener!=null) {
                        listener.onError(error.getLocalizedMessage());
                    }
                 }
            });

        MyApplication.getInstance().StartVolleyRequest(ctx, request);
    }

    /**
     * Escapes values for form bodies and query strings: URLEncoder output with some punctuation
     * restored and dots escaped, so "a/b(c).d" gives "a/b(c)%2Ed". Returns null if UTF-8 is
     * reported unsupported.
     */
    public static String encode(String value) {
        String encodeVal = null;
        try {
            encodeVal = java.net.URLEncoder.encode(value, "utf-8");
            // turn spaces into "+", keep common URL characters readable and escape dots
            encodeVal = encodeVal.replace("%20", "+")
                    .replace("%21", "!")
                    .replace("%24", "$")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%2C", ",")
                    .replace(".", "%2E")
                    .replace("%2F", "/")
                    .replace("%3A", ":")
                    .replace("%3B", ";")
                    .replace("%40", "@")
                    .replace("%7E", "~");

        } catch (UnsupportedEncodingException e) {

        }
        return encodeVal;
    }

    /**
     * Like encode() but keeps URLEncoder's escapes, writes spaces as "%20" and also escapes dots,
     * for example "a b.c" -> "a%20b%2Ec". Returns null if UTF-8 is reported unsupported.
     */
    public static String urlEncode(String value) {
        String encodeVal = null;
        try {
            // A literal "+" in value is already "%2B" after URLEncoder, so only encoded spaces
            // become "%20".
            encodeVal = java.net.URLEncoder.encode(value, "utf-8");
            // additionally escape characters that URLEncoder leaves as they are; its "+" is a space
            encodeVal = encodeVal.replace("=", "%3D")
                    .replace("&", "%26")
                    .replace("?", "%3F")
                    .replace("+", "%20")
                    .replace(".", "%2E")
                    .replace("|", "%7C");
        } catch (UnsupportedEncodingException e) {

        }
        return encodeVal;
    }
}
