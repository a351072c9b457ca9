/*
 * Replacement for Seal's factory, which no registry serves: see the README.
 * copyToVOCESSignedIDCard signs with the vault's system key, SHA1withRSA from the provider that
 * sosi:cryptoprovider.sha1withrsa names (in the given properties, else in the vault's own), and when
 * sosi:validate is true checks the signature against the card's certificate.
 */
package dk.sosi.seal;

import dk.sosi.seal.model.AuthenticationLevel;
import dk.sosi.seal.model.CareProvider;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.SystemIDCard;
import dk.sosi.seal.pki.SOSITestFederation;
import dk.sosi.seal.vault.CredentialVault;
import dk.sosi.seal.vault.PropertyConfiguredCredentialVault;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class SOSIFactory {
    private static final String CRYPTO_PROVIDER = "sosi:cryptoprovider.sha1withrsa";
    private static final String SHA1_WITH_RSA = "SHA1withRSA";

    private final CredentialVault credentialVault;
    private final Properties properties;

    /**
     * This stub ignores the federation, unlike Seal's factory, which keeps it to check
     * certificates; here no certificate is checked against a federation.
     */
    public SOSIFactory(SOSITestFederation federation, CredentialVault credentialVault, Properties properties) {
        this.credentialVault = credentialVault;
        this.properties = properties;
    }

    public CredentialVault getCredentialVault() {
        return credentialVault;
    }

    public SystemIDCard createNewSystemIDCard(String itSystemName, CareProvider careProvider,
                                              AuthenticationLevel authenticationLevel, String username,
                                              String password, X509Certificate certificate,
                                              String alternativeIdentifier) {
        // This stub drops the password argument, so the card holds no password, unlike Seal, whose
        // ID card keeps the username and password it is given.
        return new SystemIDCard(itSystemName, careProvider, authenticationLevel, username, certificate, alternativeIdentifier);
    }

    public IDCard copyToVOCESSignedIDCard(IDCard card) {
        String provider = properties.getProperty(CRYPTO_PROVIDER);
        if (provider == null && credentialVault instanceof PropertyConfiguredCredentialVault) {
            provider = ((PropertyConfiguredCredentialVault) credentialVault).getProperties().getProperty(CRYPTO_PROVIDER);
        }
        byte[] signedData = card.getSignedData();
        try {
            Signature signer = provider == null ? Signature.getInstance(SHA1_WITH_RSA) : Signature.getInstance(SHA1_WITH_RSA, provider);
            signer.initSign(credentialVault.getSystemCredentialPair().getPrivateKey());
            signer.update(signedData);
            IDCard signed = new SystemIDCard(card, signer.sign());
            if (Boolean.parseBoolean(properties.getProperty("sosi:validate"))) {
                Signature verifier = Signature.getInstance(SHA1_WITH_RSA);
                verifier.initVerify(card.getCertificate());
                verifier.update(signedData);
                if (!verifier.verify(signed.getSignature())) {
                    throw new IllegalStateException("The ID card's signature does not match its certificate");
                }
            }
            return signed;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not sign the ID card", e);
        }
    }
}
