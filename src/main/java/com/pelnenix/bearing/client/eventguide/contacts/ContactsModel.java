package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * List of contacts
 */
public class ContactsModel extends Model<List<IContactItem>> implements Parcelable
{
    private static final String TAG                = ContactsModel.class.getSimpleName();
    public static final boolean DEBUG              = DebugConstants.DEBUG_CONTACT_LIST;

    private boolean loadPendingContacts = false;
    private boolean loadConfirmedContacts = false;

    private String search;
    private String[] whereArgs;
    /** The oids of the contacts listed, or null for all of them. */
    private List<String> oids;

    private ContactSharingHandler handler = new ContactSharingHandler();

    private final List<IContactItem> data = new ArrayList<IContactItem>();

    private static final List<String> SEARCH_FIELDS = new ArrayList<String>();


    private static final String  PENDING_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ",
                                                                               "status",
                                                                               Contact.Status.pending);

    /**
     * In SQL, "!=" against NULL is not true, so rows with no status need the explicit IS NULL
     * branch to be included.
     */
    private static final String ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE = String.format(" (%s != '%s' AND %s != '%s')  OR  %s IS NULL ",
                                                                                            "status",
                                                                                            Contact.Status.pending,
                                                                                            "status",
                                                                                            Contact.Status.ignored,
                                                                                            "status");

    /**
     * Parenthesised as a whole so getQRScannedContacts can append " and (...)" without changing
     * precedence.
     */
    private static final String SCANNED_CONTACTS_WHERE_CLAUSE = String.format("( %s ) AND  ( %s  = '%s' ) ",
                                                                              ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE,
                                                                              "source",
                                                                              "scan");

    private static final String ONLY_SCANNED_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ",
                                                                                   "source",
                                                                                   "scan");

    /**
     * Not parenthesised. It is only used on its own as a full WHERE clause.
     */
    private static final String CONFIRMED_CONTACTS_WHERE_CLAUSE = String.format(" %s OR %s == '%s' ",
                                                                                ONLY_SCANNED_CONTACTS_WHERE_CLAUSE,
                                                                                "status",
                                                                                Contact.Status.accepted);

    /**
     * AND binds tighter than OR, so this reads: status = accepted, OR (status IS NULL and
     * shared_or_received IS NOT NULL). Callers wrap it in parentheses before adding a search
     * filter.
     */
    private static final String ACCEPTED_CONTACTS_WHERE_CLAUSE = String.format(" %s = '%s' OR  %s IS NULL and  %s IS NOT NULL",
                                                                               "status",
                                                                               Contact.Status.accepted,
                                                                               "status",
                                                                               "shared_or_received");

    /**
     * Falls back to first_name only when last_name is NULL. For example, last_name NULL and
     * first_name "ana" sorts as "ANA". An empty last_name is not NULL and sorts first.
     */
    private static final String CONTACTS_ORDER_BY_CLAUSE = String.format("UPPER(COALESCE(%s, %s)) ASC", "last_name", "first_name");

    private static final String SECTION_HEADERS_SELECT_CLAUSE = String.format("select SUBSTR(UPPER(COALESCE(%s, %s)), 1, 1) as %s, COUNT(*) as %s FROM %s ",
                                                                              "last_name", "first_name", "name_index", "name_index_count", "contacts");

    public ContactsModel()
    {
    }

    public ContactsModel(Parcel parcel)
    {
        // The data list is already created here, because field initializers run before the
        // constructor body.
        readFromParcel(parcel);
    }

    /**
     * Runs once when the class loads. The feature flag is read only then, so enabling it later
     * does not add the custom field until the process restarts.
     */
    static
    {
        SEARCH_FIELDS.add("first_name");
        SEARCH_FIELDS.add("last_name");
        SEARCH_FIELDS.add("suffix");
        SEARCH_FIELDS.add("job_title");
        SEARCH_FIELDS.add("organization_name");
        SEARCH_FIELDS.add("city");
        SEARCH_FIELDS.add("state");

        if (ApplicationSettings.isFeatureEnabled("custom_attendee_fields"))
        {
            SEARCH_FIELDS.add("custom_fields_search_data");
        }
    }

    public void setQuery(String search)
    {
        this.search = search;
    }

    public String getQuery()
    {
        return search;
    }

    public void setOids(List<String> oids)
    {
        this.oids = oids;
    }

    public void setLoadPendingContacts(boolean loadPendingContacts)
    {
        this.loadPendingContacts = loadPendingContacts;
    }

    public void setLoadConfirmedContacts(boolean loadConfirmedContacts)
    {
        this.loadConfirmedContacts = loadConfirmedContacts;
    }

    public boolean isLoadingPendingContacts()
    {
        return loadPendingContacts;
    }

    private List<Contact> getContacts(String search)
    {
        StringBuilder criteriaBuilder = new StringBuilder();

        criteriaBuilder.append("( ");

        if (loadPendingContacts)
        {
            // Load pending contacts only.
            criteriaBuilder.append(PENDING_CONTACTS_WHERE_CLAUSE);
        }
        else if (loadConfirmedContacts)
        {
            // Load accepted contacts.
            criteriaBuilder.append(ACCEPTED_CONTACTS_WHERE_CLAUSE);
        }
        else
        {
            criteriaBuilder.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
        }

        criteriaBuilder.append(") ");

        // Reset before building the search clause, because getContactSearchWhereClause fills this
        // shared field as a side effect. Without the reset, a call with no search would pass
        // arguments left over from an earlier search to a clause with no placeholders.
        whereArgs = null;

        if (!TextUtils.isEmpty(search))
        {
            criteriaBuilder.append(" and (").append(getContactSearchWhereClause(search)).append(") ");
        }

        return Contact.findByCriteria(Contact.class, criteriaBuilder.toString(), whereArgs, CONTACTS_ORDER_BY_CLAUSE);
    }

    private void addContacts(List<Contact> contacts)
    {
        for (Contact contact : contacts)
        {
            if (oids == null || oids.contains(contact.getOid()))
            {
                data.add(new ContactItem(contact));
            }
        }
    }

    public List<IContactItem> getData()
    {
        // Returns the live list, which the next load clears and refills.
        return data;
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public IContactItem getItem(int position)
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "getItem", String.format("position = %s", position));
        }

        // A position outside 0..getCount()-1 throws from ArrayList.get. Position 0 may be the
        // pending header rather than a contact.
        return data.get(position);
    }

    @Override
    public void loadWithMore(boolean more) {
        if (DEBUG)
        {
            CCLogger.log(TAG, "loadWithMore", Boolean.toString(more));
        }

        // Prevents a second sync or load from starting while one is in progress.
        if (ModelState.loading == getState()) {
            // we are already loading something!
            if (DEBUG)
            {
                CCLogger.log(TAG, "loadWithMore", "already loading content!");
            }
       } else {
            didStartLoad();

            HttpClientResultCallback delegate = new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                    // A successful sync reloads only when an event is selected. On error, local
                    // data is always reloaded, so stored contacts still show when the server is
                    // unreachable.
                    if (Event.getSelectedEvent() != null)
                    {
                        loadData();
                    }
                    else
                    {
                        didFinishLoad();
                    }
                }

                @Override
                public void didFinishWithError(HubError error) {
                    loadData();
                }

            };

            // If the current user is authenticated,
            // hit the server and sync up contacts with it.
            if (AuthenticationHelper.isAuthenticated())
            {
                // The confirmed view reads only local rows and skips the server sync.
                if (loadConfirmedContacts)
                {
                    // Only refresh UI since we're showing the confirmed contacts.
                    loadData();
                }
                else
                {
                    handler.refreshContacts(delegate);
                }
            }
            // Not authenticated?  Then just load QR scanned contacts.
            else
            {
                // Without authentication, only QR-scanned contacts are shown, with no server call.
                loadScannedContacts();
            }
        }
    }

    @Override
    protected void readFromParcel(Parcel parcel)
    {
        // Must read in the same order writeToParcel writes: superclass state first, then the item
        // array.
        super.readFromParcel(parcel);

        Parcelable [] list = parcel.readParcelableArray(ContactsModel.class.getClassLoader());
        List<Parcelable> parcList = Arrays.asList(list);
        for (Parcelable item : parcList)
        {
            data.add((IContactItem) item);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag)
    {
        super.writeToParcel(parcel, flag);

        IContactItem [] list = new IContactItem[data.size()];
        data.toArray(list);
        parcel.writeParcelableArray(list, flag);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<ContactsModel> CREATOR = new Creator<ContactsModel>()
    {
        @Override
        public ContactsModel createFromParcel(Parcel source)
        {
            return new ContactsModel(source);
        }

        @Override
        public ContactsModel[] newArray(int size)
        {
            return new ContactsModel[size];
        }
    };

    /**
     * Returns a map that contains the alphabetical sections (capitalized first letter of last name or first name) with the corresponding number of contacts.
     * @param search Optional search criteria
     * @return LinkedHashMap with the display values (capitalized first letter of last name or first name) and the number of contacts in each section, or null if none were found.
     */
    public LinkedHashMap<String, Integer> getAlphabeticalSections(String search)
    {
        StringBuilder criteriaBuilder = new StringBuilder();

        criteriaBuilder.append("( ");

        if (loadPendingContacts)
        {
            // Load pending contacts only.
            criteriaBuilder.append(PENDING_CONTACTS_WHERE_CLAUSE);
        }
        else if (loadConfirmedContacts)
        {
            // Load accepted contacts.
            criteriaBuilder.append(ACCEPTED_CONTACTS_WHERE_CLAUSE);
        }
        else
        {
            criteriaBuilder.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
        }

        criteriaBuilder.append(") ");

        // Same reset as in getContacts, for the same reason. These criteria mirror getContacts so
        // the section counts match the rows in the list. Keep the two in sync.
        whereArgs = null;

        if (!TextUtils.isEmpty(search))
        {
            criteriaBuilder.append(" and (").append(getContactSearchWhereClause(search)).append(") ");
        }

        // "group by 1 order by 1" refers to the first selected column, the initial letter. Rows
        // arrive sorted by letter, and the LinkedHashMap keeps that order.
        String query = String.format("%s WHERE %s group by 1 order by 1", SECTION_HEADERS_SELECT_CLAUSE, criteriaBuilder.toString());

        LinkedHashMap<String, Integer> sections = null;

        // Execute the query
        DatabaseQueryHelper helper = new DatabaseQueryHelper();
        List<ContentValues> results = helper.resultsForQuery(query, whereArgs);

        // If there are records returned, map them to the hash
        if (results != null && results.size() > 0)
        {
            sections = new LinkedHashMap<String, Integer>(results.size());

            String index;
            int indexCount;

            for (ContentValues sectionData : results)
            {
                // When both last_name and first_name are NULL, SUBSTR yields NULL, so the key can
                // be null.
                index = sectionData.getAsString("name_index");
                indexCount = sectionData.getAsInteger("name_index_count");

                sections.put(index, indexCount);
            }
        }

        // log the fact that we've parsed the query.
        if (ContactsModel.DEBUG)
        {
            CCLogger.log(TAG, "getAlphabeticalSections",
                         String.format("sections found : %s", ((results != null) ? results.size() : "None")));
        }

        // Returns null rather than an empty map when no rows match.
        return sections;
    }

    /**
     * Returns all considered QR scanned contacts.  Includes all contacts where source == "scan" and status is not "pending" or "ignored".
     * @param search Optional search criteria to further filter result set.
     * @return List of considered contacts
     */
    public List<Contact> getQRScannedContacts(String search)
    {
        StringBuilder criteriaBuilder = new StringBuilder();

        // Unlike getContacts, this ignores the pending and confirmed flags: scanned contacts with
        // status not pending or ignored, or with no status.
        criteriaBuilder.append(SCANNED_CONTACTS_WHERE_CLAUSE);

        whereArgs = null;

        if (!TextUtils.isEmpty(search))
        {
            criteriaBuilder.append(" and (").append(getContactSearchWhereClause(search)).append(") ");
        }

        return Contact.findByCriteria(Contact.class, criteriaBuilder.toString(), whereArgs, CONTACTS_ORDER_BY_CLAUSE);
    }

    /**
     * Returns all contacts that were scanned by the user, regardless of if the user is currently authenticated or not.
     * @return List of QR scanned contacts
     */
    public List<Contact> getOnlyScannedContacts()
    {
        String whereClause = ONLY_SCANNED_CONTACTS_WHERE_CLAUSE;
        return Contact.findByCriteria(Contact.class, whereClause + "", CONTACTS_ORDER_BY_CLAUSE);
    }

    /**
     * Returns all contacts that the user can interact with because there was a successful contact sharing event.  Includes all contacts where status == "accepted" or source == "scan".
     * @return List of confirmed contacts.
     */
    public List<Contact> getConfirmedContacts()
    {
        String whereClause = CONFIRMED_CONTACTS_WHERE_CLAUSE;
        return Contact.findByCriteria(Contact.class, whereClause + "", CONTACTS_ORDER_BY_CLAUSE);
    }

    /**
     * Builds and returns a SQLite WHERE clause for case insensitive "like" queries against all the supported contact search columns.
     * @param search Search expression
     * @return SQLite WHERE clause.
     */
    protected String getContactSearchWhereClause(String search)
    {
        String whereClause = null;

        // An empty or null search returns null and leaves whereArgs as it was, so callers reset
        // whereArgs themselves.
        if (!TextUtils.isEmpty(search))
        {
            StringBuilder criteriaBuilder = new StringBuilder();
            // Exactly one bound value per search field, so index x in whereArgs must match field x
            // in the clause. Adding a field to SEARCH_FIELDS grows both together.
            whereArgs = new String[SEARCH_FIELDS.size()];

            for (int x = 0; x < SEARCH_FIELDS.size(); x++)
            {
                if (criteriaBuilder.length() > 0)
                {
                    criteriaBuilder.append(" OR ");
                }

                criteriaBuilder.append(SEARCH_FIELDS.get(x)).append(DatabaseQueryHelper.getBoundedLikeStatement());
                whereArgs[x] = DatabaseQueryHelper.getBoundedLikeValue(search);
            }

            whereClause = criteriaBuilder.toString();
        }

        return whereClause;
    }

    /**
     * Returns total number of pending contacts.
     * @return Total number of pending contacts.
     */
    public int getPendingContactsCount()
    {
        String countQuery = String.format("select count(*) as %s from %s where %s = '%s' ",
                                          "row_count",
                                          "contacts",
                                          "status",
                                          Contact.Status.pending);
        int rowCount = 0;

        // Run count query
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        List<ContentValues> results = queryHelper.resultsForQuery(countQuery);

        // Set the row count if there were matching rows.
        if (results != null && results.size() > 0)
        {
            // Defaults to 0 when the query returns no rows or null.
            rowCount = results.get(0).getAsInteger("row_count");
        }

        return rowCount;
    }

    /**
     * Are there any pending contacts?
     * @return True if there is at least one record in the contacts table with a status of "pending".
     */
    public boolean hasPendingContacts()
    {
        return getPendingContactsCount() > 0;
    }

    public int getConfirmedContactsCount()
    {
        List<Contact> contacts;

        if (AuthenticationHelper.isAuthenticated())
        {
            contacts = getConfirmedContacts();
        }
        else
        {
            contacts = getOnlyScannedContacts();
        }
        
        // Counts by loading the full matching lists, so the cost grows with the number of
        // contacts.
        return contacts.size();
    }

    /**
     * Are there any confirmed contacts? When authenticated these are accepted or scanned contacts, otherwise only scanned contacts.
     * @return True/false
     */
    public boolean hasConfirmedContacts()
    {
        return getConfirmedContactsCount() > 0;
    }

    /**
     * Load all contacts and display
     */
    protected void loadData()
    {
        // Cleared first so each load replaces the list instead of appending to it.
        data.clear();

        if (DEBUG)
        {
            CCLogger.log(TAG, "loadData", String.format("loadConfirmedContacts = %s, loadPendingContacts = %s, search = %s", loadConfirmedContacts, loadPendingContacts, search));
        }

        // If there are unreviewed pending contacts and we're not filtering the adapter explicitly to see pending contacts AND
        // not in viewing in the confirmed contacts tab, add in the unreviewed contacts header
        if (!loadConfirmedContacts && hasPendingContacts() && !loadPendingContacts)
        {
            // Runs the count query a second time after hasPendingContacts.
            int pendingContactCount = getPendingContactsCount();
            data.add(new PendingContactsHeader(BadgeCounter.getCountString(pendingContactCount)));
        }

        addContacts(getContacts(search));

        didFinishLoad();

        if (DEBUG)
        {
            CCLogger.log(TAG, "loadData", String.format("rows found = %s", data.size()));
        }
    }

    /**
     * Load scanned contacts and display
     */
    protected void loadScannedContacts()
    {
        // Cleared first so each load replaces the list.
        data.clear();

        addContacts(getQRScannedContacts(search));

        didFinishLoad();

        if (DEBUG)
        {
            CCLogger.log(TAG, "loadScannedContacts", String.format("rows found = %s", data.size()));
        }
    }

    @Override
    public boolean isEmpty()
    {
        return data.isEmpty();
    }

    @Override
    public boolean hasMore()
    {
        // if not errored and either loading or needing a reload then return true
        boolean hasMore = false;
        // The error check is listed explicitly, so an errored model never reports more to load.
        if (getState() != ModelState.error && (getState() == ModelState.loading || getState() == ModelState.needsReload))
        {
            hasMore = true;
        }

        if (DEBUG)
        {
            CCLogger.log(TAG, "hasMore", Boolean.toString(hasMore));
        }

        return hasMore;
    }
}
