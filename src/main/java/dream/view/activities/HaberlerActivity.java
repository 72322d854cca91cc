/*
 * Shows a grid of news items fetched from a remote XML feed, with menu links to other sections and
 * a search box that fetches the same feed filtered by the typed words. onCreate starts a
 * FragmanParser task, which downloads and SAX-parses the feed on a worker thread and passes the
 * ContentXmlHandler to onPostExecute on the UI thread. onPostExecute empties the shared contents
 * list and calls fillFragman, which binds a fresh LazyAdapter to the grid. The contents field is
 * shared by the adapter and the item click listener, so a tapped position maps to the same Content
 * the grid drew.
 */
package dream.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ImageView;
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

public class HaberlerActivity extends Activity {

    private GridView mGridView = null;
    private LazyAdapter mAdapter = null;
    private final String mTag = "ChannelApp";
    /**
     * fillFragman replaces this with the handler's list, and item clicks index into it, so it has
     * to stay the list the current adapter was built on.
     */
    private ArrayList<Content> contents = new ArrayList<Content>();
    /**
     * Set once a search is sent; onCreate reads it before any search can happen on this instance,
     * while it is still false.
     */
    private boolean isSearch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title and fullscreen requests come before setContentView, the latest point at
        // which the window accepts a feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(0);

        setContentView(R.layout.main);
        // Without a connection nothing below runs: no analytics hit, no fetch and no menu or
        // search listeners, so only the bare layout shows.
        if(!Api.checkInternetConnection(this))
            return;
        Tracker mTracker = ((DreamApplication) getApplication()).getTracker(DreamApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Haberler");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        // On a fresh instance isSearch is still false here, so each onCreate that gets past the
        // connection check loads the unfiltered feed of up to 50 items.
        if (isSearch == false)
            new FragmanParser().execute("https://www.media-portal.example/xml.php?type=haber&limit=50");

        ImageView headerLogo = findViewById(R.id.headerLogo);
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent main = new Intent(HaberlerActivity.this, MainActivity.class);
                // CLEAR_TOP finishes whatever sits above an existing instance of the target in the
                // task, so moving between sections does not keep stacking new activities.
                main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(main);
            }
        });

        TextView menuProgram = findViewById(R.id.menuProgram);
        menuProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent programlar = new Intent(HaberlerActivity.this, ProgramlarActivity.class);
                programlar.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(programlar);
            }
        });


        TextView menuHaber = findViewById(R.id.menuHaber);
        // The news entry is tinted to mark the current section and gets no click listener, since
        // it would only open this screen.
        menuHaber.setTextColor(Color.rgb(251,173,26));


        TextView menuVideo = findViewById(R.id.menuVideo);
        menuVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent videolar = new Intent(HaberlerActivity.this, VideolarActivity.class);
                videolar.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(videolar);
            }
        });

        final EditText searchText = findViewById(R.id.searchText);
        searchText.setImeActionLabel("Custom text", EditorInfo.IME_ACTION_SEARCH);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for the keyboard's search action or for an Enter or Search key event,
                // whichever the input method delivers.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH))) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hiding the soft keyboard first uncovers the grid that the results will fill.
                    imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    String searchWords = null;
                    try {
                        // Encoding keeps spaces and reserved characters from breaking the query
                        // string; for example "hava durumu" becomes "hava+durumu".
                        searchWords = URLEncoder.encode(searchText.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // A search asks for at most 25 items instead of 50. Each search starts its own
                    // task and nothing cancels an earlier one, so with two in flight the one that
                    // finishes last decides what the grid shows.
                    new FragmanParser().execute("https://www.media-portal.example/xml.php?type=haber&limit=25&search=" + searchWords);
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
            // Detaching the adapter drops the grid's hold on it and on the contents list before
            // the activity goes away.
            mGridView.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Runs on the UI thread from onPostExecute. A null list from the handler leaves the grid as it
     * was; an empty list still installs an empty adapter and then shows the not-found toast.
     */
    public void fillFragman(ContentXmlHandler contentXmlHandler) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final ArrayList<Content> contentList = contentXmlHandler.getList();
        if (contentList != null) {
            contents = contentList;
            mGridView = findViewById(R.id.gridViewYenisi);
            // A new adapter is built for each result rather than refilling the old one.
            mAdapter = new LazyAdapter(this, contents);
            mAdapter.notifyDataSetChanged();
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent detay = new Intent(getApplicationContext(), DetayActivity.class);
                    // CLEAR_TOP finishes activities above an existing DetayActivity in the task,
                    // so repeated taps do not stack detail screens.
                    detay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Content goes as a Serializable. DetayActivity reads it back
                    // under the same "content" key.
                    detay.putExtra("content", contents.get(position));
                    startActivity(detay);
                }
            });

            if (contentList.size() == 0) {
                Toast toast = Toast.makeText(this, "Kayıt bulunamadı.", Toast.LENGTH_LONG);
                // Centres the toast and halves its default offsets.
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
            }
        }
    }

    /**
     * Takes one URL string and produces a ContentXmlHandler, which fills itself as the SAX reader
     * walks the downloaded XML.
     */
    private class FragmanParser extends AsyncTask<String, Void, ContentXmlHandler> {
        @Override
        protected ContentXmlHandler doInBackground(String... params) {
            ContentXmlHandler contentXmlHandler = new ContentXmlHandler();
            try {
                // Only params[0] is read; any further URLs passed to execute are ignored.
                URL url = new URL(params[0]);
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // Don't resolve external entities from the downloaded feed
                try {
                    // A reader that does not recognise or support these features throws a
                    // SAXException subtype, which the empty catch swallows so the parse still goes
                    // ahead with the reader's defaults.
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                }
                xr.setContentHandler(contentXmlHandler);
                // try-with-resources closes the network stream whether the parse returns or
                // throws.
                try (InputStream stream = url.openStream()) {
                    xr.parse(new org.xml.sax.InputSource(stream));
                }
            } catch (ParserConfigurationException e) {
                // Each failure is only logged, so the handler is still returned, holding whatever
                // the parser had collected before the error, or nothing if the download never
                // started.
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
            // Clearing the field leaves fillFragman as the one place that sets a new adapter; the
            // grid keeps showing the old one until then.
            if (mAdapter != null) {
                mAdapter = null;
            }

            if (contents.size() != 0) {
                // The list cleared here is the old adapter's backing list, so the previous items
                // are emptied in place before fillFragman replaces the field.
                contents.clear();
            }
            fillFragman(feed);
        }
    }

}
