/*
 * Builds playlists of asset tracks with list() and checks the rules that keep a playlist's index
 * in range: moving forward and back, wrapping when all tracks repeat, shuffle order, and the tests
 * that compare playlists and find tracks.
 */
package com.telderen.djfullbassnonstop2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Navigation rules of a playlist, as the screen and the audio service use them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Uses each file name as its title too, passes an empty description array, and gives every
     * track the type "asset". For example, list("id", "a", "b") yields two tracks titled "a" and
     * "b".
     */
    private static Playlist list(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.Builder(id, "name").setResources(files, files, new String[0], types).build();
    }

    @Test
    public void advanceAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist playlist = list("id", "a", "b", "c");
        assertEquals(0, playlist.currentIndex());
        // At index 0, previous() returns false without moving.
        assertFalse(playlist.previous());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // At the last index, advance() returns false and the index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, advancing from 2 wraps to 0, and previous() from 0 wraps back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());

        // An out-of-range index leaves the current index unchanged.
        playlist.setCurrentIndex(7);
        assertEquals(2, playlist.currentIndex());
        assertFalse(playlist.canPlayAt(3));
        assertNull(playlist.itemAt(-1));
        // A playlist without tracks reports -1 as its index.
        assertEquals(-1, list("id").currentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = list("id", "a", "b", "c", "d", "e");
        playlist.setCurrentIndex(3);
        playlist.mode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        // The current track comes first in the new order
        assertFalse(playlist.previous());
        assertEquals(3, playlist.currentIndex());

        Set<Integer> visited = new HashSet<>();
        visited.add(playlist.currentIndex());
        // Each advance must reach an index not seen before. Five distinct indices in total shows
        // the shuffled order covers every track once.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.currentIndex()));
        }
        assertEquals(5, visited.size());
    }

    @Test
    public void copiesOfAListAreTheSameButOnlyEqualTracksMatch() {
        Playlist playlist = list("id", "a", "b");
        // sameAs compares ids only, so a different track list with id "id" still counts.
        assertTrue(playlist.sameAs(list("id", "x")));
        assertFalse(playlist.sameAs(list("other", "a", "b")));
        // matches needs the same tracks in the same order. contains is true when some track of the
        // other list is in this one, whatever the ids.
        assertTrue(playlist.matches(list("id", "a", "b")));
        assertFalse(playlist.matches(list("id", "b", "a")));
        assertTrue(playlist.contains(list("other", "b")));
        assertFalse(playlist.contains(list("id", "c")));

        assertEquals(1, playlist.indexOf("b"));
        assertEquals(1, playlist.indexOf(list("x", "b").itemAt(0)));
        // The same file with another title gives -1, so looking up an item compares more than its
        // file.
        assertEquals(-1, playlist.indexOf(new AudioItem("b", "other title", "", "asset")));
    }
}
