/*
 * Holds the service property map for deserializers that need it, so subclasses can hand the same
 * map on to the child deserializers they create.
 */
package com.ef.efservice.adapters;

import com.ef.efservice.AbstractEFService;

import java.util.Map;

abstract class ContextualDeserializer {
	private final Map<AbstractEFService.ServiceProperty, String> context;

	protected ContextualDeserializer(final Map<AbstractEFService.ServiceProperty, String> serviceProperties) {
		this.context = serviceProperties;
	}

	protected Map<AbstractEFService.ServiceProperty, String> getContext() {
		return this.context;
	}
}
