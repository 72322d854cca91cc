/*
 * Detail screen for one Content item passed as the serializable "content" extra. Offline, it hides
 * the play button and stops. Online, it logs a screen view, fills the image, title and
 * description, and wires the header and menu links to the other screens. The share icons and the
 * play button open the item's content or video. Static helpers turn YouTube addresses into video
 * ids or, through the video feed, a mobile-format stream url.
 */
package dream.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import dream.view.DreamApplication;
import dream.view.R;
import dream.view.network.Api;
import dream.view.network.model.Content;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DetayActivity extends Activity  {

	/**
	 * Set only on the online path of onCreate; the share listeners and showVideo dereference it.
	 */
	private Content content;
	Button buttonplay;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.detay);
	    
	    // The offline branch returns before content is read, so content stays null. The play
	    // button is hidden so the video cannot be started from it.
	    if (!Api.checkInternetConnection(this)) 
		{				
	    	buttonplay = findViewById(R.id.buttonplay);
	    	buttonplay.setVisibility(View.INVISIBLE);
			return;
		}
	    
		// Get tracker.
	    DreamApplication application = (DreamApplication) getApplication();
	    Tracker mTracker = application.getTracker(DreamApplication.TrackerName.APP_TRACKER);

	    // Set screen name.
	    mTracker.setScreenName("Detay");

	    // Send a screen view.
	    mTracker.send(new HitBuilders.AppViewBuilder().build());
	    
	    // An animation resource of 0 turns off the window's transition animations.
	    getWindow().setWindowAnimations(0);
	    
	    // Every later step dereferences content, so the launching intent must supply this extra.
	    content = (Content) getIntent().getSerializableExtra("content");
	    
		 ImageView imageView = findViewById(R.id.full_image_view);
	     Picasso.get().load(content.getImagePath()).into(imageView);
	    
	     TextView textView = findViewById(R.id.detayDescription);
	     textView.setText(content.getDetay());
	     
	     TextView baslik = findViewById(R.id.detayBaslik);
	     // Html.fromHtml resolves markup and entities in the title, and toString drops the styling
	     // spans so plain text is shown.
	     baslik.setText(Html.fromHtml(content.getBaslik()).toString());
	     
	     ImageView headerLogo=findViewById(R.id.headerLogo);
	     
	     
	     headerLogo.setOnClickListener(new View.OnClickListener() {
	    	 
		        @Override
		        public void onClick(View arg0) {
		            Intent intent = new Intent(DetayActivity.this, MainActivity.class);
		            // CLEAR_TOP reuses an existing MainActivity in the task and finishes the
		            // screens above it. NO_ANIMATION suppresses the transition, matching the other
		            // menu links below.
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  
		                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		            startActivity(intent);
		        }
		    });
	     
	     TextView menuProgram=findViewById(R.id.menuProgram);
	     menuProgram.setOnClickListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View arg0) {
		            Intent intent = new Intent(DetayActivity.this, ProgramlarActivity.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  
		                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		            startActivity(intent);
		        }
		    });
	     
	     TextView menuVideo=findViewById(R.id.menuVideo);
	     menuVideo.setOnClickListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View arg0) {
		            Intent intent = new Intent(DetayActivity.this, VideolarActivity.class);
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  
		                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		            startActivity(intent);
		        }
		    });
	     
	     TextView menuHaber=findViewById(R.id.menuHaber);
		 menuHaber.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View arg0) {
	        	
	            Intent intent = new Intent(DetayActivity.this, HaberlerActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  
	                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	            startActivity(intent);
	        }
	    });
	     
	     ImageView fbikonu = findViewById(R.id.imageFB);
	     fbikonu.setOnClickListener(new View.OnClickListener() {
	    	 @Override
	         public void onClick(View arg0) {
	    		 // The content id is appended into a share link and opened with ACTION_VIEW, so
	    		 // whichever app handles the link shows it.
	    		 Uri uri = Uri.parse("http://www.facebook.com/sharer/sharer.php?u=http://www.media-portal.example/content/"+ content.getId() +"/");
	    		 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    		 startActivity(intent);
	         }
		 });
	     
	     ImageView twikonu = findViewById(R.id.imageTW);
	     twikonu.setOnClickListener(new View.OnClickListener() {
	    	 @Override
	         public void onClick(View arg0) {
	    		 Uri uri = Uri.parse("http://twitter.com/share?url=http://www.media-portal.example/content/"+ content.getId() +"/");
	    		 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    		 startActivity(intent);
	         }
		 });
	     
	     // The button starts hidden. checkVideo shows it only when the content has a non-null,
	     // non-empty video address.
	     buttonplay = findViewById(R.id.buttonplay);
	     buttonplay.setVisibility(View.INVISIBLE);
	     checkVideo();
	     
	}
	
	public void onClick(View v) {
		showVideo();
	}
	
	private void showVideo(){			
			// Addresses containing ".m3u8" go to the in-app PlayerActivity, which receives the
			// whole content object. Any other address is handed to an external viewer.
			if(content.getVideo().contains(".m3u8"))
			{
				Intent intent = new Intent(DetayActivity.this, PlayerActivity.class);
				intent.putExtra("content", content);
				startActivity(intent);
			}else
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.getVideo()));
				startActivity(browserIntent);
			}
	}
	
	private void checkVideo(){			
		if(content.getVideo() != null && !content.getVideo().equals(""))
		{
			buttonplay.setVisibility(View.VISIBLE);							
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

	    // Both keys finish this screen and return true, which marks the event as consumed. Other
	    // keys fall through to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	    	finish();
	    	return true;
	    } 
	    
	    if (keyCode == KeyEvent.KEYCODE_HOME) 
	    {
	    	finish();
	    	return true;
	    } 
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// System.gc only requests a collection; the runtime may ignore it.
		System.gc();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	   
	}
	
	/**
	 * Looks up the id from the link's v parameter, fetches the feed XML and scans its
	 * media:content elements. Any element with yt:format replaces the candidate with its url
	 * attribute, and a format of "1" returns at once. Otherwise the last candidate is returned, or
	 * the input if none was found, and any exception also returns the input.
	 */
	public static String getUrlVideoRTSP(String youtubeUrl)
	{
		String urlVideoRTSP = youtubeUrl;
		HttpURLConnection connection = null;
		
		try {
			//API youtube video info
			String API_YOUTUBE_VIDEO_INFORMATION = "http://gdata.youtube.com/feeds/api/videos/";
			
			//Get the video ID
			String idVideo = extractYoutubeId(youtubeUrl);
			
			//Call to API with the video ID
			connection = (HttpURLConnection) new URL(API_YOUTUBE_VIDEO_INFORMATION + idVideo).openConnection();
			
			//Get the input stream and read the result
			InputStream is = connection.getInputStream();
		
			// Getting the XML
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		    Document doc = docBuilder.parse (is);

		    NodeList nodeList = doc.getDocumentElement().getElementsByTagName("media:content");
		  
			// Loop through all item tags
			for (int i = 0; i < nodeList.getLength(); i++) {
				//Get the element
				Node node = nodeList.item(i);
			    if (node != null) 
			    {

				    NamedNodeMap nodeMap = node.getAttributes();
				    // Collects the element's attributes by name so the format and url can be
				    // looked up directly.
				    HashMap tagMap = new HashMap();
				    for (int j = 0; j < nodeMap.getLength(); j++) 
				    {
				    	Attr att = (Attr) nodeMap.item(j);
						tagMap.put(att.getName(), att.getValue());
				    }
				    
					if(tagMap.containsKey("yt:format"))
					{
						String urlFormat=(String) tagMap.get("yt:format");
					
						if(tagMap.containsKey("url"))
						{
							urlVideoRTSP = (String) tagMap.get("url");
						}
					
						if(urlFormat.equals("1"))
						{
							return urlVideoRTSP;
						}
					}
					
		     	}
			}
			
			//If video doesn't provide Mobile format
			return urlVideoRTSP;
		} catch (Exception e) {
			//On any error return the same url
			return youtubeUrl;
		} finally {
			// Closes the stream along with the connection
			if (connection != null)
				connection.disconnect();
		}
    }

	/**
	 * Splits the query on '&' and then on '='. For "...watch?v=abc&t=5" it returns "abc". When
	 * several v parameters appear the last one wins, and null is returned when there is none.
	 */
	public static String extractYoutubeId(String url)
			throws MalformedURLException {
		String id = null;
		URL yUrl = new URL(url);

		String query = yUrl.getQuery();

		String[] param = query.split("&");

		for (String row : param) {
			String[] param1 = row.split("=");
			if (param1[0].equals("v")) {
				id = param1[1];
			}
		}
		return id;
	}

	/**
	 * Returns "" for a null, blank or non-"youtube" address. Because split drops trailing empty
	 * strings, ".../embed/abc/" still yields "abc".
	 */
	public static String getYoutubeVideoId2(String youtubeUrl) {
		String video_id = "";
		if (youtubeUrl != null && youtubeUrl.trim().length() > 0
				&& youtubeUrl.contains("youtube")) {

			// The last path segment is taken as the id
			String[] segments = youtubeUrl.split("\\/");
			video_id = segments[segments.length - 1];
		}
		return video_id;

	}
	
	public static String getYoutubeVideoId(String youtubeUrl)
    {
        String video_id=null;
        String expression = ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*";

        Pattern compiledPattern = Pattern.compile(expression);
        Matcher matcher = compiledPattern.matcher(youtubeUrl);

        if(matcher.matches())
        {
            video_id = matcher.group(1); //Group 1 holds the video id
        }
        return video_id;
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        // A NullPointerException thrown by the superclass during a focus change is swallowed, so
        // it does not end the activity.
        try {
                super.onWindowFocusChanged(hasFocus);
        } catch (NullPointerException e) {
               
        }
	}

}
