/*
 * Exercises the attendee directory, contact sharing and requests, and export of contacts to the
 * device's address book for the DevCon event. Each test starts from a reset StandInServer and a
 * new AppRunner; openDevCon then launches the app, downloads the event, signs in with a user token
 * and opens the guide. Other users' actions are made by posting to the server's share endpoint
 * with their tokens, and the server's view is read back through contacts and status. Export tests
 * register AddressBook, an in-memory SQLite database answering the contacts authority, and count
 * rows in its grp, raw and dat tables to check what was written. Screens are reached by navigator
 * URLs and located as the fragment tagged centerFragment, whose ListView list, position and row
 * read.
 */
package com.pelnenix.bearing.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.AppRunner;
import com.pelnenix.bearing.FreshAppRunner;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.attendees.SortIndexUpdateTask;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.DuplicateContactExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsFragment;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Contacts, contact export and the attendee directory, in DevCon 2027 of the stand-in. */
@RunWith(FreshAppRunner.class)
public class ContactsTest {
    private AppRunner runner;

    @Before
    public void setUp() {
        // Launching is left to openDevCon, so openContactsOfAda can add the account and the
        // address book provider before the app starts.
        StandInServer.resetShared();
        runner = new AppRunner();
    }

    @Test
    public void attendeeDirectoryListsTheStandInsAttendeesByLastName() throws Exception {
        FragmentActivity guide = openDevCon("ada-token");
        // the directory host answers in pages of two; the sort index update follows the sync
        assertTrue(runner.runUntil(() -> "lname".equals(EventSetting.settingValueForName("last_attendee_sort_method")), 20000));
        open("nx://attendees");
        // Rows alternate section header and display name: the first letter of the last name, then
        // the person, in last-name order.
        List<String> byLastName = Arrays.asList("H", "Grace Hopper", "L", "Ada Lovelace", "T", "Linus Torvalds");
        assertTrue(runner.runUntil(() -> byLastName.equals(rows()), 10000));

        // the organizer sorts by first name: the sort index update sorts again
        EventSetting.saveSettingValueForName("fname", "attendeeOrder");
        new SortIndexUpdateTask(Attendee.AttendeeSortOrder.get()).execute().get();
        open("nx://home");
        open("nx://attendees");
        List<String> byFirstName = Arrays.asList("A", "Ada Lovelace", "G", "Grace Hopper", "L", "Linus Torvalds");
        assertTrue(runner.runUntil(() -> byFirstName.equals(rows()), 10000));
    }

    /** Without the attendee directory feature, the hub's attendee list in its older form. */
    @Test
    @Config(shadows = WithoutAttendeeDirectory.class)
    public void attendeeListOfTheHubWithoutTheDirectoryFeature() {
        // Under the shadow the directory feature is off, and the older hub list must still show
        // the same headers and order.
        openDevCon("ada-token");
        open("nx://attendees");
        List<String> byLastName = Arrays.asList("H", "Grace Hopper", "L", "Ada Lovelace", "T", "Linus Torvalds");
        assertTrue(runner.runUntil(() -> byLastName.equals(rows()), 20000));
    }

    @Implements(ApplicationSettings.class)
    public static class WithoutAttendeeDirectory {
        @Implementation
        protected static boolean isFeatureEnabled(String feature) {
            // Only android_attendee_directory is forced off; every other feature keeps its
            // configured value.
            return !"android_attendee_directory".equals(feature) && ApplicationSettings.isConfiguredFeatureEnabled(feature);
        }
    }

