/*
 * Serves local files to one permitted client, either over a plain HTTP endpoint or over a
 * hand-built WebSocket connection. The constructor reads the subcommand from argv. "http" starts
 * an HttpServer whose /download context streams the file named by the query. "websocket" loops
 * accepting one socket at a time, does the upgrade handshake, reads one framed text command with
 * receive, and answers DOWNLOAD with a READY metadata frame followed by binary frames written by
 * send. receive and send share the chunksize field, which the websocket loop sets before each
 * connection, and both modes admit a client by matching its address against the --ip prefix.
 */
package com.ixtaro.cli;

import com.ixtaro.cli.common.ASCLICommon;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.copy.ASCCopy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASCLIWebserver extends ASCLICommon {
	
	
	/**
	 * Passed to the superclass as the scope and returned by getScope, so it also appears in help
	 * and error text.
	 */
	static final String SCOPE = "webserver";
	
	/**
	 * Bounds for the per-file chunk size in a websocket download: one hundredth of the file
	 * length, clamped into 1 MiB to 10 MiB.
	 */
	static final int MIN_CHUNK_SIZE = 1024*1024;
	static final int MAX_CHUNK_SIZE = 10*1024*1024;
	/**
	 * Divided by ten at the start of each websocket connection, giving a chunksize of 1 MiB for
	 * the frame buffers.
	 */
	static final int AVERAGE_INTERNET_CONNECTION_SPEED = 10*1024*1024;
	
	/**
	 * Buffer size for receive and send; it must be set before either is called, and the websocket
	 * loop sets it at the top of each iteration.
	 */
	private int chunksize;
	
	
	/**
	 * Answers 200 with the file body, 404 if the file cannot be opened, 500 on other I/O errors,
	 * and 403 when the caller's host string does not start with the configured prefix.
	 */
	static class DownloadHandler implements HttpHandler {
		
		private String ip;
		
		public DownloadHandler(String ip) {
			this.ip = ip;
		}
		
		@Override
		public void handle(HttpExchange t) throws IOException {
			// The decoded query is used as the file path as it stands, e.g. /download?/tmp/a.bin
			// serves /tmp/a.bin.
			File file = new File(t.getRequestURI().getQuery());
			ASCommon.info("["+t.getRemoteAddress().getHostString()+"] "+t.getRequestMethod()+">"+t.getRequestURI().getPath()+"?"+file.getAbsolutePath());	
			// A prefix match on the host string, e.g. ip "192.168.1" admits a caller at
			// 192.168.1.20.
			if (t.getRemoteAddress()!=null && t.getRemoteAddress().getHostString().startsWith(this.ip)) {
				t.getResponseHeaders().set("Content-type", "application/octet-stream");
				t.getResponseHeaders().set("Content-Disposition","attachment; filename=" + file.getName());			
				// Reads up to 4 MiB per pass.
				int CHUNKSIZE = 1024 * 4096;
				byte[] result = new byte[CHUNKSIZE];
				OutputStream os = t.getResponseBody();
				try {
					long totalBytesRead = 0;
					InputStream input = null;
					try {
						input = new BufferedInputStream(new FileInputStream(file));
						// Headers go out only after the file opens, so a missing file still
						// reaches the 404 branch with no headers sent yet.
						t.sendResponseHeaders(200, file.length());
						while (totalBytesRead < file.length()){
							long bytesRemaining = file.length() - totalBytesRead;
							// Each read is capped at the bytes still due, so the body never
							// exceeds the length announced in the headers; a short or empty read
							// ends the loop.
							int bytesRead = input.read(result, 0, (int)Math.min(CHUNKSIZE, bytesRemaining));
							if (bytesRead <= 0) break;
							System.err.print("+"+bytesRead+"b|");
							totalBytesRead = totalBytesRead + bytesRead;
							os.write(result, 0, bytesRead);						
						}
					} finally {
						if (input != null) input.close();
					}
				} catch (FileNotFoundException ex) {
					ASCommon.warning(ex);
					t.sendResponseHeaders(404,-1);
				} catch (IOException ex) {
					ASCommon.warning(ex);
					t.sendResponseHeaders(500,-1);
				}
				// Flushing and closing the response body ends the exchange on every path through
				// the try.
				os.flush();
				os.close();
			} else {
				t.sendResponseHeaders(403,-1);
			}
		}
		
	}

    /**
     * Formats a byte as zero-padded binary plus its unsigned value, e.g. (byte)0x81 gives
     * "[10000001] 129".
     */
    public static String strByte(byte b){
    	return "["+String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0')+"] "+(b&0xFF);
    }

     /**
     * Decode incoming message. Just XOR's bytes.
     */
    public String receive( 
                                InputStream in
                                ) throws IOException {
    	
    	// Reads one frame: two header bytes, an optional extended length, a four-byte mask key,
    	// then the payload, which is unmasked and returned with one char per byte.
    	byte[] buf2=new byte[2];
    	// 0                   1                   2                   3
    	//  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    	// +-+-+-+-+-------+-+-------------+-------------------------------+
    	// |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
    	// |I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
    	// |N|V|V|V|       |S|             |   (if payload len==126/127)   |
    	// | |1|2|3|       |K|             |                               |
    	// +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
    	// |     Extended payload length continued, if payload len == 127  |
    	// + - - - - - - - - - - - - - - - +-------------------------------+
    	// |                               |Masking-key, if MASK set to 1  |
    	// +-------------------------------+-------------------------------+
    	// | Masking-key (continued)       |          Payload Data         |
    	// +-------------------------------- - - - - - - - - - - - - - - - +
    	// :                     Payload Data continued ...                :
    	// + - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
    	// |                     Payload Data continued ...                |
    	// +---------------------------------------------------------------+
    	
    	in.read(buf2,0,2);
    	if (ASCommon.isDEV()) {
        	ASCommon.info("Byte 0: "+strByte(buf2[0]));
        	ASCommon.info("Byte 1: "+strByte(buf2[1]));
    	}
    	// The low four bits of the first byte hold the opcode, e.g. 0x81 gives 1.
    	int opcode = buf2[0] & 0x0F;
    	if (ASCommon.isDEV()) ASCommon.info("Opcode/data type: "+opcode);
    	// Subtracting 128 drops the MASK bit that client frames set, e.g. a second byte of 0x85
    	// gives a 5-byte payload and 0xFE gives 126, meaning a 16-bit length follows.
    	int lengthspec = (buf2[1] & 0xFF) - 128;
    	if (ASCommon.isDEV()) ASCommon.info("Lengthspec: "+lengthspec);
    	long length = -1l;
	    // 126 means two extended length bytes follow and 127 means eight.
	    if (lengthspec >= 126) {
	    	byte[] lenbuf;
	    	if (lengthspec == 126) {
	    		in.read(buf2,0,2);
	    		lenbuf = buf2;
	    	} else {
		    	byte[] buf8=new byte[8];
		    	in.read(buf8,0,8);
		    	lenbuf = buf8; 
	    	}
	    	length = 0l;
	    	// Accumulates the extended length big-endian, e.g. bytes 0x01 0x00 give 256.
	    	for(int n=0; n<lenbuf.length; n++) {
	        	ASCommon.info("Additional length byte #"+n+": "+strByte(lenbuf[0])+" ("+length+")");	
	        	length *= 256l;
	    		length += lenbuf[n] & 0xFF;
	    	}
	    } else {
	    	length = lengthspec;
	    }
    	if (ASCommon.isDEV()) ASCommon.info("Length: "+length);
    	// Client frames carry a four-byte mask key just before the payload.
    	byte[] keybuf=new byte[4];
    	in.read(keybuf,0,4);
    	if (ASCommon.isDEV()) {
	    	for(int idx=0; idx<keybuf.length; idx++) {
	        	ASCommon.info("Key["+idx+"] "+strByte(keybuf[idx]));	
	    	}
    	}
    	StringBuffer sb = new StringBuffer();
    	byte[] encoded = new byte[this.chunksize];
    	char[] decoded = new char[this.chunksize];
    	// Since every payload byte becomes one char, sb.length() is the count of payload bytes
    	// read so far and also the position used to pick the mask byte.
    	while (sb.length() < length) {
    		int bytesRead = in.read(encoded, 0, (int)Math.min(length-sb.length(), this.chunksize));
    		// A stream that ends before the announced length is reached terminates the process
    		// with status 1.
    		if (bytesRead <= 0) {
    			ASCCopy.log(Level.SEVERE, "Web transfer communication error - premature end of command stream!", 12);
    			System.exit(1);
    		}
            for (int i = 0; i < bytesRead; i++) {
            	// The key index continues across chunks because it uses the running position, e.g.
            	// the sixth payload byte is XORed with key[1].
            	decoded[i] = (char)(encoded[i] ^ keybuf[(sb.length() + i) & 3]);
            }
            sb.append(decoded, 0, bytesRead);
        	if (ASCommon.isDEV()) System.out.print("decoded +"+bytesRead+", now: "+sb.length()+"/"+length+"b | ");	
    	}
    	if (ASCommon.isDEV()) System.out.println("");	
        return sb.toString();
    }

    /**
     * Writes one final, unmasked frame: a String becomes a text frame of its UTF-8 bytes, and any
     * other object is cast to byte[] and sent as a binary frame of buf[off..off+len]; a len of
     * zero or less means the whole buffer.
     */
    public void send( 
                    OutputStream out, 
                    Object o,
                    int off, int len
                    ) throws IOException {  
    	String s = null;
    	byte[] buf = null;
    	if (o instanceof String) {
    		s = (String)o;
    		buf = s.getBytes("UTF-8");
    		if (len <= 0) len = buf.length;
    		ASCommon.info("Sending message: '"+s+"'");
    	} else {
    		buf = (byte[])o;
    		if (len <= 0) len = buf.length;
    		ASCommon.info("Sending "+len+" bytes of data");
    	}
    	byte[] buf2=new byte[2];
    	// 0                   1                   2                   3
    	//  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
    	// +-+-+-+-+-------+-+-------------+-------------------------------+
    	// |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
    	// |I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
    	// |N|V|V|V|       |S|             |   (if payload len==126/127)   |
    	// | |1|2|3|       |K|             |                               |
    	// +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
    	// |     Extended payload length continued, if payload len == 127  |
    	// + - - - - - - - - - - - - - - - +-------------------------------+
    	// |                               |Masking-key, if MASK set to 1  |
    	// +-------------------------------+-------------------------------+
    	// | Masking-key (continued)       |          Payload Data         |
    	// +-------------------------------- - - - - - - - - - - - - - - - +
    	// :                     Payload Data continued ...                :
    	// + - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
    	// |                     Payload Data continued ...                |
    	// +---------------------------------------------------------------+
    	// We always assume FIN: true, and MASK: false
    	buf2[0] = (byte) (128 + (s!=null ? 1 : 2)); // 1 = string, 2 = binary
    	ASCommon.info("Byte 0: "+strByte(buf2[0]));
    	byte[] lenbuf = null;
    	// Payloads up to 125 bytes fit in the second byte; up to 65535 use 126 plus two length
    	// bytes, and larger ones use 127 plus eight, e.g. 300 gives 126 followed by 0x01 0x2C.
    	int length = len;
    	// Calculate payload length spec
    	if (length <= 125) {
    		buf2[1] = (byte)length;
    	} else {
        	if (length <= 65535) {
        		buf2[1] = 126;
        		lenbuf=new byte[2];
        	} else {
        		buf2[1] = 127;
        		lenbuf=new byte[8];
        	}	    		
    	}
    	ASCommon.info("Byte 1: "+strByte(buf2[1]));
    	out.write(buf2);
    	if (lenbuf != null) {
        	// Fills the length bytes from the last one backwards, shifting by 8 each time, which
        	// yields big-endian order, e.g. 300 gives lenbuf[1]=0x2C then lenbuf[0]=0x01.
        	for(int i=lenbuf.length-1; i>=0; i--) {
        		lenbuf[i] = (byte)(length & 0xFF); 
        		length >>= 8;
    	    	ASCommon.info("Additional length byte #"+i+": "+strByte(lenbuf[i]));
        	
        	}
        	out.write(lenbuf);
    	}
    	if (s!=null) {
	    	long bytes_written = 0l;
	    	byte[] encoded = new byte[this.chunksize];
	    	// Text payloads are copied out in chunksize pieces without masking, since frames from
	    	// this side go out unmasked.
	    	while (bytes_written<len) {
	    		int n = Math.min((int)(len-bytes_written), this.chunksize);
	            for (int i = 0; i < n; i++) {
	            	encoded[i] = buf[(int)bytes_written + i];
	            }
	            out.write(encoded, 0, n);
	            bytes_written+=n;
	        	if (ASCommon.isDEV()) System.out.print("sent +"+n+" unmasked, now: "+bytes_written+"/"+s.length()+"b | ");
	    	}
    	} else {
    		// Binary payloads are written in one call from the caller's offset.
    		out.write(buf, off, len);
        	if (ASCommon.isDEV()) System.out.print("sent +"+len+" bytes unmasked| ");
    	}
    }
	

	/**
	 * Takes the subcommand from argv[beginIndex]; a missing or unknown subcommand prints help and
	 * exits with -1.
	 */
	@SuppressWarnings("unchecked")
	public ASCLIWebserver(String[] argv, int beginIndex) throws Exception {
		super(argv, SCOPE, "", beginIndex);
		
		int idx;
		
		subcommand = null;
		
		// First check if a subcommand is supplied
		idx = beginIndex;
		if (idx<argv.length) {
			subcommand = argv[idx];
			stopIndex = idx;
		}
		if (subcommand==null) {
			System.err.println("");
			System.err.println("No "+this.getScope()+" sub command given!");
			System.err.println("");
			this.printHelp(true);
			System.exit(-1);
		}
		// Options are parsed from just after the subcommand through to the end of argv.
		this.beginIndex = nextOptionIndex = stopIndex+1;
		stopIndex = argv.length;
		subcommand = subcommand.toLowerCase();
		if (subcommand.equals("http")) {
			// Both modes fall back to the shared default transfer port when --port is absent.
			int port = hasOption("port") ? Integer.valueOf(this.getOptionStringValue("port")) : ASCommon.DEFAULT_IXTARO_TRANSFER_PORT;
			String ip = this.getOptionStringValue("ip");
			if (ip == null || ip.trim().length()==0) {
				// A blank --ip falls back to this prefix.
				ip = "0:0:0:0";
			}
			if (ip == "0:0:0:0") {
				ASCommon.warning("Accepting connections from any machine out there - it's a dangerous play!");	
			}
			ASCommon.info("Launching web server @ port "+port+" bound to remote client "+ip);
			
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
				server.createContext("/download", new DownloadHandler(ip));
				server.setExecutor(null); 
				server.start();
				// The main thread sleeps forever while the server, given no executor, handles each
				// request on its own dispatcher thread.
				Thread.sleep(Long.MAX_VALUE);
			} catch (IOException e) {
				ASCommon.warning(e);
				ASCommon.error("Could not bind web server to port: "+port+" (E#J002)");
			} 
		} else if (subcommand.equals("websocket")) {
			int port = hasOption("port") ? Integer.valueOf(this.getOptionStringValue("port")) : ASCommon.DEFAULT_IXTARO_TRANSFER_PORT;
			String ip = this.getOptionStringValue("ip");
			if (ip == null || ip.trim().length()==0 || ip.trim().contentEquals("127.0.0.1")) {
				ip = "127.0.0.1"; // Localhost
			}
			if (ip == "127.0.0.1") {
				ASCommon.warning("Accepting connections from any machine out there - it's a dangerous play!");	
			}
			// Each pass opens a fresh ServerSocket, serves exactly one client, and closes both in
			// the finally; a refused client or a missing key header continues to the next pass
			// after that cleanup.
			while (true) {
				this.chunksize = AVERAGE_INTERNET_CONNECTION_SPEED / 10;
				ServerSocket ss = null;
				Socket client = null;
				OutputStream out = null;
				String error_message = null;
				try {
					try {
						ss = new ServerSocket(port);
					} catch (IOException e) {
						ASCommon.warning(e);
						error_message = "Could not bind web server to port: "+port+" (E#J002)";
						// Returning still runs the finally, which logs error_message and exits
						// with status 1.
						return;
					}
					ss.setReuseAddress(true);
					ASCommon.info("Launched websocket server @ port "+ss.getLocalPort()+" bound to remote client "+ip);
					client = ss.accept();
					ASCommon.info("Client "+client.getRemoteSocketAddress()+" connected, verifying access...");
					// Admits the client if its address starts with the prefix, or if it is any
					// loopback address while the prefix is 127.0.0.1.
					if (!client.getInetAddress().getHostAddress().startsWith(ip) && !(client.getInetAddress().isLoopbackAddress() && ip.equals("127.0.0.1"))) {
						ASCommon.info("Client "+client.getRemoteSocketAddress()+" is not permitted, connection refused");
						continue;
					}
					InputStream in = client.getInputStream();
					out = client.getOutputStream();
					byte[] response;
					// Perform Websocket handshake
					Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\r\\n\\r\\n");
					try {
						String handshake = scanner.next();
						ASCommon.debug("Received handshake: '"+handshake+"'");
						if (handshake.indexOf("GET")==0) {
							// The accept value is the Base64 SHA-1 of the client key joined with
							// the fixed GUID the WebSocket protocol defines.
							Matcher match = Pattern.compile("Sec-WebSocket-Key: (.*)").matcher(handshake);
							if (!match.find()) {
								ASCommon.error("Websocket handshake error!");
								continue;
							}
							response = ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
									+ Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
											(match.group(1).trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"))) + "\r\n\r\n").getBytes("UTF-8");
							out.write(response, 0, response.length);
							out.flush();
							ASCommon.debug("Sent handshake response: '"+new String(response)+"'");
						} else {
							// Close
							error_message = "Websocket handshake error!";
							ASCommon.error("Websocket handshake error!");
							client.close();
							return;
						}
					} finally {
						// scanner is not closed: that would close the client's socket
					}
					// Await first command - download or upload?
					String commandstr = receive(in);
					ASCommon.debug("Got command: '"+new String(commandstr)+"'");
					if (commandstr.startsWith("DOWNLOAD")) {
						// The command has the form "DOWNLOAD <id>", and the id is the second
						// space-separated field.
						String[] parts = commandstr.split(" ");
						String id = parts[1];
						// TODO find file(s) by ID
						String filelist = "" +
								"9a74d766-fa11-420c-801a-e0eb145b3522 /Users/user/Desktop/neuer_troja.jpg\n";
						// Takes the first "<id> <path>" line that starts with the id; the text
						// after the first space is trimmed and normalized into the path.
						File f = null;
						scanner = new Scanner(filelist);
						try {
							while (scanner.hasNextLine()) {
								String line = scanner.nextLine();
								if (line!=null && line.startsWith(id)) {
									f = new File(ASUtil.normalizePath(line.substring(line.indexOf(" "),line.length()).trim()));
									break;
								}
							}
						} finally {
							scanner.close();
						}
						// With no match, the finally sends this message to the client as a text
						// frame and then exits with status 1.
						if (f==null) {
							error_message = "File or directory not found by ID: "+id+" (E#J001)";
							return;
						}
						// Announce as READY and send meta
						long length = f.length();
						// Chunk size is the length divided by 100, clamped; e.g. 3,000,000 bytes
						// gives 30,000, which is raised to 1,048,576, so two full chunks plus a
						// remainder of 902,848 make numchunks 3.
						int chunksize = Math.min(Math.max((int)(length/100l), MIN_CHUNK_SIZE), MAX_CHUNK_SIZE);
						int numchunks = (int)(length/chunksize);
						length -= (long)numchunks*chunksize;
						if (0l<length) numchunks += 1;
						// The metadata goes as a text frame, "READY <size> <chunksize> <numchunks>
						// <name>", before any data.
						this.send(out, "READY "+f.length()+" "+chunksize+" "+numchunks+" "+f.getName(), 0, 0);
						byte[] buf = new byte[chunksize];
						try {
							long totalBytesRead = 0;
							InputStream input = null;
							try {
								input = new BufferedInputStream(new FileInputStream(f));
								while (totalBytesRead < f.length()){
									long bytesRemaining = f.length() - totalBytesRead;
									int bytesRead = input.read(buf, 0, (int)Math.min(chunksize, bytesRemaining));
									if (bytesRead <= 0) break;
									System.err.print("+"+bytesRead+"b|");
									totalBytesRead = totalBytesRead + bytesRead;
									// Each chunk goes as its own binary frame, so the client
									// receives numchunks data frames after READY.
									this.send(out, buf, 0, bytesRead);						
								}
							} finally {
								if (input != null) input.close();
							}
						} catch (IOException ex) {
							ASCommon.warning(ex);
							ASCommon.error("There was an error reading the file! (E#JXXX)");
							return;
						}
					} else {
						error_message = "Unknown start command - '"+commandstr+"'!";
						return;
					}
				} finally {
					// The server socket is closed before the error frame is sent, and the error is
					// sent only when an output stream was obtained; after a normal download no
					// error is set and the loop waits for the next client.
					if (ss!=null && !ss.isClosed()) {
						ss.close();
						if (error_message!=null && out!=null) this.send(out, error_message, 0, 0);
					}
					if (client!=null) client.close();
					if (error_message!=null) {
						ASCommon.error(error_message);
						System.exit(1);
					}
				}
			}
		} else {
			// An unknown subcommand prints help and exits with -1.
			System.err.println("");
			System.err.println("The '"+this.getScope()+"' subcommand '"+subcommand+"' is not known to ixtaro!");
			System.err.println("");
			this.printHelp(true);
			System.exit(-1);
		}
		
	}
	
	/**
	 * The full form prints the general help before the options of this scope.
	 */
	public void printCommandHelp(boolean full) {
		if (full) {
			printHelp(false);
		}
		System.out.println(" ");
		System.out.println("    --help                            Show help about "+this.getScope()+" commands");
		System.out.println("    --port <port>                     Launch ixtaro ");
		printHelpFooter();
	}
	
	public String getScope() {
		return SCOPE;
	}
	
}
