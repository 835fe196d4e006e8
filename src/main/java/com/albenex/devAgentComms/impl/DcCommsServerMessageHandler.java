/*
 * Handles the JSON lines of one device connection. A device must first attach with a did, which
 * creates its own HttpClientContext carrying digest credentials for the agent server. After that,
 * each request goes to the server URL plus its path in that context, and the response or failure
 * is written back with the request's id. A bad message is answered with an error line and the
 * connection stays open. detach, run when the connection closes, clears the did and context and
 * tells the listener.
 */
package com.albenex.devAgentComms.impl;

import java.net.URI;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.devAgentComms.impl.http.HttpClientContext;

import pss.com.google.gson.Gson;
import pss.com.google.gson.JsonElement;
import pss.com.google.gson.JsonParser;
import pss.org.eclipse.jetty.client.api.Authentication;
import pss.org.eclipse.jetty.client.api.Request;
import pss.org.eclipse.jetty.client.api.Result;
import pss.org.eclipse.jetty.client.util.BufferingResponseListener;
import pss.org.eclipse.jetty.client.util.BytesContentProvider;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import pss.org.eclipse.jetty.http.HttpField;

/**
 * The messages of one connection (JSON objects, see DcCommsAsyncSocketServer): "attach" by did, "request"s
 * relayed to the agent server in the device's own HttpClientContext (its cookies and auth), "detach".
 */
public class DcCommsServerMessageHandler {
	public interface AttachmentListener {
		void deviceAttached(String did);
		void deviceDetached(String did);
	}

	/**
	 * One shape serves every message in both directions. Gson leaves null fields out when writing,
	 * so each reply carries only the fields set for its type.
	 */
	static class Message {
		String type;
		Integer id;
		String did;
		String method;
		String path;
		Map<String, String> headers;
		String body;		// base64
		Integer status;
		String error;
		JsonElement location;
	}

	private static final Gson GSON = new Gson();

	private final ContextHttpClient httpClient;
	private final DcCommsServerInfo serverInfo;
	private final AttachmentListener listener;
	private final DevAgentLogger log;
	private final Consumer<String> out;
	private final Runnable closer;
	private String did;
	private HttpClientContext context;

	DcCommsServerMessageHandler(ContextHttpClient httpClient, DcCommsServerInfo serverInfo, AttachmentListener listener,
			DevAgentLogger log, Consumer<String> out, Runnable closer) {
		this.httpClient = httpClient;
		this.serverInfo = serverInfo;
		this.listener = listener;
		this.log = log;
		this.out = out;
		this.closer = closer;
	}

	synchronized void onMessage(String text) {
		Message msg = null;
		try {
			msg = GSON.fromJson(text, Message.class);
			// String.valueOf turns a missing type into "null", which falls to the default case and
			// becomes an error reply.
			switch(String.valueOf(msg.type)) {
				case "attach": attach(msg.did); break;
				case "request": relay(msg); break;
				// The closer closes the connection, which calls back into detach on this same
				// thread; the monitor is reentrant, so this does not block.
				case "detach": closer.run(); break;
				default: throw new IllegalArgumentException("unknown message type " + msg.type);
			}
		}
		catch(RuntimeException e) {
			log.error("dc comms " + did + ": " + e);
			sendError(msg == null ? null : msg.id, e.toString());
		}
	}

	synchronized void detach() {
		// Returns at once if the connection never attached or was already detached, so the
		// listener hears one deviceDetached per attach.
		if(did == null) return;
		String d = did;
		did = null;
		context = null;
		log.info("dc comms: device " + d + " detached");
		listener.deviceDetached(d);
	}

	private void attach(String newDid) {
		// A connection carries one device: a second attach is refused, as is a missing or empty
		// did.
		if(did != null || newDid == null || newDid.isEmpty()) throw new IllegalStateException(did != null ? "already attached" : "no did");
		context = new HttpClientContext();
		context.authStore.addAuthentication(new DigestAuthentication(URI.create(serverInfo.getServerUrl()),
				Authentication.ANY_REALM, serverInfo.getApiKey(), serverInfo.getApiSecret()));
		did = newDid;
		log.info("dc comms: device " + did + " attached");
		listener.deviceAttached(did);
		Message rsp = new Message();
		rsp.type = "attached";
		rsp.did = did;
		rsp.location = JsonParser.parseString(serverInfo.getLocationOpaqueJson());
		out.accept(GSON.toJson(rsp));
	}

	private void relay(Message msg) {
		if(context == null) throw new IllegalStateException("not attached");
		if(msg.path == null || !msg.path.startsWith("/")) throw new IllegalArgumentException("bad path " + msg.path);
		// The path is appended to the server URL as it is: with a server URL ending in /api, the
		// path /x?y=1 goes to /api/x?y=1.
		Request req = httpClient.newRequest(URI.create(serverInfo.getServerUrl() + msg.path), context)
				.method(msg.method == null ? "GET" : msg.method);
		if(msg.headers != null) msg.headers.forEach(req::header);
		if(msg.body != null) req.content(new BytesContentProvider(Base64.getDecoder().decode(msg.body)));
		log.trace("dc comms " + did + ": " + req.getMethod() + " " + msg.path);
		// The did is captured now because detach may clear it before the response arrives.
		final String forDid = did;
		// The request is sent asynchronously and the reply is written from the HTTP client's
		// callback. Responses can therefore come back in a different order than the requests; the
		// id pairs them.
		req.send(new BufferingResponseListener() {
			@Override
			public void onComplete(Result result) {
				if(result.isFailed()) {
					log.error(result.getFailure(), "dc comms " + forDid + ": " + msg.path + " failed");
					sendError(msg.id, result.getFailure().toString());
					return;
				}
				Message rsp = new Message();
				rsp.type = "response";
				rsp.id = msg.id;
				rsp.status = result.getResponse().getStatus();
				rsp.headers = new LinkedHashMap<>();
				for(HttpField f : result.getResponse().getHeaders()) {
					// Repeated headers are joined with a comma: two Set-Cookie fields a=1 and b=2
					// become "a=1, b=2".
					rsp.headers.merge(f.getName(), f.getValue(), (a, b) -> a + ", " + b);
				}
				byte[] content = getContent();
				if(content.length > 0) rsp.body = Base64.getEncoder().encodeToString(content);
				out.accept(GSON.toJson(rsp));
			}
		});
	}

	private void sendError(Integer id, String error) {
		Message rsp = new Message();
		rsp.type = "error";
		rsp.id = id;
		rsp.error = error;
		out.accept(GSON.toJson(rsp));
	}
}
