/*
 * Reads a vMessage text backup line by line and groups its messages by phone number, in the same
 * shape the XML handler produces. Each BEGIN:VMSG starts a ContentValues, and the TEL, Date,
 * X-READ, Subject and X-BOX lines fill its columns. Lines after Subject are added to the body
 * until END:VBODY, and later lines run that body through the quoted-printable decoder. State
 * carries from line to line in fields (current message, body flag, corruption flag, type, date),
 * so lines must be read in file order, and END:VMSG files the message under its number.
 */
package com.belrora.leonardocezary.smsimporter.data.parser;

import android.content.ContentValues;

import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a .vmsg backup.
 */
public class VmsgParser {
    private LineNumberReader reader;

    private ContentValues currentMessage;
    private Map<PhoneNumber, List<ContentValues>> messagesByNumber = new HashMap<>();
    /**
     * Group 1 captures the charset name, group 2 the first piece of body text on the Subject line.
     */
    private Pattern subjectPattern = Pattern.compile("^Subject[;]*ENCODING=QUOTED-PRINTABLE;CHARSET=([\\w\\d-]+):(.+)");
    private Matcher m;

    /**
     * messageCount rises at each BEGIN:VMSG and errorCount at each failed decode; one message can
     * fail more than once, because decoding is retried on each later line that no earlier check
     * consumes.
     */
    private int errorCount, messageCount;
    private boolean corrupted;

    private boolean inBody;

    private String messageType;
    private long date;

