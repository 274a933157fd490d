/*
 * Drives a home screen fragment that loads the signed-in user's dashboard, then a currency rate
 * table, and converts a typed amount from a chosen currency into BDT. Creating the view binds
 * widgets, builds helpers, wires listeners, then calls fetch. A successful dashboard response
 * fills profile, balance, history and notices, stores the user's country, and only then starts the
 * currency request, so the country is known when the default source currency is picked. Parsed
 * rates live in shared maps keyed by uppercase code, which the conversion, the rate header, the
 * previews and the currency bottom sheet all read. A second bottom sheet lists mobile banking
 * options fetched on demand and opens the matching screen.
 */
package com.midetro.topup.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.midetro.topup.R;
import com.midetro.topup.adapters.CurrencyAdapter;
import com.midetro.topup.adapters.CurrencyBottomAdapter;
import com.midetro.topup.adapters.HomeMobileBankingAdapter;
import com.midetro.topup.adapters.RecentHistoryAdapter;
import com.midetro.topup.extras.Loading;
import com.midetro.topup.extras.ResponseMsg;
import com.midetro.topup.extras.SharedPreferenceManager;
import com.midetro.topup.model.CurrencyItem;
import com.midetro.topup.model.HistoryModel;
import com.midetro.topup.model.MBankingModel;
import com.midetro.topup.screens.AddBalanceActivity;
import com.midetro.topup.screens.BankTransfer;
import com.midetro.topup.screens.DocumentActivity;
import com.midetro.topup.screens.MobileBanking;
import com.midetro.topup.screens.NotificationActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.RequestQueueProvider;
import network.TimeoutRetryPolicy;

public class NCCFragment extends Fragment {
    /**
     * Serves both as the log tag and as the request tag; onDestroyView cancels requests by
     * comparing against this same constant.
     */
    private static final String TAG = "@@@";
    /**
     * Shown whenever a flag URL is empty or the fragment is detached, and used by Glide while a
     * flag loads or after it fails.
     */
    private static final int FLAG_PLACEHOLDER = R.drawable.ic_flag_placeholder;

    static {
        // Runs once when the class is initialized, so the three native methods below can be bound
        // before onViewCreated calls them.
        System.loadLibrary("native-lib");
    }


    /**
     * The strings these return are used as request URLs: dashboard for fetch, data for the mobile
     * banking list and currency for the rate table.
     */
    private native String dashboard();
    private native String data();
    private native String currency();

    /**
     * Both URLs are read once in onViewCreated, before fetch or initCurrencyList sends a request
     * with them.
     */
    private String dashboardParameter;
    private String parameter;

    private Spinner fromSpinner;
    private Spinner toSpinner;

    private RecyclerView recyclerView;
    private RecentHistoryAdapter recentHistoryAdapter;
    private List<HistoryModel> historyList;
    private ImageView mbankingPromoIcon;
    private CircleImageView profileTv;
    private TextView nameTv;
    private TextView marqueeText;
    private TextView balanceTv;
    private TextView uploadBtn;
    private AppCompatButton addMoneyBtn;
    private EditText sendEt;
    private EditText receivedEt;
    private ImageView closeBtn;
    private CurrencyAdapter adapter;
    private CardView verificationLay;
    private View bankPromoLay;
    /**
     * Trimmed raw text of sendEt, stored by the text watcher's afterTextChanged and sent as the
     * add balance amount; starts as "0.00" from initBasicUi.
     */
    private String addMoneyAmount;

    private CardView topCurrencyCard;
    private ImageView topCountryFlag;
    private TextView topCountryName;
    private TextView topRateText;
    private TextView fromCodePreview;
    private TextView toCodePreview;
    private ImageView fromFlagPreview;
    private ImageView toFlagPreview;


    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    private ResponseMsg responseMsg;

    /**
     * Text of receivedEt after the latest successful conversion; when a conversion blanks the
     * field this keeps its earlier value.
     */
    private String receivedCurrency;
    /**
     * Uppercase source currency code; stays empty until currency data loads or the currency error
     * path sets it to BDT.
     */
    private String fromCurrency = "";
    /**
     * Target code; calculateConversion and initBasicUi both reset it to BDT, so every conversion
     * and preview targets BDT.
     */
    private String toCurrency = "BDT";
    /**
     * Country value from the dashboard "country" field, matched against the file name of each
     * currency's flag path to choose the starting source currency.
     */
    private String userCountry;

    private ArrayList<MBankingModel> promoMBankingList;
    private HomeMobileBankingAdapter promoMBankingAdapter;


    /**
     * Maps an uppercase base code to its rates. If get("USD").get("BDT") is 117.5, then 10 USD
     * converts to 1175.00 BDT. Cleared and refilled in handleCurrencyList and handed by reference
     * to the currency bottom sheet adapter.
     */
    private final Map<String, Map<String, Double>> exchangeRates = new HashMap<>();
    /**
     * Uppercase code to its item, holding flag, symbol and country path. Base entries come from
     * the server, and codes seen only as rate keys get placeholder items.
     */
    private final Map<String, CurrencyItem> currencyInfo = new HashMap<>();
    /**
     * Country label per base code, taken from base_con and defaulting to the code itself; BDT gets
     * "Bangladesh" when the server omits it.
     */
    private final Map<String, String> currencyCountryNameMap = new HashMap<>();
    /**
     * Base name per code from base_name; within this fragment it is only passed to the currency
     * bottom sheet adapter.
     */
    private final Map<String, String> currencyBaseNameMap = new HashMap<>();

    /**
     * The same list instance backs CurrencyAdapter on both spinners, so handleCurrencyList clears
     * and refills it in place; a new instance is made only in initCurrencyList.
     */
    private ArrayList<CurrencyItem> currencyList;

    /**
     * Kept equal to fromCurrency each time a selection is made, and passed to updateTopSelectorUI.
     */
    private String selectedTopCurrencyCode = "BDT";

    /**
     * Static, so the values outlive the view and are shared by all instances; balance is sent to
     * the mobile banking screen and notice to the add balance screen.
     */
    public static String balance,name;
    public static String notice;

    /**
     * Set lazily in initCurrencyList, and read by onDestroyView to cancel the currency requests
     * tagged TAG.
     */
    private RequestQueue currencyRequestQueue;

    /**
     * Read only in initBasicUi, where it is still false, so the from spinner stays disabled and
     * the source currency changes through the bottom sheet.
     */
    private boolean isFromSpinnerEnabled = false;
    /**
     * False while a currency request is pending or after it fails; calculateConversion blanks the
     * result until handleCurrencyList sets it.
     */
    private boolean isCurrencyLoaded = false;




