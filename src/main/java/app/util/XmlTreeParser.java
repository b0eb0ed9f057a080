/*
 * Parses a whole XML document with SAX into a flat list of nodes in document order, each holding
 * its list index, tag name, attributes, gathered text and parent index, then lets callers walk
 * that list with a cursor. parseFile or parseString must run first; the SAX callbacks fill the
 * list while current tracks the open element. Navigation uses three positions: parentPos is the
 * current context, savedParent is the node whose children descend looks for, and childPos is the
 * last child picked by selectChild. pushPosition and popPosition save and restore the first two as
 * one packed stack entry.
 */
package app.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Xml parser which enables in-memory selective random access. */

public final class XmlTreeParser extends DefaultHandler
{

	/**
	 * Filled by startElement; a node's index equals its position here, and a parent always comes
	 * before its children.
	 */
	private ArrayList<XmlNode> nodes;
	private int nodeCount = 0;
	private XmlTreeParser.XmlNode current = null;

	/**
	 * All start at -1, meaning nothing selected; with savedParent at -1 the first descend finds
	 * the root element, whose parentIndex is -1.
	 */
	private int parentPos = -1;
	private int childPos = -1;
	private int savedParent = -1;

	private Stack<Long> positionStack = new Stack<Long>();

	public class XmlNode
	{
		public int index;
		public String name;
		public Map<String, String> attributes;
		public String text = "";
		public int parentIndex;

		public XmlNode(String nodeName, int pos, int parent)
		{
			this.index = pos;
			this.name = nodeName;
			this.parentIndex = parent;
			this.attributes = new TreeMap<String, String>();
		}
	}

	/**
	 * Return the value of an attribute in the currently selected position.
	 * 
	 * @param attname
	 *            Attribute name.
	 * @return Attribute value if found, null if the attribute is missing, or an
	 *         empty string if no position is selected.
	 */
	public String currentAttribute(String attname)
	{
		XmlTreeParser.XmlNode nc = nodeAt(parentPos);
		if (nc == null)
		{
			return "";
		}
		return nc.attributes.get(attname);
	}

	/**
	 * Return the value of an attribute in the currently selected child.
	 * 
	 * @param attname
	 *            Attribute name. Returns null if the attribute is missing, or an
	 *            empty string if no child is selected.
	 */
	public String childAttribute(String attname)
	{
		XmlTreeParser.XmlNode nc = nodeAt(childPos);
		if (nc == null)
		{
			return "";
		}
		return nc.attributes.get(attname);
	}

	/**
	 * Return current child text.
	 * 
	 * @return Child text.
	 */
	public String childText()
	{
		XmlTreeParser.XmlNode nd = nodeAt(childPos);
		if (nd == null)
		{
			return "";
		}
		return nd.text;
	}

	/**
	 * Return text in the currently selected context.
	 * 
	 * @return Context text.
	 */
	public String currentText()
	{
		XmlTreeParser.XmlNode nd = nodeAt(parentPos);
		if (nd == null)
		{
			return "";
		}
		return nd.text;
	}

	/**
	 * Shared bounds check: a negative or past-the-end position gives null, which the accessors
	 * turn into an empty string.
	 */
	XmlTreeParser.XmlNode nodeAt(int nodePosition)
	{
		if (nodePosition < 0 || nodePosition >= nodes.size())
		{
			return null;
		}
		return nodes.get(nodePosition);
	}

	/** Select a child node. */
	public boolean selectChild(String tagName)
	{
		// The search starts after the previously selected child and childPos only ever moves
		// forward, so children must be requested in document order; a name already passed is not
		// found again.
		if (childPos >= nodes.size() - 1)
		{
			return false;
		}

		for (int i = childPos + 1; i < nodes.size(); ++i)
		{
			XmlTreeParser.XmlNode curNode = nodes.get(i);
			// Matches only direct children of the current context, skipping deeper descendants.
			if (curNode.parentIndex == parentPos)
			{
				if (curNode.name.equals(tagName))
				{
					childPos = curNode.index;
					return true;
				}
			}
		}
		return false;
	}

	/** Select the named child and return whether its text is "1", or return defaultValue. */
	public boolean childFlagOr(String childName, boolean defaultValue)
	{
		if (selectChild(childName))
		{
			String txt = childText();
			// Only text exactly equal to 1 counts as true; true, or 1 with surrounding whitespace,
			// gives false.
			return txt.equals("1");
		} else
		{
			return defaultValue;
		}
	}

