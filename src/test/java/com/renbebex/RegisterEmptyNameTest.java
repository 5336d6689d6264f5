/*
 * Opens the register form from the title, fills only the two password fields and submits,
 * expecting the client to refuse locally. The refusal shows as an AlertDialog with the empty-name
 * message. Two seconds later no type 2 frame has reached the server, and the InputDialog is still
 * the canvas's chatSession, so the form stayed open.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.InputDialog;
import unnamed.MainCanvas;

/** The register form refuses an empty name: nothing is sent, the error says to fill in the name. */
public class RegisterEmptyNameTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/register.txt";
    }

    @Test
    public void anEmptyNameIsRefusedWithTheCodesMessage() throws Exception {
        View root = title();
        Phone.touch(root, 745, 325);
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance().chatSession instanceof InputDialog));
        Phone.idle(500);
        // The name field at height 60 is skipped, and only the fields at 128 and 196 are filled.
        RegisterTest.fill(root, 128, "pass123");
        RegisterTest.fill(root, 196, "pass123");
        Phone.touch(root, 400, 250);

        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("请填写用户名。", shadowOf(alert).getMessage().toString());
        Phone.idle(2000);
        // The two-second idle before this gives any sent frame time to arrive, so no further wait
        // is needed.
        assertNull(server.waitFor(2, 0));
        assertTrue(MainCanvas.getInstance().chatSession instanceof InputDialog);
    }
}
