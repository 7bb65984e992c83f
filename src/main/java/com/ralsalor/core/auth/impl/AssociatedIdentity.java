/*
 * Stores a link from one user identity (login module plus user name) to an identity in another
 * login module. The link is keyed by the from-module, from-user and to-module triple. The target
 * identity is kept as XStream XML, and a last-access timestamp lets stale rows be deleted in bulk.
 * The class implements OpenJPA's PersistenceCapable directly: private static pcGet/pcSet accessors
 * send reads and writes through the attached StateManager when there is one, and
 * pcReplaceField/pcProvideField exchange values with it by absolute field index. Indices 0 to 3
 * stand for key, lastAccess, toIdentityStr and toUserId, and this order must match across the
 * metadata arrays, the switches and the accessors.
 */
package com.ralsalor.core.auth.impl;

import com.thoughtworks.xstream.XStream;
import com.ralsalor.server.auth.api.UserIdentity;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.ObjectId;

/**
 * The queries use positional parameters: ?3 in findAssociations takes a collection of from-user
 * ids, and the delete cutoff is epoch milliseconds, compared with lastAccess.
 */
@Entity
@Table(name = "AUTH_ASSOCIATED_IDENTITY")
@NamedQueries( {
		@NamedQuery(name = AssociatedIdentity.QUERY_FIND_ASSOCIATIONS, query = "SELECT a FROM AssociatedIdentity a WHERE a.key.fromLoginModule = ?1 AND a.key.toLoginModule = ?2 AND a.key.fromUserId in (?3)"),
		@NamedQuery(name = AssociatedIdentity.QUERY_GET_BY_LOGIN_MODULE, query = "SELECT a FROM AssociatedIdentity a WHERE a.key.fromLoginModule = ?1 AND a.key.fromUserId = ?2"),
		@NamedQuery(name = AssociatedIdentity.DELETE_BY_LAST_ACCESS, query = "DELETE FROM AssociatedIdentity a WHERE a.lastAccess < ?1"), })
public class AssociatedIdentity implements PersistenceCapable {
	
	// These strings must equal the names declared in @NamedQueries, because callers look the
	// queries up by them.
	public static final String DELETE_BY_LAST_ACCESS = "AssociatedIdentity.deleteByLastAccess";
	public static final String QUERY_FIND_ASSOCIATIONS = "AssociatedIdentity.findAssociations";
	public static final String QUERY_GET_BY_LOGIN_MODULE = "AssociatedIdentity.getByLoginModule";
	
    // A composite primary key of fromLoginModule, fromUserId and toLoginModule, so each user can
    // have at most one row per target login module.
    @EmbeddedId
    private AssociatedIdentityKey key;

    // Epoch milliseconds from System.currentTimeMillis, set on creation and by
    // updateLastAccessTime.
    @Column(name = "LASTACCESS")
    private long lastAccess;

    // The whole target UserIdentity written as XStream XML; getTargetIdentity parses it back.
    @Column(name = "TOIDENTITYSTR", length = 21300)
    private String toIdentityStr;

    // The target's name is also kept in its own column, apart from the XML.
    @Column(name = "TOUSERID")
    private String toUserId;

    // Creates an empty key so the entity is never keyless before its fields load; pcNewInstance
    // and the static registration both use this constructor.
    public AssociatedIdentity() {
        key = new AssociatedIdentityKey();
    }

    // Both identities are dereferenced, so neither may be null. No state manager is attached yet,
    // so the timestamp goes straight into the field.
    public AssociatedIdentity(UserIdentity fromUserIdentity, UserIdentity toUserIdentity) {
        key = new AssociatedIdentityKey(fromUserIdentity.loginModule, fromUserIdentity.name, toUserIdentity.loginModule);
        toUserId = toUserIdentity.name;
        this.toIdentityStr = new XStream().toXML(toUserIdentity);
        updateLastAccessTime();
    }

    // Field accessors that notify the state manager when the entity is managed
    private static final long pcGetlastAccess(AssociatedIdentity identity) {
        // With no state manager the entity is unmanaged or detached, so the raw field is read
        // without telling anyone.
        if (identity.pcStateManager == null) {
            return identity.lastAccess;
        }
        // Index 1 is lastAccess; accessingField lets the state manager act before the value is
        // returned.
        identity.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return identity.lastAccess;
    }

    private static final void pcSetlastAccess(AssociatedIdentity identity, long value) {
        if (identity.pcStateManager == null) {
            identity.lastAccess = value;
            return;
        }
        // When managed, this method does not assign the field itself; it hands the old and new
        // values to the state manager.
        identity.pcStateManager.settingLongField(identity, pcInheritedFieldCount + 1, identity.lastAccess, value, 0);
    }

