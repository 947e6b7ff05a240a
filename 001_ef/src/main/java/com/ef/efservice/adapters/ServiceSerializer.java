/*
 * Writes a Service as JSON by copying its scalar attributes and then sorting its mixed child list
 * by class. A Name sets "name", entries of type Info, Option, OptionGroup and ApplyAcl go into
 * "options" in list order, and Action entries go into "actions". ServiceDeserializer reads this
 * shape back.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.classes.Action;
import com.ef.efservice.classes.ApplyAcl;
import com.ef.efservice.classes.Info;
import com.ef.efservice.classes.Name;
import com.ef.efservice.classes.Option;
import com.ef.efservice.classes.OptionGroup;
import com.ef.efservice.classes.Service;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * The ServiceSerializer is responsible for serializing the service description data.
 */
public class ServiceSerializer implements JsonSerializer<Service>
{
    public JsonElement serialize(Service service, Type type, JsonSerializationContext jsc)
    {
        JsonObject jsonObject = new JsonObject();

        // These scalars are written even when null, and then appear as JSON null.
        jsonObject.addProperty("id", service.getId());
        jsonObject.addProperty("hidden", service.isHidden());
        jsonObject.addProperty("authority", service.getAuthority());
        jsonObject.addProperty("class", service.getClazz());
        jsonObject.addProperty("title", service.getTitle());

        JsonArray options = new JsonArray();
        JsonArray actions = new JsonArray();
        for(Object obj : service.getNameAndMetadataAndInfo())
        {
            if(obj instanceof Name)
            {
                // If the list holds several Name objects, each later one replaces the earlier
                // value.
                jsonObject.addProperty("name", ((Name) obj).getValue());
            }
            if(obj instanceof Info)
            {
                options.add(new InfoSerializer().serialize((Info) obj, type, jsc));
            }
            if(obj instanceof Option)
            {
                options.add(new OptionSerializer().serialize((Option) obj, type, jsc));
            }
            if(obj instanceof OptionGroup)
            {
                options.add(new OptionGroupSerializer().serialize((OptionGroup) obj, type, jsc));
            }
            if(obj instanceof ApplyAcl)
            {
                options.add(new ApplyAclSerializer().serialize((ApplyAcl) obj, type, jsc));
            }
            if(obj instanceof Action)
            {
                actions.add(new ActionSerializer().serialize((Action) obj, type, jsc));
            }
        }

        // "options" is left out when it is empty, while "actions" is always written, possibly as
        // an empty array.
        if(options.size() != 0)
        {
            jsonObject.add("options", options);
        }
        jsonObject.add("actions", actions);

        return jsonObject;
    }
}
