package dream.view.network.model;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the portal's feed: each {@code <item>} becomes a {@link Content}, filled from
 * its child elements {@code id}, {@code baslik}, {@code detay}, {@code imagePath} and
 * {@code video}. When parsing stops on an error, the list holds the items read before it.
 */
public class ContentXmlHandler extends DefaultHandler {

    private final ArrayList<Content> list = new ArrayList<Content>();
    private final StringBuilder text = new StringBuilder();
    private Content content;

    public ArrayList<Content> getList() {
        return list;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("item".equals(name(localName, qName)))
            content = new Content();
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (content == null)
            return;
        String value = text.toString().trim();
        switch (name(localName, qName)) {
            case "id": content.setId(value); break;
            case "baslik": content.setBaslik(value); break;
            case "detay": content.setDetay(value); break;
            case "imagePath": content.setImagePath(value); break;
            case "video": content.setVideo(value); break;
            case "item": list.add(content); content = null; break;
        }
    }

    private static String name(String localName, String qName) {
        return localName == null || localName.length() == 0 ? qName : localName;
    }
}
