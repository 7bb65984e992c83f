/*
 * JPA entity for the CLUSTER_SYNC table that records which JVM currently hosts a named cluster
 * singleton and when that host last refreshed it. Each JVM builds its own identity once, when the
 * class loads, from the local host name and a fresh UID. A node claims a record by calling host(),
 * which stamps that identity and the current time. Other nodes call isStale with a timeout to
 * decide whether the last refresh is too old.
 */
package com.ralsalor.core.clustering;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Represents singleton details for clustering.
 */
@Entity
@Table(name="CLUSTER_SYNC")
@NamedQueries({ 
		// getById binds the record's primary key as positional parameter 1.
		@NamedQuery(name = "ClusterSingletonDetails.getAll",
					query = "SELECT c FROM ClusterSingletonDetails c"),
		@NamedQuery(name = "ClusterSingletonDetails.getById",
					query = "SELECT c FROM ClusterSingletonDetails c WHERE c.id = ?1")
		})
public class ClusterSingletonDetails{

	// Set once per class load and shared by every instance, so all records hosted from this JVM
	// carry the same identity.
	private static String THIS_VM_UID = null;
	static{
		String myHost = null;
		try {
			myHost = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// Lookup failure does not stop class loading; the UID suffix still keeps the value
			// distinct for this JVM.
			myHost = "UNKNOWN_HOST";
		}
				
		THIS_VM_UID = myHost + ":" + new UID().toString();
	}

	
	// Both strings must match the names declared in @NamedQuery above, or the lookups fail at
	// runtime.
	public static final String QUERY_GET_ALL    = "ClusterSingletonDetails.getAll";
	public static final String QUERY_GET_BY_ID    = "ClusterSingletonDetails.getById";
	
    @Id
    @Basic(optional = false)
    @Column(name="ID", nullable=false)
    private String id;
    
    @Column(name="HOSTVMID")    
    private String hostVmId;
    
    @Column(name="UPDATETIMESTAMP")
	private long updateTimestamp;
    
    
    @Basic(optional = false)
    @Column(name="VERSION", nullable=false)   
    private long version;
    

	public ClusterSingletonDetails() {		
	}
	
	public ClusterSingletonDetails(String id) {
		this.id = id;		
	}

	
	public String getSingletonId() {
		return id;
	}
	
	
	//marks the singleton as hosted by this vm instance and refreshes its timestamp
	public void host(){
		this.hostVmId = THIS_VM_UID;
		this.updateTimestamp = System.currentTimeMillis();
	}
	
	//true when the last update is older than the given timeout
	public boolean isStale(long timeout){
		// The test is strict, so with a timestamp of 1000, a current time of 6000 and a timeout of
		// 5000, the result is false. A new instance that was never hosted has timestamp 0, so it
		// counts as stale for any timeout below the current epoch millis.
		return (System.currentTimeMillis() - this.updateTimestamp) > timeout;
	}
	
	public long getVersion() {
		return version;
	}
	
}
