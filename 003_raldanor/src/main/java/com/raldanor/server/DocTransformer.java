/*
 * Writes DOM content to a JAXP Result with transformers built by one shared factory. transform
 * reads the SDF path from a request attribute and looks for an xml-stylesheet processing
 * instruction among the document's top-level nodes. With an href it compiles that XSL relative to
 * the SDF, sets the content type from the XSL output method and passes request parameters, then
 * configured ones. Without one it copies the document unchanged. multiTransform copies a prepared
 * source with caller-given output properties.
 */
package com.raldanor.server;

import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Writes a document to the response: an SDF page through the XSL its
 * {@code <?xml-stylesheet?>} names (as XML when it names none), a REST result as it is.
 */
public class DocTransformer {

    /**
     * Captures the text between the quotes after href=. For the data type="text/xsl"
     * href="page.xsl" the group is page.xsl.
     */
    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']([^\"']+)[\"']");

    private final TransformerFactory factory = TransformerFactory.newInstance();

    /**
     * Renders the SDF document; XSL parameters are {@code transformer.xsl.parameters} and the request's parameters.
     */
    public void transform(Node node, Map<String, Object> params, Result result) throws Exception {
        // A node that is not a Document is rendered through its whole owner document, not just its
        // own subtree.
        Document document = node instanceof Document ? (Document) node : node.getOwnerDocument();
        HttpServletRequest request = (HttpServletRequest) params.get("transformer.request");
        HttpServletResponse response = (HttpServletResponse) params.get("transformer.response");
        String sdf = (String) request.getAttribute("ef.current.dom.path");
        String stylesheet = stylesheet(document);
        Transformer t;
        if (stylesheet == null) {
            t = factory.newTransformer();
            response.setContentType("text/xml");
        } else {
            // A relative href resolves against the SDF's folder, so /srv/app/page.xml with
            // style/page.xsl gives /srv/app/style/page.xsl.
            File xsl = new File(new File(sdf).getParentFile(), stylesheet);
            t = factory.newTransformer(new StreamSource(xsl));
            response.setContentType(XMLUtils.findMediaType(t.getOutputProperty(OutputKeys.METHOD)));
            for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
                // Only the first value of a multi-valued request parameter reaches the XSL.
                t.setParameter(p.getKey(), p.getValue()[0]);
            }
            Properties xslParameters = (Properties) params.get("transformer.xsl.parameters");
            // These are set after the request parameters, so a configured name replaces a request
            // value of the same name.
            for (String name : xslParameters.stringPropertyNames()) {
                t.setParameter(name, xslParameters.getProperty(name));
            }
        }
        // The source gets the SDF file's URI as its system ID, which gives the document a base
        // location during the transform.
        t.transform(new DOMSource(document, new File(sdf).toURI().toString()), result);
    }

    /**
     * Writes {@code transformer.doc.in} with the output properties {@code transformer.preferred.out.props}.
     */
    public void multiTransform(Node node, Map<String, Object> params, Result result) throws Exception {
        Transformer t = factory.newTransformer();
        // The supplied properties replace the new identity transformer's output defaults.
        t.setOutputProperties((Properties) params.get("transformer.preferred.out.props"));
        t.transform((DOMSource) params.get("transformer.doc.in"), result);
    }

    /**
     * Scans only the document's top-level children. An xml-stylesheet instruction without a
     * matching href is skipped and the scan continues. Returns null when nothing matches.
     */
    private static String stylesheet(Document document) {
        for (Node n = document.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof ProcessingInstruction && "xml-stylesheet".equals(n.getNodeName())) {
                Matcher m = HREF.matcher(((ProcessingInstruction) n).getData());
                if (m.find()) {
                    return m.group(1);
                }
            }
        }
        return null;
    }
}
