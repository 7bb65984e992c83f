/*
 * Represents a gadget as a JPA entity whose id, name, last update time and gallery flag are stored
 * in the GADGETS table, while its deployment data and its map of applications live only in memory.
 * The constructor checks the name and writes a copy of the deployment data to a directory derived
 * from the name. getDeploymentData reads that copy back when the field is empty, as it is after
 * the entity is loaded from the database. The application map is built from the gadget DAO on
 * first use and then changed in place by the update and remove methods. validate combines checks
 * on the stored fields, the deployment data and the application map.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.exceptions.InconsistentStateException;
import com.ralsalor.core.persistence.PersistentEntity;
import com.ralsalor.gadgets.resource.GadgetDeploymentDataResource;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.gadgets.utils.GadgetsMessages;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * Entity bean for a gadget application
 */
@Entity
@Table(name = "GADGETS", uniqueConstraints = { @UniqueConstraint(columnNames = { "NAME" }) })
@NamedQueries(value = {
		@NamedQuery(name = Gadget.QUERY_GET_ALL, query = "SELECT g FROM Gadget g"),
		@NamedQuery(name = Gadget.QUERY_GET_BY_NAME, query = "SELECT g FROM Gadget g WHERE g.name = ?1") })
public class Gadget implements PersistentEntity, Serializable {

	private static final long serialVersionUID = 596268322974000342L;

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(Gadget.class, RalsalorLogger.MessagesBundles.CORE);
	
	// These names must match the @NamedQuery annotations above; the by-name query takes the gadget
	// name as positional parameter 1.
	public static final String QUERY_GET_ALL = "Gadget.getAll";
	public static final String QUERY_GET_BY_NAME = "Gadget.getByName";

	// gadget id
	@Column(name = "ID", nullable = false)
	private Long id;

	// gadget name
	@Basic(optional = false)
	@Column(name = "NAME", nullable = false, unique = true)
	private String name;

