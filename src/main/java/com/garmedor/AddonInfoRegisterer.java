package com.garmedor;

import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;

/**
 * Sends licence keys to the licence server (system property com.garmedor.licenseServer); a key that could not
 * be sent is queued in the instance area and sent again at the next start. No answer changes the edition.
 */
public final class AddonInfoRegisterer {

	public enum Result {
		ACCEPTED, REFUSED, QUEUED
	}

	private static final Logger LOG = LoggerFactory.getLogger(AddonInfoRegisterer.class);
	private static final Duration TIMEOUT = Duration.ofSeconds(10);
	private static AddonInfoRegisterer instance;

	private final Path queue;

	AddonInfoRegisterer(Path queue) {
		this.queue = queue;
	}

	public static synchronized AddonInfoRegisterer instance() {
		if (instance == null)
			instance = new AddonInfoRegisterer(Platform.getStateLocation(FrameworkUtil.getBundle(AddonInfoRegisterer.class))
					.append("license-queue").toFile().toPath());
		return instance;
	}

	/** Sends the key; queues it when the server cannot be reached. */
	public synchronized Result register(String key) {
		Result result = send(key);
		if (result == Result.QUEUED) {
			List<String> keys = read();
			keys.add(key);
			write(keys);
		}
		return result;
	}

	/** Sends the queued keys off the UI thread and tells the user when the server refused one. */
	public void processRegistrationQueueOnStartup() {
		Thread thread = new Thread(() -> {
			if (sendQueued().contains(Result.REFUSED) && PlatformUI.isWorkbenchRunning())
				PlatformUI.getWorkbench().getDisplay().asyncExec(() -> MessageDialog
						.openError(UiUtil.getActiveWindowShell(), UIMsg.License_title, UIMsg.License_refused));
		}, "GarmeDor license queue");
		thread.setDaemon(true);
		thread.start();
	}

	/** Sends each queued key; those the server did not answer stay queued. */
	synchronized List<Result> sendQueued() {
		List<Result> results = new ArrayList<>();
		List<String> unsent = new ArrayList<>();
		for (String key : read()) {
			Result result = send(key);
			results.add(result);
			if (result == Result.QUEUED)
				unsent.add(key);
		}
		if (!results.isEmpty())
			write(unsent);
		return results;
	}

	private Result send(String key) {
		String server = System.getProperty("com.garmedor.licenseServer", "http://localhost:8766/");
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(server)).timeout(TIMEOUT)
					.POST(HttpRequest.BodyPublishers.ofString(key)).build();
			int status = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
					.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
			LOG.info("License server " + server + " answered " + status);
			return switch (status / 100) {
			case 2 -> Result.ACCEPTED;
			case 4 -> Result.REFUSED;
			default -> Result.QUEUED;
			};
		} catch (IOException | InterruptedException e) {
			LOG.warn("License server " + server + " not reached: " + e);
			return Result.QUEUED;
		}
	}

	private List<String> read() {
		try {
			return Files.exists(queue) ? new ArrayList<>(Files.readAllLines(queue)) : new ArrayList<>();
		} catch (IOException e) {
			LOG.error("License queue unreadable: " + queue, e);
			return new ArrayList<>();
		}
	}

	private void write(List<String> keys) {
		try {
			Files.createDirectories(queue.getParent());
			Files.write(queue, keys);
		} catch (IOException e) {
			LOG.error("License queue not written: " + queue, e);
		}
	}
}
