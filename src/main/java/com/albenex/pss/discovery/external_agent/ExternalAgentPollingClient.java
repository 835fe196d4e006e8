/*
 * Runs the client side of a session with a remote agent server over Jetty HTTP and reports each
 * stage to an ExternalAgentLogic callback. A connection moves through a chain of asynchronous
 * steps: login, then (for a registered agent) register, create a feed and subscribe, and only then
 * CONNECTED. Commands arrive either by long-polling the feed over HTTP or by a WebSocket feed. All
 * mutable session state is guarded by the client's monitor, and every request built here is
 * tracked in activeRequests. Any fatal failure aborts all tracked requests, waits for them to
 * finish, then re-logs in either at once or after a growing backoff. Separate calls handle
 * uploads, firmware download, keys, clock sync and the BAS hash, data, event and status endpoints.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.IntelligentChargerBaseImpl;
import com.albenex.pss.discovery.Version;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.bas.Events;
import com.albenex.pss.discovery.bas.adto.DcHashSetAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateFeedRequestAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateFeedResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateFieldTripAdto;
import com.albenex.pss.discovery.external_agent.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentType;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;
import com.albenex.pss.discovery.external_agent.dto.FeedEventSetAdto;
import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.albenex.pss.discovery.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.discovery.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.discovery.external_agent.feed.Feed;
import com.albenex.pss.discovery.external_agent.feed.FeedCloseReason;
import com.albenex.pss.discovery.external_agent.feed.WebSocketFeed;
import com.albenex.pss.discovery.ssh.json.ClockSync;
import com.albenex.pss.discovery.ssh.json.RegisterResponse;
import com.albenex.pss.discovery.util.DateToTimestampTypeAdapter;
import com.albenex.pss.discovery.util.ExceptionUtil;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.InstantToTimestampTypeAdapter;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;
import com.albenex.pss.discovery.util.json.JsonEnumAdapterFactory;
import com.albenex.pss.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import pss.com.google.gson.Gson;
import pss.com.google.gson.GsonBuilder;
import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.api.ContentProvider;
import pss.org.eclipse.jetty.client.api.Request;
import pss.org.eclipse.jetty.client.api.Response;
import pss.org.eclipse.jetty.client.api.Result;
import pss.org.eclipse.jetty.client.util.BufferingResponseListener;
import pss.org.eclipse.jetty.client.util.StringContentProvider;
import pss.org.eclipse.jetty.http.HttpField;
import pss.org.eclipse.jetty.http.HttpFields;
import pss.org.eclipse.jetty.http.HttpMethod;
import pss.org.eclipse.jetty.util.BufferUtil;

/*
 * This class has all of the information required to connect to the remote `agent` side of the
 * dock controller.  It performs a polling loop,
 * calling the ExternalAgentLogic interface as messages are received.
 */
public class ExternalAgentPollingClient
{
	/**
	 * Query parameter names that formBasQueryParams adds to every BAS request URL built in this
	 * class.
	 */
	public static final String DC_VERSION_PARAM = "dcVersion";
	public static final String DC_MIN_RTA_VERSION_PARAM = "dcMinRtaVersion";
	public static final String API_VERSION_PARAM = "apiVersion";
	
	private final Log LOG;
	
	private final static String APPLICATION_JSON = "application/json";
	private final static String APPLICATION_OCTECT_STREAM = "application/octet-stream";

	/**
	 * Paths are appended directly to the base url, so each one starts with a slash.
	 */
	private final static String AGENT_AUTH_URL = "/api/account/auth";
	private final static String FEED_URL = "/api/feeds";
	private final static String FEED_WS_URL = "/api-ws-feeds";
	private final static String RESOURCE_URL = "/api/external";
	private final static String REGISTER_URL = RESOURCE_URL+"/register";
	private final static String SUBSCRIBE_URL = RESOURCE_URL+"/subscribe";
	private final static String STATUS_URL = RESOURCE_URL+"/status";
	private final static String KEYS_URL = RESOURCE_URL+"/keys";
	private final static String DEFAULT_KEY_URL = RESOURCE_URL+"/keys/default";
	private final static String FIELD_TRIP_URL = RESOURCE_URL+"/fieldtrip";
	private final static String TIME_ZONE_URL = RESOURCE_URL+"/timezone";
	private final static String RFID_URL = RESOURCE_URL + "/touchAssignScan";

	private final static String FIRMWARE_URL = RESOURCE_URL+"/firmware";
	private final static String BAS_URL = "/api/bas";
	private final static String BAS_STATE_URL = RESOURCE_URL + "/dcBasStatus";

	private final static String CLOCK_SYNC_URL = "/api/time/sync";

	private final static String BLACK_HOLE_URL = "/api-upload/blackhole";
	
	/**
	 * Builds the long-poll path for one event; for example feedId "f1" and eventId 7 give
	 * "/api-feeds/f1/events/7".
	 */
	private final static String FEED_EVENT_URL(String feedId,int eventId)
	{
		return "/api-feeds/" + feedId + "/events/" + eventId;
	}

	/**
	 * Upper bound of the backoff delay, which grows by one second per backoff. It is also the
	 * delay after a successful login before resetBackoffTimer clears the backoff count.
	 */
	public final static int MAX_BACKOFF_TIME_SECONDS = 10;

	public final static int MAX_CONNECT_TIME_SECONDS = 120;

	private final static int DEFAULT_REQUEST_TIMEOUT_SECS = 20;

	/**
	 * Timeout for a single feed long-poll; getCommands kicks the watchdog for this plus 60 seconds
	 * so a full poll cannot trip it.
	 */
	public final static int LONG_POLL_REQUEST_TIMEOUT_SECS = 80;

	/**
	 * Whole-request timeout for bulk uploads; stalls are caught separately by the content
	 * inactivity timeout set up in upload.
	 */
	public final static int VIDEO_UPLOAD_TIMEOUT_SECS = 6 * 60 * 60;	// 6 hours
	private final static int IMG_DOWNLOAD_TIMEOUT_SECS = 6 * 60 * 60;	// 6 hours

	// Number of bytes to upload in speed test
	private final static long SPEED_TEST_SIZE = 50 * 1024 * 1024;	// 50MB
	// Timeout for speed test
	private final static long SPEED_TEST_TIMEOUT_SECS = 90;

	/**
	 * Session state machine; every transition happens while holding the client's monitor.
	 */
	private enum SessionState
	{
		IDLE,								// No requests in process.
		TEST,								// Running speed test.
		SETUP,								// In the process of logging in, registering, etc.
		CONNECTED,							// Connected to server.
		AWAITING_REQUEST_COMPLETION,		// Aborted all outstanding requests - waiting for them all to complete.
		BACKOFF,							// Waiting before retrying.
		UNAUTHORISED						// Received 401
	}

	private ExternalAgentLogic logic;			// Callback interface

	private ScheduledExecutorService executor;
	private Watchdog watchdog;

	private Gson gson;
	private HttpClient client;					// Http client used for normal requests
	private HttpClient bulkHttpClient;			// Http client used for bulk download/upload
	private String url;							// Base URL of the agent

	/**
	 * Reset to 1 when an HTTP feed is created, then replaced by the server's nextId after every
	 * successful poll.
	 */
	private int nextId;							// ID of the next feed event to fetch
	private Feed feed;							// Feed for receiving notifications
	private String feedId;						// Feed ID returned by server
	private int subscriptionId;					// Subscription ID returned by server

