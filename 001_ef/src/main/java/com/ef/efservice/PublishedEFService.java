/*
 * Manages the published form of a service, whose XML sits at the root folder plus the id and
 * ".xml". Before saving, callers can choose the target folder and wrap the service element in
 * allow and deny ACL elements built from a user-group list, both recorded as metadata. Saving
 * renames the service element, writes the document into a temporary service folder, atomically
 * moves it over the published file and touches it. The temporary folders are removed on every exit
 * path of save. Unpublishing deletes only the XML file.
 */
package com.ef.efservice;

import com.ef.EfUtils;
import com.ef.servicemanager.Configuration;
import com.ef.servicemanager.Utils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;

public class PublishedEFService extends AbstractEFService {
	
	/**
	 * A target folder with this name keeps the published root unchanged.
	 */
	private static String DEFAULT_PUBLISHED_FOLDER = "published";
	
	public enum AccessType {
		ALLOW,
		DENY
	}
	
	public PublishedEFService(String id, FrontEndPlugin plugin, ScriptletEnvironment raldanor) {
		super(id, plugin, raldanor, ServiceDirType.PUBLISHED);
	}
	
	@Override
	public String getXmlPath() throws EFErrorException {
		return getRootFolder() + File.separator + getId() + ".xml";
	}
	
	public void setUserGroupMetadata(String userGroupList) throws EFErrorException {
		Set<String> allowedUserGroups = new HashSet<String>();
		Set<String> deniedUserGroups = new HashSet<String>();
		String allowStr = AccessType.ALLOW.toString().toLowerCase(Locale.getDefault());
		String denyStr = AccessType.DENY.toString().toLowerCase(Locale.getDefault());
		
		// Each item is "group", "group:allow" or "group:deny" in lower case; for example,
		// "ops:allow,guest:deny,dev" yields allowed {ops, dev} and denied {guest}.
		for (String group : userGroupList.split(",")) {
			if (group.contains(":" + allowStr))
				allowedUserGroups.add(group.split(":")[0]);
			else if (group.contains(":" + denyStr))
				deniedUserGroups.add(group.split(":")[0]);
			else // if access type is not specified the allow rule is applied by default
				allowedUserGroups.add(group);
		}
		Element serviceElem = getServiceElem();

		// Deny is wrapped first and allow around it, so the result nests allow over deny over the
		// service element; this needs the service element to have a parent.
		if (deniedUserGroups.size() > 0) {
			String userGroupsAcl = createUserGroupsAcl(deniedUserGroups, denyStr);
			Element applyAclElem = createApplyAclElem(userGroupsAcl, denyStr);
			
			// Add apply-acl element to xml document
			serviceElem.getParentNode().replaceChild(applyAclElem, serviceElem);
			applyAclElem.appendChild(serviceElem);
		}

		if (allowedUserGroups.size() > 0) {
			String userGroupsAcl = createUserGroupsAcl(allowedUserGroups, allowStr);
			Element applyAclElem = createApplyAclElem(userGroupsAcl, allowStr);
			
			// Add apply-acl element to xml document
			serviceElem.getParentNode().replaceChild(applyAclElem, serviceElem);
			applyAclElem.appendChild(serviceElem);
		}
		
		// Add published service metadata
		setMetadata("SM_SERVICE_USER_GROUPS", userGroupList);
	}
	
	/**
	 * Resolves the target under the configured published root, rejecting any name that normalizes
	 * outside it, such as "../other". A void name or "published" keeps the root itself.
	 */
	public void setTargetFolderName(final String targetFolderName) throws EFErrorException {
		String publishedFolder = Configuration.getPublishedRootFolder(raldanor());
		if (!EfUtils.isVoid(targetFolderName) && !DEFAULT_PUBLISHED_FOLDER.equals(targetFolderName)) {
			Path basePath = Paths.get(publishedFolder).toAbsolutePath().normalize();
			// Both paths are made absolute and normalized so that ".." segments cannot pass the
			// startsWith check.
			Path targetPath = Paths.get(publishedFolder + File.separator + targetFolderName).toAbsolutePath().normalize();
			if (!targetPath.startsWith(basePath)) {
				String msg = String.format("Target folder (%s) is not inside the published folder (%s).",
						targetFolderName, publishedFolder);
				getLog().error(msg);
				throw new EFErrorException("Service Manager Error", msg);
			}
			publishedFolder += File.separator + targetFolderName;
		}
		setRootFolder(publishedFolder);
		
		// Add published service metadata
		String folderName = Utils.getEfFolderName(new File(publishedFolder), getLog());
		setMetadata("SM_SERVICE_PUBLISHED_FOLDER", folderName);
	}
	
