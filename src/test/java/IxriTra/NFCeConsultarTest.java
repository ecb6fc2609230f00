/*
 * Checks the consultation of an authorized note, which must return the same status, protocol and
 * index 7 value as emission. It also checks an unknown chave under another UF, where the protocol
 * fields come back as empty strings.
 */
package IxriTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class NFCeConsultarTest {

    @Test
    void consultaNotaAutorizadaEDesconhecida() throws Exception {
        SefazTeste.iniciar("29");
        List<String> emitida = SefazTeste.emitir("201");
        List<String> ret = new NFCeConsultar().consultar(emitida.get(0));
        assertEquals(List.of("100", "Autorizado o uso da NF-e", emitida.get(6), emitida.get(7)), ret.subList(0, 4));
        assertTrue(ret.get(4).startsWith("<retConsSitNFe"));

        // cUf "50" goes through the nfeconsultaprotocolo4MS stub.
        SefazTeste.iniciar("50");
        // A well-formed 44-digit chave that was never issued in this run.
        String desconhecida = "50240899888777000166650010000019299100019292";
        assertEquals(List.of("217", "Rejeicao: NF-e nao consta na base de dados da SEFAZ", "", ""), new NFCeConsultar().consultar(desconhecida).subList(0, 4));
    }
}
