package com.raldanor.common.utils.log;

/**
 * The RaldaNor logger: the commons-logging interface under the server's own name.
 */
public interface Log extends org.apache.commons.logging.Log {
}
