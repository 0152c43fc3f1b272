/*
 * Converts sample XMI 1.x texts to XMI 2 through Xmi1toXmi2.runImport and compares the results
 * with expected sample files. Each conversion writes its input to a new file in a per-test
 * temporary folder and reads the output back from "out.xmi" in that folder. Variants come from
 * string replacements on the samples, applied to both the input and, where needed, the expected
 * text.
 */
package org.belvafen.service.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XMI 1.x import: sample files become their expected XMI 2 files.
 */
public class Xmi1toXmi2Test
{
    /**
     * A fresh folder per test keeps the fixed output name "out.xmi" from clashing between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String sample(String name) throws Exception
    {
        // The name is resolved relative to this class's package, and a missing resource gives
        // null, so readAllBytes fails the test.
        try (InputStream in = Xmi1toXmi2Test.class.getResourceAsStream(name))
        {
            // UTF-8 matches the charset Files.writeString and Files.readString use by default, so
            // the text round-trips unchanged.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Converts the given XMI 1.x text, asserts "OK" and returns the XMI 2 text. */
    private String convert(String xmi1) throws Exception
    {
        File in = folder.newFile();
        Files.writeString(in.toPath(), xmi1);
        File out = new File(folder.getRoot(), "out.xmi");
        // "OK" is asserted before the output is read, so a failed import reports its message
        // instead of a missing file.
        assertEquals("OK", new Xmi1toXmi2(in.getPath(), out.getPath(), "UTF-8", "coobra").runImport());
        return Files.readString(out.toPath());
    }

    @Test
    public void sampleBecomesXmi2WithIdPathsAndNoDtdLeft() throws Exception
    {
        assertEquals(sample("xmi1_shop.expected.xmi"), convert(sample("xmi1_shop.xmi")));
        // Checks that the conversion leaves no "coobra.dtd" in the temporary folder.
        assertFalse(new File(folder.getRoot(), "coobra.dtd").exists());
    }

    @Test
    public void doctypeAfterALongCommentIsNotLoaded() throws Exception
    {
        // Puts a 140-character comment before the DOCTYPE declaration; the output must still equal
        // the unshifted expectation.
        String late = sample("xmi1_shop.xmi").replace("<!DOCTYPE", "<!--" + "x".repeat(140) + "-->\n<!DOCTYPE");
        assertEquals(sample("xmi1_shop.expected.xmi"), convert(late));
    }

    @Test
    public void childrenAreCountedPerParent() throws Exception
    {
        assertEquals(sample("xmi1_nested.expected.xmi"), convert(sample("xmi1_nested.xmi")));
    }

    @Test
    public void namespaceWithoutExtensionKeepsItsLastSegment() throws Exception
    {
        String noExt = sample("xmi1_nested.xmi").replace("http://x/coobra.ecore.xmi", "http://www.example.org/coobra");
        assertEquals(sample("xmi1_nested.expected.xmi").replace("http://x/Coobra.ecore",
            "http://www.example.org/Coobra"), convert(noExt));
    }

    @Test
    public void attributeValuesAreEscaped() throws Exception
    {
        String xmi2 = convert(sample("xmi1_shop.xmi").replace("<package xmi.id=\"p1\" name=\"shop\">",
            "<package xmi.id=\"p1\" name=\"a&amp;b &lt;c&gt; &quot;d&quot;\">"));
        // With limit -1, trailing empty pieces are kept, so pieces minus one is the match count;
        // one match gives 2 pieces, 2 - 1 = 1.
        assertEquals(1, xmi2.split("<Package name=\"a&#38;b &lt;c&gt; &quot;d&quot;\" xmi.id=\"p1\">", -1).length - 1);
        // Re-parses the written file, so any unescaped character fails the test.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder.getRoot(), "out.xmi"));
    }

    @Test
    public void unknownEncodingReportsTheOutputFile() throws Exception
    {
        File in = folder.newFile();
        Files.writeString(in.toPath(), sample("xmi1_shop.xmi"));
        String out = new File(folder.getRoot(), "out.xmi").getPath();
        // An unknown encoding yields an exception text naming the output file, returned as the
        // result rather than thrown.
        assertEquals("java.io.IOException: Open file " + out + " failed.",
            new Xmi1toXmi2(in.getPath(), out, "NOPE", "coobra").runImport());
    }
}
