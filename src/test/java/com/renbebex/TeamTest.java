package com.renbebex;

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
 * lists the teams, and the row's menu, the 队员信息 tab and 退出队伍 send what the team menu
 * sends (29 and its first byte).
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

    /** Main menu, 队伍: the leader's first tab asks for the teams (3, mode 1), listed in mode 7. */
    private void openTeam(View root, int lists) throws Exception {
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 133, 210);
        assertTrue(Phone.waitFor(() -> Arrays.stream(frames(29)).filter(f -> f.payload[0] == 3).count() == lists));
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
        Object engine = MainCanvas.getInstance().getGameView();
        assertTrue(Phone.waitFor(() -> ("Guest同意了你的组队邀请".equals(field(engine, "creditsText"))
                || Arrays.asList((Object[]) field(engine, "messageQueue")).contains("Guest同意了你的组队邀请"))));

        // The invitation's 确定: reply 6, accepted, the inviter's id (3001 = b9 0b 00 00).
        Phone.touch(root, 192, 397);
        assertTrue(sent(6, 1, 0xb9, 0x0b, 0, 0));

        // Each row entry sends with the team leader's id and closes the panel: the fourth entry
        // (the menu's case 4) kicks (10), the first (case 13) hands over the lead (11), the second
        // (case 3) joins (5).
        openTeam(root, 1);
        rowAction(root, 145);
        assertTrue(sent(10, 0xb9, 0x0b, 0, 0));
        openTeam(root, 2);
        rowAction(root, 85);
        assertTrue(sent(11, 0xb9, 0x0b, 0, 0));
        openTeam(root, 3);
        rowAction(root, 115);
        assertTrue(sent(5, 0xb9, 0x0b, 0, 0));

        // 队员信息 asks for the applicants (12, mode 1); 退出队伍 asks first, its 确定 leaves (9).
        openTeam(root, 4);
        Phone.touch(root, 60, 160);
        assertTrue(sent(12, 1));
        Phone.idle(1000);
        Phone.touch(root, 60, 222);
        Phone.idle(1000);
        Phone.touch(root, 192, 397);
        assertTrue(sent(9));
    }
}
