/*
 * Maps the table APP_VERSION_ACCESS, one row per application name, environment and version, each
 * with an access rule, under a database-generated id. A named query finds rows by those three
 * values.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * The rule for clients' access to one version of an application.
 */
@Entity
@Table(name = "APP_VERSION_ACCESS")
@NamedQueries({
		@NamedQuery(name = "AppVersionAccessData.getByNameEnvVersion", query = "SELECT a FROM AppVersionAccessData a WHERE a.gadgetName = ?1 AND a.environment = ?2 AND a.version = ?3") })
public class AppVersionAccessData {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private Long id;

	@Column(name = "GADGET_NAME", nullable = false)
	private String gadgetName;

	// The environment is stored by its constant name, such as ANDROID, not by its id, so renaming
	// a constant leaves existing rows unreadable.
	@Enumerated(EnumType.STRING)
	@Column(name = "ENVIRONMENT", nullable = false)
	private Environment environment;

	// VERSION is nullable, but the query's a.version = ?3 never matches a null version.
	@Column(name = "VERSION")
	private String version;

	@Column(name = "ACCESS_RULE")
	private String accessRule;

	public AppVersionAccessData() {
	}

	public AppVersionAccessData(String gadgetName, Environment environment, String version, String accessRule) {
		this.gadgetName = gadgetName;
		this.environment = environment;
		this.version = version;
		this.accessRule = accessRule;
	}
}
