/*
 * Builds a combined list of activity rows for a slider from two database queries, with the "now"
 * rows ahead of the "upcoming" rows and each row tagged with a "header" value naming its group.
 * The model also holds an optional delegate that setLoading and setLoaded notify when a delayed
 * load starts and ends; with no delegate, setLoading does nothing and setLoaded only logs. Its
 * data, a JSONArray, survives parceling as a list of JSON strings written after the parent's
 * fields and read back in the same order.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SmartContentSliderModel extends EventCompassModel {
    private static final String TAG = SmartContentSliderModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    public SmartContentSliderModel(){
        super();
        oids = new ArrayList<String>();
    }

    public static final Parcelable.Creator<SmartContentSliderModel> CREATOR = new Parcelable.Creator<SmartContentSliderModel>(){
        @Override
        public SmartContentSliderModel createFromParcel(Parcel parcel) {
            return new SmartContentSliderModel(parcel);
        }

        @Override
        public SmartContentSliderModel[] newArray(int size) {
            return new SmartContentSliderModel[size];
        }
    };

    public SmartContentSliderModel(Parcel in){
        super();
        readFromParcel(in);
        // Assigned after readFromParcel, so a model rebuilt from a parcel always starts with an
        // empty oids list, whatever the parent read.
        oids = new ArrayList<String>();
    }

    /**
     * Held until clearDelayedLoadDelegate or a new setDelayedLoadDelegate call replaces it.
     */
    private ISmartContentSliderModelDelegate delegate;

    public void clearDelayedLoadDelegate() {
        if(DEBUG){
            CCLogger.log(TAG, "clearDelayedLoadDelegate", this + " clearing delegate " + delegate);
        }
        this.delegate = null;
    }

    public void setDelayedLoadDelegate(ISmartContentSliderModelDelegate delegate) {
        if(DEBUG){
            CCLogger.log(TAG, "setDelayedLoadDelegate", this + " setting delegate to " + delegate);
        }
        this.delegate = delegate;
    }

    /**
     * Notifies the delegate when a delayed load begins; with no delegate set it does nothing.
     */
    public void setLoading() {
        if(delegate != null)
            delegate.onStartLoad();
    }

    public void setLoaded() {
        if(delegate == null){
            if(DEBUG){
                CCLogger.log(TAG, "setLoaded", this + " unable to call delayed load delegate.");
            }            
        } else{
            if(DEBUG){
                CCLogger.log(TAG, "setLoaded", "Calling delayed load delegate.");
            }
            delegate.onDelayedLoad();
        }
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        // A fresh array is built and each parceled string is parsed back into a JSONObject. A
        // parse failure stops the loop, so objects already added stay and the rest are dropped.
        data = new JSONArray();
        List<String> strings = new ArrayList<String>();
        // Must follow super.readFromParcel, because writeToParcel writes this list after the
        // parent's fields.
        in.readStringList(strings);
        try{
            for(String str : strings){
                data.put(JSONObjectInstrumentation.init(str));
            }
        } catch(JSONException e){
            CCLogger.error(TAG, "Unable to read from parcel - " + e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        List<String> strings = new ArrayList<String>();
        try{
            if(getData() != null){
                // Each element is stored as its JSON text. A JSONException stops the loop, and the
                // strings gathered before it are still written below.
                for(int index = 0; index < data.length(); index++){
                    strings.add(data.get(index).toString());
                }
            }
        } catch(JSONException e){
            CCLogger.error(TAG, "Unable to write to parcel - " + e.getMessage());
        }
        // Always written, so readFromParcel finds its list even when there is no data.
        parcel.writeStringList(strings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected List<ContentValues> buildResults()
    {
        List<ContentValues> results = new ArrayList<ContentValues>();
        
        // Adding the "now" rows before the "upcoming" rows fixes their order in the returned list.
        String sql = buildWhatsHappeningNowQuery(true);
        List<ContentValues> resultsNow = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sql);
        setHeaders(resultsNow, "now");
        results.addAll(resultsNow);
        
        sql = buildWhatsUpcomingQuery();
        List<ContentValues> resultsUpcoming = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sql);
        setHeaders(resultsUpcoming, "upcoming");
        results.addAll(resultsUpcoming);
        
        return results;
    }
    
    /**
     * Changes the given ContentValues in place, putting the same header value on every row; an
     * empty list is left as is.
     */
    private void setHeaders(List<ContentValues> values, String headerName)
    {
    	Iterator<ContentValues> iterator = values.iterator();
    	
    	while(iterator.hasNext())
    	{
    		
    		ContentValues nextItem = iterator.next();
    		nextItem.put("header", headerName);
    	}
    }
    
    /**
     * Builds "What's Upcoming" SQL query.
     *
     * @return The SQL query.
     */
    private String buildWhatsUpcomingQuery()
    {
        // Selects activities whose oid appears in the bookmarks, schedule_items or reminders
        // tables for entity table "activities" and whose start is at or after getDateNow(),
        // ordered by start and then end. pk is returned as _id and activity_name as name. All
        // values are formatted straight into the SQL text.
        String result = String.format("SELECT pk AS _id, oid, location_name, activity_name AS name, " +
                        "activity_code, " +
                        "start_datetime, end_datetime, " +
                        "asset_path, asset_url " +
                        "FROM v_all_activities " +
                        "WHERE " +
                        "(oid IN (SELECT entity_record_oid FROM %s WHERE entity_table_name='%s') " +
                        "OR oid IN (SELECT entity_record_oid FROM %s WHERE entity_table_name='%s') " +
                        "OR oid IN (SELECT entity_record_oid FROM %s WHERE entity_table_name='%s')) " +
                        "AND start_datetime >= '%s' " +
                        "ORDER BY start_datetime, end_datetime",
                "bookmarks", "activities",
                "schedule_items", "activities",
                "reminders", "activities",
                getDateNow());
        return result;
    }
}
