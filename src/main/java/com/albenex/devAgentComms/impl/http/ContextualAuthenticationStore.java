/*
 * Acts as the client's AuthenticationStore and defers each lookup to the AuthenticationStore of
 * the HttpClientContext attached to the request. Lookups return proxies that find the real
 * authentication or result only when Jetty calls authenticate or apply with a request in hand. A
 * successful authenticate wraps the real result in a ResultProxy that remembers which store
 * produced it. addAuthenticationResult and removeAuthenticationResult use that stored reference to
 * route back to the same store. Adding, removing or clearing authentications here throws;
 * credentials belong on the context's own store.
 */
package com.albenex.devAgentComms.impl.http;

import java.net.URI;

import pss.org.eclipse.jetty.client.api.Authentication;
import pss.org.eclipse.jetty.client.api.Authentication.Result;
import pss.org.eclipse.jetty.client.api.AuthenticationStore;
import pss.org.eclipse.jetty.client.api.ContentResponse;
import pss.org.eclipse.jetty.client.api.Request;
import pss.org.eclipse.jetty.util.Attributes;

/**
 * An AuthenticationStore that uses the ContextHttpClient to associate the request with a context which
 * contains the actual AuthenticationStore to use.
 * 
 */
public class ContextualAuthenticationStore implements AuthenticationStore {
	@Override
	public void addAuthentication(Authentication authentication) {
		throw new UnsupportedOperationException("Must add authentication via ContextHttpClient");
	}
	@Override
	public void removeAuthentication(Authentication authentication) {
		throw new UnsupportedOperationException("Must remove authentication via ContextHttpClient");
	}
	@Override
	public void clearAuthentications() {
		throw new UnsupportedOperationException("Must clear authentication via ContextHttpClient");
	}
	@Override
	public Authentication findAuthentication(String type, URI uri, String realm) {
		// A proxy is returned even when no context defines a matching authentication; a miss shows
		// up later as null from authenticate.
		return new DeferredAuthenticationProxy(type, uri, realm);
	}
	@Override
	public void addAuthenticationResult(Result result) {
		// Only ResultProxy instances, as made by authenticate below, are expected; any other
		// Result fails the cast with ClassCastException.
		ResultProxy vr = (ResultProxy)result;
		vr.actualStore.addAuthenticationResult(vr.actualResult);
	}
	@Override
	public void removeAuthenticationResult(Result result) {
		ResultProxy vr = (ResultProxy)result;
		vr.actualStore.removeAuthenticationResult(vr.actualResult);
	}
	@Override
	public void clearAuthenticationResults() {
	}
	@Override
	public Result findAuthenticationResult(URI uri) {
		// The URI is kept so the real result can be looked up per request when apply runs.
		return new DeferredResultProxy(uri);
	}
	
	private class DeferredAuthenticationProxy implements Authentication {
		private String type;
		private URI uri;
		private String realm;
		private DeferredAuthenticationProxy(String type, URI uri, String realm) {
			this.type = type; this.uri = uri; this.realm = realm;
		}
		
		@Override
		public boolean matches(String type, URI uri, String realm) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Result authenticate(Request request, ContentResponse response, HeaderInfo headerInfo,
				Attributes context) {
			// Returns null when the request has no context, the context's store has no match, or
			// the real authentication gives no result.
			HttpClientContext vcontext = HttpClientContext.getContext(request);
			if(vcontext!=null) {
				Authentication auth = vcontext.authStore.findAuthentication(type, uri, realm);
				if(auth!=null) {
					Result realResult = auth.authenticate(request, response, headerInfo, context);
					if(realResult!=null) {
						// Wrapping keeps the producing store so that a later add or remove of this
						// result reaches that same store.
						return new ResultProxy(vcontext.authStore, realResult);
					}
				}
			}
			return null;
		}
	}
	
	private class DeferredResultProxy implements Result {
		private final URI uri;
		private DeferredResultProxy(URI uri) {
			this.uri = uri;
		}

		@Override
		public URI getURI() {
			return uri;
		}
		
		@Override
		public void apply(Request request) {
			// The real result is looked up afresh in the context's store on every apply, so a
			// request without a context gets no credentials added.
			HttpClientContext vcontext = HttpClientContext.getContext(request);
			if(vcontext!=null) {
				Result realResult = vcontext.authStore.findAuthenticationResult(uri);
				if(realResult!=null) {
					realResult.apply(request);
				}
			}
		}
	}
	
	private class ResultProxy implements Result {
		public final AuthenticationStore actualStore;
		public final Result actualResult;
		
		private ResultProxy(AuthenticationStore actualStore, Result actualResult) {
			this.actualStore = actualStore;
			this.actualResult = actualResult;
		}

		@Override
		public URI getURI() {
			return actualResult.getURI();
		}

		@Override
		public void apply(Request request) {
			actualResult.apply(request);
		}
	}
}
