/*
 * Checks that the help screen is a launcher entry, that it lists two import cases with their
 * icons, and that tapping each case opens the explanation screen with that case's text. Each
 * explanation is obtained by clicking a row, taking the intent the help screen started and
 * building the explanation activity from that intent.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Clicks the row at position and asserts that the started activity is the explanation screen.
     * It then builds that screen from the same intent, so the screen sees whatever extras the help
     * screen put there.
     */
    private static String explanation(ListView options, int position) {
        HelpActivity help = (HelpActivity) options.getContext();
        shadowOf(options).performItemClick(position);
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(HelpExplainedActivity.class.getName(), intent.getComponent().getClassName());
        HelpExplainedActivity explained = Robolectric.buildActivity(HelpExplainedActivity.class, intent).setup().get();
        return ((TextView) explained.findViewById(R.id.item)).getText().toString();
    }

    @Test
    public void helpExplainsBothImportCases() {
        // Fails unless the manifest lists HelpActivity as a launcher entry labelled help_label.
        Intent main = ImportActivityTest.launcherIntent(HelpActivity.class, R.string.help_label);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, main).setup().get();
        assertEquals(text(R.string.help_import_title), ((TextView) help.findViewById(R.id.item)).getText().toString());
        ListView options = (ListView) help.findViewById(R.id.my_list);
        // Builds the list's child views so that getChildAt can reach them.
        shadowOf(options).populateItems();
        // Parallel arrays: row i should show texts[i] beside icons[i].
        int[] texts = {R.string.with_sd, R.string.without_sd};
        int[] icons = {R.drawable.sdcard, R.drawable.without_sdcard};
        for (int i = 0; i < 2; i++) {
            assertEquals(text(texts[i]), ((TextView) options.getChildAt(i).findViewById(R.id.item)).getText().toString());
            ImageView icon = (ImageView) options.getChildAt(i).findViewById(R.id.icon);
            // Compares the resource id the drawable was created from, not its pixels.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        String withSd = explanation(options, 0);
        // Each explanation starts with the common title, a blank line and the case's own intro.
        assertTrue(withSd.startsWith(text(R.string.help_import_title) + "\n\n" + text(R.string.help_sd_intro)));
        assertTrue(withSd.contains(text(R.string.help_transfer_my_data_title)));
        assertTrue(withSd.contains(text(R.string.help_transfer_my_data_content)));
        assertTrue(withSd.contains(text(R.string.help_contacts_message_title)));
        assertTrue(withSd.endsWith(text(R.string.help_sd_contacts_message_content)));

        String withoutSd = explanation(options, 1);
        assertTrue(withoutSd.startsWith(text(R.string.help_import_title) + "\n\n" + text(R.string.help_no_sd_intro)));
        // The section on transferring data appears only in the case with an SD card.
        assertFalse(withoutSd.contains(text(R.string.help_transfer_my_data_title)));
        assertTrue(withoutSd.contains(text(R.string.help_contacts_message_title)));
        assertTrue(withoutSd.endsWith(text(R.string.help_no_sd_contacts_message_content)));
    }
}
