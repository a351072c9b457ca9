/*
 * Replacement for Seal's security token response, which no registry serves: see the README.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.SOSIFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a bare SecurityTokenResponse element, while Seal's response is a WS-Trust message in a
 * SOAP envelope.
 */
public class SecurityTokenResponse {
    private final String dgwsVersion;
    private final String inResponseToId;
    private IDCard idCard;

    public SecurityTokenResponse(String dgwsVersion, String inResponseToId, SOSIFactory factory) {
        this.dgwsVersion = dgwsVersion;
        this.inResponseToId = inResponseToId;
    }

    public void setIDCard(IDCard idCard) {
        this.idCard = idCard;
    }

    public Document serialize2DOMDocument() {
        Document document = IDCard.newDocument();
        Element response = document.createElement("SecurityTokenResponse");
        response.setAttribute("DGWSVersion", dgwsVersion);
        response.setAttribute("InResponseTo", inResponseToId);
        document.appendChild(response);
        if (idCard != null) {
            response.appendChild(idCard.toElement(document, true));
        }
        return document;
    }
}
