/*
 * Tests the home tab by running MainActivity under Robolectric against the stub server that the
 * inherited login, server and user helpers reach. Each test logs in and calls home(), which builds
 * MainActivity and keeps its fragment container. The tests then read and click views found inside
 * that container. Dialogs are checked through ShadowDialog's record of shown dialogs, bottom
 * sheets through the latest dialog, and started screens through next. Tests that edit the server's
 * user or currency data put it back in finally blocks so later tests see the original values.
 */
package com.midetro.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.midetro.topup.auth.LoginActivity;
import com.midetro.topup.screens.AddBalanceActivity;
import com.midetro.topup.screens.BankTransfer;
import com.midetro.topup.screens.DocumentActivity;
import com.midetro.topup.screens.MobileBanking;
import com.midetro.topup.screens.NotificationActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home tab (NCCFragment), and its handling of an expired session. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppDriver {

    /**
     * Exact message of the one-time notice dialog; alerts counts dialogs by comparing against it.
     */
    private static final String NOTICE = "Service maintenance on Friday 2 AM to 4 AM.";
    private static final String SESSION = "Your session has expired. Please log in again.";

    /**
     * Reassigned by every home() call, so v and text always read views of the most recently built
     * MainActivity.
     */
    private View frame;

    /** Opens Main and waits until the home tab has its dashboard and currencies. */
    private void home() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame = activity.findViewById(R.id.frameLayout);
        // The converter preview reads "---" until currencies arrive, so any other code means the
        // dashboard and currency list have loaded.
        waitUntil(() -> !"---".equals(text(R.id.fromCodePreview)));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        // The unchecked cast lets callers assign straight to EditText or RecyclerView; a wrong
        // type only fails with ClassCastException at that assignment.
        return (T) frame.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private static List<AlertDialog> alerts(String message) {
        // Keeps every AlertDialog that ShadowDialog recorded as shown whose message text equals
        // the argument exactly, so a test can tell one showing from two.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog
                        && message.equals(String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText())))
                .map(d -> (AlertDialog) d).collect(Collectors.toList());
    }

    private static RecyclerView sheetList(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sheet must be a bottom sheet that is still showing, otherwise the lookup below would
        // search the wrong dialog.
        assertTrue(dialog instanceof BottomSheetDialog && dialog.isShowing());
        return dialog.findViewById(id);
    }

    private static void clickRow(RecyclerView list, int textId, String text) {
        // A RecyclerView creates no child rows until it is measured and laid out, so it is given
        // an exact 1080 by 1920 size first; only rows that fit in that area can be matched.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        // Reached only when no laid-out row carries the text, naming the missing row in the
        // failure.
        fail("no row " + text);
    }

    private void pickCurrency(String country) {
        v(R.id.topCurrencyCard).performClick();
        RecyclerView list = sheetList(R.id.currencyRecycler);
        // The sheet must list exactly five currencies before a row is picked.
        assertEquals(5, list.getAdapter().getItemCount());
        clickRow(list, R.id.countryTv, country);
        // Picking a row must also dismiss the sheet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void assertConversion(String code, String rateLine, String received) {
        assertEquals(code, text(R.id.fromCodePreview));
        assertEquals(rateLine, text(R.id.topRateText));
        assertEquals(received, text(R.id.receivedEt));
    }

    @Test
    public void dashboardShowsUserHistoryMarqueeBannerAndTheNoticeOncePerLogin() throws Exception {
        login();
        home();
        assertEquals("Rahim Uddin | Business", text(R.id.nameTv));
        assertEquals("1,234.567৳", text(R.id.balanceTv));
        assertEquals(3, ((RecyclerView) v(R.id.recentTransactions)).getAdapter().getItemCount());
        assertEquals("Welcome to TopUp", text(R.id.marqueeText));
        // The placeholder's bitmap lets the wait below notice when the profile picture has been
        // replaced by a downloaded image.
        Bitmap placeholder = ((BitmapDrawable) ContextCompat.getDrawable(frame.getContext(), R.drawable.ic_user)).getBitmap();
        waitUntil(() -> !((BitmapDrawable) ((ImageView) v(R.id.circleImageView)).getDrawable()).getBitmap().sameAs(placeholder));
        // The notice was shown exactly once, and the preference flag is false afterwards.
        assertEquals(1, alerts(NOTICE).size());
        assertFalse(prefs().getDialog());

        assertEquals(View.VISIBLE, v(R.id.verificationLay).getVisibility());
        v(R.id.closeBtn).performClick();
        assertEquals(View.GONE, v(R.id.verificationLay).getVisibility());

        // Building Main again within the same login must not show the notice again, so the count
        // stays at one.
        home();
        assertEquals("Rahim Uddin | Business", text(R.id.nameTv));
        assertEquals(1, alerts(NOTICE).size());
    }

    @Test
    public void converterStartsOnTheUserCurrencyAndConvertsByDirectInverseAndUsdCrossRates() throws Exception {
        login();
        home();
        EditText send = v(R.id.sendEt);
        send.setText("5");
        // 5 USD at 110 gives 550.00, always shown with two decimals.
        assertConversion("USD", "1 USD = ৳110", "550.00");
        assertEquals("United States", text(R.id.topCountryName));

        pickCurrency("Saudi Arabia");
        // 5 SAR at 29.5 gives 147.50.
        assertConversion("SAR", "1 SAR = ৳29.5", "147.50");

        send.setText("10");
        pickCurrency("INR");
        // No rate line is shown for INR, yet 10 INR still converts to 13.33, about 1.333 BDT each.
        assertConversion("INR", "Rate unavailable", "13.33");
        pickCurrency("EUR");
        assertConversion("EUR", "Rate unavailable", "1222.22");
        pickCurrency("Bangladesh");
        // BDT converts to itself at 1, so 10 stays 10.00.
        assertConversion("BDT", "1 BDT = ৳1", "10.00");
    }

    @Test
    public void converterStartsOnBdtWhenNoFlagMatchesTheUserCountry() throws Exception {
        // A country code that matches no flag in the currency list.
        user().put("country", "zz");
        try {
            login();
            home();
            ((EditText) v(R.id.sendEt)).setText("10");
            assertConversion("BDT", "1 BDT = ৳1", "10.00");
        } finally {
            // Restored so later tests start on the user's usual currency.
            user().put("country", "us");
        }
    }

    @Test
    public void ratesListedUnderLowerCaseOrPaddedCodesConvert() throws Exception {
        // Entry 2 is the currency shown as Saudi Arabia; its rates are kept for the finally block.
        JSONObject sar = server.data().getJSONArray("currencies").getJSONObject(2);
        JSONObject rates = sar.getJSONObject("rates");
        // The only rate key is lower case with a leading space, so the conversion below passes
        // only if keys are trimmed and compared case-insensitively.
        sar.put("rates", new JSONObject().put(" bdt", 29.5));
        try {
            login();
            home();
            ((EditText) v(R.id.sendEt)).setText("5");
            pickCurrency("Saudi Arabia");
            assertConversion("SAR", "1 SAR = ৳29.5", "147.50");
        } finally {
            sar.put("rates", rates);
        }
    }

    @Test
    public void addMoneyRefusesNoAmountThenHandsOverAmountCurrencyResultAndNotice() throws Exception {
        login();
        home();
        EditText send = v(R.id.sendEt);
        v(R.id.addMoneyBtn).performClick();
        assertEquals("Please enter amount", String.valueOf(send.getError()));
        send.setError(null);
        // A zero amount is refused with the same error as an empty one.
        send.setText("0");
        v(R.id.addMoneyBtn).performClick();
        assertEquals("Please enter amount", String.valueOf(send.getError()));
        // Neither refusal may start another screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        send.setText("5");
        v(R.id.addMoneyBtn).performClick();
        AddBalanceActivity screen = next(AddBalanceActivity.class);
        Intent intent = screen.getIntent();
        assertEquals("5", intent.getStringExtra("add_balance"));
        assertEquals("USD", intent.getStringExtra("selected_currency"));
        assertEquals("550.00", intent.getStringExtra("received_amount"));
        assertEquals("Add money is credited within 30 minutes.", intent.getStringExtra("notice"));
        assertEquals("Amount: 5 USD", text(screen, R.id.amountTv));
        assertEquals("You receive: 550.00 BDT", text(screen, R.id.receivedTv));
        assertEquals("Add money is credited within 30 minutes.", text(screen, R.id.noticeTv));
    }

    @Test
    public void mobileBankingSheetListsTheProvidersAndOpensThePickedOne() throws Exception {
        login();
        home();
        v(R.id.mbankingPromoIcon).performClick();
        RecyclerView grid = sheetList(R.id.recyclerView);
        // The provider list fills asynchronously, so rows are only laid out once all three have
        // arrived.
        waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        clickRow(grid, R.id.nameTv, "Nagad");

        MobileBanking screen = next(MobileBanking.class);
        Intent intent = screen.getIntent();
        assertEquals("1,234.567", intent.getStringExtra("balance"));
        // The second provider in the server's list; its logo is checked against entry 1 below.
        assertEquals(2, intent.getIntExtra("mId", 0));
        assertEquals("Nagad", intent.getStringExtra("sName"));
        assertEquals(server.data().getJSONArray("mobile_banking").getJSONObject(1).getString("logo"),
                intent.getStringExtra("sIcon"));
        assertEquals("Nagad", text(screen, R.id.nameTv));
        assertEquals("Balance: 1,234.567৳", text(screen, R.id.balanceTv));
    }

    @Test
    public void shortcutsOpenBankTransferDocumentsAndNotifications() throws Exception {
        login();
        home();
        v(R.id.bankPromoLay).performClick();
        next(BankTransfer.class);
        v(R.id.uploadBtn).performClick();
        next(DocumentActivity.class);
        v(R.id.notificationLay).performClick();
        next(NotificationActivity.class);
    }

    @Test
    public void dashboard401ShowsTheSessionDialogWhoseOkOpensLogin() {
        prefs().store_auth_token("unknown");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two dialogs with the session message are shown; the positive button of the second one is
        // used.
        waitUntil(() -> alerts(SESSION).size() == 2);
        alerts(SESSION).get(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        // Confirming the dialog must clear the stored token.
        assertEquals("", prefs().get_auth_token());
    }
}
