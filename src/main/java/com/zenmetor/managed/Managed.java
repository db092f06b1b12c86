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
import com.zenmetor.managed.service.Authenticator;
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
    final var count = decodeStrings("3%;\u001e\u00134(.\f$4\u0019#,u\u001b5k\u000b4,*\u00126\u0011x0\"\u000fx)\u00199%(\u001a3j\u000b8'$\u0005:=<\u000e;\u0011x0\"\u000fx)\u00199%(\u001a3i\u001087;\u000e6 \"\u00169i\b67<\b86\u001c\"\u0011%&\u00132 X#+o\n9(\u00174/o\u000b?!X6 \"\u00169-\u000b#6.\u000b86\"86(Q?-\u001a26!\u001e#!V3-.\u00132'\fy\t6,\u0006\b<>%#\u001a40\u00049+!\u001a,3t%4\u0018\u000112)\f\n\u001duH\u001e\u0013)=<|1%&.\t\u00030\u001a\u001f\u001e\u001cJ\u001a<\u0019|s\u0000\u0017\u001c/\u000b8y\f<!6\fy4\n>2.\u000b2\u00056 \"\u00169\u00133%;\u001e5%\u000b2j\"\u001606\u0019#- \u0011$\n6 \"\u00169j\b86;\u0015:%!\u001e0!\u001cy .\u000b6\u0000\u0011%!,\u000b86\u0001*\u00027.\u00182~X=%9\u001ewi\u001266o\u00126*\u00190!+Q=%\nwx,\u00109\"\u00110d)\u0016;!F.\u001e*9\u001e;-\u001cw .\u000b6&\u0019$!o*\u0005\bBw!7\u000f2'\f2 o\u00153&\u001bmx;\u0006'!FmjaQ\u0007:%=\u00166 \u001a\u000526=\u0010%\u0018> *\u0011#-\f.\u0014=\u0010!-\u001c26a\u001a9%\u001a;!+\u0011?--\u001a%*\u0019#!a\u001b>%\u00142';\u000b<!6\fy4\r5(&\u001c-86(Q?-\u001a26!\u001e#!V4+\"\u0012\"*\u0011#=a\u001b>%\u00142';Q\u0004\u00154>0*;>%\u00142';\u001561;\u00172*\f>'.\u000b86V2*.\u001d;!\u001c\u001c\u00040.\r#-\u00160d;\u00172d\u00156*.\u00182 X$!=\t>'\u001d\u000b<!6\fy4\r5(&\u001c\u0011?--\u001a%*\u0019#!a\u001b>%\u00142';\u00022*\u0006\"*#\u00104/\u0018\u0004+,\u001420X4+!\u00112'\f>+!_1%\u0011;!+\u0016?--\u001a%*\u0019#!a\u00175)J3 #Q61\f8\u000b#(<R<!\u0001y4*\u0012\u001f?--\u001a%*\u0019#!a\u001c8*\u00162';\u00168*V3%;\u001e$+\r%'*\u001661;\u00172*\f>'.\u000b86V4(&\u001a9013\u0010\u001a-(\r60\u00118*o\u0004*~X,9#86(Q=&\u0017$7a\b2(\u001cy7*Q66\u001b?-9\u001ay-\u000b8(.\u000b>+\u0016\u0007:%!\u001e0!\u001c\u0014> *\u0011#-\f.\u0014=\u0010!-\u001c26a\n%(\u0007:!<\f6#\u001d\"?--\u001a%*\u0019#!a\u000f?=\u000b>'.\u0013\b*\u0019:-!\u0018\b7\f%%;\u001a0=\r\u0002*$\u001183\u0016w!=\r86\r\"*#\u00104/U$+,\u001420\f>*<\u000b6(\u001460&\u00109!\u0011%&\u00132 X#+o\f#%\n#d;\u00172d0\u0003\u0010\u001f,w7\u001d%2*\r$", '\u0004', 67, decoded, 0);
    decodeStrings("\u001e\u0002\u0004&\u000e\u001e3\t\u0006_1\u001fA!\u001e\u0006\u00008\u001c\u000f\u0010\u0007\u0002'\u001c\u001a;\u0012\u0000K!\u0012\u00057\u0013\u0019(\u0000\f-]\u001d=\u001e\u0005\u0000!]\u001d7\u000f\u0018\u0000']\b3\u0014\u0002\u00001\u0005\u001c\n\b<\u0013\u0017-<$\u00120/r\u0017\u0001\u0010'\u0013\u000f>\"\u0003\n1\u0018S\u0005<\"\f\u000e\u0000\u0004%\u000e\u0006=\t@\u00014\t\u0013\u0019\u000f\u00114\u001f\u000f!\u0018@\b<\u001a\u001c3\t\u0007\n;\u000e\f\u0016\u000b\u001c&S\u001e \u0014\u0018\u0004!\u0018\u001a4\u0000\f!\u0014\u000f>]\u000f\u00018\u0014\u0000r\r\u000f\u0016&\n\u0001 \u0019TE.\u0000!(\u0000\t:\u001e\u00057\u0019N\u0011=\u000f\u0001'\u001a\u0006E!\u0015\u000br\u0011\u0001\u00064\u0011N!\u0012\r\u000e0\t7(\u0000\u0016 \r\u001e=\u000f\u001a\u00001]\n3\t\u000f\u00074\u000e\u000br\t\u0017\u00150FN'\u000e\u000bE&\f\u0002;\t\u000bIu\u0010\u000f \u0014\u000f\u00017]\u0001 ]\u0003\u001c&\f\u0002\u0013\u001e\u0002\u0004&\u000e\u001e3\t\u0006_1\u001fA!\u001e\u0006\u00008\u001c\b\u000e\u000b\u0011!\u0014\u00005\u000e\u0006\u000e\u001f\t<\t\u000b\n\u001c\n\b<\u0013@\"\u0012\u001c\u0011\u0018\u0014\n\u0000;\t\u0007&\u0004>\u0017:\u000b\u00076\u0018\u001cK0\u0013\u000f0\u0011\u000b\u0001\u0002\u0012\u0005$\u0012\u001c\u0002{\u0015\u00070\u0018\u001c\u000b4\t\u000b|\u0019\u0007\u00049\u0018\r&S#\u0004'\u0014\u000f\u0016?*\f4\u0011\u000b1\t\u00123\u0001E8\u0014\t \u001c\u001a\f:\u0013N&\u0012\u0005\u0000;\u0013\t\u0002\u0016x\u001e\u000b \t\u0007\u0003<\u001e\u000f&\u0018@\u00150\u0010D\u0012\u001c\u0002{\u0015\u00070\u0018\u001c\u000b4\t\u000b|\u001f\u0001\n!S\u0003=\u0019\u000b\t{\u0013\u000f?\u0014\u0000\u0002{>\u000f?\u0018\u0002&4\u000e\u000b\u0006\u0012;\u000b1\u0018\u001c!\u001e\u0001\u00170\u000e 3\u0010\u0007\u000b2.\u001a \u001c\u001a\u00002\u0004\u0015\u001c\u001b\u0011=\u0018\u0000&\u0014\r\u0004!\u0012\u001c|\u0018\u0000\u00047\u0011\u000b6\u0006\u000e\u001a\u0004!\b\u001d\f\u0019\u000f\u00114\u001f\u000f!\u0018@\u0010'\u0011\u00070\u000f\u000b4\u001a\u000b6\u000f\u0018\u0000\u0017:\u0011\u0002?\u0018\u0000\u0011{\r\u0001 \t\u000f\u0018\u0000\u0017:\u0011\u0002?\u0018\u0000\u0011{\r\u0001 \t", '\u0013', 105, decoded, count);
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
    final var certificatePath = configPath.resolveSibling(strings[63]);
    final var privateKeyPath = configPath.resolveSibling(strings[31]);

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
        c.createStatement().executeQuery(strings[48]).close();
      }
    }

    final var properties = new HashMap<String, Object>();
    switch (databaseType) {
      case SQLITE -> {
        properties.put(strings[26], strings[22]);
      }
      case MARIADB -> {
        properties.put(strings[20], strings[61]);
      }
      case MYSQL -> {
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

      final String flywayLocation;
      switch (databaseType) {
        case SQLITE -> {
          flywayLocation = strings[44];
        }
        case MARIADB -> {
          flywayLocation = strings[1];
        }
        case MYSQL -> {
          flywayLocation = strings[55];
        }
        default -> {
          flywayLocation = null;
        }
      }

      Flyway.configure().dataSource(jdbcUrl, null, null).locations(flywayLocation).load().migrate();
    }

    if(Files.exists(Path.of(strings[4]))) {
      store = new ManagedHost(dataDirectory, certificatePath, privateKeyPath);
    } else {
      final var passwordFile = configPath.resolveSibling(strings[5]).toAbsolutePath();

      if(Files.notExists(passwordFile)) {
        final var password = writeHashedRandomSecret(passwordFile);
        log.info(strings[52], password);
      }

      store = new FilePasswordChecker(dataDirectory, certificatePath, privateKeyPath, passwordFile);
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

    Authenticator authenticator;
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
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    SLF4JBridgeHandler.install();
  }

}
