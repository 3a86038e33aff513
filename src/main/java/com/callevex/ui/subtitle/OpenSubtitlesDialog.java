/*
 * Lets the user sign in to the subtitle service, search it and download one subtitle, then reports
 * the outcome through a SubtitleMenuCallback. onCreate builds the SubtitleService from the stored
 * URL and token and shows the login panel. A stored token triggers an automatic login with the
 * saved credentials, and a successful login saves them and switches to the search panel. Searches,
 * suggestion lookups and logins each run on the io scheduler through Observable.create and deliver
 * on the main thread, all tracked in one CompositeDisposable that onStop disposes. Picking a
 * result downloads it through SubtitleLoader, passes the file name to the callback and closes the
 * dialog.
 */
package com.callevex.ui.subtitle;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.lime.video.player.R;
import com.callevex.component.model.SubtitleInfo;
import com.callevex.component.model.TokenStatus;
import com.callevex.component.subtitle.SubtitleService;
import com.callevex.data.subtitle.SubtitleLoader;
import com.callevex.gallery.SuggestionAdapter;
import com.callevex.ui.activity.WebviewActivity;
import com.callevex.ui.dialog.RevealDialog;
import com.callevex.util.CastUtils;
import com.callevex.util.FileUtils2;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.Settings;

public class OpenSubtitlesDialog extends RevealDialog {

    /**
     * Holds the saved credentials, the token, the selected ISO 639-2 language code and the service
     * URL, and keeps them across dialogs.
     */
    private Settings settings;

    /**
     * Created lazily by getDisposables and set to null in onStop, so a dialog shown again starts
     * with a fresh set.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    private SubtitleService client;
    private SuggestionAdapter suggestionAdapter;
    private SubtitleLoader subtitleRepository;
    private AppCompatAutoCompleteTextView searchView;
    private EditText seasonInput;
    private EditText episodeInput;
    private EditText yearInput;

    /**
     * Also marks whether the search panel's listeners are attached: setupSearchUi wires them only
     * while this is null, and onStop clears it.
     */
    private TextWatcher searchWatcher;

    /**
     * Created with searchWatcher on the main thread; it carries the debounced suggestion message
     * 100 and is also used to post download results back to the main thread.
     */
    private Handler searchHandler;
    private View previouslyDownloadedButton;
    /**
     * Set by showWithCallback and may be null, so every use checks it first.
     */
    private SubtitleMenuDialog.SubtitleMenuCallback callback;
    private Activity activity;