	private SessionState sessionState = SessionState.IDLE;
	private boolean loggedIn = false;
	private boolean loginAttempted = false;		// Whether we have tried to login
	private boolean wantConnection = false;		// Should the client attempt to connect?

	/**
	 * Set by fatalErrorOccurred when a backoff is due, and kept while aborted requests drain so
	 * the final drain pass still backs off.
	 */
	private boolean needBackoff = false;
	/**
	 * Current backoff delay in seconds, from 0 up to MAX_BACKOFF_TIME_SECONDS; resetBackoffTimer
	 * sets it back to 0.
	 */
	private int backoffTimeS;
	/**
	 * System.nanoTime() of the latest fatal error; 0 means no failure has been recorded, which
	 * hasRecentlyFailed relies on.
	 */
	private long lastFailure;
	private ScheduledFuture<?> resetBackoffTimerTask;

	private ScheduledFuture<?> connectTimerTask;
	/**
	 * Set by connectTimeout when the connect time limit runs out; the backoff timer checks it
	 * before retrying.
	 */
	private boolean connectTimeoutExpired;

	/**
	 * Every request made through setupRequest is added here and removed when it completes, so
	 * fatalErrorOccurred can abort them all and know when the last one has finished.
	 */
	private final HashSet<Request> activeRequests = new HashSet<>();

	private final boolean registeredAgent;
	private ScheduledFuture<?> basStateUpdateTask;

	/**
	 * Fixed at construction: true selects the WebSocket feed, false the HTTP long-poll feed.
	 */
	private final boolean useWsFeed;

	public ExternalAgentPollingClient(ExternalAgentLogic logic,
			HttpClient client,
			HttpClient bulkHttpClient,
			ScheduledExecutorService executor,
			Watchdog watchdog,
			String id,
			String url,
			boolean registerAgent,
			AgentConfiguration.AgentFeedStrategy agentFeedStrategy)
	{
		// Log lines carry the id in brackets as a prefix, or no prefix when id is null.
		this.LOG = Log.makeLog(id == null ? null : "["+id+"]");

		LOG.info("Connecting to URL %s", url);
		this.logic = logic;
		this.client = client;
		this.bulkHttpClient = bulkHttpClient;
		this.executor = executor;
		this.watchdog = watchdog;
		this.url = url;
		this.registeredAgent = registerAgent;
		this.useWsFeed = agentFeedStrategy == AgentConfiguration.AgentFeedStrategy.WEB_SOCKET;
		this.gson = createGson();
	}

	/**
	 * The adapters make enums, Date, Instant and ClockSync use the wire formats the server
	 * exchanges; the one instance is shared by all requests.
	 */
	public Gson createGson()
	{
		return new GsonBuilder()
				.registerTypeAdapterFactory(new JsonEnumAdapterFactory())
				.registerTypeAdapter(Date.class, new DateToTimestampTypeAdapter())
				.registerTypeAdapter(Instant.class, new InstantToTimestampTypeAdapter())
				.registerTypeAdapter(ClockSync.class, new ClockSync.ClientAdapter())
				.create();
	}

	public boolean isConnected() {return sessionState == SessionState.CONNECTED;}

	public synchronized boolean isLoggedIn() { return loggedIn; }
	
	// Called to test the upload speed to the server
	public synchronized void speedTest()
	{
		// The test only starts from IDLE, because TEST must be the state when the response is
		// checked; calls in any other state do nothing.
		switch (sessionState)
		{
		case IDLE:
			sessionState = SessionState.TEST;
			LOG.info("Speed test starting...");
			final long startNanos = System.nanoTime();
			// PUTs SPEED_TEST_SIZE zero bytes to a discard endpoint and times the whole exchange.
			newRequest(BLACK_HOLE_URL)
				.method(HttpMethod.PUT.asString())
				.content(new ZeroesContentProvider(SPEED_TEST_SIZE), APPLICATION_OCTECT_STREAM)
				.timeout(SPEED_TEST_TIMEOUT_SECS, TimeUnit.SECONDS)
				.send(agentOnComplete(new Response.CompleteListener() {
					public void onComplete(Result result)
					{
						long elapsedNanos = System.nanoTime() - startNanos;
						// Guards the division below against a zero interval.
						if (elapsedNanos == 0)
							elapsedNanos = 1;
						synchronized (ExternalAgentPollingClient.this)
						{
							// On an HTTP failure checkResponse has already moved the state out of
							// TEST through fatalErrorOccurred; a false return with the state still
							// TEST means the upload worked but no connection is wanted.
							if (checkResponseSuccess("speed test", result, SessionState.TEST))
							{
								// Bits per second: 52,428,800 bytes is 419,430,400 bits, and over
								// 10 seconds (1e10 ns) that gives 41,943,040 bits/S. The product
								// before the division is about 4.2e17, well inside a long.
								long rate = (SPEED_TEST_SIZE * 8 * 1000000000) / elapsedNanos;
								LOG.info("Speed test succeeded: %s bits/S", rate);
								sessionState = SessionState.IDLE;
								if (wantConnection)
									login();
							}
							else if (sessionState == SessionState.TEST)
								sessionState = SessionState.IDLE;	// succeeded while no connection was wanted
						}
					}
				}));
		}
	}
	
	// Content provider for arbitrary amount of zeroes.
	private static class ZeroesContentProvider implements ContentProvider
	{
		/**
		 * Supplies a fixed number of zero bytes without holding them in memory; getLength lets
		 * Jetty send a known Content-Length.
		 */
		private long length;
		public ZeroesContentProvider(long length)
		{
			this.length = length;
		}
		@Override
		public long getLength()
		{
			return length;
		}

		@Override
		public Iterator<ByteBuffer> iterator()
		{
			return new Iterator<ByteBuffer>()
			{
				// One 64 KiB zeroed buffer is reused for every chunk; 50 MiB is exactly 800 full
				// chunks.
				private static final int CHUNK_SIZE = 64 * 1024;
				private long remaining = length;
				private ByteBuffer chunk = ByteBuffer.allocate(CHUNK_SIZE);

				public boolean hasNext() { return remaining > 0; }

				public ByteBuffer next()
				{
					// The last chunk is cut to the bytes that remain, so exactly length bytes are
					// produced.
					int n = (remaining > CHUNK_SIZE ? CHUNK_SIZE : (int) remaining);
					chunk.rewind();
					chunk.limit(n);
					remaining -= n;
					return chunk;
				}

				public void remove() {}
			};
		}
	}

	/**
	 * Runs on the executor when the connect time limit is reached. It only records the expiry,
	 * which the backoff timer consults before its next retry.
	 */
	private Runnable connectTimeout = new Runnable()
	{
		public void run()
		{
			LOG.info("Connect timeout");
			synchronized (ExternalAgentPollingClient.this)
			{
				connectTimeoutExpired = true;
				connectTimerTask = null;
			}
		}
	};

	// Used to initiate connection to agent without resetting the state machine.
	public synchronized void login() {login(false);}

