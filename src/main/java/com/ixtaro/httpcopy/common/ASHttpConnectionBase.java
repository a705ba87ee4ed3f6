package com.ixtaro.httpcopy.common;

import java.nio.ByteBuffer;

/**
 * One accepted connection of the HTTP(S) copy server (plain socket channel or TLS socket).
 */
public abstract class ASHttpConnectionBase {

	protected ASHttpCopyServerBase hcp;

	public ASHttpConnectionBase(ASHttpCopyServerBase hcp) {
		this.hcp = hcp;
	}

	/**
	 * Address of the connected peer.
	 */
	public abstract String getRemoteAddress();

	/**
	 * Read available bytes into the buffer and leave it flipped for reading.
	 * 
	 * @return number of bytes read, -1 at end of stream
	 */
	public abstract int read(ByteBuffer buffer) throws Exception;

	/**
	 * Write the remaining bytes of the buffer.
	 */
	public abstract void write(ByteBuffer buffer) throws Exception;

	/**
	 * Close the connection, context tells who closes it (for logging).
	 */
	public abstract void close(String context);

	@Override
	public String toString() {
		try {
			return getClass().getSimpleName() + "(" + getRemoteAddress() + ")";
		} catch (Exception e) {
			return getClass().getSimpleName() + "(closed)";
		}
	}
}
