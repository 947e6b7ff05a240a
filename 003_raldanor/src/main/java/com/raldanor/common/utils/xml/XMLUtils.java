package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.timing.Traced;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XMLUtils {
  static final String HTML  = "html";
  static final String XHTML = "xhtml";
  static final String XML   = "xml";
  static final String TEXT  = "text";

  public static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";
  public static final String EF_NS_ATTRIBUTE = "xmlns:ef=\"" + EF_NS + "\"";

  /** The XML transformer factory to create Transformers with. */
  private static TransformerFactory factory;

  private static TransformerFactory transformerFactory() {
    if (factory == null) {
      factory = TransformerFactory.newInstance();
    }
    return factory;
  }

  private XMLUtils() {
  }

  /**
   * Clones a node.
   * 
   * @param toClone
   *          the node to clone
   * @param result
   *          the result document
   * @return the cloned node or {@code toClone} if one of the parameters is
   *         {@code null}
   */
  public static Node cloneNode(Node toClone, Document result) {
    Node returnValue = toClone;
    if ((toClone != null) && (result != null)) {
      returnValue = result.importNode(toClone, true);
    }
    return returnValue;
  }

  public static String findMediaType(String method) {
    String mediaType = "text/html";
    if (Utils.isVoid(method) || method.equalsIgnoreCase(HTML)) {
      mediaType = "text/html";
    }
    else if (method.equalsIgnoreCase(XHTML)) {
      mediaType = "application/xhtml+xml";
    }
    else if (method.equalsIgnoreCase(XML)) {
      mediaType = "text/xml";
    }
    else if (method.equalsIgnoreCase(TEXT)) {
      mediaType = "text/plain";
    }
    return mediaType;
  }

  /**
   * Replace the system identifier with the supplied URI.
   * 
   * @see {@link #resolveSystemId(String)}
   * @param source
   *          the xml source.
   * @return the source with a system id.
   */
  public static InputSource resolveSystemId(InputSource source) {
    String systemId = resolveSystemId(source.getSystemId());
    if (systemId != null) {
      source.setSystemId(systemId);
    }
    return source;
  }

  /**
   * Resolve a system id. This implementation handle correctly internal
   * references to valid files.
   * 
   * @param systemId
   *          the system identifier to resolve.
   * @return the system identifier resolved. {@code null} if systemId is
   *         {@code null}.
   */
  static public String resolveSystemId(String systemId) {
    String resolvedSystemId = null;

    if (systemId != null) {
      systemId = systemId.replace('\\', '/');
      if (!(systemId.contains("://") || systemId.startsWith("file:"))) {
        resolvedSystemId = "file:" + systemId;
      }
      else {
        resolvedSystemId = systemId;
      }
    }

    return resolvedSystemId;
  }

  /**
   * Utility method for nice printing of a document. The method provided is "xml"
   * and the processing that is also made is for identing the document.
   * 
   * @param document
   *          the document to print.
   * @param outputFile
   *          the file where to print the document.
   * @exception TransformerException
   *              if an unrecoverable error occurs during the course of the
   *              transformation.
   * @exception IOException
   *              if any I/O error occurs.
   */
  static public void serializeDocument(Document document, File outputFile) throws TransformerException, IOException {
    Transformer t = transformerFactory().newTransformer();
    t.setOutputProperty(OutputKeys.METHOD, "xml");
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

    Source input = new DOMSource(document);
    Result output = new StreamResult(outputFile);
    t.transform(input, output);
  }

  static public String nodeListToString(NodeList source) throws TransformerException, IOException {
    String xml = "";
    if (source != null) {
      Transformer t = transformerFactory().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      try (StringWriter writer = new StringWriter()) {
        int l = source.getLength();
        for (int i = 0; i < l; i++) {
          t.transform(new DOMSource(source.item(i)), new StreamResult(writer));
        }
        xml = writer.toString();
      }
    }
    return xml;
  }

  /**
   * Convert the given node in a string of it serialized XML representation.
   * 
   * @param source the node to convert.
   * @return the XML representation of the given node.
   */
  @Traced
  static public String nodeToString(Node source) throws TransformerException, IOException {
    String xml = "";
    if (source != null) {
      Transformer t = transformerFactory().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      try (StringWriter writer = new StringWriter()) {
        t.transform(new DOMSource(source), new StreamResult(writer));
        xml = writer.toString();
      }
    }
    return xml;
  }

  static public String documentToString(Document source) throws TransformerException, IOException {
    String xml = "";
    if (source != null) {
      Transformer t = transformerFactory().newTransformer();
      try (StringWriter writer = new StringWriter()) {
        t.transform(new DOMSource(source), new StreamResult(writer));
        xml = writer.toString();
      }
    }
    return xml;
  }

  public static String asText(NodeList l) {
    return asText(l, "");
  }
  /**
   * Utility method for converting a {@link NodeList} as text. The non-empty
   * text content of each node in the given list is joined with the separator.
   * 
   * @param l
   *          the node list to process.
   * @param separator
   *          the separator placed between the text contents.
   * @return the joined text content of the nodes in the given list.
   */
  public static String asText(NodeList l, String separator) {
    StringBuilder value = new StringBuilder();

    if (l != null) {
      String startValue = "";
      int size = l.getLength();
      for (int i = 0; i < size; i++) {
        Node n = l.item(i);
        String text = n.getTextContent();
        if (!Utils.isVoid(text)) {
          value.append(startValue).append(text);
          startValue = separator;
        }
      }
    }

    return value.toString();
  }
  
  /**
   * Checks if a list of {@link Node} contains only text nodes.
   * 
   * @param fragment
   *          the document fragment to check.
   * @return true if {@code fragment} contains only text nodes.
   */
  static public boolean isAllText(NodeList fragment) {
    boolean check = true;
    if (fragment == null) {
      check = false;
    }
    else {
      int l = fragment.getLength();
      for (int i = 0; (check && (i < l)); i++) {
        Node n = fragment.item(i);
        int type = n.getNodeType();
        if ((type != Node.CDATA_SECTION_NODE) && (type != Node.TEXT_NODE)) {
          check = false;
        }
      }
    }

    return check;
  }

  public static String findMethod(String mediaType) {
    String method = HTML;

    if (Utils.isVoid(mediaType) || "text/html".equalsIgnoreCase(mediaType)) {
      method = HTML;
    }
    else if (mediaType.equalsIgnoreCase("application/xhtml+xml")) {
      method = XHTML;
    }
    else if (mediaType.equalsIgnoreCase("text/xml")) {
      method = XML;
    }
    else if (mediaType.equalsIgnoreCase("text/plain")) {
      method = TEXT;
    }
    return method;
  }

  /**
   * Gets the attribute value as an integer. If parsing fails a
   * {@link NumberFormatException} is logged and the default value returned.
   * 
   * @param e
   *          the element with the attribute, may not be {@code null}.
   * @param attr
   *          the attribute name, may not be {@code null}.
   * @param def
   *          the default value to be used if the attribute doesn't exists or is
   *          invalid.
   * @param log
   *          the logger, may be {@code null}.
   * @return the attribute value as an integer or the default value if the
   *         attribute doesn't exists or is invalid.
   */
  static public int getAttributeAsInt(Element e, String attr, int def, Log log) {
    if (e == null) {
      throw new IllegalArgumentException("Null element");
    }

    if (Utils.isVoid(attr)) {
      throw new IllegalArgumentException("Null or empty attribute name");
    }

    int ret = def;

    final String value = e.getAttribute(attr);
    if (!Utils.isVoid(value)) {
      try {
        ret = Integer.parseInt(value);
      }
      catch (final NumberFormatException ex) {
        if (log != null) {
          log.warn("Element (" + e.getTagName() + ") has an invalid attribute (" + attr + "), using default value (" + def + ").", ex);
        }
      }
    }
    else if (log != null) {
      if (log.isDebugEnabled()) {
        log.debug("Element (" + e.getTagName() + ") has no attribute (" + attr + "), using default value (" + def + ").");
      }
    }

    return ret;
  }

  /**
   * Gets the attribute value as a boolean.
   * 
   * @param e
   *          the element with the attribute, may not be {@code null}.
   * @param attr
   *          the attribute name, may not be {@code null}.
   * @param def
   *          the default value to be used if the attribute doesn't exists.
   * @param log
   *          the logger, may be {@code null}.
   * @return the attribute value as a boolean or the default value if the
   *         attribute doesn't exists.
   */
  static public boolean getAttributeAsBoolean(Element e, String attr, boolean def, Log log) {
    if (e == null) {
      throw new IllegalArgumentException("Null element");
    }

    if (Utils.isVoid(attr)) {
      throw new IllegalArgumentException("Null or empty attribute name");
    }

    boolean ret = def;

    final String value = e.getAttribute(attr);
    if (!Utils.isVoid(value)) {
      ret = Utils.isTrue(value);
    }
    else if (log != null) {
      if (log.isDebugEnabled()) {
        log.debug("Element (" + e.getTagName() + ") has no attribute (" + attr + "), using default value (" + def + ").");
      }
    }

    return ret;
  }

  /**
   * A child element of {@code e} with a tag name equal to {@code tagName}.
   * 
   * @param e
   *          the parent element.
   * @param tagName
   *          the tag name.
   * @return the first child element of {@code e} with a tag name equal to
   *         {@code tagName}.
   */
  static public Element getFirstChildElementByTagName(Element e, String tagName) {
    NodeList elementList = e.getElementsByTagName(tagName);
    Element result = null;
    if (elementList.getLength() > 0) {
      result = (Element) elementList.item(0);
    }
    return result;
  }

  /**
   * A child element of {@code n} or n itself, if it is an element with a tag
   * name equal to {@code tagName}.
   * 
   * @param n
   *          the parent node.
   * @param tagName
   *          the tag name.
   * @return the first element of {@code n} or n itself, if it is an element,
   *         with a tag name equal to {@code tagName}.
   */
  static public Element getFirstElementByTagName(Node n, String tagName) {
    Element result = null;
    if (n.getNodeType() == Node.ELEMENT_NODE) {
      if (((Element) n).getTagName().equals(tagName)) {
        result = (Element) n;
      }
      else {
        result = getFirstChildElementByTagName((Element) n, tagName);
      }
    }
    else if (n.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
      final NodeList childNodes = n.getChildNodes();
      final int l = childNodes.getLength();
      for (int i = 0; i < l; i++) {
        result = getFirstElementByTagName(childNodes.item(i), tagName);
        if (result != null) {
          break;
        }
      }
    }

    return result;
  }

  /**
   * Replaces the node toBeReplaced with the children of result.
   * 
   * @param toBeReplaced
   *          the node to replace
   * @param result
   *          the new node
   */
  public static void replaceNodeWithResultChildren(Node toBeReplaced, Node result) {
    Node parent = toBeReplaced.getParentNode();
    Document document = toBeReplaced.getOwnerDocument();

    if (result != null) {
      final Node optionalOutputNode = findOutputNode(result);
      final NodeList childNodes = (optionalOutputNode != null) ? optionalOutputNode.getChildNodes() : result.getChildNodes();

      int l = childNodes.getLength();
      for (int i = 0; i < l; i++) {
        parent.insertBefore(XMLUtils.cloneNode(childNodes.item(i), document), toBeReplaced);
      }
    }

    parent.removeChild(toBeReplaced);
  }

  /**
   * Replaces the node toBeReplaced with the newNode.
   * 
   * @param toBeReplaced
   *          the node to replace
   * @param newNode
   *          the new node
   */
  public static void replaceNodeWithNode(Node toBeReplaced, Node newNode) {
    Node parent = toBeReplaced.getParentNode();
    Document document = toBeReplaced.getOwnerDocument();

    if (newNode != null) {
      parent.insertBefore(XMLUtils.cloneNode(newNode, document), toBeReplaced);
    }

    parent.removeChild(toBeReplaced);
  }

  /**
   * Removes the node n.
   * 
   * @param n
   *          the node to remove
   * @return the removed node
   */
  public static Node removeNode(Node n) {
    return n.getParentNode().removeChild(n);
  }

  private static Node findOutputNode(Node result) {
    final NodeList childNodes = result.getChildNodes();

    final int l = childNodes.getLength();
    for (int i = 0; i < l; i++) {
      final Node n = childNodes.item(i);
      if ("ef:output".equals(n.getNodeName())) {
        return n;
      }
    }

    return null;
  }

  /**
   * Creates a comment node inside an ef:output root of a new document.
   * 
   * @param comment
   *          the comment text
   * @return the created comment node
   */
  public static Comment createCommentNode(String comment) {
    Document d = Utils.locate(DocParser.class).newDocument();
    // Comment node
    Comment c = d.createComment(comment);
    // EF root
    Element efRoot = d.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:output");
    d.appendChild(efRoot);
    efRoot.appendChild(c);
    return c;
  }

  /**
   * Finds an ef:error element in the node n and returns a concatenation of the
   * ef:title and ef:message contents.
   * 
   * @param n
   *          the node to search
   * @return a concatenation of the ef:title and ef:message contents
   */
  public static String getEfErrorMessage(Node n) {
    final StringBuilder sb = new StringBuilder();

    Element efError = getFirstElementByTagName(n, "ef:error");
    if (efError != null) {
      Element efTitle = getFirstChildElementByTagName(efError, "ef:title");
      if (efTitle != null) {
        sb.append(String.format("%s ", efTitle.getTextContent()));
      }

      Element efMessage = getFirstChildElementByTagName(efError, "ef:message");
      if (efMessage != null) {
        sb.append(efMessage.getTextContent());
      }
    }

    return sb.toString().trim();
  }

  /**
   * Creates a new XML document.
   * @return a new XML document
   */
  public static Document createDocument() {
    return Utils.locate(DocParser.class).newDocument();
  }
}
