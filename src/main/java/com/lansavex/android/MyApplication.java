package com.lansavex.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.libraries.places.api.Places;
import com.lansavex.android.networking.Audit;
import com.lansavex.android.objects.MemoMergedItem;
import com.lansavex.android.objects.MemoUserItem;
import com.lansavex.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Process-wide state lives in static fields; onCreate fills them and sets the singleton before any
 * activity is created.
 */
public class MyApplication extends Application
{

    private static MyApplication sInstance;

    static public ArrayList<MemoUserItem> mFriends;
    public static MemoUserItem mMyUser;
    public static final int NAV_BAR_COLOR = 0xFF000000;
    public static ArrayList<JSONObject> mArrCategories; //Latest updated categories data


    //Location data
    public static String mLocationCountry;
    public static String mLocationIsFrom;
    public static String mLocationCity;
    /**
     * Outside any real coordinate range (latitude ±90, longitude ±180), so no real fix can equal
     * it and currLocationValid can test for it.
     */
    public static final double IDLE_LAT_LONG = 99999.0;
    public static double mLocationLatitude = IDLE_LAT_LONG; //Not initialized
    public static double mLocationLongitude = IDLE_LAT_LONG; //Not initialized


    //Merged memo items
    public static ArrayList<MemoMergedItem> mArrMergedMemos = new ArrayList<>();

    //Cache of already downloaded Facebook / Google images
    public static HashMap<String,Bitmap> mFacebookImagesCache = new HashMap<>();
    public static HashMap<String,Bitmap> mGoogleImagesCache = new HashMap<>();


    //Sync object and write lock
    private static final Object latestSyncLock = new Object();
    private static Semaphore mutex=null;

    public MyApplication() {
    }

    public static MyApplication getInstance()
    {
        return sInstance;
    }

    @Override
    public void onTerminate()
    {
        // Android calls onTerminate only in emulated processes, so on devices this unregister
        // never runs.
        unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);

        super.onTerminate();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        Places.initialize(getApplicationContext(), "YOUR_GOOGLE_PLACES_API_KEY");

        // volley
        mRequestQueue = Volley.newRequestQueue(this);

        //Register WiFi connection Broadcast
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver_WiFi();
        // Registered with the application context for the life of the process; every connectivity
        // change reaches BroadcastReceiver_WiFi.
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        //Impacts Activity Transition Timer
        registerActivityLifecycleCallbacks(mLifecycleCallbacks);


