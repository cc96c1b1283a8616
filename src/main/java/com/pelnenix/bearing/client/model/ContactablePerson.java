/*
 * Keyed model of a contactable person: each accessor reads or writes one named value through
 * storage inherited from SyncObject, and propertyNamesAndTypes declares those column names with
 * their types. jsonToContentValues flattens a server JSON object into ContentValues, lifting the
 * nested public_attributes and address objects into top-level columns. toJSON builds the nested
 * shape back and includes public attributes only for a public person. Static helpers choose
 * between a stored display name and one built from first and last names. Custom fields are kept as
 * one JSON string and parsed on each request.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ContactablePerson is the base model of a contactable person.
 * It can be represented by a JSON object of a certain format.
 *
 */
public abstract class ContactablePerson extends SyncObject implements IContact, IPhoneable, IAddress {

	/**
	 * Log tag passed to every CCLogger call in this class.
	 */
	private static final String TAG = ContactablePerson.class.getSimpleName();
        public ContactablePerson() {}
        
        /**
         * Restores state from the parcel through SyncObject.
         */
        public ContactablePerson(Parcel in) {
            super(in);
        }
	
	/**
	 * Returns the raw stored display_name; displayName() derives the name actually shown from this
	 * plus first and last names.
	 */
	@Deprecated
	public String getDisplayName() {
		return getAsString("display_name");
	}
	
	@Deprecated
	public void setDisplayName(String displayName) {
		this.put("display_name", displayName); 
	}

	/**
	 * Unboxes getIsPublic(), so a null is_public value throws NullPointerException here and in
	 * every caller, such as getProfileVisibility and toJSON.
	 */
	public boolean isPublic() {
		return this.getIsPublic();
	}

	public Boolean getIsPublic() {
		return this.getAsBoolean("is_public");
	}
	
	public void setIsPublic(Boolean isPublic) {
		this.put( "is_public", isPublic);
	}

	public String getFirstName() {
		return this.getAsString("first_name");
	}
	
	public void setFirstName(String firstName) {
		this.put( "first_name", firstName);
	}

	public String getLastName() {
		return this.getAsString("last_name");
	}
	
	public void setLastName(String lastName) {
		this.put( "last_name", lastName);
	}
	
	public String getSuffix() {
		return this.getAsString("suffix");
	}
	
	public void setSuffix(String suffix) {
		this.put( "suffix", suffix);
	}

	public String getJobTitle() {
		return this.getAsString("job_title");
	}
	
	public void setJobTitle(String title) {
		this.put("job_title", title);
	}

	/**
	 * When the android_attendee_directory feature is on, savePublicAttributesContentValues fills
	 * this column from the JSON key "email" rather than "display_email".
	 */
	public String getDisplayEmail() {
		return this.getAsString("display_email");
	}

	public void setDisplayEmail(String emailOne) {
		this.put("display_email", emailOne);
	}
	
    public String getAccountEmail() {
        return this.getAsString("account_email");
    }
	
    public void setAccountEmail(String accountEmail) {
        this.put("account_email", accountEmail);
    }
    
	public String getBio() {
		return this.getAsString("bio");
	}
	
	public void setBio(String bio) {
		this.put("bio", bio);
	}
	
	public String getCompassUrl() {
		return this.getAsString("compass_url");
	}
	
	public void setCompassUrl(String compassUrl) {
		this.put("compass_url", compassUrl);
	}
	
	public String getOrganizationName() {
		return this.getAsString("organization_name");
	}
	
	public void setOrganizationName(String organizationName) {
		this.put("organization_name", organizationName);
	}
	
	@Override
	public String getPhoneWork() {
		return this.getAsString("phone_work");
	}
	
	public void setPhoneWork(String phoneWork) {
		this.put("phone_work", phoneWork);
	}
	
	@Override
	public String getPhoneMobile() {
		return this.getAsString("phone_mobile");
	}
	
	public void setPhoneMobile(String phoneMobile) {
		this.put("phone_mobile", phoneMobile);
	}
	
	@Override
	public String getPhoneOther() {
		return this.getAsString("phone_other");
	}
	
	public void setPhoneOther(String phoneOther) {
		this.put("phone_other", phoneOther);
	}
	
	@Override
	public String getPhoneOtherType() {
		return this.getAsString("phone_other_type");
	}
	
