/*
 * Builds a downloadable zip of catalog services. run reads newline-separated ids from the
 * serviceIds property, and processForExport walks each id and, recursively, its embeds, collecting
 * the root folders of services that are neither in error state nor locked. EFZip then packs those
 * folders into a file under EF_SPOOLER, named by getArchiveName. The returned element holds an
 * optional error notice plus a redirect to a download URL built from EF_DOWNLOAD_URL and the
 * spooler URI. The sets paths, okIds and failedIds are shared through the recursion and filled in
 * place.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.EFError;
import com.ef.EFRedirect;
import com.ef.efservice.AbstractEFService;
import com.ef.efservice.CatalogEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.servicemanager.EFResult;
import com.ef.servicemanager.zip.EFZip;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class ExportService extends AbstractServiceManagerScriptlet {

    final static String SM_EXPORT_PLUGIN = "SM_EXPORT_PLUGIN";
    private final static String ZIP_NAME_PREFIX = "ef-services.%s";
    private final static String ZIP_NAME_SUFFIX = ".%s.zip";
    /**
     * Hyphens replace colons in the time part so the stamp is usable in a file name;
     * SimpleDateFormat keeps mutable state, and each instance holds its own.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
    private final static String URL_ENCODING_CHARSET = "UTF-8";


    public ExportService(ScriptletEnvironment raldanor)
        throws EFErrorException {
        super(raldanor);
    }


    /*
     * Create zip file from current config for catalog service and embeds
     * requested and return a redirect to download it
     */
    @Override
    public final Element run() throws EFErrorException, UnsupportedEncodingException, MalformedURLException, URISyntaxException {
        String serviceIds = getRequiredProperty("serviceIds");
        Set<String> paramIds = new HashSet<> ();
        Set<Path> paths = new HashSet<Path> ();
        Set<String> okIds = new HashSet<> ();
        Set<String> failedIds = new HashSet<> ();

        // trim also strips a trailing carriage return, so CRLF-separated input works; blank lines
        // are dropped and the set removes repeated ids.
        for (String serviceId: serviceIds.split("\\n")) {
            serviceId = serviceId.trim();
            if (!serviceId.isEmpty()) {
                paramIds.add(serviceId);
            }
        }

        if (getLog().isInfoEnabled()) {
            getLog().info(String.format("Export requested for services (%s)", paramIds));
        }

        // Only the top-level ids are passed here; deeper levels come from each service's embed
        // ids, and all levels fill the same three sets.
        processForExport(Collections.unmodifiableSet(paramIds), paths, okIds, failedIds);

        /*
         * create archive
         */
        Map<String, Object> archiveProperties = new HashMap<> ();
        archiveProperties.put(SM_EXPORT_PLUGIN, getPluginStr());
        // The name is computed from the requested ids, not from the ones that succeeded, and
        // before knowing whether anything will be zipped.
        Path archivePath = getArchivePath(getArchiveName(paramIds));

        // An empty paths set means every requested service was in error or locked, so no archive
        // is written and an exception is thrown instead.
        if (paths.size() > 0) {

            // create archive
            try {
                EFZip.zip(raldanor(), archivePath, paths, archiveProperties);
            } catch (IOException exc) {
                String msg = String.format("Unable to create archive (%s) with services (%s)", archivePath, okIds);
                getLog().error(msg, exc);
                throw new EFErrorException("Service Manager Error", msg);
            }

            if (getLog().isInfoEnabled()) {
                getLog().info(String.format("Archive file (%s):\n  Exported services (%s)\n  Failed services (%s)", archivePath.getFileName(), okIds, failedIds));
            }

            // construct result EFML
            EFResult efResult = new EFResult("");

            // Partial success still returns the redirect, preceded by an error element that warns
            // some services were left out.
            if (!failedIds.isEmpty()) {
                efResult.appendChild(
                        new EFError("Service Manager Error",
                                "There were services not included because in error state or currently locked.")
                        .toElement());
                getLog().warn(String.format("Archive (%s), services not included because in error or locked: %s", archivePath, failedIds));
            }

            efResult.appendChild(new EFRedirect(getArchiveDownloadUrl(archivePath)).toElement());
            return efResult.toElement();

        } else {
            String msg = String.format("Export failed since selected services are in error state or currently locked.");
            getLog().error(msg + "- Failed services: " + failedIds);
            throw new EFErrorException("Service Manager Error", msg);
        }
    }


    /**
     * With one id the name uses the service name, slashes replaced so it stays a single file name,
     * falling back to "service" if the name lookup fails; otherwise it uses the plugin string.
     * Example: service name "a/b" gives "ef-services.a_b." followed by the timestamp and ".zip".
     */
    private String getArchiveName(Set<String> paramIds) throws EFErrorException {
        String namePrefix = null;

        /*
         * Archive names starts with ef-services.<service_name>.<date>.zip or
         * ef-services.<plugin>.<date>.zip
         */
        if (paramIds.size() == 1) {
            CatalogEFService service = new CatalogEFService(paramIds.iterator().next(), getPlugin(), raldanor());

            String serviceName;
            try {
                serviceName = service.getName().replace('/', '_');
            } catch (EFErrorException exc) {
                serviceName = "service";
            }

            namePrefix = String.format(ZIP_NAME_PREFIX, serviceName);

        } else {
            namePrefix = String.format(ZIP_NAME_PREFIX, getPluginStr());
        }

        return namePrefix + String.format(ZIP_NAME_SUFFIX, dateFormat.format(new Date()));
    }


    /*
     * Recurse, by embed, navigating given list of serviceIds, adding the root
     * folder of each usable service to paths and its id to okIds; services in
     * error state or locked are added to failedIds
     */
    private void processForExport(Collection<String> serviceIds, Set<Path> paths, Set<String> okIds, Set<String> failedIds)
        throws EFErrorException {
        for (String serviceId: serviceIds) {
            // Skipping ids already seen in either set stops repeated work and endless recursion
            // when embeds refer to each other in a cycle.
            if (serviceId.isEmpty() || okIds.contains(serviceId) || failedIds.contains(serviceId)) {
                // skip service
                continue;
            }

            CatalogEFService service = getService(serviceId);
            if (service != null) {
                // The id is marked ok before recursing, so a cycle that leads back to it is
                // skipped; if reading its embeds fails, the id is also put in failedIds while its
                // root folder stays in paths.
                okIds.add(serviceId);
                paths.add(Paths.get(service.getRootFolder()));

                // recurse on embeds
                try {
                    processForExport(service.getEmbedIds(), paths, okIds, failedIds);
                } catch (EFErrorException exc) {
                    getLog().error(String.format("Error getting XML for service (%s): %s", serviceId, exc.getMessage()), exc);
                    failedIds.add(serviceId);
                }
            } else {
                // A null service means getService found it in error state or locked.
                failedIds.add(serviceId);
            }
        }
    }


    private String getArchiveDownloadUrl(Path archivePath) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException {
        String filename = archivePath.getFileName().toString();
        // The filename is appended after a slash to the configured base, so EF_DOWNLOAD_URL is
        // expected without a trailing slash.
        URL baseUrl = new URL(getProperty("EF_DOWNLOAD_URL") + "/" + filename);
        // Rebuilding through the multi-argument URI constructor quotes characters that are illegal
        // in the path, and toASCIIString then escapes any non-ASCII ones.
        URI baseUri = new URI(baseUrl.getProtocol(), baseUrl.getUserInfo(), baseUrl.getHost(), baseUrl.getPort(), baseUrl.getPath(), baseUrl.getQuery(), baseUrl.getRef());
        // The query is assembled by hand, each value form-encoded with URLEncoder, and appended
        // after the base URI, replacing whatever query the base URL had.
        String queryString = "_spooler=" + URLEncoder.encode(getSpoolerUri(), URL_ENCODING_CHARSET)+
                "&_file="+URLEncoder.encode(filename, URL_ENCODING_CHARSET)+
                "&_efdm=local";
        String uriAsciiString = baseUri.toASCIIString() + "?" + queryString;
        getLog().debug(String.format("Archive download URL (%s)", uriAsciiString));
        return uriAsciiString;
    }


    private Path getArchivePath(String archiveName) {
        // The archive lands directly in the spooler directory, the same location whose URI is
        // passed as _spooler in the download link.
        return Paths.get(getProperty("EF_SPOOLER"), archiveName);
    }


    private CatalogEFService getService(String serviceId)
        throws EFErrorException {

        CatalogEFService service = null;
        // Status is checked before constructing the service, so error-state services are never
        // instantiated.
        AbstractEFService.ServiceStatus serviceStatus = EFServiceUtils.getServiceStatus(serviceId, getPlugin(), raldanor());

        if (AbstractEFService.ServiceStatus.ERROR != serviceStatus) {
            service = new CatalogEFService(serviceId, getPlugin(), raldanor());

            // verify whether service is locked
            if (service.isLocked()) {
                getLog().warn("Service ("+serviceId+") is currently locked.");
                service = null; // service locked
            }
        } else {
            getLog().error("Service ("+serviceId+") is in error state.");
        }

        return service;

    }


}
