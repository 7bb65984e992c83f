package com.ralsalor.common.status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of an operation: a severity, a code and a message, and the statuses it holds. An
 * empty status is a success; one that holds others is as severe as the worst of them.
 */
public class Status {

	public enum Severity {
		SUCCESS, WARNING, ERROR
	}

	private final Severity severity;
	private final String code;
	private final String message;
	private final List<Status> statuses = new ArrayList<Status>();

	public Status() {
		this(Severity.SUCCESS, null, null);
	}

	private Status(Severity severity, String code, String message) {
		this.severity = severity;
		this.code = code;
		this.message = message;
	}

	public static Status createStatus(Severity severity, String code, String message) {
		return new Status(severity, code, message);
	}

	public static Status createStatus(Throwable t) {
		return new Status(Severity.ERROR, t.getClass().getName(), t.getMessage());
	}

	public synchronized void add(Status status) {
		statuses.add(status);
	}

	public synchronized List<Status> getStatuses() {
		return Collections.unmodifiableList(new ArrayList<Status>(statuses));
	}

	public synchronized Severity getSeverity() {
		Severity worst = severity;
		for (Status status : statuses) {
			if (status.getSeverity().compareTo(worst) > 0) {
				worst = status.getSeverity();
			}
		}
		return worst;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder(getSeverity().name());
		if (message != null) {
			sb.append(' ').append(code).append(": ").append(message);
		}
		for (Status status : statuses) {
			sb.append("\n  ").append(status);
		}
		return sb.toString();
	}
}
