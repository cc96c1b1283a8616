/*
 * Builds and runs a raw SQL search over the attendees table for inviting people. The text stored
 * by setQuery is escaped and placed in a LIKE filter on a computed sorted_name.
 * buildExclusionsQuery adds an oid NOT IN clause covering the oids from setExclusions plus the
 * current user's oid. loadDataForQuery fills both into the static SEARCH_CRITERIA template and
 * returns the resulting cursor, so setQuery and setExclusions must be called before the load to
 * take effect.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a list of attendees searched by name, leaving out excluded oids
 * and the current user.
 */
public class InvitationListModel extends AttendeeListModel {  
    private static final String TAG = InvitationListModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_INVITATION_LIST;
    
    /**
     * Format template with two %s slots, first the escaped search text and then the exclusion
     * clause; the LIKE wildcards are written as %% so String.format leaves a literal percent sign.
     * sorted_name prefers a non-empty display_name, else the trimmed first and last name, e.g.
     * display_name '' with first 'Ann' and last null gives 'Ann'.
     */
    private static final String SEARCH_CRITERIA;
    
    static{
        // Every column is followed by a comma, so the list runs straight into
        // visible_on_attendee_list with valid syntax.
        String columns = "";
        for (int i = 0; i < Attendee.COLUMNS.length; i++) {
            columns += Attendee.COLUMNS[i] + ",";
        }
        // The exclusion slot sits just before the visibility test because buildExclusionsQuery
        // returns either an empty string or a clause ending in 'AND ', so the WHERE stays valid in
        // both cases; visibility accepts '1', 't' or 'true' only.
        SEARCH_CRITERIA = "SELECT "
                + columns
                + "visible_on_attendee_list"
                + ", coalesce(nullif(display_name,''), "
 				+ "nullif(trim(ifnull(first_name,'') || ' ' || ifnull(last_name,'')),'')) " 
                + "AS sorted_name"
                + " FROM attendees"
                + " WHERE sorted_name LIKE '%%%s%%' AND "
                // Exclusions criteria for list to be built later
                + "%s" 
                + String.format("(%1$s = '1' OR %1$s = 't' OR %1$s = 'true')",
                        "visible_on_attendee_list") 
                + " ORDER BY sorted_name COLLATE NOCASE ASC";
    }

    private String search;
    private List<String> oids;

    @Override
    protected Cursor loadDataForQuery() {
        Cursor ret = null;
        try{
            // Escape single quotes so the search text stays inside the SQL literal
            String escapedSearch = search == null ? null : search.replace("'", "''");
            // With search "ann" and no exclusions, the WHERE reads sorted_name LIKE '%ann%' AND
            // followed directly by the visibility test.
            String query = String.format(SEARCH_CRITERIA, escapedSearch,
                    buildExclusionsQuery());
            ret = StorageManager.getInstance().getDatabaseQueryHelper()
                    .cursorForRawQuery(query, DBContext.DBContextType.EVENT);
        }catch(DatabaseException e){
            CCLogger.error(TAG, "loadDataForQuery",
                "Unable to load invitation list", e);
        }
        // Null when the query threw DatabaseException, since the error is only logged.
        return ret;
    }

    @Override
    public void setQuery(String query){
        search = query;
    }
    
    @Override
    public boolean isSearching(){
        // Always reports searching, whatever the stored query text is.
        return true;
    }
    
    @Override
    protected void initPositionTracker(Cursor cursor){
        // Modes 1 and 2 are switched to 3 before the base class builds its tracker; any other mode
        // passes through unchanged.
        if(searchMode == 1
        || searchMode == 2){
            searchMode = 3;
        }
        super.initPositionTracker(cursor);
    }
    
    public void setExclusions(List<String> oids){
       this.oids = oids;
    }
    
    @Override
    protected String getSectionHeaderForAttendee(Attendee attendee) {
        // Every attendee gets the same empty header.
        return "";
    }

    @Override
    protected String getOrderedDisplayNameAndSuffix(Attendee attendee) {
        // For example, display name 'Ann Lee' with suffix 'Jr.' yields 'Ann Lee, Jr.'; a null or
        // empty suffix leaves just the name.
        StringBuilder displayNameBuilder = new StringBuilder();
        displayNameBuilder.append(attendee.displayName());
        String suffix = attendee.getSuffix();
        if (!StringUtility.isNullOrEmpty(suffix)) {
            displayNameBuilder.append(", ");
            displayNameBuilder.append(suffix);
        }
        return displayNameBuilder.toString();
    }
    
    /*
     * Builds a string containing the SQL needed to exclude a specified 
     * list of oids.  The query returned contains a trailing 'AND '.
     */
    private String buildExclusionsQuery(){

        // A new list, so adding the user's oid never changes the list handed to setExclusions.
        List<String> oidsToExlude = new ArrayList<String>();
        if(oids != null){
            oidsToExlude.addAll(oids);
        }
        
        User user = User.getInstance();
        if(user != null){
            oidsToExlude.add(user.getOid());
        }
        
        StringBuilder query = new StringBuilder();
       
        // Each oid is single-quoted with inner quotes doubled, e.g. exclusions [a, b] plus user u
        // give oid NOT IN ('a','b','u') AND .
        for(int i = 0; i < oidsToExlude.size(); i++){
           if(i > 0){
               query.append(",");
           }
           // String.valueOf turns a null entry into the text null instead of throwing.
           String oid = String.valueOf(oidsToExlude.get(i));
           query.append("'" + oid.replace("'", "''") + "'");
        } 
        
        // With no oids and no user, the empty string keeps the template's WHERE valid.
        return oidsToExlude.size() > 0 ? "oid NOT IN (" + 
                query.toString() + ") AND " : "";
    }
}
