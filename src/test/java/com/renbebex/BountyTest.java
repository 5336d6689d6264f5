package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * Bounty: the server's wanted list (interact op 26) shows each target; 领取任务 takes one (13: the
 * target's id). The posting form (op 28) takes a typed target (手动输入, the name form) and posts
 * it (13 with the name); its 查黑名单 asks for the blacklist (121) to pick from. The Guard's crystal
 * shop (op 29) draws its rows; the Steward's guild shop (op 21) lists each row's type, item or
 * amount, and exchange count.
 */
@Config(shadows = StartRun.Screen.class)
public class BountyTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/bounty.txt";
    }

    @Test
    public void aBountyIsTakenAndPosted() throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        assertTrue(Phone.waitFor(() -> engine.activeMenu != null && field(engine.activeMenu, "state").equals(26)));
        Object[] targets = (Object[]) field(engine.activeMenu, "disciples");
        assertEquals("Bandit", field(targets[0], "name"));
        assertEquals(5000, field(targets[0], "reward"));
        assertEquals(1440, field(targets[0], "timeLeft"));

        // Bandit's row, then 领取任务 in its menu.
        Phone.touch(root, 300, 120);
        Phone.idle(800);
        Phone.touch(root, 403, 135);
        assertArrayEquals(new byte[] {1, 1, 0, (byte) 0xb9, 0x0b, 0, 0}, server.waitFor(13, 10000).payload);

        assertTrue(Phone.waitFor(() -> field(engine.activeMenu, "state").equals(28)));
        // The answer ends the wait (读取数据中...).
        assertEquals(false, field(engine, "hasOverlay"));
        // The target row's menu: 手动输入 opens the name form.
        Phone.touch(root, 300, 120);
        Phone.idle(800);
        Phone.touch(root, 188, 120);
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        Phone.type(root.getRootView(), "Villain");
        Phone.touch(root, 400, 92);
        assertTrue(Phone.waitFor(() -> "Villain".equals(engine.activeMenu.targetName)));
        Phone.touch(root, 50, 448);
        assertTrue(Phone.waitFor(() -> frames(13).length == 2));
        // Type 1, four values: the way (0), the name, the fee, the reward.
        ByteBuffer posted = ByteBuffer.wrap(frames(13)[1].payload).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, posted.get());
        assertEquals(4, posted.get());
        assertEquals(0, posted.get());
        assertEquals(0, posted.getInt());
        assertEquals(1, posted.get());
        assertEquals("Villain", RegisterTest.string(posted));

        // 查黑名单 asks for the blacklist.
        Phone.touch(root, 300, 120);
        Phone.idle(800);
        Phone.touch(root, 188, 150);
        assertNotNull(server.waitFor(121, 10000));
    }

    @Test
    public void thePostingFormsBackButtonClosesIt() throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        assertTrue(Phone.waitFor(() -> engine.activeMenu != null && field(engine.activeMenu, "state").equals(26)));
        Phone.touch(root, 300, 120);
        Phone.idle(800);
        Phone.touch(root, 403, 135);
        assertTrue(Phone.waitFor(() -> engine.activeMenu != null && field(engine.activeMenu, "state").equals(28)));
        // 返回 sends 13 {0, 0}; the server's close (14) drops the panel.
        Phone.touch(root, 748, 448);
        assertTrue(Phone.waitFor(() -> frames(13).length == 2));
        assertArrayEquals(new byte[] {0, 0}, frames(13)[1].payload);
        assertTrue(Phone.waitFor(() -> engine.activeMenu == null));
    }

    /** The wanted list's 返回 closes it; talking to the NPC at x, 176 opens its shop (op). */
    private View openShop(int x, int op) throws Exception {
        View root = world();
        GameEngine engine = MainCanvas.getInstance().getGameView();
        assertTrue(Phone.waitFor(() -> engine.activeMenu != null && field(engine.activeMenu, "state").equals(26)));
        Phone.touch(root, 748, 448);
        assertTrue(Phone.waitFor(() -> engine.activeMenu == null));
        Phone.idle(1000);
        Phone.touch(root, x, 176);
        assertNotNull(server.waitFor(12, 15000));
        assertTrue(Phone.waitFor(() -> engine.activeMenu != null && field(engine.activeMenu, "state").equals(op)));
        return root;
    }

    @Test
    public void theCrystalShopDrawsItsRow() throws Exception {
        // The Guard's crystal shop (op 29).
        View root = openShop(496, 29);
        // Its row is drawn (the row's fill, not the error screen), and the shop still answers: 返回
        // sends 13 {0, 0}.
        assertTrue(Phone.waitFor(() -> (StartRun.Screen.pixels.getPixel(300, 127) & 0xffffff) == 0xfdde8c));
        Phone.touch(root, 748, 448);
        assertTrue(Phone.waitFor(() -> frames(13).length == 2));
        assertArrayEquals(new byte[] {0, 0}, frames(13)[1].payload);
    }

    @Test
    public void theGuildShopListsEachRowsType() throws Exception {
        // The Steward's guild shop (op 21).
        openShop(304, 21);
        GameEngine engine = MainCanvas.getInstance().getGameView();
        assertEquals(120, GameEngine.getHero().guildContribution);
        // Item 1 for 5, then 500 experience (type 0) for 2.
        Object[] rows = (Object[]) field(engine.activeMenu, "disciples");
        assertEquals(3, field(rows[0], "kind"));
        assertEquals(1, field(rows[0], "value"));
        assertEquals(5, field(rows[0], "status"));
        assertEquals(0, field(rows[1], "kind"));
        assertEquals(500, field(rows[1], "value"));
        assertEquals(2, field(rows[1], "status"));
    }
}
