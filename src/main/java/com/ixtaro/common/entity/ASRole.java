package com.ixtaro.common.entity;

/**
 * Workspace role names, as the backend names a user's role (clearance 10, 20 and 30).
 */
public class ASRole {

	public static final String ROLE_STANDARD = "standard";
	public static final String ROLE_EMPLOYEE = "employee";
	public static final String ROLE_ADMIN = "admin";

}
