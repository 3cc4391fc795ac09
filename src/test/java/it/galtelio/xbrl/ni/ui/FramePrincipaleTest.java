/*
 * Drives the main window end to end through its buttons and checks what the buttons write. Each
 * test presses a button, answers the file chooser it opens, then reads back the workbook, XBRL
 * instance, HTML page or PDF written into a per-test temporary folder. It also checks which
 * buttons are left enabled. The three tests of the output buttons first load a filled-in workbook
 * through caricaCompilato and then look for their output beside it, under the same base name.
 * assertBottoni is shared with MainTest.
 */
package it.galtelio.xbrl.ni.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class FramePrincipaleTest {

	/**
	 * Each test gets its own empty directory. annullatoONonValidoLasciaIBottoni counts its
	 * entries, so only the files a test creates or the frame writes may be in it.
	 */
	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	/**
	 * JUnit builds a new instance of the test class for each test method, so every test starts
	 * from a fresh frame with the default tax date.
	 */
	private FramePrincipale frame = new FramePrincipale("2015-12-14");

	@After
	public void chiudi() {
		// Disposes whatever frame the field holds at the end, including one replaced inside
		// nuovoBilancioOrdinarioEAbbreviato.
		frame.dispose();
	}

	/* i quattro bottoni di avvio sono attivi e i tre di uscita spenti, o al contrario */
	static void assertBottoni(FramePrincipale frame, boolean avvio) {
		for (JButton bottone : new JButton[] { frame.bottone___nuovo_bilancio, frame.bottone___nuovo_bilancio_abb,
				frame.bottone___import_xbrl, frame.bottone___load_excel }) {
			assertEquals(avvio, bottone.isEnabled());
		}
		for (JButton bottone : new JButton[] { frame.bottone___genera_xbrl, frame.bottone___visualizza_xbrl,
				frame.bottone___visualizza_pdf }) {
			assertEquals(!avvio, bottone.isEnabled());
		}
	}

	/* preme il bottone e risponde al JFileChooser che si apre col file dato, o lo annulla se è null */
	private void premiEScegli(JButton bottone, File file) throws Exception {
		// invokeLater is used rather than invokeAndWait because the click opens a modal chooser,
		// which does not return until it is answered; waiting on it here would hang the test.
		SwingUtilities.invokeLater(bottone::doClick);
		JFileChooser chooser = null;
		// Polls every 50 ms, up to 200 times (about ten seconds), for a showing JDialog. If none
		// appears, chooser stays null, and the lambda below fails; invokeAndWait rethrows that
		// failure wrapped in an InvocationTargetException.
		for (int i = 0; chooser == null && i < 200; i++) {
			Thread.sleep(50);
			for (Window finestra : Window.getWindows()) {
				if (finestra instanceof JDialog && finestra.isShowing()) {
					// The chooser is the first component of the content pane of the dialog that
					// JFileChooser builds. If several dialogs are showing, the last one found
					// wins.
					chooser = (JFileChooser) ((JDialog) finestra).getContentPane().getComponent(0);
				}
			}
		}
		// Copied into a variable that is never reassigned so that the lambda can capture it.
		JFileChooser scelta = chooser;
		// The chooser is answered on the event thread. Approving or cancelling closes the modal
		// dialog and lets the button's handler carry on.
		SwingUtilities.invokeAndWait(() -> {
			if (file == null) {
				scelta.cancelSelection();
			} else {
				scelta.setSelectedFile(file);
				scelta.approveSelection();
			}
		});
		// This empty task is queued behind the rest of the click's handling, so waiting for it
		// means the handler's effects are in place before the assertions run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/* preme un bottone di uscita e attende che il suo SwingWorker abbia scritto il file */
	private void premiEAttendi(JButton bottone, File risultato) throws Exception {
		// Output buttons open no chooser, so the click can run synchronously. The test then waits
		// for the file instead.
		SwingUtilities.invokeAndWait(bottone::doClick);
		// Waits, again up to about ten seconds, until the file exists and the progress bar is
		// hidden. A file that exists but is still being written would otherwise be read too early.
		for (int i = 0; (!risultato.exists() || frame.aJProgressBar.isVisible()) && i < 200; i++) {
			Thread.sleep(50);
		}
		assertTrue(risultato.exists());
	}

	private static Sheet foglio(File xls) throws Exception {
		// The sheet is used after the workbook is closed. This works because an HSSF workbook read
		// from a stream is already wholly in memory.
		try (InputStream in = new FileInputStream(xls); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
			return workbook.getSheetAt(0);
		}
	}

	private static String cella(Sheet foglio, int riga, int colonna) {
		// A missing row or cell throws NullPointerException and fails the test, rather than
		// comparing as empty text.
		return foglio.getRow(riga).getCell(colonna).toString();
	}

	/* un workbook compilato dall'utente, caricato col bottone "Carica excel" */
	private File caricaCompilato() throws Exception {
		File xls = cartella.newFile("bilancio.xls");
		try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(xls)) {
			Sheet foglio = workbook.createSheet("itcc-ci-abb-2015-12-14");
			// The sheet name acts as the entry point and row 0 holds the tax code. Row 4 has no
			// element name and must be dropped. DatiAnagraficiSede has a duration period and a
			// value that is not a number.
			String[][] righe = { { "Codice fiscale", "01234567890" }, { "Elemento", "Periodo", "Valore" },
					{ "TotaleAttivo", "2015-12-31" }, { "DatiAnagraficiSede", "2015-01-01/2015-12-31", "Trento & Rovereto" },
					{ "", "2015-12-31", "riga senza elemento" }, { "UtilePerditaEsercizio", "2015-12-31", "-300" } };
			for (int i = 0; i < righe.length; i++) {
				Row riga = foglio.createRow(i);
				for (int j = 0; j < righe[i].length; j++) {
					riga.createCell(j).setCellValue(righe[i][j]);
				}
			}
			// TotaleAttivo's value is stored as a numeric cell, not as text, so loading also reads
			// numbers; generaXbrl expects it back as 1500.25 with decimals 2.
			foglio.getRow(2).createCell(2).setCellValue(1500.25);
			workbook.write(out);
		}
		premiEScegli(frame.bottone___load_excel, xls);
		return xls;
	}

	@Test
	public void nuovoBilancioOrdinarioEAbbreviato() throws Exception {
		// Both balance-sheet types run in one test, so the frame is replaced on each pass to start
		// again with the start buttons enabled.
		for (String tipo : new String[] { "ese", "abb" }) {
			frame.dispose();
			frame = new FramePrincipale("2015-12-14");
			// The file does not exist yet; the save chooser is given it and the frame is expected
			// to create it.
			File xls = new File(cartella.getRoot(), tipo + ".xls");
			premiEScegli(tipo.equals("ese") ? frame.bottone___nuovo_bilancio : frame.bottone___nuovo_bilancio_abb, xls);
			Sheet foglio = foglio(xls);
			// The sheet name is built from the type and the default tax date, for example
			// "itcc-ci-abb-2015-12-14".
			assertEquals("itcc-ci-" + tipo + "-2015-12-14", foglio.getSheetName());
			assertEquals("Codice fiscale", cella(foglio, 0, 0));
			assertEquals("Valore", cella(foglio, 1, 2));
			// A last row index of 1 means only the tax-code row and the header row exist: a new
			// workbook has no fact rows.
			assertEquals(1, foglio.getLastRowNum());
			assertBottoni(frame, false);
		}
	}

	@Test
	public void importXbrl() throws Exception {
		File xbrl = cartella.newFile("importato.xbrl");
		// A minimal instance: the schemaRef file name without ".xsd" becomes the sheet name. Two
		// contexts, duration d and instant i, both carry identifier 987. Each fact row pairs the
		// element with its context's period, so Ricavi gets "2014-01-01/2014-12-31".
		Files.writeString(xbrl.toPath(), "<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\""
				+ " xmlns:link=\"http://www.xbrl.org/2003/linkbase\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:i=\"urn:i\">"
				+ "<link:schemaRef xlink:type=\"simple\" xlink:href=\"http://x/itcc-ci-ese-2014-11-17.xsd\"/>"
				+ "<xbrli:context id=\"d\"><xbrli:entity><xbrli:identifier scheme=\"s\">987</xbrli:identifier></xbrli:entity>"
				+ "<xbrli:period><xbrli:startDate>2014-01-01</xbrli:startDate><xbrli:endDate>2014-12-31</xbrli:endDate></xbrli:period></xbrli:context>"
				+ "<xbrli:context id=\"i\"><xbrli:entity><xbrli:identifier scheme=\"s\">987</xbrli:identifier></xbrli:entity>"
				+ "<xbrli:period><xbrli:instant>2014-12-31</xbrli:instant></xbrli:period></xbrli:context>"
				+ "<i:Ricavi contextRef=\"d\" unitRef=\"u\" decimals=\"0\">700</i:Ricavi><i:Sede contextRef=\"i\">Trento</i:Sede></xbrli:xbrl>");
		premiEScegli(frame.bottone___import_xbrl, xbrl);
		// The imported workbook is expected beside the chosen file, with the same base name and
		// ".xls".
		Sheet foglio = foglio(new File(cartella.getRoot(), "importato.xls"));
		assertEquals("itcc-ci-ese-2014-11-17", foglio.getSheetName());
		assertEquals("987", cella(foglio, 0, 1));
		assertEquals("Ricavi 2014-01-01/2014-12-31 700 Sede 2014-12-31 Trento",
				String.join(" ", cella(foglio, 2, 0), cella(foglio, 2, 1), cella(foglio, 2, 2), cella(foglio, 3, 0), cella(foglio, 3, 1), cella(foglio, 3, 2)));
		assertBottoni(frame, false);
	}

	@Test
	public void caricaExcel() throws Exception {
		caricaCompilato();
		assertBottoni(frame, false);
	}

	@Test
	public void annullatoONonValidoLasciaIBottoni() throws Exception {
		// Cancelling, loading a text file named ".xls", and importing XML without a schemaRef must
		// each leave the buttons in their starting state.
		premiEScegli(frame.bottone___nuovo_bilancio, null);
		File testo = cartella.newFile("testo.xls");
		Files.writeString(testo.toPath(), "non sono un workbook");
		premiEScegli(frame.bottone___load_excel, testo);
		File xml = cartella.newFile("altro.xbrl");
		Files.writeString(xml.toPath(), "<bilancio/>");
		premiEScegli(frame.bottone___import_xbrl, xml);
		// Only the two files created here remain: neither the cancelled workbook nor an imported
		// ".xls" was written.
		assertEquals(2, cartella.getRoot().list().length);
		assertBottoni(frame, true);
	}

	@Test
	public void generaXbrl() throws Exception {
		File xbrl = new File(caricaCompilato().getPath().replace(".xls", ".xbrl"));
		premiEAttendi(frame.bottone___genera_xbrl, xbrl);
		Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(xbrl);
		// Expected counts: TotaleAttivo and UtilePerditaEsercizio share period 2015-12-31, so
		// there are 2 contexts, and the first one is c0. The unnamed row is dropped, leaving 3
		// facts. "-300" gets decimals 0, and the text value gets no unitRef.
		String[][] attesi = { { "//*[local-name()='schemaRef']/@*[local-name()='href']", "itcc-ci-abb-2015-12-14.xsd" },
				{ "count(//*[@contextRef])", "3" }, { "count(//*[local-name()='context'])", "2" },
				{ "//*[local-name()='unit'][@id='eur']/*[local-name()='measure']", "iso4217:EUR" },
				{ "//*[local-name()='TotaleAttivo'][@unitRef='eur'][@decimals='2']", "1500.25" },
				{ "//*[@id=//*[local-name()='TotaleAttivo']/@contextRef]//*[local-name()='instant']", "2015-12-31" },
				{ "//*[@id=//*[local-name()='TotaleAttivo']/@contextRef]//*[local-name()='identifier'][@scheme='http://www.infocamere.it']", "01234567890" },
				{ "//*[local-name()='UtilePerditaEsercizio'][@decimals='0']/@contextRef", "c0" },
				{ "//*[local-name()='DatiAnagraficiSede'][not(@unitRef)]", "Trento & Rovereto" },
				{ "//*[@id=//*[local-name()='DatiAnagraficiSede']/@contextRef]//*[local-name()='endDate']", "2015-12-31" },
				{ "namespace-uri(//*[local-name()='DatiAnagraficiSede'])", "http://www.infocamere.it/itnn/fr/itcc/ci/2015-12-14" } };
		for (String[] atteso : attesi) {
			// The XPath serves as the failure message, so a failed check names the expectation
			// that broke.
			assertEquals(atteso[0], atteso[1], XPathFactory.newInstance().newXPath().evaluate(atteso[0], doc));
		}
	}

	@Test
	public void visualizzaHtml() throws Exception {
		File html = new File(caricaCompilato().getPath().replace(".xls", ".html"));
		premiEAttendi(frame.bottone___visualizza_xbrl, html);
		String pagina = Files.readString(html.toPath());
		// The checks also cover escaping: "&" must appear as "&amp;" in the page.
		assertTrue(pagina.contains("<h2>itcc-ci-abb-2015-12-14</h2><p>Codice fiscale: 01234567890</p>"));
		assertTrue(pagina.contains("<tr><td>TotaleAttivo</td><td>2015-12-31</td><td>1500.25</td></tr>"));
		assertTrue(pagina.contains("<td>Trento &amp; Rovereto</td>"));
	}

	@Test
	public void visualizzaPdf() throws Exception {
		File pdf = new File(caricaCompilato().getPath().replace(".xls", ".pdf"));
		premiEAttendi(frame.bottone___visualizza_pdf, pdf);
		// PDFTextStripper separates lines with newlines and the cells of one row with spaces. So a
		// title line followed by the tax-code line, then "element period value" rows, are
		// expected.
		try (PDDocument documento = Loader.loadPDF(pdf)) {
			String testo = new PDFTextStripper().getText(documento);
			assertTrue(testo, testo.contains("itcc-ci-abb-2015-12-14\nCodice fiscale: 01234567890"));
			assertTrue(testo, testo.contains("TotaleAttivo 2015-12-31 1500.25"));
		}
	}
}
