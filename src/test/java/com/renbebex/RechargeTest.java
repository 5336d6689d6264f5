/*
 * Walks the mall's recharge tab through two payment paths. On the Alipay path, an amount is
 * entered on the pad, and one order must be recorded by the ChannelPayKit stub. The stub's unpaid
 * answer must then surface as an Android AlertDialog with the client's failure text. On the card
 * path, a face value is picked and the card form's two EditText fields are filled by touching each
 * and typing. After submitting, frame 84 is decoded byte by byte and the server's reply text is
 * awaited in the MessageDialog. Idles follow touches so the next screen is drawn before it is
 * touched.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ChannelPayKit;
import unnamed.GameEngine;
import unnamed.MessageDialog;
import unnamed.RichText;

/**
 * Recharge, the mall's first tab (this build sets no channel flag: the cards and Alipay): Alipay
 * hands its order and amount to the channel's payment kit, which answers unpaid, and the program's
 * own failure alert shows; a 神州行 card of 10 yuan opens the card form (ChargeCardScreen), whose
 * card number and password go to the server (84), and the server's answer shows.
 */
@Config(shadows = StartRun.Screen.class)
public class RechargeTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/mall.txt";
    }

    @Test
    public void alipayAnswersUnpaidAndACardIsSent() throws Exception {
        View root = world();
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 667, 360);
        // Mode 4 is the mall, and the idle after it lets its first tab draw.
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 4));
        Phone.idle(800);

        // 使用支付宝充值 (sixth row) twice: the amount pad (1 yuan); 5 makes it 15; 确定.
        Phone.touch(root, 300, 245);
        Phone.idle(600);
        Phone.touch(root, 300, 245);
        Phone.idle(1000);
        Phone.touch(root, 591, 236);
        Phone.idle(500);
        Phone.touch(root, 193, 397);
        assertTrue(Phone.waitFor(() -> ChannelPayKit.orders.size() == 1));
        // The order is three |-separated fields with 1001 in the middle, then a space and the
        // amount 15. The numbers on either side vary, so they are matched only as digits.
        assertTrue(ChannelPayKit.orders.get(0).matches("alipay \\d+\\|1001\\|\\d+ 15"));
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        // The message is passed as the assertion text, so a mismatch shows what actually appeared.
        assertTrue(message, message.startsWith("接口调用失败,错误信息:not paid"));
        // Dismissed so the mall takes the touches that follow.
        alert.dismiss();

        // 神州行充值卡 (first row) twice: the face values, 10 yuan; its prompt, 确定: the card form.
        Phone.touch(root, 300, 85);
        Phone.idle(600);
        Phone.touch(root, 300, 85);
        Phone.idle(1000);
        Phone.touch(root, 300, 45);
        Phone.idle(1000);
        Phone.touch(root, 193, 397);
        // getRootView gives the top of root's hierarchy, where the card form's fields are found
        // and touched.
        View form = root.getRootView();
        Phone.idle(1000);
        Phone.touch(form, 400, 65);
        assertTrue(Phone.waitFor(() -> form.findFocus() instanceof EditText));
        View card = form.findFocus();
        Phone.type(form, "12345678901234567");
        Phone.touch(form, 400, 133);
        // Both fields are EditText, so the password field is told from the card field by identity.
        assertTrue(Phone.waitFor(() -> form.findFocus() instanceof EditText && form.findFocus() != card));
        EditText password = (EditText) form.findFocus();
        Phone.type(form, "123456789012345678");
        // Submitting waits until the typed lengths are complete, 17 and 18 characters.
        assertTrue(Phone.waitFor(() -> ((EditText) card).length() == 17 && password.length() == 18));
        Phone.idle(500);
        Phone.touch(form, 400, 205);

        // 84: the card kind (1), the card number, the password and the face value.
        assertTrue(Phone.waitFor(() -> frames(84).length == 1));
        byte[] sent = frames(84)[0].payload;
        // The layout traced from the asserts is as follows. Byte 0 is the kind, 1. Bytes 1–2 hold
        // the number's byte length, whose low byte is checked as 34 for 17 UTF-16 characters.
        // Bytes 3–36 are the number, and bytes 37–38 are the password length. Bytes 39–74 are the
        // password (36 bytes for 18 characters), and byte 75 is the face value, 10.
        assertEquals(1, sent[0]);
        assertEquals(34, sent[1]);
        assertEquals("12345678901234567", new String(sent, 3, 34, StandardCharsets.UTF_16LE));
        assertEquals("123456789012345678", new String(sent, 39, 36, StandardCharsets.UTF_16LE));
        assertEquals(10, sent[75]);
        // Polled until the dialog's first text line starts with 已提交, the opening of the server's
        // answer.
        assertTrue(Phone.waitFor(() -> {
            RichText text = (RichText) field(MessageDialog.getInstance(), "textBlock");
            return text != null && text.texts[0] != null && text.texts[0].startsWith("已提交");
        }));
    }
}
