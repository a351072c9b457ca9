/*
 * Replacement for Seal's ID card authentication levels, which no registry serves: see the README.
 */
package dk.sosi.seal.model;

public enum AuthenticationLevel {
    VOCES_TRUSTED_SYSTEM
}
