package net.sourceforge.valdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileTypeIsTakenFromTheSecondDotSeparatedPart() {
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
	assertEquals("", plain.getSecondPart());

	FromParser from = new FromParser("Me <me@localhost>", "<>");
	assertEquals("Me ", from.getName());
	assertEquals("me@localhost", from.getMailaddress());
    }

    @Test
    public void aMovieEntryBecomesALinkOnThePage() throws Exception {
	File blog = new File(System.getProperty("basedir"), "blog");
	File xml = new File(folder.getRoot(), "blog.xml");
	File html = new File(folder.getRoot(), "blog.html");
	Files.copy(new File(blog, "blog.xml").toPath(), xml.toPath());

	new MakeHtml(xml.getPath(), "UTF-8").makeHtml("200301011200", "A walk", "walk.mpg", "mpg");
	SimpleTransform.transform(new File(blog, "blog.xsl").getPath(), xml.getPath(), html.getPath());

	String page = new String(Files.readAllBytes(html.toPath()), "UTF-8");
	assertTrue(page, page.contains("A walk"));
	assertTrue(page, page.contains("NEW"));
	assertTrue(page, page.contains("<a href=\"200301011200/walk.mpg\">walk.mpg</a>"));
    }
}
