/*
 * Validates a saved XML file against an XSD loaded from /schemas on the classpath. Warnings and
 * errors are collected as message strings through an error handler.
 */
package NFUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class ValidaXml {

    /**
     * Validates the XML at localXml against the schema of tipo: "1" enviNFe, "2" the cancellation
     * envEvento, "4" inutNFe. Returns the schema's messages, empty when the XML is valid.
     */
    public List<String> realizaValidacao(String localXml, String tipo) throws Exception {
        // Any tipo other than "1" or "2" selects the inutilizacao schema. A null tipo throws
        // NullPointerException before any file is read.
        String xsd = tipo.equals("1") ? "enviNFe_v4.00.xsd" : tipo.equals("2") ? "envEventoCancNFe_v1.00.xsd" : "inutNFe_v4.00.xsd";
        List<String> mensagens = new ArrayList<>();
        Validator validador = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(ValidaXml.class.getResource("/schemas/" + xsd)).newValidator();
        // The handlers only record the message and return, so a recoverable error does not stop
        // validate, and one run can report several problems.
        validador.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                mensagens.add(e.getMessage());
            }

            public void error(SAXParseException e) {
                mensagens.add(e.getMessage());
            }

            public void fatalError(SAXParseException e) {
                mensagens.add(e.getMessage());
            }
        });
        validador.validate(new StreamSource(new File(localXml)));
        return mensagens;
    }
}
