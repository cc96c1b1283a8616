/*
 * Shows the event's confirmed contacts in a multiple-choice list and exports the chosen ones (or
 * all listed contacts when none are chosen) into a device account passed in through the fragment
 * arguments. The selection handler is created or restored in onCreate, the model and list adapter
 * are built in onViewCreated, and both are written back in onSaveInstanceState so they survive
 * recreation. Tapping the confirm button checks the account and the selection, then opens a
 * confirm dialog. Its positive button leads to exportContacts, which calls ContactsAPIHandler and
 * either returns to the previous screen, opens the duplicates screen, or reports a failure.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsExportDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursorModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ContactExportListItemSelectionHandler;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledButton;
import com.pelnenix.view.util.AnimationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as the selection handler's callback so that toggles refresh the button label and a
 * confirmed selection triggers the export.
 */
public class ContactListExportFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback {

    private static final String TAG = ContactListExportFragment.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACTS_EXPORT;
    /**
     * Fixed tag under which the confirm dialog is added, so restoreContactExportHandler can find
     * it again after recreation.
     */
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";

    private ContactsModel model;
    private ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();

    /**
     * Device account chosen on an earlier screen; null when the arguments carry none, and doExport
     * then refuses to continue.
     */
    private Account selectedAccount;
    private ContactExportListItemSelectionHandler exportSelectionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per creation from the arguments, which the system restores, so the account is
        // not stored in the saved state.
        selectedAccount = getSelectedAccount();
        if (savedInstanceState != null) {
            // Uses the same key that onSaveInstanceState writes, so checked contacts survive
            // rotation.
            exportSelectionHandler = savedInstanceState.getParcelable("export_selection");
        } else {
            exportSelectionHandler = new ContactExportListItemSelectionHandler();
        }
        // The callback is not part of the parcel, so it is set again here on the restored handler
        // as well as on a new one.
        exportSelectionHandler.setCallback(this);

