/*
 * Runs the dock controller on the device. init() reads identity files and derives the encryption
 * key. It then loads the stored configuration, settings, RFID and RTA files, and brings up either
 * configured mode (firewall, HTTP clients, external agent, optional RTA bootstrap or activation,
 * then login) or open mode. After that it starts periodic IPv4 and storage checks and the local
 * HTTP server. Stored JSON files exist in a legacy XOR-encoded form and a newer keygen-encrypted
 * form with a suffix; each reader prefers the keygen file and, while a legacy copy remains,
 * rewrites it encrypted and deletes the legacy copy. As agent and button listener, the class
 * counts connection timeouts in a file to choose between RTA mode, a service restart and a reboot,
 * and turns a held reset button into a factory reset.
 */
package com.albenex.pss.discovery;

import com.albenex.devAgentComms.impl.http.ContextHttpClient;
import com.albenex.pss.discovery.DockControllerHttpServer.ServerConnectorCreateInfo;
import com.albenex.pss.discovery.DockControllerHttpServer.ServerConnectorDescriptor;
import com.albenex.pss.discovery.DockControllerHttpServer.ServerCreateInfo;
import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.BasLogicImpl;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.bas.JavaAgentController;
import com.albenex.pss.discovery.bas.json.MetadataGsonBuilder;
import com.albenex.pss.discovery.bas.sync.BasSyncStorageUtil;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.AgentListener;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogicImpl;
import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.AcsConnectorPolicy;
import com.albenex.pss.discovery.external_agent.dto.DockControllerSettingsAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentType;
import com.albenex.pss.discovery.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.discovery.external_agent.dto.RfidReaderConfigAdto;
import com.albenex.pss.discovery.external_agent.dto.SecurityOptionsAdto;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.network.NetworkManager;
import com.albenex.pss.discovery.platform.Pssifd;
import com.albenex.pss.discovery.platform.Systemd;
import com.albenex.pss.discovery.ssh.json.WifiSecurity;
import com.albenex.pss.discovery.util.CipherUtil;
import com.albenex.pss.discovery.util.CrNlOutputStream;
import com.albenex.pss.discovery.util.DnsOptions;
import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.discovery.util.HttpUtil;
import com.albenex.pss.discovery.util.IoUtil;
import com.albenex.pss.discovery.util.Keygen;
import com.albenex.pss.discovery.util.NetworkUtil;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils;
import com.albenex.pss.discovery.util.ServerCertificateUtil;
import com.albenex.pss.discovery.util.StaticNetworkOptions;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.discovery.util.ZipEntryOutputStream;
import com.albenex.pss.discovery.util.streams.RandomInputStream;
import com.albenex.pss.discovery.util.streams.XorInputStream;
import com.albenex.pss.discovery.util.streams.XorOutputStream;
import com.albenex.pss.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipOutputStream;

import pss.com.google.gson.Gson;
import pss.com.google.gson.JsonSyntaxException;
import pss.org.eclipse.jetty.client.HttpClient;
import pss.org.eclipse.jetty.client.util.DigestAuthentication;
import pss.org.eclipse.jetty.util.ssl.SslContextFactory;

public class IntelligentChargerBaseImpl implements IntelligentChargerBase, AgentListener, ButtonListener
{
  private static final Log LOG = Log.makeLog();
  public static final int MAX_SUPPORTED_DEVICES = 100;
  /**
   * Seconds the reset button must stay pressed: buttonPressed schedules resetTask with this delay,
   * and releasing earlier cancels it.
   */
  private final static long FACTORY_RESET_BUTTON_HOLD_SECS = 5;
  /**
   * Period of checkIpv4, which init schedules with no initial delay so the IPv4 LED is set right
   * away.
   */
  private final static long POLL_IPV4_RATE_SECS = 2;
  /**
   * Used as both initial delay and period of checkStorage, so the first write test runs 15 minutes
   * after init.
   */
  private final static long POLL_STORAGE_RATE_MINS = 15;
  private final static String WPA_SUPPLICANT_SERVICE_NAME = "wpa_supplicant-wired@eth0.service";
  private final static String DC_FIRMWARE_UPGRADE_INIT_CMD = "/sbin/upgrade-init.sh";
  private final static String DP_FIRMWARE_UPGRADE_INIT_CMD = "/usr/bin/pss-cfg-sysupdate.sh";
  private final static String DEFAULT_NETWORK_INTERFACE = "eth0";
  private static final long MAX_LOG_UPLOAD_SIZE = 22L * 1024L * 1024L;
  /**
   * Prepended to the hardware file content in init; getUpgradeHwRev and getMaxUpload_bps strip it
   * again by its length, e.g. file content "e082x" becomes "icb_e082x" and then "e082x".
   */
  private final static String HARDWARE_PREFIX = "icb_";
  /**
   * Fed to Keygen to derive the keygen key and appended to the serial to seed the legacy XOR
   * stream. Both stored file forms depend on it, so changing it leaves existing encrypted files
   * unreadable.
   */
  private final static String ENTROPY = "3d3sIx#1";
  /**
   * Connector names are the join key between the connectors built by createServerInfo and the
   * purpose map built by createConnectorPurposes. The server's descriptors are looked up by these
   * names, so both places must use the same constants.
   */
  private static final String SERVER_CONNECTOR_PLAIN_NAME = "plaintext";
  private static final String SERVER_CONNECTOR_SECURE_NAME = "secure";

  /**
   * Loopback port that bulkHttpClient is proxied through and that the generated Apache config
   * listens on. setConfiguredIcbNftFirewall blocks it on eth0 and allows it on the other
   * interfaces.
   */
  private static final int DEVAGENT_HTTP_PROXY_PORT = 8081;

  private DeviceManager deviceManager;
  private ExternalAgentLogicImpl agent;
  /**
   * Device id read in init. An empty value aborts init with an Error, so the rest of the class may
   * assume it is set.
   */
  private String did;
  private String serialNumber;
  private String macAddress;
  private String arch;
  private String cpu;
  private String hardwareRevision;
  private String version;
  private String imgUuid;
  /**
   * Null when Version reports none; getUpgradeExtraHwRevs turns null into an empty list.
   */
  private List<String> upgradeExtraHwRevs;
  /**
   * Null means open mode; isConfigured, getShortId, getMode and getNetworkType all branch on this.
   */
  private DockControllerConfiguration configuration;
  /**
   * RTA API credentials, accepted only if they pass the "api" validation. doRtaBootstrap clears
   * this field while bootstrapping.
   */
  private DockControllerBasConfiguration basConfiguration;
  /**
   * RTA bootstrap credentials, used to log in and generate an API key. waitforBasClientLogin drops
   * them when they stop validating.
   */
  private DockControllerBasConfiguration basBootstrapConfig;
  private ScheduledExecutorService executor;
  /**
   * Digest-authenticated client for the agent API, created in startHttpClients.
   */
  private HttpClient httpClient;
  /**
   * Client routed through the local proxy on DEVAGENT_HTTP_PROXY_PORT.
   */
  private ContextHttpClient bulkHttpClient;
  /**
   * Created once by startBasHttpClient; any later call returns early while it is set.
   */
  private HttpClient basHttpClient;
  private DockControllerHttpServer httpServer;
  /**
   * Maps each purpose to the connector serving it. startHttpServer fills it; it stays null until
   * then, which getAcsPorts checks.
   */
  private Map<ConnectorPurpose, ServerConnectorDescriptor> httpServerConnectorDescriptors;
  /**
   * The same Gson instance serialises and parses every stored JSON file, so all of them share its
   * settings.
   */
  private Gson gson = MetadataGsonBuilder.createSimpleGson();
  private Watchdog watchdog;
  private LedController ledController;
  private Thread buttonControllerThread;
  private ButtonController buttonController;
  /**
   * Pending factory reset while the reset button is held; null when none is pending.
   */
  private ScheduledFuture<?> resetTaskFuture;
  private BasLogic basLogic;
  /**
   * Last RTA state; updateBasState changes it and sendBasStatus reports it to the agent.
   */
  private DockControllerBasState basState;
  private DockControllerSettingsAdto settings;
  /**
   * Pending deactivation scheduled by disableBasMode. A non-null value means a deactivation is
   * queued; clearDisableBasTask cancels it.
   */
  private ScheduledFuture<?> disableBasTask;
  /**
   * Pending task that turns RFID scanning off 30 seconds before the RTA deactivation. It is
   * scheduled and cleared together with disableBasTask.
   */
  private ScheduledFuture<?> disableRfidScanTask;
  private RfidReaderConfigAdto rfidConfig;
  /**
   * Set by getEncryptionKey before any keygen read or write. The keygen stream helpers use it.
   */
  private String encryptionKey;

  /**
   * When false, readBasConfiguration and readBasBootstrapConfiguration delete the RTA files
   * instead of loading them, and initialiseConfiguredMode skips RTA setup.
   */
  private static final boolean RTA_SUPPORTED = true;
  public static boolean supportsRta()
  {
    return RTA_SUPPORTED;
  }

  /**
   * Represents the different purposes of server connectors
   */
  public enum ConnectorPurpose
  {
    MANAGEMENT,
    ACS_SECURE,
    ACS_PLAIN
  }

  /**
   * fileForMode appends the suffix to the base path. legacy keeps the base path as is and keygen
   * adds ".1", e.g. "rfid.json" and "rfid.json.1".
   */
  enum EncryptionMode
  {
    legacy(""),
    keygen(".1");

    public String suffix;

    EncryptionMode(String suffix)
    {
      this.suffix = suffix;
    }
  }

