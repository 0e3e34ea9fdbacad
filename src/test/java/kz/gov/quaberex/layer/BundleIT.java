package kz.gov.quaberex.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.standin.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogReaderService;

/** The bundle as the stand-in host starts it in Apache Felix, used as a client on 127.0.0.1 would. */
public class BundleIT {

	/**
	 * The built bundle jar, resolved against the working directory, so the jar must exist before
	 * these tests run.
	 */
	private static final String BUNDLE = "target/security.jar";
	private static final String ORIGIN = "https://test.localhost";
	/**
	 * The port here must match the literal 13579 that the port tests bind and expect in log text.
	 */
	private static final String SERVER = "127.0.0.1:13579";

	/**
	 * Stays null in tests that start no framework, so stopFramework has nothing to stop.
	 */
	private Framework framework;

	@After
	public void stopFramework() throws Exception {
		if(framework != null) {
			framework.stop();
			// Waiting for the framework to stop lets the bundle release the port before the next
			// test binds it.
			framework.waitForStop(10000);
		}
	}

	/**
	 * With hostServices false the bundle starts without the host's service, which is the state
	 * serverStartsOnceTheHostServiceAppears needs.
	 */
	private Bundle startBundle(boolean hostServices) throws Exception {
		framework = Host.startFramework();
		if(hostServices) Host.registerServices(framework.getBundleContext());
		Bundle bundle = install();
		bundle.start();
		return bundle;
	}

	private Bundle install() throws Exception {
		return framework.getBundleContext().installBundle(new File(BUNDLE).toURI().toString());
	}

	/**
	 * Trusts only the certificates in the bundle's own keystore, so the handshake succeeds only if
	 * the server presents a certificate that chains to them.
	 */
	private static HttpClient client() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try(InputStream in = new FileInputStream("target/classes/keystore.jks")) {
			keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean the client presents no certificate of its own.
		sslContext.init(null, tmf.getTrustManagers(), null);
		return HttpClient.newBuilder().sslContext(sslContext).build();
	}

	/** The texts that come in on a WebSocket, and "closed" once it closes. */
	private static class Messages implements WebSocket.Listener {
		/**
		 * Filled on the HttpClient's listener thread and drained on the test thread, hence a
		 * blocking queue.
		 */
		final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		/**
		 * Joins the fragments of one message until last is true: "ab" and then "c" with last set
		 * queue a single "abc".
		 */
		private final StringBuilder text = new StringBuilder();
		/**
		 * Assigned by connect once the handshake has completed.
		 */
		WebSocket socket;

		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			text.append(data);
			if(last) {
				queue.add(text.toString());
				text.setLength(0);
			}
			// The JDK WebSocket delivers only as many messages as have been requested, so without
			// this call onText would not fire again.
			webSocket.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			queue.add("closed");
			return null;
		}

		public void onError(WebSocket webSocket, Throwable error) {
			// Errors are queued as "closed" too, so a test waiting for the close does not hang on
			// a failed connection.
			queue.add("closed");
		}

		String next() throws InterruptedException {
			// Returns null after 10 seconds, and the assertion turns that into a failure instead
			// of a hang.
			String message = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull("no message within 10 s", message);
			return message;
		}

