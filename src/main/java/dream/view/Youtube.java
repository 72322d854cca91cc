/*
 * Plays a video whose id arrives in the "video" intent extra. onCreate starts a background task
 * that downloads the watch page, cuts out the stream map and picks the entry with itag 18. Its
 * decoded url is handed to the VideoView together with a media controller. A progress dialog shown
 * before the download is dismissed when playback is prepared, when the player reports an error, or
 * when setting up the view throws. An empty result string means no playable stream was found.
 */
package dream.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Vector;

public class Youtube extends Activity{

	VideoView videoview; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_youtube);

        // The view is looked up before the task starts because onPostExecute reads this field and
        // returns early when it is null.
        videoview = findViewById(R.id.surfaceView1);
        String source = getIntent().getStringExtra("video");
        
        new YouTubePlayTask(source).execute();
    }

    private class YouTubePlayTask extends AsyncTask<String, Void, String> {
    	private String mVideoId;
    	/**
    	 * The dialog is bound to the activity as its context when the task is constructed, and it
    	 * is shared by onPreExecute, the player listeners and the exception path.
    	 */
    	private ProgressDialog mDialog = new ProgressDialog(Youtube.this);

     
     public YouTubePlayTask(String videoId) {
      super();
      this.mVideoId = videoId;
     }

     @Override
     protected void onPreExecute() {
    	mDialog.setMessage("Yükleniyor...");
    	mDialog.show();
     }

     
     /**
      * Builds a string such as "Dalvik/<vm version> (Linux; U; Android <release>; <model>
      * Build/<id>)". An empty release becomes "1.0". The model is added only when the codename is
      * "REL" and the model is non-empty, and the build part only when the id is non-empty.
      */
     public String getDefaultUserAgent() {
         StringBuilder result = new StringBuilder(64);
         result.append("Dalvik/");
         result.append(System.getProperty("java.vm.version"));
         result.append(" (Linux; U; Android ");

         String version = Build.VERSION.RELEASE;
         result.append(version.length() > 0 ? version : "1.0");
         if ("REL".equals(Build.VERSION.CODENAME)) {
           String model = Build.MODEL;
           if (model.length() > 0) {
             result.append("; ");
             result.append(model);
           }
         }

         String id = Build.ID;
         if (id.length() > 0) {
           result.append(" Build/");
           result.append(id);
         }

         result.append(")");
         return result.toString();
       }
     

     @Override
     protected String doInBackground(String... params) {
    	 HttpURLConnection conn = null;
    	 try {
    		    URL url = new URL("http://www.youtube.com/watch?v=" + mVideoId);
    		    // Read all the text returned by the server
    		    conn = (HttpURLConnection) url.openConnection();
    		    // The request carries a tablet-browser User-Agent, so the page that comes back is
    		    // the one served to that browser.
    		    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (iPad; CPU OS 5_1 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko ) Version/5.1 Mobile/9B176 Safari/7534.48.3");
    		    conn.connect();
    		    
    		    InputStream stream = conn.getInputStream();
    		    
    		    InputStreamReader reader = new InputStreamReader(stream);
    		    // Each read fills at most 0x40000 (262144) chars, and the loop appends chunk after
    		    // chunk until read returns -1, so pages of any size are collected whole.
    		    char[] buffer = new char[0x40000];
    		    
    		    StringBuffer contents = new StringBuffer();
    		    int read = 0;
    		    while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
    		        contents.append(buffer, 0, read);
    		    }
    		    
    		    String pageContents = contents.toString();
    		    
    		   // Cut the url_encoded_fmt_stream_map value out of the page
    		   int at = pageContents.indexOf("url_encoded_fmt_stream_map=");
    		   // A page without the map has no stream: empty, as when no format matches
    		   if (at == -1) {
    		    return "";
    		   }
    		   // Moves past the key so that the index points at the first character of the value.
    		   at += "url_encoded_fmt_stream_map=".length();
    		   
    		   // The value ends at the next '&'. If there is none, it ends at the next double
    		   // quote, as when the map sits inside a quoted script string.
    		   int next = pageContents.indexOf("&", at);
    		   if (next == -1) {
    		    next = pageContents.indexOf("\"", at);
    		   }
    		   
    		   // The whole map is decoded once here. That exposes the comma-separated entries,
    		   // each of which is itself a query string holding itag and url.
    		   String urlMap = URLDecoder.decode(pageContents.substring(at, next), "utf-8");
    		    
    		   reader.close();

    		   Vector<String> videourlslist = new Vector<String>();
    		   
    		   String Fmtlink = "";
    		   // Splits on commas by hand: for "a,b,c" the loop adds "a" and "b", and the call
    		   // below adds the tail "c". A map without commas yields one entry.
    		   int commaPosition = urlMap.indexOf(",");
    		    int startPosition = 0;
    		   
    		    while (commaPosition != -1) {
    		     videourlslist.add(urlMap.substring(startPosition, commaPosition));
    		     
    		     startPosition = commaPosition + 1;
    		     commaPosition = urlMap.indexOf(",", startPosition);
    		    }
    		    
    		    videourlslist.add(urlMap.substring(startPosition,
    		      urlMap.length()));
    		    
    		    Enumeration<String> elements = videourlslist.elements();
    		    int fmt = 0;
    		    int urlpos = -1;
    		    int ampos = -1;
    		    
    		    while (elements.hasMoreElements()) {
    		     String oneurl = elements.nextElement();
    		     
    		     // Entries without an itag cannot be classified, so they are skipped.
    		     int fmtpos = oneurl.indexOf("itag=");
    		     if(fmtpos == -1)
    		     {
    		      continue;
    		     }
    		     // Adds 5, the length of "itag=". For "itag=18&url=x", fmtpos becomes 5, the '&'
    		     // is at 7, and fmt parses as 18.
    		     fmtpos +=  5;
    		     int fmtampos = oneurl.indexOf("&", fmtpos);
    		     if (fmtampos == -1)
    		      fmtampos = oneurl.length();
    		     
    		     fmt = Integer.parseInt(oneurl.substring(fmtpos, fmtampos));
    		     Log.v("ZZZ", "fmt = " + fmt);
    		     // Only format 18 is accepted. Together with the break below, the first format-18
    		     // entry that has a url wins.
    		     if (fmt != 18) {
    		      continue;
    		     }
    		     
    		     urlpos = oneurl.indexOf("url=");
    		     if(urlpos == -1)
    		     {
    		      continue;
    		     }
    		     // Adds 4, the length of "url=". The url value is still percent-encoded inside the
    		     // entry, so it is decoded a second time below.
    		     urlpos += 4;
    		     ampos = oneurl.indexOf("&", urlpos);
    		     if (ampos == -1)
    		     {
    		      ampos = oneurl.length(); 
    		     }
    		     oneurl = oneurl.substring(urlpos, ampos);
    		     try {
    		      Fmtlink = URLDecoder.decode(oneurl, "utf-8");
    		     } catch (UnsupportedEncodingException e) {
    		      e.printStackTrace();
    		     }
    		     break;
    		    }

    		    // Stays "" when no entry had itag 18 with a url, which the caller treats the same
    		    // way as a failed download.
    		    return Fmtlink;
    		  } catch (MalformedURLException e) {
    		   return "";
    		  } catch (IOException e) {
    		   // The empty address fails to play, and the video view shows its error
    		   return "";
    		  } finally {
    		   // Runs on every return path, including the early empty returns, so the connection
    		   // is always released.
    		   if (conn != null) {
    		    conn.disconnect();
    		   }
    		  }
     }
     
     
     
     
     
     
     @Override
     protected void onPostExecute(String result) {  
    	 // This runs on the UI thread after the download. If the view was never found, the dialog
    	 // is left untouched and nothing plays.
    	 if(videoview == null)
    	 {
    		 return;
    	 }
    	 
    	 
    	 try {
    		 MediaController mediaController = new MediaController(Youtube.this);
    		 mediaController.setAnchorView(videoview);
    		 Uri video = Uri.parse(result);
    		 

    		 videoview.setMediaController(mediaController);
    		 videoview.setVideoURI(video);

    		 videoview.requestFocus();
    		 // Playback starts only after the player reports prepared, and the loading dialog is
    		 // removed at that moment.
    		 videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    			
    		   @Override
    		   public void onPrepared(MediaPlayer mp) {
    		    mDialog.dismiss();
    		    videoview.start();
    		   }
    		  });
    		 // Returning false leaves the VideoView's own error handling in place. The listener
    		 // only makes sure the dialog does not stay on screen.
    		 videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {

    		   @Override
    		   public boolean onError(MediaPlayer mp, int what, int extra) {
    		    mDialog.dismiss();
    		    return false;
    		   }
    		  });
    		 } catch (Exception e) {
    			 mDialog.dismiss();
    			 Log.e("Error", e.getMessage());
    			 e.printStackTrace();
    		 }
              
     }
    }

 
}
