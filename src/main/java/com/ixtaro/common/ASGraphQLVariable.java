/*
 * Holds one named GraphQL variable with its value and an optional type name taken from the TYPE_
 * constants or any other string. Both constructors reject an empty name or a null value, and
 * toString gives "name=value" with "(type)" added only when a type was set.
 */
package com.ixtaro.common;

public class ASGraphQLVariable {

	public String type;
	public String name;
	public Object value;
	
	public static String TYPE_ID="ID";
	public static String TYPE_STRING="String";
	public static String TYPE_INT="Int";
	public static String TYPE_FLOAT="Float";
	public static String TYPE_BOOLEAN="Boolean";
	public static String TYPE_DATETIME="DateTime";
	public static String TYPE_JSON="JSONString";
	
	/**
	 * The name is checked before the value, so a call where both are empty reports the name error.
	 */
	public ASGraphQLVariable(String name, Object value) {
		if(name == null || name.length() == 0)
			throw new IllegalArgumentException("Empty GraphQL variable name!");
		this.name = name;
		if(value== null)
			throw new IllegalArgumentException("Empty GraphQL variable value!");
		this.value = value;	
	}
	
	public ASGraphQLVariable(String type, String name, Object value) {
		this(name, value);
		this.type = type;	
	}
	
	public String toString() {
		return name + "=" + value + ((type != null) ? ("(" + type + ")") : "");
	}
}
