package com.ralsalor.console.application;

import com.ralsalor.core.util.RssBrokerUtils;

/**
 * Hands out the console's services of the application context.
 */
public class Services {

	private Services() {
	}

	public static LoginService getLoginService() {
		return (LoginService) RssBrokerUtils.getBeanFactory().getBean("loginService");
	}
}
