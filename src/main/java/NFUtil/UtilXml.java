package NFUtil;

public class UtilXml {

    /** The distribution XML of a cancellation: the signed evento followed by SEFAZ's retEvento. */
    public static String GerarProcNFCeCancelamento(String chave, String xmlAssinado, String retorno) {
        return "<procEventoNFe versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
                + trecho(xmlAssinado, "<evento", "</evento>") + trecho(retorno, "<retEvento", "</retEvento>") + "</procEventoNFe>";
    }

    /** The text from the first inicio up to and including the first fim after it. */
    static String trecho(String xml, String inicio, String fim) {
        int i = xml.indexOf(inicio);
        return xml.substring(i, xml.indexOf(fim, i) + fim.length());
    }
}
