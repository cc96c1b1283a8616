package com.pelnenix.bearing.client.eventguide.contacts;

import android.accounts.Account;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;

/**
 * The user's contacts (nx://contacts; contactsList=acceptedContacts shows the accepted ones only):
 * signed in, the contacts shared and received through the hub, topped by the count of requests
 * received; a tap on that count lists the requests, each with accept and ignore. The export action
 * asks for a device account (AccountSelectionDialog) and opens the export screen with it.
 */
public class ContactsFragment extends ListViewFragment
        implements ContactShareClickListener.ContactShareListenerCallback, AccountSelectionDialog.AccountSelectionDelegate {

    private ContactsModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the export action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title string and the default contact image come from the com.pelnenix.bearing
        // resources, while the menu and view ids come from the app's own R.
        setTitle(getString(com.pelnenix.bearing.R.string.cc_contacts));
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        model = new ContactsModel();
        // Only the exact value acceptedContacts turns the accepted-only list on; no extras, no
        // contactsList or any other value leaves it off.
        model.setLoadConfirmedContacts(intentExtras != null && "acceptedContacts".equals(intentExtras.getString("contactsList")));
        ContactsDataSourceAdapter adapter = new ContactsDataSourceAdapter(new ContactImageBinder(R.id.list_item_async_image), null,
                new ContactShareClickListener(this));
        BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        // The contact icon becomes the default image of the list bitmap handler used for the rows.
        bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.ic_list_contact);
        adapter.setHandler(bitmapHandlerFactory.getListBitmapHandler());
        adapter.setModel(model);
        adapter.setDelegate(this);
        setListAdapter(adapter);
        // Runs once the adapter already holds the model.
        model.loadWithMore(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only the header row reacts here; accept and ignore on each request go through
        // ContactShareClickListener and come back as onPendingContactClick.
        if (model.getItem(position) instanceof PendingContactsHeader) {
            // Nothing in this fragment sets the flag back to false, so later loadData calls keep
            // loading the requests.
            model.setLoadPendingContacts(true);
            model.loadData();
        }
    }

    /**
     * An answered request leaves the list of requests: the rows are read again from the database.
     */
    @Override
    public void onPendingContactClick(ContactShareClickListener listener) {
        model.loadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contacts_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_export) {
            return super.onOptionsItemSelected(item);
        }
        Bundle arguments = new Bundle();
        // The accounts reach the dialog as a Parcelable array under "accounts" in its arguments.
        arguments.putParcelableArray("accounts", new ContactsAPIHandler().getAccounts());
        AccountSelectionDialog dialog = new AccountSelectionDialog();
        dialog.setArguments(arguments);
        // The delegate is set on this dialog instance directly, not through its arguments.
        dialog.setDelegate(this);
        dialog.show(getFragmentManager(), AccountSelectionDialog.TAG);
        return true;
    }

    @Override
    public void onSelectAccount(Account account) {
        Bundle extras = new Bundle();
        extras.putParcelable("selectedAccount", account);
        // The account goes to the export screen as the "selectedAccount" extra, passed with -1 to
        // the navigator.
        Navigator.getInstance().openUrl("nx://contactsExport", getActivity(), -1, extras);
    }
}
