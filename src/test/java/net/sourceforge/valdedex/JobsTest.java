/*
 * Runs Valdedex end to end against local mail and FTP servers started by StandInHosts, inside a
 * fresh copy of the shipped blog folder. Each test mails a command or photo, then runs the program
 * until its first sleep. It then checks blog.xml through XPath, the page uploaded to the FTP home,
 * and the mail host's mailboxes. Valdedex.prop is static, so tests that call a class's own main
 * clear it first.
 */
package net.sourceforge.valdedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.xml.xpath.XPathFactory;

import net.sourceforge.valdedex.stubs.StandInHosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * Runs in a copy of the shipped blog folder (the working directory, see pom.xml), with the
 * stand-in hosts up.
 */
public class JobsTest {
    /**
     * Attachment bytes that are mailed and must come back unchanged from the FTP home or the
     * working directory.
     */
    static final byte[] PHOTO = {(byte) 0xff, (byte) 0xd8, 'j', 'p', 'g', (byte) 0xff, (byte) 0xd9};

    @Rule
    public TemporaryFolder ftpHome = new TemporaryFolder();
    StandInHosts hosts;

    @Before
    public void startInShippedBlog() throws Exception {
	// Overwrites the working directory with every shipped blog file before each test, so changes
	// to blog.xml or Valdedex.properties from an earlier test never carry over.
	for (File file : new File(System.getProperty("basedir"), "blog").listFiles()) {
	    Files.copy(file.toPath(), new File(file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	// The FTP home is a new temporary folder per test, so the checks on its contents see only this
	// test's uploads.
	hosts = new StandInHosts(ftpHome.getRoot().getPath());
    }

    @After
    public void stopHosts() {
	hosts.stop();
    }

    // ---- the mail jobs, through Valdedex as it runs

    @Test
    public void aMailWithAPhotoBecomesAnEntryOnThePage() throws Exception {
	setting("restrict_sender", "true");
	mailPhoto("Me <me@localhost>", "At the sea");
	runValdedex();

	// Exactly one upload folder is expected, named by a twelve-digit stamp such as 200301011200.
	File[] dirs = ftpHome.getRoot().listFiles(File::isDirectory);
	assertEquals(1, dirs.length);
	String dir = dirs[0].getName();
	assertTrue(dir, dir.matches("\\d{12}"));
	assertArrayEquals(PHOTO, Files.readAllBytes(new File(dirs[0], "sea.jpg").toPath()));
	assertEquals("true", entry(dir, "new"));
	String page = page();
	assertTrue(page, page.contains("At the sea") && page.contains(dir + "/sea.jpg"));
	// After the run no message may remain on the mail host, not even the photo mail that was sent
	// in.
	assertEquals(0, hosts.mail.getReceivedMessages().length);
	// The attachment saved locally before upload must have been removed.
	assertFalse(new File("sea.jpg").exists());
    }

    @Test
    public void sendmailDeliversTheNotification() throws Exception {
	mail("sendmail");
	runValdedex();

	MimeMessage[] received = hosts.mail.getReceivedMessages();
	assertEquals(1, received.length);
	assertEquals("reader@localhost", received[0].getAllRecipients()[0].toString());
	assertEquals("New photo on the blog", received[0].getSubject());
    }

    @Test
    public void updateClearsNewInOldEntriesOnly() throws Exception {
	// Stamp in the same yyyyMMddHHmm form as entry folders, taken now so this entry counts as
	// recent while the fixed stamp counts as old.
	String fresh = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
	new MakeHtml("blog.xml", "UTF-8").makeHtml("200301011200", "Old", "old.jpg", "jpg");
	new MakeHtml("blog.xml", "UTF-8").makeHtml(fresh, "Fresh", "fresh.jpg", "jpg");
	mail("update");
	runValdedex();

	assertEquals("false", entry("200301011200", "new"));
	assertEquals("true", entry(fresh, "new"));
	String page = page();
	assertTrue(page, page.contains("Old") && page.contains("Fresh"));
    }

    @Test
    public void deleteRemovesThatEntry() throws Exception {
	new MakeHtml("blog.xml", "UTF-8").makeHtml("200301011200", "Gone", "gone.jpg", "jpg");
	new MakeHtml("blog.xml", "UTF-8").makeHtml("200301021200", "Kept", "kept.jpg", "jpg");
	mail("delete,200301011200");
	runValdedex();

	// XPath on a missing section yields the empty string, so "" means the entry was removed.
	assertEquals("", entry("200301011200", "item/body"));
	assertEquals("Kept", entry("200301021200", "item/body"));
	String page = page();
	assertTrue(page, page.contains("Kept") && !page.contains("Gone"));
    }

    @Test
    public void aMailFromAnUnknownSenderChangesNothing() throws Exception {
	setting("restrict_sender", "true");
	byte[] shipped = Files.readAllBytes(new File("blog.xml").toPath());
	mailPhoto("Stranger <stranger@example.org>", "Not mine");
	runValdedex();

	assertArrayEquals(shipped, Files.readAllBytes(new File("blog.xml").toPath()));
	assertEquals(0, ftpHome.getRoot().list().length);
    }

    @Test
    public void theProgramPollsOnWhenTheMailHostIsDown() throws Exception {
	hosts.stop();
	// With both hosts stopped, reaching the sleep proves the failed poll did not end the program.
	assertTrue(runValdedex());
    }

    // ---- each class's own command, from the blog folder

    @Test
    public void getMessageSavesTheAttachmentWhereTheSettingsSay() throws Exception {
	// Drops settings that an earlier test's run left in the shared static properties, so the
	// command works from its arguments.
	Valdedex.prop.clear();
	mailPhoto("Me <me@localhost>", "At the sea");
	// Arguments are host, user and password.
	GetMessage.main(new String[] {"localhost", "blog", "blog"});

	assertArrayEquals(PHOTO, Files.readAllBytes(new File("sea.jpg").toPath()));
    }

    @Test
    public void uploadFilesAndFtpComSendAndListAFile() throws Exception {
	Valdedex.prop.clear();
	Files.write(new File("sea.jpg").toPath(), PHOTO);
	// Arguments are host, user, password, remote folder, entry stamp and file; the file is
	// expected under a folder named by the stamp.
	UploadFiles.main(new String[] {"localhost", "blog", "blog", "/", "200301011200", "sea.jpg"});
	assertArrayEquals(PHOTO, Files.readAllBytes(new File(ftpHome.getRoot(), "200301011200/sea.jpg").toPath()));

	// FtpCom prints its listing to standard output, so output is captured and restored in finally
	// even if the call throws.
	PrintStream out = System.out;
	ByteArrayOutputStream listed = new ByteArrayOutputStream();
	System.setOut(new PrintStream(listed, true));
	try {
	    FtpCom.main(new String[] {"localhost", "blog", "blog", "/200301011200"});
	} finally {
	    System.setOut(out);
	}
	assertTrue(listed.toString(), listed.toString().contains("List filenames only\nsea.jpg\nEnd"));
    }

    @Test
    public void updateNewTagAndModifyHtmlWorkAlone() throws Exception {
	Valdedex.prop.clear();
	new MakeHtml("blog.xml", "UTF-8").makeHtml("200301011200", "Old", "old.jpg", "jpg");
	UpdateNewTag.main(new String[] {"blog.xml", "UTF-8"});
	assertEquals("false", entry("200301011200", "new"));

	ModifyHtml.main(new String[] {"blog.xml", "UTF-8", "200301011200"});
	// After ModifyHtml with that stamp the section is gone, so the lookup yields "".
	assertEquals("", entry("200301011200", "new"));
    }

    // ---- helpers

    static void setting(String key, String value) throws Exception {
	// Rewrites one key in the working copy's Valdedex.properties, which the program reads when it
	// runs.
	Properties prop = new Properties();
	prop.load(new FileInputStream("Valdedex.properties"));
	prop.setProperty(key, value);
	prop.store(new FileOutputStream("Valdedex.properties"), null);
    }

    ServerSetup smtp() {
	return hosts.mail.getSmtp().getServerSetup();
    }

    void mail(String subject) {
	// Command mail from the same sender as the photo tests, with the command as subject and an
	// empty body.
	GreenMailUtil.sendTextEmail("blog@localhost", "Me <me@localhost>", subject, "", smtp());
    }

    void mailPhoto(String from, String subject) {
	GreenMailUtil.sendAttachmentEmail("blog@localhost", from, subject, "", PHOTO,
					  "image/jpeg", "sea.jpg", "photo", smtp());
    }

    /**
     * Runs the program until its first sleep, then interrupts it, which ends its loop. Returns
     * whether it got to that sleep.
     */
    static boolean runValdedex() throws Exception {
	// Runs main on its own thread; a checked exception is rethrown unchecked, which ends the
	// thread and makes the wait below stop early.
	Thread main = new Thread(() -> {
	    try {
		Valdedex.main(new String[0]);
	    } catch (Exception e) {
		throw new RuntimeException(e);
	    }
	});
	main.start();
	// Polls every 50 ms for up to 60 seconds. TIMED_WAITING is taken as the program's sleep; the
	// loop also stops if the thread dies.
	long end = System.currentTimeMillis() + 60000;
	while (main.getState() != Thread.State.TIMED_WAITING && main.isAlive()
	       && System.currentTimeMillis() < end) {
	    Thread.sleep(50);
	}
	boolean slept = main.getState() == Thread.State.TIMED_WAITING;
	// Interrupting the sleep ends the program's loop; join then waits until its last writes are
	// done before the assertions read files.
	main.interrupt();
	main.join();
	return slept;
    }

    static String entry(String dir, String path) throws Exception {
	// Returns the text of the first node at path inside the section whose dir equals the stamp, or
	// "" when none matches.
	return XPathFactory.newInstance().newXPath()
	    .evaluate("/html/section[dir='" + dir + "']/" + path, new InputSource("blog.xml"));
    }

    String page() throws Exception {
	// The page is read from the FTP home, so it is checked as uploaded, not as built locally.
	return new String(Files.readAllBytes(new File(ftpHome.getRoot(), "blog.html").toPath()), "UTF-8");
    }
}
