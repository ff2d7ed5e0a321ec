/*
 * Gives tests a real runtime in a separate JVM, plus the means to build and send function
 * packages. The constructor starts this class's main in a child process with its own temporary
 * directory and a free port, then polls the health path until it answers. send and init talk to
 * that port over HTTP, functionPackage compiles Java sources and zips them with a config, and
 * close stops the child and waits for it to exit.
 */
package com.torvilia.main.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * The runtime as its users run it: a plain java process of its own, with its own code directory,
 * called over HTTP.
 */
class FunctionServer implements AutoCloseable {

    /**
     * Starts the server as DefaultCoreServer.main does, on the port given.
     */
    public static void main(String[] args) throws Exception {
        // Runs in the child process; args[0] is the port the parent picked.
        DefaultCoreServer server = new DefaultCoreServer();
        server.setPort(Integer.valueOf(args[0]));
        server.start();
    }

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Created under target, relative to the working directory, and not deleted by this class, so
     * output.txt, log.bin and status.bin remain for tests to read after close.
     */
    final Path directory = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "function-server");
    /**
     * Only a path: it is passed to the child's environment with a trailing separator but is not
     * created here, which is why the loaded-code test creates it itself.
     */
    final Path codeDirectory = directory.resolve("code");
    private final Process process;
    private final int port;

    /**
     * The process's descriptors 5 and 6 are redirected to log.bin and status.bin of this server's
     * directory; the environment is added to this one's, with the runtime's own variables left
     * out and X_ZOHO_CATALYST_IS_LOCAL true unless it is given.
     */
    FunctionServer(Map<String, String> environment, String... jvmOptions) throws Exception {
        // Binding port 0 lets the system pick a free port, which is released straight away so the
        // child can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // bash -c runs exec, which replaces the shell with java after opening descriptors 5 and 6
        // on files in the working directory. The lone "bash" becomes $0, so "$@" expands to
        // exactly the java command that follows.
        List<String> command = new ArrayList<>(List.of("bash", "-c", "exec \"$@\" 5>log.bin 6>status.bin", "bash",
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(jvmOptions));
        command.add(FunctionServer.class.getName());
        command.add(String.valueOf(port));
        ProcessBuilder builder = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true)
                .redirectOutput(directory.resolve("output.txt").toFile());
        // Variables of this JVM that carry the runtime's prefixes are removed, so only the ones
        // set below and the caller's map reach the child. putAll comes last so the caller can
        // override both defaults.
        builder.environment().keySet().removeIf(key -> key.startsWith("X_ZOHO_") || key.startsWith("CATALYST_"));
        builder.environment().put("X_ZOHO_CATALYST_CODE_LOCATION", codeDirectory + File.separator);
        builder.environment().put("X_ZOHO_CATALYST_IS_LOCAL", "true");
        builder.environment().putAll(environment);
        process = builder.start();
        // Polls /ruok every 100 ms, where a refused connection surfaces as an IOException. After
        // more than 150 failures, about 15 seconds, or as soon as the child has died, it closes
        // the process and reports the child's output.
        for (int tries = 0; ; tries++) {
            try {
                if (send("GET", "/ruok", "").statusCode() == 200) {
                    return;
                }
            } catch (java.io.IOException notYet) {
                if (tries > 150 || !process.isAlive()) {
                    close();
                    throw new IllegalStateException("server did not start: " + Files.readString(directory.resolve("output.txt")));
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Headers are given as name, value pairs.
     */
    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        return send(method, path, HttpRequest.BodyPublishers.ofString(body), headers);
    }

    HttpResponse<String> send(String method, String path, HttpRequest.BodyPublisher body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).method(method, body);
        // headers must hold an even count of strings; an odd count throws
        // ArrayIndexOutOfBoundsException when the missing value is read.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> init(byte[] functionPackage) throws Exception {
        return send("POST", "/init", HttpRequest.BodyPublishers.ofByteArray(functionPackage));
    }

    /**
     * Compiles the sources, each a class of the default package, against the runtime and zips the
     * classes with the config; extra entries are name, content pairs.
     */
    static byte[] functionPackage(String config, List<String> sources, String... extraEntries) throws Exception {
        Path sourceDirectory = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "function-source");
        List<String> arguments = new ArrayList<>(List.of("-cp", System.getProperty("java.class.path"), "-d", sourceDirectory.toString()));
        for (String source : sources) {
            // The regex takes the first word after "public class", for example Greeter, so the
            // file name matches the public class, as javac requires.
            String className = source.replaceAll("(?s).*?public class (\\w+).*", "$1");
            arguments.add(Files.writeString(sourceDirectory.resolve(className + ".java"), source).toString());
        }
        // run returns 0 on success; because null streams are passed, compiler messages go to
        // System.out and System.err.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])) != 0) {
            throw new IllegalStateException("function did not compile");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Extra entries are written first, then the config if one is given, then every .class
            // file of the compile directory; all entries sit at the zip root.
            List<String> entries = new ArrayList<>(List.of(extraEntries));
            if (config != null) {
                entries.addAll(List.of("catalyst-config.json", config));
            }
            for (int i = 0; i < entries.size(); i += 2) {
                zip.putNextEntry(new ZipEntry(entries.get(i)));
                zip.write(entries.get(i + 1).getBytes());
            }
            try (var classes = Files.list(sourceDirectory)) {
                for (Path classFile : (Iterable<Path>) classes.filter(file -> file.toString().endsWith(".class"))::iterator) {
                    zip.putNextEntry(new ZipEntry(classFile.getFileName().toString()));
                    zip.write(Files.readAllBytes(classFile));
                }
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() throws Exception {
        // destroy asks the child to stop, and waitFor blocks until it has exited, so its output
        // files are complete when close returns.
        process.destroy();
        process.waitFor();
    }
}
