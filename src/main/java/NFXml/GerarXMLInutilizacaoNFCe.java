/*
 * Writes the unsigned inutilizacao request for a range of note numbers. Its Id packs cUF, year,
 * CNPJ, model, serie and both range ends in fixed widths, and the file name matches the id used
 * later for signing.
 */
package NFXml;

import NFUtil.Servidores;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class GerarXMLInutilizacaoNFCe {

    /**
     * Builds the inutNFe voiding numbers nIni to nFim of the serie in year ano and saves it in
     * NFCeArq/inutilizadas/gerada under nIni + serie + nFim. Returns [path].
     */
    public ArrayList<String> envio(String cnpj, String ano, String modelo, String serie, String nIni, String nFim, String justificativa) throws Exception {
        // Keeps the last two characters, so ano 2026 gives 26. ano must have at least two
        // characters.
        String aa = ano.substring(ano.length() - 2);
        // Example: cUF 29, aa 26, CNPJ 11222333000181, modelo 65, serie 1 and the range 990 to 995
        // give ID29261122233300018165001000000990000000995. A serie, nIni or nFim that is not a
        // number throws NumberFormatException.
        String id = "ID" + Servidores.getcUf() + aa + cnpj + modelo
                + String.format("%03d%09d%09d", Integer.parseInt(serie), Integer.parseInt(nIni), Integer.parseInt(nFim));
        String xml = "<inutNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infInut Id=\"" + id + "\"><tpAmb>"
                + Servidores.getAmbiente() + "</tpAmb><xServ>INUTILIZAR</xServ><cUF>" + Servidores.getcUf() + "</cUF><ano>" + aa
                + "</ano><CNPJ>" + cnpj + "</CNPJ><mod>" + modelo + "</mod><serie>" + serie + "</serie><nNFIni>" + nIni
                + "</nNFIni><nNFFin>" + nFim + "</nNFFin><xJust>" + justificativa + "</xJust></infInut></inutNFe>";
        // The name uses the values without padding, so 990, 1 and 995 give 9901995-nfce.xml.
        String arquivo = "NFCeArq/inutilizadas/gerada/" + nIni + serie + nFim + "-nfce.xml";
        Files.writeString(Path.of(arquivo), xml);
        return new ArrayList<>(List.of(arquivo));
    }
}
