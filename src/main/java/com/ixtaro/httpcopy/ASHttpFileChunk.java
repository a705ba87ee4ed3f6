/*
 * Holds one slice of a file transfer: its id, its byte offset and size within the file, a receive
 * buffer, and a status. The status moves from waiting to received or failed and ends at written.
 * Once a chunk is written, setStatus refuses any further change. json() exposes only the id,
 * offset and size.
 */
package com.ixtaro.httpcopy;

import com.ixtaro.common.ASCommon;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.json.simple.JSONObject;

public class ASHttpFileChunk {
	
	/**
	 * Status codes for the status field; every new chunk starts at STAT_WAITING.
	 */
	public static final int STAT_WAITING = 0;
	public static final int STAT_RECEIVED = 1;
	public static final int STAT_FAILED = 2;
	public static final int STAT_WRITTEN = 3;
	
	private int id;
	private long offset;
	private long size;
	private int status;
	private ByteBuffer receive_buffer;

	SocketChannel sc;
	ASHttpFileSession fs;
	
	public ASHttpFileChunk(ASHttpFileSession fs, int id, long offset, long size) {
		this.fs = fs;
		this.id = id;
		this.offset = offset;
		this.size = size;
		this.status = STAT_WAITING;
		
	}

	public int getId() {
		return id;
	}
	
	public long getOffset() {
		return offset;
	}

	public long getSize() {
		return size;
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		// Written is terminal: a later change, such as a failure reported by a reader thread, is
		// logged and ignored instead of overwriting it.
		if (this.status == STAT_WRITTEN) {
			ASCommon.warning("Refusing to change status, chunk is already written to disk!");
			return;
		}
		this.status = status;
	}


	public void prepareRead(SocketChannel sc) {
		this.sc = sc;
	}
	

	public ByteBuffer getReceiveBuffer() {
		return receive_buffer;
	}

	public void setReceiveBuffer(ByteBuffer receive_buffer) {
		this.receive_buffer = receive_buffer;
	}

	/**
	 * The receive buffer and status are left out, so the object carries only where the chunk lies
	 * in the file.
	 */
	public JSONObject json() {
		JSONObject result = new JSONObject();
		result.put("id", id);
		result.put("offset", offset);
		result.put("size", size);
		return result;
	}

}
