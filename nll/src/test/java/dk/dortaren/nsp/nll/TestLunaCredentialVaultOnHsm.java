/*
 * Exercises LunaCredentialVault against slot 1. Each test builds a vault with the system aliases
 * and calls init, then judges the vault by whether its credential pair can sign and verify.
 * Sessions are ended from outside with LunaSessionManager.closeAllSessions. The tests then check
 * that ensureConnection logs in again with the password set at that moment, whether it is called
 * directly or from an EnsureConnectionTask on a Timer.
 */
package dk.dortaren.nsp.nll;

import com.safenetinc.luna.LunaSessionManager;

import dk.dortaren.nsp.nll.security.LunaX509Certificate;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.vault.CredentialVaultException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Timer;

import org.junit.Assert;
import org.junit.Test;

/**
 * The vault on the stand-in HSM, slot 1 holding stubs/token.p12 (system property luna.slots, set by the build).
 */
public class TestLunaCredentialVaultOnHsm {

    /**
     * Only configures the vault; each test calls init itself. A test may change the password
     * afterwards, and the next ensureConnection uses the new one.
     */
    private static LunaCredentialVault vault(String password) {
        LunaCredentialVault vault = new LunaCredentialVault();
        vault.setSlot(1);
        vault.setPassword(password);
        vault.setKeyAlias(CredentialVault.KEY_ALIAS_SYSTEM);
        vault.setCertAlias(CredentialVault.CERT_ALIAS_SYSTEM);
        return vault;
    }

    /**
     * True when the vault's pair signs, and the signature verifies against its certificate.
     */
    private static boolean signs(LunaCredentialVault vault) {
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        try {
            CredentialPair pair = vault.getSystemCredentialPair();
            // Signs with the pair's private key, then verifies with the certificate's public key.
            // Any failure gives false rather than an exception, so callers can assert either
            // outcome. That includes a pair that cannot be fetched and a signing refused after the
            // session ended.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(pair.getPrivateKey());
            signer.update(data);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(pair.getCertificate());
            verifier.update(data);
            return verifier.verify(signer.sign());
        } catch (GeneralSecurityException | CredentialVaultException e) {
            return false;
        }
    }

    @Test
    public void initHandsOutTheSlotsPair() {
        LunaCredentialVault vault = vault("secret");
        Assert.assertTrue(vault.init());
        Assert.assertTrue(signs(vault));
    }

    @Test
    public void wrongPasswordLeavesNoConnection() {
        LunaCredentialVault vault = vault("wrong");
        Assert.assertFalse(vault.init());
        // A refused login must leave the vault with no pair: getSystemCredentialPair has to throw,
        // with exactly this message.
        try {
            vault.getSystemCredentialPair();
            Assert.fail();
        } catch (CredentialVaultException e) {
            Assert.assertEquals("No connection to Luna available.", e.getMessage());
        }
    }

    @Test
    public void onlyTheTokensCertificateIsTrusted() throws Exception {
        LunaCredentialVault vault = vault("secret");
        vault.init();
        Assert.assertTrue(vault.isTrustedCertificate(vault.getSystemCredentialPair().getCertificate()));

        // Loads the JDK's cacerts to get a certificate that is not on the token. A null password
        // is allowed by the KeyStore API and skips the integrity check. The first alias is taken,
        // so cacerts must not be empty or nextElement throws.
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            cacerts.load(in, null);
        }
        X509Certificate other = (X509Certificate) cacerts.getCertificate(cacerts.aliases().nextElement());
        Assert.assertFalse(vault.isTrustedCertificate(other));
    }

    @Test
    public void ensureConnectionLogsInAgainAfterTheSessionIsLost() {
        LunaCredentialVault vault = vault("secret");
        vault.init();
        // Ends slot 1's login without the vault knowing, so the next signing fails.
        LunaSessionManager.closeAllSessions(1);
        Assert.assertFalse(signs(vault));

        // While the slot refuses the login, there is no pair; the next call tries again.
        vault.setPassword("wrong");
        vault.ensureConnection();
        Assert.assertFalse(signs(vault));
        vault.setPassword("secret");
        vault.ensureConnection();
        Assert.assertTrue(signs(vault));
    }

    @Test
    public void ensureConnectionTaskRestoresThePairOnATimer() throws InterruptedException {
        LunaCredentialVault vault = vault("secret");
        vault.init();
        LunaSessionManager.closeAllSessions(1);
        Assert.assertFalse(signs(vault));

        // A daemon timer, so a task left running cannot keep the JVM alive. The task runs at once
        // and then every 100 ms. The loop polls at most 100 times with 100 ms sleeps, about 10
        // seconds, before the final assert.
        Timer timer = new Timer(true);
        timer.schedule(new EnsureConnectionTask(vault), 0, 100);
        for (int i = 0; i < 100 && !signs(vault); i++) {
            Thread.sleep(100);
        }
        timer.cancel();
        Assert.assertTrue(signs(vault));
    }

    @Test
    public void fixSubjectDNHandsOutTheWrappedCertificate() {
        LunaCredentialVault vault = vault("secret");
        vault.setFixSubjectDN("true");
        vault.init();
        X509Certificate certificate = vault.getSystemCredentialPair().getCertificate();
        Assert.assertTrue(certificate instanceof LunaX509Certificate);
        // The wrapper's subject DN must equal the X500 principal decoded from the same
        // certificate.
        Assert.assertEquals(certificate.getSubjectX500Principal(), certificate.getSubjectDN());
    }
}
