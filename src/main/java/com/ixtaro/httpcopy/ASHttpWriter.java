/*
 * Runnable that serves one download connection. It answers the status and finish commands; for
 * other requests it checks the requested URI against the server's download token and the session
 * filename, then streams the file at p_read as an HTTP 200 body. The server status string controls
 * downloads: a request that arrives while it reads "executing" gets a 403, streaming sets
 * "executing" and then "finished" when done, and finish sets "exit". Progress goes into the
 * session byte count and the server metrics, and the finally block closes the connection.
 */
package com.ixtaro.httpcopy;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.copy.ASCCopy;
import com.ixtaro.httpcopy.common.ASHttpConnectionBase;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class ASHttpWriter implements Runnable {

	ASHttpFileSession fs;
	ASHttpConnectionBase hc;
	Path p_read;

	public ASHttpWriter(ASHttpFileSession fs, ASHttpConnectionBase hc, Path p_read) {
		this.fs = fs;
		this.hc = hc;
		this.p_read = p_read;
	}
	
	/**
	 * Sends a 403 with an empty body; callers return right after, and the finally in run closes
	 * the connection.
	 */
	private void returnForbidden() throws Exception{
		final String HTTP_403_RESPONSE_TEMPLATE =
			    "HTTP/1.1 403 Forbidden\r\n" +
			    "Content-Length: 0\r\n" +
			    "\r\n";
		
		hc.write(ByteBuffer.wrap(HTTP_403_RESPONSE_TEMPLATE.getBytes()));
		
	}

	@Override
	public void run() {
		
		
		try {
			ASCommon.info("["+Thread.currentThread()+"] Handling incoming call in separate thread(connection: "+hc+")");
			
			// PROCESS REQUEST HEADERS 
			Object[] result = fs.getServer().parseRequest(hc);
			if (result == null) {
				ASCommon.warning("Cannot interpret payload, possible preflight!");
				return;
			}
			JSONObject headers = (JSONObject)result[0];  
			
			
			ASCommon.info("["+Thread.currentThread()+"] Parsed header JSON: "+headers);
			
			// Command requests skip the token and filename checks.
			boolean is_command = headers.containsKey("X-Ixtaro-Command");
			if (is_command) {
				// COMMAND REQ
				String command = ASUtil.jsonGetString(headers, "X-Ixtaro-Command");
				if (command.equalsIgnoreCase("status")) {
					fs.getServer().writeResponse(hc, fs.getServer().metricsJson());
					return;
				}
				// finish replies with result true, then marks the session transferred and sets the
				// server to exit; other commands get no reply.
				if (command.equalsIgnoreCase("finish")) {
					ASCommon.info("["+Thread.currentThread()+"] Incoming finish request from client...");
					JSONObject response = new JSONObject();
					response.put("result", true);
					fs.getServer().writeResponse(hc, response);
					fs.setTransferred();
					fs.getServer().setStatus("exit");	
				}
				return;
			}
		
			// Refuses a second download while a stream is running.
			if (fs.getServer().getStatus().equalsIgnoreCase("executing")) {
				ASCCopy.log("File is already being transferred, please download in a new session!");
				returnForbidden();
				return;
			}
			// For a value such as "/abc/my%20file.bin HTTP/1.1", the code below cuts it to
			// "abc/my%20file.bin" and splits it into token "abc" and name "my%20file.bin"; any
			// other number of segments fails the length check.
			String uri = ASUtil.jsonGetString(headers, "uri");
			
			// "/token/filename_as_uri_encoded"
			String[] parts = uri.substring(1, uri.lastIndexOf(' ')).split("/");
			String token = parts[0]; 
			if  (parts.length != 2 || !parts[0].equals(fs.getServer().getDownloadToken())){
				// Permission denied
				ASCCopy.log("Permission denied for: "+uri+" - malformed rui or requested link does not match!");
				returnForbidden();
				return;
			}
			// Decoding turns "my%20file.bin" into "my file.bin", and '+' into a space, before the
			// name is compared with the session filename.
			String filename = URLDecoder.decode(parts[1], "UTF-8");
			if (!filename.equals(fs.getFilename())){
				// Permission denied
				ASCCopy.log("Permission denied - requested filename('"+filename+"') does not match('"+fs.getFilename()+"')!");
				returnForbidden();
				return;
			}
			

			final String HTTP_RESPONSE_TEMPLATE =
				    "HTTP/1.1 200 OK\r\n" +
				    "Content-Length: %d\r\n" +
				    "Content-Type: application/octet-stream\r\n" +
				    "\r\n";
			
			// Content-Length comes from the session size, so the client expects exactly
			// fs.getSize() bytes.
			String httpResponse = String.format(
					HTTP_RESPONSE_TEMPLATE,
					fs.getSize()
				);
			
			hc.write(ByteBuffer.wrap(httpResponse.getBytes()));
			

			ASCommon.info("Returned("+httpResponse.length()+"): \n------------------\n" + httpResponse + "\n------------------\n");

			ASCommon.info("Ready to serve first chunk...");
			// Set only after the 200 headers have been written.
			fs.getServer().setStatus("executing");
			
			FileChannel fileChannel = null;
			try {
				
				fileChannel = FileChannel.open(p_read, StandardOpenOption.READ);
				
				// A 2 MiB read buffer, so each loop pass sends at most 2097152 bytes.
				ByteBuffer buffer = ByteBuffer.allocate(2097152);

				// Stream the file
				long bytes_read;
				while ((bytes_read = fileChannel.read(buffer)) != -1) {
					// Flip before writing so only the bytes just read are sent, then clear so the
					// next read fills the buffer from the start.
					buffer.flip();
					hc.write(buffer);
					buffer.clear();
					fs.setBytesCount(fs.getBytesCount() + bytes_read);
					ASCommon.info("["+Thread.currentThread()+"] Sent "+bytes_read+" bytes ("+fs.getBytesCount()+"/"+fs.getSize()+")");
					// The percentage is taken over the whole file: 1 MiB sent of 4 MiB gives 25.0.
					fs.getServer().updateMetrics(fs, bytes_read, 100.0 * fs.getBytesCount() / fs.getSize());
				}
				
			} finally {
				if (fileChannel != null) {
					fileChannel.close();
				}
				
			}
			
			ASCCopy.log("File sent");
			// Reached only after the file has been read to its end.
			fs.setTransferred();
			fs.getServer().setStatus("finished");
		} catch (Exception e) {
			ASCommon.warning(e);
			ASCCopy.log(Level.SEVERE, "An error occurred when sending file!" + e);
			
		} finally {
			hc.close("ASHttpWriter::run");
		}
 
		
	}
}
