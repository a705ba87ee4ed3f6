package com.ixtaro.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixtaro.StandInFixture;
import com.ixtaro.StandInFixture.Run;

/** The command line's jobs, each through ixtaro's own CLI against the stand-in backend. */
public class CLITest {

	static StandInFixture fixture;

	@BeforeAll
	static void start() throws Exception {
		fixture = new StandInFixture();
	}

	@AfterAll
	static void stop() {
		fixture.stop();
	}

	static Run ok(String... args) throws Exception {
		Run r = fixture.ixtaro(args);
		assertEquals(0, r.code, r.toString());
		return r;
	}

	@Test
	void versionAndHelp() throws Exception {
		assertTrue(ok("--version").out.contains("3.0.0"));
		assertTrue(ok("--help").out.contains("Usage"));
	}

	@Test
	void globalOptionsBeforeTheCommand() throws Exception {
		assertTrue(ok("--workspace", "demo", "--site", "hq", "user", "find").out.contains("|admin@example.com"));
	}

	@Test
	void job() throws Exception {
		java.nio.file.Path spec = java.nio.file.Files.createTempFile("job", ".json");
		java.nio.file.Files.writeString(spec, "{\"code\":\"nightly\",\"tasks\":[{\"source\":\"client-a:/srv/a.mov\",\"destination\":\"client-b:/srv/in/\"}]}");
		Run created = ok("job", "create", "--background", spec.toString());
		assertTrue(created.out.contains("successfully submitted 'nightly'"), created.out);
		assertTrue(created.out.contains("offline"), created.out);
		assertTrue(ok("job", "find").out.contains("nightly"));
		assertTrue(ok("job", "pause", "nightly").out.contains("paused"));
		assertTrue(ok("job", "edit", "--description", "every night", "nightly").out.contains("every night"));
		ok("job", "purge", "nightly");
		assertTrue(ok("job", "find").out.contains("No jobs!"));
	}

	@Test
	void jobFindWithOptionsAndAQuery() throws Exception {
		java.nio.file.Path spec = java.nio.file.Files.createTempFile("job", ".json");
		java.nio.file.Files.writeString(spec, "{\"code\":\"weekly\",\"tasks\":[{\"source\":\"client-a:/srv/a.mov\",\"destination\":\"client-b:/srv/in/\"}]}");
		ok("job", "create", "--background", "--status", "paused", spec.toString());
		java.nio.file.Files.writeString(spec, "{\"code\":\"daily\",\"tasks\":[{\"source\":\"client-a:/srv/b.mov\",\"destination\":\"client-b:/srv/in/\"}]}");
		ok("job", "create", "--background", spec.toString());
		Run paused = ok("job", "find", "--attributes", "code,status", "status=paused");
		assertTrue(paused.out.contains("weekly") && !paused.out.contains("daily"), paused.out);
		Run second = ok("job", "find", "--skip", "1", "--limit", "1");
		assertTrue(second.out.contains("daily") && !second.out.contains("weekly"), second.out);
		ok("job", "purge", "weekly");
		ok("job", "purge", "daily");
	}

	@Test
	void jobFindFinishedWithAQuery() throws Exception {
		for (String code : new String[] { "first", "second", "third" })
			ok("job", "create", "--background", "--code", code, "client-a:/srv/" + code + ".mov", "client-b:/srv/in/");
		ok("job", "abort", "first");
		ok("job", "abort", "second");
		Run first = ok("job", "find", "--finished", "first");
		assertTrue(first.out.contains("|first") && !first.out.contains("|second"), first.out);
		Run finished = ok("job", "find", "--finished");
		assertTrue(finished.out.contains("|first") && finished.out.contains("|second") && !finished.out.contains("|third"), finished.out);
		for (String code : new String[] { "first", "second", "third" })
			ok("job", "purge", code);
	}

	@Test
	void rsyncFormWithPartySources() throws Exception {
		Run created = ok("job", "create", "--background", "--code", "two", "client-a:/srv/two.txt", "client-b:/srv/in/");
		assertTrue(created.out.contains("successfully submitted 'two'"), created.out);
		Run again = ok("job", "create", "--background", "--code", "two", "client-a:/srv/two.txt", "client-b:/srv/in/");
		assertTrue(again.out.contains("successfully submitted 'two'"), again.out); // jobs may share a name
		ok("job", "purge", "two");
	}

	@Test
	void queue() throws Exception {
		assertTrue(ok("queue", "create", "--code", "render", "--priority", "5").out.contains("render"));
		assertTrue(fixture.ixtaro("queue", "create", "--code", "render").out.contains("exists already"));
		assertTrue(ok("queue", "disable", "render").out.contains("paused"));
		assertTrue(ok("queue", "find").out.contains("render"));
		ok("queue", "delete", "render");
		assertTrue(ok("queue", "find").out.contains("No queues!"));
	}

	@Test
	void queueRenamedByItsCode() throws Exception {
		ok("queue", "create", "--code", "edits");
		ok("queue", "edit", "--code", "edited", "edits");
		assertTrue(ok("queue", "find", "code=edited").out.contains("|edited"));
		ok("queue", "delete", "edited");
	}

	@Test
	void share() throws Exception {
		assertTrue(ok("share", "create", "--type", "root", "--code", "media", "--path_linux", "/srv/media").out.contains("media"));
		assertTrue(ok("share", "report", "media").out.contains("media"));
		ok("share", "setting", "--edit", "--name", "quota", "--value", "5", "media");
		assertTrue(ok("share", "setting", "media").out.contains("quota"));
		ok("share", "delete", "media");
		assertTrue(fixture.ixtaro("share", "report", "media").out.contains("No share matches"));
	}

	@Test
	void user() throws Exception {
		assertTrue(ok("user", "invite", "--clearance", "client", "guest@example.com").out.contains("guest@example.com"));
		assertTrue(ok("user", "disable", "guest@example.com").out.contains("disabled"));
		assertTrue(ok("user", "get_api_key").out.contains("demo-api-key"));
		assertTrue(fixture.ixtaro("user", "invite", "--clearance", "client", "guest@example.com").out.contains("exists already"));
	}

	@Test
	void acl() throws Exception {
		Run created = ok("acl", "create", "--ident", "user:admin@example.com", "--target", "share:media", "--read", "true",
				"--write", "false");
		assertTrue(created.out.contains("share:media"));
		assertTrue(ok("acl", "find", "target=share:media").out.contains("user:admin@example.com"));
	}

	@Test
	void siteClientAndDomain() throws Exception {
		ok("site", "create", "--code", "remote");
		assertTrue(ok("site", "find").out.contains("remote"));
		assertTrue(ok("client", "edit", "--status", "disabled", "client-a").out.contains("disabled"));
		ok("domain", "edit", "--name", "Renamed");
		assertTrue(ok("domain", "info").out.contains("Renamed"));
		ok("domain", "metadata", "--edit", "--key", "owner", "--value", "ops", "demo");
		assertTrue(ok("domain", "metadata", "demo").out.contains("ops"));
	}

	@Test
	void refusedWithoutAValidKey() throws Exception {
		Run r = fixture.ixtaro(Map.of("IXTARO_API_KEY", "wrong"), "user", "find");
		assertNotEquals(0, r.code);
		assertTrue(r.out.contains("Not authenticated"), r.out);
		assertFalse(r.out.contains("admin@example.com |"));
	}
}
