/*
 * Tests the tool end to end by starting it as a separate Java process, then reading what it wrote
 * to a local PostgreSQL database. A class-level setup resets that database to two archived items
 * in two collections, each with handles and dc identifier values. Each test calls run or runWith
 * to launch the tool; run stores the exit code in the shared static status and returns the tool's
 * combined output. The rows and europeana helpers then query the schema, field and value tables.
 * The database is reset only once, so every test sees what earlier tool runs left behind.
 */
package gr.sollevio.repositories.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 
 * Runs SetEuropeanaMetadata in its own JVM, as DSpace's launcher does, against
 * the database that stubs/dspace/setup.sh makes and two collections with an item each
 */
public class SetEuropeanaMetadataTest {

	/**
	 * Path relative to the working directory; runWith reads it as the base for its edited copies.
	 */
	static final String CONFIG = "stubs/dspace/config/dspace.cfg";
	
	static final String URL = "http://localhost:8080/xmlui/";
	
	static Connection db = null;
	
	/**
	 * Exit code of the most recent process started by run; each call overwrites it, so it is only
	 * meaningful straight after that call.
	 */
	static int status = 0;
	
	@BeforeClass
	public static void insertItems() throws Exception {
		db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dspace", "dspace", "dspace");
		// Runs as one batch: CASCADE also clears dependent rows and only the dc schema survives.
		// The sequences are set to the highest ids inserted here, so rows the tool adds start
		// after them; for example, the next field id becomes 3. Item 1 has both an unqualified
		// dc.identifier and an identifier.uri, while item 2 has only identifier.uri.
		db.createStatement().execute(
			"TRUNCATE metadatavalue, metadatafieldregistry, collection2item, handle, item, collection CASCADE;"
			+ "DELETE FROM metadataschemaregistry WHERE short_id <> 'dc';"
			+ "SELECT setval('metadatafieldregistry_seq', 2), setval('metadatavalue_seq', 3);"
			+ "INSERT INTO metadatafieldregistry VALUES (1, 1, 'identifier', NULL, NULL), (2, 1, 'identifier', 'uri', NULL);"
			+ "INSERT INTO collection (collection_id, name) VALUES (1, 'Images'), (2, 'Texts');"
			+ "INSERT INTO item (item_id, in_archive, withdrawn, owning_collection) VALUES (1, true, false, 1), (2, true, false, 2);"
			+ "INSERT INTO collection2item VALUES (1, 1, 1), (2, 2, 2);"
			+ "INSERT INTO handle VALUES (1, '123456789/1', 3, 1), (2, '123456789/2', 3, 2), (3, '123456789/11', 2, 1), (4, '123456789/12', 2, 2);"
			+ "INSERT INTO metadatavalue (metadata_value_id, item_id, metadata_field_id, text_value, place)"
			+ " VALUES (1, 1, 1, 'plain.pdf', 1), (2, 1, 2, 'one.pdf', 1), (3, 2, 2, 'two.pdf', 1)");
	}
	
	/**
	 * Runs the tool with a configuration file and arguments; returns its output
	 */
	static String run(String config, String... argv) throws Exception {
		// Launches the current JVM with its classpath and passes the config path as the
		// dspace.configuration property; argv follows the class name.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-Ddspace.configuration=" + config, "-cp", System.getProperty("java.class.path"), SetEuropeanaMetadata.class.getName()));
		command.addAll(Arrays.asList(argv));
		File output = File.createTempFile("europeana", ".log");
		output.deleteOnExit();
		// Sends stderr to the same file as stdout and blocks until the process exits, so the file
		// is complete before it is read.
		status = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start().waitFor();
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}
	
	/**
	 * Runs the tool as admin@example.org with the stand-in configuration, another
	 * europeana.isshownby and no europeana.type.default
	 */
	static String runWith(String isShownBy) throws Exception {
		// The (?m) flag makes ^ and $ match each line, so only a line starting with the key is
		// replaced; if the key is absent, the text is unchanged. Blanking the default-type line is
		// what makes the IMAGE assertion below apply.
		String config = new String(Files.readAllBytes(new File(CONFIG).toPath()), StandardCharsets.UTF_8)
			.replaceAll("(?m)^europeana.isshownby = .*$", "europeana.isshownby = " + isShownBy)
			.replaceAll("(?m)^europeana.type.default = .*$", "");
		File file = File.createTempFile("dspace", ".cfg");
		file.deleteOnExit();
		Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
		return run(file.getPath(), "admin@example.org");
	}
	
