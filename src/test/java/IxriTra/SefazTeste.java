/*
 * Starts the local SEFAZ server process once per JVM, points the HTTPS client and Servidores at
 * it, and drives one NFC-e through generation, signing and transmission. iniciar must run before
 * emitir, since emitir relies on the system properties and Servidores settings that iniciar fills
 * in.
 */
package IxriTra;

import NFUtil.Servidores;

import NFXml.GerarXMLNFCe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Starts the SEFAZ stand-in of stubs/ once for the test run and points Servidores at it. */
final class SefazTeste {

    /**
     * Shared by all callers and null until the first iniciar; the synchronized method keeps two
     * tests from starting two servers.
     */
    private static Process sefaz;

    static synchronized void iniciar(String cUf) throws Exception {
        if (sefaz == null) {
            int porta;
            // Port 0 lets the system pick a free port, which is read and released so the child
            // process can bind it.
            try (ServerSocket livre = new ServerSocket(0)) {
                porta = livre.getLocalPort();
            }
            // Uses this JVM's own java executable, or "java" from the PATH when the command is
            // unknown.
            String java = ProcessHandle.current().info().command().orElse("java");
            sefaz = new ProcessBuilder(java, "stubs/SefazLocal.java", String.valueOf(porta)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(sefaz::destroy));
            // The stand-in prints one line once it listens.
            new BufferedReader(new InputStreamReader(sefaz.getInputStream())).readLine();
            System.setProperty("nfce.servidor", "https://localhost:" + porta);
            System.setProperty("javax.net.ssl.trustStore", "stubs/servidor.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "sefazlocal");
        }
        // These run on every call, so a later call with another cUf switches UF while reusing the
        // running server.
        Servidores.setAmbiente("2");
        Servidores.setSenha("SENHA_CERTIFICADO");
        Servidores.setTipoCertificado("A1");
        Servidores.setcUf(cUf);
        Servidores.setCertificado("stubs/certificado-teste.pfx");
    }

    /** Generates, signs and transmits sale 15 as numeroNF; returns [chave, signed XML, transmitir's list...]. */
    static List<String> emitir(String numeroNF) throws Exception {
        // gerada.get(1) is the chave and gerada.get(0) the unsigned XML given to assinar.
        ArrayList<String> gerada = new GerarXMLNFCe().envio("15", numeroNF);
        List<String> assinada = new NFCeTransmissao().assinar(gerada.get(0), numeroNF);
        List<String> ret = new ArrayList<>(List.of(gerada.get(1), assinada.get(1)));
        ret.addAll(new NFCeTransmissao().transmitir(assinada.get(1), numeroNF, gerada.get(1)));
        return ret;
    }
}
