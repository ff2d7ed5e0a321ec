/*
 * Checks a basic I/O function against one server process shared by the whole class. deploy sends a
 * request before init and records whether it was already answered, then deploys, so the early
 * request and the init response become fixtures that later tests read; stop closes the process
 * after all tests. The other tests cover the health check, JSON input, errors, zip entries that
 * try to leave the code directory, and code found on disk without an init.
 */
package com.torvilia.main.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BasicIOFunctionTest {

    /**
     * Shared with FunctionResolutionTest and SandboxReportingTest, so a change to its output or
     * status also changes what those tests expect.
     */
    static final String GREETER = """
            import com.catalyst.Context;
            import com.catalyst.basic.BasicIO;
            import com.catalyst.basic.ZCFunction;

            public class Greeter implements ZCFunction {
                public void runner(Context context, BasicIO basicIO) {
                    if (basicIO.getParameter("fail") != null) {
                        throw new IllegalStateException("asked to fail");
                    }
                    basicIO.setStatus(201);
                    basicIO.write("Hello " + basicIO.getParameter("name") + " x" + basicIO.getParameter("times"));
                }
            }
            """;
    /**
     * Here the main class sits under execution.main; FunctionResolutionTest shows that a top-level
     * main wins when both are given.
     */
    static final String CONFIG = "{\"deployment\": {\"type\": \"basicio\"}, \"execution\": {\"main\": \"Greeter\"}}";

    private static FunctionServer server;
    private static FutureTask<HttpResponse<String>> earlyRequest;
    private static boolean earlyRequestAnsweredBeforeInit;
    private static HttpResponse<String> init;

    @BeforeClass
    public static void deploy() throws Exception {
        server = new FunctionServer(Map.of(), "-DisDev=true");
        // The request runs on its own thread because it is expected to block until init. The
        // half-second sleep gives it time to arrive and, if it were answered early, time to finish
        // before isDone is read.
        earlyRequest = new FutureTask<>(() -> server.send("POST", "/greet?times=3", "{\"name\": \"Ada\"}"));
        new Thread(earlyRequest).start();
        Thread.sleep(500);
        earlyRequestAnsweredBeforeInit = earlyRequest.isDone();
        // The extra entry ../escaped.txt, whose content is the word outside, would resolve from
        // the code directory into the server's own directory;
        // zipEntryOutsideTheCodeDirectoryIsNotWritten checks that it never appears there.
        init = server.init(FunctionServer.functionPackage(CONFIG, List.of(GREETER), "../escaped.txt", "outside"));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void ruokAnswersV1() throws Exception {
        for (String method : List.of("GET", "POST", "DELETE")) {
            HttpResponse<String> response = server.send(method, "/ruok", "");
            assertEquals(200, response.statusCode());
            assertEquals("v1", response.body());
        }
    }

    @Test
    public void requestBeforeInitWaitsAndRunsOnceTheCodeIsLoaded() throws Exception {
        assertFalse(earlyRequestAnsweredBeforeInit);
        assertEquals(200, init.statusCode());
        HttpResponse<String> response = earlyRequest.get();
        assertEquals(201, response.statusCode());
        // The query string supplies times=3 and the JSON body supplies the name, so getParameter
        // reads from both sources; the function's write comes back wrapped in an output field.
        assertEquals("{\"output\":\"Hello Ada x3\"}", response.body());
    }

    @Test
    public void zipEntryOutsideTheCodeDirectoryIsNotWritten() throws Exception {
        assertTrue(Files.exists(server.codeDirectory.resolve("Greeter.class")));
        assertFalse(Files.exists(server.directory.resolve("escaped.txt")));
    }

    @Test
    public void bodyThatIsNotJsonAnswers400() throws Exception {
        HttpResponse<String> response = server.send("POST", "/greet", "name=Ada");
        assertEquals(400, response.statusCode());
        assertEquals("{\"error\":\"Invalid input for function. The request body should be of application/json type\"}", response.body());
    }

    @Test
    public void exceptionAnswers500WithTheStackTrace() throws Exception {
        HttpResponse<String> response = server.send("POST", "/greet", "{\"fail\": true}");
        assertEquals(500, response.statusCode());
        // The stack trace is embedded in a JSON string, so its newline and tab arrive escaped as
        // \n and \t, which is why the Java literal doubles the backslashes.
        assertTrue(response.body(), response.body().contains("java.lang.IllegalStateException: asked to fail\\n\\tat Greeter.runner"));
    }

    @Test
    public void codeAlreadyInTheDirectoryIsLoadedWithoutInit() throws Exception {
        // With the loaded flag set, no init is sent, and the files are copied in only after the
        // constructor has seen /ruok answer. The test therefore passes only if the code directory
        // is read at the request, not at start-up.
        try (FunctionServer loaded = new FunctionServer(Map.of("X_ZOHO_CATALYST_FUNCTION_LOADED", "true"), "-DisDev=true")) {
            Files.createDirectories(loaded.codeDirectory);
            for (String file : List.of("Greeter.class", "catalyst-config.json")) {
                Files.copy(server.codeDirectory.resolve(file), loaded.codeDirectory.resolve(file));
            }
            HttpResponse<String> response = loaded.send("GET", "/greet?name=Bo&times=1", "");
            assertEquals("{\"output\":\"Hello Bo x1\"}", response.body());
        }
    }
}
