/*
 * Plays a whole team story against the scripted server and checks each request the menus send.
 * sent() waits for a type-29 frame with an exact payload, count() counts frames by first byte, and
 * shown() looks for a world message. openTeam() and rowAction() turn menu paths into touches.
 * Frames accumulate over the whole test, so each openTeam() call names how many of its first
 * request must exist by then.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The team (29), played through the main menu's 队伍 cell and the 创建队伍 quick key: an invitation
 * answered puts the hero in a team, where it steps away (暂离队伍), is asked back and leaves; then
 * it joins from the list of near teams, creates a team, lets an applicant in, and as its leader
 * invites, kicks and hands over the lead. Each answer of the server changes what the menus offer;
 * each entry sends what its name says.
 */
@Config(shadows = StartRun.Screen.class)
public class TeamTest extends PhoneTest {
    @Override
    protected String script() {
        // The server's answers for the team story come from this script.
        return "src/test/resources/scripts/team.txt";
    }

    /** Waits for a team frame with exactly this payload. */
    private boolean sent(int... bytes) throws InterruptedException {
        // Converts each int to a byte so ids can be written as 0xb9 and the like: (byte) 0xb9 is
        // -71, as the received byte is.
        byte[] want = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            want[i] = (byte) bytes[i];
        }
        // Matches any frame received since the start, so an identical payload sent earlier also
        // satisfies it.
        return Phone.waitFor(() -> Arrays.stream(frames(29)).anyMatch(f -> Arrays.equals(f.payload, want)));
    }

    /** The team frames sent so far whose first byte is this one. */
    private long count(int first) {
        return Arrays.stream(frames(29)).filter(f -> f.payload[0] == first).count();
    }

    /** A message the world shows or has queued. */
    private boolean shown(String text) throws InterruptedException {
        Object engine = MainCanvas.getInstance().getGameView();
        // True when the text is the current message or is still waiting in the queue, so the
        // message is found in either state.
        return Phone.waitFor(() -> text.equals(field(engine, "creditsText"))
                || Arrays.asList((Object[]) field(engine, "messageQueue")).contains(text));
    }

    /**
     * Main menu, 队伍: the first tab opens at once, 邀请加入 (3, mode 1) out of a team or leading it,
     * 队员信息 (12, mode 1) as a member; the answer is listed in mode 7.
     */
    private void openTeam(View root, int first, int lists) throws Exception {
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 133, 210);
        // lists is the running total of this request. The member calls pass 12 with 1 and 2, and
        // the later calls pass 3 with 1 to 4, so each call waits for exactly one new list request.
        assertTrue(Phone.waitFor(() -> count(first) == lists));
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 7));
        Phone.idle(500);
    }

    /** A list row's menu (the first row's at 85, 115, ...; the second's 30 lower), one entry. */
    private void rowAction(View root, int row, int y) throws Exception {
        // Rows lie 30 px apart from y = 117, and the entry y is shifted the same way, so
        // rowAction(root, 1, 115) touches the row at 147 and the entry at 145.
        Phone.touch(root, 400, 117 + 30 * row);
        Phone.idle(800);
        Phone.touch(root, 350, y + 30 * row);
    }

    @Test
    public void theTeamMenusSendTheirRequests() throws Exception {
        View root = world();
        // Guest's answer to the hero's invitation is shown on the world.
        assertTrue(shown("Guest同意了你的组队邀请"));

        // The invitation's 确定: reply 6, accepted, the inviter's id (3001 = b9 0b 00 00). The answer
        // puts the hero in Leader's team: a member's tabs are 队员信息 (12, opened at once), 暂离队伍
        // (the first commit's disbandTeam: 13) and 退出队伍.
        Phone.touch(root, 192, 397);
        assertTrue(sent(6, 1, 0xb9, 0x0b, 0, 0));
        openTeam(root, 12, 1);
        assertTrue(sent(12, 1));
        Phone.touch(root, 60, 160);
        assertTrue(sent(13));
        // Leader's invitation back: 确定 returns (8, as the 归队 tab does).
        Phone.idle(1000);
        Phone.touch(root, 192, 397);
        assertTrue(sent(8));
        // Stepped away, the hero's second tab is 退出队伍: it asks first, its 确定 leaves (9).
        openTeam(root, 12, 2);
        Phone.touch(root, 60, 160);
        Phone.idle(1000);
        Phone.touch(root, 192, 397);
        assertTrue(sent(9));
        // Still one 13 frame: leaving through 退出队伍 sent 9, not another step-away.
        assertEquals(1, count(13));

        // Out of the team: the tabs are 邀请加入 (3, opened at once), 附近队伍 (7), whose team row's
        // first entry, 加入队伍, joins (5, the leader's id).
        assertTrue(Phone.waitFor(() -> !GameEngine.getHero().hasChain() && GameEngine.getHero().mountState == 0));
        openTeam(root, 3, 1);
        Phone.touch(root, 60, 160);
        assertTrue(sent(7, 1));
        Phone.idle(1000);
        rowAction(root, 0, 85);
        assertTrue(sent(5, 0xb9, 0x0b, 0, 0));

        // Quick key 创建队伍 (action 12) creates a team (1): the answer is shown and the hero leads;
        // the key then refuses and sends nothing.
        Phone.touch(root, 250, 438);
        assertTrue(sent(1));
        assertTrue(shown("创建队伍成功"));
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().isLeader()));
        // Applicant asks to join; the prompt's 确定 lets him in (4, yes, 3005 = bd 0b 00 00).
        Phone.idle(1000);
        Phone.touch(root, 192, 397);
        assertTrue(sent(4, 1, 0xbd, 0x0b, 0, 0));
        Phone.idle(500);
        Phone.touch(root, 250, 438);
        assertTrue(shown("不能创建队伍"));
        // Still one create frame: the second quick-key press sent nothing.
        assertEquals(1, count(1));

        // The leader's 邀请加入 lists players; the row's 邀请加入 invites (2, 3005 = bd 0b 00 00).
        openTeam(root, 3, 2);
        rowAction(root, 0, 85);
        assertTrue(sent(2, 0xbd, 0x0b, 0, 0));
        // The leader's 队员信息 lists the members; Guest's row offers 踢出队伍 (10) and 升为队长 (11),
        // each with Guest's id (3002 = ba 0b 00 00).
        openTeam(root, 3, 3);
        Phone.touch(root, 60, 160);
        // The third 12 frame: two were sent as a member by the openTeam calls with 12, and this
        // one is the leader's 队员信息 tab.
        assertTrue(Phone.waitFor(() -> count(12) == 3));
        Phone.idle(1000);
        // Row 1 is the second row; its entry at 85 is the first one, at 115 the second.
        rowAction(root, 1, 85);
        assertTrue(sent(10, 0xba, 0x0b, 0, 0));
        openTeam(root, 3, 4);
        Phone.touch(root, 60, 160);
        assertTrue(Phone.waitFor(() -> count(12) == 4));
        Phone.idle(1000);
        rowAction(root, 1, 115);
        assertTrue(sent(11, 0xba, 0x0b, 0, 0));
    }
}
