/*
 * Runs the guild leader's actions using the guild-manage script, each from a freshly opened guild
 * panel. openGuild clears any open panels with the back key and opens 帮派, which asks for the
 * nearby players (55). manage then opens 帮派管理 and one of its entries. Both helpers count the
 * requests so far to know the panel really reopened, so the steps must run in this order. sent()
 * polls the received 54 frames for an exact payload.
 */
package com.renbebex;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The guild panel of its 帮主 (rank 1): the first tab, 邀请入帮, lists the players near and invites
 * one (54 sub 6, the player's id); 帮众列表's 逐出帮派 asks first and dismisses the member (54 sub 11); 帮派管理's
 * 招收帮众 lists the applicants and 招收入帮 takes one in (9), 调整位阶 gives a member a rank (20),
 * 变更帮派公告 sends the typed notice (16) and 帮主传位 starts handing over the lead (19); the
 * server's answers show in the list and the hero's state.
 */
@Config(shadows = StartRun.Screen.class)
public class GuildManageTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/guild-manage.txt";
    }

    private boolean sent(int... bytes) throws InterruptedException {
        // The ints are narrowed to bytes so values like 0xb9 can be written as they read; 0xb9
        // becomes -71.
        byte[] want = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            want[i] = (byte) bytes[i];
        }
        // Matches any 54 frame received so far, not only the newest one.
        return Phone.waitFor(() -> Arrays.stream(frames(54)).anyMatch(f -> Arrays.equals(f.payload, want)));
    }

    /** Main menu, 帮派: the first tab, 邀请入帮, asks who is near (55), listed in the panel (the
     * back key first leaves a panel still open). */
    private void openGuild(View root, int asks) throws Exception {
        // At most three back presses; the loop stops as soon as the world (mode 0) is reached.
        for (int i = 0; i < 3 && GameEngine.screenMode != 0; i++) {
            Phone.key(root, 4);
            Phone.idle(800);
        }
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 667, 210);
        // asks is the number of 55 frames expected by now, one per opening, so each call passes
        // one more than the last.
        assertTrue(Phone.waitFor(() -> frames(55).length == asks && GameEngine.screenMode == 16));
        Phone.idle(800);
    }

    /** 帮派管理 (it asks the transfer state, 22), then its entry at this row. */
    private void manage(View root, int asks, int y) throws Exception {
        openGuild(root, asks);
        Phone.touch(root, 60, 284);
        // Each opening of 帮派管理 sends 54 sub 22, and the two openGuild calls before the first
        // manage sent none, so the expected count is asks - 2: manage(root, 3, …) expects one.
        assertTrue(Phone.waitFor(() -> Arrays.stream(frames(54)).filter(f -> f.payload[0] == 22).count() == asks - 2));
        Phone.idle(800);
        Phone.touch(root, 400, y);
        Phone.idle(1000);
    }

    @Test
    public void theLeaderInvitesDismissesRecruitsRanksPostsAndHandsOver() throws Exception {
        View root = world();
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().getGuildRank() == 1));

        // 邀请入帮: Alice's row invites her (54 sub 6, 3602 = 12 0e 00 00).
        openGuild(root, 1);
        Phone.touch(root, 400, 117);
        // 0x0e12 is 3602.
        assertTrue(sent(6, 0x12, 0x0e, 0, 0));

        // 帮众列表: Member's (3001 = b9 0b 00 00) fourth entry, 逐出帮派, asks; 确定 dismisses.
        openGuild(root, 2);
        Phone.touch(root, 60, 222);
        // Opening 帮众列表 asks for the members in mode 1.
        assertTrue(sent(10, 1));
        Phone.idle(1000);
        Phone.touch(root, 400, 147);
        Phone.idle(800);
        Phone.touch(root, 350, 207);
        Phone.idle(1000);
        // The confirm button of the prompt that 逐出帮派 raises.
        Phone.touch(root, 192, 397);
        assertTrue(sent(11, 0xb9, 0x0b, 0, 0));

        // 帮派管理, 招收帮众 (8): Applicant's (3005 = bd 0b 00 00) 招收入帮 takes him in (9, yes).
        manage(root, 3, 117);
        // 招收帮众 sends sub 8 with no more bytes.
        assertTrue(sent(8));
        Phone.touch(root, 400, 117);
        Phone.idle(800);
        Phone.touch(root, 250, 115);
        // The 1 before the id is the yes answer.
        assertTrue(sent(9, 1, 0xbd, 0x0b, 0, 0));

        // 调整位阶 lists the members (10, mode 1); Member's first rank, 副帮主, is given (20, rank 2).
        manage(root, 4, 147);
        // Two sub 10 frames by now: one from 帮众列表 earlier and one from this listing.
        assertTrue(Phone.waitFor(() -> Arrays.stream(frames(54)).filter(f -> f.payload[0] == 10).count() == 2));
        Phone.idle(1000);
        Phone.touch(root, 400, 147);
        Phone.idle(1000);
        Phone.touch(root, 210, 157);
        // After the member id, the rank follows as two little-endian bytes.
        assertTrue(sent(20, 0xb9, 0x0b, 0, 0, 2, 0));
        Object panel = field(MainCanvas.getInstance().getGameView(), "guildPanel");
        // The second row's grade moves to 2 only once the answer arrives.
        assertTrue(Phone.waitFor(() -> field(((Object[]) field(panel, "memberList"))[1], "grade").equals(2)));

        // 变更帮派公告: the form's text goes out as the notice (16, its length, the text).
        manage(root, 5, 177);
        // The form is in its own window, so focus is looked up from the root view.
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        Phone.type(root.getRootView(), "Hi");
        Phone.touch(root, 400, 114);
        // The length 4 is the byte length of "Hi" in UTF-16LE, followed by its two chars in
        // little-endian order.
        assertTrue(sent(16, 4, 0, 'H', 0, 'i', 0));

        // 帮主传位: 立即传位 starts the transfer (19, from state 0); the answer marks it started.
        manage(root, 6, 267);
        Phone.touch(root, 210, 221);
        assertTrue(sent(19, 0));
        // The retire state turns 1 only on the server's answer.
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().getRetireState() == 1));
    }
}
