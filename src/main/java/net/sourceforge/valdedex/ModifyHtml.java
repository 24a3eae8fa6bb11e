/*
 * Removes from an XML file the first top-level section whose dir text equals a given directory
 * name, then rewrites the file with the given charset. delete scans the root's children in
 * document order, stops at the first match, and reports whether anything was removed.
 */
package net.sourceforge.valdedex;

import org.apache.crimson.tree.XmlDocument;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ModifyHtml {

    private String xml_file;
    private String xml_charset;

    public ModifyHtml(String file, String encoding) {
	xml_file = file;
	xml_charset = encoding;
    }

    /**
     * The file is written only inside the match branch, so an unmatched name leaves the file
     * untouched and returns false; a SAXException is reported and also yields false.
     */
    public boolean delete (String dirname) throws Exception {
	boolean result = false;

	try {
	    // Open XML file
	    XmlDocument doc = XmlDocument.createXmlDocument(new FileInputStream(xml_file), false);
	    Node root = doc.getDocumentElement();
	    NodeList main_list = root.getChildNodes();

	    for (int i=0; i<main_list.getLength(); i++) {
		Node section = main_list.item(i);
		if (section.getNodeName().equals("section")) {
		    NodeList sub_list = section.getChildNodes();

		    for (int j=0; j<sub_list.getLength(); j++) {
			Node sub = sub_list.item(j);
			if (sub.getNodeName().equals("dir")) {
			    // Only the first child of dir is compared, and the match must be exact, so a dir
			    // holding "200401011200" matches only that string.
			    if (dirname.equals(sub.getFirstChild().getNodeValue())) {
				// delete <html><section/></html>
				root.removeChild(section);
				// delete the node just before the section (the empty lines inserted along with it)
				root.removeChild(main_list.item(i-1));

				Valdedex.cat.info(dirname + " is deleted.");

				result = true;

				// Write to file
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml_file), xml_charset));
				doc.write(writer, xml_charset);
				writer.flush();
				writer.close();

				// Returning here ends both loops, so later sections with the same dir are left in
				// place.
				return result;
			    }
			}
		    }
		}
	    }
	} catch (NumberFormatException e) {
	    Valdedex.cat.error("The second parameter must be integer.");
	} catch (SAXException e) {
	    System.err.println("Found invalid XML during processing:");
	    e.printStackTrace();
	}

	return result;
    }

    public static void main(String[] args) throws Exception {
	ModifyHtml modifier = new ModifyHtml(args[0], args[1]);

	modifier.delete(args[2]);
    }
}
