/*
 * Runnable that handles one incoming upload connection: it parses the request through the server,
 * then either answers a command or receives one chunk's bytes into that chunk's buffer and marks
 * it received. The chunk list is copied under the server lock before it is searched, and status
 * changes take the same lock, because other threads share the list. The finally block closes the
 * connection on every path, including after command replies.
 */
package com.ixtaro.httpcopy;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.copy.ASCCopy;
import com.ixtaro.httpcopy.common.ASHttpConnectionBase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class ASHttpReader implements Runnable {

	ASHttpFileSession fs;
	ASHttpConnectionBase hc;
	

	public ASHttpReader(ASHttpFileSession fs, ASHttpConnectionBase hc) {
		this.fs = fs;
		this.hc = hc;
	}
	@Override
	public void run() {
		ASCommon.info("["+Thread.currentThread()+"] Handling incoming chunk in separate thread (connection: "+hc+")...");

		try {
			
			// PROCESS REQUEST HEADERS 
			Object[] result = fs.getServer().parseRequest(hc);
			// A null parse result is treated as a request with no usable payload, such as a
			// preflight; the connection is still closed by the finally block.
			if (result == null) {
				ASCommon.warning("Cannot interpret payload, possible preflight!");
				return;
			}
			JSONObject headers = (JSONObject)result[0];  
			
			// result[1] holds body bytes that were already read along with the headers; null means
			// none arrived.
			if (result[1]==null) {
				// Command instead of bytes
				String command = ASUtil.jsonGetString(headers, "X-Ixtaro-Command");
				JSONObject response = new JSONObject();
				if (command != null) {
					// COMMAND REQ
					if (command.equalsIgnoreCase("wait-written")) {
						ASCCopy.log("File '"+fs.getFilename()+"'("+fs.getSize()+" bytes) finished transfer, waiting for content to be written...");
						// Polls every 500 ms until the chunk list is empty, then until the server
						// has no pending metrics report; only after that is all_written sent.
						while (fs.getChunks().size() > 0) {
							Thread.sleep(500);
							ASCommon.info("["+Thread.currentThread()+"] <wait written>");
							System.out.flush();
						}
						while (fs.getServer().hasPendingMetricsReport()) {
							Thread.sleep(500);
							ASCommon.info("["+Thread.currentThread()+"] <wait metrics reported>");
							System.out.flush();
						}
						response.put("all_written", true);
						fs.setTransferred();
						fs.getServer().setStatus("waiting");
						fs.getServer().writeResponse(hc, response);
					}
	
					// Every command, known or not, ends handling here; unknown commands get no
					// response.
					return;
				}
			} 
			
			// Reached for data requests, and also when there is neither a body nor a command
			// header. A missing or non-numeric header makes parseInt throw, and the outer handler
			// catches it.
			int chunk_id = Integer.parseInt(ASUtil.jsonGetString(headers, "X-Chunk-Id"));
			int content_length = Integer.parseInt(ASUtil.jsonGetString(headers, "Content-Length"));
			
			
			// RECEIVE CHUNK 
			ByteBuffer buffer = null;
	        if (result[1]!=null) {
	        	buffer = (ByteBuffer)result[1];
	        }  
	    
			ASCommon.info("["+Thread.currentThread()+"] Locating chunk by ID "+chunk_id+"...");
			// Locate correct data chunk for registration
			List<ASHttpFileChunk> chunks;
			// Copying under the lock means that changes made to the list by other threads don't
			// disturb this iteration.
			synchronized(fs.getServer().getLock()) {
				chunks = new ArrayList<ASHttpFileChunk>(fs.getChunks());
			}
				for (ASHttpFileChunk fc : chunks) {
					if (fc.getId() == chunk_id) {
						try {
							int bytes_left = content_length;
							ASCommon.info("["+fc.getId()+"|"+Thread.currentThread()+"] Expecting "+bytes_left+" byte(s) chunk (remaining: "+(buffer!=null ? buffer.remaining() : -1)+")...");
							// Rejects a declared length larger than the chunk, for example 70000
							// for a 65536-byte chunk, before a buffer of that length is allocated.
							if (content_length < 0 || content_length > fc.getSize()) {
								throw new Exception("Invalid content length "+content_length+" for chunk "+chunk_id+" of size "+fc.getSize()+"!");
							}
							// The receive buffer holds exactly content_length bytes; a put beyond
							// that throws, and the catch below marks the chunk failed.
							fc.setReceiveBuffer(ByteBuffer.allocate(content_length));
							if (buffer!=null) {
								// Data is already partially fetched! 
								if (buffer.hasRemaining()) {
									// Body bytes read with the headers count toward the length:
									// with 1000 declared and 300 already buffered, 700 are still
									// read from the connection.
									bytes_left -= buffer.remaining();
									fc.getReceiveBuffer().put(buffer);
								}
							} else {
								buffer = ByteBuffer.allocate(content_length);
							}
							
							// Each pass clears the read buffer, and the connection implementations
							// flip it after reading, so the put copies exactly the bytes just
							// received.
							while (bytes_left > 0) {
								buffer.clear();
								int bytes_read = hc.read(buffer);
								// -1 means the peer closed the stream before the declared length
								// arrived.
								if (bytes_read == -1) {
									throw new Exception("Connection closed with "+bytes_left+" byte(s) of chunk "+chunk_id+" outstanding!");
								}
								
								fc.getReceiveBuffer().put(buffer);
						        bytes_left -= bytes_read;
						        ASCommon.debug("["+fc.getId()+"|"+Thread.currentThread()+"] Received "+bytes_read+" bytes ("+(content_length - bytes_left)+"/"+content_length+" @ "+chunk_id+")");
						        // Update metrics
						        fs.getServer().updateMetrics(fs, bytes_read, 0);
							}
							// Report back progress
							fs.getServer().writeResponse(hc, fs.getServer().metricsJson());
							// Update status to received. 
							synchronized(fs.getServer().getLock()) {
								// Set only after the full length has arrived and progress has been
								// sent; a chunk already written keeps its status.
								fc.setStatus(ASHttpFileChunk.STAT_RECEIVED);
							}
							ASCommon.info("["+fc.getId()+"|"+Thread.currentThread()+"] Chunk "+chunk_id+" stored and ready to be written...");
							
						} catch (Exception e) {
							ASCommon.warning(e);
							synchronized(fs.getServer().getLock()) {
								// A failed chunk is recorded under the same lock, and the
								// connection is still closed by the outer finally block.
								fc.setStatus(ASHttpFileChunk.STAT_FAILED);
							}
						} finally {
							headers = null;
							if (buffer != null) {
								buffer.clear();
							}
							buffer = null;
						}
						// Stops at the first chunk with a matching id. If no chunk matches,
						// nothing is read and no response is sent.
						break;
					}
				}
				
			
		} catch (Exception e) {
			ASCommon.warning(e);
			ASCCopy.log(Level.SEVERE, "An error occurred when receiving file!" + e);
			
		} finally {
			hc.close("ASHttpReader::run");
		}
 
		
	}

}
