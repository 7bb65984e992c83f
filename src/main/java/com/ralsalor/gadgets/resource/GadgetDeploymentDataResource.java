package com.ralsalor.gadgets.resource;

import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;

/**
 * Where a gadget's copy of its deployment data lives: gadgetsData/NAME in the gadget resources
 * folder.
 */
public class GadgetDeploymentDataResource {

	private final String gadgetName;

	public GadgetDeploymentDataResource(String gadgetName) {
		this.gadgetName = gadgetName;
	}

	public String getDirPath() {
		return new File(new File(GadgetUtils.getProps().getGadgetResourcesRoot(), "gadgetsData"), gadgetName).getPath();
	}
}
