package com.zenmetor.managed;

import com.zenmetor.managed.config.Settings.SmtpTransport;
import com.zenmetor.managed.api.AuthFailureException;
import com.zenmetor.managed.api.MailException;
import com.zenmetor.managed.api.MailSender;
import com.zenmetor.managed.security.tls.TrustManagerBuilder;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

class SmtpMailer implements MailSender {

    public SmtpMailer(String host, Integer port, SmtpTransport transport, String username, String password,
            boolean checkCertificates, List<X509Certificate> certificates) {
        this.host = host;
        this.port = port;
        this.transport = transport;
        this.username = username;
        this.password = password;
        this.checkCertificates = checkCertificates;
        this.certificates = certificates;
    }

    Session createSession() throws MailException {
        final var props = new Properties();
        props.put(propertyNames[4], host);
        props.put(propertyNames[13], port);
        props.put(propertyNames[2], MailerFactoryImpl.defaultTimeout);
        props.put(propertyNames[3], MailerFactoryImpl.defaultTimeout);
        props.put(propertyNames[11], MailerFactoryImpl.defaultTimeout);

        if (null == username)
            props.put(propertyNames[0], false);
        else
            props.put(propertyNames[9], true);

        if (SmtpTransport.SMTP == transport) {
            props.put(propertyNames[16], propertyNames[5]);
        }
        else if (SmtpTransport.SMTPS == transport) {
            props.put(propertyNames[6], propertyNames[12]);
            props.put(propertyNames[7], createSocketFactory());
            props.put(propertyNames[15], true);
        }
        else if (SmtpTransport.SMTP_STARTTLS == transport) {
            props.put(propertyNames[6], propertyNames[8]);
            props.put(propertyNames[1], true);
            props.put(propertyNames[14], createSocketFactory());
            props.put(propertyNames[17], true);
        }

        return Session.getInstance(props, new CredentialAuthenticator(this));
    }

    private SSLSocketFactory createSocketFactory() throws MailException {
        try {
            final var trustManagerFactory = TrustManagerBuilder.build(checkCertificates, certificates);
            final var ctx = SSLContext.getInstance(propertyNames[10]);
            ctx.init(null, trustManagerFactory.getTrustManagers(), null);
            return ctx.getSocketFactory();
        }
        catch (GeneralSecurityException | IOException e) {
            throw new MailException(e);
        }
    }

    public void sendMail(String recipients, String sender, String replyTo, String subject, String body)
            throws MailException, AuthFailureException {
        final Message mimeMessage = new MimeMessage(createSession());
        try (var transport = createSession().getTransport()) {
            mimeMessage.setFrom(new InternetAddress(sender));
            mimeMessage.setRecipients(RecipientType.TO, InternetAddress.parse(recipients, false));
            mimeMessage.setReplyTo(InternetAddress.parse(replyTo));
            mimeMessage.setSubject(subject);
            mimeMessage.setText(body);
            transport.connect(host, port, username, password);
            transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
        }
        catch (AuthenticationFailedException e) {
            throw new AuthFailureException(e);
        }
        catch (MessagingException e) {
            throw new MailException(e);
        }

    }

    public void testConnection() throws MailException, AuthFailureException {
        try (var transport = createSession().getTransport()) {
            transport.connect(host, port, username, password);
        }
        catch (AuthenticationFailedException e) {
            throw new AuthFailureException(e);
        }
        catch (MessagingException e) {
            throw new MailException(e);
        }
    }

    String host;

    Integer port;

    SmtpTransport transport;

    String username;

    String password;

    boolean checkCertificates;

    List<X509Certificate> certificates;

    private static final String[] propertyNames;

    static {
        String[] decoded = new String[18];
        int count = 0;
        String packed = "k[Bmz&\u0012rJ\u0005`!!\u0017\u0019k[Bmz&\u0012rJ\u0005r 4\rrNGrz0\u0011gXGd\u001bk[Bmz&\u0012rJ\u0005b;;\u0011cY_h;;\u000boWNn!!\u0011k[Bmz&\u0012rJ\u0005u=8\u001aiO_\u000ek[Bmz&\u0012rJ\u0005i;&\u000b\u0004uW_q\u0017k[Bmz!\rgTXq;'\u000b(JYn :\u001ciV\u001ck[Bmz&\u0012rJX/'&\u0013(IDb?0\u000b@[Hu;'\u0006\u0004uW_q\u000ek[Bmz&\u0012rJ\u0005`!!\u0017\u0003Rvx\u0016k[Bmz&\u0012rJ\u0005v&<\u000bcNBl1:\nr\u0005uW_q'\u000ek[Bmz&\u0012rJ\u0005q;'\u000b\u001bk[Bmz&\u0012rJ\u0005r'9QuUHj1!9gY_n&,\u0015k[Bmz&\u0012rJX/'&\u0013(_E`69\u001a";
        int packedLength = "k[Bmz&\u0012rJ\u0005`!!\u0017\u0019k[Bmz&\u0012rJ\u0005r 4\rrNGrz0\u0011gXGd\u001bk[Bmz&\u0012rJ\u0005b;;\u0011cY_h;;\u000boWNn!!\u0011k[Bmz&\u0012rJ\u0005u=8\u001aiO_\u000ek[Bmz&\u0012rJ\u0005i;&\u000b\u0004uW_q\u0017k[Bmz!\rgTXq;'\u000b(JYn :\u001ciV\u001ck[Bmz&\u0012rJX/'&\u0013(IDb?0\u000b@[Hu;'\u0006\u0004uW_q\u000ek[Bmz&\u0012rJ\u0005`!!\u0017\u0003Rvx\u0016k[Bmz&\u0012rJ\u0005v&<\u000bcNBl1:\nr\u0005uW_q'\u000ek[Bmz&\u0012rJ\u0005q;'\u000b\u001bk[Bmz&\u0012rJ\u0005r'9QuUHj1!9gY_n&,\u0015k[Bmz&\u0012rJX/'&\u0013(_E`69\u001a"
                .length();
        int chunkLength = 14;
        int offset = -1;
        int seed = 121;
        boolean lastPart = false;
        // Two packed tables of XOR-encoded chunks, each chunk followed by the length of the next one
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 82;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 45;
                        break;
                    case 5:
                        mask = 44;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart)
                break;
            lastPart = true;
            packed = "\u0018(1\u001e\tR~\u0014'+\u0002HTx[9*\u001dSIo\u001a%\u001b\u0018(1\u001e\tUa\u00019v\u0001SG~\u0001=4\u0001\tTi\u0004<1\u0000BB";
            packedLength = "\u0018(1\u001e\tR~\u0014'+\u0002HTx[9*\u001dSIo\u001a%\u001b\u0018(1\u001e\tUa\u00019v\u0001SG~\u0001=4\u0001\tTi\u0004<1\u0000BB"
                    .length();
            chunkLength = 23;
            offset = -1;
            seed = 10;
        }

        propertyNames = decoded;

    }

}