	public void setPhoneOtherType(String phoneOtherType) {
		this.put("phone_other_type", phoneOtherType);
	}
	
	public String getAvatarUrl() {
		return this.getAsString("avatar_url");
	}
	
	public void setAvatarUrl(String avatarUrl) {
		this.put("avatar_url", avatarUrl);
	}
	
	@Override
	public String getAddress() {
		return this.getAsString("address");
	}
	
	public void setAddress(String streetOne) {
		this.put("address", streetOne);
	}
	
	@Override
	public String getAddress2() {
		return this.getAsString("address_2");
	}

	public void setAddress2(String streetTwo) {
		this.put("address_2", streetTwo);
	}
	
	@Override
	public String getCity() {
		return this.getAsString("city");
	}
	
	public void setCity(String city) {
		this.put("city", city);
	}
	
	@Override
	public String getState() {
		return this.getAsString("state");
	}
	
	public void setState(String state) {
		this.put("state", state);
	}
	
	@Override
	public String getCountry() {
		return this.getAsString("country");
	}
	
	public void setCountry(String country) {
		this.put("country", country);
	}
	
	@Override
	public String getZipcode() {
		return this.getAsString("zipcode");
	}
	
	public void setZipcode(String zipcode) {
		this.put("zipcode", zipcode);
	}
	
	public String getWebsite() {
		return this.getAsString("website");
	}
	
	public void setWebsite(String website) {
		this.put("website", website);
	}
	
	public String getWebsite2() {
		return this.getAsString("website_2");
	}
	
	public void setWebsite2(String website) {
		this.put("website_2", website);
	}
	
	public String getTwitterUrl() {
		return this.getAsString("twitter_url");
	}
	
	public void setTwitterUrl(String twitterName) {
		this.put("twitter_url", twitterName);
	}
	
	public String getFacebookUrl() {
		return this.getAsString("facebook_url");
	}
	
	public void setFacebookUrl(String facebookUrl) {
		this.put("facebook_url", facebookUrl);
	}
	
	public String getLinkedinUrl() {
		return this.getAsString("linkedin_url");
	}
	
	public void setLinkedinUrl(String linkedinUrl) {
		this.put("linkedin_url", linkedinUrl);
	}
	
	/**
	 * Holds a JSON string whose "sections" array contains objects with "name" and "fields";
	 * getCustomFieldFor parses it on demand.
	 */
	public String getCustomFields() {
		return this.getAsString("custom_fields");
	}
	
	public void setCustomFields(String customFields) {
		this.put("custom_fields", customFields);
	}
        
	public String getCustomFieldsSearchData() {
		return this.getAsString("custom_fields_search_data");
	}
	
	public void setCustomFieldsSearchData(String customFieldsSearchData) {
		this.put("custom_fields_search_data", customFieldsSearchData);
	}	
        
        public boolean isLinkedInConnection() {
            return this.getAsBoolean("is_linkedin_connection");
        }
        
        /**
         * Parses custom_fields on every call and scans the sections in order, returning the
         * "fields" array of the first section whose name equals the argument. It returns null when
         * there are no custom fields, no section matches, or parsing fails (the failure is
         * logged). A null name never matches, because equals is called on the section name.
         */
        public JSONArray getCustomFieldFor(String name) {
            
            JSONArray fields = null;
            
            String customFields = this.getCustomFields();
            
            if (customFields != null) {
                try {
                    // Builds the JSONObject through the New Relic instrumentation wrapper; it
                    // reads custom_fields a second time instead of using the local copy.
                    JSONObject fieldsObject = JSONObjectInstrumentation.init(this.getCustomFields());
                    // getJSONArray throws when "sections" is missing, so control jumps to the
                    // catch and fields stays null.
                    JSONArray sections = fieldsObject.getJSONArray("sections");

                    for (int i = 0; i < sections.length(); i++) {
                        JSONObject section = sections.getJSONObject(i);
                        
                        // A section without a "name" makes getString throw, which ends the whole
                        // search and not just that section; break keeps the first match.
                        if (section.getString("name").equals(name)) {
                            fields = section.getJSONArray("fields");
                            break;
                        }
                            
                    }
                    
                } catch (JSONException ex) {
                    CCLogger.error(TAG, "getCustomFieldFor", "error parsing JSON", ex);
                }
            }
            
            return fields;
            
        }
        
