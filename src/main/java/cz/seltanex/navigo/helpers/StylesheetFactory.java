/*
 * Loads an XSL stylesheet from the web application's file tree and returns its text decoded as
 * UTF-8. One overload derives the stylesheet path from the servlet path; the other takes an
 * explicit path.
 */
package cz.seltanex.navigo.helpers;

import java.io.File;
import java.io.FileInputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class StylesheetFactory {
	public static String getStylesheetBody(ServletContext context, HttpServletRequest request) throws Exception
	{			
    String servletPath = request.getServletPath();
    // the stylesheet shares the servlet path, with the extension replaced by .xsl
    if (servletPath.lastIndexOf('.') > 0) 
    	servletPath = servletPath.substring(0, servletPath.lastIndexOf('.'));
    // A servlet path without an extension still gets ".xsl" appended, so "/jobs/list" becomes
    // "/jobs/list.xsl".
    servletPath = servletPath+".xsl";
    String path = context.getRealPath(servletPath);
    // Changes the JVM-wide working-directory property to the application root on every call.
    System.setProperty("user.dir", context.getRealPath("/").toString());

    File name = new File(path);
    FileInputStream stream = new FileInputStream(name);
    // The buffer is sized from `available()`, and a single `read` call fills it.
    byte[] array = new byte[stream.available()];
    System.out.println(name);
    stream.read(array, 0, stream.available()); 
    String xslString = new String(array, "UTF-8");
    return xslString;
	}
	
	public static String getStylesheetBody(ServletRequest request, String stylesheetPath) throws Exception
	{			
    // Resolves the given path against the web application root through the request.
    String path = request.getRealPath(stylesheetPath);

    File name = new File(path);
    FileInputStream stream = new FileInputStream(name);
    byte[] array = new byte[stream.available()];
    System.out.println(name);
    stream.read(array, 0, stream.available()); 
    String xslString = new String(array, "UTF-8");
    return xslString;
	}
}
