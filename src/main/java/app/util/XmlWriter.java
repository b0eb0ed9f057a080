/*
 * Writes an XML file sequentially by feeding SAX events to an identity TransformerHandler that
 * serializes them, indented and in UTF-8, into a FileOutputStream. The constructor opens the file
 * and starts the document. Callers then emit elements with the write methods, close each one left
 * open with endElement in reverse order, and end with finish, which ends the document and closes
 * the file. Attribute sets are built with the static addAttribute helpers and passed in.
 */
package app.util;

import java.io.FileOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** Sequential SAX-based xml file writer. */

public final class XmlWriter
{
	/**
	 * Stays null if setup fails before the handler is created; the write methods then return
	 * without doing anything.
	 */
	public TransformerHandler handler;
	public Transformer transformer;
	private FileOutputStream stream;

	/**
	 * Construct a writer.
	 * 
	 * @param filename
	 *            Output file.
	 * @param omitDeclaration
	 *            Leave out the xml declaration at the beginning.
	 */
	public XmlWriter(String filename, boolean omitDeclaration)
	{
		// Every failure is only printed, so construction always completes and problems show up
		// later as skipped writes or finish returning false.
		try
		{
			stream = new FileOutputStream(filename);
			StreamResult result = new StreamResult(stream);
			SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			handler = factory.newTransformerHandler();
			transformer = handler.getTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			if (omitDeclaration)
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			else
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			handler.setResult(result);
			handler.startDocument();
		} catch (TransformerConfigurationException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Finish building the document. */
	public boolean finish()
	{
		try
		{
			// Call only after every open element is closed; endDocument completes the output
			// before the stream beneath it is closed.
			handler.endDocument();
			stream.close();
		} catch (SAXException e)
		{
			e.printStackTrace();
			return false;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The newline is sent as character data, so it becomes part of the open element's text.
	 */
	protected void writeNewline() throws SAXException
	{
		String chz = "\n";
		handler.characters(chz.toCharArray(), 0, chz.length());
	}

	/**
	 * Write namespaced element.
	 * 
	 * @param name
	 *            Tag name, without angled tags.
	 * @param text
	 *            Element text.
	 * @param attrs
	 *            Attributes (null for no attributes).
	 * @param autoClose
	 *            End tag will be written immediately.
	 * @param nameSpace
	 *            Element namespace
	 */
	public void writeElementNs(String name, String text, AttributesImpl attrs, boolean autoClose, String nameSpace)
	{
		if (handler == null)
			return;
		try
		{
			// The namespace is passed as the uri with an empty local name, so the tag is written
			// from the qualified name.
			handler.startElement(nameSpace, "", name, attrs);
			handler.characters(text.toCharArray(), 0, text.length());
			// With autoClose the element closes at once, giving name with its text and end tag;
			// otherwise a newline follows the text and the element stays open for nested elements
			// until endElement(name).
			if (autoClose)
				endElement(name);
			else
				writeNewline();
		} catch (SAXException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Write an element.
	 * 
	 * @param name
	 *            Element name
	 * @param text
	 *            Element text
	 * @param attrs
	 *            Element attributes
	 * @param autoClose
	 *            Autoclose
	 */
	public void writeElementOpt(String name, String text, AttributesImpl attrs, boolean autoClose)
	{
		writeElementNs(name, text, attrs, autoClose, "");
	}

	/**
	 * Write an element with a number of attributes
	 * 
	 * @param name
	 *            Element name
	 * @param text
	 *            Element text
	 * @param attrs
	 *            Element attributes
	 */
	public void writeElementWithAttrs(String name, String text, AttributesImpl attrs)
	{
		writeElementOpt(name, text, attrs, false);
	}

	/** Write an opening tag followed by text. */
	public void writeElementText(String name, String text)
	{
		writeElementWithAttrs(name, text, null);
	}

	/** Write closing tag. */
	public void endElement(String name)
	{
		if (handler == null)
			return;
		try
		{
			handler.endElement("", "", name);
		} catch (SAXException e)
		{
			e.printStackTrace();
		}
	}

	/** Write opening tag. */
	public void writeElement(String name)
	{
		// Opens an element with no text and leaves it open, so a matching endElement is required.
		writeElementText(name, "");
	}

	/** Add an attribute to attribute set. */
	public static AttributesImpl addAttribute(String name, String val, AttributesImpl attrs)
	{
		// Creates the set on the first call, so calls chain: addAttribute(b, 2, singleAttribute(a,
		// 1)) returns one set holding a then b. Each attribute gets an empty uri, local name and
		// type.
		if (attrs == null)
			attrs = new AttributesImpl();
		attrs.addAttribute("", "", name, "", val);
		return attrs;
	}

	/** Add a single attribute. */
	public static AttributesImpl singleAttribute(String name, String val)
	{
		return addAttribute(name, val, null);
	}
}
