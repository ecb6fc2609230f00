/*
 * Runs the cancellation flow against the SefazTeste simulation. After a note is issued, a
 * cancellation with a wrong protocol is rejected. One with the right protocol is registered and
 * turns the note's consulted status into 101. Repeating it is refused. Each attempt goes through
 * generate, sign, schema-validate and transmit in that order.
 */
package IxriTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class NFCeCancelarTest {

    @Test
    void cancelaNFCe() throws Exception {
        SefazTeste.iniciar("29");
        List<String> emitida = SefazTeste.emitir("401");
        // Index 0 of emitir's result is the chave and index 6 is the authorization protocol.
        String chave = emitida.get(0), nProt = emitida.get(6);

        NFCeCancelar cancelar = new NFCeCancelar();
        // A protocol that does not match the note gives batch status 128 with event status 222,
        // and the event protocol at index 4 is null.
        List<String> errada = cancelar(cancelar, chave, "129260000000000");
        assertEquals(List.of("128", "Lote de Evento Processado", "222"), errada.subList(0, 3));
        assertNull(errada.get(4));

        List<String> ret = cancelar(cancelar, chave, nProt);
        assertEquals(List.of("128", "Lote de Evento Processado", "135", "Evento registrado e vinculado a NF-e"), ret.subList(0, 4));
        // On success, index 4 holds the event protocol. The procEventoNFe at index 5 must carry
        // that same nProt inside retEvento.
        assertTrue(ret.get(5).matches("<procEventoNFe .*<evento .*</evento><retEvento .*<nProt>" + ret.get(4) + "</nProt>.*"));
        assertEquals("101", new NFCeConsultar().consultar(chave).get(0));
        // A second cancellation of the same note gives 218 and no distribution XML.
        List<String> outra = cancelar(cancelar, chave, nProt);
        assertEquals("218", outra.get(2));
        assertNull(outra.get(5));
    }

    private static List<String> cancelar(NFCeCancelar cancelar, String chave, String nProt) throws Exception {
        // gerarXML returns the generated path at index 0. assinar is keyed by chave, so the signed
        // file is saved under that name.
        List<String> assinada = cancelar.assinar(cancelar.gerarXML("11222333000181", chave, nProt, "DADOS INCORRETOS NA NOTA").get(0), chave);
        assertEquals(List.of(), cancelar.validar(assinada.get(0)));
        return cancelar.transmitir(assinada.get(1), chave);
    }
}
