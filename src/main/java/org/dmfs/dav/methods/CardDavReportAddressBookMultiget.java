/*
 * Builds the XML body of a CardDAV addressbook-multiget REPORT. Callers first collect the
 * properties to request and the resource URLs to fetch, and makeEntity then turns them into an
 * addressbook-multiget root with one DAV prop child and one DAV href per URL. Only the raw path of
 * each URL is sent, so scheme, host and query are dropped, and the result comes back as a UTF-8
 * string entity.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.xmlserializer.XmlElement;
import org.dmfs.xmlserializer.XmlSerializer;

/**
 * Sends a CARDDAV REPORT addressbook-multiget for the given URLs to the address book collection which is given in the request-URI.
 * 
 */
public class CardDavReportAddressBookMultiget extends DavReport
{

    private final static String TAG = "org.dmfs.dav.methods.CardDavReportAddressBookMultiget";

    private static final String CONTENT_TYPE = "Application/xml; charset=\"utf-8\"";

    /**
     * Requested properties; being a hash set, duplicates collapse according to the equals and
     * hashCode of DavProperty.
     */
    private Set<DavProperty> mProperties = new HashSet<DavProperty>();
    
    /**
     * URLs to fetch, kept in insertion order with duplicates kept, each becoming one href.
     */
    private List<String>mUrls = new ArrayList<String>();

    public CardDavReportAddressBookMultiget(String uri)
    {
        super(uri);
    }


    public CardDavReportAddressBookMultiget(URI uri)
    {
        super(uri);
    }


    public void requestProperty(DavProperty prop)
    {
        mProperties.add(prop);
    }
    
    public void addUrl(String url)
    {
        this.mUrls.add(url);
    }
    
    public void addUrls(List<String>urls)
    {
        this.mUrls.addAll(urls);
    }
    
    


    @Override
    protected HttpEntity makeEntity() throws IOException
    {
        StringWriter sw = new StringWriter();
        XmlSerializer s = new XmlSerializer(sw);
        s.registerNamespace("urn:ietf:params:xml:ns:carddav");
        s.registerNamespace("DAV:");

        XmlElement root = new XmlElement("urn:ietf:params:xml:ns:carddav", "addressbook-multiget");
        s.serialize(root);
        // iterate over requested properties
        if (mProperties.size() > 0)
        {
            // The prop element is only added when at least one property was requested, otherwise
            // the body carries only hrefs.
            XmlElement props = new XmlElement("DAV:", "prop");
            Iterator<DavProperty> it = mProperties.iterator();
            while (it.hasNext())
            {
                DavProperty prop = it.next();
                props.add(new XmlElement(prop.getNamespace(), prop.getName()));
            }
            root.add(props);
        }
        
        // add an href for each URL, skipping malformed ones
        for (String url : mUrls)
        {
            try{
                // For a URL with path /card/a%20b.vcf and query x=1 the href is /card/a%20b.vcf,
                // escapes kept as written; a string that fails URI parsing throws and gets no
                // href.
                URI uri = new URI(url);
                String path = uri.getRawPath();
                root.add(new XmlElement("DAV:","href").addText(path));
            }
            catch(Exception e)
            {
                continue;
            }
        }
        

        
        s.close();
        return new StringEntity(sw.toString(), "UTF-8");
    }

}
