/*
 * Sends the status request for two UFs. It checks for status 107 and that the returned XML at
 * index 2 repeats the requested cUF.
 */
package IxriTra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class NFCeStatusServicoTest {

    // "50" (MS) goes through the nfestatusservico4MS stub, any other UF through the generic one.
    @ParameterizedTest
    @ValueSource(strings = {"29", "50"})
    void consultaStatusDoServico(String cUf) throws Exception {
        SefazTeste.iniciar(cUf);
        List<String> ret = new NFCeStatusServico().Consultar();
        assertEquals(List.of("107", "Servico em Operacao"), ret.subList(0, 2));
        // The raw return XML is passed as the failure message so a mismatch shows what came back.
        assertTrue(ret.get(2).contains("<cUF>" + cUf + "</cUF>"), ret.get(2));
    }
}
