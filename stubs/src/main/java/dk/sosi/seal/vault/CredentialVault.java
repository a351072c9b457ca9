/*
 * Replacement for Seal's credential vault type, which no registry serves: see the README.
 */
package dk.sosi.seal.vault;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public interface CredentialVault {
    String KEY_ALIAS_SYSTEM = "system";
    String CERT_ALIAS_SYSTEM = "system";

    boolean isTrustedCertificate(X509Certificate certificate) throws CredentialVaultException;

    CredentialPair getSystemCredentialPair() throws CredentialVaultException;

    void setSystemCredentialPair(CredentialPair credentialPair) throws CredentialVaultException;

    KeyStore getKeyStore();
}
