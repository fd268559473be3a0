/*
 * Bridges web-side calls to native Android for two jobs: launching other installed apps while
 * handing them a token, and keeping string values under caller-chosen keys. The token set by
 * setToken lives only in a field and is attached by open, so setToken must run first for a
 * launched app to receive it. getToken reads the token another app passed in, first from the
 * latest intent delivered through onNewIntent and otherwise from the launch intent. removeToken
 * clears all three sources. The set, get and remove actions each store a single value in a private
 * preferences file named by the SHA-1 hex of the key.
 */
package net.prisara.iac;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.MessageDigest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class InterAppComm extends CordovaPlugin {

    /**
     * Held only in this field and never persisted, so open sends no token until setToken succeeds
     * again after the plugin is recreated.
     */
    private String token = null;
    /**
     * Null until an intent arrives through onNewIntent, and null again after removeToken.
     */
    private Intent newIntent = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.i(cordova.getActivity().getApplicationContext().getPackageName(), "==> Call: " + action);
        // isAppInstalled, set, get and remove ignore case, but open, getToken, setToken and
        // removeToken must match exactly. An app counts as installed only if it has a launch
        // intent, so an app with no launcher activity reports not_found.
        if (action.equalsIgnoreCase("isAppInstalled")) {
            String pkg = args.getString(0);
            Log.i(cordova.getActivity().getApplicationContext().getPackageName(), "==> PKG: " + pkg);
            if (cordova.getActivity().getPackageManager().getLaunchIntentForPackage(pkg) != null) {
                Log.i(cordova.getActivity().getApplicationContext().getPackageName(), "==> PKG: " + pkg + " :: INSTALLED");
                callbackContext.success("true");
            } else {
                Log.i(cordova.getActivity().getApplicationContext().getPackageName(), "==> PKG: " + pkg + " :: NOT FOUND");
                callbackContext.error("not_found");
            }
        } else if (action.equals("open")) {
            String pkg = args.getString(0);
            Intent i = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(pkg);
            if (i == null) {
                callbackContext.error("not_found");
                return true;
            }
            if (token != null) {
                i.putExtra("token", token);
            }
            // Needed to start the other app in its own task rather than on top of this one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(i);
            callbackContext.success("");
        } else if (action.equals("getToken")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Prefer the token from the most recent intent, fall back to the launch intent
                        if (newIntent != null && newIntent.hasExtra("token")) {
                            callbackContext.success(newIntent.getStringExtra("token"));
                        } else {
                            // If neither intent carries the extra, this passes null to success.
                            callbackContext.success(cordova.getActivity().getIntent().getStringExtra("token"));
                        }
                    } catch (Exception e) {
                        Log.e(cordova.getActivity().getApplicationContext().getPackageName(), e.toString(), e);
                        callbackContext.error("Can't get token");
                    }
                }
            });
        } else if (action.equals("setToken")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blank or whitespace-only values are rejected, but the untrimmed original
                        // is stored, so " abc " keeps its spaces.
                        if (!args.getString(0).trim().equalsIgnoreCase("")) {
                            token = args.getString(0);
                            Log.i(cordova.getActivity().getApplicationContext().getPackageName(), "Setting token");
                            callbackContext.success("");
                        } else {
                            callbackContext.error("Can't get token");
                        }
                    } catch (Exception e) {
                        Log.e(cordova.getActivity().getApplicationContext().getPackageName(), e.toString(), e);
                        callbackContext.error("Can't get token");
                    }
                }
            });
        } else if (action.equals("removeToken")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        token = null;
                        try {
                            // Removing the extra from the launch intent stops the getToken
                            // fallback from finding an old token.
                            cordova.getActivity().getIntent().removeExtra("token");
                        } catch (Exception ignored) {
                        }

                        try {
                            newIntent = null;
                        } catch (Exception ignored) {
                        }

                        callbackContext.success("");
                    } catch (Exception e) {
                        Log.e(cordova.getActivity().getApplicationContext().getPackageName(), e.toString(), e);
                        callbackContext.error("Can't get token");
                    }
                }
            });
        } else if (action.equalsIgnoreCase("set")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Hashing maps any key to a 40-character file name, so each key gets its
                        // own file holding one "data" entry.
                        String k = getSha1Hex(args.getString(0));
                        SharedPreferences shared = cordova.getActivity().getApplicationContext().getSharedPreferences(k, Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = shared.edit();
                        ed.putString("data", args.getString(1));
                        // commit writes synchronously on this pool thread, so the value is on disk
                        // before success is reported.
                        ed.commit();
                        callbackContext.success("");
                    } catch (Exception e) {
                        Log.e(cordova.getActivity().getApplicationContext().getPackageName(), e.toString(), e);
                        callbackContext.error("Can't get token");
                    }
                }
            });
        } else if (action.equalsIgnoreCase("get")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String k = getSha1Hex(args.getString(0));
                        SharedPreferences shared = cordova.getActivity().getApplicationContext().getSharedPreferences(k, Context.MODE_PRIVATE);
                        // A key that was never set yields an empty string, the same as a stored
                        // empty value.
                        String data = shared.getString("data", "");
                        callbackContext.success(data);
                    } catch (Exception e) {
                        Log.e(cordova.getActivity().getApplicationContext().getPackageName(), e.toString(), e);
                        callbackContext.error("Can't get token");
                    }
                }
            });
        } else if (action.equalsIgnoreCase("remove")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String k = getSha1Hex(args.getString(0));
                        SharedPreferences shared = cordova.getActivity().getApplicationContext().getSharedPreferences(k, Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = shared.edit();
                        // Clears only the entries, so a later get returns the empty-string
                        // default.
                        ed.clear();
                        ed.commit();
                        callbackContext.success("");
                    } catch (Exception e) {
                        Log.e(cordova.getActivity().getApplicationContext().getPackageName(), e.toString(), e);
                        callbackContext.error("Can't get token");
                    }
                }
            });
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns 40 lowercase hex characters for the UTF-8 bytes of the input, or null if hashing
     * fails.
     */
    private String getSha1Hex(String clearString) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(clearString.getBytes("UTF-8"));
            byte[] bytes = messageDigest.digest();
            StringBuilder buffer = new StringBuilder();
            // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 5
            // gives "105" then "05", and byte -1 gives 0xff+0x100, which is "1ff" then "ff".
            for (byte b : bytes) {
                // Two lowercase hex digits per byte, zero-padded
                buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        this.newIntent = newIntent;
    }

}
