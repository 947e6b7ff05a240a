/*
 * Builds a FileFilter from JSON, copying label, filter and selected only when
 * EFServiceUtils.isValidElement accepts each element; any rejected key leaves that field unset.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.classes.FileFilter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class FileFilterDeserializer implements JsonDeserializer<FileFilter> {
	@Override
	public FileFilter deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		JsonObject jsonObject = json.getAsJsonObject();
		FileFilter fileFilter = new FileFilter();
		if (EFServiceUtils.isValidElement(jsonObject.get("label"))) {
			fileFilter.setLabel(jsonObject.get("label").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("filter"))) {
			fileFilter.setFilter(jsonObject.get("filter").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("selected"))) {
			// selected is kept as a string. A JSON boolean true reads as "true", which
			// FileFilterSerializer turns back into a boolean.
			fileFilter.setSelected(jsonObject.get("selected").getAsString());
		}
		return fileFilter;
	}
}
