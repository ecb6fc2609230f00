/*
 * Runs NFCeTransmissao end to end against the SefazTeste simulation. The https registration is
 * removed before each test, so each operation must set up its own TLS. Covers authorization and
 * resending, a document changed after signing, an unreachable server, QR code insertion,
 * rebuilding the result after the return file is lost, and validation and signing failures.
 */
package IxriTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import NFUtil.Servidores;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NFCeTransmissaoTest {

    @BeforeEach
    void sefaz() throws Exception {
        SefazTeste.iniciar("29");
        // transmitir must present the certificate itself, not rely on an earlier call's setup.
        Protocol.unregisterProtocol("https");
    }

    @Test
    void emiteNFCe() throws Exception {
        List<String> ret = SefazTeste.emitir("101");
        String chave = ret.get(0), assinada = ret.get(1);
        // Indexes 2 to 5 are batch and note status. Index 6 is the protocol, 7 a digest value that
        // must appear in the signed XML, and 8 the nfeProc.
        assertEquals(List.of("104", "Lote processado", "100", "Autorizado o uso da NF-e"), ret.subList(2, 6));
        assertTrue(assinada.contains("<DigestValue>" + ret.get(7) + "<"));
        assertTrue(ret.get(8).matches("<nfeProc .*<!\\[CDATA\\[http.*<nProt>" + ret.get(6) + ".*"));

        // Sent again: SEFAZ answers 204 and the result is rebuilt from the consultation.
        assertEquals(ret.subList(2, 9), new NFCeTransmissao().transmitir(assinada, "101", chave).subList(0, 7));

        // Changing vNF after signing breaks the digest, so the answer is 297 and the protocol,
        // digest and nfeProc slots are null.
        List<String> adulterada = new NFCeTransmissao().transmitir(assinada.replace("<vNF>12.48", "<vNF>1.48"), "101", chave);
        assertEquals(Arrays.asList("297", "Rejeicao: Assinatura difere do calculado", null, null, null), adulterada.subList(2, 7));

        String servidor = System.getProperty("nfce.servidor");
        // Port 1 on localhost refuses the connection, which transmitir reports as status 999 at
        // index 2. The finally block restores the property for later tests.
        System.setProperty("nfce.servidor", "https://localhost:1");
        try {
            assertEquals("999", new NFCeTransmissao().transmitir(assinada, "101", chave).get(2));
        } finally {
            System.setProperty("nfce.servidor", servidor);
        }
    }

    @Test
    void inseriTagQrCode() throws Exception {
        // Replaces the whole qrCode element with an empty one so insertion starts from scratch.
        String vazia = SefazTeste.emitir("102").get(1).replaceAll("<qrCode>.*</qrCode>", "<qrCode/>");
        String xml = new NFCeTransmissao().inseriTagQrCode(vazia, "https://qr?p=1|2", "102");
        assertTrue(xml.contains("<qrCode><![CDATA[https://qr?p=1|2]]></qrCode>"));
        // inseriTagQrCode also rewrites the signed file, which must hold exactly the returned
        // text.
        assertEquals(xml, Files.readString(Path.of("NFCeArq/envio/assinada/102-nfe.xml")));
    }

    @Test
    void recuperaXml() throws Exception {
        List<String> emitida = SefazTeste.emitir("103");
        // With the saved return gone, recuparaXml must still produce the same status, protocol and
        // nfeProc as the original emission.
        Files.delete(Path.of("NFCeArq/envio/retorno/103-nfe.xml"));
        List<String> ret = new NFCeTransmissao().recuparaXml(emitida.get(1), "103", emitida.get(0));
        assertEquals(List.of("100", "Autorizado o uso da NF-e", emitida.get(6), emitida.get(7)), ret.subList(0, 4));
        assertEquals(emitida.get(8), ret.get(5));
    }

    @Test
    void validaEAssina() throws Exception {
        NFCeTransmissao transmissao = new NFCeTransmissao();
        // Builds sale 15 as note 104, signs it, and validates the signed file.
        String assinada = transmissao.assinar(new NFXml.GerarXMLNFCe().envio("15", "104").get(0), "104").get(0);
        assertEquals(List.of(), transmissao.validar(assinada));
        // Replacing the CNPJ with X breaks the schema, and the first message quotes the bad value.
        Files.writeString(Path.of(assinada), Files.readString(Path.of(assinada)).replace("<CNPJ>11222333000181", "<CNPJ>X"));
        assertTrue(transmissao.validar(assinada).get(0).contains("'X'"));

        // With a wrong password, assinar returns null and leaves the reason in getMsg instead of
        // throwing.
        Servidores.setSenha("SENHA_ERRADA");
        assertNull(transmissao.assinar("NFCeArq/envio/gerada/104-nfe.xml", "104"));
        assertTrue(transmissao.getMsg().contains("password"));
    }
}