  /**
   * Callbacks handed to BasLogicImpl. They read the outer agent and configuration fields, so they
   * are only usable once startAgent and readConfiguration have run.
   */
  private class RtaJavaAgentController implements JavaAgentController
  {
    @Override
    public void notifyReady()
    {
      LOG.info("RTA is ready");
    }
    @Override
    public void restartService()
    {
      LOG.info("RTA config jar update requires service restart");
      // The flag is set before restart(), because restart() stops the agent through shutdown().
      agent.setRestartFlag();
      restart();
    }
    @Override
    public Long deviceConnectedTime(String did)
    {
      return agent.getDeviceConnectedTime(did);
    }
    @Override
    public String getDockControllerId()
    {
      return did;
    }
    @Override
    public AgentConfiguration agentConfiguration()
    {
      // Builds a fresh AgentConfiguration from the main configuration on each call, so RTA code
      // always sees the current main API credentials.
      return new AgentConfiguration(
        configuration.getAgentConfiguration().getApiHost(),
        configuration.getAgentConfiguration().getApiPort(),
        configuration.getAgentConfiguration().getApiSsl(),
        configuration.getAgentConfiguration().getApiKey(),
        configuration.getAgentConfiguration().getApiSecret(),
        configuration.getAgentConfiguration().getBasestationKey(),
        configuration.getAgentConfiguration().getApiAgentFeedStrategy()
      );
    }
  }
  /**
   * Constructor.
   */
  IntelligentChargerBaseImpl(String serial, ScheduledExecutorService executor, Watchdog watchdog, LedController ledController)
  {
    this.executor = executor;
    this.watchdog = watchdog;
    this.ledController = ledController;
    this.serialNumber = serial;
  }

  /**
   * The order matters. The did is needed for the agent id and certificates. The key must exist
   * before any stored file is decrypted. The configuration decides the mode, the settings decide
   * the HTTP connectors, and deviceManager must exist before the agent and HTTP server use it.
   */
  void init() throws Throwable
  {
    initialiseHardware();
    retrieveDid();
    retrieveMacAddress();
    this.arch = FileUtil.readFile(FileSystemUtil.PSS_ARCH_FILE);
    this.cpu = FileUtil.readFile(FileSystemUtil.PSS_CPU_FILE);
    this.hardwareRevision = HARDWARE_PREFIX + FileUtil.readFile(FileSystemUtil.PSS_HARDWARE_FILE);
    this.version = Version.getVersion();
    this.imgUuid = Version.getImgUuid();
    this.upgradeExtraHwRevs = Version.getUpgradeExtraHwRevs();
    // Derives the key and initialises CipherUtil; every later read of a keygen file depends on
    // this.
    getEncryptionKey();
    readConfiguration();
    readSettings();
    readRfidConfig();
    readBasBootstrapConfiguration();
    readBasConfiguration();
    deviceManager = new DeviceManager(executor);
    LOG.info("Version: " + version);
    if (imgUuid != null)
    {
      LOG.info("Firmware image UUID: " + imgUuid);
    }
    if (upgradeExtraHwRevs != null)
    {
      LOG.info("Upgrade extra HW revs: " + StringUtil.cList(upgradeExtraHwRevs));
    }
    LOG.info("Running in " + (isConfigured() ? "configured" : "open") + " mode");
    // Configured mode first reconciles files left over from an upgrade, then applies SSH and
    // forwarding options, then starts the agent.
    if (isConfigured())
    {
      checkUpgradeIncomplete();
      applySecurityOptions();
      initialiseConfiguredMode();
    }
    else
    {
      // forceUpdate is false here, so an AuthFailed state would stay in place. sendBasStatus does
      // nothing yet because no agent exists in open mode.
      updateBasState(DockControllerBasState.Disabled, false);
      setUnconfiguredIcbNftFirewall();
      ledController.setUnconfigured(true);
    }

    executor.scheduleAtFixedRate(checkIpv4, 0, POLL_IPV4_RATE_SECS, TimeUnit.SECONDS);
    executor.scheduleAtFixedRate(checkStorage, POLL_STORAGE_RATE_MINS, POLL_STORAGE_RATE_MINS, TimeUnit.MINUTES);
    // The HTTP server starts in both modes, after configured mode so the connectors follow the ACS
    // policy already read from the settings.
    final List<ServerConnectorDescriptor> connectors = startHttpServer();
    // In configured mode each HTTP port is allowed on all interfaces and then blocked on eth0; in
    // open mode it is only allowed.
    configureFirewallForHttpConnectors(connectors, isConfigured());

    // Signal that the HTTP server is ready
    try
    {
      // Marker file that tells other processes the HTTP server is up. An existing file counts as
      // success.
      Files.createFile(FileSystemUtil.HTTP_SERVER_READY_FILE);
    }
    catch (FileAlreadyExistsException e)
    {
      /* nop */
    }
    catch (IOException e)
    {
      LOG.error("Could not create file: " + FileSystemUtil.HTTP_SERVER_READY_FILE);
    }
  }

  /**
   * Derives a key from ENTROPY with 32 as Keygen's size argument. Failures are logged and
   * rethrown, so init aborts without a key.
   */
  String generateEncryptionKey() throws Throwable {
    try {
      return Keygen.generateKey(ENTROPY, 32);
    } catch (Throwable e) {
      LOG.error(e, "Error generating encryption key.");
      throw e;
    }
  }

  /**
   * Stores the key for the keygen stream helpers and hands it to CipherUtil.init.
   */
  void getEncryptionKey() throws Throwable {
    encryptionKey = generateEncryptionKey();
    CipherUtil.init(encryptionKey);
  }

  /**
   * A null stream means neither file form exists, and rfidConfig stays null. A JSON null result
   * also leaves it unchanged. If a legacy file is still present after reading, the config is
   * rewritten in keygen form and the legacy file is deleted.
   */
  private void readRfidConfig() throws Throwable
  {
    try
    {
      InputStream rfidConfigStream = chooseEncryptionInputStream(FileSystemUtil.RFID_CONFIG_FILE);
      if(rfidConfigStream != null) {
        try (InputStreamReader reader = new InputStreamReader(rfidConfigStream, StandardCharsets.UTF_8))
        {
          final RfidReaderConfigAdto config = gson.fromJson(reader, RfidReaderConfigAdto.class);
          if (config != null)
          {
            LOG.info("Loaded RFID config");
            this.rfidConfig = config;
          }
        }
        // The legacy-file check runs after reading, so a device with only the old file is moved to
        // the encrypted form on first boot.
        if (Files.exists(fileForMode(FileSystemUtil.RFID_CONFIG_FILE, EncryptionMode.legacy)))
        {
          writeRfidConfiguration(this.rfidConfig);
        }
      }

    }
    catch (IOException | JsonSyntaxException e)
    {
      LOG.error(e, "Failed to read RFID configuration");
    }
  }

  /**
   * Synchronized so concurrent saves don't interleave. Returns false instead of throwing when
   * encryption or writing fails.
   */
  public synchronized boolean writeRfidConfiguration(RfidReaderConfigAdto config)
  {
    try
    {
      LOG.info("Writing " + fileForMode(FileSystemUtil.RFID_CONFIG_FILE, EncryptionMode.keygen));
      writeEncryptedFile(FileSystemUtil.RFID_CONFIG_FILE, gson.toJson(config));
      // The legacy copy is deleted only after the keygen write succeeded, so some copy of the
      // config is always on disk.
      FileUtil.deleteIfExists(fileForMode(FileSystemUtil.RFID_CONFIG_FILE, EncryptionMode.legacy));
      return true;
    }
    catch (Throwable e)
    {
      LOG.error(e, "Failed to save RFID configuration");
      return false;
    }
  }

  /**
   * The endpoint file is recreated empty first. It stays empty when the configuration is null or
   * invalid, and otherwise holds "host port", e.g. "api.example 443".
   */
  private void writeServerConfiguration(final DockControllerConfiguration configuration)
  {
    try
    {
      FileUtil.deleteIfExists(FileSystemUtil.SERVER_ENDPOINT_FILE);
      Files.createFile(FileSystemUtil.SERVER_ENDPOINT_FILE);

      if ((configuration != null) && (ConfigurationValidator.isValid(configuration)))
      {
        final AgentConfiguration config = configuration.getAgentConfiguration();
        try (BufferedWriter agentFile = Files.newBufferedWriter(FileSystemUtil.SERVER_ENDPOINT_FILE))
        {
          agentFile.write(config.getApiHost() + " " + config.getApiPortNumber());
        }
      }
    }
    catch (Throwable e)
    {
      LOG.error("Could not create file: " + FileSystemUtil.SERVER_ENDPOINT_FILE);
    }
  }

  /**
   * A configuration that fails validation is ignored, so the device boots in open mode. When the
   * plain legacy file or a legacy-suffix file exists, the accepted configuration is rewritten in
   * keygen form and both old files are deleted.
   */
  private void readConfiguration()
  {
    try
    {
      final InputStream configurationFile = findConfiguration();

      if(configurationFile != null) {
        try (InputStreamReader reader = new InputStreamReader(configurationFile, StandardCharsets.UTF_8))
        {
          final DockControllerConfiguration configuration = gson.fromJson(reader, DockControllerConfiguration.class);
          if (ConfigurationValidator.isValid(configuration))
          {
            this.configuration = configuration;
          }
        }
        if (Files.exists(FileSystemUtil.LEGACY_PSS_CONFIG_FILE) || Files.exists(fileForMode(FileSystemUtil.PSS_CONFIG_FILE, EncryptionMode.legacy)))
        {
          writeEncryptedFile(FileSystemUtil.PSS_CONFIG_FILE, gson.toJson(this.configuration));
          FileUtil.deleteIfExists(FileSystemUtil.LEGACY_PSS_CONFIG_FILE);
          FileUtil.deleteIfExists(fileForMode(FileSystemUtil.PSS_CONFIG_FILE, EncryptionMode.legacy));
        }
      }
    }
    catch (Throwable e)
    {
      LOG.error(e, "Failed to read configuration");
    }

    // Runs after any read failure too, so the endpoint file always matches this.configuration
    // after startup.
    writeServerConfiguration(this.configuration);
  }

  /**
   * The listener thread starts only when the platform reports a button; otherwise buttonPressed is
   * never called.
   */
  void initialiseHardware()
  {
    buttonController = PlatformUtil.getButtonController();
    if (buttonController.isAvailable())
    {
      buttonController.addListener(this);
      buttonControllerThread = new Thread(buttonController, "button-controller");
      buttonControllerThread.start();
    }
  }

  void initBasLogic(final BasLogic basLogic)
  {
    this.basLogic = basLogic;
  }

