/*
 * Static helpers that fetch the gadget beans by id from the RssBrokerUtils bean factory on every
 * call, plus two string checks.
 */
package com.ralsalor.gadgets.utils;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.bean.GadgetDAO;
import com.ralsalor.server.auth.host.RealmAuthService;

/**
 * Hands out the gadget beans of the application context.
 */
public class GadgetUtils {

	private GadgetUtils() {
	}

	public static GadgetDAO getGadgetDAO() {
		// Each call asks the factory afresh, so the factory must be ready before any caller uses
		// these.
		return (GadgetDAO) RssBrokerUtils.getBeanFactory().getBean(GadgetDAO.BEAN_ID);
	}

	public static WidgetService getWidgetService() {
		return (WidgetService) RssBrokerUtils.getBeanFactory().getBean(WidgetService.BEAN_ID);
	}

	public static RealmAuthService getAuthService() {
		return (RealmAuthService) RssBrokerUtils.getBeanFactory().getBean("authService");
	}

	public static GadgetProps getProps() {
		return (GadgetProps) RssBrokerUtils.getBeanFactory().getBean("gadgetProps");
	}

	public static boolean isEmptyString(String s) {
		// Whitespace-only text such as "  " counts as empty, since it is trimmed first.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isImage(String fileName) {
		// The whole lower-cased name must end in one of the extensions, so "Logo.PNG" matches but
		// "a.png.txt" does not; a null name throws.
		return fileName.toLowerCase().matches(".*\\.(png|gif|jpg|jpeg)");
	}
}
