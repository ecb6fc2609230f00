package NFXml;

import NFUtil.Servidores;

public class GerarXMLStatusServicoNFCe {

    /** The consStatServ request for the ambiente and UF set in Servidores. */
    public String envio() {
        return "<consStatServ versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><tpAmb>" + Servidores.getAmbiente()
                + "</tpAmb><cUF>" + Servidores.getcUf() + "</cUF><xServ>STATUS</xServ></consStatServ>";
    }
}
