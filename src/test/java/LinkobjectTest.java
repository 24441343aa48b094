import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.bonita.definition.activity.ConnectorExecutor;

import com.sun.net.httpserver.HttpServer;

public class LinkobjectTest {

	private static final String LIBRARY = "Sites/ou/documentLibrary/";
	private static final String PROTOCOL = LIBRARY + "protocols/2026/12/12/123 - 2026/";

	@Rule
	public TemporaryFolder repository = new TemporaryFolder();

	private HttpServer alfresco;

	@ClassRule
	public static TemporaryFolder keys = new TemporaryFolder();

	// the stand-in and the connector share one self-signed key, as server key and as trusted certificate
	@BeforeClass
	public static void makeKeyStore() throws Exception {
		String store = new File(keys.getRoot(), "alfresco.p12").getPath();
		// keytool must exit with 0; with only -storepass given it writes one RSA key pair whose
		// certificate names localhost, the host the connector is given.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-keystore", store, "-storepass", "changeit").inheritIO().start().waitFor());
		for (String kind : new String[] { "keyStore", "trustStore" }) {
			System.setProperty("javax.net.ssl." + kind, store);
			System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
		}
	}

	@Before
	public void startAlfresco() throws Exception {
		// Port 0 lets the system pick a free port, which link() reads back from the server
		// address.
		alfresco = AlfrescoStub.start(0, "admin", "secret", repository.getRoot().toPath());
		for (String folder : new String[] { PROTOCOL + "Συνημμένα", PROTOCOL + "Ακριβές Αντίγραφο" }) {
			Files.createDirectories(repository.getRoot().toPath().resolve(folder));
		}
	}

	@After
	public void stopAlfresco() {
		alfresco.stop(0);
	}

	private Map<String, Object> link(String sourceFolder, String protocolNumber) throws Exception {
		Path source = Files.createDirectories(repository.getRoot().toPath().resolve(LIBRARY + sourceFolder));
		// A sub-folder sits beside the two documents, and the tests expect exactly two links, so
		// folders in the source must not be linked.
		Files.createDirectory(source.resolve("sub-folder"));
		Files.write(source.resolve("a.pdf"), "a".getBytes(StandardCharsets.UTF_8));
		Files.write(source.resolve("b.pdf"), "b".getBytes(StandardCharsets.UTF_8));
		// Each input is keyed by its setter name and wrapped in a one-element array below; the
		// protocol number 123_2026 is expected to land in the folder 123 - 2026.
		String[][] inputs = { { "setAlfresco_host", "localhost" }, { "setAlfresco_port", "" + alfresco.getAddress().getPort() },
				{ "setAlfresco_username", "admin" }, { "setAlfresco_password", "secret" },
				{ "setSource_object", URLEncoder.encode("/" + LIBRARY + sourceFolder, "UTF-8") }, { "setOu_site", "ou" },
				{ "setFolder_name", "protocols" }, { "setYear", "2026" }, { "setMonth", "12" }, { "setDay", "12" },
				{ "setProtocol_number", protocolNumber } };
		Map<String, Object[]> params = new HashMap<String, Object[]>();
		for (String[] input : inputs) {
			params.put(input[0], new Object[] { input[1] });
		}
		return ConnectorExecutor.executeConnector(new Linkobject(), params);
	}

	private String[] links(String folder) throws Exception {
		// Both link folders exist from startAlfresco, so list() has a folder to read; sorting
		// makes the order independent of the file system.
		String[] names = new File(repository.getRoot(), PROTOCOL + folder).list();
		Arrays.sort(names);
		return names;
	}

	private String content(String link) throws Exception {
		return new String(Files.readAllBytes(repository.getRoot().toPath().resolve(PROTOCOL + link)), StandardCharsets.UTF_8);
	}

	@Test
	public void linksEachDocumentOfTheFolderAsAttachment() throws Exception {
		Map<String, Object> outputs = link("incoming", "123_2026");

		assertEquals("Link Created!!!!", outputs.get("status"));
		assertEquals(Arrays.asList("Σύνδεσμος στο σχετικό1 του 123 - 2026", "Σύνδεσμος στο σχετικό2 του 123 - 2026"),
				Arrays.asList(links("Συνημμένα")));
		assertEquals("Σύνδεσμος στο σχετικό1 του 123 - 2026\n/" + LIBRARY + "incoming/a.pdf\n",
				content("Συνημμένα/Σύνδεσμος στο σχετικό1 του 123 - 2026"));
		assertEquals(0, links("Ακριβές Αντίγραφο").length);
	}

	@Test
	public void linksAnExactCopyIntoItsOwnFolder() throws Exception {
		// A source folder named Ακριβές sends the links to Ακριβές Αντίγραφο with numbered titles
		// instead of to Συνημμένα.
		Map<String, Object> outputs = link("Ακριβές", "123_2026");

		assertEquals("Link Created!!!!", outputs.get("status"));
		assertEquals(Arrays.asList("1.Σύνδεσμος προς το 123 - 2026", "2.Σύνδεσμος προς το 123 - 2026"),
				Arrays.asList(links("Ακριβές Αντίγραφο")));
		assertTrue(content("Ακριβές Αντίγραφο/2.Σύνδεσμος προς το 123 - 2026").endsWith("/Ακριβές/b.pdf\n"));
		assertEquals(0, links("Συνημμένα").length);
	}

	@Test
	public void failsWhenTheProtocolFolderRefusesTheLink() throws Exception {
		try {
			link("incoming", "124_2026");
			fail("the link into a missing protocol folder was accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot create link"));
		}
	}
}
