/*
 * Builds a JAXB Service from its JSON form. Top-level scalar members are copied onto the service.
 * The name and every entry of "options" and "actions" are appended to the single
 * getNameAndMetadataAndInfo list: name first, then options in array order, then actions. Each
 * option is routed by its "type" to the info, group, ACL or plain option deserializer, and the
 * service properties held by ContextualDeserializer reach the group, ACL and option deserializers
 * through getContext().
 */
package com.ef.efservice.adapters;

import com.ef.efservice.AbstractEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.classes.Action;
import com.ef.efservice.classes.ApplyAcl;
import com.ef.efservice.classes.Info;
import com.ef.efservice.classes.Name;
import com.ef.efservice.classes.Option;
import com.ef.efservice.classes.OptionGroup;
import com.ef.efservice.classes.Service;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * The ServiceDeserializer is responsible for deserializing the service description data.
 */
public class ServiceDeserializer extends ContextualDeserializer implements JsonDeserializer<Service>
{

    /**
     * The properties map goes to ContextualDeserializer; getContext() later hands that context to
     * nested deserializers.
     */
    public ServiceDeserializer(Map<AbstractEFService.ServiceProperty, String> serviceProperties)
    {
        super(serviceProperties);
    }

    @Override
    public Service deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        JsonObject jsonObject = json.getAsJsonObject();

        Service service = new Service();
        // Each scalar is set only when EFServiceUtils.isValidElement accepts the member, so absent
        // ones keep the Service defaults.
        if(EFServiceUtils.isValidElement(jsonObject.get("id")))
        {
            service.setId(jsonObject.get("id").getAsString());
        }

        if(EFServiceUtils.isValidElement(jsonObject.get("hidden")))
        {
            service.setHidden(jsonObject.get("hidden").getAsBoolean());
        }

        if(EFServiceUtils.isValidElement(jsonObject.get("authority")))
        {
            service.setAuthority(jsonObject.get("authority").getAsString());
        }

        if(EFServiceUtils.isValidElement(jsonObject.get("class")))
        {
            service.setClazz(jsonObject.get("class").getAsString());
        }

        if(EFServiceUtils.isValidElement(jsonObject.get("title")))
        {
            service.setTitle(jsonObject.get("title").getAsString());
        }

        if(EFServiceUtils.isValidElement(jsonObject.get("name")))
        {
            Name name = new Name();
            name.setValue(jsonObject.get("name").getAsString());
            service.getNameAndMetadataAndInfo().add(name);
        }

        // A missing "options" member is skipped, but a present one must be an array of objects, or
        // Gson's getAsJsonArray and getAsJsonObject throw.
        JsonElement options = jsonObject.get("options");
        if(options != null)
        {
            for(JsonElement jsonElem : options.getAsJsonArray())
            {
                if(EFServiceUtils.isValidElement(jsonElem.getAsJsonObject().get("type")))
                {
                    String type = jsonElem.getAsJsonObject().get("type").getAsString();
                    // "info", "group" and "acl" select their own deserializers; Info is built
                    // without the service context.
                    if("info".equals(type))
                    {
                        service.getNameAndMetadataAndInfo().add(new InfoDeserializer().deserialize(jsonElem, Info.class, context));
                    }
                    else if("group".equals(type))
                    {
                        service.getNameAndMetadataAndInfo().add(new OptionGroupDeserializer(getContext()).deserialize(jsonElem, OptionGroup.class, context));
                    }
                    else if("acl".equals(type))
                    {
                        service.getNameAndMetadataAndInfo().add(new ApplyAclDeserializer(getContext()).deserialize(jsonElem, ApplyAcl.class, context));
                    }
                    else
                    {
                        service.getNameAndMetadataAndInfo().add(new OptionDeserializer(getContext()).deserialize(jsonElem, Option.class, context));
                    }
                }
                else
                {
                    // An entry without a usable type falls back to a plain option, like any
                    // unknown type above.
                    service.getNameAndMetadataAndInfo().add(new OptionDeserializer(getContext()).deserialize(jsonElem, Option.class, context));
                }
            }
        }

        JsonElement actions = jsonObject.get("actions");
        if(actions != null)
        {
            for(JsonElement jsonElem : actions.getAsJsonArray())
            {
                // Actions go after all options in the same list, and ActionDeserializer also gets
                // no service context.
                service.getNameAndMetadataAndInfo().add(new ActionDeserializer().deserialize(jsonElem, Action.class, context));
            }
        }

        return service;
    }
}
