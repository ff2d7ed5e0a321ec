/*
 * Runs the runtime outside local mode, with status and log descriptors given in the environment,
 * and checks the bytes that reach them. Leaving the try block closes the server, which waits for
 * the child to exit, so both files are complete before they are read.
 */
package com.torvilia.main.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SandboxReportingTest {

    @Test
    public void statusFrameAndFramedLogRecordsReachTheDescriptors() throws Exception {
        // The descriptor numbers 5 and 6 match those FunctionServer opens on log.bin and
        // status.bin. The local flag is set to false; in that mode the test expects the runtime to
        // report through these descriptors.
        FunctionServer server = new FunctionServer(Map.of("X_ZOHO_CATALYST_IS_LOCAL", "false",
                "X_ZOHO_SPARKLET_LOG_FD", "5", "X_ZOHO_SPARKLET_STATUS_FD", "6"), "-DisDev=true");
        try (server) {
            server.init(FunctionServer.functionPackage(BasicIOFunctionTest.CONFIG, List.of(BasicIOFunctionTest.GREETER)));
            assertEquals(201, server.send("POST", "/greet", "{}", "X-ZC-Forwarded-For", "/server/greet").statusCode());
        }
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 1, 1}, Files.readAllBytes(server.directory.resolve("status.bin")));

        // Each log record is framed as the bytes 2 and 1, then a four-byte big-endian length
        // (ByteBuffer's default order), then that many bytes of UTF-8 text; any other layout fails
        // the loop.
        ByteBuffer log = ByteBuffer.wrap(Files.readAllBytes(server.directory.resolve("log.bin")));
        List<String> records = new ArrayList<>();
        while (log.hasRemaining()) {
            assertEquals(2, log.get());
            assertEquals(1, log.get());
            byte[] record = new byte[log.getInt()];
            log.get(record);
            records.add(new String(record, StandardCharsets.UTF_8));
        }
        // The pattern looks for a record whose tab separators appear as the escaped text
        // backslash-t, ending with the transaction name taken from the X-ZC-Forwarded-For header.
        assertTrue(records.toString(), records.stream().anyMatch(record -> record.matches(
                "\\d+\\\\tINFO\\\\tcom\\.manageengine\\.apminsight\\.agent\\.api\\.CustomTracker\\\\tsetTransactionName\\\\tTransaction name: /server/greet")));
    }
}
