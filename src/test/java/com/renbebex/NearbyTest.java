package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;
import unnamed.TextField;

/**
 * Nearby players: the HUD's action button with no NPC near asks for the list (55); a player's menu
 * entries send their requests with the player's id (an int: Bob's is above 255), 信息查询 (20) opens the info page that the
 * server's answer (144) fills, and 发送信件 opens the letter form that sends to the player (46). A tap
 * in the letter's text keeps the caret where it was tapped.
 */
@Config(shadows = StartRun.Screen.class)
public class NearbyTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/nearby.txt";
    }

    /** The action button (a tap there may also be taken as a walk: it is tried again). */
    private void openList(View root, int lists) throws Exception {
        for (int i = 0; i < 4 && frames(55).length < lists; i++) {
            Phone.touch(root, 740, 420);
            Phone.idle(1500);
        }
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 8));
        Phone.idle(500);
    }

    /** Opens the list, a player's menu (row y) and one of its entries (entry y). */
    private void action(View root, int lists, int row, int entry) throws Exception {
        openList(root, lists);
        Phone.touch(root, 210, row);
        Phone.idle(800);
        Phone.touch(root, 400, entry);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode != 8));
    }

    private byte[] last(int type) throws Exception {
        assertTrue(Phone.waitFor(() -> frames(type).length > 0));
        return frames(type)[frames(type).length - 1].payload;
    }

    @Test
    public void eachEntrySendsForThePlayer() throws Exception {
        View root = world();
        // Alice (21): 邀请组队 (29 sub 2), 切磋武功 (33), 战斗PK (32), 加为好友 (43), 查看店铺 (50),
        // 安全交易 (53), 加黑名单 (122), 邀请入帮 (54 sub 6); Bob (3602 = 12 0e 00 00) is in a team:
        // his first entry joins it (29 sub 5).
        action(root, 1, 126, 45);
        assertArrayEquals(new byte[] {2, 21, 0, 0, 0}, last(29));
        action(root, 2, 126, 75);
        assertArrayEquals(new byte[] {0, 1, 21, 0, 0, 0}, last(33));
        action(root, 3, 126, 105);
        assertArrayEquals(new byte[] {0, 21, 0, 0, 0}, last(32));
        action(root, 4, 126, 135);
        assertArrayEquals(new byte[] {0, 21, 0, 0, 0}, last(43));
        action(root, 5, 126, 225);
        assertArrayEquals(new byte[] {21, 0, 0, 0}, last(50));
        action(root, 6, 126, 255);
        assertArrayEquals(new byte[] {1, 21, 0, 0, 0}, last(53));
        action(root, 7, 126, 285);
        assertArrayEquals(new byte[] {21, 0, 0, 0}, last(122));
        action(root, 8, 126, 345);
        assertArrayEquals(new byte[] {6, 21, 0, 0, 0}, last(54));
        action(root, 9, 156, 45);
        assertArrayEquals(new byte[] {5, 0x12, 0x0e, 0, 0}, last(29));

        // 信息查询: 20 with Alice's id, and her info page (mode 14).
        action(root, 10, 126, 195);
        assertArrayEquals(new byte[] {21, 0, 0, 0}, last(20));
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 14));
        Object page = field(MainCanvas.getInstance().getGameView(), "eventHandler");
        assertEquals("Alice", field(page, "playerName"));
        assertEquals(5000, field(page, "experience"));

        // Back on the world, 发送信件: the letter form to Alice; its 发送 sends the text to her id (46).
        Phone.key(root, 4);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 0));
        action(root, 11, 126, 165);
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        Phone.type(root.getRootView(), "hi");
        Phone.touch(root, 400, 136);
        assertArrayEquals(new byte[] {0, 21, 0, 0, 0, 4, 0, 'h', 0, 'i', 0}, last(46));
    }

    @Test
    public void aTapInTheLetterKeepsTheTappedCaret() throws Exception {
        View root = world();
        action(root, 1, 126, 165);
        assertTrue(Phone.waitFor(() -> root.getRootView().findFocus() instanceof EditText));
        EditText text = (EditText) root.getRootView().findFocus();
        Phone.type(root.getRootView(), "hi");
        // A tap at the text's start puts the caret before "hi", where an emoji would go.
        int[] at = new int[2];
        text.getLocationInWindow(at);
        Phone.touch(root.getRootView(), at[0] + text.getTotalPaddingLeft(), at[1] + text.getHeight() / 2);
        TextField letter = (TextField) field(field(MainCanvas.getInstance(), "feedbackForm"), "inputField");
        assertTrue(Phone.waitFor(() -> text.getSelectionStart() == 0));
        Phone.idle(200);
        assertEquals(0, letter.getCaretPosition());
    }
}
