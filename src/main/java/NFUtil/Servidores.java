package NFUtil;

import java.net.URI;
import java.util.Map;

/**
 * Static settings shared by every call: ambiente ("1" producao, "2" homologacao), the A1/A3
 * certificate and the UF, with the NFC-e web service addresses of the UF's authorizer. The system
 * property nfce.servidor (e.g. https://localhost:8443), when set, replaces scheme, host and port
 * of every address and keeps its path.
 */
public class Servidores {

    private static String ambiente;
    private static String senha;
    private static String tipoCertificado;
    private static String cUf;
    private static String certificado;

    // Service names by path style, in service order: 1 RecepcaoEvento, 2 Inutilizacao,
    // 3 ConsultaProtocolo, 4 StatusServico, 5 Autorizacao.
    private static final Map<String, String[]> SERVICOS = Map.of(
            "asmx", new String[]{"recepcaoevento/recepcaoevento4.asmx", "nfeinutilizacao/nfeinutilizacao4.asmx", "NfeConsulta/NfeConsulta4.asmx", "NfeStatusServico/NfeStatusServico4.asmx", "NfeAutorizacao/NFeAutorizacao4.asmx"},
            "sp", new String[]{"NFeRecepcaoEvento4.asmx", "NFeInutilizacao4.asmx", "NFeConsultaProtocolo4.asmx", "NFeStatusServico4.asmx", "NFeAutorizacao4.asmx"},
            "nfe4", new String[]{"NFeRecepcaoEvento4", "NFeInutilizacao4", "NFeConsultaProtocolo4", "NFeStatusServico4", "NFeAutorizacao4"},
            "nfce4", new String[]{"RecepcaoEvento4", "NfeInutilizacao4", "NfeConsulta4", "NfeStatusServico4", "NfeAutorizacao4"});

    // UFs with their own NFC-e authorizer: path style, producao base, homologacao base. Every
    // other UF is served by SVRS.
    private static final String SVRS = "asmx https://nfce.svrs.rs.gov.br/ws/ https://nfce-homologacao.svrs.rs.gov.br/ws/";
    private static final Map<String, String> AUTORIZADORES = Map.of(
            "13", "nfce4 https://nfce.sefaz.am.gov.br/nfce-services/services/ https://homnfce.sefaz.am.gov.br/nfce-services/services/",
            "31", "nfe4 https://nfce.fazenda.mg.gov.br/nfce/services/ https://hnfce.fazenda.mg.gov.br/nfce/services/",
            "35", "sp https://nfce.fazenda.sp.gov.br/ws/ https://homologacao.nfce.fazenda.sp.gov.br/ws/",
            "41", "nfe4 https://nfce.sefa.pr.gov.br/nfce/ https://homologacao.nfce.sefa.pr.gov.br/nfce/",
            "43", "asmx https://nfce.sefazrs.rs.gov.br/ws/ https://nfce-homologacao.sefazrs.rs.gov.br/ws/",
            "50", "nfe4 https://nfce.sefaz.ms.gov.br/ws/ https://hom.nfce.sefaz.ms.gov.br/ws/",
            "51", "nfce4 https://nfce.sefaz.mt.gov.br/nfcews/services/ https://homologacao.sefaz.mt.gov.br/nfcews/services/",
            "52", "nfe4 https://nfe.sefaz.go.gov.br/nfe/services/ https://homolog.sefaz.go.gov.br/nfe/services/");

    public static String getServidorNFCe(int servico) {
        String[] autorizador = AUTORIZADORES.getOrDefault(cUf, SVRS).split(" ");
        return local(autorizador["2".equals(ambiente) ? 2 : 1] + SERVICOS.get(autorizador[0])[servico - 1]);
    }

    public static String getServidorConsultaGTIN() {
        return local("https://dfe-servico.svrs.rs.gov.br/ws/ccgConsGTIN/ccgConsGTIN.asmx");
    }

    private static String local(String url) {
        String servidor = System.getProperty("nfce.servidor");
        return servidor == null ? url : servidor + URI.create(url).getPath();
    }

    public static String getAmbiente() {
        return ambiente;
    }

    public static void setAmbiente(String ambiente) {
        Servidores.ambiente = ambiente;
    }

    public static String getSenha() {
        return senha;
    }

    public static void setSenha(String senha) {
        Servidores.senha = senha;
    }

    public static String getTipoCertificado() {
        return tipoCertificado;
    }

    public static void setTipoCertificado(String tipoCertificado) {
        Servidores.tipoCertificado = tipoCertificado;
    }

    public static String getcUf() {
        return cUf;
    }

    public static void setcUf(String cUf) {
        Servidores.cUf = cUf;
    }

    public static String getCertificado() {
        return certificado;
    }

    public static void setCertificado(String certificado) {
        Servidores.certificado = certificado;
    }
}
