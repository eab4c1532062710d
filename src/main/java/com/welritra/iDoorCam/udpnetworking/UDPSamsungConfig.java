/*
 * Sends Wi-Fi setup packets to one device address and port over UDP and passes replies to a
 * listener. The constructor resolves the address, parses the twelve-hex-digit device id and sets
 * connected, so askForNetworks() and doConfig() can build packets at once; the sender needs run()
 * to have bound the socket to the same port before anything reaches the wire. run() then loops
 * handing datagrams to the listener until close() clears the instance's flag. doConfig() places
 * id, SSID, password and security type at fixed offsets and appends a CRC-based check value.
 */
package com.welritra.iDoorCam.udpnetworking;

import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.utils.CRC32;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPSamsungConfig {

	private OnMessageReceived mMessageListener = null;
	private InetAddress addr = null ;
	private int port = 0 ;
	private int call_id = 0 ;
	private String device_id = "" ;
	private byte[] device_id_arr = new byte[]{0,0,0,0,0,0} ;
	private DatagramSocket sock = null ;
	private boolean connected = false ;
	private UdpSender udpSender = null ;
	private DatagramPacket pack ;
	static boolean found_connection = false ;
	
	public interface OnMessageReceived {
		public void messageReceived(byte[] buff, int length) ;
	}
	
	 int keepAliveTimestamp = 0 ;

	/**
	 * Any failure, such as an unknown host or a non-hex id, is only logged and leaves udpSender
	 * null and connected false.
	 */
	public UDPSamsungConfig(OnMessageReceived listener, String string_addr, int port_no, String dev_id, int cid) {
		mMessageListener = listener ;
		try{
		    addr = InetAddress.getByName(string_addr);
		    port = port_no ;
		    device_id = dev_id ;
		    call_id = cid ;
		    write_dev_id_to_arr(device_id) ;
			udpSender = new UdpSender(this.port) ;
			
			connected = true ;
			
		} catch (Exception e) {
			SKBLogger.d("UDPSamsungConfig:" + e.toString());
		}
	}
	
	public void askForNetworks() {
		// AP-SCAN
		byte[] buff = new byte[11];
		
		buff[0] = 0x41 ;
		buff[1] = 0x50 ;
		buff[2] = 0x2D ;
		buff[3] = 0x53 ;
		buff[4] = 0x43 ;
		buff[5] = 0x41 ;
		buff[6] = 0x4E ;
		udpSender.send(buff, 7);
	}
	
	/**
	 * Layout: header with length 0x6d = 109, id at 4..9, SSID from 10, password from 43, security
	 * type at 108, hash at 109..112, so pos ends at 113 = 4 + 109 bytes sent.
	 */
	public void doConfig(String ssid, String pwd, byte sec_type) {
		byte []buff = new byte[1024];
		for (int i = 0; i < 1024; i++) {
			buff[i] = 0 ;
		}
		buff[0] = (byte) 0x02 ;
		buff[1] = (byte) 0x44 ;
		buff[2] = (byte) 0x00 ;
		buff[3] = (byte) 0x6d ;
		
		int pos = 4 ;
		
		for (int i = 0; i < 6; i++) {
			buff[pos++] = device_id_arr[i] ;
		}
		
		// getBytes() uses the platform default charset; an SSID over 33 bytes runs into the
		// password field and a password over 65 bytes into byte 108, the later write winning.
		byte wb[] = ssid.getBytes() ;
		for (int i = 0; i < wb.length; i++) {
			buff[pos++] = wb[i] ;
		}
		
		pos = 43 ;
		wb = pwd.getBytes();
		for (int i = 0; i < wb.length; i++) {
			buff[pos++] = wb[i] ;
		}
		
		pos = 108 ;

		buff[pos++] = sec_type ;
		
		// The hash input is the 33-byte SSID field, of which makeConfHash reads only the first
		// four bytes; the result is stored high byte first.
		int crc = makeConfHash(0x62af3bc1, java.util.Arrays.copyOfRange(buff, 10, 43), device_id_arr) ;
		buff[pos++] = (byte)((crc>>24) & 0xff) ;
		buff[pos++] = (byte)((crc>>16) & 0xff) ;
		buff[pos++] = (byte)((crc>>8) & 0xff) ;
		buff[pos++] = (byte)((crc>>0) & 0xff) ;
		udpSender.send(buff, pos);
		SKBLogger.d("######>>>>>>>> FINALLY TIME FOR ACTUAL CONFIG as " + ssid) ;
	}
	
	private void write_dev_id_to_arr(String dev_id) {
    	int i, j ;
    	
    	i = j = 0 ;
    	
    	if (dev_id.length() == 12) { // for the iDoorCam app
    		while (i < 11) {
    			String s = dev_id.substring(i, i + 2) ;
    			device_id_arr[j++] = (byte) (Integer.parseInt(s, 16) & 0xff) ;
    			
    			i = i + 2 ;
    		}
     	}
    	
    }
	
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
	
	// code to make a "configuration hash" for successful network connection
	private int makeConfHash(int seed, byte [] ssid, byte [] mac_addr) {
	   // XORs id bytes 0, 2, 1 and 3 with SSID bytes 0 to 3, packs id byte 4 XOR byte 5 as the
	   // fifth, then runs the seeded CRC over those five bytes.
	   byte buffer[] = new byte[5];
	   int res;

	   CRC32 crc32 = new CRC32();

	   buffer[0] = (byte) (((mac_addr[0] ^ ssid[0])) & 0xff);
	   buffer[1] = (byte) (((mac_addr[2] ^ ssid[1])) & 0xff);
	   buffer[2] = (byte) (((mac_addr[1] ^ ssid[2])) & 0xff);
	   buffer[3] = (byte) (((mac_addr[3] ^ ssid[3])) & 0xff);
	   buffer[4] = (byte) (((mac_addr[4] ^ mac_addr[5]) & 0xff));

	   res = crc32.util_crc32(seed, buffer, 5);
	   return res;
	}
	
	 /**
	  * Receives up to 30000 bytes per datagram into one reused buffer that the listener must copy
	  * from before returning; closing the socket ends the loop through the caught SocketException.
	  */
	 public void run() {
		 try { 
			 keepAliveTimestamp = (int) System.currentTimeMillis() ;
			 sock = new DatagramSocket(port);
			 byte []buf = new byte[ 32000] ;
			 connected = true ;
			 int cntForTimestamp = 0 ;
				    SKBLogger.d("LISTEN FOR PACKET ON : "+ String.format("%d", port)) ;
					while (connected) {
					pack = new DatagramPacket(buf,30000) ;
					if (connected)
						sock.receive(pack); 
					
					if (++cntForTimestamp > 100) {
						keepAliveTimestamp = (int) System.currentTimeMillis();
						cntForTimestamp = 0;
					}
					
					SKBLogger.d(String.format("GOT PACKAGE :-) len: %d ", pack.getLength()));
					
					if (connected) {
						mMessageListener.messageReceived(
								pack.getData() , pack.getLength() ) ;
					}

					}
		 }catch (SocketException se) { 
			 SKBLogger.d(se.toString()); 
		 }catch (IOException ioe) { 
			 SKBLogger.d(ioe.toString()); 
		 } catch (Exception e) {
			 SKBLogger.d("run general meltdown" + e.toString());
		 }
	}
	 
	 /**
	  * If run() never created the socket, the NullPointerException from closing it is ignored.
	  */
	 public void close() {
		connected = false ;
		try {
			sock.close();
		} catch (NullPointerException npe) {
			
		}
		SKBLogger.d("CLOSING UDPSamsungx SOCKET in close()") ;
		port = 0 ;
		udpSender = null ;
	}
	
	// helper class, sends
	private class UdpSender {
		/**
		 * Keeps its own port copy, so close() zeroing the outer field does not change the
		 * destination; the log prints only the first four address bytes.
		 */
		int port = 0 ;
		public UdpSender(int port_no) {
			port = port_no ;			
		}
		
		public void send(byte[] buff, int length) {
			try {
				DatagramPacket p = new DatagramPacket(buff, length, addr, this.port) ;
				
		        if (connected) {
		        	SKBLogger.d(String.format("######>>>>>>>>  UDPSamsung.UdpSender#send SENDING %s to %s:%d",
		        			bytesToHex(buff, length), 
		        			bytesToHex(addr.getAddress(), 4), 
		        			this.port)) ;
		        	
		        	sock.send(p) ;
		        }
			} catch (NullPointerException npe) {
				npe.printStackTrace() ;
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace() ;
			} catch (IOException ioe) {
				ioe.printStackTrace() ;
			}
		}
}

}
