package com.ixtaro.worker;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASRESTOptions;
import com.ixtaro.common.ASUtil;
import com.ixtaro.common.entity.ASClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The client's proxy server (/api/v3): relays REST calls of peers on the LAN to the client's workspace backend,
 * with the peer's own credentials.
 */
public class ASProxyHttpHandler implements HttpHandler {

	private ASClient client;

	public ASProxyHttpHandler(ASClient client) {
		this.client = client;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod().toUpperCase();
		String uri = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		client.info("(Proxy server) " + exchange.getRemoteAddress() + " " + method + " > " + uri);
		JSONObject response;
		try {
			JSONObject request = new JSONObject();
			JSONParser parser = new JSONParser();
			if (method.equals("GET")) {
				String params = exchange.getRequestURI().getRawQuery();
				if (params != null) {
					for (String param : params.split("&")) {
						int idx = param.indexOf('=');
						if (0 < idx) {
							request.put(param.substring(0, idx), URLDecoder.decode(param.substring(idx + 1), StandardCharsets.UTF_8));
						}
					}
				}
				if (request.containsKey("data")) {
					request.put("data", parser.parse((String) request.get("data")));
				}
			} else {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (0 < body.trim().length()) {
					request = (JSONObject) parser.parse(body);
				}
			}
			JSONObject data = ASUtil.jsonGetJSON(request, "data", new JSONObject());
			String id = ASUtil.jsonGetString(request, "id");
			String query = ASUtil.jsonGetString(request, "query");

			ASRESTOptions options = new ASRESTOptions(client.getBackendHostname(), client.getBackendPort());
			options.headers = new HashMap<String, String>();
			for (String header : new String[] { "Authorization", "X-Ixtaro-Workspace" }) {
				if (exchange.getRequestHeaders().containsKey(header)) {
					options.headers.put(header, exchange.getRequestHeaders().getFirst(header));
				}
			}
			if (method.equals("GET")) {
				response = ASCommon.eventGET(uri, data, id, query, options);
			} else if (method.equals("PUT")) {
				response = ASCommon.eventPUT(uri, data, id, query, options);
			} else if (method.equals("POST")) {
				response = ASCommon.eventPOST(uri, data, id, options);
			} else if (method.equals("DELETE")) {
				response = ASCommon.restDELETE(uri, data, options);
			} else {
				response = new JSONObject();
				response.put("message", "Unsupported method: " + method);
			}
		} catch (Exception e) {
			client.warning(e);
			response = new JSONObject();
			response.put("message", "Proxy could not relay request! Details: " + e);
		}
		byte[] response_bytes = ASUtil.serializeJSON(response).toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-type", "application/json");
		exchange.sendResponseHeaders(200, response_bytes.length);
		exchange.getResponseBody().write(response_bytes);
		exchange.getResponseBody().close();
	}
}
