/*
 * Tests how ScssBuilder.get resolves a class-path name and a CSS file path, including picking the
 * "-mobile" twin when the mobile flag is set and returning null for an unknown name, and checks
 * that build throws IOException for an output directory that does not exist. Compiled output is
 * compared with all whitespace removed.
 */
package com.torravio.scss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vaadin.sass.internal.ScssStylesheet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library calls of {@link ScssBuilder}
 */
public class ScssBuilderTest {
    /**
     * Each test gets a fresh temporary folder, so files written in one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The builder's log is static, so it is set once, before any test runs.
     */
    @BeforeClass
    public static void setLog() {
        ScssBuilder.log = new SystemStreamLog();
    }

    private static String css(String identifier, boolean mobile) throws Exception {
        ScssStylesheet scss = ScssBuilder.get(identifier, mobile);
        scss.compile();
        // Removing every whitespace character lets ".t { color: blue; }" compare equal to
        // ".t{color:blue;}".
        return scss.printState().replaceAll("\\s", "");
    }

    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Parent directories are created so nested names such as "in/a.scss" can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void classPathPartialTakesMobileTwinOnlyForMobile() throws Exception {
        assertEquals(".t{color:blue;}", css("lib/theme", true));
        assertEquals(".t{color:red;}", css("lib/theme", false));
    }

    @Test
    public void unknownNameGivesNull() throws Exception {
        assertNull(ScssBuilder.get("lib/nowhere", false));
    }

    @Test
    public void cssFileTakesMobileTwin() throws Exception {
        File reset = write("reset.css", ".r { margin: 0; }");
        write("reset-mobile.css", ".r { margin: 1px; }");
        // Passing the canonical path of reset.css with mobile true should yield the 1px margin
        // from reset-mobile.css beside it.
        assertEquals(".r{margin:1px;}", css(reset.getCanonicalPath(), true));
    }

    @Test(expected = IOException.class)
    public void unwritableOutputThrows() throws Exception {
        write("in/a.scss", ".a { color: red; }");
        // The "missing" output directory is never created, so build is expected to throw.
        ScssBuilder.build(new File(tmp.getRoot(), "in"), new File(tmp.getRoot(), "missing"));
    }
}
