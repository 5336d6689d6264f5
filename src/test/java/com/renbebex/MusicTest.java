/*
 * Records every MediaPlayer the program creates through Robolectric's create listener. It taps the
 * title's music button twice and checks by player state that the title tune started and then
 * ended. It also checks that MainCanvas.autoLogin2 follows the button each time.
 */
package com.renbebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import unnamed.MainCanvas;

/** The title's music button (top right) starts the title tune (R.raw.m_login) and stops it. */
public class MusicTest extends PhoneTest {
    /**
     * Copy-on-write, so the listener can add players while titleTune streams over the list.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @Test
    public void theMusicButtonPlaysTheTitleTuneAndStopsIt() throws Exception {
        // The phone can play any sound the program hands it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View root = title();
        // The flag starts false, so each tap is seen to switch it.
        assertFalse(MainCanvas.autoLogin2);

        Phone.touch(root, 766, 34);
        assertTrue(Phone.waitFor(() -> titleTune(State.STARTED)));
        assertTrue(MainCanvas.autoLogin2);

        Phone.touch(root, 766, 34);
        assertTrue(Phone.waitFor(() -> titleTune(State.END)));
        assertFalse(MainCanvas.autoLogin2);
    }

    private boolean titleTune(State state) {
        // Any recorded player on the tune in the given state counts, so an older player's state
        // does not hide a newer one.
        return players.stream().anyMatch(p -> shadowOf(p).getSourceResId() == R.raw.m_login && shadowOf(p).getState() == state);
    }
}
