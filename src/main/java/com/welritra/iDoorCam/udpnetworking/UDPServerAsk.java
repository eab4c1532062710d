/*
 * Builds a fixed 18-byte request from a call id, a six-byte device id and a CRC-based hash, and
 * sends it over UDP to one server address and port. The same local socket, bound to port 50100 in
 * the constructor, carries both outgoing packets and incoming replies. run() blocks on that socket
 * and passes each datagram to the OnMessageReceived listener until close() clears connected and
 * closes the socket. Each send goes out on its own short-lived thread through the inner UdpSender,
 * which reads the outer addr, sock and connected fields.
 */
package com.welritra.iDoorCam.udpnetworking;

import android.util.Log;

import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.utils.CRC32;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPServerAsk {


	private  static final String LOG_TAG = "UDPServerAsk:";
	/**
	 * Fixed local port, so only one instance can hold its socket at a time.
	 */
	final static int MY_ASK_PORT = 50100;


    static boolean found_connection = false;


	// sends message received notifications
	private OnMessageReceived mMessageListener = null;

	private int port = 0;

	private String device_id = "";
	private InetAddress addr = null;
	private DatagramPacket pack;
	private DatagramSocket sock = null;
	private boolean connected = false;
	private UdpSender udpSender = null;

	/**
	 * Six device id bytes parsed from the hex string; they stay zero when the string is not 12
	 * characters long.
	 */
	private byte[] device_id_arr = {0, 0, 0, 0, 0, 0};
	byte[] mac_of_device = new byte[6];
	private int call_id;

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Constructor for UDPServerAsk
	 * @param listener , this is called back when a packet is received
	 * @param server_addr , The address of the server as a String
	 * @param server_port , Port of the UDP server
	 * @param dev_id , device id as 12 hex characters
	 * @param c_id , call id
     */
	public UDPServerAsk(OnMessageReceived listener, String server_addr, int server_port, String dev_id, int c_id) {

		mMessageListener = listener;
		// InetAddress.getByName and the socket bind both throw IOException subclasses, so any
		// failure leaves connected false and later send calls do nothing.
		try {
			addr = InetAddress.getByName(server_addr);
			port = server_port;
			device_id = dev_id;
			call_id = c_id;
			write_dev_id_to_arr(dev_id);
			udpSender = new UdpSender(port);
			sock = new DatagramSocket(MY_ASK_PORT);
			connected = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses 12 hex characters into six bytes and ignores any other length. For example,
	 * "A1B2C3D4E5F6" gives A1 B2 C3 D4 E5 F6, with i taking 0, 2, 4, 6, 8 and 10. A non-hex pair
	 * throws NumberFormatException.
	 */
	private void write_dev_id_to_arr(String dev_id) {
		if (dev_id.length() == 12) {
			int i = 0;
			int j = 0;
			while (i < 11) {
				String b = dev_id.substring(i,i + 2);
				device_id_arr[j++] = (byte)((Integer.parseInt(b,16)) & 0xff);
				i+=2;
			}
		}
	}

	/**
	 * Sends the buffer to the server
	 * @param buff  as a byte array
	 * @param length size of buffer
     */
	public void send(final byte[] buff, final int length) {

        if (connected) {
            // Runs the send on a new thread because Android rejects network I/O on the main
            // thread; the order of concurrent sends is not fixed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (udpSender != null) {
                        udpSender.send(buff, length);

                    }
                }
            }).start();
        }
	}

	/**
	 * Close the connection and release the members
	 */
	public void close() {

		// Clearing connected before closing makes run() skip the listener, and closing the socket
		// unblocks its pending receive with a SocketException.
		connected = false;
		try {
			sock.close();
		}
		catch (NullPointerException e) {

		}
		SKBLogger.d("CLOSING ASK SOCKET in close()");
		port = 0;
		udpSender = null;
	}

	private class UdpSender {
		int port = 0;

		public UdpSender(int port_no) {
			port = port_no;
		}

		public void send(byte[] buff, int length) {
			DatagramPacket p = null;
			try {
				// Sends to the outer addr and the stored port, using the shared local socket.
				p = new DatagramPacket(buff, length, addr, port);
				if (connected) {
					SKBLogger.d(String.format("######>>>>>>>>  UDPServerAsk.UdpSender#send SENDING %s to %s:%d", bytesToHex(buff, length), bytesToHex(addr.getAddress(), 4), port));
					sock.send(p);
				}

			}
			catch (NullPointerException e) {
				if (sock == null) {
					SKBLogger.d("SOCK is null");
				}
				if (p == null) {
					SKBLogger.d("p is null");
				}
				try {
					// When the shared socket was null, binds a new one to the stored port number.
					sock = new DatagramSocket(port);
				} catch (SocketException e1) {

				}
				e.printStackTrace();

			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Waits for the message from the server on the socket that the constructor opened.
	 */
	public void run() {
		
		SKBLogger.d("LISTEN FOR PACKAGE ON : "+ String.format("%d", port));
		
		try {

			// The buffer is reused for every packet, so a listener that keeps the bytes must copy
			// them before it returns.
			byte[] buf = new byte[3200];

			while (connected) {
				pack = new DatagramPacket(buf, buf.length);
				if (connected) {
					sock.receive(pack);  // blocking call
				}

				// Checked again because close() may run while receive is blocked.
				if (connected) {
					SKBLogger.d(String.format("UDPServerAsk#receive() for %s", bytesToHex(pack.getData(), pack.getLength())));
					mMessageListener.messageReceived(pack.getData(), pack.getLength());
				}
			}

		} catch (SocketException se) {

			Log.e(LOG_TAG, "SocketException: " + se.toString());
		} catch (IOException ioe) {
			Log.e(LOG_TAG, "IOException: " + ioe.toString());
		}
	}

	/*
    *  @param   bytes - byte array to convert
    *  @param   cnt   - number of bytes to convert
    *  @return        String
     */
	static public String bytesToHex(byte[] bytes, int cnt) {
		// Produces two uppercase hex digits per byte for the first cnt bytes, so cnt must not
		// exceed the array length. For example, 0xA5 has v = 165, 165 >>> 4 = 10 gives 'A' and 165
		// & 0x0F = 5 gives '5'.
		char[] hexChars = new char[cnt * 2];
		for ( int j = 0; j < cnt; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Mixes the call id into the MAC bytes and CRCs the five resulting bytes with the given seed.
	 */
	private int makeHash(int seed, int call_ID, byte []mac) {

		byte buffer[] = new byte[5];
		CRC32 crc32 = new CRC32();

		// & binds tighter than ^, so each call id byte is masked first. MAC bytes 1 and 2 pair
		// with the call id bytes in swapped order.
		buffer[0] = (byte)((mac[0] ^ (call_ID >> 24) & 0xff));
		buffer[1] = (byte)((mac[2] ^ (call_ID >> 16) & 0xff));
		buffer[2] = (byte)((mac[1] ^ (call_ID >> 8) & 0xff));
		buffer[3] = (byte)((mac[3] ^ (call_ID     ) & 0xff));
		buffer[4] = (byte)(mac[4] ^ mac[5]);

		return crc32.util_crc32(seed, buffer, 5);
	}


	public void askServer(String dev_id) {
		// Only the first 18 of the 20 bytes are sent: a 4-byte header, the call id, the device id
		// and the hash.
		int cmd_len = 18;
		byte []buff = new byte[20];

		buff[0] = 0x02;         //SOURCE_PORT
		buff[1] = 0x0c;         //CONTENT_LEN
		buff[2] = 0;
		buff[3] = 0x0e;         //PAYLOAD_LEN

		// Big-endian call id; for example, 0x01020304 gives bytes 01 02 03 04.
		buff[4] = (byte)((call_id >>24) & 0xff);
		buff[5] = (byte)((call_id >>16) & 0xff);
		buff[6] = (byte)((call_id >>8) & 0xff);
		buff[7] = (byte)( call_id      & 0xff);


		if (device_id.length() == 12) {
			write_dev_id_to_arr(dev_id);
			for (int i=0; i<6; i++) {
				buff[8+i] = device_id_arr[i];
			}
		}

		// The hash uses device_id_arr as it is, so it covers zero bytes when no device id was
		// parsed.
		int crc = makeHash(0x62af3bc1, call_id, device_id_arr);
		buff[14] = (byte)((crc >> 24) & 0xff);
		buff[15] = (byte)((crc >> 16) & 0xff);
		buff[16] = (byte)((crc >> 8) & 0xff);
		buff[17] = (byte)(crc & 0xff);

		send(buff, cmd_len);
	}

	public interface OnMessageReceived {

		void messageReceived(byte[] message, int length);
	}
}
