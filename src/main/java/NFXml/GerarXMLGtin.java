package NFXml;

public class GerarXMLGtin {

    /** The consGTIN request of the national GTIN lookup. */
    public String envio(String gtin) {
        return "<consGTIN versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><GTIN>" + gtin + "</GTIN></consGTIN>";
    }
}