    private static final String pcGettoIdentityStr(AssociatedIdentity identity) {
        if (identity.pcStateManager == null) {
            return identity.toIdentityStr;
        }
        // Index 2 is toIdentityStr.
        identity.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return identity.toIdentityStr;
    }

    private static final void pcSettoIdentityStr(AssociatedIdentity identity, String value) {
        if (identity.pcStateManager == null) {
            identity.toIdentityStr = value;
            return;
        }
        identity.pcStateManager.settingStringField(identity, pcInheritedFieldCount + 2, identity.toIdentityStr, value, 0);
    }

    private static final String pcGettoUserId(AssociatedIdentity identity) {
        if (identity.pcStateManager == null) {
            return identity.toUserId;
        }
        // Index 3 is toUserId.
        identity.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return identity.toUserId;
    }

    private static final void pcSettoUserId(AssociatedIdentity identity, String value) {
        if (identity.pcStateManager == null) {
            identity.toUserId = value;
            return;
        }
        identity.pcStateManager.settingStringField(identity, pcInheritedFieldCount + 3, identity.toUserId, value, 0);
    }

    private static final AssociatedIdentityKey pcGetkey(AssociatedIdentity identity) {
        if (identity.pcStateManager == null) {
            return identity.key;
        }
        // Index 0 is the embedded key.
        identity.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return identity.key;
    }

    private static final void pcSetkey(AssociatedIdentity identity, AssociatedIdentityKey value) {
        if (identity.pcStateManager == null) {
            identity.key = value;
            return;
        }
        identity.pcStateManager.settingObjectField(identity, pcInheritedFieldCount + 0, identity.key, value, 0);
    }

    public AssociatedIdentityKey getKey() {
        return pcGetkey(this);
    }

    public String getToUserId() {
        return pcGettoUserId(this);
    }

    // Each call creates a new XStream and parses the stored XML, so it returns a fresh object;
    // changing that object does not change the stored string.
    public UserIdentity getTargetIdentity() {
        return (UserIdentity) (new XStream().fromXML(pcGettoIdentityStr(this)));
    }

    // Going through pcSetlastAccess means a managed entity reports the change to its state manager
    // instead of silently overwriting the field.
    public void updateLastAccessTime() {
        pcSetlastAccess(this, System.currentTimeMillis());
    }

