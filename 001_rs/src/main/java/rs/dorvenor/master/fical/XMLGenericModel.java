package rs.dorvenor.master.fical;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Base of the XML files handed to the fiscal printer through the fiscal folder: a subclass fills
 * document in makeContent and writes it with makeXML. The file is written under a temporary name
 * and then renamed, so the printer never reads a half-written file.
 */
public abstract class XMLGenericModel {

	/**
	 * Created empty; subclasses append the root and content.
	 */
	protected org.w3c.dom.Document document;

	public XMLGenericModel() {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// Only a broken XML setup fails here, so it is turned unchecked.
			throw new IllegalStateException(e);
		}
	}

	public abstract void makeContent();

	/** Writes the document as UTF-8 XML to path; false when it could not be written. */
	public boolean makeXML(String path) {
		File target = new File(path);
		// The temporary file sits next to the target, so the rename stays in one folder.
		File temp = new File(path + ".tmp");
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(temp));
			return temp.renameTo(target);
		} catch (Exception e) {
			e.printStackTrace();
			// Removes a partly written temporary file so it is not left in the folder.
			temp.delete();
			return false;
		}
	}

	/** Element tag with text as its content (null as empty). */
	public Element makeElelment(String tag, String text) {
		Element element = document.createElement(tag);
		element.setTextContent(text == null ? "" : text);
		return element;
	}

	/** Element tag holding count times the character c, e.g. a line of 32 '*'. */
	public Element makeCharLine(String tag, char c, int count) {
		// A negative count gives an empty element instead of an exception from repeat.
		return makeElelment(tag, String.valueOf(c).repeat(Math.max(0, count)));
	}
}
