/*
 * Tests the packaged jar end to end, run as a separate process per case. One local HTTPS server,
 * started from stubs/AwsStandIn.java before all tests and stopped after them, answers the sign-in,
 * credential, API and upload calls. Each test matches the jar's output plus "exit=" and its code,
 * and some compare uploaded bytes with files in the folder the server reports.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;

/** Runs the built jar as a user does, against the stand-in in stubs/. */
class RetrieveUrlAndUploadDocTest {
    static Process standIn;
    static Path uploads;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new ProcessBuilder("java", "stubs/AwsStandIn.java").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        String line;
        // Blocks until the server prints its upload folder; if the process ends first, readLine
        // returns null and this throws NullPointerException.
        while (!(line = output.readLine()).contains("stored in ")) { }
        // The 10 skips the length of "stored in ".
        uploads = Path.of(line.substring(line.indexOf("stored in ") + 10));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    /** The output of the jar, run as the README says, and "exit=" with its code. */
    static String run(String stage, String user, String metadata, String... more) throws Exception {
        // The hosts file sends the services' host names to the local server, and the trust store
        // accepts that server's certificate.
        List<String> command = new ArrayList<>(List.of("java", "-Djdk.net.hosts.file=stubs/hosts",
                "-Djavax.net.ssl.trustStore=stubs/stand-in.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
                "-jar", "target/retrieve-url-and-upload-doc.jar", "-s", stage, "-u", user, "-m", metadata));
        command.addAll(List.of(more));
        Process tool = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child never blocks on a full pipe.
        return new String(tool.getInputStream().readAllBytes()) + "exit=" + tool.waitFor();
    }

    static void assertHas(String output, String... parts) {
        Arrays.stream(parts).forEach(part -> assertTrue(output.contains(part), output));
    }

    @Test
    void uploadsTheFileOnBetaWithTrace() throws Exception {
        Path file = Files.writeString(Files.createTempFile("doc", ".pdf"), UUID.randomUUID().toString());
        String name = UUID.randomUUID() + ".pdf";
        String output = run("beta", "beta-user", "{\"filename\":\"" + name + "\"}", "-p", "beta-pass", "-f", file + "", "-t");
        assertHas(output, "Payload = {\"filename\"", "Filepath = " + file, "URL=https://uploads.example/Beta/" + name, "exit=0");
        // Only the access key is shown; the secret key and session token print as asterisks.
        assertTrue(output.matches("(?s).*SessionCredentials=\\(ASIA\\w+, \\*\\*\\*\\*,\\*\\*\\*\\*\\).*"), output);
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(uploads.resolve("Beta/" + name)));
    }

    @Test
    void choosesThePoolAndPathFromTheStage() throws Exception {
        // Each entry is the stage argument, the expected path segment and the user prefix: "betta
        // Beta beta" runs -s betta as beta-user and expects the path /Beta/s?.
        for (String stage : new String[] {"PROD Prod prod", "devo Development devo", "betta Beta beta"}) {
            String[] s = stage.split(" ");
            assertHas(run(s[0], s[2] + "-user", "{\"filename\":\"s\"}", "-p", s[2] + "-pass", "-f", "pom.xml", "-t"),
                    "URL=https://uploads.example/" + s[1] + "/s?");
        }
    }

    @Test
    void wrongPasswordUploadsNothing() throws Exception {
        assertHas(run("beta", "beta-user", "{\"filename\":\"wrong\"}", "-p", "wrong", "-f", "pom.xml"),
                "Exception =Incorrect username or password.");
        // Sign-in fails before any URL is requested, so no file is written.
        assertFalse(Files.exists(uploads.resolve("Beta/wrong")));
    }

    @Test
    void badArgumentsEndWithTheirExitCodes() throws Exception {
        // No password gives usage and exit 1, a missing file gives 2, and metadata without a
        // filename makes the server answer 400, giving 4.
        assertHas(run("beta", "beta-user", "{}", "-f", "pom.xml"), "usage: RetrieveUrlAndUploadDoc", "exit=1");
        assertHas(run("beta", "beta-user", "{}", "-p", "beta-pass", "-f", "no/such"), "Invalid file: no/such", "exit=2");
        assertHas(run("beta", "beta-user", "{}", "-p", "beta-pass", "-f", "pom.xml"), "Failed to get preSigned URL", "exit=4");
    }

    @Test
    void publicCallsForOtherCallers() throws Exception {
        RetrieveUrlAndUploadDoc tool = new RetrieveUrlAndUploadDoc(false);
        RetrieveUrlAndUploadDoc.PoolDetails beta = new RetrieveUrlAndUploadDoc.PoolDetails(
                "BETA_USER_POOL_ID", "BETA_IDENTITY_POOL_ID", "BETA_CLIENT_ID", "us-west-2");
        String accessKey = tool.authenticate(beta, "beta-user", "beta-pass").getAWSAccessKeyId();
        // The server issues a new access key on each credentials call, so equal keys show the
        // second authenticate reused the first's credentials.
        assertEquals(accessKey, tool.authenticate(beta, "beta-user", "beta-pass").getAWSAccessKeyId());
        // The server never handed out this token, so the PUT gets 403.
        assertEquals(403, RetrieveUrlAndUploadDoc.uploadFileToPreSignedUrl("https://uploads.example/Beta/x?token=no", new byte[1]));
    }
}