	// Used to initiate a connection to the agent.
	// 'resetState': True for an explicit connection request by the user.  In this case, we reset the state machine, regardless of whether it
	// is currently stuck doing something.  False for a backoff request from the state machine or a request to login after there was a
	// connection failure.
	public synchronized void login(boolean resetState)
	{
		// An explicit reset drops whatever step was in progress so that the IDLE branch below
		// starts a new login.
		if (resetState)
			sessionState = SessionState.IDLE;
		// wantConnection makes fatalErrorOccurred and the backoff timer call login again each time
		// the state falls back to IDLE.
		wantConnection = true;
		loggedIn = false;
		// Only a registered agent has a connect time limit, and a timer already running is not
		// restarted, so repeated logins share one deadline.
		if (connectTimerTask == null && registeredAgent)
		{
			// Limit the time allowed to connect.
			connectTimeoutExpired = false;
			int timeout = logic.getMaxConnectTimeSecs();
			LOG.info("Setting time out to %s seconds", timeout);
			connectTimerTask = executor.schedule(connectTimeout, timeout, TimeUnit.SECONDS);
		}
		// Outside IDLE nothing is sent here; a session in SETUP, CONNECTED or backoff either
		// completes on its own or returns to IDLE and logs in through wantConnection.
		switch (sessionState)
		{
		case IDLE:
			sessionState = SessionState.SETUP;
			LOG.trace("send login");
			// Previous cookies/auth are removed as the remote device may have changed
			client.getCookieStore().removeAll();
			client.getAuthenticationStore().clearAuthenticationResults();
			// Keeps the watchdog fed for the length of a long poll while the login request runs.
			if (registeredAgent)
				watchdog.kickPeriodically("agent-login", LONG_POLL_REQUEST_TIMEOUT_SECS);
			newRequest(AGENT_AUTH_URL)
				.method(HttpMethod.POST.asString())
				.send(agentOnComplete(this::handleLoginComplete));
				break;
		default:
			break;
		}
	}

	/**
	 * Scheduled after each successful login and cancelled by fatalErrorOccurred, so the backoff
	 * only drops to zero after MAX_BACKOFF_TIME_SECONDS without a failure.
	 */
	private Runnable resetBackoffTimer = () -> {
		synchronized (ExternalAgentPollingClient.this)
		{
			backoffTimeS = 0;
		}
	};

	/**
	 * Completion handler for the auth POST. It records that a login was tried and calls
	 * logic.connectionFailed outside the lock after a failure.
	 */
	private void handleLoginComplete(Result result)
	{
		boolean connectionFailed = false;
		synchronized (ExternalAgentPollingClient.this)
		{
			if (checkResponseSuccess("login", result, SessionState.SETUP))
			{
				handleSuccessfulLogin();
			}
			else
			{
				connectionFailed = true;
				if (shouldLogConnectionErrors())
					LOG.info("Failed to connect to URL %s, %s", url, result.getResponse().getStatus());
				// After a 401, a non-registered agent enters UNAUTHORISED, where login() without a
				// reset does nothing, so automatic retries stop until login(true).
				if (result.getResponse().getStatus() == 401)
				{   // a non-registered agent stops retrying once it has been refused
					if (!registeredAgent)
						sessionState = SessionState.UNAUTHORISED;
				}
			}
			loginAttempted = true;
		}
		if (connectionFailed)
			logic.connectionFailed();
	}

	/**
	 * Runs under the lock from handleLoginComplete. It cancels the connect time limit and moves on
	 * to registration, or straight to CONNECTED for a non-registered agent.
	 */
	private void handleSuccessfulLogin()
	{
		// If we've successfully processed a request without failure in long enough, then reset the
		// backoff timeout.
		LOG.info("Connected to URL %s", url);
		loggedIn = true;
		resetBackoffTimerTask = executor.schedule(resetBackoffTimer, MAX_BACKOFF_TIME_SECONDS, TimeUnit.SECONDS);
		if (connectTimerTask != null)
		{
			connectTimerTask.cancel(false);
			connectTimerTask = null;
		}
		connectTimeoutExpired = false;
		// A registered agent has to register before it is connected.
		if (registeredAgent)
			register();
		else
			sessionState = SessionState.CONNECTED;
	}

	// Called to send the current status up to the server.
	public synchronized void postStatus(ExternalAgentStatusAdto agentStatus)
	{
		// Status is only sent on a fully set up session; in other states the call is dropped
		// rather than queued.
		if (sessionState != SessionState.CONNECTED)
		{
			LOG.trace("Tried to postStatus while sessionState = %s", sessionState);
			return;
		}
		String json = gson.toJson(agentStatus);
		LOG.trace("Post status: " + json);
		newRequest(STATUS_URL)
			.method(HttpMethod.POST.asString())
			.content(new StringContentProvider(json), APPLICATION_JSON)
			.send(agentOnComplete(new Response.CompleteListener()
			{
				@Override
				public void onComplete(Result result)
				{
					synchronized (ExternalAgentPollingClient.this)
					{
						if (checkResponseSuccess("posting status", result, SessionState.CONNECTED))
						{
							LOG.trace("Post status succeeded");
							logic.statusReceived();
						}
					}
				}
			}));
	}

	// Asks the server for any pending commands on the feed.
	public void getCommands()
	{
		// With the WebSocket feed, events come through the subscription callback added in
		// subscribe, so there is nothing to poll.
		if (this.useWsFeed)
		{
			return;
		}

		LOG.trace("get commands %s", nextId);
		if (registeredAgent)
			watchdog.kickPeriodically("agent-feed-get", LONG_POLL_REQUEST_TIMEOUT_SECS + 60);
		// Each successful poll calls getCommands again from inside its handler, so one poll is
		// outstanding at a time. A failed poll ends the chain through fatalErrorOccurred.
		newRequest(FEED_EVENT_URL(feedId, nextId))
			.method(HttpMethod.GET.asString())
			.timeout(LONG_POLL_REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS)
			.send(agentOnComplete(new BufferingResponseListener()
			{
				public void onComplete(Result result)
				{
					FeedEventAdto adto = null;
					synchronized (ExternalAgentPollingClient.this)
					{
						if (checkResponseSuccess(String.format("getting commands [feed %s, event %s]", feedId, nextId),
								result, SessionState.CONNECTED))
						{
							String content = getContentAsString();
							LOG.trace("Got feed event %s: %s", nextId, content);
							FeedEventSetAdto sadto = gson.fromJson(content, FeedEventSetAdto.class);
							// This is tricky: we need to lock the update of nextId with the request for
							// the next command to ensure the commands are retrieved in order.
							nextId = sadto.nextId;
							// The event set is keyed by subscription id; if it holds nothing for
							// this subscription adto stays null and the logic is not called.
							adto = sadto.data.get(subscriptionId);
							// Kick off the next getCommmands while holding the lock
							getCommands();
						}
					}
					// Process the commands outside the lock
					if (adto != null)
						logic.commandsReceived(adto);
				}
			}));
	}

