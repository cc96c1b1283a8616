/*
 * Models a row of the locations table. A location is a place with a name, description, sponsor,
 * latitude and longitude, and a coordinates string. It also holds a postal address, phone numbers,
 * email addresses, websites and social links, and is tied to a map through map_oid. Every accessor
 * reads or writes one column key through the SyncObject base, and propertyNamesAndTypes declares
 * the column types the base works with. The address and phone accessors serve the IAddress and
 * IPhoneable interfaces. For a location placed on a map, it can query the v_map_locations view for
 * the entity records linked to that location on that map, returning them as raw ContentValues
 * rows.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.graphics.Rect;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName="locations")
public class Location extends SyncObject implements IAddress, IPhoneable {
    /**
     * Column keys. TWITTER_NAME holds the column name twitter_url, and the getTwitterUrl and
     * setTwitterUrl accessors use it.
     */
    public static final String  NAME = "name",
                                LOCATION_DESCRIPTION = "location_description",
                                MAIN_SPONSOR = "main_sponsor",
                                LATITUDE = "latitude",
                                LONGITUDE = "longitude",
                                ADDRESS = "address",
                                ADDRESS2 = "address_2",
                                CITY = "city",
                                STATE = "state",
                                COUNTRY = "country",
                                ZIPCODE =  "zipcode",
                                IS_PERSISTED = "is_persisted",
                                TWITTER_NAME = "twitter_url",
                                LINKED_IN_URL = "linkedin_url",
                                FACEBOOK_URL = "facebook_url",
                                WEBSITE = "website",
                                WEBSITE2 = "website_2",
                                COORDINATES = "coordinates",
    							MAP_OID = "map_oid";

    /**
     * Contact column keys, declared in propertyNamesAndTypes alongside the location columns.
     */
    public static final String  PHONE_WORK = "phone_work",
                                PHONE_MOBILE = "phone_mobile",
                                PHONE_OTHER = "phone_other",
                                PHONE_OTHER_TYPE = "phone_other_type",
                                EMAIL = "email",
                                EMAIL_2 = "email_2";

    protected Rect _bounds = null;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
    {
    	// Base columns come first, then these entries in insertion order. A key put twice would
    	// keep its first position but take the later type.
    	LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        
    	toReturn.put(MAP_OID, String.class);
        toReturn.put(NAME, String.class);
        toReturn.put(LOCATION_DESCRIPTION, String.class);
        toReturn.put(MAIN_SPONSOR,String.class);

        // Latitude and longitude are numeric, while coordinates is a separate text column. Each
        // has its own setter, so this class does not keep the two forms in step.
        toReturn.put(LATITUDE, Double.class);
        toReturn.put(LONGITUDE, Double.class);
        toReturn.put(COORDINATES, String.class);

        // IAddress
        toReturn.put(ADDRESS, String.class);
        toReturn.put(ADDRESS2, String.class);
        toReturn.put(CITY, String.class);
        toReturn.put(STATE, String.class);
        toReturn.put(COUNTRY, String.class);
        toReturn.put(ZIPCODE, String.class);
        
        // Boolean flag column stored with the rest of the record.
        toReturn.put(IS_PERSISTED, Boolean.class);

        toReturn.put(WEBSITE,String.class);
        toReturn.put(WEBSITE2, String.class);

        toReturn.put(PHONE_MOBILE, String.class);
        toReturn.put(PHONE_WORK, String.class);
        toReturn.put(PHONE_OTHER, String.class);
        toReturn.put(PHONE_OTHER_TYPE, String.class);

        toReturn.put(EMAIL, String.class);
        toReturn.put(EMAIL_2, String.class);

        toReturn.put(TWITTER_NAME, String.class);
        toReturn.put(LINKED_IN_URL, String.class);
        toReturn.put(FACEBOOK_URL, String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Key set of a freshly built map, in the same order as declared above.
        return propertyNamesAndTypes().keySet();
    }


    @Override
    public Class<?> propertyType(String columnName) {
        // Null for a column name that is declared neither here nor by the base class.
        return propertyNamesAndTypes().get(columnName);
    }
    
    public Boolean getIsPersisted(){return this.getAsBoolean(IS_PERSISTED);}
    public void setIsPersisted(Boolean isPersisted){this.put(IS_PERSISTED, isPersisted);}

    public String getMapOid(){return this.getAsString(MAP_OID);}
    public void setMapOid(String mapOid){this.put(MAP_OID, mapOid);}

    public String getName(){return this.getAsString(NAME);}
    public void setName(String name){this.put(NAME, name);}
    
    public String getLocationDescription(){return this.getAsString(LOCATION_DESCRIPTION);}
    public void setLocationDescription(String locationDescription){this.put(LOCATION_DESCRIPTION, locationDescription);}
    
    public String getMainSponsor(){return this.getAsString(MAIN_SPONSOR);}
    public void setMainSponsor(String mainSponsor){this.put(MAIN_SPONSOR, mainSponsor);}
    
    public Double getLatitude(){return this.getAsDouble(LATITUDE);}
    public void setLatitude(Double latitude){this.put(LATITUDE, latitude);}
    
    public Double getLongitude(){return this.getAsDouble(LONGITUDE);}
    public void setLongitude(Double longitude){this.put(LONGITUDE, longitude);}

    public String getCoordinates() { return this.getAsString(COORDINATES); }
    public void setCoordinates(String coordinateValue) { this.put(COORDINATES, coordinateValue); }
    
    // IAddress implementation
    @Override
    public String getAddress(){return this.getAsString(ADDRESS);}
    public void setAddress(String streetOne){this.put(ADDRESS, streetOne);}
    
    @Override
    public String getAddress2(){return this.getAsString(ADDRESS2);}
    public void setAddress2(String streetTwo){this.put(ADDRESS2, streetTwo);}
    
    @Override
    public String getCity(){return this.getAsString(CITY);}
    public void setCity(String city){this.put(CITY, city);}
    
    @Override
    public String getState(){return this.getAsString(STATE);}
    public void setState(String state){this.put(STATE, state);}

    @Override
    public String getCountry(){return this.getAsString(COUNTRY);}
    public void setCountry(String country){this.put(COUNTRY, country);}
    
    @Override
    public String getZipcode(){return this.getAsString(ZIPCODE);}
    public void setZipcode(String zipcode){this.put(ZIPCODE, zipcode);}

    // IPhoneable Phone accessors
    @Override
    public String getPhoneWork(){return this.getAsString(PHONE_WORK);}
    public void setPhoneWork(String phoneWork){this.put(PHONE_WORK,phoneWork);}

    @Override
    public String getPhoneMobile(){return this.getAsString(PHONE_MOBILE);}
    public void setPhoneMobile(String phoneMobile){this.put(PHONE_MOBILE, phoneMobile);}

    @Override
    public String getPhoneOther(){return this.getAsString(PHONE_OTHER);}
    public void setPhoneOther(String phoneOther){this.put(PHONE_OTHER, phoneOther);}

    @Override
    public String getPhoneOtherType(){return this.getAsString(PHONE_OTHER_TYPE);}
    public void setPhoneOtherType(String phoneOtherType){this.put(PHONE_OTHER_TYPE, phoneOtherType);}
	    
    public String getEmail(){return this.getAsString(EMAIL);}
    public void setEmail(String emailOne){this.put(EMAIL, emailOne);}

    public String getEmail2(){return this.getAsString(EMAIL_2);}
    public void setEmail2(String emailTwo){this.put(EMAIL_2, emailTwo);}

    public String getWebsite() { return this.getAsString(WEBSITE); }
    public void setWebsite(String website) { this.put(WEBSITE, website); }

    public String getWebsite2() { return this.getAsString(WEBSITE2); }
    public void setWebsite2(String website) { this.put(WEBSITE2, website); }

    public String getTwitterUrl() { return this.getAsString(TWITTER_NAME); }
    public void setTwitterUrl(String twitterName) { this.put(TWITTER_NAME, twitterName); }

    public String getFacebookUrl() { return this.getAsString(FACEBOOK_URL); }
    public void setFacebookUrl(String facebookUrl) { this.put(FACEBOOK_URL, facebookUrl); }

    public String getLinkedinUrl() { return this.getAsString(LINKED_IN_URL); }
    public void setLinkedinUrl(String linkedInUrl) { this.put(LINKED_IN_URL, linkedInUrl); }

    @Override
    public String toString() {
        StringBuilder returnString = new StringBuilder();

        // Prints only the oid and name; other columns are left out.
        returnString.append(" oid=").append(getOid());
        returnString.append(" name=").append(getName());

        return returnString.toString();
    }
    
    public String getChildRelatedRecordsQuery() {
    	// Selects from the v_map_locations view the rows whose location_oid and map_oid match this
    	// record. Each row gives the linked entity's table, record oid, name and start and end
    	// datetimes. Both values pass through DatabaseUtils.sqlEscapeString, which wraps them in
    	// single quotes and doubles any embedded quote, so abc becomes 'abc' and O'x becomes
    	// 'O''x'.
    	String query = 	
    		String.format("select oid, entity_table_name, entity_record_oid, entity_name, location_oid, map_oid, start_datetime, end_datetime from v_map_locations where location_oid = %s and map_oid = %s",
    				DatabaseUtils.sqlEscapeString(String.valueOf(this.getOid())), 
    				DatabaseUtils.sqlEscapeString(String.valueOf(this.getMapOid())));

    	return query;
    }
    
    public List<ContentValues> getChildRelatedRecords() {
		// Runs the query on the shared StorageManager query helper. Each ContentValues in the
		// result holds the selected columns of one row.
		return StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(getChildRelatedRecordsQuery());
    }
}
