/*
 * Collects SMS records from an XML backup in one SAX pass and groups them by number in
 * messagesByNumber. startElement opens a fresh ContentValues at each Message and starts a buffer
 * for the field element being entered. characters appends text to whichever buffer is active, and
 * endElement turns that buffer into a column value. A number read from a string or Sender element
 * gets an empty list the first time it is seen, and the closing Message tag files the finished
 * record under it, so parse must run before getMessages or hasAttachment report anything.
 */
package com.belrora.leonardocezary.smsimporter.data.parser;

import android.content.ContentValues;

import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a .msg XML backup.
 */
public class SmsXmlHandler extends DefaultHandler {
    /**
     * Keyed by PhoneNumber, but every lookup compares getNumber strings, because PhoneNumber
     * equality also weighs the selected flag.
     */
    private Map<PhoneNumber, List<ContentValues>> messagesByNumber;

    /**
     * Record for the current Message element; it is replaced at each Message start and stored by
     * reference when the message closes.
     */
    private ContentValues values;
    private StringBuilder textBuffer, bodyBuffer, incomingBuffer, readBuffer, timestampBuffer;
    /**
     * Each in-flag marks which buffer characters feeds; if flags overlap, the if-else chain in
     * characters favours string text, then Body, IsIncoming, IsRead, LocalTimestamp and Sender.
     */
    private boolean inBody, inText, inIncoming, inRead, inTimestamp, inSender, hasAttachment;
    /**
     * type and date outlive their own elements because the Message end tag reads them to derive
     * date_sent.
     */
    private String type;
    private long date;

    /**
     * Tag names are compared with equalsIgnoreCase, so "message" or "MESSAGE" match as well.
     */
    private final String messageTag = "Message";
    private final String stringTag = "string";
    private final String bodyTag = "Body";
    private final String incomingTag = "IsIncoming";
    private final String readTag = "IsRead";
    private final String timestampTag = "LocalTimestamp";
    private final String attachmentTag = "AttachmentContentType";
    private final String senderTag = "Sender";

    public Map<PhoneNumber, List<ContentValues>> getMessages() {
        return messagesByNumber;
    }

    public SmsXmlHandler() {
        messagesByNumber = new HashMap<>();

        inText = inBody = inIncoming = inRead = inTimestamp = inSender = false;
        hasAttachment = false;
    }

