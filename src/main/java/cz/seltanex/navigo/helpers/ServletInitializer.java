/*
 * Prepares the per-request ServletProperties used by the servlets. It sets UTF-8 request and XML
 * response encodings, records the servlet path and its suffix, opens a pooled database connection,
 * authenticates the user and parses the parameters. For an authenticated user it then merges
 * stored parameters in when use_history is requested, and saves the result as the new history for
 * that user and path.
 */
package cz.seltanex.navigo.helpers;

import cz.seltanex.navigo.authentication.MainAuthenticator;
import cz.seltanex.navigo.authentication.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class ServletInitializer {
    
    public static Connection getConnection() throws Exception {
        
        InitialContext ic = new InitialContext();
        // The DataSource comes from JNDI under the container's java:comp/env name, so every call
        // takes a separate connection from the configured pool.
        DataSource ds = (DataSource) ic.lookup("java:comp/env/jdbc/seltanex");
        return ds.getConnection();

    }
    
    public static ServletProperties initialize(HttpServletRequest request, HttpServletResponse response ) throws Exception {
        
        ServletProperties sp = new ServletProperties();
        // The encoding must be set before any parameter is read, which is why this precedes
        // ParametersInitializer.
        request.setCharacterEncoding("UTF-8");
        response.setContentType("text/xml; charset=UTF-8");

        String servlet_name = request.getServletPath();
        sp.servletName = servlet_name;
        sp.request = request;
        
        String s = null;
        // A suffix is recognised only at the end of the path: for /list.html the length is 10 and
        // indexOf gives 5, which equals 10 - 5.
        if( servlet_name.indexOf(".html") == servlet_name.length()-5 ) s=".html";
        else if(servlet_name.indexOf(".xml") == servlet_name.length()-4) s=".xml";
        else s="";
        sp.suffix = s;
        sp.connection = getConnection();
        // closed by ConnectionCloser when the request ends, also where the job stopped on an exception
        request.setAttribute(ConnectionCloser.class.getName(), sp.connection);

        User u = MainAuthenticator.Authenticate(request, response, sp.connection );

        // A failed authentication leaves sp.user unset, so both history steps below are skipped.
        if(u!=null) {
            sp.authorized = true;
            sp.user=u;
        }

        sp.out = response.getWriter();
        
        sp.parameters = ParametersInitializer.Initialize(request);

        boolean was_exception=false;
        
               // REQUEST HISTORY ---------------------------------------------------
        
      
        if(sp.user != null && sp.getBooleanParameter("use_history")){ 


            // nacti posledni request pro sp.servletName a dopln ho o parametry aktualniho requestu
            try{
                String q = "select request from db_h_request_history where user_id = ? and url = ? ";
                PreparedStatement p = sp.connection.prepareStatement(q);
                p.setInt(1, sp.user.getId());
                p.setString(2, sp.servletName);
                ResultSet rs = p.executeQuery();
                
                if(rs.next()){
                    
                    // Current parameters overwrite stored ones key by key: stored page=2 and
                    // sort=name merged with current page=3 give page=3 and sort=name.
                    Map stored_parameters = (Map) Base64.decodeToObject(rs.getString("request"));
                    
                    Iterator i = sp.parameters.keySet().iterator();
                    
                    while(i.hasNext()){
                        
                        Object key = i.next();
                        stored_parameters.put(key, sp.parameters.get(key));                    
                    }

                    sp.parameters=stored_parameters;
                    
                    sp.parameters.put("use_history","on");
                                     
                    was_exception=false;

                }
            }catch(Exception e){
                // A failure here is reported through ExceptionHandler, which writes a line into
                // the response, and initialization then continues.
                ExceptionHandler.process(sp, e);
            }
            
        }        
        // With use_history the saved map includes the merged older keys; without it the stored row
        // is replaced by the current parameters alone.
        if(!was_exception && sp.user != null){
            // uloz request do DB jako novou historii.
            
            try{
                HashMap map = new HashMap(sp.parameters); // when you want to store all the metavalues from sp.parameters
                
                String parameters = Base64.encodeObject(map);
                
                // The exclusive table lock inside one transaction keeps concurrent requests from
                // interleaving the delete and insert, leaving one row per user and servlet path.
                String q = "begin;"
                          +"lock db_h_request_history in exclusive mode;"
                          +"delete from db_h_request_history where user_id = ? and url = ? ;"
                          +"insert into db_h_request_history (user_id, url, request) values ( ? , ? , ? );"
                          +"commit;";
                
                

                PreparedStatement p = sp.connection.prepareStatement(q);  
                p.setInt(1,sp.user.getId() );
                p.setString(2, sp.servletName);
                p.setInt(3, sp.user.getId());
                p.setString(4, sp.servletName);
                p.setString(5, parameters);
                
                p.executeUpdate();

            }catch(Exception e){
                ExceptionHandler.process(sp, e);
            }
        }
        
        // END of REQUEST HISTORY --------------------------------------------------   
        
        return sp;
    }
    
}
