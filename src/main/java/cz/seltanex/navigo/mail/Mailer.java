package cz.seltanex.navigo.mail;

import com.sun.mail.smtp.SMTPTransport;

import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletProperties;
import cz.seltanex.navigo.helpers.StylesheetFactory;
import cz.seltanex.navigo.helpers.XMLProcessor;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Mailer {
    
    private boolean authorised;

    private String smtpHost,
                   userName,
                   password,
                   selfAddress; // jako from

    private ServletProperties sp;

    /**
     * @param smtpHost smtp server u kterého se autorizovat
     * @param userName uživatelské jméno na smtp serveru
     * @param password heslo k smtp serveru
     * @param selfAddress povinně nastavovaná adresa, místo odpovědi (FROM)
     * @param sp objekt, pro nastavení intitializéru XMLProcessoru
     */
    public Mailer(
                    String smtpHost,
                    String userName,
                    String password,
                    String selfAddress,
                    ServletProperties sp
                   ){
        authorised = true;
        this.smtpHost = smtpHost;
        this.userName = userName;
        this.password = password;
        this.selfAddress = selfAddress;
        this.sp = sp;
    }

    /**
    * @param smtpHost smtp server
    * @param selfAddress povinně nastavovaná adresa, místo odpovědi (FROM)
    * @param sp objekt, pro nastavení intitializéru XMLProcessoru
    */
    public Mailer(
                    String smtpHost,
                    String selfAddress,
                    ServletProperties sp
                   ){
        authorised = false;
        this.smtpHost = smtpHost;
        this.selfAddress = selfAddress;
        this.sp = sp;
    }



    /**
     * Převede předaná data na email: získá subject, odešle to
     * @param xmlData Data typu XML, formátované pro převod xsl transformací,
     *  která jednak zapouzdří do mailové šablony, a jednak vytrhne subject
     * @param type název xsl souboru (bez xsl koncovky)
     * @param addresses adresy k odeslání oddělené čárkou
     */
    public void sendMail(
                        String xmlData,
                        String type,
                        String addresses
                        )throws Exception{
        // jaký stylesheet použiju
        String xslPath = "/mail/" + type + ".xsl";
        String stylesheet = StylesheetFactory.getStylesheetBody(sp.request, xslPath);
        // zjistím předmět
        String xml = "<subject/>";
        String subject = XMLProcessor.transform(xml, stylesheet);
        // a znovu transformuju rovnou
        String xmlTxt = XMLProcessor.transform(xmlData, stylesheet);

        Properties props = System.getProperties();
        props.put("mail.smtp.host", smtpHost);

        if (authorised){
            props.put("mail.smtp.auth", "true");
        }
        props.put("mail.mime.charset", "UTF-8");

        Session session = Session.getInstance(props, null);

        // -- Create a new message --
        session.setDebug(false);
        Message msg = new MimeMessage(session);

        // -- Set the FROM and TO fields --
        msg.setFrom(new InternetAddress(selfAddress));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(addresses, false));
        msg.setSubject(subject);
        msg.setSentDate(new Date());
        msg.setContent(xmlTxt,"text/plain; charset=UTF-8");

        // -- Send the message --
        SMTPTransport transport = (SMTPTransport)session.getTransport("smtp");

        if (authorised){
            transport.connect(smtpHost, userName, password);
        }else{
            transport.connect();
        }

        transport.sendMessage(msg, msg.getAllRecipients());
        transport.close();
    }

    public void finishedJobAnnounce(int jobId)throws Exception{
        // zjistím adresy
        AddressFinder.finishedJobAnnounce(sp, jobId);
        String xmlData= "<finished_job_announce>";
        // zjistím potřebná data
        String query = "select j.name, j.comment, n.year, n.number, now() as finish_time "
                      +"from db_d_jobs j, db_h_job_numbers n "
                      +"where n.job_id = j.id "
                      +"and j.id = " +jobId;
        ResultSet result = sp.connection.createStatement().executeQuery(query);
        ResultSetHandler handler = new ResultSetHandler(sp, result);
        result.next();
        xmlData = handler.appendRow("job", xmlData);
        xmlData += "</finished_job_announce>";

        System.out.println("XML" + xmlData);
        // odešlu mail
        sendMail(xmlData, "finished_job_announce", AddressFinder.finishedJobAnnounce(sp, jobId));
    }

}