	// Starts up an asynchronous upload of the given content to the given URL.
	// 'id' is the command id to use when telling the logic layer that the upload completed
	// 'content' is the content to upload
	// 'uploadRelativeUrl' comprises the path to attach to the base URL to form the upload URL.
	public void upload(final int id, final String did, final CancellableContentProvider content,
			String uploadRelativeUrl) throws IOException
	{
		URI uploadUri;
		try
		{
			uploadUri = (new URI(url)).resolve(uploadRelativeUrl);
		}
		catch (URISyntaxException e)
		{
			throw new IOException("Invalid Upload URL " + uploadRelativeUrl + ": " + e.getMessage());
		}
		// Uses the bulk client with the long upload timeout; it still goes through setupRequest,
		// so a session failure aborts the upload too.
		Request r = newBulkRequest(uploadUri)
				.timeout(VIDEO_UPLOAD_TIMEOUT_SECS, TimeUnit.SECONDS)
				.method(HttpMethod.PUT.toString())
				.content(content)
				.onRequestFailure(new Request.FailureListener()
				{
					@Override
					public void onFailure(Request request, Throwable failure)
					{
						// The failure is logged and the content provider cancelled on the
						// executor, under a thread named after the did. An EOF is logged as a
						// warning only.
						executor.execute(new ThreadUtil.NamedRunnable(new Runnable()
						{
							public void run()
							{
								if (failure instanceof EOFException)
									LOG.warn("upload terminated prematurely: %s", failure);
								else
									LOG.error(failure, "upload request failed");
								content.cancel();
							}
						}, "file-put-" + did, true));
					}
				});
		// Adds an inactivity timeout for the upload's content, separate from the six-hour overall
		// timeout.
		HttpUtil.setupContentInactivityTimeout(executor, r, "File upload", true, false);
		r
		.send(agentOnComplete(did, new Response.CompleteListener()
		{
			public void onComplete(Result result)
			{
				synchronized (ExternalAgentPollingClient.this)
				{
					LOG.info("file-put complete: status=%s", result.getResponse().getStatus());
					// checkResponseValid fails the session only on 401, so other statuses still
					// reach commandComplete. The success flag there comes from the content
					// provider's failed state, not from the HTTP status.
					if (checkResponseValid("uploading file", result, SessionState.CONNECTED))
					{
						logic.commandComplete(id, !content.isFailed());
					}
				}
			}
		}));
	}

	/**
	 * Builds the registration body from the dock controller's hardware, firmware and
	 * configuration. Without a dock controller it registers as a test agent with a fixed
	 * five-capability list.
	 */
	private void register()
	{
		ExternalAgentAdto info = new ExternalAgentAdto();
		info.agentId = logic.getAgentId();
		IntelligentChargerBase dockController = logic.getDockController();
		if (dockController != null)
		{
			PssHardwareAdto hardware = new PssHardwareAdto();
			hardware.did = dockController.getDid();
			hardware.serial = dockController.getSerialNumber();
			hardware.macAddress = dockController.getMacAddress();
			hardware.hardwareRevision = dockController.getHardwareRevision();
			hardware.maxUploadSpeed_bps = dockController.getMaxUpload_bps();
			PssFirmwareAdto firmware = new PssFirmwareAdto();
			firmware.svnUrlTail = dockController.getSvnUrlTail();
			firmware.imgUuid = dockController.getImgUuid();
			firmware.upgradeExtraHwRevs = dockController.getUpgradeExtraHwRevs();
			info.agentType = ExternalAgentType.dock_controller;
			info.agentCapabilities = getAgentCapabilitiesArray();
			info.hardware = hardware;
			info.firmware = firmware;
			info.dockControllerConfiguration = dockController.getConfig();
		}
		else
		{
			info.agentType = ExternalAgentType.test;
			info.agentCapabilities = new ExternalAgentCapability[] {
					ExternalAgentCapability.upload_file,
					ExternalAgentCapability.delete_file,
					ExternalAgentCapability.upload_idle,
					ExternalAgentCapability.assign,
					ExternalAgentCapability.upload_absolute_url,
			};
		}
		LOG.trace("register");
		if (registeredAgent)
			watchdog.kickPeriodically("agent-register", LONG_POLL_REQUEST_TIMEOUT_SECS);
		newRequest(REGISTER_URL)
			.content(new StringContentProvider(gson.toJson(info)), APPLICATION_JSON)
			.method(HttpMethod.POST.asString())
			.send(agentOnComplete(getNewResponseListener()));
	}

	/**
	 * Starts from a mutable copy of the fixed thirteen capabilities because List.of is immutable,
	 * and appends bas_dc only when supportsRta is true.
	 */
	private ExternalAgentCapability[] getAgentCapabilitiesArray()
	{
		List<ExternalAgentCapability> ecs = new LinkedList<>(List.of(
				ExternalAgentCapability.upload_file,
				ExternalAgentCapability.delete_file,
				ExternalAgentCapability.upload_idle,
				ExternalAgentCapability.assign,
				ExternalAgentCapability.rfid,
				ExternalAgentCapability.firmware_upgrade,
				ExternalAgentCapability.restart,
				ExternalAgentCapability.upload_logs,
				ExternalAgentCapability.rate_limit,
				ExternalAgentCapability.configure_dc,
				ExternalAgentCapability.upload_absolute_url,
				ExternalAgentCapability.set_rfid_config,
				ExternalAgentCapability.dc_settings));

		// Only advertise RTA support where the dock controller supports it.
		if (IntelligentChargerBaseImpl.supportsRta())
		{
			ecs.add(ExternalAgentCapability.bas_dc);
		}

		return ecs.toArray(new ExternalAgentCapability[ecs.size()]);
	}

	/**
	 * Handles the register response: it tells the logic whether the server's interface version
	 * supports RTA, then continues the setup chain with createFeed.
	 */
	private BufferingResponseListener getNewResponseListener()
	{
		return new BufferingResponseListener()
		{
			public void onComplete(Result result)
			{
				synchronized (ExternalAgentPollingClient.this)
				{
					if (checkResponseSuccess("registering agent", result, SessionState.SETUP))
					{
						RegisterResponse registerResponse = gson.fromJson(getContentAsString(), RegisterResponse.class);

						if (registerResponse.getInterfaceVersion().isRtaSupported())
						{
							LOG.info("RTA is supported by the server");
							logic.setBasSupported(true);	
						}
						else
						{
							LOG.info("RTA is not supported by the server");
							logic.setBasSupported(false);	
						}
						createFeed();
					}
				}
			}
		};
	}

	/**
	 * Third setup step. WebSocket mode builds a feed whose id callback stores feedId and
	 * subscribes, and whose close callback ends the session with a backoff-eligible fatal error.
	 * HTTP mode POSTs feedInfo and subscribes once the server returns the feed id.
	 */
	private void createFeed()
	{
		LOG.trace("create feed");
		CreateFeedRequestAdto feedInfo = new CreateFeedRequestAdto();
		feedInfo.minEventTimeMs = 1;

		if (this.registeredAgent)
			watchdog.kickPeriodically("agent-create-feed", LONG_POLL_REQUEST_TIMEOUT_SECS);

		if (this.useWsFeed)
		{
			this.feed = new WebSocketFeed(this.executor, this.client, this.gson, registeredAgent ? this.watchdog : null,
					id -> {
						this.feedId = id;
						this.subscribe();
					},
					(FeedCloseReason s) -> {
						this.fatalErrorOccurred(true);
					});

			this.feed.setup(this.url + FEED_WS_URL);
		}
		else
		{

			newRequest(FEED_URL)
					.content(new StringContentProvider(gson.toJson(feedInfo)), APPLICATION_JSON)
					.method(HttpMethod.POST.asString())
					.send(agentOnComplete(new BufferingResponseListener()
					{
						public void onComplete(Result result)
						{
							synchronized (ExternalAgentPollingClient.this)
							{
								if (checkResponseSuccess("creating feed", result, SessionState.SETUP))
								{
									// A new HTTP feed starts polling from event 1.
									nextId = 1;
									String content = getContentAsString();
									CreateFeedResponseAdto adto = gson.fromJson(content, CreateFeedResponseAdto.class);
									feedId = adto.feedId;
									subscribe();
								}
							}
						}
					}));
		}
	}

	public static class SubscriptionAdto
	{
		String agentId;
		String feedId;
	}

	public interface RequestKeyCallback
	{
		void onKeyRetrieved(KeyAdto key);
	}

	public interface CreateFieldTripCallback
	{
		void onFieldTripCreated(CreateFieldTripAdto fieldTrip);
	}

