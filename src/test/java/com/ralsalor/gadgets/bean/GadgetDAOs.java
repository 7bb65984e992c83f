/*
 * Gives tests direct JPA access for checks that bypass the service: a JpaTemplate over the
 * context's EntityManagerFactory, and the full application list from GadgetDAO.
 */
package com.ralsalor.gadgets.bean;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.orm.jpa.JpaTemplate;

/** Reads the stored applications past the widget service's cache. */
class GadgetDAOs {

	static JpaTemplate template(ApplicationContext context) {
		return new JpaTemplate(context.getBean(EntityManagerFactory.class));
	}

	static List<GadgetApplication> all(ApplicationContext context) {
		return context.getBean(GadgetDAO.class).getAllApplications();
	}
}