    /** The section headers and names of the attendee directory. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        // A missing list or adapter gives an empty result instead of an exception, so runUntil can
        // keep polling while the screen loads.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Person rows are JSONObjects read by ordered_display_name; any other item, such as a
            // section header, is taken by its string value.
            rows.add(item instanceof JSONObject ? ((JSONObject) item).optString("ordered_display_name") : String.valueOf(item));
        }
        return rows;
    }

    @Test
    public void sharesItsContactWithAnAttendeeFromTheDetail() throws Exception {
        FragmentActivity guide = openDevCon("ada-token");
        open("nx://attendees");
        // position searches the adapter's items, so the row is found once loaded even when off
        // screen, and its index is then clicked.
        assertTrue(runner.runUntil(() -> position("Grace Hopper") >= 0, 20000));
        list().performItemClick(null, position("Grace Hopper"), 0);
        assertTrue(runner.runUntil(() -> visible(R.id.cc_event_guide_detail_contact_button), 10000));
        guide.findViewById(R.id.cc_event_guide_detail_contact_button).performClick();
        // Grace's profile is private: the share waits for her answer
        assertEquals("requested", SyncObject.findFirstByOid(Contact.class, "devcon-contact-grace").getStatus());
        // The server must list exactly one shared contact, the one just requested.
        assertTrue(runner.runUntil(() -> contacts("ada-token", "list_shared").length() == 1, 10000));
        JSONObject shared = contacts("ada-token", "list_shared").getJSONObject(0).getJSONObject("contact");
        assertEquals("devcon-contact-grace", shared.getString("oid"));
        assertEquals("requested", shared.getString("status"));

        // a presenter's contact carries the name of the presenter's person
        new ContactSharingHandler().addContact("presenters", "devcon-presenter-keynote-margaret");
        assertEquals("Margaret Hamilton", SyncObject.findFirstByOid(Contact.class, "devcon-presenter-keynote-margaret").getDisplayName());
        assertTrue(runner.runUntil(() -> "accepted".equals(status(contacts("ada-token", "list_shared"), "devcon-presenter-keynote-margaret")), 10000));
    }

    @Test
    public void acceptsOneReceivedRequestAndIgnoresAnother() throws Exception {
        // Two other users share with Grace on the server before her app starts, so both requests
        // arrive in her first sync.
        share("ada-token", "devcon-attendee-grace");
        share("alan-token", "devcon-attendee-grace");
        openDevCon("grace-token");
        open("nx://contacts");
        // the count of the requests received tops the list; a tap lists them
        assertTrue(runner.runUntil(() -> runner.texts().containsAll(Arrays.asList("Contact requests", "2")), 10000));
        // Position 0 is the requests entry that heads the list.
        list().performItemClick(null, 0, 0);
        assertTrue(runner.runUntil(() -> row("Ada Lovelace") != null && row("Alan Turing") != null, 10000));
        // One request is accepted and the other ignored, each through its own row's button.
        row("Ada Lovelace").findViewById(R.id.cc_my_contact_pending_contact_accept_button).performClick();
        row("Alan Turing").findViewById(R.id.cc_my_contact_pending_contact_ignore_button).performClick();
        assertTrue(runner.runUntil(() -> "accepted".equals(status(contacts("ada-token", "list_shared"), "devcon-attendee-grace")), 10000));
        // Accepting adds the requester's attendee to the local contacts as accepted, while the
        // ignored sender's oid gets no local contact.
        assertEquals("accepted", SyncObject.findFirstByOid(Contact.class, "devcon-attendee-ada").getStatus());
        assertNull(SyncObject.findFirstByOid(Contact.class, "user-alan"));
        // The received list on the server must mark one request ignored and the other accepted.
        assertTrue(runner.runUntil(() -> "ignored".equals(status(contacts("grace-token", "list_received/all"), "user-alan")), 10000));
        assertEquals("accepted", status(contacts("grace-token", "list_received/all"), "devcon-attendee-ada"));
        // Both rows leave the pending list once answered, and only the accepted one appears in the
        // accepted list.
        assertTrue(runner.runUntil(() -> row("Ada Lovelace") == null && row("Alan Turing") == null, 10000));
        open("nx://contacts?contactsList=acceptedContacts");
        assertTrue(runner.runUntil(() -> row("Ada Lovelace") != null, 10000));
        assertNull(row("Alan Turing"));
    }

    @Test
    public void exportsTwoContactsToTheAddressBookThenReportsADuplicate() throws Exception {
        FragmentActivity guide = openContactsOfAda();

        // The list holds two contacts; clicks at positions 0 and 1 select both, so the confirm
        // button must read Export 2.
        exportTo(guide, "ada@gmail.com");
        list().performItemClick(null, 0, 0);
        list().performItemClick(null, 1, 1);
        confirmExport(guide, "Export 2");
        assertTrue(runner.runUntil(() -> "Contacts exported".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Expected: two raw contacts under the chosen account, two group memberships pointing at
        // the event's group through data1, and one email row for Linus.
        assertEquals(2, AddressBook.count("SELECT * FROM raw WHERE account_name = ? AND account_type = ?", "ada@gmail.com", "com.google"));
        assertEquals(2, AddressBook.count("SELECT * FROM dat JOIN grp ON dat.data1 = grp._id WHERE grp.title = ? AND dat.mimetype = ?",
                "DevCon 2027", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE));
        assertEquals(1, AddressBook.count("SELECT * FROM dat WHERE data1 = ?", "linus@example.com"));

        // Linus again: his email is in the event's group already, so nothing is written and the
        // duplicates screen opens with him
        exportTo(guide, "ada@gmail.com");
        list().performItemClick(null, position("Linus Torvalds"), 0);
        confirmExport(guide, "Export 1");
        assertTrue(runner.runUntil(() -> extraData() != null && extraData().containsKey("duplicateOids"), 10000));
        assertEquals(Arrays.asList("devcon-contact-linus"), extraData().getStringArrayList("duplicateOids"));
        assertEquals(2, AddressBook.count("SELECT * FROM raw"));
    }

    /** The extras the screen in the center was opened with. */
    private Bundle extraData() {
        Fragment f = center();
        // The extras bundle is a Parcelable under the com.pelnenix.extraData argument key; null
        // covers a missing center fragment or missing arguments.
        return f == null || f.getArguments() == null ? null : (Bundle) f.getArguments().getParcelable("com.pelnenix.extraData");
    }

