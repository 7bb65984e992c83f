/*
 * Holds a three-part string key (two source values and one target value), each mapped to its own
 * non-null column, with equals and hashCode defined over all three. The class also implements
 * OpenJPA's PersistenceCapable contract. Every read or write of a field goes through a static
 * accessor. When no StateManager is attached, the accessor touches the field directly; otherwise
 * it first notifies the manager. A static block registers the field names, types and flags with
 * PCRegistry, and custom serialization hooks keep the detached-state marker in step with Java
 * serialization.
 */
package com.ralsalor.core.auth.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;

@Embeddable
public class AssociatedIdentityKey implements Serializable, PersistenceCapable {
	
	private static final long serialVersionUID = -8047235441970831241L;
	
	/**
	 * First of three managed fields. The declaration order fromLoginModule, fromUserId,
	 * toLoginModule fixes indexes 0, 1 and 2. Every switch below and the metadata arrays in the
	 * static block use those indexes.
	 */
	@Basic(optional = false)
	@Column(name = "FROMLOGINMODULE", nullable = false)
	private String fromLoginModule;
	
	@Basic(optional = false)
	@Column(name = "FROMUSERID", nullable = false)
	private String fromUserId;
	
	@Basic(optional = false)
	@Column(name = "TOLOGINMODULE", nullable = false)
	private String toLoginModule;
	
	/**
	 * The static block and both pcNewInstance methods build instances through this no-argument
	 * constructor.
	 */
	public AssociatedIdentityKey() {
	}
	
	public AssociatedIdentityKey(String fromLoginModule, String fromUserId, String toLoginModule) {
		this.fromLoginModule = fromLoginModule;
		this.fromUserId = fromUserId;
		this.toLoginModule = toLoginModule;
	}

	public String getFromUserId() {
		// Reads through pcGetfromUserId so that an attached state manager can load the field
		// before its value is returned.
		return pcGetfromUserId(this);
	}

	@Override
	public int hashCode() {
		// Adds the three string hashes with wrapping int arithmetic, so keys equal under equals
		// give equal hashes.
		return pcGetfromLoginModule(this).hashCode() + pcGetfromUserId(this).hashCode()
				+ pcGettoLoginModule(this).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		// instanceof also accepts subclasses, and it rejects null on its own.
		if (obj == null || (obj instanceof AssociatedIdentityKey) == false) {
			return false;
		}
		
		AssociatedIdentityKey aikOther = (AssociatedIdentityKey) obj;
		
		// All three parts must match under String.equals. Each read goes through the accessors so
		// that managed values are loaded first.
		return pcGetfromLoginModule(this).equals(pcGetfromLoginModule(aikOther))
				&& pcGetfromUserId(this).equals(pcGetfromUserId(aikOther))
				&& pcGettoLoginModule(this).equals(pcGettoLoginModule(aikOther));
	}
	
	// Generated methods
	
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	protected void pcClearFields() {
		fromLoginModule = null;
		fromUserId = null;
		toLoginModule = null;
	}

	/**
	 * The oid reaches pcCopyKeyFieldsFromObjectId, which copies nothing, so here it has no effect
	 * on the new instance.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		AssociatedIdentityKey result = new AssociatedIdentityKey();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		AssociatedIdentityKey result = new AssociatedIdentityKey();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * Must equal the length of the arrays in the static block and the number of cases in each
	 * field switch.
	 */
	protected static int pcGetManagedFieldCount() {
		return 3;
	}

