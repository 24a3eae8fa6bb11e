package net.sourceforge.valdedex;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class SimpleTransform {
    /**
     * Writes the file html from the file xml by the XSL stylesheet xsl.
     */
    public static void transform(String xsl, String xml, String html) throws Exception {
	TransformerFactory factory = TransformerFactory.newInstance();
	factory.newTransformer(new StreamSource(xsl))
	    .transform(new StreamSource(xml), new StreamResult(html));
    }
}
