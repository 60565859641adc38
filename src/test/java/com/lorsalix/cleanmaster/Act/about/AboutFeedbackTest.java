/*
 * Robolectric tests of the About screen, the service agreement page and the feedback screen. setUp
 * prepares the server through PhoneHost and stores a group number and key in Setting, which the qq
 * lines use. The tests drive views, click links through tapSpan, and check launched intents,
 * clipboard contents, toasts and dialogs. The feedback tests go over the network: one reads back
 * what the dbgatequery gateway stored, one stops the server, and one points FeedbackUrl at a
 * socket that never answers to time how long closing the screen takes.
 */
package com.lorsalix.cleanmaster.Act.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.ActUserAdvice;
import com.lorsalix.cleanmaster.PhoneHost;
import com.lorsalix.cleanmaster.R;
import com.lorsalix.cleanmaster.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** P3-P5: About, service agreement and feedback. */
@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        PhoneHost.withServer();
        Setting.getInstance().setString("GroupNo", "628401937");
        Setting.getInstance().setString("GroupKey", "key");
    }

    @After
    public void tearDown() throws Exception
    {
        PhoneHost.tearDown();
    }

    /**
     * Reads the whole stream as one token, because the \A delimiter matches only at the start of
     * input; an empty stream gives an empty string.
     */
    private static String read(InputStream in)
    {
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A"))
        {
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Calls onClick on the i-th ClickableSpan in the view's text, in the order getSpans returns
     * them, as a tap on that link would.
     */
    private static void tapSpan(TextView v, int i)
    {
        ((Spanned) v.getText()).getSpans(0, v.length(), ClickableSpan.class)[i].onClick(v);
    }

    @Test
    public void aboutShowsVersionSharesDeclaresAndOpensTheAgreement() throws Exception
    {
        ActAboutUs act = Robolectric.buildActivity(ActAboutUs.class).setup().get();
        TextView name = act.findViewById(R.id.banner).findViewById(R.id.text1);
        // The title is the capitalized app name followed by a space and the version.
        assertEquals(act.getString(R.string.app_name_capital) + " 1.0.0", name.getText().toString());

        act.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser; the intent wrapped in EXTRA_INTENT carries the share
        // text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(act.getString(R.string.about_share_content_str), share.getStringExtra(Intent.EXTRA_TEXT));

        ViewGroup list = act.findViewById(R.id.listView);
        TextView declare = list.getChildAt(1).findViewById(R.id.text2);
        // The declaration row must show the asset's HTML rendered as text; newlines are stripped
        // before rendering so both sides compare equal.
        String asset = read(act.getAssets().open("www/especially_declare.html")).replace("\n", "");
        assertEquals(Html.fromHtml(asset).toString(), declare.getText().toString());

        TextView qq = act.findViewById(R.id.qq);
        assertEquals(View.VISIBLE, qq.getVisibility());
        // Tapping the first span on the qq line copies the group number and starts a join intent
        // whose data ends with the encoded key.
        tapSpan(qq, 0);
        assertEquals("628401937", ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText());
        assertTrue(shadowOf(act).getNextStartedActivity().getDataString().endsWith("k%3Dkey"));

        // Row 0 opens the service agreement; the same intent builds that screen, whose WebView
        // must load the bundled asset.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(ActServiceAgreement.class.getName(), open.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(ActServiceAgreement.class, open).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/service_agreement.html", url);
        // The asset the URL names must exist and contain markup.
        assertTrue(read(app.getAssets().open(url.substring("file:///android_asset/".length()))).contains("<"));
    }

    @Test
    public void aboutHidesTheQqLineWithoutAGroupKey()
    {
        // With the group key set empty, the About screen hides the qq line.
        Setting.getInstance().setString("GroupKey", "");
        ActAboutUs act = Robolectric.buildActivity(ActAboutUs.class).setup().get();
        assertEquals(View.GONE, act.findViewById(R.id.qq).getVisibility());
    }

    @Test
    public void feedbackIsStoredByTheGatewayWithQuotesIntact() throws Exception
    {
        ActUserAdvice act = Robolectric.buildActivity(ActUserAdvice.class).setup().get();
        // The text holds an apostrophe and double quotes, which must reach the database unchanged.
        String text = "It's \"broken\" when I clean";
        ((EditText) act.findViewById(R.id.editText)).setText(text);
        act.findViewById(R.id.actionLayout).performClick();
        assertTrue(PhoneHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.advice_feedback_done), ((TextView) dialog.findViewById(R.id.popTitle)).getText().toString());

        // Queries the gateway directly for every feedback row, formatted as an HTML table.
        String rows = read(new URL(PhoneHost.SERVER + "dbgatequery?db=feedback&resultfmt=html&sql="
                + URLEncoder.encode("SELECT app, ver, content FROM feedback", "UTF-8")).openStream());
        // The row must hold the app name, version 1.0.0 and the exact text; on failure the message
        // argument prints the whole table.
        assertTrue(rows, rows.contains("<tr><td>" + act.getString(R.string.app_name) + "</td><td>1.0.0</td><td>" + text + "</td></tr></table>"));
        assertEquals(rows.indexOf("<tr><td>"), rows.lastIndexOf("<tr><td>"));     // one row

        dialog.findViewById(R.id.popNegative).performClick();   // "write more" clears the box, which hides submit
        assertEquals("", ((EditText) act.findViewById(R.id.editText)).getText().toString());
        assertEquals(View.GONE, act.findViewById(R.id.actionLayout).getVisibility());
    }

    @Test
    public void feedbackCountsSixtyCharactersAsciiAsHalfAndShowsContacts()
    {
        ActUserAdvice act = Robolectric.buildActivity(ActUserAdvice.class).setup().get();
        EditText box = act.findViewById(R.id.editText);
        TextView notice = act.findViewById(R.id.notice);
        // The notice starts at 60 characters left.
        assertEquals(act.getString(R.string.advice_feedback_edit_notice, 60), notice.getText().toString());

        // 70 CJK characters are cut to 60, each counting as one, leaving 0.
        box.setText(new String(new char[70]).replace('\0', '中'));
        assertEquals(60, box.length());
        assertEquals(act.getString(R.string.advice_feedback_edit_notice, 0), notice.getText().toString());
        assertEquals(View.VISIBLE, act.findViewById(R.id.actionLayout).getVisibility());
        // 100 ASCII letters are all kept and each counts as half: 100 / 2 = 50 of 60, leaving 10.
        box.setText(new String(new char[100]).replace('\0', 'a'));
        assertEquals(100, box.length());
        assertEquals(act.getString(R.string.advice_feedback_edit_notice, 10), notice.getText().toString());

        TextView qq = act.findViewById(R.id.qq), email = act.findViewById(R.id.email);
        assertTrue(qq.getText().toString().contains("628401937"));
        // Tapping the e-mail span copies the app address and toasts that the contact was copied.
        tapSpan(email, 0);
        assertEquals(act.getString(R.string.app_email), ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(act.getString(R.string.advice_feedback_contact_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackWithTheServerDownToastsTheNetworkError() throws Exception
    {
        // With the server stopped, sending fails: the network error toast must appear and the
        // action text must read confirm.
        PhoneHost.stopServer();
        ActUserAdvice act = Robolectric.buildActivity(ActUserAdvice.class).setup().get();
        ((EditText) act.findViewById(R.id.editText)).setText("hello");
        act.findViewById(R.id.actionLayout).performClick();
        String error = act.getString(R.string.advice_feedback_internet_exception);
        assertTrue(PhoneHost.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(act.getString(R.string.confirm), ((TextView) act.findViewById(R.id.action)).getText().toString());
    }

    @Test
    public void closingFeedbackWithARequestInFlightDoesNotWaitForIt() throws Exception
    {
        // A loopback socket on a free port with backlog 1 accepts the request but never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // Points the feedback URL at that socket before the screen is built.
            Setting.getInstance().setString("FeedbackUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/dbgatequery?db=feedback");
            ActivityController<ActUserAdvice> c = Robolectric.buildActivity(ActUserAdvice.class).setup();
            ((EditText) c.get().findViewById(R.id.editText)).setText("hello");
            c.get().findViewById(R.id.actionLayout).performClick();
            Socket request = silent.accept();     // in flight: the server says nothing for 3 s
            // Another thread closes the request and the socket after 3 s, so the request ends with
            // an error while the test is still waiting; any exception in that thread is ignored.
            new Thread(() -> { try { Thread.sleep(3000); request.close(); silent.close(); } catch (Exception e) {} }).start();
            long start = System.currentTimeMillis();
            c.pause().stop().destroy();
            // Teardown must return in under 1 s even though the request is still pending.
            assertTrue(System.currentTimeMillis() - start < 1000);
            // When the server hangs up the request ends with its error, still within this test.
            assertTrue(PhoneHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        }
    }
}
