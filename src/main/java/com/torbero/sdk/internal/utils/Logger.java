/*
 * Sends leveled log messages, each with a category tag, to two outputs: Android logcat and an
 * SLF4J logger. Each tag's row in outputLevels holds a minimum level for each output, and a
 * message reaches an output only when its level is at or above that threshold. With the table as
 * written, nothing reaches logcat and only ERROR reaches SLF4J until setReleaseLevel or
 * setReleaseLevelToVerbose lowers a tag's thresholds. Logcat labels are SCREEN_TAG plus a category
 * name. SLF4J logger names are loggerData plus the same name. The thresholds and loggerData are
 * static and shared by every caller in the process.
 */
package com.torbero.sdk.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * <p>Provides logging to logcat and to the server logger.</p>
 * 
 */
public class Logger {
	
	/**
	 * Prefix for logcat labels; for example, TAG_DB gives the label "AC-Db".
	 */
	private static final String SCREEN_TAG = "AC-";
	
    // constants defining log levels
    public static final int VERBOSE	= 1;
	/**
	 * Levels rise with severity, and a message passes when its level is at least the threshold.
	 */
	public static final int DEBUG 	= 2;
    public static final int INFO 	= 3;
    public static final int WARNING = 4;
    public static final int ERROR 	= 5;
    /**
     * Used only as a threshold: it is above every message level, so a column set to NONE blocks
     * all five levels.
     */
    private static final int NONE 	= 6;

    // Our log tags
    //NOTE: keep in sync with code in getTag().
	public static final int TAG_GENERAL  = 0;
    /**
     * Tag values double as row indexes into outputLevels, so a tag outside 0..13 makes the level
     * checks throw ArrayIndexOutOfBoundsException.
     */
    public static final int TAG_PRINT    = 1;
	public static final int TAG_SYNC     = 2;
	public static final int TAG_DB       = 3;
	public static final int TAG_PAYMENT  = 4;
	public static final int TAG_UI       = 5;
	public static final int TAG_PMS      = 6;
	public static final int TAG_COMM     = 7;
	public static final int TAG_EVENTS   = 8;
	public static final int TAG_ORDER    = 9;
	public static final int TAG_FISCAL   = 10;
	public static final int TAG_SPLIT =    11;
	public static final int TAG_PULL =     12;
    public static final int TAG_SYNC_E =   12;
    
