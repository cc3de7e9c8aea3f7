/*
 * Keeps everything written through getWriter in memory instead of sending it to the wrapped
 * response, and toString returns the collected text.
 */
package cz.seltanex.navigo.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CharResponseWrapper extends HttpServletResponseWrapper {
    private StringWriter output;
    public String toString(){return output.toString();}
 
    public CharResponseWrapper(HttpServletResponse response) {
        super(response);
        output = new StringWriter();
    }

    @Override
    public PrintWriter getWriter() {
        // Each call wraps the same StringWriter, so output from several writers accumulates in one
        // buffer.
        return new PrintWriter(output);
    }
}
