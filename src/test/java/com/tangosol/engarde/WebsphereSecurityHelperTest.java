package com.tangosol.engarde;

import static org.junit.Assert.*;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Runs with the WebSphere stand-ins of stubs/websphere on the classpath. */
public class WebsphereSecurityHelperTest {

    /** Logs in the user of the request's token parameter, and answers the token it gets back. */
    private static class TokenServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
            // The session and the remote user come from WebApp's BASIC login.
            SecurityHelper.ensureSecurityToken(request.getSession(), request.getRemoteUser(),
                    request.getParameter("token").getBytes(StandardCharsets.UTF_8));
            byte[] token = SecurityHelper.getSecurityToken();
            response.getWriter().print(token == null ? "none" : new String(token, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void helperFindsWebsphereAndKeepsTheToken() throws Exception {
        assertEquals("true\ntrue\n", WebApp.printed(() -> {
            SecurityHelper.main(new String[0]);
            return null;
        }).replace("\r", ""));
        try (WebApp app = new WebApp(Map.of("/token", new TokenServlet()))) {
            assertEquals("ticket-42", app.get("/token?token=ticket-42"));
            // Here getSecurityToken gives null, so the servlet answers "none".
            assertEquals("none", app.get("/token?token=alice@engarde"));
        }
    }
}
