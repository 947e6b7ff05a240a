package com.ef.servicemanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.efservice.AbstractEFService;
import com.ef.efservice.CatalogEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.PublishedEFService;
import com.ef.efservice.TmpEFService;
import com.ef.servicemanager.Configuration;
import com.ef.servicemanager.zip.EFZip;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Scriptlet to import services previously exported from service manager in the spooler.
 */
public class ImportService extends AbstractServiceManagerScriptlet {

    //~ Static fields/initializers -------------------------------------------------------------------------------------

    /** all users group. */
    private static final String DEFAULT_USER_GROUP = "all-users";

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new ImportService object.
     *
     * @param   raldanor  the raldanor scriptlet environment
     *
     * @throws  EFErrorException  in case of error
     */
    public ImportService(final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public final Element run() throws EFErrorException {
        // archive to import
        final String archiveName = getRequiredProperty("archive");
        final Path archivePath = getArchivePath(archiveName);
        if (!isInSpooler(archivePath)) {
            final String msg = String.format("Invalid EF service archive file (%s)", archiveName);
            getLog().error(msg);
            throw new EFErrorException("Service Manager Error", msg);
        }

        getLog().info(String.format("Import services from archive (%s)", archivePath.getFileName()));

        // unzip the descriptor
        final EFZip.EFZipDescriptor descriptor = unzipDescriptor(archivePath);
        final Set<String> serviceIds = getServiceIds(descriptor);

        final boolean isImportFromDifferentPlugin = !getPluginStr().equals(getExportPlugin(descriptor));

        // categorize the services of the archive by checking if the service
        // is new or already installed
        final Set<String> batchInstallIds = new HashSet<String>();
        final Set<String> interactiveInstallIds = new HashSet<String>();
        final Set<String> skipIds = new HashSet<String>();
        final Set<String> deployedIds = new HashSet<String>();

        for (final String serviceId : serviceIds) {
            if (getService(serviceId) == null) {
                switch (EFServiceUtils.getServiceTypeFromId(serviceId)) {
                    case BATCH:
                        batchInstallIds.add(serviceId);
                        break;

                    case INTERACTIVE:
                        interactiveInstallIds.add(serviceId);
                        break;

                    default:
                        break;
                }

            } else {
                skipIds.add(serviceId);
            }
        }

        // unzip services
        final Path tmpRoot = Paths.get(Configuration.getTmpRootFolder(raldanor(), getPlugin()));
        final StringBuilder errorMsgs = new StringBuilder();

        try {
            deployedIds.addAll(
                unzipServiceIds(archivePath, tmpRoot, batchInstallIds, AbstractEFService.ServiceType.BATCH,
                    errorMsgs)
            );
            deployedIds.addAll(
                unzipServiceIds(archivePath, tmpRoot, interactiveInstallIds,
                    AbstractEFService.ServiceType.INTERACTIVE, errorMsgs)
            );
        } catch (final IOException exc) {
            final String msg = String.format("Unable to import services from archive (%s)", archivePath);
            getLog().error(msg, exc);
            throw new EFErrorException("Service Manager Error", msg);
        }

        // move deployed service from tmp to catalog
        final Set<String> importedIds = moveToCatalog(deployedIds, isImportFromDifferentPlugin, errorMsgs);
        final Set<String> errorIds    = retrieveErrorIds(batchInstallIds, interactiveInstallIds, importedIds);

        // publish embed services
        final Set<String> publishedEmbedIds = publishEmbed(deployedIds, errorMsgs);

        if (getLog().isInfoEnabled()) {
            getLog().info(
                String.format(
                    "Archive file (%s):\n"
                    + "  Imported services (%s)\n"
                    + "  Skipped services (%s)\n"
                    + "  Error services (%s)\n"
                    + "  Published embed (%s)",
                    archivePath.getFileName(), importedIds, skipIds, errorIds, publishedEmbedIds
                )
            );
        }

        final String outputMsg = String.format(
                "Archive (%s): %d imported service(s), %d skipped service(s), %d error service(s), %d published embed service(s)",
                archivePath.getFileName(), importedIds.size(), skipIds.size(), errorIds.size(),
                publishedEmbedIds.size());

        if (errorMsgs.length() > 0) {
            throw new EFErrorException("Service Manager Error", errorMsgs + "\n" + outputMsg);
        }

        return new EFSuccess(outputMsg).toElement();
    }

    /**
     * Retrieve the set of service that couldn't be imported. If the service aren't in importedIds they
     * couldn't be imported.
     *
     * @param   batchIds        the set of batch services to import
     * @param   interactiveIds  the set of interactive services to import
     * @param   importedIds     the set of services successfully imported
     *
     * @return  the set of service that couldn't be imported
     */
    private Set<String> retrieveErrorIds(
                    final Set<String> batchIds,
                    final Set<String> interactiveIds,
                    final Set<String> importedIds) {
        final Set<String> errorIds = new HashSet<String>(batchIds);
        errorIds.addAll(interactiveIds);
        errorIds.removeAll(importedIds);

        return errorIds;
    }

    /**
     * Unzip the given set of service ids into the destination folder. Only unzip if RaldaNor can handle the given
     * service type.
     *
     * @param   archivePath   the archive file
     * @param   destDir       the root destination folder
     * @param   serviceIds    the set of service ids to unzip
     * @param   serviceType   the service type of all service ids
     * @param   errorMsgs     StringBuilder storing the error messages
     *
     * @return  the set of service ids successfully unzipped
     *
     * @throws  IOException  if an I/O error occurs
     */
    private Set<String> unzipServiceIds(
                    final Path archivePath,
                    final Path destDir,
                    final Set<String> serviceIds,
                    final AbstractEFService.ServiceType serviceType,
                    final StringBuilder errorMsgs)
        throws IOException {
        final Set<String> deployedIds = new HashSet<String>();
        if (serviceIds.size() > 0) {
            final String serviceTypeStr = upFirstChar(serviceType.toString());
            if (canHandleServices(serviceType)) {
                EFZip.unzip(raldanor(), archivePath, destDir, serviceIds);
                deployedIds.addAll(serviceIds);
                getLog().debug(
                    String.format(
                        "Archive (%s), successfully imported %s services (%s)",
                        archivePath, serviceTypeStr, serviceIds
                    )
                );
            } else {
                getLog().error(
                    String.format(
                        "Archive file (%s), %s services (%s) couldn't be imported.",
                        archivePath, serviceTypeStr, serviceIds
                    )
                );
                errorMsgs.append(String.format("%s services couldn't be imported. \n", serviceTypeStr));
            }
        }

        return deployedIds;
    }

    /**
     * Check if RaldaNor can handle the given service type, that is if the catalog root folder for the given service
     * type is available.
     *
     * @param   serviceType  the service type of a service
     *
     * @return  true if RaldaNor can handle the given service type, false otherwise
     */
    private boolean canHandleServices(final AbstractEFService.ServiceType serviceType) {
        return getServicesRoot(serviceType) != null;
    }

    /**
     * Make first character of a string upper case. The other characters are lowercase.
     *
     * @param   string  the string to convert
     *
     * @return  a string with the first character upper case and other character lower case
     */
    private String upFirstChar(final String string) {
        return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }

    /**
     * Move service from tmp to catalog into the correct service root folder depending on service type.
     *
     * @param   serviceIds                    the unique identifier of service
     * @param   isImportFromDifferentPlugin   true if the service is imported from another plugin
     * @param   errorMsgs                     StringBuilder storing the error messages
     *
     * @return  the list of the key for moved services. If is moved successfully the relative key is returned
     */
    private Set<String> moveToCatalog(
                    final Set<String> serviceIds,
                    final boolean isImportFromDifferentPlugin,
                    final StringBuilder errorMsgs) {

        final Set<String> movedServiceIds = new HashSet<String>();
        boolean errorFlag = false;
        for (final String serviceId : serviceIds) {
            try {
                final TmpEFService tmpService = new TmpEFService(serviceId, getPlugin(), raldanor());
                final CatalogEFService efService = new CatalogEFService(serviceId, getPlugin(), raldanor());
                efService.setXmlDoc(tmpService.getXmlDoc());
                efService.setActionScript(tmpService.getActionScript());
                efService.setJobScript(tmpService.getJobScript());
                efService.setConf(tmpService.getConf());
                efService.setServiceJs(tmpService.getServiceJs());
                efService.setServiceCss(tmpService.getServiceCss());
                if (isImportFromDifferentPlugin) {
                    // update the path to load the conf in the service descriptor
                    efService.setActionLoadConf(efService.getConfPath());
                }
                efService.save();
                movedServiceIds.add(serviceId);
            } catch (final EFErrorException exc) {
                getLog().error(String.format(
                        "Failed to move new service (%s) into the service catalog.", serviceId));
                errorFlag = true;
            }
        }

        if (errorFlag) {
            errorMsgs.append("Some services couldn't be moved into the service catalog. \n");
        }
        return movedServiceIds;
    }

    /**
     * Return the catalog service root folder given the service type.
     *
     * @param   serviceType  the type of service
     *
     * @return  the root folder managed by RaldaNor, null in case of error
     */
    private Path getServicesRoot(final AbstractEFService.ServiceType serviceType) {
        switch (serviceType) {
            case BATCH:
                return getBatchRoot();

            case INTERACTIVE:
                return getInteractiveRoot();

            default:
                return null;
        }
    }

    /**
     * Return the RaldaNor interactive root folder where interactive services are managed. If it can't be
     * retrieved, RaldaNor is assumed not to handle interactive services.
     *
     * @return  the interactive root folder managed by RaldaNor, null in case of error
     */
    private Path getInteractiveRoot() {
        try {
            return Paths.get(Configuration.getCatalogInteractiveRootFolder(raldanor()));
        } catch (final EFErrorException exc) {
            return null;
        }
    }

    /**
     * Return the RaldaNor batch root folder where batch services are managed. If it can't be retrieved,
     * RaldaNor is assumed not to handle batch services.
     *
     * @return  the batch root folder managed by RaldaNor, null in case of error
     */
    private Path getBatchRoot() {
        try {
            return Paths.get(Configuration.getCatalogBatchRootFolder(raldanor()));
        } catch (final EFErrorException exc) {
            return null;
        }
    }

    /**
     * Return the plugin from the export descriptor.
     *
     * @param   descriptor  the descriptor containing the plugin exported
     *
     * @return  the plugin from the export descriptor
     */
    private String getExportPlugin(final EFZip.EFZipDescriptor descriptor) {
        return descriptor.getProperty("SM_EXPORT_PLUGIN", String.class);
    }

    /**
     * Publishes embed services used by the given catalog services. Embeds are published only if RaldaNor can
     * handle batch services. The embed is published for all users in the root folder of RaldaNor.
     *
     * @param   installedIds  the set of service installed
     * @param   errorMsgs     StringBuilder storing the error messages
     *
     * @return  service ids published
     *
     * @throws  EFErrorException  if error occurs
     */
    private Set<String> publishEmbed(final Set<String> installedIds, final StringBuilder errorMsgs)
        throws EFErrorException {
        final Set<String> publishedEmbedIds = new HashSet<String>();
        // the service that need the embed is the interactive. So if EF can't
        // handle the batch services it will not publish the service
        boolean errorFlag = false;
        final boolean canHandleBatchServices = canHandleServices(AbstractEFService.ServiceType.BATCH);
        for (final String serviceId : installedIds) {
            final CatalogEFService service = new CatalogEFService(serviceId, getPlugin(), raldanor());
            try {
                for (final String embedId : service.getEmbedIds()) {
                    if (!publishedEmbedIds.contains(embedId) && canHandleBatchServices) {
                        final AbstractEFService.ServiceStatus embedStatus =
                            EFServiceUtils.getServiceStatus(embedId, getPlugin(), raldanor());

                        if (embedStatus == AbstractEFService.ServiceStatus.UNPUBLISHED) {
                            publishedEmbedIds.add(embedId);
                            getLog().info(
                                String.format("Publishing embed service (%s) for service (%s)", embedId, serviceId)
                            );

                            final CatalogEFService serviceCatalog =
                                new CatalogEFService(embedId, getPlugin(), raldanor());

                            final PublishedEFService efService =
                                new PublishedEFService(embedId, getPlugin(), raldanor());

                            // copy the catalog xml in published services
                            efService.setXmlDoc(serviceCatalog.getXmlDoc());

                            // update the user group: all users can view the embed, published in the
                            // root folder of RaldaNor
                            efService.setUserGroupMetadata(DEFAULT_USER_GROUP);
                            efService.setTargetFolderName("");

                            efService.save();
                        }
                    }
                    if (!canHandleBatchServices) {
                        errorFlag = true;
                    }
                }
            } catch (final EFErrorException exc) {
                errorFlag = true;
                getLog().error(
                    String.format("Error managing embeds for service (%s): %s", serviceId, exc.getMessage())
                );
            }
        }

        if (errorFlag) {
            errorMsgs.append("Some used embed services couldn't be published. \n");
        }

        return publishedEmbedIds;
    }

    /**
     * Returns the set of service ids stored in the given descriptor.
     *
     * @param   descriptor  the archive descriptor
     *
     * @return  the set of service ids stored in the descriptor
     */
    private Set<String> getServiceIds(final EFZip.EFZipDescriptor descriptor) {
        final Set<String> serviceIds = new HashSet<String>();

        for (final String entryName : descriptor.getEntryNames()) {
            final int lastCharIdx = entryName.length() - 1;
            if (entryName.indexOf('/') == lastCharIdx) {
                serviceIds.add(entryName.substring(0, lastCharIdx));
            }
        }

        return serviceIds;
    }

    /**
     * Unzip the descriptor from the given archive file.
     *
     * @param   archivePath  the zip archive path
     *
     * @return  an EFZipDescriptor object
     *
     * @throws  EFErrorException  if an error occurs opening the archive file
     */
    private EFZip.EFZipDescriptor unzipDescriptor(final Path archivePath) throws EFErrorException {
        try {
            final EFZip.EFZipDescriptor descriptor = EFZip.unzipDecriptor(archivePath);
            if (descriptor == null) {
                final String msg = String.format("Invalid EF service archive file (%s)", archivePath.getFileName());
                getLog().error(msg);
                throw new EFErrorException("Service Manager Error", msg);
            }
            return descriptor;
        } catch (final IOException exc) {
            final String msg = String.format(
                    "Error importing services from archive (%s): %s", archivePath.getFileName(), exc.getMessage());
            getLog().error(msg);
            throw new EFErrorException("Service Manager Error", msg);
        }
    }

    /**
     * Returns the path of the archive in the spooler.
     *
     * @param   archiveName  the archive file name
     *
     * @return  the path of the archive spooler
     */
    private Path getArchivePath(final String archiveName) {
        return Paths.get(getProperty("EF_SPOOLER"), archiveName);
    }

    /**
     * Checks whether the given archive path lies within the spooler folder.
     *
     * @param   archivePath  the archive path
     *
     * @return  true if the archive is located inside the spooler, false otherwise
     */
    private boolean isInSpooler(final Path archivePath) {
        final Path spooler = Paths.get(getProperty("EF_SPOOLER")).toAbsolutePath().normalize();
        final Path archive = archivePath.toAbsolutePath().normalize();
        return archive.startsWith(spooler) && !archive.equals(spooler);
    }

    /**
     * Returns the service represented by its own id.
     *
     * @param   serviceId  the service id
     *
     * @return  the catalog service, null if doesn't exist
     *
     * @throws  EFErrorException  if an error occurs
     */
    private CatalogEFService getService(final String serviceId) throws EFErrorException {
        final CatalogEFService service = new CatalogEFService(serviceId, getPlugin(), raldanor());
        try {
            if (service.exist()) {
                return service;
            } else {
                return null;
            }
        } catch (final EFErrorException e) {
            return null;
        }
    }

}
