/*
 * Exercises the engarde routers: StubManager hands out one router per type and resource, and
 * servlets in an embedded WebApp call enter, check and leave on a ServletRouter while an EJB check
 * runs inside the request. Assertions read what the routers print, captured by WebApp.printed, for
 * the principal, the outermost router and the nesting marks. A last test runs SecurityHelper
 * without the WebSphere classes on the classpath.
 */
package com.tangosol.engarde;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Map;

import javax.ejb.EJBContext;
import javax.ejb.EnterpriseBean;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EngardeTest {

    /** An EJB's context, as its container hands it over: here only its caller. */
    private static EJBContext context(String caller) {
        Principal principal = new Principal() {
            public String getName() {
                return caller;
            }

            public String toString() {
                return caller;
            }
        };
        // The proxy answers getCallerPrincipal with that principal and every other EJBContext
        // method with null.
        return (EJBContext) Proxy.newProxyInstance(EJBContext.class.getClassLoader(), new Class<?>[]{EJBContext.class},
                (proxy, method, args) -> method.getName().equals("getCallerPrincipal") ? principal : null);
    }

    private static final EnterpriseBean BEAN = new EnterpriseBean() { };

    @Test
    public void registerHandsBackOneRouterPerResource() {
        StubRouter servlet = StubManager.register("Servlet", "/register");
        StubRouter ejb = StubManager.register("EJB", "RegisterBean");
        assertTrue(servlet instanceof ServletRouter);
        assertTrue(ejb instanceof EjbRouter);
        // Registering the same type and resource again returns the same router, but reusing a
        // resource under another type throws IllegalStateException.
        assertSame(servlet, StubManager.register("Servlet", "/register"));
        assertEquals("RegisterBean", ejb.getResourceId());
        assertThrows(IllegalStateException.class, () -> StubManager.register("EJB", "/register"));
    }

    /** A servlet guarded by its router, which includes an inner one that calls an EJB. */
    private static class Outer extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            ServletRouter router = (ServletRouter) StubManager.register("Servlet", "/outer");
            // The result of enter is handed back to leave in the finally block, so router state is
            // unwound even when check or the include throws.
            Object ctx = router.enter(this, request, response);
            try {
                router.check(this, request, response);
                request.getRequestDispatcher("/inner").include(request, response);
                // Written after the include: true when the nested JSP router did not replace this
                // one as outermost.
                response.getWriter().print(ServletRouter.getOutermostRouter() == router);
            } finally {
                router.leave(this, request, response, ctx);
            }
        }
    }

    private static class Inner extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            ServletRouter router = (ServletRouter) StubManager.register("JSP", "/inner");
            Object ctx = router.enter(this, request, response);
            router.check(this, request, response);
            ((EjbRouter) StubManager.register("EJB", "AccountBean")).check(BEAN, context("alice"), new Object[0]);
            router.leave(this, request, response, ctx);
        }
    }

    @Test
    public void servletAndEjbChecksLogTheirPrincipalAndNesting() throws Exception {
        try (WebApp app = new WebApp(Map.of("/outer", new Outer(), "/inner", new Inner()))) {
            String[] body = new String[1];
            // The body goes through a one-element array because a lambda cannot assign a local
            // variable.
            String log = WebApp.printed(() -> body[0] = app.get("/outer"));
            assertEquals("true", body[0]);
            assertTrue(log, log.contains("ServletRouter.checkInternal: principal=alice"));
            // The outer servlet is logged with "> " and the included JSP with two spaces; the EJB
            // check inside the request is marked "* ", while the later one with no request running
            // gets two spaces.
            assertTrue(log, log.contains("> Servlet:/outer"));
            assertTrue(log, log.contains("  JSP:/inner"));
            assertTrue(log, log.contains("EjbRouter.checkInternal: caller=alice"));
            assertTrue(log, log.contains("* EJB:AccountBean"));
        }
        // Every leave has run, so no servlet is left current after the request.
        assertNull(ServletRouter.getServlet());

        String log = WebApp.printed(() -> ((EjbRouter) StubManager.register("EJB", "AccountBean"))
                .check(BEAN, context("bob"), new Object[]{"deposit"}));
        assertTrue(log, log.contains("EjbRouter.checkInternal: caller=bob"));
        assertTrue(log, log.contains("  EJB:AccountBean"));
    }

    @Test
    public void securityHelperSaysThisIsNotWebsphere() throws Exception {
        // Without WebSphere classes main prints false twice; carriage returns are stripped so the
        // match holds with either line separator.
        assertEquals("false\nfalse\n", WebApp.printed(() -> {
            SecurityHelper.main(new String[0]);
            return null;
        }).replace("\r", ""));
        assertThrows(UnsupportedOperationException.class, SecurityHelper::getSecurityToken);
    }
}