	/**
	 * Builds a comma-separated rule list from each group, its access type and the lower-cased
	 * plugin name. With plugin "web" and allowed groups {admin}, it gives "allow-to[web:admin],
	 * admin-only". HashSet order decides the order of the rules.
	 */
	private String createUserGroupsAcl(Set<String> userGroups, 
			String access) throws EFErrorException {
		String aclString = "";
		String plugin = getPlugin().toString().toLowerCase(Locale.getDefault());
		
		
		if (userGroups.size() > 0) {
			String separator = "";
			
			// Create the acl string
			for(String group: userGroups) {
				aclString += separator + access + "-to[" + plugin + ":" + group + "]";
				separator = ", ";
				if ("admin".equals(group) && "allow".equals(access)) {
					aclString += separator + "admin-only";
				}
			}
		}

		return aclString;
	}
	
	/**
	 * Renames the element's id with a ".published" suffix before writing. Any write, move or touch
	 * failure deletes the temporary folders, logs the error and throws EFErrorException.
	 */
	public void save() throws EFErrorException {
		// Update id attribute
		Element serviceElem = getServiceElem();
		serviceElem.setAttribute("id", getId() + ".published");
		
		// Update hidden attribute
		serviceElem.setAttribute("hidden", getHidden());
		getLog().debug("'hidden' attribute value is '" + getHidden() + "'");
		
		// Create temporary service
		TmpEFService serviceTmp = new TmpEFService(getId(), getPlugin(), raldanor()); 
		
		// Save XML to the temporary folder
		serviceTmp.createFolders();
		try {
			writeDocToFile(serviceTmp.getXmlFile(), getXmlDoc());
		} catch (TransformerException e) {
			serviceTmp.deleteFolders();
			getLog().error("Service (" + getId() + "). Unable to save service.xml  " + e.getMessage());
			throw new EFErrorException("Service Manager Error", "Service (" + getId() + ")."
					+ " Unable to save service.xml.", "Details: " + e.getMessage());
		} catch (IOException e) {
			serviceTmp.deleteFolders();
			getLog().error("Service (" + getId() + "). Unable to copy service files: " + e.getMessage());
			throw new EFErrorException("Service Manager Error", "Service (" + getId() + ")."
					+ " Unable to copy service files.", "Details: " + e.getMessage());
		}
		
		// Move temporary xml file to the published folder
		try {
			Files.createDirectories(Paths.get(getRootFolder()));
			// ATOMIC_MOVE fails with an IOException when the temporary and published folders lie
			// on different file stores, which then takes the error path below.
			Files.move(Paths.get(serviceTmp.getXmlPath()), Paths.get(getXmlPath()), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			serviceTmp.deleteFolders();
			getLog().error("Unable to move (" + serviceTmp.getXmlPath() + ") file to (" + getXmlPath() +  ")."
					+ " Details: " + e);
			throw new EFErrorException("Service Manager Error", "Unable to write file (" + getXmlPath()
				+ ") for service Id (" + getId() + ").");
		}

		// Touch the published xml file
		try {
			if (getXmlFile().exists()) {
				// Updates the modification time so that watchers of the published file see a
				// change.
				FileUtils.touch(getXmlFile());
			}
		} catch (IOException e) {
			serviceTmp.deleteFolders();
			getLog().error("Unable to touch file (" + getXmlPath() +  "). Details: " + e);
			throw new EFErrorException("Service Manager Error", "Unable to write file (" + getXmlPath() + ").");
		}
		
		// Clean the unused tmp folder
		serviceTmp.deleteFolders();
	}
	
	/**
	 * Returns false and logs when deletion fails, which includes a file that does not exist.
	 */
	public boolean unpublish() throws EFErrorException {
		boolean result = false;
		File publishedServiceXml = getXmlFile();
		// Delete published service xml file
		try {
		  Path publishedServiceXmlPath = Paths.get(publishedServiceXml.getAbsolutePath());
		  Files.delete(publishedServiceXmlPath);
		  result = true;
		} catch (IOException exc) {
			this.getLog().error("Error deleting (" + publishedServiceXml.getAbsolutePath() + ") file.", exc);
		}
		return result;
	}
	
	private Element createApplyAclElem(String select, String priority) throws EFErrorException {
		Element applyAcl = getXmlDoc().createElement("ef:apply-acl");
		applyAcl.setAttribute("select", select);
		applyAcl.setAttribute("priority", priority);
		return applyAcl;
	}
	
}