	/**
	 * Last setup step. The server returns a subscription id used to pick this agent's events from
	 * each feed event set; success sets CONNECTED and calls logic.connected.
	 */
	private void subscribe()
	{
		final SubscriptionAdto subscription = new SubscriptionAdto();
		subscription.agentId = logic.getAgentId();
		subscription.feedId = feedId;
		LOG.trace("subscribe");
		if (registeredAgent)
			watchdog.kickPeriodically("agent-subscribe", LONG_POLL_REQUEST_TIMEOUT_SECS);
		newRequest(SUBSCRIBE_URL)
			.method(HttpMethod.POST.asString())
			.content(new StringContentProvider(gson.toJson(subscription)), APPLICATION_JSON)
			.send(agentOnComplete(new BufferingResponseListener()
			{
				public void onComplete(Result result)
				{
					synchronized (ExternalAgentPollingClient.this)
					{
						if (checkResponseSuccess("subscribing to feed", result, SessionState.SETUP))
						{
							String content = getContentAsString();
							CreateSubscriptionResponseAdto adto = gson.fromJson(content, CreateSubscriptionResponseAdto.class);
							subscriptionId = adto.subscriptionId;
							// feed is only assigned in WebSocket mode, where pushed events go
							// straight to logic.commandsReceived; HTTP mode relies on getCommands
							// instead.
							if (feed != null)
							{
								feed.addSubscription(subscriptionId, (FeedEventAdto commands) -> {
									logic.commandsReceived(commands);
								});
							}
							sessionState = SessionState.CONNECTED;
							logic.connected();
						}
					}
				}
			}));
	}

	/**
	 * All normal requests go through setupRequest, which applies the default timeout and tracks
	 * the request in activeRequests.
	 */
	private synchronized Request newRequest(String path)
	{
		return setupRequest(this.client.newRequest(url + path));
	}

	/**
	 * requestTimeout is in seconds; null falls back to DEFAULT_REQUEST_TIMEOUT_SECS.
	 */
	private synchronized Request newRequest(String path, Long requestTimeout)
	{
		return setupRequest(this.client.newRequest(url + path), requestTimeout);
	}

	private synchronized Request newBulkRequest(URI uri)
	{
		return setupRequest(this.bulkHttpClient.newRequest(uri));
	}

	/**
	 * These wrappers run the listener under a thread named "agent", or "agent-" plus the did,
	 * using ThreadUtil's named listener types.
	 */
	private Response.CompleteListener agentOnComplete(Response.CompleteListener l)
	{
		return new ThreadUtil.NamedResponseCompleteListener(l, "agent", true);
	}

	private Response.CompleteListener agentOnComplete(String did, Response.CompleteListener l)
	{
		return new ThreadUtil.NamedResponseCompleteListener(l, "agent-"+did, true);
	}

	private Response.Listener agentOnComplete(Response.Listener.Adapter l)
	{
		return new ThreadUtil.NamedResponseAdapter(l, "agent", true);
	}

	private Response.Listener agentOnComplete(String did, Response.Listener.Adapter l)
	{
		return new ThreadUtil.NamedResponseAdapter(l, "agent-"+did, true);
	}

	private Request setupRequest(final Request req)
	{
		return setupRequest(req, null);
	}

	/**
	 * Sets the timeout and registers the request, adding a completion listener that removes it
	 * again. When the last request aborted by fatalErrorOccurred completes, the state goes to IDLE
	 * and fatalErrorOccurred(false) runs again. That second pass sees the needBackoff flag left by
	 * the first and either schedules the backoff or logs in at once.
	 */
	private Request setupRequest(final Request req, Long requestTimeout)
	{
		req.timeout(requestTimeout != null ? requestTimeout : DEFAULT_REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS);
		activeRequests.add(req);
		req.onComplete(agentOnComplete(result -> {
			synchronized (ExternalAgentPollingClient.this)
			{
				activeRequests.remove(req);
				if (sessionState == SessionState.AWAITING_REQUEST_COMPLETION && activeRequests.size() == 0)
				{   // all requests have been aborted and completed
					sessionState = SessionState.IDLE;
					fatalErrorOccurred(false);
				}
			}
		}));
		return req;
	}


	// A simple check to see if a request completed successfully with a 200 or 204 status
	private boolean isResponseSuccessful(Result result)
	{
		// Success needs both a completed exchange and status 200 or 204; any other 2xx counts as a
		// failure for checkResponseSuccess callers.
		int status = result.getResponse().getStatus();
		return ((result.isSucceeded() && (status == 200 || status == 204)));
	}

	// Check a response and apply minimum level of checks and changes to state to react appropriately.
	// Returns true if the callback needs to proceed with any further checks.
	private boolean checkResponseSuccess(String operation, Result result, SessionState expectedState)
	{
		return checkResponse(operation, result, expectedState, true);
	}

	// Check a response and apply minimum level of checks and changes to state to react appropriately.
	// Returns true if the callback needs to proceed with any further checks.
	private boolean checkResponseValid(String operation, Result result, SessionState expectedState)
	{
		return checkResponse(operation, result, expectedState, false);
	}

	// Check a response and apply minimum level of checks and changes to state to react appropriately.
	// Returns true if the callback needs to proceed with any further checks.
	private boolean checkResponse(String operation, Result result, SessionState expectedState, boolean failIfNotSuccessful)
	{
		// A response that arrives after the state has moved on belongs to an earlier attempt and
		// is dropped without error handling.
		if (sessionState != expectedState)
		{   // session has already failed, so no error handling to perform.
			LOG.trace("Ignored %s response while in state %s", operation, sessionState);
			return false;
		}

		int status = result.getResponse().getStatus();
		// A 401 fails the session even for checkResponseValid callers. For example requestKey with
		// a 404 still runs its callback with a null key, but a 401 ends the session.
		if (status == 401)
		{
			loggedIn = false;
			failIfNotSuccessful = true;
			// Treat as a failure: outstanding requests are aborted and the cookies are cleared at the next login().
		}
		if (failIfNotSuccessful && !isResponseSuccessful(result))
		{
			String msg = "Error during " + operation;
			Throwable e = result.getFailure();
			if (e == null)
				msg += ": " + status;
			if (shouldLogConnectionErrors())
			{   // log in full for debugging purposes
				ExceptionUtil.log(LOG, msg, e);
				logResultFailedDetail(result);
			}
			// Always asks for a backoff-eligible failure; fatalErrorOccurred applies it only when
			// not logged in or when failures repeat.
			fatalErrorOccurred(true);
			return false;
		}

		// Check if the client still wants a connection before handing the response on.
		// This does not apply to responses that are not successful as they would have caused fatalErrorOccured and so not reached this point.
		if (!wantConnection) return false;

		return true;
	}

	/**
	 * Logs request and response lines and headers for a failed exchange. Any Throwable is caught
	 * so the diagnostics cannot break the failure path that called them.
	 */
	private void logResultFailedDetail(Result result)
	{
		try
		{
			LOG.info("Diagnostic for request with failure");
			Request request = result.getRequest();
			LOG.info("Request: %s", request);
			HttpFields requestHeaders = request.getHeaders();
			for(HttpField header:requestHeaders)
			{
				LOG.info("Request header %s: %s", header.getHeader(), loggableValue(header));
			}
			Response response = result.getResponse();
			LOG.info("Response: %s", response);
			HttpFields responseHeaders = response.getHeaders();
			for(HttpField header:responseHeaders)
			{
				LOG.info("Response header %s: %s", header.getHeader(), loggableValue(header));
			}
		}
		catch(Throwable t)
		{
			LOG.error(t, "Error while logging response detail");
		}
	}

