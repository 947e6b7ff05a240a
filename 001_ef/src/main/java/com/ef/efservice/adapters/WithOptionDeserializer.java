/*
 * Reads a WithOption from a JSON object, filling its id from the "name" key and its value from the
 * "value" key, the reverse of WithOptionSerializer. When a key is missing or fails
 * EFServiceUtils.isValidElement, that field is left unset.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.classes.WithOption;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * The WithOptionDeserializer is responsible for deserializing the WithOption data.
 */
public class WithOptionDeserializer implements JsonDeserializer<WithOption>
{

    @Override
    public WithOption deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        JsonObject jsonObject = json.getAsJsonObject();

        WithOption withOption = new WithOption();

        if(EFServiceUtils.isValidElement(jsonObject.get("name")))
        {
            withOption.setId(jsonObject.get("name").getAsString());
        }

        if(EFServiceUtils.isValidElement(jsonObject.get("value")))
        {
            withOption.setValue(jsonObject.get("value").getAsString());
        }

        return withOption;
    }
}
