/*
 * Runs a UDP session with one server: the constructor resolves the server name and prepares a
 * sender, run() binds a socket to the same port and hands each received datagram to the listener,
 * and the builder methods assemble small packets that pass through send() to the sender. Packets
 * start with the version byte, a category byte and a two-byte length, and most then carry six
 * device-id bytes parsed from a twelve-hex-digit string. The static connected flag gates sending
 * and receiving; run() sets it, and close(), doCancel() and the keep-alive thread clear it.
 */
package com.welritra.iDoorCam.udpnetworking;

import android.util.Log;

import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.SKBLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class UDPNetworking {

	private static final String LOG_TAG = "UDPNetworking:" ;
	/**
	 * Serves both as the destination port and as the local port run() binds, so replies arrive on
	 * the same number.
	 */
	private int port = 0 ;
	private String device_id = "" ;
	/**
	 * Six bytes parsed from a twelve-hex-digit id; all zero until such an id is parsed, and the
	 * builders copy them into bytes 4..9.
	 */
	private byte[] device_id_arr = new byte[]{0,0,0,0,0,0} ;
	private InetAddress addr = null ;
	private DatagramSocket sock = null ;
	/**
	 * Static, so every instance shares it; clearing it from any instance stops sending, the
	 * receive loop and the keep-alive thread of all of them.
	 */
	private static boolean connected = false ;
	private OnMessageReceived mMessageListener = null ;
	private UdpSender udpSender = null ;
	private static byte SB_PROTO_VERSION = 0x02;
	private DatagramPacket pack ;
	private int log_port = 50123 ;
	private InetAddress log_addr = null ;

	 /**
	  * Low 32 bits of the clock at the last refresh; the int subtraction in checkKeepAlive() still
	  * gives the right gap when the truncated value wraps.
	  */
	 int keepAliveTimestamp = 0 ;
	 byte[] mac_of_device = new byte[6] ;
	 int seq_no = 0 ;
	 int cntForTimestamp = 0 ;

	static boolean talking_to_pelvovik = false ;
	
	private boolean already_sent_connect ;
	
	 static final int SAMPLE_RATE = 8000 ;
	 static final int SAMPLE_INTERVAL = 20 ; // Milliseconds
	 static final int SAMPLE_SIZE = 2 ; // Bytes
	 static final int BUF_SIZE = 1600 ;
	 static final int IDC_PORT = 50123 ;
	 static boolean
	 	is_logging = true ;
	 
	 
	public interface OnMessageReceived {
		public void messageReceived(byte[] buff, int length) ;
	}

	/**
	 * Resolving the name may block on DNS; on UnknownHostException only a log line is written,
	 * udpSender stays null and send() then does nothing.
	 */
	public UDPNetworking(OnMessageReceived listener, String server_addr, int server_port, String dev_id){
		mMessageListener = listener;
		try {
			addr = InetAddress.getByName(server_addr);
			port = server_port;
			device_id = dev_id;
			
					// ANDing with false leaves the static flag false from here on, so the log
					// address is not resolved and log_addr stays null.
					is_logging = is_logging & false ;
			
				if (is_logging) {
					log_addr = InetAddress.getByName(SKBConfig.logHost);
					log_port = SKBConfig.logPort;
				}

			

			udpSender = new UdpSender(port);
			SKBLogger.d("UDPNetworking in try");
			already_sent_connect = false;
			
			write_dev_id_to_arr(dev_id);

		} catch (UnknownHostException e) {
			Log.e(LOG_TAG,
					String.format("UDPNetworking ***FAIL***", ""));
		}

	}

	/**
	 * Parses the hex pairs at offsets 0, 2, ..., 10, e.g. "0A1B2C3D4E5F" gives 0x0A..0x5F; other
	 * lengths leave the array unchanged, and a non-hex pair throws NumberFormatException.
	 */
	private void write_dev_id_to_arr(String dev_id) {
		int i, j;

		i = j = 0;

		if (dev_id.length() == 12) { // for the iDoorCam app
			while (i < 11) {
				String s = dev_id.substring(i, i + 2);
				device_id_arr[j++] = (byte) (Integer.parseInt(s, 16) & 0xff);

				i = i + 2;
			}
		}

	}

	/**
	 * Needs run() to have created the socket; clearing the static flags ends the loops of every
	 * instance, and dropping the sender makes later send() calls do nothing.
	 */
	public void close() {

		connected = false ;
		talking_to_pelvovik = false ;
		sock.close();
		SKBLogger.d("CLOSING SOCKET in close()");
		udpSender = null;

	}
	
	/**
	 * The length byte 0x0a counts the ten bytes after the header; each value cast to byte keeps
	 * its low eight bits, so 300 becomes 44.
	 */
	public void updateBrightnessValues(int contrast, int brightness, int saturation, String deviceId) {
		final int packet_size = 14;
		byte buff[] = new byte[packet_size];
		buff[0] = SB_PROTO_VERSION;
		buff[1] = 0x4d;
		buff[2] = (byte) 0x00;
		buff[3] = 0x0a;
		
		// The stored id is tested but the deviceId argument is what gets parsed; if the stored id
		// is not twelve characters, bytes 4..9 stay zero.
		if (device_id.length() == 12) {
			write_dev_id_to_arr(deviceId);
			for (int i = 0; i < 6; i++){
				buff[i + 4] = device_id_arr[i];
			}
		}
		
		buff[10] = (byte)contrast;
		buff[11] = (byte)brightness;
		buff[12] = (byte)saturation;
		buff[13] = 0x00;
		
		SKBLogger.d(String.format("message: %s", UDPNetworking.bytesToHex(buff, packet_size)));
		
		send(buff, packet_size);
		
	}
	
	public void send(byte[] buff, int length) {
		
		if (connected) {
			
			// A 2022-byte buffer is treated as audio: byte 3 gets length minus four, truncated to
			// one byte, so length 1604 stores 0x40.
			if (buff.length == 2022) { 
				buff[3] = (byte) (length - 4); // make right length
				// The counter is reset to 0 after each test, so 0 > -1 always holds and every
				// audio packet is logged.
				if (cntForTimestamp++ > -1) {
					cntForTimestamp = 0;
					SKBLogger
							.d(String
									.format("AUDIO  length: (%d) %d , %s",
											buff.length, length,
											bytesToHex(buff, length)));

				}
			} else
			
			SKBLogger
					.d(String.format("send length: (%d) %d , %s", buff.length, length, bytesToHex(buff, length))) ;
			// The else above covers only the log call; this send runs for audio and other packets
			// alike.
			if (udpSender != null)
				udpSender.send(buff, length);
		}
		
	}

	public void sendAck() {
		byte[] buff = new byte[] {
				SB_PROTO_VERSION,
				(byte) 0x02,
				(byte) 0x00,
				(byte) 0x09,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0xc3,
				(byte) 0xb4
		};
		// bytes 7..10 carry the local IPv4 address
		try {
			// Each non-loopback address without a colon, i.e. IPv4 text, overwrites bytes 7..10,
			// so the last one enumerated wins; with none, those bytes stay zero.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress();
						if (ip.indexOf(':') < 0) {
							byte[] ip_b = inetAddress.getAddress();
							buff[7] = ip_b[0];
							buff[8] = ip_b[1];
							buff[9] = ip_b[2];
							buff[10] = ip_b[3];

						}
					}
				}
			}

			// The send is inside the try, so an exception while listing interfaces drops the ack
			// without a log line.
			send(buff, 13);
		} catch (Exception ex) {

		}
	}
	
	public boolean isConnected() {
		return connected ;
	}

	 /**
	  * Two uppercase digits per byte, high nibble first; masking with 0xFF makes (byte)0xC3 give
	  * "C3". A cnt above bytes.length throws ArrayIndexOutOfBoundsException.
	  */
	 public static String bytesToHex(byte[] bytes, int cnt) {
     char[] hexChars = new char[cnt * 2];
     for ( int j = 0; j < cnt; j++ ) {
         int v = bytes[j] & 0xFF;
         hexChars[j * 2] = hexArray[v >>> 4];
         hexChars[j * 2 + 1] = hexArray[v & 0x0F];
     }
     return new String(hexChars);
	 }

	 protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	 public void picRate(int rate) {
	
		 // Only the first five bytes go out: the header, whose length 1 counts one payload byte,
		 // and the rate's low eight bits.
		 byte buff[] = new byte[10] ;
		 buff[0] = SB_PROTO_VERSION ; 
		 buff[1] = (byte) 0x41 ; // category
		 buff[2] = (byte) 0x00 ;
		 buff[3] = (byte) 0x01 ; // length of packet
		 buff[4] = (byte)(0xff & rate) ;
		 send(buff, 5) ;
	 }
	 
	 public void sendDummyAudio() {
		 	byte[] buff = new byte[] {
					SB_PROTO_VERSION,  		// version
					(byte) 0x40,  			// category
					(byte) 0x00,
					(byte) 0x04,  			// length from here on in (payload + 4)
					(byte) 0x00, (byte)0x01, (byte)0x00, (byte)0x00,
			};
		 	send(buff, 8) ;
	 }
	 
	 /**
	  * Sends all ten bytes: header with length 6, then the shared id array, all zero if no
	  * twelve-character id was parsed.
	  */
	 public void sendCallAck() {
		 byte[] buff = new byte[10];

			buff[0] = SB_PROTO_VERSION; // version
			buff[1] = (byte) 0x10; // Client Connect
			buff[2] = (byte) 0x00; // Length High byte
			buff[3] = 6; // Length Low byte

			for (int i = 0; i < 6; i++) {
				buff[i + 4] = device_id_arr[i];
			}

		if (!already_sent_connect) {
			send(buff, buff.length);
		} else {
			
			SKBLogger.d("NOT Opening up AGAIN in sendCallAck()");
		}
	 }
	 
	 /**
	  * Clears the flag at once so send() and the receive loop stop; the rest runs on a new thread,
	  * so this returns while that thread sleeps about 4.5 seconds.
	  */
	 public void doCancel(final boolean without18) {
		 if (connected) {
			connected = false ;
			 new Thread(new Runnable() {
				 public void run() {
				byte[] buff = { SB_PROTO_VERSION, (byte) 0x12, 0x00, 0x00 };
				
					try {
					
						Thread.sleep(2000) ;
						// The packet goes straight to the socket because send() would now drop it;
						// it is sent twice, two seconds apart, unless without18 is true.
						DatagramPacket p = new DatagramPacket(buff, buff.length,
								addr, port);
						if (!without18) {
							SKBLogger.d("UDPNetworking#doCancel without18: " + without18);
							sock.send(p);
						}
						
						Thread.sleep(2000) ;
						 DatagramPacket p1 = new DatagramPacket(buff, buff.length,
								addr, port);
						if (!without18) {
							sock.send(p1);
						}
						Thread.sleep(500) ;
						// The socket is closed even when without18 skipped both sends, which makes
						// a receive blocked in run() throw and end its loop.
						port = 0;
						sock.close();
						talking_to_pelvovik = false ;
						
						udpSender = null ;
					} catch (NullPointerException npe) {
						npe.printStackTrace() ;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					// Repeats the close in case the first block threw before it; closing an
					// already closed DatagramSocket has no effect.
					try {
							SKBLogger.d("CLOSING SOCKET") ;
							port = 0;
							sock.close();
						
						talking_to_pelvovik = false ;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				}).start();
			
		} //end if (connected)
	}
	 
	 /**
	  * The interface scan only logs local IPv4 addresses; the packet carries the header and device
	  * id.
	  */
	 public void loggMe() {
		byte[] buff = new byte[10];

		buff[0] = SB_PROTO_VERSION; // version
		buff[1] = 0x79 ; // Device config
		buff[2] = (byte) 0x00; // Length High byte
		buff[3] = 4; // Length Low byte

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress();
						if (ip.indexOf(':') < 0) {
							SKBLogger.d(String.format("IP: %s", ip));
						}
					}
				}
			}
		} catch (Exception ex) {

		}

		for (int i = 0; i < 6; i++) {
			buff[i + 4] = device_id_arr[i];
		}
		// logging myself to make it possible to monitor my ip ...
		// it's changed from the one where the box is.
		send(buff, buff.length);
		
		
	    }
	 
	 /**
	  * Sets only talking_to_pelvovik; the connected flag that gates send() is untouched.
	  */
	 public void setIsConnected(boolean conn) {
		 talking_to_pelvovik = conn ; 
	 }

	/**
	 * Three ten-byte packets with category and length 0 go out before the connect packet, all
	 * through send(), so all are dropped while connected is false.
	 */
	public void sendConnect(String dev_id) {
		byte[] buff = new byte[11];
		byte[] dummy_buff = new byte[11];

		dummy_buff[0] = SB_PROTO_VERSION; // version
		dummy_buff[1] = 0x00; // this suxxx, ca. two minules of our life we
								// cant guess right away what it is::
		dummy_buff[2] = (byte) 0x00; // Length High byte
		dummy_buff[3] = 0x00; // Length Low byte

		buff[0] = SB_PROTO_VERSION; // version
		buff[1] = 0x10; // Client connect
		buff[2] = (byte) 0x00; // Length High byte
		buff[3] = 0x06; // Length Low byte

		if (device_id.length() == 12) { // for the iDoorCam app
			write_dev_id_to_arr(dev_id);
			for (int i = 0; i < 6; i++) {
				buff[i + 4] = device_id_arr[i];
			}
		}
		buff[10] = 0x69;

		if (!already_sent_connect) {
			for (int n = 0; n < 3; n++) {
				// sending garbage three times
				// to make sure the actual content gets through.
				// seems that it takes some time to configure ports and ... stuff.
				send(dummy_buff, 10);
			}
			send(buff, 10);
		} else {
			
			 SKBLogger.d("NOT Opening up AGAIN in sendConnect()");
		}
	}
	 
	 /**
	  * Blocks the calling thread until connected is cleared or the socket is closed, which ends
	  * the loop through the caught SocketException.
	  */
	 public void run() {
		try { 
			 keepAliveTimestamp = (int) System.currentTimeMillis() ;
			 sock = new DatagramSocket(port);
			 byte []buf = new byte[ 32000] ;
			 connected = true ;
			 checkKeepAlive() ;
			 int cntForTimestamp = 0 ;
				 SKBLogger.d("LISTEN FOR PACKAGE ON : " + String.format("%d", port)) ;
					while (connected) {
					// Every packet reuses one buffer, so the listener must copy bytes it keeps
					// before returning.
					pack = new DatagramPacket(buf,32000) ;
					if (connected)
						sock.receive(pack); 
					// Refreshing only on every 101st packet means a session receiving fewer than
					// 101 packets in roughly 40 to 60 seconds is timed out.
					if (++cntForTimestamp > 100) {
						keepAliveTimestamp = (int) System.currentTimeMillis();
						cntForTimestamp = 0;
					}

					if (is_logging) {
						if (udpSender != null) {
							udpSender.log(pack.getData(), pack.getLength());
						}
					}
					
					// Checked again because the flag may have been cleared during the blocking
					// receive.
					if (connected) {
						mMessageListener.messageReceived(
								pack.getData() , pack.getLength() ) ;
					}
			 			}
		 }catch (SocketException se) { 
			 Log.e(LOG_TAG, "SocketException: " + se.toString()); 
		 }catch (IOException ioe) { 
			 Log.e(LOG_TAG, "IOException: " + ioe.toString()); 
		 } 
  }
	 
		/**
		 * With a refresh at time 0, the checks at 20000 and 40000 ms pass and the one at 60000 ms,
		 * being over 40000, closes the socket.
		 */
		public void checkKeepAlive()
		{
			new Thread(new Runnable() {
				public void run() {
					while (connected) {
						try {
							Thread.sleep(20000);
							int ts_temp = (int) System.currentTimeMillis();

							SKBLogger.d(String.format(
									"**** TIMESTAMP CHECK ****** %d",
									(ts_temp - keepAliveTimestamp)));
							if (!sock.isClosed() && (ts_temp - keepAliveTimestamp) > 40000) {
									try {
										SKBLogger
												.d("CLOSING SOCKET DUE TO TIMEOUT");
										connected = false ;
										sock.close();
										// report a disconnect packet to the listener
										byte buff[] = new byte[11];
										// The listener gets the same four-byte header, category
										// 0x12, that doCancel() sends, called from this watcher
										// thread.
										buff[0] = SB_PROTO_VERSION;
										buff[1] = (byte) 0x12;
										buff[2] = (byte) 0x00;
										buff[3] = (byte) 0x00;

										mMessageListener.messageReceived(buff,
												4);

									} catch (Exception e) {
										e.printStackTrace();
									}

							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}
			}).start();
		}
	 
	 
	// helper class, sends and logs
	private class UdpSender {
		/**
		 * Uses the socket run() opened; every exception, including the NullPointerException before
		 * run(), is printed and swallowed, so callers never see a failure.
		 */
		int port = 0;

		public UdpSender(int port_no) {
			port = port_no;
		}

		public void send(byte[] buff, int length) {
			try {
				DatagramPacket p = new DatagramPacket(buff, length, addr, port);
				// The log packet shares the same byte array, so it carries the identical first
				// length bytes.
				DatagramPacket log_p = new DatagramPacket(p.getData(), length,
						log_addr, log_port);

				if (connected)
					sock.send(p);

				if (is_logging)
					sock.send(log_p);

			} catch (NullPointerException npe) {
				npe.printStackTrace() ;
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace() ;
			} catch (IOException ioe) {
				ioe.printStackTrace() ;
			}
			catch (Exception e) {
				e.printStackTrace() ;
			}
		}
		

		public void log(byte[] buff, int length) {
			try {
				DatagramPacket log_p = new DatagramPacket(buff, length,
						log_addr, log_port);

				if (is_logging)
					sock.send(log_p);

			} catch (NullPointerException npe) {
				npe.printStackTrace() ;
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace() ;
			} catch (IOException ioe) {
				ioe.printStackTrace() ;
			}
			catch (Exception e) {
				e.printStackTrace() ;
			}
		}
		

	} // end UdpSender class definition

}
