/*
 * Reads an OSM XML stream with a pull parser and returns a MapData holding a node table and a
 * sorted list of ranked ways. Each node element becomes a Node in the nodes list. A way element
 * opens currentWay, its nd children append node ids, and its tag children are matched against
 * tagRules to set the closed flag, type and rank. The way's end tag moves it into the ways list.
 * currentWay and currentLayer carry state from one event to the next, and the node table and
 * sorted ways are built only after the whole document has been read.
 */
package de.zenredor.cachetrack.map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import de.zenredor.support.ChainedException;
import de.zenredor.support.Log;
import de.zenredor.support.ObjectHashtable;
import de.zenredor.support.ObjectList;
import de.zenredor.support.Sorter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Parser for the OSM Xml file.
 */
public final class OsmParser {

	/**
	 * Rules for reading.
	 */
	private Object[][] tagRules = new Object[][] {
			// 0 = Key
			// 1 = Value
			// 2 = isClosed
			// 3 = way type
			// 4 = base rank
			{ "railway", "rail", Boolean.FALSE, new Integer(60), new Integer(16) },
			{ "waterway", "riverbank", Boolean.TRUE, new Integer(70), new Integer(1) },
			{ "waterway", "canal", Boolean.FALSE, new Integer(71), new Integer(1) },
			{ "waterway", "weir", Boolean.TRUE, new Integer(72), new Integer(1) },
			{ "natural", "water", Boolean.TRUE, new Integer(72), new Integer(1) },

			{ "landuse", "forest", Boolean.TRUE, new Integer(1), new Integer(1) },
			{ "landuse", "commercial", Boolean.TRUE, new Integer(2), new Integer(1) },
			{ "landuse", "industrial", Boolean.TRUE, new Integer(3), new Integer(1) },
			{ "landuse", "residential", Boolean.TRUE, new Integer(4), new Integer(1) },
			{ "landuse", "cemetery", Boolean.TRUE, new Integer(8), new Integer(1) },
			{ "landuse", "railway", Boolean.TRUE, new Integer(5), new Integer(1) },
			{ "landuse", "recreation_ground", Boolean.TRUE, new Integer(6), new Integer(1) },
			{ "landuse", "allotments", Boolean.TRUE, new Integer(7), new Integer(1) },

			{ "highway", "tertiary", Boolean.FALSE, new Integer(31), new Integer(8) },
			{ "highway", "secondary", Boolean.FALSE, new Integer(45), new Integer(14) },
			{ "highway", "trunk", Boolean.FALSE, new Integer(32), new Integer(9) },
			{ "highway", "trunk_link", Boolean.FALSE, new Integer(32), new Integer(9) },
			{ "highway", "residential", Boolean.FALSE, new Integer(33), new Integer(8) },
			{ "highway", "track", Boolean.FALSE, new Integer(34), new Integer(8) },
			{ "highway", "living_street", Boolean.FALSE, new Integer(35), new Integer(9) },
			{ "highway", "primary_link", Boolean.FALSE, new Integer(36), new Integer(5) },
			{ "highway", "unclassified", Boolean.FALSE, new Integer(37), new Integer(9) },
			{ "highway", "path", Boolean.FALSE, new Integer(38), new Integer(8) },
			{ "highway", "footway", Boolean.FALSE, new Integer(39), new Integer(8) },
			{ "highway", "motorway", Boolean.FALSE, new Integer(40), new Integer(14) },
			{ "highway", "motorway_link", Boolean.FALSE, new Integer(40), new Integer(14) },
			{ "highway", "service", Boolean.FALSE, new Integer(41), new Integer(8) },
			{ "highway", "primary", Boolean.FALSE, new Integer(42), new Integer(14) },
			{ "highway", "pedestrian", Boolean.FALSE, new Integer(43), new Integer(8) },
			{ "highway", "steps", Boolean.FALSE, new Integer(44), new Integer(8) },

			{ "building", "yes", Boolean.FALSE, new Integer(80), new Integer(1) },
			{ "amenity", "school", Boolean.FALSE, new Integer(80), new Integer(1) },
			{ "amenity", "parking", Boolean.FALSE, new Integer(80), new Integer(1) },

	};

	/** Temporary. */
	private Vector nodes = new Vector();
	/** Temporary. */
	private Vector ways = new Vector();

	/** The way being parsed. */
	private Way currentWay = null;

	/** The layer of the way being parsed. */
	private int currentLayer = 0;

