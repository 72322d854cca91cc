/*
 * Holder that pairs a stream's itag number with its url, using plain getters and setters.
 */
package dream.view;

public class YoutubeUri {
    int _itag;
    String _url;

    public int Itag(){
        return _itag;
    }

    public void setItag(int itag) {
        this._itag = itag;
    }

    public String Url() {
        return _url;
    }

    public void setUrl(String url) {
        this._url = url;
    }
}
