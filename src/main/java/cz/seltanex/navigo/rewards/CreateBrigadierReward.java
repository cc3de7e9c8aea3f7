/*
 * Records a reward for a worker against a job, chosen by its job number. The job string
 * "year/number" is turned into a job_id through db_h_job_numbers. The reward is saved only if the
 * PIN passes a divisibility check and the user has account rights on that job. The row is stored
 * as unpaid, ready to be marked paid later.
 */
package cz.seltanex.navigo.rewards;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateBrigadierReward extends HttpServlet {


    /**
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Destroys the servlet.
     */
    @Override
    public void destroy() {

    }

    /**
     * The response is always wrapped in create_reward, and ok is printed only after a successful
     * insert.
     */
    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<create_reward>");
                sp.printReceivedParameters();

                String stringParameter = sp.getStringParameter("job_string");

                int jobId = -1;

                // Both parts of the job string are parsed as integers. For "2014/17", year is 2014
                // and number is 17. Without a "/", jobId stays -1 and the rights check below
                // fails.
                if ((stringParameter.length() != 0)
                        && stringParameter.contains("/")) {
                    // split the job-number string into year and number
                    String yearString = stringParameter.substring(0,
                            stringParameter.indexOf("/"));
                    String numberString = stringParameter
                            .substring(stringParameter.indexOf("/") + 1);
                    // A non-numeric part throws NumberFormatException, which skips the rest of the
                    // request and goes to ExceptionHandler.
                    int year = Integer.parseInt(yearString);
                    int number = Integer.parseInt(numberString);

                    // query containing the needed job-id for next
                    // processing
                    String jobQuery = "select job_id from db_h_job_numbers where year = "
                            + year + " and number = " + number + "";

                    ResultSet resultSet = sp.connection.createStatement()
                            .executeQuery(jobQuery);

                    // When no job has this year and number, jobId stays -1.
                    if (resultSet.next()) {
                        jobId = resultSet.getInt("job_id");
                    }
                }

                String pinParameter = sp.getStringParameter("pin");

                // The digits on both sides of the "/" are joined and parsed as a double, and the
                // result must leave no remainder when divided by 11. "12/1" gives 121, which is 11
                // × 11, so it passes; "12/2" gives 122, which leaves 1, so it is rejected. A PIN
                // without "/" or with a remainder gets only the empty envelope, with neither ok
                // nor the rights comment.
                if (pinParameter.contains("/")) {
                    // the PIN without the slash must be divisible by 11
                    if ((Double.parseDouble(pinParameter.substring(0,
                            pinParameter.indexOf("/"))
                            + pinParameter.substring(pinParameter
                                    .indexOf("/") + 1)) % 11) == 0) {
                        if ((jobId != -1)
                                && sp.user.hasAccountRights(jobId)) {
                            // The insert runs between its own begin and commit inside the
                            // statement text. creation_date is set from the database's 'now'.
                            PreparedStatement statement = sp.connection
                                    .prepareStatement("begin; insert into db_d_brigadier_rewards (  pin, "
                                            + "name, surname, units, unit_price, comment, job_id, creation_date,"
                                            + " paid ) values ( ? ,  ? , ? , ? , ? , ? , ? , 'now' , ? );commit;");
                            // add write variables
                            statement.setString(1, pinParameter);
                            statement.setString(2,
                                    sp.getStringParameter("name"));
                            statement.setString(3,
                                    sp.getStringParameter("surname"));
                            statement.setFloat(4,
                                    sp.getFloatParameter("units"));
                            statement.setFloat(5,
                                    sp.getFloatParameter("unit_price"));
                            statement
                                    .setString(6, sp.getStringParameter("comment"));
                            statement.setInt(7, jobId);
                            // New rewards always start unpaid; PayBrigadierReward later sets paid.
                            statement.setBoolean(8, false);
                            // perform the update
                            statement.executeUpdate();
                            sp.out.println("<ok/>");
                        } else {
                            sp.out.println("<!-- not enough rights -->");
                        }
                    }
                }
                sp.out.println("</create_reward>");
            }
            sp.connection.close();
        } catch (Exception e) {
            ExceptionHandler.process(sp, e);
        }
        sp.out.close();
    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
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
    }
}
