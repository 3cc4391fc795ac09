/*
 * Starts the program as from the command line and checks the window title for a known tax date, no
 * argument (the default date) and an unlisted date. It also checks that the window is showing and
 * that only the start buttons are enabled.
 */
package it.galtelio.xbrl.ni.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import org.junit.Test;

public class MainTest {

	/* avvia il programma come da riga di comando e restituisce la finestra aperta */
	static FramePrincipale avvia(String... args) {
		// Main.main returns once the frame is built. Frames disposed in earlier cases are no
		// longer displayable, so only the newly opened one is returned.
		Main.main(args);
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof FramePrincipale && frame.isDisplayable()) {
				return (FramePrincipale) frame;
			}
		}
		throw new AssertionError("nessuna finestra aperta");
	}

	@Test
	public void avvioMostraVersioneEBottoni() {
		// For the unlisted date 2016-01-01, the title is expected to end right after "ver. ".
		String[][] casi = {
				{ "2014-11-17", "XBRL_NI_GENERATOR ver. TAX 20141117 - release 10-12-2015" },
				{ null, "XBRL_NI_GENERATOR ver. TAX 20151214 - release 16-12-2015" },
				{ "2016-01-01", "XBRL_NI_GENERATOR ver. " } };
		for (String[] caso : casi) {
			FramePrincipale frame = caso[0] == null ? avvia() : avvia(caso[0]);
			assertEquals(caso[1], frame.getTitle());
			assertTrue(frame.isShowing());
			FramePrincipaleTest.assertBottoni(frame, true);
			frame.dispose();
		}
	}
}
