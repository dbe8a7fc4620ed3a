/*
 * Converts state machines to and from XML. parse builds an SM from a DOM tree, reading each
 * state's onentry, transition and onexit children, and serialize writes the same layout as text.
 * serialize appends to one StringBuilder and passes an int tag state through each helper. That
 * state records whether the last start tag still waits for its closing >, so attributes can still
 * be added to it.
 */
package com.zentedor.ape.sm;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SMFactory {

	/**
	 * TAG_OPEN means "<name" has been written and can still take attributes; TAG_CLOSED means no
	 * start tag is pending.
	 */
	private static final int TAG_OPEN = 0;
	private static final int TAG_CLOSED = 1;

	/**
	 * Same value as TAG_CLOSED, so the helpers treat an element finished by writeExecute as
	 * closed.
	 */
	private static final int ELEMENT_CLOSED = 1;
	
	/**
	 * Returns null for unparseable XML or for a root version other than 1.0 or 1.1, compared
	 * ignoring case.
	 */
	public static SM parse(String xml) {
		final Document document = parseDocument(xml);
		
		if (document != null) {
			Element root = document.getDocumentElement();
        	String version = root.getAttribute("version");
			if ("1.0".equalsIgnoreCase(version) || "1.1".equalsIgnoreCase(version)) {
				return parseMachine(version, root); 
			}
		}
		
		return null;
	}
	
	/**
	 * Always writes version 1.1, so transition executors survive a round trip. A state with no
	 * entry executors yields <onentry/>, because closeTag still sees TAG_OPEN.
	 */
	public static String serialize(SM stateMachine) {
		StringBuilder sb = new StringBuilder();
		
		int tagState = TAG_CLOSED;
		
		tagState = openTag(sb, tagState, "sm");
		writeAttribute(sb, "version", "1.1");
		writeAttribute(sb, "initial", stateMachine.initialStateId);
		
		tagState = openTag(sb, tagState, "states");
		// States are written in HashMap key order, which need not match the order they were added.
		for( String stateID: stateMachine.states.keySet() )
		{
			tagState = openTag(sb, tagState, "state");
			writeAttribute(sb, "id", stateID);
			
			SMState state = stateMachine.states.get(stateID);
			
			tagState = openTag(sb, tagState, "onentry");
			tagState = writeExecutors(sb, tagState, state.onEntryExecutors);
			tagState = closeTag(sb, tagState, "onentry");			
			
			for( SMTransition t: state.transitions )
			{
				tagState = openTag(sb, tagState, "transition");
				
				// Only SMSimpleEvent events are written; other event kinds leave the transition
				// without event or cond attributes.
				if(t.event != null && t.event instanceof SMSimpleEvent)
					writeEvent(sb, (SMSimpleEvent)t.event);
				
				if( t.targetID != null )
					writeAttribute(sb, "target", t.targetID);
				
				tagState = writeExecutors(sb, tagState, t.executors);
				tagState = closeTag(sb, tagState, "transition");
			}
			
			tagState = openTag(sb, tagState, "onexit");
			tagState = writeExecutors(sb, tagState, state.onExitExecutors);
			tagState = closeTag(sb, tagState, "onexit");
			
			tagState = closeTag(sb, tagState, "state");
		}
		
		tagState = closeTag(sb, tagState, "states");
		
		tagState = closeTag(sb, tagState, "sm");
		
		return sb.toString();
	}

	private static void writeEvent(StringBuilder sb, SMSimpleEvent event) {
		writeAttribute(sb, "event", event.eventName);
		writeAttribute(sb, "cond", event.condition.toString());
	}
	
	/**
	 * Each executor becomes an execute element with an id, and writeExecute fully closes it, so
	 * the returned state tells the caller that no start tag is pending.
	 */
	private static int writeExecutors(StringBuilder sb, int tagState, Iterable<SMExecutor> executors) {
		for( SMExecutor e: executors )
		{
			tagState = openTag(sb, tagState, "execute");
			writeAttribute(sb, "id", e.id);
			tagState = writeExecute(sb, tagState, "execute", e.content);
		}

		return tagState;
	}
	
	private static void writeAttribute(StringBuilder sb, String name, String value) {
		sb.append(" ").append(name).append("=\"").append(value).append("\"");
	}
	
	/**
	 * Finishes a pending parent start tag with > before starting the child, so <states followed by
	 * <state gives <states><state.
	 */
	private static int openTag(StringBuilder sb, int tagState, String name) {
	
		switch( tagState )
		{
			case TAG_OPEN:
				sb.append(">");
				break;
		}
		
		sb.append("<").append(name);

		return TAG_OPEN;
	}
	
	/**
	 * A tag that is still open has no children, so it self-closes with />; otherwise a full end
	 * tag is written.
	 */
	private static int closeTag(StringBuilder sb, int tagState, String name) {
		
		switch( tagState )
		{
			case TAG_OPEN:
				sb.append("/>");
				break;
				
			default:
				sb.append("</").append(name).append(">");
				break;
		}
		
		return TAG_CLOSED;
	}
	
	private static int writeExecute(StringBuilder sb, int tagState, String name, String content) {
		
		if(tagState == TAG_OPEN)
			sb.append(">");
		
		// No content writes an empty element, which parses back to no content.
		if(content != null)
			sb.append("<![CDATA[").append(content).append("]]>");
		sb.append("</").append(name).append(">");

		return ELEMENT_CLOSED;
	}
	
	/**
	 * The root's first element child is taken as the states container whatever its name, and every
	 * element under it becomes a state keyed by its id attribute; a repeated id replaces the
	 * earlier state.
	 */
	private static SM parseMachine(String version, final Element root) {
		
		String initialStateId = root.getAttribute("initial");

		SM machine = new SM(initialStateId);

		Element states = firstChildElement(root);

		for (Element state : childElements(states)) {
			String stateId = state.getAttribute("id");
			machine.addState(stateId, parseState(version, state));
		}

		return machine;
	}

	/**
	 * Children are handled in document order and their names are matched ignoring case; unknown
	 * names are skipped.
	 */
	private static SMState parseState(String version, final Element stateElement) {
		SMState state = new SMState();

		for (final Element e : childElements(stateElement)) {
			String nodeName = e.getNodeName();

			if ("onentry".equalsIgnoreCase(nodeName)) {
				state.addOnEntryExecutor(parseExecutors(version, e));
			} else if ("transition".equalsIgnoreCase(nodeName)) {
				state.addTransition(parseTransition(version, e));
			} else if ("onexit".equalsIgnoreCase(nodeName)) {
				state.addOnExitExecutor(parseExecutors(version, e));
			}
		}

		return state;
	}

	/**
	 * Only execute children are kept, each with its id and the trimmed text of its first CDATA
	 * section, or null content when it has none.
	 */
	private static List<SMExecutor> parseExecutors(String version, final Element element) {
		List<Element> execute = childElements(element);
		List<SMExecutor> executors = new ArrayList<SMExecutor>();

		for (final Element e : execute) {
			if ("execute".equalsIgnoreCase(e.getNodeName())) {
				String id = e.getAttribute("id");
				String content = cdataContent(e);

				executors.add(new SMExecutor(id, content));
			}
		}

		return executors;
	}

	private static SMTransition parseTransition(String version, final Element transition) {
		String event = transition.getAttribute("event");
		String cond = transition.getAttribute("cond");
		String targetID = transition.getAttribute("target");

		SMSimpleEvent evt = new SMSimpleEvent(event, cond);
		SMTransition trs = new SMTransition(evt, targetID);
		
		// Version 1.0 transitions ignore any nested execute elements.
		if ("1.1".equalsIgnoreCase(version)) {
			trs.addExecutor(parseExecutors(version, transition));
		}
		
		return trs;
	}
	
	/**
	 * Skips non-element nodes such as whitespace text, and returns null when there is no element
	 * child.
	 */
	private static Element firstChildElement(final Element element) {
		if (element != null && element.hasChildNodes()) {
			for (Node cur = element.getFirstChild(); cur != null; cur = cur
					.getNextSibling()) {
				if (cur.getNodeType() == Node.ELEMENT_NODE) {
					return (Element) cur;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty list rather than null, so callers can loop over a missing element.
	 */
	private static List<Element> childElements(final Element element) {
		List<Element> list = new ArrayList<Element>();

		if (element != null && element.hasChildNodes()) {
			for (Node cur = element.getFirstChild(); cur != null; cur = cur
					.getNextSibling()) {
				if (cur.getNodeType() == Node.ELEMENT_NODE) {
					list.add((Element) cur);
				}
			}
		}

		return list;
	}
	
	private static String cdataContent(final Element element) {
		if (element != null && element.hasChildNodes()) {
			for (Node cur = element.getFirstChild(); cur != null; cur = cur
					.getNextSibling()) {
				if (cur.getNodeType() == Node.CDATA_SECTION_NODE) {
					return cur.getNodeValue().trim();
				}
			}
		}

		return null;
	}

	/**
	 * Any parse or configuration failure yields null, which parse turns into a null machine.
	 */
	private static Document parseDocument(String xml) {
		try {
			final InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(xml));

			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Reject DOCTYPE declarations to block external entities
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// Feature not supported by this parser
			}
			factory.setExpandEntityReferences(false);

			final DocumentBuilder db = factory.newDocumentBuilder();
			return db.parse(source);
		} catch (Exception e) {
			return null;
		}
	}
	
}
