/*
 * Serves the /system REST resource: it lists and describes the services in a service definition
 * file (SDF), submits a service, and lists, browses, uploads into and deletes spoolers. It also
 * carries the API's OpenAPI definition and its bearer-token security scheme. Service lookups go
 * through WebServiceExecutable and toResponse, which open a web-service session with the request's
 * _token parameter and turn any exception into a 400 RestError. Submit and upload go through
 * ExecutionResponse.build, which finds the service, creates a spooler, lets a subclass fill the
 * request parameters and runs the service through AbstractResponseBuilder. Upload calls the
 * spooler-browse code first, to read the target spooler's vroot before it submits.
 */
package com.raldanor.rest.system;

import static com.raldanor.common.context.ContextUtils.getContext;
import static com.raldanor.common.utils.Utils.expand;
import static com.raldanor.common.utils.Utils.locate;
import static com.raldanor.common.utils.xml.XMLUtils.getFirstElementByTagName;
import static com.raldanor.rest.RestUtils.log;
import static com.raldanor.rest.RestUtils.safeNodeToString;
import static com.raldanor.server.utils.ServerUtils.retrievePathSDF;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestHttpServletRequest;
import com.raldanor.rest.RestResponse;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.webservices.Credentials;
import com.raldanor.server.webservices.EFServiceSubmit;
import com.raldanor.server.webservices.Session;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

