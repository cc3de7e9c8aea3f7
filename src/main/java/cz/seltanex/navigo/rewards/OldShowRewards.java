/*
 * Builds an XML report of jobs and their money figures for one account and answers both GET and
 * POST with it. Each request gets a ServletProperties from ServletInitializer.initialize, which
 * supplies the parameters, the current user, the JDBC connection and the output writer, and every
 * step reads from and writes through it. The `<show_rewards>` document holds, in order: the echoed
 * filter parameters, one `<job>` per matching visible job with unit costs, invoice income,
 * expenses, rewards, expected figures and derived percentages, then the distinct firms of those
 * jobs, a `<job_rewards>` total over all finished jobs of the account, the account's consumed
 * reward sums and percents, and several lookup lists. Nothing is emitted without a user, and the
 * writer is closed on every path.
 */
package cz.seltanex.navigo.rewards;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OldShowRewards extends HttpServlet {
    @Override
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
    }
    public void destroy() {
    }
    /**
     * Single handler behind doGet and doPost; it writes the whole response directly to sp.out
     * while it runs database queries one after another on the one connection from sp.
     */
    protected void processRequest(HttpServletRequest request,
				   HttpServletResponse response) throws ServletException, java.io.IOException {
	ServletProperties sp = null;
	try {
	    // Must run first: parameters, user, connection and output are all unavailable until this
	    // returns.
	    sp = ServletInitializer.initialize(request, response);
	    // Drops a search_string entry whose value is null, so later lookups treat it as absent
	    // rather than as present with a null value.
	    if (sp.parameters.get("search_string") == null) {
		sp.parameters.remove("search_string");
	    }
	    // Everything in this block, including the root element, is written only for a logged-in
	    // user; without one the connection is still closed below.
	    if (sp.user != null) {
		sp.out.println("<show_rewards>");
		sp.printSystemDataXML();
		// A user holding neither rewards right is forced to their own account, so a request for
		// account_id 7 from such a user still reports on the user's own id.
		int accountId = sp.getIdParameter("account_id");
		if (!sp.user.hasRight("can see rewards of accounts") &&
		    !sp.user.hasRight("can edit rewards of accounts")) {
		    accountId = sp.user.getId();
		}

		// SELECT DISTINCT ON (expression [, ...]) keeps only the first row
		// of each set of rows where the given expressions evaluate to equal.

		sp.out.println("<used_parameters>");
		// Echoes the filter inputs so the client can redisplay the form state; the selected
		// category groups are echoed later while they are read.
		sp.printUsedParameter("show_finished");
		sp.printUsedParameter("show_not_finished");
		sp.printUsedParameter("show_invoiced");
		sp.printUsedParameter("show_not_invoiced");
		sp.printUsedParameterDayMonthYear("from_day", "from_month", "from_year");
		sp.printUsedParameterDayMonthYear("to_day", "to_month", "to_year");
		sp.printUsedParameterDayMonthYear("f_from_day", "f_from_month", "f_from_year");
		sp.printUsedParameterDayMonthYear("f_to_day", "f_to_month", "f_to_year");
		sp.printUsedIdParameter("category_id");
		// Prints the effective id, which after the rights check may differ from the requested one.
		sp.out.println("<account_id>"+accountId +"</account_id>");
		String q = "";
		// The category form joins the link table x and lists columns explicitly; the other form
		// selects all columns. DISTINCT ON year*100000+number keeps one row per job number. For
		// example, year 12 and number 345 give 1200345, and the final descending order on the same
		// expression lists higher numbers first. Keys stay distinct only while number is below
		// 100000.
		if (sp.getIdParameter("category_id") > -1) {
		    q = "select distinct on (year*100000+number)" +
			" j.*, n.*, i.number_of_invoices from db_d_jobs j," +
			" db_h_job_numbers n, db_x_job_categories_jobs x " +
			", db_h_jobs_invoices i where j.id = n.job_id" +
			" and i.job_id = j.id ";
		} else {
		    q = "select distinct on (year*100000+number)" +
			" * from db_d_jobs j, db_h_job_numbers n " +
			", db_h_jobs_invoices i where j.id = n.job_id " +
			"and i.job_id = j.id ";
		}
		// A null date string means that bound was not given. Bounds are inclusive: from_/to_ limit
		// set_up_time, and f_from_/f_to_ limit finish_time.
		String dateString = sp.getDateString("from_day", "from_month", "from_year");
		String finishedDateString = sp.getDateString("f_from_day", "f_from_month", "f_from_year");
		if (dateString != null) {
		    q = q + " and j.set_up_time >= " + dateString + " ";
		}
		if (finishedDateString != null) {
		    q = q + " and j.finish_time >= "+finishedDateString+" ";
		}
		dateString = sp.getDateString("to_day", "to_month", "to_year");
		finishedDateString = sp.getDateString("f_to_day", "f_to_month", "f_to_year");
		if (dateString != null) {
		    q = q + " and j.set_up_time <= " + dateString + " ";
		}
		if (finishedDateString != null) {
		    q = q + " and j.finish_time <= "+finishedDateString+" ";
		}
		// The two flags form a filter: only "not finished" gives finished = false, only "finished"
		// gives finished = true, and both add no condition.
		if (!sp.getBooleanParameter("show_finished") && sp.getBooleanParameter("show_not_finished")) {
		    q = q + " and j.finished = false " + "";
		} else if (sp.getBooleanParameter("show_finished") && !sp.getBooleanParameter("show_not_finished")) {
		    q = q + " and j.finished = true " + "";
		}
		// With neither flag set, "and false" makes the query return no rows.
		if (!sp.getBooleanParameter("show_finished") && !sp.getBooleanParameter("show_not_finished")) {
		    q = q + " and false " + "";
		}
		// Same scheme for invoicing, based on the invoice count from db_h_jobs_invoices. Neither
		// flag set again yields no rows.
		if (!sp.getBooleanParameter("show_invoiced") && sp.getBooleanParameter("show_not_invoiced")) {
		    q = q + " and i.number_of_invoices = 0 " + "";
		} else if (sp.getBooleanParameter("show_invoiced") && !sp.getBooleanParameter("show_not_invoiced")) {
		    q = q + " and i.number_of_invoices > 0 " + "";
		}
		if (!sp.getBooleanParameter("show_invoiced") && !sp.getBooleanParameter("show_not_invoiced")) {
		    q = q + " and false " + "";
		}
		// Always restricts the listing to the effective account, whatever other filters apply.
		q = q + " and j.account_id = "+accountId +" " + "";
		String sq = "";
		ArrayList<String> searchPatterns = new ArrayList<String>();
		// Completes the x join from the category form of the query. It is guarded by the same
		// test, so x is referenced only when it was put in the FROM list.
		if (sp.getIdParameter("category_id") > -1) {
		    q = q + " and x.job_id = j.id" +
			" and x.category_id = "+sp.getIdParameter("category_id")+" " + "";
		}
		// Normalises free text into LIKE patterns that are bound later as statement parameters.
		String searchString = sp.getStringParameter("search_string");
		if (searchString.length() > 0) {
		    // Punctuation, quotes and backslashes become spaces. The trailing space ensures every
		    // word, including the last, is followed by a space for the indexOf calls in the loop
		    // below.
		    searchString = searchString.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]" ," ");
		    searchString = searchString + " ";
		    searchString = searchString.toLowerCase();
		    int i = 0;
		    String search = "";
		    // Collapses runs of spaces. The collected words are joined with single spaces, and the
		    // final space is then replaced by '+'. For example, "Roof, Repair" becomes "roof
		    // repair " and then "roof repair+".
		    for (i = 0;i < searchString.length();) {
			String word = searchString.substring(i,searchString.indexOf(" ",i));
			word = word.trim();
			if (word.length() > 0) {
			    search = search + word+" ";
			}
			i = searchString.indexOf(" ",i) + 1;
		    }
		    if (search.length() > 0) search = search.substring(0,search.length()-1) + "+";
		    // Echoes the normalised text, including its trailing '+'.
		    String o = "<search_string>"+escapeXml(search)+"</search_string>" + "";
		    sp.out.println(o);
		    ArrayList<String> strings = new ArrayList<String>();
		    // Splits on '+'. Since the only '+' is the final one, the whole normalised phrase
		    // becomes one pattern; "roof repair+" yields "%roof repair%".
		    for (i = 0;i < search.length();) {
			String word = search.substring(i,search.indexOf("+",i));
			word = word.trim();
			if (word.length() > 0) {
			    strings.add(word);
			}
			i = search.indexOf("+",i)+1;
		    }
		    // Restricts jobs to those with a fulltext row matching every collected pattern. Each
		    // pattern adds one '?'; no earlier part of q contains a '?', so they are numbered from
		    // 1 in list order.
		    sq = "and id in (select job_id from db_h_jobs_dumb_fulltext where true " + "";
		    Iterator it = strings.iterator();
		    while (it.hasNext()) {
			String pattern = (String)it.next();
			sq = sq + " and text like ? " + "";
			searchPatterns.add("%"+pattern+"%");
		    }
		    sq = sq + " ) ";
		}
		q = q + sq;
		// sq is reused here to collect category-group conditions; it is appended only if at least
		// one group was selected.
		sq = " ";
		PreparedStatement st0 = sp.connection.prepareStatement("select id from db_c_job_category_groups");
		ResultSet rs0 = st0.executeQuery();
		int count = 0;
		while (rs0.next()) {
		    // For each existing group, a category_group_<id> parameter selects one category. Each
		    // selection adds its own "id in" condition, so a job must belong to every chosen
		    // category.
		    if (sp.getIdParameter("category_group_"+rs0.getInt("id")) > -1) {
			sp.out.println("<selected_category>"+sp.getIdParameter("category_group_"+rs0.getInt("id"))+"</selected_category>");
			sq = sq + "and id in (select job_id from db_x_job_categories_jobs where category_id = "+sp.getIdParameter("category_group_"+rs0.getInt("id"))+" ) " + "";
			sp.printUsedParameter("category_group_"+rs0.getInt("id"));
			++count;
		    }
		}
		if (count > 0) {
		    q = q + sq;
		}
		// When subjobs are merged, only top-level jobs are listed, and every per-job sum below
		// also covers the job's children from db_h_job_families.
		if (sp.getBooleanParameter("merge_subjobs")) {
		    q = q + " and j.parent_id is null " + "";
		}
		q = q + " order by year*100000+number desc" + "";

		sp.out.println("</used_parameters>");

		// Flags telling the client which rights the user lacks.
		if (!sp.user.hasRight("can edit rewards of accounts")) {
		    sp.out.println("<view_only/>");
		}
		if (!sp.user.hasRight("can see rewards of accounts")) {
		    sp.out.println("<own_data_only/>");
		}
		PreparedStatement s1 = sp.connection.prepareStatement(q);
		// Binds the search patterns in the order their placeholders were added; with no search
		// text the list is empty and nothing is bound.
		for (int pi = 0; pi < searchPatterns.size(); ++pi) {
		    s1.setString(pi + 1, searchPatterns.get(pi));
		}
		ResultSet rs1 = s1.executeQuery();
		// Collects the firm ids of listed jobs so each firm's data is printed once after all jobs.
		HashSet<Integer> firms = new HashSet<Integer>();

		// The rights test is evaluated after each next(). A user with only the edit right who asks
		// for another account therefore gets no job rows, even though the query ran.
		while (rs1.next() && (sp.user.hasRight("can see rewards of accounts") ||
				      sp.user.getId() == accountId)) {
		    // Jobs failing this check are skipped entirely, and their firm is not collected.
		    if (sp.user.canSeeJobAndItsFirm(rs1.getInt("id"))) {
			// The number element joins year and number with a slash, e.g. "12/345".
			String o = "<job>" + "<id>"+rs1.getString("id")+"</id>" +
			    "<set_up_time>"+rs1.getString("set_up_time")+"</set_up_time>" +
			    "<finish_time>"+rs1.getString("finish_time")+"</finish_time>" +
			    "<firm_id>"+rs1.getString("firm_id")+"</firm_id>" +
			    "<number>"+rs1.getString("year")+"/"+rs1.getString("number")+"</number>" +
			    "<name>"+escapeXml(rs1.getString("name"))+"</name>" +
			    "<account_id>"+rs1.getString("account_id")+"</account_id>" +"" ;
			sp.out.println(o);
			// The job id is bound as the only parameter. With merge_subjobs, the children
			// condition is joined by OR so actions of child jobs are summed too.
			q = "select sum(a.amount_of_units) as amounts," +
			    " sum(a.amount_of_units * a.cost_per_unit) as costs," +
			    " sum(a.amount_of_units * a.overhead_cost_per_unit) as overhead_costs" +
			    " from db_d_actions a" +
			    " where a.job_id = ? ";
			if (sp.getBooleanParameter("merge_subjobs")) {
			    q = q + " or a.job_id in (select child from db_h_job_families where parent = "+rs1.getString("id")+") " + "";
			}
			PreparedStatement s2 = sp.connection.prepareStatement(q);
			s2.setInt(1,rs1.getInt("id"));
			ResultSet rs2 = s2.executeQuery();
			float overheadCosts = 0;
			// SUM over no rows returns a single row with NULL, so a null amounts column leads to
			// the zero branch.
			if (rs2.next() && rs2.getString("amounts") != null) {
			    o = "<amount_of_units>"+escapeXml(rs2.getString("amounts"))+"</amount_of_units>" +
				"<total_cost_of_units>"+escapeXml(rs2.getString("costs"))+"</total_cost_of_units>" +
				"<overhead_cost_of_units>"+escapeXml(rs2.getString("overhead_costs"))+"</overhead_cost_of_units>" +"" ;
			    overheadCosts = rs2.getFloat("overhead_costs");
			    sp.out.println(o);
			} else {
			    o = "<amount_of_units>0.0</amount_of_units>"+
				"<total_cost_of_units>0.0</total_cost_of_units>"+
				"<overhead_cost_of_units>0.0</overhead_cost_of_units>";
			    sp.out.println(o);
			}

			// Income and expense stay 0 unless the invoices module is installed. Expenses are read
			// only inside that branch.
			float invoicesIncome = 0;
			float invoicesExpense = 0;
			if (sp.isInstalled("invoices")) {
			    // For each paid or accepted outgoing invoice, takes the sum of its entry prices
			    // minus deposit_amount and paid_deposit where they are set. The CASE avoids
			    // subtracting NULL, which would turn that invoice's value into NULL and leave it
			    // out of the outer sum. For example, entries totalling 1000 with deposit_amount
			    // 200 and no paid_deposit count as 800.
			    q = "select sum ( " +
				" case when i.deposit_amount is null and i.paid_deposit is null then" +
				" (select sum(e.price) from db_d_outgoing_invoice_entries e, db_d_outgoing_invoices ii where e.invoice_id = ii.id and i.id=ii.id)" +
				" when i.deposit_amount is null then"+
				" (select sum(e.price) from db_d_outgoing_invoice_entries e, db_d_outgoing_invoices ii where e.invoice_id = ii.id and i.id=ii.id) - i.paid_deposit " +
				" when i.paid_deposit is null then"+
				" (select sum(e.price) from db_d_outgoing_invoice_entries e, db_d_outgoing_invoices ii where e.invoice_id = ii.id and i.id=ii.id)-i.deposit_amount " +
				" else " +
				" (select sum(e.price) from db_d_outgoing_invoice_entries e, db_d_outgoing_invoices ii where e.invoice_id = ii.id and i.id=ii.id)-i.deposit_amount-i.paid_deposit end " +
				" ) as sum" +
				"  from db_d_outgoing_invoices i" +
				" where (i.paid = true or i.accepted = true) and ( i.job_id = ? ";

			    if (sp.getBooleanParameter("merge_subjobs")) {
				q = q + " or i.job_id in (select child from db_h_job_families where parent = "+rs1.getString("id")+") " + "";
			    }
			    // The closing parenthesis keeps the optional OR inside the job condition, so the
			    // paid-or-accepted filter also applies to child jobs.
			    q = q + " ) " + "";

			    PreparedStatement s01 = sp.connection.prepareStatement(q);
			    s01.setInt(1,rs1.getInt("id"));
			    ResultSet rs01 = s01.executeQuery();
			    if (rs01.next() && rs01.getString("sum") != null) {
				sp.out.println("<outgoing_invoices>"+escapeXml(rs01.getString("sum"))+"</outgoing_invoices>");
				invoicesIncome = rs01.getFloat("sum");
			    } else {
				sp.out.println("<outgoing_invoices>0.0</outgoing_invoices>");
			    }
			    // Cash book amounts start the expense total and incoming invoice entries are added
			    // below. getFloat returns 0 for SQL NULL, so jobs without rows add nothing.
			    if (sp.isInstalled("cash_book")) {
				q = "select sum(amount) from db_d_authorised_cash_book_amounts where job_id = ? ";
				if (sp.getBooleanParameter("merge_subjobs")) {
				    q = q + " or job_id in (select child from db_h_job_families where parent = "+rs1.getString("id")+") " + "";
				}
				PreparedStatement s03 = sp.connection.prepareStatement(q);
				s03.setInt(1,rs1.getInt("id"));
				ResultSet rs03 = s03.executeQuery();
				if (rs03.next()) {
				    invoicesExpense = rs03.getFloat("sum");
				}
			    }
			    q = "select sum(price) from db_d_incomming_invoice_entries where authorised = true and ( job_id = ? ";
			    if (sp.getBooleanParameter("merge_subjobs")) {
				q = q + " or job_id in (select child from db_h_job_families where parent = "+rs1.getString("id")+") " + "";
			    }
			    q = q + " ) ";
			    PreparedStatement s02 = sp.connection.prepareStatement(q);
			    s02.setInt(1,rs1.getInt("id"));
			    ResultSet rs02 = s02.executeQuery();
			    if (rs02.next()) {
				// Prints 0.0 when no authorised entries exist, because the single SUM row holds
				// NULL and getFloat maps it to 0.
				sp.out.println("<incomming_invoices>"+rs02.getFloat("sum")+"</incomming_invoices>");
				invoicesExpense = invoicesExpense + rs02.getFloat("sum");
			    } else {
				sp.out.println("<incomming_invoices>0.0</incomming_invoices>");
			    }
			    // Expenses are the cash book sum plus authorised incoming invoice entries.
			    sp.out.println("<expenses>"+invoicesExpense+"</expenses>");
			}

			// Employee per-job values and brigadier rewards (units times unit price) are summed
			// into one rewards total.
			q = "select sum(value) as rewards from db_d_employees_per_job_data where job_id = ? ";
			if (sp.getBooleanParameter("merge_subjobs")) {
			    q = q + " or job_id in (select child from db_h_job_families where parent = "+rs1.getString("id")+") " + "";
			}
			PreparedStatement s3 = sp.connection.prepareStatement(q);
			s3.setInt(1,rs1.getInt("id"));
			ResultSet rs3 = s3.executeQuery();

			q = "select sum(units*unit_price) as rewards from db_d_brigadier_rewards where job_id = ? ";
			if (sp.getBooleanParameter("merge_subjobs")) {
			    q = q + " or job_id in (select child from db_h_job_families where parent = "+rs1.getString("id")+") " + "";
			}
			PreparedStatement sr3 = sp.connection.prepareStatement(q);
			sr3.setInt(1,rs1.getInt("id"));
			ResultSet rsr3 = sr3.executeQuery();

			float employeesDataTotal = 0;

			if (rs3.next() && rs3.getString("rewards") != null) {
			    employeesDataTotal = rs3.getInt("rewards");
			}
			if (rsr3.next() && rsr3.getString("rewards") != null) {
			    employeesDataTotal = employeesDataTotal +  rsr3.getFloat("rewards");
			}
			sp.out.println("<employees_data_total>"+employeesDataTotal+"</employees_data_total>");
			float totalProfit = 0;
			if (sp.isInstalled("invoices")) {
			    // Profit is income minus expenses minus rewards; for example, 800 − 300 − 200 =
			    // 300.
			    totalProfit = invoicesIncome - invoicesExpense - employeesDataTotal;
			    o = "<total_profit>"+totalProfit+"</total_profit>" + "";
			    sp.out.println(o);
			}

			q = "select sum(amount) from db_d_expected_incomes where job_id = ? ";
			if (sp.getBooleanParameter("merge_subjobs")) {
			    q = q + " or job_id in (select child from db_h_job_families where parent = "+rs1.getString("id")+") " + "";
			}
			PreparedStatement s4 = sp.connection.prepareStatement(q);
			s4.setInt(1,rs1.getInt("id"));
			ResultSet rs4 = s4.executeQuery();
			float expectedProfit = 0;
			float incomes = 0;
			float expenses = 0;
			// The aggregate returns exactly one row; a null sum prints 0.0 and leaves incomes at
			// 0.
			while (rs4.next()) {
			    if (rs4.getString("sum") != null) {
				sp.out.println("<expected_incomes>"+escapeXml(rs4.getString("sum"))+"</expected_incomes>");
				incomes = rs4.getFloat("sum");
			    } else {
				sp.out.println("<expected_incomes>0.0</expected_incomes>");
			    }
			}
			q = "select sum(amount) from db_d_expected_expencies where job_id = ? ";
			if (sp.getBooleanParameter("merge_subjobs")) {
			    q = q + " or job_id in (select child from db_h_job_families where parent = "+rs1.getString("id")+") " + "";
			}
			PreparedStatement s402 = sp.connection.prepareStatement(q);
			s402.setInt(1,rs1.getInt("id"));
			ResultSet rs402 = s402.executeQuery();
			while (rs402.next()) {
			    if (rs402.getString("sum") != null) {
				sp.out.println("<expected_expenses>"+escapeXml(rs402.getString("sum"))+"</expected_expenses>");
				expenses = rs402.getFloat("sum");
			    } else {
				sp.out.println("<expected_expenses>0.0</expected_expenses>");
			    }
			}
			// Expected profit is expected incomes minus expected expenses; for example, 900 − 300
			// = 600.
			expectedProfit = incomes - expenses;
			sp.out.println("<expected_profit>"+expectedProfit+"</expected_profit>");
			if (sp.isInstalled("invoices")) {
			    if (invoicesIncome != 0) {
				// Profit as a percentage of invoice income: 300 / (800 / 100) = 37.5. A zero
				// income prints 0.0 instead of dividing.
				sp.out.println("<total_profit_percents>"+ (totalProfit / (invoicesIncome / 100)) +"</total_profit_percents>");
			    } else {
				sp.out.println("<total_profit_percents>0.0</total_profit_percents>");
			    }
			    if (totalProfit != 0) {
				// Expected profit minus rewards minus actual profit, as a percentage of actual
				// profit: (600 − 200 − 300) / 3 ≈ 33.3. A zero profit prints 0.0.
				sp.out.println("<expected_profit_difference>"+(expectedProfit - employeesDataTotal - totalProfit) / (totalProfit / 100) +"</expected_profit_difference>");
			    } else {
				sp.out.println("<expected_profit_difference>0.0</expected_profit_difference>");
			    }
			}
			// Added only for jobs that passed the visibility check, so only their firms are
			// printed.
			firms.add(new Integer(rs1.getInt("firm_id")));
			sp.out.println("</job>");
		    }
		}
		// One `<firm>` per distinct firm id; HashSet iteration gives no particular order.
		Iterator it = firms.iterator();
		while (it.hasNext()) {
		    int id = ((Integer)it.next()).intValue();
		    sp.out.println("<firm>" + CommonXMLParts.shortFirmData(sp.connection,id) + "</firm>");
		}

		String qc = "";
		// Totals over all finished jobs of the effective account. The date, flag, category, search
		// and subjob filters above do not apply here, and each job's sums cover only that job.
		qc = "select distinct on (year*100000+number)" +
		    " * from db_d_jobs j, db_h_job_numbers n " +
		    ", db_h_jobs_invoices i where j.id = n.job_id " +
		    "and i.job_id = j.id ";
		qc = qc + " and j.account_id = "+accountId +" " + "";
		qc = qc + " and j.finished = true " + "";
		qc = qc + " order by year*100000+number desc" + "";

		ResultSet rsc1 = sp.connection.prepareStatement(qc).executeQuery();
		float totalCostOfUnits = 0;
		float totalOverheadCostOfUnits = 0;
		float totalProfit = 0;

		sp.out.println("<job_rewards>");

		// Same rights condition as the listing loop: it is checked after each next() and ends the
		// totals loop when it fails.
		while (rsc1.next() && (sp.user.hasRight("can see rewards of accounts") ||
				       sp.user.getId() == accountId)) {
		    if (sp.user.canSeeJobAndItsFirm(rsc1.getInt("id"))) {
		    }
		    // COST OF UNITS
		    qc = "select sum(a.amount_of_units) as amounts," +
			" sum(a.amount_of_units * a.cost_per_unit) as costs," +
			" sum(a.amount_of_units * a.overhead_cost_per_unit) as overhead_costs" +
			" from db_d_actions a" +
			" where a.job_id = ? ";
		    PreparedStatement sc2 = sp.connection.prepareStatement(qc);
		    sc2.setInt(1,rsc1.getInt("id"));
		    ResultSet rsc2 = sc2.executeQuery();

		    // Accumulates unit costs and overhead costs across jobs. A job without actions returns
		    // NULL amounts and adds nothing.
		    if (rsc2.next() && rsc2.getString("amounts") != null) {
			totalCostOfUnits = totalCostOfUnits + rsc2.getFloat("costs");
			totalOverheadCostOfUnits = totalOverheadCostOfUnits + rsc2.getFloat("overhead_costs");
		    }

		    float invoicesIncome = 0;
		    float invoicesExpense = 0;

		    if (sp.isInstalled("invoices")) {
			// Same per-invoice income formula as in the listing, but limited to this job alone.
			qc = "select sum ( " +
			    " case when i.deposit_amount is null and i.paid_deposit is null then" +
			    " (select sum(e.price) from db_d_outgoing_invoice_entries e, db_d_outgoing_invoices ii where e.invoice_id = ii.id and i.id=ii.id)" +
			    " when i.deposit_amount is null then"+
			    " (select sum(e.price) from db_d_outgoing_invoice_entries e, db_d_outgoing_invoices ii where e.invoice_id = ii.id and i.id=ii.id) - i.paid_deposit " +
			    " when i.paid_deposit is null then"+
			    " (select sum(e.price) from db_d_outgoing_invoice_entries e, db_d_outgoing_invoices ii where e.invoice_id = ii.id and i.id=ii.id)-i.deposit_amount " +
			    " else " +
			    " (select sum(e.price) from db_d_outgoing_invoice_entries e, db_d_outgoing_invoices ii where e.invoice_id = ii.id and i.id=ii.id)-i.deposit_amount-i.paid_deposit end " +
			    " ) as sum" +
			    "  from db_d_outgoing_invoices i" +
			    " where (i.paid = true or i.accepted = true) and ( i.job_id = ? )";
			PreparedStatement sc01 = sp.connection.prepareStatement(qc);
			sc01.setInt(1,rsc1.getInt("id"));
			ResultSet rsc01 = sc01.executeQuery();
			if (rsc01.next() && rsc01.getString("sum") != null) {
			    invoicesIncome = rsc01.getFloat("sum");
			}

			if (sp.isInstalled("cash_book")) {
			    qc = "select sum(amount) from db_d_authorised_cash_book_amounts where job_id = ? ";
			    PreparedStatement sc03 = sp.connection.prepareStatement(qc);
			    sc03.setInt(1,rsc1.getInt("id"));
			    ResultSet rsc03 = sc03.executeQuery();
			    if (rsc03.next()) {
				invoicesExpense = rsc03.getFloat("sum");
			    }
			}

			qc = "select sum(price) from db_d_incomming_invoice_entries where authorised = true and job_id = ? ";
			PreparedStatement sc02 = sp.connection.prepareStatement(qc);
			sc02.setInt(1,rsc1.getInt("id"));
			ResultSet rsc02 = sc02.executeQuery();
			if (rsc02.next()) {
			    invoicesExpense = invoicesExpense + rsc02.getFloat("sum");
			}
		    }

		    qc = "select sum(value) as rewards from db_d_employees_per_job_data where job_id = ? ";
		    PreparedStatement sc3 = sp.connection.prepareStatement(qc);
		    sc3.setInt(1,rsc1.getInt("id"));
		    ResultSet rsc3 = sc3.executeQuery();

		    qc = "select sum(units*unit_price) as rewards from db_d_brigadier_rewards where job_id = ? ";
		    PreparedStatement src3 = sp.connection.prepareStatement(qc);
		    src3.setInt(1,rsc1.getInt("id"));
		    ResultSet rsrc3 = src3.executeQuery();

		    float employeesDataTotal = 0;
		    if (rsc3.next() && rsc3.getString("rewards") != null) {
			employeesDataTotal = rsc3.getInt("rewards");
		    }
		    if (rsrc3.next() && rsrc3.getString("rewards") != null) {
			employeesDataTotal = employeesDataTotal +  rsrc3.getFloat("rewards");
		    }
		    if (sp.isInstalled("invoices")) {
			// Adds each job's income minus expenses minus rewards to the running profit; without
			// the invoices module the total stays 0.
			totalProfit = totalProfit + invoicesIncome - invoicesExpense - employeesDataTotal;
		    }
		}
		// These totals are printed even when no rows were read, in which case they are all 0.
		sp.out.println("<total_profit>"+totalProfit+"</total_profit>");
		sp.out.println("<total_cost_of_units>"+totalCostOfUnits+"</total_cost_of_units> ");
		sp.out.println("<total_overhead_cost_of_units>"+totalOverheadCostOfUnits+"</total_overhead_cost_of_units> ");
		sp.out.println("</job_rewards>");

		// Sums the account's consumed reward records. A null total_profit_consumed means no
		// records, so zeros are printed.
		String qr = "select sum(total_profit_consumed) as total_profit_consumed, " +
		    "sum(total_profit_without_actions_consumed) as total_profit_without_actions_consumed, " +
		    "sum(amount_of_money) as amount_of_money from db_d_account_rewards " +
		    "where account_id = ? ";
		PreparedStatement sr1 = sp.connection.prepareStatement(qr);
		sr1.setInt(1,accountId);
		ResultSet rr1 = sr1.executeQuery();

		if (rr1.next() && rr1.getString("total_profit_consumed") != null) {
		    String o = "<total_profit_consumed>"+escapeXml(rr1.getString("total_profit_consumed"))+"</total_profit_consumed>" +
			"<total_profit_without_actions_consumed>"+escapeXml(rr1.getString("total_profit_without_actions_consumed"))+
			"</total_profit_without_actions_consumed>" +
			"<amount_sum>"+escapeXml(rr1.getString("amount_of_money"))+"</amount_sum>" + "";
		    sp.out.println(o);
		} else {
		    String o = "<total_profit_consumed>0</total_profit_consumed>"+
			"<total_profit_without_actions_consumed>0</total_profit_without_actions_consumed>" +
			"<amount_sum>0</amount_sum>";
		    sp.out.println(o);
		}

		// Only the first percent row of the account is read; without one, both percents print as
		// 0.
		q = "select * from db_d_account_reward_percents where account_id = ? ";
		PreparedStatement sr2 = sp.connection.prepareStatement(q);
		sr2.setInt(1,accountId);
		ResultSet rr2 = sr2.executeQuery();
		if (rr2.next() && rr2.getString("total_profit_percent") != null) {
		    String o = "<total_profit_percent>"+escapeXml(rr2.getString("total_profit_percent"))+"</total_profit_percent>" +
			"<total_profit_without_actions_percent>"+escapeXml(rr2.getString("total_profit_without_actions_percent"))+
			"</total_profit_without_actions_percent>" + "";
		    sp.out.println(o);
		} else {
		    String o = "<total_profit_percent>0</total_profit_percent>"+
			"<total_profit_without_actions_percent>0</total_profit_without_actions_percent>";
		    sp.out.println(o);
		}

		// out buffers the employee, category group and job type lists and is printed near the end.
		// In the response, `<possible_accounts>`, which is written directly, therefore comes
		// before these lists.
		String out = "";
		String o = "";
		q = "select * from db_d_employees e, db_d_persons p where p.id = e.person_id order by p.surname asc";
		PreparedStatement s11 = sp.connection.prepareStatement(q);
		ResultSet rs11 = s11.executeQuery();
		out = out + "<can_change_actions_of_employees>";
		// The current user always opens the list, followed by the employees whose actions the user
		// may change, ordered by surname.
		o = "<employee><id>"+sp.user.getId()+"</id>" +
		    "<name>"+sp.user.getName()+"</name>" +
		    "<second_name>"+sp.user.getSecondName()+"</second_name>" +
		    "<surname>"+sp.user.getSurname()+"</surname>" +
		    "</employee>" + "";
		out = out + o;
		while (rs11.next()) {
		    if (sp.user.canChangePersonsActions(rs11.getInt("id"))) {
			o = "<employee><id>"+rs11.getString("id")+"</id>" +
			    "<name>"+escapeXml(rs11.getString("name"))+"</name>" +
			    "<second_name>"+escapeXml(rs11.getString("second_name"))+"</second_name>" +
			    "<surname>"+escapeXml(rs11.getString("surname"))+"</surname>" +
			    "</employee>" + "";
			out = out + o;
		    }
		}
		out = out + "</can_change_actions_of_employees>";


		// Each group, ordered by name, contains its own categories, also ordered by name, fetched
		// with one query per group.
		q = "select * from db_c_job_category_groups order by name asc";
		out = out + "<category_groups>";
		ResultSet rs12 = sp.connection.prepareStatement(q).executeQuery();
		while (rs12.next()) {
		    out = out + "<category_group>"+
			"<id>"+rs12.getString("id")+"</id>"+
			"<name>"+escapeXml(rs12.getString("name"))+"</name>" + "";
		    q = "select * from db_d_job_categories where group_id = ? order by name asc";
		    PreparedStatement s15 = sp.connection.prepareStatement(q);
		    s15.setInt(1,rs12.getInt("id"));
		    ResultSet rs15 = s15.executeQuery();
		    while (rs15.next()) {
			o = "<category>" +
			    "<id>"+rs15.getString("id")+"</id>" +
			    "<name>"+escapeXml(rs15.getString("name"))+"</name>" +
			    "<comment>"+escapeXml(rs15.getString("comment"))+"</comment>" +
			    "</category>"+ "";
			out = out + o;
		    }
		    out = out + "</category_group>";
		}
		out = out + "</category_groups>";

		sp.out.println("<possible_accounts>");
		// Lists employees who are the account of at least one job, as candidates for account_id.
		q = "select p.* from db_d_persons p, db_d_employees e where e.person_id = p.id and p.id in (select account_id from db_d_jobs) order by surname asc";
		ResultSet rs01 = sp.connection.createStatement().executeQuery(q);
		ResultSetHandler rsh = new ResultSetHandler(sp,rs01);
		while (rs01.next()) {
		    sp.out.println("<employee>");
		    rsh.printNode("id");
		    rsh.printNode("name");
		    rsh.printNode("surname");
		    rsh.printNode("second_name");
		    sp.out.println("</employee>");
		}

		sp.out.println("</possible_accounts>");

		// Only active job types are listed, ordered by name.
		q = "select * from db_c_job_types where active = true order by name asc";
		PreparedStatement s16 = sp.connection.prepareStatement(q);
		ResultSet rs16 = s16.executeQuery();
		out = out + "<job_types>";
		while (rs16.next()) {
		    out = out + "<job_type>" +
			"<id>"+rs16.getString("id")+"</id>" +
			"<name>"+escapeXml(rs16.getString("name"))+"</name>" +
			"<comment>"+escapeXml(rs16.getString("comment"))+"</comment>" +
			"</job_type>"+ "";
		}
		out = out + "</job_types>";
		// Prints the buffered lists after `<possible_accounts>` and just before the root element
		// closes.
		sp.out.println(out);

		sp.out.println("</show_rewards>");
	    }
	    // Reached only when no exception occurred. Any failure in initialisation, SQL or output
	    // goes to ExceptionHandler.process along with the current sp.
	    sp.connection.close();
	} catch (Exception ex) {
	    ExceptionHandler.process(sp,ex);
	}
	// Closed after both the normal and the exception path, which ends the response body.
	sp.out.close();
    }
    /**
     * GET and POST are handled identically, so parameters may arrive in either form.
     */
    protected void doGet(HttpServletRequest request,
			  HttpServletResponse response) throws ServletException, java.io.IOException {
	processRequest(request, response);
    }
    protected void doPost(HttpServletRequest request,
			   HttpServletResponse response) throws ServletException, java.io.IOException {
	processRequest(request, response);
    }
    public String getServletInfo() {
	return "Short description";
    }
}