  /**
   * Order: firewall first, then the clients that the agent needs, then the agent, then RTA
   * bootstrap or activation, which need the agent. Login comes last, and a failure at any step is
   * logged, leaving the device in whatever part of configured mode was reached.
   */
  void initialiseConfiguredMode()
  {
    setConfiguredIcbNftFirewall();
    try
    {
      startHttpClients();
      startAgent();
      ledController.setConfigured(true);

      // Holder for the RTA state. It is passed to ConfigurationValidator and doRtaBootstrap, which
      // may fill it, and the result is reported through updateBasState.
      final AtomicReference<DockControllerBasState> basState = new AtomicReference<>();

      doRtaBootstrap(basState);
      if (supportsRta() && ConfigurationValidator.isValid(basState, basConfiguration, "api"))
      {
        configureAndInitRta(basState);
      }
      else if (basState.get() == null) // no basStarted from doRtaBootstrap or configureAndInitRta
      {
        basState.set(DockControllerBasState.Disabled);
      }

      // updateBasState is forced after login so the state reaches the agent even when it equals
      // the stored one.
      loginAgent();
      updateBasState(basState.get(), true);
    }
    catch (Exception e)
    {
      LOG.error(e, "Failed to start configured mode.");
    }
  }

  /**
   * Each connector port is allowed on every interface. When blockExternalInterfaces is true, a
   * block rule for eth0 is added on top.
   */
  private void configureFirewallForHttpConnectors(final List<ServerConnectorDescriptor> connectors, boolean blockExternalInterfaces)
  {
    // Allow connectors to be connected
    connectors.forEach(connector ->
    {
      final String name = String.format("HTTP server port - %s (%s)", connector.port(), connector.name());
      NetworkManager.allowInputNftFirewall(connector.port(), name, "tcp", null);
      if (blockExternalInterfaces)
      {
        NetworkManager.blockInputNftFirewall(connector.port(), name, "tcp", DEFAULT_NETWORK_INTERFACE);
      }
    });
  }

  /**
   * Input and output rules are wiped and rebuilt. SSH is opened only when enableSSH is explicitly
   * true.
   */
  void setConfiguredIcbNftFirewall()
  {
    // clear NFT firewall of current rules
    NetworkManager.deleteInputNftFirewallRules();
    NetworkManager.deleteOutputNftFirewallRules();

    // open mDNS default port (UDP)
    NetworkManager.allowInputNftFirewall(5353, "mDNS port", "udp", DEFAULT_NETWORK_INTERFACE);

    // ssh
    SecurityOptionsAdto security = configuration.security;
    if ((security != null) && (security.enableSSH != null) && security.enableSSH)
    {
      NetworkManager.allowInputNftFirewall(22, "SSH port", "tcp", null);
    }

    // block devagent proxy server port in eth0
    NetworkManager.blockInputNftFirewall(getDevagentProxyServerPort(), "Devagent proxy server port", "tcp", DEFAULT_NETWORK_INTERFACE);
    // allow devagent proxy server port in other interfaces
    NetworkManager.allowInputNftFirewall(getDevagentProxyServerPort(), "Devagent proxy server port", "tcp", null);

    // Block UDP output from discovery client port in eth0
    NetworkManager.blockOutputNftFirewall(getDiscoveryClientPort(),"Discovery client port", "udp", DEFAULT_NETWORK_INTERFACE);
    // Allow UDP output from discovery client port in other interfaces
    NetworkManager.allowOutputNftFirewall(getDiscoveryClientPort(),"Discovery client port", "udp", null);
  }

  /**
   * Only input rules are cleared here; unlike configured mode, no output rules are removed.
   */
  void setUnconfiguredIcbNftFirewall()
  {
    // clear NFT firewall of current rules
    NetworkManager.deleteInputNftFirewallRules();

    // Allow UDP input to discovery client port in eth0
    NetworkManager.allowInputNftFirewall(getDiscoveryClientPort(),"Discovery client port", "udp", DEFAULT_NETWORK_INTERFACE);
  }

  /**
   * Runs only when the bootstrap config validates. basConfiguration is cleared so the
   * API-credential check in initialiseConfiguredMode sees none, and the state becomes
   * NotConfigured. The bootstrap client is then started and an API key is requested once both the
   * RTA client and the main client are ready.
   */
  private void doRtaBootstrap(final AtomicReference<DockControllerBasState> basState) throws Exception
  {
    if (supportsRta() && ConfigurationValidator.isValid(basState, basBootstrapConfig, "bootstrap"))
    {
      this.basConfiguration = null;
      basState.set(DockControllerBasState.NotConfigured);
      startBasHttpClient(configuration, basBootstrapConfig);
      waitforBasClientLogin(() -> {
        agent.getBasClient().generateApiKey();
      }, 0);
    }
  }

  private void configureAndInitRta(final AtomicReference<DockControllerBasState> basState)
  {
    try
    {
      basState.set(DockControllerBasState.Configured);
      initBasLogic(new BasLogicImpl(this, agent, new RtaJavaAgentController(), PlatformUtil.getRTAServerPort()));
      startBasHttpClient(configuration, basConfiguration);
      basLogic.init();

      if (basLogic.isDeviceConfigJarLoaded())
      {
        basLogic.initAgentLogic(watchdog);
      }
    }
    catch (Throwable e)
    {
      LOG.error(e, "A problem occurred starting the RTA service.");
    }
  }

  /**
   * Polls every 5 seconds until both clients are logged in and connected, then runs the action.
   * When count exceeds 10, i.e. on the 12th check about 55 seconds in, the bootstrap config is
   * checked again: if invalid, it is dropped and polling stops; otherwise login is retried and the
   * count starts over.
   */
  void waitforBasClientLogin(Runnable action, int count)
  {
    if (agent.getBasClient().isLoggedIn() && agent.getClient().isConnected())
    {
      action.run();
    }
    else
    {
      if (count > 10)
      {
        if (basBootstrapConfig != null && !ConfigurationValidator.isValid(null, basBootstrapConfig, "bootstrap"))
        {
          basBootstrapConfig = null;
          return;
        }
        count = 0;
        agent.basLogin();
      }
      // The lambda needs an effectively final copy of the possibly reset count.
      final int finalCount = count;
      executor.schedule(() -> {
        waitforBasClientLogin(action, finalCount + 1);
      }, 5, TimeUnit.SECONDS);
    }
  }

  /**
   * Startup log for the HTTP server. It is offered only once an agent exists and has attempted
   * login, so the log includes the first connection attempt.
   */
  private ByteArrayProvider startupLogProvider = new ByteArrayProvider()
  {
    @Override
    public boolean bytesAvailable()
    {
      return agent != null && agent.wasLoginAttempted();
    }

    @Override
    public byte[] getBytes()
    {
      return Log.getStartupLog();
    }
  };

  /**
   * Falls back to HTTP_ONLY when settings or their policy are missing, so the HTTP server always
   * gets a policy.
   */
  private AcsConnectorPolicy getAcsConnectorPolicy()
  {
    if (settings == null)
    {
      LOG.warn("Requested ACS connector policy but settings was null");
      return AcsConnectorPolicy.HTTP_ONLY;
    }

    if (settings.acsConnectorPolicy == null)
    {
      LOG.warn("Requested ACS connector policy but it is unset");
      return AcsConnectorPolicy.HTTP_ONLY;
    }

    return settings.acsConnectorPolicy;
  }

  /**
   * Create description for plain server connector
   *
   * @return The plain server connector create info
   */
  private ServerConnectorCreateInfo createPlainServerConnector()
  {
    // Plain connector on the platform management port with no TLS supplier.
    return new ServerConnectorCreateInfo(
      SERVER_CONNECTOR_PLAIN_NAME,
      PlatformUtil.getHttpManagementPort(),
      null
    );
  }

  /**
   * Create description for secure server connector.
   * A self signed certificate is generated for it.
   *
   * @return The secure server connector create info
   */
  private ServerConnectorCreateInfo createSecureServerConnector()
  {
    // The did becomes the certificate common name; "unknown-dock" is used only if it is null.
    final String deviceId = getDid();
    final String certificateName;
    if (deviceId == null)
    {
      LOG.warn("Attempted to fetch did for use as certificate common name but it was null");
      certificateName = "unknown-dock";
    }
    else
    {
      certificateName = deviceId;
    }

    // The supplier defers creating the self-signed certificate until the server calls it.
    final Callable<SslContextFactory> contextFactorySupplier = () -> {
      return ServerCertificateUtil.createSelfSignedSecureContextFactory(certificateName);
    };

    // No port is passed for the secure connector, unlike the plain one.
    return new ServerConnectorCreateInfo(
      SERVER_CONNECTOR_SECURE_NAME,
      null,
      contextFactorySupplier
    );
  }

  /**
   * The plain connector is always present. A secure one is added only when the policy needs HTTPS,
   * and insecure ACS is disabled only when a policy exists and does not need HTTP. Example: a null
   * policy gives one plain connector with insecure ACS still enabled.
   */
  private ServerCreateInfo createServerInfo(final AcsConnectorPolicy acsConnectorPolicy)
  {
    final ArrayList<ServerConnectorCreateInfo> serverConnectorCreateInfos = new ArrayList<>();
    serverConnectorCreateInfos.add(createPlainServerConnector());

    if (acsConnectorPolicy != null && acsConnectorPolicy.needHttpsConnector)
    {
      serverConnectorCreateInfos.add(createSecureServerConnector());
    }

    final boolean disableInsecureAcs = acsConnectorPolicy != null && !acsConnectorPolicy.needHttpConnector;

    return new ServerCreateInfo(disableInsecureAcs, serverConnectorCreateInfos);
  }

