/*
 * Builds an OptionGroup from a JSON object: scalar keys are copied when isValidElement accepts
 * them, and each entry of "options" is deserialized by its type and appended to the group's child
 * list. Unlike OptionDeserializer, children are added directly rather than wrapped in JAXBElement.
 * Group, acl and option children get the service property map via getContext(), so nested groups
 * recurse with the same map.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.AbstractEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.classes.ApplyAcl;
import com.ef.efservice.classes.Info;
import com.ef.efservice.classes.Option;
import com.ef.efservice.classes.OptionGroup;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Map;

public class OptionGroupDeserializer extends ContextualDeserializer implements JsonDeserializer<OptionGroup> {

	public OptionGroupDeserializer(Map<AbstractEFService.ServiceProperty, String> serviceProperties) {
		super(serviceProperties);

	}

	@Override
	public OptionGroup deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context){
		JsonObject jsonObject = json.getAsJsonObject();
		OptionGroup optionGroup =  new OptionGroup();
		if(EFServiceUtils.isValidElement(jsonObject.get("id"))){
			optionGroup.setId(jsonObject.get("id").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("label"))){
			optionGroup.setLabel(jsonObject.get("label").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("class"))){
			optionGroup.setClazz(jsonObject.get("class").getAsString());
		}
		// disabled is set only when the value reads as "true", and then holds that string;
		// OptionGroupSerializer maps it back to boolean true.
		if(EFServiceUtils.isValidElement(jsonObject.get("disabled")) && "true".equals(jsonObject.get("disabled").getAsString())){
			optionGroup.setDisabled(jsonObject.get("disabled").getAsString());
		}
		if(EFServiceUtils.isValidElement(jsonObject.get("collapsed"))){
			optionGroup.setCollapsed(jsonObject.get("collapsed").getAsBoolean());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("collapsible"))){
			optionGroup.setCollapsible(jsonObject.get("collapsible").getAsBoolean());
		}		
		JsonElement options = jsonObject.get("options");
		if (options != null) {
			// Each entry must be a JSON object; "info", "group" and "acl" choose their
			// deserializer, and any other or missing type becomes an Option. An absent "options"
			// key leaves the child list empty.
			for(JsonElement jsonElem : options.getAsJsonArray()){
				if(EFServiceUtils.isValidElement(jsonElem.getAsJsonObject().get("type"))){
					String type = jsonElem.getAsJsonObject().get("type").getAsString();
					if("info".equals(type)){
						optionGroup.getInfoAndOptionAndOptionGroup().add(new InfoDeserializer().deserialize(jsonElem, Info.class, context));
					}
					else if("group".equals(type)){
						optionGroup.getInfoAndOptionAndOptionGroup().add(new OptionGroupDeserializer(getContext()).deserialize(jsonElem, OptionGroup.class, context));
					}
					else if("acl".equals(type)){
						optionGroup.getInfoAndOptionAndOptionGroup().add(new ApplyAclDeserializer(getContext()).deserialize(jsonElem, ApplyAcl.class, context));
					}
					else{
						optionGroup.getInfoAndOptionAndOptionGroup().add(new OptionDeserializer(getContext()).deserialize(jsonElem, Option.class, context));
					}
				}
				else{
					optionGroup.getInfoAndOptionAndOptionGroup().add(new OptionDeserializer(getContext()).deserialize(jsonElem, Option.class, context));
				}
			}
		}				
		return optionGroup;
	}
}
