/*
 * While the menu flag stays set, sends a four-byte zero as packet 102 over the login connection
 * every three seconds whenever connected, using the shared send buffer.
 */
package unnamed;

class KeepAliveThread extends Thread {
	final MainCanvas game;

	KeepAliveThread(final MainCanvas game) {
		this.game = game;
	}

	@Override
	public void run() {
		while (this.game.hasMenu) {
			if (this.game.isNetConnected) {
				Tools.writeInt(GameEngine.sendBuffer, 0, 0);
				this.game.loginConnection.sendPacket(102, GameEngine.sendBuffer, 4);
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		return;
	}
}
