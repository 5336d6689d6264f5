/*
 * Dialog button handler that, for any button, posts a please-wait download message, sets the
 * engine's gameState to -1 and starts the client download.
 */
package unnamed;

import android.content.DialogInterface;

import util.MainMidlet;

/**
 * 程序升级版本监听函数
 */
public class UpdateClickListener implements DialogInterface.OnClickListener {

    final MainMidlet midlet;

    public UpdateClickListener(MainMidlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
         MainCanvas.lastMessage = "即将下载最新版客户端,请耐心等待..";
         MainMidlet.getGameEngine(midlet).gameState = -1;
         midlet.startDownload();
    }
}
