package co.melnoria.components.e57pvz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.melnoria.components.e57pvz.analyzer.AnalyzerResponse;
import co.melnoria.components.license.LicenceStandIn;
import co.melnoria.e57.testing.E57TestFile;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Jobs 5, 6 and 7: JSON requests behind the licence check, and the program as users run it, with
 * the licence service stand-in of stubs/license.
 */
class JsonJobTest {

	@TempDir
	static Path dir;

	private static LicenceStandIn licence;

	@BeforeAll
	static void setUp() throws IOException {
		E57TestFile one = new E57TestFile();
		one.scan("A1", 10, 12).color(0, 255);
		one.scan("A2", 4, 4).noIndexes().color(0, 255);
		one.write(Files.createDirectories(dir.resolve("site/a")).resolve("one.e57"));
		E57TestFile two = new E57TestFile();
		two.scan("A3", 8, 10).intensity(0, 2047);
		two.write(dir.resolve("site/a/two.e57"));
		E57TestFile three = new E57TestFile();
		three.scan("B1", 6, 6).color(0, 255);
		three.write(Files.createDirectories(dir.resolve("site/b")).resolve("three.e57"));
		three.write(Files.createDirectories(dir.resolve("site/.hidden")).resolve("three.e57"));

		licence = new LicenceStandIn();
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		licence.close();
	}

	@Test
	void analyzeListsTheValidScansOfAFolderOrOfEachVisibleSubFolder() throws Exception {
		assertEquals(List.of("a/one.e57 0 A1 120", "a/two.e57 0 A3 80"), analyze("site/a", false));
		assertEquals(List.of("a/one.e57 0 A1 120", "a/two.e57 0 A3 80", "b/three.e57 0 B1 36"), analyze("site", true));
	}

	private static List<String> analyze(String folder, boolean parent) throws Exception {
		AnalyzerResponse response = BehindLicence.analyzeJson("{\"action\":\"ANALYZE\",\"request\":{\"path\":\""
				+ dir.resolve(folder) + "\",\"parent\":" + parent + "}}");
		assertEquals(0, response.getCode(), response.getError());
		return response.getScans().stream()
				.map(s -> dir.resolve("site").relativize(s.getPath()) + " " + s.getIndex() + " " + s.getName() + " " + s.getPointCount())
				.sorted().collect(Collectors.toList());
	}

	@Test
	void compressOfOneScanTakesScaleAndQualityFromTheRequest() throws Exception {
		E57TestFile file = new E57TestFile();
		file.scan("C1", 6, 8).color(0, 255);
		file.scan("C2", 6, 8).color(0, 255);
		Path e57 = file.write(Files.createDirectories(dir.resolve("c")).resolve("c.e57"));

		assertEquals(0, BehindLicence.compressJson("{\"action\":\"COMPRESS\",\"request\":{\"input\":\"" + e57
				+ "\",\"index\":1,\"scale\":\"MILLIMETER\",\"imageCompressionQuality\":100}}").getCode());

		assertFalse(Files.exists(dir.resolve("c/C1.pvz")));
		// Header: type, width, height, translation, rotation, elevations, time, then the scale.
		assertEquals(1000, ByteBuffer.wrap(Files.readAllBytes(dir.resolve("c/C2.pvz"))).getShort(54));
		// Quality 100 quantizes every coefficient by 1: the first table after the DQT marker.
		byte[] jpg = Files.readAllBytes(dir.resolve("c/C2.jpg"));
		int dqt = 2;
		while (!(jpg[dqt] == (byte) 0xFF && jpg[dqt + 1] == (byte) 0xDB)) {
			dqt++;
		}
		for (int i = 0; i < 64; i++) {
			assertEquals(1, jpg[dqt + 5 + i]);
		}
	}

	/** The program in its own process; the response file, or what it printed when there is none. */
	private static JsonNode run(String request, String responseFile, int exitCode) throws Exception {
		Path requestFile = Files.writeString(dir.resolve("req.json"), request);
		Path response = dir.resolve(responseFile);
		Files.deleteIfExists(response);
		Process process = licence.program(dir, "--stdin=" + requestFile, "--stdout=" + response).start();
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(exitCode, process.waitFor(), printed);
		String json = Files.exists(response) ? Files.readString(response)
				: printed.lines().filter(l -> l.startsWith("{")).findFirst().orElse(printed);
		return BehindLicence.MAPPER.readTree(json);
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"{\"action\":\"COMPRESS\",\"request\":{\"input\":\"site/a\",\"scale\":\"MILLIMETER\"}} | error   | Licence refused: no licence is granted for this module.",
		"{\"action\":\"ANALYZE\",\"request\":{\"path\":\"site\",\"parent\":true}}             | error   | Licence refused: no licence is granted for this module.",
		"{\"action\":\"ANALYZE\",\"request\":                                                 | message | JsonEOFException: Unexpected end-of-input",
		"{\"action\":\"COMPRESS\",\"request\":{\"input\":\"site/a\",\"scale\":\"INCH\"}}      | message | IllegalArgumentException: No enum constant co.melnoria.e57.Scale.INCH",
	})
	void theProgramEndsRefusedOrUnreadableRequestsWithCode12(String request, String field, String text) throws Exception {
		JsonNode response = run(request.replace("site", dir.resolve("site").toString()), "resp.json", 12);
		assertEquals(12, response.get("code").asInt());
		assertTrue(response.get(field).asText().startsWith(text), response.toString());
	}

	@Test
	void anUnwritableResponseGivesTheFallbackLineWithCode16() throws Exception {
		JsonNode response = run("{\"action\":\"ANALYZE\",\"request\":{\"path\":\"" + dir + "\"}}", "missing \"folder\"/resp.json", 16);
		assertEquals(16, response.get("code").asInt());
		assertTrue(response.get("message").asText().contains("missing \"folder\""), response.toString());
	}
}
