/*
 * Runs the registration screens: it fills the country spinner from a server list, checks the
 * profile form, posts either the profile or a mail address and password as JSON, and on success
 * loads a login page into the activity's WebView. setupListeners wires the buttons and selectors
 * and starts loadCountries. The reply to loadCountries writes the activity's countryIds and
 * countries arrays, which validateInput, submitProfile and the spinner listener then index by
 * spinner position. Every request goes through OkHttp's enqueue, and view or dialog work from its
 * callbacks is posted through the shared Handler; most error dialogs finish the activity when
 * dismissed.
 */
package jalvidex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.appsflyer.AppsFlyerLib;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DeviceIdentity;
import util.HttpClients;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ProfileRegistration {
    /**
     * Activity that owns the views, progressDialog, webView, uuidStore, ssid and the country
     * arrays that this class reads and writes.
     */
    private MainActivity activity;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this object; the network callbacks depend on it to get back to that thread for view and
     * dialog work.
     */
    private Handler handler = new Handler();

    ProfileRegistration(MainActivity aActivity) {
        activity = aActivity;
    }

    // Dialog button that only dismisses the dialog
    private static class Close implements DialogInterface.OnClickListener {
        /**
         * The body is empty because an AlertDialog dismisses itself after a button click, so
         * nothing more is needed.
         */
        @Override
        public void onClick(DialogInterface dialog, int id) {
        }
    }

    /**
     * Checks the profile form; shows an alert and returns false when it is not valid.
     */
    private boolean validateInput() {
        // Checks run in a fixed order and stop at the first failure, so each attempt shows at most
        // one alert: a country is selected, its id is above zero, the nickname is present and
        // within length, and then, for country id 250 only, gender and birthday.
        Spinner sp = (Spinner) activity.findViewById(R.id.spinner1);
        // INVALID_ROW_ID means no row is selected, for example while the spinner has no adapter
        // because the country reply has not arrived yet.
        if (sp.getSelectedItemId() == AdapterView.INVALID_ROW_ID) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.msg_presalert_no_country_selected);
            builder.setPositiveButton(R.string.txt_preslide_close, new ProfileRegistration.Close());
            builder.setCancelable(false); // not cancelable with back key
            builder.show();
            return false;
        }

        // With an ArrayAdapter the item id equals the position, so spix indexes countryIds and
        // countries directly. Slot 0 is the placeholder with id "0", which fails the country check
        // below.
        int spix = (int) sp.getSelectedItemId();

        // country
        if (Integer.parseInt(activity.countryIds[spix]) <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.msg_presalert_no_country_selected);
            builder.setPositiveButton(R.string.txt_preslide_close, new ProfileRegistration.Close());
            builder.setCancelable(false);
            builder.show();
            return false;
        }
        // nickname
        EditText nickname = (EditText) activity.findViewById(R.id.EditText01);
        // Surrounding whitespace is trimmed first, so a nickname made only of spaces counts as
        // empty.
        String s_nickname = nickname.getText().toString().trim();
        if (s_nickname.length() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.msg_presalert_no_nickname);
            builder.setPositiveButton(R.string.txt_preslide_close, new ProfileRegistration.Close());
            builder.setCancelable(false);
            builder.show();
            return false;
        }

        // The limit comes from the nickname_max integer resource. String.length counts UTF-16
        // units, so a character outside the Basic Multilingual Plane counts as two toward it.
        if (s_nickname.length() > activity.getResources().getInteger(R.integer.nickname_max)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.msg_presalert_too_long_nickname);
            builder.setPositiveButton(R.string.txt_preslide_close, new ProfileRegistration.Close());
            builder.setCancelable(false);
            builder.show();
            return false;
        }
        // gender
        Log.i("registprof", "spix:" + Integer.toString(spix));
        Log.i("registprof", "countryIDs[spix]:" + activity.countryIds[spix]);

        // Gender and birthday are required only for country id 250; for any other country the
        // method returns true once the nickname checks pass.
        if (Integer.parseInt(activity.countryIds[spix]) == 250) {
            RadioGroup radiogroup = (RadioGroup) activity.findViewById(R.id.RadioGroup01);
            int radioid = radiogroup.getCheckedRadioButtonId();
            // Either radio button satisfies the gender check, but only RadioButton02 also requires
            // a birthday; with RadioButton01 the birthday field is never read.
            if (radioid == R.id.RadioButton02 || radioid == R.id.RadioButton01) {
                if (radiogroup.getCheckedRadioButtonId() == R.id.RadioButton02) {
                    EditText year = (EditText) activity.findViewById(R.id.EditText02);
                    String encYear = year.getText().toString();

                    // formatBirthday returns null for anything that is not a real past date in
                    // yyyymmdd form, for example 19900230, an empty field, or a date after today.
                    if (formatBirthday(encYear) == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.msg_presalert_no_birthday);
                        builder.setPositiveButton(R.string.txt_preslide_close, new ProfileRegistration.Close());
                        builder.setCancelable(false);
                        builder.show();
                        return false;
                    }
                }

            } else {

                // Reached when neither button is checked, where getCheckedRadioButtonId returns
                // -1.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.msg_presalert_no_gender);
                builder.setPositiveButton(R.string.txt_preslide_close, new ProfileRegistration.Close());
                builder.setCancelable(false);
                builder.show();
                return false;
            }
        }
        return true;
    }

    /**
     * formatBirthday
     * @param birthday birthday as yyyymmdd
     * @return Formatted Birthday ( yyyy/MM/dd ) or null
     */
    private String formatBirthday(String birthday) {

        // Input of any length other than eight characters fails here, before the slicing below can
        // run past the end; for example 1990315 returns null.
        if (birthday.length() != 8) {
            return null;
        }
        // yyyymmdd
        String fmBirthday = new String();
        // The text is rebuilt from fixed slices into yyyy/MM/dd, so 19900315 becomes 1990/03/15.
        // Non-digit characters are not checked here; the strict parse below rejects them.
        fmBirthday += birthday.substring(0, 4);
        fmBirthday += "/";
        fmBirthday += birthday.substring(4, 6);
        fmBirthday += "/";
        fmBirthday += birthday.substring(6, 8);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        try {

            // Non-lenient parsing rejects impossible fields such as month 13 or 1990/02/30, which
            // a lenient format would roll over into a later date.
            sdf.setLenient(false);
            sdf.parse(fmBirthday);
        } catch (ParseException e) {
            Log.i("regprof", "parseexeption:" + e.getLocalizedMessage());
            return null;
        }
        // Not Accept future date
        Calendar c1 = Calendar.getInstance();
        // After parse, the formatter's calendar holds the parsed date with no time set, which is
        // midnight. Comparing epoch milliseconds with >= means a birthday of today still passes,
        // because that midnight lies before the current instant, while tomorrow or later returns
        // null.
        Calendar c2 = sdf.getCalendar();
        long insert = c2.getTime().getTime();
        long now = c1.getTime().getTime();
        if (insert >= now) return null;
        return fmBirthday;
    }

    /**
     * Send Mail & Password to Server
     *
     */
    public void sendMailRegistration(String mailText,String passText) {

        // Check Apk Version
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo packageInfo = null;
        String version = null;
        try {
            // Looks up this app's own package; the catch shows an alert whose button finishes the
            // activity.
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            version = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.msg_alert_update_fail));
            builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });
            builder.show();

        }
        // show progress dialog
        activity.progressDialog.setMessage(activity.getText(R.string.msg_progress_registering_profile));
        // The dialog is hidden again by onFailure or by the retry button of the mismatch alert.
        activity.progressDialog.show();

        // Create User Identity
        DeviceIdentity uid = new DeviceIdentity(activity);
        // Create Json Data including mail and password
        String url = activity.getString(R.string.url_mailregist);
        // The uuid in the request body comes from DeviceIdentity. The login URL built after
        // success uses activity.uuidStore, itself a DeviceIdentity.
        String uu = uid.getUuid();


        // Body fields are uuid, mailtext and passtext. The mail address and password arrive
        // already trimmed and non-empty from the click handler in setupListeners.
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uu);
            json.put("mailtext",mailText);
            json.put("passtext",passText);
        } catch (JSONException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.msg_alert_update_fail));
            builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });
            builder.show();
        }

        OkHttpClient httpClient = HttpClients.getClient();
        MediaType mediaType = MediaType.get("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType,json.toString());
        Request request = new Request.Builder().url(url).post(requestBody).build();

        // enqueue returns at once, and the Callback runs later on an OkHttp worker thread, so
        // every dialog and view step inside it is wrapped in handler.post.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // @UI context
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On a network failure the progress dialog is hidden first, then an alert
                        // is shown whose button finishes the activity.
                        activity.progressDialog.hide();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.msg_alert_no_server_connection));
                        builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        activity.finish();
                                    }
                                });
                        builder.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // @UI context
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                // The body is read as a string on the worker thread. A reply that is not JSON or
                // lacks a status key lands in the catch, shows the load-failure alert and returns.
                String targetjson = response.body().string();
                String status = null;
                try {
                    JSONObject ojs = new JSONObject(targetjson);
                    status = ojs.getString("status");
                } catch (JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.msg_alert_fail_to_load));
                            builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            activity.finish();
                                        }
                                    });
                            builder.show();
                        }
                    });
                    return;
                }
                // The status comparison ignores case, so success, Success and SUCCESS all count.
                if (status.equalsIgnoreCase("SUCCESS")) {

                    // Sets the activity's user type to 1, the same value submitProfile sets on its
                    // own success.
                    activity.userType = "1";
                    Map<String, Object> complete_registration_values = new HashMap<String, Object>();
                    complete_registration_values.put("af_registration_method", "regist");

                    // Reports an af_complete_registration event with method regist to the
                    // AppsFlyer SDK before the login page is posted.
                    AppsFlyerLib.getInstance().logEvent(activity,
                            "af_complete_registration",complete_registration_values);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new PageSwitcher(activity);
                            // The query is built from m=ap, the activity's stored uuid and ssid,
                            // giving for example ?m=ap&uuid=U&ssid=S appended to url_ssid_login.
                            // The values are concatenated as they are, with no URL encoding.
                            String pStr = "?m=ap";
                            pStr += "&uuid=" + activity.uuidStore.getUuid();
                            pStr += "&ssid=" + activity.ssid;
                            activity.webView.loadUrl(activity.getString(R.string.url_ssid_login) + pStr);
                        }
                    });
                } else {
                    // Any other status shows an alert with a retry button whose click only hides
                    // the progress dialog and does not finish the activity.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.msg_alert_maildata_not_match));
                            builder.setPositiveButton(activity.getString(R.string.txt_preslide_retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            activity.progressDialog.hide();
                                        }
                                    });
                            builder.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the profile form to the server.
     */
    public void submitProfile() {

        // Check Apk Version
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo packageInfo = null;
        String version = null;
        try {
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            version = Integer.toString(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.msg_alert_update_fail));
            builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });
            builder.show();

        }
        // An invalid form returns here, before the progress dialog is shown or any request is
        // built.
        if (!validateInput()) return;

        // Build Data
        Spinner sp = (Spinner) activity.findViewById(R.id.spinner1);
        // validateInput has just confirmed a selected row with a positive id, so spix indexes
        // countries and countryIds directly.
        int spix = (int) sp.getSelectedItemId();

        EditText nickname = (EditText) activity.findViewById(R.id.EditText01);
        String s_nickname = nickname.getText().toString().trim();
        String s_country = activity.countries[spix];
        String s_countryid = activity.countryIds[spix];

        // Countries other than id 250 always send this fixed value; for 250 the yyyy/MM/dd result
        // of formatBirthday replaces it.
        String birthday = "1970-01-01";

        if (Integer.parseInt(activity.countryIds[spix]) == 250) {
            // Build Birthday
            EditText year = (EditText) activity.findViewById(R.id.EditText02);
            String encYear = year.getText().toString();

            String f_birthday = formatBirthday(encYear);
            // The fallback applies when RadioButton01 was chosen: validateInput skipped the
            // birthday check in that case, so an empty or invalid field yields null here and
            // 1970-01-01 is sent.
            birthday = f_birthday == null ? "1970-01-01" : f_birthday;
        }


        // show progress dialog
        activity.progressDialog.setMessage(activity.getText(R.string.msg_progress_registering_profile));
        activity.progressDialog.show();

        // Create User Identity
        DeviceIdentity uid = new DeviceIdentity(activity);
        String url = activity.getString(R.string.url_profileregist);
        String uu = uid.getUuid();
        //post http request


        JSONObject json = new JSONObject();
        try {
            // Body fields are the device uuid, the trimmed nickname, the selected countries entry,
            // its id and the birthday string.
            json.put("uuid", uu);
            json.put("nickname", s_nickname);
            json.put("country", s_country);
            json.put("country_id", s_countryid);
            json.put("birthday", birthday);
        } catch (JSONException e) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.msg_alert_update_fail));
            builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });
            builder.show();
        }


        OkHttpClient httpClient = HttpClients.getClient();
        MediaType mediaType = MediaType.get("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType,json.toString());
        Request request = new Request.Builder().url(url).post(requestBody).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // @UI context
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same failure handling as the mail path: hide the progress dialog, then
                        // show an alert that finishes the activity.
                        activity.progressDialog.hide();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.msg_alert_no_server_connection));
                        builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        activity.finish();
                                    }
                                });
                        builder.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // @UI context
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                String targetjson = response.body().string();
                String status = null;
                try {
                    JSONObject ojs = new JSONObject(targetjson);
                    status = ojs.getString("status");
                } catch (JSONException e) {


                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.msg_alert_fail_to_load));
                            builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            activity.finish();
                                        }
                                    });
                            builder.show();

                        }
                    });
                    return;
                }

                // Success is handled as in sendMailRegistration: user type 1, the completion
                // event, then the login URL in the main webView.
                if (status.equalsIgnoreCase("SUCCESS")) {

                    // backup User Type into Activity
                    activity.userType = "1";

                    Map<String, Object> complete_registration_values = new HashMap<String, Object>();
                    complete_registration_values.put("af_registration_method", "regist");
                    AppsFlyerLib.getInstance().logEvent(activity,
                            "af_complete_registration",complete_registration_values);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            new PageSwitcher(activity);
                            String pStr = "?m=ap";
                            pStr += "&uuid=" + activity.uuidStore.getUuid();
                            pStr += "&ssid=" + activity.ssid;
                            activity.webView.loadUrl(activity.getString(R.string.url_ssid_login) + pStr);
                        }
                    });

                } else {
                    // Unlike the mail path, any non-success status here shows a load-failure alert
                    // whose button finishes the activity, with no retry.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.msg_alert_fail_to_load));
                            builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            activity.finish();
                                        }
                                    });
                            builder.show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Loads the country list asynchronously into the spinner.
     * @param country spinner that receives the country list
     */
    public void loadCountries(Spinner country) {
        // The device's default language code, such as en or ja, is sent as the only request field,
        // l.
        String lang = Locale.getDefault().getLanguage();
        String url = activity.getString(R.string.url_countryprovider);

        JSONObject json = new JSONObject();
        try {
            json.put("l", lang);
        } catch (JSONException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.msg_alert_update_fail));
            builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });
            builder.show();
        }

        OkHttpClient httpClient = HttpClients.getClient();
        MediaType mediaType = MediaType.get("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(json.toString(),mediaType);
        Request request = new Request.Builder().url(url).post(requestBody).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // @UI context
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.progressDialog.hide();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.msg_alert_no_server_connection));
                        builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        activity.finish();
                                    }
                                });
                        builder.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // @UI context
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                // Both the status string and the country array must be present. A missing key or a
                // body that is not JSON throws JSONException and ends in the failure alert below.
                String targetjson = response.body().string();
                String status = null;
                JSONArray countryList = null;
                try {
                    JSONObject ojs = new JSONObject(targetjson);
                    status = ojs.getString("status");
                    countryList = ojs.getJSONArray("country");
                } catch (JSONException e) {


                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.progressDialog.hide();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.msg_alert_fail_to_load));
                            builder.setPositiveButton(activity.getString(R.string.txt_preslide_close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            activity.finish();
                                        }
                                    });
                            builder.show();

                        }
                    });
                    return;
                }

                if (status.equalsIgnoreCase("SUCCESS")) {
                    ArrayList<String> spAry = new ArrayList<String>();
                    // The arrays are one longer than the reply. Slot 0 is the placeholder with id
                    // "0", so spinner position i maps to countryIds[i] and countries[i]. They are
                    // replaced before setAdapter is posted, so onItemSelected always indexes the
                    // new arrays.
                    activity.countryIds = new String[countryList.length() + 1];
                    activity.countries = new String[countryList.length() + 1];
                    activity.countryIds[0] = "0";
                    activity.countries[0] = "";
                    spAry.add(activity.getString(R.string.txt_select));

                    for (int ix = 0; ix < countryList.length(); ix++) {
                        try {
                            // Each entry is read by index: 0 is the id, 1 goes to countries and is
                            // later sent as "country", and 4 is the label shown in the spinner.
                            JSONArray szOj = (JSONArray) countryList.get(ix);
                            activity.countryIds[ix + 1] = szOj.getString(0);
                            activity.countries[ix + 1] = szOj.getString(1);
                            spAry.add(szOj.getString(4));
                        } catch (JSONException e) {

                        }
                    }
                    // The closed spinner uses the countrylistuiitem layout and the open list uses
                    // countrylistuidropitem. The label list has the txt_select string at position
                    // 0 and then the field-4 labels in reply order.
                    final ArrayAdapter<String> sAdp = new ArrayAdapter<String>(activity,
                            R.layout.countrylistuiitem, spAry);
                    sAdp.setDropDownViewResource(R.layout.countrylistuidropitem);
                    // views may only be changed on the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Until this runs, the spinner has no adapter, so validateInput
                            // reports that no country is selected.
                            country.setAdapter(sAdp);
                        }
                    });

                } else {
                    // A non-success status offers a retry button that only reopens the countrylist
                    // panel through PageSwitcher; the request is not sent again here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.progressDialog.hide();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(activity.getString(R.string.msg_alert_update_fail));
                            builder.setPositiveButton(activity.getString(R.string.txt_preslide_retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            new PageSwitcher(activity).showPanel(R.id.countrylist);
                                        }
                                    });
                            builder.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Wires up the buttons, fields and selectors of the registration screens.
     */
    public void setupListeners() {

        // Button06 and Button03 only switch panels: the first to countrylist, the second back to
        // preslide.
        Button alreaddyhasaccount = (Button) activity.findViewById(R.id.Button06);
        alreaddyhasaccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new PageSwitcher(activity).showPanel(R.id.countrylist);
            }
        });

        Button cancelprof = (Button) activity.findViewById(R.id.Button03);
        cancelprof.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new PageSwitcher(activity).showPanel(R.id.preslide);
            }
        });

        /* Show Terms of Use */
        Button next = (Button) activity.findViewById(R.id.next01);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // This is the same gate that submitProfile applies, so the terms panel is reached
                // only with a complete form.
                if (!validateInput()) return;

                new PageSwitcher(activity).showPanel(R.id.termsofuse);

                // WebView02 is stored on the activity as backgroundWebView and configured again on
                // every click of next01.
                activity.backgroundWebView = (WebView) activity.findViewById(R.id.WebView02);

                final WebSettings webSettings2 = activity.backgroundWebView.getSettings();
                webSettings2.setBuiltInZoomControls(true);
                webSettings2.setJavaScriptEnabled(true);
                webSettings2.setLoadWithOverviewMode(true);
                webSettings2.setUseWideViewPort(true);
                webSettings2.setDomStorageEnabled(true); // WebStorage Locale Storage
                webSettings2.setCacheMode(WebSettings.LOAD_NO_CACHE);

                // An initial scale of 1, together with overview mode and a wide viewport, lets the
                // page start zoomed out to fit the view width.
                activity.backgroundWebView.setInitialScale(1);
                activity.backgroundWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                activity.backgroundWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        super.onProgressChanged(view, progress);
                    }
                });
                // next02, the profile submit button, is made visible when a page load in this view
                // finishes.
                activity.backgroundWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        activity.findViewById(R.id.next02).setVisibility(View.VISIBLE);
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return true;
                    }
                });
                final String urlStr = activity.getString(R.string.url_tosbackgroundsrv) + "?m=ap";

                // The cache is cleared here and LOAD_NO_CACHE is set above, so each visit fetches
                // the terms page from the server again.
                activity.backgroundWebView.clearCache(true);
                activity.backgroundWebView.loadUrl(urlStr);
            }
        });


        /*Mail Registration*/
        Button sendmailregister = (Button) activity.findViewById(R.id.sendMailRegister);
        sendmailregister.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The mail address and password are trimmed and must both be non-empty. Each
                // missing value gets its own non-cancelable alert, and only when both are present
                // is sendMailRegistration called.
                EditText mailForm = (EditText) activity.findViewById(R.id.mailText);
                String mailText = mailForm.getText().toString().trim();
                if (mailText.length() <= 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.msg_presalert_no_mailaddress);
                    builder.setPositiveButton(R.string.txt_preslide_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    builder.setCancelable(false); // not cancelable with back key
                    builder.show();
                } else {
                    EditText passForm = (EditText)activity.findViewById(R.id.passText);
                    String passText = passForm.getText().toString().trim();
                    if (passText.length() <= 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.msg_presalert_no_password);
                        builder.setPositiveButton(R.string.txt_preslide_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        builder.setCancelable(false); // not cancelable with back key
                        builder.show();
                    } else {
                        // Send Mail Registration

                        sendMailRegistration(mailText,passText);
                    }
                }


            }
        });


        /* Profile submit button */
        Button nextprof = (Button) activity.findViewById(R.id.next02);


        nextprof.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // submitProfile runs validateInput again itself, so this handler adds no checks of
                // its own.
                submitProfile();
            }
        });

        // Hide keyboard when nickname loses focus
        EditText nickname = (EditText) activity.findViewById(R.id.EditText01);
        nickname.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it
                            // explicitly; it runs only when the nickname field loses focus.
                            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
        );

        // country listener
        Spinner country = (Spinner) activity.findViewById(R.id.spinner1);
        // loadCountries returns at once; the listener attached next works on the arrays that its
        // reply fills in before the adapter is posted.
        loadCountries(country);
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                Log.i("registprof", "sp pos:" + Integer.toString(pos));
                // pos indexes countryIds, which loadCountries fills before the adapter is set.
                Log.i("registprof", "sp countryID:" + activity.countryIds[pos]);

                View bday = activity.findViewById(R.id.linearlay04);
                View bbtn = activity.findViewById(R.id.Button01);
                final RadioGroup radiogroup = (RadioGroup) activity.findViewById(R.id.RadioGroup01);

                // Country id 250 shows the birthday row linearlay04. Button01 is hidden in both
                // branches here and is shown again only by the gender listener.
                if (Integer.parseInt(activity.countryIds[pos]) == 250) {
                    bday.setVisibility(View.VISIBLE);
                    bbtn.setVisibility(View.INVISIBLE);

                } else {
                    bday.setVisibility(View.INVISIBLE);
                    bbtn.setVisibility(View.INVISIBLE);
                    // Switching to any other country drops the gender choice; clearCheck notifies
                    // onCheckedChanged with -1, which keeps Button01 hidden.
                    radiogroup.clearCheck();
                }
                Log.i("registprof", "sp radio:" + Integer.toString(radiogroup.getCheckedRadioButtonId()));
            }
            public void onNothingSelected(AdapterView parent) {
                // do nothing
            }
        });

        // gender listener
        RadioGroup radiogroup = (RadioGroup) activity.findViewById(R.id.RadioGroup01);
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.i("registprof", "radio:" + Integer.toString(checkedId));
                View bbtn = activity.findViewById(R.id.Button01);
                // Button01 is shown only while RadioButton02 is checked, matching validateInput,
                // where only that button requires a birthday.
                if (checkedId == R.id.RadioButton02) {
                    bbtn.setVisibility(View.VISIBLE);
                } else {
                    bbtn.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

}
