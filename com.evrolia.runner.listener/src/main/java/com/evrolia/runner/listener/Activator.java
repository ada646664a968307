/*
 * Ties the listener's lifetime to the bundle: starting the bundle starts the shared
 * EvroliaListener singleton and stopping it stops that same instance.
 */
package com.evrolia.runner.listener;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.evrolia.runner.listener";

	public void start(BundleContext bundleContext) throws Exception {
		EvroliaListener.getInstance().start();
	}

	public void stop(BundleContext bundleContext) throws Exception {
		EvroliaListener.getInstance().stop();
	}

}
