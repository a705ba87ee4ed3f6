package com.ixtaro.stubs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.Definition;
import graphql.language.Document;
import graphql.language.EnumValue;
import graphql.language.Field;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.language.VariableReference;
import graphql.parser.Parser;

/**
 * The stand-in backend's GraphQL endpoint: parses the queries and mutations that the entity classes build
 * (graphql-java's parser) and answers them from the stand-in's books with the fields asked for.
 * A list field (users, shares, acls, …) lists a scope filtered by the arguments that name an entity's
 * fields; a singular field (user, share, appjob, …) finds one; createX/editX/deleteX change the books.
 */
class StandInGraphQL {

	/** Arguments that steer a listing rather than filter it. */
	static final List<String> STEERING = java.util.Arrays.asList("skip", "limit", "includeFinished", "filterText",
			"revisions", "provideTotals", "expanded", "offline", "owner", "finished", "deliveries", "downloads", "revision",
			"workspace", "type");

	final StandInBackend backend;

	StandInGraphQL(StandInBackend backend) {
		this.backend = backend;
	}

	@SuppressWarnings("unchecked")
	JSONObject execute(JSONObject request, JSONObject caller) {
		JSONObject response = new JSONObject();
		try {
			JSONObject variables = (JSONObject) request.get("variables");
			Document document = Parser.parse((String) request.get("query"));
			JSONObject data = new JSONObject();
			for (Definition<?> d : document.getDefinitions()) {
				if (!(d instanceof OperationDefinition))
					continue;
				OperationDefinition op = (OperationDefinition) d;
				for (Selection<?> s : op.getSelectionSet().getSelections()) {
					Field f = (Field) s;
					JSONObject args = new JSONObject();
					f.getArguments().forEach(a -> args.put(a.getName(), value(a.getValue(), variables)));
					Object result;
					synchronized (backend) {
						result = f.getName().equals("probeMedia") ? backend.pipeline.probeMedia(args) : backend.vault.answer(f.getName(), args, caller);
						if (result == StandInVault.NONE)
							result = op.getOperation() == OperationDefinition.Operation.MUTATION ? mutate(f.getName(), args)
									: query(f.getName(), args, caller);
					}
					data.put(f.getAlias() != null ? f.getAlias() : f.getName(), project(result, f.getSelectionSet()));
				}
			}
			response.put("data", data);
		} catch (Exception e) {
			JSONObject error = new JSONObject();
			error.put("message", e.getMessage() != null ? e.getMessage() : e.toString());
			JSONArray errors = new JSONArray();
			errors.add(error);
			response.put("errors", errors);
		}
		return response;
	}

	@SuppressWarnings("unchecked")
	static Object value(Value<?> v, JSONObject variables) {
		if (v instanceof VariableReference) {
			Object o = variables != null ? variables.get(((VariableReference) v).getName()) : null;
			if (o instanceof String && ((String) o).startsWith("{"))
				try {
					return new JSONParser().parse((String) o);
				} catch (Exception e) {
					return o;
				}
			return o;
		}
		if (v instanceof StringValue)
			return ((StringValue) v).getValue();
		if (v instanceof IntValue)
			return ((IntValue) v).getValue().longValue();
		if (v instanceof FloatValue)
			return ((FloatValue) v).getValue().doubleValue();
		if (v instanceof BooleanValue)
			return ((BooleanValue) v).isValue();
		if (v instanceof EnumValue)
			return ((EnumValue) v).getName();
		if (v instanceof ArrayValue) {
			JSONArray a = new JSONArray();
			for (Value<?> i : ((ArrayValue) v).getValues())
				a.add(value(i, variables));
			return a;
		}
		if (v instanceof ObjectValue) {
			JSONObject o = new JSONObject();
			for (ObjectField of : ((ObjectValue) v).getObjectFields())
				o.put(of.getName(), value(of.getValue(), variables));
			return o;
		}
		return null;
	}