	/**
	 * Starts parsing an input stream.
	 * 
	 * @param in
	 *            the input stream.
	 * @return the parsed data.
	 * @throws ChainedException
	 *             if any problems are encountered.
	 */
	public final MapData parse(InputStream in) throws ChainedException {
		// Events other than the start and end of the document and of a tag are skipped.
		KXmlParser xpp;

		try {
			xpp = new KXmlParser();
			xpp.setInput(in, "UTF-8");
			// Moves to the first tag and skips leading whitespace, so the loop starts on the root
			// element; anything other than whitespace before it makes nextTag throw
			// XmlPullParserException.
			xpp.nextTag();

			int eventType = xpp.getEventType();
			do {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					Log.trace("Start document");
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					Log.trace("End document");
				} else if (eventType == XmlPullParser.START_TAG) {

					if ("node".equals(xpp.getName())) {
						Node node = new Node();
						// An absent or malformed id, lat or lon attribute throws a runtime
						// exception from the parse call, which is not wrapped in ChainedException.
						node.setId(Long.parseLong(xpp.getAttributeValue(null, "id")));
						node.setLatitude(Double.parseDouble(xpp.getAttributeValue(null, "lat")));
						node.setLongitude(Double.parseDouble(xpp.getAttributeValue(null, "lon")));
						nodes.addElement(node);
					} else if ("way".equals(xpp.getName())) {
						// currentLayer is reset for each way so that a layer tag from the previous
						// way does not enter this way's rank.
						currentWay = new RankedWay();
						currentLayer = 0;

					} else if ("nd".equals(xpp.getName())) {
						// Node references are kept only as Long ids in document order; the
						// matching Node objects can be found in the id-keyed table built after
						// parsing.
						Long value = new Long(Long.parseLong(xpp.getAttributeValue(null, "ref")));
						currentWay.getNodeIds().addElement(value);

					} else if ("tag".equals(xpp.getName()) && currentWay != null) {
						// This point is reached only for tags inside a way; tags on nodes arrive
						// while currentWay is null, and the condition above skips them.
						String k = xpp.getAttributeValue(null, "k");
						String v = xpp.getAttributeValue(null, "v");
						// No key and value pair occurs twice in the table, so at most one rule
						// matches a tag; if a way has several matching tags, the last one in
						// document order sets the closed flag, type and rank.
						for (int i = 0; i < tagRules.length; i++) {
							if (k.equals(tagRules[i][0]) && v.equals(tagRules[i][1])) {
								currentWay.setClosed(((Boolean) tagRules[i][2]).booleanValue());
								currentWay.setType(((Integer) tagRules[i][3]).intValue());
								// Rank is base plus 500 plus 100 per layer, minus 1000 for closed
								// rules. Examples: rail on layer 0 gives 16 + 500 = 516, forest
								// gives 1 + 500 - 1000 = -499, and secondary on layer 1 gives 14 +
								// 500 + 100 = 614.
								int rank = ((Integer) tagRules[i][4]).intValue() + 500 + currentLayer * 100;
								if (currentWay.isClosed()) {
									rank -= 1000;
								}
								((RankedWay) currentWay).setRank(rank);
							}
						}
						// area=yes changes only the closed flag; it does not take 1000 off a rank
						// already computed, and a rule tag that comes after it sets closed again
						// from the rule.
						if ("area".equals(k) && "yes".equals(v)) {
							currentWay.setClosed(true);
						}
						// Each layer step moves the rank by 100, whichever of the layer and rule tags
						// comes first. Example: layer=-1 on a tertiary road gives -100 + 508 = 408.
						// An unparseable value counts as layer 0, and the rank is unchanged.
						if ("layer".equals(k)) {
							int l = 0;
							try {
								l = Integer.parseInt(v);
							} catch (Exception e) {
								Log.debug("Unparseable layer value: " + v);
							}
							// Stored so that a rule tag later in the same way includes this layer
							// when it computes the rank.
							currentLayer = l;
							((RankedWay) currentWay).setRank(l * 100 + ((RankedWay) currentWay).getRank());
						}

					}

				} else if (eventType == XmlPullParser.END_TAG) {
					if ("way".equals(xpp.getName())) {
						// Ways that matched no rule are added too, keeping whatever type and rank
						// a new RankedWay starts with.
						ways.addElement(currentWay);
						currentWay = null;
					}
				}
				// next reports every event, including text, but only tag events are acted on.
				eventType = xpp.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			// Parser and I/O failures get the same message and keep the original exception as the
			// cause.
			throw new ChainedException("Problem parsing OSM", e);
		} catch (IOException e) {
			throw new ChainedException("Problem parsing OSM", e);
		}

		// Nodes are keyed by their id as a Long, the same form in which ways hold their node ids.
		ObjectHashtable nodesMap = new ObjectHashtable();
		for (int i = 0; i < nodes.size(); i++) {
			Node n = (Node) nodes.elementAt(i);
			nodesMap.put(new Long(n.getId()), n);
		}

		MapData mapData = new MapData();
		mapData.setNodes(nodesMap);
		ObjectList allWays = new ObjectList();
		// Copied into an array for Sorter.sort; the cast holds because every way created above is
		// a RankedWay.
		RankedWay[] wayArray = new RankedWay[ways.size()];
		for (int i = 0; i < ways.size(); i++) {
			wayArray[i] = (RankedWay) ways.elementAt(i);
		}
		Sorter.sort(wayArray);
		// allWays receives the ways in the order Sorter left in the array, and that order is what
		// MapData stores.
		for (int i = 0; i < wayArray.length; i++) {
			allWays.add(wayArray[i]);
		}
		mapData.setWays(allWays);

		return mapData;
	}
}
