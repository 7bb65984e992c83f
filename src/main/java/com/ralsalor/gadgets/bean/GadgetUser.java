/*
 * Maps a row of GADGET_USER, which records that a user has used a gadget application, keyed by an
 * embedded composite of user id and gadget application id, with the gadget id and a first access
 * date alongside. The OpenJPA persistence-capable contract is spelled out for both the entity and
 * its key class. Each persistent field has a numbered slot, static pcGet/pcSet helpers route reads
 * and writes through an attached StateManager, and pcReplaceField/pcProvideField move values
 * between fields and that manager by slot number. Until a StateManager is attached, the helpers
 * read and write fields directly, which is how the constructor fills the key. Custom serialization
 * sets the detached-state marker that pcIsDetached later reads.
 */
package com.ralsalor.gadgets.bean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.ObjectId;

/**
 * entity bean, gadget user
 * 
 */
@Entity
@Table(name="GADGET_USER")
@NamedQueries({
	// Positional parameters: ?1 is the user id and ?2 the gadget application id, both matched
	// against the embedded key, so at most one row matches; the second query matches gadgetId, a
	// plain column outside the key, so it can return several rows for one user.
	@NamedQuery(name=GadgetUser.QUERY_GET_BY_USER_AND_GADGET_APP_ID, query="SELECT g FROM GadgetUser g WHERE g.pk.userId = ?1 AND g.pk.gadgetAppId = ?2"),
	@NamedQuery(name=GadgetUser.QUERY_GET_BY_USER_AND_GADGET_ID, query="SELECT g FROM GadgetUser g WHERE g.pk.userId = ?1 AND g.gadgetId = ?2")
})
public class GadgetUser implements Serializable, PersistenceCapable {
	// Fixes the serialization stream version so stored GadgetUser instances stay readable after
	// compatible class changes.
	private static final long serialVersionUID = -660231260699372442L;

	// Query names referenced by the @NamedQuery annotations above; package-private, so only code
	// in this package can look them up by constant.
	static final String QUERY_GET_BY_USER_AND_GADGET_APP_ID = "GadgetUser.getByUserAndGadgetAppId"; //$NON-NLS-1$
	static final String QUERY_GET_BY_USER_AND_GADGET_ID = "GadgetUser.getByUserAndGadgetId"; //$NON-NLS-1$
	
    // Initialised eagerly so the constructor can write into the key before OpenJPA manages the
    // instance; pcClearFields later resets it to null.
    @EmbeddedId
    private GadgetUserPK pk = new GadgetUserPK();

    // Declared non-optional and non-nullable, so persisting with a null gadget id is rejected
    // rather than stored.
    @Basic(optional=false)
    @Column(name="GADGET_ID", nullable=false)
    private String gadgetId;
    
    // TemporalType.DATE keeps only the calendar date in the column, so a value set at 14:30 reads
    // back with its time of day dropped.
    @Basic(optional=false)
    @Column(name="FIRST_ACCESS_TIME", nullable=false)
    @Temporal(TemporalType.DATE)
    private Date firstAccessTime;
    
    
	// Used by JPA, by pcNewInstance and by the static registration to build blank instances;
	// leaves pk as an empty key with both ids null.
	public GadgetUser() {
	}

	// Builds a record for a first use: the key comes from the user id and the application's unique
	// name, gadgetId from the application's gadget, and firstAccessTime is the current moment;
	// gadgetApp and its gadget must be non-null.
	public GadgetUser(String userId, GadgetApplication gadgetApp) {

		// A freshly created pk has no StateManager, so these static setters assign the fields
		// directly.
		GadgetUserPK.pcSetgadgetAppId(pk, gadgetApp.getUniqueName());
		GadgetUserPK.pcSetuserId(pk, userId);
		gadgetId = gadgetApp.getGadget().getUniqueName();
		firstAccessTime = new Date();
		
	}

	// Reads go through pcGetpk and then the key's own accessor, so on a managed instance each
	// access is reported to both StateManagers before the value is returned.
	public String getUserId() {
		return GadgetUserPK.pcGetuserId(pcGetpk(this));
	}
	
