/*
 * Exposes three admin REST endpoints under /monitor: listing logged-in sessions, force-logging-out
 * every session of one user, and summarising license usage, each returned as JSON. The session
 * endpoints share one path: an admin check on the current context user, then a fresh session list
 * fetched through the located RaldaNorSessionManager, and on success either a mapped list of
 * Session objects or one invalidate call per matching session. The license endpoint instead uses a
 * boolean authorization check and reads the LicenseManager status document. Every failure goes
 * through newErrorResponse, so all errors share one RestError shape.
 */
package com.raldanor.rest.monitor;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestError;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;
import com.raldanor.server.RaldaNorSessionManager;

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

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.w3c.dom.Element;

/** Monitor service */
@OpenAPIDefinition(
    info =
        @Info(
            title = "EF Portal REST API",
            description = "EF Portal REST API to manage GRID, MONITOR, and SYSTEM endpoints.",
            contact =
                @Contact(
                    name = "Acme Corp",
                    url = "https://www.acme.example/",
                    email = "info@acme.example"),
            version = "1.0"),
    tags =
        @Tag(
            name = "eftoken",
            description =
                "Your personal access token is used for authentication when using the"
                    + " EF Portal REST API.\n\n"
                    + "Find your personal access token in your EF Portal Settings page."),
    externalDocs =
        @ExternalDocumentation(
            description = "Find out more", url = "https://www.acme.example/docs/rest/"),
    security = @SecurityRequirement(name = "eftoken"))
@SecurityScheme(
    name = "eftoken",
    type = SecuritySchemeType.HTTP,
    description =
        "Your personal access token is used for authentication when using the"
            + " EF Portal REST API.\n\n"
            + "Find your personal access token in your EF Portal Settings page.",
    scheme = "bearer",
    bearerFormat = "EF Portal personal access token")
@Path("/monitor")
@Produces("application/json")
@Consumes("application/json")
public class MonitorService {

