/*
 * Voids a range of NFC-e numbers in the steps gerarXML, assinar, validar and transmitir. The
 * caller runs them in that order, passing each step the output of the one before. The generator,
 * signer and validator are created per instance, and listaRet is overwritten by every call.
 * transmitir sends the signed XML to server index 2, saves the raw reply to disk and returns its
 * status fields.
 */
package IxriTra;

import NFUtil.AssinarXML;
import NFUtil.ConfigurarSSL;
import NFUtil.Servidores;
import NFUtil.ValidaXml;

import NFXml.GerarXMLInutilizacaoNFCe;

import br.inf.portalfiscal.www.nfe.wsdl.nfeinutilizacao4.NFeInutilizacao4Stub;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

public class NFCeInutilizar {

    private GerarXMLInutilizacaoNFCe gerarXML = new GerarXMLInutilizacaoNFCe();
    private AssinarXML assinarXML = new AssinarXML();
    private ValidaXml validaXml = new ValidaXml();
    private List<String> listaRet;
    private String ret;

    /**
     * Unlike the other steps, a generation failure is logged and null is returned instead of an
     * exception, so callers have to check for null.
     */
    public List<String> gerarXML(String cnpj, String dhemissao, String modelo, String serie, String nIni, String nFim, String justificativa) {

        try {
            listaRet = null;
            listaRet = gerarXML.envio(cnpj, dhemissao, modelo, serie, nIni, nFim, justificativa);
        } catch (Exception ex) {
            Logger.getLogger(NFCeInutilizar.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return listaRet;
    }

    public List<String> assinar(String localGeradoXML, String chaveID) throws Exception {

        listaRet = null;
        // chaveID is handed to the signer with the fixed 8, and the signer's list is returned as
        // is.
        listaRet = assinarXML.setAssinaXML(localGeradoXML, chaveID, 8);
        return listaRet;
    }

    public List<String> validar(String localXmlAssinado) throws Exception {

        listaRet = null;
        listaRet = validaXml.realizaValidacao(localXmlAssinado, "4");
        return listaRet;
    }

    public List<String> transmitir(String xmlAssinado, String chaveID) throws Exception {

        NFeInutilizacao4Stub.NfeDadosMsg nfeDadosMsg = new NFeInutilizacao4Stub.NfeDadosMsg();
        OMElement stringToOM = AXIOMUtil.stringToOM(xmlAssinado);
        nfeDadosMsg.setExtraElement(stringToOM);
        // The instance is discarded, so only its constructor's effects matter; it runs after the
        // payload is built and before the stub is created.
        new ConfigurarSSL();
        NFeInutilizacao4Stub stub = new NFeInutilizacao4Stub(Servidores.getServidorNFCe(2));
        NFeInutilizacao4Stub.NfeInutilizacaoNFResult result = stub.nfeInutilizacaoNF(nfeDadosMsg);

        // The raw reply goes to NFCeArq/inutilizadas/retorno/<chaveID>-nfce.xml, relative to the
        // working directory, before parsing. The directory must exist, or FileWriter throws.
        String file = "NFCeArq/inutilizadas/retorno/" + chaveID + "-nfce.xml";
        FileWriter arquivo = new FileWriter(new File(file));
        arquivo.write(result.getExtraElement().toString());
        arquivo.close();

        // Capacity 3 fits the longest result: cStat, xMotivo and, on "102", nProt.
        listaRet = new ArrayList<>(3);
        String retornoXML = result.getExtraElement().toString();

        int inicio = retornoXML.indexOf("<cStat>");
        int fim = retornoXML.indexOf("</cStat>");
        ret = retornoXML.substring(inicio, fim).replace("<cStat>", "");
        listaRet.add(ret);

        inicio = retornoXML.indexOf("<xMotivo>");
        fim = retornoXML.indexOf("</xMotivo>");
        ret = retornoXML.substring(inicio, fim).replace("<xMotivo>", "");
        listaRet.add(ret);

        // Only on cStat "102" is nProt read, and it must then be present; for any other status the
        // list holds just cStat and xMotivo. Unlike the other services, the reply itself is not
        // added to the list.
        if (listaRet.get(0).equals("102")) {
            inicio = retornoXML.indexOf("<nProt>");
            fim = retornoXML.indexOf("</nProt>");
            ret = retornoXML.substring(inicio, fim).replace("<nProt>", "");
            listaRet.add(ret);

            inicio = retornoXML.indexOf("<dhRecbto>");
            fim = retornoXML.indexOf("</dhRecbto>");
            ret = retornoXML.substring(inicio, fim).replace("<dhRecbto>", "");
        }

        return listaRet;
    }

    /**
     * Runs all four steps on sample values. It uses element 0 of assinar's result for validar and
     * element 1 as the XML text that transmitir parses.
     */
    public static void main(String[] args) {

        try {
            String cnpj = "33444555000122";
            String dhemissao = "2019";
            String modelo = "65";
            String serie = "1";
            String nIni = "21";
            String nFim = "21";
            String justificativa = "TESTE DE INUTILIZACAO";
            // Builds the key used for signing and the reply file name by joining the strings: "21"
            // + "1" + "21" gives "21121".
            String nome = nIni + serie + nFim;

            Servidores.setAmbiente("2");
            Servidores.setSenha("SENHA_CERTIFICADO");
            Servidores.setTipoCertificado("A1");
            Servidores.setcUf("15");
            Servidores.setCertificado("c:/EMPRESA TESTE.pfx");
            System.out.println("gerar xml");
            List<String> gerarXml = new NFCeInutilizar().gerarXML(cnpj, dhemissao, modelo, serie, nIni, nFim, justificativa);
            for (String s : gerarXml) {
                System.out.println(s);
            }
            System.out.println("assinar");
            List<String> assinar = new NFCeInutilizar().assinar(gerarXml.get(0), nome);
            for (String s : assinar) {
                System.out.println(s);
            }
            System.out.println("validando");
            List<String> validar = new NFCeInutilizar().validar(assinar.get(0));
            for (String s : validar){
                System.out.println(s);
            }
            System.out.println("transmitindo");
            List<String> transmitir = new NFCeInutilizar().transmitir(assinar.get(1), nome);
            for (String d : transmitir){
                System.out.println(d);
            }

        } catch (Exception ex) {
            Logger.getLogger(NFCeInutilizar.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
