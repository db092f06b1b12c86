package com.zenmetor.managed;

import com.zenmetor.managed.api.KeyPairChangeListener;
import com.zenmetor.managed.api.LineHandler;
import com.zenmetor.managed.api.ManagedException;
import com.zenmetor.managed.api.TlsKeyPair;
import com.zenmetor.managed.service.ChangeRecord;
import com.zenmetor.managed.service.KeyPairStore;
import com.zenmetor.managed.util.pem.PemReader;
import com.zenmetor.managed.util.pem.PemWriter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.io.input.Tailer;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileKeyPairStore implements KeyPairStore {
    private static final String[] strings = decryptStrings();

    private static final String version;

    static {
        version = ManagedHost.class.getPackage().getImplementationVersion();
    }

    public String getVersion() {
        return version;
    }

    private static final Logger log = LoggerFactory.getLogger(FileKeyPairStore.class);

    private final static Lock lock = new ReentrantLock();

    private final List<KeyPairChangeListener> listeners = new ArrayList<>();

    private final Path directory;

    private final Path certificatePath;

    private final Path privateKeyPath;

    private static final Duration pollInterval = Duration.ofSeconds(30);

    private static final Duration tailDelay = Duration.ofMillis(10);

    private final static ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(
            0, new BasicThreadFactory.Builder().namingPattern(strings[12]).daemon(true).build());

    private final static ExecutorService tailExecutor = new ThreadPoolExecutor(
            0, 10, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<>(),
            new BasicThreadFactory.Builder().namingPattern(strings[13]).daemon(true).build());

    private final Queue<TailLogListener> tailers;

    private boolean loaded;

    private TlsKeyPair cachedKeyPair;

    FileKeyPairStore(Path directory, Path certificatePath, Path privateKeyPath) {
        this.directory = directory;
        this.tailers = new ConcurrentLinkedQueue<>();
        this.certificatePath = certificatePath;
        this.privateKeyPath = privateKeyPath;
        scheduler.scheduleAtFixedRate(
                this::pruneTailers, pollInterval.toMillis(), pollInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public Optional<TlsKeyPair> getKeyPair() {
        lock.lock();
        try {
            if (loaded) {
                return Optional.ofNullable(cachedKeyPair);
            }
            if (Files.isRegularFile(certificatePath) && Files.isRegularFile(privateKeyPath)) {
                String certPem = new String(Files.readAllBytes(certificatePath));
                String keyPem = new String(Files.readAllBytes(privateKeyPath));
                List<X509Certificate> certificates = new PemReader().readCertificates(certPem);
                PrivateKey privateKey = new PemReader().readPrivateKey(keyPem);
                cachedKeyPair = new TlsKeyPair(certificates, privateKey);
                return Optional.of(cachedKeyPair);
            } else {
                return Optional.empty();
            }
        } catch (IOException | InvalidKeySpecException | CertificateException e) {
            throw new ManagedException(strings[1], e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void saveKeyPair(TlsKeyPair keyPair) {
        lock.lock();
        loaded = false;
        try {
            String certPem = keyPair.getCertificates().stream()
                    .map(certificate -> new PemWriter().toPem(certificate))
                    .collect(Collectors.joining());
            String keyPem = new PemWriter().toPem(keyPair.getPrivateKey());
            Files.write(certificatePath, certPem.getBytes(StandardCharsets.UTF_8));
            Files.write(privateKeyPath, keyPem.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ManagedException(strings[0], e);
        } finally {
            lock.unlock();
        }
    }

    public void notifyListeners() {
        lock.lock();
        try {
            TlsKeyPair keyPair = getKeyPair().orElseThrow();
            for (KeyPairChangeListener listener: listeners) {
                listener.httpsTlsKeyPairChange(keyPair);
            }
        } finally {
            lock.unlock();
        }
    }

    public void addListener(KeyPairChangeListener listener) {
        lock.lock();
        try {
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    public void removeListener(KeyPairChangeListener listener) {
        lock.lock();
        try {
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<ChangeRecord> getRecords() {
        return ChangeRecord.readAll(directory);
    }

    @Override
    public void addRecord(ChangeRecord record) {
        ChangeRecord.append(directory, record);
    }

    @Override
    public boolean isManaged() {
        return false;
    }

    public List<Path> listFiles() {
        try (Stream<Path> s = Files.list(this.directory)) {
            return s.filter(p -> !Files.isDirectory(p))
                    .map(Path::getFileName)
                    .filter(p -> p.toString().endsWith(strings[7]))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new ManagedException(strings[9], e);
        }
    }

    public InputStream openFile(Path path) {
        Objects.requireNonNull(path);
        Path resolved = directory.resolve(path.getFileName());
        try {
            if (!resolved.getFileName().toString().endsWith(strings[11])) {
                throw new ManagedException(String.format(strings[10], resolved));
            }
            if (!Files.isRegularFile(resolved)) {
                throw new ManagedException(String.format(strings[3], resolved));
            }
            return Files.newInputStream(resolved);
        } catch (IOException e) {
            throw new ManagedException(String.format(strings[3], resolved));
        }
    }

    public void tailFile(Path path, int size, LineHandler handler) {
        Objects.requireNonNull(path);
        Objects.requireNonNull(handler);
        Path resolved = directory.resolve(path.getFileName());
        if (!resolved.getFileName().toString().endsWith(strings[7])
                || !Files.isRegularFile(resolved)) {
            throw new ManagedException(String.format(strings[3], resolved));
        }
        try (ReversedLinesFileReader reader =
                    new ReversedLinesFileReader(resolved.toFile(),
                                                StandardCharsets.UTF_8)) {
            List<String> lineList = reader.readLines(size);
            Collections.reverse(lineList);
            if (handler.handle(lineList)) {
                return;
            }
        } catch (IOException e) {
            throw new ManagedException(String.format(strings[4], resolved), e);
        }
        TailLogListener tailLogListener = new TailLogListener(handler);
        Tailer tailer =
                new Tailer(
                        resolved.toFile(),
                        tailLogListener,
                        tailDelay.toMillis(),
                        true);
        tailers.add(tailLogListener);
        tailExecutor.execute(tailer);
    }

    public List<X509Certificate> getTrustedIssuers() {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager: factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager x509TrustManager) {
                    certificates.addAll(List.of(x509TrustManager.getAcceptedIssuers()));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new ManagedException(strings[6], e);
        }
        return certificates;
    }

    private void pruneTailers() {
        log.debug(strings[2]);
        try {
            for (TailLogListener listener : tailers) {
                if (listener.handler.isDone()) {
                    log.debug(strings[5], listener.handler);
                    listener.tailer.stop();
                    tailers.remove(listener);
                }
            }
        } catch (Exception e) {
            log.error(strings[8], e);
        }
    }

    // Decodes the class's string table from two encoded blocks of length-prefixed entries.
    private static String[] decryptStrings() {
        String[] t = new String[14];
        int si = 0;
        String s = "\"a5`\u0007:\b\u0010o|{\u00107\\\u0001 (d\u0007~C\u0001y||\u00037Z\u001b\"a5`\u0007:\b\u0010o|~\u0007?LDt4iB5M\u001d ,m\u000b,\u00164r)b\u000b0ODf5b\u000b-@\u0001d|x\u00037D\u0017\u0014*o|\u007f\u0017=@Dl3kB8A\bef,G-#\"a5`\u0007:\b\u0010o|~\u0007?LDt4iB2I\u0017t|`\u000b0M\u0017 3jB{[\u00177t3|\u00127F\u0003 (d\u0007~\\\u0005i0,\r8\b\u001f}";
        int sl = "\"a5`\u0007:\b\u0010o|{\u00107\\\u0001 (d\u0007~C\u0001y||\u00037Z\u001b\"a5`\u0007:\b\u0010o|~\u0007?LDt4iB5M\u001d ,m\u000b,\u00164r)b\u000b0ODf5b\u000b-@\u0001d|x\u00037D\u0017\u0014*o|\u007f\u0017=@Dl3kB8A\bef,G-#\"a5`\u0007:\b\u0010o|~\u0007?LDt4iB2I\u0017t|`\u000b0M\u0017 3jB{[\u00177t3|\u00127F\u0003 (d\u0007~\\\u0005i0,\r8\b\u001f}".length();
        char c = 28;
        int key = 75;
        boolean last = false;
        int i = -1;
        while (true) {
            char[] k2a = s.substring(++i, i + c).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0: mask = 47; break;
                    case 1: mask = 75; break;
                    case 2: mask = 23; break;
                    case 3: mask = 71; break;
                    case 4: mask = 41; break;
                    case 5: mask = 21; break;
                    default: mask = 99; break;
                }
                k2a[j] = (char) (k2a[j] ^ (key ^ mask));
                j++;
            } while (j < k2a.length);
            t[si++] = new String(k2a).intern();
            if ((i += c) < sl) {
                c = s.charAt(i);
                continue;
            }
            if (last) {
                return t;
            }
            s = "o)z*Eb@^-u \nb\bIh^\u0012g1\u0013\f<f1Yb\u0005HhW\u0005Y\u0004\u0002${#\u0019j)}(Or@X'44Xc\u000eIh`,O6\u0014M!x7\u001cj)}(Or@X'4(Ce\u0014\f<|!\nz\u000fKhr-Fs\u0013\u0012b'`dK6\fC/4\"Cz\u0005\u0016h17\u0004\u0002${#\u0011G-miZw\t^eg0Ed\u0005\u0001mp\u000b@'si^w\t@e1 ";
            sl = "o)z*Eb@^-u \nb\bIh^\u0012g1\u0013\f<f1Yb\u0005HhW\u0005Y\u0004\u0002${#\u0019j)}(Or@X'44Xc\u000eIh`,O6\u0014M!x7\u001cj)}(Or@X'4(Ce\u0014\f<|!\nz\u000fKhr-Fs\u0013\u0012b'`dK6\fC/4\"Cz\u0005\u0016h17\u0004\u0002${#\u0011G-miZw\t^eg0Ed\u0005\u0001mp\u000b@'si^w\t@e1 ".length();
            c = '!';
            key = 3;
            last = true;
            i = -1;
        }
    }
}
