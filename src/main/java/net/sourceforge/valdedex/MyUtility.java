/*
 * Static helpers for copying a stream into a file, classifying a file name as jpg, mpg or error by
 * its extension, and deciding from a timestamp-named directory whether its new flag has expired.
 */
package net.sourceforge.valdedex;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class MyUtility {

    // private constructor; this is a utility class
    private MyUtility() {
    }

    /**
     * Copies one byte at a time through a buffered output and closes both streams in the finally
     * block, including the caller's input stream, even when a read or write fails.
     */
    public static void saveFile(String filename, InputStream in) throws FileNotFoundException, IOException {
	// save file
	BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
	int data;
	try {
	    while ((data = in.read()) != -1) {
		out.write(data);
	    }
	} finally {
	    in.close();
	    out.close();
	}
    }

    public static String getFileType(String name) {
	String ret;
	try {
	    // Only the token after the first dot is checked: "Photo.JPEG" gives "jpg" and "clip.mpg"
	    // gives "mpg", while "a.b.jpg" gives "error" because the second token is "b". A name
	    // without a dot makes nextToken throw, which also yields "error".
	    StringTokenizer token = new StringTokenizer(name, ".");
	    String tmp = token.nextToken();
	    tmp = token.nextToken().toLowerCase();
	    if (tmp.equals("jpg") || tmp.equals("jpeg")) {
		ret = "jpg";
	    } else if (tmp.equals("mpg") || tmp.equals("mpeg")) {
		ret = "mpg";
	    } else {
		ret = "error";
	    }
	} catch (Exception e) {
	    ret = "error";
	}
	return ret;
    }

    /**
     * The name must parse as yyyyMMddHHmm or parse throws. Age is counted in whole days by integer
     * division, so an item 47 hours old counts as 1 day. It is old once that count reaches
     * keep_new_tag_in_days, which must be present and numeric.
     */
    public static boolean isOld(String dirname) throws Exception {
	boolean old = false;
	// convert the string to date
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
	Date dirdate = sdf.parse(dirname);

	Valdedex.cat.info("dirname converted to date:" + dirdate);

	// get current time
	Date currdate = new Date();
		
	// compare the date
	long diff = currdate.getTime() - dirdate.getTime();
	Valdedex.cat.info("The item is " + diff/(1000*60*60*24) + " days old.");

	if (diff/(1000*60*60*24) >= Integer.parseInt(Valdedex.prop.getProperty("keep_new_tag_in_days"))) {
	    old = true;
	    Valdedex.cat.info("Old enough to delete new tag.");
	} else {
	    Valdedex.cat.info("Not old enough to delete new tag.");
	}

	return old;
    }
}
