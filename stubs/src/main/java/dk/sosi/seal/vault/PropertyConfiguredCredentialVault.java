/*
 * Replacement for Seal's vault that carries its own Seal properties, which no registry serves: see the README.
 */
package dk.sosi.seal.vault;

import java.util.Properties;

public interface PropertyConfiguredCredentialVault {
    Properties getProperties();
}
