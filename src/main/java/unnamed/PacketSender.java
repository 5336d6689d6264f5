/*
 * Queues outgoing data in a 2048-byte buffer and writes it to the stream on its own thread, which
 * the constructor starts. Writers and run share the buffer under the object's monitor: writes
 * append and notify, while run waits until something is pending, then writes and flushes it all at
 * once. reset empties the queue and wakes run, which then returns and ends the thread.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

class PacketSender extends Thread {

    final int capacity = 2048;

    private OutputStream output;

    private byte[] buffer;

    private int pending;

    MainCanvas client;

    public PacketSender(OutputStream output, MainCanvas client) {
        this.output = output;
        this.buffer = new byte[2048];
        this.pending = 0;
        this.client = client;
        this.start();
    }

    public synchronized void reset() {
        this.pending = 0;
        this.buffer = null;
        this.notify();
    }

    /**
     * Prepends a four-byte little-endian header, length then type; a length of 300 gives the bytes
     * 44 and 1.
     */
    public synchronized void writePacket(int type, byte[] payload, int length) {
        this.buffer[this.pending] = (byte) (length % 256);
        this.buffer[this.pending + 1] = (byte) (length / 256 % 256);
        this.buffer[this.pending + 2] = (byte) (type % 256);
        this.buffer[this.pending + 3] = (byte) (type / 256 % 256);
        if (length > 0) {
            System.arraycopy(payload, 0, this.buffer, this.pending + 4, length);
        }

        this.pending += length + 4;
        this.notify();
    }

    public synchronized void writeBytes(byte[] data, int length) {
        System.arraycopy(data, 0, this.buffer, this.pending, length);
        this.pending += length;
        this.notify();
    }

    /**
     * The monitor is held during write and flush, so writers block until the batch is sent. An
     * IOException reports event 4 to the client, and the batch is dropped.
     */
    @Override
    public synchronized void run() {
        while (true) {
            if (this.pending == 0) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                }
            }

            if (this.pending == 0) {
                return;
            }

            try {
                this.output.write(this.buffer, 0, this.pending);
                this.output.flush();
            } catch (IOException err) {
                Tools.logDebug("net sender throw io excep ---");
                this.client.handleNetworkEvent(4);
            }

            this.pending = 0;
        }
    }
}
