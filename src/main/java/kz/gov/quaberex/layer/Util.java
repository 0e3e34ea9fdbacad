/*
 * Loads a bundled JKS keystore once, when the class loads, and uses it to set up TLS and to copy
 * its CA certificates into the operating system's root store. The static block logs the expiry of
 * the "ncalayer" certificate and shows an error dialog once it has passed. If loading fails, ks
 * stays null and both methods throw KeyStoreException.
 */
package kz.gov.quaberex.layer;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;

import kz.gov.quaberex.kalkan.util.encoders.Hex;

public class Util {

	/**
	 * Stays null if the static load failed.
	 */
	private static KeyStore ks;

	private static final char[] ksChars = "KEYSTORE_PASSWORD".toCharArray();

	static {
		try {
			ks = KeyStore.getInstance("JKS");
			ks.load(NCAWebSocketServer.class.getResourceAsStream("/keystore.jks"), ksChars);

			Certificate cert = ks.getCertificate("ncalayer");
			if(cert != null) {
				Date notAfter = ((X509Certificate) cert).getNotAfter();
				BundleLog.LOG.info("SSL-certificate notAfter: " + notAfter);
				if(new Date().after(notAfter)) {
					BundleLog.LOG.error("SSL-certificate expired!", null);
					// The modal dialog blocks the class-loading thread until the user dismisses
					// it.
					JOptionPane.showMessageDialog(null,
							"SSL-сертификат NCALayer истёк!\nПерезапустите NCALayer для проверки обновления\nили загрузите и установите новую версию вручную.",
							"Ошибка запуска", JOptionPane.ERROR_MESSAGE);
				}
			}
		} catch (Exception e) {
			BundleLog.LOG.error("Keystore not loaded!", e);
		}
	}

	public static void installRootCertificates(String osname) throws KeyStoreException {
		if(ks == null) throw new KeyStoreException("Keystore not loaded!");
		try {
			Enumeration<String> aliases = ks.aliases();
			HashSet<X509Certificate> certs = new HashSet<X509Certificate>();
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				final X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				// getBasicConstraints returns -1 for a non-CA certificate and the path length
				// otherwise.
				if(cert.getBasicConstraints() != -1) certs.add(cert); // CA certificate
			}
			// The check is case-sensitive, so osname must already be lowercase; "Windows 10" would
			// select KeychainStore.
			boolean isWindows = osname.contains("windows");
			KeyStore wks = KeyStore.getInstance(isWindows ? "windows-root" : "KeychainStore");
			// OS-backed stores are opened with null stream and password.
			wks.load(null,null);
			for (final X509Certificate certificate : certs) {
				if(wks.getCertificateAlias(certificate) == null) { // append certificate if not present in the system certificate store
					// The alias is the hex of the serial's two's-complement bytes; serial 255
					// gives bytes 00 FF.
					final String alias = Hex.encodeStr(certificate.getSerialNumber().toByteArray());
					try {
						// add only if not expired
						certificate.checkValidity();
						wks.setCertificateEntry(alias, certificate);
					} catch (Exception e) {
						BundleLog.LOG.error(e.getMessage(), e);
					}
					// The store is saved after each attempt, even when an expired certificate was
					// skipped.
					wks.store(null,null);
				}
			}
		} catch (Exception e) {
			BundleLog.LOG.error("Could not install root certificates. Check them manually!", e);
		}
	}

	public static SSLContext getSSLContext() throws Exception {
		if(ks == null) throw new KeyStoreException("Keystore not loaded!");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Key entries are read with the same password as the store.
		kmf.init(ks, ksChars);
		SSLContext sc = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trust comes from the same keystore, so only its certificates are trusted.
		tmf.init(ks);
		sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sc;
	}
}
