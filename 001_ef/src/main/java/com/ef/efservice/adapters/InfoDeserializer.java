/*
 * Builds an Info from JSON by copying id, extra and class, then parsing the value string as
 * markup. Its top-level text and element nodes become the Info's content list, in document order.
 */
package com.ef.efservice.adapters;

import com.ef.XMLUtils;
import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.classes.Info;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Type;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InfoDeserializer implements JsonDeserializer<Info> {
	@Override
	public Info deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		JsonObject jsonObject = json.getAsJsonObject();
		Info info = new Info();
		if (EFServiceUtils.isValidElement(jsonObject.get("id"))) {
			info.setId(jsonObject.get("id").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("extra"))) {
			info.setExtra(jsonObject.get("extra").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("class"))) {
			info.setClazz(jsonObject.get("class").getAsString());
		}
		if (EFServiceUtils.isValidElement(jsonObject.get("value"))) {
			String value = jsonObject.get("value").getAsString();
			// The value is wrapped in one root element that declares the ef prefix, so a fragment
			// with several top-level nodes or ef-prefixed tags parses as a single document. For
			// example, "Hi <b>x</b>" yields the text "Hi " followed by the b element.
			String html = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">" + value + "</root>";
			try {
				Document doc = XMLUtils.parseAsDocument(html);
				NodeList childNodes = doc.getDocumentElement().getChildNodes();
				for (int i = 0; i < childNodes.getLength(); i++) {
					Node node = childNodes.item(i);
					// Only element and plain text children are kept; comments, processing
					// instructions and CDATA sections are dropped.
					if (node instanceof Element) {
						info.getContent().add((Element) node);
					} else if (node.getNodeType() == Node.TEXT_NODE) {
						info.getContent().add(node.getNodeValue());
					}
				}
			} catch (SAXException | IOException e) {
				// unparsable markup leaves the content empty
			}
		}
		return info;
	}
}
