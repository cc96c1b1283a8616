/*
 * scan() names a new photo file, remembers it in pendingPhoto and starts the camera.
 * onActivityResult then turns the photo into a pending JSON file and starts the upload service.
 * refresh() rebuilds the list from the photos folder. It runs on setup, on resume, after a scan
 * and on the service's upload broadcast, and each row's status is read from whether its pending
 * file still exists. pendingPhoto is the only state kept across recreation, so a camera result can
 * still be matched to its file.
 */
package com.pelnenix.bearing.client.leadscanning;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.global.controller.CustomCameraController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lead scanning (nx://leadsList), for a lead gatherer of the event: "Scan a badge" takes a photo
 * of an attendee's badge with the camera (CustomCameraController) and lists it, newest first, as
 * waiting or uploaded. Each scan's photo is kept in the "lead_photos" folder of the app's files;
 * the scan, {"scanned_at": hub date, "badge_photo": the JPEG in Base64}, waits in the scans
 * folder of ScansUploadingService with the role's submit URL (User.getLeadSubmitUrl) until that
 * service has posted it.
 */
public class LeadsListFragment extends ListViewFragment {

    private static final String TAG = LeadsListFragment.class.getSimpleName();
    /**
     * onActivityResult uses this to tell the camera's result from other results delivered to this
     * fragment.
     */
    private static final int REQUEST_SCAN = 31;
    private static final String PHOTOS_FOLDER = "lead_photos";
    /**
     * Bundle key under which onSaveInstanceState keeps pendingPhoto's path, so a recreated
     * fragment can still finish the scan.
     */
    private static final String STATE_PENDING_PHOTO = "pending_photo";

    /** The photo being taken: its file in the photos folder. */
    private File pendingPhoto;

    /**
     * Rebuilds the rows when ScansUploadingService reports uploads, so waiting scans show as
     * uploaded; it is registered only between onResume and onPause.
     */
    private final BroadcastReceiver uploaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the photo being taken, so a camera result that reaches a recreated fragment
        // still finds its file.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_PENDING_PHOTO) != null) {
            pendingPhoto = new File(savedInstanceState.getString(STATE_PENDING_PHOTO));
        }
        View view = inflater.inflate(R.layout.view_leads_list, container, false);
        view.findViewById(R.id.leads_scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
        return view;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        setTitle(getString(com.pelnenix.bearing.R.string.cc_lead_scanning));
        setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.leads_no_scans));
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, so the refresh after registering picks up
        // uploads that finished in the meantime.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploaded,
                new IntentFilter(ScansUploadingService.ACTION_SCANS_UPLOADED));
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingPhoto != null) {
            outState.putString(STATE_PENDING_PHOTO, pendingPhoto.getPath());
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploaded);
        super.onPause();
    }

    private void scan() {
        // The file name carries the current time in milliseconds, so for counts of equal length
        // the names sort by scan time, e.g. scan_2000.jpg after scan_1000.jpg; refresh relies on
        // this for newest first.
        File folder = new File(getActivity().getFilesDir(), PHOTOS_FOLDER);
        folder.mkdirs();
        pendingPhoto = new File(folder, "scan_" + System.currentTimeMillis() + ".jpg");
        Intent camera = new Intent(getActivity(), CustomCameraController.class);
        // EXTRA_OUTPUT is the standard camera-intent extra for where the image goes, pointing here
        // at the file in the photos folder.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pendingPhoto));
        startActivityForResult(camera, REQUEST_SCAN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests are ignored, and so is a result with no photo pending.
        if (requestCode != REQUEST_SCAN || pendingPhoto == null) {
            return;
        }
        File photo = pendingPhoto;
        // Cleared before any outcome, so no later result can reuse this photo.
        pendingPhoto = null;
        // refresh lists every file in the photos folder, so a cancelled camera or a missing file
        // must leave nothing behind or a scan row would appear for it.
        if (resultCode != Activity.RESULT_OK || !photo.isFile()) {
            photo.delete();
            return;
        }
        // A failure to read the photo or to write the pending scan deletes the photo as well, so
        // the list shows no scan that has no pending file to upload.
        try {
            byte[] badgePhoto = FilesystemUtil.readDataFromFile(photo.getPath());
            if (badgePhoto == null) {
                throw new IOException("cannot read the photo");
            }
            JSONObject scan = new JSONObject();
            // The photo file's modification time stands for the scan time.
            scan.put("scanned_at", DateUtility.HUB_DATE_FORMATTER.format(new Date(photo.lastModified())));
            // NO_WRAP keeps the Base64 text free of line breaks.
            scan.put("badge_photo", Base64.encodeToString(badgePhoto, Base64.NO_WRAP));
            JSONObject pending = new JSONObject();
            pending.put("submit_url", User.getInstance().getLeadSubmitUrl());
            pending.put("scan", scan);
            // For example, scan_1000.jpg gives scan_1000.json in the scans folder; while that file
            // exists, the row shows as waiting.
            if (FilesystemUtil.saveDataToFile(pending.toString().getBytes("UTF-8"), pendingFile(getActivity(), photo).getPath()) == null) {
                throw new IOException("cannot write the scan");
            }
        } catch (IOException | JSONException e) {
            CCLogger.error(TAG, "onActivityResult", "could not keep the scan " + photo.getName(), e);
            photo.delete();
            return;
        }
        // The list is refreshed first so the new scan shows as waiting; startService then starts
        // an upload only when the lead_retrieval feature is enabled.
        refresh();
        ScansUploadingService.startService(getActivity(), "badge scanned");
    }

    /** The scan of the photo as it waits for ScansUploadingService: same name, .json. */
    private static File pendingFile(Context context, File photo) {
        // The photo and its pending file are paired by name alone, so renaming either breaks the
        // waiting or uploaded status in the list.
        return new File(ScansUploadingService.getScansFolder(context), photo.getName().replace(".jpg", ".json"));
    }

    private void refresh() {
        // The broadcast receiver and setup can also call this when the fragment has no activity or
        // view, and then there is nothing to show.
        if (getActivity() == null || getView() == null) {
            return;
        }
        File[] photos = new File(getActivity().getFilesDir(), PHOTOS_FOLDER).listFiles();
        // listFiles returns null when the folder does not exist yet, before the first scan; the
        // list is then empty.
        List<File> scans = new ArrayList<File>(photos != null ? Arrays.asList(photos) : Collections.<File>emptyList());
        // File compares by path, so reverse order puts the higher timestamps, the newest scans,
        // first.
        Collections.sort(scans, Collections.reverseOrder());
        // Each row's status is read from disk when the row is drawn, so it follows the pending
        // file even between refreshes.
        setListAdapter(new ArrayAdapter<File>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, scans) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                File photo = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getString(com.pelnenix.bearing.R.string.leads_scanned_at,
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(photo.lastModified()))));
                ((TextView) row.findViewById(android.R.id.text2)).setText(pendingFile(getContext(), photo).isFile()
                        ? com.pelnenix.bearing.R.string.leads_scan_waiting : com.pelnenix.bearing.R.string.leads_scan_uploaded);
                return row;
            }
        });
    }
}