        /**
         * Copies each field's label and value into the map in array order. The try sits inside the
         * loop, so a malformed entry is logged and skipped while later entries are still added. A
         * repeated label overwrites the earlier value but keeps its first insertion position; for
         * example, Team=A then Team=B gives {Team=B}. A null array leaves the map unchanged.
         */
        public static void addCustomFieldsTo(LinkedHashMap<String, String> map, JSONArray jsonFields) {
            
            if (jsonFields != null) {
                for (int i = 0; i < jsonFields.length(); i++) {
                    try {
                        JSONObject field = jsonFields.getJSONObject(i);
                        String label = field.getString("label");
                        String value = field.getString("value");
                        
                        map.put(label, value);
                    } catch (JSONException ex) {
                        CCLogger.error(TAG, "addCustomFieldsTo", "error parsing JSON " + ex.getMessage());
                    }
                }
            }
            
        }
	
	/*
	 * Invalidates the cached avatar when the contact was updated after the asset file.
	 */
	public ILoadable getIcon() {
		String source        = getAvatarUrl();
		// Stays null when avatar_url is empty, so callers get null rather than a loadable.
		ListLoadable loadable = null;
		if (!TextUtils.isEmpty(source)) {
			loadable = new ListLoadable(source);
			// Checks only the cached asset file on disk; if no file exists yet, nothing is
			// invalidated.
			File assetFile = new File(loadable.getAssetPath());
			if (assetFile.exists()) {
				Date updatedAt = this.getUpdatedAt();
				// Compares epoch milliseconds: updatedAt 1000 against lastModified 900 invalidates
				// the cache, while a null updatedAt keeps it.
				if (updatedAt != null && (updatedAt.getTime() > assetFile.lastModified())) {
					loadable.invalidate();
				}
			}
		}
		return loadable;
	}

	@Override
	public ProfileVisibility getProfileVisibility() {
		return this.isPublic() ? ProfileVisibility.PUBLIC : ProfileVisibility.PRIVATE;
	}

	@Override
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		// Starts from the parent's map and appends this class's columns. LinkedHashMap keeps
		// insertion order, so these follow the inherited ones, and a key that already exists keeps
		// its position but takes the new type.
		LinkedHashMap<String, Class<? extends Object>> toReturn = (LinkedHashMap<String, Class<? extends Object>>) super.propertyNamesAndTypes();

		toReturn.put("display_name", String.class);
		toReturn.put("is_public", Boolean.class);
		toReturn.put("updated_at", Date.class);
		toReturn.put("updated_by", String.class);

		toReturn.put("first_name", String.class);
		toReturn.put("last_name", String.class);
                toReturn.put("suffix", String.class);
		toReturn.put("account_email", String.class);
		toReturn.put("display_email", String.class);
		toReturn.put("bio", String.class);
		toReturn.put("compass_url", String.class);
		toReturn.put("organization_name", String.class);
		toReturn.put("job_title", String.class);

		// phones
		toReturn.put("phone_work", String.class);
		toReturn.put("phone_mobile", String.class);
		toReturn.put("phone_other", String.class);
		toReturn.put("phone_other_type", String.class);
		
		toReturn.put("avatar_url", String.class);
		
		// address
		toReturn.put("address",     String.class);
		toReturn.put("address_2",   String.class);
		toReturn.put("city",        String.class);
		toReturn.put("state",       String.class);
		toReturn.put("country",     String.class);
		toReturn.put("zipcode",     String.class);
		
		// sites
		toReturn.put("website",		  String.class);
		toReturn.put("website_2",		  String.class);
		toReturn.put("twitter_url",   String.class);
		toReturn.put("facebook_url",  String.class);
		toReturn.put("linkedin_url",  String.class);
		
		toReturn.put("custom_fields", String.class);
                toReturn.put("custom_fields_search_data", String.class);

