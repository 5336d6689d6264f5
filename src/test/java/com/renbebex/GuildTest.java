/*
 * Drives the guild panel using the guild script, taking the hero from no guild, into Dragons, and
 * back out. The invitation prompt shows on entering the world. openGuild opens 帮派 from the main
 * menu, and the panel's first request depends on the hero: the guild list (54 sub 2) with no
 * guild, the info (13) with one. sent() polls all received 54 frames for an exact payload, and
 * guild ids go out as little-endian ints.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * A guild's invitation is accepted (54 sub 7). The guild panel (main menu, 帮派): with no guild,
 * its 加入帮派 tab lists the guilds (54 sub 2), a row's 帮派信息 asks for the detail (14) and its
 * 申请加入 applies (3); once the server gives the hero a guild, the panel shows its info (13), the
 * member list (10), a member's 加为好友 (43), and 脱离帮派 leaves (12).
 */
@Config(shadows = StartRun.Screen.class)
public class GuildTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/guild.txt";
    }

    private boolean sent(int... bytes) throws InterruptedException {
        // Narrowing lets values like 0x5a be written as bytes.
        byte[] want = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            want[i] = (byte) bytes[i];
        }
        return Phone.waitFor(() -> Arrays.stream(frames(54)).anyMatch(f -> Arrays.equals(f.payload, want)));
    }

    /**
     * Only opens the panel; callers wait for the request it sends.
     */
    private void openGuild(View root) throws Exception {
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 667, 210);
    }

    @Test
    public void theGuildPanelListsAppliesAndActs() throws Exception {
        View root = world();
        GameEngine game = MainCanvas.getInstance().getGameView();
        // Tigers' invitation (7002 = 5a 1b 00 00): 确定 accepts (7, the id, 1).
        Phone.idle(1000);
        Phone.touch(root, 192, 397);
        assertTrue(sent(7, 0x5a, 0x1b, 0, 0, 1));
        openGuild(root);
        // Without a guild, the panel asks for the list with sub 2 and a 1.
        assertTrue(sent(2, 1));
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 16));
        Phone.idle(800);
        // Dragons (7001 = 59 1b 00 00): 帮派信息, then the detail's 申请加入.
        Phone.touch(root, 400, 117);
        Phone.idle(800);
        Phone.touch(root, 403, 165);
        assertTrue(sent(14, 0x59, 0x1b, 0, 0));
        Phone.idle(1500);
        Phone.touch(root, 192, 397);
        assertTrue(sent(3, 0x59, 0x1b, 0, 0));
        // hasRoleId turns true once the server's answer gives the hero a guild.
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().hasRoleId()));

        // In the guild: the panel opens on its info, then 帮众列表.
        Phone.idle(500);
        Phone.touch(root, 748, 448);
        Phone.idle(1000);
        openGuild(root);
        assertTrue(sent(13));
        Object panel = field(game, "guildPanel");
        // viewMode reaching 1, together with bangName, shows that the info answer has been
        // applied.
        assertTrue(Phone.waitFor(() -> field(panel, "viewMode").equals(1)));
        assertEquals("Dragons", field(panel, "bangName"));
        // Its answer ends the wait (请稍候...).
        assertTrue(Phone.waitFor(() -> field(game, "hasOverlay").equals(false)));
        Phone.touch(root, 60, 160);
        assertTrue(sent(10, 1));
        // listSize 2 shows that the member list's answer has arrived.
        assertTrue(Phone.waitFor(() -> field(panel, "listSize").equals(2)));

        // Boss (3001 = b9 0b 00 00), second row: 加为好友.
        Phone.idle(800);
        Phone.touch(root, 400, 147);
        Phone.idle(800);
        Phone.touch(root, 350, 147);
        // 43 is not a 54 frame, so it is waited for directly: a leading 0, then Boss's id.
        assertArrayEquals(new byte[] {0, (byte) 0xb9, 0x0b, 0, 0}, server.waitFor(43, 10000).payload);

        // 脱离帮派 asks first; its 确定 leaves.
        Phone.idle(800);
        Phone.touch(root, 60, 222);
        Phone.idle(1000);
        Phone.touch(root, 192, 397);
        assertTrue(sent(12));
        // After 12 is sent, the hero's guild is cleared when the answer comes.
        assertTrue(Phone.waitFor(() -> !GameEngine.getHero().hasRoleId()));
    }
}
