/*
 * Runs a mail-driven photo blog: main loads Valdedex.properties, then polls a POP3 mailbox
 * forever, sleeping between polls. Each message, optionally checked against a list of allowed
 * senders, is read as a command by the first comma-separated part of its subject: send a
 * notification mail, update tags, delete an item, or otherwise publish an attached image or video.
 * Publishing adds an entry to the XML file, uploads the media by FTP, then rebuilds the HTML from
 * the XSL and uploads that too. The static logger and properties are shared with the other classes
 * in the package.
 */
package net.sourceforge.valdedex;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class Valdedex{
	
	final static String version="1.1";
	/**
	 * Shared log4j category used for logging across the package.
	 */
	static Category cat=Category.getInstance(Valdedex.class.getName());
	static Properties prop=new Properties();
	
	public static void sendNotificationMail() throws Exception{
		cat.info("Send a notification mail to "
			+prop.getProperty("sendmail_to"));
		SendMail.send(prop.getProperty("sendmail_smtp"),prop.getProperty("sendmail_from")
			,prop.getProperty("sendmail_to"),prop.getProperty("sendmail_subject")
			,prop.getProperty("sendmail_msgtxt"));
	}
	/**
	 * The HTML is regenerated and uploaded only when the XML was actually changed.
	 */
	public static void updateNewTag() throws Exception{
			cat.info("Update New tags");
			if((new UpdateNewTag(prop.getProperty("xml_file")
			,prop.getProperty("xml_charset"))).update())
			updateHTMLFile();
			else cat.info("Any New tag was not updated.");
	}
	public static void deleteItem(String id) throws Exception{
			cat.info("Delete item " + id);
			if((new ModifyHtml(prop.getProperty("xml_file")
			,prop.getProperty("xml_charset"))).delete(id))
			updateHTMLFile();
			else cat.info("Any item was not deleted.");
	}
	public static void uploadNewImages(String dirname,String subject,String filename) throws Exception{
			cat.info(
				 "Update xml file." +
				 " Dirname: " + dirname +
				 ", Description: " + subject +
				 ", Filename: " + filename + 
				 ", Filetype: " + MyUtility.getFileType(filename)
			 );
			// The XML entry is written before the FTP upload, so a failed upload leaves the entry
			// in place.
			new MakeHtml(prop.getProperty("xml_file")
			,prop.getProperty("xml_charset")).makeHtml(dirname, subject,filename,MyUtility.getFileType(filename));
			cat.info("Upload files." +
				 " Dirname: " + dirname +
				 ", Filename: " + filename 
				 );
			(new UploadFiles(prop.getProperty("ftp_server"),prop.getProperty("ftp_user"),prop.getProperty("ftp_pwd")))
			.uploadFiles(prop.getProperty("ftp_startdir")
			, dirname,filename);
			cat.info("Upload Done." +
				 " Dirname: " + dirname +
				 ", Filename: " + filename 
				 );
	}
	/**
	 * Rebuilds the HTML page from the XML and XSL files, then uploads it to ftp_startdir.
	 */
	public static void updateHTMLFile() throws Exception{
			SimpleTransform.transform(
				prop.getProperty("xsl_file")
				,prop.getProperty("xml_file")
				,prop.getProperty("html_file")
			);
			cat.info("Upload files."
					 + " Filename: " +  prop.getProperty("html_file")  
					 );
			(new UploadFiles(prop.getProperty("ftp_server")
			,prop.getProperty("ftp_user"),prop.getProperty("ftp_pwd")))
			.uploadFiles(prop.getProperty("ftp_startdir")
			,prop.getProperty("html_file"));
			cat.info("Upload Done."
					 + " Filename: " + prop.getProperty("html_file")  
					 );
	}
	public static void deleteDownloadedFile(String fullpath) throws Exception{
			(new File(fullpath)).delete();
			cat.info("Delete downloaded file: " + fullpath); 
	}
	public static void main(String[] args) throws Exception{
		
		try{
			cat.info("Valdedex (Foto Blog, Mail is All you Need)" +
			" Ver. " + version);
			cat.info("Copyright (C) 2003 Example Author (http://flogapp.example)");
			cat.info("");
			// Properties must be loaded before any other step, since every later step reads them
			// from prop.
			prop.load(new FileInputStream("Valdedex.properties"));
			TestLogging tlog=new TestLogging();
			tlog.init();
			cat.info("***Starting Program***");
			while(true){
				try{
				// By this point the messages have been fetched and, unless debug_not_delete_mail
				// is "true", already expunged from the server, so a failure later in this loop
				// does not make them available on the next poll.
				GetMessage gmes=new GetMessage(prop.getProperty("pop3_server"),
					prop.getProperty("pop3_user"),prop.getProperty("pop3_pwd"));
				String subjectarray[]=gmes.getSubjectArray();
				String filenamearray[]=gmes.getFilenameArray();
				String fromarray[]=gmes.getFromArray();
				
				
				if(gmes.getNumberOfMessages()>0){
					int len=gmes.getNumberOfMessages();
					for(int i=0;i<len;i++){
						cat.info("Processing email No. "
						+ (i+1) + ".");
						cat.info("Retrieving email. Subject is "
								 + subjectarray[i] + ", filename is "
								 + filenamearray[i]
								);
						cat.info("From: "
								 + fromarray[i]
								);
						// With sender restriction, a message whose address is not listed skips all
						// remaining steps and the loop moves on to the next message.
						if(prop.getProperty("restrict_sender").equals("true")){
							String msgaddress="";
							if(prop.getProperty("parse_from_field").equals("true")){
								FromParser fp=new FromParser(fromarray[i],"<>");
								msgaddress=fp.getMailaddress();
								cat.info("From field is parsed." + 
								" Mail Address is " + msgaddress);
							}else{
								msgaddress=fromarray[i];
								cat.info("From field is not parsed." + 
								" Mail Address is " + msgaddress);
							}
							boolean unknown_sendor=true;
							// from_mailaddress may separate addresses with commas, semicolons,
							// colons, spaces or pipes.
							StringTokenizer stk=new StringTokenizer(prop.getProperty("from_mailaddress"),",;: |");
							while(stk.hasMoreTokens()){
								if(msgaddress.toLowerCase().equals(stk.nextToken().toLowerCase())){
									unknown_sendor=false;
									cat.info(msgaddress + " is authorized sendor.");
									break;
								}
							}
							if(unknown_sendor){
								cat.info("Unknown sendor. Skip the rest action.");
								continue;
							}
						}
						SubjectParser sp=new SubjectParser(subjectarray[i],",");
						cat.info("Subject parsed."
							+ " FirstPart: " 
							+ sp.getFirstPart()
							+ ", SecondPart:"
							+ sp.getSecondPart());
						// Command subjects take precedence, so a message whose subject starts with
						// "sendmail", "update" or "delete" is not published even if it has an
						// attachment.
						if(sp.getFirstPart().toLowerCase().equals("sendmail")){
							Valdedex.sendNotificationMail();
						}else if(sp.getFirstPart().toLowerCase().equals("update")){
							Valdedex.updateNewTag();
						}else if(sp.getFirstPart().toLowerCase().equals("delete")){
							Valdedex.deleteItem(sp.getSecondPart());
						}else if(filenamearray[i]!=null
							&& !MyUtility.getFileType(filenamearray[i]).equals("error")){
							java.util.Date now= new java.util.Date();
							java.text.DateFormat formatter=new java.text.SimpleDateFormat("yyyyMMddHHmm");
							String dirname="";
							// The directory name is the current time in yyyyMMddHHmm form; when
							// one poll brings several messages the index is appended ("_0", "_1",
							// ...) so that uploads in the same minute get distinct names.
							if(gmes.getNumberOfMessages()>1){
							dirname
							=formatter.format(now) + "_" +i;
							}else dirname=formatter.format(now);
							Valdedex.uploadNewImages(dirname
							, subjectarray[i]
							, filenamearray[i]);
							Valdedex.updateHTMLFile();
							// By default the saved file is deleted; otherwise it is moved into a
							// local subdirectory named like the upload directory.
							if(prop.getProperty("delete_downloaded_file","true").equals("true")){
								Valdedex.deleteDownloadedFile(
								prop.getProperty("upload_file_location")
								+ "/" + filenamearray[i]);
							}else{
								(new File(prop.getProperty("upload_file_location")
								+ "/" + dirname)).mkdir();
								File oldfilename=new File(prop.getProperty("upload_file_location")
								+ "/" + filenamearray[i]);
								File newfilename=new File(prop.getProperty("upload_file_location")
								+ "/" + dirname + "/" +filenamearray[i]);
								if(oldfilename.renameTo(newfilename)){
									cat.info("File is moved successfully." +
									" From: " + oldfilename +
									" to: " + newfilename);
								}
							}
						}	
					}
				}
				}catch(Exception e){
					e.printStackTrace();
					cat.error(e);
				}
				// The interval is given in minutes: a value of 5 sleeps 5*60*1000 = 300000 ms.
				Thread.sleep(Integer.parseInt(prop.getProperty("getmessage_interval"))*60*1000);
			}
		}catch(Exception e){
			e.printStackTrace();
			cat.error(e);	  
		}
	}
}
