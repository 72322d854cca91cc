package dream.view.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import dream.view.network.model.ContentXmlHandler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The portal's lookups: the connection check, the live stream's URL and a video's URL.
 */
public class Api {

    private static final String FEED = "https://www.media-portal.example/xml.php?type=";

    /** The lookups need nothing of the context: their results come back on the UI thread. */
    public Api(Context context) {
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Gives the video of the "canli" feed's first item. */
    public void getLiveUrl(Observe observe) {
        new FirstVideo(observe).execute(FEED + "canli");
    }

    /** Gives the video of the first item that the portal has under this id. */
    public void getVideoUrl(String video, Observe observe) {
        new FirstVideo(observe).execute(FEED + "video&id=" + Uri.encode(video));
    }

    /** Reads a feed in the background and hands its first item's video to the UI thread. */
    private static class FirstVideo extends AsyncTask<String, Void, Object> {
        private final Observe observe;

        FirstVideo(Observe observe) {
            this.observe = observe;
        }

        @Override
        protected Object doInBackground(String... url) {
            try {
                ContentXmlHandler handler = new ContentXmlHandler();
                XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                reader.setContentHandler(handler);
                try (InputStream stream = new URL(url[0]).openStream()) {
                    reader.parse(new InputSource(stream));
                }
                if (handler.getList().isEmpty())
                    return new FileNotFoundException("Video bulunamadı.");
                return handler.getList().get(0).getVideo();
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception)
                observe.Get(null, (Exception) result);
            else
                observe.Get((String) result, null);
        }
    }
}
