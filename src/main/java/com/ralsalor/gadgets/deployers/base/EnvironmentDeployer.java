package com.ralsalor.gadgets.deployers.base;

import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Puts an application's files in the folder named by its deployable key, '-' and its stored hash,
 * in the gadget resources folder, and takes them away.
 */
public class EnvironmentDeployer {

	/**
	 * Copies the unpacked deployable in dir; updateDB tells a new deployment from a sync of a
	 * stored one, whose files are the same.
	 */
	public void deploy(GadgetApplication app, File dir, boolean updateDB) throws IOException {
		String key = GadgetUtils.getWidgetService().getDeployableKey(app);
		String hash = ClusterSynchronizationDAO.get().findApplicationHashByKey(key);
		FileUtils.copyDirectory(dir, new File(GadgetUtils.getProps().getGadgetResourcesRoot(), key + "-" + hash));
	}

	/** Removes every folder of the application's deployable key. */
	public void undeploy(GadgetApplication app) {
		String prefix = GadgetUtils.getWidgetService().getDeployableKey(app) + "-";
		for (File folder : GadgetUtils.getProps().getGadgetResourcesRoot().listFiles()) {
			if (folder.getName().startsWith(prefix) && folder.getName().indexOf('-', prefix.length()) == -1) {
				FileUtils.deleteQuietly(folder);
			}
		}
	}
}
