package com.ralsalor.gadgets;

import com.ralsalor.gadgets.utils.GadgetProps;

import java.io.File;

/**
 * Keeps the folder of the deployed applications' files; makes it when it is missing.
 */
public class GadgetEnvironmentMgr {

	private final File widgetResourcesRoot;

	public GadgetEnvironmentMgr(GadgetProps props) {
		widgetResourcesRoot = props.getGadgetResourcesRoot();
		widgetResourcesRoot.mkdirs();
	}

	public void validateWidgetResourcesExist() {
		if (!widgetResourcesRoot.isDirectory()) {
			throw new GadgetRuntimeException("The gadget resources folder " + widgetResourcesRoot + " does not exist");
		}
	}
}