	/**
	 * Enter a child node, making it the current context. Returns boolean
	 * success value.
	 */
	public boolean descend(String tagName)
	{
		// Scans forward from the context for a node whose parent is savedParent, so until
		// pushPosition makes parentPos the saved parent this reaches a later sibling rather than a
		// child.
		if (parentPos >= nodes.size() - 1)
		{
			return false;
		}

		for (int i = parentPos + 1; i < nodes.size(); ++i)
		{
			XmlTreeParser.XmlNode curNode = nodes.get(i);
			if (curNode.parentIndex == savedParent)
			{
				if (curNode.name.equals(tagName))
				{
					parentPos = curNode.index;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Save the current position to a stack and make the current context the
	 * parent for further descend() calls.
	 * 
	 * @return true if successful, false otherwise.
	 */
	public boolean pushPosition()
	{
		if (parentPos < 0)
		{
			return false;
		}

		// Packs savedParent into the upper bits and parentPos into the low 16: savedParent 3 with
		// parentPos 7 stores 196615, and the starting savedParent -1 with parentPos 5 stores
		// -65531.
		int saved = savedParent;
		saved = saved << 16;
		saved |= parentPos;
		positionStack.push((long) saved);
		savedParent = parentPos;

		return true;
	}

	/**
	 * Step back to the previous parsing context.
	 * 
	 * @return true if successful, false otherwise.
	 */
	public boolean popPosition()
	{
		Long pos = positionStack.pop();
		if (pos == null)
		{
			return false;
		}

		long tmp = pos.longValue();

		// The arithmetic shift restores savedParent, including -1, and the short cast restores
		// parentPos; for 196615 these give 3 and 7. The round trip holds while parentPos is below
		// 32768.
		savedParent = (int) (tmp >> 16);
		parentPos = (short) tmp;

		return true;
	}

	/**
	 * Enter a subnode and save the new context to a stack.
	 * 
	 * @return true if successful, false otherwise.
	 */
	public boolean enterChild(String chname)
	{
		// The usual way down: the matched child becomes the context and also the parent for the
		// next descend.
		if (!descend(chname))
		{
			return false;
		}
		return pushPosition();
	}

	/**
	 * Return text in a child node. If not found, return a default value passed
	 * as an argument.
	 * 
	 * @param chname
	 *            Child node name.
	 * @return Child text.
	 */
	public String childTextOr(String chname, String defVal)
	{
		if (selectChild(chname))
		{
			return childText();
		} else
		{
			return defVal;
		}
	}

	@Override
	public void characters(char[] data, int pos, int len) throws SAXException
	{
		// SAX may deliver one element's text in several chunks, so they are appended; while a
		// child is open, current points at it, so its text never reaches the parent.
		current.text += new String(data, pos, len);
	}

	@Override
	public void endDocument() throws SAXException
	{

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Moves current back to the parent so later text and elements attach there; the root has
		// no parent, so current stays on it after its end.
		int parent = current.parentIndex;
		if (parent != -1)
		{
			current = nodes.get(parent);
		}
	}

	/**
	 * Parses an xml file.
	 * 
	 * @param fileName
	 *            File name to parse.
	 * @return true if successful, false otherwise.
	 */
	public boolean parseFile(String fileName)
	{
		FileInputStream fs;
		try
		{
			fs = new FileInputStream(fileName);
		} catch (FileNotFoundException e)
		{
			return false;
		}

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser;
		try
		{
			saxParser = factory.newSAXParser();
			// The parser drives this object's callbacks; a malformed document ends in an exception
			// and false, keeping the nodes added before the error.
			saxParser.parse(fs, this);
		} catch (Exception e)
		{
			return false;
		} finally
		{
			try
			{
				fs.close();
			} catch (Exception ignore)
			{
			}
		}

		return true;
	}

	/**
	 * Parses in-memory xml text. Does not require a file dump.
	 * 
	 * @param xmlText
	 *            XML text to parse.
	 * @return true if successful, false otherwise.
	 */
	public boolean parseString(String xmlText)
	{
		StringReader reader = new StringReader(xmlText);
		InputSource source = new InputSource(reader);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser;
		try
		{
			saxParser = factory.newSAXParser();
			saxParser.parse(source, this);
		} catch (Exception e)
		{
			return false;
		}

		return true;
	}

	@Override
	public void startDocument() throws SAXException
	{
		nodes = new ArrayList<XmlTreeParser.XmlNode>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The first element has no open parent and gets parentIndex -1; each later one takes the
		// open element's index, which endElement keeps pointing at the right node.
		if (current == null)
		{
			current = new XmlNode(qName, nodeCount++, -1);
		} else
		{
			current = new XmlNode(qName, nodeCount++, current.index);
		}

		for (int i = 0; i < attributes.getLength(); ++i)
		{
			// Keyed by qualified name in a sorted TreeMap, so lookups need the exact name
			// including any prefix.
			current.attributes.put(attributes.getQName(i), attributes.getValue(attributes.getQName(i)));
		}

		nodes.add(current);
	}
}
