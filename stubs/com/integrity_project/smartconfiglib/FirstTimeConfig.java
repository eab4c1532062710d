// Stand-in for TI's SmartConfig library (com.integrity_project.smartconfiglib), which cannot be had;
// written from the app's calls (ConnectNetworkActivity). Not TI's radio protocol: a plain UDP exchange.
package com.integrity_project.smartconfiglib;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Sends the network settings to the device until it answers.
 *
 * Packet (UDP to ip, port = system property smartconfig.port, default 50600):
 * "FTC1" then four fields, each a 2 byte big-endian length followed by that many bytes:
 * ssid (UTF-8), key (UTF-8), device name (UTF-8), encryption key (raw bytes).
 * Resent every second. The device answers a datagram starting with "FTC-OK":
 * FTC_SUCCESS. No answer within smartconfig.timeout.ms (default 60000): FTC_TIMEOUT.
 * An exception (bad address, socket failure): FTC_ERROR with that exception.
 * After stopTransmitting no event is sent.
 */
public class FirstTimeConfig {

	public static final String MAGIC = "FTC1";
	public static final String ANSWER = "FTC-OK";

	private final FirstTimeConfigListener listener;
	private final String key;
	private final byte[] encryptionKey;
	private final String ip;
	private final String ssid;
	private final String deviceName;

	private final Object lock = new Object();
	private Thread worker = null;
	private DatagramSocket socket = null;
	private boolean stopped = true;

	public FirstTimeConfig(FirstTimeConfigListener listener, String key, byte[] encryptionKey, String ip, String ssid, String deviceName) throws Exception {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		this.listener = listener;
		this.key = key == null ? "" : key;
		this.encryptionKey = encryptionKey == null ? new byte[0] : encryptionKey.clone();
		this.ip = ip;
		this.ssid = ssid == null ? "" : ssid;
		this.deviceName = deviceName == null ? "" : deviceName;
	}

	/**
	 * Starts sending the settings on a background thread; does nothing if already sending.
	 */
	public void transmitSettings() throws Exception {
		synchronized (lock) {
			if (worker != null && worker.isAlive() && !stopped) {
				return;
			}
			stopped = false;
			worker = new Thread(this::transmit, "FirstTimeConfig");
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * Stops sending and closes the socket; no event is reported afterwards.
	 */
	public void stopTransmitting() throws Exception {
		Thread t;
		synchronized (lock) {
			stopped = true;
			if (socket != null) {
				socket.close();
			}
			t = worker;
		}
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			t.join(2000);
		}
	}

	/**
	 * The packet sent to the device.
	 */
	public byte[] buildPacket() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(MAGIC.getBytes(StandardCharsets.US_ASCII));
		writeField(out, ssid.getBytes(StandardCharsets.UTF_8));
		writeField(out, key.getBytes(StandardCharsets.UTF_8));
		writeField(out, deviceName.getBytes(StandardCharsets.UTF_8));
		writeField(out, encryptionKey);
		return out.toByteArray();
	}

	private static void writeField(ByteArrayOutputStream out, byte[] b) {
		int len = Math.min(b.length, 0xffff);
		out.write(len >> 8);
		out.write(len);
		out.write(b, 0, len);
	}

	private void transmit() {
		int port = Integer.getInteger("smartconfig.port", 50600);
		long timeout = Long.getLong("smartconfig.timeout.ms", 60000L);
		DatagramSocket s = null;
		try {
			if (ip == null || ip.trim().isEmpty()) {
				throw new IllegalArgumentException("no device address");
			}
			InetAddress addr = InetAddress.getByName(ip.trim());
			s = new DatagramSocket();
			synchronized (lock) {
				if (stopped) {
					s.close();
					return;
				}
				socket = s;
			}
			s.setSoTimeout(200);
			byte[] packet = buildPacket();
			byte[] buf = new byte[512];
			long deadline = System.currentTimeMillis() + timeout;
			long nextSend = 0;
			while (!isStopped()) {
				long now = System.currentTimeMillis();
				if (now >= deadline) {
					report(FirstTimeConfigListener.FtcEvent.FTC_TIMEOUT, null);
					return;
				}
				if (now >= nextSend) {
					s.send(new DatagramPacket(packet, packet.length, addr, port));
					nextSend = now + 1000;
				}
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String answer = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				if (answer.startsWith(ANSWER)) {
					report(FirstTimeConfigListener.FtcEvent.FTC_SUCCESS, null);
					return;
				}
			}
		} catch (Exception e) {
			report(FirstTimeConfigListener.FtcEvent.FTC_ERROR, e);
		} finally {
			synchronized (lock) {
				if (s != null) {
					s.close();
				}
				if (socket == s) {
					socket = null;
				}
			}
		}
	}

	private boolean isStopped() {
		synchronized (lock) {
			return stopped;
		}
	}

	// Called with the lock held so that a concurrent stopTransmitting cannot slip in between
	// the check and the call.
	private void report(FirstTimeConfigListener.FtcEvent ev, Exception ex) {
		synchronized (lock) {
			if (stopped) {
				return;
			}
			stopped = true;
			listener.onFirstTimeConfigEvent(ev, ex);
		}
	}
}
