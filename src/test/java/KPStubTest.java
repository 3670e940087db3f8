/*
 * Tests KPStub with JUnit by compiling a class a.b.C, packing it into jars in temporary folders
 * and checking which jar each loaded class comes from. The tests cover caching per folder and
 * class name, the search order set by kpstub.conf, preference for the thread's context class
 * loader, ISO-8859-1 encoding, exception text, and root logger handlers. The TemporaryFolder rule
 * gives each test fresh folders.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.jar.*;
import java.util.logging.Logger;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KPStubTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Makes dir/name, a jar holding the class a.b.C.
	private URL jar(File dir, String name) throws Exception {
		File src = tmp.newFolder(), jar = new File(dir, name);
		File java = new File(src, "C.java");
		Files.write(java.toPath(), "package a.b; public class C {}".getBytes());
		// The system Java compiler is used, so these tests need a JDK rather than a bare runtime.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), java.getPath());
		dir.mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The entry path must match the package path so that a class loader finds a.b.C by name.
		out.putNextEntry(new JarEntry("a/b/C.class"));
		out.write(Files.readAllBytes(new File(src, "a/b/C.class").toPath()));
		out.close();
		return jar.toURI().toURL();
	}

	private static URL from(Class clazz) {
		return clazz.getProtectionDomain().getCodeSource().getLocation();
	}

	@Test
	public void loadsClassFromJarsInFolder() throws Exception {
		File app = tmp.newFolder(), other = tmp.newFolder(), sub = tmp.newFolder();
		URL x = jar(app, "x.jar");
		jar(other, "x.jar");
		jar(new File(sub, "lib"), "x.jar");
		Class clazz = KPStub.load(app.getPath(), "a/b/C");
		assertEquals("a.b.C", clazz.getName());
		assertEquals(x, from(clazz));
		// The same folder and name give back the identical Class, while another folder yields a
		// distinct Class from another loader.
		assertSame(clazz, KPStub.load(app.getPath(), "a/b/C"));
		assertNotSame(clazz, KPStub.load(other.getPath(), "a/b/C"));
		// No kpstub.conf: a jar in a subfolder is not searched, and the failure reaches the caller.
		assertThrows(ClassNotFoundException.class, () -> KPStub.load(sub.getPath(), "a.b.C"));
	}

	@Test
	public void searchesConfPathsInOrder() throws Exception {
		File app = tmp.newFolder();
		URL x = jar(app, "x.jar"), y = jar(new File(app, "lib"), "y.jar");
		File conf = new File(app, "kpstub.conf");
		Files.write(conf.toPath(), "\nlib/y.jar\n*\n".getBytes());
		// With lib/y.jar listed before *, the subfolder jar wins, and the leading blank line does
		// not stop the search.
		assertEquals(y, from(KPStub.load(app.getPath(), "a.b.C")));
		// With * listed first, the folder's own x.jar is found before lib/y.jar.
		Files.write(conf.toPath(), "*\nlib/y.jar\n".getBytes());
		// "a/b/C" is another cache key than "a.b.C", so the changed kpstub.conf is read anew.
		assertEquals(x, from(KPStub.load(app.getPath(), "a/b/C")));
	}

	@Test
	public void prefersContextClassLoader() throws Exception {
		File app = tmp.newFolder();
		jar(app, "x.jar");
		URL ctx = jar(tmp.newFolder(), "x.jar");
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// The context loader delegates to the old loader and finds a.b.C in its own jar before
		// app's x.jar.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { ctx }, old));
		try {
			assertEquals(ctx, from(KPStub.load(app.getPath(), "a.b.C")));
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	@Test
	public void encodesIsoBytes() throws Exception {
		// U+0100 lies outside ISO-8859-1 and becomes '?', while é and ÿ map to 0xE9 and 0xFF.
		assertArrayEquals(new byte[] { 'A', (byte) 0xE9, (byte) 0xFF, '?' }, KPStub.toIsoBytes("A\u00e9\u00ff\u0100"));
	}

	@Test
	public void formatsExceptionDetails() {
		Exception ex = new Exception("boom");
		ex.setStackTrace(new StackTraceElement[] { new StackTraceElement("A", "m", "A.java", 1), new StackTraceElement("B", "n", "B.java", 2) });
		String nl = System.getProperty("line.separator");
		assertEquals("java.lang.Exception: boom" + nl + "Stack Trace:" + nl + "\tA.m(A.java:1)" + nl + "\tB.n(B.java:2)" + nl, KPStub.getExceptionDetails(ex));
	}

	@Test
	public void loadingSilencesLogging() throws Exception {
		KPStub.toIsoBytes("");
		assertEquals(0, Logger.getLogger("").getHandlers().length);
	}
}
