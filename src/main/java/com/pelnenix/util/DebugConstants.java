/*
 * Holds on/off switches for logging and one log level, all read as plain fields by other code.
 * Interface fields are implicitly public static final, and each one here is set by calling a
 * static method, so none is a compile-time constant: callers read the value at run time, and the
 * blocks they guard stay in their compiled code. Every initializer runs once, in declaration
 * order, when the interface is first initialized. Apart from DEBUGGING, which is derived from
 * LOG_LEVEL, each flag is set on its own by an init method that returns false.
 */
package com.pelnenix.util;

import android.util.Log;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Useful constants for controlling whether or not different
 * bits of functionality write to the log.
 * Usage: Simply redefine the constant as true/false as needed and compile the code.
 */
public interface DebugConstants {

    /**
     * Evaluated once, at interface initialization. A true result from
     * ApplicationDelegate.isLogLevelDebug() gives Log.VERBOSE (2), anything else gives Log.ERROR
     * (6). Only these two levels can occur, and a later change in the delegate is not picked up.
     */
    int LOG_LEVEL = ApplicationDelegate.isLogLevelDebug() ? Log.VERBOSE : Log.ERROR;

    /**
     * True only for the VERBOSE case, because 2 <= Log.DEBUG (3) holds while 6 <= 3 does not. It
     * must stay below LOG_LEVEL: reading that field by simple name before its declaration is an
     * illegal forward reference.
     */
    boolean DEBUGGING = LOG_LEVEL <= Log.DEBUG;

    //global debug flag
    boolean DEBUG = initDEBUG();

    /**
     * ErrorTracker checks DEBUG before its CCLogger.log calls in initTracker and closeTracker, so
     * returning true here turns those lines on. Because the field is filled by a method call and
     * not a literal, the compiler neither inlines it into callers nor drops the code it guards.
     */
    static boolean initDEBUG() {
        return false;
    }

    //generic sync
    boolean DEBUG_SYNC = initDEBUG_SYNC();

    /**
     * Every init method follows the same rule. Its return value becomes the field just above it,
     * read once at initialization. To flip a flag, edit this body and rebuild; the field is final
     * and cannot be assigned at run time.
     */
    static boolean initDEBUG_SYNC() {
        return false;
    }

    //userSync update
    boolean DEBUG_USER_SYNC = initDEBUG_USER_SYNC();

    /**
     * DEBUG_USER_SYNC does not depend on DEBUG_SYNC or DEBUG_SYNC_OBJECT. Enabling one of these
     * sync flags leaves the others false.
     */
    static boolean initDEBUG_USER_SYNC() {
        return false;
    }

    //nav
    boolean DEBUG_NAVIGATOR = initDEBUG_NAVIGATOR();

    static boolean initDEBUG_NAVIGATOR() {
        return false;
    }

    //resources
    boolean DEBUG_RESOURCES = initDEBUG_RESOURCES();

    static boolean initDEBUG_RESOURCES() {
        return false;
    }

    //provider
    boolean DEBUG_PROVIDER = initDEBUG_PROVIDER();

    /**
     * None of these flags is tied to LOG_LEVEL or DEBUGGING. A debug log level from
     * ApplicationDelegate turns on none of them.
     */
    static boolean initDEBUG_PROVIDER() {
        return false;
    }

    //Banners
    boolean DEBUG_BANNERS = initDEBUG_BANNERS();

    static boolean initDEBUG_BANNERS() {
        return false;
    }

    //fragmentinflater
    boolean DEBUG_INFLATER = initDEBUG_INFLATER();

    static boolean initDEBUG_INFLATER() {
        return false;
    }

    //pagination
    boolean DEBUG_PAGINATION = initDEBUG_PAGINATION();

    /**
     * DEBUG_PAGINATION and DEBUG_PAGING are separate fields with separate init methods, so each
     * must be switched on by itself.
     */
    static boolean initDEBUG_PAGINATION() {
        return false;
    }

    //Dashboard related
    boolean DEBUG_DASHBOARD = initDEBUG_DASHBOARD();

    static boolean initDEBUG_DASHBOARD() {
        return false;
    }

    //Quick Compass
    boolean DEBUG_QUICK_COMPASS = initDEBUG_QUICK_COMPASS();

