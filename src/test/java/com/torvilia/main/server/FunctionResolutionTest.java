/*
 * Checks how the runtime chooses a function's flavour and main class, and which error it answers
 * when it cannot. Every case deploys the same three classes in a new server process and makes one
 * GET call. Only the config, the environment and the JVM options vary.
 */
package com.torvilia.main.server;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FunctionResolutionTest {

    /**
     * Plain has a runner but no handler interface, and NoRunner has the interface but no runner;
     * each triggers one of the resolution errors below.
     */
    private static final List<String> SOURCES = List.of(BasicIOFunctionTest.GREETER,
            "public class Plain { public void runner() {} }",
            "public class NoRunner implements com.catalyst.basic.ZCFunction { public void run() {} }");

    private static HttpResponse<String> deployAndCall(String config, Map<String, String> environment, String... jvmOptions) throws Exception {
        try (FunctionServer server = new FunctionServer(environment, jvmOptions)) {
            server.init(FunctionServer.functionPackage(config, SOURCES));
            return server.send("GET", "/greet?name=Ada&times=2", "");
        }
    }

    @Test
    public void flavourComesFromEnvThenPropertyThenConfigAndMainBeforeExecutionMain() throws Exception {
        // The config says cron with execution.main Plain, yet the Greeter output proves that
        // basicio and the top-level main were used.
        String cronConfig = "{\"deployment\": {\"type\": \"cron\"}, \"main\": \"Greeter\", \"execution\": {\"main\": \"Plain\"}}";
        String output = "{\"output\":\"Hello Ada x2\"}";
        // In the first call, basicio in the environment overrides cron from the system property.
        // In the second call only the property is set, and it overrides the config's cron.
        assertEquals(output, deployAndCall(cronConfig, Map.of("CATALYST_FUNCTION_TYPE", "basicio"), "-DisDev=true", "-DCATALYST_FUNCTION_TYPE=cron").body());
        assertEquals(output, deployAndCall(cronConfig, Map.of(), "-DisDev=true", "-DCATALYST_FUNCTION_TYPE=basicio").body());
    }

    @Test
    public void aFunctionThatCannotBeResolvedAnswersAnError() throws Exception {
        // Each row holds a config, the expected status and the expected error message. A null
        // config leaves catalyst-config.json out of the package; config problems give 422 and
        // class problems give 400.
        String[][] cases = {
            {null, "422", "catalyst-config.json is missing. Please deploy the function package with catalyst-config.json"},
            {"not json", "422", "catalyst-config.json is invalid. Please deploy the function package with a valid catalyst-config.json"},
            {"{\"deployment\": {\"type\": \"unknown\"}, \"main\": \"Greeter\"}", "422", "catalyst-config.json is invalid. Please deploy the function package with a valid catalyst-config.json"},
            {"{\"deployment\": {\"type\": \"basicio\"}}", "400", "Please provide a valid main class name"},
            {"{\"deployment\": {\"type\": \"basicio\"}, \"main\": \"Missing\"}", "400", "Class to be executed Could not be found"},
            {"{\"deployment\": {\"type\": \"basicio\"}, \"main\": \"Plain\"}", "400", "The Main class must extend com.catalyst.basic.ZCFunction"},
            {"{\"deployment\": {\"type\": \"basicio\"}, \"main\": \"NoRunner\"}", "400", "The runner method is not found with the required parameters in the specified main class with"},
        };
        for (String[] expected : cases) {
            HttpResponse<String> response = deployAndCall(expected[0], Map.of(), "-DisDev=true");
            assertEquals(expected[0], Integer.parseInt(expected[1]), response.statusCode());
            assertEquals(expected[0], "{\"error\":\"" + expected[2] + "\"}", response.body());
        }
    }
}
