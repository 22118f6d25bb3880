package com.welnovo.cammeo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs a test under Robolectric with the stand-in servers of stubs/ up. Their classes stay outside Robolectric's
 * sandbox, so they keep real time and one state for the whole JVM, which the tests can read.
 */
public class BackendRunner extends RobolectricTestRunner {

    public BackendRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The servers start in the runner's constructor, before any test of the class runs in its
        // sandbox.
        stubs.backend.Backend.start();
        stubs.platform.Platform.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under "stubs." come from the outer class loader, so tests and servers share one
        // Backend state.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.")
                // a class too: Robolectric tells sandboxes apart by it (not by packages), so a plain test's sandbox isn't reused
                .doNotAcquireClass("stubs.backend.Backend")
                .build();
    }
}
