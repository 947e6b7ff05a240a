package com.raldanor.common.strategy.scriptlet;

/**
 * The configuration facility handed to scriptlets.
 */
public class Configuration {
}
