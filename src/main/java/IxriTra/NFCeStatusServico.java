/*
 * Asks the NFC-e web service whether it is operating and returns cStat, xMotivo and the full
 * reply, in that order. Consultar builds the request with GerarXMLStatusServicoNFCe, chooses
 * between two generated stubs by the state code in Servidores and posts to server index 4. A new
 * list is made on each call, so earlier results stay intact.
 */
package IxriTra;

import NFUtil.ConfigurarSSL;
import NFUtil.Servidores;

import NFXml.GerarXMLStatusServicoNFCe;

import br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico4MS.NFeStatusServico4Stub;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.axiom.om.util.AXIOMUtil;

public class NFCeStatusServico {

    /**
     * Replaced by a new list on every Consultar, so no list is shared between calls.
     */
    private List<String> listaRet = null;
    private String ret;
    private GerarXMLStatusServicoNFCe gerarStatusServico = new GerarXMLStatusServicoNFCe();

    public List<String> Consultar() throws Exception {

        listaRet = new ArrayList<>();
        new ConfigurarSSL();
        String retornoXML;
        // Code "50" goes through the nfestatusservico4MS stub, whose result type is NfeResultMsg;
        // all other codes use the nfestatusservico4 stub. Both reduce the reply to a string for
        // the same tag search.
        if (Servidores.getcUf().equals("50")){
            NFeStatusServico4Stub.NfeDadosMsg dadosMsgMS = new NFeStatusServico4Stub.NfeDadosMsg();
            dadosMsgMS.setExtraElement(AXIOMUtil.stringToOM(gerarStatusServico.envio()));
            NFeStatusServico4Stub stubMS = new NFeStatusServico4Stub(Servidores.getServidorNFCe(4));
            NFeStatusServico4Stub.NfeResultMsg resultMS = stubMS.nfeStatusServicoNF(dadosMsgMS);
            retornoXML = resultMS.getExtraElement().toString();
        }else{
            br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico4.NFeStatusServico4Stub.NfeDadosMsg dadosMsg = new br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico4.NFeStatusServico4Stub.NfeDadosMsg();
            dadosMsg.setExtraElement(AXIOMUtil.stringToOM(gerarStatusServico.envio()));
            br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico4.NFeStatusServico4Stub stub = new br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico4.NFeStatusServico4Stub(Servidores.getServidorNFCe(4));
            br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico4.NFeStatusServico4Stub.NfeStatusServicoNFResult result = stub.nfeStatusServicoNF(dadosMsg);
            retornoXML = result.getExtraElement().toString();
        }

        // Both tags must be in the reply, and the first match of each is taken:
        // "<cStat>107</cStat>" yields "107".
        int inicio = retornoXML.indexOf("<cStat>");
        int fim = retornoXML.indexOf("</cStat>");
        ret = retornoXML.substring(inicio, fim).replace("<cStat>", "");
        listaRet.add(ret);

        inicio = retornoXML.indexOf("<xMotivo>");
        fim = retornoXML.indexOf("</xMotivo>");
        ret = retornoXML.substring(inicio, fim).replace("<xMotivo>", "");
        listaRet.add(ret);

        listaRet.add(retornoXML);
        return listaRet;
    }

    /**
     * All Servidores settings are set before the client is created, because Consultar reads the
     * state code and server address from them.
     */
    public static void main(String[] args) {
        Servidores.setAmbiente("1");
        Servidores.setcUf("23");
        Servidores.setTipoCertificado("A1");
        Servidores.setSenha("SENHA_CERTIFICADO");
        Servidores.setCertificado("C:\\EMPRESA EXEMPLO LTDA11222333000181.PFX");

        NFCeStatusServico nFConsultarServicos = new NFCeStatusServico();
        try {
            List<String> consultar = nFConsultarServicos.Consultar();
            for (String s : consultar) {
                System.out.println(s);
            }
        } catch (Exception ex) {
            Logger.getLogger(NFCeStatusServico.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
