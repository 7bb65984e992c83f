package com.ralsalor.gadgets.utils;

import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;

/**
 * The gadget settings, read from the server's settings when the bean is made.
 */
public class GadgetProps {

	public static final String GADGET_RESOURCES_ROOT = "gadgets.resources.root";
	public static final String PUBLIC_HOSTNAME = "public.hostname";

	private final File gadgetResourcesRoot;
	private final String publicHostname;

	public GadgetProps() {
		RalsalorConfiguration conf = RalsalorConfiguration.getInstance();
		gadgetResourcesRoot = new File(conf.getStringProperty(GADGET_RESOURCES_ROOT)).getAbsoluteFile();
		publicHostname = conf.getStringProperty(PUBLIC_HOSTNAME);
	}

	/** The folder the deployed applications' files are in. */
	public File getGadgetResourcesRoot() {
		return gadgetResourcesRoot;
	}

	public String getPublicRalsaLorHostname() {
		return publicHostname;
	}
}
