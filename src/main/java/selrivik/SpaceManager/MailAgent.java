package selrivik.SpaceManager;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * MailAgent sends a plain-text mail with JavaMail through the SMTP server
 * named by the system properties mail.smtp.host and mail.smtp.port.
 */
public class MailAgent {

    public MailAgent() {
    }

    public void sendMail(String to, String msg, String subject, String from) throws IOException {
        try {
            MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
            m.setFrom(new InternetAddress(from));
            m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            m.setSubject(subject);
            m.setText(msg);
            Transport.send(m);
        } catch (MessagingException e) {
            throw new IOException("MailAgent: cannot send mail to " + to, e);
        }
    }
}
