/*
 * Replacement for Seal's ID card, which no registry serves: see the README.
 * The signature covers the card's XML element without its SignatureValue, as node2String writes it.
 */
package dk.sosi.seal.model;

import dk.sosi.seal.xml.XmlUtil;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serializes the card as a plain IDCard element whose child elements are left out when their value
 * is null, with the signature as a Base64 SignatureValue, while Seal's ID card is a SAML assertion
 * that carries an XML signature.
 */
public class IDCard {
    final String itSystemName;
    final CareProvider careProvider;
    final AuthenticationLevel authenticationLevel;
    final String username;
    final X509Certificate certificate;
    final String alternativeIdentifier;
    final byte[] signature;

    IDCard(String itSystemName, CareProvider careProvider, AuthenticationLevel authenticationLevel, String username,
           X509Certificate certificate, String alternativeIdentifier, byte[] signature) {
        this.itSystemName = itSystemName;
        this.careProvider = careProvider;
        this.authenticationLevel = authenticationLevel;
        this.username = username;
        this.certificate = certificate;
        this.alternativeIdentifier = alternativeIdentifier;
        this.signature = signature;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * @return the bytes that the card's signature covers.
     */
    public byte[] getSignedData() {
        Document document = newDocument();
        document.appendChild(toElement(document, false));
        return XmlUtil.node2String(document.getDocumentElement(), false, false).getBytes(StandardCharsets.UTF_8);
    }

    Element toElement(Document document, boolean withSignature) {
        Element card = document.createElement("IDCard");
        append(card, "ITSystemName", itSystemName);
        if (careProvider != null) {
            Element provider = append(card, "CareProvider", careProvider.orgName);
            provider.setAttribute("type", careProvider.type);
            provider.setAttribute("id", careProvider.id);
        }
        append(card, "AuthenticationLevel", authenticationLevel == null ? null : authenticationLevel.name());
        append(card, "Username", username);
        append(card, "AlternativeIdentifier", alternativeIdentifier);
        try {
            append(card, "Certificate", certificate == null ? null : XmlUtil.toBase64(certificate.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException("Could not encode the ID card's certificate", e);
        }
        if (withSignature) {
            append(card, "SignatureValue", signature == null ? null : XmlUtil.toBase64(signature));
        }
        return card;
    }

    private static Element append(Element parent, String name, String text) {
        Element child = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            child.setTextContent(text);
            parent.appendChild(child);
        }
        return child;
    }

    static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
