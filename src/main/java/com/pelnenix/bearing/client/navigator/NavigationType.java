package com.pelnenix.bearing.client.navigator;

import android.net.Uri;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.util.StringUtility;

/**
 *
 * Enums that represent the type of navigation that should be
 * used / followed / etc when presented with a path or url.
 * Besides the pure factories for the destinations, some
 * helpers to determine if the url points to a certain
 * type of URL (PDF, NX, Click, etc). Simplifies some
 * of the logic in determining navigation protocol.
 *
 */
public enum NavigationType {

	// URL points to a controller opened as an activity
	ACTIVITY,

	// URL points to a fragment
	FRAGMENT,

	// URL points to a map detail page
	MAP_DETAIL,

	// URL points to a location on an image map
	IMAGE_MAP_DETAIL,

	// URL points directly to a web page outside of mobile guide
	WEB,

	// URL points directly to the telephone dialer
	TEL,

	// URL points directly to a PDF on the web
	PDF,

	// URL is mailto
	EMAIL,

	// URL is survey
	SURVEY,

	// URL is a click type url
	CLICK,

	// URL is invalid and unknown
	INVALID;


	/**
	 * Determines what type of navigation URL string requests.
	 * @param theUrlString URL to check type for
	 * @return navigation type for string
	 */
	public static NavigationType typeForUrl(String theUrlString) {
		// The check order decides overlaps: tel, then web with PDF before generic web, then nx.
		// Image map, map and survey detail urls are classified before UrlMap is consulted.
		NavigationType type = null;

		// A null url throws NullPointerException here, so callers must pass a non-null string.
		if (isDialer(theUrlString)){
			type = TEL;
		} else if (isWebUrl(theUrlString)) { // is the string a valid HTTP/HTTPS url
			if (isPDF(theUrlString)) { // but if the url is marked PDF
				type = PDF; // tip the hat to the fact that it is
			} else {
				type = WEB; // but otherwise the url is a general web link
			}
		} else { // otherwise, check for an NX url
			if (isNXUrl(theUrlString) ) {
				if(isImageMapDetailUrl(theUrlString)) {
					type = IMAGE_MAP_DETAIL;
				} else if(isMapDetailUrl(theUrlString)) {
					type = MAP_DETAIL;
				} else if(isSurveyUrl(theUrlString)) {
					type = SURVEY;
				} else if (UrlMap.getInstance().isController(theUrlString)) { // is it controller related?
					type = ACTIVITY;
				} else if (UrlMap.getInstance().isFragment(theUrlString)) { // is it fragment related?
					type = FRAGMENT;
				} else { // NX url not recognized
					type = INVALID;
				}
			} else if(isEmail(theUrlString)) {
				type = EMAIL;
			} else { // URL valid but not recognized
				type = INVALID;
			}
		}
		return type;
	}

	/**
	 *
	 * @param link - The nx://detail url to test for an image map detail.
	 * @return true if url is for a location that has an underlying map image, else false.
	 */
	private static boolean isImageMapDetailUrl(String link) {
		// Every call clears Navigator.location and sets it only on an image map match. Classifying
		// any other url drops a previously kept location.
		Navigator.location = null;
		if (link.startsWith("nx://detail")) {
			Uri url = Uri.parse(link);
			String tableName = url.getQueryParameter("tableName");
			String oid = url.getQueryParameter("oid");
			if (tableName != null && tableName.equals("locations")){
				Location location =Location.findFirstByOid(Location.class, oid);
				if (location != null) {
					Map map = Map.findFirstByOid(Map.class, location.getMapOid());
					// The map type is compared case-insensitively with the IMAGE enum name.
					if (map != null && Map.MapType.IMAGE.toString().equalsIgnoreCase(map.getMapType())){
						// keep the location on the Navigator so it need not be looked up again
						Navigator.location = location;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 *
	 * @param link The detail url to check for map detail.
	 * @return True if the url is set to render a map as its main content.
	 */
	private static boolean isMapDetailUrl(String link) {
		if (isNXUrl(link)) {
			if (link.startsWith("nx://detail")){
				Uri url = Uri.parse(link);
				String tableName = url.getQueryParameter("tableName");
				if (tableName != null && tableName.equals("maps")){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 *
	 * @param link The detail url to check for survey detail.
	 * @return True if the url is set to render a survey as its main content.
	 */
	private static boolean isSurveyUrl(String link) {
		if (isNXUrl(link)) {
			if (link.startsWith("nx://detail")){
				Uri url = Uri.parse(link);
				String tableName = url.getQueryParameter("tableName");
				if (tableName != null && tableName.equals("surveys")){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Url-based check to see if given string refers to PDF
	 * @param theUrlString url string to check
	 * @return is url PDF or not
	 */
	private static boolean isPDF(String theUrlString){
		// Matches "a/b.pdf" and "a/b.pdf?x=1" but not "a/b.PDF" or "a/b.pdf#p", because the check
		// is case-sensitive and only looks at the end or just before a query.
		return (isWebUrl(theUrlString) && (theUrlString.endsWith(".pdf") || theUrlString.contains(".pdf?")) );
	}

	/**
	 * Checks to see if url is a callable phone number
	 * @param theUrlString number to check
	 * @return is number maybe callable
	 */
	private static boolean isDialer(String theUrlString){
		return theUrlString.startsWith("tel:");
	}

	/**
	 * Helper wrapper for URLUtil's pattern matching
	 * used to check for various forms of HTTP(S), which
	 * is the protocol of the internet.
	 * @param theUrlString url string to check
	 * @return is url an HTTP pattern-matched URL
	 */
	private static boolean isWebUrl(String theUrlString){
		// Null or empty returns false before URLUtil is asked.
		return (!StringUtility.isNullOrEmpty(theUrlString) && (URLUtil.isHttpUrl(theUrlString) || URLUtil.isHttpsUrl(theUrlString)) );
	}

	/**
	 * URL-based check to see if given url points to email
	 * @param theUrlString string to check
	 * @return is string email
	 */
	private static boolean isEmail(String theUrlString){
		return theUrlString.startsWith("mailto:");
	}

	/**
	 * Matches URLs that begin with nx scheme for these protocols.
	 * @param theUrlString to check for NX url
	 * @return is url nx format
	 */
	public static boolean isNXUrl(String theUrlString){
		return theUrlString.matches("nx.*:.*");
	}

	/**
	 * Matches URLs that match the click url format
	 * @param theUrlString to check if click url
	 * @return is url a click
	 */
	public static boolean isClickUrl(String theUrlString){

		// The null check comes first, because isNXUrl would throw on null.
		return (!StringUtility.isNullOrEmpty(theUrlString) && isNXUrl(theUrlString) && (theUrlString.startsWith("nx://click")));
	}

	/**
	 * Given two URLs checks to see if their authorities match.
	 * @param firstUrl for which to check authority
	 * @param secondUrl to check authority against
	 * @return does first match second
	 */
	public static boolean isSameAuthorityUrl(String firstUrl, String secondUrl){
		boolean result = false;
		if( isNXUrl(firstUrl) ){
			Uri uriFirst = Uri.parse(firstUrl);
			if(uriFirst.getAuthority() != null) {
				result = uriFirst.getAuthority().equals((Uri.parse(secondUrl)).getAuthority());
			}
		}
		return result;
	}
}
