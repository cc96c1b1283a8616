package com.pelnenix.bearing.client.eventguide.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

/**
 * Helper methods for working with subsessions, and any actions that
 * would apply to them.
 * 
 */
public abstract class SubsessionHelper {

	private static final String TAG = SubsessionHelper.class.getSimpleName();

	

	/**
	 * True only for an Activity with at least one subsession; any other SyncObject, including
	 * null, gives false.
	 */
	public static boolean hasSubsessions( SyncObject syncObject ) {
		if ( syncObject instanceof Activity ) {
			Activity activity = (Activity)syncObject;
			return ( !activity.getSubsessions().isEmpty() );
		}
		return false;
	}
	
	/**
	 * An Activity counts as a subsession when its parent oid is non-empty, so both null and ""
	 * mean top-level here.
	 */
	public static boolean isSubsession( SyncObject syncObject ) {
		if ( syncObject instanceof Activity ) {
			Activity activity = (Activity) syncObject;
			return ( !TextUtils.isEmpty( activity.getParentActivityOid() ) );
		}
		return false;
	}

	/**
	 * Show a dialog with options, applying the appropriate option selection to
	 * each runnable.
	 * 
	 * @param actionType one of the 4 subsession actions
	 * @param context the app context
	 * @param allListener the group option on click
	 * @param singleListener the single option on click
	 * @return true if the dialog was shown, meaning there was a selectable
	 *         option.
	 */
	public static boolean showSubsessionDialog( int actionType, Context context, final Runnable allListener, final Runnable singleListener ) {
		// Stays false when context is null, because the builder needs a Context.
		boolean dialogShown = false;
		if ( context != null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( context );
			final CharSequence[] items = getItems();
			if ( items != null ) {
				// getTitle returns null for an action outside 0..3, and the dialog then shows no
				// title text.
				builder.setTitle( getTitle( actionType ) );
				builder.setItems( items, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int item ) {
						// Positions follow the order in getItems: 0 runs the group action and 1
						// the single one. The runnable for the chosen option must be non-null.
						switch ( item ) {
							case 0:
								allListener.run();
								break;
							case 1:
								singleListener.run();
							default:
								break;
						}
					}
				} );
				builder.show();
				dialogShown = true;
			}
		}
		return dialogShown;
	}

	/**
	 * The string choices for the subsession dialog: full session or subsession only.
	 * 
	 * @return the dialog items
	 */
	static CharSequence[] getItems() {
		// Order matters. showSubsessionDialog maps index 0 to the full session and index 1 to the
		// subsession only.
		final CharSequence[] toReturn = {
				ApplicationDelegate.getContext().getString( R.string.full_session), ApplicationDelegate.getContext().getString( R.string.subsession_only)
		};
		return toReturn;
	}

	/**
	 * Returns the dialog title based on the subsession action being performed
	 * 
	 * @param val one of the subsession actions defined
	 * @return the title, or null for an unknown action
	 */
	static String getTitle( int val ) {
		String toReturn = null;
		// Action codes: 0 adds a bookmark, 1 adds to the schedule, 2 removes a bookmark, 3 removes
		// from the schedule.
		switch ( val ) {
			case 0:
				toReturn = ApplicationDelegate.getContext().getString( R.string.add_bookmark_subsession_title);
				break;
			case 1:
				toReturn = ApplicationDelegate.getContext().getString( R.string.add_schedule_subsession_title);
				break;
			case 2:
				toReturn = ApplicationDelegate.getContext().getString( R.string.remove_bookmark_subsession_title);
				break;
			case 3:
				toReturn = ApplicationDelegate.getContext().getString( R.string.remove_schedule_subsession_title);
			default:
				break;
		}
		return toReturn;
	}

	/*
	 * Bookmarks this model object's parent activity and all of its children.
	 * 
	 * @return the number of bookmarks created
	 */
	public static int bookmarkGroup( SyncObject modelObject ) {
		// Accepts the parent or any of its subsessions. Returns 0 when the object is not an
		// Activity or no parent is resolved. For example, if the parent is already bookmarked and
		// one of three children is too, the result is 2.
		Activity parent = getParent( modelObject );
		int toReturn = 0;

		if ( parent == null ) {
			return toReturn;
		}

		// The parent activity
		if ( bookmarkSingle( parent ) ) {
			toReturn++;
		}

		// The children
		toReturn += bookmarkChildren( parent );

		return toReturn;
	}

	/*
	 * Adds this model object's parent activity and all of its children
	 * to a user's schedule.
	 * 
	 * @return the number of activities added to a user's schedule
	 */
	public static int scheduleGroup( SyncObject modelObject ) {
		// Same shape as bookmarkGroup. Items already on the schedule are skipped and not counted.
		Activity parent = getParent( modelObject );
		int toReturn = 0;

		if ( parent == null ) {
			return toReturn;
		}

		// The parent activity
		if ( scheduleSingle( parent ) ) {
			toReturn++;
		}

		// The children
		toReturn += scheduleChildren( parent );

		return toReturn;
	}

	/**
	 * Iterates over each subsession and bookmarks it if it is not already
	 * bookmarked.
	 * 
	 * @param parent activity whose subsessions are being bookmarked
	 * @return the number of subsessions bookmarked.
	 */
	static int bookmarkChildren( Activity parent ) {
		List<Activity> subsessions = parent.getSubsessions();
		int toReturn = 0;
		for ( Activity subsession : subsessions ) {
			if ( bookmarkSingle( subsession ) ) {
				toReturn++;
			}
		}
		return toReturn;
	}

	public static int scheduleChildren( Activity parent ) {
		List<Activity> subsessions = parent.getSubsessions();
		int toReturn = 0;
		for ( Activity subsession : subsessions ) {
			if ( scheduleSingle( subsession ) ) {
				toReturn++;
			}
		}
		return toReturn;
	}

	public static int unScheduleGroup( SyncObject modelObject ) {
		int toReturn = 0;
		Activity parent = getParent( modelObject );
		if ( parent == null ) {
			return toReturn;
		}
		// The parent is removed before its children. Each count depends on what removeFromSchedule
		// reports.
		if ( MyScheduleHandler.removeFromSchedule( "activities", parent.getOid() ) ) {
			toReturn++;
		}

		toReturn += unScheduleChildren( parent );

		return toReturn;
	}

	/**
	 * Removes each subsession from the schedule
	 * 
	 * @param activity
	 *            the parent
	 * @return the number of subsessions removed
	 */
	public static int unScheduleChildren( Activity activity ) {
		int toReturn = 0;
		List<Activity> subSessions = activity.getSubsessions();
		for ( Activity subsession : subSessions ) {
			if ( MyScheduleHandler.removeFromSchedule( "activities", subsession.getOid() ) ) {
				toReturn++;
			}
		}
		return toReturn;
	}

	/**
	 * Removes a bookmark for the parent activity of this modelobject and all
	 * the children
	 * 
	 * @param modelObject
	 *            one of the subsessions or parent in a group of subsessions
	 * @return the number of bookmarks removed
	 */
	public static int unBookmarkGroup( SyncObject modelObject ) {
		Activity parent = getParent( modelObject );
		int toReturn = 0;

		if ( parent == null ) {
			return toReturn;
		}
		if ( unBookmarkSingle( parent ) ) {
			toReturn++;
		}
		toReturn += unBookmarkChildren( parent );

		return toReturn;
	}

	public static int unBookmarkChildren( Activity activity ) {
		int toReturn = 0;
		List<Activity> subSessions = activity.getSubsessions();
		for ( Activity subSession : subSessions ) {
			if ( unBookmarkSingle( subSession ) ) {
				toReturn++;
			}
		}
		return toReturn;
	}

	private static Activity getParent( SyncObject modelObject ) {
		Activity parent;
		if ( modelObject instanceof Activity ) {
			Activity activity = (Activity) modelObject;

			// A non-null parent oid, even an empty one, goes to the lookup. If the lookup returns
			// null, every group action does nothing and returns 0.
			if ( activity.getParentActivityOid() != null ) {
				parent = SyncObject.findFirstByOid( Activity.class, activity.getParentActivityOid() );
			}
			else {
				parent = activity;
			}
		}
		else {
			parent = null;
		}
		return parent;
	}

	/**
	 * Safely schedules a new activity
	 * 
	 * @param activity
	 * @return whether or not a schedule item was actually created.
	 */
	private static boolean scheduleSingle( Activity activity ) {
		boolean toReturn = false;
		// Adds only when no schedule item exists for this oid, so repeated group calls do not
		// duplicate entries. The result counts new additions only.
		if ( !ScheduleItem.isScheduleItem( activity.getOid() ) ) {
			MyScheduleHandler.addToSchedule( activity );
			toReturn = true;
		}
		return toReturn;
	}

	/**
	 * Creates a bookmark if one does not already exist (Bookmark.isBookmark...)
	 * 
	 * @param activity
	 * @return whether or not a bookmark was created
	 */
	private static boolean bookmarkSingle( Activity activity ) {
		boolean toReturn = false;
		// The metric is logged only for bookmarks newly created here, in the detail action
		// context.
		if ( !Bookmark.isBookmark( "activities", activity.getOid() ) ) {
			Bookmark.createBookmarkWithTableNameAndEntityOid( "activities", activity.getOid() ).save();
			BookmarkHelper.logMetric( true, TrackedParameterContext.ACTION_CONTEXT_DETAIL, "activities", activity.getOid() );
			toReturn = true;
		}
		return toReturn;
	}

	/**
	 * Deletes the bookmark
	 * 
	 * @param activity
	 * @return whether or not a bookmark was deleted
	 */
	private static boolean unBookmarkSingle( Activity activity ) {
		// Returns false when no bookmark exists, so group counts reflect actual deletions.
		Bookmark bookmark = Bookmark.findBookmarkWithTableNameAndEntityOid( "activities", activity.getOid() );
		boolean toReturn = false;
		if ( bookmark != null ) {
			bookmark.delete();
			toReturn = true;
		}
		return toReturn;
	}
}
