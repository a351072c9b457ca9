/*
 * Replacement for Seal's care provider, which no registry serves: see the README.
 */
package dk.sosi.seal.model;

public class CareProvider {
    final String type;
    final String id;
    final String orgName;

    public CareProvider(String type, String id, String orgName) {
        this.type = type;
        this.id = id;
        this.orgName = orgName;
    }
}
