/*
 * Shows a single-choice list of accounts in an alert dialog and passes the tapped account to a
 * delegate. The accounts arrive as a parcelable array in the fragment arguments. They are read in
 * onCreateDialog and kept in a field, so the position reported by a row click indexes the same
 * array the adapter displays. The delegate is optional and is set separately through setDelegate.
 * A tap always dismisses the dialog after the delegate is called.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class AccountSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener, TraceFieldInterface {

  public static final String TAG = AccountSelectionDialog.class.getSimpleName();
  /**
   * Holds the trace passed in through _nr_setTrace; nothing else in this class reads it.
   */
  public Trace _nr_trace;

  @Override
  public void _nr_setTrace(Trace trace) {
    this._nr_trace = trace;
  }
  /**
   * Filled from the arguments in onCreateDialog; onItemClick indexes it by row position, so it
   * must stay the same array that was given to the adapter.
   */
  private android.accounts.Account[] accounts;
  private AccountSelectionDelegate delegate;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.choose_account, null);
    builder.setView(dialogView);
    builder.setTitle(getResources().getString(com.pelnenix.bearing.R.string.export_select_account_dialog_title));

    Bundle argBundle = getArguments();
    // Requires an arguments bundle with an Account array under "accounts"; with no bundle set,
    // getArguments returns null and this line throws.
    accounts = (android.accounts.Account[]) argBundle.getParcelableArray("accounts");
    ListView list = (ListView) dialogView.findViewById(android.R.id.list);
    list.setAdapter(new AccountArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, accounts));
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    list.setTextFilterEnabled(true);
    list.setOnItemClickListener(this);

    AlertDialog dialog = builder.create();
    return dialog;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // The adapter was built over this same array, so a row position maps directly to its account.
    android.accounts.Account account = accounts[position];
    CCLogger.log(TAG, "onItemClick", String.format("selected account. position = %s, account = %s", position, account));

    // The delegate is told before the dialog closes; with no delegate set, the tap is only logged
    // and the dialog still dismisses.
    if (delegate != null) {
      delegate.onSelectAccount(account);
    }

    if (getDialog() != null) {
      getDialog().dismiss();
    }

  }

  public void setDelegate(AccountSelectionDelegate delegate) {
    this.delegate = delegate;
  }

  public interface AccountSelectionDelegate {
    public void onSelectAccount(android.accounts.Account account);
  }

  private static class ViewHolder {
    TextView text;
  }

  /**
   * Rows show only each account's name, using a custom row layout rather than the simple item
   * layout passed to the super constructor.
   */
  private static class AccountArrayAdapter extends ArrayAdapter<android.accounts.Account> {

    private android.accounts.Account[] mInfos;

    private LayoutInflater mLayoutInflater;

    public AccountArrayAdapter(Context context, int textViewResourceId, android.accounts.Account[] infos) {
      super(context, textViewResourceId, infos);
      mInfos = infos;
      mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A new row is inflated and tagged only when no recycled view is offered; recycled rows
      // already carry their ViewHolder in the tag, which avoids another findViewById.
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.choose_account_row, null);
        holder = new ViewHolder();
        holder.text = (TextView) convertView.findViewById(R.id.account_row_text);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.text.setText(mInfos[position].name);
      return convertView;
    }
  }

  /**
   * Reports start and stop to the agent's application state monitor, paired with onStop below.
   */
  @Override public void onStart() {
    super.onStart();
    ApplicationStateMonitor.getInstance().activityStarted();
  }

  @Override public void onStop() {
    super.onStop();
    ApplicationStateMonitor.getInstance().activityStopped();
  }
}
