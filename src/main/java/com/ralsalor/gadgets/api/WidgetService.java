package com.ralsalor.gadgets.api;

import com.ralsalor.common.status.Status;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.bean.GadgetApplication;

import java.io.File;
import java.util.List;

/**
 * Deploys, undeploys, deletes and syncs applications.
 */
public interface WidgetService {

	String BEAN_ID = "widgetService";

	GadgetApplication getGadgetApplication(String gadgetName, String environmentId, String version);

	void deleteGadgets();

	/** Deploys a .wlapp file, or a zip of .wlapp files; the file is deleted after. */
	List<GadgetApplication> deployApplication(File wlappFile, Status status);

	void undeployApplication(GadgetApplication gadgetApplication);

	void storeGadgetApplication(GadgetApplication ga);

	void setApplicationAuthenticityCheckRule(GadgetApplication app, String action);

	void setApplicationVersionLock(GadgetApplication app, boolean locked);

	String getDeployableKey(GadgetApplication app);

	String getDeployableKey(String appId, Environment environment, String version);

	List<GadgetApplication> syncApplicationsFromDBTransaction();
}
