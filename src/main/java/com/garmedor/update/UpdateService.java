package com.garmedor.update;

import com.garmedor.App;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

/**
 * Asks the update server (system property com.garmedor.updateUrl: a plain-text version file) for the latest
 * version; a newer one than {@link App#version()} is kept until {@link #flushPendingUpdateIfAny()} tells it.
 */
public final class UpdateService {

	private static final Logger LOG = LoggerFactory.getLogger(UpdateService.class);
	private static final Duration TIMEOUT = Duration.ofSeconds(10);
	private static final UpdateService INSTANCE = new UpdateService();

	final AtomicReference<String> pending = new AtomicReference<>();

	public static UpdateService get() {
		return INSTANCE;
	}

	/** Checks off the UI thread; when interactive, tells the result at once. */
	public void checkForUpdates(boolean interactive) {
		Thread thread = new Thread(() -> {
			String latest = check();
			if (interactive)
				PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
					if (pending.get() != null)
						flushPendingUpdateIfAny();
					else
						MessageDialog.openInformation(UiUtil.getActiveWindowShell(), UIMsg.Update_title,
								latest == null ? UIMsg.Update_failed : NLS.bind(UIMsg.Update_none, App.instance().version()));
				});
		}, "GarmeDor update check");
		thread.setDaemon(true);
		thread.start();
	}

	/** The server's version (null when it cannot be had); a newer one becomes pending. */
	String check() {
		String url = System.getProperty("com.garmedor.updateUrl", "http://localhost:8765/version.txt");
		try {
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build().send(
					HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200)
				throw new IOException("HTTP " + response.statusCode());
			String latest = response.body().trim();
			if (Version.parseVersion(latest).compareTo(Version.parseVersion(App.instance().version())) > 0)
				pending.set(latest);
			LOG.info("Update server " + url + ": " + latest);
			return latest;
		} catch (IOException | InterruptedException | IllegalArgumentException e) {
			LOG.warn("Update check at " + url + " failed: " + e);
			return null;
		}
	}

	/** Tells the user of a newer version, once; call on the UI thread. */
	public void flushPendingUpdateIfAny() {
		String latest = pending.getAndSet(null);
		if (latest != null)
			MessageDialog.openInformation(UiUtil.getActiveWindowShell(), UIMsg.Update_title,
					NLS.bind(UIMsg.Update_available, latest, App.instance().version()));
	}
}
