// Plain stand-in for the doorbell device and its call relay (UDP), for tests and the start.
// Answers what the app sends (UDPServerAsk, UDPNetworking, UDPSamsungConfig, the SmartConfig stand-in)
// and tells what it saw on its status port. Runs in its own network namespace: the app binds the
// port numbers it sends to.
package standin;

import com.welritra.iDoorCam.udpnetworking.IMA4Player;
import com.welritra.iDoorCam.utils.CRC32;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class Doorbell {

	interface Handler {
		void handle(DatagramSocket sock, DatagramPacket p, byte[] b, int len) throws Exception;
	}

	static final int SEED = 0x62af3bc1;
	static final CRC32 CRC = new CRC32();

	static int callPort;
	static byte[] address;
	static String webservice;
	static byte[] jpeg;
	static DatagramSocket callSock;
	static final IMA4Player audioEncoder = new IMA4Player();

	static volatile SocketAddress caller = null;
	static volatile long answeredAt = 0;
	static volatile long nextMediaAt = 0;
	static int videoSeq = 0;
	static int audioSeq = 0;
	static double tonePhase = 0;

	static volatile int asks, badHashes, connects, frames, audioPackets, speak, muted, picRates, cancels, checkins;
	static volatile String brightness = "-", samsung = "-", samsungSec = "-", ftc = "-";

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int relayPort = Integer.getInteger("doorbell.relay.port", 50300);
		callPort = Integer.getInteger("doorbell.call.port", 50400);
		int samsungPort = Integer.getInteger("doorbell.samsung.port", 60100);
		int ftcPort = Integer.getInteger("smartconfig.port", 50600);
		int statusPort = Integer.getInteger("doorbell.status.port", 50500);
		address = InetAddress.getByName(System.getProperty("doorbell.address", "10.231.0.2")).getAddress();
		webservice = System.getProperty("doorbell.webservice", "http://10.231.0.1:18089/webservice.asmx/");
		jpeg = makeJpeg();

		DatagramSocket relay = new DatagramSocket(relayPort);
		callSock = new DatagramSocket(callPort);
		DatagramSocket samsungSock = new DatagramSocket(samsungPort);
		DatagramSocket ftcSock = new DatagramSocket(ftcPort);
		DatagramSocket statusSock = new DatagramSocket(statusPort);

		serve(relay, Doorbell::onAsk);
		serve(callSock, Doorbell::onCall);
		serve(samsungSock, Doorbell::onSamsung);
		serve(ftcSock, Doorbell::onSmartConfig);
		serve(statusSock, Doorbell::onStatus);
		Thread media = new Thread(Doorbell::streamMedia, "media");
		media.start();
		System.out.println("Doorbell listening: relay " + relayPort + ", call " + callPort + ", samsung " + samsungPort
				+ ", smartconfig " + ftcPort + ", status " + statusPort + ", jpeg " + jpeg.length + " bytes");
		System.out.flush();
	}

	static void serve(DatagramSocket sock, Handler h) {
		new Thread(() -> {
			byte[] buf = new byte[4096];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					sock.receive(p);
					h.handle(sock, p, p.getData(), p.getLength());
				} catch (Exception e) {
					System.out.println("Doorbell: " + e);
				}
			}
		}).start();
	}

	static void send(DatagramSocket sock, SocketAddress to, byte[] b) throws Exception {
		sock.send(new DatagramPacket(b, b.length, to));
	}

	static int be32(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X", b[off + i] & 0xff));
		}
		return sb.toString();
	}

	// as UDPServerAsk.makeHash
	static int askHash(int callId, byte[] b, int macOff) {
		byte[] buf = new byte[5];
		buf[0] = (byte) (b[macOff] ^ (callId >> 24));
		buf[1] = (byte) (b[macOff + 2] ^ (callId >> 16));
		buf[2] = (byte) (b[macOff + 1] ^ (callId >> 8));
		buf[3] = (byte) (b[macOff + 3] ^ callId);
		buf[4] = (byte) (b[macOff + 4] ^ b[macOff + 5]);
		return CRC.util_crc32(SEED, buf, 5);
	}

	// as UDPSamsungConfig.makeConfHash (ssid: the first 4 bytes of the SSID field)
	static int confHash(byte[] b, int macOff, int ssidOff) {
		byte[] buf = new byte[5];
		buf[0] = (byte) (b[macOff] ^ b[ssidOff]);
		buf[1] = (byte) (b[macOff + 2] ^ b[ssidOff + 1]);
		buf[2] = (byte) (b[macOff + 1] ^ b[ssidOff + 2]);
		buf[3] = (byte) (b[macOff + 3] ^ b[ssidOff + 3]);
		buf[4] = (byte) (b[macOff + 4] ^ b[macOff + 5]);
		return CRC.util_crc32(SEED, buf, 5);
	}

	// relay: ask (type 0x0c) -> type 13 with the device address and the call port
	static void onAsk(DatagramSocket sock, DatagramPacket p, byte[] b, int len) throws Exception {
		if (len < 18 || b[1] != 0x0c) {
			return;
		}
		int callId = be32(b, 4);
		if (be32(b, 14) != askHash(callId, b, 8)) {
			badHashes++;
			System.out.println("Doorbell: ask with a bad hash from " + p.getSocketAddress());
			return;
		}
		asks++;
		byte[] r = new byte[16];
		r[0] = 0x02;
		r[1] = 13;
		r[3] = 12;
		System.arraycopy(b, 4, r, 4, 4);
		System.arraycopy(address, 0, r, 10, 4);
		r[14] = (byte) (callPort >> 8);
		r[15] = (byte) callPort;
		send(sock, p.getSocketAddress(), r);
		System.out.println("Doorbell: ask call " + callId + " mac " + hex(b, 8, 6) + " from " + p.getSocketAddress());
	}

	static void onCall(DatagramSocket sock, DatagramPacket p, byte[] b, int len) throws Exception {
		if (len < 2) {
			return;
		}
		SocketAddress from = p.getSocketAddress();
		switch (b[1]) {
			case 0x10: // client connect (also the app's call ack)
				if (len < 10) {
					return;
				}
				connects++;
				long now = System.currentTimeMillis();
				if (from.equals(caller) && now - answeredAt < 2000) {
					return; // the ack to our type 13, or a retry crossing our answer
				}
				synchronized (Doorbell.class) {
					if (!from.equals(caller)) {
						videoSeq = 0;
						audioSeq = 0;
					}
					caller = from;
					answeredAt = now;
				}
				System.out.println("Doorbell: connect mac " + hex(b, 4, 6) + " from " + from);
				for (int type : new int[]{13, 15, 17}) {
					byte[] m = new byte[10];
					m[0] = 0x02;
					m[1] = (byte) type;
					m[3] = 6;
					System.arraycopy(b, 4, m, 4, 6);
					send(sock, from, m);
					Thread.sleep(30);
				}
				nextMediaAt = 0;
				break;
			case 0x40: // audio from the app; mute flag at byte 5
				if (len > 8 && b[5] == 0) {
					speak++;
				} else {
					muted++;
				}
				break;
			case 0x4d: // brightness: contrast, brightness, saturation
				if (len >= 13) {
					brightness = b[10] + "," + b[11] + "," + b[12];
				}
				break;
			case 0x41: // picture rate
				picRates++;
				break;
			case 0x12: // cancel
				cancels++;
				if (from.equals(caller)) {
					caller = null;
					System.out.println("Doorbell: call cancelled by " + from);
				}
				break;
			default:
				break;
		}
	}

	// a JPEG frame and a few audio packets about every second while a call is up
	static void streamMedia() {
		while (true) {
			try {
				Thread.sleep(50);
				SocketAddress to = caller;
				if (to == null || System.currentTimeMillis() < nextMediaAt) {
					continue;
				}
				nextMediaAt = System.currentTimeMillis() + 1000;
				synchronized (Doorbell.class) {
					sendFrame(to);
				}
				for (int i = 0; i < 6 && to.equals(caller); i++) {
					synchronized (Doorbell.class) {
						sendAudio(to);
					}
					Thread.sleep(30);
				}
			} catch (Exception e) {
				System.out.println("Doorbell: media " + e);
			}
		}
	}

	public static byte[] rtp(int type, int seq, byte[] payload, int off, int len) {
		byte[] m = new byte[14 + len];
		m[0] = (byte) 0x80;
		m[1] = (byte) type;
		m[2] = (byte) (seq >> 8);
		m[3] = (byte) seq;
		System.arraycopy(payload, off, m, 14, len);
		return m;
	}

	static void sendFrame(SocketAddress to) throws Exception {
		int n = Math.max(2, (jpeg.length + 999) / 1000);
		int chunk = (jpeg.length + n - 1) / n;
		if (videoSeq + n > 0xffff) {
			videoSeq = 0;
		}
		for (int i = 0; i < n; i++) {
			int off = i * chunk;
			int type = i == 0 ? 0 : (i == n - 1 ? 2 : 1);
			send(callSock, to, rtp(type, videoSeq++, jpeg, off, Math.min(chunk, jpeg.length - off)));
		}
		frames++;
	}

	static void sendAudio(SocketAddress to) throws Exception {
		byte[] pcm = new byte[512]; // 256 samples of a 440 Hz tone, 16 bit little-endian
		for (int i = 0; i < 256; i++) {
			int s = (int) (8000 * Math.sin(tonePhase));
			tonePhase += 2 * Math.PI * 440 / 8000;
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		tonePhase %= 2 * Math.PI;
		byte[] ima = new byte[136];
		int len = audioEncoder.encodeIMA4mono(pcm, 0, ima, 0, pcm.length, 0, 32);
		audioSeq = (audioSeq + 1) & 0xffff;
		send(callSock, to, rtp(3, audioSeq, ima, 0, len));
		audioPackets++;
	}

	// Samsung setup: config packet (type 0x44) -> {0x02, 0x45, 0, 0}, then check in
	static void onSamsung(DatagramSocket sock, DatagramPacket p, byte[] b, int len) throws Exception {
		if (len < 113 || b[1] != 0x44) {
			return;
		}
		if (be32(b, 109) != confHash(b, 4, 10)) {
			badHashes++;
			System.out.println("Doorbell: samsung config with a bad hash from " + p.getSocketAddress());
			return;
		}
		samsung = cString(b, 10, 43);
		samsungSec = String.valueOf(b[108]);
		send(sock, p.getSocketAddress(), new byte[]{0x02, 0x45, 0, 0});
		String mac = hex(b, 4, 6);
		System.out.println("Doorbell: samsung config ssid " + samsung + " sec " + b[108] + " mac " + mac);
		checkIn(mac);
	}

	static String cString(byte[] b, int from, int to) {
		int end = from;
		while (end < to && b[end] != 0) {
			end++;
		}
		return new String(b, from, end - from, StandardCharsets.UTF_8);
	}

	// SmartConfig: "FTC1" then ssid, key, device name, encryption key, each with a 2 byte length
	static void onSmartConfig(DatagramSocket sock, DatagramPacket p, byte[] b, int len) throws Exception {
		if (len < 12 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("FTC1")) {
			return;
		}
		String[] f = new String[4];
		int pos = 4;
		for (int i = 0; i < 4; i++) {
			if (pos + 2 > len) {
				return;
			}
			int l = ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
			pos += 2;
			if (pos + l > len) {
				return;
			}
			f[i] = new String(b, pos, l, i == 3 ? StandardCharsets.US_ASCII : StandardCharsets.UTF_8);
			pos += l;
		}
		ftc = f[0];
		send(sock, p.getSocketAddress(), "FTC-OK".getBytes(StandardCharsets.US_ASCII));
		String mac = f[3].replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		System.out.println("Doorbell: smartconfig ssid " + f[0] + " device " + f[2] + " key " + f[3]);
		if (mac.length() >= 12) {
			checkIn(mac.substring(0, 12));
		}
	}

	static void checkIn(String mac) {
		new Thread(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(webservice + "deviceCheckIn").openConnection();
				c.setConnectTimeout(3000);
				c.setReadTimeout(3000);
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream o = c.getOutputStream()) {
					o.write(("macAddress=" + mac).getBytes(StandardCharsets.US_ASCII));
				}
				int code = c.getResponseCode();
				c.getInputStream().readAllBytes();
				checkins++;
				System.out.println("Doorbell: checked in " + mac + ": HTTP " + code);
			} catch (Exception e) {
				System.out.println("Doorbell: check-in of " + mac + " failed: " + e);
			}
		}).start();
	}

	static void onStatus(DatagramSocket sock, DatagramPacket p, byte[] b, int len) throws Exception {
		if (!new String(b, 0, len, StandardCharsets.US_ASCII).trim().equals("STATUS")) {
			return;
		}
		String line = "asks=" + asks + " connects=" + connects + " call=" + (caller != null ? "up" : "down")
				+ " frames=" + frames + " audio=" + audioPackets + " speak=" + speak + " muted=" + muted
				+ " brightness=" + brightness + " picrate=" + picRates + " cancels=" + cancels
				+ " badhash=" + badHashes + " checkins=" + checkins + " samsung=" + samsung + " sec=" + samsungSec + " ftc=" + ftc + "\n";
		send(sock, p.getSocketAddress(), line.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] makeJpeg() throws Exception {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(90, 140, 200));
		g.fillRect(0, 0, 160, 120);
		g.setColor(new Color(110, 110, 110));
		g.fillRect(0, 90, 160, 30);
		g.setColor(new Color(120, 70, 30));
		g.fillRect(60, 30, 40, 60);
		g.setColor(Color.YELLOW);
		g.fillOval(90, 58, 6, 6);
		g.fillOval(8, 8, 20, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
