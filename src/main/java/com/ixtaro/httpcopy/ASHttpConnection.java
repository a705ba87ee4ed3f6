/*
 * Adapts a NIO SocketChannel to the connection base type, so readers and writers can work with it
 * the same way as with other connections. read leaves the buffer flipped, so callers can drain
 * what just arrived right away. close releases the channel and drops the reference to it.
 */
package com.ixtaro.httpcopy;

import com.ixtaro.common.ASCommon;
import com.ixtaro.httpcopy.common.ASHttpConnectionBase;
import com.ixtaro.httpcopy.common.ASHttpCopyServerBase;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ASHttpConnection extends ASHttpConnectionBase {
	
	private SocketChannel socketChannel;
	
	public ASHttpConnection(SocketChannel socketChannel, ASHttpCopyServerBase hcp) throws Exception {
		super(hcp);
		this.socketChannel = socketChannel;
	}
	
	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	@Override
	public String getRemoteAddress() {
		String result;
		try {
			// For a TCP channel the remote address is an InetSocketAddress, and only its host part
			// is returned, without the port.
			InetSocketAddress remoteAddress = (InetSocketAddress) socketChannel.getRemoteAddress();
			result = remoteAddress.getAddress().getHostAddress();
		} catch (IOException e) {
			// On an I/O failure the exception text is returned in place of an address, so logging
			// callers still get a string.
			result = e.toString();
		}
		return result;
	}
	@Override
	public int read(ByteBuffer buffer) throws Exception {
		int result = socketChannel.read(buffer);
		// Flipping switches the buffer to read mode: after 100 bytes arrive in a cleared buffer,
		// position is 0 and limit is 100, ready to be put into another buffer.
		buffer.flip();
		return result;
	}
	@Override
	public void write(ByteBuffer buffer) throws Exception {
		// The channel returned by ServerSocketChannel.accept is in blocking mode, so this single
		// call writes the whole remaining buffer.
		socketChannel.write(buffer);
	}
	@Override
	public void close(String context) {
		try {
			socketChannel.close();
			socketChannel = null;
		} catch (IOException e) {
			ASCommon.warning(e);
		}
	}

}
