/*
 * A complete service in the temporary directory type, which PublishedEFService uses as a staging
 * area for its XML before moving it into place.
 */
package com.ef.efservice;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;

public class TmpEFService extends AbstractCompleteEFService {
	
	public TmpEFService(String id, FrontEndPlugin plugin, ScriptletEnvironment raldanor) {
		super(id, plugin, raldanor, ServiceDirType.TMP);
	}
	
	void createFolders() throws EFErrorException {
		File serviceDir = new File(getRootFolder());
		// Nothing is done when the root already exists, so the five subfolders are created only
		// together with a fresh root; a failed root creation logs and throws instead.
		if (!serviceDir.exists()) {
			if(!serviceDir.mkdirs()) {
				String msg = String.format("Unable to create tmp folder (%s) for service with id (%s).", 
						getRootFolder(), getId());
				getLog().error(msg);
				throw new EFErrorException("Service Manager Error",	msg);
			} else {
				// Create subfolders
				new File(getScriptFolder()).mkdir();
				new File(getConfFolder()).mkdir();
				new File(getXmlFolder()).mkdir();
				new File(getJsFolder()).mkdir();
				new File(getCssFolder()).mkdir();
			}
		}
	}
}
