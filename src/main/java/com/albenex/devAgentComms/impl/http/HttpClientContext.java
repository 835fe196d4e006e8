/*
 * Per-context state for ContextHttpClient: its own authentication store and cookie manager, kept
 * on a Request as an attribute under one fixed key.
 */
package com.albenex.devAgentComms.impl.http;

import java.net.CookieManager;
import java.net.CookieStore;

import pss.org.eclipse.jetty.client.HttpAuthenticationStore;
import pss.org.eclipse.jetty.client.api.AuthenticationStore;
import pss.org.eclipse.jetty.client.api.Request;

public class HttpClientContext {
	private static final String KEY = "vctxtkey";

	public AuthenticationStore authStore = new HttpAuthenticationStore();
	public CookieManager cookieManager = new CookieManager();
	/**
	 * This is the manager's own store, so cookies put through cookieManager are what setupRequest
	 * reads back from cookieStore.
	 */
	public CookieStore cookieStore = cookieManager.getCookieStore();
	
	public static HttpClientContext getContext(Request req) {
		// Returns null when no context was set on the request.
		return (HttpClientContext) req.getAttributes().get(KEY);
	}
	
	public static void setContext(Request req, HttpClientContext context) {
		req.attribute(KEY, context);
	}
}
