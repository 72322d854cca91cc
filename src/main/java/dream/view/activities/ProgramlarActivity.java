/*
 * Shows a grid of program entries loaded as XML from a remote feed, with a header menu for moving
 * between screens and a search box. onCreate sets up the window, reports the screen view, starts a
 * FragmanParser for the default feed and attaches the click and search listeners. FragmanParser
 * parses the feed on a background thread into a ContentXmlHandler and passes it back on the UI
 * thread to fillFragman, which swaps the shared contents list and builds a new adapter for the
 * grid. A search starts another parser with the encoded query, so each finished parse that yields
 * a list replaces what the grid showed.
 */
package dream.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Programlar sayfasını oluşturan activity.
 */
public class ProgramlarActivity extends Activity {
	
	/** GridView*/
	private GridView mGridView = null;

	/**	GridView e bağlanan adapter*/
	private LazyAdapter mAdapter = null;

	/**	Usattaki Tag */
	private final String mTag = "MediaChannel";	
	
	/**	İçindeki elemanları oluşturan arraylist*/
	private ArrayList<Content> contents	= new ArrayList<Content>();	

	/** Arama yapıp yapmama kontrolünü sağlar*/
	private boolean isSearch = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features are requested before setContentView, since Android rejects a feature
		// request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Resource id 0 turns off window animations here, in line with the NO_ANIMATION flag the
		// menu intents use.
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.main);
		// Without a connection the method stops here, so no tracking hit is sent, no feed is
		// loaded and no menu or search listener is attached.
		if(!Api.checkInternetConnection(this))	return;
		
		// Reports a screen view named Programlar to the application's analytics tracker.
		Tracker mGaTracker = ((DreamApplication) this.getApplication()).getTracker(DreamApplication.TrackerName.APP_TRACKER);
        mGaTracker.setScreenName("Programlar");
        mGaTracker.send(new HitBuilders.AppViewBuilder().build());
        
		// isSearch is false on a newly created instance, so the default feed of up to 50 programs
		// is requested; a search later asks the same endpoint for at most 25.
		if(!isSearch)	new FragmanParser().execute("https://www.media-channel.example/xml.php?type=program&limit=50");

		findViewById(R.id.headerLogo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ti = new Intent(ProgramlarActivity.this, MainActivity.class);
				// CLEAR_TOP finishes any activities above an existing MainActivity in the task
				// rather than stacking another on top, and NO_ANIMATION drops the transition.
				ti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(ti);
			}
		});

		findViewById(R.id.menuHaber).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ti = new Intent(ProgramlarActivity.this, HaberlerActivity.class);
				ti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(ti);
			}
		});
		((TextView)findViewById(R.id.menuProgram)).setTextColor(Color.rgb(251, 173, 26));

		findViewById(R.id.menuVideo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ti = new Intent(ProgramlarActivity.this, VideolarActivity.class);
				ti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(ti);
			}
		});

		final EditText searchText = findViewById(R.id.searchText);

		// Ties the keyboard's action key to the search action id that the listener below tests
		// for.
		searchText.setImeActionLabel("Custom text", EditorInfo.IME_ACTION_SEARCH);


		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Reacts to the keyboard search action or a hardware Enter or Search key; event is
				// null for plain editor actions, hence the null check before reading its key code.
				if (actionId ==EditorInfo.IME_ACTION_SEARCH  
						|| (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						|| event.getKeyCode() ==KeyEvent.KEYCODE_SEARCH))) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// Hides the soft keyboard so the results grid is not covered.
					imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String search=null;
					try {
						// Encodes the query for use in the URL, for example tv show becomes
						// tv+show.
						search=URLEncoder.encode(searchText.getText().toString(),"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					new FragmanParser().execute("https://www.media-channel.example/xml.php?type=program&limit=25&search="+search);
					isSearch=true;
					// Returning true consumes the action; any other action returns false and gets
					// default handling.
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter before teardown; mGridView stays null if no parse has finished yet.
		if(mGridView != null)	mGridView.setAdapter(null);	
		super.onDestroy();
	}

	/**
	 * ContentXmlHandler aracılığı ile parse edilen filmleri gridView ile birlikte gösterir.
	 * 
	 * @param mXmlHandler filmleri parse edip toplayan handler
	 */
	public void fillFragman(ContentXmlHandler mXmlHandler){
		//cihazın ekran ölçülerini alıyoruz.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);


		ArrayList<Content> content = mXmlHandler.getList();

		// A null list leaves the grid unchanged; an empty list still installs an empty adapter and
		// then shows the Kayıt bulunamadı toast.
		if(content != null) {
			// contents is pointed at the parsed list so the click listener below reads the same
			// objects the adapter displays.
			contents = content;
			mGridView = findViewById(R.id.gridViewYenisi);	
			mAdapter = new LazyAdapter(this,contents);
			mAdapter.notifyDataSetChanged();
			mGridView.setAdapter(mAdapter);

			mGridView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {

					Intent ti = new Intent(getApplicationContext(), DetayActivity.class);
					ti.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// position indexes contents, the list backing the adapter, so the tapped cell
					// maps to its Content; putting it in the intent requires Content to be
					// Serializable or Parcelable.
					ti.putExtra("content", contents.get(position));
					startActivity(ti);
				}
			});

			if(content.size()==0){
				Toast toast = Toast.makeText(this,"Kayıt bulunamadı.", Toast.LENGTH_LONG); 
				// Centers the toast and halves its default x and y offsets.
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2); 
				toast.show(); 
			}
		}
	}

	/** 
	 * Verilen adresteki xml dosyasini parse edip listeleyen
	 * Async Task sınıfı.
	 */
	private class FragmanParser extends AsyncTask<String, Void, ContentXmlHandler> {
		@Override
		protected ContentXmlHandler doInBackground(String... url) {
			ContentXmlHandler mXmlHandler = new ContentXmlHandler();
			try{
				URL RssFeedUrl = new URL(url[0]);
				SAXParserFactory mSAXParserFactory = SAXParserFactory.newInstance();
				SAXParser mSAXParser = mSAXParserFactory.newSAXParser();
				XMLReader mXMLReader = mSAXParser.getXMLReader();
				// Stops the reader from resolving external general and parameter entities
				// referenced by the feed.
				mXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				mXMLReader.setContentHandler(mXmlHandler);
				// try-with-resources closes the network stream whether parsing completes or
				// throws.
				try (InputStream stream = RssFeedUrl.openStream()) {
					mXMLReader.parse(new InputSource(stream));
				}
			} catch (ParserConfigurationException pce) {
				// Every failure is only logged; the handler is still returned holding whatever it
				// collected before the error, so onPostExecute always calls fillFragman.
				Log.v(mTag, pce.getMessage());
			} catch (SAXException se) {
				Log.v(mTag, se.getMessage());
			} catch (MalformedURLException mue) {
				Log.v(mTag, mue.getMessage());
			} catch (IOException ioe) {
				Log.v(mTag, ioe.getMessage());
			}
			return mXmlHandler;
		}

		@Override
		protected void onPostExecute(ContentXmlHandler mXmlHandler) {
			// Runs on the UI thread; drops the old adapter reference and empties the previous list
			// before fillFragman builds new ones.
			if(mAdapter != null)	mAdapter = null;
			if(contents.size()!=0)	contents.clear();
			fillFragman(mXmlHandler);
		}
	}
}
