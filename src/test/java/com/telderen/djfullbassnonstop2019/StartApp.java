/*
 * Launches the screen inside AppHost, lets its startup work finish, and prints what it shows: the
 * title, each track row, the now-playing line and the state of six control buttons. It prints and
 * asserts nothing.
 */
package com.telderen.djfullbassnonstop2019;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as Android starts the launcher screen, and prints what
 * the screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        Audio604832 screen = Robolectric.buildActivity(Audio604832.class).setup().get();
        host.run();

        System.out.println("Title: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // A height of 1600 lays out every row. findViewHolderForAdapterPosition returns null for a
        // row that was not laid out.
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("Track " + (i + 1) + ": " + text(row, R.id.title) + " - " + text(row, R.id.description));
        }
        View controls = screen.findViewById(R.id.music_controls);
        System.out.println("Now playing: " + text(controls, R.id.track_title) + "  " + text(controls, R.id.time_current)
                           + " / " + text(controls, R.id.time_total));
        // Each button is printed under its content description, followed by "shown" or "hidden"
        // and a note when it is disabled.
        for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat }) {
            View button = screen.findViewById(id);
            System.out.println("Button " + button.getContentDescription() + ": "
                               + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                               + (button.isEnabled() ? "" : ", disabled"));
        }
    }

    /**
     * Assumes the view with this id is a TextView and returns its current text.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
