/*
 * Reads the registered push applications through Spring's JPA template and the
 * RegisteredApplication.getAll named query.
 */
package com.ralsalor.integration.notification;

import com.ralsalor.server.database.api.JpaDaoHelper;

import java.util.List;

import org.springframework.orm.jpa.support.JpaDaoSupport;

public class NotificationDAO extends JpaDaoSupport {

	public List<RegisteredApplication> getRegisteredApplications() {
		return JpaDaoHelper.executeQuery(getJpaTemplate(), "RegisteredApplication.getAll");
	}
}
