/*
 * Feeds backup files built with ImportActivityTest's helpers to the two parsers and flattens each
 * result map into strings, so fields can be compared one by one. The files are written into a
 * JUnit temporary folder that the rule removes after each test.
 */
package com.belrora.leonardocezary.smsimporter.data.parser;

import static com.belrora.leonardocezary.smsimporter.activity.ImportActivityTest.msgFile;
import static com.belrora.leonardocezary.smsimporter.activity.ImportActivityTest.msgMessage;
import static com.belrora.leonardocezary.smsimporter.activity.ImportActivityTest.vmsgMessage;
import static com.belrora.leonardocezary.smsimporter.activity.ImportActivityTest.write;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Makes one string per message in map order: the key's number, then address, body, date,
     * date_sent, type and read, joined by "|".
     */
    private static List<String> rows(Map<PhoneNumber, List<ContentValues>> messages) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<PhoneNumber, List<ContentValues>> entry : messages.entrySet())
            for (ContentValues values : entry.getValue())
                rows.add(entry.getKey().getNumber() + "|" + values.getAsString("address") + "|"
                        + values.getAsString("body") + "|" + values.getAsString("date") + "|"
                        + values.getAsString("date_sent") + "|" + values.getAsString("type") + "|"
                        + values.getAsString("read"));
        return rows;
    }

    @Test
    public void xmlHandlerMapsWindowsPhoneFields() throws Exception {
        SmsXmlHandler handler = new SmsXmlHandler();
        handler.parse(write(folder.getRoot(), "backup.msg", msgFile(
                msgMessage(null, " Hi\nthere ", true, 116444736000000000L, "+15550001"),
                msgMessage("+15550001", "Reply", false, 130000000000000000L, null)
                        .replace("<IsRead>true", "<IsRead>false"))));
        // Both messages fall under +15550001: the incoming one by its sender and the sent one by
        // its recipient.
        assertEquals(1, handler.getMessages().size());
        List<String> expected = new ArrayList<>();
        // The body keeps its spaces and line break, and 116444736000000000 maps to date 0; an
        // incoming message gets a date_sent 5000 ms before its date, type 1, and read 1 from
        // IsRead true.
        expected.add("+15550001|+15550001| Hi\nthere |0|-5000|1|1");
        // A sent message gets date_sent 1 and type 2; IsRead false gives read 0.
        expected.add("+15550001|+15550001|Reply|1355526400000|1|2|0");
        assertEquals(expected, rows(handler.getMessages()));
    }

    @Test
    public void vmsgParserMapsFieldsAndDecodesQuotedPrintable() throws Exception {
        VmsgParser parser = new VmsgParser();
        parser.parse(write(folder.getRoot(), "backup.vmsg",
                vmsgMessage("+15550001", "INBOX", "2015/03/01 10:20:30", "=E4=BD=A0=E5=", "=A5=BD world")
                        .replace("X-READ:READ", "X-READ:UNREAD")
                        + vmsgMessage("+15550001", "SENDBOX", "2015/03/01 10:21:00", "Caf=C3=A9 =3D ok")));
        // Parsed in the default time zone, so the expected values follow whatever zone the test
        // runs in.
        long date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse("2015/03/01 10:20:30").getTime();
        List<String> expected = new ArrayList<>();
        // The record marked UNREAD gives read 0; as in the XML case, an incoming date_sent is the
        // date minus 5000.
        expected.add("+15550001|+15550001|你好 world|" + date + "|" + (date - 5000) + "|1|0");
        // 10:21:00 is 30 s after 10:20:30, hence date + 30000; "=3D" decodes to "=".
        expected.add("+15550001|+15550001|Café = ok|" + (date + 30000) + "|1|2|1");
        assertEquals(expected, rows(parser.getMessages()));
        // Neither record is invalid, so there are no errors and both messages are counted.
        assertEquals(0, parser.getErrorCount());
        assertEquals(2, parser.getMessageCount());
    }
}
