package com.telderen.djfullbassnonstop2019;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchShowsTheSampleTracks() {
        AppHost host = new AppHost();
        ActivityController<Audio604832> controller = Robolectric.buildActivity(Audio604832.class).setup();
        host.run();
        Audio604832 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track playing", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
