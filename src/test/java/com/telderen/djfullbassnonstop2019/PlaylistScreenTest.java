/*
 * Drives the Audio604832 activity in Robolectric and calls host.run() after each step that starts
 * background work, so the manager and audio service finish before the assertions. The cases cover
 * three flows: a first launch that expands and saves, a relaunch that loads the saved file with
 * its modes, and the refresh menu item.
 */
package com.telderen.djfullbassnonstop2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen's list: built from the track arrays on the first launch, loaded from the saved file
 * afterwards, refreshed from the menu and saved on stop.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    /**
     * setup() takes the activity through create, start and resume. host.run() then lets the
     * playlist work it started complete.
     */
    private Audio604832 launch() {
        Audio604832 screen = Robolectric.buildActivity(Audio604832.class).setup().get();
        host.run();
        return screen;
    }

    /**
     * The list has no size until it is measured and laid out. Without this,
     * findViewHolderForAdapterPosition finds no holder for the row.
     */
    private static String row(Audio604832 screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void firstLaunchExpandsTheTrackArraysAndSavesTheList() {
        Audio604832 screen = launch();

        assertEquals("DJ Full Bass Nonstop", screen.getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bass Line", row(screen, 1));
        assertEquals("No track playing", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio604832_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("Audio604832_playlist.json").exists());
    }

    @Test
    public void laterLaunchLoadsTheSavedListWithTheStoredModes() {
        ActivityController<Audio604832> first = Robolectric.buildActivity(Audio604832.class).setup();
        host.run();
        // Moves to track index 1 and sets shuffle and repeat. Stopping and destroying the activity
        // then stores these, and host.run() lets that save finish.
        first.get().findViewById(R.id.next).performClick();
        host.run();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.pause().stop().destroy();
        host.run();

        // Clears the static playlist so the second launch must read the file rather than reuse
        // memory.
        Audio604832_PlaylistManager.setCurrentPlaylist(null);
        Audio604832 screen = launch();

        Playlist loaded = Audio604832_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio604832_PlaylistManager.getStatus(app));
        assertEquals(3, loaded.size());
        // The index saved on stop shows the list was loaded, not built afresh
        assertEquals(1, loaded.currentIndex());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.mode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        // The audio service is expected to hold an equal playlist after the relaunch.
        assertEquals(loaded, host.service(AudioService.class).getPlaylist());
        assertEquals("Warm Up", row(screen, 0));
    }

    @Test
    public void refreshReExpandsWithItsSpinner() {
        ActivityController<Audio604832> controller = Robolectric.buildActivity(Audio604832.class).setup();
        host.run();
        Menu menu = shadowOf(controller.get()).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);

        // The refresh item's action view stays expanded while the expansion runs. It collapses
        // once host.run() lets the expansion finish.
        controller.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio604832_PlaylistManager.getStatus(app));
    }
}