  /**
   * A null policy counts as needing HTTP. The plain connector always serves MANAGEMENT, plus
   * ACS_PLAIN when HTTP is needed. ACS_SECURE maps to the secure connector only when the policy
   * needs HTTPS, matching createServerInfo.
   */
  private HashMap<String, List<ConnectorPurpose>> createConnectorPurposes(final AcsConnectorPolicy acsPolicy)
  {
    if (acsPolicy == null)
    {
      LOG.warn("Attempted to define ACS connector purposes without ACS policy");
    }

    final boolean needHttpConnector = acsPolicy == null || acsPolicy.needHttpConnector;

    final List<ConnectorPurpose> plainConnectorPurposes = needHttpConnector
      ? List.of(ConnectorPurpose.ACS_PLAIN, ConnectorPurpose.MANAGEMENT)
      : List.of(ConnectorPurpose.MANAGEMENT);


    final HashMap<String, List<ConnectorPurpose>> connectorPurposesByName = new HashMap<>();
    connectorPurposesByName.put(SERVER_CONNECTOR_PLAIN_NAME, plainConnectorPurposes);

    if (acsPolicy != null && acsPolicy.needHttpsConnector)
    {
      final List<ConnectorPurpose> secureConnectorPurposes = List.of(ConnectorPurpose.ACS_SECURE);
      connectorPurposesByName.put(SERVER_CONNECTOR_SECURE_NAME, secureConnectorPurposes);
    }

    return connectorPurposesByName;
  }

  /**
   * The policy is read once, and both the server's connector list and the purpose map come from
   * it. Each returned descriptor is looked up by name and registered for all of its purposes. Any
   * exception yields an empty list, so no firewall rules are added.
   */
  List<ServerConnectorDescriptor> startHttpServer()
  {
    try
    {
      final AcsConnectorPolicy acsConnectorPolicy = getAcsConnectorPolicy();
      final HashMap<String, List<ConnectorPurpose>> connectorPurposeByName = createConnectorPurposes(acsConnectorPolicy);

      // Created before the server starts so getAcsPorts sees an empty map, not null, while
      // descriptors are being registered.
      httpServerConnectorDescriptors = new EnumMap<>(ConnectorPurpose.class);

      httpServer = new DockControllerHttpServer(this, deviceManager, startupLogProvider, executor, createServerInfo(acsConnectorPolicy));
      final List<ServerConnectorDescriptor> descriptors = httpServer.start();

      descriptors.forEach(descriptor ->
        {
          final List<ConnectorPurpose> purposes = connectorPurposeByName.get(descriptor.name());
          purposes.forEach(purpose -> httpServerConnectorDescriptors.put(purpose, descriptor));
        }
      );

      return descriptors;
    }
    catch (Exception e)
    {
      LOG.error(e, "Unable to start HttpServer...");
      return Collections.emptyList();
    }
  }

  /**
   * Returns nulls while the server is not started. A purpose with no connector, e.g. ACS_SECURE
   * under an HTTP-only policy, gives a null port.
   */
  AcsPorts getAcsPorts()
  {
    if (httpServerConnectorDescriptors == null)
    {
      LOG.warn("Attempted to retrieve ACS ports but HTTP server is not started");
      return new AcsPorts(null, null);
    }

    final ServerConnectorDescriptor acsPlainConnector = this.httpServerConnectorDescriptors.get(ConnectorPurpose.ACS_PLAIN);
    final ServerConnectorDescriptor acsSecureConnector = this.httpServerConnectorDescriptors.get(ConnectorPurpose.ACS_SECURE);

    return new AcsPorts(
      acsPlainConnector != null ? acsPlainConnector.port() : null,
      acsSecureConnector != null ? acsSecureConnector.port() : null
    );
  }

  public int getDiscoveryClientPort()
  {
    return PlatformUtil.getDiscoveryClientPort();
  }

  @Override
  public int getDevagentProxyServerPort()
  {
    return DEVAGENT_HTTP_PROXY_PORT;
  }

  /**
   * SSH is opened and sshd started only when enableSSH is explicitly true, and a start failure is
   * only logged. Pssifd defaults are restored in every case.
   */
  void applySecurityOptions()
  {
    SecurityOptionsAdto security = this.configuration.security;
    if ((security != null) && (security.enableSSH != null) && security.enableSSH)
    {
      try
      {
        //open SSH default port (TCP 22)
        NetworkManager.allowInputNftFirewall(22, "SSH default port", "tcp",null);
        Systemd.startUnit("sshd");

      }
      catch (IOException | InterruptedException e)
      {
        LOG.warn(e, "failed to start sshd");
      }
    }

    Pssifd.restoreDefaults();
  }

  /**
   * The API client uses digest auth against the API URL and realm from the main configuration. The
   * bulk client has no credentials of its own and goes through the loopback proxy.
   */
  private void startHttpClients() throws Exception
  {
    AgentConfiguration agentConfiguration = this.configuration.getAgentConfiguration();
    DigestAuthentication digestAuth = new DigestAuthentication(new URI(agentConfiguration.getApiUrl()),
      AgentConfiguration.API_REALM, agentConfiguration.getApiKey(), agentConfiguration.getApiSecret());
    this.httpClient = HttpUtil.createHttpClient(executor, digestAuth);
    httpClient.start();
    HttpUtil.printSecurity(httpClient);

    bulkHttpClient = HttpUtil.createContextHttpClient(executor);
    HttpUtil.setProxy(bulkHttpClient, "127.0.0.1", DEVAGENT_HTTP_PROXY_PORT);
    bulkHttpClient.start();
  }

  /**
   * Host, port, SSL, basestation key and feed strategy come from the main configuration; the key
   * and secret come from the RTA configuration. Later calls do nothing once a client exists, so
   * the first credentials passed stay in use.
   */
  void startBasHttpClient(DockControllerConfiguration configuration, DockControllerBasConfiguration basConfiguration) throws Exception
  {
    if (basHttpClient != null)
    {
      LOG.warn("RTA http client already configured.");
      return;
    }
    AgentConfiguration agentConfiguration = new AgentConfiguration(
      configuration.getAgentConfiguration().getApiHost(),
      configuration.getAgentConfiguration().getApiPort(),
      configuration.getAgentConfiguration().getApiSsl(),
      basConfiguration.getApiKey(),
      basConfiguration.getApiSecret(),
      configuration.getAgentConfiguration().getBasestationKey(),
      configuration.getAgentConfiguration().getApiAgentFeedStrategy()
    );
    DigestAuthentication digestAuth = new DigestAuthentication(new URI(agentConfiguration.getApiUrl()),
      AgentConfiguration.API_REALM, agentConfiguration.getApiKey(), agentConfiguration.getApiSecret());
    this.basHttpClient = HttpUtil.createHttpClient(executor, digestAuth);
    basHttpClient.start();
    HttpUtil.printSecurity(basHttpClient);

    // Needs the agent created by startAgent; the RTA client is registered with it and logged in
    // straight away.
    agent.initBasClient(basHttpClient, watchdog);
    agent.basLogin();
  }

  /**
   * The agent id comes from the did, and this object is both its listener and its host. A stored
   * RFID config is applied after RFID starts.
   */
  private void startAgent() throws Exception
  {
    this.agent = new ExternalAgentLogicImpl(getAgentId(), this.configuration.getAgentConfiguration(), this, this.deviceManager, this.httpClient, this.bulkHttpClient, this.executor, this.watchdog, true);
    this.agent.addListener(this);
    this.agent.startRfid();
    if (rfidConfig != null)
    {
      this.agent.rfidSetConfig(rfidConfig, false);
    }
  }

  private void loginAgent()
  {
    // testConnection runs before login, so a failed connection test reaches the listener callbacks
    // first.
    this.agent.testConnection();
    this.agent.login();
  }

  /**
   * A plain legacy config file wins over everything and is read without decoding; otherwise the
   * encrypted forms are tried.
   */
  private InputStream findConfiguration() throws Throwable
  {
    if(Files.exists(FileSystemUtil.LEGACY_PSS_CONFIG_FILE)) {
      LOG.warn("Reading legacy configuration");
      return Files.newInputStream(FileSystemUtil.LEGACY_PSS_CONFIG_FILE);
    }
    return chooseEncryptionInputStream(FileSystemUtil.PSS_CONFIG_FILE);
  }

  /**
   * Only configurations passing the "api" validation are kept. A remaining legacy file triggers a
   * rewrite in keygen form, which also deletes the legacy file.
   */
  private void readBasConfiguration()
  {
    if (!supportsRta())
    {
      // if rta is disabled delete the configuration files
      try
      {
        // Without RTA support both file forms are deleted, and delete errors are ignored.
        FileUtil.deleteIfExists(fileForMode(FileSystemUtil.PSS_BAS_CONFIG_FILE, EncryptionMode.legacy));
        FileUtil.deleteIfExists(fileForMode(FileSystemUtil.PSS_BAS_CONFIG_FILE, EncryptionMode.keygen));
        return;
      }
      catch (Throwable e)
      {
        return;
      }
    }
    try
    {
      InputStream configurationFile = chooseEncryptionInputStream(FileSystemUtil.PSS_BAS_CONFIG_FILE);

      if(configurationFile != null) {
        try (InputStreamReader reader = new InputStreamReader(configurationFile, StandardCharsets.UTF_8))
        {
          final DockControllerBasConfiguration configuration = gson.fromJson(reader, DockControllerBasConfiguration.class);
          if (ConfigurationValidator.isValid(null, configuration, "api"))
          {
            this.basConfiguration = configuration;
          }
        }
        if (Files.exists(fileForMode(FileSystemUtil.PSS_BAS_CONFIG_FILE, EncryptionMode.legacy)))
        {
          writeBasConfiguration(this.basConfiguration);
        }
      }

    }
    catch (Throwable e)
    {
      LOG.error(e, "Failed to read RTA configuration");
    }
  }

   /**
    * XORs the file with a keystream seeded by the serial number plus ENTROPY at a fixed offset.
    * The result depends on the serial, so a file only reads back on the device whose serial wrote
    * it.
    */
   public InputStream getLegacyEncryptedInputStream(Path path) throws IOException
   {
     InputStream fis = Files.newInputStream(path);
     RandomInputStream ris = new RandomInputStream(serialNumber + ENTROPY, RandomInputStream.STREAM_OFFSET);
     return new XorInputStream(fis, ris);
   }

   /**
    * Produces a file in the same legacy format, using the same keystream as the reader, and writes
    * it atomically.
    */
   void writeLegacyEncryptedFile_unitTestingOnly(Path path, String content) throws IOException
   {
     ByteArrayOutputStream baos = new ByteArrayOutputStream();
     RandomInputStream ris = new RandomInputStream(serialNumber + ENTROPY, RandomInputStream.STREAM_OFFSET);
     XorOutputStream xor = new XorOutputStream(baos, ris);
     try (BufferedOutputStream out = new BufferedOutputStream(xor))
     {
       out.write(StringUtil.toUtf8(content));
     }
     FileUtil.atomicWrite(path, baos.toByteArray());
   }

