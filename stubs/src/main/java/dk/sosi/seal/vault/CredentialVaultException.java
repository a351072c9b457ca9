/*
 * Replacement for Seal's vault exception, which no registry serves: see the README.
 */
package dk.sosi.seal.vault;

public class CredentialVaultException extends RuntimeException {

    public CredentialVaultException(String message) {
        super(message);
    }

    public CredentialVaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
