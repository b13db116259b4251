/*
 * Reads a GPX document with a pull parser and turns its waypoints into Geocache objects. Each
 * event is handled once: a wpt start tag creates the current Waypoint, and child elements from the
 * GPX 1.0, Groundspeak or legacy namespaces fill its fields or the open LogEntry. The fields
 * currentWaypoint, currentLog, inTravelbug and mergeEnabled carry state between events. After the
 * document ends, a second pass turns codes starting with "GC" into caches and attaches the other
 * waypoints to matching caches. The waypoint list is a field that is never cleared, so a second
 * parse call on the same instance also returns the earlier waypoints.
 */
package de.zenredor.cachetrack;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import de.zenredor.support.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * XML Parser for GPX files
 */
public final class GpxParser
{
    /** All parsed waypoints */
    private Vector waypoints = new Vector();
    /** Current waypoint being parsed */
    private Waypoint currentWaypoint;
    /** Current log entry being parsed */
    private LogEntry currentLog;
    /** True if in a travel bug tag */
    private boolean inTravelbug = false;
    /** True if additional waypoints are merged into their cache, disabled for the legacy namespace */
    private boolean mergeEnabled = true;

    /**
     * Parses all caches in an inputstream
     * 
     * @param aStream The stream to parse
     * @return All caches in the input stream
     * @throws XmlPullParserException
     *             If the XML cannot be read
     * @throws IOException
     *             If the input could not be read
     */
    public final Geocache[] parse( InputStream aStream )
            throws XmlPullParserException, IOException
    {
        KXmlParser parser = new KXmlParser();
        parser.setInput( aStream, "UTF-8" );
        // Namespace processing must be on so that getNamespace returns the URI that the namespace
        // helper checks compare against.
        parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, true );
        // nextTag moves past the prolog and whitespace to the first start tag, so the loop begins
        // on the root element.
        parser.nextTag();
        int eventType = parser.getEventType();
        do
        {
            if ( eventType == XmlPullParser.START_DOCUMENT )
            {
                Log.trace( "Start document" );
            }
            else if ( eventType == XmlPullParser.END_DOCUMENT )
            {
                Log.trace( "End document" );
            }
            else if ( eventType == XmlPullParser.START_TAG )
            {
                Log.trace( "Start " + parser.getName() );

                // A GPX wpt opens a new waypoint. Latitude and longitude are passed on as the raw
                // attribute strings, and the travel bug flag is reset so the owner can be read
                // again.
                if ( "wpt".equals( parser.getName() ) && isGpxNamespace( parser ) )
                {
                    currentWaypoint = new Waypoint();
                    String lat = parser.getAttributeValue( null, "lat" );
                    String lon = parser.getAttributeValue( null, "lon" );
                    currentWaypoint.setLatitude( lat );
                    currentWaypoint.setLongitude( lon );
                    inTravelbug = false;
                }
                else if ( "name".equals( parser.getName() ) && isGpxNamespace( parser ) && currentWaypoint != null )
                {
                    // For text elements the first next moves onto the text and the second onto the
                    // end tag. The loop's own next then steps past that end tag, so the END_TAG
                    // branch never sees these elements.
                    parser.next();
                    currentWaypoint.setCode( parser.getText() );
                    parser.next();
                }
                else if ( "sym".equals( parser.getName() ) && isGpxNamespace( parser ) && currentWaypoint != null)
                {
                    parser.next();
                    currentWaypoint.setType( parser.getText() );
                    parser.next();
                }
                else if ( "desc".equals( parser.getName() ) && isGpxNamespace( parser ) && currentWaypoint != null)
                {
                    parser.next();
                    currentWaypoint.setName( parser.getText() );
                    parser.next();
                }
                else if ( "type".equals( parser.getName() ) && isCacheElement( parser ) && currentWaypoint != null
                		&& currentLog == null)
                {
                    parser.next();
                    currentWaypoint.setType( parser.getText() );
                    parser.next();
                }
                else if ( "cache".equals( parser.getName() ) && isCacheElement( parser ) && currentWaypoint != null)
                {
                    // The attribute must be read while still on the start tag. A missing attribute
                    // compares unequal and gives false.
                    currentWaypoint.setAvailable( "true".equalsIgnoreCase( parser.getAttributeValue( null, "available" ) ) );
                }
                else if ( "name".equals( parser.getName() ) && isCacheElement( parser ) && currentWaypoint != null &&
                		    !inTravelbug )
                {
                    parser.next();
                    currentWaypoint.setOwner( parser.getText() );
                    parser.next();
                }
                else if ( "container".equals( parser.getName() ) && isCacheElement( parser ) && currentWaypoint != null)
                {
                    parser.next();
                    currentWaypoint.setSize( parser.getText() );
                    parser.next();
                }
                else if ( "difficulty".equals( parser.getName() ) && isCacheElement( parser ) && currentWaypoint != null)
                {
                    parser.next();
                    currentWaypoint.setDifficulty( parser.getText() );
                    parser.next();
                }
                else if ( "terrain".equals( parser.getName() ) && isCacheElement( parser ) && currentWaypoint != null)
                {
                    parser.next();
                    currentWaypoint.setTerrain( parser.getText() );
                    parser.next();
                }
                else if ( "long_description".equals( parser.getName() ) && isGroundspeakNamespace( parser ) && currentWaypoint != null)
                {
                    // The html flag is read before next, because attributes are only available
                    // while the parser sits on the start tag.
                    currentWaypoint.setLongDescriptionHtml( "true".equalsIgnoreCase( parser.getAttributeValue( null, "html" ) ) );
                    parser.next();
                    currentWaypoint.setLongDescription( parser.getText() );
                    parser.next();
                }
                else if ( "short_description".equals( parser.getName() ) && isGroundspeakNamespace( parser ) && currentWaypoint != null)
                {
                    currentWaypoint.setShortDescriptionHtml( "true".equalsIgnoreCase( parser.getAttributeValue( null, "html" ) ) );
                    parser.next();
                    currentWaypoint.setShortDescription( parser.getText() );
                    parser.next();
                }
                else if ( "description".equals( parser.getName() ) && isLegacyNamespace( parser ) && currentWaypoint != null)
                {
                    currentWaypoint.setLongDescriptionHtml( "true".equalsIgnoreCase( parser.getAttributeValue( null, "html" ) ) );
                    parser.next();
                    currentWaypoint.setLongDescription( parser.getText() );
                    parser.next();
                }
                else if ( "encoded_hints".equals( parser.getName() ) && isGroundspeakNamespace( parser ) && currentWaypoint != null)
                {
                    parser.next();
                    currentWaypoint.setHint( parser.getText() );
                    parser.next();
                }
                else if ( "hints".equals( parser.getName() ) && isLegacyNamespace( parser ) && currentWaypoint != null)
                {
                    parser.next();
                    currentWaypoint.setHint( parser.getText() );
                    parser.next();
                }
                else if ( "time".equals( parser.getName() ) && isGpxNamespace( parser ) && currentWaypoint != null)
                {
                    parser.next();
                    currentWaypoint.setTime( parser.getText() );
                    parser.next();
                }
                else if ( "log".equals( parser.getName() ) && isCacheElement( parser )
                		&& currentLog == null)
                {
                    currentLog = new LogEntry();
                }
                else if ( "text".equals( parser.getName() ) && isCacheElement( parser ) && currentLog != null)
                {
                    // The encoded attribute is read before advancing, for the same reason as the
                    // html flag.
                    currentLog.setEncoded( "true".equalsIgnoreCase( parser.getAttributeValue( null, "encoded" ) ) );
                    parser.next();
                    currentLog.setText( parser.getText() );
                    parser.next();
                }
                else if ( "date".equals( parser.getName() ) && isGroundspeakNamespace( parser ) && currentLog != null)
                {
                    parser.next();
                    currentLog.setDate( parser.getText() );
                    parser.next();
                }
                else if ( "time".equals( parser.getName() ) && isLegacyNamespace( parser ) && currentLog != null)
                {
                    parser.next();
                    currentLog.setDate( parser.getText() );
                    parser.next();
                }
                else if ( "type".equals( parser.getName() ) && isCacheElement( parser ) && currentLog != null)
                {
                    parser.next();
                    currentLog.setType( parser.getText() );
                    parser.next();
                }
                else if ( "finder".equals( parser.getName() ) && isGroundspeakNamespace( parser ) && currentLog != null)
                {
                    parser.next();
                    currentLog.setFinder( parser.getText() );
                    parser.next();
                }
                else if ( "geocacher".equals( parser.getName() ) && isLegacyNamespace( parser ) && currentLog != null)
                {
                    parser.next();
                    currentLog.setFinder( parser.getText() );
                    parser.next();
                }

                // travel bug
                else if ( "travelbug".equals( parser.getName() ) && isGroundspeakNamespace( parser ) )
                {
                    // This flag stays set until the Groundspeak travelbug end tag and suppresses
                    // the owner branch meanwhile.
                    inTravelbug = true;
                }

            }
            else if ( eventType == XmlPullParser.END_TAG )
            {
                Log.trace( "End " + parser.getName() );
                if ( "wpt".equals( parser.getName() ) && isGpxNamespace( parser ) )
                {
                    // A waypoint without a time element gets an empty string, so readers of
                    // getTime never see null.
                    if ( currentWaypoint.getTime() == null )
                    {
                        currentWaypoint.setTime( "" );
                    }
                    // currentWaypoint is not cleared here, so elements between two wpt elements
                    // still write into the last added waypoint.
                    waypoints.addElement( currentWaypoint );
                }
                else if ( "log".equals( parser.getName() ) && isCacheElement( parser ) )
                {
                    // A log is attached only if a waypoint is open. currentLog is reset either way
                    // so the next log start tag is accepted.
                    if ( currentWaypoint != null )
                    {
                        currentWaypoint.addLog( currentLog );
                    }
                    currentLog = null;
                }
                else if ( "travelbug".equals( parser.getName() ) )
                {
                    // The namespace is tested directly here rather than through isCacheElement, so
                    // a legacy travelbug end tag neither resets the flag nor disables merging.
                    boolean isGroundspeakTravelBug = parser.getNamespace().startsWith( "http://www.groundspeak.com/cache/1/0" );
                    if ( isGroundspeakTravelBug )
                    {
                        inTravelbug = false;
                    }
                }
            }
            // Each step advances one event; the loop stops when the end of the document is
            // reached.
            eventType = parser.next();
        } while ( eventType != XmlPullParser.END_DOCUMENT );

