/*
 * Builds an Action from a Gson JSON object by copying each known key into its setter, with
 * hyphenated keys such as result-type and output-mode mapped to setResult and setOutputMode. A key
 * is copied only when EFServiceUtils.isValidElement accepts its element; otherwise that field
 * keeps whatever new Action() gave it.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.classes.Action;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class ActionDeserializer implements JsonDeserializer<Action> {
	@Override
	public Action deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		// getAsJsonObject throws if the element is not a JSON object, so an array or primitive
		// here fails instead of giving an empty Action.
		JsonObject jsonObject = json.getAsJsonObject();
		Action action = new Action();
		if (EFServiceUtils.isValidElement(jsonObject.get("id"))) {
			action.setId(jsonObject.get("id").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("label"))) {
			action.setLabel(jsonObject.get("label").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("class"))) {
			action.setClazz(jsonObject.get("class").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("result-type"))) {
			action.setResult(jsonObject.get("result-type").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("encoding"))) {
			action.setEncoding(jsonObject.get("encoding").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("hidden"))) {
			// hidden is the one boolean key; Gson's getAsBoolean reads a string through
			// Boolean.parseBoolean, so "true" gives true while "yes" gives false.
			action.setHidden(jsonObject.get("hidden").getAsBoolean());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("confirm"))) {
			action.setConfirm(jsonObject.get("confirm").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("context"))) {
			action.setContext(jsonObject.get("context").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("type"))) {
			action.setType(jsonObject.get("type").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("mode"))) {
			action.setMode(jsonObject.get("mode").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("src"))) {
			action.setSrc(jsonObject.get("src").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("output-mode"))) {
			action.setOutputMode(jsonObject.get("output-mode").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("priority"))) {
			// priority is parsed as a BigInteger, so 10 or "10" both give 10, while a fractional
			// or non-numeric value throws NumberFormatException.
			action.setPriority(jsonObject.get("priority").getAsBigInteger());
		}
		return action;
	}
}
