/*
 * A command-line tool that logs into a Luna HSM slot, loads the Luna KeyStore, fetches a
 * certificate and private key by alias, and signs text with SHA1withRSA. Signing runs once, across
 * a thread pool, or in endless loops that re-establish the connection. args4j fills the annotated
 * fields, and run dispatches on the first positional argument. The methods share state through the
 * slotManager, lunaKeyStore, lunaCertificate and lunaKey fields, so signing needs the chain login,
 * fetchKeystore, certificate, fetchLunaKey to have run first. The nll and vault commands go
 * through LunaCredentialVault instead, and nll builds a signed SOSI ID card from it.
 */
package dk.dortaren.nsp.nll;

import com.safenetinc.luna.LunaSessionManager;
import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.UserRole;
import com.safenetinc.luna.provider.LunaProvider;

import dk.dortaren.nsp.nll.security.LunaX509Certificate;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.SecurityTokenResponse;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.w3c.dom.Document;

public class PingLuna {

    /**
     * When null, login, vault, reconnect and interactive use slot 1; nll then leaves the vault's
     * own slot setting untouched.
     */
    @Option(name = "-slot", usage = "The slot number in the Luna SA", required = false)
    private Integer slot;

    @Option(name="-password", usage="Password for the specified slot", required=true)
    private String password;

    /**
     * When null, getKeyAlias falls back to CredentialVault.KEY_ALIAS_SYSTEM, and certAlias
     * likewise falls back to CERT_ALIAS_SYSTEM.
     */
    @Option(name="-keyAlias", usage="the private key alias", required=false)
    String keyAlias;

    @Option(name="-certAlias", usage="the certificate alias", required=false)
    String certAlias;

    /**
     * Number of signing jobs that multi submits to the pool.
     */
    @Option(name="-iterations", usage="number of signing jobs", required=false)
    private int iterations = 1000;

    /**
     * Fixed pool size in multi; with the defaults, 1000 jobs spread over 100 threads give about 10
     * jobs per thread.
     */
    @Option(name="-numOfThreads", usage="number of threads in pool", required=false)
    private int numOfThreads = 100;

    /**
     * The first element selects the command; with no positional argument, get(0) throws
     * IndexOutOfBoundsException, which main does not catch.
     */
    @Argument
    private List<String> arguments = new ArrayList<>();

    /**
     * login sets this, fetchKeystore fills lunaKeyStore, certificate fills lunaCertificate, and
     * fetchLunaKey or vault fills lunaKey, which both signing methods read.
     */
    private LunaSlotManager slotManager = null;
    private KeyStore lunaKeyStore = null;
    private Certificate lunaCertificate = null;
    private String signedText = null;
    private Key lunaKey;


    public void run() {
        // nll is handled before the provider is inserted, so it runs without this insertion, and
        // the later "nll" case in the switch is never reached.
        if (arguments.get(0).equals("nll")) {
            nll();
            return;
        }

        // Puts the Luna provider at preference position 3, which makes the "Luna" KeyStore type
        // that fetchKeystore asks for by name available.
        Security.insertProviderAt(new LunaProvider(), 3);

        switch (arguments.get(0)) {
            case "login":
                login();
                break;
            case "slots":
                displaySlots();
                break;
            case "keystore":
                fetchKeystore();
                break;
            case "certificate":
                certificate();
                break;
            case "sign":
                sign();
                break;
            case "multi":
                multi();
                break;
            case "nll":
                nll();
                break;
            case "interactive":
                interactive();
                break;
            case "vault":
                vault();
                break;
            case "reconnect":
                reconnect();
                break;
            default:
                // An unknown command exits with -1 before logout is attempted.
                System.err.printf("'%s' is not a suitable command.", arguments.get(0));
                System.exit(-1);
        }
        // Only commands that return get here; vault, reconnect and interactive loop forever.
        slotManager.logout();
    }

