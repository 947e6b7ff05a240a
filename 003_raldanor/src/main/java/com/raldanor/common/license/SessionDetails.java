package com.raldanor.common.license;

public interface SessionDetails {

    String getId();

    String getUsername();
}