    static boolean initDEBUG_QUICK_COMPASS() {
        return false;
    }

    //launch area
    boolean DEBUG_LAUNCH_AREA = initDEBUG_LAUNCH_AREA();

    static boolean initDEBUG_LAUNCH_AREA() {
        return false;
    }

    //auth
    boolean DEBUG_AUTHENTICATION = initDEBUG_AUTHENTICATION();

    static boolean initDEBUG_AUTHENTICATION() {
        return false;
    }

    //attendees
    boolean DEBUG_ATTENDEE_LIST = initDEBUG_ATTENDEE_LIST();

    static boolean initDEBUG_ATTENDEE_LIST() {
        return false;
    }

    //contacts
    boolean DEBUG_CONTACT_LIST = initDEBUG_CONTACT_LIST();

    static boolean initDEBUG_CONTACT_LIST() {
        return false;
    }

    //contact export
    boolean DEBUG_CONTACTS_EXPORT = initDEBUG_CONTACTS_EXPORT();

    static boolean initDEBUG_CONTACTS_EXPORT() {
        return false;
    }

    //notifications
    boolean DEBUG_NOTIFICATION_LIST = initDEBUG_NOTIFICATION_LIST();

    static boolean initDEBUG_NOTIFICATION_LIST() {
        return false;
    }

    //Notes
    boolean DEBUG_NOTES = initDEBUG_NOTES();

    static boolean initDEBUG_NOTES() {
        return false;
    }

    //schedule
    boolean DEBUG_SCHEDULE = initDEBUG_SCHEDULE();

    static boolean initDEBUG_SCHEDULE() {
        return false;
    }

    //hub handler
    boolean DEBUG_HUB_HANDLER = initDEBUG_HUB_HANDLER();

    static boolean initDEBUG_HUB_HANDLER() {
        return false;
    }

    //http requests
    boolean DEBUG_HTTP_REQUESTS = initDEBUG_HTTP_REQUESTS();

    /**
     * DEBUG_HTTP_REQUESTS is independent of DEBUG_NETWORK below. Seeing both kinds of output needs
     * both methods changed.
     */
    static boolean initDEBUG_HTTP_REQUESTS() {
        return false;
    }

    //social
    boolean DEBUG_SOCIAL_SHARING = initDEBUG_SOCIAL_SHARING();

    static boolean initDEBUG_SOCIAL_SHARING() {
        return false;
    }

    //cclistfragment
    boolean DEBUG_LIST = initDEBUG_LIST();

    static boolean initDEBUG_LIST() {
        return false;
    }

    //paging
    boolean DEBUG_PAGING = initDEBUG_PAGING();

    static boolean initDEBUG_PAGING() {
        return false;
    }

    //QR scanner
    boolean DEBUG_QR_SCANNER = initDEBUG_QR_SCANNER();

    static boolean initDEBUG_QR_SCANNER() {
        return false;
    }

    //event downloader
    boolean DEBUG_EVENT_DOWNLOADER = initDEBUG_EVENT_DOWNLOADER();

    static boolean initDEBUG_EVENT_DOWNLOADER() {
        return false;
    }

    //file downloader
    boolean DEBUG_FILE_DOWNLOADER = initDEBUG_FILE_DOWNLOADER();

    /**
     * DEBUG_FILE_DOWNLOADER, DEBUG_EVENT_DOWNLOADER and DEBUG_DOWNLOADER are three independent
     * flags despite their similar names.
     */
    static boolean initDEBUG_FILE_DOWNLOADER() {
        return false;
    }

    //network
    boolean DEBUG_NETWORK = initDEBUG_NETWORK();

    static boolean initDEBUG_NETWORK() {
        return false;
    }

    //push
    boolean DEBUG_PUSH = initDEBUG_PUSH();

    static boolean initDEBUG_PUSH() {
        return false;
    }

    //sql
    boolean DEBUG_SQL = initDEBUG_SQL();

    static boolean initDEBUG_SQL() {
        return false;
    }

    //db preloading
    boolean DEBUG_DATABASE_LOADING = initDEBUG_DATABASE_LOADING();

    static boolean initDEBUG_DATABASE_LOADING() {
        return false;
    }

    //versioning
    boolean DEBUG_DATA_MIGRATION = initDEBUG_DATA_MIGRATION();

