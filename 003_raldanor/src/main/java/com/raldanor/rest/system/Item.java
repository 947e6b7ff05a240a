package com.raldanor.rest.system;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Item {

  @JsonProperty("name")
  private String name;

  @JsonProperty("type")
  private String type;

  @JsonProperty("size")
  private long size;

  @JsonProperty("modified")
  private long modified;

  @JsonProperty("path")
  private String path;

  @JsonProperty("spooler")
  private String spooler;

  @JsonProperty("vroot")
  private String vroot;

  /**
   * Converts the XML file listing of a spooler into Java object list.
   *
   * @param spoolerUri the URI of the spooler listed
   * @param items the {@code fm:items} element ({@code @vroot}, {@code @path}), holding one {@code fm:item}
   *     ({@code @name}, {@code @type}, {@code @size}, {@code @modified}) per file or folder
   * @return a list of {@link Item} instances representing the parsed files and folders
   */
  public static List<Item> asList(final String spoolerUri, final Element items) {
    final List<Item> list = new ArrayList<>();
    if (items == null) {
      return list;
    }
    final NodeList itemNodeList = items.getElementsByTagName("fm:item");
    for (int i = 0; i < itemNodeList.getLength(); i++) {
      final Element itemElement = (Element) itemNodeList.item(i);
      final Item item = new Item();
      item.name = itemElement.getAttribute("name");
      item.type = itemElement.getAttribute("type");
      item.size = NumberUtils.toLong(itemElement.getAttribute("size"));
      item.modified = NumberUtils.toLong(itemElement.getAttribute("modified"));
      item.path = items.getAttribute("path");
      item.spooler = spoolerUri;
      item.vroot = items.getAttribute("vroot");
      list.add(item);
    }
    return list;
  }

  /**
   * Get the name of the file or folder.
   *
   * @return the name of the file or folder
   */
  public String getName() {
    return this.name;
  }

  /**
   * Get the type of the item.
   *
   * @return {@code file} or {@code folder}
   */
  public String getType() {
    return this.type;
  }

  /**
   * Get the size of the file.
   *
   * @return the size of the file in bytes
   */
  public long getSize() {
    return this.size;
  }

  /**
   * Get the last modification time of the item.
   *
   * @return the modification time, in milliseconds since the epoch
   */
  public long getModified() {
    return this.modified;
  }

  /**
   * Get the path of the folder holding the item.
   *
   * @return the path within the spooler
   */
  public String getPath() {
    return this.path;
  }

  /**
   * Get the spooler holding the item.
   *
   * @return the URI of the spooler
   */
  public String getSpooler() {
    return this.spooler;
  }

  /**
   * Get the virtual root of the file manager the item is reached through.
   *
   * @return the ID of the virtual root
   */
  public String getVroot() {
    return this.vroot;
  }
}