    /**
     * Any exception, including a NullPointerException while slotManager is still null, counts as
     * not logged in.
     */
    private boolean isLoggedIn() {
        try {
            return slotManager.isLoggedIn();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Configures the vault with slot 1 as the default, then every 5 seconds calls ensureConnection
     * and signs a random UUID; failures are printed and the loop goes on.
     */
    private void vault() {
        LunaCredentialVault vault = new LunaCredentialVault();
        vault.setPassword(this.password);
        vault.setSlot(this.slot != null ? this.slot : 1);
        vault.setCertAlias(getCertAlias());
        vault.setKeyAlias(getKeyAlias());
        vault.init();

        while(true) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            System.out.printf("[%s] Ensuring Luna connection..\n", new Date().toString());
            vault.ensureConnection();
            try {
                System.out.printf("[%s] Using Luna to sign something\n", new Date().toString());
                // The pair is re-read from the vault on every round, so each signature uses
                // whatever key the vault holds after ensureConnection.
                CredentialPair systemCredentialPair = vault.getSystemCredentialPair();
                this.lunaKey = systemCredentialPair.getPrivateKey();
                this.lunaCertificate = systemCredentialPair.getCertificate();
                System.out.println(XmlUtil.toBase64(signOrThrow(UUID.randomUUID().toString())));
            }
            catch (Throwable t) {
                System.out.println(t.getClass() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Logs in and loads the certificate and key once, then polls every 5 seconds, rebuilding the
     * session when isLoggedIn reports false and signing otherwise.
     */
    private void reconnect() {
        certificate();
        fetchLunaKey();
        while(true) {
            System.out.printf("[%s] Wait for 5 seconds..\n", new Date().toString());
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            System.out.printf("[%s] Ensuring Luna connection.\n", new Date().toString());
            if (!isLoggedIn()) {
                System.out.printf("[%s] Not logged in - reconnecting\n", new Date().toString());
                try {
                        // Closes the slot's sessions, then finalizes and re-initializes the Luna
                        // library before logging in again.
                        LunaSessionManager.closeAllSessions(this.slot != null ? this.slot : 1);
                        LunaSlotManager.getInstance().getLunaAPI().Finalize();
                        LunaSlotManager.getInstance().getLunaAPI().Initialize();
                        login();
                } catch (Throwable t) {
                        t.printStackTrace();
                }
            }
            else {
                System.out.printf("[%s] Using Luna.\n", new Date().toString());
                try {
                    // signOrExit ends the process on any signing failure, so this catch never
                    // sees an error from the signature itself.
                    System.out.println(XmlUtil.toBase64(signOrExit(UUID.randomUUID().toString())));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * The first sign call exits the process if it fails; after that, a failure in the loop
     * triggers a reinit instead of exiting.
     */
    private void interactive() {
        sign();
        while(true) {
            System.out.printf("[%s] Trying to sign...\n", new Date().toString());
            String text = "some text";
            byte[] bytes;
            try {
                if (isLoggedIn()) {
                    // signOrThrow is used so that a signing error reaches the catch below and
                    // leads to reinit rather than process exit.
                    bytes = signOrThrow(text);
                }
                else {
                    bytes = null;
                    System.out.printf("[%s] Not logged in.\n", new Date().toString());
                }
            }
            catch (Exception e) {
                bytes = null;
                e.printStackTrace();
            }
            if (bytes != null) {
                this.signedText = XmlUtil.toBase64(bytes);
                System.out.printf("'%s' signed and base64 to '%s'\n", text, this.signedText);
            }
            else {
                System.out.printf("[%s] It failed...reinit...\n", new Date().toString());
                // Each reset step has its own try, so a failing closeAllSessions still lets
                // Finalize and Initialize run. certificate then repeats login and keystore
                // loading, but it exits the process on a KeyStoreException.
                try {
                    try {
                        System.out.printf("[%s] LunaSessionManager.closeAllSessions\n", new Date().toString());
                        LunaSessionManager.closeAllSessions(this.slot != null ? this.slot : 1);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    try {
                        System.out.printf("[%s] LunaSlotManager.Finalize\n", new Date().toString());
                        LunaSlotManager.getInstance().getLunaAPI().Finalize();
                        System.out.printf("[%s] LunaSlotManager.Initialize\n", new Date().toString());
                        LunaSlotManager.getInstance().getLunaAPI().Initialize();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    certificate();
                    fetchLunaKey();
                } catch (Throwable e) {
                    e.printStackTrace();
                    System.out.printf("[%s] reinit failed.\n", new Date().toString());
                }
                // Printed even after the reinit failed message.
                System.out.printf("[%s] reinit done.\n", new Date().toString());
            }
            System.out.printf("[%s] taking 5 s...\n", new Date().toString());
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a credential vault from the command-line options, creates a system ID card for an
     * example care provider, signs it through the vault, and prints it inside a serialized
     * SecurityTokenResponse.
     */
    private void nll() {
        LunaCredentialVault lunaCredentialVault = new LunaCredentialVault();
        lunaCredentialVault.setCertAlias(getCertAlias());
        lunaCredentialVault.setKeyAlias(getKeyAlias());
        lunaCredentialVault.setPassword(password);
        if (slot != null) {
            lunaCredentialVault.setSlot(slot);
        }
        lunaCredentialVault.init();

        // System properties serve only as defaults, so lookups fall through to them, while
        // sosi:validate is set to true in this copy alone.
        Properties props = new Properties(System.getProperties());
        props.setProperty("sosi:validate", Boolean.toString(true));

        SOSIFactory sosiFactory = new SOSIFactory(new SOSITestFederation(new Properties()), lunaCredentialVault, props);

        CareProvider careProvider = new CareProvider("medcom:cvrnumber", "12345678", "Example Org");
        X509Certificate certificate = sosiFactory.getCredentialVault().getSystemCredentialPair().getCertificate();
        SystemIDCard systemIDCard = sosiFactory.createNewSystemIDCard("NLL Test System", careProvider, AuthenticationLevel.VOCES_TRUSTED_SYSTEM, null, null, certificate, null);

        // The printed duration in milliseconds covers only the copyToVOCESSignedIDCard call, which
        // performs the signing.
        long start = System.currentTimeMillis();
        IDCard idCard = sosiFactory.copyToVOCESSignedIDCard(systemIDCard);
        System.out.printf("copyToVOCESSignedIDCard: %d.\n", System.currentTimeMillis() - start);

        SecurityTokenResponse response = new SecurityTokenResponse("1.0.1", "fisk", sosiFactory);
        response.setIDCard(idCard);
        Document doc = response.serialize2DOMDocument();

        String requestXml = XmlUtil.node2String(doc, false, true);
        System.out.println(requestXml);
    }

    private void fetchLunaKey() {
        System.out.println("Fetching private key...");
        try {
            // No key password is passed. lunaKeyStore must already be loaded by fetchKeystore, or
            // this line throws NullPointerException; keystore errors are rethrown unchecked.
            lunaKey = lunaKeyStore.getKey(getKeyAlias(), null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the full chain from login to key fetch, then signs a fixed text once. It also serves as
     * the setup step for multi and interactive.
     */
    private void sign() {
        certificate();
        fetchLunaKey();

        System.out.println("Signing...");
        String text = "Hello, World!";
        // signOrExit is used here, so any signing failure ends the process before the print.
        this.signedText = XmlUtil.toBase64(signOrExit(text));

        System.out.printf("'%s' signed and base64 to '%s'\n", text, this.signedText);

    }

    private String getCertAlias() {
        if (certAlias == null)
            return CredentialVault.CERT_ALIAS_SYSTEM;
        return certAlias;
    }

    private String getKeyAlias() {
        if (keyAlias == null)
            return CredentialVault.KEY_ALIAS_SYSTEM;
        return keyAlias;
    }

    /**
     * Same signature as signOrThrow, but any failure prints the stack trace and exits the whole
     * process. Callers therefore never receive null.
     */
    private byte[] signOrExit(String text) {
        // A new Signature is created on each call, so the pool threads in multi never share
        // signing state.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign((PrivateKey) lunaKey);
            sig.update(text.getBytes(StandardCharsets.UTF_8));
            return sig.sign();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(-1);
            // Never reached, because System.exit does not return, but the compiler needs a return
            // value.
            return null;
        }

    }

    /**
     * Signs the UTF-8 bytes of text with lunaKey and lets every exception reach the caller, which
     * vault and interactive rely on to retry.
     */
    private byte[] signOrThrow(String text) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign((PrivateKey) lunaKey);
        sig.update(text.getBytes(StandardCharsets.UTF_8));
        return sig.sign();
    }


    /**
     * The initial sign call loads the key and checks that signing works. Every job signs the same
     * text, and the resulting signatures are discarded.
     */
    private void multi() {
        sign();

        ExecutorService service = Executors.newFixedThreadPool(numOfThreads);

        long startTime = System.currentTimeMillis();
        final String text = "Hello, World!";
        for (int i = 0; i < iterations; i++) {
            service.execute(new Runnable() {
                @Override
                public void run() {
                    // A failing job exits the whole process through signOrExit.
                    signOrExit(text);
                }
            });
        }
        // shutdown stops new jobs while queued ones still run. awaitTermination waits up to 10
        // minutes, and its boolean result is ignored, so the time is printed even if jobs are
        // still running.
        service.shutdown();
        try {
            service.awaitTermination(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The elapsed time covers job submission, queueing and signing for all iterations.
        long endTime = System.currentTimeMillis();

        System.out.printf("%d iterations took %d ms with %d threads in the pool to complete.\n", iterations, endTime - startTime, numOfThreads);
    }

    /**
     * Loads the keystore, including login, then looks up the certificate by alias and prints it,
     * its public key, and its subject DN. The subject DN is read through LunaX509Certificate.
     */
    private void certificate() {
        fetchKeystore();

        System.out.println("Fetching certificate...");
        try {
            lunaCertificate = lunaKeyStore.getCertificate(getCertAlias());
            // A certificate that is not X.509 throws ClassCastException here, which the
            // KeyStoreException catch does not handle.
            X509Certificate x509Certificate = (X509Certificate) lunaCertificate;
            System.out.println("Certificate: " + lunaCertificate);
            System.out.println("Public key: " + lunaCertificate.getPublicKey());
            System.out.println("SubjectDN: " + new LunaX509Certificate(x509Certificate).getSubjectDN().getName());
        } catch (KeyStoreException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Logs in first and then loads the Luna keystore with null stream and password; any failure
     * exits with -1.
     */
    private void fetchKeystore() {
        login();

        System.out.println("Fetching keystore...");
        try {
            lunaKeyStore = KeyStore.getInstance("Luna");
            // The keystore must be loaded before getKey or getCertificate can be called, or those
            // calls throw KeyStoreException.
            lunaKeyStore.load(null, null);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Always logs in with the CRYPTO_USER role, using slot 1 when no slot option was given.
     */
    private void login() {
        slotManager = LunaSlotManager.getInstance();
        System.out.println("Login...");
        if (slot == null) {
            slotManager.login(1, UserRole.CRYPTO_USER, password);
        } else {
            slotManager.login(slot, UserRole.CRYPTO_USER, password);
        }

    }

    /**
     * Slots are numbered from 1 through getNumberOfSlots inclusive, and only slots with a token
     * present are printed.
     */
    private void displaySlots() {
        login();

        System.out.println("Number of slots: " + slotManager.getNumberOfSlots());
        for (int i = 1; i <= slotManager.getNumberOfSlots(); i++) {
            if (slotManager.isTokenPresent(i)) {
                String tokenlabel = slotManager.getTokenLabel(i);
                System.out.println("Slot: " + i + " token label: " + tokenlabel);
            }
        }
        System.out.println();
    }

    public static void main(String[] args) {
        PingLuna pingLuna = new PingLuna();
        // The parser writes the option and argument values straight into pingLuna's annotated
        // fields.
        CmdLineParser parser = new CmdLineParser(pingLuna);
        try {
            parser.parseArgument(args);
            pingLuna.run();
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("java SampleMain [options...] arguments...");
            parser.printUsage(System.err);
            System.err.println();
        }
    }
}
