/*
 * Saves a budget of a job from request parameters, either rewriting an existing budget or
 * inserting a new one, and prints the result between <create_or_update_budget> tags.
 * processRequest picks the path from budget_id. Above -1 it checks rights and ownership, deletes
 * every internal and external table of the budget with their rows, updates the budget and
 * reinserts the tables. Otherwise it inserts a budget under job_id and then its tables. Table and
 * row data come from parameters numbered by table index i and row index j0, and each new parent id
 * is read back with currval right after its insert and bound into the child inserts.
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

public class CreateOrUpdateBudget extends HttpServlet {
	
		
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
		
    public void destroy() { }

    /**
     * Returns true when db_d_budgets has a row whose id is budgetId and whose job_id is jobId, so
     * a rights check made on the job also covers the budget; for example budget 7 with job 3
     * passes only if row 7 stores job_id 3.
     */
    private boolean budgetBelongsToJob(ServletProperties sp, int budgetId, int jobId) throws SQLException {
        PreparedStatement pst = sp.connection.prepareStatement(
                "select id from db_d_budgets where id = ? and job_id = ?");
        pst.setInt(1, budgetId);
        pst.setInt(2, jobId);
        ResultSet res = pst.executeQuery();
        // next() is true as soon as one matching row exists; the row itself is never read.
        boolean found = res.next();
        res.close();
        pst.close();
        return found;
    }
	
    
    /**
     * Shared by doGet and doPost. When no user is attached, no tags are printed at all and only
     * the connection is closed; any exception thrown inside the try, including one from a failed
     * statement, goes to ExceptionHandler.process together with whatever ServletProperties was set
     * up.
     */
    protected void processRequest
    			(HttpServletRequest request, HttpServletResponse response) 
    			throws ServletException, IOException {
    	ServletProperties sp = null;
    	try {
			sp = ServletInitializer.initialize(request, response);
			if (sp.user != null) {
				sp.out.println("<create_or_update_budget>");
				sp.printReceivedParameters();
				PreparedStatement pst;
				ResultSet res;
				PreparedStatement pst2;
				ResultSet res2;
				// budget_id decides the branch below: a value above -1 rewrites that budget,
				// anything else creates a new one and later replaces budget_id with the generated
				// id.
				int budget_id		=	sp.getIdParameter("budget_id");
				int job_id			=	sp.getIdParameter("job_id");
				sp.getStringParameter("job_string");
				// The date is assembled from separate day, month and year parameters; the update
				// branch falls back to a single creation_date parameter when this yields null,
				// while the insert branch stores 'now' and does not use it.
				String creation_date=	sp.getDateString("creation_date_day", "creation_date_month", "creation_date_year");
				
				String sql = null;
					
				sp.printUsedParameter("budget_id");				
				if (budget_id > -1){
					// Both checks must pass, otherwise nothing is changed and the response carries
					// no <budget_id> or <ok/>; the ownership check stops rights on one job from
					// being used to rewrite a budget that belongs to another job.
					if (sp.user.hasAccountRights(job_id) && budgetBelongsToJob(sp, budget_id, job_id)) {
												
						if (creation_date == null){
							creation_date = sp.getStringParameter("creation_date");
						}	
						// When the saved budget is to become final or approved, those two flags
						// are first cleared on every budget of the job, and the later update sets
						// them on this budget alone.
						if ( sp.getBooleanParameter("final_version") ||
							 sp.getBooleanParameter("approved") ) {
							pst = sp.connection.prepareStatement ( "begin; "+
							"update db_d_budgets set final = ? ,  approved = ? where job_id = ? ;" +
							" commit;");	
							pst.setBoolean(1, false);
							pst.setBoolean(2, false);
							pst.setInt(3, job_id);
							pst.executeUpdate();
						}						
						
						// the old tables go and the new ones come in one transaction: a failing row
						// leaves it uncommitted, and the closing of the connection rolls it back
						sp.connection.prepareStatement("begin").executeUpdate();
						// Row deletes run first, one per table id read here, because the ids that
						// select them are gone once the tables themselves are deleted.
						sql = "select id from db_d_budget_externals where budget_id="+budget_id+" ";
						pst = sp.connection.prepareStatement(sql);
						res = pst.executeQuery();
						int externalsId;
						while (res.next()){
							externalsId = res.getInt("id");
							sql = "delete from db_d_budget_external_rows where externals_id="+externalsId;
							pst = sp.connection.prepareStatement(sql);
							pst.executeUpdate();
						}
	
						//ZBRUSU VSECHNY EXTERNI TABULKY
						
						sql = "delete from db_d_budget_externals where budget_id="+budget_id;
						pst = sp.connection.prepareStatement(sql);		
						pst.executeUpdate();	
						
						// Internal tables are cleared the same way as the external ones above:
						// rows per table id first, then the tables.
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
						
						//ZBRUSU VSECHNY STUDIOVE TABULKY						
						
						sql = "delete from db_d_budget_internals where budget_id="+budget_id;	
						pst = sp.connection.prepareStatement(sql);		
						pst.executeUpdate();	
						
						// Only the header columns are rewritten; budget_id goes into the where
						// clause as text while the request values are bound, and creation_date is
						// bound as a string.
						sql = 	" update db_d_budgets set "+
							" 	 name = ? ," +
							" 	 comment = ? ," +
							" 	 customer_comment = ? ," +
							" 	 final = ? ," +							
							" 	 approved = ? ," +
							" 	 print_sums = ? ," +
							" 	 creation_date = ? where id ="+budget_id+"; ";
						pst = sp.connection.prepareStatement(sql);
						pst.setString	(1, sp.getStringParameter("budget_name"));
						pst.setString	(2, sp.getStringParameter("budget_comment"));
						pst.setString	(3, sp.getStringParameter("customer_comment"));
						pst.setBoolean	(4, sp.getBooleanParameter("final_version"));
						pst.setBoolean	(5, sp.getBooleanParameter("approved"));							
						pst.setBoolean	(6, sp.getBooleanParameter("print_sums"));
						pst.setString	(7, creation_date);
						pst.executeUpdate();
						
						// The tables are rebuilt from scratch in request order. With intern_tables
						// = 2 and inTbl1rows = 3, table 1 gets rows from sel1Studio1, sel2Studio1
						// and sel3Studio1, then table 2 reads inTbl2rows; a count of 0 or less
						// skips the loop.
						int numberTbl = sp.getIntParameter("intern_tables");
						for(int i = 1;i<=numberTbl;i++){
					
							sql = "insert into db_d_budget_internals ( " + 
								" position," + 
									" budget_id," +
									" final," +
									" description," +
									" comment," +
									" changed_by ) values ( ? , ? , ? , ? , ? , ? );";
							pst = sp.connection.prepareStatement(sql);
							// position is the loop index, so saved tables are renumbered 1..n
							// whatever positions they had before.
							pst.setInt		(1, i);
							pst.setInt		(2, budget_id);
							pst.setBoolean	(3, sp.getBooleanParameter(("chckBoxInTbl"+i)));
							pst.setString	(4, sp.getStringParameter("intern_table_desc"+i));
							pst.setString	(5, sp.getStringParameter("intern_table_comment"+i));
							pst.setInt		(6, sp.user.getId());
							pst.executeUpdate();
							
							// currval gives the id the preceding insert just took from the
							// sequence in this session, so it has to run after that insert and
							// before the next insert into db_d_budget_internals.
							sql = "select currval('db_d_budget_internals_id_seq'::text);";				
							pst2 = sp.connection.prepareStatement(sql);
							res2 = pst2.executeQuery();
							res2.next();
							int newInternalsId = res2.getInt("currval");
							
							// Row parameters are named field, row index, "Studio", table index,
							// for example amountUnits2Studio1 for row 2 of table 1.
							int numberInRows = sp.getIntParameter(("inTbl"+i+"rows"));
							for(int j0 = 1;j0<=numberInRows;j0++){
								
								sql = "insert into db_d_budget_internal_rows ( " + 
										" position," +
											" internals_id," +
											" action_type_id," +
											" description," +
											" amount_of_units," + //HODINY
											" cost_per_unit," + //MZDA
											" final_price," + // FINALNI CENA
											" comment," +
											" changed_by ) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? );";
								pst = sp.connection.prepareStatement(sql);
								pst.setInt		(1, j0);
								pst.setInt		(2, newInternalsId);
								pst.setInt		(3, sp.getIntParameter("sel"+j0+"Studio"+i));//vyber typu uloh (Modele,...)
								pst.setString	(4, sp.getStringParameter("description"+j0+"Studio"+i));
								pst.setInt		(5, sp.getIntParameter("amountUnits"+j0+"Studio"+i));
								pst.setFloat	(6, sp.getFloatParameter("unitPrice"+j0+"Studio"+i));
								// final_price takes the submitted sellingPrice as it is; nothing
								// in this method derives it from units and unit price.
								pst.setFloat	(7, sp.getFloatParameter("sellingPrice"+j0+"Studio"+i));
								pst.setString	(8, sp.getStringParameter("comment"+j0+"Studio"+i));
								pst.setInt		(9, sp.user.getId());
								pst.executeUpdate();	
							}
						}				
					
						// External tables follow the same pattern with the Tbl suffix:
						// extern_tables gives the count, tbl<i>rows the row count of table i, and
						// each table also stores its own standard_commision.
						int numberTables = sp.getIntParameter("extern_tables");
						for(int i = 1;i <= numberTables;i++){
							
							sql = "insert into db_d_budget_externals ( "+ 
									" position," +
									" budget_id," +
									" final," +
									" description," +
									" comment," +
									" changed_by, "+
									" standard_commision ) values ( ? , ? , ? , ? , ? , ? , ? );";
							pst = sp.connection.prepareStatement(sql);
							pst.setInt		(1, i);
							pst.setInt		(2, budget_id);
							pst.setBoolean  (3, sp.getBooleanParameter(("chckBoxTbl"+i)));
							pst.setString	(4, sp.getStringParameter("extern_table_desc"+i));
							pst.setString	(5, sp.getStringParameter("extern_table_comment"+i));
							pst.setInt		(6, sp.user.getId());	
							pst.setFloat    (7, sp.getFloatParameter("standard_commision"+i));
							pst.executeUpdate();
	
							// Same currval rule as for internal tables: the id read here links the
							// rows of table i to the external table just inserted.
							sql = "select currval('db_d_budget_externals_id_seq'::text);";				
							pst2 = sp.connection.prepareStatement(sql);
							res2 = pst2.executeQuery();
							res2.next();
							int externalId = res2.getInt("currval");								
							
							// For row 1 of table 2 the names read are description1Tbl2, chck1Tbl2,
							// piecePrice1Tbl2, piecesAmount1Tbl2, provize1Tbl2 and comment1Tbl2.
							int numberTblRows = sp.getIntParameter(("tbl"+i+"rows"));
							for(int j0 = 1;j0<=numberTblRows;j0++){
							
								sql = "insert into db_d_budget_external_rows ( "+ 
										" position," +
										" externals_id," +
										" description," +
										" ok," +
										" cost_per_unit," + //INTERNI CENA
										" number_of_units," + //KVANTITA
										" commision," + //PROVIZE
										" comment," +
										" changed_by ) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? );";
								pst = sp.connection.prepareStatement(sql);
								pst.setInt		(1, j0);
								pst.setInt		(2, externalId);
								pst.setString	(3, sp.getStringParameter("description"+j0+"Tbl"+i));
								pst.setBoolean	(4, sp.getBooleanParameter("chck"+j0+"Tbl"+i));
								pst.setFloat	(5, sp.getFloatParameter("piecePrice"+j0+"Tbl"+i));
								pst.setInt		(6, sp.getIntParameter("piecesAmount"+j0+"Tbl"+i));
								pst.setFloat	(7, sp.getFloatParameter("provize"+j0+"Tbl"+i));
								pst.setString	(8, sp.getStringParameter("comment"+j0+"Tbl"+i));
								pst.setInt		(9, sp.user.getId());
								pst.executeUpdate();				
							}
						}
						// Closes the transaction opened before the deletes, so the removal and the
						// reinserted tables are kept together.
						sp.connection.prepareStatement("commit").executeUpdate();
					
						// The id echoed back is the one received, since updating keeps the
						// budget's id.
						sp.out.println("<budget_id>"+
							budget_id+
						"</budget_id>"+
						"<ok/>");
					}
				}
				else {
					// No ownership check is possible here because the budget does not exist yet;
					// rights on job_id alone decide.
					if (sp.user.hasAccountRights(job_id)) {
												
						if ( sp.getBooleanParameter("final_version") ||
								 sp.getBooleanParameter("approved") ) {
								pst = sp.connection.prepareStatement ( "begin; "+
								"update db_d_budgets set final = ? ,  approved = ? where job_id = ? ;" +
								" commit;");	
								pst.setBoolean(1, false);
								pst.setBoolean(2, false);
								pst.setInt(3, job_id);
								pst.executeUpdate();
							}
						// creation_date is set to 'now' by the database, so the date parameters
						// read above are not stored on this path; the new budget is attached to
						// job_id.
						sql = 	"begin; " +			
							" insert into db_d_budgets ( " + 
							" 	 parent_id," + 
							" 	 name," +
							" 	 comment," +
							" 	 final," +
							" 	 approved," +
							" 	 job_id," +
							" 	 customer_comment," +
							" 	 print_sums," +
							" 	 creation_date ) values ( ? , ? , ? , ? , ? , ? , ? , ? , 'now' );"+
							"commit;";
						pst = sp.connection.prepareStatement(sql);
						// A parent_id of 0 or less is stored as SQL null, so the new budget has no
						// parent.
						if (sp.getIdParameter("parent_id")>0){
							pst.setInt		(1, sp.getIdParameter("parent_id"));												
						}
						else {
							pst.setString	(1,null);
						}													
						pst.setString	(2, sp.getStringParameter("budget_name"));
						pst.setString	(3, sp.getStringParameter("budget_comment"));
						pst.setBoolean	(4, sp.getBooleanParameter("final_version"));
						pst.setBoolean	(5, sp.getBooleanParameter("approved"));
						pst.setInt		(6, job_id);
						pst.setString	(7, sp.getStringParameter("customer_comment"));
						pst.setBoolean	(8, sp.getBooleanParameter("print_sums"));								
						pst.executeUpdate();
						
						// budget_id is overwritten with the new budget's sequence value so the
						// tables below reference it and the response reports it; if the sequence
						// hands out 42, the tables get budget_id 42 and the reply shows
						// <budget_id>42</budget_id>.
						sql = "select currval('db_d_budgets_id_seq'::text);";				
						pst2 = sp.connection.prepareStatement(sql);
						res2 = pst2.executeQuery();
						res2.next();
						budget_id = res2.getInt("currval");

						//PRIDAVAM STUDIOVE RADKY
						int numberTbl = sp.getIntParameter("intern_tables");
						// Same parameter layout as the update branch: intern_tables tables, each
						// with inTbl<i>rows rows whose names end in Studio<i>.
						for(int i = 1;i<=numberTbl;i++){
					///////////// STUDIOVE POLOZKY
							sql = "insert into db_d_budget_internals ( " + 
										" position," + 
										" budget_id," +
										" final," +
										" description," +
										" comment," +
										" changed_by ) values ( ? , ? , ? , ? , ? , ? );";
							pst = sp.connection.prepareStatement(sql);
							pst.setInt		(1, i);
							pst.setInt		(2, budget_id);
							pst.setBoolean	(3, sp.getBooleanParameter(("chckBoxInTbl"+i)));
							pst.setString	(4, sp.getStringParameter("intern_table_desc"+i));
							pst.setString	(5, sp.getStringParameter("intern_table_comment"+i));
							pst.setInt		(6, sp.user.getId());
							pst.executeUpdate();
							
							sql = "select currval('db_d_budget_internals_id_seq'::text);";				
							pst2 = sp.connection.prepareStatement(sql);
							res2 = pst2.executeQuery();
							res2.next();
							int internalsId = res2.getInt("currval");	
							
							int numberInRows = sp.getIntParameter(("inTbl"+i+"rows"));							
							for(int j0 = 1;j0<=numberInRows;j0++){
								
								sql = "insert into db_d_budget_internal_rows ( " + 
										" position," +
											" internals_id," +
											" action_type_id," +
											" description," +
											" amount_of_units," + //HODINY
											" cost_per_unit," + //MZDA
											" final_price," + // FINALNI CENA
											" comment," +
											" changed_by ) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? );";
								pst = sp.connection.prepareStatement(sql);
								pst.setInt		(1, j0);
								pst.setInt		(2, internalsId);
								pst.setInt		(3, sp.getIntParameter("sel"+j0+"Studio"+i));//vyber typu uloh (Modele,...)
								pst.setString	(4, sp.getStringParameter("description"+j0+"Studio"+i));
								pst.setInt		(5, sp.getIntParameter("amountUnits"+j0+"Studio"+i));
								pst.setFloat	(6, sp.getFloatParameter("unitPrice"+j0+"Studio"+i));
								pst.setFloat	(7, sp.getFloatParameter("sellingPrice"+j0+"Studio"+i));
								pst.setString	(8, sp.getStringParameter("comment"+j0+"Studio"+i));
								pst.setInt		(9, sp.user.getId());
								pst.executeUpdate();	
							}
						}
				
						//PRIDAVAM EXTERNI RADKY
						int numberTables = sp.getIntParameter("extern_tables");
						// External tables and their rows use the same numbered parameters as in
						// the update branch.
						for(int i = 1;i <= numberTables;i++){
						///////////// EXTERNI POLOZKY
					
							sql = "insert into db_d_budget_externals ( "+ 
										" position," +
										" budget_id," +
										" final," +
										" description," +
										" comment," +
										" changed_by, "+
										" standard_commision ) values ( ? , ? , ? , ? , ? , ? , ? );";
							pst = sp.connection.prepareStatement(sql);
							pst.setInt		(1, i);
							pst.setInt		(2, budget_id);
							pst.setBoolean  (3, sp.getBooleanParameter(("chckBoxTbl"+i)));
							pst.setString	(4, sp.getStringParameter("extern_table_desc"+i));
							pst.setString	(5, sp.getStringParameter("extern_table_comment"+i));
							pst.setInt		(6, sp.user.getId());
							pst.setFloat    (7, sp.getFloatParameter("standard_commision"+i));
							pst.executeUpdate();	
							
							sql = "select currval('db_d_budget_externals_id_seq'::text);";				
							pst2 = sp.connection.prepareStatement(sql);
							res2 = pst2.executeQuery();
							res2.next();
							int externalId = res2.getInt("currval");	
						
							int numberTblRows = sp.getIntParameter(("tbl"+i+"rows"));
							for(int j0 = 1;j0<=numberTblRows;j0++){
								sql = "insert into db_d_budget_external_rows ( "+ 
										" position," +
										" externals_id," +
										" description," +
										" ok," +
										" cost_per_unit," + //INTERNI CENA
										" number_of_units," + //KVANTITA
										" commision," + //PROVIZE
										" comment," +
										" changed_by ) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? );";
								pst = sp.connection.prepareStatement(sql);
								pst.setInt		(1, j0);
								pst.setInt		(2, externalId);
								pst.setString	(3, sp.getStringParameter("description"+j0+"Tbl"+i));
								pst.setBoolean	(4, sp.getBooleanParameter("chck"+j0+"Tbl"+i));
								pst.setFloat	(5, sp.getFloatParameter("piecePrice"+j0+"Tbl"+i));
								pst.setInt		(6, sp.getIntParameter("piecesAmount"+j0+"Tbl"+i));
								pst.setFloat	(7, sp.getFloatParameter("provize"+j0+"Tbl"+i));
								pst.setString	(8, sp.getStringParameter("comment"+j0+"Tbl"+i));
								pst.setInt		(9, sp.user.getId());
								pst.executeUpdate();	
							}
						}
						// Reports the id generated for the new budget.
						sp.out.println("<budget_id>"+
					    		budget_id+
					    	"</budget_id>"+
					    "<ok/>");					
					}			
								
				}
				// The closing tag is printed on every path that has a user, including when a
				// rights or ownership check failed.
				sp.out.println("</create_or_update_budget>");
			}
			// Reached only when no exception was thrown; on failure the handler below gets the
			// ServletProperties instead.
			sp.connection.close();
    	} catch (Exception exc) {
    		ExceptionHandler.process(sp, exc);
    	}
    	// The writer is closed after both the normal path and the exception path.
    	sp.out.close();
    }
    	
	/**
	 * Process the HTTP Get request
	 */
    protected void doGet
                (HttpServletRequest request, HttpServletResponse response) 
                throws ServletException, IOException {
        // GET and POST are handled identically.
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
