package com.pelnenix.bearing.client.navigator;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.util.CCLogger;

/**
 *
 * A factory helps instantiate fragments in response to URL commands.
 *
 *
 */
public abstract class FragmentFactory {

    // ******************************** MEMBERS AND TYPES ******************** //
    private static final String TAG = FragmentFactory.class.getSimpleName();

    // ******************************** STATIC METHODS ******************************************** //

    /**
     * Factory method that accepts a String url and returns a Fragment.
     *
     * @param urlString the url to create a fragment for
     * @param extras the arguments handed to the fragment
     * @return fragment, or null if none could be created
     */
    public static Fragment from(String urlString, Bundle extras) {
        /* If the current user may not view the requested entity because of group restrictions,
           the restricted content page is shown instead of the original URL.
        */
        urlString = checkRestrictedContent(urlString, extras);

        Exception instantiationException = null;
        Fragment theFragment = null;
        Class<? extends Fragment> fragmentClass = null;

        // The lookup uses the possibly remapped url, so a restricted entity gets the restricted
        // content fragment with the original extras.
        fragmentClass = UrlMap.getInstance().fragmentForUrl(urlString);

        if (fragmentClass != null) {
            try {
                // newInstance needs a public no-argument constructor. If it fails, the exception
                // is logged and null is returned instead of being thrown.
                theFragment = fragmentClass.newInstance();
                theFragment.setArguments(UrlMap.getInstance().argumentsForUrl(urlString, extras));
            } catch (InstantiationException e) {
                instantiationException = e;
                CCLogger.warn(TAG, "openUrl: encountered exception while instantiating fragment. " + instantiationException.getMessage());
            } catch (IllegalAccessException e) {
                instantiationException = e;
                CCLogger.warn(TAG, "openUrl: encountered exception while instantiating fragment. " + instantiationException.getMessage());
            }
        }


        return theFragment;
    }

    // ************************* PRIVATE METHODS ******************************** //

    /**
     * This method remaps the NavigationUrl being used to launch
     *   a specific page based on Group Admission Restrictions
     *   on the current page, and the logged in User.
     * @param inUrl - the url that will be used to launch the restricted content
     * @param inExtras - the extras describing the entity to show
     * @return outUrl - the NavigationUrl to use.
     */
    private static String checkRestrictedContent(String inUrl, Bundle inExtras){

        // The url comes back unchanged unless extras give both a tableName and an oid and the user
        // is not allowed to view that entity. Null extras never remap.
        String outUrl = inUrl;

        if(inExtras != null){
            String tableName = inExtras.getString("tableName");
            String oid = inExtras.getString("oid");
            // With no oid, a single location oid under "locationOids" is resolved to its
            // location's map oid. That map oid is then checked against the given tableName.
            if(oid == null){
                //Are we launching a location detail?
                String locationOid = inExtras.getString("locationOids");
                if(locationOid != null){
                    Location location = Location.findFirstByOid(Location.class, locationOid);
                    if(location != null){
                        oid = location.getMapOid();
                    } else {
                        oid = null;
                    }
                }
            }
            if( tableName != null &&
                    oid != null &&
                    !GroupRestriction.isUserAllowedToViewEntity(tableName, oid)){
                CCLogger.warn(TAG, "openFragmentOrActivity: ", "group restriction forbids this navigation. url=" + inUrl);
                outUrl = "nx://restrictedContent";
            }
        }

        return outUrl;
    }
}