    static boolean initDEBUG_DATA_MIGRATION() {
        return false;
    }

    //metrics
    boolean DEBUG_METRICS = initDEBUG_METRICS();

    static boolean initDEBUG_METRICS() {
        return false;
    }

    //maps related
    boolean DEBUG_MAPS = initDEBUG_MAPS();

    static boolean initDEBUG_MAPS() {
        return false;
    }

    //my events
    boolean DEBUG_MY_EVENTS = initDEBUG_MY_EVENTS();

    static boolean initDEBUG_MY_EVENTS() {
        return false;
    }

    //sliding layout
    boolean DEBUG_SLIDING_LAYOUT = initDEBUG_SLIDING_LAYOUT();

    static boolean initDEBUG_SLIDING_LAYOUT() {
        return false;
    }

    //reminder service
    boolean DEBUG_REMINDERS = initDEBUG_REMINDERS();

    static boolean initDEBUG_REMINDERS() {
        return false;
    }

    //data deletion
    boolean DEBUG_LIST_ITEM_DELETION = initDEBUG_LIST_ITEM_DELETION();

    static boolean initDEBUG_LIST_ITEM_DELETION() {
        return false;
    }

    //Context link/cc-native functionality
    boolean DEBUG_MYACCOUNT_WEBVIEW = initDEBUG_MYACCOUNT_WEBVIEW();

    static boolean initDEBUG_MYACCOUNT_WEBVIEW() {
        return false;
    }

    //detail view
    boolean DEBUG_DETAIL = initDEBUG_DETAIL();

    static boolean initDEBUG_DETAIL() {
        return false;
    }

    //galleries
    boolean DEBUG_GALLERY = initDEBUG_GALLERY();

    static boolean initDEBUG_GALLERY() {
        return false;
    }

    //guides
    boolean DEBUG_EVENT_GUIDE = initDEBUG_EVENT_GUIDE();

    static boolean initDEBUG_EVENT_GUIDE() {
        return false;
    }

    //localized text downloader
    boolean DEBUG_DOWNLOADER = initDEBUG_DOWNLOADER();

    static boolean initDEBUG_DOWNLOADER() {
        return false;
    }

    //surveys
    boolean DEBUG_SURVEYS = initDEBUG_SURVEYS();

    static boolean initDEBUG_SURVEYS() {
        return false;
    }

    //access handler
    boolean DEBUG_ACCESS_HANDLER = initDEBUG_ACCESS_HANDLER();

    static boolean initDEBUG_ACCESS_HANDLER() {
        return false;
    }

    //external webview generic logging
    boolean DEBUG_EXTERNAL_WEBVIEW = initDEBUG_EXTERNAL_WEBVIEW();

    static boolean initDEBUG_EXTERNAL_WEBVIEW() {
        return false;
    }

    //JSON helper
    boolean DEBUG_JSON = initDEBUG_JSON();

    static boolean initDEBUG_JSON() {
        return false;
    }

    //model helper
    boolean DEBUG_MODEL = initDEBUG_MODEL();

    static boolean initDEBUG_MODEL() {
        return false;
    }

    //tiles related
    boolean DEBUG_MAP_TILES = initDEBUG_MAP_TILES();

    /**
     * DEBUG_MAP_TILES, DEBUG_MAP_VIEW and DEBUG_MAPS are set separately; turning on DEBUG_MAPS
     * does not cover the other two.
     */
    static boolean initDEBUG_MAP_TILES() {
        return false;
    }

    //map views
    boolean DEBUG_MAP_VIEW = initDEBUG_MAP_VIEW();

    static boolean initDEBUG_MAP_VIEW() {
        return false;
    }

    //all sync related processing
    boolean DEBUG_SYNC_OBJECT = initDEBUG_SYNC_OBJECT();

    static boolean initDEBUG_SYNC_OBJECT() {
        return false;
    }

    //event directory
    boolean DEBUG_EVENT_DIRECTORY = initDEBUG_EVENT_DIRECTORY();

    static boolean initDEBUG_EVENT_DIRECTORY() {
        return false;
    }

    //event extras
    boolean DEBUG_EVENT_EXTRAS = initDEBUG_EVENT_EXTRAS();

    static boolean initDEBUG_EVENT_EXTRAS() {
        return false;
    }

