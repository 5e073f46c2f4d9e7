/*
 * Gathers the app's static helpers: launching popup activities for a result, reading and writing
 * JSONObject fields with defaults, saving JSON arrays to private files, and loading images. The
 * memo, category and friend helpers read, sort or replace the shared static lists in
 * MyApplication, so those lists must be filled first: categories by ReadCategoriesFromServer,
 * memos by ReadMemosFromServer and the user ids by ReadUserDetailsFromServer. Images go through
 * ShowOrGetImage, which first checks mGoogleImagesCache and then picks a Places, Cloud or Base64
 * path; each path stores its bitmap back in that cache under the same key.
 */
package com.lansavex.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.lansavex.android.DLog;
import com.lansavex.android.MyApplication;
import com.lansavex.android.PopupGetText;
import com.lansavex.android.PopupMenu;
import com.lansavex.android.PopupMessageBox;
import com.lansavex.android.PopupQuestion;
import com.lansavex.android.R;
import com.lansavex.android.networking.Cloud;
import com.lansavex.android.objects.MemoMergedItem;
import com.lansavex.android.objects.MemoUserItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static; callers use the class name and never need an instance.
 */
public class Utils {

	/**
	 * Uses the app's OK string as the button label and delegates to the four-argument form.
	 */
	public static void ShowAlert(Context ctx, String title, int requestCode) {
		String ok = ctx.getString(R.string.ok);
		ShowAlert(ctx,title,ok,requestCode);
	}
	/**
	 * ctx must be an Activity, because the cast below throws ClassCastException otherwise; the
	 * popup's answer returns to that activity's onActivityResult with requestCode.
	 */
	public static void ShowAlert(Context ctx, String title, String buttonText, int requestCode) {
		Intent intent = new Intent(ctx,PopupMessageBox.class);
		intent.putExtra("title", title);
		intent.putExtra("buttonText", buttonText);
		((Activity) ctx).startActivityForResult(intent, requestCode);
	}
	/**
	 * Same as the five-argument form, but with the app's yes and no strings as the button labels;
	 * ctx must be an Activity.
	 */
	public static void ShowQuestion(Context ctx, String title, int requestCode) {
		Intent intent = new Intent(ctx, PopupQuestion.class);
		intent.putExtra("yesText", ctx.getString(R.string.yes));
		intent.putExtra("noText", ctx.getString(R.string.no));
		intent.putExtra("title", title);
		((Activity) ctx).startActivityForResult(intent, requestCode);
	}
	public static void ShowQuestion(Context ctx, String title, String yesText, String noText, int requestCode) {
		Intent intent = new Intent(ctx, PopupQuestion.class);
		intent.putExtra("yesText", yesText);
		intent.putExtra("noText", noText);
		intent.putExtra("title", title);
		((Activity) ctx).startActivityForResult(intent, requestCode);
	}
	/**
	 * A null yesBtn or noBtn leaves that extra out of the intent entirely, so PopupGetText finds
	 * no value under that key rather than a null one.
	 */
	public static void ShowGetText(Context ctx, String title, String yesBtn, String noBtn, int requestCode) {
		Intent intent = new Intent(ctx,PopupGetText.class);
		intent.putExtra("title", title);
		if( yesBtn!=null )
			intent.putExtra("yesText", yesBtn);
		if( noBtn!=null )
			intent.putExtra("noText", noBtn);
		((Activity) ctx).startActivityForResult(intent, requestCode);
	}
	/**
	 * The options are passed as a string ArrayList extra under the key "options"; ctx must be an
	 * Activity for the cast.
	 */
	public static void ShowPopupMenu(Context ctx, String title, ArrayList<String> arrOptions, int requestCode) {
		Intent intent = new Intent(ctx,PopupMenu.class);
		intent.putExtra("title", title);
		intent.putStringArrayListExtra("options", arrOptions);
		((Activity) ctx).startActivityForResult(intent, requestCode);
	}

	/**
	 * Linear, case-insensitive search of MyApplication.mArrMergedMemos by mergedMemoID that
	 * returns the first matching position, or -1 when none matches. Every memo needs a non-null
	 * mergedMemoID for the comparison.
	 */
	public static int getIndexOfMemoByCode(String memoID) {
		int count = MyApplication.mArrMergedMemos.size();
		for( int i=0; i<count; i++ ) {
			MemoMergedItem o = MyApplication.mArrMergedMemos.get(i);
			if( o.mergedMemoID.equalsIgnoreCase(memoID) )
				return i;
		}
		return -1;
	}

	public static void takeKeyboardUp(final Context ctx, final EditText et) {
	    // new Handler() binds to the calling thread's Looper, so this must be called from a thread
	    // that has one, such as the UI thread.
	    Handler handler = new Handler();
	    Runnable r = new Runnable() {
	        public void run() {
	        	// The keyboard is requested only when the view actually takes focus, since
	        	// showSoftInput acts on the view that is given.
	        	if( et.requestFocus() ) {
		            InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	        	}
	        }
	    };
	    // The focus-and-show step runs 200 ms after this method returns, so the caller gets no
	    // result, and the EditText is still used at that later time.
	    handler.postDelayed(r, 200);
	}
	public static void takeKeyboardDown(final Context ctx, final EditText et) {
				// et must be non-null because its window token is read; a null InputMethodManager
				// simply skips the hiding.
				InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				if( imm != null )
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	public static String getVersionNumber(Context ctx) {
		// The result stays "?" when the package lookup fails.
		String version = "?";
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * Checks if the device can mount an SD card
	 *
	 * @return True if and only if external storage is mounted.
	 */
	private static boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Static method that returns the SDCard path
	 *
	 * @return The path to the SD card
	 */
	private static String getSDCardPath() {
		File sdcardDir = Environment.getExternalStorageDirectory();
		if (sdcardDir != null)
			return sdcardDir.getAbsolutePath();
		else
			return "";
	}

	/**
	 * Returns the directory used for saving files: a "memo" folder on the
	 * SD card when it is mounted, otherwise the data directory.
	 */
	public static File getSavePath() {
		File path = null;
		if (hasSDCard()) {
			// With an empty SD path this becomes "/memo/" at the file system root. The result of
			// mkdir is ignored, so the returned File may not exist if creating it failed.
			path = new File(getSDCardPath() + "/memo/");
			path.mkdir();
		} else {
			// The data directory is returned as is; no memo subfolder is made there.
			path = Environment.getDataDirectory();
		}
		return path;
	}

	/**
	 * Returns true if the phone is connected to the Internet
	 *
	 * @return boolean value indicating whether the phone is connected or not
	 */
	@SuppressWarnings("deprecation")
	public static boolean IsInternetConnected(Context context) {
		// A null context counts as offline.
		if( context == null )
			return false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// A connected mobile network is enough on its own; otherwise the WiFi check below
			// decides.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null)
				if (netInfo.getState() == NetworkInfo.State.CONNECTED)
					return true;
		}
		return IsWiFiConnected(context, false);
	}

	/**
	 * Returns true if the phone is connected to a WiFi network
	 *
	 * @return boolean value indicating whether the phone is connected or not
	 */
	@SuppressWarnings("deprecation")
	public static boolean IsWiFiConnected(Context context, boolean allowEmulator) {
		if( context == null )
			return false;

		// On the emulator product names "google_sdk" and "sdk", WiFi state is not examined: the
		// result is only whether mobile data is connected.
		if("google_sdk".equals( Build.PRODUCT ) || "sdk".equals( Build.PRODUCT )) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (netInfo != null)
					if (netInfo.getState() == NetworkInfo.State.CONNECTED)
						return true;
			}
			return false;
		}
		
