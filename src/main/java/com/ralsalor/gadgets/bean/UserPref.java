/*
 * JPA entity for one named preference value of a user in a gadget application, stored in
 * GADGET_USER_PREF. The declared named query fetches the preferences by application and user, and
 * GadgetDAO.getUserPrefs runs it. Name and value lengths are capped in the setters, and the
 * four-argument constructor goes through those setters so the caps also hold for new instances.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.gadgets.GadgetRuntimeException;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "GADGET_USER_PREF")
@NamedQueries( {@NamedQuery(name = UserPref.QUERY_GET_BY_GADGET_APP_AND_USER_ID, query = "SELECT u"
		+ " FROM UserPref u"
		+ " WHERE u.gadgetAppId = ?1"
		+ " AND u.userId = ?2")})
public class UserPref {

    // Caps checked in setName and setValue: a 129-character name or a 3073-character value raises
    // GadgetRuntimeException, while exactly 128 or 3072 characters pass.
    private static final int MAX_NAME_LENGTH = 128;
    
    private static final int MAX_VALUE_LENGTH = 3072;
    
    public static final String DEFAULT_USER_PREFS_IDENTITY = "default";

    public final static String QUERY_GET_BY_GADGET_APP_AND_USER_ID = "UserPref.getByGadgetAppAndUserId";

    @Column(name = "ID", nullable = false)
    @Basic(fetch = FetchType.EAGER)
    private long id;

    /**
     * ID of gadget application 
     */
    @Column(name = "GADGET_APP_ID", nullable = false)
    @Basic(fetch = FetchType.EAGER, optional = false)
    private String gadgetAppId;

    /**
     * login ID of user
     */
    @Column(name = "USER_ID")
    private String userId;

    /**
     * name of user preference
     */
    @Column(name = "NAME", nullable = false)
    @Basic(fetch = FetchType.EAGER, optional = false)
    private String name;

    /**
     * the value of this user preference
     */
    @Column(name = "VALUE", nullable = false)
    @Basic(fetch = FetchType.EAGER, optional = false)
    private String value;

    // No-argument constructor for the JPA provider; it leaves every field unset and runs no length
    // checks.
    public UserPref() {
    }
    
    public UserPref(String gadgetAppId, String userId, String name, String value) {
        this.gadgetAppId = gadgetAppId;
        this.userId = userId;
        setName(name);
        setValue(value);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // Private, so the name can only be set through the four-argument constructor; a null name
    // skips the length check and is stored as is.
    private void setName(String name) {
        if (name != null && name.length() > MAX_NAME_LENGTH) {
            throw new GadgetRuntimeException("UserPref name exceeds max length: " + MAX_NAME_LENGTH);
        }

        this.name = name;
    }

    public String getValue() {
        return value;
    }

    // Public, so a stored preference's value can be replaced later under the same cap; a null
    // value skips the check.
    public void setValue(String value) {
        if (value != null && value.length() > MAX_VALUE_LENGTH) {
            throw new GadgetRuntimeException("UserPref value exceeds max length: " + MAX_VALUE_LENGTH);
        }

        this.value = value;
    }

    public String getUserId() {
        return userId;
    }

    public String getGadgetAppId() {
        return gadgetAppId;
    }

    @Override
    public String toString() {
        return "userpref name: " + name + ", value: " + value + ", userId: " + userId;
    }
}
