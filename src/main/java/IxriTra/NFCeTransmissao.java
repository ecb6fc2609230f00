/*
 * Sends an NFC-e for authorization and turns the service's answer into a list of strings read by
 * position. The signed XML goes through assinar and validar first, and its signed text is then
 * passed to transmitir. transmitir calls trans, which rebuilds the qrCode content as CDATA through
 * incluirQRCode, posts it with the NFeAutorizacao4Stub, and saves the raw answer under
 * NFCeArq/envio/retorno. transmitir then cuts status fields out of that text with indexOf and
 * substring. When a 204 code appears, it asks NFCeConsultar instead and overwrites the saved
 * answer. The fields resultado and listaRet are written by one call and read by the next step on
 * the same instance, so calls on one instance must not overlap.
 */
package IxriTra;

import NFUtil.AssinarXML;
import NFUtil.ConfigurarSSL;
import NFUtil.GerarProc;
import NFUtil.Servidores;
import NFUtil.ValidaXml;

import NFXml.GerarXMLNFCe;

import br.inf.portalfiscal.www.nfe.wsdl.nfeautorizacao4.NFeAutorizacao4Stub;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.util.AXIOMUtil;

public class NFCeTransmissao {
    private AssinarXML assinarXML = new AssinarXML();
    private ValidaXml validaXml = new ValidaXml();

    /**
     * ret, msg, listaRet and resultado are instance fields overwritten by every call, so each
     * result reflects the last call on this instance.
     */
    private String ret;

    private String msg;

    private List<String> listaRet;

    private GerarProc gerarProc = new GerarProc();
    private NFCeConsultar nFCeConsultar = new NFCeConsultar();
    private String resultado;

    /**
     * Empty after a successful assinar or validar and the exception message after a failing one;
     * transmitir and recuparaXml never change it.
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Delegates to AssinarXML.setAssinaXML and returns its list unchanged, or null when it throws,
     * leaving the reason in getMsg; main passes get(0) to validar and get(1) to transmitir.
     */
    public List<String> assinar(String localGeradoXML, String numeroNFCe) {
        try {
            msg = "";
            listaRet = null;
            listaRet = assinarXML.setAssinaXML(localGeradoXML, numeroNFCe, 5);
        } catch (Exception ex) {
            listaRet = null;
            msg = ex.getMessage();
        }
        return listaRet;
    }

    /**
     * Same pattern as assinar: the ValidaXml result, or null with the exception message kept in
     * msg.
     */
    public List<String> validar(String localXmlAssinado) {
        try {
            msg = "";
            listaRet = null;
            listaRet = validaXml.realizaValidacao(localXmlAssinado,"1");
        } catch (Exception ex) {
            listaRet = null;
            msg = ex.getMessage();
        }
        return listaRet;
    }

