/*
 * Shows a grid of video entries loaded as XML from a remote feed, with header menu links to the
 * other screens and a search box. onCreate prepares the window, sends an analytics hit, starts a
 * FragmanParser for the default video feed and attaches the menu and search listeners.
 * FragmanParser reads and parses the feed off the UI thread, then on the UI thread hands its
 * ContentXmlHandler to fillFragman, which replaces the shared contents list and gives the grid a
 * new adapter. Each search runs a fresh parser with the encoded query, and each finished parse
 * that yields a list replaces the grid's contents.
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
 * Videolar sayfasını oluşturan activity.
 */
public class VideolarActivity extends Activity {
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
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Passing resource id 0 disables window animations, matching the NO_ANIMATION flag on the
		// menu intents.
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.main);

		// Sends a screen view named Videolar to the application's analytics tracker.
		Tracker mGaTracker = ((DreamApplication) this.getApplication()).getTracker(DreamApplication.TrackerName.APP_TRACKER);
        mGaTracker.setScreenName("Videolar");
        mGaTracker.send(new HitBuilders.AppViewBuilder().build());
		// isSearch is false on every new instance, so the default feed of up to 50 videos is
		// loaded; searches ask for at most 25.
		if(!isSearch)	new FragmanParser().execute("https://www.media-channel.example/xml.php?type=video&limit=50");

		findViewById(R.id.headerLogo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ti = new Intent(VideolarActivity.this, MainActivity.class);
				// CLEAR_TOP finishes activities above an existing MainActivity in the task instead
				// of adding another one, and NO_ANIMATION skips the transition.
				ti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(ti);
			}
		});

		findViewById(R.id.menuProgram).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ti = new Intent(VideolarActivity.this, ProgramlarActivity.class);
				ti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(ti);
			}
		});

		((TextView)findViewById(R.id.menuVideo)).setTextColor(Color.rgb(251, 173, 26));

		findViewById(R.id.menuHaber).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ti = new Intent(VideolarActivity.this, HaberlerActivity.class);
				ti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(ti);
			}
		});
		
		final EditText searchText = findViewById(R.id.searchText);

		// Binds the keyboard's action key to the search action id checked in the listener below.
		searchText.setImeActionLabel("Custom text", EditorInfo.IME_ACTION_SEARCH);


		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the keyboard search action or a hardware Enter or Search key press;
				// event can be null for editor actions, so it is checked before its key code is
				// read.
				if (actionId ==EditorInfo.IME_ACTION_SEARCH  
						|| (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						|| event.getKeyCode() ==KeyEvent.KEYCODE_SEARCH))) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before the new results load.
					imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String search=null;
					try {
						// URL-encodes the query as UTF-8, for example tv show becomes tv+show.
						search=URLEncoder.encode(searchText.getText().toString(),"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					new FragmanParser().execute("https://www.media-channel.example/xml.php?type=video&limit=25&search="+search);
					isSearch=true;
					// true marks the action as handled; other actions return false for default
					// handling.
					return true;
				}
				return false;
			}
		});

	}

	@Override
	public void onDestroy() {
		// Clears the grid's adapter before teardown; mGridView is still null if no parse has
		// completed.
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

		// A null list changes nothing; an empty list still gets an empty adapter, followed by the
		// Kayıt bulunamadı toast.
		if(content != null) {
			// contents now refers to the parsed list, so the click listener and the adapter share
			// the same objects.
			contents = content;
			mGridView = findViewById(R.id.gridViewYenisi);
			
			mAdapter = new LazyAdapter(this,contents);
			mAdapter.notifyDataSetChanged();
			mGridView.setAdapter(mAdapter);

			mGridView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {

					Intent ti = new Intent(getApplicationContext(), DetayActivity.class);
					ti.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// position indexes contents, the list behind the adapter, so each tapped cell
					// resolves to its Content; sending it as an extra requires Content to be
					// Serializable or Parcelable.
					ti.putExtra("content",  contents.get(position));
					startActivity(ti);
				}
			});

			if(content.size()==0){
				Toast toast = Toast.makeText(this,"Kayıt bulunamadı.", Toast.LENGTH_LONG); 
				// Centers the toast while halving its default offsets.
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
				// Turns off resolution of external general and parameter entities in the fetched
				// document.
				mXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				mXMLReader.setContentHandler(mXmlHandler);
				// The stream is closed by try-with-resources even when parsing throws.
				try (InputStream stream = RssFeedUrl.openStream()) {
					mXMLReader.parse(new InputSource(stream));
				}
			} catch (ParserConfigurationException pce) {
				// Errors are only logged and the handler is returned anyway with whatever it
				// parsed, so fillFragman always runs afterwards.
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
			// On the UI thread, releases the old adapter reference and clears the old list before
			// fillFragman replaces both.
			if(mAdapter != null)	mAdapter = null;
			if(contents.size()!=0)	contents.clear();
			fillFragman(mXmlHandler);
		}
	}
}
