/*
 * Maps the table ADAPTER_SYNC_DATA, one row per deployable key holding that deployable's hash,
 * with named queries that load all rows or one row by key.
 */
package com.ralsalor.gadgets.bean;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * An adapter's deployable as the cluster's nodes sync it: its key and its hash.
 */
@Entity
@Table(name = "ADAPTER_SYNC_DATA")
@NamedQueries({
		@NamedQuery(name = "AdapterSynchronizationData.getAll", query = "SELECT a FROM AdapterSynchronizationData a"),
		@NamedQuery(name = "AdapterSynchronizationData.getByKey", query = "SELECT a FROM AdapterSynchronizationData a WHERE a.deployableKey = ?1") })
public class AdapterSynchronizationData {

	// The deployable key is the primary key, so each key has at most one row.
	@Id
	@Column(name = "DEPLOYABLE_KEY")
	private String deployableKey;

	@Column(name = "DEPLOYABLE_HASH", nullable = false)
	private String deployableHash;

	// JPA uses the empty constructor and fills the fields from a row.
	public AdapterSynchronizationData() {
	}

	public AdapterSynchronizationData(String deployableKey, String deployableHash) {
		this.deployableKey = deployableKey;
		this.deployableHash = deployableHash;
	}

	public String getDeployableKey() {
		return deployableKey;
	}

	public String getDeployableHash() {
		return deployableHash;
	}
}
