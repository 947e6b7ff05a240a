/*
 * Writes a WithOption as an object with its id under "name" and its value under "value".
 * OptionSerializer uses it for the params of generic embeds.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.classes.WithOption;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * The WithOptionSerializer class is responsible for serializing the WithOption data.
 */
public class WithOptionSerializer implements JsonSerializer<WithOption>
{
    @Override
    public JsonElement serialize(WithOption withOption, Type type, JsonSerializationContext jsc)
    {
        JsonObject jsonObject = new JsonObject();
        // A null id or value is written as JSON null.
        jsonObject.addProperty("name", withOption.getId());
        jsonObject.addProperty("value", withOption.getValue());
        return jsonObject;
    }
}
