/*
 * Exercises IntrayTransport end to end. Each test writes a config XML and builds a stub Kernel
 * from it with an active:test endpoint. It then commissions the transport, drops files into the in
 * folder and polls until results appear in the out folder. The endpoint records each call as
 * name|ext in mCalls, fails for the name bad, and otherwise returns the input's text upper-cased,
 * which the tests read back from out. Each record the kernel's logger publishes lands in mLog, so
 * tests can wait for messages or look for warnings.
 */
package org.dorvitor.intray.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.dorvitor.layer0.kernel.Kernel;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntrayTransportTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private File mIn;
    private File mOut;
    private IntrayTransport mTransport;
    /**
     * Synchronized because the endpoint and the log handler may be called from the transport's
     * threads while the test thread reads both lists.
     */
    private List<String> mCalls = Collections.synchronizedList(new ArrayList<>());
    private List<String> mLog = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        mIn = mTemp.newFolder("in");
        mOut = mTemp.newFolder("out");
    }

    @After
    public void tearDown() throws Exception {
        // Only the transport from the latest start is decommissioned here, so every test must call
        // start. In stopsWhenDecommissioned and configErrorsProcessNothing that transport has
        // already been decommissioned once.
        mTransport.decommission();
    }

    /**
     * Attribute text goes in raw, so config("ext=\"xml\"", "ext=\"html\"") yields <in ext="xml">
     * followed by the in folder's URI. The request maps the file, its name and its extension to
     * the operand, name and ext arguments.
     */
    private String config(String aIn, String aOut) {
        return "<config><in " + aIn + ">" + mIn.toURI() + "</in><out " + aOut + ">" + mOut.toURI() + "</out>"
            + "<poll>1</poll><request><identifier>active:test</identifier>"
            + "<argument name=\"operand\">arg:file</argument><argument name=\"name\">arg:filename</argument>"
            + "<argument name=\"ext\">arg:extension</argument></request></config>";
    }

    private IntrayTransport start(File aConfigFile, String aConfig) throws Exception {
        // The file must exist before commission, since the stub Kernel parses it on each
        // param:config lookup and expires the result when its lastModified changes.
        Files.writeString(aConfigFile.toPath(), aConfig);
        Kernel kernel = new Kernel(aConfigFile);
        kernel.getLogger().addHandler(new Handler() {
            public void publish(LogRecord aRecord) {
                // The stub's logFormatted formats before logging, so getMessage already holds the
                // text the tests search for.
                mLog.add(aRecord.getLevel() + " " + aRecord.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        kernel.register("active:test", aRequest -> {
            mCalls.add(aRequest.getArgumentValue("name") + "|" + aRequest.getArgumentValue("ext"));
            // The name bad makes the request fail, which failedRequestLeavesInput relies on.
            if (aRequest.getArgumentValue("name").equals("bad")) {
                throw new Exception("refused");
            }
            String text = Files.readString(Path.of(URI.create(aRequest.getArgumentValue("operand"))));
            // Kernel.sink casts what it is given to IBinaryStreamRepresentation, so the endpoint
            // must return one.
            return (IBinaryStreamRepresentation) aOut -> aOut.write(text.toUpperCase().getBytes());
        });
        mTransport = new IntrayTransport();
        mTransport.commission(kernel);
        return mTransport;
    }

    private IntrayTransport start(String aConfig) throws Exception {
        // This shared config.xml is the file reloadsEditedConfig later edits.
        return start(new File(mTemp.getRoot(), "config.xml"), aConfig);
    }

    private File drop(String aName, long aAge) throws Exception {
        File f = new File(mIn, aName);
        Files.writeString(f.toPath(), "text of " + aName);
        // Ages are milliseconds back from now, so drop("a.txt", 5000) makes a.txt older than
        // drop("b.txt", 1000).
        f.setLastModified(System.currentTimeMillis() - aAge);
        return f;
    }

    private void await(BooleanSupplier aCondition) throws Exception {
        // Up to 200 checks 50 ms apart, about ten seconds; the final check turns a timeout into a
        // failed assertion.
        for (int i = 0; i < 200 && !aCondition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(aCondition.getAsBoolean());
    }

    @Test
    public void processesOldestFirstAndDeletesInput() throws Exception {
        drop("b.txt", 1000);
        // a.txt is dropped second but is four seconds older, and the expected call order puts it
        // first.
        File a = drop("a.txt", 5000);
        start(config("", ""));
        await(() -> new File(mOut, "b.txt").exists());
        // Names arrive without their extension: a.txt is recorded as a|txt.
        assertEquals(Arrays.asList("a|txt", "b|txt"), mCalls);
        assertEquals("TEXT OF A.TXT", Files.readString(new File(mOut, "a.txt").toPath()));
        assertFalse(a.exists());
        // Deletes the emptied in folder, retrying until it is gone. The transport then runs 1.5 s
        // without it and must still pick up c.txt once the folder is made again.
        await(() -> mIn.delete() || !mIn.exists());
        Thread.sleep(1500);
        assertTrue(mIn.mkdir());
        drop("c.txt", 0);
        await(() -> new File(mOut, "c.txt").exists());
    }

    @Test
    public void filtersAndRenamesByExtension() throws Exception {
        // A dot in the output folder's name; report.xml is still expected to become report.html
        // inside it.
        mOut = mTemp.newFolder("out.d");
        File notes = drop("notes.txt", 5000);
        drop("report.xml", 1000);
        start(config("ext=\"xml\"", "ext=\"html\""));
        await(() -> new File(mOut, "report.html").exists());
        assertTrue(notes.exists());
        mTransport.decommission();
        // README has no extension, and its output is expected under the same name even though out
        // asks for html.
        drop("README", 0);
        start(config("", "ext=\"html\""));
        await(() -> new File(mOut, "README").exists());
    }

    @Test
    public void filtersAndRenamesByRegex() throws Exception {
        File other = drop("other.txt", 5000);
        drop("data.csv", 1000);
        // For data.csv the whole-name regex gives group 1 = data, so $1-done.txt yields
        // data-done.txt. other.txt does not match and stays.
        start(config("regex=\"(.*)\\.csv\"", "rewrite=\"$1-done.txt\""));
        await(() -> new File(mOut, "data-done.txt").exists());
        assertTrue(other.exists());
    }

    @Test
    public void failedRequestLeavesInput() throws Exception {
        File bad = drop("bad.txt", 5000);
        // bad.txt is older, so it is handled first, and good.txt is still expected to be processed
        // after it fails.
        drop("good.txt", 1000);
        start(config("", ""));
        await(() -> new File(mOut, "good.txt").exists());
        assertTrue(bad.exists());
    }

    @Test
    public void reloadsEditedConfig() throws Exception {
        File configFile = new File(mTemp.getRoot(), "config.xml");
        start(config("", "ext=\"a\""));
        drop("one.txt", 0);
        await(() -> new File(mOut, "one.a").exists());
        Files.writeString(configFile.toPath(), config("", "ext=\"b\""));
        // Pushed two seconds ahead so lastModified differs from the value recorded at load even
        // when the write alone would not change it.
        configFile.setLastModified(configFile.lastModified() + 2000);
        // Exactly two loads are expected: one at start and one after the edit.
        await(() -> mLog.stream().filter(s -> s.contains("configuration loaded")).count() == 2);
        drop("two.txt", 0);
        await(() -> new File(mOut, "two.b").exists());
    }

    @Test
    public void stopsWhenDecommissioned() throws Exception {
        start(config("", "")).decommission();
        await(() -> mLog.stream().anyMatch(s -> s.contains("stopped")));
        Thread.sleep(200);
        File f = drop("late.txt", 0);
        Thread.sleep(1500);
        assertTrue(f.exists());
        assertTrue(mCalls.isEmpty());
    }

    @Test
    public void configErrorsProcessNothing() throws Exception {
        File f = drop("a.txt", 0);
        // The in folder's URI already ends in a slash, so this points at the nonexistent subfolder
        // in/missing/.
        String missing = config("", "").replace(mIn.toURI().toString(), mIn.toURI() + "missing/");
        List<IntrayTransport> transports = new ArrayList<>();
        // The four configs are an in regex with no out rewrite, an out rewrite with no in regex, a
        // poll of x, and a missing in folder.
        for (String c : new String[] { config("regex=\"(.*)\"", ""), config("", "rewrite=\"$1\""),
                config("", "").replace("<poll>1", "<poll>x"), missing }) {
            mLog.clear();
            transports.add(start(mTemp.newFile(), c));
            // Checked without waiting, so the warning must already be logged when commission
            // returns. The stub logs level 1 as WARNING, and the config text is the assertion
            // message.
            assertTrue(c, mLog.stream().anyMatch(s -> s.startsWith("WARNING")));
        }
        Thread.sleep(1000);
        // a.txt survives even though three of the configs point at the real in folder.
        assertTrue(f.exists());
        assertTrue(mCalls.isEmpty());
        for (IntrayTransport t : transports) {
            t.decommission();
        }
    }
}
