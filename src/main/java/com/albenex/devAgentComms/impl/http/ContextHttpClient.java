/*
 * Extends the Jetty HttpClient so each request can carry its own HttpClientContext, which holds
 * that request's cookies and authentication in place of client-wide ones. The client-wide cookie
 * store is replaced by an empty one. Every authentication lookup goes to a
 * ContextualAuthenticationStore, which finds the context through a request attribute. newRequest
 * with a context attaches the context, adds its cookies for the URI and registers a header
 * listener that feeds Set-Cookie headers into the context's CookieManager. copyRequest carries the
 * context over to requests the client derives from an earlier one.
 */
package com.albenex.devAgentComms.impl.http;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.HttpClientTransport;
import pss.org.eclipse.jetty.client.HttpRequest;
import pss.org.eclipse.jetty.client.api.AuthenticationStore;
import pss.org.eclipse.jetty.client.api.Request;
import pss.org.eclipse.jetty.client.api.Response;
import pss.org.eclipse.jetty.http.HttpField;
import pss.org.eclipse.jetty.http.HttpHeader;
import pss.org.eclipse.jetty.util.HttpCookieStore;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

public class ContextHttpClient extends HttpClient {
	/**
	 * A single store is returned by every getAuthenticationStore call; it holds no credentials
	 * itself and resolves them from the request's context.
	 */
	final ContextualAuthenticationStore virtualAuthStore = new ContextualAuthenticationStore();
	
	public ContextHttpClient(HttpClientTransport transport, SslContextFactory sslContextFactory) {
		super(transport,sslContextFactory);
		// An empty store keeps cookies from being shared between contexts, so cookies come only
		// from the context in setupRequest.
		setCookieStore(new HttpCookieStore.Empty());
	}
	
	@Override
	public AuthenticationStore getAuthenticationStore() {
		return virtualAuthStore;
	}
	
	/**
	 * Only this overload attaches a context; requests built through the plain newRequest(URI)
	 * carry none.
	 */
	public Request newRequest(URI uri, HttpClientContext httpContext) {
		Request req = super.newRequest(uri);
		setupRequest(req,httpContext);
		return req;
	}

	@Override
    protected Request copyRequest(HttpRequest oldRequest, URI newURI) {
		Request req = super.copyRequest(oldRequest, newURI);
    	// If the old request had no context, null is set on the copy, which getContext reads back
    	// as having no context.
    	HttpClientContext ctxt = HttpClientContext.getContext(oldRequest);
		HttpClientContext.setContext(req, ctxt);
    	return req;
    }
		
	private void setupRequest(Request req, HttpClientContext ctxt) {
		// With no context the request is sent without context cookies and without cookie capture.
		if(ctxt==null) return;
		
		HttpClientContext.setContext(req, ctxt);
		
		URI uri = req.getURI();
		if(uri!=null) {
			for(HttpCookie cookie:ctxt.cookieStore.get(uri)) {
				req.cookie(cookie);
			}
		}
		
		req.onResponseHeader(new Response.HeaderListener() {
			@Override
			public boolean onHeader(Response response, HttpField field) {
				HttpHeader fieldHeader = field.getHeader();
				if(fieldHeader!=null) {
					switch(fieldHeader) {
						case SET_COOKIE:
						case SET_COOKIE2: {
							storeCookie(ctxt.cookieManager, response.getRequest().getURI(),field);
							// Returning false tells Jetty not to process this header further, so
							// cookie headers end at the context's CookieManager.
							return false;
						}
					}
				}
				return true;
			}
		});
	}
	
	private void storeCookie(CookieManager cookieManager, URI uri, HttpField field) {
		try {
			String value = field.getValue();
			if(value!=null) {
				Map<String,List<String>> header = new HashMap<String,List<String>>(1);
				// CookieManager.put takes a header map, so the single header value is wrapped
				// under its own header name, such as Set-Cookie.
				header.put(field.getHeader().asString(), Collections.singletonList(value));
				cookieManager.put(uri, header);
			}
        }
        catch(IOException ex) {}
	}
}
