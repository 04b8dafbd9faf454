/*
 * Decides what a browser tab's WebView does with each navigation and request, and reports the page
 * lifecycle to the tab list. Navigations pass through shouldOverrideUrlLoading, which tries image
 * links, then mail and intent URLs, then other app URLs, and lets the WebView load only if none of
 * them claims the URL. Page start and finish drive the tab's text, spinner, stored session and the
 * shared BrowserFragment.loading flag, which the chrome client also consumes. HTTP auth and
 * certificate errors can raise dialogs, ad URLs get empty responses, and zoom changes can queue a
 * delayed text reflow.
 */
package com.evletro.beaverbrowser;

import app.ads.AdHelper;
import app.database.AppExitHelper;
import app.settings.LayoutIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class FrostWebViewClient extends WebViewClient
{
    /**
     * When true, certificate errors proceed without a dialog. It starts as the negation of
     * forceShowSslWarnings, and the dialog's always-proceed button turns it on for the rest of
     * this client's life.
     */
    private boolean showSslWarnings;
    /**
     * Held weakly so the client does not keep the fragment alive; every use calls get() again.
     */
    private WeakReference<BrowserFragment> browserRef;
    /**
     * Volatile because it is read when the scale changes and cleared from the script callback.
     * While it is true, further scale changes are ignored, so at most one reflow is queued.
     */
    private volatile boolean textReflowPending = false;
    /**
     * Scale at the last applied reflow. It starts at 0.0f, so for any positive new scale the first
     * eligible change always passes the size check in onScaleChanged.
     */
    private float lastScale = 0.0f;

    public FrostWebViewClient(BrowserFragment fragment, boolean forceShowSslWarnings)
    {
        super();
        browserRef = new WeakReference<>(fragment);
        showSslWarnings = !forceShowSslWarnings;
    }

    // An empty text response
    private WebResourceResponse emptyResponse()
    {
        // A new zero-length stream is built on each call because a stream can be read only once;
        // the blocked request gets an empty text/plain body instead of a network load.
        ByteArrayInputStream in = new ByteArrayInputStream("".getBytes());
        return new WebResourceResponse("text/plain", "UTF-8", in);
    }

    // This method handles image links by opening them in new tabs
    private boolean handleImageLink(String url)
    {
        // Check to see if the image link option has been set
        if (!MainApplication.browserPrefs.getString("imglnkPref", "0").equals("0"))
        {
            // Get the extension from the URL
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);

            // Check for an image file
            if (fileExtension.equals("jpg") || fileExtension.equals("gif") || fileExtension.equals("png"))
            {
                // Use the selected image link preference to choose the kind of tab
                if (MainApplication.browserPrefs.getString("imglnkPref", "0").equals("1"))
                {
                    ((MainActivity) browserRef.get().getActivity()).tabAdapter.addNewTab(url, false, browserRef.get(), null);
                }
                else
                {
                    ((MainActivity) browserRef.get().getActivity()).tabAdapter.addNewTab(url, true, browserRef.get(), null);
                }

                // Return true to notify the web client to cancel the request
                return(true);
            }
        }

        // Return false
        return(false);
    }

    // This method handles launching mail/communications intents
    private boolean handleMailAndIntentUrls(WebView view, String url)
    {
        // Check for a mail URL
        if (url.startsWith("mailto:"))
        {
            // Parse the mail URL and put the contents in the intent
            Intent mailIntent;
            // A mailto: link becomes an ACTION_SEND intent. MailTo.parse splits the recipient,
            // subject, body and cc out of the URL, and cc is wrapped in an array only when
            // present.
            MailTo mailData = MailTo.parse(url);
            mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailData.getTo()} );
            mailIntent.putExtra(Intent.EXTRA_TEXT, mailData.getBody());
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailData.getSubject());
            mailIntent.putExtra(Intent.EXTRA_CC, mailData.getCc() == null ? null : new String[] {mailData.getCc()});
            mailIntent.setType("message/rfc822");
            // The flag is cleared before handing off to another app and set back to true when no
            // activity can take the intent. It stays false here only when startActivity returned
            // normally.
            AppExitHelper.mainScreenVisible = false;
            try
            {
                browserRef.get().getActivity().startActivity(mailIntent);
            }
            catch (ActivityNotFoundException ex)
            {
                // Handle exception
                AppExitHelper.mainScreenVisible = true;
                return(false);
            }

            // Reload the WebView and return true
            view.reload();
            return true;
        }
        else if (url.startsWith("intent://"))
        {
            // Parse the URI
            Intent intent = null;
            try
            {
                // A parse error is ignored and leaves intent null, so the method returns false and
                // the URL goes on to handleExternalAppUrl.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            }
            catch(URISyntaxException ex)
            {
            }
            if(intent != null)
            {
                // Restrict the intent to browsable activities without an explicit target
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector after adding BROWSABLE stops the page from
                // naming a specific activity. The system chooses among browsable activities that
                // match the intent's action and data.
                intent.setComponent(null);
                intent.setSelector(null);
                AppExitHelper.mainScreenVisible = false;
                try
                {
                    browserRef.get().getActivity().startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    // Handle exception
                    AppExitHelper.mainScreenVisible = true;
                    return(false);
                }
                return(true);
            }
        }

        // return false
        return false;
    }

    // Handle external apps
    public boolean handleExternalAppUrl(WebView view, String url)
    {
        // Parse the URI
        final Intent intent;
        try
        {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        }
        catch(URISyntaxException ex)
        {
            return(false);
        }

        // Restrict the intent to browsable activities without an explicit target
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        if (browserRef.get().getActivity() != null && browserRef.get().getActivity().getPackageManager().resolveActivity(intent, 0) != null)
        {
            if (view != null)
            {
                // The WebView's hashCode travels in the intent as URL_INTENT_ORIGIN.
                intent.putExtra("URL_INTENT_ORIGIN", view.hashCode());
            }
            if(externalUrlPattern.matcher(url).matches())
            {
                return(false);
            }
            try
            {
                AppExitHelper.mainScreenVisible = false;
                final AlertDialog alertDialog = new AlertDialog.Builder(browserRef.get().getActivity()).create();
                // The title shows at most 20 characters plus an ellipsis: a 35-character URL shows
                // its first 20 followed by "...", while one of 20 or fewer is shown whole.
                alertDialog.setTitle(url.substring(0, Math.min(url.length(), 20)) + (url.length() > 20 ? "..." : ""));
                alertDialog.setMessage(browserRef.get().getActivity().getString(StringIds.openInExternalApp));
                // Not cancelable, so the screen flag can only change again through one of the two
                // buttons.
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, browserRef.get().getActivity().getString(StringIds.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // Request code -1 asks for no result. If the activity is gone, nothing
                            // was started, or no activity is found, the flag goes back to true.
                            if(browserRef.get().getActivity() == null || !browserRef.get().getActivity().startActivityIfNeeded(intent, -1))
                            {
                                AppExitHelper.mainScreenVisible = true;
                            }
                        }
                        catch (ActivityNotFoundException e)
                        {
                            AppExitHelper.mainScreenVisible = true;
                        }
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, browserRef.get().getActivity().getString(StringIds.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppExitHelper.mainScreenVisible = true;
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                // Returning true once the dialog is shown stops the WebView from loading this URL,
                // whichever button the user picks.
                return(true);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return(false);
            }
        }
        return(false);
    }

    // Handle the display and sharing of URLs
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        // The request-based callback only forwards the URL string, so both callback versions go
        // through the same handlers.
        return(shouldOverrideUrlLoading(view, request.getUrl().toString()));
    }
    /**
     * Image links are checked first. When imglnkPref is not "0", a URL whose extension is jpg, gif
     * or png (not jpeg) opens through addNewTab, with false as the second argument for "1" and
     * true otherwise, and the load is cancelled. Mail and intent URLs come next, then app URLs,
     * and the first handler that returns true wins.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Check for and handle image links and mail/intent URLs; return true for valid links
        if (handleImageLink(url))
        {
            return(true);
        }
        else if (handleMailAndIntentUrls(view, url))
        {
            return(true);
        }
        else if (handleExternalAppUrl(view, url))
        {
            return(true);
        }

        // Return false, allowing the webview to handle the url as normal
        return(false);
    }

    /**
     * Stops the spinner started in onPageStarted and shows the page title unless it is null or
     * empty. While MainActivity.authenticated is set, the URL and user agent are saved under the
     * fragment's hashCode as text. If loading is still set, it is cleared and the title and URL
     * are recorded once.
     */
    @Override
    public void onPageFinished(WebView view, String url)
    {
        if (browserRef.get().getActivity() != null)
        {
            ((MainActivity) browserRef.get().getActivity()).tabAdapter.setTabSpinner(browserRef.get(), false);
            String title = view.getTitle();
            if (title != null && !title.isEmpty())
                ((MainActivity) browserRef.get().getActivity()).tabAdapter.setTabText(title, browserRef.get());
        }

        // Store the tab's URL and user agent in the database
        if (MainActivity.authenticated)
            MainApplication.database.updateTabSession(Integer.toString(browserRef.get().hashCode()), url, view.getSettings().getUserAgentString());

        // Check for a pending history title update
        if (browserRef.get().loading)
        {
            // Set loading to false
            browserRef.get().loading = false;
            // Update the history title
            if (view.getTitle() != null && view.getUrl() != null) MainApplication.database.recordSuggestion(view.getTitle(), view.getUrl());
        }

        // An ad refresh is requested after every finished page, reloads included.
        AdHelper.refreshAd();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        browserRef.get().url = url;

        // Update the tab information
        if (browserRef.get().getActivity() != null)
        {
            // Set the tab's flat URL and start the loading spinner
            ((MainActivity) browserRef.get().getActivity()).tabAdapter.setTabText(url.replace("http://www.", "").replace("http://", ""), browserRef.get());
            ((MainActivity) browserRef.get().getActivity()).tabAdapter.setTabSpinner(browserRef.get(), true);

            // Notify the web view's listener when this is the current tab
            if (((MainActivity) browserRef.get().getActivity()).tabAdapter.isCurrentTab(browserRef.get()))
                ((FrostWebView) view).showActionBarListener.onShowActionBar(true);
        }
    }

    /**
     * Clearing loading keeps onPageFinished and onReceivedTitle from recording a suggestion. This
     * callback also fires for failed subresources, not only for the main page.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        // Clear a pending history title update
        if (browserRef.get().loading)
        {
            // Set loading to false
            browserRef.get().loading = false;
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm)
    {
        // Saved credentials for this host and realm are used at once when the handler allows
        // stored credentials and both parts are present. Otherwise a dialog asks for them, or the
        // request is cancelled when no live activity can show one.
        String username = null;
        String password = null;

        // Get the stored credentials for the host and realm
        if (handler.useHttpAuthUsernamePassword() && view != null)
        {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            // Only an array of exactly two entries is used; any other shape leaves both values
            // null.
            if (credentials != null && credentials.length == 2)
            {
                username = credentials[0];
                password = credentials[1];
            }
        }

        // Check for stored credentials
        if (username != null && password != null)
        {
            handler.proceed(username, password);
        }
        else
        {
            // Check for the presence of the fragment activity
            if (browserRef.get().getActivity() != null && !browserRef.get().getActivity().isFinishing())
            {
                // Inflate the authentication dialog view
                final View dialogView = LayoutInflater.from(view.getContext()).inflate(LayoutIds.authDialog, null);
                final EditText usernameField = dialogView.findViewById(ViewIds.authUsername);
                final EditText passwordField = dialogView.findViewById(ViewIds.authPassword);

                // Set the username/password for the dialog
                if (username != null)
                    usernameField.setText(username);
                // Prefilling only matters for a stored pair in which one of the two parts was
                // null.
                if (password != null)
                    passwordField.setText(password);

                // Create an alert dialog for authentication
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(browserRef.get().getActivity());
                dialogBuilder.setTitle(browserRef.get().getString(StringIds.authTitle));
                dialogBuilder.setView(dialogView);
                final AlertDialog dialog = dialogBuilder.create();
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, browserRef.get().getString(StringIds.ok), new DialogInterface.OnClickListener()
                {
                    // Store the entered credentials and proceed with them
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The entered values are saved on the fragment's webView for this host and
                        // realm before the request proceeds, so a later request can use them
                        // without a dialog.
                        browserRef.get().webView.setHttpAuthUsernamePassword(host, realm, usernameField.getText().toString(), passwordField.getText().toString());
                        handler.proceed(usernameField.getText().toString(), passwordField.getText().toString());
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, browserRef.get().getString(StringIds.cancel), new DialogInterface.OnClickListener()
                {
                    // Cancel the request and dismiss the dialog
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Cancel sits on the neutral button; it cancels the auth request first and
                        // then the dialog.
                        handler.cancel();
                        dialogInterface.cancel();
                    }
                });
                dialog.show();
            }
            else
            {
                // No activity to ask the user, so cancel the request
                handler.cancel();
            }
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
    {
        // There are three outcomes: proceed silently while showSslWarnings is true, cancel when no
        // live activity exists, and otherwise ask the user.
        if(showSslWarnings)
        {
            handler.proceed();
        }
        else if (browserRef.get().getActivity() == null || browserRef.get().getActivity().isFinishing())
        {
            // No activity to ask the user, so refuse the certificate
            handler.cancel();
        }
        else
        {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(browserRef.get().getActivity());
            dialogBuilder.setTitle(browserRef.get().getActivity().getString(StringIds.sslErrorTitle));
            dialogBuilder.setMessage(browserRef.get().getActivity().getString(StringIds.sslErrorMessage)).setCancelable(true).setPositiveButton(browserRef.get().getActivity().getString(StringIds.sslProceed), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    handler.proceed();
                }
            }).setNeutralButton(browserRef.get().getActivity().getString(StringIds.sslAlwaysProceed), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Turns on showSslWarnings, so every later certificate error this client sees
                    // proceeds without asking.
                    showSslWarnings = true;
                    // Ignore SSL certificate errors
                    handler.proceed();
                }
            }).setNegativeButton(browserRef.get().getActivity().getString(StringIds.sslCancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public void onScaleChanged(final WebView view, float oldScale, float newScale)
    {
        // A reflow runs only for a shown view, with textReflowPref on and no reflow already
        // queued.
        if (!view.isShown())
        {
            return;
        }
        if (!MainApplication.browserPrefs.getBoolean("textReflowPref", false))
        {
            return;
        }
        if (textReflowPending)
        {
            return;
        }
        // The change is measured against the last reflowed scale. With lastScale 1.0 and newScale
        // 1.02, percent is 100 and realScale is -2, which is skipped. With newScale 1.05,
        // realScale is -5, which passes.
        float percent = 100.0f / lastScale;
        float realScale = 100.0f - (percent * newScale);
        if (!(Math.abs(realScale) > 2.5f))
        {
            return; //too small change
        }
        if (!textReflowPending)
        {
            // postDelayed returns true when the Runnable was queued, and that keeps the pending
            // flag set. After 100 ms the body width is set to window.innerWidth so text wraps to
            // the zoomed viewport, and the script's callback clears the flag.
            textReflowPending = view.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // lastScale is updated when the reflow runs, not when it is queued, so later
                    // changes are compared with the scale that was actually reflowed.
                    lastScale = newScale;
                    view.evaluateJavascript("javascript:document.getElementsByTagName('body')[0]" +
                            ".style.width=window.innerWidth+'px';", new ValueCallback<String>()
                    {
                        @Override
                        public void onReceiveValue(String s)
                        {
                            textReflowPending = false;
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Case-insensitive, and the trailing (.*) lets matches() accept the whole URL. The last
     * alternative catches any URL with a colon somewhere before an @, such as user:pass@host.
     */
    private static final Pattern externalUrlPattern = Pattern.compile("(?i)((?:http|https|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        // Runs off the UI thread for every resource, not just pages. A URL that adFilter flags
        // gets the empty body, and anything else gets the default handling.
        String url = request.getUrl().toString();
        if (MainApplication.adFilter.isUrlAd(url))
        {
            // Answer blocked requests with an empty text response
            return emptyResponse();
        }
        return super.shouldInterceptRequest(view, request);
    }
}
