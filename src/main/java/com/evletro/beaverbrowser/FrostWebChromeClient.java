/*
 * Hooks a browser tab's WebView into the activity: it turns page progress, favicons and titles
 * into tab updates, opens allowed pop-ups as new tabs, starts the system file picker and runs
 * fullscreen video mode. Fullscreen works as a small state machine. onShowCustomView stores the
 * frame and callback, swaps the main content for the fullscreen container and then tells the
 * FullscreenListener. onHideCustomView undoes those steps and clears the state, and
 * exitCustomView, video completion and media errors all end up there. The fragment is held weakly,
 * and its loading flag is shared with the tab's WebViewClient.
 */
package com.evletro.beaverbrowser;

import app.database.AppExitHelper;
import app.settings.StringIds;
import app.settings.ViewIds;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

/**
 * Also acts as the MediaPlayer listener for a fullscreen VideoView, so that video's preparation,
 * completion and errors report back to the same object that owns the fullscreen state.
 */
public class FrostWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Held weakly so this client does not keep the fragment alive; every use calls get() again
     * instead of caching the fragment.
     */
    private WeakReference<BrowserFragment> fragmentRef;

    // Properties for the custom view
    private FrameLayout customView;
    /**
     * True exactly between a handled onShowCustomView and the next onHideCustomView; it turns a
     * second hide into a no-op.
     */
    private boolean inCustomView = false;
    /**
     * Supplied by the WebView together with the custom view; it is told once when the view is
     * hidden and then dropped.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Set to the window-flag listener in the constructor; replacing it through
     * setFullscreenListener changes what happens on enter and exit, and a null listener skips that
     * step.
     */
    private FullscreenListener fullscreenListener;

    // Views
    private View normalView;
    private ViewGroup videoContainer;
    private View videoLoadingProgress;

    /**
     * Both containers are looked up once from the activity's views, so the fragment must already
     * be attached to an activity when this client is built.
     */
    public FrostWebChromeClient(BrowserFragment parentFragment)
    {
        super();

        // Weak reference to the fragment
        fragmentRef = new WeakReference<>(parentFragment);

        // Initialize views
        normalView = fragmentRef.get().getActivity().findViewById(ViewIds.mainContent);
        videoContainer = fragmentRef.get().getActivity().findViewById(ViewIds.fullscreenContainer);
        videoLoadingProgress = null;

        // Initialize the fullscreen listener
        setFullscreenListener(new FullscreenListener()
        {
            // Entering fullscreen sets window flags and immersive-sticky system UI. Leaving clears
            // the same two flags and keeps only the layout flags, so the bars come back while the
            // content keeps its stable layout.
            @Override
            public void onFullscreenChanged(boolean isFullscreen)
            {
                // Check for fullscreen
                if (isFullscreen)
                {
                    // Hide the status bar and keep the screen on
                    WindowManager.LayoutParams parameters = fragmentRef.get().getActivity().getWindow().getAttributes();
                    // The flags are ORed into the current attributes so other window flags are
                    // kept; they take effect only after setAttributes.
                    parameters.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    parameters.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    fragmentRef.get().getActivity().getWindow().setAttributes(parameters);

                    // Hide the action bar and the bottom navigation/software buttons
                    fragmentRef.get().getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
                else
                {
                    // Show the status bar and stop keeping the screen on
                    WindowManager.LayoutParams params = fragmentRef.get().getActivity().getWindow().getAttributes();
                    // ANDing with the complement clears just these bits, e.g. flags 0x480 with
                    // FLAG_FULLSCREEN 0x400 and FLAG_KEEP_SCREEN_ON 0x80 become 0.
                    params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    fragmentRef.get().getActivity().getWindow().setAttributes(params);

                    // Show the action bar and the bottom navigation/software buttons
                    fragmentRef.get().getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                    // Build a dialog on the activity and dismiss it
                    new AlertDialog.Builder(fragmentRef.get().getActivity()).show().dismiss();
                }
            }
        });
    }

    // Method to exit the created custom view
    public boolean exitCustomView()
    {
        // Returns true only when a fullscreen view was open and has now been closed, so the caller
        // can tell whether this client consumed the request.
        if (inCustomView)
        {
            // Call on hide custom view on this class
            onHideCustomView();
            return(true);
        }
        else return(false);
    }

    // A method for setting the fullscreen listener
    public void setFullscreenListener(FullscreenListener listener)
    {
        fullscreenListener = listener;
    }

    // This method handles loading the video loading progress
    @Override
    public View getVideoLoadingProgressView()
    {
        // Show and return the progress bar
        if (videoLoadingProgress != null)
        {
            // The view is made visible before it is handed to the WebView, and onPrepared hides it
            // again once the video is ready. When no view is set, the superclass default is used.
            videoLoadingProgress.setVisibility(View.VISIBLE);
            return(videoLoadingProgress);
        }
        else return(super.getVideoLoadingProgressView());
    }

    // Media player On Completion Listener
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Exit the custom view mode
        onHideCustomView();
    }

    // Handle URL Popups
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMessage)
    {
        // Check for a user gesture, or pop-ups allowed by the setting
        if (isUserGesture || !MainApplication.browserPrefs.getBoolean("popupblockPref2", true))
        {
            // Create a new tab and replace the webview in the message object with the new tab's webview
            try
            {
                // Pop-ups open when the page acted on a user gesture or when popupblockPref2
                // (default true) is off. The new tab's WebView goes into the transport, and
                // sendToTarget delivers it so the new window loads in that tab. An
                // IndexOutOfBoundsException from the tab lookup is swallowed and skips
                // sendToTarget. Every path returns true, including a blocked pop-up, which only
                // shows a snackbar.
                if (fragmentRef.get().getActivity() != null)
                    ((WebView.WebViewTransport) resultMessage.obj).setWebView(((MainActivity) fragmentRef.get().getActivity()).tabAdapter.tabs.get(((MainActivity) fragmentRef.get().getActivity()).tabAdapter.addNewTab(null, false, fragmentRef.get(), null)).webView);

                // Show the new tab
                resultMessage.sendToTarget();
            }
            catch (IndexOutOfBoundsException e)
            {
            }
        }
        else if (MainApplication.browserPrefs.getBoolean("popupblockPref2", true))
        {
            // Show the Popup Block snackbar
            if (fragmentRef.get().getActivity() != null)
                ((MainActivity) fragmentRef.get().getActivity()).showSnackbar(StringIds.popupBlocked, Snackbar.LENGTH_SHORT, false).show();
        }

        // Return true
        return(true);
    }

    // Media player On Error Listener
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Return false. This will call the completion listener for now
        return(false);
    }

    // This method handles hiding the custom view
    @Override
    public void onHideCustomView()
    {
        // Check for the custom view being shown
        if (inCustomView)
        {
            // Hide the custom view
            videoContainer.setVisibility(View.INVISIBLE);
            videoContainer.removeView(customView);

            // Show the regular view
            normalView.setVisibility(View.VISIBLE);

            // Callback for the webview
            if (customViewCallback != null)
                customViewCallback.onCustomViewHidden();

            // Reset the boolean and the custom view/callback references
            inCustomView = false;
            customView = null;
            customViewCallback = null;

            // Use the fullscreen listener to note that the fullscreen elements have been destroyed
            if (fullscreenListener != null)
                fullscreenListener.onFullscreenChanged(false);
        }
    }

    // Media player On Prepared Listener
    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Hide the video loading progress view
        if (videoLoadingProgress != null)
        {
            // Runs once the fullscreen video's MediaPlayer is ready, hiding the progress view that
            // getVideoLoadingProgressView showed.
            videoLoadingProgress.setVisibility(View.GONE);
        }
    }

    // This method handles setting the web page rendering progress
    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // Progress from 0 to 100 is forwarded to this fragment's tab entry, and is dropped while
        // the fragment has no activity.
        super.onProgressChanged(view, newProgress);
        // Update the tab's progress
        if (fragmentRef.get().getActivity() != null)
            ((MainActivity) fragmentRef.get().getActivity()).tabAdapter.setTabProgress(newProgress, fragmentRef.get());
    }

    // This method handles setting the favicon
    @Override
    public void onReceivedIcon(WebView webView, Bitmap icon)
    {
        super.onReceivedIcon(webView, icon);
        // Update the tab's favicon
        if (fragmentRef.get().getActivity() != null)
            ((MainActivity) fragmentRef.get().getActivity()).tabAdapter.setTabFavicon(fragmentRef.get(), icon);
    }

    // This method handles setting the title in the database
    @Override
    public void onReceivedTitle(WebView view, String title)
    {
        // Check for a pending history title update
        if (fragmentRef.get().loading)
        {
            // Set loading to false
            fragmentRef.get().loading = false;
            // Update the history title
            if (title != null && view.getUrl() != null) MainApplication.database.recordSuggestion(title, view.getUrl());
        }
        // The tab label is updated on every call. The suggestion record above happens at most once
        // per load, because whichever of this method, onPageFinished or onReceivedError first sees
        // loading true clears it.
        if (fragmentRef.get().getActivity() != null)
            ((MainActivity) fragmentRef.get().getActivity()).tabAdapter.setTabText(title, fragmentRef.get());
    }

    // This method handles showing the custom view (Fullscreen Media View/Video)
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        // Check for a frame layout being given
        if (view instanceof FrameLayout)
        {
            // Get the frame layout
            FrameLayout frame = (FrameLayout) view;

            // Get the focused child view
            View focusedChild = frame.getFocusedChild();

            // Set the custom view properties/objects
            inCustomView = true;
            // Only a FrameLayout gets here. For any other view nothing is shown and the callback
            // is not stored, so onHideCustomView will never call it.
            customView = frame;
            customViewCallback = callback;

            // Set the visibility for the normal view and show the custom view
            normalView.setVisibility(View.INVISIBLE);
            // The frame is added at MATCH_PARENT in both directions so the page's fullscreen
            // element fills the container.
            videoContainer.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoContainer.setVisibility(View.VISIBLE);

            // Check for a focused video view
            if (focusedChild instanceof VideoView)
            {
                // Get the video view from the focused child
                VideoView videoView = (VideoView) focusedChild;

                // Set the listeners for the video view
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                // onError returns false, so MediaPlayer then calls onCompletion, which leaves
                // fullscreen the same way a finished video does.
                videoView.setOnErrorListener(this);
            }
            else
            {
                // Execute the detect fullscreen youtube HTML5 bridge
                if (fragmentRef.get().webView != null && fragmentRef.get().webView.getSettings().getJavaScriptEnabled())
                {
                    // With no native VideoView, a script runs through a javascript: URL. It takes
                    // the first video element and adds an 'ended' listener that calls
                    // _VideoEnabledWebView.notifyVideoEnd(). A var redeclaration without a value
                    // keeps the old value, so _ytrp_html5_video_last survives repeated runs and
                    // keeps a second listener off the same element.
                    String jsCode = "javascript:" + "var _ytrp_html5_video_last;";
                    jsCode = jsCode + "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    jsCode = jsCode + "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    jsCode = jsCode + "_ytrp_html5_video_last = _ytrp_html5_video;";
                    jsCode = jsCode + "function _ytrp_html5_video_ended() {";
                    jsCode = jsCode + "_VideoEnabledWebView.notifyVideoEnd();";
                    jsCode = jsCode + "}";
                    jsCode = jsCode + "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    jsCode = jsCode + "}";
                    fragmentRef.get().webView.loadUrl(jsCode);
                }
            }

            // Use the fullscreen listener to note that the fullscreen elements have been created
            if (fullscreenListener != null)
                fullscreenListener.onFullscreenChanged(true);
        }
    }

    // This method handles showing the file chooser
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        // Check for the current callback and reset it
        if (fragmentRef.get().filePathCallback != null)
            fragmentRef.get().filePathCallback.onReceiveValue(null);

        // Set a new callback
        fragmentRef.get().filePathCallback = filePathCallback;

        // Create a content intent
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any earlier callback was answered with null above, ending that request as cancelled
        // before the new one replaced it. The picker asks for openable content of any MIME type
        // and allows several files.
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // Create an empty array of initial intents
        Intent[] extraIntents = new Intent[0];
        // mainScreenVisible is cleared just before another app's screen opens, as the intent
        // launches in FrostWebViewClient also do.
        AppExitHelper.mainScreenVisible = false;

        // Create a new chooser intent and launch the file picker
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        // The chooser wraps the content intent with a fixed title and an empty list of extra
        // choices. The fragment's launcher starts it, and returning true claims the request.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        fragmentRef.get().fileChooserLauncher.launch(chooserIntent);
        return(true);
    }

    // This interface defines the method callbacks for fullscreen show/hide
    public interface FullscreenListener
    {
        /**
         * Called with true after a custom view is shown and with false after it is hidden.
         */
        void onFullscreenChanged(boolean isFullscreen);
    }
}
