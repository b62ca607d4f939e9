/*
 * Runs the webapp for tests in one embedded Jetty per JVM and gives each test a fresh data tree.
 * resetData rebuilds target/test-data from the skeleton and writes a test copy of
 * Application.properties whose path.root points there. start calls resetData and starts the server
 * on first use only, so all test classes share one server while each still gets reset data. Both
 * methods are synchronized because they share the static server and the files.
 */
package jp.ac.fenrevio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp (src/main/webapp, its web.xml and struts-config) in an embedded Jetty on 127.0.0.1,
 * working on its own copy of the data skeleton under target/test-data.
 */
public final class TestServer {

	public static final Path DATA = Paths.get("target", "test-data").toAbsolutePath();
	public static final Path ROLE = DATA.resolve("lab");

	private static Server server;
	private static String base;

	private TestServer() {
	}

	/** A fresh copy of src/main/data, and Application.properties pointing path.root at it. */
	public static synchronized void resetData() throws IOException {
		if (Files.exists(DATA)) {
			try (Stream<Path> walk = Files.walk(DATA)) {
				// Reverse order puts children before their parents, so each directory is already
				// empty when its delete runs; a failed delete is ignored, since File.delete only
				// returns false.
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Path skeleton = Paths.get("src", "main", "data");
		try (Stream<Path> walk = Files.walk(skeleton)) {
			walk.forEach(p -> {
				Path to = DATA.resolve(skeleton.relativize(p).toString());
				try {
					if (Files.isDirectory(p)) {
						Files.createDirectories(to);
					} else if (!p.getFileName().toString().equals(".gitkeep")) {
						Files.copy(p, to);
					}
				} catch (IOException e) {
					// The lambda may not throw IOException, so the exception is wrapped and leaves
					// the walk as UncheckedIOException.
					throw new UncheckedIOException(e);
				}
			});
		}
		// Reading and writing as ISO-8859-1, the charset of properties files, keeps every byte
		// unchanged.
		String props = Files.readString(Paths.get("target", "classes", "Application.properties"), StandardCharsets.ISO_8859_1);
		// Only the first path.root line is replaced; quoteReplacement keeps backslashes and dollar
		// signs in the path from being read as escapes or group references.
		props = props.replaceFirst("(?m)^path\\.root=.*$", Matcher.quoteReplacement("path.root=" + DATA));
		Files.writeString(Paths.get("target", "test-classes", "Application.properties"), props, StandardCharsets.ISO_8859_1);
	}

	/** Starts the webapp once, on fresh data; returns its base URL. */
	public static synchronized String start() throws Exception {
		// Data is reset on every call, so each test class starts from the skeleton even when the
		// server is already running.
		resetData();
		if (server == null) {
			// Port 0 lets the system pick a free port, and the real port is read back after start.
			server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			context.setParentLoaderPriority(true);
			context.addConfiguration(new AnnotationConfiguration());
			// Limits container jar scanning to the struts-taglib jar, so its tag libraries are
			// found.
			context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/struts-taglib-[^/]*\\.jar$");
			server.setHandler(context);
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return base;
	}
}
