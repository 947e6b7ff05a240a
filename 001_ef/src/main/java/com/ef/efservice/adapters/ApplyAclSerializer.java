/*
 * Writes an ApplyAcl as a JSON object by dispatching each child in the model's mixed list to the
 * serializer for its class and collecting the results, in order, into an options array. Embed
 * children do not go into options; they add keys to the ACL object itself, such as the embed's
 * parameters or its embedded-service name. Nested ACLs recurse through a new instance of this
 * serializer.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.classes.ApplyAcl;
import com.ef.efservice.classes.Embed;
import com.ef.efservice.classes.FileFilter;
import com.ef.efservice.classes.Info;
import com.ef.efservice.classes.Option;
import com.ef.efservice.classes.OptionGroup;
import com.ef.efservice.classes.WithOption;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.xml.bind.JAXBElement;

public class ApplyAclSerializer implements JsonSerializer<ApplyAcl> {
	@Override
	public JsonElement serialize(final ApplyAcl applyAcl, final Type type, final JsonSerializationContext jsc) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("id", applyAcl.getId());
		jsonObject.addProperty("user-groups", applyAcl.getSelect());
		jsonObject.addProperty("selectorType", applyAcl.getSelectorType());
		// The stored allow or deny word becomes a phrase: any priority containing allow in any
		// case gives "allowed to", and anything else gives "denied to". getPriority must not be
		// null here or toLowerCase throws.
		jsonObject.addProperty("priority", applyAcl.getPriority().toLowerCase().contains("allow") ? "allowed to" : "denied to");
		JsonArray options = new JsonArray();
		// Each child is tested against every class in turn, and a child matching none of them is
		// dropped without trace.
		for (Object obj : applyAcl.getInfoAndOptionAndOptionGroup()) {
			if (obj instanceof Info) {
				options.add(new InfoSerializer().serialize((Info) obj, type, jsc));
			}
			if (obj instanceof Option) {
				options.add(new OptionSerializer().serialize((Option) obj, type, jsc));
			}
			if (obj instanceof OptionGroup) {
				options.add(new OptionGroupSerializer().serialize((OptionGroup) obj, type, jsc));
			}
			if (obj instanceof Embed) {
				Embed embed = (Embed) obj;
				// For the three named list embeds, each WithOption parameter wrapped in a
				// JAXBElement becomes a key on the ACL object. For example, a parameter with id
				// cluster and value main adds "cluster": "main" beside id and priority.
				if ("list.of.queues".equals(embed.getId())) {
					jsonObject.remove("type");
					jsonObject.addProperty("type", "list-of-queues");
					for (final Object param : embed.getContent()) {
						if (param instanceof JAXBElement) {
							Object withOption = ((JAXBElement<Object>) param).getValue();
							if (withOption instanceof WithOption) {
								WithOption wOption = (WithOption) withOption;
								jsonObject.addProperty(wOption.getId(), wOption.getValue());
							}
						}
					}
				} else if ("list.of.clusters".equals(embed.getId())) {
					jsonObject.remove("type");
					jsonObject.addProperty("type", "list-of-clusters");
					for (final Object param : embed.getContent()) {
						if (param instanceof JAXBElement) {
							Object withOption = ((JAXBElement<Object>) param).getValue();
							if (withOption instanceof WithOption) {
								WithOption wOption = (WithOption) withOption;
								jsonObject.addProperty(wOption.getId(), wOption.getValue());
							}
						}
					}
				} else if ("list.of.hosts".equals(embed.getId())) {
					jsonObject.remove("type");
					jsonObject.addProperty("type", "list-of-hosts");
					for (final Object param : embed.getContent()) {
						if (param instanceof JAXBElement) {
							Object withOption = ((JAXBElement<Object>) param).getValue();
							if (withOption instanceof WithOption) {
								WithOption wOption = (WithOption) withOption;
								jsonObject.addProperty(wOption.getId(), wOption.getValue());
							}
						}
					}
				} else if (embed.getVariable() != null && embed.getVariable().startsWith("INTERACTIVE_PROFILE_") && embed.getVariable().endsWith("_GEOMETRY")) {
					jsonObject.remove("type");
					jsonObject.addProperty("type", "list-of-resolutions");
				} else if ("list.of.desktop.managers".equals(embed.getId())) {
					jsonObject.remove("type");
					jsonObject.addProperty("type", "list-of-desktop-managers");
				} else {
					jsonObject.remove("type");
					jsonObject.addProperty("type", "dynamic-list");
					// embedded-service takes the first non-empty value of id, uri and variable, in
					// that order; if all three are null or empty, the key is left out.
					if (embed.getId() != null && !embed.getId().isEmpty()) {
						jsonObject.addProperty("embedded-service", embed.getId());
					} else if (embed.getUri() != null && !embed.getUri().isEmpty()) {
						jsonObject.addProperty("embedded-service", embed.getUri());
					} else if (embed.getVariable() != null && !embed.getVariable().isEmpty()) {
						jsonObject.addProperty("embedded-service", embed.getVariable());
					}
					JsonArray params = new JsonArray();
					for (final Object param : embed.getContent()) {
						if (param instanceof JAXBElement) {
							Object withOption = ((JAXBElement<Object>) param).getValue();
							if (withOption instanceof WithOption) {
								params.add(new WithOptionSerializer().serialize((WithOption) withOption, type, jsc));
							}
						}
					}
					// Unlike the named lists, these parameters are kept as an array of serialized
					// WithOption objects, and the params key is left out when none were found.
					if (params.size() != 0) {
						jsonObject.add("params", params);
					}
				}
			}
			if (obj instanceof FileFilter) {
				options.add(new FileFilterSerializer().serialize((FileFilter) obj, type, jsc));

			}
			if (obj instanceof ApplyAcl) {
				options.add(new ApplyAclSerializer().serialize((ApplyAcl) obj, type, jsc));
			}
		}
		jsonObject.addProperty("type", "acl");
		// An ACL with no serializable children gets no options key rather than an empty array,
		// which ApplyAclDeserializer's null check on options accepts.
		if (options.size() != 0) {
			jsonObject.add("options", options);
		}
		return jsonObject;
	}
}