        //Initialize user, friends and cached categories
        mMyUser = new MemoUserItem();
        mFriends = new ArrayList<>();
        mArrCategories = new ArrayList<>();
        // Restores the categories saved under the key "mArrCategories" into the freshly created
        // list.
        Utils.ReadArray(this,mArrCategories, "mArrCategories");
    }

    private ActivityLifecycleCallbacks mLifecycleCallbacks = new ActivityLifecycleCallbacks()
    {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle)
        {
            // setStatusBarColor and setNavigationBarColor exist only from API 21.
            if(Build.VERSION.SDK_INT >= 21)
            {
                // Without this flag the window ignores the status and navigation bar colours set
                // below.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(NAV_BAR_COLOR);
                activity.getWindow().setNavigationBarColor(NAV_BAR_COLOR);
            }

            // Runs for every activity created, so each new screen picks up the current app
            // language.
            Main.UpdateAppLanguage(activity);
        }


        @Override
        public void onActivityStarted(Activity activity)
        {

        }

        /**
         * An activity is in front, so the pending background transition is cancelled
         */
        @Override
        public void onActivityResumed(Activity activity)
        {
            MyApplication.getInstance().stopActivityTransitionTimer();
        }

        /**
         * Opening new activity so the current would hide and application may hide as well
         */
        @Override
        public void onActivityPaused(Activity activity)
        {
            // A resume within MAX_ACTIVITY_TRANSITION_TIME_MS cancels this, so moving between
            // activities never reports the app as hidden.
            MyApplication.getInstance().startActivityTransitionTimer();
        }

        @Override
        public void onActivityStopped(Activity activity)
        {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
        {

        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {

        }
    };  //LifecycleCallbacks




    //If no activity resumes within this time after a pause, the application is considered in background
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * Starts true so the first resume after launch reports "Show Application" and starts the ping
     * cycle.
     */
    public boolean wasInBackground = true;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Each pause builds a new Timer with its own thread; the task sets wasInBackground on that
     * thread once 2000 ms pass with no resume, and stops the pings until the app is shown again.
     * It holds the same lock as stopActivityTransitionTimer and does nothing once a resume has
     * cancelled it.
     */
    public void startActivityTransitionTimer()
    {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask()
        {
            public void run()
            {
                synchronized (MyApplication.this)
                {
                    if (mActivityTransitionTimerTask != this) { return; }
                    MyApplication.getInstance().wasInBackground = true;
                    Audit.AuditReportApplicationState(MyApplication.getInstance(),"Hide Application");
                    if (mTriggerPingTimer != null) { mTriggerPingTimer.cancel(); }
                }
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public synchronized void stopActivityTransitionTimer()
    {
        // Report and start pinging only when coming back from background, not on every resume.
        if (this.wasInBackground)
        {
            Audit.AuditReportApplicationState(MyApplication.getInstance(),"Show Application");

            //Application is now on front, so trigger a ping to server in 5 minutes
            TriggerPingToServer();
        }

        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
            this.mActivityTransitionTimerTask = null;
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        // Cleared after reporting, so another show is reported only after a later pause lets the
        // 2000 ms timer expire.
        this.wasInBackground = false;
    }

    private Timer mTriggerPingTimer;
    private TimerTask mTriggerPingTimerTask;
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes.
     */
    private final long TRIGGER_PING_TIME_MS = 1000 * 60 * 5;
    /**
     * Schedules one ping five minutes ahead; SendPingToServer schedules the next, so pings repeat
     * every five minutes. Hiding the app cancels this chain, and each return from background
     * starts it again.
     */
    private void TriggerPingToServer()
    {
        this.mTriggerPingTimer = new Timer();
        this.mTriggerPingTimerTask = new TimerTask()
        {
            public void run()
            {
                SendPingToServer();
            }
        };
        this.mTriggerPingTimer.schedule(mTriggerPingTimerTask, TRIGGER_PING_TIME_MS);
    }
    public void SendPingToServer()
    {
        // Runs on the ping Timer thread and reads mMyUser.serverUserID at send time.
        Audit.AuditSendPing(MyApplication.getInstance(),MyApplication.mMyUser.serverUserID);
        TriggerPingToServer();
    }


    //////////////////////////////////////////
    //Volley Variables to send Async requests
    //////////////////////////////////////////
    private RequestQueue mRequestQueue;
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
    public void CancelVolleyRequests(Context ctx)
    {
        getRequestQueue().cancelAll(ctx);
    }
    /**
     * Tagging with the context lets CancelVolleyRequests(ctx) drop every request started with that
     * same context.
     */
    public void StartVolleyRequest(Context ctx, JsonObjectRequest request)
    {
        request.setTag(ctx);
        getRequestQueue().add(request);
    }
    public void StartVolleyRequest(Context ctx, ImageRequest request)
    {
        request.setTag(ctx);
        getRequestQueue().add(request);
    }
    public void StartVolleyRequest(Context ctx, StringRequest request)
    {
        request.setTag(ctx);
        getRequestQueue().add(request);
    }


    /**
     * Shared monitor for callers' synchronized blocks; independent of the semaphore used by
     * aquireLock.
     */
    public Object GetSyncLock()
    {
        return latestSyncLock;
    }

    /**
     * Binary fair semaphore, created on first use; blocks until free. Returns false only if
     * interrupted while waiting, and then the lock is not held.
     */
    public boolean aquireLock()
    {
        boolean result = false;
        synchronized (MyApplication.class) {
            if(mutex==null)
                mutex = new Semaphore(1, true);
        }
        try
        {
            mutex.acquire();
            result = true;
        } catch (InterruptedException ex) {
            result = false;
        }

        return result==true;
    }


    /**
     * Always returns true. Does nothing if aquireLock has never run, because the semaphore is
     * created only there.
     */
    public boolean releaseLock()
    {
        if(mutex!=null) {
            mutex.release();
        }
        return true;
    }

    public static boolean currLocationValid()
    {
        return mLocationLatitude!=IDLE_LAT_LONG &&
               mLocationLongitude!=IDLE_LAT_LONG;
    }
}
