/*
 * Launching the menu through MenuTour must install the crash-report library's ExceptionHandler as
 * the default handler for uncaught exceptions.
 */
package com.aldenor.orpheodroidui.menu;

import static org.junit.Assert.assertTrue;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

	@Test
	public void menuRegistersCrashReports() throws Exception {
		// Clearing the handler first ensures that the one found afterwards was installed by the
		// launch and not left over from another test in the same JVM.
		Thread.setDefaultUncaughtExceptionHandler(null);
		MenuTour.launch();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
	}
}
