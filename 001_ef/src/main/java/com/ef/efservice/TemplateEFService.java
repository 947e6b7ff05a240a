/*
 * Binds the shared complete-service behaviour to the templates directory and adds nothing else.
 */
package com.ef.efservice;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

public class TemplateEFService extends AbstractCompleteEFService {
	public TemplateEFService(String id, FrontEndPlugin plugin, ScriptletEnvironment raldanor) {
		super(id, plugin, raldanor, ServiceDirType.TEMPLATES);
	}
}
