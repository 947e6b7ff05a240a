/*
 * Holds the values of one upload as a mutable object. Each setter stores its argument and returns
 * the same instance, so calls chain, as in new UploadRequest().setFilename(name).setContent(in).
 * Each getter returns the last value set, or null before any set.
 */
package com.raldanor.rest.system;

import java.io.InputStream;

/**
 * One file to upload: its name, its content, the spooler and the path within it.
 */
public class UploadRequest {

  private String filename;

  private InputStream content;

  private String spoolerUri;

  private String path;

  public String getFilename() {
    return this.filename;
  }

  public UploadRequest setFilename(final String filename) {
    this.filename = filename;
    return this;
  }

  public InputStream getContent() {
    return this.content;
  }

  /**
   * The stream is only stored; this class never reads or closes it.
   */
  public UploadRequest setContent(final InputStream content) {
    this.content = content;
    return this;
  }

  public String getSpoolerUri() {
    return this.spoolerUri;
  }

  public UploadRequest setSpoolerUri(final String spoolerUri) {
    this.spoolerUri = spoolerUri;
    return this;
  }

  public String getPath() {
    return this.path;
  }

  public UploadRequest setPath(final String path) {
    this.path = path;
    return this;
  }
}
