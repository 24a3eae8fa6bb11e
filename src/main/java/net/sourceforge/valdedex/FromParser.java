/*
 * Splits a mail From value into a display name and an address by tokenizing on every character of
 * the separator string; each getter tokenizes the stored value again, so the getters can be called
 * in any order.
 */
package net.sourceforge.valdedex;

import java.util.StringTokenizer;

public class FromParser{
	private String name="";
	private String mailaddress="";
	private String from="";
	private String separator="";
	
	public static void main(String arg[])throws Exception{
		if(arg.length<2){
			System.err.println("Usage: FromParser from separator");
			System.exit(1);
		}
		FromParser fp=new FromParser(arg[0],arg[1]);
		System.out.println("Name:" + fp.getName());
		System.out.println("MailAddress:"+ fp.getMailaddress());
	}
	
	public FromParser(String s,String sep){
		from=s;
		this.separator=sep;
	}
	public String getName(){
		try{
			StringTokenizer stk
			=new StringTokenizer(from,separator);
			name=stk.nextToken();
		}catch(Exception e){
			Valdedex.cat.error("Unable to parse from field. " + e);
		}
		return name;
	}
	public String getMailaddress() throws Exception{
		try{
			StringTokenizer stk
			=new StringTokenizer(from,separator);
			stk.nextToken();
			mailaddress=stk.nextToken();
		}catch(Exception e){
			Valdedex.cat.error("Unable to parse from field. " + e);
		}
		return mailaddress;
	}
	
}
