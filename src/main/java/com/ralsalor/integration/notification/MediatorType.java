package com.ralsalor.integration.notification;

/**
 * The push services a notification is sent through.
 */
public enum MediatorType {
	Microsoft
}
