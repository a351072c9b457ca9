/*
 * Supplies a Luna certificate object built with no token object and no ASN certificate, for use in
 * tests.
 */
package dk.dortaren.nsp.nll;

import com.safenetinc.luna.LunaTokenObject;
import com.safenetinc.luna.X509.AsnCertificate;
import com.safenetinc.luna.provider.LunaCertificateX509;

/**
 * Certifikat i HSM dummy implementation
 *
 */
public class LunaCertificateX509Stub extends LunaCertificateX509 {

    public LunaCertificateX509Stub() {
        super((LunaTokenObject) null, (AsnCertificate) null);
    }

}
