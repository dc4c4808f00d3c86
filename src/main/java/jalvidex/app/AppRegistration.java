/*
 * Registers the device with a server and decides from the reply how the app continues. start()
 * looks up the advertising id on a new thread and hands it to register(). register() gathers
 * device and package details, waits for the Firebase token task to finish, then posts a JSON body
 * to the registration URL. Replies arrive on OkHttp threads, so every UI step is posted through
 * the shared handler; the reply's status loads the web view, offers an alternative site, or ends
 * the activity through a dialog. A DISAPPROVAL reply can lead to checkApproval(), whose SUCCESS
 * reply calls start() again, and results such as ssid, userId and userType are written into fields
 * of the owning MainActivity.
 */
package jalvidex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import util.DeviceIdentity;
import util.HttpClients;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AppRegistration {
    /**
     * Owning activity: the source of strings, dialogs and finish(), and the place where
     * registration results (ssid, userId, userType, serverMessage) are written for the activity's
     * own code to read.
     */
    MainActivity activity;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs
     * this object; network callbacks post every dialog and web view step through it instead of
     * touching views on OkHttp threads.
     */
    Handler handler = new Handler();
    /**
     * Same object as AppRegistration.this; the approval callback uses it to rerun start().
     */
    AppRegistration selfRef;

    /**
     * Only keeps the activity; nothing is sent until start() is called.
     */
    AppRegistration(MainActivity mainActivity) {
        activity = mainActivity;
        selfRef = this;
    }

    /**
     * Asks the server to re-check a refused device by posting only the device uuid to the approval
     * URL. The call is asynchronous: only a reply whose status equals SUCCESS, ignoring case,
     * restarts registration through start(); a network failure, an unparsable body or any other
     * status shows a dialog whose single button ends the activity.
     */
    private void checkApproval() {
        DeviceIdentity deviceIdentity = new DeviceIdentity(activity);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("uuid", deviceIdentity.getUuid());
        } catch (JSONException unused) {
            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appabort)).setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    activity.finish();
                }
            }).show();
        }
        // Posted to the approval URL, a different resource string from the one register() posts
        // to.
        Request request = new Request.Builder().url(activity.getString(R.string.urlapproval)).post(RequestBody.create(jSONObject.toString(), MediaType.get("application/json; charset=utf-8"))).build();
        try {
            HttpClients.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException iOException) {
                    // onFailure runs on an OkHttp thread, so the dialog is posted to the handler
                    // rather than shown here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appnetworkerror)).setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    activity.finish();
                                }
                            }).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response httpResponse) throws IOException {
                    String status = null;
                    try {
                        // Reads the whole body; a body that is not a JSON object, or one that
                        // lacks a "status" key, throws JSONException and takes the server-error
                        // path.
                        JSONObject reply = new JSONObject(httpResponse.body().string());
                        status = reply.getString("status");
                    } catch (JSONException unused2) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appservererror)).setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        activity.finish();
                                    }
                                }).show();
                            }
                        });
                        // Without this return, the status check below would see status still null
                        // and post a second error dialog.
                        return;
                    }
                    // Compared ignoring case, so "success" or "Success" also pass; any other value
                    // ends the app through the dialog.
                    if (status == null || !status.equalsIgnoreCase("SUCCESS")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appservererror)).setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        activity.finish();
                                    }
                                }).show();
                            }
                        });
                    } else {
                        // start() is invoked from the handler's thread rather than the OkHttp
                        // callback thread; it opens its own worker thread, so this runnable
                        // returns at once.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selfRef.start();
                            }
                        });
                    }
                }
            });
        } catch (Exception unused2) {
            // Reached when queuing the request throws on the calling thread; failures after
            // queuing arrive through onFailure().
            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appabort)).setPositiveButton(activity.getString(R.string.abortmessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    activity.finish();
                }
            }).show();
        }
    }

    /**
     * Builds and sends the registration request; advertisingId arrives already blanked when ad
     * tracking is limited. It runs on the worker thread made by start(). The request itself is
     * built inside the Firebase task listener, which by default runs on the main thread, and the
     * reply is handled on an OkHttp thread with UI work posted to the handler.
     */
    private void register(final String advertisingId) {
        // Read once here and captured by the listener below, so it must stay effectively final.
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final DeviceIdentity deviceIdentity = new DeviceIdentity(activity);
        PackageManager packageManager = activity.getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            // Example: versionCode 12 and versionName "1.3" give "12:1.3". If the package lookup
            // throws, the abort dialog is shown and version keeps its initial value.
            version = Integer.toString(packageInfo.versionCode) + ":" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException unused) {
            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appabort)).setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    activity.finish();
                }
            }).show();
        }
        // Copied into a final local because the anonymous listener below can capture only
        // effectively final variables, and version is reassigned above.
        final String finalVersion = version;
        // The task passed to onComplete is never inspected, so the request is sent once the token
        // fetch finishes, whether it succeeded or failed; the token itself is not put in the body.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // The default locale is read at send time; only its language code goes into the
                // body, e.g. "en" for English locales.
                Locale locale = Locale.getDefault();
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("devid", "0000");
                    jSONObject.put("uuid", deviceIdentity.getUuid());
                    jSONObject.put("adid", androidId);
                    jSONObject.put("adv", advertisingId);
                    jSONObject.put("afid", activity.appsFlyerUid);
                    // Example: a device reporting model X1 on release 13 gives "X1/13".
                    jSONObject.put("model", Build.MODEL + "/" + Build.VERSION.RELEASE);
                    jSONObject.put("version", finalVersion);
                    jSONObject.put("language", locale.getLanguage());
                    jSONObject.put("v", 2);
                } catch (JSONException unused2) {
                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appabort)).setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            activity.finish();
                        }
                    }).show();
                }
                // Posted to the same resource URL that FCMMessage.sendDeviceId() uses.
                Request request = new Request.Builder().url(activity.getString(R.string.urls)).post(RequestBody.create(jSONObject.toString(), MediaType.get("application/json; charset=utf-8"))).build();
                try {
                    HttpClients.getClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException iOException) {
                            // A network failure ends the app after a posted dialog; there is no
                            // retry.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appnetworkerror)).setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            activity.finish();
                                        }
                                    }).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response httpResponse) throws IOException {
                            String status = null;
                            String ssid = null;
                            String userId = null;
                            String userType = null;
                            String serverMessage = null;
                            String altMessage = null;
                            String altUrl = null;
                            try {
                                // Keys are read in a fixed order (status, ssid, userid, usertype,
                                // svrmsg, altmsg, alturl), and getString throws at the first
                                // missing one. A non-null variable therefore means every key
                                // before it was read too, and the checks below rely on that order.
                                JSONObject reply = new JSONObject(httpResponse.body().string());
                                status = reply.getString("status");
                                ssid = reply.getString("ssid");
                                userId = reply.getString("userid");
                                userType = reply.getString("usertype");
                                serverMessage = reply.getString("svrmsg");
                                altMessage = reply.getString("altmsg");
                                altUrl = reply.getString("alturl");
                            } catch (JSONException unused2) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appservererror)).setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                activity.finish();
                                            }
                                        }).show();
                                    }
                                });
                            }
                            // a partly read response is still handled with the fields read so far,
                            // but for a SUCCESS that lacks the fields it uses
                            if (status == null || serverMessage == null && status.equalsIgnoreCase("SUCCESS")) {
                                return;
                            }
                            // user data is stored only when every field was read
                            if (altUrl != null) {
                                // alturl is read last, so a non-null altUrl means every earlier
                                // getString succeeded and none of these three values is null.
                                activity.serverMessage = serverMessage;
                                activity.userId = userId;
                                activity.userType = userType;
                            }
                            // Worked case: status "altersite" with altmsg "Moved" skips this block
                            // and reaches the prompt at the end. ALTERSITE with an empty altmsg
                            // enters the block, matches none of the named statuses, and gets the
                            // server-error dialog with its suffix.
                            if (!status.equalsIgnoreCase("ALTERSITE") || altMessage == null || altMessage.length() <= 0) {
                                if (status.equalsIgnoreCase("SUCCESS")) {
                                    // Must be stored before the runnable below is posted, because
                                    // that runnable reads activity.ssid when building the
                                    // start URL.
                                    activity.ssid = ssid;
                                    // serverMessage is non-null here, because a SUCCESS reply with
                                    // a null svrmsg returned above; by the read order, ssid and
                                    // userType are then non-null too.
                                    if (serverMessage.length() > 0) {
                                        final String finalServerMessage = serverMessage;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The button carries the exit label, but its
                                                // listener is empty, so tapping only closes the
                                                // dialog and the app goes on with the steps posted
                                                // next.
                                                new AlertDialog.Builder(activity).setMessage(finalServerMessage).setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                    }
                                                }).show();
                                            }
                                        });
                                    }
                                    // A userType of exactly "0" (case-sensitive equals) shows the
                                    // error panel; any other value goes on to the web view.
                                    if (!userType.equals("0")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Example: uuid u1 and ssid s1 give
                                                // "?m=ap&uuid=u1&ssid=s1". The uuid comes from the
                                                // activity's uuidStore, not the DeviceIdentity used
                                                // for the request body, and the query is appended
                                                // only in the last branch below.
                                                String query = "?m=ap&uuid=" + activity.uuidStore.getUuid() + "&ssid=" + activity.ssid;
                                                if (activity.webView != null) {
                                                    // A pendingUrl set on the activity wins and is
                                                    // cleared after loading, so it is used once. A web
                                                    // view that already has a URL or history is left as
                                                    // it is, so a repeat registration does not reset the
                                                    // page; only an empty web view gets the init URL.
                                                    if (activity.pendingUrl != null) {
                                                        activity.webView.loadUrl(activity.pendingUrl);
                                                        activity.pendingUrl = null;
                                                    } else if (activity.webView.canGoBack() || activity.webView.getUrl() != null) {
                                                    } else {
                                                        activity.webView.loadUrl(activity.getString(R.string.urlinit) + query);
                                                    }
                                                }
                                            }
                                        });
                                        return;
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                new PageSwitcher(activity).showPanel(R.id.app_error);
                                            }
                                        });
                                        return;
                                    }
                                }
                                // Reached only for statuses other than SUCCESS, because both
                                // SUCCESS branches above return.
                                if (status.equalsIgnoreCase("DISAPPROVAL")) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.disapproval)).setPositiveButton(activity.getString(R.string.choose1), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    // choose1 asks the approval endpoint again; its
                                                    // SUCCESS reply reruns start(), so the whole chain
                                                    // repeats from the advertising id lookup.
                                                    AppRegistration.this.checkApproval();
                                                }
                                            }).setNegativeButton(activity.getString(R.string.choose2), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    activity.finish();
                                                }
                                            }).show();
                                        }
                                    });
                                    return;
                                } else if (status.equalsIgnoreCase("NOGCMORSIMSERIAL")) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appabort)).setPositiveButton(activity.getString(R.string.abortmessage), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    activity.finish();
                                                }
                                            }).show();
                                        }
                                    });
                                    return;
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any unrecognised status ends here, including
                                            // ALTERSITE without a message; the fixed suffix is
                                            // appended to the localized server-error text.
                                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appservererror) + "e002").setPositiveButton(activity.getString(R.string.abortmessage), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    activity.finish();
                                                }
                                            }).show();
                                        }
                                    });
                                    return;
                                }
                            }
                            // Reached only for ALTERSITE, in any case, with a non-empty altmsg;
                            // the values are copied to finals for capture by the posted runnable.
                            final String finalAltMessage = altMessage;
                            final String finalAltUrl = altUrl;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(activity).setMessage(finalAltMessage).setPositiveButton(activity.getString(R.string.choose1), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // Both buttons finish the activity; choose1 first
                                            // hands altUrl to whatever app handles ACTION_VIEW for
                                            // it.
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalAltUrl)));
                                            activity.finish();
                                        }
                                    }).setNegativeButton(activity.getString(R.string.choose2), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            activity.finish();
                                        }
                                    }).show();
                                }
                            });
                        }
                    });
                } catch (Exception unused2) {
                    // Reached when queuing the request throws on the calling thread; later
                    // failures arrive through onFailure().
                    new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.appabort)).setPositiveButton(activity.getString(R.string.abortmessage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            activity.finish();
                        }
                    }).show();
                }
            }
        });
    }

    /**
     * Entry point of the chain, also called again after a successful approval check. It returns at
     * once; the registration request is sent later, from the worker thread's call to register().
     */
    public void start() {
        // The lookup below runs on a new thread, not the caller's. Any exception from it leaves
        // advertisingId empty, and registration still runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String advertisingId = "";
                boolean limitAdTracking = false;
                try {
                    // getAdvertisingIdInfo blocks and may not be called on the main thread, which
                    // is why this lookup has its own thread.
                    AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    advertisingId = advertisingInfo.getId();
                    limitAdTracking = advertisingInfo.isLimitAdTrackingEnabled();
                } catch (Exception unused) {
                }
                // the advertising id is not sent when ad tracking is limited
                if (limitAdTracking) {
                    advertisingId = "";
                }
                // register() is called on this worker thread; the Firebase listener and OkHttp
                // carry the rest.
                register(advertisingId);
            }
        }).start();
    }
}
