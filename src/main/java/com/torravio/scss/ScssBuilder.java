/*
 * Compiles SCSS files under an input tree into CSS files in a single output directory, then
 * minifies each result in place with the YUI compressor. build walks directories recursively, and
 * each source file yields a desktop and/or mobile stylesheet via get, which parses it with a
 * resolver that prefers "-mobile" variants of imported files when building for mobile. The static
 * log must be assigned before build is called, since every step logs through it.
 */
package com.torravio.scss;

import com.vaadin.sass.internal.ScssStylesheet;
import com.vaadin.sass.internal.handler.SCSSDocumentHandler;
import com.vaadin.sass.internal.handler.SCSSDocumentHandlerImpl;
import com.vaadin.sass.internal.handler.SCSSErrorHandler;
import com.vaadin.sass.internal.parser.ParseException;
import com.vaadin.sass.internal.parser.Parser;
import com.vaadin.sass.internal.parser.SCSSParseException;
import com.vaadin.sass.internal.resolver.AbstractResolver;
import com.vaadin.sass.internal.resolver.ClassloaderResolver;
import com.vaadin.sass.internal.resolver.FilesystemResolver;
import com.yahoo.platform.yui.compressor.YUICompressor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.util.FileUtils;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;

/**
 * A SCSS builder
 */
public class ScssBuilder {
    /**
     * Maven logger
     */
    public static Log log;

    private ScssBuilder() {
    }

    /**
     * Process all the scss files in the given inputDir and copy the results in outputDir
     */
    public static void build(File inputDir, File outputDir) throws IOException {
        buildDir(inputDir, outputDir);
    }

    /**
     * Output files from every subdirectory land flat in the same outputDir, so equal file names in
     * different folders write to the same output file.
     */
    private static void buildDir(File currentDir, File outputDir) throws IOException {
        File[] children = currentDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // Keeps subdirectories for recursion and only .scss files whose name does not
                // start with an underscore, so partials such as "_vars.scss" are only pulled in
                // through imports.
                return pathname.isDirectory() || pathname.getName().matches("[^_].*\\.scss");
            }
        });
        for (File file : children) {
            if (file.isDirectory()) {
                buildDir(file, outputDir);
            } else {
                new ScssBuilder().buildFile(file, outputDir);
            }
        }
    }

    private void buildFile(File inputFile, File outputDir) throws IOException {
        // A source already named "-mobile." gets only the mobile build; for example "main.scss"
        // yields main.css and main-mobile.css, while "main-mobile.scss" yields only
        // main-mobile.css.
        if (!inputFile.getName().contains("-mobile.")) {
            buildFile(inputFile, outputDir, false);
        }
        buildFile(inputFile, outputDir, true);
    }

    private void buildFile(File inputFile, File outputDir, boolean mobile) throws IOException {
        ScssStylesheet scss = get(inputFile.getCanonicalPath(), mobile);
        String outputName = inputFile.getName().replace(".scss", ".css");
        // Appends the mobile suffix unless the name already has it, e.g. "site.css" becomes
        // "site-mobile.css".
        if (mobile && !outputName.contains("-mobile.")) {
            outputName = outputName.replace(".css", "-mobile.css");
        }
        log.info("Building " + outputName);
        File build = new File(outputDir, outputName);
        try {
            scss.compile();
            try (FileWriter writer = new FileWriter(build)) {
                writer.write(scss.printState());
            }
        } catch (Exception e) {
            log.error("Compilation failed", e);
            // Any compile or write failure is rethrown, which aborts the remaining walk because
            // buildDir propagates it.
            throw new IOException(e);
        }
        try {
            // Input and output are the same path, so the compressor overwrites the freshly written
            // CSS with its minified form.
            YUICompressor.main(new String[]{build.getAbsolutePath(), "-o", build.getAbsolutePath()});
        } catch (Exception e) {
            log.error("    [E] Cannot compress " + build.getAbsolutePath() + ": " + e.getLocalizedMessage());
            FileUtils.copyFile(build, build);
        }
    }

    /**
     * Create a SCSS style sheet
     * 
     * @param identifier url to import (absolute file path or a class loader reference)
     * @param mobile if it is for mobile
     * @return the resulting style sheet
     */
    public static ScssStylesheet get(String identifier, boolean mobile) throws CSSException, IOException {
        SCSSDocumentHandler documentHandler = new SCSSDocumentHandlerImpl();
        ScssStylesheet stylesheet = documentHandler.getStyleSheet();
        stylesheet.addResolver(new CustomResolver(mobile));
        // Resolution goes through CustomResolver, so for mobile builds the top-level file itself
        // may be replaced by its "-mobile" variant.
        InputSource source = stylesheet.resolveStylesheet(identifier, null);
        if (source == null) {
            log.error("Not found " + identifier + ", mobile=" + mobile);
            // Callers get null rather than an exception when neither the filesystem nor the
            // classpath has the identifier.
            return null;
        }

        Parser parser = new Parser();
        parser.setErrorHandler(new SCSSErrorHandler());
        parser.setDocumentHandler(documentHandler);
        try {
            parser.parseStyleSheet(source);
        } catch (ParseException ex) {
            throw new SCSSParseException(ex, identifier);
        }
        // The charset comes from the encoding the parser detected on its input.
        stylesheet.setCharset(parser.getInputSource().getEncoding());
        stylesheet.addSourceUris(Arrays.asList(source.getURI()));
        return stylesheet;
    }

    private static class CustomResolver extends AbstractResolver {
        // Filesystem resolver
        private final FilesystemResolver fsResolver = new FilesystemResolver(new String[0]);
        // Classpath resolver
        private final ClassloaderResolver clResolver = new ClassloaderResolver();
        // Mobile version?
        private final boolean mobile;

        public CustomResolver(boolean mobile) {
            this.mobile = mobile;
        }

        /**
         * Tries, in order, the mobile variant on the filesystem then the classpath, and then the
         * plain identifier on the filesystem then the classpath, returning the first hit or null.
         */
        protected InputSource resolveNormalized(String identifier) {
            InputSource res = null;
            log.debug("   Searching " + identifier + ", mobile=" + mobile);
            // The mobile variant is skipped for desktop builds and for identifiers that already
            // contain "-mobile", so the suffix is never doubled.
            if (!identifier.contains("-mobile") && mobile) {
                // Inserts "-mobile" before a trailing ".css", or at the end otherwise: "base.css"
                // becomes "base-mobile.css" and "base" becomes "base-mobile".
                String mobileIdentifier = identifier.replaceFirst("\\.css$|$", "-mobile$0");
                log.debug("       Trying file " + mobileIdentifier);
                res = fsResolver.resolveNormalized(mobileIdentifier);
                if (res == null) {
                    log.debug("       Trying classloader " + mobileIdentifier);
                    res = clResolver.resolveNormalized(mobileIdentifier);
                }
            }
            if (res == null) {
                log.debug("       Trying file " + identifier);
                res = fsResolver.resolveNormalized(identifier);
            }
            if (res == null) {
                log.debug("       Trying classloader " + identifier);
                res = clResolver.resolveNormalized(identifier);
            }
            if (res != null) {
                log.debug("   ====> Including " + res.getURI());
            } else {
                log.debug("   ====> Not found");
            }
            return res;
        }
    }
}
