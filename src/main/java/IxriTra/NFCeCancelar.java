/*
 * Cancels an issued NFC-e in four steps the caller runs in order. gerarXML builds the cancellation
 * event XML, assinar signs it, validar checks the signed file, and transmitir posts it to the
 * event web service and unpacks the reply. The helper objects are created once per instance and
 * reused. listaRet and ret are scratch fields that each call overwrites, so results should be read
 * from the returned list. main shows the setup: Servidores' static settings come first, then
 * element 0 of each step's list is fed into the next step.
 */
package IxriTra;

import NFUtil.AssinarXML;
import NFUtil.ConfigurarSSL;
import NFUtil.Servidores;
import NFUtil.UtilXml;
import NFUtil.ValidaXml;

import NFXml.GerarXMLCancelamentoNFCe;

import br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.NFeRecepcaoEvento4Stub;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

public class NFCeCancelar {

    private GerarXMLCancelamentoNFCe gerarXMLCancelamento = new GerarXMLCancelamentoNFCe();
    private AssinarXML assinarXML = new AssinarXML();
    private ValidaXml validaXml = new ValidaXml();
    /**
     * Points at whatever list the last method returned; every method replaces it, so it carries
     * nothing from one step to the next.
     */
    private List<String> listaRet;
    private String ret;
    /**
     * Reset to null at the start of transmitir and set only when the event status is 135, so the
     * caller finds null in that slot otherwise.
     */
    private String xmlDistribuicao;

    public List<String> gerarXML(String cnpjEmitente, String chaveNF, String ProtAutorizacao, String justificativa) throws Exception {

        listaRet = null;
        listaRet = gerarXMLCancelamento.envio(cnpjEmitente, chaveNF, ProtAutorizacao, justificativa);
        return listaRet;
    }

    public List<String> assinar(String localGeradoXML, String chaveNF) throws Exception {

        listaRet = null;
        // The 6 is passed to the signer unchanged and the signer's list is returned as is; main
        // feeds its element 0 to validar.
        listaRet = assinarXML.setAssinaXML(localGeradoXML, chaveNF, 6);
        return listaRet;
    }

    public List<String> validar(String localXmlAssinado) throws Exception {

        listaRet = null;
        listaRet = validaXml.realizaValidacao(localXmlAssinado, "2");
        return listaRet;
    }

