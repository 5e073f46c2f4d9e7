/*
 * Stand-in for the Facebook SDK's ShareDialog, written for this project (Facebook can't be used
 * here). show() opens no dialog: it writes the link it was given to the app's log
 * (com.lansavex.android.DLog.MyLogV, line "Facebook share: <link>") and reports onSuccess with a
 * Sharer.Result to the registered callback on the main looper, as the real dialog's result would
 * arrive. Content without a link reports onError.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.lansavex.android.DLog;

import java.util.concurrent.atomic.AtomicInteger;

public class ShareDialog {
    private static final AtomicInteger postCounter = new AtomicInteger();

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /** The stand-in can always "show" link content. */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        final FacebookCallback<Sharer.Result> cb = callback;
        if (content == null || content.getContentUrl() == null) {
            post(() -> {
                if (cb != null)
                    cb.onError(new FacebookException("Nothing to share: the content has no link"));
            });
            return;
        }
        String link = content.getContentUrl().toString();
        DLog.MyLogV("Facebook share: " + link);
        final Sharer.Result result = new Sharer.Result("post_" + postCounter.incrementAndGet());
        post(() -> {
            if (cb != null)
                cb.onSuccess(result);
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