		return toReturn;
	}
	
	@Override
	public Set<String> propertyNames() {
		// Rebuilds the whole map on each call and returns its key view.
		return this.propertyNamesAndTypes().keySet();
	}
	
	@Override
	public Class<? extends Object> propertyType(String columnName) {
		// Returns null for a column name not declared in the map.
		return this.propertyNamesAndTypes().get(columnName);
	}
	
	/*
	 * Begin Display Name generation
	 */
	
	public static String generateDisplayName(String firstName, String lastName, String displayName) {
		return generateDisplayName(firstName, lastName, displayName, false);
	}
	
	/**
	 * false gives "First Last" and true gives "Last, First"; both keep a stored display name only
	 * when useDisplayName accepts it.
	 */
	public static String generateDisplayName(String firstName, String lastName, String displayName, boolean sortByLastName) {
		
		return !sortByLastName ?
				generateFirstLastDisplayName(firstName, lastName, displayName) :
				generateLastFirstDisplayName(firstName, lastName, displayName);
	}
	
	/**
	 * Example: "Ana", "Ruiz", "Ana Ruiz" gives "Ana Ruiz" built from the names; "Ana", "Ruiz",
	 * "Dr. Ana" keeps "Dr. Ana"; "Ana", null, "" falls back to "Ana".
	 */
	private static String generateFirstLastDisplayName(String firstName, String lastName, String displayName) {
		String firstLastName  = getFirstLastName(firstName, lastName);
		String displayNameOut = displayName;
		if (!useDisplayName(firstLastName, displayName)) {
			displayNameOut = (firstLastName != null) ? firstLastName : generateFallback(firstName, lastName);
		}
		return displayNameOut;
	}
	
	/**
	 * The test still compares against the first-last form, so a stored "Ana Ruiz" counts as
	 * generated and becomes "Ruiz, Ana", while a custom "Dr. Ana" is kept.
	 */
	private static String generateLastFirstDisplayName(String firstName, String lastName, String displayName) {
		String firstLastName  = getFirstLastName(firstName, lastName);
		String lastFirstName  = getLastFirstName(firstName, lastName);
		String displayNameOut = displayName;
		if (!useDisplayName(firstLastName, displayName)) {
			displayNameOut = (lastFirstName != null) ? lastFirstName : generateFallback(firstName, lastName);
		}
		return displayNameOut;
	}
	
	/**
	 * Concatenates the strings in first name, last name order.
	 * @returns First-name Last-name
	 */
	private static String getFirstLastName(String firstName, String lastName) {
		// Returns null unless both parts are non-empty, which sends callers to generateFallback.
		return (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) ? String.format("%s %s", firstName, lastName) : null;
	}
	
	/**
	 * Concatenates the strings in last name, first name order.
	 * @returns Last-name, First-name
	 */
	private static String getLastFirstName(String firstName, String lastName) {
		// Same rule as getFirstLastName: "Ana", "Ruiz" gives "Ruiz, Ana", and a missing part gives
		// null.
		return (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) ? String.format("%s, %s", lastName, firstName) : null;
	}
	
	/**
	 * Makes a decision as to whether to use the displayName value passed in.
	 * @param firstLastName
	 * @param displayName
	 * @return boolean
	 */
	protected static boolean useDisplayName(String firstLastName, String displayName) {
		// True only for a non-empty display name that differs from the full name or has no full
		// name to compare with. ("Ana Ruiz", "Ana Ruiz") gives false, (null, "Ace") gives true,
		// and (anything, "") gives false.
		return !TextUtils.isEmpty(displayName) && (TextUtils.isEmpty(firstLastName) || (!TextUtils.isEmpty(firstLastName) && !displayName.equals(firstLastName)));
	}
	
	/**
	 * Generates a fallback display name.
	 */
	private static String generateFallback(String firstName, String lastName) {
		// Prefers the first name, then the last name; both empty gives null, so the generated
		// display name can be null.
		return TextUtils.isEmpty(firstName) ? (!TextUtils.isEmpty(lastName) ? lastName : null) : firstName;
	}
	
	/*
	 * End Display Name generation
	 */
	
	public String displayName() {
		// Always uses first-last order, since the three-argument overload passes false.
		return generateDisplayName(getFirstName(), getLastName(), getDisplayName());
	}
	/**
	 * Joins the name and suffix with ", ": "Ana Ruiz" and "Jr." give "Ana Ruiz, Jr."; an empty
	 * name with suffix "Jr." gives ", Jr."; both empty give "".
	 */
	public String displayNameWithSuffix() {
		StringBuilder sb = new StringBuilder();
		String name = this.displayName();
		if (!TextUtils.isEmpty(name)) {
			sb.append(name);
		}
		name = this.getSuffix();
		if (!TextUtils.isEmpty(name)) {
                    sb.append(", ");
                    sb.append(name);
		}
		return sb.toString();
	}
        @Override
        public String toString() {
                StringBuilder returnString = new StringBuilder();
                returnString.append(" oid="+this.getOid());
                // Uses the raw stored display_name, not the derived displayName().
                returnString.append(" displayName="+this.getDisplayName());
                return returnString.toString();
        }

    /**
     * Builds the nested server shape that jsonToContentValues reads. org.json's put with a null
     * value removes the key, so unset fields are left out. A JSONException is logged, and the
     * object filled up to that point is returned.
     */
    public JSONObject toJSON() {
		JSONObject toReturn = new JSONObject();
		
		try {
			// The id is written under the key "pk", which jsonToContentValues reads back into the
			// "pk" column.
			toReturn.put("pk", getId());
			toReturn.put("oid", getOid());
			toReturn.put("display_name", getDisplayName());
			toReturn.put("is_public", getIsPublic());
			toReturn.put("updated_at", getUpdatedAt());
			toReturn.put("updated_by", getUpdatedBy());
                        
                        toReturn.put("is_linkedin_connection", this.isLinkedInConnection());
			
			// A private person is written without names, contact details or address;
			// public_attributes carries only the keys put below.
			if (this.isPublic()) {
				JSONObject publicAttributes = new JSONObject();
				
				publicAttributes.put("first_name", getFirstName());
				publicAttributes.put("last_name", getLastName());
                                publicAttributes.put("suffix", getSuffix());
				publicAttributes.put("account_email", getAccountEmail());
				publicAttributes.put("display_email", getDisplayEmail());
				publicAttributes.put("bio", getBio());
				publicAttributes.put("compass_url", getCompassUrl());
				publicAttributes.put("organization_name", getOrganizationName());
				publicAttributes.put("job_title", getJobTitle());

				// phones
				publicAttributes.put("phone_work", getPhoneWork());
				publicAttributes.put("phone_mobile", getPhoneMobile());
				publicAttributes.put("phone_other", getPhoneOther());
				publicAttributes.put("phone_other_type", getPhoneOtherType());
				
				publicAttributes.put("avatar_url", getAvatarUrl());
				
				// sites
				publicAttributes.put("website", getWebsite());
				
				// address
				JSONObject address = new JSONObject();
				address.put("address", getAddress());
				address.put("address_2", getAddress2());
				address.put("city", getCity());
				address.put("state", getState());
				address.put("country", getCountry());
				address.put("zipcode", getZipcode());
				
				publicAttributes.put("address", address);
				
				toReturn.put("public_attributes", publicAttributes);
			}
			
			
		} catch (JSONException je) {
			CCLogger.error(TAG, "toJSON", "Invalid JSON stored in database for contact. Exception occurred : ", je);
		}
		
		return toReturn;
	}
	
	/**
	 * isNull is true for a missing key and for JSON null, and both write an explicit null so the
	 * column is cleared instead of left out. Any other value is stored as optString's text, so a
	 * number 5 becomes "5".
	 */
	private static void setContentValueStringFromJson(ContentValues valuesToPopulate, JSONObject json, String attributeName) {
	  String jsonString = json.isNull(attributeName) ? null : json.optString(attributeName);
	  if (jsonString == null) {
	    valuesToPopulate.putNull(attributeName);
	  } else {
	    valuesToPopulate.put(attributeName, jsonString);
	  }
	}
	
	/**
	 * Reads the JSON key "email" but writes the display_email column.
	 */
	private static void setContentValuesForEmail(ContentValues valuesToPopulate, JSONObject json) {
	    String jsonString = json.isNull("email") ? null : json.optString("email");
	    if (jsonString == null) {
	      valuesToPopulate.putNull("display_email");
	    } else {
	      valuesToPopulate.put("display_email", jsonString);
	    }
	}

	/**
	 * Returns empty ContentValues for a null or JSONObject.NULL input. oid, display_name and
	 * updated_at are always written, as "" when absent, because optString defaults to "". pk and
	 * the two flags are written only when present. A JSONException from getBoolean is logged, and
	 * the columns filled before it are still returned.
	 */
	protected static ContentValues jsonToContentValues(JSONObject jsonObject) {
		ContentValues valuesToReturn = new ContentValues();
                
                if (jsonObject == null || JSONObject.NULL.equals(jsonObject)) {
                    return valuesToReturn;
                }
		try {
			// save the values

			if (jsonObject.has("pk")) {
				valuesToReturn.put("pk", jsonObject.optString("pk"));              
			}
			valuesToReturn.put("oid", jsonObject.optString("oid"));
			valuesToReturn.put("display_name", jsonObject.optString("display_name"));
			valuesToReturn.put("updated_at", jsonObject.optString("updated_at"));
			
                        if (jsonObject.has("is_public")) {
                            // getBoolean accepts true or false values and the strings "true" or
                            // "false"; anything else throws and skips every later step.
                            valuesToReturn.put("is_public", jsonObject.getBoolean("is_public"));
                        }
                        
                        if (jsonObject.has("is_linkedin_connection")) {
                            valuesToReturn.put("is_linkedin_connection", jsonObject.getBoolean("is_linkedin_connection"));

                        }
                        
			// The nested attributes are flattened into the same ContentValues as the top-level
			// columns.
			if (jsonObject.has("public_attributes")) {
				JSONObject pa = jsonObject.optJSONObject("public_attributes");
				
                savePublicAttributesContentValues(valuesToReturn, pa);
                        
            } // end public attributes check                

		} catch (JSONException je) {
			CCLogger.error(TAG, "jsonToContentValues", "failed to parse object from JSON." + je.getMessage());
		}
		
		return valuesToReturn;

	}
	
	/**
	 * Every listed column is written, as null when its key is missing, so applying the result
	 * clears stale values. The feature flag only chooses whether display_email comes from "email"
	 * or "display_email". Address columns are written only when an "address" key exists and are
	 * otherwise left out of the result.
	 */
	protected static void savePublicAttributesContentValues(ContentValues valuesToReturn, JSONObject pa) {
            setContentValueStringFromJson(valuesToReturn, pa, "first_name");
            setContentValueStringFromJson(valuesToReturn, pa, "last_name");
            setContentValueStringFromJson(valuesToReturn, pa, "suffix");
            if (ApplicationSettings.isFeatureEnabled("android_attendee_directory")) {
                setContentValuesForEmail(valuesToReturn, pa);
            } else {
                setContentValueStringFromJson(valuesToReturn, pa, "display_email");
            }
            setContentValueStringFromJson(valuesToReturn, pa, "compass_url");
            setContentValueStringFromJson(valuesToReturn, pa, "bio");

            setContentValueStringFromJson(valuesToReturn, pa, "job_title");
            setContentValueStringFromJson(valuesToReturn, pa, "organization_name");

            setContentValueStringFromJson(valuesToReturn, pa, "website");
            setContentValueStringFromJson(valuesToReturn, pa, "website_2");

            setContentValueStringFromJson(valuesToReturn, pa, "avatar_url");

            // phone
            setContentValueStringFromJson(valuesToReturn, pa, "phone_work");
            setContentValueStringFromJson(valuesToReturn, pa, "phone_mobile");
            setContentValueStringFromJson(valuesToReturn, pa, "phone_other");
            setContentValueStringFromJson(valuesToReturn, pa, "phone_other_type");

            // SNS
            setContentValueStringFromJson(valuesToReturn, pa, "twitter_url");
            setContentValueStringFromJson(valuesToReturn, pa, "linkedin_url");
            setContentValueStringFromJson(valuesToReturn, pa, "facebook_url");

            setContentValueStringFromJson(valuesToReturn, pa, "custom_fields");
            setContentValueStringFromJson(valuesToReturn, pa, "custom_fields_search_data");
            if (pa.has("address")) {
                JSONObject a = pa.optJSONObject("address");
                setContentValueStringFromJson(valuesToReturn, a, "address");
                setContentValueStringFromJson(valuesToReturn, a, "address_2");
                setContentValueStringFromJson(valuesToReturn, a, "city");
                setContentValueStringFromJson(valuesToReturn, a, "state");
                setContentValueStringFromJson(valuesToReturn, a, "country");
                setContentValueStringFromJson(valuesToReturn, a, "zipcode");

            }

	}
	
}
