/*
 * Signs an NF-e family XML file and saves the result. The file is parsed with namespaces on, and
 * the key and certificate come from ConfigurarSSL.carregarCertificado, unlocked with the password
 * in Servidores. Each element with the chosen tag in the portalfiscal namespace gets an enveloped
 * signature, which is added to that element's parent. The DOM is then serialized as ISO-8859-1,
 * written under NFCeArq and returned with its path.
 */
package NFUtil;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Enveloped XML-DSig as the NF-e layout requires: RSA-SHA1, inclusive C14N, a Reference to the
 * signed element's Id and the X509 certificate in KeyInfo.
 */
public class AssinarXML {

    static {
        // Base64 values on one line: the layout refuses the &#13; line breaks the JDK writes by default.
        System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
    }

    /**
     * Signs infNFe (tipo 5), infEvento (tipo 6) or infInut (tipo 8) of the XML at localXml and
     * saves it in the matching assinada folder under id. Returns [signed path, signed XML].
     */
    public List<String> setAssinaXML(String localXml, String id, int tipo) throws Exception {
        // Any tipo other than 5 or 6 falls through to infInut, so tipo 7, for example, also signs
        // infInut.
        String tag = tipo == 5 ? "infNFe" : tipo == 6 ? "infEvento" : "infInut";
        // Example: tipo 5 with id 101 gives NFCeArq/envio/assinada/101-nfe.xml, and tipo 8 with id
        // 9901995 gives NFCeArq/inutilizadas/assinada/9901995-nfce.xml. The folder must already
        // exist, because Files.writeString does not create directories.
        String destino = "NFCeArq/" + (tipo == 5 ? "envio/assinada/" + id + "-nfe.xml"
                : (tipo == 6 ? "canceladas" : "inutilizadas") + "/assinada/" + id + "-nfce.xml");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because the elements are found with
        // getElementsByTagNameNS, which matches nothing in a document parsed without namespaces.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new File(localXml));

        KeyStore ks = ConfigurarSSL.carregarCertificado();
        String alias = null;
        // Goes through every alias and keeps the last one that holds a key, so certificate-only
        // entries are skipped. The same alias supplies the certificate placed in KeyInfo.
        for (String a : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(a)) {
                alias = a;
            }
        }
        // The key is unlocked with the same password that opened the store.
        PrivateKey chave = (PrivateKey) ks.getKey(alias, Servidores.getSenha().toCharArray());

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // These transforms are applied to the referenced element in list order: the enveloped
        // transform first, then inclusive canonicalization.
        List<Transform> transforms = List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // KeyInfo is built once and reused for each signature in the loop. It carries only the
        // certificate of the chosen alias.
        KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newX509Data(List.of(ks.getCertificate(alias)))));

        // If no element matches, the loop does nothing and the file is written without a
        // signature.
        NodeList elementos = doc.getElementsByTagNameNS("http://www.portalfiscal.inf.br/nfe", tag);
        for (int i = 0; i < elementos.getLength(); i++) {
            Element elemento = (Element) elementos.item(i);
            // Registering Id as an ID attribute lets the "#Id" reference resolve to this element
            // when the digest is computed; without it the reference would not resolve.
            elemento.setIdAttribute("Id", true);
            Reference ref = fac.newReference("#" + elemento.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
            SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), List.of(ref));
            // DOMSignContext appends the Signature as the last child of the parent, so it ends up
            // as a sibling after infNFe, infEvento or infInut.
            fac.newXMLSignature(si, keyInfo).sign(new DOMSignContext(chave, elemento.getParentNode()));
        }

        StringWriter xml = new StringWriter();
        // ISO-8859-1, as NFCeTransmissao.inseriTagQrCode saves the signed file.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The encoding declared in the header matches the charset passed to writeString, and
        // GerarProc reads the signed file back with that same charset.
        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        transformer.transform(new DOMSource(doc), new StreamResult(xml));
        Files.writeString(Path.of(destino), xml.toString(), StandardCharsets.ISO_8859_1);
        // Returns a mutable list: index 0 is the path and index 1 is the exact text written to
        // that file.
        return new ArrayList<>(List.of(destino, xml.toString()));
    }
}
