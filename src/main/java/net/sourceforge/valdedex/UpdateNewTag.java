/*
 * Sets the new flag of each top-level section to false once the timestamp at the start of its dir
 * value is older than the configured number of days, then rewrites the file. update walks every
 * section, remembers its new child, and on reaching dir asks MyUtility.isOld. That call reads
 * keep_new_tag_in_days from Valdedex.prop, so those properties must be loaded first, as main does.
 */
package net.sourceforge.valdedex;

import org.apache.crimson.tree.XmlDocument;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class UpdateNewTag {
    private String xml_file;
    private String xml_charset;

    public UpdateNewTag(String file, String encoding) {
	xml_file = file;
	xml_charset = encoding;
    }

    /**
     * Returns true if at least one flag was replaced; the file is rewritten after every successful
     * parse, even when nothing changed.
     */
    public boolean update() throws Exception {
	boolean updated = false;

	try {
	    // Open XML file
	    XmlDocument doc = XmlDocument.createXmlDocument(new FileInputStream(xml_file), false);
	    Node root = doc.getDocumentElement();
	    NodeList main_list = root.getChildNodes();

	    for (int i=0; i<main_list.getLength(); i++) {
		Node section = main_list.item(i);
		Node new_tag_node = null;
		if (section.getNodeName().equals("section")) {
		    NodeList sub_list = section.getChildNodes();
		    // The new element must come before dir among a section's children, because
		    // new_tag_node is only set once new has been seen; otherwise it is still null here,
		    // and the resulting NullPointerException skips the section.
		    for (int j=0; j<sub_list.getLength(); j++) {
			Node sub = sub_list.item(j);
			if (sub.getNodeName().equals("new")) {
			    new_tag_node = sub;
			}
			if (sub.getNodeName().equals("dir")) {
			    try {
				String dirname = sub.getFirstChild().getNodeValue();
				// only compare first 12 characters of dirname
				if (MyUtility.isOld(dirname.substring(0,12))) {
				    Text false_tag = doc.createTextNode("false");
				    // The text child is replaced whenever the section is old, so a flag that is
				    // already false is replaced again and still counts as updated.
				    new_tag_node.removeChild(new_tag_node.getFirstChild());
				    new_tag_node.appendChild(false_tag);
				    Valdedex.cat.info("New tag of " + dirname + "is set to false");
				    updated = true;
				}
			    } catch (NullPointerException e) {
				// a missing dir value or new tag, ignore
			    }
			}
		    }
		}
	    }

	    // Write to file
	    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml_file), xml_charset));
	    doc.write(writer, xml_charset);
	    writer.flush();
	    writer.close();
	} catch (SAXException e) {
	    System.err.println("Found invalid XML during processing:");
	    e.printStackTrace();
	}

	return updated;
    }

    public static void main(String[] args) throws Exception {
	Valdedex.prop.load(new FileInputStream("Valdedex.properties"));
	UpdateNewTag updater = new UpdateNewTag(args[0], args[1]);
	updater.update();
    }
}
