package com.renbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.UpdateHostStub;
import unnamed.MainCanvas;

/**
 * A newer client on the update host (ver.txt 2.13 against 2.12): the offer's 更新 downloads the
 * APK (ad62/Modao_Android.apk) to the SD card with its progress in the notification (down_tv,
 * down_pb) and hands the file to the package installer; meanwhile the canvas shows the version
 * screen (检查版本) with the download's status, and its back key asks 是否确认退出?. A client of
 * 1 MB shows its size as 1.00M.
 */
public class ClientUpdateTest extends PhoneTest {
    @Before
    public void newerClient() throws Exception {
        update.close();
        update = new UpdateHostStub(8801, "src/test/resources/update/client");
    }

    /** The start, the offer's 更新, the download: the APK handed to the installer, and its length. */
    private static View download(long length) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(length, new File(install.getData().getPath()).length());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        View progress = notification.contentView.apply(activity, null);
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.down_pb)).getProgress());
        return progress;
    }

    @Test
    public void aNewerClientIsDownloadedWithItsNotificationAndHandedToTheInstaller() throws Exception {
        View progress = download(3001);
        assertTrue(((TextView) progress.findViewById(R.id.down_tv)).getText().toString().startsWith("正在下载:"));
    }

    @Test
    public void aClientOfOneMegabyteShowsItsSize() throws Exception {
        Path host = Files.createTempDirectory("onemegabyte");
        Files.writeString(host.resolve("ver.txt"), "2.13");
        Files.createDirectories(host.resolve("ad62"));
        Files.write(host.resolve("ad62/Modao_Android.apk"), new byte[1024 * 1024]);
        update.close();
        update = new UpdateHostStub(8801, host.toString());
        // 1.0 (MB) prints shorter than the four characters shown.
        View progress = download(1024 * 1024);
        assertEquals("正在下载:1.00M/1.00M", ((TextView) progress.findViewById(R.id.down_tv)).getText().toString());
    }

    @Test
    public void theVersionScreenShowsTheDownloadsFailureAndBackOffersToQuit() throws Exception {
        Path host = Files.createTempDirectory("nonewapk");
        Files.writeString(host.resolve("ver.txt"), "2.13");
        update.close();
        update = new UpdateHostStub(8801, host.toString());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(inState(-1));
        assertEquals("即将下载最新版客户端,请耐心等待..", MainCanvas.lastMessage);
        assertTrue(Phone.waitFor(() -> MainCanvas.getInstance().charName.startsWith("获取文件长度失败")));
        Phone.key(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        Phone.idle(500);
        assertEquals("是否确认退出?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
