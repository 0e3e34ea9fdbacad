/*
 * Activates the bundle by finding the layer service through OSGi, possibly replacing the JRE
 * time-zone database, and then starting a TLS WebSocket server on a port chosen from the session
 * environment. start runs these steps in a fixed order. If the service is not yet registered, a
 * service listener calls launchWebSocket once it appears. The context, server and service fields
 * are shared by start, that listener and stop. Launch errors are shown on an existing tray icon,
 * and stop acts only when a server was created.
 */
package kz.gov.quaberex.layer.osgi;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.layer.BundleLog;
import kz.gov.quaberex.layer.NCAWebSocketServer;
import kz.gov.quaberex.layer.Util;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class NCALayerActivator implements BundleActivator {
	
	private static final String NCALAYER_TRAYICON_MESSAGE_CAPTION = "NCALayer (http://quaberex.gov.kz)";
	/**
	 * Lower-cased once; if the property is missing it is empty, so every later OS check fails.
	 */
	private static final String OSNAME = System.getProperty("os.name", "").toLowerCase();
	private static final String TZDB_HASH = "39c0d5f110e4d3596b6916e2178deeaca6b0e7bce13b88c17c910bbffc13fa60";
	/**
	 * Used as the fallback port and as the lower bound of the range that obtainEnvPort accepts.
	 */
	private static final int DEFAULT_PORT = 13579;
	
	private BundleContext context;
	private NCAWebSocketServer webSocketServer;
	private NCALayerService ncaLayerService;

	/**
	 * Logging is discovered first so that the later steps can log. checkTimezone and
	 * launchWebSocket catch their own errors, so mostly service discovery failures reach the catch
	 * below.
	 */
	public void start(BundleContext context) throws Exception {
		this.context = context;
		try {
			BundleLog.LOG.discoverLogService();
			discoverNCALayerService();
			checkTimezone();
			launchWebSocket();
		} catch(Exception e) {
			BundleLog.LOG.error(e.getMessage(), e);
			// Throwing makes the framework treat activation as failed; the original cause is only
			// logged, not chained.
			throw new BundleException("Could not activate WebSocket bundle!");
		}

	}
	/**
	 * Called both from start and from the service listener, so it is synchronized. The null checks
	 * make a call do nothing until the service is known, and once a server has been assigned.
	 */
	private synchronized void launchWebSocket() {
		if(this.webSocketServer == null && this.ncaLayerService != null) {
			BundleLog.LOG.info("Going to start websocket server...");
			TrayIcon trayIcon = null;
			
			try {
				//testing & launching systemTray
                if(SystemTray.isSupported()) {
                	SystemTray systemTray = SystemTray.getSystemTray();
					// If the tray is supported but has no icon, this throws and the catch below
					// runs with trayIcon still null, so no tray error is shown.
					trayIcon = Arrays.stream(systemTray.getTrayIcons()).findAny()
							.orElseThrow(()-> new IllegalStateException("Tray icon not found!"));
                } else {
                    BundleLog.LOG.info("Tray is not supported!");
                }
    			
                //launching websocket
                webSocketServer = new NCAWebSocketServer(determineListeningPort());
                SSLContext sc = Util.getSSLContext();
                
                // Root certificates are installed only on Windows and macOS; other systems go
                // straight to securing the socket.
                if(OSNAME.contains("windows")||OSNAME.contains("mac os x")){
                	Util.installRootCertificates(OSNAME);
                }
                
				// Limits the server socket to TLS 1.2 only.
				this.webSocketServer.makeSecure(sc.getServerSocketFactory(), new String[]{"TLSv1.2"});
                this.webSocketServer.start(20*60*1000);
                if(trayIcon != null && !OSNAME.contains("linux")) {
	                trayIcon.displayMessage(NCALAYER_TRAYICON_MESSAGE_CAPTION, "NCALayer запущен! Порт: " + webSocketServer.getListeningPort(),
	                		TrayIcon.MessageType.INFO);
	                
					// The port is added as a second popup menu entry only when it differs from
					// 13579, for example when NCALAYERPORT set it to 13600.
					if(webSocketServer.getListeningPort() != DEFAULT_PORT) {
						//Adding on popup menu
						PopupMenu popup = trayIcon.getPopupMenu();
						MenuItem item = new MenuItem("Порт: " + webSocketServer.getListeningPort());
						popup.insert(item, 1);
					}
                }

                BundleLog.LOG.info("Websocket server has been started on " + webSocketServer.getListeningPort());
			} catch (Exception e) {
				BundleLog.LOG.error("error: "+e.getClass().getName(), e);
				String errorMessage = "Не удалось запустить NCALayer! Попробуйте перезапустить.\n" + e.getLocalizedMessage();
				// A bind conflict replaces the generic message with one asking to close the extra
				// running instances.
				if(e.getMessage() != null && e.getMessage().contains("Address already in use")) {
					errorMessage = "Порт NCALayer уже занят!\nЗавершите работу лишних экземпляров NCALayer.";
				}
				
				//prepare trayIcon to show the error
				if(trayIcon != null) {
					Image imageErr = Toolkit.getDefaultToolkit().getImage(NCAWebSocketServer.class.getResource("/iconerror.png"));
					trayIcon.setImage(imageErr);
					
					// On Linux the balloon is skipped, but the error image and tooltip are still
					// set.
					if(!OSNAME.contains("linux"))
						trayIcon.displayMessage(NCALAYER_TRAYICON_MESSAGE_CAPTION, errorMessage,
								TrayIcon.MessageType.ERROR);
					
					trayIcon.setToolTip("Ошибка запуска NCALayer!");
				}

				BundleLog.LOG.error("Could not launch websocket!", e);
			}
		}
	}

	private void discoverNCALayerService() throws InvalidSyntaxException {
		String filter = "(objectClass=" + NCALayerService.class.getName() + ")";
		ServiceTracker<NCALayerService, NCALayerService> ncaLayerService_tracker = 
				new ServiceTracker<>(this.context, context.createFilter(filter), null);
		ncaLayerService_tracker.open();
		this.ncaLayerService = ncaLayerService_tracker.getService();
		// When the service is not registered yet, the listener waits for a REGISTERED event that
		// matches the same objectClass filter and then retries the launch.
		if(this.ncaLayerService == null) {
			this.context.addServiceListener(event -> {
				if(event.getType() == ServiceEvent.REGISTERED) {
					this.ncaLayerService = ncaLayerService_tracker.getService((ServiceReference<NCALayerService>) event.getServiceReference());
					BundleLog.LOG.info("Found NCALayerService while listening");
					launchWebSocket();
				}
			}, filter);
		} else {
			BundleLog.LOG.info("Found NCALayerService on load");
		}
	}
	
	private void checkTimezone() {
		
		/*
		 * Downloads tzdb.dat, compares the hash of the downloaded file
		 * with the statically defined hash and, if they match,
		 * replaces the local tzdb.dat.
		 */
		int kzOffset = TimeZone.getTimeZone("Asia/Almaty").getRawOffset()/1000/60/60;
		// getRawOffset returns milliseconds and ignores daylight saving; integer division cuts to
		// whole hours, so 21,600,000 ms gives 6 and 19,800,000 ms gives 5.
		BundleLog.LOG.info("Zone offset: " + kzOffset);
		
		//If timezone offset is 6 hours: launch update process
		if(kzOffset == 6) {
			
			//find tzdb.dat file
			String javaHome = System.getProperty("java.home");
			// Targets the tzdb.dat inside the running JRE, so replacing it needs write access to
			// java.home.
			Path tzdbPath = Paths.get(javaHome, "lib", "tzdb.dat");
			BundleLog.LOG.info(tzdbPath.toString());
			
			//if file exists - we download the replacement
			if(Files.exists(tzdbPath)) {
				BundleLog.LOG.info("Downloading tzdb.dat");
				
				//update tzdb.dat
				try {	
					
					
					//get tzdb file from given URL
					URLConnection connection = new URL("https://crl.quaberex.gov.kz/updates/jre/tzdb.dat").openConnection();
					// Each timeout is 5 seconds, so an unreachable host delays startup only
					// briefly.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					
					//get data from connection
					byte[] buff = new byte[8192];
					int bytesRead = 0;
					byte[] data = null;
					try(InputStream in = connection.getInputStream(); 
							ByteArrayOutputStream output = new ByteArrayOutputStream()) {
						// Reads the whole response into memory in 8 KB chunks until end of stream.
						while((bytesRead = in.read(buff)) != -1) {
							output.write(buff, 0, bytesRead);
						}
						data = output.toByteArray();
					}
					
					
					//prepare hash and compare with STATIC hash
					MessageDigest md = MessageDigest.getInstance("SHA-256");
					String hash = Hex.encodeStr(md.digest(data));

					//if hashes are equal: start copying downloaded bytes
					if(hash.equals(TZDB_HASH)) {
						// The file is replaced only on an exact hash match; a mismatch leaves the
						// local file untouched and logs nothing.
						Files.copy(new ByteArrayInputStream(data), tzdbPath, StandardCopyOption.REPLACE_EXISTING);
						BundleLog.LOG.info("tzdb.dat has been replaced.");
					}
				} catch(Exception e) {
					// Network, digest or write failures are printed, and activation continues to
					// the launch step.
					e.printStackTrace();
				}
			}
		}
	}
	
/**
 * Picks a port only for remote sessions. On Windows this means both session variables are set and
 * the session name begins with RDP-Tcp or ICA. On Linux it means an XRDP session. Local console
 * sessions keep 13579.
 */
private int determineListeningPort() {
		
		//environment for terminal sessions
				//windows
		String sessionName = System.getenv("SESSIONNAME");
		String clientName = System.getenv("CLIENTNAME");
				//linux
		String xdgSessionType = System.getenv("XDG_SESSION_TYPE");
		String xrdpSession = System.getenv("XRDP_SESSION");
		
		int port = DEFAULT_PORT;
		
		//if windows OS, sessionName and clientName are set
		if(OSNAME.contains("windows") &&
				(sessionName != null && !sessionName.isEmpty()) &&
				(clientName != null && !clientName.isEmpty())) {
			
			BundleLog.LOG.info(clientName + " on " + sessionName);
			
			//if user use microsoft rdp or Citrix
			if(sessionName.startsWith("RDP-Tcp") || sessionName.startsWith("ICA")) {
				
				port = obtainEnvPort();
			}
		} else if(OSNAME.contains("linux") &&
				(xdgSessionType != null && !xdgSessionType.isEmpty()) &&
				(xrdpSession != null && !xrdpSession.isEmpty())) {

			BundleLog.LOG.info(xdgSessionType + " on " + xrdpSession);
			
			port = obtainEnvPort();
		}
		
		return port;
	}
	
/**
 * Accepts NCALAYERPORT only when it parses and falls within 13579 to 13679. For example, "13600"
 * gives 13600, "13700" gives 13579, and "abc" throws before the assignment, so it stays 13579.
 */
private int obtainEnvPort() {
		
		int port = DEFAULT_PORT;
		
		//check environment port
		String ncalayerPort = System.getenv("NCALAYERPORT");
		BundleLog.LOG.info("Environment port: " + ncalayerPort);
		
		if(ncalayerPort != null && !ncalayerPort.isEmpty()) {
			try {
				port = Integer.parseInt(ncalayerPort);
				if(port < DEFAULT_PORT || port > 13679) {
					port = DEFAULT_PORT;
				}
			} catch(NumberFormatException nfe) {
				//incorrect port number
			}
		}
		
		return port;
	}

	/**
	 * If the service never appeared, no server exists and there is nothing to stop.
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		if(this.webSocketServer == null) return;
		this.webSocketServer.closeAllConnections();
		this.webSocketServer.stop();
	}

}
