/*
 * Converts one JAXB Option from the service description into a Gson JsonObject, turning
 * string-valued boolean attributes into real booleans and renaming a few keys. When the option has
 * neither label nor type, its text content becomes the label and its id the value. Otherwise its
 * mixed content is walked: nested options, option groups and ACLs go into an "options" array, file
 * filters go into "filters", and embed elements rewrite "type" and add their parameters. Last, the
 * class attribute is stripped of marker classes that the emitted type already expresses.
 */
package com.ef.efservice.adapters;

import com.ef.EfUtils;
import com.ef.efservice.classes.ApplyAcl;
import com.ef.efservice.classes.Embed;
import com.ef.efservice.classes.FileFilter;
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

/**
 * The OptionSerializer is responsible for serializing the option element in the service description.
 */
public class OptionSerializer implements JsonSerializer<Option>
{
    /**
     * Gson calls this for each Option, and it also calls itself for nested options; the same type
     * and context are passed to every nested serializer.
     */
    public JsonElement serialize(Option option, Type type, JsonSerializationContext jsc)
    {
        JsonObject jsonObject = new JsonObject();

        // The description's "list" type is emitted as "static-list"; any other type, including
        // null, is copied as is, and Gson stores a null string as JsonNull, which the class
        // cleanup below checks for.
        if("list".equals(option.getType()))
        {
            jsonObject.addProperty("type", "static-list");
        }
        else
        {
            jsonObject.addProperty("type", option.getType());
        }

        jsonObject.addProperty("extra", option.getExtra());

        // - Convert a readonly boolean value that comes as a String attribute to a boolean property.
        // - Readonly can be 'readonly', 'true' or 'false'.
        jsonObject.addProperty("readonly", "readonly".equals(option.getReadonly()) ? true : Boolean.valueOf(option.getReadonly()));

        jsonObject.addProperty("width", option.getWidth());
        jsonObject.addProperty("height", option.getHeight());
        jsonObject.addProperty("size", option.getHeight());
        jsonObject.addProperty("max", option.getMax());

        // - Convert a selected boolean value that comes as a String attribute to a boolean property.
        // - Selected can be 'selected', 'true' or 'false'.
        jsonObject.addProperty("selected", "selected".equals(option.getSelected()) ? true : Boolean.valueOf(option.getSelected()));

        // - Convert a disabled boolean value that comes as a String attribute to a boolean property.
        // - Disabled can be 'disabled', 'true' or 'false'.
        jsonObject.addProperty("disabled", "disabled".equals(option.getDisabled()) ? true : Boolean.valueOf(option.getDisabled()));

        // - Convert a required boolean value that comes as a String attribute to a boolean property.
        // - Required can be 'required', 'true' or 'false'.
        jsonObject.addProperty("required", "required".equals(option.getRequired()) ? true : Boolean.valueOf(option.getRequired()));

        // - Convert a multiple boolean value that comes as a String attribute to a boolean property.
        // - Multiple can be 'multiple', 'true' or 'false'.
        jsonObject.addProperty("multiple", "multiple".equals(option.getMultiple()) ? true : Boolean.valueOf(option.getMultiple()));

        jsonObject.addProperty("accept", option.getAccept());
        jsonObject.addProperty("hidden", option.isHidden());
        jsonObject.addProperty("multi", option.isMulti());
        jsonObject.addProperty("dateformat", option.getDateformat());
        jsonObject.addProperty("altformat", option.getAltformat());
        jsonObject.addProperty("icon-trigger", option.isIconTrigger());
        jsonObject.addProperty("inline", option.isInline());
        jsonObject.addProperty("filename", option.getFilename());
        jsonObject.addProperty("applet", option.isApplet());
        jsonObject.addProperty("target", option.getTarget());
        jsonObject.addProperty("base", option.getBase());
        jsonObject.addProperty("filter", option.getFilter());
        jsonObject.addProperty("vroot", option.getVroot());
        jsonObject.addProperty("plugin", option.getPlugin());
        jsonObject.addProperty("end_point_sdf", option.getEndPointSdf());
        jsonObject.addProperty("end_point_uri", option.getEndPointUri());
        jsonObject.addProperty("strip-prefix", option.isStripPrefix());

        // Only options with both label and type null take this branch; nested elements in the
        // content are ignored here and only String pieces count.
        if(option.getLabel() == null && option.getType() == null)
        {
            // - Without label and type, the text content becomes the label.
            StringBuffer content = new StringBuffer();
            // Text pieces are joined in order with carriage returns dropped, so pieces "a\r\n" and
            // "b" give the label "a\nb".
            for(Object jaxbObj : option.getContent())
            {
                if(String.class == jaxbObj.getClass())
                {
                    String value = ((String) jaxbObj);
                    // - Remove '\r' characters.
                    content.append(value.replace("\r", ""));
                }
            }

            jsonObject.addProperty("label", content.toString());
            // The id is emitted as "value" in this branch but as "id" in the other one.
            jsonObject.addProperty("value", option.getId());
        }
        else
        {
            if(option.getId() != null)
            {
                jsonObject.addProperty("id", option.getId());
            }

            jsonObject.addProperty("label", option.getLabel());
            JsonArray options = new JsonArray();
            // Content mixes text with JAXBElement wrappers; anything that is not exactly a String
            // is cast to JAXBElement and unwrapped.
            for(Object jaxbObj : option.getContent())
            {
                if(String.class == jaxbObj.getClass())
                {
                    String value = ((String) jaxbObj).replace("\r", "");
                    // Whitespace-only text such as indentation between child elements is skipped;
                    // each other piece overwrites "value", so the last non-blank text wins,
                    // keeping its own surrounding whitespace since only the test trims.
                    if(!value.trim().isEmpty())
                    {
                        jsonObject.addProperty("value", value);
                    }
                }
                else
                {
                    Object obj = ((JAXBElement) jaxbObj).getValue();
                    if(obj instanceof Option)
                    {
                        options.add(new OptionSerializer().serialize((Option) obj, type, jsc));
                    }
                    if(obj instanceof OptionGroup)
                    {
                        options.add(new OptionGroupSerializer().serialize((OptionGroup) obj, type, jsc));
                    }
                    // An embed replaces the "type" chosen above; its id is checked against the
                    // known list names, then its variable against the resolution pattern, and
                    // anything else becomes a dynamic list.
                    if(obj instanceof Embed)
                    {
                        Embed embed = (Embed) obj;
                        if("list.of.queues".equals(embed.getId()))
                        {
                            jsonObject.remove("type");
                            jsonObject.addProperty("type", "list-of-queues");
                            // Each WithOption parameter becomes a top-level property named by its
                            // id, with "grid" renamed to "grid-manager"; a later parameter with
                            // the same id replaces an earlier one.
                            for(Object param : embed.getContent())
                            {
                                if(param instanceof JAXBElement)
                                {
                                    Object withOption = ((JAXBElement) param).getValue();
                                    if(withOption instanceof WithOption)
                                    {
                                        WithOption wOption = ((WithOption) withOption);
                                        if("grid".equals(wOption.getId()))
                                        {
                                            jsonObject.addProperty("grid-manager", wOption.getValue());
                                        }
                                        else
                                        {
                                            jsonObject.addProperty(wOption.getId(), wOption.getValue());
                                        }
                                    }
                                }
                            }
                        }
                        else if("list.of.clusters".equals(embed.getId()))
                        {
                            jsonObject.remove("type");
                            jsonObject.addProperty("type", "list-of-clusters");
                            for(Object param : embed.getContent())
                            {
                                if(param instanceof JAXBElement)
                                {
                                    Object withOption = ((JAXBElement) param).getValue();
                                    if(withOption instanceof WithOption)
                                    {
                                        WithOption wOption = ((WithOption) withOption);
                                        jsonObject.addProperty(wOption.getId(), wOption.getValue());
                                    }
                                }
                            }
                        }
                        else if("list.of.hosts".equals(embed.getId()))
                        {
                            jsonObject.remove("type");
                            jsonObject.addProperty("type", "list-of-hosts");
                            for(Object param : embed.getContent())
                            {
                                if(param instanceof JAXBElement)
                                {
                                    Object withOption = ((JAXBElement) param).getValue();
                                    if(withOption instanceof WithOption)
                                    {
                                        // Hosts rename both "grid" and "showStatus"; other ids are
                                        // copied under their own names.
                                        WithOption wOption = ((WithOption) withOption);
                                        if("grid".equals(wOption.getId()))
                                        {
                                            jsonObject.addProperty("grid-manager", wOption.getValue());
                                        }
                                        else if("showStatus".equals(wOption.getId()))
                                        {
                                            jsonObject.addProperty("show-status", wOption.getValue());
                                        }
                                        else
                                        {
                                            jsonObject.addProperty(wOption.getId(), wOption.getValue());
                                        }
                                    }
                                }
                            }
                        }
                        // - Check for list-of-resolutions
                        else if((embed.getVariable() != null) && (embed.getVariable().startsWith("INTERACTIVE_PROFILE_")) && (embed.getVariable().endsWith("_GEOMETRY")))
                        {
                            // - Replace the initial type
                            jsonObject.remove("type");
                            // This test runs before the desktop-manager id test, so an embed whose
                            // variable looks like INTERACTIVE_PROFILE_X_GEOMETRY becomes a list of
                            // resolutions whatever its id, and its parameters are not copied.
                            jsonObject.addProperty("type", "list-of-resolutions");
                        }
                        else if("list.of.desktop.managers".equals(embed.getId()))
                        {
                            jsonObject.remove("type");
                            jsonObject.addProperty("type", "list-of-desktop-managers");
                            for(Object param : embed.getContent())
                            {
                                if(param instanceof JAXBElement)
                                {
                                    Object withOption = ((JAXBElement) param).getValue();
                                    if(withOption instanceof WithOption)
                                    {
                                        WithOption wOption = ((WithOption) withOption);
                                        jsonObject.addProperty(wOption.getId(), wOption.getValue());
                                    }
                                }
                            }
                        }
                        // - Or handle any other custom embed element.
                        else
                        {
                            jsonObject.remove("type");
                            jsonObject.addProperty("type", "dynamic-list");

                            // "embedded-service" takes the first non-empty value of id, uri and
                            // variable; if all three are null or empty it is left out.
                            if(embed.getId() != null && !embed.getId().isEmpty())
                            {
                                jsonObject.addProperty("embedded-service", embed.getId());
                            }
                            else if(embed.getUri() != null && !embed.getUri().isEmpty())
                            {
                                jsonObject.addProperty("embedded-service", embed.getUri());
                            }
                            else if(embed.getVariable() != null && !embed.getVariable().isEmpty())
                            {
                                jsonObject.addProperty("embedded-service", embed.getVariable());
                            }

                            // Unlike the fixed lists, parameters here stay as an array of
                            // serialized WithOption objects, added only when there is at least
                            // one.
                            JsonArray params = new JsonArray();
                            for(Object param : embed.getContent())
                            {
                                if(param instanceof JAXBElement)
                                {
                                    Object withOption = ((JAXBElement) param).getValue();
                                    if(withOption instanceof WithOption)
                                    {
                                        params.add( new WithOptionSerializer().serialize((WithOption) withOption, type, jsc));
                                    }
                                }
                            }
                            if(params.size() != 0)
                            {
                                jsonObject.add("params", params);
                            }
                        }
                    }
                    if(obj instanceof FileFilter)
                    {
                        // Filters attach to this option itself, not to "options"; the array is
                        // created on the first filter and later ones append in content order.
                        if(!jsonObject.has("filters")) { jsonObject.add("filters", new JsonArray()); }
                        jsonObject.getAsJsonArray("filters").add(new FileFilterSerializer().serialize((FileFilter) obj, type, jsc));
                    }
                    if(obj instanceof ApplyAcl)
                    {
                        options.add(new ApplyAclSerializer().serialize((ApplyAcl) obj, type, jsc));
                    }
                }

            }
            // An empty "options" array is left out, so options without children carry no such key.
            if(options.size() != 0)
            {
                jsonObject.add("options", options);
            }
        }

        // - Handle special cases - to remove class="ef-srv-opt-..." from resulting class
        String clazz = option.getClazz();
        // Cleanup runs only when EfUtils.isVoid rejects the class; otherwise the attribute is
        // emitted unchanged.
        if(!EfUtils.isVoid(clazz))
        {
            // This longer marker goes first; removing "ef-srv-opt-list" before it would leave a
            // stray "-of-host-with-status".
            clazz = clazz.replaceAll("ef-srv-opt-list-of-host-with-status", "");
            // Markers for both the emitted and the original type are removed, since the list
            // mapping or an embed can make them differ. For class "ef-srv-opt-list wide" with type
            // "list", the emitted type is "static-list", so this replace finds nothing, the next
            // one removes "ef-srv-opt-list", and trimming leaves "wide". replaceAll reads the type
            // strings as regular expressions.
            if(!jsonObject.get("type").isJsonNull()) { clazz = clazz.replaceAll("ef-srv-opt-" + jsonObject.get("type").getAsString(), ""); }
            clazz = clazz.replaceAll("ef-srv-opt-" + option.getType(), "");
            // Drops tokens such as "interactive-abc-geometry", where the middle is one run of
            // letters and digits.
            clazz = clazz.replaceAll("interactive-[A-Za-z0-9]+-geometry", "");
            clazz = clazz.trim();
        }

        jsonObject.addProperty("class", clazz);

        return jsonObject;
    }
}
