/*
 * Turns an Action into a JSON object using the same keys ActionDeserializer reads, so the two
 * adapters round-trip every field they handle.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.classes.Action;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ActionSerializer implements JsonSerializer<Action> {
	@Override
	public JsonElement serialize(final Action action, final Type type, final JsonSerializationContext jsc) {
		JsonObject jsonObject = new JsonObject();
		// Gson's addProperty stores JSON null for a null string, so unset fields still get a key
		// here; whether they appear in the output text depends on the Gson instance's null
		// handling.
		jsonObject.addProperty("id", action.getId());
		jsonObject.addProperty("label", action.getLabel());	
		jsonObject.addProperty("class", action.getClazz());
		jsonObject.addProperty("result-type", action.getResult());
		jsonObject.addProperty("encoding", action.getEncoding());
		jsonObject.addProperty("hidden", action.isHidden());
		jsonObject.addProperty("confirm", action.getConfirm());
		jsonObject.addProperty("context", action.getContext());
		jsonObject.addProperty("type", action.getType());	
		jsonObject.addProperty("mode", action.getMode());
		jsonObject.addProperty("src", action.getSrc());
		jsonObject.addProperty("output-mode", action.getOutputMode());
		jsonObject.addProperty("priority", action.getPriority());
		return jsonObject;
	}
}
