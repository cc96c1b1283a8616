/*
 * Reads and writes the rating for one entity, identified by a table name and an oid. A save
 * updates the existing Rating or creates one, stores it locally and then posts it.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.util.CCLogger;

public class RatingManager {

    String _tableName;
    String _oid;

    public RatingManager(String tableName, String oid) {
        _tableName = tableName;
        _oid = oid;
    }

    /**
     * A value of 0 is ignored. If save throws, the error is logged and postToHub still runs with
     * the updated value.
     */
    public void saveRating(int theRatingValue) {
        if (theRatingValue == 0) {
            return;
        }

        Rating theRating = fetchRatingForThis();

        if (theRating == null) {
            theRating = newRatingForThis();
        }

        theRating.setRating(theRatingValue);

        try {
            theRating.save();
        } catch (Exception e) {
            CCLogger.error("Note:toggleBookmark error " + e.getMessage());
            CCLogger.trace(e);
        }
        theRating.postToHub();
    }

    public boolean hasRating() {
        return fetchRatingForThis() != null;
    }

    public int getRating() {
        // Returns -1 when no rating exists. This does two lookups: one for hasRating and one for
        // the value.
        return hasRating() ? fetchRatingForThis().getRating() : -1;
    }

    protected Rating fetchRatingForThis() {
        return Rating.findRatingWithTableNameAndEntityOid(_tableName, _oid);
    }

    protected Rating newRatingForThis() {
        return Rating.createRatingWithTableNameAndEntityOid(_tableName, _oid);
    }
}