    /** The export action of the contacts screen, the account chosen, to the export screen. */
    private void exportTo(FragmentActivity guide, String account) {
        // The menu's export item opens the account chooser dialog fragment, which is then found by
        // its TAG.
        shadowOf(guide).clickMenuItem(R.id.action_export);
        assertTrue(runner.runUntil(() -> guide.getSupportFragmentManager().findFragmentByTag(AccountSelectionDialog.TAG) != null, 5000));
        DialogFragment chooser = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag(AccountSelectionDialog.TAG);
        ListView accounts = chooser.getDialog().findViewById(android.R.id.list);
        // Steps through the chooser's accounts until the name matches; an account that isn't
        // listed runs past the adapter's end and fails the test.
        int i = 0;
        while (!account.equals(((Account) accounts.getAdapter().getItem(i)).name)) i++;
        accounts.performItemClick(null, i, i);
        // The export screen is ready once its list shows the two contacts.
        assertTrue(runner.runUntil(() -> center() instanceof ContactListExportFragment && list() != null && list().getCount() == 2, 10000));
    }

    private void confirmExport(FragmentActivity guide, String button) {
        android.widget.Button confirm = center().getView().findViewById(R.id.cc_my_contacts_export_confirm_button);
        // The button's label states how many contacts will be exported, which also checks the
        // selection.
        assertEquals(button, confirm.getText().toString());
        confirm.performClick();
        // The export asks for confirmation in an AlertDialog, and its positive button starts the
        // export.
        assertTrue(runner.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 5000));
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The device's address book, as the contacts provider keeps it (the groups, raw contacts and
     * data tables, the emails and data views with contact_id), in an in-memory database.
     */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so that count can reach the database the provider instance created; each onCreate
         * replaces it.
         */
        private static SQLiteDatabase db;

        /**
         * Returns how many rows the query yields; try-with-resources closes the cursor.
         */
        static int count(String sql, String... args) {
            try (Cursor c = db.rawQuery(sql, args)) {
                return c.getCount();
            }
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The tables hold only the columns used here: groups with title, account and a deleted
            // flag, and raw contacts with their account.
            db.execSQL("CREATE TABLE grp (_id INTEGER PRIMARY KEY, title TEXT, account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT)");
            StringBuilder data = new StringBuilder("CREATE TABLE dat (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT");
            // dat gets columns data1 to data15, the generic data columns of the contacts data
            // table.
            for (int i = 1; i <= 15; i++) data.append(", data").append(i);
            db.execSQL(data.append(")").toString());
            return true;
        }

        /**
         * Maps a contacts URI to a table by its first path segment: groups and raw_contacts map
         * directly, and anything else reads dat through a subquery that adds contact_id as the raw
         * contact id.
         */
        private static String table(Uri uri) {
            List<String> path = uri.getPathSegments();
            switch (path.get(0)) {
                case "groups": return "grp";
                case "raw_contacts": return "raw";
                // A second segment of emails keeps only email rows, so a data/emails URI lists
                // only emails.
                default: return path.size() > 1 && "emails".equals(path.get(1))
                        ? "(SELECT *, raw_contact_id AS contact_id FROM dat WHERE mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')"
                        : "(SELECT *, raw_contact_id AS contact_id FROM dat)";
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selections on contact_id and on the data columns run as plain SQL against the
            // subquery from table(uri).
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts under data go to dat directly, since a subquery can't take an insert; the
            // returned URI ends in the new row id, or -1 if SQLite's insert failed.
            return ContentUris.withAppendedId(uri, db.insert("data".equals(uri.getPathSegments().get(0)) ? "dat" : table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes also report zero rows, so every count reflects inserts alone.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    //region the app

    private FragmentActivity openDevCon(String token) {
        // Launch, event download and sign-in all come before the guide opens, so it opens with the
        // user signed in; the guide is then run for a second.
        runner.launch();
        runner.downloadEvent("DevCon 2027");
        // signIn is static and takes the user's token.
        AppRunner.signIn(token);
        FragmentActivity guide = runner.openEvent("DevCon 2027");
        runner.runFor(1000);
        return guide;
    }

    private Fragment center() {
        // Reads from the current activity rather than a saved guide, so it follows screens opened
        // by the navigator.
        return ((FragmentActivity) runner.current()).getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    /** The list of the screen in the center, or null. */
    private ListView list() {
        Fragment f = center();
        // The center fragment or its view may not exist yet; null lets polling callers retry.
        return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(android.R.id.list);
    }

    /** The list position whose item has the text, or -1. */
    private int position(String text) {
        ListView list = list();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Matches a substring of the item's string form, so a JSON row is found by any text
            // inside it.
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The row of the list showing the contact's name, or null. */
    private View row(String name) {
        ListView list = list();
        // Only rows attached as children, the ones on screen, are searched; child indexes differ
        // from adapter positions.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            android.widget.TextView title = list.getChildAt(i).findViewById(R.id.cc_my_contact_contact_name);
            // contentEquals compares the name with the TextView's CharSequence directly.
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String status(JSONArray contacts, String oid) {
        for (int i = 0; i < contacts.length(); i++) {
            // Each element wraps its contact under the contact key; the first one with the oid
            // gives the status, and no match gives null.
            JSONObject contact = contacts.optJSONObject(i).optJSONObject("contact");
            if (oid.equals(contact.optString("oid"))) {
                return contact.optString("status");
            }
        }
        return null;
    }

    /** Opens the screen of the URL, as the guide's launch buttons (Attendees, Contacts) do. */
    private void open(String url) {
        Navigator.getInstance().openUrl(url, runner.current());
    }

    private boolean visible(int id) {
        View view = runner.current().findViewById(id);
        return view != null && view.isShown();
    }

    //endregion

    //region the stand-in

    /** The hub's host and the path, as AppRunner.getFromStandIn and standInUrl take them. */
    private static String hub(String path) {
        // Prefixes the hub host from the cc_hub_basesync string resource and a slash to the path.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(com.pelnenix.bearing.R.string.cc_hub_basesync) + "/" + path;
    }

    /** The user's contacts in DevCon 2027 as the stand-in lists them (list_shared or list_received/all). */
    private static JSONArray contacts(String token, String list) {
        try {
            // The token goes in the access_token query parameter; read and parse failures become
            // an IllegalStateException.
            return new JSONArray(AppRunner.getFromStandIn(hub("client/v3/user/events/devcon-2027/contacts/" + list + "?access_token=" + token)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ada, with a Google account on the device, opens DevCon 2027's contacts: Linus and Alan, shared with her. */
    private FragmentActivity openContactsOfAda() throws Exception {
        // Robolectric has no contacts provider: the device's address book is AddressBook below
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // The shadow account manager gets the account that exportTo later picks by name in the
        // chooser.
        shadowOf(AccountManager.get(runner.app())).addAccount(new Account("ada@gmail.com", "com.google"));
        // One share made with Ada's token and one with Alan's token to Ada's attendee oid give her
        // contacts list the two rows awaited below.
        share("ada-token", "devcon-contact-linus");
        share("alan-token", "devcon-attendee-ada");
        FragmentActivity guide = openDevCon("ada-token");
        open("nx://contacts");
        assertTrue(runner.runUntil(() -> row("Linus Torvalds") != null && row("Alan Turing") != null, 10000));
        return guide;
    }

    /** Another user shares their contact with the attendee, as their own app would. */
    private static void share(String token, String contact) throws Exception {
        // standInUrl turns the hub URL into one the server answers, and the request is a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.standInUrl(hub("client/v3/user/events/devcon-2027/contacts/share_contact/" + contact + "?access_token=" + token))).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Opening and closing the output stream sends an empty body before the response is read.
        c.getOutputStream().close();
        // 201 is the only accepted answer; any other code fails the setup.
        assertEquals(201, c.getResponseCode());
    }

    //endregion

    @Test
    public void aContactExportedTwiceIsListedAsADuplicateAndExportedAgainFromThere() throws Exception {
        FragmentActivity guide = openContactsOfAda();
        exportTo(guide, "ada@gmail.com");
        list().performItemClick(null, position("Linus Torvalds"), 0);
        confirmExport(guide, "Export 1");
        // After one export the app returns to the contacts screen.
        assertTrue(runner.runUntil(() -> center() instanceof ContactsFragment, 10000));

        // both again: the duplicates screen lists Linus alone; its export adds him again, and Alan
        exportTo(guide, "ada@gmail.com");
        // With nothing selected the button reads Export all; since only Linus is already present,
        // the duplicates list has one row.
        confirmExport(guide, "Export all");
        assertTrue(runner.runUntil(() -> center() instanceof DuplicateContactExportFragment && list() != null && list().getCount() == 1, 10000));
        assertEquals(0, position("Linus Torvalds"));
        // Exporting again from the duplicates screen adds a second email row for Linus, and the
        // three raw contacts are one from the first export, one for Alan and one more for Linus.
        confirmExport(guide, "Export all");
        assertTrue(runner.runUntil(() -> center() instanceof ContactsFragment, 10000));
        assertEquals(2, AddressBook.count("SELECT * FROM dat WHERE data1 = ?", "linus@example.com"));
        assertEquals(3, AddressBook.count("SELECT * FROM raw"));

        // a bare link to the duplicates screen lists none
        Navigator.getInstance().openUrl("nx://duplicateContactExport", guide);
        assertTrue(runner.runUntil(() -> center() instanceof DuplicateContactExportFragment && list() != null, 10000));
        assertEquals(0, list().getCount());
    }
}
