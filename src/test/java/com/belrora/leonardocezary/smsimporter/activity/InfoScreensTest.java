/*
 * Checks that the About, Legal and Report screens show their texts and that each screen's toolbar
 * menu opens them. The menu check builds a screen, selects an item through onOptionsItemSelected,
 * then reads which activity was started and whether the screen itself began finishing.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String shown(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses an item of the menu that the screen put in its toolbar; asserts what it opened. */
    private static void choose(Class<? extends AppCompatActivity> screen, int toolbar, int item,
                               Class<?> opened, boolean closes) {
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        // Runs anything posted during setup before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        // onOptionsItemSelected must return true, meaning the screen handled the item.
        assertTrue(activity.onOptionsItemSelected(((Toolbar) activity.findViewById(toolbar)).getMenu().findItem(item)));
        assertEquals(opened.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // closes states whether the screen should finish after starting the other one.
        assertEquals(closes, activity.isFinishing());
    }

    @Test
    public void aboutLegalAndReportShowTheirText() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ImageView icon = (ImageView) about.findViewById(R.id.icon);
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The version title shows the app name and the version on two lines.
        assertEquals(text(R.string.app_name) + "\n" + text(R.string.app_version), shown(about, R.id.version_title));
        assertEquals(text(R.string.about_title), shown(about, R.id.about_title));
        assertEquals(text(R.string.about_content), shown(about, R.id.item));

        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        Spanned title = (Spanned) ((TextView) legal.findViewById(R.id.legal_title)).getText();
        assertEquals(text(R.string.legal), title.toString());
        // Checks that the title is bold through its first StyleSpan, not through its text.
        assertEquals(Typeface.BOLD, title.getSpans(0, title.length(), StyleSpan.class)[0].getStyle());
        assertEquals(text(R.string.legal_content), shown(legal, R.id.legal_item));

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        assertEquals(text(R.string.report_bug), shown(report, R.id.report_title));
        // Finds the report text as the third child of the title's parent, so this assertion
        // depends on that layout order.
        TextView content = (TextView) ((ViewGroup) report.findViewById(R.id.report_title).getParent()).getChildAt(2);
        assertEquals(text(R.string.report_content), content.getText().toString());
        URLSpan[] links = content.getUrls();
        // Exactly one link is expected, and it is a mailto link: the tappable address.
        assertEquals(1, links.length);
        assertTrue(links[0].getURL().startsWith("mailto:"));
    }

    @Test
    public void menusOpenAboutReportAndLegal() {
        int[] items = {R.id.action_about, R.id.action_report_bug, R.id.action_legal};
        Class<?>[] screens = {AboutActivity.class, ReportActivity.class, LegalActivity.class};
        // Import, Help and the explanation screen stay open behind the screen they open.
        for (int i = 0; i < items.length; i++) {
            choose(ImportActivity.class, R.id.my_toolbar, items[i], screens[i], false);
            choose(HelpActivity.class, R.id.toolbar, items[i], screens[i], false);
            choose(HelpExplainedActivity.class, R.id.toolbar, items[i], screens[i], false);
        }
        // About and Legal close themselves when they open another info screen; neither is asked to
        // open itself.
        choose(AboutActivity.class, R.id.toolbar, R.id.action_report_bug, ReportActivity.class, true);
        choose(AboutActivity.class, R.id.toolbar, R.id.action_legal, LegalActivity.class, true);
        choose(LegalActivity.class, R.id.toolbar, R.id.action_about, AboutActivity.class, true);
        choose(LegalActivity.class, R.id.toolbar, R.id.action_report_bug, ReportActivity.class, true);
    }
}
