package com.torravio.scss.maven;

import com.torravio.scss.ScssBuilder;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Maven plugin
 */
@Mojo(name = "process", defaultPhase = LifecyclePhase.PREPARE_PACKAGE, threadSafe = true)
public class ScssMojo extends AbstractMojo {
    // Web application source directory
    @Parameter(defaultValue = "${basedir}/src/main/webapp")
    private File input;

    // Application build directory
    @Parameter(defaultValue = "${project.build.directory}/${project.build.finalName}")
    private File output;

    // Relative location of the input SCSS files inside the input directory
    @Parameter(defaultValue = "scss")
    private String scssDirectory;

    // Relative location of the output CSS files inside the output directory
    @Parameter(defaultValue = "css")
    private String cssDirectory;

    // Whether the plugin is active
    @Parameter(defaultValue = "true")
    private Boolean active;

    public void execute() throws MojoExecutionException {
        // When disabled, nothing is read or written.
        if (!active) {
            getLog().info("Plugin is not active");
            return;
        }
        try {
            File inputDir = new File(input, scssDirectory);
            File outputDir = new File(output, cssDirectory);
            // A missing input directory only produces a warning, so projects without SCSS sources
            // still build.
            if (!inputDir.exists()) {
                getLog().warn("Input dir does not exist: " + inputDir.getPath());
                return;
            }
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            // Must be set before build, because every ScssBuilder method logs through this static
            // field.
            ScssBuilder.log = getLog();
            ScssBuilder.build(inputDir, outputDir);
        } catch (IOException e) {
            // The error is only logged and not rethrown, so a failed compilation does not fail the
            // Maven build.
            getLog().error(e);
        }
    }
}
