/*
 * Static helpers that run the app's server requests and update the calling screen with the
 * results. Each request helper reads the stored token from Preferences, sends it as "Token
 * <value>", and queues the call through Retrofit, so it returns at once and the outcome arrives in
 * a callback. The two list helpers turn the activity's refresh spinner on and off. The change
 * helpers (add, edit, delete, approve, deny, retry, priority) each show a progress dialog, toast
 * on success and call refreshData. login and logout store and clear the token, executeDownload
 * passes a file fetch to the system DownloadManager with the same header, and color maps status
 * codes to colors.
 */
package com.zalnefen.autoloaducf.utils;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zalnefen.autoloaducf.LoginActivity;
import com.zalnefen.autoloaducf.MainActivity;
import com.zalnefen.autoloaducf.R;
import com.zalnefen.autoloaducf.enums.DownloadStatus;
import com.zalnefen.autoloaducf.models.Download;
import com.zalnefen.autoloaducf.models.DownloadAdmin;
import com.zalnefen.autoloaducf.models.LoginResult;
import com.zalnefen.autoloaducf.services.MyApiAdapter;

import java.util.List;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no state; every member is static, and any state lives in Preferences and in the activities
 * passed in.
 */
public class Utils {

    /**
     * The dialog is indeterminate and not cancelable, so the user cannot close it with back or an
     * outside tap. Every caller must dismiss it in both onResponse and onFailure, or it stays on
     * screen for good.
     */
    private static ProgressDialog progressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * The spinner is turned on here and turned off in both callbacks. filter and search go to the
     * service unchanged, so their format is whatever the server expects.
     */
    public static void listDownloads(final MainActivity mainActivity, String filter, String search) {
        mainActivity.refreshLayout.setRefreshing(true);

        // The token is read from Preferences on each call, so a token saved by a later login is
        // used by the next refresh without any extra step.
        Call<List<Download>> listCall = MyApiAdapter.getApiDownloadService(mainActivity).list("Token " + Preferences.TOKEN(mainActivity), filter, search);
        listCall.enqueue(new Callback<List<Download>>() {
            @Override
            public void onResponse(Call<List<Download>> call, Response<List<Download>> response) {
                if (response.isSuccessful()) {
                    // Only a 2xx status reaches this branch; the parsed list is passed straight to
                    // the activity, which builds the visible entries from it.
                    mainActivity.inflateDownloads(response.body());
                } else if (response.code() == 401) {
                    // A 401 means the stored token was rejected, so the login screen is opened
                    // instead of showing an error.
                    mainActivity.startActivityForResult(new Intent(".LOGIN"), Constants.REQUEST_LOGIN);
                } else {
                    // response.message() is the HTTP reason phrase. showErrorToast shows it only
                    // in debug mode and otherwise shows the generic network error.
                    Utils.showErrorToast(mainActivity, response.message());
                }

                // The spinner is reset after every branch, including the one that has just opened
                // the login screen.
                mainActivity.refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<Download>> call, Throwable t) {
                // onFailure covers transport problems, such as no connection or a body that cannot
                // be parsed. HTTP error codes still arrive in onResponse.
                Utils.showErrorToast(mainActivity, t.getMessage());
                mainActivity.refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Same flow as listDownloads, but it uses the admin service and passes the admin list type to
     * inflateDownloadsAdmin.
     */
    public static void listDownloadsAdmin(final MainActivity mainActivity, String filter, String search) {
        mainActivity.refreshLayout.setRefreshing(true);

        Call<List<DownloadAdmin>> listCall = MyApiAdapter.getApiAdminDownloadService(mainActivity).list("Token " + Preferences.TOKEN(mainActivity), filter, search);
        listCall.enqueue(new Callback<List<DownloadAdmin>>() {
            @Override
            public void onResponse(Call<List<DownloadAdmin>> call, Response<List<DownloadAdmin>> response) {
                if (response.isSuccessful()) {
                    mainActivity.inflateDownloadsAdmin(response.body());
                } else if (response.code() == 401) {
                    // A rejected token sends the user to log in again, as in listDownloads.
                    mainActivity.startActivityForResult(new Intent(".LOGIN"), Constants.REQUEST_LOGIN);
                } else {
                    Utils.showErrorToast(mainActivity, response.message());
                }

                mainActivity.refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<DownloadAdmin>> call, Throwable t) {
                Utils.showErrorToast(mainActivity, t.getMessage());
                mainActivity.refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Sends the three fields to create a download request. The blocking dialog stays up until the
     * server answers or the call fails.
     */
    public static void addDownload(final MainActivity mainActivity, String name, String description, String url) {
        final ProgressDialog dialog = Utils.progressDialog(mainActivity);
        dialog.show();

        String token = Preferences.TOKEN(mainActivity);
        // The response body is typed as Download but is never read; only the status decides the
        // outcome.
        Call<Download> createCall = MyApiAdapter.getApiDownloadService(mainActivity).create("Token " + token, name, description, url);
        createCall.enqueue(new Callback<Download>() {
            @Override
            public void onResponse(Call<Download> call, Response<Download> response) {
                if (response.isSuccessful()) {
                    MyToast.makeText(mainActivity, mainActivity.getString(R.string.download_requested), MyToast.Type.SUCCESS).show();
                    // refresh downloads
                    mainActivity.refreshData();
                } else {
                    Utils.showErrorToast(mainActivity, response.message());
                }

                // The dialog closes after the toast and the refresh request on both paths.
                // refreshData only starts a new request, so the list may update after the dialog
                // has gone.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<Download> call, Throwable throwable) {
                Utils.showErrorToast(mainActivity, throwable.getMessage());

                dialog.dismiss();
            }
        });
    }

    /**
     * Updates the download identified by downloadId, and sends all three fields even if only one
     * changed.
     */
    public static void editDownload(final MainActivity mainActivity, int downloadId, String name, String description, String url) {
        final ProgressDialog dialog = Utils.progressDialog(mainActivity);
        dialog.show();

        String token = Preferences.TOKEN(mainActivity);
        // The Observable response type is never read; only isSuccessful() decides which branch
        // runs.
        Call<Observable> updateCall = MyApiAdapter.getApiDownloadService(mainActivity).update("Token " + token, downloadId, name, description, url);
        updateCall.enqueue(new Callback<Observable>() {
            @Override
            public void onResponse(Call<Observable> call, Response<Observable> response) {
                if (response.isSuccessful()) {
                    MyToast.makeText(mainActivity, mainActivity.getString(R.string.download_updated), MyToast.Type.SUCCESS).show();
                    // refresh downloads
                    mainActivity.refreshData();
                } else {
                    Utils.showErrorToast(mainActivity, response.message());
                }

                // Dismissing in both callbacks keeps the non-cancelable dialog from being left
                // open.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<Observable> call, Throwable throwable) {
                Utils.showErrorToast(mainActivity, throwable.getMessage());

                dialog.dismiss();
            }
        });
    }

    /**
     * Removes the download by id through the user service. A 401 here goes to the generic error
     * toast and does not redirect to login as the list calls do.
     */
    public static void deleteDownload(final MainActivity mainActivity, int downloadId) {
        final ProgressDialog dialog = Utils.progressDialog(mainActivity);
        dialog.show();

        String token = Preferences.TOKEN(mainActivity);
        Call<Observable> deleteCall = MyApiAdapter.getApiDownloadService(mainActivity).delete("Token " + token, downloadId);
        deleteCall.enqueue(new Callback<Observable>() {
            @Override
            public void onResponse(Call<Observable> call, Response<Observable> response) {
                if (response.isSuccessful()) {
                    MyToast.makeText(mainActivity, mainActivity.getString(R.string.download_deleted), MyToast.Type.SUCCESS).show();
                    // refresh downloads
                    mainActivity.refreshData();
                } else {
                    Utils.showErrorToast(mainActivity, response.message());
                }

                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<Observable> call, Throwable throwable) {
                Utils.showErrorToast(mainActivity, throwable.getMessage());

                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the admin service. On success the list is refreshed, so the entry can pick up its new
     * status and the color that goes with it.
     */
    public static void approveDownload(final MainActivity mainActivity, int downloadId) {
        final ProgressDialog dialog = Utils.progressDialog(mainActivity);
        dialog.show();

        String token = Preferences.TOKEN(mainActivity);
        Call<Observable> approveCall = MyApiAdapter.getApiAdminDownloadService(mainActivity).approve("Token " + token, downloadId);
        approveCall.enqueue(new Callback<Observable>() {
            @Override
            public void onResponse(Call<Observable> call, Response<Observable> response) {
                if (response.isSuccessful()) {
                    MyToast.makeText(mainActivity, mainActivity.getString(R.string.download_approved), MyToast.Type.SUCCESS).show();
                    // refresh downloads
                    mainActivity.refreshData();
                } else {
                    Utils.showErrorToast(mainActivity, response.message());
                }

                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<Observable> call, Throwable throwable) {
                Utils.showErrorToast(mainActivity, throwable.getMessage());

                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as approveDownload, using the admin deny endpoint and its own success message.
     */
    public static void denyDownload(final MainActivity mainActivity, int downloadId) {
        final ProgressDialog dialog = Utils.progressDialog(mainActivity);
        dialog.show();

        String token = Preferences.TOKEN(mainActivity);
        Call<Observable> denyCall = MyApiAdapter.getApiAdminDownloadService(mainActivity).deny("Token " + token, downloadId);
        denyCall.enqueue(new Callback<Observable>() {
            @Override
            public void onResponse(Call<Observable> call, Response<Observable> response) {
                if (response.isSuccessful()) {
                    MyToast.makeText(mainActivity, mainActivity.getString(R.string.download_denied), MyToast.Type.SUCCESS).show();
                    // refresh downloads
                    mainActivity.refreshData();
                } else {
                    Utils.showErrorToast(mainActivity, response.message());
                }

                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<Observable> call, Throwable throwable) {
                Utils.showErrorToast(mainActivity, throwable.getMessage());

                dialog.dismiss();
            }
        });
    }

    /**
     * Asks the admin service to try a download again; on success the list is reloaded to show the
     * server's current state.
     */
    public static void retryDownload(final MainActivity mainActivity, int downloadId) {
        final ProgressDialog dialog = Utils.progressDialog(mainActivity);
        dialog.show();

        String token = Preferences.TOKEN(mainActivity);
        Call<Observable> retryCall = MyApiAdapter.getApiAdminDownloadService(mainActivity).retry("Token " + token, downloadId);
        retryCall.enqueue(new Callback<Observable>() {
            @Override
            public void onResponse(Call<Observable> call, Response<Observable> response) {
                if (response.isSuccessful()) {
                    MyToast.makeText(mainActivity, mainActivity.getString(R.string.download_retried), MyToast.Type.SUCCESS).show();
                    // refresh downloads
                    mainActivity.refreshData();
                } else {
                    Utils.showErrorToast(mainActivity, response.message());
                }

                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<Observable> call, Throwable throwable) {
                Utils.showErrorToast(mainActivity, throwable.getMessage());

                dialog.dismiss();
            }
        });
    }

    /**
     * The priority value is sent unchanged. Its range and meaning are set by the server, not
     * checked here.
     */
    public static void setPriorityDownload(final MainActivity mainActivity, int downloadId, int priority) {
        final ProgressDialog dialog = Utils.progressDialog(mainActivity);
        dialog.show();

        String token = Preferences.TOKEN(mainActivity);
        // Uses the admin service like approve, deny and retry, with the same token header format.
        Call<Observable> priorityCall = MyApiAdapter.getApiAdminDownloadService(mainActivity).setPriority("Token " + token, downloadId, priority);
        priorityCall.enqueue(new Callback<Observable>() {
            @Override
            public void onResponse(Call<Observable> call, Response<Observable> response) {
                if (response.isSuccessful()) {
                    MyToast.makeText(mainActivity, mainActivity.getString(R.string.priority_changed), MyToast.Type.SUCCESS).show();
                    // refresh downloads
                    mainActivity.refreshData();
                } else {
                    Utils.showErrorToast(mainActivity, response.message());
                }

                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<Observable> call, Throwable throwable) {
                Utils.showErrorToast(mainActivity, throwable.getMessage());

                dialog.dismiss();
            }
        });
    }

    /**
     * No token is sent, since this call is what gets one. The caller is expected to have shown its
     * progress view, which both callbacks hide again.
     */
    public static void login(final LoginActivity loginActivity, String username, String password, boolean rememberMeUsername) {
        Call<LoginResult> loginResultCall = MyApiAdapter.getApiAuthService(loginActivity).login(username, password);
        loginResultCall.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                LoginResult loginResult = response.body();
                // Success needs exactly status 200 and a non-null parsed body. A 201, for example,
                // fails the first test and falls through to the generic error toast.
                if (response.code() == 200 && loginResult != null) {
                    // The token and admin flag are saved before the activity finishes, so the
                    // caller sees them once it gets REQUEST_LOGIN_OK.
                    Preferences.saveToken(loginActivity, loginResult.token, loginResult.is_admin);
                    // rememberMeUsername is passed to Preferences together with the activity.
                    Preferences.rememberUser(loginActivity, rememberMeUsername);
                    loginActivity.setResult(Constants.REQUEST_LOGIN_OK);
                    loginActivity.finish();
                } else if (response.code() == 400) {
                    MyToast.makeText(loginActivity, loginActivity.getString(R.string.username_or_password_incorrect), MyToast.Type.ERROR).show();
                } else {
                    Utils.showErrorToast(loginActivity, response.message());
                }

                // Runs after every branch, including after finish() on success.
                loginActivity.showProgress(false);
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable throwable) {
                Utils.showErrorToast(loginActivity, throwable.getMessage());

                loginActivity.showProgress(false);
            }
        });
    }

    /**
     * The dialog gets a logout title on top of the shared processing message.
     */
    public static void logout(final MainActivity mainActivity) {
        final ProgressDialog dialog = Utils.progressDialog(mainActivity);
        dialog.setTitle(R.string.logout);
        dialog.show();

        Call<Observable> logoutCall = MyApiAdapter.getApiAuthService(mainActivity).logout("Token " + Preferences.TOKEN(mainActivity));
        logoutCall.enqueue(new Callback<Observable>() {
            @Override
            public void onResponse(Call<Observable> call, Response<Observable> response) {
                // Local state is cleared only after the server accepts the logout. The order is
                // screen parameters, then the stored token, then the login screen, so nothing
                // stale remains when it opens. Any other status only closes the dialog.
                if (response.isSuccessful()) {
                    mainActivity.cleanParams();
                    Preferences.clearToken(mainActivity);
                    mainActivity.startActivityForResult(new Intent(".LOGIN"), Constants.REQUEST_LOGIN);
                }

                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<Observable> call, Throwable t) {
                // A failed logout request leaves the token and screen state as they were.
                Utils.showErrorToast(mainActivity, t.getMessage());

                dialog.dismiss();
            }
        });
    }

    /**
     * Outside debug mode every error shows the same localized network message, whatever the server
     * or exception said.
     */
    public static void showErrorToast(Context context, String error) {
        String errorMessage = context.getString(R.string.error_network);
        if (Preferences.DEBUG_MODE(context)) {
            errorMessage = error;
            // String.valueOf turns a null error, which getMessage() can return, into the text
            // "null" for the log entry.
            Log.d("ERROR", String.valueOf(error));
        }

        MyToast.makeText(context, errorMessage, MyToast.Type.ERROR).show();
    }

    /**
     * Hands the file transfer to the system DownloadManager, which keeps running outside this
     * app's process and reports progress in the notification shade.
     */
    public static void executeDownload(Context context, String url, String filename) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Both Wi-Fi and mobile data are allowed, so a large file may be fetched over a metered
        // connection.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setDescription(context.getString(R.string.file_download, filename));
        request.setTitle(context.getString(R.string.downloading));
        // The same "Token <value>" header as the API calls is attached, so the file endpoint can
        // check the stored token.
        request.addRequestHeader("Authorization", "Token " + Preferences.TOKEN(context));
        request.allowScanningByMediaScanner();
        // The notification stays visible during the download and remains after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // filename is used as given, both in the description text and as the file name inside the
        // public Downloads directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned by enqueue is not kept, so this code does not track the transfer after
        // handing it off.
        manager.enqueue(request);
    }

    // Maps a download status code to its display color
    public static int color(final Context context, int estatus) {
        int color;
        // Requested is blue, Pending is yellow, Denied and Failed share red, and Archived is
        // blue-gray. Every other value, including Downloaded, 0 and negatives, falls to green.
        switch (estatus) {
            case DownloadStatus.Requested:
                color = context.getResources().getColor(R.color.blue_darken_3);
                break;
            case DownloadStatus.Pending:
                color = context.getResources().getColor(R.color.yellow_darken_4);
                break;
            case DownloadStatus.Denied:
            case DownloadStatus.Failed:
                color = context.getResources().getColor(R.color.red_darken_2);
                break;
            case DownloadStatus.Archived:
                color = context.getResources().getColor(R.color.blue_gray_darken_1);
                break;
            default:
                color = context.getResources().getColor(R.color.green_darken_2);
                break;
        }

        // Returns a resolved color value from the resources, not a resource id, so callers can
        // apply it directly.
        return color;
    }
}
