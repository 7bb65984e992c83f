/*
 * Checks a user name and password against a relational database reached through a JNDI data
 * source. init requires the data source name and a principal query, and both are removed from the
 * options map. login runs that query with the user name as its only parameter, validates the
 * password from the first matching row and keeps that row's display name. userName and displayName
 * are instance state set by login, and createIdentity reads them afterwards.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class RDBMSLoginModule extends UserNamePasswordLoginModule {

	public static final String DATASOURCE_NAME = "dsJndiName";
	public static final String PRINCIPAL_QUERY = "principalsQuery";
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			RDBMSLoginModule.class, RalsalorLogger.MessagesBundles.CORE);
	
	private String dataSourceName;
	private String principalQuery;
	private String userName;
	private String displayName;

	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
		super.init(options);
		
		// Each required option throws MissingConfigurationOptionException naming it when absent.
		dataSourceName = options.remove(DATASOURCE_NAME);
		if (dataSourceName == null) {
			throw new MissingConfigurationOptionException(DATASOURCE_NAME);
		}
		
		principalQuery = options.remove(PRINCIPAL_QUERY);
		if (principalQuery == null) { 
			throw new MissingConfigurationOptionException(PRINCIPAL_QUERY);
		}
		
	}

	/**
	 * Returns false when the query finds no row and otherwise the result of validatePassword on
	 * the first row; a lookup, connection or SQL exception is rethrown wrapped in a
	 * RuntimeException.
	 */
	public boolean login(Map<String, Object> authenticationData) {

		userName = getUserName(authenticationData);
		String enteredPassword = getPassword(authenticationData);
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			InitialContext ctx = new InitialContext();
			// The data source is looked up again through a new InitialContext on every login.
			DataSource ds = (DataSource) ctx.lookup(dataSourceName);

			conn = ds.getConnection();
			logger.debug("login","Excuting query: " + principalQuery + ", with username: '" + userName + "'");
			ps = conn.prepareStatement(principalQuery);
			// The configured query must contain exactly one parameter placeholder, and it is bound
			// to the entered user name.
			ps.setString(1, userName);
			rs = ps.executeQuery();
			if (rs.next()) {
				// the configured query must return the password in the 2nd column
				// and the display name in the 3rd column
				
				String expectedPassword = rs.getString(2);
				
				logger.debug("login","Got user password from DB");
				// displayName is assigned before validation, so it holds the row's value even when
				// the password check fails.
				displayName = rs.getString(3);
				return validatePassword(enteredPassword, expectedPassword);
			} else {
				logger.debug("login","Query returned no matches from db");
				return false;
			}

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			// Resources close in reverse order of opening, and a close failure is ignored so it
			// cannot replace the login result or exception.
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				if (conn != null)
					conn.close();
			} catch (SQLException ignore) {}

		}
	}

	public void logout() {
	}

	public void abort() {
	}

	public UserIdentity createIdentity(String loginModule) {
		// Uses the user name and display name from the last login call; no password is passed to
		// the identity.
		return createUserIdentity(loginModule, userName, null, displayName, null, null);
	}
}