	// Credentials and session cookies are not written to the log
	private static String loggableValue(HttpField header)
	{
		String name = header.getName();
		if (name != null && (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Proxy-Authorization")
				|| name.equalsIgnoreCase("Cookie") || name.equalsIgnoreCase("Set-Cookie")))
			return "<redacted>";
		return header.getValue();
	}

	/**
	 * The window is max(1, backoffTimeS) + 1 seconds: 2 s with no backoff, 6 s when backoffTimeS
	 * is 5. A failure inside it counts as repeated.
	 */
	private boolean hasRecentlyFailed()
	{
		long now = System.nanoTime();
		long recently = TimeUnit.NANOSECONDS.convert(Math.max(1, backoffTimeS) + 1, TimeUnit.SECONDS);
		return lastFailure > 0 && (now - lastFailure) <= recently;
	}

	/**
	 * Central failure handler, called with the monitor held. It tells the logic the session
	 * dropped, then aborts all tracked requests, starts a backoff, or logs in again at once.
	 */
	private synchronized void fatalErrorOccurred(boolean needBackoffIfNotLoggedIn)
	{
		if (resetBackoffTimerTask != null)
		{
			resetBackoffTimerTask.cancel(true);
			resetBackoffTimerTask = null;
		}
		// && binds tighter than ||: back off when asked to and not logged in, or whenever the
		// previous failure was recent.
		if (needBackoffIfNotLoggedIn && !loggedIn || hasRecentlyFailed())
			needBackoff = true;
		// The new failure time is recorded only after hasRecentlyFailed has compared against the
		// previous one.
		lastFailure = System.nanoTime();
		loggedIn = false;
		logic.disconnected();
		if (activeRequests.size() > 0)
		{
			LOG.trace("Terminating %s requests", activeRequests.size());
			sessionState = SessionState.AWAITING_REQUEST_COMPLETION;
			// Iterates over a copy because each abort can run the completion listener that removes
			// the request from the set under this same reentrant lock.
			for (Request req : new ArrayList<>(activeRequests))
				req.abort(new IOException("An error has occurred - cancelling all requests"));
		}
		else if (needBackoff)
		{
			// The delay grows by one second per backoff: 1, 2, 3 and so on up to 10 seconds.
			if (backoffTimeS < MAX_BACKOFF_TIME_SECONDS)
				backoffTimeS++;
			LOG.trace("Starting backoff timer: %sS", backoffTimeS);
			sessionState = SessionState.BACKOFF;
			needBackoff = false;
			// Extend the timeout of the watchdog by the backoff time (plus 60 seconds for any overhead in processing).
			if (registeredAgent)
				watchdog.kickPeriodically("agent-backoff", backoffTimeS + 60);
			executor.schedule(new ThreadUtil.NamedRunnable(new Runnable()
			{
				public void run()
				{
					synchronized (ExternalAgentPollingClient.this)
					{
						// Acts only if nothing has changed the state since the timer was set; a
						// login(true) in between makes this a no-op.
						if (sessionState == SessionState.BACKOFF)
						{
							sessionState = SessionState.IDLE;
							if (wantConnection)
							{
								// After the connect time limit has passed, retries stop if the
								// dock controller's agentConnectionTimeout returns true. The state
								// is left IDLE.
								if (connectTimeoutExpired) {
									// After a connect timeout, stop retrying if the dock controller
									// handles the timeout.
									final IntelligentChargerBase dc = logic.getDockController();
									if (dc != null && dc.agentConnectionTimeout())
										return;
								}
								login();
							}
						}
					}
				}
			}, "agent-backoff-timer", true), backoffTimeS, TimeUnit.SECONDS);
		}
		else
		{
			// No backoff is due, so the session goes straight back to IDLE and logs in again if a
			// connection is still wanted.
			sessionState = SessionState.IDLE;
			if (wantConnection)
				login();
		}
	}

	/**
	 * Looks up a key by fingerprint. The callback always runs under the lock, with a key only on
	 * status 200 and null otherwise.
	 */
	public void requestKey(String fingerprint, final RequestKeyCallback callback, String did)
	{
		LOG.trace("request key");
		newRequest(KEYS_URL+"/"+fingerprint)
			.method(HttpMethod.GET)
			.send(agentOnComplete(did, new BufferingResponseListener()
			{
				public void onComplete(Result result)
				{
					synchronized (ExternalAgentPollingClient.this)
					{
						KeyAdto key = null;
						if (checkResponseValid("requesting shareable key",
								result, SessionState.CONNECTED))
						{
							if (result.getResponse().getStatus() == 200)
								key = gson.fromJson(getContentAsString(), KeyAdto.class);
						}
						callback.onKeyRetrieved(key);
					}
				}
			}));
	}

	/**
	 * Same flow as requestKey but for the server's default key.
	 */
	public void requestDefaultKey(final RequestKeyCallback callback, String did)
	{
		LOG.trace("request default key");
		newRequest(DEFAULT_KEY_URL)
			.method(HttpMethod.GET)
			.send(agentOnComplete(did, new BufferingResponseListener()
			{
				public void onComplete(Result result)
				{
					synchronized (ExternalAgentPollingClient.this)
					{
						KeyAdto key = null;
						if (checkResponseValid("requesting default key",
								result, SessionState.CONNECTED))
						{
							if (result.getResponse().getStatus() == 200)
								key = gson.fromJson(getContentAsString(), KeyAdto.class);
						}
						callback.onKeyRetrieved(key);
					}
				}
			}));
	}

	/**
	 * Posts the did as a JSON string. The callback runs outside the lock and gets null unless the
	 * server answered 200.
	 */
	public void createFieldTrip(String did, final CreateFieldTripCallback callback)
	{
		LOG.trace("create new field trip");
		newRequest(FIELD_TRIP_URL)
			.method(HttpMethod.POST)
			.content(new StringContentProvider(gson.toJson(did)), APPLICATION_JSON)
			.send(agentOnComplete(did, new BufferingResponseListener()
			{
				public void onComplete(Result result)
				{
					CreateFieldTripAdto fieldTrip = null;
					synchronized (ExternalAgentPollingClient.this)
					{
						if (checkResponseValid("creating new field trip",
								result, SessionState.CONNECTED))
						{
							if (result.getResponse().getStatus() == 200)
								fieldTrip = gson.fromJson(getContentAsString(), CreateFieldTripAdto.class);
						}
					}
					callback.onFieldTripCreated(fieldTrip);
				}
			}));
	}

	/**
	 * Sends a ClockSync body the server fills in. Only the validity check holds the lock; on a 200
	 * the offset and round-trip time are applied to AgentServerTime outside it.
	 */
	public void syncTime()
	{
		LOG.trace("Sychronising clock");
		newRequest(CLOCK_SYNC_URL)
			.method(HttpMethod.POST)
			.content(new StringContentProvider(gson.toJson(new ClockSync())), APPLICATION_JSON)
			.send(agentOnComplete(new BufferingResponseListener()
			{
				public void onComplete(Result result)
				{
					boolean valid;
					synchronized (ExternalAgentPollingClient.this)
					{
						valid = checkResponseValid("synchronising clock", result, SessionState.CONNECTED);
					}
					// the clock is set outside the lock
					if (valid && result.getResponse().getStatus() == 200)
					{
						ClockSync s = gson.fromJson(getContentAsString(), ClockSync.class);
						long offset = s.getOffset();
						long roundTripTime = s.getRoundTripTime();
						LOG.info("Agent clock: offset("+offset+"ms), round-trip("+roundTripTime+"ms)");
						AgentServerTime.setOffset(offset, roundTripTime);
					}
					else
					{
						LOG.error("Clock sync failed");
					}
				}
			}));
	}