		JSONObject send(String request) throws Exception {
			// Takes the next queued message as the answer, so only one request may be outstanding
			// at a time.
			socket.sendText(request, true).join();
			return new JSONObject(next());
		}
	}

	private static Messages connect() throws Exception {
		Messages messages = new Messages();
		// The Origin header is set explicitly because one test expects it back in addInfo. When
		// nothing is listening, join throws a CompletionException wrapping a ConnectException.
		messages.socket = client().newWebSocketBuilder().header("Origin", ORIGIN)
				.buildAsync(URI.create("wss://" + SERVER + "/"), messages).join();
		return messages;
	}

	private static Messages connectAndGreet() throws Exception {
		Messages messages = connect();
		// The first message after connecting is the greeting; its result.version is the same 1.0.0
		// that Host.startFramework sets as the ncalayer.version property.
		assertEquals("1.0.0", new JSONObject(messages.next()).getJSONObject("result").getString("version"));
		return messages;
	}

	@Test
	public void greetingCarriesTheFrameworkVersion() throws Exception {
		startBundle(true);
		connectAndGreet();
	}

	@Test
	public void heartbeatComesBackAsSent() throws Exception {
		startBundle(true);
		Messages messages = connectAndGreet();
		// The heartbeat is not JSON, so it is sent raw and read with next rather than send.
		messages.socket.sendText("--heartbeat--", true).join();
		assertEquals("--heartbeat--", messages.next());
	}

	@Test
	public void requestGoesToItsModuleWithTheOrigin() throws Exception {
		startBundle(true);
		Messages messages = connectAndGreet();
		// A request with no module field reaches the default module that Host registers, which
		// echoes the request and addInfo inside success:true.
		JSONObject answer = messages.send("{\"method\":\"getVersion\"}");
		assertTrue(answer.getBoolean("success"));
		assertEquals("getVersion", answer.getJSONObject("request").getString("method"));
		assertEquals(ORIGIN, answer.getJSONObject("addInfo").getString("origin"));

		answer = messages.send("{\"module\":\"no.such.Module\",\"method\":\"getVersion\"}");
		assertFalse(answer.getBoolean("success"));
		assertEquals("MODULE_NOT_FOUND", answer.getString("errorCode"));
	}

	@Test
	public void moduleRegisteredWhileRunningIsUsedUntilUnregistered() throws Exception {
		startBundle(true);
		Messages messages = connectAndGreet();
		// Wraps the raw request under "late", so the n of 7 comes back as late.n.
		ModuleService module = (request, addInfo) -> "{\"late\":" + request + "}";
		ServiceRegistration<ModuleService> registration = framework.getBundleContext()
				.registerService(ModuleService.class, module, FrameworkUtil.asDictionary(Map.of("module", "late.Module")));
		assertEquals(7, messages.send("{\"module\":\"late.Module\",\"n\":7}").getJSONObject("late").getInt("n"));

		// After unregistering, the same module name must give MODULE_NOT_FOUND, so the bundle must
		// not keep using a module that has gone.
		registration.unregister();
		assertEquals("MODULE_NOT_FOUND", messages.send("{\"module\":\"late.Module\"}").getString("errorCode"));
	}

	@Test
	public void serverStartsOnceTheHostServiceAppears() throws Exception {
		startBundle(false);
		try {
			// Nothing listens yet, so the connection is refused.
			connect();
			fail("the server listens before the host's service is there");
		} catch(CompletionException e) {
			assertTrue(e.getCause() instanceof ConnectException);
		}
		// Registering the host's service later must start the server without restarting the
		// bundle.
		Host.registerServices(framework.getBundleContext());
		connectAndGreet();
	}

	@Test
	public void stopClosesConnectionsAndFreesThePortUntilRestarted() throws Exception {
		Bundle bundle = startBundle(true);
		ServiceRegistration<ModuleService> registration = framework.getBundleContext()
				.registerService(ModuleService.class, (request, addInfo) -> "{}", FrameworkUtil.asDictionary(Map.of("module", "gone.Module")));
		Messages messages = connectAndGreet();
		bundle.stop();
		// Stopping the bundle must close the open socket, which shows up as "closed" through
		// onClose or onError.
		assertEquals("closed", messages.next());
		// Binding the port ourselves proves the server released it; if the port were still held,
		// this would throw.
		new ServerSocket(13579, 1, InetAddress.getByName("127.0.0.1")).close();

		// The module is unregistered while the bundle is stopped, so after the restart the bundle
		// must not still know it.
		registration.unregister();
		bundle.start();
		assertEquals("MODULE_NOT_FOUND", connectAndGreet().send("{\"module\":\"gone.Module\"}").getString("errorCode"));
	}

	@Test
	public void portInUseIsLoggedAndTheBundleStaysActive() throws Exception {
		// The port is taken before the framework starts, so the bundle's server cannot bind it.
		try(ServerSocket taken = new ServerSocket(13579, 1, InetAddress.getByName("127.0.0.1"))) {
			framework = Host.startFramework();
			BundleContext context = framework.getBundleContext();
			BlockingQueue<String> log = new LinkedBlockingQueue<>();
			// The listener is added before the bundle starts so that no entry is missed; each
			// entry is recorded as its message followed by its exception, or "null" when there is
			// none.
			context.getService(context.getServiceReference(LogReaderService.class)).addLogListener(entry ->
					log.add(entry.getMessage() + " " + entry.getException()));
			Host.registerServices(context);
			Bundle bundle = install();
			bundle.start();
			String entry;
			// Skips unrelated entries; each poll waits at most 10 seconds for the failure entry.
			do {
				entry = log.poll(10, TimeUnit.SECONDS);
				assertNotNull("no failure logged", entry);
			} while(!entry.startsWith("Could not launch websocket!"));
			assertTrue(entry, entry.contains("Address already in use"));
			// The bundle must stay ACTIVE, which means the bind failure was logged rather than
			// thrown from start.
			assertEquals(Bundle.ACTIVE, bundle.getState());
		}
	}

	@Test
	public void logGoesToTheConsoleWithoutLogService() throws Exception {
		framework = Host.startFramework();
		for(Bundle bundle : framework.getBundleContext().getBundles()) {
			// This stops the Felix Log bundle, so no LogService exists and BundleLog has to print
			// to System.out.
			if(bundle.getSymbolicName().contains("log")) bundle.stop();
		}
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// System.out is captured only while the bundle starts and is restored in finally, so the
		// message has to be printed before start returns.
		System.setOut(new PrintStream(console, true));
		try {
			Host.registerServices(framework.getBundleContext());
			install().start();
		} finally {
			System.setOut(out);
		}
		assertTrue(console.toString().contains("Websocket server has been started on 13579"));
	}

	/** Starts the host as the README does, in an xrdp session with NCALAYERPORT set; returns the port it logs. */
	private static String portInXrdpSession(String ncalayerPort) throws Exception {
		// Runs the host jar on the same JVM, headless so that no tray icon is added; merging
		// stderr means log lines on either stream are read.
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-jar", "stubs/target/host.jar", BUNDLE).redirectErrorStream(true);
		builder.environment().put("XDG_SESSION_TYPE", "x11");
		builder.environment().put("XRDP_SESSION", "1");
		builder.environment().put("NCALAYERPORT", ncalayerPort);
		Process host = builder.start();
		try(BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream()))) {
			// Reads until the start message appears and returns the rest of that line, e.g. "…
			// started on 13600" gives "13600".
			for(String line; (line = out.readLine()) != null; ) {
				int at = line.indexOf("Websocket server has been started on ");
				if(at >= 0) return line.substring(at + "Websocket server has been started on ".length());
			}
			// Reaching the end of the output means the process ended without ever printing the
			// message.
			fail("the host ended without starting the server");
			return null;
		} finally {
			// The process is destroyed in finally so it does not keep the port for the next call.
			host.destroy();
			host.waitFor(20, TimeUnit.SECONDS);
		}
	}

	@Test
	public void xrdpSessionTakesItsPortFromTheEnvironmentWithinRange() throws Exception {
		assertEquals("13600", portInXrdpSession("13600"));
		// 13600 is used as given, while 13680 and a non-numeric value both fall back to the
		// default 13579.
		assertEquals("13579", portInXrdpSession("13680"));
		assertEquals("13579", portInXrdpSession("port"));
	}

	@Test
	public void pagesAreServedWithTheirTypesAndOtherRequestsRefused() throws Exception {
		startBundle(true);
		HttpClient client = client();
		HttpResponse<byte[]> page = client.send(HttpRequest.newBuilder(URI.create("https://" + SERVER + "/")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, page.statusCode());
		assertEquals("text/html; charset=UTF-8", page.headers().firstValue("Content-Type").orElse(null));
		assertEquals("no-store", page.headers().firstValue("Cache-Control").orElse(null));
		// The page must match index.html byte for byte.
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/index.html"))), new String(page.body()));

		HttpResponse<String> script = client.send(HttpRequest.newBuilder(URI.create("https://" + SERVER + "/basics/js/jquery-3.6.0.min.js")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, script.statusCode());
		assertEquals("application/javascript; charset=UTF-8", script.headers().firstValue("Content-Type").orElse(null));
		assertTrue(script.body().contains("jQuery v3.6.0"));

		// keystore.jks is packaged in the classes but must not be served; a POST to a served page
		// is refused with 405.
		assertEquals(404, client.send(HttpRequest.newBuilder(URI.create("https://" + SERVER + "/keystore.jks")).build(),
				HttpResponse.BodyHandlers.discarding()).statusCode());
		assertEquals(405, client.send(HttpRequest.newBuilder(URI.create("https://" + SERVER + "/"))
				.POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
	}
}