    /**
     * Positions 0 and 1 hold the batch cStat and xMotivo; when that cStat is 104, positions 2 and
     * 3 hold the protocol's cStat and xMotivo, then the branch-specific values follow, and the raw
     * answer or consultation XML is always the last entry except in the contingency case.
     */
    public List<String> transmitir(String xmlAssinado, String numeroNFCe ,String chaveNFCe) throws Exception{

        listaRet = new ArrayList<>( 7);
        int trans = trans (xmlAssinado,numeroNFCe);
        
        // The contingency list has four entries and returns before resultado is appended at the
        // end.
        if (trans==1){

            listaRet.add("104");
            listaRet.add("Lote processado");
            listaRet.add("999");
            listaRet.add("Instabilidade na SEFAZ, Nota sera emitida em contingência");
            return listaRet;
        }
        
        String retornoXML = resultado;
        // Takes the text from the first "<cStat>" up to "</cStat>" and strips the opening tag, so
        // "<cStat>104</cStat>" gives "104"; only the first occurrence in the whole answer is read.
        int inicio = retornoXML.indexOf("<cStat>");
        int fim = retornoXML.indexOf("</cStat>");
        ret = retornoXML.substring(inicio, fim).replace("<cStat>", "");
        listaRet.add(ret);
        inicio = retornoXML.indexOf("<xMotivo>");
        fim = retornoXML.indexOf("</xMotivo>");
        ret = retornoXML.substring(inicio, fim).replace("<xMotivo>", "");
        listaRet.add(ret);

        // Narrows retornoXML to the protNFe segment so the following cStat and xMotivo searches
        // find the protocol's values and not the batch ones; the opening tag is matched with its
        // exact versao attribute text.
        if (listaRet.get(0).equals("104")) {
            inicio = retornoXML.indexOf("<protNFe versao=\"4.00\">");
            fim = retornoXML.indexOf("</protNFe>");
            retornoXML = retornoXML.substring(inicio, fim);

            inicio = retornoXML.indexOf("<cStat>");
            fim = retornoXML.indexOf("</cStat>");
            ret = retornoXML.substring(inicio, fim).replace("<cStat>", "");
            listaRet.add(ret);
            inicio = retornoXML.indexOf("<xMotivo>");
            fim = retornoXML.indexOf("</xMotivo>");
            ret = retornoXML.substring(inicio, fim).replace("<xMotivo>", "");
            listaRet.add(ret);

            // For 100 or 150 the entries are nProt, digVal and the GerarProtNfce result; when
            // nProt is absent an empty string keeps digVal at position 5.
            if (listaRet.get(2).equals("100") || listaRet.get(2).equals("150")) {
                inicio = retornoXML.indexOf("<nProt>");
                fim = retornoXML.indexOf("</nProt>");
                if (fim > 0){
                    ret = retornoXML.substring(inicio, fim).replace("<nProt>", "");
                    listaRet.add(ret);
                }
                else
                    listaRet.add("");

                inicio = retornoXML.indexOf("<digVal>");
                fim = retornoXML.indexOf("</digVal>");
                ret = retornoXML.substring(inicio, fim).replace("<digVal>", "");
                listaRet.add(ret);

                inicio = retornoXML.indexOf("<dhRecbto>");
                fim = retornoXML.indexOf("</dhRecbto>");
                ret = retornoXML.substring(inicio, fim).replace("<dhRecbto>", "");
                listaRet.add(gerarProc.GerarProtNfce(numeroNFCe, chaveNFCe));
            }
            else if (listaRet.get(2).equals("301") || listaRet.get(2).equals("302") || listaRet.get(2).equals("303")) {
                inicio = retornoXML.indexOf("<nProt>");
                fim = retornoXML.indexOf("</nProt>");
                ret = retornoXML.substring(inicio, fim).replace("<nProt>", "");
                listaRet.add(ret);
                inicio = retornoXML.indexOf("<digVal>");
                fim = retornoXML.indexOf("</digVal>");
                ret = retornoXML.substring(inicio, fim).replace("<digVal>", "");
                listaRet.add(ret);
                inicio = retornoXML.indexOf("<dhRecbto>");
                fim = retornoXML.indexOf("</dhRecbto>");
                ret = retornoXML.substring(inicio, fim).replace("<dhRecbto>", "");
                listaRet.add(ret);
                listaRet.add(gerarProc.GerarProtNfce(numeroNFCe, chaveNFCe));
            }
            else if (listaRet.get(2).equals("204")) {
                List<String> consultar = nFCeConsultar.consultar(chaveNFCe);
                 listaRet.remove(3);
                listaRet.add(2,consultar.get(0));
                listaRet.add(3,consultar.get(1));
                listaRet.remove(4);
                listaRet.add( consultar.get(2));
                listaRet.add( consultar.get(3));
                // resultado now holds the consultation XML, which overwrites the return file and
                // becomes the last entry.
                resultado = consultar.get(4);
                String file = "NFCeArq/envio/retorno/"+numeroNFCe+"-nfe.xml";
                BufferedWriter arquivo = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(file)),
                        "UTF-8"));
                arquivo.write(resultado);
                arquivo.close();
                listaRet.add(gerarProc.GerarProtNfce(numeroNFCe, chaveNFCe));
            }else {
                listaRet.add(null);
                listaRet.add(null);
                listaRet.add(null);
            }
        }
        else if (listaRet.get(0).equals("204")) {
            List<String> consultar = nFCeConsultar.consultar(chaveNFCe);
            listaRet.clear();
            listaRet.add("104");
            listaRet.add("Lote processado");
            listaRet.add( consultar.get(0));
            listaRet.add( consultar.get(1));
            listaRet.add( consultar.get(2));
            listaRet.add( consultar.get(3));
            resultado = consultar.get(4);
            String file = "NFCeArq/envio/retorno/"+numeroNFCe+"-nfe.xml";
            BufferedWriter arquivo = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(file)),
                    "UTF-8"));
            arquivo.write(resultado);
            arquivo.close();
            listaRet.add(gerarProc.GerarProtNfce(numeroNFCe, chaveNFCe));

        }
        // When the batch cStat is neither 104 nor 204, this gives a three-entry list: cStat,
        // xMotivo and the raw answer.
        listaRet.add(resultado);
        return listaRet;
    }
    /**
     * Uses only the key lookup; positions 0 and 1 always come from the consultation, and only when
     * the first is "100" are positions 2 to 4, the retorno file and the GerarProtNfce result
     * added.
     */
    public List<String> recuparaXml(String xmlAssinado, String numeroNFCe ,String chaveNFCe) throws Exception{

        listaRet = new ArrayList<>();
        List<String> consultar = nFCeConsultar.consultar(chaveNFCe);
        listaRet.add( consultar.get(0));
        listaRet.add( consultar.get(1));

        if (listaRet.get(0).equals("100")) {
            listaRet.add( consultar.get(2));
            listaRet.add( consultar.get(3));
            listaRet.add( consultar.get(4));

            String file = "NFCeArq/envio/retorno/"+numeroNFCe+"-nfe.xml";
            BufferedWriter arquivo = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(file)),
                    "UTF-8"));
            arquivo.write(consultar.get(4));
            arquivo.close();
            listaRet.add(gerarProc.GerarProtNfce(numeroNFCe, chaveNFCe));
        }
        return listaRet;
    }

    /**
     * Returns 1 only when no answer arrived, and 0 otherwise; the answer text is handed to
     * transmitir through resultado.
     */
    private int trans(String xmlAssinado, String numeroNFCe) {

        // Reset so that a value left by an earlier call cannot be mistaken for a fresh answer in
        // the catch below.
        resultado = null;
        try {
            // Splits the signed XML in two: for "<qrCode><![CDATA[X]]></qrCode>" the first
            // argument gets an empty "<qrCode/>" and the second gets "X". Without both tags,
            // indexOf gives -1, substring throws, and the catch reports 1.
            OMElement ome = incluirQRCode(xmlAssinado.substring(0,xmlAssinado.indexOf("<qrCode>"))+xmlAssinado.substring(xmlAssinado.indexOf("</qrCode>"),xmlAssinado.length()).replace("</qrCode>","<qrCode/>") ,
                    xmlAssinado.substring(xmlAssinado.indexOf("<qrCode>"),xmlAssinado.indexOf("</qrCode>")).replace("<qrCode><![CDATA[","").replace("]]>", ""));

            NFeAutorizacao4Stub.NfeDadosMsg nfeDadosMsg = new NFeAutorizacao4Stub.NfeDadosMsg();

            nfeDadosMsg.setExtraElement(ome);
            // environment declaration
            new ConfigurarSSL();
            // The endpoint comes from the static Servidores settings, which must be set
            // beforehand, as main does.
            NFeAutorizacao4Stub stub = new NFeAutorizacao4Stub(Servidores.getServidorNFCe(5));


            //response from the server
            resultado = stub.nfeAutorizacaoLote(nfeDadosMsg).getExtraElement().toString();

            // The file name depends only on numeroNFCe, so each send for the same number replaces
            // the previous answer, and the 204 branches in transmitir replace it again.
            String file = "NFCeArq/envio/retorno/"+numeroNFCe+"-nfe.xml";
            BufferedWriter arquivo = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(file)),
                    "UTF-8"));
            arquivo.write(resultado);
            arquivo.close();
        } catch (Exception ex) {
            Logger.getLogger(NFCeTransmissao.class.getName()).log(Level.SEVERE, null, ex);
            // An exception before the server answers returns 1 and the caller reports a
            // contingency; once it has answered, the answer is kept and read as usual.
            return resultado == null ? 1 : 0;
        }
        return 0;
    }

    /**
     * Parses the XML, then walks the root's NFe children, their infNFeSupl children and those
     * elements' qrCode children, adding the CDATA node to each qrCode it finds. NFe must therefore
     * be a direct child of the root element.
     */
    private OMElement incluirQRCode(String xml, String urlQRCode) throws XMLStreamException {

        OMElement om = AXIOMUtil.stringToOM(xml);
        OMFactory f = OMAbstractFactory.getOMFactory();
        OMText omt = f.createOMText(urlQRCode, XMLStreamConstants.CDATA);

        Iterator<?> itNfe = om.getChildrenWithLocalName("NFe");
        while (itNfe.hasNext()) {
            Object elementNfe = itNfe.next();
            if (elementNfe instanceof OMElement) {
                OMElement omElementNfe = (OMElement) elementNfe;
                Iterator<?> itInfSupl = omElementNfe.getChildrenWithLocalName("infNFeSupl");
                while (itInfSupl.hasNext()) {
                    Object elementInfSupl = itInfSupl.next();
                    if (elementInfSupl instanceof OMElement) {
                        OMElement omElementInfSupl = (OMElement) elementInfSupl;
                        Iterator<?> itqrCode = omElementInfSupl.getChildrenWithLocalName("qrCode");
                        while (itqrCode.hasNext()) {
                            Object elementQrCode = itqrCode.next();
                            if (elementQrCode instanceof OMElement) {
                                 OMElement omElementQrCode = (OMElement) elementQrCode;
                                omElementQrCode.addChild(omt);
                            }
                        }
                    }
                }
            }
        }

        // Gives each NFe child of the root an attribute named xmlns carrying the portal fiscal
        // namespace URI.
        Iterator<?> children = om.getChildrenWithLocalName("NFe");
        while (children.hasNext()) {
            OMElement omElementNFe = (OMElement) children.next();
            if (omElementNFe != null && "NFe".equals(omElementNFe.getLocalName())) {
                omElementNFe.addAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe", null);
            }
        }
        return om;
    }

    /**
     * Fills every empty "<qrCode/>" with the code wrapped in CDATA and saves the result as
     * ISO-8859-1, while the answer files are written as UTF-8.
     */
    public String inseriTagQrCode(String stringXmlAssinado, String qrCode, String numeroNFCe) throws Exception {

        stringXmlAssinado = stringXmlAssinado.replaceAll("<qrCode/>", "<qrCode><![CDATA["+qrCode+"]]></qrCode>");

        Writer file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("NFCeArq/envio/assinada/"+numeroNFCe+"-nfe.xml"), "ISO-8859-1"));
        file.write(stringXmlAssinado);
        file.close();
        return stringXmlAssinado;
    }


    /**
     * Sample run that configures the static Servidores settings, then generates, signs, validates
     * and transmits one note, printing each list. Each step uses a new instance, which works only
     * because the data passes through the returned lists and not through fields; gerarNFe.get(1)
     * is passed as chaveNFCe.
     */
    public static void main(String[] args) {

        try {

            Servidores.setAmbiente("1");
            Servidores.setSenha("<senha-do-certificado>");
            Servidores.setTipoCertificado("A1");
            Servidores.setcUf("29");
            Servidores.setCertificado("C:\\certificado.pfx");

            String numeroNF = "1";

            ArrayList<String> gerarNFe = new GerarXMLNFCe().envio("15", numeroNF);

            System.out.println("GERAR XML");
            for (String a:gerarNFe
                    ) {

                System.out.println(a);
            }
            System.out.println("===============");

            System.out.println("ASSINAR");
            List<String> assinar = new NFCeTransmissao().assinar(gerarNFe.get(0), numeroNF);
            for (String s:assinar
                    ) {
                System.out.println(s);
            }
            System.out.println("===============");

            System.out.println("VALIDAR");
            List<String> validar = new NFCeTransmissao().validar(assinar.get(0));
            for (String s:validar
            ) {
                System.out.println(s);
            }

            System.out.println("===============");
            System.out.println("YYYYYYYYYYYYY");

            List<String> transmitir = new NFCeTransmissao().transmitir(assinar.get(1), numeroNF ,gerarNFe.get(1));
            for (String s:transmitir
                 ) {
                System.out.println(s);
            }



        } catch (Exception ex) {
            Logger.getLogger(NFCeTransmissao.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
