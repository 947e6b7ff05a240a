package com.raldanor.common.license;

import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The file {@code license.hostlist} of the licence folder: more names and
 * addresses of this server, one a line ({@code #} starts a comment), matched
 * against the hosts of the licences. Read again when it changes.
 */
public class HostlistFile {
  
  private final File file;
  private long lastModified = -1;
  private List<String> hosts = new ArrayList<String>();
  
  public HostlistFile(String path) {
    this.file = new File(path);
  }
  
  public synchronized List<String> getHosts() {
    if (file.lastModified() != lastModified) {
      List<String> read = new ArrayList<String>();
      try {
        for (String line : file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
          String host = line.replaceFirst("#.*", "").trim();
          if (!host.isEmpty()) {
            read.add(host);
          }
        }
      } catch (IOException e) {
        LogFactory.getLog(getClass()).warn("Cannot read the host list (" + file + ")", e);
      }
      hosts = read;
      lastModified = file.lastModified();
    }
    return hosts;
  }
}
