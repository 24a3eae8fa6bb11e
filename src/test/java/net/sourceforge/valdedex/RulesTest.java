/*
 * Checks single Valdedex helpers directly, without the mail or FTP hosts. The checks cover
 * file-type mapping, the age rule for the new tag, subject and sender splitting, and the
 * stylesheet output for a movie. They also cover the XML surviving changes in a non-UTF-8 charset,
 * and FtpCom against a scripted FTP server on port 21.
 */
package net.sourceforge.valdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileTypeIsTakenFromTheSecondDotSeparatedPart() {
	// Matching ignores case and folds jpeg to jpg and mpeg to mpg. A name without a dot, with an
	// unknown type or with three parts ("sea.b.jpg" gives "b") yields "error".
	assertEquals("jpg", MyUtility.getFileType("sea.jpg"));
	assertEquals("jpg", MyUtility.getFileType("SEA.JPEG"));
	assertEquals("mpg", MyUtility.getFileType("walk.Mpg"));
	assertEquals("mpg", MyUtility.getFileType("walk.mpeg"));
	assertEquals("error", MyUtility.getFileType("sea"));
	assertEquals("error", MyUtility.getFileType("sea.gif"));
	assertEquals("error", MyUtility.getFileType("sea.b.jpg"));
    }

    @Test
    public void anEntryIsOldFromKeepNewTagInDaysOn() throws Exception {
	// isOld reads this static setting. Seven days back is already old, six is not; the minute
	// format drops seconds, which moves the seven-day stamp slightly further back.
	Valdedex.prop.setProperty("keep_new_tag_in_days", "7");
	SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
	long day = 24L * 60 * 60 * 1000;
	long now = System.currentTimeMillis();
	assertTrue(MyUtility.isOld(format.format(new Date(now - 7 * day))));
	assertFalse(MyUtility.isOld(format.format(new Date(now - 6 * day))));
    }

    @Test
    public void subjectAndFromAreSplitAtTheirSeparators() throws Exception {
	SubjectParser delete = new SubjectParser("delete,200301011200", ",");
	assertEquals("delete", delete.getFirstPart());
	assertEquals("200301011200", delete.getSecondPart());
	SubjectParser plain = new SubjectParser("At the sea", ",");
	assertEquals("At the sea", plain.getFirstPart());
	// Without the separator the whole subject is the first part and the second part is "".
	assertEquals("", plain.getSecondPart());

	// "<>" acts as the two delimiter characters, so the name keeps its trailing space.
	FromParser from = new FromParser("Me <me@localhost>", "<>");
	assertEquals("Me ", from.getName());
	assertEquals("me@localhost", from.getMailaddress());
    }

    @Test
    public void aMovieEntryBecomesALinkOnThePage() throws Exception {
	File blog = new File(System.getProperty("basedir"), "blog");
	File xml = new File(folder.getRoot(), "blog.xml");
	File html = new File(folder.getRoot(), "blog.html");
	// Works on a copy so the shipped blog.xml is not changed.
	Files.copy(new File(blog, "blog.xml").toPath(), xml.toPath());

	new MakeHtml(xml.getPath(), "UTF-8").makeHtml("200301011200", "A walk", "walk.mpg", "mpg");
	SimpleTransform.transform(new File(blog, "blog.xsl").getPath(), xml.getPath(), html.getPath());

	String page = new String(Files.readAllBytes(html.toPath()), "UTF-8");
	assertTrue(page, page.contains("A walk"));
	assertTrue(page, page.contains("NEW"));
	// Expects a fresh movie entry to get the NEW marker and a link to stamp/file instead of an
	// image.
	assertTrue(page, page.contains("<a href=\"200301011200/walk.mpg\">walk.mpg</a>"));
    }

    @Test
    public void theXmlFileIsWrittenInItsCharset() throws Exception {
	// Set because UpdateNewTag decides age through isOld.
	Valdedex.prop.setProperty("keep_new_tag_in_days", "7");
	File xml = new File(folder.getRoot(), "blog.xml");
	Files.copy(new File(System.getProperty("basedir"), "blog/blog.xml").toPath(), xml.toPath());

	// Adds, updates and deletes, each in ISO-8859-1, so every write must keep the é. After the
	// second entry is deleted, only one section remains for the XPath below.
	new MakeHtml(xml.getPath(), "ISO-8859-1").makeHtml("200301011200", "Café", "cafe.jpg", "jpg");
	new MakeHtml(xml.getPath(), "ISO-8859-1").makeHtml("200301021200", "Gone", "gone.jpg", "jpg");
	new UpdateNewTag(xml.getPath(), "ISO-8859-1").update();
	new ModifyHtml(xml.getPath(), "ISO-8859-1").delete("200301021200");

	assertEquals("Café", XPathFactory.newInstance().newXPath()
		     .evaluate("/html/section/item/body", new InputSource(xml.getPath())));
    }

    /** The server sends the LIST replies 150 and 226 in one write, after the data. */
    @Test(timeout = 10000)
    public void ftpComReadsRepliesThatArriveTogether() throws Exception {
	try (ServerSocket server = new ServerSocket(21, 1, InetAddress.getByName("127.0.0.1"))) {
	    new Thread(() -> {
		try (Socket control = server.accept()) {
		    BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream()));
		    OutputStream out = control.getOutputStream();
		    out.write("220 ready\r\n".getBytes());
		    // One login line is read and answered 230 at once, with no password step.
		    in.readLine();
		    out.write("230 logged in\r\n".getBytes());
		    // Drops the five leading characters of the PORT line and splits the rest into four
		    // address bytes and two port bytes; for example, "4,1" gives port 4*256+1 = 1025.
		    String[] port = in.readLine().substring(5).split(",");
		    out.write("200 ok\r\n".getBytes());
		    // Reads the listing command, then sends one name over the data connection and closes
		    // it.
		    in.readLine();
		    try (Socket data = new Socket(String.join(".", port[0], port[1], port[2], port[3]),
						  Integer.parseInt(port[4]) * 256 + Integer.parseInt(port[5]))) {
			data.getOutputStream().write("sea.jpg\r\n".getBytes());
		    }
		    // Both replies arrive in one write, so FtpCom must take the 226 from the same read as
		    // the 150.
		    out.write("150 open\r\n226 done\r\n".getBytes());
		    in.readLine();
		    out.write("221 bye\r\n".getBytes());
		    // Reads the client's last line before the control socket closes.
		    in.readLine();
		} catch (Exception e) {
		}
	    }).start();

	    FtpCom ftp = new FtpCom("127.0.0.1", "blog", "blog");
	    // The trailing CRLF must be stripped from the listed name.
	    assertEquals(List.of("sea.jpg"), ftp.ls());
	    ftp.logout();
	}
    }
}
