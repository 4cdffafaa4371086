package qnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zalrelix.skin.Skin;

import qnext.client.redirect.Redirect;
import qnext.client.server.QnextServerCore;
import qnext.client.zone.EngineFixture;
import standin.redirect.RedirectServer;

/**
 * Tools > Language with the GUI translation on: at start (Qnext's constructor) the program lists
 * the server's translations for the menu and loads the chosen one's texts, the country's over the
 * language's, ahead of the skin's own. Against the stand-in redirect server.
 */
public class LanguageLoaderTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void serverTranslationListedAndItsTextsLoaded() throws Exception {
		File data = scratch.newFolder("standin");
		File languages = new File(data, "redirect/languages");
		languages.mkdirs();
		write(new File(languages, "fr_.txt"), "<language><table><string tag=\"qnurl.no.host\" value=\"Aucun hote dans %1\"/>"
				+ "<string tag=\"about.beta\" value=\" (beta fr)\"/></table></language>");
		write(new File(languages, "fr_CA.txt"), "<language><table><string tag=\"about.beta\" value=\" (beta fr-CA)\"/></table></language>");
		File properties = scratch.newFile("qnext.properties");
		write(properties, "translate_gui=true\ntranslate_language=fr\ntranslate_country=CA\n");

		RedirectServer server = new RedirectServer(0, data);
		server.start();
		try {
			QnextServerCore core = EngineFixture.newCore(null);
			Redirect redirect = new Redirect();
			redirect.setServer("http://localhost:" + server.getPort() + "/app/redirect");
			core.serverLayer = redirect;
			// as Qnext's constructor: qnext.properties, then the loader
			AppProperties.loadFile(properties.getPath());
			new LanguageLoader(core).loadTranslations();

			// the translations the Language menu lists
			String[][] listed = core.getCaseTable();
			assertNotNull("the server's translations were listed", listed);
			assertEquals(2, listed.length);
			String[] codes = new String[] { listed[0][0] + "_" + listed[0][1], listed[1][0] + "_" + listed[1][1] };
			Arrays.sort(codes);
			assertEquals("[fr_, fr_CA]", Arrays.toString(codes));

			// the texts: the language's, the country's over it
			assertEquals("Aucun hote dans %1", core.skin.findStringTableEntry("qnurl.no.host"));
			assertEquals(" (beta fr-CA)", core.skin.findStringTableEntry("about.beta"));
		} finally {
			// back to no translation, for the other tests in this JVM
			write(properties, "translate_gui=\ntranslate_language=\ntranslate_country=\n");
			AppProperties.loadFile(properties.getPath());
			Skin.setTranslateLanguage(new Hashtable<String, String>());
			server.stop();
		}
	}
}