	// the last updated time
	@Basic(optional = false)
	@Column(name = "LAST_UPDATE_TIME", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastUpdateTime;
	
	// No nullability is given on this column; a new instance starts with false.
	@Column(name = "DISP_IN_GALLERY")
	private boolean displayedInGalleryIndication = false;

	// applications
	@Transient
	private volatile GadgetApplicationMap gadgetApplications = null;
	
	// the deployment data
	@Transient
	private DeploymentData deploymentData;

	/**
	 * Empty constructor necessary for JPA.
	 */
	public Gadget() {
	}

	/**
	 * Constructs a new instance with deployment data.
	 * 
	 * @param deploymentData
	 * @throws IOException 
	 * @throws IllegalArgumentException 
	 */
	public Gadget(DeploymentData deploymentData) throws IOException {
		this();
		this.deploymentData = deploymentData;
		// The application id becomes the unique name, which the unique constraint on NAME requires
		// to be distinct across gadgets.
		this.name = deploymentData.getApplicationId();

		// matches() requires the whole name to be one or more word characters, so "my_gadget1"
		// passes, while "my-gadget" and an empty name throw.
		Pattern p = Pattern.compile("(\\w)+");
		Matcher m = p.matcher(this.name);
		if(!m.matches()){
			throw new IllegalArgumentException("Gadget name can contain only a-zA-Z0-9_ chars");
		}
		// The copy is saved only after the name check passes, into the same directory that
		// getDeploymentData and init later look up by name.
		File savedDeploymentDataFile = new File(new GadgetDeploymentDataResource(this.getUniqueName()).getDirPath());
		deploymentData.saveACopy(savedDeploymentDataFile);
	}

	/**
	 * @see com.ralsalor.core.persistence.PersistentEntity#getId()
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * @see com.ralsalor.core.persistence.PersistentEntity#getLastUpdateDate()
	 */
	@Override
	public Date getLastUpdateDate() {
		return lastUpdateTime;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * @see com.ralsalor.core.persistence.PersistentEntity#getNaturalKey()
	 */
	@Override
	public Comparable<String> getNaturalKey() {
		return getUniqueName();
	}

	/**
	 * Gets the unique name (used as an internal id).
	 * 
	 * @return the unique name
	 */
	public String getUniqueName() {
		return name;
	}

	/**
	 * Gets the gadget display name
	 * 
	 * @return display name
	 */
	public String getDisplayName() {
		// Loads the deployment data if needed, so this can throw a RuntimeException when the saved
		// copy is missing.
		return getDeploymentData().getDisplayName();
	}

	/**
	 * Gets the gadget description
	 * 
	 * @return description or empty string if none exists.
	 */
	public String getDescription() {
		String desc = getDeploymentData().getDescription();
		return desc != null ? desc : "";
	}

	/**
	 * Gets the gadget thumbnail image
	 * 
	 * @return the fixed thumbnail name
	 */
	public String getThumbnailImage() {
		// The name is fixed and does not depend on the deployment data; validate still checks it.
		String imageName = "thumbnail.png";
		return imageName;
	}
	
	
	// Loads lazily from the saved copy. A missing directory or an IOException throws an unchecked
	// exception.
	protected DeploymentData getDeploymentData(){
		if(deploymentData == null){
			try{
				File deploymentDataFile = new File(new GadgetDeploymentDataResource(this.getUniqueName()).getDirPath());
				// A missing directory is treated as an error rather than returning null, so every
				// caller of getDeploymentData gets either data or an exception.
				if(deploymentDataFile.exists()){
					deploymentData = DeploymentData.get(deploymentDataFile);
				}else{
					throw new RuntimeException(deploymentDataFile + " not found");
				}
			}catch (IOException e){
				logger.error(e, "getDeploymentData", "logger.loadGadgetData");
				throw new RuntimeException(e);
			}
		}
		return deploymentData;
	}

	/**
	 * Returns a map of gadget applications for this gadget.
	 * 
	 * @return the applications map
	 */
	public GadgetApplicationMap getGadgetApplicationMap() {
		// Double-checked locking: the volatile field makes the finished map visible to other
		// threads, and the second check stops two threads from both querying the DAO.
		if (gadgetApplications == null) {
			synchronized (this) {
				if (gadgetApplications == null) {
					// Filled before it is published, so no other thread sees it part filled.
					GadgetApplicationMap map = new GadgetApplicationMap();
					List<GadgetApplication> applications = GadgetUtils
							.getGadgetDAO()
							.getGadgetApplications(this.getUniqueName());
					for (GadgetApplication app : applications) {
						map.put(app.getEnvironment(),
								app.getVersion(), app);
					}
					gadgetApplications = map;
				}
			}
		}
		return gadgetApplications;
	}

	public void updateGadgetApplication(GadgetApplication ga) {
		// Changes only the in-memory map, loading it first if needed; an entry with the same
		// environment and version is replaced.
		getGadgetApplicationMap().put(ga.getEnvironment(), ga.getVersion(), ga);
	}

	public void removeGadgetApplication(Environment env, String version) {
		// The check comes first so that removing a pair that is not present raises
		// InconsistentStateException instead of doing nothing.
		if (!getGadgetApplicationMap().containsKey(env, version)) {
			throw new InconsistentStateException(
					"EnvId is null or gadget doesn't containg gadget application for this environment",
					null,
					GadgetsMessages.GENERAL_GADGET_INCONSISTENCY);
		}
		getGadgetApplicationMap().remove(env, version);
	}
	
	public boolean getDisplayedInGalleryIndication() {
		return displayedInGalleryIndication;
	}

	public void setDisplayedInGalleryIndication(boolean displayedInGalleryIndication) {
		this.displayedInGalleryIndication = displayedInGalleryIndication;
	}

	/**
	 * checks if the main object is valid
	 * 
	 * @return validation status
	 */
	public boolean isValid() {
		// Any exception counts as invalid, including the RuntimeException thrown when the
		// deployment data cannot be loaded.
		try {
			validate();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * validates the mandatory fields of the gadget bean
	 * 
	 * @throws InconsistentStateException
	 *             in case there is a missing mandatory field for the gadget,
	 *             the image path is illegal or the gadget is inconsistent
	 * */
	public void validate() throws InconsistentStateException, IllegalArgumentException {
		// The name check needs no I/O; the checks after it load deployment data and may query the
		// DAO.
		if (GadgetUtils.isEmptyString(name)) {
			throw new InconsistentStateException(
					"Gadget's unique name is null or empty",
					null,
					GadgetsMessages.GADGET_MEMBER_IS_MISSING,
					"unique name");
		}
		if (GadgetUtils.isEmptyString(getDisplayName())) {
			throw new InconsistentStateException(
					"Gadget's display name is null or empty",
					null,
					GadgetsMessages.GADGET_MEMBER_IS_MISSING,
					"display name");
		}
		// The image is rejected only when it is non-empty and either fails GadgetUtils.isImage or
		// contains a space.
		if (!GadgetUtils.isEmptyString(getThumbnailImage())
				&& (!GadgetUtils.isImage(getThumbnailImage()) || getThumbnailImage()
						.contains(" "))) {
			throw new InconsistentStateException(
					"Gadget's image path is illegal.",
					null,
					GadgetsMessages.ILLEGAL_GADGET_IMAGE_PATH);
		}
		// A gadget that has not been given an id must not have applications; reaching this check
		// can build the application map from the DAO.
		if (getId() == null && !getGadgetApplicationMap().isEmpty()) {
			throw new InconsistentStateException(
					"Gadget with null id cannot have applications",
					null,
					GadgetsMessages.GENERAL_GADGET_INCONSISTENCY);
		}
		// Native apps skip the author and main file checks.
		if (!isNativeApp()) {
			if (GadgetUtils.isEmptyString(getAuthorName())) {
				throw new InconsistentStateException(
						"Application's author is null or empty",
						null,
						GadgetsMessages.GADGET_APPLICATION_MEMBER_IS_MISSING,
						"author");
			}
			if (GadgetUtils.isEmptyString(getAuthorEmail())) {
				throw new InconsistentStateException(
						"Application's authorEmail is null or empty",
						null,
						GadgetsMessages.GADGET_APPLICATION_MEMBER_IS_MISSING,
						"author email");
			}
			if (GadgetUtils.isEmptyString(getMainFile())) {
				throw new InconsistentStateException(
						"Application's mainFileName is null or empty",
						null,
						GadgetsMessages.GADGET_APPLICATION_MEMBER_IS_MISSING,
						"main file name");
			}
		}
	}

	/**
	 * Update this gadget with other gadget data
	 * 
	 * @param gadget
	 *            - gadget to override the data of this gadget with it.
	 */
	public void updateGadget(Gadget gadget) {
		// The names are compared ignoring case, unlike equals, so a gadget named "Foo" can update
		// one named "foo". Only the deployment data and the update time are copied; id, name,
		// gallery flag and application map stay as they were. If the other gadget has not loaded
		// its deployment data, the field becomes null and is reloaded later from this gadget's
		// directory.
		if (!getUniqueName().equalsIgnoreCase(gadget.getUniqueName())) {
			throw new IllegalArgumentException(
					"Trying to update gadget with another gadget that has different unique name");
		}
		this.deploymentData = gadget.deploymentData;
		this.lastUpdateTime = gadget.lastUpdateTime;
	}

	@Override
	public String toString() {
		return getUniqueName();
	}

	public UserIdentity getUserRealmIdentity() {
		// Delegates to the auth service and does not use any state of this gadget.
		return GadgetUtils.getAuthService().getUserRealmIdentity();
	}

	/*-----------------------------------------------------------
	 * Gadget application information from deployment data. 
	 ------------------------------------------------------------*/

	public boolean isNativeApp(){
		// These getters all go through getDeploymentData and can throw when the saved copy cannot
		// be loaded.
		return getDeploymentData().isNativeApp();
	}
	
	public String getAuthorName(){
		return getDeploymentData().getAuthorName();
	}
	
	public String getAuthorEmail(){
		return getDeploymentData().getAuthorEmail();
	}
	
	public String getMainFile(){
		return getDeploymentData().getMainFile();
	}
	
	public int getHeight(){
		return getDeploymentData().getHeight();
	}
	
	public int getWidth() {
		return getDeploymentData().getWidth();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the name is hashed, matching equals, so two instances with the same name and
		// different ids share a hash.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so an instance of a subclass never equals a Gadget.
		if (getClass() != obj.getClass())
			return false;
		Gadget other = (Gadget) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	// The name must already be set. The data is saved and kept only when no copy exists yet;
	// otherwise the argument is ignored and the existing copy is loaded lazily.
	public void init(DeploymentData data) throws IOException {
		File deploymentDataFile = new File(new GadgetDeploymentDataResource(this.getUniqueName()).getDirPath());
		// Skipping existing copies means a second call does not overwrite deployment data that was
		// saved earlier.
		if (!deploymentDataFile.exists()) {
			data.saveACopy(deploymentDataFile);
			this.deploymentData = data;
		}
	}
}
