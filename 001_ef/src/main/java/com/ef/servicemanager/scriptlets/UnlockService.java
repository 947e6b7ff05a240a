package com.ef.servicemanager.scriptlets;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.efservice.CatalogEFService;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

/**
 * <p>
 * Removes the lock created on the selected Service by the given editor.
 * </p>
 */
public class UnlockService extends AbstractServiceManagerScriptlet {

  /**
   * Instantiate the UnlockService scriptlet.
   *
   * @param raldanor the EF Scriplet Environment.
   * @throws EFErrorException when an instantiation error occurs.
   */
  public UnlockService(ScriptletEnvironment raldanor) throws EFErrorException {
    super(raldanor);
  }

  @Override
  public final Element run() throws EFErrorException {
    Element result;

    String serviceId = getRequiredProperty("serviceId");
    String editorId = getProperty("editorId");

    CatalogEFService serviceCatalog = new CatalogEFService(serviceId, getPlugin(), raldanor());

    try {
      if (serviceCatalog.unlock(editorId)) {
        result = new EFSuccess(String.format("Service (%s) unlocked correctly.", serviceId)).toElement();
      } else {
        result = new EFSuccess(String.format("Service (%s) cannot be unlocked. It is locked by another editor.", serviceId)).toElement();
      }
    } catch (EFErrorException e) {
      getLog().error(String.format("Service (%s): Unable to unlock. Details: %s", serviceId, e.getMessage()));
      result = new EFError("Service Manager Error", String.format("Unable to unlock Service with id (%s)", serviceId)).toElement();
    }

    return result;
  }
}
