/*
 * Looks up a product GTIN through a web service and returns the reply's fields as a list.
 * consultar builds the request with GerarXMLGtin and wraps it in the CcgConsGTIN request object.
 * It sends the request to the address from Servidores.getServidorConsultaGTIN and pulls values out
 * by tag search over the reply text. The list in listaRet is reused across calls.
 */
package IxriTra;

import NFUtil.ConfigurarSSL;
import NFUtil.Servidores;

import NFXml.GerarXMLGtin;

import br.inf.portalfiscal.www.nfe.wsdl.ccgconsgtin.CcgConsGTINStub;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

public class NFCeGtin {

    /**
     * The same list is cleared and refilled by every consultar, so a result kept from an earlier
     * call changes with the next one.
     */
    private List<String> listaRet = new ArrayList<>();
    private GerarXMLGtin gerarXml = new GerarXMLGtin();
    private String ret;

    public List<String> consultar(String gtin) throws Exception {

        listaRet.clear();
        new ConfigurarSSL();
        String envio = gerarXml.envio(gtin);
        OMElement ome = AXIOMUtil.stringToOM(envio);
        CcgConsGTINStub.NfeDadosMsg_type0 dadosMsg_type0 = new CcgConsGTINStub.NfeDadosMsg_type0();
        dadosMsg_type0.setExtraElement(ome);
        // The generated stub expects the payload nested twice: the element goes into
        // NfeDadosMsg_type0, which goes into the CcgConsGTIN request. The reply is unwrapped the
        // same way through getNfeResultMsg.
        CcgConsGTINStub.CcgConsGTIN consulta = new CcgConsGTINStub.CcgConsGTIN();
        consulta.setNfeDadosMsg(dadosMsg_type0);
        CcgConsGTINStub stub = new CcgConsGTINStub(Servidores.getServidorConsultaGTIN());
        CcgConsGTINStub.CcgConsGTINResponse ccgConsGTIN = stub.ccgConsGTIN(consulta);
        String retornoXML = ccgConsGTIN.getNfeResultMsg().getExtraElement().toString();

        // Both status tags are read with no presence check; the first match is taken, as in
        // "<cStat>9490</cStat>" giving "9490".
        int inicio = retornoXML.indexOf("<cStat>");
        int fim = retornoXML.indexOf("</cStat>");
        ret = retornoXML.substring(inicio, fim).replace("<cStat>", "");
        listaRet.add(ret);

        inicio = retornoXML.indexOf("<xMotivo>");
        fim = retornoXML.indexOf("</xMotivo>");
        ret = retornoXML.substring(inicio, fim).replace("<xMotivo>", "");
        listaRet.add(ret);

        // Only cStat "9490" leads to reading product fields. Any other status gets six empty
        // strings, so the reply still lands at index 8.
        if (listaRet.get(0).equals("9490")) {

            inicio = retornoXML.indexOf("<dhResp>");
            fim = retornoXML.indexOf("</dhResp>");
            // dhResp, GTIN, tpGTIN, xProd and NCM are each appended only when their closing tag is
            // found, so if one is missing the later values move down a slot. CEST alone gets an
            // empty-string placeholder.
            if (fim > 0) {
                ret = retornoXML.substring(inicio, fim).replace("<dhResp>", "");
                listaRet.add(ret);
            }

            inicio = retornoXML.indexOf("<GTIN>");
            fim = retornoXML.indexOf("</GTIN>");
            if (fim > 0) {
                ret = retornoXML.substring(inicio, fim).replace("<GTIN>", "");
                listaRet.add(ret);
            }

            inicio = retornoXML.indexOf("<tpGTIN>");
            fim = retornoXML.indexOf("</tpGTIN>");
            if (fim > 0) {
                ret = retornoXML.substring(inicio, fim).replace("<tpGTIN>", "");
                listaRet.add(ret);
            }

            inicio = retornoXML.indexOf("<xProd>");
            fim = retornoXML.indexOf("</xProd>");
            if (fim > 0) {
                ret = retornoXML.substring(inicio, fim).replace("<xProd>", "");
                listaRet.add(ret);
            }

            inicio = retornoXML.indexOf("<NCM>");
            fim = retornoXML.indexOf("</NCM>");
            if (fim > 0) {
                ret = retornoXML.substring(inicio, fim).replace("<NCM>", "");
                listaRet.add(ret);
            }

            inicio = retornoXML.indexOf("<CEST>");
            fim = retornoXML.indexOf("</CEST>");
            if (fim > 0) {
                ret = retornoXML.substring(inicio, fim).replace("<CEST>", "");
                listaRet.add(ret);
            } else {
                listaRet.add("");
            }

            // With every tag present the list is cStat, xMotivo, dhResp, GTIN, tpGTIN, xProd, NCM,
            // CEST, reply: nine entries, the same count as the other branch.
            listaRet.add(retornoXML);

        } else {
            listaRet.add("");
            listaRet.add("");
            listaRet.add("");
            listaRet.add("");
            listaRet.add("");
            listaRet.add("");
            listaRet.add(retornoXML);
        }

        return listaRet;
    }

    /**
     * Configures Servidores, including the state code and certificate, before the query, since the
     * stub address comes from there.
     */
    public static void main(String[] args) {
        try {
            Servidores.setAmbiente("1");
            Servidores.setSenha("SENHA_CERTIFICADO");
            Servidores.setTipoCertificado("A1");
            Servidores.setcUf("51");
            Servidores.setCertificado("C:\\matogrosso.pfx");

            List<String> consultar = new NFCeGtin().consultar("7891910000197");
            for (String s : consultar) {
                System.out.println(s);
            }
        } catch (Exception ex) {
            Logger.getLogger(NFCeGtin.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
