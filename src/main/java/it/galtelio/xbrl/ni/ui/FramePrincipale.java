/*
 * Builds a fixed-size Swing window whose buttons all drive one XBRLGenerator, created for the tax
 * date passed to the constructor. The constructor places a read-only instruction text area in grid
 * column 0. Column 1 holds seven buttons and a hidden progress bar, and every button is routed to
 * actionPerformed on this frame. The four source buttons call the generator directly on the event
 * thread, and the first success disables them and enables the three output buttons. Each output
 * button runs its generator call in a SwingWorker: the progress bar shows until done() hides it,
 * and done() reports any failure in a dialog.
 */
package it.galtelio.xbrl.ni.ui;

import it.unitn.xbrl.XBRLGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class FramePrincipale extends JFrame implements ActionListener  {
	private static Logger log = Logger.getLogger(FramePrincipale.class);
	
	/* XBRLGenerator */
	private XBRLGenerator xbrlGenerator;

	/* Bottoni di navigazione */
	// bottone del menu di sinistra
	JButton bottone___nuovo_bilancio 		= new JButton("Nuovo Bilancio ordinario");
	JButton bottone___nuovo_bilancio_abb 	= new JButton("Nuovo Bilancio abbreviato");
	JButton bottone___import_xbrl 			= new JButton("Import xbrl");
	JButton bottone___load_excel 			= new JButton("Carica excel");
	// bottone
	JButton bottone___genera_xbrl 			= new JButton("Genera xbrl");
	JButton bottone___visualizza_xbrl 		= new JButton("Visualizza Html");
	JButton bottone___visualizza_pdf 		= new JButton("Visualizza PDF");
	
	/* Progress Bar */
	@SuppressWarnings("all")
	final JProgressBar aJProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);


	// taxDate per le versioni
	private static final String TAX_DATE_2014 = "2014-11-17";
	/**
	 * These are the tax dates getVersionByTaxDate recognises; any other string is still passed to
	 * XBRLGenerator but gives an empty version label.
	 */
	private static final String TAX_DATE_2015 = "2015-12-14";


	/* Versione dell'applicazione in base al taxDate: nuovo TAX 2015-12-14 o tax precedente 2014-11-17 */
	private static String getVersionByTaxDate(String taxDate){
		log.debug("taxDate: "+taxDate);
		// The comparison ignores case but not surrounding spaces, so "2015-12-14" yields
		// APP_VERSIONE_TAX_2015 while " 2015-12-14" falls through to the empty string.
		if(taxDate.equalsIgnoreCase(TAX_DATE_2014)){
			return Constants.APP_VERSIONE_TAX_2014;
		}
		else if(taxDate.equalsIgnoreCase(TAX_DATE_2015)){
			return Constants.APP_VERSIONE_TAX_2015;
		}
		// An unrecognised date produces the title "XBRL_NI_GENERATOR ver. " with nothing after the
		// label.
		return "";
	}
	
	private static final long serialVersionUID = 1L; 

	public FramePrincipale(String taxDate){

		// The label comes from a static method because super(...) runs before any instance state
		// exists; for "2014-11-17" the title reads "XBRL_NI_GENERATOR ver. TAX 20141117 - release
		// 10-12-2015".
		super(Constants.APP_NAME + " ver. "+ getVersionByTaxDate(taxDate));
		
		// Closing the window ends the JVM, together with any SwingWorker still running.
		setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		
		/* inizializzazione XBRLGenerator */
		this.xbrlGenerator = new XBRLGenerator(taxDate);
		
		// The icon is optional: if reading the logo from the classpath root throws IOException,
		// the error is logged and image stays null, so setIconImage gets null and the frame keeps
		// its default icon.
		BufferedImage image = null;
		try {
			image = ImageIO.read(getClass().getResource("/"+Constants.LOGO_IMG_NAME));
		} catch (IOException e) {
			log.error(e);
		}
		setIconImage(image);

		/* ottimizzazione della dimensione del frame */
		int frame_dimension_width = 550; // larghezza
		int frame_dimension_heigth = 300; // altezza
		// Bounds, minimum, preferred and maximum size are all 550 by 300, and with
		// setResizable(false) the window never changes size, so any new component must fit inside
		// it.
		setBounds(200,200,frame_dimension_width,frame_dimension_heigth); 
		setMinimumSize(new Dimension(frame_dimension_width, frame_dimension_heigth)); 
		setPreferredSize(new Dimension(frame_dimension_width, frame_dimension_heigth)); 
		setMaximumSize(new Dimension(frame_dimension_width, frame_dimension_heigth));
		setResizable(false);
		
		/* Menu informativo */
		StringBuffer menuStrBuffer = new StringBuffer();
		// The four numbered options name the four source buttons, and the three dash options name
		// the output buttons that are enabled only later.
		menuStrBuffer.append("Scegliere tra le seguenti quattro opzioni:");
		menuStrBuffer.append("\n1) Nuovo Bilancio ordinario");
		menuStrBuffer.append("\n2) Nuovo Bilancio abbreviato");
		menuStrBuffer.append("\n3) Import xbrl");
		menuStrBuffer.append("\n4) Carica excel");
		menuStrBuffer.append("\n");
		menuStrBuffer.append("\nAl termine salvare il file Excel e scegliere tra:");
		menuStrBuffer.append("\n- \"Genera xbrl\"");
		menuStrBuffer.append("\n- \"Visualizza Html\"");
		menuStrBuffer.append("\n- \"Visualizza PDF\"");
		JTextArea areaDiTesto = new JTextArea(menuStrBuffer.toString());
		areaDiTesto.setEditable(false);
		areaDiTesto.setBackground(new Color(198, 226, 255)); // azzurro per lo sfondo
		areaDiTesto.setFont(new Font("SansSerif", Font.PLAIN, 13));

		/* ottimizzazione della dimensione del pannello informativo */
		int menu_size_width = 320; // larghezza
		int menu_size_heigth = 250; // altezza
		// All three sizes are pinned to 320 by 250, and its fill is NONE, so the text area keeps
		// that size whatever the length of its text.
		areaDiTesto.setMinimumSize(new Dimension(menu_size_width, menu_size_heigth)); 
		areaDiTesto.setPreferredSize(new Dimension(menu_size_width, menu_size_heigth)); 
		areaDiTesto.setMaximumSize(new Dimension(menu_size_width, menu_size_heigth));

		/* ottimizzazione della dimensione dei bottoni */
		int button_minimum_size_width = 220; // larghezza
		// One 220 by 30 size is shared by all seven buttons and the progress bar, which keeps
		// column 1 at a single width.
		int button_minimum_size_heigth = 30; // altezza

		/* bottone1 */
		bottone___nuovo_bilancio.setBackground(new Color(255, 255, 255));
		bottone___nuovo_bilancio.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___nuovo_bilancio.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___nuovo_bilancio.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));

		/* bottone2 */ 
		bottone___nuovo_bilancio_abb.setBackground(new Color(255, 255, 255));
		bottone___nuovo_bilancio_abb.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___nuovo_bilancio_abb.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___nuovo_bilancio_abb.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));

		/* bottone3 */ 
		bottone___import_xbrl.setBackground(new Color(255, 255, 255));
		bottone___import_xbrl.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___import_xbrl.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___import_xbrl.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));

		/* bottone4 */ 
		bottone___load_excel.setBackground(new Color(255, 255, 255));
		bottone___load_excel.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___load_excel.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___load_excel.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));

		/* bottone5 */ 
		bottone___genera_xbrl.setBackground(new Color(255, 255, 255));
		bottone___genera_xbrl.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___genera_xbrl.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___genera_xbrl.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));

		/* bottone6 */ 
		bottone___visualizza_xbrl.setBackground(new Color(255, 255, 255));
		bottone___visualizza_xbrl.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___visualizza_xbrl.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___visualizza_xbrl.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));

		/* bottone7 */ 
		bottone___visualizza_pdf.setBackground(new Color(255, 255, 255));
		bottone___visualizza_pdf.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___visualizza_pdf.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		bottone___visualizza_pdf.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));

		/* progressBar */ 
		aJProgressBar.setBackground(new Color(255, 255, 255));
		aJProgressBar.setMinimumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		aJProgressBar.setPreferredSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth)); 
		aJProgressBar.setMaximumSize(new Dimension(button_minimum_size_width, button_minimum_size_heigth));

		GridBagLayout grigliaAvanzata = new GridBagLayout(); //griglia che compone la pagina
		// One constraints object is reused for every component; GridBagLayout.setConstraints
		// stores a copy, so changing it later does not move components already registered.
		GridBagConstraints limite = new GridBagConstraints();// limiti che delimitano il posizionamento di ogni componente

		JPanel pannello = new JPanel();// pannello 
		pannello.setBackground(new Color(21, 68,172)); // colore blu per background
		pannello.setMinimumSize(new Dimension(340, 180)); 
		pannello.setPreferredSize(new Dimension(340, 180)); 
		pannello.setMaximumSize(new Dimension(340, 180));
		
		pannello.setLayout(grigliaAvanzata); // layout a griglia

		// disposizione areaDiTesto
		impostaLimite(limite, 0, 0, 1, 8, 0, 0);
		// The text area starts at column 0, row 0 and spans eight rows, matching rows 0 to 7 used
		// by the seven buttons and the progress bar. With every weight at 0, no cell takes spare
		// space and GridBagLayout centres the whole grid in the panel.
		limite.fill = GridBagConstraints.NONE;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(areaDiTesto, limite);
		pannello.add(areaDiTesto); 

		// disposizione bottoni
		impostaLimite(limite, 1, 0, 1, 1, 0, 0);
		// HORIZONTAL fill stretches each button to the column width. fill and anchor are written
		// again for each component because impostaLimite leaves them as they were.
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___nuovo_bilancio, limite);
		pannello.add(bottone___nuovo_bilancio);

		impostaLimite(limite, 1, 1, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___nuovo_bilancio_abb, limite);
		pannello.add(bottone___nuovo_bilancio_abb);

		impostaLimite(limite, 1, 2, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___import_xbrl, limite);
		pannello.add(bottone___import_xbrl);

		impostaLimite(limite, 1, 3, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___load_excel, limite);
		pannello.add(bottone___load_excel);

		impostaLimite(limite, 1, 4, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___genera_xbrl, limite);
		// The three output buttons start disabled and are enabled only in actionPerformed, after a
		// source button's generator call returns true.
		bottone___genera_xbrl.setEnabled(false);
		pannello.add(bottone___genera_xbrl);

		impostaLimite(limite, 1, 5, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___visualizza_xbrl, limite);
		bottone___visualizza_xbrl.setEnabled(false);
		pannello.add(bottone___visualizza_xbrl);

		impostaLimite(limite, 1, 6, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(bottone___visualizza_pdf, limite);
		bottone___visualizza_pdf.setEnabled(false);
		pannello.add(bottone___visualizza_pdf);

		// registrazione all'eventi
		bottone___nuovo_bilancio.addActionListener(this);
		// All seven buttons share this frame as their listener, and actionPerformed tells them
		// apart by comparing the event source with each field.
		bottone___nuovo_bilancio_abb.addActionListener(this);
		bottone___import_xbrl.addActionListener(this);
		bottone___load_excel.addActionListener(this);
		bottone___genera_xbrl.addActionListener(this);
		bottone___visualizza_xbrl.addActionListener(this);
		bottone___visualizza_pdf.addActionListener(this);
		
		setContentPane(pannello); //imposto il pannello in finestra
		// The frame is shown before the progress bar is added; the bar is hidden anyway until an
		// output action starts.
		setVisible(true);

		// progressBar (la metto dopo, così finisce sotto gli altri bottoni)
		aJProgressBar.setIndeterminate(true);
		// The progress bar takes row 7, directly below the last button at row 6; it stays hidden
		// until a worker starts, and indeterminate mode is set again before each start.
		impostaLimite(limite, 1, 7, 1, 1, 0, 0);
		limite.fill = GridBagConstraints.HORIZONTAL;
		limite.anchor = GridBagConstraints.NORTH;
		grigliaAvanzata.setConstraints(aJProgressBar, limite);
		aJProgressBar.setVisible(false);
		pannello.add(aJProgressBar);
	}

	/**
	 * Writes grid position, span and weights into gbc and leaves every other field, such as fill,
	 * anchor and insets, as the caller last set it. The weights are ints widened to double, so
	 * only whole values are possible; every call here passes 0.
	 */
	void impostaLimite(GridBagConstraints gbc, 
			int gx, int gy,
			int gw, int gh,
			int wx, int wy){

		gbc.gridx = gx;
		gbc.gridy = gy;

		gbc.gridwidth = gw;
		gbc.gridheight = gh;

		gbc.weightx = wx;
		gbc.weighty = wy;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		// Each branch compares the source by identity with one button field, so exactly one branch
		// handles a click from these buttons.
		Object src = e.getSource();
		if (src == bottone___nuovo_bilancio){
			if(log.isDebugEnabled()){
				log.debug("actionPerformed: NUOVO BILANCIO");	
			}
			// This button passes "ese" and the abbreviated button passes "abb". The call blocks
			// the event thread, so the window does not repaint until it returns.
			boolean retVal = xbrlGenerator.getNewXBRLInstance("ese");
			// On success the session is bound to this source: the output buttons are enabled and
			// all four source buttons disabled, and no code here re-enables them. On false nothing
			// changes, so the user can choose any source again.
			if(retVal){
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		}

		else if (src == bottone___nuovo_bilancio_abb){
			if(log.isDebugEnabled()){
				log.debug("actionPerformed: NUOVO BILANCIO ABB");	
			}
			boolean retVal = xbrlGenerator.getNewXBRLInstance("abb");
			if(retVal){
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		}

		else if (src == bottone___import_xbrl){
			if(log.isDebugEnabled()){
				log.debug("actionPerformed: IMPORT XBRL");
			}
			// This uses the same enable and disable switch as the two new-balance branches; an
			// import that returns false leaves every source button available.
			boolean retVal = xbrlGenerator.getImportXBRLInstance();
			if(retVal){
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		}

		else if (src == bottone___load_excel){
			if(log.isDebugEnabled()){
				log.debug("actionPerformed: LOAD EXCEL");
			}
			// This also runs on the event thread, and true switches the buttons exactly as for the
			// other three sources.
			boolean retVal = xbrlGenerator.getPreCompXBRLInstance();
			if(retVal){
				bottone___genera_xbrl.setEnabled(true);
				bottone___visualizza_xbrl.setEnabled(true);
				bottone___visualizza_pdf.setEnabled(true);
				
				bottone___nuovo_bilancio.setEnabled(false);
				bottone___nuovo_bilancio_abb.setEnabled(false);
				bottone___import_xbrl.setEnabled(false);
				bottone___load_excel.setEnabled(false);
			}
		}
		
		else if (src == bottone___genera_xbrl){
			if(log.isDebugEnabled()){
				log.debug("actionPerformed: GENERA XBRL");
			}
			
			// The local worker moves the export off the event thread, and it reads xbrlGenerator
			// and aJProgressBar from the enclosing frame.
			class MyWorker extends SwingWorker<String, Object> {
				/* (non-Javadoc)
				 * @see javax.swing.SwingWorker#doInBackground()
				 */
				@Override
				protected String doInBackground() {
					// The returned file name is only logged. The "Done." result is never read,
					// because done() calls get() only to surface an exception.
					String fileXLS = xbrlGenerator.exportXBRLInstance();
					// The message is written at info level but only when debug is enabled, so it
					// does not appear with info logging alone.
					if(log.isDebugEnabled()){
						log.info("xbrl generato dal file "+fileXLS);
					}
					return "Done.";
				}
				@Override 
				protected void done() {
					// done() runs on the event thread after doInBackground ends, whether normally
					// or by exception, so the bar is hidden in both cases.
					aJProgressBar.setVisible(false);
					// un'eccezione del worker arriva solo da get(): la si mostra all'utente
					try {
						get();
					} catch (InterruptedException | ExecutionException ex) {
						// get() rethrows a failure of doInBackground wrapped in
						// ExecutionException, and the dialog shows its cause, which is the
						// exception thrown by the generator call.
						log.error("Genera xbrl non riuscito", ex);
						JOptionPane.showMessageDialog(FramePrincipale.this, ex.getCause(), "Genera xbrl", JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			// la barra cambia nel thread degli eventi, prima che il worker parta
			aJProgressBar.setVisible(true);
			// The bar is shown on the event thread before execute() is called, so it is already
			// visible when the background call begins.
			aJProgressBar.setIndeterminate(true);
			// execute() returns at once, so actionPerformed finishes while the export is still
			// running.
			new MyWorker().execute();
			
		}
		
		
		
		else if (src == bottone___visualizza_xbrl){
			
			// This follows the same pattern as the export worker but runs viewInstance, and here
			// the debug message is logged from the worker thread rather than the event thread.
			class MyWorker extends SwingWorker<String, Object> {
				/* (non-Javadoc)
				 * @see javax.swing.SwingWorker#doInBackground()
				 */
				@Override
				protected String doInBackground() {
					if(log.isDebugEnabled()){
						log.debug("actionPerformed: VISUALIZZA XBRL");	
					}
					xbrlGenerator.viewInstance();
					return "Done.";
				}
				@Override 
				protected void done() {
					aJProgressBar.setVisible(false);
					try {
						get();
					} catch (InterruptedException | ExecutionException ex) {
						// A failure of viewInstance reaches the user as an error dialog titled
						// "Visualizza Html", and the log gets the full stack trace.
						log.error("Visualizza Html non riuscito", ex);
						JOptionPane.showMessageDialog(FramePrincipale.this, ex.getCause(), "Visualizza Html", JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			aJProgressBar.setVisible(true);
			aJProgressBar.setIndeterminate(true);
			new MyWorker().execute();
			
		}
		
		
		else if (src == bottone___visualizza_pdf){
			
			
			// This runs viewPDF in the background, with the same progress bar and error dialog
			// handling as the other two output actions.
			class MyWorker extends SwingWorker<String, Object> {
				/* (non-Javadoc)
				 * @see javax.swing.SwingWorker#doInBackground()
				 */
				@Override
				protected String doInBackground() {
					if(log.isDebugEnabled()){
						log.debug("actionPerformed: VISUALIZZA PDF");
					}
					xbrlGenerator.viewPDF();
					return "Done.";
				}
				@Override 
				protected void done() {
					aJProgressBar.setVisible(false);
					try {
						get();
					} catch (InterruptedException | ExecutionException ex) {
						// A failure of viewPDF is logged and then shown in an error dialog titled
						// "Visualizza PDF", with the frame as its parent.
						log.error("Visualizza PDF non riuscito", ex);
						JOptionPane.showMessageDialog(FramePrincipale.this, ex.getCause(), "Visualizza PDF", JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			aJProgressBar.setVisible(true);
			aJProgressBar.setIndeterminate(true);
			// The worker starts and control returns to the event thread at once; the bar stays
			// visible until this worker's done() hides it.
			new MyWorker().execute();
			
		}
	}
}
