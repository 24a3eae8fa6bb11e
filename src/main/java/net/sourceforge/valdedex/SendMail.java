/*
 * Sends one plain-text mail through a given SMTP host, encoding subject and body as iso-2022-jp.
 */
package net.sourceforge.valdedex;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMail {
    public static void send(String host, String from, String to, 
			    String subject, String body) throws Exception {
	// Every Exception raised while building or sending is printed and swallowed, so the caller
	// cannot tell whether delivery succeeded.
	try {
	    String charset = "iso-2022-jp";
	    Properties props = new Properties();
	    props.put("mail.smtp.host", host);
	    Session session = Session.getInstance(props, null);
	    MimeMessage msg = new MimeMessage(session);
	    msg.setFrom(new InternetAddress(from));
	    InternetAddress[] address = {new InternetAddress(to)};
	    msg.setRecipients(Message.RecipientType.TO, address);
	    msg.setSubject(subject, charset);
	    msg.setText(body, charset);
	    Transport.send(msg);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void main(String[] args) throws Exception {
	// Arguments are host, from, to, subject and body in that order; any extra arguments are
	// ignored.
	if (args.length < 5) {
	    System.out.println("Missing parameter.");
	    return;
	}
	send(args[0], args[1], args[2], args[3], args[4]);
    }
}
