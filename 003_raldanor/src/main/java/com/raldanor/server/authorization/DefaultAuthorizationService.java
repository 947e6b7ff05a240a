package com.raldanor.server.authorization;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.utils.Utils;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The authority an agent names: its login form is {@code <name>.login} (see
 * {@link AbstractAuthorizationService}) or the default user and password form; its program is
 * {@code ${EF_ROOT}/plugins/<name>/bin/ef.auth} (or {@code authorization.<name>.bin}), run with the
 * login form's options, the user's name as EF_USER and the password as {@code _password}.
 */
public class DefaultAuthorizationService extends AbstractAuthorizationService
{
    private boolean credentials;

    public DefaultAuthorizationService(String name)
    {
        super(name);
    }

    /**
     * Also takes the user from the request parameters {@code _username}, {@code _password} and
     * {@code _domain}.
     */
    @Override
    public void init(String URI, HttpServletRequest request)
    {
        // the login form names the options that the process gets
        NodeList options = ((Element) toNode(false)).getElementsByTagName("ef:option");
        for (int i = 0; i < options.getLength(); i++) {
            credentials |= request.getParameter(((Element) options.item(i)).getAttribute("id")) != null;
        }
        super.init(URI, request);
        setURI(URI);
        String username = request.getParameter("_username");
        if (!Utils.isVoid(username)) {
            setUser(new User(username.trim(), request.getParameter("_password"), request.getParameter("_domain")));
        }
    }

    /**
     * @return true when the request holds a value for an option of the login form
     */
    public boolean hasCredentials()
    {
        return credentials;
    }

    /**
     * Runs the authority's program.
     */
    @Override
    public AuthorizationService execute()
    {
        run();
        return this;
    }

    @Override
    protected String createDefaultBin()
    {
        return Utils.expand("${EF_ROOT}/plugins/" + name() + "/bin/");
    }

    @Override
    protected String createCommandScript()
    {
        return "'" + bin() + "ef.auth'";
    }

    @Override
    protected String createDefaultLogin()
    {
        return "<ef:login xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" title=\"Login\">"
                + "<ef:option id=\"_username\" label=\"Username\" type=\"text\"/>"
                + "<ef:option id=\"_password\" label=\"Password\" type=\"password\"/></ef:login>";
    }
}
