package com.ixtaro.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.simple.JSONObject;

/**
 * A GraphQL query or mutation on one field: `query($v: T!) { name(v: $v) { selection } }`. In a selection, a nested
 * Object[] right after a field name is that field's sub-selection.
 */
public class ASGraphQLQuery {

	private String query;
	private JSONObject variables = new JSONObject();

	public static ASGraphQLQuery build(String name, Object[] selection) {
		return build(name, null, selection);
	}

	public static ASGraphQLQuery build(String name, ArrayList<ASGraphQLVariable> vars, Object[] selection) {
		return new ASGraphQLQuery("query", name, vars, null, selection);
	}

	public static ASGraphQLQuery buildMutation(String name, ArrayList<ASGraphQLVariable> vars, Object[] selection) {
		return new ASGraphQLQuery("mutation", name, vars, null, selection);
	}

	/** Mutation whose result wraps the selection in `wrapper` (which may list plain fields first: " success media"). */
	public static ASGraphQLQuery buildMutation(String name, ArrayList<ASGraphQLVariable> vars, String wrapper, Object[] selection) {
		return new ASGraphQLQuery("mutation", name, vars, wrapper, selection);
	}

	private ASGraphQLQuery(String operation, String name, ArrayList<ASGraphQLVariable> vars, String wrapper, Object[] selection) {
		StringBuilder declarations = new StringBuilder();
		StringBuilder args = new StringBuilder();
		if (vars != null) {
			for (ASGraphQLVariable v : vars) {
				declarations.append(declarations.length() > 0 ? ", " : "").append("$").append(v.name).append(": ")
						.append(v.type != null ? v.type : typeOf(v.value)).append("!");
				args.append(args.length() > 0 ? ", " : "").append(v.name).append(": $").append(v.name);
				variables.put(v.name, toJSONValue(v.value));
			}
		}
		StringBuilder sb = new StringBuilder(operation);
		if (declarations.length() > 0)
			sb.append("(").append(declarations).append(")");
		sb.append(" { ").append(name);
		if (args.length() > 0)
			sb.append("(").append(args).append(")");
		String s_selection = renderSelection(selection);
		if (wrapper != null)
			s_selection = wrapper.trim() + (s_selection.length() > 0 ? " { " + s_selection + " }" : "");
		if (s_selection.length() > 0)
			sb.append(" { ").append(s_selection).append(" }");
		this.query = sb.append(" }").toString();
	}

	private static String renderSelection(Object[] selection) {
		StringBuilder sb = new StringBuilder();
		if (selection != null) {
			for (Object o : selection) {
				if (o instanceof Object[])
					sb.append(" { ").append(renderSelection((Object[]) o)).append(" }");
				else if (o != null)
					sb.append(sb.length() > 0 ? " " : "").append(o.toString().trim());
			}
		}
		return sb.toString();
	}

	private static String typeOf(Object value) {
		if (value instanceof ObjectId)
			return ASGraphQLVariable.TYPE_ID;
		if (value instanceof Integer || value instanceof Long || value instanceof Short)
			return ASGraphQLVariable.TYPE_INT;
		if (value instanceof Double || value instanceof Float)
			return ASGraphQLVariable.TYPE_FLOAT;
		if (value instanceof Boolean)
			return ASGraphQLVariable.TYPE_BOOLEAN;
		if (value instanceof Date)
			return ASGraphQLVariable.TYPE_DATETIME;
		if (value instanceof JSONObject)
			return ASGraphQLVariable.TYPE_JSON;
		return ASGraphQLVariable.TYPE_STRING;
	}

	private static Object toJSONValue(Object value) {
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Double
				|| value instanceof Float || value instanceof Boolean)
			return value;
		if (value instanceof Date) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			return formatter.format((Date) value);
		}
		if (value instanceof JSONObject)
			return ((JSONObject) value).toJSONString();
		return value.toString();
	}

	public String getQuery() {
		return query;
	}

	public JSONObject getVariables() {
		return variables;
	}

	@Override
	public String toString() {
		return query + " " + variables.toJSONString();
	}
}
