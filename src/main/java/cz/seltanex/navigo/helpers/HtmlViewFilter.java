package cz.seltanex.navigo.helpers;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page side of every job, mapped to the .html URLs: the servlet writes its XML into a
 * CharResponseWrapper, and the stylesheet at the servlet's path with .xsl turns it into the page.
 * An answer that is not 200 (a refused sign-in) goes out as the servlet wrote it.
 */
public class HtmlViewFilter implements Filter {

    private ServletContext context;

    public void init(FilterConfig config) {
        context = config.getServletContext();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        CharResponseWrapper wrapper = new CharResponseWrapper(httpResponse);
        chain.doFilter(request, wrapper);
        String page = wrapper.toString();
        if (httpResponse.getStatus() == HttpServletResponse.SC_OK) {
            try {
                page = XMLProcessor.transform(page, StylesheetFactory.getStylesheetBody(context, (HttpServletRequest) request));
            } catch (Exception ex) {
                throw new ServletException(ex);
            }
        }
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write(page);
        out.close();
    }

    public void destroy() {
    }
}
