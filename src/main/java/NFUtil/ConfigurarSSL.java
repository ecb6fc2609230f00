/*
 * Sets up TLS client authentication for SEFAZ calls. The constructor loads the certificate store,
 * builds key managers from it, pairs them with the JVM's default trust managers, and installs a
 * socket factory for https in commons-httpclient's global Protocol registry. carregarCertificado
 * is also used by AssinarXML, so the signing key and the TLS client key come from the same store.
 * The registration applies to the whole process, so a constructor call must come before any
 * connection that needs the client certificate.
 */
package NFUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Registers commons-httpclient's https Protocol with the certificate from Servidores as the
 * client key and the JVM default trust store (javax.net.ssl.trustStore), so every Axis2 stub
 * built afterwards presents the certificate to SEFAZ.
 */
public class ConfigurarSSL {

    public ConfigurarSSL() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password also unlocks the private key entries; if it does not match, init
        // throws.
        kmf.init(carregarCertificado(), Servidores.getSenha().toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the JVM's default trust store.
        tmf.init((KeyStore) null);
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Replaces any earlier https registration. Port 443 is used when a URL gives no port.
        Protocol.registerProtocol("https", new Protocol("https", new Fabrica(contexto.getSocketFactory()), 443));
    }

    /** A1 is the PKCS12 file named by Servidores; A3 is the token of the JVM's configured PKCS11 provider. */
    static KeyStore carregarCertificado() throws Exception {
        // Any value other than exactly "A3", including null, selects PKCS12.
        boolean a3 = "A3".equals(Servidores.getTipoCertificado());
        KeyStore ks = KeyStore.getInstance(a3 ? "PKCS11" : "PKCS12");
        // For A3 the stream is null, and the token is reached through the provider instead.
        // Try-with-resources does not try to close a null resource.
        try (InputStream in = a3 ? null : new FileInputStream(Servidores.getCertificado())) {
            ks.load(in, Servidores.getSenha().toCharArray());
        }
        return ks;
    }

    private static class Fabrica implements SecureProtocolSocketFactory {

        private final SSLSocketFactory fabrica;

        Fabrica(SSLSocketFactory fabrica) {
            this.fabrica = fabrica;
        }

        public Socket createSocket(String host, int port) throws IOException {
            return fabrica.createSocket(host, port);
        }

        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return fabrica.createSocket(host, port, localAddress, localPort);
        }

        /**
         * HttpConnectionParams is not used here, so this overload opens the same socket as the
         * four-argument one.
         */
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
            return fabrica.createSocket(host, port, localAddress, localPort);
        }

        /**
         * Puts TLS on top of an already connected socket. autoClose decides whether closing the
         * TLS socket also closes the underlying one.
         */
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return fabrica.createSocket(socket, host, port, autoClose);
        }
    }
}
