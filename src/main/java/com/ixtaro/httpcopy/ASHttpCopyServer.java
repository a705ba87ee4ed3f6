/*
 * Plain TCP variant of the copy server: it binds a ServerSocketChannel to the configured port and
 * wraps each accepted socket in an ASHttpConnection. The base constructor receives the parameters,
 * and port and data_path are base fields that are only read here for the startup log. listen must
 * run before accept, since accept uses the channel that listen opens.
 */
package com.ixtaro.httpcopy;

import com.ixtaro.copy.ASCCopy;
import com.ixtaro.httpcopy.common.ASHttpConnectionBase;
import com.ixtaro.httpcopy.common.ASHttpCopyServerBase;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.json.simple.JSONObject;

public class ASHttpCopyServer extends ASHttpCopyServerBase{
	
	public static final String name = "htc";
	
	private ServerSocketChannel serverSocketChannel;
	
	public ASHttpCopyServer(JSONObject parameters) throws Exception {
		super(parameters);
		ASCCopy.log("ixtaro HTTP file transfer server started @ port "+port+", data path: '"+data_path+"'");
	}

	@Override
	protected void setup() throws Exception {
		// Do nothing
	}

	@Override
	protected void listen(int port) throws Exception {
		serverSocketChannel = ServerSocketChannel.open();
		// InetSocketAddress(port) uses the wildcard address, so the server listens on all local
		// interfaces.
		serverSocketChannel.bind(new InetSocketAddress(port));
		ASCCopy.log("HTTP server ready, listening for incoming connections at port: "+port);
	}

	@Override
	public ASHttpConnectionBase accept() throws Exception {
		// Blocks until a client connects, and each returned connection owns its own accepted
		// channel.
		return new ASHttpConnection(serverSocketChannel.accept(), this);
	}
	
	
}
