/*
 * Sends the bundle's log entries to the framework's LogService once discoverLogService has opened
 * a tracker for it. Until then, or while no LogService is registered, entries go to the console.
 */
package kz.gov.quaberex.layer;

import org.osgi.framework.FrameworkUtil;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The bundle's log: through the framework's LogService once {@link #discoverLogService()} has found
 * one, else to the console.
 */
public class BundleLog {

	public static final BundleLog LOG = new BundleLog();

	private ServiceTracker<LogService, LogService> tracker;

	public void discoverLogService() {
		// FrameworkUtil.getBundle needs this class to be loaded from an OSGi bundle; outside a
		// framework there is no bundle context to track from.
		tracker = new ServiceTracker<>(FrameworkUtil.getBundle(BundleLog.class).getBundleContext(), LogService.class, null);
		tracker.open();
	}

	public void info(String message) {
		log(LogService.LOG_INFO, message, null);
	}

	public void error(String message, Throwable throwable) {
		log(LogService.LOG_ERROR, message, throwable);
	}

	@SuppressWarnings("deprecation")
	private void log(int level, String message, Throwable throwable) {
		LogService logService = tracker != null ? tracker.getService() : null;
		if(logService != null) {
			logService.log(level, message, throwable);
		} else {
			(level == LogService.LOG_ERROR ? System.err : System.out).println(message);
			if(throwable != null) throwable.printStackTrace();
		}
	}
}