  /**
   * Returns a list of users who are currently logged into RaldaNor.
   *
   * @return a {@link Response} object containing details of currently logged users.
   */
  @Operation(
      summary = "Displays a list of all users currently logged into the system.",
      description =
          "**Logged-In Users Details**<br/><br/>"
              + "This endpoint performs a GET operation to retrieve information about users currently logged into the system.",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "Returns a list of users who are currently logged in.",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Session.class))))
        ,
        @ApiResponse(
            responseCode = "400",
            description = "Bad request because logged users cannot be found.",
            content = @Content(schema = @Schema(implementation = RestError.class)))
        ,
        @ApiResponse(
            responseCode = "401",
            description =
                "An unauthorized request because you do not have admin privileges.",
            content = @Content(schema = @Schema(implementation = RestError.class)))
      },
      extensions = {
        @Extension(
            properties = {
              @ExtensionProperty(
                  name = "x-badges",
                  value = """
[{"name":"ADMIN ONLY","label":"ADMIN ONLY","color":"red"}]""",
                  parseValue = true)
            })
      })
  @GET
  @Path("/users")
  public Response users() {
    // The try covers only the authorization failure; no other exception is caught here, so any
    // other error raised while reading or mapping the session list leaves this method uncaught.
    try {
      // check user is authorized to read users
      AuthorizationChecks.checkAdminAuthorization(ContextUtils.getContext().getUser(), "read");
      // The list is fetched again on every request, so the response reflects the sessions open at
      // this moment, and it is turned into a DOM element so the same node can feed both the debug
      // log and the mapping below.
      Element sessionList = getSessionList().toNode();
      // safeNodeToString is used so the debug dump of the XML goes through RestUtils rather than
      // direct serialisation.
      RestUtils.log().debug(String.format("Session list\n%s", RestUtils.safeNodeToString(sessionList)));
      // Session.asList maps the session XML into the objects declared as the 200 response schema,
      // which are serialised as a JSON array.
      return Response.ok().entity(Session.asList(sessionList)).build();
    } catch (UnauthorizedOperationException e) {
      // Logs the rejected caller and the exception at error level before answering, so denied
      // admin calls leave a trace in the server log.
      RestUtils.log()
          .error(
              String.format(
                  "User %s is not authorized to list logged users", ContextUtils.getContext().getUser()), e);
      // Answers 401 with a RestError whose service field is "users", matching the endpoint path
      // segment.
      return newErrorResponse(
          "users", "Unauthorized to query users currently logged in", Response.Status.UNAUTHORIZED);
    }
  }

  // Looks up the session manager through Utils.locate on each call instead of holding a field, so
  // the class keeps no state of its own between requests.
  private RaldaNorSessionManager getSessionManager() {
    return Utils.locate(RaldaNorSessionManager.class);
  }

  // Shared by users and logout, and each call asks the manager again, so the two endpoints never
  // reuse an older list.
  private SessionDetailsList getSessionList() {
    return getSessionManager().getSessionList();
  }

  // Builds the common error body; only service, message and HTTP status vary, while the title is
  // always "Monitoring Error" and the type is always "rest".
  private Response newErrorResponse(String service, String message, Response.Status status) {
    RestError restError = new RestError();
    restError.setService(service);
    restError.setMessage(message);
    restError.setTitle("Monitoring Error");
    restError.setType("rest");
    // The status passed in becomes the HTTP status, so callers choose 400 or 401 while the body
    // format stays the same.
    return Response.status(status).entity(restError).build();
  }

  /**
   * Force logout of an RaldaNor active user session.
   *
   * @param name the name of the user to logout
   * @return Success or failure confirmation
   */
  @Operation(
      summary = "Logs out a user by specifying their username.",
      description =
          "**Force User Logout Details**<br/><br/>"
              + "This endpoint performs a POST operation to forcibly log out a specified user.",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "Indicates the user was successfully logged out.",
            content = @Content(schema = @Schema(implementation = RestResponse.class)))
        ,
        @ApiResponse(
            responseCode = "400",
            description = "Bad request because user could not be logged out.",
            content = @Content(schema = @Schema(implementation = RestError.class)))
            ,
        @ApiResponse(
            responseCode = "401",
            description =
                "An unauthorized request because you do not have admin privileges.",
            content = @Content(schema = @Schema(implementation = RestError.class)))
      },
      extensions = {
        @Extension(
            properties = {
              @ExtensionProperty(
                  name = "x-badges",
                  value = """
[{"name":"ADMIN ONLY","label":"ADMIN ONLY","color":"red"}]""",
                  parseValue = true)
            })
      })
  @POST
  @Path("/users/logout/{name}")
  public Response logout(
      @Parameter(description = "User to logout identified by name", required = true)
          @PathParam("name")
          String name) {
    // Requires "write" rather than the "read" used for listing, because this call ends sessions
    // instead of only viewing them.
    try {
      // check user is authorized to kill users session
      AuthorizationChecks.checkAdminAuthorization(ContextUtils.getContext().getUser(), "write");
      // Gathers every session whose username equals the path value exactly, case-sensitive; with
      // three open sessions, two of them for "alice", a request for alice collects both.
      List<SessionDetails> details =
          StreamSupport.stream(getSessionList().spliterator(), false)
              .filter(sd -> name.equals(sd.getUsername()))
              .collect(Collectors.toList());
      // A user with no open sessions, including an unknown name, gets 400 rather than a success,
      // so callers can tell that nothing was logged out.
      if (details.isEmpty()) {
        return newErrorResponse(
            "logout", String.format("No sessions found for %s", name), Response.Status.BAD_REQUEST);
      }
      // Each matching session is invalidated by its id, so a user logged in from several places
      // loses all of them in one call; in the example above both alice sessions end and the third
      // stays open.
      details.forEach(sd -> getSessionManager().invalidate(sd.getId()));
      // Success is reported after the loop, and the body does not say how many sessions were
      // ended.
      return Response.ok(new RestResponse("Monitor Service", "User logged out successfully.")).build();
    } catch (UnauthorizedOperationException e) {
      // The denied caller is logged with the exception, the same way as in users.
      RestUtils.log()
          .error(
              String.format("User %s is not authorized to logout users", ContextUtils.getContext().getUser()), e);
      // The 401 body names "logout" as its service so clients can tell which endpoint refused
      // them.
      return newErrorResponse("logout", "Unauthorized to logout users", Response.Status.UNAUTHORIZED);
    }
  }

  /**
   * Returns a summary of the current usage of licenses.
   *
   * @return a {@link Response} object containing details of current used licenses.
   */
  @Operation(
      summary = "Provides a summary of the current license usage.",
      description =
          "**License Usage Details**<br/><br/>"
              + "This endpoint performs a GET operation to retrieve license usage information.",
      responses = {
        @ApiResponse(
            responseCode = "200",
            description = "Returns a list of currently used licenses.",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = License.class))))
        ,
        @ApiResponse(
            responseCode = "400",
            description = "Bad request because used licenses cannot be found.",
            content = @Content(schema = @Schema(implementation = RestError.class)))
            ,
        @ApiResponse(
            responseCode = "401",
            description =
                "An unauthorized request because you do not have admin privileges.",
            content = @Content(schema = @Schema(implementation = RestError.class)))
      },
      extensions = {
        @Extension(
            properties = {
              @ExtensionProperty(
                  name = "x-badges",
                  value = """
[{"name":"ADMIN ONLY","label":"ADMIN ONLY","color":"red"}]""",
                  parseValue = true)
            })
      })
  @GET
  @Path("/licenses")
  public Response licenses() {
    // When the context reports running on EC2, the endpoint ends here and returns an empty JSON
    // array without calling the license manager or running the check below.
    if (Utils.locate(RaldaNorContext.class).isRunningOnEc2()) {
      return Response.ok().entity(Collections.EMPTY_LIST).build();
    }

    // This endpoint checks by username against the "admin-only" resource and branches on a
    // boolean, rather than catching an exception as the session endpoints do.
    if (AuthorizationChecks.checkAuthorization(
        ContextUtils.getContext().getUser().getUsername(), "admin-only", "read")) {
      // Takes the root element of the license status document, which holds the license-list
      // element read below.
      Element licenseStatus = Utils.locate(LicenseManager.class).getStatus().getDocumentElement();
      RestUtils.log().debug(String.format("License list\n%s", RestUtils.safeNodeToString(licenseStatus)));
      // Only the first ef:license-list child is mapped by License.asList into the array declared
      // as the 200 schema.
      return Response.ok()
          .entity(License.asList(XMLUtils.getFirstChildElementByTagName(licenseStatus, "ef:license-list")))
          .build();
    } else {
      // No exception exists on this path, so the denial is logged with only the user's
      // description.
      RestUtils.log()
          .error(
              String.format(
                  "User %s is not authorized to list used licenses", ContextUtils.getContext().getUser()));
      // Uses the same 401 error shape as the session endpoints, with "licenses" as the service
      // name.
      return newErrorResponse(
          "licenses", "Unauthorized to query used licenses", Response.Status.UNAUTHORIZED);
    }
  }
}
