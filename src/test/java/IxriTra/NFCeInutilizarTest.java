/*
 * Checks inutilizacao of number ranges. After note 501 is issued, a free range is accepted with a
 * 15-character protocol, and a range that contains 501 is rejected with 241.
 */
package IxriTra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.jupiter.api.Test;

class NFCeInutilizarTest {

    @Test
    void inutilizaFaixa() throws Exception {
        SefazTeste.iniciar("29");
        SefazTeste.emitir("501");
        List<String> livre = inutilizar("990", "995");
        assertEquals(List.of("102", "Inutilizacao de numero homologado"), livre.subList(0, 2));
        assertEquals(15, livre.get(2).length());
        // The range 500 to 502 includes note 501, issued above.
        assertEquals(List.of("241", "Rejeicao: Um numero da faixa ja foi utilizado"), inutilizar("500", "502"));
    }

    private static List<String> inutilizar(String nIni, String nFim) throws Exception {
        NFCeInutilizar inutilizar = new NFCeInutilizar();
        // Matches the file name GerarXMLInutilizacaoNFCe builds from nIni, serie and nFim, with
        // serie fixed at 1.
        String id = nIni + "1" + nFim;
        List<String> assinada = inutilizar.assinar(inutilizar.gerarXML("11222333000181", "2026", "65", "1", nIni, nFim, "NUMERACAO NAO UTILIZADA").get(0), id);
        assertEquals(List.of(), inutilizar.validar(assinada.get(0)));
        // transmitir must present the certificate itself, not rely on an earlier call's setup.
        Protocol.unregisterProtocol("https");
        return inutilizar.transmitir(assinada.get(1), id);
    }
}
