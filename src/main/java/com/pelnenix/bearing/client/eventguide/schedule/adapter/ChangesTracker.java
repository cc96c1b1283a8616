/*
 * Records which list positions are toggled away from their starting state, keyed by position with
 * the item's uid, and lets a listener veto each toggle, in which case the record is restored.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class ChangesTracker {
	private final SparseArray<String> tracker = new SparseArray<String>();
	private final WeakReference<OnToggleListener> listenerRef;

	public interface OnToggleListener {
		boolean onChange(boolean active, String oid);
	}

	public ChangesTracker(OnToggleListener listener) {
		this.listenerRef = new WeakReference<OnToggleListener>(listener);
	}

	public boolean toggle(int position, String uid, boolean startValue) {
		boolean changed = false;
		boolean act;

		if (tracker.get(position) == null) {
			tracker.put(position, uid);
			changed = true;
		} else {
			tracker.remove(position);
		}

		// New state is startValue XOR changed: starting true, the first toggle stores the entry
		// and yields false.
		act = (!startValue && changed) || (startValue && !changed);

		// Once the listener has been garbage collected, toggles are kept without any check.
		if (listenerRef.get() != null) {
			if (!listenerRef.get().onChange(act, uid)) {
				// The listener rejected the change, so undo it
				if (changed) {
					tracker.remove(position);
				} else {
					tracker.put(position, uid);
				}

				return false;
			}
		}

		return true;
	}

	public boolean has(int position) {
		return tracker.get(position) != null;
	}
}
