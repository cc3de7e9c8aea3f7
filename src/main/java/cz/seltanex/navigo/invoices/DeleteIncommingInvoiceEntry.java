package cz.seltanex.navigo.invoices;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteIncommingInvoiceEntry extends HttpServlet {


    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<delete_incomming_invoice_entry>");

                sp.printReceivedParameters();

                int entry_id = sp.getIdParameter("entry_id");
                if (entry_id > -1 && sp.user.hasRight("is invoices supervisor")) {

                    String q = "begin;"
                            + "update db_d_incomming_invoices set "
                            + "  authorised =     case when (select count(id) from db_d_incomming_invoice_entries where invoice_id in (select invoice_id from db_d_incomming_invoice_entries where id = " + entry_id + " ) and authorised = false and id <> " + entry_id + ") > 0 then"
                            + "      false"
                            + "    else "
                            + "      true"
                            + "    end"
                            + "  where id in (select invoice_id from db_d_incomming_invoice_entries where id = " + entry_id + " );"
                            + "delete from db_d_incomming_invoice_entries where id = " + entry_id + ";"
                            + "commit;";
                    try {
                        sp.connection.createStatement().executeUpdate(q);
                        sp.out.println("<ok/>");
                    } catch (Exception ex) {
                        ExceptionHandler.process(sp, ex);
                    }
                }
                sp.out.println("</delete_incomming_invoice_entry>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            try {
                sp.connection.createStatement().executeUpdate("rollback");
            } catch (Exception eex) {
                ExceptionHandler.process(sp, eex);
            }
            ExceptionHandler.process(sp, ex);
        }
        sp.out.close();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
