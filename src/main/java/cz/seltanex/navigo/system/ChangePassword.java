package cz.seltanex.navigo.system;

import cz.seltanex.navigo.helpers.Base64;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.PreparedStatement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * information XML document:
 * <change_password>
 * <password>P</password>
 * <password2>P2</password2>
 * <ok/> | <passwords_do_not_match/>
 * </change_password>
 * |
 * </user_menu>
 */
public class ChangePassword extends HttpServlet {
   
    
    
    /** 
     * Initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }
    
    /** 
     * Destroys the servlet.
     */
    public void destroy() 
    {
        
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        ServletProperties sp = null;
     
        try
        {
            sp = ServletInitializer.initialize(request, response);
            
            
            if (sp.user != null)
            {
                sp.out.println("<change_password>");
                sp.printReceivedParameters();
                                
                    if (sp.getStringParameter("password").equals(sp.getStringParameter("password2")) && sp.getStringParameter("password").length() > 0)
                    {
                        String q = "update db_d_employees set password = ? where person_id = ? ";
                        
                        /*
                         * The MessageDigest class provides applications the functionality of a message 
                         * digest algorithm, such as MD5 or SHA. 
                         * Message digests are secure one-way hash functions that take arbitrary-sized 
                         * data and output a fixed-length hash value.
                         */                        
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        
                        /**
                         * The digest(byte[]) method hashes the whole input 
                         * and returns the resulting digest.
                         */
                        byte[] md5Password = md.digest(sp.getStringParameter("password").getBytes("UTF-8"));
                        
                        
                        /**
                         * Encodes a byte array into Base64 notation. 
                         * Does not GZip-compress data.
                         */
                        String md5String = Base64.encodeBytes(md5Password);
                        
                        
                        PreparedStatement statement = sp.connection.prepareStatement(q);
                        statement.setString(1, md5String);
                        statement.setInt(2, sp.user.getId());
                        statement.executeUpdate();
                        
                        sp.out.println("<ok/>");
                    }
                    else
                    {
                        sp.out.println("<passwords_do_not_match/>");
                    }
                
                
                sp.out.println("</change_password>");
            }
            
            sp.connection.close();
        }
        catch(Exception ex)
        {
            ExceptionHandler.process(sp, ex);
        }
        
        sp.out.close();        
    }
    
    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    /** 
     * Returns a short description of the servlet.
     */
    public String getServletInfo()
    {
        return "Short description";
    }// </editor-fold>
   
}
