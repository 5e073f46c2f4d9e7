/*
 * Stand-in for the Facebook SDK's ShareDialog, written for this project (Facebook can't be used
 * here). show() starts, for result, a plain implicit ACTION_SEND of the link it was given, with
 * REQUEST_CODE. The activity hands that result to the CallbackManager, which reports to the
 * registered callback: onSuccess with a Sharer.Result on RESULT_OK, onCancel otherwise. Content
 * without a link, or no app to take the link, reports onError on the main looper.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.concurrent.atomic.AtomicInteger;

public class ShareDialog {
    /** The request code of the share screen; distinct from the app's own codes. */
    public static final int REQUEST_CODE = 0xFACE;

    private static final AtomicInteger postCounter = new AtomicInteger();

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** The stand-in can always "show" link content. */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK)
                callback.onSuccess(new Sharer.Result("post_" + postCounter.incrementAndGet()));
            else
                callback.onCancel();
        });
    }

    public void show(ShareLinkContent content) {
        if (content == null || content.getContentUrl() == null) {
            reportError("Nothing to share: the content has no link");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            reportError("No app can share the link");
        }
    }

    private void reportError(String message) {
        final FacebookCallback<Sharer.Result> cb = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cb != null)
                cb.onError(new FacebookException(message));
        });
    }
}
