/*
 * Sends fire-and-forget usage reports to the server and keeps two pieces of process-wide static
 * state for callers: a remembered memo code and a start time for measuring elapsed seconds. Each
 * report method stops early when there is no user code to send. Otherwise it builds a JSON
 * parameter set and hands it to Cloud.StartHttpTask as a POST with logging off and no callback, so
 * results and failures never reach the caller.
 */
package com.lansavex.android.networking;

import android.content.Context;

import com.lansavex.android.MyApplication;
import com.lansavex.android.utils.Utils;

import org.json.JSONObject;

public class Audit {
    /**
     * Shared by every caller in the process; stays null until markMemoCode is first called.
     */
    private static String mMarkedMemoCode;
    /**
     * Zero means markTime has not run yet, and timePassed relies on that sentinel.
     */
    private static long mMarkedTime = 0;

    public static void markMemoCode(String forMemoCode) {
        mMarkedMemoCode = forMemoCode;
    }

    public static String fetchMemoCode() {
        return mMarkedMemoCode;
    }

    public static void markTime() {
        mMarkedTime = System.currentTimeMillis();
    }

    /**
     * Returns whole seconds since the last markTime, truncated: marked at 10,000 ms and read at
     * 12,999 ms gives 2. Before any markTime it returns 0.
     */
    public static long timePassed() {
        long timeNow = System.currentTimeMillis();
        if(mMarkedTime==0) {
            return 0;
        }
        return (timeNow - mMarkedTime)/1000;
    }

    public static void AuditReportOpenScreen(Context ctx, String screenName) {
        // The report is skipped silently while the signed-in user has no server id, because there
        // is no userCode to send.
        if((MyApplication.mMyUser.serverUserID==null)||(MyApplication.mMyUser.serverUserID.length()==0)) {
            return;
        }
        JSONObject jParams = new JSONObject();
        Utils.SetStringParam("userCode", MyApplication.mMyUser.serverUserID, jParams);
        Utils.SetStringParam("screenName", screenName, jParams);
        Cloud.StartHttpTask(ctx, "audit/reportopenscreen", jParams, true, false, null, null, null);
    }

    /**
     * Unlike the other reports, takes the user code from the caller rather than from
     * MyApplication.
     */
    public static void AuditReportSearch(Context ctx, String userCode, int onlyPrivate, String categoryCodes, int filterFriends, String searchText, int useLocation) {
        if((userCode==null)||(userCode.length()==0)) {
            return;
        }
        JSONObject jParams = new JSONObject();
        Utils.SetStringParam("userCode", userCode, jParams);
        // Empty category and search text are left out of the request entirely, while the three int
        // flags are always sent.
        if((categoryCodes!=null)&&(categoryCodes.length()>0)) {
            Utils.SetStringParam("categoryCodes", categoryCodes, jParams);
        }
        if((searchText!=null)&&(searchText.length()>0)) {
            Utils.SetStringParam("searchText", searchText, jParams);
        }
        Utils.SetNumberParam("onlyPrivateMemos", onlyPrivate, jParams);
        Utils.SetNumberParam("filterFriends", filterFriends, jParams);
        Utils.SetNumberParam("useLocation", useLocation, jParams);
        Cloud.StartHttpTask(ctx, "audit/reportsearchmemos", jParams, true, false, null, null, null);
    }

    public static void AuditReportMemoAction(Context ctx, String action, String memoCode, long timeInSeconds) {
        if((MyApplication.mMyUser.serverUserID==null)||(MyApplication.mMyUser.serverUserID.length()==0)) {
            return;
        }
        JSONObject jParams = new JSONObject();
        Utils.SetStringParam("userCode", MyApplication.mMyUser.serverUserID, jParams);
        Utils.SetStringParam("memoCode", memoCode, jParams);
        Utils.SetStringParam("action", action, jParams);
        Utils.SetNumberParam("actionTimeInSeconds", (int) timeInSeconds, jParams);
        Cloud.StartHttpTask(ctx, "audit/reportmemoaction", jParams, true, false, null, null, null);
    }

    public static void AuditReportApplicationState(Context ctx, String state) {
        if((MyApplication.mMyUser.serverUserID==null)||(MyApplication.mMyUser.serverUserID.length()==0)) {
            return;
        }
        JSONObject jParams = new JSONObject();
        Utils.SetStringParam("userCode", MyApplication.mMyUser.serverUserID, jParams);
        Utils.SetStringParam("state", state, jParams);
        Cloud.StartHttpTask(ctx, "audit/updateapplicationstate", jParams, true, false, null, null, null);
    }

    /**
     * Needs only a non-empty userCode and sends nothing else.
     */
    public static void AuditSendPing(Context ctx, String userCode) {
        if((userCode==null)||(userCode.length()==0)) {
            return;
        }
        JSONObject jParams = new JSONObject();
        Utils.SetStringParam("userCode", userCode, jParams);
        Cloud.StartHttpTask(ctx, "audit/ping", jParams, true, false, null, null, null);
    }

}
