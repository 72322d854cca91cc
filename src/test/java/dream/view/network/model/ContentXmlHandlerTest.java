/*
 * Runs ContentXmlHandler through the platform's SAX parser on inline XML strings. It checks what
 * each item becomes, and what the handler keeps when parsing fails.
 */
package dream.view.network.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ContentXmlHandlerTest {

    /**
     * The handler comes from the caller, so a test can still read its list after parse throws.
     */
    private static ContentXmlHandler parse(String xml, ContentXmlHandler handler) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }

    @Test
    public void eachItemBecomesAContent() throws Exception {
        // Text outside the items, such as the feed's title, and unknown children such as extra
        // must leave no trace.
        ContentXmlHandler handler = parse("<items><title>Feed</title>"
                + "<item><id>7</id><baslik>&lt;b&gt;Başlık&lt;/b&gt; &amp; alt</baslik><detay>\n  Uzun metin \n</detay>"
                + "<imagePath>https://x.example/7.png</imagePath><video>https://x.example/7.m3u8</video><extra>x</extra></item>"
                + "<item><id>8</id><baslik>İkinci</baslik><video></video></item></items>", new ContentXmlHandler());
        assertEquals(2, handler.getList().size());
        Content first = handler.getList().get(0);
        assertEquals("7", first.getId());
        // Escaped markup arrives decoded, so the title keeps its HTML tags for the adapter to
        // strip.
        assertEquals("<b>Başlık</b> & alt", first.getBaslik());
        // Newlines and spaces around the text are trimmed.
        assertEquals("Uzun metin", first.getDetay());
        assertEquals("https://x.example/7.png", first.getImagePath());
        assertEquals("https://x.example/7.m3u8", first.getVideo());
        Content second = handler.getList().get(1);
        assertEquals("İkinci", second.getBaslik());
        // An empty element sets an empty string, while a missing element leaves the field null.
        assertEquals("", second.getVideo());
        assertNull(second.getDetay());
    }

    @Test
    public void aMalformedFeedKeepsTheItemsReadBeforeTheError() {
        ContentXmlHandler handler = new ContentXmlHandler();
        // The second item closes baslik while id is open, so parsing throws, yet the first item,
        // completed before the error, stays in the list.
        assertThrows(SAXException.class, () -> parse(
                "<items><item><id>1</id><baslik>Bir</baslik></item><item><id>2</baslik></item></items>", handler));
        assertEquals(1, handler.getList().size());
        assertEquals("Bir", handler.getList().get(0).getBaslik());
    }
}
