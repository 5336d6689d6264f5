/*
 * Runs a socket client on its own thread. start2 launches run, which opens the connection, builds
 * the packet sender, then reads frames and hands each to the MainCanvas listener by type.
 * sendPacket and send only do anything once run has created the sender. stop sets the stopped flag
 * and sends command 300. close, which run reaches through its finally, releases the streams, marks
 * the client stopped and drops the listener.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NetClient implements Runnable {

	// 服务器地址/端口/IO/协议/回调引用
	private String host;
	private int port;
	private InputStream input;
	private OutputStream output;
	private SocketConnection connection;
	private PacketSender protocol;
	private int state;
	private MainCanvas listener;

	/**
	 * Volatile so that a value set by another thread is seen by the read loop that polls it.
	 */
	private volatile boolean stopped;

	/**
	 * Set by stop; close logs the time elapsed since then.
	 */
	public long startTime;

	/** 网络接收缓冲区 */
	private byte[] recvBuffer;

	/** 单包数据缓冲区 */
	private byte[] payloadBuffer;

	/** 接收缓冲区累计已用字节数 */
	private int bufferLength;

	/**
	 * 构造网络客户端，初始化接收缓冲区
	 * @param listener 网络事件监听器
	 */
	public NetClient(MainCanvas listener) {
		this.listener = listener;
		this.recvBuffer = new byte[60000];
		this.payloadBuffer = new byte[60000];
		this.bufferLength = 0;
	}

	/**
	 * 启动网络客户端，创建并执行网络I/O线程
	 */
	public void start2() {
		stopped = false;
		new Thread(this).start();
	}

	/**
	 * 通过协议层发送数据包
	 * @param cmd 命令号
	 * @param data 数据内容
	 * @param len 数据长度
	 */
	public void sendPacket(int cmd, byte[] data, int len) {
		if (protocol != null) {
			protocol.writePacket(cmd, data, len);
		}
	}

	/**
	 * 解析地址字符串，提取主机和端口
	 * @param addr "host:port"格式的地址字符串
	 */
	public void parseAddress(String addr) {
		// Splits at the first colon: "game:5000" gives host "game" and port 5000.
		int idx = addr.indexOf(58);
		host = addr.substring(0, idx);
		port = Integer.valueOf(addr.substring(idx + 1));
	}

	/**
	 * 设置服务器地址和端口
	 * @param host 服务器主机名或IP
	 * @param port 服务器端口号
	 */
	public void setAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * 发送原始字节数据
	 * @param data 字节数组
	 * @param len 数据长度
	 */
	public void send(byte[] data, int len) {
		if (protocol != null) {
			protocol.writeBytes(data, len);
		}
	}

	/**
	 * 关闭网络连接，释放所有IO资源
	 */
	public void close() {
		Tools.logDebug("finally destroy net client !" + (System.currentTimeMillis() - this.startTime));
		try {
			cleanup : {
				try {
					if (protocol != null) {
						protocol.reset();
					}
					if (connection != null) {
						connection.close();
					}
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				}
				catch (IOException e) {
					// A close error after stop is not reported; otherwise the listener gets event
					// 4.
					if (stopped) break cleanup;
					Tools.logDebug("------ net stop error !!!");
					listener.handleNetworkEvent(4);
				}
			}
		}
		finally {
			protocol = null;
			connection = null;
			input = null;
			output = null;
		}
		stopped = true;
		listener = null;
	}

	/**
	 * 标记客户端停止，记录停止时间并发送300号命令
	 */
	public void stop() {
		this.startTime = System.currentTimeMillis();
		// Because stopped is set first, an end of stream seen afterwards ends the loop without
		// event 4.
		this.stopped = true;
		sendPacket(300, null, 0);
		Tools.logDebug("net client--- stop");
	}

	/**
	 * 网络I/O主循环，负责接收数据包并分发
	 */
	@Override
	public void run() {
		try {
			state = 1;
			connection = (SocketConnection)ConnectionFactory.open("socket://" + host + ":" + port, 3, true);
			connection.configure((byte)0, 0);
			input = connection.openInput();
			output = connection.openOutput();
			protocol = new PacketSender(output, listener);
			// Event 2 is sent only after the streams and sender exist, so sends made from then on
			// reach the socket.
			listener.handleNetworkEvent(2);
			while (!stopped) {
				int b = input.read();
				if (b == -1) {
					if (!stopped) {
						Tools.logDebug("netclient run throw error----");
						stopped = true;
						listener.handleNetworkEvent(4);
					}
					return;
				}

				// Each frame is a two-byte payload length, a two-byte type and the payload. The
				// length bytes are read one at a time so an end of stream between them is caught.
				recvBuffer[bufferLength] = (byte)b;
				bufferLength++;
				b = input.read();
				if (b == -1) {
					if (!stopped) {
						Tools.logDebug("netclient run throw error2----");
						stopped = true;
						listener.handleNetworkEvent(4);
					}
					return;
				}
				recvBuffer[bufferLength] = (byte)b;
				bufferLength++;
				short dataSize = Tools.readShort(recvBuffer, 0);
				if (dataSize >= 60000 || dataSize < 0) {
					listener.forwardChatAction(dataSize);
				}
				// Rejects a negative length or one whose frame would not fit in the 60000-byte
				// buffer.
				if (dataSize < 0 || bufferLength + dataSize + 2 > recvBuffer.length) {
					if (!stopped) {
						Tools.logDebug("netclient run throw error3----");
						stopped = true;
						listener.handleNetworkEvent(4);
					}
					return;
				}
				int i = 0;
				// Reads dataSize + 2 more bytes, the type and the payload; with dataSize 10 the
				// buffer ends at 14 bytes.
				while (i < dataSize + 4 - 2 && (b = input.read()) != -1) {
					recvBuffer[bufferLength] = (byte)b;
					bufferLength++;
					++i;
				}
				if (b == -1) {
					if (!stopped) {
						listener.handleNetworkEvent(4);
					}
					return;
				}
				if (this.bufferLength >= 4) {
					dataSize = Tools.readShort(recvBuffer, 0);
					if (this.bufferLength >= dataSize + 4) {
						i = 0;
						if (dataSize >= 60000 || dataSize < 0) {
							listener.forwardChatAction(dataSize);
						}
						// Dispatches each complete frame. For 14 bytes with dataSize 10, the type
						// at offset 2 and payload bytes 4 to 13 go to handlePacket, i becomes 14
						// and the loop ends, since no further length fits in the buffer.
						while (bufferLength - i >= dataSize + 4) {
							short type = Tools.readShort(recvBuffer, i + 2);
							System.arraycopy(recvBuffer, i + 4, payloadBuffer, 0, dataSize);
							listener.handlePacket(type, payloadBuffer, dataSize);
							i += dataSize + 4;
							if (i + 2 <= bufferLength) {
								dataSize = Tools.readShort(recvBuffer, i);
							}
							if (dataSize < 60000 && dataSize >= 0) {
								continue;
							}
							listener.forwardChatAction(dataSize);
						}	
						// Removes the consumed bytes; with one frame read per pass this brings the
						// count back to zero, so the next length starts at offset 0.
						bufferLength -= i;
					}
				}
			}
			return;				
		} catch (GameIOException e) {
			Tools.logDebug("ConnectionNotFoundException");
			listener.handleNetworkEvent(0);
		} catch (SecurityException e) {
			Tools.logDebug("SecurityException");
			listener.handleNetworkEvent(3);
		} catch (Exception e) {
			if (!this.stopped) {
				Tools.logDebug("netclient catch  Exception" + e);
				listener.handleNetworkEvent(4);
			}
			e.printStackTrace();
		} finally {
			close();
		}
	}
}
