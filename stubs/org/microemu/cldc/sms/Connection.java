package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the carrier's SMS network, which this machine does not have. MicroEmulator looks
 * the protocol of Connector.open("sms://...") up as this class; it takes the place of the
 * microemu-jsr-120 class of the same name, which sends nothing, because the build's classes come
 * first on the class path. send delivers a text message as one line "SMS to <number>: <text>" on
 * standard output and appended to the file named by the system property sms.outbox (default
 * sms-outbox.txt in the working directory). Only the members SmsFlow calls do work.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    /**
     * Always builds a text message; JSR 120 throws on an unknown type.
     */
    public Message newMessage(String type) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    /**
     * Gives null; JSR 120 returns a message of that type addressed there.
     */
    public Message newMessage(String type, String address) {
        return null;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no messages come in here");
    }

    public void send(Message message) throws IOException {
        String line = "SMS to " + message.getAddress().substring("sms://".length()) + ": " + ((TextMessage) message).getPayloadText();
        System.out.println(line);
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
