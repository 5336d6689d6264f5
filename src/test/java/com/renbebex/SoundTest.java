/*
 * Goes through login by hand instead of world(), so the MediaPlayer hooks are set before any
 * player is created. The info provider gives every source media info. The create listener records
 * each player in a copy-on-write list, so adding while sceneTune iterates cannot throw. sceneTune
 * looks for any player whose source is not the title's m_login track and is in the given state. It
 * must be started in the world and END once the sound row is touched.
 */
package com.renbebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * With the sound on, the world plays its scene's tune (an R.raw track other than the title's);
 * the game settings' 声音开关 row stops it.
 */
@Config(shadows = StartRun.Screen.class)
public class SoundTest extends PhoneTest {
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @Test
    public void theSceneMusicPlaysInTheWorldAndStopsWhenSwitchedOff() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StartRun.Screen.pixels = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        View root = title();
        // Login then goes through enterAccount, toCharacters and toWorld, as world() does for the
        // other tests.
        Phone.touch(root, 766, 34);
        assertTrue(Phone.waitFor(() -> MainCanvas.autoLogin2));
        Phone.idle(1000);
        enterAccount(root, "tester1", "secret1");
        toCharacters(root);
        toWorld(root);
        assertTrue(Phone.waitFor(() -> sceneTune(State.STARTED)));

        // Main menu, cell 11's list, 游戏设置; the sound switch is its first row.
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 489, 360);
        Phone.idle(500);
        Phone.touch(root, 454, 248);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 23));
        Phone.idle(500);
        // The sound switch is the first row at y 107. In SettingsTest, 屏蔽附近玩家 is the fifth row at
        // 375, so rows are 67 px apart.
        Phone.touch(root, 640, 107);
        assertTrue(Phone.waitFor(() -> sceneTune(State.END)));
    }

    private boolean sceneTune(State state) {
        // END is the shadow's state after release, so a player that is only paused or stopped does
        // not match.
        return players.stream().anyMatch(p -> shadowOf(p).getSourceResId() != R.raw.m_login && shadowOf(p).getState() == state);
    }
}
