/*
 * An autocomplete address field that shows suggestions from SuggestionAdapter, draws a clear icon
 * at its end, and turns entered or picked text into a URL for MainActivity.changeUrl. Text that
 * looks like a host is passed through, and anything else becomes the search provider prefix plus
 * the encoded text. The navigate flag sent along is only true when MainActivity.authenticated is
 * set. Before authentication, a typed phrase whose shiftAndHex value equals a stored app node
 * value opens the session prompt instead of loading anything.
 */
package com.evletro.beaverbrowser.ui;

import app.database.HexEncoder;

import app.settings.DrawableIds;
import app.settings.StringIds;
import app.settings.ViewIds;

import suggestions.SuggestionAdapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;

public class AddressBarView extends AppCompatAutoCompleteTextView implements View.OnTouchListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
    private Drawable clearDrawable;
    private SuggestionAdapter adapter;

    private void setUp(Context context) {

        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        if (MainApplication.bottomBarEnabled) {
            setDropDownBackgroundDrawable(ContextCompat.getDrawable(context, DrawableIds.dropDownBackground));
        }
        setDropDownVerticalOffset(2);

        // Index 2 is the end-side compound drawable, and a system icon is used when the layout
        // supplies none.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null)
            clearDrawable = ContextCompat.getDrawable(context, android.R.drawable.presence_offline);

        // setCompoundDrawables draws only drawables that already have bounds, so they are set to
        // the intrinsic size first.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearDrawable, getCompoundDrawables()[3]);

        adapter = new SuggestionAdapter(context, this);

        setAdapter(adapter);
        // The view registers itself through super, so all three events run through the handlers
        // below.
        super.setOnEditorActionListener(this);
        super.setOnItemClickListener(this);
        super.setOnTouchListener(this);
    }

    public AddressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public AddressBarView(Context context, AttributeSet attrs, int st) {
        super(context, attrs, st);
        setUp(context);
    }

    /**
     * The saved preference wins, and the default string resource is used when none is stored.
     */
    public static String getSearchAddress() {

        String searchAddress = MainApplication.browserPrefs.getString("searchProviderPref", MainActivity.mainInstance.getString(StringIds.defaultSearchProvider));

        return searchAddress;
    }

    public void pauseSuggestions() {
        if (adapter != null)
            adapter.pause();
    }

    public void resumeSuggestions() {
        if (adapter != null)
            adapter.resume();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Any IME action or a hardware Enter key submits the text, and every other action is still
        // consumed by returning true.
        if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_NULL ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Submitting an empty field just closes the bar without loading anything.
            if (v.getText() == null || v.getText().length() == 0) {
                MainActivity.mainInstance.hideAddressBar();
                return true;
            }
            String text = v.getText().toString();

            Boolean navigate = true;

            // Only checked for text longer than three characters before authentication, and an
            // encoding failure leaves hashed null so the check is skipped.
            if (text.length() > 3 && (!MainActivity.authenticated)) {
                String hashed = null;
                try {
                    hashed = HexEncoder.shiftAndHex(text);
                } catch (Exception ignored) {
                }
                if (hashed != null && MainApplication.database != null && hashed.equals(MainApplication.database.getAppNodeValue(70617))) {
                    MainActivity.mainInstance.hideAddressBar();
                    MainActivity.mainInstance.promptSessionAction();
                    return true;
                }
            }

            // For example, "cats" has no dot and "hello world" has a space, so both become
            // searches: the prefix plus "cats", or the prefix plus "hello%20world". "example.com"
            // is passed through as typed.
            if (text.contains(" ") || (!text.contains("."))) {
                navigate = false;
                text = getSearchAddress() + Uri.encode(text);
            }
            // Unauthenticated sessions always send navigate as false, even for an address.
            if (!MainActivity.authenticated) navigate = false;
            MainActivity.mainInstance.hideAddressBar();
            MainActivity.mainInstance.changeUrl(text, navigate);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        if (view == null) return;

        String title = ((TextView) view.findViewById(ViewIds.suggestionTitle)).getText().toString();
        String descr = ((TextView) view.findViewById(ViewIds.suggestionDescription)).getText().toString();
        Boolean navigate = false;

        String address;
        // A row with the search description or no description is a search for its title, and any
        // other row's description is used as the address.
        if (descr.equals(MainActivity.mainInstance.getString(StringIds.searchSuggestionDescription)) || descr.isEmpty())
            address = getSearchAddress() + Uri.encode(title);
        else {
            address = descr;
            if (MainActivity.authenticated)
                navigate = true;
        }
        MainActivity.mainInstance.hideAddressBar();
        MainActivity.mainInstance.changeUrl(address, navigate);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A touch landing in the rightmost strip as wide as the icon (inside the right padding) is
        // consumed, and the text is cleared only on ACTION_UP. Other touches return false so
        // normal editing continues.
        if (getCompoundDrawables()[2] != null)

            if (event.getX() > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth())) {

                if (event.getAction() == MotionEvent.ACTION_UP)
                    setText("");
                return true;
            }
        return false;
    }
}
