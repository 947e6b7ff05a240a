/*
 * Writes a FileFilter as JSON, with selected turned into a boolean and label and filter kept as
 * strings.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.classes.FileFilter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FileFilterSerializer implements JsonSerializer<FileFilter> {
	@Override
	public JsonElement serialize(final FileFilter fileFilter, final Type type, final JsonSerializationContext jsc) {
		JsonObject jsonObject = new JsonObject();
		// The model stores selected as text. The word selected maps to true, and any other value
		// goes through Boolean.valueOf, so "TRUE" gives true while null, "false" or "yes" give
		// false.
		jsonObject.addProperty("selected", "selected".equals(fileFilter.getSelected()) ? true : Boolean.valueOf(fileFilter.getSelected()));
		jsonObject.addProperty("label", fileFilter.getLabel());
		jsonObject.addProperty("filter", fileFilter.getFilter());
		return jsonObject;
	}
}
