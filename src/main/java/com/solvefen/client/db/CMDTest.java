/*
 * main hashes a fixed string with MD5, prints the raw digest bytes decoded as a String, then
 * prints an upper-cased string through a method reference. The private execute runs a command line
 * in a fixed working directory and prints its output.
 */
package com.solvefen.client.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.Function;

public class CMDTest {

	public static void main(String[] args) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update("你好abc".getBytes());
		byte[] b = md5.digest();
		System.out.println("MD5:"+new String(b));
		
		Arrays.asList(1,2);
		MessageDigest.getInstance("MD5");
		Function<String,String> upperfier = String::toUpperCase;
		System.out.println(upperfier.apply("Java 8"));
	}

	private void execute(String action){
		Runtime run = Runtime.getRuntime();  
		try {
			// The third argument sets the working directory for the command, so relative paths
			// inside action resolve against that folder.
			Process process = run.exec(action, null, new File("C:/中文 Beta1.1/db/")); 
			BufferedReader br=null;
            StringBuffer sb=new StringBuffer();
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // Output lines are appended with no separator, and all standard output is printed
            // before any error output.
            while((line=br.readLine())!=null)
            {
                sb.append(line);
            }
            br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            line = null;
            while((line=br.readLine())!=null)
            {
                sb.append(line);
            }
            System.out.println(sb.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
