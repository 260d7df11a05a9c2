/*
 * Sends mail through JavaMail using SMTP settings held by a lazily created single instance. The
 * constructor reads the settings from the MAIN_SYSTEM configuration module and registers the
 * instance as a configuration change listener so the settings stay current. The three-argument
 * postMail supplies the configured sender as the from address and delegates to the four-argument
 * overload, which builds a Session with optional authentication, fills recipients, subject and
 * content, and sends synchronously. Incoming configuration changes are validated before they
 * replace the held settings, and a failed change restores the settings from the old configuration.
 * Both postMail methods return without sending or raising an error when the sender address or the
 * server is null or empty.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.system.SMTPConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class is meant to manage mail generation and posting
 *
 */
public class MailManager implements ServerConfigurationChangeListener  {
    //private members
    private static MailManager instance;
    /**
     * Current SMTP settings, replaced by serverConfigurationChange and
     * serverConfigurationChangeFailed; stays null if the constructor's configuration read throws.
     */
    private SMTPConfiguration smtpConfiguration;
    /**
     * Five-entry table filled once by the static initializer: entries 1 and 3 are session property
     * names, entry 0 is the value for entry 3, entry 2 is the message content type, and entry 4 is
     * the ServiceException message for a missing sender.
     */
    private static final String[] decodedStrings;

    // Decodes the XOR-encoded string table
    static {
        String[] result = new String[5];
        String[] target = result;
        int slot = 0;
        String encoded = "";
        int step = -1;
        // Each pass transforms one string and stores it; step starts at -1 so the default case
        // fills slot 0 first, cases 0 to 2 fill slots 1 to 3, and case 3 fills slot 4, publishes
        // the array and leaves the loop.
        decode: while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // State 0 XORs the next character and state 1 checks whether every character is done;
            // strings of at most one character start straight in state 0.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] current = buffer;
                    int offset = position;
                    while (true) {
                        char c = current[offset];
                        int key;
                        // The key repeats every five positions, e.g. position 7 gives 7 % 5 = 2
                        // and key 115.
                        switch (position % 5) {
                            case 0:
                                key = 34;
                                break;
                            case 1:
                                key = 43;
                                break;
                            case 2:
                                key = 115;
                                break;
                            case 3:
                                key = 86;
                                break;
                            default:
                                key = 6;
                                break;
                        }
                        current[offset] = (char) (c ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        current = buffer;
                        offset = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once position reaches limit each character has been XORed once, so the buffer is
                // interned as the finished string.
                if (limit <= position) {
                    String decoded = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[slot] = decoded;
                            target = result;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = decoded;
                            target = result;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[slot] = decoded;
                            target = result;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[slot] = decoded;
                            decodedStrings = result;
                            break decode;
                        default:
                            target[slot] = decoded;
                            target = result;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * Reachable only through getMailManagerInstance. A ServiceException from the configuration
     * read is printed and leaves smtpConfiguration unset, but the listener is still registered so
     * a later MAIN_SYSTEM change can supply settings.
     */
    private MailManager(){
        try {
            smtpConfiguration = ((ServerMainConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM))
                    .getSmtpConfiguration();
        } catch (ServiceException e){
            e.printStackTrace();
        }
        ServerConfigurationHelper.getHelper().addListener(this);
    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static MailManager getMailManagerInstance(){
        if (instance == null)
            instance = new MailManager();
    return instance;
    }


    /**
     * The local named to holds the configured sender address and is passed as the from argument of
     * the overload below.
     */
    public void postMail(String[] recipients, String subject, String message) throws MessagingException {
        if (this.smtpConfiguration.getSenderEmailAddress() == null) {
            return;
        }
        if (this.smtpConfiguration.getSenderEmailAddress().equals("")) {
            return;
        }
        String to = this.smtpConfiguration.getSenderEmailAddress();
        postMail(recipients, subject, message, to);
    }

    /**
     * Sends one message with every recipient in the TO field. A MessagingException from address
     * parsing or from the send reaches the caller unchanged.
     */
    public void postMail( String[] recipients, String subject, String message, String from) throws MessagingException {

        if (smtpConfiguration.getOutGoingSMTPServer() == null) {
            return;
        }
        if (smtpConfiguration.getOutGoingSMTPServer().equals("")) {
            return;
        }

        // Mail session properties
        Properties properties = new Properties();

        // set the server and create a Session
        properties.put(decodedStrings[1], smtpConfiguration.getOutGoingSMTPServer());

        Session session;
        // With authentication on, one extra property is set and the Authenticator reads the user
        // name and password from the smtpConfiguration field at the moment the session asks for
        // them.
        if (smtpConfiguration.isUseAuthentication()) {
            properties.put(decodedStrings[3], decodedStrings[0]);
            session = Session.getInstance(properties, new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(smtpConfiguration.getUserName(), smtpConfiguration.getPassword());
                }
            });
        } else {
            session = Session.getInstance(properties, null);
        }

        session.setDebug(false);
        // create a message
        Message msg = new MimeMessage(session);

        // set the from and to address
        msg.setFrom(new InternetAddress(from));
        // One address per recipient slot, so the array length equals recipients.length; a null or
        // empty entry is replaced by the configured sender rather than dropped, e.g. a two-entry
        // array whose second entry is empty yields two TO addresses, the second being the sender.
        InternetAddress[] addressTo = new InternetAddress[recipients.length];
        for (int i = 0; i < recipients.length; i++) {
            if (recipients[i] == null || recipients[i].equals("")) {
                addressTo[i] = new InternetAddress(smtpConfiguration.getSenderEmailAddress());
                continue;
            }
            addressTo[i] = new InternetAddress(recipients[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, addressTo);

        // Setting the Subject and Content Type
        msg.setSubject(subject);
        msg.setContent(message, decodedStrings[2]);
        // Transport.send blocks until the server accepts or rejects the message.
        Transport.send(msg);
    }

    @Override
    public ServerConfigurationModule getCallBackModuleOfInterest() {
        return ServerConfigurationModule.MAIN_SYSTEM;
    }

    @Override
    public void serverConfigurationChange(ServerConfiguration oldConfig, ServerConfiguration changedConfig, CLCServerApplicationSession session) throws ServiceException {
        SMTPConfiguration smtpConfiguration = ((ServerMainConfiguration)changedConfig).getSmtpConfiguration();
        if (smtpConfiguration.equals(this.smtpConfiguration)) {
            return;
        }
        if (smtpConfiguration.getOutGoingSMTPServer() == null) {
            this.smtpConfiguration=smtpConfiguration;
            return;
        }
        // with an outgoing server set, a sender address is required
        String checkedValue = smtpConfiguration.getOutGoingSMTPServer();
        if (checkedValue.length() > 0) {
            checkedValue = smtpConfiguration.getSenderEmailAddress();
        } else {
            this.smtpConfiguration=smtpConfiguration;
            return;
        }
        if (checkedValue == null) {
            throw new ServiceException(decodedStrings[4]);
        }
        checkedValue = smtpConfiguration.getSenderEmailAddress();
        if (checkedValue.length() <= 0) {
            throw new ServiceException(decodedStrings[4]);
        }
        this.smtpConfiguration=smtpConfiguration;
    }

    @Override
    public void serverConfigurationChangeFailed(ServerConfiguration oldConfig, ServerConfiguration changedConfig, CLCServerApplicationSession session) {
        // Restores the settings from oldConfig, so a value this listener accepted during a change
        // that failed overall does not stay in effect.
        this.smtpConfiguration= ((ServerMainConfiguration)oldConfig).getSmtpConfiguration();
    }
}
