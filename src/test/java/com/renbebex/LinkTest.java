/*
 * Opens the main menu from the world and follows System to 账号设置. It then reads the activity
 * Robolectric recorded as started, and checks that it is a VIEW intent for the game's page.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;

/**
 * The game's web page: this build's title list has no link entry, the world's main menu has one
 * (System, 账号设置), which hands the page to the phone's browser.
 */
@Config(shadows = StartRun.Screen.class)
public class LinkTest extends PhoneTest {
    @Test
    public void accountSettingsInTheMainMenuOpensTheGamesPageInTheBrowser() throws Exception {
        View root = world();

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // System (cell 7), then 账号设置, the first entry of its list.
        Phone.touch(root, 311, 360);
        Phone.idle(500);
        Phone.touch(root, 280, 278);

        // peek leaves the intent queued, so waiting on it does not use it up before
        // getNextStartedActivity takes it below.
        assertTrue(Phone.waitFor(() -> shadowOf(MainActivity.getInstance()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(MainActivity.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The data string is compared whole, so a change to the link in the menu must be mirrored
        // here.
        assertEquals("http://wap.game.example", intent.getDataString());
    }
}