	/**
	 * The rows of a query's first column, sorted
	 */
	static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		ResultSet result = db.createStatement().executeQuery(query);
		while (result.next()) {
			rows.add(result.getString(1));
		}
		// Sorting makes results independent of query order; the expected lists are written already
		// sorted.
		Collections.sort(rows);
		return rows;
	}
	
	/**
	 * The europeana values of an item, as element=value
	 */
	static List<String> europeana(int item) throws Exception {
		// Each row reads like "type=TEXT"; item is an int, so only digits enter the SQL.
		return rows("SELECT f.element || '=' || v.text_value FROM metadatavalue v"
			+ " JOIN metadatafieldregistry f USING (metadata_field_id) JOIN metadataschemaregistry s USING (metadata_schema_id)"
			+ " WHERE s.short_id = 'europeana' AND v.item_id = " + item);
	}
	
	@Test
	public void wrongNumberOfArgumentsDoesNothing() throws Exception {
		// After trim, the output must equal this message exactly, so the tool printed nothing
		// else.
		assertEquals("Error... invalid number of arguments... Give the user email!",
			run(CONFIG, "admin@example.org", "extra").trim());
	}
	
	@Test
	public void unknownUserExits() throws Exception {
		String output = run(CONFIG, "nobody@example.org");
		assertEquals(255, status);
		assertTrue(output.contains("User cannot be found.... Exiting"));
		// Shows the tool stops before touching the schema.
		assertFalse(output.contains("Creating metadata schema"));
	}
	
	@Test
	public void createsSchemaOnce() throws Exception {
		// Drops every schema but schema 1, along with its fields and values; the two dc fields
		// (ids 1 and 2) stay, so the first run has to create the schema.
		db.createStatement().execute("DELETE FROM metadatavalue WHERE metadata_field_id > 2;"
			+ "DELETE FROM metadatafieldregistry WHERE metadata_schema_id > 1; DELETE FROM metadataschemaregistry WHERE metadata_schema_id > 1");
		String fields = "SELECT f.element FROM metadatafieldregistry f JOIN metadataschemaregistry s USING (metadata_schema_id)"
			+ " WHERE s.short_id = 'europeana' AND s.namespace = 'http://www.europeana.eu/schemas/ese/'";
		List<String> europeanaFields = Arrays.asList("country", "hasObject", "isShownAt", "isShownBy", "language",
			"object", "provider", "type", "unstored", "year");
		
		assertTrue(run(CONFIG, "admin@example.org").contains("Schema does not exist... Creating a new one... OK!"));
		assertEquals(europeanaFields, rows(fields));
		// The second run finds the schema, and the unchanged field list shows no field was added
		// twice.
		assertTrue(run(CONFIG, "admin@example.org").contains("Schema seems to exist... returning!!"));
		assertEquals(europeanaFields, rows(fields));
	}
	
	@Test
	public void fillsEveryItemOnce() throws Exception {
		// Because europeana returns every row, a value duplicated by the second pass would show up
		// as an extra list entry.
		for (int run = 0; run < 2; run++) {
			assertTrue(run(CONFIG, "admin@example.org").contains("Finalizing context..."));
			// Item 1 takes its identifier.uri value, one.pdf, rather than plain.pdf, prefixed with
			// the base url and bitstream/.
			assertEquals(Arrays.asList("isShownAt=" + URL + "handle/123456789/11", "isShownBy=" + URL + "bitstream/one.pdf",
				"provider=Sollevio Repository", "type=SOUND"), europeana(1));
			assertEquals(Arrays.asList("isShownAt=" + URL + "handle/123456789/12", "isShownBy=" + URL + "bitstream/two.pdf",
				"provider=Sollevio Repository", "type=TEXT"), europeana(2));
		}
	}
	
	@Test
	public void isShownByFollowsItsConfiguration() throws Exception {
		// element only: the unqualified value, with no base url or prefix; no default type gives IMAGE
		runWith("false:false:dc:identifier");
		assertEquals(Arrays.asList("isShownAt=" + URL + "handle/123456789/11", "isShownBy=plain.pdf",
			"provider=Sollevio Repository", "type=IMAGE"), europeana(1));
		// Item 2 has no unqualified dc.identifier to use.
		assertFalse(europeana(2).toString().contains("isShownBy"));
		
		// neither true nor false: no isShownBy
		runWith("yes:false:dc:identifier.uri");
		assertFalse(europeana(2).toString().contains("isShownBy"));
	}
}
