/*
 * Runs PingLuna as a child java process with this JVM's classpath and luna.slots, captures its
 * merged output, and checks each command's text. Signatures the child prints are verified here
 * against the certificate read straight from the token file. The loop commands run with short
 * sessions and are stopped as soon as their output matches the expected sign, reconnect, sign
 * sequence.
 */
package dk.dortaren.nsp.nll;

import dk.sosi.seal.xml.XmlUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * PingLuna's commands, each started in a JVM of its own as a user starts it, on the stand-in HSM with
 * stubs/token.p12 in slot 1 (system property luna.slots, set by the build).
 */
public class TestPingLuna {
    /**
     * One whole printed signature line, exactly 344 Base64 characters and a newline; the loop
     * commands' regexes use it to recognise a signature.
     */
    private static final String SIGNATURE = "[A-Za-z0-9+/=]{344}\n";

    private static String run(String... args) throws Exception {
        return run(null, null, args);
    }

    /**
     * @return what PingLuna prints on both streams, up to its end or to the first match of until.
     */
    private static String run(String sessionSeconds, Pattern until, String... args) throws Exception {
        // The child uses the same java binary and classpath, and gets luna.slots passed on so it
        // opens the same token files.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dluna.slots=" + System.getProperty("luna.slots")));
        if (sessionSeconds != null) {
            // Makes each login in the child end by itself after that many seconds.
            command.add("-Dluna.sessionSeconds=" + sessionSeconds);
        }
        command.add(PingLuna.class.getName());
        command.addAll(Arrays.asList(args));
        // Error output is merged in, so usage messages and stack traces show up in the returned
        // text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Kills the child after 60 seconds, which ends the read loop below at end of stream
        // instead of hanging the test. The finally block interrupts this thread when the child
        // ends sooner.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(60000);
                process.destroy();
            } catch (InterruptedException e) {
                // The command ended in time.
            }
        });
        watchdog.start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
                // The pattern is matched against all output so far, not just this line, so it may
                // span lines. Breaking here is how the loop commands, which do not end on their
                // own, are stopped; the finally block then destroys the child.
                if (until != null && until.matcher(out).find()) {
                    break;
                }
            }
        } finally {
            watchdog.interrupt();
            process.destroy();
        }
        return out.toString();
    }

    /**
     * Opens luna.slots as one file name, so it expects a single slot. It reads alias system with
     * password secret, the password the tests pass to the child.
     */
    private static X509Certificate tokenCertificate() throws Exception {
        KeyStore token = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("luna.slots"))) {
            token.load(in, "secret".toCharArray());
        }
        return (X509Certificate) token.getCertificate("system");
    }

    private static boolean verifies(byte[] data, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(tokenCertificate());
        verifier.update(data);
        return verifier.verify(Base64.getDecoder().decode(signature));
    }

    private static void assertFinds(String regex, String out) {
        // DOTALL lets .* run across lines; the whole output becomes the failure message.
        Assert.assertTrue(out, Pattern.compile(regex, Pattern.DOTALL).matcher(out).find());
    }

    @Test
    public void login() throws Exception {
        Assert.assertEquals("Login...\n", run("-password", "secret", "login"));
    }

    @Test
    public void slotsNamesTheTokens() throws Exception {
        Assert.assertTrue(run("-password", "secret", "slots").contains("Number of slots: 1\nSlot: 1 token label: token\n"));
    }

    @Test
    public void keystore() throws Exception {
        Assert.assertEquals("Login...\nFetching keystore...\n", run("-password", "secret", "keystore"));
    }

    @Test
    public void certificateShowsTheFixedSubjectDN() throws Exception {
        String out = run("-password", "secret", "certificate");
        // The printed subject must be the name of the X500 principal decoded from the token's own
        // certificate.
        Assert.assertTrue(out, out.endsWith("SubjectDN: " + tokenCertificate().getSubjectX500Principal().getName() + "\n"));
    }

    @Test
    public void signsWithTheTokensKey() throws Exception {
        Matcher signed = Pattern.compile("'Hello, World!' signed and base64 to '(.*)'").matcher(run("-password", "secret", "sign"));
        Assert.assertTrue(signed.find());
        Assert.assertTrue(verifies("Hello, World!".getBytes(StandardCharsets.UTF_8), signed.group(1)));
    }

    @Test
    public void multiSignsInThePool() throws Exception {
        assertFinds("20 iterations took \\d+ ms with 4 threads", run("-password", "secret", "-iterations", "20", "-numOfThreads", "4", "multi"));
    }

    @Test
    public void nllSignsTheIDCard() throws Exception {
        // Output before <?xml is skipped as log text. If the marker is missing, indexOf gives -1
        // and substring throws StringIndexOutOfBoundsException.
        String out = run("-password", "secret", "nll");
        Element card = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(out.substring(out.indexOf("<?xml")))))
                .getElementsByTagName("IDCard").item(0);
        // The check is that SignatureValue signs the card's serialized form without that element.
        // It is removed, the rest serialized with XmlUtil.node2String, and those bytes verified.
        // removeChild needs SignatureValue to be a direct child of IDCard.
        Node signature = card.getElementsByTagName("SignatureValue").item(0);
        card.removeChild(signature);
        byte[] signedData = XmlUtil.node2String(card, false, false).getBytes(StandardCharsets.UTF_8);
        Assert.assertTrue(verifies(signedData, signature.getTextContent()));
    }

    /*
     * The loop commands, each with sessions that end after 7 seconds: they sign, see the session gone, log in
     * again their own way and sign again.
     */
    private static void assertSignsAgainAfterTheSessionDrops(String regex, String command) throws Exception {
        // The same regex both stops the run at its first match and is asserted on the output. A
        // run that never reaches it ends at the watchdog or at end of output, and then fails here.
        assertFinds(regex, run("7", Pattern.compile(regex, Pattern.DOTALL), "-password", "secret", command));
    }

    @Test
    public void interactiveReinitsAndReloads() throws Exception {
        // Signs, sees the session gone, logs in and reinits, then signs the same text again.
        assertSignsAgainAfterTheSessionDrops("'some text' signed.*Not logged in\\..*Login\\.\\.\\..*reinit done\\..*'some text' signed", "interactive");
    }

    @Test
    public void vaultEnsuresTheConnection() throws Exception {
        // A signature line, then the vault's reconnect message, then the next prompt and a second
        // signature.
        assertSignsAgainAfterTheSessionDrops("\n" + SIGNATURE + ".*Reconnected to Luna.*sign something\n" + SIGNATURE, "vault");
    }

    @Test
    public void reconnectLogsInAgain() throws Exception {
        // A signature, the lost login noticed and a new Login..., then Luna in use again and
        // another signature.
        assertSignsAgainAfterTheSessionDrops("Using Luna\\.\n" + SIGNATURE + ".*Not logged in - reconnecting\nLogin\\.\\.\\.\n.*Using Luna\\.\n" + SIGNATURE, "reconnect");
    }

    @Test
    public void withoutPasswordPrintsTheUsage() throws Exception {
        String out = run("sign");
        // Without -password the option parser's usage text is expected: it names the missing
        // option and lists it among the options.
        Assert.assertTrue(out, out.contains("Option \"-password\" is required") && out.contains(" -password VAL "));
    }

    @Test
    public void unknownCommandIsNamed() throws Exception {
        // trim drops the trailing newline, and the exact text is required.
        Assert.assertEquals("'bogus' is not a suitable command.", run("-password", "secret", "bogus").trim());
    }
}
