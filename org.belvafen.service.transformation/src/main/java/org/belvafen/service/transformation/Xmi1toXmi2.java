package org.belvafen.service.transformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.belvafen.bus.core.CorePlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class is in charge of doing the coversion between XMI 1 and XMI 2 format
 */
public class Xmi1toXmi2
{

    // XMI version 1 file name
    private String xmiInputName;
    // XMI version 2 file name
    private String xmiOutputName;

    // XMI version 2 file
    private Writer wr;

    // XMI version 1 document
    public static Document document;

    // tabulator
    public static String space = "";

    // external reference value(e.g. "//@Package.0/@classifier.2")
    private String refNewValue;

    // metamodelName(e.g. coobra)
    private String metamodelName;

    // file encoding
    private String encoding;

    // root name(with extension) of imported elements
    // (e.g. CoobraToolHub:Model)
    private String rootName;

    // Format = (String)ElementName, (Integer)NbElements
    private HashMap<String, Integer> map;

    static File createdDtdFile;

    /**
     * Constructor
     */

    public Xmi1toXmi2(String xmiInputName, String xmiOutputName, String enc, String metamodel)
    {
        this.xmiInputName = xmiInputName;
        this.xmiOutputName = xmiOutputName;
        this.encoding = enc;
        this.metamodelName = metamodel;
        this.rootName = "";
    }

    /**
     * open output file
     * 
     * @throws IOException
     */
    public void openOutputFile() throws IOException
    {
        try
        {
            wr = new OutputStreamWriter(new FileOutputStream(xmiOutputName), encoding);
        }
        catch (IOException e)
        {
            throw new IOException("Open file " + xmiOutputName + " failed.");
        }
    }

    /**
     * close output file
     * 
     * @throws IOException
     */
    public void closeOutputFile() throws IOException
    {
        try
        {
            wr.close();
        }
        catch (IOException e)
        {
            throw new IOException("Close file " + xmiOutputName + " failed.");
        }
    }

    public static void createDTDFile(String fileName, String fileToImport)
    {
        // only a file this call creates is deleted afterwards
        createdDtdFile = null;
        Path pathDtd = new Path(fileName);
        String absolutePath = new String();
        if (!pathDtd.isAbsolute())
        {
            //Make the file absolute
            absolutePath = absolutePath.concat(fileToImport.substring(0, fileToImport.lastIndexOf(File.separator)));
            absolutePath = absolutePath.concat(File.separator).concat(fileName);
        }
        else
        {
            absolutePath = absolutePath.concat(fileName);
        }
        try
        {
            //Create a temp file
            File dtdFile = new File(absolutePath);
            boolean createFile = dtdFile.createNewFile();

            if (createFile)
            {
                createdDtdFile = dtdFile;
            }
        }
        catch (Exception e)
        {
            CorePlugin.log("Error on dtd file creation : " + absolutePath, IStatus.ERROR);
            CorePlugin.log(e);
        }
    }

    public static void deleteDTDFile(String fileName)
    {
        try
        {
            if ((createdDtdFile != null) && (createdDtdFile.exists()))
            {
                //Delete the temp file
                createdDtdFile.delete();
            }
        }
        catch (Exception e)
        {
            CorePlugin.log("Error on dtd file deletion : " + fileName, IStatus.ERROR);
            CorePlugin.log(e);
        }
    }

    /**
     * write string and a line feed to output file
     * 
     * @param line
     *            String
     * @throws IOException
     */
    public void writeLine(String line) throws IOException
    {
        try
        {
            wr.write(line, 0, line.length());
            wr.write('\n');
        }
        catch (IOException e)
        {
            throw new IOException("Write file " + xmiOutputName + " error.");
        }
    }

    /**
     * write string to output file
     * 
     * @param line
     *            String
     * @throws IOException
     */
    public void writeString(String line) throws IOException
    {
        try
        {
            wr.write(line, 0, line.length());
        }
        catch (IOException e)
        {
            throw new IOException("Write file " + xmiOutputName + " error.");
        }
    }

    /**
     * extract the file Name without extension
     * 
     * @param name
     *            String
     * @return String
     */
    public String getFileName(String name)
    {
        String fileName = null;
        StringTokenizer st = new StringTokenizer(name, File.separatorChar + "");
        while (st.hasMoreTokens())
            fileName = st.nextToken();
        st = new StringTokenizer(fileName, ".");
        fileName = st.nextToken();
        return fileName;
    }