    public OpenSubtitlesDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        settings = new Settings(activity.getApplicationContext());
        subtitleRepository = new SubtitleLoader();
    }

    /**
     * Runs on the io thread. The year comes from the year field if it parses, otherwise from the
     * tag set by onSuggestionSelected, otherwise it is 0. A non-zero year is appended to the
     * title, so "Alien" with year 1979 is sent as "Alien 1979". Season and episode are passed as
     * the raw text of their fields.
     */
    private void emitSearchResults(ObservableEmitter<List<SubtitleInfo>> emitter) {
        int year = 0;
        String yearText = "";
        try {
            year = Integer.parseInt(yearInput.getText().toString());
        } catch (Throwable e) {
            try {
                Object tag = yearInput.getTag();
                if (tag != null)
                    year = (int) tag;
            } catch (Throwable t) {

            }
        }
        try {
            if (year != 0)
                yearText = " " + year;
            List<SubtitleInfo> result = client.searchSubtitles(settings.getSelectedLangIso3(), null, null, null, searchView.getText().toString() + yearText, seasonInput.getText().toString(), episodeInput.getText().toString(), "");
            emitter.onNext(result);
            emitter.onComplete();
        } catch (Throwable e) {
            // An error is forwarded only while the subscriber is still attached, so a search
            // dropped by onStop does not surface as an undeliverable error.
            if (!emitter.isDisposed())
                emitter.onError(e);
        }
    }

    /**
     * Any dismiss that was not preceded by setOnDismissListener(null) counts as a cancellation.
     */
    private void onDismissed(DialogInterface dialog) {
        if (callback != null)
            callback.onCancelled();
    }

    /**
     * The centre progress bar shown here is hidden again by onSubtitlesFound or onSearchFailed.
     */
    private void onSearchClicked(View view) {

        CastUtils.hideKeyboard(getContext(), searchView);
        findViewById(R.id.progressBarCenter).setVisibility(View.VISIBLE);
        getDisposables().add(Observable.create(this::emitSearchResults)
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe(
            this::onSubtitlesFound,
            this::onSearchFailed
          ));
    }

    /**
     * If the last word of the suggestion title is an integer, it is taken as the year: "Alien
     * 1979" becomes the text "Alien" with tag 1979. The year field is cleared so that
     * emitSearchResults falls back to the tag, while a year typed afterwards overrides it. Season
     * and episode are cleared as well.
     */
    private void onSuggestionSelected(AdapterView<?> parent, View view, int position, long id) {
        String text = suggestionAdapter.getSuggestionItem(position).getTitle();
        String[] split = text.trim().split(" ");
        int year = 0;
        try {
            year = Integer.parseInt(split[split.length - 1]);
        } catch (Throwable e) {
        }

        if (year != 0) {
            text = text.replace("" + year, "").trim();
            yearInput.setTag(year);
        } else
            yearInput.setTag(null);
        yearInput.setText("");
        seasonInput.setText("");
        episodeInput.setText("");
        searchView.setText(text);
    }

    private void onSubtitleItemClicked(List<SubtitleInfo> subtitles, AdapterView<?> parent, View view, int position, long id) {
        downloadSubtitle(subtitles.get(position));
    }

    /**
     * Both loader callbacks are posted through searchHandler so the UI is touched only on the main
     * thread; this needs setupSearchUi to have created the handler first.
     */
    private void downloadSubtitle(SubtitleInfo info) {
        setProgressVisible(true);
        subtitleRepository.fetchSubtitle(getContext(), info, new SubtitleLoader.LoadCallback() {
            @Override
            public void onFailure() {
                searchHandler.post(this::showDownloadError);
            }

            @Override
            public void onSuccess(String fileName) {
                searchHandler.post(() -> finishDownload(fileName));
            }

            private void finishDownload(String fileName) {
                setProgressVisible(false);
                if (callback != null) {
                    callback.onFileSelected(fileName);
                }
                // Clearing the dismiss listener first stops onDismissed from also reporting a
                // cancellation after a successful pick.
                setOnDismissListener(null);
                dismiss();
            }

            private void showDownloadError() {
                setProgressVisible(false);
                Toast.makeText(getContext(), R.string.alert_sub_download_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resets the shared buttons to login mode, because in search mode sign_up acts as logout. A
     * non-empty token hides the form (INVISIBLE keeps its space) and logs in again with the stored
     * user and password. An empty token leaves the form for manual entry.
     */
    private void showLoginView(String token) {
        findViewById(R.id.login_container).setVisibility(View.VISIBLE);
        findViewById(R.id.search_container).setVisibility(View.GONE);
        findViewById(R.id.sublist_container).setVisibility(View.GONE);

        findViewById(R.id.sign_up).setVisibility(View.VISIBLE);
        findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.sign_up)).setText(R.string.sub_sing_up);

        findViewById(R.id.login).setOnClickListener(this::onLoginClicked);
        findViewById(R.id.sign_up).setOnClickListener(this::openRegistrationPage);


        if (!TextUtils.isEmpty(token)) {
            findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
            findViewById(R.id.progressBarCenter).setVisibility(View.VISIBLE);
            requestToken(settings.getOpenSubtitleUser(), settings.getOpenSubtitleP(), "YOUR_USER_AGENT");
        }
    }

    /**
     * Failures are only logged, so the existing suggestions stay as they are.
     */
    private void loadSuggestions(String query, String language) {
        getDisposables().add(Observable.create((ObservableEmitter<List> emitter) -> emitSuggestions(query, language, emitter))
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe(this::updateSuggestions, OpenSubtitlesDialog::logError));
    }

    private void emitSuggestions(String query, String language, ObservableEmitter<List> emitter) {
        try {
            List suggestionInfos = client.quickSuggest(query, language);
            emitter.onNext(suggestionInfos);
            emitter.onComplete();
        } catch (Throwable e) {
            if (!emitter.isDisposed())
                emitter.onError(e);
        }
    }

    /**
     * onLoginSucceeded captures the credentials so that they are saved only after the service
     * accepts them.
     */
    private void requestToken(String userName, String password, String userAgent) {
        findViewById(R.id.progressBarCenter).setVisibility(View.VISIBLE);
        getDisposables().add(Observable.create((ObservableEmitter<String> emitter) -> emitToken(userName, password, userAgent, emitter))
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe(
            token -> onLoginSucceeded(userName, password, token),
            this::onLoginFailed
          ));
    }

    /**
     * The token is read from the session that logIn has just filled in; the interface language is
     * always sent as "en".
     */
    private void emitToken(String userName, String password, String userAgent, ObservableEmitter<String> emitter) {
        try {
            client.logIn(userName, password, "en", userAgent);
            String token = client.getSession().getToken();
            emitter.onNext(token);
            emitter.onComplete();
        } catch (Throwable e) {
            if (!emitter.isDisposed())
                emitter.onError(e);
        }
    }

    private static void logError(Throwable e) {
        e.printStackTrace();
    }

    /**
     * Items are file names in result order, so the clicked position indexes the same subtitles
     * list captured by the click listener.
     */
    private void showSubtitleList(List<SubtitleInfo> subtitles) {

        findViewById(R.id.sublist_container).setVisibility(View.VISIBLE);
        findViewById(R.id.login_container).setVisibility(View.GONE);
        findViewById(R.id.search_container).setVisibility(View.GONE);
        findViewById(R.id.sign_up).setVisibility(View.GONE);
        findViewById(R.id.cancel).setVisibility(View.GONE);
        String[] items = new String[subtitles.size()];
        for (int i = 0; i < subtitles.size(); i++) {
            items[i] = (subtitles.get(i).getFileName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_opensub_list, R.id.text1, items);
        adapter.setDropDownViewResource(R.layout.item_subtitle_lang_spinner);
        ((ListView) findViewById(R.id.subtitle_list)).setAdapter(adapter);
        ((ListView) findViewById(R.id.subtitle_list)).setOnItemClickListener((parent, view, position, id) -> onSubtitleItemClicked(subtitles, parent, view, position, id));
    }

    /**
     * INVISIBLE rather than GONE keeps the list's space, so the layout does not jump while a
     * download runs.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.sublist_container).setVisibility(View.INVISIBLE);
            findViewById(R.id.progressBarCenter).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sublist_container).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBarCenter).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Message 100 arrives from the text watcher after 300 ms without typing; empty text triggers
     * no lookup. Returning false lets the Handler also run its own handleMessage.
     */
    private boolean handleSearchMessage(Message message) {
        if (message.what == 100) {
            if (!TextUtils.isEmpty(searchView.getText())) {
                loadSuggestions(searchView.getText().toString(), settings.getSelectedLangIso3());
            }
        }
        return false;
    }

    /**
     * Clears the stored login and token and resets the language to "eng"; the empty token passed
     * on means no automatic login is attempted.
     */
    private void onLogoutClicked(View view) {
        settings.setOpenSubtitleUser("");
        settings.setOpenSubtitleP("");
        settings.setOpenSubtitleToken("");
        settings.setSelectedLangIso3("eng");
        showLoginView("");
    }

    private void onLoginSucceeded(String userName, String password, String token) {
        findViewById(R.id.progressBarCenter).setVisibility(View.INVISIBLE);
        findViewById(R.id.login_container).setVisibility(View.VISIBLE);
        findViewById(R.id.login).setVisibility(View.VISIBLE);
        settings.setOpenSubtitleToken(token);
        settings.setOpenSubtitleUser(userName);
        settings.setOpenSubtitleP(password);
        setupSearchUi();
    }

    /**
     * Every failure, including network errors, shows the same no-subtitles message.
     */
    private void onSearchFailed(Throwable throwable) {
        throwable.printStackTrace();
        findViewById(R.id.progressBarCenter).setVisibility(View.INVISIBLE);
        Toast.makeText(getContext(), R.string.alert_no_subtitles, Toast.LENGTH_SHORT).show();
    }

    private void updateSuggestions(List suggestions) {
        suggestionAdapter.replaceSuggestions(suggestions);
        suggestionAdapter.notifyDataSetChanged();
    }

    private io.reactivex.disposables.CompositeDisposable getDisposables() {
        if (disposables == null) {
            disposables = new io.reactivex.disposables.CompositeDisposable();
        }
        return disposables;
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Every failure, whatever its cause, is shown as a wrong-user message and brings back the
     * login form.
     */
    private void onLoginFailed(Throwable error) {
        error.printStackTrace();
        findViewById(R.id.progressBarCenter).setVisibility(View.INVISIBLE);
        findViewById(R.id.login).setVisibility(View.VISIBLE);
        findViewById(R.id.login_container).setVisibility(View.VISIBLE);
        Toast.makeText(getContext(), R.string.alert_wrong_user, Toast.LENGTH_SHORT).show();
    }

    private void onSubtitlesFound(List<SubtitleInfo> subtitleInfos) {
        // fails on an empty result, which then goes to the search error handler
        subtitleInfos.get(0);
        findViewById(R.id.progressBarCenter).setVisibility(View.INVISIBLE);
        showSubtitleList(subtitleInfos);
    }

    /**
     * Switches to search mode, with sign_up acting as logout. The language spinner is built from
     * the "languages" asset, a JSON array of objects with an "English" name and an "alpha3-b"
     * code. The stored code is preselected, and index 0 is used if it is not found. Any exception
     * while reading or parsing aborts the rest, which leaves the search button and the watcher
     * unwired.
     */
    private void setupSearchUi() {
        findViewById(R.id.sublist_container).setVisibility(View.GONE);
        findViewById(R.id.login_container).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.sign_up)).setText(R.string.subtitles_opensubtitles_logout);
        findViewById(R.id.search_container).setVisibility(View.VISIBLE);
        findViewById(R.id.cancel).setOnClickListener(this::onCancelClicked);
        findViewById(R.id.sign_up).setVisibility(View.VISIBLE);
        findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        findViewById(R.id.sign_up).setOnClickListener(this::onLogoutClicked);
        JSONArray languages;
        try {
            languages = new JSONArray(FileUtils2.readAsset(getContext(), "languages"));
            Spinner spinner = ((Spinner) findViewById(R.id.languages_spinner));

            String langCode = settings.getSelectedLangIso3();
            String[] langs = new String[languages.length()];
            int selected = 0;

            for (int i = 0; i < langs.length; i++) {
                JSONObject item = languages.getJSONObject(i);
                langs[i] = item.getString("English");

                // The stored language code must be non-null here, since equals is called on it.
                if (langCode.equals(item.getString("alpha3-b"))) {
                    selected = i;
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_subtitle_lang, R.id.text1, langs) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Removes the dividers whenever the parent is a ListView, as in a dropdown
                    // list.
                    if (parent instanceof ListView) {
                        ListView list = null;
                        try {
                            list = (ListView) parent;
                        } catch (Exception e) {
                        }
                        if (list != null) {
                            list.setDivider(null);
                            list.setDividerHeight(0);
                        }
                    }
                    return super.getView(position, convertView, parent);
                }
            };

            adapter.setDropDownViewResource(R.layout.item_subtitle_lang_spinner);

            spinner.setAdapter(adapter);
            spinner.setSelection(selected);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The spinner positions match the JSON array indexes, so the selection
                        // maps straight to its "alpha3-b" code, which later searches and
                        // suggestions use.
                        JSONObject object = languages.getJSONObject(position);
                        settings.setSelectedLangIso3(object.getString("alpha3-b"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            findViewById(R.id.search).setOnClickListener(this::onSearchClicked);

            // Without this guard, every return to the search panel (new search, login again) would
            // add another watcher and send duplicate suggestion requests.
            if (searchWatcher == null) {
                searchHandler = new Handler(this::handleSearchMessage);
                searchWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // debounce the suggestion lookup while typing
                        searchHandler.removeMessages(100);
                        // Each keystroke removes the pending message and schedules a new one, so
                        // typing "alie" quickly yields a single lookup 300 ms after the last key.
                        searchHandler.sendEmptyMessageDelayed(100, 300);
                    }
                };

                searchView.addTextChangedListener(searchWatcher);
                suggestionAdapter = new SuggestionAdapter(getContext(), R.layout.item_sub_autocomplete);
                searchView.setAdapter(suggestionAdapter);
                searchView.setDropDownBackgroundResource(R.drawable.autocomplete_sub_back);
                searchView.setOnItemClickListener(this::onSuggestionSelected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openRegistrationPage(View view) {
        WebviewActivity.Companion.start(getContext(), "https://www.opensubtitles.org/newuser");
    }

    /**
     * Both fields must be non-empty before a login is attempted.
     */
    private void onLoginClicked(View view) {
        String password = ((EditText) findViewById(R.id.etPassword)).getText().toString();
        String user = ((EditText) findViewById(R.id.userName)).getText().toString();

        if (!TextUtils.isEmpty(password) &&
          !TextUtils.isEmpty(user)) {
            requestToken(user, password, "YOUR_USER_AGENT");
        } else {
            Toast.makeText(getContext(), R.string.alert_empty_user, Toast.LENGTH_SHORT).show();
        }
    }

    private void onNewSearchClicked(View view) {
        setupSearchUi();
    }

    /**
     * "Remove all" hides the button, since no files are left. Picking a recent file is reported as
     * onFileSelected and closes this dialog without a cancellation.
     */
    private void onPreviouslyDownloadedClicked(View view) {
        RecentSubtitleDialog dialog = new RecentSubtitleDialog(activity);

        dialog.setListener(new RecentSubtitleDialog.SubtitleSelectionListener() {
            @Override
            public void onRemoveAll() {
                previouslyDownloadedButton.setVisibility(View.GONE);
            }

            @Override
            public void onSubtitleSelected(String item) {

                if (callback != null)
                    callback.onFileSelected(item);
                setOnDismissListener(null);
                dismiss();
            }
        });
        dialog.show();
    }

    private void onCloseClicked(View view) {
        CastUtils.hideKeyboard(getContext(), searchView);
        dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_subtitle_opensubtitles;
    }

    /**
     * Stores the listener before showing so that every later result or cancellation path can reach
     * it.
     */
    public void showWithCallback(SubtitleMenuDialog.SubtitleMenuCallback listener) {
        this.callback = listener;
        super.show();
    }

    @Override
    protected RevealAnchor getRevealAnchor() {
        return RevealAnchor.BOTTOM_LEFT;
    }

    /**
     * The dismiss listener is removed before super so that onDismissed does not fire; the
     * cancellation is then reported exactly once, here.
     */
    @Override
    public void onBackPressed() {
        setOnDismissListener(null);
        super.onBackPressed();

        if (callback != null)
            callback.onCancelled();
    }

    /**
     * Resize mode keeps the input fields above the soft keyboard.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        previouslyDownloadedButton = findViewById(R.id.previously_downloaded);
        searchView = findViewById(R.id.searchView);
        seasonInput = findViewById(R.id.season);
        episodeInput = findViewById(R.id.episode);
        yearInput = findViewById(R.id.year);

        findViewById(R.id.cancel).setOnClickListener(this::onCloseClicked);
        previouslyDownloadedButton.setOnClickListener(this::onPreviouslyDownloadedClicked);
        // The button is shown only when SubtitleLoader finds previously saved subtitle files.
        previouslyDownloadedButton.setVisibility(subtitleRepository.listSubtitleFiles(getContext()).size() > 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.new_search).setOnClickListener(this::onNewSearchClicked);


        String token = settings.getOpenSubtitleToken();
        try {
            // The saved token is put into the client's session so that it is available before any
            // login runs.
            client = new SubtitleService(new URL(settings.getOpenSubtitleUrl()));

            TokenStatus status = new TokenStatus();
            status.setToken(token);
            client.setSession(status);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the client could not be built.
        showLoginView(token);

        setOnDismissListener(this::onDismissed);
    }

    /**
     * Disposing stops in-flight work from updating a stopped dialog. Removing and clearing the
     * watcher makes the next setupSearchUi wire the search panel again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        if (searchWatcher != null) {
            searchView.removeTextChangedListener(searchWatcher);
            searchWatcher = null;
        }
    }

}
