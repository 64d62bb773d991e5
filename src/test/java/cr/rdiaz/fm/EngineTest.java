/*
 * Tests Engine.main end to end: each test writes JSON model files and FreeMarker templates into a
 * fresh temporary folder, runs the engine on one template and page name, and compares what it
 * printed. The cases cover how model files layer, with later files overriding keys from earlier
 * ones, how the renderComponent directive finds and renders a component, and what is printed when
 * its parameters are missing or of the wrong type.
 */
package cr.rdiaz.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private void write(String path, String text) throws IOException {
		File file = new File(dir.getRoot(), path);
		// Creates folders such as components or pages so that nested paths can be written.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	// Runs Engine.main with the temporary folder as templatesDir and modelDir, and returns what it
	// printed.
	private String render(String template, String pageName) {
		String root = dir.getRoot().getPath();
		String config = "{\"encoding\":\"UTF-8\",\"templatesDir\":\"" + root + "\",\"modelDir\":\"" + root + "\"}";
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Redirects System.out so the engine's printed output lands in the buffer.
		System.setOut(new PrintStream(buffer));
		try {
			Engine.main(new String[] { config, template, pageName });
		} finally {
			// Restores the real stream in finally, so a failing run does not leave later tests
			// writing into a dead buffer.
			System.setOut(stdout);
		}
		return buffer.toString();
	}

	/**
	 * Sets up component box of type t, with each key defined in one more file than the key before
	 * it, so the output shows which layer wins: a from global, b from script, c from the type's
	 * script file, d from box.json itself, giving "[global script type own t]".
	 */
	private void writeComponent() throws IOException {
		write("global.json", "{\"a\": \"global\", \"b\": \"global\", \"c\": \"global\", \"d\": \"global\"}");
		write("script.json", "{\"b\": \"script\", \"c\": \"script\", \"d\": \"script\"}");
		write("components/t.script.json", "{\"c\": \"type\", \"d\": \"type\"}");
		write("components/box.json", "{\"type\": \"t\", \"template\": \"c/box.ftl\", \"d\": \"own\"}");
		write("c/box.ftl", "[${a} ${b} ${c} ${d} ${model.type}]");
	}

	@Test
	public void pageLayersModelFilesLaterWinning() throws IOException {
		// The global "model" key does not hide the page model, since model.d, model.e and model.f
		// still resolve from the descriptor files, with pages/p.json overriding f.
		write("global.json", "{\"a\": \"global\", \"b\": \"global\", \"model\": \"hidden\"}");
		write("script.json", "{\"b\": \"script\", \"c\": \"script\"}");
		write("pages/p.script.json", "{\"c\": \"page\"}");
		write("descriptor.json", "{\"d\": \"descriptor\", \"e\": \"descriptor\"}");
		write("pages/p.descriptor.json", "{\"e\": \"pageDescriptor\", \"f\": \"pageDescriptor\"}");
		write("pages/p.json", "{\"f\": \"page\"}");
		write("p.ftl", "${a} ${b} ${c} | ${model.d} ${model.e} ${model.f}");

		assertEquals("global script page | descriptor pageDescriptor page", render("p.ftl", "p"));
	}

	@Test
	public void pageWithoutModelFilesRenders() throws IOException {
		// With no model files at all, model still exists as an empty hash.
		write("p.ftl", "size ${model?size}");

		assertEquals("size 0", render("p.ftl", "p"));
	}

	@Test
	public void componentHashRendersItsTemplateInPlace() throws IOException {
		writeComponent();
		write("pages/p.json", "{\"header\": {\"key\": \"box\"}}");
		write("p.ftl", "<@renderComponent component=model.header/>!");

		assertEquals("[global script type own t]!", render("p.ftl", "p"));

		// "component" wins over "componentPath".
		write("both.ftl", "<@renderComponent component=model.header componentPath=\"none\"/>!");
		assertEquals("[global script type own t]!", render("both.ftl", "p"));
	}

	@Test
	public void componentPathRendersTheNamedComponent() throws IOException {
		writeComponent();
		write("p.ftl", "<@renderComponent componentPath=\"box\"/>!");

		assertEquals("[global script type own t]!", render("p.ftl", "p"));
	}

	@Test
	public void directiveErrorsStopTheTemplate() throws IOException {
		write("none.ftl", "<@renderComponent/>END");
		write("hash.ftl", "<@renderComponent component=\"box\"/>END");
		write("path.ftl", "<@renderComponent componentPath=1/>END");

		String none = render("none.ftl", "p");
		assertTrue(none, none.contains("No 'component' or 'componentPath' param specified"));
		// The directive error stops rendering, so nothing after it is printed.
		assertFalse(none.contains("END"));

		String hash = render("hash.ftl", "p");
		assertTrue(hash, hash.contains("Param 'component of unexpected type: expected: java.util.Map, actual: java.lang.String"));
		assertFalse(hash.contains("END"));

		String path = render("path.ftl", "p");
		assertTrue(path, path.contains("Param 'componentPath of unexpected type: expected: java.lang.String, actual: "));
		assertFalse(path.contains("END"));
	}
}
