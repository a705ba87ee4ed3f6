package com.ixtaro.httpcopy.common;

import com.ixtaro.cli.ASCLICopy;
import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.copy.ASCCopy;
import com.ixtaro.copy.common.ASCUtils;
import com.ixtaro.httpcopy.ASHttpCopyServer;
import com.ixtaro.httpcopy.ASHttpFileChunk;
import com.ixtaro.httpcopy.ASHttpFileSession;
import com.ixtaro.httpcopy.ASHttpReader;
import com.ixtaro.httpcopy.ASHttpWriter;
import com.ixtaro.httpcopy.ASHttpsCopyServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * HTTP/s copy server. Allows single file copy/transfer to/from local disc over
 * http(s).
 */
public abstract class ASHttpCopyServerBase implements Runnable {

	/**
	 * Lower bound on chunk size: 20 MiB = 20,971,520 bytes.
	 */
	public static final int MIN_CHUNK_SIZE = 1024 * 20 * 1024;		// 20MB
	public static final int TARGET_CHUNK_COUNT = 500;
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 2 * 1024;
	
	public static final int SPEED_MEASURE_INTERVAL_MS = 4000;
	public static final int DEFAULT_THREADS = 3;
	
	// Status of server, will reach 'finished' when last file is sent.
	public static final String STATUS_INIT = "init"; 
	public static final String STATUS_WAITING = "waiting";
	public static final String STATUS_EXECUTING = "executing";
	public static final String STATUS_FINISHED = "finished";
	public static final String STATUS_EXIT = "exit";
	
    private static final String DEFAULT_RESPONSE = "HTTP/1.1 200 OK\r\n"+
    		"Access-Control-Allow-Origin: *\r\n"+
    		"Access-Control-Allow-Headers: *\r\n"+
    		"\r\n";

	
	///// Instance props
	
	protected JSONObject parameters;
	private boolean download;
	// Path to where files should be written/read
	public String data_path;
	// Port to listen to
	public int port;
	// Number of simultaenous threads every bucket/chunk upload should be loaded
	// with.
	private int threads;
	
	// Pre-shared-key, also sent as parameter by the client so that we can
	// authenticate it.
	protected String psk;

	// ALL CONNECTIONS ARE CONSTRUCTED AND WORK IN A THREAD POOL. READ AND WRITE
	// CALLS ARE CONSTRUCTED AND EXECUTED IN POOL.
	private static final ExecutorService exec = Executors.newFixedThreadPool(11);
	

	// Single separate thread for reporting metrics, in case of throttling
	private static final ScheduledExecutorService metrics_report_exec =
    	    Executors.newSingleThreadScheduledExecutor();
	private Future<?> metrics_report_task;
	
	// Network metrics.
	double met_progress;				// Progress in percent.
	long met_start_ms, met_sample_start_ms, met_sample_deadline_ms;
	int met_sample_bytes;
	long met_bytes_total;
	double met_speed, met_speed_avg;

	// Status: init, waiting, executing, finished, exit
	private String status = "";
	// Stops the disk writer thread.
	boolean stop = false;
	// True once connected.
	boolean connected = false;
	// Lock for operations on chunks collection.
	private Object lock;
	// One instance per file transfer, keyed by task URI.
	private HashMap<String, ASHttpFileSession> files;
	// Current URI (key in files) being processed.
	String current_uri;

	// Download token for this instance.
	private String download_token = null;

