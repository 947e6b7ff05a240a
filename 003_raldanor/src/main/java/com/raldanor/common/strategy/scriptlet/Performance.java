package com.raldanor.common.strategy.scriptlet;

/**
 * The performance facility handed to scriptlets; the server registers one at start.
 */
public class Performance {
}
