package NFXml;

import NFUtil.Servidores;

public class GerarXMLConsultaNF {

    /** The consSitNFe request for the note with chave chaveNF. */
    public String envio(String chaveNF) {
        return "<consSitNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><tpAmb>" + Servidores.getAmbiente()
                + "</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + chaveNF + "</chNFe></consSitNFe>";
    }
}
