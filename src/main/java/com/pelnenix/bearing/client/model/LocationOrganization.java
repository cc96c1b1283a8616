/*
 * Models a row of the locations_organizations table, linking one location oid to one organization
 * oid. The two string columns are added after the base class's columns, and each accessor reads or
 * writes one of them through the SyncObject base. propertyNames and propertyType rebuild the same
 * map on each call, so they always agree with it.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName="locations_organizations")
public class LocationOrganization extends SyncObject
{
    public final static String  LOCATION_OID = "location_oid",
                                ORGANIZATION_OID = "organization_oid";

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes()
    {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();

        toReturn.put(LOCATION_OID, String.class);
        toReturn.put(ORGANIZATION_OID, String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        // Null for a column name that is declared neither here nor by the base class.
        return propertyNamesAndTypes().get(columnName);
    }
    
    public String getLocationOid(){ return this.getAsString(LOCATION_OID);}
    public void setLocationOid(String value){this.put(LOCATION_OID, value);}

    public String getOrganizationOid(){ return this.getAsString(ORGANIZATION_OID);}
    public void setOrganizationOid(String value){this.put(ORGANIZATION_OID, value);}
}
