package cz.seltanex.navigo.helpers;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Applies an XSLT stylesheet, given as text, to an XML document, given as text. The stylesheet's
 * relative hrefs (xsl:include) resolve against the user.dir property, which StylesheetFactory sets
 * to the webapp root.
 */
public class XMLProcessor {

    public static String transform(String xml, String xsl) throws Exception {
        String base = new File(System.getProperty("user.dir")).toURI().toString();
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl), base));
        StringWriter result = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(result));
        return result.toString();
    }
}
