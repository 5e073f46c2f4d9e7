/*
 * Exercises Cloud against the test server. Requests go through StartHttpTask or StartHttpURLTask
 * with a listener from into, which writes into a two-slot array, and await polls until either slot
 * is filled. One test follows the request-key renewal, comparing the key stored in prefs with the
 * keys the server recorded. Two others drive error paths: a 400 answer, a refused connection and
 * an error body cut off mid-chunk. The last checks that urlEncode survives a URLDecoder round
 * trip.
 */
package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lansavex.android.networking.Cloud;
import com.lansavex.android.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The request-key handshake and the error messages of Cloud. */
public class CloudTest extends AppTestBase {
    /**
     * Preference under which Cloud keeps the current request key; the tests read it to learn the
     * key in use and overwrite it to force an unknown one.
     */
    private static final String KEY = "kPref_RequestKeyValue";

    /** The answer of one request: index 0 on success, 1 on error. */
    private static JSONObject[] await(String what, JSONObject[] answer) {
        // The same array is returned, so callers read index 0 for the success answer or index 1
        // for the error.
        waitFor(what, () -> answer[0] != null || answer[1] != null);
        return answer;
    }

    private static Cloud.CloudRequestResultListener into(JSONObject[] answer) {
        return new Cloud.CloudRequestResultListener() {
            @Override
            public void onError(JSONObject errorParams) {
                answer[1] = errorParams;
            }

            @Override
            public void onSuccess(JSONObject successParams) {
                answer[0] = successParams;
            }
        };
    }

    private static JSONObject[] search(Context ctx, String text) {
        JSONObject params = new JSONObject();
        Utils.SetStringParam("userCode", MyApplication.mMyUser.serverUserID, params);
        Utils.SetStringParam("searchText", text, params);
        JSONObject[] answer = new JSONObject[2];
        // The request id "find" and the value 7 are echoed back as reqId and auxInt, which the
        // expired-key case asserts.
        Cloud.StartHttpTask(ctx, "memos/findmemos", params, true, false, "find", 7, into(answer));
        return await("findmemos", answer);
    }

    /** The request keys of the searches for text that reached the server, in order. */
    private static List<String> keysOfSearches(String text) {
        // The server records requests from every test, so only searches with this exact text are
        // kept.
        return SERVER.requests("memos/findmemos").stream().filter(r -> text.equals(r.get("searchText")))
                .map(r -> r.get("requestKey")).collect(Collectors.toList());
    }

    @Test
    public void missingExpiredOrUnknownKeyIsRenewedAndTheCommandRepeated() {
        // Counts are taken before signing in, so the later checks measure only the requests this
        // sign-in caused.
        int keysBefore = SERVER.requests("Authentication/GenerateRequestsKey").size();
        int loginsBefore = SERVER.requests("users/loginuser").size();
        Main main = signIn("tok-dave");
        // The first command had no key: it got one, then reached the server once, with that key.
        String firstKey = Prefs.getStringPref(main, KEY, "");
        assertTrue(firstKey.startsWith(Cloud.APP_LICENSE_KEY + "-"));
        assertEquals(keysBefore + 1, SERVER.requests("Authentication/GenerateRequestsKey").size());
        List<Map<String, String>> logins = SERVER.requests("users/loginuser");
        assertEquals(loginsBefore + 1, logins.size());
        assertEquals(firstKey, logins.get(loginsBefore).get("requestKey"));

        // An expired key is refused (1001); the command is repeated with a new key.
        SERVER.expireKeys();
        JSONObject[] answer = search(main, "cloud-test expired key");
        assertNotNull(answer[0]);
        assertEquals("find", answer[0].optString("reqId"));
        assertEquals(7, answer[0].optInt("auxInt"));
        String secondKey = Prefs.getStringPref(main, KEY, "");
        assertEquals(Arrays.asList(firstKey, secondKey), keysOfSearches("cloud-test expired key"));
        assertNotEquals(firstKey, secondKey);

        // So is a key the server never issued.
        String unknownKey = Cloud.APP_LICENSE_KEY + "-no-such-key";
        // Puts a key into prefs that the server never issued, so the next command is sent with it.
        Prefs.setStringPref(main, KEY, unknownKey);
        answer = search(main, "cloud-test unknown key");
        assertNotNull(answer[0]);
        String thirdKey = Prefs.getStringPref(main, KEY, "");
        assertEquals(Arrays.asList(unknownKey, thirdKey), keysOfSearches("cloud-test unknown key"));
        assertNotEquals(secondKey, thirdKey);
    }

    @Test
    public void serverRefusalAndRefusedConnectionReachOnError() throws Exception {
        Main main = signIn("tok-eve");
        // A memo without a business name: the server answers 400 with its errorMessage.
        JSONObject params = new JSONObject();
        params.put("userCode", MyApplication.mMyUser.serverUserID);
        params.put("businessAddress", "1 Nowhere St");
        params.put("categoryCodes", "1");
        JSONObject[] answer = new JSONObject[2];
        Cloud.StartHttpTask(main, "memos/creatememo", params, true, false, "create", null, into(answer));
        await("creatememo", answer);
        assertEquals("business name is missing", answer[1].getString("msg"));
        assertEquals("create", answer[1].getString("reqId"));

        // Binding port 0 and closing the socket at once gives a port that nothing listens on, so
        // the connection is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        answer = new JSONObject[2];
        Cloud.StartHttpURLTask(main, "http://127.0.0.1:" + closedPort + "/me", false, null, 3, into(answer));
        await("refused connection", answer);
        assertEquals(main.getString(R.string.volley_error_no_connection), answer[1].getString("msg"));
        // The aux value 3 given to the request comes back unchanged in the error parameters.
        assertEquals(3, answer[1].getInt("auxInt"));
    }

    @Test
    public void errorAnswerCutOffReachesOnError() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                // Every request: an error status whose body is cut off, so Volley's error has no message.
                try {
                    while (true) {
                        try (Socket c = s.accept()) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                            // Reads the request headers up to the blank line that ends them. A
                            // closed stream gives null, which throws and stops the thread through
                            // the catch.
                            while (!in.readLine().isEmpty()) { }
                            // The chunk header announces 0x40 = 64 bytes, but only 5 follow before
                            // the socket closes, so the body ends mid-chunk.
                            c.getOutputStream().write("HTTP/1.1 500 Error\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n{\"err".getBytes());
                        }
                    }
                } catch (Exception e) {
                }
            });
            // Daemon, so the endless accept loop cannot keep the JVM alive; closing s at the end
            // of the try makes accept throw and ends the loop.
            server.setDaemon(true);
            server.start();
            JSONObject[] answer = new JSONObject[2];
            Cloud.StartHttpURLTask(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + s.getLocalPort() + "/me", false, null, 4, into(answer));
            await("cut off answer", answer);
            // With no message from Volley, the test expects this fixed text as the error message.
            assertEquals("Unknown error(1)", answer[1].getString("msg"));
            assertEquals(4, answer[1].getInt("auxInt"));
        }
    }

    @Test
    public void urlEncodedSpacesDecodeAsSpaces() throws Exception {
        // Both the space and the literal plus must come back unchanged; a bare plus in the encoded
        // text would decode as a space and fail this.
        assertEquals("M1 a+b.c", URLDecoder.decode(Cloud.urlEncode("M1 a+b.c"), "UTF-8"));
    }
}