    //Returns the log label.
    //tagData: Logger.loggerData or SCREEN_TAG
    private static String getTag(String tagData, int tag) {
    	// Only 0..12 have names; any other value, such as 13, gets the suffix "?".
    	switch (tag) { //NOTE: keep in sync with Log tag constants above.
		case TAG_GENERAL:	return tagData + "General";
		case TAG_PRINT:		return tagData + "Print";
		case TAG_SYNC:		return tagData + "Sync";
		case TAG_DB:		return tagData + "Db";
		case TAG_PAYMENT:	return tagData + "Pay";
		case TAG_UI:		return tagData + "UI";
		case TAG_PMS:		return tagData + "Pms";
		case TAG_COMM:		return tagData + "Comm";
		case TAG_EVENTS:	return tagData + "Events";
		case TAG_ORDER:		return tagData + "Order";
		case TAG_FISCAL:	return tagData + "Fiscal";
		case TAG_SPLIT:		return tagData + "Split";
		case TAG_PULL:		return tagData + "Pull";
		default:			return tagData + "?";
		}
    }
    
    
    //Minimum log level per tag (row = tag).
    //Index 1 = screen (logcat) level, index 2 = debug server level, index 3 = server level.
	private static final int[][] outputLevels = {
    	/* TAG_GENERAL */  {VERBOSE, NONE    , NONE    , ERROR},
    	/* TAG_PRINT*/     {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_SYNC */     {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_DB */       {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_PAYMENT */  {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_UI */       {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_PMS */      {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_COMM */     {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_EVENTS */   {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_ORDER */    {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_FISCAL */   {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_SPLIT */    {VERBOSE, NONE    , NONE    , ERROR},
		/* TAG_PULL */     {VERBOSE, NONE    , NONE    , ERROR},
		                   {VERBOSE, NONE    , NONE    , ERROR},
    };

	/**
	 * Opens both the logcat and SLF4J outputs to every level for one tag; the change is
	 * process-wide because the table is static.
	 */
	public static void setReleaseLevelToVerbose(int tag) {
		outputLevels[tag][1] = VERBOSE;
		outputLevels[tag][3] = VERBOSE;
	}
	/**
	 * For example, setReleaseLevel(TAG_DB, WARNING) lets WARNING and ERROR for TAG_DB reach both
	 * outputs and drops INFO and below; passing NONE silences the tag on both.
	 */
	public static void setReleaseLevel(int tag, int level) {
		outputLevels[tag][1] = level;
		outputLevels[tag][3] = level;
	}
	public static void setDebugServerLevelToVerbose(int tag) {
		outputLevels[tag][2] = VERBOSE;
	}

    /**@param level 1..5*/
    public static boolean willLog(int tag, int level) {
		// True when at least one output would accept the message, so callers can test this before
		// building a costly message string.
		return willLogScreen(tag, level) || willLogServer(tag, level);
    }

    /**
     * Keeps the full merchant name, while loggerData holds a copy cut to 15 characters.
     */
    static protected String merchantName;

    @Deprecated
	public static void e(String message) {
		// Each tagless overload logs under TAG_GENERAL (0).
		Logger.e(0, message);
	}

    @Deprecated
	public static void ex(String message, Throwable t) {
		ex(0, message, t);
	}

    public static void e(int tag, String msg) {
	    if (msg == null) return;
	    // Each output is checked on its own, so a message can go to both outputs, one of them, or
	    // neither.
	    if (Logger.willLogScreen(tag, ERROR)) Log.e(getTag(SCREEN_TAG, tag), msg);
	    if (Logger.willLogServer(tag, ERROR)) LoggerFactory.getLogger(getTag(loggerData,tag)).error(msg);
    }

    public static void ex(int tag, String msg, Throwable e) {
        // Nothing is logged unless both the message and the throwable are present.
        if (msg == null || e == null) return;

        // For example, "Save failed" with IOException("disk full") gives "Save failed:
        // IOException: disk full"; when getMessage() is null the last part is left off.
        String message = msg + ": " + e.getClass().getSimpleName();
        if (e.getMessage() != null) message += ": " + e.getMessage();

        if (Logger.willLogScreen(tag, ERROR)) {
            Log.e(getTag(SCREEN_TAG, tag), message);
            // The stack trace goes to standard error only when logcat output is on; SLF4J gets the
            // throwable itself alongside the message.
            e.printStackTrace();
        }

        if (Logger.willLogServer(tag, ERROR)) LoggerFactory.getLogger(getTag(loggerData,tag)).error(message, e);
    }
    
    @Deprecated
    public static void w(String msg) {
        Logger.w(0, msg);
    }
	
    public static void w(int tag, String msg) {
		if (msg == null) return;
    	if (Logger.willLogScreen(tag, WARNING)) Log.w(getTag(SCREEN_TAG, tag), msg);
    	if (Logger.willLogServer(tag, WARNING)) LoggerFactory.getLogger(getTag(loggerData,tag)).warn(msg);
    }

    @Deprecated
	public static void i(String msg) {
        Logger.i(0, msg);
    }

    public static void i(int tag, String msg) {
        if (msg == null) return;
        if (Logger.willLogScreen(tag, INFO)) Log.i(getTag(SCREEN_TAG, tag), msg);
        if (Logger.willLogServer(tag, INFO)) LoggerFactory.getLogger(getTag(loggerData, tag)).info(msg);
    }

    @Deprecated
	public static void d(String msg) {
        Logger.d(0, msg);
    }
	
    public static void d(int tag, String msg) {
        if(msg == null) return;
    	if(Logger.willLogScreen(tag, DEBUG)) Log.d(getTag(SCREEN_TAG, tag), msg);
    	if(Logger.willLogServer(tag, DEBUG)) LoggerFactory.getLogger(getTag(loggerData, tag)).debug(msg);
    }

    @Deprecated
	public static void v(String msg) {
        v(0, msg);
    }
	
	public static void v(int tag, String msg) {
		if (msg == null) return;
    	if (Logger.willLogScreen(tag, VERBOSE)) Log.v(getTag(SCREEN_TAG, tag), msg);
    	// SLF4J has no verbose level, so VERBOSE messages are logged at trace.
    	if (Logger.willLogServer(tag, VERBOSE)) LoggerFactory.getLogger(getTag(loggerData, tag)).trace(msg);
    }
	
	private static boolean willLogScreen(int tag, int level) {
		// Reads column 1 of the tag's row; willLogServer reads column 3.
		return level >= outputLevels[tag][1];
	}
	private static boolean willLogServer(int tag, int level) {
		return level >= outputLevels[tag][3];
	}

    /////////////////////////////// Formatted Logger context data //////////////////////////////////////////////////////

    private static String loggerData = "-:";

    /**
     * Builds the prefix "app/merchant/device:". For example, ("Blue Harbor Bakery", "POS", "d1")
     * gives "POS/Blue Harbor Bak/d1:". A null mercName throws NullPointerException. Loggers are
     * looked up per message, so every later message uses the new prefix.
     */
    public static void setLoggerData(String mercName, String appName, String devId) {
        merchantName = mercName;
        loggerData = appName + "/" + mercName.substring(0, Math.min(mercName.length(), 15)) + "/" + devId + ":";
    }

	/************************ No-op methods *************************/

	public static void alert(Context context, CharSequence msg) {}

    public static void dumpBitmap(Context context, Bitmap bmp, String name) {}

    /**
     * Always returns null, so callers must handle a null bitmap.
     */
    public static Bitmap loadBitmap(Context context) {return null;}

    public static void logFile(File file) {}

    private static String LAST_PRINT_BITMAP_NAME = "last_print.png";

}
