/*
 * Stand-in for the controller runtime's com.dallelor.system.MailComposer, holding only the members
 * the project calls. It sends the mail over SMTP through Jakarta Mail, to the host, port and sender
 * of the registry keys Email/MailHost, Email/Port (default 25) and Email/From.
 */
package com.dallelor.system;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class MailComposer {

    private String[] _toAddresses = new String[0];
    private String _subject = "";
    private String _message = "";
    private String _attachment = null;

    public void setToAddress(String[] toAddresses) {
        _toAddresses = toAddresses;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public void setMessage(String message) {
        _message = message;
    }

    /**
     * The path of a file to attach, or null for none.
     */
    public void setAttachment(String path) {
        _attachment = path;
    }

    public void send() throws MessagingException, IOException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", JANOS.getRegistryString("Email/MailHost", ""));
        properties.put("mail.smtp.port", String.valueOf(JANOS.getRegistryInt("Email/Port", 25)));
        MimeMessage mail = new MimeMessage(Session.getInstance(properties));
        mail.setFrom(new InternetAddress(JANOS.getRegistryString("Email/From", "")));
        for (String toAddress : _toAddresses)
            mail.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddress.trim()));
        mail.setSubject(_subject);
        mail.setSentDate(new Date());

        MimeMultipart content = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(_message);
        content.addBodyPart(text);
        if (null != _attachment) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(_attachment);
            content.addBodyPart(attachment);
        }
        mail.setContent(content);
        Transport.send(mail);
    }
}