	public String getGadgetAppId() {
		return GadgetUserPK.pcGetgadgetAppId(pcGetpk(this));
	}
	
	public String getGadgetId() {
		return pcGetgadgetId(this);
	}

	public Date getFirstAccessTime() {
		return pcGetfirstAccessTime(this);
	}

	@Override
	public int hashCode() {
		// Sum of the two key-part hashes, consistent with equals, which compares the same two
		// parts; both ids must be non-null, so a default-constructed instance throws
		// NullPointerException here.
		return GadgetUserPK.pcGetuserId(pcGetpk(this)).hashCode() + GadgetUserPK.pcGetgadgetAppId(pcGetpk(this)).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Only the key parts decide equality; gadgetId and firstAccessTime are ignored, so two
		// copies of the same user and application compare equal even if their other fields differ.
		if(obj == this) {
			return true;
		} else if(obj == null || (!(obj instanceof GadgetUser))) {
			return false;
		} else {
			GadgetUser other = (GadgetUser) obj;

			return GadgetUserPK.pcGetuserId(pcGetpk(this)).equals(GadgetUserPK.pcGetuserId(pcGetpk(other))) && GadgetUserPK.pcGetgadgetAppId(pcGetpk(this)).equals(GadgetUserPK.pcGetgadgetAppId(pcGetpk(other)));
		}
	}
    
    // Embedded composite key, itself persistence-capable with its own slots: 0 for gadgetAppId and
    // 1 for userId.
    @Embeddable
    public static class GadgetUserPK implements Serializable, PersistenceCapable {
		@Column(name="USER_ID")
    	private String userId;
		@Column(name="GADGET_APP_ID")
    	private String gadgetAppId;
    	

    	/**
    	 * Needed by the registration prototype and by pcNewInstance.
    	 */
    	public GadgetUserPK() {
    	}
    	
    	public GadgetUserPK(String userId, String gadgetAppId) {
    		this.userId = userId;
    		this.gadgetAppId = gadgetAppId;
    	}
    	
    	public String getUserId() {
    		return pcGetuserId(this);
    	}
    	
    	public String getGadgetAppId() {
    		return pcGetgadgetAppId(this);
    	}
    	
    	public void setUserId(String userId) {
    		pcSetuserId(this, userId);
    	}
    	
    	public void setGadgetAppId(String gadgetAppId) {
    		pcSetgadgetAppId(this, gadgetAppId);
    	}
    	
    	@Override
    	public boolean equals(Object other) {
    		
    		// instanceof also rejects null, so no separate null check is needed; both ids of this
    		// key must be non-null or the comparison throws.
    		if(!(other instanceof GadgetUserPK)) return false;
    		
    		GadgetUserPK o = (GadgetUserPK) other;
    		
    		return pcGetuserId(this).equals(pcGetuserId(o)) && pcGetgadgetAppId(this).equals(pcGetgadgetAppId(o));
    	}
    	
    	@Override
    	public int hashCode() {
    		// Example: ids "a" and "b" give 97 + 98 = 195, the same as "b" and "a", so swapped
    		// keys share a hash but still differ under equals.
    		return pcGetuserId(this).hashCode() + pcGetgadgetAppId(this).hashCode();
    	}

    	// OpenJPA enhanced fields

    	private static int pcInheritedFieldCount = 0;
    	/**
    	 * Slot order is alphabetical by field name; every switch below and the index in each
    	 * pcGet/pcSet helper depends on this order.
    	 */
    	private static String[] pcFieldNames = new String[] { "gadgetAppId", "userId" };
    	private static Class[] pcFieldTypes = new Class[] { String.class, String.class };
    	private static byte[] pcFieldFlags = new byte[] { 26, 26 };
    	private static Class pcPCSuperclass = null;
    	/**
    	 * Null until OpenJPA attaches a manager; every helper below checks it and falls back to
    	 * plain field access when it is absent.
    	 */
    	protected transient StateManager pcStateManager;
    	static {
    		// Runs once at class load, handing OpenJPA the slot metadata and a prototype instance;
    		// the alias is null here, whereas the entity registers "GadgetUser", the name its
    		// queries use.
    		PCRegistry.register(GadgetUserPK.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, null, new GadgetUserPK());
    	}

