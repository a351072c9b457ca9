package dk.dortaren.nsp.nll;

import com.safenetinc.luna.LunaSessionManager;
import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.UserRole;
import com.safenetinc.luna.provider.LunaProvider;

import dk.dortaren.nsp.nll.security.LunaX509Certificate;
import dk.sosi.seal.vault.CredentialPair;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.vault.CredentialVaultException;
import dk.sosi.seal.vault.PropertyConfiguredCredentialVault;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LunaCredentialVault is a SafeNet Luna CredentialVault.
 * <p/>
 * The CredentialVault will automatically try to reconnect (i.e. relogin again to the slot) in case the session was
 * closed for any reason since last activity. It will login again without involving the application using this vault.
 */
public class LunaCredentialVault implements CredentialVault, PropertyConfiguredCredentialVault {
    private static final Logger LOG = Logger.getLogger(LunaCredentialVault.class.getName());

    /**
     * Values read from Luna.
     */
    private final AtomicReference<KeyStore> lunaKeyStore = new AtomicReference<>(null);
    private final AtomicReference<PrivateKey> lunaPrivateKey = new AtomicReference<>(null);
    private final AtomicReference<X509Certificate> lunaCertificate = new AtomicReference<>(null);

    /**
     * Currently active values; cleared while reconnecting.
     */
    private final AtomicReference<KeyStore> keyStore = new AtomicReference<>(null);
    private final AtomicReference<PrivateKey> privateKey = new AtomicReference<>(null);
    private final AtomicReference<X509Certificate> certificate = new AtomicReference<>(null);


    private final Properties properties = new Properties();
    private final Object keepAliveMonitor = new Object();

    private LunaSlotManager lunaSlotManager;
    private boolean initialized = false;
    private boolean reconnectFailed = false;

    private String keyAlias;
    private String certAlias;
    private int slot = 1;
    private String password;
    private boolean fixSubjectDN = false;

