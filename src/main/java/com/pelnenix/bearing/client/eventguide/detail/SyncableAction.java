package com.pelnenix.bearing.client.eventguide.detail;

/**
 * Represents things the user can do that should be synced to the server when
 * they do them.
 * 
 * 
 */
public enum SyncableAction {
	/**
	 * The flag says whether the action may be done without logging in. Only BOOKMARK and RATING
	 * set it.
	 */
	CHECK_IN( false ),
	BOOKMARK( true ),
	RATING( true ),
	SCHEDULE( false ),
	PHOTO( false ),
	SHARE_CONTACT( false ),
	EXPORT(false),
	NOTE(false),
	ONE_TAP(false),
	SEND_MESSAGE(false),
	LIKE(false),
	ACTIVITY_FEED(false);

	private final boolean loginOptional;

	private SyncableAction( boolean loginOptional ) {
		this.loginOptional = loginOptional;
	}
	
	public String getSyncKey() {
		// Only BOOKMARK, RATING and SCHEDULE have a sync key. Every other action returns null.
		String toReturn = null;
		switch ( this ) {
			case BOOKMARK:
				toReturn = "loginToSyncBookmarks";
				break;
			case RATING:
				toReturn = "loginToSyncRatings";
				break;
			case SCHEDULE:
				toReturn = "loginToSyncSchedule";
				break;
			default:
				break;
		}
		return toReturn;
	}
}
