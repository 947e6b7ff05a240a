/*
 * Turns an OptionGroup back into JSON with type "group", its scalar properties and an "options"
 * array of serialized children, the reverse of OptionGroupDeserializer. Children are dispatched by
 * instanceof to the Info, Option, OptionGroup and ApplyAcl serializers, and objects of any other
 * class are skipped.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.classes.ApplyAcl;
import com.ef.efservice.classes.Info;
import com.ef.efservice.classes.Option;
import com.ef.efservice.classes.OptionGroup;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class OptionGroupSerializer implements JsonSerializer<OptionGroup> {

	@Override
	public JsonElement serialize(OptionGroup optionGroup, Type type, JsonSerializationContext jsc) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("type", "group");
		jsonObject.addProperty("id", optionGroup.getId());
		jsonObject.addProperty("label", optionGroup.getLabel());
		jsonObject.addProperty("class", optionGroup.getClazz());
		// disabled becomes a boolean: "disabled" gives true, "true" gives true through
		// Boolean.valueOf, and anything else, including null, gives false.
		jsonObject.addProperty("disabled", "disabled".equals(optionGroup.getDisabled()) ? true : Boolean.valueOf(optionGroup.getDisabled()));
		jsonObject.addProperty("collapsed", optionGroup.isCollapsed());
		jsonObject.addProperty("collapsible", optionGroup.isCollapsible());
		 JsonArray options = new JsonArray();
		for(Object obj : optionGroup.getInfoAndOptionAndOptionGroup()) {
			if (obj instanceof Info) {
				options.add(new InfoSerializer().serialize((Info) obj, type, jsc));
			}
			if (obj instanceof Option) {
				options.add(new OptionSerializer().serialize((Option) obj, type, jsc));
			}
			if(obj instanceof OptionGroup){
				options.add(new OptionGroupSerializer().serialize((OptionGroup) obj, type, jsc));
			}
			if(obj instanceof ApplyAcl) {
				options.add(new ApplyAclSerializer().serialize((ApplyAcl) obj, type, jsc));
			}
		}
		// options is omitted when no child was serialized, matching the deserializer's handling of
		// a missing key.
		if (options.size()!=0) {
			jsonObject.add("options", options);
		}
		return jsonObject;
	}
}
