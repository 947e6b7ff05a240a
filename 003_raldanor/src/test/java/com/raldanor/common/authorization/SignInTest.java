/*
 * Drives sign-in end to end against the started test portal. One test signs in through the login
 * form of a protected page, runs a service, then finds its own session in RaldaNorSessionManager's
 * list and ends it. The other creates a personal access token through the eftoken plug-in and
 * checks it with AuthenticationManager on mocked request and session objects. Each test uses its
 * own HttpClient, so its cookies, and with them its session, are its own.
 */
package com.raldanor.common.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.raldanor.TestPortal;
import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.utils.ServerUtils;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sign-in through the portal: the login form, the session's user, the session list, personal access tokens.
 */
class SignInTest {

    /**
     * Keeps only the response body of a form POST.
     */
    private static String post(HttpClient client, String path, String form) throws Exception {
        return TestPortal.post(client, path, form).body();
    }

    @Test
    void protectedPageAsksForSignInOncePerSession() throws Exception {
        HttpClient client = TestPortal.client();
        String first = TestPortal.get(client, "/demo/demo.xml").body();
        // The first visit shows the password field and no error message.
        assertTrue(first.contains("name=\"_password\""), first);
        assertFalse(first.contains("class=\"error\""), first);
        // A wrong password brings back the form with the refusal text.
        String refused = post(client, "/demo/demo.xml", "_username=efadmin&_password=wrong");
        assertTrue(refused.contains("The username or password is wrong."), refused);
        // The right credentials answer with a page that links the hello service.
        assertTrue(post(client, "/demo/demo.xml", "_username=efadmin&_password=admin4ef").contains("?_service=hello"));
        // The name after from comes from the session's signed-in user, not from a parameter.
        String run = TestPortal.get(client, "/demo/demo.xml?_uri=//com.efportal.demo/hello&who=Ann").body();
        assertTrue(run.contains("Hello Ann, from efadmin"), run);

        // the session is listed, as ef:session-list says it, and ends when invalidated
        String cookie = ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().get(0).getValue();
        RaldaNorSessionManager sessions = Utils.locate(RaldaNorSessionManager.class);
        Element list = sessions.getSessionList().toNode();
        NodeList listed = list.getElementsByTagName("ef:session");
        Element mine = null;
        for (int i = 0; i < listed.getLength(); i++) {
            // The listed id is a prefix of the cookie value, so startsWith picks this client's
            // session out of any others.
            if (cookie.startsWith(((Element) listed.item(i)).getAttribute("id"))) {
                mine = (Element) listed.item(i);
            }
        }
        assertEquals("ef:session-list", list.getNodeName());
        assertEquals("efadmin", mine.getAttribute("user"));
        // A form sign-in is listed with the authority system.
        assertEquals("system", mine.getAttribute("authority"));
        assertTrue(Long.parseLong(mine.getAttribute("last-access")) >= Long.parseLong(mine.getAttribute("created")));
        // invalidate returns true for the live session, after which the same client is asked to
        // sign in again.
        assertTrue(sessions.invalidate(mine.getAttribute("id")));
        assertTrue(TestPortal.get(client, "/demo/demo.xml").body().contains("name=\"_password\""));
    }

    @Test
    void signedInUserGetsATokenThatSignsInThroughEftoken() throws Exception {
        HttpClient client = TestPortal.client();
        post(client, "/demo/demo.xml", "_username=efuser&_password=user4ef");
        String page = TestPortal.get(client, "/eftoken/eftoken.xml?_uri=//com.raldanor.eftoken/create.token").body();
        // The page shows the token as 64 lowercase hexadecimal characters inside a pre element.
        Matcher token = Pattern.compile("<pre>([0-9a-f]{64})</pre>").matcher(page);
        assertTrue(token.find(), page);
        assertEquals("efuser", signIn(token.group(1)));
        // A token of the right form that was never created signs nobody in.
        assertNull(signIn("0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"));
    }

    /**
     * @return the user the token signs in, or {@code null}
     */
    private static String signIn(String token) {
        // Only _token and getSession are stubbed; other request calls return Mockito's defaults.
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        when(request.getParameter("_token")).thenReturn(token);
        when(request.getSession()).thenReturn(session);
        // The REST login service is asked to authenticate with the authority eftoken.
        boolean authorized = Utils.locate(AuthenticationManager.class).authenticate("//com.efportal.rest/login",
                request, mock(HttpServletResponse.class), "eftoken").isAuthorized();
        if (!authorized) {
            // A refused token must leave no user in the session.
            verify(session, never()).setAttribute(eq(ServerUtils.USER), any());
            return null;
        }
        ArgumentCaptor<User> user = ArgumentCaptor.forClass(User.class);
        // Success stores the user and the eftoken authority in the session and changes the session
        // id.
        verify(session).setAttribute(eq(ServerUtils.USER), user.capture());
        verify(session).setAttribute(ServerUtils.AUTHORITY, "eftoken");
        verify(request).changeSessionId();
        return user.getValue().getUsername();
    }
}
