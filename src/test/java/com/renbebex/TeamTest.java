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
 * The team (29) of a hero who leads one: the answer to the hero's invitation (133) shown, an
 * invitation answered, then the main menu's 队伍 cell
 * lists the teams, and the row's menu sends what the team menu sends (29 and its first byte).
 * Put in another team, the hero steps away (暂离队伍) and leaves it, then creates one with the
 * 创建队伍 quick key; each server answer changes what the menus offer.
 */
@Config(shadows = StartRun.Screen.class)
public class TeamTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/team.txt";
    }

    /** Waits for a team frame with exactly this payload. */
    private boolean sent(int... bytes) throws InterruptedException {
        byte[] want = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            want[i] = (byte) bytes[i];
        }
        return Phone.waitFor(() -> Arrays.stream(frames(29)).anyMatch(f -> Arrays.equals(f.payload, want)));
    }

    /** The team frames sent so far whose first byte is this one. */
    private long count(int first) {
        return Arrays.stream(frames(29)).filter(f -> f.payload[0] == first).count();
    }

    /** A message the world shows or has queued. */
    private boolean shown(String text) throws InterruptedException {
        Object engine = MainCanvas.getInstance().getGameView();
        return Phone.waitFor(() -> text.equals(field(engine, "creditsText"))
                || Arrays.asList((Object[]) field(engine, "messageQueue")).contains(text));
    }

    /**
     * Main menu, 队伍: the first tab opens at once, a leader's asking for the teams (3, mode 1), a
     * member's for the applicants (12, mode 1); the answer is listed in mode 7.
     */
    private void openTeam(View root, int first, int lists) throws Exception {
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 133, 210);
        assertTrue(Phone.waitFor(() -> count(first) == lists));
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 7));
        Phone.idle(500);
    }

    /** The team row's menu (加入队伍, 信息查询, 加为好友, ...), one entry. */
    private void rowAction(View root, int y) throws Exception {
        Phone.touch(root, 400, 117);
        Phone.idle(800);
        Phone.touch(root, 350, y);
    }

    @Test
    public void theTeamMenusSendTheirRequests() throws Exception {
        View root = world();
        // Guest's answer to the hero's invitation is shown on the world.
        assertTrue(shown("Guest同意了你的组队邀请"));

        // The invitation's 确定: reply 6, accepted, the inviter's id (3001 = b9 0b 00 00).
        Phone.touch(root, 192, 397);
        assertTrue(sent(6, 1, 0xb9, 0x0b, 0, 0));

        // Each row entry sends with the team leader's id and closes the panel: the fourth entry
        // (the menu's case 4) kicks (10), the first (case 13) hands over the lead (11), the second
        // (case 3) joins (5).
        openTeam(root, 3, 1);
        rowAction(root, 145);
        assertTrue(sent(10, 0xb9, 0x0b, 0, 0));
        openTeam(root, 3, 2);
        rowAction(root, 85);
        assertTrue(sent(11, 0xb9, 0x0b, 0, 0));
        openTeam(root, 3, 3);
        rowAction(root, 115);
        assertTrue(sent(5, 0xb9, 0x0b, 0, 0));

        // The join's answer puts the hero in Leader's team: a member's tabs are 队员信息, 暂离队伍,
        // 退出队伍, and 暂离队伍 (the first commit's disbandTeam) steps away (13).
        openTeam(root, 12, 1);
        assertTrue(sent(12, 1));
        Phone.touch(root, 60, 160);
        assertTrue(sent(13));
        // Stepped away, the hero's second tab is 退出队伍: it asks first, its 确定 leaves (9).
        openTeam(root, 12, 2);
        Phone.touch(root, 60, 160);
        Phone.idle(1000);
        Phone.touch(root, 192, 397);
        assertTrue(sent(9));
        assertEquals(1, count(13));

        // Out of the team, quick key 创建队伍 (action 12) creates one (1): the answer is shown and
        // the hero leads; the key then refuses and sends nothing.
        assertTrue(Phone.waitFor(() -> !GameEngine.getHero().hasChain() && GameEngine.getHero().mountState == 0));
        Phone.touch(root, 250, 438);
        assertTrue(sent(1));
        assertTrue(shown("创建队伍成功"));
        assertTrue(Phone.waitFor(() -> GameEngine.getHero().isLeader()));
        Phone.touch(root, 250, 438);
        assertTrue(shown("不能创建队伍"));
        assertEquals(1, count(1));
    }
}
