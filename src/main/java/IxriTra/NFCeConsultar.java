/*
 * Queries an NFC-e's status by access key and flattens the reply into a list of strings. consultar
 * builds the request with GerarXMLConsultaNF and picks one of two generated stubs by the state
 * code stored in Servidores. It sends the request to server index 3 and pulls fields out of the
 * reply text by tag search. Servidores must be configured first, as main does.
 */
package IxriTra;

import NFUtil.ConfigurarSSL;
import NFUtil.Servidores;

import NFXml.GerarXMLConsultaNF;

import br.inf.portalfiscal.www.nfe.wsdl.nfeconsultaprotocolo4MS.NFeConsultaProtocolo4Stub;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.util.AXIOMUtil;

public class NFCeConsultar {

    /**
     * One list kept for the object's whole life: consultar clears and refills it, so a list
     * returned earlier changes on the next call.
     */
    private List<String> listaRet = new ArrayList<>();
    private GerarXMLConsultaNF gerarConsulta = new GerarXMLConsultaNF();
    private String ret;

    public List<String> consultar(String chaveNF) throws Exception {

        listaRet.clear();
        new ConfigurarSSL();
        String retornoXML;
        // Code "50" uses the stub from the nfeconsultaprotocolo4MS package, whose result type is
        // NfeResultMsg; every other code uses the nfeconsultaprotocolo4 stub. Both ask for server
        // index 3 and end with the reply as a string.
        if (Servidores.getcUf().equals("50")) {
            NFeConsultaProtocolo4Stub.NfeDadosMsg dadosMsg = new NFeConsultaProtocolo4Stub.NfeDadosMsg();
            dadosMsg.setExtraElement(AXIOMUtil.stringToOM(gerarConsulta.envio(chaveNF)));
            NFeConsultaProtocolo4Stub stub = new NFeConsultaProtocolo4Stub(Servidores.getServidorNFCe(3));
            NFeConsultaProtocolo4Stub.NfeResultMsg result = stub.nfeConsultaNF(dadosMsg);
            retornoXML = result.getExtraElement().toString();
        } else {
            br.inf.portalfiscal.www.nfe.wsdl.nfeconsultaprotocolo4.NFeConsultaProtocolo4Stub.NfeDadosMsg dadosMsg = new br.inf.portalfiscal.www.nfe.wsdl.nfeconsultaprotocolo4.NFeConsultaProtocolo4Stub.NfeDadosMsg();
            dadosMsg.setExtraElement(AXIOMUtil.stringToOM(gerarConsulta.envio(chaveNF)));
            br.inf.portalfiscal.www.nfe.wsdl.nfeconsultaprotocolo4.NFeConsultaProtocolo4Stub stub = new br.inf.portalfiscal.www.nfe.wsdl.nfeconsultaprotocolo4.NFeConsultaProtocolo4Stub(Servidores.getServidorNFCe(3));
            br.inf.portalfiscal.www.nfe.wsdl.nfeconsultaprotocolo4.NFeConsultaProtocolo4Stub.NfeConsultaNFResult result = stub.nfeConsultaNF(dadosMsg);
            retornoXML = result.getExtraElement().toString();
        }
        // cStat and xMotivo are read with no presence check, so both must be in the reply. indexOf
        // takes the first match: "<cStat>100</cStat>" gives "100".
        int inicio = retornoXML.indexOf("<cStat>");
        int fim = retornoXML.indexOf("</cStat>");
        ret = retornoXML.substring(inicio, fim).replace("<cStat>", "");
        listaRet.add(ret);

        inicio = retornoXML.indexOf("<xMotivo>");
        fim = retornoXML.indexOf("</xMotivo>");
        ret = retornoXML.substring(inicio, fim).replace("<xMotivo>", "");
        listaRet.add(ret);

        inicio = retornoXML.indexOf("<nProt>");
        fim = retornoXML.indexOf("</nProt>");
        // indexOf returns -1 when the closing tag is absent, so fim > 0 appends "" instead. This
        // keeps nProt at index 2 and digVal at index 3 whatever the reply holds.
        if (fim > 0) {
            ret = retornoXML.substring(inicio, fim).replace("<nProt>", "");
            listaRet.add(ret);
        } else
            listaRet.add("");

        inicio = retornoXML.indexOf("<digVal>");
        fim = retornoXML.indexOf("</digVal>");
        if (fim > 0) {
            ret = retornoXML.substring(inicio, fim).replace("<digVal>", "");
            listaRet.add(ret);
        } else {
            listaRet.add("");
        }

        inicio = retornoXML.indexOf("</chNFe><dhRecbto>");
        fim = retornoXML.indexOf("</dhRecbto><nProt>");
        if (fim > 0) {
            ret = retornoXML.substring(inicio, fim).replace("</chNFe><dhRecbto>", "");
        }
        // The list always has five entries: cStat, xMotivo, nProt, digVal and the full reply.
        listaRet.add(retornoXML);

        return listaRet;
    }

    /**
     * Sets every Servidores value before the query, because consultar reads the state code and
     * server address from there.
     */
    public static void main(String[] args) {
        try {
            Servidores.setAmbiente("1");
            Servidores.setSenha("SENHA_CERTIFICADO");
            Servidores.setTipoCertificado("A1");
            Servidores.setcUf("35");
            Servidores.setCertificado("C:\\certSp.pfx");
            String chave = "35240899888777000166650010000019299100019292";
            NFCeConsultar nFCeConsultar = new NFCeConsultar();
            List<String> consultar = nFCeConsultar.consultar(chave);
            for (String r : consultar) {
                System.out.println(r);
            }

        } catch (Exception ex) {
            System.out.println(ex.getCause());
            System.out.println(ex.getClass());
            System.out.println(ex.getLocalizedMessage());
        }
    }
}