    /**
     * The call order matters. The URLs must be read before fetch; bindViews must run before
     * anything touches widgets; initBasicUi creates preferenceManager, loading and responseMsg,
     * which fetch and its handlers use; spinner and text listeners are in place before data
     * arrives.
     */
    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        parameter = currency();
        dashboardParameter = dashboard();

        bindViews(view);
        initBasicUi();
        setListeners();
        setMarquee();
        setupSpinners();
        setupTextWatcher();

        // Starts the request chain: a successful dashboard load triggers the currency list load.
        fetch();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_n_c_c, container, false);
    }

    @Override
    public void onDestroyView() {
        if (currencyRequestQueue != null) {
            // Drops pending requests tagged TAG from this queue so their handlers do not run
            // against a destroyed view.
            currencyRequestQueue.cancelAll(request -> request.getTag() == TAG);
        }
        super.onDestroyView();
    }

    //bind all view
    private void bindViews(View view) {
        // Several of these views are null-checked before use elsewhere, so a layout that lacks one
        // of them does not crash those paths.
        sendEt = view.findViewById(R.id.sendEt);
        receivedEt = view.findViewById(R.id.receivedEt);

        fromSpinner = view.findViewById(R.id.fromSpinner);
        toSpinner = view.findViewById(R.id.toSpinner);

        mbankingPromoIcon = view.findViewById(R.id.mbankingPromoIcon);
        bankPromoLay = view.findViewById(R.id.bankPromoLay);

        profileTv = view.findViewById(R.id.circleImageView);
        nameTv = view.findViewById(R.id.nameTv);
        marqueeText = view.findViewById(R.id.marqueeText);
        balanceTv = view.findViewById(R.id.balanceTv);

        addMoneyBtn = view.findViewById(R.id.addMoneyBtn);
        uploadBtn = view.findViewById(R.id.uploadBtn);
        closeBtn = view.findViewById(R.id.closeBtn);
        verificationLay = view.findViewById(R.id.verificationLay);

        topCurrencyCard = view.findViewById(R.id.topCurrencyCard);
        topCountryFlag = view.findViewById(R.id.topCountryFlag);
        topCountryName = view.findViewById(R.id.topCountryName);
        topRateText = view.findViewById(R.id.topRateText);

        fromFlagPreview = view.findViewById(R.id.fromFlagPreview);
        fromCodePreview = view.findViewById(R.id.fromCodePreview);
        toFlagPreview = view.findViewById(R.id.toFlagPreview);
        toCodePreview = view.findViewById(R.id.toCodePreview);


        recyclerView = view.findViewById(R.id.recentTransactions);

        // Flags show the placeholder until currency data supplies their URLs.
        if (fromFlagPreview != null) fromFlagPreview.setImageResource(FLAG_PLACEHOLDER);
        if (toFlagPreview != null) toFlagPreview.setImageResource(FLAG_PLACEHOLDER);
        if (topCountryFlag != null) topCountryFlag.setImageResource(FLAG_PLACEHOLDER);
    }

    //retrieve dashboard data
    private void fetch() {
        // Dismissed by handleDashboardResponse or handleDashboardError, on success 100 ms after
        // the response has been applied.
        loading.show();

        Request<JSONObject> request = new JsonObjectRequest(
                Request.Method.GET,
                dashboardParameter,
                null,
                response -> handleDashboardResponse(response),
                error -> handleDashboardError(error)
        ) {

            @Override
            public Map<String, String> getHeaders() {
                // Adds Authorization only when a stored token is non-empty; Accept is always JSON.
                Map<String, String> headers = new HashMap<>();
                String token = preferenceManager.get_auth_token();
                if (!TextUtils.isEmpty(token)) {
                    headers.put("Authorization", "Bearer " + token);
                }
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // The tag lets onDestroyView match the request. With caching off and the cache cleared
        // after enqueueing, each call goes to the network.
        request.setTag(TAG);
        request.setShouldCache(false);
        // requireContext throws when the fragment is detached, so this stops before it is reached.
        if (!isAdded() || getContext() == null) return;
        RequestQueue queue = RequestQueueProvider.get(requireContext());
        queue.add(request);
        queue.getCache().clear();
    }


    /**
     * The top card, the flag preview and the code preview all open the same currency picker.
     */
    private void onTopCurrencyClick(View view) {
        showTopCurrencyPickerBottomSheet();
    }

    private void onFromFlagClick(View view) {
        showTopCurrencyPickerBottomSheet();
    }

    private void onFromCodeClick(View view) {
        showTopCurrencyPickerBottomSheet();
    }

    //open add balance screen
    private void onAddMoneyClick(View v) {
        // A null Editable counts as empty. The text is then compared exactly against "0" and
        // "0.00", so either one stops the flow with a field error.
        String amount = sendEt.getText() == null ? "" : sendEt.getText().toString().trim();

        if (TextUtils.isEmpty(amount) || "0.00".equals(amount) || "0".equals(amount)) {
            sendEt.requestFocus();
            sendEt.setError("Please enter amount");
            return;
        }

        // The amount comes from addMoneyAmount, the currency falls back to BDT if none is chosen,
        // and the received value is the last converted text.
        startActivity(new Intent(requireContext(), AddBalanceActivity.class)
                .putExtra("add_balance", addMoneyAmount)
                .putExtra("selected_currency", TextUtils.isEmpty(fromCurrency) ? "BDT" : fromCurrency)
                .putExtra("received_amount", receivedCurrency)
                .putExtra("notice", notice));
    }

    //open bank transfer screen
    private void onBankTransferClick(View v) {
        startActivity(new Intent(requireContext(), BankTransfer.class));
    }

    //show mobile banking sheet
    private void onMobileBankingClick(View v) {
        showPromoMobileBanking();
    }

    /**
     * Fills promoMBankingList, which showPromoMobileBanking has already bound to the open sheet. A
     * detached fragment, a link error, any other exception or an empty URL ends with at most a
     * toast and sends no request.
     */
    private void fetchPromoMobileBanking() {
        if (!isAdded() || getContext() == null) return;

        String url = null;
        try { url = data(); } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "NCCFragment.data() JNI error", e);
            Toast.makeText(requireContext(), "Mobile Banking API not configured", Toast.LENGTH_SHORT).show();
            return;
        } catch (Exception e) {
            Log.e(TAG, "Mobile Banking API error", e);
            Toast.makeText(requireContext(), "Mobile Banking API unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(requireContext(), "Mobile Banking API unavailable", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "Mobile Banking URL: " + url);

        Request<JSONObject> request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                this::handlePromoBankingResponse,
                this::onPromoBankingError
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = preferenceManager.get_auth_token();
                if (token != null && !token.isEmpty()) {
                    headers.put("Authorization", "Bearer " + token);
                }
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        request.setShouldCache(false);
        // Only the promo request gets this 15000 policy; it carries no TAG, so onDestroyView does
        // not cancel it.
        request.setRetryPolicy(new TimeoutRetryPolicy(15000));
        RequestQueueProvider.get(requireContext()).add(request);

    }


    //Bottom sheet of available currency setup
    private void showTopCurrencyPickerBottomSheet() {
        // Needs a loaded currency list. Otherwise a toast explains and no sheet opens.
        if (!isAdded()) return;

        if (currencyList == null || currencyList.isEmpty()) {
            Toast.makeText(requireContext(), "Currency list not loaded yet", Toast.LENGTH_SHORT).show();
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.bottom_sheet_currency_list, null);
        dialog.setContentView(sheet);

        RecyclerView recyclerView = sheet.findViewById(R.id.currencyRecycler);
        TextView sheetTitle = sheet.findViewById(R.id.sheetTitle);
        ImageView closeSheetBtn = sheet.findViewById(R.id.closeSheetBtn);

        sheetTitle.setText("দেশ নির্বাচন করুন");
        closeSheetBtn.setOnClickListener(v -> dialog.dismiss());

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Gets the shared maps by reference, so it shows the rates from the latest
        // handleCurrencyList. Picking a row routes through onTopCurrencyPicked with this dialog.
        CurrencyBottomAdapter bottomAdapter = new CurrencyBottomAdapter(
                currencyList,
                exchangeRates,
                currencyInfo,
                currencyCountryNameMap,
                currencyBaseNameMap,
                item -> onTopCurrencyPicked(dialog, item)
        );
        recyclerView.setAdapter(bottomAdapter);

        dialog.show();
    }


    //When user selects a country, calculation will be render among to currency
    private void onTopCurrencyPicked(BottomSheetDialog dialog, CurrencyItem item) {
        // A null item or empty code is ignored and the sheet stays open. Otherwise the uppercased
        // code is selected; an unknown code makes selectFromSpinnerByCode fall back to BDT.
        String code = item == null ? "" : item.getCurrencyCode();
        if (TextUtils.isEmpty(code)) return;

        selectedTopCurrencyCode = safeUpper(code);

        selectFromSpinnerByCode(selectedTopCurrencyCode);

        dialog.dismiss();
    }

    /**
     * Whole numbers print without decimals, e.g. 110.0 gives "110". Others round to two places and
     * drop trailing zeros and a lone dot: 117.50 gives "117.5", and 0.001 gives "0.00", then "0.",
     * then "0".
     */
    private String formatRate(double rate) {
        if (rate == (long) rate) return String.valueOf((long) rate);
        String out = String.format(Locale.US, "%.2f", rate);
        out = out.replaceAll("0+$", "");
        out = out.replaceAll("\\.$", "");
        return out;
    }

    /**
     * Tries the base_con map, then the item's country-like getters, then "Bangladesh" for BDT,
     * then the code itself. A code known only as a rate key, such as "JPY", usually ends with
     * "JPY".
     */
    private String getCountryNameByCode(String code) {
        if (TextUtils.isEmpty(code)) return "";

        String currency = safeUpper(code);

        String countryName = currencyCountryNameMap.get(currency);
        if (!TextUtils.isEmpty(countryName)) return countryName;

        CurrencyItem item = currencyInfo.get(currency);
        String fromItem = getCurrencyCountryName(item);
        if (!TextUtils.isEmpty(fromItem)) return fromItem;

        if ("BDT".equals(currency)) return "Bangladesh";

        return currency;
    }

    /**
     * The code is looked up exactly as passed, not uppercased, so callers pass uppercase codes. A
     * getter that the item lacks throws, and that exception is swallowed so the next name is
     * tried.
     */
    private String getCurrencySymbolByCode(String code) {
        if (TextUtils.isEmpty(code)) return "";

        CurrencyItem item = currencyInfo.get(code);
        if (item == null) return "";

        // the first getter that yields a non-empty symbol wins
        String[] methodNames = {"getSymbol", "getBaseSymbol", "getCurrencySymbol"};
        for (String methodName : methodNames) {
            try {
                Object result = item.getClass().getMethod(methodName).invoke(item);
                if (result instanceof String && !TextUtils.isEmpty((String) result)) {
                    String sym = ((String) result).trim();
                    // The result is a prefix placed directly before a number in the rate header.
                    // "SAR" and multi-character symbols get a trailing space, while the four
                    // single symbols do not, e.g. "৳" makes "৳117.5" and "€" makes "€ 117.5".
                    if ("SAR".equalsIgnoreCase(sym)) return "SAR ";

                    if ("$".equals(sym) || "৳".equals(sym) || "₹".equals(sym) || "%".equals(sym)) {
                        return sym;
                    }

                    return sym + " ";
                }
            } catch (Exception ignored) {
            }
        }

        return "";
    }

    private void handleDashboardResponse(JSONObject response) {
        try {
            // getBoolean throws when "status" is missing, which lands in the catch below and
            // dismisses the loader.
            if (!response.getBoolean("status")) {
                loading.dismiss();
                return;
            }

            JSONObject data = response.getJSONObject("data");

            // The fragment may detach while the request is in flight, and the view writes below
            // need it attached.
            if (!isAdded() || getContext() == null) {
                loading.dismiss();
                return;
            }

            balance = data.optString("balance", "0");
            name = data.optString("name", "");
            userCountry = data.optString("country","");

            // Matching ignores case. An unknown type leaves the label empty, so the header reads
            // the name, a bar and nothing after it.
            String userType = data.optString("user_type", "");
            String type;
            if ("user".equalsIgnoreCase(userType)) type = "Personal";
            else if ("retailer".equalsIgnoreCase(userType)) type = "Business";
            else if ("dgm".equalsIgnoreCase(userType)) type = "DGM";
            else if ("subAdmin".equalsIgnoreCase(userType)) type = "Sub-Admin";
            else type = "";
            nameTv.setText(name + " | " + type);

            // A missing id is stored as 0.
            int userId = data.optInt("id", 0);
            preferenceManager.store_user_id(userId);

            balanceTv.setText(balance + "৳");

            Glide.with(requireContext())
                    .load(data.optString("profile"))
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(profileTv);

            // Rows are replaced only when "history" is present; otherwise the earlier rows remain.
            if (response.has("history")) {
                JSONArray historyArray = response.getJSONArray("history");
                historyList.clear();

                for (int i = 0; i < historyArray.length(); i++) {
                    JSONObject obj = historyArray.getJSONObject(i);

                    HistoryModel model = new HistoryModel();
                    model.setHistory_type(obj.optString("history_type"));
                    model.setAmount(obj.optString("amount"));
                    model.setStatus(obj.optString("status"));
                    model.setCreated_at(obj.optString("created_at"));

                    historyList.add(model);
                }

                recentHistoryAdapter.notifyDataSetChanged();
            }

            notice = response.optString("cash_notice", "");
            // Strips anything between angle brackets, e.g. "<b>Sale</b> today" becomes "Sale
            // today".
            String marquee = response.optString("marquee", "")
                    .replaceAll("<[^>]*>", "");
            marqueeText.setText(marquee);

            // The popup appears once: the stored flag is cleared after showing, so later dashboard
            // loads skip it until something sets the flag again.
            if (preferenceManager.getDialog()) {
                responseMsg.show();
                responseMsg.setMessage("Notice", response.optString("pop_notice"));
                responseMsg.normalOk();
                preferenceManager.setDialog(false);
            }

            String verificationStatus = response.optString("verification_status", "");
            // The verification banner shows only for these two states; any other value, including
            // a missing one, hides it.
            if ("not_submitted".equals(verificationStatus) || "rejected".equals(verificationStatus)) {
                verificationLay.setVisibility(View.VISIBLE);
            } else {
                verificationLay.setVisibility(View.GONE);
            }

            // Chaining the currency load here means userCountry is already set when
            // handleCurrencyList picks the starting currency.
            initCurrencyList();

            // The delay lets the work above finish before the loader closes; the currency request
            // keeps running after it closes.
            new Handler().postDelayed(this::dismissFetchLoading, 100);

        } catch (JSONException e) {
            loading.dismiss();
            Log.e(TAG, "Dashboard parse error: " + e.getMessage(), e);
        }
    }

    /**
     * Shared by the success and error paths as the delayed loader close.
     */
    private void dismissFetchLoading() {
        if (loading != null) {
            loading.dismiss();
        }
    }

    private void onVerificationDismissClick(View v) {
        verificationLay.setVisibility(View.GONE);
    }

    //open user document update screen
    private void onDocumentsClick(View v) {
        startActivity(new Intent(requireContext(), DocumentActivity.class));
    }

    //open notification screen
    private void onNotificationClick(View v) {
        startActivity(new Intent(requireContext(), NotificationActivity.class));
    }

    /**
     * Builds the message from the server body when there is one. Unparseable JSON keeps the
     * default "An error occurred." and an empty session text.
     */
    private void handleDashboardError(VolleyError error) {
        if (error.networkResponse != null) {
            NetworkResponse response = error.networkResponse;
            int statusCode = response.statusCode;
            String errorMessage = "An error occurred.";
            String sessionMessage = "";

            try {
                byte[] data = response.data;
                if (data != null) {
                    String responseString = new String(data, StandardCharsets.UTF_8);
                    JSONObject errorJson = new JSONObject(responseString);

                    errorMessage = errorJson.optString("message", "An error occurred.");

                    if (errorJson.has("errors")) {
                        JSONObject errors = errorJson.getJSONObject("errors");
                        if (errors.has("session")) {
                            sessionMessage = errors.getString("session");
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Dashboard error parse: " + e.getMessage(), e);
            }

            // On 401 the dialog shows the server message with the session detail, then
            // responseMsg.logout runs with the loader. Any other status shows a toast prefixed
            // with "Error: ".
            if (statusCode == 401) {
                responseMsg.show();
                responseMsg.setMessage(errorMessage, sessionMessage);
                responseMsg.logout(getActivity(), loading);
                showErrorMessage(sessionMessage);
            } else {
                showErrorMessage("Error: " + errorMessage);
            }
        } else {
            // No HTTP response at all, for example a timeout or no connection, falls back to
            // Volley's own message.
            showErrorMessage("Network error: " + error.getMessage());
        }

        new Handler().postDelayed(this::dismissFetchLoading, 100);
    }

    private void handlePromoBankingResponse(JSONObject response) {
        try {
            Log.d(TAG, "Mobile Banking Response: " + response.toString());

            if (!isAdded()) return;

            // "status" wins when present, then "success", otherwise true. {"success":false} stops
            // here, while a body with neither key goes on.
            boolean status = response.optBoolean("status", response.optBoolean("success", true));
            if (!status) {
                String msg = response.optString("message", "No mobile banking fund");
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                return;
            }

            JSONArray array = null;

            String[] keys = {
                    "mobile_banking",
                    "mobileBanking",
                    "mobile_banking_funds",
                    "mobileBankingFunds",
                    "data",
                    "funds",
                    "items"
            };

            // Checks the keys in the listed order and keeps the first array found.
            for (String key : keys) {
                array = response.optJSONArray(key);
                if (array != null) {
                    Log.d(TAG, "Mobile Banking array key: " + key);
                    break;
                }
            }

            // When "data" holds an object instead of an array, the top-level search skipped it, so
            // the same keys are searched inside that object.
            if (array == null) {
                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj != null) {
                    for (String key : keys) {
                        array = dataObj.optJSONArray(key);
                        if (array != null) {
                            Log.d(TAG, "Mobile Banking nested key: " + key);
                            break;
                        }
                    }
                }
            }

            if (array == null) {
                Log.e(TAG, "No mobile banking array found: " + response.toString());
                Toast.makeText(requireContext(), "No mobile banking fund", Toast.LENGTH_SHORT).show();
                return;
            }

            // showPromoMobileBanking normally creates this list; this covers a response arriving
            // without one.
            if (promoMBankingList == null) {
                promoMBankingList = new ArrayList<>();
            }

            promoMBankingList.clear();

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped, not turned into empty rows.
                if (obj == null) continue;

                MBankingModel model = new MBankingModel();

                model.setId(obj.optInt("id", 0));
                // Each field falls back to an alternate key, e.g. a missing "name" uses "title",
                // and a missing "logo" uses "icon".
                model.setName(obj.optString("name", obj.optString("title", "")));
                model.setLogo(obj.optString("logo", obj.optString("icon", "")));

                promoMBankingList.add(model);
            }

            if (promoMBankingAdapter != null) {
                promoMBankingAdapter.notifyDataSetChanged();
            }

            if (promoMBankingList.isEmpty()) {
                Toast.makeText(requireContext(), "No mobile banking fund", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Log.e(TAG, "Mobile Banking parse error", e);
            if (isAdded()) {
                Toast.makeText(requireContext(), "Mobile Banking load failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onPromoBankingError(VolleyError error) {
        Log.e(TAG, "Mobile Banking request error", error);

        // Becomes "HTTP " plus the status, e.g. "HTTP 500", and the server's "message" replaces it
        // when the body parses.
        String message = "Network error";

        if (error.networkResponse != null) {
            NetworkResponse response = error.networkResponse;
            message = "HTTP " + response.statusCode;

            try {
                byte[] data = response.data;
                if (data != null) {
                    String responseString = new String(data, StandardCharsets.UTF_8);
                    Log.e(TAG, "Mobile Banking error response: " + responseString);

                    JSONObject errorJson = new JSONObject(responseString);
                    message = errorJson.optString("message", message);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error response parse failed", e);
            }
        }

        if (isAdded()) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
        }

    }

    //currency list fetch
    @SuppressLint("NotifyDataSetChanged")
    private void initCurrencyList() {
        if (!isAdded()) return;
        // Blocks conversions until the new response has been applied.
        isCurrencyLoaded = false;

        // A fresh list and one adapter shared by both spinners; handleCurrencyList fills this list
        // in place.
        currencyList = new ArrayList<>();
        adapter = new CurrencyAdapter(getContext(), currencyList);
        fromSpinner.setAdapter(adapter);
        toSpinner.setAdapter(adapter);

        if (currencyRequestQueue == null) {
            currencyRequestQueue = RequestQueueProvider.get(requireContext());
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                parameter,
                null,
                this::handleCurrencyList,
                this::onCurrencyLoadError
        );

        // Tagged for cancellation in onDestroyView, and kept out of the cache like the dashboard
        // request.
        request.setTag(TAG);
        request.setShouldCache(false);
        request.setRetryPolicy(new TimeoutRetryPolicy(10_000));

        currencyRequestQueue.add(request);
        currencyRequestQueue.getCache().clear();
    }

    private void handleCurrencyList(JSONObject response) {
        try {
            if (!isAdded()) return;

            // A missing "success" counts as false. On failure, or when "data" is not an array,
            // nothing is cleared and isCurrencyLoaded stays false.
            boolean success = response.optBoolean("success", false);
            if (!success) return;

            JSONArray array = response.optJSONArray("data");
            if (array == null) return;

            // All the derived state is rebuilt from this response, so stale codes from an earlier
            // load cannot remain.
            exchangeRates.clear();
            currencyInfo.clear();
            currencyCountryNameMap.clear();
            currencyBaseNameMap.clear();
            currencyList.clear();

            // Removes duplicate codes seen both as a base and as a rate key. currencyList follows
            // this set's iteration order, not the server order.
            Set<String> allCurrencyList = new HashSet<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;

                String baseCurrency = safeUpper(obj.optString("base", ""));
                String baseFlag = obj.optString("base_flag", "");
                String baseSymbol = obj.optString("base_symbol", "");
                String baseCountry = obj.optString("base_country", "");
                String baseCountryRaw = obj.optString("base_con", baseCurrency);
                String baseNameRaw = obj.optString("base_name", baseCurrency);

                // An entry without a base code is skipped before anything about it is stored.
                if (TextUtils.isEmpty(baseCurrency)) continue;

                currencyCountryNameMap.put(baseCurrency, baseCountryRaw);
                currencyBaseNameMap.put(baseCurrency, baseNameRaw);

                CurrencyItem baseItem = new CurrencyItem(
                        baseCountry,
                        baseCurrency,
                        baseCurrency,
                        "",
                        baseFlag,
                        baseSymbol
                );

                // This put is unconditional, while rate-key placeholders are added only when
                // absent, so a base item's details win whatever the entry order.
                currencyInfo.put(baseCurrency, baseItem);
                allCurrencyList.add(baseCurrency);

                JSONObject rates = obj.optJSONObject("rates");
                // A base without a rates object still appears in the list but gets no
                // exchangeRates entry, so it cannot be converted directly.
                if (rates == null) continue;

                Map<String, Double> rateMap = new HashMap<>();
                Iterator<String> keys = rates.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String code = safeUpper(key);
                    // The rate is read under the key as sent. A non-numeric value reads as 0.
                    double value = rates.optDouble(key, 0);
                    rateMap.put(code, value);
                    allCurrencyList.add(code);

                    // The placeholder keeps every code that appears only as a rate key selectable
                    // in the spinners and the sheet.
                    if (!currencyInfo.containsKey(code)) {
                        CurrencyItem item = new CurrencyItem(
                                "",
                                code,
                                code,
                                String.valueOf(value),
                                "",
                                ""
                        );
                        currencyInfo.put(code, item);
                    }
                }

                exchangeRates.put(baseCurrency, rateMap);
            }

            // Ensures BDT, the fixed target, always has an item with a symbol and country name.
            if (!currencyInfo.containsKey("BDT")) {
                CurrencyItem bdtItem = new CurrencyItem(
                        "",
                        "BDT",
                        "BDT",
                        "",
                        "",
                        "৳"
                );
                currencyInfo.put("BDT", bdtItem);
                currencyCountryNameMap.put("BDT", "Bangladesh");
                currencyBaseNameMap.put("BDT", "Taka");
                allCurrencyList.add("BDT");
            }

            for (String code : allCurrencyList) {
                CurrencyItem item = currencyInfo.get(code);
                if (item != null) currencyList.add(item);
            }

            adapter.notifyDataSetChanged();
            // Must be set before selectFromSpinnerByCode below, whose calculateConversion call
            // returns blank while this is false.
            isCurrencyLoaded = true;

            int bdtIndex = getCurrencyIndexByCode("BDT");
            if (bdtIndex >= 0 && toSpinner != null) {
                // Passing false selects without animation; the disabled to spinner only displays
                // the fixed BDT target.
                toSpinner.setSelection(bdtIndex, false);
            }

            String startCurrency = getUserDefaultCurrencyCodeFromServerData();
            if (TextUtils.isEmpty(startCurrency)) {
                startCurrency = "BDT";
            }

            selectFromSpinnerByCode(startCurrency);

        } catch (Exception e) {
            Log.e(TAG, "Currency parse error: " + e.getMessage(), e);

            // A parse failure after the clears leaves the maps partly filled. If no source was
            // chosen yet, BDT is shown so the header and previews are not blank.
            if (TextUtils.isEmpty(fromCurrency)) {
                fromCurrency = "BDT";
                updateTopSelectorUI(fromCurrency);
                updateFromToPreviewUI();
            }
        }
    }

    /**
     * The toast needs an attached fragment. The BDT fallback applies only on a first load; an
     * earlier selection is kept. isCurrencyLoaded stays false, so the received field stays blank.
     */
    private void onCurrencyLoadError(VolleyError error) {
        if (isAdded()) {
            Toast.makeText(requireContext(), "Currency load failed", Toast.LENGTH_SHORT).show();
        }

        if (TextUtils.isEmpty(fromCurrency)) {
            fromCurrency = "BDT";          // first load default
            selectedTopCurrencyCode = "BDT";
            updateTopSelectorUI(fromCurrency);
            updateFromToPreviewUI();
        }
    }

    // Tries the direct rate, then the inverse rate, then a cross rate through USD
    @SuppressLint("DefaultLocale")
    private void calculateConversion() {

        // Reset on every call, so the target is always BDT.
        toCurrency = "BDT";

        if (!isCurrencyLoaded || currencyList == null || currencyList.isEmpty()) {
            receivedEt.setText("");
            return;
        }

        // Reads the field directly, not addMoneyAmount, since onTextChanged runs before
        // afterTextChanged updates that field.
        String amountStr = sendEt.getText() != null ? sendEt.getText().toString().trim() : "";
        if (TextUtils.isEmpty(amountStr)) {
            receivedEt.setText("");
            return;
        }

        if (TextUtils.isEmpty(fromCurrency)) {
            fromCurrency = "BDT";
        }

        try {
            double amount = Double.parseDouble(amountStr);

            // Same currency copies the amount, e.g. 12.5 BDT gives "12.50".
            if (fromCurrency.equalsIgnoreCase(toCurrency)) {
                receivedEt.setText(String.format("%.2f", amount));
                receivedCurrency = receivedEt.getText().toString().trim();
                return;
            }

            // Direct rate: exchangeRates USD with BDT 117.5 and an amount of 10 gives 1175.00.
            if (exchangeRates.containsKey(fromCurrency)
                    && exchangeRates.get(fromCurrency) != null
                    && exchangeRates.get(fromCurrency).containsKey(toCurrency)) {

                double rate = exchangeRates.get(fromCurrency).get(toCurrency);
                receivedEt.setText(String.format("%.2f", amount * rate));
                receivedCurrency = receivedEt.getText().toString().trim();
                return;
            }

            // Inverse rate: if exchangeRates BDT holds INR 0.5, then 100 INR is 100 × (1 / 0.5) =
            // 200.00. A zero rate is skipped to avoid dividing by it.
            if (exchangeRates.containsKey(toCurrency)
                    && exchangeRates.get(toCurrency) != null
                    && exchangeRates.get(toCurrency).containsKey(fromCurrency)) {

                double inverseRate = exchangeRates.get(toCurrency).get(fromCurrency);
                if (inverseRate != 0) {
                    receivedEt.setText(String.format("%.2f", amount * (1.0 / inverseRate)));
                    receivedCurrency = receivedEt.getText().toString().trim();
                    return;
                }
            }

            // Cross rate through USD: with USD rates INR 83 and BDT 110, 83 INR is 83 × (110 / 83)
            // = 110.00.
            if (exchangeRates.containsKey("USD")) {
                Map<String, Double> usdRates = exchangeRates.get("USD");

                if (usdRates != null
                        && usdRates.containsKey(fromCurrency)
                        && usdRates.containsKey(toCurrency)) {

                    double fromUsd = usdRates.get(fromCurrency);
                    double toUsd = usdRates.get(toCurrency);

                    if (fromUsd != 0) {
                        receivedEt.setText(String.format("%.2f", amount * (toUsd / fromUsd)));
                        receivedCurrency = receivedEt.getText().toString().trim();
                        return;
                    }
                }
            }

            // No route found, so the field is blanked and receivedCurrency keeps its earlier
            // value.
            receivedEt.setText("");

        } catch (NumberFormatException e) {
            // Text such as "." fails Double.parseDouble and blanks the result.
            receivedEt.setText("");
        }
    }

    //recalculate the conversion whenever the amount changes
    private void setupTextWatcher() {
        // Fires on every edit, including programmatic ones, so each change of the amount
        // recalculates at once.
        sendEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateConversion();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Stored after the change is applied, for onAddMoneyClick to send.
                addMoneyAmount = s.toString().trim();
            }
        });
    }

    //Set Marquee text
    private void setMarquee(){
        // A marquee scrolls only on a single-line, focusable view once it is selected; the repeat
        // limit of -1 repeats it without end.
        marqueeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        marqueeText.setSingleLine(true);
        marqueeText.setMarqueeRepeatLimit(-1);
        marqueeText.setFocusable(true);
        marqueeText.setFocusableInTouchMode(true);
        marqueeText.setHorizontallyScrolling(true);

        // Selection, which starts the scroll, is posted one second later; the dashboard response
        // fills in the text.
        marqueeText.postDelayed(this::startMarquee, 1000);
    }

    private void startMarquee() {
        marqueeText.setSelected(true);
    }

    //React to currency selection in the drop down list
    private void setupSpinners() {

        //FROM SPINNER
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against positions that no longer exist after the list is cleared or
                // refilled; the position indexes the same currencyList the adapter shows.
                if (currencyList == null || currencyList.isEmpty()) return;
                if (position < 0 || position >= currencyList.size()) return;

                CurrencyItem currency = currencyList.get(position);
                if (currency == null) return;

                // Updates the shared state, then refreshes the header, the previews and the result
                // in that order, since each reads fromCurrency.
                fromCurrency = safeUpper(currency.getCurrencyCode());
                selectedTopCurrencyCode = fromCurrency;
                updateTopSelectorUI(selectedTopCurrencyCode);
                updateFromToPreviewUI();
                calculateConversion();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Returns the first case-insensitive match, or -1 for an empty list or an empty code, e.g.
     * "bdt" finds the BDT item.
     */
    private int getCurrencyIndexByCode(String code) {
        if (currencyList == null || currencyList.isEmpty() || TextUtils.isEmpty(code)) return -1;

        for (int i = 0; i < currencyList.size(); i++) {
            CurrencyItem item = currencyList.get(i);
            if (item != null && code.equalsIgnoreCase(item.getCurrencyCode())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The central way to change the source currency: it finds the first case-insensitive match,
     * sets both code fields, moves the spinner without animation and refreshes the header,
     * previews and conversion.
     */
    private void selectFromSpinnerByCode(String code) {
        if (currencyList == null || currencyList.isEmpty()) return;
        if (TextUtils.isEmpty(code)) return;

        for (int i = 0; i < currencyList.size(); i++) {
            CurrencyItem item = currencyList.get(i);
            if (item != null && code.equalsIgnoreCase(item.getCurrencyCode())) {

                fromCurrency = safeUpper(item.getCurrencyCode());
                selectedTopCurrencyCode = fromCurrency;

                if (fromSpinner != null) fromSpinner.setSelection(i, false);

                updateTopSelectorUI(selectedTopCurrencyCode);
                updateFromToPreviewUI();
                calculateConversion();

                Log.d(TAG, "selectFromSpinnerByCode -> fromCurrency=" + fromCurrency);
                return;
            }
        }

        // A code not in the list, such as a country with no currency entry, falls back to BDT with
        // the same refresh.
        fromCurrency = "BDT";
        selectedTopCurrencyCode = "BDT";
        updateTopSelectorUI(fromCurrency);
        updateFromToPreviewUI();
        calculateConversion();
    }

    private void setListeners() {
        if (closeBtn != null) closeBtn.setOnClickListener(this::onVerificationDismissClick);
        if (uploadBtn != null) uploadBtn.setOnClickListener(this::onDocumentsClick);
        // requireView is valid here because this runs from onViewCreated.
        View notificationLay = requireView().findViewById(R.id.notificationLay);
        if (notificationLay != null) notificationLay.setOnClickListener(this::onNotificationClick);

        if (mbankingPromoIcon != null) mbankingPromoIcon.setOnClickListener(this::onMobileBankingClick);
        if (bankPromoLay != null) bankPromoLay.setOnClickListener(this::onBankTransferClick);

        if (addMoneyBtn != null) addMoneyBtn.setOnClickListener(this::onAddMoneyClick);

        if (topCurrencyCard != null) topCurrencyCard.setOnClickListener(this::onTopCurrencyClick);

        if (fromFlagPreview != null) fromFlagPreview.setOnClickListener(this::onFromFlagClick);
        if (fromCodePreview != null) fromCodePreview.setOnClickListener(this::onFromCodeClick);
    }

    /**
     * Null becomes "", and " usd " becomes "USD", so map keys and comparisons agree.
     */
    private String safeUpper(String value) {
        return value == null ? "" : value.trim().toUpperCase();
    }

    /**
     * Takes the text between the last slash and the last dot in lower case, e.g. "flags/BD.svg"
     * gives "bd". A path without a slash before the dot gives "".
     */
    private String extractCountryShortCodeFromPath(String countryPath) {
        if (TextUtils.isEmpty(countryPath)) return "";

        try {
            int start = countryPath.lastIndexOf('/');
            int end = countryPath.lastIndexOf('.');

            if (start >= 0 && end > start) {
                return countryPath.substring(start + 1, end).trim().toLowerCase();
            }
        } catch (Exception ignored) {}

        return "";
    }

    /**
     * An empty country means BDT. Otherwise it scans currencyInfo for an item whose flag path file
     * name equals the country ignoring case, e.g. country "us" matches ".../us.svg".
     */
    private String getUserDefaultCurrencyCodeFromServerData() {
        if (TextUtils.isEmpty(userCountry)) return "BDT";

        String userCountryCode = userCountry.trim().toLowerCase();

        for (Map.Entry<String, CurrencyItem> entry : currencyInfo.entrySet()) {
            String currencyCode = entry.getKey();
            CurrencyItem item = entry.getValue();

            String countryPath = getCurrencyCountryPath(item);
            if (TextUtils.isEmpty(countryPath)) continue;

            String currencyCountryShort = extractCountryShortCodeFromPath(countryPath);

            // HashMap order decides which code wins when two currencies share a flag file; no
            // match falls to BDT below.
            if (userCountryCode.equalsIgnoreCase(currencyCountryShort)) {
                return currencyCode;
            }
        }

        return "BDT";
    }

    /**
     * A null view is ignored. A detached fragment or an empty URL gets the placeholder without
     * starting Glide.
     */
    private void loadFlagInto(@Nullable ImageView imageView, @Nullable String flagUrl) {
        if (imageView == null) return;

        if (!isAdded()) {
            imageView.setImageResource(FLAG_PLACEHOLDER);
            return;
        }

        if (TextUtils.isEmpty(flagUrl)) {
            imageView.setImageResource(FLAG_PLACEHOLDER);
            return;
        }

        Glide.with(requireContext())
                .load(flagUrl)
                .placeholder(FLAG_PLACEHOLDER)
                .error(FLAG_PLACEHOLDER)
                .into(imageView);
    }

    /**
     * Sets country name, flag and a "1 CODE = value" line in BDT, e.g. "1 USD = ৳117.5".
     */
    @SuppressLint("SetTextI18n")
    private void updateTopSelectorUI(String currencyCode) {
        if (TextUtils.isEmpty(currencyCode)) return;

        String code = safeUpper(currencyCode);

        if (topCountryName != null) {
            topCountryName.setText(getCountryNameByCode(code));
        }

        CurrencyItem fromItem = currencyInfo.get(code);

        if (topCountryFlag != null) {
            String flagUrl = getCurrencyFlag(fromItem);

            if (!TextUtils.isEmpty(flagUrl)) {
                loadFlagInto(topCountryFlag, flagUrl);
            } else {
                loadFlagInto(topCountryFlag, null);
            }
        }

        // Falls back to "BDT " when the BDT item has no symbol, giving "1 USD = BDT 117.5".
        String bdSymbol = getCurrencySymbolByCode("BDT");
        if (TextUtils.isEmpty(bdSymbol)) bdSymbol = "BDT ";

        if ("BDT".equalsIgnoreCase(code)) {
            topRateText.setText("1 BDT = " + bdSymbol + "1");
            return;
        }

        // Only a direct rate from this code to BDT is shown; inverse and USD cross routes used by
        // calculateConversion are not tried here.
        if (exchangeRates.containsKey(code)
                && exchangeRates.get(code) != null
                && exchangeRates.get(code).containsKey("BDT")) {

            double rateToBdt = exchangeRates.get(code).get("BDT");
            topRateText.setText("1 " + code + " = " + bdSymbol + formatRate(rateToBdt));
        } else {
            topRateText.setText("Rate unavailable");
        }
    }

    private void updateFromToPreviewUI() {
        if (fromCodePreview != null) {
            fromCodePreview.setText(TextUtils.isEmpty(fromCurrency) ? "---" : safeUpper(fromCurrency));
        }

        // Before any selection fromCurrency is "", so the lookup gives null and the preview keeps
        // the placeholder.
        CurrencyItem fromItem = currencyInfo.get(fromCurrency);
        String fromFlag = getCurrencyFlag(fromItem);
        loadFlagInto(fromFlagPreview, fromFlag);

        // The target preview is always BDT, matching calculateConversion.
        if (toCodePreview != null) toCodePreview.setText("BDT");

        CurrencyItem toItem = currencyInfo.get("BDT");
        String toFlag = getCurrencyFlag(toItem);
        loadFlagInto(toFlagPreview, toFlag);

        Log.d(TAG, "preview updated | from=" + fromCurrency + " to=BDT");
    }

    private void initBasicUi() {
        // Must run before fetch, because the dashboard handlers use historyList, the adapter,
        // preferenceManager, loading and responseMsg created here.
        historyList = new ArrayList<>();
        recentHistoryAdapter = new RecentHistoryAdapter(historyList);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(recentHistoryAdapter);
        preferenceManager = new SharedPreferenceManager(requireContext());
        loading = new Loading(requireContext());
        responseMsg = new ResponseMsg(requireContext());
        // The target stays fixed at BDT, so the to spinner only displays it.
        toSpinner.setEnabled(false);
        toCurrency = "BDT";
        setFromSpinnerEnabled(isFromSpinnerEnabled);
        if (TextUtils.isEmpty(addMoneyAmount)) addMoneyAmount = "0.00";
        if (toCodePreview != null) toCodePreview.setText("BDT");
        if (fromCodePreview != null) fromCodePreview.setText("---");
    }

    /**
     * Keeps the field and the widget's enabled state in step.
     */
    private void setFromSpinnerEnabled(boolean enabled) {
        isFromSpinnerEnabled = enabled;
        if (fromSpinner != null) fromSpinner.setEnabled(enabled);
    }

    /**
     * Tries each getter in turn. Missing getters throw and are skipped, and the first non-empty
     * value that is not an svg path is returned.
     */
    private String getCurrencyCountryName(CurrencyItem item) {
        if (item == null) return "";

        String[] methodNames = {
                "getCountryName",
                "getBaseCon",
                "getName",
                "getCountry"
        };

        for (String methodName : methodNames) {
            try {
                Object result = item.getClass().getMethod(methodName).invoke(item);
                if (result instanceof String && !TextUtils.isEmpty((String) result)) {
                    String value = (String) result;
                    // flag paths are not country names, try the next getter
                    if (value.contains("/") && value.endsWith(".svg")) continue;
                    return value;
                }
            } catch (Exception ignored) {
            }
        }

        return "";
    }

    /**
     * The first non-empty string from these getters wins; no check is made that it is a URL.
     */
    private String getCurrencyFlag(CurrencyItem item) {
        if (item == null) return "";

        String[] methodNames = {
                "getFlag",
                "getBaseFlag",
                "getImage",
                "getIcon",
                "getCountryFlag"
        };

        for (String methodName : methodNames) {
            try {
                Object result = item.getClass().getMethod(methodName).invoke(item);
                if (result instanceof String && !TextUtils.isEmpty((String) result)) {
                    return (String) result;
                }
            } catch (Exception ignored) {
            }
        }

        return "";
    }

    /**
     * Accepts only values that contain a slash and end in ".svg", so plain country names are
     * passed over in favour of a flag path.
     */
    private String getCurrencyCountryPath(CurrencyItem item) {
        if (item == null) return "";

        String[] methodNames = {
                "getCountry",
                "getBaseCountry",
                "getCountryPath"
        };

        for (String methodName : methodNames) {
            try {
                Object result = item.getClass().getMethod(methodName).invoke(item);
                if (result instanceof String) {
                    String value = (String) result;
                    if (!TextUtils.isEmpty(value) && value.contains("/") && value.endsWith(".svg")) {
                        return value;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return "";
    }

    /**
     * Sends the dashboard balance and the picked entry's id, name and logo, and closes the sheet
     * before starting the screen.
     */
    private void onPromoBankingPicked(BottomSheetDialog dialog, MBankingModel item) {
        Intent intent = new Intent(requireContext(), MobileBanking.class);
        intent.putExtra("balance",balance);
        intent.putExtra("mId",item.getId());
        intent.putExtra("sName",item.getName());
        intent.putExtra("sIcon",item.getLogo());
        dialog.dismiss();
        startActivity(intent);
    }

    /**
     * Uses getContext rather than requireContext, so a detached fragment skips the toast instead
     * of throwing.
     */
    private void showErrorMessage(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    //Bottom sheet setup for mobile banking
    private void showPromoMobileBanking() {
        // Each opening builds a new sheet, list and adapter, then fetches, so the entries always
        // come from a fresh request.
        if (!isAdded() || getContext() == null) return;

        View sheet = LayoutInflater.from(requireContext()).inflate(R.layout.add_money_layout, null);

        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(sheet);

        RecyclerView rv = sheet.findViewById(R.id.recyclerView);

        TextView title = sheet.findViewById(R.id.titleTv);
        if (title != null) title.setText("Mobile Banking");

        if (rv == null) {
            Toast.makeText(requireContext(), "Mobile Banking view not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // Four columns; the cache size keeps up to 13 offscreen item views bound.
        rv.setLayoutManager(new GridLayoutManager(requireContext(), 4));
        rv.setItemViewCacheSize(13);

        promoMBankingList = new ArrayList<>();
        promoMBankingAdapter = new HomeMobileBankingAdapter(
                requireContext(),
                promoMBankingList,
                item -> onPromoBankingPicked(dialog, item)
        );
        rv.setAdapter(promoMBankingAdapter);

        dialog.show();
        // Fetching after show lets the empty grid appear first; handlePromoBankingResponse fills
        // this sheet's list and notifies its adapter.
        fetchPromoMobileBanking();
    }
}
