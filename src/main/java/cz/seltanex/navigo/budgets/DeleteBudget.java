/*
 * Deletes a budget of a job with all of its internal and external tables and their rows, printing
 * the result between <delete_budget> tags. processRequest does the work only when budget_id is
 * above -1, the user has account rights on job_id and budgetBelongsToJob confirms the budget is in
 * that job; otherwise only the tags are printed. Deletion runs child-first: external rows,
 * external tables, internal rows, internal tables, then budgets naming this one as parent are
 * detached and the budget row is removed.
 */
package cz.seltanex.navigo.budgets;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteBudget extends HttpServlet {
	
		
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
		
    public void destroy() { }

    /**
     * True when a db_d_budgets row has this id and this job_id, so the rights check on the job
     * also covers the budget.
     */
    private boolean budgetBelongsToJob(ServletProperties sp, int budgetId, int jobId) throws SQLException {
        PreparedStatement pst = sp.connection.prepareStatement(
                "select id from db_d_budgets where id = ? and job_id = ?");
        pst.setInt(1, budgetId);
        pst.setInt(2, jobId);
        ResultSet res = pst.executeQuery();
        boolean found = res.next();
        res.close();
        pst.close();
        return found;
    }
	
    
    protected void processRequest
    			(HttpServletRequest request, HttpServletResponse response) 
    			throws ServletException, IOException {
     	ServletProperties sp = null;
     	try {
			sp = ServletInitializer.initialize(request, response);
			if (sp.user != null) {
				sp.out.println("<delete_budget>");
				sp.printReceivedParameters();
				PreparedStatement pst;
				ResultSet res;
				int budget_id	=	sp.getIdParameter("budget_id");
				int job_id		=	sp.getIdParameter("job_id");
				String sql = null;	
				
				sp.printUsedParameter("budget_id");
				sp.printUsedParameter("job_id");
				sp.printUsedParameter("close");
				// The conditions are evaluated left to right and stop at the first false, so the
				// database lookup runs only for an id above -1 on a job the user has rights on.
				if (budget_id > -1 && sp.user.hasAccountRights(job_id) && budgetBelongsToJob(sp, budget_id, job_id)){
					sql = "select id from db_d_budget_externals where budget_id="+budget_id+" ";
					pst = sp.connection.prepareStatement(sql);
					res = pst.executeQuery();
					int externalsId;
					// Rows of each external table go first, while the table ids that select them
					// can still be read.
					while (res.next()){
						externalsId = res.getInt("id");
						sql = "delete from db_d_budget_external_rows where externals_id="+externalsId;
						pst = sp.connection.prepareStatement(sql);
						pst.executeUpdate();
					}

					sql = "delete from db_d_budget_externals where budget_id="+budget_id;
					pst = sp.connection.prepareStatement(sql);		
					pst.executeUpdate();
					
					sql = "select id from db_d_budget_internals where budget_id="+budget_id+" ";
					pst = sp.connection.prepareStatement(sql);
					res = pst.executeQuery();
					int internalsId;
					while (res.next()){
						internalsId = res.getInt("id");
						sql = "delete from db_d_budget_internal_rows where internals_id="+internalsId;
						pst = sp.connection.prepareStatement(sql);
						pst.executeUpdate();
					}
					
					sql = "delete from db_d_budget_internals where budget_id="+budget_id;
					pst = sp.connection.prepareStatement(sql);
					pst.executeUpdate();
					
					//NASTAVIT PARENT_ID na null
					sql = "update db_d_budgets set parent_id = null where parent_id = " + budget_id;
					pst = sp.connection.prepareStatement(sql);
					pst.executeUpdate();
					
					//SMAZAT BUDGET
					sql = "delete from db_d_budgets where id=" + budget_id;
					pst = sp.connection.prepareStatement(sql);		
					pst.executeUpdate();
					// <ok/> is printed only after every delete above ran without an exception.
					sp.out.println("<budget_id>"+budget_id+"</budget_id>"+
							"<ok/>");
				}
				sp.out.println("</delete_budget>");
			}
			// Reached only when every statement succeeded; exceptions go to
			// ExceptionHandler.process instead.
			sp.connection.close();
        } catch (Exception exc) {
        	ExceptionHandler.process(sp, exc);
        }
        sp.out.close();
    }
    	
	/**
	 * Process the HTTP Get request
	 */
    protected void doGet
                (HttpServletRequest request, HttpServletResponse response) 
                throws ServletException, IOException {
        // GET and POST both run processRequest.
        processRequest(request, response);
    }

	/**
	 * Process the HTTP Post request
	 */
    protected void doPost
				(HttpServletRequest request, HttpServletResponse response) 
				throws ServletException, IOException {
         processRequest(request, response);
    }
	
	/**
	 * Returns information about servlet
	 */
    public String getServletInfo() {
        return "Short description";
    }
}