   /**
    * Decrypts a keygen file with the key set by getEncryptionKey.
    */
   public InputStream getKeyGenEncryptedInputStream(Path path) throws Throwable {
    InputStream inputStream = Files.newInputStream(path);
    return CipherUtil.decryptInputStream(inputStream, encryptionKey);
   }

   /**
    * Wraps a caller-supplied stream; writeEncryptedFile uses this one to encrypt into memory.
    */
   public OutputStream getKeyGenEncryptedOutputStream(OutputStream stream) throws Throwable
   {
     return CipherUtil.encryptOutputStream(stream, encryptionKey);
   }

   public OutputStream getKeyGenEncryptedOutputStream(Path file) throws Throwable
   {
     OutputStream outputStream = Files.newOutputStream(file);
     return CipherUtil.encryptOutputStream(outputStream, encryptionKey);
   }

   // look for newest version of a possibly encrypted file
  InputStream chooseEncryptionInputStream(Path legacyFile) throws Throwable {
    // Keygen wins when both forms exist. Otherwise a legacy file is XOR-decoded, and with neither
    // present null is returned. Example: only "settings" exists → legacy stream; "settings.1"
    // exists → keygen stream.
    EncryptionMode mode = EncryptionMode.legacy;   // default if no file is found
    Path keygenFile = fileForMode(legacyFile, EncryptionMode.keygen);
    if(Files.exists(keygenFile)) {
      mode = EncryptionMode.keygen;
    }
    else if(!Files.exists(legacyFile)) {   // no files found
      return null;
    }
    if(mode == EncryptionMode.keygen) {
      return getKeyGenEncryptedInputStream(keygenFile);
    }
    return getLegacyEncryptedInputStream(legacyFile);
  }

