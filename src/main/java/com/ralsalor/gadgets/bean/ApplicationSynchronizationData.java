/*
 * Maps the table APP_SYNC_DATA, one row per deployable key holding the deployable's hash, its
 * archive bytes and when its persistent properties last changed. The file constructor reads the
 * whole archive into memory and stamps the current time. The setters replace the hash, bytes or
 * time of a loaded row. Named queries fetch a row, only its hash, only its timestamp, or every
 * row.
 */
package com.ralsalor.gadgets.bean;

import java.io.File;
import java.io.IOException;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.apache.commons.io.FileUtils;

/**
 * An application's deployable as the cluster's nodes sync it: its key, its hash and the archive.
 */
@Entity
@Table(name = "APP_SYNC_DATA")
@NamedQueries({
		@NamedQuery(name = "ApplicationSynchronizationData.getByKey", query = "SELECT a FROM ApplicationSynchronizationData a WHERE a.appDeployableKey = ?1"),
		@NamedQuery(name = "ApplicationSynchronizationData.getHashByKey", query = "SELECT a.deployableHash FROM ApplicationSynchronizationData a WHERE a.appDeployableKey = ?1"),
		@NamedQuery(name = "ApplicationSynchronizationData.getAll", query = "SELECT a FROM ApplicationSynchronizationData a"),
		@NamedQuery(name = "ApplicationSynchronizationData.getTimestampByKey", query = "SELECT a.lastPersistentPropertyChange FROM ApplicationSynchronizationData a WHERE a.appDeployableKey = ?1") })
public class ApplicationSynchronizationData {

	@Id
	@Column(name = "DEPLOYABLE_KEY")
	private String appDeployableKey;

	@Column(name = "DEPLOYABLE_HASH", nullable = false)
	private String deployableHash;

	// The archive loads eagerly with its row, so getAll brings every archive into memory; the
	// column allows 100 * 1024 * 1024 bytes, that is 100 MiB.
	@Lob
	@Basic(fetch = FetchType.EAGER)
	@Column(name = "DEPLOYABLE", length = 100 * 1024 * 1024)
	private byte[] deployable;

	@Column(name = "LAST_PROPERTY_CHANGE")
	private long lastPersistentPropertyChange;

	public ApplicationSynchronizationData() {
	}

	public ApplicationSynchronizationData(String appDeployableKey, String deployableHash, File deployableFile)
			throws IOException {
		this.appDeployableKey = appDeployableKey;
		this.deployableHash = deployableHash;
		this.deployable = FileUtils.readFileToByteArray(deployableFile);
		// Milliseconds since the epoch, from this node's clock.
		this.lastPersistentPropertyChange = System.currentTimeMillis();
	}

	public String getAppDeployableKey() {
		return appDeployableKey;
	}

	public String getDeployableHash() {
		return deployableHash;
	}

	public void setDeployableHash(String deployableHash) {
		this.deployableHash = deployableHash;
	}

	// Returns the held array itself, so changing it changes the entity.
	public byte[] getDeployable() {
		return deployable;
	}

	public void setDeployable(byte[] deployable) {
		this.deployable = deployable;
	}

	public void setLastPersistentPropertyChange(long lastPersistentPropertyChange) {
		this.lastPersistentPropertyChange = lastPersistentPropertyChange;
	}
}
