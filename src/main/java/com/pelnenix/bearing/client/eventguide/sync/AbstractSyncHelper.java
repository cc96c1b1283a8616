package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * Base of the sync helpers: reads and stores the sync dates kept as event settings, and remembers
 * the server time ("Date" header) of the last response the helper received.
 */
public abstract class AbstractSyncHelper {

    private static final String TAG = AbstractSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private Date lastResponseDate;

    protected AbstractSyncHelper() {
    }

    /**
     * Stores the date as the event setting with the given name, in the REST URL format (UTC). A
     * null date stores nothing.
     */
    public static void persistSyncEventSetting(String settingName, Date date) {
        if (date == null) {
            CCLogger.warn(TAG, "persistSyncEventSetting", "no date to store for " + settingName);
            return;
        }
        String value = DateUtility.formatDatetimeForRESTURL(date);
        if (DEBUG) {
            CCLogger.log(TAG, "persistSyncEventSetting", settingName + " = " + value);
        }
        EventSetting.saveSettingValueForName(value, settingName);
    }

    /**
     * Reads the event setting with the given name as a date. Returns null when the setting is
     * missing, empty or not a date.
     */
    public Date fetchSyncEventSetting(String settingName) {
        String value = EventSetting.settingValueForName(settingName);
        Date date = StringUtility.isNullOrEmpty(value) ? null : DateUtility.stringToDate(value);
        if (DEBUG) {
            CCLogger.log(TAG, "fetchSyncEventSetting", settingName + " = " + value + " -> " + date);
        }
        return date;
    }

    /**
     * The server time of the last response that got past the error check, or null when no
     * response carried a date yet.
     */
    public Date getLastResponseDate() {
        return lastResponseDate;
    }

    protected void setLastResponseDate(Date lastResponseDate) {
        this.lastResponseDate = lastResponseDate;
    }
}
