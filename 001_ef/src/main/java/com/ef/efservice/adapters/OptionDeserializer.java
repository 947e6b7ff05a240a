/*
 * Builds an Option from a JSON object by copying each recognised key onto the matching property.
 * Special list types become "list", "text", "mfu" or "sfu" options carrying an Embed, file filters
 * or a space-separated class string. Embedded and nested entries go into the option's content list
 * wrapped in JAXBElement under fixed qualified names, so each entry keeps its element name. Nested
 * "options" recurse through new deserializers, and the group, acl and option ones receive the
 * service property map from getContext(). Content order is embed or filters first, then the plain
 * "value" string, then nested children.
 */
package com.ef.efservice.adapters;

import com.ef.EfUtils;
import com.ef.efservice.AbstractEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.classes.ApplyAcl;
import com.ef.efservice.classes.Embed;
import com.ef.efservice.classes.FileFilter;
import com.ef.efservice.classes.Info;
import com.ef.efservice.classes.Option;
import com.ef.efservice.classes.OptionGroup;
import com.ef.efservice.classes.WithOption;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

public class OptionDeserializer extends ContextualDeserializer implements JsonDeserializer<Option> {

	/**
	 * The property map goes to the parent; the list-of-clusters branch later reads TYPE and
	 * ACTION_OS back through getContext().
	 */
	public OptionDeserializer(Map<AbstractEFService.ServiceProperty, String> serviceProperties) {
		super(serviceProperties);

	}

	/**
	 * All seven names share one namespace; JAXBElement needs a name, and these give each wrapped
	 * content entry its element name.
	 */
	private final QName optionQName = new QName("http://www.raldanor.com/2000/RaldaNor", "option");
	private final QName infoQName = new QName("http://www.raldanor.com/2000/RaldaNor", "info");
	private final QName embedQName = new QName("http://www.raldanor.com/2000/RaldaNor", "embed");
	private final QName applyAclQName = new QName("http://www.raldanor.com/2000/RaldaNor", "apply-acl");
	private final QName withOptionQName = new QName("http://www.raldanor.com/2000/RaldaNor", "with-option");
	private final QName optionGroupQName = new QName("http://www.raldanor.com/2000/RaldaNor", "option-group");
	private final QName fileFilterQName = new QName("http://www.raldanor.com/2000/RaldaNor", "file-filter");

