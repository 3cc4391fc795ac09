/*
 * Sostituto del generatore XBRL esterno (it.unitn.xbrl.XBRLGenerator), che nessun registro
 * fornisce: scritto a partire dalle chiamate di FramePrincipale, con i soli metodi che essa usa.
 * Lavora sui file dell'utente con Apache POI (HSSF, .xls), Apache PDFBox e il DOM del JDK.
 * La tassonomia non è inclusa: un nuovo workbook non ha righe di elementi finché l'utente non le scrive.
 */
package it.unitn.xbrl;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XBRLGenerator {
	private static Logger log = Logger.getLogger(XBRLGenerator.class);

	private static final String NS_XBRLI = "http://www.xbrl.org/2003/instance";
	private static final String NS_LINK = "http://www.xbrl.org/2003/linkbase";
	private static final String NS_XLINK = "http://www.w3.org/1999/xlink";
	private static final String NS_ISO4217 = "http://www.xbrl.org/2003/iso4217";
	private static final String SCHEMA_CODICE_FISCALE = "http://www.infocamere.it";

	/* colonne del PDF: elemento, periodo, valore */
	private static final float[] COLONNE_PDF = { 30, 290, 390 };
	private static final int CARATTERI_VALORE_PDF = 40;

	/* contenuto di un bilancio: entry point, codice fiscale e un fatto {elemento, periodo, valore} per riga */
	private static class Bilancio {
		String entryPoint;
		String codiceFiscale = "";
		List<String[]> fatti = new ArrayList<String[]>();
	}

	private final String taxDate;
	/* workbook corrente */
	private File fileXLS;

	public XBRLGenerator(String taxDate) {
		this.taxDate = taxDate;
	}

	/* nuovo workbook vuoto: tipo "ese" (bilancio ordinario) o "abb" (bilancio abbreviato) */
	public boolean getNewXBRLInstance(String tipo) {
		File file = scegliFile(true, "xls");
		if (file == null) {
			return false;
		}
		if (!file.getName().endsWith(".xls")) {
			file = new File(file.getPath() + ".xls");
		}
		Bilancio bilancio = new Bilancio();
		bilancio.entryPoint = "itcc-ci-" + tipo + "-" + taxDate;
		try {
			scriviWorkbook(bilancio, file);
		} catch (IOException e) {
			log.error("scrittura di " + file + " non riuscita", e);
			return false;
		}
		fileXLS = file;
		apri(file);
		return true;
	}

	/* istanza XBRL scelta dall'utente riscritta come workbook accanto ad essa */
	public boolean getImportXBRLInstance() {
		File file = scegliFile(false, "xbrl", "xml");
		if (file == null) {
			return false;
		}
		File xls = accanto(file, "xls");
		try {
			scriviWorkbook(leggiIstanza(file), xls);
		} catch (Exception e) {
			log.error("import di " + file + " non riuscito", e);
			return false;
		}
		fileXLS = xls;
		apri(xls);
		return true;
	}

	/* workbook già compilato */
	public boolean getPreCompXBRLInstance() {
		File file = scegliFile(false, "xls");
		if (file == null) {
			return false;
		}
		try {
			leggiWorkbook(file);
		} catch (Exception e) {
			log.error(file + " non è un workbook", e);
			return false;
		}
		fileXLS = file;
		return true;
	}

	public String exportXBRLInstance() {
		try {
			generaIstanza();
			return fileXLS.getPath();
		} catch (Exception e) {
			log.error("generazione dell'istanza da " + fileXLS + " non riuscita", e);
			return null;
		}
	}

	public void viewInstance() {
		try {
			Bilancio bilancio = generaIstanza();
			StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
					.append(esc(bilancio.entryPoint)).append("</title></head><body><h2>").append(esc(bilancio.entryPoint))
					.append("</h2><p>Codice fiscale: ").append(esc(bilancio.codiceFiscale))
					.append("</p><table border=\"1\"><tr><th>Elemento</th><th>Periodo</th><th>Valore</th></tr>");
			for (String[] fatto : bilancio.fatti) {
				html.append("<tr>");
				for (String campo : fatto) {
					html.append("<td>").append(esc(campo)).append("</td>");
				}
				html.append("</tr>");
			}
			File file = accanto(fileXLS, "html");
			Files.writeString(file.toPath(), html.append("</table></body></html>"));
			apri(file);
		} catch (Exception e) {
			log.error("visualizzazione html di " + fileXLS + " non riuscita", e);
		}
	}

	public void viewPDF() {
		try (PDDocument pdf = new PDDocument()) {
			Bilancio bilancio = generaIstanza();
			List<String[]> righe = new ArrayList<String[]>();
			righe.add(new String[] { bilancio.entryPoint });
			righe.add(new String[] { "Codice fiscale: " + bilancio.codiceFiscale });
			righe.add(new String[] { "Elemento", "Periodo", "Valore" });
			for (String[] fatto : bilancio.fatti) {
				// i valori lunghi vanno a capo nella loro colonna
				String valore = fatto[2].replaceAll("[\\s\\u00A0]+", " ");
				for (int i = 0; i == 0 || i < valore.length(); i += CARATTERI_VALORE_PDF) {
					String parte = valore.substring(i, Math.min(valore.length(), i + CARATTERI_VALORE_PDF));
					righe.add(i == 0 ? new String[] { fatto[0], fatto[1], parte } : new String[] { "", "", parte });
				}
			}
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			PDPageContentStream testo = null;
			float y = 0;
			for (String[] riga : righe) {
				if (y < 40) {
					if (testo != null) {
						testo.close();
					}
					PDPage pagina = new PDPage(PDRectangle.A4);
					pdf.addPage(pagina);
					testo = new PDPageContentStream(pdf, pagina);
					testo.setFont(font, 8);
					y = 800;
				}
				for (int i = 0; i < riga.length; i++) {
					testo.beginText();
					testo.newLineAtOffset(COLONNE_PDF[i], y);
					// il font standard scrive solo i caratteri di WinAnsi
					testo.showText(riga[i].replaceAll("\\s+", " ").replaceAll("[^\\x20-\\x7E\\xA1-\\xAC\\xAE-\\xFF]", "?"));
					testo.endText();
				}
				y -= 12;
			}
			testo.close();
			File file = accanto(fileXLS, "pdf");
			pdf.save(file);
			apri(file);
		} catch (Exception e) {
			log.error("visualizzazione pdf di " + fileXLS + " non riuscita", e);
		}
	}

	/* scrive l'istanza XBRL 2.1 dal workbook corrente, accanto ad esso, e ne restituisce il contenuto */
	private Bilancio generaIstanza() throws Exception {
		Bilancio bilancio = leggiWorkbook(fileXLS);
		String nsItcc = "http://www.infocamere.it/itnn/fr/itcc/ci/" + taxDate;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element xbrl = aggiungi(doc, NS_XBRLI, "xbrli:xbrl", null);
		xbrl.setAttribute("xmlns:link", NS_LINK);
		xbrl.setAttribute("xmlns:xlink", NS_XLINK);
		xbrl.setAttribute("xmlns:iso4217", NS_ISO4217);
		xbrl.setAttribute("xmlns:itcc-ci", nsItcc);
		Element schemaRef = aggiungi(xbrl, NS_LINK, "link:schemaRef", null);
		schemaRef.setAttributeNS(NS_XLINK, "xlink:type", "simple");
		schemaRef.setAttributeNS(NS_XLINK, "xlink:href", bilancio.entryPoint + ".xsd");
		// un contesto per ogni periodo distinto
		Map<String, String> contesti = new LinkedHashMap<String, String>();
		for (String[] fatto : bilancio.fatti) {
			if (!contesti.containsKey(fatto[1])) {
				String id = "c" + contesti.size();
				contesti.put(fatto[1], id);
				Element contesto = aggiungi(xbrl, NS_XBRLI, "xbrli:context", null);
				contesto.setAttribute("id", id);
				Element entity = aggiungi(contesto, NS_XBRLI, "xbrli:entity", null);
				aggiungi(entity, NS_XBRLI, "xbrli:identifier", bilancio.codiceFiscale).setAttribute("scheme", SCHEMA_CODICE_FISCALE);
				Element periodo = aggiungi(contesto, NS_XBRLI, "xbrli:period", null);
				String[] date = fatto[1].split("/");
				if (date.length == 1) {
					aggiungi(periodo, NS_XBRLI, "xbrli:instant", date[0]);
				} else {
					aggiungi(periodo, NS_XBRLI, "xbrli:startDate", date[0]);
					aggiungi(periodo, NS_XBRLI, "xbrli:endDate", date[1]);
				}
			}
		}
		Element unit = aggiungi(xbrl, NS_XBRLI, "xbrli:unit", null);
		unit.setAttribute("id", "eur");
		aggiungi(unit, NS_XBRLI, "xbrli:measure", "iso4217:EUR");
		for (String[] fatto : bilancio.fatti) {
			Element elemento = aggiungi(xbrl, nsItcc, "itcc-ci:" + fatto[0], fatto[2]);
			elemento.setAttribute("contextRef", contesti.get(fatto[1]));
			if (fatto[2].matches("-?\\d+(\\.\\d+)?")) {
				elemento.setAttribute("unitRef", "eur");
				elemento.setAttribute("decimals", String.valueOf(new BigDecimal(fatto[2]).scale()));
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		try (OutputStream out = new FileOutputStream(accanto(fileXLS, "xbrl"))) {
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		}
		return bilancio;
	}

	private static Element aggiungi(org.w3c.dom.Node padre, String ns, String nome, String testo) {
		Document doc = padre instanceof Document ? (Document) padre : padre.getOwnerDocument();
		Element elemento = doc.createElementNS(ns, nome);
		if (testo != null) {
			elemento.setTextContent(testo);
		}
		padre.appendChild(elemento);
		return elemento;
	}

	private static Bilancio leggiIstanza(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(file);
		Element schemaRef = (Element) doc.getElementsByTagNameNS(NS_LINK, "schemaRef").item(0);
		if (schemaRef == null) {
			throw new IOException(file + " non è un'istanza XBRL");
		}
		Bilancio bilancio = new Bilancio();
		String href = schemaRef.getAttributeNS(NS_XLINK, "href");
		bilancio.entryPoint = href.substring(href.lastIndexOf('/') + 1).replaceFirst("\\.xsd$", "");
		Map<String, String> periodi = new HashMap<String, String>();
		NodeList contesti = doc.getElementsByTagNameNS(NS_XBRLI, "context");
		for (int i = 0; i < contesti.getLength(); i++) {
			Element contesto = (Element) contesti.item(i);
			bilancio.codiceFiscale = testoFiglio(contesto, "identifier");
			String istante = testoFiglio(contesto, "instant");
			periodi.put(contesto.getAttribute("id"),
					istante != null ? istante : testoFiglio(contesto, "startDate") + "/" + testoFiglio(contesto, "endDate"));
		}
		NodeList elementi = doc.getElementsByTagName("*");
		for (int i = 0; i < elementi.getLength(); i++) {
			Element fatto = (Element) elementi.item(i);
			if (fatto.hasAttribute("contextRef")) {
				bilancio.fatti.add(new String[] { fatto.getLocalName(), periodi.get(fatto.getAttribute("contextRef")), fatto.getTextContent().trim() });
			}
		}
		return bilancio;
	}

	private static String testoFiglio(Element padre, String nome) {
		NodeList figli = padre.getElementsByTagNameNS(NS_XBRLI, nome);
		return figli.getLength() > 0 ? figli.item(0).getTextContent().trim() : null;
	}

	/* foglio col nome dell'entry point: riga 1 codice fiscale, riga 2 intestazioni, poi un fatto per riga */
	private static void scriviWorkbook(Bilancio bilancio, File file) throws IOException {
		try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet foglio = workbook.createSheet(bilancio.entryPoint);
			scriviRiga(foglio, 0, "Codice fiscale", bilancio.codiceFiscale);
			scriviRiga(foglio, 1, "Elemento", "Periodo", "Valore");
			for (String[] fatto : bilancio.fatti) {
				scriviRiga(foglio, foglio.getLastRowNum() + 1, fatto);
			}
			workbook.write(out);
		}
	}

	private static void scriviRiga(Sheet foglio, int numero, String... celle) {
		Row riga = foglio.createRow(numero);
		for (int i = 0; i < celle.length; i++) {
			riga.createCell(i).setCellValue(celle[i]);
		}
	}

	private static Bilancio leggiWorkbook(File file) throws IOException {
		try (InputStream in = new FileInputStream(file); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
			Sheet foglio = workbook.getSheetAt(0);
			Bilancio bilancio = new Bilancio();
			bilancio.entryPoint = foglio.getSheetName();
			bilancio.codiceFiscale = leggiCella(foglio.getRow(0), 1);
			for (int i = 2; i <= foglio.getLastRowNum(); i++) {
				Row riga = foglio.getRow(i);
				if (!leggiCella(riga, 0).isEmpty()) {
					bilancio.fatti.add(new String[] { leggiCella(riga, 0), leggiCella(riga, 1), leggiCella(riga, 2) });
				}
			}
			return bilancio;
		}
	}

	/* testo di una cella come l'utente l'ha scritta: date come aaaa-mm-gg, numeri senza esponente */
	private static String leggiCella(Row riga, int colonna) {
		Cell cella = riga == null ? null : riga.getCell(colonna);
		if (cella == null) {
			return "";
		}
		CellType tipo = cella.getCellType() == CellType.FORMULA ? cella.getCachedFormulaResultType() : cella.getCellType();
		if (tipo == CellType.NUMERIC) {
			return DateUtil.isCellDateFormatted(cella) ? new SimpleDateFormat("yyyy-MM-dd").format(cella.getDateCellValue())
					: BigDecimal.valueOf(cella.getNumericCellValue()).stripTrailingZeros().toPlainString();
		}
		return tipo == CellType.STRING ? cella.getStringCellValue().trim() : "";
	}

	private static File scegliFile(boolean salva, String... estensioni) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", estensioni), estensioni));
		int scelta = salva ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
		return scelta == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	private static File accanto(File file, String estensione) {
		return new File(file.getParentFile(), file.getName().replaceFirst("\\.[^.]*$", "") + "." + estensione);
	}

	private static String esc(String testo) {
		return testo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/* apre il file col programma dell'utente; il file scritto resta il risultato anche se non si apre */
	private static void apri(File file) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(file);
			}
		} catch (IOException e) {
			log.error("impossibile aprire " + file.getPath(), e);
		}
	}
}
