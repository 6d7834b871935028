package com.sz.fspmobile;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric makes a new application for each test but keeps the static fields of the app's
 * classes, and ends each test with onTerminate, which disposes the app's singletons. This runner
 * forgets them before the next application is created, as a new process would.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		Class.forName(AppDriver.class.getName(), true, sandbox.getRobolectricClassLoader())
				.getMethod("resetStatics").invoke(null);
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
