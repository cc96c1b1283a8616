package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutsInflateThroughTheThreeRClasses() {
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(com.pelnenix.appDgLV2WgRoq.R.layout.view_event_directory, new FrameLayout(RuntimeEnvironment.getApplication()), false);
        assertNotNull(view);
        assertEquals(com.pelnenix.appDgLV2WgRoq.R.layout.view_event_directory, com.pelnenix.bearing.R.layout.view_event_directory);
        assertEquals(com.pelnenix.bearing.R.string.cc_application_oid, com.zenlavo.pollingsdk.R.string.cc_application_oid);
    }
}