    	/**
    	 * Transient like the StateManager, so default serialization writes neither.
    	 */
    	private transient Object pcDetachedState;

    	public int pcGetEnhancementContractVersion() {
    		return 2;
    	}

    	/**
    	 * Resets both slots to null; pcNewInstance calls it when asked for a cleared instance.
    	 */
    	protected void pcClearFields() {
    		this.gadgetAppId = null;
    		this.userId = null;
    	}

    	/**
    	 * Creates an instance, optionally cleared, attaches sm, then copies key fields from oid;
    	 * for this key class that copy is empty, so oid has no effect.
    	 */
    	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    		GadgetUserPK result = new GadgetUserPK();
    		if (clear) {
    			result.pcClearFields();
    		}
    		result.pcStateManager = sm;
    		result.pcCopyKeyFieldsFromObjectId(oid);
    		return result;
    	}

    	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    		GadgetUserPK result = new GadgetUserPK();
    		if (clear) {
    			result.pcClearFields();
    		}
    		result.pcStateManager = sm;
    		return result;
    	}

    	/**
    	 * Matches the two entries of pcFieldNames.
    	 */
    	protected static int pcGetManagedFieldCount() {
    		return 2;
    	}

    	/**
    	 * Pulls the slot's value from the StateManager into the field; the index is absolute, so
    	 * inherited slots are subtracted first (none, as pcInheritedFieldCount is 0), and any
    	 * index other than 0 or 1 throws IllegalArgumentException.
    	 */
    	public void pcReplaceField(int index) {
    		index -= pcInheritedFieldCount;
    		if (index < 0)
    			throw new IllegalArgumentException();
    		switch (index) {
    			case 0:
    				// The absolute index is passed back so the manager sees the same slot number
    				// it asked for.
    				this.gadgetAppId = pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
    				break;
    			case 1:
    				this.userId = pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
    				break;
    			default:
    				throw new IllegalArgumentException();
    		}
    	}

    	/**
    	 * Processes indices in array order and stops at the first invalid one, leaving earlier
    	 * slots already replaced.
    	 */
    	public void pcReplaceFields(int[] indices) {
    		for (int i = 0; i < indices.length; i++) {
    			pcReplaceField(indices[i]);
    		}
    	}

    	/**
    	 * Reverse of pcReplaceField: hands the field's current value to the StateManager for the
    	 * given slot.
    	 */
    	public void pcProvideField(int index) {
    		index -= pcInheritedFieldCount;
    		if (index < 0)
    			throw new IllegalArgumentException();
    		switch (index) {
    			case 0:
    				pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.gadgetAppId);
    				break;
    			case 1:
    				pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.userId);
    				break;
    			default:
    				throw new IllegalArgumentException();
    		}
    	}

    	public void pcProvideFields(int[] indices) {
    		for (int i = 0; i < indices.length; i++) {
    			pcProvideField(indices[i]);
    		}
    	}

    	/**
    	 * Plain field copy with no StateManager involvement; pcCopyFields checks the preconditions
    	 * before calling it.
    	 */
    	protected void pcCopyField(GadgetUserPK obj, int index) {
    		index -= pcInheritedFieldCount;
    		if (index < 0)
    			throw new IllegalArgumentException();
    		switch (index) {
    			case 0:
    				this.gadgetAppId = obj.gadgetAppId;
    				break;
    			case 1:
    				this.userId = obj.userId;
    				break;
    			default:
    				throw new IllegalArgumentException();
    		}
    	}

    	/**
    	 * Both instances must share one non-null StateManager: a different manager gives
    	 * IllegalArgumentException, two unmanaged instances pass the first test but fail the
    	 * second with IllegalStateException, and a fromObj of another type throws
    	 * ClassCastException.
    	 */
    	public void pcCopyFields(Object fromObj, int[] indices) {
    		GadgetUserPK other = (GadgetUserPK) fromObj;
    		if (other.pcStateManager != this.pcStateManager)
    			throw new IllegalArgumentException();
    		if (pcStateManager == null)
    			throw new IllegalStateException();
    		for (int i = 0; i < indices.length; i++) {
    			pcCopyField(other, indices[i]);
    		}
    	}

    	/**
    	 * These state queries answer a neutral default, null or false, when unmanaged and
    	 * otherwise return the StateManager's answer.
    	 */
    	public Object pcGetGenericContext() {
    		if (pcStateManager == null)
    			return null;
    		return pcStateManager.getGenericContext();
    	}

    	public Object pcFetchObjectId() {
    		if (pcStateManager == null)
    			return null;
    		return pcStateManager.fetchObjectId();
    	}

    	public boolean pcIsDeleted() {
    		if (pcStateManager == null)
    			return false;
    		return pcStateManager.isDeleted();
    	}

    	/**
    	 * Calls RedefinitionHelper.dirtyCheck on the manager first, then returns its isDirty
    	 * result.
    	 */
    	public boolean pcIsDirty() {
    		if (pcStateManager == null)
    			return false;
    		StateManager sm = pcStateManager;
    		RedefinitionHelper.dirtyCheck(sm);
    		return sm.isDirty();
    	}

    	public boolean pcIsNew() {
    		if (pcStateManager == null)
    			return false;
    		return pcStateManager.isNew();
    	}

    	public boolean pcIsPersistent() {
    		if (pcStateManager == null)
    			return false;
    		return pcStateManager.isPersistent();
    	}

    	public boolean pcIsTransactional() {
    		if (pcStateManager == null)
    			return false;
    		return pcStateManager.isTransactional();
    	}

    	public boolean pcSerializing() {
    		if (pcStateManager == null)
    			return false;
    		return pcStateManager.serializing();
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
    		if (pcStateManager == null)
    			return null;
    		return pcStateManager.getVersion();
    	}

    	/**
    	 * Synchronized so concurrent swaps are serialised; an existing manager chooses its
    	 * successor through replaceStateManager, while an unmanaged instance simply takes sm.
    	 */
    	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
    		if(pcStateManager != null) {
    			this.pcStateManager = pcStateManager.replaceStateManager(sm);
    		} else {
    			this.pcStateManager = sm;
    		}
    	}

    	// embedded key class has no object id of its own
    	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
    	}

    	public void pcCopyKeyFieldsToObjectId(Object oid) {
    	}

    	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
    	}

    	public void pcCopyKeyFieldsFromObjectId(Object oid) {
    	}

    	public Object pcNewObjectIdInstance() {
    		return null;
    	}

    	public Object pcNewObjectIdInstance(Object oid) {
    		return null;
    	}

    	/**
    	 * Reports an access to slot 0 before returning, giving a managed key's manager the chance
    	 * to load the value first.
    	 */
    	private static final String pcGetgadgetAppId(GadgetUserPK instance) {
    		if (instance.pcStateManager == null)
    			return instance.gadgetAppId;
    		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    		return instance.gadgetAppId;
    	}

    	/**
    	 * When managed, the field is not assigned here: the old and new values go to
    	 * settingStringField and the manager is left to update the field.
    	 */
    	private static final void pcSetgadgetAppId(GadgetUserPK instance, String value) {
    		if (instance.pcStateManager == null) {
    			instance.gadgetAppId = value;
    			return;
    		}
    		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.gadgetAppId, value, 0);
    	}

    	/**
    	 * Same pattern as the gadgetAppId helpers, for slot 1.
    	 */
    	private static final String pcGetuserId(GadgetUserPK instance) {
    		if (instance.pcStateManager == null)
    			return instance.userId;
    		instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    		return instance.userId;
    	}

    	private static final void pcSetuserId(GadgetUserPK instance, String value) {
    		if (instance.pcStateManager == null) {
    			instance.userId = value;
    			return;
    		}
    		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.userId, value, 0);
    	}

    	/**
    	 * Answers TRUE or FALSE from the manager when managed, TRUE when unmanaged but holding a
    	 * detached state other than DESERIALIZED, and otherwise null, since
    	 * pcisDetachedStateDefinitive returns false; a key with no manager and no detached state
    	 * yields null.
    	 */
    	public Boolean pcIsDetached() {
    		if (pcStateManager != null) {
    			// if managed, just check the state manager
    			if (pcStateManager.isDetached()) {
    				return Boolean.TRUE;
    			} else {
    				return Boolean.FALSE;
    			}
    		} else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
    			return Boolean.TRUE;
    		} else if (!pcisDetachedStateDefinitive()) {
    			return null;
    		} else {
    			return Boolean.FALSE;
    		}
    	}

    	private boolean pcisDetachedStateDefinitive() {
    		return false;
    	}

    	public Object pcGetDetachedState() {
    		return pcDetachedState;
    	}

    	public void pcSetDetachedState(Object state) {
    		pcDetachedState = state;
    	}
    }
    

    // OpenJPA enhanced fields

    private static int pcInheritedFieldCount = 0;
    // Slots: 0 firstAccessTime, 1 gadgetId, 2 pk; the switches, the pcGet/pcSet helpers and the
    // fixed 2 in pcCopyKeyFieldsFromObjectId all depend on this order.
    private static String[] pcFieldNames = new String[] { "firstAccessTime", "gadgetId", "pk" };
    // Must stay parallel to pcFieldNames.
    private static Class[] pcFieldTypes = new Class[] { Date.class, String.class, GadgetUserPK.class };
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 10 };
    private static Class pcPCSuperclass = null;
    protected transient StateManager pcStateManager;
    static {
        // The alias "GadgetUser" is the entity name used in the named queries; the prototype is
        // built through the no-arg constructor.
        PCRegistry.register(GadgetUser.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "GadgetUser", new GadgetUser());
    }
    
    private transient Object pcDetachedState;

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Clearing also nulls pk, so a cleared instance has no key object until pcReplaceField or
    // pcCopyKeyFieldsFromObjectId supplies one.
    protected void pcClearFields() {
        this.firstAccessTime = null;
        this.gadgetId = null;
        this.pk = null;
    }

    // Unlike the key class, copying from oid here fills pk, so oid must be an ObjectId wrapping a
    // GadgetUserPK or the casts throw ClassCastException.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        GadgetUser result = new GadgetUser();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        GadgetUser result = new GadgetUser();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 3;
    }

    // The Date and key values come through replaceObjectField and are cast back, while gadgetId
    // uses the String-specific call; indices outside 0 to 2 throw.
    public void pcReplaceField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)
        	throw new IllegalArgumentException();
        switch (index) {
            case 0:
                this.firstAccessTime = (Date) pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
                break;
            case 1:
                this.gadgetId = pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                break;
            case 2:
                this.pk = (GadgetUserPK) pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
                break;
            default:
            	throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    // For slot 2 the key object itself, not its two ids, is handed to the manager.
    public void pcProvideField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)
        	throw new IllegalArgumentException();
        switch (index) {
            case 0:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, this.firstAccessTime);
                break;
            case 1:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.gadgetId);
                break;
            case 2:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, this.pk);
                break;
            default:
            	throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(GadgetUser obj, int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)
        	throw new IllegalArgumentException();
        switch (index) {
            case 0:
                this.firstAccessTime = obj.firstAccessTime;
                break;
            case 1:
                this.gadgetId = obj.gadgetId;
                break;
            case 2:
                // Shares the same GadgetUserPK reference, so both entities then point at one key
                // object.
                this.pk = obj.pk;
                break;
            default:
            	throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object fromObj, int[] indices) {
        GadgetUser other = (GadgetUser) fromObj;
        if (other.pcStateManager != this.pcStateManager)
        	throw new IllegalArgumentException();
        if (pcStateManager == null)
        	throw new IllegalStateException();
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(other, indices[i]);
        }
    }

    public Object pcGetGenericContext() {
    	if (pcStateManager == null)
    		return null;
        return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
    	if (pcStateManager == null)
    		return null;
        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
    	if (pcStateManager == null)
    		return false;
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
    	if (pcStateManager == null)
    		return false;
    	StateManager sm = pcStateManager;
    	RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
    	if (pcStateManager == null)
    		return false;
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
    	if (pcStateManager == null)
    		return false;
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
    	if (pcStateManager == null)
    		return false;
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
    	if (pcStateManager == null)
    		return false;
        return pcStateManager.serializing();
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
    	if (pcStateManager == null)
    		return null;
        return pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
    	if(pcStateManager != null) {
    		this.pcStateManager = pcStateManager.replaceStateManager(sm);
    	} else {
    		this.pcStateManager = sm;
    	}
    }

    // The key cannot be copied into an object id through this method; both overloads throw
    // InternalException.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
    	throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
    	throw new InternalException();
    }

    // Unwraps the ObjectId and stores its content in slot 2, the pk slot, through the consumer;
    // the overload below assigns pk directly without involving a StateManager.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        ObjectId id = (ObjectId) oid;
        consumer.storeObjectField(2 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
    	pk = (GadgetUserPK) ((ObjectId)oid).getId();
    }
    // Only the no-argument form builds an id; deriving one from any other object throws
    // IllegalArgumentException.
    public Object pcNewObjectIdInstance(Object oid) {
    	throw new IllegalArgumentException("The id type \"class org.apache.openjpa.util.ObjectId\" specified by persistent type \"class com.ralsalor.gadgets.bean.GadgetUser\"   ");
    }
    // Wraps the current pk in an ObjectId tagged with GadgetUser.class.
    public Object pcNewObjectIdInstance() {
    	return new ObjectId(GadgetUser.class, pk);
    }
    // Slot 0 accessor; like the other getters, it reads the field directly when unmanaged and
    // otherwise reports the access first.
    private static final Date pcGetfirstAccessTime(GadgetUser instance) {
    	if (instance.pcStateManager == null)
    		return instance.firstAccessTime;
    	instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.firstAccessTime;
    }

    // The entity's setters follow the key class: direct assignment when unmanaged, otherwise
    // settingObjectField or settingStringField with old and new values, leaving the field to the
    // manager.
    private static final void pcSetfirstAccessTime(GadgetUser instance, Date value) {
    	if (instance.pcStateManager == null) {
    		instance.firstAccessTime = value;
    		return;
    	}
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.firstAccessTime, value, 0);
    }

    private static final String pcGetgadgetId(GadgetUser instance) {
    	if (instance.pcStateManager == null)
    		return instance.gadgetId;
    	instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.gadgetId;
    }

    private static final void pcSetgadgetId(GadgetUser instance, String value) {
    	if (instance.pcStateManager == null) {
    		instance.gadgetId = value;
    		return;
    	}
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.gadgetId, value, 0);
    }

    // Used by every public getter, equals and hashCode, so each of them counts as an access to
    // slot 2 on a managed entity.
    private static final GadgetUserPK pcGetpk(GadgetUser instance) {
    	if (instance.pcStateManager == null)
    		return instance.pk;
    	instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.pk;
    }

    private static final void pcSetpk(GadgetUser instance, GadgetUserPK value) {
    	if (instance.pcStateManager == null) {
    		instance.pk = value;
    		return;
    	}
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.pk, value, 0);
    }

    // Same answers as the key class. Example: right after readObject the state is DESERIALIZED, so
    // the second test fails, and because pcisDetachedStateDefinitive returns false the result is
    // null.
    public Boolean pcIsDetached() {
    	if (pcStateManager != null) {
    		// if managed, just check the state manager
    		if (pcStateManager.isDetached()) {
    			return Boolean.TRUE;
    		} else {
    			return Boolean.FALSE;
    		}
         } else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
    		 // not managed, but carrying detached state
    		 return Boolean.TRUE;
         } else if (!pcisDetachedStateDefinitive()) {
        	 return null;
        } else if (pcGetDetachedState() == null) {
        	return Boolean.FALSE;
        } else {
        	return null;
        }
    }

    private boolean pcisDetachedStateDefinitive() {
    	return false;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
    	pcDetachedState = state;
    }

    // Serialization handling

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Read before writing, because the manager's answer decides whether the detached state is
        // cleared afterwards; the transient manager and detached state are not written.
        boolean serializing = pcSerializing();
        out.defaultWriteObject();
        if (serializing) {
            pcSetDetachedState(null);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Set before the fields are read so the new copy carries the DESERIALIZED marker, which
        // pcIsDetached does not count as real detached state.
        pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        in.defaultReadObject();
    }
}
