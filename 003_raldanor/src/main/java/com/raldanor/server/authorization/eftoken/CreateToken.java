package com.raldanor.server.authorization.eftoken;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The scriptlet of service {@code //com.raldanor.eftoken/create.token}: issues a {@link Token} to the
 * signed-in user and answers {@code <ef:token>value</ef:token>}.
 */
public class CreateToken {

    private final ScriptletEnvironment env;

    public CreateToken(ScriptletEnvironment env) {
        this.env = env;
    }

    public Node run() {
        Document d = XMLUtils.createDocument();
        Element token = d.createElementNS(XMLUtils.EF_NS, "ef:token");
        token.setTextContent(env.createToken(env.getEnvironment()).getValue());
        d.appendChild(token);
        return token;
    }
}