        // Build all caches out of the waypoints
        Vector caches = new Vector();
        // Waypoints are handled in document order, so an extra waypoint that comes before its
        // cache finds no match and is dropped. A code shorter than two characters makes substring
        // throw.
        for ( int i = 0; i < waypoints.size(); i++ )
        {
            Waypoint currentWaypoint = (Waypoint)waypoints.elementAt( i );
            // Once any legacy element has been checked, merging is off and every waypoint becomes
            // its own cache.
            if ( currentWaypoint.getCode().startsWith( "GC" ) || !this.mergeEnabled )
            {
                Geocache geocache = new Geocache( currentWaypoint );
                caches.addElement( geocache );
            }
            else
            {
                // For example, waypoint "PK1234" gives "1234" and attaches to "GC1234". It would
                // also attach to "GC11234", since every cache whose code ends with the suffix
                // receives it.
                String WPcode = currentWaypoint.getCode().substring( 2 );
                for ( int j = 0; j < caches.size(); j++ )
                {
                    Geocache cache = (Geocache)caches.elementAt( j );
                    if ( cache.getCode().endsWith( WPcode ) )
                    {
                        cache.addWaypoint( currentWaypoint );
                    }
                }
            }
        }

        // Return all built caches
        Geocache[] result = new Geocache[caches.size()];
        // The array is sized from the vector just before, so copyInto fills it exactly.
        caches.copyInto( result );
        return result;
    }

    /**
     * True if the current tag is defined in GPX cache format namespace
     * 
     * @param aParser
     *            Geocaching parser
     * @return True if the current namespace is a cache namespace
     */
    private boolean isCacheElement( KXmlParser aParser )
    {
        // Groundspeak is checked first. The legacy check, and its side effect on mergeEnabled,
        // runs only when the element is not Groundspeak.
        boolean result = false;
        if ( !result )
        {
            result = isGroundspeakNamespace( aParser );
        }
        if ( !result )
        {
            result = isLegacyNamespace( aParser );
        }
        return result;
    }


    /**
     * True if the current tag is defined in Groundspeaks geocache format namespace
     * 
     * @param aParser
     *            Geocaching parser
     * @return True if the current namespace is groundspeaks cache namespace
     */
    private static boolean isGroundspeakNamespace( KXmlParser aParser )
    {
        // This is a prefix match, so namespace URIs that extend this prefix are also accepted as
        // Groundspeak.
        return aParser.getNamespace().startsWith( "http://www.groundspeak.com/cache/1/0" );
    }

    /**
     * True if the current tag is defined in "Legacy" cache format namespace, disables merging of waypoints
     * 
     * @param aParser
     *            Geocaching parser
     * @return True if the current namespace is legacy cache namespace
     */
    private boolean isLegacyNamespace( KXmlParser aParser )
    {
        // The comparison is exact. Because of the side effect, merely testing an element in this
        // namespace turns merging off for the rest of the parse and for later parse calls on this
        // instance.
        boolean result = "http://geocaching.com.au/geocache/1".equals( aParser.getNamespace() );
        if ( result )
        {
            mergeEnabled = false;
        }
        return result;
    }

    /**
     * True if the current tag is defined in the GPX 1.0 namespace
     * 
     * @param aParser
     *            Geocaching parser
     * @return True if the current namespace is the GPX namespace
     */
    private static boolean isGpxNamespace( KXmlParser aParser )
    {
        // This is an exact match, so only GPX 1.0 documents yield waypoints; elements in other GPX
        // namespace versions are never recognised as wpt.
        return "http://www.topografix.com/GPX/1/0".equals( aParser.getNamespace() );
    }
}
