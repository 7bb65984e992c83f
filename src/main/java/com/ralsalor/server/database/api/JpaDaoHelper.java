package com.ralsalor.server.database.api;

import java.lang.reflect.Field;
import java.util.List;

import javax.persistence.EmbeddedId;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.PersistenceException;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.JpaTemplate;

public class JpaDaoHelper {

	private JpaDaoHelper() {
	}

	/** Runs a named query with positional parameters ?1, ?2, ... */
	@SuppressWarnings("unchecked")
	public static <T> List<T> executeQuery(JpaTemplate template, String namedQuery, Object... params) {
		return (List<T>) template.findByNamedQuery(namedQuery, params);
	}

	/**
	 * Persists an entity whose id is not set yet (null, or 0 for a generated number), and merges
	 * one whose id is set; a managed entity is written at commit as it is.
	 */
	public static void saveOrUpdate(JpaTemplate template, final Object entity) {
		template.execute(new JpaCallback<Object>() {
			@Override
			public Object doInJpa(EntityManager em) {
				if (em.contains(entity)) {
					return entity;
				}
				Object id = idOf(entity);
				if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
					em.persist(entity);
					return entity;
				}
				return em.merge(entity);
			}
		});
	}

	// The field marked @Id or @EmbeddedId, or for an id mapped in orm.xml, the field "id".
	private static Object idOf(Object entity) {
		Field idField = null;
		for (Class<?> c = entity.getClass(); c != Object.class && idField == null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(EmbeddedId.class)
						|| (field.getName().equals("id") && idField == null)) {
					idField = field;
				}
			}
		}
		if (idField == null) {
			throw new PersistenceException("No id field in " + entity.getClass());
		}
		try {
			idField.setAccessible(true);
			return idField.get(entity);
		} catch (IllegalAccessException e) {
			throw new PersistenceException(e);
		}
	}
}
