/*
 * Part of the stand-in for the app's API server: starts it before the first test of a JVM, so that the system
 * property sunny.api is set before any of the app's classes (URLs reads it once) are loaded.
 */
package com.elneto.sunny.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        ApiServer.ensureStarted();
    }
}
