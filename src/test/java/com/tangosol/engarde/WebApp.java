/*
 * Starts an embedded Jetty server for a test, maps each given servlet to its path in a
 * session-enabled context, and puts every path behind BASIC authentication against one in-memory
 * user with the role user. get requests a path as that user on the connector's actual port and
 * returns the body, and printed captures standard output around a call. The server starts in the
 * constructor and stops in close, so callers use it in try-with-resources.
 */
package com.tangosol.engarde;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.Servlet;

/** Servlets in an embedded Jetty on 127.0.0.1, behind BASIC authentication of user alice. */
class WebApp implements AutoCloseable {
    private final Server m_server = new Server();

    WebApp(Map<String, Servlet> servlets) throws Exception {
        // No port is set, so Jetty binds a free one on start; get reads it back from the
        // connector.
        ServerConnector connector = new ServerConnector(m_server);
        connector.setHost("127.0.0.1");
        m_server.addConnector(connector);
        // SESSIONS gives the context a session handler, which servlets calling request.getSession
        // need.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servlets.forEach((path, servlet) -> context.addServlet(new ServletHolder(servlet), path));

        UserStore users = new UserStore();
        users.addUser("alice", new Password("secret"), new String[]{"user"});
        HashLoginService login = new HashLoginService("engarde");
        login.setUserStore(users);
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setConstraint(constraint);
        mapping.setPathSpec("/*");
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(login);
        security.addConstraintMapping(mapping);
        context.setSecurityHandler(security);

        m_server.setHandler(context);
        m_server.start();
    }

    /** Requests the path as alice; returns the body. */
    String get(String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + ((ServerConnector) m_server.getConnectors()[0]).getLocalPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Credentials are sent up front rather than after a 401 challenge.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8)));
        // getInputStream throws on an error status, so a failed request surfaces as an
        // IOException.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the call and returns what it printed, all threads together. */
    static String printed(Callable<?> call) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for the whole JVM, so Jetty's request threads are captured too;
        // autoflush pushes each println into the buffer, and the finally restores the old stream
        // even when the call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            call.call();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Override
    public void close() throws Exception {
        m_server.stop();
    }
}
