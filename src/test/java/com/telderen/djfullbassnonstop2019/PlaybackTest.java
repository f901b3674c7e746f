/*
 * Tests playback through the Audio604832 screen, with every service hosted by AppHost.
 * ShadowMediaPlayer makes each track last 10 seconds and prepare at once, so advancing the main
 * looper's clock can move the time labels and reach a track's end. Each action (an item click, a
 * button click or a menu choice) is followed by host.run(). That carries the started intents to
 * AudioService and delivers its broadcasts back to the screen before the assertions read the
 * controls. The list shows Warm Up at index 0 and Bass Line at index 1, and index 2 is its last
 * track.
 */
package com.telderen.djfullbassnonstop2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playback from the screen: the list, the music controls and the options menu drive the audio
 * service, whose broadcasts update the controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio604832 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // Every bundled track lasts ten seconds and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        // setup() takes the screen through create, start and resume; host.run() then answers its
        // service bindings and starts.
        screen = Robolectric.buildActivity(Audio604832.class).setup().get();
        host.run();
        // The same AudioService instance that the screen is bound to, so its state can be checked
        // directly.
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Menu choices go straight to onOptionsItemSelected, using the item from the menu the
        // screen created.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void playToTheEnd() {
        // Advances the clock by a whole track's 10 seconds so the player reaches the end;
        // host.run() then handles what the completion started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.run();
    }

    @Test
    public void tappingATrackPlaysIt() {
        // Index 1 is Bass Line, and its 10000 ms length shows as 0:10 in the total time.
        screen.onItemClick(1);
        host.run();

        assertTrue(service.isPlaying());
        assertEquals("Bass Line", service.currentTitle());
        assertEquals("Bass Line", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
    }

    @Test
    public void pauseAndPlaySwapAndTheTimeBlinksWhilePaused() {
        screen.onItemClick(0);
        host.run();
        // Three seconds of playback before the pause, so the resumed position can be checked
        // against 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(R.id.pause);

        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        boolean blinked = false;
        // Samples the time label every 500 ms for 1.5 seconds; a blink only needs the label to be
        // hidden at one sample.
        for (int tick = 0; tick < 3; ++tick) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinked |= !visible(R.id.time_current);
        }
        assertTrue(blinked);

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Warm Up", service.currentTitle());
        // Playback resumes from where the pause left it, not from the start.
        assertTrue(service.position() >= 3000);
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuResetsTheControls() {
        screen.onItemClick(0);
        host.run();
        menu(R.id.stop);

        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertFalse(service.hasTrack());
        assertTrue(visible(R.id.play));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevAndNextMovePlaybackOrOnlyTheCurrentTrack() {
        // With nothing playing, next starts playback on the second track, and prev goes back to
        // the first.
        click(R.id.next);
        assertEquals("Bass Line", service.currentTitle());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Warm Up", service.currentTitle());

        // While the service holds another list, next only moves this list's current track
        Playlist other = new Playlist.Builder("other", "other").build();
        // The service now holds a different, empty playlist.
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(other, service.getPlaylist());
        assertEquals("Warm Up", service.currentTitle());
        // Only the screen's own playlist moves to index 1; the service keeps the other list, and
        // its reported title stays Warm Up.
        assertEquals(1, Audio604832_PlaylistManager.getCurrentPlaylist().currentIndex());
    }

    @Test
    public void seekingMovesThePlayerAndTheTime() {
        screen.onItemClick(0);
        host.run();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged the bar (fromUser true) to 4000 ms; idling
        // then delivers the effects of the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4000, service.position());
        assertEquals(4000, seekBar.getProgress());
        // 4000 ms formats as 0:04.
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());

        // The repeat button cycles from off to one track, then to all tracks, then back to off,
        // with a toast on each of the first two clicks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the modes just set.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());

        menu(R.id.goto_current_track);
        // Nothing has been played in this test, so there is no current track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atATracksEndTheRepeatModeDecidesWhatPlays() {
        // Index 2 is the last track, so with repeat off, reaching its end stops the player.
        screen.onItemClick(2);
        host.run();
        playToTheEnd();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        // One click sets repeat to one track, so Bass Line starts over when it ends.
        click(R.id.indicator_repeat);
        screen.onItemClick(1);
        host.run();
        playToTheEnd();
        assertEquals("Bass Line", service.currentTitle());
        assertTrue(service.isActive());

        // A second click sets repeat to all tracks, so the end of the last track wraps around to
        // Warm Up.
        click(R.id.indicator_repeat);
        screen.onItemClick(2);
        host.run();
        playToTheEnd();
        assertEquals("Warm Up", service.currentTitle());
        assertTrue(service.isActive());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // With no media info for any source, the player cannot prepare Warm Up, and the title
        // shows the error instead.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        screen.onItemClick(0);
        host.run();

        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("Unable to play Warm Up", text(R.id.track_title));
    }
}
