// Stand-in for SEFAZ (not the real authorizer), JDK only: java stubs/SefazLocal.java PORT, from the
// project root. HTTPS requiring the test A1 certificate; answers the SOAP 1.2 services as SEFAZ does,
// checking signatures and keeping notes in memory; GTINs come from stubs/gtin.properties.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SefazLocal {

    static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    // Authorized notes by chave: {nProt, digVal, dhRecbto, "cancelada" once cancelled}.
    static final Map<String, String[]> notas = new ConcurrentHashMap<>();
    static final AtomicLong sequencia = new AtomicLong();
    static final Properties gtins = new Properties();

    public static void main(String[] args) throws Exception {
        char[] senha = "sefazlocal".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File("stubs/servidor.p12"), senha), senha);
        // The client certificate must be the test A1 certificate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(KeyStore.getInstance(new File("stubs/certificado-teste.pfx"), "SENHA_CERTIFICADO".toCharArray()));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        try (Reader in = new FileReader("stubs/gtin.properties")) {
            gtins.load(in);
        }

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        servidor.createContext("/", SefazLocal::atender);
        servidor.start();
        System.out.println("SEFAZ local em https://localhost:" + args[0]);
    }

    static void atender(HttpExchange troca) {
        String corpo;
        int status = 200;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document envelope = dbf.newDocumentBuilder().parse(troca.getRequestBody());
            // The message is the first element in the NF-e namespace, inside nfeDadosMsg.
            Element dados = (Element) envelope.getElementsByTagNameNS(NFE, "*").item(0);
            String ns = dados.getParentNode().getNamespaceURI();
            // The message alone, as SEFAZ reads it: outside the envelope and its namespaces.
            Document mensagem = dbf.newDocumentBuilder().newDocument();
            mensagem.appendChild(mensagem.importNode(dados, true));
            String ret = responder(mensagem.getDocumentElement());
            corpo = dados.getParentNode().getParentNode().getLocalName().equals("ccgConsGTIN")
                    ? "<ccgConsGTINResponse xmlns=\"" + ns + "\"><nfeResultMsg>" + ret + "</nfeResultMsg></ccgConsGTINResponse>"
                    : "<nfeResultMsg xmlns=\"" + ns + "\">" + ret + "</nfeResultMsg>";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            corpo = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"pt\">"
                    + e.toString().replace("&", "&amp;").replace("<", "&lt;") + "</soap:Text></soap:Reason></soap:Fault>";
        }
        byte[] resposta = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>" + corpo + "</soap:Body></soap:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        try (troca) {
            troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            troca.sendResponseHeaders(status, resposta.length);
            troca.getResponseBody().write(resposta);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String responder(Element m) throws Exception {
        String raiz = "versao=\"" + m.getAttribute("versao") + "\" xmlns=\"" + NFE + "\">";
        String amb = "<tpAmb>" + texto(m, "tpAmb") + "</tpAmb><verAplic>SEFAZ-LOCAL</verAplic>";
        switch (m.getLocalName()) {
            case "consStatServ":
                // Always answers 107 with tMed 1, unlike SEFAZ, which can also report the service
                // as paused (108 or 109).
                return "<retConsStatServ " + raiz + amb + st("107", "Servico em Operacao") + "<cUF>" + texto(m, "cUF")
                        + "</cUF><dhRecbto>" + agora() + "</dhRecbto><tMed>1</tMed></retConsStatServ>";
            // Every batch gets cStat 104 with its protNFe in the same reply, whatever indSinc
            // says, unlike SEFAZ, which answers an asynchronous batch with a receipt number to
            // query later.
            case "enviNFe": {
                String chave = ((Element) m.getElementsByTagNameNS(NFE, "infNFe").item(0)).getAttribute("Id").substring(3);
                String[] nota = notas.get(chave);
                String dhRecbto = agora();
                String prot;
                // Only the signature, the check digit and duplication are checked here, unlike
                // SEFAZ, which also rejects a message that fails the XML schema and many other
                // rules.
                if (!assinado(m)) {
                    prot = st("297", "Rejeicao: Assinatura difere do calculado");
                } else if (!chave.matches("[0-9]{44}") || modulo11(chave.substring(0, 43)) != chave.charAt(43) - '0') {
                    prot = st("253", "Rejeicao: Digito Verificador da chave de acesso composta invalida");
                } else if (nota != null) {
                    prot = st("204", "Rejeicao: Duplicidade de NF-e [nProt:" + nota[0] + "]");
                } else {
                    nota = new String[]{protocolo(chave), texto(m, "DigestValue"), dhRecbto, ""};
                    notas.put(chave, nota);
                    prot = "<nProt>" + nota[0] + "</nProt><digVal>" + nota[1] + "</digVal>" + st("100", "Autorizado o uso da NF-e");
                }
                return "<retEnviNFe " + raiz + amb + st("104", "Lote processado") + "<cUF>" + chave.substring(0, 2)
                        + "</cUF><dhRecbto>" + dhRecbto + "</dhRecbto>" + protNFe(amb, chave, dhRecbto, prot) + "</retEnviNFe>";
            }
            case "consSitNFe": {
                String chave = texto(m, "chNFe");
                String[] nota = notas.get(chave);
                String sit = nota == null ? st("217", "Rejeicao: NF-e nao consta na base de dados da SEFAZ")
                        : nota[3].isEmpty() ? st("100", "Autorizado o uso da NF-e")
                        : st("101", "Cancelamento de NF-e homologado");
                return "<retConsSitNFe " + raiz + amb + sit + "<cUF>" + chave.substring(0, 2) + "</cUF><dhRecbto>" + agora() + "</dhRecbto><chNFe>"
                        + chave + "</chNFe>" + (nota == null ? "" : protNFe(amb, chave, nota[2], "<nProt>" + nota[0] + "</nProt><digVal>" + nota[1]
                        + "</digVal>" + st("100", "Autorizado o uso da NF-e"))) + "</retConsSitNFe>";
            }
            case "consGTIN": {
                String gtin = texto(m, "GTIN");
                String produto = gtins.getProperty(gtin);
                String ret = !gtin.matches("[0-9]{8}|[0-9]{12,14}") || digitoGtin(gtin) != gtin.charAt(gtin.length() - 1) - '0'
                        ? st("9492", "Rejeicao: Digito verificador do GTIN invalido")
                        : produto == null ? st("9494", "Rejeicao: GTIN nao consta no cadastro")
                        : st("9490", "Consulta realizada com sucesso");
                ret += "<dhResp>" + agora() + "</dhResp><GTIN>" + gtin + "</GTIN>";
                if (ret.contains("9490")) {
                    String[] p = produto.split("\\|");
                    ret += "<tpGTIN>" + p[0] + "</tpGTIN><xProd>" + p[1] + "</xProd><NCM>" + p[2] + "</NCM>" + (p.length > 3 ? "<CEST>" + p[3] + "</CEST>" : "");
                }
                return "<retConsGTIN " + raiz + "<verAplic>SEFAZ-LOCAL</verAplic>" + ret + "</retConsGTIN>";
            }
            case "envEvento": {
                String chave = texto(m, "chNFe");
                String[] nota = notas.get(chave);
                String cOrgao = "<cOrgao>" + texto(m, "cOrgao") + "</cOrgao>";
                // Every event is taken as a cancellation and answered with tpEvento 110111,
                // ignoring the tpEvento sent, unlike SEFAZ, which registers other events such as
                // the carta de correção (110110) without cancelling the note.
                String sit = !assinado(m) ? st("297", "Rejeicao: Assinatura difere do calculado")
                        : nota == null ? st("217", "Rejeicao: NF-e nao consta na base de dados da SEFAZ")
                        : !nota[3].isEmpty() ? st("218", "Rejeicao: NF-e ja esta cancelada na base de dados da SEFAZ")
                        : !nota[0].equals(texto(m, "nProt")) ? st("222", "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado")
                        : st("135", "Evento registrado e vinculado a NF-e");
                if (sit.contains("135")) {
                    nota[3] = "cancelada";
                }
                return "<retEnvEvento " + raiz + "<idLote>" + texto(m, "idLote") + "</idLote>" + amb + cOrgao + st("128", "Lote de Evento Processado")
                        + "<retEvento versao=\"1.00\"><infEvento>" + amb + cOrgao + sit + "<chNFe>" + chave + "</chNFe><tpEvento>110111</tpEvento>"
                        + "<xEvento>Cancelamento registrado</xEvento><nSeqEvento>" + texto(m, "nSeqEvento") + "</nSeqEvento><dhRegEvento>" + agora()
                        + "</dhRegEvento>" + (sit.contains("135") ? "<nProt>" + protocolo(chave) + "</nProt>" : "") + "</infEvento></retEvento></retEnvEvento>";
            }
            case "inutNFe": {
                int serie = Integer.parseInt(texto(m, "serie")), inicio = Integer.parseInt(texto(m, "nNFIni")), fim = Integer.parseInt(texto(m, "nNFFin"));
                // A number of the range was authorized: same CNPJ, model and serie in an authorized chave.
                boolean usado = notas.keySet().stream().anyMatch(c -> c.substring(6, 22).equals(texto(m, "CNPJ") + texto(m, "mod"))
                        && Integer.parseInt(c.substring(22, 25)) == serie && Integer.parseInt(c.substring(25, 34)) >= inicio
                        && Integer.parseInt(c.substring(25, 34)) <= fim);
                String sit = !assinado(m) ? st("297", "Rejeicao: Assinatura difere do calculado")
                        : usado ? st("241", "Rejeicao: Um numero da faixa ja foi utilizado") : st("102", "Inutilizacao de numero homologado");
                StringBuilder ret = new StringBuilder("<retInutNFe " + raiz + "<infInut>" + amb + sit);
                for (String campo : "cUF ano CNPJ mod serie nNFIni nNFFin".split(" ")) {
                    ret.append('<').append(campo).append('>').append(texto(m, campo)).append("</").append(campo).append('>');
                }
                return ret + "<dhRecbto>" + agora() + "</dhRecbto>" + (sit.contains("102") ? "<nProt>" + protocolo(texto(m, "cUF")) + "</nProt>" : "")
                        + "</infInut></retInutNFe>";
            }
            default:
                throw new IllegalArgumentException("Mensagem desconhecida: " + m.getLocalName());
        }
    }

    static String st(String cStat, String xMotivo) {
        return "<cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo>";
    }

    static String protNFe(String amb, String chave, String dhRecbto, String resultado) {
        return "<protNFe versao=\"4.00\"><infProt>" + amb + "<chNFe>" + chave + "</chNFe><dhRecbto>" + dhRecbto + "</dhRecbto>"
                + resultado + "</infProt></protNFe>";
    }

    /** nProt: 1, the UF (the first two digits of chave), the year and a sequence. */
    static String protocolo(String chave) {
        return "1" + chave.substring(0, 2) + agora().substring(2, 4) + String.format("%010d", sequencia.incrementAndGet());
    }

    /** Check digit of the chave: modulo 11 with weights 2 to 9 from the right. */
    static int modulo11(String numero) {
        int soma = 0;
        for (int i = numero.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (numero.charAt(i) - '0') * peso;
        }
        return soma % 11 < 2 ? 0 : 11 - soma % 11;
    }

    /** Check digit of a GTIN: weights 3 and 1 from the right, to the next multiple of 10. */
    static int digitoGtin(String gtin) {
        int soma = 0;
        for (int i = gtin.length() - 2, peso = 3; i >= 0; i--, peso = 4 - peso) {
            soma += (gtin.charAt(i) - '0') * peso;
        }
        return (10 - soma % 10) % 10;
    }

    /** Every Signature in the message is valid against the certificate in its own KeyInfo. */
    static boolean assinado(Element m) {
        NodeList elementos = m.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < elementos.getLength(); i++) {
            if (((Element) elementos.item(i)).hasAttribute("Id")) {
                ((Element) elementos.item(i)).setIdAttribute("Id", true);
            }
        }
        NodeList assinaturas = m.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        try {
            for (int i = 0; i < assinaturas.getLength(); i++) {
                Element assinatura = (Element) assinaturas.item(i);
                Certificate certificado = CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.getMimeDecoder().decode(texto(assinatura, "X509Certificate"))));
                DOMValidateContext contexto = new DOMValidateContext(KeySelector.singletonKeySelector(certificado.getPublicKey()), assinatura);
                // SHA-1, which the NF-e layout prescribes, is refused under secure validation.
                contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
                if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto)) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return assinaturas.getLength() > 0;
    }

    static String agora() {
        return ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    /** Text of the first element named nome under e, or "" when there is none. */
    static String texto(Element e, String nome) {
        Node n = e.getElementsByTagNameNS("*", nome).item(0);
        return n == null ? "" : n.getTextContent();
    }
}
