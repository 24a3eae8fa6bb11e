/*
 * Fetches every message from a POP3 INBOX, recording each one's subject, first From address and
 * saved attachment name in arrays indexed by message position. Multipart attachments and inline
 * parts, and single-part image or video messages, are written under the upload_file_location
 * property. Each message is flagged for deletion unless debug_not_delete_mail is "true", and the
 * flags take effect when the folder is closed with expunge. All the work happens in the
 * constructor; the getters only return the gathered arrays.
 */
package net.sourceforge.valdedex;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

public class GetMessage {
	private String[]	subject;
	private String[]	filename;
	private String[]	from;
	private int			messagelength;
	public GetMessage(String server,String user,String pwd) throws Exception {
        Properties props = new Properties();
        Session session = Session.getInstance(props, null);

        Store store = session.getStore("pop3");
        store.connect(server,user,pwd);
						   
        Folder folder = store.getFolder("INBOX");
        // READ_WRITE is needed so that the DELETED flags set below can be saved.
        folder.open(Folder.READ_WRITE);
        try{
					
        Message[] messages = folder.getMessages();
        messagelength=messages.length;
        if(messagelength>0){
        	Valdedex.cat.info("You have " + messages.length + " messages.");
        	subject=new String[messagelength];
        	filename=new String[messagelength];
        	from=new String[messagelength];
        	for (int i = 0, n = messages.length; i < n; i++){
        		subject[i]=messages[i].getSubject();
			// from[i] stays null when a message has no From header.
			if (messages[i].getFrom()!=null){
				from[i]=messages[i].getFrom()[0].toString();
			}
			Valdedex.cat.debug("Content-Type:"
				+ messages[i].getContentType() );
			
			// For a multipart message each attachment or inline part is saved, and filename[i]
			// ends up holding the name of the last such part.
			if(messages[i].isMimeType("multipart/*")){
				Multipart mp = (Multipart)messages[i].getContent();
				int count = mp.getCount();
				for (int j = 0; j < count; j++) {
					Part part = mp.getBodyPart(j);
					String disposition 
						= part.getDisposition();
					if (disposition != null &&
							(disposition.equals(Part.ATTACHMENT) || 
							disposition.equals(Part.INLINE))){
							String partname=baseName(part.getFileName());
							MyUtility.saveFile(
						Valdedex.prop.getProperty("upload_file_location")
							+ "/" + partname
							,part.getInputStream());
							filename[i]=partname;
					}
				}
			}else if(messages[i].isMimeType("image/*")){
				Valdedex.cat.info("MimeType is image.");
				String imagename=baseName(messages[i].getFileName());
				MyUtility.saveFile(
			Valdedex.prop.getProperty("upload_file_location")
				+ "/" + imagename
			,messages[i].getInputStream());					
				filename[i]=imagename;
			}else if(messages[i].isMimeType("video/*")){
				Valdedex.cat.info("MimeType is video.");
				String videoname=baseName(messages[i].getFileName());
				MyUtility.saveFile(
			Valdedex.prop.getProperty("upload_file_location")
				+ "/" + videoname
			,messages[i].getInputStream());
				filename[i]=videoname;
			}else{
				Valdedex.cat.info("No attachment or attachment filetype is not image or video.");
			}
			// Any value other than exactly "true", including a missing property, deletes the
			// message.
			if(Valdedex.prop.getProperty("debug_not_delete_mail","false").equals("true")){
				messages[i].setFlag(Flags.Flag.DELETED, false);
				Valdedex.cat.debug("Message was not deleted from POP3 server.");
			}else{
				messages[i].setFlag(Flags.Flag.DELETED, true);
				Valdedex.cat.debug("Message was deleted from POP3 server.");
			}
			}
        }else{
			Valdedex.cat.info("You have no message.");
        }
        }catch(Exception e){
        	// close without expunging, so that no mail is deleted
        	folder.close(false);
        	store.close();
        	throw e;
        }
        // Closing with true expunges, so flagged messages are removed from the server only after
        // all of them were handled without error.
        folder.close(true);
        store.close();	
	}
	/**
	 * Keeps the text after the last '/' or '\\': "dir\\a.jpg" gives "a.jpg", and a plain "a.jpg"
	 * gives itself because both indexes are -1 and -1+1 = 0.
	 */
	private static String baseName(String name){
		if(name==null) return null;
		return name.substring(Math.max(name.lastIndexOf('/'),name.lastIndexOf('\\'))+1);
	}
	public int getNumberOfMessages(){
		return messagelength;
	}
	/**
	 * The arrays stay null when there are no messages, so the first-item getters check the count
	 * first.
	 */
	public String getFirstSubject(){
		return messagelength>0 ? subject[0] : null;
	}
	public String[] getSubjectArray(){
		return subject;
	} 
	public String getFirstFilename(){
		return messagelength>0 ? filename[0] : null;
	}
	public String[] getFilenameArray(){
		return filename;
	}
	public String[] getFromArray(){
		return from;
	}
	public static void main(String[] args) throws Exception {
        Valdedex.prop.load(new java.io.FileInputStream("Valdedex.properties"));
        GetMessage gm=new GetMessage(args[0],args[1],args[2]);
        System.out.println("*****"+gm.getNumberOfMessages()+"****");
        System.out.println("*****"+gm.getFirstSubject()+"****");
        System.out.println("*****"+gm.getFirstFilename()+"****");
        String[] subjectAry=gm.getSubjectArray();
        String[] filenameAry=gm.getFilenameArray();
        int len=gm.getNumberOfMessages();
        for(int i=0;i<len;i++){
        	System.out.println("*****"+subjectAry[i]+","+filenameAry[i]+"****");
        }
      }
}