  /**
   * Same flow as readBasConfiguration but with the "bootstrap" validation and the bootstrap file.
   */
  private void readBasBootstrapConfiguration()
  {
    if (!supportsRta())
    {
      // if rta is disabled delete the configuration files
      try
      {
        FileUtil.deleteIfExists(fileForMode(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE, EncryptionMode.legacy));
        FileUtil.deleteIfExists(fileForMode(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE, EncryptionMode.keygen));
        return;
      }
      catch (Throwable e)
      {
        return;
      }
    }
    try
    {
      InputStream inputStream = chooseEncryptionInputStream(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE);

      if(inputStream != null) {
        try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8))
        {
          final DockControllerBasConfiguration configuration = gson.fromJson(reader, DockControllerBasConfiguration.class);
          if (ConfigurationValidator.isValid(null, configuration, "bootstrap"))
          {
            this.basBootstrapConfig = configuration;
          }
        }
        if(Files.exists(fileForMode(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE, EncryptionMode.legacy))) {
          // A throwaway state holder is passed, so an incompatible state seen during migration is
          // not reported.
          writeBasBootstrapConfiguration(new AtomicReference<>(), this.basBootstrapConfig);
        }
      }
    }
    catch (Throwable e)
    {
      LOG.error(e, "Failed to read RTA Bootstrap config");
    }
  }

  /**
   * An invalid config is not written. If the validator marked the holder Incompatible, that state
   * is forced out to the agent. Returns false on any failure.
   */
  public boolean writeBasBootstrapConfiguration(AtomicReference<DockControllerBasState> basState, DockControllerBasConfiguration configuration)
  {
    try
    {
      if (!ConfigurationValidator.isValid(basState, configuration, "bootstrap"))
      {
        if (basState.get() == DockControllerBasState.Incompatible)
        {
          updateBasState(DockControllerBasState.Incompatible, true);
        }
        return false;
      }
      writeEncryptedFile(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE, gson.toJson(configuration));
      FileUtil.deleteIfExists(fileForMode(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE, EncryptionMode.legacy));
      return true;
    }
    catch (Throwable e)
    {
      LOG.error(e, "Failed to save RTA bootstrap configuration");
      return false;
    }
  }

  /**
   * Like writeBasBootstrapConfiguration but with the "api" validation and a local state holder.
   */
  public boolean writeBasConfiguration(DockControllerBasConfiguration configuration)
  {
    try
    {
      final AtomicReference<DockControllerBasState> basState = new AtomicReference<>();
      if (!ConfigurationValidator.isValid(basState, configuration, "api"))
      {
        if (basState.get() == DockControllerBasState.Incompatible)
        {
          updateBasState(DockControllerBasState.Incompatible, true);
        }
        return false;
      }
      writeEncryptedFile(FileSystemUtil.PSS_BAS_CONFIG_FILE, gson.toJson(configuration));
      FileUtil.deleteIfExists(fileForMode(FileSystemUtil.PSS_BAS_CONFIG_FILE, EncryptionMode.legacy));
      return true;
    }
    catch (Throwable e)
    {
      LOG.error(e, "Failed to save new RTA configuration");
      return false;
    }
  }

  /**
   * Throws an Error rather than an exception, so init stops when the did file is empty or missing.
   */
  private void retrieveDid()
  {
    this.did = FileUtil.readFile(FileSystemUtil.PSS_DID_FILE);
    if(StringUtil.isEmpty(this.did)) {
      throw new Error("Unable to retrieve did.");
    }
  }

  /**
   * A missing MAC is only logged; getMacAddress then returns null.
   */
  private void retrieveMacAddress()
  {
    this.macAddress = PlatformUtil.getMacAddress();
    if(this.macAddress == null) {
      LOG.error("Unable to retrieve mac address.");
    }
  }

  private Runnable checkIpv4 = new Runnable()
  {
    @Override
    public void run()
    {
      // Lights the IPv4 LED from the current state of eth0.
      ledController.setIpv4(NetworkUtil.hasIpv4Address(DEFAULT_NETWORK_INTERFACE));
    }
  };
  private Runnable checkStorage = new Runnable()
  {
    @Override
    public void run()
    {
      try
      {
        // The write test writes a timestamp atomically. An IOException is taken as failed storage
        // and reboots the device.
        FileUtil.atomicWrite(FileSystemUtil.WRITE_TEST_FILE, System.currentTimeMillis() + "\n");
      }
      catch (IOException e)
      {
        LOG.error(e, "Storage test failed: Rebooting");
        reboot();
      }
    }
  };

  /**
   * Builds the path for a mode, e.g. keygen turns ".../pss.json" into ".../pss.json.1".
   */
  Path fileForMode(Path file, EncryptionMode mode)
  {
    return PlatformUtil.getPath(file.toString() + mode.suffix);
  }

  /**
   * Removes both file forms, whichever exists.
   */
  private void deleteEncryptedFile(Path file) {
    FileUtil.deleteIfExists(fileForMode(file, EncryptionMode.legacy));
    FileUtil.deleteIfExists(fileForMode(file, EncryptionMode.keygen));
  }

  /**
   * Used by factoryReset. It removes every stored config in both forms, the generated Apache,
   * networkd and wpa_supplicant files, and RTA sync storage, then disables wpa_supplicant and sets
   * up Pssifd with true.
   */
  private void deleteConfiguration()
  {
    deleteEncryptedFile(FileSystemUtil.PSS_CONFIG_FILE);
    FileUtil.deleteIfExists(FileSystemUtil.APACHE_CFG_FILE);
    FileUtil.deleteIfExists(FileSystemUtil.SYSTEMD_NETWORKD_CFG_FILE);
    FileUtil.deleteIfExists(FileSystemUtil.WPA_SUPPLICANT_CFG_FILE);
    deleteEncryptedFile(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE);
    deleteEncryptedFile(FileSystemUtil.PSS_BAS_CONFIG_FILE);
    deleteEncryptedFile(FileSystemUtil.DC_SETTINGS_FILE);
    deleteEncryptedFile(FileSystemUtil.RFID_CONFIG_FILE);
    new BasSyncStorageUtil().deleteConfigData();
    new BasSyncStorageUtil().deleteAll();
    try
    {
      Systemd.disableUnit(WPA_SUPPLICANT_SERVICE_NAME);
    }
    catch (IOException | InterruptedException e)
    {
      LOG.error(e, "failed to disable wpa_supplicant service");
    }
    Pssifd.configure(true);
  }

  public void deleteBasBootstrapConfig()
  {
    deleteEncryptedFile(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE);
  }

  public void deleteBasConfiguration()
  {
    deleteEncryptedFile(FileSystemUtil.PSS_BAS_CONFIG_FILE);
  }

  /**
   * Validates first and writes nothing if validation fails. Network, wpa_supplicant and Apache
   * files are written before the main config, and the endpoint file last. An exception partway
   * through leaves the steps already done in place and returns false.
   */
  public boolean writeConfiguration(DockControllerConfiguration configuration)
  {
    try
    {
      if (!ConfigurationValidator.isValid(configuration))
      {
        return false;
      }

      writeNetworkingConfig(configuration.getStaticNetworkOptions(), configuration.getDnsOptions(), false);
      writeWpaSupplicantConfig(configuration.networkAuth);
      writeApacheConfig(configuration);
      if (configuration.getBasBootstrapConfiguration() != null)
      {
        writeBasBootstrapConfiguration(new AtomicReference<>(), configuration.getBasBootstrapConfiguration());
        // The bootstrap credentials are cleared before the configuration is serialised, so they
        // are kept only in their own file.
        configuration.clearBasBootstrapConfiguration();
      }
      else
      {
        // A configuration without bootstrap data removes all RTA files and data.
        removeBasConfigurationFiles();
      }
      writeEncryptedFile(FileSystemUtil.PSS_CONFIG_FILE, gson.toJson(configuration));
      Files.deleteIfExists(FileSystemUtil.LEGACY_PSS_CONFIG_FILE);
      FileUtil.deleteIfExists(fileForMode(FileSystemUtil.PSS_CONFIG_FILE, EncryptionMode.legacy));
      writeServerConfiguration(configuration);

      return true;
    }
    catch (Throwable e)
    {
      LOG.error(e, "Failed to save new configuration");
      return false;
    }
  }

  /**
   * The content is encrypted into memory and then written atomically to the keygen path, so a
   * failed write never leaves a half-written file. Errors are logged and rethrown.
   */
  public void writeEncryptedFile(Path file, String content) throws Throwable
  {
    file = fileForMode(file, EncryptionMode.keygen);

    try
    {
      LOG.info("Writing %s", file.toString());
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // Closing both streams flushes the buffer and completes the cipher output before the bytes
      // are taken.
      try (OutputStream outputStream = getKeyGenEncryptedOutputStream(baos); BufferedOutputStream out = new BufferedOutputStream(outputStream))
      {
        out.write(StringUtil.toUtf8(content));
      }
      FileUtil.atomicWrite(file, baos.toByteArray());
    }
    catch(Throwable e)
    {
      LOG.error(e, "Error writing file %s", file);
      throw e;
    }
  }

  public void setMassStorageLogging(boolean logging)
  {
    ledController.setDumpingLogs(logging);
  }

  public void massStorageUnplugged()
  {
    ledController.USBUnplugged();
  }

  /**
   * Regenerates the Apache config and writes it, then enables and starts Apache when the file is
   * missing, or restarts it when the file differs. It then rewrites the networkd file if it still
   * uses old DHCP syntax, and enables wpa_supplicant when a config exists but the unit is
   * disabled.
   */
  void checkUpgradeIncomplete()
  {
    try
    {
      String apacheCfg = generateApacheConfig(this.configuration);
      // Do we need to roll out apache config
      if (!Files.exists(FileSystemUtil.APACHE_CFG_FILE))
      {
        writeApacheConfig(apacheCfg);
        Systemd.enableUnit("apache2.service");
        Systemd.startUnit("apache2.service");
      }
      // or is it different
      else if (!validateApacheConfig(apacheCfg))
      {
        writeApacheConfig(apacheCfg);
        Systemd.restartUnit("apache2.service");
      }
      // else nothing to do

      // Does an upgrade need to rollout DHCP network configuration
      String cfg;
      cfg = FileUtil.readFile(FileSystemUtil.SYSTEMD_NETWORKD_CFG_FILE);
      // Either value triggers a rewrite in the current syntax (useOldNetworkdSyntax false) and a
      // networkd restart.
      if (cfg != null && (cfg.contains("DHCP=yes") || cfg.contains("DHCP=v4")))
      {
        writeNetworkingConfig(configuration.getStaticNetworkOptions(), configuration.getDnsOptions(), false);
        Systemd.restartUnit("systemd-networkd");
      }

      // Does wpa_supplicant need to be enabled
      if (Files.exists(FileSystemUtil.WPA_SUPPLICANT_CFG_FILE) && !Systemd.isEnabled(WPA_SUPPLICANT_SERVICE_NAME))
      {
        LOG.info("Enabling " + WPA_SUPPLICANT_SERVICE_NAME + " after upgrade");
        Systemd.enableUnit(WPA_SUPPLICANT_SERVICE_NAME);
        Systemd.startUnit(WPA_SUPPLICANT_SERVICE_NAME);
      }
    }
    catch (IOException | InterruptedException e)
    {
      LOG.error(e, "Failed to upgrade configuration");
    }
  }

  /**
   * Counterpart of the check in checkUpgradeIncomplete: a file with "DHCP=ipv4" is rewritten in
   * the old syntax before a firmware upgrade.
   */
  private void upgradePrepareConfig()
  {
    // rewrite the networkd config in the old syntax before upgrading
    if (Files.exists(FileSystemUtil.SYSTEMD_NETWORKD_CFG_FILE))
    {
      final String cfg = FileUtil.readFile(FileSystemUtil.SYSTEMD_NETWORKD_CFG_FILE);

      if (cfg != null && cfg.contains("DHCP=ipv4"))
      {
        writeNetworkingConfig(configuration.getStaticNetworkOptions(), configuration.getDnsOptions(), true);
      }
    }
  }

  private void writeWpaSupplicantConfig(NetworkAuthAdto auth)
  {
    try
    {
      // Only PEAP with MSCHAPv2 produces a config. Any other security type, or null auth, disables
      // the unit and deletes the file.
      if(auth != null && auth.security == WifiSecurity.wpa2_peap_mschapv2)
      {
        //enable wpa_supplicant
        Systemd.enableUnit(WPA_SUPPLICANT_SERVICE_NAME);
        LOG.info("Writing wpa_supplicant config");
        // identity and keyText are inserted between the quotes as given.
        FileUtil.atomicWrite(FileSystemUtil.WPA_SUPPLICANT_CFG_FILE,
          String.format("network={\n"
            + "\tkey_mgmt=IEEE8021X\n"
            + "\teap=PEAP\n"
            + "\tproto=RSN\n"
            + "\tpairwise=CCMP\n"
            + "\tauth_alg=OPEN\n"
            + "\tidentity=\"%s\"\n"
            + "\tpassword=\"%s\"\n"
            + "\tphase1=\"peaplabel=0\"\n"
            + "\tphase2=\"auth=MSCHAPV2\"\n"
            + "}\n",
            auth.identity, auth.keyText));
      }
      else
      {
        // disable wpa_supplicant
        Systemd.disableUnit(WPA_SUPPLICANT_SERVICE_NAME);
        FileUtil.deleteIfExists(FileSystemUtil.WPA_SUPPLICANT_CFG_FILE);
      }
    }
    catch (IOException | InterruptedException e)
    {
      LOG.error(e, "Failed to write wpa_supplicant config");
    }
  }

  /**
   * Writes only when the networkd directory exists. An IOException returns before the success
   * message.
   */
  private void writeNetworkingConfig(StaticNetworkOptions staticNetworkConfiguration, DnsOptions dnsConfiguration, boolean useOldNetworkdSyntax)
  {
    LOG.info("Attempting to write new network settings");
    try
    {
      if (Files.exists(FileSystemUtil.SYSTEMD_NETWORKD_CFG_DIR))
      {
        writeSystemdNetworkdConfig(staticNetworkConfiguration, dnsConfiguration, useOldNetworkdSyntax);
      }
      else
      {
        LOG.error("Network configuration system not recognised");
      }
    }
    catch (IOException e)
    {
      LOG.error(e, "Failed to write network settings");
      return;
    }
    LOG.info("Network settings changed successfully");
  }

  private void writeSystemdNetworkdConfig(StaticNetworkOptions staticNetworkConfiguration, DnsOptions dnsConfiguration, boolean useOldSyntax)
    throws IOException
  {
    LOG.info("Writing " + FileSystemUtil.SYSTEMD_NETWORKD_CFG_FILE);
    FileUtil.atomicWrite(FileSystemUtil.SYSTEMD_NETWORKD_CFG_FILE,
                         NetworkUtil.generateSystemdNetworkdConfig(staticNetworkConfiguration, dnsConfiguration,
                                                                   useOldSyntax));
  }

  private void writeApacheConfig(DockControllerConfiguration configuration) throws FileNotFoundException, IOException, InterruptedException
  {
    writeApacheConfig(generateApacheConfig(configuration));
  }

  private void writeApacheConfig(String cfg) throws IOException
  {
    LOG.info("Writing " + FileSystemUtil.APACHE_CFG_FILE);
    IoUtil.writeUtf8File(FileSystemUtil.APACHE_CFG_FILE, cfg);
  }

  private String generateApacheConfig(DockControllerConfiguration configuration) throws IOException
  {
    return generateApacheConfig(configuration.getAgentConfiguration());
  }

  private String generateApacheConfig(AgentConfiguration ac) throws IOException
  {
    return generateApacheConfig("::", DEVAGENT_HTTP_PROXY_PORT, ac.getApiUrl(), ac.getApiSsl());
  }

  /**
   * Each template line has its placeholders replaced and gets "\n" appended. Example: did
   * "00:1a:2b" gives via host "DockController-001a2b". When ssl is true, lines marked for SSL get
   * "# " and HTTP ones get none. A null ssl counts as false.
   */
  private String generateApacheConfig(String listenAddr, int listenPort, String serverUrl, Boolean ssl) throws IOException
  {
    StringBuilder cfg = new StringBuilder();

    try (BufferedReader r = IoUtil.utf8BufferedReader(FileSystemUtil.APACHE_CFG_TEMPLATE))
    {
      String line;
      while ((line = r.readLine()) != null)
      {
        cfg.append(line
          .replace("%VIA_HOST%", "DockController-" + did.replaceAll(":", ""))
          .replace("%LISTEN_ADDR%", listenAddr)
          .replace("%LISTEN_PORT%", "" + listenPort)
          .replace("%SERVER_URL%", serverUrl)
          .replace("%COMMENT_OUT_IF_SSL%", Boolean.TRUE.equals(ssl) ? "# " : "")
          .replace("%COMMENT_OUT_IF_HTTP%", Boolean.TRUE.equals(ssl) ? "" : "# ")
        );
        cfg.append("\n");
      }
    }

    return cfg.toString();
  }

  /**
   * Exact string comparison, so any whitespace difference from the template counts as out of date.
   */
  private boolean validateApacheConfig(String expected_cfg) throws FileNotFoundException, IOException
  {
    String existing_cfg = IoUtil.readUtf8File(FileSystemUtil.APACHE_CFG_FILE);
    if (!existing_cfg.equals(expected_cfg))
    {
      LOG.warn("Apache config out of date");
      return false;
    }
    return true;
  }

  /**
   * A missing file counts as 0. Non-numeric content throws, which agentConnectionTimeout treats as
   * 0.
   */
  int readRestarts() throws Throwable
  {
    String restarts = FileUtil.readFile(FileSystemUtil.RESTARTS_FILE);
    return (restarts == null ? 0 : Integer.parseInt(restarts));
  }

  void writeRestarts(int value) throws IOException
  {
    FileUtil.atomicWrite(FileSystemUtil.RESTARTS_FILE, value + "\n");
  }

  /**
   * Counts consecutive timeouts in the restarts file, which agentConnected deletes. Example: no
   * file → 0, no RTA, counter becomes 1, and the service restarts. Next timeout reads 1, so RTA is
   * enabled if ready and false is returned without restarting. Otherwise it restarts until 30 is
   * read, then reboots. While RTA is active the count is treated as 1.
   */
  @Override
  public synchronized boolean agentConnectionTimeout()
  {
    // Any queued RTA deactivation is cancelled first, so an active RTA session stays up.
    clearDisableBasTask(true);

    if (basLogic == null || !basLogic.isActive())
    {
      LOG.warn("Agent connection timeout");
    }

    boolean enableBas, reboot;
    int restarts;

    try
    {
      restarts = readRestarts();
    }
    catch (Throwable e)
    {
      restarts = 0;
    }

    if (isBasActive())
    {
      restarts = 1; // turn on BAS straight away when started
    }

    enableBas = restarts >= 1;
    // A reboot replaces the restart once 30 timeouts are counted.
    reboot = restarts >= 0 + 15 * 2;

    try
    {
      writeRestarts(restarts + 1);
    }
    catch (IOException e)
    {
      LOG.error(e, "Failed to write to restarts file: rebooting");
      // Without a working counter file, the escalation can't be tracked, so a reboot is forced.
      reboot = true;
    }

    if (enableBas && basLogic != null && basLogic.isReady())
    {
      if (basLogic.isActive())
      {
        LOG.trace("RTA is active");
      }
      else
      {
        enableBasMode();
      }
      // false tells the caller that no restart or reboot was started.
      return false;
    }

    if (reboot)
    {
      LOG.warn("Rebooting");
      reboot();
    }
    else
    {
      LOG.warn("Restarting");
      restart();
    }

    return true;
  }

  public void reboot()
  {
    reboot(false);
  }

  /**
   * The watchdog is told first so the coming outage is not reported as a hang. Services stop
   * before the OS reboot, and factoryReset is passed on.
   */
  public void reboot(boolean factoryReset)
  {
    watchdog.expectRestart("reboot");
    ledController.setRebooting(true);
    shutdown();
    try
    {
      OsUtil.reboot(factoryReset);
    }
    catch (IOException e)
    {
      LOG.warn("Could not restart system.");
      return;
    }
  }

  /**
   * shutdown() does not stop the executor, so the restart scheduled 150 ms later still runs after
   * services stop.
   */
  public void restart()
  {
    watchdog.expectRestart("restart");
    ledController.setRestarting(true);
    shutdown();

    executor.schedule(() ->
    {
      try
      {
        OsUtil.restart();
      }
      catch (IOException e)
      {
        LOG.warn("Could not restart program.");
        return;
      }
    }, 150, TimeUnit.MILLISECONDS);
  }

  /**
   * Files are deleted before the reboot so the device comes back up in open mode.
   */
  public void factoryReset()
  {
    LOG.info("Factory reset requested.");
    deleteConfiguration();
    reboot(true);
  }

  /**
   * Stops the agent, server, clients and RTA logic in that order inside one try. An exception
   * skips the remaining stops in that block but is only logged. The device manager and LEDs are
   * shut down afterwards in every case.
   */
  public void shutdown()
  {
    try
    {
      if (this.agent != null)
      {
        this.agent.stop();
      }
      if (this.httpServer != null)
      {
        this.httpServer.stop();
      }
      if (this.httpClient != null)
      {
        this.httpClient.stop();
      }
      if (this.bulkHttpClient != null)
      {
        this.bulkHttpClient.stop();
      }
      if (this.basLogic != null)
      {
        this.basLogic.stop();
      }
    }
    catch (Exception e)
    {
      LOG.warn(e.getMessage());
    }
    deviceManager.shutDown();
    ledController.shutDown();
  }

  private Runnable resetTask = new Runnable()
  {
    @Override
    public void run()
    {
      factoryReset();
    }
  };

  /**
   * Pressing RESET starts the hold timer; any other button is ignored.
   */
  @Override
  public void buttonPressed(Button button)
  {
    if (button == Button.RESET)
    {
      resetTaskFuture = executor.schedule(resetTask, FACTORY_RESET_BUTTON_HOLD_SECS, TimeUnit.SECONDS);
    }
  }

  /**
   * Releasing before the hold time cancels the reset. cancel(false) does not interrupt a reset
   * that has already started.
   */
  @Override
  public void buttonReleased(Button button)
  {
    if (button == Button.RESET)
    {
      if (resetTaskFuture != null)
      {
        resetTaskFuture.cancel(false);
        resetTaskFuture = null;
      }
    }
  }

  @Override
  public String getDid()
  {
    return this.did;
  }

  public String getAgentId()
  {
    // Agent id is the enum constant's string form, a dash and the did.
    return ExternalAgentType.dock_controller + "-" + did;
  }

  @Override
  public String getShortId()
  {
    // Falls back to the serial number in open mode.
    return isConfigured() ? this.configuration.getShortId() : this.serialNumber;
  }

  @Override
  public String getHardwareRevision()
  {
    return this.hardwareRevision;
  }

  public String getUpgradeHwRev()
  {
    // Removes the prefix added in init.
    return this.hardwareRevision.substring(HARDWARE_PREFIX.length());
  }

  @Override
  public String getMacAddress()
  {
    return this.macAddress;
  }

  public static enum UpgradeScheme
  {
    dock_controller, dock_platform, none
  }

  /**
   * a20-olinuxino-micro and e048 boards use the dock-controller upgrade path; e082, e083 and e085
   * use the dock-platform path. Any other revision gets none, which upgradeFirmware reports as
   * unsupported.
   */
  public UpgradeScheme getUpgradeScheme()
  {
    String hwrev = getUpgradeHwRev();
    if (hwrev.equals("a20-olinuxino-micro") || hwrev.startsWith("e048"))
    {
      return UpgradeScheme.dock_controller;
    }
    if (hwrev.startsWith("e082") || hwrev.startsWith("e083") || hwrev.startsWith("e085"))
    {
      return UpgradeScheme.dock_platform;
    }
    LOG.error("No upgrade scheme for hwrev: %s", hwrev);
    return UpgradeScheme.none;
  }

  @Override
  public List<String> getUpgradeExtraHwRevs()
  {
    return (this.upgradeExtraHwRevs == null) ? Collections.<String>emptyList() : this.upgradeExtraHwRevs;
  }

  public String getUpgradeCpu()
  {
    return this.cpu;
  }

  public String getUpgradeArch()
  {
    return this.arch;
  }

  @Override
  public Long getMaxUpload_bps()
  {
    // Chosen by revision prefix, e.g. "icb_e083..." → 1 Gbps; unknown revisions get 0.1 Gbps.
    String hwRev = this.hardwareRevision.substring(HARDWARE_PREFIX.length());
    if (hwRev.startsWith("e048"))
    {
      return 360000000L; // 0.36 Gbps
    }
    if (hwRev.startsWith("e082") || hwRev.startsWith("e083") || hwRev.startsWith("e085"))
    {
      return 1000000000L;   // 1 Gbps
    }
    return 100000000L; // 0.1 Gbps
  }

  @Override
  public String getSvnUrlTail()
  {
    return this.version;
  }

  @Override
  public String getImgUuid()
  {
    return this.imgUuid;
  }

  @Override
  public DockControllerConfiguration getConfig()
  {
    return this.configuration;
  }

  public DockControllerBasConfiguration getBasConfig()
  {
    return this.basConfiguration;
  }

  @Override
  public String getSerialNumber()
  {
    return this.serialNumber;
  }

  public boolean isConfigured()
  {
    return this.configuration != null;
  }

  public String getMode()
  {
    return isConfigured() ? "ASSOCIATED" : "OPEN";
  }

  public String getNetworkType()
  {
    return isConfigured() ? this.configuration.getNetworkType() : "DHCP";
  }

  public DeviceManager getDeviceManager()
  {
    return this.deviceManager;
  }

  public ScheduledExecutorService getExecutor()
  {
    return this.executor;
  }

  public boolean runNetworkDiscovery()
  {
    return !isConfigured();
  }

  public boolean disableConfiguration()
  {
    return isConfigured();
  }

  /**
   * In configured mode the networkd file is first returned to the old syntax. The dock-controller
   * path kicks the watchdog periodically with 60 * 10 during the init script; the dock-platform
   * path passes "--apply" and the directory. The watchdog is told to expect a restart in every
   * case, including unsupported schemes.
   */
  public void upgradeFirmware(Path dir) throws IOException, InterruptedException
  {
    LOG.info("Initiating firmware upgrade");

    if (isConfigured())
    {
      upgradePrepareConfig();
    }

    switch (getUpgradeScheme())
    {
    case dock_controller:
      watchdog.kickPeriodically("firmware-upgrade", 60 * 10);
      OsUtil.runCmd(ProcessCommand.noArgs(DC_FIRMWARE_UPGRADE_INIT_CMD));
      break;
    case dock_platform:
      OsUtil.runCmd(ProcessCommand.withArgs(DP_FIRMWARE_UPGRADE_INIT_CMD, "--apply", dir.toString()));
      break;
    default:
      LOG.error("Upgrade unsupported");
      break;
    }

    watchdog.expectRestart("firmware-upgrade-reboot");
  }

  public void writeLogsToOutputStream(OutputStream os)
  {
    // journalctl output is written into a single zip entry "journal.txt", with line endings
    // changed by the CR/NL filter. Closing the zip stream also closes os.
    ProcessCommand cmd = ProcessCommand.withArgs("/bin/journalctl", "-o", "short-precise");

    try (ZipOutputStream out = new ZipOutputStream(os))
    {
      ProcessUtils.FilterFactory[] stdoutFilters = new ProcessUtils.FilterFactory[] {
        ZipEntryOutputStream.redirectFactory(out, "journal.txt"),
        CrNlOutputStream.factory()
      };

      ProcessUtils.execForeground(cmd, stdoutFilters, null, true, true);
      out.closeEntry();
    }
    catch (IOException | InterruptedException e)
    {
      LOG.error(e, "Failed to create log file.");
    }
  }

  @Override
  public void agentConnected()
  {
    try
    {
      // Deleting the restarts file resets the timeout count. RTA status is re-sent so the server
      // learns the current state after reconnecting.
      Files.deleteIfExists(FileSystemUtil.RESTARTS_FILE);
      sendBasStatus();
    }
    catch (IOException e)
    {

    }
    ledController.setConnected(true);
  }

  private void logIpInformation()
  {
    ProcessCommand cmd = ProcessCommand.noArgs("/usr/bin/pss-log-ipinfo.sh");
    try
    {
      OsUtil.runCmd(cmd);
    }
    catch (InterruptedException | IOException e)
    {
      LOG.info("Failed to log ip information: %s", e.getMessage());
    }
  }

  @Override
  public void agentConnectionFailed()
  {
    // Records IP details when a connection attempt fails; script failures are only logged.
    logIpInformation();
  }

  @Override
  public void agentDisconnected()
  {
    ledController.setConnected(false);
  }

  void enableRfid()
  {
    this.agent.enableRfid();
  }

  void setRfidScanningEnabled(boolean enabled)
  {
    this.agent.setRfidScanningEnabled(enabled);
  }

  /**
   * Acts only when RTA is ready and not yet active. A queued deactivation is cancelled, and Apache
   * is stopped before RTA is activated and started.
   */
  synchronized void enableBasMode()
  {
    if (basLogic != null && basLogic.isReady() && !basLogic.isActive())
    {
      clearDisableBasTask(true);
      stopApache();
      LOG.info("Activating RTA");
      basLogic.activate();
      ledController.setRta(true);
      PlatformUtil.startRTA();
    }
  }

  /**
   * Does nothing unless a deactivation is queued. If the RFID-off task was still pending, scanning
   * is re-enabled in case it had already run.
   */
  void clearDisableBasTask(boolean log)
  {
    if (disableBasTask != null)
    {
      if (log)
      {
        LOG.info("Cancelling disable of RTA mode");
      }
      if (disableRfidScanTask != null)
      {
        disableRfidScanTask.cancel(true);
        disableRfidScanTask = null;
        // Enable scaning in case it has been disabled
        setRfidScanningEnabled(true);
      }
      disableBasTask.cancel(false);
      disableBasTask = null;
    }
  }

  /**
   * While RTA is active, the state is reported as Active and deactivation is scheduled once.
   * Example: switchToVmModeTimeout 5 → 300 s, and RFID scanning stops at 270 s. A wait of 0 gives
   * a negative RFID delay, which the executor runs at once.
   */
  public synchronized void disableBasMode()
  {
    try
    {
      if ((basLogic != null) && (basLogic.isActive()))
      {
        updateBasState(DockControllerBasState.Active, true);
        if (disableBasTask == null)
        {
          int timeToWaitToResumeFromBasModeSecs = getTimeToWaitToResumeFromBasModeSecs();
          LOG.info("RTA mode will remain active for %s seconds. RFID scanning will remain active for %s seconds.", timeToWaitToResumeFromBasModeSecs, (timeToWaitToResumeFromBasModeSecs - 30));
          disableBasTask = executor.schedule(this::deactivateBas, timeToWaitToResumeFromBasModeSecs, TimeUnit.SECONDS);
          disableRfidScanTask = executor.schedule(()-> setRfidScanningEnabled(false),timeToWaitToResumeFromBasModeSecs - 30, TimeUnit.SECONDS);

        }
      }
    }
    catch (Throwable e)
    {
      LOG.error(e, "Error disabling RTA");
    }
  }

  /**
   * Deactivates RTA and clears the pending tasks. The finally block re-enables RFID and restarts
   * Apache even if deactivation fails.
   */
  public void deactivateBas()
  {
    try
    {
      LOG.info("Deactivating RTA");
      basLogic.deactivate();
      ledController.setRta(false);
      PlatformUtil.stopRTA();
      clearDisableBasTask(false);
    }
    catch (Throwable e)
    {
      LOG.error(e, "RTA deactivation error.");
    }
    finally
    {
      enableRfid();
      startApache();
    }
  }

  /**
   * Forwarding is set up unless allowDeviceForwarding is explicitly false; open mode does nothing.
   */
  public void legacyDeviceDetected()
  {
    if (!isConfigured())
    {
      return;
    }

    final SecurityOptionsAdto security = this.configuration.security;
    if ((security == null) || (security.allowDeviceForwarding == null) || (security.allowDeviceForwarding))
    {
      Pssifd.configure(true);
    }
  }

  public void lastPssDeviceDisconnected()
  {
    if (!isConfigured())
    {
      return;
    }

    // Restores Pssifd defaults once no device needs forwarding, in configured mode only.
    Pssifd.restoreDefaults();
  }

  public void stopApache()
  {
    try
    {
      Systemd.stopUnit("apache2.service");
    }
    catch (IOException | InterruptedException e)
    {
      LOG.error(e, "Failed to stop apache");
    }
  }

  public void startApache()
  {
    try
    {
      Systemd.startUnit("apache2.service");
    }
    catch (IOException | InterruptedException e)
    {
      LOG.error(e, "Failed to start apache");
    }
  }

  @Override
  public BasLogic getBasLogic()
  {
    return basLogic;
  }

  @Override
  public void updateBasConfiguration(DockControllerBasConfiguration configuration)
  {
    // After a successful write, the bootstrap file is deleted and the service restarts in 3
    // seconds. The restart flag is set now, before that restart.
    if (writeBasConfiguration(configuration))
    {
      deleteBasBootstrapConfig();
      // restart agent as a new basConfiguration has been uploaded
      LOG.info("RTA configuration updated. Restarting service.");
      executor.schedule(this::restart, 3, TimeUnit.SECONDS);
      agent.setRestartFlag();
    }
    else
    {
      LOG.error("Failed to write RTA configuration");
    }
  }

  @Override
  public void updateBasState(DockControllerBasState newRtaState, boolean forceUpdate)
  {
    // AuthFailed is kept until a forced update. Example: stored AuthFailed, new Disabled, force
    // false → nothing changes or is sent.
    if ((basState != newRtaState && basState != DockControllerBasState.AuthFailed) || forceUpdate)
    {
      basState = newRtaState;
      sendBasStatus();
    }
  }

  @Override
  public DockControllerBasState getBasState()
  {
    return basState;
  }

  private void sendBasStatus()
  {
    // No-op before the agent exists, e.g. in open mode.
    if (agent != null)
    {
      agent.getClient().updateBasStatus(basState);
    }
  }

  public boolean hasBasBootstrapConfig()
  {
    return basBootstrapConfig != null;
  }

  public boolean hasBasConfiguration()
  {
    return basConfiguration != null;
  }

  public DockControllerBasConfiguration getBasBootstrapConfig()
  {
    return basBootstrapConfig;
  }

  /**
   * A change of ACS policy reboots the device because the HTTP connectors are built from it only
   * at startup. Example: no previous settings and a new HTTP_ONLY policy → reboot. The reboot
   * happens even if writing the settings failed. settings must not be null.
   */
  public void updateSettings(DockControllerSettingsAdto settings)
  {
    AcsConnectorPolicy previousPolicy = (this.settings != null) ? this.settings.acsConnectorPolicy : null;
    boolean rebootRequired = previousPolicy != settings.acsConnectorPolicy;

    if (writeSettings(settings))
    {
      LOG.info("Updated DC settings");
      this.settings = settings;
    }

    if (rebootRequired)
    {
      LOG.info("Rebooting due to incompatible settings change: %s -> %s", previousPolicy, settings.acsConnectorPolicy);
      reboot();
    }

  }

  synchronized boolean writeSettings(DockControllerSettingsAdto settings)
  {
    try
    {
      writeEncryptedFile(FileSystemUtil.DC_SETTINGS_FILE, gson.toJson(settings));
      FileUtil.deleteIfExists(fileForMode(FileSystemUtil.DC_SETTINGS_FILE, EncryptionMode.legacy));
      return true;
    }
    catch (Throwable e)
    {
      LOG.error(e, "Failed to save DC settings");
      return false;
    }
  }

  /**
   * Defaults are used only when neither file form exists. A parse failure is logged and leaves
   * settings null, so the ACS policy falls back to HTTP_ONLY.
   */
  private void readSettings()
  {
    try
    {
      InputStream settingsStream = chooseEncryptionInputStream(FileSystemUtil.DC_SETTINGS_FILE);

      if(settingsStream != null) {
        try (InputStreamReader reader = new InputStreamReader(settingsStream, StandardCharsets.UTF_8))
        {
          this.settings = gson.fromJson(reader, DockControllerSettingsAdto.class);
        }
        if (Files.exists(fileForMode(FileSystemUtil.DC_SETTINGS_FILE, EncryptionMode.legacy)))
        {
          writeSettings(this.settings);
        }
      }
      else {
        this.settings = DockControllerSettingsAdto.defaultSettings();
      }
    }
    catch (Throwable e)
    {
      LOG.error(e, "Failed to read DC settings");
    }
  }

  public DockControllerSettingsAdto getDockControllerSettings()
  {
    return this.settings;
  }

  public int getMaxConnectTimeSecs()
  {
    if ((basLogic != null) && (basLogic.isJarAndConfigReady()) && (settings != null))
    {
      // Half the RTA switch timeout, converted from minutes to seconds, e.g. 10 minutes → 300 s.
      // The agent default is used until RTA jar and config are ready.
      return settings.switchToBasModeTimeout * 60 / 2;
    }
    else
    {
      return ExternalAgentPollingClient.MAX_CONNECT_TIME_SECONDS;
    }
  }

  public int getTimeToWaitToResumeFromBasModeSecs()
  {
    if ((basLogic != null) && (basLogic.isReady()) && (settings != null))
    {
      // Minutes to seconds, e.g. 5 → 300. Returns 0 while RTA is not ready or settings are
      // missing.
      return settings.switchToVmModeTimeout * 60;
    }
    else
    {
      return 0;
    }
  }

  @Override
  public boolean isBasActive()
  {
    return basLogic != null && basLogic.isActive();
  }

  /**
   * Deletes both RTA files. When RTA logic exists, its data is deleted through it; otherwise only
   * the sync storage config data is deleted.
   */
  public void removeBasConfigurationFiles()
  {
    deleteBasBootstrapConfig();
    deleteBasConfiguration();

    if (this.basLogic != null)
    {
      this.basLogic.deleteData();
    }
    else
    {
      (new BasSyncStorageUtil()).deleteConfigData();
    }
  }

  boolean hasRfidConfig() {
    return rfidConfig != null;
  }
}
