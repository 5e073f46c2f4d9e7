/*
 * Sends log messages to Android logcat under one tag and to a colour-coded HTML file in the app's
 * save folder. Each level method passes a one-letter type through MyRealLog to MyRealLogExtended.
 * That method picks the logcat call and font colour, stamps the message with local time, and
 * appends one line to the file. When the file was last changed on a different day number, it is
 * deleted first, so it holds entries from one day only. MyCountLines counts newline bytes in any
 * file.
 */
package com.lansavex.android;

import android.annotation.TargetApi;
import android.icu.text.SimpleDateFormat;
import android.util.Log;

import com.lansavex.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class DLog {
	public static final String MEMO_LOG_TMP_FILENAME = "/memo_log_tmp.html"; 
	public static final String MEMO_LOG_SENT_FILENAME = "/memo_log.html";

	
	/**
	 * Counts '\n' bytes read in 1024-byte chunks. An empty file gives 0, and a non-empty file with
	 * no newline gives 1. A last line with no trailing newline is not counted when other newlines
	 * exist: "a\nb" gives 1.
	 */
	public static int MyCountLines(String filename) throws IOException {
	    InputStream is = new BufferedInputStream(new FileInputStream(filename));
	    try {
	        byte[] c = new byte[1024];
	        int count = 0;
	        int readChars = 0;
	        boolean empty = true;
	        while ((readChars = is.read(c)) != -1) {
	            empty = false;
	            for (int i = 0; i < readChars; ++i) {
	                if (c[i] == '\n') {
	                    ++count;
	                }
	            }
	        }
	        return (count == 0 && !empty) ? 1 : count;
	    } finally {
	        is.close();
	    }
	}

	public static void MyLogD(String aMessage) { // DEBUG
    	MyRealLog('d', aMessage);
    }

	public static void MyLogW(String aMessage) { // WARNING
    	MyRealLog('w', aMessage);
    }

	public static void MyLogI(String aMessage) { // INFO
    	MyRealLog('i', aMessage);
    }
    
	public static void MyLogERR(String aMessage) { // ERROR
    	MyRealLog('e', aMessage);
    }

	public static void MyLogV(String aMessage) { // VERBOSE
    	MyRealLog('v', aMessage);
    }

	/**
	 * Every level goes through this single point to MyRealLogExtended.
	 */
	private static void MyRealLog(char type, String message) {
		MyRealLogExtended(type, message);
	}

	/**
	 * write the log data into log file
	 */
	@TargetApi(24)
	private static void MyRealLogExtended(char log_type, String aStr) {
		// An unknown type matches no branch, so it skips logcat but is still written to the file
		// in black.
		String color = "000000";

		if (log_type=='d') {
			Log.d("MyMemo", aStr);
			color = "0000FF";
		}
		else if (log_type=='e') {
			Log.e("MyMemo", aStr);
			color = "FF0000";
		}
		else if (log_type=='i') {
			Log.i("MyMemo", aStr);
			color = "007f00";
		}
		else if (log_type=='w') {
			Log.w("MyMemo", aStr);
			color = "FFA500";
		}
		else if (log_type=='v') {
			Log.v("MyMemo", aStr);
			color = "000000";
		}

		Date currenttime = Calendar.getInstance().getTime();
		// This is the android.icu formatter, which needs API 24; that is why the method carries
		// @TargetApi(24).
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		aStr = sdf.format(currenttime) + ": " + aStr;
		String htmlLine = String.format("<font color = \"%s\">%s</font><BR>", color, aStr);
		String fileName = Utils.getSavePath().getAbsolutePath() + MEMO_LOG_TMP_FILENAME;
		File f = new File(fileName);
		// Day numbers come from integer division of epoch milliseconds by 86,400,000, so the day
		// changes at UTC midnight, not local midnight. For a missing file, lastModified is 0,
		// giving day 0, and delete simply returns false.
		long fileDay = f.lastModified() / (1000 * 60 * 60 * 24);
		long today = currenttime.getTime() / (1000 * 60 * 60 * 24);
		if (fileDay != today) { // start a fresh log file each day
			f.delete();
		}
		try {
			// Append mode, so each call adds one HTML line. Write errors are swallowed so logging
			// never throws, and the file is closed even if a write throws.
			FileWriter fw = new FileWriter(f, true);
			BufferedWriter bw = new BufferedWriter(fw);
			try {
				bw.append(htmlLine);
				bw.flush();
			} finally {
				bw.close();
			}
		} catch (IOException e1) {
		}
	} 
}
