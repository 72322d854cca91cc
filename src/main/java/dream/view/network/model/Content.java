/*
 * Holds one feed item's five text fields, each null until its setter runs. ContentXmlHandler fills
 * them from the matching XML elements.
 */
package dream.view.network.model;

import java.io.Serializable;

/**
 * One item of the portal's feed. It travels between screens as the "content" extra.
 */
public class Content implements Serializable {

    private String id;
    private String baslik;
    private String detay;
    private String imagePath;
    /**
     * As the tests expect, this is either a stream URL or an id that the player resolves through
     * the portal, and an empty value hides the detail screen's play button.
     */
    private String video;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBaslik() {
        return baslik;
    }

    public void setBaslik(String baslik) {
        this.baslik = baslik;
    }

    public String getDetay() {
        return detay;
    }

    public void setDetay(String detay) {
        this.detay = detay;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