@OpenAPIDefinition(
    info=
    @Info (
        title = "EF Portal REST API",
        version = "1.0",
        description = """
# Introduction to EF Portal REST API

Welcome to the documentation for the EF Portal REST API, which provides powerful endpoints to manage `GRID`, `MONITOR`, and `SYSTEM` operations.

This comprehensive guide will help you navigate and utilize our API effectively.
## Access Methods

You can interact with the EF Portal through two primary methods:\s
1. **Web UI**: <a href="swagger.html" target="_blank">Swagger UI</a> to submit commands. **ReDoc** is for documentation purposes.\s
1. **Command Line Interface**: A Python-based client for programmatic access.
- <a href="https://pypi.org/project/efpclient/" target="_blank">EF Portal Client</a> hosted on `PyPi.org`.

Both the Web UI and Python client support all API endpoints described in this documentation.
## API Structure

Our API is organized into three distinct categories for easy navigation and use:

1. **Grid**: Manage hosts, queues, jobs, and clusters.
1. **Monitor**: Access user information and manage licenses (admin-only operations).
1. **System**: Handle services, spoolers, and file operations.

## Key Operations

### Grid Operations

- Host and queue management
- Job control (find, list, delete, resume, suspend)
- Cluster information

### Monitor Operations (**_Admin Only_**)

- User session management
- License control and usage monitoring

### System Operations

- Service management (list, describe, submit)
- Spooler control (list, delete)
- File handling (list, upload)

## OpenAPI Version

You can find the version of OpenAPI spec from the `version` object

```yaml
openapi: 3.0.1
  info:
  version: '1.0'
  title: EF Portal REST API
  ... \s
```

## Authentication
 \s
The EF Portal REST API uses **token-based** authentication:

- **EF Token**: Your personal access token for API authentication.

## Getting Started
To begin using the API, ensure you have your EF Token ready. Refer to the specific endpoint documentation for detailed usage instructions and examples.
""",
        contact =
        @Contact (
            name = "Example Vendor",
            url = "https://vendor.example/",
            email = "info@vendor.example"
        ),
        extensions =
            @Extension(
                name = "logo",
                properties = {
                    @ExtensionProperty(
                        name = "url",
                        value = "../../images/logo-ef180x53-blue.png"),
                    @ExtensionProperty(
                        name = "href",
                        value = "../../"),
                    @ExtensionProperty(
                        name = "altText",
                        value = "EF Portal Logo"
                    )
                }
            )
    ),
    tags =
    @Tag(
        name = "eftoken",
        description = """
            Your personal access token is used for authentication when using the EF Portal REST API.

            Find your personal access token in your EF Portal `eftoken` page."""
    ),
    externalDocs =
            @ExternalDocumentation(
                description = "Find out more",
                url = "https://vendor.example/docs/rest/"
            ),
    security =
            @SecurityRequirement(
                name = "eftoken"
            )
)
@SecurityScheme(
    name = "eftoken",
    type = SecuritySchemeType.HTTP,
    description = """
        Your personal access token is used for authentication when using the EF Portal REST API.

        Find your personal access token in your EF Portal `eftoken` page.""",
    scheme = "bearer",
    bearerFormat = "EF Portal personal access token"
)
@Path("/system")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SystemService {
    // Holds what toResponse needs for one session-based lookup: the resolved SDF path, the service
    // URI (null when a whole SDF is listed), and the service name, title and message placed in the
    // RestError on failure. Each endpoint supplies an anonymous subclass whose entityFrom turns a
    // session id into the JSON entity; any exception it throws becomes a 400.
    private static abstract class WebServiceExecutable {
        private final String sdf, uri, service, title, message;
        private WebServiceExecutable(final String sdf, final String uri, final String service, final String title, final String message) {
            this.sdf = sdf;
            this.uri = uri;
            this.service = service;
            this.title = title;
            this.message = message;
        }
        abstract Object entityFrom(String id) throws Exception;
        public String getSdf() {
            return sdf;
        }
        public String getUri() {
            return uri;
        }
        public String getService() {
            return service;
        }
        public String getTitle() {
            return title;
        }
        public String getMessage() {
            return message;
        }
    }
    // Template for endpoints that run an SDF service inside a freshly created spooler. build calls
    // the abstract hooks in a fixed order: sdf and serviceUri to find the service, filename and
    // content to decide whether a file is written, addParameters to fill the request, then
    // entityFrom on the service's XML result. Subclasses therefore rely on restSpooler being set
    // before addParameters runs, and on targetSpoolerUri being set by addParameters before
    // entityFrom reads it.
    private static abstract class ExecutionResponse {
        /**
         * The spooler this request created. It is set before anything can fail, so that the error
         * path in build can delete it.
         */
        private com.raldanor.common.service.Spooler restSpooler;
        /**
         * URI reported back to the client. It is either the spooler the caller asked to reuse or
         * the URI of restSpooler, and it is chosen by the subclass in addParameters.
         */
        private String targetSpoolerUri;
        Response build() {
            // The request content type is set to form-urlencoded before the service runs, which
            // affects every later reader of this request.
            final RestHttpServletRequest request = (RestHttpServletRequest)getContext().getRequest();
            request.setContentType("application/x-www-form-urlencoded");
            final ServiceDefinitionStore store = locate (ServiceDefinitionStore.class);
            final ServiceInfo serviceInfo = store.getService(sdf(), serviceUri());
            // A null ServiceInfo skips spooler creation entirely and falls through to the 400
            // "Missing Service" error below, with this object's toString as the service name.
            if (serviceInfo != null) {
                final Map<String, String[]> parameters = new HashMap<>();
                // try-with-resources accepts a null resource and simply skips close for it, so
                // SubmitResponse can return null from content(). Uploaded streams are always
                // closed when build returns.
                try (final InputStream content = content()) {
                    // A file is written only when both a non-blank name and a stream are present.
                    // Otherwise an empty spooler is still created, so every successful call
                    // produces a new spooler, even when the request names an existing spooler to
                    // reuse.
                    if (isNotBlank(filename()) && null != content) {
                        setRestSpooler(downloadFile(serviceInfo, filename(), content));
                    } else {
                        setRestSpooler(createSpooler(serviceInfo));
                    }
                    addParameters(parameters);
                    // The anonymous builder sends the XML result back to this instance's
                    // entityFrom, so each subclass decides the JSON entity shape while the shared
                    // builder runs the service.
                    return new AbstractResponseBuilder() {
                        protected Object buildEntity(final Node result) {
                            return ExecutionResponse.this.entityFrom(result);
                        }
                    }.build(sdf(), serviceUri(), parameters);
                } catch (IOException | ResponseProcessingException e) {
                    // Reached when writing the file fails (for example an invalid file name) or
                    // when UploadResponse.addParameters cannot read the target spooler's vroot.
                    // The entity here is a plain message string, not a RestError.
                    String message = String.format("Saving to spooler: %s", e.getMessage());
                    log().error(message, e);
                    try {
                        // The spooler created for this request is removed on failure. A failed
                        // removal is only logged as a warning, so the 500 response is still
                        // returned.
                        locate (SpoolerRepository.class).delete(getRestSpooler());
                    } catch (ServiceExecuteException see) {
                        log().warn(String.format("REST service spooler not removed: %s", see.getMessage()));
                    }
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(message)
                            .build();
                }
            }
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(newRestError(
                            this.toString(),
                            "Missing Service",
                            String.format("Unable to find service %s for %s in EF Portal", serviceUri(), sdf())
                    ))
                    .build();
        }
        /**
         * Creates a spooler of the kind the service declares, owned by the user in the current
         * context.
         */
        private com.raldanor.common.service.Spooler createSpooler(final ServiceInfo serviceInfo) {
            return locate (SpoolerRepository.class).create(serviceInfo.getSpooler(), getContext().getUser());
        }
        /**
         * Creates a spooler and copies the stream into a file named filename in its working
         * directory, overwriting any file already there. The spooler is stored with setRestSpooler
         * straight away, so the error path in build can delete it even if the copy throws.
         */
        private com.raldanor.common.service.Spooler downloadFile(final ServiceInfo serviceInfo, final String filename, final InputStream content) throws IOException {
            final com.raldanor.common.service.Spooler spooler = createSpooler(serviceInfo);
            setRestSpooler(spooler);
            log().debug(String.format("Created spooler %s", spooler.getWorkingDirectory()));
            if (null != content) {
                // Both paths are made absolute and normalized before they are compared, so "." and
                // ".." segments in filename are resolved first. For example, with working
                // directory /s/abc, "a.txt" gives /s/abc/a.txt and is accepted, "../x" gives /s/x
                // and is rejected, and "." gives /s/abc itself and is rejected as well.
                final java.nio.file.Path base = spooler.getWorkingDirectory().toPath().toAbsolutePath().normalize();
                final java.nio.file.Path target = new File(spooler.getWorkingDirectory(), filename).toPath().toAbsolutePath().normalize();
                if (!target.startsWith(base) || target.equals(base)) {
                    throw new IOException(String.format("Invalid file name: %s", filename));
                }
                Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
                log().debug(String.format("Files in spooler\n%s", Arrays.toString(spooler.getWorkingDirectory().list())));
            } else {
                log().warn("Content is null on input stream, no file uploaded");
            }
            return spooler;
        }
        abstract Object entityFrom(Node result);
        abstract void addParameters (Map<String, String[]> parameters) throws ResponseProcessingException;
        abstract String sdf();
        abstract String serviceUri();
        abstract String filename();
        abstract InputStream content();
        public void setRestSpooler(final com.raldanor.common.service.Spooler spooler) {
            this.restSpooler = spooler;
        }
        public void setTargetSpoolerUri(final String uri) {
            this.targetSpoolerUri = uri;
        }
        public com.raldanor.common.service.Spooler getRestSpooler() {
            return this.restSpooler;
        }
        public String getTargetSpoolerUri() {
            return targetSpoolerUri;
        }
    }
    // Upload variant of ExecutionResponse. It is an inner (non-static) class because addParameters
    // calls the enclosing instance's private spoolerFiles method. The file is first written into a
    // new spooler by build, and then the file-manager upload service is run with that spooler as
    // the source and the target spooler as the destination.
    private class UploadResponse extends ExecutionResponse {
        /**
         * Root path inside a spooler. It is used both for the vroot lookup and as the default
         * destination path when the "path" header is blank.
         */
        private static final String EF_SPOOLER_ROOT = "/";
        private final UploadRequest uploadRequest;
        private UploadResponse(final UploadRequest uploadRequest) {
            this.uploadRequest = uploadRequest;
        }

        @Override
        public String toString() {
            return "Upload Files";
        }

        /**
         * The service's XML output is only logged. The client always receives the target spooler
         * URI and a fixed success message.
         */
        @Override
        Object entityFrom(Node result) {
            if (log().isDebugEnabled()) {
                log().debug(String.format("File upload output\n%s", safeNodeToString(result)));
            }
            return new ServiceSubmissionResponse(getTargetSpoolerUri(), "File uploaded successfully.");
        }

        @Override
        void addParameters(Map<String, String[]> parameters) throws ResponseProcessingException {
            // With a "spooler" header the file goes into that existing spooler. Without one, the
            // new spooler becomes the target and its lifetime is extended by 86,400,000 ms
            // (24*60*60*1000).
            if (isNotBlank(uploadRequest.getSpoolerUri())) {
                setTargetSpoolerUri(uploadRequest.getSpoolerUri());
            } else {
                setTargetSpoolerUri(getRestSpooler().getURI());
                // a newly created spooler is kept for one day
                getRestSpooler().extendTTL(24*60*60*1000L);
            }
            final Map<String, String[]> spoolerFilesParams = new HashMap<>();
            // The browse call passes these as additional parameters, so that listing the target
            // does not reset its TTL.
            spoolerFilesParams.put("EF_REUSE_SPOOLER", new String[] { getTargetSpoolerUri() });
            spoolerFilesParams.put("EF_RESET_SPOOLER_TTL", new String[] { Boolean.FALSE.toString() });
            // Lists the root of the target spooler only to read the vroot of its first item. If
            // the listing fails or comes back empty, a ResponseProcessingException is thrown,
            // which build turns into a 500 and a deletion of the new spooler.
            Response response = spoolerFiles(getTargetSpoolerUri(), EF_SPOOLER_ROOT, spoolerFilesParams);
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                @SuppressWarnings("unchecked")
                final List<Item> items = (List<Item>)response.getEntity();
                if (!items.isEmpty()) {
                    // The parameters for the upload service: target spooler and vroot, destination
                    // path (default "/"), the single file name, and the spooler that holds the
                    // freshly written file, with its TTL left unchanged.
                    parameters.put("vroot", new String[] { items.get(0).getVroot() });
                    parameters.put("spooler", new String[] { getTargetSpoolerUri() });
                    parameters.put("path", new String[] { isNotBlank(uploadRequest.getPath()) ? uploadRequest.getPath() : EF_SPOOLER_ROOT } );
                    log().debug(String.format("File name being uploaded: %s", uploadRequest.getFilename()));
                    parameters.put("files", new String[]{uploadRequest.getFilename()});
                    parameters.put("isRest", new String[]{Boolean.TRUE.toString()});
                    parameters.put("EF_REUSE_SPOOLER", new String[] { getRestSpooler().getURI() });
                    parameters.put("EF_RESET_SPOOLER_TTL", new String[] { Boolean.FALSE.toString() });
                } else {
                    throw new ResponseProcessingException(response, String.format("Unable to get vroot from empty spooler: %s", getTargetSpoolerUri()));
                }
            } else {
                throw new ResponseProcessingException(response, String.format("Error trying to get vroot from spooler: %s", getTargetSpoolerUri()));
            }
        }

        @Override
        String sdf() {
            // The file-manager plugin's SDF, placed under the ${EF_ROOT} placeholder and resolved
            // by expand.
            return expand("${EF_ROOT}/plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml");
        }

        @Override
        String serviceUri() {
            return "//com.raldanor.fm/upload";
        }

        @Override
        String filename() {
            return uploadRequest.getFilename();
        }

        @Override
        InputStream content() {
            return uploadRequest.getContent();
        }
    }

    // Submit variant of ExecutionResponse, driven by the JSON ServiceRequest. It never writes a
    // file, because filename and content return null, so build always creates an empty spooler
    // first.
    private static class SubmitResponse extends ExecutionResponse {
        private final ServiceRequest serviceRequest;
        /**
         * Cache for the resolved SDF path. sdf() is called several times during one build (service
         * lookup, debug logging, the final build call), and the cache resolves it only once per
         * request.
         */
        private String sdf;

        private SubmitResponse(final ServiceRequest serviceRequest) {
            this.serviceRequest = serviceRequest;
        }
        @Override
        public String toString() {
            return "Submit Service";
        }
        @Override
        Object entityFrom(Node result) {
            if (log().isDebugEnabled()) {
                log().debug(String.format("Service execution output\n%s", safeNodeToString(result)));
            }
            // The entity is made from the target spooler URI plus the service's XML result.
            return ServiceSubmissionResponse.of(getTargetSpoolerUri(), result);
        }
        @Override
        void addParameters(Map<String, String[]> parameters) {
            if (log().isDebugEnabled()) {
                log().debug(String.format("Submitting %s from %s", serviceRequest.getUri(), sdf()));
                log().debug(String.format("%s has these parameters %s", serviceRequest.getUri(), serviceRequest.getOptions()));
            }

            // A blank spoolerUri means the empty spooler that build just created becomes the one
            // that is reused.
            if (StringUtils.isNotBlank(serviceRequest.getSpoolerUri())) {
                setTargetSpoolerUri(serviceRequest.getSpoolerUri());
            } else {
                setTargetSpoolerUri(getRestSpooler().getURI());
            }
            // The options are copied first and EF_REUSE_SPOOLER is put after them, so an option
            // with that same name is overwritten. _actionid is added only when an action is given;
            // an empty string is still passed.
            parameters.putAll(convert(serviceRequest.getOptions()));
            parameters.put("EF_REUSE_SPOOLER", new String[] { getTargetSpoolerUri() });
            if (serviceRequest.getAction() != null) {
                parameters.put("_actionid", new String[] { serviceRequest.getAction() });
            }
        }
        /**
         * Converts the option list into a name-to-values map. A null list gives an empty map, and
         * when two options share a name the later one wins, because HashMap.put replaces the
         * earlier value.
         */
        private Map<String, String[]> convert(final List<ServiceParam> parameters) {
            final Map<String, String[]> map = new HashMap<>();
            if (null != parameters) {
                parameters.forEach(sp -> map.put(sp.getName(), sp.getValues()));
            }
            return map;
        }
        @Override
        String sdf() {
            // The client's SDF value is resolved against the current request the first time it is
            // needed.
            if (sdf == null) {
                sdf = retrievePathSDF(getContext().getRequest(), serviceRequest.getSdf());
            }
            return sdf;
        }
        @Override
        String serviceUri() {
            return serviceRequest.getUri();
        }
        @Override
        String filename() {
            return null;
        }
        @Override
        InputStream content() {
            return null;
        }
    }
    // Lists every service in the given SDF. toResponse opens a session for the resolved SDF with
    // no service URI, and the session id is then used to fetch the services, each wrapped as a
    // ServiceEntry. Any failure, including an unknown SDF, gives a 400 with the "Missing Services"
    // error.
    @Operation(
        summary = "Returns a list of all service entries associated with a specified Service Definition File (SDF).",
        description =
            """
            This endpoint returns a list of service entries from a specified Service Definition File (SDF).<br/><br/>\
            **Response**<br/><br/>\
            The response includes key details for each service:<br/><br/>\
            - `ID`: The unique identifier of the service.<br/><br/>\
            - `Name`: The name of the service.<br/><br/>\
            - `URI`: The URI associated with the service.""",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "List of service entries associated to specified SDF.",
                content =
                @Content (
                    array = @ArraySchema(
                        schema = @Schema(
                            implementation = ServiceEntry.class
                        )
                    )
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying services cannot be found.",
                content = @Content (schema = @Schema(implementation = RestError.class))
            )
        }
    )
    @GET
    @Path("/services/all")
    public Response services(
        @Parameter(
            description = "URI of SDF containing services to list.",
            required = true
        )
        @QueryParam("sdf") final String sdf
    ) {
        log().debug(String.format("SDF is %s", sdf));
        // The client's SDF value is turned into a path with retrievePathSDF, using the current
        // request. The raw value is kept only for the error message.
        final String pathSDF = retrievePathSDF(getContext().getRequest(), sdf);
        log().debug(String.format("Found %s for %s", pathSDF, sdf));
        WebServiceExecutable executable = new WebServiceExecutable(pathSDF, null, "List Services", "Missing Services", String.format("Unable to find services for %s in EF Portal", sdf)) {
            @Override
            Object entityFrom(final String id) throws Exception {
                final List<ServiceEntry> services = new ArrayList<>();
                for (com.raldanor.server.webservices.Service s : EFServiceSubmit.getInstance().getServices(id, getSdf()) ) {
                    services.add(new ServiceEntry(s));
                }
                return services;
            }
        };
        return toResponse(executable);
    }

    // Shared runner for the session-based lookups. It reads the request's _token parameter into a
    // credential named "_token", opens a session for the executable's SDF and URI, and returns 200
    // with whatever entityFrom builds from the session id. Every exception, from opening the
    // session or from entityFrom, is logged and mapped to a 400 RestError built from the
    // executable's fixed texts.
    private Response toResponse(final WebServiceExecutable executable) {
        Session session;
        try {
            Credentials credentials = new Credentials();
            credentials.setName("_token");
            credentials.setValue(getContext().getRequest().getParameter("_token"));
            session = EFServiceSubmit.getInstance().initSession(executable.getSdf(), executable.getUri(), new Credentials[] {credentials});
            return Response.ok(executable.entityFrom(session.getId())).build();
        } catch (Exception e) {
            log().error("Executing WS code", e);
            return Response.status(Response.Status.BAD_REQUEST).entity(newRestError(executable.getService(), executable.getTitle(), executable.getMessage())).build();
        }
    }
    // Builds the error entity used for 400 responses. Its type is always "rest"; the other three
    // fields come from the caller.
    private static RestError newRestError(final String service, final String title, final String message) {
        final RestError error = new RestError();
        error.setType("rest");
        error.setService(service);
        error.setTitle(title);
        error.setMessage(message);
        return error;
    }
    // Fetches one service by SDF and URI. The session is opened for that exact URI, and the
    // returned service is wrapped in the REST Service model. An unknown service or any other
    // exception gives the "Missing Service" 400.
    @Operation(
        summary =
            "Retrieves the service associated with the specified URI from the "
            + "Service Definition File (SDF).",
        description =
            """
            This endpoint retrieves a service based on its unique URI and the \
            associated Service Definition File (SDF) that contains it.""",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Service fetched by its URI.",
                content = @Content (
                    schema = @Schema(
                        implementation = Service.class
                    )
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying service cannot be found.",
                content = @Content (schema = @Schema(implementation = RestError.class))
            )
        }
    )
    @GET
    @Path("/services")
    public Response getService(
        @Parameter(
            description = "SDF URI containing service to fetch.",
            required = true
        )
        @QueryParam("sdf") final String sdf,
        @Parameter(
            description = "Service URI to fetch.",
            required = true
        )
        @QueryParam("uri") final String uri
    ) {
        final String pathSDF = retrievePathSDF(getContext().getRequest(), sdf);
        WebServiceExecutable executable = new WebServiceExecutable(pathSDF, uri, "Get Service", "Missing Service", String.format("Unable to find service %s for %s in EF Portal", uri, sdf)) {
            @Override
            Object entityFrom(final String id) throws Exception {
                // The empty StringBuilder is passed as a fresh argument on each call and is not
                // read afterwards here.
                return new Service(EFServiceSubmit.getInstance().getService(id, getSdf(), uri, new StringBuilder()));
            }
        };
        return toResponse(executable);
    }

    // Submits a service described by a ServiceRequest. All of the work happens in
    // SubmitResponse.build: service lookup (400 if missing), creation of an empty spooler,
    // parameter filling and execution.
    @Operation(
        summary = "Allows you to submit a service to the EF Portal for processing.",
        description =
            """
            This endpoint allows you to submit a service by posting a JSON request.<br/><br/>\
            **Request Details**<br/><br/>\
            The JSON payload must include:<br/><br/>\
            - `SDF`: The Service Definition File describing the service.<br/><br/>\
            - `URI`: The unique identifier defining the service.<br/><br/>\
            - `Options`: Any additional options required for submitting the service.<br/><br/>\
            **Handling Local Files**<br/><br/>\
            - If the service requires one or more local files, upload them to a spooler first \
            using the `/rest/system/spoolers/upload/{filename}` endpoint.<br/>\
            - Once uploaded, include the resulting spooler URI in the `spoolerUri` field of \
            the JSON payload.""",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Result for submitted service.",
                content =
                @Content (
                    schema = @Schema(
                        implementation = ServiceSubmissionResponse.class
                    )
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying service could not be submitted.",
                content = @Content (schema = @Schema(implementation = RestError.class))
            )
        }
    )
    @POST
    @Path("/services")
    public Response submitService(
        @Parameter(
            description = "Contains SDF, service URI, service options and spooler URI to reuse.",
            required = true
        )
        final ServiceRequest serviceRequest
    ) {
        return new SubmitResponse(serviceRequest).build();
    }
    // Deletes a spooler by running the system SDF's destroy.spooler service, with the URI passed
    // as the "_spooler" parameter. The service's XML result is only logged; on success the entity
    // is a fixed RestResponse.
    @Operation(
        summary = "Removes a spooler identified by its URI from the system.",
        description =
            """
            This endpoint deletes a spooler identified by its URI from the \
            underlying operating system hosting the EF Portal.""",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Operation completed successfully.",
                content = @Content (schema = @Schema(implementation = RestResponse.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying spooler cannot be found.",
                content = @Content (schema = @Schema(implementation = RestError.class))
            )
        }
    )
    @DELETE
    @Path("/spoolers")
    public Response deleteSpooler(
        @Parameter(
            description = "URI specifying spooler to delete.",
            required = true
        )
        @QueryParam("uri") final String uri
    ) {
        final Map<String, String[]> parameters = new HashMap<>();
        parameters.put("_spooler", new String[] { uri});
        return new AbstractResponseBuilder() {
            protected Object buildEntity(final Node result) {
                if (log().isDebugEnabled()) {
                    log().debug(String.format("Spooler delete:\n%s", safeNodeToString(result)));
                }
                return new RestResponse("System Service", "Operation completed successfully.");
            }
        }.build(CentralAuthority.SYSTEM_SDF, "//com.raldanor.system/destroy.spooler", parameters);
    }
    // Lists items in a spooler directory by delegating to the private spoolerFiles with no extra
    // parameters.
    @Operation(
        summary = "Retrieves a list of files in the spooler identified by its URI.",
        description =
            """
            This endpoint allows you to retrieve a list of items stored within \
            a specified spooler.<br/><br/>\
            **Request Details**<br/><br/>\
            - `Spooler URI`: Provide the spooler URI to identify the spooler \
            you want to query.<br/><br/>\
            - `Sub-path`: Optionally specify a sub-path within the spooler to \
            narrow the search. If no sub-path is provided, the root directory of \
            the spooler will be queried.""",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "List of items contained in spooler.",
                content =
                @Content (
                    array = @ArraySchema(
                        schema = @Schema(
                            implementation = Item.class
                        )
                    )
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying spooler cannot be found.",
                content = @Content (schema = @Schema(implementation = RestError.class))
            )
        }
    )
    @GET
    @Path("/spoolers/files")
    public Response spoolerFiles(
        @Parameter(
            description = "URI specifying spooler whose files you want listed.",
            required = true
        )
        @QueryParam("uri") final String uri,
        @Parameter(
            description = "Sub-path below path that you want to visit. The root (/) path is used if it is empty."
        )
        @QueryParam("sub") String subPath
    ) {
        return spoolerFiles(uri, subPath, new HashMap<>());
    }

    // Runs the REST plugin's browse service with "spooler" and "path" and turns the fm:items
    // element of the result into Item objects tagged with the spooler URI. A null or empty subPath
    // becomes "/". additionalParams are applied last, so they can override "spooler" or "path";
    // UploadResponse uses them to pass EF_REUSE_SPOOLER and EF_RESET_SPOOLER_TTL.
    private Response spoolerFiles(final String uri, String subPath, final Map<String, String[]> additionalParams) {
        final Map<String, String[]> parameters = new HashMap<>();
        parameters.put("spooler", new String[] { uri});
        if (isEmpty(subPath)) {
            subPath = "/";
        }
        parameters.put("path", new String[] { subPath} );
        parameters.putAll(additionalParams);
        return new AbstractResponseBuilder() {
            protected Object buildEntity(final Node result) {
                if (log().isDebugEnabled()) {
                    log().debug(String.format("Browse Spooler Data:\n%s", safeNodeToString(result)));
                }
                return Item.asList(uri, getFirstElementByTagName(result, "fm:items"));
            }
        }.build("${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml", "//com.efportal.rest/rest.browse.data", parameters);
    }
    // Streams one file into a spooler. The target spooler and destination path come from the
    // custom "spooler" and "path" headers rather than from query parameters, and a header that is
    // missing or blank counts as not given.
    @Operation(
        summary =
            "Streams a file into the specified spooler.",
        description =
            """
            This endpoint allows you to stream-upload a single file into a spooler.<br/><br/>\
            **Request Details**<br/><br/>\
            - `Spooler URI`: Specify the spooler URI using the custom `spooler` header. \
            If this header is omitted, a new spooler will be created with a default expiration \
            of `1 day`.<br/><br/>\
            - `Sub-path`: Optionally, specify a sub-path within the spooler using the custom `path` \
            header. If this header is omitted, the file will be uploaded to the spooler’s root directory.""",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Files uploaded successfully.",
                content =
                @Content(
                    schema = @Schema(
                        implementation = ServiceSubmissionResponse.class
                    )
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because files could not be uploaded.",
                content = @Content(schema = @Schema(implementation = RestError.class))
            )
        }
    )
    @POST
    @Path("/spoolers/upload/{filename}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response uploadFile(
        @Parameter(
            description = "Name of the file to upload",
            required = true
        )
        @PathParam("filename") final String filename,
        @Parameter(
            description = "File content to upload as a stream",
            required = true
        )
        final InputStream content) {
        // The headers are read from the context request, so a missing header is stored as null,
        // and UploadResponse treats null and blank the same way.
        final HttpServletRequest request = getContext().getRequest();
        final UploadRequest uploadRequest =
                new UploadRequest()
                .setFilename(filename)
                .setContent(content)
                .setSpoolerUri(request.getHeader("spooler"))
                .setPath(request.getHeader("path"));
        log().debug(String.format("Filename: %s, values in header: spooler: %s, path: %s",
                filename, uploadRequest.getSpoolerUri(), uploadRequest.getPath()));
        return new UploadResponse(uploadRequest).build();
    }
    // Lists the current user's spoolers through the system SDF's list.spoolers.data service, with
    // no parameters. The ef:list-spoolers element of the XML result is mapped to Spooler entities.
    @Operation(
        summary = "Retrieves a list of spoolers owned by the authenticated user.",
        description =
            """
            This endpoint retrieves a list of spoolers owned by the authenticated \
            user.""",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "List of spoolers.",
                content =
                @Content (
                    array = @ArraySchema(
                        schema = @Schema(
                            implementation = Spooler.class
                        )
                    )
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad request because underlying spoolers cannot be found.",
                content = @Content (schema = @Schema(implementation = RestError.class))
            )
        }
    )
    @GET
    @Path("/spoolers")
    public Response spoolers() {
        return new AbstractResponseBuilder() {
            @Override
            protected Object buildEntity(final Node result) {
                if (log().isDebugEnabled()) {
                    log().debug(String.format("List Spoolers:\n%s", safeNodeToString(result)));
                }
                return Spooler.asList(getFirstElementByTagName(result, "ef:list-spoolers"));
            }
        }.build(CentralAuthority.SYSTEM_SDF, "//com.raldanor.system/list.spoolers.data", new HashMap<>());
    }

}
