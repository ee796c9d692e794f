/*
 * Tests WeavingHelper by building plugin jars in a temporary collection-plugins folder, found
 * through the insight.base system property, from Java sources compiled at run time. The tests
 * check which jars count as aspect jars by their manifest weave-phase value and how the class path
 * is put together. They also check that classes loaded through a StandardClassLoader registered as
 * an MBean come back with the aspect applied. Tests change system properties, so they are restored
 * after each test.
 */
package com.velrerix.insight.tcserver;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.management.ObjectName;
import javax.tools.ToolProvider;

import org.apache.catalina.loader.StandardClassLoader;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeavingHelperTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new instance for each test, so this snapshot holds the properties as they
	 * were before that test.
	 */
	private final Properties saved = (Properties) System.getProperties().clone();
	private final WeavingHelper helper = new WeavingHelper();

	@After
	public void restoreProperties() {
		System.setProperties(saved);
	}

	private File plugins() {
		File dir = new File(tmp.getRoot(), "collection-plugins");
		dir.mkdirs();
		// Each call points insight.base at the temporary root, so any jar built here can be found.
		System.setProperty("insight.base", tmp.getRoot().getPath());
		return dir;
	}

	private URL jar(String name, String phase, File... classes) throws Exception {
		Manifest man = new Manifest();
		man.getMainAttributes().putValue("Manifest-Version", "1.0");
		// A null phase leaves the attribute out, which is what none.jar tests.
		if (phase != null) man.getMainAttributes().putValue(WeavingHelper.MANIFEST_PROPERTY, phase);
		File file = new File(plugins(), name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), man)) {
			for (File f : classes) {
				// Entries are named by bare file name, so only default-package classes land at the
				// right path.
				out.putNextEntry(new JarEntry(f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		return file.toURI().toURL();
	}

	private File compile(String name, String source) throws Exception {
		File dir = tmp.newFolder();
		File src = new File(dir, name + ".java");
		Files.write(src.toPath(), source.getBytes());
		// A zero result means the compile succeeded, and the class file is written beside the
		// source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", src.getPath()));
		// Deleting the source leaves only class files for listFiles to pack into the jar.
		src.delete();
		return dir;
	}

	@Test
	public void weavesPluginAspectsIntoLoadedClasses() throws Exception {
		URL repository = compile("Target", "public class Target { public String toString() { return \"plain\"; } }").toURI().toURL();
		jar("aspects.jar", "all", compile("Advice", "import org.aspectj.lang.annotation.*; @Aspect public class Advice {"
			+ " @Around(\"execution(String Target.toString())\") public Object around(org.aspectj.lang.ProceedingJoinPoint jp)"
			+ " throws Throwable { return \"woven \" + jp.proceed(); } }").listFiles());
		StandardClassLoader loader = new StandardClassLoader(new URL[] { repository });
		// The first assertion expects weaving once the loader is registered under this Catalina
		// name.
		ManagementFactory.getPlatformMBeanServer().registerMBean(loader, new ObjectName("Catalina:type=ServerClassLoader,name=test"));
		assertEquals("woven plain", loader.loadClass("Target").newInstance().toString());
		loader = new StandardClassLoader(new URL[] { repository }, getClass().getClassLoader());
		assertEquals("woven plain", loader.loadClass("Target").newInstance().toString());
	}

	@Test
	public void onlyJarsWithWeavePhaseAllAreAspectJars() throws Exception {
		URL all = jar("all.jar", "all");
		// "All" is rejected, so the phase must match "all" exactly, case included.
		jar("other.jar", "All");
		jar("none.jar", null);
		Files.write(new File(plugins(), "notes.txt").toPath(), "all".getBytes());
		// Text files and unreadable jars must be skipped without failing the search.
		Files.write(new File(plugins(), "corrupt.jar").toPath(), "not a jar".getBytes());
		assertArrayEquals(new URL[] { all }, helper.findRepositoriesWithAspects(new URL[0]));
	}

	@Test
	public void classPathIsRepositoriesInOrderThenAspectJars() throws Exception {
		URL[] repos = { new URL("file:/b/"), new URL("file:/a.jar") };
		URL all = jar("all.jar", "all");
		assertArrayEquals(new URL[] { repos[0], repos[1], all }, helper.findRepositoriesForClassPath(repos));
		// This mixed-case value still stops the aspect jar from being appended.
		System.setProperty("insight.enabled", "False");
		assertArrayEquals(repos, helper.findRepositoriesForClassPath(repos));
	}

	@Test
	public void noBaseOrNoPluginsFolderMeansNoAspectJars() throws Exception {
		// Without insight.base there is nothing to search, and setting it without creating the
		// folder also gives no jars.
		assertEquals(0, helper.findRepositoriesWithAspects(new URL[0]).length);
		System.setProperty("insight.base", tmp.getRoot().getPath());
		assertEquals(0, helper.findRepositoriesWithAspects(new URL[0]).length);
	}
}