		// On a device, four checks must all pass: WiFi is enabled, connection info exists, the
		// WiFi NetworkInfo reports connected, and the SSID is non-empty.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// wifi must be enabled
		if (wifiManager.isWifiEnabled() == false) {
			return false;
		}

		// must be connected to something
		WifiInfo currentWifi = wifiManager.getConnectionInfo();
		if (currentWifi == null) {
			return false;
		}

		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!networkInfo.isConnected()) {
			return false;
		}

		String ssid = currentWifi.getSSID();
		// An empty SSID string counts as not connected.
		if( ssid == null || ssid.length() <= 0)
			return false;

		return true;
	}

	/**
	 * Empty strings are skipped as well as nulls, so a value of "" never reaches dict; a
	 * JSONException from put is swallowed.
	 */
	public static void SetStringParam(String key, String var, JSONObject dict) {
		if (key == null || dict == null || var == null || var.length() <= 0)
			return;

		try {
			dict.put(key, var);
		} catch (JSONException e) {
		}
	}

	/**
	 * Only a null Integer is skipped; zero is written like any other value.
	 */
	public static void SetNumberParam(String key, Integer var, JSONObject dict) {
		if (key == null || dict == null || var == null)
			return;

		try {
			dict.put(key, var);
		} catch (JSONException e) {
		}
	}

	/**
	 * The double is stored as text through String.format("%f"), which gives six decimals in the
	 * default locale: 12.5 becomes "12.500000", or "12,500000" in a locale that uses a decimal
	 * comma.
	 */
	public static void SetDoubleParam(String key, double var, JSONObject dict) {
		if (key == null || dict == null)
			return;

		try {
			dict.put(key, String.format("%f", var));
		} catch (JSONException e) {
		}
	}

	/**
	 * Unlike SetStringParam, any non-null object is put as is, empty strings included.
	 */
	public static void SetObjectParam(String key, Object var, JSONObject dict) {
		if (key == null || dict == null || var == null)
			return;

		try {
			dict.put(key, var);
		} catch (JSONException e) {
		}
	}

	/**
	 * Returns a new random UUID string on each call, so two calls never share a value in practice.
	 */
	public static String GetUUID(Context ctx) {

		return UUID.randomUUID().toString();
	}

	/**
	 * A null dict, an absent key or a JSON error all yield the empty string.
	 */
	public static String GetStringFromDict(JSONObject dict, String key) {
		return GetStringFromDict(dict, key, "");
	}

	/**
	 * getString also turns non-string values into text: the number 5 gives "5", and a JSON null
	 * gives "null".
	 */
	public static String GetStringFromDict(JSONObject dict, String key,
			String defa) {
		if (dict == null)
			return defa;

		if (!dict.has(key))
			return defa;

		try {
			String str = dict.getString(key);
			if (str != null)
				return str;
		} catch (JSONException e) {
		}

		return defa;
	}

	/**
	 * getDouble also parses numeric strings, so "3.5" gives 3.5; a non-numeric value falls back to
	 * defa.
	 */
	public static double GetDoubleFromDict(JSONObject dict, String key,
			double defa) {
		if (dict == null)
			return defa;

		if (!dict.has(key))
			return defa;

		try {
			return dict.getDouble(key);
		} catch (JSONException e) {
		}
		return defa;
	}

	/**
	 * getInt truncates doubles and parses numeric strings, so 7.9 and "7" both give 7; any other
	 * value falls back to defa.
	 */
	public static int GetIntFromDict(JSONObject dict, String key, int defa) {
		if (dict == null)
			return defa;

		if (!dict.has(key))
			return defa;

		try {
			return dict.getInt(key);
		} catch (JSONException e) {
		}
		return defa;
	}

	/**
	 * getBoolean accepts real booleans and the strings "true" and "false" in any case; any other
	 * value returns defa.
	 */
	public static boolean GetBoolFromDict(JSONObject dict, String key,
			boolean defa) {
		if (dict == null)
			return defa;

		if (!dict.has(key))
			return defa;

		try {
			return dict.getBoolean(key);
		} catch (JSONException e) {
		}
		return defa;
	}

	/**
	 * Returns null, not an empty object, when dict is null, the key is absent or the value is not
	 * an object.
	 */
	public static JSONObject GetDictFromDict(JSONObject dict, String key) {
		if (dict == null)
			return null;

		if (!dict.has(key))
			return null;

		try {
			return dict.getJSONObject(key);
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Never returns null: an absent or non-array value gives a fresh empty JSONArray, and that
	 * array is not added to dict.
	 */
	public static JSONArray GetArrayFromDict(JSONObject dict, String key) {
		JSONArray arr = GetArrayOrNullFromDict(dict, key);
		if( arr == null )
			arr = new JSONArray();
		return arr;
	}

	public static JSONArray GetArrayOrNullFromDict(JSONObject dict, String key) {
		if (dict == null)
			return null;

		if (!dict.has(key))
			return null;

		try {
			return dict.getJSONArray(key);
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Maps the current user's fbID_X, compared case-insensitively, to serverUserID; any other id
	 * passes through unchanged. mMyUser and its fbID_X must be non-null.
	 */
	public static String CheckAndReturnServerIDFor(String id) {
		if( MyApplication.mMyUser.fbID_X.equalsIgnoreCase(id) )
			return MyApplication.mMyUser.serverUserID;
		return id;
	}

	/**
	 * Uses the same fileName + ".arr" naming as SaveArray and ReadArray, so the same base name
	 * removes what they wrote.
	 */
	public static void DeleteSavedArrayOrDict(Context ctx, String fileName) {
		String fn = fileName + "." + "arr";
		ctx.deleteFile(fn);
	}

	public static void SaveArray(Context ctx, ArrayList<JSONObject> arrObjects,
			String fileName) {
		// Each object is stored as its JSON text inside one JSONArray, and that array's text is
		// written as a single serialized String to the app-private file fileName.arr, replacing
		// any earlier contents.
		String fn = fileName + "." + "arr";
		FileOutputStream fos = null;
		try {
			fos = ctx.openFileOutput(fn, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);

			JSONArray arr = new JSONArray();
			int count = arrObjects.size();
			for( int i=0; i<count; i++ )
			{
				JSONObject job = arrObjects.get(i);
				// Because the elements are stored as text, every element is a string, which is why
				// ReadArray parses each one with new JSONObject.
				arr.put(job.toString());
			}

			String s = arr.toString();
			os.writeObject(s);
			// Closing the ObjectOutputStream flushes its buffered bytes into fos; the later closes
			// of the same stream change nothing.
			os.close();
			fos.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// A failed write still releases the file.
			try { if( fos != null ) fos.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Returns true only when at least one object was read, so an empty saved array looks the same
	 * as a missing file. If an element fails to parse, arrObjects keeps the elements read before it
	 * and false is returned.
	 */
	public static boolean ReadArray(Context ctx, ArrayList<JSONObject> arrObjects,
			String fileName) {

		boolean fileFound = false;
		String fn = fileName + "." + "arr";
		JSONObject job = null;
		FileInputStream fis = null;
		try {
			// A missing file makes openFileInput throw FileNotFoundException, which the
			// IOException catch takes, leaving arrObjects untouched.
			fis = ctx.openFileInput(fn);
			if( fis != null )
			{
				ObjectInputStream is = new ObjectInputStream(fis);
				// The file must hold the single serialized String that SaveArray writes.
				String s = (String) is.readObject();
				JSONArray arr = new JSONArray(s);
				// The list is cleared only after the outer array has parsed, so an unreadable file
				// leaves the caller's list as it was.
				arrObjects.clear();
				int count = arr.length();
				for( int i=0; i<count; i++ )
				{
					s = arr.getString(i);
					job = new JSONObject(s);
					arrObjects.add(job);
				}

				fileFound = count > 0;

				is.close();
				fis.close();
			}
		} catch( IOException e ) {
		} catch( ClassNotFoundException e ) {
		} catch (JSONException e) {
		} finally {
			// A failed read still releases the file.
			try { if( fis != null ) fis.close(); } catch (IOException e) { }
		}

		return fileFound;
	}

	/**
	 * Sorts the shared memo list in place: nearest to the stored device location first, then by
	 * the number of deltas, then by date. A null list, or one with fewer than two memos, is left
	 * alone.
	 */
	public static void SortMemosByDistance() {
		if( MyApplication.mArrMergedMemos == null || MyApplication.mArrMergedMemos.size() <= 1 )
			return;

		Collections.sort(MyApplication.mArrMergedMemos, new Comparator<MemoMergedItem>() {
			@Override
			public int compare(MemoMergedItem memo1, MemoMergedItem memo2) {
	    		// Three Location objects are built for every comparison so that distanceTo can
	    		// give metres between the raw coordinates; the provider name "gps" only labels
	    		// them.
	    		Location locMemo1 = new Location("gps");
	    		locMemo1.setLatitude(memo1.fLatitude);
	    		locMemo1.setLongitude(memo1.fLongitude);

	    		Location locMemo2 = new Location("gps");
	    		locMemo2.setLatitude(memo2.fLatitude);
	    		locMemo2.setLongitude(memo2.fLongitude);

	    		Location locMe = new Location("gps");
	    		locMe.setLatitude(MyApplication.mLocationLatitude);
	    		locMe.setLongitude(MyApplication.mLocationLongitude);

	    		// Distances are float metres; an exact tie, such as two memos at the same point,
	    		// falls through to the tie-breaks.
	    		float dst1 = locMe.distanceTo(locMemo1);
	    		float dst2 = locMe.distanceTo(locMemo2);

				if( dst1 < dst2 )
					return -1;
				else if( dst1 > dst2 )
					return 1;

				// arrDeltas must be non-null on every memo, here and in the other two sorts; a memo
				// without a date goes after those with one.
				int deltas1 = memo1.arrDeltas.size();
				int deltas2 = memo2.arrDeltas.size();
				if( deltas1 > deltas2 )
					return -1;
				if( deltas1 < deltas2 )
					return 1;

				// Worked cases: memo1 without a date and memo2 with one gives 1 - 0 = 1; both
				// undated gives 0; when memo2 is later, memo2.compareTo(memo1) is positive, so
				// memo2 comes first.
				int byDate = (memo1.updatedAt == null || memo2.updatedAt == null) ? (memo1.updatedAt == null ? 1 : 0) - (memo2.updatedAt == null ? 1 : 0) : memo2.updatedAt.compareTo(memo1.updatedAt);
				return byDate;
			}
		});
	}

	/**
	 * Uses the same two tie-breaks as the end of SortMemosByDistance and no location, so it needs
	 * no device coordinates.
	 */
	public static void SortMemosByLikes() {
		if( MyApplication.mArrMergedMemos == null || MyApplication.mArrMergedMemos.size() <= 1 )
			return;

		Collections.sort(MyApplication.mArrMergedMemos, new Comparator<MemoMergedItem>() {
	        @Override
	        public int compare(MemoMergedItem memo1, MemoMergedItem memo2) {

				// most deltas first, then newest first
	    		int deltas1 = memo1.arrDeltas.size();
	    		int deltas2 = memo2.arrDeltas.size();
	    		if( deltas1 > deltas2 )
	    			return -1;
	    		if( deltas1 < deltas2 )
	    			return 1;

	    		int byDate = (memo1.updatedAt == null || memo2.updatedAt == null) ? (memo1.updatedAt == null ? 1 : 0) - (memo2.updatedAt == null ? 1 : 0) : memo2.updatedAt.compareTo(memo1.updatedAt);
	    		return byDate;
	        }
	    });
	}

	/**
	 * Date leads here and deltas only break exact date ties, the reverse of SortMemosByLikes; two
	 * undated memos are then ordered by their deltas.
	 */
	public static void SortMemosByDate() {
		if( MyApplication.mArrMergedMemos == null || MyApplication.mArrMergedMemos.size() <= 1 )
			return;

		Collections.sort(MyApplication.mArrMergedMemos, new Comparator<MemoMergedItem>() {
	        @Override
	        public int compare(MemoMergedItem memo1, MemoMergedItem memo2) {

				// newest first
	    		int byDate = (memo1.updatedAt == null || memo2.updatedAt == null) ? (memo1.updatedAt == null ? 1 : 0) - (memo2.updatedAt == null ? 1 : 0) : memo2.updatedAt.compareTo(memo1.updatedAt);
	    		if( byDate != 0 )
	    			return byDate;

	    		int deltas1 = memo1.arrDeltas.size();
	    		int deltas2 = memo2.arrDeltas.size();
	    		if( deltas1 > deltas2 )
	    			return -1;
	    		if( deltas1 < deltas2 )
	    			return 1;

	    		return 0;
	        }
	    });
	}

	/**
	 * Replaces MyApplication.mArrCategories with the "Data" array of a server reply, sorted by
	 * ascending ShowOrder. If "Data" is missing or not an array, the old list stays.
	 */
	public static void ReadCategoriesFromServer(JSONObject jData) {
		try {
			if( jData != null ) {
				JSONArray arrCats = Utils.GetArrayOrNullFromDict(jData, "Data");
				if( arrCats != null )
				{
					// The list is cleared before the loop, so an element that is not an object
					// ends the method in the outer catch with only the elements read so far,
					// unsorted.
					MyApplication.mArrCategories.clear();

					int count = arrCats.length();
					for( int i=0; i<count; i++ )
					{
						JSONObject o = arrCats.getJSONObject(i);
						MyApplication.mArrCategories.add(o);
					}

			    	Collections.sort(MyApplication.mArrCategories, new Comparator<JSONObject>() {
			    		@Override
						public int compare(JSONObject o1, JSONObject o2) {
			    			// A pair in which either object lacks an integer ShowOrder compares as
			    			// equal (0).
			    			int keyA = 0;
							try {
								keyA = o1.getInt("ShowOrder");
				    			int keyB = o2.getInt("ShowOrder");
				    			return Integer.compare( keyA, keyB );
							} catch (JSONException e) {
							}
							return 0;
			    		}
			    	});
				}
			}
		} catch( JSONException e ) {
		}
	}

	/**
	 * Appends one MemoMergedItem per entry of the "Data" array, built with arrFriends, without
	 * clearing the shared list first, so handling the same reply twice adds its memos twice. An
	 * entry that raises JSONException is skipped alone.
	 */
	public static void ReadMemosFromServer(JSONObject jData, JSONArray arrFriends) {
		if( jData != null ) {
			JSONArray jArray = Utils.GetArrayOrNullFromDict(jData, "Data");
			if( jArray != null )
			{
				int count = jArray.length();
				for( int i=0; i<count; i++ )
				{
					try {
						JSONObject jMemo = jArray.getJSONObject(i);
						MemoMergedItem memo = MemoMergedItem.BuildMergedFromDict(jMemo, arrFriends);
						MyApplication.mArrMergedMemos.add(memo);
					} catch (JSONException e) {
					}
				}
			}
		}
	}

	/**
	 * Case-insensitive membership test on the elements' string forms, so the number 3 matches "3";
	 * a null array gives false.
	 */
	public static boolean DoesArrayContain(JSONArray arr, String catCode) {
		if( arr == null )
			return false;

		int count = arr.length();
		for( int i=0; i<count; i++ )
		{
			String sCode;
			try {
				sCode = arr.getString(i);
				if( sCode != null ) {
					if( sCode.equalsIgnoreCase(catCode) )
						return true;
				}
			} catch (JSONException e) {
			}
		}
		return false;
	}

	/**
	 * Turns a creator's fbID_X into a plain fbID, searching friends first and then the current
	 * user, case-insensitively; no match gives "". creatorID must be non-null for the final
	 * comparison.
	 */
	public static String MemoCreatorID2FacebookID(String creatorID) {
		int count = MyApplication.mFriends.size();
		for( int i=0; i<count; i++ )
		{
			MemoUserItem fr = MyApplication.mFriends.get(i);
			if( fr != null ) {
				if( fr.fbID_X != null ) {
					if( fr.fbID_X.equalsIgnoreCase(creatorID) ) {
						return fr.fbID;
					}
				}
			}
		}
		if( creatorID.equalsIgnoreCase(MyApplication.mMyUser.fbID_X) ) {
			return MyApplication.mMyUser.fbID;
		}
		return "";
	}

	/**
	 * Parses the pattern "yyyy-MM-dd HH:mm:ss" in the device's default time zone; text that does
	 * not parse yields null. A new formatter on each call means no SimpleDateFormat is shared
	 * between callers.
	 */
	public static Date StringToDate(String s) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = null;
		try {
			d = format.parse(s);
		} catch (ParseException e) {
		}
		return d;
	}

	/**
	 * Uses the same pattern as StringToDate, so a date survives the round trip to the second; d
	 * must be non-null.
	 */
	public static String DateToString(Date d) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(d);
	}

	/**
	 * Day, abbreviated month name in the default locale, and four-digit year.
	 */
	public static String DateToDisplayString(Date d) {
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
		return format.format(d);
	}

	/**
	 * Copies the user's server ids from the reply's "Data" object into mMyUser, then rebuilds
	 * mFriends so that it holds only the friends matched by the server's comma-separated key list,
	 * each carrying its paired code. Missing fields become empty strings.
	 */
	public static void ReadUserDetailsFromServer(JSONObject jData) {
		if( jData != null ) {
			JSONObject jUser = Utils.GetDictFromDict(jData, "Data");
			if( jUser != null ) {
				MyApplication.mMyUser.serverUserID = Utils.GetStringFromDict(jUser, "Code");
				MyApplication.mMyUser.appID_X = Utils.GetStringFromDict(jUser, "Code_Encrypted");
				MyApplication.mMyUser.fbID_X = Utils.GetStringFromDict(jUser, "Key");
				String registeredFaceIDs = Utils.GetStringFromDict(jUser, "RegisteredFriendsKeys_Encrypted");
				String registeredCodes = Utils.GetStringFromDict(jUser, "FriendsCodes_Encrypted");

				// rebuild the friends list with the encrypted keys and codes of the matching friends
				if( registeredFaceIDs.length() > 0 && registeredCodes.length() > 0 ) {
					String[] arrFaceIDs = registeredFaceIDs.split(",");
					String[] arrCodes = registeredCodes.split(",");
					// Keys and codes pair by position, so when their counts differ the friends
					// list is left unchanged.
					if( arrFaceIDs.length == arrCodes.length ) {
						ArrayList<MemoUserItem> newFriendsList = new ArrayList<MemoUserItem>();

						for( int j=0; j<arrFaceIDs.length; j++ ) {
							String theFaceID = arrFaceIDs[j];
							String theCode = arrCodes[j];
							int count = MyApplication.mFriends.size();
							for( int i=0; i<count; i++ ) {
								MemoUserItem fr = MyApplication.mFriends.get(i);
								// Each key claims at most one friend: the match is removed from
								// mFriends and the inner loop stops at once, so the removal cannot
								// upset the index. For example, keys "a,b" with only "b" matching
								// leave a one-friend list; unmatched friends are dropped.
								if( fr.XMatchWith(theFaceID) ) {
									MemoUserItem newFr = fr.copy();
									newFr.fbID_X = theFaceID;
									newFr.appID_X = theCode;
									newFriendsList.add(newFr);
									MyApplication.mFriends.remove(i);
									break;
								}
							}
						}

						// mFriends now points to a new list, while the old list object, which
						// holds only the unmatched friends, is no longer referenced from
						// MyApplication.
						MyApplication.mFriends = new ArrayList<MemoUserItem>(newFriendsList);
					}
				}
			}
		}

		// The user and friends are logged even when jData or its "Data" object is null.
		DumpUsers();

	}

	/**
	 * Logs the current user and each friend, numbered from 0, through DLog.MyLogERR; mMyUser must
	 * be non-null.
	 */
	private static void DumpUsers() {
		DLog.MyLogERR("dbg: ### ");

		String s = String.format( "\n\nUser:\n\n%s",
				MyApplication.mMyUser.toString()
		);
		DLog.MyLogERR("dbg: ### "+s);
		DLog.MyLogERR("dbg: ### \n" );

		int count = MyApplication.mFriends.size();
		for( int i=0; i<count; i++ ) {
			MemoUserItem friend = MyApplication.mFriends.get(i);
			s = String.format( "\n\nfriend(%d):\n\n%s.",
					i,
					friend.toString());
			DLog.MyLogERR("dbg: ### "+s);
		}
		DLog.MyLogERR("dbg: ### ");
	}

	/**
	 * Joins the elements' string forms with commas and no spaces, so ["a",1] gives "a,1". An error
	 * on any element resets the whole result to "".
	 */
	public static String ArrayToString(JSONArray arr) {
		String s = "";
		if( arr != null )
		{
			try {
				int count = arr.length();
				for( int i=0; i<count; i++ ) {
					String element = arr.getString(i);
					if( i == 0 ) {
						s = element;
					} else {
						s += "," + element;
					}
				}
			} catch (JSONException e) {
				s = "";
			}
		}

		return s;
	}

	/**
	 * Splits on commas into string elements. String.split drops trailing empty pieces, so "a,,b,"
	 * gives ["a","","b"], while "" gives [""]; null gives an empty array.
	 */
	public static JSONArray StringToArray(String s) {
		JSONArray arr = new JSONArray();
		if( s != null ) {
			String[] parts = s.split(",");
			for (String part : parts) {
				arr.put(part);
			}
		}

		return arr;
	}

	/**
	 * Picks one of six background colours by position; index must be from 0 to 5, since any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	public static int GetCatBackColor(int index) {
		int[] catColors = new int[] {
				0xFFFDE5DA,
				0xFFFEE0EB,
				0xFFF7EBFF,
				0xFFE4E9FC,
				0xFFE0F1E4,
				0xFFFCF6D7,
				};
		return catColors[index];
	}

	/**
	 * Parses each code as an int and joins the matching category names with commas. An unknown
	 * code contributes an empty name, so codes for an unknown and then a known category give
	 * ",Name".
	 */
	public static String GetCatNames(JSONArray typeCodes) {
		String names = "";
		if( typeCodes != null ) {
			int count = typeCodes.length();
			for( int i=0; i<count; i++ ) {
				try {
					int typeCode = Integer.valueOf( typeCodes.getString(i) );
					String catName = GetCatNameForID(typeCode);
					if( i == 0 ) {
						names = catName;
					} else {
						names += "," + catName;
					}
				} catch (JSONException e) {
				}
			}
		}
		return names;
	}

	/**
	 * Linear search of mArrCategories by integer "Code". Categories without a Code read as -1, so
	 * asking for -1 can match them; no match gives "".
	 */
	public static String GetCatNameForID(int typeID) {
		int count = MyApplication.mArrCategories.size();
		for( int i=0; i<count; i++ ) {
			JSONObject cat = MyApplication.mArrCategories.get(i);
			int catCode = Utils.GetIntFromDict(cat,"Code", -1);
			if( catCode == typeID ) {
				return Utils.GetStringFromDict(cat,"Name");
			}
		}
		return "";
	}

	/**
	 * Like GetCatNameForID, but returns the list position, and 0 when nothing matches, so an
	 * unknown code cannot be told apart from the first category.
	 */
	public static int GetCatIndexFromCode(int typeCode) {
		int count = MyApplication.mArrCategories.size();
		for( int i=0; i<count; i++ ) {
			JSONObject cat = MyApplication.mArrCategories.get(i);
			int catCode = Utils.GetIntFromDict(cat,"Code", -1);
			if( catCode == typeCode ) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Looks up a display name by plain fbID, first among friends and then the current user, giving
	 * "" when neither matches. Every friend needs a non-null fbID, and fbid must be non-null for
	 * the last check.
	 */
	public static String FaceID2Name(String fbid) {
		if( MyApplication.mFriends != null ) {
			int count = MyApplication.mFriends.size();
			for( int i=0; i<count; i++ ) {
				MemoUserItem fr = MyApplication.mFriends.get(i);
				if( fr.fbID.equalsIgnoreCase(fbid) ) {
					return fr.fbName;
				}
			}
		}
		if( fbid.equalsIgnoreCase(MyApplication.mMyUser.fbID) ) {
			return MyApplication.mMyUser.fbName;
		}
		return "";
	}

	/**
	 * Lookup from a place type name to a category name, created and filled on the first
	 * CatIdFromPlaceTypes call and null until then.
	 */
	private static HashMap<String,String> _catsByTypes = null;
	/**
	 * The category comes first in the arguments but is stored as the value, keyed by the type
	 * name. This must not run before CatIdFromPlaceTypes has created the map.
	 */
	public static void MyPut(String catName, String typeName) {
		_catsByTypes.put(typeName, catName);
	}
	/**
	 * Returns the Code string of the first active category that matches any of the place types,
	 * tried in array order, or null. For example, with ["point_of_interest","cafe"] the first type
	 * has no mapping, "cafe" maps to "eat", and the category named eat is returned if its Status
	 * is 1.
	 */
	public static String CatIdFromPlaceTypes(JSONArray typesArr) {
		if( _catsByTypes == null ) {
			_catsByTypes = new HashMap<String,String>();

			MyPut("see","amusement_park");
			MyPut("see","aquarium");
			MyPut("see","art_gallery");
			MyPut("eat","bakery");
			MyPut("eat","bar");
			MyPut("spoil","beauty_salon");
			MyPut("see","bowling_alley");
			MyPut("eat","cafe");
			MyPut("see","casino");
			MyPut("see","church");
			MyPut("feel","dentist");
			MyPut("feel","doctor");
			MyPut("fix","electrician");
			MyPut("eat","food");
			MyPut("spoil","hair_care");
			MyPut("fix","lawyer");
			MyPut("sleep","lodging");
			MyPut("see","movie_theater");
			MyPut("see","museum");
			MyPut("see","night_club");
			MyPut("see","park");
			MyPut("feel","physiotherapist");
			MyPut("fix","plumber");
			MyPut("eat","restaurant");
			MyPut("fix","roofing_contractor");
			MyPut("see","rv_park");
			MyPut("spoil","spa");
			MyPut("see","zoo");
		}

		// typesArr must be non-null; a JSONException on any element stops the whole search, which
		// then returns null.
		try {
			int typesCount = typesArr.length();
			for( int j=0; j<typesCount; j++ )
			{
				String typeName = typesArr.getString(j);
				// The exact name is looked up first and the lower-cased name second, so "Cafe"
				// still maps.
				String catName = _catsByTypes.get(typeName);
				if( catName == null ) {
					catName = _catsByTypes.get(typeName.toLowerCase());
				}
				if( catName != null ) {
					int count = MyApplication.mArrCategories.size();
					for( int i=0; i<count; i++ ) {
						JSONObject cat = MyApplication.mArrCategories.get(i);
						String name = Utils.GetStringFromDict(cat,"Name");
						// Only the first category with that name is checked: if its Status is not
						// 1, the search moves on to the next place type, not to other categories
						// with the same name.
						if( name.equalsIgnoreCase(catName) ) {
							int status = Utils.GetIntFromDict(cat,"Status",-1);
							if( status == 1 ) {
								return Utils.GetStringFromDict(cat,"Code");
							}
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
		}

		return null;
	}

	/**
	 * Percent-encodes some characters and copies the rest unchanged: '#' becomes %23, '+' becomes
	 * %2B, a space becomes %20; ',', 'P', 'p', 'X' and 'x' become %2C; ';', 'W' and 'w' become
	 * %3B. For example, "+1 555#" gives "%2B1%20555%23".
	 */
	private static String FormatNumberToCall(String phoneNumber) {
		String out = "";
        int numLength = phoneNumber.length();
        for (int i = 0; i < numLength; i++) {
            char ch = phoneNumber.charAt(i);
            switch (ch) {
                case '#':
                    out = out + "%23";
                    continue;
                case ',':
                case 'P':
                case 'p':
                	out = out + "%2C";
                	continue;

                case 'X':
                case 'x':
                	out = out + "%2C";
                	continue;

                case '+':
                	out = out + "%2B";
                	continue;

                case ';':
                case 'W':
                case 'w':
                	out = out + "%3B";
                	continue;

                case ' ':
                	out = out + "%20";
                	continue;

                default:
	            	out = out + phoneNumber.substring(i, i + 1);
	            	continue;
            }
        }
        return out;
	}
	/**
	 * Places the call directly with ACTION_CALL. On API 23 and later it only logs and returns when
	 * CALL_PHONE is not granted, because it never asks for the permission itself. A missing dialer
	 * activity is ignored.
	 */
	public static void MakeCall(Context ctx, String phoneNumber)
    {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    // Check whether the permission is granted
		    int checkPermission = ctx.checkSelfPermission(Manifest.permission.CALL_PHONE);
		    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
		    	DLog.MyLogERR("dbg: ### No permission to make call! ###");
		    	return;
		    }
		}

		try {
            Intent intent = new Intent(Intent.ACTION_CALL);
	        intent.setData(Uri.parse("tel:" + FormatNumberToCall(phoneNumber)));
	        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        ctx.startActivity(intent);
        } catch(ActivityNotFoundException ex) {
        }
    }

	/**
	 * Tries Chrome, then the stock browser package, then any app that handles the VIEW intent,
	 * stopping at the first one that starts; if all three fail, nothing happens.
	 */
	public static void OpenURL(Context ctx, String url) {
		if( OpenURLWithBrowser(ctx, url, "com.android.chrome") )
			return;
		if( OpenURLWithBrowser(ctx, url, "com.android.browser") )
			return;
		OpenURLWithBrowser(ctx, url, null);
	}
	/**
	 * Returns true only when startActivity did not throw; a package that is not installed throws
	 * ActivityNotFoundException, which is caught here so the caller can try the next browser.
	 */
	private static boolean OpenURLWithBrowser(Context ctx, String url, String browserPackage) {
		boolean browserOK = false;
		Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        if( browserPackage != null )
        	viewIntent.setPackage(browserPackage);

        viewIntent.setData(Uri.parse(url));
        try {
        	ctx.startActivity(viewIntent);
        	browserOK = true;
        } catch(Exception ex) {
        }
        return browserOK;
	}

	/**
	 * Callback for the asynchronous image paths: onSuccess receives the bitmap, which may be the
	 * decoded default resource, and onError a message.
	 */
	public interface ShowImageResultListener {
		public void onSuccess(Bitmap picture);
		public void onError(String message);
	}
	/**
	 * Resolves imageCode in one of three forms. "GooglePlaceID:<id>" is fetched asynchronously
	 * through Places, and "url:<url>" is fetched through Cloud. Anything else is decoded as Base64
	 * on the spot. A bitmap is returned on a cache hit or a successful decode, and without a view
	 * also the default image when there is nothing to decode. The asynchronous paths return null
	 * and deliver their result through the listener.
	 */
	private static Bitmap ShowOrGetImage(final Context ctx, final String imageCode, final RoundedImageView iv, String memoAndCreatorID, final int defaultResID, final ShowImageResultListener listener) {
		// A null view means the caller wants the bitmap itself, as GetBigImage does, rather than
		// having it shown.
		final boolean returnImagesOnly = (iv == null);

		if( imageCode!=null ) {
			String placeID = null;
			String urlImage = null;

			// With no explicit cache key, a place image is cached under its place id.
			if( memoAndCreatorID == null ) {
				if( imageCode.startsWith("GooglePlaceID:") )
					memoAndCreatorID = imageCode.substring("GooglePlaceID:".length());
			}

			if( memoAndCreatorID != null ) {
				// The "_big" suffix keeps bitmaps fetched without a view apart in the cache from
				// those shown in views, so "abc" becomes "abc_big".
				if( returnImagesOnly == true ) {
					memoAndCreatorID += "_big";
				}
				Bitmap bm = MyApplication.mGoogleImagesCache.get(memoAndCreatorID);
				if( bm != null ) {
					if( iv != null )
						Utils.SetRoundImage(ctx,iv,bm,defaultResID);
					return bm;
				}
			}
			// On a cache miss, the prefix picks the source, and the key passed on (with any "_big"
			// suffix) is where the fetched bitmap will be cached.
			if( imageCode.startsWith("GooglePlaceID:") ) {
				placeID = imageCode.substring("GooglePlaceID:".length());
				SetGoogleImage(ctx, iv, placeID, memoAndCreatorID, defaultResID, listener);
				return null;
			} else if( imageCode.startsWith("url:") ) {
				urlImage = imageCode.substring("url:".length());
				SetMemoServerImage(ctx, iv, urlImage, memoAndCreatorID, defaultResID, listener);
				return null;
			} else {
				// Any other text is treated as Base64 image data; decodeBase64ToImage caches the
				// bitmap under the key when decoding succeeds.
				Bitmap picture = decodeBase64ToImage(imageCode,memoAndCreatorID);
				if( picture != null ) {
					if( iv != null )
						SetRoundImage(ctx,iv,picture,defaultResID);
					return picture;
				}
			}
		}

		// When there is no code or the Base64 did not decode, a view gets the default resource as
		// its background, while a caller without a view gets that resource decoded as a bitmap.
		if( iv != null )
			iv.setBackgroundResource(defaultResID);
		else
			return BitmapFactory.decodeResource(ctx.getResources(), defaultResID);

		return null;
	}
	/**
	 * Display-only entry point: there is no listener and the result is ignored, but asynchronous
	 * results still reach iv and the cache.
	 */
	public static void ShowImage(Context ctx, String imageCode, RoundedImageView iv, String memoAndCreatorID, int defaultResID) {
		ShowOrGetImage(ctx, imageCode, iv, memoAndCreatorID, defaultResID, null);
	}
	/**
	 * Returns a bitmap at once on a cache hit, a Base64 decode or the fallback; for place and url
	 * codes it returns null, and the bitmap arrives later through listener.
	 */
	public static Bitmap GetBigImage(final Context ctx, String imageCode, String memoAndCreatorID, final int defaultResID, final ShowImageResultListener listener) {
		return ShowOrGetImage(ctx, imageCode, null, memoAndCreatorID, defaultResID, listener);
	}

	/**
	 * Chains two Places requests: fetchPlace asks only for photo metadata, then fetchPhoto loads
	 * the first photo limited to 500x300. The Task listeners are added without an executor, so
	 * they run on the main thread, where iv may be updated.
	 */
	private static void SetGoogleImage(final Context ctx, final RoundedImageView iv, String placeId, final String memoAndCreatorID, final int defaultResID, final ShowImageResultListener listener) {

		// Places must already have been initialized, or createClient fails.
		PlacesClient pClient = Places.createClient(ctx);

		List<Place.Field> placeFields = Arrays.asList( Place.Field.PHOTO_METADATAS );
		FetchPlaceRequest request = FetchPlaceRequest.builder(placeId,placeFields).build();
		pClient.fetchPlace(request).addOnSuccessListener(fetchPlaceResponse -> {
			final Place place = fetchPlaceResponse.getPlace();
			List<PhotoMetadata> photoMetadatas = place != null ? place.getPhotoMetadatas() : null;

			if( photoMetadatas != null && photoMetadatas.size() > 0 ) {

				// Only the first photo of the place is used.
				PhotoMetadata photoMetadata = photoMetadatas.get(0);
				// Get the attribution text.
				photoMetadata.getAttributions();

				// Create a FetchPhotoRequest.
				FetchPhotoRequest photoRequest = FetchPhotoRequest.builder(photoMetadata)
						.setMaxWidth(500) // Optional.
						.setMaxHeight(300) // Optional.
						.build();
				pClient.fetchPhoto(photoRequest).addOnSuccessListener(fetchPhotoResponse -> {
					Bitmap bitmap = fetchPhotoResponse.getBitmap();
					if( memoAndCreatorID != null ) {
						MyApplication.mGoogleImagesCache.put(memoAndCreatorID,bitmap);
					}
					if( iv != null )
						SetRoundImage(ctx,iv,bitmap,0);
					if( listener != null )
						listener.onSuccess(bitmap);
				}).addOnFailureListener((e) -> {
					// A failed photo fetch leaves iv as it was and only reports to listener; the
					// ApiException case and the other case differ only in the message prefix.
					DLog.MyLogD("dbg: ### Get photo ERROR ###");
					if (e instanceof ApiException) {
						ApiException apiException = (ApiException) e;
						apiException.getStatusCode();
						String errMsg = "Place not found: " + e.getMessage();
						DLog.MyLogERR(errMsg);

						if( listener != null ) {
							listener.onError(errMsg);
						}
					} else {
						String errMsg = "Place not read: " + e.getMessage();
						DLog.MyLogERR(errMsg);
						if (listener != null)
							listener.onError(errMsg);
					}
				});

			} else {
				// A place without photos falls back to the default resource, cached as though it
				// were the place photo so later lookups hit the cache; with defaultResID 0,
				// nothing happens and listener is never called.
				if( defaultResID != 0 ) {
					Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(),defaultResID);
					if( memoAndCreatorID != null ) {
						MyApplication.mGoogleImagesCache.put(memoAndCreatorID,bm);
					}
					if( iv != null )
						SetRoundImage(ctx, iv, bm, 0);
					if( listener != null )
						listener.onSuccess(bm);
				}
			}
		}).addOnFailureListener((e) -> {
			// The place could not be looked up: the view shows the default image.
			if( iv != null )
				SetRoundImage(ctx, iv, null, defaultResID);
			if( listener != null )
				listener.onError("Place not found: " + e.getMessage());
		});
	}

	/**
	 * Hands the download and display to Cloud.StartHttpSetMemoImage and, on success, caches the
	 * bitmap under memoAndCreatorID before passing it on to listener.
	 */
	public static void SetMemoServerImage(final Context ctx, final RoundedImageView iv, String urlImage, final String memoAndCreatorID, int defaultResID, final ShowImageResultListener listener) {
        Cloud.StartHttpSetMemoImage(ctx, iv, urlImage, memoAndCreatorID, new ShowImageResultListener() {
            @Override
            public void onSuccess(Bitmap picture) {
				MyApplication.mGoogleImagesCache.put(memoAndCreatorID,picture);
				if( listener != null )
					listener.onSuccess(picture);
            }

            @Override
            public void onError(String message) {
				if( listener != null )
					listener.onError(message);
            }
        });
	}

	/**
	 * Shows a cached profile image when one exists; otherwise it asks Cloud for "FacebookID:" +
	 * fbID and caches the result under fbID. With a null iv the cache is skipped and a download
	 * always starts.
	 */
	public static void SetFacebookImage(final Context ctx, final RoundedImageView iv, final String fbID) {
        Bitmap img = MyApplication.mFacebookImagesCache.get(fbID);
        if( img != null && iv != null ) {
        	Utils.SetRoundImage(ctx, iv, img, 0);
        } else {
            Cloud.StartHttpSetMemoImage(ctx, iv, "FacebookID:" + fbID, fbID, new ShowImageResultListener() {
                @Override
                public void onSuccess(Bitmap picture) {
                    MyApplication.mFacebookImagesCache.put(fbID, picture);
                }

                @Override
                public void onError(String message) {
                }
            });
        }
	}

	/**
	 * Base64.DEFAULT accepts line breaks. Invalid Base64 gives null, and valid Base64 that is not
	 * an image also gives null because decodeByteArray returns null; only real bitmaps are cached.
	 */
	public static Bitmap decodeBase64ToImage(String encodedImage, String memoAndCreatorID) {
		byte[] decodedBytes;
		try {
			decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null; // not Base64 text
		}
        if( decodedBytes != null ) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            if( bitmap != null ) {
                if( memoAndCreatorID != null ) {
                    MyApplication.mGoogleImagesCache.put(memoAndCreatorID,bitmap);
                }
            }
            return bitmap;
        }
		return null;
	}
	public static void removeImageFromCache(String memoAndCreatorID) {
		if( memoAndCreatorID != null ) {
			MyApplication.mGoogleImagesCache.remove(memoAndCreatorID);
		}
	}
	/**
	 * Compresses to JPEG at quality 70, so transparency is lost; Base64.DEFAULT wraps lines, and
	 * decodeBase64ToImage accepts that.
	 */
	public static String encodeBase64FromImage(Bitmap image) {
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOS);
		return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
	}
	/**
	 * Only the width triggers scaling. For example, 1000x600 with maxWidth 500 gives a ratio of
	 * 2.0 and a 500x300 bitmap, while 400x900 is returned as the same object.
	 */
	public static Bitmap imageWithScaledImage(Bitmap image, int maxWidth, int maxHeight) {
		int width = image.getWidth();
	    int height = image.getHeight();

	    if( width > maxWidth )
	    {
	    	// keep the aspect ratio when shrinking to maxWidth
	    	float maxRatio = width / (float)maxWidth;
	    	int newWidth = maxWidth;
	    	int newHeight = (int)(height / maxRatio);
	        return Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
	    } else {
	    	return image;
	    }
	}

	/**
	 * A bitmap clears the background (resource 0 means none) and becomes the image; a null bitmap
	 * clears the image and shows defaultResID as the background, so 0 leaves the view blank.
	 */
	public static void SetRoundImage(Context ctx, RoundedImageView iv, Bitmap bm, int defaultResID)
	{
		if( bm != null ) {
            iv.setBackgroundResource(0);
			iv.setImageBitmap(bm);
		} else {
            iv.setImageBitmap(null);
            iv.setBackgroundResource(defaultResID);
		}
	}
	/**
	 * Same rule as SetRoundImage, for a plain ImageView.
	 */
	public static void SetRectImage(ImageView iv, Bitmap bm, int defaultResID)
	{
		if( bm != null ) {
            iv.setBackgroundResource(0);
			iv.setImageBitmap(bm);
		} else {
            iv.setImageBitmap(null);
            iv.setBackgroundResource(defaultResID);
		}
	}

}
