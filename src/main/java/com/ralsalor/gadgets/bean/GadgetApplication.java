/*
 * A JPA entity that maps one gadget deployed in one environment and at one version to a row of
 * GADGET_APPLICATIONS, and declares the named queries that find such rows by gadget name,
 * environment and version. Its natural key and its toString both come from the widget service's
 * deployable key, which is looked up again on each call and so needs the application context. Its
 * validity compares the server version it was deployed under with the version of the running
 * server.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.persistence.PersistentEntity;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Entity bean for one deployment of a gadget: an environment and a version.
 */
@Entity
@Table(name = "GADGET_APPLICATIONS")
@NamedQueries({
		// Parameters are positional: ?1 is the gadget's name, ?2 the environment, ?3 the version,
		// each compared for equality.
		@NamedQuery(name = "GadgetApplication.getByNameEnvVersion", query = "SELECT a FROM GadgetApplication a WHERE a.gadget.name = ?1 AND a.environment = ?2 AND a.version = ?3"),
		@NamedQuery(name = "GadgetApplication.getByNameAndEnv", query = "SELECT a FROM GadgetApplication a WHERE a.gadget.name = ?1 AND a.environment = ?2"),
		@NamedQuery(name = "GadgetApplication.getByName", query = "SELECT a FROM GadgetApplication a WHERE a.gadget.name = ?1"),
		@NamedQuery(name = "GadgetApplication.getAll", query = "SELECT a FROM GadgetApplication a") })
public class GadgetApplication implements PersistentEntity, Serializable {

	private static final long serialVersionUID = 1L;

	// Stored by name in AUTHENTICITY_MODE; a new application starts DISABLED until
	// setAuthenticityMode changes it.
	public enum AuthenticityMode {
		DISABLED, ENABLED, ENFORCED
	}

	// Filled in by the database's identity column, so it stays null until the entity is persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private Long id;

	@ManyToOne(optional = false)
	@JoinColumn(name = "GADGET_ID", nullable = false)
	private Gadget gadget;

	// Stored as the constant's name, so renaming an Environment constant leaves rows holding the
	// old name unreadable.
	@Enumerated(EnumType.STRING)
	@Column(name = "ENVIRONMENT", nullable = false)
	private Environment environment;

	@Column(name = "VERSION")
	private String version;

	@Column(name = "SERVER_VERSION")
	private String serverVersion;

	@Enumerated(EnumType.STRING)
	@Column(name = "AUTHENTICITY_MODE")
	private AuthenticityMode authenticityMode = AuthenticityMode.DISABLED;

	@Column(name = "VERSION_LOCK")
	private Boolean versionLock = Boolean.FALSE;

	public GadgetApplication() {
	}

	// Leaves the id null and keeps the default authenticity mode and version lock.
	public GadgetApplication(Gadget gadget, Environment environment, String version, String serverVersion,
			DeploymentData deploymentData) {
		this.gadget = gadget;
		this.environment = environment;
		this.version = version;
		this.serverVersion = serverVersion;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public Date getLastUpdateDate() {
		// Takes the gadget's last update time, so the gadget must be set before this is called.
		return gadget.getLastUpdateTime();
	}

	@Override
	public Comparable<String> getNaturalKey() {
		return getUniqueName();
	}

	public Gadget getGadget() {
		return gadget;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public String getVersion() {
		return version;
	}

	/** The application's deployable key, by which its synchronization data is stored. */
	public String getUniqueName() {
		return GadgetUtils.getWidgetService().getDeployableKey(this);
	}

	/** Valid when deployed under the version of the running server. */
	public boolean isValid() {
		return getInvalidReason() == null;
	}

	public String getInvalidReason() {
		// When the running version is unknown (null), every application counts as valid.
		String running = RalsalorConfiguration.getInstance().getServerVersion();
		// For example, with "2.1" running and "2.0" stored this gives a reason; a null stored
		// version against any known running version also gives one.
		if (running != null && !running.equals(serverVersion)) {
			return "deployed under server version " + serverVersion + ", the server runs " + running;
		}
		return null;
	}

	// Boxed, so callers that unbox it need a non-null value.
	public Boolean isVersionLocked() {
		return versionLock;
	}

	public void setVersionLock(boolean locked) {
		this.versionLock = locked;
	}

	public AuthenticityMode getAuthenticityMode() {
		return authenticityMode;
	}

	public void setAuthenticityMode(AuthenticityMode authenticityMode) {
		this.authenticityMode = authenticityMode;
	}

	@Override
	public String toString() {
		return getUniqueName();
	}
}
