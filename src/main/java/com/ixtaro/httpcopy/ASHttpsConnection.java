/*
 * Adapts a blocking java.net.Socket to the connection base type by copying data through 2 MiB byte
 * arrays between the socket streams and ByteBuffers. Like the channel variant, read leaves the
 * buffer flipped. write sends the whole remaining buffer in pieces and flushes after each one.
 */
package com.ixtaro.httpcopy;

import com.ixtaro.common.ASCommon;
import com.ixtaro.httpcopy.common.ASHttpConnectionBase;
import com.ixtaro.httpcopy.common.ASHttpCopyServerBase;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ASHttpsConnection extends ASHttpConnectionBase{
	
	private Socket socket;

	public ASHttpsConnection(Socket s, ASHttpCopyServerBase hcp) throws Exception{
		super(hcp);
		this.socket = s;
	}

	@Override
	public String getRemoteAddress() {
		return socket.getInetAddress().toString();
	}
	
	@Override
	public int read(ByteBuffer buffer) throws Exception {
		// A single stream read of up to 2 MiB; the caller's buffer must have room for what
		// arrives, or put throws BufferOverflowException.
		byte[] tempBuffer = new byte[2097152];
        int bytesRead = socket.getInputStream().read(tempBuffer);
        if (bytesRead == -1) {
        	return -1;
        }
        buffer.put(tempBuffer, 0, bytesRead);
        // Flipped to match ASHttpConnection.read, so callers can drain the buffer straight away.
        buffer.flip();
		return bytesRead;
	}
	@Override
	public void write(ByteBuffer buffer) throws Exception {
		byte[] tempBuffer = new byte[2097152];
        int written = 0;
        // Send in pieces of at most the temp buffer size
        while (buffer.hasRemaining()) {
        	// Pieces are at most 2 MiB: a 5 MiB buffer goes out as 2, 2 and 1 MiB, with a flush
        	// after each.
        	int length = Math.min(buffer.remaining(), 2097152);
            buffer.get(tempBuffer, 0, length);
            socket.getOutputStream().write(tempBuffer, 0, length);
            socket.getOutputStream().flush();
            written += length;
        }
        
	}
	@Override
	public void close(String context) {
		ASCommon.info("Closing socket: "+socket.getInetAddress()+" ("+context+")");
		try {
			socket.close();
			socket = null;
		} catch (IOException e) {
			ASCommon.warning(e);
		}
	}

}