    // Returning false makes pcIsDetached answer null, not FALSE, when there is no state manager
    // and no detached state.
    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    // Holds detached state while the entity has no state manager; it is transient, so Java
    // serialization skips it.
    private transient Object pcDetachedState;
    
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields){
        // The constructor builds an empty key, and pcClearFields then sets it back to null when
        // clearFields is true.
        AssociatedIdentity result = new AssociatedIdentity();
        if (clearFields) result.pcClearFields();
        result.pcStateManager = stateManager;
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields){
        AssociatedIdentity result = new AssociatedIdentity();
        if (clearFields) result.pcClearFields();
        result.pcStateManager = stateManager;
        // The id must be an ObjectId wrapping an AssociatedIdentityKey, or the casts in
        // pcCopyKeyFieldsFromObjectId fail.
        result.pcCopyKeyFieldsFromObjectId(objectId);
        return result;
    }

    public Object pcGetGenericContext(){
        return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
    }

    // Generated fields
    private static int pcInheritedFieldCount = 0;
    // The three arrays are aligned by position: entry i describes relative field i, in the same
    // order the switches use.
    private static String[] pcFieldNames = {"key","lastAccess","toIdentityStr","toUserId"};
    private static Class[] pcFieldTypes = {AssociatedIdentityKey.class,Long.TYPE,String.class,String.class};
    private static byte[] pcFieldFlags = {26,26,26,26};
    // A null persistent superclass agrees with pcInheritedFieldCount being 0, so absolute and
    // relative indices are the same.
    private static Class pcPCSuperclass = null;

    static {
        // Runs once at class load and registers the field metadata with a prototype instance.
        PCRegistry.register(AssociatedIdentity.class,AssociatedIdentity.pcFieldNames,AssociatedIdentity.pcFieldTypes,AssociatedIdentity.pcFieldFlags,AssociatedIdentity.pcPCSuperclass,"AssociatedIdentity",new AssociatedIdentity());
    }

    // Null while unmanaged; every accessor and pcIs* method checks for this before using it.
    protected transient StateManager pcStateManager;

    // Resets every managed field to its Java default, which includes dropping the key built by the
    // constructor.
    protected void pcClearFields() {
        key = null;
        lastAccess = 0L;
        toIdentityStr = null;
        toUserId = null;
    }

    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames and the number of switch cases.
        return 4;
    }

    public void pcReplaceField(int fieldIndex) {
        // For example, field index 2 gives relative 2, so toIdentityStr is loaded with
        // replaceStringField. A negative index, or one above 3, throws IllegalArgumentException.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) throw new IllegalArgumentException();
        switch (relativeIndex) {
            case 0:
                key = (AssociatedIdentityKey)pcStateManager.replaceObjectField(this,fieldIndex);
                return;
            case 1:
                lastAccess = pcStateManager.replaceLongField(this,fieldIndex);
                return;
            case 2:
                toIdentityStr = pcStateManager.replaceStringField(this,fieldIndex);
                return;
            case 3:
                toUserId = pcStateManager.replaceStringField(this,fieldIndex);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fieldIndices) {
        // If one index is invalid, the loop throws partway through, and the fields before it stay
        // replaced.
        for (int i = 0;i < fieldIndices.length;++ i) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    public void pcProvideField(int fieldIndex) {
        // The reverse of pcReplaceField: it pushes the current raw value of the indexed field to
        // the state manager.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) throw new IllegalArgumentException();
        switch (relativeIndex) {
            case 0:
                pcStateManager.providedObjectField(this,fieldIndex,key);
                return;
            case 1:
                pcStateManager.providedLongField(this,fieldIndex,lastAccess);
                return;
            case 2:
                pcStateManager.providedStringField(this,fieldIndex,toIdentityStr);
                return;
            case 3:
                pcStateManager.providedStringField(this,fieldIndex,toUserId);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0;i < fieldIndices.length;++ i) {
            pcProvideField(fieldIndices[i]);
        }
    }

    // Copies straight from the other instance's raw fields, with no state manager callbacks.
    protected void pcCopyField(AssociatedIdentity source, int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) throw new IllegalArgumentException();
        switch (relativeIndex) {
            case 0:
                key = source.key;
                return;
            case 1:
                lastAccess = source.lastAccess;
                return;
            case 2:
                toIdentityStr = source.toIdentityStr;
                return;
            case 3:
                toUserId = source.toUserId;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
        AssociatedIdentity source = (AssociatedIdentity)sourceObject;
        // Both instances must share the same state manager, and it must be non-null; both checks
        // run before any field is copied.
        if (source.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();
        for (int i = 0;i < fieldIndices.length;++ i) {
            pcCopyField(source,fieldIndices[i]);
        }
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) return;
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        // Synchronized so that two threads replacing the manager at once are serialized. An
        // existing manager chooses its successor through replaceStateManager.
        synchronized (this) {
            if (pcStateManager != null) {
                pcStateManager = pcStateManager.replaceStateManager(stateManager);
                return;
            }
            pcStateManager = stateManager;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        // Unwraps the key from the ObjectId and passes it to the consumer under absolute index 0.
        ObjectId id = (ObjectId)objectId;
        consumer.storeObjectField(0 + pcInheritedFieldCount,id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        ObjectId id = (ObjectId)objectId;
        key = ((AssociatedIdentityKey)id.getId());
    }

    public Object pcNewObjectIdInstance(Object objectId) {
        throw new IllegalArgumentException("The id type \"class org.apache.openjpa.util.ObjectId\" specified by persistent type \"class com.ralsalor.core.auth.impl.AssociatedIdentity\"   ");
    }

    public Object pcNewObjectIdInstance() {
        // Wraps the current key as is, so the id reflects whatever key this instance holds at the
        // time of the call.
        return new ObjectId(AssociatedIdentity.class,key);
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        pcDetachedState = detachedState;
    }

    public Object pcFetchObjectId() {
        return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return (pcStateManager == null) ? false : pcStateManager.isDeleted();
    }

    public Boolean pcIsDetached() {
        // A managed entity reports the manager's answer. An unmanaged entity with no detached
        // state, or with the DESERIALIZED marker, gives null, because detachment cannot be
        // decided. Any other detached state gives TRUE.
        return (pcStateManager != null) ? (pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE) : (this.pcGetDetachedState() == null || this.pcGetDetachedState() == PersistenceCapable.DESERIALIZED ? (!this.pcisDetachedStateDefinitive() ? null : Boolean.FALSE) : Boolean.TRUE);
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) return false;
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        return (pcStateManager == null) ? false : pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return (pcStateManager == null) ? false : pcStateManager.isTransactional();
    }

    public Object pcGetVersion() {
        return (pcStateManager == null) ? null : pcStateManager.getVersion();
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    public boolean pcSerializing() {
        return (pcStateManager == null) ? false : pcStateManager.serializing();
    }

}
