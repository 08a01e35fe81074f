package com.garmedor;

import com.garmedor.ui.UIMsg;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * The product's licence check. No licence can be installed (the licence server refuses), so GarmeDor
 * runs as a trial of {@link #TRIAL_DAYS} days from its first start, recorded in the configuration area.
 */
public final class AddonInfoUtil {

	private static final Logger LOG = LoggerFactory.getLogger(AddonInfoUtil.class);
	static final int TRIAL_DAYS = 30;
	private static final Addon TRIAL = new Addon(Addon.Edition.TRIAL);

	private AddonInfoUtil() {
	}

	public static Addon addonInfo() {
		return TRIAL;
	}

	/** True while the trial lasts; else tells the user (when on the UI thread) and returns false. */
	public static boolean validate() {
		if (validate(trialFile(), LocalDate.now()))
			return true;
		if (Display.getCurrent() != null)
			MessageDialog.openError(null, UIMsg.AddonInfo_expiredTitle, UIMsg.AddonInfo_expired);
		return false;
	}

	public static int remainingDays() {
		return remainingDays(trialFile(), LocalDate.now());
	}

	public static String constructReminderMessage() {
		return NLS.bind(UIMsg.AddonInfo_reminder, remainingDays());
	}

	static boolean validate(Path trialFile, LocalDate today) {
		return remainingDays(trialFile, today) > 0;
	}

	/**
	 * Days left of the trial recorded in trialFile (first start, last day seen), starting it when absent.
	 * The clock never goes back: the latest day seen counts. A file that cannot be read ends the trial.
	 */
	static int remainingDays(Path trialFile, LocalDate today) {
		try {
			LocalDate start = today;
			LocalDate last = today;
			if (Files.exists(trialFile)) {
				List<String> lines = Files.readAllLines(trialFile);
				start = LocalDate.parse(lines.get(0));
				last = LocalDate.parse(lines.get(1));
				if (today.isAfter(last))
					last = today;
			} else {
				Files.createDirectories(trialFile.getParent());
			}
			Files.write(trialFile, List.of(start.toString(), last.toString()));
			return (int) (TRIAL_DAYS - ChronoUnit.DAYS.between(start, last));
		} catch (Exception e) {
			LOG.error("Trial record unreadable: " + trialFile, e);
			return 0;
		}
	}

	private static Path trialFile() {
		File area = new File(Platform.getConfigurationLocation().getURL().getPath());
		return area.toPath().resolve("com.garmedor.product.application").resolve("trial");
	}
}
