/*
 * Stand-in for the TCP/IP stack of a virtual host, which the caller of this library hands in as a
 * Stack (outside code, not part of this repository and not rebuilt here; see README).
 */
package standin.hoststack;

import ikr.protocolsupport.net.FiveTuple;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.protocolsupport.tcpinterface.actions.NewConnectionAction;
import ikr.protocolsupport.tcpinterface.actions.RemoteDisconnectAction;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A listening socket or one end of a connection of a StandInStack. Sent bytes wait in a send buffer
 * of 64 KiB; segments of up to 1448 bytes leave it while they fit into the congestion window
 * (10 segments at first, one more per acknowledged segment while the window was full, as in slow
 * start), reach the peer one one-way delay later and are acknowledged after another. Nothing is
 * lost. The wakeup callbacks run when the socket gets connected, data arrives and buffer space is
 * freed. A disconnect still delivers the buffered bytes, then tells the peer. Socket options are
 * kept as set; TCP_INFO (level 6, name 11) is filled from this socket's state, little-endian.
 */
public class StandInSocket implements ConnectableL4Socket {

	static final int MSS = 1448;
	static final int SEND_BUFFER_SIZE = 65536;
	private static final int INITIAL_CWND = 10;

	private final StandInStack stack;
	private final InetAddress ip;
	private final int port;
	private final FiveTuple.TransportProtocol transportProtocol;
	private final FiveTuple fiveTuple;

	private NewConnectionAction newConnectionAction;
	private Stack.NetworkProtocol listenProtocol;

	private StandInSocket peer;
	private boolean connected = false;
	private boolean closed = false;
	private boolean peerClosed = false;
	private boolean finSent = false;
	private final List<WakeupCallback> callbacks = new ArrayList<WakeupCallback>();
	private RemoteDisconnectAction remoteDisconnectAction;
	private boolean closeOnRemoteDisconnect = false;
	private final Map<Integer, byte[]> options = new HashMap<Integer, byte[]>();

	private final LinkedList<byte[]> unsent = new LinkedList<byte[]>();
	private int unsentBytes = 0;
	private final LinkedList<byte[]> received = new LinkedList<byte[]>();
	private int inFlight = 0;
	private int cwnd = INITIAL_CWND;
	private final int ssthresh = Integer.MAX_VALUE;

	StandInSocket(StandInStack stack, InetAddress ip, int port, FiveTuple.TransportProtocol transportProtocol,
			FiveTuple fiveTuple) {
		this.stack = stack;
		this.ip = ip;
		this.port = port;
		this.transportProtocol = transportProtocol;
		this.fiveTuple = fiveTuple;
	}

	void listen(NewConnectionAction action, Stack.NetworkProtocol protocol) {
		this.newConnectionAction = action;
		this.listenProtocol = protocol;
	}

	boolean accepts(int destinationPort, FiveTuple.TransportProtocol protocol, Stack.NetworkProtocol family) {
		return newConnectionAction != null && !closed && port == destinationPort && transportProtocol == protocol
				&& (listenProtocol == null || listenProtocol == family);
	}

	void handOver(StandInSocket accepted) {
		newConnectionAction.newConnection(accepted);
	}

	void establishWith(StandInSocket other) {
		peer = other;
		if (!closed) {
			connected = true;
			wakeUp();
		}
	}

