/*
 * Builds a Gson JSON object for an Info with a fixed "type" of "info", its id, extra and class,
 * and one "value" string that joins the Info's mixed content in order: text pieces with line
 * breaks and tabs stripped, elements as XML markup.
 */
package com.ef.efservice.adapters;

import com.ef.XMLUtils;
import com.ef.efservice.classes.Info;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

public class InfoSerializer implements JsonSerializer<Info> {
	@Override
	public JsonElement serialize(final Info info, final Type type, final JsonSerializationContext jsc) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("type", "info");
		jsonObject.addProperty("id", info.getId());
		jsonObject.addProperty("extra", info.getExtra());
		jsonObject.addProperty("class", info.getClazz());
		String value = "";
		for (Object jaxbObj : info.getContent()) {
			String tmpValue;
			if (String.class == jaxbObj.getClass()) {
				tmpValue = (String) jaxbObj;
				// Whitespace is dropped, not turned into spaces, so "a\n\tb" becomes "ab".
				tmpValue = tmpValue.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
				value += tmpValue;
			} else {
				try {
					// Removes the ef namespace declaration and empty default-namespace attributes
					// from the rendered element, so only bare markup lands in "value".
					value += XMLUtils.nodeToString((Element) jaxbObj).replace(" xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"", "").replace(" xmlns=\"\"", "");
				} catch (TransformerException | IOException e) {
					// elements that cannot be serialized are skipped
				}
			}
		}
		jsonObject.addProperty("value", value);
		return jsonObject;
	}
}
