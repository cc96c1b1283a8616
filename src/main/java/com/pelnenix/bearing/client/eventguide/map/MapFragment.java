package com.pelnenix.bearing.client.eventguide.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appDgLV2WgRoq.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A location's map (nx://map?tableName=maps&oid=<map>&locationOids=<location>, what the Navigator
 * makes of a map detail URL and of a location on an IMAGE map): the image of the map's unpacked
 * package, named by its map.json. While the map is still unpacking it shows the progress that
 * MapInflateManager broadcasts ("com.pelnenix.MAP_PROGRESS"), then the map.
 */
public class MapFragment extends Fragment {
    private static final String TAG = MapFragment.class.getSimpleName();

    private Map map;
    /** The folder the map's package unpacks into; null for a map without a package. */
    private File folder;
    private TextView progressText;
    private ProgressBar progress;
    private ImageView image;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (map != null && map.getOid().equals(intent.getStringExtra("oid"))) {
                show(intent.getStringExtra("title"), intent.getFloatExtra("progress", 0));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String oid = getArguments().getString("oid");
        if (oid == null) {
            // A session's map link names only its location.
            Location location = SyncObject.findFirstByOid(Location.class, getArguments().getString("locationOids"));
            oid = location != null ? location.getMapOid() : null;
        }
        map = SyncObject.findFirstByOid(Map.class, oid);
        Asset zip = map == null ? null : SyncObject.findFirstByCriteria(Asset.class,
                "entity_table_name = ? AND entity_record_oid = ? AND asset_path LIKE ?", new String[]{"maps", map.getOid(), "%.zip"});
        folder = zip != null ? MapInflateManager.targetFolderFor(MapInflateManager.zipFileFor(zip.getAssetPath())) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_map, container, false);
        progressText = (TextView) view.findViewById(R.id.map_progress_text);
        progress = (ProgressBar) view.findViewById(R.id.map_progress);
        image = (ImageView) view.findViewById(R.id.map_image);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(progressReceiver,
                new IntentFilter("com.pelnenix.MAP_PROGRESS"));
        if (map != null) {
            getActivity().setTitle(map.getName());
            show(getString(com.pelnenix.bearing.R.string.unpacking_x, map.getName()), 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(progressReceiver);
    }

    /**
     * Shows the map once it is unpacked, else the text and the progress (0 to 1) of the unpacking.
     */
    private void show(String text, float fraction) {
        File imageFile = imageFile();
        if (imageFile != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(imageFile.getPath()));
        } else {
            progressText.setText(text);
            progress.setProgress((int) (fraction * 100));
        }
        progressText.setVisibility(imageFile == null ? View.VISIBLE : View.GONE);
        progress.setVisibility(imageFile == null ? View.VISIBLE : View.GONE);
        image.setVisibility(imageFile != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The map's image as its map.json names it, or null while the package is not unpacked.
     */
    private File imageFile() {
        byte[] json = folder != null ? FilesystemUtil.readDataFromFile(new File(folder, "map.json").getPath()) : null;
        if (json == null) {
            return null;
        }
        try {
            return new File(folder, new JSONObject(new String(json, StandardCharsets.UTF_8)).getString("image"));
        } catch (JSONException e) {
            CCLogger.warn(TAG, "imageFile", "no image in " + folder + ": " + e.getMessage());
            return null;
        }
    }
}
