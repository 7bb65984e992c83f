/*
 * Compares each folder under the gadget resources root with the hashes stored per deployable key,
 * and deletes the folders whose hash suffix differs.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.util.GadgetApplicationStrings;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Removes the application folders (deployable key, '-', hash) whose hash is no longer the one
 * stored for their key.
 */
public class DeployableFolderCleanupTask {

	private DeployableFolderCleanupTask() {
	}

	public static void cleanFolders() {
		Map<String, String> keysAndHash = ClusterSynchronizationDAO.get().getAllAppsKeysAndHash();
		for (File folder : GadgetUtils.getProps().getGadgetResourcesRoot().listFiles()) {
			GadgetApplicationStrings strings = GadgetApplicationStrings.parse(folder.getName());
			if (strings != null) {
				// The key is the name before its last '-': myApp.android.1.0-123 gives key
				// myApp.android.1.0 and hash 123. A folder whose key has no stored hash is kept.
				String key = folder.getName().substring(0, folder.getName().lastIndexOf('-'));
				String storedHash = keysAndHash.get(key);
				if (storedHash != null && !storedHash.equals(strings.getHash())) {
					FileUtils.deleteQuietly(folder);
				}
			}
		}
	}
}
