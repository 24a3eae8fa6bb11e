/*
 * Talks to an FTP server over one control socket: each command is written as a line and checked
 * against the numeric reply code it expects. Data transfers use active mode: a local ServerSocket
 * is announced with PORT, the command is sent, a 150 reply is expected, the server's data
 * connection is accepted and streamed, and a final 226 confirms completion. The public
 * constructors log in, so every other method assumes an open session; reply lines and sent
 * commands all go to the log writer.
 */
package net.sourceforge.valdedex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;


public class FtpCom {
/**
 * Control connection shared by every command; it is set by login and closed by logout.
 */
private Socket FTPServer = null;
private PrintWriter log=new PrintWriter(System.out);
private BufferedReader controlReader = null;

public static void main(String args[]){
	try{
			FtpCom ftp=new FtpCom(args[0],args[1],args[2]);
			ftp.cd(args[3]);
			ftp.pwd();
			
			ftp.binary();
			List ls=ftp.ls();
			List flist=ftp.getFileList();
			ftp.noop();
			ftp.logout();
			System.out.println("List all");
			for (int i=0;i<ls.size();i++){
				System.out.println(ls.get(i));
			}
			System.out.println("List filenames only");
			for (int i=0;i<flist.size();i++){
				System.out.println(flist.get(i));
			}
			System.out.println("End");
	}catch (Exception e){
		e.printStackTrace();
	}
}
private FtpCom(){}
public FtpCom(String host) throws Exception{
	login(host, 21, "anonymous", "guest@mail.example");
}
public FtpCom(String host,String id,String pass) throws Exception{
	login(host,21,id,pass);
}
/**
 * Multi-line replies repeat the code followed by '-' (for example "220-" lines ending with "220
 * "), so lines are read and logged until the fourth character is not '-', and the code comes from
 * that last line.
 */
private int getLastStatusCode()throws IOException{
	String lastline="";
	while(true){
		lastline=controlReader.readLine();
		log(lastline);
		if (lastline.charAt(3)!='-') break;
	}
	return Integer.parseInt(lastline.substring(0, 3));
}
private void sendCommand(String command)throws IOException{
	String loggedCommand=command;
	// keep the password out of the log
	if (command.startsWith("PASS "))
		loggedCommand="PASS ****";
	// A fresh writer is wrapped around the socket stream on each call and flushed at once; the
	// line ending comes from BufferedWriter.newLine, which is the platform's line separator.
	BufferedWriter os = new BufferedWriter(new OutputStreamWriter(
					FTPServer.getOutputStream()));
	os.write(command);
	os.newLine();
	os.flush();
	log(">"+loggedCommand);
}	
						   
public void setLogStream(PrintWriter pw){
	log=pw;
}
private void log(String message){
	log.println(message);
	log.flush();
}


public void login(String host,int port,String user,String pass)
throws Exception{
	FTPServer=new Socket(host, port);
	controlReader = new BufferedReader(new InputStreamReader(
			FTPServer.getInputStream()));
	// The server greets first, so its 220 must be read before USER is sent.
	if (getLastStatusCode()!=220)
		throw new Exception("Fail connection");
	
	sendCommand("USER "+user);
	// A server may accept USER alone with 230; only otherwise is PASS sent, and any reply other
	// than 230 after it aborts the login.
	if (getLastStatusCode()!=230){
		sendCommand("PASS "+pass);	
		if (getLastStatusCode()!=230){
			throw new Exception("ID or Password is not correct.");
		}
	}
}

public void logout() throws Exception{
	sendCommand("QUIT");
	if (getLastStatusCode()!=221)
		throw new Exception("Fail to disconnect session correctly.");
	FTPServer.close();
}
/**
 * Returns a listening socket that the caller must close once the transfer ends; on a rejected PORT
 * it is closed here before throwing.
 */
private ServerSocket port() throws Exception{
	String command="PORT";
	// Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single data
	// connection.
	ServerSocket ss=new ServerSocket(0, 1);
	int localPort=ss.getLocalPort();
	String localHost = FTPServer.getLocalAddress().getHostAddress();
	// PORT carries the address octets and the port split into high and low bytes: port 50000
	// becomes 195,80 because 195*256+80 = 50000.
	command += " " + localHost.replace('.',',') + "," + 
			(localPort >> 8) + "," + (localPort & 255);
	sendCommand(command);
	if (getLastStatusCode()!=200){
		ss.close();
		throw new Exception(command+" failed.");
	}
	return ss;
}
public void ascii()throws Exception{
	String command="TYPE A N";
	sendCommand(command);
	if (getLastStatusCode()!=200)
		throw new Exception(command+" failed.");
}
public void binary()throws Exception{
	String command="TYPE I";
	sendCommand(command);
	if (getLastStatusCode()!=200)
		throw new Exception(command+" failed.");
}

public void cd(String dirname)throws Exception{
	String command="CWD "+dirname;
	sendCommand(command);
	if (getLastStatusCode()!=250)
		throw new Exception(command+" failed.");
}

public void mkd(String dirname)throws Exception{
	String command="MKD "+dirname;
	sendCommand(command);
	if (getLastStatusCode()!=257)
		throw new Exception(command+" failed.");
}
/**
 * Keeps only file entries from a Unix-style LIST, skipping directories ('d'), links ('l') and the
 * "total" line, and cuts each line down to its name.
 */
public List getFileList()throws Exception{
	List ls=ls();
	String temp;
	int tempIndex;
	List list=new ArrayList();
	
	for(int i=0;i<ls.size();i++){
		temp=(String)ls.get(i);			
			if (
			(!temp.startsWith("d") && 
			!temp.startsWith("l") && 
			!temp.startsWith("total"))
			)			
			{
				// A time column such as "12:30" contains a colon: "... Jan 5 12:30 pic.jpg"
				// becomes ":30 pic.jpg", then "pic.jpg"; the second cut also drops one extra space
				// if one follows the time.
				tempIndex = temp.lastIndexOf( ':' );
				if( tempIndex >= 0 ){
					temp = temp.substring(tempIndex );
					temp = temp.substring(temp.indexOf(' ') + 1 );
					temp = temp.substring(temp.indexOf(' ') + 1 );
				}
				else{
					// Without a colon (a year instead of a time), the text after the last space is
					// taken, falling back to a tab; if neither exists the index stays -1 and the
					// whole line is kept.
					tempIndex = temp.lastIndexOf( ' ' );
					if( tempIndex < 0 )
						tempIndex = temp.lastIndexOf( '\t' );
					String temp2 = temp.substring(tempIndex + 1 );
					int spaceIndex = temp2.indexOf(' ');
					if( spaceIndex >= 0 )
						temp = temp2.substring( spaceIndex + 1 );
					else	
						temp = temp2;
				}
				list.add(temp);
			
		}
	}
	return list;
}
public List ls()throws Exception{
	String command="LIST";
	String line;
	List result=new ArrayList();
	Socket socket=null;

	// PORT must precede LIST so the server knows where to connect for the listing data.
	ServerSocket ss=port();
	try{
		sendCommand(command);
		if (getLastStatusCode()!=150)
			throw new Exception(command+" failed.");				
		// The listing is read until the server closes the data connection, and only then is the
		// closing 226 read from the control connection.
		socket=ss.accept();
		BufferedReader FTPin=new BufferedReader(
		new InputStreamReader(socket.getInputStream()));
		while(true){
			if ((line=FTPin.readLine())==null)	
				break;
			result.add(line);
		}
	}finally{
		if(socket!=null) socket.close();
		ss.close();
	}
	if (getLastStatusCode()!=226)
		throw new Exception(command+" failed.");
	
	return result;
}

public void get(String FileName) throws Exception{
	get(FileName,FileName);
}

public void get(String ServerFile,String LocalFile)throws Exception{
	String command="RETR";			
	Socket from=null;
	DataInputStream DataIn=null;
	DataOutputStream DataOut=null;
	ServerSocket ss=null;
	try{
		ss=port();
		sendCommand(command+" "+ServerFile);
		if (getLastStatusCode()!=150)
			throw new Exception(command+" failed.");
		from=ss.accept();
		DataIn=new DataInputStream(from.getInputStream());
		DataOut = new DataOutputStream(new FileOutputStream(LocalFile));
		// A new 10240-byte buffer is made on each loop pass and only the n bytes actually read are
		// written.
		int kFtpBufferSize=10240;
		while(true){	
			byte buf[]= new byte[kFtpBufferSize];
			int n = DataIn.read(buf);
			if(n==-1)break;
			DataOut.write(buf,0,n);
		}
		DataOut.close();
		DataIn.close();
		from.close();
		if (getLastStatusCode()!=226)
			throw new Exception(command+" Transfer failed.");
	} catch (Exception e) {
		e.printStackTrace(log);
		throw new Exception(); 
	} finally {
		try {
			if(from!=null) from.close();
			if(ss!=null) ss.close();
			if(DataOut!=null) DataOut.close();
		} catch (IOException e){
		}
	}
}
public void put(String localfile) throws Exception{
	put(localfile, localfile);
}
public void put(String localfile,String servfile) throws Exception{
	String command="STOR";
	DataInputStream DataIn = null;
	DataOutputStream DataOut=null;
	ServerSocket ss=null;
	Socket to=null;
	
	try{
	 	// The local file is opened before PORT and STOR, so a missing file fails before any
	 	// command reaches the server.
	 	DataIn = new DataInputStream(new FileInputStream(localfile));
		 ss=port();
		sendCommand(command+" "+
			servfile);
		if (getLastStatusCode()!=150)
			throw new Exception(command+" failed.");
		to=ss.accept();	
		DataOut=new DataOutputStream(to.getOutputStream());
		int kFtpBufferSize=10240;
		while(true){	
			byte buf[]= new byte[kFtpBufferSize];
			int n=DataIn.read(buf);
			if(n==-1)break;
			DataOut.write(buf,0,n);
		}		
		DataOut.close();
		to.close();
		if (getLastStatusCode()!=226)
			throw new Exception(command+" Transfer failed.");
	}finally {
		try{
			if(DataIn!=null) DataIn.close();
			if(DataOut!=null) DataOut.close();
			if(to!=null) to.close();
			if(ss!=null) ss.close();
		}catch(IOException e){
			e.printStackTrace(log);
		}
	}
}

/**
 * Unlike the other commands, noop and pwd report an unexpected reply code as false instead of
 * throwing.
 */
public boolean noop() throws Exception{
	sendCommand("NOOP");
	if (getLastStatusCode()!=200) {
		return false;
	} else {
		return true;
	}
}
public boolean pwd() throws Exception{
	sendCommand("PWD");
	if (getLastStatusCode()!=257) {
		return false;
	} else {
		return true;
	}
}	
}
