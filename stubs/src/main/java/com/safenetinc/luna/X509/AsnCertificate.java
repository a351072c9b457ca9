/*
 * Stand-in for the SafeNet Luna library's ASN.1 certificate: holds the decoded certificate.
 */
package com.safenetinc.luna.X509;

import java.security.cert.X509Certificate;

public class AsnCertificate {
    private final X509Certificate certificate;

    public AsnCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