	/**
	 * Never passes through checkResponse, so its failures do not touch the session state. A 200
	 * body is parsed as a JSON string holding the offset.
	 */
	public void getTimeZone()
	{
		LOG.trace("get timezone");
		newRequest(TIME_ZONE_URL)
			.method(HttpMethod.GET)
			.send(agentOnComplete(new BufferingResponseListener()
			{
				public void onComplete(Result result)
				{
					if (result.getResponse().getStatus() == 200)
						AgentServerTime.setTimezoneOffset(gson.fromJson(getContentAsString(), String.class));
				}
			}));
	}

	/**
	 * Body for the touch-assign scan POST, pairing the agent id with the raw scan input.
	 */
	public class TouchAssignDataAdto
	{
		public String agentId;
		public String input;

		public TouchAssignDataAdto(String agentId, String input)
		{
			this.agentId = agentId;
			this.input = input;
		}
	}

	public static interface DownloadContentCallback
	{
		void onBytesReceived(ByteBuffer content);
	}

	/**
	 * Scans made while not logged in are logged and dropped.
	 */
	public synchronized void touchAssignScan(String input)
	{
		LOG.info("Touch assign scan [%s]", input);
		if (!loggedIn)
			return;
		newRequest(RFID_URL)
				.method(HttpMethod.POST)
				.content(
						new StringContentProvider(
								gson.toJson(new TouchAssignDataAdto(logic.getAgentId(), input))),
						APPLICATION_JSON).send(agentOnComplete(new BufferingResponseListener()
			{
				public void onComplete(Result result)
				{
					synchronized (ExternalAgentPollingClient.this)
					{
						boolean success = checkResponseSuccess("touch assign scan", result, SessionState.CONNECTED);
						if (success)
						{
							LOG.info("Touch assign scan success [%s]", input);
						}
					}
				}
			}));
	}

	public synchronized boolean wasLoginAttempted()
	{
		return loginAttempted;
	}

	/**
	 * Builds the firmware path from the ids: imageId "a", subimgId "b" and tag "c" give
	 * ".../firmware/a/b/c". A tag is ignored without a subimgId.
	 */
	public void getFirmware(int id, String imageId, String subimgId, String tag, final OutputStream os, final DownloadContentCallback onContent, final Response.CompleteListener onComplete)
	{
		StringBuilder path = new StringBuilder(imageId);
		if (subimgId != null)
		{
			path.append('/');
			path.append(subimgId);
			if (tag != null)
			{
				path.append('/');
				path.append(tag);
			}
		}
		LOG.info("%s: Fetching firmware: %s", id, path);
		Request r = newRequest(FIRMWARE_URL + "/" + path)
				.method(HttpMethod.GET)
				.timeout(IMG_DOWNLOAD_TIMEOUT_SECS, TimeUnit.SECONDS);
		HttpUtil.setupContentInactivityTimeout(executor, r, "Firmware image download", false, true);
		// Each content chunk goes first to the optional onContent callback, then is written to os.
		// An IOException aborts the response, and the caller's onComplete receives the raw result
		// without any session checks.
		r.send(agentOnComplete(new Response.Listener.Adapter()
			{
				@Override
				public void onContent(Response response, ByteBuffer content)
				{
					try
					{
						if (onContent != null)
							onContent.onBytesReceived(content);
						BufferUtil.writeTo(content, os);
					}
					catch (IOException e)
					{
						response.abort(e);
					}
				}
				@Override
				public void onComplete(Result result)
				{
					onComplete.onComplete(result);
				}
			}));
	}

	public interface RequestHashCallback
	{
		void onHashRetrieved(DcHashSetAdto hashes);
	}

	/**
	 * Asks for the BAS hash set; the only query parameters are the version ones added by
	 * formBasQueryParams.
	 */
	public void requestHashes(final RequestHashCallback callback)
	{
		newRequest(BAS_URL + "/hashes?" + formBasQueryParams(new HashMap<String, String>()))
				.method(HttpMethod.GET)
				.send(agentOnComplete(getHashResultHandler(callback)));
	}

	/**
	 * The callback always runs once, with null on any failure. A 200 also moves a dock controller
	 * out of AuthFailed back to Configured, and a 400 marks the data incompatible. A 401 has
	 * already failed the session inside checkResponseValid, and the else-if then records
	 * AuthFailed.
	 */
	private BufferingResponseListener getHashResultHandler(final RequestHashCallback callback)
	{
		return new BufferingResponseListener()
		{
			public void onComplete(Result result)
			{
				synchronized (ExternalAgentPollingClient.this)
				{
					DcHashSetAdto hashes = null;
					if (checkResponseValid("requesting rta hash", result, SessionState.CONNECTED))
					{
						if (result.getResponse().getStatus() == 200)
						{
							hashes = gson.fromJson(getContentAsString(), DcHashSetAdto.class);

							if (logic.getDockController().getBasState() == DockControllerBasState.AuthFailed)
							{
								logic.getDockController().updateBasState(DockControllerBasState.Configured, true);
							}
						}
						else if (vmRejectedRequest(result))
						{
							LOG.warn("%s Error communicating with VM for hash sync", result.getResponse().getStatus());
							updateBasStateForUnsupportedVersion();
						}
						else
						{
							LOG.warn("Unexpected result for get %s/hashes %s", BAS_URL, result.getResponse().getStatus());
						}
					}
					else if (vmInvalidAuth(result))
					{
						LOG.warn("VM rejected request for hashes due to invalid auth");
						logic.getDockController().updateBasState(DockControllerBasState.AuthFailed, false);
					}
					callback.onHashRetrieved(hashes);
				}
			}
		};
	}

	private boolean vmRejectedRequest(Result result)
	{
		return result.getResponse().getStatus() == 400;
	}

	boolean vmInvalidAuth(Result result)
	{
		return result.getResponse().getStatus() == 401;
	}


	/**
	 * Outcome of one chunk request; status stays 0 when the failure happened without an HTTP
	 * response.
	 */
	public static class ChunkResult {
		public boolean success;
		public byte[] chunk;
		public int status;

		public static ChunkResult failedResult()
		{
			ChunkResult result = new ChunkResult();
			result.success = false;
			return result;
		}

		public static ChunkResult failedResult(int status)
		{
			ChunkResult result = new ChunkResult();
			result.success = false;
			result.status = status;
			return result;
		}

		public static ChunkResult succeededResult(byte[] chunk)
		{
			ChunkResult result = new ChunkResult();
			result.success = true;
			result.chunk = chunk;
			return result;
		}

		public boolean failed()
		{
			return !success;
		}

		public int status() {
			return status;
		}
	}

	public interface RequestChunkCallback
	{
		void onChunkRetrieved(ChunkResult chunk);
	}