        if (DEBUG) CCLogger.log(TAG, "onCreate", String.format("selectedAccount = %s", selectedAccount));
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreContactExportHandler(savedInstanceState);
    }
    // reattaches the export listener to a dialog that survived a configuration change
    private void restoreContactExportHandler(Bundle savedInstanceState) {
        if (getActivity() != null) {
            final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG);
            // A dialog restored by the fragment manager would otherwise keep a listener tied to
            // the destroyed fragment instance, or none at all.
            if (fragment != null && fragment instanceof AlertDialogFragment) {
                ((AlertDialogFragment)fragment).setDelegate(new ExportDialogOnClickListener());
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.cc_contacts));
        logMetricPageView();
        // Blank placeholder until loading finishes; setNoDataResourceForModel later puts in the
        // real no-contacts text.
        setNoDataMessage(android.R.id.empty, "");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.pelnenix.appDgLV2WgRoq.R.layout.view_contacts_export_layout, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // The slide-up only plays the first time the view is built, not after rotation.
        if (savedState == null) {
            animateButtonBar();
        }

        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Keeps row clicks going to onListItemClick instead of to focusable children inside the
        // rows.
        getListView().setItemsCanFocus(false);

        //should not set up data source until the selectionHandler has been restored
        setupDataSource(savedState);

        // sets the confirm export button
        StyledButton button = (StyledButton)view.findViewById(com.pelnenix.appDgLV2WgRoq.R.id.cc_my_contacts_export_confirm_button);
        // The cancel button is only wired when the confirm button exists, because its lookup is
        // nested inside this check.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doExport();
                }
            });
            // Sets the initial label from the restored selection size, for example "export all"
            // when nothing is selected.
            resetSelectionCount();

            // sets the cancel button
            StyledButton cancelButton = (StyledButton)view.findViewById(com.pelnenix.appDgLV2WgRoq.R.id.cc_my_contacts_export_cancel_button);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnToContactsList();
                    }
                });
            }
        }
    }

    protected void returnToContactsList() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void doExport() {
        if (selectedAccount == null) {
            // no device account selected.
            Toast.makeText(getActivity(), R.string.contact_export_select_account_not_selected, Toast.LENGTH_SHORT).show();
        } else {
            // confirm the export and display a dialog.
            List<String> contactOids = getSelectedContactOids();
            // getContactOids returns null for an empty queue but an empty list when no item in the
            // queue is a ContactItem, so both cases are checked.
            if (contactOids == null || contactOids.isEmpty()) {
                // no contacts selected
                Toast.makeText(getActivity(), R.string.contact_export_contacts_not_selected, Toast.LENGTH_SHORT).show();
            } else{
                int contactCount = contactOids.size();
                // Only the count is passed; the oids are collected again in exportContacts after
                // the user confirms.
                showConfirmSelectionDialog(contactCount);
            }
        }
    }

    protected void exportContacts() {
        // The dialog callback can fire after the fragment is detached, when getActivity() would
        // not be usable for the export or the toasts.
        if (isDetached()) {
            CCLogger.error(TAG, "exportContacts: called to export contacts but fragment is detached!");
            return;
        }
        List<String> contactOids = getSelectedContactOids();
        try {
            if (contactOids != null && !contactOids.isEmpty()) {
                String[] oidArray = new String[contactOids.size()];
                oidArray = contactOids.toArray(oidArray);
                // The boolean is true only when a subclass supplies duplicate oids; in this class
                // getDuplicateOids returns null, so it is always false here.
                contactsAPIHandler.exportContacts(getActivity(), selectedAccount, getDuplicateOids() != null, oidArray);
                // success message.
                Toast.makeText(getActivity(), R.string.contact_export_success_toast, Toast.LENGTH_SHORT).show();
                // log an analytics message.
                AnalyticsEngine.logContactExport(TrackedParameterContext.ACTION_CONTEXT_MY_CONTACTS, contactOids.size());
                // return to contacts list
                returnToContactsList();
            } else {
                // no contacts selected
                Toast.makeText(getActivity(), R.string.contact_export_contacts_not_selected, Toast.LENGTH_SHORT).show();
            }
        } catch (DuplicateContactException e) {
            // show the duplicates view
            showDuplicateContactView();
        } catch (ContactExportException e) {
            // failed to export the contacts alert the user and log a message.
            showFailureMessage();
            // contactOids cannot be null here, because the handler only exports after the
            // non-empty check has passed.
            String errorMessage = String.format("Encountered exception while exporting contacts. contact count = %s. Error message = %s",
                            contactOids.size(), e.getMessage());
            CCLogger.error(TAG, "exportContacts", errorMessage, e);
            ErrorTracker.logSilentException(JavaScriptListQueryCursorModel.class, new Exception(errorMessage, e));
        }
    }

    protected void showFailureMessage() {
        Toast.makeText(getActivity(), R.string.contact_export_failure_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Built with a plural title and the count as its format argument. For example, 3 selects the
     * plural form and inserts 3.
     */
    private void showConfirmSelectionDialog(int selectionCount) {
        if (DEBUG) CCLogger.log(TAG, "showConfirmSelectionDialog", String.format("selectionCount = %s", selectionCount));
        AlertDialogFragment dialog = AlertDialogFragment.buildDialog(
                getResources().getQuantityString(com.pelnenix.appDgLV2WgRoq.R.plurals.contact_export_multiple_confirm_account_dialog_title, selectionCount, selectionCount),
                getResources().getString(R.string.contact_export_multiple_confirm_account_dialog_message),
                getResources().getString(R.string.contact_export_multiple_confirm_account_dialog_positive_button),
                getResources().getString(R.string.contact_export_multiple_confirm_account_dialog_negative_button),
                new ExportDialogOnClickListener()
        );
        // Swaps in a custom title layout so long plural titles are not cut short.
        dialog.setCustomTitleView(com.pelnenix.appDgLV2WgRoq.R.layout._long_dialog_title);
        dialog.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    /**
     * Hands the account, the duplicates found by the handler and the current selection to the
     * duplicates screen through the navigator, so that screen can repeat the export.
     */
    private void showDuplicateContactView() {
        Bundle extras = new Bundle();
        extras.putParcelable("selectedAccount", selectedAccount);
        extras.putStringArrayList("duplicateOids", (ArrayList<String>) contactsAPIHandler.getDuplicates());
        // getContactOids builds an ArrayList or returns null, so this cast holds.
        extras.putStringArrayList("selectedOids", (ArrayList<String>) getSelectedContactOids());
        Navigator.getInstance().openUrl("nx://duplicateContactExport", getActivity(), -1, extras);
    }

    private List<String> getSelectedContactOids() {
        //if there was no selection, assume they meant select all contacts in list
        Collection<IContactItem> queue;
        // An empty selection means every loaded row is exported. For example, with 12 contacts
        // loaded and none checked, all 12 oids are returned.
        if (exportSelectionHandler.isEmpty()) {
            queue = this.model.getData();
        } else {
            queue = exportSelectionHandler.getSelectedItems();
        }
        if (DEBUG) CCLogger.log(TAG, "getSelectedContactOids", String.format("queue size = %s", (queue != null) ? queue.size() : "NULL"));
        return getContactOids(queue);
    }

    /**
     * Returns null for a null or empty queue. Otherwise it keeps only ContactItem entries, in
     * queue order, and skips any other IContactItem kinds.
     */
    protected List<String> getContactOids(Collection<IContactItem> queue) {
        List<String> oids = null;
        if (queue != null && !queue.isEmpty()) {
            oids = new ArrayList<String>();
            for (IContactItem item : queue) {
                if (item instanceof ContactItem) {
                    ContactItem contactItem = (ContactItem)item;
                    oids.add(contactItem.getContact().getOid());
                }
            }
        }
        return oids;
    }

    @Override
    public void setNoDataResourceForModel(IModel model) {
        // Called for the model when it has no rows, replacing the blank text set in onStart.
        setNoDataMessage(android.R.id.empty, getString(R.string.my_contacts_export_no_contacts));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model is parcelled so that setupDataSource can restore it, together with its loaded
        // rows, from the saved bundle.
        outState.putParcelable("model", this.model);
        outState.putParcelable("export_selection", this.exportSelectionHandler);
        super.onSaveInstanceState(outState);
    }

    // get a selected account from the extra data
    private Account getSelectedAccount() {
        Account selectedAccount = null;
        // The account is nested one level down, inside the bundle stored under the extra-data key,
        // not held directly in the arguments.
        if (getArguments() != null && getArguments().containsKey("com.pelnenix.extraData")) {
            Bundle extras = getArguments().getParcelable("com.pelnenix.extraData");
            if (extras.containsKey("selectedAccount")) {
                selectedAccount = extras.getParcelable("selectedAccount");
            }
        }
        return selectedAccount;
    }

    /**
     * The contacts an export found exported before, which the duplicates screen lists and exports
     * anyway; null here, where every confirmed contact is listed and duplicates are refused.
     */
    protected List<String> getDuplicateOids() {
        // A subclass that returns oids here limits the model to those contacts through setOids and
        // marks the export as a duplicate export.
        return null;
    }

    @Override
    public void setupDataSourceWithParameters() {
        //this method is a noop since setupDataSource(Bundle intentExtras) is called directly
    }

    // sets up the data source
    @Override
    protected void setupDataSource(Bundle intentExtras) {
        if (DEBUG) CCLogger.log(TAG, "setupDataSource", String.format("intentExtras = %s", intentExtras));
        if (intentExtras != null) {
            // After recreation the saved model is reused instead of starting a fresh, empty one.
            model = intentExtras.getParcelable("model");
        } else {
            model = new ContactsModel();
        }
        // Only confirmed contacts are listed; pending contacts are left out of the export list.
        model.setLoadConfirmedContacts(true);
        model.setLoadPendingContacts(false);
        // With null from this class, the model is not limited to particular oids.
        model.setOids(getDuplicateOids());

        ImageBinder binder = new ContactImageBinder(com.pelnenix.appDgLV2WgRoq.R.id.list_item_async_image);
        model.addDelegate(new IModelDelegate() {
            @Override
            public IModel getModel() {
                return ContactListExportFragment.this.model;
            }
            @Override
            public void modelDidStartLoad(IModel model) {
                // Clears the placeholder while loading so no message shows over the list before
                // any data arrives.
                setNoDataMessage(android.R.id.empty, null);
            }
            @Override
            public void modelDidFinishLoad(IModel model) {
            }
            @Override
            public void modelDidFailLoadWithError(IModel model, String error) {}
            @Override
            public void modelDidCancelLoad(IModel model) {}
            @Override
            public void modelDidChange(IModel model) {}
        });

        ContactsExportDataSourceAdapter contactsDataSourceAdapter = new ContactsExportDataSourceAdapter(getActivity(), binder);
        BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        // Contacts without a photo fall back to the generic contact icon.
        bitmapHandlerFactory.setDefaultLoadable(R.drawable.ic_list_contact);
        contactsDataSourceAdapter.setHandler(bitmapHandlerFactory.getListBitmapHandler());
        contactsDataSourceAdapter.setModel(model);
        contactsDataSourceAdapter.setDelegate(this);
        setListAdapter(contactsDataSourceAdapter);
        // Loading starts only after the delegate and adapter are attached, so they are notified of
        // the first load.
        model.loadWithMore(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (DEBUG) CCLogger.log(TAG, "onListItemClick", String.format("registered click : %s", position));
        // The position indexes the model directly, so the adapter rows are expected to match the
        // model items one to one.
        IContactItem item = model.getItem(position);
        exportSelectionHandler.toggleSelection(item);
        // The checked state is read back from the handler after toggling, so the list's check mark
        // always matches the handler, including a restored selection.
        boolean containsItem = exportSelectionHandler.containsItem(item);
        l.setItemChecked(position, containsItem);
    }

    public void logMetricPageView() {
        // The activity title is added to the metrics only when one is present; the page view is
        // logged either way.
        if (getActivity() != null && getActivity().getTitle() != null) {
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }

        AnalyticsEngine.pageViewed(
                TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                null,
                getArguments(),
                getMetricsStringValues());
    }

    /**
     * Needs getView(), so it may only run from onViewCreated or later.
     */
    private void animateButtonBar() {
        final View layout = getView().findViewById(com.pelnenix.appDgLV2WgRoq.R.id.cc_my_contacts_export_button_container);
        layout.setAnimation(AnimationUtil.getSlideUpAnimation(new SlideUpAnimationListener(layout)));
    }

    /**
     * Reached when the selection handler confirms its selection; it runs the actual export.
     */
    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
        exportContacts();
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
        // Each toggle refreshes the confirm button's count label.
        resetSelectionCount();
    }

    private void resetSelectionCount() {
        int selectionCount = exportSelectionHandler.size();
        if (DEBUG) CCLogger.log(TAG, "resetSelectionCount", String.format("selection count = %s", selectionCount));

        StyledButton button = (StyledButton)getView().findViewById(com.pelnenix.appDgLV2WgRoq.R.id.cc_my_contacts_export_confirm_button);
        if (button != null) {
            // With no selection the button offers to export everything, which matches
            // getSelectedContactOids. Otherwise the label takes the count, for example 3 for three
            // checked rows.
            if (selectionCount == 0) {
                button.setText(getResources().getString(R.string.contact_export_all_confirm_button));
            } else {
                button.setText(getResources().getString(R.string.contact_export_selected_confirm_button, selectionCount));
            }
        }
    }

    /**
     * Static, so it holds only the animated view and no reference to the fragment.
     */
    private static class SlideUpAnimationListener implements Animation.AnimationListener {

        private View layout;

        public SlideUpAnimationListener(View layout) {
            super();
            this.layout = layout;
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clearing the finished animation keeps it from being applied to the button bar again.
            this.layout.clearAnimation();
        }
    }

    /**
     * Inner class so it can reach the selection handler. A new instance is attached both when the
     * dialog is shown and when it is restored.
     */
    private class ExportDialogOnClickListener extends AlertDialogFragment.DialogOnClickListener {
        @Override
        public void doPositiveClick(AlertDialogFragment dialog) {
            // A non-empty selection is confirmed through the handler, which reports back through
            // onConfirmAction. An empty selection exports directly, which means all listed
            // contacts.
            if (exportSelectionHandler.size() > 0) {
                exportSelectionHandler.confirmListSelection();
            } else {
                exportContacts();
            }
        }
    }
}
