package com.pelnenix.bearing.client.model.formatter;

import com.pelnenix.bearing.client.model.IAddress;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.StringUtility;

public class InformationFormatter {
    /**
     * Reads every field from address, so address itself must not be null.
     */
    public static String formatAddress(IAddress address) {
        return formatAddress(address.getAddress(), address.getAddress2(),
            address.getCity(), address.getState(), address.getZipcode(),
            address.getCountry());
    }

	/**
	 * Parses Person fields to create a subtitle string
	 *
	 * @param person Person containing title and organization name or oid
	 * @return returns the subtitle or an empty string if no fields exist.
	 */
	public static String formatSubtitle(Person person) {
		// Example: title "Director" with organization "Org" gives "Director, Org". With only one
		// of them, that one is returned alone; with neither, the result is "".
		StringBuilder subtitleBuilder = new StringBuilder();

		//Append title only if it exists
		String subtitleStr = person.getTitle();
		if (!StringUtility.isNullOrEmpty(subtitleStr)) {
			subtitleBuilder.append(subtitleStr);
		}

		String organizationName = person.getOrganizationName();
		// either we got the organization name directly, or we're going to
		// have to grab the real object from the table and get it
		if (StringUtility.isNullOrEmpty(organizationName)) {
			// The database lookup runs only when the name is empty. A missing oid or missing row
			// leaves the organization out.
			String organizationOid = person.getOrganizationOid();
			if (!StringUtility.isNullOrEmpty(organizationOid)) {
				Organization organization = SyncObject.findFirstByOid(
				    Organization.class, organizationOid);
				if (organization != null) {
					organizationName = organization.getOrganizationName();
				}
			}
		}

		//Append organization only if it exists
		if (!StringUtility.isNullOrEmpty(organizationName)) {

			// The separator is added only when a title precedes the organization.
			if (subtitleBuilder.length() > 0) {
				subtitleBuilder.append(", ");
			}

			subtitleBuilder.append(organizationName);
		}

		String subtitle = subtitleBuilder.toString();
		return subtitle;
	}


	/**
	 * Takes strings and formats an address based on which fields are non-empty
	 * @param address1 Address field 1
	 * @param address2 Address field 2
	 * @param city
	 * @param state
	 * @param zipcode
	 * @param country
	 * @return Formatted multi-line address
	 */
	private static String formatAddress(String address1, String address2, String city,
	                                  String state, String zipcode, String country) {

		// Example: "1 Main St", "", "Springfield", "IL", "62701", "USA" gives "1 Main
		// St\nSpringfield, IL 62701\nUSA". Empty and null fields count as absent.
		boolean address1Exists = !StringUtility.isNullOrEmpty(address1);
		boolean address2Exists = !StringUtility.isNullOrEmpty(address2);
		boolean cityExists = !StringUtility.isNullOrEmpty(city);
		boolean stateExists = !StringUtility.isNullOrEmpty(state);
		boolean zipcodeExists = !StringUtility.isNullOrEmpty(zipcode);
		boolean countryExists = !StringUtility.isNullOrEmpty(country);
		StringBuilder addressBuilder = new StringBuilder();

		// --- Build first 2 lines of address only from existing fields ---
		// address 1
		if (address1Exists) {
			addressBuilder.append(address1);
		}

		// address 2
		if (address2Exists) {
			if (address1Exists) {
				addressBuilder.append("\n");
			}

			addressBuilder.append(address2);
		}

		// --- Build 3rd line of address only from existing fields ---
		// Only if there's at least one address line and at least one other field is present
		if ((address1Exists || address2Exists) && (cityExists || stateExists || zipcodeExists || countryExists)) { addressBuilder.append("\n"); }

		// city
		if (cityExists) {
			addressBuilder.append(city);
		}

		// state
		if (stateExists) {
			if (cityExists) { addressBuilder.append(", "); }
			addressBuilder.append(state);
		}

		// zip
		if (zipcodeExists) {
			// The zip is preceded by a space only when a city or state precedes it.
			if (cityExists || stateExists) { addressBuilder.append(" "); }
			addressBuilder.append(zipcode);
		}

		// --- Build 4th line of address only from existing fields ---
		// country
		if (countryExists) {
			// The country gets its own line only if anything was written before it.
			if (address1Exists || address2Exists || cityExists || stateExists || zipcodeExists) addressBuilder.append("\n");
			addressBuilder.append(country);
		}

		return addressBuilder.toString();
	}
}
