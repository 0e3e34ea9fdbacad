/*
 * Runs an HTTP and WebSocket server on the loopback address that passes JSON text messages to
 * module services found in the OSGi registry. The constructor fills the shared static map from
 * module name to ModuleService, using a service tracker and a service listener that keep the map
 * current as services register and unregister. HTTP GET requests are answered from a fixed list of
 * classpath resources, and any other method gets a 405. Each WebSocket connection sends the
 * version when it opens, echoes heartbeat frames, and forwards every other message to the service
 * named by its "module" field.
 */
package kz.gov.quaberex.layer;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kz.gov.quaberex.osgi.layer.api.ModuleService;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class NCAWebSocketServer extends NanoWSD {

    /**
     * Keyed by the "module" service property and shared by all connections; framework service
     * events write to it while connection handlers read it, hence a concurrent map.
     */
    private static Map<String, ModuleService> services = new ConcurrentHashMap<>();
	/**
	 * Set by discoverModuleServices and read in onOpen for the version property; it stays null
	 * until a server has been constructed.
	 */
	private static BundleContext context;

	public NCAWebSocketServer(int port) {
		super("127.0.0.1", port);
		try {
			// A failure here is only logged, so the server still starts with an empty map.
			discoverModuleServices();
        } catch (InvalidSyntaxException e) {
        	BundleLog.LOG.error("Something happened during the services registration!", e);
		}
	}
	
    private static void discoverModuleServices() throws InvalidSyntaxException {
    	// A restarted bundle has a new context, and the modules are found anew through it.
    	context = FrameworkUtil.getBundle(NCAWebSocketServer.class).getBundleContext();
    	// Clearing first drops entries left over from an earlier discovery.
    	services.clear();
    	// The tracker and the listener both use this filter, so they only see ModuleService
    	// registrations that carry a module property.
    	String filter = "(&(objectClass="+ModuleService.class.getName()+")(module=*))";
		ServiceTracker<ModuleService, ModuleService> tracker = new ServiceTracker<>(context,
				context.createFilter(filter), null);
		tracker.open();
		// The listener is added before existing references are read, so a registration that
		// arrives in between still reaches the map; putIfAbsent on both paths keeps the first
		// service for each name.
		context.addServiceListener(event -> {
			ServiceReference<ModuleService> serviceReference = (ServiceReference<ModuleService>) event.getServiceReference();
		    String moduleName = (String) serviceReference.getProperty("module");
		    if(moduleName == null || moduleName.isEmpty()) return;
		    if(event.getType() == ServiceEvent.REGISTERED) {
		    	ModuleService service = tracker.getService(serviceReference);
		    	// If a service is already mapped for this name, the new service is released rather
		    	// than replacing it.
		    	if(service!=null && services.get(moduleName)==null) {
		    		services.putIfAbsent(moduleName, service);
		    		BundleLog.LOG.info("Register while listening Module Service " + moduleName);
		    	} else if(service != null) context.ungetService(serviceReference);
		    } else if(event.getType() == ServiceEvent.UNREGISTERING) {
		    	if(services.get(moduleName) != null) {
		    		services.remove(moduleName);
		    		BundleLog.LOG.info("Unregister while listening Module Service " + moduleName);
		    	}
		    	context.ungetService(serviceReference);
		    }
		} , filter);
		// The tracker returns null rather than an empty array when it tracks nothing.
		if(tracker.getServiceReferences()!=null) {
			for (ServiceReference<ModuleService> serviceReference : tracker.getServiceReferences()) {
				String module = (String) serviceReference.getProperty("module");
				if(module!=null && !module.isEmpty()) {
					services.putIfAbsent(module, tracker.getService(serviceReference));
					BundleLog.LOG.info("Register Module Service " + module);
				}
			}
		}
    }

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return new NCAWebSocket(this, handshake);
	}

	@Override
	protected Response serveHttp(NanoHTTPD.IHTTPSession session) {
		// NanoWSD handles WebSocket upgrade requests itself, so only plain HTTP requests arrive
		// here.
		if(Method.GET.equals(session.getMethod())){
			return serveStaticResource(session.getUri());
		} else { 
			Response response = newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, NanoHTTPD.MIME_PLAINTEXT, "Only GET and WebSocket connections are accepted");
			// Forces the connection to close after the 405 reply instead of keeping it alive.
			response.closeConnection(true);
			return response;
		}
	}

	@SuppressWarnings("resource")
	private Response serveStaticResource(String uri) {
		String resourcePath;
		String mimeType;
		// Only these exact URIs are served; for example "/basics/" and "/basics/index.html" both
		// map to /basics/index.html, while "/index.html" falls to the 404 default.
		switch (uri) {
			case "/":
				resourcePath = "/index.html";
				mimeType = "text/html; charset=UTF-8";
				break;
			case "/nca.png":
				resourcePath = "/nca.png";
				mimeType = "image/png";
				break;
			case "/basics/":
			case "/basics/index.html":
				resourcePath = "/basics/index.html";
				mimeType = "text/html; charset=UTF-8";
				break;
			case "/basics/css/bootstrap.min.css":
				resourcePath = "/basics/css/bootstrap.min.css";
				mimeType = "text/css; charset=UTF-8";
				break;
			case "/basics/css/style.css":
				resourcePath = "/basics/css/style.css";
				mimeType = "text/css; charset=UTF-8";
				break;
			case "/basics/js/jquery-3.6.0.min.js":
				resourcePath = "/basics/js/jquery-3.6.0.min.js";
				mimeType = "application/javascript; charset=UTF-8";
				break;
			case "/basics/js/jquery.blockUI.js":
				resourcePath = "/basics/js/jquery.blockUI.js";
				mimeType = "application/javascript; charset=UTF-8";
				break;
			case "/basics/js/ncalayer.js":
				resourcePath = "/basics/js/ncalayer.js";
				mimeType = "application/javascript; charset=UTF-8";
				break;
			case "/basics/js/loading.gif":
				resourcePath = "/basics/js/loading.gif";
				mimeType = "image/gif";
				break;
			default:
				return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
		}
		InputStream resource = NCAWebSocketServer.class.getResourceAsStream(resourcePath);
		// A listed path whose resource is not on the classpath also gets a 404.
		if (resource == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
		// Chunked encoding is used because the stream's length is not known in advance.
		Response response = newChunkedResponse(Response.Status.OK, mimeType, resource);
		response.addHeader("Cache-Control", "no-store");
		response.addHeader("X-Content-Type-Options", "nosniff");
		return response;
	}

    private static class NCAWebSocket extends WebSocket {
		private final NCAWebSocketServer server;

		public NCAWebSocket(NCAWebSocketServer server, IHTTPSession handshakeRequest) {
			super(handshakeRequest);
			this.server = server;
		}

		@Override
		protected void onOpen() {
			try {
				// NanoHTTPD stores the peer address in the headers under this key.
				String clientIp = getHandshakeRequest().getHeaders().get("http-client-ip");
				if(!"127.0.0.1".equals(clientIp)) {
					BundleLog.LOG.info(clientIp + " has tried to connect!");
					close(CloseCode.PolicyViolation, "I am able to handle requests only from localhost!", false);
					// Throwing after close skips the version message; the catch below logs it.
					throw new IOException("You shall not pass!");
				}

				String version = context.getProperty("ncalayer.version");
				String origin = getHandshakeRequest().getHeaders().get("origin");

				// The first frame a client receives is {"result":{"version":...}}.
				send(new JSONStringer().object()
								.key("result").object()
									.key("version").value(version)
						.endObject().endObject().toString());

				BundleLog.LOG.info(String.format("Connection originated from %s opened!", origin));
			} catch (IOException e) {
				BundleLog.LOG.error("Could not open a socket!", e);
			}
		}
	
		@Override
		protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
			// Logs lines such as "C [Remote] NormalClosure: bye".
			BundleLog.LOG.info("C [" + (initiatedByRemote ? "Remote" : "Self") + "] " +
					(code != null ? code : "UnknownCloseCode[" + code + "]")
					+ (reason != null && !reason.isEmpty() ? ": " + reason : ""));
		}
	
		@Override
		protected void onMessage(WebSocketFrame message) {
			try {
				String origin = getHandshakeRequest().getHeaders().get("origin");
				String msg = message.getTextPayload();
				// Server-to-client frames must be unmasked under RFC 6455, so the received frame
				// is unmasked before it can be echoed back.
				message.setUnmasked();
				if("--heartbeat--".equals(msg)) {
					// echo the heartbeat frame back to the client
					sendFrame(message);
				} else {
					JSONObject jsonObject = new JSONObject(msg);
					// A message without a "module" field goes to the default Applet module.
					String module = jsonObject.optString("module", "kz.gov.quaberex.knca.applet.Applet");
					// Extra info is {"origin":<Origin header>}, passed to the module together with
					// the raw message.
					String addInfo = new JSONStringer().object().key("origin").value(origin).endObject().toString();
					ModuleService moduleService = services.get(module);
					if (moduleService != null) {
						// The module's reply string is sent to the client as it is.
						send(moduleService.process(msg, addInfo));
					} else {
						send(new JSONStringer().object().key("success").value(false).key("errorCode")
								.value("MODULE_NOT_FOUND").endObject().toString());
					}
				}
			} catch (IOException e) {
				BundleLog.LOG.error("onMessage failed.", e);
				// The IOException is rethrown unchecked, since onMessage cannot declare it.
				throw new RuntimeException(e);
			}
		}
	
		@Override
		protected void onPong(WebSocketFrame pong) {
		}
	
		@Override
		protected void onException(IOException exception) {
			BundleLog.LOG.error("Exception occured.", exception);
		}
	}
}
