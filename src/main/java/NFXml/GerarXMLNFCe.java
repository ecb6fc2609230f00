/*
 * Builds a complete NFC-e authorization request from two properties files. The issuer file
 * supplies company data, the CSC and the QR code URLs. The sale file supplies serie, payment and
 * numbered item lines. The code first derives the 44-digit chave, using a random cNF plus a check
 * digit. It then appends ide, emit, one det per item, totals summed from the items, payment with
 * change, and the QR code block. The tax groups are fixed to CSOSN 102 and PIS/COFINS CST 07.
 */
package NFXml;

import NFUtil.Servidores;

import java.io.FileReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

public class GerarXMLNFCe {

    /**
     * Builds the enviNFe of sale codigoVenda (NFCeArq/vendas/codigoVenda.properties) issued by
     * NFCeArq/emitente.properties, with its QR code, and saves it in NFCeArq/envio/gerada.
     * Returns [path, chave].
     */
    public ArrayList<String> envio(String codigoVenda, String numeroNF) throws Exception {
        Properties emit = carregar("NFCeArq/emitente.properties");
        Properties venda = carregar("NFCeArq/vendas/" + codigoVenda + ".properties");
        String tpAmb = Servidores.getAmbiente();
        ZonedDateTime agora = ZonedDateTime.now(ZoneId.of("America/Sao_Paulo"));
        // cNF is a random value from 0 to 99999999, padded with zeros to 8 digits, so 4217 becomes
        // 00004217.
        String cNF = String.format("%08d", new SecureRandom().nextInt(100000000));
        // Layout: cUF (2), yyMM (4), CNPJ (14), model 65 (2), serie (3), nNF (9), tpEmis 1 (1) and
        // cNF (8) make 43 digits, and the check digit makes 44. The CNPJ must have 14 digits for
        // this total to hold.
        String chave = Servidores.getcUf() + agora.format(DateTimeFormatter.ofPattern("yyMM")) + emit.getProperty("CNPJ") + "65"
                + String.format("%03d%09d", Integer.parseInt(venda.getProperty("serie")), Integer.parseInt(numeroNF)) + "1" + cNF;
        // The same cDV ends the chave and fills ide's cDV element, so the two always agree.
        String cDV = digito(chave);
        chave += cDV;

        StringBuilder xml = new StringBuilder("<enviNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><idLote>")
                .append(numeroNF).append("</idLote><indSinc>1</indSinc><NFe><infNFe Id=\"NFe").append(chave).append("\" versao=\"4.00\">");
        xml.append(String.format("<ide><cUF>%s</cUF><cNF>%s</cNF><natOp>VENDA</natOp><mod>65</mod><serie>%s</serie><nNF>%s</nNF>"
                        + "<dhEmi>%s</dhEmi><tpNF>1</tpNF><idDest>1</idDest><cMunFG>%s</cMunFG><tpImp>4</tpImp><tpEmis>1</tpEmis>"
                        + "<cDV>%s</cDV><tpAmb>%s</tpAmb><finNFe>1</finNFe><indFinal>1</indFinal><indPres>1</indPres><procEmi>0</procEmi>"
                        + "<verProc>1.0</verProc></ide>", Servidores.getcUf(), cNF, venda.getProperty("serie"), numeroNF,
                agora.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")), emit.getProperty("cMun"), cDV, tpAmb));
        xml.append(String.format("<emit><CNPJ>%s</CNPJ><xNome>%s</xNome><enderEmit><xLgr>%s</xLgr><nro>%s</nro><xBairro>%s</xBairro>"
                        + "<cMun>%s</cMun><xMun>%s</xMun><UF>%s</UF><CEP>%s</CEP><cPais>1058</cPais><xPais>BRASIL</xPais></enderEmit>"
                        + "<IE>%s</IE><CRT>%s</CRT></emit>", valores(emit, "CNPJ xNome xLgr nro xBairro cMun xMun UF CEP IE CRT")));

        BigDecimal vNF = BigDecimal.ZERO;
        // Items are read as item.1, item.2 and so on until the first missing number. A gap ends
        // the list early, and a sale with no items gives no det and a total of 0.
        for (int i = 1; venda.getProperty("item." + i) != null; i++) {
            // Each item holds eight pipe-separated fields: cProd, cEAN, xProd, NCM, CFOP, uCom,
            // quantity and unit price.
            String[] p = venda.getProperty("item." + i).split("\\|");
            // vProd is quantity times unit price, rounded half-up to cents; for example 3 × 4.16 =
            // 12.48. vNF adds up these rounded values, so it equals the sum of the det lines.
            BigDecimal vProd = new BigDecimal(p[6]).multiply(new BigDecimal(p[7])).setScale(2, RoundingMode.HALF_UP);
            vNF = vNF.add(vProd);
            // cEANTrib, uTrib, qTrib and vUnTrib reuse arguments 3, 7, 8 and 9, so the taxable
            // unit repeats the commercial one.
            xml.append(String.format("<det nItem=\"%d\"><prod><cProd>%s</cProd><cEAN>%s</cEAN><xProd>%s</xProd><NCM>%s</NCM><CFOP>%s</CFOP>"
                            + "<uCom>%s</uCom><qCom>%s</qCom><vUnCom>%s</vUnCom><vProd>%s</vProd><cEANTrib>%3$s</cEANTrib><uTrib>%7$s</uTrib>"
                            + "<qTrib>%8$s</qTrib><vUnTrib>%9$s</vUnTrib><indTot>1</indTot></prod><imposto><ICMS><ICMSSN102><orig>0</orig>"
                            + "<CSOSN>102</CSOSN></ICMSSN102></ICMS><PIS><PISNT><CST>07</CST></PISNT></PIS><COFINS><COFINSNT><CST>07</CST>"
                            + "</COFINSNT></COFINS></imposto></det>", i, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], vProd));
        }

        xml.append("<total><ICMSTot>");
        // The fields are written in this fixed order. Only vProd and vNF carry the item sum; every
        // other field is 0.00.
        for (String campo : "vBC vICMS vICMSDeson vFCP vBCST vST vFCPST vFCPSTRet vProd vFrete vSeg vDesc vII vIPI vIPIDevol vPIS vCOFINS vOutro vNF".split(" ")) {
            xml.append('<').append(campo).append('>').append(campo.equals("vProd") || campo.equals("vNF") ? vNF : "0.00").append("</").append(campo).append('>');
        }
        // vTroco is vPag minus vNF, so 20.00 paid on 12.48 gives 7.52. A vPag below the total
        // gives a negative value.
        BigDecimal vPag = new BigDecimal(venda.getProperty("vPag"));
        xml.append(String.format("</ICMSTot></total><transp><modFrete>9</modFrete></transp><pag><detPag><tPag>%s</tPag><vPag>%s</vPag>"
                + "</detPag><vTroco>%s</vTroco></pag></infNFe>", venda.getProperty("tPag"), vPag, vPag.subtract(vNF)));

        // QR code version 2, online emission: the hash is the SHA-1 of the parameters followed by the CSC.
        String parametros = chave + "|2|" + tpAmb + "|" + Integer.parseInt(emit.getProperty("idCSC"));
        // idCSC was parsed to int, so leading zeros drop: 000001 becomes 1. The CSC goes only into
        // the hashed text, never into the URL. getBytes uses the default charset, and the hex
        // output is uppercase.
        String hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest((parametros + emit.getProperty("CSC")).getBytes()));
        // The CDATA section lets the URL and its parameters be written without XML escaping.
        xml.append("<infNFeSupl><qrCode><![CDATA[").append(emit.getProperty("urlQRCode")).append("?p=").append(parametros).append('|').append(hash)
                .append("]]></qrCode><urlChave>").append(emit.getProperty("urlChave")).append("</urlChave></infNFeSupl></NFe></enviNFe>");

        String arquivo = "NFCeArq/envio/gerada/" + numeroNF + "-nfe.xml";
        // Written as UTF-8. The gerada folder must exist, and a file with the same numeroNF is
        // overwritten.
        Files.writeString(Path.of(arquivo), xml);
        return new ArrayList<>(List.of(arquivo, chave));
    }

    /** The chave's check digit: modulo 11 with weights 2 to 9 from the right. */
    private static String digito(String chave) {
        int soma = 0;
        // Weights go 2, 3, …, 9 from the last digit leftward, then start again at 2.
        for (int i = chave.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (chave.charAt(i) - '0') * peso;
        }
        // A remainder of 0 or 1 gives digit 0; any other remainder r gives 11 − r. For example, a
        // sum of 250 leaves 250 % 11 = 8, so the digit is 3.
        int resto = soma % 11;
        return String.valueOf(resto < 2 ? 0 : 11 - resto);
    }

    private static Object[] valores(Properties propriedades, String nomes) {
        // Values come back in the order of nomes, which matches the placeholders of the caller's
        // format string. A missing key gives null, which %s prints as "null".
        return List.of(nomes.split(" ")).stream().map(propriedades::getProperty).toArray();
    }

    private static Properties carregar(String arquivo) throws Exception {
        Properties propriedades = new Properties();
        // FileReader decodes with the default charset, not the ISO-8859-1 that
        // Properties.load(InputStream) would use.
        try (Reader in = new FileReader(arquivo)) {
            propriedades.load(in);
        }
        return propriedades;
    }
}
