/*
 * Checks that finishing a job sends an announcement email. Setup starts a GreenMail SMTP server on
 * a free local port, points the mail settings and sender address at it, and stores two
 * finished_job_announce addresses plus one address of another type. The test saves one job three
 * times and expects mail only after the save that marks it finished.
 */
package cz.seltanex.navigo.mail;

import static cz.seltanex.navigo.Navigo.*;
import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import cz.seltanex.navigo.Navigo;
import java.net.ServerSocket;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FinishedJobMailTest {

    static final String P = "pw";
    static GreenMail smtp;
    static int account;
    static String firm, type;

    @BeforeClass
    public static void data() throws Exception {
        start();
        int port;
        // Port 0 lets the system pick a free port; the socket closes before GreenMail binds that
        // port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The port is passed as a system property, while the host and sender address come from the
        // system properties table.
        System.setProperty("mail.smtp.port", "" + port);
        sql("update db_h_system_properties set smtp_host = '127.0.0.1', self_mail_address = 'navigo@example.cz'");
        // Only the finished_job_announce rows should get mail; the other_announce row shows that
        // addresses are filtered by type.
        sql("insert into db_h_email_addresses (type, address) values ('finished_job_announce', 'boss@example.cz'), "
                + "('finished_job_announce', 'office@example.cz'), ('other_announce', 'nobody@example.cz')");
        account = employee("mailaccount", P, "can create jobs", "can be account");
        firm = value("insert into db_d_firms (name, shortcut) values ('Mail client', 'MC') returning id");
        type = value("insert into db_c_job_types (name) values ('Mailed') returning id");
    }

    @AfterClass
    public static void stop() {
        smtp.stop();
    }

    /**
     * Saves a job as mailaccount with a fixed firm, account, type and year 2048 plus the given
     * pairs, asserts <ok/> and returns job_id.
     */
    static String save(String... params) throws Exception {
        String[] base = {"firm_id", firm, "account_id", "" + account, "type_id", type, "year", "2048"};
        Response r = Navigo.call("/jobsandactions/CreateOrUpdateJob.xml", "mailaccount", P, with(base, params));
        assertTrue(r.body, r.body.contains("<ok/>"));
        return tag(r.body, "job_id");
    }

    @Test
    public void finishingAJobSendsTheAnnouncementToEachStoredAddress() throws Exception {
        String job = save("name", "Bakery", "comment", "ovens installed");
        save("job_id", job, "name", "Bakery", "comment", "ovens installed and tested");
        // Creating and editing a job that is not finished sends nothing.
        assertEquals(0, smtp.getReceivedMessages().length);

        save("job_id", job, "name", "Bakery", "comment", "ovens installed and tested", "finished", "on");
        // Waits up to 5000 ms for two messages, one per announce address.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage[] messages = smtp.getReceivedMessages();
        assertEquals(2, messages.length);
        for (MimeMessage m : messages) {
            assertEquals("Job finished", m.getSubject());
            assertEquals("navigo@example.cz", m.getFrom()[0].toString());
            String body = GreenMailUtil.getBody(m);
            // The body names the job 2048/1, the first job of that year, and carries the latest
            // comment.
            assertTrue(body, body.startsWith("Job 2048/1 Bakery was finished at ") && body.contains("Comment: ovens installed and tested"));
            String to = java.util.Arrays.toString(m.getRecipients(Message.RecipientType.TO));
            // Each To list holds both announce addresses and never the other-type address.
            assertTrue(to, to.contains("boss@example.cz") && to.contains("office@example.cz") && !to.contains("nobody"));
        }
    }
}