    /**
     * look for dtd in the input file
     * @param fileName the import file name
     * @return the name of the dtd file or null if not present
     */
    private String getDtd(String fileName)
    {
        File xmlAsTextFile = new File(fileName);
        // The name of the dtd file to return
        String dtdFileName = null;
        // the content of the file
        char[] subtext = new char[200];
        BufferedReader br = null;
        // the size of the stream to read
        int completeLength = 0;
        // Counter for dicciodnary loop
        int i, j, k = 0, l = 0;
        // The string containing the DTD keyword
        final char[] dtdDicc =
        { '<', '!', 'D', 'O', 'C', 'T', 'Y', 'P', 'E' };
        // The string containing the SYSTEM keyword
        final char[] sysDicc =
        { 'S', 'Y', 'S', 'T', 'E', 'M', ' ', '"' };
        // Control value of dtd
        boolean found = false;

        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(xmlAsTextFile)));
        }
        catch (FileNotFoundException e)
        {
            CorePlugin.log(e);
        }

        try
        {
            completeLength = br.read(subtext);
        }
        catch (IOException e)
        {
            CorePlugin.log(e);
        }
        // look for the dtd keyword

        // Read the content of the file
        while ((completeLength > 0) && !found)
        {
            // For each character of the stream
            for (i = 0; ((i + (dtdDicc.length - 1) < completeLength) && !found); i++)
            {
                // If the dictionnary and the character have the same content
                if (subtext[i] == dtdDicc[0] && subtext[i + 1] == dtdDicc[1] && subtext[i + 2] == dtdDicc[2]
                        && subtext[i + 3] == dtdDicc[3] && subtext[i + 4] == dtdDicc[4] && subtext[i + 5] == dtdDicc[5]
                        && subtext[i + 6] == dtdDicc[6] && subtext[i + 7] == dtdDicc[7] && subtext[i + 8] == dtdDicc[8])
                {
                    // If a dtd has been found
                    // Look for the SYSTEM keyword
                    for (j = i + dtdDicc.length; ((j + (sysDicc.length - 1) < completeLength) && !found); j++)
                    {
                        // If the dictionnary and the character have the same content
                        if (subtext[j] == sysDicc[0] && subtext[j + 1] == sysDicc[1] && subtext[j + 2] == sysDicc[2]
                                && subtext[j + 3] == sysDicc[3] && subtext[j + 4] == sysDicc[4]
                                && subtext[j + 5] == sysDicc[5] && subtext[j + 6] == sysDicc[6]
                                && subtext[j + 7] == sysDicc[7])
                        {
                            // If we have found the word SYSTEM
                            // Go right after the SYSTEM
                            k = j + sysDicc.length;
                            // Initialise the temp chain
                            char[] dtdFile = new char[1000];
                            // While we are not at the end of the dtd file name
                            // The end is indcated by "
                            l = 0;
                            while (k < completeLength && subtext[k] != '"')
                            {
                                // Store the file name in a temp chain
                                dtdFile[l] = subtext[k];
                                k++;
                                // Copy at a new position in the array
                                l++;
                            }
                            // Store the temp file name to a string
                            dtdFileName = new String(dtdFile, 0, l);
                            found = !found;
                        }
                    }
                }
            }
            try
            {
                completeLength = br.read(subtext);
            }
            catch (IOException e)
            {
                CorePlugin.log(e);
            }
        }
        try
        {
            br.close();
        }
        catch (IOException e)
        {
            CorePlugin.log(e);
        }
        return dtdFileName;
    }

    /**
     * Write the first lines of output file
     * 
     * @throws IOException
     */
    public void writeAntet() throws IOException
    {
        writeLine("<?xml version = \"1.0\" encoding = \"" + encoding + "\" ?>");
    }

    /**
     * Build DOM document we file xmi version 1
     * 
     * @throws SAXParseException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public void buildDom() throws SAXParseException, SAXException, ParserConfigurationException, IOException
    {
        // load DOM
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        factory.setIgnoringComments(true);
        // do not resolve external general entities
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // nor load the DTD, wherever the DOCTYPE stands
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        document = builder.parse(new File(xmiInputName));
        Node dtd = document.getDoctype();
        if (dtd != null)
            document.removeChild(dtd);
    }

    /**
     * Convert each node from XMI1 to XMI2 (Wrinting to output the corresponding expression)
     * 
     * @param domNode
     *            Node (node document)
     * @param space
     *            String (leaf(node))
     * @throws IOException
     */
    public void makeNewDom(Node domNode, String space) throws IOException
    {
        AdapterNode adnode = new AdapterNode(domNode);
        Node firstNode = domNode;
        while ((domNode.getFirstChild() != null) && (Node.COMMENT_NODE == domNode.getFirstChild().getNodeType()))
        {
            domNode = domNode.getFirstChild();
            writeLine((domNode.getNodeValue()));
        }
        // set attribute the tag(for old node type)
        // coobra:Operation.1=<![CDATA[Operation1()]]> -> coobra:Operation attribute name="Operation1()"
        if (adnode.getTagAttribName() != null)
        {
            String attrName = adnode.getTagAttribName();
            Element element = (Element) domNode;
            Node node = element.getFirstChild();
            if (node != null)
            {
                element.setAttribute(attrName, node.getNodeValue());
                element.removeChild(node);
            }
        }

        List<String> refNames = adnode.getAttribRefName();
        if (domNode.hasAttributes() && !refNames.isEmpty())
        {
            // for each node's external reference attribute
            for (int i = 0; i < refNames.size(); i++)
            {
                // construct the new format("//@..../@..../../@.../@...")
                makeNodeNewRef(domNode, refNames.get(i), adnode.getRefValue(refNames.get(i)));
            }
        }
        writeNode(domNode, space);
        String parentSpace = space;
        space = space.concat("  ");
        List<Node> children = adnode.getElements();
        for (int i = 0; i < children.size(); i++)
            makeNewDom(children.get(i), space);
        space = parentSpace;
        if (children.size() > 0)
        {
            if (firstNode == document.getDocumentElement())
                writeLine(space + "</" + upperCase(rootName) + ">");
            else
            {

                writeLine(space + "</" + upperCase(domNode.getNodeName()) + ">");
            }
        }
    }

    /**
     * look for the new expression of attribute refName taking as argument the refValue (e.g. lwNode1)
     * 
     * @param modifNode
     * @param refName
     *            String
     * @param refValue
     *            String
     */
    public void makeNodeNewRef(Node modifNode, String refName, String refValue)
    {
        AdapterNode adNode = new AdapterNode(document.getDocumentElement());
        List<Node> level1Elements = adNode.getElements();
        Node refNode = null;
        Map<String, Integer> rootMap = new HashMap<String, Integer>();
        Node parentNode;
        for (int i = 0; (i < level1Elements.size()) && (refNode == null); i++)
        {
            parentNode = level1Elements.get(i);
            int n = initMap(rootMap, parentNode);
            refNewValue = "//@" + upperCase(parentNode.getNodeName()) + "." + n;
            map = new HashMap<String, Integer>();
            initMap(map, parentNode);
            refNode = seekRefNode(parentNode, refValue);
        }
        if (refNode != null)
        {
            Node attribNode = new AdapterNode(modifNode).getAttribNode(refName);
            if (attribNode != null)
            {
                attribNode.setNodeValue(refNewValue);
            }
        }
    }

    /**
     * increment the counter of the node name in the map (starting at 0)
     * 
     * @param map
     *            Map
     * @return int the new counter value
     */
    public int initMap(Map<String, Integer> map, Node node)
    {
        Integer previous;
        previous = map.get(node.getNodeName());
        int n;
        if (previous == null)
        {
            map.put(node.getNodeName(), new Integer(0));
            n = 0;
        }
        else
        {
            n = previous.intValue() + 1;
            map.remove(node.getNodeName());
            map.put(node.getNodeName(), new Integer(n));
        }
        return n;
    }

    /**
     * seek reference nodes
     * 
     * @param startNode
     *            Node
     * @param refValue
     *            String
     * @return Node
     */
    public Node seekRefNode(Node startNode, String refValue)
    {
        String parentRef = refNewValue;
        String childIndex;
        Node referedNode = new AdapterNode(startNode).getElementbyID(refValue);
        if (referedNode != null)
            return referedNode;
        Node node;
        List<Node> children;
        AdapterNode adnode = new AdapterNode(startNode);
        // the counters of this node's children
        Map<String, Integer> map = new HashMap<String, Integer>();
        children = adnode.getElements();
        for (int i = 0; i < children.size(); i++)
        {
            refNewValue = parentRef;
            node = children.get(i);
            initMap(map, node);
            childIndex = map.get(node.getNodeName()).toString();
            refNewValue = refNewValue.concat("/@").concat(upperCase(node.getNodeName())).concat(".").concat(childIndex);
            referedNode = seekRefNode(node, refValue);
            if (referedNode != null)
                return referedNode;
        }
        refNewValue = parentRef;
        return null;
    }

    /**
     * Transform first element. For example "org.kermeta" -> "coobra:Model"
     */
    public void firstElemTransf()
    {
        new AdapterNode(document.getLastChild()).firstTransf(metamodelName);
    }

    /**
     * Define the root name, prefixed with the metamodel namespace
     */
    public void setRootName()
    {
        Node node = document.getDocumentElement();
        StringTokenizer st = new StringTokenizer(node.getNodeName(), ":");
        String localName = "";
        while (st.hasMoreTokens())
            localName = (st.nextToken());
        rootName = metamodelName.concat(":").concat(localName);
    }

    /**
     * write the new tag for XMI node and concatenates the attributes
     * 
     * @param node
     *            Node (document node)
     * @param space
     *            String (tabulator)
     * @throws IOException
     */
    private void writeNode(Node node, String space) throws IOException
    {
        if (node.getNodeType() != Node.DOCUMENT_TYPE_NODE)
        {
            if (node == document.getDocumentElement())
            {
                writeString(space + "<" + upperCase(rootName));

                NamedNodeMap attributes = node.getAttributes();

                Node version = attributes.getNamedItem("xmi:version");
                String valAttrib = version.getNodeValue();
                writeString(" " + upperCaseAttribFirstNode(version.getNodeName()) + "=\"" + valAttrib + "\"");

                Node xmiNamespace = attributes.getNamedItem("xmlns:xmi");
                valAttrib = xmiNamespace.getNodeValue();
                writeString(" " + upperCaseAttribFirstNode(xmiNamespace.getNodeName()) + "=\"" + valAttrib + "\"");

                Node metamodelNamespace = attributes.getNamedItem("xmlns:" + metamodelName);
                valAttrib = metamodelNamespace.getNodeValue();
                valAttrib = upperCaseLastSegment(valAttrib);
                writeString(" " + upperCaseAttribFirstNode(metamodelNamespace.getNodeName()) + "=\"" + valAttrib + "\"");

                for (int i = 0; i < attributes.getLength(); i++)
                {
                    Node attribute = attributes.item(i);
                    String name = attribute.getNodeName();
                    if (!(name.equals("xmi:version") || name.equals("xmlns:xmi") || name.equals("xmlns:" + metamodelName)))
                    {
                        valAttrib = xmlString(attribute.getNodeValue(), true);
                        writeString(" " + attribute.getNodeName() + "=\"" + valAttrib + "\"");
                    }
                }
            }
            else
            {
                writeString(space + "<" + upperCase(node.getNodeName()));
                String valAttrib;
                if (node.hasAttributes())
                {
                    NamedNodeMap attributes = node.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++)
                    {
                        if (attributes.item(i).getNodeName().equals("value"))
                            valAttrib = xmlString(attributes.item(i).getNodeValue(), true);
                        else if (attributes.item(i).getNodeName().equals("xml:space"))
                            valAttrib = null;
                        else
                            valAttrib = xmlString(attributes.item(i).getNodeValue(), true);
                        if (valAttrib != null)
                            writeString(" " + attributes.item(i).getNodeName() + "=\"" + valAttrib + "\"");
                    }
                }
            }
            // Nodes without child elements are written as empty tags
            if ((new AdapterNode(node).hasChildElements()))
                writeLine(">");
            else
                writeLine("/>");
        }
    }

    /**
     * For import: first character of each part of the node name to upper case. For example "package" -> "Package"
     * 
     * @param s
     *            String
     * @return String
     */
    public String upperCase(String s)
    {
        StringTokenizer tokenizer = new StringTokenizer(s, ":");
        String firstPart = null, secondPart = null, token;
        int n = 0;
        while (tokenizer.hasMoreTokens())
        {
            token = (tokenizer.nextToken());
            if (n == 0)
                firstPart = token;
            if (n == 1)
                secondPart = token;
            n++;
        }
        firstPart = Character.toUpperCase(firstPart.charAt(0)) + firstPart.substring(1);
        s = firstPart;
        if (secondPart != null)
        {
            secondPart = Character.toUpperCase(secondPart.charAt(0)) + secondPart.substring(1);
            s = s.concat(":").concat(secondPart);
        }
        return s;
    }

    /**
     * pass to upper case the first character of the last path segment, keeping only its name and first extension
     * 
     * @param s
     *            String (RefValue)
     * @return String
     */
    public String upperCaseLastSegment(String s)
    {
        StringTokenizer tokenizer = new StringTokenizer(s, "/\\");
        String segment = null, oldSegment = null, baseName = null, extension = null;
        int n = 0;
        while (tokenizer.hasMoreTokens())
        {
            segment = (tokenizer.nextToken());
            n++;
        }
        if (segment != null)
        {
            oldSegment = segment;
            tokenizer = new StringTokenizer(segment, ".");
            n = 0;
            while (tokenizer.hasMoreTokens() && (n < 2))
            {
                if (n == 0)
                    baseName = tokenizer.nextToken();
                if (n == 1)
                    extension = tokenizer.nextToken();
                n++;
            }
            if (baseName != null)
                baseName = Character.toUpperCase(baseName.charAt(0)) + baseName.substring(1);
            segment = extension == null ? baseName : baseName.concat(".").concat(extension);
            s = s.replaceFirst(Pattern.quote(oldSegment), Matcher.quoteReplacement(segment));
        }
        return s;
    }

    /**
     * Transform value of upper case the first character of all node names, except for attributes of the first node
     * 
     * @param s
     *            String
     * @return String
     */
    public String upperCaseAttribFirstNode(String s)
    {
        StringTokenizer tokenizer = new StringTokenizer(s, ":");
        String firstPart = null, secondPart = null, token;
        int n = 0;
        while (tokenizer.hasMoreTokens())
        {
            token = (tokenizer.nextToken());
            if (n == 0)
                firstPart = token;
            if (n == 1)
                secondPart = token;
            n++;
        }
        s = firstPart;
        if (secondPart != null)
        {
            boolean keepCase = (secondPart.equals("version") || secondPart.equals("xmi"));
            if (!keepCase)
                secondPart = Character.toUpperCase(secondPart.charAt(0)) + secondPart.substring(1);
            s = s.concat(":").concat(secondPart);
        }
        return s;
    }

    /**
     * Substitute some characters by their "&#???;" character decimal value or entity;
     * 
     * @param source
     *            String
     * @param total
     *            boolean
     * @return String
     */
    public String xmlString(String source, boolean total)
    {
        if (total)
        {
            source = this.replaceChar('&', source, "&#38;");
            source = this.replaceChar('<', source, "&lt;");
            source = this.replaceChar('>', source, "&gt;");
            source = this.replaceChar('\"', source, "&quot;");
            source = this.replaceChar('\'', source, "&apos;");
        }
        source = this.replaceChar('\u00e0', source, "&#224;");
        source = this.replaceChar('\u00e2', source, "&#226;");
        source = this.replaceChar('\u00e4', source, "&#228;");
        source = this.replaceChar('\u00e7', source, "&#231;");
        source = this.replaceChar('\u00e8', source, "&#232;");
        source = this.replaceChar('\u00e9', source, "&#233;");
        source = this.replaceChar('\u00ea', source, "&#234;");
        source = this.replaceChar('\u00eb', source, "&#235;");
        source = this.replaceChar('\u00ee', source, "&#238;");
        source = this.replaceChar('\u00ef', source, "&#239;");
        source = this.replaceChar('\u00f9', source, "&#249;");
        source = this.replaceChar('\u00fb', source, "&#251;");
        return source;

    }

    public String replaceChar(char c, String source, String replacement)
    {
        String result = "";
        for (int i = 0; i < source.length(); i++)
            if (source.charAt(i) != c)
                result = result + source.charAt(i);
            else
                result = result.concat(replacement);
        return result;
    }

    public String runImport()
    {
        String ret;
        ret = "NOK";
        try
        {
            String dtdFileName = getDtd(this.xmiInputName);
            if (dtdFileName != null)
            {
                createDTDFile(dtdFileName, this.xmiInputName);
            }
            this.buildDom();
            this.openOutputFile();
            this.writeAntet();
            this.firstElemTransf();
            this.setRootName();
            this.makeNewDom(document.getDocumentElement(), space);
            this.closeOutputFile();
            if (dtdFileName != null)
            {
                deleteDTDFile(dtdFileName);
            }
        }
        catch (IOException e)
        {
            ret = e.toString();
            return ret;
        }
        catch (SAXParseException e)
        {
            ret =
                    "Parsing error, " + e.getMessage() + " line " + e.getLineNumber() + " column "
                            + e.getColumnNumber() + ", uri " + e.getSystemId();
            return ret;
        }
        catch (SAXException e)
        {
            ret = e.toString();
            return ret;
        }
        catch (ParserConfigurationException e)
        {
            ret = e.toString();
            return ret;
        }
        ret = "OK";
        return ret;
    }
}
