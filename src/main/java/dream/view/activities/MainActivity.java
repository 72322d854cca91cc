/*
 * Front screen of the app: it fetches content items from a remote XML feed into a grid, links to
 * the program, video and news sections, and lets the user search the same feed. The inner
 * FragmanParser task downloads and parses on a worker thread. Its onPostExecute, on the UI thread,
 * empties the current contents list and passes the handler to fillFragman, which builds a new
 * LazyAdapter over the handler's list. Grid taps read from the same contents field the adapter was
 * built on, so positions match what is drawn.
 */
package dream.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dream.view.DreamApplication;
import dream.view.R;
import dream.view.lazylist.LazyAdapter;
import dream.view.network.Api;
import dream.view.network.model.Content;
import dream.view.network.model.ContentXmlHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MainActivity extends Activity {

    private static final boolean DEVELOPER_MODE = true;

    private GridView mGridView = null;
    private LazyAdapter mAdapter = null;
    private final String mTag = "ChannelApp";
    /**
     * fillFragman swaps in the parsed list here; the click listener reads from it by grid
     * position, so it must be the list the live adapter was given.
     */
    private ArrayList<Content> contents = new ArrayList<Content>();
    /**
     * Only set after a search is sent, so it is false whenever onCreate reads it.
     */
    private boolean isSearch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, hence their place ahead of
        // the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.main);

        // With no connection the screen stays on the empty layout: no tracking, no fetch and no
        // listeners are attached.
        if(!Api.checkInternetConnection(this))
            return;

        Tracker mTracker = ((DreamApplication) getApplication()).getTracker(DreamApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Anasayfa");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        // Always taken on a new instance, loading up to 50 items of the type=anasayfa feed.
        if (!isSearch)
            new FragmanParser().execute("https://www.media-portal.example/xml.php?type=anasayfa&limit=50");

        TextView menuProgram = findViewById(R.id.menuProgram);
        menuProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent programlar = new Intent(MainActivity.this, ProgramlarActivity.class);
                // With CLEAR_TOP an existing instance of the target is brought back by finishing
                // the activities above it, rather than a new copy being pushed.
                programlar.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(programlar);
            }
        });

        TextView menuVideo = findViewById(R.id.menuVideo);
        menuVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent videolar = new Intent(MainActivity.this, VideolarActivity.class);
                videolar.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(videolar);
            }
        });

        TextView menuHaber = findViewById(R.id.menuHaber);
        // Here the news entry is wired to HaberlerActivity, which in turn has no listener on its
        // own news entry.
        menuHaber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent haberler = new Intent(MainActivity.this, HaberlerActivity.class);
                haberler.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(haberler);
            }
        });

        final EditText searchText = findViewById(R.id.searchText);
        searchText.setImeActionLabel("Custom text", EditorInfo.IME_ACTION_SEARCH);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the search IME action, or an Enter or Search key event when the input
                // method sends one.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH))) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is closed before the fetch so the grid is visible when results
                    // arrive.
                    imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    String searchWords = null;
                    try {
                        // The text is URL-encoded with UTF-8 so it fits in the query string; "yeni
                        // dizi" is sent as "yeni+dizi".
                        searchWords = URLEncoder.encode(searchText.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Search results are capped at 25. Earlier tasks are not cancelled, so
                    // overlapping searches are applied in the order they finish.
                    new FragmanParser().execute("https://www.media-portal.example/xml.php?type=anasayfa&limit=25&search=" + searchWords);
                    isSearch = true;
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onDestroy() {
        if (mGridView != null) {
            // Removing the adapter lets go of it and its contents list before destruction
            // completes.
            mGridView.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Called on the UI thread after each fetch. A null list changes nothing; an empty list still
     * replaces the adapter, then shows the not-found toast.
     */
    public void fillFragman(ContentXmlHandler contentXmlHandler) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final ArrayList<Content> contentList = contentXmlHandler.getList();
        if (contentList != null) {
            contents = contentList;
            mGridView = findViewById(R.id.gridViewYenisi);
            // Each result gets its own adapter instead of updating the previous one.
            mAdapter = new LazyAdapter(this, contents);
            mAdapter.notifyDataSetChanged();
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent detay = new Intent(getApplicationContext(), DetayActivity.class);
                    // CLEAR_TOP reuses a DetayActivity already in the task by finishing what lies
                    // above it; the Content goes under the "content" key.
                    detay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detay.putExtra("content", contents.get(position));
                    startActivity(detay);
                }
            });

            if (contentList.size() == 0) {
                Toast toast = Toast.makeText(this, "Kayıt bulunamadı.", Toast.LENGTH_LONG);
                // The toast is centred, with its default offsets halved.
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
            }
        }
    }

    /**
     * Turns one URL into a ContentXmlHandler that the SAX reader fills while it reads the
     * response.
     */
    private class FragmanParser extends AsyncTask<String, Void, ContentXmlHandler> {
        @Override
        protected ContentXmlHandler doInBackground(String... params) {
            ContentXmlHandler contentXmlHandler = new ContentXmlHandler();
            try {
                // Only the first parameter is used.
                URL url = new URL(params[0]);
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Don't resolve external entities from the downloaded feed
                try {
                    // An unsupported or unknown feature raises a SAXException subtype, which the
                    // empty catch ignores so the parse proceeds with the reader's defaults.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                }
                xr.setContentHandler(contentXmlHandler);
                // The stream is closed by try-with-resources whether parse completes or throws.
                try (InputStream stream = url.openStream()) {
                    xr.parse(new org.xml.sax.InputSource(stream));
                }
            } catch (ParserConfigurationException e) {
                // Failures are logged and swallowed, so the handler is returned regardless, with
                // whatever items were parsed before the error.
                android.util.Log.v(mTag, e.getMessage());
            } catch (SAXException e) {
                android.util.Log.v(mTag, e.getMessage());
            } catch (MalformedURLException e) {
                android.util.Log.v(mTag, e.getMessage());
            } catch (IOException e) {
                android.util.Log.v(mTag, e.getMessage());
            }
            return contentXmlHandler;
        }

        @Override
        protected void onPostExecute(ContentXmlHandler feed) {
            // Leaves fillFragman to set the new adapter; the grid keeps the old one until then.
            if (mAdapter != null) {
                mAdapter = null;
            }
            if (contents.size() != 0) {
                // This empties, in place, the list the current adapter displays, before
                // fillFragman points the field at the new list.
                contents.clear();
            }
            fillFragman(feed);
        }
    }

}