	@Override
	public Option deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context){
		// Throws if json is not an object; every key below is optional unless noted, and each is
		// read only when isValidElement accepts it.
		JsonObject jsonObject = json.getAsJsonObject();
		Option option =  new Option();
		if(EFServiceUtils.isValidElement(jsonObject.get("id"))){
			option.setId(jsonObject.get("id").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("label"))){
			option.setLabel(jsonObject.get("label").getAsString());
		}
		if(EFServiceUtils.isValidElement(jsonObject.get("hidden"))){
			option.setHidden(jsonObject.get("hidden").getAsBoolean());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("type"))){
			// This keeps the raw JSON value; the branches below may map it to another option type,
			// but the class suffix built later still uses this raw value.
			String type = jsonObject.get("type").getAsString();
			if("static-list".equals(type)){
				option.setType("list");
			} 
			else if("dynamic-list".equals(type)){
				option.setType("list");
				Embed embed = new Embed();
				// "embedded-service" must be present for a dynamic list: a missing key makes get
				// return null and getAsString throw.
				String embeddedService = jsonObject.get("embedded-service").getAsString();
				if (embeddedService.contains("//")) {
					embed.setUri(embeddedService);
				}else{
					embed.setId(embeddedService);
				}
				JsonElement params = jsonObject.get("params");
				if (params != null) {
					// Each params entry becomes a with-option inside the Embed, in array order.
					for(JsonElement jsonElem : params.getAsJsonArray()){
						embed.getContent().add(new JAXBElement(withOptionQName, WithOption.class, new WithOptionDeserializer().deserialize(jsonElem, WithOption.class, context)));
					}
				}
				option.getContent().add(new JAXBElement(embedQName,Embed.class, embed));
			}
			else if ("list-of-queues".equals(type)) {
				option.setType("list");
				Embed embed = new Embed();
				// Keys "cluster" and "grid-manager" are forwarded as with-options "cluster" and
				// "grid" only when present.
				embed.setId("list.of.queues");
				addElementStrToEmbedOption(embed,"cluster", jsonObject.get("cluster"));
				addElementStrToEmbedOption(embed,"grid", jsonObject.get("grid-manager"));
				option.getContent().add(new JAXBElement(embedQName, Embed.class, embed));
			}
			else if("list-of-clusters".equals(type)){
				option.setType("list");
				Embed embed = new Embed();
				embed.setId("list.of.clusters");
				addElementStrToEmbedOption(embed,"plugin", jsonObject.get("plugin"));
				// The TYPE property must be present, since it is lower-cased unconditionally;
				// serviceOS is added only when the raw, not lower-cased, TYPE equals the
				// INTERACTIVE constant's string.
				addEmbedOption(embed, "serviceType", getContext().get(AbstractEFService.ServiceProperty.TYPE).toLowerCase(Locale.getDefault()));
				if (AbstractEFService.ServiceType.INTERACTIVE.toString().equals(getContext().get(AbstractEFService.ServiceProperty.TYPE))){
					addEmbedOption(embed, "serviceOS", getContext().get(AbstractEFService.ServiceProperty.ACTION_OS));	
				}
				option.getContent().add(new JAXBElement(embedQName, Embed.class, embed));
			}
			else if("list-of-hosts".equals(type)){// list-of-hosts
				option.setType("list");
				Embed embed = new Embed();
				embed.setId("list.of.hosts");
				addElementStrToEmbedOption(embed,"cluster", jsonObject.get("cluster"));
				addElementStrToEmbedOption(embed,"grid", jsonObject.get("grid-manager"));
				// show-status both goes to the Embed and decides an extra class; only the string
				// "true" adds that class, which the class assembly below merges with the rest.
				JsonElement showStatusEl = jsonObject.get("show-status");
				addElementStrToEmbedOption(embed,"showStatus", showStatusEl);
				option.getContent().add(new JAXBElement(embedQName, Embed.class, embed));
				if (EFServiceUtils.isValidElement(showStatusEl) && "true".equals(showStatusEl.getAsString())) {
					option.setClazz("ef-srv-opt-list-of-host-with-status");
				}				
			}
			else if ("list-of-resolutions".equals(type)) {
				option.setType("text");
				// "remote" is required here; with remote "abc" the class becomes
				// "interactive-abc-geometry" and the Embed variable
				// "INTERACTIVE_PROFILE_ABC_GEOMETRY". The option is text, not list, and its Embed
				// has no id.
				String remote = jsonObject.get("remote").getAsString();				
				option.setClazz(String.format("interactive-%s-geometry",remote));
				Embed embed = new Embed();
				embed.setVariable(String.format("INTERACTIVE_PROFILE_%s_GEOMETRY",remote.toUpperCase()));
				option.getContent().add(new JAXBElement(embedQName, Embed.class, embed));
				
			}
			else if("list-of-desktop-managers".equals(type)){
				option.setType("list");
				Embed embed = new Embed();
				embed.setId("list.of.desktop.managers");
				addElementStrToEmbedOption(embed,"plugin", jsonObject.get("plugin"));
				option.getContent().add(new JAXBElement(embedQName, Embed.class, embed));
			}
			else if("mfu".equals(type)){
				option.setType("mfu");
				// filters are optional; each entry becomes a file-filter entry in the option
				// content, in array order.
				JsonElement filters = jsonObject.get("filters");
				if (filters != null) {
					for(JsonElement jsonElem : filters.getAsJsonArray()){
						option.getContent().add(new JAXBElement(fileFilterQName, FileFilter.class, new FileFilterDeserializer().deserialize(jsonElem, FileFilter.class, context)));
					}					
				}
			}	
			else if("sfu".equals(type)){
				option.setType("sfu");
				JsonElement filters = jsonObject.get("filters");
				if (filters != null) {
					for(JsonElement jsonElem : filters.getAsJsonArray()){
						option.getContent().add(new JAXBElement(fileFilterQName, FileFilter.class, new FileFilterDeserializer().deserialize(jsonElem, FileFilter.class, context)));
					}
				}
			}
			else{
				// Any other type is copied through unchanged.
				option.setType(type);
			}
			// The class string is assembled in order: class set by a branch above, then the JSON
			// "class", then "ef-srv-opt-" plus the raw type unless the string already contains it
			// as a substring. E.g. list-of-hosts with show-status "true" and class "wide" gives
			// "ef-srv-opt-list-of-host-with-status wide ef-srv-opt-list-of-hosts"; type "text"
			// with class "ef-srv-opt-text" gives just "ef-srv-opt-text".
			String clazz = "";
			if (!EfUtils.isVoid(option.getClazz())){
				clazz = option.getClazz()+" ";
			}
			if(EFServiceUtils.isValidElement(jsonObject.get("class"))){
				clazz = clazz+jsonObject.get("class").getAsString()+" ";
			}
			String optionClass = "ef-srv-opt-"+type;
			if (!clazz.contains(optionClass)){
				clazz = clazz+optionClass;
			}
			option.setClazz(clazz.trim());
		}		
		else if(EFServiceUtils.isValidElement(jsonObject.get("class"))){
			option.setClazz(jsonObject.get("class").getAsString());
		}
		if(EFServiceUtils.isValidElement(jsonObject.get("extra"))){
			option.setExtra(jsonObject.get("extra").getAsString());
		}		
		// These flag properties are set only when the JSON value reads as "true", and then hold
		// that string; any other value leaves them unset.
		if(EFServiceUtils.isValidElement(jsonObject.get("readonly")) && "true".equals(jsonObject.get("readonly").getAsString())){
			option.setReadonly(jsonObject.get("readonly").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("width"))){
			option.setWidth(jsonObject.get("width").getAsBigInteger());
		}	
		// height wins; "size" is used as height only when height is missing or rejected.
		if(EFServiceUtils.isValidElement(jsonObject.get("height"))){
			option.setHeight(jsonObject.get("height").getAsBigInteger());
		}else if(EFServiceUtils.isValidElement(jsonObject.get("size"))){
			option.setHeight(jsonObject.get("size").getAsBigInteger());
		}
		if(EFServiceUtils.isValidElement(jsonObject.get("max"))){
			option.setMax(jsonObject.get("max").getAsBigInteger());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("selected")) && "true".equals(jsonObject.get("selected").getAsString())){
			option.setSelected(jsonObject.get("selected").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("disabled")) && "true".equals(jsonObject.get("disabled").getAsString())){
			option.setDisabled(jsonObject.get("disabled").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("required")) && "true".equals(jsonObject.get("required").getAsString())){
			option.setRequired(jsonObject.get("required").getAsString());
		}	
		if(EFServiceUtils.isValidElement(jsonObject.get("accept"))){
			option.setAccept(jsonObject.get("accept").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("multiple")) && "true".equals(jsonObject.get("multiple").getAsString())){
			option.setMultiple(jsonObject.get("multiple").getAsString());
		}	
		if(EFServiceUtils.isValidElement(jsonObject.get("hidden"))){
			option.setHidden(jsonObject.get("hidden").getAsBoolean());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("multi"))){
			option.setMulti(jsonObject.get("multi").getAsBoolean());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("dateformat"))){
			option.setDateformat(jsonObject.get("dateformat").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("altformat"))){
			option.setAltformat(jsonObject.get("altformat").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("icon-trigger"))){
			option.setIconTrigger(jsonObject.get("icon-trigger").getAsBoolean());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("inline"))){
			option.setInline(jsonObject.get("inline").getAsBoolean());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("filename"))){
			option.setFilename(jsonObject.get("filename").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("applet"))){
			option.setApplet(jsonObject.get("applet").getAsBoolean());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("target"))){
			option.setTarget(jsonObject.get("target").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("base"))){
			option.setBase(jsonObject.get("base").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("filter"))){
			option.setFilter(jsonObject.get("filter").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("vroot"))){
			option.setVroot(jsonObject.get("vroot").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("plugin"))){
			option.setPlugin(jsonObject.get("plugin").getAsString());
		}		
		if(EFServiceUtils.isValidElement(jsonObject.get("end_point_sdf"))){
			option.setEndPointSdf(jsonObject.get("end_point_sdf").getAsString());
		}			
		if(EFServiceUtils.isValidElement(jsonObject.get("end_point_uri"))){
			option.setEndPointUri(jsonObject.get("end_point_uri").getAsString());
		}			
		if(EFServiceUtils.isValidElement(jsonObject.get("strip-prefix"))){
			option.setStripPrefix(jsonObject.get("strip-prefix").getAsBoolean());
		}			
		// value is appended as a plain string, after any embed or file filters and before nested
		// children.
		if(EFServiceUtils.isValidElement(jsonObject.get("value"))){
			option.getContent().add(jsonObject.get("value").getAsString());
		}		
		// Nested entries must be JSON objects; types "group", "info" and "acl" pick their own
		// deserializer, and anything else, including an entry without a valid type, recurses as an
		// Option.
		JsonElement options = jsonObject.get("options");
		if (options != null) {
			for(JsonElement jsonElem : options.getAsJsonArray()){
				if(EFServiceUtils.isValidElement(jsonElem.getAsJsonObject().get("type"))){
					String type = jsonElem.getAsJsonObject().get("type").getAsString();
					if("group".equals(type)){
						option.getContent().add(new JAXBElement(optionGroupQName, OptionGroup.class, new OptionGroupDeserializer(getContext()).deserialize(jsonElem, OptionGroup.class, context)));
					}
					else if("info".equals(type)){
						option.getContent().add(new JAXBElement(infoQName,Info.class, new InfoDeserializer().deserialize(jsonElem, Info.class, context)));
					}
					else if("acl".equals(type)){
						option.getContent().add(new JAXBElement(applyAclQName, ApplyAcl.class, new ApplyAclDeserializer(getContext()).deserialize(jsonElem, ApplyAcl.class, context)));
					}
					else{
						option.getContent().add(new JAXBElement(optionQName,Option.class, new OptionDeserializer(getContext()).deserialize(jsonElem, Option.class, context)));
					}
				}
				else{
					option.getContent().add(new JAXBElement(optionQName,Option.class, new OptionDeserializer(getContext()).deserialize(jsonElem, Option.class, context)));
				}				
			}
		}			
		return option;
	}
	
	/**
	 * Wraps one id/value pair as a with-option entry appended to the Embed content.
	 */
	private void addEmbedOption(Embed embed, String optionId, String optionValue) {
		WithOption embedOption = new WithOption();
		embedOption.setId(optionId);
        embedOption.setValue(optionValue);
        embed.getContent().add(new JAXBElement(withOptionQName, WithOption.class, embedOption));
	}	
	
	/**
	 * Skips the entry when the JSON value is absent or rejected by isValidElement, so missing keys
	 * add nothing to the Embed.
	 */
	private void addElementStrToEmbedOption(Embed embed, String optionId, JsonElement jsonElement) {
		if (EFServiceUtils.isValidElement(jsonElement)) {
			addEmbedOption(embed,optionId,jsonElement.getAsString());
		}
	}
}