    public LunaCredentialVault() {
        // Registers the Luna provider so the "Luna" key store type and signing through
        // LunaProvider are available.
        Security.addProvider(new LunaProvider());

        // Set up SHA1 with RSA
        properties.setProperty("sosi:cryptoprovider.sha1withrsa", "LunaProvider");
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setKeyAlias(final String alias) {
        keyAlias = alias;
    }

    public void setCertAlias(final String alias) {
        certAlias = alias;
    }

    public void setFixSubjectDN(String fixSubjectDN) {
        // Boolean.valueOf is true only for "true", ignoring case. null or any other text gives
        // false.
        this.fixSubjectDN = Boolean.valueOf(fixSubjectDN);
    }

    /**
     * Ensures the connection in synchronized manner to queue attempts to reconnect to the Luna Appliance.
     */
    public void ensureConnection() {
        // Runs the check and reconnect one at a time across timer and caller threads. reconnect
        // and init also lock this object, so the monitor is always taken first.
        synchronized (keepAliveMonitor) {
            try {
                boolean loggedIn;
                try {
                    // Before init has run, lunaSlotManager is null. The exception is caught and
                    // treated as logged out, so reconnect falls through to init.
                    loggedIn = lunaSlotManager.isLoggedIn();
                } catch (Exception e) {
                    LOG.log(Level.FINE, "Could not check connection status in Luna", e);
                    loggedIn = false;
                }

                if (loggedIn) {
                    // Only the first successful check after a failure logs a reconnect message, so
                    // a healthy connection does not log on every tick.
                    if (reconnectFailed) {
                        // Log status if reconnect failed earlier
                        LOG.log(Level.INFO, "Reconnected to Luna with alias cert=" + certAlias + " and key=" + keyAlias
                                            + " at slot " + slot);
                        reconnectFailed = false;
                    }
                } else {
                    // Now re-login
                    LOG.log(Level.WARNING, "Not logged in to Luna. Attempting reconnection...");
                    if (reconnect()) {
                        reconnectFailed = false;
                        LOG.log(Level.INFO, "Reconnected to Luna with alias cert=" + certAlias + " and key=" + keyAlias
                                            + " at slot " + slot);
                    } else {
                        reconnectFailed = true;
                        LOG.log(Level.SEVERE, "Could not reconnect to Luna with alias cert=" + certAlias + " and key=" +
                                              keyAlias + " at slot " + slot);
                    }
                }
            } catch (Exception e) {
                reconnectFailed = true;
                LOG.log(Level.SEVERE, "Could not reconnect to Luna with alias cert=" + certAlias + " and key=" + keyAlias
                                      + " at slot " + slot, e);
            }
        }
    }

    public synchronized boolean init() {
        if (initialized) {
            return true;
        }

        // initialized stays false when login or any retrieval fails, so the next ensureConnection
        // retries the whole init.
        if (!login()) return false;

        // These do not require session activation
        lunaKeyStore.set(retrieveKeyStore());

        // These need activation
        lunaPrivateKey.set(retrievePrivateKey());
        // The private key and certificate are read from lunaKeyStore, so the key store must be set
        // first.
        lunaCertificate.set(retrieveCertificate());
        activateLunaObjects();

        initialized = true;
        return true;
    }

    private synchronized boolean reconnect() {
        if (!initialized) {
            return init();
        }

        // Reset
        this.keyStore.set(null);
        this.privateKey.set(null);
        this.certificate.set(null);

        // Close all sessions on the slot
        try {
            // Sessions are closed, the API finalized and re-initialized, then the slot logged in
            // again, in that order. Any failure before login aborts this attempt.
            LunaSessionManager.closeAllSessions(slot);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not close all sessions in Luna during reconnect", e); // Not really anything we can do about this
            return false;
        }

        // Finalize the Luna API
        try {
            LunaSlotManager.getInstance().getLunaAPI().Finalize();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not finalize the Luna API during reconnect", e); // Not really anything we can do about this
            return false;
        }

        // Re-initialize the Luna API
        try {
            LunaSlotManager.getInstance().getLunaAPI().Initialize();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not initialize the Luna API during reconnect", e); // Not really anything we can do about this
            return false;
        }

        try {
            // The login result is ignored. A failed login shows up as a failure of the test
            // signature below.
            login();
        } catch (Exception e) {
            LOG.log(Level.FINE, "Could not log in to Luna with alias cert=" + certAlias + " and key=" + keyAlias + " at slot " + slot, e);
            // Just skip; will be handled below
        }

        // We now have a logged in session, but we have not yet activated the key
        // Use the private key found in init to activate it with a test signature
        try {
            // Signing once with the key handle from init activates it under the new login. The
            // signed data and the signature itself are not used.
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(lunaPrivateKey.get());
            sig.update(this.getClass().getName().getBytes(StandardCharsets.UTF_8));
            sig.sign();
        } catch (Exception e) {
            // Activation failed - give up
            LOG.log(Level.FINE, "Could not activate Luna with alias cert=" + certAlias + " and key=" + keyAlias + " at slot " + slot, e);
            return false;
        }

        // We're now up and running
        activateLunaObjects();

        return true;
    }

    /**
     * Logs in to the configured slot as crypto user.
     */
    protected synchronized boolean login() {
        // Refreshes the slot manager reference on every login, including logins made during
        // reconnect.
        lunaSlotManager = LunaSlotManager.getInstance();
        return lunaSlotManager.login(slot, UserRole.CRYPTO_USER, this.password);
    }

    /**
     * The certificate and the key are published separately. getSystemCredentialPair checks both,
     * so a reader between the two sets gets an exception rather than half a pair.
     */
    private synchronized void activateLunaObjects() {
        // Now grab references to the luna stuff. Note assumes that will activate with the current login.
        keyStore.set(lunaKeyStore.get());
        certificate.set(lunaCertificate.get());
        privateKey.set(lunaPrivateKey.get());
    }

    protected KeyStore retrieveKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("Luna");
            keyStore.load(null, null);
            return keyStore;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new CredentialVaultException("Could not retrieve the key store for with certificate with cert=" + certAlias + " and key=" + keyAlias + " from Luna at slot " + slot, e);
        }
    }

    private PrivateKey retrievePrivateKey() {
        try {
            // KeyStore.getKey returns null for an unknown alias or a non-key entry. That null is
            // stored, and getSystemCredentialPair then reports no connection.
            return (PrivateKey) lunaKeyStore.get().getKey(this.keyAlias, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new CredentialVaultException("Could not retrieve the private key for alias " + this.keyAlias + " from Luna at slot " + slot, e);
        }
    }

    private X509Certificate retrieveCertificate() {
        try {
            final X509Certificate certificate = (X509Certificate) lunaKeyStore.get().getCertificate(certAlias);
            // With fixSubjectDN the certificate is wrapped in LunaX509Certificate; otherwise it is
            // returned as read.
            if (!fixSubjectDN) {
                return certificate;
            } else {
                return new LunaX509Certificate(certificate);
            }
        } catch (KeyStoreException e) {
            throw new CredentialVaultException("Could not retrieve the certificate for alias " + certAlias + " from Luna at slot " + slot, e);
        }
    }

    @Override
    public boolean isTrustedCertificate(X509Certificate certificate) throws CredentialVaultException {
        KeyStore activeKeyStore = keyStore.get();
        // Null before init and while a reconnect is in progress.
        if (activeKeyStore == null) {
            throw new CredentialVaultException("No connection to Luna available.");
        }
        try {
            // Trusted if the certificate is present in the key store
            return (activeKeyStore.getCertificateAlias(certificate) != null);
        } catch (KeyStoreException e) {
            throw new CredentialVaultException("Could not retrieve certificate aliases from Luna at slot " + slot, e);
        }
    }

    @Override
    public CredentialPair getSystemCredentialPair() throws CredentialVaultException {
        final X509Certificate activeCertificate = certificate.get();
        final PrivateKey activePrivateKey = this.privateKey.get();
        if (activeCertificate != null && activePrivateKey != null) {
            return new CredentialPair(activeCertificate, activePrivateKey);
        } else {
            throw new CredentialVaultException("No connection to Luna available.");
        }
    }

    @Override
    public void setSystemCredentialPair(CredentialPair credentialPair) throws CredentialVaultException {
        throw new UnsupportedOperationException("Not supported by the LunaCredentialVault");
    }

    @Override
    public KeyStore getKeyStore() {
        throw new UnsupportedOperationException("Not supported by the LunaCredentialVault");
    }

    @Override
    public Properties getProperties() {
        // Returns the live instance, so changes made by callers affect this vault.
        return properties;
    }


}