	/**
	 * Setup and fire up server.
	 * 
	 * @param parameters
	 * @throws Exception
	 */
	public ASHttpCopyServerBase(JSONObject parameters) throws Exception {
		this.parameters = parameters;
		
		setStatus(STATUS_INIT);
		this.lock = new Object();
		// Keep the pre-shared key out of the log.
		JSONObject logged_parameters = new JSONObject(parameters);
		logged_parameters.remove("psk");
		ASCommon.info("Got parameters: "+ASUtil.prettyPrintJSON(logged_parameters.toJSONString()));
		download = ASUtil.jsonGetBool(parameters, "download");
		data_path = ASUtil.jsonGetString(parameters, "data_path");
		psk = ASUtil.jsonGetString(parameters, "psk");
		port = ASUtil.jsonGetInt(parameters, "port");
		JSONObject web_transfer_conf = ASUtil.jsonGetJSON(parameters, "web_transfer_conf");
		if(download) {
			// Only download mode starts this instance as the disk writer (run). It holds one of
			// the 11 shared pool threads until stop is set.
			exec.submit(this);
			threads = ASUtil.jsonGetInt(web_transfer_conf, "threads");
			if(threads==-1) {
				ASCommon.warning("No threads supplied in parameters/settings, defaulting to "+DEFAULT_THREADS+"!");
				threads = DEFAULT_THREADS;
			}
		}
		// The file list is loaded before setup and listen, so a missing or unreadable list aborts
		// before any port is opened.
		loadFiles(parameters);	// This can throw exception if file list could not be read.
		
        // Set up keep alive.
        System.setProperty("http.keepAlive", "true");

        // We can now listen, move status and do setup
        setStatus(STATUS_WAITING);

        setup();
        
        ASCCopy.log("Attempting to start server listener on port: "+this.port+"...");
        // The ready JSON below is only emitted after listen returns, so readers of it can connect
        // right away.
        listen(this.port);
        
        JSONObject data = new JSONObject();
        data.put("ready", true);
        data.put("port", port);
        ASCCopy.logJSON(data);
	}


	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		// Compared without regard to case; only an actual change is logged and stored.
		if(!this.status.equalsIgnoreCase(status)) {
			ASCommon.info("Status '"+this.status+"' > '"+status+"'");
			this.status = status;
		}
		
	}


	/**
	 * Load one or more files, dependant of file transfer configuration.
	 * @param parameters
	 * @throws IxtaroException
	 */
	private void loadFiles(JSONObject parameters) throws IxtaroException {
		// Get prefix.
		String data_prefix = ASUtil.jsonGetString(parameters, "data_prefix");
		if(data_prefix!=null && data_prefix.length()!=0) {
			// Open filelist.
			String pathFileList = data_path+File.separator+data_prefix+"-filelist.txt";
			File fileList = new File(pathFileList);
			if(fileList.isFile()) {
				List<String> uris = new ArrayList<String>();
				BufferedReader br = null;
				FileReader fr = null;
				try {
					fr = new FileReader(pathFileList);
					br = new BufferedReader(fr);
					// Iterate filelist, one file per line.
					String line = br.readLine();
					// The map is created only once the list opens. An empty list leaves it empty.
					files = new HashMap<String, ASHttpFileSession>();
					while (line != null) {
						// Extract task uri and path
						String[] parts = line.split("\\|");

	                    // Each line must hold at least three '|'-separated fields: field 1 is the
	                    // task URI and field 2 the path. Field 0 is not read. A shorter line
	                    // throws, and that ends up as IllegalArgumentException. A repeated URI
	                    // replaces the earlier entry.
	                    String uri_task = parts[1];
						String path = parts[2];
						ASHttpFileSession fs = new ASHttpFileSession(this, uri_task, path);
						files.put(uri_task, fs);
	                    ASCommon.info("Got "+(download ? "destination" : "source")+" path '"+path+"' for task '"+uri_task+"'");
						
						line = br.readLine();
					}
				} catch (Throwable t) {
					throw new IllegalArgumentException("Unable to decode file list", t);
				} finally {
					if(fr!=null) {
						try {
							fr.close();
						} catch (Exception e) {
						}
					}
					if(br!=null) {
						try {
							br.close();
						} catch (Exception e) {
						}
					}
				}
			} else {
				throw new IxtaroException("File list could not be found where it is expected: '"+pathFileList+"'!");
			}
		} else {
			throw new IxtaroException("File list could not be evaulated!");
		}
	}

	/**
	 * Set first file task/URI as current task
	 */
	public void setCurrentTask() {
		// Takes the first key in HashMap iteration order, which need not be the first line of the
		// file list. An empty map makes next() throw NoSuchElementException.
		this.current_uri = files.keySet().iterator().next();
	}

	/**
	 * Set uri/task/file as current task
	 */
	public void setCurrentTask(String uri) {
		this.current_uri = uri;
	}

	/**
	 * Returns file/task URI in question.
	 */
	public String getURI() {
		return this.current_uri;
	}
	/**
	 * Get file session object for current task.
	 * @return
	 */
	public ASHttpFileSession getCurrentFileSession() {
		// Null while no task is chosen. The disk writer relies on this to idle.
		if(current_uri==null) {
			return null;
		}
		return files.get(current_uri);
	}
	
	
	public Object getLock() {
		return lock;
	}

	/**
	 * Parse HTTP request.
	 * 
	 * Attempt to parse JSON if issued as command, otherwise leave the body
	 * to be read later.
	 * 
	 * @param c
	 * @return [0]: JSON object with headers, may also contain command/json
	 *         params [1]: ByteBuffer with
	 *         remaining/unprocessed bytes or NULL if body concluded
	 * @throws Exception
	 */
	public Object[] parseRequest(ASHttpConnectionBase c) throws Exception {
		// The request header, and a command body if sent with it, must arrive in a single read
		// into this 2 MiB buffer.
		ByteBuffer buffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
		StringBuffer sb = new StringBuffer();
		int bytes_read = c.read(buffer);
		ASCommon.info("["+Thread.currentThread()+"] Received "+bytes_read+" initial request bytes");
		byte b = 0, prev_b = 0, prev_prev_b = 0;
		// Read HEADER PART ONLY.
		while(buffer.hasRemaining()) {
			prev_prev_b = prev_b;
			prev_b = b;
			b = buffer.get();
			// The header ends at the first "\n" whose byte two places back is also "\n", as in
			// "\r\n\r\n". That final "\n" is not appended, so the buffer is left positioned at the
			// first body byte.
			if(b=='\n' && prev_prev_b=='\n') {
				break;
			}
			sb.append((char)b);
		}
		//////// Interpret headers/starting line
		String headerPart = sb.toString();
		Object[] result = new Object[2];
		
		// Assert header lines
		JSONObject headers = new JSONObject();
		String[] lines = headerPart.split("\r\n");
		for(int i=0; i<lines.length; i++) {
			if(i==0) {
				// The limit of 2 keeps everything after the method together, so "uri" holds the
				// path followed by the protocol version.
				String[] parts = lines[i].split(" ", 2);
				String method = parts[0];
				headers.put("method", method);
				if(parts.length==1) {
					// Starts with something else, ignore.
					ASCommon.info("Ignoring noise '"+lines[i]+"'!");
					// Noise and OPTIONS preflights get a bare 200 and null, which callers take as
					// "accept the next connection".
					writeResponse(c, null);
					return null;
				}
				headers.put("uri", parts[1]);
				if(method.equalsIgnoreCase("options")) {
					// No server logic, do return OK.
					ASCommon.info("Responding to preflight");
					writeResponse(c, null);
					return null;
				}
			} else {
				String[] parts = lines[i].split(": ", 2);
				// Header names are stored exactly as sent, so the later lookups of
				// "X-Ixtaro-Command" and "Content-Length" are case-sensitive. A repeated header
				// keeps its last value.
				headers.put(parts[0], parts.length>1 ? parts[1] : "");
			}
		}
		result[0] = headers;
		ASCommon.info("["+Thread.currentThread()+"] Parsed header JSON: "+headers);
		boolean is_command = headers.containsKey("X-Ixtaro-Command");
		if(is_command) {
			String command = ASUtil.jsonGetString(headers, "X-Ixtaro-Command");
			// Command requests must carry Content-Length. Here it is only logged.
			int content_length = Integer.parseInt(ASUtil.jsonGetString(headers, "Content-Length"));

			// If the first read already held bytes past the header, they are the command body.
			// Otherwise one more read is made to get it.
			if(0<buffer.remaining()) {
				ASCommon.info("["+Thread.currentThread()+"] Loading command JSON (remaining: "+
						buffer.remaining()+", expecting: "+content_length+")...");
			} else {
				// Parse JSON remainder
				ASCommon.info("["+Thread.currentThread()+"] Receiving & loading command JSON (expecting: "+
						content_length+")...");
				buffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
				bytes_read = c.read(buffer);
				ASCommon.info("["+Thread.currentThread()+"] Received "+bytes_read+" additional request bytes");
			}
			sb = new StringBuffer();
				// Direct decode.
				CharBuffer charBuffer = Charset.defaultCharset().decode(buffer);
				sb.append(charBuffer);
			String bodyPart = sb.toString();
			if(bodyPart!=null && 0<bodyPart.length()) {
				JSONObject body = new JSONObject();
				try {
					body = (JSONObject)new JSONParser().parse(bodyPart);
				} catch (ParseException e) {
					e.printStackTrace();
					ASCommon.error("["+Thread.currentThread()+"] Could not parse body/command: "+bodyPart);
				}
				ASCommon.info("["+Thread.currentThread()+"] Parsed body JSON: "+body+
					", merging with headers...");
				// Body keys win over header keys of the same name.
				headers.putAll(body);
				result[0] = headers;
				// Handle reset command.
				if(command.equalsIgnoreCase("reset") && psk!=null && psk.equals(ASUtil.jsonGetString(headers, "psk"))) {
					ASCommon.warning("----------------");
					ASCommon.warning("Reset!");
					ASCommon.warning("----------------");
					writeResponse(c, new JSONObject());
					System.exit(-1);
				}
			} else {
				ASCCopy.log("Browser request malformed - no command JSON supplied!");
				throw new IOException("["+Thread.currentThread()+"] No body supplied!");
			}
		} else {
			
			// This is a socket reading request where no command has been issued.
			// Let reading method know what is remaining in this buffer that first iteration
			// may continue with.
			// Extract received downloaded bytes (metrics reporting)
			updateMetrics(null, bytes_read, 0);
			if(0<buffer.remaining()) {
				ASCommon.info("["+Thread.currentThread()+"] Leaving raw body to be read later (remaining: "+
						buffer.remaining()+")...");
				result[1] = buffer;
			}
		}
		return result;
	}
	
	/**
	 * Write server response to socket/stream, optionally with a JSON body.
	 * 
	 * @param c
	 * @param data JSON body, or null for none
	 * @throws Exception
	 */
	public void writeResponse(ASHttpConnectionBase c, JSONObject data)
			throws Exception {
		// No Content-Length is sent. The JSON body follows the blank line directly.
		String response = DEFAULT_RESPONSE+(data!=null ? data.toJSONString() : "");
		ByteBuffer responseBuffer = Charset.defaultCharset().encode(response);
		c.write(responseBuffer);

		ASCommon.info("Returned("+response.length()+"): \n------------------\n"+response+"\n------------------\n");
	}

	
	/**
	 * Reset metrics before a transfer is started.
	 */
	private void resetMetrics() {
		met_progress = 0;
		// The first speed sample is taken 2 s after reset, later ones every
		// SPEED_MEASURE_INTERVAL_MS.
		met_start_ms = met_sample_start_ms = ASUtil.now().getTime();
		met_sample_deadline_ms = met_start_ms+2000;
		met_sample_bytes = 0;
		
		met_bytes_total = 0;
		met_speed = 0;
		met_speed_avg = 0;

		// Dropping the handle lets the next update schedule a report even if an earlier one is
		// still pending.
		metrics_report_task = null;
	}

	/**
	 * Update metrics and schedule a metrics report if none is pending.
	 * 
	 * @param [OPT] fs : File session (slow filesystem writer)
	 * @param bytes_count: Bytes counted, increment metrics.
	 * @param progress: Progress in [0,100]% The one FS writing to disc should report progress.
	 */
	synchronized public void updateMetrics(ASHttpFileSession fs, long bytes_count, double progress) {
		
		if(bytes_count>0) {			
			long now = ASUtil.now().getTime();
			met_sample_bytes += bytes_count;
			if(met_sample_deadline_ms<now) {
				// Time to calculate speed
				double interval_s = (now - met_sample_start_ms) / 1000.0;
				met_speed = (met_sample_bytes / interval_s);
				met_sample_start_ms = now;
				met_sample_deadline_ms = met_sample_start_ms+SPEED_MEASURE_INTERVAL_MS;
				met_sample_bytes = 0;;
			}
			met_bytes_total += bytes_count;
			double interval_s = (now - met_start_ms) / 1000.0;
			met_speed_avg = met_bytes_total / interval_s;
		}
		if(progress>0) {
			met_progress = progress;
		}
		
		// Single metric report task via reporting pool, if allready scheduled abort.
		if(metrics_report_task==null || metrics_report_task.isDone()) {
    		Runnable task = new Runnable() {
				public void run() {
					StringBuilder sb = new StringBuilder();
					JSONObject data = new JSONObject();
					data.put("metrics", true);
					data.put(download ? "download" : "upload", true);
					// Speed/sec
					data.put("s", met_speed/1048576.0);
					// Average speed
					data.put("a", met_speed_avg/1048576.0);
					// Progress
					data.put("p", met_progress);
					
					sb.append(download ? "Download: " : "Upload: ").append(ASCUtils.formatWithBitFactor(met_speed, 0, "/s"))
						.append("\t(avg: ").append(ASCUtils.formatWithBitFactor(met_speed_avg, 0, "/s")).append(") ");
				    sb.append(ASCUtils.percentDecimalFormat(met_progress)).append("%");
				    if(0f<met_speed && fs!=null) {
						// Calculate estimated time left
						double remainingSeconds = (double)(fs.getSize()-fs.getCompleted()-fs.getBytesCount()) / met_speed;
						if(-1<remainingSeconds) {
							String eta = ASCUtils.getETA((long)remainingSeconds);
							sb.append(" ( ")
								.append(eta).append(" left)");
							data.put("e", eta);
						}
				    }
				    if(fs!=null && current_uri!=null) {
				    	if(fs.getFilename()!=null) {
							data.put("t", current_uri);
					    	// Task progress.
							data.put("tp", 100 * fs.getBytesCount() / fs.getSize());
							data.put("f", fs.getFilename());
				    	}
				    }
				    // Log JSON for parsing and line for UI( web etc)
				    ASCCopy.logJSON(data);
					ASCCopy.log(sb.toString());
				}
    		};
    		metrics_report_task = metrics_report_exec.schedule(task, 2, TimeUnit.SECONDS);
    		ASCommon.info("Scheduled next metrics report task to execute in 2s");
    	}
	}

	/**
	 * Check if a report is scheduled, we at that point know that a thread will
	 * send a progress update after bytes are returned.
	 */
	public boolean hasPendingMetricsReport() {
		// True only while a scheduled report has not yet run.
		if(metrics_report_task==null || metrics_report_task.isDone()) {
			return false;
		}
		return true;
	}

	/**
	 * Returns metric stats as JSON.
	 * 
	 * @return
	 */
	public JSONObject metricsJson() {
		JSONObject result = new JSONObject();
		result.put("status", status);
		result.put("progress", met_progress);
		result.put("speed", met_speed);
		result.put("speed_avg", met_speed_avg);
		return result;
	}

	/**
	 * Accept, authenticate and accept first connection.
	 * 
	 * @throws Exception
	 */
	private void acceptConnection() throws Exception {
		
		// Loops until a connect with the right psk is answered. A wrong psk gets
		// authentication_failed and the server waits for the next connection.
		while(true) {
	        // Block until next connection is received
	        ASHttpConnectionBase hc = accept();
	        try {
	        	Object [] result = parseRequest(hc);
	        	if(result==null) {
	        		// Skip silently, this was just some noise
	        		continue;
	        	}
				JSONObject headers = (JSONObject)result[0];
				JSONObject response = new JSONObject();;
				
				List<ASHttpFileSession> dfs = new ArrayList<ASHttpFileSession>();
				
				String command = ASUtil.jsonGetString(headers, "X-Ixtaro-Command");
				if(command==null || !command.equals("connect")) {
					throw new IxtaroException("Protocol error - unexpected command: '"+command+"'");
				}
				// Only one successful connect is allowed per server instance.
				if(connected) {
					throw new IxtaroException("Client not allowed to connect twice!");
				}
				String psk = ASUtil.jsonGetString(headers, "psk");
				if(!psk.equals(this.psk)) {
					ASCCopy.log(Level.SEVERE, "PSK authenticated failed!");
					JSONObject failure_response = new JSONObject();;
					failure_response.put("authentication_failed", true);
					writeResponse(hc, failure_response);
					// continue still runs the finally block, so this connection is closed.
					continue;
				} else {
					ASCCopy.log("Successfully authenticated using PSK.");
				}
				response.put("authenticated", true);
				response.put("hostname", ASUtil.getHostname());
				writeResponse(hc, response);
				connected = true;
	        } finally {
				hc.close("acceptConnection");
				hc = null;
	    	}
			return;
		}
	}

	/**
	 * Accept connection to receive received acknowledge, upload not considered
	 * complete until received is acknowledged.
	 * 
	 * @throws Exception
	 */
	private void acknowledgeReceived(ASHttpConnectionBase hc) throws Exception {
        try {
        	Object [] result = parseRequest(hc);
        	if(result==null) {
        		// Recreate connection, previous one was only of type OPTIONS
        		hc.close("recreate on OPTIONS");
        		hc = null;
        		hc = accept();
    	        result = parseRequest(hc);
        	}
			JSONObject headers = (JSONObject)result[0];
			JSONObject response = new JSONObject();
			
			List<ASHttpFileSession> dfs = new ArrayList<ASHttpFileSession>();
			
			String command = ASUtil.jsonGetString(headers, "X-Ixtaro-Command");
			if(command==null) {
				// Ignore, noise
				return;
			}
			if(!connected) {
				throw new IxtaroException("Client must be connected to do this!");
			}
			if(!command.equalsIgnoreCase("finish-upload")) {
				throw new IxtaroException("Protocol error - unexpected command: '"+command+"'");
			}
            response.put("result", true);
			writeResponse(hc, response);
    	} finally {
			hc.close("acknowledgeReceived");
			hc = null;
    	}
	}

	/**
	 * Receive file, delegate reading of socket to threads on a per block basis.
	 * 
	 * @throws Exception
	 */
	private void receiveFile() throws Exception {
		String destination_path;
		File f_destination;
		ASHttpFileSession fs = null;
		while(true) {
	        // Block until next connection is received
	        ASHttpConnectionBase hc = accept();
	        try {
	        	Object [] result = parseRequest(hc);
	        	if(result==null) {
	        		// Skip silently(OPTIONS), this was just some noise
	        		continue;
	        	}
				JSONObject headers = (JSONObject)result[0];
				JSONObject response = new JSONObject();;
				ArrayList<JSONObject> chunks_response = new ArrayList<JSONObject>();
				
				String command = ASUtil.jsonGetString(headers, "X-Ixtaro-Command");
				if(command==null) {
					// Ignore requests without command.
					continue;
				}
				if(!connected) {
					throw new IxtaroException("Client not allowed to upload before connected/authenticated!");
				}
				if(!command.equalsIgnoreCase("start-upload")) {
					throw new IxtaroException("Protocol error - invalid command: '"+command+"'");
				}
				
				// Set current task from request
				setCurrentTask(ASUtil.jsonGetString(headers, "task"));
				fs = getCurrentFileSession();
				destination_path = fs.getPath();
				f_destination = new File(destination_path);
				fs.setFilename(ASUtil.jsonGetString(headers, "filename"));
				fs.setModified(ASUtil.jsonGetLong(headers, "modified"));
		
				long chunk_size;
				synchronized (lock) {
					fs.setSize(ASUtil.jsonGetLong(headers, "size"));
					fs.setChunks(new ArrayList<ASHttpFileChunk>());
					long pos = 0;
					// The partial and checkpoint files sit next to the destination, named by
					// prefixing the destination file name.
					File f_partial = new File(f_destination.getParentFile().getAbsolutePath()+File.separator+File.separator+"_IXTARO_INCOMPLETE."+f_destination.getName());
					File checkpointFile = new File(f_destination.getParentFile().getAbsolutePath()+File.separator+File.separator+".IXTARO_CHECKPOINT."+f_destination.getName());
				
					if(f_partial.exists()) {
						boolean delete_checkpoint = false;
						try {
							if(checkpointFile.exists()) {
								// Destructive now, may be resume or may not...
								delete_checkpoint = true;
								try {
									JSONObject d = ASUtil.readJSONFile(checkpointFile, false);
									if(d.containsKey("pos")) {
										long modified = ASUtil.jsonGetLong(d, "modified");
										// Resuming needs the modification time in the checkpoint
										// to equal the one the client sent. Otherwise the transfer
										// starts from 0 and the checkpoint is deleted.
										if(modified!=fs.getModified()) {
											ASCCopy.log(Level.WARNING, "[single file resume@"+getURI()+"] Unable to resume - local modification date (according to checkpoint): '"+modified+"' <> remote: '"+fs.getModified()+"'.");
										} else {
											// Acquire number of previously written bytes
											pos = ASUtil.jsonGetLong(d, "pos"); 
											// Only a positive position keeps the checkpoint. A
											// position of 0 leaves delete_checkpoint set, so the
											// old file is removed.
											if(0<pos) {
												fs.setCompleted(pos);
												ASCCopy.log(Level.INFO, "[single file resume@"+getURI()+"] "+pos+" bytes has been safely written according to checkpoint file, resuming transfer.");
												delete_checkpoint = false;
											}
										}
									}
									
								} catch(Exception e) {
									ASCLICopy.warning("[single file resume@"+getURI()+"] Failed to access and read checkpoint file - deleting.");
								}
							} else {
								ASCommon.warning("Partially written file '"+f_partial.getName()+"' exists, but no checkpoint. Unable to resume, removing...");
							}

						} finally {
							try {
								if(delete_checkpoint) {
									if (!checkpointFile.delete()) {
										ASCCopy.log("[single file resume@"+getURI()+"] Could not delete previous checkpoint file @\u00a0'"+checkpointFile.getAbsolutePath()+"'.");
									}		
								}
							} catch(Exception e) {
								ASCommon.warning(e);
								ASCCopy.log("[single file resume@"+getURI()+"] Delete of previous checkpoint file crashed, "+e.toString());
							}
						}
						// The partial file is removed unless a usable checkpoint gave a positive
						// resume position. In that case the disk writer keeps appending to it.
						if(pos==0 && !f_partial.delete()) {
							ASCommon.warning("Could not remove partially written file '"+f_partial.getName()+"'.");
						}
					}
					fs.setCheckpointFile(checkpointFile);
					
					// For large files this aims at about 500 chunks, but never less than 20 MiB
					// each. A 1 GiB transfer gives 1073741824/500 ≈ 2.1 MB, so 20 MiB is used (52
					// chunks). Only transfers above 500 × 20 MiB get larger chunks.
					chunk_size = Math.max(MIN_CHUNK_SIZE, fs.getTransferSize()/TARGET_CHUNK_COUNT);
					ASCCopy.log("Using chunk size: "+chunk_size);
					
					// Chunks start at the resume position and numbering restarts at 0. With a 50
					// MiB file, no resume and 20 MiB chunks, this gives ids 0, 1, 2 of 20, 20 and
					// 10 MiB.
					int chunk_num = 0;	// Start at 0 always as chunk numbering will always be a representation of bytes written.
					while(pos<fs.getSize()) {
						long new_pos = Math.min(pos + chunk_size, fs.getSize());
						ASHttpFileChunk fc = new ASHttpFileChunk(getCurrentFileSession(), chunk_num, pos, new_pos - pos); 
						chunk_num++;
						pos = new_pos;
						fs.getChunks().add(fc);
						chunks_response.add(fc.json());
					}
					ASCommon.info("Chunk count: "+chunks_response.size());
				}
			    response.put("chunk_size", chunk_size);
			    response.put("chunk_count", chunks_response.size());
			    response.put("chunks", chunks_response);
				// Thread count, respect environment var override if present.
			    int threads = this.threads;
    		    String s_threads_override = System.getenv("IXTARO_HTTP_THREADS");
    		    if(s_threads_override!=null) {
    		    	// A set IXTARO_HTTP_THREADS replaces the configured count sent to the client.
    		    	// A non-numeric value throws.
    		    	threads = Integer.parseInt(s_threads_override);
    		    }
			    response.put("threads", threads);
			    if(0<fs.getCompleted()) {
				    // "resume" tells the client how many bytes are already on disk. The chunk list
				    // above starts from there.
				    response.put("resume", fs.getCompleted());
			    }
			    ASCCopy.log("Ready to receive file '"+fs.getFilename()+"'("+fs.getSize()+" bytes"+(0<fs.getCompleted() ? ","+fs.getCompleted()+" received so far " : "")+") in "+chunks_response.size()+" chunk(s) (chunk size: "+ASUtil.strFileSize(chunk_size)+") using "+threads+" thread(s) ");
				writeResponse(hc, response);

			    break;
	        } finally {
				hc.close("receiveFile");
				hc = null;
	    	}
		}


		// Make sure that directory is created. 
		File parent = f_destination.getParentFile();
		if(!parent.exists()) {
			ASCommon.info("Creating destination folder: '"+parent.getAbsolutePath()+"'");
			// Any missing parent folders are created before the first chunk is accepted.
			parent.mkdirs();
			if(!parent.exists()) {
				ASCommon.warning("Could not create destination folder: '"+parent.getName()+"'");
				throw new IxtaroException("Could not create destination folder: '"+parent.getAbsolutePath()+", check permissions!");
			}
		}
		
		fs.setWritePath(Paths.get(destination_path));
		fs.setTempWritePath(Paths.get(f_destination.getParentFile().getAbsolutePath()+File.separator+File.separator+"_IXTARO_INCOMPLETE."+f_destination.getName()));
		ASCommon.info("Ready to write '"+destination_path+"'");

		// Prepare reporting
		resetMetrics();
		fs.setBytesCount(0);
		
		ASCommon.info("Ready to receive first chunk...");
		// Set directly, so the change is not logged as it would be through setStatus.
		status = STATUS_EXECUTING;
		
		// Accept and receive loop
		while(true) {
			ASHttpConnectionBase hc = accept();
			// Once status is back to waiting, the file is treated as complete. The connection just
			// accepted must then carry the finish-upload acknowledgement instead of chunk data.
			if(getStatus().equalsIgnoreCase(STATUS_WAITING)) {
				ASCommon.info("File received and client acknowledged, done with file receive...");
				acknowledgeReceived(hc);
				break;
			}
			// The chunk connection is handed to the pool and the loop goes straight back to
			// accept, so chunks are read in parallel. Write order is enforced by the disk writer,
			// not here.
			Future<?> future = exec.submit(new ASHttpReader(fs, hc)); 
			ASCommon.info("Submitted connection "+hc+" to thread pool "+exec+": "+future+", ready to receive next chunk...");
		}
	}


	/**
	 * Await and accept disconnectaion request by client in known state where if 
	 * transfer is aborted by accident only safe actions can be performed.
	 * 
	 * @throws Exception
	 */
	private void awaitDisconnect() throws Exception {
		ASCCopy.log("Awaiting browser disconnect...");
		while(true) {
	        // Block until next connection is received
	        ASHttpConnectionBase hc = accept();
	        try {
	        	Object [] result = parseRequest(hc);
	        	if(result==null) {
	        		// Skip silently, this was just some noise
	        		continue;
	        	}
				JSONObject headers = (JSONObject)result[0];
				JSONObject response = new JSONObject();;
				List<ASHttpFileSession> dfs = new ArrayList<ASHttpFileSession>();
				
				String command = ASUtil.jsonGetString(headers, "X-Ixtaro-Command");
				// Only disconnect and status are accepted here. Status replies with metrics and
				// keeps waiting; any other command throws.
				if(command.equalsIgnoreCase("disconnect")) {
					ASCommon.info("["+Thread.currentThread()+"] Incoming finish request from client.");
		            response.put("result", true);
					writeResponse(hc, response);
	
					status = STATUS_EXIT;
					break;
				} else if(command.equalsIgnoreCase("status")) {
					// Recevied from browser when asking for download status, utilize to still 
					// send current status/progress.
					JSONObject data = metricsJson();
					writeResponse(hc, data);
				} else {
					throw new IxtaroException("Unexpected command: '"+command+"'");
				}
	    	} finally {
				hc.close("awaitDisconnect");
				hc = null;
	    	}
		}
	}

	/**
	 * Download intercation
	 * 
	 * @throws Exception
	 */
	public void download() throws Exception {
		
		ASCommon.info("Ready to accept incoming connection");
		acceptConnection();
		ASCommon.info("Connected, ready to task/file");
		while(true) {
			// Each round handles one start-upload. The loop ends once every session in the file
			// list reports transferred.
			receiveFile();
			boolean has_unfinished_file_session = false;
			for(String uri : files.keySet()) {
				ASHttpFileSession fs = files.get(uri);
				if(!fs.isTransferred()) {
					has_unfinished_file_session = true;
					break;
				}
			}
			if(has_unfinished_file_session) {
				ASCommon.info("Ready to receive another task/file");
			} else {
				ASCommon.info("All files have been transferred");
				break;
			}
		}
		awaitDisconnect();
	}
	
	
	
	public String getDownloadToken() {
		return download_token;
	}


	/**
	 * Accept and authenticate connection, hand out a download token/uri, then
	 * serve the file to the browser via writer threads until finished.
	 * 
	 * @throws Exception
	 */
	private void sendFile() throws Exception {
		ASHttpFileSession fs = null;
		File f_source;
		String source_path = null;
		ASHttpConnectionBase hc = null;
		while(true) {
	        // Block until next connection is received
	        hc = accept();
	        try {
	        	hc.getRemoteAddress();
	        	Object [] result = parseRequest(hc);
				if(result==null) {
					ASCommon.warning("Cannot interpret payload, possible preflight!");
					continue;
	        	}
				JSONObject headers = (JSONObject)result[0];
				JSONObject response = new JSONObject();;
				
				List<ASHttpFileSession> dfs = new ArrayList<ASHttpFileSession>();
				
				String command = ASUtil.jsonGetString(headers, "X-Ixtaro-Command");
				if(command==null || !command.equals("connect")) {
					throw new IxtaroException("Protocol error - invalid command: '"+command+"'");
				}
				if(connected) {
					throw new IxtaroException("Client not allowed to connect twice!");
				}
				// Upload serves only one file: the first key of the file list.
				setCurrentTask();
				fs = getCurrentFileSession();
				source_path = fs.getPath();
				f_source = new File(source_path);
				if(!f_source.exists()) {
					ASCCopy.log("The file '"+f_source.getName()+"' does not exist on the server!");
					throw new IxtaroException("File not found: "+f_source.getAbsolutePath());
				}

				fs.setFilename(f_source.getName());
				fs.setModified(f_source.lastModified());
				fs.setSize(f_source.length());
				
				
				String psk = ASUtil.jsonGetString(headers, "psk");
				if(!psk.equals(this.psk)) {
					ASCCopy.log(Level.SEVERE, "PSK authenticated failed!");
					JSONObject failure_response = new JSONObject();;
					failure_response.put("authentication_failed", true);
					writeResponse(hc, failure_response);
					continue;
				} else {
					ASCCopy.log("Successfully authenticated using PSK.");
				}
				response.put("filename", fs.getFilename());
				response.put("size", fs.getSize());
				// 32 characters from 62 symbols give about 190 bits. The client uses
				// "token/filename" as the download URI.
				download_token = generateRandomString(32);
				response.put("uri", download_token+"/"+fs.getFilename());
				writeResponse(hc, response);
			    ASCCopy.log("Ready to send file '"+fs.getFilename()+"'("+fs.getSize()+" bytes, token/uri base: "+download_token);
				connected = true;
	        } finally {
				hc.close("sendFile");
				hc = null;
	    	}

			resetMetrics();
			fs.setBytesCount(0);
			ASCommon.info("Ready to read '"+source_path+"' and send to browser");

		    // Status is only checked after accept returns. The loop leaves only once a connection
		    // arrives after status has reached finished, and every accepted connection gets a
		    // writer.
		    do {
				// Await chunk call to send block on same connection
		        hc = accept();
				Future<?> future = exec.submit(new ASHttpWriter(fs, hc, Paths.get(f_source.getAbsolutePath())));
				ASCommon.info("Submitted connection "+hc+" to thread pool "+exec+": "+future+", ready to receive next call...");
			} while(!getStatus().equalsIgnoreCase(STATUS_FINISHED));
			ASCommon.info("All file(s) sent, halting file send...");
			break;
		}
		awaitDisconnect();
	}


	/**
	 * Send file to browser.
	 * 
	 * @throws Exception
	 */
	public void upload() throws Exception {
		ASCommon.info("Ready to receive connection and send file");
		sendFile();
	}



	/**
	 * Disk writer: write received chunks to disk in order.
	 */
	@Override
	public void run() {
		ASCommon.info("["+Thread.currentThread()+"] Disk writer thread init.");
		// Polls every 200 ms until stop is set. The lock guards the chunk list against the reader
		// threads.
		while(!stop) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ASHttpFileSession fs;
				fs = getCurrentFileSession();
			if(fs==null) {
				ASCommon.info("["+Thread.currentThread()+"] <DW no fs >");
				continue;
			}

			synchronized (lock) {
				// Iterate chunks in order and write those received
				if(fs.getChunks().size()>0) {
					boolean did_write=false, logged;
					logged=false;
					for(ASHttpFileChunk fc : fs.getChunks()) {
						logged=false;
						// --------------------- NOT ready (status 0 or 2), wait for it
						if(fc.getStatus()==0 ||
								fc.getStatus()==2) {
							
							if(!logged) {
								ASCommon.info("["+Thread.currentThread()+"] <DW["+(fs.getChunks().size())+"] "+fc.getId()+"("+fc.getStatus()+") !ready >");
								logged=true;
							}
							// Chunks are appended to the file strictly in list order. Stopping at
							// the first chunk that is not ready (0) or has failed (2) keeps a
							// later chunk from being appended ahead of it. A chunk set to 2 holds
							// back every chunk after it.
							break;
						} else if(fc.getStatus()==3) {
							// Already saved
							continue;
						} else if(!logged) {
							logged = true;
							ASCommon.info("["+Thread.currentThread()+"] <DW["+(fs.getChunks().size())+"] storing: "+fc.getId()+" >");
							if(fs.getSetFirstWrite()) {
								ASCCopy.log("Start writing to '"+fs.getTempWritePath()+"', renaming to '"+fs.getWritePath()+"' at completion.");
							}
						}
						try {
							if(!fs.isFileCreated()) {
								// The first write creates the file if needed and appends to it.
								// When resuming from a checkpoint, the kept partial file is
								// extended rather than overwritten.
								Files.write(fs.getTempWritePath(), fc.getReceiveBuffer().array(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
								fs.setFileCreated(true);
							} else {
								Files.write(fs.getTempWritePath(), fc.getReceiveBuffer().array(), StandardOpenOption.APPEND);
							}
							fc.setStatus(3);
							
							fs.setBytesCount(fs.getBytesCount()+fc.getSize());
							// Progress is whole percent from long arithmetic. For example, 50 MB
							// written of 200 MB gives 25. Passing 0 bytes changes only progress,
							// not speed.
							updateMetrics(fs, 0, (100*fs.getBytesCount()/fs.getSize()));
					    	ASCommon.info("   Wrote chunk "+fc.getId()+", "+fc.getSize()+" byte(s) ("+fs.getBytesCount()+"/"+fs.getSize()+"), progress: "+met_progress+"%");
					
					    	// The checkpoint is only updated while bytes remain. The last chunk
					    	// leads to finalize below instead.
					    	if(0<fs.getRemaining()) {
					    		fs.updateCheckpoint();
					    	}
							did_write = true;
				
						} catch (IOException e) {
		        			ASCommon.warning(e);
		        			fc.setStatus(2);
						} finally {
							// Always clear buffer regardless of resolution.
							fc.getReceiveBuffer().clear();
							fc.setReceiveBuffer(null);
						}
					}
					if(!logged) ASCommon.info("["+Thread.currentThread()+"] <DW["+(fs.getChunks().size())+"] - >");

					if(did_write) {
						// Regardless if we have more chunks - if we have written one we report.
						// Check to see if this task is complete
						boolean done = true;
						for(ASHttpFileChunk fc : fs.getChunks()) {
							if(fc.getStatus()!=3) {
								done = false;
								break;
							}
						}
						if(done) {
							fs.finalize();
							ASCCopy.log("File '"+fs.getWritePath().getFileName()+"' successfully uploaded.");
						}
					}
						
				} else {
					ASCommon.info("["+Thread.currentThread()+"] <DW 0 chunks >");
				}
			}
			// On about one pass in five, a garbage collection is requested to reclaim released
			// chunk buffers.
			if(Math.random()<0.2) {
				ASCommon.info("["+Thread.currentThread()+"] <GC>");
				System.gc();
			}
		}
		ASCommon.info("["+Thread.currentThread()+"] Disk writer thread stop.");
	
	}
	
    /**
	 * Generate a random alphanumeric string of given length.
	 * 
	 * @param length
	 * @return
	 */
	private static String generateRandomString(int length) {
		String CHAR_LOWER = "abcdefghijklmnopqrstuvwxyz";
		String CHAR_UPPER = (""+CHAR_LOWER).toUpperCase();
		String NUMBER = "0123456789";
		final String DATA_FOR_RANDOM_STRING = CHAR_LOWER + CHAR_UPPER + NUMBER;
		SecureRandom random = new SecureRandom();
		if (length < 1) throw new IllegalArgumentException();
		StringBuilder sb = new StringBuilder(length);
		// nextInt(62) is uniform over indexes 0 to 61, so each character is equally likely.
		for (int i = 0; i < length; i++) {   
			// 0-62 (exclusive), random returns 0-61
			int rndCharAt = random.nextInt(DATA_FOR_RANDOM_STRING.length()); 
			char rndChar = DATA_FOR_RANDOM_STRING.charAt(rndCharAt);
			sb.append(rndChar);
		}
		return sb.toString();
	}
	
	
	/**
	 * Launch server and run the transfer.
	 * 
	 * @param ssl true to serve over HTTPS
	 * @param parameters JSON parameters
	 * @throws Exception
	 */
    public static final void launch(boolean ssl, JSONObject parameters) throws Exception {
    		ASHttpCopyServerBase server = null;
    		// Both subclasses run setup and listen in the constructor, so the server is already
    		// listening when the transfer starts.
    		if(ssl) {
    			server = new ASHttpsCopyServer(parameters);
    		} else {
    			server = new ASHttpCopyServer(parameters);
    		}
	        if(server.download) {
	        	server.download();
	        } else {
	        	server.upload();
	        }
	        JSONObject data = new JSONObject();
	        data.put("finished", true);
	        ASCCopy.logJSON(data);
	
	        Thread.sleep(1000);
    }

	/**
	 * Setup server.
	 * 
	 * @throws Exception
	 */
    protected abstract void setup() throws Exception;

	/**
	 * Setup listener on given port.
	 * 
	 * @param port
	 * @throws Exception
	 */
    protected abstract void listen(int port) throws Exception;

	/**
	 * Accept next connection.
	 * 
	 * @return
	 * @throws Exception
	 */
    abstract public ASHttpConnectionBase accept() throws Exception;
    
}
