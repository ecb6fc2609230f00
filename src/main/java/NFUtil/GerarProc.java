package NFUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class GerarProc {

    /**
     * The distribution XML (nfeProc) of an NFC-e: the NFe of the signed file followed by the
     * protNFe of the return file, both saved under numeroNFCe.
     */
    public String GerarProtNfce(String numeroNFCe, String chaveNFCe) throws Exception {
        String assinada = Files.readString(Path.of("NFCeArq/envio/assinada/" + numeroNFCe + "-nfe.xml"), StandardCharsets.ISO_8859_1);
        String retorno = Files.readString(Path.of("NFCeArq/envio/retorno/" + numeroNFCe + "-nfe.xml"));
        return "<nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
                + UtilXml.trecho(assinada, "<NFe", "</NFe>") + UtilXml.trecho(retorno, "<protNFe versao=\"4.00\">", "</protNFe>") + "</nfeProc>";
    }
}
