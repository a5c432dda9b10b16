/*
 * Runs PrintSockopts in a separate JVM, using a temporary project as its working directory and a
 * private temp directory. It then checks that the generated SocketOptValues.java holds the
 * expected constants, compiles, and that the temp directory is left empty.
 */
package ikr.protocolsupport.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintSockoptsTest {

	@TempDir
	Path project;

	@Test
	void generatesACompilingSocketOptValuesWithThisMachinesConstants() throws Exception {
		// The package directory is created before the run so the generator can write into it
		// relative to the working directory.
		Path target = project.resolve("src/main/java/ikr/protocolsupport/tcpinterface");
		Files.createDirectories(target);
		Path temporary = Files.createDirectories(project.resolve("tmp"));
		// Pointing java.io.tmpdir at a private directory lets the final assertion prove that the
		// temporary C file and binary were removed.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + temporary,
				"-cp", System.getProperty("java.class.path"), "ikr.protocolsupport.net.PrintSockopts")
				.directory(project.toFile()).inheritIO().start();
		assertEquals(0, run.waitFor());

		Path generated = target.resolve("SocketOptValues.java");
		List<String> lines = Files.readAllLines(generated);
		// These are exact lines, padding included. The values 6, 11 and 13 are the Linux values,
		// so the test expects a Linux host.
		assertTrue(lines.contains("\tpublic static final int SOL_TCP              =   6;"));
		assertTrue(lines.contains("\tpublic static final int TCP_INFO             =   11;"));
		assertTrue(lines.contains("\tpublic static final int TCP_CONGESTION       =   13;"));
		// Compiling with -d project places the class file under its package path, which the next
		// line checks.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", project.toString(), generated.toString()));
		assertTrue(new File(project.toFile(), "ikr/protocolsupport/tcpinterface/SocketOptValues.class").exists());
		assertEquals(0, Files.list(temporary).count(), "C file and binary removed");
	}
}