    public List<String> transmitir(String xmlAssinado, String chaveNF) throws Exception {

        // Capacity 7 matches the longest outcome: cStat, xMotivo, event cStat, event xMotivo,
        // nProt, distribution XML and response fragment.
        listaRet = new ArrayList<>(7);
        xmlDistribuicao = null;
        // The instance is discarded, so only its constructor's effects matter; it runs before the
        // stub is built and the call is made.
        new ConfigurarSSL();
        OMElement el = AXIOMUtil.stringToOM(xmlAssinado);
        NFeRecepcaoEvento4Stub.NfeDadosMsg nfeDadosMsg = new NFeRecepcaoEvento4Stub.NfeDadosMsg();
        nfeDadosMsg.setExtraElement(el);
        NFeRecepcaoEvento4Stub stub = new NFeRecepcaoEvento4Stub(Servidores.getServidorNFCe(1));
        NFeRecepcaoEvento4Stub.NfeRecepcaoEventoResult result = stub.nfeRecepcaoEvento(nfeDadosMsg);

        // The raw reply is written under NFCeArq/canceladas/retorno, relative to the working
        // directory, before any parsing. The directory must already exist, or FileWriter throws.
        String file = "NFCeArq/canceladas/retorno/" + chaveNF + "-nfce.xml";
        FileWriter arquivo = new FileWriter(new File(file));
        arquivo.write(result.getExtraElement().toString());
        arquivo.close();

        String retornoXML = result.getExtraElement().toString();

        // Tags are found by plain text search, taking the first match. For "<cStat>128</cStat>",
        // the substring from "<cStat>" up to "</cStat>" is "<cStat>128", and removing the tag
        // leaves "128". Both tags must be present.
        int inicio = retornoXML.indexOf("<cStat>");
        int fim = retornoXML.indexOf("</cStat>");
        ret = retornoXML.substring(inicio, fim).replace("<cStat>", "");
        listaRet.add(ret);

        inicio = retornoXML.indexOf("<xMotivo>");
        fim = retornoXML.indexOf("</xMotivo>");
        ret = retornoXML.substring(inicio, fim).replace("<xMotivo>", "");
        listaRet.add(ret);

        // Only when the outer status is 128 is the event result read. The reply is cut to the span
        // from the retEvento element to just before </infEvento>, so the next searches find the
        // event's own cStat and xMotivo instead of the outer ones.
        if (listaRet.get(0).equals("128")) {
            inicio = retornoXML.indexOf("<retEvento versao=\"1.00\">");
            fim = retornoXML.indexOf("</infEvento>");
            retornoXML = retornoXML.substring(inicio, fim);

            inicio = retornoXML.indexOf("<cStat>");
            fim = retornoXML.indexOf("</cStat>");
            ret = retornoXML.substring(inicio, fim).replace("<cStat>", "");
            listaRet.add(ret);

            inicio = retornoXML.indexOf("<xMotivo>");
            fim = retornoXML.indexOf("</xMotivo>");
            ret = retornoXML.substring(inicio, fim).replace("<xMotivo>", "");
            listaRet.add(ret);

            // Index 2 is the event cStat just added. On 135 the protocol number is appended;
            // otherwise a null fills that slot, so later entries keep their positions.
            if (listaRet.get(2).equals("135")) {

                inicio = retornoXML.indexOf("<nProt>");
                fim = retornoXML.indexOf("</nProt>");
                ret = retornoXML.substring(inicio, fim).replace("<nProt>", "");
                listaRet.add(ret);

                //Gerando o XML de distribuição
                xmlDistribuicao = UtilXml.GerarProcNFCeCancelamento(chaveNF, xmlAssinado, result.getExtraElement().toString());

                inicio = retornoXML.indexOf("<dhRegEvento>");
                fim = retornoXML.indexOf("</dhRegEvento>");
                ret = retornoXML.substring(inicio, fim).replace("<dhRegEvento>", "");
            } else
                listaRet.add(null);
        }

        // For any outer status other than 128 the list ends as cStat, xMotivo, null, reply (four
        // entries). On 128 the last entry is the cut fragment, not the full reply; the full reply
        // is only in the saved file and the distribution XML.
        listaRet.add(xmlDistribuicao);
        listaRet.add(retornoXML);

        return listaRet;
    }

    /**
     * Runs generation, signing and validation, but not transmission, on fixed sample values. Each
     * step uses a new NFCeCancelar, which works because no state is needed between calls.
     */
    public static void main(String[] args) {
        try {
            Servidores.setAmbiente("1");
            Servidores.setSenha("SENHA_CERTIFICADO");
            Servidores.setTipoCertificado("A1");
            Servidores.setcUf("15");
            Servidores.setCertificado("c:/EMPRESA EXEMPLO LTDA11222333000181.pfx");

            String chaveNfe = "15230211222333000181650010000000011100000011";
            String protocolo = "315230092302649";
            String justificativa = "DADOS INCORRETOS";
            String cnpj = "11222333000181";
            ArrayList<String> gerarXml = new GerarXMLCancelamentoNFCe().envio(cnpj, chaveNfe, protocolo, justificativa);

            List<String> assinar = new NFCeCancelar().assinar(gerarXml.get(0), chaveNfe);
            for (String a : assinar) {
                System.out.println(a);
            }

            List<String> validar = new NFCeCancelar().validar(assinar.get(0));
            for (String v : validar) {
                System.out.println(v);
            }

        } catch (Exception ex) {
            Logger.getLogger(NFCeCancelar.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
