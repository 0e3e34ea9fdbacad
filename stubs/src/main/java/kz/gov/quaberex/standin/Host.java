// Stand-in for the host program that loads the bundle, which cannot be had: it starts Apache Felix
// with Apache Felix Log (whose entries it prints), a tray icon where the system has a tray, the host's
// services, and then the bundle named by its argument; it stops the framework on exit.
package kz.gov.quaberex.standin;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import kz.gov.quaberex.osgi.layer.api.ModuleService;
import kz.gov.quaberex.osgi.layer.api.NCALayerService;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogReaderService;

public class Host {

	private static final String DEFAULT_MODULE = "kz.gov.quaberex.knca.applet.Applet";

	public static void main(String[] args) throws Exception {
		Framework framework = startFramework();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				framework.stop();
				framework.waitForStop(10000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		if (SystemTray.isSupported()) {
			addTrayIcon();
		}
		registerServices(framework.getBundleContext());
		framework.getBundleContext().installBundle(new File(args[0]).toURI().toString()).start();
		framework.waitForStop(0);
	}

	/** Felix with the host's packages exported by the system bundle, and Felix Log printing its entries. */
	public static Framework startFramework() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "kz.gov.quaberex.osgi.layer.api,kz.gov.quaberex.kalkan.util.encoders,"
				+ "org.osgi.service.log;version=1.5.0,org.osgi.service.log.admin;version=1.0.0");
		config.put("org.osgi.service.log.admin.loglevel", "INFO");
		config.put("ncalayer.version", "1.0.0");
		Framework framework = new Felix(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		try (InputStream logBundle = Host.class.getResourceAsStream("/felix-log.jar")) {
			context.installBundle("felix-log", logBundle).start();
		}
		context.getService(context.getServiceReference(LogReaderService.class)).addLogListener(entry -> {
			System.out.println(entry.getLogLevel() + " " + entry.getBundle().getSymbolicName() + ": " + entry.getMessage());
			if (entry.getException() != null) {
				entry.getException().printStackTrace(System.out);
			}
		});
		return framework;
	}

	/** The host's own service, and the default module, which answers with what it was given. */
	public static void registerServices(BundleContext context) {
		context.registerService(NCALayerService.class, new NCALayerService() {}, null);
		ModuleService defaultModule = (request, addInfo) -> "{\"success\":true,\"request\":" + request + ",\"addInfo\":" + addInfo + "}";
		context.registerService(ModuleService.class, defaultModule, FrameworkUtil.asDictionary(Map.of("module", DEFAULT_MODULE)));
	}

	private static void addTrayIcon() throws AWTException {
		PopupMenu menu = new PopupMenu();
		MenuItem exit = new MenuItem("Выход");
		exit.addActionListener(event -> System.exit(0));
		menu.add(exit);
		SystemTray.getSystemTray().add(new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Security", menu));
	}
}
