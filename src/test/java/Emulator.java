/*
 * Starts the game in headless MicroEmulator from a temporary JAD, then swaps the emulator host for
 * a proxy that answers getAppProperty from settings and counts notifyDestroyed. Every midlet call
 * reloads settings from the project's JAD and points both server URLs at the content server. That
 * server runs as a child process, and its log lines after the first are gathered into served.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: the game started once per JVM in headless MicroEmulator, as the host starts it,
 * with the JAD settings a test sets, and the stand-in content server of stubs/ on a free port.
 * The host's notifyDestroyed is counted instead of ending the emulator, so later tests go on.
 */
final class Emulator {
    /**
     * Cleared and reloaded on each midlet call, so a test's changes last only until the next call.
     */
    static final Properties settings = new Properties();
    /**
     * A synchronized list, since the reader thread adds to it while tests read it.
     */
    static final List<String> served = new Vector<String>();
    static int destroyed;
    static String plainUrl;
    private static Blocks midlet;

    static synchronized Blocks midlet() throws Exception {
        if (midlet == null) {
            File jad = File.createTempFile("blocks", ".jad");
            jad.deleteOnExit();
            try (FileWriter out = new FileWriter(jad)) {
                // Blocks-Mode 0 is the only attribute the first start can read, and load starts a
                // sync only for modes 1 and 3.
                out.write("Blocks-Mode: 0\n");
            }
            Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "Blocks"});
            midlet = (Blocks) MIDletBridge.getCurrentMIDlet();
            final MicroEmulator host = MIDletBridge.getMicroEmulator();
            // Installed after start-up, so only later property reads and destroy calls go through
            // the proxy.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
                    new Class[]{MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getAppProperty")) {
                        return settings.getProperty((String) args[0]);
                    }
                    if (method.getName().equals("notifyDestroyed")) {
                        destroyed++;
                        return null;
                    }
                    // Every other method goes on to the original host.
                    return method.invoke(host, args);
                }
            }));
            startStub();
        }
        settings.clear();
        // A relative path, so the tests must run from the project root.
        try (InputStream in = new FileInputStream("src/main/jad/blocks.jad")) {
            settings.load(in);
        }
        // plainUrl is set by startStub during the first call, before this line runs.
        settings.setProperty("Blocks-Plain-URL", plainUrl + "/plain");
        settings.setProperty("Blocks-Secure-URL", plainUrl + "/secure");
        return midlet;
    }

    private static void startStub() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released again so that the server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        plainUrl = "http://127.0.0.1:" + port;
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the server's source file with the current JDK's java launcher; stderr is merged
        // into the same log.
        final Process stub = new ProcessBuilder(java, "stubs/ContentServer.java", "" + port).redirectErrorStream(true).start();
        // The server process is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        final BufferedReader log = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Blocks until the server writes its first line, which is then dropped rather than added
        // to served.
        log.readLine();
        new Thread(() -> {
            try {
                // Collects each later line until the server's output ends.
                for (String line; (line = log.readLine()) != null; ) {
                    served.add(line);
                }
            } catch (java.io.IOException e) {
            }
        }).start();
    }
}
