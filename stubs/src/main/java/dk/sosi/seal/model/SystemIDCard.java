/*
 * Replacement for Seal's system ID card, which no registry serves: see the README.
 */
package dk.sosi.seal.model;

import java.security.cert.X509Certificate;

public class SystemIDCard extends IDCard {

    public SystemIDCard(String itSystemName, CareProvider careProvider, AuthenticationLevel authenticationLevel,
                        String username, X509Certificate certificate, String alternativeIdentifier) {
        super(itSystemName, careProvider, authenticationLevel, username, certificate, alternativeIdentifier, null);
    }

    /**
     * A copy of the card that carries the signature.
     */
    public SystemIDCard(IDCard card, byte[] signature) {
        super(card.itSystemName, card.careProvider, card.authenticationLevel, card.username, card.certificate,
              card.alternativeIdentifier, signature);
    }
}
