/*
 * Writes the unsigned cancellation request for one note to a file. tpAmb comes from Servidores and
 * dhEvento is the current time in Sao Paulo. Its infEvento is the element AssinarXML signs for
 * tipo 6.
 */
package NFXml;

import NFUtil.Servidores;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class GerarXMLCancelamentoNFCe {

    /**
     * Builds the envEvento of the cancellation (tpEvento 110111) of the note chave, authorized
     * under protocolo, and saves it in NFCeArq/canceladas/gerada. Returns [path].
     */
    public ArrayList<String> envio(String cnpj, String chave, String protocolo, String justificativa) throws Exception {
        // The xxx pattern prints the offset with a colon, for example -03:00.
        String dhEvento = ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
        // The Id is ID, then event type 110111, the chave and the sequence 01, which matches the
        // fixed nSeqEvento of 1. cOrgao is the first two digits of the chave. All values are
        // inserted as they are, with no XML escaping, so they must already be valid element text.
        String xml = "<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><idLote>1</idLote><evento versao=\"1.00\">"
                + "<infEvento Id=\"ID110111" + chave + "01\"><cOrgao>" + chave.substring(0, 2) + "</cOrgao><tpAmb>" + Servidores.getAmbiente()
                + "</tpAmb><CNPJ>" + cnpj + "</CNPJ><chNFe>" + chave + "</chNFe><dhEvento>" + dhEvento + "</dhEvento><tpEvento>110111</tpEvento>"
                + "<nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento><detEvento versao=\"1.00\"><descEvento>Cancelamento</descEvento><nProt>"
                + protocolo + "</nProt><xJust>" + justificativa + "</xJust></detEvento></infEvento></evento></envEvento>";
        String arquivo = "NFCeArq/canceladas/gerada/" + chave + "-nfce.xml";
        // Writes the file as UTF-8. The gerada folder must exist, and a file already saved for the
        // same chave is overwritten.
        Files.writeString(Path.of(arquivo), xml);
        return new ArrayList<>(List.of(arquivo));
    }
}
