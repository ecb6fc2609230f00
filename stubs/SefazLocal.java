// Stand-in for SEFAZ, the government NFC-e web services, which can't be reached from tests: not the
// real authorizer. JDK only; from the project root: java stubs/SefazLocal.java PORT
// HTTPS with the key in stubs/servidor.p12, and a client certificate is required (any is accepted).
// Answers every service over SOAP 1.2, acting on the message inside the body; state is kept in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SefazLocal {

    static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";

    public static void main(String[] args) throws Exception {
        char[] senha = "sefazlocal".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/servidor.p12")) {
            ks.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        X509TrustManager qualquerCliente = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[]{qualquerCliente}, null);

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
            Element operacao = filho(envelope.getElementsByTagNameNS(SOAP, "Body").item(0));
            Element dados = operacao;
            while (!NFE.equals(dados.getNamespaceURI())) {
                dados = filho(dados);
            }
            // The message alone, as SEFAZ reads it: outside the envelope and its namespaces.
            Document mensagem = dbf.newDocumentBuilder().newDocument();
            mensagem.appendChild(mensagem.importNode(dados, true));
            String ret = responder(mensagem.getDocumentElement());
            String ns = operacao.getNamespaceURI();
            corpo = operacao.getLocalName().equals("ccgConsGTIN")
                    ? "<ccgConsGTINResponse xmlns=\"" + ns + "\"><nfeResultMsg>" + ret + "</nfeResultMsg></ccgConsGTINResponse>"
                    : "<nfeResultMsg xmlns=\"" + ns + "\">" + ret + "</nfeResultMsg>";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            corpo = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"pt\">"
                    + e.toString().replace("&", "&amp;").replace("<", "&lt;") + "</soap:Text></soap:Reason></soap:Fault>";
        }
        byte[] resposta = ("<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + corpo + "</soap:Body></soap:Envelope>")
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
        String tpAmb = texto(m, "tpAmb");
        String inicio = "versao=\"" + m.getAttribute("versao") + "\" xmlns=\"" + NFE + "\"><tpAmb>" + tpAmb
                + "</tpAmb><verAplic>SEFAZ-LOCAL</verAplic>";
        switch (m.getLocalName()) {
            case "consStatServ":
                return "<retConsStatServ " + inicio + "<cStat>107</cStat><xMotivo>Servico em Operacao</xMotivo><cUF>" + texto(m, "cUF")
                        + "</cUF><dhRecbto>" + agora() + "</dhRecbto><tMed>1</tMed></retConsStatServ>";
            default:
                throw new IllegalArgumentException("Mensagem desconhecida: " + m.getLocalName());
        }
    }

    static String agora() {
        return ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    /** Text of the first element named nome under e, or "" when there is none. */
    static String texto(Element e, String nome) {
        Node n = e.getElementsByTagNameNS("*", nome).item(0);
        return n == null ? "" : n.getTextContent();
    }

    static Element filho(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return (Element) c;
            }
        }
        throw new IllegalArgumentException("Elemento vazio: " + n.getNodeName());
    }
}
