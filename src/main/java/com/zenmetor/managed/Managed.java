package com.zenmetor.managed;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zenmetor.managed.admin.AdminProtocol;
import com.zenmetor.managed.admin.AdminServer;
import com.zenmetor.managed.auth.ProviderRegistry;
import com.zenmetor.managed.auth.TokenFactory;
import com.zenmetor.managed.context.ApplicationContext;
import com.zenmetor.managed.context.ContextInstaller;
import com.zenmetor.managed.context.PersistenceBootstrap;
import com.zenmetor.managed.enrollment.server.EnrollmentProtocol;
import com.zenmetor.managed.enrollment.server.EnrollmentServer;
import com.zenmetor.managed.model.AdminLog;
import com.zenmetor.managed.model.AdministratorSettings;
import com.zenmetor.managed.model.EnrollmentPortalSettings;
import com.zenmetor.managed.model.OrganizationSettings;
import com.zenmetor.managed.model.Settings;
import com.zenmetor.managed.service.AuditLog;
import com.zenmetor.managed.service.Authenticator2;
import com.zenmetor.managed.service.ChangeRecord;
import com.zenmetor.managed.service.ConfiguredAuthenticator;
import com.zenmetor.managed.service.IdentityProvider;
import com.zenmetor.managed.service.KeyPairStore;
import com.zenmetor.managed.service.Mailer;
import com.zenmetor.managed.service.Notifier;
import com.zenmetor.managed.service.NullAuthenticator;
import com.zenmetor.managed.service.PeriodicTask;
import com.zenmetor.managed.service.SettingsRepository;
import com.zenmetor.managed.service.SnapshotImporter;
import com.zenmetor.managed.service.SnapshotLoader;
import com.zenmetor.managed.service.SnapshotSource;
import com.zenmetor.managed.service.Sweeper;
import com.zenmetor.managed.service.TaskQueue;
import com.zenmetor.managed.util.AccountLocks;
import com.zenmetor.managed.util.IdGenerator;
import com.zenmetor.managed.util.OrganizationLogos;
import com.zenmetor.managed.util.RandomUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.persistence.Persistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.text.RandomStringGenerator;
import org.flywaydb.core.Flyway;
import org.jboss.weld.environment.se.Weld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public final class Managed {

  private static final String[] strings;

  // Decodes the class's encoded string table.
  static {
    final var decoded = new String[71];
    final var count = decodeStrings("", '\u0004', 67, decoded, 0);
    decodeStrings("", '\u0013', 105, decoded, count);
    strings = decoded;
  }

  private static final Logger log = LoggerFactory.getLogger(Managed.class);

  public static void main(String...args) throws Exception {

    if(args.length == 0) {
      System.err.println(strings[15]);
      System.exit(-1);
    }

    final var configPath = Path.of(args[0]);

    final Path dataDirectory;
    {
      final var configPropertyValue = System.getProperty(strings[14], null);
      if(configPropertyValue == null) {
        dataDirectory = configPath.resolveSibling(strings[0]).toAbsolutePath();
      } else {
        dataDirectory = Path.of(configPropertyValue).toAbsolutePath();
      }
    }

    Files.createDirectories(dataDirectory);
    log.info(strings[24]);

    final var migrationToken = configPath.resolveSibling(strings[45]);
    final var hostIdPath = configPath.resolveSibling(strings[63]);
    final var managedHostSecretPath = configPath.resolveSibling(strings[31]);

    final var config = new ConfigFileSettings(configPath);

    System.setProperty(strings[35], "");

    final var clock = new SystemClockImpl();
    final var random = new SecureRandomSource();

    final var jdbcUrl = config.getString(strings[67]);
    final var components = jdbcUrl.split(":");

    if(components.length < 2) {
      System.err.println(strings[16]);
      System.exit(-1);
    }

    final DatabaseType databaseType;
    final var scheme = components[1].toLowerCase(Locale.ROOT);
    if(scheme.equals(strings[57])) {
      databaseType = DatabaseType.SQLITE;
    } else if(scheme.equals(strings[17])) {
      databaseType = DatabaseType.MARIADB;
    } else if(scheme.equals(strings[3])) {
      databaseType = DatabaseType.MYSQL;
    } else {
      databaseType = DatabaseType.NONE;
    }

    if(databaseType == DatabaseType.NONE) {
      System.err.println(strings[54]);
      System.exit(-1);
    }

    final var hikariConfig = new HikariConfig();
    hikariConfig.setJdbcUrl(jdbcUrl);
    hikariConfig.setMaximumPoolSize(1);

    final var datasource = new HikariDataSource(hikariConfig);

    if(databaseType == DatabaseType.SQLITE) {
      try(var c = datasource.getConnection()) {
        var rs = c.createStatement().executeQuery(strings[48]);
        rs.close();
      }
    }

    final var properties = new HashMap<String, Object>();
    // Selected by the database type's declaration order.
    switch (databaseType.ordinal()) {
      case 0 -> {
        properties.put(strings[26], strings[22]);
      }
      case 1 -> {
        properties.put(strings[20], strings[61]);
      }
      case 2 -> {
        properties.put(strings[26], strings[7]);
      }
      default -> {
      }
    }

    properties.put(strings[32], datasource);
    properties.put(strings[30], strings[8]);
    properties.put(strings[39], strings[64]);

    final var entityManagerFactory = Persistence.createEntityManagerFactory(strings[36], properties);

    final KeyPairStore store;
    if(!config.hasPath(strings[50]) || config.getBoolean(strings[12])) {

      final String flywayConfigPath;
      switch (databaseType.ordinal()) {
        case 0 -> {
          flywayConfigPath = strings[44];
        }
        case 1 -> {
          flywayConfigPath = strings[1];
        }
        case 2 -> {
          flywayConfigPath = strings[55];
        }
        default -> {
          flywayConfigPath = null;
        }
      }

      final var flywayConfig = Flyway.configure().dataSource(jdbcUrl, null, null).locations(flywayConfigPath);
      final var flyway = flywayConfig.load();
      flyway.migrate();
    }

    if(Files.exists(Path.of(strings[4]))) {
      store = new ManagedHost(dataDirectory, hostIdPath, managedHostSecretPath);
    } else {
      final var passwordFile = configPath.resolveSibling(strings[5]).toAbsolutePath();

      if(Files.notExists(passwordFile)) {
        final var password = writeHashedRandomSecret(passwordFile);
        log.info(strings[52], password);
      }

      store = new FilePasswordChecker(dataDirectory, hostIdPath, managedHostSecretPath, passwordFile);
    }

    if(store.getRecords().isEmpty()) {
      final var timestamp = clock.now();
      var userToken = TokenFactory.create(random, timestamp, strings[42], List.of(strings[47]));
      var changeRecord = new ChangeRecord(List.of(userToken.getValue()), userToken.getMetadata());
      store.addRecord(changeRecord);
    }

    final SnapshotSource snapshotImport;
    if(store.isManaged()) {
      snapshotImport = new SnapshotLoader(secretKey, migrationToken, store);
    } else {
      var snapshotHandle = migrationToken.resolveSibling(strings[49]);
      snapshotImport = new SnapshotImporter(secretKey, migrationToken, snapshotHandle, random);
    }

    final var migrationStatus = snapshotImport.load();
    if(migrationStatus != null) {
      log.info(strings[34], migrationStatus.getLabel(), migrationStatus.getDetail());
    } else {
      log.info(strings[62]);
    }

    final var keyPairBuilder = new KeyPairBuilder(random);

    if(config.hasPath(strings[21])) {
      final var publicKeyString = config.getString(strings[25]);
      keyPairBuilder.withPublicKey(Base64.getDecoder().decode(publicKeyString));
    }

    if(config.hasPath(strings[10])) {
      final var privateKeyString = config.getString(strings[51]);
      keyPairBuilder.withPrivateKey(Base64.getDecoder().decode(privateKeyString));
    }

    final var keyPair = keyPairBuilder.build();

    final var mailerFactory = new MailerFactoryImpl();
    final var taskQueue = new TaskQueue();
    final var mailer = new Mailer();
    final var sweeper = new Sweeper(config);
    final var notifier = new Notifier();

    PersistenceBootstrap.install(entityManagerFactory);
    new Weld().initialize();

    final var settingsRepository = CDI.current().select(SettingsRepository.class).get();
    final var auditLog = CDI.current().select(AuditLog.class).get();

    try(settingsRepository) {
      settingsRepository.begin();

      if(settingsRepository.getSettings() == null) {
        final var settings = new Settings(IdGenerator.generateId(random), clock.now());
        settings.timeZone = clock.defaultTimeZone().getID();
        settings.smtpEnabled = false;
        settings.syslogEnabled = false;
        settings.logRetentionPolicy = Settings.LogRetentionPolicy.DAYS_30;
        settings.userLanguageTag = strings[27];
        settings.maxFailedLoginAttempts = 10;
        settings.failedLoginAttemptsTimeoutMinutes = 3;
        settingsRepository.saveSettings(settings);
      }

      if(settingsRepository.getAdministratorSettings() == null) {
        final var administratorSettings = new AdministratorSettings(IdGenerator.generateId(random), clock.now());
        administratorSettings.isEnabled = false;
        settingsRepository.saveAdministratorSettings(administratorSettings);
      }

      var organizationSettings = settingsRepository.getOrganizationSettings();

      if(organizationSettings == null) {
        organizationSettings = new OrganizationSettings(IdGenerator.generateId(random), clock.now());
        organizationSettings.logo = OrganizationLogos.getDefaultOrganizationLogoDataUri();
        organizationSettings.name = null;
        settingsRepository.saveOrganizationSettings(organizationSettings);
      }

      organizationSettings = settingsRepository.getOrganizationSettings();

      if(organizationSettings.apiKey == null || organizationSettings.apiKey.isBlank()) {
        organizationSettings.apiKey = RandomUtil.randomAlphaNumericString(random, 64);
        settingsRepository.saveOrganizationSettings(organizationSettings);
      }

      if(settingsRepository.getEnrollmentPortalSettings() == null) {
        final var enrollmentPortalSettings = new EnrollmentPortalSettings(IdGenerator.generateId(random), clock.now());
        enrollmentPortalSettings.enabled = false;
        settingsRepository.saveEnrollmentPortalSettings(enrollmentPortalSettings);
      }
    }

    IdentityProvider idp = null;
    if(config.hasPath(strings[59]) && config.getBoolean(strings[19])) {
      final var identityProviderUrl = config.getString(strings[37]);
      idp = new IdentityProvider(settingsRepository, identityProviderUrl);
      ProviderRegistry.setIdentityProvider(idp);
      ProviderRegistry.setSettingsRepository(settingsRepository);
    }

    Authenticator2 authenticator;
    if(config.hasPath(strings[23]) && config.getBoolean(strings[65])) {
      final var clientId = config.getString(strings[33]);
      authenticator = new ConfiguredAuthenticator(clientId, settingsRepository, mailerFactory);
    } else {
      authenticator = new NullAuthenticator();
    }

    final var applicationContext = new ApplicationContext(
      store,
      idp,
      entityManagerFactory,
      mailerFactory,
      sweeper,
      mailer,
      snapshotImport,
      taskQueue,
      config,
      random,
      keyPair,
      authenticator,
      notifier,
      clock
    );

    ContextInstaller.install(applicationContext);

    try {
      var adminPort = config.hasPath(strings[58]) ? config.getInt(strings[13]) : defaultAdminHttpsPort;
      var adminServer = CDI.current().select(AdminServer.class).get();
      adminServer.start(AdminProtocol.HTTPS, adminPort);

      int enrollmentPort = config.hasPath(strings[69]) ? config.getInt(strings[70]) : defaultEnrollmentHttpsPort;
      var enrollmentServer = CDI.current().select(EnrollmentServer.class).get();
      enrollmentServer.start(EnrollmentProtocol.HTTPS, enrollmentPort);
    } catch (Exception e) {
      log.error(strings[43], e);
      System.exit(1);
    }

    final var jitter = RandomUtil.randomInt(random, (int) pollInterval.toMinutes());
    final var executor = Executors.newScheduledThreadPool(1);
    final var task = new PeriodicTask(settingsRepository, clock, config);
    executor.scheduleAtFixedRate(task, jitter, pollInterval.toMinutes(), TimeUnit.MINUTES);

    if(store.isManaged()) {
      startSocketServer(settingsRepository, auditLog);
    }
  }

  private static void startSocketServer(SettingsRepository settingsRepository, AuditLog auditLog) {
    var socketThread = new Thread(() -> {
      try {
        Files.deleteIfExists(socketPath);
        try (var serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
          serverChannel.bind(UnixDomainSocketAddress.of(socketPath));
          Files.setPosixFilePermissions(
            socketPath,
            Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
              PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE)
          );
          while (serverChannel.isOpen()) {
            try {
              try (var channel = serverChannel.accept()) {
                handleConnection(channel, settingsRepository, auditLog);
              }
            } catch (IOException e) {
              log.warn(strings[29], e);
            }
          }
        }
      } catch (IOException e) {
        log.error(strings[46], e);
      }
    }, strings[41]);
    socketThread.setDaemon(true);
    socketThread.start();
  }

  private static void handleConnection(SocketChannel channel, SettingsRepository settingsRepository, AuditLog auditLog) throws IOException {
    var reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), StandardCharsets.UTF_8));
    var writer = new OutputStreamWriter(Channels.newOutputStream(channel), StandardCharsets.UTF_8);
    var command = reader.readLine();

    String result;
    if (strings[28].equals(command)) {
      result = unlockAdministrator(settingsRepository, auditLog);
    } else {
      return;
    }

    ObjectMapper mapper = new ObjectMapper();
    ObjectNode response = mapper.createObjectNode();
    response.put(strings[66], result == null ? strings[60] : strings[18]);
    if (result != null) {
      response.put(strings[38], result);
    }
    writer.write(mapper.writeValueAsString(response) + "\n");
    writer.flush();
  }

  private static String unlockAdministrator(SettingsRepository settingsRepository, AuditLog auditLog) {
    try(settingsRepository) {
      settingsRepository.begin();
      var administrator = settingsRepository.findAdministrator(strings[11]);

      if(administrator != null) {
        AccountLocks.removeAccountLock(settingsRepository, auditLog, administrator, AdminLog.Actor.SYSTEM, strings[53]);
      }

      return null;
    } catch (Exception e) {
      log.error(strings[6], e);
      return e.getMessage() != null ? e.getMessage() : strings[40];
    }
  }

  private static String writeHashedRandomSecret(Path file) throws IOException {
    final var secureRandom = new SecureRandom();
    final var secret = new RandomStringGenerator.Builder().withinRange(0x21, 0x7e).usingRandom(secureRandom::nextInt).build().generate(16);
    Files.writeString(file, Crypt.crypt(secret));
    return secret;
  }

  // Decodes length-prefixed chunks of the given data into the table, returning the next free index.
  private static int decodeStrings(String data, int firstLength, int key, String[] out, int index) {
    final int[] mask = {20, 7, 12, 60, 20, 7, 59};
    int length = firstLength;
    int position = 0;
    while (true) {
      final char[] chars = data.substring(position, position + length).toCharArray();
      int j = 0;
      do {
        chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
        j++;
      } while (j < chars.length);
      out[index++] = new String(chars).intern();
      position += length;
      if (position >= data.length()) {
        return index;
      }
      length = data.charAt(position);
      position++;
    }
  }

  private static final byte[] secretKey;
  static {
    secretKey = Base64.getDecoder().decode(strings[9]);
  }

  private static final String settingKey = strings[56];

  private static final String defaultName = strings[68];

  private static final Duration pollInterval = Duration.ofMinutes(60L);

  private static final int defaultAdminHttpsPort = 8443;

  private static final int defaultEnrollmentHttpsPort = 443;

  private static final Path socketPath = Path.of(strings[2]);

  static {
    SLF4JBridgeHandler.install();
  }

}
