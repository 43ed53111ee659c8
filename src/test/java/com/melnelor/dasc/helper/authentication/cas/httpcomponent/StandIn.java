/*
 * Starts the CasStandIn server at most once per JVM as a child java process, and hands out helpers
 * set up against it. base() finds a free loopback port, launches the child, and waits for the
 * child's first output line before it caches and returns the root URL. helper(String) builds an
 * AuthenticationHelper with the fixed username and the given password.
 */
package com.melnelor.dasc.helper.authentication.cas.httpcomponent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Starts stubs/CasStandIn.java once, as a child java process on a free loopback port.
 */
final class StandIn {

    static final String USERNAME = "cas user";
    static final String PASSWORD = "secret";

    private static String base;

    /**
     * synchronized, so concurrent first calls launch only one child.
     */
    static synchronized String base() throws Exception {
        if (base == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/CasStandIn.java", String.valueOf(port), USERNAME, PASSWORD).redirectErrorStream(true).start();
            // The hook ends the child when the JVM exits, because nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Blocks until the child prints its first line. Error output is merged in, so a failed
            // start shows its first error line in the exception message.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || !line.startsWith("CAS stand-in listening")) {
                throw new IllegalStateException("CAS stand-in did not start: " + line);
            }
            base = "http://localhost:" + port;
        }
        return base;
    }

    /**
     * A helper set up with its setters against the stand-in, logging in with the given password.
     */
    static AuthenticationHelper helper(String password) throws Exception {
        AuthenticationHelper helper = new AuthenticationHelper();
        helper.setSsoServerUrlPrefix(base() + "/cas");
        helper.setSsoServerLoginUsername(USERNAME);
        helper.setSsoServerLoginPassword(password);
        helper.setServiceTokenUrl(base() + "/shirocas");
        return helper;
    }
}
