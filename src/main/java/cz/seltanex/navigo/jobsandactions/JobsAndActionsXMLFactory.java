/*
 * Writes XML fragments that describe one job to the servlet's output stream. printMainJobData
 * first checks that the job exists, then lets printShortJobData print the summary. It then adds
 * categories, setup details, shared parts from CommonXMLParts, and the parent and child jobs the
 * user may see. Both methods read through sp.connection and print line by line to sp.out, so the
 * caller must supply an open connection, a user and a writer. The caller must also wrap the output
 * in an enclosing element, because the fragments have no single root.
 */
package cz.seltanex.navigo.jobsandactions;

import cz.seltanex.navigo.helpers.ServletProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class JobsAndActionsXMLFactory {

    /**
     * Escapes the five XML special characters so that column text can sit inside element content;
     * for example "R&D <x>" becomes "R&amp;D &lt;x&gt;". A null value yields the text null, which
     * matches what concatenation prints for the id and time columns that are not escaped.
     */
    private static String xmlText(String value) {
        if (value == null) {
            return "null";
        }
        // The capacity is only a starting size; each escaped entity makes the builder grow past
        // it.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Prints the job summary: number, name, firm, account person, finish state, account-rights
     * marker and outgoing invoice count. The query joins db_h_job_numbers, so a job without a
     * number row prints nothing at all, and only the first joined row is read.
     */
    public static void printShortJobData(ServletProperties sp, int id) throws Exception {
        String query = "select * from db_d_jobs j, db_h_job_numbers n where j.id = ? and n.job_id = j.id ";
        PreparedStatement stmt = sp.connection.prepareStatement(query);
        stmt.setInt(1, id);
        ResultSet result = stmt.executeQuery();
        if(result.next()) {
            // The id is printed without escaping, and the number joins year and number with a
            // slash; year 21 and number 7 give 21/7.
            String xml = "<id>" + result.getString("id") + "</id>" +
                    "<number>" + xmlText(result.getString("year")) + "/" + xmlText(result.getString("number")) + "</number>" +
                    "<name>" + xmlText(result.getString("name")) + "</name>" +
                    "<comment>" + xmlText(result.getString("comment")) + "</comment>" +
                    "<document_root>" + xmlText(result.getString("document_root")) + "</document_root>" +
                    "";
            sp.out.println(xml);

            // The firm and account lookups use foreign keys taken from the job row; when no row
            // matches, the whole firm or account element is left out.
            query = "select * from db_d_firms where id = ? ";
            stmt = sp.connection.prepareStatement(query);
            stmt.setInt(1, result.getInt("firm_id"));
            ResultSet result2 = stmt.executeQuery();
            if (result2.next()) {
                xml = "<firm><name>" + xmlText(result2.getString("name")) + "</name>" +
                        "<shortcut>" + xmlText(result2.getString("shortcut")) + "</shortcut>" +
                        "<vat_number>" + xmlText(result2.getString("vat_number")) + "</vat_number>" +
                        "<company_id>" + xmlText(result2.getString("company_id")) + "</company_id>" +
                        "<bank_account>" + xmlText(result2.getString("bank_account")) + "</bank_account>" +
                        "<iban>" + xmlText(result2.getString("iban")) + "</iban>" +
                        "<id>" + result2.getString("id") + "</id>" +
                        "</firm>" +
                        "";
                sp.out.println(xml);
            }

            query = "select * from db_d_persons where id = ? ";
            stmt = sp.connection.prepareStatement(query);
            stmt.setInt(1, result.getInt("account_id"));
            result2 = stmt.executeQuery();
            if (result2.next()) {
                xml = "<account><name>" + xmlText(result2.getString("name")) + "</name>" +
                        "<second_name>" + xmlText(result2.getString("second_name")) + "</second_name>" +
                        "<surname>" + xmlText(result2.getString("surname")) + "</surname>" +
                        "<id>" + result2.getString("id") + "</id>" +
                        "</account>" +
                        "";
                sp.out.println(xml);
            }

            // The finish elements appear only when the finished flag is true, and the employeeData
            // output is placed inside finished_by unchanged.
            if (result.getBoolean("finished")) {
                sp.out.println("<finished/>");
                sp.out.println("<finished_by>");
                sp.out.println(cz.seltanex.navigo.helpers.CommonXMLParts.employeeData(sp.connection, result.getInt("finished_by")));
                sp.out.println("</finished_by>");

                xml = "<finish_time>" + result.getString("finish_time") + "</finish_time>" +
                        "";
                sp.out.println(xml);
            }

            // The marker is printed when the user is the job's account person or when
            // hasAccountRights returns true for this job id.
            if (sp.user.getId() == result.getInt("account_id") ||
                    sp.user.hasAccountRights(id)) {
                xml = "<user_has_account_rights/>";
                sp.out.println(xml);
            }

            // The count is read through the column label count, so this relies on the driver
            // exposing the unaliased aggregate under that name.
            query = "select count(id) from db_d_outgoing_invoices where job_id = ? ";
            stmt = sp.connection.prepareStatement(query);
            stmt.setInt(1, id);
            ResultSet result1 = stmt.executeQuery();
            if(result1.next()) {
                xml = "<number_of_outgoing_invoices>" + result1.getInt("count") + "</number_of_outgoing_invoices>" +
                        "";
                sp.out.println(xml);
            }
        }
    }

    /**
     * Prints the full job detail. The existence check queries db_d_jobs alone, so a job with no
     * number row still gets everything below, while printShortJobData prints nothing for it.
     */
    public static void printMainJobData(ServletProperties sp, int id) throws Exception {
        String query = "select * from db_d_jobs j where j.id = ? ";
        PreparedStatement stmt = sp.connection.prepareStatement(query);
        stmt.setInt(1, id);
        ResultSet result = stmt.executeQuery();
        if(result.next()) {

            // Printed first, so the summary always comes before the detail elements.
            printShortJobData(sp, id);

            String xml = "";

            if (sp.user.hasRight("can see money in jobs")) {
                sp.out.println("<user_can_see_money/>");
            }

            // Reads categories through the link table, sorted by name; the relevant_categories
            // wrapper is printed even when no category matches.
            query = "select d.* from db_d_job_categories d, db_x_job_categories_jobs x where d.id = x.category_id and x.job_id = ? order by name asc";
            stmt = sp.connection.prepareStatement(query);
            stmt.setInt(1, id);
            ResultSet result1 = stmt.executeQuery();
            sp.out.println("<relevant_categories>");
            while(result1.next()) {
                xml = "<category>" +
                        "<id>" + result1.getString("id") + "</id>" +
                        "<name>" + xmlText(result1.getString("name")) + "</name>" +
                        "<comment>" + xmlText(result1.getString("comment")) + "</comment>" +
                        "</category>" +
                        "";
                sp.out.println(xml);
            }
            sp.out.println("</relevant_categories>");


            // The set_up_time value is printed without escaping, and the set_up_by element is
            // opened here and closed after the employee data.
            xml = "<set_up_time>" + result.getString("set_up_time") + "</set_up_time>" +
                    "<set_up_by>" +
                    "";
            sp.out.println(xml);
            sp.out.println(cz.seltanex.navigo.helpers.CommonXMLParts.employeeData(sp.connection, result.getInt("set_up_by")));
            sp.out.println("</set_up_by>");

            // Both shared fragments are inserted exactly as CommonXMLParts returns them.
            sp.out.println(cz.seltanex.navigo.helpers.CommonXMLParts.jobsAndActionsCommonData(sp));
            sp.out.println(cz.seltanex.navigo.helpers.CommonXMLParts.getGOEsXML(sp, -1));

            // A parent is printed only when parent_id is set, the parent has a number row, and the
            // user may see that job and its firm.
            if (result.getString("parent_id") != null) {
                query = "select j.id, j.name, n.number, n.year from db_d_jobs j, db_h_job_numbers n where n.job_id = j.id and j.id = ? ";
                stmt = sp.connection.prepareStatement(query);
                stmt.setInt(1, result.getInt("parent_id"));
                ResultSet result2 = stmt.executeQuery();
                if(result2.next() && sp.user.canSeeJobAndItsFirm(result2.getInt("id"))) {
                    xml = "<parent_job>" +
                            "<id>" + result2.getString("id") + "</id>" +
                            "<number>" + xmlText(result2.getString("year")) + "/" + xmlText(result2.getString("number")) + "</number>" +
                            "<name>" + xmlText(result2.getString("name")) + "</name>" +
                            "</parent_job>" +
                            "";
                    sp.out.println(xml);
                }
            }

            // Child ids come from db_h_job_families where this job is the parent. There is no
            // order by, so the order of the children is whatever the database returns.
            query = "select j.id, j.name, n.number, n.year " +
                    "from db_d_jobs j, db_h_job_numbers n " +
                    "where n.job_id = j.id and j.id in (select child from db_h_job_families where parent = ? ) ";
            stmt = sp.connection.prepareStatement(query);
            stmt.setInt(1, id);
            ResultSet result3 = stmt.executeQuery();
            while(result3.next()) {
                // Each child is checked on its own, and children the user may not see are left out
                // without any marker.
                if(sp.user.canSeeJobAndItsFirm(result3.getInt("id"))) {
                    xml = "<child_job>" +
                            "<id>" + result3.getString("id") + "</id>" +
                            "<number>" + xmlText(result3.getString("year")) + "/" + xmlText(result3.getString("number")) + "</number>" +
                            "<name>" + xmlText(result3.getString("name")) + "</name>" +
                            "</child_job>" +
                            "";
                    sp.out.println(xml);
                }
            }

        }
    }


}
