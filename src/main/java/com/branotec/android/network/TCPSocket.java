/*
 * Wraps one java.net.Socket for a client link: a constructor connects with a timeout, Send methods
 * write bytes, and Receive and ReadByte methods read them after setting the read timeout. Payload
 * bytes are counted in each direction, and the getters add estimated TCP overhead for traffic
 * reporting; ResetByteCount sets the counts back to zero. Errors are logged through
 * Session.logMessage and rethrown, except in Close and in the byte-array constructor's address
 * lookup.
 */
package com.branotec.android.network;

import com.branotec.android.Session;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TCPSocket {
	private static final String logTag = TCPSocket.class.getName();
	/**
	 * Milliseconds, used both for the connect timeout and as the read timeout of ReadByte.
	 */
	public static int ConnectionTimeout = 12000;
	public static int SendMessageInitialTimeout = 30000;
	public InetSocketAddress ipAddress = null;
	public int port;
	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;
	/**
	 * Raw payload counts only; overhead is added when they are read through the getters.
	 */
	protected int byteCountIn = 0;
	protected int byteCountOut = 0;
	
	/**
	 * The host string is resolved by InetSocketAddress, then connect waits at most
	 * ConnectionTimeout ms.
	 */
	public TCPSocket(String ip, int port) throws IOException {
		this.port = port;
		
		try {
			socket = new Socket();
			ipAddress = new InetSocketAddress(ip, this.port);
			socket.connect(ipAddress, ConnectionTimeout);
		} catch (IOException ex) {
			Session.logMessage(logTag, "Error connecting to " + ipAddress + ":" + this.port, ex);
			throw ex;
		}
	}
	
	/**
	 * InetAddress.getByAddress accepts 4 or 16 bytes; on an UnknownHostException this returns with
	 * socket still null, so IsConnected reports false.
	 */
	public TCPSocket(byte[] ip, int port) throws IOException {
		InetAddress server;
		
		try {
			server = InetAddress.getByAddress(ip);
		} catch (UnknownHostException ex) {
			Session.logMessage(logTag, "Unknown Host", ex);
			return;
		}
		
		socket = new Socket();
		this.port = port;
		ipAddress = new InetSocketAddress(server, this.port);
		
		try {
			socket.connect(ipAddress, ConnectionTimeout);
		} catch (IOException ex) {
			Session.logMessage(logTag, "Error connecting to " + ipAddress + ":" + this.port, ex);
			throw ex;
		}
	}
	
	public void ResetByteCount() {
		byteCountIn = 0;
		byteCountOut = 0;
	}
	
	public static int AddTCPOverheadIncoming(int originalByteCount) {
		int totalByteCount = originalByteCount;
		// The division is integer division, so rounding has no effect: for 3000 bytes, 3000/1360 =
		// 2, plus 1 gives 3 segments of 40, total 3120; zero bytes still gives 40.
		totalByteCount += ((Math.round(originalByteCount / 1360) + 1) * 40); //Estimated 40 bytes overhead per 1360 bytes
		
		return totalByteCount;
	}
	
	public static int AddTCPOverheadOutgoing(int originalByteCount) {
		int totalByteCount = originalByteCount;
		// Outgoing also adds a fixed 460, so 3000 bytes gives 3000 + 460 + 120 = 3580.
		totalByteCount += 460; //Fixed estimated overhead per connection
		totalByteCount += ((Math.round(originalByteCount / 1360) + 1) * 40); //Estimated 40 bytes overhead per 1360 bytes
		
		return totalByteCount;
	}
	
	public int GetByteCountIn() {
		int totalBytes = AddTCPOverheadIncoming(byteCountIn);
		return totalBytes;
	}
	
	public int GetByteCountOut() {
		int totalBytes = AddTCPOverheadOutgoing(byteCountOut);
		return totalBytes;
	}
	
	/**
	 * With both counts at zero this still reports 40 + 500 = 540.
	 */
	public int GetTotalByteCount() {
		return (GetByteCountIn() + GetByteCountOut());
	}
	
	public void Connect() throws IOException {
		try {
			// Unlike the constructors, this connect has no timeout.
			socket.connect(this.ipAddress);
		} catch (IOException ex) {
			Session.logMessage(logTag, "Connect()", ex);
			throw ex;
		}
	}
	
	public boolean IsConnected() {
		if (socket == null) {
			return false;
		}
		
		return socket.isConnected();
	}
	
	/**
	 * A negative count is replaced with the sentinel -987, so callers can tell it apart from zero.
	 */
	public int IsAvailable() throws IOException {
		InputStream in = socket.getInputStream();
		int bytesAvailable = 0;
		
		bytesAvailable = in.available();
		
		if (bytesAvailable > 0) {
			//Bytes available, returned as is
		} else if (bytesAvailable == 0) {
			bytesAvailable = 0;
		} else { //< 0
			bytesAvailable = -987; //Error code
		}
		
		return bytesAvailable;
	}
	
	/**
	 * Returns true only when input was actually shut; a null, unconnected or already shut socket
	 * gives false.
	 */
	public boolean ShutdownInput() throws IOException, SocketException {
		boolean result = false;
		
		try {
			if (socket != null && socket.isConnected() && !socket.isInputShutdown()) {
				socket.shutdownInput();
				result = true;
			}
		} catch (SocketException ex) {
			Session.logMessage(logTag, "ShutdownInput()", ex);
			throw ex;
		} catch (IOException ex) {
			Session.logMessage(logTag, "ShutdownInput()", ex);
			throw ex;
		}
		
		return result;
	}
	
	public int Send(byte messageType) throws IOException {
		int bytesOutput = 0;
		
		try {
			out = socket.getOutputStream();
			// Only the low eight bits of the argument are written, and the count goes up by one.
			out.write(messageType);
			bytesOutput = 1;
			byteCountOut += bytesOutput;
		} catch (IOException ex) {
			Session.logMessage(logTag, "Send byte", ex);
			throw ex;
		}
		
		return bytesOutput;
	}
	
	public int SendPingByte() throws IOException {
		int bytesOutput = 0;
		
		try {
			out = socket.getOutputStream();
			out.write(255); //ping byte
			bytesOutput = 1;
			byteCountOut += bytesOutput;
		} catch (IOException ex) {
			Session.logMessage(logTag, "SendPingByte()", ex);
			throw ex;
		}
		
		return bytesOutput;
	}
	
	public int Send(byte[] messageBytes) throws IOException {
		int bytesOutput = 0;
		
		try {
			out = socket.getOutputStream();
			out.write(messageBytes);
			bytesOutput = messageBytes.length;
			byteCountOut += bytesOutput;
		} catch (IOException ex) {
			Session.logMessage(logTag, "Send bytes", ex);
			throw ex;
		}
		
		return bytesOutput;
	}
	
	/**
	 * Makes a single read, so fewer than length bytes may come back; the -1 at end of stream is
	 * returned but not counted.
	 */
	public int Receive(byte[] byteArray, int start, int length, int timeout) throws IOException {
		int bytes = 0;
		
		try {
			socket.setSoTimeout(timeout);
			DataInputStream din = new DataInputStream(in = socket.getInputStream());

			bytes = din.read(byteArray, start, length);
			if (bytes > 0) {
				byteCountIn += bytes;
			}
		} catch (IOException ex) {
			Session.logMessage(logTag, "Receive()", ex);
			throw ex;
		}
		
		return bytes;
	}
	
	public int Receive(byte[] byteArray, int size, int timeout) throws IOException, SocketTimeoutException {
		int byteTally = 0;
		
		try {
			socket.setSoTimeout(timeout);
			DataInputStream din = new DataInputStream(in = socket.getInputStream());
			
			// The timeout covers each read, not the whole loop; end of stream stops early, so the
			// result can be less than size.
			while (byteTally < size) {
				int receivedBytes = din.read(byteArray, byteTally, size - byteTally);
				
				if (receivedBytes < 0) {
					break;
				} else {
					byteTally += receivedBytes;
					byteCountIn += receivedBytes;
				}
			}
		} catch (SocketTimeoutException ex) {
			Session.logMessage(logTag, "Socket timed out on read", ex);
			throw ex;
		} catch (IOException ex) {
			Session.logMessage(logTag, "TCP Recieve IOException", ex);
			throw ex;
		}
		
		return byteTally;
	}
	
	public byte ReadByte() throws IOException, SocketTimeoutException {
		return ReadByteWithTimeout(ConnectionTimeout);
	}
	
	public byte ReadByteWithTimeout(int timeout) throws IOException, SocketTimeoutException {
		int result = -1;
		
		try {
			socket.setSoTimeout(timeout);
			DataInputStream in = new DataInputStream(this.in = socket.getInputStream());
			
			// End of stream gives -1, which would cast to the same byte as a received 0xFF, so it
			// throws instead and only a received byte is counted.
			result = in.read();
			if (result < 0) {
				throw new EOFException("End of stream");
			}
			byteCountIn++;
		} catch (SocketTimeoutException ex) {
			Session.logMessage(logTag, "ReadByte() timed out on read", ex);
			throw ex;
		} catch (IOException ex) {
			Session.logMessage(logTag, "ReadByte()", ex);
			throw ex;
		}
		
		// By this point result is 0 to 255, so 255 casts to byte -1.
		return (byte)result;
	}
	
	public void Close() {
		if (socket != null) {
			try {
				socket.close();
				// The socket is set to null only when close succeeds; if close throws, the
				// reference is kept.
				socket = null;
			} catch (IOException ex) {
				Session.logMessage(logTag, "Close()", ex);
			}
		}
	}
}
