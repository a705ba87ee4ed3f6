package com.ixtaro.common;

import com.ixtaro.gui.common.ASOutputParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process's output stream line by line until it ends, so the process never blocks on a full pipe: collects
 * the lines (output) and/or hands each to a parser.
 */
public class ASStreamGobbler extends Thread {

	private InputStream is;
	private String type; // STDOUT, STDERR, ERROR or OUTPUT
	private boolean collect;
	private ASOutputParser parser;
	private boolean silent;
	private StringBuilder sb_output = new StringBuilder();

	public String output = ""; // Collected output, complete after close()
	public volatile boolean running;

	public ASStreamGobbler(InputStream is, String type, boolean collect, ASOutputParser parser, boolean silent) {
		this.is = is;
		this.type = type;
		this.collect = collect;
		this.parser = parser;
		this.silent = silent;
		this.setDaemon(true);
	}

	@Override
	public void run() {
		this.running = true;
		boolean is_stderr = this.type.equals("STDERR") || this.type.equals("ERROR");
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(this.is));
			String line;
			while ((line = br.readLine()) != null) {
				if (this.collect)
					this.sb_output.append(line).append("\n");
				if (!this.silent)
					ASCommon.debug(this.type + "> " + line);
				if (this.parser != null)
					this.parser.parse(is_stderr, line);
			}
		} catch (Exception e) {
			ASCommon.warning(e);
		} finally {
			this.output = this.sb_output.toString();
			this.running = false;
		}
	}

	/** Waits until the stream has been read to its end. */
	public void close() {
		try {
			this.join();
		} catch (InterruptedException e) {
			ASCommon.warning(e);
		}
	}
}
