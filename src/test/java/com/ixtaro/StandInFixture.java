package com.ixtaro;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.ixtaro.stubs.StandInBackend;
import com.ixtaro.stubs.StandInSignIn;

/** The stand-in backend in this JVM, and ixtaro (com.ixtaro.ASCMD) run as a child process against it. */
public class StandInFixture {

	public final StandInBackend backend;
	public final StandInSignIn signin;
	public final int port, signin_port;
	public final Path conf;

	public StandInFixture() throws Exception {
		backend = new StandInBackend((JSONObject) new JSONParser()
				.parse(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()), StandardCharsets.UTF_8)));
		port = backend.start(0);
		signin = new StandInSignIn(backend);
		signin_port = signin.start(0);
		conf = Files.createTempDirectory("ixtaro-test-conf");
	}

	public void stop() {
		backend.stop();
		signin.stop();
	}

	/** Runs ixtaro with the seeded user's API key; returns its exit code and all it printed. */
	public Run ixtaro(String... args) throws Exception {
		return ixtaro(Map.of(), args);
	}

	public Run ixtaro(Map<String, String> env, String... args) throws Exception {
		return run("com.ixtaro.ASCMD", env, args);
	}

	/** A child JVM on the test class path that runs a main class with --conf-path and the given arguments. */
	public static ProcessBuilder java(String main_class, Path conf, String... args) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), main_class, "--conf-path", conf.toString()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	/** Runs a main class of the test class path with --conf-path and the stand-ins' settings. */
	public Run run(String main_class, Map<String, String> env, String... args) throws Exception {
		ProcessBuilder pb = java(main_class, conf, args);
		pb.environment().put("IXTARO_HOSTNAME", "http://127.0.0.1:" + port);
		pb.environment().put("IXTARO_DOMAIN", "demo");
		pb.environment().put("IXTARO_API_USER", "admin@example.com");
		pb.environment().put("IXTARO_API_KEY", "demo-api-key");
		pb.environment().put("IXTARO_AUTH_DOMAIN", "http://127.0.0.1:" + signin_port);
		pb.environment().putAll(env);
		File out = File.createTempFile("ixtaro-run", ".out");
		out.deleteOnExit();
		Process p = pb.redirectOutput(out).start();
		p.getOutputStream().close();
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		return new Run(p.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	public static class Run {
		public final int code;
		public final String out;

		Run(int code, String out) {
			this.code = code;
			this.out = out;
		}

		@Override
		public String toString() {
			return "exit " + code + ":\n" + out;
		}
	}
}