	/** The scope a field names: users -> user, appqueues -> job, medias -> media. */
	static String scope(String name) {
		String s = name.toLowerCase().replaceFirst("^app", "");
		if (s.equals("queues") || s.equals("queue") || s.equals("jobs"))
			return "job";
		if (s.startsWith("recent"))
			s = s.substring(6);
		return s.endsWith("s") && !s.equals("process") ? s.substring(0, s.length() - 1) : s;
	}

	@SuppressWarnings("unchecked")
	Object query(String name, JSONObject args, JSONObject caller) {
		String scope = scope(name);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject e : backend.entities(scope)) {
			if (name.equals("appqueues") && StandInBackend.value(e, "type") != null && !"2".equals(String.valueOf(e.get("type"))))
				continue;
			if (name.equals("appjobs") && !backend.monitor.listed(e, args, caller))
				continue; // the monitor's tabs and filters
			if (scope.equals("apikey") && !String.valueOf(caller.get("id")).equals(e.get("user")))
				continue; // only the caller's own keys
			e = scope.equals("client") ? backend.farm.shown(name, e, args) : scope.equals("share") || scope.equals("acl") ? backend.sharing.shown(scope, e, caller) : e;
			if (e == null)
				continue; // not of the Farm's type, online or offline
			boolean match = true;
			for (Object k : args.keySet()) {
				Object want = args.get(k), have = StandInBackend.value(e, (String) k);
				if (!STEERING.contains(k) && (have != null || k.equals("id") || k.equals("code"))
						&& !java.util.Arrays.asList(String.valueOf(want).toLowerCase().split(",")).contains(String.valueOf(have).toLowerCase()))
					match = false; // a list "enabled,offline" matches either
			}
			if (match)
				list.add(scope.equals("job") ? backend.clients.shown(e) : e);
		}
		if (name.equals("appjobs") || name.equals("appclients") || name.equals("appsummary")) {
			JSONObject r = new JSONObject();
			JSONArray data = new JSONArray();
			data.addAll(name.equals("appjobs") ? StandInMonitor.page(list, args) : list);
			r.put("data", data);
			r.put("unchanged", new JSONArray());
			backend.monitor.totals(r, caller);
			return r;
		}
		if (name.equals("appjob")) {
			JSONObject r = new JSONObject();
			r.put("data", list.isEmpty() ? null : list.get(0));
			r.put("unchanged", false);
			return r;
		}
		if (name.equals(scope))
			return list.isEmpty() ? null : list.get(0);
		return list;
	}

	@SuppressWarnings("unchecked")
	Object mutate(String name, JSONObject args) {
		String verb = name.replaceAll("[A-Z].*", "");
		String scope = scope(name.substring(verb.length()));
		JSONObject input = new JSONObject(args); // nested input objects (metadata:{…}) stay nested
		JSONObject entity = backend.findOne(scope, "id", input.get("id"));
		if (verb.equals("create")) {
			entity = new JSONObject(input);
			entity.put("id", StandInBackend.newID());
			entity.put("created", new Date());
			backend.entities(scope).add(entity);
		} else if (entity == null) {
			throw new IllegalArgumentException("No " + scope + " with id '" + input.get("id") + "'");
		} else if (verb.equals("delete")) {
			backend.entities(scope).remove(entity);
		} else {
			entity.putAll(input);
			entity.put("modified", new Date());
		}
		JSONObject r = new JSONObject(entity);
		r.put("success", true);
		r.put(scope, entity);
		return r;
	}

	/** The value with only the fields a selection asks for. */
	@SuppressWarnings("unchecked")
	static Object project(Object value, SelectionSet selection) {
		if (selection == null || value == null)
			return value;
		if (value instanceof List) {
			JSONArray a = new JSONArray();
			for (Object o : (List<Object>) value)
				a.add(project(o, selection));
			return a;
		}
		if (!(value instanceof JSONObject))
			return value;
		JSONObject r = new JSONObject();
		for (Selection<?> s : selection.getSelections()) {
			Field f = (Field) s;
			r.put(f.getAlias() != null ? f.getAlias() : f.getName(),
					project(StandInBackend.value((JSONObject) value, f.getName()), f.getSelectionSet()));
		}
		return r;
	}
}
