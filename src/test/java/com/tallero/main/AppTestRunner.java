/*
 * Extends Robolectric's runner so that every app test starts with the StandIns server running and
 * shared storage mounted. Both are set through the sandbox's own classes before the superclass's
 * beforeTest runs.
 */
package com.tallero.main;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs a test against the whole app: before Robolectric creates TalleRoApplication, the stand-ins
 * are up on loopback and the app's server setting points at them.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		// The sandbox's own copy of StandIns, so the test sees the same server the app talks to.
		sandbox.bootstrappedClass(StandIns.class).getMethod("start").invoke(null);
		// A phone's shared storage is mounted (Robolectric's default is "removed").
		sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageState", String.class)
				.invoke(null, "mounted");
		// The superclass runs last, so the application it sets up already finds the server and the
		// mounted storage.
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
