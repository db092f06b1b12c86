package com.zenmetor.managed;

import jakarta.annotation.Priority;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jboss.weld.environment.deployment.discovery.BeanArchiveBuilder;
import org.jboss.weld.environment.deployment.discovery.BeanArchiveHandler;

/**
 * A Weld-SE BeanArchiveHandler that collects bean classes from nested and plain JAR files.
 */
@Priority(100)
public class NestedJarBeanArchiveHandler implements BeanArchiveHandler {
	
	private static final String nestedPrefix, bundledPrefix, nestedSeparator, secondaryPrefix, classSuffix,
			fallbackPrefix;
	private static final String[] strings;
	
	
	@Override
	public BeanArchiveBuilder handle(String path) {

		// check for a nested jar
		String localPath = path;
		if (localPath.startsWith(nestedPrefix)) {
			localPath = localPath.substring(nestedPrefix.length());
		}

		try {
			if (localPath.startsWith(strings[13])) {
				return openNestedArchive(localPath);
			}
			return handleJarFile(localPath);
		} catch (IOException ex) {
			throw new IllegalStateException(strings[6] + path, ex);
		}
	}
	
	
	private BeanArchiveBuilder openNestedArchive(String spec) throws IOException {

		final int separatorIndex = spec.lastIndexOf(strings[2]);
		if (separatorIndex > 0) {
			spec = spec.substring(0, separatorIndex);
		}
		
		URL url = new URL(strings[8] + spec + nestedSeparator);
		
		JarURLConnection connection = (JarURLConnection) url.openConnection();
		connection.setUseCaches(false);
		
		try (JarFile jarFile = connection.getJarFile()) {
			return collectClasses(jarFile, "");
		}
	}
	
	private BeanArchiveBuilder handleJarFile(String path) throws IOException {
		File f = new File(path);
		if (!f.isFile()) {
			return null;
		}

		try (JarFile jf = new JarFile(f)) {
			Manifest m = jf.getManifest();
			if (m == null || m.getMainAttributes().getValue(strings[5]) == null) {
				return null;
			}
			return collectClasses(jf, strings[1]);
		}
	}
	
	private BeanArchiveBuilder collectClasses(JarFile jar, String secondaryEntryPrefix) {

		final BeanArchiveBuilder beanArchive = new BeanArchiveBuilder();
		final Enumeration<JarEntry> e = jar.entries();

		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			String entryName = entry.getName();
			if (entryName.startsWith(secondaryEntryPrefix)) {
				// strip off any prefix on a bundled JAR
				entryName = entryName.substring(secondaryEntryPrefix.length());
				if (entry.isDirectory() || !entryName.endsWith(strings[9]) || entryName.startsWith(strings[14]) ||
						entryName.endsWith(strings[10])) {
					continue;
				}
				final String trimmed = entryName.substring(0, entryName.length() - classSuffix.length());
				beanArchive.addClass(trimmed.replace('/', '.'));
			}
		}
		return beanArchive;
	}
	
	
	
	// decodes the constant table from two length-prefixed XOR-encoded sources
	static {
		String[] decoded = new String[15];
		int index = 0;
		String source = "'O\u0011D/\u0014V<\u0007H@O8np=uc\u0013t\u0002'O\u0005`\t7g+\u0006(\u00037cb=\u000bU\u0014:pecEj\u0001(q E\u000f.nunhi\u0014{pt/b&\u00143g1,cg\u000e{cc-no\u0016>\"\u0004l\u0001)8\u0004l\u0001)8\u0006(\u00037cb=\u000b+\t5d~`ej\u0001(q\rD/\u0014V<\u0007H@O7ksa\u0011D/\u0014V<\u0007H@O8np=uc\u0013t";
		int sourceLength = "'O\u0011D/\u0014V<\u0007H@O8np=uc\u0013t\u0002'O\u0005`\t7g+\u0006(\u00037cb=\u000bU\u0014:pecEj\u0001(q E\u000f.nunhi\u0014{pt/b&\u00143g1,cg\u000e{cc-no\u0016>\"\u0004l\u0001)8\u0004l\u0001)8\u0006(\u00037cb=\u000b+\t5d~`ej\u0001(q\rD/\u0014V<\u0007H@O7ksa\u0011D/\u0014V<\u0007H@O8np=uc\u0013t".length();
		int locationToDelta = '\u0002';
		int locationFrom = -1;
		int seed = 68;
		boolean secondSource = false;
		while (true) {
			String chunk = source.substring(++locationFrom, locationFrom + locationToDelta);
			char[] chars = chunk.toCharArray();
			int rotatingIndex = 0;
			do {
				int mask = switch (rotatingIndex % 7) {
					case 0 -> 66;
					case 1 -> 36;
					case 2 -> 31;
					case 3 -> 70;
					case 4 -> 85;
					case 5 -> 10;
					default -> 66;
				};
				chars[rotatingIndex] = (char) (chars[rotatingIndex] ^ (seed ^ mask));
				rotatingIndex++;
			} while (rotatingIndex < chars.length);
			decoded[index++] = new String(chars).intern();
			locationFrom += locationToDelta;
			if (locationFrom < sourceLength) {
				locationToDelta = source.charAt(locationFrom);
				continue;
			}
			if (secondSource) {
				break;
			}
			source = "D)\u0004ZX\u0006\u0010\tg\t#o\u0010+dlc";
			sourceLength = "D)\u0004ZX\u0006\u0010\tg\t#o\u0010+dlc".length();
			locationToDelta = '\u0007';
			locationFrom = -1;
			seed = 104;
			secondSource = true;
		}
		strings = decoded;
		nestedPrefix = strings[7];
		bundledPrefix = strings[11];
		secondaryPrefix = strings[12];
		nestedSeparator = strings[0];
		classSuffix = strings[4];
		fallbackPrefix = strings[3];
	}
}
