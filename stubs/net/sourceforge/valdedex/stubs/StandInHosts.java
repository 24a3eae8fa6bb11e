package net.sourceforge.valdedex.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the mail and FTP hosts, for tries and tests only: GreenMail serves SMTP on 25 and
 * POP3 on 110, Apache FtpServer serves FTP on 21, all on 127.0.0.1, with the accounts of
 * blog/Valdedex.properties. The FTP home is the folder named on the command line.
 */
public class StandInHosts {
    public final GreenMail mail;
    private final FtpServer ftp;

    public StandInHosts(String ftpHome) throws Exception {
	mail = new GreenMail(new ServerSetup[] {
	    new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
	    new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
	mail.setUser("blog@localhost", "blog", "blog");
	mail.start();

	FtpServerFactory factory = new FtpServerFactory();
	ListenerFactory listener = new ListenerFactory();
	listener.setServerAddress("127.0.0.1");
	listener.setPort(21);
	factory.addListener("default", listener.createListener());
	BaseUser user = new BaseUser();
	user.setName("blog");
	user.setPassword("blog");
	user.setHomeDirectory(ftpHome);
	user.setAuthorities(List.<Authority>of(new WritePermission()));
	factory.getUserManager().save(user);
	ftp = factory.createServer();
	ftp.start();
    }

    public void stop() {
	ftp.stop();
	mail.stop();
    }

    // Arguments are the FTP home folder; the servers run until the process is stopped.
    public static void main(String[] args) throws Exception {
	new StandInHosts(args[0]);
	System.out.println("SMTP 25, POP3 110 and FTP 21 on 127.0.0.1; FTP home " + args[0]);
    }
}
