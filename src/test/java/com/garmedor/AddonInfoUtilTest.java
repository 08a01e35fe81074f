/*
 * Checks the trial file in a temp folder: days count from the first validation, ten days later ten
 * fewer remain, and on day TRIAL_DAYS it is refused, after which an earlier date no longer revives
 * it.
 */
package com.garmedor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddonInfoUtilTest {

	@Test
	void trialCountsDownAndAnExpiredTrialRefuses(@TempDir Path dir) {
		Path trial = dir.resolve("config/trial");
		LocalDate first = LocalDate.of(2026, 1, 1);
		assertTrue(AddonInfoUtil.validate(trial, first));
		assertEquals(AddonInfoUtil.TRIAL_DAYS - 10, AddonInfoUtil.remainingDays(trial, first.plusDays(10)));
		assertFalse(AddonInfoUtil.validate(trial, first.plusDays(AddonInfoUtil.TRIAL_DAYS)));
		// turning the clock back afterwards does not revive it
		assertFalse(AddonInfoUtil.validate(trial, first));
	}
}
