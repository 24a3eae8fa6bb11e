/*
 * Appends one new section element to the end of an existing XML file and rewrites the file in
 * place with the given charset. makeHtml parses the whole file into memory, builds the section
 * from a directory name, comment, file name and file type, and attaches it after the root's last
 * child. It then serializes the document back over the same path. The section holds a new flag set
 * to true and a dir value, which the other classes in this package later match to flip that flag
 * or remove the section.
 */
package net.sourceforge.valdedex;

import org.apache.crimson.tree.XmlDocument;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MakeHtml {

    /**
     * Path that is both read and overwritten, so it must already hold a parseable document when
     * makeHtml starts.
     */
    private String xml_file;
    private String xml_charset;

    public MakeHtml(String file, String encoding) {
	xml_file = file;
	xml_charset = encoding;
    }

    /**
     * Only SAXException is caught and logged; the file is then left untouched because nothing is
     * opened for writing before parsing succeeds, while I/O and other failures propagate to the
     * caller.
     */
    public void makeHtml(String dirname, String comment, 
		   String filename, String filetype) throws Exception {
	try {
	    // Open XML file
	    XmlDocument doc = XmlDocument.createXmlDocument(new FileInputStream(xml_file), false);
	    Node root = doc.getDocumentElement();

	    // Generate date
	    Date now = new Date();
	    System.out.println("It is now " + now.toString());

	    // Generate section node
	    Node new_tag = doc.createElement("new");
	    new_tag.appendChild(doc.createTextNode("true"));
	    Node date = doc.createElement("date");
	    date.appendChild(doc.createTextNode(now.toString()));
	    Node dir = doc.createElement("dir");
	    dir.appendChild(doc.createTextNode(dirname));
	    // The resulting order inside section is new, date, dir, item, with item holding body
	    // followed by image, which holds type then file.
	    Node item = createItemNode(doc, comment, filename, filetype);
	    Node section = doc.createElement("section");
	    section.appendChild(new_tag);
	    section.appendChild(date);
	    section.appendChild(dir);
	    section.appendChild(item);

	    // Append the sections to the root node
	    root.appendChild(section);

	    // insert empty lines so that the html is more readable
	    root.appendChild(doc.createTextNode("\n\n"));

	    // Write to the file
	    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml_file), xml_charset));
	    // Opening the FileOutputStream has already emptied the file, so this works only because the
	    // whole document was parsed into memory first.
	    doc.write(writer, xml_charset);
	    writer.flush();
	    writer.close();
	} catch (SAXException e) {
	    Valdedex.cat.error("Found invalid XML during processing:");
	    e.printStackTrace();
	}
    }

    private Node createItemNode(XmlDocument doc, String comment, 
				String filename, String filetype) throws Exception {
	Node body_node = createNode(doc, "body", comment);
	Node type_node = createNode(doc, "type", filetype);
	Node file_node = createNode(doc, "file", filename);
	Node image_node = doc.createElement("image");
	image_node.appendChild(type_node);
	image_node.appendChild(file_node);
	Node item_node = doc.createElement("item");
	item_node.appendChild(body_node);
	item_node.appendChild(image_node);
	
	return item_node;
    }

    private Node createNode(XmlDocument doc, String name, String value) throws Exception {
	Node node = doc.createElement(name);
	node.appendChild(doc.createTextNode(value));
	
	return node;
    }
    
    public static void main(String[] args) throws Exception {
	MakeHtml maker = new MakeHtml(args[0], args[1]);
	maker.makeHtml(args[2], args[3], args[4], args[5]);
    }
}
