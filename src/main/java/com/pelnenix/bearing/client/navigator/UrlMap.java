package com.pelnenix.bearing.client.navigator;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.DuplicateContactExportFragment;
import com.pelnenix.bearing.client.eventguide.controller.ActivityFeedFragment;
import com.pelnenix.bearing.client.eventguide.controller.AttendeeListFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventCompassFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.EventNotificationsFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventSplashController;
import com.pelnenix.bearing.client.eventguide.controller.FullTextSearchFragment;
import com.pelnenix.bearing.client.eventguide.controller.LaunchAreaFragment;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.controller.MyNotesFragment;
import com.pelnenix.bearing.client.eventguide.controller.RestrictedContentFragment;
import com.pelnenix.bearing.client.eventguide.controller.TabletSplashFragment;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDispatchHelper;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MultiLevelListFragment;
import com.pelnenix.bearing.client.eventguide.map.MapFragment;
import com.pelnenix.bearing.client.eventguide.messaging.InboxFragment;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingFragment;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.leadscanning.LeadsListFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * The nx:// URL table: the resource name of an nx URL (its authority, e.g. "detail" in
 * nx://detail?tableName=maps&oid=1) names either a controller, opened as an activity, or a
 * fragment, shown in the center of the current screen. A name is in at most one of the two tables.
 */
public class UrlMap {

    private static UrlMap instance;

    private final Map<String, Class<? extends Activity>> controllers = new HashMap<String, Class<? extends Activity>>();
    private final Map<String, Class<? extends Fragment>> fragments = new HashMap<String, Class<? extends Fragment>>();
    /** Arguments a fragment always gets for its name, besides those of the URL. */
    private final Map<String, Bundle> fixedArguments = new HashMap<String, Bundle>();

    private UrlMap() {
        controllers.put("splash", EventSplashController.class);
        controllers.put("eventDirectory", EventDirectoryController.class);
        controllers.put("eventGuide", EventGuideController.class);
        controllers.put("userEdit", MyAccountController.class);

        // "home" is the guide's home page; tablets and phones have their own (see fragmentForUrl).
        fragments.put("home", LaunchAreaFragment.class);
        fragments.put("fullTextSearch", FullTextSearchFragment.class);
        fragments.put("eventCompass", EventCompassFragment.class);
        // The event's Twitter posts: its social wall shows them.
        fragments.put("twitter", ActivityFeedFragment.class);
        fragments.put("attendees", AttendeeListFragment.class);
        fragments.put("detail", DetailFragment.class);
        // Shown instead of a detail the user's groups may not see (see FragmentFactory).
        fragments.put("restrictedContent", RestrictedContentFragment.class);
        // A level of a multi-level list, e.g. the sessions of a tag.
        fragments.put("multilevelList", MultiLevelListFragment.class);
        fragments.put("gallery", GalleryDispatchHelper.class);
        fragments.put("myBadge", MyBadgeDialogFragment.class);
        // A location's map: Navigator turns map detail URLs and locations on an IMAGE map into it.
        fragments.put("map", MapFragment.class);
        // The event's notifications with the user's reminders, and the user's notes.
        fragments.put("notifications", EventNotificationsFragment.class);
        fragments.put("notes", MyNotesFragment.class);
        // Lead scanning, for the event's lead gatherers.
        fragments.put("leadsList", LeadsListFragment.class);
        // The user's contacts; the export screen, opened from them with the chosen account; the
        // duplicates screen, opened from it when an export finds contacts exported before.
        fragments.put("contacts", ContactsFragment.class);
        fragments.put("contactsExport", ContactListExportFragment.class);
        fragments.put("duplicateContactExport", DuplicateContactExportFragment.class);
        // The user's conversations; with a channel, that conversation (see fragmentForUrl).
        fragments.put("inbox", InboxFragment.class);
        // "schedule" lists the event's sessions, "mySchedule" the user's: the same screen in its mode 1.
        fragments.put("schedule", ScheduleFragment.class);
        fragments.put("mySchedule", ScheduleFragment.class);
        Bundle mySchedule = new Bundle();
        mySchedule.putInt("mode", 1);
        fixedArguments.put("mySchedule", mySchedule);
    }

    public static synchronized UrlMap getInstance() {
        if (instance == null) {
            instance = new UrlMap();
        }
        return instance;
    }

    /**
     * The resource name of an nx URL, or null for anything else.
     */
    static String resourceName(String url) {
        if (url == null || !url.startsWith("nx")) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        String authority = uri.getAuthority();
        if (authority == null) {
            // e.g. "nx:home"
            String part = uri.getSchemeSpecificPart();
            if (part != null) {
                int end = part.indexOf('?');
                authority = end >= 0 ? part.substring(0, end) : part;
                while (authority.startsWith("/")) {
                    authority = authority.substring(1);
                }
            }
        }
        return authority == null || authority.length() == 0 ? null : authority;
    }

    public Class<? extends Activity> controllerForUrl(String url) {
        String name = resourceName(url);
        return name == null ? null : controllers.get(name);
    }

    public Class<? extends Fragment> fragmentForUrl(String url) {
        String name = resourceName(url);
        if (name == null) {
            return null;
        }
        if ("home".equals(name) && ApplicationDelegate.isTablet()) {
            return TabletSplashFragment.class;
        }
        Uri uri = Uri.parse(url.trim());
        if ("inbox".equals(name) && uri.isHierarchical() && uri.getQueryParameter("channel") != null) {
            return MessagingFragment.class;
        }
        return fragments.get(name);
    }

    /**
     * The arguments of the fragment the URL names: the given ones plus the fixed ones of its name.
     */
    public Bundle argumentsForUrl(String url, Bundle arguments) {
        Bundle fixed = fixedArguments.get(resourceName(url));
        if (fixed == null) {
            return arguments;
        }
        Bundle result = arguments != null ? arguments : new Bundle();
        result.putAll(fixed);
        return result;
    }

    public boolean isController(String url) {
        return controllerForUrl(url) != null;
    }

    public boolean isFragment(String url) {
        return fragmentForUrl(url) != null;
    }
}
