/*
 * Builds an ApplyAcl from JSON by copying its scalar keys, then turning each entry of the options
 * array into an OptionGroup, Info, nested ApplyAcl or Option, chosen by the entry's type key. The
 * service property map given to the constructor goes to each child deserializer that takes one, so
 * nested groups and ACLs share the same context; Info entries are built without it.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.AbstractEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.classes.ApplyAcl;
import com.ef.efservice.classes.Info;
import com.ef.efservice.classes.Option;
import com.ef.efservice.classes.OptionGroup;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Map;

public class ApplyAclDeserializer extends ContextualDeserializer implements JsonDeserializer<ApplyAcl> {
	public ApplyAclDeserializer(final Map<AbstractEFService.ServiceProperty, String> serviceProperties) {
		super(serviceProperties);
	}

	@Override
	public ApplyAcl deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		JsonObject jsonObject = json.getAsJsonObject();
		ApplyAcl applyAcl = new ApplyAcl();
		if (EFServiceUtils.isValidElement(jsonObject.get("id"))) {
			applyAcl.setId(jsonObject.get("id").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("user-groups"))) {
			applyAcl.setSelect(jsonObject.get("user-groups").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("selectorType"))) {
			applyAcl.setSelectorType(jsonObject.get("selectorType").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("priority"))) {
			// Only allow or deny reaches the model. Any priority containing allow in any case,
			// such as "allowed to", becomes allow; anything else, such as "denied to", becomes
			// deny. This reverses the phrase ApplyAclSerializer writes.
			applyAcl.setPriority(jsonObject.get("priority").getAsString().toLowerCase().contains("allow") ? "allow" : "deny");
		}
		JsonElement options = jsonObject.get("options");
		// A missing options key skips the loop, but a JSON null or any other non-array value makes
		// getAsJsonArray throw.
		if (options != null) {
			JsonArray optionsArray = options.getAsJsonArray();
			for (final JsonElement jsonElem : optionsArray) {
				// Each entry must be a JSON object or getAsJsonObject throws; entries with no
				// usable type, or with a type other than group, info or acl, are read as a plain
				// Option.
				if (EFServiceUtils.isValidElement(jsonElem.getAsJsonObject().get("type"))) {
					String type = jsonElem.getAsJsonObject().get("type").getAsString();
					if ("group".equals(type)) {
						applyAcl.getInfoAndOptionAndOptionGroup().add(new OptionGroupDeserializer(getContext()).deserialize(jsonElem, OptionGroup.class, context));
					} else if ("info".equals(type)) {
						applyAcl.getInfoAndOptionAndOptionGroup().add(new InfoDeserializer().deserialize(jsonElem, Info.class, context));
					} else if ("acl".equals(type)) {
						// An acl entry recurses with a new deserializer that shares this context,
						// so ACLs can nest to any depth.
						applyAcl.getInfoAndOptionAndOptionGroup().add(new ApplyAclDeserializer(getContext()).deserialize(jsonElem, ApplyAcl.class, context));
					} else {
						applyAcl.getInfoAndOptionAndOptionGroup().add(new OptionDeserializer(getContext()).deserialize(jsonElem, Option.class, context));
					}
				} else {
					applyAcl.getInfoAndOptionAndOptionGroup().add(new OptionDeserializer(getContext()).deserialize(jsonElem, Option.class, context));
				}
			}
		}
		return applyAcl;
	}
}
