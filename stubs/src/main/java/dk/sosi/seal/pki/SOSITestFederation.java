/*
 * Plain stand-in for Seal's test federation, the trust set-up of a certificate authority that is not had
 * here: its properties are not read, and no certificate is checked against it.
 */
package dk.sosi.seal.pki;

import java.util.Properties;

public class SOSITestFederation {

    public SOSITestFederation(Properties properties) {
    }
}
