package com.ixtaro.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import com.ixtaro.StandInFixture;
import com.ixtaro.StandInFixture.Run;
import com.ixtaro.common.media.ASMedia;
import com.ixtaro.common.media.ASTag;
import com.ixtaro.common.media.ASTagValue;
import com.ixtaro.common.media.ASTitle;

/** The vault: a title created and its media listed by a tag filter, through the vault's own classes. */
public class VaultTest {

	@Test
	void aTitlesMediaListByTag() throws Exception {
		StandInFixture fixture = new StandInFixture();
		try {
			Run r = fixture.run(VaultTest.class.getName(), Map.of());
			assertTrue(r.out.contains("Trailers: [bh_trailer.mov content=TRL]"), r.toString());
		} finally {
			fixture.stop();
		}
	}

	@Test
	void aTitleOfTypeOtherShowsItsTypeAndDeletes() throws Exception {
		StandInFixture fixture = new StandInFixture();
		try {
			Run r = fixture.run(VaultTest.class.getName(), Map.of(), "other");
			assertTrue(r.out.contains("Type: Other, deleted: true"), r.toString());
		} finally {
			fixture.stop();
		}
	}

	/** In the child: creates a title and two media as the vault's dialogs do, then lists the title's trailers. */
	public static void main(String[] argv) throws Exception {
		ArrayList<ASGraphQLVariable> vars = new ArrayList<ASGraphQLVariable>();
		vars.add(new ASGraphQLVariable("name", "Blue Harbour"));
		vars.add(new ASGraphQLVariable("volume", new ObjectId("5f0000000000000000000006")));
		vars.add(new ASGraphQLVariable("path", "Blue Harbour"));
		if (argv[argv.length - 1].equals("other")) {
			vars.add(new ASGraphQLVariable("type", ASTitle.TYPE_OTHER));
			ASTitle other = ASTitle.create(vars);
			System.out.println("Type: " + other.strType() + ", deleted: " + other.delete());
			System.exit(0);
		}
		ASTitle title = ASTitle.create(vars);
		ASTag content = ASTag.get("content");
		ASTagValue trailer = content.getValue("TRL"), clip = content.getValue("CLIP");
		for (String name : new String[] { "bh_trailer.mov", "clip1.mov" })
			ASMedia.create(title, null, (name.contains("trailer") ? trailer : clip).id, null, false, title.getPath() + "/Video/" + name, 1, 10,
					new JSONObject(), "online", 0);
		ArrayList<ASTagValue> filter = new ArrayList<ASTagValue>();
		filter.add(trailer);
		ArrayList<String> listed = new ArrayList<String>();
		for (ASMedia media : ASMedia.fetchMedias(title, filter, null))
			listed.add(media.getFilename() + " content=" + media.getTagValue("content"));
		System.out.println("Trailers: " + listed);
		System.exit(0);
	}
}