    //launch icons
    boolean DEBUG_LAUNCH_ICONS = initDEBUG_LAUNCH_ICONS();

    static boolean initDEBUG_LAUNCH_ICONS() {
        return false;
    }

    //cclistadapter cursor
    boolean DEBUG_CURSOR = initDEBUG_CURSOR();

    static boolean initDEBUG_CURSOR() {
        return false;
    }

    //dashboard controller
    boolean DEBUG_CONTROLLER = initDEBUG_CONTROLLER();

    static boolean initDEBUG_CONTROLLER() {
        return false;
    }

    //onetap
    boolean DEBUG_ONE_TAP = initDEBUG_ONE_TAP();

    static boolean initDEBUG_ONE_TAP() {
        return false;
    }

    //NFC
    boolean DEBUG_NFC = initDEBUG_NFC();

    static boolean initDEBUG_NFC() {
        return false;
    }

    //performance test
    boolean DEBUG_PERFORMANCE = initDEBUG_PERFORMANCE();

    static boolean initDEBUG_PERFORMANCE() {
        return false;
    }

    //bluetooth proximity check
    boolean DEBUG_BT_PROXIMITY = initDEBUG_BT_PROXIMITY();

    static boolean initDEBUG_BT_PROXIMITY() {
        return false;
    }

    //beacon triggers
    boolean DEBUG_BEACON_TRIGGERS = initDEBUG_BEACON_TRIGGERS();

    static boolean initDEBUG_BEACON_TRIGGERS() {
        return false;
    }

    //smart content
    boolean DEBUG_SMART_CONTENT = initDEBUG_SMART_CONTENT();

    static boolean initDEBUG_SMART_CONTENT() {
        return false;
    }

    //messaging
    boolean DEBUG_MESSAGING = initDEBUG_MESSAGING();

    static boolean initDEBUG_MESSAGING() {
        return false;
    }

    //messaging metrics
    boolean DEBUG_MESSAGING_METRICS = initDEBUG_MESSAGING_METRICS();

    /**
     * DEBUG_MESSAGING_METRICS is independent of both DEBUG_MESSAGING and DEBUG_METRICS.
     */
    static boolean initDEBUG_MESSAGING_METRICS() {
        return false;
    }

    //click processing
    boolean DEBUG_CLICK = initDEBUG_CLICK();

    static boolean initDEBUG_CLICK() {
        return false;
    }

    //image processing for remote assets
    boolean DEBUG_IMAGES = initDEBUG_IMAGES();

    static boolean initDEBUG_IMAGES() {
        return false;
    }

    //app splash download
    boolean DEBUG_APP_SPLASH = initDEBUG_APP_SPLASH();

    static boolean initDEBUG_APP_SPLASH() {
        return false;
    }

    //event splash
    boolean DEBUG_EVENT_SPLASH = initDEBUG_EVENT_SPLASH();

    static boolean initDEBUG_EVENT_SPLASH() {
        return false;
    }

    //scan uploader
    boolean DEBUG_SCANS_UPLOAD = initDEBUG_SCANS_UPLOAD();

    static boolean initDEBUG_SCANS_UPLOAD() {
        return false;
    }

    //event db migration
    boolean DEBUG_EVENT_DB_MIGRATION = initDEBUG_EVENT_DB_MIGRATION();

    static boolean initDEBUG_EVENT_DB_MIGRATION() {
        return false;
    }

    //rotation related processing
    boolean DEBUG_ROTATION = initDEBUG_ROTATION();

    static boolean initDEBUG_ROTATION() {
        return false;
    }

    //appointments
    boolean DEBUG_APPOINTMENTS = initDEBUG_APPOINTMENTS();

    static boolean initDEBUG_APPOINTMENTS() {
        return false;
    }

    //invitations
    boolean DEBUG_INVITATION_LIST = initDEBUG_INVITATION_LIST();

    static boolean initDEBUG_INVITATION_LIST() {
        return false;
    }

    //navigation timing
    boolean DEBUG_TIMING = initDEBUG_TIMING();

    /**
     * A new flag added after this one needs a uniquely named init method. Two static methods with
     * the same name and no parameters in one interface do not compile.
     */
    static boolean initDEBUG_TIMING() {
        return false;
    }
}
