package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;

/**
 * Gives the deployer of an environment; every environment's files are put in place the same way.
 */
public class EnvironmentDeployerFactory {

	private static final EnvironmentDeployerFactory INSTANCE = new EnvironmentDeployerFactory();

	private final EnvironmentDeployer deployer = new EnvironmentDeployer();

	private EnvironmentDeployerFactory() {
	}

	public static EnvironmentDeployerFactory get() {
		return INSTANCE;
	}

	public EnvironmentDeployer get(Environment environment) {
		return deployer;
	}
}