    /**
     * The stream is closed in finally even when parsing throws; the map is not reset, so a second
     * call adds its results to the first.
     */
    public void parse(File f) throws IOException, ParserConfigurationException, SAXException {
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        // Keep external entities out of the parse
        try {
            parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // the parser does not know these features
        }
        InputStream inputStream = new FileInputStream(f);

        try {
            parser.parse(inputStream, this);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Set when any AttachmentContentType element closes and never cleared, so it tells whether any
     * parsed message had one, not which message.
     */
    public boolean hasAttachment() {
        return hasAttachment;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase(messageTag)) {
            values = new ContentValues();
        } else if (qName.equalsIgnoreCase(stringTag)) {
            inText = true;
            textBuffer = new StringBuilder();
        } else if (qName.equalsIgnoreCase(bodyTag)) {
            inBody = true;
            bodyBuffer = new StringBuilder();
        } else if (qName.equalsIgnoreCase(incomingTag)) {
            inIncoming = true;
            incomingBuffer = new StringBuilder();
        } else if (qName.equalsIgnoreCase(readTag)) {
            inRead = true;
            readBuffer = new StringBuilder();
        } else if (qName.equalsIgnoreCase(timestampTag)) {
            inTimestamp = true;
            timestampBuffer = new StringBuilder();
        } else if (qName.equalsIgnoreCase(senderTag)) {
            inSender = true;
            textBuffer = new StringBuilder();
        }
    }

    /**
     * SAX may deliver one element's text in several calls, so text is appended rather than
     * assigned; every field but Body is trimmed chunk by chunk, while Body keeps its whitespace.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (inText) {
            textBuffer.append(new String(ch, start, length).trim());
        } else if (inBody) {
            bodyBuffer.append(new String(ch, start, length));
        } else if (inIncoming) {
            incomingBuffer.append(new String(ch, start, length).trim());
        } else if (inRead) {
            readBuffer.append(new String(ch, start, length).trim());
        } else if (inTimestamp) {
            timestampBuffer.append(new String(ch, start, length).trim());
        } else if (inSender) {
            textBuffer.append(new String(ch, start, length).trim());
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase(senderTag)) {
            inSender = false;
            if (textBuffer.length() <= 0) return;

            String number = textBuffer.toString();
            values.put("address", number);
            PhoneNumber nb = new PhoneNumber(number);
            boolean found = false;

            // Linear scan by number string; a number already seen keeps its existing list, so
            // repeated senders share one key.
            for (PhoneNumber key : messagesByNumber.keySet()) {
                if (key.getNumber().equals(number)) {
                    found = true;
                    break;
                }
            }
            if (found) return;
            messagesByNumber.put(nb, new ArrayList<ContentValues>());
        } else if (qName.equalsIgnoreCase(timestampTag)) {
            inTimestamp = false;
            if (timestampBuffer.length() <= 0) return;
            date = Long.parseLong(timestampBuffer.toString());

            // Convert Windows Filetime to Unix Epoch (ms)
            long offset = 11644473600000L;
            // The timestamp counts 100-nanosecond ticks, so dividing by 10000 gives milliseconds
            // before the epoch shift; for example 116444736000000000 / 10000 = 11644473600000, and
            // subtracting the offset gives 0.
            date = (date / 10000) - offset;

            String dateString = date + "";
            if (dateString.isEmpty()) return;
            values.put("date", dateString);
        } else if (qName.equalsIgnoreCase(readTag)) {
            inRead = false;
            if (readBuffer.length() <= 0) return;
            String isRead = readBuffer.toString();
            // Only the exact text "false" maps to "0"; any other non-empty value, "False"
            // included, counts as read.
            values.put("read", (isRead.equals("false")) ? "0" : "1");
        } else if (qName.equalsIgnoreCase(incomingTag)) {
            inIncoming = false;
            if (incomingBuffer.length() <= 0) return;
            String incoming = incomingBuffer.toString();
            // Same rule: "false" gives type "2", anything else "1", and the Message end tag uses
            // this to pick date_sent.
            type = (incoming.equals("false")) ? "2" : "1";
            values.put("type", type);
        } else if (qName.equalsIgnoreCase(bodyTag)) {
            inBody = false;
            if (bodyBuffer.length() <= 0) return;
            values.put("body", bodyBuffer.toString());
        } else if (qName.equalsIgnoreCase(attachmentTag)) {
            hasAttachment = true;
        } else if (qName.equalsIgnoreCase(stringTag)) {
            // Shares textBuffer with Sender; whichever of the two closes last sets the address.
            inText = false;
            if (textBuffer.length() <= 0) return;

            String number = textBuffer.toString();
            values.put("address", number);

            PhoneNumber nb = new PhoneNumber(number);
            boolean found = false;

            for (PhoneNumber key : messagesByNumber.keySet()) {
                if (key.getNumber().equals(number)) {
                    found = true;
                    break;
                }
            }
            if (found) return;
            messagesByNumber.put(nb, new ArrayList<ContentValues>());
        } else if (qName.equalsIgnoreCase(messageTag)) {
            // Files the record under the key whose number equals its address; if no key matches,
            // the record is not stored. Fixed defaults fill the remaining columns first.
            String checkNumber = (String) values.get("address");
            for (PhoneNumber key : messagesByNumber.keySet()) {
                if (!key.getNumber().equals(checkNumber)) continue;

                List<ContentValues> numberMessages = messagesByNumber.get(key);
                values.put("subject", "null");
                values.put("service_center", "null");
                values.put("status", "-1");
                values.put("locked", "0");
                values.put("protocol", "0");
                // Incoming messages get a sent time five seconds before date, so a date of 1000000
                // gives "995000"; any other type gets "1".
                String sentDate = (type.equals("1")) ? (date - 5000) + "" : "1";
                values.put("date_sent", sentDate);
                numberMessages.add(values);
                messagesByNumber.put(key, numberMessages);
                break;
            }
        }
    }
}
