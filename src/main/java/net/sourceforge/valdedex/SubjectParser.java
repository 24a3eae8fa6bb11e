/*
 * Splits a subject string into a leading directory name and a following description; main prints
 * both.
 */
package net.sourceforge.valdedex;

import java.util.StringTokenizer;

// Parse subject for the dirname and the description String
public class SubjectParser {
    private String subject;
    private String separator;
    private String dirname;
    private String description;

    public static void main(String[] args) throws Exception {
	if (args.length < 2) {
	    System.err.println("Usage: SubjectParser subject separator");
	    System.exit(1);
	}
	SubjectParser parser = new SubjectParser(args[0], args[1]);

	// print result
	System.out.println("Dirname:" + parser.getFirstPart());
	System.out.println("Description:" + parser.getSecondPart());
    }

    // constructor
    public SubjectParser(String subject, String separator) {
	this.subject = subject;
	this.separator = separator;
    }

    /**
     * Every character of separator acts as a delimiter and runs of them collapse: with separator
     * ":", the subject "200401011200::Trip" yields "200401011200", and getSecondPart yields
     * "Trip".
     */
    public String getFirstPart() {
	try {
	    StringTokenizer token = new StringTokenizer(subject, separator);
	    return token.nextToken();
	} catch (Exception e) {
	    return "";
	}
    }

    /**
     * Only the second token is returned, so "a:b:c" gives "b"; a subject with fewer than two
     * tokens gives "".
     */
    public String getSecondPart() throws Exception {
	try {
	    StringTokenizer token = new StringTokenizer(subject, separator);
	    token.nextToken();
	    return token.nextToken();
	} catch (Exception e) {
	    return "";
	}
    }
}