	public void pcReplaceField(int index) {
		// Turns the absolute index into a local one by subtracting the inherited count, which is 0
		// here. For example, index 1 selects fromUserId. Negative values or values above 2 throw.
		int field = index - pcInheritedFieldCount;
		if (field < 0)
			throw new IllegalArgumentException();

		switch (field) {
		case 0:
			// Takes the new value from the state manager, for example when it loads or restores
			// the field.
			fromLoginModule = pcStateManager.replaceStringField(this,
					index);
			break;
		case 1:
			fromUserId = pcStateManager
					.replaceStringField(this, index);
			break;
		case 2:
			toLoginModule = pcStateManager
					.replaceStringField(this, index);
			break;
		default:
			throw new IllegalArgumentException();
		}

	}

	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			pcReplaceField(indices[i]);

	}

	public void pcProvideField(int index) {
		int field = index - pcInheritedFieldCount;
		if (field < 0)
			throw new IllegalArgumentException();

		switch (field) {
		case 0:
			// Hands the current raw value to the state manager, the reverse of pcReplaceField.
			pcStateManager.providedStringField(this, index, fromLoginModule);
			break;
		case 1:
			pcStateManager.providedStringField(this, index, fromUserId);
			break;
		case 2:
			pcStateManager.providedStringField(this, index, toLoginModule);
			break;
		default:
			throw new IllegalArgumentException();
		}

	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			pcProvideField(indices[i]);

	}

	protected void pcCopyField(AssociatedIdentityKey from, int index) {
		int field = index - pcInheritedFieldCount;
		if (field < 0)
			throw new IllegalArgumentException();

		switch (field) {
		case 0:
			// Copies raw field values straight from the source and notifies no state manager.
			fromLoginModule = from.fromLoginModule;
			break;
		case 1:
			fromUserId = from.fromUserId;
			break;
		case 2:
			toLoginModule = from.toLoginModule;
			break;
		default:
			throw new IllegalArgumentException();
		}

	}

	public void pcCopyFields(Object fromObject, int[] indices) {
		AssociatedIdentityKey from = (AssociatedIdentityKey) fromObject;
		// Both objects must share one state manager, and it must be non-null; any violation throws
		// before a single field is copied.
		if (from.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();

		if (pcStateManager == null)
			throw new IllegalStateException();

		for (int i = 0; i < indices.length; i++)
			pcCopyField(from, indices[i]);

	}

	public Object pcGetGenericContext() {
		// With no manager attached, each state query in this group returns null or false.
		return pcStateManager == null ? null : pcStateManager
				.getGenericContext();
	}

	public Object pcFetchObjectId() {
		return (pcStateManager == null ? null : pcStateManager.fetchObjectId());
	}

	public boolean pcIsDeleted() {
		return (pcStateManager == null ? false : pcStateManager.isDeleted());
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		StateManager sm = pcStateManager;
		// Lets the helper record pending changes before isDirty is asked.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		return (pcStateManager == null ? false : pcStateManager.isNew());
	}

	public boolean pcIsPersistent() {
		return (pcStateManager == null ? false : pcStateManager.isPersistent());
	}

	public boolean pcIsTransactional() {
		return (pcStateManager == null ? false : pcStateManager
				.isTransactional());
	}

	public boolean pcSerializing() {
		return (pcStateManager == null ? false : pcStateManager.serializing());
	}

	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	public Object pcGetVersion() {
		return pcStateManager == null ? null : pcStateManager.getVersion();
	}

	public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		if (pcStateManager != null) {
			// An existing manager is asked to replace itself, and the instance keeps whatever it
			// returns. It sets sm directly only when no manager is attached.
			pcStateManager = pcStateManager.replaceStateManager(sm);
		} else
			pcStateManager = sm;

	}

	/**
	 * The object-id methods copy nothing and return null, so this key exposes no object id of its
	 * own.
	 */
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier,
			Object oidobj) {
	}

	public void pcCopyKeyFieldsToObjectId(Object obj) {
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldconsumer,
			Object oidobj) {
	}

	public void pcCopyKeyFieldsFromObjectId(Object obj) {
	}

	public Object pcNewObjectIdInstance() {
		return null;
	}

	public Object pcNewObjectIdInstance(Object obj) {
		return null;
	}

	private static final String pcGetfromLoginModule(
			AssociatedIdentityKey associatedIdentityKey) {
		if (associatedIdentityKey.pcStateManager == null)
			return associatedIdentityKey.fromLoginModule;
		// Reports the read to the manager before the field is returned, so a lazily loaded value
		// is filled in first.
		associatedIdentityKey.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return associatedIdentityKey.fromLoginModule;
	}

	private static final void pcSetfromLoginModule(
			AssociatedIdentityKey associatedIdentityKey, String fromLoginModule) {
		if (associatedIdentityKey.pcStateManager == null) {
			associatedIdentityKey.fromLoginModule = fromLoginModule;
			return;
		} else {
			// Hands both the old and the new value to the manager; the field itself is written
			// only if the manager calls pcReplaceField.
			associatedIdentityKey.pcStateManager.settingStringField(
					associatedIdentityKey, pcInheritedFieldCount + 0,
					associatedIdentityKey.fromLoginModule, fromLoginModule, 0);
			return;
		}
	}

	private static final String pcGetfromUserId(
			AssociatedIdentityKey associatedIdentityKey) {
		if (associatedIdentityKey.pcStateManager == null)
			return associatedIdentityKey.fromUserId;
		associatedIdentityKey.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return associatedIdentityKey.fromUserId;
	}

	private static final void pcSetfromUserId(
			AssociatedIdentityKey associatedIdentityKey, String fromUserId) {
		if (associatedIdentityKey.pcStateManager == null) {
			associatedIdentityKey.fromUserId = fromUserId;
			return;
		} else {
			associatedIdentityKey.pcStateManager.settingStringField(
					associatedIdentityKey, pcInheritedFieldCount + 1,
					associatedIdentityKey.fromUserId, fromUserId, 0);
			return;
		}
	}

	private static final String pcGettoLoginModule(
			AssociatedIdentityKey associatedIdentityKey) {
		if (associatedIdentityKey.pcStateManager == null)
			return associatedIdentityKey.toLoginModule;
		associatedIdentityKey.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return associatedIdentityKey.toLoginModule;
	}

	private static final void pcSettoLoginModule(
			AssociatedIdentityKey associatedIdentityKey, String toLoginModule) {
		if (associatedIdentityKey.pcStateManager == null) {
			associatedIdentityKey.toLoginModule = toLoginModule;
			return;
		} else {
			associatedIdentityKey.pcStateManager.settingStringField(
					associatedIdentityKey, pcInheritedFieldCount + 2,
					associatedIdentityKey.toLoginModule, toLoginModule, 0);
			return;
		}
	}

	public Boolean pcIsDetached() {
		// An attached manager answers directly. Without one, detached state that is non-null and
		// not DESERIALIZED means TRUE. Because pcisDetachedStateDefinitive returns false, any
		// other case returns null, meaning unknown.
		if (pcStateManager != null)
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		else if (pcGetDetachedState() != null
				&& pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		else if (!pcisDetachedStateDefinitive())
			return null;
		else
			return pcGetDetachedState() == null ? Boolean.FALSE : null;
	}

	private boolean pcisDetachedStateDefinitive() {
		return false;
	}

	/**
	 * Stays 0 because pcPCSuperclass is left null, so local indexes equal absolute ones.
	 */
	private static int pcInheritedFieldCount = 0;
	private transient Object pcDetachedState;
	private static String pcFieldNames[];
	private static Class pcFieldTypes[];
	private static byte pcFieldFlags[];
	private static Class pcPCSuperclass;
	/**
	 * Transient, so a serialized copy arrives with no state manager.
	 */
	protected transient StateManager pcStateManager;

	// Registers the field metadata of this class with OpenJPA
	static {
		pcFieldNames = (new String[] { "fromLoginModule", "fromUserId",
				"toLoginModule" });
		pcFieldTypes = (new Class[] { String.class, String.class, String.class });
		pcFieldFlags = (new byte[] { 26, 26, 26 });
		// Registers the metadata together with a prototype instance built by the no-argument
		// constructor and a null superclass.
		PCRegistry
				.register(
						AssociatedIdentityKey.class,
						pcFieldNames, pcFieldTypes, pcFieldFlags,
						pcPCSuperclass, null,
						new AssociatedIdentityKey());
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		pcDetachedState = state;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Reads pcSerializing before writing the fields; if it was true, clears the detached state
		// after the default write.
		boolean changePCState = pcSerializing();
		oos.defaultWriteObject();
		if (changePCState)
			pcSetDetachedState(null);
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		// Sets the DESERIALIZED marker before the fields are read. With no manager, pcIsDetached
		// then returns null for this copy.
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		ois.defaultReadObject();
	}

}
