/*
 * Drives ImportActivity end to end under Robolectric. Backup files are written to the emulated
 * external storage and the screen is started. The tests then answer its dialogs, the system's
 * requests for the default SMS role and the selection list, and check what was inserted into the
 * SMS provider. ParserTest also uses the static helpers that build .msg (XML) and .vmsg backups.
 * Results arrive after the call that starts the work, so the tests poll with waitFor; another
 * package holds the SMS role before each test, so a full import takes the role and then asks to
 * give it back.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    /**
     * The package that holds the default SMS role before each test; a finished import is expected
     * to ask for the role to go back to it.
     */
    private static final String OTHER_SMS_APP = "com.example.messaging";
    /**
     * Set by launchAndScan or by a test; the helpers that read results and inserts act on this
     * instance.
     */
    private ImportActivity activity;

    /**
     * A null recipient leaves Recepients empty and a null sender leaves Sender empty; the tests
     * pass a null recipient for incoming messages and a null sender for sent ones. fileTime goes
     * into LocalTimestamp unchanged; ParserTest shows that 116444736000000000 maps to a date of 0
     * and that each 10000 above it adds one millisecond.
     */
    public static String msgMessage(String recipient, String body, boolean incoming, long fileTime, String sender) {
        return "<Message><Recepients>" + (recipient == null ? "" : "<string>" + recipient + "</string>")
                + "</Recepients><Body>" + body + "</Body><IsIncoming>" + incoming + "</IsIncoming>"
                + "<IsRead>true</IsRead><LocalTimestamp>" + fileTime + "</LocalTimestamp><Sender>"
                + (sender == null ? "" : sender) + "</Sender></Message>";
    }

    public static String msgFile(String... messages) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ArrayOfMessage>"
                + String.join("", messages) + "</ArrayOfMessage>";
    }

    /**
     * The body lines are joined with newlines into a quoted-printable Subject field, so a line
     * ending in "=" continues on the next line. The tests give the date in the yyyy/MM/dd HH:mm:ss
     * form that ParserTest uses for its expected values.
     */
    public static String vmsgMessage(String number, String box, String date, String... body) {
        return "BEGIN:VMSG\nVERSION:1.1\nBEGIN:VCARD\nTEL:" + number + "\nEND:VCARD\nBEGIN:VBODY\n"
                + "X-BOX:" + box + "\nX-READ:READ\nDate:" + date
                + "\nSubject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:" + String.join("\n", body)
                + "\nEND:VBODY\nEND:VMSG\n";
    }

    /**
     * Writes the content as UTF-8, replacing any existing file of that name, and returns the file
     * so a test can delete it.
     */
    public static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    @Before
    public void anotherAppHoldsTheSmsRole() {
        // Gives the role to a different package, so the import must request the role and later
        // hand it back; a test that wants no holder overrides this with null.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(OTHER_SMS_APP);
    }

    /** The launcher's intent, once the manifest is seen to list the screen as a launcher entry. */
    public static Intent launcherIntent(Class<?> screen, int label) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails unless some launcher activity of this package has the given class name and label
        // resource; more than one match also passes.
        boolean listed = false;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0))
            listed |= info.activityInfo.name.equals(screen.getName()) && info.activityInfo.labelRes == label;
        assertTrue(listed);
        return main;
    }

    /** Starts the activity that the launcher names for this app and taps OK on its announcement. */
    private void launchAndScan() {
        // Returns once the startup announcement is dismissed; the caller waits for later dialogs
        // itself.
        activity = Robolectric.buildActivity(ImportActivity.class,
                launcherIntent(ImportActivity.class, R.string.app_name)).setup().get();
        assertEquals(text(R.string.announcement_message), message());
        click(DialogInterface.BUTTON_NEUTRAL);
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Always the newest dialog, so each helper reads whichever dialog was shown last.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling after the click runs whatever the button's handler posted to the main looper before
     * the test looks at the next dialog.
     */
    private static void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 1000 rounds of idling plus a 10 ms sleep, about ten seconds, giving work on
        // other threads time to post its results; the final assert turns a timeout into a test
        // failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private void waitForMessage(final String expected) {
        // Checks that a dialog exists, is showing and has a message view before reading it,
        // because message() would throw on a list dialog, which has no message. startsWith lets
        // the caller match only the beginning of a longer message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialog().isShowing()
                && dialog().findViewById(android.R.id.message) != null && message().startsWith(expected));
    }

    /** Answers the system's request to give the default SMS role to the named package. */
    private void answerRoleRequest(String expectedPackage, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // The request may be started only after background work ends, so it is polled for; peek
        // leaves it queued for the get below.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.intent.getAction());
        assertEquals(expectedPackage, request.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // Delivers the answer to the activity as the result of that request, then idles so its
        // handler runs.
        shadow.receiveResult(request.intent, result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the scan, answers Import all, takes the role and hands it back to the other app. */
    private void importAllFromTheLauncher() {
        launchAndScan();
        waitForMessage(text(R.string.import_question));
        // Positive means Import all; the role explanation follows, and its neutral button starts
        // the first role request.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.set_as_default_notification), message());
        click(DialogInterface.BUTTON_NEUTRAL);
        answerRoleRequest(activity.getPackageName(), Activity.RESULT_OK);
        // The second request returns the role to OTHER_SMS_APP; the success message appears only
        // after both requests are answered.
        answerRoleRequest(OTHER_SMS_APP, Activity.RESULT_OK);
        waitForMessage(text(R.string.restore_successfully));
    }

    private List<String> insertedRows(String... keys) {
        List<String> rows = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert :
                shadowOf(activity.getContentResolver()).getInsertStatements()) {
            assertEquals("content://sms/inbox", insert.getUri().toString());
            ContentValues values = insert.getContentValues();
            StringBuilder row = new StringBuilder();
            for (String key : keys)
                row.append(values.getAsString(key)).append('|');
            rows.add(row.toString());
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void importAllRestoresEveryMessageOfTheBackup() throws IOException {
        // Two messages with +15550001, one incoming and one sent, and one from another number; the
        // timestamps are 10000000 apart, which is one second each after conversion.
        write(storage(), "backup.msg", msgFile(
                msgMessage(null, "Hello there", true, 130000000000000000L, "+15550001"),
                msgMessage("+15550001", "See you", false, 130000000010000000L, null),
                msgMessage(null, "Other number", true, 130000000020000000L, "+15550002")));
        importAllFromTheLauncher();
        // 130000000000000000 becomes 1355526400000 ms by subtracting 116444736000000000 and
        // dividing by 10000, the mapping that ParserTest pins down.
        assertEquals(Arrays.asList(
                "+15550001|Hello there|1355526400000|",
                "+15550001|See you|1355526401000|",
                "+15550002|Other number|1355526402000|"), insertedRows("address", "body", "date"));
        // The progress text reaches 100% once all three rows are in.
        assertTrue(((TextView) activity.findViewById(R.id.item)).getText().toString()
                .startsWith(text(R.string.restoring) + " 100%"));
        // Dismissing the final message closes the screen.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    /** The phone's SMS provider: it refuses the message "fail" and takes a while over the others. */
    public static class SlowSmsProvider extends ContentProvider {
        /**
         * Synchronized because inserts may arrive from several threads at once.
         */
        final List<String> stored = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Throws before sleeping, so the failing insert returns at once while each of the
            // others takes 100 ms.
            if (values.getAsString("body").equals("fail"))
                throw new IllegalStateException("database full");
            try {
                // The delay keeps other chunks running when the failure happens, so the test shows
                // whether the result waits for them.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            stored.add(values.getAsString("body"));
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void resultWaitsForEveryChunkEvenWhenOneFails() throws IOException {
        SlowSmsProvider provider = Robolectric.setupContentProvider(SlowSmsProvider.class, "sms");
        // The message count is tied to the core count so that the import splits the messages into
        // several chunks; only "fail" at index 0 is refused.
        int cores = Runtime.getRuntime().availableProcessors(), count = 2 * cores + 1;
        String[] messages = new String[count];
        for (int i = 0; i < count; i++)
            messages[i] = msgMessage(null, i == 0 ? "fail" : "m" + i, true, 130000000000000000L, "+15550001");
        write(storage(), "backup.msg", msgFile(messages));
        importAllFromTheLauncher();
        // The first chunk stops at its failing message; every other chunk is written whole.
        assertEquals(count - count / cores, provider.stored.size());
    }

    @Test
    public void declinedRoleIsAskedForAgainUntilCancel() throws IOException {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        write(storage(), "backup.msg", msgFile(msgMessage(null, "Hi", true, 130000000000000000L, "+15550001")));
        launchAndScan();
        waitForMessage(text(R.string.import_question));
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_NEUTRAL);
        // A refused request leads to the insist_to_set_as_default dialog, whose positive button
        // asks again.
        answerRoleRequest(activity.getPackageName(), Activity.RESULT_CANCELED);
        assertEquals(text(R.string.insist_to_set_as_default), message());
        click(DialogInterface.BUTTON_POSITIVE);
        answerRoleRequest(activity.getPackageName(), Activity.RESULT_CANCELED);
        // After the second refusal, the negative button gives up and closes the screen without
        // writing anything.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, insertedRows().size());
    }

    @Test
    public void selectRestoresOnlyTheTickedNumbers() throws IOException {
        // The third record's body has an invalid quoted-printable escape, so it counts as invalid;
        // the records come from two numbers, which gives two rows in the list.
        write(storage(), "backup.vmsg", vmsgMessage("+15550001", "INBOX", "2015/03/01 10:20:30", "Hi")
                + vmsgMessage("+15550002", "SENDBOX", "2015/03/01 10:21:00", "=E4=BD=A0=E5=A5=BD!")
                + vmsgMessage("+15550002", "INBOX", "2015/03/01 10:22:00", "=ZZ broken"));
        launchAndScan();
        waitForMessage("1 " + text(R.string.invalid_message) + text(R.string.import_valid_question));
        // Negative declines importing all valid messages and opens the selection list instead.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(text(R.string.select_phone_numbers2), ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) activity.findViewById(R.id.my_list);
        Button importButton = (Button) activity.findViewById(R.id.importSelected);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // Nothing is ticked yet, so ImportAdapter keeps the button disabled.
        assertFalse(importButton.isEnabled());
        CheckBox second = null;
        // Finds the row by its number text, since the test doesn't assume the list's order.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((CheckBox) list.getChildAt(i)).getText().toString().equals("+15550002"))
                second = (CheckBox) list.getChildAt(i);
        second.performClick();
        assertTrue(importButton.isEnabled());
        assertEquals(1f, importButton.getAlpha(), 0f);
        second.performClick();
        assertFalse(importButton.isEnabled());
        assertEquals(0.7f, importButton.getAlpha(), 0f);
        // The third click ticks +15550002 again before the import starts.
        second.performClick();
        importButton.performClick();

        click(DialogInterface.BUTTON_NEUTRAL);
        answerRoleRequest(activity.getPackageName(), Activity.RESULT_OK);
        // Refusing to take the role back still completes the import, but the final message adds
        // set_back_reminder after a blank line.
        answerRoleRequest(OTHER_SMS_APP, Activity.RESULT_CANCELED);
        waitForMessage(text(R.string.restore_successfully_with_invalid) + "\n\n" + text(R.string.set_back_reminder));
        // Only the sent message of +15550002 is inserted: +15550001 wasn't ticked and the broken
        // record is skipped.
        assertEquals(Collections.singletonList("+15550002|你好!|"), insertedRows("address", "body"));
    }

    @Test
    public void scanReportsNoBackupOrOffersAChoiceOfSeveral() throws IOException {
        launchAndScan();
        // With no backup file present, the scan ends in a toast rather than a dialog.
        waitFor(() -> text(R.string.no_backup_found).equals(ShadowToast.getTextOfLatestToast()));

        // One backup sits in the storage root and one in a Backups subfolder, so the choice list
        // must show files from both places.
        File folder = new File(storage(), "Backups");
        assertTrue(folder.mkdir());
        write(storage(), "phone.vmsg", vmsgMessage("+15550001", "INBOX", "2015/03/01 10:20:30", "Hi")
                + vmsgMessage("+15550001", "INBOX", "2015/03/01 10:21:00", "=ZZ"));
        write(folder, "old.msg", msgFile(msgMessage(null, "Hi", true, 130000000000000000L, "+15550001")));
        // A second activity, started without the launcher intent; its dialogs are now the latest
        // ones, so the helpers read them.
        activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        click(DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> dialog().getListView() != null);
        assertEquals(text(R.string.backup_found), ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        ListView choices = dialog().getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++)
            names.add(choices.getAdapter().getItem(i).toString());
        // The position is taken before sorting because the dialog's order isn't assumed and the
        // click needs the original index.
        int picked = names.indexOf("phone.vmsg");
        Collections.sort(names);
        assertEquals(Arrays.asList("old.msg", "phone.vmsg"), names);
        choices.performItemClick(null, picked, picked);
        // phone.vmsg holds one invalid record, so picking it leads to a report of one invalid
        // message.
        waitForMessage("1 " + text(R.string.invalid_message));
    }

    @Test
    public void unreadableBackupsEndInTheirReport() throws IOException {
        // Each case is a file name, its content and the start of the expected message: an MMS
        // attachment, truncated XML, a non-numeric LocalTimestamp, and a vmsg whose only record is
        // invalid.
        String[][] cases = {
                {"mms.msg", msgFile("<Message><Attachments><MessageAttachment><AttachmentContentType>image/jpeg"
                        + "</AttachmentContentType></MessageAttachment></Attachments></Message>"),
                        text(R.string.mms_unsupported)},
                {"broken.msg", "<ArrayOfMessage><Message>", text(R.string.msg_invalid)},
                {"badtime.msg", msgFile(msgMessage(null, "Hi", true, 1L, "+15550001"))
                        .replace("<LocalTimestamp>1", "<LocalTimestamp>noon"), text(R.string.msg_invalid)},
                {"broken.vmsg", vmsgMessage("+15550001", "INBOX", "2015/03/01 10:20:30", "=ZZ"),
                        text(R.string.all_invalid)},
        };
        for (String[] backup : cases) {
            File file = write(storage(), backup[0], backup[1]);
            launchAndScan();
            waitForMessage(backup[2]);
            click(DialogInterface.BUTTON_NEUTRAL);
            // In every case the report's neutral button closes the screen.
            assertTrue(activity.isFinishing());
            // Deleting the file keeps the next iteration's scan from finding it; the delete must
            // succeed.
            assertTrue(file.delete());
        }
    }
}
