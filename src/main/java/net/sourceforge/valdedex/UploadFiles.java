package net.sourceforge.valdedex;

import java.io.IOException;

/**
 * Upload errors are printed and swallowed, so neither method passes an exception on to its caller.
 */
public class UploadFiles {
    String ftp_server;
    String ftp_user;
    String ftp_pwd;

    public UploadFiles(String server, String username, String password) {
	this.ftp_server = server;
	this.ftp_user = username;
	this.ftp_pwd = password;
    }

    public void uploadFiles(String startdir, String dirname, String filename) throws IOException {
	// 1. Connect to ftp server
	try {
	    FtpCom ftp = new FtpCom(ftp_server, ftp_user, ftp_pwd);
	    ftp.cd(startdir);
	    ftp.binary();
	    // 2. Make a new directory and move to it
	    try {
		ftp.mkd(dirname);
	    } catch (Exception e) {
		// when the dir already exists, ignore
	    }
	    ftp.cd(dirname);
	    ftp.binary();

	    // 3. Upload the files
	    String target = Valdedex.prop.getProperty("upload_file_location")
				+ Valdedex.prop.getProperty("path_delimiter")
				+ filename;
	    // The first argument is upload_file_location + path_delimiter + filename; "up", "/" and
	    // "a.jpg" give "up/a.jpg".
	    ftp.put(target, filename);

	    ftp.noop();
	    ftp.logout();
	} catch (Exception e) {
	    // abort upload
	    e.printStackTrace();
	}
    }

    public void uploadFiles(String startdir, String filename) throws IOException {
	// 1. Connect to ftp server
	try {
	    FtpCom ftp = new FtpCom(ftp_server, ftp_user, ftp_pwd);
	    ftp.cd(startdir);
	    ftp.binary();
	    // 2. Upload the file
	    ftp.put(filename);
	    ftp.noop();
	    ftp.logout();
	} catch (Exception e) {
	    // abort upload
	    e.printStackTrace();
	}
    }

    /**
     * Arguments are server, user, password, startdir, dirname and filename.
     */
    public static void main(String[] args) throws IOException {
	if (args.length < 6) {
	    System.err.println("Usage: UploadFiles server user password startdir dirname filename");
	    System.exit(1);
	}
	Valdedex.prop.load(new java.io.FileInputStream("Valdedex.properties"));
	// start uploading
	UploadFiles upload = new UploadFiles(args[0], args[1], args[2]);
	upload.uploadFiles(args[3], args[4], args[5]);
    }
}
