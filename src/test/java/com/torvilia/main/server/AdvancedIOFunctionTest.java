/*
 * Deploys one servlet-style function under both flavour names the runtime accepts for it, and
 * checks that the function alone shapes the answer. Each flavour gets a fresh server process. The
 * function echoes the method, a query parameter and the body, and it throws when the body is the
 * word fail, so one deployment covers both the success path and the error path.
 */
package com.torvilia.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AdvancedIOFunctionTest {

    /**
     * Compiled at test time by FunctionServer.functionPackage, which takes the class name from the
     * word after "public class", so the source must keep that declaration.
     */
    private static final String ECHO = """
            import com.catalyst.advanced.CatalystAdvancedIOHandler;
            import javax.servlet.http.HttpServletRequest;
            import javax.servlet.http.HttpServletResponse;

            public class Echo implements CatalystAdvancedIOHandler {
                public void runner(HttpServletRequest request, HttpServletResponse response) throws Exception {
                    String body = new String(request.getInputStream().readAllBytes());
                    if (body.equals("fail")) {
                        throw new IllegalStateException("asked to fail");
                    }
                    response.setStatus(202);
                    response.setContentType("text/plain");
                    response.getWriter().write(request.getMethod() + " " + request.getParameter("name") + " " + body);
                }
            }
            """;

    @Test
    public void functionReadsTheRequestAndWritesItsOwnAnswer() throws Exception {
        for (String flavour : List.of("advancedio", "applogic")) {
            // CATALYST_FUNCTION_TYPE in the environment picks the flavour, because the config
            // passed to init names only the main class.
            try (FunctionServer server = new FunctionServer(Map.of("CATALYST_FUNCTION_TYPE", flavour), "-DisDev=true")) {
                server.init(FunctionServer.functionPackage("{\"main\": \"Echo\"}", List.of(ECHO)));
                HttpResponse<String> response = server.send("PUT", "/echo?name=Ada", "a body");
                assertEquals(202, response.statusCode());
                assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/plain"));
                assertEquals("PUT Ada a body", response.body());

                // An exception thrown by the function is expected to give 500 with a plain-text
                // stack trace rather than a JSON error, and the trace's first frame is the runner.
                response = server.send("POST", "/echo", "fail");
                assertEquals(500, response.statusCode());
                assertTrue(response.body(), response.body().startsWith("java.lang.IllegalStateException: asked to fail\n\tat Echo.runner"));
            }
        }
    }
}