	void wakeUp() {
		for (WakeupCallback callback : new ArrayList<WakeupCallback>(callbacks)) {
			if (!closed) {
				callback.wakeup();
			}
		}
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public InetAddress getIP() {
		return ip;
	}

	@Override
	public FiveTuple.TransportProtocol getTransportProtocol() {
		return transportProtocol;
	}

	@Override
	public FiveTuple getFiveTuple() {
		return fiveTuple;
	}

	@Override
	public boolean isConnected() {
		return connected && !closed && !peerClosed;
	}

	@Override
	public int sendData(byte[] data) {
		return sendData(data, 0, data.length);
	}

	@Override
	public int sendData(byte[] data, int offset, int length) {
		if (peerClosed) {
			throw new ReceiverDisconnectedException();
		}
		if (!connected || closed) {
			return 0;
		}
		int taken = Math.min(length, SEND_BUFFER_SIZE - unsentBytes - inFlight);
		if (taken > 0) {
			unsent.add(Arrays.copyOfRange(data, offset, offset + taken));
			unsentBytes += taken;
			transmit();
		}
		return taken;
	}

	private void transmit() {
		while (unsentBytes > 0 && inFlight + Math.min(MSS, unsentBytes) <= cwnd * MSS) {
			final byte[] segment = take(unsent, Math.min(MSS, unsentBytes));
			unsentBytes -= segment.length;
			inFlight += segment.length;
			stack.after(stack.oneWayDelay, () -> peer.arrive(segment, this));
		}
		if (closed && unsentBytes == 0 && !finSent && peer != null) {
			finSent = true;
			stack.after(stack.oneWayDelay, () -> peer.remoteDisconnected());
		}
	}

	private void arrive(final byte[] segment, final StandInSocket sender) {
		stack.after(stack.oneWayDelay, () -> sender.acknowledged(segment.length));
		if (!closed) {
			received.add(segment);
			wakeUp();
		}
	}

	private void acknowledged(int length) {
		boolean windowWasFull = inFlight + MSS > cwnd * MSS;
		inFlight -= length;
		if (windowWasFull && cwnd < ssthresh) {
			cwnd++;
		}
		transmit();
		wakeUp();
	}

	private void remoteDisconnected() {
		peerClosed = true;
		if (closed) {
			return;
		}
		if (remoteDisconnectAction != null) {
			remoteDisconnectAction.remoteDisconnected(this);
		} else if (closeOnRemoteDisconnect) {
			disconnect();
		}
	}

	@Override
	public byte[] readData(int maxLength) {
		if (closed || received.isEmpty()) {
			return null;
		}
		return take(received, maxLength);
	}

	/** Takes up to max bytes from the front of the chunks. */
	private static byte[] take(LinkedList<byte[]> chunks, int max) {
		int available = 0;
		for (byte[] chunk : chunks) {
			available += chunk.length;
			if (available >= max) {
				break;
			}
		}
		ByteBuffer taken = ByteBuffer.allocate(Math.min(max, available));
		while (taken.hasRemaining()) {
			byte[] first = chunks.removeFirst();
			int part = Math.min(taken.remaining(), first.length);
			taken.put(first, 0, part);
			if (part < first.length) {
				chunks.addFirst(Arrays.copyOfRange(first, part, first.length));
			}
		}
		return taken.array();
	}

	@Override
	public void disconnect() {
		if (!closed) {
			closed = true;
			callbacks.clear();
			stack.remove(this);
			transmit();
		}
	}

	@Override
	public void registerWakeupCallbackForSocketLifetime(WakeupCallback callback) {
		callbacks.add(callback);
	}

	@Override
	public void setRemoteDisconnectAction(RemoteDisconnectAction action) {
		this.remoteDisconnectAction = action;
	}

	@Override
	public void setRemoteDisconnectActionToCloseSocket() {
		this.closeOnRemoteDisconnect = true;
	}

	@Override
	public ByteBuffer getSockOpt(int level, int name, int length) {
		if (level == 6 && name == 11) {
			return tcpInfo();
		}
		byte[] value = options.get(optionKey(level, name));
		return value == null ? null : ByteBuffer.wrap(Arrays.copyOf(value, Math.min(length, value.length)));
	}

	@Override
	public void setSockOpt(int level, int name, byte[] value) {
		options.put(optionKey(level, name), value.clone());
	}

	private static int optionKey(int level, int name) {
		return (level << 16) | name;
	}

	/** Linux's struct tcp_info (104 bytes): state, mss, unacked, rtt (µs), snd_ssthresh, snd_cwnd. */
	private ByteBuffer tcpInfo() {
		ByteBuffer info = ByteBuffer.allocate(104).order(ByteOrder.LITTLE_ENDIAN);
		int state = newConnectionAction != null ? 10 : isConnected() ? 1 : connected || closed ? 7 : 2;
		info.put(0, (byte) state);
		info.putInt(16, MSS);
		info.putInt(20, MSS);
		info.putInt(24, (inFlight + MSS - 1) / MSS);
		info.putInt(68, (int) Math.round(2 * stack.oneWayDelay.toSeconds() * 1e6));
		info.putInt(76, ssthresh);
		info.putInt(80, cwnd);
		info.putInt(84, MSS);
		return info;
	}
}