	/**
	 * Fetches part of the blob named by hash. "o" and "s" carry the optional offset and size, so
	 * offset 0 and size 1024 add "o=0&s=1024" to the version parameters, in HashMap order. Without
	 * a login it fails at once with status 0.
	 */
	public void requestChunk(String hash, final RequestChunkCallback callback, Long offset, Long size)
	{
		if (!loggedIn)
		{
			callback.onChunkRetrieved(ChunkResult.failedResult());
			return;
		}

		try
		{
			Map<String, String> params = new HashMap<>();

			if (offset != null)
			{
				params.put("o", String.valueOf(offset));
			}
			if (size != null)
			{
				params.put("s", String.valueOf(size));
			}

			final String target = BAS_URL + "/data/" + hash + "?" + formBasQueryParams(params);

			newRequest(target)
					.method(HttpMethod.GET)
					.send(agentOnComplete(
							new BufferingResponseListener()
					{
						public void onComplete(Result result)
						{
							synchronized (ExternalAgentPollingClient.this)
							{
								byte[] chunk = null;
								if (checkResponseValid("requesting chunk", result, SessionState.CONNECTED))
								{
									if (result.getResponse().getStatus() == 200)
									{
										chunk = getContent();
										// The success path calls back and returns early, so the
										// failure callback below runs only for non-200 results.
										callback.onChunkRetrieved(ChunkResult.succeededResult(chunk));
										return;
									}
									else if (vmRejectedRequest(result))
									{
										LOG.warn("%s Error communicating with VM for data sync [%s]", result.getResponse().getStatus(), target);
										updateBasStateForUnsupportedVersion();
									}
									else
									{
										LOG.warn("Unexpected response for get %s - %s", target, result.getResponse().getStatus());
									}
								}
								callback.onChunkRetrieved(ChunkResult.failedResult(result.getResponse().getStatus()));
							}
						}
					}));
		}
		catch (Throwable e)
		{
			callback.onChunkRetrieved(ChunkResult.failedResult());
		}
	}

	/**
	 * Adds the version parameters to the given map and joins every entry as key=value with "&".
	 * The map is changed in place, and its entry order decides the parameter order.
	 */
	private String formBasQueryParams(Map<String, String> params)
	{
		// Add version data vs the api (DC DATA VS API)
		params.put(DC_VERSION_PARAM, Version.getRtaDcFirmareVersion().toString());
		params.put(DC_MIN_RTA_VERSION_PARAM, Version.getMinRtaVersion().toString());
		params.put(API_VERSION_PARAM, Version.getRtaApiVersion().toString());

		return params.entrySet().stream().map((e) -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
	}

	/**
	 * Deletes the local BAS data and marks the dock controller Incompatible; runs on a 400 from
	 * the hash or data endpoints.
	 */
	private void updateBasStateForUnsupportedVersion()
	{
		logic.getDockController().getBasLogic().deleteData();
		logic.getDockController().updateBasState(DockControllerBasState.Incompatible, false);
	}

	/**
	 * Blocking upload of an event batch with a 60 second timeout, reporting true only for a 2xx
	 * status. It bypasses checkResponse, so a failure here leaves the session state alone.
	 */
	public boolean uploadEvents(Events adto)
	{
		if (!loggedIn)
		{
			LOG.info("Failed to upload RTA event logs. Not logged in.");
			return false;
		}

		try
		{
			adto.setAgentId(logic.getAgentId());

			Response response =  newRequest(BAS_URL + "/eventLogs", 60L)
					.method(HttpMethod.POST)
					.content(new StringContentProvider(gson.toJson(adto), StandardCharsets.UTF_8), APPLICATION_JSON)
					.send();
			if (response.getStatus() >= 200 && response.getStatus() < 300)
			{
				LOG.info("Uploaded %s RTA events", adto.size());
				return true;
			}
			else
			{
				LOG.warn("Upload of RTA events failed with status %s",  response.getStatus());
				return false;
			}
		}
		catch (Throwable e)
		{
			LOG.info("Failed to upload RTA event logs : %s", e.getMessage());
		}
		return false;
	}

	private static class GenerateBasApiKeyAdto
	{
		public String agentId;
		public String did;
	}

	/**
	 * Requests a new BAS API key for this agent and did. A 2xx body is parsed into a configuration
	 * passed to the dock controller; errors before sending are only logged.
	 */
	public void generateApiKey()
	{
		if (!loggedIn)
			return;

		try
		{
			GenerateBasApiKeyAdto adto = new GenerateBasApiKeyAdto();
			adto.agentId = logic.getAgentId();
			adto.did = logic.getDockController().getDid();

			LOG.info("Retrieving RTA api key");
			newRequest(BAS_URL + "/generate", 60L)
					.method(HttpMethod.POST)
					.content(new StringContentProvider(gson.toJson(adto), StandardCharsets.UTF_8), APPLICATION_JSON)
					.send(agentOnComplete(new BufferingResponseListener()
					{
						public void onComplete(Result result)
						{
							synchronized (ExternalAgentPollingClient.this)
							{
								if (checkResponseSuccess("api key generation", result, SessionState.CONNECTED))
								{
									int status = result.getResponse().getStatus();
									if (status >= 200 && status <= 299)
									{
										String content = getContentAsString();
										DockControllerBasConfiguration config = gson.fromJson(content, DockControllerBasConfiguration.class);
										logic.getDockController().updateBasConfiguration(config);
									}
									else
									{
										LOG.warn("Unexpected status retrieving RTA api key : %s", status);
									}
								}
							}
						}
					}));
		}
		catch (Throwable e)
		{
			LOG.info("Failed generate RTA api key : %s", e.getMessage());
		}
	}

	public static class DcBasStatusAdto
	{
		public String agentId;
		public DockControllerBasState state;

		protected DcBasStatusAdto()
		{
		}

		public DcBasStatusAdto(String agentId, DockControllerBasState state)
		{
			this.agentId = agentId;
			this.state = state;
		}
	}

	/**
	 * Reports the BAS state with a retry: each call cancels the pending retry and schedules a new
	 * one for 30 seconds. If no 2xx has set updated by then, the same state is sent again. When
	 * not logged in, only the retry is scheduled, so the update repeats every 30 seconds until it
	 * can be sent.
	 */
	public synchronized void updateBasStatus(final DockControllerBasState state)
	{
		LOG.trace("RTA state update : %s", state);
		if (!logic.isBasSupported())
		{
			return;
		}
		if (basStateUpdateTask != null)
		{
			basStateUpdateTask.cancel(false);
		}
		final AtomicBoolean updated = new AtomicBoolean(false);

		basStateUpdateTask = executor.schedule(() ->
				{
					synchronized (ExternalAgentPollingClient.this)
					{
						basStateUpdateTask = null;
						if (!updated.get())
						{
							LOG.warn("RTA state update to %s failed. Will try again.", state);
							updateBasStatus(state);
						}
					}
				},
				30, TimeUnit.SECONDS);

		if (!loggedIn)
			return;

		newRequest(BAS_STATE_URL)
				.method(HttpMethod.POST)
				.content(
						new StringContentProvider(
								gson.toJson(new DcBasStatusAdto(logic.getAgentId(), state))),
						APPLICATION_JSON).send(agentOnComplete(new BufferingResponseListener()
		{
			public void onComplete(Result result)
			{
				synchronized (ExternalAgentPollingClient.this)
				{
					int status = result.getResponse().getStatus();
					if (status >= 200 && status <= 299)
					{
						updated.set(true);
					}
					// Run with failIfNotSuccessful false, so only a 401 can fail the session; the
					// result is not otherwise used.
					checkResponse("rta state update", result, SessionState.CONNECTED, false);
				}
			}
		}));
	}

	/**
	 * Whether connection errors are logged in full is left to the logic layer.
	 */
	boolean shouldLogConnectionErrors()
	{
		return logic.shouldClientLogConnectionErrors();
	}
}