    /**
     * Splitting on '=' leaves an empty first piece, which the loop skips; each following hex pair
     * becomes one byte, and any piece that is not hex throws NumberFormatException. The caller
     * passes the number of '=' signs it counted as segmentLength, which sizes the byte array.
     */
    private String decodeQuotedPrintableChunk(
            String qpString,
            int start,
            int end,
            int segmentLength
    ) {
        String toDecode = qpString.substring(start, end); // =E7=9C=8B
        byte[] bytes = new byte[segmentLength];

        String[] byteValues = toDecode.split("="); // <"", "E7", "9C", "8B">
        for (int i = 1; i < byteValues.length; i++) {
            bytes[i - 1] = (byte) Integer.parseInt(byteValues[i], 16);
        }

        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Copies plain characters through and gathers each run of "=XX" escapes from start to i,
     * counting them in soft, so a multibyte character is decoded from all its bytes together.
     * Trace "x=AB=CDy": the '=' at 1 opens a run (soft 1, i jumps to 3), the '=' at 4 extends it
     * (soft 2), and 'y' at 7 closes it, decoding "=AB=CD" as two bytes before appending 'y'.
     */
    public String decodeQuotedPrintable(String qpString) {
        final byte EQUALS = '=';
        final int NONE = 0;
        StringBuilder sb = new StringBuilder();

        int soft = 0;
        int start = 0;
        for (int i = 0; i < qpString.length(); i++) {
            // first '=' of a run
            if (soft == NONE && qpString.charAt(i) == EQUALS && (i+2) < (qpString.length()-1)) {
                start = i;
                soft++; // =1
                i += 2;
            }
            // further '=' of the run
            else if (soft != NONE && qpString.charAt(i) == EQUALS && (i+2) < (qpString.length()-1)) {
                soft++; // =n
                i += 2;
            } else if (soft != NONE && qpString.charAt(i) == EQUALS && (i+2) >= (qpString.length()-1)) {
                soft++; // =n
                // Moves i past the end so the for loop exits.
                i += qpString.length() - i;
                sb.append(decodeQuotedPrintableChunk(qpString, start, qpString.length(), soft));
                start = soft = 0;
            } else if (soft == NONE && qpString.charAt(i) == EQUALS && (i+2) >= (qpString.length()-1)) {
                sb.append(decodeQuotedPrintableChunk(qpString, i, qpString.length(), 1));
                i += qpString.length() - i;
                start = soft = 0;
            }
            // end of the run
            else if (soft != NONE && qpString.charAt(i) != EQUALS) {
                sb.append(decodeQuotedPrintableChunk(qpString, start, i, soft));
                sb.append(qpString.charAt(i));
                start = soft = 0;
            } else if (soft == NONE || qpString.charAt(i) == EQUALS) {
                sb.append(qpString.charAt(i));
            }
        }

        return sb.toString();
    }

    public Map<PhoneNumber, List<ContentValues>> getMessages() {
        return messagesByNumber;
    }

    public void parse(File f) throws IOException, ParseException {
        reader = new LineNumberReader(new FileReader(f));

        String line;
        // The checks below run in order, and most end in continue, so the first that matches
        // consumes the line; X-READ lines fall through to the later checks.
        while ((line = reader.readLine()) != null) {
            if (line.equals("BEGIN:VMSG")) {
                corrupted = false;
                currentMessage = new ContentValues();
                messageCount++;
            }
            if (currentMessage != null && line.equals("END:VMSG")) {
                boolean matched = false;
                // A corrupted message is never added to a list here; a number that only it brought in
                // is dropped, and earlier messages of the number stay.
                if (corrupted) {
                    String checkNumber = (String) currentMessage.get("address");
                    for (PhoneNumber key : messagesByNumber.keySet()) {
                        if (!key.getNumber().equals(checkNumber)) continue;

                        List<ContentValues> numberMessages = messagesByNumber.get(key);
                        if (numberMessages.isEmpty())
                            messagesByNumber.remove(key);
                        else matched = true;
                        // Breaking right after remove ends the key-set loop before it can go on
                        // over the changed map.
                        break;
                    }
                } else {
                    String checkNumber = (String) currentMessage.get("address");
                    for (PhoneNumber key : messagesByNumber.keySet()) {
                        if (!key.getNumber().equals(checkNumber)) continue;

                        List<ContentValues> numberMessages = messagesByNumber.get(key);
                        currentMessage.put("subject", "null");
                        currentMessage.put("service_center", "null");
                        currentMessage.put("status", "-1");
                        currentMessage.put("locked", "0");
                        currentMessage.put("protocol", "0");
                        // Same five-second rule as the XML path: incoming messages get date minus
                        // 5000 ms, others "1"; date holds the value from the last Date line read.
                        String sentDate = (messageType.equals("1")) ? (date - 5000) + "" : "1";
                        currentMessage.put("date_sent", sentDate);
                        numberMessages.add(currentMessage);
                        messagesByNumber.put(key, numberMessages);
                        matched = true;
                        break;
                    }
                }
                // Without a handled number entry the message stays current
                if (!matched) continue;

                currentMessage = null;
                continue;
            }

            if (currentMessage != null && currentMessage.get("address") == null
                    && line.contains("TEL:")) {
                // "FROMTEL:" is eight characters and "TEL:" four, so "TEL:12345" gives "12345".
                // Only the first TEL line of a message sets its address, and a new number gets an
                // empty list.
                String number = line.substring(
                        (line.startsWith("FROMTEL:")) ? 8 : 4,
                        line.length()
                );
                currentMessage.put("address", number);

                PhoneNumber nb = new PhoneNumber(number);
                boolean found = false;

                for (PhoneNumber key : messagesByNumber.keySet()) {
                    if (key.getNumber().equals(number)) {
                        found = true;
                        break;
                    }
                }
                if (found) continue;
                messagesByNumber.put(nb, new ArrayList<ContentValues>());

                continue;
            }

            if (currentMessage != null && currentMessage.get("date") == null
                    && line.startsWith("Date:")) {
                // The text after "Date:" is parsed as yyyy/MM/dd HH:mm:ss in the default time
                // zone; text that does not fit throws ParseException out of parse. Only the first
                // Date line of a message is used.
                String dateString = line.substring(5, line.length());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getDefault());
                Date d = sdf.parse(dateString);
                date = d.getTime();
                currentMessage.put("date", date + "");
                continue;
            }

            if (currentMessage != null && line.startsWith("X-READ:")) {
                // Only the exact value UNREAD maps to "0".
                String readString = new String(line.substring(7, line.length()).getBytes(), "UTF-8");
                currentMessage.put("read", (readString.equals("UNREAD")) ? "0" : "1");
            }

            if (currentMessage != null && line.startsWith("Subject")) {
                m = subjectPattern.matcher(line);

                String s = null;
                // If the pattern does not match, body is put as null. Otherwise the captured text
                // is read in the named charset and a trailing soft-break '=' is dropped.
                if (m.find()) {
                    String charSet = m.group(1);
                    s = new String(m.group(2).getBytes(), charSet);
                    if (s.endsWith("="))
                        s = s.substring(0, s.length() - 1);
                }
                currentMessage.put("body", s);
                inBody = true;
                continue;
            }

            if (currentMessage != null && line.startsWith("X-BOX:")) {
                // Any X-BOX value containing INBOX gives type "1", anything else "2".
                messageType = (line.contains("INBOX")) ? "1" : "2";
                currentMessage.put("type", messageType);
                continue;
            }

            // A trailing '=' marks a soft line break, so "abc=" followed by "def" joins to
            // "abcdef".
            if (inBody && currentMessage != null && !line.equals("END:VBODY")) {
                String s = (String) currentMessage.get("body");
                if (line.endsWith("="))
                    line = line.substring(0, line.length() - 1);
                currentMessage.put("body", s + line);
                inBody = true;
                continue;
            }

            // First reached at END:VBODY, and again on each later unconsumed line before END:VMSG.
            // A failure marks the message corrupted, so END:VMSG will not store it.
            if (currentMessage != null && currentMessage.get("body") != null) {
                String s = (String) currentMessage.get("body");
                try {
                    s = decodeQuotedPrintable(s);
                    currentMessage.put("body", s);
                } catch (Exception e) {
                    corrupted = true;
                    errorCount++;
                    System.out.println(s);
                }
            }
            // Any line that gets this far ends body mode.
            inBody = false;
        }
        reader.close();
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getMessageCount() {
        return messageCount;
    }
}
