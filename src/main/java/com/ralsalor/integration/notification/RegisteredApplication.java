/*
 * A JPA entity that maps one push registration to a row of NOTIFICATION_APPLICATIONS, pairing an
 * application id with the mediator it sends through. Its fields are set only by the constructor,
 * with no setters.
 */
package com.ralsalor.integration.notification;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * An application registered to send push notifications through a mediator; the application id
 * is the deployable key of the application.
 */
@Entity
@Table(name = "NOTIFICATION_APPLICATIONS")
@NamedQueries({ @NamedQuery(name = "RegisteredApplication.getAll", query = "SELECT r FROM RegisteredApplication r") })
public class RegisteredApplication {

	// Filled in by the database's identity column, so it is null until the row is persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private Long id;

	// Required by the column mapping, so persisting with a null id fails.
	@Column(name = "APPLICATION_ID", nullable = false)
	private String applicationId;

	// Stored as the constant's name, for example "Microsoft".
	@Enumerated(EnumType.STRING)
	@Column(name = "MEDIATOR_TYPE", nullable = false)
	private MediatorType mediatorType;

	// The no-argument constructor lets JPA create the entity when it loads a row.
	public RegisteredApplication() {
	}

	public RegisteredApplication(String applicationId, MediatorType mediatorType) {
		this.applicationId = applicationId;
		this.mediatorType = mediatorType;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public MediatorType getMediatorType() {
		return mediatorType;
	}
}
