/*
 * Looks up a known GTIN and an unknown one, checking the status, the product fields, and that the
 * unknown case still returns nine slots.
 */
package IxriTra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class NFCeGtinTest {

    @Test
    void consultaGtin() throws Exception {
        SefazTeste.iniciar("51");
        NFCeGtin gtin = new NFCeGtin();
        List<String> ret = gtin.consultar("7891910000197");
        // Index 2 is not compared for the known code. Indexes 3 to 7 hold the product data.
        assertEquals(List.of("9490", "Consulta realizada com sucesso"), ret.subList(0, 2));
        assertEquals(List.of("7891910000197", "13", "ACUCAR REFINADO 1KG", "17019900", "1710100"), ret.subList(3, 8));

        // Unknown GTIN with a valid check digit: another status, the product slots padded.
        ret = gtin.consultar("7891000000007");
        assertEquals(List.of("9494", "", "", "", "", "", ""), List.of(ret.get(0), ret.get(2), ret.get(3), ret.get(4), ret.get(5), ret.get(6), ret.get(7)));
        // The size check shows that padding keeps the unknown case at the same nine positions.
        assertEquals(9, ret.size());
    }
}
