package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.MainCanvas;

/** Log in: an account typed on the title, Start, the account connection's server list (103). */
public class LoginTest extends PhoneTest {
    @Test
    public void loginWithAnAccountAsksForTheServerListAndShowsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance() != null && MainCanvas.getInstance().gameState == 1));
        View root = activity.getWindow().getDecorView();
        Phone.idle(1000);
        Phone.touch(root, 350, 195);
        assertTrue(Phone.waitFor(() -> root.findFocus() instanceof EditText));
        Phone.type(root, "tester1");
        Phone.touch(root, 400, 125);
        Phone.type(root, "secret1");
        Phone.touch(root, 400, 182);
        Phone.idle(2000);
        Phone.touch(root, 399, 329);

        assertNotNull(server.waitFor(103, 10000));
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance().gameState == 7));
        assertEquals("Server1", MainCanvas.getInstance().serverList[0].name);
    }
}
